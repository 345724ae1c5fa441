package calradex.storage;

import gnu.trove.set.hash.THashSet;

/*
 * A THashSet that also hands out the element equal to a given one.
 */
public class FindableHashSet<E> extends THashSet<E> {

	public FindableHashSet(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	// the element in the set that equals obj, or null
	@SuppressWarnings("unchecked")
	public E get(E obj) {
		int index = index(obj);
		return index < 0 ? null : (E) _set[index];
	}
}

/*
 * Maps hashes to integer ids in two tiers: a list of frozen, sorted SlimHashMaps and one Trove
 * hash map for recent additions. When the Trove map reaches 50000 entries, its contents move into
 * a new sorted SlimHashMap and the Trove map is cleared. Lookups try the frozen maps in order,
 * then the Trove map, with HashStore.NOHASH meaning not found. load must run before add or any
 * lookup, since it creates the Trove map.
 */
package calradex.storage;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;

import calradex.Common;
import calradex.Log;
import calradex.domain.Hash;

public class HashCache {
	ArrayList<SlimHashMap> maps = new ArrayList<SlimHashMap>();
	public TObjectIntHashMap<Hash> hashToIdMap;
	private int tempHashMapSize = 50000;
	
	public void load(SlimHashMap map) {
		if (map.size() > 0)
			maps.add(map);		
		// NOHASH is the Trove no-entry value, so get returns it for absent keys. Each load
		// replaces this map, dropping entries added before.
		hashToIdMap = new TObjectIntHashMap<Hash>(tempHashMapSize, 0.9f, HashStore.NOHASH);
	}
	
	public void add(Hash hash, int id) {
		hashToIdMap.put(hash, id);		
		if (hashToIdMap.size() == tempHashMapSize) {
			Log.write("Rebuild HashCache with new SlimHashMap " + describe());
			SlimHashMap map = new SlimHashMap(hashToIdMap.size());
			for (Hash elm : hashToIdMap.keys(new Hash[0])) {
				map.add(elm, hashToIdMap.get(elm));
			}
			map.sort();
			maps.add(map);
			hashToIdMap.clear();
		}
	}
	
	public int mapToId(Hash hash) {
		for (SlimHashMap map : maps) {
			int id = map.getId(hash);
			if (id != HashStore.NOHASH)
				return id;
		}
		return hashToIdMap.get(hash);
	}
	
	public boolean contains(Hash hash) {
		if (mapToId(hash) != HashStore.NOHASH)
			return true;
		return false;
	}
	
	public String describe() {
		int slimMapSize = 0;
		for (SlimHashMap map : maps) {
			slimMapSize += map.size();
		}
		return "SlimMap=" + slimMapSize + ", TroveMap=" + hashToIdMap.size() +  " (Capacity=" + hashToIdMap.capacity() + ")";
	}
		
	public SlimHashMap getSlimHashMapContainingAll() {
		// Returns the one map holding every entry only when nothing is pending in the Trove map
		// and there is at most one frozen map; otherwise returns null.
		if (hashToIdMap.size() <= 0 && maps.size() <= 1) {
			return maps.size() == 0 ? new SlimHashMap(0) : maps.get(0);
		}
		return null;
	}

	public void clear() {
		maps.clear();
		hashToIdMap.clear();
		System.gc();
		Common.trySleep(100);
	}

	public boolean isLoaded() {
		if (hashToIdMap != null)
			return true;
		return false;
	}
}

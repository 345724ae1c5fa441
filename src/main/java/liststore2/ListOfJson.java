/*
 * Describes the generic type List of a given class at runtime, for code that needs a Type of a
 * parameterized list; it has no owner type.
 */
package liststore2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

class ListOfJson<T> implements ParameterizedType {

	private Class<?> clazz;

	public ListOfJson(Class<T> clazz) {
		this.clazz = clazz;
	}

	@Override
	public Type[] getActualTypeArguments() {
		return new Type[] { clazz };
	}

	@Override
	public Type getRawType() {
		return List.class;
	}

	@Override
	public Type getOwnerType() {
		return null;
	}
}

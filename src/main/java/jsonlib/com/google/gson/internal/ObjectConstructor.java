package jsonlib.com.google.gson.internal;

public interface ObjectConstructor<T> {
	public T construct();
}

package jsonlib.com.google.gson;

public interface ExclusionStrategy {

	public boolean shouldSkipField(FieldAttributes f);

	public boolean shouldSkipClass(Class<?> clazz);
}

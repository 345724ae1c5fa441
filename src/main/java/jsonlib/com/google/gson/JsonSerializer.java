package jsonlib.com.google.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {

  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}

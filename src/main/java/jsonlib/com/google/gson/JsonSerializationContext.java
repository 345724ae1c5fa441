package jsonlib.com.google.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {

  public JsonElement serialize(Object src);

  public JsonElement serialize(Object src, Type typeOfSrc);
}

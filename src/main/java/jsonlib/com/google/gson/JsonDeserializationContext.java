package jsonlib.com.google.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {

  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;

}

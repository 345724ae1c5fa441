package jsonlib.com.google.gson;

import jsonlib.com.google.gson.reflect.TypeToken;

public interface TypeAdapterFactory {

  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}

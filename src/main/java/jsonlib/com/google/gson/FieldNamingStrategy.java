package jsonlib.com.google.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {

  public String translateName(Field f);
}

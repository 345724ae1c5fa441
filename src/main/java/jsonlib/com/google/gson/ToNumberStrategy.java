package jsonlib.com.google.gson;

import java.io.IOException;

import jsonlib.com.google.gson.stream.JsonReader;

public interface ToNumberStrategy {

  public Number readNumber(JsonReader in) throws IOException;
}

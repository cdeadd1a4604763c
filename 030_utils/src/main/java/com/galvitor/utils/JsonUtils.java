package com.galvitor.utils;

public class JsonUtils {
  public static String toJsonValue(String in) {
    // Null becomes the bare JSON literal null, not a quoted string.
    return in == null ? "null" : "\"" + in + "\"";
  }
}

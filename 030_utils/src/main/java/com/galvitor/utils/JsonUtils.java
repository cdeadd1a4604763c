package com.galvitor.utils;

public class JsonUtils {
  public static String toJsonValue(String in) {
    // Null becomes the bare JSON literal null, not a quoted string.
    return in == null ? "null" : "\"" + in + "\"";
  }

  public static String toJsonValue(java.nio.ByteBuffer in) {
    // Binary values are written as their base64 text.
    if (in == null) {
      return "null";
    }
    byte[] bytes = new byte[in.remaining()];
    in.duplicate().get(bytes);
    return toJsonValue(java.util.Base64.getEncoder().encodeToString(bytes));
  }
}

/*
 * Renders strings and byte buffers as JSON literals, writing null bare and bytes as quoted base64
 * text.
 */
package com.galvitor.utils;

public class JsonUtils {
  public static String toJsonValue(String in) {
    return in == null ? "null" : "\"" + escape(in) + "\"";
  }

  private static String escape(String in) {
    StringBuilder sb = new StringBuilder(in.length() + 2);
    for (int i = 0; i < in.length(); i++) {
      char c = in.charAt(i);
      if (c == '"' || c == '\\') {
        sb.append('\\').append(c);
      } else if (c < 0x20) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String toJsonValue(java.nio.ByteBuffer in) {
    // Binary values are written as their base64 text.
    if (in == null) {
      return "null";
    }
    byte[] bytes = new byte[in.remaining()];
    // Reading through a duplicate leaves the caller's buffer position unchanged, so the buffer can
    // be read again.
    in.duplicate().get(bytes);
    return toJsonValue(java.util.Base64.getEncoder().encodeToString(bytes));
  }
}

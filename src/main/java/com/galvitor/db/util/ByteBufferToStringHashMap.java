package com.galvitor.db.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Cache of field names read from rowcol buffers: the same UTF-8 bytes give the same String
 * object, so repeated names are decoded once.
 */
public class ByteBufferToStringHashMap {
  private static final int MAX_ENTRIES = 4096;
  private final HashMap<ByteBuffer, String> map = new HashMap<>();

  /**
   * Reads len bytes at the buffer's position (advancing it) and returns them as a String.
   */
  public String get(ByteBuffer input, int len) {
    ByteBuffer key = input.slice();
    key.limit(len);
    input.position(input.position() + len);
    String s = map.get(key);
    if (s == null) {
      byte[] bytes = new byte[len];
      key.duplicate().get(bytes);
      s = new String(bytes, StandardCharsets.UTF_8);
      if (map.size() >= MAX_ENTRIES) {
        map.clear();
      }
      map.put(ByteBuffer.wrap(bytes), s);
    }
    return s;
  }
}

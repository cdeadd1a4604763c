/*
 * Holds a static helper that wraps a byte array in a ByteBuffer.
 */
package com.galvitor.db.util;

import java.nio.ByteBuffer;

/**
 * ByteBuffer helpers.
 */
public class ByteBufs {

  private ByteBufs() {
  }

  public static ByteBuffer wrap(byte[] bytes) {
    return ByteBuffer.wrap(bytes);
  }
}

package com.galvitor.db.impl;

import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.KeyValue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.ojai.Value;
import org.ojai.exceptions.EncodingException;

/**
 * Document ids as row keys: a string id is its UTF-8 bytes; a binary id is a 0x00 byte followed
 * by its bytes (a string id never starts with 0x00).
 */
public class IdCodec {
  private static final byte BINARY_PREFIX = 0;

  public static boolean isSupportedType(Value.Type type) {
    return type == Value.Type.STRING || type == Value.Type.BINARY;
  }

  public static ByteBuffer encode(String id) {
    return ByteBuffer.wrap(id.getBytes(StandardCharsets.UTF_8));
  }

  public static ByteBuffer encode(Value id) {
    return ByteBuffer.wrap(encodeAsBytes(id));
  }

  public static byte[] encodeAsBytes(Value id) {
    switch (id.getType()) {
      case STRING:
        return id.getString().getBytes(StandardCharsets.UTF_8);
      case BINARY: {
        ByteBuffer b = id.getBinary().duplicate();
        byte[] out = new byte[b.remaining() + 1];
        out[0] = BINARY_PREFIX;
        b.get(out, 1, out.length - 1);
        return out;
      }
      default:
        throw new EncodingException("Unsupported type for _id: " + id.getType());
    }
  }

  /**
   * The id held by a row key; null for a null key.
   */
  public static KeyValue decode(ByteBuffer rowKey) {
    if (rowKey == null) {
      return null;
    }
    byte[] bytes = new byte[rowKey.remaining()];
    rowKey.duplicate().get(bytes);
    return decode(bytes);
  }

  public static KeyValue decode(byte[] rowKey) {
    if (rowKey == null) {
      return null;
    }
    if (rowKey.length > 0 && rowKey[0] == BINARY_PREFIX) {
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(ByteBuffer.wrap(rowKey, 1, rowKey.length - 1));
    }
    return DBValueBuilderImpl.KeyValueBuilder.initFrom(new String(rowKey, StandardCharsets.UTF_8));
  }

  public static String decodeString(byte[] rowKey) {
    return asString(decode(rowKey));
  }

  public static String decodeString(ByteBuffer rowKey) {
    return asString(decode(rowKey));
  }

  /**
   * The id as text: a string id as is, a binary id as its JSON form.
   */
  public static String asString(Value id) {
    if (id == null) {
      return null;
    }
    return id.getType() == Value.Type.STRING ? id.getString() : id.asJsonString();
  }

  public static String asString(ByteBuffer rowKey) {
    return decodeString(rowKey);
  }
}

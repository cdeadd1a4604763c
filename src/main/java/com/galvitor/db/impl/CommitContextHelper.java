package com.galvitor.db.impl;

import com.galvitor.db.exceptions.DBException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

/**
 * The commit context of tracked writes, as handed to the user: the row keys written, each as its
 * length (4 bytes) and bytes, in Base64.
 */
public class CommitContextHelper {

  static String EncodeCommitContext(Collection<ByteBuffer> rowKeys) {
    int size = 0;
    for (ByteBuffer k : rowKeys) {
      size += 4 + k.remaining();
    }
    ByteBuffer out = ByteBuffer.allocate(size);
    for (ByteBuffer k : rowKeys) {
      out.putInt(k.remaining()).put(k.duplicate());
    }
    return Base64.getEncoder().encodeToString(out.array());
  }

  public static List<ByteBuffer> DecodeCommitContext(String context) {
    List<ByteBuffer> keys = new ArrayList<ByteBuffer>();
    try {
      ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(context));
      while (in.hasRemaining()) {
        byte[] k = new byte[in.getInt()];
        in.get(k);
        keys.add(ByteBuffer.wrap(k));
      }
    } catch (RuntimeException e) {
      throw new DBException("Malformed commit context", e);
    }
    return keys;
  }
}

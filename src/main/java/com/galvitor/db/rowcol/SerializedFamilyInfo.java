package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

/**
 * One serialized column family of a document.
 */
public interface SerializedFamilyInfo {
  int getFamilyId();

  SerializationAction getAction();

  ByteBuffer getByteBuffer();
}

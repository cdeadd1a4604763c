package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

/**
 * Index section of an array element: one byte for the index type; an absolute index is followed
 * by the index as a varint. Associative elements take their place from their order in the list.
 */
public class ArrayIndexDescriptor {

  public enum ArrayIndexType {
    ARRAY_INDEX_TYPE_ASSOCIATIVE, ARRAY_INDEX_TYPE_ABSOLUTE
  }

  public static void serialize(KeyValue kv, ByteWriter w) {
    if (kv.getArrayIndexType() == ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE) {
      w.put((byte) ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE.ordinal());
      w.putVarInt(kv.getOrderOfField());
    } else {
      w.put((byte) ArrayIndexType.ARRAY_INDEX_TYPE_ASSOCIATIVE.ordinal());
    }
  }

  public static void deserialize(KeyValue kv, ByteBuffer input, SerializationContext context) {
    ArrayIndexType type = ArrayIndexType.values()[input.get()];
    context.setIndexType(type);
    if (type == ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE) {
      int index = KeyValueSizeDescriptor.readVarInt(input);
      context.setArrayIndex(index);
      if (kv != null) {
        kv.setOrderOfField(index);
      }
    }
    if (kv != null) {
      kv.setArrayIndexType(type);
    }
  }
}

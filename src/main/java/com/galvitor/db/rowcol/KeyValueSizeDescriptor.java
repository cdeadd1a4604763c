package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

import org.ojai.Value;

/**
 * Sizes of a field in the rowcol format: the key (name) size as a varint, then, when the type
 * carries a value size (valueSizeBits > 0), the value size as a varint. Value size is the byte
 * length for STRING and BINARY, the boolean itself for BOOLEAN, and 0/1/2/4/8 bytes for DATE,
 * TIME, TIMESTAMP and INTERVAL. Also used alone (0 bits) for a field's order in its map.
 */
public class KeyValueSizeDescriptor {

  public static int valueSizeBitsForType(Value.Type type) {
    switch (type) {
      case BOOLEAN:
        return 1;
      case DATE:
      case TIME:
      case TIMESTAMP:
      case INTERVAL:
        return 4;
      case STRING:
      case BINARY:
        return 32;
      default:
        return 0;
    }
  }

  public static int[] decodeKeyValueSize(int numBitsForValue, ByteBuffer input) {
    int[] sizes = new int[2];
    sizes[0] = readVarInt(input);
    if (numBitsForValue > 0) {
      sizes[1] = readVarInt(input);
    }
    return sizes;
  }

  public static void encodeKeyValueSize(int numBitsForValue, int keySize, int valueSize, ByteWriter w) {
    w.putVarInt(keySize);
    if (numBitsForValue > 0) {
      w.putVarInt(valueSize);
    }
  }

  static int readVarInt(ByteBuffer input) {
    int v = 0;
    int shift = 0;
    byte b;
    do {
      b = input.get();
      v |= (b & 0x7f) << shift;
      shift += 7;
    } while ((b & 0x80) != 0);
    return v;
  }
}

package com.galvitor.db.rowcol;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * DECIMAL values in the rowcol format: scale (int), length of the unscaled value (varint), then
 * the unscaled value's two's-complement bytes.
 */
public class BigDecimalSizeDescriptor {

  public static void serialize(BigDecimal value, ByteWriter w) {
    byte[] unscaled = value.unscaledValue().toByteArray();
    w.putInt(value.scale());
    w.putVarInt(unscaled.length);
    w.put(unscaled);
  }

  public static BigDecimal deSerialize(ByteBuffer input) {
    int scale = input.getInt();
    int len = KeyValueSizeDescriptor.readVarInt(input);
    byte[] unscaled = new byte[len];
    input.get(unscaled);
    return new BigDecimal(new BigInteger(unscaled), scale);
  }
}

package com.galvitor.db.rowcol;

import org.ojai.Value;

/**
 * Type codes of the rowcol format: the low 5 bits of a field's type byte hold the OJAI type code
 * (1..17); 0 ends a map or an array.
 */
public class RowcolType {
  public static final byte END = 0;

  public static Value.Type valueType(int code) {
    return Value.Type.valueOf(code);
  }

  public static byte typeByte(Value.Type type, InsertContext.OpType opType) {
    return (byte) ((opType.ordinal() << 5) | (type.getCode() & 0x1f));
  }
}

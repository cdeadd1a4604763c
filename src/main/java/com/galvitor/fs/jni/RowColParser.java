/*
 * Walks a ByteBuffer in a row-column encoding one record per call and exposes the latest field or
 * value through getters. Call Init, then alternate getState and RowColParserNext until the state
 * is kFinished. The buffer's position is the shared cursor that each step advances. Parsing starts
 * with a value; after a value flagged last, a field follows, which is a two-byte unsigned name
 * length and the name bytes.
 */
package com.galvitor.fs.jni;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * It is an iterator style parser used for a data buffer with RowColumn format.
 * The general usage pattern is Init to set data buffer where to parse,
 * Repeat getState to get current state and then call RowColParserNext to get next state.
 */
public class RowColParser {
  /**
   * Init does not reset this buffer's position, so parsing begins wherever the caller left it.
   */
  private ByteBuffer byteBuf;
  /**
   * Absolute position, checked only after a value flagged last to decide between reading another
   * field and finishing.
   */
  private int endOffset;

  enum STATE {
    kInit,
    kFoundBaseTS,
    kFoundField,
    kFoundValue,
    kFinished;
  }

  STATE state;

  int fieldOffset;
  int fieldLen;

  boolean isLast;
  int dataOffset;
  int dataLen;
  /**
   * Only updated for values other than map and base timestamp, so after those it still holds the
   * earlier value's version.
   */
  long version;


  enum ValType {
      kRowColDeleteAll((byte)1),
      kRowColMap((byte)4),
      kRowColBinary8((byte)16),
      kRowColBinary16((byte)17),
      kRowColBinary32((byte)18),
      kRowColDeleteExact((byte)20),
      kRowColBaseTS((byte)22),
  
      /**
       * The high bit of the type byte; it is combined with a type code rather than standing alone.
       */
      kRowColLastValueFlag((byte)-128);

      private final byte val;
      ValType(byte inVal) {
        val = inVal;
      }

      public byte getValue() {
        return val;
      }
      static ValType valtypeFromByte(byte value) throws IOException {
        switch (value) {
          case 1:
            return kRowColDeleteAll;

          case 4:
            return kRowColMap;
  
          case 16:
            return kRowColBinary8;
  
          case 17:
            return kRowColBinary16;
  
          case 18:
            return kRowColBinary32;
  
          case 20:
            return kRowColDeleteExact;
  
          case 22:
            return kRowColBaseTS;
  
          case -128:
            return kRowColLastValueFlag;
        }
        throw new IOException("Invalid valtype " + value);
      }
  }

  ValType valType;

  public void Init(ByteBuffer bb, int endOffset) {
    this.byteBuf = bb;
    this.endOffset = endOffset;
    state = STATE.kInit;
  }

  public void  RowColParserNext() throws IOException {
    // After the start, a base timestamp or a field name, a value must come next.
    if (state == STATE.kInit || state == STATE.kFoundBaseTS || state == STATE.kFoundField) {
      ParseValue();
    } else if (state == STATE.kFoundValue) {
      // A field's values continue until one carries the last flag.
      if (!isLast) {
        ParseValue();
      } else if (byteBuf.position() < endOffset) {
        ParseField();
      } else {
        state = STATE.kFinished;
      }
    } else if (state == STATE.kFinished) {
      throw new IOException("Parser is incorrectly used");
    } else {
    throw new IOException("Parser is incorrectly used");
    }
  }

  public int getFieldOffset() {
    return fieldOffset;
  }

  public int getFieldLen() {
    return fieldLen;
  }

  public int getDataOffset() {
    return dataOffset;
  }

  public int getDataLen() {
    return dataLen;
  }

  public long getVersion() {
    return version;
  }

  public boolean getIsLast() {
    return isLast;
  }

  public STATE getState() {
    return state;
  }

  public ValType getValType() {
    return valType;
  }

  private void ParseField() {
    // Masked so lengths read as 0 to 65535; bytes 0x00 0x05 give fieldLen 5, and the name's five
    // bytes are then skipped.
    fieldLen = byteBuf.getShort()&0xffff;
    fieldOffset = byteBuf.position();
    state = STATE.kFoundField;
    byteBuf.position(byteBuf.position() + fieldLen);
  }

  private void ParseValue() throws IOException {
    byte val = byteBuf.get();
    isLast = false;
    if ((val & ValType.kRowColLastValueFlag.getValue()) != 0) {
      isLast = true;
    }
    // For example 0x90 sets isLast and leaves 16, which maps to kRowColBinary8.
    val &= ~ValType.kRowColLastValueFlag.getValue();
    valType = ValType.valtypeFromByte(val);
    if (valType != ValType.kRowColMap && valType != ValType.kRowColBaseTS) {
      version = byteBuf.getLong();
    }
    // Taken after the version, so for binary values this points at the length prefix.
    dataOffset = byteBuf.position();
    if (valType == ValType.kRowColBaseTS) {
      // The timestamp's eight bytes are consumed but dataLen stays 0, and the early return skips
      // kFoundValue, so the next call reads a value whatever isLast holds.
      long baseTS = byteBuf.getLong();
      if (baseTS <= 0) {
        throw new IOException("Invalid baseTS");
      }
      dataLen = 0;
      state = STATE.kFoundBaseTS;
      return;
    } else if (valType == ValType.kRowColMap || valType == ValType.kRowColDeleteAll
        || valType == ValType.kRowColDeleteExact) {
      dataLen = 0;
    } else if (valType == ValType.kRowColBinary8) {
      int Length = byteBuf.get()&0xff;
      byteBuf.position(byteBuf.position() + Length);
      // dataLen includes the prefix: a one-byte length of 3 gives dataLen 4.
      dataLen = byteBuf.position() - dataOffset;
    } else if (valType == ValType.kRowColBinary16) {
      int Length = byteBuf.getShort()&0xffff;
      byteBuf.position(byteBuf.position() + Length);
      dataLen = byteBuf.position() - dataOffset;
    } else if (valType == ValType.kRowColBinary32) {
      int Length = byteBuf.getInt();
      byteBuf.position(byteBuf.position() + Length);
      dataLen = byteBuf.position() - dataOffset;
    } else {
      throw new IOException("Invalid valtype still " + valType);
    }
    state = STATE.kFoundValue;
  }
}

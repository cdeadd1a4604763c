/*
 * Holds the state every row-key component shares: a type code, the sort direction, its start
 * offset in the row key, an optional trailing separator byte and a decoded flag. Subclasses supply
 * marker, encode and decode, and they override the typed getters they support, since the base
 * getters throw IllegalArgumentException. Offset, encoding size and separator together locate the
 * next component. The protected helpers pack byte arrays into 7-bit groups, plain for ascending
 * order and one's-complemented for descending order.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Base class for index row-key components
 */
// Each component types must have an associated byte marker. This marker is used to compare components; as such,
// its value must be a function of the ordering within that type of component and the ordering across component
// types. So, for example, the component type with marker 0x08 must entirely sort less than the component type
// with marker 0x09, etc.
public abstract class IndexRowKeyComponent {
  /**
   * These type codes are what getType returns, and they differ from the sort markers: BOOLEAN is
   * 0x3, while its components write 0x06 or 0x07.
   */
  public static final byte NONE = 0x0;
  public static final byte STRING = 0x1;
  public static final byte MISSING = 0x2;
  public static final byte BOOLEAN = 0x3;
  public static final byte BYTE_ARRAY = 0x4;
  public static final byte BYTE = 0x5;
  public static final byte SHORT = 0x6;
  public static final byte INT = 0x7;
  public static final byte LONG = 0x8;
  public static final byte FLOAT = 0x9;
  public static final byte DOUBLE = 0xa;
  public static final byte NUMERIC = 0xb;
  public static final byte TIME = 0xc;
  public static final byte TIMESTAMP = 0xd;
  public static final byte DATE = 0xe;
  public static final byte _NULL = 0xf;
  public static final byte ERROR = 0x10;
  public static final byte ARRAY = 0x11;
  public static final byte MAP = 0x12;

  private static final int BYTE_SIZE = 8;
  private static final byte CONTINUATION_MARKER = (byte) 0x80;

  /**
   * leftoverMask[n] keeps the low n bits, for n from 0 to 8.
   */
  private static final byte leftoverMask[] = new byte[] {0x0, 0x1, 0x3, 0x7, 0xF, 0x1F, 0x3F, 0x7F, (byte) 0xFF};

  /**
   * Each packed byte carries 7 data bits under a continuation bit, so n bytes pack into about n *
   * 8/7 bytes.
   */
  protected static final double BYTE_ARRAY_ENCODING_SIZE_RATIO = 8.0/7.0;
  protected static final double BYTE_ARRAY_DECODING_SIZE_RATIO = 7.0/8.0;
  protected static final byte MARKER_SIZE = 1;
  protected byte type_;
  protected boolean descendingOrder_;
  protected int offset_;
  /**
   * null means no separator follows the component; subclasses set it when encoding or measuring.
   */
  protected Byte separator_;
  protected boolean isDecoded_;

  public IndexRowKeyComponent(byte type, boolean descendingOrder) {
    type_ = type;
    descendingOrder_ = descendingOrder;
    offset_ = 0;
    separator_ = null;
    isDecoded_ = false;
  }

  public byte getType() {
    return type_;
  }

  /**
   * No-op here, so getOrigType returns type_ unless a subclass overrides both.
   */
  public void setOrigType(byte type) {}

  public byte getOrigType() {
    return type_;
  }

  public void setOffset(int offset) {
    offset_ = offset;
  }

  public int getOffset() {
    return offset_;
  }

  public void setIsDecoded() {
    isDecoded_ = true;
  }

  public boolean isDecoded() {
    return isDecoded_;
  }

  public Byte getSeparator() {
    return separator_;
  }

  public int getEncodingSize() {
    return MARKER_SIZE;
  }

  public int getFullEncodingSize() {
    return getEncodingSize() + (getSeparator() != null ? 1 : 0);
  }

  public int getNextComponentOffset() {
    // Example: a component at offset 10 with encoding size 5 and a separator makes the next
    // component start at 16.
    return getOffset() + getFullEncodingSize();
  }

  public abstract byte getMarker(boolean biggest);

  public abstract int encode(ByteBuffer dst);

  public abstract int decode(byte[] encodedData, int offset, int encodedDataSize);

  /**
   * Default size for components encoded as the marker byte alone.
   */
  public int calculateEncodingSize(byte[] buf, int offset) {
    return MARKER_SIZE;
  }

  public int getEncodingSizeEstimate() {
    return MARKER_SIZE;
  }

  // accessors
  public String getString() throws UnsupportedEncodingException {
    // The base getters reject every type, so a call that no subclass overrides throws with the
    // component's type code in the message.
    throw new IllegalArgumentException("getString() called for type " + this.getType());
  }

  public boolean getBoolean() {
    throw new IllegalArgumentException("getBoolean() called for type " + this.getType());
  }

  public byte[] getByteArray() {
    throw new IllegalArgumentException("getByteArray() called for type " + this.getType());
  }

  public byte getByte() {
    throw new IllegalArgumentException("getByte() called for type " + this.getType());
  }

  public short getShort() {
    throw new IllegalArgumentException("getShort() called for type " + this.getType());
  }

  public void setInt(int value) {
    throw new IllegalArgumentException("setInt() called for type " + this.getType());
  }

  public int getInt() {
    throw new IllegalArgumentException("getInt() called for type " + this.getType());
  }

  public void setLong(long value) {
    throw new IllegalArgumentException("setLong() called for type " + this.getType());
  }

  public long getLong() {
    throw new IllegalArgumentException("getLong() called for type " + this.getType());
  }

  public float getFloat() {
    throw new IllegalArgumentException("getFloat() called for type " + this.getType());
  }

  public double getDouble() {
    throw new IllegalArgumentException("getDouble() called for type " + this.getType());
  }

  public OTime getTime() {
    throw new IllegalArgumentException("getTime() called for type " + this.getType());
  }

  public OTimestamp getTimestamp() {
    throw new IllegalArgumentException("getTimestamp() called for type " + this.getType());
  }

  public ODate getDate() {
    throw new IllegalArgumentException("getDate() called for type " + this.getType());
  }

  public Error getError() {
    throw new IllegalArgumentException("getError() called for type " + this.getType());
  }

  public String getErrorMessage() {
    throw new IllegalArgumentException("getErrorMessage() called for type " + this.getType());
  }

  public OArray getArray() {
    throw new IllegalArgumentException("getArray() called for type " + this.getType());
  }

  public OMap getMap() {
    throw new IllegalArgumentException("getMap() called for type " + this.getType());
  }


  // convenience functions
  protected int findIdx(byte[] buf, int offset, byte b) {
    // Returns the distance from offset to the first b at or after it, scanning to the end of buf,
    // or -1 if there is none.
    for (int i = offset; i < buf.length; i++) {
      if (buf[i] == b) { return i - offset; }
    }
    return -1;
  }
//  encoding byte array

  int encodeByteArray(byte[] inBuf, int inBufSize, ByteBuffer outBuf) {
    // Packs 7 input bits into each output byte and sets the continuation bit 0x80 on every output
    // byte; leftoverSize is the number of bits of the current input byte still unwritten, starting
    // at 8. Seven input bytes make eight output bytes and a short tail is zero-padded, so {0xFF}
    // becomes 0xFF 0xC0. No stop byte is written, so a following byte without 0x80, such as the
    // 0x00 separator, ends decoding.
    final int startingPosition = outBuf.position();
    byte leftoverSize = BYTE_SIZE;
    boolean encodingHasPaddingBits  = ((inBufSize % (BYTE_SIZE - 1)) != 0) ? true: false;
    for (int inIdx=0; inIdx < inBufSize; ) {
      assert(leftoverSize <= BYTE_SIZE);
      byte bufByte;
      switch (leftoverSize){
        case (BYTE_SIZE - 1):
        {
          // Seven bits remain, so all of them go out and this input byte is finished.
          bufByte = (byte) (CONTINUATION_MARKER | (inBuf[inIdx++] & leftoverMask[leftoverSize]));
          ++leftoverSize;
          break;
        }
        case (BYTE_SIZE):
        {
          // A fresh input byte: emit its top 7 bits and keep its low bit for the next output byte,
          // so inIdx does not advance.
          bufByte =
              (byte) (CONTINUATION_MARKER | ((inBuf[inIdx] & leftoverMask[leftoverSize] & 0xff) >> 1));
          leftoverSize = 1;
        }
        break;
        default:
        {
          // The leftover low bits go to the top of the 7-bit group and the top bits of the next
          // input byte fill the rest, which leaves that byte with one more unused bit; with no
          // next byte the remaining low bits stay zero.
          bufByte = (byte)
              (CONTINUATION_MARKER | ((inBuf[inIdx++] & leftoverMask[leftoverSize])) << (BYTE_SIZE - 1 - leftoverSize));
          if (inIdx < inBufSize) {
            ++leftoverSize;
            bufByte |= (inBuf[inIdx] & 0xff) >> leftoverSize;
          }
        }
      }
      outBuf.put(bufByte);
    }
    return outBuf.position() - startingPosition;
  }

  //decoding byte array
  int decodeByteArray(byte[] inBuf, int offset, Integer inBufSize, ByteBuffer outBuf) {
    final byte DATA_MASK = 0x7f;
    int outBufSize = 0;
    int startingOffset = offset;

    // Reverses encodeByteArray over inBuf[offset, offset + inBufSize) into outBuf; leftoverSize
    // counts the data bits of the current packed byte not yet used. Decoding stops at the end of
    // the range or at a byte without 0x80, and a group whose next byte is missing or lacks 0x80 is
    // padding and is dropped, so 0xFF 0xC0 0x00 gives the single byte 0xFF. The result shows only
    // in outBuf's position, since the method returns 0.
    byte leftoverSize = BYTE_SIZE - 1;
    // inBufSize becomes the exclusive end index.
    inBufSize += offset;
    while ((offset < inBufSize) && ((inBuf[offset] & CONTINUATION_MARKER) != 0)) {
      assert(leftoverSize < BYTE_SIZE);
      byte outByte = (byte) ((inBuf[offset++] << (BYTE_SIZE - leftoverSize)));
      if ((offset < inBufSize) && ((inBuf[offset] & CONTINUATION_MARKER) != 0)) {
        int b = (inBuf[offset] & DATA_MASK & 0xff);
        outByte |= (b >> (--leftoverSize));
        if (leftoverSize == 0) {
          ++offset;
          leftoverSize = BYTE_SIZE - 1;
        }
      } else {
        break;
      }
      outBuf.put(outByte);
      ++outBufSize;
    }

    // Last byte of the buffer is a "stop byte". Identified by CONTINUATION_MARKER being unset.
    assert((inBuf[offset] & CONTINUATION_MARKER) == 0X0);
    inBufSize = offset - startingOffset;
    return 0;
  }


  // byte array to ones complement encoding
  int encodeByteArrayOnesComplement(byte[] inBuf, int inBufSize, ByteBuffer outBuf) {
    // Same packing as encodeByteArray, but each output byte is inverted before it is written, so
    // 0x80 is clear in every packed byte and larger inputs compare smaller; {0xFF} becomes 0x00
    // 0x3F.
    final int startingPosition = outBuf.position();
    byte leftoverSize = BYTE_SIZE;
    for (int inIdx=0; inIdx < inBufSize; ) {
      assert(leftoverSize <= BYTE_SIZE);
      byte bufByte;
      switch (leftoverSize){
        case (BYTE_SIZE - 1):
        {
          bufByte = (byte) (CONTINUATION_MARKER | ((inBuf[inIdx++] & leftoverMask[leftoverSize])));
          ++leftoverSize;
          break;
        }
        case (BYTE_SIZE):
        {
          bufByte =
              (byte) (CONTINUATION_MARKER | ((inBuf[inIdx] & leftoverMask[leftoverSize] & 0xff) >> 1));
          leftoverSize = 1;
        }
        break;
        default:
        {
          bufByte = (byte)
              (CONTINUATION_MARKER | ((inBuf[inIdx++] & leftoverMask[leftoverSize])) << (BYTE_SIZE - 1 - leftoverSize));
          if (inIdx < inBufSize) {
            ++leftoverSize;
            bufByte |= (inBuf[inIdx] & 0xff) >> leftoverSize;
          }
        }
      }
      outBuf.put((byte)~bufByte);
    }
    return outBuf.position() - startingPosition;
  }

  //ones complement decoding byte array
  int decodeByteArrayOnesComplement(byte[] inBuf, int offset, Integer inBufSize, ByteBuffer outBuf) {
    final byte DATA_MASK = 0x7f;
    int outBufSize = 0;
    int startingOffset = offset;

    byte leftoverSize = BYTE_SIZE - 1;
    inBufSize += offset;
    // Each byte is inverted before the continuation test and the bit extraction, so the 0xFF
    // descending separator reads as 0x00 and ends decoding.
    while ((offset < (inBufSize)) && (((byte)~inBuf[offset] & CONTINUATION_MARKER) != 0)) {
      assert(leftoverSize < BYTE_SIZE);
      byte outByte = (byte) ((~inBuf[offset++] << (BYTE_SIZE - leftoverSize)));
      if ((offset < inBufSize) && (((byte)~inBuf[offset] & CONTINUATION_MARKER) != 0)) {
        int b = ((byte)~inBuf[offset] & DATA_MASK & 0xff);
        outByte |= (b >> (--leftoverSize));
        if (leftoverSize == 0) {
          ++offset;
          leftoverSize = BYTE_SIZE - 1;
        }
      } else {
        break;
      }
      outBuf.put(outByte);
      ++outBufSize;
    }

    // Last byte of the buffer is a "stop byte". Identified by CONTINUATION_MARKER being unset.
    assert(((byte)~inBuf[offset] & CONTINUATION_MARKER) == 0X0);
    inBufSize = offset - startingOffset;
    return 0;
  }

}

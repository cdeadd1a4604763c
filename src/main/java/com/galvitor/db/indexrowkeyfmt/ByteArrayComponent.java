/*
 * Encodes a byte array as a marker byte followed by the base class's 7-bits-per-byte packing,
 * which is one's-complemented for descending order. encode sets separator_ to 0x00 for ascending
 * or 0xFF for descending, and getFullEncodingSize counts it as one more byte.
 * calculateEncodingSize measures an encoded value by scanning for that separator. The constructors
 * that take a type give any type code other than BYTE_ARRAY the binary markers.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteArrayComponent extends IndexRowKeyComponent {
  protected byte[] value_;
  private int valueSize_;
  private int encodingSize_;

  ByteArrayComponent(boolean descendingOrder) {
    super(IndexRowKeyComponent.BYTE_ARRAY, descendingOrder);
    this.value_ = null;
    this.valueSize_ = 0;
  }

  //needed for Binary
  ByteArrayComponent(boolean descendingOrder, byte type) {
    super(type, descendingOrder);
    this.value_ = null;
    this.valueSize_ = 0;
  }
  ByteArrayComponent(byte[] value, int valueSize, boolean descendingOrder) {
    super(IndexRowKeyComponent.BYTE_ARRAY, descendingOrder);
    this.value_ = value;
    this.valueSize_ = valueSize;
  }

  //needed for Binary
  ByteArrayComponent(byte[] value, int valueSize, boolean descendingOrder, byte type) {
    super(type, descendingOrder);
    this.value_ = value;
    this.valueSize_ = valueSize;
  }
  /**
   * Each descending marker is the one's complement of its ascending one: 0x09 becomes 0xF6 and
   * 0x08 becomes 0xF7.
   */
  public byte getMarker() {
    if (getType() == IndexRowKeyComponent.BYTE_ARRAY) {
      return descendingOrder_ ? (byte) 0xF6 : 0x09;
    }
    // as long as it is not  BYTE_ARRAY - return BINARY marker
    return descendingOrder_ ?  (byte) 0xF7 : 0x08;

  }

  @Override
  public byte getMarker(boolean biggest) {
    return getMarker();
  }

  @Override
  public int getEncodingSizeEstimate() {
    // Packing adds one byte per seven, plus two, so a 7-byte value gives 1 + 8 + 2 = 11; this
    // reads value_.length, not valueSize_.
    return (int) (MARKER_SIZE + value_.length * BYTE_ARRAY_ENCODING_SIZE_RATIO + 2);
  }

  @Override
  public int calculateEncodingSize(byte[] buf, int offset) {
    separator_ = (byte) (descendingOrder_ ? 0xFF : 0x0);
    // findIdx returns the byte count from offset up to the first separator, or -1 when none
    // follows.
    encodingSize_ = findIdx(buf, offset, separator_);
    return encodingSize_;
  }

  @Override
  public int getEncodingSize() {
    return encodingSize_;
  }

  @Override
  public byte[] getByteArray() {
    return value_;
  }

  @Override
  @SuppressWarnings("fallthrough")
  public int encode(ByteBuffer dst) {
    dst.put(getMarker());

    if(descendingOrder_){
      if (valueSize_ > 0) {
        int encodedSize = encodeByteArrayOnesComplement(value_, valueSize_, dst);
        if(encodedSize == 0)
          return -1;
         encodingSize_ = MARKER_SIZE + encodedSize;
      } else {
        // An empty value is written as the marker alone.
        encodingSize_ = 1;
      }
      separator_ = (byte) 0xFF;
    }else {
      if (valueSize_ > 0) {
        int encodedSize = encodeByteArray(value_, valueSize_, dst);
        if(encodedSize == 0)
          return -1;
        encodingSize_ = MARKER_SIZE + encodedSize;
      } else {
        encodingSize_ = 1;
      }
      separator_ = (byte) 0x0;
    }
    return encodingSize_;
  }

  @Override
  public int decode(byte[] encodedData, int offset, int encodedDataSize) {
    // encodedDataSize includes the marker; the output buffer is sized to the whole input because
    // the decoded bytes are fewer than the packed ones.
    Integer encSize = encodedDataSize - 1; // subtract marker size
    ByteBuffer bb = ByteBuffer.allocate(encodedDataSize);
    if ((encodedData[offset] != getMarker())) {
      return -1;
    }
    if(descendingOrder_){
      decodeByteArrayOnesComplement(encodedData, offset + MARKER_SIZE, encSize, bb);
    }else {
      decodeByteArray(encodedData, offset + MARKER_SIZE, encSize, bb);
    }
    encodingSize_ = MARKER_SIZE + encSize;
    value_ = Arrays.copyOfRange(bb.array(),0,bb.position());
    valueSize_ = bb.position();
    this.setIsDecoded();
    // Returns the decoded length, while encodingSize_ keeps the bytes consumed: for input 0x09
    // 0xFF 0xC0 with size 3, value_ becomes {0xFF}, 1 is returned and encodingSize_ is 3.
    return valueSize_;
  }
}

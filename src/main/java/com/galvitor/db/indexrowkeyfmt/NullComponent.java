/*
 * Encodes a null field as a single marker byte chosen from the null-first and descending flags,
 * passing type code 15 to the base class, and decodes it by checking for a null marker.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.nio.ByteBuffer;

public class NullComponent extends IndexRowKeyComponent {

    private static final byte NULL_ENCODED_SIZE = 1;
    private static final byte NULL_DECODED_SIZE = 1;
    private boolean nullFirst_;

    NullComponent(boolean nullFirst, boolean descendingOrder) {
      super((byte) 15, descendingOrder);
      nullFirst_ = nullFirst;
    }

  @Override
  public byte getMarker(boolean biggest) {
    // The biggest argument is ignored; null-first ascending yields 0x05, and null-last ascending
    // yields 0xFA.
    return this.nullFirst_?
        (this.descendingOrder_?Markers.ROWKEY_COMPONENT_MARKER_NULL_FIRST_DESC:Markers.ROWKEY_COMPONENT_MARKER_NULL_FIRST):
        (this.descendingOrder_?Markers.ROWKEY_COMPONENT_MARKER_NULL_LAST_DESC:Markers.ROWKEY_COMPONENT_MARKER_NULL_LAST);
  }

  @Override
  public int encode(ByteBuffer dst) {
    dst.put(getMarker(false));
    return NULL_ENCODED_SIZE;
  }

  @Override
  public int decode(byte[] encodedData, int offset, int encodedDataSize) {
    // Accepts 0x05 or 0xFA whatever this component's flags are, since the four constants hold only
    // those two values.
    if (((encodedData[offset] != Markers.ROWKEY_COMPONENT_MARKER_NULL_FIRST) &&
        (encodedData[offset] != Markers.ROWKEY_COMPONENT_MARKER_NULL_FIRST_DESC)) &&
        ((encodedData[offset] != Markers.ROWKEY_COMPONENT_MARKER_NULL_LAST) &&
        (encodedData[offset] != Markers.ROWKEY_COMPONENT_MARKER_NULL_LAST_DESC))) {
      return -1;
    }
    setIsDecoded();
    return NULL_DECODED_SIZE;
  }
}

/*
 * Encodes a missing field as a lone marker byte chosen from its missing-first and descending
 * flags, and decodes it by checking that byte. Because the LAST markers equal the complemented
 * FIRST markers, the four choices give only two byte values, 0x04 and 0xFB.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.nio.ByteBuffer;

public class MissingComponent extends IndexRowKeyComponent {

  private static final byte MISSING_ENCODED_SIZE = 1;
  private static final byte MISSING_DECODED_SIZE = 1;
  private boolean missingFirst_;

  MissingComponent(boolean missingFirst, boolean descendingOrder) {
    super((byte) 2, descendingOrder);
    missingFirst_ = missingFirst;
  }

  @Override
  public byte getMarker(boolean biggest) {
    // The biggest argument is ignored; missing-first ascending gives 0x04, and missing-last
    // ascending gives 0xFB.
    return this.missingFirst_?
        (this.descendingOrder_?Markers.ROWKEY_COMPONENT_MARKER_MISSING_FIRST_DESC:Markers.ROWKEY_COMPONENT_MARKER_MISSING_FIRST):
        (this.descendingOrder_?Markers.ROWKEY_COMPONENT_MARKER_MISSING_LAST_DESC:Markers.ROWKEY_COMPONENT_MARKER_MISSING_LAST);
  }

  @Override
  public int encode(ByteBuffer dst) {
    dst.put(getMarker(true));
    return MISSING_ENCODED_SIZE;
  }

  @Override
  public int decode(byte[] encodedData, int offset, int encodedDataSize) {
    // Accepts either missing byte whatever this component's own flags are; the returned 1 is the
    // decoded size.
    if (((encodedData[offset] != Markers.ROWKEY_COMPONENT_MARKER_MISSING_FIRST) &&
        (encodedData[offset] != Markers.ROWKEY_COMPONENT_MARKER_MISSING_FIRST_DESC)) &&
        ((encodedData[offset] != Markers.ROWKEY_COMPONENT_MARKER_MISSING_LAST) &&
        (encodedData[offset] != Markers.ROWKEY_COMPONENT_MARKER_MISSING_LAST_DESC))) {
      return -1;
    }
    setIsDecoded();
    return MISSING_DECODED_SIZE;
  }
}

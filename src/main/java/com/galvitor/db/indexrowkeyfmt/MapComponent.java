/*
 * Holds an OMap as an index row key component of type code 18. Its marker is always the all-ones
 * separator byte, and its sizes are fixed numbers rather than read from encoded bytes.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.nio.ByteBuffer;

public class MapComponent extends IndexRowKeyComponent {

  private OMap value_;
  private int encodingSize_;

  public MapComponent (boolean descendingOrder) {
    super((byte) 18, descendingOrder);
    value_ = null;
  }

  public MapComponent (final OMap m, boolean descendingOrder) {
    super((byte) 18, descendingOrder);
    value_ = m;
  }

  @Override
  public byte getMarker (boolean biggest) {
    return Markers.ROWKEY_COMPONENT_SEPARATOR_ONES_COMPLEMENT;
  }

  @Override
  public int getEncodingSizeEstimate () {
    return 11;
  }

  /**
   * Ignores buf and offset and caches 10; getEncodingSize returns 0 until this has run.
   */
  @Override
  public int calculateEncodingSize (byte [] buf, int offset) {
    encodingSize_  = 10;
    return encodingSize_;
  }

  @Override
  public int getEncodingSize () {
    return encodingSize_;
  }

  @Override
  public OMap getMap () {
    return value_;
  }

  @Override
  public int encode (ByteBuffer dst) {
    return -1;
  }

  @Override
  public int decode (byte [] encodedData, int offset, int encodedDataSize) {
    return -1;
  }
}

/*
 * Encodes an index rowkey encoding failure as marker 0xFF, then the error id byte, then, for ids
 * -1, -2 and 2, one byte holding the failing component's index; id 1 has no index byte. decode
 * fills the Error given to the constructor in place, and getErrorMessage turns its id into text.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.nio.ByteBuffer;

public class ErrorComponent extends IndexRowKeyComponent {

  private static final int ERROR_WITH_NO_PARAMETERS_ENCODING_SIZE = 2;
  /**
   * Used only by getEncodingSizeEstimate, which gives 5, above the 3 bytes that any known id
   * actually uses.
   */
  private static final int valueSize = 2 + 2;

  private Error value_;
  // Size of encoded data varies with Error.id: marker and id, plus one IDX byte
  // for the ids that carry an index parameter. Set in calculateEncodingSize.
  private int encodingSize_;

  public ErrorComponent(Error value) {
    super(IndexRowKeyComponent.ERROR, false /* descendingOrder will be ignored*/);
    this.value_ = value;
  }

  @Override
  public byte getMarker(boolean biggest) {
    return -1;
  }

  @Override
  public int getEncodingSizeEstimate() {
    return 1 + valueSize;
  }

  @Override
  public int calculateEncodingSize(byte[] encodedData, int offset) {
    // Error ids -1, -2 and 2 carry an IDX parameter, id 1 carries none.
    if (encodedData[offset] != (byte) 0xFF) return 0;
    // When no 0xFF marker is at offset the method has already returned 0; an unknown id keeps the
    // previous encodingSize_ and fails only when assertions are enabled.
    switch (encodedData[offset+1]) {
      case -1:
        encodingSize_ = ERROR_WITH_NO_PARAMETERS_ENCODING_SIZE + 1; // +1 is for the IDX parameter
        break;
      case 2:
        encodingSize_ = ERROR_WITH_NO_PARAMETERS_ENCODING_SIZE + 1; // +1 is for the IDX parameter
        break;
      case 1:
        encodingSize_ = ERROR_WITH_NO_PARAMETERS_ENCODING_SIZE;
        break;
      case -2:
        encodingSize_ = ERROR_WITH_NO_PARAMETERS_ENCODING_SIZE + 1; // +1 is for the IDX parameter
        break;
      default:
        assert (false);
    }
    return encodingSize_;
  }

  @Override
  public int getEncodingSize() {
    return encodingSize_;
  }

  @Override
  public Error getError() {
    return value_;
  }

  @Override
  public String getErrorMessage() {
    switch (value_.id) {
      case -1:
        return "Maps are not supported by index rowkey encoder. Index component " + value_.idx;
      case -2:
        return "Arrays are not supported by index rowkey encoder. Index component " + value_.idx;
      case 1:
        return "Index rowkey encoding exceeded 32K.";
      case 2:
        return "Cast failed during index rowkey encoding. Index component " + value_.idx;
      default:
        return "Unknown index rowkey encoding error.";
    }
  }

  @Override
  public int encode(ByteBuffer dst) {

    // offset counts the bytes written: id 2 with idx 3 writes 0xFF 0x02 0x03 and returns 3, and an
    // unknown id writes only the first two bytes.
    int offset = 0;
    dst.put((byte) 0xFF);
    offset++;
    // The id and idx are narrowed to one byte, and decode reads them back as signed bytes, so -1
    // is stored as 0xFF and decodes to -1 again.
    dst.put((byte) value_.id);
    offset++;

    switch (value_.id) {
      case -1:
        dst.put((byte) value_.idx);
        offset++;
        break;
      case -2:
        dst.put((byte) value_.idx);
        offset++;
        break;
      case 1:
        break;
      case 2:
        dst.put((byte) value_.idx);
        offset++;
        break;
    }
    return offset;
  }

  @Override
  public int decode(byte[] encodedData, int offset, int encodedDataSize) {
    int startingOffset = offset;
    // Needs a non-null value_ from the constructor because decoding writes into it; returns the
    // bytes consumed, or -1 for a wrong marker or an unknown id.
    if ((encodedData[offset] != (byte) 0xFF)) return -1;
    offset++;
    value_.id = encodedData[offset++];
    switch (value_.id) {
      case -1:
        value_.idx = encodedData[offset++];
        break;
      case 2:
        value_.idx = encodedData[offset++];
        break;
      case 1:
        break;
      case -2:
        value_.idx = encodedData[offset++];
        break;
      default:
        return -1;
    }
    this.setIsDecoded();
    return offset - startingOffset;
  }

}

/*
 * Decodes an index row key on demand. The byte array holds a one-byte type prefix, then a two-byte
 * hash when the decoder is built as hashed, then one marker-led encoding per index field, then the
 * primary table row key, and finally a trailer of one byte per component that is passed to
 * setOrigType. Callers construct the decoder, call init with one descending flag per field, then
 * call setRowKey for each key before getComponent or getPrimaryTableRowKey. getComponent walks
 * forward from the nearest component already located, lets getComponentAwareOfItsLocation pick
 * each component's kind from its first byte, and decodes only the component requested. The
 * component array is reused across row keys.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.util.Arrays;

import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class IndexRowKeyDecoder {

  /**
   * Bytes last given to setRowKey, held by reference rather than copied; all offsets and the
   * primary key slice are read from this array.
   */
  private byte[] encodedData_;
  /**
   * One flag per index field; its length sets the component count used for a key that is not
   * error-encoded.
   */
  private boolean[] descendingOrder_;
  /**
   * Cached result of getPrimaryTableRowKey; setRowKey clears it so the slice is computed once per
   * key.
   */
  private byte[]  primaryKey_;
  private IndexRowKeyComponentArray indexRowKeyComponentArray_;
  /**
   * When true, the first component starts at offset 3 instead of 1.
   */
  private boolean isHashed_;

  private static final boolean missingAndNullFirst      = false;
  /**
   * Shared values whose types select the set overload, and with it the component kind, in
   * getComponentAwareOfItsLocation.
   */
  private static Null nullValue                         = new Null();
  private static String stringValue                     = new String("");
  private static byte[] byteArrayValue                  = new byte[1];
  private static ODate dateValue                        = new ODate(0L);
  private static OTimestamp timestampValue              = new OTimestamp(0L);
  private static OTime timeValue                        = new OTime(0L);
  private static Error errorValue                       = new Error((byte) 0);

  /**
   * The leading type byte comes first; when hashed, the hash bytes follow it and precede the first
   * component.
   */
  private static final int ROW_KEY_TYPE_ENCODING_SIZE   = 1;
  private static final int INDEX_HASH_ENCODING_SIZE     = 2;

  public IndexRowKeyDecoder() {
    encodedData_ = null;
    descendingOrder_ = null;
    primaryKey_ = null;
    indexRowKeyComponentArray_ = null;
    isHashed_ = false;
  }


  public IndexRowKeyDecoder (boolean isHashed) {
    encodedData_ = null;
    descendingOrder_ = null;
    primaryKey_ = null;
    indexRowKeyComponentArray_ = null;
    isHashed_ = isHashed;
  }

  /**
   * Must run before setRowKey, which calls init on the array built here; the flags array is kept
   * by reference.
   */
  public void init(boolean [] descendingOrder) {
    indexRowKeyComponentArray_ = new IndexRowKeyComponentArray(descendingOrder.length,
                                                               missingAndNullFirst);
    descendingOrder_ = descendingOrder;
  }

  // Check if row key is of error encoding
  private boolean isErrorEncoding (byte [] encodedData) {
    // Reads the first component's marker, at index 1, or at index 3 when hashed.
    final byte errorType = encodedData[ROW_KEY_TYPE_ENCODING_SIZE + (isHashed_ ? INDEX_HASH_ENCODING_SIZE : 0)];
    return (errorType == Markers.ROWKEY_COMPONENT_MARKER_ERROR);
  }

  /**
   * An error-marked key resets the array to a single component rather than one per field;
   * otherwise every slot is cleared for the new key.
   */
  public void setRowKey(byte[] encodedData) {
    encodedData_ = encodedData;
    primaryKey_ = null;
    if (this.isErrorEncoding(encodedData)) {
      indexRowKeyComponentArray_.init(1);
    } else {
      indexRowKeyComponentArray_.init(descendingOrder_.length);
    }
  }

  /**
   * Builds the component at idx from the marker byte at offset, then records its offset and its
   * trailer byte; returns null for an unknown marker or a zero encoding size, which getComponent
   * turns into an exception.
   */
  private IndexRowKeyComponent getComponentAwareOfItsLocation(int idx, int offset, boolean descendingOrder) {
    byte firstByte = encodedData_[offset];
    IndexRowKeyComponent component = null;


    // The ascending and descending markers of a type share a case; the type of the value given to
    // set decides which component kind is stored.
    switch(firstByte) {
    case Markers.ROWKEY_COMPONENT_MARKER_MISSING_FIRST:
    case Markers.ROWKEY_COMPONENT_MARKER_MISSING_FIRST_DESC:
      indexRowKeyComponentArray_.set(idx, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case Markers.ROWKEY_COMPONENT_MARKER_NULL_FIRST:
    case Markers.ROWKEY_COMPONENT_MARKER_NULL_FIRST_DESC:
      indexRowKeyComponentArray_.set(idx, nullValue, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case Markers.ROWKEY_COMPONENT_MARKER_BOOLEAN_FALSE:
    case Markers.ROWKEY_COMPONENT_MARKER_BOOLEAN_TRUE:
    case Markers.ROWKEY_COMPONENT_MARKER_BOOLEAN_FALSE_DESC:
    case Markers.ROWKEY_COMPONENT_MARKER_BOOLEAN_TRUE_DESC:
      indexRowKeyComponentArray_.set(idx, false, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case Markers.ROWKEY_COMPONENT_MARKER_STRING:
    case Markers.ROWKEY_COMPONENT_MARKER_STRING_DESC:
      indexRowKeyComponentArray_.set(idx, stringValue.getBytes(), descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case Markers.ROWKEY_COMPONENT_MARKER_BYTE_ARRAY:
    case Markers.ROWKEY_COMPONENT_MARKER_BYTE_ARRAY_DESC:
      indexRowKeyComponentArray_.set(idx, byteArrayValue, byteArrayValue.length, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case Markers.ROWKEY_COMPONENT_MARKER_DATE:
    case Markers.ROWKEY_COMPONENT_MARKER_DATE_DESC:
      indexRowKeyComponentArray_.set(idx, dateValue, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case Markers.ROWKEY_COMPONENT_MARKER_TIME:
    case Markers.ROWKEY_COMPONENT_MARKER_TIME_DESC:
      indexRowKeyComponentArray_.set(idx, timeValue, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case Markers.ROWKEY_COMPONENT_MARKER_TIMESTAMP:
    case Markers.ROWKEY_COMPONENT_MARKER_TIMESTAMP_DESC:
      indexRowKeyComponentArray_.set(idx, timestampValue, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    case Markers.ROWKEY_COMPONENT_MARKER_ERROR:
      // An error marker shrinks the array to one component before storing it.
      indexRowKeyComponentArray_.init(1);
      indexRowKeyComponentArray_.set(idx, errorValue, descendingOrder);
      component = indexRowKeyComponentArray_.get(idx);
      break;
    // Bytes are signed, so the unsigned span 0x5A..0xA5 splits into values of 90 or more
    // (0x5A..0x7F) or values of -91 or less (0x80..0xA5); ZERO, 0x80, is -128 and so counts as
    // numeric. A match stores a component built from an int.
    default:
      // Number markers occupy the unsigned range from infinity to infinity, plus the NaN markers
      if ((firstByte >= Markers.ROWKEY_COMPONENT_MARKER_NEGATIVE_INFINITY ||
          firstByte <= Markers.ROWKEY_COMPONENT_MARKER_POSITIVE_INFINITY) ||
          firstByte == Markers.ROWKEY_COMPONENT_MARKER_NEGATIVE_NAN ||
          firstByte == Markers.ROWKEY_COMPONENT_MARKER_NEGATIVE_NAN_DESC ||
          firstByte == Markers.ROWKEY_COMPONENT_MARKER_POSITIVE_NAN ||
          firstByte == Markers.ROWKEY_COMPONENT_MARKER_POSITIVE_NAN_DESC) {
        indexRowKeyComponentArray_.set(idx, 0, descendingOrder);
        component = indexRowKeyComponentArray_.get(idx);
        break;
      }
      return null;
    }

    if (component != null) {
      // A size of 0 means the component could not measure its encoding at this offset; returning
      // null makes getComponent throw.
      if (component.calculateEncodingSize(encodedData_, offset) == 0) {
        return null;
      }
      assert(encodedData_.length >= indexRowKeyComponentArray_.getNumComponents());
      component.setOffset(offset);
      // The trailer has one byte per component at the end of the key: with 3 components in 20
      // bytes, component 1 reads index 20 - 3 + 1 = 18.
      component.setOrigType(encodedData_[encodedData_.length-indexRowKeyComponentArray_.getNumComponents()+idx]);
    }

    return component;
  }

  /**
   * Returns component idx, locating it and any unlocated components before it on first use, then
   * decoding it if needed; throws IllegalArgumentException when a marker does not match or decode
   * returns a negative value.
   */
  public IndexRowKeyComponent getComponent(int idx) throws IllegalArgumentException{

    IndexRowKeyComponent irkc = indexRowKeyComponentArray_.get(idx);

    if (irkc == null) {
      int offset = ROW_KEY_TYPE_ENCODING_SIZE;
      if (isHashed_) {
        offset += INDEX_HASH_ENCODING_SIZE;
      }
      // Resumes after the nearest located component to the left; a negative result means there is
      // none, so the loop starts at 0. For example, component 0 at offset 1 with a full size of 5
      // places component 1 at offset 6.
      int i = indexRowKeyComponentArray_.getInitializedLeftSibling(idx);

      if (i >= 0) {
        irkc = indexRowKeyComponentArray_.get (i);
        offset = irkc.getOffset() + irkc.getFullEncodingSize();
      }

      // Each start is the end of the previous component, so components can only be located in
      // index order.
      for (i++; i <= idx; i++) {
        irkc = getComponentAwareOfItsLocation (i, offset, descendingOrder_[i]);
        if (irkc == null) {
          throw new IllegalArgumentException ("Unable to decode row key component at offset " + offset);
        }
        offset += irkc.getFullEncodingSize();
      }
    }

    // A component already marked decoded is returned without decoding it again.
    if (!irkc.isDecoded()) {
      int decodedDataSize;
      if ((decodedDataSize = irkc.decode (encodedData_, irkc.getOffset(), irkc.getEncodingSize())) < 0) {
        throw new IllegalArgumentException ("Unable to decode row key component at offset " + irkc.getOffset());
      }
    }
    return irkc;
  }

  /**
   * Returns the bytes between the end of the last component and the trailer, locating every
   * component on the way. For example, a 30-byte key with 3 components whose last component is at
   * offset 20 with full size 5 yields bytes 25 and 26.
   */
  public byte[] getPrimaryTableRowKey () {
    if (primaryKey_ == null) {
      final int numComponents = indexRowKeyComponentArray_.getNumComponents();
      final IndexRowKeyComponent irkc = getComponent (numComponents - 1);
      if (irkc == null) {
        return null;
      }
      final int offset = irkc.getOffset() + irkc.getFullEncodingSize();
      primaryKey_ = Arrays.copyOfRange(encodedData_, offset, encodedData_.length-numComponents);
    }
    return primaryKey_;
  }

}

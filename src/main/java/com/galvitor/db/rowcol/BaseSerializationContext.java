package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

import org.ojai.Value;

/**
 * State of reading one field header at a time: whether the root of a buffer is still to be read,
 * and the type, sizes and order of the field last read.
 */
public class BaseSerializationContext {
  private boolean newRecord = true;
  private boolean arrayElement = false;
  private Value.Type type;
  private int numBitsForValue;
  private int keySize;
  private int valueSize;
  private int orderInMap;

  public boolean isRoot() {
    return newRecord;
  }

  public BaseSerializationContext setNewRecord(boolean value) {
    newRecord = value;
    return this;
  }

  public boolean isArrayElement() {
    return arrayElement;
  }

  public BaseSerializationContext setArrayElement(boolean value) {
    arrayElement = value;
    return this;
  }

  public Value.Type getType() {
    return type;
  }

  public BaseSerializationContext setType(Value.Type type) {
    this.type = type;
    return this;
  }

  public BaseSerializationContext setNumBitsForValue(int bits) {
    numBitsForValue = bits;
    return this;
  }

  /**
   * Reads the key and value sizes of the current field, using the value-size bits set before.
   */
  public BaseSerializationContext setKeyValueSize(ByteBuffer input) {
    int[] sizes = KeyValueSizeDescriptor.decodeKeyValueSize(numBitsForValue, input);
    keySize = sizes[0];
    valueSize = sizes[1];
    return this;
  }

  public int getKeySize() {
    return keySize;
  }

  public int getValueSize() {
    return valueSize;
  }

  public BaseSerializationContext setOrderInMap(int order) {
    orderInMap = order;
    return this;
  }

  public int getOrderInMap() {
    return orderInMap;
  }
}

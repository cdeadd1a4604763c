/*
 * Holds one rowcol value with its per-field metadata, serves it through the OJAI Value interface,
 * and writes it as one rowcol field. serialize writes the type byte, the sizes, the time section,
 * and then either the order and key or the array index section, before the value bytes. For maps
 * and arrays it calls serializeChildren, which DBList overrides to write its elements before the
 * end byte. The getters compare the stored type code before reading primValue or objValue, and the
 * numeric getters convert between numeric types. equals and hashCode both go through getObject, so
 * they agree.
 */
package com.galvitor.db.rowcol;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.exceptions.TypeException;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonValue;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * A value of a document in the rowcol model. Scalars live in primValue (numbers, booleans, dates
 * as days, times as millis of day, timestamps and intervals as millis; float and double as their
 * bits) or objValue (String, BigDecimal, ByteBuffer). Maps are DBDocumentImpl, arrays DBList.
 */
public class KeyValue implements Value {
  /**
   * Holds the Value.Type code; getType maps it back to the enum.
   */
  public byte type_;
  /**
   * Any value other than NONE's ordinal (0) makes serialize flag the context as holding a
   * mutation.
   */
  public byte opType;           // InsertContext.OpType ordinal
  public long primValue;
  public Object objValue;
  /**
   * Written as a varint before the key for map fields. Array elements skip it in that spot.
   */
  public int orderInMap;        // order of the field in its map, or index in its array
  public byte timeDescriptor;   // TimeDescriptor flags

  private boolean isArrayElement;
  private boolean rootOfColumnFamily;
  private boolean partOfNonDefaultColumnFamily;
  private int cfRootId;
  /**
   * Defaults to associative. Like the other metadata fields, it is carried over by copyTo.
   */
  private ArrayIndexDescriptor.ArrayIndexType arrayIndexType =
      ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ASSOCIATIVE;

  public KeyValue() {
  }

  public KeyValue(Value.Type type) {
    type_ = type.getCode();
  }

  /**
   * objValue is shared, not cloned, so a copy of a BINARY value points at the same buffer. DBList
   * overrides this to share its element list as well.
   */
  public KeyValue shallowCopy() {
    KeyValue kv = new KeyValue();
    copyTo(kv);
    return kv;
  }

  /**
   * A field added to the class must also be added here, or shallow copies will lose it.
   */
  protected void copyTo(KeyValue kv) {
    kv.type_ = type_;
    kv.opType = opType;
    kv.primValue = primValue;
    kv.objValue = objValue;
    kv.orderInMap = orderInMap;
    kv.timeDescriptor = timeDescriptor;
    kv.isArrayElement = isArrayElement;
    kv.rootOfColumnFamily = rootOfColumnFamily;
    kv.partOfNonDefaultColumnFamily = partOfNonDefaultColumnFamily;
    kv.cfRootId = cfRootId;
    kv.arrayIndexType = arrayIndexType;
  }

  // ---- rowcol attributes

  public int getOrderOfField() {
    return orderInMap;
  }

  public void setOrderOfField(int order) {
    orderInMap = order;
  }

  public void setIsArrayElement(boolean value) {
    isArrayElement = value;
  }

  public boolean isArrayElement() {
    return isArrayElement;
  }

  public ArrayIndexDescriptor.ArrayIndexType getArrayIndexType() {
    return arrayIndexType;
  }

  public void setArrayIndexType(ArrayIndexDescriptor.ArrayIndexType type) {
    arrayIndexType = type;
  }

  public void setRootOfColumnFamily(boolean value) {
    rootOfColumnFamily = value;
  }

  public boolean isRootOfColumnFamily() {
    return rootOfColumnFamily;
  }

  public void setCFRootId(int id) {
    cfRootId = id;
  }

  public int getCFRootId() {
    return cfRootId;
  }

  public void setPartOfNonDefaultColumnFamily(boolean value) {
    partOfNonDefaultColumnFamily = value;
  }

  public boolean isPartOfNonDefaultColumnFamily() {
    return partOfNonDefaultColumnFamily;
  }

  /**
   * Marks this value and everything under it as part of the non-default family cfId.
   */
  public void setRecursiveNonDefaultColumnFamily(boolean value, int cfId) {
    partOfNonDefaultColumnFamily = value;
    cfRootId = cfId;
  }

  public InsertContext.OpType getOpType() {
    return InsertContext.OpType.valueOf(opType);
  }

  // ---- rowcol serialization of one field

  /**
   * Writes this value as one field: type byte, sizes, time section, then the order in the map and
   * the key (or the array index section for array elements), then the value.
   */
  void serialize(String key, boolean arrayElement, ByteWriter w, SerializationContext ctx) {
    Value.Type type = getType();
    if (opType != InsertContext.OpType.NONE.ordinal()) {
      ctx.setHasMutation(true);
    }
    w.put(RowcolType.typeByte(type, InsertContext.OpType.valueOf(opType)));
    // Only map fields carry key bytes. Array elements and a null key write a key length of 0.
    byte[] keyBytes = arrayElement || key == null ? null : key.getBytes(StandardCharsets.UTF_8);
    byte[] strBytes = null;
    int valueSize = 0;
    switch (type) {
      case BOOLEAN:
        // A boolean's value travels in the size field, and the value switch below writes no bytes
        // for it.
        valueSize = (int) primValue;
        break;
      case STRING:
        // The string is encoded once here and written again below, so the declared size always
        // matches the bytes.
        strBytes = ((String) objValue).getBytes(StandardCharsets.UTF_8);
        valueSize = strBytes.length;
        break;
      case BINARY:
        valueSize = ((ByteBuffer) objValue).remaining();
        break;
      case DATE:
      case TIME:
      case TIMESTAMP:
      case INTERVAL:
        // Temporal values take 0, 1, 2, 4 or 8 bytes, as chosen by varLongSize.
        valueSize = varLongSize(primValue);
        break;
      default:
        break;
    }
    // Array elements always use 8 size bits; map fields use the width chosen for their type.
    int bits = arrayElement ? 8 : KeyValueSizeDescriptor.valueSizeBitsForType(type);
    KeyValueSizeDescriptor.encodeKeyValueSize(bits, keyBytes == null ? 0 : keyBytes.length, valueSize, w);
    TimeDescriptor.serialize(this, w);
    if (arrayElement) {
      ArrayIndexDescriptor.serialize(this, w);
    } else {
      w.putVarInt(orderInMap);
      w.put(keyBytes);
    }
    switch (type) {
      case NULL:
      // These types carry no value bytes, since a boolean's value is already in the size field.
      case BOOLEAN:
        break;
      case BYTE:
        w.put((byte) primValue);
        break;
      case SHORT:
        w.putShort((short) primValue);
        break;
      case INT:
      // FLOAT shares the 4-byte path because primValue holds its int bits, and DOUBLE shares
      // LONG's 8-byte path in the same way.
      case FLOAT:
        w.putInt((int) primValue);
        break;
      case LONG:
      case DOUBLE:
        w.putLong(primValue);
        break;
      case DECIMAL:
        BigDecimalSizeDescriptor.serialize((BigDecimal) objValue, w);
        break;
      case STRING:
        w.put(strBytes);
        break;
      case BINARY:
        w.put((ByteBuffer) objValue);
        break;
      case DATE:
      case TIME:
      case TIMESTAMP:
      case INTERVAL:
        putVarLong(primValue, valueSize, w);
        break;
      case MAP:
      case ARRAY:
        // The base version writes only the end byte. Subclasses write their children first.
        serializeChildren(w, ctx);
        break;
      default:
        throw new TypeException("Unknown type " + type);
    }
  }

  /**
   * Writes the fields of a map or the elements of an array, then the end byte.
   */
  void serializeChildren(ByteWriter w, SerializationContext ctx) {
    // With no children this writes an empty container.
    w.put(RowcolType.END);
  }

  /**
   * Returns the fewest of 0, 1, 2, 4 or 8 bytes that hold v. Example: 300 >>> 8 is 1 but 300 >>>
   * 16 is 0, so the size is 2. 70000 gives 4, and zero gives 0. A negative value gives 8, because
   * the unsigned shifts keep the sign bits.
   */
  static int varLongSize(long v) {
    if (v == 0) return 0;
    if ((v >>> 8) == 0) return 1;
    if ((v >>> 16) == 0) return 2;
    if ((v >>> 32) == 0) return 4;
    return 8;
  }

  /**
   * Writes the low bytes of v. The size must come from varLongSize for the same v, or high bytes
   * are dropped.
   */
  static void putVarLong(long v, int size, ByteWriter w) {
    switch (size) {
      case 0:
        break;
      case 1:
        w.put((byte) v);
        break;
      case 2:
        w.putShort((short) v);
        break;
      case 4:
        w.putInt((int) v);
        break;
      default:
        w.putLong(v);
    }
  }

  // ---- org.ojai.Value

  @Override
  public Type getType() {
    return Type.valueOf(type_);
  }

  private void checkType(Type expected) {
    if (type_ != expected.getCode()) {
      throw new TypeException("Value is of type " + getType() + ", not " + expected);
    }
  }

  /** The value of any numeric type: the numeric getters convert between them, as org.ojai.Value says. */
  private Number number() {
    switch (getType()) {
      case BYTE: case SHORT: case INT: case LONG:
        return primValue;
      case FLOAT:
        return Float.intBitsToFloat((int) primValue);
      case DOUBLE:
        return Double.longBitsToDouble(primValue);
      case DECIMAL:
        return (BigDecimal) objValue;
      default:
        throw new TypeException("Expected a numeric type, found: " + getType());
    }
  }

  @Override
  public byte getByte() {
    return number().byteValue();
  }

  @Override
  public short getShort() {
    return number().shortValue();
  }

  @Override
  public int getInt() {
    return number().intValue();
  }

  @Override
  public long getLong() {
    return number().longValue();
  }

  @Override
  public float getFloat() {
    return number().floatValue();
  }

  @Override
  public double getDouble() {
    return number().doubleValue();
  }

  @Override
  public BigDecimal getDecimal() {
    // Unlike the other numeric getters, this one requires DECIMAL and doesn't convert.
    checkType(Type.DECIMAL);
    return (BigDecimal) objValue;
  }

  @Override
  public boolean getBoolean() {
    checkType(Type.BOOLEAN);
    return primValue != 0;
  }

  @Override
  public String getString() {
    checkType(Type.STRING);
    return (String) objValue;
  }

  @Override
  public OTimestamp getTimestamp() {
    // The temporal getters wrap the stored number in OJAI types, and the type check happens in the
    // As variants.
    return new OTimestamp(getTimestampAsLong());
  }

  @Override
  public long getTimestampAsLong() {
    checkType(Type.TIMESTAMP);
    return primValue;
  }

  @Override
  public ODate getDate() {
    return ODate.fromDaysSinceEpoch(getDateAsInt());
  }

  @Override
  public int getDateAsInt() {
    checkType(Type.DATE);
    return (int) primValue;
  }

  @Override
  public OTime getTime() {
    return OTime.fromMillisOfDay(getTimeAsInt());
  }

  @Override
  public int getTimeAsInt() {
    checkType(Type.TIME);
    return (int) primValue;
  }

  @Override
  public OInterval getInterval() {
    return new OInterval(getIntervalAsLong());
  }

  @Override
  public long getIntervalAsLong() {
    checkType(Type.INTERVAL);
    return primValue;
  }

  @Override
  public ByteBuffer getBinary() {
    checkType(Type.BINARY);
    // Returns the stored buffer itself, so any change to its position is seen by later readers.
    return (ByteBuffer) objValue;
  }

  @Override
  public Map<String, Object> getMap() {
    checkType(Type.MAP);
    return null;
  }

  /**
   * DBList overrides this with the list of its element objects.
   */
  @Override
  public List<Object> getList() {
    checkType(Type.ARRAY);
    return null;
  }

  @Override
  public Object getObject() {
    // The typed getters choose the boxed class, so INT gives an Integer and FLOAT gives a Float.
    switch (getType()) {
      case NULL:
        return null;
      case BOOLEAN:
        return getBoolean();
      case STRING:
        return getString();
      case BYTE:
        return getByte();
      case SHORT:
        return getShort();
      case INT:
        return getInt();
      case LONG:
        return getLong();
      case FLOAT:
        return getFloat();
      case DOUBLE:
        return getDouble();
      case DECIMAL:
        return getDecimal();
      case DATE:
        return getDate();
      case TIME:
        return getTime();
      case TIMESTAMP:
        return getTimestamp();
      case INTERVAL:
        return getInterval();
      case BINARY:
        return getBinary();
      case MAP:
        return getMap();
      case ARRAY:
        return getList();
      default:
        throw new TypeException("Unknown type " + getType());
    }
  }

  /**
   * The same value as an OJAI JSON value (for JSON text).
   */
  JsonValue toJsonValue() {
    // A new JSON value is built on every call, so asJsonString and toString convert the value
    // again each time.
    return JsonValueBuilder.initFrom((Value) this);
  }

  @Override
  public DocumentReader asReader() {
    return new com.galvitor.db.ojai.DBDocumentReaderBase(this);
  }

  @Override
  public String asJsonString() {
    return toJsonValue().asJsonString();
  }

  @Override
  public String asJsonString(JsonOptions options) {
    return toJsonValue().asJsonString(options);
  }

  @Override
  public String toString() {
    return asJsonString();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Value)) {
      // a plain Java value (a String id, a Long, ...) equals the value holding it
      return obj != null && obj.equals(getObject());
    }
    Value other = (Value) obj;
    // Types must match exactly, so INT 1 doesn't equal LONG 1.
    if (other.getType() != getType()) {
      return false;
    }
    Object mine = getObject();
    Object theirs = other.getObject();
    // The comparison uses the Java objects' equals. For example, BigDecimal 1.0 and 1.00 differ in
    // scale and are unequal, and buffers compare their remaining bytes.
    return mine == null ? theirs == null : mine.equals(theirs);
  }

  @Override
  public int hashCode() {
    // The hash is taken from the same object equals compares, so equal values hash alike.
    Object o = getObject();
    return o == null ? 0 : o.hashCode();
  }
}

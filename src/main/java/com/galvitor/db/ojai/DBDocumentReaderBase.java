/*
 * Walks a KeyValue tree with an explicit stack of frames, one frame per open map or array. The
 * first call to next reports the root; later calls pull the next field or element from the top
 * frame. A START_MAP or START_ARRAY pushes a frame, and the matching END event pops it. The
 * current value, field name, array index and whether it sits in a map are held in fields that
 * every getter reads, so getters always describe the event last returned. Typed getters succeed
 * only when the current value's type matches exactly.
 */
package com.galvitor.db.ojai;

import com.galvitor.db.ControlInfo;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBList;
import com.galvitor.db.rowcol.InsertContext;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.TimeDescriptor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.exceptions.TypeException;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Reads a value of the rowcol model (a document, an array or a scalar) as a stream of events,
 * depth first in field order. Besides the values, it tells what the write did to the current
 * field ({@link #getControlInfo()}).
 */
public class DBDocumentReaderBase implements DocumentReader {

  /**
   * An open container and its iteration position. fieldName, arrayIndex and inMap record where the
   * container itself sits, so its END event can report them again.
   */
  private static final class Frame {
    final KeyValue container;
    final String fieldName;
    final int arrayIndex;
    final boolean inMap;
    final Iterator<Map.Entry<String, KeyValue>> fields;
    final Iterator<KeyValue> elements;
    /**
     * The index given to the next element; a null slot still uses one.
     */
    int nextIndex = 0;

    Frame(KeyValue container, String fieldName, int arrayIndex, boolean inMap) {
      this.container = container;
      this.fieldName = fieldName;
      this.arrayIndex = arrayIndex;
      this.inMap = inMap;
      // A document that reports its fields are still in its cached buffer is decoded first, so
      // that its map can be iterated.
      if (container instanceof DBDocumentImpl) {
        DBDocumentImpl doc = (DBDocumentImpl) container;
        if (doc.getNeedDOMStruct()) {
          doc.getDOMFromCachedBuffer();
        }
        this.fields = doc.map.entrySet().iterator();
        this.elements = null;
      } else {
        this.fields = null;
        this.elements = ((DBList) container).list.iterator();
      }
    }

    boolean isMap() {
      return fields != null;
    }
  }

  private final KeyValue root;
  private final Deque<Frame> stack = new ArrayDeque<>();
  /**
   * Set by the first call to next, which reports the root instead of reading from a frame.
   */
  private boolean started = false;

  private KeyValue current;
  private EventType currentEvent;
  private String fieldName;
  /**
   * Set to -1 when the current value is not an array element, for example the root or a map field.
   */
  private int arrayIndex = -1;
  private boolean inMap = false;

  public DBDocumentReaderBase(KeyValue root) {
    this.root = root;
  }

  /**
   * For {a: int 1, b: ["x"]} the calls return START_MAP, INT (a), START_ARRAY (b), STRING (index
   * 0), END_ARRAY (b), END_MAP, then null.
   */
  @Override
  public EventType next() {
    if (!started) {
      started = true;
      return enter(root, null, -1, false);
    }
    // The root's frame has been popped, or the root was a scalar and pushed no frame. The stream
    // is over, and every later call also returns null.
    if (stack.isEmpty()) {
      current = null;
      currentEvent = null;
      return null;
    }
    Frame top = stack.peek();
    if (top.isMap() && top.fields.hasNext()) {
      Map.Entry<String, KeyValue> e = top.fields.next();
      return enter(e.getValue(), e.getKey(), -1, true);
    } else if (!top.isMap() && top.elements.hasNext()) {
      KeyValue kv = top.elements.next();
      // A null list slot is reported as a NULL value, so each index still yields an event.
      return enter(kv == null ? new KeyValue(Value.Type.NULL) : kv, null, top.nextIndex++, false);
    }
    return leave();
  }

  private EventType enter(KeyValue kv, String name, int index, boolean parentIsMap) {
    current = kv;
    fieldName = name;
    arrayIndex = index;
    inMap = parentIsMap;
    if (kv == null) {
      currentEvent = EventType.NULL;
    } else if (kv instanceof DBDocumentImpl) {
      stack.push(new Frame(kv, name, index, parentIsMap));
      currentEvent = EventType.START_MAP;
    } else if (kv instanceof DBList) {
      stack.push(new Frame(kv, name, index, parentIsMap));
      currentEvent = EventType.START_ARRAY;
    } else {
      // Scalar events are looked up by name, so each scalar Value.Type needs an EventType of the
      // same name.
      currentEvent = EventType.valueOf(kv.getType().name());
    }
    return currentEvent;
  }

  private EventType leave() {
    // Restores the container's own name, index and place, so the END event carries the same field
    // name as its START.
    Frame f = stack.pop();
    current = f.container;
    fieldName = f.fieldName;
    arrayIndex = f.arrayIndex;
    inMap = f.inMap;
    currentEvent = f.isMap() ? EventType.END_MAP : EventType.END_ARRAY;
    return currentEvent;
  }

  @Override
  public EventType getCurrentEvent() {
    return currentEvent;
  }

  @Override
  public DocumentReader skipChildren() {
    // Pops the frame just pushed without visiting its children. The current event becomes the
    // matching END event, and the next call moves on to the following sibling. At a scalar or an
    // END event this does nothing.
    if (currentEvent == EventType.START_MAP || currentEvent == EventType.START_ARRAY) {
      leave();
    }
    return this;
  }

  /**
   * What the write did to the current field (or array element, or document).
   */
  public ControlInfo getControlInfo() {
    // Past the end of the stream there is no current value, so every flag is false.
    if (current == null) {
      return new ControlInfo(false, false, false, false);
    }
    return new ControlInfo(TimeDescriptor.isCreateTimeValid(current),
        TimeDescriptor.isUpdateTimeValid(current),
        TimeDescriptor.isDeleteTimeValid(current),
        current.getOpType() == InsertContext.OpType.APPEND);
  }

  public KeyValue getCurrentValue() {
    return current;
  }

  @Override
  public boolean inMap() {
    return inMap;
  }

  @Override
  public String getFieldName() {
    return fieldName;
  }

  @Override
  public int getArrayIndex() {
    // Map fields have no index. The root and array elements return arrayIndex, which is -1 for the
    // root.
    if (inMap) {
      throw new IllegalStateException("The current value is not an array element");
    }
    return arrayIndex;
  }

  private KeyValue scalar(Value.Type type) {
    // No conversion between types is made: an INT field read with getLong throws TypeException.
    if (current == null || current.getType() != type) {
      throw new TypeException("The current value is of type "
          + (current == null ? "NULL" : current.getType()) + ", not " + type);
    }
    return current;
  }

  @Override
  public byte getByte() {
    return scalar(Value.Type.BYTE).getByte();
  }

  @Override
  public short getShort() {
    return scalar(Value.Type.SHORT).getShort();
  }

  @Override
  public int getInt() {
    return scalar(Value.Type.INT).getInt();
  }

  @Override
  public long getLong() {
    return scalar(Value.Type.LONG).getLong();
  }

  @Override
  public float getFloat() {
    return scalar(Value.Type.FLOAT).getFloat();
  }

  @Override
  public double getDouble() {
    return scalar(Value.Type.DOUBLE).getDouble();
  }

  @Override
  public BigDecimal getDecimal() {
    return scalar(Value.Type.DECIMAL).getDecimal();
  }

  /**
   * Precision and scale come from the BigDecimal: 12.345 has unscaled value 12345, precision 5 and
   * scale 3.
   */
  @Override
  public int getDecimalPrecision() {
    return getDecimal().precision();
  }

  @Override
  public int getDecimalScale() {
    return getDecimal().scale();
  }

  /**
   * intValue and longValue keep only the low-order bits, so an unscaled value wider than the type
   * wraps around.
   */
  @Override
  public int getDecimalValueAsInt() {
    return getDecimal().unscaledValue().intValue();
  }

  @Override
  public long getDecimalValueAsLong() {
    return getDecimal().unscaledValue().longValue();
  }

  @Override
  public ByteBuffer getDecimalValueAsBytes() {
    // toByteArray gives the unscaled value as big-endian two's complement; for example, 12345
    // becomes 0x30 0x39.
    BigInteger unscaled = getDecimal().unscaledValue();
    return ByteBuffer.wrap(unscaled.toByteArray());
  }

  @Override
  public boolean getBoolean() {
    return scalar(Value.Type.BOOLEAN).getBoolean();
  }

  @Override
  public String getString() {
    return scalar(Value.Type.STRING).getString();
  }

  @Override
  public long getTimestampLong() {
    return scalar(Value.Type.TIMESTAMP).getTimestampAsLong();
  }

  @Override
  public OTimestamp getTimestamp() {
    return scalar(Value.Type.TIMESTAMP).getTimestamp();
  }

  @Override
  public int getDateInt() {
    return scalar(Value.Type.DATE).getDateAsInt();
  }

  @Override
  public ODate getDate() {
    return scalar(Value.Type.DATE).getDate();
  }

  @Override
  public int getTimeInt() {
    return scalar(Value.Type.TIME).getTimeAsInt();
  }

  @Override
  public OTime getTime() {
    return scalar(Value.Type.TIME).getTime();
  }

  @Override
  public OInterval getInterval() {
    return scalar(Value.Type.INTERVAL).getInterval();
  }

  @Override
  public int getIntervalDays() {
    return getInterval().getDays();
  }

  /**
   * Read from the value directly, not through the OInterval that getIntervalDays uses.
   */
  @Override
  public long getIntervalMillis() {
    return scalar(Value.Type.INTERVAL).getIntervalAsLong();
  }

  @Override
  public ByteBuffer getBinary() {
    return scalar(Value.Type.BINARY).getBinary();
  }
}

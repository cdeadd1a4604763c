/*
 * Decodes row-column encoded fields from a ByteBuffer into KeyValue objects, building nested
 * DBDocumentImpl maps and DBList arrays. deserialize reads one field header (type byte, op type,
 * sizes, time descriptor, then array index or field order and key) and hands the value to
 * deserializeValue, which recurses through deserializeMap and deserializeArrayValue for
 * containers. When the context prunes paths, each field's FieldPath and projection state are
 * written into the shared SerializationContext, and fields unrelated to the projection are read
 * and skipped. Container readers save and restore that path state around every child, and
 * per-thread caches hold the field-name cache and a reusable KeyValuePair.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.util.ByteBufferToStringHashMap;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.exceptions.TypeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyValueDeserializeHelper {

  private static final Logger logger = LoggerFactory.getLogger(KeyValueDeserializeHelper.class);

  /**
   * Per-thread cache that turns key bytes read from the input into Strings; created lazily on a
   * thread's first deserialize call.
   */
  private final static ThreadLocal<ByteBufferToStringHashMap> fieldCacheThreadLocal = new ThreadLocal<ByteBufferToStringHashMap>();

  /**
   * One pair per thread, shared by map and array readers at every nesting depth; see the note
   * where deserialize fills it.
   */
  private static ThreadLocal<KeyValuePair> threadLocalKVPair = new ThreadLocal<KeyValuePair>() {
    @Override
    protected KeyValuePair initialValue() {
      return new KeyValuePair();
    }
  };

  /**
   * Consumes one byte; the low 5 bits carry the type code and the upper 3 bits the op type, so
   * only the low bits are used here.
   */
  public static Value.Type getType(ByteBuffer input) {
    byte rowColType = input.get();
    if (rowColType == RowcolType.END) {
      return null;
    }

    return RowcolType.valueType(rowColType & 0x1f);
  }

  /**
   * Reads one field header into the context without building a KeyValue or reading the value; a
   * root context first consumes the root time descriptors. A null type (END) is still stored in
   * the context before returning.
   */
  public static void deserializeWithoutKeyValue(SerializationContext context,ByteBuffer input) {
    if (context.isRoot()) {
      context.setNewRecord(false);
      RootTimeDescriptor.deserialize(input, context);
      TimeDescriptor.deserialize(null,input, context,true);
    }
    Value.Type type = getType (input);
    context.setType (type);
    int numBitsForValue;
    if ( type == null) {
      return;
    }
    if (context.isArrayElement()) {
      numBitsForValue = 8;
    } else {
      numBitsForValue = KeyValueSizeDescriptor.valueSizeBitsForType(type);
    }
    context.setNumBitsForValue (numBitsForValue);
    context.setKeyValueSize (input);
    TimeDescriptor.deserialize(null,input, context);
    if (context.isArrayElement()) {
      ArrayIndexDescriptor.deserialize(null,input, context);
    } else {
      // Decoding with 0 value bits yields the field's order as the first element.
      int[] kvOrder = KeyValueSizeDescriptor.decodeKeyValueSize(0, input);
      context.setOrderInMap (kvOrder[0]);
    }
  }

  /**
   * Deserializes one field (KeyValue pair) into kvPair, skipping fields unrelated to the projection.
   * Inner maps and arrays are deserialized recursively.
   * @param assocArrIdx mutable counter used to sequentially set the order of the elements in an associative array.
   * @return false when the end of the container is reached, true otherwise
   */

  public static boolean deserialize( boolean isArrayElement ,
                                     int [] assocArrIdx ,
                                     KeyValue parentKv , SerializationContext context, ByteBuffer input,
                                     Map<String,FieldPath> fieldPathMap , KeyValuePair kvPair) {
    // Stays null for array elements, whose paths are built from the element position instead.
    String key = null;
    FieldPath parentPath = context.currentPath();
    SerializationContext.ProjectionState parentProjState = context.currentProjectionState();
    SerializationContext.ProjectionState projState = parentProjState;

    ByteBufferToStringHashMap fieldCache = fieldCacheThreadLocal.get();
    if (fieldCache == null) {
      fieldCache = new ByteBufferToStringHashMap();
      fieldCacheThreadLocal.set(fieldCache);
      logger.debug("create a new fieldcache");
    } else {
      logger.debug("fetch a fieldcache threadlocal");
    }

    KeyValue kv;
    // Loops until a field is not unrelated to the projection or END is reached.
    while (true) {
      byte rowColType = input.get();
      // Returning false leaves kvPair untouched, so the caller must not read it after END.
      if (rowColType == RowcolType.END) {
        return false;
      }

      Value.Type type = RowcolType.valueType(rowColType & 0x1f);
      // Containers get their own concrete types; scalars come from the context and need their type
      // code set explicitly.
      if (type == Value.Type.MAP) {
        kv = new DBDocumentImpl();
      } else if (type == Value.Type.ARRAY ) {
        kv = new DBList(InsertContext.OpType.NONE);
      } else {
        kv = context.newKeyValue();
        kv.type_ = type.getCode();
      }

      kv.setIsArrayElement(isArrayElement);

      // Masking after the shift undoes sign extension: byte 0xE5 is -27, -27 >> 5 is -1, and -1 &
      // 0x7 gives 7.
      rowColType = (byte) ((rowColType >> 5) & 0x7);
      kv.opType = (byte)(InsertContext.OpType.valueOf(rowColType).ordinal() & 0xff);

      int numBitsForValue;
      // Array elements always use 8 bits for the value size, whatever their type.
      if (isArrayElement) {
        numBitsForValue = 8;
      } else {
        numBitsForValue = KeyValueSizeDescriptor.valueSizeBitsForType(type);
      }
      // Element 0 is the key length (used for the key read below) and element 1 the value size
      // passed to deserializeValue.
      int[] keyValueSize = KeyValueSizeDescriptor.decodeKeyValueSize(numBitsForValue, input);

      TimeDescriptor.deserialize(kv,input, context);
      if (isArrayElement) {
        ArrayIndexDescriptor.deserialize(kv,input, context);
        // Associative elements are numbered 0, 1, 2... by the counter shared across one array;
        // maps pass null, which is never reached because isArrayElement is false for them.
        if (context.getIndexType() == ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ASSOCIATIVE) {
          kv.setOrderOfField(assocArrIdx[0]++);
        }
      } else {
        // Order precedes the key in the buffer, so these two reads must stay in this order.
        deserializeOrderOfField(kv,input);
        key = fieldCache.get(input, keyValueSize[0]);
      }

      if (context.shouldPrunePaths()) {
        FieldPath path = parentPath;
        projState = parentProjState;
        // In a root context only top-level fields get a new path; otherwise the parent's path is
        // kept.
        if (!context.isRoot() || parentPath == FieldPath.EMPTY) {
          if ( key != null ) {
            // fieldPathMap caches parsed top-level paths by key; nested paths are built by cloning
            // the parent with a child.
            if (fieldPathMap != null) {
              if (parentPath == FieldPath.EMPTY) {
                if ((path = fieldPathMap.get(key)) == null) {
                  path = FieldPath.parseFrom(key);
                  fieldPathMap.put(key, path);
                }
              } else {
                path = parentPath.cloneWithNewChild(key);
              }
            } else {
              if (parentPath == FieldPath.EMPTY) {
                path = FieldPath.parseFrom(key);
              } else {
                path = parentPath.cloneWithNewChild(key);
              }
            }
          } else if (isArrayElement) {
            if (fieldPathMap != null) {
              if (parentPath == FieldPath.EMPTY) {
                if ((path = fieldPathMap.get(key)) == null) {
                  path = FieldPath.parseFrom(key);
                  fieldPathMap.put(key, path);
                }
              } else {
                path = parentPath.cloneWithNewChild(kv.orderInMap);
              }
            } else {
              if (parentPath == FieldPath.EMPTY) {
                path = FieldPath.parseFrom(key);
              } else {
                path = parentPath.cloneWithNewChild(kv.orderInMap);
              }
            }
          }
          // Projection state is recomputed only below an ancestor of a projected path; otherwise
          // the child inherits its parent's state.
          if (parentProjState.isAncestor()) {
            projState = context.getProjectionState(parentProjState, path);
          }
        }
        context.setCurrentPath (path);
        context.setCurrentProjectionState (projState);
      }
      context.setNewRecord(false);

      // The value is read even for unrelated fields, because the buffer must be advanced past it
      // before the next field.
      deserializeValue(kv, input, context, keyValueSize[1], fieldPathMap);

      /* Keep reading while the field is unrelated to the projection. */
      if (projState == null || ! projState.isUnrelated()) {
        break;
      }
    }

    // The pair is filled only after the value, including nested containers, is fully read, so
    // reusing one pair per thread at all depths does not clobber a result the caller still needs.
    kvPair.setKey(key);
    kvPair.setValue(kv);

    return true;
  }

  private static void deserializeOrderOfField(KeyValue kv, ByteBuffer input) {
    int[] keyValueSize = KeyValueSizeDescriptor.decodeKeyValueSize(0, input);
    kv.setOrderOfField(keyValueSize[0]);
  }

  private static void deserializeValue(KeyValue kv, ByteBuffer input, SerializationContext context, int valueSize,  Map<String,FieldPath> fieldPathMap) {
    switch (kv.getType()) {
      case ARRAY:
        deserializeArrayValue(kv, context, input, fieldPathMap);
        break;
      case BINARY:
        // Checking first makes an oversized length throw BufferUnderflowException before the array
        // is allocated.
        checkRemaining(input, valueSize);
        byte[] bytes = new byte[valueSize];
        input.get(bytes);
        // The bytes are copied into a new array, so the stored buffer does not share the input's
        // storage.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        kv.objValue = buffer;
        break;
      case NULL:
        break;
      case BOOLEAN:
        // A boolean is carried in the size field itself; no value bytes are read.
        kv.primValue = valueSize;
        break;
      case BYTE:
        kv.primValue = input.get();
        break;
      case DECIMAL:
        kv.objValue = BigDecimalSizeDescriptor.deSerialize (input);
        break;
      case DOUBLE:
      // DOUBLE and LONG keep their raw 8 bytes in primValue; FLOAT and INT likewise keep 4.
      case LONG:
        kv.primValue = input.getLong();
        break;
      case FLOAT:
      case INT:
        kv.primValue = input.getInt();
        break;
      case MAP:
        deserializeMap(kv, context, input, fieldPathMap);
        break;
      case SHORT:
        kv.primValue = input.getShort();
        break;
      case STRING:
        checkRemaining(input, valueSize);
        final String strValue = Bytes.toString(input, valueSize);
        kv.objValue = strValue;
        break;
      case INTERVAL:
      case DATE:
      case TIME:
      case TIMESTAMP:
        // Temporal values are stored with a variable width given by the value size.
        kv.primValue = deserializeVarLong (valueSize, input);
        break;
      default:
        throw new TypeException("Unknown type " + kv.getType());
    }
  }

  private static void checkRemaining(ByteBuffer input, int valueSize) {
    if (valueSize > input.remaining()) {
      throw new BufferUnderflowException();
    }
  }

  /**
   * Sizes 1, 2 and 4 are zero-extended: two bytes 0xFF 0xFE give getShort -2, and -2 & 0xFFFF
   * gives 65534. Size 8 is returned as is, and any other size throws.
   */
  public static long deserializeVarLong (int valueSize, ByteBuffer input) {
    /* Since the valueSize can be variable
     * reading & returning a long value in this function itself.
     */
    switch (valueSize) {
      case 0:
        return 0;
      case 1:
        return input.get() & 0xFFL;
      case 2:
        return input.getShort() & 0xFFFFL;
      case 4:
        return input.getInt() & 0xFFFFFFFFL;
      case 8:
        return input.getLong();
      default:
        throw new IllegalArgumentException ("Invalid size in serialize " + valueSize);
    }
  }

  /**
   * Reads child fields until END; the base time is restored afterwards so fields after this map
   * see the base time from before it.
   */
  private static void deserializeMap(KeyValue kv, SerializationContext context, ByteBuffer input, Map<String,FieldPath> fieldPathMap) {
    DBDocumentImpl rec = (DBDocumentImpl)kv;
    KeyValuePair value = threadLocalKVPair.get();
    TimeAndUniq savedBaseTs = context.getBaseTime();
    FieldPath savedCurrentPath = null;
    SerializationContext.ProjectionState savedProjState = null;

    if (context.shouldPrunePaths()) {
      savedCurrentPath = context.currentPath();
      savedProjState = context.currentProjectionState();
    }
    while (deserialize(false,null, kv, context, input,fieldPathMap , value)) {
      rec.map.put(value.getKey(), value.getValue());

      // Each child sets its own path in the context, so the map's path is put back before the next
      // child.
      if (savedCurrentPath != null) {
        context.setCurrentPath(savedCurrentPath);
        context.setCurrentProjectionState(savedProjState);
      }
    }
    context.setBaseTime(savedBaseTs);
  }

  private static void deserializeArrayValue(KeyValue kv, SerializationContext context, ByteBuffer input, Map<String,FieldPath> fieldPathMap) {
    DBList rec = (DBList)kv;
    KeyValuePair kvPair = threadLocalKVPair.get();
    TimeAndUniq savedBaseTs = context.getBaseTime();
    FieldPath savedCurrentPath = null;
    SerializationContext.ProjectionState savedProjState = null;
    // A fresh counter per array restarts associative numbering at 0 for each array.
    int[] assocArrIdx = new int[1];
    assocArrIdx[0] = 0 ;

    if (context.shouldPrunePaths()) {
      savedCurrentPath = context.currentPath();
      savedProjState = context.currentProjectionState();
    }

    while (deserialize(true, assocArrIdx,  kv, context,input,  fieldPathMap , kvPair)) {
      KeyValue value = kvPair.getValue();
      // An array whose own state is unrelated is still parsed to advance the buffer, but its
      // elements are discarded.
      if (savedProjState != null && savedProjState.isUnrelated()) {
        context.setCurrentPath(savedCurrentPath);
        context.setCurrentProjectionState(savedProjState);
        continue;
      }

      /*
       * For an element with an absolute index, pad the list with nulls
       * up to that index and mark the element as associative.
       */
      if (value.getArrayIndexType() == ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE) {

        // An absolute-index element is checked again against the projection, using its index as
        // the child path.
        if (savedProjState != null) {
          FieldPath path =  savedCurrentPath.cloneWithNewChild(value.getOrderOfField());
          if (context.getProjectionState(savedProjState, path).isUnrelated()) {
            context.setCurrentPath(savedCurrentPath);
            context.setCurrentProjectionState(savedProjState);
            continue;
          }
        }


        // Example: list size 1 and index 4 add 3 nulls, so the element lands at position 4.
        int index = value.getOrderOfField();
        while (rec.list.size() < index) {
          rec.addNullToList();
        }
        context.setHasArrayProjection();
        value.setArrayIndexType(ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ASSOCIATIVE);
      }

      rec.list.add(value);

      if (savedProjState != null) {
        context.setCurrentPath(savedCurrentPath);
        context.setCurrentProjectionState(savedProjState);
      }
    }

    // Restored so elements' time descriptors do not change the base time seen by fields after this
    // array.
    context.setBaseTime(savedBaseTs);
  }
}

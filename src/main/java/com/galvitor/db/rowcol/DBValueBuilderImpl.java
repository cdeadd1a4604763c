/*
 * Converts plain Java objects, OJAI Values and OJAI Documents into rowcol KeyValue trees.
 * initFromObject checks the runtime class and sends each object to a typed initFrom overload. Maps
 * and foreign documents become new DBDocumentImpl objects, and lists and Java arrays become DBList
 * objects, with every entry converted recursively. Scalars end up in prim (primValue) or obj
 * (objValue). A value that is already a KeyValue or DBDocumentImpl is returned as the same
 * instance, not copied. A null at any level becomes a NULL-typed value rather than a Java null.
 */
package com.galvitor.db.rowcol;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.Value;
import org.ojai.exceptions.TypeException;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Makes rowcol values (KeyValue, DBDocumentImpl, DBList) from Java values, OJAI values and
 * documents.
 */
public class DBValueBuilderImpl implements DBValueBuilder {
  /**
   * The builder instance (for DBValueBuilder users); the static initFrom methods of the class of
   * the same name do the work.
   */
  public static final KeyValueBuilder KeyValueBuilder = new KeyValueBuilder();

  @Override
  public KeyValue newDBValue() {
    // Each call returns a new, untyped KeyValue, so every decoded value gets its own object.
    return new KeyValue();
  }

  /**
   * Holds the static converters; its own newDBValue behaves like the outer one.
   */
  public static class KeyValueBuilder implements DBValueBuilder {
    @Override
    public KeyValue newDBValue() {
      return new KeyValue();
    }
    /**
     * Every numeric, boolean and temporal type is stored through this one long. Narrower integers
     * are sign-extended, so byte -1 is stored as -1L.
     */
    private static KeyValue prim(Value.Type type, long v) {
      KeyValue kv = new KeyValue(type);
      kv.primValue = v;
      return kv;
    }

    private static KeyValue obj(Value.Type type, Object v) {
      KeyValue kv = new KeyValue(type);
      kv.objValue = v;
      return kv;
    }

    public static KeyValue initFromNull() {
      return new KeyValue(Value.Type.NULL);
    }

    public static KeyValue initFrom(boolean v) {
      // true is stored as 1 and false as 0; KeyValue.getBoolean treats any nonzero value as true.
      return prim(Value.Type.BOOLEAN, v ? 1 : 0);
    }

    public static KeyValue initFrom(String v) {
      return v == null ? initFromNull() : obj(Value.Type.STRING, v);
    }

    public static KeyValue initFrom(byte v) {
      return prim(Value.Type.BYTE, v);
    }

    public static KeyValue initFrom(short v) {
      return prim(Value.Type.SHORT, v);
    }

    public static KeyValue initFrom(int v) {
      return prim(Value.Type.INT, v);
    }

    public static KeyValue initFrom(long v) {
      return prim(Value.Type.LONG, v);
    }

    public static KeyValue initFrom(float v) {
      // The raw float bits are widened to a long with sign extension, and the (int) casts in
      // KeyValue.number and serialize recover them. The raw variant keeps NaN payloads unchanged.
      return prim(Value.Type.FLOAT, Float.floatToRawIntBits(v));
    }

    public static KeyValue initFrom(double v) {
      return prim(Value.Type.DOUBLE, Double.doubleToRawLongBits(v));
    }

    public static KeyValue initFrom(BigDecimal v) {
      return v == null ? initFromNull() : obj(Value.Type.DECIMAL, v);
    }

    public static KeyValue initFrom(ODate v) {
      // The date is kept as days since the epoch, and the time, timestamp and interval below are
      // kept as milliseconds.
      return v == null ? initFromNull() : prim(Value.Type.DATE, v.toDaysSinceEpoch());
    }

    public static KeyValue initFrom(OTime v) {
      return v == null ? initFromNull() : prim(Value.Type.TIME, v.toTimeInMillis());
    }

    public static KeyValue initFrom(OTimestamp v) {
      return v == null ? initFromNull() : prim(Value.Type.TIMESTAMP, v.getMillis());
    }

    public static KeyValue initFrom(OInterval v) {
      return v == null ? initFromNull() : prim(Value.Type.INTERVAL, v.getTimeInMillis());
    }

    public static KeyValue initFrom(byte[] v) {
      // The wrapped array is copied by the ByteBuffer overload, so later writes to the caller's
      // array don't reach the value.
      return v == null ? initFromNull() : initFrom(ByteBuffer.wrap(v));
    }

    public static KeyValue initFrom(byte[] v, int off, int len) {
      return v == null ? initFromNull() : initFrom(ByteBuffer.wrap(v, off, len));
    }

    public static KeyValue initFrom(ByteBuffer v) {
      if (v == null) {
        return initFromNull();
      }
      // Only position to limit is copied. Example: a buffer at position 2 with limit 6 yields a
      // 4-byte copy. duplicate() leaves the caller's position unmoved, and the result starts at
      // position 0.
      byte[] copy = new byte[v.remaining()];
      v.duplicate().get(copy);
      return obj(Value.Type.BINARY, ByteBuffer.wrap(copy));
    }

    public static KeyValue initFrom(Map<String, ? extends Object> map) {
      if (map == null) {
        return initFromNull();
      }
      DBDocumentImpl doc = new DBDocumentImpl();
      for (Map.Entry<String, ? extends Object> e : map.entrySet()) {
        // Keys are added in the map's iteration order. Each value goes through initFromObject, so
        // nested maps and lists recurse.
        doc.setKeyValue(e.getKey(), initFromObject(e.getValue()));
      }
      return doc;
    }

    public static KeyValue initFrom(List<? extends Object> list) {
      if (list == null) {
        return initFromNull();
      }
      DBList l = new DBList();
      // Null elements become NULL values, not holes. DBList.add marks each one as an array
      // element.
      for (Object o : list) {
        l.add(initFromObject(o));
      }
      return l;
    }

    public static KeyValue initFrom(Document doc) {
      if (doc == null) {
        return initFromNull();
      }
      if (doc instanceof DBDocumentImpl) {
        // The caller's document object itself is returned, so later changes to the result show up
        // in it.
        return (DBDocumentImpl) doc;
      }
      DBDocumentImpl out = new DBDocumentImpl();
      for (Map.Entry<String, Value> e : doc) {
        // Iterating a Document yields Value entries, which are converted with the Value overload.
        out.setKeyValue(e.getKey(), initFrom(e.getValue()));
      }
      return out;
    }

    public static KeyValue initFrom(Value v) {
      if (v == null) {
        return initFromNull();
      }
      if (v instanceof KeyValue) {
        // Any KeyValue, including DBDocumentImpl and DBList, is passed through unchanged. Other
        // Value implementations are rebuilt from their type.
        return (KeyValue) v;
      }
      switch (v.getType()) {
        case NULL:
          return initFromNull();
        case BOOLEAN:
          return initFrom(v.getBoolean());
        case STRING:
          return initFrom(v.getString());
        case BYTE:
          return initFrom(v.getByte());
        case SHORT:
          return initFrom(v.getShort());
        case INT:
          return initFrom(v.getInt());
        case LONG:
          return initFrom(v.getLong());
        case FLOAT:
          return initFrom(v.getFloat());
        case DOUBLE:
          return initFrom(v.getDouble());
        case DECIMAL:
          return initFrom(v.getDecimal());
        case DATE:
          return initFrom(v.getDate());
        case TIME:
          return initFrom(v.getTime());
        case TIMESTAMP:
          return initFrom(v.getTimestamp());
        case INTERVAL:
          return initFrom(v.getInterval());
        case BINARY:
          return initFrom(v.getBinary());
        case MAP:
          // getMap() and getList() resolve to the Map and List overloads, which convert the
          // children recursively.
          return initFrom(v.getMap());
        case ARRAY:
          return initFrom(v.getList());
        default:
          throw new TypeException("Unknown type " + v.getType());
      }
    }

    /**
     * Array of any element type (primitive or object) as an array value.
     */
    public static KeyValue initFromArray(Object array) {
      if (array == null) {
        return initFromNull();
      }
      DBList l = new DBList();
      // Array.get boxes primitive elements. Example: int[]{1, 2} yields two Integer objects, which
      // become INT values. Nested arrays recurse through initFromObject.
      int n = Array.getLength(array);
      for (int i = 0; i < n; i++) {
        l.add(initFromObject(Array.get(array, i)));
      }
      return l;
    }

    @SuppressWarnings("unchecked")
    public static KeyValue initFromObject(Object o) {
      if (o == null) {
        return initFromNull();
      } else if (o instanceof Value) {
        return initFrom((Value) o);
      } else if (o instanceof Document) {
        return initFrom((Document) o);
      } else if (o instanceof Boolean) {
        return initFrom(((Boolean) o).booleanValue());
      } else if (o instanceof String) {
        return initFrom((String) o);
      } else if (o instanceof Byte) {
        return initFrom(((Byte) o).byteValue());
      } else if (o instanceof Short) {
        return initFrom(((Short) o).shortValue());
      } else if (o instanceof Integer) {
        return initFrom(((Integer) o).intValue());
      } else if (o instanceof Long) {
        return initFrom(((Long) o).longValue());
      } else if (o instanceof Float) {
        return initFrom(((Float) o).floatValue());
      } else if (o instanceof Double) {
        return initFrom(((Double) o).doubleValue());
      } else if (o instanceof BigDecimal) {
        return initFrom((BigDecimal) o);
      } else if (o instanceof ODate) {
        return initFrom((ODate) o);
      } else if (o instanceof OTime) {
        return initFrom((OTime) o);
      } else if (o instanceof OTimestamp) {
        return initFrom((OTimestamp) o);
      } else if (o instanceof OInterval) {
        return initFrom((OInterval) o);
      } else if (o instanceof ByteBuffer) {
        return initFrom((ByteBuffer) o);
      } else if (o instanceof byte[]) {
        return initFrom((byte[]) o);
      } else if (o instanceof Map) {
        return initFrom((Map<String, Object>) o);
      } else if (o instanceof List) {
        return initFrom((List<Object>) o);
      } else if (o.getClass().isArray()) {
        return initFromArray(o);
      }
      // Any other class, for example Character, is rejected here.
      throw new TypeException("Unsupported type " + o.getClass().getName());
    }
  }
}

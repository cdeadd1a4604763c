// Stand-in for the table server's document work: tests stored rows against conditions and merges mutations into stored documents.
package com.galvitor.db.impl;

import com.google.common.io.BaseEncoding;
import com.galvitor.db.rowcol.ArrayIndexDescriptor;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBList;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SerializationAction;
import com.galvitor.db.rowcol.SerializedFamilyInfo;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.MutationOp;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.DocumentNotFoundException;
import org.ojai.exceptions.TypeException;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public final class DocumentServer {
  private DocumentServer() {
  }

  /** A test of one row: the stored document and its row key. */
  private interface Test {
    boolean eval(Document doc, byte[] rowKey);
  }

  /** Whether the row meets the condition (null or empty: every row does). */
  public static boolean matches(QueryCondition condition, Document doc, byte[] rowKey) {
    if (condition == null || condition.isEmpty()) {
      return true;
    }
    Builder b = new Builder();
    ((ConditionImpl) condition).visit(b);
    Object top = b.stack.pop();
    return ((Test) top).eval(doc, rowKey);
  }

  private static final class Field {
    final FieldPath fp;
    String fn; // typeOf / sizeOf
    Field(FieldPath fp) { this.fp = fp; }
  }

  private static final class Literal {
    final Object v;
    Literal(Object v) { this.v = v; }
  }

  /** Builds the test from the condition's postfix walk. */
  private static final class Builder implements ConditionVisitor {
    final Deque<Object> stack = new ArrayDeque<Object>();

    public void booleanLiteral(boolean b) { stack.push(new Literal(b)); }
    public void binaryLiteral(ByteBuffer bb) { stack.push(new Literal(bb)); }
    public void nullLiteral() { stack.push(new Literal(null)); }
    public void longLiteral(long lv) { stack.push(new Literal(lv)); }
    public void doubleLiteral(double dv) { stack.push(new Literal(dv)); }
    public void floatLiteral(float fv) { stack.push(new Literal(fv)); }
    public void intLiteral(int iv) { stack.push(new Literal(iv)); }
    public void shortLiteral(short sv) { stack.push(new Literal(sv)); }
    public void byteLiteral(byte bv) { stack.push(new Literal(bv)); }
    public void stringLiteral(String sv) { stack.push(new Literal(sv)); }
    public void timestampLiteral(OTimestamp ov) { stack.push(new Literal(ov)); }
    public void dateLiteral(ODate ov) { stack.push(new Literal(ov)); }
    public void timeLiteral(OTime ov) { stack.push(new Literal(ov)); }
    public void intervalLiteral(OInterval ov) { stack.push(new Literal(ov)); }
    public void decimalLiteral(BigDecimal bv) { stack.push(new Literal(bv)); }
    public void mapLiteral(Map<String, Object> amap) { stack.push(new Literal(amap)); }

    public void field(FieldPath fp) { stack.push(new Field(fp)); }

    public void operator(final QueryCondition.Op op, int n) {
      final Object lit = ((Literal) stack.pop()).v;
      final Field f = (Field) stack.pop();
      stack.push(new Test() {
        public boolean eval(Document doc, byte[] rowKey) {
          return compareTest(f, op, lit, doc, rowKey);
        }
      });
    }

    public void operator(String op, int n) {
      if ("typeOf".equals(op) || "sizeOf".equals(op)) {
        ((Field) stack.peek()).fn = op;
        return;
      }
      if ("and".equals(op) || "or".equals(op)) {
        final List<Test> kids = new ArrayList<Test>();
        for (int i = 0; i < n; i++) {
          kids.add(0, toTest(stack.pop()));
        }
        final boolean and = "and".equals(op);
        stack.push(new Test() {
          public boolean eval(Document doc, byte[] rowKey) {
            for (Test t : kids) {
              if (t.eval(doc, rowKey) != and) {
                return !and;
              }
            }
            return and;
          }
        });
        return;
      }
      if ("matches".equals(op) || "notMatches".equals(op)) {
        final Pattern p = Pattern.compile((String) ((Literal) stack.pop()).v, Pattern.DOTALL);
        final Field f = (Field) stack.pop();
        final boolean want = "matches".equals(op);
        stack.push(new Test() {
          public boolean eval(Document doc, byte[] rowKey) {
            List<Value> vals = values(doc, f.fp, true);
            for (Value v : vals) {
              if (v.getType() == Value.Type.STRING && p.matcher(v.getString()).matches()) {
                return want;
              }
            }
            return !want && !vals.isEmpty();
          }
        });
        return;
      }
      if ("ojai_condition".equals(op)) {
        // a map or array operand: the leaf comes whole, as its filter in url-safe base64
        String sent = (String) ((Literal) stack.pop()).v;
        final ConditionLeaf leaf = (ConditionLeaf) ((ConditionImpl) ConditionImpl.parseFrom(
            ByteBuffer.wrap(BaseEncoding.base64Url().decode(sent)))).getRoot();
        final Field f = (Field) stack.pop();
        final QueryCondition.Op leafOp = ConditionNode.opProtoMap.inverse().get(leaf.getOp());
        stack.push(new Test() {
          public boolean eval(Document doc, byte[] rowKey) {
            return compareTest(f, leafOp, leaf.value, doc, rowKey);
          }
        });
        return;
      }
      throw new UnsupportedOperationException("Condition operator " + op + " is not supported");
    }

    private static Test toTest(Object o) {
      if (o instanceof Literal) {
        final boolean b = (Boolean) ((Literal) o).v;
        return new Test() {
          public boolean eval(Document doc, byte[] rowKey) {
            return b;
          }
        };
      }
      return (Test) o;
    }
  }

  private static boolean compareTest(Field f, QueryCondition.Op op, Object lit, Document doc, byte[] rowKey) {
    if (f.fp.equals(Constants.ROWKEY_FIELD_PATH)) {
      ByteBuffer b = ((ByteBuffer) lit).duplicate();
      byte[] want = new byte[b.remaining()];
      b.get(want);
      return holds(op, Bytes.compareTo(rowKey, want));
    }
    if ("typeOf".equals(f.fn)) {
      Value v = doc.getValue(f.fp);
      return v != null && holds(op, v.getType().getCode() == ((Number) lit).intValue() ? 0 : 1);
    }
    if ("sizeOf".equals(f.fn)) {
      Value v = doc.getValue(f.fp);
      if (v == null) {
        return false;
      }
      long size;
      switch (v.getType()) {
        case STRING: size = v.getString().length(); break;
        case BINARY: size = v.getBinary().remaining(); break;
        case ARRAY: size = v.getList().size(); break;
        case MAP: size = v.getMap().size(); break;
        default: size = 1;
      }
      return holds(op, Long.compare(size, ((Number) lit).longValue()));
    }
    if (lit == null) {
      // the field is there (!= null) or missing (== null)
      boolean present = doc.getValue(f.fp) != null;
      return op == QueryCondition.Op.NOT_EQUAL ? present : !present;
    }
    List<Value> vals = values(doc, f.fp, true);
    if (op == QueryCondition.Op.NOT_EQUAL) {
      for (Value v : vals) {
        Integer c = compare(v, lit);
        if (c != null && c == 0) {
          return false;
        }
      }
      return true;
    }
    for (Value v : vals) {
      Integer c = compare(v, lit);
      if (c != null && holds(op, c)) {
        return true;
      }
    }
    return false;
  }

  private static boolean holds(QueryCondition.Op op, int c) {
    switch (op) {
      case LESS: return c < 0;
      case LESS_OR_EQUAL: return c <= 0;
      case EQUAL: return c == 0;
      case NOT_EQUAL: return c != 0;
      case GREATER_OR_EQUAL: return c >= 0;
      case GREATER: return c > 0;
      default: return false;
    }
  }

  /** The values at the path; arrays met on the way (and at the end, if asked) give each element. */
  private static List<Value> values(Document doc, FieldPath fp, boolean expandLast) {
    List<Value> cur = new ArrayList<Value>();
    cur.add(((DBDocumentImpl) doc));
    for (Iterator<FieldSegment> it = fp.iterator(); it.hasNext();) {
      FieldSegment seg = it.next();
      List<Value> next = new ArrayList<Value>();
      for (Value v : cur) {
        step(v, seg, next);
      }
      cur = next;
    }
    if (expandLast) {
      List<Value> out = new ArrayList<Value>();
      for (Value v : cur) {
        out.add(v);
        if (v.getType() == Value.Type.ARRAY) {
          for (Object o : v.getList()) {
            if (o != null) {
              out.add(com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder.initFromObject(o));
            }
          }
        }
      }
      return out;
    }
    return cur;
  }

  private static void step(Value v, FieldSegment seg, List<Value> out) {
    if (seg.isIndexed()) {
      if (v.getType() == Value.Type.ARRAY) {
        List<Object> l = v.getList();
        int i = seg.getIndexSegment().getIndex();
        for (int j = 0; j < l.size(); j++) {
          if ((i < 0 || j == i) && l.get(j) != null) { // "[]" (no index): every element
            out.add(com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder.initFromObject(l.get(j)));
          }
        }
      }
      return;
    }
    if (v.getType() == Value.Type.MAP) {
      Value c = v.getMap() == null ? null : ((Document) v).getValue(FieldPath.parseFrom("`" + seg.getNameSegment().getName() + "`"));
      if (c != null) {
        out.add(c);
      }
    } else if (v.getType() == Value.Type.ARRAY) {
      for (Object o : v.getList()) {
        if (o instanceof Map || o instanceof Document) {
          step(com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder.initFromObject(o), seg, out);
        }
      }
    }
  }

  /** Order of a stored value and a literal; null when they cannot be compared. A map or array is only the same (0) or not. */
  private static Integer compare(Value v, Object lit) {
    if (lit instanceof Value) {
      return same(v, (Value) lit) ? 0 : null;
    }
    switch (v.getType()) {
      case BYTE: case SHORT: case INT: case LONG: case FLOAT: case DOUBLE: case DECIMAL:
        if (lit instanceof Number) {
          return toDecimal(v.getObject()).compareTo(toDecimal(lit));
        }
        return null;
      case STRING:
        return lit instanceof String ? Integer.signum(v.getString().compareTo((String) lit)) : null;
      case BOOLEAN:
        return lit instanceof Boolean ? Boolean.compare(v.getBoolean(), (Boolean) lit) : null;
      case DATE:
        return lit instanceof ODate ? v.getDate().compareTo((ODate) lit) : null;
      case TIME:
        return lit instanceof OTime ? v.getTime().compareTo((OTime) lit) : null;
      case TIMESTAMP:
        return lit instanceof OTimestamp ? v.getTimestamp().compareTo((OTimestamp) lit) : null;
      case INTERVAL:
        return lit instanceof OInterval ? Long.compare(v.getInterval().getTimeInMillis(),
            ((OInterval) lit).getTimeInMillis()) : null;
      case BINARY:
        return lit instanceof ByteBuffer ? Bytes.compareTo(Bytes.getBytes(v.getBinary()), Bytes.getBytes((ByteBuffer) lit)) : null;
      default:
        return null;
    }
  }

  /** Whether a stored value is the whole literal: a map with the same fields, an array with the same elements in order. */
  private static boolean same(Value v, Value lit) {
    if (v == null || lit == null) {
      return v == lit;
    }
    switch (lit.getType()) {
      case MAP: {
        Map<String, KeyValue> want = ((DBDocumentImpl) lit).map;
        if (v.getType() != Value.Type.MAP || ((DBDocumentImpl) v).map.size() != want.size()) {
          return false;
        }
        for (Map.Entry<String, KeyValue> e : want.entrySet()) {
          if (!same(((DBDocumentImpl) v).map.get(e.getKey()), e.getValue())) {
            return false;
          }
        }
        return true;
      }
      case ARRAY: {
        List<KeyValue> want = ((DBList) lit).list;
        if (v.getType() != Value.Type.ARRAY || ((DBList) v).list.size() != want.size()) {
          return false;
        }
        for (int i = 0; i < want.size(); i++) {
          if (!same(((DBList) v).list.get(i), want.get(i))) {
            return false;
          }
        }
        return true;
      }
      case NULL:
        return v.getType() == Value.Type.NULL;
      default:
        Integer c = compare(v, lit.getObject());
        return c != null && c == 0;
    }
  }

  private static BigDecimal toDecimal(Object n) {
    if (n instanceof BigDecimal) {
      return (BigDecimal) n;
    }
    if (n instanceof Float || n instanceof Double) {
      return new BigDecimal(((Number) n).doubleValue());
    }
    return BigDecimal.valueOf(((Number) n).longValue());
  }

  // ---- projection

  /**
   * The row's families cut to the projected paths, as the server sends them: the fields on the
   * paths (all below where a path ends), each array element taken on its own carrying its index.
   * Empty when the row has none of the paths.
   */
  public static Map<Integer, ByteBuffer> project(Map<Integer, ByteBuffer> fams,
      Map<FieldPath, Integer> jsonPathMap, Map<Integer, String> idToCFNameMap, byte[] key, String[] paths) {
    DBDocumentImpl full = RowcolCodec.decode(fams, jsonPathMap, idToCFNameMap, ByteBuffer.wrap(key),
        true, false, false, false, null, null);
    DBDocumentImpl out = new DBDocumentImpl();
    for (String p : paths) {
      FieldPath fp = FieldPath.parseFrom(p);
      if (fp.equals(FieldPath.EMPTY)) {
        return fams;
      }
      copy(full, out, fp.getRootSegment());
    }
    Map<Integer, ByteBuffer> sent = new HashMap<Integer, ByteBuffer>();
    if (out.map.isEmpty()) {
      return sent;
    }
    for (SerializedFamilyInfo info : RowcolCodec.encode(out, jsonPathMap)) {
      if (info.getAction() == SerializationAction.SET) {
        ByteBuffer b = info.getByteBuffer().duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        sent.put(info.getFamilyId(), ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
      }
    }
    return sent;
  }

  private static void copy(KeyValue from, KeyValue to, FieldSegment seg) {
    KeyValue src = at(from, seg);
    if (src == null) {
      return;
    }
    if (seg.getChild() == null) {
      place(to, seg, src.shallowCopy());
      return;
    }
    if (!(src instanceof DBDocumentImpl || src instanceof DBList)) {
      return;
    }
    KeyValue dst = at(to, seg);
    if (dst == null) {
      dst = src instanceof DBList ? new DBList() : new DBDocumentImpl();
      dst.orderInMap = src.orderInMap;
      dst.timeDescriptor = src.timeDescriptor;
      place(to, seg, dst);
    }
    copy(src, dst, seg.getChild());
  }

  /** The child at seg: a map's field, or the element with that index (stored or sent). */
  private static KeyValue at(KeyValue kv, FieldSegment seg) {
    if (seg.isNamed()) {
      return kv instanceof DBDocumentImpl ? ((DBDocumentImpl) kv).map.get(seg.getNameSegment().getName()) : null;
    }
    if (!(kv instanceof DBList)) {
      return null;
    }
    int i = seg.getIndexSegment().getIndex();
    for (KeyValue e : ((DBList) kv).list) {
      if (e != null && e.getArrayIndexType() == ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE) {
        if (e.getOrderOfField() == i) {
          return e;
        }
      } else {
        return ((DBList) kv).get(i);
      }
    }
    return null;
  }

  /** Puts v at seg; an array element goes in index order, marked with its index. */
  private static void place(KeyValue to, FieldSegment seg, KeyValue v) {
    if (seg.isNamed()) {
      v.setIsArrayElement(false);
      ((DBDocumentImpl) to).map.put(seg.getNameSegment().getName(), v);
      return;
    }
    int i = seg.getIndexSegment().getIndex();
    v.setIsArrayElement(true);
    v.setArrayIndexType(ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE);
    v.setOrderOfField(i);
    List<KeyValue> l = ((DBList) to).list;
    int pos = 0;
    while (pos < l.size() && l.get(pos).getOrderOfField() < i) {
      pos++;
    }
    l.add(pos, v);
  }

  // ---- mutations

  /**
   * The stored document (null: none) with the mutation applied, its operations in order. The
   * operations form one tree: a later operation on or below a value an earlier one wrote replaces
   * or extends it; only values that were stored are checked against (a set of another type, a
   * path through a value that is not the map or array it needs). An array index past the end,
   * or any index into an array this mutation made, appends; the same index met again in the
   * mutation names the same appended element.
   */
  public static DBDocumentImpl apply(DBDocumentImpl doc, DocumentMutation mutation) {
    DBDocumentImpl out = doc != null ? doc : new DBDocumentImpl();
    Mutating mu = new Mutating();
    for (MutationOp op : mutation) {
      FieldPath fp = op.getFieldPath();
      MutationOp.Type type = op.getType();
      KeyValue parent = mu.parentOf(out, fp, type);
      if (parent == null) {
        continue; // a delete of a path that is not there
      }
      FieldSegment last = lastSegment(fp);
      KeyValue cur = mu.child(parent, last, false);
      KeyValue val = op.getOpValue() == null ? null : kv(op.getOpValue());
      boolean stored = cur != null && !mu.written.containsKey(cur);
      switch (type) {
        case SET:
          if (stored && cur.getType() != val.getType()
              && !(cur.getType() == Value.Type.MAP && val.getType() == Value.Type.MAP)) {
            throw new TypeException("Type of field " + fp + " is " + cur.getType()
                + ", cannot set a " + val.getType());
          }
          mu.put(parent, last, val);
          break;
        case SET_OR_REPLACE:
          mu.put(parent, last, val);
          break;
        case DELETE:
          if (cur != null) {
            if (parent instanceof DBList) {
              List<KeyValue> l = ((DBList) parent).list;
              for (int i = 0; i < l.size(); i++) {
                if (l.get(i) == cur) {
                  l.remove(i);
                  break;
                }
              }
            } else {
              ((DBDocumentImpl) parent).map.remove(last.getNameSegment().getName());
            }
          }
          break;
        case INCREMENT:
          mu.put(parent, last, kv(increment(fp, cur, val)));
          break;
        case APPEND:
          mu.put(parent, last, kv(append(fp, cur, val)));
          break;
        case MERGE:
          if (cur == null) {
            mu.put(parent, last, val);
          } else if (cur.getType() != Value.Type.MAP) {
            throw new TypeException("Field " + fp + " is not a map, cannot merge into it");
          } else {
            merge((DBDocumentImpl) cur, (DBDocumentImpl) val);
          }
          break;
      }
    }
    out.cachedBuffer = null;
    return out;
  }

  private static KeyValue kv(Value v) {
    return v instanceof KeyValue ? (KeyValue) v
        : com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder.initFromObject(v.getObject());
  }

  private static FieldSegment lastSegment(FieldPath fp) {
    FieldSegment seg = fp.getRootSegment();
    while (seg.getChild() != null) {
      seg = seg.getChild();
    }
    return seg;
  }

  /** Fields of the merged map join the stored ones: maps merge, arrays are concatenated. */
  private static void merge(DBDocumentImpl into, DBDocumentImpl from) {
    for (Map.Entry<String, KeyValue> e : from.map.entrySet()) {
      KeyValue have = into.map.get(e.getKey());
      KeyValue add = e.getValue();
      if (have instanceof DBDocumentImpl && add instanceof DBDocumentImpl) {
        merge((DBDocumentImpl) have, (DBDocumentImpl) add);
      } else if (have instanceof DBList && add instanceof DBList) {
        for (KeyValue el : ((DBList) add).list) {
          if (el != null) {
            ((DBList) have).add(el.shallowCopy());
          }
        }
      } else {
        into.map.put(e.getKey(), add);
      }
    }
  }

  /** What one mutation has written so far. */
  private static final class Mutating {
    /** Values and containers this mutation wrote (true: a container it made on a path). */
    final Map<KeyValue, Boolean> written = new IdentityHashMap<KeyValue, Boolean>();
    /** Per array: the index the mutation named and the element's place. */
    final Map<KeyValue, Map<Integer, Integer>> placed = new IdentityHashMap<KeyValue, Map<Integer, Integer>>();

    /** The container that holds fp's last segment, made where missing (null: a delete of nothing). */
    KeyValue parentOf(DBDocumentImpl root, FieldPath fp, MutationOp.Type type) {
      KeyValue cur = root;
      for (FieldSegment seg = fp.getRootSegment(); seg.getChild() != null; seg = seg.getChild()) {
        FieldSegment child = seg.getChild();
        KeyValue next = child(cur, seg, false);
        boolean fits = next != null && (child.isIndexed() ? next instanceof DBList : next instanceof DBDocumentImpl);
        if (!fits) {
          if (type == MutationOp.Type.DELETE) {
            return null;
          }
          if (next != null && !written.containsKey(next) && type != MutationOp.Type.SET_OR_REPLACE) {
            throw new TypeException("Field " + fp + " conflicts with the stored " + next.getType()
                + " on its path");
          }
          next = child.isIndexed() ? new DBList() : new DBDocumentImpl();
          put(cur, seg, next);
          written.put(next, true);
        } else if (Boolean.FALSE.equals(written.get(next))) {
          // a value this mutation set is replaced by the container a later path needs
          KeyValue made = child.isIndexed() ? new DBList() : new DBDocumentImpl();
          put(cur, seg, made);
          written.put(made, true);
          next = made;
        }
        cur = next;
      }
      return cur;
    }

    /** The element at seg in the container (null: none), its place fixed when asked. */
    KeyValue child(KeyValue container, FieldSegment seg, boolean place) {
      if (seg.isNamed()) {
        return container instanceof DBDocumentImpl
            ? ((DBDocumentImpl) container).map.get(seg.getNameSegment().getName()) : null;
      }
      if (!(container instanceof DBList)) {
        return null;
      }
      Integer at = index((DBList) container, seg.getIndexSegment().getIndex(), place);
      return at == null ? null : ((DBList) container).get(at);
    }

    private Integer index(DBList l, int asked, boolean place) {
      Map<Integer, Integer> m = placed.get(l);
      if (m != null && m.containsKey(asked)) {
        return m.get(asked);
      }
      if (asked < l.list.size() && !written.containsKey(l)) {
        return asked;
      }
      if (!place) {
        return null;
      }
      if (m == null) {
        placed.put(l, m = new HashMap<Integer, Integer>());
      }
      m.put(asked, l.list.size());
      return l.list.size();
    }

    void put(KeyValue container, FieldSegment seg, KeyValue v) {
      if (!written.containsKey(v)) {
        written.put(v, false);
      }
      if (seg.isNamed()) {
        DBDocumentImpl d = (DBDocumentImpl) container;
        v.setIsArrayElement(false);
        d.map.put(seg.getNameSegment().getName(), v);
      } else {
        ((DBList) container).set(index((DBList) container, seg.getIndexSegment().getIndex(), true), v);
      }
    }
  }

  private static Value increment(FieldPath fp, Value cur, Value inc) {
    if (cur == null) {
      return inc;
    }
    Object a = cur.getObject();
    Object b = inc.getObject();
    if (!(a instanceof Number)) {
      throw new TypeException("Field " + fp + " of type " + cur.getType() + " cannot be incremented");
    }
    Object r;
    switch (cur.getType()) {
      case BYTE: r = (byte) (((Number) a).byteValue() + ((Number) b).byteValue()); break;
      case SHORT: r = (short) (((Number) a).shortValue() + ((Number) b).shortValue()); break;
      case INT: r = ((Number) a).intValue() + ((Number) b).intValue(); break;
      case LONG: r = ((Number) a).longValue() + ((Number) b).longValue(); break;
      case FLOAT: r = ((Number) a).floatValue() + ((Number) b).floatValue(); break;
      case DOUBLE: r = ((Number) a).doubleValue() + ((Number) b).doubleValue(); break;
      default: r = toDecimal(a).add(toDecimal(b));
    }
    return com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder.initFromObject(r);
  }

  private static Value append(FieldPath fp, Value cur, Value add) {
    if (cur == null) {
      return add;
    }
    switch (cur.getType()) {
      case STRING:
        if (add.getType() == Value.Type.STRING) {
          return com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder.initFrom(cur.getString() + add.getString());
        }
        break;
      case ARRAY:
        if (add.getType() == Value.Type.ARRAY) {
          List<Object> l = new ArrayList<Object>(cur.getList());
          l.addAll(add.getList());
          return com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder.initFrom(l);
        }
        break;
      case BINARY:
        if (add.getType() == Value.Type.BINARY) {
          ByteBuffer a = cur.getBinary().duplicate();
          ByteBuffer b = add.getBinary().duplicate();
          ByteBuffer r = ByteBuffer.allocate(a.remaining() + b.remaining());
          r.put(a).put(b).flip();
          return com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder.initFrom(r);
        }
        break;
      default:
        break;
    }
    throw new TypeException("Cannot append a " + add.getType() + " to field " + fp + " of type " + cur.getType());
  }

  /** For the callers that need the document to exist. */
  static DocumentNotFoundException notFound(String id) {
    return new DocumentNotFoundException("Document with id " + id + " not found");
  }
}

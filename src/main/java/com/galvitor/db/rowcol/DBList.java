package com.galvitor.db.rowcol;

import java.util.ArrayList;
import java.util.List;

/**
 * An array value of the rowcol model.
 */
public class DBList extends KeyValue {
  public List<KeyValue> list = new ArrayList<>();

  public DBList(InsertContext.OpType opType) {
    super(Type.ARRAY);
    this.opType = (byte) opType.ordinal();
  }

  public DBList() {
    this(InsertContext.OpType.NONE);
  }

  public void addNullToList() {
    KeyValue kv = new KeyValue(Type.NULL);
    kv.setIsArrayElement(true);
    list.add(kv);
  }

  public void add(KeyValue kv) {
    kv.setIsArrayElement(true);
    list.add(kv);
  }

  public KeyValue get(int index) {
    return index < list.size() ? list.get(index) : null;
  }

  /**
   * Sets element index, padding with nulls up to it.
   */
  public void set(int index, KeyValue kv) {
    while (list.size() < index) {
      addNullToList();
    }
    kv.setIsArrayElement(true);
    if (index == list.size()) {
      list.add(kv);
    } else {
      list.set(index, kv);
    }
  }

  @Override
  public KeyValue shallowCopy() {
    DBList l = new DBList();
    copyTo(l);
    l.list = list;
    return l;
  }

  @Override
  void serializeChildren(ByteWriter w, SerializationContext ctx) {
    for (KeyValue kv : list) {
      kv.serialize(null, true, w, ctx);
    }
    w.put(RowcolType.END);
  }

  @Override
  public List<Object> getList() {
    List<Object> out = new ArrayList<>(list.size());
    for (KeyValue kv : list) {
      out.add(kv.getObject());
    }
    return out;
  }
}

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

  /** A hole: the place of an element left out (a projection of later elements); never written. */
  public void addNullToList() {
    list.add(null);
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
      KeyValue pad = new KeyValue(Type.NULL);
      pad.setIsArrayElement(true);
      list.add(pad);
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
      if (kv != null) {
        kv.serialize(null, true, w, ctx);
      }
    }
    w.put(RowcolType.END);
  }

  @Override
  public List<Object> getList() {
    List<Object> out = new ArrayList<>(list.size());
    for (KeyValue kv : list) {
      out.add(kv == null ? null : kv.getObject());
    }
    return out;
  }
}

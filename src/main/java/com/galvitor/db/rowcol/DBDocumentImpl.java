/*
 * Holds a document's top-level fields as KeyValues in a LinkedHashMap and serves both the OJAI
 * Document API and java.util.Map over them. Path-based getters and setters walk nested
 * DBDocumentImpl and DBList values segment by segment through getKeyValue and setKeyValue.
 * Serialization writes the root time section, this document's time section, then each field except
 * the root _id and the values the context treats as family roots, then an end byte;
 * deserialization reads them back in the same order. The id is kept both as the _id field and in
 * idValue. The buffers a document was decoded from stay cached until a mutator clears
 * cachedBuffer.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.impl.IdCodec;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.Json;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * A document (and a map value) of the rowcol model: its fields in insertion order. Serializes to
 * and from the rowcol format: root time section, the fields, then the end byte. The document id
 * ("_id") is carried by the row key, not by the serialized body.
 */
public class DBDocumentImpl extends KeyValue implements Document, Map<String, Object> {
  static final String ID_FIELD = "_id";

  /**
   * The family buffers a document was decoded from, reused by RowcolCodec.encode(useCached) while
   * the document is unchanged.
   */
  public static class CachedBuffer {
    /**
     * The path-to-id map and the id-to-buffer map given to setSerializedJson, kept as given.
     */
    public Map<FieldPath, Integer> jsonPathMap;
    public Map<Integer, ByteBuffer> map;

    CachedBuffer(Map<FieldPath, Integer> jsonPathMap, Map<Integer, ByteBuffer> map) {
      this.jsonPathMap = jsonPathMap;
      this.map = map;
    }
  }

  /**
   * Public and changed directly by readers and serializers. Writes made straight into this map
   * skip the cachedBuffer reset that putField and the setters perform.
   */
  public Map<String, KeyValue> map = new LinkedHashMap<>();
  public CachedBuffer cachedBuffer;
  /**
   * The id as set, or as decoded from the row key. getId falls back to it when no _id field is
   * present, for example after setId(id, true).
   */
  private Value idValue;

  public DBDocumentImpl() {
    super(Type.MAP);
  }

  /**
   * The copy shares this document's field map rather than copying it, so a field set through one
   * document is seen through the other.
   */
  @Override
  public KeyValue shallowCopy() {
    DBDocumentImpl d = new DBDocumentImpl();
    copyTo(d);
    d.map = map;
    d.idValue = idValue;
    return d;
  }

  // ---- rowcol

  public void serializeToRowCol(ByteWriter w, SerializationContext ctx) {
    // Writes the root time section, then this document's own time section, then the fields;
    // deserializeFromRowCol reads them back in this order.
    RootTimeDescriptor.serialize(w, ctx);
    TimeDescriptor.serialize(this, w);
    writeFields(w, ctx, true);
  }

  @Override
  void serializeChildren(ByteWriter w, SerializationContext ctx) {
    writeFields(w, ctx, false);
  }

  /**
   * orderInMap counts only the fields actually written: for root fields _id, a and b, a gets 0 and
   * b gets 1. The END byte marks where this map's fields stop.
   */
  private void writeFields(ByteWriter w, SerializationContext ctx, boolean root) {
    int order = 0;
    for (Map.Entry<String, KeyValue> e : map.entrySet()) {
      KeyValue kv = e.getValue();
      // The root _id is skipped because the row key carries it; nested maps keep any _id field.
      // Values the context treats as family roots are left out of this buffer.
      if ((root && ID_FIELD.equals(e.getKey())) || ctx.isFamilyRoot(kv)) {
        continue;
      }
      kv.orderInMap = order++;
      kv.serialize(e.getKey(), false, w, ctx);
    }
    w.put(RowcolType.END);
  }

  public void deserializeFromRowCol(ByteBuffer buf, Map<String, FieldPath> fieldPathMap, SerializationContext ctx) {
    // The duplicate lets the caller's buffer keep its position and byte order, and it is read
    // little-endian, as ByteWriter writes it.
    ByteBuffer in = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    // Marks the headers about to be read as belonging to the root.
    ctx.setNewRecord(true);
    RootTimeDescriptor.deserialize(in, ctx);
    TimeDescriptor.deserialize(this, in, ctx, true);
    // When paths are pruned, the path and projection state are reset to these saved values after
    // each top-level field. This makes the next field match from the document level, not from
    // inside the previous field.
    FieldPath savedPath = ctx.currentPath();
    SerializationContext.ProjectionState savedState = ctx.currentProjectionState();
    KeyValuePair pair = new KeyValuePair();
    // Fills pair with one field at a time until it returns false; a repeated name replaces the
    // earlier value.
    while (KeyValueDeserializeHelper.deserialize(false, null, this, ctx, in, fieldPathMap, pair)) {
      map.put(pair.getKey(), pair.getValue());
      if (ctx.shouldPrunePaths()) {
        ctx.setCurrentPath(savedPath);
        ctx.setCurrentProjectionState(savedState);
      }
    }
  }

  /**
   * Returns false: the fields already live in map, so readers iterate it without decoding first.
   */
  public boolean getNeedDOMStruct() {
    return false;
  }

  public void getDOMFromCachedBuffer() {
  }

  /**
   * Decodes the family buffers into this document and keeps them for reuse while it is unchanged.
   */
  public void setSerializedJson(Map<Integer, ByteBuffer> bufMap, Map<FieldPath, Integer> jsonPathMap,
      Map<Integer, String> idToCFNameMap, ByteBuffer rowKey, boolean excludeId, boolean insertionOrder,
      boolean decodeTimestamp, boolean preserveDeleteFlags, String[] paths, Map<String, FieldPath> fieldPathMap) {
    // The id is taken from the row key, since the serialized body does not carry the root _id.
    setId(IdCodec.decode(rowKey), excludeId);
    RowcolCodec.decodeInternal(bufMap, jsonPathMap, idToCFNameMap, decodeTimestamp, preserveDeleteFlags,
        this, paths, fieldPathMap);
    // The buffers are kept only after a decode without projection paths, because a projected
    // document holds just part of the fields.
    if (paths == null || paths.length == 0) {
      cachedBuffer = new CachedBuffer(jsonPathMap, bufMap);
    }
  }

  // ---- fields

  public Set<String> keySet() {
    return map.keySet();
  }

  public KeyValue getKeyValue(String field) {
    return getKeyValue(FieldPath.parseFrom(field));
  }

  public KeyValue getKeyValue(FieldPath fp) {
    if (fp == null) {
      return null;
    }
    // The empty path names the document itself.
    if (fp.equals(FieldPath.EMPTY)) {
      return this;
    }
    KeyValue cur = this;
    // A named segment needs a map and an index segment needs a list. A mismatch or a missing step
    // gives null, for example "a[0]" where a holds a string.
    for (FieldSegment seg = fp.getRootSegment(); seg != null; seg = seg.getChild()) {
      if (seg.isNamed()) {
        if (!(cur instanceof DBDocumentImpl)) {
          return null;
        }
        cur = ((DBDocumentImpl) cur).map.get(seg.getNameSegment().getName());
      } else {
        if (!(cur instanceof DBList)) {
          return null;
        }
        cur = ((DBList) cur).get(seg.getIndexSegment().getIndex());
      }
      if (cur == null) {
        return null;
      }
    }
    return cur;
  }

  /**
   * Used by getters that return primitives, which have no null to give for a missing field.
   */
  private KeyValue getExisting(FieldPath fp) {
    KeyValue kv = getKeyValue(fp);
    if (kv == null) {
      throw new NoSuchElementException("Field '" + fp + "' not found in the document.");
    }
    return kv;
  }

  void putField(String name, KeyValue kv) {
    // A value placed in a map is no longer an array element, whatever it was before. Changing the
    // fields also drops the cached buffer.
    kv.setIsArrayElement(false);
    map.put(name, kv);
    cachedBuffer = null;
  }

  public DBDocumentImpl setKeyValue(String field, KeyValue kv) {
    return setKeyValue(FieldPath.parseFrom(field), kv);
  }

  /**
   * Sets the value at fp, creating the maps and arrays on the way; a value on the way that is not
   * the container the path needs is replaced by one.
   */
  public DBDocumentImpl setKeyValue(FieldPath fp, KeyValue kv) {
    // Only this document's cache is cleared here; nested documents changed along the way clear
    // theirs through putField.
    cachedBuffer = null;
    KeyValue cur = this;
    for (FieldSegment seg = fp.getRootSegment(); seg != null; seg = seg.getChild()) {
      FieldSegment child = seg.getChild();
      if (seg.isNamed()) {
        // The cast holds after the first step, because each container is made to fit the segment
        // that follows. A path that starts with an index meets the root map here and throws
        // ClassCastException.
        DBDocumentImpl d = (DBDocumentImpl) cur;
        String name = seg.getNameSegment().getName();
        if (name.isEmpty()) {
          throw new IllegalArgumentException("Empty field name in path '" + fp + "'");
        }
        if (child == null) {
          d.putField(name, kv);
          break;
        }
        KeyValue next = d.map.get(name);
        // An existing container is reused only if it is the kind the next segment needs; anything
        // else is replaced. Setting "a.b[2]" where a holds a string replaces a with a new map,
        // creates b as a new list and sets index 2 in that list.
        if (!fits(next, child)) {
          next = child.isIndexed() ? new DBList() : new DBDocumentImpl();
          d.putField(name, next);
        }
        cur = next;
      } else {
        DBList l = (DBList) cur;
        int index = seg.getIndexSegment().getIndex();
        if (child == null) {
          l.set(index, kv);
          break;
        }
        KeyValue next = l.get(index);
        if (!fits(next, child)) {
          next = child.isIndexed() ? new DBList() : new DBDocumentImpl();
          l.set(index, next);
        }
        cur = next;
      }
    }
    return this;
  }

  private static boolean fits(KeyValue kv, FieldSegment child) {
    return kv != null && (child.isIndexed() ? kv instanceof DBList : kv instanceof DBDocumentImpl);
  }

  // ---- id

  /**
   * Keeps id as the document id; it becomes the "_id" field unless excludeId.
   */
  public void setId(Value id, boolean excludeId) {
    // A null id is ignored, and any earlier id is kept.
    if (id == null) {
      return;
    }
    idValue = id;
    // With excludeId the id is kept only in idValue: getId still returns it, but it is not added
    // to the fields.
    if (!excludeId) {
      setKeyValue(ID_FIELD, DBValueBuilderImpl.KeyValueBuilder.initFrom(id));
    }
  }

  @Override
  public Document setId(Value id) {
    setId(id, false);
    return this;
  }

  @Override
  public Document setId(String id) {
    return setId(DBValueBuilderImpl.KeyValueBuilder.initFrom(id));
  }

  @Override
  public Document setId(ByteBuffer id) {
    return setId(DBValueBuilderImpl.KeyValueBuilder.initFrom(id));
  }

  @Override
  public Value getId() {
    // An _id field takes precedence over idValue, for example after set("_id", ...) on a document
    // whose id came from the row key.
    KeyValue kv = map.get(ID_FIELD);
    return kv != null ? kv : idValue;
  }

  @Override
  public String getIdString() {
    Value id = getId();
    return id == null ? null : id.getString();
  }

  @Override
  public ByteBuffer getIdBinary() {
    Value id = getId();
    return id == null ? null : id.getBinary();
  }

  /**
   * The id as text: a string id as is, a binary id as its JSON form.
   */
  public String getIdAsString() {
    Value id = getId();
    if (id == null) {
      return null;
    }
    // Any id that is not a string is rendered as JSON.
    return id.getType() == Type.STRING ? id.getString() : id.asJsonString();
  }

  // ---- Document

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public int size() {
    return map.size();
  }

  @Override
  public Document empty() {
    // idValue is left unchanged, so getId can still return the id after empty or clear.
    map.clear();
    cachedBuffer = null;
    return this;
  }

  @Override
  public <T> T toJavaBean(Class<T> beanClass) throws DecodingException {
    // Converts through getMap and an OJAI JSON document, so the bean sees plain Java values.
    return Json.newDocument(getMap()).toJavaBean(beanClass);
  }

  @Override
  public Iterator<Map.Entry<String, Value>> iterator() {
    final Iterator<Map.Entry<String, KeyValue>> it = map.entrySet().iterator();
    return new Iterator<Map.Entry<String, Value>>() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public Map.Entry<String, Value> next() {
        Map.Entry<String, KeyValue> e = it.next();
        // Entries are immutable views; calling setValue on one throws, so changes must go through
        // the setters.
        return new AbstractMap.SimpleImmutableEntry<String, Value>(e.getKey(), e.getValue());
      }

      @Override
      public void remove() {
        // Removing through the iterator drops the cached buffer but, unlike remove(Object), leaves
        // idValue in place.
        it.remove();
        cachedBuffer = null;
      }
    };
  }

  @Override
  public Map<String, Object> getMap() {
    // Builds a fresh map in field order on each call; changes to it do not reach the document.
    Map<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<String, KeyValue> e : map.entrySet()) {
      out.put(e.getKey(), e.getValue().getObject());
    }
    return out;
  }

  @Override
  public Map<String, Object> asMap() {
    return getMap();
  }

  // ---- java.util.Map of the top-level fields, their values as getMap gives them

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  public boolean containsValue(Object value) {
    // Compares against the converted values, so the whole map is built on each call.
    return getMap().containsValue(value);
  }

  public Object get(Object key) {
    // An absent key gives null without adding anything to the map.
    return map.containsKey(key) ? map.get(key).getObject() : null;
  }

  public Object put(String key, Object value) {
    // Returns the old converted value. An existing key keeps its place in the field order, since
    // LinkedHashMap keeps a key's position when its value is replaced.
    Object old = get(key);
    putField(key, DBValueBuilderImpl.KeyValueBuilder.initFromObject(value));
    return old;
  }

  public Object remove(Object key) {
    Object old = get(key);
    map.remove(key);
    cachedBuffer = null;
    // Removing _id also clears idValue, so getId returns null afterwards.
    if (ID_FIELD.equals(key)) {
      idValue = null;
    }
    return old;
  }

  public void putAll(Map<? extends String, ? extends Object> m) {
    for (Map.Entry<? extends String, ? extends Object> e : m.entrySet()) {
      put(e.getKey(), e.getValue());
    }
  }

  public void clear() {
    empty();
  }

  public java.util.Collection<Object> values() {
    // Returns copies: values and entries changed through them do not change the document.
    return getMap().values();
  }

  public Set<Map.Entry<String, Object>> entrySet() {
    return getMap().entrySet();
  }

  @Override
  public Map<String, Object> getMap(String field) {
    return getMap(FieldPath.parseFrom(field));
  }

  @Override
  public Map<String, Object> getMap(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    // A NULL value reads as null, the same as a missing field.
    return kv == null || kv.getType() == Type.NULL ? null : kv.getMap();
  }

  @Override
  public Value getValue(FieldPath field) {
    return getKeyValue(field);
  }

  @Override
  public Document setNull(FieldPath field) {
    // The field exists afterwards and holds a NULL value, unlike after delete.
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFromNull());
  }

  @Override
  public Document delete(FieldPath fp) {
    cachedBuffer = null;
    // Deleting the _id path also clears idValue.
    if (fp.equals(FieldPath.parseFrom(ID_FIELD))) {
      idValue = null;
    }
    KeyValue parent = this;
    FieldSegment seg = fp.getRootSegment();
    // Walks to the container of the last segment. A missing step or a kind mismatch leaves parent
    // null, and nothing is removed.
    for (; seg.getChild() != null && parent != null; seg = seg.getChild()) {
      if (seg.isNamed()) {
        parent = parent instanceof DBDocumentImpl ? ((DBDocumentImpl) parent).map.get(seg.getNameSegment().getName()) : null;
      } else {
        parent = parent instanceof DBList ? ((DBList) parent).get(seg.getIndexSegment().getIndex()) : null;
      }
    }
    if (parent instanceof DBDocumentImpl && seg.isNamed()) {
      ((DBDocumentImpl) parent).map.remove(seg.getNameSegment().getName());
    } else if (parent instanceof DBList && seg.isIndexed()) {
      List<KeyValue> l = ((DBList) parent).list;
      int index = seg.getIndexSegment().getIndex();
      // An index past the end is ignored, so deleting "a[5]" from a three-element list changes
      // nothing. Removing a lower index shifts the later elements down.
      if (index < l.size()) {
        l.remove(index);
      }
    }
    return this;
  }

  @Override
  public DocumentReader asReader() {
    return super.asReader();
  }

  @Override
  public DocumentReader asReader(FieldPath field) {
    // Returns a reader over the value at the path, or null when there is none.
    KeyValue kv = getKeyValue(field);
    return kv == null ? null : kv.asReader();
  }

  @Override
  public String toString() {
    // Returns the document's JSON text.
    return asJsonString();
  }

  @Override
  public Document set(String field, String v0) {
    // Each String overload parses the field as a path and calls the FieldPath overload, which
    // builds a KeyValue and stores it through setKeyValue, creating containers along the way.
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, String v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, boolean v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, boolean v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, byte v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, byte v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, short v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, short v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, int v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, int v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, long v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, long v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, float v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, float v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, double v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, double v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, BigDecimal v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, BigDecimal v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, OTime v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, OTime v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, ODate v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, ODate v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, OTimestamp v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, OTimestamp v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, OInterval v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, OInterval v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, byte[] v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, byte[] v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, byte[] v0, int v1, int v2) {
    return set(FieldPath.parseFrom(field), v0, v1, v2);
  }

  @Override
  public Document set(FieldPath field, byte[] v, int off, int len) {
    // Takes only len bytes, starting at off.
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v, off, len));
  }

  @Override
  public Document set(String field, ByteBuffer v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, ByteBuffer v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, Map<String, ? extends Object> v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, Map<String, ? extends Object> v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, Document v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, Document v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, Value v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, Value v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document set(String field, List<? extends Object> v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document set(FieldPath field, List<? extends Object> v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v));
  }

  @Override
  public Document setArray(String field, boolean[] v0) {
    return setArray(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document setArray(FieldPath field, boolean[] v) {
    // Each setArray overload turns the array into a list value stored at the path.
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFromArray(v));
  }

  @Override
  public Document setArray(String field, byte[] v0) {
    return setArray(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document setArray(FieldPath field, byte[] v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFromArray(v));
  }

  @Override
  public Document setArray(String field, short[] v0) {
    return setArray(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document setArray(FieldPath field, short[] v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFromArray(v));
  }

  @Override
  public Document setArray(String field, int[] v0) {
    return setArray(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document setArray(FieldPath field, int[] v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFromArray(v));
  }

  @Override
  public Document setArray(String field, long[] v0) {
    return setArray(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document setArray(FieldPath field, long[] v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFromArray(v));
  }

  @Override
  public Document setArray(String field, float[] v0) {
    return setArray(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document setArray(FieldPath field, float[] v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFromArray(v));
  }

  @Override
  public Document setArray(String field, double[] v0) {
    return setArray(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document setArray(FieldPath field, double[] v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFromArray(v));
  }

  @Override
  public Document setArray(String field, String[] v0) {
    return setArray(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document setArray(FieldPath field, String[] v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFromArray(v));
  }

  @Override
  public Document setArray(String field, Object... v0) {
    return setArray(FieldPath.parseFrom(field), v0);
  }

  @Override
  public Document setArray(FieldPath field, Object... v) {
    return setKeyValue(field, DBValueBuilderImpl.KeyValueBuilder.initFromArray(v));
  }

  @Override
  public Document setNull(String field) {
    return setNull(FieldPath.parseFrom(field));
  }

  @Override
  public Document delete(String field) {
    return delete(FieldPath.parseFrom(field));
  }

  @Override
  public String getString(String field) {
    return getString(FieldPath.parseFrom(field));
  }

  @Override
  public String getString(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    // Getters that return objects give null both for a missing field and for a NULL value.
    return kv == null || kv.getType() == Type.NULL ? null : kv.getString();
  }

  @Override
  public boolean getBoolean(String field) {
    return getBoolean(FieldPath.parseFrom(field));
  }

  @Override
  public boolean getBoolean(FieldPath field) {
    // Getters that return primitives throw NoSuchElementException for a missing field.
    return getExisting(field).getBoolean();
  }

  @Override
  public Boolean getBooleanObj(String field) {
    return getBooleanObj(FieldPath.parseFrom(field));
  }

  @Override
  public Boolean getBooleanObj(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getBoolean();
  }

  @Override
  public byte getByte(String field) {
    return getByte(FieldPath.parseFrom(field));
  }

  @Override
  public byte getByte(FieldPath field) {
    return getExisting(field).getByte();
  }

  @Override
  public Byte getByteObj(String field) {
    return getByteObj(FieldPath.parseFrom(field));
  }

  @Override
  public Byte getByteObj(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getByte();
  }

  @Override
  public short getShort(String field) {
    return getShort(FieldPath.parseFrom(field));
  }

  @Override
  public short getShort(FieldPath field) {
    return getExisting(field).getShort();
  }

  @Override
  public Short getShortObj(String field) {
    return getShortObj(FieldPath.parseFrom(field));
  }

  @Override
  public Short getShortObj(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getShort();
  }

  @Override
  public int getInt(String field) {
    return getInt(FieldPath.parseFrom(field));
  }

  @Override
  public int getInt(FieldPath field) {
    return getExisting(field).getInt();
  }

  @Override
  public Integer getIntObj(String field) {
    return getIntObj(FieldPath.parseFrom(field));
  }

  @Override
  public Integer getIntObj(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getInt();
  }

  @Override
  public long getLong(String field) {
    return getLong(FieldPath.parseFrom(field));
  }

  @Override
  public long getLong(FieldPath field) {
    return getExisting(field).getLong();
  }

  @Override
  public Long getLongObj(String field) {
    return getLongObj(FieldPath.parseFrom(field));
  }

  @Override
  public Long getLongObj(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getLong();
  }

  @Override
  public float getFloat(String field) {
    return getFloat(FieldPath.parseFrom(field));
  }

  @Override
  public float getFloat(FieldPath field) {
    return getExisting(field).getFloat();
  }

  @Override
  public Float getFloatObj(String field) {
    return getFloatObj(FieldPath.parseFrom(field));
  }

  @Override
  public Float getFloatObj(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getFloat();
  }

  @Override
  public double getDouble(String field) {
    return getDouble(FieldPath.parseFrom(field));
  }

  @Override
  public double getDouble(FieldPath field) {
    return getExisting(field).getDouble();
  }

  @Override
  public Double getDoubleObj(String field) {
    return getDoubleObj(FieldPath.parseFrom(field));
  }

  @Override
  public Double getDoubleObj(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getDouble();
  }

  @Override
  public BigDecimal getDecimal(String field) {
    return getDecimal(FieldPath.parseFrom(field));
  }

  @Override
  public BigDecimal getDecimal(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getDecimal();
  }

  @Override
  public OTime getTime(String field) {
    return getTime(FieldPath.parseFrom(field));
  }

  @Override
  public OTime getTime(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getTime();
  }

  @Override
  public ODate getDate(String field) {
    return getDate(FieldPath.parseFrom(field));
  }

  @Override
  public ODate getDate(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getDate();
  }

  @Override
  public OTimestamp getTimestamp(String field) {
    return getTimestamp(FieldPath.parseFrom(field));
  }

  @Override
  public OTimestamp getTimestamp(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getTimestamp();
  }

  @Override
  public ByteBuffer getBinary(String field) {
    return getBinary(FieldPath.parseFrom(field));
  }

  @Override
  public ByteBuffer getBinary(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getBinary();
  }

  @Override
  public OInterval getInterval(String field) {
    return getInterval(FieldPath.parseFrom(field));
  }

  @Override
  public OInterval getInterval(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    return kv == null || kv.getType() == Type.NULL ? null : kv.getInterval();
  }

  @Override
  public Value getValue(String field) {
    return getValue(FieldPath.parseFrom(field));
  }

  @Override
  public List<Object> getList(String field) {
    return getList(FieldPath.parseFrom(field));
  }

  @Override
  public List<Object> getList(FieldPath field) {
    KeyValue kv = getKeyValue(field);
    // As with the other object getters, a missing field or a NULL value gives null rather than an
    // empty list.
    return kv == null || kv.getType() == Type.NULL ? null : kv.getList();
  }

  @Override
  public DocumentReader asReader(String field) {
    // Parses the string as a path; returns null when nothing is there.
    return asReader(FieldPath.parseFrom(field));
  }
}

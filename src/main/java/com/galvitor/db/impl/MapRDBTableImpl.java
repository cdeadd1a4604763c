/*
 * Implements a JSON document table on top of a native row table: each read, write, delete and
 * mutation turns a document _id into an encoded row key and then works on whole rows. Writes go
 * through writeDoc or mutate, which serialize the document into one cell per column family with
 * rowPut. When the table has indexes, the old document is read first, and reindex then makes each
 * index table drop the old index row and get the new one. Index row keys are built from the
 * indexed field values (cast when the index asks for it), followed by the primary key, with a
 * partition prefix on hashed indexes. While tracking is on, each key written is recorded, so a
 * commit context can later be checked against the indexes through reachedIndexes.
 */
package com.galvitor.db.impl;

import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.db.indexrowkeyfmt.Null;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SerializationAction;
import com.galvitor.db.rowcol.SerializedFamilyInfo;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.jni.IndexSyncStateTracker;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRKeyValue;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.OpListener;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;
import org.ojai.store.exceptions.FailedOp;
import org.ojai.store.exceptions.MultiOpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A document table. Each document is a row keyed by its encoded _id; each column family of the
 * table holds its part of the document as one whole-family cell (empty when the document has
 * nothing there). Writes are buffered on the client while BUFFERWRITE is on.
 */
public class MapRDBTableImpl extends BaseJsonTable {
  private static final Logger logger = LoggerFactory.getLogger(MapRDBTableImpl.class);
  /**
   * Qualifier of the single cell each family gets in a row put; having no qualifier bytes makes
   * that cell the whole-family cell.
   */
  private static final byte[] WHOLE_FAMILY = new byte[0];
  /**
   * Value given to a family the document has nothing in, so that family is emptied in the put
   * rather than left out of it.
   */
  private static final byte[] EMPTY = new byte[0];

  /** Documents a stream write takes at a time. */
  private static final int MULTIOP_DOCS = 8;
  /**
   * For tests of multi-document writes: when above 0, the testMulitOpExIdx-th document of each
   * MULTIOP_DOCS a stream write takes fails.
   */
  public int testMulitOpExIdx = 0;
  /**
   * Only set and read through its two accessors; nothing else in this class consults it.
   */
  private boolean excludeEmbeddedFamily = false;
  /** The row keys written since beginTrackingWrites; null while writes are not tracked. */
  private LinkedHashSet<ByteBuffer> trackedWrites;
  /** The index tables written, by path. */
  private final Map<Path, MapRHTable> indexTables = new HashMap<Path, MapRHTable>();

  /**
   * Opens the native table and loads its column families into the base class through initCommon.
   */
  public MapRDBTableImpl(Configuration conf, Path tablePath) throws DBException {
    super(conf);
    try {
      maprTable = new MapRHTable();
      maprTable.init(conf, tablePath);
      // A path that resolves to no inode is reported as FileNotFoundException, which
      // ExceptionHandler turns into a DBException tagged getTable(path).
      if (maprTable.getInode() == null) {
        throw new java.io.FileNotFoundException("Table " + tablePath + ": No such file or directory");
      }
      initCommon(maprTable.getMapRFS().listColumnFamily(tablePath, false, true));
      // closed is only set to false once init and initCommon have both succeeded.
      closed = false;
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "getTable(" + tablePath + ")");
    }
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public TableType getTableType() {
    return TableType.TABLE_JSON;
  }

  @Override
  public synchronized void _doClose() throws DBException {
    // Buffered row puts are sent before the index tables are closed.
    flush();
    try {
      for (MapRHTable t : indexTables.values()) {
        t.close();
      }
      // The cache is emptied after the loop, so a later indexTable call would open each index
      // table anew.
      indexTables.clear();
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "close()");
    }
  }

  /**
   * Exposes the base class's map from field path to column family id, the same map rowPut and
   * RowcolCodec use to split documents into families and join them back.
   */
  public Map<FieldPath, Integer> idPathMap() {
    return jsonPathMap;
  }

  public void setExcludeEmbeddedFamily(boolean exclude) {
    excludeEmbeddedFamily = exclude;
  }

  public boolean isExcludeEmbeddedFamily() {
    return excludeEmbeddedFamily;
  }

  // ---- rows

  /** The row key of a binary _id. */
  private static byte[] key(ByteBuffer id) {
    // A binary id is first rebuilt as a key value and then goes through the same encodeAsBytes as
    // key(Value).
    return IdCodec.encodeAsBytes(DBValueBuilderImpl.KeyValueBuilder.initFrom(id));
  }

  private static byte[] bytes(ByteBuffer buf) {
    // Works on a duplicate so the caller's buffer keeps its position; only the bytes between
    // position and limit are copied.
    ByteBuffer b = buf.duplicate();
    byte[] k = new byte[b.remaining()];
    b.get(k);
    return k;
  }

  private static byte[] key(String id) {
    // A null string id is refused here, before any encoding is tried.
    if (id == null) {
      throw new IllegalArgumentException("The _id is null");
    }
    return bytes(IdCodec.encode(id));
  }

  private static byte[] key(Value id) {
    // Covers both a document without _id and a fieldAsKey that names no value; either ends as
    // IllegalArgumentException, which stream writes record as a failed document.
    if (id == null) {
      throw new IllegalArgumentException("The document has no _id");
    }
    return IdCodec.encodeAsBytes(id);
  }

  /** The stored document (all fields, _id included), or null. */
  private DBDocumentImpl read(byte[] key, int[] families) throws IOException {
    // The get lists only the given families; every caller of read here passes null and so reads
    // the whole row.
    MapRGet g = new MapRGet(key, families);
    MapRResult r = maprTable.get(g);
    Map<Integer, ByteBuffer> fams = MapRDBTableImplHelper.familyBuffers(r);
    // A row that returns no family buffers counts as absent, and that is how insert, replace and
    // the mutations decide whether a document exists.
    if (fams.isEmpty()) {
      return null;
    }
    // Decodes with no paths and without the table's excludeId setting, so the result has every
    // field and its _id for index keys and condition checks.
    return RowcolCodec.decode(fams, jsonPathMap, idToCFNameMap, ByteBuffer.wrap(key), false,
        false, false, false, null, null);
  }

  private Document readProjected(byte[] key, QueryCondition c, String[] paths) throws DBException {
    checkOpen();
    try {
      // Without a condition the get is narrowed by toRowConstraint over the requested paths; with
      // a condition every family is read so the full document can be decoded and tested first.
      int[] families = c == null ? MapRDBTableImplHelper.toRowConstraint(this, paths) : null;
      MapRResult r = maprTable.get(new MapRGet(key, families));
      Map<Integer, ByteBuffer> fams = MapRDBTableImplHelper.familyBuffers(r);
      if (fams.isEmpty()) {
        return null;
      }
      if (c != null) {
        DBDocumentImpl full = RowcolCodec.decode(fams, jsonPathMap, idToCFNameMap, ByteBuffer.wrap(key),
            false, false, false, false, null, null);
        // The condition is tested on the full document before any projection, so it may refer to
        // fields the caller did not ask for; no match reads as not found.
        if (!DocumentServer.matches(c, full, key)) {
          return null;
        }
      }
      // An empty paths array is handled like null, meaning no projection at all.
      if (paths != null && paths.length > 0) {
        fams = DocumentServer.project(fams, jsonPathMap, idToCFNameMap, key, paths);
        // If projection leaves no family, the result is null, just as if the row were missing.
        if (fams.isEmpty()) {
          return null;
        }
      }
      // Only this final decode applies excludeId and passes the requested paths on.
      return RowcolCodec.decode(fams, jsonPathMap, idToCFNameMap, ByteBuffer.wrap(key), excludeId,
          false, false, false, paths, null);
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "findById()");
    }
  }

  /** Writes the whole document as the row: every family gets its part or is emptied. */
  private void write(byte[] key, Document doc) throws IOException {
    // The index list is fetched on every write; with no indexes the old document is not read at
    // all.
    Collection<IndexDesc> idx = indexes();
    // The old document is read after a flush, so a put still in the client buffer is what it sees;
    // its index rows are the ones reindex has to remove.
    Document old = idx.isEmpty() ? null : readFlushed(key);
    // The row put goes out before reindex, so index rows are written after their row; the put type
    // follows bufferWrite.
    maprTable.put(rowPut(key, doc, jsonPathMap, bufferWrite));
    reindex(idx, key, old, doc);
  }

  /** The put of a whole row: each family of jsonPathMap gets its part of the document, or is emptied. */
  public static MapRPut rowPut(byte[] key, Document doc, Map<FieldPath, Integer> jsonPathMap, boolean bufferWrite) {
    // Only families whose serialization action is SET carry bytes; every other family listed in
    // jsonPathMap receives EMPTY.
    SerializedFamilyInfo[] infos = RowcolCodec.encode(doc, jsonPathMap);
    Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();
    for (SerializedFamilyInfo info : infos) {
      if (info.getAction() == SerializationAction.SET) {
        values.put(info.getFamilyId(), bytes(info.getByteBuffer()));
      }
    }
    // One cell per family: n families, n cells, and cellsPerFamily is 1 for each.
    int n = jsonPathMap.size();
    MapRPut put = new MapRPut();
    put.key = key;
    put.type = bufferWrite ? MapRConstants.PutConstants.TYPE_PUT_ROW_ASYNC
                           : MapRConstants.PutConstants.TYPE_PUT_ROW;
    put.numFamilies = n;
    put.numCells = n;
    put.families = new int[n];
    put.cellsPerFamily = new int[n];
    put.keyvals = new MapRKeyValue[n];
    put.rowTimeStamp = MapRConstants.RowConstants.DEFAULT_MAX_STAMP;
    // rowTotalBytes starts at the key length and adds each value length plus 8: a 5-byte key and
    // two families holding 10 and 0 bytes give 5 + 18 + 8 = 31.
    put.rowTotalBytes = key.length;
    int i = 0;
    // Families are filled in jsonPathMap's iteration order, and families[i], cellsPerFamily[i] and
    // keyvals[i] stay aligned through the shared counter i.
    for (Integer fam : jsonPathMap.values()) {
      byte[] v = values.containsKey(fam) ? values.get(fam) : EMPTY;
      put.families[i] = fam;
      put.cellsPerFamily[i] = 1;
      put.keyvals[i] = new MapRKeyValue(WHOLE_FAMILY, v, put.rowTimeStamp, true, true);
      put.rowTotalBytes += v.length + 8;
      i++;
    }
    return put;
  }

  private void deleteRow(byte[] key) throws IOException {
    Collection<IndexDesc> idx = indexes();
    // As in write, the old document is needed only to find its index rows, and it too is read
    // after a flush.
    Document old = idx.isEmpty() ? null : readFlushed(key);
    // Deleting a key with no row is not an error: old is then null and reindex removes nothing,
    // although the key is still tracked.
    maprTable.delete(deletePut(key));
    reindex(idx, key, old, null);
  }

  private static MapRPut deletePut(byte[] key) {
    // A row delete carries no families or cells; the same shape is used to remove a row from an
    // index table in reindex.
    MapRPut put = new MapRPut();
    put.key = key;
    put.type = MapRConstants.PutConstants.TYPE_DELETE_ROW;
    put.families = new int[0];
    put.cellsPerFamily = new int[0];
    put.keyvals = new MapRKeyValue[0];
    return put;
  }

  // ---- indexes: the write path keeps the table's indexes in step with its rows

  private Collection<IndexDesc> indexes() throws IOException {
    // A new admin is asked for the table's indexes on every call; the list is not cached here.
    return MapRDBImpl.newAdmin().getTableIndexes(getPath(), true);
  }

  private MapRHTable indexTable(IndexDesc d) throws IOException {
    // Index tables are opened lazily and kept by path until _doClose, so repeated writes reuse one
    // handle per index.
    Path p = MapRHTable.indexTablePath(getPath(), d.getIndexName());
    MapRHTable t = indexTables.get(p);
    if (t == null) {
      t = new MapRHTable();
      t.init(conf, p);
      indexTables.put(p, t);
    }
    return t;
  }

  /** The stored document once the buffered writes have gone out. */
  private DBDocumentImpl readFlushed(byte[] key) throws IOException {
    // flushCommits runs before the get, so puts still buffered by this table are sent ahead of the
    // read.
    maprTable.flushCommits();
    return read(key, null);
  }

  /** Each index loses the row of the old document and gets the row of the new one. */
  private void reindex(Collection<IndexDesc> idx, byte[] key, Document old, Document now) throws IOException {
    for (IndexDesc d : idx) {
      MapRHTable t = indexTable(d);
      // newKey is null when the document is being deleted or when indexKey declines to index it.
      byte[] newKey = now == null ? null : indexKey(d, key, now);
      if (old != null) {
        byte[] oldKey = indexKey(d, key, old);
        // The old index row is deleted only if its key differs from the new one; with an equal key
        // the put below overwrites it. Arrays.equals against a null newKey is false, so on delete
        // the old index row is removed.
        if (oldKey != null && !Arrays.equals(oldKey, newKey)) {
          t.delete(deletePut(oldKey));
        }
      }
      if (newKey != null) {
        t.put(indexPut(d, newKey, now));
      }
    }
    // Every written key is recorded, with or without indexes; ByteBuffer equality compares
    // contents, so writing one key twice keeps a single entry in its first position.
    if (trackedWrites != null) {
      trackedWrites.add(ByteBuffer.wrap(key));
    }
  }

  /** The put of the document's row in the index under its index row key: the included fields. */
  public static MapRPut indexPut(IndexDesc d, byte[] indexKey, Document doc) {
    // Included fields are keyed by their field path index taken from IndexFieldDescImpl; the index
    // row uses the default family map and is never buffered, since bufferWrite is false.
    Map<Integer, FieldPath> inc = new HashMap<Integer, FieldPath>();
    for (IndexFieldDesc f : d.getIncludedFields()) {
      inc.put(((IndexFieldDescImpl) f).getFieldPathIdx(), f.getFieldPath());
    }
    return rowPut(indexKey, indexValue(inc, doc), Constants.DEFAULT_FAMILY_MAP, false);
  }

  /**
   * The document's row in the index: a CAST field holds its value cast (the key of a failed cast
   * is an error key); a hashed index puts the primary key's partition (error keys: 0xFFFF) in front.
   */
  public static byte[] indexKey(IndexDesc d, byte[] primaryKey, Document doc) {
    List<IndexFieldDesc> fields = d.getIndexedFields();
    boolean[] desc = new boolean[fields.size()];
    List<FieldPath> paths = new ArrayList<FieldPath>();
    // A scratch document holds field i under "$i", so the positional indexKey below reads the
    // values back by position.
    DBDocumentImpl values = new DBDocumentImpl();
    byte[] key = null;
    for (int i = 0; i < desc.length; i++) {
      desc[i] = fields.get(i).getSortOrder() == IndexFieldDesc.Order.Desc;
      FieldPath fp = fields.get(i).getFieldPath();
      // A field with no path, or a document without that field, leaves v null, and its component
      // stays unset.
      Value v = fp == null ? null : doc.getValue(fp);
      Dbserver.MapInfo m = d.getIndexInfo().getIndexedFields(i).getMapInfo();
      try {
        // Only a present value under a CAST mapping is cast; other mappings pass the value through
        // unchanged.
        if (v != null && m.getType() == Dbserver.SIndexInfo.MappingType.CAST) {
          v = IndexCast.cast(v, m.getCastType());
        }
      } catch (RuntimeException e) {
        // A failed cast ends the loop: the key becomes an error key built from field position i
        // and the primary key, and later fields are not looked at.
        IndexRowKeyEncoder enc = new IndexRowKeyEncoder(desc, true);
        enc.resetComponents(true);
        enc.setError(new com.galvitor.db.indexrowkeyfmt.Error((byte) 2, (byte) i)).setPrimaryKey(primaryKey);
        key = rowKey(enc);
        break;
      }
      // The path list keeps one entry per indexed field, null where the field has no path, so
      // positions in paths line up with desc.
      paths.add(fp == null ? null : FieldPath.parseFrom("$" + i));
      if (v != null) {
        values.set("$" + i, v);
      }
    }
    // Skipped when a cast error has already produced the key.
    if (key == null) {
      key = indexKey(desc, paths, primaryKey, values);
    }
    // Hashing applies to error keys too; otherwise the partition is the primary key's array hash
    // with the sign bit cleared, modulo the partition count, so a hash of -7 gives 2147483641,
    // which is partition 1 of 4.
    if (key != null && d.isHashed()) {
      key = IndexRowKeyEncoder.hashify(key, key[1] == (byte) 0xFF ? 0xFFFF
          : (Arrays.hashCode(primaryKey) & Integer.MAX_VALUE) % d.getNumHashPartitions());
    }
    return key;
  }

  /**
   * The index row key of the document: its values of the indexed fields, then its primary key;
   * null (no row in the index) when an indexed field holds a map.
   */
  public static byte[] indexKey(boolean[] desc, List<FieldPath> fields, byte[] primaryKey, Document doc) {
    // Components are set in field order; a MAP value at any position makes the whole result null,
    // even after earlier components were set.
    IndexRowKeyEncoder enc = new IndexRowKeyEncoder(desc, false);
    enc.resetComponents();
    for (int i = 0; i < fields.size(); i++) {
      Value v = fields.get(i) == null ? null : doc.getValue(fields.get(i));
      if (v != null && v.getType() == Value.Type.MAP) {
        return null;
      }
      setComponent(enc, i, v);
    }
    enc.setPrimaryKey(primaryKey);
    return rowKey(enc);
  }

  private static byte[] rowKey(IndexRowKeyEncoder enc) {
    // The buffer is the encoder's size estimate plus 16 bytes; getRowKey returns the length it
    // wrote, and copyOf trims the array to exactly that length.
    byte[] buf = new byte[enc.getEstimatedEncodingSize() + 16];
    return Arrays.copyOf(buf, enc.getRowKey(buf));
  }

  /** The index row's value: the document's included fields, each under its field path index. */
  public static Document indexValue(Map<Integer, FieldPath> included, Document doc) {
    // Fields missing from the document are left out; each present one is stored under the decimal
    // string of its index, so index 3 becomes field "3".
    Document value = MapRDBImpl.newDocument();
    for (Map.Entry<Integer, FieldPath> f : included.entrySet()) {
      if (doc.getValue(f.getValue()) != null) {
        value.set(String.valueOf(f.getKey()), doc.getValue(f.getValue()));
      }
    }
    return value;
  }

  private static void setComponent(IndexRowKeyEncoder enc, int i, Value v) {
    // A missing value and any type without a case below, such as MAP, ARRAY or DECIMAL, both leave
    // the component empty, whereas a JSON null is encoded as an explicit Null.
    if (v == null) {
      enc.setComponent(i);
      return;
    }
    switch (v.getType()) {
    case NULL: enc.setComponent(i, new Null()); break;
    case BOOLEAN: enc.setComponent(i, v.getBoolean()); break;
    // Strings are keyed by their UTF-8 bytes.
    case STRING: enc.setComponent(i, v.getString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); break;
    case BYTE: enc.setComponent(i, v.getByte()); break;
    case SHORT: enc.setComponent(i, v.getShort()); break;
    case INT: enc.setComponent(i, v.getInt()); break;
    case LONG: enc.setComponent(i, v.getLong()); break;
    case FLOAT: enc.setComponent(i, v.getFloat()); break;
    case DOUBLE: enc.setComponent(i, v.getDouble()); break;
    case DATE: enc.setComponent(i, v.getDate()); break;
    case TIME: enc.setComponent(i, v.getTime()); break;
    case TIMESTAMP: enc.setComponent(i, v.getTimestamp()); break;
    // Binary values are copied into an array and encoded with their full length.
    case BINARY: byte[] b = com.galvitor.org.apache.hadoop.hbase.util.Bytes.getBytes(v.getBinary()); enc.setComponent(i, b, b.length); break;
    default: enc.setComponent(i);
    }
  }

  // ---- write tracking: which writes have reached the indexes

  public synchronized void beginTrackingWrites() {
    // Same as tracking with no earlier commit context.
    beginTrackingWrites(null);
  }

  /** Tracks the writes from now on, on top of those of an earlier commit context. */
  public synchronized void beginTrackingWrites(String previousContext) {
    // Tracking can't nest: calling begin again before endTrackingWrites throws.
    if (trackedWrites != null) {
      throw new IllegalStateException("The writes of table " + getPath() + " are already tracked");
    }
    trackedWrites = new LinkedHashSet<ByteBuffer>();
    if (previousContext != null) {
      // Keys of the earlier context are added first, so they keep their place ahead of the keys
      // written from now on.
      trackedWrites.addAll(CommitContextHelper.DecodeCommitContext(previousContext));
    }
  }

  /** Ends the tracking once the tracked writes have gone out; returns their commit context. */
  public synchronized String endTrackingWrites() throws DBException {
    if (trackedWrites == null) {
      throw new DBException("The writes of table " + getPath() + " are not tracked");
    }
    // flush runs before the context is encoded so the tracked writes have left the client; if
    // flush throws, tracking stays on and the set keeps its keys.
    flush();
    String context = CommitContextHelper.EncodeCommitContext(trackedWrites);
    // Clearing the set ends tracking: reindex stops recording and a new begin is allowed.
    trackedWrites = null;
    return context;
  }

  public IndexSyncStateTracker createIndexSyncStateTracker(List<ByteBuffer> commitContext) {
    // The tracker receives reachedIndexes as its check for each key.
    return new IndexSyncStateTracker(commitContext, this::reachedIndexes);
  }

  /** Whether every index holds the row of the document now stored under the key. */
  private synchronized boolean reachedIndexes(ByteBuffer key) {
    try {
      byte[] k = bytes(key);
      // Checks the document as it is stored now, not as it was when written; a key whose row is
      // gone counts as synced.
      DBDocumentImpl doc = read(k, null);
      if (doc == null) {
        return true;
      }
      for (IndexDesc d : indexes()) {
        byte[] ik = indexKey(d, k, doc);
        // An index that doesn't index this document needs no row there and is skipped.
        if (ik == null) {
          continue;
        }
        MapRResult r = indexTable(d).get(new MapRGet(ik, null));
        // A missing result, or one without families, means the index row isn't there yet; a single
        // such index is enough to answer false.
        if (r == null || r.cfIds == null || r.cfIds.length == 0) {
          return false;
        }
      }
      return true;
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "haveIndexesSynced()");
    }
  }

  /**
   * INSERT_OR_REPLACE writes without looking; INSERT and REPLACE read the row first to check
   * whether it exists.
   */
  private enum WriteMode { INSERT_OR_REPLACE, INSERT, REPLACE }

  private synchronized void writeDoc(byte[] key, Document doc, WriteMode mode) throws DBException {
    checkOpen();
    // A document that carries an _id must encode to the same key it is written under; a document
    // without _id is written as given.
    if (doc.getId() != null && !java.util.Arrays.equals(key(doc.getId()), key)) {
      throw new IllegalArgumentException("The document's _id differs from the key it is written under");
    }
    try {
      // Both existence checks rely on read, so a row counts as existing when at least one family
      // buffer comes back.
      if (mode != WriteMode.INSERT_OR_REPLACE) {
        boolean exists = read(key, null) != null;
        if (mode == WriteMode.INSERT && exists) {
          throw new DocumentExistsException("A document with id " + IdCodec.decodeString(key) + " exists");
        }
        if (mode == WriteMode.REPLACE && !exists) {
          throw new DocumentNotFoundException("No document with id " + IdCodec.decodeString(key));
        }
      }
      write(key, doc);
    } catch (IOException e) {
      // The operation name in the error comes from the mode, for example insert_or_replace() or
      // replace().
      throw ExceptionHandler.handle(e, mode.name().toLowerCase() + "()");
    }
  }

  /**
   * Writes the stream's documents MULTIOP_DOCS at a time; after a group with failed documents the
   * write stops, and the documents not yet taken stay in the stream. An insert leaves a document
   * that already exists as it is (the table's own stream inserts into it without failing).
   */
  private void writeStream(DocumentStream rs, FieldPath fieldAsKey, WriteMode mode) throws MultiOpException {
    // With MULTIOP_DOCS at 8, after a failure the loop keeps taking documents until n reaches a
    // multiple of 8 and then stops: a failure at document 3 still lets documents 4 to 8 be written
    // and leaves document 9 onward in the stream.
    List<FailedOp> failed = new ArrayList<FailedOp>();
    // A DBDocumentStream is read through documents(); any other stream through its iterator.
    Iterator<Document> it = rs instanceof DBDocumentStream ? ((DBDocumentStream) rs).documents() : rs.iterator();
    int n = 0;
    while ((failed.isEmpty() || n % MULTIOP_DOCS != 0) && it.hasNext()) {
      Document d = it.next();
      n++;
      try {
        // (n - 1) % MULTIOP_DOCS + 1 is the document's position 1 to 8 within its group: document
        // 11 is position 3 of the second group.
        if (testMulitOpExIdx > 0 && (n - 1) % MULTIOP_DOCS + 1 == testMulitOpExIdx) {
          throw new DBException("Write of document " + n + " failed (test)");
        }
        // Each document's key is its _id, or its fieldAsKey value when one is given.
        writeDoc(key(fieldAsKey == null ? d.getId() : d.getValue(fieldAsKey)), d, mode);
      } catch (DocumentExistsException e) {
        // an insert keeps the stored document
      } catch (Exception e) {
        // Any other exception, including a missing key, is recorded with its document and does not
        // stop the rest of the group.
        failed.add(new FailedOp(d, e));
      }
    }
    // All failures are raised together; documents written before the stop stay written.
    if (!failed.isEmpty()) {
      throw new MultiOpException(failed);
    }
  }

  // ---- reads

  @Override
  public Document findById(String id, String... paths) throws DBException {
    // Every findById form delegates to readProjected: FieldPath arrays become strings through
    // toStrings, and the forms without a condition pass null.
    return readProjected(key(id), null, paths);
  }

  @Override
  public Document findById(String id, FieldPath... fields) throws DBException {
    return readProjected(key(id), null, toStrings(fields));
  }

  @Override
  public Document findById(ByteBuffer id, String... paths) throws DBException {
    return readProjected(key(id), null, paths);
  }

  @Override
  public Document findById(ByteBuffer id, FieldPath... fields) throws DBException {
    return readProjected(key(id), null, toStrings(fields));
  }

  @Override
  public Document findById(Value id, String... paths) throws DBException {
    return readProjected(key(id), null, paths);
  }

  @Override
  public Document findById(Value id, FieldPath... fields) throws DBException {
    return readProjected(key(id), null, toStrings(fields));
  }

  @Override
  public Document findById(String id, QueryCondition c) throws DBException {
    // The cast selects a null String[], which means no projection.
    return readProjected(key(id), c, (String[]) null);
  }

  @Override
  public Document findById(ByteBuffer id, QueryCondition c) throws DBException {
    return readProjected(key(id), c, (String[]) null);
  }

  @Override
  public Document findById(Value id, QueryCondition c) throws DBException {
    return readProjected(key(id), c, (String[]) null);
  }

  @Override
  public Document findById(String id, QueryCondition c, String... paths) throws DBException {
    return readProjected(key(id), c, paths);
  }

  @Override
  public Document findById(String id, QueryCondition c, FieldPath... fields) throws DBException {
    return readProjected(key(id), c, toStrings(fields));
  }

  @Override
  public Document findById(ByteBuffer id, QueryCondition c, String... paths) throws DBException {
    return readProjected(key(id), c, paths);
  }

  @Override
  public Document findById(ByteBuffer id, QueryCondition c, FieldPath... fields) throws DBException {
    return readProjected(key(id), c, toStrings(fields));
  }

  @Override
  public Document findById(Value id, QueryCondition c, String... paths) throws DBException {
    return readProjected(key(id), c, paths);
  }

  @Override
  public Document findById(Value id, QueryCondition c, FieldPath... fields) throws DBException {
    return readProjected(key(id), c, toStrings(fields));
  }

  private interface Read {
    Document run() throws DBException;
  }

  /**
   * Exceptions from the read go to onFailure. onSuccess is called outside the try, so an exception
   * thrown by the listener itself propagates to the caller rather than reaching onFailure. A
   * missing document gives onSuccess(null).
   */
  private static void answer(OpListener listener, Read read) {
    Document d;
    try {
      d = read.run();
    } catch (Exception e) {
      listener.onFailure(e);
      return;
    }
    listener.onSuccess(d);
  }

  @Override
  public void findById(OpListener listener, final String id) {
    // The listener forms run the read on the calling thread and answer before returning.
    answer(listener, () -> findById(id));
  }

  @Override
  public void findById(OpListener listener, final ByteBuffer id) {
    answer(listener, () -> findById(id));
  }

  @Override
  public void findById(OpListener listener, final String id, final FieldPath... fields) {
    answer(listener, () -> findById(id, fields));
  }

  @Override
  public void findById(OpListener listener, final String id, final String... paths) {
    answer(listener, () -> findById(id, paths));
  }

  @Override
  public void findById(OpListener listener, final ByteBuffer id, final FieldPath... fields) {
    answer(listener, () -> findById(id, fields));
  }

  @Override
  public void findById(OpListener listener, final ByteBuffer id, final String... paths) {
    answer(listener, () -> findById(id, paths));
  }

  @Override
  public void findById(OpListener listener, final String id, final QueryCondition c) {
    answer(listener, () -> findById(id, c));
  }

  @Override
  public void findById(OpListener listener, final ByteBuffer id, final QueryCondition c) {
    answer(listener, () -> findById(id, c));
  }

  @Override
  public void findById(OpListener listener, final String id, final QueryCondition c, final FieldPath... fields) {
    answer(listener, () -> findById(id, c, fields));
  }

  @Override
  public void findById(OpListener listener, final String id, final QueryCondition c, final String... paths) {
    answer(listener, () -> findById(id, c, paths));
  }

  @Override
  public void findById(OpListener listener, final ByteBuffer id, final QueryCondition c, final FieldPath... fields) {
    answer(listener, () -> findById(id, c, fields));
  }

  @Override
  public void findById(OpListener listener, final ByteBuffer id, final QueryCondition c, final String... paths) {
    answer(listener, () -> findById(id, c, paths));
  }

  @Override
  protected DocumentStream _doScan(QueryCondition condition, String... paths) throws DBException {
    // The scan comes from the condition and paths; the scanner is registered with the table before
    // being wrapped in a stream that follows isExcludeId.
    MapRScan scan = MapRDBTableImplHelper.toMapRScan(this, condition, true, true, paths);
    try {
      long id = maprTable.getScanner(scan);
      MapRResultScanner scanner = new MapRResultScanner(scan, maprTable, id);
      maprTable.addScanner(scanner);
      return new DBDocumentStream(scanner, isExcludeId(), this, null, paths);
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "scan()");
    }
  }

  // ---- writes

  @Override
  public void insertOrReplace(String id, Document r) throws DBException {
    // Each insertOrReplace form only computes its row key and shares writeDoc.
    writeDoc(key(id), r, WriteMode.INSERT_OR_REPLACE);
  }

  @Override
  public void insertOrReplace(ByteBuffer id, Document r) throws DBException {
    writeDoc(key(id), r, WriteMode.INSERT_OR_REPLACE);
  }

  public void insertOrReplace(Value id, Document r) throws DBException {
    writeDoc(key(id), r, WriteMode.INSERT_OR_REPLACE);
  }

  @Override
  public void insertOrReplace(Document r) throws DBException {
    writeDoc(key(r.getId()), r, WriteMode.INSERT_OR_REPLACE);
  }

  @Override
  public void insertOrReplace(Document r, FieldPath fieldAsKey) throws DBException {
    // The key comes from the fieldAsKey value; writeDoc still rejects a document whose own _id
    // encodes to a different key.
    writeDoc(key(r.getValue(fieldAsKey)), r, WriteMode.INSERT_OR_REPLACE);
  }

  @Override
  public void insertOrReplace(Document r, String fieldAsKey) throws DBException {
    // String field names are parsed into a FieldPath and passed to the FieldPath form.
    insertOrReplace(r, FieldPath.parseFrom(fieldAsKey));
  }

  @Override
  public void insertOrReplace(DocumentStream rs) throws MultiOpException {
    writeStream(rs, null, WriteMode.INSERT_OR_REPLACE);
  }

  @Override
  public void insertOrReplace(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException {
    writeStream(rs, fieldAsKey, WriteMode.INSERT_OR_REPLACE);
  }

  @Override
  public void insertOrReplace(DocumentStream rs, String fieldAsKey) throws MultiOpException {
    writeStream(rs, FieldPath.parseFrom(fieldAsKey), WriteMode.INSERT_OR_REPLACE);
  }

  @Override
  public void insert(String id, Document r) throws DBException {
    // Fails with DocumentExistsException when a row already has this key.
    writeDoc(key(id), r, WriteMode.INSERT);
  }

  @Override
  public void insert(ByteBuffer id, Document r) throws DBException {
    writeDoc(key(id), r, WriteMode.INSERT);
  }

  @Override
  public void insert(Document r) throws DBException {
    writeDoc(key(r.getId()), r, WriteMode.INSERT);
  }

  @Override
  public void insert(Document r, FieldPath fieldAsKey) throws DBException {
    writeDoc(key(r.getValue(fieldAsKey)), r, WriteMode.INSERT);
  }

  @Override
  public void insert(Document r, String fieldAsKey) throws DBException {
    insert(r, FieldPath.parseFrom(fieldAsKey));
  }

  @Override
  public void insert(DocumentStream rs) throws MultiOpException {
    // A stream insert skips documents that already exist instead of reporting them.
    writeStream(rs, null, WriteMode.INSERT);
  }

  @Override
  public void insert(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException {
    writeStream(rs, fieldAsKey, WriteMode.INSERT);
  }

  @Override
  public void insert(DocumentStream rs, String fieldAsKey) throws MultiOpException {
    writeStream(rs, FieldPath.parseFrom(fieldAsKey), WriteMode.INSERT);
  }

  @Override
  public void replace(String id, Document r) throws DBException {
    // Fails with DocumentNotFoundException when no row has this key.
    writeDoc(key(id), r, WriteMode.REPLACE);
  }

  @Override
  public void replace(ByteBuffer id, Document r) throws DBException {
    writeDoc(key(id), r, WriteMode.REPLACE);
  }

  @Override
  public void replace(Document r) throws DBException {
    writeDoc(key(r.getId()), r, WriteMode.REPLACE);
  }

  @Override
  public void replace(Document r, FieldPath fieldAsKey) throws DBException {
    writeDoc(key(r.getValue(fieldAsKey)), r, WriteMode.REPLACE);
  }

  @Override
  public void replace(Document r, String fieldAsKey) throws DBException {
    replace(r, FieldPath.parseFrom(fieldAsKey));
  }

  @Override
  public void replace(DocumentStream rs) throws MultiOpException {
    writeStream(rs, null, WriteMode.REPLACE);
  }

  @Override
  public void replace(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException {
    writeStream(rs, fieldAsKey, WriteMode.REPLACE);
  }

  @Override
  public void replace(DocumentStream rs, String fieldAsKey) throws MultiOpException {
    writeStream(rs, FieldPath.parseFrom(fieldAsKey), WriteMode.REPLACE);
  }

  @Override
  public void delete(String id) throws DBException {
    delete(key(id));
  }

  @Override
  public void delete(ByteBuffer id) throws DBException {
    delete(key(id));
  }

  private synchronized void delete(byte[] key) throws DBException {
    // Synchronized like writeDoc, so the read of the old row in deleteRow and the delete itself
    // can't interleave with another write on this instance.
    checkOpen();
    try {
      deleteRow(key);
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "delete()");
    }
  }

  @Override
  public void delete(Document r) throws DBException {
    delete(key(r.getId()));
  }

  @Override
  public void delete(Document r, FieldPath fieldAsKey) throws DBException {
    delete(key(r.getValue(fieldAsKey)));
  }

  @Override
  public void delete(Document r, String fieldAsKey) throws DBException {
    delete(r, FieldPath.parseFrom(fieldAsKey));
  }

  @Override
  public void delete(DocumentStream rs) throws MultiOpException {
    delete(rs, (FieldPath) null);
  }

  @Override
  public void delete(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException {
    // Every document in the stream is tried and each failure is recorded; MultiOpException is
    // thrown only after the whole stream has been read.
    List<FailedOp> failed = new ArrayList<FailedOp>();
    for (Document d : rs) {
      try {
        delete(key(fieldAsKey == null ? d.getId() : d.getValue(fieldAsKey)));
      } catch (Exception e) {
        failed.add(new FailedOp(d, e));
      }
    }
    if (!failed.isEmpty()) {
      throw new MultiOpException(failed);
    }
  }

  @Override
  public void delete(DocumentStream rs, String fieldAsKey) throws MultiOpException {
    delete(rs, FieldPath.parseFrom(fieldAsKey));
  }

  // ---- mutations: the stored document is read, changed and written back

  private synchronized boolean mutate(byte[] key, QueryCondition c, DocumentMutation m,
                                      Document replacement, boolean delete) throws DBException {
    // One routine serves update, checkAndMutate, checkAndDelete and checkAndReplace; the delete
    // flag and the replacement pick the branch.
    checkOpen();
    try {
      DBDocumentImpl cur = read(key, null);
      // With a condition, a missing row or a failed match returns false and writes nothing;
      // without a condition the change is always carried out.
      if (c != null && (cur == null || !DocumentServer.matches(c, cur, key))) {
        return false;
      }
      if (delete) {
        deleteRow(key);
      } else if (replacement != null) {
        // A replacement goes straight to write, so its _id is not compared with the key as
        // writeDoc would do.
        write(key, replacement);
      } else {
        DBDocumentImpl next = DocumentServer.apply(cur, m);
        // The _id is set again from the key after the mutation, so the written document keeps the
        // id of the row it came from.
        next.setId(IdCodec.decode(key));
        write(key, next);
      }
      // true means the change was written, or queued when writes are buffered.
      return true;
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "update()");
    }
  }

  @Override
  public void update(String id, DocumentMutation m) throws DBException {
    mutate(key(id), null, m, null, false);
  }

  @Override
  public void update(ByteBuffer id, DocumentMutation m) throws DBException {
    mutate(key(id), null, m, null, false);
  }

  @Override
  public boolean checkAndMutate(String id, QueryCondition c, DocumentMutation m) throws DBException {
    return mutate(key(id), c, m, null, false);
  }

  @Override
  public boolean checkAndMutate(ByteBuffer id, QueryCondition c, DocumentMutation m) throws DBException {
    return mutate(key(id), c, m, null, false);
  }

  @Override
  public boolean checkAndDelete(String id, QueryCondition c) throws DBException {
    return mutate(key(id), c, null, null, true);
  }

  @Override
  public boolean checkAndDelete(ByteBuffer id, QueryCondition c) throws DBException {
    return mutate(key(id), c, null, null, true);
  }

  @Override
  public boolean checkAndReplace(String id, QueryCondition c, Document r) throws DBException {
    return mutate(key(id), c, null, r, false);
  }

  @Override
  public boolean checkAndReplace(ByteBuffer id, QueryCondition c, Document r) throws DBException {
    return mutate(key(id), c, null, r, false);
  }

  private void increment(byte[] key, String field, Value inc) throws DBException {
    DocumentMutation m = new MutationImpl();
    // Builds a single increment of the matching numeric type; any other type, such as the DECIMAL
    // built from a BigDecimal, goes through getDecimal.
    switch (inc.getType()) {
      case BYTE: m.increment(field, inc.getByte()); break;
      case SHORT: m.increment(field, inc.getShort()); break;
      case INT: m.increment(field, inc.getInt()); break;
      case LONG: m.increment(field, inc.getLong()); break;
      case FLOAT: m.increment(field, inc.getFloat()); break;
      case DOUBLE: m.increment(field, inc.getDouble()); break;
      default: m.increment(field, inc.getDecimal());
    }
    // The result of mutate is dropped, since without a condition it has nothing to report.
    mutate(key, null, m, null, false);
  }

  private static Value v(Object o) {
    // Turns a primitive or BigDecimal into a Value, so all the public increment forms share one
    // private path.
    return com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder.initFromObject(o);
  }

  /**
   * Each public increment form only converts its id and amount; the type switch in the private
   * increment picks the typed mutation.
   */
  @Override
  public void increment(String id, String field, byte inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(String id, String field, short inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(String id, String field, int inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(String id, String field, long inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(String id, String field, float inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(String id, String field, double inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(String id, String field, BigDecimal inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(ByteBuffer id, String field, byte inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(ByteBuffer id, String field, short inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(ByteBuffer id, String field, int inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(ByteBuffer id, String field, long inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(ByteBuffer id, String field, float inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(ByteBuffer id, String field, double inc) throws DBException { increment(key(id), field, v(inc)); }
  @Override
  public void increment(ByteBuffer id, String field, BigDecimal inc) throws DBException { increment(key(id), field, v(inc)); }
}

/*
 * Holds what document tables and index views share once opened: the client table handle, the
 * column families keyed both by JSON path and by id, and the EXCLUDEID and BUFFERWRITE options.
 * Every find overload funnels into find(condition, String...), which swaps an unbuilt condition
 * for a built clone and hands it to the subclass's _doScan. Tablet queries turn a condition into
 * row key ranges, walk the tablets of each range and clip them to it. The scan statistics and the
 * average row size add up those tablets' space usage. Calls that need an open table go through
 * checkOpen, which throws while closed is true.
 */
package com.galvitor.db.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.TableClosedException;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.json.JSONException;
import org.json.JSONStringer;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;

/**
 * What document tables and index views share: the table opened through the client, the column
 * families (family id by JSON path), the table options, scans with conditions and projections,
 * and the tablets a condition touches.
 */
public abstract class BaseJsonTable implements Table {

  protected final Configuration conf;
  protected MapRHTable maprTable;
  /**
   * Starts true, so checkOpen throws until closed is set to false; close sets it back to true,
   * which makes later close calls return at once.
   */
  protected volatile boolean closed = true;
  /** The table described as JSON, built once by asJsonString. */
  protected String jsonString;
  protected boolean excludeId = false;
  protected boolean bufferWrite = true;
  /** Family id by the JSON path the family holds; the default family holds "" (the root). */
  protected final BiMap<FieldPath, Integer> jsonPathMap = HashBiMap.create();
  /**
   * Family name by id in the depth order initCommon inserts them, since a LinkedHashMap keeps
   * insertion order; jsonPathMap, being a HashBiMap, keeps no order.
   */
  protected final Map<Integer, String> idToCFNameMap = new LinkedHashMap<Integer, String>();
  /**
   * The attributes exactly as passed to initCommon, unsorted; empty until it runs.
   */
  protected List<Dbserver.ColumnFamilyAttr> familyAttrs = Collections.emptyList();

  protected BaseJsonTable(Configuration conf) {
    this.conf = conf;
  }

  /**
   * Takes the column families of the table: their ids, names and JSON paths.
   */
  protected void initCommon(List<Dbserver.ColumnFamilyAttr> cfAttrs) {
    // Both maps are rebuilt from scratch, so families dropped since an earlier call do not linger.
    jsonPathMap.clear();
    idToCFNameMap.clear();
    // a family's path comes after the families above it (the default one first): a decode grafts
    // each family onto what the families before it built
    List<Dbserver.ColumnFamilyAttr> byDepth = new java.util.ArrayList<Dbserver.ColumnFamilyAttr>(cfAttrs);
    // Depth is the number of path segments: "" is 0, "a" is 1, "a.b" is 2. List.sort is stable, so
    // families of equal depth keep their given order.
    byDepth.sort(java.util.Comparator.comparingInt(a -> a.getSchFamily().getJsonFamilyPath().isEmpty() ? 0
        : com.google.common.collect.Iterables.size(FieldPath.parseFrom(a.getSchFamily().getJsonFamilyPath()))));
    for (Dbserver.ColumnFamilyAttr attr : byDepth) {
      Dbserver.SchemaFamily sf = attr.getSchFamily();
      String path = sf.getJsonFamilyPath();
      // forcePut drops any other path already mapped to this id, where a plain put on a BiMap
      // would throw on the duplicate value.
      jsonPathMap.forcePut(path.isEmpty() ? FieldPath.EMPTY : FieldPath.parseFrom(path), sf.getId());
      idToCFNameMap.put(sf.getId(), sf.getName());
    }
    familyAttrs = cfAttrs;
  }

  // ---- what each kind of table does its own way

  protected abstract DocumentStream _doScan(QueryCondition condition, String... paths) throws DBException;

  public abstract void _doClose() throws DBException;

  public abstract Logger getLogger();

  public abstract TableType getTableType();

  /**
   * The cast means a QueryCondition that is not a ConditionImpl fails with ClassCastException.
   */
  protected ConditionImpl _cloneCondition(QueryCondition condition) {
    return ((ConditionImpl) condition).cloneUnbuilt().build();
  }

  /**
   * Same clone as _cloneCondition, but built through build(true).
   */
  protected ConditionImpl _cloneConditionOptimized(QueryCondition condition) {
    return ((ConditionImpl) condition).cloneUnbuilt().build(true);
  }

  /**
   * The ranges come from a built clone, so an unbuilt condition can be passed.
   */
  public List<ConditionNode.RowkeyRange> getRowkeyRanges(QueryCondition condition) {
    return _cloneCondition(condition).getRowkeyRanges();
  }

  public List<IndexFieldDesc> getIndexedFieldList() {
    return Collections.emptyList();
  }

  public boolean isIndex() {
    return false;
  }

  public String asJsonString() {
    // Built on the first call and cached, so getPath is read only once and later calls return the
    // same text.
    if (jsonString == null) {
      try {
        jsonString = new JSONStringer().object().key("tablePath").value(getPath()).endObject().toString();
      } catch (JSONException e) {
      }
    }
    return jsonString;
  }

  public BiMap<FieldPath, Integer> getJsonPathMap() {
    return jsonPathMap;
  }

  public Map<Integer, String> getIdToCFNameMap() {
    return idToCFNameMap;
  }

  public MapRHTable getMaprTable() {
    return maprTable;
  }

  public boolean isExcludeId() {
    return excludeId;
  }

  protected void checkOpen() throws TableClosedException {
    if (closed) {
      throw new TableClosedException("Table " + getPath() + " is closed");
    }
  }

  // ---- Table

  @Override
  public String getName() {
    return getPath().toString();
  }

  @Override
  public Path getPath() {
    return maprTable.getTablePath();
  }

  @Override
  public MetaTable getMetaTable() throws DBException {
    checkOpen();
    return new MetaTableImpl(this);
  }

  @Override
  public Table setOption(TableOption option, boolean value) {
    switch (option) {
      case EXCLUDEID:
        excludeId = value;
        break;
      case BUFFERWRITE:
        bufferWrite = value;
        break;
    }
    return this;
  }

  @Override
  public Value getOption(TableOption option) {
    return KeyValueBuilder.initFrom(option == TableOption.EXCLUDEID ? excludeId : bufferWrite);
  }

  @Override
  public void flush() throws DBException {
    checkOpen();
    try {
      maprTable.flushCommits();
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "flush()");
    }
  }

  /**
   * Synchronized and guarded by closed, so repeated or concurrent calls close only once. _doClose
   * runs first; if it throws, closed stays false and the client table is not closed. A failure of
   * the client close is still thrown, but the finally marks the table closed.
   */
  @Override
  public synchronized void close() throws DBException {
    if (closed) {
      return;
    }
    _doClose();
    try {
      maprTable.close();
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "close()");
    } finally {
      closed = true;
    }
  }

  @Override
  public DocumentStream find() throws DBException {
    // Null condition and null paths go through find(QueryCondition, String...) to _doScan
    // unchanged.
    return find((QueryCondition) null, (String[]) null);
  }

  @Override
  public DocumentStream find(String... paths) throws DBException {
    return find((QueryCondition) null, paths);
  }

  @Override
  public DocumentStream find(FieldPath... paths) throws DBException {
    return find((QueryCondition) null, paths);
  }

  @Override
  public DocumentStream find(QueryCondition condition) throws DBException {
    return find(condition, (String[]) null);
  }

  @Override
  public DocumentStream find(QueryCondition condition, String... paths) throws DBException {
    checkOpen();
    // An unbuilt condition is replaced by a built clone; an already built one, or null, is used
    // directly.
    if (condition != null && !condition.isBuilt()) {
      condition = ((ConditionImpl) condition).cloneUnbuilt().build();
    }
    return _doScan(condition, paths);
  }

  @Override
  public DocumentStream find(QueryCondition condition, FieldPath... paths) throws DBException {
    return find(condition, toStrings(paths));
  }

  /**
   * Null in gives null out, so having no projection survives the conversion; paths a.b and c
   * become "a.b" and "c".
   */
  static String[] toStrings(FieldPath... paths) {
    if (paths == null) {
      return null;
    }
    String[] s = new String[paths.length];
    for (int i = 0; i < paths.length; i++) {
      s[i] = paths[i].asPathString();
    }
    return s;
  }

  /**
   * The id lookups without a projection pass a null paths array to the findById overloads that
   * take paths.
   */
  public Document findById(String id) throws DBException {
    return findById(id, (String[]) null);
  }

  public Document findById(ByteBuffer id) throws DBException {
    return findById(id, (String[]) null);
  }

  public Document findById(Value id) throws DBException {
    return findById(id, (String[]) null);
  }

  // ---- tablets

  @Override
  public TabletInfo[] getTabletInfos() throws DBException {
    return getTabletInfos((QueryCondition) null);
  }

  @Override
  public TabletInfo[] getTabletInfos(QueryCondition condition) throws DBException {
    // Neither space usage nor a prefetched tablet map is requested here.
    return getTabletInfos(condition, false, false);
  }

  public TabletInfo[] getTabletInfos(boolean needSpaceUsage, boolean prefetchTabletMap) throws DBException {
    checkOpen();
    try {
      List<TabletInfo> infos = Lists.newArrayList();
      // Null start and stop rows cover the whole key space. nextSet hands the tablets over in sets
      // until it returns null, and none is clipped because the range passed is null.
      MapRTabletScanner scanner = maprTable.getTabletScanner(null, null, needSpaceUsage, prefetchTabletMap);
      List<Dbserver.TabletDesc> set;
      while ((set = scanner.nextSet()) != null) {
        for (Dbserver.TabletDesc tablet : set) {
          infos.add(toTabletInfo(tablet, null));
        }
      }
      return infos.toArray(new TabletInfo[infos.size()]);
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "getTabletInfos()");
    }
  }

  public TabletInfo[] getTabletInfos(QueryCondition condition, boolean needSpaceUsage,
                                     boolean prefetchTabletMap) throws DBException {
    checkOpen();
    try {
      return _getTabletInfos(condition, needSpaceUsage, prefetchTabletMap);
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "getTabletInfos()");
    }
  }

  /**
   * The tablets each row key range of the condition touches, each clipped to its range.
   */
  protected TabletInfo[] _getTabletInfos(QueryCondition condition, boolean needSpaceUsage,
                                         boolean prefetchTabletMap) throws IOException {
    // A null condition, or ranges covering every key, fall back to the whole-table listing instead
    // of per-range scans.
    if (condition == null) {
      return getTabletInfos(needSpaceUsage, prefetchTabletMap);
    }
    List<ConditionNode.RowkeyRange> ranges = getRowkeyRanges(condition);
    if (ConditionNode.RowkeyRange.isCoversEntireRange(ranges)) {
      return getTabletInfos(needSpaceUsage, prefetchTabletMap);
    }
    List<TabletInfo> infos = Lists.newArrayList();
    // Each range is scanned on its own, so a tablet overlapping two ranges is listed once for
    // each, clipped differently each time.
    for (ConditionNode.RowkeyRange rr : ranges) {
      byte[] start = rr.getStartRow();
      byte[] stop = rr.getStopRow();
      MapRTabletScanner scanner = maprTable.getTabletScanner(start, stop, needSpaceUsage, prefetchTabletMap);
      List<Dbserver.TabletDesc> set;
      boolean done = false;
      while (!done && (set = scanner.nextSet()) != null) {
        for (Dbserver.TabletDesc tablet : set) {
          byte[] srow = tablet.getStartKey().toByteArray();
          byte[] erow = tablet.getEndKey().toByteArray();
          // the range ends at or before the tablet starts: no later tablet overlaps it
          if (stop.length > 0 && srow.length > 0 && Bytes.compareTo(stop, srow) <= 0) {
            done = true;
            break;
          }
          // the tablet ends at or before the range starts
          if (start.length > 0 && erow.length > 0 && Bytes.compareTo(erow, start) <= 0) {
            continue;
          }
          infos.add(toTabletInfo(tablet, rr));
        }
      }
    }
    return infos.toArray(new TabletInfo[infos.size()]);
  }

  protected TabletInfo toTabletInfo(Dbserver.TabletDesc tablet, ConditionNode.RowkeyRange rr) throws IOException {
    int cid = tablet.getFid().getCid();
    String host = maprTable.getServerForCid(cid);
    // The server string must split into exactly two parts at ':', e.g. "host1:1234" gives location
    // "host1"; any other shape fails the whole call with IOException.
    String[] tokens = host.split(":");
    if (tokens.length != 2) {
      throw new IOException("Bad host information for cid=" + cid + ", host=" + host);
    }
    long estimatedSize = 0;
    long estimatedNumRows = 0;
    if (tablet.hasSpaceUsage()) {
      estimatedNumRows = tablet.getSpaceUsage().getNumRows();
      // Size is the logical block count times 8192, so 10 blocks give 81920. Both estimates stay 0
      // when the tablet carries no space usage.
      estimatedSize = tablet.getSpaceUsage().getNumLogicalBlocks() * 8192L;
    }
    byte[] start = tablet.getStartKey().toByteArray();
    byte[] end = tablet.getEndKey().toByteArray();
    // With a range, the start becomes the larger of the two starts and the end the smaller of the
    // two stops, so the info covers only the overlap: tablet [a, m) in range [c, z) becomes [c,
    // m).
    if (rr != null) {
      start = Bytes.maxOfStartRows(start, rr.getStartRow());
      end = Bytes.minOfStopRows(end, rr.getStopRow());
    }
    // The condition and the row key range describe the same clipped span, and the location array
    // holds only the host part.
    return new TabletInfoImpl(getRangeCondition(start, end), new ConditionNode.RowkeyRange(start, end),
        new String[] {tokens[0]}, estimatedSize, estimatedNumRows, tablet.getFid());
  }

  /**
   * The condition selecting the rows from start (inclusive) to end (exclusive); an empty bound
   * is open.
   */
  public ConditionImpl getRangeCondition(byte[] start, byte[] end) {
    // Opens an and-block that close() ends; with both bounds empty it holds no term. Start c and
    // end m give $$row_key >= c and $$row_key < m.
    ConditionImpl c = new ConditionImpl().and();
    if (start != null && start.length > 0) {
      c.is(Constants.ROWKEY_FIELD_PATH, QueryCondition.Op.GREATER_OR_EQUAL, ByteBuffer.wrap(start));
    }
    if (end != null && end.length > 0) {
      c.is(Constants.ROWKEY_FIELD_PATH, QueryCondition.Op.LESS, ByteBuffer.wrap(end));
    }
    return c.close().build();
  }

  /**
   * Size, rows and tablets of the part of the table the condition selects (null: the whole
   * table), from the tablets' space usage.
   */
  public Dbserver.TableBasicStats getScanRangeStats(QueryCondition condition) throws IOException {
    // Requests space usage so the estimates are filled in; unlike getTabletInfos, it calls
    // _getTabletInfos directly and does not check that the table is open.
    TabletInfo[] tablets = _getTabletInfos(condition, true, false);
    long size = 0;
    long rows = 0;
    for (TabletInfo t : tablets) {
      // Each info is cast to TabletInfoImpl, the type toTabletInfo builds.
      size += ((TabletInfoImpl) t).getInternalEstimatedSize();
      rows += ((TabletInfoImpl) t).getInternalEstimatedNumRows();
    }
    return Dbserver.TableBasicStats.newBuilder().setSize(size).setNumRows(rows)
        .setNumTablets(tablets.length).build();
  }

  /**
   * The table's size over its number of rows (0 for an empty table).
   */
  public long getAverageRowSize() throws IOException {
    Dbserver.TableBasicStats stats = getScanRangeStats(null);
    // Integer division, so 81920 bytes over 30 rows gives 2730; the zero check keeps an empty
    // table from dividing by zero.
    return stats.getNumRows() == 0 ? 0 : stats.getSize() / stats.getNumRows();
  }
}

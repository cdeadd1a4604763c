// Stand-in for the vendor's path-aware HBase client table (stock HBase rejects path names): the table at a path, through the project's table client (mapr.htable.impl, default MapRHTable).
package org.apache.hadoop.hbase.client;

import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.hbase.ResultConverter;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRKeyValue;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Serves the table at a path through a MapRHTable picked by the mapr.htable.impl setting, turning
 * HBase puts, deletes, gets and scans into its calls and its results back into HBase ones; family
 * ids and names are read once, when the table is opened.
 */
public class HTable implements Closeable {
  private final Path path;
  private final MapRHTable table;
  private final Map<Integer, String> familyNames = new HashMap<Integer, String>();
  private boolean autoFlush = true;

  public HTable(Configuration conf, String tableName) throws IOException {
    path = new Path(tableName);
    table = ReflectionUtils.newInstance(
        conf.getClass("mapr.htable.impl", MapRHTable.class, MapRHTable.class), conf);
    table.init(conf, path);
    for (Dbserver.SchemaFamily f : table.getMapRFS().listColumnFamily(path)) {
      familyNames.put(f.getId(), f.getName());
    }
  }

  public HTable(Configuration conf, byte[] tableName) throws IOException {
    this(conf, Bytes.toString(tableName));
  }

  /** One MapRPut holding every cell of the mutation, family by family. */
  private MapRPut toMapR(Mutation m, byte type) throws IOException {
    MapRPut p = new MapRPut();
    p.key = m.getRow();
    p.type = type;
    p.rowTimeStamp = m.getTimeStamp();
    NavigableMap<byte[], List<Cell>> fams = m.getFamilyCellMap();
    p.numFamilies = fams.size();
    p.families = new int[p.numFamilies];
    p.cellsPerFamily = new int[p.numFamilies];
    List<MapRKeyValue> kvs = new ArrayList<MapRKeyValue>();
    int f = 0;
    for (Map.Entry<byte[], List<Cell>> e : fams.entrySet()) {
      p.families[f] = table.getFamilyId(Bytes.toString(e.getKey()));
      List<Cell> cells = e.getValue();
      p.cellsPerFamily[f++] = cells.size();
      for (int i = 0; i < cells.size(); i++) {
        Cell c = cells.get(i);
        kvs.add(new MapRKeyValue(CellUtil.cloneQualifier(c), CellUtil.cloneValue(c), c.getTimestamp(),
            i == 0, i == cells.size() - 1));
      }
    }
    p.keyvals = kvs.toArray(new MapRKeyValue[0]);
    p.numCells = p.keyvals.length;
    return p;
  }

  private MapRPut toMapR(Put put) throws IOException {
    return toMapR(put, autoFlush ? MapRConstants.PutConstants.TYPE_PUT_ROW
                                 : MapRConstants.PutConstants.TYPE_PUT_ROW_ASYNC);
  }

  /** A delete without families removes the row; else each cell removes its column (no qualifier: the family). */
  private MapRPut toMapR(Delete d) throws IOException {
    return toMapR(d, d.getFamilyCellMap().isEmpty() ? MapRConstants.PutConstants.TYPE_DELETE_ROW
                                                    : MapRConstants.PutConstants.TYPE_DELETE_CELLS);
  }

  private int[] familyIds(byte[][] families) throws IOException {
    if (families == null || families.length == 0) return null;
    int[] ids = new int[families.length];
    for (int i = 0; i < families.length; i++) {
      ids[i] = table.getFamilyId(Bytes.toString(families[i]));
    }
    return ids;
  }

  /** The row as HBase returns it: only the asked columns of the asked families. */
  private Result toResult(MapRResult r, byte[] row, Map<byte[], NavigableSet<byte[]>> columns) {
    Result res = ResultConverter.toHBaseResult(r, row, familyNames);
    if (columns == null || columns.isEmpty()) return res;
    List<Cell> kept = new ArrayList<Cell>();
    for (Cell c : res.rawCells()) {
      NavigableSet<byte[]> qs = columns.get(CellUtil.cloneFamily(c));
      if (qs == null || qs.contains(CellUtil.cloneQualifier(c))) kept.add(c);
    }
    return Result.create(kept);
  }

  public void setAutoFlush(boolean autoFlush) {
    this.autoFlush = autoFlush;
  }

  public void put(Put put) throws IOException {
    table.put(toMapR(put));
  }

  public void put(List<Put> puts) throws IOException {
    for (Put p : puts) put(p);
  }

  public void flushCommits() throws IOException {
    table.flushCommits();
  }

  public void delete(Delete delete) throws IOException {
    table.delete(toMapR(delete));
  }

  public void delete(List<Delete> deletes) throws IOException {
    for (Delete d : deletes) delete(d);
  }

  public Result get(Get get) throws IOException {
    MapRGet g = new MapRGet(get.getRow(), familyIds(get.familySet().toArray(new byte[0][])));
    g.maxVersions = get.getMaxVersions();
    return toResult(table.get(g), get.getRow(), get.getFamilyMap());
  }

  public Result[] get(List<Get> gets) throws IOException {
    Result[] results = new Result[gets.size()];
    for (int i = 0; i < results.length; i++) results[i] = get(gets.get(i));
    return results;
  }

  /**
   * Each mutation goes to the server as its own call, so the row can be seen half changed, whereas
   * HBase applies a RowMutations atomically.
   */
  public void mutateRow(RowMutations rm) throws IOException {
    for (Mutation m : rm.getMutations()) {
      if (m instanceof Delete) table.delete(toMapR((Delete) m));
      else table.syncPut(toMapR((Put) m));
    }
  }

  /**
   * Each family is incremented in its own call and the values are read back by a later get, so the
   * result may hold other writers' changes; HBase applies one Increment atomically and returns
   * what it wrote.
   */
  public Result increment(Increment incr) throws IOException {
    Get get = new Get(incr.getRow());
    for (Map.Entry<byte[], NavigableMap<byte[], Long>> e : incr.getFamilyMapOfLongs().entrySet()) {
      byte[][] qs = e.getValue().keySet().toArray(new byte[0][]);
      long[] amounts = new long[qs.length];
      for (int i = 0; i < qs.length; i++) {
        amounts[i] = e.getValue().get(qs[i]);
        get.addColumn(e.getKey(), qs[i]);
      }
      table.increment(new MapRIncrement(incr.getRow(), table.getFamilyId(Bytes.toString(e.getKey())), qs, amounts));
    }
    return get(get);
  }

  public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, byte[] value, Put put)
      throws IOException {
    return table.checkAndPut(row, true, table.getFamilyId(Bytes.toString(family)), qualifier, value,
        toMapR(put, MapRConstants.PutConstants.TYPE_PUT_ROW));
  }

  /**
   * The appended cells are read back with a separate get rather than returned by the append
   * itself, as HBase does.
   */
  public Result append(Append append) throws IOException {
    table.append(toMapR(append, MapRConstants.PutConstants.TYPE_PUT_ROW), true);
    Get get = new Get(append.getRow());
    for (Map.Entry<byte[], List<Cell>> e : append.getFamilyCellMap().entrySet()) {
      for (Cell c : e.getValue()) get.addColumn(e.getKey(), CellUtil.cloneQualifier(c));
    }
    return get(get);
  }

  public ResultScanner getScanner(Scan scan) throws IOException {
    MapRScan ms = new MapRScan(scan.getStartRow(), scan.getStopRow());
    ms.families = familyIds(scan.getFamilies());
    ms.maxVersions = scan.getMaxVersions();
    ms.minStamp = scan.getTimeRange().getMin();
    ms.maxStamp = scan.getTimeRange().getMax();
    final Map<byte[], NavigableSet<byte[]>> columns = scan.getFamilyMap();
    final MapRResultScanner rs = new MapRResultScanner(ms, table);
    table.addScanner(rs);
    return new AbstractClientScanner() {
      @Override
      public Result next() throws IOException {
        for (MapRResult r; (r = rs.nextRow()).length > 0; ) {
          Result res = toResult(r, null, columns);
          if (!res.isEmpty()) return res;
        }
        return null;
      }

      /** Up to n rows; null once the scan is done (the callers loop until null). */
      @Override
      public Result[] next(int n) throws IOException {
        Result[] rows = super.next(n);
        return rows.length == 0 ? null : rows;
      }

      @Override
      public void close() {
        rs.close();
      }

      // Returns true without contacting any server, whereas HBase's scanner renews its lease there
      // and reports whether it could.
      @Override
      public boolean renewLease() {
        return true;
      }
    };
  }

  private List<Dbserver.TabletDesc> tablets() throws IOException {
    List<Dbserver.TabletDesc> all = new ArrayList<Dbserver.TabletDesc>();
    MapRTabletScanner ts = table.getTabletScanner();
    for (List<Dbserver.TabletDesc> set; (set = ts.nextSet()) != null; ) all.addAll(set);
    return all;
  }

  /** The first key of each tablet (the first is empty). */
  public byte[][] getStartKeys() throws IOException {
    List<byte[]> keys = new ArrayList<byte[]>();
    for (Dbserver.TabletDesc t : tablets()) keys.add(t.getStartKey().toByteArray());
    return keys.toArray(new byte[0][]);
  }

  /** The end key of each tablet (the last is empty). */
  public byte[][] getEndKeys() throws IOException {
    List<byte[]> keys = new ArrayList<byte[]>();
    for (Dbserver.TabletDesc t : tablets()) keys.add(t.getEndKey().toByteArray());
    return keys.toArray(new byte[0][]);
  }

  public HTableDescriptor getTableDescriptor() throws IOException {
    HTableDescriptor d = new HTableDescriptor(Bytes.toBytes(path.toString()));
    for (String name : familyNames.values()) d.addFamily(new HColumnDescriptor(name));
    return d;
  }

  @Override
  public void close() throws IOException {
    table.close();
  }
}

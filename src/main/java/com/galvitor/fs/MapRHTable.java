/*
 * Wraps one table that is opened through its own MapRFileSystem. init opens the filesystem and the
 * table Inode and loads the column-family schema, and it must come before the other calls. Puts,
 * gets, deletes, increments, appends, check-and-mutate calls and scanner calls are passed straight
 * to the table Inode. Two caches map family ids and names to schema entries; they are rebuilt
 * under cfSchemaLock_ whenever the table reports a newer schema version. Lookups that miss the
 * cache ask the table and then refresh it, and close shuts tracked scanners before closing the
 * table and filesystem.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class MapRHTable implements Closeable, MapRConstants {
  protected static final Log LOG = LogFactory.getLog(MapRHTable.class);
  protected MapRFileSystem maprfs_;
  protected Configuration conf_;
  protected byte[] tableNameInBytes_;
  protected Path tablePath_;
  protected String clusterName_;
  protected Inode table_;
  protected boolean closed_ = false;

  /**
   * Scanners registered through addScanner, guarded by the list's own monitor; close() closes each
   * one.
   */
  protected LinkedList<MapRResultScanner> allScanners_ =
                                   new LinkedList<MapRResultScanner>();

  /**
   * Version of the cached schema, reset to 0 by close; volatile so refreshSchema can compare it
   * before taking the lock.
   */
  protected volatile long schemaVersion_;
  protected Dbserver.ColumnFamilyScanResponse cfSchema_;
  protected Object cfSchemaLock_ = new Object();
  /**
   * Holds the same families as nameToSchemaMap_, keyed by id instead of by name; both maps are
   * read and rebuilt under cfSchemaLock_.
   */
  protected Map<Integer, Dbserver.SchemaFamily> idToSchemaMap_ =
                                      new HashMap<Integer, Dbserver.SchemaFamily>();
  protected Map<String, Dbserver.SchemaFamily> nameToSchemaMap_ =
                                    new HashMap<String, Dbserver.SchemaFamily>();

  /**
   * Compares the two values as unsigned 64-bit numbers.
   */
  public static boolean unsignedLessThan(long a, long b) {
    if (flip(a) < flip(b))
       return true;
    return false;
  }

  public static long flip(long a) {
    // Toggling the sign bit turns unsigned order into signed order. Example: flip(-1) is
    // Long.MAX_VALUE and flip(1) is negative, so unsignedLessThan(1, -1) is true and
    // unsignedLessThan(-1, 1) is false.
    return a ^ 0x8000000000000000L;
  }

  public synchronized void init(Configuration conf, Path tablePath)
                                                       throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("Init table " + tablePath);
    conf_ = conf;
    closed_ = false;
    // The table's name is the last path component, kept as UTF-8 bytes.
    tableNameInBytes_ = tablePath.getName().getBytes("UTF-8");
    tablePath_ = tablePath;
    // Each init creates and initializes its own filesystem instance, which close() closes again.
    maprfs_ = new MapRFileSystem();
    maprfs_.initialize(tablePath_.toUri(), conf);
    clusterName_ = maprfs_.getClusterName(tablePath_.toUri());
    table_ = maprfs_.openTable(tablePath_, this);
    // Loads the schema into the caches, so it needs table_ set on the line above.
    refreshSchema();
    if (LOG.isDebugEnabled())
      LOG.debug("opened table " + tablePath + " clustername " + clusterName_);
  }

  /**
   * Opens the secondary index indexName (fid indexFid) of the table at tablePath. The index rows
   * are kept as a table of their own beside the primary table, at indexTablePath.
   */
  public synchronized void init(Configuration conf, Path tablePath, String indexName,
                                String indexFid) throws IOException {
    init(conf, indexTablePath(tablePath, indexName));
  }

  /** Where the rows of a table's secondary index are kept: ".NAME.INDEX" beside the table. */
  public static Path indexTablePath(Path tablePath, String indexName) {
    // Example: table /a/t with index idx gives the path /a/.t.idx.
    return new Path(tablePath.getParent(), "." + tablePath.getName() + "." + indexName);
  }

  public MapRFileSystem getMapRFS() {
    return maprfs_;
  }

  public Inode getInode() {
    return table_;
  }

  public void put(MapRPut mput) throws IOException {
    // The single-item put, get and delete calls wrap their argument in a one-element array and
    // take the batch path.
    put(new MapRPut[] {mput});
  }

  public void put(MapRPut[] mputs) throws IOException {
    table_.put(mputs);
  }

  public void syncPut(MapRPut mput) throws IOException {
    syncPut(mput, true);
  }

  public void syncPut(MapRPut[] mputs) throws IOException {
    syncPut(mputs, true);
  }

  public void syncPut(MapRPut mput, boolean shouldBlock) throws IOException {
    syncPut(new MapRPut[] {mput}, shouldBlock);
  }

  public void syncPut(MapRPut[] mputs, boolean shouldBlock) throws IOException {
    table_.syncPut(mputs, shouldBlock);
  }

  public byte[] getName() {
    return tableNameInBytes_;
  }

  public Path getTablePath() {
    return tablePath_;
  }

  @Override
  public synchronized void close() throws IOException {
    if (!closed_) {
      if (!allScanners_.isEmpty()) {
        // Iterates over a copy because each scanner's close calls removeScanner, which edits
        // allScanners_ and would break iteration over the live list.
        LinkedList<MapRResultScanner> allScannersCopy =
                    new LinkedList<MapRResultScanner>(allScanners_);
        for(MapRResultScanner scanner : allScannersCopy) {
          scanner.close();
        }
      }
      allScanners_.clear();
      idToSchemaMap_.clear();
      nameToSchemaMap_.clear();
      // After this reset, the next refreshSchema treats any reported version other than 0 as
      // newer; closed_ keeps a second close from closing the table and filesystem twice.
      schemaVersion_ = 0;
      table_.removeFromTables();
      table_.close();
      maprfs_.close();
      closed_ = true;
    }
  }

  public void flushCommits() throws IOException {
    // Sends buffered puts to the table; asyncFlush makes the same call.
    table_.flushPuts();
  }

  public MapRResult get(MapRGet mget) throws IOException {
    return get(mget, true);
  }

  public MapRResult[] get(MapRGet[] mgets) throws IOException {
    return get(mgets, true);
  }

  public MapRResult get(MapRGet mget, boolean shouldFlush) throws IOException {
    MapRGet[] mgets = new MapRGet[1];
    mgets[0] = mget;
    // table_.get fills each MapRGet's result in place, and the result is read back from the
    // request.
    table_.get(mgets, shouldFlush);
    return mgets[0].getResult();
  }

  public MapRResult[] get(MapRGet[] mgets, boolean shouldFlush)
      throws IOException {
    table_.get(mgets, shouldFlush);
    // Results keep the order of mgets, and an empty request array gives an empty result array.
    MapRResult[] results = new MapRResult[mgets.length];
    int i = 0;
    for(MapRGet mget : mgets) {
      results[i++] = mget.getResult();
    }
    return results;
  }

  public void freeArena(long arenaAddr) {
    table_.freeArena(arenaAddr);
  }

  public void addScanner(MapRResultScanner scanner) {
    // Locks the list, not the table, so a scanner can register while a synchronized table method
    // is running.
    synchronized(allScanners_) {
      allScanners_.addLast(scanner);
    }
  }

  public void removeScanner(MapRResultScanner scanner) {
    synchronized(allScanners_) {
      allScanners_.remove(scanner);
    }
  }

  public void increment(MapRIncrement incr) throws IOException {
    increment(incr, true);
  }

  public void increment(MapRIncrement incr, boolean shouldFlush)
                                                       throws IOException {
    table_.increment(incr, shouldFlush);
  }

  public boolean checkAndPut(byte[] row, boolean useCf, int familyId,
                             byte[] qualifier, byte[] value, MapRPut mput)
                                                       throws IOException {
    // Overloads without shouldFlush pass true.
    return checkAndPut(row, useCf, familyId, qualifier, value, mput, true);
  }

  public boolean checkAndPut(byte[] row, boolean useCf, int familyId,
                             byte[] qualifier, byte[] value, MapRPut mput,
                             boolean shouldFlush) throws IOException {
    return table_.checkAndPut(row, useCf, familyId, qualifier,
                              value, mput, shouldFlush);
 }

  public void delete(MapRPut mput) throws IOException {
    table_.delete(new MapRPut[] {mput});
  }

  public void delete(MapRPut[] mputs) throws IOException {
    table_.delete(mputs);
  }

  public boolean checkAndDelete(byte[] row, boolean useCf, int familyId,
                                byte[] qualifier, byte[] value,
                                MapRPut mput) throws IOException {
    return checkAndDelete(row, useCf, familyId, qualifier, value, mput, true);
  }

  public boolean checkAndDelete(byte[] row, boolean useCf, int familyId,
                                byte[] qualifier, byte[] value, MapRPut mput,
                                boolean shouldFlush) throws IOException {
    return table_.checkAndDelete(row, useCf, familyId, qualifier,
                                       value, mput, shouldFlush);
  }

  public void append(MapRPut mput, boolean needResult) throws IOException {
    append(mput, needResult, true);
  }

  public void append(MapRPut mput, boolean needResult, boolean shouldFlush)
                                                       throws IOException {
    table_.append(mput, needResult, shouldFlush);
  }

  public void createTable(Configuration conf, byte[] tableName)
      throws IOException {
    Path lTablePath;
    String lTableName = new String(tableName);
    // Uses a temporary filesystem built from the given name, so this object's table and caches are
    // untouched and it need not be initialized.
    lTablePath = new Path(lTableName);
    MapRFileSystem maprfs = new MapRFileSystem();
    maprfs.initialize(lTablePath.toUri(), conf);
    maprfs.createTable(lTablePath);
    maprfs.close();
  }

  void refreshSchema() throws IOException {
    byte[] newSchema = table_.getSchema(schemaVersion_);
    // A null reply leaves the caches unchanged.
    if (newSchema != null) {
      Dbserver.ColumnFamilyScanResponse scanResp =
                  Dbserver.ColumnFamilyScanResponse.parseFrom(newSchema);
      // The first check skips the lock when the reply is not newer. The second, under the lock,
      // keeps a thread from installing an equal or older version after another thread has
      // installed a newer one.
      if (unsignedLessThan(schemaVersion_, scanResp.getVersion())) {
        synchronized(cfSchemaLock_) {
          if (unsignedLessThan(schemaVersion_, scanResp.getVersion())) {
            // Both maps are cleared and rebuilt, so families missing from the reply drop out; a
            // later entry with the same id or name replaces an earlier one.
            idToSchemaMap_.clear();
            nameToSchemaMap_.clear();

            this.cfSchema_ = scanResp;
            int families = this.cfSchema_.getSfListCount();
            if (LOG.isDebugEnabled())
              LOG.debug("Updating schema #families " + families);
            for (int i = 0; i < families; i++) {
              Dbserver.SchemaFamily sf = this.cfSchema_.getSfList(i);
              idToSchemaMap_.put(sf.getId(), sf);
              nameToSchemaMap_.put(sf.getName(), sf);
              if (LOG.isDebugEnabled())
                LOG.debug("Caching family name=" + sf.getName() +", id=" + sf.getId());
            }
            // The version is stored only after both maps are filled.
            schemaVersion_ = scanResp.getVersion();
          }
        }
      }
    }
  }

  public String getFamilyName(int id) throws IOException {
    Dbserver.SchemaFamily sf = null;
    synchronized(cfSchemaLock_) {
      sf = idToSchemaMap_.get(id);
    }
    if (sf != null)
      return sf.getName();
    else {
      // The table reports failure through err.error, which is preset to 0 so only a value set by
      // the call counts as an error.
      MapRConstants.ErrorValue err = new MapRConstants.ErrorValue();
      err.error = 0;
      String fname = table_.getFamilyName(id, err);
      if (err.error != 0) {
        throw new IOException("Failed to get column family name for id=" + id + ", error=" + err.error);
      }
      // Refreshing lets later lookups of this family hit the cache; the name returned is the one
      // from the table call.
      refreshSchema();
      return fname;
    }
  }

  public int getFamilyId(String name) throws IOException {
    Dbserver.SchemaFamily sf = null;
    synchronized(cfSchemaLock_) {
      sf = nameToSchemaMap_.get(name);
    }
    if (sf != null)
      return sf.getId();
    else {
      MapRConstants.ErrorValue err = new MapRConstants.ErrorValue();
      err.error = 0;
      // Same miss path as getFamilyName, looked up by name.
      int id = table_.getFamilyId(name, err);
      if (err.error != 0) {
        throw new IOException("Failed to get column family name for name=" + name + ", error " + err.error);
      }
      refreshSchema();
      return id;
    }
  }

  public MapRTabletScanner getTabletScanner(byte[] row) throws IOException {
    return maprfs_.getTabletScanner(tablePath_, row);
  }

  public MapRTabletScanner getTabletScanner() throws IOException {
    return maprfs_.getTabletScanner(tablePath_);
  }

  /** The tablets holding keys from startRow to stopRow (empty or null: the table's ends). */
  public MapRTabletScanner getTabletScanner(byte[] startRow, byte[] stopRow,
                                            boolean needSpaceUsage, boolean prefetchTabletMap)
                                                       throws IOException {
    return new MapRTabletScanner(maprfs_, tablePath_, startRow, stopRow);
  }

  public String getServerForCid(int cid) throws IOException {
    // Resolves the server for a container id in this table's cluster, whose name init looked up.
    return maprfs_.getServerForCid(cid, clusterName_);
  }

  public void asyncFlush() {
    table_.flushPuts();
  }

  public long getScanner(MapRScan scan) throws IOException {
    // Returns a raw scanner id, to be closed with closeScanner or read through a
    // MapRResultScanner.
    return table_.getScanner(scan);
  }

  public void closeScanner(long scannerId) throws IOException {
    table_.closeScanner(scannerId);
  }
}

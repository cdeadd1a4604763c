/*
 * Wraps one native client file or table handle and keeps the per-handle state around it. For
 * files, callers take pages from a JVM-wide pool with allocatePage, give them back through
 * releaseDirty, which writes their valid bytes, and use read and eof. For tables, every mutation
 * goes through apply or increment: the row body is fetched with rowGet, decoded into nested sorted
 * maps, changed, trimmed to the version limit and written back with rowPut or rowDelete. Async
 * puts wait in bufferedPuts_ until flushPuts, which syncPut, delete, getScanner, close and
 * flushAllTables call first, and which get, increment, checkAndPut and append call when asked.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.Errno;
import com.galvitor.fs.jni.InodeAttributes;
import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRConstants.ErrorValue;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRKeyValue;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.jni.Page;
import com.galvitor.fs.proto.Dbserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;

/**
 * An open file or table of the native client. Files: pages are written back when the writer
 * leaves them and read in batches. Tables: rows are kept by the native client as a cell body per
 * row key (the format MapRResult describes); puts, deletes and increments read, merge and write
 * back the row, and async puts wait in a buffer until flushed.
 */
public class Inode {
  /**
   * Shared by every Inode in the JVM: allocatePage takes from it and releaseDirty returns to it,
   * so a page may serve different files in turn.
   */
  private static final ConcurrentLinkedQueue<Page> pagePool = new ConcurrentLinkedQueue<Page>();
  /**
   * Holds each open inode owned by a MapRHTable, so flushAllTables can reach every buffer; the
   * copy-on-write list lets that loop run while tables open or close.
   */
  private static final List<Inode> tables = new CopyOnWriteArrayList<Inode>();
  /**
   * JVM-wide and starting at 1, so scanner ids never repeat across tables.
   */
  private static final AtomicLong scannerIds = new AtomicLong(1);
  /**
   * Unsigned lexicographic order, needed because byte[] keys in a TreeMap otherwise have no
   * content ordering. For example {0x01} sorts before {0xff}, since 0xff counts as 255 and not -1,
   * and {1} sorts before {1, 0} as its prefix.
   */
  private static final Comparator<byte[]> BYTES = new Comparator<byte[]>() {
    public int compare(byte[] a, byte[] b) {
      int n = Math.min(a.length, b.length);
      for (int i = 0; i < n; i++) {
        int d = (a[i] & 0xff) - (b[i] & 0xff);
        if (d != 0) return d;
      }
      return a.length - b.length;
    }
  };

  /** The natives that take a client handle but belong to no client object. */
  private static final class Natives extends MapRClient {
  }
  private static final Natives natives = new Natives();

  private final long clntPtr_;
  /**
   * 0 means closed; close sets it and checkTable refuses table calls on it.
   */
  private long filePtr_;
  private final String filename_;
  private final Object owner_;
  private final Log log_;
  public InodeAttributes attrs_;

  private final List<MapRPut> bufferedPuts_ = new ArrayList<MapRPut>();
  private final Map<Long, MapRScan> scanners_ = new HashMap<Long, MapRScan>();
  private final Map<Long, byte[]> scannerNext_ = new HashMap<Long, byte[]>();

  public Inode(long clntPtr, long filePtr, String filename, Object owner, Log log) {
    this(clntPtr, filePtr, filename, owner, log, null);
  }

  public Inode(long clntPtr, long filePtr, String filename, Object owner, Log log,
               InodeAttributes attrs) {
    clntPtr_ = clntPtr;
    filePtr_ = filePtr;
    filename_ = filename;
    owner_ = owner;
    log_ = log;
    // The native attributes are fetched only when none were passed in and a file handle is open.
    attrs_ = attrs != null ? attrs : new InodeAttributes();
    if (attrs == null && filePtr != 0) {
      MapRClient.getAttrs(clntPtr, filePtr, attrs_);
    }
    // Stamped even on passed-in attributes, so attrs_ always carries this inode's handle.
    attrs_.filePtr = filePtr;
    if (owner instanceof MapRHTable) {
      tables.add(this);
    }
  }

  /** Keeps n direct pages ready for writers. */
  public static void allocWriteBuffers(int n) {
    // Counts from the pool's current size, so a pool already holding n or more pages gets none
    // added.
    for (int i = pagePool.size(); i < n; i++) {
      pagePool.add(new Page(0, true));
    }
  }

  static InodeAttributes openFid(long clntPtr, String fid, String file, long[] ips, ErrorValue err) {
    return natives.openFid(clntPtr, fid, file, ips, err);
  }

  public String filename() {
    return filename_;
  }

  public InodeAttributes attrs() {
    return attrs_;
  }

  // ---- files ----

  public Page allocatePage(long pos) {
    Page p = pagePool.poll();
    if (p == null) p = new Page(0, true);
    // The page is reset to the page number holding pos, that is pos shifted right by LogPageSize.
    p.reset(pos >> MapRClient.LogPageSize);
    return p;
  }

  /** Writes the valid bytes of a page the writer is done with and gives the page back. */
  public void releaseDirty(Page p) throws IOException {
    try {
      // A page with no valid bytes goes straight back to the pool without a write.
      if (p.validLen > 0) {
        int r = MapRClient.writeRPC(clntPtr_, filePtr_, new Page[] {p}, 0, false);
        // The native call returns a negated errno on failure, so -r is the error number.
        if (r < 0) {
          throw new IOException("Write failed for file: " + filename_ + ", error: "
              + Errno.toString(-r) + " (" + -r + ")");
        }
      }
    } finally {
      // In finally, the page returns to the pool even when the write fails, so the caller must not
      // keep using it.
      pagePool.add(p);
    }
  }

  /** Makes what was written up to pos durable. */
  public void syncUpto(long pos) throws IOException {
    // An empty page array with the sync flag set writes nothing new and only asks for durability
    // up to pos.
    int r = MapRClient.writeRPC(clntPtr_, filePtr_, new Page[0], pos, true);
    if (r < 0) {
      throw new IOException("Sync failed for file: " + filename_ + ", error: " + Errno.toString(-r));
    }
  }

  /** Fills the pages from the file; returns the bytes read. */
  public int read(Page[] pages) throws IOException {
    ErrorValue err = new ErrorValue();
    long[] mtime = new long[1];
    // The length asked for is the full capacity of the pages passed, so a short file yields fewer
    // bytes than that.
    int r = MapRClient.readRPC(clntPtr_, filePtr_, pages, null, pages.length * MapRClient.PageSize,
        0, 0, mtime, null, err, attrs_);
    if (r < 0) {
      throw new IOException("Read failed for file: " + filename_ + ", error: " + Errno.toString(-r)
          + " (" + -r + ")");
    }
    return r;
  }

  /** The file's size. */
  public long eof() throws IOException {
    // Besides returning the size, this call refreshes attrs_; a negative result is a negated
    // errno.
    long size = MapRClient.getAttrs(clntPtr_, filePtr_, attrs_);
    if (size < 0) {
      throw new IOException("Getattr failed for file: " + filename_ + ", error: " + Errno.toString((int) -size));
    }
    return size;
  }

  public void adviseFile(int advice, long offset, long len) throws IOException {
    int r = MapRClient.adviseFile(clntPtr_, filePtr_, advice, offset, len);
    // Unlike the other calls, this one returns the error number itself, not its negation.
    if (r != 0) {
      throw new IOException("adviseFile failed for file: " + filename_ + ", error: " + Errno.toString(r));
    }
  }

  public String getFidStr() {
    return attrs_.toString();
  }

  public long[] getFidServers() {
    return MapRClient.getFidServers(clntPtr_, 1);
  }

  public long getChunkSize() {
    return attrs_.chunksize;
  }

  public synchronized void close() throws IOException {
    if (filePtr_ != 0) {
      // Buffered async puts are applied before the handle goes, since nothing could apply them
      // afterwards.
      if (!bufferedPuts_.isEmpty()) flushPuts();
      tables.remove(this);
      MapRClient.closeFile(clntPtr_, filePtr_);
      // Zeroing the handle makes a second close do nothing and makes later table calls fail in
      // checkTable.
      filePtr_ = 0;
    }
  }

  // ---- tables: rows as stored by the native client ----

  private static native byte[] rowGet(long clntPtr, long tablePtr, byte[] key);

  private static native int rowPut(long clntPtr, long tablePtr, byte[] key, byte[] body);

  private static native int rowDelete(long clntPtr, long tablePtr, byte[] key);

  /** Up to max rows from start (inclusive) to stop (exclusive, empty for the end): key, body, key, body ... */
  private static native byte[][] rowScan(long clntPtr, long tablePtr, byte[] start, byte[] stop, int max);

  /** family id -> qualifier -> timestamp (newest first) -> [delete mark, value] */
  private static TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>> decode(byte[] body) {
    TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>> row =
        new TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>>();
    // A null body or one too short for the family count decodes to an empty row, which is how a
    // missing row reads.
    if (body == null || body.length < 4) return row;
    ByteBuffer b = ByteBuffer.wrap(body);
    int nf = b.getInt();
    for (int f = 0; f < nf; f++) {
      TreeMap<byte[], TreeMap<Long, byte[]>> fam = new TreeMap<byte[], TreeMap<Long, byte[]>>(BYTES);
      row.put(b.getInt(), fam);
      int nc = b.getInt();
      for (int c = 0; c < nc; c++) {
        byte[] q = new byte[b.getInt()];
        b.get(q);
        // Newest first, so firstEntry is the current value and pollLastEntry drops the oldest.
        TreeMap<Long, byte[]> vers = new TreeMap<Long, byte[]>(java.util.Collections.reverseOrder());
        fam.put(q, vers);
        int nv = b.getInt();
        for (int v = 0; v < nv; v++) {
          long ts = b.getLong();
          byte del = b.get();
          // Each stored value carries the delete mark at index 0 and the value bytes after it:
          // value "ab" with mark 0 becomes {0, 'a', 'b'}.
          byte[] val = new byte[b.getInt() + 1];
          val[0] = del;
          b.get(val, 1, val.length - 1);
          vers.put(ts, val);
        }
      }
    }
    return row;
  }

  /** The body of the cells of the wanted families within [minTs, maxTs), at most maxVersions each. */
  private static byte[] encode(TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>> row,
                               int[] families, int maxVersions, long minTs, long maxTs) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      List<Integer> fams = new ArrayList<Integer>();
      // A null families array selects every family in the row.
      for (Integer f : row.keySet()) {
        if (families == null || contains(families, f)) fams.add(f);
      }
      out.writeInt(fams.size());
      for (Integer f : fams) {
        out.writeInt(f);
        // The column count covers every column, even ones whose versions the filter below removes,
        // which are written with a version count of 0.
        out.writeInt(row.get(f).size());
        for (Map.Entry<byte[], TreeMap<Long, byte[]>> col : row.get(f).entrySet()) {
          out.writeInt(col.getKey().length);
          out.write(col.getKey());
          List<Map.Entry<Long, byte[]>> vs = new ArrayList<Map.Entry<Long, byte[]>>();
          for (Map.Entry<Long, byte[]> v : col.getValue().entrySet()) {
            // Versions come newest first, so this keeps the newest maxVersions inside [minTs,
            // maxTs). For example versions 30, 20, 10 with minTs 15 and maxTs 30 keep only 20.
            if (v.getKey() >= minTs && v.getKey() < maxTs && vs.size() < maxVersions) vs.add(v);
          }
          out.writeInt(vs.size());
          for (Map.Entry<Long, byte[]> v : vs) {
            out.writeLong(v.getKey());
            out.writeByte(v.getValue()[0]);
            out.writeInt(v.getValue().length - 1);
            out.write(v.getValue(), 1, v.getValue().length - 1);
          }
        }
      }
      out.flush();
      return bos.toByteArray();
    } catch (IOException e) {
      // Writing to an in-memory stream is not expected to fail, so any IOException is rethrown
      // unchecked.
      throw new IllegalStateException(e);
    }
  }

  private static boolean contains(int[] a, int v) {
    for (int x : a) if (x == v) return true;
    return false;
  }

  private void checkTable() throws IOException {
    if (filePtr_ == 0) throw new IOException("table " + filename_ + " is closed");
  }

  private TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>> readRow(byte[] key) {
    return decode(rowGet(clntPtr_, filePtr_, key));
  }

  private void writeRow(byte[] key, TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>> row)
      throws IOException {
    int maxVersions = MapRConstants.RowConstants.DEFAULT_MAX_VERSIONS;
    for (TreeMap<byte[], TreeMap<Long, byte[]>> fam : row.values()) {
      for (TreeMap<Long, byte[]> vers : fam.values()) {
        while (vers.size() > maxVersions) vers.pollLastEntry();
      }
    }
    // A row with nothing left is deleted instead of written; ENOENT from that delete is accepted
    // because the row is then already absent.
    int e = row.isEmpty() ? rowDelete(clntPtr_, filePtr_, key)
                          : rowPut(clntPtr_, filePtr_, key, encode(row, null, Integer.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE));
    if (e != 0 && !(row.isEmpty() && e == Errno.ENOENT)) {
      throw new IOException("Update of row failed in table " + filename_ + ", error: " + Errno.toString(e));
    }
  }

  /** Applies one put or delete to its row. */
  private synchronized void apply(MapRPut p) throws IOException {
    if (p.type == MapRConstants.PutConstants.TYPE_DELETE_ROW
        || p.type == MapRConstants.PutConstants.TYPE_DELETE_ROW_ASYNC) {
      // Whole-row deletes skip the read and write an empty row, which writeRow turns into
      // rowDelete.
      writeRow(p.key, new TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>>());
      return;
    }
    boolean isDelete = (p.type & MapRConstants.PutConstants.TYPE_ISDELETE_MASK) != 0;
    TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>> row = readRow(p.key);
    // All default-stamped cells of one put get this same timestamp.
    long now = System.currentTimeMillis();
    // keyvals is flat across families and cellsPerFamily gives each family's share: with {2, 1},
    // family 0 takes cells 0 and 1 and family 1 takes cell 2.
    int cell = 0;
    for (int f = 0; f < p.numFamilies; f++) {
      TreeMap<byte[], TreeMap<Long, byte[]>> fam = row.get(p.families[f]);
      if (fam == null && !isDelete) {
        fam = new TreeMap<byte[], TreeMap<Long, byte[]>>(BYTES);
        row.put(p.families[f], fam);
      }
      for (int c = 0; c < p.cellsPerFamily[f]; c++, cell++) {
        MapRKeyValue kv = p.keyvals[cell];
        if (isDelete) {
          // Deleting from a family the row lacks changes nothing.
          if (fam == null) continue;
          // A null or empty qualifier deletes the whole family; otherwise every version of the
          // named column goes.
          if (kv.qualifier == null || kv.qualifier.length == 0) row.remove(p.families[f]);
          else fam.remove(kv.qualifier);
          continue;
        }
        TreeMap<Long, byte[]> vers = fam.get(kv.qualifier);
        if (vers == null) {
          vers = new TreeMap<Long, byte[]>(java.util.Collections.reverseOrder());
          fam.put(kv.qualifier, vers);
        }
        // Index 0 is left as 0, the not-deleted mark, and the value is copied after it.
        byte[] v = new byte[kv.value.length + 1];
        System.arraycopy(kv.value, 0, v, 1, kv.value.length);
        // A put at a timestamp that already exists replaces that version.
        vers.put(kv.timestamp == MapRConstants.RowConstants.DEFAULT_MAX_STAMP ? now : kv.timestamp, v);
      }
      // Families left empty are dropped so encode does not write them, and a row left with nothing
      // is deleted by writeRow.
      if (fam != null && fam.isEmpty()) row.remove(p.families[f]);
    }
    writeRow(p.key, row);
  }

  private void applyAll(MapRPut[] puts) throws IOException {
    // Every put gets a status and done even after an earlier one fails; only the last failure is
    // rethrown, after all are done.
    IOException failed = null;
    for (MapRPut p : puts) {
      try {
        apply(p);
        p.status = 0;
      } catch (IOException e) {
        p.status = Errno.EIO;
        failed = e;
      }
    }
    for (MapRPut p : puts) {
      p.done();
    }
    if (failed != null) throw failed;
  }

  /** Async puts wait in the buffer until flushPuts; the others are applied at once. */
  public void put(MapRPut[] puts) throws IOException {
    checkTable();
    List<MapRPut> now = new ArrayList<MapRPut>();
    // The buffer has its own lock, so buffering does not wait on the inode lock held by apply.
    synchronized (bufferedPuts_) {
      for (MapRPut p : puts) {
        if (p.type == MapRConstants.PutConstants.TYPE_PUT_ROW_ASYNC) bufferedPuts_.add(p);
        else now.add(p);
      }
    }
    applyAll(now.toArray(new MapRPut[0]));
  }

  public void syncPut(MapRPut[] puts, boolean shouldBlock) throws IOException {
    checkTable();
    // Buffered puts land first, so they are ordered before the ones passed here.
    flushPuts();
    applyAll(puts);
  }

  public synchronized void flushPuts() {
    MapRPut[] puts;
    synchronized (bufferedPuts_) {
      // The buffer is copied and cleared under its lock, then applied outside it so new async puts
      // are not held up.
      puts = bufferedPuts_.toArray(new MapRPut[0]);
      bufferedPuts_.clear();
    }
    if (puts.length == 0) return;
    try {
      applyAll(puts);
    } catch (IOException e) {
      // Failures are logged, not thrown; applyAll has already set the failed puts' status to EIO.
      log_.error("Flush of puts to table " + filename_ + " failed: " + e.getMessage());
    }
  }

  static void flushAllTables() {
    for (Inode t : tables) {
      t.flushPuts();
    }
  }

  public void removeFromTables() {
    tables.remove(this);
  }

  public void delete(MapRPut[] puts) throws IOException {
    checkTable();
    // Same path as syncPut: the put's type decides what apply deletes.
    flushPuts();
    applyAll(puts);
  }

  public void get(MapRGet[] gets, boolean shouldFlush) throws IOException {
    checkTable();
    if (shouldFlush) flushPuts();
    for (MapRGet g : gets) {
      // Gets see every timestamp; only the families and maxVersions of each get narrow the body.
      byte[] body = encode(readRow(g.key), g.families, g.maxVersions, Long.MIN_VALUE, Long.MAX_VALUE);
      MapRResult r = new MapRResult();
      r.setRow(g.key, body);
      g.result = r;
      g.length = r.length;
    }
  }

  public synchronized void increment(MapRIncrement incr, boolean shouldFlush) throws IOException {
    checkTable();
    if (shouldFlush) flushPuts();
    TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>> row = readRow(incr.key);
    TreeMap<byte[], TreeMap<Long, byte[]>> fam = row.get(incr.family);
    // A missing family or column starts from 0: incrementing an absent column by 3 stores 3.
    if (fam == null) {
      fam = new TreeMap<byte[], TreeMap<Long, byte[]>>(BYTES);
      row.put(incr.family, fam);
    }
    long now = System.currentTimeMillis();
    for (int i = 0; i < incr.qualifiers.length; i++) {
      TreeMap<Long, byte[]> vers = fam.get(incr.qualifiers[i]);
      long cur = 0;
      if (vers != null && !vers.isEmpty()) {
        byte[] v = vers.firstEntry().getValue();
        // 9 is the 8-byte long plus the delete mark at index 0.
        if (v.length != 9) {
          throw new IOException("Value to increment is not 8 bytes long in table " + filename_);
        }
        cur = ByteBuffer.wrap(v, 1, 8).getLong();
      } else {
        vers = new TreeMap<Long, byte[]>(java.util.Collections.reverseOrder());
        fam.put(incr.qualifiers[i], vers);
      }
      byte[] nv = new byte[9];
      ByteBuffer.wrap(nv, 1, 8).putLong(cur + incr.amounts[i]);
      // The sum is written as a new version at the current time, so the previous value stays as an
      // older version until trimmed.
      vers.put(now, nv);
    }
    writeRow(incr.key, row);
  }

  /** The current value of the column (null: the column must be absent). */
  private byte[] current(byte[] row, boolean useCf, int familyId, byte[] qualifier) {
    TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>> r = readRow(row);
    // Without a column family the check sees no value, so only a null expected value can match.
    if (!useCf) return null;
    TreeMap<byte[], TreeMap<Long, byte[]>> fam = r.get(familyId);
    // A null qualifier is looked up as the empty qualifier.
    TreeMap<Long, byte[]> vers = fam == null ? null : fam.get(qualifier == null ? new byte[0] : qualifier);
    if (vers == null || vers.isEmpty()) return null;
    byte[] v = vers.firstEntry().getValue();
    return Arrays.copyOfRange(v, 1, v.length);
  }

  public synchronized boolean checkAndPut(byte[] row, boolean useCf, int familyId, byte[] qualifier,
                                          byte[] value, MapRPut mput, boolean shouldFlush) throws IOException {
    checkTable();
    if (shouldFlush) flushPuts();
    byte[] cur = current(row, useCf, familyId, qualifier);
    // A null expected value needs the column absent; otherwise the current value must equal it
    // byte for byte.
    if (value == null ? cur != null : cur == null || !Arrays.equals(cur, value)) return false;
    applyAll(new MapRPut[] {mput});
    return true;
  }

  public synchronized boolean checkAndDelete(byte[] row, boolean useCf, int familyId, byte[] qualifier,
                                             byte[] value, MapRPut mput, boolean shouldFlush) throws IOException {
    // The put's type decides whether a delete or a put is applied once the check passes.
    return checkAndPut(row, useCf, familyId, qualifier, value, mput, shouldFlush);
  }

  /** Appends each cell's value to the column's current value. */
  public synchronized void append(MapRPut mput, boolean needResult, boolean shouldFlush) throws IOException {
    checkTable();
    if (shouldFlush) flushPuts();
    TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>> row = readRow(mput.key);
    int cell = 0;
    for (int f = 0; f < mput.numFamilies; f++) {
      for (int c = 0; c < mput.cellsPerFamily[f]; c++, cell++) {
        MapRKeyValue kv = mput.keyvals[cell];
        TreeMap<byte[], TreeMap<Long, byte[]>> fam = row.get(mput.families[f]);
        TreeMap<Long, byte[]> vers = fam == null ? null : fam.get(kv.qualifier);
        if (vers != null && !vers.isEmpty()) {
          byte[] old = vers.firstEntry().getValue();
          // The stored bytes keep the mark at index 0, so the old value without its mark plus the
          // new bytes make the result. For example stored {0, 'a', 'b'} with cell value "c" gives
          // "abc".
          byte[] v = Arrays.copyOf(old, old.length + kv.value.length);
          System.arraycopy(kv.value, 0, v, old.length, kv.value.length);
          // The caller's cell is changed in place and then applied as an ordinary put; a column
          // with no value keeps the cell's value as given.
          kv.value = Arrays.copyOfRange(v, 1, v.length);
        }
      }
    }
    applyAll(new MapRPut[] {mput});
  }

  public long getScanner(MapRScan scan) throws IOException {
    checkTable();
    // Flushing first lets the scan see buffered async puts.
    flushPuts();
    long id = scannerIds.getAndIncrement();
    synchronized (scanners_) {
      scanners_.put(id, scan);
      // An empty start key means the start of the table.
      scannerNext_.put(id, scan.startRow == null ? new byte[0] : scan.startRow);
    }
    return id;
  }

  /** Fills results with the next rows; the ones past the end are left with length 0. */
  public void scanNext(long scannerId, int n, MapRResult[] results) throws IOException {
    checkTable();
    MapRScan scan;
    byte[] next;
    synchronized (scanners_) {
      scan = scanners_.get(scannerId);
      next = scannerNext_.get(scannerId);
    }
    if (scan == null) throw new IOException("No scanner " + scannerId + " on table " + filename_);
    // A null next key means an earlier call reached the end, so later calls leave the results
    // untouched.
    if (next == null) return;
    byte[][] rows = rowScan(clntPtr_, filePtr_, next, scan.stopRow == null ? new byte[0] : scan.stopRow, n);
    if (rows == null) throw new IOException("Scan of table " + filename_ + " failed");
    int i = 0;
    // rows alternates key and body, so i counts rows and the body is re-encoded with the scan's
    // family, version and time filters.
    for (; i * 2 < rows.length; i++) {
      results[i].setRow(rows[2 * i], encode(decode(rows[2 * i + 1]), scan.families, scan.maxVersions,
          scan.minStamp, scan.maxStamp));
    }
    synchronized (scanners_) {
      // Fewer rows than asked means the end was reached.
      if (i < n) scannerNext_.put(scannerId, null);
      else {
        byte[] last = rows[2 * (i - 1)];
        // The next scan starts at the last key with a 0x00 byte added, the smallest key after it:
        // {0x61} gives {0x61, 0x00}.
        scannerNext_.put(scannerId, Arrays.copyOf(last, last.length + 1));
      }
    }
  }

  public void closeScanner(long scannerId) throws IOException {
    synchronized (scanners_) {
      scanners_.remove(scannerId);
      scannerNext_.remove(scannerId);
    }
  }

  /** Results are plain Java arrays here: nothing is held for the scanner between calls. */
  public void scannerReleaseTempMemory(long scannerId) {
  }

  /** Results are plain Java arrays here: no native arena is handed out. */
  public void freeArena(long arenaAddr) {
  }

  /** The table's column families (a ColumnFamilyScanResponse) when newer than version, else null. */
  public byte[] getSchema(long version) throws IOException {
    ErrorValue err = new ErrorValue();
    byte[] s = natives.listcolumnfamily(clntPtr_, filename_, err);
    if (s == null) {
      throw new IOException("Reading the column families of " + filename_ + " failed, error: " + Errno.toString(err.error));
    }
    // The bytes are returned only when the version differs from the one the caller holds.
    return Dbserver.ColumnFamilyScanResponse.parseFrom(s).getVersion() == version ? null : s;
  }

  private Dbserver.ColumnFamilyScanResponse families(ErrorValue err) throws IOException {
    byte[] s = natives.listcolumnfamily(clntPtr_, filename_, err);
    // A null result leaves the native error in err for the caller.
    return s == null ? null : Dbserver.ColumnFamilyScanResponse.parseFrom(s);
  }

  public String getFamilyName(int id, ErrorValue err) throws IOException {
    Dbserver.ColumnFamilyScanResponse r = families(err);
    if (r != null) {
      for (Dbserver.SchemaFamily sf : r.getSfListList()) if (sf.getId() == id) return sf.getName();
      // The list was read but had no match, so ENOENT is reported along with the null result.
      err.error = Errno.ENOENT;
    }
    return null;
  }

  public int getFamilyId(String name, ErrorValue err) throws IOException {
    Dbserver.ColumnFamilyScanResponse r = families(err);
    if (r != null) {
      for (Dbserver.SchemaFamily sf : r.getSfListList()) if (sf.getName().equals(name)) return sf.getId();
      // As in getFamilyName, ENOENT marks a name not found, returned as -1.
      err.error = Errno.ENOENT;
    }
    return -1;
  }
}

package com.galvitor.fs;

import com.google.protobuf.ByteString;
import com.galvitor.fs.cldb.KvStoreFactory;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.Operation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A table at a path: rows under byte keys, each with named columns of one column family. Put and
 * Get with a single value use the default column named at Init.
 *
 * The table is a key-value store (VarKey) on the file server that the CLDB's KvStoreClient
 * reaches (KvStoreFactory), under the table's path in that store's namespace; Init creates it and
 * its parent directories when missing. A row is one value there: its columns, encoded by
 * encodeRow. Changing some columns of a row reads the row and writes it back whole, under this
 * object's lock.
 */
public class MapRDbUtils {
  private static final Logger LOG = LogManager.getLogger(MapRDbUtils.class);

  private String tablePath;
  private String defaultColumn;
  private KvStore<ByteString> table;
  private KvStoreClient clnt;

  public MapRDbUtils() {
  }

  private static KvStoreClient client() throws IOException {
    KvStoreClient c = KvStoreFactory.getInstance().getKvClnt();
    if (c == null) {
      throw new IOException("no connection to the table store yet");
    }
    return c;
  }

  private static KvStore<ByteString> newTable(KvStoreClient c) {
    KvStore<ByteString> t = new KvStore<ByteString>(c, c.getCredentials());
    t.setVarKeyType(ByteString.class.getName());
    return t;
  }

  /** Whether a table exists at path. */
  public static boolean isDbCreated(String path) throws IOException {
    int status = newTable(client()).open(path);
    if (status != 0 && status != 2) {
      throw new IOException("lookup of table " + path + " failed with status " + status);
    }
    return status == 0;
  }

  /**
   * Opens the table at path, creating it when missing.
   * @param cf the column family the columns belong to (a table here has that one family)
   * @param column the default column
   */
  public synchronized void Init(String path, String cf, String column) throws IOException {
    KvStoreClient c = client();
    KvStore<ByteString> t = newTable(c);
    int status = t.open(path);
    if (status == 2) {
      status = t.create(path, Common.FSKeyType.VarKey);
      if (status == 0 || status == 17) {
        status = t.open(path);
      }
      if (status == 0) {
        LOG.info("Init: created table {}", path);
      }
    }
    if (status != 0) {
      throw new IOException("open of table " + path + " failed with status " + status);
    }
    this.clnt = c;
    this.table = t;
    this.tablePath = path;
    this.defaultColumn = column;
  }

  String getTablePath() {
    return tablePath;
  }

  private KvStore<ByteString> table() throws IOException {
    if (table == null) {
      throw new IOException("table not opened: Init was not called or failed");
    }
    return table;
  }

  static byte[] encodeRow(Map<String, byte[]> columns) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(columns.size());
    for (Map.Entry<String, byte[]> e : columns.entrySet()) {
      out.writeUTF(e.getKey());
      out.writeInt(e.getValue().length);
      out.write(e.getValue());
    }
    out.flush();
    return bytes.toByteArray();
  }

  static Map<String, byte[]> decodeRow(byte[] row) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(row));
    int n = in.readInt();
    Map<String, byte[]> columns = new TreeMap<String, byte[]>();
    for (int i = 0; i < n; i++) {
      String name = in.readUTF();
      byte[] value = new byte[in.readInt()];
      in.readFully(value);
      columns.put(name, value);
    }
    return columns;
  }

  /** The row's columns, null when there is no row. */
  private Map<String, byte[]> readRow(byte[] key) throws IOException {
    byte[] row;
    try {
      row = table().lookup(ByteString.copyFrom(key));
    } catch (KvStoreException e) {
      throw new IOException("get from " + tablePath + " failed", e);
    }
    return row == null ? null : decodeRow(row);
  }

  /** Stores the row, or deletes it when it has no column left. */
  private void writeRow(byte[] key, Map<String, byte[]> columns) throws IOException {
    Operation op = new Operation(clnt, clnt.getCredentials());
    Fileserver.KvStoreKey k = Fileserver.KvStoreKey.newBuilder()
        .setType(Common.FSKeyType.VarKey).setVarKey(ByteString.copyFrom(key)).build();
    if (columns.isEmpty()) {
      op.delete(table(), k);
    } else {
      op.insert(table(), k, ByteString.copyFrom(encodeRow(columns)));
    }
    int status;
    try {
      status = op.apply();
    } catch (KvStoreException e) {
      throw new IOException("write to " + tablePath + " failed", e);
    }
    if (status != 0) {
      throw new IOException("write to " + tablePath + " failed with status " + status);
    }
  }

  /** Sets the default column of the row. */
  public void Put(byte[] key, byte[] value) throws IOException {
    Map<String, byte[]> columns = new TreeMap<String, byte[]>();
    columns.put(defaultColumn, value);
    Put(key, columns, null);
  }

  /** Sets the given columns of the row; its other columns stay. */
  public void Put(byte[] key, Map<String, byte[]> columns) throws IOException {
    Put(key, columns, null);
  }

  /** Sets the columns of insColumns and removes those of delColumns, in one write. */
  public synchronized void Put(byte[] key, Map<String, byte[]> insColumns, List<String> delColumns)
      throws IOException {
    Map<String, byte[]> row = readRow(key);
    if (row == null) {
      row = new TreeMap<String, byte[]>();
    }
    if (delColumns != null) {
      for (String c : delColumns) {
        row.remove(c);
      }
    }
    row.putAll(insColumns);
    writeRow(key, row);
  }

  /** The default column's value, null when the row or the column is missing. */
  public synchronized byte[] Get(byte[] key) throws IOException {
    Map<String, byte[]> row = readRow(key);
    return row == null ? null : row.get(defaultColumn);
  }

  /** Every column of the row, null when there is no row. */
  public synchronized Map<String, byte[]> MultiColumnGet(byte[] key) throws IOException {
    return readRow(key);
  }

  public synchronized boolean Exist(byte[] key) throws IOException {
    try {
      return table().exists(ByteString.copyFrom(key));
    } catch (KvStoreException e) {
      throw new IOException("lookup in " + tablePath + " failed", e);
    }
  }

  /** Deletes the row. */
  public synchronized void Delete(byte[] key) throws IOException {
    writeRow(key, new TreeMap<String, byte[]>());
  }

  /** Deletes one column of the row (the row too when no column is left). */
  public synchronized void Delete(byte[] key, String column) throws IOException {
    Map<String, byte[]> row = readRow(key);
    if (row == null || row.remove(column) == null) {
      return;
    }
    writeRow(key, row);
  }

  public MapRDbResultScanner getScanner(byte[] startKey, byte[] stopKey) throws IOException {
    return getScanner(startKey, stopKey, false);
  }

  /**
   * Rows from startKey (included) to stopKey (excluded); null for either means from the first or
   * to the last row.
   * @param keysOnly true to fetch only the keys of the rows
   */
  public synchronized MapRDbResultScanner getScanner(byte[] startKey, byte[] stopKey, boolean keysOnly)
      throws IOException {
    KvStore<ByteString> t = table();
    ByteString start = startKey == null ? ByteString.EMPTY : ByteString.copyFrom(startKey);
    ByteString stop = stopKey == null ? null : ByteString.copyFrom(stopKey);
    try {
      ByteString end = stop;
      if (end == null) {
        Fileserver.KvStoreKey max = t.getMaxKey();
        if (max == null) {
          return new MapRDbResultScanner(this, null, null);
        }
        end = max.getVarKey();
      }
      return new MapRDbResultScanner(this, t.getScanner(start, end, keysOnly), stop);
    } catch (KvStoreException e) {
      throw new IOException("scan of " + tablePath + " failed", e);
    }
  }

  MapRDbKeyValue toKeyValue(Fileserver.KvMsg m, boolean defaultColumnOnly) throws IOException {
    Map<String, byte[]> columns = m.hasValue() ? decodeRow(m.getValue().toByteArray())
        : new TreeMap<String, byte[]>();
    return new MapRDbKeyValue(defaultColumnOnly, m.getKey().getVarKey().toByteArray(),
                              columns.get(defaultColumn), columns);
  }
}

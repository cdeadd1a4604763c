package com.galvitor.db.tests.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.scan.ScanStats;
import com.galvitor.fs.AceHelper;
import com.galvitor.fs.FSTests;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.CFPermissions;
import com.galvitor.fs.utils.ssh.RunCommand;
import com.galvitor.fs.utils.ssh.TestCluster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.DocumentStream;
import org.ojai.store.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test utility that helps to perform actions such as get/creating tables, indexes.
 */
public class DBTests extends FSTests {

  private static final Logger _logger = LoggerFactory.getLogger(DBTests.class);

  /**
   * Default bound of 60 seconds for the row-count and index-flush waits.
   */
  private static final long DEFAULT_WAIT_MILLIS = 60000L;

  /**
   * Fixed 12-second pause used by waitForSchemaUpdate.
   */
  private static final long DEFAULT_WAIT_FOR_SCHEMA_UPDATE_MILLIS = 12000L;

  /** Normalize the line separator. */
  static {
    // Set once when the class loads. It is JVM-wide, and only code that reads the property after
    // this point sees "\n".
    System.setProperty("line.separator", "\n");
  }

  /**
   * One mapper is shared by every caller of mapper().
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  public static ObjectMapper mapper() {
    return objectMapper;
  } // mapper

  private static volatile AdminImpl admin_;


  /**
   * Created once per JVM from getConf() at the first call. Later changes to the configuration do
   * not reach this instance.
   */
  public static synchronized AdminImpl admin() throws IOException {
    if (admin_ == null) {
      admin_ = (AdminImpl) MapRDBImpl.newAdmin(getConf());
    }
    return admin_;
  } // admin

  public static boolean tableExists(String table) throws IOException {
    Path tablePath = getTablePath(table);
    return maprfs().exists(tablePath);
  }

  public static String getFullPath(String tableName) {
    Path tablePath = getTablePath(tableName);
    return tablePath.toString();
  }

  public static Table getTable(String table) throws IOException {
    Path tablePath = getTablePath(table);
    return MapRDBImpl.getTable(tablePath);
  }

  public static Table createTable(String table) throws IOException {
    Path tablePath = getTablePath(table);
    return admin().createTable(tablePath);
  }

  /**
   * Any existing table at the path is deleted first, so its data and families are lost.
   */
  public static Table createOrReplaceTable(String table) throws IOException {
    Path tablePath = getTablePath(table);
    if (maprfs().exists(tablePath)) {
      _logger.info("Table {} exists, deleting.", tablePath);
      maprfs().delete(tablePath);
    }

    _logger.info("Creating table {}.", tablePath);
    return admin().createTable(tablePath);
  } // createOrReplaceTable

  public static Table createOrReplaceTable(String tableName, boolean autoSplit) throws IOException {
    Path tablePath = getTablePath(tableName);
    if (maprfs().exists(tablePath)) {
      _logger.info("Table {} exists, deleting.", tablePath);
      maprfs().delete(tablePath);
    }

    _logger.info("Creating table {}.", tablePath);
    TableDescriptor desc = MapRDBImpl.newTableDescriptor(tablePath).setAutoSplit(autoSplit);
    return admin().createTable(desc);
  } // createOrReplaceTable

  public static Table createOrReplaceTable(String table, String... splitKeys) throws IOException {
    Path tablePath = getTablePath(table);
    if (maprfs().exists(tablePath)) {
      _logger.info("Table {} exists, deleting.", tablePath);
      maprfs().delete(tablePath);
    }

    _logger.info("Creating table {}.", tablePath);
    return admin().createTable(MapRDBImpl.newTableDescriptor(tablePath), splitKeys);
  } // createOrReplaceTable

  public static Table createOrReplaceTable(String table, Map<String, String> cfPath, String[] splitKeys)
      throws IOException {
    Path tablePath = getTablePath(table);
    if (maprfs().exists(tablePath)) {
      _logger.info("Table {} exists, deleting.", tablePath);
      maprfs().delete(tablePath);
    }

    _logger.info("Creating table {}.)", tablePath);
    TableDescriptor desc = MapRDBImpl.newTableDescriptor(tablePath);
    int familyCount = 0;
    for (Map.Entry<String, String> cf : cfPath.entrySet()) {
      // Before the first entry, the default family is added unless the map has a "default" key.
      // An empty map adds no families.
      if (familyCount++ == 0 && !cfPath.containsKey("default")) {
        desc.addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
        familyCount++;
      }
      desc.addFamily(MapRDBImpl.newFamilyDescriptor(cf.getKey(), cf.getValue()));
    }
    _logger.info("Creating table {}.", tablePath);
    return admin().createTable(desc, splitKeys);
  } // createOrReplaceTable

  public static Table createOrReplaceTable(String table, Map<String, String> cfPath) throws IOException {
    Path tablePath = getTablePath(table);
    if (maprfs().exists(tablePath)) {
      _logger.info("Table {} exists, deleting.", tablePath);
      maprfs().delete(tablePath);
    }

    TableDescriptor desc = MapRDBImpl.newTableDescriptor(tablePath);
    int familyCount = 0;
    for (Map.Entry<String, String> cf : cfPath.entrySet()) {
      // Add the default family first unless a "default" family is given.
      if (familyCount++ == 0 && !cfPath.containsKey("default")) {
        desc.addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
        familyCount++;
      }

      desc.addFamily(MapRDBImpl.newFamilyDescriptor(cf.getKey(), cf.getValue()));
    }

    _logger.info("Creating table {}.", tablePath);
    return admin().createTable(desc);
  } // createOrReplaceTable

  public static Table createOrReplaceTable(String clusterPath, String table, Map<String, String> cfPathMap)
      throws IOException {
    // Drops one trailing slash so "/cl/" and "/cl" give the same root.
    clusterPath = clusterPath.endsWith("/") ? clusterPath.substring(0, clusterPath.length() - 1) : clusterPath;
    clusterPath = getTestRoot(clusterPath).toString();
    // Plain string concatenation with no separator added, so the table name has to bring its own
    // leading slash to land inside the root.
    Path tablePath = new Path(clusterPath + table);

    if (maprfs().exists(tablePath)) {
      _logger.info("Table {} exists, deleting.", tablePath);
      maprfs().delete(tablePath);
    }

    TableDescriptor desc = MapRDBImpl.newTableDescriptor(tablePath);
    int familyCount = 0;
    for (Map.Entry<String, String> cf : cfPathMap.entrySet()) {
      if (familyCount++ == 0 && !cfPathMap.containsKey("default")) {
        desc.addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
        familyCount++;
      }

      desc.addFamily(MapRDBImpl.newFamilyDescriptor(cf.getKey(), cf.getValue()));
    }

    _logger.info("Creating table {}.", tablePath);
    return admin().createTable(desc);
  } // createOrReplaceTable

  public static void rmdir(Path path) throws IOException {
    if (maprfs().exists(path)) {
      // Deletes recursively. A missing path is skipped.
      maprfs().delete(path, true);
    }
  } // rmdir

  public static void deleteTables(String... tables) throws IOException {
    for (String table : tables) {
      Path tablePath = getTablePath(table);
      // Missing tables are skipped, so the same call can be repeated.
      if (maprfs().exists(tablePath)) {
        _logger.info("Deleting table {}.", tablePath);
        maprfs().delete(tablePath);
      }
    }
  } // deleteTables

  public static void justDeleteTables(String... tables) throws IOException {
    for (String table : tables) {
      Path tablePath = getTablePath(table);
      _logger.info("Deleting table {}.", tablePath);
      // Deletes without an existence check. The delete result is ignored.
      maprfs().delete(tablePath);
    }
  } // justDeleteTables

  public static Path getTablePath(String table) {
    return new Path(getTestRoot(), fixTableName(table));
  }

  public static Path getTablePath(String clusterPath, String table) {
    // Drops one trailing slash so "/cl/" and "/cl" give the same root.
    clusterPath = clusterPath.endsWith("/") ? clusterPath.substring(0, clusterPath.length() - 1) : clusterPath;
    return new Path(getTestRoot(clusterPath), fixTableName(table));
  }

  public static String getNameWithoutPath(String tableName) {
    // "/a/b/t" gives "t". A trailing slash gives an empty name.
    int pos = tableName.lastIndexOf('/');
    if (pos < 0) {
      return tableName;
    }

    return tableName.substring(pos + 1);
  }

  private static String fixTableName(String table) {
    // A leading slash would make the child path absolute and drop the test root, so "/t" becomes
    // "./t" and still resolves under the test root.
    return table.startsWith("/") ? '.' + table : table;
  } // fixTableName

  public static void setFieldAce(Path tablePath, String family, String fieldName, Dbserver.DBAccessType accessType, String ace) throws IOException {
    // A new permissions object holding only this one column entry is passed for the family.
    CFPermissions cfPermissions = new CFPermissions(family);
    String permission = AceHelper.colPermissionMap.get(accessType);
    cfPermissions.addColPermission(fieldName, permission, ace);
    mapradmin().setFamilyPermissions(tablePath, family, cfPermissions);
  }

  public static void setCFAce(Path tablePath, String family, Dbserver.DBAccessType accessType, String ace) throws IOException {
    // A new permissions object holding only this one family entry is passed for the family.
    CFPermissions cfPermissions = new CFPermissions(family);
    String permission = AceHelper.cfPermissionMap.get(accessType);
    cfPermissions.addCFPermission(permission, ace);
    mapradmin().setFamilyPermissions(tablePath, family, cfPermissions);
  }

  /*
   * Execute a shell command and return output as a String object.
   */
  public static String ExecuteShellCmd(String cmd) throws Exception {
    StringBuffer output = new StringBuffer();

    try {
      Process p;

      // The command is split on whitespace and run without a shell, so
      // quotes, pipes and redirects are passed through literally.
      p = new ProcessBuilder(cmd.trim().split("\\s+"))
          .redirectError(ProcessBuilder.Redirect.INHERIT).start();
      // Only stdout is read, before waiting for the exit; stderr goes to this process's stderr.
      // Each line is printed with an extra newline, which gives a blank line after each, and is
      // appended with "\n".

      BufferedReader reader =
          new BufferedReader(new InputStreamReader(p.getInputStream()));

      String line = "";
      while ((line = reader.readLine()) != null) {
        System.out.println(line + "\n");
        output.append(line + "\n");
      }
      p.waitFor();

    } catch (Exception e) {
      _logger.error("Executing shell command " +  cmd + " failed: " + e.getMessage());
      throw e;
    }

    return output.toString();
  }

  /*
   * Execute a shell command and return its exit code.
   */
  public static int ExecuteShellCmdAndGetReturnCode(String cmd) throws Exception {
    StringBuffer output = new StringBuffer();

    try {
      Process p;

      p = new ProcessBuilder(cmd.trim().split("\\s+"))
          .redirectError(ProcessBuilder.Redirect.INHERIT).start();

      BufferedReader reader =
          new BufferedReader(new InputStreamReader(p.getInputStream()));

      String line = "";
      while ((line = reader.readLine()) != null) {
        System.out.println(line + "\n");
        output.append(line + "\n");
      }
      p.waitFor();
      // Only the exit status is returned. The stdout read above is printed and then discarded.
      int exitStatus = p.exitValue();
      return exitStatus;
    } catch (Exception e) {
      _logger.error("Executing shell command " +  cmd + " failed: " + e.getMessage());
      throw e;
    }

  }

  public static void EnableVolumeAuditing(String volume) throws Exception {
    String cmd = "maprcli volume audit -name " + volume + " -enabled true";
    _logger.info(cmd);
    String output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }
  }

  public static void DisableVolumeAuditing(String volume) throws Exception {
    String cmd = "maprcli volume audit -name " + volume + " -enabled false";
    _logger.info(cmd);
    String output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }
  }

  public static void EnableJSONTableAuditing(String tablePath) throws Exception {
    // Checked only when assertions are enabled with -ea. Otherwise a null path fails at split.
    assert((tablePath != null) && (!tablePath.isEmpty()));
    String[] tablePathDirs = tablePath.split("/");

    // Order: system volumes, then cluster-level audit, then data audit, then each directory on the
    // table path.
    EnableVolumeAuditing("mapr.cluster.root");
    EnableVolumeAuditing("mapr.tmp");

    // Enable cluster level DB auditing
    String cmd = "maprcli audit cluster -enabled true";
    _logger.info(cmd);
    String output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }

    // Enable all data auditing options
    cmd = "maprcli audit data -enabled true";
    _logger.info(cmd);
    output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }

    // Enable MapR-FS auditing on all directories starting from root volume till the table path
    String volPath = "";
    // Walks every prefix of the split path, so "/a/b/t" splits to ["", "a", "b", "t"] and auditing
    // is set on "/", "/a/", "/a/b/" and "/a/b/t" in that order, root first.
    for (int i = 0; i < tablePathDirs.length; i++)
    {
      volPath += tablePathDirs[i];
      if (i < (tablePathDirs.length - 1)) {
        volPath += "/";
      }
      cmd = "hadoop mfs -setaudit on " + volPath;
      _logger.info(cmd);
      output = ExecuteShellCmd(cmd);
      if (!output.isEmpty()) {
        _logger.info("Output: " + output);
      }
    }
  }

  public static void DisableJSONTableAuditing(String tablePath) throws Exception {
    assert((tablePath != null) && (!tablePath.isEmpty()));
    String[] tablePathDirs = tablePath.split("/");

    // Same order as enabling: volumes, cluster, data, then each directory prefix from the root
    // down to the table.
    DisableVolumeAuditing("mapr.cluster.root");
    DisableVolumeAuditing("mapr.tmp");

    // Disable cluster level DB auditing
    String cmd = "maprcli audit cluster -enabled false";
    _logger.info(cmd);
    String output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }

    // Disable all data auditing options
    cmd = "maprcli audit data -enabled false";
    _logger.info(cmd);
    output = ExecuteShellCmd(cmd);
    if (!output.isEmpty()) {
      _logger.info("Output: " + output);
    }

    // Disable MapR-FS auditing on all directories starting from root volume till the table path
    String volPath = "";
    for (int i = 0; i < tablePathDirs.length; i++)
    {
      volPath += tablePathDirs[i];
      if (i < (tablePathDirs.length - 1)) {
        volPath += "/";
      }

      cmd = "hadoop mfs -setaudit off " + volPath;
      _logger.info(cmd);
      output = ExecuteShellCmd(cmd);
      if (!output.isEmpty()) {
        _logger.info("Output: " + output);
      }
    }
  }


  // Checks that there are no active buckets and no pending bucket flushes
  private static boolean isBucketFlushComplete() {
    // Output, null stdout and any exception all count as "not complete", so a failing command
    // makes the caller poll until it times out.
    String cmd = "/opt/mapr/server/mrconfig dbinfo mem";
    try {
      RunCommand rc = TestCluster.runCommand(cmd);
      String local = rc.getStdOut();
      if (local == null)
        return false;
      local = local.trim();
      // Both counters must be zero in the same output.
      if ((local.contains("pendingBucketFlushes 0")) && (local.contains("numActiveBuckets 0")))
        return true;
      else
        return false;
    } catch (Exception e) {
      return false;
    }
  }

  public static void waitForBucketFlush() throws IOException {
    waitForBucketFlush(120000L); // two minutes
  }

  public static void waitForBucketFlush(long waitMillis) throws IOException {
    long endWaitMillis = System.currentTimeMillis() + waitMillis;
    // The do-while checks at least once, even with waitMillis 0. After that it polls once a
    // second. An interrupt is swallowed and polling goes on.
    do {
      if (isBucketFlushComplete()) {
        return;
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ignored) {
      }
    } while (endWaitMillis >= System.currentTimeMillis());

    throw new IOException(
        "waitForBucketFlush() did not succeed in the specified time: " + waitMillis);
  }

  /**
   * Wait until the row count reaches the minimum specified value.
   * @param tableName as table name
   * @param minRowCount as minimal expected row count
   * @throws IOException
   */
  public static void waitForRowCount(String tableName, long minRowCount) throws IOException {
    waitForRowCount(getTablePath(tableName), minRowCount);
  }

  /**
   * Wait until the row count reaches the minimum specified value.
   * @param tablePath as table path
   * @param minRowCount as minimal expected row count
   * @throws IOException
   */
  public static void waitForRowCount(Path tablePath, long minRowCount) throws IOException {
    waitForRowCount(tablePath, minRowCount, DEFAULT_WAIT_MILLIS);
  }

  /**
   * Wait until the row count reaches the minimum specified value.
   * @param tablePath as table path
   * @param minRowCount as minimal expected row count
   * @param waitMillis as maximal wait time (in ms)
   * @throws IOException
   */
  public static void waitForRowCount(Path tablePath, long minRowCount, long waitMillis) throws IOException {
    // flush the table and wait for the buckets to be flushed
    try (Table table = MapRDBImpl.getTable(tablePath)) {
      table.flush();
      waitForBucketFlush();
    }
    long endWaitMillis = System.currentTimeMillis() + waitMillis;
    do {
      // Polls every 100 ms until the count is at least minRowCount. A count already above the
      // target returns at once.
      long numRow = mapradmin().getNumRows(tablePath);
      if (numRow >= minRowCount) {
        return;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException ignored) {
      }
    } while (endWaitMillis >= System.currentTimeMillis());
    throw new IOException("waitForRowCount() did not succeed in the specified time: " + waitMillis);
  } // waitForRowCount

  /**
   * Wait until the row count in an index table reaches the minimum specified value.
   * @param tableName as table name
   * @param indexFid as index fid
   * @param minRowCount as minimal expected row count
   * @throws IOException
   */
  public static void waitForRowCount(
      String tableName, String indexFid, long minRowCount) throws IOException {
    waitForRowCount(getTablePath(tableName), indexFid, minRowCount);
  }

  /**
   * Wait until the row count in an index table reaches the minimum specified value.
   * @param tablePath as table path
   * @param indexFid as index fid
   * @param minRowCount as minimal expected row count
   * @throws IOException
   */
  public static void waitForRowCount(
      Path tablePath, String indexFid, long minRowCount) throws IOException {
    waitForRowCount(tablePath, indexFid, minRowCount, DEFAULT_WAIT_MILLIS);
  }

  /**
   * Wait until the row count in an index table reaches the minimum specified value.
   * @param tablePath as table path
   * @param indexFid as index fid
   * @param minRowCount as minimal expected row count
   * @param waitMillis as maximal wait time (in ms)
   * @throws IOException
   */
  public static void waitForRowCount(
      Path tablePath, String indexFid, long minRowCount, long waitMillis) throws IOException {
    // flush the table and wait for the buckets to be flushed
    try (Table table = MapRDBImpl.getTable(tablePath)) {
      table.flush();
      waitForBucketFlush();
    }
    long endWaitMillis = System.currentTimeMillis() + waitMillis;
    do {
      long numRow = mapradmin().getNumRows(tablePath, indexFid);
      if (numRow >= minRowCount) {
        return;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException ignored) {
      }
    } while (endWaitMillis >= System.currentTimeMillis());
    throw new IOException("waitForRowCount() did not succeed in the specified time: " + waitMillis);
  } // waitForRowCount

  public static void setTableStatsSendInterval(long sendMinutes) throws Exception {
    // The interval must be 1 to 60 minutes, both ends included. The check runs before any command
    // is sent.
    if (sendMinutes < 1 || sendMinutes > 60) {
      throw new IllegalArgumentException("send interval has to be between 1 and 60 minutes");
    }
    String cmd = "/opt/mapr/server/mrconfig set config enable.db.tablestats.sendinterval "
        + sendMinutes;
    RunCommand rc = TestCluster.runCommand(cmd);
    checkResult(rc);
  } // setTableStatsSendInterval

  /**
   * Wait until the estimated row count of the table's scan stats reaches the minimum specified value.
   * @param tablePath as table path
   * @param minRowCount as minimal expected row count
   * @param waitMillis as maximal wait time (in ms)
   * @throws Exception
   */
  public static void waitForRowCountFromNC(
      Path tablePath, long minRowCount, long waitMillis) throws Exception {
    // flush the table and wait for the buckets to be flushed
    try (Table table = MapRDBImpl.getTable(tablePath)) {
      table.flush();
      waitForBucketFlush();
    }
    long endWaitMillis = System.currentTimeMillis() + waitMillis;
    do {
      // The table is reopened on every poll and closed each time, so each check reads the meta
      // table's current scan stats. Polls run once a second.
      try (Table table = MapRDBImpl.getTable(tablePath)) {
        MetaTable metaTable = table.getMetaTable();
        ScanStats stats = metaTable.getScanStats();
        if (stats.getEstimatedNumRows() >= minRowCount) {
          return;
        }
      }

      try {
        Thread.sleep(1000);
      } catch (InterruptedException ignored) {
      }

    } while (endWaitMillis >= System.currentTimeMillis());
    throw new IOException("waitForRowCountFromNC() did not succeed in the specified time: " + waitMillis);
  } // waitForRowCountFromNC

  /**
   * Wait until all the index replicas have nothing pending.
   * @param tableName as table name
   * @throws IOException
   */
  public static void waitForIndexFlush(String tableName) throws IOException {
    waitForIndexFlush(getTablePath(tableName));
  }

  /**
   * Wait until all the index replicas have nothing pending.
   * @param tablePath as table path
   * @throws IOException
   */
  public static void waitForIndexFlush(Path tablePath) throws IOException {
    waitForIndexFlush(tablePath, DEFAULT_WAIT_MILLIS);
  }

  /**
   * Wait until all the index replicas have nothing pending.
   * @param tablePath as table path
   * @param waitMillis as maximal wait time (in ms)
   * @throws IOException
   */
  public static void waitForIndexFlush(Path tablePath, long waitMillis) throws IOException {
    // flush the table before polling the index replicas
    try (Table table = MapRDBImpl.getTable(tablePath)) {
      table.flush();
    }
    long endWaitMillis = System.currentTimeMillis() + waitMillis;
    do {
      Dbserver.TableReplicaListResponse response = maprfs().listTableIndexes(
          tablePath, true, true, true);
      // With no replicas the sum is 0, so the wait returns on the first poll.
      if (getReplicaPending(response) <= 0) {
        return;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException ignored) {
      }
    } while (endWaitMillis >= System.currentTimeMillis());
    throw new IOException("waitForIndexFlush() did not succeed in the specified time: " + waitMillis);
  } // waitForIndexFlush

  /**
   * Wait until schema changes are published (12 seconds)
   * @throws InterruptedException
   */
  public static void waitForSchemaUpdate() throws InterruptedException {
    Thread.sleep(DEFAULT_WAIT_FOR_SCHEMA_UPDATE_MILLIS);
  } // waitForSchemaUpdate

  private static long getReplicaPending(Dbserver.TableReplicaListResponse response) {
    long replicationPending = 0;
    for (Dbserver.TableReplicaStatus status : response.getReplicaStatusList()) {
      // Bytes, buckets and puts are different units, and their sum only tells zero from non-zero.
      // For example, 512 bytes + 1 bucket + 3 puts gives 516.
      replicationPending += status.getBytesPending() + status.getBucketsPending() + status.getPutsPending();
    }
    return replicationPending;
  } // getReplicaPending

  public static Table createOrGetTable(String tableName) throws IOException {
    Path tablePath = getTablePath(tableName);
    Table table;
    // An existing table is opened as it is, keeping its current families and data.
    if (!maprfs().exists(tablePath)) {
      table = admin().createTable(tablePath);
    } else {
      table = MapRDBImpl.getTable(tablePath);
    }
    return table;
  } // createOrGetTable

  public static void createIndex(String tableName,
      String indexName,
      String[] indexFields) throws Exception {
    createIndex(tableName, indexName, indexFields, null);
  } // createIndex

  public static void createIndex(String tableName,
      String indexName,
      String[] indexFields,
      String[] coveringFields) throws Exception {
    createIndex(tableName, indexName, indexFields, coveringFields, false, 0);
  } // createIndex

  @Deprecated
  public static void createIndex(String tableName,
      String indexName,
      String[] indexFields,
      String[] coveringFields,
      boolean isHashedIndex,
      int numHashPartitions) throws Exception {
    // Builds "'a:1,b:1," and then swaps the last comma for a quote, giving "'a:1,b:1'". Every
    // field is ascending. With an empty array the definition stays a single quote.
    StringBuilder indexedFieldsDfn = new StringBuilder("'");
    for (final String indexField : Preconditions.checkNotNull(indexFields)) {
      indexedFieldsDfn.append(indexField).append(":1,");
    }
    indexedFieldsDfn.setCharAt(indexedFieldsDfn.length() - 1, '\'');

    StringBuilder coveringFieldsDfn = new StringBuilder();
    if (coveringFields != null && coveringFields.length > 0) {
      coveringFieldsDfn.append("'");
      for (final String indexField : coveringFields) {
        coveringFieldsDfn.append(indexField).append(",");
      }
      coveringFieldsDfn.setCharAt(coveringFieldsDfn.length() - 1, '\'');
    }

    TestCluster.runCommand("maprcli table index add -path " + getTablePath(Preconditions.checkNotNull(tableName)).toString() +
        " -index " + Preconditions.checkNotNull(indexName) + " -indexedfields " + indexedFieldsDfn.toString() +
        ((coveringFields != null && coveringFields.length > 0) ? " -includedfields " + coveringFieldsDfn.toString() : "") +
            ((isHashedIndex) ? " -hashed true -numhashpartitions " + Integer.toString(numHashPartitions) : "")
    );

    // Fixed 12-second sleep instead of polling. The runCommand result is not checked here.
    waitForSchemaUpdate();

  } // createIndex


  public static void printDocumentEventsAsserts(Document document) {
    printDocumentEventsAsserts(document, false);
  }

  public static void printDocumentEventsAsserts(Document document, boolean includeValues) {
    DocumentReader reader = document.asReader();
    System.err.println();
    DocumentReader.EventType evt = reader.next();
    // The first event is consumed and assumed to be the opening map without being checked. The
    // printed text is Java source meant to be pasted into a test.
    System.err.println(String.format("    assertEquals(EventType.START_MAP, reader.next());  // beginning of the document\n"));
    System.err.println("    /*");
    System.err.println("     * The following field order is assumed because the RowCol");
    System.err.println("     * format encodes data in alphabetical order of field names.");
    System.err.println("     */");
    while ((evt = reader.next()) != null) {
      final String evtName = (reader.inMap()) ? reader.getFieldName() : "[" + reader.getArrayIndex() + "]";
      // The first event with no field name ends the loop. The closing END_MAP line for the
      // document is printed after the loop instead.
      if (evtName == null) {
        break;
      }
      System.err.println(String.format("    assertEquals(EventType.%s, reader.next());  // %s", evt, evtName));
      if (reader.inMap()) {
        System.err.println(String.format("    assertEquals(\"%s\", reader.getFieldName());", reader.getFieldName()));
      } else {
        System.err.println(String.format("    assertEquals(%s, reader.getArrayIndex());", reader.getArrayIndex()));
      }

      if (includeValues) {
        // Event types not listed here, such as maps, arrays and nulls, print no value assert.
        switch(evt) {
          case BOOLEAN:
            System.err.println(String.format("    assertEquals(%s, reader.getBoolean());", reader.getBoolean()));
            break;
          case BYTE:
            System.err.println(String.format("    assertEquals(%s, reader.getByte());", reader.getByte()));
            break;
          case SHORT:
            System.err.println(String.format("    assertEquals(%s, reader.getShort());", reader.getShort()));
            break;
          case INT:
            System.err.println(String.format("    assertEquals(%s, reader.getInt());", reader.getInt()));
            break;
          case LONG:
            System.err.println(String.format("    assertEquals(%s, reader.getLong());", reader.getLong()));
            break;
          case FLOAT:
            // Floats and doubles are compared with a delta of 0, so the printed value must match
            // exactly.
            System.err.println(String.format("    assertEquals(%s, reader.getFloat(), 0);", reader.getFloat()));
            break;
          case DOUBLE:
            System.err.println(String.format("    assertEquals(%s, reader.getDouble(), 0);", reader.getDouble()));
            break;
          case STRING:
            System.err.println(String.format("    assertEquals(\"%s\", reader.getString());", reader.getString()));
            break;
          case DATE:
            System.err.println(String.format("    assertEquals(ODate.parse(\"%s\"), reader.getDate());",
                reader.getDate().toDateStr()));
            break;
          case TIME:
            System.err.println(String.format("    assertEquals(OTime.parse(\"%s\"), reader.getTime());",
                reader.getTime().toTimeStr()));
            break;
          case TIMESTAMP:
            System.err.println(String.format("    assertEquals(OTimestamp.parse(\"%s\"), reader.getTimestamp());",
                reader.getTimestamp().toUTCString()));
            break;
        }
      }
    }

    System.err.println(String.format("\n    assertEquals(EventType.END_MAP, reader.next());  // end of the document"));
    System.err.println("\n    assertNull(reader.next());");
  }

  /**
   * Adds the specified index to the table.
   *
   * @param nativeTable the table
   * @param indexName name of the index
   * @param isHashed flag that indicates whether the index is hashed
   * @param nHashPartitions number of hash partitions, 0 to leave it unspecified
   * @param indexedFields array of indexed field names
   * @param sortOrders array of sort order modifiers to apply to the fields in {@code indexedFields}
   * @param nonIndexedFields array of non-indexed field names
   * @throws Exception if an error occurs
   */
  public static void createIndex(final Table nativeTable,
      final String indexName,
      final boolean isHashed,
      final int nHashPartitions,
      final String[] indexedFields,
      final SortOrder[] sortOrders,
      final String[] nonIndexedFields) throws Exception {
    // Null and empty inputs are rejected before any command is built.
    Preconditions.checkArgument(nativeTable != null, "the table must be non-null");
    Preconditions.checkArgument(indexName != null && indexName.length() > 0, "the index name must be a non-empty string");
    Preconditions.checkArgument(indexedFields != null && indexedFields.length > 0,
        "the indexed fields must be a non-empty array of field names");

    StringBuilder sb = new StringBuilder("maprcli table index add -path ");
    sb.append(nativeTable.getPath());
    sb.append(" -index ");
    sb.append(indexName);
    if (isHashed) {
      sb.append(" -hashed true ");
      Preconditions.checkArgument(nHashPartitions >= 0, "the number of hash partitions must be non-negative");
      // Zero leaves the partition count to the server. A negative count is rejected only when the
      // index is hashed.
      if (nHashPartitions > 0) {
        sb.append(" -numhashpartitions ");
        sb.append(nHashPartitions);
        sb.append(' ');
      }
    }

    if (indexedFields == null || indexedFields.length == 0) {
      throw new IllegalArgumentException("index must have at least one indexed field");
    }

    sb.append(" -indexedfields '");
    int fieldIndex;
    {
      boolean isFirst = true;
      fieldIndex = 0;
      for (final String indexedField : indexedFields) {
        if (isFirst) {
          isFirst = false;
        } else {
          sb.append(',');
        }
        sb.append(indexedField);
        sb.append(':');
        // Missing or null entries in sortOrders fall back to ascending. For example, fields
        // {"a","b"} with orders {DESC} give "'a:-1,b:1'".
        final SortOrder sortOrder = getSortOrder(sortOrders, fieldIndex);
        switch (sortOrder) {
          case ASC:
            sb.append('1');
            break;
          case DESC:
            sb.append("-1");
            break;
        }
        ++fieldIndex;
      }
    }
    sb.append('\'');
    if (nonIndexedFields != null && nonIndexedFields.length > 0) {
      sb.append(" -includedfields '");
      boolean isFirst = true;
      for (final String nonIndexedField : nonIndexedFields) {
        if (isFirst) {
          isFirst = false;
        } else {
          sb.append(',');
        }
        sb.append(nonIndexedField);
      }
      sb.append('\'');
    }

    final String indexAdd = sb.toString();
    final RunCommand rc = TestCluster.runCommand(indexAdd);
    // Command output is printed but does not stop the index wait below.
    checkResult(rc);

    // Wait for the index replicas to catch up.
    Path tablePath = nativeTable.getPath();
    // Blocks until the replicas report nothing pending or the default 60 seconds pass. Callers may
    // query the index right after this returns.
    waitForIndexFlush(tablePath);

  } // createIndex

  /**
   * Any non-blank output is printed to stderr as an error, but nothing is thrown, so a failing
   * command does not fail the caller.
   */
  private static void checkResult(String streamName, String output) {
    String local = output;
    if (local != null) {
      local = local.trim();
      if (local.length() > 0) {
        System.err.println("error on " + streamName + ": " + local);
      }
    }
  }

  public static List<Document> getAllDocumentsAndCloseStream(final DocumentStream stream) {
    final List<Document> documents = Lists.newArrayList();
    for (Document document : stream) {
      documents.add(document);
    }
    // The stream is closed once it has been fully read, so the caller must not iterate it again.
    stream.close();
    return documents;
  }

  private static void checkResult(RunCommand runCommand) {
    checkResult("stdout", runCommand.getStdOut());
    checkResult("stderr", runCommand.getStdErr());
  }

  public static SortOrder getSortOrder(final SortOrder[] sortOrders, final int i) {
    if (sortOrders != null && sortOrders.length > i) {
      final SortOrder theOrder = sortOrders[i];
      if (theOrder == null) {
        return SortOrder.ASC;
      } else {
        return theOrder;
      }
    }
    return SortOrder.ASC;
  }

  public static Document getSingleDocument(final DocumentStream docStream) {
    // Exactly one document is required. Zero or several throw IllegalStateException, and the
    // stream is closed in every case.
    final Document resultDoc;
    try {
      final Iterator<Document> docIter = docStream.iterator();
      if (!docIter.hasNext()) {
        throw new IllegalStateException("expected at least one document");
      }
      resultDoc = docIter.next();

      if (docIter.hasNext()) {
        throw new IllegalStateException("did not expect more than one document");
      }
    } finally {
      docStream.close();
    }
    return resultDoc;
  } // getSingleDocument

} // DBTests

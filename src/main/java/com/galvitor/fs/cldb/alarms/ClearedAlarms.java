/*
 * Records cleared alarms in a key-value table and reads back recent history across a set of
 * rotated tables. Each write goes through updateAlarmInOp, which first lets checkResetCurrentTable
 * rotate the current table (index 0) under the write lock. It then takes the read lock, builds a
 * timestamp-plus-counter key and adds an insert to the caller's Operation. updateClearedAlarm
 * either applies that Operation at once or hands it to the server's background writer. Rotation
 * renames each existing table up one index and opens a fresh index 0, while getList opens indexes
 * 0 to MAX_TABLE_COUNT-1, orders them by smallest key and returns their parseable entries within
 * the retention period, oldest table first.
 */
package com.galvitor.fs.cldb.alarms;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* Historic data for cleared alarms stored in rotating tables
 *
 * size of data stored needs to be limited.
 *
 * every time a new alarm is cleared, it is recorded in current table.
 * current table is rotated based on either its size (100,000 entries)
 * or its age (at least 2000 entries and more than 8 days old)
 *
 * while reading, the tables are scanned from oldest to newest and
 * entries older than the retention period (30 days) are skipped
 *
 * serialization and consistency
 *  Access to cleared alarms is guarded by a ReadWrite lock.
 *  so if someone does a write lock, no reads / writes can go through
 *
 */
public class ClearedAlarms {
  private static final Logger LOG = LogManager.getLogger(ClearedAlarms.class);

  /**
   * getList reads tables with indexes 0 to MAX_TABLE_COUNT-1; rotation can also produce index
   * MAX_TABLE_COUNT, which only cleanAlarmHistoryTables reaches.
   */
  private static final int MAX_TABLE_COUNT = 5;
  private static final int MILLIS_IN_MINUTE = 60 * 1000;
  private static final int MILLIS_IN_10_MINUTS = 10 * MILLIS_IN_MINUTE;
  private static final int MILLIS_IN_HOUR = 60 * MILLIS_IN_MINUTE;
  private static final long MILLIS_IN_24_HRS = 24 * MILLIS_IN_HOUR;
  private static final long RETENTION_PERIOD_MILLIS = 30 * MILLIS_IN_24_HRS;
  private static final long TABLE_WRITE_PERIOD_MILLIS = 8 * MILLIS_IN_24_HRS;
  /**
   * Rotation on age alone needs both this many entries and TABLE_WRITE_PERIOD_MILLIS of age, while
   * reaching MAX_NUM_ENTRIES_IN_TABLE rotates the table at any age.
   */
  private static final long MIN_NUM_ENTRIES_IN_TABLE = 2000;
  private static final long MAX_NUM_ENTRIES_IN_TABLE = 100000;

  private static final int keyType = Common.FSKeyType.VarKey.getNumber();

  private class NameTableTuple {
    String name;
    KvStore<String> table;

    NameTableTuple(String name, KvStore<String> table) {
      this.name = name;
      this.table = table;
    }
  }

  /**
   * Second part of each key, incremented per alarm so alarms cleared in the same millisecond still
   * get distinct keys; it is replaced by a fresh zero counter whenever the current table rotates.
   */
  private AtomicInteger alarmKeyUniquefier = new AtomicInteger(0);

  private final Table tableStore;

  private KvStoreClient kvClnt;
  private Security.CredentialsMsg cldbCredentials;

  private CLDBConfiguration conf;

  private ReadWriteLock clearedAlarmsTableLock;

  /**
   * Holds the table at index 0 and a running count of entries written to it; the count is seeded
   * from the stored key count so it carries over a restart, and it drives both rotation checks.
   */
  class CurrentTableInfo {
    KvStore<String> table;
    AtomicInteger currentTableNumEntries;

    CurrentTableInfo() {
      currentTableNumEntries = new AtomicInteger(0);
      table = openTable("clearedAlarmTable" + "_" + 0, true);
      currentTableNumEntries.set(table.getKeyCnt());
    }

    KvStore<String> getKvStore() {
      return table;
    }

    AtomicInteger getNumEntries() {
      return currentTableNumEntries;
    }
  }

  /**
   * Created lazily under the write lock and set back to null during rotation; updateAlarmInOp
   * relies on checkResetCurrentTable having initialized it before use.
   */
  CurrentTableInfo currentTable = null;

  private ClearedAlarms() {
    tableStore = Table.getInstance();
    kvClnt = tableStore.getKVClient();
    cldbCredentials = tableStore.getCldbCredentials();
    conf = CLDBConfigurationHolder.getInstance();
    // Fair lock: updateAlarmInOp and getList share the read side, while initialization, the
    // rotation check and rotation take the write side exclusively.
    clearedAlarmsTableLock = new ReentrantReadWriteLock(true);
  }

  private static final ClearedAlarms instance = new ClearedAlarms();

  public static ClearedAlarms getInstance() {
    return instance;
  }

  /**
   * Probes with a throwaway KvStore; only an open status of 0 counts as existing, and any
   * exception shuts the CLDB down instead of returning normally.
   */
  private boolean tableExist(String tableName) {
    int status = 19;
    KvStore<String> table = new KvStore<>(kvClnt, cldbCredentials);
    try {
      status = tableStore.openTableNoRetry(tableName, table, keyType);
    } catch (Exception e) {
      String msg = e.getMessage();
      LOG.error("tableExist: {}", msg, e);
      shutdown(msg);
    }
    LOG.debug("tableExist: openTableNoRetry status {} for table {}", status, tableName);
    return (status == 0) ? true : false;
  }

  // Determine the age of an entry
  // This is available as a String in the first component of the key
  private long getAgeInMillis(Fileserver.KvStoreKey kvKey) {
    // A null key, as from an empty table's getMinKey, gives age 0, so an empty current table never
    // counts as old enough to rotate.
    if (kvKey == null) {
      return 0;
    }

    String key = kvKey.getVarKey().toStringUtf8();

    // Keeps only the timestamp part before the '.'; for a key that getAlarmKey built nine days ago
    // the result is about 9 * MILLIS_IN_24_HRS.
    key = key.substring(0, key.indexOf('.'));

    long keyValMillis = 0;
    try {
      keyValMillis = Long.valueOf(key);
    } catch (NumberFormatException nfe) {
      LOG.error("getAgeInMillis: could not parse {}", kvKey.getVarKey());
    }

    // If the timestamp failed to parse, keyValMillis stays 0 and the age equals the current epoch
    // time, far beyond RETENTION_PERIOD_MILLIS, so getAlarmsFromTable skips that entry.
    return System.currentTimeMillis() - keyValMillis;
  }

  /**
   * Takes the write lock and re-checks for null so concurrent callers create CurrentTableInfo only
   * once; the lock is reentrant, so rotation can call this while already holding it.
   */
  private void initializeCurrentTable() {
    clearedAlarmsTableLock.writeLock().lock();
    try {
      if (currentTable == null) {
        currentTable = new CurrentTableInfo();
      }
    } finally {
      clearedAlarmsTableLock.writeLock().unlock();
    }
    LOG.info("Current table initialized.");
  }

  /**
   * A table's age is the age of its smallest key, which is its oldest entry because every key
   * starts with a zero-padded timestamp.
   */
  private long getTableUseDuration(KvStore<String> table) {
    Fileserver.KvStoreKey minKey = table.getMinKey();
    return getAgeInMillis(minKey);
  }

  private long getCurrentTableUseDuration() {
    if (currentTable == null) {
      initializeCurrentTable();
    }
    return getTableUseDuration(currentTable.getKvStore());
  }

  private String getAlarmKey(Common.AlarmMsg msg) {
    // Example: cleared time 42 and a counter moving from 6 to 7 give the key
    // "0000000000000000042.0000000007".
    long now = System.currentTimeMillis();
    // The key uses the alarm's cleared time, not the current time; a skew beyond ten minutes
    // either way is only logged, and the key is still built from it.
    long ts = msg.getClearedTimeStamp();

    if ((ts > now + MILLIS_IN_10_MINUTS) ||
      (ts < now - MILLIS_IN_10_MINUTS)) {
      LOG.error("getAlarmKey: anomaly detected on alarm timestamp. alarmid {} {}, cleared alarm time: {}",
      msg.getAlarmId(), (msg.hasAlarmEntity() ? ", entity " + msg.getAlarmEntity() : ""), printMillis(ts));
    }

    // format of key is <19 digit ts>.<10 digit uniquefier>
    return String.format("%019d", ts) + "." + String.format("%010d", alarmKeyUniquefier.incrementAndGet());
  }

  /**
   * Stops the whole CLDB server with the given message; used when a table cannot be probed or
   * opened.
   */
  private void shutdown(String error) {
    CLDBServerHolder.getInstance().getCLDB().shutdown(error, new Exception(error));
  }

  // returns null if table does not exist and create is not requested
  private KvStore<String> openTable(String tableName, boolean create) {
    // With create set, a missing table falls through to createAndOpenTable with the create flag;
    // an existing table is opened through the same call in either case.
    if (!tableExist(tableName)) {
      LOG.debug("openTable: table not found, {}tablename: {}", (create ? "trying to create " : ""), tableName);
      if (create) {
        // not returning, try to create the table
      } else {
        return null;
      }
    }

    KvStore<String> table = new KvStore<>(kvClnt, cldbCredentials);
    try {
      tableStore.createAndOpenTable(tableName, table, keyType, create);
    } catch (Exception e) {
      String msg = e.getMessage();
      LOG.error("openTable: Exception {}", msg, e);
      // After a failure here the CLDB is shut down, yet the KvStore object is still returned to
      // the caller.
      shutdown(msg);
    }
    return table;
  }

  /**
   * Scans from the table's smallest to largest key, dropping entries older than
   * RETENTION_PERIOD_MILLIS and values that do not parse as AlarmMsg; the scanner is closed in
   * finally even if the loop throws.
   */
  private List<Common.AlarmMsg> getAlarmsFromTable(KvStore<String> table) {
    List<Common.AlarmMsg> alarmList = new LinkedList<>();
    Fileserver.KvStoreKey minKey = table.getMinKey();
    Fileserver.KvStoreKey maxKey = table.getMaxKey();
    Scanner scan = table.getScanner(minKey, maxKey, false);
    try {
      Fileserver.KvMsg kvMsg;
      while ((kvMsg = scan.next()) != null) {
        Fileserver.KvStoreKey kvKey = kvMsg.getKey();
        String keyStr = kvKey.getVarKey().toStringUtf8();

        long ageInMillis = getAgeInMillis(kvKey);
        if (ageInMillis > RETENTION_PERIOD_MILLIS) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("getAlarmsFromTable: ignoring overaged entry {}, ageInMillis:{}", keyStr, printMillis(ageInMillis));
          }
          continue;
        }

        Common.AlarmMsg aMsg = null;
        try {
          aMsg = Common.AlarmMsg.parseFrom(kvMsg.getValue());
        } catch (InvalidProtocolBufferException e) {
          LOG.warn("InvalidProtocolBufferException : parsing AlarmMsg.", e);
        }
        if (aMsg == null) {
          LOG.warn("getAlarmsFromTable: got null value for key {}", keyStr);
          continue;
        }
        alarmList.add(aMsg);
      }
    } finally {
      scan.close();
    }
    return alarmList;
  }

  //  collect all the tables and sort them by keys to make sure we read the 
  //  entries from oldest to newest
  private List<NameTableTuple> getTablesInSortedOrder() {
    // Keyed by each table's smallest key: zero-padded timestamps make string order match time
    // order, so values() comes out oldest table first. Missing and empty tables are left out.
    TreeMap<String, NameTableTuple> tableMap = new TreeMap<String, NameTableTuple>();

    for (int i = 0; i < MAX_TABLE_COUNT; i++) {
      String name = "clearedAlarmTable" + "_" + i;
      KvStore<String> table = openTable(name, false);

      if (table != null) {
        Fileserver.KvStoreKey key = table.getMinKey();
        if (key == null) {
          LOG.warn("getTablesInSortedOrder: no minKey in table {}", name);
        } else {
          String minKey = key.getVarKey().toStringUtf8();
          tableMap.put(minKey, new NameTableTuple(name, table));
        }
      }
    }
    return new ArrayList<NameTableTuple>(tableMap.values());
  }

  /**
   * save the current table and start a new table
   */
  private synchronized void recycleTablesLocked() {
    boolean isRolloverRequired = false;

    long useDuration = getCurrentTableUseDuration();
    // Re-checks the same conditions as checkResetCurrentTable and returns without renaming if they
    // no longer hold. Example: 1,500 entries at 9 days old stays, while 2,000 entries at 9 days or
    // 100,000 at any age rotates.
    if (((useDuration >= TABLE_WRITE_PERIOD_MILLIS) && (currentTable.getNumEntries().get() >= MIN_NUM_ENTRIES_IN_TABLE))
    || (currentTable.getNumEntries().get() >= MAX_NUM_ENTRIES_IN_TABLE)) {
      isRolloverRequired = true;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("recycleTablesLocked: Starting rotation for clearedAlarmTable. , currentTableNumEntries: {}, tableAge: {}, isRolloverRequired: {}",
              currentTable.getNumEntries().get(), printMillis(useDuration),
              isRolloverRequired);
    }

    if (!isRolloverRequired) {
      return;
    }

    // Renames from the highest index down, _4 to _5 first and _0 to _1 last, so each target name
    // has already been moved away before it is reused. A failed rename is only logged.
    for (int i = MAX_TABLE_COUNT; i > 0; i--) {
      String oldName = "clearedAlarmTable" + "_" + (i - 1);

      if (!tableExist(oldName)) {
        LOG.debug("recycleTablesLocked: table {} not found, skipped", oldName);
        continue;
      }

      String newName = "clearedAlarmTable" + "_" + i;
      int ret = tableStore.rename(oldName, newName);
      if (ret != 0) {
        LOG.error("recycleTablesLocked: moving table {} to {} failed with error {}", oldName, newName, ret);
      } else {
        LOG.debug("recycleTablesLocked: moved table {} to {}", oldName, newName);
      }
    }

    // Clearing the field makes initializeCurrentTable build a new CurrentTableInfo, which opens or
    // creates _0 after the old _0 was renamed to _1.
    currentTable = null;
    initializeCurrentTable();
  }

  // rotates the current table once it is old and full enough, or too large,
  // and restarts the key uniquefier for the new table
  private void checkResetCurrentTable() {
    // Holding the write lock keeps updateAlarmInOp from building keys or inserting while the
    // counter is replaced and the tables are renamed.
    clearedAlarmsTableLock.writeLock().lock();
    try {
      if (((getCurrentTableUseDuration() >= TABLE_WRITE_PERIOD_MILLIS)
              && (currentTable.getNumEntries().get() >= MIN_NUM_ENTRIES_IN_TABLE))
              || (currentTable.getNumEntries().get() >= MAX_NUM_ENTRIES_IN_TABLE)) {
        // The first key written to the new table gets uniquefier 1.
        alarmKeyUniquefier = new AtomicInteger(0);
        recycleTablesLocked();
        LOG.debug("checkResetCurrentTable: Start using new table.");
      }
    } finally {
      clearedAlarmsTableLock.writeLock().unlock();
    }
  }

  /**
   * Splits a duration into days and h:m:s for log messages, without zero padding, and drops
   * leftover milliseconds; 90,061,000 ms gives "(1 days, 1:1:1)".
   */
  private String printMillis(long millis) {
    int days = (int) (millis / MILLIS_IN_24_HRS);
    millis -= days * MILLIS_IN_24_HRS;
    int hours = (int) (millis / (MILLIS_IN_HOUR));
    millis -= hours * MILLIS_IN_HOUR;
    int minutes = (int) (millis / (MILLIS_IN_MINUTE));
    millis -= minutes * MILLIS_IN_MINUTE;
    int seconds = (int) (millis / (1000));
    return "(" + days + " days, " + hours + ":" + minutes + ":" + seconds + ")";
  }

  // key format
  //   col1: timestamp, 19 digits
  //   delimiter: "." 0x2E
  //   col2: uniqueifier, 10 digits
  //   total newKey size: 30
  //
  // The uniqueifier keeps apart the keys of alarms cleared in the same millisecond

  public void updateAlarmInOp(Common.AlarmMsg msg, Operation op) {
    // Must run before the read lock is taken: it needs the write lock, which
    // ReentrantReadWriteLock will not grant to a thread already holding the read lock. It also
    // makes sure currentTable is initialized.
    checkResetCurrentTable();
    clearedAlarmsTableLock.readLock().lock();
    try {
      String key = getAlarmKey(msg);
      // The count grows with each queued insert, whether or not the Operation is later applied.
      currentTable.getNumEntries().incrementAndGet();
      op.insert(currentTable.getKvStore(), key, msg);
      LOG.debug("updateAlarmInOp: updated alarm {} with key {}", msg.getAlarmId(), key);
    } finally {
      clearedAlarmsTableLock.readLock().unlock();
    }
  }

  /**
   * A null message is ignored with status 0. With offlineOp the Operation is queued on the
   * server's KvStoreWriter and 0 is returned; otherwise the status from apply is returned.
   */
  public int updateClearedAlarm(Common.AlarmMsg msg, boolean offlineOp) {
    int status = 0;

    if (msg == null) {
      return status;
    }

    Operation op = new Operation(kvClnt, cldbCredentials);
    updateAlarmInOp(msg, op);
    if (offlineOp == true) {
      CLDBServerHolder.getInstance().getKvStoreWriter().addOp(op);
    } else {
      status = op.apply();
    }

    return status;
  }

  public List<Common.AlarmMsg> getList() {
    List<Common.AlarmMsg> consolidatedList = new LinkedList<>();
    // The tables are collected before the read lock is taken; only the scans run under it.
    List<NameTableTuple> tupleList = getTablesInSortedOrder();

    clearedAlarmsTableLock.readLock().lock();
    try {
      for (NameTableTuple nameTableTuple : tupleList) {
        KvStore<String> table = nameTableTuple.table;
        List<Common.AlarmMsg> alarmList = getAlarmsFromTable(table);
        consolidatedList.addAll(alarmList);
      }
    } finally {
      clearedAlarmsTableLock.readLock().unlock();
    }

    return consolidatedList;
  }

  // removes all existing alarm history tables
  public void cleanAlarmHistoryTables() {
    // Uses <= to include index MAX_TABLE_COUNT, the highest name rotation can produce; a failed
    // removal is logged and the loop moves on to the next index.
    for (int i = 0; i <= MAX_TABLE_COUNT; i++) {
      String tableName = "clearedAlarmTable" + "_" + i;
      if (this.tableExist(tableName)) {
        int ret = tableStore.removeTable(tableName);
        if (ret != 0) {
          LOG.error("Failed to delete table {} error {}", tableName, ret);
        }
      }
    }
  }
}

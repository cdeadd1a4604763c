/*
 * Manages the credentials table: init resolves the table path and seeds a version row, reads fetch
 * rows by access key into CredsRow objects, writes and deletes go through the shared db store, and
 * a per-uid cache holds unexpired temporary key rows. The getRowFor builders decide which columns
 * a later putCredsRow writes, so a row is built with one of them and then passed to putCredsRow.
 * credsTable and tempKeyCache stay null until init runs, so init must run on the singleton before
 * any table or cache method. The cache is a plain HashMap filled by a full table scan and trimmed
 * when rows are deleted.
 */
package com.galvitor.fs.cldbs3server.creds;

import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldbs3server.S3ServerUtil;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.cldbs3server.store.S3ServerDbScanner;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.cldbs3server.store.TableInfoInMemory;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.iamconstants;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CredsHelper {
  private static final Logger LOG = LogManager.getLogger(CredsHelper.class);

  static final String USER_CREDS_TABLE_NAME =
      iamconstants.IAMDefaults.getDefaultInstance().getCredsTable();
  static final String USER_CREDS_VERSION_KEY = iamconstants.IAMDefaults
      .getDefaultInstance().getCredentialsVersionKey();
  static final String CREDS_COLUMN_SEC_KEY =
      iamconstants.CredsTableCols.getDefaultInstance().getSecretKey();
  static final String CREDS_COLUMN_UID =
      iamconstants.CredsTableCols.getDefaultInstance().getUid();
  static final String CREDS_COLUMN_DOMAIN =
      iamconstants.CredsTableCols.getDefaultInstance().getDomain();
  static final String CREDS_COLUMN_EXP_TIME =
      iamconstants.CredsTableCols.getDefaultInstance().getExpTime();
  static final String CREDS_COLUMN_IS_ACTIVE =
      iamconstants.CredsTableCols.getDefaultInstance().getIsActive();
  static final String CREDS_COLUMN_IS_TMP_KEY =
      iamconstants.CredsTableCols.getDefaultInstance().getIsTmpKey();
  static final String CREDS_COLUMN_VERSION_NUMBER =
      iamconstants.CredsTableCols.getDefaultInstance().getVersionNumber();
  static final String CREDS_COLUMN_LAST_USE_TIME =
      iamconstants.CredsTableCols.getDefaultInstance().getLastUsedTime();

  /**
   * Alphabet for generated keys: 36 characters, digits then uppercase letters, each drawn with
   * equal chance.
   */
  static final String keyBits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  /**
   * Generated key length lies in [MIN_KEY_LENGTH, MAX_KEY_LENGTH), so 16 to 127 characters; see
   * randomString.
   */
  private static final int MIN_KEY_LENGTH = 16;
  private static final int MAX_KEY_LENGTH = 128;

  /**
   * One SecureRandom is shared by all callers and supplies both the length and every character of
   * a key.
   */
  static SecureRandom rnd = new SecureRandom();

  private S3ServerDbStore dbStore = S3ServerDbStore.getInstance();
  /**
   * Handle to the credentials table, set by init; every db call and the lock methods go through
   * it.
   */
  TableInfoInMemory<String> credsTable;

  // In-memory cache of tmp key rows, keyed by uid
  private Map<Long, CLDBS3ServerProto.CLDBS3CredsRow> tempKeyCache;

  // Singleton instance
  private static volatile CredsHelper s_instance = null;
  /**
   * Lazily creates the singleton with double-checked locking on the class; the volatile field
   * makes the fully built instance visible to other threads. The constructor does no setup, so
   * init still has to be called once.
   */
  static CredsHelper getInstance() throws Exception {
    if (s_instance == null) {
      synchronized (CredsHelper.class) {
        if (s_instance == null) {
          s_instance = new CredsHelper();
        }
      }
    }
    return s_instance;
  }

  public CredsHelper() throws Exception {
  }

  boolean init() throws Exception {
    Common.MapRClusterS3Defaults s3defaults =
        Common.MapRClusterS3Defaults.getDefaultInstance();
    // The table path is the mount prefix, a slash, the cluster volume name, a slash, then the
    // table name from the IAM defaults.
    String credTableDir = s3defaults.getMountPathPrefix() + "/" +
        s3defaults.getClusterVolumeName() + "/";
    this.credsTable = new TableInfoInMemory<String>(credTableDir +
        USER_CREDS_TABLE_NAME);
    this.tempKeyCache = new HashMap<>();

    S3Status status = new S3Status();
    // The version row has to exist before the version is loaded; a failed seed makes init return
    // false without calling the manager.
    if (!seedVersionRow()) {
      return false;
    }

    // Reached only after seeding succeeded; the status it fills stays local to init.
    S3CredsManager.getInstance().updateVersionNonRetry(status);
    return true;
  }

  boolean addAccount(int accountId, String pathPefix) throws Exception {
    // Placeholder for multi account specific initialization, no-op
    return true;
  }

  void removeAccount(int accountId, S3Status status) {
    // Placeholder for multi account specific cleanup, no-op
    status.resetStatus();
  }

  boolean finalizeAccount(int accountId) throws Exception {
    // Placeholder for multi account specific initialization, no-op
    return true;
  }

  /**
   * Access and secret keys come from the same generator, so both share the length range and
   * alphabet.
   */
  String generateAccessKey() {
    return randomString();
  }

  String generateSecretKey() {
    return randomString();
  }

  private String randomString() {
    // nextInt(112) yields 0..111, so len is 16..127; for example, a draw of 40 gives a
    // 56-character key.
    int len = rnd.nextInt(MAX_KEY_LENGTH - MIN_KEY_LENGTH) + MIN_KEY_LENGTH;

    StringBuilder sb = new StringBuilder(len);
    int i;
    for (i = 0; i < len; i++)
      sb.append(keyBits.charAt(rnd.nextInt(keyBits.length())));
    return sb.toString();
  }

  void lockCredsTable() {
    getCredsTable().lockTable();
  }

  void unlockCredsTable() {
    getCredsTable().unlockTable();
  }

  String toStringCredsTable() {
    return getCredsTable().getTableName();
  }

  // Returns null if key not found or on error
  CredsRow fetchCredsRow(String accessKey, S3Status status) {
    TableInfoInMemory<String> unTbl = getCredsTable();
    try {
      // Reads all columns of the row keyed by the access key's ASCII bytes. A null or empty column
      // map means the row is absent and gives status 2, which seedVersionRow uses to detect a
      // missing version row; any exception gives status 5. On success the status is left as the
      // caller passed it.
      Map<String, byte[]> valueMap = dbStore.MultiColumnGet(unTbl.getDbUtilObj(),
          S3ServerDbStore.getBytesFromAsciiString(accessKey));
      if (valueMap == null || valueMap.isEmpty()) {
        status.setStatus(2);
        status.setMsg("Table: " + unTbl.getTableName() +
            " get accesskey: " + accessKey + " doesn't exist");
        return null;
      }
      return parseCredsRow(accessKey, valueMap);
    } catch (Exception e) {
      status.setStatus(5);
      status.setMsg("Table: " + unTbl.getTableName() +
          " get accesskey: " + accessKey + " hit Exception: " + e);
      return null;
    }
  }

  void putCredsRow(CredsRow row, S3Status status) throws Exception {
    MapRDbUtils dbUtilObj = getCredsTable().getDbUtilObj();
    // getPutPayload sets status to 0 and returns null with status 5 when a column is in both sets,
    // so this check must come before the payload is used.
    S3DBPayload payload = row.getPutPayload(status);
    if (status.getStatus() != 0) {
      return;
    }
    byte[] key = S3ServerDbStore.getBytesFromAsciiString(row.getAccessKey());
    // Writes only the columns in the row's put set and removes those in its delete set; other
    // stored columns keep their values. The temp key cache is not updated here; putTempKeyCache
    // does that separately.
    dbStore.Put(dbUtilObj, key, payload.getColumnsToPut(),
        payload.getColumnsToDelete());
  }

  void deleteCredsRow(CredsRow row, S3Status status) throws Exception {
    MapRDbUtils dbUtilObj = getCredsTable().getDbUtilObj();
    byte[] key = S3ServerDbStore.getBytesFromAsciiString(row.getAccessKey());
    // Removes the whole row by key whatever the row's column sets hold, then drops the cache entry
    // for the row's uid, even when the cached row belongs to another access key of that uid.
    dbStore.Delete(dbUtilObj, key);
    removeTempKeyCacheEntry(row.getUid());
  }

  /* The following functions are used for maintaining
   * an in-memory cache for tmp key creds
   * */
  // Scan S3 creds table, find all tmp keys, populate tempKeyCache.
  void populateS3TempKeyCache() throws Exception {
    // clear the cache
    this.tempKeyCache.clear();

    // scan s3creds table, find the non expired s3 tmp keys,
    // populate cache
    S3ServerDbScanner dbScanner = dbStore.GetScanner(getCredsTable().getDbUtilObj());
    MapRDbKeyValue result;
    // Walks every row of the table, including the version row, which has no tmp flag stored and so
    // is never cached.
    while ((result = dbScanner.GetNext(false)) != null) {
      String accessKey = S3ServerDbStore.getAsciiStringFromBytes(result.getKey());
      Map<String, byte[]> valueMap = result.getValueMap();
      // Rows with a null or empty column map are logged and skipped; the scan continues with the
      // next row.
      if (valueMap == null) {
        LOG.error("error in scanning s3 creds table, null value map");
        continue;
      }

      if (valueMap.size() == 0) {
        LOG.error("error in scanning s3 creds table, empty value map");
        continue;
      }

      CredsRow row = parseCredsRow(accessKey, valueMap);

      CLDBS3ServerProto.CLDBS3CredsRow cldbs3row = row.getOnDiskRow();
      // Only rows flagged as tmp whose expiry, compared in milliseconds with the current time, is
      // still ahead are cached; a row whose expTime equals now counts as expired. When one uid has
      // several such rows, the one scanned last replaces the earlier ones.
      if (cldbs3row.getIsTmpKey() &&
          System.currentTimeMillis() < cldbs3row.getExpTime()) {
        // add to the cache
        long uid = row.getOnDiskRow().getUserId();
        this.tempKeyCache.put(uid, row.getOnDiskRow());
      }
    }
  }

  // Add a key to the tmp key cache
  void putTempKeyCache(long uid, CLDBS3ServerProto.CLDBS3CredsRow row) {
    // Replaces any row already cached for this uid.
    this.tempKeyCache.put(uid, row);
  }

  // Return the tmp key row, null if not found
  CLDBS3ServerProto.CLDBS3CredsRow getTempKeyCache(long uid) {
    return this.tempKeyCache.get(uid);
  }

  // remove the key from the tmp key cache
  void removeTempKeyCacheEntry(long uid) {
    this.tempKeyCache.remove(uid);
  }

  // check if given uid has a tmp key(expired not checked here)
  boolean containsTempKeyCache(long uid) {
    return this.tempKeyCache.containsKey(uid);
  }

  // Return the uids that have a cached tmp key
  Set<Long> getAllKeysTempKeyCache() {
    // Returns the map's live key view, so later puts and removes show through, and removing from
    // the set removes the cache entry.
    return this.tempKeyCache.keySet();
  }

  private CredsRow parseCredsRow(String accessKey,
                           Map<String, byte[]> valueMap) {
    // removeEmptyColumns runs on the map before the presence checks below; any column missing from
    // the map leaves the protobuf default, such as an empty string, 0 or false.
    S3ServerUtil.removeEmptyColumns(valueMap);
    CLDBS3ServerProto.CLDBS3CredsRow.Builder rowB =
        CLDBS3ServerProto.CLDBS3CredsRow.newBuilder();
    rowB.setAccessKey(accessKey);
    if (valueMap.containsKey(CREDS_COLUMN_SEC_KEY)) {
      rowB.setSecretKey(S3ServerDbStore.getAsciiStringFromBytes(
          valueMap.get(CREDS_COLUMN_SEC_KEY)));
    }
    if (valueMap.containsKey(CREDS_COLUMN_UID)) {
      rowB.setUserId(S3ServerDbStore.getLongFromBytes(
          valueMap.get(CREDS_COLUMN_UID)));
    }
    if (valueMap.get(CREDS_COLUMN_DOMAIN) != null) {
      rowB.setDomainName(S3ServerDbStore.getAsciiStringFromBytes(
          valueMap.get(CREDS_COLUMN_DOMAIN)));
    }
    if (valueMap.containsKey(CREDS_COLUMN_EXP_TIME)) {
      rowB.setExpTime(S3ServerDbStore.getLongFromBytes(
          valueMap.get(CREDS_COLUMN_EXP_TIME)));
    }
    if (valueMap.containsKey(CREDS_COLUMN_IS_ACTIVE)) {
      rowB.setIsActive(S3ServerDbStore.getBooleanFromBytes(
          valueMap.get(CREDS_COLUMN_IS_ACTIVE)));
    }

    if (valueMap.containsKey(CREDS_COLUMN_IS_TMP_KEY)) {
      rowB.setIsTmpKey(S3ServerDbStore.getBooleanFromBytes(
          valueMap.get(CREDS_COLUMN_IS_TMP_KEY)));
    }

    if (valueMap.get(CREDS_COLUMN_VERSION_NUMBER) != null) {
      rowB.setVersionNumber(S3ServerDbStore.getLongFromBytes(
          valueMap.get(CREDS_COLUMN_VERSION_NUMBER)));
    }

    if (valueMap.get(CREDS_COLUMN_LAST_USE_TIME) != null) {
      rowB.setLastUsedTime(S3ServerDbStore.getLongFromBytes(
          valueMap.get(CREDS_COLUMN_LAST_USE_TIME)));
    }

    // The returned row has empty put and delete sets, so putCredsRow with it alone produces an
    // empty payload.
    return new CredsRow(rowB.build());
  }

  /**
   * Create payload for a permanent key: six columns including last used time, but not the tmp flag
   * or version number, so the stored row reads back with isTmpKey false.
   */
  CredsRow getRowForPermCredsCreate(CLDBS3ServerProto.CLDBS3CredsRow row) {
    HashSet<String> putColumns = new HashSet<>();
    putColumns.add(CREDS_COLUMN_SEC_KEY);
    putColumns.add(CREDS_COLUMN_UID);
    putColumns.add(CREDS_COLUMN_DOMAIN);
    putColumns.add(CREDS_COLUMN_EXP_TIME);
    putColumns.add(CREDS_COLUMN_IS_ACTIVE);
    putColumns.add(CREDS_COLUMN_LAST_USE_TIME);
    HashSet<String> delColumns = new HashSet<>();
    return new CredsRow(row, putColumns, delColumns);
  }

  // Specific for tmp Creds
  CredsRow getRowForTempCredsCreate(CLDBS3ServerProto.CLDBS3CredsRow row) {
    // Same columns as the permanent create plus the tmp flag, which populateS3TempKeyCache checks
    // when rebuilding the cache.
    HashSet<String> putColumns = new HashSet<>();
    putColumns.add(CREDS_COLUMN_SEC_KEY);
    putColumns.add(CREDS_COLUMN_UID);
    putColumns.add(CREDS_COLUMN_DOMAIN);
    putColumns.add(CREDS_COLUMN_EXP_TIME);
    putColumns.add(CREDS_COLUMN_IS_ACTIVE);
    putColumns.add(CREDS_COLUMN_IS_TMP_KEY);
    putColumns.add(CREDS_COLUMN_LAST_USE_TIME);
    HashSet<String> delColumns = new HashSet<>();
    return new CredsRow(row, putColumns, delColumns);
  }

  /**
   * Both column sets are empty, so getPutPayload on this row yields an empty payload;
   * deleteCredsRow removes rows by access key alone.
   */
  CredsRow getRowForPermCredsDelete(CLDBS3ServerProto.CLDBS3CredsRow row) {
    HashSet<String> putColumns = new HashSet<>();
    HashSet<String> delColumns = new HashSet<>();
    return new CredsRow(row, putColumns, delColumns);
  }

  // Only the active flag column is written
  CredsRow getRowForMarkActive(CredsRow row, boolean markActive) {
    HashSet<String> putColumns = new HashSet<>();
    putColumns.add(CREDS_COLUMN_IS_ACTIVE);
    HashSet<String> delColumns = new HashSet<>();

    // Copies every field of the current on-disk row and changes only the active flag, so the
    // returned row still reports the other values while only the flag column is written.
    CLDBS3ServerProto.CLDBS3CredsRow updatedOnDiskRow =
        CLDBS3ServerProto.CLDBS3CredsRow.newBuilder(row.getOnDiskRow())
            .setIsActive(markActive)
            .build();

    return new CredsRow(updatedOnDiskRow, putColumns, delColumns);
  }

  // Following functions are for CREDS_TABLE version number entry handling
  private boolean seedVersionRow() throws Exception {
    // Status 0 from the fetch means the version row exists; any status other than 2 is a read
    // error and returns false. Only status 2, row absent, leads to writing a fresh row with
    // version 0.
    S3Status status = new S3Status();
    CredsRow row = fetchVersionRow(status);
    if (status.getStatus() == 0) {
      return true;
    }
    if (status.getStatus() != 2) {
      return false;
    }
    // Clears the not-found code so the check after putCredsRow reflects only the write.
    status.resetStatus();
    row = getSeedVersionRow();
    putCredsRow(row, status);
    return status.getStatus() == 0;
  }

  /**
   * The version row uses the reserved version key as its access key and writes only its version
   * column, starting at 0.
   */
  private CredsRow getSeedVersionRow() {
    HashSet<String> putColumns = new HashSet<>();
    putColumns.add(CREDS_COLUMN_VERSION_NUMBER);
    HashSet<String> delColumns = new HashSet<>();
    CLDBS3ServerProto.CLDBS3CredsRow onDiskRow =
        CLDBS3ServerProto.CLDBS3CredsRow.newBuilder()
            .setAccessKey(USER_CREDS_VERSION_KEY)
            .setVersionNumber(0)
            .build();
    return new CredsRow(onDiskRow, putColumns, delColumns);
  }

  // Fetch version entry row
  CredsRow fetchVersionRow(S3Status status) {
    return fetchCredsRow(USER_CREDS_VERSION_KEY, status);
  }

  /**
   * Builds but does not write the next version row: a stored version 4 gives a row with version 5
   * whose put set holds only the version column. A row keyed by anything other than the version
   * key is rejected with status 22 and null.
   */
  CredsRow getUpdatedVersionRow(CredsRow oldRow, S3Status status) {
    // Reset first so a successful return leaves status at 0.
    status.resetStatus();
    if (!USER_CREDS_VERSION_KEY.equals(oldRow.getAccessKey())) {
      status.setStatus(22);
      status.setMsg("Invalid row key, " + oldRow.getAccessKey() +
          ", Version number is only available on Row " +
          USER_CREDS_VERSION_KEY);
      return null;
    }

    HashSet<String> putColumns = new HashSet<>();
    putColumns.add(CREDS_COLUMN_VERSION_NUMBER);
    HashSet<String> delColumns = new HashSet<>();
    CLDBS3ServerProto.CLDBS3CredsRow newRow =
        CLDBS3ServerProto.CLDBS3CredsRow
            .newBuilder(oldRow.getOnDiskRow())
            .setVersionNumber(oldRow.getVersionNumber() + 1)
            .build();
    return new CredsRow(newRow, putColumns, delColumns);
  }

  private TableInfoInMemory<String> getCredsTable() {
    return credsTable;
  }
}

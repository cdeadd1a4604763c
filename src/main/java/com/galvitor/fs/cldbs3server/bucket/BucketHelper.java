/*
 * Keeps S3 bucket records in three key-value tables: a global table per domain, a table per
 * account, and a table inside the volume that holds the bucket. Create, delete and rename first
 * record an entry in a transaction log keyed "domain.bucket" (addTxnForBucketOp). The matching
 * *Internal method then writes or deletes rows in all three tables and, only if that succeeds,
 * deletes the log entry. replayPendingAccountTxn reruns whatever log entries are left for an
 * account. A per-domain in-memory set makes lookups report not-found while an operation on that
 * name runs. Volume tables are opened lazily from a CLDB volume-properties lookup and cached by
 * volume id.
 */
package com.galvitor.fs.cldbs3server.bucket;

import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.AuditRecord.Op;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.HashMapStringLocks;
import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumePropertiesLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumePropertiesLookupResponse;
import com.galvitor.fs.cldbs3server.S3DomainManager;
import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.cldbs3server.S3ServerUtil;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.cldbs3server.store.KvStore;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.cldbs3server.store.S3ServerDbScanner;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.cldbs3server.store.S3ServerKvFactory;
import com.galvitor.fs.cldbs3server.store.Scanner;
import com.galvitor.fs.cldbs3server.store.StoreHolder;
import com.galvitor.fs.cldbs3server.store.TableInfoInMemory;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.CLDBS3ServerProto.BucketRenameTxn;
import com.galvitor.fs.proto.CLDBS3ServerProto.CLDBS3BucketRow;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3BucketKvStoreProperties;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3Op;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.FidMsg;
import com.galvitor.fs.proto.Common.MapRClusterS3Defaults;
import com.galvitor.fs.proto.Common.S3BucketProperties;
import com.galvitor.fs.proto.Fileserver.KvMsg;
import com.galvitor.fs.proto.Fileserver.KvStoreKey;
import com.galvitor.fs.proto.Msicommon.MSIDefaults;
import com.galvitor.fs.proto.Msicommon.S3BucketRecoveryInfo;
import com.galvitor.fs.proto.Msicommon.S3BucketStats;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.iamconstants.BucketTableCols;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvTable;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class BucketHelper {
  private static final Logger LOG = LogManager.getLogger(BucketHelper.class);
  /**
   * Default proto instance used only as a source of path fragments and table names.
   */
  private static MapRClusterS3Defaults s3ServerDefaults =
      MapRClusterS3Defaults.getDefaultInstance();

  /**
   * A rename whose target name starts with this prefix does not write the isValid column (see
   * getRowForBucketRename).
   */
  public static final String reservedDeletedBucketNamePrefix =
    MSIDefaults.getDefaultInstance().getBucketDeleteRenamePrefix();
  private static final String TXN_LOG_KV = "/.kvstoretables/bucketTxnLog";
  /**
   * Built as volume-path domain prefix + default domain + "/" + buckets table name;
   * initializeDBStore registers it only under the default domain.
   */
  private static final String DEFAULT_GLOBAL_BUCKET_TABLE_PATH =
      s3ServerDefaults.getS3BucketVolPathDomainPrefix() +
      s3ServerDefaults.getDefaultDomain() +
      "/" +
      s3ServerDefaults.getBucketsTable();
  /**
   * Column names shared by the row builders and parseBucketNameRow; a row holds only the columns
   * its put set names.
   */
  static final String BUCKET_COLUMN_BUCKETPROPS =
      BucketTableCols.getDefaultInstance().getBucketProp();
  static final String BUCKET_COLUMN_ISVALID =
      BucketTableCols.getDefaultInstance().getIsValid();
  static final String BUCKET_COLUMN_STATS =
      BucketTableCols.getDefaultInstance().getBucketStats();
  static final String BUCKET_COLUMN_RECOVERY =
      BucketTableCols.getDefaultInstance().getBucketRecovery();
  static final String BUCKET_COLUMN_OLD_BUCKET_NAME =
      BucketTableCols.getDefaultInstance().getOldBucketName();
  private static final String BUCKET_TABLE_NAME = s3ServerDefaults.getBucketsTable();
  /**
   * Written into every FID's cid in rows stored in volume bucket tables.
   */
  private static final int CidInval = -1;

  private S3ServerDbStore dbStore = S3ServerDbStore.getInstance();
  /**
   * Transaction log shared by all txn methods; the constructor only creates the handle,
   * createAndOpenTable opens it.
   */
  private KvTable<String> txnLogKv;
  /**
   * Plain HashMap filled in initializeDBStore; getBucketTable returns null for any domain not
   * added here.
   */
  private Map<String, TableInfoInMemory<String>> globalBktDbTblMap;
  /**
   * Plain HashMap filled by addAccount; getAccountBucketTable dereferences the entry, so the
   * account must be added first.
   */
  private Map<Integer, StoreHolder> accountToTableMap; // bucket table for each account
  /**
   * Read without locking, but creation and single-entry removal synchronize on this map so at most
   * one thread builds a VolStore for a volume at a time.
   */
  private Map<Integer, VolStore> volumeToTableMap;
  private static volatile BucketHelper s_instance = null;
  private S3AccountManager accountMgr;
  private S3BucketManager bktMgr;
  /**
   * Each domain maps to a synchronized set of bucket names with an operation running; the
   * *TxnInProgress methods need the domain to have an entry.
   */
  private Map<String, Set<String>> domainToBktInProgressCache;
  /**
   * Locks are keyed by the "domain.bucket" string, so the same bucket name in two domains locks
   * separately.
   */
  private HashMapStringLocks bucketsLock = new HashMapStringLocks();

  /**
   * Double-checked locking; the volatile field makes the fully built instance visible to threads
   * that skip the synchronized block.
   */
  static BucketHelper getInstance() throws Exception {
    if (s_instance == null) {
      synchronized (BucketHelper.class) {
        if (s_instance == null) {
          s_instance = new BucketHelper();
        }
      }
    }
    return s_instance;
  }

  /**
   * Only allocates maps and the log handle; init() must still run before bucket operations,
   * because they use accountMgr and the default-domain entries it creates.
   */
  public BucketHelper( ) throws Exception {
    domainToBktInProgressCache = new HashMap<>();
    accountToTableMap = new HashMap<>();
    volumeToTableMap = new ConcurrentHashMap<>();
    globalBktDbTblMap = new HashMap<>();
    txnLogKv = S3ServerKvFactory.getInstance().create();
 }

  /**
   * Throws NullPointerException if addAccount has not been called for accountId.
   */
  public TableInfoInMemory<String> getAccountBucketTable(int accountId) {
    return ((TableInfoInMemory<String>) accountToTableMap.get(accountId)
               .getTableName(BUCKET_TABLE_NAME));
  }

  /**
   * create is passed through to the factory, which opens or creates the log table according to the
   * server role.
   */
  void createAndOpenTable(boolean create) throws Exception {
    S3ServerKvFactory.getInstance().createAndOpenTableBasedOnRole(TXN_LOG_KV,
             txnLogKv, Common.FSKeyType.VarKey_VALUE, create);
  }
  
  boolean init() throws Exception {
    accountMgr = S3AccountManager.getInstance();
    bktMgr = S3BucketManager.getInstance();
    initializeDBStore();
    return true;
  }

  /**
   * A second call with the same accountId replaces the earlier StoreHolder.
   */
  boolean addAccount(int accountId, String pathPefix) throws Exception {
    StoreHolder acntStore= new StoreHolder ();
    acntStore.addTable (BUCKET_TABLE_NAME, String.class, 
        pathPefix);
    accountToTableMap.put(accountId, acntStore);
    return true;
  }

  /**
   * Never reports an error; it drops the account's table holder and every cached VolStore whose
   * account matches.
   */
  void removeAccount(int accountId, S3Status status) {
    status.resetStatus();
    accountToTableMap.remove(accountId);
    purgeVolStoreForAccount(accountId);
  }

  /**
   * Replays leftover log entries for the account and resets its bucket count from the account
   * table.
   */
  boolean finalizeAccount(int accountId) throws Exception {
    return replayPendingAccountTxn(accountId);
  }
  
  private void initializeDBStore() throws Exception {
    globalBktDbTblMap.put(S3DomainManager.getDefaultDomainName(), 
        new TableInfoInMemory<String>
          (new String(DEFAULT_GLOBAL_BUCKET_TABLE_PATH)));
    domainToBktInProgressCache.put(S3DomainManager.getDefaultDomainName(),
                                   Collections.synchronizedSet(new HashSet<>()));
  }

  /**
   * Order matters: mark the name in progress, write all three tables, delete the log entry, then
   * clear the mark in finally. The bucket count rises only when every step succeeds. On failure
   * the log entry is kept, so a later replay can retry the create.
   */
  void addBucketInternal(String domainName,
                         int accountId,
                         String bucketName,
                         S3BucketProperties bucketProps,
                         S3Status status) {
    //Prepare the row to insert into bucketList table
    BucketRow row = getRowForBucketCreate(bucketName, bucketProps);
    // For domain "d1" and bucket "photos" the log key is "d1.photos".
    String fqBN = getBucketFqBn(domainName, bucketName);

    /*
     * Marking txn in progress here itself so that LookupBucket will also fail in case we
     * removed it from txnLogKv before this API ends (to reduce race).
     */
    addTxnInProgress(domainName, bucketName);
    try {
      // Add bucket entry in the concerned account bucket table and
      // global bucket table
      try {
        // Any status other than 0 from the table writes leaves the log entry, and the early return
        // still runs the finally block.
        addBucketToDBTables(accountId, bucketProps.getVolId(), row, status);
        if (status.getStatus() != 0) {
          // DB updation had some failure, cannot proceed
          return;
        }
      } catch (Exception e) {
        LOG.error("Exception adding bucket details to DB.");
        // Status 5 is the generic failure code used for exceptions throughout this class.
        status.setStatus(5);
        return;
      }

      // Removing from the transaction table log
      KvDatabaseOp op = S3ServerKvFactory.getInstance().getOperator();
      // The delete is only queued; nothing reaches the log until apply() returns.
      op.delete(txnLogKv, fqBN);
      int ret = op.apply();
      if (ret != 0) {
        status.setStatus(ret);
        return;
      }
    } finally {
      removeTxnInProgress(domainName, bucketName);
    }
    //update account info with correct number of buckets
    accountMgr.incBucketCount(accountId);
  }

  /**
   * Same flow as addBucketInternal but reports through its return value: 5 on exception, the table
   * or log status on failure, 0 on success.
   */
  int removeBucketInternal(String domainName,
                           int accountId,
                           String bucketName,
                           S3BucketProperties bucketProps) {
    S3Status status = new S3Status();
    String fqBN = getBucketFqBn(domainName, bucketName);

    // see comment in addBucketInternal()
    addTxnInProgress(domainName, bucketName);
    try {
      // Remove bucket entry from the all bucket tables
      try {
        // Bucket rows are keyed by the bucket name alone, so the domain is used only for the log
        // key and the in-progress mark.
        deleteBucketFromDbTables(accountId,
            bucketProps.getVolId(), bucketName, status);
      } catch (Exception e) {
        // LOG details about exception and return error
        e.printStackTrace();
        String msg = "Exception: {} " + e +
          " removeBucketInternal: deleteBucketFromDbTables: " + domainName +
          " bucket: " + bucketName;
        LOG.error(msg);
        return 5;
      }
      if (status.getStatus() != 0) {
        /*
         * If DB updation had some failure, cannot proceed further
         * status will contain the correct error code
         */
        return status.getStatus();
      }

      KvDatabaseOp op = S3ServerKvFactory.getInstance().getOperator();
      op.delete(txnLogKv, fqBN);

      int ret = op.apply();
      if (ret != 0) {
        return ret;
      }
    } finally {
      removeTxnInProgress(domainName, bucketName);
    }

    // Decrement happens only after rows and log entry are gone.
    accountMgr.decBucketCount(accountId);
    return 0;
  }

  /**
   * Both names are marked in progress so lookups of either see not-found for the whole rename. The
   * new row is written before the old one is deleted, so a failure after the add leaves the new
   * row and keeps the log entry for replay. The bucket count does not change.
   */
  void renameBucketInternal(String domainName,
                            String currentBucketName,
                            String newBucketName,
                            BucketRow currentRow,
                            S3Status status) {
    status.resetStatus();


    String newFqBN = getBucketFqBn(domainName, newBucketName);
    // The account comes from the account name stored in the current row, not from a caller
    // argument.
    int accountId = accountMgr.getAccountId(domainName, currentRow.
                                            getBucketProps().getAccountName());

    /*
     * Marking txn in progress here itself so that LookupBucket will also fail in case we
     * removed it from txnLogKv before this API ends (to reduce race).
     */
    addTxnInProgress(domainName, newBucketName);
    addTxnInProgress(domainName, currentBucketName);

    try {
      // Add bucket entry in global & account bucket tables
      BucketRow row;
      try {
        // The new row is a copy of the current row renamed, with oldBucketName set to the current
        // name.
        row = getRowForBucketRename(newBucketName, currentRow);

        // Add new bucket entry.
        addBucketToDBTables(accountId, row.getBucketProps().getVolId(), row, status);
        if (status.getStatus() != 0) {
          return;
        }
         // remove the existing bucket entry.
        deleteBucketFromDbTables(accountId, row.getBucketProps().getVolId(),
                                 currentBucketName, status);
        if (status.getStatus() != 0) {
          // DB updation had some failure, cannot proceed
          return;
        }
      } catch (Exception e) {
        // LOG details about exception and return error
        status.setStatus(5);
        return;
      }

      // Removing from the transaction table log
      KvDatabaseOp op = S3ServerKvFactory.getInstance().getOperator();
      // Only the log key for the new name is removed here.
      op.delete(txnLogKv, newFqBN);

      int kvstatus = op.apply();
      if (kvstatus != 0) {
        status.setStatus(kvstatus);
      }
    } finally {
      removeTxnInProgress(domainName, newBucketName);
      removeTxnInProgress(domainName, currentBucketName);
    }

  }

  /**
   * The domain defaults to the cluster default when the request has none. Status 2 is returned
   * both while any operation on the name is running and when the global table has no row; other
   * failures carry the error text.
   */
  CLDBS3ServerProto.S3LookupBucketResponse lookupBucketInternal(
                          CLDBS3ServerProto.S3LookupBucketRequest request) 
                          throws Exception {
    S3Status status = new S3Status();
    CLDBS3ServerProto.S3LookupBucketResponse.Builder resp = 
        CLDBS3ServerProto.S3LookupBucketResponse.newBuilder();
    String domainName = request.hasDomainName() ? request.getDomainName() :
        MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain();
    String bucketName = request.getBucketName();

    if (anyTxnInProgress(domainName, bucketName)) {
      // A bucket operation on this name is still in progress.
       return resp.setStatus(2).build();
    }
    // check in the bucketList table if the bucket Already exists
    BucketRow row = fetchBucketRow(domainName, bucketName, status);
    if (status.getStatus() == 0) {
      return resp.setStatus(0)
          .setBucketProps(row.getBucketProps()).build();
    } else {
      if (status.getStatus() != 2) {
        return resp.setStatus(status.getStatus()).
            setErrString(status.getMsg()).build();
      } else {
        return resp.setStatus(2).build();
      }
    }
  }

  /**
   * Both payloads are built before any write, so a payload error leaves the tables untouched. The
   * volume must belong to the same account and have the same WORM setting as the bucket. Example:
   * a cached VolStore for volume 7 with account 3 and WORM false, and a bucket with isWorm true,
   * gives status 10004 and evicts volume 7 so the next call rechecks it with CLDB.
   */
  private void addBucketToDBTables(int accountId, int volId, BucketRow row, S3Status status) throws Exception {
    status.resetStatus();
    
    S3DBPayload globalPayload = row.getPutPayload(status);
    if (status.getStatus() != 0) {
      return;
    }

    BucketRow volTableRow = getVolBucketTableRow(row);
    S3DBPayload volTablePayload = volTableRow.getPutPayload(status);
    if (status.getStatus() != 0) {
      return;
    }

    // The row key is the ASCII bytes of the plain bucket name.
    byte[] key = S3ServerDbStore.getBytesFromAsciiString(row.getBucketName());
    VolStore volStore = getVolumeBucketTable(accountId, volId);
    if (volStore == null) {
      String msg = "addBucketToDBTables: Vol Store couldn't be created for account: " +
        accountId + " volume: " + volId + " bucket: " + row;
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(10004);
      return;
    }
    S3BucketProperties bucketProps = row.getBucketProps();
    if (volStore.getAccountId() != accountId ||
        volStore.isVolForWormBucket() != bucketProps.getIsWorm()) {
      String msg = "volume and bucket disagree  volume:" +
        volId + " bucket: " + row.getBucketName() + " volumeWorm: " +
        volStore.isVolForWormBucket() +
        " bucketWorm: " + bucketProps.getIsWorm() +
        " volAccountId: " + volStore.getAccountId() +
        " bucketAccountId: " + accountId;
      LOG.error(msg);
      status.setStatus(10004);
      // Evicting the entry forces a fresh CLDB lookup next time, in case the cached account or
      // WORM flag is stale.
      this.removeVolStoreEntry(volId);
      return;
    }

    // The global table is picked by the account's domain from the account manager, not by any
    // domain argument.
    TableInfoInMemory<String> globalBktDbTbl =
      getBucketTable(accountMgr.getDomainName(accountId));
    TableInfoInMemory<String> accountBktDbTbl = getAccountBucketTable(accountId);
    TableInfoInMemory<String> volumeBktDbTbl = volStore.getStore();
    // Writes go global, then account, then volume; the global and account tables get the same
    // payload, and the volume table gets the cid-cleared copy.
    dbStore.Put(globalBktDbTbl.getDbUtilObj(), key,
              globalPayload.getColumnsToPut(), globalPayload.getColumnsToDelete());
    dbStore.Put(accountBktDbTbl.getDbUtilObj(), key,
              globalPayload.getColumnsToPut(), globalPayload.getColumnsToDelete());
    dbStore.Put(volumeBktDbTbl.getDbUtilObj(), key,
              volTablePayload.getColumnsToPut(), volTablePayload.getColumnsToDelete());
  }
  
  // Create bucket row for volume bucket list. The row inserted into this table
  // is same as bucket entry in global/account bucket list table except that the
  // FIDs in the props of row carry an invalid cid and the volume id is cleared.
  private BucketRow getVolBucketTableRow(BucketRow row) {
    // The put and delete column sets of the source row are carried over unchanged, so the volume
    // row gets the same columns as the global one.
    S3BucketProperties existingProps = row.getBucketProps();
    
    FidMsg bucketDirFid = FidMsg.newBuilder(existingProps.getBucketDirFid())
                            .setCid(CidInval).build();
    FidMsg oltFid = FidMsg.newBuilder(existingProps.getOltFid())
                      .setCid(CidInval).build();
    FidMsg odtFid = FidMsg.newBuilder(existingProps.getOdtFid())
                      .setCid(CidInval).build();
    FidMsg f2oFid = FidMsg.newBuilder(existingProps.getF2OFid())
                      .setCid(CidInval).build();

    // clearVolId drops the volume id; the row already lives inside that volume's table.
    S3BucketProperties updatedBktProps =  
                S3BucketProperties.newBuilder(existingProps)
                    .setBucketDirFid(bucketDirFid)
                    .setOltFid(oltFid)
                    .setOdtFid(odtFid)
                    .setF2OFid(f2oFid)
                    .clearVolId().build();

    CLDBS3BucketRow updatedOnDiskRow =   CLDBS3BucketRow.newBuilder(row.getOnDiskRow())
                                           .setBucketProps(updatedBktProps).build();

    return new BucketRow(updatedOnDiskRow, row.getColumnsToPut(), row.getColumnsToDelete());
  }
  /**
   * Removes the row keyed by the bucket name from the global, account and volume tables in that
   * order. The volume store is checked first, so a failing lookup deletes nothing.
   */
  private void deleteBucketFromDbTables(int accountId, int volId, 
      String bucketName, S3Status status) throws Exception {
    status.resetStatus();
    VolStore volStore = getVolumeBucketTable(accountId, volId);
    if (volStore == null) {
      String msg = "deleteBucketFromDbTables: Vol Store couldn't be created for account: " +
        accountId + " volume: " + volId + " bucket: " + bucketName;
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(10004);
      return;
    }
    TableInfoInMemory<String> globalBktDbTbl =
        getBucketTable(accountMgr.getDomainName(accountId));
    TableInfoInMemory<String> accountBktDbTbl = getAccountBucketTable(accountId);
    TableInfoInMemory<String> volumeBktDbTbl = volStore.getStore();
    byte[] bktKey = S3ServerDbStore.getBytesFromAsciiString(bucketName);
    // With this test event on, only the global row is deleted and an exception is thrown, leaving
    // the account and volume rows behind.
    if (S3Server.isTedEventEnabled(1626)) {
      dbStore.Delete(globalBktDbTbl.getDbUtilObj(), bktKey);
      LOG.info("ted event S3_BUCKET_DELETE_BUCKET_FROM_GlOBAL_BUCKET_STORE enabled, "+
               "returning after deleting from GlobalBktDB");
      throw new Exception ("ted event enabled S3_BUCKET_DELETE_BUCKET_FROM_GLOBAL_BUCKET_STORE");
    }
    dbStore.Delete(globalBktDbTbl.getDbUtilObj(), bktKey);
    dbStore.Delete(accountBktDbTbl.getDbUtilObj(), bktKey);
    dbStore.Delete(volumeBktDbTbl.getDbUtilObj(), bktKey);
  }

  /**
   * Parsers split this key at the first '.', so "d1.my.bucket" splits into domain "d1" and bucket
   * "my.bucket".
   */
  private String getBucketFqBn(String domainName, String bucketName) {
    // Construct full name for the bucket using domain name and bucket name
    // the new name would be domain.bucketName
    return domainName + "." + bucketName;
  }

  
  void lockBucket(String domainName, String bucketName) {
    bucketsLock.lock(getBucketFqBn(domainName, bucketName));
  }

  /**
   * Returns 0 when the lock was taken and 16 when another holder has it; it does not wait.
   */
  int tryLockBucket(String domainName, String bucketName) {
    return bucketsLock.tryLock(getBucketFqBn(domainName, bucketName)) ? 0 :
               16;
  }
  
  void unlockBucket(String domainName, String bucketName) {
    bucketsLock.unlock(getBucketFqBn(domainName, bucketName));
  }
  
  /**
   * Scans the whole log for a delete entry that matches this account and bucket name and returns
   * its stored properties. It returns null when no entry matches, when the log has no scanner, or
   * on any exception.
   */
  S3BucketProperties getPropertiesTxnTable(int accountId, String bucketName) {
    try { 
      S3ServerKvFactory.getInstance().getOperator();
      Scanner scan = getTxnScanner();
      KvMsg msg = null;
      while (scan != null && (msg = scan.next()) != null) { 
        String keyName = msg.getKey().getVarKey().toStringUtf8();
        String domain = keyName.substring(0, keyName.indexOf("."));
        String currBucket = keyName.substring(keyName.indexOf(".") + 1);
        S3BucketKvStoreProperties kvstoreProps =
            S3BucketKvStoreProperties.parseFrom(msg.getValue());
        S3BucketProperties bktProp = kvstoreProps.getBucketProps();
        // Entries of other accounts are skipped by resolving the account name stored in each entry
        // within that entry's domain.
        if (accountMgr.getAccountId (domain,bktProp.getAccountName()) != accountId) { 
          continue;
        }
        if (bucketName.equals(currBucket)) {
          // Create and rename entries for the same name are ignored; only a pending delete yields
          // properties.
          if (kvstoreProps.getOp() == S3Op.DeleteBucketOp) {
             return bktProp;
          }
        }
      }
      return null;
    } catch (Exception e) { 
      LOG.info("Db Ops Exception");
      return null;
    }
  }

  /**
   * Returns null in every failure case: status 2 when the row is missing or all of its values are
   * empty, status 5 with a message on exception.
   */
  BucketRow fetchBucketRow(String domainName, String bucketName, S3Status status) throws Exception {
    TableInfoInMemory<String> bktTbl = getBucketTable(domainName);
    try {
      Map<String, byte[]> valueMap;
      valueMap = dbStore.MultiColumnGet (bktTbl.getDbUtilObj(), 
                                       S3ServerDbStore.getBytesFromAsciiString(bucketName));
      if (valueMap == null || valueMap.isEmpty()) {
        status.setStatus(2);
        status.setMsg("Table: " + bktTbl.getTableName() +
                      " get bucketname: " + bucketName +
                      " doesn't exist");
        return null;
      }
      return parseBucketNameRow(bucketName, valueMap);
    } catch (Exception e) {
      String msg = "Table: " + bktTbl.getTableName() +
        " get bucketname: " + bucketName +
        " hit Exception: " + e;
      status.setStatus(5);
      status.setMsg(msg);
      LOG.error(msg);
      e.printStackTrace();
      return null;
    } 
  }
  /**
   * Empty columns are stripped first, so a present but empty column counts as absent and leaves
   * the field unset.
   */
  private BucketRow parseBucketNameRow(String bucketName, Map<String, byte[]> valueMap) throws Exception {
    S3ServerUtil.removeEmptyColumns (valueMap);

    CLDBS3BucketRow.Builder rowB = CLDBS3BucketRow.newBuilder();
    // The name comes from the caller (the row key), not from any stored column.
    rowB.setBucketName(bucketName); // don't get the bucket name from table
    if (valueMap.containsKey(BUCKET_COLUMN_BUCKETPROPS)) {
      rowB.setBucketProps(S3BucketProperties.parseFrom(valueMap.get(BUCKET_COLUMN_BUCKETPROPS)));
    }
    if (valueMap.containsKey(BUCKET_COLUMN_ISVALID)) {
      rowB.setIsValid(S3ServerDbStore.getBooleanFromBytes(valueMap.get(BUCKET_COLUMN_ISVALID)));
    }
    if (valueMap.containsKey(BUCKET_COLUMN_STATS)) {
      rowB.setBucketStats(S3BucketStats.parseFrom(valueMap.get(BUCKET_COLUMN_STATS)));
    }
    if (valueMap.containsKey(BUCKET_COLUMN_RECOVERY)) {
      rowB.setBucketRecoveryInfo
          (S3BucketRecoveryInfo.parseFrom(valueMap.get(BUCKET_COLUMN_RECOVERY)));
    }
    if (valueMap.containsKey(BUCKET_COLUMN_OLD_BUCKET_NAME)) {
      rowB.setOldBucketName
          (S3ServerDbStore.getAsciiStringFromBytes(valueMap.get(BUCKET_COLUMN_OLD_BUCKET_NAME)));
    }
    return new BucketRow(rowB.build());
  }

  /**
   * Returns null for a domain that initializeDBStore did not register.
   */
  private TableInfoInMemory<String> getBucketTable(String domainName) throws Exception
  {
    TableInfoInMemory<String> bktTableInfo = 
        globalBktDbTblMap.get(domainName);
    return bktTableInfo;
  }

  /**
   * Returns null when the log reports no max key; every caller guards its loop with scan != null.
   * Otherwise it scans up to the max key.
   */
  private Scanner getTxnScanner() { 
    KvStoreKey endKey = txnLogKv.getMaxKey();
    Scanner scan = null;
    if (endKey != null) {
      KvStore<String> kv = (KvStore<String>)txnLogKv;
      KvStoreKey startKey = ((KvStore<String>)txnLogKv).parseKvStoreKey("");
      scan = kv.getScanner(startKey, endKey, false);
    }
    return scan;
  }
  /**
   * For a rename, req must be a BucketRenameTxn; the bucket properties come from its row and the
   * whole txn is stored with the entry. For any other op, req must serialize as
   * S3BucketProperties. The volume is checked against account and WORM the same way as in
   * addBucketToDBTables before anything is logged. Returns 10004 on any parse or volume failure,
   * otherwise the status of the log insert.
   */
  int addTxnForBucketOp(String domainName, 
                       int accountId,
                       String bucketName,
                       MessageLite req,
                       S3Op opType) {
    S3BucketKvStoreProperties.Builder valProps = null;
    BucketRenameTxn renameTxn = null;
    S3BucketProperties bktProp = null;

    valProps = S3BucketKvStoreProperties.newBuilder().setOp(opType);
    try { 
      if (opType == S3Op.RenameBucketOp) {
        renameTxn = BucketRenameTxn.parseFrom(req.toByteArray());
        bktProp = renameTxn.getRow().getBucketProps();
        valProps.setRenameTxn(renameTxn);
      } else { 
        bktProp = S3BucketProperties.parseFrom(req.toByteArray());
      }
    } catch (Exception e) { 
      LOG.debug("Exception parsing request in addTxnForBucketOp");
      return 10004;
    }

    valProps.setVolId(bktProp.getVolId()).setBucketProps(bktProp);
    try {
      int volId = bktProp.getVolId();
      VolStore volStore = getVolumeBucketTable(accountId, volId);
      if (volStore == null) {
        String msg = "addTxnForBucketOp: Vol Store couldn't be created for account: " +
          accountId + " volume: " + volId + " bucket: " + bucketName;
        LOG.error(msg);
        return 10004;
      }
      if (volStore.getAccountId() != accountId ||
          volStore.isVolForWormBucket() != bktProp.getIsWorm()) {
        String msg = "volume and bucket disagree  volume:" +
          volId + " bucket: " + bucketName + " volumeWorm: " + volStore.isVolForWormBucket() +
          " bucketWorm: " + bktProp.getIsWorm() +
          " volAccountId: " + volStore.getAccountId() +
          " bucketAccountId: " + accountId;
        LOG.error(msg);
        // A mismatch also evicts the cached VolStore, so the next attempt asks CLDB again.
        this.removeVolStoreEntry(volId);
        return 10004;
      }
    } catch (Exception e) { 
      LOG.debug("Exception while getting bucketList table under the volume:{}", bktProp.getVolId());
      return 10004;
    }

    String key = getBucketFqBn(domainName, bucketName);
    KvDatabaseOp op = S3ServerKvFactory.getInstance().getOperator();
    // The log key is "domain.bucket"; for a rename the caller's bucketName sets which name the
    // entry is stored under.
    op.insert(txnLogKv, key, valProps.build(), false);
    return op.apply();
  }

  // walk through entire txn table for this account and replay
  boolean replayPendingAccountTxn(int accountId) {
    // Log deletes for successful replays are collected on one operator and applied together after
    // the scan. Afterwards the account's bucket count is recomputed from the account table, which
    // overrides the increments and decrements made during replay. Returns false on an unknown op,
    // a failed apply, or any exception, including a bucket lock held elsewhere.
    try {
      KvDatabaseOp op = S3ServerKvFactory.getInstance().getOperator();
      Scanner scan = getTxnScanner();
      KvMsg msg = null;
      boolean pendingOps = false;
      while (scan != null && (msg = scan.next()) != null) {
        String keyName = msg.getKey().getVarKey().toStringUtf8();
        // Only the domain part is needed here to resolve the entry's account.
        String domain = keyName.substring(0, keyName.indexOf("."));

        S3BucketKvStoreProperties kvstoreProps =
            S3BucketKvStoreProperties.parseFrom(msg.getValue());
        S3BucketProperties bktProp = kvstoreProps.getBucketProps();

        if (accountMgr.getAccountId (domain,bktProp.getAccountName()) != accountId) {
          continue;
        }
        // Each matching entry's delete is queued on one operator only when its replay returns
        // status 0. Only an exception stops the loop, and then nothing queued is applied.
        switch (kvstoreProps.getOp()) {
          case CreateBucketOp:
          case DeleteBucketOp:
          case RenameBucketOp:
            if (replayPendingTxn(keyName, kvstoreProps) == 0) {
              op.delete(txnLogKv, keyName);
              pendingOps = true;
            }
            break;
          default:
            // Returning here leaves every delete queued so far unapplied.
            LOG.error("Replay bucket txn: unknown op: {}", kvstoreProps.getOp());
            return false;
        }
      }
      if (pendingOps) {
        int status = op.apply();
        if (status != 0) {
          return false;
        }
      }
      // The recount runs only after the queued deletes were applied, or when there were none.
      int bktCount = getNumBuckets(accountId);
      accountMgr.setBucketCount (accountId, bktCount);
      return true;
    } catch (Exception e) {
      LOG.info("Db Ops Exception");
      return false;
    }
  }
  /**
   * Counts rows in the account table whose parsed isValid flag is true; rows with no values are
   * skipped. Exceptions from the scan or parsing reach the caller.
   */
  int getNumBuckets (int accountId) throws Exception { 
    int nrRows = 0;
      S3ServerDbScanner bktScanner = dbStore.GetScanner(
                getAccountBucketTable(accountId).getDbUtilObj());
      MapRDbKeyValue result;
      while ((result = bktScanner.GetNext(false)) != null) {
        Map<String, byte []> valueMap = result.getValueMap();
        if (valueMap == null || valueMap.size() == 0) {
          LOG.debug ("empty value map in bucket table");
          continue;
        }
        String fqBN = S3ServerDbStore.getAsciiStringFromBytes(result.getKey());
        BucketRow bktRow = parseBucketNameRow(fqBN, valueMap);
        if (bktRow.isValid() == false) { 
          continue;
        }
        nrRows++;
      }
      return nrRows;
  }

  /**
   * Splits the log key back into domain and bucket, resolves the account, and reruns the logged
   * operation while holding the bucket lock. It throws if the account name no longer resolves or
   * if the lock is held, and either one makes the account replay return false. For a rename, only
   * the name in the log key is locked, not the rename's source and destination names.
   */
  private int replayPendingTxn(String keyName, S3BucketKvStoreProperties kvstoreProps) throws Exception {
    S3Status status = new S3Status();
    String domainName = keyName.substring(0, keyName.indexOf("."));
    String bucketName = keyName.substring(keyName.indexOf(".") + 1);
    S3BucketProperties bucketProps = kvstoreProps.getBucketProps();
    String accountName = bucketProps.getAccountName();
    int accountId = accountMgr.getAccountId(domainName, accountName);
    if (accountId < 0) {
      String msg = "Invalid accountName " + domainName + "." + accountName +
                   " in bucket create request";
      LOG.error (msg);
      throw new Exception (msg);
    }

    int ret = tryLockBucket(domainName, bucketName);
    if (ret != 0) {
      throw new Exception ("Lock not available");
    }

    try {
      switch(kvstoreProps.getOp()) {
      case CreateBucketOp:
        addBucketInternal (domainName, accountId, bucketName, bucketProps, status);
        // Returns the status of the rerun; the caller deletes the log entry only on 0.
        return status.getStatus();
      case DeleteBucketOp:
        return removeBucketInternal(domainName, accountId, bucketName, bucketProps);
      case RenameBucketOp:
        BucketRenameTxn renameTxn = kvstoreProps.getRenameTxn();
        String currentBucketName = renameTxn.getSrcName();
        String newBucketName = renameTxn.getDestName();
        BucketRow bktRow = new BucketRow (kvstoreProps.getRenameTxn().getRow());
        renameBucketInternal (domainName, currentBucketName,
                              newBucketName, bktRow,
                              status);
        return status.getStatus();
      }
    }
    finally {
      unlockBucket(domainName, bucketName);
    }
    // Reached only for an op the switch does not handle; the caller passes only the three handled
    // ops.
    return 0;
  }

  /**
   * The in-progress mark is a set, not a count, so if two operations mark the same name the first
   * removeTxnInProgress clears it for both.
   */
  boolean anyTxnInProgress(String domainName, String bucketName) {
    return domainToBktInProgressCache.get(domainName).contains(bucketName);
  }

  void addTxnInProgress(String domainName, String bucketName) {
    domainToBktInProgressCache.get(domainName).add(bucketName);
  }

  void removeTxnInProgress(String domainName, String bucketName) {
    domainToBktInProgressCache.get(domainName).remove(bucketName);
  }

  /**
   * Only fills in the shared audit record from S3Server with the credentials, the op and
   * "domain.bucket" as resource; it does not emit it.
   */
  void addAuditRecord(CredentialsMsg creds, Op op, String domainName, String bucketName) {
    AuditRecord auditRecord = S3Server.getInstance().getAuditRecord();
    auditRecord.setCreds (creds);
    auditRecord.setOp (op);
    auditRecord.setResource (getBucketFqBn(domainName, bucketName));
  }

  /**
   * A new bucket writes only its properties and isValid=true; stats and recovery columns are not
   * written, and no columns are deleted.
   */
  BucketRow getRowForBucketCreate(String bucketName,
                                          S3BucketProperties bucketProps) {
    HashSet<String> putColumns = new HashSet<>();
    putColumns.add(BUCKET_COLUMN_BUCKETPROPS);
    putColumns.add(BUCKET_COLUMN_ISVALID);

    HashSet<String> delColumns = new HashSet<>();

    CLDBS3BucketRow onDiskRow = 
              CLDBS3BucketRow.newBuilder()
               .setBucketName(bucketName)
               .setBucketProps(bucketProps)
               .setIsValid(true)
               .build();

    return new BucketRow(onDiskRow, putColumns, delColumns);
  }

  /**
   * Stats and recovery columns are written only if the old row has them, so a rename neither
   * creates empty ones nor removes stored ones.
   */
  BucketRow getRowForBucketRename(String bucketName,
                                          BucketRow oldRow) {
    HashSet<String> putColumns = new HashSet<>();
    putColumns.add(BUCKET_COLUMN_BUCKETPROPS);
    putColumns.add(BUCKET_COLUMN_OLD_BUCKET_NAME);
    putColumns.add(BUCKET_COLUMN_ISVALID);

    HashSet<String> delColumns = new HashSet<>();

    if (oldRow.hasBucketStats()) {
      putColumns.add(BUCKET_COLUMN_STATS);
    }
    if (oldRow.hasBucketRecoveryInfo()) {
      putColumns.add(BUCKET_COLUMN_RECOVERY);
    }
    CLDBS3BucketRow.Builder onDiskRowB = CLDBS3BucketRow.newBuilder(oldRow.getOnDiskRow())
        .setBucketName(bucketName)
        .setOldBucketName(oldRow.getBucketName());

    // Without the isValid column the new row has no stored flag, and parseBucketNameRow leaves the
    // field unset when it reads the row back.
    if (bucketName.startsWith(BucketHelper.reservedDeletedBucketNamePrefix)) {
      // Renamed to a deleted-bucket name: the isValid column is not written.
      putColumns.remove(BUCKET_COLUMN_ISVALID);
    }

    return new BucketRow(onDiskRowB.build(), putColumns, delColumns);
  }
  /**
   * Forces every volume to be looked up again with CLDB on its next use.
   */
  public void clearVolumeToTableMap() {
    volumeToTableMap.clear();
  }
  /**
   * Synchronized on the map so removal cannot interleave with the check-and-create in
   * createVolStoreIfNotPresent.
   */
  private void removeVolStoreEntry(int volId) {
    synchronized(volumeToTableMap) {
      volumeToTableMap.remove(volId);
    }
  }
  /**
   * The fast path is an unlocked read of the concurrent map; only a miss takes the lock.
   */
  private VolStore getVolumeBucketTable(int accountId, int volId) throws Exception {
    VolStore volStore = volumeToTableMap.get(volId);
    if (volStore != null) {
      return volStore;
    }
    return createVolStoreIfNotPresent(accountId, volId);
  }
  /**
   * A second check under the lock stops two threads that both missed from each calling CLDB and
   * building a store for the same volume.
   */
  private VolStore createVolStoreIfNotPresent(int accountId, int volId) throws Exception { 
    //
    // Check again.. someone may have created it when we got here.
    //
    synchronized (volumeToTableMap) {
      VolStore volStore = volumeToTableMap.get(volId);
      if (volStore != null) {
        return volStore;
      }
      volStore = createVolBucketStore(accountId, volId);
      return volStore;
    }
  }
  /**
   * Scans the volume's bucket table and removes each bucket it lists through the bucket manager,
   * stopping at the first failure with that failure's status. A volume without a bucket table
   * reports success; any other exception gives 1003 with the exception text.
   */
  void purgeBucketOfVol (String domainName, int accountId, int volId, 
      S3Status status)  {
    status.resetStatus();
    try {
      VolStore volStore = getVolumeBucketTable(accountId, volId);
      if (volStore == null) {
        String msg = "purgeBucketOfVol: Vol Store couldn't be created for account: " +
          accountId + " volume: " + volId;
        LOG.error(msg);
        status.setStatus(1003);
        status.setMsg(msg);
        return;
      }
      TableInfoInMemory<String> volumeBktDbTbl = volStore.getStore();
      S3ServerDbScanner bktScanner = dbStore.GetScanner(volumeBktDbTbl.getDbUtilObj());
      MapRDbKeyValue result;
      while ((result = bktScanner.GetNext(false)) != null) {
        Map<String, byte []> valueMap = result.getValueMap();
        if (valueMap == null || valueMap.size() == 0) {
          LOG.debug ("empty value map in bucket table");
          continue;
        }
        // Volume table keys are plain bucket names; the domain for removal comes from the caller.
        String bucketName = S3ServerDbStore.getAsciiStringFromBytes(result.getKey());
        bktMgr.removeBucket(domainName, accountId, bucketName,
                                    status);
        if (status.getStatus() != 0) {
          String msg = "Bucket removal failed for " + bucketName; 
          LOG.error(msg);
          return;
        }
      }
    } catch (FileNotFoundException fe) {
      // one volume may not have BucketListTable, so just return.
      LOG.info("Volume: {} doesn't have BucketListTable, nothing to purge",volId );
      status.setStatus(0);
      return;
    } catch (Exception e) {
      LOG.error(e);
      status.setStatus(1003);
      status.setMsg(e.toString());
      return;
    }
  }
  /**
   * Asks CLDB for the volume's properties using the server's credentials. It accepts the volume
   * only if it allows S3 buckets and its accounting-entity key names this same object-store
   * account; any failure throws and nothing is cached. On success the store is built on the
   * volume's mount directory, records the volume's WORM setting, and is cached by volume id.
   */
  private VolStore createVolBucketStore(int accountId, int volId) throws Exception {
    //
    // get volume properties from CLDB for mount dir.
    //
    byte[] data = null;
    VolumePropertiesLookupRequest.Builder req = VolumePropertiesLookupRequest.newBuilder();
    VolumePropertiesLookupResponse resp = null;
    req.setVolumeId(volId);
    req.setCreds(S3Server.getInstance().getServerCreds());
    try {
      data = CLDBRpcCommonUtils.getInstance().sendRequest(
          Common.MapRProgramId.CldbProgramId.getNumber(),
          CLDBProg.VolumePropertiesLookupProc.getNumber(),
          req.build(), VolumePropertiesLookupResponse.class);
      if (data == null) {
        LOG.error("No response from CLDB while getting vol bucket table");
      }
      // A missing response is only logged here; parsing is still attempted and any exception is
      // logged and rethrown below.
      resp = VolumePropertiesLookupResponse.parseFrom(data);
    } catch (Exception e) {
      LOG.error("Exception getting vol bucket table");
      throw e;
    }
    if (resp.getStatus() != 0) {
      LOG.error("Error getting volume properties{}", resp.getStatus());
      throw new Exception();
    }
    CLDBProto.VolumeProperties volProps = resp.getVolProperties();
    if (volProps.getAllowS3Bucket() == false) {
      LOG.error("This volume:{} doesnt allow S3Buckets", volProps.getVolumeId()); 
      throw new Exception();
    }
    CLDBProto.AeKey aeKey = volProps.getVolumeAe ();
    if (aeKey == null || aeKey.hasObjectStoreAccountId()==false) {
      LOG.error("Volume: {} doesn't have accounting entity key associated with it",
          volId );
      throw new Exception();
    }
    if (aeKey.getObjectStoreAccountId() != accountId) {
      LOG.error("Volume: {} doesn't belong to same account: {}"
          ,volId, accountId);
      throw new Exception();
    }
    // now allocate table if not present in volToTable map for this volume
    try {
      VolStore volStore = new VolStore(accountId, volProps.getMountDir(), 
          volProps.getAllowS3WormBucket());
      // Called while holding the map lock from createVolStoreIfNotPresent, so this put does not
      // race another creation for the same volume.
      volumeToTableMap.put(volId, volStore);
      return volStore;
    } catch (Exception e) {
      LOG.error("Volume: {} account: {}, couldn't get the vol Store",
          volId, accountId);
      throw e;
    }
  }
  /**
   * Removing through the entry iterator is supported by ConcurrentHashMap and does not block
   * concurrent readers.
   */
  private void purgeVolStoreForAccount(int accountId) { 
    Iterator<Map.Entry<Integer, VolStore>> itr =  volumeToTableMap.entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry<Integer, VolStore> entry = itr.next();
      if (entry.getValue().getAccountId() == accountId) {
        itr.remove();
      }
    }
  }
  /**
   * Per-volume cache entry: the owning account, the volume's WORM setting, and the bucket table
   * under the volume's mount directory. The account and WORM fields are compared against every
   * bucket written or logged for the volume.
   */
  public class VolStore {
    int accountId;
    private StoreHolder storeHolder;
    private boolean isVolForWormBucket; 
    public VolStore(int accountId, String mountDir, boolean isVolForWormBucket) 
        throws Exception {
      this.accountId = accountId;
      storeHolder = new StoreHolder();
      // The trailing "/" makes the bucket table path relative to the mount directory.
      storeHolder.addTable (BUCKET_TABLE_NAME, String.class, mountDir+"/");
      this.isVolForWormBucket = isVolForWormBucket;
    }
    int getAccountId() {
      return accountId;
    }
    boolean isVolForWormBucket() {
      return isVolForWormBucket;
    }
    TableInfoInMemory<String> getStore() {
      return (TableInfoInMemory<String>) storeHolder. getTableName (BUCKET_TABLE_NAME);
    }
  }
}

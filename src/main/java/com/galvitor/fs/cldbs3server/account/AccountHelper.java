/*
 * Keeps the S3 server's account state in two database tables, one keyed by fully qualified account
 * name ("domain:account") and one keyed by integer account id, and mirrors them in in-memory
 * caches. init() opens both tables, loads each account whose name row is valid into an
 * id-to-AccountInfo map and an FQN-to-id map, and seeds the default account (id 0) and its AE if
 * the cache lacks it. Account create, modify and remove run as multi-step transactions whose state
 * is stored in table columns. The replay methods rescan those columns after a restart and hand
 * each pending row to S3AccountManager to finish. Row-builder methods return
 * AccountNameRow/AccountIdRow objects carrying put and delete column sets, which the put methods
 * write. The synchronized canProcess/requestProcessed pair counts in-flight operations per
 * account, so a remove is refused while other work is pending.
 */
package com.galvitor.fs.cldbs3server.account;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldbs3server.S3DomainManager;
import com.galvitor.fs.cldbs3server.S3LdapInfoManager;
import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.cldbs3server.S3ServerConfiguration;
import com.galvitor.fs.cldbs3server.S3ServerUtil;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.cldbs3server.store.S3ServerDbScanner;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.cldbs3server.store.TableInfoInMemory;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.iam;
import com.galvitor.fs.proto.iamconstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is an internal class only intended for use by classes in this account package!
 * !!!!! DO NOT USE THIS CLASS FROM OTHER S3 CLASSES !!!!!
 */
class AccountHelper {
  private static final Logger LOG = LogManager.getLogger(AccountHelper.class);

  /**
   * Table and column names are read from the default values of generated constant messages rather
   * than being hard-coded here.
   */
  private static final String ACCOUNT_ID_TABLE_NAME =
      iamconstants.IAMDefaults.getDefaultInstance().getAccountTable();
  private static final String ACCOUNT_NAME_TO_ID_TABLE_NAME =
      iamconstants.IAMDefaults.getDefaultInstance()
        .getAccountNameToIdTable();
  /**
   * Name of the account seeded at init under the default domain, paired with DEFAULT_ACCOUNT_ID.
   */
  static final String DEFAULT_ACCOUNT_NAME=
      Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultAccount();
  /**
   * Id 0 is reserved for the default account. maxAid starts at this value, so on an empty store
   * the first getNextAid call returns 1.
   */
  static final int DEFAULT_ACCOUNT_ID = 0;
  /**
   * Joins domain and account into the cache and table key; for example, domain "d1" and account
   * "a1" give "d1:a1". The split helpers below cut at the first occurrence of this separator.
   */
  private static final String ACCOUNT_FQN_SEPARATOR = ":";

  /**
   * Account-name table columns: the account id, the valid flag, and the serialized create
   * transaction that is present while a create is in flight.
   */
  static final String AN_COLUMN_AID =
      iamconstants.AccountNameTableCols.getDefaultInstance().getAId();
  static final String AN_COLUMN_IS_VALID =
      iamconstants.AccountNameTableCols.getDefaultInstance().getIsValid();
  static final String AN_COLUMN_IN_PROGRESS =
      iamconstants.AccountNameTableCols.getDefaultInstance().getInProgress();

  /**
   * Account-id table columns: the serialized IAM account record, optional raw policy and ACL
   * bytes, stats, the modify and remove transaction records, and the two one-byte audit flags.
   */
  static final String AID_TABLE_COLUMN_AINFO =
      iamconstants.AccountIdTableCols.getDefaultInstance().getAcctInfo();
  static final String AID_COLUMN_DEFAULT_BUCKET_POLICY =
      iamconstants.AccountIdTableCols.getDefaultInstance()
        .getDefBucketPolicy();
  static final String AID_COLUMN_ACL =
      iamconstants.AccountIdTableCols.getDefaultInstance().getAcl();
  static final String AID_COLUMN_STATS =
      iamconstants.AccountIdTableCols.getDefaultInstance().getAcctStats();
  static final String AID_COLUMN_TXN_IN_PROGRESS =
      iamconstants.AccountIdTableCols.getDefaultInstance()
        .getTxnInProgress();
  static final String AID_COLUMN_DELETE_IN_PROGRESS =
      iamconstants.AccountIdTableCols.getDefaultInstance()
        .getDeleteInProgress();
  static final String AID_COLUMN_AUDIT_ENABLE =
      iamconstants.AccountIdTableCols.getDefaultInstance()
        .getAuditEnable();
  static final String AID_COLUMN_FORCE_AUDIT_ENABLE =
      iamconstants.AccountIdTableCols.getDefaultInstance()
        .getForceAuditEnable();

  /**
   * quota and adv quota defaults for each account.
   */
  static final long S3ACCOUNT_AE_QUOTA          = 0L;
  /**
   * Both zero values are passed as the MB quota and advisory quota when the default account's AE
   * is created in checkAndCreateDefaultEntities.
   */
  static final long S3ACCOUNT_AE_ADVISORY_QUOTA = 0L;

  /**
   * Highest account id known to this process. It is only raised through setMaxAid and advanced
   * atomically by getNextAid, so ids handed out stay above every id seen in either table.
   */
  private AtomicInteger maxAid = new AtomicInteger(DEFAULT_ACCOUNT_ID);
  /**
   * Cache of loaded accounts keyed by account id. Most accessors below call get() on it without a
   * presence check, so they require the id to be cached.
   */
  private Map<Integer, AccountInfo> s3Accounts;
  /**
   * FQN-to-id index. accountExists(domain, name) and getAccountId read this map, not s3Accounts.
   */
  private Map <String, Integer> AccountFqdnToIdMap;
  /**
   * Every FQN seen in the name table, in any state. The case-insensitive comparator makes "D:Acct"
   * and "d:acct" the same entry, unlike the exact-match FQN map.
   */
  private Set<String> accountNamesInUse;
  private S3ServerConfiguration cldbS3ServerConf =
      S3ServerConfiguration.getInstance();
  private S3ServerDbStore dbStore = S3ServerDbStore.getInstance();
  private S3LdapInfoManager ldapInfoMgr = S3LdapInfoManager.getInstance();

  /** In-memory representation of "accountName" MAPRDB table. */
  TableInfoInMemory<String> accountNameTable;
  /** In-memory representation of "accountId" MAPRDB table. */
  TableInfoInMemory<Integer> accountIdTable;

  /**
   * Lazily created singleton, shared by the account package.
   */
  private static AccountHelper s_instance = null;
  private S3AccountManager acntMngr;

  /**
   * Creates the instance on first call under the class lock but does not call init(), so the first
   * user must initialize it before any table access.
   */
  static AccountHelper getInstance() throws Exception {
    if (s_instance == null) {
      synchronized (AccountHelper.class) {
        if (s_instance == null) {
          s_instance = new AccountHelper();
        }
      }
    }
    return s_instance;
  }

  /**
   * Only builds the empty caches. Table handles and the account manager are set later in init().
   */
  public AccountHelper() throws Exception {
    s3Accounts = new ConcurrentHashMap<Integer, AccountInfo>();
    AccountFqdnToIdMap = new ConcurrentHashMap<String, Integer>();
    accountNamesInUse = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
  }

  /**
   * Builds table paths as "<table volumes path>/<enterprise tables volume>/<table name>". It must
   * load accounts before seeding, because checkAndCreateDefaultEntities decides whether to seed by
   * looking for id 0 in the cache. It returns true or throws.
   */
  public boolean init() throws Exception {
    String pathPrefix = cldbS3ServerConf.getS3TableVolumesPath() +
        "/" + cldbS3ServerConf.getS3EnterpriseTablesVolumeName() + "/";
    accountNameTable = new TableInfoInMemory<String>(
        pathPrefix + ACCOUNT_NAME_TO_ID_TABLE_NAME);
    accountIdTable = new TableInfoInMemory<Integer>(
        pathPrefix + ACCOUNT_ID_TABLE_NAME);
    acntMngr = S3AccountManager.getInstance();
    populateS3AccountsIntoMemory();
    checkAndCreateDefaultEntities();
    return true;
  }

  /**
   * Raise-only update. For example, with maxAid at 5, setMaxAid(3) leaves 5 and setMaxAid(9) sets
   * 9.
   */
  void setMaxAid(int val) {
    if (val > maxAid.get()) {
      maxAid.set(val);
    }
  }

  /**
   * Scans both tables, registers every scanned name as in use, raises maxAid, then finishes create
   * transactions that reached ACCOUNT_CREATION_CONFIRMED. It returns false if either scan leaves a
   * nonzero status; scan exceptions propagate.
   */
  boolean replayPendingAccountCreateTxn() throws Exception {
    S3Status status = new S3Status();
    AccountIdPendingTxn aidTableTxn = getAidTableTxn(status);
    if (status.getStatus() != 0) {
      return false;
    }
    AccountNamePendingTxn anTableTxn = getANameTableTxn(status);
    if (status.getStatus() != 0) {
      return false;
    }

    // Names from rows in any state, including half-created ones, are marked in use so a new create
    // cannot claim them.
    addToAccountNamesInUse(anTableTxn.getAcccountNamesInUse());

    // Taking the max over both tables keeps ids reserved by unfinished creates from being
    // reissued. For example, an id-table max of 7 and a pending name row with aid 9 give maxAid 9,
    // so the next id is 10.
    int maxAid = Math.max(aidTableTxn.getMaxAid(), anTableTxn.getMaxAid());
    setMaxAid(maxAid);

    // Only confirmed creates are replayed. Rows still at ACCOUNT_INITED are left untouched, and a
    // failed replay is logged while the loop moves on with a reset status.
    for (AccountNameRow aNRow: anTableTxn.getCreateTxns()) {
      status.resetStatus();
      CLDBS3ServerProto.AccountCreateTxnInProgress txn =
          aNRow.getTxnInProgress();
      if (txn.getState() == CLDBS3ServerProto.AccountCreateTxnInProgress.AccountCreateState.ACCOUNT_CREATION_CONFIRMED) {
        acntMngr.executeAccountConfirmTxn(aNRow, status);
        if (status.getStatus() != 0) {
          LOG.info("Account create transaction failed for account: {}",
              aNRow);
          status.resetStatus();
        }
      }
    }
    return true;
  }

  /**
   * Replays account-id table transactions: all modify transactions first, then each remove
   * transaction according to its stored state. Per-row failures are logged and skipped; false is
   * returned only when the scan's status is nonzero.
   */
  boolean replayAIdRowPendingTxn() throws Exception {
    S3Status status = new S3Status();
    AccountIdPendingTxn aidTableTxn = getAidTableTxn(status);
    if (status.getStatus() != 0) {
      return false;
    }

    // The same status object serves every iteration, so it is reset after a failure before the
    // next row is tried.
    for (AccountIdRow aIdRow: aidTableTxn.getModifyTxns()) {
      AccountIdRow retAidRow = acntMngr.
          executeModifyAccountTxn(aIdRow, status);
      if (status.getStatus() != 0) {
        LOG.info("Account modify transaction failed for account: {}",
            aIdRow);
        status.resetStatus();
        continue;
      }
      LOG.info("Account modify transaction successful for account: {}",
          retAidRow);
    }

    // Remove states map to actions: INITED reruns the remove-init step, READY_FOR_VOL_REMOVE is
    // left for the client to resume, VOL_REMOVED runs the confirm step, and any other state is
    // only logged.
    for (AccountIdRow deletedTxn: aidTableTxn.getDeleteTxns()) {
      CLDBS3ServerProto.AccountRemoveTxnInProgress removeTxn =
          deletedTxn.getDeleteInProgressTxn();
      if (removeTxn.getState() == CLDBS3ServerProto.AccountRemoveTxnInProgress.AccountRemoveState.ACCOUNT_REMOVE_INITED) {
        acntMngr.executeAccountRemoveInitTxn(deletedTxn, status);
        if (status.getStatus() != 0) {
          LOG.error("Account delete transaction failed for account: {}",
              deletedTxn);
          status.resetStatus();
        }
      } else if (removeTxn.getState() == CLDBS3ServerProto.AccountRemoveTxnInProgress.AccountRemoveState.ACCOUNT_REMOVE_READY_FOR_VOL_REMOVE) {
        LOG.info("Account delete transaction state ACCOUNT_REMOVE_READY_FOR_VOL_REMOVE for account: {}, will wait for client to continue", deletedTxn);
      } else if (removeTxn.getState() == CLDBS3ServerProto.AccountRemoveTxnInProgress.AccountRemoveState.ACCOUNT_REMOVE_VOL_REMOVED) {
        acntMngr.executeAccountRemoveConfirmTxn(deletedTxn, status);
        if (status.getStatus() != 0) {
          LOG.info("Account delete transaction failed for account: {}",
              deletedTxn);
          status.resetStatus();
        }
      } else {
        LOG.info("Account delete transaction state unknown for account: {}",
            deletedTxn);
      }
    }
    return true;
  }

  /**
   * Scans the whole account-id table and groups rows by pending transaction. Rows with null or
   * empty value maps are skipped, and the largest row key seen becomes the result's maxAid. A row
   * carrying both a modify and a delete transaction lands only in the modify list because of the
   * else-if.
   */
  private AccountIdPendingTxn getAidTableTxn(S3Status status) throws Exception {
    status.resetStatus();

    AccountIdPendingTxn aidTxns = new AccountIdPendingTxn();
    int maxAid = DEFAULT_ACCOUNT_ID;

    S3ServerDbScanner aIdScanner = dbStore.GetScanner(
        getAccountIdTable().getDbUtilObj());
    MapRDbKeyValue result = null;
    while ((result = aIdScanner.GetNext(false)) != null) {
      Map<String, byte []> valueMap = result.getValueMap();
      if (valueMap == null) {
        LOG.debug("null value map in aid table");
        continue;
      }
      if (valueMap.size() == 0) {
        LOG.debug("empty value map in aid table");
        continue;
      }
      // Row keys in this table are the integer account id encoded as bytes (see
      // getBytesFromInteger in the put path).
      int aId = S3ServerDbStore.getIntegerFromBytes(result.getKey());
      maxAid = Math.max(maxAid, aId);
      AccountIdRow aIdRow = parseAccountIdRow(aId, valueMap);
      if (aIdRow.isTxnInProgress()) {
        aidTxns.addModifyTxns(aIdRow);
      } else if (aIdRow.isDeleteInProgress()) {
        aidTxns.addDeleteTxns(aIdRow);
      }
    }
    aIdScanner.Close();
    aidTxns.setMaxAid(maxAid);
    return aidTxns;
  }

  /**
   * Scans the whole account-name table. Here the max id comes from each row's aid column, not its
   * key. In-flight creates go to the create list, valid rows to the valid list, and every
   * non-empty row's name to the in-use list.
   */
  private AccountNamePendingTxn getANameTableTxn(S3Status status) throws Exception {
    status.resetStatus();

    AccountNamePendingTxn aNameTxns = new AccountNamePendingTxn();
    int maxAid = DEFAULT_ACCOUNT_ID;

    S3ServerDbScanner aNameScanner = dbStore.GetScanner(
        getAccountNameTable().getDbUtilObj());
    MapRDbKeyValue result = null;
    while ((result = aNameScanner.GetNext(false)) != null) {
      Map<String, byte []> valueMap = result.getValueMap();
      if (valueMap == null) {
        LOG.debug("null value map in aname table");
        continue;
      }
      if (valueMap.size() == 0) {
        LOG.debug("empty value map in aname table");
        continue;
      }
      // Name-table keys are ASCII-encoded FQNs, matching how putAccountNameRow builds them.
      String aName = S3ServerDbStore.getAsciiStringFromBytes(result.getKey());

      AccountNameRow aNRow = parseAccountNameRow(aName, valueMap);
      int aId = aNRow.getAid();
      maxAid = Math.max(maxAid, aId);
      if (aNRow.isTxnInProgress()) {
        aNameTxns.addCreateTxns(aNRow);
      } else if (aNRow.isValid()) {
        aNameTxns.addToValidAccount(aName);
      }
      aNameTxns.addToAnamesInUse(aName);
    }
    aNameScanner.Close();
    aNameTxns.setMaxAid(maxAid);
    return aNameTxns;
  }

  /**
   * Reserves the next id only in memory. Two concurrent callers always get distinct values because
   * the increment is atomic.
   */
  int getNextAid() {
    return maxAid.incrementAndGet();
  }

  /**
   * Minimal AE properties for the seeded default account's name-row transaction: account name plus
   * minimum 2 and desired 3 replicas, with no domain or label.
   */
  private CLDBProto.AeObjectStoreProperties getDefaultAeProps(
      String accountName) {
    return CLDBProto.AeObjectStoreProperties.newBuilder()
        .setAccountName(accountName)
        .setMinReplication(2)
        .setDesiredReplication(3)
        .build();
  }

  void addToAccountNamesInUse(String fqAccountName) {
    List<String> aNames = new ArrayList<String>();
    aNames.add(fqAccountName);
    addToAccountNamesInUse(aNames);
  }

  /**
   * Adds without checking for duplicates. The case-insensitive set collapses names that differ
   * only in case.
   */
  void addToAccountNamesInUse(List<String> fqAnames) {
    accountNamesInUse.addAll(fqAnames);
  }

  /**
   * Case-insensitive lookup, so "d:ACCT" is in use if "d:acct" was added.
   */
  boolean isNameInUse(String fqAccountName) {
    return accountNamesInUse.contains(fqAccountName);
  }

  void removeFromAccountNamesInUse(String fqAccountName) {
    accountNamesInUse.remove(fqAccountName);
  }

  /**
   * Reads the name row by FQN. It sets status 2 when the row is missing or empty and 5 on a read
   * or parse exception, returning null in both cases. On success the status is left as the caller
   * passed it.
   */
  AccountNameRow fetchAccountNameRow(String domainName, String accountName,
      S3Status status) {
    String accountFqn = getAccountFQN(domainName, accountName);
    TableInfoInMemory<String> accTbl = getAccountNameTable();
    try {
      Map<String, byte []> valueMap = dbStore.MultiColumnGet(accTbl.getDbUtilObj(),
          S3ServerDbStore.getBytesFromAsciiString(accountFqn));
      if (valueMap == null || valueMap.isEmpty()) {
        status.setStatus(2);
        status.setMsg("Table: " + accTbl.getTableName() +
            " get accountname: " + accountFqn + " doesn't exist");
        return null;
      }
      return parseAccountNameRow(accountFqn, valueMap);
    } catch (Exception e) {
      status.setStatus(5);
      status.setMsg("Table: " + accTbl.getTableName() +
          " get accountname: " + accountFqn + " hit Exception: " + e);
    }
    return null;
  }

  /**
   * Writes only the columns named by the row's payload and removes those in its delete set. If the
   * row cannot build its payload, it returns with the status the row set, and no write happens.
   */
  void putAccountNameRow(AccountNameRow row, S3Status status) {
    MapRDbUtils dbUtilObj = getAccountNameTable().getDbUtilObj();
    S3DBPayload payload = row.getPutPayload(status);
    if (status.getStatus() != 0) {
      return;
    }
    try {
      byte [] key = S3ServerDbStore.getBytesFromAsciiString(row.getFQAccountName());
      dbStore.Put(dbUtilObj, key, payload.getColumnsToPut(), payload.getColumnsToDelete());
    } catch (Exception e) {
      String msg = "Exception: " + e + " in put of anRow: " + row;
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(5);
    }
  }

  /**
   * Resets the status before reading, unlike fetchAccountNameRow. An absent or empty row gives
   * status 2, and an exception gives status 5, both returning null.
   */
  AccountIdRow fetchAccountIdRow(int accountId, S3Status status) {
    status.setStatus(0);
    TableInfoInMemory<Integer> aidTbl = getAccountIdTable();
    try {
      Map<String, byte []> valueMap = dbStore.MultiColumnGet(aidTbl.getDbUtilObj(),
          S3ServerDbStore.getBytesFromInteger(accountId));
      if (valueMap == null || valueMap.isEmpty()) {
        String msg = "Table: " + aidTbl.getTableName() + " get accountid: " +
            accountId + " doesn't exist";
        status.setStatus(2);
        status.setMsg(msg);
        LOG.error(msg);
        return null;
      }
      return parseAccountIdRow(accountId, valueMap);
    } catch (Exception e) {
      String msg = "Table: " + aidTbl.getTableName() +
        " get accountid: " + accountId + " hit Exception: " + e;
      status.setStatus(5);
      status.setMsg(msg);
      LOG.error(msg);
    }
    return null;
  }

  /**
   * Same payload-driven write as putAccountNameRow, keyed by the account id's integer bytes.
   */
  void putAccountIdRow(AccountIdRow row, S3Status status) {
    MapRDbUtils dbUtilObj = getAccountIdTable().getDbUtilObj();
    S3DBPayload payload = row.getPutPayload(status);
    if (status.getStatus() != 0) {
      return;
    }
    try {
      byte [] key = S3ServerDbStore.getBytesFromInteger(row.getAid());
      dbStore.Put(dbUtilObj, key, payload.getColumnsToPut(), payload.getColumnsToDelete());
    } catch (Exception e) {
      String msg = "Exception: " + e + " in put of aidRow: " + row;
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(5);
    }
  }

  /**
   * Deletes the table row first and drops the FQN from both the id map and the in-use set only if
   * that succeeds. A failed delete therefore leaves the caches consistent with the table. The FQN
   * is taken from the row's on-disk image.
   */
  void deleteAccountNameEntry(AccountNameRow row, S3Status status) {
    deleteAccountNameRow(row, status);
    if (status.getStatus() != 0) {
      return;
    }
    String fqan = row.getOnDiskRow().getFQAccountName();
    removeFromAccountFqdnMap(fqan);
    removeFromAccountNamesInUse(fqan);
  }

  /**
   * Removes the whole row from the name table without touching any cache. Failure sets status 5.
   */
  void deleteAccountNameRow(AccountNameRow row, S3Status status) {
    status.resetStatus();
    MapRDbUtils dbUtilObj = getAccountNameTable().getDbUtilObj();
    try {
      byte [] key = S3ServerDbStore.getBytesFromAsciiString(row.getFQAccountName());
      dbStore.Delete(dbUtilObj, key);
    } catch (Exception e) {
      String msg = "Exception: " + e + " in delete of anameRow: " + row;
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(5);
    }
  }

  /**
   * Deletes the id row, then evicts the id from the AccountInfo cache on success. The FQN-to-id
   * entry is left for deleteAccountNameEntry.
   */
  void deleteAccountIdEntry(AccountIdRow row, S3Status status) {
    deleteAccountIdRow(row, status);
    if (status.getStatus() != 0) {
      return;
    }
    removeFromAccountInfoCache(row.getAid());
  }

  /**
   * Removes the whole row from the id table without touching any cache. Failure sets status 5.
   */
  void deleteAccountIdRow(AccountIdRow row, S3Status status) {
    status.resetStatus();
    MapRDbUtils dbUtilObj = getAccountIdTable().getDbUtilObj();
    try {
      byte [] key = S3ServerDbStore.getBytesFromInteger(row.getAid());
      dbStore.Delete(dbUtilObj, key);
    } catch (Exception e) {
      String msg = "Exception: " + e + " in delete of aIdRow: " + row;
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(5);
    }
  }

  /**
   * removeEmptyColumns runs first so empty values are treated like absent columns. Each column is
   * optional; a missing aid or valid flag leaves the proto default. A corrupt create-transaction
   * value throws out of this method.
   */
  private AccountNameRow parseAccountNameRow(String accountName,
      Map<String, byte []> valueMap) throws Exception {

    S3ServerUtil.removeEmptyColumns(valueMap);

    CLDBS3ServerProto.CLDBS3AccountNameRow.Builder rowB =
        CLDBS3ServerProto.CLDBS3AccountNameRow.newBuilder();

    rowB.setFQAccountName(accountName);
    if (valueMap.containsKey(AN_COLUMN_AID)) {
      rowB.setAccountId(
          S3ServerDbStore.getIntegerFromBytes(valueMap.get(AN_COLUMN_AID)));
    }
    if (valueMap.containsKey(AN_COLUMN_IS_VALID)) {
      rowB.setIsValid(
          S3ServerDbStore.getBooleanFromBytes(valueMap.get(AN_COLUMN_IS_VALID)));
    }
    if (valueMap.get(AN_COLUMN_IN_PROGRESS) != null) {
      rowB.setInProgress(
          CLDBS3ServerProto.AccountCreateTxnInProgress.parseFrom(
              valueMap.get(AN_COLUMN_IN_PROGRESS)));
    }
    return new AccountNameRow(rowB.build());
  }

  /**
   * Rebuilds the on-disk id row proto column by column. Protobuf-encoded columns are parsed and
   * may throw InvalidProtocolBufferException; policy and ACL bytes are copied as opaque
   * ByteStrings.
   */
  private AccountIdRow parseAccountIdRow(int accountId,
      Map<String, byte []> valueMap) throws Exception {

    S3ServerUtil.removeEmptyColumns(valueMap);

    CLDBS3ServerProto.CLDBS3AccountIdRow.Builder rowB =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder();
    rowB.setAccountId(accountId);
    if (valueMap.containsKey(AID_TABLE_COLUMN_AINFO)) {
      rowB.setAInfo(
          iam.IAMAccountRecord.parseFrom(valueMap.get(AID_TABLE_COLUMN_AINFO)));
    }
    if (valueMap.containsKey(AID_COLUMN_DEFAULT_BUCKET_POLICY)) {
      rowB.setDefBucketPolicy(
          ByteString.copyFrom(valueMap.get(AID_COLUMN_DEFAULT_BUCKET_POLICY)));
    }
    if (valueMap.containsKey(AID_COLUMN_ACL)) {
      rowB.setAcl(
          ByteString.copyFrom(valueMap.get(AID_COLUMN_ACL)));
    }
    if (valueMap.get(AID_COLUMN_TXN_IN_PROGRESS) != null) {
      rowB.setTxnInProgress(
          CLDBS3ServerProto.AccountTxnInProgress.parseFrom(
              valueMap.get(AID_COLUMN_TXN_IN_PROGRESS)));
    }
    if (valueMap.get(AID_COLUMN_DELETE_IN_PROGRESS) != null) {
      rowB.setDeleteInProgress(
          CLDBS3ServerProto.AccountRemoveTxnInProgress.parseFrom(
              valueMap.get(AID_COLUMN_DELETE_IN_PROGRESS)));
    }
    if (valueMap.get(AID_COLUMN_STATS) != null) {
      rowB.setAccountStats(
          iam.IAMAccountStatsRecord.parseFrom(
              valueMap.get(AID_COLUMN_STATS)));
    }
    // An audit flag is true only when its first byte is 1; any other first byte reads as false.
    if (valueMap.get(AID_COLUMN_AUDIT_ENABLE) != null) {
      byte temp[] = valueMap.get(AID_COLUMN_AUDIT_ENABLE);
      boolean auditEnable = false;
      if (temp[0] == 0x1) {
    	  auditEnable = true;
      }
      rowB.setAuditEnable(auditEnable);
    }
    if (valueMap.get(AID_COLUMN_FORCE_AUDIT_ENABLE) != null) {
      byte temp[] = valueMap.get(AID_COLUMN_FORCE_AUDIT_ENABLE);
      boolean forceAuditEnable = false;
      if (temp[0] == 0x1) {
    	  forceAuditEnable = true;
      }
      rowB.setForceAuditEnable(forceAuditEnable);
    }
    AccountIdRow aidRow = new AccountIdRow(rowB.build());
    // dump() is built only at debug level, to avoid formatting every row during scans.
    if (LOG.isDebugEnabled()) {
      LOG.debug("parsedAID Row: {}", aidRow.dump());
    }
    return aidRow;
  }

  /**
   * The rows are written in order: AE first, then the id row, then the name row, then the cache.
   * If the process stops after the id row, the next init skips that id because its name row is not
   * valid, finds id 0 missing from the cache, and seeds again, overwriting both rows.
   */
  private void checkAndCreateDefaultEntities() throws Exception {

    /*
     * if the default account is missing, add it directly and load it
     * into the cache
     */
    S3Status status = new S3Status();
    if (accountExists(DEFAULT_ACCOUNT_ID)) {
      return;
    }
    String defaultDomainName = S3DomainManager.getDefaultDomainName();
    LOG.info("adding default account with accountName:{}, accountId:{} under domain:{}",
        DEFAULT_ACCOUNT_NAME, DEFAULT_ACCOUNT_ID, defaultDomainName);
    /* an already existing AE is not treated as a failure */
    CLDBProto.AeObjectStoreProperties objStoreProps =
        populateDefaultAeProps(defaultDomainName, DEFAULT_ACCOUNT_NAME);
    createAeForS3Account(DEFAULT_ACCOUNT_ID, DEFAULT_ACCOUNT_NAME,
        objStoreProps, S3ACCOUNT_AE_QUOTA,
        S3ACCOUNT_AE_ADVISORY_QUOTA, status);
    // Only a status of 0 or 17 lets seeding continue; any other status aborts init by throwing.
    if (status.getStatus() != 0 &&
        status.getStatus() != 17) {
      LOG.error("unable to seed default account, ae create failed, err:" + status);
      throw new Exception("unable to seed default account, ae create failed, err:" + status);
    }
    
    // The seed name row is written directly as valid with no in-progress column, bypassing the
    // create/confirm transaction used for other accounts.
    int accountId = DEFAULT_ACCOUNT_ID;
    String accountName= DEFAULT_ACCOUNT_NAME;
    String domainName = defaultDomainName;
    CLDBProto.AeObjectStoreProperties aeProps =
    getDefaultAeProps(accountName);
    AccountNameRow anRow = getANRowForSeedAccountCreate(domainName,
        accountName, accountId, aeProps);
    AccountIdRow accIdRow = getAidRowForAccountCreate(anRow);
    // Status is not reset between the two puts, so each check also sees any earlier nonzero value.
    putAccountIdRow(accIdRow, status);
    if (status.getStatus() != 0) {
      throw new Exception("Default Account Id row insertion failed");
    }
    putAccountNameRow(anRow, status);
    if (status.getStatus() != 0) {
      throw new Exception("Default Account Name row insertion failed");
    }
    populateAccountIntoCache(accIdRow, anRow);
  }
  
  /**
   * Caches the account under its id and FQN. accountNamesInUse is not touched here.
   */
  void populateAccountIntoCache(AccountIdRow aiRow, AccountNameRow anRow) {
    int accountId = aiRow.getAid();
    s3Accounts.put(accountId, new AccountInfo(aiRow));
    AccountFqdnToIdMap.put(anRow.getFQAccountName(), accountId);
  }
  
  /**
   * Copies into the AE properties only the storage fields present in the request (has*), so absent
   * fields stay unset rather than being zeroed.
   */
  CLDBProto.AeObjectStoreProperties getAeObjectStoreProperties(
      String domainName,
      String accountName,
      CLDBS3ServerProto.S3StorageClassProps storageProps) {
    
    CLDBProto.AeObjectStoreProperties.Builder aeProps =
        CLDBProto.AeObjectStoreProperties.newBuilder()
        .setDomainName(domainName)
        .setAccountName(accountName);
    
    if (storageProps.hasLabelName()) {
      aeProps.setLabelName(storageProps.getLabelName());
    }
    if (storageProps.hasEcLabelName()) {
      aeProps.setEcLabelName(storageProps.getEcLabelName());
    }
    if (storageProps.hasMetaLabelName()) {
      aeProps.setMetaLabelName(storageProps.getMetaLabelName());
    }
    if (storageProps.hasDesiredRepl()) {
      aeProps.setDesiredReplication(storageProps.getDesiredRepl());
    }
    if (storageProps.hasMinRepl()) {
      aeProps.setMinReplication(storageProps.getMinRepl());
    }
    if (storageProps.hasNumECDataColumns()) {
      aeProps.setNumECDataColumns(storageProps.getNumECDataColumns());
    }
    if (storageProps.hasNumECParityColumns()) {
      aeProps.setNumECParityColumns(storageProps.getNumECParityColumns());
    }
    if (storageProps.hasNumECLocalParityColumns()) {
      aeProps.setNumECLocalParityColumns(storageProps.getNumECLocalParityColumns());
    }

    if (storageProps.hasTopology()) {
      aeProps.setTopology(storageProps.getTopology());
    }
    if (storageProps.hasEcTopology()) {
      aeProps.setEcTopology(storageProps.getEcTopology());
    }
    if (storageProps.hasDareEnabled()) {
        aeProps.setDareEnabled(storageProps.getDareEnabled());
      }

    return aeProps.build();
  }

  /**
   * Sends AeCreateProc for the account id through CLDBRpcCommonUtils to the current cluster using
   * the server credentials. A null reply, a send failure or a parse failure sets status 10003. On
   * success the caller's status is left unchanged.
   */
  void createAeForS3Account(int accountId, String accountName,
      CLDBProto.AeObjectStoreProperties objStoreProps,
      long quota, long advisoryQuota, S3Status status) {

    LOG.info("createAeForS3Account, account:{}({}), quota:{}, advisoryQuota:{}, ec scheme D:{}, P:{}, L:{}",
        accountId, accountName, quota, advisoryQuota,
        objStoreProps.getNumECDataColumns(), objStoreProps.getNumECParityColumns(),
        objStoreProps.getNumECLocalParityColumns());

    CLDBProto.AeKey aeKey = CLDBProto.AeKey.newBuilder()
                              .setObjectStoreAccountId(accountId).build();

    CLDBProto.AeProperties aeProps = CLDBProto.AeProperties.newBuilder()
                                       .setAeKey(aeKey)
                                       .setQuotaSizeMB(quota)
                                       .setQuotaAdvisorySizeMB(advisoryQuota)
                                       .setObjStoreProperties(objStoreProps)
                                       .build();

    CLDBProto.AeCreateRequest req = CLDBProto.AeCreateRequest.
                                      newBuilder().setAeProps(aeProps)
                                      .setCreds(S3Server.getInstance().getServerCreds()).build();

    byte []data = null;
    CLDBProto.AeCreateResponse resp;
    try {
      data = CLDBRpcCommonUtils.getInstance().sendRequest(
              CLDBRpcCommonUtils.getInstance().getCurrentClusterName(),
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.AeCreateProc.getNumber(), req,
              CLDBProto.AeCreateResponse.class,
              Security.ServerKeyType.ServerKey, 40);
      if (data == null) {
        String msg = "could not connect to cldb for ae create for s3 account create";
        LOG.error(msg);
        status.setMsg(msg);
        status.setStatus(10003);
        return;
      }
      resp = CLDBProto.AeCreateResponse.parseFrom(data);
    } catch (Exception e) {
      String msg = "exception in ae create for s3 account create " + e;
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(10003);
      return;
    }
    // Failure needs all three conditions: a status other than 0, a status other than 17, and no
    // object-store properties in the reply. So 17 passes, and so does status 5 when the reply
    // carries object-store properties, while status 5 without them sets 10003.
    if (resp.getStatus() != 0 && resp.getStatus() != 17 && (!resp.getAeProps().hasObjStoreProperties())) {
      String msg = "ae creation failed for s3 account creation, accoundId: " +
          accountId + ", accountName:" + accountName + ", err:{}" +
              resp.getStatus();
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(10003);
      return;
    }
  }
  
  /**
   * Rebuilds the AE object-store properties from the account's storage-class props and sends
   * AeModifyProc. Quota and advisory quota are set only if the request has them. Any transport,
   * parse or nonzero-reply failure sets status 10003; the status is not reset on entry.
   */
  void modifyAeForS3Account(int accountId, String domainName, 
      String accountName, CLDBS3ServerProto.S3AccountProperties accountProps,
      S3Status status) {
    // Get the AE properties from s3 account props and modify
    CLDBS3ServerProto.S3StorageClassProps storageProps = accountProps.getStorageClassProps();
    CLDBProto.AeObjectStoreProperties objStoreProps =
        getAeObjectStoreProperties(domainName, accountName,
            storageProps);
    CLDBProto.AeKey aeKey = CLDBProto.AeKey.newBuilder()
        .setObjectStoreAccountId(accountId).build();

    CLDBProto.AeProperties.Builder aeProps = 
        CLDBProto.AeProperties.newBuilder()
        .setAeKey(aeKey)
        .setObjStoreProperties(objStoreProps);
      
    // Unset quotas are left out of the request, so the modify request carries no quota value for
    // them.
    if (storageProps.hasQuota()) {
      aeProps.setQuotaSizeMB(storageProps.getQuota());
    }
    if (storageProps.hasAdvisoryQuota()) {
      aeProps.setQuotaAdvisorySizeMB(storageProps.getAdvisoryQuota());
    }
    
    CLDBProto.AeModifyRequest req = CLDBProto.AeModifyRequest.newBuilder()
        .addAes(aeProps.build())
        .setCreds(S3Server.getInstance().getServerCreds()).build();

    byte []data = null;
    CLDBProto.AeModifyResponse resp;
    try {
      data = CLDBRpcCommonUtils.getInstance().sendRequest(
              CLDBRpcCommonUtils.getInstance().getCurrentClusterName(),
              Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.AeModifyProc.getNumber(), req,
              CLDBProto.AeModifyResponse.class, Security.ServerKeyType.ServerKey, 40);
      if (data == null) {
        String msg = "could not connect to cldb, ae modify failed under s3 account modify";
        LOG.error(msg + " for account:" + accountName + ", accountId:" + accountId);
        status.setMsg(msg);
        status.setStatus(10003);
        return;
      }
      resp = CLDBProto.AeModifyResponse.parseFrom(data);
    } catch (Exception e) {
      String msg = "exception in ae create for s3 account create " + e;
      LOG.error(msg + " for account:" + accountName + ", accountId:" + accountId);
      status.setMsg(msg);
      status.setStatus(10003);
      return;
    }
    if (resp.getStatus() != 0) {
      String msg = "ae object store property modification failed for s3 account modify";
      LOG.error(msg + ", accoundId: " +
          accountId + ", accountName:" + accountName + ", err:{}" +
              resp.getStatus());
      status.setMsg(msg);
      status.setStatus(10003);
      return;
    }
    LOG.info("ae object store property modified, for account:" + accountName + ", accountId:" + accountId);
  }
  
  /**
   * Resets the status, then sends AeRemoveProc for the single AE keyed by this account id. A null
   * reply, an exception or a nonzero reply status each set 10003.
   */
  void deleteAeForS3Account(int accountId, S3Status status) {
    status.resetStatus();
    LOG.info("deleteAeForS3Account, account:{}", accountId);

    CLDBProto.AeKey aeKey = CLDBProto.AeKey.newBuilder()
                              .setObjectStoreAccountId(accountId).build();
    CLDBProto.AeRemoveRequest req = CLDBProto.AeRemoveRequest.newBuilder()
                                      .addAeKeys(aeKey).build();

    byte []data = null;
    CLDBProto.AeRemoveResponse resp;
    try {
      data = CLDBRpcCommonUtils.getInstance().sendRequest(
              CLDBRpcCommonUtils.getInstance().getCurrentClusterName(),
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.AeRemoveProc.getNumber(), req,
              CLDBProto.AeRemoveResponse.class,
              Security.ServerKeyType.ServerKey, 40);
      if (data == null) {
        String msg = "could not connect to cldb for ae create for s3 account create";
        LOG.error(msg);
        status.setMsg(msg);
        status.setStatus(10003);
        return;
      }
      resp = CLDBProto.AeRemoveResponse.parseFrom(data);
    } catch (Exception e) {
      String msg = "exception in ae delete for s3 account delete " + e;
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(10003);
      return;
    }
    if (resp.getStatus() != 0) {
      String msg = "ae deletion failed for s3 account deltion, accoundId: " +
          accountId + ", err:{}" + resp.getStatus();
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(10003);
      return;
    }
  }

  /**
   * Default-account AE properties: the default domain and account, the "default" label, and
   * minimum 2 / desired 3 replicas.
   */
  private CLDBProto.AeObjectStoreProperties populateDefaultAeProps(String domainName,
      String accountName) {
    return CLDBProto.AeObjectStoreProperties.newBuilder()
    .setDomainName(domainName)
        .setAccountName(accountName)
        .setLabelName("default")
        .setMinReplication(2)
        .setDesiredReplication(3)
        .build();
  }

  /**
   * Two passes rebuild the caches from scratch. The first pass collects ids whose name row has
   * both the aid and valid columns and is marked valid. The second pass caches each id row that
   * has an account-info column and whose id is in that set, raising maxAid as it goes. A protobuf
   * error in an id row closes the scanner and rethrows, failing init.
   */
  private void populateS3AccountsIntoMemory()
      throws Exception {
    s3Accounts.clear();
    AccountFqdnToIdMap.clear();
    S3ServerDbScanner dbScanner = dbStore.GetScanner(getAccountNameTable().getDbUtilObj());
    /* account ids whose account name entry is in valid state; the others
     * are skipped when loading the account id table
     */
    Set<Integer> validAIds = new HashSet<Integer>();
    MapRDbKeyValue result;

    while ((result = dbScanner.GetNext(false)) != null) {
      // Malformed name rows are skipped with an error log instead of failing startup.
      String aName = S3ServerDbStore.getAsciiStringFromBytes(result.getKey());
      Map<String, byte []> valueMap = result.getValueMap();
      if (valueMap == null) {
        LOG.error("error in scanning s3 account table, null value map");
        continue;
      }
      if (valueMap.size() == 0) {
        LOG.error("error in scanning s3 account table, empty value map");
        continue;
      }
      if (!valueMap.containsKey(AN_COLUMN_AID) ||
          !valueMap.containsKey(AN_COLUMN_IS_VALID)) {
        LOG.error("error in scanning s3 account table, missing column aid or isValid");
        continue;
      }
      AccountNameRow anRow = parseAccountNameRow(aName, valueMap);
      if (anRow.isValid()) {
        validAIds.add(anRow.getAid());
      }
    }

    dbScanner.Close();
    dbScanner = dbStore.GetScanner(getAccountIdTable().getDbUtilObj());
    while ((result = dbScanner.GetNext(false)) != null) {
      Map<String, byte []> valueMap = result.getValueMap();
      if (valueMap == null) {
        LOG.error("error in scanning s3 account table, null value map");
        continue;
      }
      if (valueMap.size() == 0) {
        LOG.error("error in scanning s3 account table, empty value map");
        continue;
      }
      if (!valueMap.containsKey(AID_TABLE_COLUMN_AINFO)) {
        LOG.error("error in scanning s3 account table, missing column accountInfo");
        continue;
      }
      int accountId = S3ServerDbStore.getIntegerFromBytes(result.getKey());
      try {
        AccountIdRow aIdRow = parseAccountIdRow(accountId, valueMap);
        // Id rows without a valid name row, such as ones left by an unfinished create, are not
        // cached. They stay invisible to every lookup until a later step fixes the name row.
        if (!validAIds.contains(accountId)) {
          LOG.error("Skipping initializing account : {}, as it's marked invalid",
              aIdRow.getAccountName());
          continue;
        }
        AccountInfo accountInfo = new AccountInfo(aIdRow);
        s3Accounts.put(accountId, accountInfo);
        // The FQN key is rebuilt from the domain and account names inside the id row, not taken
        // from the name-table key.
        String accountFqn = getAccountFQN(aIdRow.getDomainName(), aIdRow.getAccountName());
        updateAccountNameCache(accountFqn, accountId);
        LOG.info("populating account:{}({}) to in memory maps",
            accountFqn, accountId);
        setMaxAid(accountId);
      } catch (InvalidProtocolBufferException e) {
        LOG.error("Exception {} in adding s3 account:{} into cache}",
            e, accountId);
        dbScanner.Close();
        throw e;
      }
    }
    LOG.info("total {} accounts info populated into s3 server", s3Accounts.size());
    dbScanner.Close();
  }
  
  /**
   * Requires the account to be cached; a missing id makes get() return null and throws
   * NullPointerException.
   */
  void updateAccountInfoCache(AccountIdRow aIdRow) {
    s3Accounts.get(aIdRow.getAid()).updateAccountRow(aIdRow);
  }
  
  void removeFromAccountInfoCache(int accountId) {
    s3Accounts.remove(accountId);
  }
  
  void updateAccountNameCache(String accountFqn, int accountId) {
    AccountFqdnToIdMap.put(accountFqn, accountId);
  }
  
  /**
   * Returns -1 for an unknown FQN. Callers such as isAccountInitalized and getAccountDebugInfo
   * rely on -1 never being a cached id.
   */
  int getAccountId(String domainName, String accountName) {
    String fqdnKey = getAccountFQN(domainName, accountName);
    if (!AccountFqdnToIdMap.containsKey(fqdnKey)) {
      return -1;
    }
    return  AccountFqdnToIdMap.get(fqdnKey);
  }
  
  void removeFromAccountFqdnMap(String fqaccountName) {
    AccountFqdnToIdMap.remove(fqaccountName);
  }

  /**
   * Returns null when the id is not cached.
   */
  String getAccountMetaDir(int accountId) {
    AccountInfo accInfo = s3Accounts.get(accountId);
    return (accInfo != null) ? accInfo.getMetaDir() : null;
  }

  String getAccountName(int accountId) {
    AccountInfo accInfo = s3Accounts.get(accountId);
    return (accInfo != null) ? accInfo.getAccountName() : null;
  }

  /**
   * Returns an empty string for an unknown id rather than null.
   */
  String toStringAccountInfo(int accountId) {
    if (!s3Accounts.containsKey(accountId)) {
      return "";
    }
    return s3Accounts.get(accountId).toString();
  }

  boolean isAccountInitalized(int accountId) {
    if (!accountExists(accountId)) {
      return false;
    }
    return s3Accounts.get(accountId).isInitialized();
  }

  /**
   * An FQN missing from the index (-1) counts as not initialized.
   */
  boolean isAccountInitalized(String domainName, String accountName) {
    int accountId = getAccountId(domainName, accountName);
    if (accountId < 0) {
      return false;
    }
    return isAccountInitalized(accountId);
  }

  /**
   * Requires the id to be cached. Until this is called, canProcess refuses every operation on the
   * account with status 22.
   */
  void markAccountInitialized(int accountId) {
    s3Accounts.get(accountId).setIsInitialized(true);
  }

  /**
   * For a create, it succeeds only when the FQN is not cached and sets 17 otherwise. Every other
   * operation needs the account to exist (status 2 if not), then goes to the id overload. The
   * nested call re-enters the same monitor. The name check is exact and case-sensitive, unlike
   * accountNamesInUse.
   */
  public synchronized void canProcess(String domainName, String accountName,
      S3Server.S3AccountRequestType reqType, S3Status status) {
    status.resetStatus();
    if (reqType == S3Server.S3AccountRequestType.AccountCreate) {
      if (!accountExists(domainName, accountName)) {
        return;
      }
      String msg = "canProcess: Op: " + reqType + " not allowed, Account: "
          + accountName + " already present";
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(17);
      return;
    }
    if (!accountExists(domainName, accountName)) {
      String msg = "canProcess: Op: " + reqType + " not allowed, Account: "
          + accountName + " not present";
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(2);
      return;
    }
    int accountId = getAccountId(domainName, accountName);
    canProcess(accountId, reqType, status);
  }

  /**
   * Admission check by id. It does not reset the status, so callers of this overload pass a zeroed
   * one. A create is rejected with 22, and an uninitialized account with 22. A remove is then
   * checked by canRemoveAccount. Any other operation is refused with 2 while a remove is pending
   * or the account is under deletion; otherwise it is counted, except AccountRecord.
   */
  public synchronized void canProcess(int accountId,
      S3Server.S3AccountRequestType reqType, S3Status status) {

    if (reqType == S3Server.S3AccountRequestType.AccountCreate) {
      String msg = "canProcess: Account: " + accountId + " API not supported for account Create";
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(22);
      return;

    }
    boolean isInitialized = isAccountInitalized(accountId);
    if (!isInitialized) {
      String msg = "Op: " + reqType + " not allowed, Account: " + accountId
          + " not initialized";
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(22);
      return;
    }

    if (reqType == S3Server.S3AccountRequestType.AccountRemove) {
      // A remove on an account already under deletion is admitted without counting or checking, so
      // a client can resume a remove in progress.
      if (s3Accounts.get(accountId).isUnderDeletion()) {
        return;
      }
      canRemoveAccount(accountId, status);
      if (status.getStatus() != 0) {
        String msg = "canProcess: Account " + accountId + " Remove not allowed, " + status.getMsg();
        LOG.error(msg);
        status.setMsg(msg);
        return;
      }
      // The remove count is never decremented by requestProcessed, so from here on every
      // non-remove operation on this account is refused below.
      s3Accounts.get(accountId).incrPendingOp(reqType);
      return;
    }

    AccountInfo accInfo = s3Accounts.get(accountId);
    // Example: after a remove passes canProcess, its pending count is 1, so a later non-remove
    // request gets status 2 even before the account is flagged as under deletion.
    if (accInfo.isUnderDeletion() ||
        accInfo.getPendingOpCount(S3Server.S3AccountRequestType.AccountRemove) > 0) {
      String msg = "canProcess: Op: " + reqType + " not allowed, Account: " + accountId
          + " under deletion";
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(2);
      return;
    }
    // AccountRecord is neither counted here nor decremented in requestProcessed, which keeps the
    // two sides balanced.
    if (reqType != S3Server.S3AccountRequestType.AccountRecord) {
      accInfo.incrPendingOp(reqType);
    }
  }

  /**
   * Create and remove need no release, so they return at once. Other operations resolve the FQN;
   * an unknown name yields -1, which then fails the initialized check with 22.
   */
  public synchronized void requestProcessed(String domainName, String accountName,
      S3Server.S3AccountRequestType reqType, S3Status status) {
    status.resetStatus();

    if ((reqType == S3Server.S3AccountRequestType.AccountCreate) ||
        (reqType == S3Server.S3AccountRequestType.AccountRemove)) {
      return;
    }
    int accountId = getAccountId(domainName, accountName);
    requestProcessed(accountId, reqType, status);
  }

  /**
   * Releases one pending count taken by canProcess. Create is rejected with 22, while remove and
   * AccountRecord are no-ops. Releasing when the count is already 0 or below sets 22 instead of
   * going negative.
   */
  public synchronized void requestProcessed(int accountId, S3Server.S3AccountRequestType reqType,
      S3Status status) {

    if (reqType == S3Server.S3AccountRequestType.AccountCreate) {
      String msg = "requestProcessed: Account: " + accountId + " API not supported for account Create";
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(22);
      return;
    }

    if (reqType == S3Server.S3AccountRequestType.AccountRemove) {
      return;
    }

    boolean isInitialized = isAccountInitalized(accountId);
    if (!isInitialized) {
      String msg = "requestProcessed: Op: " + reqType + " not allowed, Account: "
          + accountId + " not initialized";
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(22);
      return;
    }

    if (reqType == S3Server.S3AccountRequestType.AccountRecord) {
      return;
    }

    int existingCount = s3Accounts.get(accountId).getPendingOpCount(reqType);
    if (existingCount <= 0) {
      String msg = "requestProcessed: Op: " + reqType + " no pending op, count: " + existingCount;
      LOG.error(msg);
      status.setMsg(msg);
      status.setStatus(22);
      return;
    }
    s3Accounts.get(accountId).decrPendingOp(reqType);
  }

  /**
   * Refuses a remove with status 22 if any operation type, including an earlier remove, has a
   * positive pending count, or if the account still has buckets. For example, a pending remove
   * count of 1 rejects a second remove, and a bucket count of 3 gives "Non-empty bucket count: 3".
   */
  private void canRemoveAccount(int accountId, S3Status status) {

    status.resetStatus();

    AccountInfo accInfo = s3Accounts.get(accountId);
    Set<Map.Entry<S3Server.S3AccountRequestType, Integer>> pendingOps =
        s3Accounts.get(accountId).pendingOpEntrySet();
    for (Map.Entry<S3Server.S3AccountRequestType, Integer> entry : pendingOps) {
      int val = entry.getValue();
      if (val > 0) {
        String msg = "pending Op: " + entry.getKey() + " count: " + val;
        LOG.error(msg);
        status.setMsg(msg);
        status.setStatus(22);
        return;
      }
    }
    long bktCount = accInfo.getCurrentBucketCount();
    if (bktCount != 0) {
      String msg = "Non-empty bucket count: " + bktCount;
      status.setMsg(msg);
      status.setStatus(22);
      return;
    }
  }


  /**
   * Unknown ids return false; otherwise the cached domain and account name are compared.
   */
  boolean isLDAPAccount(int accountId) {
    if (!accountExists(accountId)) {
      return false;
    }
    AccountInfo accInfo = s3Accounts.get(accountId);
    return isLDAPAccount(accInfo.getDomainName(), accInfo.getAccountName());
  }

  /**
   * True only for the default account under the default domain, compared case-sensitively. Both
   * arguments must be non-null.
   */
  boolean isLDAPAccount(String domainName, String accountName) {
    return domainName.equals(S3DomainManager.getDefaultDomainName()) &&
        accountName.equals(DEFAULT_ACCOUNT_NAME);
  }

  /**
   * Raise-only update that also accepts an equal value. For example, with a current max of 10, 7
   * is ignored and 10 or 12 is stored. The account must be cached.
   */
  void setMaxUid(int accountId, int uid) {
    int curUid = s3Accounts.get(accountId).getCurrentMaxUid();
    if (curUid > uid) {
      /* We should not register duplicate UID */
      LOG.error("Current, Account gid is {} whereas set requires it to set to {}, ignoring set",
          curUid, uid);
      return;
    }
    s3Accounts.get(accountId).setMaxUid(uid);
  }

  /**
   * Same raise-only rule as setMaxUid, applied to the group-id counter.
   */
  void setMaxGid(int accountId, int gid) {
    int curGid = s3Accounts.get(accountId).getCurrentMaxGid();
    if (curGid > gid) {
      /* We should not register duplicate GID */
      LOG.error("Current, Account gid is {} whereas set requires it to set to {}, ignoring set",
          curGid, gid);
      return;
    }
    s3Accounts.get(accountId).setMaxGid(gid);
  }

  /**
   * Same raise-only rule as setMaxUid, applied to the policy-id counter.
   */
  void setMaxPid(int accountId, int pid) {
    int curPid = s3Accounts.get(accountId).getCurrentMaxPid();
    if (curPid > pid) {
      /* We should not register duplicate PID */
      LOG.error("Current, Account gid is {} whereas set requires it to set to {}, ignoring set",
          curPid, pid);
      return;
    }
    s3Accounts.get(accountId).setMaxPid(pid);
  }

  /**
   * Resolves the FQN through the index. An unknown name returns -1 with status 2; otherwise the id
   * overload allocates from that account's counter.
   */
  int getNextUid(String domainName, String accountName, S3Status status) {
    String fqKey = getAccountFQN(domainName, accountName);
    Integer accId= AccountFqdnToIdMap.get(fqKey);
    if (accId == null) {
      status.setStatus(2);
      status.setMsg("failed: getNextUid, account: " + fqKey + " doesn't exists");
      return -1;
    }
    return getNextUid(accId, status);
  }

  /**
   * Returns -1 with status 2 for an uncached id; the counter itself lives in AccountInfo.
   */
  int getNextUid(int accountId, S3Status status) {
    if (!s3Accounts.containsKey(accountId)) {
      status.setStatus(2);
      status.setMsg("failed: getNextUid, account: " + accountId + " doesn't exists");
      return -1;
    }
    AccountInfo accInfo = s3Accounts.get(accountId);
    return accInfo.getNextUid();
  }

  /**
   * Name-based wrapper for group ids, with the same -1/status 2 result for an unknown FQN.
   */
  int getNextGid(String domainName, String accountName, S3Status status) {
    String fqKey = getAccountFQN(domainName, accountName);
    Integer accId= AccountFqdnToIdMap.get(fqKey);
    if (accId == null) {
      status.setStatus(2);
      status.setMsg("failed: getNextGid, account: " + fqKey + " doesn't exists");
      return -1;
    }
    return getNextGid(accId, status);
  }

  int getNextGid(int accountId, S3Status status) {
    if (!s3Accounts.containsKey(accountId)) {
      status.setStatus(2);
      status.setMsg("failed: getNextUid, account: " + accountId + " doesn't exists");
      return -1;
    }
    AccountInfo accInfo = s3Accounts.get(accountId);
    return accInfo.getNextGid();
  }

  /**
   * Name-based wrapper for policy ids, with the same -1/status 2 result for an unknown FQN.
   */
  int getNextPid(String domainName, String accountName, S3Status status) {
    String fqKey = getAccountFQN(domainName, accountName);
    Integer accId= AccountFqdnToIdMap.get(fqKey);
    if (accId == null) {
      status.setStatus(2);
      status.setMsg("failed: getNextPid, account: " + fqKey + " doesn't exists");
      return -1;
    }
    return getNextPid(accId, status);
  }

  int getNextPid(int accountId, S3Status status) {
    if (!s3Accounts.containsKey(accountId)) {
      status.setStatus(2);
      status.setMsg("failed: getNextPid, account: " + accountId + " doesn't exists");
      return -1;
    }
    AccountInfo accInfo = s3Accounts.get(accountId);
    return accInfo.getNextPid();
  }

  /**
   * An unknown name resolves to -1, so the result is the "does not present" message for account
   * -1.
   */
  String getAccountDebugInfo(String domainName, String accountName) {
    int accountId = getAccountId(domainName, accountName);
    return getAccountDebugInfo(accountId);
  }

  String getAccountDebugInfo(int accountId) {
    if (!accountExists(accountId)) {
      return "account " + accountId + " does not present";
    }
    return s3Accounts.get(accountId).dump();
  }

  /**
   * The user and bucket counter methods below all call get() directly, so each requires the
   * account to be cached.
   */
  void setUserCount(int accountId, int value) {
    s3Accounts.get(accountId).setUserCount(value);
  }

  void incUserCount(int accountId) {
    s3Accounts.get(accountId).incUserCount();
  }

  void decUserCount(int accountId) {
    s3Accounts.get(accountId).decUserCount();
  }

  int getUserCount(int accountId) {
    return s3Accounts.get(accountId).getCurrentUserCount();
  }

  void incBucketCount(int accountId) {
    s3Accounts.get(accountId).incBucketCount();
  }

  void decBucketCount(int accountId) {
    s3Accounts.get(accountId).decBucketCount();
  }

  void setBucketCount(int accountId, long val) {
    s3Accounts.get(accountId).setBucketCount(val);
  }

  long getBucketCount(int accountId) {
    return s3Accounts.get(accountId).getCurrentBucketCount();
  }

  /**
   * Returns the stats as stored in AccountInfo, which may differ from the live counters above.
   */
  iam.IAMAccountStatsRecord getOnDiskStats(int accountId) {
    return s3Accounts.get(accountId).getOnDiskStats();
  }

  /**
   * The accessors below read the cached AccountInfo and require the id to be present.
   */
  long getRoot(int accountId) {
    AccountInfo accInfo = s3Accounts.get(accountId);
    return accInfo.getRoot();
  }

  byte [] getDefBucketPolicy(int accountId) {
    AccountInfo accInfo = s3Accounts.get(accountId);
    return accInfo.getDefBucketPolicy();
  }

  byte [] getAccessControl(int accountId) {
    AccountInfo accInfo = s3Accounts.get(accountId);
    return accInfo.getAccessControl();
  }

  boolean getAuditEnable(int accountId) {
    AccountInfo accInfo = s3Accounts.get(accountId);
    return accInfo.getAuditEnable();
  }
  
  boolean getForceAuditEnable(int accountId) {
    AccountInfo accInfo = s3Accounts.get(accountId);
    return accInfo.getForceAuditEnable();
  }

  /**
   * Exact, case-sensitive FQN lookup in the index; names that are only in use, such as an
   * unfinished create, are not found here.
   */
  public boolean accountExists(String domainName, String accountName) {
    return AccountFqdnToIdMap.containsKey(getAccountFQN(domainName, accountName));
  }

  private boolean accountExists(int accountId) {
    return s3Accounts.containsKey(accountId);
  }
  
  String getAccountFQN(String domainName, String accountName) {
    return domainName + ACCOUNT_FQN_SEPARATOR + accountName;
  }

  /**
   * Text before the first separator; for example, "d1:a1" gives "d1". An FQN without a separator
   * makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
   */
  String domainNameFromFqn(String accountFqn) {
    return accountFqn.substring(0, accountFqn.indexOf(ACCOUNT_FQN_SEPARATOR));
  }
  
  /**
   * Text after the first separator, so "d1:a:b" gives "a:b". With no separator, indexOf returns
   * -1, the start becomes 0, and the whole string is returned.
   */
  String accountNameFromFqn(String accountFqn) {
    return accountFqn.substring(accountFqn.indexOf(ACCOUNT_FQN_SEPARATOR) + 1);
  }
  /**
   * Linear scan of the FQN index with an exact domain match; includes accounts whatever their
   * deletion state.
   */
  Set<Integer> getAllAccountIds(String domainName) {
    Set<Integer> retSet = new HashSet<Integer>();
    for (Map.Entry<String, Integer> entry: AccountFqdnToIdMap.entrySet()) {
      if (domainNameFromFqn(entry.getKey()).equals(domainName)) {
        retSet.add(entry.getValue());
      }
    }
    return retSet;
  }

  /**
   * Reads each matching account's id row from the table rather than the cache, so a remove
   * recorded on disk excludes it. A row that cannot be read is skipped too. This costs one table
   * read per account in the domain.
   */
  Set<Integer> getValidAccountIds(String domainName) {
    Set<Integer> retSet = new HashSet<Integer>();
    for (Map.Entry<String, Integer> entry: AccountFqdnToIdMap.entrySet()) {
      if (domainNameFromFqn(entry.getKey()).equals(domainName)) {
        int accountId = entry.getValue();
        S3Status status = new S3Status();
        AccountIdRow aidRow = fetchAccountIdRow(accountId, status);
        
        if (status.getStatus() != 0 ||
            aidRow.isDeleteInProgress()) {
          continue;
        }
        retSet.add(accountId);
      }
    }
    return retSet;
  }

  String getDomainName(int accountId) {
    return s3Accounts.get(accountId).getDomainName();
  }

  /**
   * Returns a copy of the cache entries ordered by ascending account id, so callers can iterate
   * while the live map changes.
   */
  Set<Map.Entry<Integer, AccountInfo>> getAccountEntrySet() {
    Comparator<Map.Entry<Integer, AccountInfo>> cmp = new Comparator<Map.Entry<Integer, AccountInfo>>() {
      @Override
      public int compare(Map.Entry<Integer, AccountInfo> o1, Map.Entry<Integer, AccountInfo> o2) {
        return o1.getKey() < o2.getKey() ? -1 : 1;
      }
    };
    TreeSet<Map.Entry<Integer, AccountInfo>> retSet = new TreeSet<Map.Entry<Integer, AccountInfo>>(cmp);
    retSet.addAll(s3Accounts.entrySet());
    return retSet;
  }

  /**
   * The lock, unlock, waiter and wake-up methods below only delegate to each table's
   * TableInfoInMemory. Name-table waiters are keyed by account name and id-table waiters by
   * account id.
   */
  void lockAccountNameTable() {
    getAccountNameTable().lockTable();
  }

  void unlockAccountNameTable() {
    getAccountNameTable().unlockTable();
  }

  void addAccountNameTableWaiter(String accountName) throws Exception {
    getAccountNameTable().addWaiter(accountName);
  }

  void wakeUpAllAccountNameTableWaiters(String accountName) {
    getAccountNameTable().wakeupAllWaiter(accountName);
  }

  String toStringAccountNameTable() {
    return getAccountNameTable().getTableName();
  }

  void lockAccountIdTable() {
    getAccountIdTable().lockTable();
  }

  void unlockAccountIdTable() {
    getAccountIdTable().unlockTable();
  }

  void addAccountIdTableWaiter(int aid) throws Exception {
    getAccountIdTable().addWaiter(aid);
  }

  void wakeUpAllAccountIdTableWaiters(int aid) {
    getAccountIdTable().wakeupAllWaiter(aid);
  }

  String toStringAccountIdTable() {
    return getAccountIdTable().getTableName();
  }

  /**
   * Counts cached accounts that are neither initialized nor being deleted.
   */
  int getNrUnAvailableAccount() {
    int count = 0;
    for (AccountInfo accInfo : s3Accounts.values()) {
      if (!accInfo.isInitialized() && !accInfo.isUnderDeletion()) {
        count++;
      }
    }
    return count;
  }

  /**
   * Name row for the seeded default account: valid from the start, with only the aid and valid
   * columns put and no create-transaction column.
   */
  private AccountNameRow getANRowForSeedAccountCreate(
      String domainName, String accountName, int accountId,
      CLDBProto.AeObjectStoreProperties aeProps) {
    String accountFqdn = getAccountFQN(domainName, accountName);
    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AN_COLUMN_AID);
    putColumns.add(AN_COLUMN_IS_VALID);

    HashSet<String> delColumns = new HashSet<String>();
    CLDBS3ServerProto.CLDBS3AccountNameRow anRow =
        CLDBS3ServerProto.CLDBS3AccountNameRow.newBuilder()
    .setFQAccountName(accountFqdn).setAccountId(accountId).setIsValid(true).build();

    return new AccountNameRow(anRow, putColumns, delColumns);
  }

  /**
   * First step of a normal create. The name row is written invalid, with a create transaction at
   * ACCOUNT_INITED that carries the AE properties, root and audit flags. Policy and ACL bytes are
   * included only when non-empty. Putting the in-progress column is what lets the replay scans
   * find the row.
   */
  AccountNameRow getANRowForAccountCreate(
      String domainName, String accountName, int accountId,
      CLDBProto.AeObjectStoreProperties aeProps,
      byte [] defBucketPolicy, byte [] acl, long root,
      boolean auditEnable, boolean forceAuditEnable) {

    String accountFqdn = getAccountFQN(domainName, accountName);
    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AN_COLUMN_AID);
    putColumns.add(AN_COLUMN_IS_VALID);
    putColumns.add(AN_COLUMN_IN_PROGRESS);

    HashSet<String> delColumns = new HashSet<String>();
    CLDBS3ServerProto.AccountCreateTxnInProgress.Builder txnB =
        CLDBS3ServerProto.AccountCreateTxnInProgress.newBuilder()
        .setState(CLDBS3ServerProto.AccountCreateTxnInProgress.AccountCreateState.ACCOUNT_INITED)
        .setAeProps(aeProps).setRoot(root);
    if (defBucketPolicy != null && defBucketPolicy.length > 0) {
      txnB.setDefBucketPolicy(ByteString.copyFrom(defBucketPolicy));
    }
    if (acl != null && acl.length > 0) {
      txnB.setAcl(ByteString.copyFrom(acl));
    }
    txnB.setAuditEnable(auditEnable);
    txnB.setForceAuditEnable(forceAuditEnable);

    CLDBS3ServerProto.CLDBS3AccountNameRow anRow =
        CLDBS3ServerProto.CLDBS3AccountNameRow.newBuilder()
        .setFQAccountName(accountFqdn).setAccountId(accountId).setIsValid(false)
        .setInProgress(txnB.build())
        .build();

    return new AccountNameRow(anRow, putColumns, delColumns);
  }

  /**
   * Moves the stored create transaction to ACCOUNT_CREATION_CONFIRMED and puts only the
   * in-progress column. This is the state replayPendingAccountCreateTxn acts on after a restart.
   */
  AccountNameRow getANRowForAccountMarkStateConfirm(
      AccountNameRow anRow) {

    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AN_COLUMN_IN_PROGRESS);

    HashSet<String> delColumns = new HashSet<String>();

    CLDBS3ServerProto.AccountCreateTxnInProgress txn =
        CLDBS3ServerProto.AccountCreateTxnInProgress.newBuilder(
            anRow.getTxnInProgress())
        .setState(CLDBS3ServerProto.AccountCreateTxnInProgress.AccountCreateState.ACCOUNT_CREATION_CONFIRMED)
        .build();

    CLDBS3ServerProto.CLDBS3AccountNameRow updatedRow =
        CLDBS3ServerProto.CLDBS3AccountNameRow.newBuilder(anRow.getOnDiskRow())
        .setInProgress(txn).build();

    return new AccountNameRow(updatedRow, putColumns, delColumns);
  }

  /**
   * Builds the initial id row from a name row's create transaction. Domain and account come from
   * splitting the FQN, and every version, id counter and count starts at 0. Root defaults to the
   * fully qualified id of the cluster owner under the LDAP account unless the transaction carries
   * one.
   */
  AccountIdRow getAidRowForAccountCreate(AccountNameRow anRow) {
    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AID_TABLE_COLUMN_AINFO);
    putColumns.add(AID_COLUMN_DEFAULT_BUCKET_POLICY);
    putColumns.add(AID_COLUMN_ACL);
    putColumns.add(AID_COLUMN_AUDIT_ENABLE);
    putColumns.add(AID_COLUMN_FORCE_AUDIT_ENABLE);

    HashSet<String> delColumns = new HashSet<String>();

    String accountFqn = anRow.getFQAccountName();

    CLDBS3ServerProto.AccountCreateTxnInProgress txn = anRow.getTxnInProgress();

    long root = S3ServerUtil.getFQId(
        S3AccountManager.getLDAPAccountId(),
        S3Server.getInstance().getClusterOwner());
    if (txn.hasRoot()) {
      root = txn.getRoot();
    }

    iam.IAMAccountRecord iamAccount = iam.IAMAccountRecord.newBuilder()
        .setName(accountNameFromFqn(accountFqn))
        .setDomain(domainNameFromFqn(accountFqn)).setPolicyVersion(0)
        .setGroupVersion(0).setUserVersion(0).setMaxUid(0).setMaxGid(0)
        .setMaxPid(0).setBktCount(0).setUsrCount(0)
        .setRoot(root).build();

    CLDBS3ServerProto.CLDBS3AccountIdRow.Builder onDiskRowB =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder()
        .setAccountId(anRow.getAid()).setAInfo(iamAccount);
    if (txn.hasDefBucketPolicy()) {
      onDiskRowB.setDefBucketPolicy(txn.getDefBucketPolicy());
    }
    if (txn.hasAcl()) {
      onDiskRowB.setAcl(txn.getAcl());
    }
    if (txn.hasAuditEnable()) {
      onDiskRowB.setAuditEnable(txn.getAuditEnable());
    }
    if (txn.hasForceAuditEnable()) {
      onDiskRowB.setForceAuditEnable(txn.getForceAuditEnable());
    }

    return new AccountIdRow(onDiskRowB.build(), putColumns, delColumns);
  }

  /**
   * Last create step: sets the valid flag and deletes the in-progress column. After this,
   * populateS3AccountsIntoMemory loads the account on the next start.
   */
  AccountNameRow getANRowForAccountCreateConfirm(AccountNameRow anRow) {
    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AN_COLUMN_IS_VALID);

    HashSet<String> delColumns = new HashSet<String>();
    delColumns.add(AN_COLUMN_IN_PROGRESS);

    CLDBS3ServerProto.CLDBS3AccountNameRow updatedRow =
        CLDBS3ServerProto.CLDBS3AccountNameRow.newBuilder(anRow.getOnDiskRow())
        .setIsValid(true).build();

    return new AccountNameRow(updatedRow, putColumns, delColumns);
  }

  /**
   * Starts a remove with a new transaction at ACCOUNT_REMOVE_INITED, replacing any earlier remove
   * record on the row.
   */
  AccountIdRow getAidRowForAccountRemoveInit(AccountIdRow aidRow) {
    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AID_COLUMN_DELETE_IN_PROGRESS);

    HashSet<String> delColumns = new HashSet<String>();

    CLDBS3ServerProto.AccountRemoveTxnInProgress removeTxn =
        CLDBS3ServerProto.AccountRemoveTxnInProgress.newBuilder()
        .setState(CLDBS3ServerProto.AccountRemoveTxnInProgress.AccountRemoveState.ACCOUNT_REMOVE_INITED)
        .build();
    CLDBS3ServerProto.CLDBS3AccountIdRow onDiskRow =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder(aidRow.getOnDiskRow()).
        setDeleteInProgress(removeTxn).build();

    return new AccountIdRow(onDiskRow, putColumns, delColumns);
  }

  /**
   * Keeps the existing remove record and advances it to READY_FOR_VOL_REMOVE, the state where
   * replay waits for the client.
   */
  AccountIdRow getAidRowForReadyForVolRemove(AccountIdRow aidRow) {
    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AID_COLUMN_DELETE_IN_PROGRESS);

    HashSet<String> delColumns = new HashSet<String>();

    CLDBS3ServerProto.AccountRemoveTxnInProgress removeTxn =
        CLDBS3ServerProto.AccountRemoveTxnInProgress.newBuilder(aidRow.getDeleteInProgressTxn())
        .setState(CLDBS3ServerProto.AccountRemoveTxnInProgress.AccountRemoveState.ACCOUNT_REMOVE_READY_FOR_VOL_REMOVE)
        .build();
    CLDBS3ServerProto.CLDBS3AccountIdRow onDiskRow =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder(aidRow.getOnDiskRow()).
        setDeleteInProgress(removeTxn).build();

    return new AccountIdRow(onDiskRow, putColumns, delColumns);
  }

  /**
   * Advances the remove record to VOL_REMOVED, the state replay finishes by running the
   * remove-confirm step.
   */
  AccountIdRow getAidRowForAccountRemoveConfirm(AccountIdRow aidRow) {
    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AID_COLUMN_DELETE_IN_PROGRESS);

    HashSet<String> delColumns = new HashSet<String>();

    CLDBS3ServerProto.AccountRemoveTxnInProgress removeTxn =
        CLDBS3ServerProto.AccountRemoveTxnInProgress.newBuilder(aidRow.getDeleteInProgressTxn())
        .setState(CLDBS3ServerProto.AccountRemoveTxnInProgress.AccountRemoveState.ACCOUNT_REMOVE_VOL_REMOVED)
        .build();
    CLDBS3ServerProto.CLDBS3AccountIdRow onDiskRow =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder(aidRow.getOnDiskRow()).
        setDeleteInProgress(removeTxn).build();

    return new AccountIdRow(onDiskRow, putColumns, delColumns);
  }

  /**
   * Builds an account-info update from the cached row, copying the in-memory max uid/gid/pid into
   * it. Each requested version takes the explicit value if nonzero, otherwise the stored value
   * plus one. For example, stored user version 4 becomes 5 with value 0, or 9 with value 9. An
   * uncached id returns null with status 2.
   */
  AccountIdRow getVersionUpdateRow(int accountId,
      S3AccountVersionUpdateRequest req, S3Status status) {
    status.resetStatus();

    if (!accountExists(accountId)) {
      status.setStatus(2);
      return null;
    }
    AccountInfo accInfo = s3Accounts.get(accountId);
    CLDBS3ServerProto.CLDBS3AccountIdRow onDiskRow = accInfo.getAccountRow().getOnDiskRow();

    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AID_TABLE_COLUMN_AINFO);

    HashSet<String> delColumns = new HashSet<String>();

    iam.IAMAccountRecord.Builder accRecB =
        iam.IAMAccountRecord.newBuilder(onDiskRow.getAInfo())
        .setMaxUid(accInfo.getCurrentMaxUid())
        .setMaxGid(accInfo.getCurrentMaxGid())
        .setMaxPid(accInfo.getCurrentMaxPid());

    if (req.isUpdateUserVersions()) {
      if (req.userVersion != 0) {
        accRecB.setUserVersion(req.userVersion);
      } else {
        accRecB.setUserVersion(accRecB.getUserVersion() + 1);
      }
    }
    if (req.isUpdateGroupVersions()) {
      if (req.groupVersion != 0) {
        accRecB.setGroupVersion(req.groupVersion);
      } else {
        accRecB.setGroupVersion(accRecB.getGroupVersion() + 1);
      }
    }
    if (req.isUpdatePolicyVersions()) {
      if (req.policyVersion != 0) {
        accRecB.setPolicyVersion(req.policyVersion);
      } else {
        accRecB.setPolicyVersion(accRecB.getPolicyVersion() + 1);
      }
    }

    CLDBS3ServerProto.CLDBS3AccountIdRow updatedRow =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder(onDiskRow)
        .setAInfo(accRecB.build()).build();

    return new AccountIdRow(updatedRow, putColumns, delColumns);
  }
  
  /**
   * Returns a builder copy of the cached account record, or null (logged) when the id is not
   * cached.
   */
  iam.IAMAccountRecord getAccountRecord(int accountId) {
    if (!accountExists(accountId)) {
      LOG.error("Account does not exist for account ID:" + accountId);
      return null;
    }
    AccountInfo accInfo = s3Accounts.get(accountId);
    CLDBS3ServerProto.CLDBS3AccountIdRow onDiskRow = accInfo.getAccountRow().getOnDiskRow();
    return iam.IAMAccountRecord.newBuilder(onDiskRow.getAInfo()).build();
  }

  /**
   * Raise-only update of the stored max uid. For example, with 20 stored, val 15 returns the
   * cached row object itself, while val 25 returns a new row putting only the account-info column
   * with maxUid 25. An uncached id gives null and status 2.
   */
  AccountIdRow getUidUpdateRow(int accountId, int val, S3Status status) {
    status.resetStatus();

    if (!accountExists(accountId)) {
      status.setStatus(2);
      return null;
    }
    AccountIdRow aIdRow = s3Accounts.get(accountId).getAccountRow();
    CLDBS3ServerProto.CLDBS3AccountIdRow onDiskRow = aIdRow.getOnDiskRow();

    /* Update only if the value increased */
    if (onDiskRow.getAInfo().getMaxUid() >= val) {
      return aIdRow;
    }

    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AID_TABLE_COLUMN_AINFO);

    HashSet<String> delColumns = new HashSet<String>();

    iam.IAMAccountRecord accRec =
        iam.IAMAccountRecord.newBuilder(onDiskRow.getAInfo())
        .setMaxUid(val).build();

    CLDBS3ServerProto.CLDBS3AccountIdRow updatedRow =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder(onDiskRow)
        .setAInfo(accRec).build();

    return new AccountIdRow(updatedRow, putColumns, delColumns);
  }

  /**
   * Same raise-only rule as getUidUpdateRow, applied to the stored max gid.
   */
  AccountIdRow getGidUpdateRow(int accountId, int val, S3Status status) {
    status.resetStatus();

    if (!accountExists(accountId)) {
      status.setStatus(2);
      return null;
    }
    AccountIdRow aIdRow = s3Accounts.get(accountId).getAccountRow();
    CLDBS3ServerProto.CLDBS3AccountIdRow onDiskRow = aIdRow.getOnDiskRow();

    /* Update only if the value increased */
    if (onDiskRow.getAInfo().getMaxGid() >= val) {
      return aIdRow;
    }

    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AID_TABLE_COLUMN_AINFO);

    HashSet<String> delColumns = new HashSet<String>();

    iam.IAMAccountRecord accRec =
        iam.IAMAccountRecord.newBuilder(onDiskRow.getAInfo())
        .setMaxGid(val).build();

    CLDBS3ServerProto.CLDBS3AccountIdRow updatedRow =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder(onDiskRow)
        .setAInfo(accRec).build();

    return new AccountIdRow(updatedRow, putColumns, delColumns);
  }

  /**
   * Same raise-only rule as getUidUpdateRow, applied to the stored max pid.
   */
  AccountIdRow getPidUpdateRow(int accountId, int val, S3Status status) {
    status.resetStatus();

    if (!accountExists(accountId)) {
      status.setStatus(2);
      return null;
    }
    AccountIdRow aIdRow = s3Accounts.get(accountId).getAccountRow();
    CLDBS3ServerProto.CLDBS3AccountIdRow onDiskRow = aIdRow.getOnDiskRow();

    /* Update only if the value increased */
    if (onDiskRow.getAInfo().getMaxPid() >= val) {
      return aIdRow;
    }

    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AID_TABLE_COLUMN_AINFO);

    HashSet<String> delColumns = new HashSet<String>();

    iam.IAMAccountRecord accRec =
        iam.IAMAccountRecord.newBuilder(onDiskRow.getAInfo())
        .setMaxPid(val).build();

    CLDBS3ServerProto.CLDBS3AccountIdRow updatedRow =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder(onDiskRow)
        .setAInfo(accRec).build();

    return new AccountIdRow(updatedRow, putColumns, delColumns);
  }

  /**
   * First modify step: stores the requested properties in the modify-transaction column and puts
   * only that column. This is the column getAidTableTxn detects for replay.
   */
  AccountIdRow getTxnForAccountModify(AccountIdRow existingRow,
      CLDBS3ServerProto.S3AccountProperties accountProps) {

    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AID_COLUMN_TXN_IN_PROGRESS);

    HashSet<String> delColumns = new HashSet<String>();

    CLDBS3ServerProto.AccountTxnInProgress txn =
        CLDBS3ServerProto.AccountTxnInProgress.newBuilder()
        .setAccountProps(accountProps).build();

    CLDBS3ServerProto.CLDBS3AccountIdRow onDiskRow =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder(existingRow.getOnDiskRow())
        .setTxnInProgress(txn).build();

    return new AccountIdRow(onDiskRow, putColumns, delColumns);
  }

  /**
   * Applies the properties saved by getTxnForAccountModify and always deletes the transaction
   * column. Empty policy or ACL bytes delete their column, non-empty ones replace it, and audit
   * flags are put only when present. A root change requires a successful LDAP user-id lookup;
   * otherwise it returns null with that status.
   */
  AccountIdRow getTxnForAccountModifyConfirm(AccountIdRow existingRow,
      S3Status status) {
    HashSet<String> putColumns = new HashSet<String>();
    HashSet<String> delColumns = new HashSet<String>();

    delColumns.add(AID_COLUMN_TXN_IN_PROGRESS);

    CLDBS3ServerProto.S3AccountProperties accountProps =
        existingRow.getInProgressTxn().getAccountProps();

    CLDBS3ServerProto.CLDBS3AccountIdRow existingOnDiskRow = existingRow.getOnDiskRow();
    CLDBS3ServerProto.CLDBS3AccountIdRow.Builder onDiskRowB =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder(existingOnDiskRow);

    if (accountProps.hasRoot()) {
      long fqRoot = S3ServerUtil.getFQId(
          S3AccountManager.getLDAPAccountId(),
          ldapInfoMgr.getLdapUserId(accountProps.getRoot(), status));
      // The check reads whatever the shared status holds after the lookup, so callers pass it at
      // zero.
      if (status.getStatus() != 0) {
        return null;
      }
      // Only the root field of the account record changes; the other account-info fields are
      // copied from the existing row.
      onDiskRowB.setAInfo(
          iam.IAMAccountRecord.newBuilder(existingOnDiskRow.getAInfo()).setRoot(fqRoot));
      putColumns.add(AID_TABLE_COLUMN_AINFO);
    }
    if (accountProps.hasDefBucketPolicy()) {
      if (accountProps.getDefBucketPolicy().isEmpty()) {
        delColumns.add(AID_COLUMN_DEFAULT_BUCKET_POLICY);
        onDiskRowB.clearDefBucketPolicy();
      } else {
        putColumns.add(AID_COLUMN_DEFAULT_BUCKET_POLICY);
        onDiskRowB.setDefBucketPolicy(accountProps.getDefBucketPolicy());
      }
    }
    if (accountProps.hasAcl()) {
      if (accountProps.getAcl().isEmpty()) {
        delColumns.add(AID_COLUMN_ACL);
        onDiskRowB.clearAcl();
      } else {
        putColumns.add(AID_COLUMN_ACL);
        onDiskRowB.setAcl(accountProps.getAcl());
      }
    }
    if (accountProps.hasAuditEnable()) {
      putColumns.add(AID_COLUMN_AUDIT_ENABLE);
      onDiskRowB.setAuditEnable(accountProps.getAuditEnable());
    }
    if (accountProps.hasForceAuditEnable()) {
      putColumns.add(AID_COLUMN_FORCE_AUDIT_ENABLE);
      onDiskRowB.setForceAuditEnable(accountProps.getForceAuditEnable());
    }

    return new AccountIdRow(onDiskRowB.build(), putColumns, delColumns);
  }

  /**
   * Replaces only the stats column; the rest of the row is copied so the cached image stays
   * complete.
   */
  AccountIdRow getTxnForAccountStatsUpdate(AccountIdRow existingRow,
      iam.IAMAccountStatsRecord stats) {
    HashSet<String> delColumns = new HashSet<String>();

    HashSet<String> putColumns = new HashSet<String>();
    putColumns.add(AID_COLUMN_STATS);

    CLDBS3ServerProto.CLDBS3AccountIdRow onDiskRow =
        CLDBS3ServerProto.CLDBS3AccountIdRow.newBuilder(existingRow.getOnDiskRow())
        .setAccountStats(stats).build();

    return new AccountIdRow(onDiskRow, putColumns, delColumns);
  }

  /**
   * Returns null until init() has run.
   */
  private TableInfoInMemory<String> getAccountNameTable() {
    return accountNameTable;
  }

  private TableInfoInMemory<Integer> getAccountIdTable() {
    return accountIdTable;
  }
}

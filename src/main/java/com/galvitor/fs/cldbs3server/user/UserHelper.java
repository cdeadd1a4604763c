/*
 * Keeps, for each account, two user tables and an in-memory, case-insensitive set of the user
 * names in use, and offers reads, writes, locks and waiters on those tables. One table maps a name
 * to an id; the other maps an id to the user record. Writes happen in two phases. A static builder
 * makes a row whose proto carries an in-progress marker, plus put and delete column sets.
 * putUserNameRow or putUserIdRow turns those sets into a database put, and a later confirm row
 * clears the marker. At startup, addAccount registers an account's tables, then finalizeAccount
 * scans both tables, seeds the name set and max id, and replays every unfinished transaction
 * through the user manager.
 */
package com.galvitor.fs.cldbs3server.user;

import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldbs3server.S3LdapInfoManager;
import com.galvitor.fs.cldbs3server.S3Principal;
import com.galvitor.fs.cldbs3server.S3ServerUtil;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.cldbs3server.account.S3AccountVersionUpdateRequest;
import com.galvitor.fs.cldbs3server.creds.S3CredsManager;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.cldbs3server.store.S3ServerDbScanner;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.cldbs3server.store.StoreHolder;
import com.galvitor.fs.cldbs3server.store.TableInfoInMemory;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.iam;
import com.galvitor.fs.proto.iamconstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class UserHelper {
    private static final Logger LOG = LogManager.getLogger(UserHelper.class);

    /**
     * Table and column names are read from the default values of generated protobuf messages, so
     * every component reading those defaults agrees on the same names.
     */
    static final String USER_TABLE_NAME = iamconstants.IAMDefaults.getDefaultInstance().getUserTable();
    static final String USER_NAME_TO_ID_TABLE_NAME = iamconstants.IAMDefaults.getDefaultInstance()
            .getUserNameToIdTable();

    /**
     * Columns of the name table: the fully qualified user id, the valid flag set once a create is
     * confirmed, and the in-progress flag set while a create is pending.
     */
    static final String UN_COLUMN_UID = iamconstants.UserNameTableCols.getDefaultInstance().getUId();
    static final String UN_COLUMN_IS_VALID = iamconstants.UserNameTableCols.getDefaultInstance().getIsValid();
    static final String UN_COLUMN_IN_PROGRESS = iamconstants.UserNameTableCols.getDefaultInstance().getInProgress();

    /**
     * Columns of the id table: the serialized IAMUserRecord, a pending key or group transaction,
     * and the delete-in-progress flag.
     */
    static final String UID_COLUMN_UINFO = iamconstants.UserIdTableCols.getDefaultInstance().getUInfo();
    static final String UID_COLUMN_TXN_IN_PROGRESS = iamconstants.UserIdTableCols.getDefaultInstance()
            .getTxnInProgress();
    static final String UID_COLUMN_DELETE_IN_PROGRESS = iamconstants.UserIdTableCols.getDefaultInstance()
            .getDeleteInProgress();

    private S3ServerDbStore dbStore;
    /**
     * Per-account holder of both user tables. getUserNameTable and getUserIdTable read it, so
     * every table operation needs addAccount to have run for that account.
     */
    private Map<Integer, StoreHolder> accountToTableMap;
    /**
     * Per-account set of names in use, ordered case-insensitively, so "Alice" and "alice" count as
     * the same name.
     */
    private Map<Integer, Set<String>> accountToUnameMap;
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile UserHelper s_instance = null;
    private S3AccountManager accountMgr;
    private S3CredsManager credsMgr;
    private S3UserManager usrMgr;
    private S3LdapInfoManager ldapInfoMgr;

    /**
     * The first check skips the lock once the instance exists; the second check inside the lock
     * stops two racing threads from each building one.
     */
    static UserHelper getInstance() throws Exception {
        if (s_instance == null) {
            synchronized (UserHelper.class) {
                if (s_instance == null) {
                    s_instance = new UserHelper();
                }
            }

        }

        return s_instance;
    }

    /**
     * Only the database store and LDAP manager are fetched here. The account, credentials and user
     * managers are left null until init runs.
     */
    public UserHelper() throws Exception {
        accountToTableMap = new HashMap<>();
        this.accountToUnameMap = new HashMap<>();
        this.dbStore = S3ServerDbStore.getInstance();
        this.ldapInfoMgr = S3LdapInfoManager.getInstance();
    }

    /**
     * Must be called before finalizeAccount, the version updates, the LDAP request checks, the
     * key-row builders or purgeAllUserPermKeys, because all of them use the managers set here.
     */
    public boolean init() throws Exception {
        this.accountMgr = S3AccountManager.getInstance();
        this.credsMgr = S3CredsManager.getInstance();
        this.usrMgr = S3UserManager.getInstance();

        return true;
    }

    /**
     * Registers the name set and both tables under the account; the tables are opened under
     * pathPefix. Any exception is logged and turned into a false return instead of being thrown.
     */
    boolean addAccount(int accountId, String pathPefix) throws Exception {
        try {
            StoreHolder userStoreHolder = new StoreHolder();
            // CASE_INSENSITIVE_ORDER makes contains and remove ignore letter case, so
            // userNameInUse rejects a name that differs only in case.
            accountToUnameMap.put(accountId, new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
            userStoreHolder.addTable(USER_NAME_TO_ID_TABLE_NAME, String.class, pathPefix);
            userStoreHolder.addTable(USER_TABLE_NAME, Long.class, pathPefix);
            accountToTableMap.put(accountId, userStoreHolder);
        } catch (Exception e) {
            LOG.error("Exception while inserting accountId {} into UserManagerMap", accountId);
            return false;
        }
        return true;
    }

    /**
     * Drops the account's tables and name set from memory only. No database rows are touched, and
     * status is always left reset.
     */
    void removeAccount(int accountId, S3Status status) {
        status.resetStatus();
        accountToTableMap.remove(accountId);
        accountToUnameMap.remove(accountId);
    }

    /**
     * Rebuilds an account's in-memory state from disk and finishes any half-done work. It stops at
     * the first step that sets a nonzero status and returns false.
     */
    boolean finalizeAccount(int accountId) throws Exception {
        S3Status status = new S3Status();

        // 1. Read UID Table & auxiliary information
        UserIdPendingTxn uidTableTxn = getUidTableTxn(accountId, status);
        if (status.getStatus() != 0) {
            return false;
        }

        // 2. Read Uname Table & auxiliary information
        UserNamePendingTxn unTableTxn = getUserNameTableTxn(accountId, status);
        if (status.getStatus() != 0) {
            return false;
        }

        // 3. Initialize uname cache
        addToUserNameCache(accountId, unTableTxn.getUnamesInUse());

        // 4. Set max user Id
        int maxUid = Math.max(uidTableTxn.getMaxUid(), unTableTxn.getMaxUid());
        // Both scans feed the max because a create writes its name row, with the new id, before
        // the id row exists. For example, an id table topping out at 7 and a pending name row
        // holding id 8 gives 8, so the next user cannot reuse 8.
        accountMgr.setMaxUid(accountId, maxUid, status);
        if (status.getStatus() != 0) {
            LOG.error("User setMaxUid failed for account: " + accountId + " status: " + status);
            return false;
        }

        // 5. Replay incomplete removes in uTable
        for (UserIdRow deletedTxn : uidTableTxn.getDeleteTxns()) {
            usrMgr.executeUserRemoveTxn(accountId, deletedTxn, status);
            if (status.getStatus() != 0) {
                LOG.error("User remove Txn failed for account: " + accountId + " status: " + status + " row: "
                        + deletedTxn);
                return false;
            }
        }

        // 6. Replay incomplete key/group txns
        for (UserIdRow groupTxn : uidTableTxn.getGroupTxns()) {
            replayUserIdTableTxn(accountId, groupTxn, status);
            if (status.getStatus() != 0) {
                LOG.error(status.getMsg());
                return false;
            }
        }

        // 7. Replay incomplete create txns
        for (UserNameRow createTxn : unTableTxn.getCreateTxns()) {
            usrMgr.executeUserCreateTxn(accountId, createTxn, status);
            if (status.getStatus() != 0) {
                return false;
            }
        }

        // 8. set user count
        accountMgr.setUserCount(accountId, unTableTxn.getCount());

        // The count set just above comes from the name-table scan taken before the create
        // transactions were replayed.
        return true;
    }

    /**
     * Scans the whole id table. Each row with a pending key or group transaction, or with the
     * delete flag, is collected, and the largest principal id is tracked. Rows with no columns are
     * skipped. Scanner exceptions propagate instead of setting status.
     */
    private UserIdPendingTxn getUidTableTxn(int accountId, S3Status status) throws Exception {
        status.resetStatus();
        UserIdPendingTxn uidPendingTxns = new UserIdPendingTxn();
        int maxuId = 0;
        S3ServerDbScanner uidScanner = dbStore.GetScanner(getUserIdTable(accountId).getDbUtilObj());
        MapRDbKeyValue result;
        while ((result = uidScanner.GetNext(false)) != null) {
            Map<String, byte[]> valueMap = result.getValueMap();
            if (valueMap == null || valueMap.size() == 0) {
                LOG.debug("empty value map in uid table");
                continue;
            }

            long uId = S3ServerDbStore.getLongFromBytes(result.getKey());
            // Keys hold fully qualified ids, so only the principal part is compared. An account
            // with principals 3 and 9 yields 9.
            maxuId = Math.max(maxuId, S3ServerUtil.getPrincipalIdFromFQId(uId));
            UserIdRow uidRow = parseUserIdRow(uId, valueMap);

            if (uidRow.isTxnInProgress()) {
                uidPendingTxns.addGroupTxns(uidRow);
            }

            if (uidRow.isDeleteInProgress()) {
                uidPendingTxns.addDeleteTxns(uidRow);
            }
        }

        uidPendingTxns.setMaxUid(maxuId);
        return uidPendingTxns;
    }

    /**
     * Scans the whole name table. It collects names, pending creates, the largest principal id and
     * the number of confirmed users.
     */
    private UserNamePendingTxn getUserNameTableTxn(int accountId, S3Status status) throws Exception {
        status.resetStatus();
        UserNamePendingTxn uNamePendingTxns = new UserNamePendingTxn();
        int maxuId = 0;
        int count = 0;
        S3ServerDbScanner uNameScanner = dbStore.GetScanner(getUserNameTable(accountId).getDbUtilObj());
        MapRDbKeyValue result;
        while ((result = uNameScanner.GetNext(false)) != null) {
            Map<String, byte[]> valueMap = result.getValueMap();
            if (valueMap == null || valueMap.size() == 0) {
                LOG.debug("empty value map in uname table");
                continue;
            }

            String uName = S3ServerDbStore.getAsciiStringFromBytes(result.getKey());
            UserNameRow uRow = parseUserNameRow(uName, valueMap);
            int uId = S3ServerUtil.getPrincipalIdFromFQId(uRow.getUid());
            maxuId = Math.max(maxuId, uId);

            // A pending row is never counted, even if it is also valid. Every non-empty row,
            // pending or invalid too, still reserves its name in the cache.
            if (uRow.isTxnInProgress()) {
                uNamePendingTxns.addCreateTxns(uRow);
            } else if (uRow.isValid()) {
                count++;
            }
            uNamePendingTxns.addToUnamesInUse(uName);
        }

        uNamePendingTxns.setMaxUid(maxuId);
        uNamePendingTxns.setValidCount(count);

        return uNamePendingTxns;
    }

    /**
     * Replays whatever the row's pending transaction holds: add key, then delete key, then group
     * changes. On the first failure it keeps the user manager's status code, overwrites the
     * message and returns.
     */
    private void replayUserIdTableTxn(int accountId, UserIdRow uidRow, S3Status status) throws Exception {
        status.resetStatus();
        CLDBS3ServerProto.UserTxnInProgress txnInProgress = uidRow.getInProgressTxn();

        if (txnInProgress.hasAddKey()) {
            usrMgr.executeAddKeyTxn(accountId, uidRow, status);
            if (status.getStatus() != 0) {
                String msg = "Replay txn of add key failed for row: " + uidRow;
                status.setMsg(msg);
                return;
            }
        }

        if (txnInProgress.hasDelKey()) {
            usrMgr.executeDelKeyTxn(accountId, uidRow, status);
            if (status.getStatus() != 0) {
                String msg = "Replay txn of del key failed for row: " + uidRow;
                status.setMsg(msg);
                return;
            }
        }

        // Group replay runs only when at least one add or delete id is recorded. The failed-id
        // sets filled by the user manager are not read here.
        if (txnInProgress.getAddGroupCount() > 0 || txnInProgress.getDelGroupCount() > 0) {
            Set<Long> failedAddGroupId = new HashSet<>();
            Set<Long> failedRemoveGroupId = new HashSet<>();
            Set<Long> addGroupIdsSet = new HashSet<>(txnInProgress.getAddGroupList());
            Set<Long> removeGroupIdsSet = new HashSet<>(txnInProgress.getDelGroupList());

            usrMgr.executeGroupModifyTxn(accountId, uidRow, addGroupIdsSet, removeGroupIdsSet, failedAddGroupId,
                    failedRemoveGroupId, status);
            if (status.getStatus() != 0) {
                String msg = "Replay txn of add/remove group failed with status: " + status.getStatus();
                status.setMsg(msg);
                return;
            }
        }

    }

    /**
     * Single-name convenience form. Like the list form, it needs addAccount to have registered the
     * account; otherwise the map lookup returns null and the call throws NullPointerException.
     */
    void addToUserNameCache(int accountId, String uName) {
        List<String> uNames = new ArrayList<>();
        uNames.add(uName);
        addToUserNameCache(accountId, uNames);
    }

    /**
     * A name that is already present, in any letter case, is not added again, because the set
     * compares case-insensitively.
     */
    void addToUserNameCache(int accountId, List<String> uNames) {
        accountToUnameMap.get(accountId).addAll(uNames);
    }

    void removeFromUserCache(int accountId, String uName) {
        accountToUnameMap.get(accountId).remove(uName);
    }

    /**
     * True for any case variant of a cached name, since the set's comparator ignores case.
     */
    boolean userNameInUse(int accountId, String uName) {
        return accountToUnameMap.get(accountId).contains(uName);
    }

    /**
     * Lock, unlock and waiter calls are passed to the account's in-memory name table. Waiters are
     * keyed by user name, so only callers waiting on that name are woken.
     */
    void lockUserNameTable(int accountId) {
        getUserNameTable(accountId).lockTable();
    }

    void unlockUserNameTable(int accountId) {
        getUserNameTable(accountId).unlockTable();
    }

    void addUserNameTableWaiter(int accountId, String userName) throws Exception {
        getUserNameTable(accountId).addWaiter(userName);
    }

    void wakeUpAllUserNameTableWaiters(int accountId, String userName) {
        getUserNameTable(accountId).wakeupAllWaiter(userName);
    }

    String toStringUserNameTable(int accountId) {
        return getUserNameTable(accountId).getTableName();
    }

    /**
     * Same delegation for the id table; waiters there are keyed by the fully qualified user id.
     */
    void lockUserIdTable(int accountId) {
        getUserIdTable(accountId).lockTable();
    }

    void unlockUserIdTable(int accountId) {
        getUserIdTable(accountId).unlockTable();
    }

    void addUserIdTableWaiter(int accountId, long uid) throws Exception {
        getUserIdTable(accountId).addWaiter(uid);
    }

    void wakeUpAllUserIdTableWaiters(int accountId, long uid) {
        getUserIdTable(accountId).wakeupAllWaiter(uid);
    }

    String toStringUserIdTable(int accountId) {
        return getUserIdTable(accountId).getTableName();
    }

    /**
     * Looks the row up by the name's ASCII bytes. A missing or empty row sets status 2 and any
     * exception sets status 5; both return null. On success the status is left as the caller
     * passed it.
     */
    UserNameRow fetchUserNameRow(int accountId, String userName, S3Status status) {
        TableInfoInMemory<String> unTbl = getUserNameTable(accountId);

        try {
            Map<String, byte[]> valueMap = dbStore.MultiColumnGet(unTbl.getDbUtilObj(),
                    S3ServerDbStore.getBytesFromAsciiString(userName));

            if (valueMap == null || valueMap.isEmpty()) {
                status.setStatus(2);
                status.setMsg("Table: " + unTbl.getTableName() + " get username: " + userName + " doesn't exist");
                return null;
            }

            return parseUserNameRow(userName, valueMap);
        } catch (Exception e) {
            status.setStatus(5);
            status.setMsg("Table: " + unTbl.getTableName() + " get username: " + userName + " hit Exception: " + e);

            return null;
        }
    }

    /**
     * The row's own put and delete column sets become the payload. If building the payload sets a
     * nonzero status, nothing is written.
     */
    void putUserNameRow(int toAccountId, UserNameRow row, S3Status status) throws Exception {
        MapRDbUtils dbUtilObj = getUserNameTable(toAccountId).getDbUtilObj();

        S3DBPayload payload = row.getPutPayload(status);
        if (status.getStatus() != 0) {
            return;
        }

        byte[] key = S3ServerDbStore.getBytesFromAsciiString(row.getUserName());
        dbStore.Put(dbUtilObj, key, payload.getColumnsToPut(), payload.getColumnsToDelete());
    }

    /**
     * Status is reset first and any database exception is thrown, so a zero status after return
     * means the delete call completed.
     */
    void deleteUserNameRow(int accountId, String userName, S3Status status) throws Exception {
        status.resetStatus();
        MapRDbUtils dbUtilObj = getUserNameTable(accountId).getDbUtilObj();

        byte[] key = S3ServerDbStore.getBytesFromAsciiString(userName);
        dbStore.Delete(dbUtilObj, key);
    }

    /**
     * Resets status to 0, then reads by the uid's long bytes. A missing row gives status 2 and an
     * exception gives status 5; both are logged and return null.
     */
    UserIdRow fetchUserIdRow(int toAccountId, long userId, S3Status status) {
        status.setStatus(0);
        TableInfoInMemory<Long> uidTbl = getUserIdTable(toAccountId);

        try {
            Map<String, byte[]> valueMap = dbStore.MultiColumnGet(uidTbl.getDbUtilObj(),
                    S3ServerDbStore.getBytesFromLong(userId));

            if (valueMap == null || valueMap.isEmpty()) {
                String msg = "Table: " + uidTbl.getTableName() + " get userid: " + userId + " doesn't exist";
                status.setStatus(2);
                status.setMsg(msg);

                LOG.error(msg);
                return null;
            }

            return parseUserIdRow(userId, valueMap);
        } catch (Exception e) {
            String msg = "Table: " + uidTbl.getTableName() + " get userid: " + userId + " hit Exception: " + e;
            status.setStatus(5);
            status.setMsg(msg);

            LOG.error(msg);
            return null;
        }
    }

    /**
     * Keyed by the row's uid bytes, matching how fetchUserIdRow and the id-table scan decode keys.
     */
    void putUserIdRow(int toAccountId, UserIdRow row, S3Status status) throws Exception {
        MapRDbUtils dbUtilObj = getUserIdTable(toAccountId).getDbUtilObj();

        S3DBPayload payload = row.getPutPayload(status);
        if (status.getStatus() != 0) {
            return;
        }

        byte[] key = S3ServerDbStore.getBytesFromLong(row.getUid());
        dbStore.Put(dbUtilObj, key, payload.getColumnsToPut(), payload.getColumnsToDelete());
    }

    void deleteUserIdRow(int accountId, long userId, S3Status status) throws Exception {
        status.resetStatus();
        MapRDbUtils dbUtilObj = getUserIdTable(accountId).getDbUtilObj();

        byte[] key = S3ServerDbStore.getBytesFromLong(userId);
        dbStore.Delete(dbUtilObj, key);
    }

    /**
     * Columns absent from the map leave the proto fields unset. For example, a row without the
     * in-progress column parses as not in progress.
     */
    private UserNameRow parseUserNameRow(String userName, Map<String, byte[]> valueMap) {
        S3ServerUtil.removeEmptyColumns(valueMap);

        CLDBS3ServerProto.CLDBS3UserNameRow.Builder rowB = CLDBS3ServerProto.CLDBS3UserNameRow.newBuilder();
        rowB.setUserName(userName);
        if (valueMap.containsKey(UN_COLUMN_UID)) {
            rowB.setUserId(S3ServerDbStore.getLongFromBytes(valueMap.get(UN_COLUMN_UID)));
        }
        if (valueMap.containsKey(UN_COLUMN_IS_VALID)) {
            rowB.setIsValid(S3ServerDbStore.getBooleanFromBytes(valueMap.get(UN_COLUMN_IS_VALID)));
        }

        if (valueMap.get(UN_COLUMN_IN_PROGRESS) != null) {
            rowB.setInProgress(S3ServerDbStore.getBooleanFromBytes(valueMap.get(UN_COLUMN_IN_PROGRESS)));
        }

        return new UserNameRow(rowB.build());
    }

    /**
     * Both the user record and the pending transaction are stored as serialized protos. A corrupt
     * value makes parseFrom throw, and that exception reaches the caller.
     */
    private UserIdRow parseUserIdRow(long userId, Map<String, byte[]> valueMap) throws Exception {
        S3ServerUtil.removeEmptyColumns(valueMap);
        CLDBS3ServerProto.CLDBS3UserIdRow.Builder rowB = CLDBS3ServerProto.CLDBS3UserIdRow.newBuilder();
        rowB.setUserId(userId);
        if (valueMap.containsKey(UID_COLUMN_UINFO)) {
            rowB.setUInfo(iam.IAMUserRecord.parseFrom(valueMap.get(UID_COLUMN_UINFO)));
        }

        if (valueMap.get(UID_COLUMN_TXN_IN_PROGRESS) != null) {
            byte[] arr = valueMap.get(UID_COLUMN_TXN_IN_PROGRESS);
            rowB.setTxnInProgress(CLDBS3ServerProto.UserTxnInProgress.parseFrom(arr));
        }

        if (valueMap.get(UID_COLUMN_DELETE_IN_PROGRESS) != null) {
            rowB.setDeleteInProgress(S3ServerDbStore.getBooleanFromBytes(valueMap.get(UID_COLUMN_DELETE_IN_PROGRESS)));
        }

        UserIdRow uidRow = new UserIdRow(rowB.build());
        // The guard avoids building the dump string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("parsedUID Row: {}", uidRow.dump());
        }

        return uidRow;
    }

    /**
     * Resets status so that only the LDAP lookup decides its value.
     */
    int getLdapUserId(String userName, S3Status status) {
        status.resetStatus();
        return ldapInfoMgr.getLdapUserId(userName, status);
    }

    /**
     * A SecurityException from the lookup is treated as an unknown uid: status 2, the message is
     * set, and null is returned.
     */
    String getLdapUserName(int uid, S3Status status) {
        status.resetStatus();
        try {
            return ldapInfoMgr.getLdapUsername(uid);
        } catch (SecurityException e) {
            String msg = "UID: " + uid + " doesn't exist";
            LOG.error(msg);
            status.setMsg(msg);
            status.setStatus(2);
            return null;
        }
    }

    /**
     * Checks in order that the user exists in LDAP, has no groups and belongs to an LDAP account.
     * Each failure ends with status 22; an LDAP lookup failure keeps its original message but its
     * code is replaced by 22.
     */
    boolean isValidLdapUserRequest(String userName, String domainName, String accountName, int groupCount,
            S3Status status) {
        getLdapUserId(userName, status);
        if (status.getStatus() != 0) {
            String msg = status.getMsg();
            LOG.error(msg);
            status.setStatus(22);
            return false;
        }

        if (groupCount > 0) {
            status.setMsg("Non-zero group count: " + groupCount + "for  LDAP user: " + userName);
            status.setStatus(22);
            return false;
        }

        if (!accountMgr.isLDAPAccount(domainName, accountName)) {
            status.setMsg("Invalid account name: " + accountName + " for ldap user " + userName);
            status.setStatus(22);
            return false;
        }

        return true;
    }

    /**
     * The opposite account check for non-LDAP users: an LDAP account is rejected with status 22.
     */
    boolean isValidNonLdapRequest(String userName, String domainName, String accountName, S3Status status) {
        status.resetStatus();

        if (accountMgr.isLDAPAccount(domainName, accountName)) {
            status.setMsg("Invalid account name: " + accountName + " for non-ldap user " + userName);
            status.setStatus(22);
            return false;
        }

        return true;
    }

    /**
     * First create phase. The name row is written valid false and in progress true, with all three
     * columns put. This reserves the name and id before the id row exists.
     */
    static UserNameRow getTxnRowForUserCreate(S3Principal user) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UN_COLUMN_UID);
        putColumns.add(UN_COLUMN_IS_VALID);
        putColumns.add(UN_COLUMN_IN_PROGRESS);
        HashSet<String> delColumns = new HashSet<>();

        long fqUid = S3ServerUtil.getFQId(user.getAccountId(), user.getId());
        CLDBS3ServerProto.CLDBS3UserNameRow rowVal = CLDBS3ServerProto.CLDBS3UserNameRow.newBuilder()
                .setUserName(user.getName()).setUserId(fqUid).setIsValid(false).setInProgress(true).build();

        return new UserNameRow(rowVal, putColumns, delColumns);
    }

    /**
     * The user record starts active with the given group ids and no keys or policies. Only the
     * record column is written.
     */
    static UserIdRow getUidRowForUserCreate(UserNameRow unRow, Set<Long> fqGids) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_UINFO);
        HashSet<String> delColumns = new HashSet<>();

        iam.IAMUserRecord uInfo = iam.IAMUserRecord.newBuilder().setName(unRow.getUserName()).setIsActive(true)
                .addAllGids(fqGids).build();
        CLDBS3ServerProto.CLDBS3UserIdRow val = CLDBS3ServerProto.CLDBS3UserIdRow.newBuilder()
                .setUserId(unRow.getUid()).setUInfo(uInfo).build();

        return new UserIdRow(val, putColumns, delColumns);
    }

    /**
     * Confirm phase: sets valid true and deletes the in-progress column. The user then counts in
     * getUserNameTableTxn and is listed by getValidAccountUsers.
     */
    static UserNameRow getRowForUserCreateConfirm(UserNameRow inRow) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UN_COLUMN_IS_VALID);
        HashSet<String> delColumns = new HashSet<>();
        delColumns.add(UN_COLUMN_IN_PROGRESS);

        CLDBS3ServerProto.CLDBS3UserNameRow newVal = CLDBS3ServerProto.CLDBS3UserNameRow
                .newBuilder(inRow.getOnDiskRow()).setIsValid(true).build();
        return new UserNameRow(newVal, putColumns, delColumns);
    }

    /**
     * Records the key pair as a pending add-key transaction on the id row. If the process stops
     * here, finalizeAccount finds the pending transaction and replays it.
     */
    static UserIdRow getTxnForPermKeyCreate(UserIdRow inRow, CLDBS3ServerProto.S3KeyPair keyPair) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_TXN_IN_PROGRESS);
        HashSet<String> delColumns = new HashSet<>();

        CLDBS3ServerProto.UserTxnInProgress txn = CLDBS3ServerProto.UserTxnInProgress.newBuilder().setAddKey(keyPair)
                .build();
        CLDBS3ServerProto.CLDBS3UserIdRow onDiskRow = inRow.getOnDiskRow();
        CLDBS3ServerProto.CLDBS3UserIdRow newOnDiskRow = CLDBS3ServerProto.CLDBS3UserIdRow.newBuilder(onDiskRow)
                .setTxnInProgress(txn).build();

        return new UserIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * The account id is taken from the fully qualified uid, so no separate account argument is
     * needed. The key is active, its last use is set to now, and it expires per
     * getExpiryTimeInMilliSecs.
     */
    CLDBS3ServerProto.CLDBS3CredsRow getRowForNewPermKeyTxn(UserIdRow uidRow) {
        int accountId = S3ServerUtil.getAccountIdFromFQId(uidRow.getUid());
        String domainName = accountMgr.getDomainName(accountId);

        CLDBS3ServerProto.UserTxnInProgress txn = uidRow.getInProgressTxn();
        String accessKey = txn.getAddKey().getAccessKey();
        String secretKey = txn.getAddKey().getSecretKey();
        CLDBS3ServerProto.CLDBS3CredsRow onDiskCredsRow = CLDBS3ServerProto.CLDBS3CredsRow.newBuilder()
                .setAccessKey(accessKey).setSecretKey(secretKey).setUserId(uidRow.getUid()).setDomainName(domainName)
                .setExpTime(getExpiryTimeInMilliSecs()).setIsActive(true).setLastUsedTime(System.currentTimeMillis())
                .build();

        return onDiskCredsRow;
    }

    // Adding 100 years to current time.
    long getExpiryTimeInMilliSecs() {
        // 365L × 100 × 86400 × 1000 is 3,153,600,000,000 ms, added to now. The L suffix keeps the
        // product in long arithmetic; int arithmetic would overflow.
        return System.currentTimeMillis() + 365L * 100 * 86400 * 1000;
    }

    /**
     * Expiry is now plus expDurInMillis, so a duration of 3,600,000 gives a key valid for one
     * hour. isTmpKey marks it as temporary.
     */
    CLDBS3ServerProto.CLDBS3CredsRow getRowForNewTempKeyTxn(int accountId, long uid,
            CLDBS3ServerProto.S3KeyPair keyPair, long expDurInMillis) {
        String domainName = accountMgr.getDomainName(accountId);
        long validity = System.currentTimeMillis() + expDurInMillis;

        CLDBS3ServerProto.CLDBS3CredsRow onDiskCredsRow = CLDBS3ServerProto.CLDBS3CredsRow.newBuilder()
                .setAccessKey(keyPair.getAccessKey()).setSecretKey(keyPair.getSecretKey()).setUserId(uid)
                .setDomainName(domainName).setExpTime(validity).setIsActive(true).setIsTmpKey(true)
                .setLastUsedTime(System.currentTimeMillis()).build();

        return onDiskCredsRow;
    }

    /**
     * Merges the pending key into the record's key set and deletes the transaction column in the
     * same put. Going through a set means a replayed confirm adds no duplicate, but the stored key
     * order is not kept.
     */
    static UserIdRow getRowForAddKeyConfirm(UserIdRow inRow) {
        Set<String> accessKeys = new HashSet<>(inRow.getAccessKeys());
        accessKeys.add(inRow.getInProgressTxn().getAddKey().getAccessKey());

        iam.IAMUserRecord newUserRecord = iam.IAMUserRecord.newBuilder(inRow.getUserRecord()).clearAccessKeys()
                .addAllAccessKeys(accessKeys).build();
        CLDBS3ServerProto.CLDBS3UserIdRow newRow = CLDBS3ServerProto.CLDBS3UserIdRow
                .newBuilder(inRow.getOnDiskRow()).setUInfo(newUserRecord).build();

        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_UINFO);
        HashSet<String> delColumns = new HashSet<>();
        delColumns.add(UID_COLUMN_TXN_IN_PROGRESS);

        return new UserIdRow(newRow, putColumns, delColumns);
    }

    /**
     * Records the access key as a pending delete-key transaction, which replayUserIdTableTxn can
     * finish after a restart.
     */
    static UserIdRow getTxnForPermKeyDelete(UserIdRow inRow, String accessKey) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_TXN_IN_PROGRESS);
        HashSet<String> delColumns = new HashSet<>();

        CLDBS3ServerProto.UserTxnInProgress txn = CLDBS3ServerProto.UserTxnInProgress.newBuilder().setDelKey(accessKey)
                .build();
        CLDBS3ServerProto.CLDBS3UserIdRow onDiskRow = inRow.getOnDiskRow();
        CLDBS3ServerProto.CLDBS3UserIdRow newOnDiskRow = CLDBS3ServerProto.CLDBS3UserIdRow.newBuilder(onDiskRow)
                .setTxnInProgress(txn).build();

        return new UserIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * Only the access key is set, which is what identifies the credentials row to remove.
     */
    CLDBS3ServerProto.CLDBS3CredsRow getRowForDelPermKeyTxn(UserIdRow uidRow) {
        CLDBS3ServerProto.UserTxnInProgress txn = uidRow.getInProgressTxn();

        CLDBS3ServerProto.CLDBS3CredsRow onDiskCredsRow = CLDBS3ServerProto.CLDBS3CredsRow.newBuilder()
                .setAccessKey(txn.getDelKey()).build();

        return onDiskCredsRow;
    }

    /**
     * Removing a key that is already absent leaves the set unchanged, so this confirm is also safe
     * to repeat. It deletes the transaction column along with the update.
     */
    static UserIdRow getRowForDelKeyConfirm(UserIdRow inRow) {
        Set<String> accessKeys = new HashSet<>(inRow.getAccessKeys());
        accessKeys.remove(inRow.getInProgressTxn().getDelKey());

        iam.IAMUserRecord newUserRecord = iam.IAMUserRecord.newBuilder(inRow.getUserRecord()).clearAccessKeys()
                .addAllAccessKeys(accessKeys).build();

        CLDBS3ServerProto.CLDBS3UserIdRow newRow = CLDBS3ServerProto.CLDBS3UserIdRow
                .newBuilder(inRow.getOnDiskRow()).setUInfo(newUserRecord).build();

        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_UINFO);
        HashSet<String> delColumns = new HashSet<>();
        delColumns.add(UID_COLUMN_TXN_IN_PROGRESS);

        return new UserIdRow(newRow, putColumns, delColumns);
    }

    /**
     * Changes only the record's active flag; keys, groups and policies carry over from inRow.
     */
    static UserIdRow getRowForMarkActive(UserIdRow inRow, boolean isActive) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_UINFO);
        HashSet<String> delColumns = new HashSet<>();

        iam.IAMUserRecord updatedRecord = iam.IAMUserRecord.newBuilder(inRow.getUserRecord()).setIsActive(isActive)
                .build();

        CLDBS3ServerProto.CLDBS3UserIdRow newOnDiskRow = CLDBS3ServerProto.CLDBS3UserIdRow
                .newBuilder(inRow.getOnDiskRow()).setUInfo(updatedRecord).build();

        return new UserIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * Attaching a policy id that is already present adds no duplicate, because the ids pass
     * through a set.
     */
    static UserIdRow getRowForPolicyAttach(UserIdRow inRow, int policyId) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_UINFO);
        HashSet<String> delColumns = new HashSet<>();

        HashSet<Integer> policies = new HashSet<>(inRow.getPolicies());
        policies.add(policyId);

        iam.IAMUserRecord updatedRecord = iam.IAMUserRecord.newBuilder(inRow.getUserRecord()).clearPolicyIds()
                .addAllPolicyIds(policies).build();

        CLDBS3ServerProto.CLDBS3UserIdRow newOnDiskRow = CLDBS3ServerProto.CLDBS3UserIdRow
                .newBuilder(inRow.getOnDiskRow()).setUInfo(updatedRecord).build();

        return new UserIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * Detaching an id that is not attached leaves the policy list unchanged.
     */
    static UserIdRow getRowForPolicyDetach(UserIdRow inRow, int policyId) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_UINFO);
        HashSet<String> delColumns = new HashSet<>();

        HashSet<Integer> policies = new HashSet<>(inRow.getPolicies());
        policies.remove(policyId);

        iam.IAMUserRecord updatedRecord = iam.IAMUserRecord.newBuilder(inRow.getUserRecord()).clearPolicyIds()
                .addAllPolicyIds(policies).build();

        CLDBS3ServerProto.CLDBS3UserIdRow newOnDiskRow = CLDBS3ServerProto.CLDBS3UserIdRow
                .newBuilder(inRow.getOnDiskRow()).setUInfo(updatedRecord).build();

        return new UserIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * Builds a bare active record holding only the name, for the given uid, with no groups, keys
     * or policies.
     */
    static UserIdRow getUidRowForCrossAccount(long uid, String userName) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_UINFO);
        HashSet<String> delColumns = new HashSet<>();

        iam.IAMUserRecord uInfo = iam.IAMUserRecord.newBuilder().setName(userName).setIsActive(true).build();

        CLDBS3ServerProto.CLDBS3UserIdRow val = CLDBS3ServerProto.CLDBS3UserIdRow.newBuilder().setUserId(uid)
                .setUInfo(uInfo).build();

        return new UserIdRow(val, putColumns, delColumns);
    }

    /**
     * Add and delete group ids go into one pending transaction, so replay handles both together
     * through executeGroupModifyTxn.
     */
    static UserIdRow getTxnUpdateGroup(UserIdRow inRow, Set<Long> addGroups, Set<Long> removeGroups) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_TXN_IN_PROGRESS);
        HashSet<String> delColumns = new HashSet<>();

        CLDBS3ServerProto.UserTxnInProgress txn = CLDBS3ServerProto.UserTxnInProgress.newBuilder()
                .addAllAddGroup(addGroups).addAllDelGroup(removeGroups).build();

        CLDBS3ServerProto.CLDBS3UserIdRow onDiskRow = inRow.getOnDiskRow();
        CLDBS3ServerProto.CLDBS3UserIdRow newOnDiskRow = CLDBS3ServerProto.CLDBS3UserIdRow.newBuilder(onDiskRow)
                .setTxnInProgress(txn).build();

        return new UserIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * Adds are applied before removes, so an id in both sets ends up absent. Example: existing
     * {1,2}, add {3}, remove {2} gives {1,3}. Only the ids the caller marks successful are
     * applied.
     */
    static UserIdRow getRowUpdateGroupConfirm(UserIdRow inRow, Set<Long> successfulAdd, Set<Long> successfulRemove) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_UINFO);
        HashSet<String> delColumns = new HashSet<>();
        delColumns.add(UID_COLUMN_TXN_IN_PROGRESS);

        Set<Long> existingGroups = new HashSet<>(inRow.getGroups());
        existingGroups.addAll(successfulAdd);
        existingGroups.removeAll(successfulRemove);

        iam.IAMUserRecord updatedRecord = iam.IAMUserRecord.newBuilder(inRow.getUserRecord()).clearGids()
                .addAllGids(existingGroups).build();

        CLDBS3ServerProto.CLDBS3UserIdRow newOnDiskRow = CLDBS3ServerProto.CLDBS3UserIdRow
                .newBuilder(inRow.getOnDiskRow()).setUInfo(updatedRecord).build();

        return new UserIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * Sets only the delete flag. getUidTableTxn collects rows carrying it, and finalizeAccount
     * finishes the removal on restart.
     */
    static UserIdRow getUidRowForUserRemoveTxn(UserIdRow uidRow) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_DELETE_IN_PROGRESS);
        HashSet<String> delColumns = new HashSet<>();

        CLDBS3ServerProto.CLDBS3UserIdRow txnRow = CLDBS3ServerProto.CLDBS3UserIdRow.newBuilder(uidRow.getOnDiskRow())
                .setDeleteInProgress(true).build();

        return new UserIdRow(txnRow, putColumns, delColumns);
    }

    /**
     * Bumps the account's user version through the account manager; any failure comes back in
     * status.
     */
    void updateUserVersion(int accountId, S3Status status) {
        S3AccountVersionUpdateRequest req = new S3AccountVersionUpdateRequest(accountId);
        req.updateUserVersions();
        accountMgr.updateVersion(req, status);
        return;
    }

    /**
     * The credentials version is bumped only if the user version update left status 0.
     */
    void updateUserCredsVersion(int accountId, S3Status status) {
        updateUserVersion(accountId, status);
        if (status.getStatus() != 0) {
            return;
        }
        credsMgr.updateVersion(status);
    }

    /**
     * Bumps user and group versions in one request, so both change or the status reports the
     * failure.
     */
    void updateUserGroupVersion(int accountId, S3Status status) {
        S3AccountVersionUpdateRequest req = new S3AccountVersionUpdateRequest(accountId);
        req.updateUserVersions().updateGroupVersions();
        accountMgr.updateVersion(req, status);
    }

    /**
     * Throws NullPointerException if the account was never added, because the holder lookup
     * returns null. The cast matches the String key type given to addTable.
     */
    @SuppressWarnings("unchecked")
    private TableInfoInMemory<String> getUserNameTable(int accountId) {
        return (TableInfoInMemory<String>) accountToTableMap.get(accountId).getTableName(USER_NAME_TO_ID_TABLE_NAME);
    }

    /**
     * Same lookup for the id table, which addAccount registers with Long keys.
     */
    @SuppressWarnings("unchecked")
    private TableInfoInMemory<Long> getUserIdTable(int accountId) {
        return (TableInfoInMemory<Long>) accountToTableMap.get(accountId).getTableName(USER_TABLE_NAME);
    }

    /**
     * Replaces the record's group ids with the given set; every other field is kept.
     */
    static UserIdRow getRowForLdapRefresh(UserIdRow inRow, Set<Long> gids) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(UID_COLUMN_UINFO);
        HashSet<String> delColumns = new HashSet<>();

        iam.IAMUserRecord updatedRecord = inRow.getUserRecord().toBuilder().clearGids().addAllGids(gids).build();

        CLDBS3ServerProto.CLDBS3UserIdRow newOnDiskRow = inRow.getOnDiskRow().toBuilder().setUInfo(updatedRecord)
                .build();

        return new UserIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * Returns the confirmed names in scan order. If the scanner cannot be created or a read throws
     * IOException, it returns null with status 5. On success the status is left untouched.
     */
    List<String> getValidAccountUsers(int accountId, S3Status status) {
        List<String> userNames = new ArrayList<>();
        int maxuId = 0;
        S3ServerDbScanner uNameScanner = null;

        try {
            uNameScanner = dbStore.GetScanner(getUserNameTable(accountId).getDbUtilObj());
        } catch (Exception e) {
            String msg = "Exception while getting scanner for userName table.";
            LOG.error(msg, e);
            status.setStatus(5);
            status.setMsg(msg);
            return null;
        }

        try {
            MapRDbKeyValue result;
            while ((result = uNameScanner.GetNext(false)) != null) {
                Map<String, byte[]> valueMap = result.getValueMap();
                if (valueMap == null || valueMap.size() == 0) {
                    LOG.debug("empty value map in uname table");
                    continue;
                }

                String uName = S3ServerDbStore.getAsciiStringFromBytes(result.getKey());
                UserNameRow unRow = parseUserNameRow(uName, valueMap);
                // Rows that are not valid are excluded, so names with unconfirmed creates are not
                // listed.
                if (!unRow.isValid()) {
                    continue;
                }

                userNames.add(uName);
            }

            return userNames;
        } catch (IOException e) {
            String msg = "Exception while reading from userName table.";
            LOG.error(msg, e);
            status.setStatus(5);
            status.setMsg(msg);
            return null;
        }
    }

    /**
     * Scans every id row and deletes each stored access key through the user manager. At the first
     * failure it logs and returns, so keys on later rows and later keys of that user remain. Other
     * exceptions propagate.
     */
    public void purgeAllUserPermKeys(int accountId, S3Status status) throws Exception {
        S3ServerDbScanner uidScanner = S3ServerDbStore.getInstance()
                .GetScanner(getUserIdTable(accountId).getDbUtilObj());
        MapRDbKeyValue result;
        while ((result = uidScanner.GetNext(false)) != null) {
            Map<String, byte[]> valueMap = result.getValueMap();
            if (valueMap == null || valueMap.size() == 0) {
                LOG.debug("empty value map in uid table");
                continue;
            }

            long uId = S3ServerDbStore.getLongFromBytes(result.getKey());
            UserIdRow uIdRow = parseUserIdRow(uId, valueMap);

            List<String> accessKeys = uIdRow.getAccessKeys();
            for (String accessKey : accessKeys) {
                usrMgr.delPermKey(accountId, uId, accessKey, status);
                if (status.getStatus() != 0) {
                    LOG.error("Error purging keys for user {}", uId);
                    return;
                }
            }
        }
    }
}

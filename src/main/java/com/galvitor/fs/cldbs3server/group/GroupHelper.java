/*
 * Manages per-account IAM group storage in two tables: one maps a group name to a fully-qualified
 * group id, and one maps that id to the group record. An in-memory, case-insensitive set of names
 * in use is kept alongside. addAccount registers both tables and an empty name set.
 * finalizeAccount then scans both tables, fills the name set, reports the highest group id to the
 * account manager, and replays unfinished delete and create transactions through the group
 * manager. The fetch, put and delete methods read or write single rows. The static builders return
 * rows carrying explicit put and delete column sets for each step of a group change. init must run
 * before any method that uses the account or group manager.
 */
package com.galvitor.fs.cldbs3server.group;

import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldbs3server.S3LdapInfoManager;
import com.galvitor.fs.cldbs3server.S3Principal;
import com.galvitor.fs.cldbs3server.S3ServerUtil;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.cldbs3server.account.S3AccountVersionUpdateRequest;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.cldbs3server.store.S3ServerDbScanner;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.cldbs3server.store.StoreHolder;
import com.galvitor.fs.cldbs3server.store.TableInfoInMemory;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.iam;
import com.galvitor.fs.proto.iamconstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class GroupHelper {
    private static final Logger LOG = LogManager.getLogger(GroupHelper.class);
    /**
     * Table keyed by the long fully-qualified group id; addAccount registers it with Long keys.
     */
    static final String GROUP_TABLE_NAME =  iamconstants.IAMDefaults.getDefaultInstance().getGroupsTable();
    /**
     * Table keyed by group name; addAccount registers it with String keys.
     */
    static final String GROUP_NAME_TO_ID_TABLE_NAME =  iamconstants.IAMDefaults.getDefaultInstance().getGroupsNameToIdMap();

    //create group name table columns
    static final String GN_COLUMN_GID = iamconstants.GroupNameTableCols.getDefaultInstance().getGId();
    static final String GN_COLUMN_IS_VALID = iamconstants.GroupNameTableCols.getDefaultInstance().getIsValid();
    /**
     * Set to true by the create-transaction row and deleted by the confirm row, so a name row that
     * still has it marks a create that never finished.
     */
    static final String GN_COLUMN_IN_PROGRESS = iamconstants.GroupNameTableCols.getDefaultInstance().getInProgress();

    // group id table columns
    static final String GID_COLUMN_GINFO = iamconstants.GroupIdTableCols.getDefaultInstance().getGInfo();
    /**
     * Set by getGidRowForGroupRemoveTxn; finalizeAccount replays every gid row that carries it as
     * true.
     */
    static final String GID_COLUMN_DELETE_IN_PROGRESS = iamconstants.GroupIdTableCols.getDefaultInstance().getDeleteInProgress();

    private S3ServerDbStore dbStore;
    /**
     * Every table accessor looks up the account here, so using an account that addAccount never
     * registered ends in a NullPointerException.
     */
    private Map<Integer, StoreHolder> accountToTableMap = new HashMap<>();
    /**
     * Each set uses CASE_INSENSITIVE_ORDER, so names that differ only in letter case count as the
     * same name.
     */
    private Map<Integer, Set<String>> accountToGnameMap = new HashMap<>();
    private static GroupHelper s_instance = null;
    private S3AccountManager accountMgr;
    private S3GroupManager grpMgr;
    private S3LdapInfoManager ldapInfoMgr = S3LdapInfoManager.getInstance();

    /**
     * The second null check inside the lock keeps racing first callers from each constructing an
     * instance.
     */
    static GroupHelper getInstance() throws Exception {
        if (s_instance == null ) {
            synchronized (GroupHelper.class) {
                if (s_instance == null ) {
                    s_instance = new GroupHelper();
                }
            }
        }
        return s_instance;
    }

    /**
     * Only the store is fetched here; the manager references stay null until init runs.
     */
    public GroupHelper() throws Exception {
        dbStore = S3ServerDbStore.getInstance();
    }

    /**
     * Always returns true; it must run before finalizeAccount or the validation methods, which
     * dereference accountMgr and grpMgr.
     */
    public boolean init() throws Exception {
        accountMgr = S3AccountManager.getInstance();
        grpMgr = S3GroupManager.getInstance();
        return true;
    }

    /**
     * Calling this again for the same account replaces both the table holder and the name set,
     * dropping any cached names; an exception is logged and turned into false.
     */
    boolean addAccount(int accountId, String pathPefix) throws Exception {
        try {
            StoreHolder grpStore = new StoreHolder();
            accountToGnameMap.put(accountId, new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
            grpStore.addTable(GROUP_NAME_TO_ID_TABLE_NAME, String.class, pathPefix);
            grpStore.addTable(GROUP_TABLE_NAME, Long.class, pathPefix);
            accountToTableMap.put(accountId, grpStore);
            return true; 
        } catch(Exception e) {
            LOG.error("Exception while inserting account {} into GroupManagerMap", accountId);
            LOG.debug("Exception", e);
            return false;
        } 
    }

    void removeAccount(int accountId, S3Status status) {
        status.resetStatus();
        accountToTableMap.remove(accountId);
    }
 
    /**
     * Both scans must succeed before anything is changed. Deletes are replayed before creates, and
     * the first failure returns false, leaving later transactions unapplied. Example: if the gid
     * table's highest local id is 7 but a name row already references 9 because its gid row was
     * never written, setMaxGid receives 9.
     */
    boolean finalizeAccount(int accountId) throws Exception {
        S3Status status = new S3Status();
        GroupIdPendingTxn gidTableTxn = getGidTableTxn(accountId, status);
        if (status.getStatus() != 0) { return false; }
        GroupNamePendingTxn gnTableTxn = getGroupNameTableTxn(accountId, status);
        if (status.getStatus() != 0) { return false; }

        // The cache is filled before replay, so names whose create is still pending already count
        // as in use.
        addToGroupNameCache(accountId, gnTableTxn.getGnamesInUse());
        int maxGid = Math.max(gidTableTxn.getMaxGid(), gnTableTxn.getMaxGid());
        accountMgr.setMaxGid(accountId, maxGid , status);
        if (status.getStatus() != 0) {
            LOG.error("User setMaxGid failed for account: " + accountId + " status: " + status);
            return false;
        }

        for (GroupIdRow deletedTxn : gidTableTxn.getDeleteTxns()) {
            grpMgr.executeGroupRemoveTxn(accountId, deletedTxn, status);
            if (status.getStatus() != 0) {
                LOG.error("Group remove Txn failed for account: " + accountId + " status: " + status + " row: " + deletedTxn);
                return false;
            }
        }

        for (GroupNameRow createTxn : gnTableTxn.getCreateTxns()) {
            grpMgr.executeGroupCreateTxn(accountId, createTxn, status);
            if (status.getStatus() != 0) {
                LOG.error("Group create Txn failed for account: " + accountId + " status: " + status + " row: " + createTxn);
                return false;
            }
        }


       return true;
    }

    /**
     * Walks every gid-table row, skipping rows with no columns. The key is decoded as a
     * fully-qualified id, and only its local part feeds the maximum. Rows flagged
     * delete-in-progress are collected for replay.
     */
    private GroupIdPendingTxn getGidTableTxn(int accountId, S3Status status)
            throws Exception {
        status.resetStatus();
        GroupIdPendingTxn gidPendingTxns = new GroupIdPendingTxn();
        int maxGid = 0;
        long gId;
        Map<String, byte[]> valueMap;

        MapRDbKeyValue result;
        S3ServerDbScanner gidScanner = dbStore.GetScanner(getGroupIdTable(accountId).getDbUtilObj());
        while ((result = gidScanner.GetNext(false)) != null) {
            valueMap = result.getValueMap();
            if (valueMap == null || valueMap.size() == 0) {
                LOG.debug("empty value map in gid table");
                continue;
            }
            gId = S3ServerDbStore.getLongFromBytes(result.getKey());
            maxGid = Math.max(maxGid, S3ServerUtil.getPrincipalIdFromFQId(gId));
            GroupIdRow gRow = parseGroupIdRow(gId, valueMap);
            // A row whose delete-in-progress column is absent parses as false and is not
            // collected.
            if (gRow.isDeleteInProgress()) { gidPendingTxns.addDeleteTxns(gRow); }
        }
        gidPendingTxns.setMaxGid(maxGid);
        return gidPendingTxns;
    }

    /**
     * Walks every name-table row, skipping rows with no columns. Each remaining name is recorded
     * as in use whether or not it is valid yet, and rows still flagged in progress are collected
     * as creates to replay.
     */
    private GroupNamePendingTxn getGroupNameTableTxn(int accountId, S3Status status)
            throws Exception {
        status.resetStatus();
        GroupNamePendingTxn gNamePendingTxns = new GroupNamePendingTxn();
        int maxGid = 0;
        Map<String, byte[]> valueMap;
        String gName;

        MapRDbKeyValue result;
        S3ServerDbScanner gNameScanner = dbStore.GetScanner(getGroupNameTable(accountId).getDbUtilObj());
        while ((result = gNameScanner.GetNext(false)) != null) {
            valueMap = result.getValueMap();
            if (valueMap == null || valueMap.size() == 0) {
                LOG.debug("empty value map in gname table");
                continue;
            }
            gName = S3ServerDbStore.getAsciiStringFromBytes(result.getKey());
            GroupNameRow gnRow = parseGroupNameRow(gName, valueMap);
            // The name row stores the fully-qualified id, so the local part is taken before it is
            // compared with the running maximum.
            int gId = S3ServerUtil.getPrincipalIdFromFQId(gnRow.getGid());
            maxGid = Math.max(maxGid, gId);
            if (gnRow.isTxnInProgress()) { gNamePendingTxns.addCreateTxns(gnRow);}
            gNamePendingTxns.addToGnamesInUse(gName);
        }
        gNamePendingTxns.setMaxGid(maxGid);
        return gNamePendingTxns;
    }

    void addToGroupNameCache(int accountId, String groupName) {
        List<String> groupNames = new ArrayList<>();
        groupNames.add(groupName);
        addToGroupNameCache(accountId, groupNames);
    }

    /**
     * addAll on the case-insensitive set ignores a name already present in any letter case.
     */
    void addToGroupNameCache(int accountId, List<String> groupNames) {
        accountToGnameMap.get(accountId).addAll(groupNames);
    }

    void removeFromGroupCache(int accountId, String gName) {
        accountToGnameMap.get(accountId).remove(gName);
    }

    /**
     * Case-insensitive: once "Admins" is cached, "admins" is reported as in use.
     */
    boolean groupNameInUse(int accountId, String gName) {
        return accountToGnameMap.get(accountId).contains(gName);
    }

    /**
     * Locking is delegated to the in-memory table object; every lock here must be paired with
     * unlockGroupNameTable.
     */
    void lockGroupNameTable(int accountId) {
        getGroupNameTable(accountId).lockTable();
    }

    void unlockGroupNameTable(int accountId) {
        getGroupNameTable(accountId).unlockTable();
    }

    /**
     * Waiters are keyed by group name, and the matching wake-up call releases all waiters on that
     * name at once.
     */
    void addGroupNameTableWaiter(int accountId, String groupName) throws Exception {
       getGroupNameTable(accountId).addWaiter(groupName);
    }

    void wakeUpAllGroupNameTableWaiters(int accountId, String groupName) {
        getGroupNameTable(accountId).wakeupAllWaiter(groupName);
    }

    String toStringGroupNameTable(int accountId) {
        return getGroupNameTable(accountId).getTableName();
    }


    void lockGroupIdTable(int accountId) {
        getGroupIdTable(accountId).lockTable();
    }

    void unlockGroupIdTable(int accountId) {
        getGroupIdTable(accountId).unlockTable();
    }

    /**
     * The key is a group id despite the parameter name.
     */
    void addGroupIdTableWaiter(int accountId, long uid) throws Exception {
        getGroupIdTable(accountId).addWaiter(uid);
    }

    void wakeUpAllGroupIdTableWaiters(int accountId, long uid) {
        getGroupIdTable(accountId).wakeupAllWaiter(uid);
    }

    String toStringGroupIdTable(int accountId) {
        return getGroupIdTable(accountId).getTableName();
    }

    /**
     * Status is not reset on entry, so a successful read leaves whatever value the caller passed
     * in. A missing row sets status 2 and an exception sets status 5; both return null instead of
     * throwing.
     */
    GroupNameRow fetchGroupNameRow(int accountId, String groupName, S3Status status) {

        TableInfoInMemory<String> unTbl = getGroupNameTable(accountId);

        try {
            Map<String, byte[]> valueMap = dbStore.MultiColumnGet(unTbl.getDbUtilObj(),
                    S3ServerDbStore.getBytesFromAsciiString(groupName));
            if (valueMap == null || valueMap.isEmpty()) {
                status.setStatus(2);
                status.setMsg("Table: " + unTbl.getTableName() + " get groupname: " + groupName + " doesn't exist");
                return null;
            }
            return parseGroupNameRow(groupName, valueMap);
        } catch (Exception e) {
            status.setStatus(5);
            status.setMsg("Table: "+ unTbl.getTableName() + " get groupname: " + groupName + " hit Exception: " + e);
            return null;
        }
    }
    /**
     * The payload comes from the row's own put and delete column sets; a nonzero status from
     * building it stops the write. Store exceptions propagate.
     */
    void putGroupNameRow(int toAccountId, GroupNameRow row, S3Status status) throws Exception {
        MapRDbUtils dbUtilObj = this.getGroupNameTable(toAccountId).getDbUtilObj();
        S3DBPayload payload = row.getPutPayload(status);
        if ( status.getStatus() != 0) {return;}
        byte[] key = S3ServerDbStore.getBytesFromAsciiString(row.getGroupName());
        dbStore.Put(dbUtilObj, key, payload.getColumnsToPut(), payload.getColumnsToDelete());
    }

    /**
     * Removes the whole row by its ASCII-encoded name; store exceptions propagate.
     */
    void deleteGroupNameRow(int accountId, String groupName, S3Status status) throws Exception {
        status.resetStatus();
        MapRDbUtils dbUtilObj = this.getGroupNameTable(accountId).getDbUtilObj();
        byte[] key = S3ServerDbStore.getBytesFromAsciiString(groupName);
        dbStore.Delete(dbUtilObj, key);
    }

    /**
     * Unlike fetchGroupNameRow, status is cleared first, and both failure paths are also logged at
     * error level.
     */
    GroupIdRow fetchGroupIdRow(int toAccountId, long groupId, S3Status status) {

        status.setStatus(0);
        TableInfoInMemory<Long> uidTbl = getGroupIdTable(toAccountId);
        String msg;

        try {
            Map<String, byte[]> valueMap = dbStore.MultiColumnGet(uidTbl.getDbUtilObj(),
                    S3ServerDbStore.getBytesFromLong(groupId));

            if (valueMap == null || valueMap.isEmpty()) {
                msg = ("Table: " + uidTbl.getTableName() + " get groupid: " + groupId + " doesn't exist");
                status.setStatus(2);
                status.setMsg(msg);
                LOG.error(msg);
                return null;
            }
            return parseGroupIdRow(groupId, valueMap);
        } catch (Exception e) {
            msg = ("Table: " + uidTbl.getTableName() + " get groupid: " + groupId + " hit Exception: " + e);
            status.setStatus(5);
            status.setMsg(msg);
            LOG.error(msg);
            return null;
        }

    }

    void putGroupIdRow(int toAccountId, GroupIdRow row, S3Status status) throws Exception {
        MapRDbUtils dbUtilObj = this.getGroupIdTable(toAccountId).getDbUtilObj();
        S3DBPayload payload = row.getPutPayload(status);
        if ( status.getStatus() != 0) {return;}
        byte[] key = S3ServerDbStore.getBytesFromLong(row.getGid());
        dbStore.Put(dbUtilObj, key, payload.getColumnsToPut(), payload.getColumnsToDelete());
    }

    void deleteGroupIdRow(int accountId, long groupId, S3Status status) throws Exception {
        status.resetStatus();
        MapRDbUtils dbUtilObj = this.getGroupIdTable(accountId).getDbUtilObj();
        byte[] key = S3ServerDbStore.getBytesFromLong(groupId);
        dbStore.Delete(dbUtilObj, key);
    }

    /**
     * Empty columns are dropped first, so only columns with content reach the builder; an absent
     * flag keeps the protobuf default of false.
     */
    private GroupNameRow parseGroupNameRow(String groupName, Map<String, byte[]> valueMap) {
        S3ServerUtil.removeEmptyColumns(valueMap);

        CLDBS3ServerProto.CLDBS3GroupNameRow.Builder rowB = CLDBS3ServerProto.CLDBS3GroupNameRow.newBuilder();
        rowB.setGroupName(groupName);
        if (valueMap.containsKey(GN_COLUMN_GID)) {
            rowB.setGroupId(S3ServerDbStore.getLongFromBytes(valueMap.get(GN_COLUMN_GID)));
        }
        if (valueMap.containsKey(GN_COLUMN_IS_VALID)) {
            rowB.setIsValid(S3ServerDbStore.getBooleanFromBytes(valueMap.get(GN_COLUMN_IS_VALID)));
        }

        if (valueMap.get(GN_COLUMN_IN_PROGRESS) != null) { //may not exist
            rowB.setInProgress(S3ServerDbStore.getBooleanFromBytes(valueMap.get(GN_COLUMN_IN_PROGRESS)));
        }

        return new GroupNameRow(rowB.build());
    }

    /**
     * The group info column holds a serialized IAMGroupRecord; a parse failure throws out of here,
     * and fetchGroupIdRow turns it into status 5.
     */
    private GroupIdRow parseGroupIdRow(long groupId, Map<String, byte[]> valueMap)
            throws Exception {
        S3ServerUtil.removeEmptyColumns(valueMap);

        CLDBS3ServerProto.CLDBS3GroupIdRow.Builder rowB = CLDBS3ServerProto.CLDBS3GroupIdRow.newBuilder();
        rowB.setGroupId(groupId);
        if (valueMap.containsKey(GID_COLUMN_GINFO)) {
            rowB.setGInfo(iam.IAMGroupRecord.parseFrom(valueMap.get(GID_COLUMN_GINFO)));
        }

        if (valueMap.get(GID_COLUMN_DELETE_IN_PROGRESS) != null) { //may not exist
            rowB.setDeleteInProgress(S3ServerDbStore.getBooleanFromBytes(
                    valueMap.get(GID_COLUMN_DELETE_IN_PROGRESS)));
        }

        GroupIdRow gidRow = new GroupIdRow(rowB.build());
        // The guard skips building the dump string when debug logging is off.
        if (LOG.isDebugEnabled()) { LOG.debug("parsedGID Row: {}", gidRow.dump());}
       

        return gidRow;
    }

    /**
     * A SecurityException from the LDAP lookup is treated as "group not found": status 2 is set
     * and Integer.MIN_VALUE is returned as the no-id result.
     */
    int getLdapGroupId(String groupName, S3Status status) {
        status.resetStatus();
        try {
            return ldapInfoMgr.getLdapGroupId(groupName);
        } catch (SecurityException e) {
            String msg = "Group: " + groupName +" doesn't exist";
            LOG.error(msg);
            status.setMsg(msg);
            status.setStatus(2);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Three checks run in order: the group must resolve in LDAP, its id must match gid, and the
     * account must be an LDAP account. Any failure sets status 22 and returns false. Example: gid
     * 1005 against an LDAP id of 1007 fails the second check.
     */
    boolean isValidLdapGroupRequest(String groupName, int gid, String domainName, String accountName,
                                   S3Status status) {
        int ldapGid = getLdapGroupId(groupName, status);
        if (status.getStatus() != 0) {
            String msg = status.getMsg();
            LOG.error(msg);
            // The lookup's message is kept, but its status code is replaced by 22.
            status.setStatus(22);
            return false;
        }
        if (gid != ldapGid) {
            status.setMsg("Mismatch LDAP groupId groupname: " + groupName + " gid: " + gid + " ldapUid: " + ldapGid);
            status.setStatus(22);
            return false;
        }
        if (!accountMgr.isLDAPAccount(domainName, accountName)) {
            status.setMsg("Invalid account name: " + accountName + " for ldap group " + groupName);
            status.setStatus(22);
            return false;
        }
        return true;
    }

    /**
     * The name and gid are used only in the message; the request is rejected only when the account
     * is an LDAP account, and success leaves status untouched.
     */
    boolean isValidNonLdapRequest(String groupName, int gid, String domainName, String accountName,
                                  S3Status status) {
        if (accountMgr.isLDAPAccount(domainName, accountName)) {
            status.setMsg("Invalid account name: " + accountName + " for non-ldap group " + groupName);
            status.setStatus(22);
            return false;
        }
        return true;
    }

    /**
     * Builds the first row of a create: the name maps to the fully-qualified id with isValid false
     * and inProgress true, and all three columns are written. finalizeAccount replays such rows
     * while inProgress is still present.
     */
    static GroupNameRow getTxnRowForGroupCreate(S3Principal group) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(GN_COLUMN_GID);
        putColumns.add(GN_COLUMN_IS_VALID);
        putColumns.add(GN_COLUMN_IN_PROGRESS);

        HashSet<String> delColumns = new HashSet<>();

        // getFQId folds the account id into the group id; the scans reverse this with
        // getPrincipalIdFromFQId.
        long fqGid = S3ServerUtil.getFQId(group.getAccountId(), group.getId());

        CLDBS3ServerProto.CLDBS3GroupNameRow rowVal = CLDBS3ServerProto.CLDBS3GroupNameRow.newBuilder()
                .setGroupName(group.getName())
                .setGroupId(fqGid)
                .setIsValid(false)
                .setInProgress(true)
                .build();
        return new GroupNameRow(rowVal, putColumns, delColumns);
    }

    /**
     * Builds the gid row for a new group: an active record holding the name and the given members.
     * Only the group info column is written.
     */
    static GroupIdRow getGidRowForGroupCreate(GroupNameRow gnRow, Set<Long> fqUids) {

        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(GID_COLUMN_GINFO);

        HashSet<String> delColumns = new HashSet<>();


        iam.IAMGroupRecord gInfo = iam.IAMGroupRecord.newBuilder().
                setName(gnRow.getGroupName()).
                addAllUsers(fqUids).
                setIsActive(true).
                build();
        CLDBS3ServerProto.CLDBS3GroupIdRow val = CLDBS3ServerProto.CLDBS3GroupIdRow.newBuilder()
                .setGroupId(gnRow.getGid())
                .setGInfo(gInfo)
                .build();
        return new GroupIdRow(val, putColumns, delColumns);
    }

    /**
     * Copies the stored row with isValid set to true, writing only isValid and deleting the
     * inProgress column so the row is no longer treated as a pending create.
     */
    static GroupNameRow getRowForGroupCreateConfirm(GroupNameRow inRow) {

        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(GN_COLUMN_IS_VALID);

        HashSet<String> delColumns = new HashSet<>();
        delColumns.add(GN_COLUMN_IN_PROGRESS);

        CLDBS3ServerProto.CLDBS3GroupNameRow newVal =
                CLDBS3ServerProto.CLDBS3GroupNameRow.newBuilder(inRow.getOnDiskRow()).setIsValid(true).build();

        return new GroupNameRow(newVal, putColumns, delColumns);
    }

    /**
     * Existing policy ids plus the new one go through a HashSet, so attaching an id already
     * present changes nothing. The rewritten list follows set iteration order, not the original
     * order.
     */
    static GroupIdRow getRowForPolicyAttach(GroupIdRow inRow, int policyId) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(GID_COLUMN_GINFO);

        HashSet<String> delColumns = new HashSet<>();

        Set<Integer> policies = new HashSet<>(inRow.getPolicies());
        policies.add(policyId);

        iam.IAMGroupRecord updatedRecord = iam.IAMGroupRecord.newBuilder(inRow.getGroupRecord()).
                clearPolicyIds().
                addAllPolicyIds(policies).
                build();

        CLDBS3ServerProto.CLDBS3GroupIdRow newOnDiskRow = CLDBS3ServerProto.CLDBS3GroupIdRow.newBuilder(
                inRow.getOnDiskRow()).setGInfo(updatedRecord).build();
        return new GroupIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * Removing an id that is not attached leaves the list unchanged, but the record is still
     * rewritten.
     */
    static GroupIdRow getRowForPolicyDetach(GroupIdRow inRow, int policyId) {

        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(GID_COLUMN_GINFO);

        HashSet<String> delColumns = new HashSet<>();

        Set<Integer> policies = new HashSet<>(inRow.getPolicies());
        policies.remove(policyId);

        iam.IAMGroupRecord updatedRecord = iam.IAMGroupRecord.newBuilder(inRow.getGroupRecord()).
                clearPolicyIds().
                addAllPolicyIds(policies).
                build();

        CLDBS3ServerProto.CLDBS3GroupIdRow newOnDiskRow = CLDBS3ServerProto.CLDBS3GroupIdRow.newBuilder(
                inRow.getOnDiskRow()).setGInfo(updatedRecord).build();
        return new GroupIdRow(newOnDiskRow, putColumns, delColumns);

    }

    /**
     * The record carries only the name; users and the active flag are left at their defaults.
     */
    static GroupIdRow getGidRowForCrossAccount(long gid, String groupName) {

        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(GID_COLUMN_GINFO);

        HashSet<String> delColumns = new HashSet<>();


        iam.IAMGroupRecord gInfo = iam.IAMGroupRecord.newBuilder().
                setName(groupName).
                build();
        CLDBS3ServerProto.CLDBS3GroupIdRow val = CLDBS3ServerProto.CLDBS3GroupIdRow.newBuilder()
                .setGroupId(gid)
                .setGInfo(gInfo)
                .build();
        return new GroupIdRow(val, putColumns, delColumns);
    }

    /**
     * Same set-based rewrite as the policy builders, applied to member ids; adding a member who is
     * already present is a no-op on the contents.
     */
    static GroupIdRow getRowForUserAdd(GroupIdRow inRow, long userId) {

        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(GID_COLUMN_GINFO);

        HashSet<String> delColumns = new HashSet<>();

        Set<Long> users = new HashSet<>(inRow.getUsers());
        users.add(userId);

        iam.IAMGroupRecord updatedRecord = iam.IAMGroupRecord.newBuilder(inRow.getGroupRecord()).
                clearUsers().
                addAllUsers(users).
                build();
        CLDBS3ServerProto.CLDBS3GroupIdRow newOnDiskRow = CLDBS3ServerProto.CLDBS3GroupIdRow.newBuilder(
                inRow.getOnDiskRow()).setGInfo(updatedRecord).build();
        return new GroupIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * Removing an id that is not a member leaves the member list unchanged.
     */
    static GroupIdRow getRowForUserRemove(GroupIdRow inRow, long userId) {

        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(GID_COLUMN_GINFO);

        HashSet<String> delColumns = new HashSet<>();

        Set<Long> users = new HashSet<>(inRow.getUsers());
        users.remove(userId);

        iam.IAMGroupRecord updatedRecord = iam.IAMGroupRecord.newBuilder(inRow.getGroupRecord()).
                clearUsers().
                addAllUsers(users).
                build();

        CLDBS3ServerProto.CLDBS3GroupIdRow newOnDiskRow = CLDBS3ServerProto.CLDBS3GroupIdRow.newBuilder(
                inRow.getOnDiskRow()).setGInfo(updatedRecord).build();
        return new GroupIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * Only the delete-in-progress column is written, leaving the group info untouched; a stored
     * row with this flag is replayed by finalizeAccount.
     */
    static GroupIdRow getGidRowForGroupRemoveTxn(GroupIdRow gidRow) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(GID_COLUMN_DELETE_IN_PROGRESS);
        HashSet<String> delColumns = new HashSet<>();
        CLDBS3ServerProto.CLDBS3GroupIdRow txnRow =
                CLDBS3ServerProto.CLDBS3GroupIdRow.newBuilder(gidRow.getOnDiskRow()).setDeleteInProgress(true).build();
        return new GroupIdRow(txnRow, putColumns, delColumns);
    }

    /**
     * Bumps the account's group versions through the account manager; the outcome is reported only
     * through status.
     */
    void updateGroupVersion(int accountId, S3Status status) {
        // Update group version using accountMgr
        S3AccountVersionUpdateRequest req = new S3AccountVersionUpdateRequest(accountId);
        req.updateGroupVersions();
        accountMgr.updateVersion(req, status);
    }


    /**
     * The unchecked cast relies on addAccount having registered this table with String keys.
     */
    private TableInfoInMemory<String> getGroupNameTable(int accountId) {
        return (TableInfoInMemory<String>) accountToTableMap.get(accountId).getTableName(GROUP_NAME_TO_ID_TABLE_NAME);
    }

    /**
     * The unchecked cast relies on addAccount having registered this table with Long keys.
     */
    private TableInfoInMemory<Long> getGroupIdTable(int accountId) {
        return (TableInfoInMemory<Long>) accountToTableMap.get(accountId).getTableName(GROUP_TABLE_NAME);
    }
}

/*
 * Keeps each account's IAM policies in two key-value tables and offers row-level access,
 * transaction row builders and startup recovery over them. One table is keyed by policy name as
 * ASCII bytes and the other by integer policy id. Each account gets a StoreHolder and a
 * case-insensitive set of names in use; addAccount must run before any other per-account call,
 * because the lookups dereference the map entry without a null check. finalizeAccount scans both
 * tables to rebuild the name set and the max id, then replays pending delete, attach/detach and
 * create transactions through S3PolicyManager. The static builders return rows that carry their
 * own put and delete column sets, which putPolicyIdRow and putPolicyNameRow turn into one store
 * write.
 */
package com.galvitor.fs.cldbs3server.policy;

import com.google.protobuf.ByteString;
import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldbs3server.S3ServerUtil;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.cldbs3server.account.S3AccountVersionUpdateRequest;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.cldbs3server.store.S3ServerDbScanner;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.cldbs3server.store.StoreHolder;
import com.galvitor.fs.cldbs3server.store.TableInfoInMemory;
import com.galvitor.fs.proto.CLDBS3ServerProto.CLDBS3PolicyIdRow;
import com.galvitor.fs.proto.CLDBS3ServerProto.CLDBS3PolicyNameRow;
import com.galvitor.fs.proto.CLDBS3ServerProto.PolicyCreateTxnInProgress;
import com.galvitor.fs.proto.CLDBS3ServerProto.PolicyTxnInProgress;
import com.galvitor.fs.proto.iam.IAMPrincipals;
import com.galvitor.fs.proto.iamconstants.IAMDefaults;
import com.galvitor.fs.proto.iamconstants.PolicyIdTableCols;
import com.galvitor.fs.proto.iamconstants.PolicyNameTableCols;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* package private */
class PolicyHelper {
    private static final Logger LOG = LogManager.getLogger(PolicyHelper.class);

    /**
     * Table and column names are the default field values of generated proto messages, so they are
     * fixed once the class loads and are the same for every account.
     */
    static final String POLICY_TABLE_NAME =
        IAMDefaults.getDefaultInstance().getPoliciesTable();
    static final String POLICY_NAME_TO_ID_TABLE_NAME =
        IAMDefaults.getDefaultInstance().getPoliciesNameToIdMap();

    // Columns of Policy Name Table.
    static final String PN_COLUMN_PID = PolicyNameTableCols.getDefaultInstance()
        .getPId();
    /**
     * These column names are the keys of the value maps returned by MultiColumnGet and by the
     * scanner, and the parse methods look them up by exactly these strings.
     */
    static final String PN_COLUMN_IS_VALID = PolicyNameTableCols.getDefaultInstance()
        .getIsValid();
    static final String PN_COLUMN_IN_PROGRESS  = PolicyNameTableCols.getDefaultInstance()
        .getInProgress();

    // Columns of Policy Id Table.
    static final String PID_COLUMN_POLICY_NAME = PolicyIdTableCols.getDefaultInstance()
        .getPolName();
    /**
     * Id-table columns. The row key holds the policy id itself, so there is no id column here.
     */
    static final String PID_COLUMN_POLICY_DOC = PolicyIdTableCols.getDefaultInstance()
        .getPolDoc();
    static final String PID_COLUMN_POLICY_PRINCIPALS = PolicyIdTableCols.getDefaultInstance()
        .getPrincipals();
    static final String PID_COLUMN_TXN_IN_PROGRESS = PolicyIdTableCols.getDefaultInstance()
        .getTxnInProgress();
    static final String PID_COLUMN_DELETE_IN_PROGRESS = PolicyIdTableCols.getDefaultInstance()
        .getDeleteInProgress();

    // Maps account id to tables.
    // Table contains key value store, which is keyed by
    // information that is contained in that table.
    private S3ServerDbStore dbStore;
    /**
     * One StoreHolder per account, holding both the name table (String keys) and the id table
     * (Integer keys); the typed getters at the end of the class cast on that assumption.
     */
    private Map<Integer, StoreHolder> accountToTableMap =
        new HashMap<>();
    /**
     * Per-account set of policy names in use. The TreeSet uses CASE_INSENSITIVE_ORDER, so
     * "ReadOnly" and "readonly" count as the same name for add, remove and contains.
     */
    private Map<Integer, Set<String>> accountToPnameMap =
        new HashMap<>();
    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile PolicyHelper s_instance = null;

    /**
     * Both managers stay null until init runs; finalizeAccount, the replay path and the version
     * update methods dereference them.
     */
    private S3AccountManager accountMgr;
    private S3PolicyManager  polMgr;

    /**
     * Lazily creates the shared instance; the second null check inside the lock stops two racing
     * threads from each building one. The returned instance still needs init before
     * manager-dependent calls.
     */
    static PolicyHelper getInstance() throws Exception {
        if (s_instance == null) {
            synchronized (PolicyHelper.class) {
                if (s_instance == null) {
                    s_instance = new PolicyHelper();
                }
            }
        }
        return s_instance;
    }

    /**
     * Binds only the store; the managers are bound later in init.
     */
    public PolicyHelper() throws Exception {
        dbStore = S3ServerDbStore.getInstance();
    }

    /**
     * Always returns true once both getInstance calls succeed; any exception from them propagates
     * to the caller.
     */
    public boolean init() throws Exception {
        accountMgr = S3AccountManager.getInstance();
        polMgr = S3PolicyManager.getInstance();
        return true;
    }

    /**
     * Registers an account by building a fresh StoreHolder with both tables under the given path
     * prefix. Calling it again for the same id replaces both the name set and the holder. Any
     * exception is logged and reported as false. The name set is put in place before the tables
     * are added, so a failure in addTable leaves the set registered but no holder.
     */
    boolean addAccount(int accountId, String pathPefix) throws Exception {
        // Create the two tables required for managing each account.
        // PolicyTable is the table containing the permissions.
        // PolicyNameTable is the table containing the names of policies.
        try {
            StoreHolder polStore = new StoreHolder();

            accountToPnameMap.put(accountId,
                    new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
            polStore.addTable(POLICY_NAME_TO_ID_TABLE_NAME, String.class,
                    pathPefix);
            polStore.addTable(POLICY_TABLE_NAME, Integer.class, pathPefix);

            accountToTableMap.put(accountId, polStore);
            return true;
        } catch (Exception e) {
            LOG.error("Exception while inserting accountId {} into PolicyManagerMap", accountId);
            return false;
        }
    }

    /**
     * Clears the status and drops only the account's table holder from memory; no rows are deleted
     * from the store here.
     */
    void removeAccount(int accountId, S3Status status) {
        status.resetStatus();

        // Delete the tables
        accountToTableMap.remove(accountId);
    }

    // Rebuilds the policy name cache and replays the pending policy
    // transactions found in the policy tables of the account.
    boolean finalizeAccount(int accountId) throws Exception {
        // One status object is threaded through every step; each callee resets or sets it, and any
        // nonzero value ends recovery with false, leaving the later pending transactions
        // unreplayed.
        S3Status status = new S3Status();
        PolicyIdPendingTxn pidTableTxn = getPidTableTxn(accountId, status);
        if (status.getStatus() != 0) {
            return false;
        }

        PolicyNamePendingTxn pnTableTxn = getPolicyNameTableTxn(accountId, status);
        if (status.getStatus() != 0) {
            return false;
        }

        // Add policy names to the cache.
        addToPolicyNameCache(accountId, pnTableTxn.getPnamesInUse());

        // Max policy id found in the PN table and the PID table.
        int maxPid = Math.max(pidTableTxn.getMaxPid(), pnTableTxn.getMaxPid());
        // set max pid to account
        accountMgr.setMaxPid(accountId, maxPid, status);
        // maxPid is the larger of the highest id key in the id table and the highest id named by
        // any name row. For example, id keys 1..7 and a name row pending create with id 9 give 9,
        // which is what setMaxPid receives.
        if (status.getStatus() != 0) {
            LOG.error("Policy setMaxPid failed for account: " + accountId + " status: " + status);
            return false;
        }

        // Drain all pending delete in progress txn.
        for(PolicyIdRow deletedTxn: pidTableTxn.getDeleteTxns()) {
          // A row whose delete flag and transaction column are both set sits in both lists, so its
          // delete is replayed before its attach/detach.
          polMgr.executePolicyRemoveTxn(accountId, deletedTxn, status);
          if (status.getStatus() != 0) {
              LOG.error("Policy remove Txn failed for account: " + accountId + " status: " + status + " row: " + deletedTxn);
              return false;
          }
        }

        // Drain all pending attach-dettach txn.
        for(PolicyIdRow attachDettachTxn: pidTableTxn.getAttachDetachTxns()) {
            // Attach/detach replays run only after every pending delete has succeeded.
            replayAttachDetachTxn(accountId, attachDettachTxn, status);
            if (status.getStatus() != 0) {
                LOG.error("Policy attach/dettach Txn failed for account: " + accountId + " status: " + status + " row: " + attachDettachTxn);
                return false;
            }
        }

        // Drain all pending create txns.
        for(PolicyNameRow createTxn: pnTableTxn.getPolicyEntryTxns()) {
            // Create transactions are replayed last. Their names are already in the name cache,
            // because the scan adds every non-empty name row whatever its valid or in-progress
            // state.
            polMgr.executePolicyEntryTxn(accountId, createTxn, status);
            if (status.getStatus() != 0) {
                LOG.error("Policy create Txn failed for account: " + accountId + " status: " + status + " row: " + createTxn);
                return false;
            }
        }

        return true;
    }

    /**
     * Full scan of the account's id table. Rows with a set transaction column go to the
     * attach/detach list and rows with a set delete flag go to the delete list, and the largest
     * key seen is kept. An empty table yields max 0 and empty lists.
     */
    private PolicyIdPendingTxn getPidTableTxn(int accountId, S3Status status) throws Exception {
        status.resetStatus();
        PolicyIdPendingTxn pidPendingTxns = new PolicyIdPendingTxn();
        int maxPid = 0;
        // Iterate through the PID table and collect
        // pending attach/detach and delete txns.
        S3ServerDbScanner pIdScanner = dbStore.GetScanner(getPolicyIdTable(accountId).getDbUtilObj());
        MapRDbKeyValue result;

        // GetNext returns null at the end of the table, which ends the loop.
        while ((result = pIdScanner.GetNext(false)) != null) {
            Map<String, byte[]> valueMap = result.getValueMap();
            // Skip rows with an empty value map.
            if (valueMap == null || valueMap.size() == 0) {
                LOG.debug("empty value map in uid table");
                continue;
            }
            // The key is the id bytes written by putPolicyIdRow through getBytesFromInteger,
            // decoded back to an int.
            int pId = S3ServerDbStore.getIntegerFromBytes(result.getKey());
            maxPid = Math.max(maxPid, pId);

            // Parse the retrieved row.
            PolicyIdRow pidRow = parsePolicyIdRow(pId, valueMap);
            // The two checks are independent, so one row can be queued in both lists.
            if (pidRow.isTxnInProgress()) {
                pidPendingTxns.addAttachDetachTxns(pidRow);
            }

            if (pidRow.isDeleteInProgress()) {
                pidPendingTxns.addDeleteTxns(pidRow);
            }
        }
        pidPendingTxns.setMaxPid(maxPid);
        return pidPendingTxns;
    }

    /**
     * Full scan of the account's name table. It collects every row name for the in-use cache, the
     * rows with a pending create, and the largest policy id stored in any row.
     */
    private PolicyNamePendingTxn getPolicyNameTableTxn(int accountId, S3Status status) throws Exception {
        status.resetStatus();
        PolicyNamePendingTxn pNamePendingTxns = new PolicyNamePendingTxn();
        int maxPId = 0;
        // Iterate through the PNAME table and collect
        // pending create txns and policy names in use.
        S3ServerDbScanner pNameScanner = dbStore.GetScanner(getPolicyNameTable(accountId).getDbUtilObj());
        MapRDbKeyValue result;

        while ((result = pNameScanner.GetNext(false)) != null) {
            Map<String, byte[]> valueMap = result.getValueMap();
            // Skip rows with an empty value map.
            if (valueMap == null || valueMap.size() == 0) {
                LOG.debug("empty value map in pname table");
                continue;
            }
            // The key decodes with the same ASCII encoding that putPolicyNameRow and
            // deletePolicyNameRow use to build it.
            String pName = S3ServerDbStore.getAsciiStringFromBytes(result.getKey());

            // Parse the retrieved row.
            PolicyNameRow pnRow = parsePolicyNameRow(pName, valueMap);

            int pId = pnRow.getPid();
            maxPId = Math.max(maxPId, pId);

            if (pnRow.isTxnInProgress()) {
                pNamePendingTxns.addPolicyEntryTxns(pnRow);
            }

            // Every non-empty row is counted as in use, including rows still marked invalid with a
            // create in progress.
            pNamePendingTxns.addToPnamesInUse(pName);
        }

        pNamePendingTxns.setMaxPid(maxPId);
        return pNamePendingTxns;
    }

    /**
     * Single-name convenience wrapper around the list overload.
     */
    void addToPolicyNameCache(int accountId, String policyName) {
        List<String> policyNames = new ArrayList<>();
        policyNames.add(policyName);

        addToPolicyNameCache(accountId, policyNames);
    }

    /**
     * Throws NullPointerException if addAccount was never called for this id. Names that differ
     * only in case from ones already present are not added twice.
     */
    void addToPolicyNameCache(int accountId, List<String> policyNames) {
        accountToPnameMap.get(accountId).addAll(policyNames);
    }

    /**
     * The match is case-insensitive, so removing "Foo" also drops a cached "foo".
     */
    void removeFromPolicyCache(int accountId, String pName) {
        accountToPnameMap.get(accountId).remove(pName);
    }

    /**
     * Case-insensitive membership test against the cache. It does not read the table.
     */
    boolean policyNameInUse(int accountId, String pName) {
        return accountToPnameMap.get(accountId).contains(pName);
    }

    /**
     * Replays the pending transaction on one id row. Attach runs first when the transaction lists
     * any users or groups to attach; detach runs after it only if attach left the status at zero.
     * A transaction with all four lists empty leaves the status reset and does nothing.
     */
    private void  replayAttachDetachTxn(int accountId, PolicyIdRow pidRow, S3Status status) {
        status.resetStatus();
        PolicyTxnInProgress txnInProgress = pidRow.getInProgressTxn();

        if (txnInProgress.getAttachGroupCount() > 0 ||
                txnInProgress.getAttachUserCount() > 0) {
            Set<Long> failedUid = new HashSet<>();
            Set<Long> failedGid = new HashSet<>();

            polMgr.executePolicyAttachTxn(accountId, pidRow, failedUid, failedGid, status);

            // TODO: What should be done if policy attach txn fails in here
            if (status.getStatus() != 0) {
                LOG.error("Replay attach user/group txn failed for account " + accountId + " row: " + pidRow + " " + status);
                return;
            }
        }

        if (txnInProgress.getDetachGroupCount() > 0 ||
                txnInProgress.getDetachUserCount() > 0) {
            Set<Long> failedUid = new HashSet<>();
            Set<Long> failedGid = new HashSet<>();

            polMgr.executePolicyDetachTxn(accountId, pidRow, failedUid, failedGid, status);

            // TODO: What should be done if policy detach txn fails in here
            if (status.getStatus() != 0) {
                LOG.error("Replay detach user/group txn failed for account " + accountId + " row: " + pidRow + " " + status);
                return;
            }
        }
    }

    /**
     * Lock, unlock and waiter calls from here to toStringPolicyNameTable delegate to the account's
     * name table; waiters are keyed by policy name.
     */
    void lockPolicyNameTable(int accountId) {
        getPolicyNameTable(accountId).lockTable();
    }

    void unlockPolicyNameTable(int accountId) {
        getPolicyNameTable(accountId).unlockTable();
    }

    void addPolicyNameTableWaiter(int accountId, String policyName) throws Exception {
        getPolicyNameTable(accountId).addWaiter(policyName);
    }

    void wakeUpAllPolicyNameTableWaiters(int accountId, String policyName)
    {
        getPolicyNameTable(accountId).wakeupAllWaiter(policyName);
    }

    /**
     * Returns the table name, which the fetch methods also embed in their status messages.
     */
    String toStringPolicyNameTable(int accountId) {
        return getPolicyNameTable(accountId).getTableName();
    }

    /**
     * Same delegation for the id table, where waiters are keyed by integer policy id.
     */
    void lockPolicyIdTable(int accountId) {
        getPolicyIdTable(accountId).lockTable();
    }

    void unlockPolicyIdTable(int accountId) {
        getPolicyIdTable(accountId).unlockTable();
    }

    void addPolicyIdTableWaiter(int accountId, int pid) throws Exception {
        getPolicyIdTable(accountId).addWaiter(pid);
    }

    void wakeUpAllPolicyIdTableWaiters(int accountId, int pid) {
        getPolicyIdTable(accountId).wakeupAllWaiter(pid);
    }

    String toStringPolicyIdTable(int accountId) {
        return getPolicyIdTable(accountId).getTableName();
    }

    /**
     * Reads one name row. It returns null with status 2 when the row is missing or empty, and null
     * with status 5 on any exception, including a parse failure. A successful read does not clear
     * the status, unlike fetchPolicyIdRow.
     */
    PolicyNameRow fetchPolicyNameRow(int accountId, String policyName,
            S3Status status) {
        // The table lookup sits outside the try, so an unknown account throws NullPointerException
        // to the caller instead of setting status 5.
        TableInfoInMemory<String> unTbl = getPolicyNameTable(accountId);

        try {
            /*
             * Get all the column values for the input policy name.
             */
            Map<String, byte[]> valueMap = dbStore.MultiColumnGet(
                    unTbl.getDbUtilObj(),
                    S3ServerDbStore.getBytesFromAsciiString(policyName));

            // An empty value map is treated the same as a missing row.
            if (valueMap == null || valueMap.isEmpty()) {
                /*
                 * Policy name is not found. Set the status to no_such_entity
                 * and return null.
                 */
                status.setStatus(2);
                status.setMsg("Table: " + unTbl.getTableName()
                            + " get policyname: " + policyName
                            + " doesn't exist");
                return null;
            }

            return parsePolicyNameRow(policyName, valueMap);
        } catch (Exception e) {
            status.setStatus(5);
            status.setMsg("Table: " + unTbl.getTableName() + " get policyname: " +
                        policyName + " hit Exception: " + e);
            return null;
        }
    }

    /**
     * Writes a name row using the column sets chosen by the builder that produced it. If
     * getPutPayload sets a nonzero status, nothing is written. The status is not reset beforehand,
     * so the caller must pass a cleared one.
     */
    void putPolicyNameRow(int accountId, PolicyNameRow row, S3Status status)
            throws Exception {
        MapRDbUtils dbUtilObj = getPolicyNameTable(accountId).getDbUtilObj();
        S3DBPayload payload = row.getPutPayload(status);

        if (status.getStatus() != 0) {
            return;
        }
        /*
         * Convert PolicyName to byte array.
         */
        byte[] key = S3ServerDbStore.getBytesFromAsciiString(row.getPolicyName());
        // A single store call both writes the put columns and removes the delete columns; the
        // confirm builders rely on this to clear the in-progress column as they write.
        dbStore.Put(dbUtilObj, key, payload.getColumnsToPut(),
                payload.getColumnsToDelete());
    }

    /**
     * Removes the whole row for the name. Only the store is touched; the in-memory name cache is
     * updated separately with removeFromPolicyCache.
     */
    void deletePolicyNameRow(int accountId, String policyName, S3Status status) throws Exception {
        status.resetStatus();

        MapRDbUtils dbUtilObj = getPolicyNameTable(accountId).getDbUtilObj();

        /*
         * Convert policy name into a byte array.
         */
        byte[] key = S3ServerDbStore.getBytesFromAsciiString(policyName);
        dbStore.Delete(dbUtilObj, key);
    }

    /**
     * Reads one id row. It clears the status first, then returns null with status 2 when the row
     * is absent or empty and null with status 5 on any exception; both cases are also logged at
     * error level.
     */
    PolicyIdRow fetchPolicyIdRow(int accountId, int policyId,
            S3Status status) {
        status.setStatus(0);
        TableInfoInMemory<Integer> pidTbl = getPolicyIdTable(accountId);

        try {
            /*
             * Get all the column values for the input policy id.
             */
            Map<String, byte[]> valueMap = dbStore.MultiColumnGet(
                    pidTbl.getDbUtilObj(),
                    S3ServerDbStore.getBytesFromInteger(policyId));

            if (valueMap == null || valueMap.isEmpty()) {
                /*
                 * Policy id is not found. Set the status to no_such_entity
                 * and return null.
                 */
                String msg =   "Table: " + pidTbl.getTableName()
                        + " get policyid: " + policyId
                        + " doesn't exist";
                status.setStatus(2);
                status.setMsg(msg);
                LOG.error(msg);
                return null;
            }

            // The id passed in, not any stored column, becomes the row's policy id.
            return parsePolicyIdRow(policyId, valueMap);
        } catch (Exception e) {
            String msg =   "Table: " + pidTbl.getTableName() + " get policyid: " +
                policyId + " hit Exception: " + e;
            status.setStatus(5);
            status.setMsg(msg);
            LOG.error(msg);
            return null;
        }
    }

    /**
     * Same pattern as putPolicyNameRow, but keyed by the row's integer id.
     */
    void putPolicyIdRow(int accountId, PolicyIdRow row, S3Status status)
            throws Exception {
        MapRDbUtils dbUtilObj = getPolicyIdTable(accountId).getDbUtilObj();
        S3DBPayload payload = row.getPutPayload(status);

        if (status.getStatus() != 0) {
            return;
        }
        /*
         * Convert policy id to byte array.
         */
        byte[] key = S3ServerDbStore.getBytesFromInteger(row.getPid());
        dbStore.Put(dbUtilObj, key, payload.getColumnsToPut(),
                payload.getColumnsToDelete());
    }

    /**
     * Removes the entire id row.
     */
    void deletePolicyIdRow(int accountId, int policyId, S3Status status) throws Exception {
        status.resetStatus();
        MapRDbUtils dbUtilObj = getPolicyIdTable(accountId).getDbUtilObj();

        /*
         * Convert policy id into a byte array.
         */
        byte[] key = S3ServerDbStore.getBytesFromInteger(policyId);
        dbStore.Delete(dbUtilObj, key);
    }

    /**
     * Builds a PolicyNameRow from raw column bytes. Columns absent from the map leave the proto
     * defaults. An unparsable in-progress column throws out of here, which fetchPolicyNameRow
     * turns into status 5.
     */
    private PolicyNameRow parsePolicyNameRow(String policyName,
            Map<String, byte[]> valueMap) throws Exception {
        /*
         * Remove empty columns which are possible in a read fast.
         * Note: In this case we return zero length byte array
         * instead of null.
         */
        S3ServerUtil.removeEmptyColumns(valueMap);

        /*
         * Create the protobuf object
         */
        CLDBS3PolicyNameRow.Builder rowB = CLDBS3PolicyNameRow.newBuilder();

        rowB.setPolicyName(policyName);
        // removeEmptyColumns has already dropped zero-length values from the caller's map (the map
        // is modified in place), so containsKey here means a non-empty value.
        if (valueMap.containsKey(PN_COLUMN_PID)) {
            rowB.setPolicyId(S3ServerDbStore
                    .getIntegerFromBytes(valueMap.get(PN_COLUMN_PID)));
        }

        if (valueMap.containsKey(PN_COLUMN_IS_VALID)) {
            rowB.setIsValid(S3ServerDbStore
                    .getBooleanFromBytes(valueMap.get(PN_COLUMN_IS_VALID)));
        }

        // The pending-create payload is a serialized PolicyCreateTxnInProgress message.
        if (valueMap.get(PN_COLUMN_IN_PROGRESS) != null) {
            rowB.setInProgress(PolicyCreateTxnInProgress.parseFrom(valueMap
                    .get(PN_COLUMN_IN_PROGRESS)));
        }

        return new PolicyNameRow(rowB.build());
    }

    /*
     * Parses the column values of a policy id table row into a PolicyIdRow.
     */
    private PolicyIdRow parsePolicyIdRow(int policyId, Map<String, byte[]> valueMap)
                             throws Exception {
        /*
         * Remove empty columns which are possible in a read fast.
         * Note: In this case we return zero length byte array
         * instead of null.
         */
        S3ServerUtil.removeEmptyColumns(valueMap);

        /*
         * Create the protobuf object
         */
        CLDBS3PolicyIdRow.Builder rowB =
                CLDBS3PolicyIdRow.newBuilder();
        // The id comes from the row key, so it is set even when every column is absent.
        rowB.setPolicyId(policyId);
        if (valueMap.containsKey(PID_COLUMN_POLICY_NAME)) {
            rowB.setPolicyName(S3ServerDbStore.getAsciiStringFromBytes(
                                        valueMap.get(PID_COLUMN_POLICY_NAME)));
        }

        if (valueMap.containsKey(PID_COLUMN_POLICY_DOC)) {
            rowB.setPolicyDoc(ByteString.copyFrom(
                        valueMap.get(PID_COLUMN_POLICY_DOC)));
        }

        if (valueMap.containsKey(PID_COLUMN_POLICY_PRINCIPALS)) {
            // The principals column holds a serialized IAMPrincipals message with the attached
            // uids and gids.
            rowB.setPolicyPrincipals(IAMPrincipals.parseFrom(
                        valueMap.get(PID_COLUMN_POLICY_PRINCIPALS)));
        }

        if (valueMap.get(PID_COLUMN_TXN_IN_PROGRESS) != null) {
            byte[] arr = valueMap.get(PID_COLUMN_TXN_IN_PROGRESS);
            // Only present while an attach or detach is pending; the confirm builders delete this
            // column.
            rowB.setTxnInProgress(PolicyTxnInProgress.parseFrom(arr));
        }

        if (valueMap.get(PID_COLUMN_DELETE_IN_PROGRESS) != null) {
            rowB.setDeleteInProgress(
                     S3ServerDbStore.getBooleanFromBytes(
                         valueMap.get(PID_COLUMN_DELETE_IN_PROGRESS)));
        }

        PolicyIdRow pidRow = new PolicyIdRow(rowB.build());
        // The guard skips building the dump string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("parsedPID Row: {}", pidRow.dump());
        }
        return pidRow;
    }

    /**
     * First step of a policy create. It builds a name row that writes the id, isValid=false and an
     * in-progress payload, and deletes nothing. A null document leaves the payload without a doc,
     * so getPidRowForPolicyCreate later writes no doc column.
     */
    static PolicyNameRow getTxnRowForPolicyCreate(String policyName,
                                                  int pid, byte[] policyDoc) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(PN_COLUMN_PID);
        putColumns.add(PN_COLUMN_IS_VALID);
        putColumns.add(PN_COLUMN_IN_PROGRESS);

        HashSet<String> delColumns = new HashSet<>();
        PolicyCreateTxnInProgress.Builder txnB =
                PolicyCreateTxnInProgress.newBuilder();
        if (policyDoc != null) {
            txnB.setPolicyDoc(ByteString.copyFrom(policyDoc));
        }

        CLDBS3PolicyNameRow rowVal = CLDBS3PolicyNameRow.newBuilder()
                                            .setPolicyName(policyName)
                                            .setPolicyId(pid)
                                            .setIsValid(false)
                                            .setInProgress(txnB.build())
                                            .build();

        // This constructor takes explicit put and delete column sets, which getPutPayload turns
        // into the store write.
        return new PolicyNameRow(rowVal, putColumns, delColumns);
    }

    /**
     * Builds the id row for a create from its pending name row. It always writes the name column
     * and writes the doc column only when the pending payload has a non-empty doc; for example, a
     * zero-length doc leaves the doc column unwritten.
     */
    static PolicyIdRow getPidRowForPolicyCreate(PolicyNameRow pnRow) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(PID_COLUMN_POLICY_NAME);

        HashSet<String> delColumns = new HashSet<>();

        CLDBS3PolicyIdRow.Builder valB = CLDBS3PolicyIdRow.newBuilder()
                                            .setPolicyId(pnRow.getPid())
                                            .setPolicyName(pnRow.getPolicyName());
        byte[] policyDoc = null;
        if (pnRow.isTxnInProgress() && pnRow.getTxnInProgress().hasPolicyDoc()) {
            policyDoc = pnRow.getTxnInProgress().getPolicyDoc().toByteArray();
        }

        if (policyDoc != null && policyDoc.length > 0) {
            valB.setPolicyDoc(ByteString.copyFrom(policyDoc));
            putColumns.add(PID_COLUMN_POLICY_DOC);
        }

        return new PolicyIdRow(valB.build(), putColumns, delColumns);
    }

    /**
     * Commits a create. It writes only isValid=true and deletes the in-progress column; the other
     * fields copied from inRow are not written.
     */
    static PolicyNameRow getRowForPolicyCreateConfirm(PolicyNameRow inRow) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(PN_COLUMN_IS_VALID);

        HashSet<String> delColumns = new HashSet<>();
        delColumns.add(PN_COLUMN_IN_PROGRESS);

        CLDBS3PolicyNameRow newVal = CLDBS3PolicyNameRow.newBuilder(inRow.getOnDiskRow())
                                            .setIsValid(true)
                                            .build();

        return new PolicyNameRow(newVal, putColumns, delColumns);
    }


    /**
     * Builds the pending attach transaction. The caller's userIds and groupIds sets are modified
     * in place to drop principals already attached. For example, requested users {1,2,3} with {2}
     * attached leaves {1,3} in both the caller's set and the transaction. Only the transaction
     * column is written.
     */
    static PolicyIdRow getPidRowForPolicyAttachTxn(PolicyIdRow pidRow,
                             Set<Long> userIds, Set<Long> groupIds) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(PID_COLUMN_TXN_IN_PROGRESS);

        HashSet<String> delColumns = new HashSet<>();

        // Take set difference from attached list.
        Set<Long> attachedUsers = new HashSet<>(pidRow.getAttachedUser());
        Set<Long> attachedGroups = new HashSet<>(pidRow.getAttachedGroup());
        userIds.removeAll(attachedUsers);
        groupIds.removeAll(attachedGroups);

        LOG.debug("Policy Attach Txn, effective principal list, users: {} groups: {}",
                userIds, groupIds);
        PolicyTxnInProgress txn = PolicyTxnInProgress.newBuilder()
                                        .addAllAttachUser(userIds)
                                        .addAllAttachGroup(groupIds)
                                        .build();

        CLDBS3PolicyIdRow txnRow = CLDBS3PolicyIdRow.newBuilder(pidRow.getOnDiskRow())
                                        .setTxnInProgress(txn)
                                        .build();

        return new PolicyIdRow(txnRow, putColumns, delColumns);
    }

    /**
     * Commits an attach. The successful principals are merged into the stored ones and the
     * transaction column is deleted. For example, stored uids {4} plus successful {1,3} give
     * {1,3,4}. The lists are rebuilt from HashSets, so their stored order is not kept.
     */
    static PolicyIdRow getPidRowForPolicyAttachConfirm(PolicyIdRow pidRow,
                                  Set<Long> successfulUsers, Set<Long> successfulGroups) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(PID_COLUMN_POLICY_PRINCIPALS);

        HashSet<String> delColumns = new HashSet<>();
        delColumns.add(PID_COLUMN_TXN_IN_PROGRESS);

        // Add successful users and groups to existing list.
        Set<Long> existingUsers = new HashSet<>(pidRow.getPolicyPrincipals().getUidsList());
        existingUsers.addAll(successfulUsers);

        Set<Long> existingGroups = new HashSet<>(pidRow.getPolicyPrincipals().getGidsList());
        existingGroups.addAll(successfulGroups);

        LOG.debug("Policy Attach Confirm, final principal list, users: {} groups: {}",
                existingUsers, existingGroups);
        IAMPrincipals updatedPrincipals = IAMPrincipals.newBuilder(pidRow.getPolicyPrincipals())
                                                .clearUids()
                                                .clearGids()
                                                .addAllUids(existingUsers)
                                                .addAllGids(existingGroups)
                                                .build();

        CLDBS3PolicyIdRow txnRow = CLDBS3PolicyIdRow.newBuilder(pidRow.getOnDiskRow())
                                        .setPolicyPrincipals(updatedPrincipals)
                                        .build();

        return new PolicyIdRow(txnRow, putColumns, delColumns);
    }

    /**
     * Builds the pending detach transaction. The caller's sets are narrowed in place to principals
     * that are actually attached. For example, a request for {1,5} with {1,2} attached keeps {1}.
     */
    static PolicyIdRow getPidRowForPolicyDetachTxn(PolicyIdRow pidRow,
            Set<Long> userIds, Set<Long> groupIds) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(PID_COLUMN_TXN_IN_PROGRESS);

        HashSet<String> delColumns = new HashSet<>();

        // Retain existing items into detach set to find intersection.
        Set<Long> attachedUsers = new HashSet<>(pidRow.getAttachedUser());
        Set<Long> attachedGroups = new HashSet<>(pidRow.getAttachedGroup());
        userIds.retainAll(attachedUsers);
        groupIds.retainAll(attachedGroups);

        LOG.debug("Policy Detach Txn, effective principal list, users: {} groups: {}",
                userIds, groupIds);
        PolicyTxnInProgress txn = PolicyTxnInProgress.newBuilder()
                                        .addAllDetachUser(userIds)
                                        .addAllDetachGroup(groupIds)
                                        .build();

        CLDBS3PolicyIdRow txnRow = CLDBS3PolicyIdRow.newBuilder(pidRow.getOnDiskRow())
                                        .setTxnInProgress(txn)
                                        .build();

        return new PolicyIdRow(txnRow, putColumns, delColumns);
    }

    /**
     * Commits a detach. The successful principals are removed from the stored lists and the
     * transaction column is deleted. For example, stored uids {1,2} minus successful {1} leaves
     * {2}.
     */
    static PolicyIdRow getPidRowForPolicyDetachConfirm(PolicyIdRow pidRow,
            Set<Long> successfulUsers, Set<Long> successfulGroups) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(PID_COLUMN_POLICY_PRINCIPALS);

        HashSet<String> delColumns = new HashSet<>();
        delColumns.add(PID_COLUMN_TXN_IN_PROGRESS);

        Set<Long> existingUsers = new HashSet<>(pidRow.getPolicyPrincipals().getUidsList());
        existingUsers.removeAll(successfulUsers);

        Set<Long> existingGroups = new HashSet<>(pidRow.getPolicyPrincipals().getGidsList());
        existingGroups.removeAll(successfulGroups);

        LOG.debug("Policy Detach Confirm, final principal list, users: {} groups: {}",
                existingUsers, existingGroups);

        IAMPrincipals updatedPrincipals = IAMPrincipals.newBuilder(pidRow.getPolicyPrincipals())
                                                .clearUids()
                                                .clearGids()
                                                .addAllUids(existingUsers)
                                                .addAllGids(existingGroups)
                                                .build();

        CLDBS3PolicyIdRow txnRow = CLDBS3PolicyIdRow.newBuilder(pidRow.getOnDiskRow())
                                        .setPolicyPrincipals(updatedPrincipals)
                                        .build();

        return new PolicyIdRow(txnRow, putColumns, delColumns);
    }

    /**
     * Replaces the policy document; only the doc column is written, and all other columns are left
     * as stored.
     */
    static PolicyIdRow  getRowForModifyPolicy(PolicyIdRow inRow, byte[] policyDoc) {
        HashSet<String> putColumns  = new HashSet<>();
        putColumns.add(PID_COLUMN_POLICY_DOC);

        HashSet<String> delColumns = new HashSet<>();
        CLDBS3PolicyIdRow newOnDiskRow = CLDBS3PolicyIdRow.newBuilder(inRow.getOnDiskRow())
                                                .setPolicyDoc(ByteString.copyFrom(policyDoc))
                                                .build();
        return new PolicyIdRow(newOnDiskRow, putColumns, delColumns);
    }

    /**
     * Marks a policy as being deleted by writing only the delete flag; finalizeAccount queues rows
     * with this flag for removal replay.
     */
    static PolicyIdRow getPidRowForPolicyRemoveTxn(PolicyIdRow pidRow) {
        HashSet<String> putColumns = new HashSet<>();
        putColumns.add(PID_COLUMN_DELETE_IN_PROGRESS);

        HashSet<String> delColumns = new HashSet<>();

        CLDBS3PolicyIdRow txnRow = CLDBS3PolicyIdRow.newBuilder(pidRow.getOnDiskRow())
                                        .setDeleteInProgress(true)
                                        .build();
        return new PolicyIdRow(txnRow, putColumns, delColumns);
    }


    /**
     * Each update method builds a version update request for the account and passes the status to
     * S3AccountManager.updateVersion. This one bumps only the policy versions.
     */
    void updatePolicyVersion(int accountId, S3Status status) {
        S3AccountVersionUpdateRequest req =
                new S3AccountVersionUpdateRequest(accountId);
        req.updatePolicyVersions();

        accountMgr.updateVersion(req, status);
    }

    /**
     * Bumps policy and user versions together in one request.
     */
    void updatePolicyUserVersion(int accountId, S3Status status) {
        S3AccountVersionUpdateRequest req =
                new S3AccountVersionUpdateRequest(accountId);
        req.updatePolicyVersions().updateUserVersions();

        accountMgr.updateVersion(req, status);
    }

    /**
     * Bumps policy and group versions together in one request.
     */
    void updatePolicyGroupVersion(int accountId, S3Status status) {
        S3AccountVersionUpdateRequest req =
                new S3AccountVersionUpdateRequest(accountId);
        req.updatePolicyVersions().updateGroupVersions();

        accountMgr.updateVersion(req, status);
    }

    /**
     * Bumps policy, user and group versions together in one request.
     */
    void updatePolicyUserGroupVersion(int accountId, S3Status status) {
        S3AccountVersionUpdateRequest req =
                new S3AccountVersionUpdateRequest(accountId);
        req.updatePolicyVersions().updateUserVersions().updateGroupVersions();

        accountMgr.updateVersion(req, status);
    }

    /**
     * Unchecked cast that relies on addAccount having added the name table with String keys; an
     * account that was never added throws NullPointerException here.
     */
    private TableInfoInMemory<String> getPolicyNameTable(int accountId) {
        return (TableInfoInMemory<String>)
                accountToTableMap.get(accountId).getTableName(POLICY_NAME_TO_ID_TABLE_NAME);
    }

    /**
     * Unchecked cast that relies on addAccount having added the id table with Integer keys; same
     * NullPointerException for an unknown account.
     */
    private TableInfoInMemory<Integer> getPolicyIdTable(int accountId) {
        return (TableInfoInMemory<Integer>)
                accountToTableMap.get(accountId).getTableName(POLICY_TABLE_NAME);
    }
}

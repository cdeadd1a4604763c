/*
 * Creates, removes and updates groups inside S3 accounts, keeping each group in two per-account
 * tables reached through GroupHelper: a name table keyed by group name, and an id table keyed by a
 * fully qualified gid that holds the group's policies and users. Creation and removal each take
 * two steps. An intent row is written first, then the other table is updated and the intent is
 * confirmed or completed, holding only one of the two table locks at a time. Policy attach and
 * detach first resolve the gid through prepareGidForPolicyOp, which may add an LDAP group to the
 * LDAP account or a cross-account id row to the attaching account, and then change that id row.
 * Results and errors travel through an S3Status that the methods reset or overwrite and that
 * callers test for zero. After construction, init must run before any method that uses the account
 * manager.
 */
package com.galvitor.fs.cldbs3server.group;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldbs3server.S3LdapInfoManager;
import com.galvitor.fs.cldbs3server.S3Principal;
import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.cldbs3server.S3ServerUtil;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.proto.CLDBS3ServerProto.CLDBS3GroupIdRow;
import com.galvitor.fs.proto.CLDBS3ServerProto.CLDBS3GroupNameRow;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AddDefaultGroupRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AddDefaultGroupResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AddGroupRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AddGroupResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3RemoveGroupRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3RemoveGroupResponse;
import com.galvitor.fs.proto.Security.CredentialsMsg;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.galvitor.fs.cldbs3server.S3ServerUtil.getAccountIdFromFQId;
import static com.galvitor.fs.cldbs3server.S3ServerUtil.getFQId;
import static com.galvitor.fs.cldbs3server.S3ServerUtil.getPrincipalIdFromFQId;
import static com.galvitor.fs.cldbs3server.S3ServerUtil.sleepForSeconds;

/**
 * getInstance hands out one shared instance, and all table access goes through GroupHelper; every
 * retrying loop below sleeps two seconds only inside a catch block, never after a non-zero status.
 */
public class S3GroupManager {
    private static final Logger LOG = LogManager.getLogger(S3GroupManager.class);
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to threads that read the field without taking the class lock.
     */
    private static volatile S3GroupManager s_instance = null;
    /**
     * Set in the constructor and not reassigned afterwards.
     */
    private GroupHelper groupHelper;
    /**
     * Stays null until init runs.
     */
    private S3AccountManager accountMgr;
    private S3LdapInfoManager ldapInfoMgr;
    /**
     * Cap on policies per group id row: addPolicyToGroup rejects a new policy with status 34 once
     * the row holds 20. A policy that is already attached is still reported as success, because
     * that check comes before this one.
     */
    private final int MAX_POLICY_ATTACH_COUNT = 20;

    /**
     * If the constructor throws, the exception propagates and s_instance stays null, so a later
     * call tries construction again.
     */
    public static S3GroupManager getInstance() throws Exception {
        if (s_instance == null) {
            synchronized (S3GroupManager.class) {
                if (s_instance == null) s_instance = new S3GroupManager();
            }
        }
        return s_instance;
    }

    /**
     * Only the helper and the LDAP manager are obtained here, and accountMgr stays null until
     * init. groupCreate, groupRemove and prepareGidForPolicyOp all dereference accountMgr, so they
     * need init to have run first.
     */
    public S3GroupManager() throws Exception {
        groupHelper = GroupHelper.getInstance();
        ldapInfoMgr = S3LdapInfoManager.getInstance();
    }

    public boolean addAccount(int accountId, final String pathPrefix) throws Exception {
        return groupHelper.addAccount(accountId, pathPrefix);
    }

    public void removeAccount(int accountId, S3Status status) {
        groupHelper.removeAccount(accountId, status);
    }

    public boolean finalizeAccount(int accountId) throws Exception {
        return groupHelper.finalizeAccount(accountId);
    }

    /**
     * Returns true whenever it returns; a failure surfaces as an exception from
     * S3AccountManager.getInstance or groupHelper.init.
     */
    public boolean init() throws Exception {
        accountMgr = S3AccountManager.getInstance();
        groupHelper.init();

        return true;
    }

    /**
     * Reports only through status: 34 for a length outside 1 to 64, 22 for a character outside
     * letters, digits and _+=,.@-, and a reset status otherwise. accountId is not used. For
     * example, "ops-team" passes, "" fails the length check with 34, and "ops team" fails the
     * pattern with 22. A null groupName throws NullPointerException at the length call.
     */
    void isValidGroupName(int accountId, String groupName, S3Status status) {

        status.resetStatus();
        int len = groupName.length();

        if (len < 1 || len > 64) {
            status.setMsg("Permissible name length is [1-64]");
            status.setStatus(34);
            return;
        }

        final Pattern VALID_NAME = Pattern.compile("[a-zA-Z0-9_+=,.@-]+");
        Matcher matcher = VALID_NAME.matcher(groupName);
        if (!matcher.matches()) {
            status.setMsg("Invalid name, Allowed Chars: " + VALID_NAME
                    .toString());
            status.setStatus(22);
        }
    }

    /**
     * Returns the stored protobuf row, or null whenever the helper leaves a non-zero status, such
     * as for a missing group.
     */
    public CLDBS3GroupNameRow fetchGroupNameRow(int accountId, String groupName, final S3Status status) {


        GroupNameRow gnRow = groupHelper.fetchGroupNameRow(accountId, groupName, status);
        if (status.getStatus() != 0) {
            return null;
        }

        return gnRow.getOnDiskRow();
    }

    /**
     * Same as fetchGroupNameRow, but keyed by gid in the id table.
     */
    public CLDBS3GroupIdRow fetchGroupIdRow(int accountId, long groupId, final S3Status status) {


        GroupIdRow gidRow = groupHelper.fetchGroupIdRow(accountId, groupId, status);
        if (status.getStatus() != 0) {
            return null;
        }

        return gidRow.getOnDiskRow();
    }

    /**
     * Handles the create RPC in this order: add an audit entry, resolve the account, validate the
     * name, and check the request against the non-LDAP or LDAP rules depending on whether a gid
     * was supplied. It then runs addNewGroupEntry and returns the gid taken from the confirmed
     * row.
     */
    public S3AddGroupResponse groupCreate(RpcCallContext callContext, S3AddGroupRequest req) {
        S3AddGroupResponse.Builder respB = S3AddGroupResponse.newBuilder();
        S3Status status = new S3Status();
        final String domainName = req.getDomainName();
        final String accountName = req.getAccountName();
        final String groupName = req.getGroupName();
        final String accountFQN = accountMgr.getAccountFqn(domainName, accountName);
        // Integer.MIN_VALUE marks an absent gid; addGroupEntryTxn treats any negative gid as a
        // request to allocate the next gid from the account manager.
        final int gid = req.hasGid() ? req.getGid() : Integer.MIN_VALUE;
        CredentialsMsg creds = S3Server.getUserCreds(callContext, req.hasCreds() ? req.getCreds() : null);
        // The audit record is added before the account is checked, so requests naming an unknown
        // account are still audited; groupRemove checks the account first.
        S3Server.addAuditRecord(creds, AuditRecord.Op.s3AddGroup,domainName +"." +accountName);
        if(req.hasGid()) {
            AuditRecord auditRecord = S3Server.getInstance().getAuditRecord();
            auditRecord.setValues("gid", null, Integer.toString(req.getGid()));
        }
        int toAccountId = accountMgr.getAccountId(domainName, accountName);
        // getAccountId signals an unknown domain and account pair with a negative id.
        if (toAccountId < 0) {
            String msg = "Invalid account for group create, group: " + groupName + " Account: " + accountFQN;
           
            respB.setErrString(msg);
            respB.setStatus(22);
            return respB.build();
        }

        // Any name rejection goes back with status 22, even when the check set 34, while the error
        // string keeps the specific reason.
        isValidGroupName(toAccountId, groupName, status);
        if (status.getStatus() != 0) {
            respB.setErrString(status.getMsg());
            respB.setStatus(22);
            LOG.error(status.getMsg());
            return respB.build();
        }
        
        /*
         * Requests without a gid are validated as non-LDAP group requests
         */
        if (!req.hasGid() && !groupHelper.isValidNonLdapRequest(groupName, gid, domainName, accountName, status)) {
            respB.setErrString(status.getMsg());

            respB.setStatus(status.getStatus());
            return respB.build();
        }

        /*
         * Requests with a gid are validated as LDAP group requests
         */
        if (req.hasGid() && !groupHelper.isValidLdapGroupRequest(groupName, gid, domainName, accountName, status)) {
            respB.setErrString(status.getMsg());
            
            respB.setStatus(status.getStatus());
            return respB.build();
        }

        // A missing gid is passed on as Integer.MIN_VALUE and replaced by an allocated gid inside
        // addGroupEntryTxn.
        S3Principal group = new S3Principal(toAccountId, groupName, gid);

        GroupNameRow gnRow = addNewGroupEntry(toAccountId, group, status);
        if (status.getStatus() != 0) {
            respB.setErrString(status.getMsg());
            respB.setStatus(status.getStatus());
            return respB.build();
        }

        // The gid is read from the confirmed name row, so a gid allocated during creation reaches
        // the caller.
        respB.setGid(gnRow.getGid()).setStatus(0);

        LOG.info("Group creation {} is successful ", gnRow);

        return respB.build();
    }

    /**
     * Runs the two steps of creation: addGroupEntryTxn stores the intent row in the name table,
     * then executeGroupCreateTxn writes the id row and confirms the name row. Returns null with a
     * non-zero status if either step fails. When the name already exists the status is 17 and null
     * is still returned.
     */
    private GroupNameRow addNewGroupEntry(int toAccountId, S3Principal group, S3Status status) {
        status.setStatus(0);

        String groupName = group.getName();
        int gid = group.getId();

        /*
         * Add a group name entry as transaction intent
         */
        GroupNameRow gnRow = addGroupEntryTxn(toAccountId, group, status);
        if (status.getStatus() != 0) {
            LOG.error("addGroupEntryTxn failed: account: {} groupName: {} gid: {} status: {}", toAccountId, groupName,
                    gid, status.getStatus());
            return null;
        }

        // When event 1606 is enabled the method returns null right after the intent row is stored,
        // with status still 0 and the later steps not run.
        if (S3Server.isTedEventEnabled(1606))
            return null;

        /*
         * Execute group creation
         */
        gid = getPrincipalIdFromFQId(gnRow.getGid());

        // The gid logged on failure is the one read back from the intent row, so it covers a gid
        // allocated inside addGroupEntryTxn.
        gnRow = executeGroupCreateTxn(toAccountId, gnRow, status);
        if (status.getStatus() != 0) {
            LOG.error("For NewGroup, executeGroupEntryTxn failed: account: {} groupName: {} gid: {} status: {}",
                    toAccountId, groupName, gid, status.getStatus());
            return null;
        }

        return gnRow;
    }

    /**
     * Writes the create intent under the name table lock and returns it. It returns the existing
     * row with status 17 if a finished group has the name, null with status 119 when
     * groupNameInUse reports the name, and null when the put fails. The inner loop handles the
     * lookup and gid allocation; the outer loop restarts the whole attempt after an exception.
     */
    private GroupNameRow addGroupEntryTxn(int toAccountId, S3Principal group, S3Status status) {

        status.setStatus(0);

        String tableName = groupHelper.toStringGroupNameTable(toAccountId);
        String groupName = group.getName();
        int gid = group.getId();

        // The lock is released only in the finally block. It therefore covers the lookup, the
        // in-use check, gid allocation and the put as one step against others that take this
        // account's name table lock.
        groupHelper.lockGroupNameTable(toAccountId);

        try {
            while (true) {

                try {

                    while (true) {

                        GroupNameRow existingRow = null;

                        existingRow = groupHelper.fetchGroupNameRow(toAccountId, groupName, status);

                        if (status.getStatus() == 0) {
                            /*
                             * Check if there is in progress txn for this group go and
                             * wait
                             */
                            if (existingRow.isTxnInProgress()) {
                                // A row whose transaction is still in progress belongs to an
                                // unconfirmed create. The call waits on that name through
                                // addGroupNameTableWaiter and then fetches again;
                                // groupCreateConfirm wakes these waiters once it stores the
                                // confirmed row.
                                groupHelper.addGroupNameTableWaiter(toAccountId, groupName);
                                continue;
                            }

                            status.setStatus(17);
                            status.setMsg("Group: " + groupName + " already exists");
                            return existingRow;

                        } else if (status.getStatus() != 2) {
                            // Any fetch error other than 2, the not-found case, loops back and
                            // fetches again at once without sleeping.
                            LOG.debug("addGroupEntryTxn: Table: {} getGroupName {} failed with {}",
                                    tableName, groupName, status.getStatus());
                            continue;
                        }

                        /* Group not found */
                        status.resetStatus();

                        // A missing row is not enough on its own: groupNameInUse can still refuse
                        // the name, which ends the attempt with status 119 and no row written.
                        if (groupHelper.groupNameInUse(toAccountId, groupName)) {
                            status.setMsg("GroupName " + groupName + " is already in use");
                            status.setStatus(119);
                            return null;
                        }

                        status.resetStatus();

                        // A non-LDAP request arrives here with Integer.MIN_VALUE. getNextGid
                        // supplies an id for the account, and the principal is rebuilt with it. On
                        // a non-zero status the loop goes back to the fetch.
                        if (gid < 0) {
                            gid = accountMgr.getNextGid(toAccountId, status);
                            if (status.getStatus() == 0) {
                                // The principal is rebuilt because getTxnRowForGroupCreate takes
                                // the gid from the principal, not from the local variable.
                                group = new S3Principal(group.getAccountId(), group.getName(), gid);
                                break;
                            }
                            continue;
                        }

                        break;
                    }

                    // Built after any allocation, so the intent row carries the final gid.
                    GroupNameRow putRow = GroupHelper.getTxnRowForGroupCreate(group);

                    groupHelper.putGroupNameRow(toAccountId, putRow, status);
                    if (status.getStatus() != 0) {
                        return null;
                    }

                    // The name enters the helper's name cache only after the put returned status
                    // 0.
                    groupHelper.addToGroupNameCache(toAccountId, groupName);

                    return putRow;

                } catch (Exception e) {
                    // An exception from any step, including the fetch or the allocation, restarts
                    // the outer loop after a two-second pause while the lock stays held.
                    LOG.debug("Exception {} while adding group create txn entry", e);
                    sleepForSeconds(2);
                }
            }

        } finally {
            groupHelper.unlockGroupNameTable(toAccountId);
        }
    }


    /**
     * Second create step: gathers the initial members, writes the id row through
     * newGroupAddGidRow, then confirms the name row. The id row is stored before the confirmation,
     * so the confirmed row's gid already has an id row when waiters are woken.
     */
    GroupNameRow executeGroupCreateTxn(int toAccountId, GroupNameRow inRow, S3Status status) {
    	Set<Long> fqUids = new HashSet<Long>();
    	// LDAP account: the new group gets its LDAP users
    	if(accountMgr.isLDAPAccount(getAccountIdFromFQId(inRow.getGid()))) {
    		// Membership is decided by the account embedded in the gid, not by toAccountId. For an
    		// LDAP group, each uid returned for the group name becomes a fully qualified user id
    		// with that account; for example, account 5 and uid 1001 become getFQId(5, 1001). For
    		// other accounts the set stays empty.
    		int ldapAccountId = getAccountIdFromFQId(inRow.getGid());
    		Set<Integer> uids = ldapInfoMgr.getLdapUsers(inRow.getGroupName());
    		for (int ldapUid : uids) {
    			fqUids.add(getFQId(ldapAccountId,ldapUid));
    		}
    	}
        // newGroupAddGidRow keeps retrying until its put reports status 0.
        newGroupAddGidRow(toAccountId, inRow, fqUids, status);
        if (status.getStatus() != 0) {
            LOG.error("groupCreateAddGid failed with status: {} {}", status.getStatus(), status.getMsg());
            return null;
        }

        GroupNameRow updatedRow = groupCreateConfirm(toAccountId, inRow, status);
        if (status.getStatus() != 0) {
            LOG.error("groupCreateConfirm failed with status: {} {}", status.getStatus(), status.getMsg());
            return null;
        }

        return updatedRow;
    }

    /**
     * Builds the id row from the intent row and the member set, then puts it under the id table
     * lock. On a non-zero status it loops without delay; on an exception it loops after two
     * seconds. There is no retry limit.
     */
    private void newGroupAddGidRow(int toAccountId, GroupNameRow inRow, Set<Long> fqUids, S3Status status) {
        String tableName = groupHelper.toStringGroupIdTable(toAccountId);

        GroupIdRow gidRow = GroupHelper.getGidRowForGroupCreate(inRow, fqUids);

        groupHelper.lockGroupIdTable(toAccountId);

        try {
            while (true) {
                try {
                    groupHelper.putGroupIdRow(toAccountId, gidRow, status);
                    if (status.getStatus() == 0) return;

                    LOG.debug("addGroupId: Table: {} putGroupId {} failed with {}",
                            tableName, gidRow.getGid(), status.getStatus());

                } catch (Exception e) {
                    LOG.info("Exception {} while adding group id entry to table: {}  .. retrying", e, tableName);
                    sleepForSeconds(2);
                }
            }
        } finally {
            groupHelper.unlockGroupIdTable(toAccountId);
        }
    }

    /**
     * Builds the confirmed name row from the intent row and stores it under the name table lock,
     * with the same retry pattern as newGroupAddGidRow.
     */
    private GroupNameRow groupCreateConfirm(int toAccountId, GroupNameRow inRow, S3Status status) {

        String tableName = groupHelper.toStringGroupNameTable(toAccountId);

        GroupNameRow gnConfirmRow = GroupHelper.getRowForGroupCreateConfirm(inRow);

        groupHelper.lockGroupNameTable(toAccountId);

        try {
            while (true) {
                if (LOG.isDebugEnabled())
                    LOG.debug("groupCreateConfirm: Confirming Row: {}", gnConfirmRow.dump());

                try {
                    groupHelper.putGroupNameRow(toAccountId, gnConfirmRow, status);
                    if (status.getStatus() == 0) {
                        // Waiters are woken only after the confirmed row is stored, so
                        // addGroupEntryTxn calls blocked on this name fetch the confirmed row when
                        // they resume.
                        groupHelper.wakeUpAllGroupNameTableWaiters(toAccountId, gnConfirmRow.getGroupName());
                        return gnConfirmRow;
                    }

                    LOG.debug("groupCreateConfirm: Table: {} putGroupName {} failed with {}",
                            tableName, gnConfirmRow.getGroupName(), status.getStatus());

                } catch (Exception e) {
                    LOG.info("Exception {} while adding group name confirm to table: {}, retrying..", e, tableName);
                    sleepForSeconds(2);
                }
            }
        } finally {
            groupHelper.unlockGroupNameTable(toAccountId);
        }
    }


    /*
     * Returns the fully qualified gid to attach policies to, creating the
     * LDAP group entry or the cross account gid entry when needed
     */
    public long getGidForPolicyAttach(int toAccountId, String groupName, int groupAccountId, S3Status status) {
        return prepareGidForPolicyOp(toAccountId, groupName, groupAccountId, true, status);
    }

    /**
     * Resolves the gid the same way as attach but with createEntry false, so it never creates an
     * LDAP group or a cross-account id row.
     */
    public long getGidForPolicyDetach(int toAccountId, String groupName, int groupAccountId, S3Status status) {
        return prepareGidForPolicyOp(toAccountId, groupName, groupAccountId, false, status);
    }


    /**
     * Attaches a policy to groupId's row in toAccountId's id table under that table's lock, and
     * returns the stored row. It fails with the fetch status, or with 2 when deletion is in
     * progress. A policy already present returns the current row with status 0, and a row already
     * holding MAX_POLICY_ATTACH_COUNT policies gets 34. Only exceptions are retried, after two
     * seconds.
     */
    public CLDBS3GroupIdRow addPolicyToGroup(int toAccountId, long groupId, int policyId, S3Status status) {

        status.resetStatus();
        String tableName = groupHelper.toStringGroupIdTable(toAccountId);

        groupHelper.lockGroupIdTable(toAccountId);

        try {
            while (true) {
                try {
                    GroupIdRow gidRow = groupHelper.fetchGroupIdRow(toAccountId, groupId, status);

                    if (status.getStatus() != 0) {
                        String msg = "addPolicyToGroup: policy: " + policyId + "gid: " + groupId + " fetch for account: " + toAccountId + " err: " + status.getStatus();
                        LOG.debug(msg);
                        status.setStatus(status.getStatus());
                        status.setMsg(msg);
                        return null;
                    }

                    if (status.getStatus() == 0) {
                        if (gidRow.isDeleteInProgress()) {

                            String msg = "addPolicyToGroup: policy: " + policyId + "gid: " + groupId + " doesn't exist in account: " + toAccountId;
                            LOG.debug(msg);
                            status.setStatus(2);
                            status.setMsg(msg);
                            return null;
                        }
                    }

                    /*
                     * Add policy only if it is not present for the given gid
                     */
                    if (gidRow.getPolicies().contains(policyId)) {
                        LOG.debug("addPolicyToGroup: policy: {} already attached to group gid: {}", policyId, groupId);
                        status.setStatus(0);
                        return gidRow.getOnDiskRow();
                    }

                    //limit on max policy attach count to a group
                    if (gidRow.getPolicies().size() >= MAX_POLICY_ATTACH_COUNT) {
                        String msg = "can't attach policy: " + policyId + " to gid: " + groupId + ": exceeds maxAllowed attach Count: " + MAX_POLICY_ATTACH_COUNT;
                        LOG.debug(msg);
                        status.setStatus(34);
                        status.setMsg(msg);
                        return null;
                    }

                    // The new row is derived from the one just fetched, and the held lock keeps
                    // other lock holders from changing the row between the fetch and the put.
                    GroupIdRow txnRow = GroupHelper.getRowForPolicyAttach(gidRow, policyId);
                    groupHelper.putGroupIdRow(toAccountId, txnRow, status);
                    if (status.getStatus() != 0) {
                        LOG.debug("addPolicyToGroup: policy: {} put GroupId for gid: {} got error {}, trying again", policyId, groupId, status.getStatus());
                        return null;
                    }

                    LOG.debug("addPolicyToGroup Successful gidRow: {}", txnRow);
                    return txnRow.getOnDiskRow();

                } catch (Exception e) {
                    LOG.debug("Exception {} while adding addPolicyToGroup txn to table: {} , retrying..", e, tableName);
                    sleepForSeconds(2);
                }
            }

        } finally {
            groupHelper.unlockGroupIdTable(toAccountId);
        }
    }

    /**
     * Mirror of addPolicyToGroup: a policy that is not attached returns the current row with
     * status 0; otherwise the policy is removed.
     */
    public CLDBS3GroupIdRow removePolicyFromGroup(int toAccountId, long groupId, int policyId, S3Status status) {

        status.resetStatus();
        String tableName = groupHelper.toStringGroupIdTable(toAccountId);

        groupHelper.lockGroupIdTable(toAccountId);

        try {
            while (true) {
                try {
                    GroupIdRow gidRow = groupHelper.fetchGroupIdRow(toAccountId, groupId, status);

                    if (status.getStatus() != 0) {
                        String msg = "removePolicyFromGroup: policy: " + policyId + "gid: " + groupId + " fetch for account: " + toAccountId + " err: " + status.getStatus();
                        LOG.debug(msg);
                        status.setStatus(status.getStatus());
                        status.setMsg(msg);
                        return null;
                    }

                    if (status.getStatus() == 0) {
                        if (gidRow.isDeleteInProgress()) {

                            String msg = "removePolicyFromUser: policy: " + policyId + "gid: " + groupId + " doesn't exist in account: " + toAccountId;
                            LOG.debug(msg);
                            status.setStatus(2);
                            status.setMsg(msg);
                            return null;
                        }
                    }

                    if (!gidRow.getPolicies().contains(policyId)) {
                        LOG.debug("removePolicyFromGroup: policy: {} already detached from group gid: {}", policyId, groupId);
                        status.setStatus(0);
                        return gidRow.getOnDiskRow();
                    }
                    GroupIdRow updatedRow = GroupHelper.getRowForPolicyDetach(gidRow, policyId);

                    // Example: a gid from account 7 stored in account 3's table loses its only
                    // policy, so the row is deleted from account 3's table;
                    // insertCrossAccountGidEntry recreates it on the next attach. A group's own
                    // account keeps its row even with no policies.
                    if (getAccountIdFromFQId(groupId) != toAccountId && updatedRow.getPolicies().isEmpty()) {
                        /* if it is a cross account group and if there are no policy entries left
                         * remove the groupId row from the table */

                        groupHelper.deleteGroupIdRow(toAccountId, groupId, status);
                    } else {
                        groupHelper.putGroupIdRow(toAccountId, updatedRow, status);
                    }

                    if (status.getStatus() != 0) {
                        LOG.debug("removePolicyFromGroup: policy: {} put GroupId for gid: {} got error {}, trying again", policyId, groupId, status.getStatus());
                        return null;
                    }

                    // The row without the policy is returned even when it was deleted from the
                    // table instead of stored.
                    return updatedRow.getOnDiskRow();

                } catch (Exception e) {
                    LOG.debug("Exception {} while adding removePolicyFromGroup txn to table: {} , retrying..", e, tableName);
                    sleepForSeconds(2);
                }
            }

        } finally {
            groupHelper.unlockGroupIdTable(toAccountId);
        }
    }

    /**
     * Resolves the fully qualified gid of groupName in groupAccountId for a policy on toAccountId,
     * returning Long.MIN_VALUE with a non-zero status on failure. In the same account, an existing
     * valid group is returned directly, and for an LDAP account a missing group is resolved
     * through LDAP. Across accounts, the gid comes from the group account or from LDAP, and with
     * createEntry an id row for it is placed in toAccountId's table.
     */
    private long prepareGidForPolicyOp(int toAccountId, String groupName, int groupAccountId, boolean createEntry, S3Status status) {

        status.resetStatus();
        long groupId = Long.MIN_VALUE;
        boolean isLDAPGroup = accountMgr.isLDAPAccount(groupAccountId);
        GroupIdRow gidRow = null;

        if (toAccountId == groupAccountId) {  // group in the same account
            // getGidIfGroupValid passes on the fetch status, 2 for a missing row, and sets 1 for
            // an invalid group or one being deleted.
            groupId = getGidIfGroupValid(groupName, groupAccountId, status);
            if (status.getStatus() == 0) {
                return groupId;
            }

            if (!isLDAPGroup) {          //non LDAP
                return Long.MIN_VALUE;
            }

            /*
             * For LDAP, only a missing group is resolved further
             */
            if (status.getStatus() != 2) {
                // A status of 1 from an invalid or deleting group therefore ends here for LDAP
                // accounts too.
                return Long.MIN_VALUE;
            }

            status.resetStatus();

            /*
             * Without createEntry only the LDAP gid is resolved
             */
            if (!createEntry) {
                // For detach, the LDAP gid is combined with the group account to form the fully
                // qualified id, and nothing is stored.
                int ldapGid = groupHelper.getLdapGroupId(groupName, status);
                if (status.getStatus() != 0) {
                    return Long.MIN_VALUE;
                }

                return getFQId(groupAccountId, ldapGid);
            }

            // For attach, the group is added to the account returned by
            // S3AccountManager.getLDAPAccountId, not to groupAccountId, and the gid of that row is
            // returned.
            GroupNameRow gnRow = createLDAPEntryIfAbsent(groupName, status);
            if (status.getStatus() != 0) {
                return Long.MIN_VALUE;
            }

            return gnRow.getGid();
        }


        /* cross account operation, check if the groupId is valid in groupAccount */
        groupId = getGidIfGroupValid(groupName, groupAccountId, status);
        // In the cross-account case, an LDAP group absent from the group account is resolved
        // through LDAP, with the gid formed from groupAccountId.
        if (isLDAPGroup && status.getStatus() == 2) {
            int ldapGid = groupHelper.getLdapGroupId(groupName, status);
            if (status.getStatus() != 0) {
                return Long.MIN_VALUE;
            }

            groupId = getFQId(groupAccountId, ldapGid);
        }

        if (status.getStatus() != 0) {
            return Long.MIN_VALUE;
        }

        // Detach needs only the gid, so the attaching account's table is left untouched.
        if (!createEntry) {
            return groupId;
        }

        // An existing cross-account id row is reused, so repeated attaches add no duplicate rows.
        gidRow = insertCrossAccountGidEntry(toAccountId, groupName, groupId, status);

        if (status.getStatus() != 0) {
            return Long.MIN_VALUE;
        }

        return gidRow.getGid();
    }

    /*
     * Adds the LDAP group to the LDAP account unless it is already there
     */
    private GroupNameRow createLDAPEntryIfAbsent(String groupName,
                                                 S3Status status) {
        status.resetStatus();
        // LDAP groups are stored in the account returned by getLDAPAccountId, whatever account the
        // caller works in.
        int accountId = S3AccountManager.getLDAPAccountId();
        GroupNameRow gnRow = groupHelper.fetchGroupNameRow(accountId, groupName, status);
        // An existing row is returned without checking isValid or any transaction in progress. A
        // fetch error other than 2 returns null with that status.
        if (status.getStatus() == 0) {
            /*
             * Entry already present
             */
            return gnRow;
        }

        if (status.getStatus() != 2) {
            return null;
        }

        /*
         * Entry not present, so take the gid from LDAP
         * and add a new group
         */
        int ldapGid = groupHelper.getLdapGroupId(groupName, status);
        if (status.getStatus() != 0) {
            return null;
        }

        // The LDAP gid is combined with the LDAP account and then split again. The principal id
        // passed on is the principal part of that fully qualified id, and as long as it is not
        // negative, addGroupEntryTxn uses it instead of allocating a gid.
        long groupId = getFQId(accountId, ldapGid);
        int principalId = getPrincipalIdFromFQId(groupId);

        S3Principal group = new S3Principal(accountId, groupName, principalId);

        gnRow = addNewGroupEntry(accountId, group, status);
        // A concurrent create of the same name ends with status 17; the row it stored is fetched
        // and used instead.
        if (status.getStatus() == 17) {
            status.resetStatus();
            gnRow = groupHelper.fetchGroupNameRow(accountId, groupName, status);
        }
        if (status.getStatus() != 0) {
            return null;
        }

        status.setStatus(0);

        return gnRow;
    }

    /**
     * Resolves a name to its fully qualified gid in groupAccountId by following the name row to
     * its id row. Errors from either fetch pass through unchanged, while an invalid name row or an
     * id row being deleted both give status 1.
     */
    private long getGidIfGroupValid(String groupName, int groupAccountId, S3Status status) {

        GroupNameRow gnRow = groupHelper.fetchGroupNameRow(groupAccountId, groupName, status);
        if (status.getStatus() != 0) {
            return Long.MIN_VALUE;
        }

        if (!gnRow.isValid()) {
            status.setStatus(1);
            status.setMsg("getNonLdap: groupname: " + groupName + " not valid in account: " + groupAccountId);
            return Long.MIN_VALUE;
        }

        GroupIdRow gidRow = groupHelper.fetchGroupIdRow(groupAccountId, gnRow.getGid(), status);
        if (status.getStatus() != 0) {
            return Long.MIN_VALUE;
        }

        if (gidRow.isDeleteInProgress()) {
            status.setStatus(1);
            status.setMsg("getNonLdap: groupname: " + groupName + " under deletion in account: " + groupAccountId);
            return Long.MIN_VALUE;
        }

        return gidRow.getGid();
    }

    /**
     * Ensures toAccountId's id table holds a row for a gid owned by another account, under that
     * table's lock. An existing row is returned as it is, and a row being deleted gives 2. Any
     * other fetch error returns null, and a missing row is created from getGidRowForCrossAccount.
     */
    private GroupIdRow insertCrossAccountGidEntry(int toAccountId, String groupName, long groupId, S3Status status) {

        status.resetStatus();
        String tableName = groupHelper.toStringGroupIdTable(toAccountId);

        groupHelper.lockGroupIdTable(toAccountId);

        try {
            while (true) {

                try {
                    GroupIdRow gidRow = groupHelper.fetchGroupIdRow(toAccountId, groupId, status);

                    if (status.getStatus() == 0) {
                        if (gidRow.isDeleteInProgress()) {
                            status.setStatus(2);
                            status.setMsg("insertCrossAccountGid:  gid: " + groupId + " under deletion");
                            return null;
                        }
                        return gidRow;
                    }

                    if (status.getStatus() != 2) {
                        return null;
                    }

                    status.resetStatus();

                    gidRow = GroupHelper.getGidRowForCrossAccount(groupId, groupName);
                    groupHelper.putGroupIdRow(toAccountId, gidRow, status);
                    if (status.getStatus() != 0) {
                        return null;
                    } else {
                        return gidRow;
                    }

                } catch (Exception e) {
                    LOG.debug("Exception {} while adding inserCrossAccountGid txn to table: {} , retrying..", e, tableName);
                    sleepForSeconds(2);
                }
            }
        } finally {
            groupHelper.unlockGroupIdTable(toAccountId);
        }
    }

    /**
     * Adds a user to a group's id row. The table is chosen from the account part of groupId, so
     * membership lives in the group's own account. A missing row or a deletion in progress fails,
     * and an existing member returns the current row with status 0. Unlike policies, no member
     * limit is checked.
     */
    public CLDBS3GroupIdRow addUserToGroup(long groupId, long userId, S3Status status) {

        status.resetStatus();
        int toAccountId = S3ServerUtil.getAccountIdFromFQId(groupId);
        String tableName = groupHelper.toStringGroupIdTable(toAccountId);

        groupHelper.lockGroupIdTable(toAccountId);

        try {
            while (true) {
                try {
                    GroupIdRow gidRow = groupHelper.fetchGroupIdRow(toAccountId, groupId, status);

                    if (status.getStatus() != 0) {
                        String msg = "addUserToGroup: fetch groupId row failed for group: " + groupId + " in account: " + toAccountId + " err: " + status.getStatus();
                        LOG.debug(msg);
                        status.setStatus(status.getStatus());
                        status.setMsg(msg);
                        return null;
                    }

                    if (status.getStatus() == 0) {
                        if (gidRow.isDeleteInProgress()) {

                            String msg = "addUserToGroup: groupid: " + groupId + " doesn't exist in account: " + toAccountId;
                            LOG.debug(msg);
                            status.setStatus(2);
                            status.setMsg(msg);
                            return null;

                        }
                    }

                    /*
                     * Add user only if it is not present for the given gid
                     */
                    if (gidRow.getUsers().contains(userId)) {
                        LOG.debug("addUserToGroup: User: {} already attached to group gid: {}", userId, groupId);
                        status.setStatus(0);
                        return gidRow.getOnDiskRow();
                    }

                    GroupIdRow txnRow = GroupHelper.getRowForUserAdd(gidRow, userId);
                    groupHelper.putGroupIdRow(toAccountId, txnRow, status);
                    if (status.getStatus() != 0) {
                        LOG.debug("addUserToGroup: put GroupId for gid: {} got error {}, trying again", groupId, status.getStatus());
                        return null;
                    }

                    return txnRow.getOnDiskRow();
                } catch (Exception e) {
                    LOG.debug("Exception {} while adding addUserToGroup txn to table: {} , retrying..", e, tableName);
                    sleepForSeconds(2);
                }
            }

        } finally {
            groupHelper.unlockGroupIdTable(toAccountId);
        }
    }

    /**
     * Mirror of addUserToGroup: a user not in the group returns the current row with status 0.
     */
    public CLDBS3GroupIdRow removeUserFromGroup(long groupId, long userId, S3Status status) {

        status.resetStatus();
        int toAccountId = S3ServerUtil.getAccountIdFromFQId(groupId);
        String tableName = groupHelper.toStringGroupIdTable(toAccountId);

        groupHelper.lockGroupIdTable(toAccountId);

        try {
            while (true) {
                try {
                    GroupIdRow gidRow = groupHelper.fetchGroupIdRow(toAccountId, groupId, status);

                    if (status.getStatus() != 0) {
                        String msg = "removeUserFromGroup: fetch groupId row failed for group: " + groupId + " in account: " + toAccountId + " err: " + status.getStatus();
                        LOG.debug(msg);
                        status.setStatus(status.getStatus());
                        status.setMsg(msg);
                        return null;
                    }

                    if (status.getStatus() == 0) {
                        if (gidRow.isDeleteInProgress()) {

                            String msg = "removeUserFromGroup: groupid: " + groupId + " doesn't exist in account: " + toAccountId;
                            LOG.debug(msg);
                            status.setStatus(2);
                            status.setMsg(msg);
                            return null;
                        }
                    }

                    if (!gidRow.getUsers().contains(userId)) {
                        LOG.debug("removeUserFromGroup: user: {} already detached from group gid: {}", userId, groupId);
                        status.setStatus(0);
                        return gidRow.getOnDiskRow();
                    }

                    GroupIdRow txnRow = GroupHelper.getRowForUserRemove(gidRow, userId);
                    groupHelper.putGroupIdRow(toAccountId, txnRow, status);
                    if (status.getStatus() != 0) {
                        LOG.debug("removeUserFromGroup: put GroupId for gid: {} got error {}, trying again", groupId, status.getStatus());
                        return null;
                    }

                    return txnRow.getOnDiskRow();
                } catch (Exception e) {
                    LOG.debug("Exception {} while adding removeUserFromGroup txn to table: {} , retrying..", e, tableName);
                    sleepForSeconds(2);
                }
            }

        } finally {
            groupHelper.unlockGroupIdTable(toAccountId);
        }
    }

    /**
     * Makes sure an LDAP group exists in the LDAP account. The row is discarded and only the
     * status reaches the response, so a group that already exists also gives status 0.
     */
    public S3AddDefaultGroupResponse groupAddToDefaultAccount(S3AddDefaultGroupRequest req) {

        S3Status status = new S3Status();
        S3AddDefaultGroupResponse.Builder resp = S3AddDefaultGroupResponse.newBuilder();

        createLDAPEntryIfAbsent(req.getGroupName(), status);

        if (status.getStatus() != 0) {
            String msg = status.getMsg();
            LOG.error(msg);
            return resp.setErrString(msg).setStatus(status.getStatus()).build();
        }

        return resp.setStatus(0).build();
    }
    
    /**
     * Request to remove Group
     * @param callContext
     * @param req
     * @return S3RemoveGroupResponse
     */
    public S3RemoveGroupResponse groupRemove(RpcCallContext callContext, S3RemoveGroupRequest req) {
        // Handles the remove RPC. The account is checked before the audit record is added; then
        // addGroupRemoveTxn marks the id row for removal and executeGroupRemoveTxn deletes both
        // rows.
        S3RemoveGroupResponse.Builder respB = S3RemoveGroupResponse.newBuilder();
        S3Status status = new S3Status();
        final String domainName = req.getDomainName();
        final String accountName = req.getAccountName();
        final String groupName = req.getGroupName();
        int accountId = accountMgr.getAccountId(domainName, accountName);
        if (accountId < 0) {
            String msg = "Invalid account for group remove, group: " + groupName + " Account: " + accountMgr.getAccountFqn(domainName, accountName);
           
            respB.setErrString(msg);
            respB.setStatus(22);
            return respB.build();
        }
        CredentialsMsg creds = S3Server.getUserCreds(callContext, req.hasCreds() ? req.getCreds() : null);
        S3Server.addAuditRecord(creds, AuditRecord.Op.s3RemoveGroup,domainName +"."+accountName);
        // The group name goes into the audit entry only when it is not empty.
        if(!groupName.isEmpty())
        {
            AuditRecord auditRecord = S3Server.getInstance().getAuditRecord();
            auditRecord.setValues("groupName", null, groupName);
        }
        GroupIdRow gidRow = addGroupRemoveTxn(accountId, groupName, status);
        if (status.getStatus() != 0) {
            respB.setErrString(status.getMsg());
            respB.setStatus(status.getStatus());
            return respB.build();
        }
        // When event 1613 is enabled the method returns null after the removal intent is stored,
        // leaving both rows in place.
        if (S3Server.isTedEventEnabled(1613))
            return null;
        executeGroupRemoveTxn(accountId, gidRow, status);
        respB.setStatus(0);
        LOG.info("Group remove {} is successful, {}", gidRow);
        return respB.build();
    }
    
    /**
     * Checks the name row first. Then, under the id table lock, it waits out any other removal of
     * the same gid and refuses with 95 if policies are attached or, outside LDAP accounts, if
     * users are attached. Otherwise it stores the row from getGidRowForGroupRemoveTxn.
     */
    private GroupIdRow addGroupRemoveTxn(int accountId, String groupName, S3Status status) {

        GroupNameRow gnRow = groupHelper.fetchGroupNameRow(accountId, groupName, status);
        if (status.getStatus() != 0 || !gnRow.isValid()) {
            // The null check covers a failed fetch that returns no row; a fetched but invalid row
            // is reported as 2.
            if (gnRow != null && !gnRow.isValid()) {
                status.setStatus(2);
                status.setMsg("Group: " + groupName + " not valid");
            }
            LOG.error("addGroupRemoveTxn: Fetch GroupName failed: {}", status.getStatus());
            return null;
        }
        long groupId = gnRow.getGid();
        String tableName = groupHelper.toStringGroupIdTable(accountId);
        groupHelper.lockGroupIdTable(accountId);
        try {
        	while (true) {
				try {
					GroupIdRow gidRow;
					// While another removal is marked on the row, the call waits on the gid
					// through addGroupIdTableWaiter and then fetches again. A fetch error returns
					// null with that status.
					while (true) {
						gidRow = groupHelper.fetchGroupIdRow(accountId, groupId, status);
						if (status.getStatus() != 0)
							return null;
	            		if (!gidRow.isDeleteInProgress())
	            			break;
	                    /* Another Delete operation is in progress, go and wait */
						groupHelper.addGroupIdTableWaiter(accountId, groupId);
					}

	            	if (!gidRow.getPolicies().isEmpty()) {
						status.setStatus(95);
						status.setMsg("Group: " + groupName + " remove failed, since it has policies attached");
						return null;
					}
                	
                	// Groups of an LDAP account can be removed with members still listed; their
                	// member set is filled from LDAP when they are created.
                	if (!accountMgr.isLDAPAccount(accountId) && !gidRow.getUsers().isEmpty()) {
                		status.setStatus(95);
                		status.setMsg("Group: " + groupName + " remove failed, since it has users attached");
                		return null; 
				    }
                	
                	GroupIdRow txnRow = GroupHelper.getGidRowForGroupRemoveTxn(gidRow);
                	// The put's status is left for the caller, and groupRemove stops on a non-zero
                	// value; the row is returned either way.
                	groupHelper.putGroupIdRow(accountId, txnRow, status);
                	return txnRow;
                	
				} catch (Exception e) {
					LOG.debug("Exception {} while remove group entry from table {}", e, tableName);
					sleepForSeconds(2);
				}
			}
        } finally {
        	groupHelper.unlockGroupIdTable(accountId);
        }
    }
    
    /**
     * Deletes the name row under the name table lock, then the id row under the id table lock,
     * then updates the group version; the two locks are never held together. Deleting the name row
     * first stops lookups by name, while the id row marked by addGroupRemoveTxn is already turned
     * away by methods that check isDeleteInProgress. Each delete is retried only when it throws,
     * not on a non-zero status.
     */
    void executeGroupRemoveTxn(int accountId, GroupIdRow gidRow, S3Status status) {

        String tableName = groupHelper.toStringGroupNameTable(accountId);
        String groupName = gidRow.getGroupName();
        groupHelper.lockGroupNameTable(accountId);
        try {
            // delete group name row
            while (true) {
                try {
                    groupHelper.deleteGroupNameRow(accountId, groupName, status);
                    break;
                } catch (Exception e) {
                    LOG.debug("Exception {} while removing group name table entry from table {} policy: {}", e, tableName, groupName);
		            sleepForSeconds(2);
                }
            }
        } finally {
            groupHelper.unlockGroupNameTable(accountId);
        }
        // delete group id row
    	tableName = groupHelper.toStringGroupIdTable(accountId);
    	long groupId = gidRow.getGid();
    	groupHelper.lockGroupIdTable(accountId);
	    try {
	        while (true) {
	            try {
	                groupHelper.deleteGroupIdRow(accountId, groupId, status);
                    // The cache entry is dropped inside the same retry as the id row delete, so an
                    // exception from either repeats both.
                    groupHelper.removeFromGroupCache(accountId, groupName);
	                break;
	            } catch (Exception e) {
	                LOG.debug("Exception {} while removing group id table entry from table {} group: {}", e, tableName, groupId);
                    sleepForSeconds(2);
	            }
	        }
	    } finally {
	        groupHelper.unlockGroupIdTable(accountId);
	    }
	    
	    // Runs after both rows are gone, and its result is what status holds when the method
	    // returns.
	    groupHelper.updateGroupVersion(accountId, status);
    }

	/**
	 * Looks up the name row, rejects an invalid one with 2, and then continues with the gid
	 * overload.
	 */
	public CLDBS3GroupIdRow getGroupInfo(int accountId, String groupName, final S3Status status) {
        
    	GroupNameRow gnRow = groupHelper.fetchGroupNameRow(accountId, groupName, status);
		if (status.getStatus() != 0) {
			LOG.error("Fetch GroupName failed: {}", status.getStatus());
            return null;
		}
		if(!gnRow.isValid()) {
		    status.setStatus(2);
            status.setMsg("GroupName: " + groupName +" not valid");
            return null;
		}
		long gid = gnRow.getGid();
		return getGroupInfo(accountId, gid,status);
    }

    /**
     * Returns the stored id row, or null with the fetch status, or null with 2 while a removal is
     * in progress.
     */
    public CLDBS3GroupIdRow getGroupInfo(int accountId, long gid, final S3Status status) {
        
    	GroupIdRow gidRow = groupHelper.fetchGroupIdRow(accountId, gid, status);
		if (status.getStatus() != 0) {
            LOG.debug("getGroupInfo: fetch GroupId for gid: {} got error {}", gid, status.getStatus());
            return null;
        }
		if (gidRow.isDeleteInProgress()) {
            status.setStatus(2);
            status.setMsg("getGroupInfo: uid: " + gid + " doesn't exist");
            return null;
        }
        return gidRow.getOnDiskRow();
    }
}

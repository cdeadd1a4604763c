/*
 * Serves the policy requests of an S3 server: create, attach, detach, modify, remove, and bulk
 * attach or detach. These work over per-account policy-name and policy-id tables reached through
 * PolicyHelper. Each RPC handler writes an audit entry before it checks the account, resolves
 * account ids, and then runs most changes as staged transactions. A row is written under that
 * table's lock with an in-progress or delete marker, the change is applied to the user and group
 * managers or to the other table, and a confirm step rewrites the row and wakes threads that
 * registered as waiters on it. Results pass between methods through a mutable S3Status, where 0
 * means success and any other code travels with a message. init must run before any request,
 * because the account, user and group managers stay null until then.
 */
package com.galvitor.fs.cldbs3server.policy;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.AuditRecord.Op;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.cldbs3server.S3ServerUtil;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.cldbs3server.group.S3GroupManager;
import com.galvitor.fs.cldbs3server.user.S3UserManager;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.CLDBS3ServerProto.CLDBS3GroupIdRow;
import com.galvitor.fs.proto.CLDBS3ServerProto.CLDBS3UserIdRow;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AttachPolicyRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AttachPolicyResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3BulkPolicyAttachRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3BulkPolicyAttachResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3BulkPolicyDetachRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3BulkPolicyDetachResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3CreatePolicyRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3CreatePolicyResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DetachPolicyRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DetachPolicyResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ModifyPolicyRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ModifyPolicyResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3PolicyPrincipals;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3RemovePolicyRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3RemovePolicyResponse;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3PolicyManager {
  private static final Logger LOG = LogManager.getLogger(S3PolicyManager.class);
  /**
   * Holds the lazily built singleton; it is volatile so that the double-checked locking in
   * getInstance hands other threads a fully constructed object rather than a partly initialized
   * one.
   */
  private static volatile S3PolicyManager s_instance = null;

  /**
   * PolicyHelper singleton that owns the name and id tables, their locks, waiter lists and caches;
   * it is taken at construction time, but its own init only runs from init() below.
   */
  private PolicyHelper policyHelper = PolicyHelper.getInstance();
  /**
   * Set only by init(); every request path dereferences these managers, so a request served before
   * init() would fail on a null reference.
   */
  private S3AccountManager accountMgr;
  private S3UserManager userMgr;
  private S3GroupManager groupMgr;
  
  /**
   * The unsynchronized null test keeps later calls lock-free; the second test inside the class
   * lock stops two threads that both saw null from each building a manager.
   */
  public static S3PolicyManager getInstance() throws Exception {
    if (s_instance == null) {
      synchronized (S3PolicyManager.class) {
        if (s_instance == null) {
          s_instance = new S3PolicyManager();
        }
      }
    }
    return s_instance;
  }

  /**
   * Wires nothing; collaborators are attached later by init(), so a fresh instance cannot serve
   * requests on its own.
   */
  public S3PolicyManager() throws Exception {
  }

  /*
   * Adds a new account entry to the S3PolicyManager.
   * Once successful, an account is ready to manage its policy
   */
  public boolean addAccount(int accountId, String pathPefix) throws Exception {
    return policyHelper.addAccount(accountId, pathPefix);
  }
  /**
   * Delegates to PolicyHelper, which reports the outcome through status rather than through a
   * return value.
   */
  public void removeAccount(int accountId, S3Status status) {
    policyHelper.removeAccount(accountId, status);
  }
  public boolean finalizeAccount(int accountId) throws Exception {
    return policyHelper.finalizeAccount(accountId);
  }
  
  /**
   * Must run once before requests are served. It attaches the account, user and group manager
   * singletons, then initializes PolicyHelper, and returns true whenever no exception escapes.
   */
  public boolean init() throws Exception {
    accountMgr = S3AccountManager.getInstance();
    userMgr = S3UserManager.getInstance();
    groupMgr = S3GroupManager.getInstance();
    policyHelper.init();
    return true;
  }
  
  /**
   * Checks the length first, then the characters, leaving the verdict in status (0 when valid).
   * Examples: "" fails with 34 and the length message; "read only" fails with 22 because a space
   * is outside the allowed set; "Read-Only_1.v2" passes.
   */
  void isValidPolicyName(int accountId, String policyName, S3Status status) {
    status.resetStatus();
    int len = policyName.length();
    if (len < 1 || len > 64) {
      status.setMsg("Permissible name length is [1-64]");
      status.setStatus(34);
      return;
    }
    // check the characters, match against the set "[a-zA-Z0-9_+=,.@-]+"
    Pattern validName = Pattern.compile("[a-zA-Z0-9_+=,.@-]+");
    Matcher matcher = validName.matcher(policyName);
    // matches() requires the entire name to consist of allowed characters; a valid prefix followed
    // by one bad character still fails.
    if (!matcher.matches()) {
      status.setMsg("Invalid name, Allowed Chars: " + validName.toString());
      status.setStatus(22);
    }
    return;
  }
  
  /**
   * Create flow: audit, resolve the owning account, validate the name, then run addNewPolicyEntry.
   * Any failure returns status plus errString. Status 0 means the name row and the id row have
   * both been written and the name row confirmed, unless a test event cut the flow short.
   */
  public S3CreatePolicyResponse policyCreate(RpcCallContext c, S3CreatePolicyRequest req) {
    S3CreatePolicyResponse.Builder respB = S3CreatePolicyResponse.newBuilder();
    S3Status status = new S3Status();
    
    // get account id
    String domainName = req.getDomainName();
    String accountName = req.getAccountName();
    String policyName = req.getPolicyName();
    byte[] policyDoc = req.getPolicyDoc().toByteArray();
    // The audit entry is written before any validation, so rejected creates are audited too; the
    // resource is "domain.account", e.g. "dom1.acct1".
    addPolicyAuditRecord(c, req.hasCreds() ? req.getCreds() : null,
        Op.s3CreatePolicy, 
        domainName+"."+accountName, 
        policyName, null, null, null);

    // A negative id means the domain/account pair did not resolve; the FQN is computed only to
    // build the message.
    int toAccountId = accountMgr.getAccountId(domainName, accountName);
    if (toAccountId < 0) {
      String msg = "Invalid account for policy create, policy: " + policyName + " Account: " 
          + accountMgr.getAccountFqn(domainName, accountName);
      respB.setErrString(msg);
      respB.setStatus(22);
      return respB.build();
    }
    
    // verify policyName
    isValidPolicyName(toAccountId, policyName, status);
    // Name errors always reach the caller as 22, even when isValidPolicyName chose 34 for a bad
    // length.
    if (status.getStatus() != 0) {
      respB.setErrString(status.getMsg());
      respB.setStatus(22);
      LOG.error(status.getMsg());
      return respB.build();
    }
    
    // On failure the helper's own status code is passed through unchanged, e.g. 17 when the name
    // already exists or 119 when PolicyHelper reports the name in use.
    PolicyNameRow pnRow = addNewPolicyEntry(toAccountId, policyName, policyDoc, status);
    if (status.getStatus() != 0) {
      respB.setErrString(status.getMsg());
      respB.setStatus(status.getStatus());
      return respB.build();
    }

    respB.setStatus(0);
    LOG.info("Policy creation {} is successful, pnRow: {}", pnRow);
    return respB.build();
  }
  /**
   * Two phases. addPolicyEntryTxn writes a pending name row holding a freshly allocated pid.
   * executePolicyEntryTxn then stores the id row and confirms the name row. Returns null whenever
   * status ends non-zero.
   */
  private PolicyNameRow addNewPolicyEntry(int toAccountId, 
      String policyName, byte[] policyDoc, S3Status status) {
    // Cleared here so a code left over from the caller cannot be mistaken for a failure of the
    // first phase.
    status.setStatus(0);
    PolicyNameRow pnRow = addPolicyEntryTxn(toAccountId, 
        policyName, policyDoc, status);
    if (status.getStatus() != 0) {
      LOG.error("addNewPolicyEntry failed: account: {} policyName: {} status: {}",
          toAccountId, policyName, status.getStatus());
      return null;
    }
    // for test purpose
    if (S3Server.isTedEventEnabled(1607)) {
      // With this test event enabled, the method returns null with status 0 after phase one,
      // leaving the name row pending and no id row written.
      return null;
    }
    // The pid is kept only for the failure log, because executePolicyEntryTxn returns null on
    // error.
    int pid = pnRow.getPid();
    // execute the transaction
    pnRow = executePolicyEntryTxn(toAccountId, pnRow, status);
    if (status.getStatus() != 0) {
      LOG.error("For NewPolicy, executePolicyEntryTxn failed: account: {} policyName: {} pid: {} status: {}",
          toAccountId, policyName, pid, status.getStatus());
      return null;
    }
    return pnRow;
  }
  
  /*
   * Add new policy in policy-name in-progress txn.
   */
  private PolicyNameRow addPolicyEntryTxn(
      int toAccountId, String policyName, byte[] policyDoc, S3Status status) {
    // The account's name-table lock is held for the whole retry loop, and the finally block
    // releases it however the loop exits. Outcomes: the existing row with 17, null with 119, null
    // with the put's status, or the newly stored pending row with status 0.
    status.setStatus(0);
    String tableName = policyHelper.toStringPolicyNameTable(toAccountId);
    policyHelper.lockPolicyNameTable(toAccountId);
    try {
      while (true) {
        try {
          // Status 0 means a row for this name exists; 2 means it does not (handled below); any
          // other code is treated as transient and retried.
          PolicyNameRow existingRow = policyHelper.fetchPolicyNameRow(toAccountId, policyName, status);
          if (status.getStatus() == 0) {
            // if txn already in-progress then wait
            if (existingRow.isTxnInProgress()) {
              // Another create of the same name is mid-flight. This thread registers as a waiter,
              // which policyCreateConfirm wakes, then fetches again so it sees the other create's
              // final row and fails with 17.
              policyHelper.addPolicyNameTableWaiter(toAccountId, policyName);
              continue;
            }
            
            // Let's format nice error msg to user and finish this operation.
            status.setStatus(17);
            status.setMsg("Policy: " + policyName + " already exists");
            return existingRow;
          }

          // Fetch errors other than 2 go straight back to the fetch with no pause; only exceptions
          // add the two-second sleep.
          if (status.getStatus() != 2) {
            LOG.debug("addPolicyEntryTxn: Table: {} getPolicyName {} failed with {}", 
                tableName, policyName, status.getStatus());
            continue;
          }
          
          // fetch failed as the policy doesn't exist.

          // Before adding, first check if the policyName is already being used.
          status.resetStatus();
          
          // The name row is absent, but PolicyHelper can still report the name as in use; that
          // case yields 119 before any pid is allocated.
          boolean inUse = policyHelper.policyNameInUse(toAccountId, policyName);
          if (inUse) {
            status.setMsg("PolicyName " + policyName + " is already in use");
            status.setStatus(119);
            return null;
          }
          
          status.resetStatus();

          // allocate the policy id
          int pid = accountMgr.getNextPid(toAccountId, status);
          // A failed pid allocation restarts the loop from the fetch, so the existence checks are
          // repeated before the next attempt.
          if (status.getStatus() != 0) {
            continue;
          }
          // The row pairs the name with the new pid and the document as a pending create;
          // concurrent creators of the same name find it and wait.
          PolicyNameRow putRow = PolicyHelper.getTxnRowForPolicyCreate(policyName, pid, policyDoc);
          policyHelper.putPolicyNameRow(toAccountId, putRow, status);
          if (status.getStatus() != 0) {
            return null;
          }

          // The name is added to the cache only after the put succeeds, so a failed put leaves the
          // cache as it was.
          policyHelper.addToPolicyNameCache(toAccountId, policyName);
          return putRow;
        } catch (Exception e) {
          // An exception from the fetch, the in-use check, pid allocation or the put retries the
          // whole step after two seconds, still holding the table lock.
          LOG.debug("Exception {} while adding policy entry", e);
          S3ServerUtil.sleepForSeconds(2);
        }
      }
    } finally {
      policyHelper.unlockPolicyNameTable(toAccountId);
    }
  }
  
  /*
   * executes the CreatePolicy transaction
   * Returns:
   * 1. Success : confirmed PolicyNameRow
   * 2. error   : null and status failure set
   */
  PolicyNameRow executePolicyEntryTxn(int toAccountId, PolicyNameRow inRow, S3Status status) {
    // The id row is stored first, so the name row is confirmed only after a row exists for its
    // pid.
    policyCreateAddUid(toAccountId, inRow, status);
    if (status.getStatus() != 0) {
      LOG.error("policyCreateAddUid failed with status: {} {}", status.getStatus(), status.getMsg());
      return null;
    }
    
    PolicyNameRow updatedRow = policyCreateConfirm(toAccountId, inRow, status);
    if (status.getStatus() != 0) {
      LOG.error("policyCreateConfirm failed with status: {} {}", status.getStatus(), status.getMsg());
      return null;
    }
    return updatedRow;
  }

  /*
   * Add the PolicyIdRow 
   * Should return only on successfully adding the entry to pid table.
   */
  private void policyCreateAddUid(int toAccountId, PolicyNameRow inRow, S3Status status) {
    // tableName only feeds the log messages.
    String tableName = policyHelper.toStringPolicyIdTable(toAccountId);
    // The id row is derived from the pending name row, so it refers to the same pid.
    PolicyIdRow pidRow = PolicyHelper.getPidRowForPolicyCreate(inRow);
    policyHelper.lockPolicyIdTable(toAccountId);
    try {
      // Retries under the id-table lock until the put succeeds. A failed put retries at once and
      // an exception after two seconds, so the method only returns normally with status 0 from a
      // successful put.
      while (true) {
        try {
          policyHelper.putPolicyIdRow(toAccountId, pidRow, status);
          if (status.getStatus() == 0) {
            break;
          }
          LOG.debug("addPolicyId: Table: {} putPolicyId {} failed with {}", tableName, pidRow.getPid(), status.getStatus());
        } catch (Exception e) {
          LOG.info("Exception {} while adding policy id entry to table: {}  .. retrying", e, tableName);
          S3ServerUtil.sleepForSeconds(2);
        }
      }
    } finally {
      policyHelper.unlockPolicyIdTable(toAccountId);
    }
  }

  /*
   * Confirm the entry to pid table.
   * 1. Delete in progress txn
   * 1a. Wake up any client waiting on this transaction
   * 2. Unset in progress txn
   * 3. Return the confirmed row.
   */
  private PolicyNameRow policyCreateConfirm(int toAccountId, PolicyNameRow inRow, S3Status status) {
    String tableName = policyHelper.toStringPolicyNameTable(toAccountId);
    // The confirm row is built once from the input row, so every retry writes the same content.
    PolicyNameRow pnConfirmRow = PolicyHelper.getRowForPolicyCreateConfirm(inRow);
    policyHelper.lockPolicyNameTable(toAccountId);
    try {
      while (true) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("policyCreateConfirm: Confirming Row: {}", pnConfirmRow.dump());
        }
        try {
          // Same retry rules as policyCreateAddUid; holding the name-table lock keeps other
          // name-table writers of this account out during the retries.
          policyHelper.putPolicyNameRow(toAccountId, pnConfirmRow, status);
          if (status.getStatus() != 0) {
            LOG.debug("policyCreateConfirm: Table: {} put PolicyName {} failed with {}",
                tableName, pnConfirmRow.getPolicyName(), status.getStatus());
            continue;
          }
          // Wakes the threads that addPolicyEntryTxn parked on this name so they re-fetch and see
          // the confirmed row.
          policyHelper.wakeUpAllPolicyNameTableWaiters(toAccountId, pnConfirmRow.getPolicyName());
          return pnConfirmRow;
        } catch (Exception e) {
          LOG.info("Exception {} while adding policy name confirm to table: {}, retrying..", e, tableName);
          S3ServerUtil.sleepForSeconds(2);
        }
      }
    } finally {
      policyHelper.unlockPolicyNameTable(toAccountId);
    }
  }

  // add policy audit record... eliminate duplicate code
  private void addPolicyAuditRecord(RpcCallContext c, Security.CredentialsMsg reqCreds,
      AuditRecord.Op op, String resourceName, String policyName, 
      String users, String groups, String principalsAccount) {
    // Writes the base audit entry for the resolved credentials and resource, then adds each
    // optional field only when it is non-null and non-empty, so null and "" produce the same
    // record. The request's credentials, or null when absent, go to S3Server.getUserCreds together
    // with the call context.
    Security.CredentialsMsg creds = S3Server.getUserCreds(c, reqCreds);
    S3Server.addAuditRecord(creds, op, resourceName);
    // Fields are set on the record S3Server.getAuditRecord returns after addAuditRecord;
    // policyDetach and bulkDetachPolicy add a further field to that same record afterwards.
    AuditRecord auditRecord = S3Server.getInstance().getAuditRecord();
    if (policyName != null && !policyName.isEmpty()) {
      auditRecord.setValues("policyName", null, policyName);
    }
    if (users != null && !users.isEmpty()) {
      auditRecord.setValues("users", null, users);
    }
    if (groups != null && !groups.isEmpty()) {
      auditRecord.setValues("groups", null, groups);
    }
    if (principalsAccount != null && !principalsAccount.isEmpty()) {
      auditRecord.setValues("principalsAccount", null, principalsAccount);
    }
  }
  
  /**
   * Attach flow: audit, resolve the policy account and the principals' account, enforce the
   * cross-account rule, de-duplicate the names, then run attachPolicyToPrincipals. Partial success
   * returns status 0 with the failed names in errString.
   */
  public S3AttachPolicyResponse policyAttach(RpcCallContext c, S3AttachPolicyRequest req) {
    S3AttachPolicyResponse.Builder respB = S3AttachPolicyResponse.newBuilder();
    S3Status status = new S3Status();
    
    // get account id
    String domainName = req.getDomainName();
    String accountName = req.getAccountName();
    String principalsAccount = req.getPrincipalsAccount();
    String policyName = req.getPolicyName();
    
    // used in error message
    String toAccountFQN = accountMgr.getAccountFqn(domainName, accountName);
    // Both FQNs are computed up front for error messages, even if the id lookups below then fail.
    String principalAccountFQN = accountMgr.getAccountFqn(domainName, principalsAccount);
    
    // add the audit record
    addPolicyAuditRecord(c, req.hasCreds() ? req.getCreds() : null,
        Op.s3AttachPolicy,
        domainName+"."+accountName, 
        policyName, req.getUsersList().toString(), 
        req.getGroupsList().toString(), principalsAccount);
    
    int toAccountId = accountMgr.getAccountId(domainName, accountName);
    if (toAccountId < 0) {
      String msg = "Invalid account for policy create, attach: " + policyName + " Account: " 
          + toAccountFQN;
      respB.setErrString(msg);
      respB.setStatus(22);
      return respB.build();
    }
    
    int principalsAccountId = accountMgr.getAccountId(domainName, principalsAccount);
    if (principalsAccountId < 0) {
      String msg = "Invalid principal account for policy attach, policy: " + policyName + " Account: " 
          + principalAccountFQN;
      respB.setErrString(msg);
      respB.setStatus(22);
      return respB.build();
    }
    
    // cross account attach is only allowed for principals of the LDAP account
    if (toAccountId != principalsAccountId 
        && !accountMgr.isLDAPAccount(principalsAccountId)) {

      String msg = "Invalid cross account for policy: " + policyName + " Account: " 
      + principalAccountFQN;
      respB.setErrString(msg);
      respB.setStatus(22);
      return respB.build();
    }

    // build the user attach list
    // build the group attach list
    Set<String> attachUsers = new HashSet<String>(req.getUsersList());
    // Sets drop repeated names, so "alice" given twice is attached once and counted once in the
    // all-failed check.
    Set<String> attachGroups = new HashSet<String>(req.getGroupsList());
    
    // An empty request is not an error: it returns status 0 with an explanatory errString and
    // touches no table.
    if (attachUsers.isEmpty() && attachGroups.isEmpty()) {
      respB.setErrString("No Principals Provided");
      respB.setStatus(0);
      return respB.build();
    }
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("Policy attach, input: domain:{} account: {} principalAccount: {} policy: {} users: {} groups: {}",
          domainName, accountName, principalsAccount, policyName, attachUsers, attachGroups);
    }
    
    Set<String> failedUsers = new HashSet<String>();
    Set<String> failedGroups = new HashSet<String>();
    
    // pidRow serves only the success log; the names that failed are gathered in the two sets
    // passed in.
    PolicyIdRow pidRow = attachPolicyToPrincipals(toAccountId, policyName, principalsAccountId,
        attachUsers, attachGroups, failedUsers, failedGroups, status);

    if (status.getStatus() != 0) {
      respB.setErrString(status.getMsg());
      respB.setStatus(status.getStatus());
      return respB.build();
    }
    
    respB.setStatus(0);
    // Example message for one failed user: "Policy Attach overall successful but failed for  for
    // users: [bob]" (the doubled space comes from joining ctx and the section text).
    if (!failedUsers.isEmpty() || !failedGroups.isEmpty()) {
      String msg = failedPrincipalString("Policy Attach overall successful but failed for ", failedUsers,
          failedGroups);
      respB.setErrString(msg);
      LOG.info(msg);
    }
    LOG.info("Policy attach is successful, pidRow: {}", pidRow);
    return respB.build();
  }
  
  /*
   * these many user and groups are not present or not accessible by the Principals Account.
   * Note: Entry is not present is also considered not accessible.
   * Returns:
   *  1. Success   : st.Success and PolicyIdRow of the txn tracking this operation
   *  2. Failure   : st.Failure
   *    a. No value principal no need to move ahead, returns failure st err code with msg
   *    b. A generic failure, could be seen like this as well with msg code & msg String  
   *  
   */
  private PolicyIdRow attachPolicyToPrincipals(int toAccountId,
      String policyName, int principalAId, 
      Set<String> userNames, Set<String> groupNames,
      Set<String> outFailedUsers, Set<String> outFailedGroups,
      S3Status status) {
    // Status is reset, then carries the result out. On success the returned row is the confirmed
    // id row; on a no-op it is the unsaved transaction row.
    status.resetStatus();
    // map of userId or GrpId to UserName or GroupName
    Map<Long, String> userIdMap = new HashMap<Long, String>();
    Map<Long, String> groupIdMap = new HashMap<Long, String>();
    
    // The policy must have a name row; a row that exists but is not valid is rejected with 22
    // rather than waited on.
    PolicyNameRow pnRow = policyHelper.fetchPolicyNameRow(toAccountId, policyName, status);
    if (status.getStatus() != 0) {
      return null;
    }
    if (!pnRow.isValid()) {
      status.setStatus(22);
      status.setMsg("Policy: " + policyName + " not valid");
      return null;
    }
    
    // Name-to-id resolution comes next; names the managers cannot resolve for the principal
    // account go straight to the failed sets and never enter the transaction.
    int policyId = pnRow.getPid();
    
    // fetch the userId to UserName Map and failed UserName
    getUidsForPolicyAttach(toAccountId, policyName, 
        principalAId, userNames, userIdMap, outFailedUsers);
    
    // fetch the valid groupId to GroupName map and failed GroupName 
    getGidsForPolicyAttach(toAccountId, policyName, 
        principalAId, groupNames, groupIdMap, outFailedGroups);
    
    // if everything failed then return
    if (outFailedUsers.size() == userNames.size() 
        && outFailedGroups.size() == groupNames.size()) {
      // Reached when every user and every group failed to resolve. For example, users {a,b} both
      // unresolved and no groups gives 2==2 and 0==0, and the request becomes 22 with the failed
      // names as the message.
      String msg = failedPrincipalString(
            "PolicyAttach: No valid principal, failed", outFailedUsers, outFailedGroups);
        LOG.info("PolicyAttach: No valid principal, failed" + msg);
        // set the status to invalid request and return the error msg
        status.setStatus(22);
        status.setMsg(msg);
        return null;
    }
    
    // execute the transaction
    PolicyIdRow pidRow = attachPolicyEntryTxn(toAccountId, policyId, 
         userIdMap.keySet(), groupIdMap.keySet(), status);

    // txn exists that means, everything was  already attached and failed
    if (status.getStatus() == 61) {
      // 61 from attachPolicyEntryTxn means every resolved principal was already attached. It is
      // turned into status 0 and the unsaved transaction row is returned; the message naming the
      // names that failed to resolve is only logged.
      String msg = failedPrincipalString("Policy already attached for valid principals and failed for ", 
          outFailedUsers, outFailedGroups);
      LOG.info("PolicyAttach: No unattached principal, " + msg);
      // set the status to OK and return the error msg
      status.setStatus(0);
      return pidRow;
    }

    // Other transaction failures propagate with the status the transaction step left.
    if (status.getStatus() != 0) {
      LOG.error("attachPolicyEntryTxn failed: account: {} policyName: {} status: {}",
          toAccountId, policyName, status.getStatus());
      return null;
    }
    
    // for test purpose
    if (S3Server.isTedEventEnabled(1615)) {
      // With this test event enabled, returns null with status 0 after the attach transaction is
      // recorded but before it is applied.
      return null;
    }
    
    // execute the attach transaction to all the principals
    Set<Long> failedUids = new HashSet<Long>();
    // These collect ids that fail while the policy is being applied, as opposed to names that
    // failed to resolve.
    Set<Long> failedGids = new HashSet<Long>();

    pidRow = executePolicyAttachTxn(toAccountId, 
        pidRow, failedUids, failedGids, status);
    if (status.getStatus() != 0) {
      LOG.error("executePolicyAttachTxn failed: account: {} policy: status: {}",
          toAccountId, pidRow, status.getStatus());
      return null;
    }
    // newly failed uids and usernames in outFailedUsers
    // newly failed gids and groupname in outFailedGroups
    for (long failedUid : failedUids) {
      // Maps failed ids back to the names the caller supplied, using the maps built during
      // resolution, so the caller reports names rather than ids.
      outFailedUsers.add(userIdMap.get(failedUid));
    }
    for (long failedGid : failedGids) {
      outFailedGroups.add(groupIdMap.get(failedGid));
    }
    return pidRow;
  }

  /**
   * For each name, asks the user manager for a uid that the principal account may attach; a
   * non-zero status or a negative uid sends the name to outFailedUsers. A local S3Status keeps
   * these per-name failures out of the caller's status.
   */
  private void getUidsForPolicyAttach(int toAccountId,
      String policyName, int principalAccountId,
      Set<String> userNames, Map<Long,String> outIdNameMap, Set<String> outFailedUsers) {
    S3Status status = new S3Status();
    for (String userName : userNames) {
      status.resetStatus();
      long uid = userMgr.getUidForPolicyAttach(toAccountId, userName, principalAccountId, status);
      if (status.getStatus() != 0 || uid < 0) {
        outFailedUsers.add(userName);
        LOG.debug("getUidsForPolicyAttach failed for user: {} policy: {} toAccount: {} principalAccount: {} status: {}",
            userName, policyName, toAccountId, principalAccountId, status);
        continue;
      }
      outIdNameMap.put(uid, userName);
    }
  }
  
  /**
   * Group counterpart of getUidsForPolicyAttach, with the same failure rules and its own private
   * status; the local is named uid but holds a group id.
   */
  private void getGidsForPolicyAttach(int toAccountId,
      String policyName, int principalAccountId,
      Set<String> groupNames, Map<Long,String> outIdNameMap, Set<String> outFailedGroups) {
    S3Status status = new S3Status();
    for (String groupName : groupNames) {
      status.resetStatus();
      long uid = groupMgr.getGidForPolicyAttach(toAccountId, groupName, principalAccountId, status);
      if (status.getStatus() != 0 || uid < 0) {
        outFailedGroups.add(groupName);
        LOG.debug("getGidsForPolicyAttach failed for group: {} policy: {} toAccount: {} principalAccount: {} status: {}",
            groupName, policyName, toAccountId, principalAccountId, status);
        continue;
      }
      outIdNameMap.put(uid, groupName);
    }
  }

  /**
   * Builds "<ctx> for users: [..] for groups: [..]" and leaves out whichever half is empty; if
   * both are empty it returns "" and ctx is dropped. Example: users {bob}, groups {} gives ctx + "
   * for users: [bob]". The order inside the brackets follows HashSet iteration.
   */
  private String failedPrincipalString(String ctx, Set<String> failedUsers, Set<String> failedGroups) {
    if (failedUsers.isEmpty() && failedGroups.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder(ctx);
    if (!failedUsers.isEmpty() && !failedGroups.isEmpty()) {
      sb.append(" for users: ");
      sb.append(failedUsers);
      sb.append(" for groups: ");
      sb.append(failedGroups);
      return sb.toString();
    }
    
    if (!failedUsers.isEmpty()) {
      sb.append(" for users: ");
      sb.append(failedUsers);
      return sb.toString();
    }
    sb.append(" for groups: ");
    sb.append(failedGroups);
    return sb.toString();
  }

  /**
   * Appends one section per failed entry, each headed " , principal: <account>", e.g. ctx + " ,
   * principal: acct2 for users: [bob]"; an empty list gives "".
   */
  private String failedPrincipalString(String ctx, List<S3PolicyPrincipals> failedPolicyPrincipals) {
    if (failedPolicyPrincipals.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder(ctx);
    for (S3PolicyPrincipals principals : failedPolicyPrincipals) {
      String principalCtx = " , principal: " + principals.getPrincipalsAccount();
      sb.append(failedPrincipalString(principalCtx, 
                                      new HashSet<String>(principals.getUsersList()), 
                                      new HashSet<String>(principals.getGroupsList())));
    }
    return sb.toString();
  }

  private PolicyIdRow attachPolicyEntryTxn(int toAccountId, int policyId,
      Set<Long> userIds, Set<Long> groupIds, S3Status status) {
    // Runs under the id-table lock. It returns 2 if the policy is marked for deletion and waits
    // while another transaction is pending. Otherwise it stores a transaction row listing what to
    // attach. Fetch errors return at once instead of retrying.
    status.setStatus(0);
    policyHelper.lockPolicyIdTable(toAccountId);
    try {
      while (true) {
        try {
          PolicyIdRow existingRow = policyHelper.fetchPolicyIdRow(toAccountId, policyId, status);
          if (status.getStatus() != 0) {
            return null;
          }
          // The delete marker set by addPolicyRemoveTxn is reported as 2, the same code as a
          // missing policy, instead of being waited on.
          if (existingRow.isDeleteInProgress()) {
            status.setStatus(2);
            return null;
          }
          if (existingRow.isTxnInProgress()) {
            // Only one transaction per policy id runs at a time; the confirm steps for attach and
            // detach wake these waiters.
            policyHelper.addPolicyIdTableWaiter(toAccountId, policyId);
            continue;
          }
          // fetch valid users and valid-groups from userNames and groupNames
          PolicyIdRow txnRow = PolicyHelper.getPidRowForPolicyAttachTxn(
              existingRow, userIds, groupIds);
          
          // The attach lists come from the transaction row built from the existing row and the
          // requested ids; whether they are empty decides the no-op case.
          List<Long> txnUsersToAttach = txnRow.getTxnAttachUsers();
          List<Long> txnGroupsToAttach = txnRow.getTxnAttachGroups();
          
          // return from here not for error but success as no op
          if (txnUsersToAttach.isEmpty() && txnGroupsToAttach.isEmpty()) {
            // 61 is an internal no-op signal that callers turn into status 0; the transaction row
            // is returned but not stored, so no pending marker is left behind.
            status.setStatus(61);
            status.setMsg("No-op attach: No non-attached Principal to attach");
            return txnRow;
          }
          // The put's status is left for the caller to see, and the row is returned whatever that
          // status is.
          policyHelper.putPolicyIdRow(toAccountId, txnRow, status);
          LOG.debug("policy attach transaction is recorded, pidRow: {}", txnRow.dump());
          return txnRow;
        } catch (Exception e) {
          LOG.debug("Exception {} while attach policy entry", e);
          S3ServerUtil.sleepForSeconds(2);
        }
      }
    } finally {
      policyHelper.unlockPolicyIdTable(toAccountId);
    }
  }
  
  /*
   * executes the Attach transaction
   * Returns:
   * 1. Success : Final PolicyIdRow
   * 2. error   : null and status failure set
   */
  PolicyIdRow executePolicyAttachTxn(int toAccountId, 
                                                PolicyIdRow pidRow, 
                                                Set<Long> failedUids,
                                                Set<Long> failedGids,
                                                S3Status status) {
    // Order: apply the policy to each principal, then confirm the row (clearing the pending
    // transaction and waking waiters), then bump versions by comparing the pre-confirm transaction
    // row with the confirmed row. Failures on single principals land in failedUids or failedGids
    // without failing the call.
    policyAttachToPrincipals(toAccountId, pidRow, failedUids, failedGids, status);
    if (status.getStatus() != 0) {
      LOG.error("policyAttachToPrincipals failed with status: {} {}", status.getStatus(), status.getMsg());
      return null;
    }
    
    PolicyIdRow outPidRow = policyAttachConfirm(
        toAccountId, pidRow.getPid(), failedUids, failedGids, status);
    if (status.getStatus() != 0) {
      LOG.error("policyAttachConfirm failed with status: {} {}", status.getStatus(), status.getMsg());
      return null;
    }
    
    updatePolicyPrincipalVersion(toAccountId, pidRow, outPidRow, status);
    if (status.getStatus() != 0) {
      LOG.error("policyAttach version update with status: {} {}", status.getStatus(), status.getMsg());
      return null;
    }
    
    return outPidRow;
  }
  
  /**
   * Compares the attached sets before and after. It bumps the combined, user-only or group-only
   * policy version, and makes no version call when neither changed, leaving status as it was.
   * Example: users {10,11} becoming {10,11,12} with groups unchanged runs only
   * updatePolicyUserVersion.
   */
  private void updatePolicyPrincipalVersion(int accountId, PolicyIdRow preRow, PolicyIdRow postRow,
      S3Status status) {
    boolean usersUpdated = false;
    // Fresh copies are passed because getUnionOfNonIntersection removes the shared elements from
    // its arguments.
    Set<Long> extraUsers = getUnionOfNonIntersection(
        new HashSet<Long>(preRow.getAttachedUser()),
        new HashSet<Long>(postRow.getAttachedUser()));
    if (!extraUsers.isEmpty()) {
      usersUpdated = true;
    }
    
    boolean groupUpdated = false;
    Set<Long> extraGroups = getUnionOfNonIntersection(
        new HashSet<Long>(preRow.getAttachedGroup()),
        new HashSet<Long>(postRow.getAttachedGroup()));
    if (!extraGroups.isEmpty()) {
      groupUpdated = true;
    }
    if (usersUpdated && groupUpdated) {
      policyHelper.updatePolicyUserGroupVersion(accountId, status);
    } else if (usersUpdated) {
      policyHelper.updatePolicyUserVersion(accountId, status);
    } else if (groupUpdated) {
      policyHelper.updatePolicyGroupVersion(accountId, status);
    }
  }
  
  /**
   * Returns the symmetric difference and changes both arguments. Example: {1,2,3} and {2,3,4}
   * share {2,3}, leaving {1} and {4}, so the result is {1,4}.
   */
  private Set<Long> getUnionOfNonIntersection(Set<Long> set1, Set<Long> set2) {
    Set<Long> intersection = new HashSet<Long>(set1);
    intersection.retainAll(set2);
    set1.removeAll(intersection);
    set2.removeAll(intersection);
    Set<Long> result = new HashSet<Long>(set1);
    result.addAll(set2);
    return result;
  }

  
  /**
   * Applies the pending attach to each user and group in the row's in-progress transaction through
   * the managers. A failure records the id and resets status, so one bad principal neither stops
   * the loop nor fails the whole attach.
   */
  private void policyAttachToPrincipals(int toAccountId, 
      PolicyIdRow pidRow, Set<Long> failedUids, Set<Long> failedGids,
      S3Status status) {
    status.resetStatus();
    List<Long> uids = pidRow.getInProgressTxn().getAttachUserList();
    List<Long> gids = pidRow.getInProgressTxn().getAttachGroupList();
    LOG.debug("policyAttachToPrincipals for uids: {} gids: {} pidRow: {}",
        uids, gids, pidRow.dump());
    for (long uid : uids) {
      userMgr.addPolicyToUser(toAccountId, uid, pidRow.getPid(), status);
      if (status.getStatus() != 0) {
        failedUids.add(uid);
        LOG.debug("Policy attach for policy id: {} failed for user: {}", 
               pidRow.getPid(), uid);
        status.resetStatus();
      }
    }
    for (long gid : gids) {
      groupMgr.addPolicyToGroup(toAccountId, gid, pidRow.getPid(), status);
      if (status.getStatus() != 0) {
        failedGids.add(gid);
        LOG.debug("Policy attach for policy id: {} failed for group: {}", 
               pidRow.getPid(), gid);
        status.resetStatus();
      }
    }
  }

  /*
   * commit the transaction so the entry is now useful in the legit hierarchy
   * 1. Delete in progress txn and put principal-ids
   * 1a. Wake up any client waiting on this transaction
   * 2. Unset in progress txn (It's done in preceeding step itself)
   * 3. Return the confirmed row.
   */
  private PolicyIdRow policyAttachConfirm(int toAccountId, int policyId, 
      Set<Long> failedUids, Set<Long> failedGids, S3Status status) {
    // Re-fetches the id row under the lock rather than trusting the caller's copy, removes the
    // failed ids from the transaction's attach lists, and stores the confirmed row. Example:
    // transaction users {5,6,7} with {6} failed confirms {5,7}.
    String tableName = policyHelper.toStringPolicyIdTable(toAccountId);
    policyHelper.lockPolicyIdTable(toAccountId);
    try {
      while (true) {
        // This fetch sits outside the inner try, so an exception here leaves the loop and
        // propagates once finally unlocks; a non-zero status retries immediately.
        PolicyIdRow existingRow = policyHelper.fetchPolicyIdRow(toAccountId, policyId, status);
        if (status.getStatus() != 0) {
          LOG.debug("policyAttachConfirm: Error in fetching policyIdRow: account: {} pid: {}",
              toAccountId, policyId);
          continue;
        }
        
        if (LOG.isDebugEnabled()) {
          LOG.debug("policyAttachConfirm: Confirming Row: {}", existingRow.dump());
        }
        
        // remove failed ones from attached ones
        Set<Long> userIds = new HashSet<Long>(existingRow.getInProgressTxn().getAttachUserList());
        // Copied into sets before subtracting, so the lists inside the fetched row are left
        // untouched.
        userIds.removeAll(failedUids);
        Set<Long> groupIds = new HashSet<Long>(existingRow.getInProgressTxn().getAttachGroupList());
        groupIds.removeAll(failedGids);
        
        PolicyIdRow updatedRow = PolicyHelper.getPidRowForPolicyAttachConfirm(existingRow, userIds, groupIds);
        try {
          policyHelper.putPolicyIdRow(toAccountId, updatedRow, status);
          if (status.getStatus() != 0) {
            LOG.debug("policyAttachConfirm: Table: {} put pid Row: {} failed with {}",
                tableName, updatedRow, status.getStatus());
            continue;
          }
          // Releases callers waiting on this pid in attachPolicyEntryTxn, detachPolicyEntryTxn or
          // addPolicyRemoveTxn.
          policyHelper.wakeUpAllPolicyIdTableWaiters(toAccountId, policyId);
          LOG.debug("policy attach confirm is successful, pidRow: {}", updatedRow.dump());
          return updatedRow;
        } catch (Exception e) {
          LOG.info("Exception {} while adding policy attach confirm to table: {}, retrying..", e, tableName);
          S3ServerUtil.sleepForSeconds(2);
        }
      }
    } finally {
      policyHelper.unlockPolicyIdTable(toAccountId);
    }
  }
  
  /**
   * Detach flow: audit, resolve the policy account, expand the request into per-account principal
   * entries, then detach each entry in turn. An entry that fails outright stops the loop with its
   * status, while entries already processed stay detached. Partial failures are collected as
   * failedPrincipals, and the overall status stays 0.
   */
  public S3DetachPolicyResponse policyDetach(RpcCallContext c, S3DetachPolicyRequest req) {
    S3DetachPolicyResponse.Builder respB = S3DetachPolicyResponse.newBuilder();
    S3Status status = new S3Status();
    
    // get account id
    String domainName = req.getDomainName();
    String accountName = req.getAccountName();
    String policyName = req.getPolicyName();
    
    addPolicyAuditRecord(c, req.hasCreds() ? req.getCreds() : null,
        Op.s3DetachPolicy,
        domainName+"."+accountName, 
        policyName, null, null, null);
    // The DetachAll flag goes onto the same audit record after the common fields.
    if (req.hasDetachAll()) {
      AuditRecord auditRecord = S3Server.getInstance().getAuditRecord();
      auditRecord.setValues("DetachAll", null, Boolean.toString(req.getDetachAll()));
    }
    
    String accountFQN = accountMgr.getAccountFqn(domainName, accountName);
    int toAccountId = accountMgr.getAccountId(domainName, accountName);
    if (toAccountId < 0) {
      String msg = "Invalid account for policy detach, policy: " + policyName + " Account: " 
          + accountFQN;
      respB.setErrString(msg);
      respB.setStatus(22);
      return respB.build();
    }
    
    // Either the caller's principal list or, for detach-all, one entry per principal account
    // rebuilt from the ids attached to the policy.
    List<S3PolicyPrincipals> policyPrincipals = getPolicyPrincipals(toAccountId, req, status);
    if (status.getStatus() != 0) {
      respB.setErrString(status.getMsg());
      respB.setStatus(status.getStatus());
      return respB.build();
    }
    // An empty expansion, such as detach-all on a policy with nothing attached, is success with a
    // note.
    if (policyPrincipals.isEmpty()) {
      respB.setErrString("No Principals to detach");
      respB.setStatus(0);
      return respB.build();
    }
    
    // Holds the row from the last entry processed, for the success log only.
    PolicyIdRow pidRow = null;
    for (S3PolicyPrincipals principals : policyPrincipals) {
      Set<String> failedUsers = new HashSet<String>();
      Set<String> failedGroups = new HashSet<String>();

      Set<String> detachUsers = new HashSet<String>(principals.getUsersList());
      Set<String> detachGroups = new HashSet<String>(principals.getGroupsList());
      String principalsAccount = principals.getPrincipalsAccount();
      // Each entry carries its own principal account name, resolved within the request's domain.
      int principalsAccountId = accountMgr.getAccountId(domainName, principalsAccount);
      
      // if no user and group to detach
      if (detachUsers.isEmpty() && detachGroups.isEmpty()) {
        // Entries with neither users nor groups are skipped, not reported as failures.
        continue;
      }
      
      pidRow = detachPolicyFromPrincipals(toAccountId, policyName, principalsAccountId,
          detachUsers, detachGroups, failedUsers, failedGroups, status);

      if (status.getStatus() != 0) {
        respB.setErrString(status.getMsg());
        respB.setStatus(status.getStatus());
        return respB.build();
      }

      if (failedUsers.isEmpty() && failedGroups.isEmpty()) {
        // success for this principal.
        continue;
      }
      
      // build failedprincipal and add it to respB.
      S3PolicyPrincipals failedPrincipals = S3PolicyPrincipals.newBuilder()
          .setPrincipalsAccount(principalsAccount)
          .addAllUsers(failedUsers)
          .addAllGroups(failedGroups)
          .build();
      // The response keeps the failed names grouped under their principal account.
      respB.addFailedPrincipals(failedPrincipals);
    }
    
    respB.setStatus(0);
    // The message is built from every failed entry, e.g. "Policy Detach overall successful but
    // failed for  , principal: acct2 for users: [bob]".
    if (respB.getFailedPrincipalsCount() > 0) {
      String msg = failedPrincipalString("Policy Detach overall successful but failed for ",
          respB.getFailedPrincipalsList());
      respB.setErrString(msg);
      LOG.info(msg);
    }
    LOG.info("Policy detach {} is successful, pidRow: {}", pidRow);
    return respB.build();
  }
  /**
   * detachAll and an explicit principal list cannot be combined (22). Without detachAll the
   * request's list is copied as is. With it, the policy's name and id rows are read and the
   * attached ids become principal entries; a row marked for deletion gives 2.
   */
  private List<CLDBS3ServerProto.S3PolicyPrincipals> getPolicyPrincipals(int policyAccountId,
      S3DetachPolicyRequest req, S3Status status) {
    status.resetStatus();
    if (req.getDetachAll() && req.getPrincipalsCount() > 0) {
      status.setStatus(22);
      status.setMsg("Detach All and Policy Principals can't be provided together");
      return null;
    }
    
    List<CLDBS3ServerProto.S3PolicyPrincipals> outPrincipals = 
        new ArrayList<CLDBS3ServerProto.S3PolicyPrincipals>(); 
    if (!req.getDetachAll()) {
      outPrincipals.addAll(req.getPrincipalsList());
      return outPrincipals;
    }
    
    // build the policy principals from pid row
    
    // Fetch PolicyName and policyId
    String policyName = req.getPolicyName();
    PolicyNameRow pnRow = policyHelper.fetchPolicyNameRow(policyAccountId, policyName, status);
    if (status.getStatus() != 0) {
      return null;
    }
    if (!pnRow.isValid()) {
      status.setStatus(22);
      status.setMsg("policy: " + policyName + " not valid");
      return null;
    }
    
    int policyId = pnRow.getPid();
    PolicyIdRow pidRow = policyHelper.fetchPolicyIdRow(policyAccountId, policyId, status);
    if (status.getStatus() != 0) {
      return null;
    }
    if (pidRow.isDeleteInProgress()) {
      status.setStatus(2);
      return null;
    }

    // TreeSets sort the ids, and getPrincipalSortedOnAccount walks them in that order.
    SortedSet<Long> users = new TreeSet<Long>(pidRow.getAttachedUser());
    SortedSet<Long> groups = new TreeSet<Long>(pidRow.getAttachedGroup());
    
    // if there are no users to add then return empty list.
    if (users.isEmpty() && groups.isEmpty()) {
      return outPrincipals;
    }
    
    return getS3PolicyPrincipals(policyName, users, groups, status);
  }
  /**
   * Splits the ids into runs by account, then turns each id into a name through the user or group
   * manager. Builders are keyed by account id, so each account yields one entry holding both its
   * user and group names, and groups reuse a builder that users already created. Output order
   * follows HashMap iteration. Any lookup failure returns null with the manager's status and a
   * message.
   */
  private List<CLDBS3ServerProto.S3PolicyPrincipals> getS3PolicyPrincipals(String policyName,
      SortedSet<Long> users, SortedSet<Long> groups, S3Status status) {
    Map<Integer, S3PolicyPrincipals.Builder>  accountPrincipalMap = 
        new HashMap<Integer, S3PolicyPrincipals.Builder>();
    
    // add principal - build accountPrincipalMap
    List<SortedSet<Long>> usersOfAccount = getPrincipalSortedOnAccount(users);
    for (SortedSet<Long> accountPrincipals : usersOfAccount) {
      // The account id is decoded from the fully qualified id, and the run's first element stands
      // for the whole run.
      int principalAId = S3ServerUtil.getAccountIdFromFQId(accountPrincipals.first());
      String accountName = accountMgr.getAccountName(principalAId);
      S3PolicyPrincipals.Builder principalB = S3PolicyPrincipals.newBuilder()
          .setPrincipalsAccount(accountName);
      accountPrincipalMap.put(principalAId, principalB);
    }
    
    // add principals in accountPrincipalMap for detach
    for (SortedSet<Long> accountPrincipals : usersOfAccount) {
      int principalAId = S3ServerUtil.getAccountIdFromFQId(accountPrincipals.first());
      S3PolicyPrincipals.Builder principalB = accountPrincipalMap.get(principalAId);
      // add all principals for accountId
      for (Long principal : accountPrincipals) {
        // A failure here means an id listed in the policy cannot be read back, and it aborts the
        // whole expansion.
        CLDBS3UserIdRow userIdRow = userMgr.getUserInfo(principalAId, principal, status);
        if (status.getStatus() != 0) {
          // error out ,this can't be failure... this must be success as this entry
          // is in policy
          String msg = " Couldn't access, Principal user: " + principal
              + " exist in Policy " + policyName;
          status.setMsg(msg);
          LOG.error(msg);
          return null;
        }
        principalB.addUsers(userIdRow.getUInfo().getName());
      }
    }
    
    // add group - build accountPrincipalMap
    List<SortedSet<Long>> groupsOfAccount = getPrincipalSortedOnAccount(groups);
    for (SortedSet<Long> accountPrincipals : groupsOfAccount) {
      int principalAId = S3ServerUtil.getAccountIdFromFQId(accountPrincipals.first());

      // if already there no need to add.
      if (accountPrincipalMap.containsKey(principalAId)) {
        continue;
      }
      
      String accountName = accountMgr.getAccountName(principalAId);
      S3PolicyPrincipals.Builder principalB = S3PolicyPrincipals.newBuilder()
          .setPrincipalsAccount(accountName);
      accountPrincipalMap.put(principalAId, principalB);
    }
    
    // add groups in accountPrincipalMap for detach
    for (SortedSet<Long> accountPrincipals : groupsOfAccount) {
      int principalAId = S3ServerUtil.getAccountIdFromFQId(accountPrincipals.first());
      S3PolicyPrincipals.Builder principalB = accountPrincipalMap.get(principalAId);
      // add all principals for accountId
      for (Long principal : accountPrincipals) {
        CLDBS3GroupIdRow groupIdRow = groupMgr.getGroupInfo(principalAId, principal, status);
        if (status.getStatus() != 0) {
          // error out ,this can't be failure... this must be success as this entry
          // is in policy
          String msg = " Couldn't access, Principal group: " + principal
              + " exist in Policy " + policyName;
          status.setMsg(msg);
          LOG.error(msg);
          return null;
        }
        principalB.addGroups(groupIdRow.getGInfo().getName());
      }
    }
    
    // build final list
    List<CLDBS3ServerProto.S3PolicyPrincipals> outPrincipals = 
        new ArrayList<CLDBS3ServerProto.S3PolicyPrincipals>(); 
    for (S3PolicyPrincipals.Builder principalsB : accountPrincipalMap.values()) {
      outPrincipals.add(principalsB.build());
    }
    return outPrincipals;
  }

  /**
   * Splits sorted ids into runs by the account id S3ServerUtil decodes from each. Empty input
   * yields an empty list and a single id yields one run holding that id.
   */
  private List<SortedSet<Long>> getPrincipalSortedOnAccount(SortedSet<Long> principals) {
    List<SortedSet<Long>> outList = new ArrayList<SortedSet<Long>>();
    if (principals.isEmpty()) {
      return outList;
    }
    
    // add first elem to curSet
    SortedSet<Long> curSet = new TreeSet<Long>();
    outList.add(curSet);
    Long firstPrincipal = principals.first();
    curSet.add(firstPrincipal);
    if (principals.size() == 1) {
      // create ret list by adding first elem
      return outList;
    }
    
    // first elem is already added.
    int prevAccountId = S3ServerUtil.getAccountIdFromFQId(firstPrincipal);
    // get list of rest of the elems
    SortedSet<Long> remainingPrincipals = principals.tailSet(firstPrincipal);
    // tailSet includes its bound, so the iteration revisits the first id; adding it again to the
    // current TreeSet changes nothing.
    Iterator<Long> remainingPrincipalsItr = remainingPrincipals.iterator();
    while (remainingPrincipalsItr.hasNext()) {
      // traverse through each element and see if the accountId is same as in previous elem
      long curPrincipal = remainingPrincipalsItr.next();
      int curAccountId = S3ServerUtil.getAccountIdFromFQId(curPrincipal);
      if (curAccountId == prevAccountId) {
        curSet.add(curPrincipal);
        continue;
      }
      // accountId is different from prev element... create a new sortedset
      curSet = new TreeSet<Long>();
      outList.add(curSet);
      curSet.add(curPrincipal);
    }
    return outList;
  }
  
  /*
   * these many user and groups are not present or not accessible by the Principals Account.
   * Note: Entry is not present is also considered not accessible.
   * Returns:
   *  1. Success   : st.Success and PolicyIdRow of the txn tracking this operation
   *  2. Failure   : st.Failure
   *    a. No value principal no need to move ahead, returns failure st err code with msg
   *    b. A generic failure, could be seen like this as well with msg code & msg String  
   *  
   */
  private PolicyIdRow detachPolicyFromPrincipals(int toAccountId,
      String policyName, int principalAId, 
      Set<String> userNames, Set<String> groupNames,
      Set<String> outFailedUsers, Set<String> outFailedGroups,
      S3Status status) {
    // Mirrors attachPolicyToPrincipals, using the detach lookups and the detach transaction; here
    // 61 means none of the resolved principals was attached.
    status.resetStatus();
    // map of userId or GrpId to UserName or GroupName
    Map<Long, String> userIdMap = new HashMap<Long, String>();
    Map<Long, String> groupIdMap = new HashMap<Long, String>();
    
    PolicyNameRow pnRow = policyHelper.fetchPolicyNameRow(toAccountId, policyName, status);
    if (status.getStatus() != 0) {
      return null;
    }
    if (!pnRow.isValid()) {
      status.setStatus(22);
      status.setMsg("Policy: " + policyName + " not valid");
      return null;
    }
    
    int policyId = pnRow.getPid();
    
    // fetch the userId to UserName Map and failed UserName
    getUidsForPolicyDetach(toAccountId, policyName, 
        principalAId, userNames, userIdMap, outFailedUsers);
    
    // fetch the valid groupId to GroupName map and failed GroupName 
    getGidsForPolicyDetach(toAccountId, policyName, 
        principalAId, groupNames, groupIdMap, outFailedGroups);
    
    // if everything failed then return
    if (outFailedUsers.size() == userNames.size() 
        && outFailedGroups.size() == groupNames.size()) {
      // Same all-failed rule as attach: with every user and every group unresolved, the request
      // fails with 22 and the failed names as message.
      String msg = failedPrincipalString(
            "PolicyDetach: No valid principal, failed", outFailedUsers, outFailedGroups);
        LOG.info("PolicyDetach: No valid principal, failed" + msg);
        // set the status to invalid request and return the error msg
        status.setStatus(22);
        status.setMsg(msg);
        return null;
    }
    
    // execute the transaction
    PolicyIdRow pidRow = detachPolicyEntryTxn(toAccountId, 
         policyId, userIdMap.keySet(), groupIdMap.keySet(), principalAId, status);

    // nothing to do means everything was already detached or failed
    if (status.getStatus() == 61) {
      // 61 becomes status 0; pidRow is the unsaved transaction row, and the message about names
      // that failed to resolve is only logged.
      String msg = failedPrincipalString("Policy already detached for valid principals and failed for ", 
          outFailedUsers, outFailedGroups);
      LOG.info("PolicyDetach: No attached principal, msg: " + msg);
      // set the status to OK and return the error msg
      status.setStatus(0);
      return pidRow;
    }

    if (status.getStatus() != 0) {
      LOG.error("detachPolicyEntryTxn failed: account: {} policyName: {} status: {}",
          toAccountId, policyName, status.getStatus());
      return null;
    }
    
    // for test purpose
    if (S3Server.isTedEventEnabled(1616)) {
      // With this test event enabled, returns null with status 0 after the detach transaction is
      // recorded but before it is applied.
      return null;
    }
    
    // execute the detach transaction to all the principals
    Set<Long> failedUids = new HashSet<Long>();
    Set<Long> failedGids = new HashSet<Long>();

    pidRow = executePolicyDetachTxn(toAccountId, 
        pidRow, failedUids, failedGids, status);
    if (status.getStatus() != 0) {
      LOG.error("executePolicyDetachTxn failed: account: {} policy: status: {}",
          toAccountId, pidRow, status.getStatus());
      return null;
    }
    // newly failed uids and usernames in outFailedUsers
    // newly failed gids and groupname in outFailedGroups
    for (long failedUid : failedUids) {
      // Maps ids that failed during execution back to the caller's names, as in the attach path.
      outFailedUsers.add(userIdMap.get(failedUid));
    }
    for (long failedGid : failedGids) {
      outFailedGroups.add(groupIdMap.get(failedGid));
    }
    return pidRow;
  }

  /**
   * Like getUidsForPolicyAttach, but asks the user manager for a uid the principal account may
   * detach; the same failure rules and private status apply.
   */
  private void getUidsForPolicyDetach(int toAccountId,
      String policyName, int principalAccountId,
      Set<String> userNames, Map<Long,String> outIdNameMap, Set<String> outFailedUsers) {
    S3Status status = new S3Status();
    for (String userName : userNames) {
      status.resetStatus();
      long uid = userMgr.getUidForPolicyDetach(toAccountId, userName, principalAccountId, status);
      if (status.getStatus() != 0 || uid < 0) {
        outFailedUsers.add(userName);
        LOG.debug("getUidsForPolicyDetach failed for user: {} policy: {} toAccount: {} principalAccount: {} status: {}",
            userName, policyName, toAccountId, principalAccountId, status);
        continue;
      }
      outIdNameMap.put(uid, userName);
    }
  }
  
  /**
   * Group counterpart of getUidsForPolicyDetach: unresolved names or negative ids go to
   * outFailedGroups.
   */
  private void getGidsForPolicyDetach(int toAccountId,
      String policyName, int principalAccountId,
      Set<String> groupNames, Map<Long,String> outIdNameMap, Set<String> outFailedGroups) {
    S3Status status = new S3Status();
    for (String groupName : groupNames) {
      status.resetStatus();
      long uid = groupMgr.getGidForPolicyDetach(toAccountId, groupName, principalAccountId, status);
      if (status.getStatus() != 0 || uid < 0) {
        outFailedGroups.add(groupName);
        LOG.debug("getGidsForPolicyDetach failed for group: {} policy: {} toAccount: {} principalAccount: {} status: {}",
            groupName, policyName, toAccountId, principalAccountId, status);
        continue;
      }
      outIdNameMap.put(uid, groupName);
    }
  }
  
  private PolicyIdRow detachPolicyEntryTxn(int toAccountId,
      int policyId, Set<Long> userIds, Set<Long> groupIds,
      int principalAId, S3Status status) {
    // Same locking and waiting as attachPolicyEntryTxn: fetch errors return, the delete marker
    // gives 2, and a pending transaction makes the caller wait before it records the detach lists.
    status.setStatus(0);
    String tableName = policyHelper.toStringPolicyNameTable(toAccountId);
    policyHelper.lockPolicyIdTable(toAccountId);
    try {
      while (true) {
        try {
          PolicyIdRow existingRow = policyHelper.fetchPolicyIdRow(toAccountId, policyId, status);
          if (status.getStatus() != 0) {
            return null;
          }
          if (existingRow.isDeleteInProgress()) {
            status.setStatus(2);
            return null;
          }
          // Waiters are woken by the attach or detach confirm steps once the pending transaction
          // on this pid is cleared.
          if (existingRow.isTxnInProgress()) {
            policyHelper.addPolicyIdTableWaiter(toAccountId, policyId);
            continue;
          }
          
          // Status is cleared before the transaction row is built; only the no-op case below then
          // sets 61.
          status.resetStatus();
          // fetch valid users and valid-groups from userNames and groupNames
          PolicyIdRow txnRow = PolicyHelper.getPidRowForPolicyDetachTxn(
              existingRow, userIds, groupIds);
          
          List<Long> txnUsersToDetach = txnRow.getTxnDetachUsers();
          List<Long> txnGroupsToDetach = txnRow.getTxnDetachGroups();
          
          // return from here not for error but success
          if (txnUsersToDetach.isEmpty() && txnGroupsToDetach.isEmpty()) {
            // The no-op signal mirrors attach: callers map 61 to success, and the unsaved row
            // leaves no pending marker.
            status.setStatus(61);
            status.setMsg("No-op detach: No attached Principal to detach");
            return txnRow;
          }
          
          policyHelper.putPolicyIdRow(toAccountId, txnRow, status);
          LOG.debug("policy detach transaction is recorded, pidRow: {}", txnRow.dump());
          return txnRow;
        } catch (Exception e) {
          LOG.debug("Exception {} while adding detach policy entry txn, table: {}", e, tableName);
          S3ServerUtil.sleepForSeconds(2);
        }
      }
    } finally {
      policyHelper.unlockPolicyIdTable(toAccountId);
    }
  }

  /*
   * executes the Detach transaction
   * Returns:
   * 1. Success : Final PolicyIdRow
   * 2. error   : null and status failure set
   */
  PolicyIdRow executePolicyDetachTxn(int toAccountId, 
                                                PolicyIdRow pidRow, 
                                                Set<Long> failedUids,
                                                Set<Long> failedGids,
                                                S3Status status) {
    // Order: remove the policy from each principal, confirm the row, then bump the versions from
    // the before/after attached sets, exactly as for attach.
    policyDetachFromPrincipals(toAccountId, pidRow, failedUids, failedGids, status);
    if (status.getStatus() != 0) {
      LOG.error("policyDetachFromUsers failed with status: {} {}", status.getStatus(), status.getMsg());
      return null;
    }
    
    PolicyIdRow outPidRow = policyDetachConfirm(
        toAccountId, pidRow.getPid(), failedUids, failedGids, status);
    if (status.getStatus() != 0) {
      LOG.error("policyDetachConfirm failed with status: {} {}", status.getStatus(), status.getMsg());
      return null;
    }
    
    updatePolicyPrincipalVersion(toAccountId, pidRow, outPidRow, status);
    if (status.getStatus() != 0) {
      LOG.error("policyDetach version update with status: {} {}", status.getStatus(), status.getMsg());
      return null;
    }
    
    return outPidRow;
  }
  
  /**
   * Removes the policy from each user and group in the transaction's detach lists. A failure
   * records the id and resets status so the remaining principals are still processed.
   */
  private void policyDetachFromPrincipals(int toAccountId, 
      PolicyIdRow pidRow, Set<Long> failedUids, Set<Long> failedGids,
      S3Status status) {
    status.resetStatus();
    List<Long> uids = pidRow.getInProgressTxn().getDetachUserList();
    for (long uid : uids) {
      userMgr.removePolicyFromUser(toAccountId, uid, pidRow.getPid(), status);
      if (status.getStatus() != 0) {
        failedUids.add(uid);
        LOG.debug("Policy detach for policy id: {} failed for user: {}", 
               pidRow.getPid(), uid);
        status.resetStatus();
      }
    }
    List<Long> gids = pidRow.getInProgressTxn().getDetachGroupList();
    for (long gid : gids) {
      groupMgr.removePolicyFromGroup(toAccountId, gid, pidRow.getPid(), status);
      if (status.getStatus() != 0) {
        failedGids.add(gid);
        LOG.debug("Policy detach for policy id: {} failed for group: {}", 
               pidRow.getPid(), gid);
        status.resetStatus();
      }
    }
  }

  /*
   * commit the transaction so the entry is now useful in the legit hierarchy
   * 1. Delete in progress txn and put principal-ids
   * 1a. Wake up any client waiting on this transaction
   * 2. Unset in progress txn (It's done in preceeding step itself)
   * 3. Return the confirmed row.
   */
  private PolicyIdRow policyDetachConfirm(int toAccountId, int policyId, 
      Set<Long> failedUids, Set<Long> failedGids, S3Status status) {
    // Re-fetches the row under the id-table lock, removes the failed ids from the detach lists and
    // stores the confirmed row, then wakes waiters. Example: detach groups {8,9} with {9} failed
    // confirms only {8} as detached.
    String tableName = policyHelper.toStringPolicyIdTable(toAccountId);
    policyHelper.lockPolicyIdTable(toAccountId);
    try {
      while (true) {
        PolicyIdRow existingRow = policyHelper.fetchPolicyIdRow(toAccountId, policyId, status);
        if (status.getStatus() != 0) {
          LOG.debug("policyDetachConfirm: Error in fetching policyIdRow: account: {} pid: {}",
              toAccountId, policyId);
          continue;
        }
        
        if (LOG.isDebugEnabled()) {
          LOG.debug("policyDetachConfirm: Confirming Row: {}", existingRow.dump());
        }
        
        // remove failed ones from detached ones
        Set<Long> userIds = new HashSet<Long>(existingRow.getInProgressTxn().getDetachUserList());
        // Copied into sets so that subtracting the failed ids leaves the fetched row's lists
        // intact.
        userIds.removeAll(failedUids);
        Set<Long> groupIds = new HashSet<Long>(existingRow.getInProgressTxn().getDetachGroupList());
        groupIds.removeAll(failedGids);
        
        PolicyIdRow updatedRow = PolicyHelper.getPidRowForPolicyDetachConfirm(existingRow, userIds, groupIds);
        try {
          policyHelper.putPolicyIdRow(toAccountId, updatedRow, status);
          if (status.getStatus() != 0) {
            LOG.debug("policyDetachConfirm: Table: {} put pid Row: {} failed with {}",
                tableName, updatedRow, status.getStatus());
            continue;
          }
          policyHelper.wakeUpAllPolicyIdTableWaiters(toAccountId, policyId);
          LOG.debug("policy detach confirm is successful, pidRow: {}", updatedRow.dump());
          return updatedRow;
        } catch (Exception e) {
          LOG.info("Exception {} while adding policy detach confirm to table: {}, retrying..", e, tableName);
          S3ServerUtil.sleepForSeconds(2);
        }
      }
    } finally {
      policyHelper.unlockPolicyIdTable(toAccountId);
    }
  }
  
  /**
   * Modify flow: audit, resolve the account, require a non-empty document, rewrite the id row with
   * it, then bump the account's policy version. Success returns status 0 with errString describing
   * the stored row; a missing or empty document gives 22.
   */
  public S3ModifyPolicyResponse modifyPolicy(RpcCallContext c, S3ModifyPolicyRequest req) {
    S3ModifyPolicyResponse.Builder respB = S3ModifyPolicyResponse.newBuilder();
    S3Status status = new S3Status();
    
    // get account id
    String domainName = req.getDomainName();
    String accountName = req.getAccountName();
    String policyName = req.getPolicyName();
    
    String accountFQN = accountMgr.getAccountFqn(domainName, accountName);
    addPolicyAuditRecord(c, req.hasCreds() ? req.getCreds() : null,
        Op.s3ModifyPolicy,
        domainName+"."+accountName, 
        policyName, 
        null, null, null);
    
    int toAccountId = accountMgr.getAccountId(domainName, accountName);
    if (toAccountId < 0) {
      String msg = "Invalid account for modify policy: " + policyName + " Account: " 
          + accountFQN;
      return respB.setStatus(22).setErrString(msg).build();
    }

    // Without a non-empty document the request skips this block and ends in the 22 reply below.
    if (req.hasPolicyDoc() && !req.getPolicyDoc().isEmpty()) {
      byte[] policyDoc = req.getPolicyDoc().toByteArray();

      if (status.getStatus() != 0) {
        String msg = "Policy modify for policy: " + policyName + " Account: " 
        + accountFQN + " failed with status: " + status.getStatus();
        respB.setStatus(status.getStatus());
        respB.setErrString(msg);
        return respB.build();
      }
      
      PolicyIdRow pidRow = modifyPolicy(toAccountId, policyName, policyDoc, status);
      if (status.getStatus() != 0) {
        respB.setStatus(status.getStatus());
        respB.setErrString(status.getMsg());
        return respB.build();
      }
      
      // Update PolicyVersion
      policyHelper.updatePolicyVersion(toAccountId, status);
      // The version is bumped only after the new document is stored; a version failure is returned
      // even though the document is already saved.
      if (status.getStatus() != 0) {
        respB.setStatus(status.getStatus());
        respB.setErrString(status.getMsg());
        return respB.build();
      }
      
      String msg = "Policy modify successful policy: " + pidRow;    
      respB.setStatus(0);
      respB.setErrString(msg);
      return respB.build();
    } 
    
    String msg = "policyDoc not provided for modify policy: " + policyName + " Account: " 
        + accountFQN;
    return respB.setStatus(22)
                .setErrString(msg).build();
  }

  /**
   * Reads the name row without the id lock, then swaps the document into the id row under the
   * id-table lock. A missing row or a pending delete gives 2; other fetch errors and failed puts
   * retry until a put succeeds.
   */
  private PolicyIdRow modifyPolicy(int toAccountId, String policyName,
      byte[] policyDoc, S3Status status) {
    PolicyNameRow pnRow = policyHelper.fetchPolicyNameRow(toAccountId, policyName, status);
    if (status.getStatus() != 0) {
      return null;
    }
    if (!pnRow.isValid()) {
      status.setStatus(22);
      status.setMsg("Policy: " + policyName + " not valid");
      return null;
    }
  
    int policyId = pnRow.getPid();
    String tableName = policyHelper.toStringPolicyIdTable(toAccountId);
    policyHelper.lockPolicyIdTable(toAccountId);
    try {
      while (true) {
        try {
          PolicyIdRow pidRow = policyHelper.fetchPolicyIdRow(toAccountId, policyId, status);
          // A delete marker is reported like a missing row, so a modify racing a remove fails with
          // 2 instead of writing to a row about to be deleted.
          if (status.getStatus() == 2 
              || (status.getStatus() == 0 && pidRow.isDeleteInProgress())) {
            status.setStatus(2);
            status.setMsg("modifyPolicy: Policy: " + policyName + " pid: " + policyId + " doesn't exist");
            return null;
          }
          if (status.getStatus() != 0) {
            LOG.debug("modifyPolicy: fetch PolicyId for Policy: {} pid: {} got error {}, trying again",
                policyName, policyId, status.getStatus());
            continue;
          }
          // build the row carrying the new policy doc
          PolicyIdRow txnRow = PolicyHelper.getRowForModifyPolicy(pidRow, policyDoc);
          policyHelper.putPolicyIdRow(toAccountId, txnRow, status);
          if (status.getStatus() == 0) {
            return txnRow;
          }
          LOG.debug("modifyPolicy: put PolicyId for Policy: {} pid: {} got error {}, trying again",
              policyName, policyId, status.getStatus());
        } catch (Exception e) {
          LOG.debug("Exception {} while adding modifyPolicy txn to table: {} , retrying..", e, tableName);
          S3ServerUtil.sleepForSeconds(2);
        }
      }
    } finally {
      policyHelper.unlockPolicyIdTable(toAccountId);
    }
  }
  
  /**
   * Remove flow: audit, resolve the account, mark the id row for deletion (refused while
   * principals are attached), then delete the name row, the id row and the cache entry, and bump
   * the policy version.
   */
  public S3RemovePolicyResponse removePolicy(RpcCallContext c, S3RemovePolicyRequest req) {
    S3RemovePolicyResponse.Builder respB = S3RemovePolicyResponse.newBuilder();
    S3Status status = new S3Status();
    
    // get account id
    String domainName = req.getDomainName();
    String accountName = req.getAccountName();
    String policyName = req.getPolicyName();
    addPolicyAuditRecord(c, req.hasCreds() ? req.getCreds() : null,
        Op.s3RemovePolicy,
        domainName+"."+accountName, 
        policyName, null, null, null);
    
    int accountId = accountMgr.getAccountId(domainName, accountName);
    if (accountId < 0) {
      String msg = "Invalid account for policy remove, policy: " + policyName + " Account: " 
          + accountMgr.getAccountFqn(domainName, accountName);
      respB.setErrString(msg);
      respB.setStatus(22);
      return respB.build();
    }
    
    PolicyIdRow pidRow = addPolicyRemoveTxn(accountId, policyName, status);
    if (status.getStatus() != 0) {
      respB.setErrString(status.getMsg());
      respB.setStatus(status.getStatus());
      return respB.build();
    }
    // For testing purpose
    if (S3Server.isTedEventEnabled(1614)) {
      // return without removing the txn
      respB.setStatus(22);
      // With this test event enabled, returns 22 and leaves the id row marked for deletion with
      // both table rows in place.
      return respB.build();
    }
    executePolicyRemoveTxn(accountId, pidRow, status);
    if (status.getStatus() != 0) {
      respB.setErrString(status.getMsg());
      respB.setStatus(status.getStatus());
      return respB.build();
    }

    respB.setStatus(0);

    LOG.info("Policy remove {} is successful, {}", pidRow);
    return respB.build();
  }
  
  // Deleting a policy means that the inProgressTxn needs to be set.
  // This can only be done by locking the table
  private PolicyIdRow addPolicyRemoveTxn(int accountId, String policyName, S3Status status) {
    
    // An invalid name row is reported here as 2, whereas attach, detach and modify use 22 for the
    // same case.
    PolicyNameRow pnRow = policyHelper.fetchPolicyNameRow(accountId, policyName, status);
    if (status.getStatus() != 0) {
      LOG.error("addPolicyRemoveTxn: policy: {} Fetch PolicyName failed: {}", policyName, status.getStatus());
      return null;
    }
    if (!pnRow.isValid()) {
      String msg = "Policy: " + policyName + " not valid";
      status.setStatus(2);
      status.setMsg(msg);
      LOG.error("addPolicyRemoveTxn: {}", msg);
      return null;
    }
    
    int policyId = pnRow.getPid();
    String tableName = policyHelper.toStringPolicyIdTable(accountId);

    policyHelper.lockPolicyIdTable(accountId);
    try {
      while (true) {
        try {
          PolicyIdRow pidRow = policyHelper.fetchPolicyIdRow(accountId, policyId, status);
          if (status.getStatus() != 0) {
            return null;
          }
          // Waits on both a pending transaction and an existing delete marker, so a second remove
          // of the same policy does not mark it again while the first is still running.
          if (pidRow.isTxnInProgress() || pidRow.isDeleteInProgress()) {
            policyHelper.addPolicyIdTableWaiter(accountId, policyId);
            continue;
          }
          
          // Returns 95 while any user or group is still attached; principals must be detached
          // before a policy can be removed.
          if (!pidRow.getAttachedUser().isEmpty() || !pidRow.getAttachedGroup().isEmpty()) {
            String msg = "Policy: " + policyName + " remove failed, non-empty principals";
            status.setStatus(95);
            status.setMsg(msg);
            return null;
          }
          // mark it for deletion
          PolicyIdRow txnRow = PolicyHelper.getPidRowForPolicyRemoveTxn(pidRow);
          // Once stored, the marker makes attach and detach return 2 and makes modify report the
          // policy as missing.
          policyHelper.putPolicyIdRow(accountId, txnRow, status);
          return txnRow;
        } catch (Exception e) {
          LOG.debug("Exception {} while attach policy entry table {}", e, tableName);
          S3ServerUtil.sleepForSeconds(2);
        }
      }
    } finally {
      policyHelper.unlockPolicyIdTable(accountId);
    }
  }
  
  /**
   * Deletes the name row first under the name-table lock, then the id row and the cache entry
   * under the id-table lock; this method never holds both locks at once. Each loop retries only
   * when an exception is thrown, so a status set by a delete ends its loop. The policy version is
   * bumped last.
   */
  void executePolicyRemoveTxn(int accountId, PolicyIdRow pidRow, S3Status status) {
    // Remove the name entry from PolicyNameTable
    String tableName = policyHelper.toStringPolicyNameTable(accountId);
    String policyName = pidRow.getPolicyName();
    policyHelper.lockPolicyNameTable(accountId);
    try {
      while (true) {
        try {
          policyHelper.deletePolicyNameRow(accountId, policyName, status);
          break;
        } catch (Exception e) {
          LOG.debug("Exception {} while removing policy name table entry from table {} policy: {}", 
              e, tableName, policyName);
          S3ServerUtil.sleepForSeconds(2);
        }
      }
    } finally {
      policyHelper.unlockPolicyNameTable(accountId);
    }
    
    // Remove the entry from PolicyIdTable
    tableName = policyHelper.toStringPolicyIdTable(accountId);
    int policyId = pidRow.getPid();
    policyHelper.lockPolicyIdTable(accountId);
    try {
      while (true) {
        try {
          // The cache entry is removed in the same locked step as the id row, so cache and table
          // change together under that lock.
          policyHelper.deletePolicyIdRow(accountId, policyId, status);
          // remove it from cache.. while the table is in memory
          policyHelper.removeFromPolicyCache(accountId, policyName);
          break;
        } catch (Exception e) {
          LOG.debug("Exception {} while removing policy id table entry from table {} policy: {}", 
              e, tableName, policyId);
          S3ServerUtil.sleepForSeconds(2);
        }
      }
    } finally {
      policyHelper.unlockPolicyIdTable(accountId);
    }
    
    // Update PolicyVersion
    policyHelper.updatePolicyVersion(accountId, status);
  }

  /**
   * Bulk attach: audit (with the policy list text in the policyName field), resolve the policy
   * account and the principal account, then attach the one user and/or group to each distinct
   * policy. Failed policies are only logged, not returned in the response.
   */
  public S3BulkPolicyAttachResponse bulkAttachPolicy(RpcCallContext c, S3BulkPolicyAttachRequest req) {
    S3BulkPolicyAttachResponse.Builder respB = S3BulkPolicyAttachResponse.newBuilder();
    S3Status status = new S3Status();
    
    // get account id
    String domainName = req.getDomainName();
    String accountName = req.getAccountName();
    Set<String> policyList = new HashSet<String>(req.getPolicyNameList());
    addPolicyAuditRecord(c, req.hasCreds() ? req.getCreds() : null,
        Op.s3BulkPolicyAttach,
        domainName+"."+accountName, 
        req.getPolicyNameList().toString(), 
        req.getUser(), req.getGroup(), req.getPrincipalsAccount());
    
    // account which the policies belongs to.
    int accountId = accountMgr.getAccountId(domainName, accountName);
    if (accountId < 0) {
      String msg = "Invalid policy account for bulk policy attach, Account: " 
          + accountMgr.getAccountFqn(domainName, accountName);
      respB.setErrString(msg);
      respB.setStatus(22);
      return respB.build();
    }
    
    String principalAccountName = req.getPrincipalsAccount();
    // account which the principal belongs to.
    int principalAId = accountMgr.getAccountId(domainName, principalAccountName);
    if (principalAId < 0) {
      String msg = "Invalid principal account for bulk policy attach, Account: " 
          + accountMgr.getAccountFqn(domainName, principalAccountName);
      respB.setErrString(msg);
      respB.setStatus(22);
      return respB.build();
    }

    // No-op success when no policy is named or when neither a user nor a group is set.
    if (policyList.isEmpty() || !(req.hasUser() || req.hasGroup())) {
      respB.setErrString("Bulk Policy Attach No-op");
      respB.setStatus(0);
      return respB.build();
    }

    String user = req.getUser();
    String group = req.getGroup();
    Set<String> failedPolicies = new HashSet<String>();
    
    policyBulkAttach(accountId, policyList, principalAId, user, group, 
        failedPolicies, status);

    if (status.getStatus() != 0) {
      respB.setErrString(status.getMsg());
      respB.setStatus(status.getStatus());
      return respB.build();
    }
    
    respB.setStatus(0);
    LOG.info("Bulk Policy attach {} is successful, failed policies: ", failedPolicies);
    return respB.build();
  }

  /**
   * Runs attachPolicyToPrincipals once per policy with single-name sets. A failing policy is added
   * to outFailedPolicies and status is reset, so the remaining policies still run. The
   * failed-principal sets are cleared before each policy so messages do not mix across policies.
   */
  private void policyBulkAttach(int toAccountId, Set<String> policyList,
      int principalAId, String user, String group,
      Set<String> outFailedPolicies, S3Status status) {
    status.resetStatus();
    Set<String> userNames = new HashSet<String>();
    userNames.add(user);
    Set<String> groupNames = new HashSet<String>();
    groupNames.add(group);

    Set<String> failedUsers = new HashSet<String>();
    Set<String> failedGroups = new HashSet<String>();
    // attach the user to each policy
    for (String policyName : policyList) {
      failedUsers.clear();
      failedGroups.clear();
      attachPolicyToPrincipals(toAccountId, policyName, principalAId,
          userNames, groupNames, failedUsers, failedGroups, status);
      if (status.getStatus() != 0) {
        outFailedPolicies.add(policyName);
        String ctx = "Bulk Policy attach, policy attach failed for policy: " + policyName;
        LOG.debug(failedPrincipalString(ctx, failedUsers, failedGroups));
        failedUsers.clear();
        failedGroups.clear();
        status.resetStatus();
      }
    }
  }

  /**
   * Uses the LDAP account both as the policy owner and as the principal account. It reads the
   * user's policy ids and resolves each to a name, skipping those marked for deletion and aborting
   * on any other fetch error, then bulk-detaches them with an empty group name. Results surface
   * only through status and logs.
   */
  public void detachLdapUserPolicies(String userName, S3Status status) {
    // detach the LDAP user's policies from the user.
    // the list of policyIds is in the userIdRow, each one is detached.
    
    accountMgr.getLDAPAccountName();
    // Both ids come from the same call, so this path only detaches policies owned by the LDAP
    // account from users of that account.
    int accountId = accountMgr.getLDAPAccountId();
    int principalAccountId = accountMgr.getLDAPAccountId();
    CLDBS3UserIdRow userInfo = userMgr.getUserInfo(principalAccountId, userName, status);
    if (status.getStatus() != 0) {
      LOG.error("detachLdapUserPolicies: failed to get UserIdRow for user {}" + userName);
      return;
    }
    List<Integer> policyIds = userInfo.getUInfo().getPolicyIdsList();
    LOG.debug("detachLdapUserPolicies: received {} policies for user {}", policyIds.size(), userName);
    Set<String> policyList = new HashSet<String>();
    for (int policyId : policyIds) {
      PolicyIdRow pidRow = policyHelper.fetchPolicyIdRow(accountId, policyId, status);
      // A policy being deleted is skipped quietly; any other fetch failure abandons the whole
      // detach with the fetch's status left set.
      if (status.getStatus() != 0 || pidRow.isDeleteInProgress()) {
        String msg = "fetchPolicyIdRow failed for policyId " + policyId;
        if (status.getStatus() == 0 && pidRow.isDeleteInProgress()) {
          LOG.debug("detachLdapUserPolicies: {} deleteInProgress.", msg);
          continue;
        }
        msg = msg + status.getStatus() + ": " +  status.getMsg();
        LOG.error("detachLdapUserPolicies: {}", msg);
        return;
      }
      policyList.add(pidRow.getPolicyName());
    }
    LOG.debug("detachLdapUserPolicies: found num policies {}", policyList.size());
    // detach each policy...
    Set<String> failedPolicies = new HashSet<String>();
    policyBulkDetach(accountId, policyList, principalAccountId, userName, "", 
        failedPolicies, status);
    
    if (status.getStatus() != 0) {
      LOG.error("detachLdapUserPolicies: policyBulkDetach failed for user {}. {}: {}", 
          userName, status.getStatus(), status.getMsg());
      return;
    }
  }
  
  /**
   * Bulk detach: audit (with the detachAll flag added when present), resolve both accounts, build
   * the policy list, then detach the one user and/or group from each policy. Failed policies are
   * only logged.
   */
  public S3BulkPolicyDetachResponse bulkDetachPolicy(RpcCallContext c, S3BulkPolicyDetachRequest req) {
    S3BulkPolicyDetachResponse.Builder respB = S3BulkPolicyDetachResponse.newBuilder();
    S3Status status = new S3Status();
    
    // get account id
    String domainName = req.getDomainName();
    String accountName = req.getAccountName();
    String principalAccountName = req.getPrincipalsAccount();
    addPolicyAuditRecord(c, req.hasCreds() ? req.getCreds() : null,
        Op.s3BulkPolicyDetach,
        domainName+"."+accountName, 
        req.getPolicyNameList().toString(), 
        req.getUser(), req.getGroup(), 
        principalAccountName);
    if (req.hasDetachAll()) {
      AuditRecord auditRecord = S3Server.getInstance().getAuditRecord();
      auditRecord.setValues("detachAll", null, Boolean.toString(req.getDetachAll()));
    }
    
    // account which the policies belongs to.
    int accountId = accountMgr.getAccountId(domainName, accountName);
    if (accountId < 0) {
      String msg = "Invalid policy account for bulk policy detach, Account: " 
          + accountMgr.getAccountFqn(domainName, accountName);
      respB.setErrString(msg);
      respB.setStatus(22);
      return respB.build();
    }
    
    // account which the principal belongs to.
    int principalAId = accountMgr.getAccountId(domainName, principalAccountName);
    if (principalAId < 0) {
      String msg = "Invalid principal account for bulk policy detach, Account: " 
          + accountMgr.getAccountFqn(domainName, principalAccountName);
      respB.setErrString(msg);
      respB.setStatus(22);
      return respB.build();
    }
    
    Set<String> policyList = getPolicyList(accountId, principalAId, req, status);
    if (status.getStatus() != 0) {
      respB.setErrString(status.getMsg());
      respB.setStatus(status.getStatus());
      return respB.build();
    }

    // No-op success when the list is empty, including detach-all for a principal holding no
    // policies, or when neither a user nor a group is set.
    if (policyList.isEmpty() || !(req.hasUser() || req.hasGroup())) {
      respB.setErrString("Bulk Policy Detach No-op");
      respB.setStatus(0);
      return respB.build();
    }

    String user = req.getUser();
    String group = req.getGroup();
    Set<String> failedPolicies = new HashSet<String>();
    
    policyBulkDetach(accountId, policyList, principalAId, user, group, 
        failedPolicies, status);
    
    if (status.getStatus() != 0) {
      respB.setErrString(status.getMsg());
      respB.setStatus(status.getStatus());
      return respB.build();
    }
    
    respB.setStatus(0);
    LOG.info("Bulk Policy detach {} is successful, failed policies: ", failedPolicies);
    return respB.build();
  }
  /**
   * Policy names and detachAll cannot be combined (22). Without detachAll the names are copied.
   * With it, the policy ids on the user's and group's info are merged and each is resolved to its
   * policy name. Returns null on a lookup failure or a policy marked for deletion.
   */
  private Set<String> getPolicyList(int policyAccountId, int principalAccountId, 
      S3BulkPolicyDetachRequest req, S3Status status) {
    status.resetStatus();
    if (req.getPolicyNameCount() > 0 && req.getDetachAll()) {
      status.setStatus(22);
      status.setMsg("Policy name and detach all both can't be used together");
      return null;
    }
    
    Set<String> policyList = new HashSet<String>();
    if (!req.getDetachAll()) {
      policyList.addAll(req.getPolicyNameList());
      return policyList;
    }
    
    // if detach all then find out all the policy list from
    // policy list of the user or group...
    // 1. get the userinfo and groupinfo for the user and group.
    // 2. get the policyIds from them
    // 3. resolve each policyId to its own policyName
    
    Set<Integer> policyIds = new HashSet<Integer>();
    // A lookup failure for the user or the group aborts the whole list with that status, rather
    // than falling back to the other principal's policies.
    if (req.hasUser()) {
      CLDBS3UserIdRow userInfo = userMgr.getUserInfo(principalAccountId, req.getUser(), status);
      if (status.getStatus() != 0) {
        return null;
      }
      policyIds.addAll(userInfo.getUInfo().getPolicyIdsList());
    }
    if (req.hasGroup()) {
      CLDBS3GroupIdRow groupInfo = groupMgr.getGroupInfo(principalAccountId, req.getGroup(), status);
      if (status.getStatus() != 0) {
        return null;
      }
      policyIds.addAll(groupInfo.getGInfo().getPolicyIdsList());
    }
    
    // The set removes duplicate ids first, so a policy held by both the user and the group is
    // resolved and listed once.
    for (int policyId : policyIds) {
      PolicyIdRow pidRow = policyHelper.fetchPolicyIdRow(policyAccountId, policyId, status);
      if (status.getStatus() != 0 || pidRow.isDeleteInProgress()) {
        return null;
      }
      policyList.add(pidRow.getPolicyName());
    }
    return policyList;
  }

  /**
   * Runs detachPolicyFromPrincipals once per policy with single-name sets. A failing policy is
   * recorded and status is reset so later policies still run, and the failed-principal sets are
   * cleared between policies.
   */
  private void policyBulkDetach(int toAccountId, Set<String> policyList,
      int principalAId, String user, String group,
      Set<String> outFailedPolicies, S3Status status) {
    status.resetStatus();
    Set<String> userNames = new HashSet<String>();
    userNames.add(user);
    Set<String> groupNames = new HashSet<String>();
    groupNames.add(group);

    Set<String> failedUsers = new HashSet<String>();
    Set<String> failedGroups = new HashSet<String>();
    
    // detach the user from each policy
    for (String policyName : policyList) {
      failedUsers.clear();
      failedGroups.clear();
      detachPolicyFromPrincipals(toAccountId, policyName, principalAId,
          userNames, groupNames, failedUsers, failedGroups, status);
      if (status.getStatus() != 0) {
        outFailedPolicies.add(policyName);
        String ctx = "Bulk Policy attach, policy detach failed for policy: " + policyName;
        LOG.debug(failedPrincipalString(ctx, failedUsers, failedGroups));
        failedUsers.clear();
        failedGroups.clear();
        status.resetStatus();
      }
    }
  }
}

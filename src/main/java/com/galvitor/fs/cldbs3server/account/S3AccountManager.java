/*
 * Manages the lifecycle of S3 accounts: two-phase create, modify, two-phase remove, info and list
 * queries, and startup recovery. Creation writes a pending account-name row and creates the AE.
 * Confirmation marks that row confirmed, adds the account-id row, clears the txn, caches the
 * account and registers it with the group, user, creds, policy and bucket managers. Removal
 * records a txn on the id row, purges the account from those managers, then deletes the AE and
 * both rows. Every persistent change goes through accountHelper under its name-table or id-table
 * lock, and the cache is refreshed only after a successful put.
 */
package com.galvitor.fs.cldbs3server.account;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.AeKey;
import com.galvitor.fs.cldb.proto.CLDBProto.AeLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AeLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AeObjectStoreProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.AeProperties;
import com.galvitor.fs.cldbs3server.S3DomainManager;
import com.galvitor.fs.cldbs3server.S3LdapInfoManager;
import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.cldbs3server.S3ServerConfiguration;
import com.galvitor.fs.cldbs3server.S3ServerUtil;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.bucket.S3BucketManager;
import com.galvitor.fs.cldbs3server.creds.S3CredsManager;
import com.galvitor.fs.cldbs3server.group.S3GroupManager;
import com.galvitor.fs.cldbs3server.policy.S3PolicyManager;
import com.galvitor.fs.cldbs3server.user.S3UserManager;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.CLDBS3ServerProto.AccountCreateTxnInProgress;
import com.galvitor.fs.proto.CLDBS3ServerProto.AccountRemoveTxnInProgress;
import com.galvitor.fs.proto.CLDBS3ServerProto.CLDBS3AccountIdRow;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountCreateConfirmRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountCreateConfirmResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountCreateInitRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountCreateInitResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountInfoRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountInfoResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountListRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountListResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountModifyRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountModifyResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountProperties;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountRecordResp;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountRemoveConfirmRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountRemoveConfirmResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountRemoveInitRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountRemoveInitResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountVersionSetResp;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainStats;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3StorageClassProps;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.iam;
import com.galvitor.fs.proto.iam.IAMAccountRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process-wide singleton. Only accountHelper, ldapInfoMgr and txnLock are set when it is built.
 * init must run before any method that uses s3DomainManager or the five manager fields, because
 * those stay null until then.
 */
public class S3AccountManager {
    private static final Logger LOG = LogManager.getLogger(S3AccountManager.class);
    private static S3AccountManager s_instance = null;
    /**
     * Serializes confirm transactions in executeAccountConfirmTxn. It is distinct from
     * accountHelper's name-table and id-table locks; those are taken and released inside the steps
     * it guards.
     */
    private ReentrantLock txnLock;
    private AccountHelper accountHelper;
    private S3DomainManager s3DomainManager;
    private S3UserManager userMgr;
    private S3GroupManager groupMgr;
    private S3CredsManager credsMgr;
    private S3PolicyManager polMgr;
    private S3BucketManager bktMgr;
    private S3LdapInfoManager ldapInfoMgr;
    /**
     * Whole-string rule for account names: one or more ASCII letters, digits, dots or hyphens. For
     * example "sales-1.eu" matches, while "sales_1" and the empty string do not. The pattern's
     * source text is also echoed in the error messages.
     */
    private Pattern pattern = Pattern.compile("[a-zA-Z0-9\\.\\-]+");

    /**
     * Lazily creates the instance under the class lock. If the constructor throws, the exception
     * propagates before the assignment, so s_instance stays null and a later call tries again.
     */
    public static S3AccountManager getInstance() throws Exception {
        if (s_instance == null) {
            synchronized (S3AccountManager.class) {
                if (s_instance == null)
                    s_instance = new S3AccountManager();
            }
        }

        return s_instance;
    }

    /**
     * Takes only the helper and LDAP singletons. The domain manager and the five per-account
     * managers are fetched later in init.
     */
    private S3AccountManager() throws Exception {
        accountHelper = AccountHelper.getInstance();
        ldapInfoMgr = S3LdapInfoManager.getInstance();
        txnLock = new ReentrantLock();
    }

    /**
     * Initializes accountHelper before fetching the other manager singletons. It always returns
     * true; any failure surfaces as an exception instead.
     */
    public synchronized boolean init() throws Exception {
        accountHelper.init();
        s3DomainManager = S3DomainManager.getInstance();
        userMgr = S3UserManager.getInstance();
        groupMgr = S3GroupManager.getInstance();
        credsMgr = S3CredsManager.getInstance();
        polMgr = S3PolicyManager.getInstance();
        bktMgr = S3BucketManager.getInstance();
        return true;
    }

    /**
     * Startup recovery. Pending create txns are replayed before the loop, then every account in
     * accountHelper's entry set is loaded, including accounts under deletion, then pending id-row
     * txns are replayed. The per-account boolean results are not checked. Only account 0 is
     * verified at the end.
     */
    public boolean addAndFinalizeAccounts() throws Exception  {
        // first replay pending txn as finalization depend upon account row
        accountHelper.replayPendingAccountCreateTxn();
        // The key is the account id and the value carries the meta dir and the stored id row. The
        // id row is used for accounts under deletion.
        for( Map.Entry<Integer, AccountInfo> entrySet : accountHelper.getAccountEntrySet()) {
            AccountInfo accInfo = entrySet.getValue();
            int accountId = entrySet.getKey();
            String prefixPath = accInfo.getMetaDir();
            // for account remove there is no need to call addAndFinalize on delete in progress txn except for remove init pending txn
            if(accInfo.isUnderDeletion()) {
                addAndFinalizeForDeletedAccount(accountId, prefixPath, accInfo.getAccountRow());
            } else {
                addAndFinalizeAccount(accountId, prefixPath);
            }
        }
        // Runs only after every account in the entry set has been through add and finalize.
        accountHelper.replayAIdRowPendingTxn();
        // Id 0 is the value getLDAPAccountId returns. Startup fails with a bare Exception when
        // that account was not marked initialized by the loop.
        if(!isAccountInitalized(0)) {
            throw new Exception();
        }
        return true;
    }

    /**
     * Brings one account into service in three stages. Each of the five managers loads the account
     * from prefixPath, then each finalizes it, then the account's versions and on-disk stats are
     * written. The || chains short-circuit, so the first manager returning false stops the rest
     * and the account stays uninitialized. Any exception is logged and also yields false. The
     * method can be called again for the same account, and executeAccountConfirmTxn loops on it.
     */
    private boolean addAndFinalizeAccount(int accountId, String prefixPath) {
        try {
            // note: order is important finalize should be called after addAccount of all managers are completed
            if( !S3GroupManager.getInstance().addAccount(accountId, prefixPath) ||
                !S3UserManager.getInstance().addAccount(accountId, prefixPath) ||
                !S3CredsManager.getInstance().addAccount(accountId, prefixPath) ||
                !S3PolicyManager.getInstance().addAccount(accountId, prefixPath) ||
                !S3BucketManager.getInstance().addAccount(accountId, prefixPath)) {
                return false;
            }
            // Reached only after all five addAccount calls returned true. The finalize calls
            // follow the same manager order.
            if( !S3GroupManager.getInstance().finalizeAccount(accountId) ||
                    !S3UserManager.getInstance().finalizeAccount(accountId) ||
                !S3CredsManager.getInstance().finalizeAccount(accountId) ||
                !S3PolicyManager.getInstance().finalizeAccount(accountId) ||
                !S3BucketManager.getInstance().finalizeAccount(accountId)) {
                return false;
            }
            // A failure here leaves the managers loaded but the account not marked initialized.
            if(!finalizeAccount(accountId, prefixPath)) {
                return false;
            }
            // Set only after every step above succeeded. isAccountInitalized reads this flag.
            accountHelper.markAccountInitialized(accountId);
            LOG.info("Account: {} Successfully initialized", accountHelper.toStringAccountInfo(accountId));
            return true;
        } catch(Exception e) {
            LOG.error("Unable to initialize account id: {} having prefixPath: {}", accountId, prefixPath);
        }
        return false;
    }

    /**
     * Handles accounts whose id row carries a remove txn. At ACCOUNT_REMOVE_INITED the purge may
     * not have finished, so the account is loaded fully, like a live one. In any other state the
     * account is only marked initialized and no manager data is loaded.
     * executeAccountRemoveInitTxn persists a later state only after purgeAccount succeeded.
     */
    private boolean addAndFinalizeForDeletedAccount(int accountId, String prefixPath, AccountIdRow aidRow) {
        CLDBS3ServerProto.AccountRemoveTxnInProgress.AccountRemoveState state = aidRow.getDeleteInProgressTxn().getState();
        if(state == CLDBS3ServerProto.AccountRemoveTxnInProgress.AccountRemoveState.ACCOUNT_REMOVE_INITED) {
            return addAndFinalizeAccount(accountId, prefixPath);
        }
        // postVolumeRemove do nothing as VolumeRemove is going to call for account removal
        accountHelper.markAccountInitialized(accountId);
        LOG.info("Deleted Account: {} Successfully marked initialized", accountHelper.toStringAccountInfo(accountId));
        return true;
    }

    /**
     * Updates the account versions and writes back the on-disk stats of an account
     *
     */
    private boolean finalizeAccount(int accountId, String prefixPath) throws Exception {
        // update versions
        S3AccountVersionUpdateRequest req = new S3AccountVersionUpdateRequest(accountId);
        // Only user, group and policy versions are flagged. updateVersionNonRetry stages the row
        // with getVersionUpdateRow, puts it and refreshes the cache, all without taking the
        // id-table lock.
        req.updateUserVersions().updateGroupVersions().updatePolicyVersions();
        S3Status status = new S3Status();
        // always non-retry here, if its failing, we should restart S3 Server
        updateVersionNonRetry(req, status);
        if (status.getStatus() != 0) {
            return false;
        }
        // Stats are written only after the versions were stored. A version failure returns false
        // before stats are touched.
        writeBackOnDiskStats(accountId);
        return true;
    }

    /**
     * Flushes stats for every valid account id of the default domain taken from
     * MapRClusterS3Defaults. Each account goes through the per-account overload in turn.
     */
    public void writeBackOnDiskStats() {
        //TODO: should we write back as well for deleted accounts ?
        for(int accountId : accountHelper.getValidAccountIds(Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain())) {
            writeBackOnDiskStats(accountId);
        }
    }

    /**
     * Compares accountHelper's current user and bucket counts with the last stored stats record,
     * and writes a new record only when either differs. Example: 3 users and 5 buckets now,
     * against a stored record of 3 and 4, writes a record of 3 and 5. synchronized keeps flushes
     * on this instance from interleaving. Errors are only logged at debug level and never reach
     * the caller.
     */
    public synchronized void writeBackOnDiskStats(int accountId) {
        long nrBkts = accountHelper.getBucketCount(accountId);
        int nrUsrs = accountHelper.getUserCount(accountId);
        iam.IAMAccountStatsRecord onDiskStats = accountHelper.getOnDiskStats(accountId);
        if(onDiskStats.getUserCount() == nrUsrs && onDiskStats.getBucketCount() == nrBkts) {
            // nothing to write
            return;
        }
        iam.IAMAccountStatsRecord updatedStats = iam.IAMAccountStatsRecord.newBuilder()
                .setUserCount(nrUsrs)
                .setBucketCount(nrBkts)
                .build();
        S3Status status = new S3Status();
        // updateOnDiskStats reports 2 for a missing row or one under deletion, so such accounts
        // are skipped rather than rewritten.
        updateOnDiskStats(accountId, updatedStats, status);
        if (status.getStatus() != 0) {
            LOG.debug("Error writing account stats...");
            return;
        }
    }

    /**
     * Used by accountCreateInit. The status is reset first so an earlier result cannot leak
     * through. It is set to 22 with the allowed-pattern message when the whole name does not
     * match.
     */
    void isValidAccountName(String name, S3Status status) {
        status.resetStatus();
        Matcher m = pattern.matcher(name);
        if (!m.matches()) {
            status.setMsg("Invalid name, allowed chars " + pattern.toString());
            status.setStatus(22);
        }
    }

    /**
     * Asks CLDB to validate a storage class through S3ServerValidateStorageClassProc, sent with
     * the server key. Label, replication, EC column counts and the dare flag are always copied.
     * The outcome is reported only through status: 0 when CLDB returns status 0 and isValid is
     * true. A CLDB error is passed through as CLDB's own status. No reply, an invalid verdict or
     * any exception each give 22.
     */
    private void isValidStoragePolicy(S3StorageClassProps storageProps, S3Status status) {
        status.resetStatus();
        CLDBProto.S3ServerValidateStorageClassRequest.Builder req =
                CLDBProto.S3ServerValidateStorageClassRequest.newBuilder();
        req.setCreds(S3ServerConfiguration.getInstance().getCreds())
                .setLabel(storageProps.getLabelName())
                .setMinRepl(storageProps.getMinRepl())
                .setDesiredRepl(storageProps.getDesiredRepl())
                .setNumECDataColumns(storageProps.getNumECDataColumns())
                .setNumECParityColumns(storageProps.getNumECParityColumns())
                .setNumECLocalParityColumns(storageProps.getNumECLocalParityColumns())
                .setDareEnabled(storageProps.getDareEnabled());

        // Topology, EC topology, EC label and meta label are copied only when present, so absent
        // ones stay unset in the request.
        if(storageProps.hasTopology()) {
            req.setTopology(storageProps.getTopology());
        }
        if(storageProps.hasEcTopology()) {
            req.setEcTopology(storageProps.getEcTopology());
        }
        if(storageProps.hasEcLabelName()) {
            req.setEcLabel(storageProps.getEcLabelName());
        }
        if(storageProps.hasMetaLabelName()) {
            req.setMetaLabel(storageProps.getMetaLabelName());
        }
        byte[] data = null;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    CLDBRpcCommonUtils.getInstance().getCurrentClusterName(),
                    Common.MapRProgramId.CldbProgramId_VALUE,
                    CLDBProto.CLDBProg.S3ServerValidateStorageClassProc_VALUE,
                    req.build(),
                    CLDBProto.S3ServerValidateStorageClassResponse.class,
                    Security.ServerKeyType.ServerKey,
                    40);
            // A missing reply counts as a validation failure with 22, unlike the AE lookup and
            // audit calls, which use 4.
            if (data == null) {
                String msg = "No Response from CLDB";
                LOG.warn(msg);
                status.setMsg(msg);
                status.setStatus(22);
                return;
            }
            CLDBProto.S3ServerValidateStorageClassResponse resp = CLDBProto.S3ServerValidateStorageClassResponse.parseFrom(data);
            if (resp.getStatus() != 0) {
                // CLDB's error text is preferred. Without one, the message carries the numeric
                // status.
                String msg = (resp.hasErrMsg()) ? resp.getErrMsg() : "Error validating storage policy params from CLDB: " + resp.getStatus();
                LOG.warn(msg);
                status.setMsg(msg);
                status.setStatus(resp.getStatus());
                return;
            }
            // Status 0 alone is not acceptance; the isValid flag must also be true.
            if (!resp.getIsValid()) {
                LOG.warn("CLDB marked storage params provided as invalid: {}", resp.getErrMsg());
                status.setMsg(resp.getErrMsg());
                status.setStatus(22);
                return;
            }

        } catch (Exception e) {
            String msg = "Exception validating storage policy params from CLDB";
            LOG.warn(msg);
            status.setMsg(msg);
            status.setStatus(22);
        }
    }

    /**
     * First phase of creation. Checks run in this order: non-empty names (22), domain exists (2),
     * name matches the pattern (22), account not already present (17), optional root is an LDAP
     * user (22), storage props present and accepted by CLDB (22). The root is then resolved to an
     * LDAP uid. AccountCreateTxn writes or resumes the pending name row, and the AE is created
     * from the row's stored properties. On success the response carries the account id and AE
     * properties, with status 0 or 17.
     */
    public S3AccountCreateInitResponse accountCreateInit(RpcCallContext c, S3AccountCreateInitRequest req) {
        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        S3AccountCreateInitResponse.Builder resp = S3AccountCreateInitResponse.newBuilder();

        LOG.info("s3 account creation, account name:{}, domain name:{}", accountName, domainName);
        if(domainName.isEmpty() || accountName.isEmpty()) {
            return resp.setStatus(22).build();
        }

        // The request's creds are passed when present, otherwise null. The audit record is written
        // before the later checks, so requests rejected by those checks are still audited.
        CredentialsMsg creds = S3Server.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        S3Server.addAuditRecord(creds, AuditRecord.Op.s3AccountCreateInit, domainName + "." + accountName);

        if (!s3DomainManager.domainExist(domainName)) {
            return resp.setStatus(2)
                    .setErrString("domain is not present in cluster")
                    .build();
        }

        S3Status status = new S3Status();
        isValidAccountName(accountName, status);
        if(status.getStatus() != 0) {
            String msg = "Invalid account name passed allowed chars are " + pattern.toString();
            LOG.error(msg);
            return resp.setStatus(22).setErrString(msg).build();
        }

        // This check runs without the name-table lock. AccountCreateTxn looks the name row up
        // again under the lock.
        if(accountHelper.accountExists(domainName, accountName)) {
            LOG.info("s3 account creation, account name:{}, domain name:{} already exist", accountName, domainName);
            return resp.setStatus(17).build();
        }

        S3AccountProperties aProps = req.getAccountProps();
        // status still holds 0 from isValidAccountName at this point. The check below therefore
        // fails only when isValidRoot ran and rejected the root.
        if (aProps.hasRoot()) {
            isValidRoot(aProps.getRoot(), status);
        }
        if (status.getStatus() != 0) {
            return resp.setStatus(22)
                    .setErrString(status.getMsg())
                    .build();
        }

        if(!aProps.hasStorageClassProps()) {
            return resp.setStatus(22)
                    .setErrString("account create request does not have storage props")
                    .build();
        }

        S3StorageClassProps storageProps = aProps.getStorageClassProps();
        isValidStoragePolicy(storageProps, status);
        if(status.getStatus() != 0) {
            return resp.setStatus(22)
                    .setErrString(status.getMsg())
                    .build();
        }
        // get object store properties
        AeObjectStoreProperties aeProps = accountHelper.getAeObjectStoreProperties(domainName, accountName, storageProps);
        byte[] defBucketPolicy = aProps.getDefBucketPolicy().toByteArray();
        byte[] acl = aProps.getAcl().toByteArray();
        boolean auditEnable = aProps.getAuditEnable();
        boolean forceAuditEnable = aProps.getForceAuditEnable();
        // The root defaults to the cluster owner and is replaced by the LDAP uid of the requested
        // root when one is given.
        int accountRoot = S3Server.getInstance().getClusterOwner();
        if (aProps.hasRoot()) {
            accountRoot = ldapInfoMgr.getLdapUserId(aProps.getRoot(), status);
            if (status.getStatus() != 0) {
                LOG.error("account creation failed for {}:{}, status:{}",
                        accountName, domainName, status.getStatus());
                return resp.setStatus(status.getStatus())
                        .setErrString(status.getMsg())
                        .build();
            }
        }
        // The root is stored as a fully qualified id that combines the LDAP account id (0) with
        // the uid. getRoot later turns it back into a principal id with getPrincipalIdFromFQId to
        // look up the user name.
        long rootFqId = S3ServerUtil.getFQId(getLDAPAccountId(), accountRoot);
        AccountNameRow anRow = AccountCreateTxn(accountName, domainName, aeProps, defBucketPolicy, acl, rootFqId,
                status, auditEnable, forceAuditEnable);
        int statusCode = status.getStatus();
        if(statusCode != 0) {
            LOG.error("account creation failed for {}:{}, status:{}", accountName,
                    domainName, statusCode);
            return resp.setStatus(statusCode).setErrString(status.getMsg()).build();
        }
        // When a pending row already existed, its stored AE properties replace the ones computed
        // above. A repeated init therefore creates the AE with the first init's settings and
        // account id.
        aeProps = anRow.getTxnInProgress().getAeProps();

        // Test hooks. With event 1601 enabled the call returns 22 right after the name row was
        // written. Event 1603 exits the process at the same point, leaving the pending name row in
        // place.
        if(S3Server.isTedEventEnabled(1601)) {
            LOG.info("ted event S3_ACCOUNT_CREATE_FAIL_POST_INIT enabled, failing");
            status.setStatus(22);
            return resp.setStatus(status.getStatus()).build();
        }

        if(S3Server.isTedEventEnabled(1603)) {
            LOG.info("ted event S3_ACCOUNT_CREATE_INIT_RESTART_CLDB enabled, restarting");
            System.exit(1);
        }

        int aId = anRow.getAid();
        // A missing quota or advisory quota is passed as 0.
        long quota = storageProps.hasQuota() ? storageProps.getQuota() : 0;
        long advisoryQuota = storageProps.hasAdvisoryQuota() ? storageProps.getAdvisoryQuota() : 0;
        // The id comes from the name row, so for a resumed txn it is the id drawn by the first
        // init.
        accountHelper.createAeForS3Account(aId, accountName, aeProps, quota, advisoryQuota, status);
        statusCode = status.getStatus();
        // 17 is returned when posix-ae is already present in which case we
        // mark account creation as SUCCESS
        if(statusCode != 0 && statusCode != 17) {
            LOG.error("account creation failed for {}:{}, status:{}",
                    accountName, domainName, statusCode);
            return resp.setStatus(statusCode).build();
        }
        // statusCode is 0 or 17 here. Both return the AE properties and the account id.
        return resp.setAeProps(aeProps).setAccountId(aId).setStatus(statusCode).build();
    }

    /**
     * Resets status and sets 22 with a message when the LDAP manager does not recognise the user.
     */
    private void isValidRoot(String root, S3Status status) {
        status.resetStatus();
        if (!ldapInfoMgr.isValidLdapUser(root)) {
            status.setMsg("admin: " + root +  "is not a valid ldap user");
            status.setStatus(22);
        }
    }


    /**
     * Under the name-table lock, resumes or starts a create txn. A lookup error other than 2
     * returns null with that status. An existing row is returned as is: status 17 when the row
     * reports isValid, 0 otherwise, so a repeated init continues the same txn. A missing row leads
     * to the in-use check and a new row with the next id. The lock is released in finally on every
     * path, including exceptions.
     */
    private  AccountNameRow AccountCreateTxn(String accountName,
                                             String domainName, AeObjectStoreProperties aeProps,
                                             byte[] defBucketPolicy, byte[] acl, long root,
                                             S3Status status, boolean auditEnable, boolean forceAuditEnable) {
        status.resetStatus();
        // lock AccountNameTable
        accountHelper.lockAccountNameTable();
        try {
            AccountNameRow anRow = accountHelper.fetchAccountNameRow(domainName, accountName, status);
            // Status 2 from the lookup means no row exists and falls through to creating one.
            if(status.getStatus() != 0 && status.getStatus() != 2) {
                return null;
            }
            // continue AccountTxn
            if(status.getStatus() == 0) {
                if (anRow.isValid()) {
                    // txn is ready to be confirmed
                    status.setStatus(17);
                }
                return anRow;
            }
            // make a new add txn
            status.resetStatus();
            // check if account fqn is in use
            if(accountHelper.isNameInUse(getAccountFqn(domainName, accountName))) {
                status.setMsg("This account name is already in use");
                status.setStatus(119);
                return null;
            }

            // The id is drawn before the put. When the put fails, null is returned with the put's
            // status.
            int aId = accountHelper.getNextAid();
            anRow = accountHelper.getANRowForAccountCreate(domainName, accountName, aId, aeProps, defBucketPolicy, acl, root, auditEnable, forceAuditEnable);
            accountHelper.putAccountNameRow(anRow, status);
            if(status.getStatus() == 0) {
                return anRow;
            }
            return null;
        } finally {
            // unlock AccountNameTable
            accountHelper.unlockAccountNameTable();
        }
    }

    /**
     * Second phase of creation. An account that accountExists already reports returns 17 without
     * reaching confirmAccount. Otherwise the txn is driven to completion and, on status 0, the
     * account's audit props are pushed to CLDB. statusCode is captured before that push, so a push
     * failure changes only status, not the returned code.
     */
    public S3AccountCreateConfirmResponse confirmAccountCreate(RpcCallContext c, S3AccountCreateConfirmRequest req) {
        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        S3AccountCreateConfirmResponse.Builder resp = S3AccountCreateConfirmResponse.newBuilder();
        int statusCode = 0;
        if(domainName.isEmpty() || accountName.isEmpty()) {
            return resp.setStatus(22).build();
        }

        CredentialsMsg creds = S3Server.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        S3Server.addAuditRecord(creds, AuditRecord.Op.s3AccountCreateConfirm, domainName + "." + accountName);
        // This check comes after the audit record, so repeated confirms are still audited.
        if(accountHelper.accountExists(domainName, accountName)) {
            return resp.setStatus(17).build();
        }
        S3Status status = new S3Status();
        AccountNameRow anRow = confirmAccount(accountName, domainName, status);
        statusCode = status.getStatus();
        if(statusCode != 0) {
            LOG.info("account confirm failed for account name:{}, domain name:{}, status:{}",
                    accountName, domainName, status);
            return resp.setStatus(status.getStatus()).build();
        }
        sendAuditPropsToCldb(accountName, status, false);
        LOG.info("account confirm successful for account: {}", anRow);
        return resp.setStatus(statusCode).build();
    }

    /**
     * Marks the name row confirmed under the name lock, then completes the txn in
     * executeAccountConfirmTxn unless the row no longer has a txn. Event 1604 exits the process
     * between the two steps, after the confirmed state is stored.
     */
    AccountNameRow confirmAccount(String accountName, String domainName, S3Status status) {
        AccountNameRow anRow = markAccountNameRowAsConfirmed(accountName, domainName, status);
        if(status.getStatus() != 0) {
            return null;
        }
        if (!anRow.isTxnInProgress()) {
            LOG.info("s3 account create, already in confirmed state, account:{}", anRow);
            return anRow;
        }

        if(S3Server.isTedEventEnabled(1604)) {
            LOG.info("ted event S3_ACCOUNT_CREATE_CONFIRM_RESTART_CLDB enabled, restarting");
            System.exit(1);
        }
        // create a confirmed state
        return executeAccountConfirmTxn(anRow, status);
    }

    /**
     * Completes a confirmed create while holding txnLock. It re-reads the name row and requires
     * ACCOUNT_CREATION_CONFIRMED, writes the id row, clears the txn from the name row, fills the
     * cache and registers the account with every manager. The id row is written before the txn is
     * cleared. A stop between the two therefore leaves the name row still carrying its confirmed
     * txn. A re-read row without a txn is returned as already done.
     */
    AccountNameRow executeAccountConfirmTxn(AccountNameRow anRow, S3Status status) {
        txnLock.lock();
        try {
            String accountFQN = anRow.getFQAccountName();
            String domainName = accountHelper.domainNameFromFqn(accountFQN);
            String accountName = accountHelper.accountNameFromFqn(accountFQN);
            // The name is added to the in-use set before the re-read, so it stays marked even on
            // paths below that return null.
            accountHelper.addToAccountNamesInUse(accountFQN);
            anRow = accountHelper.fetchAccountNameRow(domainName, accountName, status);
            if (status.getStatus() != 0) {
                return null;
            }
            // already confirmed
            if (!anRow.isTxnInProgress()) {
                return anRow;
            }
            AccountCreateTxnInProgress.AccountCreateState txnState = anRow.getTxnInProgress().getState();
            // A txn that was not yet marked by markAccountNameRowAsConfirmed is rejected with 22.
            if (txnState != AccountCreateTxnInProgress.AccountCreateState.ACCOUNT_CREATION_CONFIRMED) {
                status.setStatus(22);
                return null;
            }
            // add account id row
            AccountIdRow aiRow = createAccountAidRow(anRow, status);
            int statusCode = status.getStatus();
            if(statusCode != 0) {
                LOG.error("account confirm txn failed for for account:{}, status:{}", anRow, status);
                return null;
            }
            if(S3Server.isTedEventEnabled(1602)) {
                LOG.info("ted event S3_ACCOUNT_CREATE_FAIL_POST_CONFIRM enabled, restarting");
                status.setStatus(22);
                return null;
            }

            // remove txn from accountNameRow
            anRow = clearTxnFromAccountNameRow(anRow, status);
            statusCode = status.getStatus();
            if(statusCode != 0) {
                LOG.error("account confirm txn failed for account :{}, status:{}", anRow, status);
                return null;
            }
            // account is confirmed put account into participating accounts
            accountHelper.populateAccountIntoCache(aiRow, anRow);
            int accountId = aiRow.getAid();
            String prefixPath = accountHelper.getAccountMetaDir(accountId);
            // ToDo: exception is ignored here
            while (!addAndFinalizeAccount(accountId, prefixPath)) {
                LOG.error("unable to initialize account:{}, err:{}", anRow);
            }
            LOG.info("account create txn confirmed successfully for account:{}, status:{}", anRow, status);
            return anRow;
        } finally {
            // unlock txn
            txnLock.unlock();
        }
    }

    /**
     * Under the name-table lock, moves the pending row to ACCOUNT_CREATION_CONFIRMED and stores
     * it. A failed lookup returns null with the lookup's status. A failed put returns null with
     * the put's status.
     */
    AccountNameRow markAccountNameRowAsConfirmed(String accountName, String domainName, S3Status status) {
        // lock AccountNameTable
        accountHelper.lockAccountNameTable();
        try {
            AccountNameRow anRow = accountHelper.fetchAccountNameRow(domainName, accountName, status);
            if (status.getStatus() != 0) {
                LOG.error("cofirm account create can not proceed as account name row(txn) exist, account name:{}, " +
                        "domain name:{}", accountName, domainName);
                return null;
            }
            AccountCreateTxnInProgress.AccountCreateState txnState = anRow.getTxnInProgress().getState();
            // A row already in the confirmed state is returned without a write, so repeated
            // confirms do not rewrite it.
            if (txnState == AccountCreateTxnInProgress.AccountCreateState.ACCOUNT_CREATION_CONFIRMED) {
                // account name row is confirmed state
                return anRow;
            }
            // mark account state as confirm
            anRow = accountHelper.getANRowForAccountMarkStateConfirm(anRow);
            accountHelper.putAccountNameRow(anRow, status);
            if (status.getStatus() == 0) {
                return anRow;
            }
            LOG.error("account confirm txn failed to maked txn as confirmed for account:{}, status:{}", anRow, status);
            return null;
        } finally {
            accountHelper.unlockAccountNameTable();
        }
    }

    /**
     * Builds the id row from the confirmed name row and stores it under the id-table lock. It
     * returns null with the put's status on failure.
     */
    AccountIdRow createAccountAidRow(AccountNameRow anRow, S3Status status) {
        // lock AccountIdTable
        accountHelper.lockAccountIdTable();
        try {
            AccountIdRow aiRow = accountHelper.getAidRowForAccountCreate(anRow);
            accountHelper.putAccountIdRow(aiRow, status);
            if(status.getStatus() == 0) {
                return aiRow;
            }
            LOG.error("account create confirm failed, account id row could not added to db for account:{}, " +
                    "status:{}", anRow, status);
            return null;
        } finally {
            // unlock AccountIdTable
            accountHelper.unlockAccountIdTable();
        }
    }

    /**
     * Under the name-table lock, stores the row that getANRowForAccountCreateConfirm builds from
     * the current one. After this, confirmAccount and executeAccountConfirmTxn see no txn in
     * progress and treat the account as confirmed.
     */
    AccountNameRow clearTxnFromAccountNameRow(AccountNameRow anRow, S3Status status) {
        // lock AccountNameTable
        accountHelper.lockAccountNameTable();
        try {
            anRow = accountHelper.getANRowForAccountCreateConfirm(anRow);
            accountHelper.putAccountNameRow(anRow, status);
            if (status.getStatus() == 0) {
                return anRow;
            }
            LOG.error("account create confirm failed, account name row could not added to db for account:{}, " +
                    "status:{}", anRow, status);
            return null;
        } finally {
            // unlock AccountNameTable
            accountHelper.unlockAccountNameTable();
        }
    }

    /**
     * Validates, then applies a modify. The account must resolve to an id (2 otherwise). A request
     * without props returns 0 with a message. A given root must be an LDAP user (22). New storage
     * props are merged with the account's current AE class and the merged class is validated by
     * CLDB. modifyAccount still receives the request's props as sent. Audit props are resent only
     * when an audit flag was in the request, and the returned status stays 0 regardless of that
     * push.
     */
    public S3AccountModifyResponse accountModify(RpcCallContext c, S3AccountModifyRequest req) {
        S3AccountModifyResponse.Builder resp = S3AccountModifyResponse.newBuilder();
        S3Status status = new S3Status();
        String domainName = req.getDomainName();
        String accountName = req.getAccountName();

        int accountId = getAccountId(domainName, accountName);
        if (accountId < 0) {
            String msg = "account " + getAccountFqn(domainName, accountName) + " doesn't exist";
            return resp.setErrString(msg).setStatus(2).build();
        }

        CredentialsMsg creds = S3Server.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        S3Server.addAuditRecord(creds, AuditRecord.Op.s3AccountModify, domainName + "." + accountName);

        if (!req.hasAccountProps()) {
            String msg =  "no properties to modify account";
            return resp.setErrString(msg).setStatus(0).build();
        }

        S3AccountProperties accountProps = req.getAccountProps();
        if (accountProps.hasRoot()) {
            isValidRoot(accountProps.getRoot(), status);
            if (status.getStatus() != 0) {
                return resp.setStatus(22)
                        .setErrString(status.getMsg())
                        .build();
            }
        }

        if (accountProps.hasStorageClassProps()) {
            // The merge combines the class read back from CLDB for this account with the request's
            // class, using S3ServerUtil.mergeStorageClassProps. The result is used only for
            // validation.
            S3StorageClassProps storageProps = mergeAccountStorageProps(accountId, accountProps.getStorageClassProps(), status);
            if (status.getStatus() != 0) {
                String msg =  "Error merging Storage Policy: " + status.getMsg();
                return resp.setStatus(status.getStatus()).setErrString(msg).build();
            }
            isValidStoragePolicy(storageProps, status);
            if (status.getStatus() != 0) {
                String msg =  "Invalid Storage Policy: " + status.getMsg();
                return resp.setStatus(status.getStatus()).setErrString(msg).build();
            }
        }
        AccountIdRow aIdRow = modifyAccount(domainName, accountName, accountId, accountProps, status);
        if (status.getStatus() != 0) {
            return resp.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
        }
        LOG.info("account modify successful for account:{}", aIdRow);
        if (accountProps.hasAuditEnable() || accountProps.hasForceAuditEnable()) {
            sendAuditPropsToCldb(accountName, status, false);
        }
        return resp.setStatus(0).build();
    }

    /**
     * Sends only the account name and the delete flag to S3AuditAccountProc, not the audit flags
     * themselves. No reply, a nonzero CLDB status or an exception each log and set status 4. Every
     * caller here ignores that status.
     */
    private void sendAuditPropsToCldb(String accountName, S3Status status, boolean isDelReq) {
        CLDBProto.S3AuditAccountRequest.Builder auditAccountRequest = CLDBProto.S3AuditAccountRequest.newBuilder();
        auditAccountRequest.setAccountName(accountName);
        auditAccountRequest.setIsDelReq(isDelReq);
        byte[] data = null;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    CLDBRpcCommonUtils.getInstance().getCurrentClusterName(),
                    Common.MapRProgramId.CldbProgramId_VALUE,
                    CLDBProto.CLDBProg.S3AuditAccountProc_VALUE,
                    auditAccountRequest.build(),
                    CLDBProto.S3AuditAccountResponse.class,
                    Security.ServerKeyType.ServerKey,
                    40);
            if (data == null) {
                String msg = "No Response from S3AuditAccountProc";
                LOG.warn(msg);
                status.setMsg(msg);
                status.setStatus(4);
                return;
            }
            CLDBProto.S3AuditAccountResponse auditAccountResp = CLDBProto.S3AuditAccountResponse.parseFrom(data);
            if (auditAccountResp.getStatus() != 0) {
                String msg = "Sending Account data to cldb for heartbeat failed " + auditAccountResp.getStatus();
                LOG.error(msg);
                status.setMsg(msg);
                status.setStatus(4);
            }
        } catch (Exception e) {
            String msg = "Audit Props Exception: " + e;
            LOG.warn(msg);
            status.setMsg(msg);
            status.setStatus(4);
        }
    }

    /**
     * Looks up the AE of this one account and merges the requested class over the class rebuilt
     * from it. An empty result sets 10004. A lookup failure returns null with the lookup's status.
     */
    private S3StorageClassProps mergeAccountStorageProps(int accountId, S3StorageClassProps newStorageProps, S3Status status) {
        Set<Integer> accountIds = new HashSet<>();
        accountIds.add(accountId);
        List<CLDBProto.AeProperties> aePropsList = getAePropsFromCLDB(accountIds, status);
        if (status.getStatus() != 0) {
            return null;
        }

        if (aePropsList.size() < 1) {
            String msg = "Unable to get old AeProps for account: " + accountId;
            status.setStatus(10004);
            status.setMsg(msg);
            LOG.error(msg);
            return null;
        }

        CLDBProto.AeProperties oldAeProps = aePropsList.get(0);
        return S3ServerUtil.mergeStorageClassProps(getS3StorageClassFromAeProps(oldAeProps), newStorageProps);
    }

    /**
     * First phase of removal. Unknown accounts get 2 and the LDAP account gets 95. The remove txn
     * is recorded on the id row, then the account is purged from every manager and the row moves
     * to ACCOUNT_REMOVE_READY_FOR_VOL_REMOVE. Both steps accept a txn that is already further
     * along, so a repeated call returns the account id with 0. Events 1620 and 1622 fail or exit
     * between the record and the purge.
     */
    public S3AccountRemoveInitResponse accountRemoveInit(RpcCallContext c, S3AccountRemoveInitRequest req) {
        S3AccountRemoveInitResponse.Builder resp = S3AccountRemoveInitResponse.newBuilder();
        S3Status status = new S3Status();
        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        int accountId = getAccountId(domainName, accountName);
        if (accountId < 0) {
            String msg = "account " + getAccountFqn(domainName, accountName) + " doesn't exist";
            LOG.error(msg);
            return resp.setErrString(msg).setStatus(2).build();
        }

        // Refused before anything is audited or written.
        if (isLDAPAccount(domainName, accountName)) {
            String msg = "account " + getAccountFqn(domainName, accountName) + " not allowed to be removed";
            LOG.error(msg);
            return resp.setErrString(msg).setStatus(95).build();
        }

        CredentialsMsg creds = S3Server.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        S3Server.addAuditRecord(creds, AuditRecord.Op.s3AccountRemoveInit, domainName + "." + accountName);

        // record the removeTxn into db
        AccountIdRow aidRow = recordAccountRemoveInitTxn(accountId, status);
        if (status.getStatus() != 0) {
            return resp.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
        }

        if(S3Server.isTedEventEnabled(1620)) {
            LOG.info("ted event S3_ACCOUNT_DELETE_FAIL_POST_INIT enabled, failing");
            status.setStatus(22);
            return resp.setStatus(status.getStatus()).build();
        }

        if(S3Server.isTedEventEnabled(1622)) {
            LOG.info("ted event S3_ACCOUNT_DELETE_INIT_RESTART_CLDB enabled, restarting");
            System.exit(1);
        }

        // purge the account and mark it ready for volume removal
        aidRow = executeAccountRemoveInitTxn(aidRow, status);
        if (status.getStatus() != 0) {
            return resp.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
        }
        LOG.info("account remove init successful for account aidRow:{}", aidRow);
        return resp.setAccountId(aidRow.getAid())
                .setStatus(0)
                .build();
    }

    /**
     * Under the id-table lock, stamps a remove txn on the id row and then refreshes the cache
     * entry. A row that already carries a delete txn is returned with status 0, whatever state
     * that txn is in. A lookup or put failure returns null with that status. An exception returns
     * null with 5.
     */
    private AccountIdRow recordAccountRemoveInitTxn(int accountId, S3Status status) {
        status.resetStatus();
        String tableName = accountHelper.toStringAccountIdTable();
        AccountIdRow aidRow;
        // lock accountIdTable
        accountHelper.lockAccountIdTable();
        try {
            aidRow = accountHelper.fetchAccountIdRow(accountId, status);
            if(status.getStatus() != 0) {
                LOG.debug("AccountRemoveInit: unable to get AccountIdRow for accountId:{}, error:{}",
                        accountId,
                        status.getStatus());
                return null;
            }
            if(aidRow.isDeleteInProgress()) {
                // same as confirmed
                String msg = "aid: "  + accountId + " remove init transaction already recorded.";
                LOG.debug(msg);
                status.setMsg(msg);
                status.setStatus(0);
                return aidRow;
            }
            // mark txn as delete progress removeTxn
            aidRow = accountHelper.getAidRowForAccountRemoveInit(aidRow);
            accountHelper.putAccountIdRow(aidRow, status);
            if(status.getStatus() != 0) {
                LOG.debug("recordAccountRemoveInitTxn failed, table:{}, aid:{}, error:{}",
                        tableName, aidRow.getAid(), status.getStatus());
                return null;
            }
            // The cache is updated only after a successful put, so it never shows a txn that was
            // not stored.
            accountHelper.updateAccountInfoCache(aidRow);
            return aidRow;
        } catch (Exception e) {
            String msg = "exception: " + e +
                    " while recording account remove init txn to table:" + tableName;
            LOG.error(msg);
            status.setMsg(msg);
            status.setStatus(5);
            return null;
        } finally {
            // unlock accountIdTable
            accountHelper.unlockAccountIdTable();
        }
    }

    /**
     * Purges only while the txn is still ACCOUNT_REMOVE_INITED; any other state returns the row
     * with status 0. The purge runs while the id-table lock is held. The ready state is stored
     * only after a complete purge. A failed purge or put therefore leaves the INITED txn in the
     * row, and startup reloads such an account fully through addAndFinalizeForDeletedAccount.
     */
    AccountIdRow executeAccountRemoveInitTxn(AccountIdRow aidRow, S3Status status) {
        status.resetStatus();
        String tableName = accountHelper.toStringAccountIdTable();
        AccountIdRow aidRemoveInitConfirmRow;

        int accountId = aidRow.getAid();
        // lock accountIdTable
        accountHelper.lockAccountIdTable();
        try {
            // A later state exists only once a purge completed, because the ready row is written
            // only after purgeAccount returned 0.
            if (aidRow.getDeleteInProgressTxn().getState() !=
                    AccountRemoveTxnInProgress.AccountRemoveState.ACCOUNT_REMOVE_INITED) {
                // txn already updated
                status.setStatus(0);
                String msg = "aid: " + accountId + " remove init already done.";
                status.setMsg(msg);
                LOG.debug(msg);
                return aidRow;
            }

            // Each manager's removeAccount runs under the id-table lock taken above.
            purgeAccount(accountId, status);
            if(status.getStatus() != 0)  {
                LOG.error("account purge failed, aid:{}, error:{}", accountId, status);
                return null;
            }
            // record into db
            aidRemoveInitConfirmRow = accountHelper.getAidRowForReadyForVolRemove(aidRow);
            accountHelper.putAccountIdRow(aidRemoveInitConfirmRow, status);
            if (status.getStatus() != 0) {
                LOG.error("accountIdRow put failed, aid:{}, error:{}", aidRemoveInitConfirmRow.getAid(), status);
                return null;
            }

            // Event 1624 fails after the ready state is stored but before the cache update. The
            // cached row then still holds the INITED txn written by recordAccountRemoveInitTxn.
            if(S3Server.isTedEventEnabled(1624)) {
                LOG.info("ted event S3_ACCOUNT_DELETE_FAIL_INIT_POST_VOLREMOVEREADY enabled, returning");
                status.setStatus(22);
                status.setMsg("Failed due to TED enabled");
                return null;
            }
            accountHelper.updateAccountInfoCache(aidRemoveInitConfirmRow);
            return aidRemoveInitConfirmRow;
        } catch (Exception e) {
            String msg = "exception: " + e +
                    " while execute account remove txn to table:" +
                    tableName;
            LOG.error(msg);
            status.setMsg(msg);
            status.setStatus(5);
            return null;
        } finally {
            // unlock accountIdTable
            accountHelper.unlockAccountIdTable();
        }
    }

    /**
     * Removes the account from the managers in a fixed order: user permanent keys, then the user,
     * group, creds, policy and bucket managers. The first nonzero status stops the chain, leaves
     * later managers untouched and stays in status for the caller.
     */
    private void purgeAccount(int accountId, S3Status status) {
        userMgr.purgeAllUserPermKeys(accountId, status);
        if (status.getStatus() != 0) {
            LOG.error("Error in purging all user keys for account: {}",
                    accountId);
            return;
        }

        userMgr.removeAccount(accountId, status);
        if (status.getStatus() != 0) {
            LOG.error("Error account from UserManager for account: {}",
                    accountId);
            return;
        }

        groupMgr.removeAccount(accountId, status);
        if (status.getStatus() != 0) {
            LOG.error("Error in account from GroupManager for account: {}",
                    accountId);
            return;
        }

        credsMgr.removeAccount(accountId, status);
        if (status.getStatus() != 0) {
            LOG.error("Error in account from CredsManager for account: {}",
                    accountId);
            return;
        }

        polMgr.removeAccount(accountId, status);
        if (status.getStatus() != 0) {
            LOG.error("Error in account from PolicyManager for account: {}",
                    accountId);
            return;
        }

        bktMgr.removeAccount(accountId, status);
        if (status.getStatus() != 0) {
            LOG.error("Error in account from BucketManager for account: {}",
                    accountId);
            return;
        }
    }

    /**
     * Second phase of removal, keyed by account id instead of name. A missing id gives 22 and the
     * LDAP account gives 95. The txn moves from READY_FOR_VOL_REMOVE to the confirm state, then
     * the AE, name row and id row are deleted. On success the audit request is sent with isDelReq
     * set, using the name stored in the id row. Events 1621 and 1623 fail or exit between the
     * record and the deletion.
     */
    public S3AccountRemoveConfirmResponse accountRemoveConfirm(RpcCallContext c,
                                                               S3AccountRemoveConfirmRequest req) {
        S3AccountRemoveConfirmResponse.Builder resp = S3AccountRemoveConfirmResponse.newBuilder();
        S3Status status = new S3Status();
        if (!req.hasAccountId()) {
            String msg = "account Id missing in request";
            return resp.setErrString(msg).setStatus(22).build();
        }
        int accountId = req.getAccountId();

        if (isLDAPAccount(accountId)) {
            String msg = "account " + accountId + " not allowed to be removed";
            LOG.error(msg);
            return resp.setErrString(msg).setStatus(95).build();
        }

        //ToDo: need to fix audit in S3AccountRemoveConfirmRequest
        S3Server.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AccountIdRow aidRow = recordAccountRemoveConfirmTxn(accountId, status);
        if (status.getStatus() != 0) {
            return resp.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
        }
        if(S3Server.isTedEventEnabled(1621)) {
            LOG.info("ted event S3_ACCOUNT_DELETE_FAIL_POST_CONFIRM enabled, returning");
            return resp.setStatus(22)
                    .setErrString("Failed due to TED enabled")
                    .build();
        }

        if(S3Server.isTedEventEnabled(1623)) {
            LOG.info("ted event S3_ACCOUNT_DELETE_CONFIRM_RESTART_CLDB enabled, restarting");
            System.exit(1);
        }

        aidRow = executeAccountRemoveConfirmTxn(aidRow, status);
        if (status.getStatus() != 0) {
            return resp.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
        }
        sendAuditPropsToCldb(aidRow.getAccountName(), status, true);
        LOG.info("account remove confirm successful for account {}", aidRow);
        return resp.setStatus(0).build();
    }

    // Internal Command
    public S3AccountRecordResp getAccountRecord(int accountId) {
        S3AccountRecordResp.Builder resp = S3AccountRecordResp.newBuilder();
        IAMAccountRecord rec = accountHelper.getAccountRecord(accountId);
        // A null record from accountHelper is reported as status 22, with the id in the message.
        if (rec == null) {
            String msg = "account " + accountId + " does not exist";
            return resp.setErrString(msg).setStatus(22).build();
        }
        return resp.setStatus(0)
                .setAccountRecord(rec)
                .build();
    }

    /**
     * Under the id-table lock, accepts only a row whose delete txn is at
     * ACCOUNT_REMOVE_READY_FOR_VOL_REMOVE and rewrites it to the confirm state from
     * getAidRowForAccountRemoveConfirm. Any other state fails with 22. Event 1625 fails after the
     * put but before the cache update. An exception returns null with 5.
     */
    private AccountIdRow recordAccountRemoveConfirmTxn(int accountId, S3Status status) {
        status.resetStatus();
        String tableName = accountHelper.toStringAccountIdTable();
        AccountIdRow aidRow;
        accountHelper.lockAccountIdTable();
        try {
            aidRow = accountHelper.fetchAccountIdRow(accountId, status);
            if(status.getStatus() != 0) {
                LOG.debug("AccountRemoveConfirm: unable to get AccountIdRow for accountId:{}, error:{}",
                        accountId,
                        status.getStatus());
                return null;
            }
            // Without a recorded init the result is 22. The row is still returned, but the caller
            // stops on the status.
            if (!aidRow.isDeleteInProgress()) {
                String msg = "aid: "  + accountId + " remove init transaction is not recorded.";
                LOG.debug(msg);
                status.setMsg(msg);
                status.setStatus(22);
                return aidRow;
            }
            // create confirm set
            AccountRemoveTxnInProgress removeTxn = aidRow.getDeleteInProgressTxn();
            if(removeTxn.getState() !=
                    AccountRemoveTxnInProgress.AccountRemoveState.ACCOUNT_REMOVE_READY_FOR_VOL_REMOVE) {
                String msg = "State must me ACCOUNT_REMOVE_READY_FOR_VOL_REMOVE, found " + removeTxn.getState();
                status.setMsg(msg);
                status.setStatus(22);
                LOG.error(msg);
                return null;
            }

            AccountIdRow accountRemoveConfirmRow = accountHelper.getAidRowForAccountRemoveConfirm(aidRow);
            accountHelper.putAccountIdRow(accountRemoveConfirmRow, status);
            if (status.getStatus() != 0) {
                LOG.error("Error updating account remove txn confirm aidRow:{} status:{}",
                        accountRemoveConfirmRow, status);
                return null;
            }
            if(S3Server.isTedEventEnabled(1625)) {
                LOG.info("ted event S3_ACCOUNT_DELETE_FAIL_INIT_POST_VOL_REMOVED enabled, returning");
                status.setStatus(22);
                status.setMsg("Failed due to TED enabled");
                return null;
            }
            accountHelper.updateAccountInfoCache(accountRemoveConfirmRow);
            return accountRemoveConfirmRow;
        } catch (Exception e) {
            String msg = "exception: " + e +
                    " while recording account remove init txn to table:" + tableName;
            LOG.error(msg);
            status.setMsg(msg);
            status.setStatus(5);
            return null;
        }
        finally {
            accountHelper.unlockAccountIdTable();
        }
    }

    /**
     * Deletes in order: the AE, then the name row, then the id row, all under the id-table lock.
     * Each failure returns null with its status and leaves the later records in place. The name
     * row is looked up by the domain and account name stored in the id row. Any error from that
     * lookup stops the method before the id row is deleted.
     */
    AccountIdRow executeAccountRemoveConfirmTxn(AccountIdRow aidRow, S3Status status) {
        status.resetStatus();
        String tableName = accountHelper.toStringAccountIdTable();

        int accountId = aidRow.getAid();
        accountHelper.lockAccountIdTable();
        try{
            // delete AE for s3 account
            accountHelper.deleteAeForS3Account(accountId, status);
            if(status.getStatus() != 0)  {
                LOG.error("accountRemoveConfirm failed for {}, status:{} in AE deletion",
                        aidRow, status.getStatus());
                return null;
            }
            // delete name
            AccountNameRow anRow = accountHelper.fetchAccountNameRow(aidRow.getDomainName(), aidRow.getAccountName(), status);
            if (status.getStatus() != 0) {
                return null;
            }
            // the name row may belong to a different account, so check the aid
            // before deleting it
            if (anRow.getAid() == accountId) {
                accountHelper.deleteAccountNameEntry(anRow, status);
                if (status.getStatus() != 0) {
                    LOG.error("Error removing AccountNameRow entry anRow:{}, status:{}", anRow, status);
                    return null;
                }
            }
            // delete id
            accountHelper.deleteAccountIdEntry(aidRow, status);
            if(status.getStatus() == 0) {
                return aidRow;
            }
            LOG.error("Error removing AccountIdRow entry aidRow:{}, status:{}", aidRow, status);
            return null;
        } catch (Exception e) {
            String msg = "exception: " + e +
                    " while execute account remove confirm to table:" +
                    tableName;
            LOG.error(msg);
            status.setMsg(msg);
            status.setStatus(5);
            return null;
        } finally {
            accountHelper.unlockAccountIdTable();
        }
    }

    /**
     * Uses the request's id when present, else resolves it from domain and name. A negative id
     * means unknown (2). An id row carrying a delete txn is also reported as 2. Properties come
     * from a CLDB AE lookup of this single id, and the first entry is returned.
     */
    public S3AccountInfoResponse accountInfo(RpcCallContext c, S3AccountInfoRequest req) {
        S3AccountInfoResponse.Builder resp = S3AccountInfoResponse.newBuilder();
        String domainName = req.getDomainName();
        String accountName = req.getAccountName();

        int accountId = -1;
        if(req.hasAccountId()) {
            accountId = req.getAccountId();
        } else {
            accountId =  getAccountId(domainName, accountName);
        }
        if (accountId < 0) {
            String msg = "account " + getAccountFqn(domainName, accountName) + "(" + accountId + ") doesn't exist";
            return resp.setErrMsg(msg).setStatus(2).build();
        }

        CredentialsMsg creds = S3Server.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        S3Server.addAuditRecord(creds, AuditRecord.Op.s3AccountInfo, domainName + "." + accountName);

        S3Status status = new S3Status();
        AccountIdRow aidRow = accountHelper.fetchAccountIdRow(accountId, status);
        if (status.getStatus() != 0) {
            return resp.setErrMsg(status.getMsg()).setStatus(status.getStatus()).build();
        }
        if (aidRow.isDeleteInProgress()) {
            // treat this as it does not exist
            String msg = "account " + getAccountFqn(domainName, accountName) + "(" + accountId + ") is under deletion";
            LOG.error(msg);
            return resp.setErrMsg(msg).setStatus(2).build();
        }
        Set<Integer> aIdSet = new HashSet<>();
        aIdSet.add(accountId);
        List<S3AccountProperties> accountProps = getAccountProps(aIdSet, status);
        if (status.getStatus() != 0) {
            return resp.setStatus(status.getStatus()).setErrMsg(status.getMsg()).build();
        }
        return resp.setAccount(accountProps.get(0)).setStatus(0).build();
    }

    /**
     * Returns the properties of accountHelper's valid account ids for the domain, built from one
     * CLDB AE lookup. Any lookup failure fails the whole list with that status.
     */
    public S3AccountListResponse accountList(RpcCallContext c, S3AccountListRequest req) {
        S3AccountListResponse.Builder resp = S3AccountListResponse.newBuilder();
        String domainName = req.getDomainName();

        CredentialsMsg creds = S3Server.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        S3Status status = new S3Status();
        S3Server.addAuditRecord(creds, AuditRecord.Op.s3AccountList, domainName);
        List<S3AccountProperties> accntProps = new ArrayList<>();
        accntProps = getAccountProps(accountHelper.getValidAccountIds(domainName), status);

        if (status.getStatus() != 0) {
            return resp.setStatus(status.getStatus()).setErrMsg(status.getMsg()).build();
        }
        return resp.addAllAccounts(accntProps).setStatus(0).build();
    }

    /**
     * Sums users, buckets and used MB over the valid accounts of the domain. User and bucket
     * counts come from each account's stored stats record, so they match the last
     * writeBackOnDiskStats rather than the live counters. The total adds accountHelper's
     * unavailable-account count: for example, 4 valid plus 1 unavailable gives 5. Returns null
     * with status set when the lookup fails.
     */
    public S3DomainStats getDomainStats(String domainName, S3Status status) {
        List<S3AccountProperties> validAccountProps = getAccountProps(accountHelper.getValidAccountIds(domainName), status);
        int userCount = 0;
        int bucketCount = 0;
        int usedSize = 0;
        if (status.getStatus() != 0) {
            return null;
        }
        for (S3AccountProperties validAccount: validAccountProps) {
            userCount += validAccount.getStats().getUserCount();
            bucketCount += validAccount.getStats().getBucketCount();
            usedSize += validAccount.getStorageClassProps().getUsedSizeMB();
        }
        int numUnAvailableAccounts = accountHelper.getNrUnAvailableAccount();
        int totalAccounts = validAccountProps.size() + numUnAvailableAccounts;
        return S3DomainStats.newBuilder()
                .setUserCount(userCount)
                .setBucketCount(bucketCount)
                .setUsedSizeMB(usedSize)
                .setTotalAccounts(totalAccounts)
                .setUnavailableAccounts(numUnAvailableAccounts)
                .build();
    }

    /**
     * Builds S3AccountProperties from one CLDB AE lookup. AEs whose account id is not in the
     * requested set are dropped. Storage class data comes from CLDB; name, stats, ACL, root,
     * default bucket policy and audit flags come from accountHelper. Order follows CLDB's reply.
     * Returns null with the lookup's status on failure.
     */
    private List<S3AccountProperties> getAccountProps(Set<Integer> accountIds, S3Status status) {
        status.resetStatus();
        List<CLDBProto.AeProperties> aePropsList = getAePropsFromCLDB(accountIds, status);
        if (status.getStatus() != 0) {
            return null;
        }
        List<S3AccountProperties> retVal = new ArrayList<>();
        for (CLDBProto.AeProperties aeProps : aePropsList) {
            int accountId = aeProps.getAeKey().getObjectStoreAccountId();
            if (!accountIds.contains(accountId)) {
                continue;
            }
            S3AccountProperties.Builder accountProps = S3AccountProperties.newBuilder();

            accountProps.setStorageClassProps(getS3StorageClassFromAeProps(aeProps));

            accountProps.setId(accountId);
            accountProps.setName(accountHelper.getAccountName(accountId));
            accountProps.setStats(accountHelper.getOnDiskStats(accountId));
            accountProps.setAcl(ByteString.copyFrom(accountHelper.getAccessControl(accountId)));
            accountProps.setRoot(getRoot(accountId));
            accountProps.setDefBucketPolicy(ByteString.copyFrom(accountHelper.getDefBucketPolicy(accountId)));
            accountProps.setAuditEnable(accountHelper.getAuditEnable(accountId));
            accountProps.setForceAuditEnable(accountHelper.getForceAuditEnable(accountId));
            retVal.add(accountProps.build());
        }
        return retVal;
    }

    /**
     * Audit flags for every account id from getAllAccountIds of the default domain, rather than
     * only the valid ones. A failed lookup yields an empty list, not null.
     */
    public List<CLDBProto.AuditAccountProperties> getAccountProps() {
        CLDBProto.AuditAccountProperties.Builder auditProps;
        List<CLDBProto.AuditAccountProperties> accountProps = new ArrayList<>();
        S3Status status = new S3Status();
        status.resetStatus();
        List<S3AccountProperties> accounts = getAccountProps(accountHelper.getAllAccountIds
                (Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain()),status);
        if (status.getStatus() != 0 || accounts == null) {
            return accountProps;
        }
        for (S3AccountProperties account: accounts) {
            auditProps = CLDBProto.AuditAccountProperties.newBuilder();
            auditProps.setName(account.getName())
                    .setAuditEnable(account.getAuditEnable())
                    .setForceAuditEnable(account.getForceAuditEnable());
            accountProps.add(auditProps.build());
        }
        return accountProps;
    }

    /**
     * Runs the same full lookup, then keeps the entry whose name equals accountName. With several
     * matches the last one wins. With no match or a failed lookup the result is an empty record
     * with no name set.
     */
    public CLDBProto.AuditAccountProperties getAuditAccountProps(String accountName) {
        CLDBProto.AuditAccountProperties.Builder auditProps = CLDBProto.AuditAccountProperties.newBuilder();
        S3Status status = new S3Status();
        status.resetStatus();
        List<S3AccountProperties> accounts = getAccountProps(accountHelper.getAllAccountIds
                (Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain()),status);
        if (status.getStatus() != 0 || accounts == null) {
            return auditProps.build();
        }
        for (S3AccountProperties account: accounts) {
            if (!accountName.equals(account.getName())) {
                continue;
            }
            auditProps.setName(account.getName())
                    .setAuditEnable(account.getAuditEnable())
                    .setForceAuditEnable(account.getForceAuditEnable());
        }
        return auditProps.build();
    }

    /**
     * Rebuilds an S3 storage class from a CLDB AE record. Quota, advisory quota, used size, label,
     * replication and EC column counts are always copied.
     */
    private S3StorageClassProps getS3StorageClassFromAeProps(AeProperties aeProps) {
        AeObjectStoreProperties aeObjProps = aeProps.getObjStoreProperties();
        S3StorageClassProps.Builder storageClassPropsB = S3StorageClassProps.newBuilder()
                .setQuota(aeProps.getQuotaSizeMB())
                .setAdvisoryQuota(aeProps.getQuotaAdvisorySizeMB())
                .setUsedSizeMB(aeProps.getUsedSizeMB())
                .setLabelName(aeProps.getObjStoreProperties().getLabelName())
                .setDesiredRepl(aeProps.getObjStoreProperties().getDesiredReplication())
                .setMinRepl(aeProps.getObjStoreProperties().getMinReplication())
                .setNumECDataColumns(aeProps.getObjStoreProperties().getNumECDataColumns())
                .setNumECLocalParityColumns(aeProps.getObjStoreProperties().getNumECLocalParityColumns())
                .setNumECParityColumns(aeProps.getObjStoreProperties().getNumECParityColumns());

        // dareEnabled, topology, EC topology, EC label and meta label are copied only when the AE
        // has them. isValidStoragePolicy, by contrast, always sends dareEnabled.
        if(aeObjProps.hasDareEnabled()) {
            storageClassPropsB.setDareEnabled(aeObjProps.getDareEnabled());
        }
        if(aeObjProps.hasTopology()) {
            storageClassPropsB.setTopology(aeObjProps.getTopology());
        }
        if(aeObjProps.hasEcTopology()) {
            storageClassPropsB.setEcTopology(aeObjProps.getEcTopology());
        }
        if(aeObjProps.hasEcLabelName()) {
            storageClassPropsB.setEcLabelName(aeObjProps.getEcLabelName());
        }
        if(aeObjProps.hasMetaLabelName()) {
            storageClassPropsB.setMetaLabelName(aeObjProps.getMetaLabelName());
        }
        return storageClassPropsB.build();
    }

    /**
     * Sends one AeLookupProc request with a key for each account id. No reply, a nonzero status,
     * zero properties or an exception each log and return null with status 4.
     */
    private List<AeProperties> getAePropsFromCLDB(Set<Integer> accountIds, S3Status status) {
        AeLookupRequest.Builder aelookupReqB = AeLookupRequest.newBuilder();
        for (int accountId : accountIds) {
            AeKey key = AeKey.newBuilder().setObjectStoreAccountId(accountId).build();
            aelookupReqB.addKeys(key)
                    .setCreds(S3ServerConfiguration.getInstance().getCreds());
        }

        byte[] data = null;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    CLDBRpcCommonUtils.getInstance().getCurrentClusterName(),
                    Common.MapRProgramId.CldbProgramId_VALUE,
                    CLDBProto.CLDBProg.AeLookupProc_VALUE,
                    aelookupReqB.build(),
                    CLDBProto.AeLookupResponse.class,
                    Security.ServerKeyType.ServerKey,
                    40);
            if (data == null) {
                String msg = "No Response from AeLookupProc";
                LOG.warn(msg);
                status.setMsg(msg);
                status.setStatus(4);
                return null;
            }
            AeLookupResponse aeLookupResp = AeLookupResponse.parseFrom(data);
            if (aeLookupResp.getStatus() != 0) {
                String msg = "AE Lookup Failed " + aeLookupResp.getStatus();
                LOG.error(msg);
                status.setMsg(msg);
                status.setStatus(4);
                return null;
            }
            // An empty property list counts as a failure, so callers never get an empty list from
            // a successful lookup.
            if (aeLookupResp.getAePropertyCount() == 0) {
                String msg = "AE Lookup returned property count as 0";
                LOG.error(msg);
                status.setMsg(msg);
                status.setStatus(4);
                return null;
            }
            return aeLookupResp.getAePropertyList();
        } catch (Exception e) {
            String msg = "AeLookup Exception: " +  e;
            LOG.warn(msg);
            status.setMsg(msg);
            status.setStatus(4);
            return null;
        }
    }

    /**
     * Turns the stored fully qualified root id back into a principal id and asks the LDAP manager
     * for that user's name.
     */
    private String getRoot(int accountId) {
        try {
            return ldapInfoMgr.getLdapUsername(S3ServerUtil.getPrincipalIdFromFQId(
                accountHelper.getRoot(accountId)));
        } catch (Exception e) {
            // not a valid ldap user, return empty root name as root
            return "";
        }
    }

    /**
     * Writes the stats record into the id row, taking the id-table lock afresh on each attempt.
     * Only an exception causes a retry. The 2-second sleep happens inside the catch, so the lock
     * is released by finally after the sleep and before the next attempt.
     */
    private void updateOnDiskStats(int accountId, iam.IAMAccountStatsRecord stats, S3Status status) {
        status.setStatus(0);
        String tableName = accountHelper.toStringAccountIdTable();
        AccountIdRow aidRow;
        while(true) {
            accountHelper.lockAccountIdTable();
            try {
                aidRow = accountHelper.fetchAccountIdRow(accountId, status);
                // A missing row and a row under deletion both end as status 2, so stats are never
                // written for an account being removed.
                if(status.getStatus() == 2 || (status.getStatus() == 0 &&
                        aidRow.isDeleteInProgress())) {
                    status.setStatus(2);
                    String msg = "aid: "  + accountId + " doesn't exist";
                    status.setMsg(msg);
                    LOG.debug(msg);
                    return;
                }
                if(status.getStatus() != 0) {
                    LOG.debug("unable to get AccountIdRow for accountId:{}, error:{}",
                            accountId, status.getStatus());
                    return;
                }

                AccountIdRow aidConfirmRow = accountHelper.getTxnForAccountStatsUpdate(aidRow, stats);
                accountHelper.putAccountIdRow(aidConfirmRow, status);
                if(status.getStatus() != 0) {
                    LOG.debug("modifyAccountConfirm failed, table:{}, aid:{}, error:{}",
                            tableName, aidConfirmRow.getAid(), status.getStatus());
                    return;
                }
                accountHelper.updateAccountInfoCache(aidConfirmRow);
            } catch(Exception e) {
                LOG.info("exception:{} while modifying account txn to table:{}, retrying", e, tableName);
                S3ServerUtil.sleepForSeconds(2);
                continue;
            } finally {
                accountHelper.unlockAccountIdTable();
            }
            // Reached after any pass without an exception, whether the put succeeded or not.
            return;
        }
    }

    /**
     * Requires a name row that reports isValid (2 otherwise), then records the modify txn on the
     * id row and executes it.
     */
    private AccountIdRow modifyAccount(String domainName, String accountName, int accountId,
                                       S3AccountProperties accountProps, S3Status status) {
        AccountNameRow anRow = accountHelper.fetchAccountNameRow(domainName, accountName, status);
        if (status.getStatus() != 0) {
            LOG.error("unable to get AccountNameRow:{}, status:{}", getAccountFqn(domainName, accountName), status);
            return null;
        }
        if (!anRow.isValid()) {
            status.setStatus(2);
            status.setMsg("account:" +  getAccountFqn(domainName, accountName) + " can't be modify as it isn't valid");
            return null;
        }
        AccountIdRow aidRow = addModifyAccountTxn(accountId, accountName, accountProps, status);
        if (status.getStatus() != 0) {
            LOG.error("AccountIdRow txn failed for account:{}, accountId:{}, status:{}", getAccountFqn(domainName, accountName), accountId, status);
            return null;
        }
        return executeModifyAccountTxn(aidRow, status);
    }

    /**
     * Loops under the id-table lock until a modify txn is recorded. A missing row or one under
     * deletion returns null with 2. Other lookup errors and failed puts retry immediately. An
     * exception retries after 2 seconds. So the method returns only with 2, or with status 0 and
     * the updated row.
     */
    private AccountIdRow addModifyAccountTxn(int accountId, String accountName,
                                             S3AccountProperties accountProps, S3Status status) {
        status.setStatus(0);
        String tableName = accountHelper.toStringAccountIdTable();
        AccountIdRow aidRow;
        accountHelper.lockAccountIdTable();
        try{
            while(true) {
                try {
                    aidRow = accountHelper.fetchAccountIdRow(accountId, status);
                    if (status.getStatus() == 2 ||
                            (status.getStatus() == 0 && aidRow.isDeleteInProgress()) ) {
                        status.setStatus(2);
                        String msg = "account: " + accountName + " aid: " + accountId +  " doesn't exist";
                        status.setMsg(msg);
                        return null;
                    }
                    if (status.getStatus() != 0) {
                        LOG.debug("unable to get AccountIdRow for account:{}(accountId:{}), error:{}, trying again",
                                accountName,
                                accountId,
                                status.getStatus());
                        continue;
                    }
                    if (aidRow.isTxnInProgress()) {
                        // waiting for txn to complete, which can be txn remove or txn modify
                        LOG.debug("another txn in progress for account:{}, waiting for it to complete", aidRow);
                        // The waiter is registered for this account id. modifyAccountConfirm calls
                        // wakeUpAllAccountIdTableWaiters for the same id after its put.
                        accountHelper.addAccountIdTableWaiter(accountId);
                        continue;
                    }
                    aidRow = accountHelper.getTxnForAccountModify(aidRow, accountProps);
                    accountHelper.putAccountIdRow(aidRow, status);
                    if (status.getStatus() == 0) {
                        return aidRow;
                    }
                    LOG.debug("failed to update AccountIdRow account:{}(accountId:{}), error:{}, trying again", accountName,
                            accountId, status.getStatus());
                }
                catch(Exception e){
                    LOG.debug("exception:{} while adding account modify txn to table:{}, retrying.", e, tableName);
                    S3ServerUtil.sleepForSeconds(2);
                }
            }
        } finally {
            accountHelper.unlockAccountIdTable();
        }
    }

    /**
     * Takes the props from the row's in-progress txn rather than from the request. The AE is
     * modified only when storage-class props are present, and 17 from that step counts as success.
     */
    AccountIdRow executeModifyAccountTxn(AccountIdRow aidRow, S3Status status) {
        int accountId = aidRow.getAid();
        String accountName = aidRow.getAccountName();
        String domainName = aidRow.getDomainName();
        S3AccountProperties accountProps = aidRow.getInProgressTxn().getAccountProps();

        if(accountProps.hasStorageClassProps()) {
            accountHelper.modifyAeForS3Account(accountId, domainName, accountName, accountProps, status);
            int statusCode = status.getStatus();
            // 17 is returned when posix-ae is already present, which is treated as success
            if (statusCode != 0 && statusCode != 17) {
                LOG.error("account modify failed for acccount:{} as AE object store modification failed, status:{}",
                        accountName, statusCode);
                return null;
            }
        }
        // modify params are successfully applied confirm the txn
        return modifyAccountConfirm(aidRow, status);
    }

    /**
     * Builds the confirm row before taking the lock; if that fails it returns null with that
     * status. The put is then retried under the id-table lock until it succeeds: failed puts retry
     * at once, exceptions after 2 seconds. After the put the cache is refreshed and all waiters
     * for this id are woken, letting addModifyAccountTxn loops for the same account continue.
     */
    private AccountIdRow modifyAccountConfirm(AccountIdRow aidRow, S3Status status) {
        String tableName = accountHelper.toStringAccountIdTable();
        AccountIdRow aidConfirmRow = accountHelper.getTxnForAccountModifyConfirm(aidRow, status);
        if (status.getStatus() != 0) {
            return null;
        }
        accountHelper.lockAccountIdTable();
        try {
            while (true) {
                try {
                    accountHelper.putAccountIdRow(aidConfirmRow, status);
                    if (status.getStatus() == 0) {
                        accountHelper.updateAccountInfoCache(aidConfirmRow);
                        accountHelper.wakeUpAllAccountIdTableWaiters(aidConfirmRow.getAid());
                        return aidConfirmRow;
                    }

                    LOG.debug("modifyAccountConfirm failed, table:{}, aid:{}, error:{}", tableName,
                            aidConfirmRow.getAid(), status.getStatus());
                } catch (Exception e) {
                    LOG.info("exception:{} while modifying account txn to table:{}, retrying", e, tableName);
                    S3ServerUtil.sleepForSeconds(2);
                }
            }
        } finally {
            accountHelper.unlockAccountIdTable();
        }
    }

    // Account helper related methods

    public String getAccountFqn(String domainName, String accountName) {
        return accountHelper.getAccountFQN(domainName, accountName);
    }
    
    public int getAccountId(String domainName, String accountName) {
        return accountHelper.getAccountId(domainName, accountName);
    }

    public String getAccountName(final int accountId) {
        return accountHelper.getAccountName(accountId);
    }


    public boolean isAccountInitalized(int accountId) {
        return accountHelper.isAccountInitalized(accountId);
    }

    public boolean isAccountInitalized(String domainName, String accountName) {
        return isAccountInitalized(getAccountId(domainName, accountName));
    }

    /**
     * accountHelper decides through status whether this request type may proceed. The debug dump
     * is logged at info level, but only when debug logging is enabled.
     */
    public void canProcessRequest(String domainName, String accountName, S3Server.S3AccountRequestType reqType,
                                  S3Status status) {
        // for domainName we use default domain
        domainName = domainName.isEmpty()? S3DomainManager.getDefaultDomainName() : domainName;
        accountHelper.canProcess(domainName, accountName, reqType, status);
        if (LOG.isDebugEnabled()) {
            LOG.info("canProcess: {}", accountHelper.getAccountDebugInfo(domainName, accountName));
        }
    }

    public void canProcessRequest(int accountId, S3Server.S3AccountRequestType reqType,  S3Status status) {
        accountHelper.canProcess(accountId, reqType, status);
        if (LOG.isDebugEnabled()) {
            LOG.info("canProcess: {}", accountHelper.getAccountDebugInfo(accountId));
        }
    }

    /**
     * Uses the same empty-domain substitution as canProcessRequest, so both calls resolve to the
     * same account.
     */
    public void requestProcessed(String domainName, String accountName, S3Server.S3AccountRequestType reqType, S3Status status) {
        // for domainName we use default domain
        domainName = domainName.isEmpty()? S3DomainManager.getDefaultDomainName() : domainName;
        accountHelper.requestProcessed(domainName, accountName, reqType, status);
        if (LOG.isDebugEnabled()) {
            LOG.info("requestProcessed: {}", accountHelper.getAccountDebugInfo(domainName, accountName));
        }
    }

    public void requestProcessed(int accountId, S3Server.S3AccountRequestType reqType, S3Status status) {
        accountHelper.requestProcessed(accountId, reqType, status);
        if (LOG.isDebugEnabled()) {
            LOG.info("requestProcessed: {}", accountHelper.getAccountDebugInfo(accountId));
        }
    }

    public boolean isLDAPAccount(int accountId) {
        return accountHelper.isLDAPAccount(accountId);
    }

    public static String getLDAPAccountName() {
        return AccountHelper.DEFAULT_ACCOUNT_NAME;
    }

    /**
     * A constant 0. addAndFinalizeAccounts requires this account to be initialized, and account
     * roots are qualified with this id.
     */
    public static int getLDAPAccountId() {
        return 0;
    }

    public boolean isLDAPAccount(String domainName, String accountName) {
        return accountHelper.isLDAPAccount(domainName, accountName);
    }

    public int getNextUid(String domainName, String accountName, S3Status status) {
        return accountHelper.getNextUid(domainName, accountName, status);
    }

    public int getNextUid(int accountId, S3Status status) {
        return accountHelper.getNextUid(accountId, status);
    }

    public int getNextGid(String domainName, String accountName, S3Status status) {
        return accountHelper.getNextGid(domainName, accountName, status);
    }

    public int getNextGid(int accountId, S3Status status) {
        return accountHelper.getNextGid(accountId, status);
    }

    public int getNextPid(String domainName, String accountName, S3Status status) {
        return accountHelper.getNextPid(domainName, accountName, status);
    }

    public int getNextPid(int accountId, S3Status status) {
        return accountHelper.getNextPid(accountId, status);
    }

    public String getDomainName(int accountId) {
        return accountHelper.getDomainName(accountId);
    }

    /**
     * All four fields must be present (22 otherwise). It goes through the retrying updateVersion,
     * which returns only after the versions are stored.
     */
    public CLDBS3ServerProto.S3AccountVersionSetResp setAccountVersion(CLDBS3ServerProto.S3AccountVersionSetReq req) {
        CLDBS3ServerProto.S3AccountVersionSetResp.Builder resp = S3AccountVersionSetResp.newBuilder();
        S3Status status = new S3Status();

        if(!req.hasAccountId() || !req.hasUserVersion() || !req.hasGroupVersion() ||
                !req.hasPolicyVersion()) {
            String msg = "Incomplete S3AccountVersionSet request";
            return resp.setErrString(msg).setStatus(22).build();
        }

        S3AccountVersionUpdateRequest vreq = new S3AccountVersionUpdateRequest(req.getAccountId());
        vreq.setAll(req.getUserVersion(), req.getGroupVersion(), req.getPolicyVersion());
        updateVersion(vreq, status);
        if (status.getStatus() != 0) {
            String msg = "S3AccountVersionSet request failed";
            return resp.setErrString(msg).setStatus(status.getStatus()).build();
        }
        LOG.info("setAccountVersion success!");
        return resp.setStatus(0).build();
    }

    /**
     * Retries under the id table lock until updateVersionNonRetry reports status 0. It never
     * returns with a nonzero status. A nonzero status or an exception retries after 2 seconds.
     */
    public CLDBS3AccountIdRow updateVersion(S3AccountVersionUpdateRequest req, S3Status status) {
        String tableName = accountHelper.toStringAccountIdTable();
        CLDBS3AccountIdRow updatedRow;
        // The id-table lock is held across every attempt and every 2-second sleep, so other
        // id-table writers wait for the whole update.
        accountHelper.lockAccountIdTable();
        try {
            while(true) {
                try {
                    updatedRow = updateVersionNonRetry(req, status);
                    if (status.getStatus() != 0) {
                        LOG.debug("Account version update returned status {}, retrying..", status.getStatus());
                        S3ServerUtil.sleepForSeconds(2);
                        continue;
                    }
                    break;
                } catch(Exception e) {
                    LOG.debug("Exception {} in account version update, table: {} , retrying..", e, tableName);
                    S3ServerUtil.sleepForSeconds(2);
                }
            }
        } finally {
            accountHelper.unlockAccountIdTable();
        }
        return updatedRow;
    }

    /**
     * A single attempt: stage the row with getVersionUpdateRow, store it, then refresh the cache.
     * Returns the on-disk form of the row, or null with the failing status. finalizeAccount calls
     * it without the id-table lock; updateVersion calls it with the lock held.
     */
    private CLDBS3AccountIdRow updateVersionNonRetry(S3AccountVersionUpdateRequest req, S3Status status) throws Exception {
        status.resetStatus();
        // update account Id Row
        AccountIdRow row = accountHelper.getVersionUpdateRow(req.getAccountId(), req, status);
        if (status.getStatus() != 0) {
            return null;
        }
        accountHelper.putAccountIdRow(row, status);
        if (status.getStatus() != 0) {
            return null;
        }
        accountHelper.updateAccountInfoCache(row);
        return row.getOnDiskRow();
    }

    /**
     * Under the id-table lock, stages a row for the new max uid, stores it, then updates the
     * cached row and accountHelper's max-uid counter. A failed put returns null with that status.
     * An exception retries after 2 seconds with the lock still held.
     */
    public CLDBS3AccountIdRow setMaxUid(int accountId, int val,  S3Status status) {
        String tableName = accountHelper.toStringAccountIdTable();
        CLDBS3ServerProto.CLDBS3AccountIdRow updatedRow;
        accountHelper.lockAccountIdTable();
        try {
            while(true) {
                try {
                    AccountIdRow stagedRow;
                    // Repeats the staging call immediately, without sleeping, until accountHelper
                    // reports status 0.
                    do {
                        stagedRow = accountHelper.getUidUpdateRow(accountId, val, status);
                    } while (status.getStatus() != 0);
                    // commit the up to date account row in the db
                    accountHelper.putAccountIdRow(stagedRow, status);
                    if (status.getStatus() != 0) {
                        return null;
                    }
                    accountHelper.updateAccountInfoCache(stagedRow);
                    // The counter takes its value from the staged row, not from val.
                    accountHelper.setMaxUid(accountId, stagedRow.getMaxUid());
                    updatedRow = stagedRow.getOnDiskRow();
                    LOG.info("SetMaxUid: inUid: {} updated account row: {}", val, stagedRow);
                    break;
                } catch(Exception e) {
                    LOG.debug("Exception {} in setMaxUid, table: {} , retrying..", e, tableName);
                    S3ServerUtil.sleepForSeconds(2);
                }
            }
        } finally {
            accountHelper.unlockAccountIdTable();
        }
        return updatedRow;
    }

    /**
     * Same flow as setMaxUid, using getGidUpdateRow and the max-gid counter.
     */
    public CLDBS3AccountIdRow setMaxGid(int accountId, int val,  S3Status status) {
        String tableName = accountHelper.toStringAccountIdTable();
        CLDBS3AccountIdRow updatedRow;
        accountHelper.lockAccountIdTable();
        try {
            while(true) {
                try {
                    AccountIdRow stagedRow;
                    do {
                        stagedRow = accountHelper.getGidUpdateRow(accountId, val, status);
                    } while (status.getStatus() != 0);
                    // commit the up to date account row in the db
                    accountHelper.putAccountIdRow(stagedRow, status);
                    if (status.getStatus() != 0) {
                        return null;
                    }
                    accountHelper.updateAccountInfoCache(stagedRow);
                    accountHelper.setMaxGid(accountId, stagedRow.getMaxGid());
                    updatedRow = stagedRow.getOnDiskRow();
                    LOG.info("SetMaxGid: inGid: {} updated account row: {}", val, stagedRow);
                    break;
                } catch(Exception e) {
                    LOG.debug("Exception {} in setMaxGid, table: {} , retrying..", e, tableName);
                    S3ServerUtil.sleepForSeconds(2);
                }
            }
        } finally {
            accountHelper.unlockAccountIdTable();
        }
        return updatedRow;
    }

    /**
     * Same flow as setMaxUid, using getPidUpdateRow and the max-pid counter.
     */
    public CLDBS3ServerProto.CLDBS3AccountIdRow setMaxPid(int accountId, int val,  S3Status status) {
        String tableName = accountHelper.toStringAccountIdTable();
        CLDBS3ServerProto.CLDBS3AccountIdRow updatedRow;
        accountHelper.lockAccountIdTable();
        try {
            while(true) {
                try {
                    AccountIdRow stagedRow;
                    do {
                        stagedRow = accountHelper.getPidUpdateRow(accountId, val, status);
                    } while (status.getStatus() != 0);
                    // commit the up to date account row in the db
                    accountHelper.putAccountIdRow(stagedRow, status);
                    if (status.getStatus() != 0) {
                        return null;
                    }
                    accountHelper.updateAccountInfoCache(stagedRow);
                    accountHelper.setMaxPid(accountId, stagedRow.getMaxPid());
                    updatedRow = stagedRow.getOnDiskRow();
                    LOG.info("SetMaxPid: inPid: {} updated account row: {}", val, stagedRow);
                    break;
                } catch(Exception e) {
                    LOG.debug("Exception {} in setMaxPid, table: {} , retrying..", e, tableName);
                    S3ServerUtil.sleepForSeconds(2);
                }
            }
        } finally {
            accountHelper.unlockAccountIdTable();
        }
        return updatedRow;
    }

    /**
     * These counter changes adjust the counts that writeBackOnDiskStats compares with the stored
     * stats record. They are written only when the two differ.
     */
    public void setUserCount(int accountId, int value) {
        accountHelper.setUserCount(accountId, value);
    }

    public void incUserCount(int accountId) {
        accountHelper.incUserCount(accountId);
    }

    public void decUserCount(int accountId) {
        accountHelper.decUserCount(accountId);
    }

    public void incBucketCount(int accountId) {
        accountHelper.incBucketCount(accountId);
    }

    public void decBucketCount(int accountId) {
        accountHelper.decBucketCount(accountId);
    }

    public void setBucketCount(int accountId, long val) {
        accountHelper.setBucketCount(accountId, val);
    }
}

/*
 * Serves the bucket RPCs (add, lookup, remove, rename and purge by volume) on top of the shared
 * BucketHelper, and resolves account ids through S3AccountManager once init has run. Add, remove
 * and rename follow the same path. Each checks its fields and writes an audit record, then takes
 * the helper's per-bucket lock. It refuses when a transaction is already pending for the name, and
 * records its own transaction with addTxnForBucketOp before calling the helper's internal method
 * for the change. The lock is released in finally blocks. Errors travel in S3Status objects and
 * come back as numeric status codes with optional messages.
 */
package com.galvitor.fs.cldbs3server.bucket;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.utils.S3BucketUtils;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldbs3server.S3DomainManager;
import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3BucketManager {
  private static final Logger LOG = LogManager.getLogger(S3BucketManager.class);

  /**
   * Set lazily by getInstance; every caller of getInstance shares the one manager and the helper
   * it holds.
   */
  private static S3BucketManager s_instance = null;

  private BucketHelper bucketHelper = BucketHelper.getInstance();
  /**
   * Stays null until init runs, so init must come before any request method that looks up account
   * ids.
   */
  private S3AccountManager accountMgr;

  public static S3BucketManager getInstance() throws Exception {
    // Checks once without the lock for speed and again under the class lock, so two first callers
    // racing here still create only one manager.
    if (s_instance == null) {
      synchronized (S3BucketManager.class) {
        if (s_instance == null) {
          s_instance = new S3BucketManager();
        }
      }
    }
    return s_instance;
  }

  private S3BucketManager() throws Exception {
  }

  public void createAndOpenTable(boolean create) throws Exception {
    bucketHelper.createAndOpenTable(create);
  }

  public boolean init() throws Exception {
    // Binds the account manager before the helper initializes; the boolean result is the helper's
    // alone.
    this.accountMgr = S3AccountManager.getInstance();
    return bucketHelper.init();
  }

  public boolean addAccount(int accountId, String pathPefix) throws Exception {
    return bucketHelper.addAccount(accountId, pathPefix);
  }

  public void removeAccount(int accountId, S3Status status) {
    bucketHelper.removeAccount(accountId, status);
  }

  public boolean finalizeAccount(int accountId) throws Exception {
    return bucketHelper.finalizeAccount(accountId);
  }

  public CLDBS3ServerProto.S3AddBucketResponse addBucket(RpcCallContext c,
      CLDBS3ServerProto.S3AddBucketRequest request) throws Exception {
    S3Status status = new S3Status();
    CLDBS3ServerProto.S3AddBucketResponse.Builder resp = CLDBS3ServerProto.S3AddBucketResponse.newBuilder();
    // Request credentials are passed only when present; otherwise getUserCreds works from the call
    // context.
    Security.CredentialsMsg creds = S3Server.getUserCreds(c, request.hasCreds() ? request.getCreds() : null);
    // When the request leaves domain or account out, the defaults come from the default cluster S3
    // defaults message.
    String domainName = request.hasDomainName() ?
            request.getDomainName() : Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain();
    String accountName = request.hasAccountName() ?
            request.getAccountName() : Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultAccount();

    // Name and properties are required before anything else is done, including the audit record.
    if (!request.hasBucketName() || !request.hasBucketProps()) {
      LOG.error("Missing properties {} {} in AddBucketRequest",
              request.hasBucketName(), request.hasBucketProps());
      return resp.setErrString("Missing properties in create request")
              .setStatus(22).build();
    }

    String bucketName = request.getBucketName();
    // The audit record is written before the name checks, so requests with invalid or reserved
    // names are still audited.
    bucketHelper.addAuditRecord(creds, AuditRecord.Op.s3AddBucket, domainName, bucketName);
    if (!S3BucketUtils.isValidBucketName(bucketName)) {
      String msg = "Invalid BucketName: " + bucketName +
          " len: " + bucketName.length() +
          " Allowed Char " + S3BucketUtils.getValidName() +
          " maxLen: " + S3BucketUtils.BUCKET_NAME_MAX_LEN;
      LOG.error(msg);
      return resp.setErrString(msg)
          .setStatus(22).build();
    }

    if (S3BucketUtils.isReservedBucketName(bucketName)) {
      String msg = "BucketName: " + bucketName +  " is reserved for internal purpose";
      LOG.error(msg);
      return resp.setErrString(msg)
              .setStatus(22).build();
    }

    // A negative id means the domain and account pair did not resolve, and the request fails with
    // 22.
    int accountId = accountMgr.getAccountId(domainName, accountName);
    if (accountId < 0) {
      String msg = "Invalid accountName " + domainName + "." + accountName + " in bucket create request";
      LOG.error(msg);
      return resp.setStatus(22).setErrString(msg).build();
    }

    // Copies the requested properties but overwrites the account name with the one resolved above,
    // so the stored properties always name the account used for the id.
    Common.S3BucketProperties bktProp =
        Common.S3BucketProperties.newBuilder(request.getBucketProps())
            .setAccountName(accountName).build();

    // Every return inside this try, including the early ones, passes through the finally that
    // unlocks the same domain and name.
    bucketHelper.lockBucket(domainName, bucketName);
    try {
      if (bucketHelper.anyTxnInProgress(domainName, bucketName)) {
        return resp.setStatus(115)
            .setErrString("Already a txn in progress for this bucket").build();
      }

      BucketRow row = bucketHelper.fetchBucketRow(domainName, bucketName, status);
      // Status 0 means a row already exists. The reply is 17 and carries the stored properties,
      // not the requested ones. Only status 2, which removeBucket reports as a missing bucket,
      // lets creation go on. Any other status is returned unchanged.
      if (status.getStatus() == 0) {
        return resp.setStatus(17)
            .setBucketProps(row.getBucketProps()).build();
      }
      if (status.getStatus() != 2) {
        return resp.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
      }

      // The CreateBucketOp transaction is recorded before the bucket itself is added, so a failure
      // after this point leaves a pending transaction behind.
      int err = bucketHelper.addTxnForBucketOp(domainName, accountId, bucketName, bktProp,
          CLDBS3ServerProto.S3Op.CreateBucketOp);
      if (err != 0) {
        return resp.setStatus(err).setErrString("Error while writing to kvstore").build();
      }

      // ted event S3_FAIL_BKT_CREATE
      if (S3Server.isTedEventEnabled(1618)) {
        LOG.info("ted event S3_FAIL_BKT_CREATE enabled, returning");
        return resp.setStatus(22).
            setErrString("ted event S3_FAIL_BKT_CREATE enabled, "
                + "returning").build();
      }

      bucketHelper.addBucketInternal(domainName, accountId, bucketName, bktProp, status);
      if (status.getStatus() != 0) {
        // On failure only the numeric status is returned; the message in status is not copied into
        // the reply.
        return resp.setStatus(status.getStatus()).build();
      }

      return resp.setStatus(0).setBucketProps(bktProp).build();
    } finally {
      bucketHelper.unlockBucket(domainName, bucketName);
    }
  }

  public CLDBS3ServerProto.CLDBS3BucketRow fetchBucket(String domainName, String bucketName, S3Status status) {
    // Clears any earlier result so that the status left after return reflects only this fetch.
    status.resetStatus();

    try {
      BucketRow row = bucketHelper.fetchBucketRow(domainName, bucketName, status);
      if(status.getStatus() != 0) {
        return null;
      }
      return row.getOnDiskRow();
    } catch(Exception e) {
      LOG.error("Exception: {} in fetching bucket {}.{}",
          e, domainName, bucketName);
      status.setStatus(1003);
    }
    return null;
  }

  public CLDBS3ServerProto.S3LookupBucketResponse lookupBucket(RpcCallContext c,
      CLDBS3ServerProto.S3LookupBucketRequest request) throws Exception {
    Security.CredentialsMsg creds = S3Server.getUserCreds(c, request.hasCreds() ? request.getCreds() : null);
    String domainName = request.hasDomainName() ?
            request.getDomainName() : Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain();
    CLDBS3ServerProto.S3LookupBucketResponse.Builder resp = CLDBS3ServerProto.S3LookupBucketResponse.newBuilder();

    if (!request.hasBucketName()) {
      return resp.setErrString("Missing bucket name in lookup request")
              .setStatus(22).build();
    }

    String bucketName = request.getBucketName();
    bucketHelper.addAuditRecord(creds, AuditRecord.Op.s3LookupBucket, domainName, bucketName);

    // Unlike addBucket, lookup does not reject reserved names; it only checks the name is valid.
    if (!S3BucketUtils.isValidBucketName(bucketName)) {
      return resp.setErrString("Invalid BucketName Allowed Char " + S3BucketUtils.getValidName())
              .setStatus(22).build();
    }

    bucketHelper.lockBucket(domainName, bucketName);
    try {
      // The lock is held for the whole lookup, so it cannot interleave with an add, remove or
      // rename of the same name.
      return bucketHelper.lookupBucketInternal(request);
    } finally {
      bucketHelper.unlockBucket(domainName, bucketName);
    }
  }

  public CLDBS3ServerProto.S3RemoveBucketResponse removeBucket(RpcCallContext c,
      CLDBS3ServerProto.S3RemoveBucketRequest request) throws Exception {
    S3Status status = new S3Status();
    Security.CredentialsMsg creds = S3Server.getUserCreds(c, request.hasCreds() ? request.getCreds() : null);
    if(request.hasDomainName() && request.getDomainName().isEmpty()) {
      LOG.info("Empty domain passed, overriding it with default domain");
    }
    // An empty domain name is replaced with S3DomainManager's default domain. The other request
    // methods instead use the cluster default only when the field is absent.
    String domainName = request.getDomainName().isEmpty() ?
            S3DomainManager.getDefaultDomainName() : request.getDomainName();
    String accountName = request.hasAccountName() ?
            request.getAccountName() : Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultAccount();

    CLDBS3ServerProto.S3RemoveBucketResponse.Builder resp = CLDBS3ServerProto.S3RemoveBucketResponse.newBuilder();
    if (!request.hasBucketName()) {
      return resp.setErrString("missing bucket name in remove bucket request")
              .setStatus(22).build();
    }

    String bucketName = request.getBucketName();
    bucketHelper.addAuditRecord(creds, AuditRecord.Op.s3RemoveBucket, domainName, bucketName);
    if (!S3BucketUtils.isValidBucketName(bucketName)) {
      return resp.setErrString("invalid bucket name in remove bucket request")
              .setStatus(22).build();
    }

    int accountId = accountMgr.getAccountId(domainName, accountName);
    if (accountId < 0) {
      String msg = "Invalid accountName " + domainName+ "." + accountName + " in bucket create request";
      LOG.error(msg);
      return resp.setStatus(22).setErrString(msg).build();
    }

    // Every failure of the inner removal is reported as 22 with its message; the inner status (for
    // example 115 or 2) appears only in the log.
    removeBucket(domainName, accountId, bucketName, status);
    if (status.getStatus() != 0) {
      LOG.error("Bucket Remove {} {} account: {} failed, status: {}",
          domainName, bucketName, accountId, status);
      return resp.setStatus(22).setErrString(status.getMsg()).build();
    }

    return resp.setStatus(0).build();
  }

  /**
   * Resets status first. On return, status is 0 for success, or it holds the code and message of
   * the step that failed. The caller must hold no lock on the bucket, since this method takes and
   * releases it.
   */
  public void removeBucket(String domainName, int accountId, String bucketName, S3Status status) throws Exception {
    status.resetStatus();

    bucketHelper.lockBucket(domainName, bucketName);
    try {
      if (bucketHelper.anyTxnInProgress(domainName, bucketName)) {
        status.setStatus(115);
        status.setMsg("Already a txn in progress for this bucket");
        return;
      }

      // Reads both the bucket row and any properties held in the transaction table for this
      // account and name, so a removal that stopped after its transaction was written can be
      // finished.
      BucketRow row = bucketHelper.fetchBucketRow(domainName, bucketName, status);
      Common.S3BucketProperties txnProps = bucketHelper.getPropertiesTxnTable(accountId, bucketName);
      // With no row and no transaction entry, the bucket is reported missing with status 2. With
      // no row but a transaction entry, status becomes 0 and the earlier removal is retried.
      if (status.getStatus() == 2 && txnProps == null) {
        status.setMsg("bucket does not exist");
        status.setStatus(2);
        return;
      }

      if(status.getStatus() == 2 && txnProps != null) {
        status.setStatus(0);
        status.setMsg("Retrying the last bucket remove operation");
      }

      if (status.getStatus() != 0) {
        status.setStatus(status.getStatus());
        status.setMsg(status.getMsg());
        return;
      }

      // The row's properties are used when the fetch returned a row; otherwise the properties
      // saved in the transaction table stand in.
      Common.S3BucketProperties bucketProps = null;
      if(row != null) {
        bucketProps = row.getBucketProps();
      } else {
        bucketProps = txnProps;
      }

      // The DeleteBucketOp transaction is recorded before removeBucketInternal runs. A failure to
      // record it gives status 4 and leaves the bucket untouched.
      int err = bucketHelper.addTxnForBucketOp(domainName, accountId, bucketName, bucketProps,
          CLDBS3ServerProto.S3Op.DeleteBucketOp);
      if (err != 0) {
        LOG.error("bucket remove failed, bucket:{}, could not "
            + "create db transaction in kvstore", bucketName);
        status.setStatus(4);
        status.setMsg("bucket remove failed in cldb, adding entries " +
            "to global table failed");
        return;
      }

      // ted event S3_FAIL_BKT_REMOVE
      if (S3Server.isTedEventEnabled(1619)) {
        String msg = "ted event S3_FAIL_BKT_REMOVE enabled, returning";
        status.setStatus(22);
        status.setMsg(msg);
        LOG.info(msg);
        return;
      }

      // A non-zero result from the helper becomes both the status code and part of the message.
      int ret = bucketHelper.removeBucketInternal(domainName, accountId, bucketName, bucketProps);
      if(ret == 0) {
        return;
      }

      String msg = "bucket remove failed with status: " + ret;
      status.setStatus(ret);
      status.setMsg(msg);
      LOG.error(msg);
    } finally {
      bucketHelper.unlockBucket(domainName, bucketName);
    }
  }

  /**
   * Locks the desired name first, then the current one, and releases them in reverse order. A
   * rename to the same name locks it once, as the lock is not reentrant.
   */
  public CLDBS3ServerProto.S3RenameBucketResponse renameBucket(RpcCallContext c,
      CLDBS3ServerProto.S3RenameBucketRequest request) throws Exception {
    S3Status status = new S3Status();
    Security.CredentialsMsg creds = S3Server.getUserCreds(c, request.hasCreds() ? request.getCreds() : null);
    String domainName = request.hasDomainName() ?
            request.getDomainName() : Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain();
    CLDBS3ServerProto.S3RenameBucketResponse.Builder resp = CLDBS3ServerProto.S3RenameBucketResponse.newBuilder();

    if (!(request.hasCurrentBucketName() && request.hasDesiredBucketName())) {
      return resp.setErrString("missing bucket name in request")
              .setStatus(22).build();
    }

    String currentBucketName = request.getCurrentBucketName();
    String desiredName = request.getDesiredBucketName();

    bucketHelper.addAuditRecord(creds, AuditRecord.Op.s3RenameBucket, domainName, currentBucketName);
    if (!S3BucketUtils.isValidBucketName(desiredName) || S3BucketUtils.isReservedBucketName(desiredName)) {
      return resp.setErrString("Invalid desired bucketname: " + desiredName).setStatus(22).build();
    }

    // The desired name is always locked. The current name is locked only when it differs, and is
    // unlocked in the inner finally before the outer finally releases the desired name.
    bucketHelper.lockBucket(domainName, desiredName);
    try {
      if (!currentBucketName.equals(desiredName)) {
        bucketHelper.lockBucket(domainName, currentBucketName);
      }
      try {
        // Refuses if a transaction is pending on either name, since the rename touches both rows.
        if (bucketHelper.anyTxnInProgress(domainName, currentBucketName) ||
            bucketHelper.anyTxnInProgress(domainName, desiredName)) {
          return resp.setStatus(115)
              .setErrString("Already a txn in progress for this bucket").build();
        }

        BucketRow row = bucketHelper.fetchBucketRow(domainName, desiredName, status);
        // Here status 0 means the desired name is already taken (17). Only status 2 lets the
        // rename continue.
        if (status.getStatus() == 0) {
          return resp.setStatus(17).setErrString("Desired bucketname already in use").build();
        }
        if (status.getStatus() != 2) {
          return resp.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
        }

        // Clears the 2 left by the desired-name lookup before the same status object is reused for
        // the current name.
        status.resetStatus();

        row = bucketHelper.fetchBucketRow(domainName, currentBucketName, status);
        if (status.getStatus() != 0) {
          return resp.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
        }

        // The account comes from the stored row's properties, not from the request, which carries
        // no account name.
        String accountName = row.getBucketProps().getAccountName();
        int accountId = accountMgr.getAccountId(domainName, accountName);
        if (accountId < 0) {
          String msg = "Invalid accountName " + domainName +
                  "." + accountName + " in bucket rename request";
          LOG.error(msg);
          return resp.setStatus(22).setErrString(msg).build();
        }

        // The transaction holds the full on-disk row plus both names, and is keyed by the desired
        // name.
        CLDBS3ServerProto.BucketRenameTxn renameTxn = CLDBS3ServerProto.BucketRenameTxn.newBuilder()
            .setRow(row.getOnDiskRow())
            .setDomainName(domainName)
            .setSrcName(currentBucketName)
            .setDestName(desiredName)
            .build();
        int err = bucketHelper.addTxnForBucketOp(domainName, accountId, desiredName, renameTxn,
            CLDBS3ServerProto.S3Op.RenameBucketOp);
        if (err != 0) {
          LOG.error("bucket rename failed, bucket:{}, could not "
              + "create db transaction in kvstore", currentBucketName);
          return resp.setErrString("bucket rename failed in cldb, adding entries " +
              "to global table failed").setStatus(4).build();
        }

        bucketHelper.renameBucketInternal(domainName, currentBucketName, desiredName, row, status);

        // The reply carries whatever status renameBucketInternal left, with no error string.
        return resp.setStatus(status.getStatus()).build();
      } finally {
        if (!currentBucketName.equals(desiredName)) {
          bucketHelper.unlockBucket(domainName, currentBucketName);
        }
      }
    } finally {
      bucketHelper.unlockBucket(domainName, desiredName);
    }
  }

  /**
   * Internal function to cleanup state from cached volume to table id
   */
  public void clearVolumeToTableMap() {
    bucketHelper.clearVolumeToTableMap();
  }

  public CLDBS3ServerProto.S3PurgeBucketOfVolResponse purgeBucketOfVol(RpcCallContext c,
      CLDBS3ServerProto.S3PurgeBucketOfVolRequest request) {
    S3Status status = new S3Status();
    CLDBS3ServerProto.S3PurgeBucketOfVolResponse.Builder respB =
        CLDBS3ServerProto.S3PurgeBucketOfVolResponse.newBuilder();

    // Credentials, account id and volume id are all required; there is no default for any of them.
    if (!(request.hasCreds() && request.hasAccountId() && request.hasVolId())) {
      String msg = "PurgeBucketForVol: Missing required params";
      LOG.error(msg);
      return respB.setStatus(22)
              .setErrMsg(msg).build();
    }

    int volId = request.getVolId();
    Security.CredentialsMsg creds = S3Server.getUserCreds(c, request.hasCreds() ? request.getCreds() : null);
    // Purge always works in the default domain. The audit record uses the volume id as its name,
    // since no bucket name is given.
    String domainName = Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain();
    bucketHelper.addAuditRecord(creds, AuditRecord.Op.s3PurgeBucketOfVol, domainName, Integer.toString(volId));
    // Unlike the other operations, purge takes no bucket lock here; any locking is left to the
    // helper.
    bucketHelper.purgeBucketOfVol(domainName, request.getAccountId(), volId, status);
    if (status.getStatus() != 0) {
      String msg = "purgeBucketOfVol failed: " + status;
      LOG.error(msg);
      return respB.setStatus(status.getStatus())
              .setErrMsg(msg).build();
    }

    LOG.info("purgeBucketOfVol successful: For account Id " +
        request.getAccountId() + " volId: " + volId);

    return respB.setStatus(0).build();
  }
}

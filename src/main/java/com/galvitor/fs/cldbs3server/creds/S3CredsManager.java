/*
 * Manages S3 access-key credentials as a single shared instance that hands storage work to a
 * credentials helper and holds the helper's table lock around every credential write.
 * getNewKeyPair reserves each new access key in an in-memory in-progress set, and a later add call
 * writes its row and drops the reservation. The add, delete, status-change and version-update
 * paths report their outcome through a caller-supplied S3Status, where code 0 means success. A
 * temporary-key cache keyed by uid is reached through thin wrappers, and removeExpiredTempKeyCache
 * walks that cache to delete temporary rows whose expiry time has passed.
 */
package com.galvitor.fs.cldbs3server.creds;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.cldbs3server.S3ServerUtil;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.Security;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3CredsManager {
    static private final Logger LOG = LogManager.getLogger(S3CredsManager.class);

    /**
     * Marked volatile so the unlocked first check in getInstance sees either null or a fully
     * constructed manager.
     */
    private static volatile S3CredsManager s_instance = null;

    /**
     * 365 days × 86,400,000 ms per day × 100 = 3,153,600,000,000 ms.
     */
    public static final long PERMANENT_KEY_EXP_TIME = 3153600000000L; // 100 years
    public static final long TEMP_KEY_VALIDITY_MILLIS = 3600000L;  // temporary key validity 1 hour

    /**
     * Holds access keys handed out by getNewKeyPair whose rows have not yet been written. It is
     * only read or changed while the creds table lock is held, so a plain HashSet is enough.
     */
    Set<String> inProgressAccessKeys;
    private CredsHelper credsHelper;

    /**
     * Double-checked locking: the class monitor is taken only while the instance is still null,
     * and the second check stops two racing threads from each building one.
     */
    public static S3CredsManager getInstance() throws Exception {
        if (s_instance == null) {
            synchronized (S3CredsManager.class) {
                if (s_instance == null) {
                    s_instance = new S3CredsManager();
                }
            }
        }
        return s_instance;
    }

    /**
     * The constructor is public, so an instance built outside getInstance has its own in-progress
     * set and does not see keys reserved through the shared instance.
     */
    public S3CredsManager() throws Exception {
        credsHelper = CredsHelper.getInstance();
        inProgressAccessKeys = new HashSet<>();
    }

    public boolean addAccount(int accountId, String pathPefix) throws Exception{
        return credsHelper.addAccount(accountId, pathPefix);
    }

    public void removeAccount(int accountId, S3Status status) {
        credsHelper.removeAccount(accountId, status);
    }

    public boolean finalizeAccount(int accountId) throws Exception{
        return credsHelper.finalizeAccount(accountId);
    }

    public boolean init() throws Exception {
        return credsHelper.init();
    }

    public CLDBS3ServerProto.S3KeyPair getNewKeyPair(S3Status status) {
        // Clears any code left over from the caller's earlier use, so the loop below judges only
        // this call's checks.
        status.resetStatus();

        String accessKey = "";
        // Keeps generating until a key is free. For example, if the first candidate returns 17 and
        // the second returns 0, the second key is reserved and used. Any other code ends the call
        // with null and leaves that code in status.
        while(true) {
            accessKey = credsHelper.generateAccessKey();
            verifyNewKeyUniqueness(accessKey, status);
            if (status.getStatus() == 0) {
                // got a unique access key
                break;
            }
            if (status.getStatus() == 17) {
                LOG.debug("Conflicting(on disk) access key: {} generated, retrying generation", accessKey);
                continue;
            }

            // some other error, so we return
            return null;
        }

        // The secret key is generated only after an access key has been reserved, and its
        // uniqueness is not checked.
        String secretKey = credsHelper.generateSecretKey();

        return CLDBS3ServerProto.S3KeyPair.newBuilder().setAccessKey(accessKey).setSecretKey(secretKey).build();
    }

    /**
     * lock the creds table and find whether the accesskey is unique, in memory and on disk
     * if its unique, add to in progress list, this is cleared after a successful put
     * @param accessKey
     * @param s3Status
     */
    private void verifyNewKeyUniqueness(String accessKey, S3Status s3Status) {
        // The lock makes the in-memory check, the disk lookup and the reservation one step, so two
        // callers cannot both reserve the same key.
        credsHelper.lockCredsTable();
        try {
            // we check access key uniqueness in memory before checking on disk

            if (inProgressAccessKeys.contains(accessKey)) {
                s3Status.setStatus(17);
                return;
            }

            // Finally, if access key is not present in either inProgress or disk, it is unique
            try {
                // this function call will set s3Status accordingly
                CredsRow row = credsHelper.fetchCredsRow(accessKey, s3Status);
                // The fetch's code is turned around here: 0 means a row exists, so it is reported
                // as 17, and 2 is taken to mean the key is free, so it becomes 0.
                if (s3Status.getStatus() == 0) {
                    LOG.debug("AccessKey: {} is not unique, present on disk", row);
                    s3Status.setStatus(17);
                    return;
                } else if (s3Status.getStatus() == 2) {
                    // access key is indeed unique here
                    s3Status.setStatus(0);
                    // This reservation lasts until addPermAccessKey or addTempAccessKey writes the
                    // key's row and removes it.
                    inProgressAccessKeys.add(accessKey);
                    return;
                } else {
                    // some other error(already set), so we return
                    return;
                }
            } catch (Exception e) {
                String msg = "Excpetion: " + e + " while verifying uniqueness for access key: " +
                        accessKey;
                LOG.debug(msg);
                // A lookup exception becomes code 5 with its message, which makes getNewKeyPair
                // return null rather than retry.
                s3Status.setStatus(5);
                s3Status.setMsg(msg);
                return;
            }
        } finally {
            credsHelper.unlockCredsTable();
        }
    }

    /**
     * Writes a permanent credential row and releases the access key reserved by getNewKeyPair.
     * Exceptions are caught and reported as code 5, and the lock is released in every case.
     */
    public void addPermAccessKey(CLDBS3ServerProto.CLDBS3CredsRow credsRow, S3Status s3Status) {
        s3Status.setStatus(0);

        // The row is built before the lock is taken, so the lock covers only the write and the set
        // update.
        CredsRow row = credsHelper.getRowForPermCredsCreate(credsRow);

        credsHelper.lockCredsTable();
        try {
            credsHelper.putCredsRow(row, s3Status);
            inProgressAccessKeys.remove(row.getAccessKey());
            LOG.info("Successfully added access key {}", credsRow.getAccessKey());
        }
        catch (Exception e) {
            String msg = "Excpetion: " + e + " while adding creds row for key: " +
                    credsRow.getAccessKey();
            LOG.error(msg);
            s3Status.setStatus(5);
            s3Status.setMsg(msg);
            return;
        }
        finally {
            credsHelper.unlockCredsTable();
        }
    }

    /**
     * Deletes the credential row built from the given proto. removeExpiredTempKeyCache also calls
     * it for expired temporary rows.
     */
    public void delPermAccessKey(CLDBS3ServerProto.CLDBS3CredsRow credsRow, S3Status s3Status) {
        s3Status.setStatus(0);

        CredsRow row = credsHelper.getRowForPermCredsDelete(credsRow);

        credsHelper.lockCredsTable();
        try {
            credsHelper.deleteCredsRow(row, s3Status);
            LOG.info("Successfully deleted access key {}", credsRow.getAccessKey());
        }
        catch (Exception e) {
            String msg = "Excpetion: " + e + " while deleting creds row for key: " +
                    credsRow.getAccessKey();
            LOG.error(msg);
            s3Status.setStatus(5);
            s3Status.setMsg(msg);
            return;
        }
        finally {
            credsHelper.unlockCredsTable();
        }
    }


    /**
     * Same steps as addPermAccessKey, but the row is built with the temporary-credential builder
     * and is logged in full.
     */
    public void addTempAccessKey(CLDBS3ServerProto.CLDBS3CredsRow credsRow, S3Status s3Status) {
        s3Status.setStatus(0);

        CredsRow row = credsHelper.getRowForTempCredsCreate(credsRow);

        credsHelper.lockCredsTable();
        try {
            credsHelper.putCredsRow(row, s3Status);
            inProgressAccessKeys.remove(row.getAccessKey());
            LOG.info("Successfully added temporary access key {}", row);
        }
        catch (Exception e) {
            String msg = "Excpetion: " + e + " while adding temporary row for key: " +
                    row;
            LOG.error(msg);
            s3Status.setStatus(5);
            s3Status.setMsg(msg);
            return;
        }
        finally {
            credsHelper.unlockCredsTable();
        }
    }

    /**
     * Reads without the table lock and returns null whenever the fetch sets a nonzero code.
     */
    public CLDBS3ServerProto.CLDBS3CredsRow fetchAccessKey(String accessKey, S3Status s3Status) {
        CredsRow row = credsHelper.fetchCredsRow(accessKey, s3Status);
        if (s3Status.getStatus() != 0) {
            return null;
        }
        return row.getOnDiskRow();
    }

    // retry until the version update succeeds
    public CLDBS3ServerProto.CLDBS3CredsRow updateVersion(S3Status s3Status) {
        CLDBS3ServerProto.CLDBS3CredsRow ret = null;
        // Loops until updateVersionNonRetry returns code 0, waiting 2 seconds after each failure
        // or exception. The caller is blocked until an update succeeds.
        while (true) {
            try {
                ret = updateVersionNonRetry(s3Status);
                if (s3Status.getStatus() == 0)
                    break;
                LOG.debug("Creds version update returned status {}, retrying..", s3Status.getStatus());
                S3ServerUtil.sleepForSeconds(2);
            }
            catch (Exception e) {
                // absorb exception and retry
                LOG.debug("Exception {} in creds version update, retrying..", e);
                S3ServerUtil.sleepForSeconds(2);
            }
        }

        return ret;
    }

    /**
     * Reads the version row from disk, computes the updated version row and puts it back.
     * This returns null to caller when any of these steps fails, with the status set.
     *
     * @param status
     * @return the updated version row
     * @throws Exception
     */
    CLDBS3ServerProto.CLDBS3CredsRow updateVersionNonRetry(S3Status status) throws Exception {
        // Clears any leftover code so each retry starts from 0.
        status.resetStatus();
        // The read, the computation of the next version and the write all run under one lock, so
        // two updates cannot start from the same stored version. An exception passes up to
        // updateVersion after the finally block unlocks.
        credsHelper.lockCredsTable();

        try {
            //read the version from disk
            CredsRow row = credsHelper.fetchVersionRow(status);
            if (status.getStatus() != 0) {
                // error msg already set
                return null;
            }

            // compute the updated version row
            CredsRow updatedRow = credsHelper.getUpdatedVersionRow(row, status);
            if (status.getStatus() != 0) {
                // error msg already set
                return null;
            }

            credsHelper.putCredsRow(updatedRow, status);
            if (status.getStatus() != 0) {
                // error msg already set
                return null;
            }

            return updatedRow.getOnDiskRow();
        }
        finally {
            credsHelper.unlockCredsTable();
        }
    }

    /**
     * Handles the RPC that turns an access key on or off: it checks the request, audits it, writes
     * the new flag, and refreshes the server's key-status cache only when the write succeeds.
     */
    public CLDBS3ServerProto.S3SetAccessKeyStatusResponse setAccessKeyStatus(RpcCallContext c,
            CLDBS3ServerProto.S3SetAccessKeyStatusRequest r) {
        CLDBS3ServerProto.S3SetAccessKeyStatusResponse.Builder respB =
                CLDBS3ServerProto.S3SetAccessKeyStatusResponse.newBuilder();

        // A request without an access key is rejected with code 22 before anything is audited or
        // changed.
        if (!r.hasAccessKey()) {
            return respB.setStatus(22).setErrString("No access key provided for set Status").build();
        }

        String accessKey = r.getAccessKey();

        // A request without the flag returns success with a message, and nothing is audited or
        // written.
        if (!r.hasMarkIsActive()) {
            return respB.setStatus(0).setErrString("No state to modify " +
                    "for accesskey: " + accessKey).build();
        }

        // The audit record is added before the update, so a request that fails is still audited.
        Security.CredentialsMsg creds = S3Server.getUserCreds(c, r.hasCreds() ? r.getCreds() : null);
        S3Server.addAuditRecord(creds, AuditRecord.Op.s3SetAccessKeyStatus, accessKey);

        if (r.hasMarkIsActive()) {
            AuditRecord auditRecord = S3Server.getInstance().getAuditRecord();
            auditRecord.setValues("markIsActive", null,
                    Boolean.toString(r.getMarkIsActive()));
        }

        S3Status s3Status = new S3Status();
        CredsRow row = setAccessKeyStatus(accessKey, r.getMarkIsActive(), s3Status);
        // On failure the method returns before the cache update, so the cached status stays as it
        // was.
        if (s3Status.getStatus() != 0) {
            LOG.error("Failed to update access key state for accessKey: {}, status: {}",
                    accessKey, s3Status.getStatus());
            return respB.setStatus(s3Status.getStatus()).setErrString("Failed to update " +
                    "access key state for accesskey: " + accessKey).build();
        }

        // cache the new status in the status cache
        S3Server.getInstance().addS3KeyAndStatus(accessKey, r.getMarkIsActive());

        LOG.info("Access Key state successfully updated for accessKey: {}", row);

        return respB.setStatus(0).setErrString("Access Key state successfully " +
                    "updated").build();
    }

    /**
     * Fetches, compares and writes under one lock. It returns the row now in effect, or null with
     * a nonzero code.
     */
    private CredsRow setAccessKeyStatus(String accessKey, boolean markActive, S3Status s3Status) {
        s3Status.resetStatus();
        credsHelper.lockCredsTable();
        try {
            CredsRow row = credsHelper.fetchCredsRow(accessKey, s3Status);
            if (s3Status.getStatus() != 0) {
                return null;
            }

            // When the stored flag already matches, nothing is written and the code stays 0, so
            // the RPC still refreshes its cache and reports success.
            if (row.isActive() == markActive) {
                s3Status.setMsg("AccessKey: " + accessKey + " already set to status: " + markActive);
                return row;
            }

            CredsRow updatedRow = credsHelper.getRowForMarkActive(row, markActive);
            credsHelper.putCredsRow(updatedRow, s3Status);
            return updatedRow;
        }
        catch (Exception e) {
            String msg = "Excpetion: " + e + " while updating mark active row for key: " +
                    accessKey;
            LOG.error(msg);
            s3Status.setStatus(5);
            s3Status.setMsg(msg);
            return null;
        }
        finally {
            credsHelper.unlockCredsTable();
        }
    }

    /**
     * Loads the temporary-key cache while holding the table lock. Failures are only logged and are
     * not reported to the caller.
     */
    public void populateTempKeyCache(){
        credsHelper.lockCredsTable();
        try{
            credsHelper.populateS3TempKeyCache();
        }
        catch (Exception e){
            LOG.error("Error while populating tempkeycache " + e);
        }
        finally {
            credsHelper.unlockCredsTable();
        }
    }

    /**
     * This and the four wrappers below pass straight through to the helper's temporary-key cache,
     * keyed by uid.
     */
    public void putTempKeyCache(long uid, CLDBS3ServerProto.CLDBS3CredsRow row){
        credsHelper.putTempKeyCache(uid,row);
    }

    public CLDBS3ServerProto.CLDBS3CredsRow getTempKeyCache(long uid){
      return credsHelper.getTempKeyCache(uid);
    }

    public void removeTempKeyCache(long uid){
       credsHelper.removeTempKeyCacheEntry(uid);
    }

    public boolean containsTempKeyCache(long uid){
        return credsHelper.containsTempKeyCache(uid);
    }

    public Set<Long> getAllKeysTempKeyCache(){
        return credsHelper.getAllKeysTempKeyCache();
    }

    public void removeExpiredTempKeyCache(){

        // One status is shared by every deletion; delPermAccessKey sets it back to 0 first, so an
        // earlier failure does not carry over to the next row.
        S3Status s3Status = new S3Status();

        for (Long uid : getAllKeysTempKeyCache()){
            CLDBS3ServerProto.CLDBS3CredsRow row = credsHelper.getTempKeyCache(uid);

            // Only temporary rows whose expiry time in milliseconds is earlier than the current
            // wall-clock time are deleted. For example, a row with expTime = now − 1 is removed,
            // and a row with expTime = now is kept.
            if ((row.getIsTmpKey()) && (System.currentTimeMillis()> row.getExpTime())){
                delPermAccessKey(row,s3Status);
                if (s3Status.getStatus() != 0){
                    LOG.error("Found error " + s3Status.getStatus() + " while removing accessKey " + row.getAccessKey() + " from creds table");
                    continue;
                }
            }
        }
        return;
    }
}

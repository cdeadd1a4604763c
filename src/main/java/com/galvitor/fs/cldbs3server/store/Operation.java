/*
 * Queues key-value set and delete mutations in one multi-operation request builder and sends them
 * in a single RPC to the cid given at construction. Each insert or delete overload casts the table
 * to KvStore and builds a typed KvStoreKey: UintKey for Integer, LongKey for Long, VarKey for
 * String and ByteString. It then appends a KvMutationMsg through addInsertOp or addDeleteOp. The
 * hashed-string methods hand this operation and a shared set of locked tables to
 * HashedStringKvStore, and those update locks are released after apply or when a step fails. apply
 * attaches credentials and the skip-log-flush flag, sends the request, and turns send failures and
 * some reply statuses into KvStoreException.
 */
package com.galvitor.fs.cldbs3server.store;

import static com.google.protobuf.ByteString.copyFromUtf8;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.fsrpcutils.FSRpcUtils;
import com.galvitor.fs.proto.Common.FSKeyType;
import com.galvitor.fs.proto.Common.FidMsg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Fileserver.FSProg;
import com.galvitor.fs.proto.Fileserver.KvDeleteMsg;
import com.galvitor.fs.proto.Fileserver.KvMutationMsg;
import com.galvitor.fs.proto.Fileserver.KvSetMsg;
import com.galvitor.fs.proto.Fileserver.KvStoreKey;
import com.galvitor.fs.proto.Fileserver.KvStoreMultiopRequest;
import com.galvitor.fs.proto.Fileserver.KvStoreMultiopResponse;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.kvstore.HashedStringKvStore;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.KvTable;

import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Operation implements KvDatabaseOp {
    /**
     * Mutations build up here in call order. apply builds a request from this builder but never
     * clears it, so mutations added after an apply are sent together with the earlier ones on a
     * later apply.
     */
    protected Fileserver.KvStoreMultiopRequest.Builder req;
    private int ncCid_;
    private FSRpcUtils fsRpcUtils_;
    private CredentialsMsg creds_;
    /**
     * Copied into the request only inside apply, so it may be set before or after mutations are
     * queued, as long as it is set before apply.
     */
    private boolean skipLogFlush = false;
    /**
     * Created lazily by getPendingUnLockTableSet; null means no hashed table is waiting to be
     * unlocked. Because it is a set, a table registered twice is unlocked only once.
     */
    private HashSet<HashedStringKvStore> pendingUnlockHashedTables = null;

    private static final Logger LOG = LogManager.getLogger(Operation.class);

    public Operation(int ncCid, FSRpcUtils fsRpcUtils, CredentialsMsg creds) {
        ncCid_ = ncCid;
        fsRpcUtils_ = fsRpcUtils;
        creds_ = creds;
        req = Fileserver.KvStoreMultiopRequest.newBuilder();
    }

    private int getNcCid() {
        return ncCid_;
    }

    public void setSkipLogFlush(boolean skipLogFlush) {
        this.skipLogFlush = skipLogFlush;
    }

    /**
     * The cast throws ClassCastException if the table is not a KvStore. verifyKey is carried on
     * the mutation, and the result is always 0 because addInsertOp only queues the mutation.
     */
    public int insert(KvTable<Integer> kvTable, Integer key, MessageLite value, boolean verifyKey) {
        KvStore<Integer> kvStore = (KvStore<Integer>) kvTable;
        KvStoreKey kvStoreKey =
                KvStoreKey.newBuilder().setType(FSKeyType.UintKey).setIntKey(key).build();
        return addInsertOp(kvStore.getKvFid(), kvStoreKey, value.toByteString(), verifyKey);
    }

    public int insert(KvStore<Integer> kv, Integer keyValue, MessageLite value) {
        return insert(kv, keyValue, value, false);
    }

    public int insert(KvTable<Long> kv, Long key, MessageLite value, boolean verifyKey) {
        KvStore<Long> kvStore = (KvStore<Long>) kv;
        KvStoreKey kvStoreKey =
                KvStoreKey.newBuilder().setType(FSKeyType.LongKey).setLongKey(key).build();
        return addInsertOp(kvStore.getKvFid(), kvStoreKey, value.toByteString(), verifyKey);
    }

    public int insert(KvTable<String> kv, String key, MessageLite value) {
        return insert(kv, key, value, false);
    }

    @Override
    public int insert(KvTable<String> kv, String key, MessageLite value, boolean verifyKey) {
        KvStore<String> kvStore = (KvStore<String>) kv;
        KvStoreKey kvStoreKey =
            KvStoreKey.newBuilder().setType(FSKeyType.VarKey).setVarKey(copyFromUtf8(key)).build();
        return addInsertOp(kvStore.getKvFid(), kvStoreKey, value.toByteString(), verifyKey);
    }

    /**
     * The string value is stored as its UTF-8 bytes, and verifyKey is always false here.
     */
    public int insert(KvTable<String> kv, String key, String value) {
        KvStore<String> kvStore = (KvStore<String>) kv;
        KvStoreKey kvStoreKey =
            KvStoreKey.newBuilder().setType(FSKeyType.VarKey).setVarKey(copyFromUtf8(key)).build();
        return addInsertOp(kvStore.getKvFid(), kvStoreKey, ByteString.copyFromUtf8(value));
    }

    /**
     * This is the only overload that catches a failed cast: it logs the table's class and returns
     * -1 instead of throwing, and nothing is queued.
     */
    public int insert(KvTable<ByteString> kv, ByteString key, MessageLite value) {
                KvStore<ByteString> kvStore = null;
        try {
        kvStore = (KvStore<ByteString>) kv;
        } catch (java.lang.ClassCastException e) {
            LOG.error("Class cast exception kv is of type class: {} {}", kv.getClass().getName(), e);
            e.printStackTrace();
            return -1;
        }
        KvStoreKey kvStoreKey =
                KvStoreKey.newBuilder().setType(FSKeyType.VarKey).setVarKey(key).build();
        return addInsertOp(kvStore.getKvFid(), kvStoreKey, value.toByteString());
    }


    /**
     * The caller supplies a fully built key, so its type and key field are sent exactly as given.
     */
    public int insert(KvTable<?> kv, KvStoreKey key, ByteString value) {
        KvStore<?> kvStore = (KvStore<?>) kv;
        return addInsertOp(kvStore.getKvFid(), key, value);
    }

    private int addInsertOp(FidMsg fid, KvStoreKey key, ByteString value) {
        return addInsertOp(fid, key, value, false);
    }

    /**
     * setOp true marks the mutation as a set. Nothing reaches the server until apply, so the 0
     * returned here only means the mutation was queued.
     */
    private int addInsertOp(FidMsg fid, KvStoreKey key, ByteString value, boolean verifyKey) {
        KvSetMsg setMsg =
                KvSetMsg.newBuilder().setFid(fid).setKey(key).setValue(value).build();
        KvMutationMsg mutMsg = KvMutationMsg.newBuilder().setSetOp(true).setKvSetMsg(setMsg)
                .setVerifyKey(verifyKey).build();
        req.addKvMutationMsg(mutMsg);
        return 0;
    }

    public int delete(KvTable<Integer> kvTable, Integer keyValue) {
        KvStore<Integer> kvStore = (KvStore<Integer>) kvTable;
        KvStoreKey key =
                KvStoreKey.newBuilder().setType(FSKeyType.UintKey).setIntKey(keyValue).build();
        return addDeleteOp(kvStore.getKvFid(), key);
    }

    public int delete(KvTable<Long> kvTable, Long keyValue) {
        KvStore<Long> kvStore = (KvStore<Long>) kvTable;
        KvStoreKey key =
                KvStoreKey.newBuilder().setType(FSKeyType.LongKey).setLongKey(keyValue).build();
        return addDeleteOp(kvStore.getKvFid(), key);
    }

    @Override
    public int delete(KvTable<String> kvTable, String keyValue) {
        KvStore<String> kvStore = (KvStore<String>) kvTable;
        KvStoreKey key =
            KvStoreKey.newBuilder().setType(FSKeyType.VarKey).setVarKey(copyFromUtf8(keyValue)).build();
        // Resolves to delete(KvTable<?>, KvStoreKey), which reads the fid and queues the delete.
        return delete(kvStore, key);
    }

    public int delete(KvTable<ByteString> kvTable, ByteString keyValue) {
        KvStore<ByteString> kvStore = (KvStore<ByteString>) kvTable;
        KvStoreKey key =
          KvStoreKey.newBuilder().setType(FSKeyType.VarKey).setVarKey(keyValue).build();
        return delete(kvStore, key);
    }

    public int delete(KvTable<?> kvTable, KvStoreKey key) {
        KvStore<?> kvStore = (KvStore<?>) kvTable;
        return addDeleteOp(kvStore.getKvFid(), key);
    }

    /**
     * setOp false marks a delete. Delete mutations carry no verifyKey flag.
     */
    private int addDeleteOp(FidMsg fid, KvStoreKey key) {
        KvDeleteMsg delMsg =
                KvDeleteMsg.newBuilder().setFid(fid).setKey(key).build();
        KvMutationMsg mutMsg = KvMutationMsg.newBuilder().setSetOp(false).setKvDeleteMsg(delMsg)
                .build();
        req.addKvMutationMsg(mutMsg);
        return 0;
    }

    @Override
    public int apply() {
        // Passes null, so the reply is not handed back; only its status is returned.
        return apply(null);
    }

    /**
     * Returns the server's reply status. Replies with status 116, 19, 28, 22, 13 or 122 throw
     * KvStoreException; any other nonzero status is logged and returned. For example, a reply
     * status of 5 logs a warning and returns 5, while 22 throws.
     */
    public int apply(List<KvStoreMultiopResponse> multiResp) {
        // The thread is renamed for the RPC. origName is restored on every exit from apply().
        String origName = KvStore.setThreadName(FSProg.KvMultiopProc, null);
        // Credentials and the flag are set at send time, so every apply uses the current values.
        req.setCreds(creds_);
        req.setSkipLogFlush(skipLogFlush);
        KvStoreMultiopRequest reqp = req.build();

        // The kvStoreMultiOp type makes the reply be parsed as KvStoreMultiopResponse, which is
        // what the cast below expects.
        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.kvStoreMultiOp);
        int status = 0;
        try {
            // This returns the send status; the server's reply is parsed into getMsgStatus.
            status = fsRpcUtils_.SendRequestToCid(ncCid_, true,
                                                  MapRProgramId.FileServerProgramId.getNumber(),
                                                  FSProg.KvMultiopProc.getNumber(),
                                                  reqp,
                                                  getMsgStatus);
        } catch (Exception e) {
            // The finally below covers only the second try, so this path releases the locks and
            // restores the thread name itself before throwing.
            status = -1;
            e.printStackTrace(); 
            LOG.warn("Exception in send of kvStoreMultiOp to cid: {}", getNcCid());
            releaseAllPendingLocks();
            Thread.currentThread().setName(origName);
            throw new KvStoreException("Exception in send of kvStoreMultiOp");
        }
        // A nonzero send status needs the same cleanup as an exception, because no reply is read.
        if (status != 0) {
            LOG.warn("Error in send of kvStoreMultiOp to Cid: {} status: {}", getNcCid(), status);
            releaseAllPendingLocks();
            Thread.currentThread().setName(origName);
            throw new KvStoreException("Error status in send of kvStoreMultiOp");
        }

        try {
            KvStoreMultiopResponse resp = (KvStoreMultiopResponse)getMsgStatus.GetMsg();
            // This exception is caught by the catch below and rethrown as a new KvStoreException
            // that has it as its cause.
            if ((resp.getStatus() == 116) || (resp.getStatus() == 19) ||
                (resp.getStatus() == 28) || (resp.getStatus() == 22) ||
                (resp.getStatus() == 13) || (resp.getStatus() == 122) ) {
                 throw new KvStoreException("Reply from server kvstoremultiop with status " + resp.getStatus());
            }
            if (resp.getStatus() != 0) {
                LOG.warn("Kvstoremultiop return status: {}", resp.getStatus());
            }
            // The reply is appended, so a list passed to several applies gathers their replies in
            // order.
            if (multiResp != null) {
                multiResp.add(resp);
            }
            return resp.getStatus();
        } catch(Exception e) {
            LOG.warn("Exception during kvstore RPC op apply: " + e);
            throw new KvStoreException("Exception during kvstore op apply: ", e);
        }
        finally {
            // Runs on the return and on every throw after a successful send, so the locks are
            // freed and the thread name is restored on each of those exits.
            releaseAllPendingLocks();
            Thread.currentThread().setName(origName);
        }
    }

    public int hashedKeyInsert(KvTable<String> kv, String key, int value) {
        return hashedKeyInsert(kv, key, value, false, false);
    }

    /**
     * The hashed store receives this operation and the pending-unlock set, so any mutations it
     * queues go into the same request as the others.
     */
    public int hashedKeyInsert(KvTable<String> kv, String key, int value,
                               boolean skipCollisionCountUpdate, boolean verifyKey) {
        HashedStringKvStore hashedKv = (HashedStringKvStore) kv;

        int status = hashedKv.addInsertOp(this, key, value, skipCollisionCountUpdate,
                                          verifyKey, getPendingUnLockTableSet());
        // On failure every pending lock is released, including locks from earlier hashed calls on
        // this operation. Mutations already queued stay in req.
        if (status != 0) {
            LOG.error("For kv: {} insert of key: {} val: {} failed",
                      kv.getTableName(), key, value);
            releaseAllPendingLocks(); 
            return status;
        }
        return status;
    }

    /**
     * Follows the same pattern as hashedKeyInsert: the store gets this operation and the pending
     * set, and a nonzero status releases every pending lock.
     */
    public int hashedKeyInsertCollisionCount(KvTable<String> kv) {
        HashedStringKvStore hashedKv = (HashedStringKvStore) kv;

        int status = hashedKv.insertCollisionCount(this, getPendingUnLockTableSet());
        if (status != 0) {
            LOG.error("For kv: {} insert of collision key failed",
                      kv.getTableName());
            releaseAllPendingLocks(); 
            return status;
        }
        return status;
    }

    /**
     * A failed hashed delete releases all pending locks, like the hashed inserts do.
     */
    public int hashedKeyDelete(KvTable<String> kv, String key) {
        HashedStringKvStore hashedKv = (HashedStringKvStore) kv;

        int status = hashedKv.addDeleteOp(this, key, getPendingUnLockTableSet());
        if (status != 0) {
            LOG.error("For kv: {} delete of key: {} failed",
                      kv.getTableName(), key);
            releaseAllPendingLocks(); 
            return status;
        }
        return status;
    }

    /**
     * Starts with capacity 1. A set created here is shared by all later hashed calls until
     * releaseAllPendingLocks clears it.
     */
    private HashSet<HashedStringKvStore> getPendingUnLockTableSet()  {
        if (pendingUnlockHashedTables == null) {
            pendingUnlockHashedTables = new HashSet<HashedStringKvStore>(1);
        }
        return pendingUnlockHashedTables;
    }

    /**
     * Unlocks each registered table once and then drops the set, so a repeated call does nothing
     * until a new hashed call creates a fresh set.
     */
    private void releaseAllPendingLocks()  {
        if (pendingUnlockHashedTables == null) {
            return;
        }

        for (HashedStringKvStore hashedKv:pendingUnlockHashedTables) {
            hashedKv.releaseUpdateLock();
        }
        pendingUnlockHashedTables = null;
    }

    /**
     * Lets callers free pending hashed-table locks without calling apply. It does nothing when no
     * locks are pending.
     */
    public void cleanUpForHashedStringTables() {
        releaseAllPendingLocks();
    }
}

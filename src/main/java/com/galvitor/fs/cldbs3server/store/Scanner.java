/*
 * Walks the entries of one kvstore, named by a fid, between a start key and an end key. It sends
 * KvstoreScan RPCs and hands out the KvMsg entries of the latest response one per next call. Each
 * constructor fixes the key kind (uint, long or var) and fills only that pair of key fields. A
 * response with status 28 carries a cookie whose key becomes the new start key, plus an optional
 * read-ahead cookie sent with the following request. Any other status marks the scan as ending
 * after the current batch, and next then returns null once the scan is done.
 */
package com.galvitor.fs.cldbs3server.store;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.fsrpcutils.FSRpcUtils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.KvStoreStaleException;
import com.galvitor.kvstore.KvTableScanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Scanner implements com.galvitor.kvstore.Scanner {

    private Common.FidMsg fid;
    private Common.FSKeyType type;

    private int stKey;
    private int enKey;

    private long stLongKey;
    private long enLongKey;

    private ByteString stVarKey;
    private ByteString enVarKey;

    private boolean keysOnly;

    /**
     * Set once a response arrives without status 28; after its entries are used up, next returns
     * null without another RPC.
     */
    private boolean endScan;
    /**
     * Starts as an empty response with status 0, so the first next call finds no buffered entries
     * and issues the first RPC.
     */
    private Fileserver.KvstoreScanResponse resp;

    /**
     * Index of the next entry of resp to return.
     */
    private int idx;

    private Security.CredentialsMsg creds_;
    /**
     * Read-ahead state echoed back to the server; it begins as an empty message and is replaced
     * only when a response carries one.
     */
    private Fileserver.BTreeRAParam racookie_;
    private FSRpcUtils fsRpcUtils_;

    private static final Logger LOG = LogManager.getLogger(Scanner.class);

    public Scanner(Common.FidMsg fidValue, int startKey, int endKey, boolean keysOnlyV,
                   Security.CredentialsMsg creds, FSRpcUtils fsRpcUtils) {
        type = Common.FSKeyType.UintKey;

        stKey = startKey;
        enKey = endKey;

        fid = fidValue;
        keysOnly = keysOnlyV;

        resp = Fileserver.KvstoreScanResponse.newBuilder().setStatus(0).build();

        idx = 0;
        endScan = false;

        initRacookie();

        creds_ = creds;
        fsRpcUtils_ = fsRpcUtils;
    }

    public Scanner(Common.FidMsg fidValue, long startKey, long endKey, boolean keysOnlyV,
                   Security.CredentialsMsg creds, FSRpcUtils fsRpcUtils) {
        type = Common.FSKeyType.LongKey;

        stLongKey = startKey;
        enLongKey = endKey;

        fid = fidValue;
        keysOnly = keysOnlyV;

        resp = Fileserver.KvstoreScanResponse.newBuilder().setStatus(0).build();

        idx = 0;
        endScan = false;

        initRacookie();

        creds_ = creds;
        fsRpcUtils_ = fsRpcUtils;
    }

    public Scanner(Common.FidMsg fidValue, ByteString startKey, ByteString endKey, boolean keysOnlyV,
                   Security.CredentialsMsg creds, FSRpcUtils fsRpcUtils) {
        type = Common.FSKeyType.VarKey;

        stVarKey = startKey;
        enVarKey = endKey;

        fid = fidValue;
        keysOnly = keysOnlyV;

        resp = Fileserver.KvstoreScanResponse.newBuilder().setStatus(0).build();

        idx = 0;
        endScan = false;

        initRacookie();

        creds_ = creds;
        fsRpcUtils_ = fsRpcUtils;
    }

    private void initRacookie() {
        racookie_ = Fileserver.BTreeRAParam.newBuilder().build();
    }

    private void setCookie(Fileserver.KvstoreScanResponse resp) {
        setStartKey(resp);
        setRacookie(resp);
    }

    private void setRacookie(Fileserver.KvstoreScanResponse resp) {
        if (resp.hasRacookie()) {
            racookie_ = Fileserver.BTreeRAParam.newBuilder(resp.getRacookie()).build();
        }
    }

    /**
     * Only the field for this scanner's key kind is updated; any kind other than uint or long is
     * treated as a var key.
     */
    private void setStartKey(Fileserver.KvstoreScanResponse resp) {
        if (type == Common.FSKeyType.UintKey) {
            stKey = resp.getCookie().getIntKey();
        } else if (type == Common.FSKeyType.LongKey) {
            stLongKey = resp.getCookie().getLongKey();
        } else {
            stVarKey = resp.getCookie().getVarKey();
        }
    }

    private Fileserver.KvStoreKey getStartKey() {
        Fileserver.KvStoreKey key;

        if (type == Common.FSKeyType.UintKey) {
            key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.UintKey).setIntKey(stKey).build();
        } else if (type == Common.FSKeyType.LongKey) {
            key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.LongKey).setLongKey(stLongKey).build();
        } else {
            key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.VarKey).setVarKey(stVarKey).build();
        }

        return key;
    }

    private Fileserver.KvStoreKey getLastKey() {
        Fileserver.KvStoreKey key;

        if (type == Common.FSKeyType.UintKey) {
            key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.UintKey).setIntKey(enKey).build();
        } else if (type == Common.FSKeyType.LongKey) {
            key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.LongKey).setLongKey(enLongKey).build();
        } else {
            key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.VarKey).setVarKey(enVarKey).build();
        }

        return key;
    }

    /**
     * Trace: a response with three entries and status 28 yields them on three calls while idx
     * moves from 0 to 3, and the fourth call sends a new request from the cookie's key. If that
     * response has two entries and status 0, they are returned in turn and the call after them
     * returns null.
     */
    public  Fileserver.KvMsg next() {

        if (idx >= resp.getKvMsgCount()) {
            if (endScan == true) {
                LOG.debug("End of scan for fid: {} keysOnly: {} idx: {} respCount: {}", Util.printFidMsg(fid), keysOnly,
                          idx, resp.getKvMsgCount());
                return null;
            }

            // The end key stays fixed across requests while the start key moves forward with each
            // cookie.
            Fileserver.KvStoreKey key = getStartKey();
            Fileserver.KvStoreKey lastKey = getLastKey();

            Fileserver.KvstoreScanRequest req = Fileserver.KvstoreScanRequest.newBuilder().setFid(fid).
                    setStartKey(key).setEndKey(lastKey).setKeysonly(keysOnly).setCreds(creds_).setRacookie(racookie_).
                    build();

            S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.kvStoreScan);
            int status = 0;

            //Send Rpc to Server
            try {
                status = fsRpcUtils_.SendRequestToCid(fid.getCid(), true,
                        Common.MapRProgramId.FileServerProgramId.getNumber(),
                        Fileserver.FSProg.KvstoreScanProc.getNumber(), req, getMsgStatus);
            } catch (Exception e) {
                status = -1;
                e.printStackTrace();
                LOG.warn("KvStore: Exception in Rpc to server for scan on Fid: {}", Util.printFidMsg(fid));
                // An RPC exception and a non-zero RPC status both surface as KvStoreException, not
                // as a null result.
                throw new KvStoreException("Exception in Rpc to server for kvstorescan", e);
            }

            //handle status
            if (status != 0) {
                LOG.warn("KvStore: Rpc to server failed for scan on Fid: {} status: {}", Util.printFidMsg(fid), status);
                throw new KvStoreException("Reply from server for kvstorescan is null.");
            }

            try {
                resp = (Fileserver.KvstoreScanResponse) getMsgStatus.GetMsg();

                // Statuses 116, 19 and 122 raise KvStoreStaleException, which the catch below
                // rethrows unwrapped.
                if (resp.getStatus() == 116 || resp.getStatus() == 19 ||
                        resp.getStatus() == 122) {
                    throw new KvStoreStaleException("Reply from server kvstorescan with status " + resp.getStatus());
                }

                // An empty batch returns null without setting endScan, so a later call sends the
                // same request again.
                if (resp.getKvMsgCount() == 0) {
                    LOG.debug("KvScan didn't return any msg, End of scan for fid: {} keysOnly: {}", Util.printFidMsg(fid),
                              keysOnly);
                    return null;
                } else if (resp.getStatus() == 28) {
                    // Only status 28 advances the start key and read-ahead cookie, and the scan
                    // continues after this batch.
                    setCookie(resp);
                } else {
                    endScan = true;
                    LOG.debug("Kv Indicates no more value after this for fid: {} keysOnly: {} idx: {} respCount: {}",
                        Util.printFidMsg(fid), keysOnly, idx, resp.getKvMsgCount());
                }
            } catch (KvStoreStaleException e) {
                throw e;
            } catch (KvStoreException e) {
                throw e;
            } catch (Exception e) {
                LOG.warn("Exception during Scan: " + e);
                e.printStackTrace();
                throw new KvStoreException("Exception during kvstore scan: ", e);
            }

            // idx is reset only after a new batch is stored, so entries of the old response are
            // never mixed in.
            idx = 0;
        }

        LOG.debug("Next yields successful value for fid: {} idx: {}", Util.printFidMsg(fid), idx);

        idx++;
        return resp.getKvMsg(idx - 1);
    }

    /**
     * Does nothing; the scanner only holds references in its fields.
     */
    public void close() {

    }
}

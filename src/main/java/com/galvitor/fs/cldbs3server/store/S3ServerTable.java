/*
 * Sets up the server's key-value store access and creates or opens KvStore tables on the file
 * server. init stores the cid and credentials, builds the FSRpcUtils shared with
 * S3ServerKvFactory, and then has S3BucketManager create and open its table, so init must run
 * before open or any table call. open checks a path with one path-walk RPC. createAndOpenTable
 * opens a table once and, when allowed to create, keeps creating it until the server accepts it or
 * returns a fatal status. Results are int statuses, with 0 for success.
 */
package com.galvitor.fs.cldbs3server.store;

import com.galvitor.baseutils.fsrpcutils.FSRpcUtils;
import com.galvitor.fs.cldbs3server.bucket.S3BucketManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3ServerTable {
    private static final Logger LOG = LogManager.getLogger(S3ServerTable.class);

    /* singleton */
    private static S3ServerTable s_instance = null;
    private int mvNCCid;
    private Security.CredentialsMsg s3ServerCreds;

    private FSRpcUtils fsRpcUtils;

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized S3ServerTable getInstance() {
        if (s_instance == null) {
            s_instance = new S3ServerTable();
        }
        return s_instance;
    }

    public void init(String clusterName, Security.CredentialsMsg creds, int mvCid)
        throws Exception {
        s3ServerCreds = creds;
        mvNCCid = mvCid;
        boolean create = true;
        fsRpcUtils = new FSRpcUtils(clusterName, creds, 8, Security.ServerKeyType.ServerKey, 40);
        // The factory is initialized before the bucket manager opens its table, so KvStore
        // instances the factory builds afterwards carry this cid, credentials and RPC helper.
        S3ServerKvFactory.getInstance().initialize(mvCid, creds, fsRpcUtils);
        S3BucketManager.getInstance().createAndOpenTable(create);
    }

    /**
     * Returns 0 only when the path starts with "/", the RPC and the response both report status 0,
     * the walk ends in WalkDone and the found entry has a valid key type. A relative path or a
     * failed walk or key-type check gives 22, an RPC exception gives -1, and other failures pass
     * the server's status through.
     */
    public int open(String path) {
        int status = 0;
        if (!path.startsWith("/")) {
            return 22;
        }
        Common.FidMsg fidMsg = Common.FidMsg.newBuilder().setCid(mvNCCid).setCinum(16).setUniq(2).
                build();

        Fileserver.PathWalkRequest req = Fileserver.PathWalkRequest.newBuilder().setCreds(s3ServerCreds).
                setParent(fidMsg).setPath(path).setNeedRespAttrs(true).build();

        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.pathWalk);
        //Send Rpc to Server
        LOG.debug("Issuing pathwalk to cid: {} for path: {}",  mvNCCid, path);

        try {
            status = fsRpcUtils.SendRequestToCid(mvNCCid, true,
                    Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.PathWalkProc.getNumber(), req, getMsgStatus);
        } catch (Exception e) {
            status = -1;
            LOG.warn("Exception in SendRequestToCid: ", e);
            e.printStackTrace();
        }

        //handle status
        if (status != 0) {
            LOG.debug("Path lookup request for path: {} failed with error: {} ", path, status);
            return status;
        }

        Fileserver.PathWalkResponse resp = (Fileserver.PathWalkResponse) getMsgStatus.GetMsg();

        status = resp.getStatus();

        if (status != 0) {
            LOG.debug("Path lookup request for path: {} returned error status : {} ", path, status);
            return status;
        }

        Fileserver.PathWalkStatus pwStatus = resp.getPstatus();

        if (pwStatus != Fileserver.PathWalkStatus.WalkDone) {
            LOG.warn("Reply from server kvstorelookup incorrect pwStatus: {} for path: {}", pwStatus, path);
            return 22;
        }

        Common.FSKeyType keyType = resp.getChildAttr().getKeyType();

        if (keyType == Common.FSKeyType.InvalidKey) {
            LOG.warn("Invalid key type for path: {} ", path);

            return 22;
        }

        return 0;
    }

    /* Creates and opens a KvStore table. Failures are rethrown when create is set (master)
       and only logged otherwise (slave).
    */
    public void createAndOpenTableBasedOnRole(String tableName, KvStore<?> table,
                                              int keyType, boolean create) throws Exception {
        // When create is false the exception is only logged, so the caller returns normally even
        // if the table was neither created nor opened.
        try {
            createAndOpenTable(tableName, table, keyType, create);
        } catch (Exception e) {
            if (create) {
                LOG.info("throwing exception on master " + e);
                throw e;
            } else {
                LOG.info("Ignoring exception on slave during creation/opening of a KvStore table "
                        + e);
            }
        }
    }

    /**
     * Status starts at 1, so the loop below runs unless the first open already succeeded. Trace
     * with create true: openTableNoRetry returns 2, create returns 17, which is ignored, open
     * returns 0 and the loop ends. With create false the loop makes a single open attempt and
     * throws on any non-zero status.
     */
    void createAndOpenTable(String tableName, KvStore<?> table, int kType, boolean create)
            throws Exception {
        int status = 1;

        // valueOf yields null for a number that matches no key type; that case is rejected
        // together with InvalidKey before any RPC.
        Common.FSKeyType keyType = Common.FSKeyType.valueOf(kType);

        if ((keyType == null) || (keyType == Common.FSKeyType.InvalidKey)) {
            throw new Exception("KvStore returned error " + kType + " Invalid key type");
        }

        if (create) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("KvStore createAndOpenTable: Creating table " + tableName);
            }
            try {
                // An open that returns 2 or throws falls through to the create loop instead of
                // failing.
                status = openTableNoRetry(tableName, table, kType);
                if (status == 0) {
                    return;
                }
            } catch(Exception e) {
                //ignore
            }
        }

        while (status != 0) {
            if (create) {
                status = table.create(tableName, keyType);
                if (status != 0) {
                    // Status 17 counts as success for the create step, so the code goes on to open
                    // the table.
                    if ((status == 17)) {
                        //ignore and proceed
                    } else if ((status == 19) ||
                               (status == 30)) {
                        throw new Exception(
                                "KvStore returned error " + status + " while trying to create a table");
                    } else {
                        LOG.info("Creation of KvStore table {} failed with status {}. Sleeping for 10 seconds and retrying",
                                tableName, status);
                        // An interrupt ends neither the wait nor the retry, so the loop only exits
                        // through an opened table or a thrown exception.
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                            // ignore the interrupt and proceed
                        }
                        continue;
                    }
                }
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("KvStore createAndOpenTable: Opening table " + tableName);
            }
            status = table.open(tableName);
            if (status != 0) {
                throw new Exception("KvStore returned error " + status +
                                        " while trying to open the table " + tableName);
            }
        }
    }

    // Opens the table once; any status other than 0 or 2 raises an exception
    public int openTableNoRetry(String tableName, KvStore<?> table, int keyType) throws Exception {
        LOG.debug("KvStore openTableNoRetry: Opening table {}", tableName);

        // The table's own open call does the work; a status of 2 is returned for the caller to
        // tell apart from 0.
        int status = table.open(tableName);
        if (status == 0 || status == 2) {
            return status;
        }

        throw new Exception("KvStore returned error " + status +
                " while trying to open table: " + tableName);
    }
}

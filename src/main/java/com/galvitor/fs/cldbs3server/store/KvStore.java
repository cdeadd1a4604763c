/*
 * Gives typed access to a remote key-value table stored as a node of a file-system namespace, with
 * each operation sent as one request through FSRpcUtils and its reply read from an
 * S3ServerGetMsgStatus. A caller first runs open, which resolves an absolute path to the table's
 * fid, key type and name, or create, which makes any missing parent directories and then the
 * table. Later calls read the kvFid_ set there, and key handling also needs the type that open
 * sets. createKey and getKeyFromKvStoreKey convert between T and wire keys by type and varKeyType.
 * open and create return status codes; the reads throw KvStoreException or KvStoreStaleException,
 * or return null, zero or false.
 */
package com.galvitor.fs.cldbs3server.store;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.BinaryString;
import com.galvitor.baseutils.fsrpcutils.FSRpcUtils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.KvStoreStaleException;
import com.galvitor.kvstore.KvTable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * T is the caller's key type and must match the table: Integer for UintKey, Long for LongKey, and
 * for VarKey either String or ByteString as chosen by varKeyType. createKey and the scanners cast
 * keys to these types, so a mismatch throws ClassCastException.
 */
public class KvStore<T> implements KvTable<T> {
    /**
     * Root of the name container, built once in the constructor. Its cid is the destination of
     * every request here except createKvStore, which goes to the parent directory's cid.
     */
    private Common.FidMsg ncFid_;
    /**
     * Fid of the opened or created table. open sets it on success and sets it to null only for a
     * relative path, so other failed opens leave the previous value. Every lookup, key query,
     * attribute read and scanner uses it.
     */
    private Common.FidMsg kvFid_;
    /**
     * Sent with each request. createDirectory and createKvStore also copy its uid and the first
     * entry of its gid list into the new node's attributes, so that list must not be empty.
     */
    private Security.CredentialsMsg creds_;
    // what type of keys are present in the KvStore.
    private Common.FSKeyType type;
    private FSRpcUtils fsRpcUtils_;
    /**
     * Last path component of the table, set by open and create through initTableName; getNBlocks
     * and getKvVersion also put it in their error messages.
     */
    private String tableName;
    /**
     * Class name that picks the VarKey representation. Only an exact match with ByteString's class
     * name selects raw bytes; any other value, including this String default, makes keys UTF-8
     * strings.
     */
    private String varKeyType = java.lang.String.class.getName();

    /**
     * Bounds used by getScanner(boolean) for full-table scans. The minimums are 1, so such a scan
     * covers keys 1 through Long.MAX_VALUE or Integer.MAX_VALUE.
     */
    private static final long MAX_LONG = Long.MAX_VALUE;
    private static final long MIN_LONG = 1;
    private static final int MAX_INT = Integer.MAX_VALUE;
    private static final int MIN_INT = 1;

    private static final Logger LOG = LogManager.getLogger(KvStore.class);

    private Common.FidMsg getNcFid() {
        return ncFid_;
    }

    /**
     * Cid of the name container. It is the destination of the path walks, mkdirs, lookups, key
     * queries and getattr requests sent here.
     */
    public int getNcCid() {
        return getNcFid().getCid();
    }

    public Common.FidMsg getKvFid() {
        return kvFid_;
    }

    private String getVarKeyType() { return varKeyType; }

    /**
     * Must be set before any VarKey key is built or read. createKey, parseToString,
     * getKeyFromKvStoreKey, parseKvStoreKey, printKey and getScanner read it on every call.
     */
    public void setVarKeyType(String type) { varKeyType = type; }

    /**
     * Only the name-container fid, credentials and RPC helper are set here. kvFid_, type and
     * tableName stay unset until open or create succeeds.
     */
    public KvStore(int cid, Security.CredentialsMsg creds, FSRpcUtils fsRpcUtils) {
        creds_ = creds;
        fsRpcUtils_ = fsRpcUtils;

        // Namecontainer is always CID:16:2
        ncFid_ = Common.FidMsg.newBuilder().setCid(cid).setCinum(16).setUniq(2).build();

    }

    /**
     * Appends the start time, the operation name and, when fid is given, cid:cinum:uniq to the
     * current thread's name, then returns the old name so the caller can restore it. For example,
     * worker becomes worker startTime=<time> op=PathWalkProc fid=5:16:2. A new SimpleDateFormat is
     * made on each call because that class keeps mutable state and must not be shared between
     * threads.
     */
    public static String setThreadName(Fileserver.FSProg prog, Common.FidMsg fid) {
        String origName = Thread.currentThread().getName();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        StringBuilder sb = new StringBuilder(origName).append(" startTime=").
                append(format.format(new Date())).append(" op=").append(prog.name());
        if (fid != null) {
            sb.append(" fid=").append(fid.getCid()).append(":").
                    append(fid.getCinum()).append(":").append(fid.getUniq());
        }
        Thread.currentThread().setName(sb.toString());
        return origName;
    }

    /**
     * Resolves an absolute path to a table with one PathWalk request from the name-container root.
     * Returns 0 on success; 22 for a relative path, a walk that did not finish or an InvalidKey
     * child; -1 if sending threw; or the transport or reply status otherwise. Only success updates
     * type, kvFid_ and tableName, and it updates all three together.
     */
    public int open(String path) {
        int status;

        // Cleared first so that any failed open leaves type as InvalidKey rather than the previous
        // table's key type.
        type = Common.FSKeyType.InvalidKey;
        // A relative path clears the kvstore fid and returns without sending any RPC.
        if (!path.startsWith("/")) {
            kvFid_ = null;
            return 22;
        }

        // The walk always starts at the name-container root, so path is resolved from its leading
        // slash.
        Common.FidMsg fidMsg = getNcFid();

        // needRespAttrs asks the server to return the child's attributes, which is where the key
        // type read below comes from.
        Fileserver.PathWalkRequest req = Fileserver.PathWalkRequest.newBuilder()
                .setCreds(creds_)
                .setParent(fidMsg)
                .setPath(path)
                .setNeedRespAttrs(true)
                .build();

        // Receives the decoded reply. Its message is read only after the send returned 0, and the
        // cast below must match the pathWalk message type given here.
        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.pathWalk);
        LOG.debug("Issuing pathwalk to cid: {} for path: {}", getNcCid(), path);
        status = 0;
        try {
            // The boolean and the program id pass to FSRpcUtils unchanged. A thrown exception is
            // logged and turned into status -1, so the caller still gets an int.
            status = fsRpcUtils_.SendRequestToCid(getNcCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.PathWalkProc.getNumber(), req, getMsgStatus);
        } catch (Exception e) {
            status = -1;
            LOG.warn("Exception in SendRequestToCid: ", e);
            e.printStackTrace();
        }
        if (status != 0) {
            LOG.debug("Path lookup request for path: {} failed with error: {} ", path, status);
            return status;
        }
        Fileserver.PathWalkResponse  resp = (Fileserver.PathWalkResponse)getMsgStatus.GetMsg();
        // A zero transport status only means the reply arrived; the server's own status inside the
        // reply is checked separately here.
        status = resp.getStatus();
        if (status != 0) {
            LOG.debug("Path lookup request for path: {} returned error status : {} ", path, status);
            return status;
        }

        Fileserver.PathWalkStatus pwStatus = resp.getPstatus();

        // Only a walk that reached the last component counts. A walk that stopped early, for any
        // reason, is reported as 22.
        if (pwStatus != Fileserver.PathWalkStatus.WalkDone) {
            LOG.warn("Reply from server kvstorelookup incorrect pwStatus: {} for path: {}", pwStatus, path);
            return 22;
        }

        // The key type comes from the child attributes. InvalidKey is rejected here, so after a
        // successful open type is never InvalidKey.
        Common.FSKeyType keyType = resp.getChildAttr().getKeyType();
        if (keyType == Common.FSKeyType.InvalidKey) {
            LOG.warn("Invalid key type for path: {} ", path);
            return 22;
        }

        this.type = keyType;
        kvFid_ = Common.FidMsg.newBuilder(resp.getChild()).build();
        // For example, "/vol/dir/tbl" gives tableName "tbl".
        tableName = initTableName(path);

        LOG.debug("Lookup for path: {} returned fid: {}", path, Util.printFidMsg(getKvFid()));
        return 0;
    }

    /**
     * Returns the text after the last slash, or unknown_tablename when there is none. "/a/tbl"
     * gives "tbl", while null, "tbl" with no slash and "/a/" ending in a slash all give
     * unknown_tablename.
     */
    private static String initTableName(String absoluteName) {
        if (absoluteName == null) {
            return "unknown_tablename";
        }
        int lastIndex = absoluteName.lastIndexOf('/');

        if (lastIndex == -1 || lastIndex == absoluteName.length() - 1) {
            // tableName missing
            return "unknown_tablename";
        }

        return absoluteName.substring(lastIndex + 1);
    }

    /**
     * Creates any missing parent directories and then the kvstore itself. On success kvFid_ and
     * the table name are set; type is still whatever the last open left.
     */
    public int create(String path, Common.FSKeyType keyType) {

        // Only absolute paths of at most 4096 characters are accepted; anything else returns 22
        // before any request is sent.
        if (!path.startsWith("/") || path.length() > 4096) {
            return 22;
        }

        // Drops one trailing slash so the last component is the table name: "/vol/tbl/" becomes
        // "/vol/tbl", while "/" is kept because its length is 1.
        if (path.length() > 1 && path.charAt(path.length() - 1) == '/' ) {
            path = path.substring(0, path.length() - 1);
        }

        // Find the last / and create all the components before that
        // then create the KV store with the last component as the KV table
        // name.
        int lastDirIdx = path.lastIndexOf('/');
        String intermediatePath = path.substring(0, lastDirIdx);
        String kvStoreName = path.substring(lastDirIdx + 1, path.length());
        LOG.info("create: Will create intermediate path {} and kvstore {}", intermediatePath, kvStoreName);

        int status;
        // Create all the intermediary directories and return the Fid of the intermediate directory.
        Common.FidMsg.Builder returnFidB = Common.FidMsg.newBuilder();
        // returnFidB is filled with the fid of the deepest directory of intermediatePath, whether
        // found or created, and is then used as the parent of the table.
        status = TraverseAndCreateDirs(getNcFid(), intermediatePath, returnFidB);
        if (status != 0) {
            LOG.warn("Unable to create intermediate path {} ", intermediatePath);
            return status;
        }
        Common.FidMsg.Builder kvFidB = Common.FidMsg.newBuilder();
        // Sent to the parent directory's cid; on success kvFidB holds the new table's fid.
        status = createKvStore(returnFidB.build(), kvStoreName, keyType, kvFidB);
        if (status != 0) {
            LOG.warn("Unable to create kvstore {} ", kvStoreName);
            return status;
        }
        // kvFid_ and tableName change only after both steps succeed, so a failure leaves the
        // previously opened table in place.
        this.kvFid_ = kvFidB.build();
        this.tableName = initTableName(path);
        LOG.info("Successfully created kvstore {} with Fid {}", path, Util.printFidMsg(this.kvFid_));
        return status;
    }

    /**
     * Sends one PathWalkPlus request for all components to learn how many already exist, then
     * makes the rest in order with one mkdir each. Returns 0 with returnFidB holding the deepest
     * directory's fid. Returns 22 for walks stopped at a symlink, volume link or container, or by
     * an error other than status 2; -1 if sending threw; or another failing status.
     */
    private int TraverseAndCreateDirs(Common.FidMsg ncRootFid, String path, Common.FidMsg.Builder returnFidB) {
        int status;
        Fileserver.PathWalkPlusRequest.Builder reqB = Fileserver.PathWalkPlusRequest.newBuilder()
                .setCreds(creds_)
                .setParent(ncRootFid);

        // The request's component list is kept and read again below to name the directories still
        // to be made.
        GetPathComponents(path, reqB);

        Fileserver.PathWalkPlusRequest req = reqB.build();
        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.pathWalkPlus);
        LOG.debug("Issuing pathwalk plus to cid: {} for path: {} ", getNcCid(), path);
        status = 0;
        try {
            status = fsRpcUtils_.SendRequestToCid(getNcCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.PathWalkPlusProc.getNumber(), req, getMsgStatus);
        } catch (Exception e) {
            status = -1;
            LOG.warn("Exception in SendRequestToCid: ", e);
            e.printStackTrace();
        }
        if (status != 0) {
            LOG.debug("Path lookup request for path: {} failed with error: {} ", path, status);
            return status;
        }
        Fileserver.PathWalkPlusResponse  resp = (Fileserver.PathWalkPlusResponse)getMsgStatus.GetMsg();
        status = resp.getStatus();
        // Status 2 passes along with 0, so a walk that ends partway can continue to the creation
        // loop.
        if (status != 0 && status != 2) {
            LOG.warn("Path lookup request for path: {} returned error status : {} pwStatus: {}", path, status, resp.getPstatus());
            return status;
        }

        Fileserver.PathWalkStatus pwStatus = resp.getPstatus();

        // The whole path exists. Its last result node becomes the parent, with its cid replaced by
        // the name container's cid, and nothing is created.
        if (pwStatus == Fileserver.PathWalkStatus.WalkDone) {
            Common.FidMsg lastFid = resp.getPresultList().get(resp.getPresultList().size() - 1).getNode();
            returnFidB.setCinum(lastFid.getCinum())
                      .setUniq(lastFid.getUniq())
                      .setCid(ncRootFid.getCid());
            LOG.info("Check This: cid: {} hasCid: {} cid: {}", ncRootFid.getCid(), returnFidB.hasCid(), returnFidB.getCid());

            LOG.info("create: Path: {} already exists, lastDir Fid: {}", path, Util.printFidMsg(returnFidB.build()));
            return 0;
        }
        else if (pwStatus == Fileserver.PathWalkStatus.WalkAbortedAtSymlink ||
                pwStatus == Fileserver.PathWalkStatus.WalkAbortedAtVolLink ||
                pwStatus == Fileserver.PathWalkStatus.WalkAbortedAtContainer ){
            LOG.warn("create: :Path {} hit Unexpected error {} ", path, pwStatus);
            return 22;
        }
        else if (pwStatus == Fileserver.PathWalkStatus.WalkAbortedOnError) {
            // Only status 2 goes on to create directories; any other error stops here. A pwStatus
            // not named in these branches also falls through to the creation loop.
            if (resp.getStatus() == 2) {
                // not found
            } else {
                LOG.warn("create: :Path {} hit error {} status {}", path, pwStatus, resp.getStatus());
                return 22;
            }

        }

        // Create the remaining directories, one level of path at a time,
        // each under the previously found or created parent.
        int resultSize = resp.getPresultList().size();
        int namesLeft = req.getPathComponentsList().size() - resultSize;
        Common.FidMsg parentFid;
        int err = 0;

        // With no existing component, the first new directory goes directly under the
        // name-container root.
        if (resultSize == 0) {
            parentFid = Common.FidMsg.newBuilder(ncRootFid).build();
        } else {
            Fileserver.PathWalkComponentResult lastComponent = resp.getPresultList().get(resp.getPresultList().size() - 1);
            // The node of the last existing component is copied with the name-container cid set on
            // it, as in the WalkDone branch.
            parentFid = Common.FidMsg.newBuilder(lastComponent.getNode()).setCid(ncRootFid.getCid()).build();
        }

        LOG.info("create: PathWalk Plus request ended half way, existing Components: {}, namesLeft:  {}  will start from fid: {}",
                resultSize, namesLeft, Util.printFidMsg(parentFid));
        // Nothing is left to create, so this returns 0 without writing to returnFidB.
        if (namesLeft == 0) {
            return err;
        }

       // Each created directory becomes the parent of the next. Status 17 is accepted like 0 and
       // err is reset, so a finished loop returns 0.
       for (int i = 0; i < namesLeft; i++) {
            String dirName = req.getPathComponentsList().get(resultSize + i);

            LOG.debug("create: creating {} in Fid: {} ", dirName, Util.printFidMsg(parentFid));
            err  = createDirectory(parentFid,dirName, returnFidB);
            if (err != 0 && err != 17) {
                LOG.warn("Failed to create Intermediate directory: {} in fid: {}", dirName, Util.printFidMsg(parentFid));
                return err;
            }
            // Snapshot of the fid that createDirectory just wrote into returnFidB.
            parentFid = Common.FidMsg.newBuilder(returnFidB.build()).build();
            err = 0;
            LOG.debug("create: Intermediate directory {} created with Fid {}", dirName, Util.printFidMsg(returnFidB.build()));
        }
       return err;
    }

    /**
     * Fills the request with the non-empty components of path, after clearing any components
     * already there. The split limit is one more than the slash count, which keeps trailing empty
     * pieces instead of dropping them; empty pieces are then skipped, so leading, trailing and
     * doubled slashes add nothing. For example, "/a//b" has 3 slashes and limit 4, splits into "",
     * "a", "", "b", and adds a and b.
     */
    private void GetPathComponents(String path, Fileserver.PathWalkPlusRequest.Builder reqB) {

        reqB.clearPathComponents();
        int maxComponents = 1;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                maxComponents += 1;
            }
        }
        String[] pathComponents = path.split("/", maxComponents);
        for (String component: pathComponents) {
            if (component.length() == 0) {
                continue;
            }
            LOG.info("Adding path component: {} ", component);
            reqB.addPathComponents(component);
        }
        return;
    }
    /**
     * Makes one directory called name under parentFid and writes the new child's fid into
     * returnFidB. Server status 17 counts as success, as does 0. Otherwise returns the failing
     * status, or -1 if sending threw.
     */
    private int createDirectory(Common.FidMsg parentFid,
                                String name, Common.FidMsg.Builder returnFidB) {
        // 496 written in octal is 0760. The owner uid and group come from creds_, the group being
        // the first gid in the list.
        Common.SetattrMsg sattr = Common.SetattrMsg.newBuilder()
                .setMode(496)
                .setUid(creds_.getUid())
                .setGid(creds_.getGidsList().get(0))
                .build();

        Fileserver.MkdirRequest req = Fileserver.MkdirRequest.newBuilder()
                .setCreds(creds_)
                .setName(name)
                .setNeedRespAttrs(true)
                .setParent(parentFid)
                .setSattr(sattr)
                .build();

        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.mkdir);
        int status = 0;
        try {
            // The mkdir goes to the name-container cid, whatever the parent's cid is.
            status = fsRpcUtils_.SendRequestToCid(getNcCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.MkdirProc.getNumber(), req, getMsgStatus);
        } catch (Exception e) {
            status = -1;
            LOG.warn("Exception in SendRequestToCid: ", e);
            e.printStackTrace();
        }
        if (status != 0) {
            LOG.warn("Directory {} creation failed under parentFid {} ", name, Util.printFidMsg(parentFid));
            return status;
        }
        Fileserver.MkdirResponse  resp = (Fileserver.MkdirResponse)getMsgStatus.GetMsg();
        status = resp.getStatus();
        if (status != 0 && status != 17) {
            LOG.warn("Directory {} creation failed under parentFid {} ", name, Util.printFidMsg(parentFid));
            return status;
        }

        LOG.warn("Directory {} creation successful its Fid {} ", name, Util.printFidMsg(resp.getChild()));

        Common.FidMsg dirFid = resp.getChild();
        // Copies cid, cinum and uniq from the reply's child, so the caller's builder holds the
        // directory just made.
        returnFidB.setCid(dirFid.getCid())
                  .setCinum(dirFid.getCinum())
                  .setUniq(dirFid.getUniq());

        return 0;
    }

    /**
     * Creates the table name under parentFid with the given key type in its attributes, and on
     * status 0 writes the new table's fid into returnFidB. Returns the send or reply status, with
     * -1 when sending threw.
     */
    private int createKvStore(Common.FidMsg parentFid,
                              String name, Common.FSKeyType keyType, Common.FidMsg.Builder returnFidB) {
        LOG.info("Check This: fid: {} hasCid: {} cid: {}", Util.printFidMsg(parentFid), parentFid.hasCid(), parentFid.getCid());

        // 0660 is a Java octal literal, 432 in decimal. setKeyType here fixes the key type the new
        // table is created with.
        Common.SetattrMsg sattr = Common.SetattrMsg.newBuilder()
                .setMode(0660)
                .setUid(creds_.getUid())
                .setGid(creds_.getGidsList().get(0))
                .setKeyType(keyType)
                .build();

        Fileserver.CreateKvstoreRequest req = Fileserver.CreateKvstoreRequest.newBuilder()
                .setCreds(creds_)
                .setName(name)
                .setParent(parentFid)
                .setSattr(sattr)
                .build();

        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.createKvStore);
        int status = -1;

        try {
            // Unlike the other requests in this class, this one is routed to the parent
            // directory's cid.
            status = fsRpcUtils_.SendRequestToCid(parentFid.getCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(), Fileserver.FSProg.CreateKvstoreProc.getNumber(), req, getMsgStatus);
        }
        catch (Exception e) {
            status = -1;
            LOG.warn("Exception in SendRequestToCid: ", e);
            e.printStackTrace();
        }
        if (status != 0) {
            LOG.warn("kvstore {} creation failed under parentFid {} ", name, Util.printFidMsg(parentFid));
            return status;
        }
        Fileserver.CreateKvstoreResponse  resp = (Fileserver.CreateKvstoreResponse)getMsgStatus.GetMsg();
        status = resp.getStatus();
        // Only 0 is accepted here. Status 17, which createDirectory tolerates for directories, is
        // returned as a failure.
        if (status != 0) {
            LOG.warn("kvstore {} creation failed under parentFid {} status {}", name, Util.printFidMsg(parentFid), status);
            return status;
        }

        Common.FidMsg kvFid = resp.getChild();
        returnFidB.setCid(kvFid.getCid())
                  .setCinum(kvFid.getCinum())
                  .setUniq(kvFid.getUniq());

        return status;
    }

    public void setType(int type) { return; }
    @Override
    public String getTableName() {
        return tableName;
    }

    public void close() {
        return;
    }

    /**
     * Builds the wire key from a T value according to type. UintKey and LongKey cast and unbox the
     * value, so a null throws NullPointerException and a wrong boxed type throws
     * ClassCastException. Every other type, InvalidKey included, is encoded as a VarKey, either
     * from a ByteString as given or from a String in UTF-8; for example, the String abc becomes
     * the three bytes 0x61 0x62 0x63.
     */
    private Fileserver.KvStoreKey createKey(T keyValue) {
        Fileserver.KvStoreKey key;

        if (type == Common.FSKeyType.UintKey) {
            key = Fileserver.KvStoreKey.newBuilder().setType(type).setIntKey((int) keyValue).build();
        }
        else if (type == Common.FSKeyType.LongKey) {
            key = Fileserver.KvStoreKey.newBuilder().setType(type).setLongKey((long) keyValue).build();
        }
        else {
            // VarKey
            if (getVarKeyType().equals(com.google.protobuf.ByteString.class.getName())) {
                key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.VarKey).
                        setVarKey((com.google.protobuf.ByteString)keyValue).build();
            } else {
                key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.VarKey).setVarKey(com.google.protobuf.ByteString.copyFromUtf8((String) keyValue)).build();
            }
        }
        return key;
    }

    /**
     * Renders a key for log messages only. ByteString VarKeys go through BinaryString.toStringHex,
     * string VarKeys are decoded as UTF-8, and any other type yields null, which the logger prints
     * as null.
     */
    private String parseToString(Fileserver.KvStoreKey key) {
        if (type == Common.FSKeyType.UintKey) {
            return Integer.toString(key.getIntKey());
        }
        else if (type == Common.FSKeyType.LongKey) {
            return Long.toString(key.getLongKey());
        }
        else if (type == Common.FSKeyType.VarKey) {
            if (getVarKeyType().equals(com.google.protobuf.ByteString.class.getName())) {
                return com.galvitor.baseutils.BinaryString.toStringHex(key.getVarKey().toByteArray());
            }
            else {
                return key.getVarKey().toStringUtf8();
            }
        }
        return null;
    }

    /**
     * Delegates with allowStaleRead set to false.
     */
    public byte[] lookup(T keyValue) {
        byte[] bufValue;
        Fileserver.KvStoreKey key = createKey(keyValue);
        bufValue = lookup(key, false);
        return bufValue;
    }

    /**
     * Encodes the key with createKey and passes allowStaleRead through to the request unchanged.
     */
    public byte[] lookup(T keyValue, boolean allowStaleRead) {
        byte[] bufValue;
        Fileserver.KvStoreKey key = createKey(keyValue);
        bufValue = lookup(key, allowStaleRead);
        return bufValue;
    }

    /**
     * Sends one KvstoreLookup for kvFid_ to the name-container cid. A thrown send or a nonzero
     * transport status raises KvStoreException. Reply status 116 or 19 raises
     * KvStoreStaleException and 122 raises KvStoreException; any other nonzero status returns
     * null, and 0 returns the stored value as a new byte array.
     */
    private byte[] lookup(Fileserver.KvStoreKey key, boolean allowStaleRead) {

        byte[] retValue = null;

        Common.FidMsg fid = getKvFid();

        Fileserver.KvstoreLookupRequest req = Fileserver.KvstoreLookupRequest.newBuilder()
                .setFid(fid)
                .setKey(key)
                .setCreds(creds_)
                .setAllowStaleRead(allowStaleRead)
                .build();

        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.kvStoreLookup);
        int status = 0;

        try {
            status = fsRpcUtils_.SendRequestToCid(getNcCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.KvstoreLookupProc.getNumber(), req, getMsgStatus);
        }
        catch (Exception e) {
            status = -1;
            LOG.warn("Error in send of  lookup on Fid: {}:{} Key: {}",fid.getCinum(), fid.getUniq(), parseToString(key));
            throw new KvStoreException("Error in send of kvstorelookup ");
        }
        if (status != 0) {
            LOG.warn("Error in send of lookup on Fid: {}:{} Key: {} status: {}",
                    fid.getCinum(), fid.getUniq(), parseToString(key), status);
            throw new KvStoreException("Error status in send of kvstorelookup ");
        }

        // The status checks throw inside this try, so the catches decide what leaves. A
        // KvStoreException is rethrown as it is; anything else, including a failed cast of the
        // reply, is wrapped in a new KvStoreException with it as the cause.
        try {
            Fileserver.KvstoreLookupResponse  resp = (Fileserver.KvstoreLookupResponse)getMsgStatus.GetMsg();

            // statuses 116 and 19 are reported as a KvStoreStaleException
            if (resp.getStatus() == 116 || resp.getStatus() == 19) {
                throw new KvStoreStaleException("Reply from server kvstorelookup with status " + resp.getStatus());
            }
            // status 122 is reported as a KvStoreException
            else if (resp.getStatus() == 122) {
                throw new KvStoreException("Reply from server kvstorelookup with status " + resp.getStatus());
            }
            else if (resp.getStatus() != 0) {
                return null;
            }
            retValue = resp.getValue().toByteArray();
            return retValue;
        }
        catch (KvStoreException kex) {
            // rethrow kvstoreexceptions
            throw kex;
        }
        catch (Exception e) {
            throw new KvStoreException("Exception during kvstore lookup: ", e);
        }
    }

    /**
     * Returns the entry just left of key only when the reply has hasLeftEod set, leftEod false and
     * hasLeftKV set. Otherwise it returns null, including when lookupNear returns null for a
     * nonzero status. Exceptions from lookupNear are not caught here.
     */
    public Fileserver.KvMsg getLeftNearValue(T key) {
        Fileserver.KvstoreLookupNearResponse resp = lookupNear(key);
        if (resp == null) {
            return null;
        }

        if (!resp.getLeftEod() && resp.hasLeftEod() && resp.hasLeftKV() ) {
            return resp.getLeftKV();
        }
        else {
            return null;
        }
    }

    /**
     * Mirror of getLeftNearValue for the right neighbour, using the rightEod and rightKV fields
     * and sending its own lookupNear request.
     */
    public Fileserver.KvMsg getRightNearValue(T key) {
        Fileserver.KvstoreLookupNearResponse resp = lookupNear(key);
        if (resp == null) {
            return null;
        }

        if (!resp.getRightEod() && resp.hasRightEod() && resp.hasRightKV()) {
            return resp.getRightKV();
        }
        else {
            return null;
        }
    }
    // Find the neighbors of keyvalue in the kv store.
    public Fileserver.KvstoreLookupNearResponse lookupNear(T key) throws KvStoreException {

        Common.FidMsg fid = getKvFid();
        Fileserver.KvStoreKey kvStoreKey = createKey(key);

        Fileserver.KvstoreLookupNearRequest req = Fileserver.KvstoreLookupNearRequest.newBuilder()
                .setFid(fid)
                .setKey(kvStoreKey)
                .setCreds(creds_)
                .build();

        S3ServerGetMsgStatus getMsgStatus =
                new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.kvStoreLookupNear);
        int status = 0;

        try {
            status = fsRpcUtils_.SendRequestToCid(getNcCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.KvstoreLookupNearProc.getNumber(), req, getMsgStatus);
        }
        catch (Exception e) {
            status = -1;
            LOG.warn("Error in send of  lookupNear on Fid: {}:{} Key: {}",fid.getCinum(), fid.getUniq(), parseToString(kvStoreKey));
            throw new KvStoreException("Error in send of kvstoreLookupNear ");
        }
        if (status != 0) {
            LOG.warn("Error in send of lookupNear on Fid: {}:{} Key: {} status: {}",
                    fid.getCinum(), fid.getUniq(), parseToString(kvStoreKey), status);
            throw new KvStoreException("Error status in send of kvstoreLookupNear ");
        }

        try {
            Fileserver.KvstoreLookupNearResponse resp =
                (Fileserver.KvstoreLookupNearResponse)getMsgStatus.GetMsg();

            // statuses 116 and 19 are reported as a KvStoreStaleException
            if (resp.getStatus() == 116 || resp.getStatus() == 19) {
                throw new KvStoreStaleException("KvstoreLookupNearResponse Status: " + resp.getStatus());
            }
            else if (resp.getStatus() == 122) {
                throw new KvStoreException("KvstoreLookupNearResponse Status: " + resp.getStatus());
            }
            else if (resp.getStatus() != 0) {
                return null;
            }

            return resp;
        }
        catch (KvStoreException kex) {
            throw kex;
        }
        catch (Exception e) {
            throw new KvStoreException("Exception in KvStore LookupNear: ", e);
        }
    }
    /**
     * Asks for the smallest key with GetSmallestKey. Here 122 joins 116 and 19 in raising
     * KvStoreStaleException, unlike lookup. Other nonzero statuses return null, and status 0
     * returns the key message as the server sent it.
     */
    public Fileserver.KvStoreKey getMinKey() {
        Common.FidMsg fid = getKvFid();

        Fileserver.KvstoreGetKeyRequest req = Fileserver.KvstoreGetKeyRequest.newBuilder()
                .setFid(fid)
                .setOp(Fileserver.KvstoreGetKeyRequest.GetKeyOp.GetSmallestKey)
                .setCreds(creds_)
                .build();
        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.kvStoreGetKey);
        int status = 0;
        try {
            status = fsRpcUtils_.SendRequestToCid(getNcCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.KvstoreGetKeyProc.getNumber(), req, getMsgStatus);
        }
        catch (Exception e) {
            status = -1;
            LOG.warn("Error in send of KvstoreGetKeyProc(Min) on Fid: {}",Util.printFidMsg(fid));
            throw new KvStoreException("Error in send KvstoreGetKeyProc(Min)");
        }
        if (status != 0) {
            LOG.warn("Error in send of KvstoreGetKeyProc(Min) on Fid: {} status: {}",
                    Util.printFidMsg(fid), status);
            throw new KvStoreException("Error status in send of KvstoreGetKeyProc(Min)");
        }

        try {
            Fileserver.KvstoreGetKeyResponse resp =
                (Fileserver.KvstoreGetKeyResponse)getMsgStatus.GetMsg();

            // statuses 116, 19 and 122 are reported as a KvStoreStaleException
            if (resp.getStatus() == 116 || resp.getStatus() == 19 ||
                resp.getStatus() == 122) {
                throw new KvStoreStaleException("KvstoreGetKeyResponse(Min) Status: " + resp.getStatus());
            }
            else if (resp.getStatus() != 0) {
                return null;
            }

            return resp.getKey();
        }
        catch (KvStoreException kex) {
            throw kex;
        }
        catch (Exception e) {
            throw new KvStoreException("Exception in KvStore KvstoreGetKeyResponse(Min): ", e);
        }
    }

    /**
     * Same as getMinKey but with GetLargestKey, so it returns the largest key or null.
     */
    @Override
    public Fileserver.KvStoreKey getMaxKey() {
        Common.FidMsg fid = getKvFid();

        Fileserver.KvstoreGetKeyRequest req = Fileserver.KvstoreGetKeyRequest.newBuilder()
                .setFid(fid)
                .setOp(Fileserver.KvstoreGetKeyRequest.GetKeyOp.GetLargestKey)
                .setCreds(creds_)
                .build();
        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.kvStoreGetKey);
        int status = 0;
        try {
            status = fsRpcUtils_.SendRequestToCid(getNcCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.KvstoreGetKeyProc.getNumber(), req, getMsgStatus);
        }
        catch (Exception e) {
            status = -1;
            LOG.warn("Error in send of KvstoreGetKeyProc(Max) on Fid: {}",Util.printFidMsg(fid));
            throw new KvStoreException("Error in send KvstoreGetKeyProc(Max)");
        }
        if (status != 0) {
            LOG.warn("Error in send of KvstoreGetKeyProc(Max) on Fid: {} status: {}",
                    Util.printFidMsg(fid), status);
            throw new KvStoreException("Error status in send of KvstoreGetKeyProc(Max)");
        }

        try {
            Fileserver.KvstoreGetKeyResponse resp =
                (Fileserver.KvstoreGetKeyResponse)getMsgStatus.GetMsg();

            // statuses 116, 19 and 122 are reported as a KvStoreStaleException
            if (resp.getStatus() == 116 || resp.getStatus() == 19 ||
                resp.getStatus() == 122) {
                throw new KvStoreStaleException("KvstoreGetKeyResponse(Max) Status: " + resp.getStatus());
            }
            else if (resp.getStatus() != 0) {
                return null;
            }

            return resp.getKey();
        }
        catch (KvStoreException kex) {
            throw kex;
        }
        catch (Exception e) {
            throw new KvStoreException("Exception in KvStore KvstoreGetKeyResponse(Max): ", e);
        }
    }

    /**
     * Asks for the number of keys with GetKeyCnt. A nonzero status other than 116, 19 or 122
     * returns 0, the same value as an empty table, so a result of 0 alone does not show that the
     * query succeeded.
     */
    public int getKeyCnt() {
        Common.FidMsg fid = getKvFid();

        Fileserver.KvstoreGetKeyRequest req = Fileserver.KvstoreGetKeyRequest.newBuilder()
                .setFid(fid)
                .setOp(Fileserver.KvstoreGetKeyRequest.GetKeyOp.GetKeyCnt)
                .setCreds(creds_)
                .build();
        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.kvStoreGetKey);
        int status = 0;
        try {
            status = fsRpcUtils_.SendRequestToCid(getNcCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.KvstoreGetKeyProc.getNumber(), req, getMsgStatus);
        }
        catch (Exception e) {
            status = -1;
            LOG.warn("Error in send of KvstoreGetKeyProc(Cnt) on Fid: {}",Util.printFidMsg(fid));
            throw new KvStoreException("Error in send KvstoreGetKeyProc(Cnt)");
        }
        if (status != 0) {
            LOG.warn("Error in send of KvstoreGetKeyProc(Cnt) on Fid: {} status: {}",
                    Util.printFidMsg(fid), status);
            throw new KvStoreException("Error status in send of KvstoreGetKeyProc(Cnt)");
        }

        try {
            Fileserver.KvstoreGetKeyResponse resp =
                (Fileserver.KvstoreGetKeyResponse)getMsgStatus.GetMsg();

            // statuses 116, 19 and 122 are reported as a KvStoreStaleException
            if (resp.getStatus() == 116 || resp.getStatus() == 19 ||
                resp.getStatus() == 122) {
                throw new KvStoreStaleException("KvstoreGetKeyResponse(Cnt) Status: " + resp.getStatus());
            }
            else if (resp.getStatus() != 0) {
                return 0;
            }

            return resp.getKeycnt();
        }
        catch (KvStoreException kex) {
            throw kex;
        }
        catch (Exception e) {
            throw new KvStoreException("Exception in KvStore KvstoreGetKeyResponse(Cnt): ", e);
        }
    }

    /**
     * Reads nblocks from a Getattr on kvFid_. Unlike the key queries, every nonzero status throws:
     * 116, 19 and 122 as KvStoreStaleException, and any other as KvStoreException.
     */
    public long getNBlocks() {
        long nBlocks = 0;
        Common.FidMsg fid = getKvFid();

        Fileserver.GetattrRequest req = Fileserver.GetattrRequest.newBuilder()
                .setNode(fid)
                .setCreds(creds_)
                .build();
        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(
                S3ServerGetMsgStatus.MsgType.getAttr);
        int status = 0;
        try {
            status = fsRpcUtils_.SendRequestToCid(getNcCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.GetattrProc.getNumber(), req, getMsgStatus);
        }
        catch (Exception e) {
            status = -1;
            LOG.warn("Error in send of GetattrProc on Fid: {}",Util.printFidMsg(fid));
            throw new KvStoreException("Error in send GetattrProc");
        }
        if (status != 0) {
            LOG.warn("Error in send of GetattrProc on Fid: {} status: {}",
                    Util.printFidMsg(fid), status);
            throw new KvStoreException("Error status in send of GetattrProc");
        }

        try {
            Fileserver.GetattrResponse resp =
                (Fileserver.GetattrResponse)getMsgStatus.GetMsg();

            // statuses 116, 19 and 122 are reported as a KvStoreStaleException
            if (resp.getStatus() == 116 || resp.getStatus() == 19 ||
                resp.getStatus() == 122) {
                throw new KvStoreStaleException("GetattrProc Status: " + resp.getStatus());
            }
            if (resp.getStatus() != 0) {
                throw new KvStoreException("Reply from server getNBlocks with status " + resp.getStatus());
            }
            else {
                nBlocks = resp.getAttr().getNblocks();
                return nBlocks;
            }
        } catch (KvStoreException kex) {
            throw kex;
        } catch (Exception e) {
            e.printStackTrace();
            LOG.warn("Exception during kvstore getNBlocks: ", e);
            throw new KvStoreException("Unable to obtain number of blocks for table: "  + tableName, e);
        }
    }

    /**
     * Sends the same Getattr request as getNBlocks and returns the version attribute, with the
     * same status handling. Each call sends a fresh request.
     */
    public long getKvVersion() {
        long version = 0;
        Common.FidMsg fid = getKvFid();

        Fileserver.GetattrRequest req = Fileserver.GetattrRequest.newBuilder()
                .setNode(fid)
                .setCreds(creds_)
                .build();
        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(
                S3ServerGetMsgStatus.MsgType.getAttr);
        int status = 0;
        try {
            status = fsRpcUtils_.SendRequestToCid(getNcCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.GetattrProc.getNumber(), req, getMsgStatus);
        }
        catch (Exception e) {
            status = -1;
            LOG.warn("Error in send of GetattrProc on Fid: {} ",Util.printFidMsg(fid));
            throw new KvStoreException("Error in send GetattrProc");
        }
        if (status != 0) {
            LOG.warn("Error in send of GetattrProc on Fid: {} status: {}",
                    Util.printFidMsg(fid), status);
            throw new KvStoreException("Error status in send of GetattrProc");
        }

        try {
            Fileserver.GetattrResponse resp =
                (Fileserver.GetattrResponse)getMsgStatus.GetMsg();

            // statuses 116, 19 and 122 are reported as a KvStoreStaleException
            if (resp.getStatus() == 116 || resp.getStatus() == 19 ||
                resp.getStatus() == 122) {
                throw new KvStoreStaleException("GetattrProc Status: " + resp.getStatus());
            }
            if (resp.getStatus() != 0) {
                throw new KvStoreException("Reply from server getkvVersion with status " + resp.getStatus());
            }
            else {
                version = resp.getAttr().getVersion();
                return version;
            }
        } catch (KvStoreException kex) {
            throw kex;
        } catch (Exception e) {
            e.printStackTrace();
            LOG.warn("Exception during kvstore getKvVersion: ", e);
            throw new KvStoreException("Unable to obtain version for table: "  + tableName, e);
        }
    }

    /**
     * Sends its own KvstoreLookup instead of calling lookup, and leaves allowStaleRead unset.
     * Returns true only for status 0; 116, 19 and 122 raise KvStoreStaleException, and any other
     * nonzero status returns false. An exception from the send is kept as the cause of the
     * KvStoreException.
     */
    public boolean exists(T keyValue) {
        boolean retValue = false;
        Fileserver.KvStoreKey key = createKey(keyValue);

        Common.FidMsg fid = getKvFid();

        Fileserver.KvstoreLookupRequest req = Fileserver.KvstoreLookupRequest.newBuilder()
                .setFid(fid)
                .setKey(key)
                .setCreds(creds_)
                .build();

        S3ServerGetMsgStatus getMsgStatus = new S3ServerGetMsgStatus(S3ServerGetMsgStatus.MsgType.kvStoreLookup);
        int status = 0;

        try {
            status = fsRpcUtils_.SendRequestToCid(getNcCid(), true, Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.KvstoreLookupProc.getNumber(), req, getMsgStatus);
        }
        catch (Exception e) {
            status = -1;
            LOG.warn("Exception in send of exists for: {} Key: {}",Util.printFidMsg(fid), parseToString(key));
            throw new KvStoreException("Error in send of exists", e);
        }
        if (status != 0) {
            LOG.warn("Error  in send of exists for: {} Key: {} status: {}",
                    Util.printFidMsg(fid), parseToString(key), status);
            throw new KvStoreException("Error status in send of exists");
        }

        try {
            Fileserver.KvstoreLookupResponse resp = (Fileserver.KvstoreLookupResponse)getMsgStatus.GetMsg();

            // statuses 116, 19 and 122 are reported as a KvStoreStaleException
            if (resp.getStatus() == 116 || resp.getStatus() == 19 ||
                resp.getStatus() == 122) {
                throw new KvStoreStaleException("Reply from server kvstorelookup for exists" +
                        "with status " + resp.getStatus());
            }
            if (resp.getStatus() == 0) retValue = true;
            else retValue = false;
            return retValue;
        }
        catch (KvStoreException kex) {
            throw kex;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new KvStoreException("Exception during kvstore lookup for exists: ", e);
        }
    }

    /**
     * Inverse of createKey: returns an Integer, Long, ByteString or UTF-8 String according to type
     * and varKeyType, or null for any other type. The casts to T are unchecked because of erasure,
     * so a T that does not match surfaces as ClassCastException where the caller uses the value,
     * not here.
     */
    @SuppressWarnings("unchecked")
    public T getKeyFromKvStoreKey(Fileserver.KvStoreKey key) {
        try {
            switch (type) {
                case UintKey:
                    return (T) Integer.class.cast(key.getIntKey());
                case LongKey:
                    return (T) Long.class.cast(key.getLongKey());
                case VarKey:
                    if (getVarKeyType().equals(ByteString.class.getName())) {
                        return (T) ByteString.class.cast(key.getVarKey());
                    }
                    return (T) key.getVarKey().toStringUtf8();
                default:
                    return null;
            }
        } catch (ClassCastException ex){
            return null;
        }
    }

    /**
     * Parses text into a key of the table's type. "42" becomes intKey 42 for UintKey or longKey 42
     * for LongKey, and a non-numeric string throws NumberFormatException from the parse. String
     * VarKeys take the text as UTF-8; ByteString VarKeys throw KvStoreException, and any other
     * type returns null.
     */
    public Fileserver.KvStoreKey parseKvStoreKey(String keyString) {
        Fileserver.KvStoreKey key;
        if (type == Common.FSKeyType.UintKey) {
            key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.UintKey).setIntKey(Integer.parseInt(keyString)).build();
        }
        else if (type == Common.FSKeyType.LongKey) {
            key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.LongKey).setLongKey(Long.parseLong(keyString)).build();
        }
        else if (type == Common.FSKeyType.VarKey) {
            if (getVarKeyType().equals(com.google.protobuf.ByteString.class.getName())) {
                // This function should not be called for ByteString
                LOG.warn("parseKvStoreKey should not be called for ByteString VarKey for fid: {}", Util.printFidMsg(kvFid_));
                throw new KvStoreException("parseKvStoreKey for ByteString varkey null");
            } else {
                key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.VarKey).setVarKey(com.google.protobuf.ByteString.copyFromUtf8(keyString)).build();
            }
        }
        else {
            return null;
        }
        return key;
    }

    /**
     * Writes the key to standard output in the same form parseToString uses, and prints nothing
     * for a type other than the three handled.
     */
    public void printKey(Fileserver.KvStoreKey key) {
        if (type == Common.FSKeyType.UintKey) {
            System.out.println(key.getIntKey());
        }
        else if (type == Common.FSKeyType.LongKey) {
            System.out.println(key.getLongKey());
        }
        else if (type == Common.FSKeyType.VarKey) {
            if (getVarKeyType().equals(com.google.protobuf.ByteString.class.getName())) {
                System.out.println(com.galvitor.baseutils.BinaryString.toStringHex(key.getVarKey().toByteArray()));
            }
            else {
                System.out.println(key.getVarKey().toStringUtf8());
            }
        }
        return;
    }

    /**
     * Builds a scanner from two key messages, reading intKey, longKey or, for every other type,
     * varKey from each. Both keys must be non-null and of the table's type, since an unset field
     * reads as its protobuf default.
     */
    public Scanner getScanner(Fileserver.KvStoreKey startKey, Fileserver.KvStoreKey endKey, boolean keysOnly) {
        Scanner scanner;
        if (type == Common.FSKeyType.UintKey) {
            scanner = new Scanner(kvFid_, startKey.getIntKey(), endKey.getIntKey(), keysOnly, creds_, fsRpcUtils_);
        }
        else if (type == Common.FSKeyType.LongKey) {
            scanner = new Scanner(kvFid_, startKey.getLongKey(), endKey.getLongKey(), keysOnly, creds_, fsRpcUtils_);
        }
        else {
            scanner = new Scanner(kvFid_, startKey.getVarKey(), endKey.getVarKey(), keysOnly, creds_, fsRpcUtils_);
        }
        return scanner;
    }

    /**
     * Typed variant of the scanner builder. UintKey and LongKey unbox the bounds, ByteString
     * VarKeys are passed as given, and String VarKeys are encoded as UTF-8 first.
     */
    @Override
    public Scanner getScanner(T startKey, T endKey, boolean keysOnly) {
        Scanner scanner;
        if (type == Common.FSKeyType.UintKey) {
            scanner = new Scanner(kvFid_, (int)startKey, (int)endKey, keysOnly, creds_, fsRpcUtils_);
        }
        else if (type == Common.FSKeyType.LongKey) {
            scanner = new Scanner(kvFid_, (long)startKey, (long)endKey, keysOnly, creds_, fsRpcUtils_);
        }
        else if (getVarKeyType().equals(ByteString.class.getName())) {
            com.google.protobuf.ByteString stKey = (ByteString)startKey;
            com.google.protobuf.ByteString enKey = (ByteString)endKey;
            scanner = new Scanner(kvFid_, stKey, enKey, keysOnly, creds_, fsRpcUtils_);
        }
        else {
            com.google.protobuf.ByteString stKey = com.google.protobuf.ByteString.copyFromUtf8((String)startKey);
            com.google.protobuf.ByteString enKey = com.google.protobuf.ByteString.copyFromUtf8((String)endKey);
            scanner = new Scanner(kvFid_, stKey, enKey, keysOnly, creds_, fsRpcUtils_);
        }
        return scanner;
    }

    /**
     * Scans from startKey to the largest int or long. VarKey tables have no such upper bound here,
     * so they get a KvStoreException.
     */
    @Override
    public Scanner getScanner(T startKey, boolean keysOnly) {
        Scanner scanner = null;
        if (type == Common.FSKeyType.UintKey) {
            scanner = new Scanner(kvFid_, (int)startKey, Integer.MAX_VALUE, keysOnly, creds_, fsRpcUtils_);
        }
        else if (type == Common.FSKeyType.LongKey) {
            scanner = new Scanner(kvFid_, (long)startKey, Long.MAX_VALUE, keysOnly, creds_, fsRpcUtils_);
        }
        else {
            LOG.warn("getScanner without endKey should not be called for varKey for fid: {}", Util.printFidMsg(kvFid_));
            throw new KvStoreException("Scanner for varkey null");
        }
        return scanner;
    }
    /**
     * Full-table scan. UintKey and LongKey run from 1 to their maximum, String VarKeys run from
     * the empty string to the single byte 0xFF, and ByteString VarKeys throw KvStoreException.
     */
    @Override
    public Scanner getScanner(boolean keysOnly) {
        Scanner scanner = null;

        if (type == Common.FSKeyType.UintKey) {
            scanner = new Scanner(kvFid_, MIN_INT, MAX_INT, keysOnly, creds_, fsRpcUtils_);
        }
        else if (type == Common.FSKeyType.LongKey) {
            scanner = new Scanner(kvFid_, MIN_LONG, MAX_LONG, keysOnly, creds_, fsRpcUtils_);
        }
        else {
            if (getVarKeyType().equals(ByteString.class.getName())) {
                // This function should not be called for ByteString VarKey for fid
                LOG.warn("getScanner without range should not be called for ByteString VarKey for fid: {}", Util.printFidMsg(kvFid_));
                throw new KvStoreException("Scanner for ByteString varkey null");
            } else {
                // The empty start key sorts before every other key, so the scan begins at the
                // table's first string key.
                com.google.protobuf.ByteString stKey
                        = com.google.protobuf.ByteString.copyFromUtf8("");
                // The end key is inclusive and keys compare as unsigned bytes; 0xFF never occurs
                // in UTF-8, so this end sorts after every string key.
                com.google.protobuf.ByteString enKey
                        = com.google.protobuf.ByteString.copyFrom(new byte[] {(byte) 0xFF});
                scanner = new Scanner(kvFid_, stKey, enKey, keysOnly, creds_, fsRpcUtils_);
            }
        }
        return scanner;
    }
}

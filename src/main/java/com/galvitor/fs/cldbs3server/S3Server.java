/*
 * Runs the S3 server's RPC program as one shared instance per process. createInstance builds it,
 * exports it to the RPC instances and starts initialization as master or slave; later calls retry
 * initialization until the state reaches S3_SERVER_MASTER or S3_SERVER_SLAVE, or re-initialize
 * after a role change. Each incoming call goes through requestArrived, which fills the thread's
 * audit record with the peer address, rejects calls while the S3 feature is off, answers slaves
 * and initializing masters with a status-only reply, and routes by procedure id to a per-family
 * process method. Those methods parse the request and call a handler, which usually checks the
 * caller against the cluster owner and wraps the manager call in accountMgr.canProcessRequest and
 * requestProcessed. They then audit the status and send the reply; parse failures and unexpected
 * exceptions reject the call.
 */
package com.galvitor.fs.cldbs3server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.S3ServerAuditRecordLogger;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpPort;
import com.galvitor.baseutils.s3serverutils.S3ServerRpcCommonUtils;
import com.galvitor.baseutils.sso.JwtValidator;
import com.galvitor.baseutils.sso.SsoManager;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.tedutils.TedServer.EventType;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.threadpool.HealthCheckMonitor;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.TedActionRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.TedActionResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumePropertiesLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumePropertiesLookupResponse;
import com.galvitor.fs.cldbs3server.S3ServerConfiguration.S3ServerState;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.cldbs3server.bucket.S3BucketManager;
import com.galvitor.fs.cldbs3server.creds.S3CredsManager;
import com.galvitor.fs.cldbs3server.group.S3GroupManager;
import com.galvitor.fs.cldbs3server.policy.S3PolicyManager;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.cldbs3server.store.S3ServerTable;
import com.galvitor.fs.cldbs3server.user.S3UserManager;
import com.galvitor.fs.proto.CLDBS3ServerProto.*;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.MapRClusterS3Defaults;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.security.MaprSecurityException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The RPC layer delivers calls through requestArrived as an RpcProgram and asks getThreadPool, as
 * a ThreadPoolFinder, which pool runs each call. HealthCheckMonitor is pointed at this object
 * through the HealthCheck interface, and healthCheck here does no work.
 */
public class S3Server implements RpcProgram, ThreadPoolFinder, HealthCheck{
    private static final Logger LOG = LogManager.getLogger(S3Server.class);

    /**
     * Assigned in instantiateS3Server before updateRpcInstances exports the program, so calls
     * routed through that export find the pools already set up when getThreadPool is asked for
     * one.
     */
    private S3ServerThreadPools cldbS3ServerThreadPools;
    private HealthCheckMonitor healthMonitor = null;
    /**
     * The root container of this volume must be reachable before initialization can go on, and its
     * container id is passed to the table store's init.
     */
    private final String globalVolumeName = "mapr.s3.server";
    /**
     * Only checked for reachability during initialization; its container info is not used beyond
     * that check.
     */
    private final String auditVolumeName = "mapr.s3.audit";

    /**
     * The single shared instance; both createInstance and getInstance are static synchronized, so
     * they read and write it under the class lock. It stays null until the first createInstance
     * call.
     */
    private static S3Server cldbS3Server;
    /**
     * Holds the server state, the feature and audit flags and the limits; getState, setState and
     * the mode checks all read this one configuration object.
     */
    private S3ServerConfiguration cldbS3ServerConf = S3ServerConfiguration.getInstance();
    /**
     * Static, taken from the builder once in instantiateS3Server, and sent as the credentials of
     * every CLDB lookup this class issues, including volume, container and volume-properties
     * lookups.
     */
    private static CredentialsMsg serverCreds;
    /**
     * Counts failed initialization attempts and only goes up. While it is 0 the start message is
     * logged at info; after that, attempts add to the failure text instead.
     */
    private static int initLogThrottleCount = 0;
    /**
     * A failure warning is logged only when the failure count is a multiple of this limit. With
     * 20, the 1st, 21st and 41st failures are logged and the ones between stay quiet.
     */
    private static int initLogThrottleLimit = 20;
    /**
     * Non-null only when the builder enabled ted. isTedEnabled and processS3TedAction both test it
     * before using any ted event state.
     */
    private TedServer tedServer = null;

    /**
     * Set on every successful pass of initializeS3Server, for both master and slave roles.
     */
    private S3ServerTable tableStore;
    /**
     * Static and, like tableStore, initialized for both roles.
     */
    private static S3ServerDbStore dbStore;
    /**
     * This and the other managers below are assigned only when initializing as master.
     * checkS3ServerMode answers slave requests before any handler reaches them.
     */
    private S3BucketManager bktManager;
    private S3DomainManager s3DomainManager;
    private S3AccountManager accountMgr;
    private S3UserManager userMgr;
    private S3CredsManager credsMgr;
    private S3GroupManager groupMgr;
    private S3PolicyManager policyMgr;
    /**
     * Started only on a master by postInitActivities. Each successful re-initialization stops the
     * previous thread first, so there is at most one running through this field.
     */
    private S3ServerMonitorThread monitorThread = null;
    /**
     * Reloaded from the builder on each initialization attempt. isClusterOwner compares the
     * caller's uid against it.
     */
    private int clusterOwnerId;
    private S3LdapInfoManager ldapInfoMgr;
    /**
     * One audit record per RPC thread, reused across calls. requestArrived initializes it with the
     * peer address, handlers or addAuditRecord fill in creds, op and resource, and auditOperation
     * logs and clears it.
     */
    private static final ThreadLocal<AuditRecord> thrAuditRecord = new ThreadLocal<AuditRecord>();
    /**
     * Pending access-key status changes keyed by access key, with the enabled flag as value.
     * ConcurrentHashMap lets callers on different threads add, read and remove entries without
     * extra locking.
     */
    private Map<String, Boolean> s3KeyStatusMap = new ConcurrentHashMap<>();

    /**
     * Names the operation passed to accountMgr.canProcessRequest and requestProcessed. Each
     * handler passes the same value to both calls, so the account manager sees the admission and
     * the release for one operation.
     */
    public enum S3AccountRequestType {
        BucketAdd,
        BucketRemove,
        BucketRename,
        PurgeBucketOfVol,
        UserAdd,
        UserModify,
        UserRemove,
        UserLdapRefresh,
        GroupAdd,
        GroupRemove,
        GroupAddDefault,
        KeyCreatePerm,
        KeyRemovePerm,
        KeyGenerateTemp,
        KeySetStatus,
        PolicyCreate,
        PolicyAttach,
        PolicyDetach,
        PolicyModify,
        PolicyRemove,
        PolicyBulkAttach,
        PolicyBulkDetach,
        AccountCreate,
        AccountModify,
        AccountInfo,
        AccountRemove,
        AccountRecord,
        AccountSetVersion
    }

    /**
     * The first call constructs the instance and runs the one-time setup; later calls reload the
     * configuration only when the builder's role differs from the current one. Initialization then
     * runs if the role changed or the state is still neither S3_SERVER_MASTER nor S3_SERVER_SLAVE.
     * For example, a master whose first initialization failed stays out of S3_SERVER_MASTER, so
     * the next call retries. A slave builder arriving while the state is S3_SERVER_MASTER flips
     * isRoleChanged and forces initialization even though the server was ready.
     */
    public static synchronized S3Server createInstance(Builder cldbS3B) throws Exception {
        // Only a detected role change sets this, which makes isInitializationRequired true even
        // from a finished state.
        boolean isRoleChanged = false;
        // First instantiate S3Server if not already done
        if (cldbS3Server == null) {
            // The private constructor does nothing; every real setup step happens in
            // instantiateS3Server on the next line.
            cldbS3Server = new S3Server();
            cldbS3Server.instantiateS3Server(cldbS3B);
        } else {
            // Compares the builder's isSlave flag with the current state's role family, so
            // INITIALIZING_MASTER counts as master just like S3_SERVER_MASTER.
            if (cldbS3Server.isRoleChanged(cldbS3B)) {
                isRoleChanged = true;
                // Only the configuration is reloaded. Thread pools, RPC exports, the ted server,
                // the health monitor and serverCreds all keep the values from the first builder.
                cldbS3Server.cldbS3ServerConf.initConfiguration(cldbS3B);
            }
        }

        // if not initialized or new role is found (master/slave)
        if (cldbS3Server.isInitializationRequired(isRoleChanged)) {
            // Failures are logged and swallowed inside startInitialization, so this call returns
            // the instance even when initialization did not complete.
            cldbS3Server.startInitialization(cldbS3B);
        }
        return cldbS3Server;
    }

    /**
     * Returns null until createInstance has run once. refreshLdapUser and addAuditRecord call it
     * to reach the thread-local audit record.
     */
    public static synchronized S3Server getInstance() {
        return cldbS3Server;
    }

    /**
     * One-time setup, run only for a newly constructed instance. The order is configuration,
     * optional ted server, server credentials, health monitor, thread pools, and RPC export last.
     * Exporting last means no call can be routed here before the pools it will run on exist.
     */
    public void instantiateS3Server(Builder cldbS3B) throws Exception {
        cldbS3Server.cldbS3ServerConf.initConfiguration(cldbS3B);

        boolean isTedEnabled = cldbS3B.getIsTedEnabled();
        if (isTedEnabled) {
            tedServer = new TedServer();
            LOG.info("Ted is enabled for CldbS3Server");
        }
        int numWorkerThreads = cldbS3B.getNumWorkerThreads();
        // Stored in a static field and used by getNCInfo, the table store init and
        // isVolumeMarkedPrepareForDelete.
        serverCreds = cldbS3B.getCreds();

        healthMonitor = new HealthCheckMonitor("CldbS3Server-Health-Monitor");
        // Registers this server with the monitor; the monitor is also passed to the thread pools
        // below.
        healthMonitor.monitorHealth(cldbS3Server);

        cldbS3ServerThreadPools = S3ServerThreadPools.getInstance();
        // The worker thread count from the builder sizes the pools that getThreadPool hands out
        // per call.
        cldbS3ServerThreadPools.initThreadPools(numWorkerThreads, healthMonitor);

        // The builder's RPC thread count decides how many RPC instances get this program; a count
        // of 0 exports none.
        updateRpcInstances(cldbS3B.getNumRpcThreads());
    }

    /**
     * Private so that instances come only from createInstance, which keeps the one shared instance
     * in cldbS3Server.
     */
    private S3Server() throws Exception {
    }

    /**
     * True only when the builder asks for the other role: a slave builder while the state is
     * INITIALIZING_MASTER or S3_SERVER_MASTER, or a master builder while the state is
     * INITIALIZING_SLAVE or S3_SERVER_SLAVE. A builder asking for the current role yields false.
     */
    private boolean isRoleChanged(Builder cldbS3B) {
        if (cldbS3Server == null) {
            return false;
        }
        return ((cldbS3B.getIsSlave() && cldbS3Server.isS3ServerMaster()) ||
                (!cldbS3B.getIsSlave() && cldbS3Server.isS3ServerSlave()));
    }

    /**
     * Any state other than the two finished ones, such as INITIALIZING_MASTER after a failed
     * attempt, asks for another initialization, as does a role change.
     */
    private boolean isInitializationRequired(boolean isRoleChanged){
        if(cldbS3Server == null) {
            return false;
        }
        return (isRoleChanged ||
                (cldbS3Server.getState() != S3ServerConfiguration.S3ServerState.S3_SERVER_SLAVE &&
                        cldbS3Server.getState() != S3ServerConfiguration.S3ServerState.S3_SERVER_MASTER));
    }

    /**
     * Ready means the state is S3_SERVER_SLAVE or S3_SERVER_MASTER. UpdateClusterInfoForS3 refuses
     * with status 22 until this is true.
     */
    public boolean isInitialized(){
        if(cldbS3Server == null) {
            return false;
        }
        return (cldbS3Server.getState() == S3ServerConfiguration.S3ServerState.S3_SERVER_SLAVE ||
                cldbS3Server.getState() == S3ServerConfiguration.S3ServerState.S3_SERVER_MASTER);
    }

    /**
     * The record's status is set and logged only when audit is enabled. The record is cleared in
     * both cases, so the next call on this thread starts from an empty record.
     */
    private void auditOperation(RpcCallContext c, int status) {
        AuditRecord auditRecord = getAuditRecord();
        if (cldbS3ServerConf.isAuditEnabled()) {
            auditRecord.setStatus(status);
            S3ServerAuditRecordLogger s3ServerAuditRecordLogger = S3ServerAuditRecordLogger.getInstance();
            s3ServerAuditRecordLogger.logAuditRecord(auditRecord);
        }
        auditRecord.clear();
    }
 
    /**
     * Creates the thread's record on first use and then reuses it. That is why auditOperation must
     * clear it after each call.
     */
    public AuditRecord getAuditRecord() {
        AuditRecord auditRecord = thrAuditRecord.get();
        if (auditRecord == null) {
            auditRecord = new AuditRecord();
            thrAuditRecord.set(auditRecord);
        }
        return auditRecord;
    }

    /**
     * Runs initializeS3Server and, only if it returns normally, postInitActivities, which is what
     * moves the state to MASTER or SLAVE. On failure the state is left as it was, so
     * createInstance retries next time.
     */
    private void startInitialization(Builder cldbS3B) throws Exception {
        StringBuilder strLog = new StringBuilder();
        // Only the very first attempt, before any failure, logs at info; later attempts carry the
        // prefix in strLog, which is printed only when the throttled warning fires.
        if (initLogThrottleCount == 0) {
            LOG.info("initializing S3Server");
        } else {
            strLog.append("initializing S3Server: ");
        }
        try {
            // initializeS3Server appends the reason for a missing volume to strLog before
            // throwing, so the warning names which volume was unreachable.
            initializeS3Server(strLog, cldbS3B);
        } catch (Exception e) {
            //memorize the failure and record in log file every initLogThrottleLimit when the function is called
            strLog.append("s3 server initialization failed, some required volumes might not ready to access");
            // With a limit of 20, a count of 0 logs, counts 1 through 19 stay silent, and a count
            // of 20 logs again. The count is incremented after this check.
            if (initLogThrottleCount % initLogThrottleLimit == 0) {
                LOG.warn(strLog.toString() +"Exception:" + e);
            }
            initLogThrottleCount += 1;
            if (LOG.isDebugEnabled()) {
                // The stack trace goes to stderr and the log only at debug level, so repeated
                // retries do not flood the normal log.
                e.printStackTrace();
                LOG.debug("Exception in initializeS3Server", e);
            }
            // Returns instead of rethrowing, so createInstance still hands back the instance in
            // its previous state.
            return;
        }

        // Reached only after initializeS3Server returned without throwing.
        cldbS3Server.postInitActivities(cldbS3B);
    }
    /**
     * Switches the server into its ready state for the role the builder asks for. Any monitor
     * thread from an earlier initialization is stopped first. A slave then only sets its state,
     * while a master starts a fresh monitor thread and sets the state afterwards.
     */
    private void postInitActivities(Builder cldbS3B) {
        if(monitorThread != null) {
            // The logged state is the one being moved to, not the current one.
            LOG.info("stopping monitor thread, s3 server state:{}",
                    cldbS3B.getIsSlave() ? S3ServerState.S3_SERVER_SLAVE : S3ServerState.S3_SERVER_MASTER);
            monitorThread.stopMonitorThread();
            monitorThread = null;
        }

        // After a master-to-slave change, the monitor thread was already stopped above and is not
        // restarted.
        if (cldbS3B.getIsSlave()) {
            setState(S3ServerState.S3_SERVER_SLAVE);
            LOG.info("cldbs3server slave initialization successful, transition to state: S3_SERVER_SLAVE");
        } else {
            // A new monitor thread object is made on each master initialization, and the field now
            // points to it.
            monitorThread = new S3ServerMonitorThread();
            monitorThread.startMonitorThread();

            // The state is set after the monitor starts, so checkS3ServerMode keeps answering
            // INITIALIZING_MASTER callers with status 3 until setup has finished.
            setState(S3ServerState.S3_SERVER_MASTER);
            LOG.info("cldbs3server master initialization successful, transition to state: S3_SERVER_MASTER");
        }
    }

    /**
     * Throws at the first failed step so that startInitialization can record the failure and leave
     * the state unchanged. Both volumes' root containers must be reachable. Then the table and db
     * stores are initialized for both roles, and on a master the managers are fetched, initialized
     * and finalized.
     */
    private void initializeS3Server(StringBuilder strLog, Builder cldbS3B) throws Exception {
        // Re-read on every attempt, so a re-initialization with a new builder also updates the
        // owner uid that isClusterOwner checks.
        clusterOwnerId = cldbS3B.getOwnerId();
        // getNCInfo returns null for any lookup failure, so a null here covers a missing,
        // unmounted or unreachable volume alike.
        ContainerInfo gncInfo = getNCInfo(globalVolumeName);

        // A container without a master server counts as inaccessible too, even if the lookup
        // itself succeeded.
        if (gncInfo == null || !gncInfo.hasMServer()) {
            strLog.append("Global Volume NC is not accessible: " + globalVolumeName + "\n");
            throw new IOException("Global Volume NC is not accessible: " + globalVolumeName);
        }
        // The audit volume is checked after the global volume, so when both are down only the
        // global volume is named in strLog.
        ContainerInfo auditNCInfo = getNCInfo(auditVolumeName);
        if (auditNCInfo == null || !auditNCInfo.hasMServer()) {
            strLog.append("Audit Volume NC is not accessible: " + auditVolumeName + "\n");
            throw new IOException("Audit Volume NC is not accessible: " + auditVolumeName);
        }

        tableStore = S3ServerTable.getInstance();
        // The table store is tied to the current cluster name, the server credentials and the
        // global volume's root container id.
        tableStore.init(CLDBRpcCommonUtils.getInstance().getCurrentClusterName(), serverCreds, gncInfo.getContainerId());
        dbStore = S3ServerDbStore.getInstance();
        dbStore.init();
        // getIsMaster is simply the negation of isSlave, so a slave stops here with only the two
        // stores initialized.
        if(cldbS3B.getIsMaster()){
            s3DomainManager = S3DomainManager.getInstance();
            // The domain manager is given this server instance during init; a false result aborts
            // the attempt.
            if(!s3DomainManager.init(this)) {
                throw new Exception("domain managaer initialization failed");
            }

            accountMgr = S3AccountManager.getInstance();

            userMgr = S3UserManager.getInstance();
            credsMgr = S3CredsManager.getInstance();
            groupMgr = S3GroupManager.getInstance();
            policyMgr = S3PolicyManager.getInstance();
            bktManager = S3BucketManager.getInstance();
            ldapInfoMgr = S3LdapInfoManager.getInstance();

            // The && chain stops at the first init that returns false, so the modules after it are
            // not initialized on that attempt. The order is account, bucket, group, user, creds,
            // policy.
            if((!(accountMgr.init() && bktManager.init() && groupMgr.init() && userMgr.init() && credsMgr.init() && policyMgr.init())) ) {
                throw new Exception("Modules initialization failed");
            }
            // Runs only after every module init succeeded, and a false result aborts the attempt
            // like a failed init.
            if(!accountMgr.addAndFinalizeAccounts()) {
                throw new Exception("account managaer add and finalization failed");
            }
            // Fills the temporary-key cache last, after accounts are finalized.
            credsMgr.populateTempKeyCache();
        }
    }

    /**
     * Exports this object under the same program id to RPC instances 0 through numRpcThreads minus
     * 1. For 3 threads those are instances 0, 1 and 2. The first failing export aborts the loop,
     * and the cause is wrapped in an IOException whose message includes the original exception.
     */
    private void updateRpcInstances(int numRpcThreads) throws Exception {
        int progId = MapRProgramId.CldbS3ServerProgramId.getNumber();
        try {
            LOG.debug("Exporting CldbS3Server to " + numRpcThreads + " RPC Instances.");
            for (int sIdx = 0; sIdx < numRpcThreads; sIdx++) {
                Rpc.exportProgram(progId, this, sIdx);
                LOG.debug("Exported CldbS3Server to RPC instance: " + sIdx);
            }
        } catch (Exception rpc) {
            LOG.debug("Could not export CldbS3Server to RPC.. aborting");
            throw new IOException("Could not export CldbS3Server to RPC " + rpc);
        }
    }

    /**
     * Finds the root container of a named volume in two CLDB calls. A volume lookup gives the root
     * container id, and a container lookup for that id gives its ContainerInfo. Every failure path
     * returns null, including no reply data, an exception, a non-zero status or an unmounted
     * volume.
     */
    private ContainerInfo getNCInfo(String volumeName) {
        byte[] data = null;

        // lookup volume to get the fid of the volume root
        VolumeLookupRequest volumeInfo = VolumeLookupRequest.newBuilder()
                .setVolumeName(volumeName)
                .setCreds(serverCreds)
                .build();

        // The volume name is logged at debug before the request is sent.
        LOG.debug("Issuing volume lookup: {} ", volumeName);
        VolumeLookupResponse volLookupResp;
        try {
            // The request goes to the CLDB of the current cluster, signed with the server key and
            // sent with the server credentials set above.
            data = CLDBRpcCommonUtils.getInstance().sendRequest(CLDBRpcCommonUtils.getInstance().getCurrentClusterName(), MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.VolumeLookupProc.getNumber(), volumeInfo,
                    VolumeLookupResponse.class, ServerKeyType.ServerKey, 40);
            // A null reply is taken to mean the volume does not exist.
            if (data == null) {
                LOG.warn("Volume {} doesn't exist", volumeName);
                return null;
            }
            // A parse failure falls into the generic Exception catch below and also returns null.
            volLookupResp = VolumeLookupResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            LOG.warn("VolumeLookup for {}: MaprSecurityException: {}", volumeName, e);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            LOG.warn("VolumeLookup for {}: Exception doing volume Lookup to CLDB: {} ", volumeName, e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }

        // A lookup reply with a non-zero status is logged only at debug, since this can repeat on
        // every retried initialization.
        if (volLookupResp.getStatus() != 0) {
            LOG.debug("VolumeLookup for {} failed with status: {} ", volumeName, volLookupResp.getStatus());
            return null;
        }

        VolumeInfo volInfo = volLookupResp.getVolInfo();

        // An unmounted volume is treated as not ready yet rather than as an error.
        if (!volInfo.getVolProperties().getMounted()) {
            LOG.warn("Volume not mounted yet");
            return null;
        }

        // Do a ContainerLookup for the root nc
        int rootCid = volInfo.getRootContainer().getContainerId();
        LOG.debug("Issuing container lookup: {} ", rootCid);

        // Exactly one container id is requested, so the reply's first entry is that container's
        // info.
        ContainerLookupRequest.Builder clReq = ContainerLookupRequest.newBuilder().addContainerId(rootCid).setCreds(serverCreds);
        ContainerLookupResponse clResp;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(CLDBRpcCommonUtils.getInstance().getCurrentClusterName(), MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.ContainerLookupProc.getNumber(), clReq.build(),
                    ContainerLookupResponse.class, ServerKeyType.ServerKey, 40);
            if (data == null) {
                LOG.warn("ContainerLookup for nc {} of volume {} returned no data", rootCid, volumeName);
                return null;
            }
            clResp = ContainerLookupResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            LOG.warn("ContainerLookup for nc {} of volume {} hit MaprSecurityException: {}", rootCid, volumeName, e);
            return null;
        } catch (Exception e) {
            LOG.warn("ContainerLookup for nc {} of volume {} hit Exception: {}", rootCid, volumeName, e);
            return null;
        }

        // A non-zero container lookup status is logged at warn, unlike the volume lookup status.
        if (clResp.getStatus() != 0) {
            LOG.warn("ContainerLookup for nc {} of volume {} returned non-zero status: {}", rootCid, volumeName, clResp.getStatus());
            return null;
        }

        // Returns the info for the single requested container.
        return clResp.getContainersList().get(0);
    }

    /*
     * Sends the reply asynchronously, or rejects the call when there is no reply.
     */
    private void sendReplyOrReject(RpcCallContext c, MessageLite reply) throws Exception {
        // reply is null only when generateReply found no response type for the procedure. In that
        // case the call is rejected instead of answered.
        if (reply != null) {
            Rpc.sendReplyAsync(c, reply, true);
        } else {
            Rpc.rejectCall(c);
        }
    }

    /**
     * Static, but it reads the shared instance, so it needs createInstance to have run.
     */
    public static boolean isTedEnabled() {
        return cldbS3Server.tedServer != null;
    }

    /**
     * One flag per S3 ted event, indexed by event id minus 1600. The value 0 means off, 1 means
     * on, and -1 means on for one check only. With 27 slots, ids 1600 through 1626 can be stored.
     */
    private static int tedEvents[] = new int[27];

    /**
     * Maps an event id onto tedEvents; for example 1605 gives index 5.
     */
    private static int getS3TedIdx(int eventid) {
        return (eventid - 1600);
    }

    /**
     * Returns false when ted is off, the index is past the table, or the flag is 0, and true when
     * the flag is 1. A flag of -1 returns true once and is reset to 0. For example, after
     * ENABLEONCE on event 1603 the first check is true and the second is false.
     */
    public static boolean isTedEventEnabled(int eventid) {
        if (!isTedEnabled()) return false;
        int idx = getS3TedIdx(eventid);
        if ((idx) >= tedEvents.length) return false;
        int val = tedEvents[idx];
        if (val == 0) return false;
        if (val == 1) return true;
        // This is only enabled onces, so turn it off again
        tedEvents[idx] = 0;
        return true;
    }

    /**
     * Only the cluster owner may change event flags; others get status 1 with no message. Missing
     * ted support, command or event id, or an event whose type is not S3, gets status 22 with a
     * reason. Otherwise ENABLE stores 1, ENABLEONCE stores -1, and any other command stores 0.
     */
    private TedActionResponse processS3TedAction(RpcCallContext c, TedActionRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3ServerTedActionFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return TedActionResponse.newBuilder()
                    .setStatus(1)
                    .build();
        }

        TedActionResponse.Builder respB = TedActionResponse.newBuilder();
        if (tedServer == null)
            return respB.setStatus(22)
                    .setErrMsg("Ted Actions not supported")
                    .build();
        if (!req.hasCmd())
            return respB.setStatus(22)
                    .setErrMsg("Missing ted command")
                    .build();
        if (!req.hasId())
            return respB.setStatus(22)
                    .setErrMsg("Missing event id")
                    .build();
        int eventid = req.getId();
        // The event's type comes from the ted server, and only S3 events may touch tedEvents.
        EventType type = tedServer.getEventType(eventid);
        if (type != EventType.S3_EVENT) {
            return respB.setStatus(22)
                    .setErrMsg("Event type not S3")
                    .build();
        }
        // Computed only after the type check, so only event ids the ted server reports as S3
        // events are used as indexes.
        int tedIdx = getS3TedIdx(eventid);
        switch (req.getCmd()) {
            case ENABLE:
                tedEvents[tedIdx] = 1;
                LOG.debug("Enabled ted event " + eventid);
                break;
            case ENABLEONCE:
                tedEvents[tedIdx] = -1;
                LOG.debug("Enabled Once ted event " + eventid);
                break;
            default:
                tedEvents[tedIdx] = 0;
                LOG.debug("Disabled ted event " + eventid);
                break;
        }

        return respB.setStatus(0)
                .build();
    }

    /**
     * Builds an empty response of the type that matches the procedure, carrying only the status. A
     * null or unknown procedure gives null. Each procedure that requestArrived routes has a case
     * here, so checkS3ServerMode can reply in the right type for any of them.
     */
    public static MessageLite getReply(S3ServerProg proc, int status) {
        if(proc == null) {
            return null;
        }
        switch (proc) {
            case S3AddBucketProc:
                return S3AddBucketResponse.newBuilder().setStatus(status).build();
            case S3RemoveBucketProc:
                return S3RemoveBucketResponse.newBuilder().setStatus(status).build();
            case S3LookupBucketProc:
                return S3LookupBucketResponse.newBuilder().setStatus(status).build();
            case S3RenameBucketProc:
                return S3RenameBucketResponse.newBuilder().setStatus(status).build();
            case S3PurgeBucketOfVolProc:
                return S3PurgeBucketOfVolResponse.newBuilder().setStatus(status).build();
            case S3GetSsoRolesProc:
                return S3GetSsoRolesResponse.newBuilder().setStatus(status).build();
            case S3DomainCreateProc:
                return S3DomainCreateResponse.newBuilder().setStatus(status).build();
            case S3DomainModifyProc:
                return S3DomainModifyResponse.newBuilder().setStatus(status).build();
            case S3DomainInfoProc:
                return S3DomainInfoResponse.newBuilder().setStatus(status).build();
            case S3DomainDeleteProc:
                return S3DomainDeleteResponse.newBuilder().setStatus(status).build();
            case S3DomainListProc:
                return S3DomainListResponse.newBuilder().setStatus(status).build();
            case S3AddUserProc:
                return S3AddUserResponse.newBuilder().setStatus(status).build();
            case S3RemoveUserProc:
                return S3RemoveUserResponse.newBuilder().setStatus(status).build();
            case S3ModifyUserProc:
                return S3ModifyUserResponse.newBuilder().setStatus(status).build();
            case S3AddGroupProc:
                return S3AddGroupResponse.newBuilder().setStatus(status).build();
            case S3RemoveGroupProc:
                return S3RemoveGroupResponse.newBuilder().setStatus(status).build();
            case S3AddDefaultGroupProc:
                return S3AddDefaultGroupResponse.newBuilder().setStatus(status).build();
            case S3GenerateTempKeyProc:
                return S3GenerateTempKeyResponse.newBuilder().setStatus(status).build();
            case S3ListKeyProc:
                return S3ListKeyResponse.newBuilder().setStatus(status).build();
            case S3CreateKeyProc:
                return S3CreateKeyResponse.newBuilder().setStatus(status).build();
            case S3RemoveKeyProc:
                return S3RemoveKeyResponse.newBuilder().setStatus(status).build();
            case S3SetAccessKeyStatusProc:
                return S3SetAccessKeyStatusResponse.newBuilder().setStatus(status).build();
            case S3CreatePolicyProc:
                return S3CreatePolicyResponse.newBuilder().setStatus(status).build();
            case S3AttachPolicyProc:
                return S3AttachPolicyResponse.newBuilder().setStatus(status).build();
            case S3DetachPolicyProc:
                return S3DetachPolicyResponse.newBuilder().setStatus(status).build();
            case S3ModifyPolicyProc:
                return S3ModifyPolicyResponse.newBuilder().setStatus(status).build();
            case S3RemovePolicyProc:
                return S3RemovePolicyResponse.newBuilder().setStatus(status).build();
            case S3BulkPolicyAttachProc:
                return S3BulkPolicyAttachResponse.newBuilder().setStatus(status).build();
            case S3BulkPolicyDetachProc:
                return S3BulkPolicyDetachResponse.newBuilder().setStatus(status).build();
            // Ted actions reply with the CLDB TedActionResponse type, matching what
            // processS3TedAction sends.
            case S3ServerTedActionProc:
                return TedActionResponse.newBuilder().setStatus(status).build();
            case S3UpdateClusterInfoProc:
                return S3UpdateClusterInfoResponse.newBuilder().setStatus(status).build();
            case S3AccountCreateInitProc:
                return S3AccountCreateInitResponse.newBuilder().setStatus(status).build();
            case S3AccountCreateConfirmProc:
                return S3AccountCreateConfirmResponse.newBuilder().setStatus(status).build();
            case S3AccountInfoProc:
                return S3AccountInfoResponse.newBuilder().setStatus(status).build();
            case S3AccountListProc:
                return S3AccountListResponse.newBuilder().setStatus(status).build();
            case S3AccountModifyProc:
                return S3AccountModifyResponse.newBuilder().setStatus(status).build();
            case S3RefreshLdapUserProc:
                return S3RefreshLdapUserResponse.newBuilder().setStatus(status).build();
            case S3AccountRemoveInitProc:
                return S3AccountRemoveInitResponse.newBuilder().setStatus(status).build();
            case S3AccountRemoveConfirmProc:
                return S3AccountRemoveConfirmResponse.newBuilder().setStatus(status).build();
            case S3AccountRecordProc:
                return S3AccountRecordResp.newBuilder().setStatus(status).build();
            case S3AccountVersionSetProc:
                return S3AccountVersionSetResp.newBuilder().setStatus(status).build();
            default:
                return null;
        }
    }

    /**
     * Returns null when the procedure number has no reply type; that case is logged with a stack
     * dump so the caller can be traced. sendReplyOrReject then rejects the call.
     */
    private MessageLite generateReply(RpcCallContext c, int status) {
        // forNumber yields null for an unknown number, and getReply maps that null to a null
        // reply.
        MessageLite result = getReply(S3ServerProg.forNumber(c.procedureId), status);
        if (result == null) {
            LOG.error("Procedure ID " + S3ServerProg.forNumber(c.procedureId) + " c.procedureID " + c.procedureId + " status " + status);
            Thread.dumpStack();
            if(LOG.isWarnEnabled()) {
                LOG.warn("Procedure ID not found");
            }
        }
        return result;
    }

    /**
     * Returns true only when the server may serve requests, meaning neither role is initializing
     * and the server is not a slave. Otherwise it has already replied to the call: status 30 on a
     * slave or initializing slave, status 3 while the master is initializing. This runs before the
     * unknown-procedure check, so an unknown procedure reaching a slave gets a null reply and is
     * rejected.
     */
    boolean checkS3ServerMode(RpcCallContext c) throws Exception {
        MessageLite reply = null;
        if (cldbS3ServerConf.getState() == S3ServerState.S3_SERVER_SLAVE ||
                cldbS3ServerConf.getState() == S3ServerState.INITIALIZING_SLAVE) {
            LOG.debug("Request reached slave, returning EROFS");
            reply = generateReply(c, 30);
            sendReplyOrReject(c, reply);
            return false;
        } else if (cldbS3ServerConf.getState() == S3ServerState.INITIALIZING_MASTER) {
            LOG.debug("S3Server still initializing, returning ESRCH");
            reply = generateReply(c, 3);
            sendReplyOrReject(c, reply);
            return false;
        }
        return true;
    }

    // Callback for any new RPC requests that come in. This is the common
    // place where all the S3 server RPC requests are addressed.
    public void requestArrived(RpcCallContext c, byte[] request) {
        // Resolved before the try so every branch below can use it; it is null for a procedure
        // number outside the enum.
        S3ServerProg procId = S3ServerProg.forNumber(c.procedureId);
        try {
            CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr(c.peerIp,
                    c.peerPort);
            // Resets this thread's audit record for the new caller before any handler adds creds,
            // op or resource to it.
            getAuditRecord().init(sockAddr.toIPAddress());
            // When the feature is off, every procedure is rejected, before the mode check and
            // before the procedure id is looked at.
            if (!cldbS3ServerConf.isS3FeatureEnabled()) {
                LOG.warn("S3 server is not enabled, rejecting procId: {}", c.procedureId);
                Rpc.rejectCall(c);
                return;
            }
            // A false result means checkS3ServerMode already sent the reply, so nothing more is
            // done here.
            boolean good = checkS3ServerMode(c);
            if (!good) {
                return;
            }
            // Checked after the mode check, so on a ready master an unknown procedure number is
            // rejected here with the caller's address logged.
            if(procId == null) {
                LOG.warn( "[rejecting rpc...procId not found]" +
                                " procId: " + c.procedureId +
                                " seqNo: " +c.seqNum +
                                " caller: " + sockAddr.toString());
                Rpc.rejectCall(c);
                return;
            }

            // Routes each procedure to the family method that parses and handles it. SSO roles,
            // ted actions and cluster-info updates are handled inline instead.
            switch (procId) {
                case S3AddBucketProc:
                case S3RemoveBucketProc:
                case S3LookupBucketProc:
                case S3RenameBucketProc:
                case S3PurgeBucketOfVolProc:
                    processS3BucketOp(c, request);
                    break;
                case S3GetSsoRolesProc:
                    // The roles reply is sent without auditOperation, so this thread's audit
                    // record is neither logged nor cleared here.
                    try {
                        S3GetSsoRolesRequest req = S3GetSsoRolesRequest.parseFrom(request);
                        S3GetSsoRolesResponse resp = getRolesForToken(c, req);
                        Rpc.sendReply(c, resp);
                    } catch (InvalidProtocolBufferException e) {
                        LOG.error("Exception thrown during parsing SsoRole translate request.");
                        Rpc.rejectCall(c);
                        return;
                    }
                    break;
                case S3DomainCreateProc:
                case S3DomainModifyProc:
                case S3DomainInfoProc:
                case S3DomainDeleteProc:
                case S3DomainListProc:
                    processS3DomainOp(c, request);
                    break;
                case S3AddUserProc:
                case S3RemoveUserProc:
                case S3ModifyUserProc:
                case S3ListKeyProc:
                case S3RefreshLdapUserProc:
                    processS3UserOp(c, request);
                    break;
                case S3AddGroupProc:
                case S3RemoveGroupProc:
                case S3AddDefaultGroupProc:
                    processS3GroupOp(c, request);
                    break;
                case S3GenerateTempKeyProc:
                case S3CreateKeyProc:
                case S3RemoveKeyProc:
                case S3SetAccessKeyStatusProc:
                    processS3CredsOp(c, request);
                    break;
                case S3CreatePolicyProc:
                case S3AttachPolicyProc:
                case S3DetachPolicyProc:
                case S3ModifyPolicyProc:
                case S3RemovePolicyProc:
                case S3BulkPolicyAttachProc:
                case S3BulkPolicyDetachProc:
                    processS3PolicyOp(c, request);
                    break;
                case S3ServerTedActionProc:
                    // Any Throwable, including a parse failure, becomes a status 22 reply carrying
                    // the exception message instead of a rejected call.
                    try {
                        TedActionRequest req = TedActionRequest.parseFrom(request);
                        TedActionResponse resp = processS3TedAction(c, req);
                        Rpc.sendReply(c, resp);
                    } catch (Throwable e) {
                        Rpc.sendReply(c, TedActionResponse.newBuilder()
                                .setStatus(22)
                                .setErrMsg(e.getMessage())
                                .build());
                    }
                    break;
                case S3UpdateClusterInfoProc:
                    // Cluster-info updates are replied to without auditOperation, like the SSO
                    // roles case.
                    try {
                        S3UpdateClusterInfoRequest req = S3UpdateClusterInfoRequest.parseFrom(request);
                        S3UpdateClusterInfoResponse resp = UpdateClusterInfoForS3(c, req);
                        Rpc.sendReply(c, resp);
                    } catch (InvalidProtocolBufferException e) {
                        LOG.error("Exception thrown during parsing UpdateAcl request.");
                        Rpc.rejectCall(c);
                        return;
                    }
                    break;
                case S3AccountCreateInitProc:
                case S3AccountCreateConfirmProc:
                case S3AccountInfoProc:
                case S3AccountListProc:
                case S3AccountModifyProc:
                case S3AccountRemoveInitProc:
                case S3AccountRemoveConfirmProc:
                case S3AccountRecordProc:
                case S3AccountVersionSetProc:
                    processS3AccountOp(c, request);
                    break;
                // A procedure that exists in the enum but has no route here is rejected.
                default:
                    LOG.error("Procedure ID not supported");
                    Rpc.rejectCall(c);
                    break;
            }
        } catch (Exception e) {
            LOG.error("Internal RPC Exception.", e);
            try {
                Rpc.rejectCall(c);
            } catch (Exception re) {
                LOG.error("Unable to reject call.", re);
            }
        }
    }

    /**
     * Each case parses its request type, logs the names involved, calls the matching handler,
     * audits the returned status and sends the reply. A parse failure rejects the call without
     * auditing it. Procedures outside the seven policy cases get an S3CreatePolicyResponse with
     * status 22.
     */
    private void processS3PolicyOp(RpcCallContext c, byte[] request) throws Exception {
        S3ServerProg procId = S3ServerProg.forNumber(c.procedureId);
        switch (procId) {
            case S3CreatePolicyProc: {
                try {
                    S3CreatePolicyRequest req = S3CreatePolicyRequest.parseFrom(request);
                    LOG.info("S3CreatePolicyRequest recieved Domain:{} account:{} policy:{}",
                        req.getDomainName(), req.getAccountName(), req.getPolicyName());
                    S3CreatePolicyResponse resp = createPolicy(c, req);
                    // The audit runs after the handler so the record holds the final status
                    // together with whatever creds, op and resource the handler set.
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3CreatePolicyRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3AttachPolicyProc: {
                try {
                    S3AttachPolicyRequest req = S3AttachPolicyRequest.parseFrom(request);
                    LOG.info("S3AttachPolicyRequest recieved Domain:{} account:{} policy:{} principalAccount:{}",
                        req.getDomainName(), req.getAccountName(), req.getPolicyName(), req.getPrincipalsAccount());
                    S3AttachPolicyResponse resp = attachPolicy(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3CreatePolicyRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3DetachPolicyProc: {
                try {
                    S3DetachPolicyRequest req = S3DetachPolicyRequest.parseFrom(request);
                    LOG.info("S3DetachPolicyRequest recieved Domain:{} account:{} policy:{}",
                        req.getDomainName(), req.getAccountName(), req.getPolicyName());
                    S3DetachPolicyResponse resp = detachPolicy(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3DetachPolicyRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3ModifyPolicyProc: {
                try {
                    S3ModifyPolicyRequest req = S3ModifyPolicyRequest.parseFrom(request);
                    LOG.info("S3ModifyPolicyRequest recieved Domain:{} account:{} policy:{} ",
                        req.getDomainName(), req.getAccountName(), req.getPolicyName());
                    S3ModifyPolicyResponse resp = modifyPolicy(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3ModifyPolicyRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3RemovePolicyProc: {
                try {
                    S3RemovePolicyRequest req = S3RemovePolicyRequest.parseFrom(request);
                    LOG.info("S3RemovePolicyRequest recieved Domain:{} account:{} policy:{} ",
                        req.getDomainName(), req.getAccountName(), req.getPolicyName());
                    S3RemovePolicyResponse resp = removePolicy(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3RemovePolicyRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3BulkPolicyAttachProc: {
                try {
                    S3BulkPolicyAttachRequest req = S3BulkPolicyAttachRequest.parseFrom(request);
                    LOG.info("S3BulkPolicyAttachRequest recieved Domain:{} account:{} policy:{} ",
                        req.getDomainName(), req.getAccountName(), req.getPolicyNameList());
                    S3BulkPolicyAttachResponse resp = bulkPolicyAttach(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3BulkPolicyAttachRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3BulkPolicyDetachProc: {
                try {
                    com.galvitor.fs.proto.CLDBS3ServerProto.S3BulkPolicyDetachRequest req = S3BulkPolicyDetachRequest.parseFrom(request);
                    LOG.info("S3BulkPolicyDetachRequest recieved Domain:{} account:{} policy:{} ",
                        req.getDomainName(), req.getAccountName(), req.getPolicyNameList());
                    S3BulkPolicyDetachResponse resp = bulkPolicyDetach(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3BulkPolicyDetachRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            default:
                // The fallback reply uses the create-policy response type whatever the procedure
                // was.
                Rpc.sendReply(c, S3CreatePolicyResponse.newBuilder()
                        .setStatus(22)
                        .setErrString("Invalid Proc.")
                        .build());
                break;
        }
    }

    /**
     * Only the cluster owner may create policies; others get status 1. The policy's account must
     * then be admitted by canProcessRequest for PolicyCreate, and a refusal returns its status and
     * message. After admission the create runs in try/finally so requestProcessed is called
     * whether policyCreate returns or throws.
     */
    private S3CreatePolicyResponse createPolicy(RpcCallContext c, S3CreatePolicyRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3CreatePolicyFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3CreatePolicyResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        String policyName = req.getPolicyName();
        S3Status status = new S3Status();

        // Writes its verdict into status; 0 means admitted.
        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.PolicyCreate, status);
        if (status.getStatus() != 0) {
            String msg = "PolicyCreate fail: for Policy: " + policyName + " " + status.getMsg();
            LOG.error(msg);
            return S3CreatePolicyResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
            return policyMgr.policyCreate(c, req);
        } finally {
            // requestProcessed reuses the same status object, and its result is only logged; it
            // does not change the response already returned by policyCreate.
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.PolicyCreate, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * An empty or missing principals account is replaced with the LDAP account name before the
     * check. The policy's account and the principals' account are then admitted one by one; a set
     * removes duplicates, so when both names are equal only one admission is made. If a later
     * admission is refused, the finally block releases only the accounts that were admitted.
     */
    private S3AttachPolicyResponse attachPolicy(RpcCallContext c, S3AttachPolicyRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3AttachPolicyFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AttachPolicyResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        if(!req.hasPrincipalsAccount() || req.getPrincipalsAccount().isEmpty()) {
            // use ldap account name as principals account
            LOG.debug("Empty pricinapl account name in Policy Attach, using ldap account as principalAccount");
            // Protobuf messages are immutable, so the request is rebuilt with the principals
            // account filled in. policyAttach then receives that filled-in copy.
            req = S3AttachPolicyRequest.newBuilder(req)
                                        .setPrincipalsAccount(S3AccountManager.getLDAPAccountName())
                                        .build();
        }

        String domainName = req.getDomainName();
        String policyAccountName = req.getAccountName();
        String policyName = req.getPolicyName();
        String principalsAccountName = req.getPrincipalsAccount();
        S3Status status = new S3Status();
        // inputAccountNames holds the distinct accounts to admit. validReqCheckAccountNames holds
        // those actually admitted, which are the ones the finally block releases.
        Set<String> inputAccountNames = new HashSet<String>();
        Set<String> validReqCheckAccountNames = new HashSet<String>();
        inputAccountNames.add(policyAccountName);
        inputAccountNames.add(principalsAccountName);

        try {
            // HashSet iteration order is unspecified, so which of two accounts is checked first
            // can vary.
            for (String accountName : inputAccountNames) {
                accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.PolicyAttach, status);
                if (status.getStatus() != 0) {
                    String msg = "PolicyAttach fail: for Policy: " + policyName + " " + status.getMsg();
                    LOG.error(msg);
                    return S3AttachPolicyResponse.newBuilder()
                        .setStatus(status.getStatus())
                        .setErrString(msg)
                        .build();
                }
                // Recorded only after a successful admission. For example, with accounts a and b,
                // where a is admitted and b is refused, only a is released.
                validReqCheckAccountNames.add(accountName);
            }
            return policyMgr.policyAttach(c, req);
        } finally {
            // Releases each admitted account with the same PolicyAttach type that admitted it.
            for (String accountName : validReqCheckAccountNames) {
                accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.PolicyAttach, status);
                if (status.getStatus() != 0) {
                    LOG.error("Request Processed returned error: {}", status.getMsg());
                }
            }
        }
    }
    /**
     * Owner check first. Then the policy's account and the account of every principal in the
     * request are admitted, with duplicates removed. Each principal's account must be the policy's
     * own account or the LDAP account, otherwise the reply is status 22 naming that account. Only
     * after every principal passes does policyDetach run; in all cases after the admissions, the
     * finally block releases the admitted accounts.
     */
    private S3DetachPolicyResponse detachPolicy(RpcCallContext c, S3DetachPolicyRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3DetachPolicyFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3DetachPolicyResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        S3Status status = new S3Status();
        Set<String> inputAccountNames = new HashSet<String>();
        Set<String> validReqCheckAccountNames = new HashSet<String>();

        String policyName = req.getPolicyName();
        String domainName = req.getDomainName();
        String policyAccountName = req.getAccountName();
        inputAccountNames.add(policyAccountName);
        // A request with no principals admits only the policy's account.
        for (S3PolicyPrincipals principals : req.getPrincipalsList()) {
            String principalsAccountName = principals.getPrincipalsAccount();
            inputAccountNames.add(principalsAccountName);
        }

        try {
            for (String accountName : inputAccountNames) {
                accountMgr.canProcessRequest(domainName, accountName,
                        S3AccountRequestType.PolicyDetach, status);
                if (status.getStatus() != 0) {
                    String msg = "PolicyDetach fail: for Policy: " + policyName+ " " + status.getMsg();
                    LOG.error(msg);
                    return S3DetachPolicyResponse.newBuilder()
                            .setStatus(status.getStatus())
                            .setErrString(msg)
                            .build();
                }
                validReqCheckAccountNames.add(accountName);
            }
            // Ids are looked up by name within the request's domain, so equal names in the same
            // domain compare as the same account.
            int policyAccountId = accountMgr.getAccountId(domainName, policyAccountName);
            for (S3PolicyPrincipals principals : req.getPrincipalsList()) {
                String principalsAccountName = principals.getPrincipalsAccount();
                String principalAccountFQN = accountMgr.getAccountFqn(domainName, principalsAccountName);
                int principalsAccountId = accountMgr.getAccountId(domainName, principalsAccountName);

                // For example, a policy in account 7 may detach principals of account 7 or of the
                // LDAP account. A principal of account 9 stops the whole request before anything
                // is detached.
                if (policyAccountId == principalsAccountId || accountMgr.isLDAPAccount(principalsAccountId)) {
                    // allowed: principals in the policy's own account or in the ldap account
                    continue;
                }

                // Cross-account refusals are returned without an error log, unlike the admission
                // failures above.
                String msg = "PolicyDetach: Invalid cross account for policy: " + policyName+ " Account: " + principalAccountFQN;
                return S3DetachPolicyResponse.newBuilder()
                        .setStatus(22)
                        .setErrString(msg)
                        .build();
            }

            return policyMgr.policyDetach(c, req);
        } finally {
            for (String accountName : validReqCheckAccountNames) {
                accountMgr.requestProcessed(domainName, accountName,
                        S3AccountRequestType.PolicyDetach, status);
                if (status.getStatus() != 0) {
                    LOG.error("Request Processed returned error: {}", status.getMsg());
                }
            }
        }
    }

    /**
     * Same owner check and single-account admission as createPolicy, with the PolicyModify type
     * passed to both the admission and the release.
     */
    private S3ModifyPolicyResponse modifyPolicy(RpcCallContext c, S3ModifyPolicyRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3ModifyPolicyFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3ModifyPolicyResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        String policyName = req.getPolicyName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.PolicyModify, status);
        if (status.getStatus() != 0) {
            String msg = "PolicyModify fail: for Policy: " + policyName + " " + status.getMsg();
            LOG.error(msg);
            return S3ModifyPolicyResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
            return policyMgr.modifyPolicy(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.PolicyModify, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Same owner check and single-account admission as createPolicy, with the PolicyRemove type.
     */
    private S3RemovePolicyResponse removePolicy(RpcCallContext c, S3RemovePolicyRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3RemovePolicyFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3RemovePolicyResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        String policyName = req.getPolicyName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.PolicyRemove, status);
        if (status.getStatus() != 0) {
            String msg = "PolicyRemove fail: for Policy: " + policyName + " " + status.getMsg();
            LOG.error(msg);
            return S3RemovePolicyResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
            return policyMgr.removePolicy(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.PolicyRemove, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Admits the policy's account and the principals' account as attachPolicy does, with the
     * PolicyBulkAttach type. An empty principals account is not replaced here, so an empty name is
     * admitted as given. Refusal messages name the user rather than a policy.
     */
    private S3BulkPolicyAttachResponse bulkPolicyAttach(RpcCallContext c, S3BulkPolicyAttachRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3BulkPolicyAttachFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3BulkPolicyAttachResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = req.getDomainName();
        String policyAccountName = req.getAccountName();
        String userName = req.getUser();
        String principalsAccountName = req.getPrincipalsAccount();
        S3Status status = new S3Status();
        Set<String> inputAccountNames = new HashSet<String>();
        Set<String> validReqCheckAccountNames = new HashSet<String>();

        inputAccountNames.add(policyAccountName);
        inputAccountNames.add(principalsAccountName);

        try {
            for (String accountName : inputAccountNames) {
                accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.PolicyBulkAttach, status);
                if (status.getStatus() != 0) {
                    String msg = "BulkPolicyAttach fail: for User: " + userName + " " + status.getMsg();
                    LOG.error(msg);
                    return S3BulkPolicyAttachResponse.newBuilder()
                        .setStatus(status.getStatus())
                        .setErrString(msg)
                        .build();
                }
                validReqCheckAccountNames.add(accountName);
            }
            return policyMgr.bulkAttachPolicy(c, req);
        } finally {
            for (String accountName : validReqCheckAccountNames) {
                accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.PolicyBulkAttach, status);
                if (status.getStatus() != 0) {
                    LOG.error("Request Processed returned error: {}", status.getMsg());
                }
            }
        }
    }

    /**
     * Same two-account admission and release as bulkPolicyAttach, with the PolicyBulkDetach type.
     */
    private S3BulkPolicyDetachResponse bulkPolicyDetach(RpcCallContext c, S3BulkPolicyDetachRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3BulkPolicyDetachFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3BulkPolicyDetachResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = req.getDomainName();
        String policyAccountName = req.getAccountName();
        String userName = req.getUser();
        String principalsAccountName = req.getPrincipalsAccount();
        S3Status status = new S3Status();
        Set<String> inputAccountNames = new HashSet<String>();
        Set<String> validReqCheckAccountNames = new HashSet<String>();

        inputAccountNames.add(policyAccountName);
        inputAccountNames.add(principalsAccountName);

        try {
            for (String accountName : inputAccountNames) {
                accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.PolicyBulkDetach, status);
                if (status.getStatus() != 0) {
                    String msg = "BulkPolicyDetach fail: for User: " + userName + " " + status.getMsg();
                    LOG.error(msg);
                    return S3BulkPolicyDetachResponse.newBuilder()
                        .setStatus(status.getStatus())
                        .setErrString(msg)
                        .build();
                }
                validReqCheckAccountNames.add(accountName);
            }
            return policyMgr.bulkDetachPolicy(c, req);
        } finally {
            for (String accountName : validReqCheckAccountNames) {
                accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.PolicyBulkDetach, status);
                if (status.getStatus() != 0) {
                    LOG.error("Request Processed returned error: {}", status.getMsg());
                }
            }
        }
    }

    /**
     * Same parse, handle, audit and reply pattern as the policy family. Unexpected procedures here
     * get an S3GenerateTempKeyResponse with status 22.
     */
    private void processS3CredsOp(RpcCallContext c, byte[] request) throws Exception {
        S3ServerProg procId = S3ServerProg.forNumber(c.procedureId);
        switch (procId) {
            case S3GenerateTempKeyProc: {
                try {
                    S3GenerateTempKeyRequest req = S3GenerateTempKeyRequest.parseFrom(request);
                    LOG.info("S3GenerateTempKeyRequest recieved Domain:{} account:{} user:{}", req.getDomainName(), req.getAccountName(), req.getUserName());
                    S3GenerateTempKeyResponse resp = generateTempKey(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3GenerateTempKeyRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3CreateKeyProc: {
                try {
                    S3CreateKeyRequest req = S3CreateKeyRequest.parseFrom(request);
                    LOG.info("S3CreateKeyRequest recieved Domain:{} account:{} user:{}", req.getDomainName(), req.getAccountName(), req.getUserName());
                    S3CreateKeyResponse resp = generatePermanentKey(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3CreateKeyRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3RemoveKeyProc: {
                try {
                    S3RemoveKeyRequest req = S3RemoveKeyRequest.parseFrom(request);
                    LOG.info("S3RemoveKeyRequest recieved AccessKey:{}", req.getAccessKey());
                    S3RemoveKeyResponse resp = removePermanentKey(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3RemoveKeyRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3SetAccessKeyStatusProc: {
                try {
                    S3SetAccessKeyStatusRequest req = S3SetAccessKeyStatusRequest.parseFrom(request);
                    LOG.info("S3SetAccessKeyStatusRequest recieved accessKey:{} markActive: {}", req.getAccessKey(), req.getMarkIsActive());
                    S3SetAccessKeyStatusResponse resp = setKeyStatus(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3SetAccessKeyStatusRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            default:
                Rpc.sendReply(c, S3GenerateTempKeyResponse.newBuilder()
                        .setStatus(22)
                        .setErrString("Invalid Proc.")
                        .build());
                break;
        }
    }
    /**
     * Turns the cluster map's address list into the protobuf IPPort list that the S3 server RPC
     * helper takes, keeping the order; an empty input gives an empty list.
     */
    private List<Common.IPPort> getIPPort(List<IpPort> clusterIps){
        List<Common.IPPort> listIPPort = new ArrayList<Common.IPPort>() ;
        for (IpPort clusterIpPort: clusterIps) {
            listIPPort.add(clusterIpPort.toIPPort());
        }
        return listIPPort;
    }

    /** Whether this cluster is in a cluster group whose primary is another; a cluster in no group serves itself. */
    private static boolean isClusterGroupSecondary(CLDBRpcCommonUtils rpcUtil) {
        // A null group configuration means the cluster is in no group and serves requests itself,
        // so the method returns false. It returns true only when the configuration exists and this
        // cluster is not the primary.
        com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupConf self = rpcUtil.getClusterGroupConf(rpcUtil.getCurrentClusterName());
        return self != null && !self.getIsClusterGroupPrimary();
    }

    /**
     * On a secondary cluster the whole request is forwarded to the primary cluster's S3 server,
     * and that server's reply is parsed and returned as-is. No local admission is made, and no
     * local owner check either. A missing primary name or an empty remote reply gives status
     * 10009. On a primary or ungrouped cluster the account is admitted for KeyGenerateTemp, the
     * key is generated, and the account is released in finally.
     */
    private S3GenerateTempKeyResponse generateTempKey(RpcCallContext c, S3GenerateTempKeyRequest req) throws Exception {
        // if not the primary cluster, redirect the RPC call to the primary cluster
        CLDBRpcCommonUtils rpcUtil= CLDBRpcCommonUtils.getInstance();
        if (isClusterGroupSecondary(rpcUtil)) {
            String pcluster =  rpcUtil.getPrimaryClusterName();
            LOG.info("S3 generate temp key redirecting to primary cluster");
            if (pcluster != null) {
                // The primary's CLDB addresses come from the local cluster maps; they tell the RPC
                // helper where to reach the primary.
                List<IpPort> clusterIps = rpcUtil.lookupInClusterMaps(pcluster);
                List<Common.IPPort> cldbIpPorts = getIPPort(clusterIps);
                LOG.debug("Recieved List of Ips " + cldbIpPorts + " for cluster:" + pcluster);
                // Forwarded calls are signed with the cluster key rather than the server key used
                // for local CLDB calls.
                byte[] data =
                        S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(pcluster,
                                S3ServerProg.S3GenerateTempKeyProc.getNumber(), req,
                                ServerKeyType.ClusterKey, cldbIpPorts, S3GenerateTempKeyResponse.class);
                if (data == null) {
                    LOG.error("Null response");
                    return S3GenerateTempKeyResponse.newBuilder().setErrString("Remote RPC Failed").setStatus(10009).build();
                }
                // The remote reply bytes are parsed into the same response type, so the caller
                // cannot tell a forwarded result from a local one.
                return S3GenerateTempKeyResponse.parseFrom(data);
            } else {
                LOG.error("Couldn't get primary cluster");
                return S3GenerateTempKeyResponse.newBuilder().setErrString("Couldn't get primary cluster")
                        .setStatus(10009).build();
            }
        }

        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.KeyGenerateTemp, status);
        if (status.getStatus() != 0) {
            String msg = "GenerateTemp Key fail: " + status.getMsg();
            LOG.error(msg);
            return S3GenerateTempKeyResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
            return userMgr.generateTemporaryKey(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.KeyGenerateTemp, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Unlike temp keys, the owner check and the local admission come before forwarding. Forwarding
     * therefore happens inside the try, and the local account is released in finally even when the
     * primary cluster handled the call. Remote failures and a missing primary give status 10009,
     * as in generateTempKey.
     */
    private S3CreateKeyResponse generatePermanentKey(RpcCallContext c, S3CreateKeyRequest req) throws Exception {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3CreateKeyFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3CreateKeyResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.KeyCreatePerm, status);
        if (status.getStatus() != 0) {
            String msg = "GeneratePermanent Key fail: " + status.getMsg();
            LOG.error(msg);
            return S3CreateKeyResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
        CLDBRpcCommonUtils rpcUtil= CLDBRpcCommonUtils.getInstance();
        // Checked on every call, so a change in cluster-group role takes effect without a restart.
        if (isClusterGroupSecondary(rpcUtil)) {
            String pcluster =  rpcUtil.getPrimaryClusterName();
            LOG.info("S3 create key redirecting to primary cluster");
            if (pcluster != null) {
                List<IpPort> clusterIps = rpcUtil.lookupInClusterMaps(pcluster);
                List<Common.IPPort> cldbIpPorts = getIPPort(clusterIps);
                LOG.debug("Recieved List of Ips " + cldbIpPorts + " for cluster:" + pcluster);
                byte[] data =
                        S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(pcluster,
                                S3ServerProg.S3CreateKeyProc.getNumber(), req,
                                ServerKeyType.ClusterKey, cldbIpPorts, S3CreateKeyResponse.class);
                if (data == null) {
                    LOG.error("Null response for create key");
                    return S3CreateKeyResponse.newBuilder().setErrString("Remote RPC Failed").setStatus(10009).build();
                }
                return S3CreateKeyResponse.parseFrom(data);
            } else {
                LOG.error("Couldn't get primary cluster");
                return S3CreateKeyResponse.newBuilder().setErrString("Couldn't get primary cluster")
                        .setStatus(10009).build();
            }
        }

            // Reached only on a primary or ungrouped cluster.
            return userMgr.generatePermanentKey(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.KeyCreatePerm, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * The request carries only an access key, so the account is found through the key. The stored
     * key row gives the domain, the account id is taken from the row's fully qualified user id,
     * and the account name is looked up from that id. A failed fetch returns its status before any
     * admission, and no cluster-group forwarding is done here.
     */
    private S3SetAccessKeyStatusResponse setKeyStatus(RpcCallContext c, S3SetAccessKeyStatusRequest req) throws Exception {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3SetAccessKeyStatusFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3SetAccessKeyStatusResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }


        S3Status status = new S3Status();
        String accessKey = req.getAccessKey();
        // fetchAccessKey reports failure through status; the row is used only when the status is
        // 0.
        CLDBS3CredsRow credsRow = credsMgr.fetchAccessKey(accessKey, status);
        if(status.getStatus() != 0) {
            String msg = "KeyStatus set fail for key: " + accessKey + " unable to fetch key: " + status.getMsg();
            LOG.error(msg);
            return S3SetAccessKeyStatusResponse.newBuilder()
                    .setStatus(status.getStatus())
                    .setErrString(msg)
                    .build();
        }
        String domainName = credsRow.getDomainName();
        // The fully qualified user id embeds the account id, which getAccountIdFromFQId extracts.
        int accountId = S3ServerUtil.getAccountIdFromFQId(credsRow.getUserId());
        String accountName = accountMgr.getAccountName(accountId);

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.KeySetStatus, status);
        if(status.getStatus() != 0) {
            String msg = "KeyStatus set fail: " + status.getMsg();
            LOG.error(msg);
            return S3SetAccessKeyStatusResponse.newBuilder()
                    .setStatus(status.getStatus())
                    .setErrString(msg)
                    .build();
        }

        try {
            return credsMgr.setAccessKeyStatus(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.KeySetStatus, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Owner check, then the key row is fetched locally, and only then is a secondary forwarded to
     * the primary. So even a forwarded removal needs the key to be readable on this cluster.
     * Locally the account is derived from the key row as in setKeyStatus, admitted for
     * KeyRemovePerm, and released in finally.
     */
    private S3RemoveKeyResponse removePermanentKey(RpcCallContext c, S3RemoveKeyRequest req) throws Exception {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "RemovePermanentKeyFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3RemoveKeyResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        S3Status status = new S3Status();
        String accessKey = req.getAccessKey();
        CLDBS3CredsRow credsRow = credsMgr.fetchAccessKey(accessKey, status);
        if(status.getStatus() != 0) {
            String msg = "RemovePermanentKey Fail: for key: " + accessKey + " unable to fetch key: " + status.getMsg();
            LOG.error(msg);
            return S3RemoveKeyResponse.newBuilder()
                    .setStatus(status.getStatus())
                    .setErrString(msg)
                    .build();
        }

        CLDBRpcCommonUtils rpcUtil= CLDBRpcCommonUtils.getInstance();
        // Forwarding happens before admission, so a forwarded removal makes no local
        // canProcessRequest or requestProcessed call.
        if (isClusterGroupSecondary(rpcUtil)) {
            String pcluster =  rpcUtil.getPrimaryClusterName();
            LOG.info("S3 remove key redirecting to primary cluster");
            if (pcluster != null) {
                List<IpPort> clusterIps = rpcUtil.lookupInClusterMaps(pcluster);
                List<Common.IPPort> cldbIpPorts = getIPPort(clusterIps);
                LOG.debug("Recieved List of Ips " + cldbIpPorts + " for cluster:" + pcluster);
                byte[] data =
                        S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(pcluster,
                                S3ServerProg.S3RemoveKeyProc.getNumber(), req,
                                ServerKeyType.ClusterKey, cldbIpPorts, S3RemoveKeyResponse.class);
                if (data == null) {
                    LOG.error("Null response for create key");
                    return S3RemoveKeyResponse.newBuilder().setErrString("S3 remove key remote RPC Failed").setStatus(10009).build();
                }
                return S3RemoveKeyResponse.parseFrom(data);
            } else {
                LOG.error("Couldn't get primary cluster");
                return S3RemoveKeyResponse.newBuilder().setErrString("Couldn't get primary cluster")
                        .setStatus(10009).build();
            }
        }

        String domainName = credsRow.getDomainName();
        int accountId = S3ServerUtil.getAccountIdFromFQId(credsRow.getUserId());
        String accountName = accountMgr.getAccountName(accountId);

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.KeyRemovePerm, status);
        if(status.getStatus() != 0) {
            String msg = "RemovePermanent Key fail: " + status.getMsg();
            LOG.error(msg);
            return S3RemoveKeyResponse.newBuilder()
                    .setStatus(status.getStatus())
                    .setErrString(msg)
                    .build();
        }

        try {
            return userMgr.deletePermanentKey(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.KeyRemovePerm, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * validate signals a bad token by throwing; any exception becomes false. Details are printed
     * only at debug level.
     */
    private boolean validateJWT(String jwt, JwtValidator validator) {
        boolean success = false;
        try {
            validator.validate(jwt);
            success = true;
        } catch (Exception e) {
            String err = "Exception while validating jwt token, check debug logs for more details";
            LOG.error(err);
            if (LOG.isDebugEnabled()) {
                e.printStackTrace();
            }
            success = false;
            return success;
        }
        return success;
    }

    /**
     * Checks with the SSO provider that the token is still active, using the client id and secret
     * from SsoManager. The validator's answer is returned, and any exception becomes false.
     */
    private boolean introspectJWT(String jwt, JwtValidator validator) {
        boolean success = false;
        try {
            String client_id = SsoManager.getInstance().getClientID();
            String client_secret = SsoManager.getInstance().getClientSecret();
            success = validator.introspect(jwt, client_id, client_secret);
        } catch (Exception e) {
            String err = "Exception while introspecting jwt token, check debug logs for more details";
            LOG.error(err);
            if (LOG.isDebugEnabled()) {
                e.printStackTrace();
            }
            success = false;
            return success;
        }
        return success;
    }

    /**
     * Reads the userRoles claim; a missing claim, for which getClaimAsList gives null, produces an
     * empty list rather than null.
     */
    private List<String> getRolesJWT(String jwt, JwtValidator validator) {
        List<String> ssoRoles = new ArrayList<>();
        if (validator.getClaimAsList(jwt, "userRoles") != null) {
            ssoRoles.addAll(validator.getClaimAsList(jwt, "userRoles"));
        }
        return ssoRoles;
    }

    /**
     * Needs no cluster-owner check, since it only turns a token into roles. The steps run in
     * order: the token must be present, a validator must exist for the configured SSO type, the
     * token must validate, and introspection must report it active. Each failure returns status 22
     * with its own message. On success the reply carries the roles and the seconds until expiry.
     */
    private S3GetSsoRolesResponse getRolesForToken(RpcCallContext c, S3GetSsoRolesRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;

        if(!req.hasSsoToken()) {
            return S3GetSsoRolesResponse.newBuilder()
                .setStatus(22)
                .setErrString("No SSo token present in request")
                .build();
        }
        String jwt = req.getSsoToken();

        String ssoType = SsoManager.getInstance().getSsoProvider();
        JwtValidator validator = SsoManager.getInstance().getValidator();
        if (validator == null) {
            String err = "SSO scheme of type " + ssoType + " is not suppoted";
            LOG.error(err);
            return S3GetSsoRolesResponse.newBuilder()
                .setStatus(22)
                .setErrString(err)
                .build();
        }

        boolean success = false;
        success = validateJWT(jwt, validator);
        if (!success) {
            return S3GetSsoRolesResponse.newBuilder()
                .setStatus(22)
                .setErrString("Cannot Validate JWT Token")
                .build();
        }
        success = introspectJWT(jwt, validator);
        if (!success) {
            String err = "Invalid Ticket: introspection failed! See if the token is still active";
            return S3GetSsoRolesResponse.newBuilder()
                .setStatus(22)
                .setErrString(err)
                .build();
        }

        // The log text treats the value as seconds, and the same value is sent back as the expiry.
        long timeToExpiry = validator.expiresIn(jwt);
        LOG.info("Time in seconds to expire for token is " + timeToExpiry);
        List<String> ssoRoles = getRolesJWT(jwt, validator);

        return S3GetSsoRolesResponse.newBuilder()
            .setStatus(0)
            .addAllRoles(ssoRoles)
            .setExpiry(timeToExpiry)
            .build();
    }

    /**
     * Owner check failure returns status 1 with no message. An uninitialized server returns 22.
     * getUserCreds can accept the owner from the RPC context even when the request has no creds,
     * so the creds==null check below still refuses such a request with status 1. Only fields
     * present in the cluster info are applied to the configuration.
     */
    private S3UpdateClusterInfoResponse UpdateClusterInfoForS3(RpcCallContext c, S3UpdateClusterInfoRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3UpdateClusterInfoFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3UpdateClusterInfoResponse.newBuilder().setStatus(1).build();
        }

        if (!isInitialized()) {
            LOG.error("UpdateClusterInfoForS3: S3 server is not initialized");
            return S3UpdateClusterInfoResponse.newBuilder().setStatus(22).build();
        }

        if (creds == null) {
            LOG.error("UpdateClusterInfoForS3: found no credentials");
            return S3UpdateClusterInfoResponse.newBuilder().setStatus(1).build();
        }

        if (req.hasClusterInfo()) {
            ClusterInfoForS3Server clxInfo = req.getClusterInfo();
            if (clxInfo.hasIsS3FeatureEnabled()) {
                // Takes effect for the next call, because requestArrived reads this flag for every
                // request.
                cldbS3ServerConf.setS3FeatureEnabled(clxInfo.getIsS3FeatureEnabled());
            }
            if (clxInfo.hasIsAuditEnabled()) {
                cldbS3ServerConf.setAuditEnabled(clxInfo.getIsAuditEnabled());
            }
            if (clxInfo.hasMaxPermanentKeys()) {
                cldbS3ServerConf.setMaxPermanentKeys(clxInfo.getMaxPermanentKeys());
            }
            // An empty admin list leaves the stored uids unchanged instead of clearing them.
            if (clxInfo.getFcAdminsCount() > 0) {
                cldbS3ServerConf.setFcUids(clxInfo.getFcAdminsList());
            }
        }
        return S3UpdateClusterInfoResponse.newBuilder().setStatus(0).build();
    }

    /**
     * Same parse, handle, audit and reply pattern. Key listing is logged only at debug, and LDAP
     * refresh requests are not logged at receipt. Unexpected procedures get an S3AddUserResponse
     * with status 22.
     */
    private void processS3UserOp(RpcCallContext c, byte[] request) throws Exception {
        S3ServerProg procId = S3ServerProg.forNumber(c.procedureId);
        switch (procId) {
            case S3AddUserProc: {
                try {
                    S3AddUserRequest req = S3AddUserRequest.parseFrom(request);
                    LOG.info("S3AddUserRequest recieved Domain:{} account:{} user:{}", req.getDomainName(), req.getAccountName(), req.getUserName());
                    S3AddUserResponse resp = userCreate(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing user add request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3RemoveUserProc: {
                try {
                    S3RemoveUserRequest req = S3RemoveUserRequest.parseFrom(request);
                    LOG.info("S3RemoveUserRequest recieved Domain:{} account:{} user:{}", req.getDomainName(), req.getAccountName(), req.getUserName());
                    S3RemoveUserResponse resp = removeUser(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing user remove request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3ModifyUserProc: {
                try {
                    S3ModifyUserRequest req = S3ModifyUserRequest.parseFrom(request);
                    LOG.info("S3ModifyUserRequest recieved Domain:{} account:{} user:{}", req.getDomainName(), req.getAccountName(), req.getUserName());
                    S3ModifyUserResponse resp = modifyUser(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing user modify request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3ListKeyProc: {
                try {
                    S3ListKeyRequest req = S3ListKeyRequest.parseFrom(request);
                    LOG.debug("S3ListKeyRequest recieved {}.{}.{}", req.getDomainName(), req.getAccountName(), req.getUserName());
                    S3ListKeyResponse resp = listS3Keys(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3SetAccessKeyStatusRequest request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3RefreshLdapUserProc: {
                try {
                    S3RefreshLdapUserRequest req = S3RefreshLdapUserRequest.parseFrom(request);
                    S3RefreshLdapUserResponse resp = refreshLdapUser(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing user add request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            default:
                Rpc.sendReply(c, S3AddUserResponse.newBuilder().setStatus(22).setErrString("Invalid Proc.").build());
                break;
        }
    }

    /**
     * Owner check, admission of the request's account for UserAdd, then userMgr.userCreate in
     * try/finally so requestProcessed runs whatever the outcome.
     */
    private S3AddUserResponse userCreate(RpcCallContext c, S3AddUserRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "UserCreateFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AddUserResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        String userName = req.getUserName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.UserAdd, status);
        if (status.getStatus() != 0) {
            String msg = "UserCreateFail: for User: " + userName + " " + status.getMsg();
            LOG.error(msg);
            return S3AddUserResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
            return userMgr.userCreate(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.UserAdd, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Same owner check and admission pattern as userCreate, with the UserModify type.
     */
    private S3ModifyUserResponse modifyUser(RpcCallContext c, S3ModifyUserRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "ModifyUserFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3ModifyUserResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        String userName = req.getUserName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.UserModify, status);
        if (status.getStatus() != 0) {
            String msg = "UserModifyFail: for User: " + userName + " " + status.getMsg();
            LOG.error(msg);
            return S3ModifyUserResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
            return userMgr.modifyUser(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.UserModify, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Same owner check and admission pattern as userCreate, with the UserRemove type.
     */
    private S3RemoveUserResponse removeUser(RpcCallContext c, S3RemoveUserRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "RemoveUserFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3RemoveUserResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        String userName = req.getUserName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.UserRemove, status);
        if (status.getStatus() != 0) {
            String msg = "UserRemoveFail: for User: " + userName + " " + status.getMsg() ;
            LOG.error(msg);
            return S3RemoveUserResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
            return userMgr.removeUser(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.UserRemove, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Owner check, then the caller's creds are resolved as the owner check resolved them and
     * recorded in the audit record with the refresh op. The LDAP account in the default domain is
     * admitted for UserLdapRefresh. Inside the try the LDAP cache is purged, then either every
     * user or the one named user is refreshed. Exceptions become status 1003. The finally block
     * releases the admission on every path after it, including the missing-username return.
     */
    private S3RefreshLdapUserResponse refreshLdapUser(RpcCallContext c, S3RefreshLdapUserRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "RefreshLdapUserFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3RefreshLdapUserResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        // Uses context creds unless impersonation is allowed and the request carried creds, so the
        // audit shows the same identity the owner check accepted.
        creds = getUserCreds(c, creds);
        // getInstance returns this same object; the record is the current thread's one, which
        // auditOperation logs after the reply is built.
        AuditRecord auditRecord = getInstance().getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.s3RefreshLdapUser);
        String domainName = S3DomainManager.getDefaultDomainName();
        String accountName = S3AccountManager.getLDAPAccountName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.UserLdapRefresh, status);
        if (status.getStatus() != 0) {
            String msg =  "UserLdapRefresh failed: " + status.getMsg();
            LOG.error(msg);
            return S3RefreshLdapUserResponse.newBuilder()
                    .setStatus(status.getStatus())
                    .setErrString(msg)
                    .build();
        }
        try {
            // Purged first so the lookups below go back to the directory rather than using cached
            // entries.
            ldapInfoMgr.purgeLdapCache();
            // refreshAll wins when set; a userName in the same request is then ignored.
            if (req.hasRefreshAll() && req.getRefreshAll()) {
                refreshAllLdapUsers(status);
                auditRecord.setResource("refreshAll");
            } else {
                if (!req.hasUserName()) {
                    return S3RefreshLdapUserResponse.newBuilder()
                            .setStatus(22)
                            .setErrString("invalid request, neither username nor refreshall flag provided in request")
                            .build();
                }
                List<String> userNames = new ArrayList<String>();
                userNames.add(req.getUserName());
                // The resource is the list's text form, for example [user1] for a single user.
                auditRecord.setResource(userNames.toString());
                refreshLdapUsers(userNames, status);
            }
            // refreshLdapUsers reports failures only through status, so its status and message are
            // copied into the reply here.
            if (status.getStatus() != 0) {
                return S3RefreshLdapUserResponse.newBuilder()
                        .setStatus(status.getStatus())
                        .setErrString(status.getMsg())
                        .build();
            }
            return S3RefreshLdapUserResponse.newBuilder().setStatus(0).build();
        } catch (Exception e) {
            String msg =  "Got exception while processing ldap refresh.";
            LOG.error(msg + " Exception: {}", e.toString());
            return S3RefreshLdapUserResponse.newBuilder()
                    .setStatus(1003)
                    .setErrString(msg)
                    .build();
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.UserLdapRefresh, status);
        }
    }

    /**
     * Needs creds inside the request, and uses them to find the caller's LDAP user name. Domain
     * and account default to the default domain and the LDAP account. Listing one's own keys,
     * compared case-insensitively, needs no owner check, while naming another user does. For
     * example, creds mapping to user1 with userName USER1 pass, but userName user2 requires the
     * cluster owner. With no userName, the null is passed on unchecked.
     */
    private S3ListKeyResponse listS3Keys(RpcCallContext c, S3ListKeyRequest req) throws Exception {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (creds == null) {
            String msg = "S3ListKeysFailed: user creds not found";
            LOG.error(msg);
            return S3ListKeyResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        S3Status status = new S3Status();
        String domainName = req.hasDomainName() ? req.getDomainName() : S3DomainManager.getDefaultDomainName();
        String accountName = req.hasAccountName() ? req.getAccountName() : S3AccountManager.getLDAPAccountName();
        String userName = req.hasUserName() ? req.getUserName() : null;

        // A failed uid lookup is reported as status 22, whatever status the lookup itself set.
        String credsUser = userMgr.getLdapUserName(creds.getUid(), status);
        if(status.getStatus() != 0 ) {
            String msg = "S3ListKeysFailed: invalid userid  in creds " + creds.getUid();
            LOG.error(msg);
            return S3ListKeyResponse.newBuilder().setStatus(22).setErrString(msg).build();
        }

        if (userName != null && !userName.equalsIgnoreCase(credsUser) && !isValidClusterOwner(c, creds)) {
            String msg = "S3SetAccessKeyStatusFail: Only Cluster owner is allowed to list other users keys";
            LOG.error(msg);
            return S3ListKeyResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        // The same status object goes to listUserAccessKeys.
        return userMgr.listUserAccessKeys(creds, domainName, accountName, userName, status);
    }

    // refresh ldap user information
    public void refreshAllLdapUsers(S3Status status) {
        // The user list comes from the LDAP account's own records. A failed fetch leaves its
        // status in place and refreshes nobody.
        int defaultAccId = S3AccountManager.getLDAPAccountId();
        List<String> userNames = userMgr.getValidAccountUsers(defaultAccId, status);
        if (status.getStatus() != 0) {
            LOG.error("refreshAllLdapUsers: error fetching ldap users {} {}", status.getStatus(), status.getMsg());
            return;
        }
        refreshLdapUsers(userNames, status);
    }

    // refreshes the given ldap users; users not found in the ldap directory are removed
    private void refreshLdapUsers(List<String> userNames, S3Status status) {
        // Every fully qualified id here is built from the LDAP account's id, so refreshed users
        // and groups stay in that account.
        int defaultAccId = S3AccountManager.getLDAPAccountId();
        List<String> missingUsers = new ArrayList<String>();
        List<String> errMsgs = new ArrayList<String>();
        int errStatus = 0;
        // status is reset before each user so one user's failure does not carry over. A lookup
        // status of 2 queues the user for removal. Any non-zero lookup status, 2 included, skips
        // the refresh for that user and resets status.
        for (String userName : userNames) {
            status.resetStatus();
            int uid = ldapInfoMgr.getLdapUserId(userName, status);
            if (status.getStatus() == 2) {
                missingUsers.add(userName);
            }
            if (status.getStatus() != 0) {
                status.resetStatus();
                continue;
            }
            // Combines the account id with the directory uid; each group id below is combined the
            // same way.
            long fqUid = S3ServerUtil.getFQId(defaultAccId, uid);
            Set<Integer> gids = ldapInfoMgr.getLdapGroups(userName);
            Set<Long> fqGids = new HashSet<Long>();
            for (int gid : gids) {
                fqGids.add(S3ServerUtil.getFQId(defaultAccId, gid));
            }
            LOG.debug("refreshLdapUsers processing: userName:{}, uid:{}, fqUid:{}", userName, uid, fqUid);
            // Only the first refresh failure's status is kept as errStatus. Every failure adds a
            // message naming the user.
            userMgr.refreshLdapUserInfo(userName, fqUid, fqGids, status);
            if (status.getStatus() != 0) {
                if (errStatus == 0) {
                    errStatus = status.getStatus();
                }
                errMsgs.add("refreshLdapUserInfo failed for user " + userName + " "
                        + status.getStatus() + ":" + status.getMsg());
            }
        }
        // Cleared so the last user's status does not look like a removal failure.
        status.resetStatus();
        // Removal runs after all refreshes, and only for users the lookup reported with status 2.
        if (missingUsers.size() > 0) {
            removeLdapUsers(missingUsers, status);
        }
        // If any refresh failed, status becomes the first refresh status with all messages, plus
        // the removal message if removal also failed. If only removal failed, its status stays,
        // which is 22. For example, refresh failures with statuses 5 then 9 give status 5 and two
        // messages.
        if (errMsgs.size() > 0) {
            if (status.getStatus() != 0) {
                errMsgs.add(status.getMsg());
            }
            status.setStatus(errStatus);
            status.setMsg(errMsgs.toString());
        }
    }

    /**
     * For each user, in order: detach their policies, delete their access keys, then delete the
     * user from the LDAP account in the default domain. A failure at any step records a message,
     * resets status and skips that user's later steps, so a user is deleted only after the
     * policies and keys are gone. Any failure gives status 22 with all messages joined.
     */
    public void removeLdapUsers(List<String> userNames, S3Status status) {
        String accountName = S3AccountManager.getLDAPAccountName();
        int accountId = S3AccountManager.getLDAPAccountId();
        String domainName = S3DomainManager.getDefaultDomainName();
        List<String> errMsgs = new ArrayList<String>();
        for (String userName : userNames) {
            LOG.debug("removeLdapUsers: handling user {}", userName);
            policyMgr.detachLdapUserPolicies(userName, status);
            if (status.getStatus() != 0) {
                String msg = "detachLdapUserPolicies failed for user " + userName + " "
                        + status.getStatus() + ":" + status.getMsg();
                LOG.debug("removeLdapUsers: detach Policies failed for user {}", msg);
                errMsgs.add(msg);
                status.resetStatus();
                continue;
            }
            userMgr.deleteUserAccessKeys(userName, accountId, status);
            if (status.getStatus() != 0) {
                String msg = "deleteUserAccessKeys failed for user " + userName + " "
                        + status.getStatus() + ":" + status.getMsg();
                LOG.debug("removeLdapUsers: delete accessKeys failed for user {}", msg);
                errMsgs.add(msg);
                status.resetStatus();
                continue;
            }
            userMgr.deleteUser(userName, accountName, domainName, status);
            if (status.getStatus() != 0) {
                String msg = "deleteUser failed for user " + userName + " "
                         + status.getStatus() + ":" + status.getMsg();
                LOG.debug("removeLdapUsers: delete user failed for user {}", msg);
                errMsgs.add(msg);
                status.resetStatus();
                continue;
            }
            LOG.debug("removeLdapUsers: Successfully deleted user {}", userName);
        }
        if (errMsgs.size() > 0) {
            status.setStatus(22);
            status.setMsg(errMsgs.toString());
        }
    }

    /**
     * Add and remove are audited; adding a group to the default account is replied to without
     * auditOperation. Unexpected procedures get an S3AddUserResponse with status 22.
     */
    private void processS3GroupOp(RpcCallContext c, byte[] request) throws Exception {
        S3ServerProg procId = S3ServerProg.forNumber(c.procedureId);
        switch (procId) {
            case S3AddGroupProc: {
                try {
                    S3AddGroupRequest req = S3AddGroupRequest.parseFrom(request);
                    LOG.info("S3AddGroupRequest recieved Domain:{} account:{} group:{}",
                        req.getDomainName(), req.getAccountName(), req.getGroupName());
                    S3AddGroupResponse resp = groupCreate(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing group add request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3RemoveGroupProc: {
                try {
                    S3RemoveGroupRequest req = S3RemoveGroupRequest.parseFrom(request);
                    LOG.info("S3RemoveGroupRequest recieved Domain:{} account:{} group:{}",
                        req.getDomainName(), req.getAccountName(), req.getGroupName());
                    S3RemoveGroupResponse resp = groupRemove(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing group remove request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }

            case S3AddDefaultGroupProc: {
                try {
                    S3AddDefaultGroupRequest req = S3AddDefaultGroupRequest.parseFrom(request);
                    S3AddDefaultGroupResponse resp = groupAddToDefaultAccount(c, req);
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing group add request for default account.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }

            default:
                Rpc.sendReply(c, S3AddUserResponse.newBuilder().setStatus(22).setErrString("Invalid Proc.").build());
                break;
        }
    }

    /**
     * Owner check, admission of the request's account for GroupAdd, then groupMgr.groupCreate with
     * the release in finally.
     */
    private S3AddGroupResponse groupCreate(RpcCallContext c, S3AddGroupRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "GroupCreateFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AddGroupResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        String groupName = req.getGroupName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.GroupAdd, status);
        if (status.getStatus() != 0) {
            String msg = "GroupCreate fail: for Group: " + groupName + " " + status.getMsg();
            LOG.error(msg);
            return S3AddGroupResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
            return groupMgr.groupCreate(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.GroupAdd, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Same pattern as groupCreate, with the GroupRemove type.
     */
    private S3RemoveGroupResponse groupRemove(RpcCallContext c, S3RemoveGroupRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "GroupRemoveFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3RemoveGroupResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        String groupName = req.getGroupName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.GroupRemove, status);
        if (status.getStatus() != 0) {
            String msg = "GroupRemove fail: for Group: " + groupName + " " + status.getMsg();
            LOG.error(msg);
            return S3RemoveGroupResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
            return groupMgr.groupRemove(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.GroupRemove, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * The request supplies only the group name; domain and account are the defaults declared in
     * the defaults message. That account is admitted for GroupAddDefault and released in finally.
     */
    private S3AddDefaultGroupResponse groupAddToDefaultAccount(RpcCallContext c, S3AddDefaultGroupRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "groupAddToDefaultFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AddDefaultGroupResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        // getDefaultInstance gives a message with every field at its declared default, so these
        // names come from the message definition, not from stored configuration.
        String domainName= MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain();
        String accountName = MapRClusterS3Defaults.getDefaultInstance().getDefaultAccount();
        String groupName = req.getGroupName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.GroupAddDefault, status);
        if(status.getStatus() != 0) {
            String msg = "GroupAddToDefault fail: for Group: " + groupName + " " + status.getMsg();
            LOG.error(msg);
            return S3AddDefaultGroupResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
            return groupMgr.groupAddToDefaultAccount(req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.GroupAddDefault, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Bucket requests are not logged when they arrive, and every one of them is audited after its
     * handler runs. A procedure outside the five bucket cases is rejected rather than answered.
     */
    private void processS3BucketOp(RpcCallContext c, byte[] request) throws Exception {
        S3ServerProg procId = S3ServerProg.forNumber(c.procedureId);
        switch (procId) {
            case S3AddBucketProc: {
                try {
                    S3AddBucketRequest addBucketReq = S3AddBucketRequest.parseFrom(request);
                    S3AddBucketResponse resp = addBucket(c, addBucketReq);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("Exception thrown during parsing create request.");
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3RemoveBucketProc: {
                try {
                    S3RemoveBucketRequest removeReq = S3RemoveBucketRequest.parseFrom(request);
                    S3RemoveBucketResponse resp = removeBucket(c, removeReq);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("Exception thrown during parsing create request.");
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3LookupBucketProc: {
                try {
                    S3LookupBucketRequest lookupReq = S3LookupBucketRequest.parseFrom(request);
                    S3LookupBucketResponse resp = lookupBucket(c, lookupReq);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("Exception thrown during parsing create request.");
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3RenameBucketProc: {
                try {
                    S3RenameBucketRequest renameReq = S3RenameBucketRequest.parseFrom(request);
                    S3RenameBucketResponse resp = renameBucket(c, renameReq);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("Exception thrown during parsing create request.");
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3PurgeBucketOfVolProc: {
                try {
                    S3PurgeBucketOfVolRequest purgeReq = S3PurgeBucketOfVolRequest.parseFrom(request);
                    S3PurgeBucketOfVolResponse resp = purgeBucketOfVol(c, purgeReq);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("Exception thrown during parsing purge bucket of vol request.");
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            default:
                LOG.error("Procedure ID not supported");
                Rpc.rejectCall(c);
                break;
        }
    }

    /**
     * The owner check is done here first, and a failure gives status 22 with "credential not
     * present" before any handler runs. Create, modify and delete then repeat the check and reply
     * 95 as not supported. Info and list go to the domain manager. Every outcome except a parse
     * failure is audited and replied.
     */
    private void processS3DomainOp(RpcCallContext c, byte[] request) throws Exception {
        S3ServerProg procId = S3ServerProg.forNumber(c.procedureId);
        switch (procId) {
            case S3DomainCreateProc: {
                try {
                    S3DomainCreateRequest req = S3DomainCreateRequest.parseFrom(request);
                    S3DomainCreateResponse resp;
                    if(!isValidClusterOwner(c, req.hasCreds() ? req.getCreds() : null)) {
                        LOG.error("credentials is not preesnt for creating s3 domain");
                        resp = S3DomainCreateResponse.newBuilder()
                                .setStatus(22)
                                .setErrString("credential not present")
                                .build();
                    } else {
                        resp = domainCreate(c, req);
                    }
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing create domain request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3DomainModifyProc: {
                try {
                    S3DomainModifyRequest req = S3DomainModifyRequest.parseFrom(request);
                    S3DomainModifyResponse resp;
                    if(!isValidClusterOwner(c, req.hasCreds() ? req.getCreds() : null)) {
                        LOG.error("credentials is not preesnt for modifying s3 domain");
                        resp = S3DomainModifyResponse.newBuilder()
                                .setStatus(22)
                                .setErrString("credential not present")
                                .build();
                    } else{
                        resp = domainModify(c, req);
                    }
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing create modify request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3DomainInfoProc: {
                try {
                    S3DomainInfoRequest req = S3DomainInfoRequest.parseFrom(request);
                    S3DomainInfoResponse resp;
                    if (!isValidClusterOwner(c, req.hasCreds() ? req.getCreds() : null)) {
                        LOG.error("credentials is not preesnt for looking up s3 domain");
                        resp = S3DomainInfoResponse.newBuilder()
                                .setStatus(22)
                                .setErrString("credential not present")
                                .build();
                    } else {
                        resp = s3DomainManager.infoS3Domain(c, req);
                    }
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing info domain request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3DomainDeleteProc: {
                try {
                    S3DomainDeleteRequest req = S3DomainDeleteRequest.parseFrom(request);
                    S3DomainDeleteResponse resp;
                    if(!isValidClusterOwner(c, req.hasCreds() ? req.getCreds() : null)) {
                        LOG.error("credentials is not preesnt for deleting s3 domain");
                        resp = S3DomainDeleteResponse.newBuilder()
                                .setStatus(22)
                                .setErrString("credential not present")
                                .build();
                    } else {
                        resp = domainRemove(c, req);
                    }
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing create domain request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3DomainListProc: {
                try {
                    S3DomainListRequest req = S3DomainListRequest.parseFrom(request);
                    S3DomainListResponse resp;
                    if (!isValidClusterOwner(c, req.hasCreds() ? req.getCreds() : null)) {
                        LOG.error("credentials is not preesnt for listing s3 domains");
                        resp = S3DomainListResponse.newBuilder()
                                .setStatus(22)
                                .setErrString("credential not present")
                                .build();
                    } else {
                        resp = s3DomainManager.listS3Domain(c, req);
                    }
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing list domain request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            default:
                LOG.error("Procedure ID not supported");
                Rpc.rejectCall(c);
                break;
        }
    }

    /**
     * Anyone who passes the owner check gets status 95 with a not-supported message; no domain is
     * created.
     */
    private S3DomainCreateResponse domainCreate(RpcCallContext c, S3DomainCreateRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "DomainCreate Fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3DomainCreateResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        // returning not supported
        String msg = "DomainCreate Fail: Command not supported";
        LOG.error(msg);
        return S3DomainCreateResponse.newBuilder().setStatus(95).setErrString(msg).build();
    }

    /**
     * Like domainCreate, replies 95 to every caller who passes the owner check.
     */
    private S3DomainModifyResponse domainModify(RpcCallContext c, S3DomainModifyRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "DomainModify Fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3DomainModifyResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        // returning not supported
        String msg = "DomainModify Fail: Command not supported";
        LOG.error(msg);
        return S3DomainModifyResponse.newBuilder().setStatus(95).setErrString(msg).build();
    }

    /**
     * Like domainCreate, replies 95 to every caller who passes the owner check.
     */
    private S3DomainDeleteResponse domainRemove(RpcCallContext c, S3DomainDeleteRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "DomainRemove Fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3DomainDeleteResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        // returning not supported
        String msg = "DomainRemove Fail: Command not supported";
        LOG.error(msg);
        return S3DomainDeleteResponse.newBuilder().setStatus(95).setErrString(msg).build();
    }

    /**
     * Same parse, handle, audit and reply pattern. Account info is logged only at debug, and
     * record and version-set requests are replied to without auditOperation. Unexpected procedures
     * are rejected.
     */
    private void processS3AccountOp(RpcCallContext c, byte[] request) throws Exception {
        S3ServerProg procId = S3ServerProg.forNumber(c.procedureId);
        switch (procId) {
            case S3AccountCreateInitProc: {
                try {
                    S3AccountCreateInitRequest req = S3AccountCreateInitRequest.parseFrom(request);
                    LOG.info("S3AccountCreateInit recieved Domain:{} account:{}", req.getDomainName(), req.getAccountName());
                    S3AccountCreateInitResponse resp = accountCreateInit(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing account create init request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3AccountCreateConfirmProc: {
                try {
                    S3AccountCreateConfirmRequest req = S3AccountCreateConfirmRequest.parseFrom(request);
                    LOG.info("S3AccountConfirm recieved Domain:{} account:{}", req.getDomainName(), req.getAccountName());
                    S3AccountCreateConfirmResponse resp = accountCreateConfirm(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing account create confirm request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3AccountInfoProc: {
                try {
                    S3AccountInfoRequest req = S3AccountInfoRequest.parseFrom(request);
                    LOG.debug("S3AccountInfo recieved Domain:{} account:{}", req.getDomainName(), req.getAccountName());
                    S3AccountInfoResponse resp = accountInfo(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing account info request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3AccountListProc: {
                try {
                    S3AccountListRequest req = S3AccountListRequest.parseFrom(request);
                    LOG.info("S3AccountList recieved Domain:{} account:{}", req.getDomainName());
                    S3AccountListResponse resp = accountList(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing account list request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3AccountModifyProc: {
                try {
                    S3AccountModifyRequest req = S3AccountModifyRequest.parseFrom(request);
                    LOG.info("S3AccountModify recieved Domain:{} account:{}", req.getDomainName(), req.getAccountName());
                    S3AccountModifyResponse resp = accountModify(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing account modify request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3AccountRemoveInitProc: {
                try {
                    S3AccountRemoveInitRequest req = S3AccountRemoveInitRequest.parseFrom(request);
                    LOG.info("S3AccountRemoveInit recieved Domain:{} account:{}", req.getDomainName(), req.getAccountName());
                    S3AccountRemoveInitResponse resp = accountRemoveInit(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing account remove init request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3AccountRemoveConfirmProc: {
                try {
                    S3AccountRemoveConfirmRequest req = S3AccountRemoveConfirmRequest.parseFrom(request);
                    LOG.info("S3AccountRemoveConfirm recieved account:{}", req.getAccountId());
                    S3AccountRemoveConfirmResponse resp = accountRemoveConfirm(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing account remove confirm request.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3AccountRecordProc: {
                try {
                    S3AccountRecordReq req = S3AccountRecordReq.parseFrom(request);
                    LOG.debug("Received S3AccountRecord for account:{}", req.getAccountId());
                    S3AccountRecordResp resp = getAccountRecord(c, req);
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3AccountRecordProc.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            case S3AccountVersionSetProc: {
                try {
                    S3AccountVersionSetReq req = S3AccountVersionSetReq.parseFrom(request);
                    LOG.info("Received S3AccountVersionSetProc for account:{}", req.getAccountId());
                    S3AccountVersionSetResp resp = setAccountVersion(c, req);
                    Rpc.sendReply(c, resp);
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("exception parsing S3AccountVersionSetProc.", e);
                    Rpc.rejectCall(c);
                    return;
                }
                break;
            }
            default:
                LOG.error("Procedure ID:{} not supported", procId);
                Rpc.rejectCall(c);
                break;
        }
    }

    /**
     * Owner check, then the account is admitted under the AccountCreate type before
     * accountCreateInit and released in finally.
     */
    private S3AccountCreateInitResponse accountCreateInit(RpcCallContext c, S3AccountCreateInitRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "AccountCreateInit Fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AccountCreateInitResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.AccountCreate, status);
        if (status.getStatus() != 0) {
            String msg = "AccountCreateInit fail, " + status.getMsg();
            LOG.error(msg);
            return S3AccountCreateInitResponse.newBuilder().setStatus(status.getStatus()).setErrString(msg).build();
        }

        try {
            return accountMgr.accountCreateInit(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.AccountCreate, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Uses the same AccountCreate type as the init step, so both halves of an account creation go
     * through the same admission kind.
     */
    private S3AccountCreateConfirmResponse accountCreateConfirm(RpcCallContext c, S3AccountCreateConfirmRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "AccountCreateConfirm Fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AccountCreateConfirmResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.AccountCreate, status);
        if (status.getStatus() != 0) {
            String msg = "AccountCreateConfirm fail, " + status.getMsg();
            LOG.error(msg);
            return S3AccountCreateConfirmResponse.newBuilder().setStatus(status.getStatus()).setErrString(msg).build();
        }

        try {
            return accountMgr.confirmAccountCreate(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.AccountCreate, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Owner check, admission for AccountModify, then accountModify with the release in finally.
     */
    private S3AccountModifyResponse accountModify(RpcCallContext c, S3AccountModifyRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "AccountModify Fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AccountModifyResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.AccountModify, status);
        if (status.getStatus() != 0) {
            String msg = "AccountModify fail, " + status.getMsg();
            LOG.error(msg);
            return S3AccountModifyResponse.newBuilder().setStatus(status.getStatus()).setErrString(msg).build();
        }

        try {
            return accountMgr.accountModify(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.AccountModify, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Admission is by name when the request has one, otherwise by id. The finally block repeats
     * the same choice so the release matches the admission. A request with neither skips both and
     * calls accountInfo with status still 0.
     */
    private S3AccountInfoResponse accountInfo(RpcCallContext c, S3AccountInfoRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "AccountInfo Fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AccountInfoResponse.newBuilder().setStatus(1).setErrMsg(msg).build();
        }
        S3Status status = new S3Status();

        if (req.hasAccountName()) {
            accountMgr.canProcessRequest(req.getDomainName(), req.getAccountName(), S3AccountRequestType.AccountInfo, status);
        } else if (req.hasAccountId()) {
            accountMgr.canProcessRequest(req.getAccountId(), S3AccountRequestType.AccountInfo, status);
        }
        if (status.getStatus() != 0) {
            String msg = "AccountInfo fail, " + status.getMsg();
            LOG.error(msg);
            return S3AccountInfoResponse.newBuilder().setStatus(status.getStatus()).setErrMsg(msg).build();
        }

        try {
            return accountMgr.accountInfo(c, req);
        } finally {
            if (req.hasAccountName()) {
                accountMgr.requestProcessed(req.getDomainName(), req.getAccountName(), S3AccountRequestType.AccountInfo, status);
            } else if (req.hasAccountId()) {
                accountMgr.requestProcessed(req.getAccountId(), S3AccountRequestType.AccountInfo, status);
            }
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Only the owner check guards listing; no account is admitted, since the list spans accounts.
     */
    private S3AccountListResponse  accountList(RpcCallContext c, S3AccountListRequest req){
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "AccountList Fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AccountListResponse.newBuilder().setStatus(1).setErrMsg(msg).build();
        }

        return accountMgr.accountList(c, req);
    }

    /**
     * Owner check, then the account is admitted by name for AccountRemove before
     * accountRemoveInit, with the release in finally.
     */
    private S3AccountRemoveInitResponse accountRemoveInit(RpcCallContext c, S3AccountRemoveInitRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3AccountRemoveInit fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AccountRemoveInitResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        String domainName = req.getDomainName();
        String accountName = req.getAccountName();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.AccountRemove, status);
        if (status.getStatus() != 0) {
            String msg = "AccountRemoveInit fail, " + status.getMsg();
            LOG.error(msg);
            return S3AccountRemoveInitResponse.newBuilder().setStatus(status.getStatus()).setErrString(msg).build();
        }

        try {
            return accountMgr.accountRemoveInit(c, req);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.AccountRemove, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * The confirm step identifies the account by id rather than by name, and admits and releases
     * it under the same AccountRemove type as the init step.
     */
    private S3AccountRemoveConfirmResponse accountRemoveConfirm(RpcCallContext c, S3AccountRemoveConfirmRequest req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3AccountRemoveConfirm fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AccountRemoveConfirmResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        int accountId = req.getAccountId();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(accountId, S3AccountRequestType.AccountRemove, status);
        if (status.getStatus() != 0) {
            String msg = "AccountRemoveConfirm fail, " + status.getMsg();
            LOG.error(msg);
            return S3AccountRemoveConfirmResponse.newBuilder().setStatus(status.getStatus()).setErrString(msg).build();
        }

        try {
            return accountMgr.accountRemoveConfirm(c, req);
        } finally {
            accountMgr.requestProcessed(accountId, S3AccountRequestType.AccountRemove, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Owner check, then a missing account id gives status 22 before any admission. Otherwise the
     * account is admitted by id for AccountRecord and released after the record is fetched.
     */
    private S3AccountRecordResp getAccountRecord(RpcCallContext c, S3AccountRecordReq req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3AccountRecord proc fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AccountRecordResp.newBuilder().setStatus(1).setErrString(msg).build();
        }
        if (!req.hasAccountId()) {
            String msg = "S3AccountRecord proc fail: account ID missing";
            LOG.error(msg);
            return S3AccountRecordResp.newBuilder().setStatus(22).setErrString(msg).build();
        }

        int accountId = req.getAccountId();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(accountId, S3AccountRequestType.AccountRecord, status);
        if (status.getStatus() != 0) {
            String msg = "AccountRecordProc fail, " + status.getMsg();
            LOG.error(msg);
            return S3AccountRecordResp.newBuilder().setStatus(status.getStatus()).setErrString(msg).build();
        }

        try {
            return accountMgr.getAccountRecord(accountId);
        } finally {
            accountMgr.requestProcessed(accountId, S3AccountRequestType.AccountRecord, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Same owner and id checks as getAccountRecord, with the AccountSetVersion type and
     * accountMgr.setAccountVersion.
     */
    private S3AccountVersionSetResp setAccountVersion(RpcCallContext c, S3AccountVersionSetReq req) {
        CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "S3AccountVersionSet proc fail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AccountVersionSetResp.newBuilder().setStatus(1).setErrString(msg).build();
        }
        if (!req.hasAccountId()) {
            String msg = "S3AccountVersionSet proc fail: account ID missing";
            LOG.error(msg);
            return S3AccountVersionSetResp.newBuilder().setStatus(22).setErrString(msg).build();
        }

        int accountId = req.getAccountId();
        S3Status status = new S3Status();

        accountMgr.canProcessRequest(accountId, S3AccountRequestType.AccountSetVersion, status);
        if (status.getStatus() != 0) {
            String msg = "S3AccountVersionSet proc fail, " + status.getMsg();
            LOG.error(msg);
            return S3AccountVersionSetResp.newBuilder().setStatus(status.getStatus()).setErrString(msg).build();
        }

        try {
            return accountMgr.setAccountVersion(req);
        } finally {
            accountMgr.requestProcessed(accountId, S3AccountRequestType.AccountSetVersion, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    // All bucket operations are synchronized to avoid making any changes to tables while
    // someone is reading the table.
    private synchronized S3AddBucketResponse addBucket(RpcCallContext c, S3AddBucketRequest request) throws Exception {
        CredentialsMsg creds = request.hasCreds() ? request.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "AddBucketFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3AddBucketResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        String domainName = request.getDomainName();
        String accountName = request.getAccountName();
        String bucketName = request.getBucketName();
        S3Status status = new S3Status();

        // Admission happens while this object's monitor is held, so no other synchronized bucket
        // operation can interleave with the check.
        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.BucketAdd, status);
        if (status.getStatus() != 0) {
            String msg = "BucketCreateFail: bucket: " + bucketName + " " + status.getMsg();
            LOG.error(msg);
            return S3AddBucketResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }

        try {
            // The release in finally runs whether addBucket returns or throws.
            return bktManager.addBucket(c, request);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.BucketAdd, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Package-private and synchronized like the other bucket operations. It needs only the owner
     * check; no account is admitted for a lookup.
     */
    synchronized S3LookupBucketResponse lookupBucket(RpcCallContext c, S3LookupBucketRequest request) throws Exception {
        CredentialsMsg creds = request.hasCreds() ? request.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "LookupBucketFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3LookupBucketResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }
        LOG.debug("lookupBucket domainName: {}  accountName: {} bucketName: {}", request.getDomainName(),
                                                            request.getAccountName(), request.getBucketName());
        return bktManager.lookupBucket(c, request);
    }

    /**
     * The request names only the bucket, so the owning account is read from the stored bucket row
     * and that account is admitted for BucketRemove. A failed fetch returns its status before any
     * admission. The monitor is held across the fetch, the admission and the removal.
     */
    private synchronized S3RemoveBucketResponse removeBucket(RpcCallContext c, S3RemoveBucketRequest request) throws Exception {
        CredentialsMsg creds = request.hasCreds() ? request.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "RemoveBucketFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3RemoveBucketResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        S3Status status = new S3Status();
        // An empty domain name in the request means the default domain. The request itself still
        // goes to removeBucket unchanged.
        String domainName = request.getDomainName().isEmpty() ? S3DomainManager.getDefaultDomainName()
                                                              : request.getDomainName();
        String bucketName = request.getBucketName();
        CLDBS3BucketRow bucketRow = bktManager.fetchBucket(domainName, bucketName, status);
        if(status.getStatus() != 0) {
            String msg = "BucketRemoveFail: error in fetching bucket: " + bucketName + " " + status.getMsg();
            LOG.error(msg);
            return S3RemoveBucketResponse.newBuilder()
                .setStatus(status.getStatus())
                .setErrString(msg)
                .build();
        }
        // The account is taken from the bucket's stored properties rather than from the request.
        String accountName = bucketRow.getBucketProps().getAccountName();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.BucketRemove, status);
        if (status.getStatus() != 0) {
            String msg = "BucketRemoveFail: bucket: " + bucketName + " " + status.getMsg();
            LOG.error(msg);
            return S3RemoveBucketResponse.newBuilder()
                    .setStatus(status.getStatus())
                    .setErrString(msg)
                    .build();
        }

        try {
            return bktManager.removeBucket(c, request);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.BucketRemove, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Same flow as removeBucket, but the source bucket's row decides which account is admitted for
     * BucketRename.
     */
    private synchronized S3RenameBucketResponse renameBucket(RpcCallContext c, S3RenameBucketRequest request) throws Exception {
        CredentialsMsg creds = request.hasCreds() ? request.getCreds() : null;
        if (!isValidClusterOwner(c, creds)) {
            String msg = "RenameBucketFail: Only Cluster owner is allowed to issue this command";
            LOG.error(msg);
            return S3RenameBucketResponse.newBuilder().setStatus(1).setErrString(msg).build();
        }

        S3Status status = new S3Status();
        String domainName = request.getDomainName().isEmpty() ? S3DomainManager.getDefaultDomainName()
                                                              : request.getDomainName();
        String srcBucketName = request.getCurrentBucketName();

        CLDBS3BucketRow bucketRow = bktManager.fetchBucket(domainName, srcBucketName, status);
        if(status.getStatus() != 0) {
            String msg = "BucketRenameFail: error in fetching source bucket: " + srcBucketName + " " + status.getMsg();
            LOG.error(msg);
            return S3RenameBucketResponse.newBuilder()
                    .setStatus(status.getStatus())
                    .setErrString(msg)
                    .build();
        }
        String accountName = bucketRow.getBucketProps().getAccountName();

        accountMgr.canProcessRequest(domainName, accountName, S3AccountRequestType.BucketRename, status);
        if (status.getStatus() != 0) {
            String msg = "BucketRenameFail: bucket: " + srcBucketName + " " + status.getMsg();
            LOG.error(msg);
            return S3RenameBucketResponse.newBuilder()
                    .setStatus(status.getStatus())
                    .setErrString(msg)
                    .build();
        }

        try {
            return bktManager.renameBucket(c, request);
        } finally {
            accountMgr.requestProcessed(domainName, accountName, S3AccountRequestType.BucketRename, status);
            if (status.getStatus() != 0) {
                LOG.error("Request Processed returned error: {}", status.getMsg());
            }
        }
    }

    /**
     * Needs both an account id and a volume id, otherwise status 22. No owner check is made here.
     * The account is admitted by id, then the volume must be marked prepare-for-delete before
     * purgeBucketOfVol runs.
     */
    private synchronized S3PurgeBucketOfVolResponse purgeBucketOfVol(RpcCallContext c, S3PurgeBucketOfVolRequest request) throws Exception {
        S3Status status = new S3Status();

        if (request.hasAccountId() && request.hasVolId()) {
            int accountId = request.getAccountId();
            accountMgr.canProcessRequest(accountId, S3AccountRequestType.PurgeBucketOfVol, status);
            if (status.getStatus() != 0) {
                 String msg = "PurgeBucketOfVolFail: accountId: " + accountId + " VolId: " + request.getVolId() + " " + status.getMsg();
                 LOG.error(msg);
                 return S3PurgeBucketOfVolResponse.newBuilder()
                        .setStatus(status.getStatus())
                        .setErrMsg(msg)
                        .build();
            }

            // Reuses status: 0 when the volume is marked prepare-for-delete; otherwise a non-zero
            // code and a message, as set in the check.
            isVolumeMarkedPrepareForDelete(request.getVolId(), status);
            if (status.getStatus() != 0) {
                 String msg = "PurgeBucketOfVolFail: accountId: " + accountId + " VolId: " + request.getVolId() + " " + status.getMsg();
                 LOG.error(msg);
                 return S3PurgeBucketOfVolResponse.newBuilder()
                        .setStatus(status.getStatus())
                        .setErrMsg(msg)
                        .build();
            }

            try {
                // requestProcessed in finally runs for the purge call whether it returns or
                // throws.
                return bktManager.purgeBucketOfVol(c, request);
            } finally {
                accountMgr.requestProcessed(accountId, S3AccountRequestType.PurgeBucketOfVol, status);
                if (status.getStatus() != 0) {
                    LOG.error("Request Processed returned error: {}", status.getMsg());
                }
            }
        }

        String msg = "PurgeBucketForVol: Missing accountId or VolId param";
        LOG.error(msg);
        return S3PurgeBucketOfVolResponse.newBuilder()
                .setStatus(22)
                .setErrMsg(msg)
                .build();
    }

    /**
     * Resets status, then asks the CLDB for the volume's properties. Status stays 0 only when the
     * prepare-for-delete flag is set. No reply data gives 22, an unflagged volume gives 13, and an
     * exception gives 22 with the exception text.
     */
    private void isVolumeMarkedPrepareForDelete(int volId, S3Status status) {
        status.resetStatus();
        byte[] data = null;
        VolumePropertiesLookupRequest volPropsReq = VolumePropertiesLookupRequest.newBuilder()
            .setVolumeId(volId)
            .setCreds(serverCreds)
            .build();

        LOG.debug("Issuing volume properties lookup: {} ", volId);
        VolumePropertiesLookupResponse volLookupResp;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(CLDBRpcCommonUtils.getInstance().getCurrentClusterName(), MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.VolumePropertiesLookupProc.getNumber(), volPropsReq,
                    VolumePropertiesLookupResponse.class, ServerKeyType.ServerKey, 40);
            if (data == null) {
                LOG.warn("Volume {} doesn't exist", volId);
                status.setStatus(22);
                status.setMsg("Volume " + volId + " doesn't exist");
                return;
            }
            volLookupResp = VolumePropertiesLookupResponse.parseFrom(data);
            if (volLookupResp.getVolProperties().getPrepareForDelete()) {
                return;
            }

            LOG.warn("Volume {} not ready for delete", volId);
            status.setStatus(13);
            status.setMsg("Volume is not ready for delete");
            return;
        } catch (Exception e) {
            LOG.warn("VolumePropertiesLookup for {}: Exception: {}", volId, e);
            status.setStatus(22);
            status.setMsg("VolumePropertiesLookup for " + volId + " Exception: " + e);
        }
    }

    /**
     * The state lives in the configuration object, so reloading the configuration on a role change
     * is what lets initialization run again.
     */
    private S3ServerState getState() {
        return cldbS3ServerConf.getState();
    }

    private void setState(S3ServerState state) {
        cldbS3ServerConf.setState(state);
    }

    /**
     * Both INITIALIZING_SLAVE and S3_SERVER_SLAVE count, so a slave still initializing is already
     * treated as a slave for role changes.
     */
    private boolean isS3ServerSlave() {
        S3ServerState curState = getState();
        return (curState == S3ServerState.INITIALIZING_SLAVE ||
                curState == S3ServerState.S3_SERVER_SLAVE);
    }
    /**
     * Both INITIALIZING_MASTER and S3_SERVER_MASTER count as master.
     */
    private boolean isS3ServerMaster() {
        S3ServerState curState = getState();
        return (curState == S3ServerState.INITIALIZING_MASTER ||
                curState == S3ServerState.S3_SERVER_MASTER);
    }

    /**
     * Every owner check in the handlers goes through this single call to isClusterOwner.
     */
    private boolean isValidClusterOwner(RpcCallContext c, CredentialsMsg creds) {
        return isClusterOwner(c, creds);
    }

    /**
     * True when some credentials can be resolved for the call, from the context or the request.
     */
    private boolean isValidCredentials(RpcCallContext c, CredentialsMsg creds) {
        CredentialsMsg credsMsg = getUserCreds(c, creds);
        return (credsMsg != null);
    }

    /**
     * With a context, the context credentials are parsed unless the call allows impersonation and
     * the request carried creds, in which case the request creds are used. A parse failure gives
     * null. Without a context the passed creds are returned, even if null. For example, a caller
     * without impersonation who sends creds for another uid is still judged by the context
     * credentials.
     */
    public static CredentialsMsg getUserCreds(RpcCallContext c, CredentialsMsg creds) {
        if (c != null && (!c.allowsImpersonation || creds == null)) {
            try {
                return CredentialsMsg.parseFrom(c.credsArray);
            } catch (Exception e) {
                return null;
            }
        } else {
            return creds;
        }
    }

    /**
     * Fills the current thread's audit record, which auditOperation later logs and clears. A null
     * or empty resource name leaves the resource untouched.
     */
    public static void addAuditRecord(CredentialsMsg creds,
                                      AuditRecord.Op op,
                                      String resourceName) {
        AuditRecord auditRecord = getInstance().getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(op);
        if (resourceName != null && !resourceName.isEmpty()) {
            auditRecord.setResource(resourceName);
        }
    }

    public CredentialsMsg getServerCreds() {
        return serverCreds;
    }

    /**
     * Returns the owner uid loaded in initializeS3Server; it is 0 until the first initialization
     * attempt runs.
     */
    public int getClusterOwner() {
        return clusterOwnerId;
    }

    public S3ServerConfiguration getS3Conf() {
        return cldbS3ServerConf;
    }

    /**
     * Owner means the resolved credentials' uid equals the configured owner uid; unresolvable
     * credentials are never the owner. For example, with owner uid 5000, resolved uid 5000 passes
     * and uid 0 does not.
     */
    public boolean isClusterOwner(RpcCallContext c, CredentialsMsg creds) {
        CredentialsMsg credsMsg = getUserCreds(c, creds);
        if (credsMsg == null) {
            return false;
        }
        // return true if cluster owner
        return credsMsg.getUid() == getClusterOwner();
    }

    /**
     * True while at least one key status change is pending.
     */
    public boolean hasS3KeysWithStatusUpdate() {
        return s3KeyStatusMap.size() != 0;
    }

    /**
     * A second call for the same key replaces the earlier flag, so only the latest status per key
     * is kept.
     */
    public void addS3KeyAndStatus(String key, boolean enabled) {
        s3KeyStatusMap.put(key, Boolean.valueOf(enabled));
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller or by other threads show
     * through it.
     */
    public Map<String, Boolean> getS3KeyAndStatus() {
        return s3KeyStatusMap;
    }

    public void removeS3KeyAndStatus(String key) {
        s3KeyStatusMap.remove(key);
    }

    /**
     * Clears every pending key update at once.
     */
    public void resetS3KeyUpdateList() {
        s3KeyStatusMap.clear();
    }

    @Override
    public ExecutorService getThreadPool(RpcCallContext c) {
        // Delegates to the pools set up in instantiateS3Server.
        return cldbS3ServerThreadPools.getThreadPool(c);
    }

    /**
     * Does no checks.
     */
    @Override
    public void healthCheck() {
    }

    /**
     * Plain holder of startup settings; unset fields keep Java defaults of false, 0 or null.
     * createInstance passes it to the configuration, and instantiateS3Server reads the thread
     * counts, ted flag and creds from it.
     */
    public static class Builder {
        private String clusterName;
        private boolean isSecureCluster;
        private CredentialsMsg creds;
        private int numWorkerThreads;
        private int numRpcThreads;
        private int ownerId;
        private int maxPermanentKeys;
        private boolean isTedEnabled;
        private boolean isSlave;
        private boolean isS3FeatureEnabled;
        private boolean isAuditEnabled;
        private String s3TableVolumesPath;
        private String s3DomainsPath;
        private String s3EnterpriseTablesVolumeName;
        private String s3ClusterTablesVolumeName;
        private List<Integer> clusterFcUids;

        public Builder setClusterName(String clusterName) {
            this.clusterName = clusterName;
            return this;
        }

        public String getClusterName() {
            return clusterName;
        }

        public boolean getIsSecureCluster() {
            return isSecureCluster;
        }

        public Builder setIsSecureCluster(boolean val) {
            isSecureCluster = val;
            return this;
        }

        public Builder setCreds(CredentialsMsg creds) {
            this.creds = creds;
            return this;
        }

        public CredentialsMsg getCreds() {
            return creds;
        }

        public Builder setNumWorkerThreads(int numWorkerThreads) {
            this.numWorkerThreads = numWorkerThreads;
            return this;
        }

        public int getNumWorkerThreads() {
            return numWorkerThreads;
        }

        public Builder setNumRpcThreads(int numRpcThreads) {
            this.numRpcThreads = numRpcThreads;
            return this;
        }

        public int getNumRpcThreads() {
            return numRpcThreads;
        }

        public Builder setOwnerId(int ownerId) {
            this.ownerId = ownerId;
            return this;
        }

        public int getOwnerId() {
            return ownerId;
        }

        public Builder setIsTedEnabled(boolean isTedEnabled) {
            this.isTedEnabled = isTedEnabled;
            return this;
        }

        public boolean getIsTedEnabled() {
            return isTedEnabled;
        }

        public Builder setIsSlave(boolean isSlave) {
            this.isSlave = isSlave;
            return this;
        }

        /**
         * Derived from isSlave rather than stored, so a builder is always exactly one of master or
         * slave.
         */
        public boolean getIsMaster() {
            return (!isSlave);
        }

        public boolean getIsSlave() {
            return isSlave;
        }

        public Builder setIsS3FeatureEnabled(boolean isS3FeatureEnabled) {
            this.isS3FeatureEnabled = isS3FeatureEnabled;
            return this;
        }

        public boolean getIsS3FeatureEnabled() {
            return isS3FeatureEnabled;
        }

        public Builder setIsAuditEnabled(boolean isAuditEnabled) {
            this.isAuditEnabled = isAuditEnabled;
            return this;
        }

        public boolean getIsAuditEnabled() {
            return isAuditEnabled;
        }

        public Builder setMaxPermanentKeys(int maxPermanentKeys) {
            this.maxPermanentKeys = maxPermanentKeys;
            return this;
        }

        public int getMaxPermanentKeys() {
            return maxPermanentKeys;
        }

        public Builder setS3TableVolumesPath(String path) {
            this.s3TableVolumesPath = path;
            return this;
        }

        public String getS3TableVolumesPath() {
            return s3TableVolumesPath;
        }

        public Builder setS3DomainsPath(String path) {
            this.s3DomainsPath = path;
            return this;
        }

        public String getS3DomainsPath() {
            return s3DomainsPath;
        }

        public Builder setS3EnterpriseTablesVolumeName(String name) {
            this.s3EnterpriseTablesVolumeName = name;
            return this;
        }

        public String getS3EnterpriseTablesVolumeName() {
            return s3EnterpriseTablesVolumeName;
        }

        public Builder setS3ClusterTablesVolumeName(String name) {
            this.s3ClusterTablesVolumeName = name;
            return this;
        }

        public String getS3ClusterTablesVolumeName() {
            return s3ClusterTablesVolumeName;
        }

        public Builder setClusterFcUids(List<Integer> fcUids) {
            this.clusterFcUids = fcUids;
            return this;
        }

        public List<Integer> getClusterFcUids() {
            return clusterFcUids;
        }
    }
}

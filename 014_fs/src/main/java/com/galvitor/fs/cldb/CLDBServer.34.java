package com.galvitor.fs.cldb;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.VipManager;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * RPC entry point and ZooKeeper watcher for this CLDB. Role changes and connection events all
 * synchronize on waitForZKReconnectThread, so connect, disconnect, expiry and lock-deletion
 * handling never run at the same time as tryBecomeMaster.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

    CLDB cldb;
    /** 
     * ActiveVolumeMap contains the volumes known to this CLDB.
     */
    ActiveVolumeMap volumeMap;
    Table tableStore;

    ZooKeeperClient zkClient;
    CLDBConfiguration conf;
    CldbDiagnostics cldbDiag;
    private String zkConnectString;
    Security.CredentialsMsg cldbCreds;
    private LicenseManager licenseManager;
    WaitForZKReconnect waitForZKReconnectThread;
    /**
     * Volatile because tryBecomeMaster polls it from a different thread than the one that sets it;
     * without it the loop might never see the update.
     */
    volatile boolean cldbInternalInitDone;

    private static final Logger LOG = LogManager.getLogger(CLDBServer.class);

    private PermissionsManager permsManager;

    /* Store the IP address of the caller, per thread.
     */
    private static final ThreadLocal<Common.IPAddress> thrLocalCaller =
        new ThreadLocal<Common.IPAddress>() {
            // A thread that never set a caller reads null here; movevIps logs this value on its
            // error path.
            protected Common.IPAddress initialValue() {
                return null;
            }
        };

    private VolumeManager volumeManager;
    private Cluster cluster;
    private VipManager vipManager;

    /** Returns the interval, in milliseconds, at which the scheduling
     * background activity will be performed
     * @return Returns the frequency of snapshots, mirrors schedule, in milliseconds
     */
    private long getSchedulingTaskFrequency() {
        // Default is 60 * 1000 = 60000 ms, one minute. The property is read as a plain millisecond
        // count, and a non-numeric value keeps the default with a warning. There is no range
        // check, so zero or a negative value is returned as given.
        long schedule = 60*1000;
        String scheduleProperty = conf.getProperty("cldb.snap.schedule.interval");
        if (scheduleProperty != null) {
            try {
                schedule = Long.valueOf(scheduleProperty);
            } catch (NumberFormatException nfe) {
                if (LOG.isWarnEnabled())
                    LOG.warn("cldb.snap.schedule.interval property is NOT Long: "+
                             scheduleProperty + ". Using default");
            }
        }
        return schedule;
    }

    private void onAcquiringZKLock() throws Exception {
        // Only a CLDB that is neither read-write master nor register-ready master does the
        // transition. A read-write master only refreshes its diagnostic state, and a
        // register-ready one does nothing, so repeated calls are harmless.
        if (!conf.isMasterReadWrite() && !conf.isMasterRegisterReady()) {
            zkClient.becomeMasterForKvStoreContainer ();
            //hold the table-open lock while switching the mode to master register ready
            tableStore.openTableAndSetCLDBModeLock.lock();
            try {
                // The feature flags, the mode, the diagnostics and isInited all change inside the
                // same lock hold, so a table open never sees the new mode with stale flags. The
                // finally releases the lock even if a setter throws.
                conf.setOnDiskContainerSizeReductionEnabled(false);
                conf.setHashedStringSupportEnabled(false);
                conf.setSpCntrMapImprovedFanoutCompleted(false);
                conf.setMode(CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY);
                cldbDiag.setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_FS_REGISTER);
                cldbDiag.setS3State(CLDBProto.CldbStateInfo.S3StateEnum.INITIALIZATION_NOT_ATTEMPTED);
                conf.setIsInited(false);
            } finally {
                tableStore.openTableAndSetCLDBModeLock.unlock();
            }

            // Started after the lock is released, so the thread never runs while the lock is still
            // held.
            startWaitForLocalKvstoreThread();
        } else if(conf.isMasterReadWrite()) {
            cldbDiag.setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.CLDB_IS_MASTER_READ_WRITE);
        }
    }

    /**
     * Performs operations so that we can determine our role in the CLDB cluster.
     * Before that, we make sure that the CLDB initialization internally
     * is complete.
     */
    private void tryBecomeMaster() {
        //wait for internal init to complete.
        while (!cldbInternalInitDone) {
            // Polls every 3 seconds with no upper bound. Interrupts are swallowed, so only
            // cldbInternalInitDone ends the wait.
            LOG.info("tryBecomeMaster: Waiting for cldb init to complete.");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) { }
        }

        try {
            boolean becameMaster = false;
            /* Do not let the wait for reconnect thread interrupt us while we
             * are becoming a master/slave.
             */ 
            synchronized (waitForZKReconnectThread) {
                // The master check and the reconnect thread's state change happen inside one lock
                // hold. The master state is set up first, then the thread is marked connected and
                // master, and only then woken, so it never wakes into a half-built state.
                becameMaster = zkClient.isMaster();
                if (becameMaster) {
                    onAcquiringZKLock();
                    zkClient.setCacheContainerInfo(true);
                    waitForZKReconnectThread.setConnected(true);
                    waitForZKReconnectThread.setIsMasterCLDB(true);
                    //wake up the reconnect thread so that it sees the new state
                    waitForZKReconnectThread.interrupt();
                }
            }

            // A CLDB that is already a slave, or becoming one, only refreshes diagnostics.
            // Otherwise BECOMING_SLAVE is set before the slave thread starts, so a later call
            // takes the first branch and does not start a second thread.
            if (!becameMaster) {
                if (conf.isSlave() || conf.isBecomingSlave()) {
                    if (conf.isSlave()) {
                        CldbDiagnostics.getInstance().setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.CLDB_IS_SLAVE_READ_ONLY);
                    }
                } else {
                    conf.setMode(CLDBConfiguration.CLDBMode.BECOMING_SLAVE);

                    // Reject-root and squash-root are on only when the configured value is exactly
                    // 1. Any other value turns them off.
                    permsManager.initializeInstance(this.cluster, getClusterOwnerUid(),
                        ((conf.cldbRejectRoot() == 1) ? true : false),
                        ((conf.cldbSquashRoot() == 1) ? true : false), null);

                    startBecomeSlaveThread();
                }
            }


        } catch (Exception e) {
            // Any failure while setting up either role shuts the CLDB down rather than leaving it
            // with no role.
            getCLDB().shutdown("tryBecomeMaster: Could not determine CLDB role", e);
        }
    }

    //is called while holding the waitForZKReconnectThread lock
    private void waitAndAcquireZnodeLock() {
        // setConnected comes before interrupt so the woken thread reads the new state.
        waitForZKReconnectThread.setConnected(true);
        //wake up the thread if it was waiting
        waitForZKReconnectThread.interrupt();
    }

    /**
     * Called when the connection to ZooKeeper is established:
     * <li> creates the ephemeral CLDB node and stores the CLDB info
     * <li> waits for the master lock or tries to become the master
     */
    private void onZKConnect() {
        if (LOG.isInfoEnabled()) {
            LOG.info("onZKConnect: The CLDB has successfully connected to the ZooKeeper server "
                    + zkClient.getZKInfo() + " in the ZooKeeper ensemble with connection string "
                    + zkConnectString);
        }

        try {
             // Order matters: the connection is initialized, the ephemeral node is created and its
             // info stored, and only then is the role decided.
             zkClient.initOnConnect ();

             zkClient.createEphemeralCLDBNode();
             zkClient.storeCLDBInfo();

            //if we are already the master or are becoming master, try to become master, else wait for the lock
            if (!conf.isMasterRegisterReady() && !conf.isMasterReadWrite()) {
                // A CLDB that is not yet master hands lock acquisition to the reconnect thread
                // instead of competing here.
                waitAndAcquireZnodeLock();
            } else {
                tryBecomeMaster();
            }
            // Set only after every step succeeds. On an exception the flag keeps its old value and
            // the error is only logged.
            conf.zkConnected = true;
        } catch (Exception e) {
            LOG.error("onZKConnect: Could not determine CLDB role");
        }
    }

    /**
     * Suspends master activities till the zookeeper connection is reestablished.
     */
    private void suspendMaster() {
        // The flag is cleared before the interrupt, so the woken thread suspends master work.
        waitForZKReconnectThread.setConnected(false);
        waitForZKReconnectThread.interrupt();
    }
  

    public void onZKReconnectTimeout() {
        // Shutdown runs under the reconnect lock so no connect event can be handled while it is in
        // progress.
        synchronized(waitForZKReconnectThread) {
            String msg;
            msg = "The CLDB is going to shut down now because it could not connect to the ZooKeeper ensemble with connection string "
                + zkConnectString
                + " within "
                + 10
                + " seconds";
            cldb.shutdown(msg, null);
        }
    }

    /**
     * event for zookeeper disconnect from the server.
     *<li> The master CLDB is suspended till the zookeeper connection is established back.
     */
    private void onZKDisconnect() {
        if (LOG.isInfoEnabled()) {
            LOG.info ("onZKDisconnect: The CLDB has lost its connection to the ZooKeeper ensemble with the connection string " + zkConnectString);
        }

        // Cleared for every mode before the mode-specific handling.
        conf.zkConnected = false;

        CLDBConfiguration.CLDBMode mode = conf.getMode();
        // Only the two master modes stop caching container info and suspend. Initializing and
        // slave modes keep running while disconnected.
        switch(mode) {

            case INITIALIZE:
                //do nothing
                break;

            case MASTER_REGISTER_READY:
                zkClient.setCacheContainerInfo(false);
                suspendMaster();
                break;

            case BECOMING_SLAVE:
                break;
            case SLAVE_READ_ONLY:
            	//Nothing specific to do
            	break;

            case MASTER_READ_WRITE:
                zkClient.setCacheContainerInfo(false);
                suspendMaster();
                break;

            default:
                if (LOG.isWarnEnabled()) {
                    LOG.warn("onZKDisconnect: The mode " + mode + " of this CLDB could not be determined at the time when it lost its connection to the ZooKeeper ensemble");
                }
                break;
        }
    }
    /**
     * event for zookeeper session expiry.
     *<li> a CLDB that does not hold the master lock reinitializes ZooKeeper
     *<li> a CLDB that holds the master lock shuts down
     */
    private void onZKSessionExpired() {
        conf.zkConnected = false;

        // A CLDB that is not master resets and reconnects. A master shuts down, because it must
        // not keep acting as master after the session that held the lock has expired.
        if (!conf.isMasterReadWrite() && !conf.isMasterRegisterReady()) {
            //session has expired no matter what.
            waitForZKReconnectThread.setConnected(false);
            initZooKeeper();
            return;
        }

        //if we hold the CLDB lock, we want to shutdown straight here.
        getCLDB().shutdown("The ZooKeeper session created by this CLDB has expired. This CLDB will shutdown now because it was holding the master CLDB lock at the time the session expired", null);

    }

    /**
     * Event from zookeeper. This will be for state changed, node created, deleted changed.
     *<li> On delete of the master lock, a master shuts down and a non-master waits for the lock.
     */
    @Override
    public void process(WatchedEvent event) {
        String path = event.getPath();
        if (LOG.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder ("The CLDB received notification that a ZooKeeper event of type ");
            sb.append(event.getType());
            sb.append(" occurred on path ");
            sb.append(event.getPath());

            LOG.info(sb.toString());
        }

        //connection state change
        if (event.getType() == Watcher.Event.EventType.None) {
            // Connection-state events carry no path and are fully handled here under the reconnect
            // lock.
            synchronized (waitForZKReconnectThread) {
                switch(event.getState()) {
                    case SyncConnected:
                        onZKConnect();
                        break;

                    case Disconnected:
                        onZKDisconnect();
                        break;

                    case Expired:
                        onZKSessionExpired();
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        // Every other node event is ignored; only the master lock path matters.
        if (path == null || !path.equals("/datacenter/controlnodes/cldb/active/CLDBMaster")) {
            return;
        }

        // Exceptions from shutdown or from re-arming the watch are dropped, so a failed re-arm
        // leaves no watch on the lock.
        boolean setWatch = false;
        try {
            switch (event.getType()) {
                case NodeDeleted:
                    synchronized (waitForZKReconnectThread) {
                        // A master that sees its lock deleted shuts down. A non-master starts
                        // waiting to acquire the lock.
                        if (conf.isMasterReadWrite() || conf.isMasterRegisterReady()) {
                            cldb.shutdown("This CLDB will shutdown now because it was holding the master CLDB lock and received notification from the ZooKeeper ensemble that the lock was deleted", null);
                        //we are not it yet, so wait for the lock to be acquired.
                        } else {
                            waitAndAcquireZnodeLock();
                        }
                    }
                    break;
                case NodeCreated:
                    if (LOG.isInfoEnabled()) {
                        LOG.info("This CLDB received notification from the ZooKeeper ensemble that the master CLDB lock was created");
                    }
                    setWatch = true;
                    break;
                case NodeDataChanged:
                    if (LOG.isInfoEnabled()) {
                        LOG.info("This CLDB received notification from the ZooKeeper ensemble that the value of the master CLDB lock changed");
                    }
                    setWatch = true;
                    break;
                default:
                    if (LOG.isInfoEnabled()) {
                        LOG.info("This CLDB received notification from ZooKeeper about an unknown event type "
                            + event.getType() + " associated with the master CLDB lock");
                    }
                    setWatch = true;
            }
            // ZooKeeper watches fire once, so the watch is re-armed after every event except
            // deletion.
            if (setWatch) {
            	zkClient.setWatchOnActiveEphemeralMasterZNode();
            }

        } catch (Exception e) {
            // ignored
        }
    }


    private CLDBProto.AddVirtualIpResponse addVirtualIps(RpcCallContext c, CLDBProto.AddVirtualIpRequest req) {
        // The CLDB's own credentials are attached to every reply, including rejections.
        CLDBProto.AddVirtualIpResponse.Builder avBuilder = CLDBProto.AddVirtualIpResponse.newBuilder().setCreds(cldbCreds);

        // The audit record is filled in before the checks, so it describes the request even when
        // the request is rejected.
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.addVirtualIps);
        auditRecord.setResource("cluster");
        CLDBProto.VirtualIPInfo vIpInfo = req.getVIpConfig();
        AddAuditVIpStartEnd(auditRecord, vIpInfo.getVIpStart(), vIpInfo.getVIpEnd());
        AddAuditVIpMacs(auditRecord, vIpInfo);
        auditRecord.setKeyValuesSR(true);

        // Checks run in this order: credentials, then permission, then licence. The first two both
        // fail with status 1.
        if (creds == null) {
            String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
            return avBuilder.setStatus(1).setErrMsg(msg).build();
        }


        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterVipAdd, creds)) {
            String msg = "Caller does not have sufficient privileges";
            return avBuilder.setStatus(1).setErrMsg(msg).build();
        }

        // When the licence is missing, status 10010 is returned with no error message.
        if(!licenseManager.isLicensed(License.Feature.NFS_HA)){
            return avBuilder.setStatus(10010).build();
        }

        // The VIP manager takes the start, then the full config, then the end.
        int status = vipManager.addVirtualIPs(vIpInfo.getVIpStart(), vIpInfo,  vIpInfo.getVIpEnd());
        return avBuilder.setPreferredDevSupported(true).setStatus(status).build();
    }

    private CLDBProto.AddVirtualIpResponse editVirtualIps(RpcCallContext c, CLDBProto.AddVirtualIpRequest req) {
        CLDBProto.AddVirtualIpResponse.Builder avBuilder = CLDBProto.AddVirtualIpResponse.newBuilder().setCreds(cldbCreds);

        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.modifyVirtualIps);
        auditRecord.setResource("cluster");
        CLDBProto.VirtualIPInfo vIpInfo = req.getVIpConfig();
        AddAuditVIpStartEnd(auditRecord, vIpInfo.getVIpStart(), vIpInfo.getVIpEnd());
        AddAuditVIpMacs(auditRecord, vIpInfo);
        auditRecord.setKeyValuesSR(true);

        if (creds == null) {
            String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
            return avBuilder.setStatus(1).setErrMsg(msg).build();
        }

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterVipEdit, creds)) {
            String msg = "Caller does not have sufficient privileges";
            return avBuilder.setStatus(1).setErrMsg(msg).build();
        }

        Long vIpInt = vIpInfo.getVIpStart();
        long rangeEnd = vIpInfo.getVIpEnd();
        StringBuilder msg = new StringBuilder();
        // The VIP manager fills msg, and it is returned even on success, where it may be empty.
        int status = vipManager.editVirtualIpConfig(vIpInt, vIpInfo, rangeEnd, msg);
        
        avBuilder.setPreferredDevSupported(true);

        return avBuilder.setStatus(status).setErrMsg(msg.toString()).build();
    }

    private CLDBProto.ListVirtualIpResponse listVirtualIps(RpcCallContext c, CLDBProto.ListVirtualIpRequest req) {
        CLDBProto.ListVirtualIpResponse.Builder bldr = CLDBProto.ListVirtualIpResponse.newBuilder();
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.listVirtualIps);
        auditRecord.setResource("cluster");

        int st = req.hasLimiter() ? req.getLimiter().getStart() : 0;
        int limit = req.hasLimiter() ? req.getLimiter().getLimit() : 50;

        try {
            // An invalid filter maps to status 22, which the log names EINVAL.
            vipManager.listVirtualIps(req,bldr);
        }catch (InvalidFilterException e) {
            LOG.debug("listVirtualIps: Invalid filter received. Returning EINVAL");
            return bldr.setStatus(22).build();
        }

        return bldr.setStatus(0).build();
    }

    private CLDBProto.MoveVirtualIpResponse movevIps(RpcCallContext c, CLDBProto.MoveVirtualIpRequest req) {
        CLDBProto.MoveVirtualIpResponse.Builder bldr = CLDBProto.MoveVirtualIpResponse.newBuilder().setCreds(cldbCreds);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.moveVirtualIps);
        auditRecord.setResource("cluster");
        AddAuditVIpStartEnd(auditRecord, req.getVIpStart(), req.getVIpEnd());
        // The device info is read for the audit before its presence is checked. When it is absent,
        // protobuf returns the default message, so the audit records its empty MAC and the request
        // is then rejected with status 22.
        Common.InterfaceInfo dev = req.getPreferredDevInfo();
        KeyValue keyValue = new KeyValue("tomac", "", dev.getMacaddress());
        auditRecord.addKeyValue(keyValue);
        auditRecord.setKeyValuesSR(true);

        if (creds == null) {
            String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
            return bldr.setStatus(1).setErrMsg(msg).build();
        }

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterVipMove, creds)) {
            String msg = "Caller does not have sufficient privileges";
            return bldr.setStatus(1).setErrMsg(msg).build();
        }

        if (!req.hasPreferredDevInfo()) {
            String msg = "Request protobuf does not have preferred device info";
            if (LOG.isDebugEnabled())
                LOG.debug("MoveVirtualIp from " + Util.printIPAddress(thrLocalCaller.get()) + ": " + msg);
            return bldr.setStatus(22).setErrMsg(msg).build();
        }

        // With no end given, the range is the single address at vIpStart.
        Long vIpStart = req.getVIpStart();
        Long vIPEnd = vIpStart;

        if (req.hasVIpEnd()) {
            vIPEnd = req.getVIpEnd();
        }

        StringBuilder str = new StringBuilder();
        int status = vipManager.movevIps(vIpStart, vIPEnd, dev, str, req.getServiceType());
        bldr.setErrMsg(str.toString());

        return bldr.setStatus(status).build();
    }

    private void AddAuditVIpStartEnd(AuditRecord auditRecord, long start, long end) {
        // Addresses travel as longs and are recorded in the audit in dotted form through
        // Util.longToIp.
        KeyValue keyValue = new KeyValue("virtuaIpBegin", "", Util.longToIp(start));
        auditRecord.addKeyValue(keyValue);
        keyValue = new KeyValue("virtuaIpEnd", "", Util.longToIp(end));
        auditRecord.addKeyValue(keyValue);
    }

    private void AddAuditVIpMacs(AuditRecord auditRecord, CLDBProto.VirtualIPInfo vIpInfo) {
        // MACs are joined with commas and no trailing comma, e.g. two devices give "m1,m2". With
        // no devices, no "macs" entry is added.
        int devInfoCount = vIpInfo.getDevInfoCount();
        if(devInfoCount > 0) {
            StringBuilder macs = new StringBuilder();

            for (int i=0; i< devInfoCount; i++) {
                macs.append(vIpInfo.getDevInfo(i).getMacaddress());
                if(i != devInfoCount -1){
                    macs.append(",");
                }
            }
            KeyValue keyValue = new KeyValue("macs", "", macs.toString());
            auditRecord.addKeyValue(keyValue);
        }
    }

    private CLDBProto.RemoveVirtualIpResponse removevIps(RpcCallContext c, CLDBProto.RemoveVirtualIpRequest req) {
        CLDBProto.RemoveVirtualIpResponse.Builder bldr = CLDBProto.RemoveVirtualIpResponse.newBuilder().setCreds(cldbCreds);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.removeVirtualIps);
        auditRecord.setResource("cluster");
        AddAuditVIpStartEnd(auditRecord, req.getVIpStart(), req.getVIpEnd());
        auditRecord.setKeyValuesSR(true);
        if (creds == null) {
            String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
            return bldr.setStatus(1).setErrMsg(msg).build();
        }

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterVipRemove, creds)) {
            String msg = "Caller does not have sufficient privileges";
            return bldr.setStatus(1).setErrMsg(msg).build();
        }

        Long vIpStart = req.getVIpStart();
        Long vIPEnd = req.getVIpEnd();
        ErrorCodeAndDesc ret = new ErrorCodeAndDesc();
        vipManager.removevIps(vIpStart, vIPEnd, ret);
        // A return code of 0 means success. The description is copied only on failure.
        if(ret.retCode != 0){
        	bldr.setErrMsg(ret.description);
        }
        return bldr.setStatus(ret.retCode).build();
    }

    private CLDBProto.MirrorDumpPermCheckResponse mirrorDumpPermCheck(RpcCallContext c,
                                                                      CLDBProto.MirrorDumpPermCheckRequest req) {
        CLDBProto.MirrorDumpPermCheckResponse.Builder resp = CLDBProto.MirrorDumpPermCheckResponse.newBuilder().setCreds(cldbCreds);

        String volumeName = null;
        int volumeId = 0;

        // The volume is resolved by name when one is given, else by id. An unknown name (-1) or id
        // yields status 2 before any credential check.
        if (req.hasVolumeName()) {
            volumeName = req.getVolumeName();
            volumeId = volumeMap.getVolumeIdFromName(volumeName);
            if(volumeId == -1){
                return resp.setStatus(2).build();
            }
        }else{
            volumeId = req.getVolumeId();
            CLDBProto.VolumeProperties p = volumeMap.getVolumeProperties(volumeId);
            if(p ==null){
                return resp.setStatus(2).build();
            }else{
                volumeName = p.getVolumeName();
            }
        }

        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

        // Missing credentials give status 1 with no message, and the audit record is never filled.
        if (creds == null) {
            return resp.setStatus(1).build();
        }

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.volumeMirrorPermCheck);
        auditRecord.setResource(volumeName);

        if(!licenseManager.isLicensed(License.Feature.MIRRORING)){
            return resp.setStatus(10010).build();
        }

        Common.VolumeType destVolType;
        if(req.hasVolumetype()){
            destVolType = req.getVolumetype();
        }else{
            // When the request gives no type, the destination is treated as a mirror volume.
            destVolType = Common.VolumeType.VTMirror;
        }

        // Per-volume lock. The properties are read again under it because the volume may have
        // changed or been removed since the first lookup. The finally unlocks on every return
        // path.
        volumeMap.volumesLock.lock(volumeId);
        try {
            CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(volumeId);
            if (volProps == null) {
                return resp.setStatus(2).build();
            }

            boolean isDump = false;
            if (req.hasCanDump()) {
                isDump = req.getCanDump();
            }

            //unless this is a dump, source and destination must agree on RW mirror capability
            if (!isDump) {
                if (VolumeUtils.isRwMirrorCapable(volProps.getVolumetype()) != VolumeUtils.isRwMirrorCapable(destVolType)) {
                    LOG.error("Mismatch in volume type srcvt: " + volProps.getVolumetype() + " destVT: " + destVolType);
                    return resp.setStatus(1).build();
                }
            }

            // The name is taken from the properties read under the lock.
            volumeName = volProps.getVolumeName();

            // For this caller every permission check is skipped and the feature list is returned
            // at once.
            if (isCallerFC(creds)) {
                List<String> featureList = conf.getDiskFormatAffectingFeatures(req.getOnlyEnabledFeatures());
                Common.FeatureList.Builder flist = Common.FeatureList.newBuilder();
                flist.addAllFeature(featureList);
                resp.setFeatureList(flist.build());
                return resp.setStatus(0).build();
            }

            // Each requested capability is checked on its own, and any failure returns status 1.
            // Mirror and dump both need the dump mask, and restore needs the restore mask.
            if (req.hasCanMirror() && req.getCanMirror()) {

                //mirroring needs dump permission at this check
                if (!volumeManager.canPerformAction(volProps, creds, SecurityCommandHelper.VOLUME_DUMP_MASK, null)) {
                    return resp.setStatus(1).build();
                }
            }

            if (req.hasCanDump() && req.getCanDump()) {
                if (!volumeManager.canPerformAction(volProps, creds, SecurityCommandHelper.VOLUME_DUMP_MASK, null)) {
                    return resp.setStatus(1).build();
                }
            }

            if (req.hasCanRestore() && req.getCanRestore()) {
                if (!volumeManager.canPerformAction(volProps, creds, SecurityCommandHelper.VOLUME_RESTORE_MASK, null)) {
                    return resp.setStatus(1).build();
                }
            }

            // On success the reply carries the disk-format-affecting features, filtered to enabled
            // ones when the request asks for that.
            List<String> featureList = conf.getDiskFormatAffectingFeatures(req.getOnlyEnabledFeatures());
            Common.FeatureList.Builder flist = Common.FeatureList.newBuilder();
            flist.addAllFeature(featureList);
            resp.setFeatureList(flist.build());

            return resp.setStatus(0).build();
        }finally {
            volumeMap.volumesLock.unlock(volumeId);
        }
    }

}

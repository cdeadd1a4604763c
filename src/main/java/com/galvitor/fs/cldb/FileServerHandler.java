/*
 * Handles the CLDB side of the fileserver and NFS-server lifecycle: registration, heartbeats,
 * unregistration, removal, property changes and topology moves. Registration checks the caller's
 * credentials and the shape of the request, then refuses duplicate ids. It sorts the reported
 * storage pools by cluster UUID, adds the server and any extra instances to the shared Topology,
 * and checks required features. It replies with keys, pool verdicts and per-instance results.
 * Heartbeats refresh server stats, then fill a size-budgeted reply with pending settings,
 * volume-property and container commands from the shared queues, or replay a cached reply for a
 * repeated request. Registered hostnames are appended to a node list file, which is read back when
 * the handler is constructed.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.alarms.AlarmGroups;
import com.galvitor.fs.cldb.alarms.AlarmsUtil;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.ClusterStats;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.NFSHandler;
import com.galvitor.fs.cldb.topology.NFSServer;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileServerHandler {
    private static final Logger LOG = LogManager.getLogger(FileServerHandler.class);

    /**
     * processHeartbeat warns when handling one NFS-server heartbeat takes longer than this many
     * milliseconds. Only the NFS path is timed against it; fileserver heartbeats feed the metrics
     * instead.
     */
    private final static long HB_PROCESSING_WARNING_THRESHOLD = 2000; //in milliseconds
    
    /**
     * Static source of CLDB wall-clock time for heartbeat replies. While it is null,
     * getCldbTimeSeconds returns null and every reply has its CLDB-time field cleared instead of
     * set.
     */
    private static TimeKeeper timeKeeperInstance;
    
    private final CLDBConfiguration conf;
    private final Topology topology;
    private final CLDBServer cldbServer;
    private final Cluster cluster;
    private final Table tableStore;
    private final ActiveContainersMap containersMap;
    private final ActiveVolumeMap volumeMap;
    private final Security.CredentialsMsg cldbCreds;
    private final ContainerCommandsQueue cntrCmdsQueue;
    private final ServerCommandsQueue fsCmdsQueue;
    private final CLDBMetrics metrics;
    /**
     * Hostnames already written to the node list file. It is filled from the file at construction
     * and after each successful write. It is wrapped with Collections.synchronizedSet, so each
     * single add, contains or clear is atomic.
     */
    private final Set<String> nodeList;
    private final String nodeListFileName;
    private final String nodeListFilePath = "server/data/nodelist.txt";
    /**
     * Append-mode writer for the node list file. It stays null if the file could not be opened,
     * and addFileServerInfoToFile then skips every write.
     */
    private PrintWriter nodeListFileHandle;
    /**
     * State kept by getHeartbeatInterval: the interval last handed out, the node count when it was
     * last recomputed, and one tenth of that count. The tenth is how far the count must move
     * before the interval is recomputed.
     */
    private int prevHbInterval;
    private int prevNumNodes;
    private int tenthPrevNumNodes;
    /**
     * Time marker used to throttle the "waiting for kvstore" log line in registerFileServer to
     * about one line per Util.MIN.
     */
    private long lastRegisterLogMsg;
    /**
     * Once setAllowAllNodesToRegister sets this, nodeHasKvstore stops checking kvstore container
     * membership. Any node may then register while the CLDB is not read-write, provided the CLDB
     * volume minimum-replication check passes.
     */
    private boolean allowAllNodesToRegister;
    private final boolean detectBadFsIds;
    private final boolean acrTimeoutEnabled;
    private final NFSHandler nfsHandler;
    /**
     * Receives the combined storage pool list of each heartbeat that reports pools, through
     * execute(fileServerId, spList). The deferred handling of those pools is done by that
     * executor, not in this class.
     */
    private final DelayedHBExecutor delayedHBProcessor;
    private PermissionsManager permsManager;
    private final StorageLabelManager storageLabelMgr;

    /**
     * Binds the shared singletons, then builds the node list path from the install directory and a
     * fixed relative path with one slash between them; for example "/opt/x" gives
     * "/opt/x/server/data/nodelist.txt". The file is read before the append writer opens it, so
     * hosts listed earlier are not written again. If reading fails, the file is deleted, and the
     * writer then starts a fresh one. If opening the writer throws, the handle is null and node
     * list writes are skipped.
     */
    public FileServerHandler() {
        conf = CLDBConfigurationHolder.getInstance();
        topology = Topology.getInstance();
        cldbServer = CLDBServerHolder.getInstance();
        cluster = Cluster.getInstance();
        tableStore = Table.getInstance();
        metrics = CLDBMetricsHolder.getInstance();
        containersMap = ActiveContainersMap.getInstance();
        volumeMap = ActiveVolumeMap.getInstance();
        cldbCreds = cldbServer.getCldbCreds();
        cntrCmdsQueue = ContainerCmdsQueue.getInstance();
        fsCmdsQueue = FsCommandsQueue.getInstance();
        // Kept as a set, so a hostname appears at most once however many times it registers.
        nodeList = Collections.synchronizedSet(new HashSet<>());
        String installDir = conf.getMapRInstallDir();
        if (!installDir.endsWith("/")) {
            installDir = installDir.concat("/");
        }
        nodeListFileName = installDir.concat(nodeListFilePath);
        readNodeListFile();
        try {
            nodeListFileHandle = new PrintWriter(new FileWriter(nodeListFileName, true));
        } catch (Throwable t) {
            nodeListFileHandle = null;
            LOG.info("Unable to open node list file {}", nodeListFileName);
        }
        // Seeds the interval that getHeartbeatInterval returns for clusters at or below the
        // scaling threshold. Seconds are converted to milliseconds, e.g. 3 s becomes 3000.
        prevHbInterval = conf.cldbFileServerHeartbeatIntervalSec() * 1000;
        allowAllNodesToRegister = false;
        detectBadFsIds = conf.detectDupHostidEnabled();
        acrTimeoutEnabled = conf.CLDB_HANDLE_ACR_TIMEOUT;
        nfsHandler = NFSHandler.getInstance();
        delayedHBProcessor = new DelayedHBExecutor();
        permsManager = PermissionsManager.getInstance();
        storageLabelMgr = StorageLabelManager.getInstance();
    }

    
    /**
     * Registration RPC for fileservers; posix clients and NFS servers are passed to
     * registerNFSServer. It checks credentials, kvstore readiness, request sanity and duplicate
     * ids. It then classifies storage pools, adds the server to the topology, checks features and
     * pending requests, and registers extra instances. Last, it queues volume properties and
     * security policies and fills in keys, UUIDs and policy servers. Status 1 means bad
     * credentials, 3 asks the server to retry (sometimes with a delay), 125 demands an upgrade,
     * and 0 means registered. Other values come from the sanity check or the topology.
     */
    CLDBProto.FileServerRegisterResponse registerFileServer(RpcCallContext c, CLDBProto.FileServerRegisterRequest fs)
                                                             throws Exception {
        // The builder is pre-filled with the CLDB's current tunables and the CLDB credentials.
        // Every return path, including early refusals, carries them because each one builds from
        // this same builder.
        CLDBProto.FileServerRegisterResponse.Builder resp = CLDBProto.FileServerRegisterResponse.newBuilder().setCreds(cldbCreds).
                                                    setHbTimeoutMultiple(cldbServer.hbTimeoutMultiple).
                                         setDbVolumeARIntervalSecs(cldbServer.dbVolumeARIntervalSecs).
                                         setDbParallelCopyRegions(cldbServer.dbParallelCopyRegions).
                                         setDbParallelCopyTables(cldbServer.dbParallelCopyTables).
                                         setDbParallelReplicaSetups(cldbServer.dbParallelReplicaSetups).
                                         setHighMemoryAlarmThreshold(cldbServer.highMemoryAlarmThreshold).
                                         setDisableMetricsCompression(cldbServer.disableMetricsCompression).
                     setSkipSPOfflineOnReadCrcError(conf.getParamSkipSPOfflineOnReadCrcError()).
                     setSupportRdmaTransport(conf.getParamSupportRdmaTransport()).
                                         setEnableAuditAsStream(cldbServer.enableAuditAsStream).
                     setDbCopyNetworkIOThrottleFactor(cldbServer.dbCopyNetworkIOThrottleFactor).
                                         setDbEnableCopyOptimization(cldbServer.dbEnableCopyOptimization).
                                         setDbMaxRowSize(cldbServer.dbMaxRowSize).
                                         setContainerModificationHistoryStatus(conf.getCMHStatus()).
                                         setAllowVolMountOnRoot(conf.getAllowVolMountOnRoot());

        // Set when the fileserver reports the current CLDB uuid. It later keeps
        // setFileServerWorkUnitsForStoragePool from replacing container work already sent to the
        // registered servers.
        boolean fsReRegister = false; 

        // The request's own credentials are used when present, otherwise null is passed. A caller
        // not recognized as a fileserver gets status 1 with nothing else done.
        if (!requestFromFileServer(cldbServer.getUserCreds(c, fs.hasCreds() ? fs.getCreds() : null))) {
            return resp.setStatus(1).build();
        }
        // Posix clients and NFS servers register through this same RPC. They are handled by
        // registerNFSServer only once this CLDB is master read-write; before that they get status
        // 3, which the log line calls ESRCH, and must retry.
        if (fs.hasPosixClientInfo() || fs.getNfsServer()) {
            if (!conf.isMasterReadWrite()) {
                if (LOG.isInfoEnabled()) {
                    // A nonzero return is kept as the new marker and lets this one log line
                    // through. Zero means the interval has not passed, so the line is skipped.
                    long tmp = Util.elapsedTimeGreaterThan(lastRegisterLogMsg, Util.MIN);
                    if (tmp != 0) {
                        lastRegisterLogMsg = tmp;
                        LOG.info("FSRegister: CLDB waiting for kvstore to register, requesting nfs server: " + fs.getHostname() + " to try again: returning ESRCH");
                    }
                }

                return resp.setStatus(3).build();
            }
            return registerNFSServer(fs, resp);
        }
        // Duplicate-heartbeat support is advertised only when ACR timeout handling is on and the
        // fileserver sent its uniquifier. processHeartbeat's request tracking and reply replay
        // work only under those same two conditions.
        if (conf.CLDB_HANDLE_ACR_TIMEOUT && fs.hasMfsUniq()) {
            resp.setDupHBSupported(true);
        }
        if (conf.CLDB_PRIORITY_HB_ENABLED) {
            resp.setPriorityHBSupported(true);
        }
        // The structural checks run before any topology state is touched. A nonzero result is
        // returned as the reply status; checkFSRegisterRequestSanity returns 22 for every rule it
        // fails.
        int status = checkFSRegisterRequestSanity(fs);
        if (status != 0) {
            return resp.setStatus(status).build();
        }

        // IPv6 addresses come first in this combined list. It is used for log lines and the
        // duplicate-id message, while the topology calls read the address fields from the request
        // directly.
        List<Common.IPAddress> ips = new ArrayList<Common.IPAddress>();
        ips.addAll(fs.getServerIPv6AddrsList());
        ips.addAll(fs.getServerAddressesList());
        List<Common.StoragePoolInfo> sps = fs.getSpListList();

        // Instances registering together report the id of their primary, while a plain fileserver
        // uses its own id. This id decides the kvstore gating below and whether the cluster UUID
        // may be set from the reported pools.
        long primaryFsId = fs.getFileServerId();
        if (fs.hasPrimaryServerId()) {
            primaryFsId = fs.getPrimaryServerId();
        }
        // While this CLDB is not read-write, only its own local fileserver registers freely. Any
        // other node needs the kvstore to have a master and nodeHasKvstore to pass: it must hold a
        // replica of the kvstore container, the container must be unknown, or all nodes must be
        // allowed. Otherwise it gets status 3 and retries later.
        if (!conf.isMasterReadWrite() && primaryFsId != conf.getServerId()) {
            boolean allowRegistration = cldbServer.kvstoreHasMaster()
                    && nodeHasKvstore(primaryFsId);

            if (!allowRegistration) {
                return resp.setStatus(3).build();
            }
        }
        // The FIPS flag is read only for the log line below; it defaults to false when the request
        // does not carry it.
        boolean isFips = false;
        if (fs.hasIsFips()) {
            isFips = fs.getIsFips();
        } 
        // The summary line is built only when INFO is enabled, because it formats every address,
        // port and pool list. A missing uniquifier prints N/A and a missing patch version prints
        // 0.
        if (LOG.isInfoEnabled()) {
            String uniq = "N/A";
            if (fs.hasMfsUniq()) {
                uniq = fs.getMfsUniq();
            }
            String patchVersion = "0";
            if (fs.hasPatchVersion()) {
                patchVersion = fs.getPatchVersion();
            }
            LOG.info("FSRegister: Request FSID: " + fs.getFileServerId() +
                    " Build: " + fs.getBuildVersion() +
                    " PatchVersion: " + patchVersion +
                    " FSNetworkLocation: " + fs.getNetworkLocation() + " FSHost:Port: " +
                    Util.printIPAddressesWithHostname(ips) +
                    " FSHost: Secondary Ports " + Util.printPorts(fs.getSecondaryPortsList()) +
                    " ExternalIPs: " + Util.printIPAddressesWithHostname(fs.getExternalIPsList()) +
                    " External IPv6: " + Util.printIPAddressesWithHostname(fs.getExternalIPv6AddrsList()) +
                    " External Ports " + Util.printPorts(fs.getExternalPortsList()) +
                    " Rdma Ports " + Util.printPorts(fs.getRdmaPortsList()) +
                    " FSHostName: " + fs.getHostname() +
                    " StoragePools " + Util.printSPIds(sps) +
                    " Capacity: " + fs.getHbStats().getServerCapacitySizeMB() +
                    " Available: " + fs.getHbStats().getServerAvailableSizeMB() +
                    " Used: " + fs.getHbStats().getServerUsedSizeMB() +
                    " Role: " + fs.getRole() + " isDCA: " + fs.hasNodeInfo() +
                    " uniq: " + uniq + " isFips: " + isFips + " Received registration request");
        }
        // Duplicate-id detection applies to ids the topology already knows. The id counts as a
        // duplicate if it was marked bad before, or if none of the storage pool ids now reported
        // overlaps the pools recorded for it. Example: recorded pools {A,B} and reported {C} give
        // no overlap, so the id is treated as belonging to another machine.
        FileServer fileServer = topology.getFileServerFromId(fs.getFileServerId());
        if (fileServer != null && detectBadFsIds) {
            boolean badFsId = fileServer.isBadFsId();
            if (!badFsId) {
                // The FSID is treated as a duplicate if none of the reported storage pools
                // are known for it.
                List<String> newSps = new ArrayList<String>();
                for (Common.StoragePoolInfo sp: fs.getSpListList()) {
                    newSps.add(sp.getSpId());
                }
                // A fileserver reporting no pools at all also has no overlap with the recorded
                // pools, so it is treated the same way.
                if (!Util.hasOverlap(newSps, fileServer.getStoragePools())) {
                    badFsId = true;
                }
            }
            // The id is marked bad in the topology, and a duplicate-hostid alarm is raised on its
            // node when one is known. The sender gets status 3 with a one-minute retry. Because
            // the test starts from isBadFsId, later attempts with this id keep being refused while
            // the mark stays. processHeartbeat also answers such a server with a register command.
            if (badFsId) {
                List<Common.IPAddress> oldIps = fileServer.getIPAddressList();
                String msg = "Detected duplicate FSID " + fs.getFileServerId() + " from " 
                             + Util.printIPAddresses(ips) + " that conflicts with the FSID used by "
                             + "FileServer on " + Util.printIPAddresses(oldIps);
                LOG.warn("FSRegister: {} Asking fileserver to register after a minute", msg);
                topology.markFsIdBad(fs.getFileServerId());
                Server s = topology.getServer(fs.getFileServerId());
                if (s != null) {
                    NodeAlarms nAlarms = s.getAlarmHandle();
                    nAlarms.raiseAlarm(Common.AlarmId.NODE_ALARM_DUPLICATE_HOSTID, null, msg);
                }
                return resp.setStatus(3).setRetryAfterMins(1).build();
                
            }
        }
        // If the CLDB's own local fileserver registers again while this CLDB is read-write, the
        // CLDB shuts down. In every case the local fileserver's patch version and addresses are
        // recorded as the master's. The wait for the local kvstore is then started, and the
        // diagnostic state moves to AWAITING_CID1_ROLE.
        if (fs.getFileServerId() == conf.getServerId()) {
            if (conf.isMasterReadWrite()) {
                String msg = "FSRegister: CLDB local FileServer " + Util.printIPAddresses(ips) + 
                          " FSID: " + fs.getFileServerId() +
                          "re-registering. Server could have rebooted. Shutting down CLDB.";
                cldbServer.getCLDB().shutdown(msg, null);
            }
            cldbServer.setLocalPatchVersion(fs.hasPatchVersion() ? fs.getPatchVersion() : null);
            cldbServer.setCldbMasterIps(ips);
            cldbServer.startWaitForLocalKvstoreThread();
            cldbServer.getDiag().setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_CID1_ROLE);
        }
        // Reconciles the hostname recorded for this id as an MFS server before any pool or
        // topology state is changed.
        topology.fixHostname(fs.getHostname(), fs.getFileServerId(), Server.ServerType.MFS);

        /*
         * Filter out storage pools which cannot be accepted by this cluster.
         */
        
        List<String> spsRejected = new ArrayList<String>();
        List<String> spsPostponed = new ArrayList<String>();
        List<String> spsAccepted = new ArrayList<String>();

        // A fileserver that reports the same CLDB uuid as this CLDB is registering again with the
        // same CLDB instance. fsReRegister records this so the per-server loop below skips
        // replacing queued container work.
        if (fs.hasCurCldbUuid() && cldbServer.doesCldbUuidMatch(fs.getCurCldbUuid())) {
            LOG.info("FSRegister: CLDB FileServer {} FSID: {} is getting re-registerd with same CLDB. Do not invalidate cntrs as servercommand sent are still valid.", Util.printIPAddresses(ips), fs.getFileServerId());
            fsReRegister = true;
        }
        
        // Pools are classified before the topology update because addFileServer is given only the
        // accepted list. handleStoragePoolsFromFileServer fills only the accepted and rejected
        // lists, so the resend list stays empty here. When the primary is this CLDB's own node,
        // the call may also set the cluster UUID.
        handleStoragePoolsFromFileServer(fs.getFileServerId(), primaryFsId, fs.getSpListList(), spsAccepted, spsRejected, spsPostponed);

        // update topology
        status = topology.addFileServer(fs, primaryFsId, resp, spsAccepted, LicenseManager.getInstance());
        // Re-read after topology.addFileServer, which also receives resp, because that call may
        // have created the entry. Its status selects the branches below; 0 is logged as a new
        // registration and 1 as a re-registration.
        fileServer = topology.getFileServerFromId(fs.getFileServerId());
        // When ted action 1403 is enabled for this node and the ted server has a value for the
        // register procedure, an extra reply carrying only that status is sent through
        // Rpc.sendReply. The method then carries on building its own response.
        if (fileServer != null && cldbServer.nodeTedActionEnabled(1403, fileServer)) {
            TedServer tedServer = cldbServer.getTedServer();
            Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.FileServerRegisterProc.getNumber());
            if (ret != null) {
                Rpc.sendReply(c, CLDBProto.FileServerRegisterResponse.newBuilder().setStatus(ret).build());
            }
        }
        // Status 11 makes the fileserver retry. A known server retries after its remaining
        // maintenance minutes, an unknown one after 0 minutes. Both cases reach the sender as
        // status 3.
        if (status == 11) {
            int retryAfterMins = 0;
            if (fileServer != null) {
                retryAfterMins = fileServer.getMaintenanceMinsRemaining();
                LOG.info("FSRegister: Request  FSID: " + fs.getFileServerId() +
                                " FSNetworkLocation: " + fs.getNetworkLocation() + 
                                " FSHost:Port: " + Util.printIPAddresses(ips) +
                                " FSHostName " + fs.getHostname() + " " +
                                " FileServer is in maintainence mode. Re-register after " +
                                retryAfterMins + " minutes");
            } else {
                LOG.info("FSRegister: Request  FSID: " + fs.getFileServerId() +
                        " FSNetworkLocation: " + fs.getNetworkLocation() + 
                        " FSHost:Port: " + Util.printIPAddresses(ips) +
                        " FSHostName: " + fs.getHostname() + " FileServer is unknown to CLDB");
            }

            return resp.setStatus(3).setRetryAfterMins(retryAfterMins).build();
        }
        // Status 10010 returns the builder as topology.addFileServer left it; no status is set
        // here.
        if (status == 10010) {
            return resp.build();
        }
        // Statuses 3 and 5 drop to the error log at the end. Any other status reaching here is
        // treated as registered and goes through the feature and pending-request checks, though
        // only 0 and 1 get their own log line.
        if (status != 3 && status != 5) {

            // Copies the DARE flag and disk count from the reported pool info onto each accepted
            // pool now in the topology. A pool the topology cannot find is ignored inside
            // configureDareForSp.
            for (String spid : spsAccepted) {
                StoragePool sp = topology.getStoragePool(spid);
                configureDareForSp(sp, fs.getSpListList());
            }

            // When ted action 4 is enabled for this node, the RPC binding of this call is closed
            // before the reply is built.
            if (cldbServer.nodeTedActionEnabled(4, fileServer)) {
                Rpc.closeBinding(c);
            }
            
            // Only a first-time registration (status 0) calls createRootVolume; re-registrations
            // only log.
            if (status == 0) {
                LOG.info("FSRegister: Registered FileServer: {} {} at topology {}", Util.printIPAddresses(fs.getServerAddressesList()), Util.printIPAddresses(fs.getServerIPv6AddrsList()), fileServer.getLocation());
                
                cldbServer.createRootVolume();
            } else if (status == 1) {
                LOG.info("FSRegister: Re-registered FileServer {} {} at topology {}", Util.printIPAddresses(fs.getServerAddressesList()), Util.printIPAddresses(fs.getServerIPv6AddrsList()), fileServer.getLocation());
            }
           
            // Feature gating. The configuration turns the feature names in the request into a set,
            // and the checks below run in a fixed order. The first failing check returns status
            // 125 with a list of required features. Every check after this first one also sets
            // needsUpgrade, which makes the next heartbeat from this server receive a
            // SHUTDOWN_NO_LICENSE command.
            Set<String> fsReportedFeatures = conf.getFeatureSet(fs.getFeaturesEnabledList());
            LOG.debug("Fileserver {} FSID: {} reported features: {}", Util.printIPAddresses(ips), fs.getFileServerId(), fs.getFeaturesEnabledList());
            List<String> missingFeatures = conf.getMissingEnabledFeatures(fsReportedFeatures);
            if (missingFeatures != null && missingFeatures.size() != 0) {
                LOG.info("FSRegister: Features enabled at cldb are not supported by " +
                                "FileServer {} FSID: {} " +
                           "is missing features: {} Asking fileserver to exit. The fileserver " +
                           "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId(), missingFeatures.toString());
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            // V2 features are compared against a list copy of the reported set. Each missing name
            // is logged on its own line and returned as required.
            missingFeatures = conf.getMissingFileServerV2Features(new ArrayList<>(fsReportedFeatures));
            if (missingFeatures != null && missingFeatures.size() != 0) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: V2 features are enabled. FileServer {} FSID: {} " +
                           "is missing the below features. The fileserver should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());
                for (String f: missingFeatures) {
                    LOG.info("FSRegister: Missing feature {}", f);
                }
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }

            // From here on, each enabled feature is checked by name. Some checks read the raw
            // feature list of the request and others the set derived by the configuration, so a
            // name must appear in whichever one its own check reads.
            if (conf.sealFileFeatureEnabled() &&
                !fs.getFeaturesEnabledList().contains("mfs.feature.sealfile.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: SealFile feature is enabled. " +
                           "FileServer {} FSID: {} is missing that feature. The fileserver " +
                           "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.deviceFileFeatureEnabled() &&
                !fs.getFeaturesEnabledList().contains("mfs.feature.devicefile.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: DeviceFile feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.fastACRFeatureEnabled() &&
                    !fsReportedFeatures.contains("mfs.feature.fastacr.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: FastACRSupport feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());
                // The missing name is appended so the reply lists it among the required features.
                // The rwmirror, volume upgrade and db spillv2 checks below do the same.
                missingFeatures.add("mfs.feature.fastacr.support");
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.rwMirrorFeatureEnabled() &&
                    !fsReportedFeatures.contains("mfs.feature.rwmirror.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: RwMirror feature is enabled. "
                        + "FileServer {}  FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());
                missingFeatures.add("mfs.feature.rwmirror.support");
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.holeMapUpgradeFeatureEnabled() &&
                    !fsReportedFeatures.contains("mfs.feature.volume.upgrade")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: HoleMapUpgrade feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());
                missingFeatures.add("mfs.feature.volume.upgrade");
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            // V3 features are checked like V2; the missing names are logged only when INFO is
            // enabled.
            missingFeatures = conf.getMissingFileServerV3Features(new ArrayList<>(fsReportedFeatures));
            if (missingFeatures != null && missingFeatures.size() != 0) {
                fileServer.setNeedsUpgrade(true);
                if (LOG.isInfoEnabled()) {
                    LOG.info("FSRegister: V3 features are enabled. FileServer {} FSID: {} " +
                                   "is missing the below features. The fileserver should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());
                    for (String f: missingFeatures) {
                        LOG.info("FSRegister: Missing feature " + f);
                    }
                }
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.dbSpillV2FeatureEnabled() &&
                !fsReportedFeatures.contains("mfs.feature.db.spillv2.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: DBSpillV2 feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());
                missingFeatures.add("mfs.feature.db.spillv2.support");
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.dbAceSupportFeatureEnabled() &&
                    !fsReportedFeatures.contains("mfs.feature.db.ace.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: DBAceSupport feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());

                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.dbRegionMergeSupportFeatureEnabled() &&
                    !fsReportedFeatures.contains("mfs.feature.db.regionmerge.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: DBRegionMergeSupport feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());

                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.auditSupportFeatureEnabled() &&
                    !fsReportedFeatures.contains("mfs.feature.audit.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: AuditSupport feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());

                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.fileCipherBitSupportFeatureEnabled() &&
                    !fsReportedFeatures.contains("mfs.feature.filecipherbit.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: FileCipherBitSupport feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());

                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.serializedCmdEnabled() &&
                    !fsReportedFeatures.contains("mfs.feature.sercmd.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: SerializedCmdSupport feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());

                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.dbBulkLoadSupportFeatureEnabled() &&
                    !fsReportedFeatures.contains("mfs.feature.db.bulkload.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: DBBulkLoadSupport feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());

                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.dbReplSupportFeatureEnabled() &&
                    !fsReportedFeatures.contains("mfs.feature.db.repl.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: DBReplSupport feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());

                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.dbStreamsV6SupportFeatureEnabled() &&
                !fsReportedFeatures.contains("mfs.feature.db.streams.v6.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: ParamDBStreamsV6Support feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.dbStreamsV6dot1SupportFeatureEnabled() &&
                    !fsReportedFeatures.contains("mfs.feature.db.streams.v6dot1.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("FSRegister: ParamDBStreamsV6dot1Support feature is enabled. "
                        + "FileServer {} FSID: {} is missing that feature. The fileserver "
                        + "should be upgraded before it can register.", Util.printIPAddresses(ips), fs.getFileServerId());
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.fileAceSupportFeatureEnabled() &&
                    !fs.getFeaturesEnabledList().contains("mfs.feature.fileace.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("[Upgrade Request] Upgrade FileServer {} FSID: {} to support File Aces", Util.printIPAddresses(ips), fs.getFileServerId());
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.hardlinksSupportFeatureEnabled() &&
                    !fs.getFeaturesEnabledList().contains("mfs.feature.hardlinks.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("[Upgrade Request] Upgrade FileServer {} FSID: {} to support Hardlinks", Util.printIPAddresses(ips), fs.getFileServerId());
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.fastInodeScanSupportFeatureEnabled() &&
                    !fs.getFeaturesEnabledList().contains("mfs.feature.fastinodescan.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("[Upgrade Request] Upgrade FileServer {} FSID: {} to support FastInodeScan", Util.printIPAddresses(ips), fs.getFileServerId());
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            if (conf.dbJsonSupportFeatureEnabled() &&
                    !fs.getFeaturesEnabledList().contains("mfs.feature.db.json.support")) {
                fileServer.setNeedsUpgrade(true);
                LOG.info("[Upgrade Request] Upgrade FileServer {} FSID: {} to support DB Json Support", Util.printIPAddresses(ips), fs.getFileServerId());
                return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
            }
            // A nonzero count from canRegister refuses the registration with status 3, so the
            // fileserver retries later. This check runs only when the request carries a uniquifier
            // and ACR timeout handling is on.
            if (fs.hasMfsUniq() && conf.CLDB_HANDLE_ACR_TIMEOUT) {
                // Check if the fileServer can be registered now. If there are pending ACR/HB requests the
                // FS cant be registered. The FS needs to wait for the last ACR to complete, before it comes up
                int numPending = fileServer.canRegister(fs.getMfsUniq());
                if (numPending != 0) {
                    LOG.warn("FileServer {} cannot register now since there are " +
                             "{} HB/ACR requests that are currently being processed", fileServer.printable(), numPending);
                    return resp.setStatus(3).build();
                }
            }
            // The node configuration is logged and stored on the fileserver.
            // checkForInstancesMismatch later reads it back for its log line.
            if (fs.hasNodeConfiguration()) {
                printNodeConfigurationInfo(fs.getNodeConfiguration());
                fileServer.setNodeConfiguration(fs.getNodeConfiguration());
            }
            
            // Server and cluster keys are added to the reply only when security is enabled.
            if (cldbServer.isSecurityEnabled()) {
                resp.setServerKey(cldbServer.getCachedServerKey());
                resp.setClusterKey(cldbServer.getCachedClusterKey());
            }
            // Reports each pool verdict, plus the cldb uuid; later registrations compare
            // curCldbUuid against this uuid to set fsReRegister.
            resp.addAllAcceptedStoragePools(spsAccepted);
            resp.addAllRejectedStoragePools(spsRejected);
            resp.addAllResendStoragePools(spsPostponed);
            resp.setCldbUuid(cldbServer.getCldbUuid());
            // Adds label attributes for the accepted pools when label-based storage is enabled.
            populatePrimaryFsSpInfo(fileServer, spsAccepted, resp);
            /*
             * The configuration is pushed to the File Server only once CLDB is read-write.
             */
            fileServer.setRegisteredBeforeReadWrite(true);
            // The registered-before-read-write flag is set first and cleared only when this CLDB
            // is read-write; in that case initRegisteredFileServer queues the settings updates
            // now. Otherwise the flag stays set. When handleRegisteredFileServers later runs
            // initRegisteredFileServer, a server with missing features in its bitmap is marked for
            // upgrade instead of being initialized.
            if (conf.isMasterReadWrite()) {
                fileServer.setRegisteredBeforeReadWrite(false);
                initRegisteredFileServer(fileServer);
            }

            // Both address families are recorded for the host only with IPv6 support; otherwise
            // the IPv6 addresses are left out.
            List<Long> staleIds = new ArrayList<Long>();
            List<Common.IPAddress> ipAddressList = new ArrayList<Common.IPAddress>();
            if(CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
            	ipAddressList.addAll(fs.getServerAddressesList());
                ipAddressList.addAll(fs.getServerIPv6AddrsList());
            } else { 
            	ipAddressList.addAll(fs.getServerAddressesList());
            }
            // addFileServerToHost may fill staleIds. handleStaleHostids processes them after all
            // instances are registered.
            Server s = topology.addFileServerToHost(fs.getHostname(), fs.getFileServerId(), 
                    Server.ServerType.MFS, ipAddressList, fs.hasNodeInfo(), staleIds);
            // The build-version alarm check runs only when read-write. It compares against the
            // local patch version recorded when the local fileserver registered.
            if (conf.isMasterReadWrite()) {
                s.getAlarmHandle().checkBuildVersion("FileServer", fs.getBuildVersion(), 
                        fs.getPatchVersion(), cldbServer.getLocalPatchVersion());
            }
            // Maps each registered fileserver, starting with the primary, to its accepted pools.
            // The loop after instance registration can then apply the same feature, work-unit and
            // online-time steps to all of them.
            Map<FileServer, List<String>> instanceMfses = new HashMap<FileServer, List<String>>();
            instanceMfses.put(fileServer, spsAccepted);
            // Each extra instance is registered as a fileserver of its own. Its pools are judged
            // against the primary id, and a register request is built from the primary's request
            // with the instance's id, ports and stats. It is added to the topology with no
            // response builder or license manager, and to the host with IPv4 addresses only.
            for (int i = 0; i < fs.getInstanceRegnRequestsCount(); i++) {
                CLDBProto.InstanceRegisterRequest instReq = fs.getInstanceRegnRequests(i);
                long instanceId = instReq.getInstanceId();

                LOG.info("FSRegister: Request  FSID: " + primaryFsId  +
                        " Instance FSID: " + instanceId + 
                        " Internal Port: " + instReq.getPort() +
                        " Internal Secondary Ports: " + Util.printPorts(instReq.getPortsList()) +
                        " External Ports: " + Util.printPorts(instReq.getExternalPortsList()) +
                        " Rdma Ports " + Util.printPorts(instReq.getRdmaPortsList()) +
                        " StoragePools " + Util.printSPIds(instReq.getHbStats().getSpListList()));

                List<String> instSpsAccepted = new ArrayList<String>();
                List<String> instSpsRejected = new ArrayList<String>();
                List<String> instSpsPostponed = new ArrayList<String>();
                
                handleStoragePoolsFromFileServer(instanceId, primaryFsId, instReq.getHbStats().getSpListList(), 
                        instSpsAccepted, instSpsRejected, instSpsPostponed);
                
                // The synthesized request keeps every other field of the primary's request, so
                // hostname, build and features are shared by all instances.
                CLDBProto.FileServerRegisterRequest regnReq = getInstanceRegistrationRequest(fs, instReq);
                topology.addFileServer(regnReq, primaryFsId, null, instSpsAccepted, null);
                // Unlike the primary, instances are never given stale-id collection; null is
                // passed instead of a list.
                topology.addFileServerToHost(fs.getHostname(), instanceId, Server.ServerType.MFS,
                        fs.getServerAddressesList(), fs.hasNodeInfo(), null);

                /*
                 * Configure DARE for the storage pools accepted for this instance.
                 */
                for (String spid : instSpsAccepted) {
                    StoragePool sp = topology.getStoragePool(spid);
                    configureDareForSp(sp, instReq.getHbStats().getSpListList());
                }

                FileServer instanceFs = topology.getFileServerFromId(instanceId);
                CLDBProto.InstanceRegisterResponse.Builder fsRegisterResp = CLDBProto.InstanceRegisterResponse.newBuilder().
                        setInstanceId(instReq.getInstanceId()).
                        addAllAcceptedStoragePools(instSpsAccepted).
                        addAllRejectedStoragePools(instSpsRejected).addAllResendStoragePools(instSpsPostponed);
                // Each instance gets its own reply entry with its pool verdicts and, when labels
                // are enabled, its pool label attributes.
                addSecondaryFsSpInfo(instanceFs, instSpsAccepted, fsRegisterResp);
                resp.addInstanceRegnResponses(fsRegisterResp);
                // An instance with pending requests ends the whole registration with status 3.
                // Instance entries already added to the reply stay in it.
                int numPending = instanceFs.canRegister(fs.getMfsUniq());
                if (numPending != 0) {
                    LOG.warn("FileServer {} cannot register now since there are " +
                             "{} HB/ACR requests that are currently being processed", fileServer.printable(), numPending);
                    return resp.setStatus(3).build();
                } 
                instanceMfses.put(instanceFs, instSpsAccepted);
            }
            
            // The request's uptime is treated as seconds since start, so spUpSince becomes the
            // start time. Example: now 1,000,000 and uptime 3,600 give 996,400. An uptime not
            // smaller than now leaves spUpSince at now.
            long now = System.currentTimeMillis()/1000;
            long spUpSince = now;
            if (fs.hasServerUpTime()) {
                long upSince = fs.getServerUpTime();
                if (upSince < now) {
                    spUpSince = now - upSince;
                }
            }
            
            // For each registered server, serialized commands are enabled if the sercmd feature
            // was reported. Queued container work for its pools is replaced, unless this is a
            // re-registration with the same CLDB or the request came from this CLDB's own node.
            // Reported features are stored, fast-failover mode is set when configured, and each
            // known accepted pool is marked online since spUpSince.
            for (FileServer mfs : instanceMfses.keySet()) {
                if (fsReportedFeatures.contains("mfs.feature.sercmd.support")) {
                    mfs.setSerializedCmdSupport(true);
                }

                if (fsReRegister != true) {
                    // work units are not reset when re-registering with the same CLDB
                    if ((fs.getFileServerId() != conf.getServerId())) { 
                        setFileServerWorkUnitsForStoragePool(mfs, instanceMfses.get(mfs), true);
                    }
                }
                mfs.storeFeatures(fsReportedFeatures);
                if (conf.getIsFastFailoverMode()) {
                    mfs.setIsFastFailoverMode(true);
                }
                for (String spid : instanceMfses.get(mfs)) {
                    StoragePool sp = topology.getStoragePool(spid);
                    if (sp == null) {
                        continue;
                    }
                    sp.spOnlineSince(spUpSince);
                }
            }
            // Stale host ids collected during the primary's host registration are handled once the
            // instances are in place.
            if (!staleIds.isEmpty()) {
                topology.handleStaleHostids(fs.getHostname(), staleIds);
            }
            // Appends the primary's hostname and addresses to the node list file unless the
            // hostname is already listed.
            addFileServerInfoToFile(fileServer);
            // Queues every active volume's properties and purge commands for inactive volumes for
            // this primary fileserver.
            queueAllVolPropertiesMessage(fileServer);
            if (cluster.isUuidInitialized()) {
                resp.setClusterUuid(cluster.getUuid());
            }
            // Policy server addresses and the index of the unreachable one are sent only when the
            // policy map has them.
            ActivePolicyMap.PolicyServerIps polServerIps = ActivePolicyMap.getInstance().getPolicyServerIps();
            if (polServerIps != null) {
                resp.addAllPolicyServers(polServerIps.ips);
                resp.setPolicyServerUnreachableIdx(polServerIps.unReachableIndex);
            }
            // Tells the fileserver where the CLDB master listens, with its addresses and ports.
            populateInternalIpInfo(resp);
            ActivePolicyMap.getInstance().queueAllSecurityPolicyMessage(fileServer);

            // The success reply ends with the current DARE and PBS settings and status 0.
            return resp.setIsDareEnforced(conf.isDareEnabled())
                       .setIsPBSAccessControlEnabled(conf.isPbsAccessControlEnabled())
                       .setPbsAuditorAce(ByteString.copyFromUtf8(conf.getParamPbsAuditorAce()))
                       .setPbsAuditOnlyPolicyCheck(conf.isPbsAuditOnlyPolicyCheckEnabled())
                       .setStatus(0).build();
        }
        // Reached for statuses 3 and 5 from topology.addFileServer. The status is logged with the
        // request's capacity figures and returned unchanged.
        LOG.error("FSRegister: Request  FSID: " + fs.getFileServerId() +
                " FSNetworkLocation: " + fs.getNetworkLocation() + " FSHost:Port: " +
                Util.printIPAddresses(ips) +
                " FSHostName: " + fs.getHostname() +
                " Capacity: " + fs.getHbStats().getServerCapacitySizeMB() +
                " Available: " + fs.getHbStats().getServerAvailableSizeMB() +
                " Used: " + fs.getHbStats().getServerUsedSizeMB() + " Failed to register server Status: " + status);
        return resp.setStatus(status).build();
    }

    /**
     * Adds the label attributes of all accepted pools to the primary's register reply. It does
     * this only when label-based storage is enabled and at least one pool was accepted; a null
     * result from the label manager adds nothing.
     */
    private void populatePrimaryFsSpInfo(
                FileServer fs, 
                List<String> acceptedSps,
                CLDBProto.FileServerRegisterResponse.Builder resp) {

        // if storage labeling is not enabled then we shouldn't send label info to MFS
        if (!conf.isLabelBasedStorageEnabled()) {
            return;
        }

        // on initial registration send all information to fs
        if (!acceptedSps.isEmpty()) {
            List<Common.StoragePoolAttrs> spInfoList =
                    storageLabelMgr.buildStoragePoolAttrs(acceptedSps);
            if (spInfoList != null) {
                resp.addAllAcceptedSpsInfo(spInfoList);
                logSpLabelInfo(fs, spInfoList, "fs registration response");
            }
        }
    }

    /**
     * Builds the label attributes for a heartbeat reply. Attributes for newly accepted pools come
     * first, then those for pools whose labels changed, without repeating a pool. Example:
     * accepted [A] with updated {A,B} gives attributes for A, then B. With labels disabled it
     * returns an empty list.
     */
    private List<Common.StoragePoolAttrs> getStoragePoolAttrs(FileServer fs, List<String> acceptedSps) {
        List<Common.StoragePoolAttrs> spInfoList = new ArrayList<Common.StoragePoolAttrs>();

        // if storage labeling is not enabled then we shouldn't send label info to MFS
        if (!conf.isLabelBasedStorageEnabled()) {
            return spInfoList;
        }

        // on initial registration send all information to fs
        if (!acceptedSps.isEmpty()) {
            List<Common.StoragePoolAttrs> tmp = storageLabelMgr.buildStoragePoolAttrs(acceptedSps);
            if (tmp != null) {
                spInfoList.addAll(tmp);
            }
        }

        // after initial registration only send label info about sps whose labels changed
        Set<String> updatedSps = fs.getUpdatedSpsList();
        if (updatedSps == null) {
            // no storage pools with updated labels
            logSpLabelInfo(fs, spInfoList, "HB resp");
            return spInfoList;
        }
        LOG.debug("fs: {} sps_with_updated_label: {} accepted_sps: {}",
                                                Util.printOneIpAddress(fs.getServer()),
                                                String.join(",", updatedSps),
                                                String.join(",", acceptedSps));

        // Pools both accepted and updated were already covered above. removeAll works on the set
        // returned by getUpdatedSpsList and drops them so each pool is sent once.
        updatedSps.removeAll(acceptedSps);              // remove the accepted sps from update list
        if (updatedSps.isEmpty()) {
            logSpLabelInfo(fs, spInfoList, "HB resp");
            return spInfoList;
        }

        // send label information about the updated sps
        List<Common.StoragePoolAttrs> tmp = storageLabelMgr.buildStoragePoolAttrs(updatedSps);
        if (tmp != null) {
            spInfoList.addAll(tmp);
        }

        logSpLabelInfo(fs, spInfoList, "HB resp");

        return spInfoList;
    }

    /**
     * Logs one INFO line per call, listing pool id, label id and label name for each attribute,
     * e.g. "[sp: A id: 3 name: fast]". A null or empty list logs nothing.
     */
    private void logSpLabelInfo(FileServer fs, List<Common.StoragePoolAttrs> spInfoList, String context) {
        if ((spInfoList == null) || spInfoList.isEmpty()) {
            return;
        }

        StringBuilder labelInfo = new StringBuilder();
        for (Common.StoragePoolAttrs attrs : spInfoList) {
            labelInfo.append("[sp: ").append(attrs.getSpId())
                .append(" id: ").append(attrs.getLabel().getId())
                .append(" name: ").append(attrs.getLabel().getName())
                .append("]");
        }
        LOG.info("sending labels to fs: {} in {} labels: {}", Util.printOneIpAddress(fs.getServer()),
                                                        context, labelInfo.toString());
    }

    /**
     * Instance version of populatePrimaryFsSpInfo: it writes the same attributes into an
     * instance's register reply, under the same enablement and non-empty checks.
     */
    private void addSecondaryFsSpInfo(FileServer fs, List<String> acceptedSps,
                                    CLDBProto.InstanceRegisterResponse.Builder instResp) {
        // if storage labeling is not enabled then we shouldn't send label info to MFS
        if (!conf.isLabelBasedStorageEnabled()) {
            return;
        }

        // on initial registration send all information to fs
        if (!acceptedSps.isEmpty()) {
            List<Common.StoragePoolAttrs> spInfoList = storageLabelMgr.buildStoragePoolAttrs(acceptedSps);
            if (spInfoList != null) {
                instResp.addAllAcceptedSpsInfo(spInfoList);
                logSpLabelInfo(fs, spInfoList, "fs registration response");
            }
        }
    }
    
    /**
     * Fills in one IPPort with the configured CLDB port. Each master address contributes its
     * numeric address when it has one, otherwise its host value. Any additional RPC listen ports
     * are appended.
     */
    private void populateInternalIpInfo(
            CLDBProto.FileServerRegisterResponse.Builder resp) {

        List<Common.IPAddress> ips = cldbServer.getCldbMasterIPAddresses();
        Common.IPPort.Builder ipPort = Common.IPPort.newBuilder()
                .setPort(conf.getCLDBPort());

        for (Common.IPAddress ip : ips) {
            if (ip.hasHostIpAddr()) {
                ipPort.addHostIpAddrs(ip.getHostIpAddr());
            } else {
                ipPort.addHosts(ip.getHost());
            }
        }
        List<Integer> additionalRpcPorts = conf.getAdditionalRpcListenPorts();
        if (additionalRpcPorts != null && additionalRpcPorts.size() > 0) {
            ipPort.addAllAdditionalPorts(additionalRpcPorts);
        }
        resp.setCldbIpPorts(ipPort.build());
    }

    /**
     * Returns 0 for a well-formed request, or 22 at the first rule broken. The request needs at
     * least one internal address and a nonzero id. External addresses and ports must both be
     * present or both absent, every external address needs a hostname, and external ports must
     * match internal ports. Each instance needs a nonzero id, the same internal port count, and
     * external ports only alongside external addresses. Example: 2 secondary ports mean 3 internal
     * ports, so 3 external ports.
     */
    int checkFSRegisterRequestSanity(CLDBProto.FileServerRegisterRequest req) {
        List<Common.IPAddress> ips = new ArrayList<Common.IPAddress>();
        ips.addAll(req.getServerAddressesList());
        ips.addAll(req.getServerIPv6AddrsList());
        if (ips.size() == 0) {
            LOG.error("FileServer Register request from FSID: {} without any IPs", req.getFileServerId());
            return 22;
        }

        // A missing hostname on an internal address only produces a warning, while the same on an
        // external address fails the request below.
        for (Common.IPAddress ip : ips) {
            if (!ip.hasHostname() || ip.getHostname().isEmpty()) {
                LOG.warn("FileServer Register request from FSID: {} internal IP: {} " +
                        "doesn't have any hostname", req.getFileServerId(), Util.printIPAddress(ip));
            }
        }
        
        if (req.getFileServerId() ==  0) {
            LOG.error("FileServer Register request from {} with invalid fileserver id: {}",
                    Util.printIPAddresses(ips), req.getFileServerId());
            return 22;
        }
        
        List<Common.IPAddress> externalIps = new ArrayList<Common.IPAddress>();
        externalIps.addAll(req.getExternalIPsList());
        externalIps.addAll(req.getExternalIPv6AddrsList());
        List<Integer> externalPorts = req.getExternalPortsList();
        if ((!externalIps.isEmpty() && externalPorts.isEmpty()) || 
            (externalIps.isEmpty() && !externalPorts.isEmpty())) {
            LOG.error("FileServer Register request from FSID: {} , one of the "
                   + "external port and external ip is empty", req.getFileServerId());
            return 22;

        }

        for (Common.IPAddress exip : externalIps) {
            if (!exip.hasHostname() || exip.getHostname().isEmpty()) {
                LOG.error("FileServer Register request from FSID: {} external IP: {} " +
                        "doesn't have any hostname", req.getFileServerId(), Util.printIPAddress(exip));
                return 22;
            }
        }

        // The primary port plus the secondaries, e.g. 4 secondary ports give 5. External port
        // lists of the primary and of every instance must match this count.
        int internalPortCount = req.getSecondaryPortsCount() + 1;//1 for primary port
        boolean hasExternalIps = !externalIps.isEmpty();
        if (hasExternalIps && (externalPorts.size() != internalPortCount)) {
            LOG.error("FileServer Register request from {} with fileserver id: {} " +
            		 "external Port Count: {} is not same as internal port count: {}",
                    Util.printIPAddresses(ips), req.getFileServerId(), 
                    externalPorts.size(), internalPortCount);
            return 22;
        }
        
        // The instance index is 1-based and only appears in the log lines.
        int instanceIdx = 0;
        for (CLDBProto.InstanceRegisterRequest instanceReq : req.getInstanceRegnRequestsList()) {
            instanceIdx++;
            if (instanceReq.getInstanceId() ==  0) {
                LOG.error("FileServer Register request from {} " +
                		"with invalid fileserver id: {} of instance: {}",
                        Util.printIPAddresses(ips), instanceReq.getInstanceId(), instanceIdx);
                return 22;
            }
            int secondaryInternalPortCount = (instanceReq.getPortsCount() + 1); // 1 for primary port
            if (secondaryInternalPortCount != internalPortCount) {
                LOG.error("FileServer Register request from {} " +
                        "with incorrect internal port count for "
                        + " fileserver id: {} of instance: {} "
                        + "primaryPortCount: {} secondaryPortCount: {}",
                        Util.printIPAddresses(ips), instanceReq.getInstanceId(), instanceIdx,
                        internalPortCount, secondaryInternalPortCount);
                return 22;
            }
            if (!hasExternalIps && (instanceReq.getExternalPortsCount() != 0)) {
                LOG.error("FileServer Register request from {} " +
                                "with incorrect external port count " +
                                "when external IPs are not present in primary request, for "
                                + " fileserver id: {} of instance: {} " +
                                "externalPortCount: {}",
                        Util.printIPAddresses(ips), instanceReq.getInstanceId(), instanceIdx,
                            instanceReq.getExternalPortsCount());
                return 22;
            } 
            if (hasExternalIps && (instanceReq.getExternalPortsCount() != internalPortCount)) {
                LOG.error("FileServer Register request from {} with incorrect external port count " + 
                        "with respect to primary request, for "
                        + " fileserver id: {} of instance: {} " 
                        + "primary port count: {} Secondary externalPortCount: {}",
                        Util.printIPAddresses(ips), instanceReq.getInstanceId(), instanceIdx,
                        internalPortCount, instanceReq.getExternalPortsCount());
                return 22;
            }
        }
        return 0;
    }

    /**
     * Entry point for every heartbeat. It fixes the interval to return, checks credentials, hands
     * NFS servers to NFSHandler, and refuses heartbeats the CLDB cannot serve yet. Unknown,
     * inactive and duplicate-id servers get a register command, and a server marked for upgrade
     * gets one shutdown command. With ACR timeout handling, the heartbeat is first checked against
     * the server's request tracking. The private overload then builds the reply, and the tracking
     * is released in the finally block.
     */
    CLDBProto.FileServerHeartbeatResponse processHeartbeat(CLDBProto.FileServerHeartbeatRequest req) throws Exception {

        // Sync the heartbeat interval with what FileServers are used to. Heartbeat interval
        // is dynamically adjusted to cater to the number of nodes in the cluster. This is
        // done only if cldb is in master mode. If its not in master mode, set the heartbeat
        // interval to 100ms so that a new request will be sent to CLDB soon.
        int heartbeatIntervalMs = getHeartbeatInterval();
        int acrHBMultiplier = conf.cldbFileServerActivityReportIntervalHBMultiplier();
        if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE
                && !cldbServer.becomingReadWrite) {
            heartbeatIntervalMs = 100;
        }

        // Status 0 is preset, so the early replies to unknown or inactive servers succeed and
        // carry a register command. NFS servers are not given a heartbeat interval.
        CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp = CLDBProto.FileServerHeartbeatResponse.newBuilder().setCreds(cldbCreds).setAdminGid(cluster.getAdminGid()).
                                      setActivityReportIntervalHBMultiplier(acrHBMultiplier).
                                      setStatus(0);
        if (!req.getNfsServer()) {
            fsHBResp.setHeartBeatIntervalMilliSec(heartbeatIntervalMs);
        }
        // Credentials come only from the request here; a heartbeat not recognized as from a
        // fileserver gets status 1.
        if (!requestFromFileServer(req.getCreds())) {
            return fsHBResp.setStatus(1).build();
        }

        // NFS-server heartbeats are handled entirely by NFSHandler, and a warning is logged if
        // this takes longer than the threshold.
        if (req.getNfsServer()) {
            long startTime = System.currentTimeMillis();
            CLDBProto.FileServerHeartbeatResponse resp = nfsHandler.processHeartBeat(req, fsHBResp);
            long endTime = System.currentTimeMillis();
            if ((endTime - startTime) >  HB_PROCESSING_WARNING_THRESHOLD) {
                LOG.warn("*** HB processing took {} milliseconds; nfs serverid: {} ***", (endTime - startTime), req.getFileServerId());
            }

            return resp;
        }
        // Before read-write, heartbeats from nodes other than the CLDB's own get status 3 until
        // the kvstore has a master.
        if (!conf.isMasterReadWrite() && req.getFileServerId() != conf.getServerId() &&
            !cldbServer.kvstoreHasMaster()) {
            return fsHBResp.setStatus(3).build();
        }
        CLDBProto.FileServerCommand fsWork = null;
        FileServer f = topology.getFileServerFromId(req.getFileServerId());
        // Each register command built here stops further processing, so no stats or pools are
        // recorded for a heartbeat that triggers one.
        if (f == null) {
            LOG.info("FSHeartBeat: Heartbeat from unknown FileServer. "
                       + "FSID:{}  Requesting registration.", req.getFileServerId());
            fsWork = ContainerUtils.makeFileServerRegisterRequest();
            fsHBResp.addFileServerCmds(fsWork);
            return fsHBResp.build();
        }
        // process the HB request.
        if (f.needsReRegistration() || !f.isActive()) {
            LOG.info("FSHeartBeat: Heartbeat for inactive Server. "
                    + "FSID:{} Requesting registration.", req.getFileServerId());
            fsWork = ContainerUtils.makeFileServerRegisterRequest();
            fsHBResp.addFileServerCmds(fsWork);
            return fsHBResp.build();
        }
        // A server whose id was marked bad at registration is asked to register again, where the
        // duplicate check can run once more.
        if (f.isBadFsId() && detectBadFsIds) {
            LOG.info("FSHeartBeat: Heartbeat from duplicate FSID:{}  Requesting registration.", req.getFileServerId());
            fsWork = ContainerUtils.makeFileServerRegisterRequest();
            fsHBResp.addFileServerCmds(fsWork);
            return fsHBResp.build();
        }
        // The upgrade flag, raised by a failed feature check, becomes a single SHUTDOWN_NO_LICENSE
        // command. Clearing it here means the command is sent once per marking.
        if (f.getNeedsUpgrade()) {
            LOG.error("FSHeartBeat: FileServer {} needs an upgrade. Sending it a shutdown command.", Util.printIPAddresses(f.getIPAddressList()));
            fsWork = CLDBProto.FileServerCommand.newBuilder().setWork(CLDBProto.FileServerCommand.FileServerWork.SHUTDOWN_NO_LICENSE).build();
            fsHBResp.addFileServerCmds(fsWork);
            f.setNeedsUpgrade(false);
            return fsHBResp.build();
        }
                
        boolean callRequestProcessed = false;
        // Request tracking applies only when the heartbeat carries a uniquifier and ACR timeout
        // handling is enabled.
        if ((req.hasMfsUniq() && acrTimeoutEnabled)) {
            boolean canProcess;

            // With ted action 1 enabled for this server, the thread sleeps 600000 ms before the
            // check. An interrupt ends the sleep early and is ignored.
            if (cldbServer.nodeTedActionEnabled(1, f)) {
                try {
                    Thread.sleep(600000L);
                } catch (InterruptedException ignore) {
                }
            }

            // canProcessHB is given the uniquifier and request number. A refused heartbeat gets
            // status 0 with no commands. No tracking is then held, so callRequestProcessed stays
            // false and the finally block skips requestProcessed.
            canProcess = f.canProcessHB(req.getMfsUniq(), req.getRequestNum());
            if (!canProcess) {
                LOG.warn("Cannot process HB from {} fileserver uniq: {} maxHbSeen: {} my uniq: {} HB num: {}", f.printable(), 
                         f.getUniquifier(), f.getMaxHBSeen(), req.getMfsUniq(), req.getRequestNum());
                return fsHBResp.setStatus(0).build();
            }
            callRequestProcessed = canProcess;
        }

        CLDBProto.FileServerHeartbeatResponse resp = null;
        try {
            resp = processHeartbeat(f, req, fsHBResp);

            // With ted action 0 enabled, the thread sleeps 15000 ms after the reply is built and
            // before it is returned.
            if (cldbServer.nodeTedActionEnabled(0, f)) {
                Thread.sleep(15000L);
            }
        } finally {
            // Releases the tracking taken by canProcessHB even when building the reply throws. A
            // false result from requestProcessed is logged at FATAL with the server's uniquifier
            // and in-progress count.
            if ( callRequestProcessed && !f.requestProcessed(req.getMfsUniq()) ) {
                // Request tracking for this fileserver went out of sync.
                String msg = "Error tracking duplicate ops from " + f.printable() + " uniq: " 
                          +  f.getUniquifier() + " numRequestsInProg: " + 
                             f.getNumRequestsInProg() + " my uniq: " + req.getMfsUniq();
                LOG.fatal(msg);
            }
        }

        return resp;
    }

    /**
     * Runs once a fileserver can receive settings. A server that registered before read-write and
     * lacks features required by the configuration is only marked for upgrade. Otherwise every
     * settings-update flag is raised so the next heartbeats carry the current values. Many of
     * these flags are read back by the needsUpdate checks in populatePrimaryFsSendList.
     */
    private void initRegisteredFileServer(FileServer fs) {
        if (fs.getRegisteredBeforeReadWrite() && conf.isFsFeatureMissing(fs.enabledFeaturesBitMap())) {
            fs.setNeedsUpgrade(true);
            return;
        }
        // populateEnabledAndDisabledFeatures sends the feature lists on the next read-write
        // heartbeat and then clears this flag.
        fs.setSendEnabledFeatures(true);
        fs.setUpdateMaprUserInfo();
        fs.setUpdateBlacklistAeInfo();
        fs.setUpdateSquashOrRejectRoot();
        fs.setUpdateMaxContainerInfo();
        fs.setIsFastFailoverMode(conf.getIsFastFailoverMode());
        fs.setUpdateDBMaxRowSize();
        fs.setUpdateNoCompressList();
        fs.setUpdateAuditData();
        fs.setUpdateAuditLogRetentionDays();
        fs.setUpdateDBVolumeARIntervalSecs();
        fs.setUpdateDBParallelCopyRegions();
        fs.setUpdateDBParallelCopyTables();
        fs.setUpdateDBParallelReplicaSetups();
        fs.setUpdateDBCopyNetworkIOThrottleFactor();
        fs.setUpdateDBEnableCopyOptimization();
        fs.setUpdateCriticalResyncFactor();
        fs.setUpdateResyncDiskThrottleFactor();
        fs.setUpdateResyncNetworkThrottleFactor();
        fs.setUpdateSkipSPOfflineOnReadCrcError();
        fs.setUpdateContainerDeleteThrottleFactor();
        fs.setUpdateSupportRdmaTransport();
        fs.setUpdateMfsInstancesInfo(true);
        fs.setUpdateMetricsData();
    }

    /**
     * Scales the heartbeat interval with the number of heartbeating nodes. At or below the
     * threshold it returns the last stored value, which is the configured interval until scaling
     * has happened. Above the threshold it recomputes only when the count has moved by more than a
     * tenth of the count at the last recompute.
     */
    int getHeartbeatInterval() {
        int numNodes = topology.getHeartbeatingNodeCount();
        int baselineNodes = conf.cldbHeartbeatScaleThreshold();
        if (numNodes <= baselineNodes) {
            /*
             * No need to vary for small count clusters.
             */
            return prevHbInterval;
        }
        // The change is taken as an absolute value, so shrinking and growing both count. Example:
        // the last recompute at 500 nodes set the tenth to 50; 540 nodes keeps the old interval,
        // while 551 or 449 recompute it.
        int addlNodes = numNodes - prevNumNodes;
        if (addlNodes < 0) {
            addlNodes = addlNodes * -1;
        }
        // The interval is baseline ms plus increment/100 ms per node above the threshold, capped
        // at 3000. Example: a 1 s baseline, increment 5 and 200 extra nodes give 1000 + 200*5/100
        // = 1010 ms. The first call above the threshold always recomputes, because the stored
        // tenth starts at 0.
        if (addlNodes > tenthPrevNumNodes) {
            int baselineMillis = conf.cldbFileServerHeartbeatIntervalSec() * 1000;
            int incrementMillis = conf.cldbHeartbeatIncrementMillis();
            int extraNodes = numNodes - baselineNodes;

            int hbInterval = baselineMillis + ((extraNodes * incrementMillis)/100);
            if (hbInterval > 3000) {
                hbInterval = 3000;
            }
            prevNumNodes = numNodes;
            prevHbInterval = hbInterval;
            tenthPrevNumNodes = numNodes/10;
        }
        return prevHbInterval;
    }

    /**
     * From then on nodeHasKvstore returns true whenever the CLDB volume minimum-replication check
     * passes.
     */
    void setAllowAllNodesToRegister() {
        allowAllNodesToRegister = true;
    }

    /**
     * Removes fileserver and/or NFS server entries by id or hostname for an authorized caller,
     * recording an audit entry. The service, SERVICE_ALL by default, picks which kinds are removed
     * and which ids are collected from the node. Status 1 means no credentials or permission, and
     * 2 means nothing found. Status 22 means an ambiguous host or a failed removal. Statuses 16
     * and 11 pass through from topology.removeServer, and 0 means at least one id was removed.
     */
    CLDBProto.FileServerRemoveResponse removeFileServer(RpcCallContext c, CLDBProto.FileServerRemoveRequest req) {
        CLDBProto.FileServerRemoveResponse.Builder resp = CLDBProto.FileServerRemoveResponse.newBuilder().setCreds(cldbCreds);
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds(): null);
        AuditRecord auditRecord = cldbServer.getAuditRecord();

        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.fileServerRemove);
        if (creds == null) {
            String msg = "Caller did not include credentials in the request. "
                    + "Upgrade to the latest software and try again";
            return resp.setStatus(1).setErrMsg(msg).build();
        }

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterFsRemove, creds)) {
            String msg = "Caller does not have sufficient privileges";
            return resp.setStatus(1).setErrMsg(msg).build();
        }

        // Exactly one of id or hostname selects the target. With neither, serverIds stays null and
        // the string used in messages is null.
        CLDBProto.Service service;
        boolean removeFileserver;
        boolean removeNfsserver;
        Server s = null;
        Long[] serverIds = null;
        service = req.hasService() ? req.getService() : CLDBProto.Service.SERVICE_ALL;
        removeFileserver = (service == CLDBProto.Service.SERVICE_ALL || service == CLDBProto.Service.SERVICE_FILESERVER);
        removeNfsserver = (service == CLDBProto.Service.SERVICE_ALL || service == CLDBProto.Service.SERVICE_NFSSERVER);
        String serverStr  = getServerString(req);
        // By id: an id with no fileserver entry is removed on its own. Otherwise it must be a
        // primary instance, and every fileserver id (or NFS id) on its node is removed. For
        // SERVICE_ALL, the NFS ids are used only when the node has no fileserver ids.
        if (req.hasFileServerId()) {
            s = topology.getServer(req.getFileServerId());
            if (s == null) {
                String msg = "No host with id " + serverStr;
                return resp.setStatus(2).setErrMsg(msg).build();
            }
            FileServer tmp = topology.getFileServerFromId(req.getFileServerId());
            if (tmp == null) {
                serverIds = new Long[1];
                serverIds[0] = req.getFileServerId();
                auditRecord.setResource(Long.toString(serverIds[0]));
            } else {
                if (tmp.isPrimaryInstance() == false) {
                    String msg = "Serverid is not the primary instance";
                    return resp.setStatus(2).setErrMsg(msg).build();
                }
                auditRecord.setResource(tmp.getHostName());
                if (service == CLDBProto.Service.SERVICE_FILESERVER) {
                    serverIds = s.getFileServerIds();
                } else if (service == CLDBProto.Service.SERVICE_NFSSERVER) {
                    serverIds = s.getNFSServerIds();
                } else {
                    serverIds = s.getFileServerIds();
                    if (serverIds.length == 0) {
                        serverIds = s.getNFSServerIds();
                    }
                }
            }
        }  else if (req.hasHostname()) {
            // By hostname, ids are chosen the same way as for an id. Two extra ambiguity checks on
            // NFS servers with that hostname follow, and either one fails the request with status
            // 22.
            auditRecord.setResource(serverStr);
            s = topology.getServer(req.getHostname());
            if (s == null) {
                String msg = "No node with name " + req.getHostname();
                return resp.setStatus(2).setErrMsg(msg).build();
            }
            if (service == CLDBProto.Service.SERVICE_FILESERVER) {
                serverIds = s.getFileServerIds();
                if(serverIds.length == 0) {
                    String msg = "No fileservers on node with name " + req.getHostname();
                    return resp.setStatus(2).setErrMsg(msg).build();
                }
            } else if (service == CLDBProto.Service.SERVICE_NFSSERVER) {
                serverIds = s.getNFSServerIds();
            } else {
                serverIds = s.getFileServerIds();
                if (serverIds.length == 0) {
                    serverIds = s.getNFSServerIds();
                }
            }
            // check if two nfsservers exist with same hostname but different IDs
            // If that's true then hostname to server id can't be one-to-one
            int nfsCount = 0;
            String nfsIds = "";
            // All NFS servers known to NFSHandler are scanned for this exact hostname, and their
            // ids are collected for the error message.
            for (NFSServer nfsServer : nfsHandler.getNFSServers(false)) {
                if (nfsServer.getHostname().equals(req.getHostname())) {
                    nfsIds += nfsServer.getServerID() + " ";
                    nfsCount++;
                }
            }
            if (nfsCount > 1) {
                String msg = "For hostname: " + req.getHostname() +
                        ", there are multiple nfsserver ids: " + nfsIds + ". " +
                        "Specify nfsserver id for removal";
                return resp.setStatus(22).setErrMsg(msg).build();
            }
            // check if fileserver and nfsserver exist with same hostname then IDs must match
            if ((nfsCount == 1) && s.hasFileServers() && !s.containsFileServerId(s.getNFSServerIds())) {
                Long[] fsids = s.getFileServerIds();
                String msg = "For hostname: " + req.getHostname() +
                        ", there are fileservers with ids: " ;
                for (int i = 0; i < fsids.length; i++) {
                    msg += fsids[i] + " ";
                }
                msg += "and nfsserver with id: " + nfsIds + ". " +
                        "Specify server id for removal";
                return resp.setStatus(22).setErrMsg(msg).build();
            }
            // A first id of 0 is treated the same as no ids.
            if (serverIds == null || serverIds.length == 0 || serverIds[0] == 0) {
                String msg = "No node with name " + req.getHostname();
                return resp.setStatus(2).setErrMsg(msg).build();
            }
        }
        // Per-service existence checks. For a fileserver removal that resolved to a single id,
        // that id must still map to a fileserver.
        if (service == CLDBProto.Service.SERVICE_FILESERVER) {
            if (req.hasHostname() && (s == null || !s.hasFileServers())) {
                String msg = "No Fileserver with given hostname/id: " + serverStr;
                return resp.setStatus(2).setErrMsg(msg).build();
            }
            if (serverIds.length == 1 && topology.getFileServerFromId(serverIds[0]) == null) {
                String msg = "No Fileserver with given hostname/id: " + serverStr;
                return resp.setStatus(2).setErrMsg(msg).build();
            }
        } else if (service == CLDBProto.Service.SERVICE_NFSSERVER) {
            if (req.hasHostname() && (s == null || !s.hasNFSServers())) {
                String msg = "No NFSserver with given hostname/id: " + serverStr;
                return resp.setStatus(2).setErrMsg(msg).build();
            }
            NFSServer nfs = topology.getNFSServerFromId(serverIds[0]);
            if (nfs == null) {
                String msg = "No NFSserver with given hostname/id: " + serverStr;
                return resp.setStatus(2).setErrMsg(msg).build();
            }
        } else {
            if (req.hasHostname()) {
                if (s == null) {
                    String msg = "No Server with given hostname/id: " + serverStr;
                    return resp.setStatus(2).setErrMsg(msg).build();
                }
                if (!s.hasNFSServers() && !s.hasFileServers()) {
                    String msg = "Invalid server on given hostname/id: " + serverStr;
                    return resp.setStatus(2).setErrMsg(msg).build();
                }
                // When a host runs both kinds, their ids must match before SERVICE_ALL removes
                // them; the error lists every fileserver and NFS id.
                if (s.hasNFSServers() && s.hasFileServers() &&
                    !s.containsFileServerId(s.getNFSServerIds())) {
                        Long[] fsids = s.getFileServerIds();
                        String msg = "Mismatch in fileserverId(s): " ;
                        for (int i = 0; i < fsids.length; i++) {
                            msg += fsids[i] + " ";
                        }
                        msg += "and nfserverId: ";
                        fsids = s.getNFSServerIds();
                        for (int i = 0; i < fsids.length; i++) {
                            msg += fsids[i] + " ";
                        }
                        msg += "on given hostname/id: " + serverStr;
                        return resp.setStatus(2).setErrMsg(msg).build();
                }
                if (!s.hasNFSServers()) {
                    LOG.warn("Nfsserver is not present on given hostname/id: {}", serverStr);
                }
                if (!s.hasFileServers()) {
                    LOG.warn("FileServer is not present on given hostname/id: {}", serverStr);
                }
            }
        }
        // Ids are removed in turn. Ids that no longer exist (status 2) are counted and skipped,
        // statuses 16 and 11 are returned as they are, and any other failure becomes 22. Ids
        // handled before a failure stay removed. Example: ids {5,6} with statuses 2 and 0 return
        // 0; with 2 and 2 they return 2.
        int numNotExist = 0;
        for (int i = 0; i < serverIds.length; i++) {
            int status = topology.removeServer(serverIds[i], removeFileserver, removeNfsserver, req.getKeepDisks(), resp);
            // Looked up after removal only for the log text; when the entry is gone, the request's
            // id or hostname is printed.
            FileServer fs = topology.getFileServerFromId(serverIds[i]);
            String ip =  (fs != null) ? fs.printable() : serverStr;
            if (status == 0) {
                LOG.info("FSRemove: FSID: {} FileServer {} Server Removed{}", serverIds[i], ip, 
                        (req.getKeepDisks()?", disks are retained":""));
            } else if (status == 2) {
                numNotExist++;
                continue;
            }
            else if (status == 16) {
                return resp.setStatus(16).build();
            }
            else {
                 if (status == 11) {
                    return resp.setStatus(status).build();
                }
                LOG.error("FSRemove: FSID: {} FileServer {} Unable to remove fileServer. status: {}", serverIds[i], ip, status);
                return resp.setStatus(22).build();
            }
        }
        if (numNotExist == serverIds.length) {
            return resp.setStatus(2).build();
        }
        return resp.setStatus(0).build();
    }
    
    /**
     * The id wins over the hostname when both are set, matching the branch order in
     * removeFileServer.
     */
    private String getServerString(CLDBProto.FileServerRemoveRequest req) {
        if (req.hasFileServerId()) {
            return Long.toString(req.getFileServerId());
        } else if (req.hasHostname()) {
            return req.getHostname();
        } else {
            return null;
        }
    }
    
    /**
     * Compares the expected instance count with the count actually heartbeating, and raises or
     * clears NODE_ALARM_NUM_INSTANCES_MISMATCH on the server's node. The alarm group is attached
     * when AlarmGroups knows one. Each branch logs only when AlarmsUtil.updateAlarms reports a
     * change.
     */
    private void raiseInstancesMismatchAlarm(FileServer f, CLDBProto.FileServerHeartbeatRequest req,
                                             int numToBeMfsInstances) throws Exception {
        // The primary counts as one instance, so 2 instance heartbeats mean 3 running. With 4
        // expected the alarm is raised, and with 3 it is cleared.
        int numCurMfsInstances = req.getInstanceHbRequestsList().size() + 1; //1 for primary

        Server s = topology.getServer(f.getIPAddress().getHostname());
        if (s != null) {
            boolean status;
            String msg;
            String alarmName = "NODE_ALARM_NUM_INSTANCES_MISMATCH";
            Common.AlarmMsg.Builder builder = Common.AlarmMsg.newBuilder().
                                setAlarmName(alarmName).setAlarmEntity(f.getHostName());
            String alarmGrp = AlarmGroups.getInstance().getGroupForAlarm(alarmName);
            if (alarmGrp != null) {
                builder.setGroupName(alarmGrp);
            }

            NodeAlarms handle = s.getAlarmHandle();
            // The node is found by the hostname of the fileserver's address; without a node, only
            // an error is logged.
            if (numToBeMfsInstances != numCurMfsInstances) {
                msg = "MFS instances mismatch, Current Instances:" + numCurMfsInstances +
                               ", Expected Instances:" + numToBeMfsInstances +
                               ", Restart Warden to clear alarm.";
                builder.setAlarmState(true);
                builder.setAlarmDesc(msg);
                status = AlarmsUtil.updateAlarms(handle, builder.build());
                if (status) {
                    LOG.warn("Raised alarm NODE_ALARM_NUM_INSTANCES_MISMATCH Current instances: {} " +
                                "Expected instance: {}", numCurMfsInstances, numToBeMfsInstances);
                }
            } else {
                msg = "Clear NODE_ALARM_NUM_INSTANCES_MISMATCH alarm";
                builder.setAlarmState(false);
                builder.setAlarmDesc(msg);
                status = AlarmsUtil.updateAlarms(handle, builder.build());
                if (status) {
                    LOG.info("Cleared alarm NODE_ALARM_NUM_INSTANCES_MISMATCH");
                }
            }
        } else {
            LOG.error("FileServer f {} doesn't have any associated Node", f);
        }
    }
    
    /**
     * Builds a fileserver heartbeat reply. It updates pools and stats for the primary and its
     * instances and hands all pools to the delayed processor. It may return a cached reply for a
     * repeated heartbeat. Otherwise it adds settings, instance layout, commands for the primary
     * and each instance, cluster features, snapshot completions and CLDB time, records timing
     * metrics, and caches the reply.
     */
    private CLDBProto.FileServerHeartbeatResponse processHeartbeat(FileServer primaryFs,
            CLDBProto.FileServerHeartbeatRequest req, CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp) throws Exception {
    
        long startTime = System.nanoTime();
        // totalRespSize estimates the reply's bytes, starting at the cushion. Each stage adds what
        // it queues, and later stages run only while the estimate stays below
        // MaxHeartBeatResponseSize.
        int totalRespSize = MemoryConstants.HeartBeatResponseCushionSize;
        if (LOG.isTraceEnabled()) {
            LOG.trace("processHeartbeat from: fs {} fsId: {}", primaryFs.printable(), primaryFs.getFileServerId());
        }
        long now = System.currentTimeMillis()/1000;
        // Primary pool verdicts, label attributes and stats are handled first; the budget grows by
        // 40 bytes per pool id sent back.
        totalRespSize = updatePrimaryInstanceUsage(primaryFs, req, totalRespSize, now, fsHBResp);
        // A copy of the primary's reported pools, extended with each known instance's pools. The
        // delayed processor and the instance-mismatch check then see every pool on the node.
        List<Common.StoragePoolInfo> spList = new ArrayList<Common.StoragePoolInfo>(req.getHbStats().getSpListList());
        Map<Long, CLDBProto.InstanceHeartbeatResponse.Builder> respMap = null;
        List<FileServer> instances = null;
        // Instances the topology does not know are skipped entirely. respMap holds entries only
        // for instances that have pool verdicts or label updates to send.
        if (req.getInstanceHbRequestsList().size() > 0) {
            instances = new ArrayList<FileServer>(req.getInstanceHbRequestsList().size());
            respMap  = new HashMap<Long, CLDBProto.InstanceHeartbeatResponse.Builder>();
            for (CLDBProto.InstanceHeartbeatRequest hbReq: req.getInstanceHbRequestsList()) {
                updateSecondaryInstancesUsage(hbReq, req, primaryFs, instances, spList, now, respMap);
            }
        }
        // Pools are handed to the delayed processor even when the reply is later replaced by a
        // cached one.
        if (spList.size() > 0) {
            delayedHBProcessor.execute(req.getFileServerId(), spList);
        }
        if (cluster.isUuidInitialized()) {
            fsHBResp.setClusterUuid(cluster.getUuid());
        }
        // When getHbResp returns a cached reply for this uniquifier and request number, it is
        // reused. lastResponseRecd defaults to one less than the request number. A cached nonzero
        // status becomes 3. Otherwise the cached reply is merged with this run's pool verdicts and
        // returned without any new commands.
        if (req.hasMfsUniq() && acrTimeoutEnabled) {
            int lastResponseRecd = req.getRequestNum() - 1;
            if (req.hasLastResponseRecd()) {
                lastResponseRecd = req.getLastResponseRecd();
            }
            CLDBProto.FileServerHeartbeatResponse resp = primaryFs.getHbResp(req.getMfsUniq(), req.getRequestNum(), lastResponseRecd);
            if (resp != null) {
                int status = resp.getStatus();
                if (status != 0) {
                    return fsHBResp.setStatus(3).build();
                } 
                return createMergedHeartbeatResponse(resp, fsHBResp, respMap);
            }
        }
        
        // Settings flagged for update go into the reply before any command, so they are never
        // squeezed out by the budget.
        populatePrimaryFsSendList(primaryFs, fsHBResp);
        // The instance layout is sent only when read-write and when the primary's flag asks for
        // it, e.g. after fileServerModify changed the instance settings.
        if (conf.isMasterReadWrite() && primaryFs.getUpdateNumMfsInstances()) {
            checkForInstancesMismatch(primaryFs, req, fsHBResp, spList);
        }
        
        // Commands for the primary come before those for instances, so the primary gets the larger
        // share of the budget.
        totalRespSize = populatePrimaryInstanceFSCommands(primaryFs, fsHBResp, totalRespSize);
        
        if (instances != null) {
            for (FileServer fs: instances) {
                totalRespSize = processSecondaryInstanceHeartbeat(fs, fsHBResp, respMap, totalRespSize);
            }
        }
        
        if (conf.isMasterReadWrite()) {
            populateClusterFeaturesInfo(fsHBResp);
        }

        // Feature lists are sent only while read-write, once per raised flag.
        if (conf.isMasterReadWrite() && primaryFs.getSendEnabledFeatures()) {
            populateEnabledAndDisabledFeatures(primaryFs, fsHBResp);
        }

        // Completed snapshot volume ids fill the budget that is left, at 4 bytes per id. Example:
        // 4000 bytes left allows up to 1000 ids.
        if (conf.isMasterReadWrite() && totalRespSize < MemoryConstants.MaxHeartBeatResponseSize) {
            List<Integer> snapshotedVolumes = primaryFs.getSnapshotedVolumes((MemoryConstants.MaxHeartBeatResponseSize - totalRespSize)/4);
            fsHBResp.addAllCompletedSnapshots(snapshotedVolumes);
            if (LOG.isTraceEnabled()) {
                LOG.trace("sending snapshoted volumes list {} to fs {}", snapshotedVolumes, primaryFs.getFileServerId());
            }
            totalRespSize += snapshotedVolumes.size() * 4;
        }
        
        // Clears the time field when no time source is set, so no stale value is sent.
        Long cldbTime = getCldbTimeSeconds(); 
        if (cldbTime != null) {
            fsHBResp.setCldbSecondsSinceEpoch(cldbTime);
        } else {
            fsHBResp.clearCldbSecondsSinceEpoch();
        }
        
        long endTime = System.nanoTime();
        // The processing time is recorded in microseconds (nanoseconds divided by 1000).
        metrics.mfsHbProcessTime.inc((endTime - startTime)/1000);
        metrics.mfsHbProcessed.inc();
        CLDBProto.FileServerHeartbeatResponse resp = fsHBResp.build();
        // The built reply is stored with its request number and uniquifier, so getHbResp can hand
        // it back if the same heartbeat arrives again.
        if (req.hasMfsUniq() && conf.CLDB_HANDLE_ACR_TIMEOUT) {
            primaryFs.setHbResp(resp, req.getRequestNum(), req.getMfsUniq());
        }

        return resp;
    }
    
    /**
     * Sends the no-compression list read from the configuration property. A missing property is
     * sent as an empty string, and the command's serialized size is added to the budget.
     */
    private int fillNoCompressListInHeartbeatResp(FileServer primaryFs,
                                                   CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp,
                                                    int totalRespSize) {
        String noCompressList = conf.getProperty("mapr.fs.nocompression");
        if (noCompressList == null) {
            noCompressList = "";
        }
        CLDBProto.FileServerCommand noCompressInfo =
                ContainerUtils.makeFileServerCommandNoCompressList(noCompressList);
        fsHBResp.addFileServerCmds(noCompressInfo);
        totalRespSize += noCompressInfo.getSerializedSize();
        return totalRespSize;
    }
    
    /**
     * Fills the primary's reply in priority order: file filter settings, then a first batch of
     * volume-property and fileserver work, capped except on the first heartbeat. Next come the
     * no-compression list when flagged and container work for each of its pools. Last, while the
     * budget allows, unlimited volume and fileserver work and snapshot size updates are added.
     */
    private int populatePrimaryInstanceFSCommands(FileServer primaryFs, 
                                                  CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp, int totalRespSize) {
        AuxiliaryFSProps auxProps = new AuxiliaryFSProps();
        // File filter settings found here are carried in auxProps into both volume-property passes
        // below.
        totalRespSize = primaryFs.populateFileFilter(auxProps, fsHBResp, totalRespSize);
        
        if (conf.isMasterReadWrite()) {
            int numVolumeWork = conf.cldbFSWorkAllocatorNumVolumeWorkUnits();
            if (primaryFs.getHbCount() == 1) {
                /*
                 * Fileserver has just registered; send all pending volume work.
                 */
                numVolumeWork = Integer.MAX_VALUE;
            }
            totalRespSize = getVolPropsCmds(primaryFs, numVolumeWork, totalRespSize, fsHBResp, auxProps);
        }
        if (primaryFs.needsUpdateNoCompressList()) {
            totalRespSize = fillNoCompressListInHeartbeatResp(primaryFs, fsHBResp, totalRespSize);
        }
        List<String> sps = primaryFs.getStoragePools();
        for (String sp: sps) {
            // Container commands are taken per storage pool, and each call returns the updated
            // byte estimate.
            totalRespSize = cntrCmdsQueue.getFileServerSPWorkUnit(sp, totalRespSize, fsHBResp);
        }
        // A second, uncapped pass runs only if the container work left room in the budget.
        if (totalRespSize < MemoryConstants.MaxHeartBeatResponseSize && conf.isMasterReadWrite()) {
            totalRespSize = getVolPropsCmds(primaryFs, Integer.MAX_VALUE, totalRespSize, fsHBResp, auxProps);
        }
        // Snapshot containers waiting for a size update get a single SNAPCIDS_SIZE_UPDATE_REQUEST
        // listing all of them.
        if (totalRespSize < MemoryConstants.MaxHeartBeatResponseSize && conf.isMasterReadWrite()) {
            List<Integer> snapCids = SnapshotSizeProcessor.getInstance().getPendingSnapcidsForSizeUpdate(primaryFs.getFileServerId(), null);
            if (snapCids != null && !snapCids.isEmpty() ) {
                totalRespSize = populateSnapcidsSizeUpdateCommand(snapCids, totalRespSize, fsHBResp);
                LOG.debug("[SnapshotContainerSizeUpdate] Queueing cmd for FileServer: {} snapCids: {}", primaryFs.printable(), Arrays.toString(snapCids.toArray()));
            }
        }

        return totalRespSize;
    }
    
    /**
     * Volume-property commands are queued first. Fileserver work units, keyed by server id and
     * capped by the same count, are added only if budget is left.
     */
    private int getVolPropsCmds(FileServer primaryFs, int numVolumeWork, int totalRespSize,
            CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp, AuxiliaryFSProps auxProps) {
        totalRespSize = fsCmdsQueue.getVolPropsCmds(primaryFs, numVolumeWork, totalRespSize, fsHBResp, auxProps);
        if (totalRespSize < MemoryConstants.MaxHeartBeatResponseSize) {
            /*
             * Room left after vol props. Send cmds for fs.
             */
            totalRespSize = fsCmdsQueue.getFileServerWorkUnit(primaryFs.getServerId(), numVolumeWork, totalRespSize, fsHBResp);
        }
        return totalRespSize;
    }

    /**
     * Finds the reported info for this pool by case-insensitive id and copies only positive facts:
     * DARE enabled and a nonzero disk count. Nothing is cleared here, and only the first matching
     * entry is used. A null pool or an empty list does nothing.
     */
    private void configureDareForSp(StoragePool sp, List<Common.StoragePoolInfo> spInfos) {

        if (sp == null) {
            LOG.debug("configureDareForSp: sp is null");
            return;
        }
        if ((spInfos == null) || (spInfos.size() < 1)) {
            LOG.debug("configureDareForSp: no storage pools reported.");
            return;
        }
        String spid = sp.getSpId();
        for (Common.StoragePoolInfo spinfo: spInfos) {
            if (spid.equalsIgnoreCase(spinfo.getSpId())) {
                if (spinfo.hasDareEnabled() && spinfo.getDareEnabled()) {
                    sp.setDareEnabled();
                }
                if (spinfo.hasNumDisks() && spinfo.getNumDisks() != 0) {
                    sp.setNumDisks(spinfo.getNumDisks());
                }
                return;
            }
        }
    }

    /**
     * Handles pools only when the heartbeat lists some. Newly accepted pools are reported to the
     * topology, their queued container work is replaced with invalidation commands, and they are
     * marked online now with DARE settings copied. Label attributes are then added. The server's
     * stats are replaced, and ClusterStats receives both the old and the new stats.
     */
    private int updatePrimaryInstanceUsage(FileServer primaryFs, CLDBProto.FileServerHeartbeatRequest req, int totalRespSize,
            long now, CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp) {
        List<String> spsAccepted;
        List<String> spsRejected;
        List<String> spsPostponed;
        
        spsAccepted = new ArrayList<String>();

        //handle storage pools only when there are some sps reported in HB
        if (req.getSpListList().size() != 0) {
            spsRejected = new ArrayList<String>();
            spsPostponed = new ArrayList<String>();

            // Pools are judged against the primary's pli id. When it equals this CLDB's server id,
            // the cluster UUID may be set from these pools.
            handleStoragePoolsFromFileServer(req.getFileServerId(), primaryFs.getPliId(), req.getSpListList(), spsAccepted, spsRejected, spsPostponed);

            // Fixed estimate of 40 bytes per pool id. Example: 3 accepted, 1 rejected and 0 resend
            // add 160 to the budget.
            int spIDStringSize = 40;
            fsHBResp.addAllAcceptedStoragePools(spsAccepted);
            totalRespSize +=spsAccepted.size() *  spIDStringSize;
            fsHBResp.addAllRejectedStoragePools(spsRejected);
            totalRespSize +=spsRejected.size() *  spIDStringSize;
            fsHBResp.addAllResendStoragePools(spsPostponed);
            totalRespSize += spsPostponed.size() * spIDStringSize;
            if (spsAccepted.size() != 0) {
                printAcceptedSpsInfo(primaryFs, spsAccepted);
                topology.fileServerReportedStoragePools(primaryFs, spsAccepted);
                /*
                 * Invalidate container work queued for the newly accepted storage pools.
                 */
                setFileServerWorkUnitsForStoragePool(primaryFs, spsAccepted, true);
                for (String spid : spsAccepted) {
                    StoragePool sp = topology.getStoragePool(spid);
                    if (sp == null) {
                        continue;
                    }
                    sp.spOnlineSince(now);
                    configureDareForSp(sp, req.getSpListList());
                }
            }
        }
        
        // Runs even without reported pools, so label changes for pools already accepted still
        // reach the fileserver.
        fsHBResp.addAllAcceptedSpsInfo(getStoragePoolAttrs(primaryFs, spsAccepted));
        
        // The old stats are read before updateServerStats replaces them, so ClusterStats can be
        // given both.
        CLDBProto.FileServerHeartbeatStats oldStats = primaryFs.getStats();
        primaryFs.updateServerStats(req);
        ClusterStats.getInstance().updateClusterStats(oldStats, primaryFs.getStats());
        return totalRespSize;
    }
    
    /**
     * Logs the newly accepted pool ids joined by "-", e.g. "sp1-sp2", with the fileserver; nothing
     * is built when INFO is off.
     */
    private void printAcceptedSpsInfo(FileServer fs, List<String> spsAccepted) {
        if (LOG.isInfoEnabled()) {
            StringBuffer sb = new StringBuffer();
            boolean addSep = false;
            for (String spid: spsAccepted) {
                if (addSep) {
                    sb.append("-");
                } else {
                    addSep = true;
                }
                sb.append(spid);
            }
            LOG.info("Additional StoragePools " + sb.toString() + " brought online by FileServer " + fs.printable());
        }
    }

    /**
     * Handles one instance entry of a heartbeat. Unknown instances are ignored. A known instance
     * is added to the instance list, its pools are appended to spList, and its stats are updated
     * from a request built from the primary heartbeat. A reply entry is created only when the
     * instance reported pools or isUpdatesSpsListEmpty is false. Pool handling then follows
     * updatePrimaryInstanceUsage but adds nothing to the byte budget.
     */
    private void updateSecondaryInstancesUsage(CLDBProto.InstanceHeartbeatRequest hbReq,
            CLDBProto.FileServerHeartbeatRequest req, FileServer primaryFs, List<FileServer> instances,
            List<Common.StoragePoolInfo> spList, long now,
            Map<Long, CLDBProto.InstanceHeartbeatResponse.Builder> respMap) {
        List<String> spsAccepted;
        final List<String> spsRejected;
        final List<String> spsPostponed;
        long secondaryFsId = hbReq.getInstanceId();
        FileServer mfs = topology.getFileServerFromId(secondaryFsId);
        if (mfs == null) {
            /*
             * Unknown instance; skip it.
             */
            return;
        } 
        instances.add(mfs);
        CLDBProto.FileServerHeartbeatRequest instReq = getInstanceHeartbeatRequest(req, hbReq);
        spList.addAll(instReq.getHbStats().getSpListList());
        CLDBProto.FileServerHeartbeatStats oldStats = mfs.getStats();
        mfs.updateServerStats(instReq);
        ClusterStats.getInstance().updateClusterStats(oldStats, mfs.getStats());
        // The stats above are updated even when this early return skips the reply entry.
        if (hbReq.getSpListList().isEmpty() && mfs.isUpdatesSpsListEmpty()) {
            return;
        }
        // An existing entry for this instance id is reused, so repeated entries for one id in a
        // heartbeat share a single reply.
        CLDBProto.InstanceHeartbeatResponse.Builder heartbeatResp = respMap.get(secondaryFsId);
        if (heartbeatResp == null) {
            heartbeatResp = CLDBProto.InstanceHeartbeatResponse.newBuilder().setInstanceId(secondaryFsId);
        }
        respMap.put(secondaryFsId, heartbeatResp);

        spsAccepted = new ArrayList<String>();

        if (!hbReq.getSpListList().isEmpty()) {
            spsRejected = new ArrayList<String>();
            spsPostponed = new ArrayList<String>();

            handleStoragePoolsFromFileServer(hbReq.getInstanceId(), primaryFs.getPliId(),
                    hbReq.getSpListList(), spsAccepted, spsRejected, spsPostponed);

            heartbeatResp.addAllAcceptedStoragePools(spsAccepted);
            heartbeatResp.addAllRejectedStoragePools(spsRejected);
            heartbeatResp.addAllResendStoragePools(spsPostponed);
        }
        heartbeatResp.addAllAcceptedSpsInfo(getStoragePoolAttrs(mfs, spsAccepted));

        if (spsAccepted.size() != 0) {
            printAcceptedSpsInfo(mfs, spsAccepted);
            topology.fileServerReportedStoragePools(mfs, spsAccepted);
            /*
             * Invalidate container work queued for the newly accepted storage pools.
             */
            setFileServerWorkUnitsForStoragePool(mfs, spsAccepted, true);
            for (String spid : spsAccepted) {
                StoragePool sp = topology.getStoragePool(spid);
                if (sp == null) {
                    continue;
                }
                sp.spOnlineSince(now);
                configureDareForSp(sp, hbReq.getSpListList());
            }
        }
    }

    /**
     * Copies each setting whose needsUpdate or changed flag is set on the primary into the reply.
     * Values are read from the live configuration or CLDB server at this moment, so the fileserver
     * gets the current value.
     */
    private void populatePrimaryFsSendList(FileServer primaryFs,
            CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp) {
        
        if (primaryFs.needsUpdateBlacklistAeInfo()) {
            LOG.debug("Updating the blacklist information to registered fileservers");
            // Every blacklisted id is sent with its blacklist time, one message per map entry.
            Set<Map.Entry<Integer, Long>> aes =  cldbServer.getBlacklistInfo().entrySet();
            CLDBProto.BlacklistedAeMsg.Builder aeMsgBuilder = null;
            for (Map.Entry<Integer, Long> entry : aes) {
                aeMsgBuilder = CLDBProto.BlacklistedAeMsg.newBuilder();
                aeMsgBuilder.setId(entry.getKey());
                aeMsgBuilder.setBlacklistTime(entry.getValue());
                fsHBResp.addBlacklistedAes(aeMsgBuilder.build());
            }
        }
        
        if (primaryFs.needsUpdateMaprUserInfo()) {
            // The fileserver is given the configured service user's uid and a single gid.
            Security.CredentialsMsg creds = Security.CredentialsMsg.newBuilder()
                    .setUid(conf.cldbMaprUserUid()).addGids(conf.cldbMaprUserGid()).build();
        
            fsHBResp.setMaprUserCreds(creds);
        }
        
        if (primaryFs.needsUpdateHbTimeoutMultiple()) {
            fsHBResp.setHbTimeoutMultiple(cldbServer.hbTimeoutMultiple);
		}

        if (primaryFs.needsUpdateHighMemoryAlarmThreshold()) {
            fsHBResp.setHighMemoryAlarmThreshold(cldbServer.highMemoryAlarmThreshold);
        }
        
        if (primaryFs.needsUpdateEnableAuditAsStream()) {
            fsHBResp.setEnableAuditAsStream(cldbServer.enableAuditAsStream);
        }

        if (primaryFs.needsUpdateSkipSPOfflineOnReadCrcError()) {
            fsHBResp.setSkipSPOfflineOnReadCrcError(conf.getParamSkipSPOfflineOnReadCrcError());
        }

        if (primaryFs.needsUpdateSupportRdmaTransport()) {
            fsHBResp.setSupportRdmaTransport(conf.getParamSupportRdmaTransport());
        }

        if (primaryFs.needsUpdateDisableMetricsCompression()) {
            fsHBResp.setDisableMetricsCompression(cldbServer.disableMetricsCompression);
        }

        if (primaryFs.needsUpdateCMHStatus()) {
            fsHBResp.setContainerModificationHistoryStatus(conf.getCMHStatus());
        }

        if (primaryFs.needsUpdateContainerDeleteThrottleFactor()) {
            fsHBResp.setContainerDeleteThrottleFactor(conf.getContainerDeleteThrottleFactor());
        }

        if (primaryFs.needsUpdateDBMaxRowSize()) {
            fsHBResp.setDbMaxRowSize(cldbServer.dbMaxRowSize);
        }

        if (primaryFs.needsUpdateDBVolumeARIntervalSecs()) {
            fsHBResp.setDbVolumeARIntervalSecs(cldbServer.dbVolumeARIntervalSecs);
        }

        if (primaryFs.needsUpdateDBParallelCopyRegions()) {
            fsHBResp.setDbParallelCopyRegions(cldbServer.dbParallelCopyRegions);
        }

        if (primaryFs.needsUpdateDBParallelCopyTables()) {
            fsHBResp.setDbParallelCopyTables(cldbServer.dbParallelCopyTables);
        }

        if (primaryFs.needsUpdateDBParallelReplicaSetups()) {
            fsHBResp.setDbParallelReplicaSetups(cldbServer.dbParallelReplicaSetups);
        }

        if (primaryFs.needsUpdateDBCopyNetworkIOThrottleFactor()) {
            fsHBResp.setDbCopyNetworkIOThrottleFactor(cldbServer.dbCopyNetworkIOThrottleFactor);
        }

        if (primaryFs.needsUpdateDBEnableCopyOptimization()) {
            fsHBResp.setDbEnableCopyOptimization(cldbServer.dbEnableCopyOptimization);
        }

        if (primaryFs.needsUpdateAuditData()) {
            fsHBResp.setAuditDataAccess(conf.auditDataAccess() == 1);
        }

        if (primaryFs.needsUpdateAuditLogRetentionDays()) {
            fsHBResp.setAuditLogRetentionDays(conf.auditDataLogRetentionDays());
        }

        if (primaryFs.needsUpdateCriticalResyncFactor()) {
            fsHBResp.setCriticalResyncFactor(conf.getCriticalResyncFactor());
        }

        if (primaryFs.needsUpdateResyncDiskThrottleFactor()) {
            fsHBResp.setResyncDiskThrottleFactor(conf.getResyncDiskThrottleFactor());
        }

        if (primaryFs.needsUpdateResyncNetworkThrottleFactor()) {
            fsHBResp.setResyncNetworkThrottleFactor(conf.getResyncNetworkThrottleFactor());
        }
        
        if (primaryFs.needsUpdateSquashOrRejectRoot()) {        	      
        	fsHBResp.setSquashRoot(conf.cldbSquashRoot());
            fsHBResp.setRejectRoot(conf.cldbRejectRoot());
        }

        // The per-server container limit comes from the fileserver itself; fileServerModify sets
        // it and raises this flag.
        if (primaryFs.needsUpdateMaxContainerInfo()) {
            fsHBResp.setMaxContainers(primaryFs.getMaxContainers());
        }

        if (primaryFs.hasFastFailoverModeChanged()) {
            fsHBResp.setIsFastFailoverMode(primaryFs.getIsFastFailoverMode());
        }

        // updateDareEnforce writes the DARE enforcement fields into the reply itself.
        if (primaryFs.hasDareEnforceChanged()) {
            primaryFs.updateDareEnforce(fsHBResp);
        }

        if (primaryFs.needsUpdatedPbsAccessControl()) {
            fsHBResp.setIsPBSAccessControlEnabled(conf.isPbsAccessControlEnabled());
        }

        if (primaryFs.needsUpdatedPbsAuditorAce()) {
            fsHBResp.setPbsAuditorAce(ByteString.copyFromUtf8(conf.getParamPbsAuditorAce()));
        }

        if (primaryFs.needsUpdatedPbsAuditOnlyPolicyCheck()) {
            fsHBResp.setPbsAuditOnlyPolicyCheck(conf.isPbsAuditOnlyPolicyCheckEnabled());
        }

        if (primaryFs.needsUpdateAllowVolMountOnRoot()) {
            fsHBResp.setAllowVolMountOnRoot(conf.getAllowVolMountOnRoot());
        }
    }
    
    /**
     * computeNumMfsInstances returns the instance count and fills instanceInfoList with the pools
     * grouped per instance. With labels enabled, each instance's pools with label ids and its
     * share of node capacity are sent. The mismatch alarm is then raised or cleared.
     */
    private void checkForInstancesMismatch(FileServer primaryFs, CLDBProto.FileServerHeartbeatRequest req, 
            CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp, List<Common.StoragePoolInfo> spList) throws Exception {
        Map<Integer, List<StoragePool>> instanceInfoList = new HashMap<Integer, List<StoragePool>>();
        int numMfsInstances = primaryFs.computeNumMfsInstances(instanceInfoList, spList);

        String nodeConfigStr = "None";
        CLDBProto.MfsNodeConfiguration nodeConfigObj = primaryFs.getNodeConfiguration();
        if (nodeConfigObj != null) {
            nodeConfigStr = getNodeConfigurationString(nodeConfigObj);
        }
        LOG.info("Sending NumMfsInstances Info to FileServer {} NumMfsInstances = {} Node Configuration = {}", 
                                          primaryFs.getHostName(), numMfsInstances, nodeConfigStr);
        // A count of 0 or less sends nothing and leaves the alarm as it was.
        if (numMfsInstances <= 0) {
            return;
        }
        CLDBProto.MfsInstancesInfo.Builder mfsInstancesInfoBuilder = CLDBProto.MfsInstancesInfo.newBuilder();
        mfsInstancesInfoBuilder.setNumInstances(numMfsInstances);
        
        if (conf.isLabelBasedStorageEnabled()) {
            primaryFs.addSPLabels(mfsInstancesInfoBuilder);
            int i=0;
            long totalNodeCapacity = 0;
            // Capacity shares are computed in two passes over the same unmodified map, so index i
            // lines up between them. Example: instances with 300 MB and 700 MB of pool capacity
            // get 30 and 70 percent. With zero total capacity no percentage is set.
            long[] cumSPSizePerInstance = new long[instanceInfoList.size()];
            for (Map.Entry<Integer,List<StoragePool>> entry : instanceInfoList.entrySet()){
                long size = 0;
                List<StoragePool> tmpspList = entry.getValue();
                for (StoragePool sp: tmpspList){
                    size += sp.getCapacitySizeMB();
                }
                cumSPSizePerInstance[i] = size;
                totalNodeCapacity += size;
                i++;
            }
            i=0;
            for (Map.Entry<Integer,List<StoragePool>> entry : instanceInfoList.entrySet()){
                CLDBProto.MfsInstanceInfo.Builder miiBuilder = CLDBProto.MfsInstanceInfo.newBuilder();
                List<StoragePool> tmpspList = entry.getValue();
                for (StoragePool sp: tmpspList){
                    Common.StoragePoolAttrs spAttrs = Common.StoragePoolAttrs.newBuilder()
                                    .setSpId(sp.getSpId())
                                    .setLabel(Common.LabelInfo.newBuilder().setId(sp.getLabel()).build())
                                    .build();
                    miiBuilder.addSps(spAttrs);
                }
                if (totalNodeCapacity > 0) {
                    // Integer division truncates, so shares can sum to less than 100; three equal
                    // instances get 33 each.
                    miiBuilder.setMemPercentage((int)((cumSPSizePerInstance[i]*100)/totalNodeCapacity));
                }
                mfsInstancesInfoBuilder.addInstances(miiBuilder.build());
                i++;
            }
        }

        fsHBResp.setMfsInstancesInfo(mfsInstancesInfoBuilder.build());
        // The alarm compares this computed count with the instances that actually sent heartbeats.
        raiseInstancesMismatchAlarm(primaryFs, req, numMfsInstances);
    }
    
    /**
     * Sends the full enabled and disabled feature lists, reusing one list that is cleared between
     * the two queries. It then drops the send flag until initRegisteredFileServer raises it again.
     */
    private void populateEnabledAndDisabledFeatures(FileServer primaryFs, CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp) {
        List<String> mfsFeatures = new ArrayList<String>();
        conf.getFeaturesEnabled(mfsFeatures, null);
        fsHBResp.addAllEnabledFeatures(mfsFeatures);
        mfsFeatures.clear();
        conf.getFeaturesDisabled(mfsFeatures, null);
        fsHBResp.addAllDisabledFeatures(mfsFeatures);
        primaryFs.setSendEnabledFeatures(false);
    }

    /**
     * Sent on every read-write heartbeat, so the cluster ACEs or ACL and the license state it
     * carries stay current.
     */
    private void populateClusterFeaturesInfo(CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp) {

        //
        // send cluster info
        //
        if (conf.clusterAceSupportFeatureEnabled()) {
            // With cluster ACEs supported the ACE form is sent, otherwise the ACL as read with the
            // CLDB's credentials. A null result leaves the field unset.
            CLDBProto.ClusterAces clusterAces = cluster.getClusterAces();
            if (clusterAces != null) {
                fsHBResp.setClusterAces(clusterAces);
            }
        } else {
            Security.AccessControlList clusterAcl = cluster.getAcl(cldbCreds, null);
            if (clusterAcl != null) {
                fsHBResp.setClusterAcl(clusterAcl);
            }
        }
        LicenseManager licenseManager = LicenseManager.getInstance();
        if(licenseManager.isLicensed(License.Feature.MAPR_TABLES)) {
            fsHBResp.setEnableBoltTables(true);
        } else {
            fsHBResp.setEnableBoltTables(false);
        }
        fsHBResp.setIsTablesBasicFeatureLicensed(licenseManager.isTablesBasicFeatureLicensed());
        fsHBResp.setIsTablesFullFeatureLicensed(licenseManager.isTablesFullFeatureLicensed());
        // Streams licensing is reduced to one level: full takes precedence over basic, which takes
        // precedence over none.
        Common.FeatureLicenseType ltype;
        if(licenseManager.isStreamsFullFeatureLicensed()) {
            ltype = Common.FeatureLicenseType.FEATURE_LICENSE_FULL;
        } else if(licenseManager.isStreamsBasicFeatureLicensed()){
            ltype = Common.FeatureLicenseType.FEATURE_LICENSE_LITE;
        } else {
            ltype = Common.FeatureLicenseType.FEATURE_LICENSE_NONE;
        }
        fsHBResp.setStreamsLicenseType(ltype);
    }
    
    /**
     * Collects one instance's commands in a scratch reply builder, then copies its fileserver and
     * serialized commands into the instance's reply entry. That is the entry holding pool verdicts
     * if updateSecondaryInstancesUsage made one, otherwise a new entry.
     */
    private int processSecondaryInstanceHeartbeat(FileServer fs,
            CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp,
            Map<Long, CLDBProto.InstanceHeartbeatResponse.Builder> respMap,
            int totalRespSize) {
        
        long secondaryFsId = fs.getFileServerId();
        CLDBProto.FileServerHeartbeatResponse.Builder tmp = CLDBProto.FileServerHeartbeatResponse.newBuilder();
        totalRespSize = populateSecondaryInstanceFSCommands(secondaryFsId, fs, totalRespSize, tmp);
        
        CLDBProto.InstanceHeartbeatResponse.Builder instResp = null;
        // The entry is removed from respMap, so each instance gets exactly one reply entry.
        if (respMap != null) {
            instResp = respMap.remove(secondaryFsId);
        }
        if (instResp == null) {
            instResp = CLDBProto.InstanceHeartbeatResponse.newBuilder();
            instResp.setInstanceId(secondaryFsId);
        }
        instResp.addAllFileServerCmds(tmp.getFileServerCmdsList());
        instResp.addAllSerCmds(tmp.getSerCmdsList());
        fsHBResp.addInstanceHbResponses(instResp.build());
        return totalRespSize;
    }
    
    /**
     * Queues capped fileserver work, container work for each pool, then uncapped fileserver work
     * and snapshot size updates into the scratch builder. respSize starts at the cushion and
     * tracks this instance alone. The value returned is the totalRespSize passed in, and that
     * shared total gates the uncapped step.
     */
    private int populateSecondaryInstanceFSCommands(long secondaryFsId, FileServer fs,
                                int totalRespSize, CLDBProto.FileServerHeartbeatResponse.Builder tmp) {
        int respSize = MemoryConstants.HeartBeatResponseCushionSize;
        if (conf.isMasterReadWrite()) {
            respSize = fsCmdsQueue.getFileServerWorkUnit(secondaryFsId, conf.cldbFSWorkAllocatorNumWorkUnits(), respSize, tmp);
        }
        List<String> sps = fs.getStoragePools();
        for (String sp: sps) {
            respSize = cntrCmdsQueue.getFileServerSPWorkUnit(sp, respSize, tmp);
        }

        if (totalRespSize < MemoryConstants.MaxHeartBeatResponseSize && conf.isMasterReadWrite()) {
            respSize = fsCmdsQueue.getFileServerWorkUnit(secondaryFsId, Integer.MAX_VALUE, respSize, tmp);
        } 
        if (respSize < MemoryConstants.MaxHeartBeatResponseSize && conf.isMasterReadWrite()) {
            List<Integer> snapCids = SnapshotSizeProcessor.getInstance().getPendingSnapcidsForSizeUpdate(secondaryFsId, null);
            if (snapCids != null && !snapCids.isEmpty() ) {
                LOG.debug("[SnapshotContainerSizeUpdate] Queueing cmd for FileServer: {} Snapcids: {}", fs.printable(), Arrays.toString(snapCids.toArray()));
                respSize = populateSnapcidsSizeUpdateCommand(snapCids, respSize, tmp);
            }
        }

        return totalRespSize;
    }

    /**
     * Wraps the snapshot container ids in one command and returns the budget grown by that
     * command's serialized size.
     */
    private int populateSnapcidsSizeUpdateCommand(List<Integer> snapCids, 
            int respSize, CLDBProto.FileServerHeartbeatResponse.Builder fsHBRespBuilder) {
        CLDBProto.SnapcidsSizeUpdateRequest req = CLDBProto.SnapcidsSizeUpdateRequest.newBuilder().
                addAllSnapCids(snapCids).build();
        CLDBProto.FileServerCommand cmd = CLDBProto.FileServerCommand.newBuilder().
                setWork(CLDBProto.FileServerCommand.FileServerWork.SNAPCIDS_SIZE_UPDATE_REQUEST).
                setSnapcidsSizeUpdateReq(req).build();

        fsHBRespBuilder.addFileServerCmds(cmd);
        return respSize + cmd.getSerializedSize();
    }
    
    /**
     * Registers an NFS server, loopback gateway or posix client. Id 0 or no address gives status
     * 22, and a fileserver under maintenance with the same id gives status 3 with the remaining
     * minutes. A duplicate id is answered with status 0, a one-minute retry and a command to drop
     * all virtual IPs and re-register. Otherwise the license is checked and the server is added
     * through NFSHandler.
     */
    private CLDBProto.FileServerRegisterResponse registerNFSServer(CLDBProto.FileServerRegisterRequest fs, CLDBProto.FileServerRegisterResponse.Builder resp) throws Exception {
        resp.setIsLoopbackNfsSupported(true);
        resp.setIsPosixClientSupported(true);
        if (fs.getFileServerId() == 0) {
            return resp.setStatus(22).build();
        }
        List<Common.IPAddress> ips = new ArrayList<Common.IPAddress>();
        ips.addAll(fs.getServerAddressesList());
        ips.addAll(fs.getServerIPv6AddrsList());
        if (ips.size() == 0) {
            LOG.error("NFSRegister: Request  FSID: " + fs.getFileServerId() + " mode : " +
                        (fs.getRegisterAsClient() ? "gateway " : "server ") + " isDCA: " + fs.hasNodeInfo() + " has no NFSHost:Port: " + 
                    		Util.printIPAddresses(ips) + " NFSHostName: " + fs.getHostname() +
                         " ClientType: " + ( fs.hasClientType() ? fs.getClientType() : "None" ) +
                         " isLoopbackNFS: " + fs.getRegisterAsClient() + " isPosixClient " +
                         fs.hasPosixClientInfo());
            return resp.setStatus(22).build();
        }
        /*
         * If the server is under maintenance, the nfsserver is asked to retry after the
         * maintenance period expires.
         */
        FileServer fileServer = topology.getFileServerFromId(fs.getFileServerId());
        // Maintenance is read from the fileserver entry with the same id, so the NFS server waits
        // out the node's maintenance window too.
        if ( (fileServer != null) && (fileServer.isUnderMaintenance())) {
            LOG.debug("NFSServer {} is under maintenance. Re-register after {} minutes", 
                    Util.printIPAddresses(ips), fileServer.getMaintenanceMinsRemaining());
            return resp.setStatus(3).setRetryAfterMins(fileServer.getMaintenanceMinsRemaining()).build();
        }
        boolean badFsId;
        NFSServer nfsserver = topology.getNFSServerFromId(fs.getFileServerId());
        // An NFS id is treated as a duplicate when already marked bad, or when none of its
        // reported interfaces overlaps those recorded for it.
        if (nfsserver != null && detectBadFsIds) {
            badFsId = nfsserver.isBadFsId();
            if (!badFsId) {
                List<Common.InterfaceInfo> devList = fs.getDevicesList();
                List<Common.InterfaceInfo> oldDevices = nfsserver.getDevices();
                // verify that the fs id is used by the same interfaces
                if (!Util.hasDeviceOverlap(devList, oldDevices)) {
                    badFsId = true;
                }
            }
            if (badFsId) {
                List<Common.IPAddress> oldIps = nfsserver.getIPAddressList();
                String msg = "Detected duplicate FSID " + fs.getFileServerId() + " from " 
                             + Util.printIPAddresses(ips) + " that conflicts with the FSID used by "
                             + "NFS Server on " + Util.printIPAddresses(oldIps);
                LOG.warn("NFSRegister: {}. Asking NFS server to register after a minute", msg);
                nfsserver.markFsIdBad();
                Server s = topology.getServer(fs.getFileServerId());
                if (s != null) {
                    NodeAlarms nAlarms = s.getAlarmHandle();
                    nAlarms.raiseAlarm(Common.AlarmId.NODE_ALARM_DUPLICATE_HOSTID, null, msg);
                }
                // Tell the NFS server to relinquish all vips it serves and re-register.
                CLDBProto.FileServerCommand.Builder fsb = CLDBProto.FileServerCommand.newBuilder()
                        .
                        setWork(CLDBProto.FileServerCommand.FileServerWork.RELINQUISH_ALL_VIPS_REREG).
                        addVIpInfo(CLDBProto.VirtualIPInfo.newBuilder());
                // The server key goes with the relinquish command only for secured registrations
                // that are not gateways.
                if (cldbServer.isSecurityEnabled() && !fs.getRegisterAsClient()) {
                    resp.setServerKey(cldbServer.getCachedServerKey());
                }
                return resp.setStatus(0).setRetryAfterMins(1).addFileServerCmds(fsb).build();
            }
        }
        boolean isFips = false;
        if (fs.hasIsFips()) {
            isFips = fs.getIsFips();
        }
        if (LOG.isInfoEnabled()) {
            String vipInfo = "";
            if (fs.getVIpInfoCount() > 0) {
                StringBuilder sb = new StringBuilder(" vIPs: ");
                boolean addSep = false;
                for (Common.InterfaceInfo iInfo : fs.getVIpInfoList()) {
                    if (addSep) {
                        sb.append(",");
                    } else {
                        addSep = true;
                    }
                    sb.append(Util.longToIp(iInfo.getIp()));
                }
                vipInfo = sb.toString();
            }
            // Only NFS_V3 and NFS_V4 map to a version number for the log; other client types log
            // 0.
            int version = 0;
            switch (fs.getClientType()) {
            case NFS_V3:
                version = 3;
                break;
            case NFS_V4:
                version = 4;
                break;
            default:
                break;
            }
            LOG.info("NFSRegister: Request  FSID: " + fs.getFileServerId() + " mode : " +
                    (fs.getRegisterAsClient() ? "gateway " : "server ") + " isDCA: " + fs.hasNodeInfo() + " NFSHost:Port: " + 
                    Util.printIPAddresses(ips) + " NFSHostName: " + fs.getHostname() + vipInfo +
                    " ClientType: " + ( fs.hasClientType() ? fs.getClientType() : "None" ) +
                    " isLoopbackNFS: " + fs.getRegisterAsClient() + " isPosixClient " +
                    fs.hasPosixClientInfo() + " version " + version + " isFips: " + isFips);
        }
        topology.fixHostname(fs.getHostname(), fs.getFileServerId(), Server.ServerType.NFS);
        // Every NFS server is placed at "/nfsserver/<hostname>", e.g. "/nfsserver/host1".
        String networkLocation = fetchNFSNetworkLocation(fs.getHostname());
        NFSHandler.LicenseCheckResult licenseCheckResult = nfsHandler.hasValidLicense(fs, LicenseManager.getInstance(), resp);
        if (resp.hasStatus()) { // hasValidLicense sets the status on failure
            return resp.build();
        }
        // After adding, cache refresh settings are flagged so the server's next heartbeat carries
        // them.
        nfsHandler.addNFSServer(fs, networkLocation, licenseCheckResult, resp);
        nfsserver = nfsHandler.getNFSServerFromId(fs.getFileServerId());
        if (nfsserver != null) {
            nfsserver.setSendCidCacheRefreshSecs(true);
            nfsserver.setSendVolCacheRefreshSecs(true);
        }
        if (cldbServer.isSecurityEnabled() && !fs.getRegisterAsClient()) {
            resp.setServerKey(cldbServer.getCachedServerKey());
        }
        return resp.setStatus(0).build();
    }
    
    /**
     * Builds the fixed network location for NFS servers from the hostname alone.
     */
    private String fetchNFSNetworkLocation(String hostname) {
       return "/nfsserver/" + hostname;
    }
    
    private void printNodeConfigurationInfo(CLDBProto.MfsNodeConfiguration nodeConfiguration) {
        if (!LOG.isInfoEnabled()) {
            return;
        }
        LOG.info("FileServer Registration Request: Node Configuration - " + 
                                        getNodeConfigurationString(nodeConfiguration));
    }
    
    /**
     * Joins only the fields present, e.g. "NumCpus: 8 Avail Memory: 1024 Num Disks: 4"; null gives
     * an empty string.
     */
    private String getNodeConfigurationString(CLDBProto.MfsNodeConfiguration nodeConfiguration) {
        if (nodeConfiguration == null) {
            return "";
        }
        StringBuilder configInfoStr = new StringBuilder();
        if (nodeConfiguration.hasNumCpus()) {
            configInfoStr.append("NumCpus: " + nodeConfiguration.getNumCpus());
        }
        if (nodeConfiguration.hasAvailableMemory()) {
            configInfoStr.append(" Avail Memory: " + nodeConfiguration.getAvailableMemory());
        }
        if (nodeConfiguration.hasNumSSDSps()) {
            configInfoStr.append(" Num SSDSps: " + nodeConfiguration.getNumSSDSps());
        }
        if (nodeConfiguration.hasNumDisks()) {
            configInfoStr.append(" Num Disks: " + nodeConfiguration.getNumDisks());
        }
        if (nodeConfiguration.hasNumSps()) {
            configInfoStr.append(" Num Sps: " + nodeConfiguration.getNumSps());
        }
        if (nodeConfiguration.hasNumInstances()) {
            configInfoStr.append(" Num Instances: " + nodeConfiguration.getNumInstances());
        }
        return configInfoStr.toString();
    }
    
    /**
     * Delegates to the CLDB server, which decides whether these credentials belong to a
     * fileserver.
     */
    private boolean requestFromFileServer(Security.CredentialsMsg creds) {
        return cldbServer.requestFromFileServer(creds);
    }

    
    /**
     * Sorts reported pools into accepted or rejected with canAcceptStoragePool; the resend list is
     * never added to. An empty report changes nothing, not even the cluster UUID.
     */
    private void handleStoragePoolsFromFileServer(long fsId, long pliId, List<Common.StoragePoolInfo> spsReported, 
            List<String> spsAccepted, List<String> spsRejected, List<String> spsPostponed) {
        if (spsReported.isEmpty()) {
            return;
        }
        // Only pools reported for the CLDB's own node can set or generate the cluster UUID, and
        // this happens before acceptance is judged against it.
        if (pliId == conf.getServerId()) {
            initializeClusterUuid(spsReported);
        }
        for (Common.StoragePoolInfo sp: spsReported) {
            String spid = sp.getSpId();
            if (!canAcceptStoragePool(sp)) {
                logSpNotAcceptedMessage(sp, spid, fsId);
                spsRejected.add(spid);
                continue;
            }
            logSpAcceptedMessage(sp, spid, fsId);
            spsAccepted.add(spid);
        }
    }

    /**
     * Logs at DEBUG the pool id, its DARE flag and both halves of its cluster UUID for an accepted
     * pool.
     */
    private void logSpAcceptedMessage(Common.StoragePoolInfo sp, String spid, long fsId) {
        LOG.debug("Accepting StoragePool {} isDare {} with cluster id {}-{} " +
                 "from FileServer {}", spid, sp.getDareEnabled(), sp.getClusterUuid().getId640(),
                 sp.getClusterUuid().getId641(), fsId);
    }

    private void logSpNotAcceptedMessage(Common.StoragePoolInfo sp, String spid, long fsId) {
        LOG.warn("FileServer {} reported StoragePool {} isDare {} with SP UUID {}-{} while " +
                             "cluster's UUID is {} Asking FileServer to reject the StoragePool.",
                fsId, spid, sp.getDareEnabled(), sp.getClusterUuid().getId640(),
                sp.getClusterUuid().getId641(), cluster.getUuidString());
    }

    /**
     * Sets the cluster UUID from the local node's pools, or creates one. The first non-zero pool
     * UUID is adopted, and later differing ones are reported. A UUID that becomes set during this
     * call is stored in the table store.
     */
    private void initializeClusterUuid(List<Common.StoragePoolInfo> spsReported) {
        // Recorded before the loop, so the store write below happens only when this call is the
        // one that set the UUID.
        boolean hasClusterUuid = cluster.isUuidInitialized();
        for (Common.StoragePoolInfo sp : spsReported) {
            if (!isZeroClusterUuid(sp.getClusterUuid())) {
                handleSpWithValidClusterUuid(sp);
            }
        }
        // A random UUID is generated only if the cluster never had one and no reported pool
        // supplied one. A cluster that had a UUID before stays unset and is warned about, so its
        // zero-UUID pools are rejected until the UUID is known.
        boolean wasUuidGeneratedEver = cluster.clusterHadUuid();
        if (wasUuidGeneratedEver == false && cluster.isUuidInitialized() == false) {
            cluster.setUuid(generateClusterUuid());
            cluster.setUuidInitialized(true);
            LOG.info("CLDB generated new Cluster UUID: {}", cluster.getUuidString());
        } else if (cluster.isUuidInitialized() == false) {
            LOG.warn("Not generating cluster UUID since cluster UUID is already generated for this cluster once");
        }
        /*
         * If UUID is just initialized, store it in the table store also.
         */
        if (cluster.isUuidInitialized() && !hasClusterUuid) {
            // Persists the UUID so it survives beyond this process's Cluster state.
            tableStore.setClusterUuid(cluster.getUuid());
        }
    }

    /**
     * The first valid pool UUID becomes the cluster UUID. A later pool with a different one is
     * logged at FATAL and, while the CLDB is not read-write, shuts the CLDB down.
     */
    private void handleSpWithValidClusterUuid(Common.StoragePoolInfo sp) {
        if (cluster.isUuidInitialized()) {
            if (!doesUuidMatch(sp.getClusterUuid())) {
                logSameSpFromDiffClustersMsg(cluster ,sp);
                if (!conf.isMasterReadWrite()) {
                    cldbServer.shutdown("Local kvstore reported SPs from 2 different clusters", null);
                }
            }
        } else {
            cluster.setUuidInitialized(true);
            cluster.setUuid(sp.getClusterUuid());
            LOG.info("CLDB using existing Cluster UUID: {}", cluster.getUuidString());
        }
    }

    private void logSameSpFromDiffClustersMsg(Cluster cluster, Common.StoragePoolInfo sp) {
        LOG.fatal("Local mfs reported storage pools with different cluster UUIDs," +
                         " one has {} and another has {}-{}", cluster.getUuidString(),
                          sp.getClusterUuid().getId640(), sp.getClusterUuid().getId641());
    }

    /**
     * Builds a register request for one instance from the primary's request. Each address keeps
     * its host but takes the instance's port; external addresses drop their port, and the
     * instance's external ports are added. Example: the primary at host:P with instance port Q
     * gives host:Q. Id and stats are replaced with the instance's; all other fields stay as sent.
     */
    private CLDBProto.FileServerRegisterRequest getInstanceRegistrationRequest(
            CLDBProto.FileServerRegisterRequest req, CLDBProto.InstanceRegisterRequest instReq) {
        CLDBProto.FileServerRegisterRequest.Builder result = CLDBProto.FileServerRegisterRequest.newBuilder(req).
                clearInstanceRegnRequests().clearServerAddresses().clearServerIPv6Addrs().
                clearSecondaryPorts().clearRdmaPorts().clearExternalIPs().clearExternalIPv6Addrs().
                clearExternalPorts();
        if (req.getServerAddressesList().size() > 0) {
            Common.IPAddress dummyIp = req.getServerAddresses(0);
            Common.IPAddress.Builder newIp;
            for (Common.IPAddress ip: req.getServerAddressesList()) {
                newIp = Common.IPAddress.newBuilder(dummyIp);
                newIp.clearHost().setHost(ip.getHost());
                newIp.clearPort().setPort(instReq.getPort());
                result.addServerAddresses(newIp.build());
            }
        }
        if (req.getServerIPv6AddrsList().size() > 0) {
        	Common.IPAddress dummyIp = req.getServerIPv6Addrs(0);
            Common.IPAddress.Builder newIp;
            for (Common.IPAddress ip: req.getServerIPv6AddrsList()) {
                newIp = Common.IPAddress.newBuilder(dummyIp);
                newIp.setHostIpAddr(ip.getHostIpAddr());
                newIp.clearPort().setPort(instReq.getPort());
                result.addServerIPv6Addrs(newIp.build());
            }
        }
        result.addAllSecondaryPorts(instReq.getPortsList());
        // RDMA ports are copied from the instance only when the primary reported some.
        if (!req.getRdmaPortsList().isEmpty()) {
           result.addAllRdmaPorts(instReq.getRdmaPortsList());
        }
        // External ports are added in this branch and in the IPv6 branch below, once for each
        // branch that runs.
        if (!req.getExternalIPsList().isEmpty()) {
            Common.IPAddress dummyIp = req.getExternalIPs(0);
            Common.IPAddress.Builder newIp;
            for (Common.IPAddress ip: req.getExternalIPsList()) {
                newIp = Common.IPAddress.newBuilder(dummyIp);
                newIp.clearHost().setHost(ip.getHost());
                newIp.clearPort();
                result.addExternalIPs(newIp.build());
            }
            result.addAllExternalPorts(instReq.getExternalPortsList());
        }
        if (!req.getExternalIPv6AddrsList().isEmpty()) {
            Common.IPAddress dummyIp = req.getExternalIPv6Addrs(0);
            Common.IPAddress.Builder newIp;
            for (Common.IPAddress ip: req.getExternalIPv6AddrsList()) {
                newIp = Common.IPAddress.newBuilder(dummyIp);
                newIp.setHostIpAddr(ip.getHostIpAddr());
                newIp.clearPort();
                result.addExternalIPv6Addrs(newIp.build());
            }
            result.addAllExternalPorts(instReq.getExternalPortsList());
        }
        // Setting the instance id last overrides the primary id copied from the request.
        result.setFileServerId(instReq.getInstanceId());
        result.setHbStats(instReq.getHbStats());
        return result.build();
    }

    /**
     * Reuses a cached heartbeat reply and refreshes credentials, admin gid, cluster UUID and CLDB
     * time. The primary's and each instance's pool verdicts are replaced with the ones just
     * computed. Instance entries from this heartbeat that the cached reply lacks are appended.
     */
    private CLDBProto.FileServerHeartbeatResponse createMergedHeartbeatResponse(CLDBProto.FileServerHeartbeatResponse resp,
            CLDBProto.FileServerHeartbeatResponse.Builder fsHBResp,
            Map<Long, CLDBProto.InstanceHeartbeatResponse.Builder> instResp) {
        
        List<String> spsAccepted = fsHBResp.getAcceptedStoragePoolsList();
        List<String> spsRejected = fsHBResp.getRejectedStoragePoolsList();
        List<String> spsPostponed = fsHBResp.getResendStoragePoolsList();
        CLDBProto.FileServerHeartbeatResponse.Builder result = CLDBProto.FileServerHeartbeatResponse.newBuilder(resp).setCreds(cldbCreds).setAdminGid(cluster.getAdminGid()).setStatus(0);
        if (cluster.isUuidInitialized()) {
            result.setClusterUuid(cluster.getUuid());
        }
        // Each list is cleared before the fresh verdicts are added, so cached and fresh verdicts
        // are never mixed.
        result.clearAcceptedStoragePools();
        result.addAllAcceptedStoragePools(spsAccepted);
        result.clearRejectedStoragePools();
        result.addAllRejectedStoragePools(spsRejected);
        result.clearResendStoragePools();
        result.addAllResendStoragePools(spsPostponed);
        // Matched entries are removed from instResp, so afterwards only instances missing from the
        // cached reply are left to append.
        if (instResp != null) {
            List<CLDBProto.InstanceHeartbeatResponse> iList = result.getInstanceHbResponsesList();
            result.clearInstanceHbResponses();
            for (CLDBProto.InstanceHeartbeatResponse tmp: iList) {
                CLDBProto.InstanceHeartbeatResponse.Builder iRespB = instResp.remove(tmp.getInstanceId());
                if (iRespB != null) {
                    spsAccepted = iRespB.getAcceptedStoragePoolsList();
                    spsRejected = iRespB.getRejectedStoragePoolsList();
                    spsPostponed = iRespB.getResendStoragePoolsList();
                    
                    iRespB = CLDBProto.InstanceHeartbeatResponse.newBuilder(tmp);
                    iRespB.clearAcceptedStoragePools();
                    iRespB.addAllAcceptedStoragePools(spsAccepted);
                    iRespB.clearRejectedStoragePools();
                    iRespB.addAllRejectedStoragePools(spsRejected);
                    iRespB.clearResendStoragePools();
                    iRespB.addAllResendStoragePools(spsPostponed);
                    tmp = iRespB.build();
                }
                result.addInstanceHbResponses(tmp);
            }
           // Leftover entries are appended as they are, carrying only pool verdicts and label
           // info.
           Iterator<CLDBProto.InstanceHeartbeatResponse.Builder> iter =  instResp.values().iterator();
           while(iter.hasNext()) {
               result.addInstanceHbResponses(iter.next());
           }
        }
        
        Long cldbTime = getCldbTimeSeconds(); 
        if (cldbTime != null) {
            result.setCldbSecondsSinceEpoch(cldbTime);
        } else {
            result.clearCldbSecondsSinceEpoch();
        }

        return result.build();
    }

    
    /**
     * Returns the time source's CLDB time, or null while no source is set.
     */
    private Long getCldbTimeSeconds() {
        if (timeKeeperInstance == null) {
            LOG.trace("getCldbTimeSeconds: Couldnot retrieve CLDB time.");
            return null;
        }
        return timeKeeperInstance.getCldbTime();
    }
    
    /**
     * Writes a host to the node list file only once per hostname and only while the writer is
     * open.
     */
    private void addFileServerInfoToFile(FileServer fs) {
        if (nodeListFileHandle == null) {
            return;
        }
        String hostname = fs.getHostName();
        if (nodeList.contains(hostname)) {
            return;
        }
        writeToFile(fs);
    }
    
    /**
     * Writes one line: the hostname, a space, then each address as CLDBRpcCommonUtils.IpAddr
     * formats it, separated by commas. A server with no addresses is not written or recorded. The
     * hostname joins nodeList only after the line is flushed, so a failed write can be retried at
     * the next registration.
     */
    private void writeToFile(FileServer fs) {
        String hostname = fs.getHostName();
        StringBuilder sb = new StringBuilder();
        sb.append(hostname);
        Iterator<Common.IPAddress> iter  = fs.getIPAddressList().iterator();
        if (!iter.hasNext()) {
            return;
        }
        sb.append(" ");
        Common.IPAddress ip = iter.next();
        CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
        ipAddr.copyFrom(ip);
        sb.append(ipAddr.toString());
        while(iter.hasNext()) {
            sb.append(",");
            ip = iter.next();
            ipAddr.copyFrom(ip);
            sb.append(ipAddr.toString());
        }
        try {
            // flush pushes each line out immediately instead of leaving it in the writer's buffer.
            nodeListFileHandle.println(sb.toString());
            nodeListFileHandle.flush();
            nodeList.add(hostname);
        } catch(Throwable t) {
            LOG.info("Unable to write information about hostname {} to node list file {}", fs.getHostName(), nodeListFileName);
        }
    }
    
    /**
     * Clears the in-memory list and deletes the file, ignoring failures. Since the constructor may
     * call this before opening the writer, the append writer then starts an empty file.
     */
    private void deleteNodeListFile() {
        if (nodeListFileName == null) {
            return;
        }
        nodeList.clear();
        try {
            new File(nodeListFileName).delete();
        } catch (Throwable t) {
            
        }
    }
    
    /**
     * Loads the first space-separated token of each line, the hostname, into nodeList. A missing
     * file is not an error. Any other failure deletes the file and clears the list, so every host
     * is written again on registration.
     */
    private void readNodeListFile() {
        try {
            String line;
            BufferedReader bf = new BufferedReader(new FileReader(nodeListFileName)); 
            while ((line = bf.readLine()) != null) {
                String tokens[] = line.split(" ");
                if (tokens == null || tokens.length <= 0) {
                    continue;
                }
                nodeList.add(tokens[0]);
            }
            bf.close();
        } catch (FileNotFoundException fne) {
            //ignore
        } catch (Throwable t) {
            LOG.info("Error parsing node list file {}. Deleting the file.", nodeListFileName);
            deleteNodeListFile();
        }
    }
    
    /**
     * Builds a random UUID, storing the least significant 64 bits in Id640 and the most
     * significant in Id641.
     */
    private Common.GuidMsg generateClusterUuid() {
        Common.GuidMsg.Builder uuid = Common.GuidMsg.newBuilder();
        UUID u = UUID.randomUUID();
        uuid.setId640(u.getLeastSignificantBits());
        uuid.setId641(u.getMostSignificantBits());
        return uuid.build();
    }

    /**
     * Decides whether a node may register before read-write. It returns false without CLDB volume
     * minimum replication, true when all nodes are allowed, and otherwise whether the node holds
     * the kvstore container.
     */
    private boolean nodeHasKvstore(long fsId) {
        if (!cldbServer.isCldbVolumeMinReplEnabled()) {
            return false;
        }
        if (allowAllNodesToRegister) {
            return true;
        }
        return nodeHasContainer(fsId, conf.getKvStoreCID());
    }
    
    /**
     * Returns true when the container is unknown, or when any of its servers in the three lists
     * matches the given id.
     */
    private boolean nodeHasContainer(long fsId, int cid) {
        CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
        if (cInfo == null) {
            /*
             * Allow to register.
             */
            return true;
        }
        List<Common.Server> servers = new ArrayList<Common.Server>();
        servers.addAll(cInfo.getAServersList());
        servers.addAll(cInfo.getIServersList());
        servers.addAll(cInfo.getUServersList());
        // A server's pli id is compared when present, otherwise its server id, so any instance on
        // the node counts for the primary.
        for (Common.Server s: servers) {
            long tmp = s.getServerId();
            if (s.hasPliId()) {
                tmp = s.getPliId();
            }
            if (tmp == fsId) {
                return true;
            }
        }
        return false;
    }
    /**
     * Builds an instance's heartbeat request from the primary's. The id, stats, db stats,
     * stale-container flag and pool list are the instance's; every other field is inherited.
     */
    private CLDBProto.FileServerHeartbeatRequest getInstanceHeartbeatRequest(
            CLDBProto.FileServerHeartbeatRequest req, CLDBProto.InstanceHeartbeatRequest instReq) {
        CLDBProto.FileServerHeartbeatRequest.Builder result = CLDBProto.FileServerHeartbeatRequest.newBuilder(req);
        result.setFileServerId(instReq.getInstanceId());
        result.setHbStats(instReq.getHbStats());
        result.setDbStats(instReq.getDbStats());
        result.setHasStaleContainers(instReq.getHasStaleContainers());
        result.clearSpList();
        result.addAllSpList(instReq.getSpListList());
        return result.build();
    }

    /**
     * Pools whose UUID matches the cluster's are accepted. Without DARE, a zero UUID is accepted
     * only once the cluster UUID is set. With DARE, a non-matching non-zero UUID is rejected, and
     * a zero UUID is accepted only for a DARE-enabled pool once the cluster UUID is set. Example:
     * with DARE, a zero-UUID pool without DARE support is rejected and logged.
     */
    private boolean canAcceptStoragePool(Common.StoragePoolInfo spInfo) {
        Common.GuidMsg uuid = spInfo.getClusterUuid();
        if (doesUuidMatch(uuid)) {
            return true;
        }
        if (!conf.isDareEnabled()) {
            if (isZeroClusterUuid(uuid) && cluster.isUuidInitialized()) {
                return true;
            } else {
                return false;
            }
        } else {
            // DARE case.
            if (!isZeroClusterUuid(uuid)) {
                return false;
            }
            if (!spInfo.getDareEnabled()) {

                LOG.warn("Rejecting new storagePool {} with SP UUID {}-{}, because new sp do not support dare and cluster has dare enforced",
                        spInfo.getSpId(), spInfo.getClusterUuid().getId640(),
                        spInfo.getClusterUuid().getId641());
                return false;
            }
            if (cluster.isUuidInitialized()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A UUID counts as zero only when both 64-bit halves are 0.
     */
    private boolean isZeroClusterUuid(Common.GuidMsg guid) {
        return guid.getId640() == 0 && guid.getId641() == 0;
    }

    private boolean doesUuidMatch(Common.GuidMsg guid) {
        return cluster.doesUuidMatch(guid);
    }

    /**
     * Applies block-moves, max-container and instance-layout changes to every fileserver on the
     * named host, after checks on credentials, permission and request content. The reply status is
     * the last nonzero status from any fileserver, or 0.
     */
    public CLDBProto.FileServerModifyResponse fileServerModify(RpcCallContext c, 
            CLDBProto.FileServerModifyRequest req) {
        CLDBProto.FileServerModifyResponse.Builder resp = CLDBProto.FileServerModifyResponse.newBuilder().setCreds(cldbCreds);
        Security.CredentialsMsg creds = cldbServer.getUserCreds (c, req.hasCreds() ? req.getCreds(): null);
        AuditRecord auditRecord = cldbServer.getAuditRecord();

        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.fileServerModify);
        auditRecord.setResource(req.getHostname());

        if (creds == null) {
            String msg = "Caller did not include credentials in the request. "
                    + "Upgrade to the latest software and try again";
            return resp.setStatus(1).setErrMsg(msg).build();
        }
        
        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterFsModify, creds)) {
            String msg = "Caller does not have sufficient privileges";
            return resp.setStatus(1).setErrMsg(msg).build();
        }
        
        if (!req.hasHostname()) {
            String msg = "Hostname not included as part of request. Failing the request";
            return resp.setStatus(22).setErrMsg(msg).build();
        }
        // A request must change at least one of the four properties, or it fails with status 22.
        if (!req.hasBlockMovesOut() && !req.hasBlockMovesIn() && !req.hasMaxContainers() && !req.hasMfsInstancesInfo()) {
            String msg = "No change in FileServer properties. Failing the request";
            return resp.setStatus(22).setErrMsg(msg).build();
        }
        Server s = topology.getServer(req.getHostname());
        
        if (s == null) {
            String msg = "Specified node " + req.getHostname() + " is not known to CLDB";
            return resp.setStatus(2).setErrMsg(msg).build();
        }

        Long[] fsids = s.getFileServerIds();
        if (fsids.length == 0) {
            String msg = "Specified fileserver " + req.getHostname() + " is not known to CLDB";
            return resp.setStatus(2).setErrMsg(msg).build();
        }
        int status = 0;
        // Ids without a fileserver entry are skipped, and later failures overwrite the status of
        // earlier ones.
        for (int i = 0; i < fsids.length; i++) {
            FileServer fs = topology.getFileServerFromId(fsids[i]);
            if (fs != null) {
                int retVal = modifyFileServerProperties(fs, req);
                if (retVal != 0) {
                    status = retVal;
                }
            }
        }
        return resp.setStatus(status).build();
    }

    /**
     * Builds new properties from the stored ones and audits each change as an old/new pair. The
     * properties are written to the topology, and the affected settings are flagged for the next
     * heartbeat. Returns 22 on an invalid instance value, or the topology's status.
     */
    private int modifyFileServerProperties(FileServer fs, CLDBProto.FileServerModifyRequest req) {
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        CLDBProto.FileServerProperties fsProps = topology.getFileServerProperties(fs.getFileServerId());
        CLDBProto.FileServerProperties.Builder newFsProps = CLDBProto.FileServerProperties.newBuilder(fsProps);
        // Turning a block off clears the field instead of storing false.
        if (req.hasBlockMovesOut()) {
            KeyValue keyValue = new KeyValue("blockMovesOut", 
                    fsProps.getBlockMovesOut() ? "1" : "0",
                            req.getBlockMovesOut() ? "1" : "0");
            auditRecord.addKeyValue(keyValue);
            if (req.getBlockMovesOut()) {
                LOG.info("FileServerModify: blocking moves out of node {}", fs.printable());
                newFsProps.setBlockMovesOut(true);
            } else {
                LOG.info("FileServerModify: allowing moves out of node {}", fs.printable());
                newFsProps.clearBlockMovesOut();
            }
        }
        if (req.hasBlockMovesIn()) {
            KeyValue keyValue = new KeyValue("blockMovesIn", 
                    fsProps.getBlockMovesIn() ? "1" : "0",
                            req.getBlockMovesIn() ? "1" : "0");
            auditRecord.addKeyValue(keyValue);
            if (req.getBlockMovesIn()) {
                LOG.info("FileServerModify: blocking moves into node {}", fs.printable());
                newFsProps.setBlockMovesIn(true);
            } else {
                LOG.info("FileServerModify: allowing moves into node {}", fs.printable());
                newFsProps.clearBlockMovesIn();
            }
        }
        if (req.hasMaxContainers()) {
            int maxContainers = req.getMaxContainers();
            KeyValue keyValue = new KeyValue("maxContainers", 
                    Integer.toString(fsProps.getMaxContainers()),
                            Integer.toString(maxContainers));
            auditRecord.addKeyValue(keyValue);
            LOG.info("FileServerModify: maximum number of containers allowed on node {} is {}", fs.printable(), maxContainers);
            newFsProps.setMaxContainers(maxContainers);
        }

        boolean updateMfsInstancesInfo = false;

        // Each instance setting keeps its stored value unless the request carries a different one.
        if (req.hasMfsInstancesInfo()) {
            CLDBProto.MfsInstancesInfo.Builder instancesInfoBuilder = fsProps.hasMfsInstancesInfo() ? 
                    CLDBProto.MfsInstancesInfo.newBuilder(fsProps.getMfsInstancesInfo()) :
                    CLDBProto.MfsInstancesInfo.newBuilder();
            Integer oldValue = null;

            CLDBProto.MfsInstancesInfo reqMfsInstancesInfo = req.getMfsInstancesInfo();

            if (reqMfsInstancesInfo.hasNumSpsPerInstance()) {
                //check to handle negative number
                int numSpsPerInstance = reqMfsInstancesInfo.getNumSpsPerInstance();
                // An early return of 22 skips topology.modifyFileServer, so nothing from this
                // request is stored for this fileserver. Key-values already added still stay in
                // the audit record.
                if (numSpsPerInstance < 0) {
                    LOG.error("Illegal value for numSpsPerInstance. Must be greater than Zero.");
                    return 22;
                }

                if (instancesInfoBuilder.hasNumSpsPerInstance()) {
                    oldValue = instancesInfoBuilder.getNumSpsPerInstance();
                }

                // oldValue is unboxed here, so the values are compared as numbers. An unchanged
                // value is still audited, but does not flag an update.
                if ((oldValue == null) || (oldValue != numSpsPerInstance)) {
                    updateMfsInstancesInfo = true;
                    LOG.info("FileServerModify: on node {} Changing numSPsPerInstance to {}", fs.printable(), numSpsPerInstance);
                    instancesInfoBuilder.setNumSpsPerInstance(numSpsPerInstance);

                }
                KeyValue keyValue = new KeyValue("numSpsPerInstance",
                                                 oldValue == null ? "Not Set" : oldValue.toString(),
                                                 Integer.toString(numSpsPerInstance));
                auditRecord.addKeyValue(keyValue);
                // Reset so the next setting's audit entry reports "Not Set" unless it finds its
                // own stored value.
                oldValue = null;
            }

            if (reqMfsInstancesInfo.hasNumInstances()) {
                //check to handle negative number
                int numInstances = reqMfsInstancesInfo.getNumInstances();
                if (numInstances < 0) {
                    LOG.error("Illegal value for numInstances. Must be greater than Zero.");
                    return 22;
                }

                if (instancesInfoBuilder.hasNumInstances()) {
                    oldValue = instancesInfoBuilder.getNumInstances();
                }

                if ((oldValue == null) || (oldValue != numInstances)) {
                    updateMfsInstancesInfo = true;
                    LOG.info("FileServerModify: on node {} Changing numInstances to {}", fs.printable(), numInstances);
                    instancesInfoBuilder.setNumInstances(numInstances);

                }
                KeyValue keyValue = new KeyValue("numInstances",
                                                 oldValue == null ? "Not Set" : oldValue.toString(),
                                                 Integer.toString(numInstances));
                auditRecord.addKeyValue(keyValue);
                oldValue = null;
            }

            if (reqMfsInstancesInfo.hasMemoryPerInstance()) {
                int memoryPerInstance = reqMfsInstancesInfo.getMemoryPerInstance();
                //check to handle 0 and negative number
                if (memoryPerInstance <= 0) {
                    LOG.error("Illegal value for memoryPerInstance. Must be greater than Zero.");
                    return 22;
                }

                if (instancesInfoBuilder.hasMemoryPerInstance()) {
                    oldValue = instancesInfoBuilder.getMemoryPerInstance();
                }

                if ((oldValue == null) || (oldValue != memoryPerInstance)) {
                    updateMfsInstancesInfo = true;
                    LOG.info("FileServerModify: on node {} Changing Memory Per Instance to {}", fs.printable(), memoryPerInstance);
                    instancesInfoBuilder.setMemoryPerInstance(memoryPerInstance);

                }
                KeyValue keyValue = new KeyValue("memoryPerInstance",
                                                 oldValue == null ? "Not Set" : oldValue.toString(),
                                                 Integer.toString(memoryPerInstance));
                auditRecord.addKeyValue(keyValue);
                oldValue = null;
            }

            // The instance info is written back even when no value changed; only
            // updateMfsInstancesInfo decides whether fileservers are told.
            newFsProps.setMfsInstancesInfo(instancesInfoBuilder.build());
        }

        // Settings are flagged for the next heartbeat only after the store succeeds: max
        // containers through setUpdateMaxContainerInfo, the instance layout through
        // setUpdateMfsInstancesInfo.
        int status = topology.modifyFileServer(fs, newFsProps.build(), false);
        if (status == 0) {
            if (req.hasMaxContainers()) {
                /*
                 * Update property and queue message.
                 */
                fs.setUpdateMaxContainerInfo();
            }
            if (updateMfsInstancesInfo) {
                fs.setUpdateMfsInstancesInfo(true);
            }
        }
        return status;
    }

    /**
     * Moves a primary fileserver to a validated topology path, with an audit record. On success it
     * moves the local volumes stored on that node to the node's new path. Status 1 means no
     * credentials or permission, 2 an unknown node or fileserver or a non-primary id, and 22 a
     * missing or invalid topology. Otherwise the topology's status is returned.
     */
    public CLDBProto.FileServerMoveResponse moveFileServer(RpcCallContext c, CLDBProto.FileServerMoveRequest req) {
        CLDBProto.FileServerMoveResponse.Builder resp = CLDBProto.FileServerMoveResponse.newBuilder().setCreds(cldbCreds);
        long serverId = req.getServerId();
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = cldbServer.getAuditRecord();

        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.fileServerMove);
        auditRecord.setResource(Long.toString(serverId));

        if (creds == null) {
            String msg = "Caller did not include credentials in the request. "
                    + "Upgrade to the latest software and try again";
            return resp.setStatus(1).setErrMsg(msg).build();
        }
        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterFsMove, creds)) {
            String msg = "Caller does not have sufficient privileges";
            return resp.setStatus(1).setErrMsg(msg).build();
        }
        if (!req.hasServerId()) {
            return resp.setStatus(22).setErrMsg("Missing serverid in request").build();
        }
        Server s = topology.getServer(req.getServerId());
        if (s == null) {
            String msg = "No node with id " + req.getServerId();
            return resp.setStatus(2).setErrMsg(msg).build();
        }
        FileServer fs = topology.getFileServerFromId(serverId);
        if (fs  == null) {
            String msg = "No Fileserver with id " + serverId;
            return resp.setStatus(2).setErrMsg(msg).build();
        }
        if (fs.isPrimaryInstance() == false) {
            String msg = "Serverid is not the primary instance";
            return resp.setStatus(2).setErrMsg(msg).build();
        }
        if (!req.hasTopology()) {
            String msg = "Topology not included in the request";
            return resp.setStatus(22).setErrMsg(msg).build();
        }
        if (!topology.isValidFileServerTopology(req.getTopology())) {
            String msg = "Specified topology " + req.getTopology() + " is invalid";
            return resp.setStatus(22).setErrMsg(msg).build();
        }
        
        String oldTopology = fs.getLocation();
        String  newTopology = req.getTopology();

        KeyValue keyValue = new KeyValue(
                CLDBProto.VolumeInfoFields.rackPath.toString(),
                oldTopology, newTopology);

        auditRecord.addKeyValue(keyValue);


        // After the move, the new path is normalized, and that normalized form is used to build
        // the volume paths.
        int status = topology.moveFileServer(req.getServerId(), newTopology);
        newTopology = topology.normalizeLocation(newTopology);
        if (status == 0) {
            /*
             * Update the topology of local volumes on this node also.
             */

            oldTopology = Topology.getParentInTopology(oldTopology);
            // oldTopology becomes the parent of the old location, which local volumes restricted
            // to this node used. The new volume path is built from the normalized rack path and
            // the hostname.
            String newVolTopology = Topology.getNodePathFromRackPath(newTopology, s.getHostname());
            LOG.info("FileServerMove: FSID: {} with hostname {} updated topology to {}", req.getServerId(), fs.getHostName(), req.getTopology());

            List<String> spids = new ArrayList<String>();
            Long fsids[] = s.getFileServerIds();
            if (fsids != null) {
                for (int i = 0; i < fsids.length; i++) {
                    FileServer tmp = topology.getFileServerFromId(fsids[i]);
                    if (tmp != null) {
                        spids.addAll(tmp.getStoragePools());
                    }
                }
            }
            // Volumes with data on any pool of any fileserver on this node are candidates;
            // updateVolumeTopology moves only the local ones.
            Set<Integer> volumeIds = tableStore.volumesOnFileServer(spids);
            for (int volumeId : volumeIds) {
                updateVolumeTopology(volumeId, oldTopology, newVolTopology, newTopology, s.getHostname());
            }
            return resp.setStatus(0).build();
        }
        LOG.error("FileServerMove: FSID: {}", req.getServerId() + " Unable to move fileServer to new topology: " + req.getTopology() + ". status: " +status);
        return resp.setStatus(status).build();
    }

    /**
     * Moves one volume to the node's new path, but only if it is local and its restricted topology
     * equals the old node path. The local topology is used when present, otherwise the volume
     * topology. Volumes not in the active map are skipped.
     */
    private void updateVolumeTopology(int volumeId, String oldTopology, String newVolTopology, String newTopology, String hostname) {
        CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(volumeId);
        if (volProps == null) {
            return;
        }
        if (volProps.getLocalVolume() == false) {
            return;
        }
        boolean localVolume = false;
        // A local volume whose topology points elsewhere is left as it is.
        if (volProps.hasLocalTopology()) {
            localVolume = volProps.getLocalTopology().getTopologyRestricted().equals(oldTopology);
        } else {
            localVolume = volProps.getTopology().getTopologyRestricted().equals(oldTopology);
        }
        if (localVolume == false) {
            return;
        }
        // The local rack path is derived from the volume properties and the new node path.
        String newLocalRackPath = Topology.getRackPathForLocalVolume(volProps, newVolTopology);
        LOG.info("[FileServerMove] hostname: {} Updating topology for volume {} topology {} rackpath {}", hostname, volProps.getVolumeName(), newVolTopology, newLocalRackPath);
        CLDBProto.VolumeMoveRequest moveReq = CLDBProto.VolumeMoveRequest.newBuilder().setCreds(cldbCreds).
                setNewTopology(CLDBProto.VolumeTopology.newBuilder().
                        setTopologyRestricted(newVolTopology)).
                        setLocalVolumeRackPath(CLDBProto.VolumeTopology.newBuilder().
                                setTopologyRestricted(newLocalRackPath)).
                                setVolumeName(volProps.getVolumeName()).
                                setReReplicate(false).
                                setChangeLocalTopology(true).build(); 
        // moveVolume is called without a call context and with the CLDB's own credentials.
        // Re-replication is off and only the local topology changes. A failure is logged and does
        // not stop the remaining volumes.
        CLDBProto.VolumeMoveResponse moveResponse = VolumeManager.getInstance().moveVolume(null, moveReq);
        
        if (moveResponse.getStatus() != 0){
            LOG.error("FileServerMove: hostname {} Failed to update topology for volume {} to {} with error {}", hostname, volProps.getVolumeName(), newTopology, moveResponse.getStatus());
        }
        else {
            LOG.info("[FileServerMove] hostname: {}...Updated topology for volume {} to {}", hostname, volProps.getVolumeName(), newTopology);
        }
    }

    /**
     * Lets a fileserver mark itself inactive. The caller must present fileserver credentials.
     * Success returns 0; a false result from reReplicateFileServer returns 22.
     */
    public CLDBProto.FileServerUnRegisterResponse unRegisterFileServer(RpcCallContext c, CLDBProto.FileServerUnRegisterRequest req) {
        CLDBProto.FileServerUnRegisterResponse.Builder resp = CLDBProto.FileServerUnRegisterResponse.newBuilder().setCreds(cldbCreds);
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null || !requestFromFileServer(creds)) {
            return resp.setStatus(1).build();
        }
        // reReplicateFileServer marks the fileserver inactive, as the log line below states.
        boolean status = topology.reReplicateFileServer(req.getFileServerId());
        if (status) {
            LOG.info("FSUnRegister: FSID: {} Marked FileServer inactive", req.getFileServerId());
            return resp.setStatus(0).build();
        }
        LOG.error("FSUnRegister: FSID: {}", req.getFileServerId() + " Unable to mark FileServer inactive. status: " +  status);
        return resp.setStatus(22).build();
    }
    
    /**
     * For a primary fileserver, clears any volume-property work queued for it, then queues
     * properties for every active volume and a purge command for each inactive one. Secondary
     * instances and null are ignored.
     */
    private void queueAllVolPropertiesMessage(FileServer fs) {
        if (fs == null || !fs.isPrimaryInstance()) {
            return;
        }
        long fileServerId = fs.getFileServerId();
        /*
         * Queue properties of all active volumes and purge commands for inactive ones.
         */
        fsCmdsQueue.resetVolumePropertiesWork(fs);
        fsCmdsQueue.addActiveVolumeWork(fs, volumeMap.getActiveVolumeInfos());
        // Inactive volumes whose properties are gone are skipped; the others get a purge command.
        for (Integer volId: volumeMap.getInactiveVolumeIds()) {
            CLDBProto.VolumeProperties volProp = volumeMap.getInactiveVolumeProperties(volId);
            if (volProp != null) {
                byte[] volStr = volumeMap.getFSVolumeCommandForPurgeVolume(volProp);
                fsCmdsQueue.queueDeletedVolumeProps(fs.getFileServerId(), volId, volStr);
            }
        }
    }

    /**
     * Replaces queued container work on newly reported pools with invalidation commands. When the
     * CLDB master is register-ready and fixCidOne is set, only the kvstore container on
     * root-container pools is handled. Otherwise, and only while read-write, every container with
     * pending work on each pool is invalidated. The kvstore container is skipped unless fixCidOne
     * is set.
     */
    private void setFileServerWorkUnitsForStoragePool(FileServer fs, List<String> newSps, boolean fixCidOne) {

        // This check comes before the read-write check, so a register-ready master handles only
        // the kvstore container.
        if (conf.isMasterRegisterReady() && fixCidOne) {
            setFileServerWorkUnitsForStoragePoolForCLDBVolume(fs, newSps);
            return;
        }
        if (!conf.isMasterReadWrite()) {
            return;
        }

        boolean cidOneFixed = false;
        for (int i = 0; i < newSps.size(); i++) {
            String spid = newSps.get(i);
            LOG.debug("Setting fileserver workunits for {} on reporting new StoragePool {}", fs.getFileServerId(), spid);
            int[] cidsWithPendingWork = cntrCmdsQueue.getCidsWithPendingWork(spid);
            if (cidsWithPendingWork != null) {
                for (int cid : cidsWithPendingWork) {
                    // With fixCidOne false, as in handleRegisteredFileServers, the kvstore
                    // container's queued work is left alone.
                    if (ActiveContainersMap.isKvStoreContainer(cid)) {
                        if (!fixCidOne) {
                            /*
                             * Skip cid 1.
                             */
                            continue;
                        }
                        cidOneFixed = true;
                    }
                    // Queued work for the container on this pool is dropped before the
                    // invalidation command is queued, so only the invalidation remains.
                    cntrCmdsQueue.removeFileServerWorkUnits(spid, cid);
                    CLDBProto.FileServerCommand invalidCmd = ContainerUtils.makeFileServerCommandInValidContainer(cid, spid);
                    cntrCmdsQueue.addFileServerWorkUnit(spid, invalidCmd);
                }
            }
        }
        // If the loop already invalidated kvstore container work, the root-container pass below is
        // skipped.
        if (!fixCidOne) {
            return;
        }
        /*
         * If no pending work for cid 1 was handled above, check the storage pools of the
         * root container on this fileserver.
         */
        if (cidOneFixed) {
            return;
        }
        setFileServerWorkUnitsForStoragePoolForCLDBVolume(fs, newSps);
    }

    /**
     * For each root-container pool that was just reported and still has pending work for container
     * 1, queued work is replaced with one invalidation command. Nothing is done if there are no
     * root-container pools or container 1 is unknown.
     */
    private void setFileServerWorkUnitsForStoragePoolForCLDBVolume(FileServer fs, List<String> newSps) {
        List<String> rootCidSpIds =  StoragePoolHandler.getInstance().getAllStoragePoolsOfRootCid(fs.getServer());
        if (rootCidSpIds == null || rootCidSpIds.size() <= 0) {
            return;
        }
        CLDBProto.ContainerInfo cInfo  =  containersMap.containerLookup(1);
        if (cInfo == null) {
            return;
        }
        // Only pools in newSps are touched, so pools reported earlier keep their queue.
        for (String rootCidSpId : rootCidSpIds) {
            /*
             * For all sps of root cid whose pending work is still not resolved, check if
             * cinfo has reference to that storage pool.
             */
            if (!newSps.contains(rootCidSpId)) {
                continue;
            }
            if (!ContainerMacros.containerHasPendingWork(cInfo, rootCidSpId)) {
                continue;
            }
            cntrCmdsQueue.removeFileServerWorkUnits(rootCidSpId, 1);
            CLDBProto.FileServerCommand invalidCmd = ContainerUtils.makeFileServerCommandInValidContainer(1, rootCidSpId);
            cntrCmdsQueue.addFileServerWorkUnit(rootCidSpId, invalidCmd);
        }
    }
    
    /**
     * Runs for each listed fileserver the same steps registration runs inline when already
     * read-write: settings flags, volume properties and security policies. Container work is also
     * replaced for all of its pools, except kvstore container work.
     */
    void handleRegisteredFileServers(List<FileServer> regdFileServers) {
        for (FileServer fs: regdFileServers) {
            initRegisteredFileServer(fs);
            queueAllVolPropertiesMessage(fs);
            setFileServerWorkUnitsForStoragePool(fs, fs.getStoragePools(),false);
            ActivePolicyMap.getInstance().queueAllSecurityPolicyMessage(fs);
        }
    }
}

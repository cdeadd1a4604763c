package com.galvitor.fs.cldb;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.AuditRecord.Op;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.balancers.ContainerMoveTracker;
import com.galvitor.fs.cldb.balancers.DiskBalancer;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.processors.StoragePoolOfflineTask;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerCorruptRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerCorruptResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerAllowIntoClusterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerAllowIntoClusterResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerFailoverRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerFailoverResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerMarkMaintenanceRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerMarkMaintenanceResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerUpdateEpochRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerUpdateEpochResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ReplicationPolicy;
import com.galvitor.fs.cldb.proto.CLDBProto.UserActions;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeCreateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeCreateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.replication.RoleBalancer;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.NFSHandler;
import com.galvitor.fs.cldb.topology.NFSServer;
import com.galvitor.fs.cldb.topology.S3ServerHandler;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import java.util.List;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * RPC program for fileserver-facing CLDB calls. It reports status 1 for credential and permission
 * failures, 2 for unknown nodes, 22 for malformed requests, and 119 to ask the fileserver to retry
 * or re-register.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck,
    ThreadPoolFinder {
  CLDB cldb;
  Topology topology;
  Containers containers;
  ActiveVolumeMap volumeMap;
  DiskBalancer diskBalancer;
  RoleBalancer roleBalancer;
  CLDBConfiguration conf;
  CredentialsMsg cldbCreds;
  CLDBMetrics metrics;
  boolean acrTimeoutEnabled;
  private static final Logger LOG;
  private PermissionsManager permsManager;
  private static final ThreadLocal<Common.IPAddress> thrLocalCaller;
  private VolumeManager volumeManager;
  private Cluster cluster;
  private ACRProcessor acrProcessor;
  private FileServerHandler fileServerHandler;
  private NFSHandler nfsHandler;
  private S3ServerHandler s3ServerHandler;
  private ContainerReplicasManager replicaMgr;
  private CLDBThreadPools cldbThreadPools;

  synchronized void createRootVolume() throws Exception {
    // Nothing happens until enough fileservers are active and this CLDB is master read-write. A
    // caller must call again once those conditions hold.
    if ((topology.getNumActiveServers() >= conf.cldbMinFileServers())
        && (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)) {
      // The state moves to RUNNING before the existence check, so it is set even when the root
      // volume already exists.
      if (!cldb.isRunning()) {
        cldb.setCLDBState(CLDB.CLDBState.RUNNING);
      }

      String volumeName = Common.MapRClusterDefaults.getDefaultInstance().getClusterRootName();
      // An existing root volume makes this call a no-op, so repeated calls are idempotent.
      if (volumeMap.getVolumePropertiesFromName(volumeName) != null) {
        return;
      }

      Common.MapRClusterDefaults clusterDefaults = Common.MapRClusterDefaults.newBuilder().build();
      if (LOG.isInfoEnabled()) {
        LOG.info("Init: Creating RootVolume Name:"
            + clusterDefaults.getClusterRootName() + " Mounted on: "
            + clusterDefaults.getClusterRootPath() + " Owner:"
            + cluster.getOwnerName() + " AE:" + cluster.getOwnerName()
            + " Replication factor:" + conf.CLDB_MAPR_CLUSTER_ROOT_REPL);
      }
      LOG.error("Tiering enable " + conf.CLDB_ROOT_VOLUME_TIERED
          + " for RootVolume " + clusterDefaults.getClusterRootName());
      ReplicationPolicy repl = ReplicationPolicy
          .newBuilder()
          .setNumReplicas(conf.cldbVolumesDefaultReplication())
          .setGuaranteedMinReplicas(conf.cldbVolumesMinDefaultReplication())
          .build();
      VolumeProperties volProperties = VolumeProperties
          .newBuilder()
          .setVolumeName(clusterDefaults.getClusterRootName())
          .setMountDir(clusterDefaults.getClusterRootPath())
          .setReplicationPolicy(repl)
          .setMounted(true)
          .setOwnerId(getDefaultOwnerId())
          .setVolumeAe(getDefaultAE())
          .setVolumetype(com.galvitor.fs.proto.Common.VolumeType.VTRwConvertible)
          .setCoalesceInterval(60)
          .setIsTierOffloadEnable(conf.CLDB_ROOT_VOLUME_TIERED).build();

      CredentialsMsg.Builder credsBuilder = CredentialsMsg.newBuilder().setUid(
          cluster.getOwnerUid()).addGids(cluster.getOwnerGids()[0]);

      VolumeCreateRequest req = VolumeCreateRequest.newBuilder()
          .setVolProperties(volProperties)
          .setCreds(credsBuilder)
          .build();

      VolumeCreateResponse resp = volumeManager.volumeCreate(null, req);
      // A failure is only logged. The volume stays absent, so the next call that meets the
      // conditions tries again.
      if (resp.getStatus() != 0) {
        LOG.error("Init: Root volume " + clusterDefaults.getClusterRootName()
            + " create failed with status." + resp.getStatus());
      }
    }
  }

  public FileServerMarkMaintenanceResponse fileServerMarkMaintenance(RpcCallContext c,
      FileServerMarkMaintenanceRequest req) {
    FileServerMarkMaintenanceResponse.Builder resp = FileServerMarkMaintenanceResponse.newBuilder().setCreds(
        this.cldbCreds);

    CredentialsMsg creds = this.getUserCreds(c, req.hasCreds() ? req.getCreds()
        : null);

    // Op and creds are set on the audit record before any early return, so rejected calls carry
    // them too.
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.fileServerMaintenance);
    if (creds == null) {
      String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    // ordinary cluster action permission can be used to test cluster permission
    if (!permsManager.canPerformClusterAction(
        UserActions.ClusterFsMarkMaint, creds)) {
      String msg = "Caller does not have sufficient privileges";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    FileServer fs = null;
    Server s = null;

    if (req.hasServerId()) {
      fs = topology.getFileServerFromId(req.getServerId());
      if (fs != null && !fs.isPrimaryInstance()) {
        String msg = "Serverid is not primary instance";
        return resp.setStatus(2).setErrMsg(msg)
            .build();
      }
    } else if (req.hasHostIP() || req.hasHostIpAddr()) {
      CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
      // hostIpAddr takes precedence over the integer hostIP when both are present.
      if (req.hasHostIpAddr()) {
        ipAddr.copyFrom(req.getHostIpAddr());
      } else {
        ipAddr.copyFrom(Integer.valueOf(req.getHostIP()));
      }
      List<Long> fsIds = topology.getClusterNode(ipAddr);
      if (fsIds == null || fsIds.isEmpty()) {
        return resp.setStatus(2).build();
      }
      // When several fileservers share the IP, only the first listed id is used.
      fs = topology.getFileServerFromId(fsIds.get(0));
    }

    // An unknown server id or an unmatched IP ends here with status 2 and no message.
    if (fs == null) {
      return resp.setStatus(2).build();
    }

    auditRecord.setResource(Long.toString(fs.getFileServerId()));
    // the node that runs this CLDB cannot be put into maintenance
    s = topology.getServer(fs.getHostName());
    // The node hosting this CLDB cannot be put into maintenance, and the attempt is refused with
    // status 1.
    if (s != null && s.containsFileServerId(conf.getServerId())) {
      return resp.setStatus(1).build();
    }

    int status = 0;
    // When the host's Server is known, it is marked through the Server. Otherwise the fileserver
    // is marked by id alone.
    if (s != null) {
      status = topology.markFileServer(s, req.getMaintenanceTimeOutMinutes());
    } else {
      status = topology.markFileServer(fs.getFileServerId(),
          req.getMaintenanceTimeOutMinutes());
    }

    if (status == 0) {
      return resp.setStatus(0).build();
    } else {
      if (LOG.isInfoEnabled()) {
        LOG.info("FileServerMarkMaintenance: FileServer: "
            + Util.printIPAddresses(fs.getServer()) + " failed with "
            + " status: " + status);
      }
      return resp.setStatus(status).build();
    }
  }

  private FileServerFailoverResponse fileServerFailover(RpcCallContext c,
      FileServerFailoverRequest req) {
    FileServerFailoverResponse.Builder resp = FileServerFailoverResponse
        .newBuilder();

    // FETCH CREDENTIALS
    CredentialsMsg creds = this.getUserCreds(c,
        req.hasCreds() ? req.getCreds() : null);

    if (creds == null) {
      String msg = "Credentials missing in the request: "
          + "Upgrade software and try again";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    // ordinary cluster action permission can be used to test cluster permission
    if (!permsManager
        .canPerformClusterAction(UserActions.ClusterFsFailover, creds)) {
      String msg = "Caller does not have sufficient privileges";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    if (!req.hasHostname()) {
      String msg = "Request does not have hostname";
      return resp.setStatus(22).setErrMsg(msg)
          .build();
    }

    Server s = topology.getServer(req.getHostname());
    if (s == null) {
      String msg = "Specified node " + req.getHostname()
          + " is not known to CLDB";
      return resp.setStatus(2).setErrMsg(msg)
          .build();
    } else if (!s.hasFileServers() && !s.hasNFSServers()) {
      String msg = "Specified node " + req.getHostname()
          + " is not known to CLDB";
      return resp.setStatus(2).setErrMsg(msg)
          .build();
    }

    // failover VIPs that are assigned to this node before failing over master
    // containers on this node
    for (NFSServer nfs : s.getNFSServers()) {
      if (nfs != null) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Failing over vips assigned to " + req.getHostname());
        }
        nfsHandler.failoverVips(nfs);
      }
    }

    for (com.galvitor.fs.cldb.topology.S3Server s3 : s.getS3Servers()) {
      if (s3 != null) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Failing over vips assigned to " + req.getHostname());
        }
        s3ServerHandler.failoverVips(s3);
      }
    }

    // Local containers are left in place unless the request explicitly asks for them.
    boolean failoverLocalContainers = false;
    if (req.hasFailoverLocalContainers()) {
      failoverLocalContainers = req.getFailoverLocalContainers();
    }

    Long[] fsids = s.getFileServerIds();
    for (int i = 0; i < fsids.length; i++) {
      FileServer fs = topology.getFileServerFromId(fsids[i]);
      if (fs != null) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Failing over master containers on " + fs.printable() + ","
              + " failover local containers " + failoverLocalContainers);
        }
        failoverContainersImmediately(fs, failoverLocalContainers);
      }

    }
    return resp.setStatus(0).build();
  }

  private void failoverContainersImmediately(FileServer fs,
      boolean failoverLocalContainers) {
    Topology topology = CLDBServerHolder.getInstance().getTopologyHandle();

    for (String spid : fs.getStoragePools()) {
      StoragePool sp = topology.getStoragePool(spid);
      if (sp == null) {
        continue;
      }
      // One offline task is queued per storage pool the topology knows, and pools it does not know
      // are skipped. The tasks run on the data management pool, so the caller's status 0 is sent
      // before they finish.
      StoragePoolOfflineTask spOfflineTask = new StoragePoolOfflineTask(spid,
          fs, false, failoverLocalContainers, true);
      cldbThreadPools.getDataMgmtPool().execute(spOfflineTask);
    }
  }

  public FileServerAllowIntoClusterResponse fileServerAllowIntoCluster(
      RpcCallContext c, FileServerAllowIntoClusterRequest req) {
    FileServerAllowIntoClusterResponse.Builder resp = FileServerAllowIntoClusterResponse
        .newBuilder().setCreds(this.cldbCreds);

    CredentialsMsg creds = this.getUserCreds(c, req.hasCreds() ? req.getCreds()
        : null);

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.fileServerAllowInCluster);
    if (creds == null) {
      String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    // ordinary cluster action permission can be used to test cluster permission
    if (!permsManager
        .canPerformClusterAction(UserActions.ClusterFsAllow, creds)) {
      String msg = "Caller does not have sufficient privileges";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    if (!req.hasServerId()) {
      String msg = "ServerId missing in the request";
      return resp.setStatus(22).setErrMsg(msg)
          .build();
    }
    long serverId = req.getServerId();
    auditRecord.setResource(Long.toString(serverId));
    Server s = topology.getServer(serverId);
    if (s == null) {
      String msg = "Server for serverid " + req.getServerId() + " is not found";
      return resp.setStatus(2).setErrMsg(msg)
          .build();
    } else {
      FileServer fs = topology.getFileServerFromId(serverId);
      if (fs != null && !fs.isPrimaryInstance()) {
        String msg = "Serverid is not the primary instance";
        return resp.setStatus(2).setErrMsg(msg)
            .build();
      }
    }

    // Clears the bad-id mark on both the topology entry and any NFS server with the same id. It
    // then clears the duplicate-hostid alarm on the node; s is non-null here because the null case
    // returned above.
    topology.clearFsIdBad(req.getServerId());
    NFSServer nfs = topology.getNFSServerFromId(req.getServerId());
    if (nfs != null) {
      nfs.clearFsIdBad();
    }

    NodeAlarms nAlarms = s.getAlarmHandle();
    nAlarms.clearAlarm(AlarmId.NODE_ALARM_DUPLICATE_HOSTID, null, null);
    return resp.setStatus(0).build();
  }

  public int getMissedHeartbeatThresholdSeconds() {
    int heartbeatIntervalMs = fileServerHandler.getHeartbeatInterval();

    // Multiply before dividing so sub-second intervals still count. For example, a 500 ms interval
    // with a threshold of 3 gives 1500 / 1000 = 1 s, and integer division truncates any remainder.
    return (heartbeatIntervalMs * conf.getContainerFailureHeartbeatThreshold() / 1000);
  }

  /**
   * The caller address comes from the thread-local set for the current RPC thread.
   */
  String unknownFileServerLogMessage(String prefix) {
    return new StringBuilder(prefix).
        append(": Could not find FileServer information for ").
        append(Util.printIPAddress(thrLocalCaller.get())).
        toString();
  }

  private FileServerActiveContainerReportResponse fileServerActiveContainerReport(
      RpcCallContext c, FileServerActiveContainerReportRequest req) throws Exception {
    if (!requestFromFileServer(req.getCreds())) {
      return FileServerActiveContainerReportResponse.newBuilder()
          .setCreds(cldbCreds).setStatus(1)
          .build();
    }

    // An unknown or inactive fileserver gets status 119 plus a register command, so it
    // re-registers before reporting again.
    FileServer fs = topology.getFileServerFromId(req.getServerId());
    if ((fs == null) || !fs.isActive()) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(unknownFileServerLogMessage("fileServerActiveContainerReport"));
      }
      // Inform fileserver to do the registration.
      return FileServerActiveContainerReportResponse.newBuilder()
          .addFileServerCmds(ContainerUtils.makeFileServerRegisterRequest())
          .setStatus(119).build();
    }

    // When this node test action is enabled, reports are refused with status 3 before any
    // processing.
    if (nodeTedActionEnabled(5, fs)) {
      return FileServerActiveContainerReportResponse.newBuilder()
          .setCreds(cldbCreds).setStatus(3).build();
    }

    boolean callRequestProcessed = false;
    // Duplicate tracking applies only when the report carries an mfs uniquifier and ACR timeouts
    // are enabled. Otherwise every report goes straight to processAcr.
    if (req.hasMfsUniq() && acrTimeoutEnabled) {
      int acrNum = req.getRequestNum();

      // The delays under node test actions 3 and 2 are 10 minutes and 320 seconds. An interrupt
      // cuts the first delay short without being reported.
      if (nodeTedActionEnabled(3, fs)) {
        try {
          Thread.sleep(10 * 60 * 1000);
        } catch (InterruptedException e) {
        }
      }

      // Duplicate and stale ACRs are filtered by the fileserver uniquifier and request number. A
      // refused report gets status 3 and is not processed.
      boolean canProcess = fs.canProcessACR(req.getMfsUniq(), acrNum);
      if (!canProcess) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("Cannot process ACR from " + fs.printable()
              + " fileserver uniq: " + fs.getUniquifier() + ", maxAcrSeen: "
              + fs.getMaxAcrSeen() + " my uniq: " + req.getMfsUniq()
              + ", ACR num: " + req.getRequestNum());
        }

        return FileServerActiveContainerReportResponse.newBuilder()
            .setCreds(cldbCreds).setStatus(3)
            .build();
      }
      callRequestProcessed = true;
    }

    FileServerActiveContainerReportResponse resp = null;
    try {
      resp = acrProcessor.processAcr(fs, req);
      if (nodeTedActionEnabled(2, fs)) {
        Thread.sleep(80 * 4 * 1000);
      }
    } finally {
      // Runs even when processAcr throws, so every ACR admitted by canProcessACR is released here.
      // It runs only when the ACR passed that check (callRequestProcessed), never for reports that
      // skipped it.
      if (callRequestProcessed && !fs.requestProcessed(req.getMfsUniq())) {
        // this is bad because we will not be able to track duplicate requests
        String msg = "Error tracking duplicate ops from " + fs.printable()
            + " uniq: " + fs.getUniquifier() + " numRequestsInProg: "
            + fs.getNumRequestsInProg() + " my uniq: " + req.getMfsUniq();
        if (LOG.isFatalEnabled()) {
          LOG.fatal(msg);
        }
      }
    }
    return resp;
  }

  public FileServerUpdateEpochResponse fileServerUpdateEpoch(
      FileServerUpdateEpochRequest req) {
    if (!requestFromFileServer(req.getCreds())) {
      return FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds)
          .setStatus(1).build();
    }

    FileServer fs = topology.getFileServerFromId(req.getServerId());
    // Status 119 for an unknown or inactive fileserver, matching the ACR path.
    if ((fs == null) || !fs.isActive()) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(unknownFileServerLogMessage("FileServerUpdateEpoch"));
      }
      return FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds)
          .setStatus(119).build();
    }

    int cid = req.getContainer().getCid();

    // only the kv store container's epoch can be updated unless this CLDB is
    // master read-write
    if (!ActiveContainersMap.isKvStoreContainer(cid)
        && !conf.isMasterReadWrite()) {
      return FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds)
          .setStatus(3).build();
    } else {
      // Only the first write to a non-kvstore container can be held back. Later writes and kvstore
      // updates pass through to containers.fileServerUpdateEpoch.
      if (!ActiveContainersMap.isKvStoreContainer(cid) && req.hasFirstWrite()
          && req.getFirstWrite()) {
        // The move tracker is consulted only when a disk balancer exists. Status 119 tells the
        // fileserver to retry later rather than fail.
        if (diskBalancer != null
            && ContainerMoveTracker.getInstance().updatesBlocked(cid)) {
          // disk balancer may be rebalancing the roles,
          // so retry after sometime
          LOG.warn("Updates blocked on container " + cid + " since "
              + "disk balancer is re-arranging replica chain..."
              + "Requesting retry");
          return FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds)
              .setStatus(119).build();
        }
        if (roleBalancer != null && roleBalancer.updatesBlocked(cid)) {
          // role balancer may be re-arranging replica roles,
          // so retry after sometime
          LOG.warn("Updates blocked on container " + cid + " since "
              + "role balancer is re-arranging replica chain... "
              + "Requesting retry");
          return FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds)
              .setStatus(119).build();
        }
      }
    }
    return containers.fileServerUpdateEpoch(fs, req);
  }

  private FileServerListResponse getFileServersInfo(RpcCallContext c,
      FileServerListRequest listReq) {
    FileServerListResponse.Builder resp = FileServerListResponse.newBuilder()
        .setCreds(cldbCreds);
    CredentialsMsg creds = this.getUserCreds(c,
        listReq.hasCreds() ? listReq.getCreds() : null);

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.fileServerLookup);
    auditRecord.setResource("cluster");
    // Listing is gated on the same ClusterFsList permission as single lookups, and a refusal
    // returns status 1.
    if (!permsManager.canPerformClusterAction(UserActions.ClusterFsList, creds)) {
      return resp.setStatus(1).build();
    }

    int status = topology.fileServerList(listReq, resp);
    return resp.setStatus(status).build();
  }

  public FileServerLookupResponse fileServerLookup(RpcCallContext c,
      FileServerLookupRequest req) {
    FileServerLookupResponse.Builder resp = FileServerLookupResponse
        .newBuilder().setCreds(cldbCreds);

    CredentialsMsg creds = this.getUserCreds(c, req.hasCreds() ? req.getCreds()
        : null);

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.fileServerLookup);
    if (!permsManager.canPerformClusterAction(UserActions.ClusterFsList, creds)) {
      return resp.setStatus(1).build();
    }

    FileServer fs;
    // A lookup without a hostname gets status 22 and is logged at debug level with the caller's
    // thread-local address.
    if (!req.getFileServerIP().hasHostname()) {
      LOG.debug("FileServerLookup: caller from node {} "
          + "does not have hostname.", Util.printIPAddress(thrLocalCaller.get()));
      return resp.setStatus(22).build();
    } else if (req.getFileServerIP().hasPort()) {
      fs = topology.getFileServerFromHostName(req.getFileServerIP()
          .getHostname(), req.getFileServerIP().getPort());
    } else {
      // A missing port is looked up as port 0.
      fs = topology.getFileServerFromHostName(req.getFileServerIP()
          .getHostname(), 0);
    }

    if (fs == null) {
      return resp.setStatus(2).build();
    }

    auditRecord.setResource(Long.toString(fs.getFileServerId()));

    FileServerInfo fsInfo = FileServerInfo.newBuilder()
        .setFileServerId(fs.getFileServerId())
        .setHbStats(fs.getStats())
        .addAllAddress(fs.getIPAddressList())
        .setLastHeartbeatSec(fs.getTimeSinceLastHeartbeat()).build();

    return resp.setFileServerInfo(fsInfo)
        .setStatus(0).build();
  }

  private ContainerCorruptResponse markContainerAsCorrupt(ContainerCorruptRequest req)
      throws Exception {
    FileServer fs = topology.getFileServerFromId(req.getServerId());
    // An unknown or inactive fileserver gets status 22 before the credential check. The
    // corrupt-container counter is bumped only for known active fileservers.
    if ((fs == null) || !fs.isActive()) {
      return ContainerCorruptResponse.newBuilder()
          .setStatus(22).build();
    }

    metrics.containerCorrupt.inc();
    if (!requestFromFileServer(req.getCreds())) {
      return ContainerCorruptResponse.newBuilder().setCreds(cldbCreds)
          .setStatus(1).build();
    }
    List<Integer> containersList = req.getContainerIdList();
    if (LOG.isInfoEnabled()) {
      StringBuilder sb = new StringBuilder("FileServer ");
      sb.append(Util.printIPAddresses(fs.getServer()));
      sb.append(" reported a corrupt StoragePool ");
      sb.append(req.getSpInfo().getSpId());
      LOG.info(sb.toString());
    }
    // Stop the CLDB if its own container on the local fileserver is corrupt
    if (containersList.contains(conf.getKvStoreCID())
        && (fs.getFileServerId() == conf.getServerId())) {
      StringBuilder sb = new StringBuilder(
          "The CLDB's local fileserver ");
      sb.append(Util.printIPAddresses(fs.getServer()));
      sb.append(" reported a corrupt CLDB container. Stopping CLDB");
      String msg = sb.toString();
      CLDBServerHolder.getInstance().getCLDB().shutdown(msg, null);
    }
    // Re-replicate the reported containers
    return replicaMgr.replicateCorruptedContainers(fs.getServer(),
        containersList, req.getSpInfo().getSpId());
  }
}

package com.galvitor.fs.cldb;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
  Topology topology;
  Containers containers;
  ActiveVolumeMap volumeMap;
  Table tableStore;
  CLDBConfiguration conf;
  CLDBMetrics metrics;

  long   containerlookupdelay = 500;

  private TedServer tedServer = null;

  private VerificationCache verificationCache = VerificationCache.getInstance();

  /** Logger */
  private static final Logger LOG;

  // Caller IP address and configuration mode for this request processing.
  private static final ThreadLocal<Common.IPAddress> thrLocalCaller;
  private static final ThreadLocal<CLDBConfiguration.CLDBMode> thrLocalMode;

  private VolumeManager volumeManager;
  private ContainerReplicasManager replicaMgr;
  private ReplicaChainManager replicaChainMgr;

  public CLDBProto.ContainerRemoveInvalidReplicaResponse containerRemoveInvalidReplica(RpcCallContext c, CLDBProto.ContainerRemoveInvalidReplicaRequest req) {
    CLDBProto.ContainerRemoveInvalidReplicaResponse.Builder resp = CLDBProto.ContainerRemoveInvalidReplicaResponse.newBuilder();

    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds == null || !isCallerFC(creds)) {
      return resp.setStatus(1).build();
    }

    if (!conf.isMasterReadWrite()) {
      LOG.debug("ContainerRemoveInvalidReplica CID: {} CLDB not yet initialize. Requesting to retry", req.getCid());
      return resp.setStatus(11).build();
    }

    return containers.containerRemoveInvalidReplica(req.getCid(), req.getDeleteAllReplicas(), req.getDeleteAllCopies(),
      req.getForceDeleteLocal(), req.getSpIdList(), thrLocalCaller.get());
  }

  public CLDBProto.ContainerForceMasterResponse containerForceMaster(RpcCallContext c, CLDBProto.ContainerForceMasterRequest req) {
    CLDBProto.ContainerForceMasterResponse.Builder resp = CLDBProto.ContainerForceMasterResponse.newBuilder();

    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds == null || !isCallerFC(creds)) {
      return resp.setStatus(1).build();
    }

    if (!conf.isMasterReadWrite()) {
      LOG.debug("ContainerForceMaster CID: {} CLDB not yet initialize. Requesting to retry", req.getCid());
      return resp.setStatus(11).build();
    }

    return replicaMgr.containerForceMaster(req.getCid(), req.getSpid(), thrLocalCaller.get());
  }

  public CLDBProto.ContainerSwitchMasterResponse containerSwitchMaster(RpcCallContext c, CLDBProto.ContainerSwitchMasterRequest req) {
    CLDBProto.ContainerSwitchMasterResponse.Builder resp = CLDBProto.ContainerSwitchMasterResponse.newBuilder();
    int ret = 0;

    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds == null || !isCallerFC(creds)) {
      return resp.setStatus(1).build();
    }

    if (!conf.isMasterReadWrite()) {
      LOG.debug("ContainerSwitchMaster CID: {} CLDB not yet initialize. Requesting to retry", req.getCid());
      return resp.setStatus(11).build();
    }

    if (!req.hasMasterSpid() || (req.getMasterSpid() == null)) {
      LOG.debug("ContainerSwitchMaster CID: {} masterSpid missing in request", req.getCid());
    }

    ret = replicaChainMgr.switchMasterWithTail(req.getCid(), req.getMasterSpid(), thrLocalCaller.get());
    return resp.setStatus(ret).build();
  }

  public CLDBProto.ContainerSwitchMasterResponse containerSwitchTailWithUpstream(RpcCallContext c, CLDBProto.ContainerSwitchMasterRequest req) {
    CLDBProto.ContainerSwitchMasterResponse.Builder resp = CLDBProto.ContainerSwitchMasterResponse.newBuilder();
    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds == null || !isCallerFC(creds)) {
      return resp.setStatus(1).build();
    }

    int cid = req.getCid();

    if (!conf.isMasterReadWrite()) {
      LOG.debug("containerSwitchTailWithUpstreamCID: {} CLDB not yet initialized. Requesting to retry", cid);
      return resp.setStatus(11).build();
    }

    CLDBProto.ContainerInfo cInfo = containers.containerLookup(cid);
    if (cInfo == null) {
      LOG.debug("ContainerSwitchMaster CID: {} container does not exist", cid);
      return resp.setStatus(2).build();
    }

    // Container has degenerated to have only one server.
    if (cInfo.getAServersCount() < 2)  {
      LOG.debug("ContainerSwitchMaster CID: {} has only one active server", cid);
      return resp.setStatus(22).build();
    }

    LOG.info("Container chain before containerSwitchTailWithUpstream(I<->T): " + containers.printContainerInfo(cInfo));

    // The tail is the last active server; intermediateFsId is the server just upstream of it.
    long intermediateFsId = cInfo.getAServersList().get(cInfo.getAServersList().size() - 2).getServerId();
    if (replicaChainMgr.makeTailReplica(cid, intermediateFsId, true, "")) {
      cInfo = containers.containerLookup(cid);
      LOG.info("Container chain after containerSwitchTailWithUpstream(I<->T): " + containers.printContainerInfo(cInfo));
      return resp.setStatus(0).build();
    }
    return resp.setStatus(11).build();
  }

  private class ContainerMoveInfo {
    private long fromServerId;

    // It can be null if destname is not specified.
    private Long toServerId;

    public long getFromServerId() {
      return fromServerId;
    }

    public void setFromServerId(long fromServerId) {
      this.fromServerId = fromServerId;
    }

    public Long getToServerId() {
      return toServerId;
    }

    public void setToServerId(Long toServerId) {
      this.toServerId = toServerId;
    }
  }

  private CLDBProto.ContainerMoveReplicaResponse containerMoveReplica(RpcCallContext c, CLDBProto.ContainerMoveReplicaRequest req) {
    CLDBProto.ContainerMoveReplicaResponse.Builder resp = CLDBProto.ContainerMoveReplicaResponse.newBuilder();

    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds == null || !isCallerFC(creds)) {
      String errStr = "Caller " + Util.printIPAddress(thrLocalCaller.get()) +
        " does not have admin credentials";
      return resp.setStatus(1).setErrorMessage(errStr).build();
    }

    if (!req.hasFromServer() && (!req.hasFromHostName())) {
      String errStr = " Source server info missing in container move request";
      return resp.setStatus(22)
        .setErrorMessage(errStr).build();
    }

    if (ActiveContainersMap.isKvStoreContainer(req.getCid())) {
      String errStr = "CID: " + req.getCid() + " move not allowed for kvstore container";
      return resp.setStatus(22)
        .setErrorMessage(errStr).build();
    }

    long fromServerId = 0;
    Long toServerId = null;

    if (req.hasFromHostName()) {
      ContainerMoveInfo containerMoveInfo = determineSrcDstServers(req, resp);
      if (containerMoveInfo == null) {
        LOG.info(resp.getErrorMessage());
        return resp.build();
      }
      fromServerId = containerMoveInfo.getFromServerId();
      toServerId = containerMoveInfo.getToServerId();
    } else {
      fromServerId = Long.valueOf(req.getFromServer());
      if (req.hasToServer()) {
        toServerId = req.getToServer();
      }
    }

    StringBuilder errMsg = new StringBuilder();
    int ret = replicaMgr.moveContainer(req.getCid(), fromServerId, toServerId, errMsg);
    if (ret != 0) {
      LOG.info(errMsg.toString());
      resp.setErrorMessage(errMsg.toString());
    }
    return resp.setStatus(ret).build();
  }

  private ContainerMoveInfo determineSrcDstServers(CLDBProto.ContainerMoveReplicaRequest req, CLDBProto.ContainerMoveReplicaResponse.Builder resp) {
    long fromServerId = 0;
    Long toServerId = null;

    Server s = topology.getServer(req.getFromHostName());
    if (s == null) {
      String errStr = "CID: " + req.getCid() +
        " Server with host name " + req.getFromHostName() + " does not exist";
      resp.setStatus(2).setErrorMessage(errStr);
      return null;
    }

    FileServer fs = topology.getInstanceWithSmallestPort(s);
    if (fs == null) {
      String errStr = "CID: " + req.getCid() +
        " Server with host name " + req.getFromHostName() + " does not have any fileservers";
      resp.setStatus(2).setErrorMessage(errStr);
      return null;
    }

    fromServerId = fs.getFileServerId();

    if (req.hasToHostName()) {
      s = topology.getServer(req.getToHostName());
      if (s == null) {
        String errStr = "CID: " + req.getCid() +
          " destination Server with host name " + req.getToHostName() + " does not exist";
        resp.setStatus(22).setErrorMessage(errStr);
        return null;
      }

      fs = topology.getInstanceWithSmallestPort(s);
      if (fs == null) {
        String errStr = "CID: " + req.getCid() +
          " destination Server with host name " + req.getToHostName() + " does not have any fileservers";
        resp.setStatus(22).setErrorMessage(errStr);
        return null;
      }

      toServerId = fs.getFileServerId();
    }

    ContainerMoveInfo containerMoveInfo = new ContainerMoveInfo();
    containerMoveInfo.setFromServerId(fromServerId);
    containerMoveInfo.setToServerId(toServerId);
    return containerMoveInfo;
  }

  public CLDBProto.ContainerMirrorUpdateResponse containerMirrorUpdate(RpcCallContext c, CLDBProto.ContainerMirrorUpdateRequest req) {
    CLDBProto.ContainerMirrorUpdateResponse.Builder resp = CLDBProto.ContainerMirrorUpdateResponse.newBuilder();
    int ret = 0;

    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds== null) {
      LOG.error("containerMirrorUpdate: from " + Util.printIPAddress(thrLocalCaller.get()) +
        " caller has not sent credentials");
      return resp.setStatus(1).build();
    }

    if (!hasAdminCredentials(req.getCreds())) {
      LOG.error("containerMirrorUpdate: from " + Util.printIPAddress(thrLocalCaller.get()) +
        " caller does not have admin credentials");
      return resp.setStatus(1).build();
    }
    ret = containers.containerMirrorUpdate(req);
    return resp.setStatus(ret).build();
  }

  /**
   * Asks the caller to retry while the container is held in the verification cache;
   * otherwise returns the container's current info.
   */
  private CLDBProto.ContainerLookupForVerificationResponse containerLookupForVerification(CLDBProto.ContainerLookupForVerificationRequest req) {
    CLDBProto.ContainerLookupForVerificationResponse.Builder resp = CLDBProto.ContainerLookupForVerificationResponse.newBuilder();

    Integer cid = verificationCache.get(req.getContainerId());
    if (cid != null) {
      return resp.setStatus(11).build();
    }

    CLDBProto.ContainerInfo cInfo = containers.containerLookup(req.getContainerId());
    if (cInfo == null) {
      return resp.setStatus(2).build();
    }

    return resp.setCInfo(cInfo).setStatus(0).build();
  }

  private Common.Server.Builder getNewServerWithMastGwInfo(Common.Server s) {
    Common.Server.Builder sb = Common.Server.newBuilder(s);
    String hostname = null;
    List<Common.IPAddress> ipList;
    if (s.getIpv6AddrsList().size() > 0) {
      ipList = s.getIpv6AddrsList();
    } else {
      ipList = s.getIpsList();
    }
    for (Common.IPAddress ip: ipList) {
      if (ip.hasHostname()) {
        hostname = ip.getHostname();
        break;
      }
    }
    if (hostname == null) {
      return null;
    }
    Server tS = topology.getServer(hostname);
    if (tS == null) {
      return sb; /* return server with no gwInfo */
    }
    List<TierGateway> gwsOnNode = tS.getAllTierGateways();
    if (gwsOnNode.size() > 0) {
      /* If there are multiple gateways for the same hostname,
       * only the first one is included in the container lookup.
       */
      TierGateway tg = gwsOnNode.get(0);
      Common.GatewayInfo gwInfo = tg.getGatewayInfo();
      sb.setMastGwInfo(gwInfo);
      sb.setMastGwActive(tg.isActive());
    }
    return sb;
  }

  public CLDBProto.ContainerInfo addMastGwInfo(CLDBProto.ContainerInfo cInfo) {
    Common.Server mServer = null;

    CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cInfo);
    newCInfo.clearMServer();
    newCInfo.clearAServers();

    if (cInfo.hasMServer()){
      mServer = cInfo.getMServer();
      Common.Server.Builder sb = getNewServerWithMastGwInfo(mServer);
      if (sb != null) {
        newCInfo.setMServer(sb);
      }
    }

    for (Common.Server s: cInfo.getAServersList()) {
      Common.Server.Builder sb = getNewServerWithMastGwInfo(s);
      if (sb != null) {
        newCInfo.addAServers(sb);
      }
    }

    return newCInfo.build();
  }

  private CLDBProto.ContainerInfo addTierGatewayMap(CLDBProto.ContainerInfo cInfo) {
    CLDBProto.VolumeProperties volProps = null;

    int volId = cInfo.getVolumeId();
    if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
      volProps = tableStore.volumePropertiesLookup(volId);
    } else {
      volProps = volumeMap.getVolumeProperties(volId);
    }

    if ((volProps == null) || volProps.getDeleteInProg() || !volProps.hasTierProps()){
      return null;
    }
    int tierId = volProps.getTierProps().getTierId();
    CLDBProto.TierToGateway tierToGateway = TierToGatewayMap.getInstance().getTierToGatewayMap(tierId);
    if (tierToGateway == null) {
      return null;
    }

    CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cInfo).setTierGatewayMap(tierToGateway);
    return newCInfo.build();
  }

  private CLDBProto.ContainerLookupResponse containerLookup(CLDBProto.ContainerLookupRequest req, Common.IPAddress requestFrom) {
    if ((tedServer != null) && (tedServer.eventEnabled(1401))) {
      try {
        Thread.sleep(containerlookupdelay);
      } catch (Exception e) {

      }
    }
    if ((tedServer != null) && (tedServer.eventEnabled(1403))) {
      Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.ContainerLookupProc.getNumber());
      if (ret != null) {
        return CLDBProto.ContainerLookupResponse.newBuilder()
          .setStatus(ret).build();
      }
    }

    CLDBProto.ContainerLookupResponse.Builder resp = CLDBProto.ContainerLookupResponse.newBuilder();
    boolean needSrcClstNames = req.getNeedsrcClusterNames();
    boolean needTierGatewayMap = req.hasNeedTierGatewayMap() && req.getNeedTierGatewayMap();
    boolean needMastGwInfo= req.hasNeedMastGwInfo() && req.getNeedMastGwInfo();
    metrics.containerLookup.inc();
    if (req.getContainerIdCount() > req.getMaxContainers()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("ContainerLookup failing request for " + req.getContainerIdCount() + " containers from " +
          Util.printIPAddress(requestFrom) +
          "because the maximum allowed per request is " + req.getMaxContainers());
      }
      return CLDBProto.ContainerLookupResponse.newBuilder().setStatus(22).build();
    }

    if (req.getForVerification() &&
        (thrLocalMode.get() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)) {
      LOG.debug("containerLookup: Request from " + Util.printIPAddress(requestFrom) +
                " failed as CLDB is a slave, and the request needs to be processed by master.");
      return CLDBProto.ContainerLookupResponse.newBuilder().setStatus(30).build();
    }

    for (Integer cid : req.getContainerIdList()) {
      Common.IPType ipType = req.hasIpType() ? req.getIpType() : Common.IPType.INTERNAL_ONLY;
      CLDBProto.ContainerInfo cinfo = containers.containerLookupWithIPClassLocation(cid, ipType);

      if (cinfo == null) {
        continue;
      }

      if (LOG.isDebugEnabled()) {
        String cInfoString = containers.printContainerInfo(cinfo);
        LOG.debug("containerLookup: Request from " + Util.printIPAddress(requestFrom) +
                  " for " + cInfoString + " IPType: " + req.getIpType());
      }

      if (needTierGatewayMap) {
        CLDBProto.ContainerInfo newCInfo = addTierGatewayMap(cinfo);
        if (newCInfo != null) {
          cinfo = newCInfo;
        }
      }

      if (needMastGwInfo) {
        LOG.debug("STM: requested mastgw info for cid: " + cid);
        CLDBProto.ContainerInfo newCInfo = addMastGwInfo(cinfo);
        if (newCInfo != null) {
          cinfo = newCInfo;
        }
      }

      if (!req.getForVerification()) {
        CLDBProto.ContainerInfo newCInfo = reOrderAndFilterServerList(cinfo, thrLocalCaller.get());
        // Only the reply gets the re-ordered and filtered copy of the server list.
        resp.addContainers(newCInfo);
      } else {
        // Verification requests get the server list unchanged.
        resp.addContainers(cinfo);
      }

      if (needSrcClstNames) {
        int volID = cinfo.getVolumeId();
        CLDBProto.VolumeProperties vProps = volumeManager.getVolumeProperties(volID);
        if ((vProps != null) && vProps.getIsMirrorVol()) {
          CLDBProto.MirrorInfo mInfo = vProps.getMirrorInfo();
          resp.addSrcClusterNames(mInfo.getSrcClusterName());
        }
      }
    }

    if (req.getNeedCldbIPs()) {
      List<Common.IPPort> activecldbs = new ArrayList<Common.IPPort>();
      List<Common.IPPort> inactivecldbs = new ArrayList<Common.IPPort>();
      List<Common.IPPort> externalCldbs = new ArrayList<Common.IPPort>();
      List<Common.IPPort> externalInactiveCldbs = new ArrayList<Common.IPPort>();

      getAllCLDBIps(activecldbs, inactivecldbs, externalCldbs, externalInactiveCldbs);
      for (Common.IPPort ipPort : activecldbs) {
        resp.addCldbIpPorts(ipPort);
      }
      for (Common.IPPort ipPort : inactivecldbs) {
        resp.addCldbIpPorts(ipPort);
      }
      for (Common.IPPort ipPort : externalCldbs) {
        resp.addCldbExternalIPPorts(ipPort);
      }
      for (Common.IPPort ipPort : externalInactiveCldbs) {
        resp.addCldbExternalIPPorts(ipPort);
      }

      if (LOG.isDebugEnabled()) {
        logCLDBIps(activecldbs, inactivecldbs, externalCldbs, externalInactiveCldbs);
      }
    }
    if (resp.getContainersCount() == 0) {
      return resp.setStatus(2).build();
    }
    if (LOG.isDebugEnabled()) {
      checkContainerLookupSanity(resp);
    }
    return resp.setStatus(0).build();
  }

  private void checkContainerLookupSanity(CLDBProto.ContainerLookupResponse.Builder resp) {
    for (int i = 0; i< resp.getContainersCount(); i++) {
      CLDBProto.ContainerInfo cInfo = resp.getContainersList().get(i);
      if (!cInfo.hasMServer()) {
        LOG.warn("IncorrectContainerLookup: Container ID:" + cInfo.getContainerId() + " doesn't have a master");
        return;
      }
      Common.Server mServer = cInfo.getMServer();
      if (mServer.getIpsCount() == 0) {
        LOG.warn("IncorrectContainerLookup: Container ID:" + cInfo.getContainerId() + " doesn't have any ip");
        return;
      }
      for (Common.IPAddress ip: mServer.getIpsList()) {
        if (!ip.hasHostname()) {
          LOG.warn("IncorrectContainerLookup: Container ID:" + cInfo.getContainerId() +
            " hostname is not present " + " for ip: " + Util.printIPAddress(ip));
          return;
        }
        if (ip.getHostname().isEmpty()) {
          LOG.warn("IncorrectContainerLookup: Container ID:" + cInfo.getContainerId() +
            " hostname is empty " + " for ip: " + Util.printIPAddress(ip));
          return;
        }
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("ContainerLookupSanity:Printing containerinfo being returned: " + Util.printContainerInfoWithServerId(cInfo));
      }
    }
  }
}

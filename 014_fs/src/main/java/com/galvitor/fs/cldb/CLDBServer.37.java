package com.galvitor.fs.cldb;

import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.billing.BillingServer;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.security.DareKeyManager;
import com.galvitor.fs.cldb.security.ZkDareKeyStore;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.timer.TimerEvent;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.policyserver.PolicyServer;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.PolicyServerProto;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.UnixUserGroupHelper;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
  Containers containers;
  TimerEvent cldbTimerEvent;
  ActiveContainersMap containersMap;
  AeMap aeMap;
  Table tableStore;
  ZooKeeperClient zkClient;
  ZkDareKeyStore zkDareKeyStore;
  CLDBConfiguration conf;
  private PolicyServer policyServer;
  private S3Server cldbS3Server;
  private BillingServer billingServer;
  Common.GuidMsg cldbUuid;
  Security.CredentialsMsg cldbCreds;
  private UnixUserGroupHelper userInfo;
  private LicenseManager licenseManager;
  PolicyServerInitializer policyServerInitializer;
  boolean cldbVolumeMinReplEnabled;
  boolean cldbVolMinReplChanged;
  boolean modifiedCldbVolProps;
  private CLDBProto.VolumeProperties cldbVolProps;
  int hbTimeoutMultiple;
  Security.Key cachedServerKey_ = null;
  Security.Key cachedClusterKey_ = null;
  private static final Logger LOG;
  private ActivePolicyMap securityPolicyMap;
  private Cluster cluster;
  private FileServerHandler fileServerHandler;
  private CLDBThreadPools cldbThreadPools;

  public LicenseManager getLicenseManager() {
    return licenseManager;
  }

  public CLDBProto.VolumeProperties getCldbVolProps() {
    return cldbVolProps;
  }

  public void setCldbVolProps(CLDBProto.VolumeProperties volProps) {
    cldbVolProps = volProps;
  }

  public boolean isCldbVolPropsModified() {
    return modifiedCldbVolProps;
  }

  public void setCldbVolPropsModified(boolean value) {
    modifiedCldbVolProps = value;
  }

  ExecutorService getDataMgmtPool() {
    return cldbThreadPools.getDataMgmtPool();
  }

  void setCldbVolMinReplChanged(boolean value) {
    cldbVolMinReplChanged = value;
  }

  public ExecutorService getCleanupPool() {
    return cldbThreadPools.getCleanupPool();
  }

  /**
   * Returns the thread pool used for snapshot restore operations.
   *
   * @return snapshot restore thread pool.
   */
  public ScheduledExecutorService getSnapshotRestorePool() {
    return cldbThreadPools.getSnapshotRestorePool();
  }

  public TimerEvent getCldbTimerEvent() {
    return cldbTimerEvent;
  }

  public Common.GuidMsg getCldbUuid() {
    return cldbUuid;
  }

  public Security.Key getCachedServerKey() {
    return cachedServerKey_;
  }

  public boolean isCldbVolumeMinReplEnabled() {
    return cldbVolumeMinReplEnabled;
  }

  public void setAllowAllNodesToRegister() {
    fileServerHandler.setAllowAllNodesToRegister();
  }

  public Security.Key getCachedClusterKey() {
    return cachedClusterKey_;
  }

  /**
   * Both 64-bit halves must match. Neither cldbUuid nor guid may be null.
   */
  boolean doesCldbUuidMatch ( Common.GuidMsg guid) {
    return (cldbUuid.getId640() == guid.getId640() &&
        cldbUuid.getId641() == guid.getId641());
  }

  /**
   * PolicyServer and S3 calls use their own pools only while those servers exist. While a server
   * is null, for example during reInitPolicyServer, its calls fall through to the general CLDB
   * pools.
   */
  @Override
  public ExecutorService getThreadPool(RpcCallContext c) {
    // Security specific thread pool
    if (c.programId == Common.MapRProgramId.PolicyServerProgramId.getNumber() &&
            policyServer != null) {
      return policyServer.getThreadPool(c);
    }
    if (c.programId == Common.MapRProgramId.CldbS3ServerProgramId.getNumber() &&
            cldbS3Server != null) {
      return cldbS3Server.getThreadPool(c);
    }
    return cldbThreadPools.getThreadPool(c);
  }

  /**
   * Collects the sp ids of container 1 in the order active, inactive, then U servers. A server
   * listed in more than one list appears more than once.
   */
  public List<String> getTableRootCidSps () {
    ActiveContainersMap containersMap = this.containersMap;
    Objects.requireNonNull(conf);
    CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(1);
    if (cInfo == null) {
      LOG.fatal("Could not fetch KvStoreContainerInfo. Stopping CLDB");
      getCLDB().shutdown("Could not fetch KvStoreContainerInfo. Stopping CLDB", null);
    }

    List <String> spList = new ArrayList<> ();
    for (Common.Server s : cInfo.getAServersList()) {
      spList.add(s.getSpInfo().getSpId());
    }

    for (Common.Server s: cInfo.getIServersList()) {
      spList.add(s.getSpInfo().getSpId());
    }

    for (Common.Server s: cInfo.getUServersList()) {
      spList.add(s.getSpInfo().getSpId());
    }

    return spList;
  }

  /**
   * Does nothing unless a DARE master key exists.
   */
  public void updateDareKeyStore() {
    if (conf.DARE_MASTER_KEY_EXISTS) {
      DareKeyManager.getInstance().updateKeyStore(zkDareKeyStore);
    }
  }

  /**
   * The steps run in order. The encrypted key is fetched from ZooKeeper, then a KV client is
   * created if missing because its binding is needed to decrypt, then the key is written through
   * conf. Any failure is logged as fatal and thrown.
   */
  private void restoreDareMasterKey() throws Exception {
    CLDBProto.EncryptedKey encKeys = zkDareKeyStore.fetchDareMasterKey();
    if (encKeys == null) {
      String msg = "Failed to retrieve encrypted keys from zoo keeper.";
      LOG.fatal("restoreDareMasterKey: " + msg);
      throw new Exception(msg);
    }
    if (tableStore.getKVClient()==null) {
      try {
        Common.IPAddress localKvStoreIP = zkClient.getLocalKvStoreIPAddress();
        String clusterName = CLDBConfigurationHolder.getInstance().getClusterName();
        tableStore.initKvClient(clusterName, localKvStoreIP, cldbCreds);
      } catch (Exception e) {
        LOG.fatal("restoreDareMasterKey: Exception caught " + e.getMessage());
        throw e;
      }
    }
    long binding = tableStore.getKVClient().binding;
    String decKey = DareKeyManager.recoverDareMasterKey(zkDareKeyStore, cldbCreds, binding);
    if (decKey == null) {
      String msg = "Failed to recover DareMasterKey.";
      LOG.fatal("restoreDareMasterKey: " + msg);
      throw new Exception(msg);
    }
    // restoreDareKey returns 0 on success. Any other value is treated as failure.
    if (conf.restoreDareKey(decKey) == 0) {
      LOG.warn("Dare master key is stored in " + conf.getRecoveredDareMasterKeyPath());
    } else {
      String msg = "Failed to restore DareMasterKey.";
      LOG.fatal("restoreDareMasterKey: " + msg);
      throw new Exception(msg);
    }
  }

  void shutdown(String msg,
                Throwable e) {
    getCLDB().shutdown(msg, e);
  }

  /**
   * Decides which of two copies of a container a server should keep. Status 0 carries a choice and
   * status 11 asks the caller to retry. The checks run in a fixed order, and the first one that
   * matches returns.
   */
  private CLDBProto.ContainerChooseCopyResponse containerChooseCopy(CLDBProto.ContainerChooseCopyRequest req) {
    CLDBProto.ContainerChooseCopyResponse.Builder resp = CLDBProto.ContainerChooseCopyResponse.newBuilder();

    // Until the master is read-write, only KvStore containers get an answer. Every other container
    // gets status 11, so the caller asks again later.
    if ((!ActiveContainersMap.isKvStoreContainer(req.getContainerId())) && (!conf.isMasterReadWrite())) {
      LOG.debug("ContainerChooseCopy cid:{} CLDB not yet initialized. Requesting to retry", req.getContainerId());
      return resp.setStatus(11).build();
    }

    CLDBProto.ContainerInfo cInfo = null;
    // A read-write master reads from the full container store. Otherwise only the active
    // containers map is available.
    if (conf.isMasterReadWrite()) {
      cInfo = containers.containerLookup(req.getContainerId());
    } else {
      cInfo = containersMap.containerLookup(req.getContainerId());
    }

    // If the container is unknown, the incumbent is kept and the call still succeeds.
    if (cInfo == null) {
      LOG.info("[containerChooseCopy] Missing cinfo, selecting incumbent. cid: "
          + req.getContainerId() + " incumbent spId: " + req.getIncumbentSpInfo().getSpId());
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_INCUMBENT);
      return resp.setStatus(0).build();
    }

    // The delete flag is set before any choice is made, so it is part of every later response,
    // including retries.
    resp.setDeleteSelected(ContainerState.getInstance().hasEnoughActiveCopiesInTopology(cInfo));

    String ispid = req.getIncumbentSpInfo().getSpId();
    String cspid = req.getChallengerSpInfo().getSpId();

    // check master
    if (cInfo.hasMServer() && cInfo.getMServer().getSpInfo().getSpId().equals(ispid)) {
      LOG.info("[containerChooseCopy] selecting incumbent as "
          + "it is the master. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " ip: " + Util.printServer(cInfo.getMServer()));
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_INCUMBENT);
      return resp.setStatus(0).build();
    }
    if (cInfo.hasMServer() && cInfo.getMServer().getSpInfo().getSpId().equals(cspid)) {
      LOG.info("[containerChooseCopy] selecting challenger as "
          + "it is the master. cid: " + req.getContainerId() + " incumbent spId: " + cspid + " ip: " + Util.printServer(cInfo.getMServer()));
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_CHALLENGER);
      return resp.setStatus(0).build();
    }

    // An sp id equal to both ispid and cspid is counted as the incumbent only, because that branch
    // comes first. A later list overwrites `is` or `cs` from an earlier one.
    Common.Server is = null, cs = null;
    boolean incumbentIsActive = false, incumbentIsInactive = false;
    boolean hasOtherServersAtLatestEpoch = false;
    for (Common.Server s : cInfo.getAServersList()) {
      if (s.getSpInfo().getSpId().equals(ispid)) {
        incumbentIsActive = true;
        is = s;
      } else if (s.getSpInfo().getSpId().equals(cspid)) {
        cs = s;
      } else if (s.getEpoch() == cInfo.getLatestEpoch()) {
        hasOtherServersAtLatestEpoch = true;
      }
    }

    for (Common.Server s : cInfo.getIServersList()) {
      if (s.getSpInfo().getSpId().equals(ispid)) {
        incumbentIsInactive = true;
        is = s;
      } else if (s.getSpInfo().getSpId().equals(cspid)) {
        cs = s;
      } else if (s.getEpoch() == cInfo.getLatestEpoch()) {
        hasOtherServersAtLatestEpoch = true;
      }
    }
    // Copies in the U list can be matched as incumbent or challenger. They never set the active or
    // inactive flags and never count toward hasOtherServersAtLatestEpoch.
    for (Common.Server s : cInfo.getUServersList()) {
      if (s.getSpInfo().getSpId().equals(ispid)) {
        is = s;
      } else if (s.getSpInfo().getSpId().equals(cspid)) {
        cs = s;
      }
    }

    // Unknown provided challenger. Continue with incumbent
    if (cs == null) {
      LOG.info("[containerChooseCopy] selecting incumbent, challenger "
          + "unknown. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid);
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_INCUMBENT);
      return resp.setStatus(0).build();
    }

    // Unknown incumbent. Select challenger
    if (is == null) {
      LOG.info("[containerChooseCopy] selecting challenger, incumbent "
          + "unknown. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid);
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_CHALLENGER);
      return resp.setStatus(0).build();
    }

    // If incumbent has latest epoch, continue with that
    if (is.getEpoch() == cInfo.getLatestEpoch()) {
      LOG.info("[containerChooseCopy] selecting incumbent...is at "
          + "highest epoch. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid);
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_INCUMBENT);
      return resp.setStatus(0).build();
    }

    // If challenger has latest epoch, continue with that
    if (cs.getEpoch() == cInfo.getLatestEpoch()) {
      LOG.info("[containerChooseCopy] selecting challenger...is at highest"
          + " epoch. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid);
      return resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_CHALLENGER).setStatus(0).build();
    }

    // If incumbent is an active or inactive copy and any other server is at latest epoch, retry
    if ((incumbentIsActive || incumbentIsInactive) && hasOtherServersAtLatestEpoch) {
      return resp.setStatus(11).build();
    }

    // Else, select either challenger or incumbent based on epoch versions
    if ((cs.getFixedByFsck() == false) && cs.getEpoch() > is.getEpoch()) {
      LOG.info("[containerChooseCopy] selecting challenger...is at higher"
          + " epoch. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid + " incumbent epoch: " + is.getEpoch() + " challenger epoch: " + cs.getEpoch());
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_CHALLENGER);
      return resp.setStatus(0).build();
    } else {
      LOG.info("[containerChooseCopy] no clear choice selecting incumbent. cid: "
          + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid);
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_INCUMBENT);
      return resp.setStatus(0).build();
    }
  }

  /**
   * Any build failure shuts down the CLDB. Only a master reloads security policies once the server
   * is initialized; a slave skips the reload.
   */
  private void initPolicyServer(boolean isSlave) {
    LOG.debug("initPolicyServer: Initializing PolicyServer.");

    try {
      PolicyServerProto.ClusterInfoForPolicyServer clusInfo = null;
      clusInfo = securityPolicyMap.getLatestClusterInfo(isSlave);

      PolicyServer.Builder policyServerB =
          new PolicyServer.Builder().setClusterName(getClusterName())
              .setCreds(cldbCreds)
              .setNumWorkerThreads(conf.getNumWorkerThreads())
              .setNumRpcThreads(conf.getNumRpcThreads())
              .setSortedListRefreshSeconds(conf.getSortedListRefreshSeconds())
              .setOwnerId(getClusterOwnerUid())
              .setIsTedEnabled(conf.CLDB_ENABLE_TED)
              .setClusterInfo(clusInfo)
              .setIsSlave(isSlave);
      policyServer = PolicyServer.getInstance(policyServerB);
    } catch (Exception e) {
      getCLDB().shutdown("Failed to initialize PolicyServer. Shutingdown ...", e);
    }
    if (policyServer.isInitialized()) {
      if (LOG.isInfoEnabled()) {
        LOG.info("initPolicyServer: PolicyServer successfully initialized.");
      }

      if (!isSlave) {
        securityPolicyMap.reloadSecurityPolicies();
      }
    }
  }

  /**
   * Keeps the slave/master role of the current initializer. The field is cleared and the singleton
   * reset before a new initializer starts, so getInstance builds a fresh server. Does nothing if
   * no initializer was ever created.
   */
  synchronized void reInitPolicyServer() {
    if(policyServerInitializer != null) {
      boolean isSlave = policyServerInitializer.slave;
      policyServer = null;
      PolicyServer.resetPolicyServer();

      LOG.info("Starting a new PolicyServer");
      policyServerInitializer = new PolicyServerInitializer(isSlave);
      policyServerInitializer.setSlaveToMaster(false);
      policyServerInitializer.start();
    }
  }

  private boolean isValidURL(String url) {
    // valid if the string parses as both a URL and a URI
    try {
      new URL(url).toURI();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean isCompatibleProxy(String key, String value) {
    return key.equals("cldb.https.proxy") && value.startsWith("https:") ||
        key.equals("cldb.http.proxy") && value.startsWith("http:") ||
        value.trim().equals("");
  }

  private void initCldbS3Server(boolean isSlave) {
    LOG.debug("CldbS3Server Initializing, cldb is " + (isSlave ? "slave" : "master"));

    try {
      S3Server.Builder cldbS3ServerB =
          new S3Server.Builder().setClusterName(getClusterName())
              .setIsSecureCluster(isSecurityEnabled())
              .setCreds(cldbCreds)
              .setNumWorkerThreads(conf.getNumWorkerThreads())
              .setNumRpcThreads(conf.getNumRpcThreads())
              .setOwnerId(getClusterOwnerUid())
              .setIsTedEnabled(conf.CLDB_ENABLE_TED)
              .setIsSlave(isSlave)
              .setIsS3FeatureEnabled(conf.isObjectStoreFeatureEnabled())
              .setIsAuditEnabled(conf.auditDataAccess() == 1)
              .setMaxPermanentKeys(conf.getS3MaxPermanentKeys())
              .setS3TableVolumesPath(conf.s3TableVolumesPath())
              .setS3DomainsPath(conf.s3DomainsPath())
              .setS3EnterpriseTablesVolumeName(conf.s3EnterpriseTablesVolumeName())
              .setS3ClusterTablesVolumeName(conf.s3ClusterTablesVolumeName())
              .setClusterFcUids(getFcAdmins());
      cldbS3Server = S3Server.createInstance(cldbS3ServerB);
    } catch (Exception e) {
      getCLDB().shutdown("Failed to initialize S3Server. Shutting down ...", e);
    }
  }

  PolicyServer getPolicyServer() {
    return policyServer;
  }

  S3Server getCldbS3Server() {
    return cldbS3Server;
  }

  public boolean isS3ServerInitialized() {
    return cldbS3Server != null && cldbS3Server.isInitialized();
  }

  public int getHbTimeoutMultiple() {
    return hbTimeoutMultiple;
  }

  /**
   * Returns the principals whose allow mask has the CLUSTER_FULL_CONTROL bit set. For example, if
   * that action number were 3, a mask of 0b1000 would match. The list is empty when there are no
   * cluster properties, and duplicates are not removed.
   */
  List<Integer> getFcAdmins() {
    List<Integer> retList = new ArrayList<Integer>();
    CLDBProto.ClusterProperties clusterProps =  cluster.getProperties();
    if (clusterProps == null) {
      return retList;
    }
    Security.AccessControlList acls = clusterProps.getAcl();
    for (Security.AclEntry acl : acls.getAclList()) {
      if ((acl.getAllow() & (1 << CLDBProto.ClusterActions.CLUSTER_FULL_CONTROL.getNumber())) != 0) {
        retList.add(acl.getPrincipal().getPrincId());
      }
    }
    return retList;
  }

  private CLDBProto.DumpInfoResponse getEntityMaps(CLDBProto.DumpInfoRequest req) {
    CLDBProto.DumpInfoResponse.Builder resp = CLDBProto.DumpInfoResponse.newBuilder();

    // ALL and AE_MAPS do the same dump. Any other entity type dumps nothing, and the status is 0
    // in every case.
    switch (req.getEntityType()) {
      case ALL:
        aeMap.dumpEntityMaps();
        break;
      case AE_MAPS:
        aeMap.dumpEntityMaps();
        break;
    }
    return resp.setStatus(0).build();
  }

  /**
   * The usage file is requested with the logged-in user's credentials and not in clear text. If
   * the status is non-zero, the error is logged and "N/A" is returned.
   */
  private String getUsageMetericsFile() {
    String usageData = "N/A";
    CLDBProto.UsageFileRequest req = CLDBProto.UsageFileRequest.newBuilder()
        .setCreds(getUserCredentials(userInfo.getLoggedinUsername()))
        .setClearText(false).build();
    CLDBProto.UsageFileResponse resp = billingServer.getUsageReporter().generateMetricUsageFile(req);
    if (resp.getStatus() == 0) {
      usageData = resp.getUsageFile();
    } else {
      LOG.error("UsageFile Response status {} Failed. {}", resp.getStatus(), resp.getErrMsg());
    }
    return usageData;
  }

}

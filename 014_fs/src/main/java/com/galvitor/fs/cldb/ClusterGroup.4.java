package com.galvitor.fs.cldb;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.NFSHandler;
import com.galvitor.fs.cldb.topology.NFSServer;
import com.galvitor.fs.cldb.topology.S3Server;
import com.galvitor.fs.cldb.topology.S3ServerHandler;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.iam;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cluster group membership and external server handling for this CLDB. Every handler that changes
 * state is synchronized on the instance, so those handlers run one at a time.
 * handleClusterGroupSyncReq and getExports are not synchronized and only read state.
 */
public class ClusterGroup {

  private static final Logger LOG = LogManager.getLogger(ClusterGroup.class);
  /**
   * These handles are static, so every instance shares them, including externalServerDb.
   */
  private static CLDBConfiguration conf  = CLDBConfigurationHolder.getInstance();
  private static CLDBRpcCommonUtils rpcCommonUtil = CLDBRpcCommonUtils.getInstance();
  private static CLDBServer cldbServer = CLDBServerHolder.getInstance();
  private static MapRDbUtils externalServerDb = null;
  private iam.IAMAccountRecord iamRecord = null;
  private TableReplicationHandler tableReplicationHandler;

  public synchronized CLDBProto.ClusterGroupRemoveResponse
  removeCluster(CLDBProto.ClusterGroupConf cgConf) {

    if (!isInited()) {
      String errMsg = "ClusterGroup is not initialized.";
      LOG.info("removeCluster: " + errMsg);

      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setStatus(11).
              setErrMsg(errMsg).build();
    }

    CLDBProto.ClusterGroupConf selfConf =
            rpcCommonUtil.getClusterGroupConf(conf.
                    getClusterName());

    LOG.info("Executing removeCluster: " + cgConf.getClusterName());

    boolean isCurClusterPrimary = selfConf.getIsClusterGroupPrimary();
    LOG.debug("removeCluster: cgConf:{}", cgConf.toString());

    if (!isCurClusterPrimary) {
      String msg = "can not remove cluster, current cluster "
              + conf.getClusterName()
              + " is not cluster group primary";
      LOG.error("removeCluster: request failed, " + msg);
      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setErrMsg(msg).
              setStatus(22).
              build();
    }

    String clusterName = cgConf.getClusterName();

    // The primary may not remove itself. Only other members can be removed.
    if (clusterName.equals(selfConf.getClusterName())) {
      String msg = "Not valid to remove self entry from cluster group table.";
      LOG.error("removeCluster: " + msg);
      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setErrMsg(msg).
              setStatus(22).
              build();
    }

    // External servers share the member namespace with clusters, so they are matched first. They
    // never reach the cluster-conf lookup or the primary-only bookkeeping below.
    if (rpcCommonUtil.isExternalServerMember(clusterName)) {
      LOG.debug("removeCluster: removing external server {} from db table.",
              clusterName);

      // Whether the server is S3 is recorded before removeExternalServer runs. The notification
      // choice below then does not rely on a lookup made after the entry is gone.
      boolean removeS3 = false;
      if (rpcCommonUtil.isS3ExternalServer(clusterName)) {
        removeS3 = true;
      }

      int status = removeExternalServer(clusterName);
      if (status != 0) {
        LOG.error("removeCluster: Failed to remove external server {} from db table.",
                clusterName);
        return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
                setErrMsg("Failed to remove external server from db table.").
                setStatus(status).build();
      }

      if (removeS3) {
        s3HBRespSendCGTable();
      } else {
        markNfsForCgUpdate();
      }

      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setStatus(status).build();
    }

    if (rpcCommonUtil.getClusterGroupConf(clusterName) == null) {
      String msg = "Cluster:" + clusterName + " not present in the table";
      LOG.error("removeCluster: " + msg);
      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setErrMsg(msg).
              setStatus(2).
              build();
    }

    // Runs before the row is deleted. If removeClusterFromDbTable then fails, this step has
    // already happened.
    resetClusterGroupTable(clusterName);

    // The in-memory conf is dropped only after the table delete succeeds. A failed delete leaves
    // it in place and returns that status.
    int status = removeClusterFromDbTable(clusterName);
    if (status != 0) {
      LOG.error("removeCluster: Failed to remove cluster {} from db table.",
              clusterName);
      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setErrMsg("Failed to remove cluster from db table.").
              setStatus(status).build();
    }

    rpcCommonUtil.removeClusterGroupConf(clusterName);
    markNfsForCgUpdate();
    s3HBRespSendCGTable();

    updateDBgatewayCLDBCache(clusterName, null);

    // Raise alarm that the API server endpoints changed
    String msg = "API Server endpoints changed. Removed cluster " + clusterName;
    raiseEndPointsUpdatedAlarm(msg);

    // As cluster is removed from CG remove the SSL Trust store
    removeCgSslTrustStore(clusterName);

    return CLDBProto.ClusterGroupRemoveResponse.newBuilder()
            .setStatus(status).build();
  }

  public synchronized CLDBProto.S3GNSResponse
  S3GNSExec(CLDBProto.S3GNSRequest req) {

    if (!isInited()) {
      String errMsg = "ClusterGroup is not initialized.";
      LOG.error("S3GNS command failed: " + errMsg);

      return CLDBProto.S3GNSResponse.newBuilder().
          setStatus(11).
          setErrMsg(errMsg).build();
    }

    CLDBProto.S3GNSHttpsMode newmode = req.getS3GNSMode();
    CLDBProto.S3GNSHttpsMode oldmode;
    int status = 0;
    CLDBProto.ClusterGroupConf selfConf =
        rpcCommonUtil.getClusterGroupConf(conf.getClusterName());

    boolean isCurClusterPrimary = selfConf.getIsClusterGroupPrimary();
    if (!isCurClusterPrimary) {
      String msg = "can not execute S3GNS command, current cluster "
          + conf.getClusterName()
          + " is not cluster group primary";
      LOG.error("S3GNS: request failed, " + msg);
      return CLDBProto.S3GNSResponse.newBuilder().
          setErrMsg(msg).
          setStatus(22).
          build();
    }

    // If no mode was ever stored, any requested mode is accepted. Only a repeat of the stored mode
    // is rejected.
    if (selfConf.hasS3GNSMode()) {
      oldmode = selfConf.getS3GNSMode();
      if (oldmode == newmode) {
        String msg = "S3GNS https mode is already set to:"
            + oldmode.name();
        LOG.error("S3GNS command failed: " + msg);
        return CLDBProto.S3GNSResponse.newBuilder().
            setErrMsg(msg).
            setStatus(22).build();
      }
    }

    LOG.info("Changing S3GNS https mode to:" + newmode.name());
    selfConf = selfConf.toBuilder().setS3GNSMode(newmode).build();

    // The new mode is persisted first. The in-memory conf is replaced only when the write returns
    // 0, so a failed write leaves both copies on the old mode.
    status = addClusterToDbTable(selfConf, null);
    if (status != 0) {
      String msg = "S3GNS https mode command failed to add self"
          + " to DB, error:" + status;
      LOG.error(msg);
      return CLDBProto.S3GNSResponse.newBuilder().
          setErrMsg(msg).setStatus(status).build();
    }

    rpcCommonUtil.addClusterGroupConf(selfConf);

    LOG.info("Changed S3GNS https mode successfully");
    s3HBRespSendCGTable();

    // Only a zero status reaches this point.
    return CLDBProto.S3GNSResponse.newBuilder()
        .setStatus(status).build();
  }

  private void raiseEndPointsUpdatedAlarm(String msg) {
    Alarms alarms = cldbServer.getAlarmHandle();

    // The same text is passed for both message arguments.
    alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_CLUSTERGROUP_ENDPOINTS_UPDATED,
            null, msg, msg);

    LOG.info("raiseEndPointsUpdatedAlarm: " + msg);
  }

  /**
   * This only flags each NFS server. No table is sent from here.
   */
  private void markNfsForCgUpdate() {
    for (NFSServer nfs : NFSHandler.getInstance().getNFSServers()) {
      nfs.markForCGUpdate();
    }
  }

  /**
   * This only flags each S3 server through HBRespSendCGTable.
   */
  private void s3HBRespSendCGTable() {
    LOG.info("Marking Moss servers to receive CG table");

    for (S3Server s3 : S3ServerHandler.getInstance().getS3Servers()) {
      s3.HBRespSendCGTable();
    }
  }

  public synchronized CLDBProto.AddExternalServerResponse
  addExternalServer(CLDBProto.AddExternalServerRequest req) {

    if (!isInited()) {
      String errMsg = "ClusterGroup is not initialized.";
      LOG.info("addExternalServer: " + errMsg);

      return CLDBProto.AddExternalServerResponse.newBuilder().
              setStatus(11).
              setErrMsg(errMsg).build();
    }

    boolean addS3 = false;
    boolean addNFS = false;
    CLDBProto.ExternalServer extServer = req.getExtServer();
    CLDBProto.ClusterGroupConf selfConf =
            rpcCommonUtil.getClusterGroupConf(conf.
                    getClusterName());

    boolean isCurClusterPrimary = selfConf.getIsClusterGroupPrimary();

    if (!isCurClusterPrimary) {
      String msg = "can not add external server, current cluster "
              + conf.getClusterName()
              + " is not cluster group primary";
      LOG.error("addExternalServer: request failed, " + msg);
      return CLDBProto.AddExternalServerResponse.newBuilder().
              setErrMsg(msg).
              setStatus(22).build();
    }

    String externalServerName = null;
    // The oneof allows at most one case. Any case other than EXTNFS or EXTS3, including none, is
    // rejected below.
    addNFS = (extServer.getExternalServerOneOfCase() ==
            CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS);

    addS3 = (extServer.getExternalServerOneOfCase() ==
            CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTS3);

    if (!addNFS && !addS3) {
      String msg = "Invalid external server type";
      LOG.error("addExternalServer: request failed, " + msg);
      return CLDBProto.AddExternalServerResponse.newBuilder().
              setErrMsg(msg).
              setStatus(22).build();
    }

    if (addNFS) {
      externalServerName = extServer.getExtNfs().getName();
    } else {
      externalServerName = extServer.getExtS3().getName();
    }

    if (externalServerName.isEmpty()) {
      String msg = "External server path is empty";
      LOG.error("addExternalServer: request failed, " + msg);
      return CLDBProto.AddExternalServerResponse.newBuilder().
              setErrMsg(msg).
              setStatus(22).build();
    }

    // Names already known as group members are refused with status 17, whether they belong to a
    // cluster or a server.
    if (rpcCommonUtil.isGnsMember(externalServerName)) {
      String msg = "external server path " + externalServerName +
              " is already in use";
      LOG.error("addExternalServer: request failed, " + msg +
              " " + externalServerName);
      return CLDBProto.AddExternalServerResponse.newBuilder().
              setErrMsg(msg).
              setStatus(17).build();
    }

    try {
      // Only S3 entries are encrypted before storage. The key is the name encoded with the
      // platform default charset.
      if (extServer.getExternalServerOneOfCase() ==
              CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTS3) {

        CLDBProto.ExternalServer extServerEncrypted =
                encryptExternalS3Server(extServer);
        // A null result aborts the add before anything is written.
        if (extServerEncrypted == null) {
            String msg = "Failed to encrypt external server data for s3 server";
            LOG.error("addExternalServer: request failed, " + msg + " " + externalServerName);
            return CLDBProto.AddExternalServerResponse.newBuilder().
                        setErrMsg(msg).
                        setStatus(5).build();
        }
        externalServerDb.Put(externalServerName.getBytes(), extServerEncrypted.toByteArray());
      } else {
          externalServerDb.Put(externalServerName.getBytes(), extServer.toByteArray());
      }
    } catch (IOException e) {
      String msg = "Failed to update kv store with external server ";
      LOG.error(msg + externalServerName);
      return CLDBProto.AddExternalServerResponse.newBuilder().
              setErrMsg(msg).
              setStatus(5).build();
    }

    // The in-memory copy is the request as received. Only the stored row is encrypted.
    rpcCommonUtil.addExternalServer(extServer);

    if (addNFS) {
      markNfsForCgUpdate();
    } else if (addS3) {
        s3HBRespSendCGTable();
    }

    return CLDBProto.AddExternalServerResponse.newBuilder().
            setStatus(0).
            build();
  }

  public synchronized CLDBProto.ClusterGroupResetTableResponse
  resetCgTable(CLDBProto.ClusterGroupResetTableRequest req) {

    if (!isInited()) {
      String errMsg = "ClusterGroup is not initialized.";
      LOG.info("resetCgTable: " + errMsg);

      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setStatus(11).
              setErrMsg(errMsg).build();
    }

    Properties properties = new Properties();
    String clusterName = conf.getClusterName();
    // Snapshot taken before this cluster is promoted. It still lists the old primary, which is
    // removed below along with every other member except this one.
    List<CLDBProto.ClusterGroupConf> clusterList = getClusterGroupConfs();
    ArrayList<String> removeClusterConfs = new ArrayList<String>();

    // Runs on the cluster taking over as primary. The request names the current primary, which
    // must still be flagged primary here.
    CLDBProto.ClusterGroupConf prevClusterGroupPrimaryConf =
            rpcCommonUtil.getClusterGroupConf(req.getPrimaryCluster());
    if (prevClusterGroupPrimaryConf == null) {
      LOG.error(" resetCgTable, received primary as null, exiting");
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("primary cluster is not available").
              setStatus(2).build();
    }

    if (!prevClusterGroupPrimaryConf.getIsClusterGroupPrimary()) {
      LOG.error("Reset table rcvd from non primary cluster:"
        + req.getPrimaryCluster()
        + " current primary:" + getClusterGroupPrimary().getClusterName());
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
          setErrMsg("Non primary cluster cannot reset the table").
          setStatus(22).build();
    }

    // Store S3GNSHttpsMode of my old primary.
    CLDBProto.S3GNSHttpsMode mode =
        prevClusterGroupPrimaryConf.hasS3GNSMode() ?
        prevClusterGroupPrimaryConf.getS3GNSMode() :
        CLDBProto.S3GNSHttpsMode.FORWARD;

    CLDBProto.ClusterGroupConf currentClusterGroupConf =
            rpcCommonUtil.getClusterGroupConf(clusterName);
    currentClusterGroupConf =
      currentClusterGroupConf.toBuilder().setIsClusterGroupPrimary(true)
      .setS3GNSMode(mode).build();

    // setting local switch of cldb property.
    properties.setProperty("cldb.pbs.global.master", "1");
    boolean isPropertySet = updateConfigurationVariables(properties);
    if (!isPropertySet) {
      LOG.error("resetCgTable: Couldn't set local CLDB properties");

      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("Couldn't set local CLDB properties").
              setStatus(22).build();
    }
    // The old primary loses both its primary flag and its mode, so only one entry carries them.
    prevClusterGroupPrimaryConf =
      prevClusterGroupPrimaryConf.toBuilder().clearIsClusterGroupPrimary()
      .clearS3GNSMode().build();

    // Both volumes are set up to sync before any conf is swapped. Either failure returns that
    // status with the tables unchanged.
    int status = updateVolumeToBeSynced(clusterName,
            "/var/mapr/mapr.pbs.base",
            "mapr.pbs.base");
    if (status != 0) {
      LOG.error("resetCgTable: Error while syncing the Policy Based Server volume with error code : {}"
              , status);
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("Error while syncing the Policy Based Server volume").
              setStatus(status).build();
    }


    status = updateVolumeToBeSynced(clusterName,
            "/mapr.keycloak",
            "mapr.keycloak");
    if (status != 0) {
      LOG.error("resetCgTable: Error while syncing the keycloak volume with error code : {}"
              , status);
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("Error while syncing the keycloak volume").
              setStatus(status).build();
    }


    // The in-memory confs are updated before the DB write below. If that write fails, memory
    // already shows this cluster as primary.
    rpcCommonUtil.addClusterGroupConf(prevClusterGroupPrimaryConf);
    rpcCommonUtil.addClusterGroupConf(currentClusterGroupConf);

    status = addClusterToDbTable(currentClusterGroupConf,
            prevClusterGroupPrimaryConf);
    if (status != 0) {
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("Failed to add cluster to db table.").
              setStatus(status).build();
    }

    LOG.info("Set primary to itself done, now reseting the table");

    // Example: members A (primary), B and C, with a reset run on C naming A. C becomes primary
    // with A's mode, A and B are removed, and the table ends with C alone.
    for (CLDBProto.ClusterGroupConf ccc : clusterList) {
      if (ccc.getClusterName().equals(clusterName)) {
        continue;
      }
      removeClusterConfs.add(ccc.getClusterName());
    }

    status = removeClusterFromDbTable(removeClusterConfs);
    if (status != 0) {
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("Failed to remove cluster from db table.").
              setStatus(status).build();
    }

    // Per-cluster cleanup runs only after the batch DB delete succeeds.
    for (String ccName : removeClusterConfs) {
      rpcCommonUtil.removeClusterGroupConf(ccName);
      updateDBgatewayCLDBCache(ccName, null);
      // As cluster is removed from CG remove the SSL Trust store
      removeCgSslTrustStore(ccName);
    }

    // A reset also drops every external server, so the new group starts with no external servers.
    status = removeExternalServers(rpcCommonUtil.getExternalServerNames());
    if (status != 0) {
        return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
                setErrMsg("Failed to remove external servers from db table.").
                setStatus(status).build();
    }

    markNfsForCgUpdate();
    s3HBRespSendCGTable();

    String msg = "API Server endpoints changed by resetTable.";
    raiseEndPointsUpdatedAlarm(msg);

    return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
            setStatus(0).build();
  }

  public synchronized CLDBProto.ClusterGroupRestoreTableResponse
  handleCgTableRestore(CLDBProto.ClusterGroupRestoreTableRequest req) {
    return tableReplicationHandler.handleCgTableRestore(req);
  }

  public synchronized CLDBProto.ClusterGroupCommandResponse
  handleClusterGroupCommand(CLDBProto.ClusterGroupCommandRequest req) {
    CLDBProto.ClusterGroupCommandResponse.Builder resp =
            CLDBProto.ClusterGroupCommandResponse.newBuilder();

    LOG.info("handleClusterGroupCommand: called");

    if (!isInited()) {
      String msg = "Cluster Group is not inited";
      LOG.info("handleClusterGroupCommand: " + msg);
      return resp.setStatus(11).
              setErrMsg(msg).build();
    }

    int status = 0;
    StringBuilder errMsg = new StringBuilder();
    // Only DELETE_TABLE does any work. Any other work value returns status 0 with no action and no
    // message.
    if (req.getWork() == CLDBProto.ClusterGroupWork.DELETE_TABLE) {
      status = deleteClusterGroupTable(req.getTable(),
              req.getSrcCluster(),
              errMsg);
    }

    // The error text is attached only on failure.
    if (status != 0) {
      resp.setErrMsg(errMsg.toString());
    }

    return resp.setStatus(status).build();
  }

  /**
   * Allowed only on a non-primary cluster, and only when the request comes from the current
   * primary. Returns 22 and appends a reason to errMsg otherwise.
   */
  private int deleteClusterGroupTable(String table,
                                      String srcCluster,
                                      StringBuilder errMsg) {
    if (srcCluster == null || srcCluster.isEmpty()) {
      String msg = "invalid source cluster name";
      LOG.error("deleteClusterGroupTable: {}", msg);
      errMsg.append(msg);
      return 22;
    }

    CLDBProto.ClusterGroupConf selfConf =
            rpcCommonUtil.getClusterGroupConf(conf.
                    getClusterName());

    // A missing self conf counts as non-primary, so the request goes on to the source check.
    boolean isCurClusterPrimary = (selfConf != null ?
            selfConf.getIsClusterGroupPrimary() : false);
    if (isCurClusterPrimary) {
      String msg = "invalid operation on cluster group primary";
      LOG.error("handleClusterGroupCommand: {}", msg);
      errMsg.append(msg);
      return 22;
    }

    String primeCluster = getClusterGroupPrimary().getClusterName();
    if (!srcCluster.equals(primeCluster)) {
      String msg = ("Invalid request, request from non primary cluster.");
      LOG.error("handleClusterGroupCommand: {}. src: {}, primary: {}", msg,
              srcCluster, primeCluster);
      errMsg.append(msg);
      return 22;
    }

    return tableReplicationHandler.deleteTable(table, errMsg);
  }

  public CLDBProto.ClusterGroupSyncResponse handleClusterGroupSyncReq(CLDBProto.ClusterGroupSyncRequest req) {
    CLDBProto.ClusterGroupSyncResponse.Builder resp =
            CLDBProto.ClusterGroupSyncResponse.newBuilder();

    if (!isInited()) {
      String msg = "Cluster Group is not inited";
      LOG.info("Failing handleClusterGroupSyncReq: " + msg);
      return resp.setStatus(11).
              setErrMsg(msg).build();
    }

    CLDBProto.ClusterGroupConf selfConf =
            rpcCommonUtil.getClusterGroupConf(conf.
                    getClusterName());

    // A missing self conf counts as non-primary, and the request is refused.
    boolean isCurClusterPrimary = (selfConf != null ?
            selfConf.getIsClusterGroupPrimary() : false);
    if (!isCurClusterPrimary) {
      String msg = "Cluster is not Cluster group primary. Operation not allowed.";
      LOG.error("handleClusterGroupSyncReq: called on non primary cluster");
      return resp.setStatus(22).
              setErrMsg(msg).build();
    }

    // Each section is returned only when its flag is present and true. If no flags are set, the
    // reply carries status 0 and nothing else.
    if (req.hasFetchCgConf() && req.getFetchCgConf()) {
      List<CLDBProto.ClusterGroupConf> clusterList = getClusterGroupConfs();
      CLDBProto.ClusterGroupSyncInfo cgSyncInfo =
              CLDBProto.ClusterGroupSyncInfo.newBuilder().
                      setStatus(0).
                      addAllCcConfs(clusterList).build();
      resp.setClusterGroupSyncInfo(cgSyncInfo);
    }

    if (req.hasFetchExtSrv() && req.getFetchExtSrv()) {
      List<CLDBProto.ExternalServer> externalServers = rpcCommonUtil.getExternalServers();
      CLDBProto.ExtServerSyncInfo extSrvSyncInfo =
              CLDBProto.ExtServerSyncInfo.newBuilder().
                      setStatus(0).
                      addAllExtServers(externalServers).build();
      resp.setExtServerSyncInfo(extSrvSyncInfo);
    }

    if (req.hasFetchInstInfo() && req.getFetchInstInfo()) {
      resp.setInstallerSyncInfo(Installer.getInstance().getInstallerSyncInfo());
    }

    // S3 sync info is included only once an IAM record is held, and regardless of the request
    // flags.
    if (iamRecord != null) {
      resp.setS3SyncInfo(getS3SyncInfo());
    }

    return resp.setStatus(0).build();
  }

  public CLDBProto.GetNfsExportsResponse getExports(CLDBProto.GetNfsExportsRequest req) {

    if (!isInited()) {
      String errMsg = "ClusterGroup is not initialized.";
      LOG.info("getExports: " + errMsg);

      return CLDBProto.GetNfsExportsResponse.newBuilder().
              setStatus(11).
              setErrMsg(errMsg).build();
    }

    // Newlines are collapsed so the request logs on one line.
    LOG.debug("getExports: req:{}", req.toString().replaceAll("[\n]{1,}", " "));

    // The name must be present and must belong to an NFS external server. S3 servers and clusters
    // get 22.
    if (!req.hasServerName() ||!rpcCommonUtil.isNFSExternalServer(req.getServerName())) {
      String errMsg = "Need valid server name";
      LOG.info("getExports: " + errMsg);

      return CLDBProto.GetNfsExportsResponse.newBuilder().
              setStatus(22).
              setErrMsg(errMsg).build();
    }

    CLDBProto.ExternalNfsServer server =
            rpcCommonUtil.getExternalServer(req.getServerName()).getExtNfs();
    if (server == null) {
      String errMsg = "No entry found for cluster named " + req.getServerName();
      LOG.error(errMsg);
      return CLDBProto.GetNfsExportsResponse.newBuilder().
              setStatus(2).
              setErrMsg(errMsg).build();
    }

    return CLDBProto.GetNfsExportsResponse.newBuilder().
            setStatus(0).
            addServer(server).build();
  }
}

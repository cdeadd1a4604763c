package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.zookeeper.KSStateManager;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.billing.BillingServer;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.S3ServerHandler;
import com.galvitor.fs.cldb.util.UsageEmailManager;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.license.LicenseManager;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder  {
  private static final Logger LOG;

  Table tableStore;

  ZooKeeperClient zkClient;

  SsoConfiguration ssoConf;

  private PermissionsManager permsManager;

  // Cluster Services Disable table, cluster services enable table
  private String clusterServices;

  private S3ServerHandler s3ServerHandler;

  private void processClusterServicesProc(CLDBProto.CLDBProg prog, RpcCallContext c, byte [] request) throws Exception {
    try {
      CLDBProto.ClusterServicesRequest req = CLDBProto.ClusterServicesRequest.parseFrom(request);

      CLDBProto.ClusterServicesResponse resp = null;
      // without an enable/disable flag the request only asks for the current status
      if (!req.hasEnableServices()) {
        resp = clusterServicesStatus();
      }
      else {
        if (req.getEnableServices()) {
          String enableToken = null;
          if (!req.hasToken()) {
            throw new Exception("Invalid Parameter, enable token not found.");
          }
          enableToken = req.getToken();

          boolean bypassTokenCheck = false;
          if ((conf.getParamBypassActivationKeyCheck() > 0) &&
              (enableToken.length() >= 20)) {
            // If bypass check is set and length of key is not lesser than sign key length
            // then we mark bypass flag
            bypassTokenCheck = true;
          }

          if (bypassTokenCheck) {
            LOG.info("KS: bypassing act key validity check");
          } else {
            LOG.info("KS: NOT bypassing act key validity check");
          }

          resp = clusterEnableServices(enableToken, bypassTokenCheck);
        } else if (!req.getEnableServices()) {
          resp = clusterDisableServices(req);
        }
      }
      auditOperation(c, resp.getStatus());
      Rpc.sendReply(c, resp);
    } catch (Throwable e) {
      int err = dumpException(c, e);
      Rpc.sendReply(c, CLDBProto.ClusterServicesResponse.newBuilder().setStatus(err).build());
    }
  }

  private void processUsageEmailProc(CLDBProto.CLDBProg prog, RpcCallContext c, byte [] request) throws Exception {
    try {
      CLDBProto.UsageEmailRequest req = CLDBProto.UsageEmailRequest.parseFrom(request);

      AuditRecord auditRecord = getAuditRecord();
      auditRecord.setOp(AuditRecord.Op.billingEmailAccess);
      auditRecord.setCreds(req.getCreds());

      CLDBProto.UsageEmailResponse resp = null;
      if (req.getLoad()) {
        resp = usageEmailManager.getUsageEmailInfo(req);
      }
      else {
        resp = usageEmailManager.setConfig(req);
      }
      auditOperation(c, resp.getStatus());
      Rpc.sendReply(c, resp);
    } catch (Throwable e) {
      int err = dumpException(c, e);
      Rpc.sendReply(c,
          CLDBProto.UsageEmailResponse.newBuilder().setStatus(err).build());
    }
  }


  CLDBConfiguration conf;

  private BillingServer billingServer;

  private KSStateManager ksStateMgr;

  UsageEmailManager usageEmailManager;

  private LicenseManager licenseManager;

  private int enableServicesUsingZkKey() {
    String zkJsonString = null;
    CLDBProto.KSStateResponse resp = ksStateMgr.getKSState();
    if (resp.getStatus() == 0) {
      CLDBProto.KSStateInfo ksInfo = resp.getStateInfo();
      if (ksInfo.hasActivationKey()) {
        zkJsonString = ksInfo.getActivationKey();
      }
    } else {
      LOG.error("KS: unable to fetch killswitch state from zookeeper, err: " + resp.getStatus());
    }

    if (zkJsonString != null) {
      LOG.info("KS: got activation key from zookeeper, len: " + zkJsonString.length());
      boolean bypassTokenCheck = false;
      if ((conf.getParamBypassActivationKeyCheck() > 0) &&
          (zkJsonString.length() >= 20)) {
        // If bypass check is set and length of key is not lesser than sign key length
        // then we mark bypass flag
        bypassTokenCheck = true;
      }
      if (bypassTokenCheck) {
        LOG.info("KS: bypassing zookeeper act key validity check");
      } else {
        LOG.info("KS: NOT bypassing zookeeper act key validity check");
      }
      CLDBProto.ClusterServicesResponse serviceResponse = clusterEnableServices(zkJsonString, bypassTokenCheck);
      if (serviceResponse.getStatus() == 0) {
        // KS disabled, all services started
        return 0;
      }
      LOG.info("KS: unable to enable services uzing zookeeper act key, err: " + serviceResponse.getStatus());
    } else {
      LOG.info("KS: zookeeper does not have activation key");
    }

    return 14;
  }

  private int handleServicesForKsDisable(CLDBProto.KSStateInfo.Builder ksInfo) {
    LOG.info("KS: restarting apiserver");
    ksStateMgr.restartService("apiserver");
    LOG.info("KS: apiserver restarted");

    LOG.info("KS: starting kvstore and cldb");
    ksStateMgr.startService("kvstore");
    ksStateMgr.startService("cldb");

    LOG.info("KS: starting fileserver");
    ksStateMgr.startService("fileserver");

    LOG.info("KS: starting mastgw and s3server");
    ksStateMgr.startService("mastgateway");
    ksStateMgr.startService("s3server");
    LOG.info("KS: mastgw and s3server started");

    ksStateMgr.resetKSState();

    ksInfo.setDisableInProgress(false);
    CLDBProto.KSStateResponse zkResp = ksStateMgr.setKSState(ksInfo.build());
    int success = zkResp.getStatus();
    if (success != 0) {
      LOG.error("KS: Unable to clear disableInProgress in zookeeper for killswitch, error: "
          + success);
      return success;
    }

    LOG.info("KS: successfully brought up services due to disable of killswitch");
    return success;
  }
  
  private int onKillSwitchDisabled() {
    LOG.info("KS: kill switch disabled, setting state in zookeeper");
    CLDBProto.KSStateInfo.Builder ksInfo = CLDBProto.KSStateInfo.newBuilder();
    ksInfo.setEnabled(false);
    ksInfo.setDisableInProgress(true);
    ksInfo.setEnableInProgress(false);
    ksInfo.clearSsoParams();

    CLDBProto.KSStateResponse zkResp = ksStateMgr.setKSState(ksInfo.build());
    int success = zkResp.getStatus();
    if (success != 0) {
      LOG.error("KS: Unable to setup state for killswitch disable in zookeeper, error: "
          + success);
      return success;
    }

    LOG.info("KS: successfully setup KS state in zookeeper for killswitch disable");

    success = handleServicesForKsDisable(ksInfo);
    return success;
  }

  private String getMasterNodename() {
    String currMaster = null;
    String myname = conf.getHostName().trim();
    if (zkClient != null) {
      String zkStr = zkClient.fetchCurrentMaster().trim();
      int i = zkStr.indexOf("HostName:");
      if (i < 0) {
        return null;
      }
      i += ("HostName:").length();
      currMaster = zkStr.substring(i).trim();
      LOG.info("KS: Got zk hostname of cldb master: " + currMaster);

      if (!currMaster.equals(myname)) {
        LOG.error("KS: inconsistent master node names, zk master: " +
            currMaster + ", my node name: " + myname);
        currMaster = null;
      }
    }

    if ((currMaster != null) && currMaster.isEmpty()) {
      currMaster = null;
    }
    return currMaster;
  }

  private int handleServicesForKsEnable(CLDBProto.KSStateInfo.Builder ksInfo) {
    String cldbMaster = getMasterNodename();
    LOG.info("KS: restarting apiserver");
    ksStateMgr.restartService("apiserver");
    LOG.info("KS: apiserver restarted");

    ksStateMgr.stopService("mastgateway");
    ksStateMgr.stopService("s3server");
    ksStateMgr.stopService("fileserver");

    if (cldbMaster != null) {
      ksStateMgr.noteService("cldb");
      ksStateMgr.stopService("kvstore", cldbMaster);
    } else {
      LOG.info("KS: unable to figure out cldb master, not shutting down cldb services");
    }

    ksInfo.setEnableInProgress(false);
    CLDBProto.KSStateResponse zkResp = ksStateMgr.setKSState(ksInfo.build());
    int success = zkResp.getStatus();
    if (success != 0) {
      LOG.error("KS: Unable to reset state for killswitch enable in zookeeper, error: "
          + success);
      return success;
    }

    LOG.info("KS: successfully shutdown services due to killswitch getting enabled");
    return 0;
  }

  private int onKillSwitchEnabled() {
    LOG.info("KS: kill switch enabled, setting state in zookeeper");
    
    CLDBProto.KSStateInfo.Builder ksInfo = CLDBProto.KSStateInfo.newBuilder();
    ksInfo.setEnabled(true);
    ksInfo.setDisableInProgress(false);
    ksInfo.setEnableInProgress(true);

    String usageString = getUsageMetericsFile();
    ksInfo.setUsageFile(usageString);
    
    CLDBProto.SsoGetConfigResponse resp = ssoConf.getSsoConfEntry(buildCLDBCredentials());
    if (resp.getStatus() != 0) {
      LOG.error("KS: unable to handle kill switch since sso params are not setup");
    }

    if (resp.hasSsoParams()) {
      ksInfo.setSsoParams(resp.getSsoParams());
    } else {
      LOG.info("KS: sso params not available for setting up on zookeeper");
    }

    ksInfo.setClusterId(licenseManager.getClusterID());

    CLDBProto.KSStateResponse zkResp = ksStateMgr.setKSState(ksInfo.build());
    int success = zkResp.getStatus();
    if (success != 0) {
      LOG.error("KS: Unable to setup state for killswitch enable in zookeeper, error: "
          + success);
      return success;
    }

    LOG.info("KS: successfully setup KS state in zookeeper for killswitch enable");

    success = handleServicesForKsEnable(ksInfo);
    return success;
  }

  // This method handles kill-switch action
  // which was initiated earlier by some node.
  private int handleKillSwitchOnStartup() {
    CLDBProto.KSStateResponse resp = ksStateMgr.getKSState();
    if (resp.getStatus() != 0) {
      LOG.error("KS: unable to fetch killswitch state from zookeeper, err: " + resp.getStatus());
      return resp.getStatus();
    }
    CLDBProto.KSStateInfo ksInfo = resp.getStateInfo();
    int success = 0;
    // start the services in proper manner as per enable/disable state
    CLDBProto.KSStateInfo.Builder ksInfoBuilder = CLDBProto.KSStateInfo.newBuilder();
    ksInfoBuilder.mergeFrom(ksInfo);
    if (ksInfo.getDisableInProgress()) {
      success = handleServicesForKsDisable(ksInfoBuilder);
    } else if (ksInfo.getEnableInProgress()) {
      success = handleServicesForKsEnable(ksInfoBuilder);
    }
    return success;    
  }


  private CLDBProto.ClusterServicesResponse clusterDisableServices(CLDBProto.ClusterServicesRequest req) {
    return clusterDisableServices(req, false);
  }

  public CLDBProto.ClusterServicesResponse clusterDisableServices() {
    CLDBProto.ClusterServicesRequest req = CLDBProto.ClusterServicesRequest.newBuilder().build();
    return clusterDisableServices(req, true);
  }

  private CLDBProto.BillingServicesResponse clusterDisableServices(CLDBProto.BillingServicesRequest req) {
    CLDBProto.BillingServicesResponse.Builder resp = CLDBProto.BillingServicesResponse.newBuilder();
    CLDBProto.ClusterServicesResponse servicesResp = clusterDisableServices();
    if (servicesResp.getStatus() != 0) {
      LOG.error("failed to disable cluster services, err:" + servicesResp.getStatus());
      String msg = "failed to disable cluster services";
      return resp.setErrMsg(msg).setStatus(servicesResp.getStatus()).build();
    }

    return resp.setErrMsg("cluster services disabled successfully.").setStatus(0).build();
  }


  /** This method triggers the request to disable the cluster services.
   *  The disabled state is written to the CLDB table; the request returns
   *  a failure status when that update fails.
   *  Unless the services get enabled again within the grace period,
   *  the kill switch is enabled afterwards.
   */
  public CLDBProto.ClusterServicesResponse clusterDisableServices(
      CLDBProto.ClusterServicesRequest req, boolean skipPerms) {

    if (!skipPerms && !permsManager.canPerformClusterAction(
      CLDBProto.UserActions.ClusterServicesDisablePolicy, req.getCreds())) {
      return CLDBProto.ClusterServicesResponse.newBuilder().setStatus(1).build();
    }

    CLDBProto.ClusterServicesResponse.Builder resp = CLDBProto.ClusterServicesResponse.newBuilder();
    CLDBProto.ClusterServicesInfo.Builder csi = CLDBProto.ClusterServicesInfo.newBuilder();
    CLDBProto.ClusterProperties.Builder clusterProperties = CLDBProto.ClusterProperties.newBuilder();

    // checking the services disabled state
    CLDBProto.ClusterServicesResponse csr = clusterServicesStatus();
    boolean clusterServicesEnabled = csr.getClusterServicesInfo().getServicesEnabled();
    if (!clusterServicesEnabled) {
      LOG.debug("clusterDisableServices: cluster services already disabled.");
      String msg = "cluster services already disabled.";
      return resp.setErrMsg(msg).setStatus(0).build();
    }

    csi.setServicesEnabled(false);
    clusterProperties.setClusterServicesInfo(csi.build());

    // updating the cluster services disable to table
    int status = tableStore.insertClusterProperties(clusterProperties.build(), clusterServices);
    if (status != 0) {
      LOG.error("clusterDisableServices: failed to disable the cluster services.");
      String msg = "Failed to disable the cluster services.";
      return resp.setErrMsg(msg).setStatus(5).build();
    }

    LOG.info("Disabling the cluster services");

    raiseKillSwitchAlarm();

    final long threadStartTime = System.currentTimeMillis();
    new Thread() {
      @Override
      public void run() {

        // an activation key placed in this file in the conf folder re-enables the services
        String disableTokenFilePath = "/opt/mapr/conf/";
        String disableTokenFileName = conf.getClusterDisableTokenFile();
        String disableTokenFile = disableTokenFilePath + disableTokenFileName;

        // run for 5 minutes, checking once a minute
        long timeToRun = 5 * 60 * 1000;
        long timeToSleep = 1 * 60 * 1000;

        boolean servicesEnabled = false;
        long now = System.currentTimeMillis();
        long timer = timeToRun;
        while (now - threadStartTime <= timeToRun) {

          LOG.info("Disabling the cluster services in " + (timer / (60 * 1000)) + " mins.");

          // either by dropping the volume or restarting or MFS
          if (clusterServicesEnabled()) {
            LOG.info("ClusterDisableServices: cluster services enabled due to license removal.");
            servicesEnabled = true;
            break;
          }

          long expiryTimeMillis = billingServer.getUsageReporter().getEndDateForAirGappedSignKey()  * 1000L;
          if (expiryTimeMillis > System.currentTimeMillis() ) {
            LOG.info("clusterDisableServices: expiry date is more than current date.");
            // build the cluster services info
            CLDBProto.ClusterServicesInfo.Builder csi = CLDBProto.ClusterServicesInfo.newBuilder();
            CLDBProto.ClusterProperties.Builder clusterPropertiesBuilder = CLDBProto.ClusterProperties.newBuilder();
            // time has not expired, user can enable cluster services
            csi.setServicesEnabled(true);
            clusterPropertiesBuilder.setClusterServicesInfo(csi.build());
            int status = tableStore.insertClusterProperties(clusterPropertiesBuilder.build(), clusterServices);
            if (status == 0) {
              LOG.info("ClusterDisableServices: cluster services enabled due to new activation key.");
              // time has not expired, user has given valid activation key
              servicesEnabled = true;
              break;
            }
          }

          try {
            // try to fetch the activation key from zookeeper
            if (enableServicesUsingZkKey() == 0) {
              servicesEnabled = true;
              LOG.info("KS: cluster services enabled due to new activation key on zookeeper.");
              break;
            }

            // check if activation key is available
            String jsonString = "";
            jsonString = new String(Files.readAllBytes(Paths.get(disableTokenFile)));

            // enable the cluster services as per subscription
            CLDBProto.ClusterServicesResponse serviceResponse = clusterEnableServices(jsonString, false);
            if (serviceResponse.getStatus() == 0) {
              servicesEnabled = true;
              LOG.info("ClusterDisableServices: cluster services enabled due to new activation key in conf folder.");
              break;
            }
          } catch (Exception e) {
            LOG.info("ClusterDisableServices: checking the file " + disableTokenFile + " " + e.getMessage());
          }

          try {
            Thread.sleep(timeToSleep);
          } catch (Exception e1) {
            LOG.debug("ClusterDisableServices: " + e1.getMessage());
          }
          timer = timer - timeToSleep;
          now = System.currentTimeMillis();
        }

        if (!servicesEnabled) {
          LOG.info("ClusterDisableServices: disabling the cluster services.");
          onKillSwitchEnabled();
        } else {
          clearKillSwitchAlarm();
          LOG.info("ClusterDisableServices: CLDB not shutdown");
        }
      }
    }.start();
    return resp.setStatus(0).build();
  }

  private CLDBProto.BillingServicesResponse clusterEnableServices() {

    CLDBProto.BillingServicesResponse.Builder resp = CLDBProto.BillingServicesResponse.newBuilder();
    CLDBProto.ClusterServicesResponse servicesResp = clusterEnableServices(null, true);
    if (servicesResp.getStatus() != 0) {
      LOG.error("Unable to restore cluster services due to license removal, err:" + servicesResp.getStatus());
      String msg = "failed to restore cluster services";
      return resp.setErrMsg(msg).setStatus(servicesResp.getStatus()).build();
    }

    clearKillSwitchAlarm();
    return resp.setErrMsg("cluster services restored successfully.").setStatus(0).build();
  }

  /**
   * This will enable the cluster services after checking the validity
   * of the activation key, unless the check is bypassed.
   */
  public CLDBProto.ClusterServicesResponse clusterEnableServices(String enableToken, boolean bypassTokenCheck) {

    CLDBProto.ClusterServicesResponse.Builder resp = CLDBProto.ClusterServicesResponse.newBuilder();
    CLDBProto.ClusterServicesInfo.Builder csi = CLDBProto.ClusterServicesInfo.newBuilder();
    CLDBProto.ClusterProperties.Builder clusterPropertiesBuilder = CLDBProto.ClusterProperties.newBuilder();
    // checking the services enabled state
    CLDBProto.ClusterProperties clusterProperties = tableStore.getClusterProperty(clusterServices);

    // if cluster services info is enabled already, we return status is success
    if (clusterProperties != null && clusterProperties.getClusterServicesInfo() != null) {
      boolean clusterServicesEnabled = clusterProperties.getClusterServicesInfo().getServicesEnabled();
      if (clusterServicesEnabled) {
        LOG.info("clusterEnableServices: cluster services already enabled.");
        String msg = "cluster services already enabled.";
        onKillSwitchDisabled();
        return resp.setErrMsg(msg).setStatus(0).build();
      }

      // reject the request if the activation key is not valid
      if (!bypassTokenCheck) {
        CLDBProto.RegisterKeyResponse validationResp = isValidActivationKeyFile(enableToken);
        if (validationResp.getStatus() != 0) {
          LOG.error("clusterEnableServices: Incorrect activation key provided.");
          String msg = "Incorrect activation key to enable the services.";
          return resp.setErrMsg(msg).setStatus(22).build();
        }
      }

      csi.setServicesEnabled(true);
      clusterPropertiesBuilder.setClusterServicesInfo(csi.build());

      int status = tableStore.insertClusterProperties(clusterPropertiesBuilder.build(), clusterServices);
      if (status != 0) {
        LOG.error("clusterEnableServices: failed to enable the cluster services.");
        String msg = "Failed to enable the cluster services.";
        return resp.setErrMsg(msg).setStatus(5).build();
      }
      onKillSwitchDisabled();
      return resp.setStatus(0).setErrMsg("Cluster services enabled").build();
    }

    LOG.info("clusterEnableServices: services already enabled.");
    String msg = "Cluster Services already enabled.";
    resp.setErrMsg(msg).setStatus(0).build();

    return resp.build();
  }

  private CLDBProto.ClusterServicesResponse clusterServicesStatus() {

    CLDBProto.ClusterServicesResponse.Builder resp = CLDBProto.ClusterServicesResponse.newBuilder();
    CLDBProto.ClusterServicesInfo.Builder csi = CLDBProto.ClusterServicesInfo.newBuilder();

    CLDBProto.ClusterProperties clusterProperties = tableStore.getClusterProperty(clusterServices);

    // if cluster services is enabled already, we return status is success
    if (clusterProperties != null && clusterProperties.getClusterServicesInfo() != null) {
      boolean clusterServicesEnabled = clusterProperties.getClusterServicesInfo().getServicesEnabled();
      csi.setServicesEnabled(clusterServicesEnabled);
      return resp.setStatus(0).setClusterServicesInfo(csi.build()).build();
    }

    // Note: Initially cluster services table is empty, we assume all services are enabled.
    LOG.debug("clusterServicesStatus: services already enabled.");
    String msg = "Cluster Services already enabled.";
    csi.setServicesEnabled(true);
    resp.setErrMsg(msg).setClusterServicesInfo(csi.build()).setStatus(0).build();
    return resp.build();
  }

  private CLDBProto.RegisterKeyResponse isValidActivationKeyFile(String inputKey) {
    return billingServer.getUsageReporter().registerKey(inputKey, true, null);
  }

  private CLDBProto.S3AuditAccountResponse auditPropsHeartBeat(RpcCallContext rpcCtx, CLDBProto.S3AuditAccountRequest aReq) {
    CLDBProto.S3AuditAccountResponse.Builder aResp = CLDBProto.S3AuditAccountResponse.newBuilder();
    s3ServerHandler.sendS3AccountAuditProperties(aReq.getAccountName(), aReq.getIsDelReq());
    return aResp.setStatus(0).build();
  }

  private void processS3PrepareVolumeForDeleteProc(RpcCallContext rpcCtx, byte [] request) throws Exception {
    try {
      CLDBProto.S3PrepareVolumeForDeleteRequest req = CLDBProto.S3PrepareVolumeForDeleteRequest.parseFrom(request);
      CLDBProto.S3PrepareVolumeForDeleteResponse resp = addPrepareForDelete(rpcCtx, req);
      auditOperation(rpcCtx, resp.getStatus());
      Rpc.sendReply(rpcCtx, resp);
    } catch (Throwable e) {
      int err = dumpException(rpcCtx, e);
      Rpc.sendReply(rpcCtx, CLDBProto.S3PrepareVolumeForDeleteResponse.newBuilder().setStatus(err).build());
    }

  }

}

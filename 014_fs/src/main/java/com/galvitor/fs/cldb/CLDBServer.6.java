package com.galvitor.fs.cldb;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.billing.BillingServer;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.processors.ReplicationTypeConverterTask;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.ClusterStats;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.policyserver.PolicyServer;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.volumemirror.VolumeMirror;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * The main container location database (CLDB) server.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
  Topology topology;

  ActiveVolumeMap volumeMap;

  Table tableStore;

  Alarms alarms;

  CLDBConfiguration conf;
  private VolumeMirror volumeMirror;
  private PolicyServer policyServer;
  private S3Server cldbS3Server;
  private BillingServer billingServer;

  Security.CredentialsMsg cldbCreds;

  int cldbPort;
  PolicyServerInitializer policyServerInitializer;
  CldbS3ServerInitializer cldbS3ServerInitializer;

  private static final Logger LOG = LogManager.getLogger(CLDBServer.class);

  private String clusterServices;

  private CLDBThreadPools cldbThreadPools;
  private ClusterStats clusterStats;

  void enableCldbLogArchiver() {
    // only act when the configured log archiver value is 2
    if (conf.getLogArchiverEnabled() != 2) {
      return;
    }

    // requires at least 50 MFS instances or 1073741824 MB of cluster capacity
    if (topology.getNumMfsInstances() < 50
        && clusterStats.getClusterCapacityMB() < 1073741824L) {
      return;
    }

    // Reached when either limit is met. For example, 30 MFS instances with capacity at or above
    // the limit still qualify; only falling short on both returns early.
    CLDBProto.CLDBConfigParams.CLDBConfigParam configParam =
        CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys(
            "cldb.logarchiver.enabled").setValues(
            Integer.toString(1)).build();

    CLDBProto.CLDBConfigParams params =
        CLDBProto.CLDBConfigParams.newBuilder().addParams(configParam).build();

    // The table store is written first, and the in-memory config is changed only when that write
    // returns 0. After a failed write the running value stays unchanged, so a later call passes
    // the first check and tries again.
    int status = tableStore.updateConfig(params);

    if (status != 0) {
      LOG.error("Table store update failed for CLDB Archiver.");
      return;
    }

    // update the CLDB configuration object
    conf.mutableConfigs.put("cldb.logarchiver.enabled", 1);
    conf.setIntegerProperty("cldb.logarchiver.enabled", 1);
  }

  // Initialize PolicyServer
  private class PolicyServerInitializer extends Thread {
    boolean slave = false;
    boolean slaveToMaster = false;
    boolean shouldStop = false;
    private volatile boolean isThreadRunning = false;

    PolicyServerInitializer(boolean isSlave) {
      super("PolicyServerInitializer");
      shouldStop = false;
      slave = isSlave;
    }

    public boolean isSlave() {
      return slave;
    }

    public void setSlaveToMaster(boolean val) {
      slaveToMaster = val;
    }

    public void setShouldStopThread() {
      shouldStop = true;
    }

    public boolean getThreadRunning() {
      return isThreadRunning;
    }

    public void run() {
      int logSkipCount = 0;
      final int retryIntervalMillis = 1000;

      // Loop until policy server is initialized or thread is asked to stop or
      // slave role transition to master is triggered
      while ((policyServer == null || !policyServer.isInitialized())
             || slaveToMaster) {
        // Set only inside the loop, so if the server is already initialized and no transition is
        // pending, the flag never becomes true.
        isThreadRunning = true;
        // Cleared on the first pass, so a slave-to-master transition forces exactly one init
        // attempt even if the server is already initialized. Later passes continue only while it
        // is uninitialized.
        slaveToMaster = false;

        initPolicyServer(slave);
        // A stop request takes effect only after the current initPolicyServer call returns.
        if (shouldStop) {
          break;
        }

        // One log line per 20 passes, about every 20 seconds at the 1000 ms retry interval.
        if (++logSkipCount >= 20) {
          LOG.info("PolicyServerInitializer: failed to initialize PolicyServer.");
          logSkipCount = 0;
        }

        try {
          // An interrupt is logged and the loop goes on; it does not end the thread.
          Thread.sleep(retryIntervalMillis);
        } catch (InterruptedException ie) {
          LOG.error("Exception Occured while Initalizing PolicyServer");
        }
      }

      // Cleared on every exit path, including the break. startPolicyServerInitializerThread waits
      // on this flag before replacing the thread.
      isThreadRunning = false;
    }
  };

  /**
   * Start a thread to initialize PolicyServer. If not done already, CLDB has
   * slave role and Policyserver is not initialzed yet, then CLDB is trying to
   * transition to master, in this case if another instance of PolicyServerInitializer
   * is running then it is stopped and a new one is started with ARGs indicating
   * that the slave role to master role transition is in progress.
   */
  synchronized void startPolicyServerInitializerThread(boolean isSlave) {
    boolean slaveToMaster = false;
    if (policyServerInitializer != null) {
      // Only a slave thread followed by a master request gets past this point. A running master
      // thread is never replaced, and a second slave request is ignored.
      if (!policyServerInitializer.isSlave() || isSlave) {
        // Don't start another instance of the slave thread in any case
        // Don't start another instance of master thread
        return;
      }

      // Existing thread is slave thread and isSlave() is false, that means
      // a slave to master role transition is in progress. This has to be done
      // if PolicyServer isn't initialized yet.
      if ((policyServer == null) || !(policyServer.isInitialized())) {
        // PolicyServerInitializer thread is stuck trying to initialize policy
        // server as slave. Stop the thread.
        policyServerInitializer.setShouldStopThread();

        // Wait for the thread to complete.
        while (policyServerInitializer.getThreadRunning());
      }

      // Start a new thread to initialize policy server as master.
      policyServerInitializer = null;
      // Passed to the new thread so that master initialization runs once even when the policy
      // server is already initialized as slave.
      slaveToMaster = true;
    }

    LOG.info("Starting thread to initialize PolicyServer");

    policyServerInitializer = new PolicyServerInitializer(isSlave);
    // The thread will use setSlaveToMaster flag to determine if it is
    // the case where this CLDB is transitioning from slave to master role.
    policyServerInitializer.setSlaveToMaster(slaveToMaster);
    policyServerInitializer.start();
  }

  /**
   * Create a thread to initialize the S3Server.
   */
  private class CldbS3ServerInitializer extends Thread {
    boolean slave = false;
    boolean slaveToMaster = false;
    boolean shouldStop = false;
    private volatile boolean isThreadRunning = false;
    private long threadStartTime;
    private int totalInitAttempt;

    CldbS3ServerInitializer(boolean isSlave) {
      super("CldbS3ServerInitializer");
      shouldStop = false;
      slave = isSlave;
      // Elapsed time in getFailedAttemptInfoStr counts from construction, not from start().
      threadStartTime = System.currentTimeMillis();
      totalInitAttempt = 0;
    }

    public boolean isSlave() {
      return slave;
    }

    public void setSlaveToMaster(boolean val) {
      slaveToMaster = val;
      //reset the attempt counter as this is a new attempt.
      totalInitAttempt=0;
    }

    public void setShouldStopThread() {
      shouldStop = true;
    }

    public boolean getThreadRunning() {
      return isThreadRunning;
    }

    public String getFailedAttemptInfoStr() {
      StringBuilder sb = new StringBuilder("total time spent: ");
      // Integer division truncates, so 125900 ms reports as 125 seconds.
      long durSec = ((System.currentTimeMillis() - threadStartTime) / 1000);
      sb.append(durSec);
      sb.append(" seconds, nrAttempt: ");
      sb.append(totalInitAttempt);
      return sb.toString();
    }

    public void run() {
      int logSkipCount = 0;
      final int retryIntervalMillis = 1000;

      // Loop until s3 server is initialized or thread is asked to stop or
      // slave role transition to master is triggered
      while ((cldbS3Server == null || !cldbS3Server.isInitialized())
             || slaveToMaster) {
        // Counts every pass, including the one that succeeds.
        totalInitAttempt++;
        isThreadRunning = true;
        slaveToMaster = false;

        //Set s3 state to INITIALIZING
        CLDBProto.CldbStateInfo.S3StateEnum s3State = slave
            ? CLDBProto.CldbStateInfo.S3StateEnum.INITIALIZING_SLAVE
            : CLDBProto.CldbStateInfo.S3StateEnum.INITIALIZING_MASTER;
        // The diag state shows INITIALIZING_* for the whole of each attempt.
        getDiag().setS3State(s3State);

        initCldbS3Server(slave);
        // On a stop, the state is left at INITIALIZING_*. startCldbS3ServerInitializerThread then
        // sets AWAITING_INITIALIZATION_REATTEMPT itself.
        if (shouldStop) {
          //CLDB is asked to stop.
          break;
        }

        // mark the s3 state as either OK or RETRY
        if (cldbS3Server != null && cldbS3Server.isInitialized()) {
          s3State = slave ? CLDBProto.CldbStateInfo.S3StateEnum.S3_SERVER_SLAVE
                          : CLDBProto.CldbStateInfo.S3StateEnum.S3_SERVER_MASTER;
          getDiag().setS3State(s3State);
        } else {
          //keep retrying...
          getDiag().setS3State(CLDBProto.CldbStateInfo.S3StateEnum.AWAITING_INITIALIZATION_REATTEMPT);
        }

        if (++logSkipCount >= 20) {
          LOG.info("CldbS3ServerInitializer: failed to initialize CldbS3Server.");
          logSkipCount = 0;
        }

        try {
          Thread.sleep(retryIntervalMillis);
        } catch (InterruptedException ie) {
          LOG.error("Exception Occured while Initalizing CldbS3Server");
        }
      }

      isThreadRunning = false;
    }
  };

  /**
   * Raise alarm when billing server is unable to upload billing records or
   * unable to perform registration with billing server.
   *
   * @param msgType CLDBProto.BillingMessage; can be only one of:
   *                CLDBProto.BillingMessage.Registration,
   *                CLDBProto.BillingMessage.Upload.
   */
  private int raiseBillingAlarm(CLDBProto.BillingMessage msgType, int nFailures) {
    LOG.debug("try raising billing alarm");

    // Both valid branches overwrite these initial values; other message types return 22 and leave
    // alarms untouched.
    String alarmMsg = "NONE";
    Common.AlarmId alarmId = Common.AlarmId.CLUSTER_ALARM_REGISTRATION_FAILURE;

    if (msgType == CLDBProto.BillingMessage.Registration) {
      alarmMsg = "Unable to register with billing service.";
      alarmId = Common.AlarmId.CLUSTER_ALARM_REGISTRATION_FAILURE;
    } else if (msgType == CLDBProto.BillingMessage.Upload) {
      alarmMsg = "Unable to upload usage records to billing service.";
      alarmId = Common.AlarmId.CLUSTER_ALARM_USAGE_UPLOAD_FAILURE;
    } else {
      // invalid message type
      return 22;
    }

    boolean alarmRaised = alarms.getAlarmState(alarmId, null);
    // Raised only if not already active, so repeated failures produce one alarm. The method
    // returns 0 either way.
    if (!alarmRaised) {
      LOG.info("Raising billing alarm, msg:" + alarmMsg);
      alarms.raiseAlarm(alarmId, null, alarmMsg, null);
    }

    return 0;
  }

  /**
   * Clear the previously raised billing alarm when billing server
   * successfully communicates with billing service.
   *
   * @param msgType one of the following:
   *                CLDBProto.BillingMessage.Registration,
   *                CLDBProto.BillingMessage.Upload.
   */
  private int clearBillingAlarm(CLDBProto.BillingMessage msgType) {
    LOG.debug("try clearing billing alarm");
    String alarmType = "Upload";
    Common.AlarmId alarmId = Common.AlarmId.CLUSTER_ALARM_REGISTRATION_FAILURE;

    if (msgType == CLDBProto.BillingMessage.Registration) {
      alarmType = "Registration";
      alarmId = Common.AlarmId.CLUSTER_ALARM_REGISTRATION_FAILURE;
    } else if (msgType == CLDBProto.BillingMessage.Upload) {
      alarmType = "Upload";
      alarmId = Common.AlarmId.CLUSTER_ALARM_USAGE_UPLOAD_FAILURE;
    } else {
      // invalid message type
      return 22;
    }

    boolean alarmRaised = alarms.getAlarmState(alarmId, null);
    // Cleared only if active; returns 0 whether or not anything was cleared.
    if (alarmRaised) {
      LOG.info("clearing biling alarm, type: " + alarmType);
      alarms.clearAlarm(alarmId, null, null);
    }

    return 0;
  }

  private void raiseKillSwitchAlarm() {
    LOG.debug("Req for raising kill switch alarm");

    Common.AlarmId alarmId = Common.AlarmId.CLUSTER_ALARM_KILLSWITCH_ENABLED;

    boolean isAlarmRaised = alarms.getAlarmState(alarmId, null);

    if (!isAlarmRaised) {
      LOG.info("Raising kill switch alarm");
      String msg = "Disabling cluster services.  Please renew cluster services to re-activate cluster.";
      alarms.raiseAlarm(alarmId, null, msg, null);
    }
  }

  private void clearKillSwitchAlarm() {
    LOG.debug("Req for clearing kill switch alarm");

    Common.AlarmId alarmId = Common.AlarmId.CLUSTER_ALARM_KILLSWITCH_ENABLED;

    boolean isAlarmRaised = alarms.getAlarmState(alarmId, null);

    if (isAlarmRaised) {
      LOG.info("Clearing kill switch alarm");
      alarms.clearAlarm(alarmId, null, null);
    }
  }

  private class ClusterServicesCheck extends Thread {
    long startTime;
    String file;

    ClusterServicesCheck(long startTime, String file) {
      super("ClusterServicesCheck");
      this.startTime = startTime;
      this.file = file;
    }

    public void run() {
      final int retryIntervalMillis = 30*1000;
      int timeToRun = conf.getClusterServicesCheckTimer();
      long now = System.currentTimeMillis();
      boolean servicesEnabled = false;
      // The timer is compared against elapsed milliseconds. Each failed pass raises the alarm and
      // waits 30 s. If the window ends with no success, onKillSwitchEnabled runs.
      while (now - startTime <= timeToRun) {
        if (!clusterServicesEnabled()) {

          //expiry of license is present
          long expiryTimeMillis = billingServer.getUsageReporter().getEndDateForAirGappedSignKey() * 1000L;
          if (expiryTimeMillis > System.currentTimeMillis()) {
            //new activation key
            LOG.info("ClusterServicesCheck:- expiry date is more than current date");
            CLDBProto.ClusterServicesInfo.Builder csi = CLDBProto.ClusterServicesInfo.newBuilder();
            CLDBProto.ClusterProperties.Builder clusterPropertiesBuilder = CLDBProto.ClusterProperties.newBuilder();
            csi.setServicesEnabled(true);
            clusterPropertiesBuilder.setClusterServicesInfo(csi.build());
            int status = tableStore
                    .insertClusterProperties(clusterPropertiesBuilder.build(), clusterServices);
            // If the insert fails, the pass falls through to the ZooKeeper and file checks.
            if (status == 0) {
              LOG.info("ClusterServicesCheck: cluster services enabled due to new activation key.");
              onKillSwitchDisabled();
              servicesEnabled = true;
              break;
            }
          }

          // Checked in this order: ZooKeeper key first, then the token file. A read or lookup
          // exception is logged and counted as a failed pass.
          try {
            // Check if cluster enable activation key in present in zookepeer
            int zkStatus = enableServicesUsingZkKey();

            if (zkStatus == 0) {
              servicesEnabled = true;
              LOG.info("KS: cluster services enabled due to new activation key on zookeeper.");
              break;
            }

            // check if cluster enable activation key in present in conf folder
            String jsonString = "";
            jsonString = new String(Files.readAllBytes(Paths.get(file)));
            CLDBProto.ClusterServicesResponse serviceResponse =  clusterEnableServices(jsonString, false);
            if (serviceResponse.getStatus() == 0) {
                  onKillSwitchDisabled();
                  servicesEnabled = true;
                  LOG.info("ClusterServicesCheck: cluster services enabled due to new "
                            + "activation key in conf folder.");
                  break;
            }
          } catch (Exception e) {
            //unable to check zookeeper or read file
            LOG.info("ClusterServicesCheck: checking the file " + file + " " + e.getMessage());
          }
          raiseKillSwitchAlarm();
          // Taken before the sleep, so one more pass can start up to 30 s after the window's end.
          now = System.currentTimeMillis();
          try {
            Thread.sleep(retryIntervalMillis);
          } catch (InterruptedException e) {}

        } else {
          // Reached when the table shows services enabled or has no such property.
          LOG.info("ClusterServicesCheck: cluster services enabled due to license removal.");
          onKillSwitchDisabled();
          servicesEnabled = true;
          break;
        }
      } // end while

      if (!servicesEnabled) {
        LOG.info("ClusterServicesCheck: disabling the cluster services.");
        onKillSwitchEnabled();
      } else {
        clearKillSwitchAlarm();
        LOG.info("ClusterServicesCheck: CLDB not shutdown");
      }
    }
  }

  private boolean clusterServicesEnabled() {
    CLDBProto.ClusterProperties clusterProperties = tableStore.getClusterProperty(clusterServices);
    // A missing property counts as enabled, which makes ClusterServicesCheck stop and re-enable
    // services.
    if (clusterProperties != null && clusterProperties.getClusterServicesInfo() != null) {
      boolean clusterServicesEnabled = clusterProperties.getClusterServicesInfo().getServicesEnabled();
      LOG.info("clusterServicesEnabled: " + clusterServicesEnabled);
      return clusterServicesEnabled;
    } else {
      LOG.debug("services already enabled.");
      return true;
    }
  }

  private void startClusterServicesCheckThread() {
    CLDBProto.ClusterProperties clusterProperties = tableStore.getClusterProperty(clusterServices);
    if (clusterProperties != null && clusterProperties.getClusterServicesInfo() != null) {
      boolean clusterServicesEnabled = clusterProperties.getClusterServicesInfo().getServicesEnabled();

      if (clusterServicesEnabled) {
        LOG.info("ServicesCheckThread : services already enabled.");
        onKillSwitchDisabled();
      } else {
        LOG.info("Starting thread to check cluster services.");
        long now = System.currentTimeMillis();
        // The token file is the fixed directory plus the configured name with no separator added,
        // so the name must not start with a slash.
        String disableTokenFilePath = "/opt/mapr/conf/";
        String disableTokenFileName = conf.getClusterDisableTokenFile();
        String disableTokenFile = disableTokenFilePath + disableTokenFileName;
        // The timer window starts from the moment the thread is created here.
        ClusterServicesCheck clusterServicesCheck = new ClusterServicesCheck(now, disableTokenFile);
        clusterServicesCheck.start();

      }
    } else {
      LOG.info("services already enabled.");
    }
  }

  private void startBillingInitializerThread() {
    // spin until the billing server instance is initialized
    while (billingServer == null || !billingServer.isInitialized()) {
      billingServer = BillingServer.getInstance();
    }
  }



  /**
   * Start a thread to initialize CldbS3Server. Nothing is done if the existing
   * initializer and the requested one both have the slave role; otherwise an
   * existing initializer is stopped and a new one is started with ARGs indicating
   * that a role transition is in progress.
   */
  synchronized void startCldbS3ServerInitializerThread(boolean isSlave) {
    // With the feature off, no initializer exists and any existing one is left as is; only the
    // diag state changes.
    if (!conf.isObjectStoreFeatureEnabled()) {
     //Object store feature not enabled, dont create threads for it yet.
      LOG.info("startCldbS3ServerInitializer: Cannot initialize cldbs3server since feature not enabled");
      getDiag().setS3State(CLDBProto.CldbStateInfo.S3StateEnum.AWAITING_FEATURE_ENABLE);
      return;
    }
    boolean slaveToMasterRoleTransition = false;
    // Only slave-after-slave is skipped. Any master request replaces the existing initializer,
    // even a master one.
    if (cldbS3ServerInitializer != null && cldbS3ServerInitializer.isSlave() && isSlave) {
      // Don't start another instance of the slave thread
      return;
    }

    // Blocks, while holding this object's lock, until the old thread has left its loop.
    if (cldbS3ServerInitializer != null) {
      //kill the existing init object.
      killS3ServerInitObject();

      // Start a new thread to initialize CldbS3Server.
      cldbS3ServerInitializer = null;
      // Set for any replacement, so the new thread attempts initialization once even if
      // cldbS3Server is already initialized.
      slaveToMasterRoleTransition = true;

      //Since kill takes time set the S3 state here.
      getDiag().setS3State(CLDBProto.CldbStateInfo.S3StateEnum.AWAITING_INITIALIZATION_REATTEMPT);
    }

    LOG.info("Starting thread to initialize CldbS3Server");

    cldbS3ServerInitializer = new CldbS3ServerInitializer(isSlave);
    // The thread will use setSlaveToMaster flag to determine if it is
    // the case where this CLDB is transitioning from slave to master role.
    cldbS3ServerInitializer.setSlaveToMaster(slaveToMasterRoleTransition);
    cldbS3ServerInitializer.start();
  }

  /**
   * Returns the s3server init status, or an empty string if there is no
   * initializer.
   */
  String getS3ServerFailedAttemptInfo() {
    //take a local copy of the reference
    CldbS3ServerInitializer initObj = cldbS3ServerInitializer;

    // Checks the local copy, so the field being set to null in between cannot cause a null
    // dereference here.
    if (initObj == null) {
      return "";
    } else {
      return initObj.getFailedAttemptInfoStr();
    }
  }

  /**
   * Stop the s3 server init object thread and wait for it to finish.
   */
  private void killS3ServerInitObject() {
    // Precondition: cldbS3ServerInitializer is non-null.
    cldbS3ServerInitializer.setShouldStopThread();

    // Wait for the thread to complete.
    while (cldbS3ServerInitializer.getThreadRunning()) {
      // Polls once a second. An interrupt does not end the wait.
      try {
        //to avoid busy waiting, sleep here
        Thread.sleep(1000);
      } catch (InterruptedException ie) {
        LOG.error("Exception Occured while Initalizing CldbS3Server");
      }
    }
    LOG.info("Killed cldbS3ServerInitializer with isSlave:[{}]", cldbS3ServerInitializer.isSlave());
  }

  private void scheduleReplTypeChange(List<Integer> replTypeChangeVolumes) {
    for (int volumeId : replTypeChangeVolumes) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Scheduling ReplicationTypeConverterTask for volumeId: " + volumeId);
      }
      // Tasks are queued in list order and not awaited. A null list element fails on unboxing.
      cldbThreadPools.getDataMgmtPool().execute(new ReplicationTypeConverterTask(volumeId));
    }
  }

  private boolean cldbHACheck(Common.IPAddress kvStore) {
    if (LOG.isInfoEnabled()) {
      LOG.info("CLDB Mode: " + conf.getMode() + " CLDB HA Check");
    }

    // Just perform the check and return the result
    boolean allow = LicenseManager.canStartCLDB(
        getClusterName(), tableStore, conf, kvStore, cldbCreds);
    return allow;
  }

  private int getDestNumOfContainers(int volumeId) {
    VolumeInfoInMemory vol = volumeMap.getVolumeInfoInMemory(volumeId);
    if (vol != null) {
      return vol.getNumAllContainers();
    } else {
      LOG.error("Could not find the Volume Id " + volumeId  +" in cache");
    }
    // Returns 0 for a volume not in the cache, after logging.
    return 0;
  }

  private void startConvertingOfVolumes() {
    for (int volumeId : volumeMap.getVolumeIds()) {
      VolumeInfoInMemory vInfo = volumeMap.getVolumeInfoInMemory(volumeId);
      String volumeName = vInfo.getVolumeProperties().getVolumeName();
      CLDBProto.MirrorInfo mInfo = vInfo.getVolumeProperties().getMirrorInfo();

      // Only volumes marked STATE_CONVERT_STARTED are resubmitted; all others are skipped.
      if (mInfo.getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Starting conversion of volume " + volumeName + "current volume type " +
              vInfo.getVolumeProperties().getVolumetype() + "current mirror type " + mInfo.getMirrorType().toString());
        }

        int numContainers = getDestNumOfContainers(volumeId);
        CLDBProto.VolumeChangeMirrorModeRequest.Builder req = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder();
        req.setVolumeName(volumeName)
                .setVolumeId(volumeId)
                .setCreds(cldbCreds)
                .setNumofContainers(numContainers);

        // Read-write volumes are promoted. Other volumes get the opposite of their current mirror
        // flag, so a mirror volume gets mirror mode false.
        if (vInfo.getVolumeProperties().getVolumetype() == Common.VolumeType.VTRW) {
          req.setMirrorMode(false).setToPromote(true);
        } else {
          req.setMirrorMode(!vInfo.getVolumeProperties().getIsMirrorVol());
        }

        if (vInfo.getVolumeProperties().hasTierProps()) {
          req.setTierVolume(true);
        }

        // Send the request to convert the volume
        int status = volumeMirror.convertVolume(req.build(), cldbCreds, true, cldbPort, 0L);
        // A failed conversion is logged and the loop continues with the next volume.
        if (status != 0) {
          LOG.error("Failed to start converting of volume " + volumeName + " status " + status);
        }
      }
    }
  }

}

/*
 * Runs the CLDB's periodic housekeeping loop on its own thread. It first waits until this node has
 * a nonzero become-master time, then wakes about once a second (or once per heartbeat interval, if
 * that is shorter) and runs a series of time-gated checks. Each check keeps its own last-run
 * timestamp, elapsed counter or one-shot flag, so each task runs on its own cadence inside the
 * same loop: fileserver heartbeats, licenses, gateway, NFS and S3 heartbeats, security policies,
 * the blacklist, volume metrics, storage pool pruning and the air-gapped key expiry. A
 * KvStoreException from any step shuts the CLDB down, while other throwables are logged and the
 * loop continues.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.billing.BillingServer;
import com.galvitor.fs.billing.UsageReporter;
import com.galvitor.fs.cldb.alarms.AlarmInstanceManager;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.NFSHandler;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.security.Security;
import com.galvitor.security.UnixUserGroupHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitorThread
  extends Thread
{
  private static final Logger LOG = LogManager.getLogger(MonitorThread.class);

  private final Topology topology;
  private final LicenseManager licenseManager;
  private final CLDBConfiguration conf;
  private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
  /**
   * Starts as the freshInstall flag; while false it is recomputed from the replication-manager
   * start delay since construction, and it is passed to checkHeartBeats.
   */
  private boolean canReReplicate;
  private long startTime;
  /**
   * Refetched from the server at each cleanupBlacklist call; deleteBlacklistEntry removes entries
   * from this same map.
   */
  private Map<Integer, Long> blacklistMap;

    /**
     * Becomes true once the fileserver re-registration wait has elapsed since construction, and
     * then stays true.
     */
    private boolean checkForInActiveNodes;

  /**
   * Dead gateways accumulate here until the reschedule delay after the latest death has passed;
   * they are then handed to reschedDeadGwJobs and the list is cleared.
   */
  private List<TierGateway> gatewaysForJobResched;
  /**
   * Time the latest batch of dead gateways was found; 0 means none seen yet, which keeps
   * rescheduling off.
   */
  private long lastGwDeadTime;
  private ECTierManager ecTierManager;
  private long autoEcTierPurgeLastRun;

  /**
   * Starts at 0, so the first pass reloads security policies; after that, reloads are at least
   * 30000 ms apart.
   */
  private long securityPolicyUpdateTimeMillis;
  private long securityPolicyUpdateIntervalMillis = 30000;

  private UsageReporter usageReporter;
  private final NFSHandler nfsHandler;
  /**
   * 0 makes the first reloadSSLCertificate call do its check at once.
   */
  private long lastKeyStoreLoadTime = 0L;
  /**
   * Newest key store or trust store modification time acted on; seeded from the key store time in
   * the constructor.
   */
  private long keyStoreLastModifiedTime = 0L;
    private long lastModifiedSSOTime = 0L;
  /**
   * Air-gapped sign key end date in milliseconds (the reporter returns seconds); 0 turns the
   * kill-switch check off.
   */
  private long lastStoredKeyExpiration = 0L;
  private long gracePeriod = 0L;

  private VolumeMetricsCollector volumeMetricsCollector = VolumeMetricsCollector.getInstance();
  private ClusterGroup clusterGroup = ClusterGroup.getInstance();

  public MonitorThread(Topology t, LicenseManager l, boolean freshInstall)
  {
    super("HB-Monitor");
    this.topology = t;
    this.licenseManager = l;

    this.conf = CLDBConfigurationHolder.getInstance();

    this.canReReplicate = freshInstall;

    this.startTime = System.currentTimeMillis();

        this.checkForInActiveNodes = false;

    this.gatewaysForJobResched = new ArrayList();
    this.lastGwDeadTime = 0L;
    this.ecTierManager = ECTierManager.getInstance();
    // Counting from construction means the first auto EC tier purge waits at least an hour.
    autoEcTierPurgeLastRun = System.currentTimeMillis();

    nfsHandler = NFSHandler.getInstance();
    this.keyStoreLastModifiedTime = cldbServer.getHttpKeyStoreModifiedTime();
  }

  public void run()
  {
    LOG.debug("Starting Heartbeat/License Monitor Thread");

    CLDBServer cldbServer = CLDBServerHolder.getInstance();
    // Tags localhost calls made on this thread as coming from the monitor; the finally block
    // removes the tag.
    CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.MonitorThread);
    try
    {
      // Polls once a second until this node becomes master; an interrupt is ignored and the wait
      // goes on.
      while (cldbServer.getBecomeMasterTime() == 0L)
      {
        try
        {
          Thread.sleep(1000L);
        }
        catch (InterruptedException localInterruptedException2) {}
      }

      LOG.info("Starting to monitor the cluster for missing nodes and license expiration");

      long currentTime = System.currentTimeMillis();
      // All check clocks start when mastership is seen, so the first heartbeat check waits one
      // full interval.
      long lastMfsHbCheckTime = currentTime;
      long lastGatewayHbCheckTime = currentTime;
      // Sums the sleep times rather than wall-clock time, so time spent doing work in each pass is
      // not counted toward blacklist cleanup.
      long waitedTimeBeforeCleanUp = 0L;
      long emptyStoragePoolRemovalTime = 86400L;
      boolean emptyStoragePoolPrunningAttempted = false;

      while (true)
      {
        // Settings are re-read on every pass, so configuration changes take effect on the next
        // pass.
        int interval = this.conf.cldbHeartbeatMonitorSleepIntervalSec() * 1000;
        int gatewayInterval = 5000;
        int nfsInterval = 1000;
        int logFSTimeSkewMins = this.conf.cldbLogFileServerTimeSkewIntervalMins();
        int logStartMins = 15;
        int blacklistCleanupTimeInSecs = this.conf.securityBlacklistCleanupDurationSeconds();

        // Example: a 3 s heartbeat interval gives a 1000 ms sleep, and a 500 ms interval gives a
        // 500 ms sleep.
        long sleepTime = nfsInterval < interval ? nfsInterval : interval;
        try
        {
          Thread.sleep(sleepTime);
        }
        catch (InterruptedException localInterruptedException3) {}

        // These two calls run outside the per-pass try, so an exception from them reaches the
        // outer catch and ends the loop.
        StdIoHandler.checkForFileRollOver();
        reloadSSLCertificate();
        try
        {
          currentTime = System.currentTimeMillis();
          // Heartbeat-interval work: cluster usage, fileserver heartbeats, license checks,
          // time-skew logging and expiry of alarm mutes.
          if (currentTime > lastMfsHbCheckTime + interval)
          {
            lastMfsHbCheckTime = currentTime;

            this.topology.checkClusterUsage();

            if (!this.canReReplicate)
            {
              currentTime = System.currentTimeMillis();
              // Converts minutes to milliseconds; for example, 60 minutes gives 3,600,000 ms.
              long hbCheckTime = this.conf.getReplicationManagerStartMins() * 60L * 1000L;

              this.canReReplicate = (currentTime - this.startTime > hbCheckTime);
            }

                    if (!this.checkForInActiveNodes) {
                        this.checkForInActiveNodes = (System.currentTimeMillis() - this.startTime > this.conf.getFsReRegistrationWaitTime());
                    }

                    this.topology.checkHeartBeats(this.canReReplicate, this.checkForInActiveNodes);
            // Both license checks receive the interval in milliseconds.
            this.licenseManager.checkLicenseExpiry(interval);
            this.licenseManager.checkForLicenseActivation(interval);

            this.topology.logFileServerTimeSkew(logFSTimeSkewMins, logStartMins);
            AlarmInstanceManager.getInstance().handleMuteComplete();
          }
          currentTime = System.currentTimeMillis();
          // NFS and S3 heartbeats are judged only after the VIP failure threshold, in seconds, has
          // passed since this node became master.
          if (currentTime > cldbServer.getBecomeMasterTime() + this.conf.getVipFailureHeartbeatThreshold() * 1000)
          {
            this.nfsHandler.checkNfsHeartBeats();

            this.topology.checkS3ServerHeartbeats();
          }

          currentTime = System.currentTimeMillis();
          // Gateway heartbeats are checked at most every 5000 ms, and only after the gateway
          // heartbeat threshold, in seconds, has passed since this node became master.
          if ((currentTime > lastGatewayHbCheckTime + gatewayInterval) && (currentTime > cldbServer.getBecomeMasterTime() + this.conf.getParamGatewayThresholdHeartbeats() * 1000))
          {
            lastGatewayHbCheckTime = currentTime;
            List newGateways = this.topology.checkGatewayHeartbeats();

            if (newGateways.size() > 0)
            {
              LOG.error("Found dead gateways : {}", Integer.valueOf(newGateways.size()));

              // Each new batch of dead gateways restarts the reschedule delay for every gateway
              // already queued.
              this.lastGwDeadTime = System.currentTimeMillis();
              this.gatewaysForJobResched.addAll(newGateways);
              newGateways.clear();
            }

          }

          long elapsedTimeMillis = System.currentTimeMillis() - this.securityPolicyUpdateTimeMillis;
          if (elapsedTimeMillis >= this.securityPolicyUpdateIntervalMillis)
          {
            ActivePolicyMap.getInstance().reloadSecurityPolicies();
            this.securityPolicyUpdateTimeMillis = System.currentTimeMillis();
          }
          // Runs on every pass with no timing gate.
          this.topology.checkGatewayAssignments();
          currentTime = System.currentTimeMillis();
          // The delay is heartbeats times seconds per heartbeat; for example, 3 heartbeats of 10 s
          // means more than 30,000 ms after the last death. lastGwDeadTime is not reset here, so
          // after the first reschedule this branch runs on each pass with whatever the list then
          // holds.
          if ((this.lastGwDeadTime != 0L) && (currentTime - this.lastGwDeadTime > this.conf.getParamDeadGatewayJobReschedHeartbeats() * this.conf.getParamGatewayHeartbeatSeconds() * 1000))
          {
            LOG.debug("Rescheduling dead gw offloads");
            this.topology.reschedDeadGwJobs(this.gatewaysForJobResched);
            this.gatewaysForJobResched.clear();
          }

          this.topology.runTierGatewayBalancer();

          // For example, 1000 ms sleeps with a 3600 s cleanup duration run cleanupBlacklist about
          // every 3600 passes.
          waitedTimeBeforeCleanUp += sleepTime;
          if (waitedTimeBeforeCleanUp >= blacklistCleanupTimeInSecs * 1000L)
          {
            cleanupBlacklist();
            waitedTimeBeforeCleanUp = 0L;
          }

          currentTime = System.currentTimeMillis();
          long lastMetricCollectionTime = this.volumeMetricsCollector.getLastMetricCollectionTime();
          // Save every five minutes, or when the last collection time lies in the future
          if ((currentTime > lastMetricCollectionTime + 5 * 60 * 1000) || (this.volumeMetricsCollector.getLastMetricCollectionTime() > currentTime))
          {
            LOG.debug("Saving Volume Metrics to the MetricsCollector KV Store...");
            this.volumeMetricsCollector.saveVolumeMetrics();
          }
          // Called on every pass, whether or not metrics were saved.
          this.volumeMetricsCollector.addDummyVolumeMetrics();

          // Runs at most once per thread, a day (86,400,000 ms) after becoming master; the flag is
          // set before the call, so a failing call is not retried.
          if ((!emptyStoragePoolPrunningAttempted) && (currentTime > cldbServer.getBecomeMasterTime() + 86400000L))
          {
            LOG.info("Attempting to remove unreported empty StoragePools");
            emptyStoragePoolPrunningAttempted = true;
            StoragePoolManager.getInstance().removeUnreportedEmptySPs();
          }

          currentTime = System.currentTimeMillis();

          // Converts days to milliseconds; for example, 7 days gives 604,800,000 ms.
          this.gracePeriod = (this.conf.cldbLicenseGracePeriod() * 86400 * 1000);
          this.usageReporter = BillingServer.getInstance().getUsageReporter();
          // The kill-switch check applies only to air-gapped billing.
          if (this.usageReporter.isAirgapped())
          {
            LOG.debug("Checking for killswitch, curr: " + currentTime + ", expiration: " + this.lastStoredKeyExpiration);
            this.lastStoredKeyExpiration = (this.usageReporter.getEndDateForAirGappedSignKey() * 1000L);

            TedServer tedSrv = CLDBServerHolder.getInstance().getTedServer();
            // When the TED event checked here is enabled, the activation key end date is set to
            // 600 seconds from now, in seconds; the stored expiry read above only picks this up on
            // the next pass.
            if ((tedSrv != null) && (tedSrv.eventEnabled(1415)))
            {
              LOG.info("****** TED MIMIC_ACTIVATION_KEY_EXPIRY enabled ******");
              LOG.info("****** setting dummy expiry date, 10 minutes from now  ******");
              long end = System.currentTimeMillis() / 1000L + 600L;
              this.usageReporter.updateActivationKeyEndDate(end);
              LOG.info("dummy expiry set to: " + end);
            }

            LOG.debug("Stored end time is " + this.lastStoredKeyExpiration);
            // For example, a key ending at time T with a 7-day grace period disables cluster
            // services on every pass from T + 604,800,000 ms onward.
            if ((this.lastStoredKeyExpiration != 0L) && (currentTime >= this.lastStoredKeyExpiration + this.gracePeriod))
            {
              LOG.debug("Calling KillSwitch");
              cldbServer.clusterDisableServices();
            }
          }

          // Self-gated; see purgeOrphanedAutoECTier for its hourly rules.
          purgeOrphanedAutoECTier();
          cldbServer.handleSmtpPassowrdUpdateAlarm();
          cldbServer.enableCldbLogArchiver();
        }
        catch (KvStoreException e)
        {
          // A KV store failure is treated as fatal and shuts the CLDB down with this message.
          String errMsg = "KvStoreException: in MonitorThread. Shutting down CLDB " + e.getLocalizedMessage();

          cldbServer.getCLDB().shutdown(errMsg, e);
        }
        catch (Throwable t)
        {
          // Any other failure is only logged, and the loop starts its next pass.
          LOG.error("Error in MonitorThread", t);
        }
      }
    } catch (Exception e) {
      // Reached only by an exception thrown outside the per-pass try, which ends the thread.
      e.printStackTrace();
    } finally {
      cldbServer.removeLocalhostCaller();
    }
  }

  /**
   * Purges orphaned auto EC tiers at most once an hour, and only on a read-write master that has
   * held mastership for at least 3,600,000 ms.
   */
  private void purgeOrphanedAutoECTier()
  {
    long currentTime = System.currentTimeMillis();

    if ((this.conf.isMasterReadWrite()) && (currentTime - this.cldbServer.getBecomeMasterTime() >= 3600000L) && (currentTime - this.autoEcTierPurgeLastRun >= 3600000L))
    {
      this.ecTierManager.purgeOrphanedAutoECTier();
      this.autoEcTierPurgeLastRun = System.currentTimeMillis();
    }
  }

  /**
   * Removes blacklist entries whose timestamp plus the user ticket renewal duration is already
   * past, then sends the removed uids to Security in one call and flags the blacklist as updated.
   * Timestamps are in milliseconds but compared in seconds; for example, an entry at 1,000,000,000
   * ms with an 86,400 s renewal expires once the current time passes 1,086,400 s.
   */
  private void cleanupBlacklist()
  {
    this.blacklistMap = this.cldbServer.getBlacklistInfo();

    List removedUids = new java.util.ArrayList();

    int maxRenewalTimeInSecs = this.conf.securityUserTicketRenewDurationSeconds();
    int numOfEntriesRemoved = 0;

    Set<Map.Entry<Integer, Long>> entries = this.blacklistMap.entrySet();

    long currentTimeInSecs = System.currentTimeMillis() / 1000L;
    for (Map.Entry entry : entries)
    {
      if (((Long)entry.getValue()).longValue() / 1000L + maxRenewalTimeInSecs < currentTimeInSecs)
      {
        deleteBlacklistEntry(entry);
        // If the key-and-value removal failed, the key is still present, so the uid is not
        // reported as removed.
        if (this.blacklistMap.containsKey(entry.getKey()))
        {
          continue;
        }
        removedUids.add(entry.getKey());
        numOfEntriesRemoved++;
      }
    }

    if (numOfEntriesRemoved > 0)
    {
      // The list iterator returns uids in the order they were added, so the array matches the log
      // output.
      int[] uids = new int[numOfEntriesRemoved];

      Iterator iterator = removedUids.iterator();

      for (int index = 0; index < numOfEntriesRemoved; index++)
      {
        uids[index] = ((Integer)iterator.next()).intValue();
      }

      if (LOG.isDebugEnabled())
      {
        for (int index = 0; index < numOfEntriesRemoved; index++)
        {
          LOG.debug("Uid {} is removed from blacklist", Integer.valueOf(uids[index]));
        }
      }
      // Reached only when at least one entry was removed.
      Security.RemoveFromBlacklist(uids);
      this.cldbServer.setBlacklistUpdatedFlag();
    }
  }

  /**
   * Removes the entry only if the key still maps to the same value. It then clears the blacklist
   * time for that uid's user name in the AE map, matching on the same value; if the user name
   * lookup throws, the AE map is left untouched even though the local entry is already gone.
   */
  private void deleteBlacklistEntry(Map.Entry<Integer, Long> entry)
  {
    LOG.debug("Deleting entry with key: {} and value: {}", entry.getKey(), entry.getValue());

    boolean deleted = this.blacklistMap.remove(entry.getKey(), entry.getValue());

    if (!deleted)
    {
      LOG.debug("Unable to delete entry with key: {} and value: {}", entry.getKey(), entry.getValue());

      return;
    }
    CLDBProto.AeKey entityAeKey;
    String userName = null;
    try
    {
      UnixUserGroupHelper userInfo = new UnixUserGroupHelper();
      userName = userInfo.getUsername(entry.getKey().intValue());
    } catch (SecurityException se) {
        LOG.debug("Not a valid blacklist add request. User {} not found", userName);

        return;
    }

    entityAeKey = CLDBProto.AeKey.newBuilder().setName(userName).build();

    // The result is used only for debug logging.
    deleted = this.cldbServer.getAeMap().clearBlacklistTime(entityAeKey, entry.getValue().longValue());

    if (LOG.isDebugEnabled())
    {
      if (!deleted)
        LOG.debug("Unable to delete entry with key: {} and value: {}", entry.getKey(), entry.getValue());
      else
        LOG.debug("Deleted entry with key: {} and value: {}", entry.getKey(), entry.getValue());
    }
  }

  /**
   * Every 300,000 ms it reloads the HTTP certificate. When the newer of the key store and trust
   * store modification times differs from the recorded one, it reloads again and records that
   * time.
   */
  private void reloadSSLCertificate()
  {
    long currentTime = System.currentTimeMillis();
    boolean isFiveMinElapsed = currentTime - this.lastKeyStoreLoadTime > 300000L;

    if (isFiveMinElapsed)
    {
      long modifiedTime = Math.max(this.cldbServer.getHttpKeyStoreModifiedTime(), this.cldbServer.getHttpTrustStoreModifiedTime());

      this.lastKeyStoreLoadTime = currentTime;

      this.cldbServer.reloadSSLCertificate();

      if (this.keyStoreLastModifiedTime == modifiedTime)
      {
        return;
      }

      this.cldbServer.reloadSSLCertificate();
      this.keyStoreLastModifiedTime = modifiedTime;
    }
  }
}

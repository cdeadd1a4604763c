/*
 * Runs background housekeeping for the S3 server on a named thread that wakes about once a minute.
 * Each periodic task keeps its own last-run timestamp and returns early until its interval has
 * passed. Pending key-status changes are flushed to the CLDB on every pass. startMonitorThread
 * sets the loop flag before starting the thread. stopMonitorThread clears it, interrupts the
 * thread, and waits until run() reports it has left the loop.
 */
package com.galvitor.fs.cldbs3server;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.cldbs3server.bucket.S3BucketManager;
import com.galvitor.fs.cldbs3server.creds.S3CredsManager;
import com.galvitor.fs.proto.Common;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class S3ServerMonitorThread extends Thread {
  private final static Log LOG = LogFactory.getLog(S3ServerMonitorThread.class);

  /**
   * shouldRun is the loop condition set by start and stop. isRunning is true while run() is inside
   * its loop and is what stopMonitorThread waits on.
   */
  private boolean shouldRun = false;
  private boolean isRunning = false;

  /**
   * Every timestamp starts at 0, so on the first pass each task sees curTime past 0 plus its
   * interval and runs at once.
   */
  private long lastLdapUserRefreshTime = 0;
  private long lastAccountStatsUpdateTime = 0;
  private long lastPurgeVolumeToTableMapTime = 0;
  private long lastPurgeLdapCacheTime = 0;
  private long lastTempKeyCacheTime = 0;

  private final long ONE_MIN = 60 * 1000;
  private final long ONE_HOUR = 60 * 60 * 1000;

  private final static String MonitorThreadName = "CldbS3Server-Monitor";

  public S3ServerMonitorThread() {
    super(MonitorThreadName);
  }

  /**
   * shouldRun is set before start() so that run() finds the loop condition true when it begins.
   */
  synchronized void startMonitorThread() {
    shouldRun = true;
    super.start();
    LOG.info(MonitorThreadName + " thread started");
  }

  synchronized void stopMonitorThread() {
    shouldRun = false;
    try {
      // Interrupting breaks the one-minute sleep, so the loop rechecks shouldRun instead of
      // finishing the full wait.
      super.interrupt();
    } catch (Exception e) {
      LOG.info("Exception in interupting the MonitorThread");
      // catching so that we won't abort the the system
    }

    // Waits for run() to leave its loop. The wait gives up this object's lock, so a pass that
    // needs it can finish; the thread's end wakes it, else it checks again every two minutes.
    while(isRunning) {
      try {
        wait(2 * ONE_MIN);
      } catch (Exception e) {
        //ignore
      }
    }
    LOG.info(MonitorThreadName + " stopped");
  }

  @Override
  public void run() {
    isRunning = true;
    while(shouldRun) {
      // If a task throws, the sleep is skipped and the next pass starts at once. Each task records
      // its time before doing its work, so the failed task still waits its full interval before
      // running again.
      try {
        long curTime = System.currentTimeMillis();
        refreshLdapUsers(curTime);
        updateAccountStats(curTime);
        purgeVolumeToTableMap(curTime);
        purgeS3ServerUtilLdapCache(curTime);
        purgeS3TempKeyCache(curTime);
        processS3KeyStatusUpdates();
        sleep(ONE_MIN);
      } catch (InterruptedException e) {
        LOG.info(MonitorThreadName + " interrupted");
      } catch (Exception e) {
        LOG.info(MonitorThreadName + " Exception");
      }
    }
    // Cleared only after the loop exits, which ends stopMonitorThread's wait loop.
    isRunning = false;
  }

  /**
   * Runs hourly. If the last run was at T, calls before T + 3,600,000 ms return early. A nonzero
   * S3Status is logged but not retried until the next hour.
   */
  private synchronized void refreshLdapUsers(long curTime) throws Exception {
    if (curTime < lastLdapUserRefreshTime + ONE_HOUR) {
      return;
    }
    lastLdapUserRefreshTime = curTime;
    S3Status status = new S3Status();
    S3Server.getInstance().refreshAllLdapUsers(status);
    if (status.getStatus() != 0) {
      LOG.error("Error refreshing Ldap users: " + status.getMsg());
    }
  }

  /**
   * The gate is one minute and each pass sleeps a minute plus its work time, so in practice this
   * writes stats back on every pass.
   */
  private synchronized void updateAccountStats(long curTime) throws Exception {
    if (curTime < lastAccountStatsUpdateTime + ONE_MIN) {
      return;
    }
    lastAccountStatsUpdateTime = curTime;
    S3AccountManager.getInstance().writeBackOnDiskStats();
  }

  /**
   * Clears the bucket manager's volume-to-table map once an hour.
   */
  private void purgeVolumeToTableMap(long curTime) throws Exception {
    if (curTime < lastPurgeVolumeToTableMapTime + ONE_HOUR) {
      return;
    }
    lastPurgeVolumeToTableMapTime = curTime;
    S3BucketManager.getInstance().clearVolumeToTableMap();
  }

  private void purgeS3ServerUtilLdapCache(long curTime) throws Exception {
    if (curTime < lastPurgeLdapCacheTime + ONE_HOUR) {
      return;
    }
    lastPurgeLdapCacheTime = curTime;
    S3LdapInfoManager.getInstance().purgeLdapCache();
  }

  /**
   * Interval is 20 minutes, which is 1,200,000 ms.
   */
  private void purgeS3TempKeyCache(long curTime) throws Exception {
    if (curTime < lastTempKeyCacheTime + (20*ONE_MIN)) {
      return;
    }
    lastTempKeyCacheTime = curTime;
    S3CredsManager.getInstance().removeExpiredTempKeyCache();
  }

  /**
   * Sends only the keys, not their Boolean values, all in one request. The sent keys are removed
   * from the map only on a non-null response with status 0, so keys added meanwhile stay for the
   * next pass. On any failure the same keys are sent again on the next pass.
   */
  private void processS3KeyStatusUpdates() {
    if (!S3Server.getInstance().hasS3KeysWithStatusUpdate()) {
      return;
    }
    // Removal at the end acts on this returned map, so its entries are what get cleared after a
    // successful send.
    Map<String, Boolean> s3KeyStatusMap = S3Server.getInstance().getS3KeyAndStatus();
    Iterator<Map.Entry<String, Boolean>> iter = s3KeyStatusMap.entrySet().iterator();
    CLDBProto.HbMossKeyStatusChangeReq.Builder req = CLDBProto.HbMossKeyStatusChangeReq.newBuilder();
    while(iter.hasNext()){
      Map.Entry<String, Boolean> entry = iter.next();
      req.addKey(entry.getKey());
    }

    CLDBProto.HbMossKeyStatusChangeResp resp = null;
    byte[] data = null;
    try {
      // The program and procedure numbers select the CLDB key-status-change call. The port is
      // fixed inside S3ServerUtil.
      data = S3ServerUtil.sendRequestToCldb(Common.MapRProgramId.CldbProgramId.getNumber(),
          CLDBProto.CLDBProg.HbMossKeyStatusChangeProc.getNumber(),
          req.build(), CLDBProto.HbMossKeyStatusChangeResp.class);
      if (data == null) {
        LOG.error("could not send S3KeyStatus to cldb, null response");
        // Throwing here sends control to the catch below, which skips the removeAll so the keys
        // stay queued.
        throw new Exception("no data returned");
      }
      resp = CLDBProto.HbMossKeyStatusChangeResp.parseFrom(data);
      if (resp.getStatus() != 0) {
        LOG.error("could not send S3KeyStatus to cldb, status:" + resp.getStatus());
        throw new Exception("error:" + resp.getStatus());
      }
      s3KeyStatusMap.keySet().removeAll(req.getKeyList());
    } catch (Exception e) {
      LOG.error("could not send S3KeyStatus to cldb, exception", e);
    }
  }
}

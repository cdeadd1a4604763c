/*
 * Queues volumes on the EC tier for automatic offload, then starts those offloads later. The queue
 * and the number of running offloads are both capped, either by a configured maximum or, when that
 * setting is 0, by the number of registered tier gateways. autoOffloadVolume runs the quick
 * filters and adds a qualifying volume to a queue ordered by last offload time.
 * processForAutoOffload takes a snapshot of that queue, rechecks each volume's eligibility by size
 * or age, and sends an OFFLOAD request through TierGatewayHandler. Accepted volume ids count as
 * running until offloadTaskCompleted removes them. The gateway count, the queue and the running
 * set are read and written only under this object's lock.
 */
package com.galvitor.fs.cldb.ec;

import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.TierGatewaySubscriber;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.VolumeManager;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTask;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTaskState;
import com.galvitor.fs.cldb.proto.CLDBProto.StartVolumeTierOpRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.StartVolumeTierOpResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierOp;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ECOffloadManager implements TierGatewaySubscriber {
  private static final Logger LOG = LogManager.getLogger(ECOffloadManager.class);

  private final ActiveVolumeMap activeVolumeMap;
  private final TierTaskStore tierStore;
  /**
   * Pending volumes, ordered by sortByOffloadTime. Entries leave only through
   * checkAndHandleOffload, whether or not an offload is actually started.
   */
  private TreeSet<VolumeInfoInMemory> volumeOffloadList;
  /**
   * Ids of volumes whose auto offload request returned status 0 and has not yet been reported
   * complete.
   */
  private HashSet<Integer> autoOffloadInProgress;
  private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  /**
   * Changed only by the addGateway/deleteGateway callbacks. It is used as the capacity whenever no
   * maximum is configured.
   */
  private int totalGatewayRegistered;
  private static final long oneMinutesInMiliSec = 60000;

  private final CLDBServer cldbServer;

  private ECOffloadManager() {
    this.activeVolumeMap = ActiveVolumeMap.getInstance();
    this.tierStore = TierTaskStore.getInstance();
    volumeOffloadList = new TreeSet<>(new sortByOffloadTime());
    autoOffloadInProgress = new HashSet<>();
    totalGatewayRegistered = 0;
    cldbServer = CLDBServerHolder.getInstance();
  }

  /**
   * Created when the class loads, so the singletons read in the constructor are fetched at that
   * moment.
   */
  private static ECOffloadManager INSTANCE = new ECOffloadManager();

  public static ECOffloadManager getInstance() {
    return INSTANCE;
  }

  public void init() {
    // A non-zero result is only logged. With the configured maximum at 0 and no addGateway calls,
    // capacity is 0, so autoOffloadVolume returns 11 and processForAutoOffload returns at once.
    if (TierGatewayHandler.getInstance().subscribeForGatewayUpdates(this, null) != 0) {
      LOG.error("Init could not subscribe gateway updates");
    }
  }

  @Override
  public synchronized int addGateway(TierGateway gateway) {
    // Returns the updated count, so registering a third gateway returns 3.
    return ++totalGatewayRegistered;
  }

  @Override
  public synchronized void deleteGateway(TierGateway gateway) {
    totalGatewayRegistered--;
  }

  private synchronized int getTotalGatewayRegistered() {
    return totalGatewayRegistered;
  }

  @Override
  public synchronized void offloadTaskCompleted(int volumeId) {
    // Frees one slot in the count that isServingMaxAutoOffload compares against the limit.
    autoOffloadInProgress.remove(volumeId);
  }

  private synchronized void addVolumeToOngoingOffloads(int volumeId) {
    autoOffloadInProgress.add(volumeId);
  }

  private synchronized boolean volumeAutoOffloadRunning(int volumeId) {
    return autoOffloadInProgress.contains(volumeId);
  }

  private synchronized int getTotalOngoingOffloads() {
    return autoOffloadInProgress.size();
  }

  /**
   * Returns 2 when the in-memory info or properties are missing, 22 when the volume has no EC
   * tier, and 11 when the queue is full. Returns 0 in every other case, including skipped and
   * ineligible volumes.
   */
  public int autoOffloadVolume(int volumeId) {
    VolumeInfoInMemory volInfo = activeVolumeMap.getVolumeInfoInMemory(volumeId);

    if (volInfo == null) {
      LOG.warn("cannnot auto offload volume {}...missing VolumeInfoInMemory object", volumeId);
      return 2;
    }

    VolumeProperties volProps = volInfo.getVolumeProperties();

    if (volProps == null) {
      LOG.warn("cannnot auto offload volume {}...missing VolumeProperties object", volumeId);
      return 2;
    }

    if (!VolumeManager.getInstance().hasECTier(volProps)) {
      return 22;
    }

    // The queue-full check runs before the schedule checks, so a full queue reports 11 even for
    // volumes that would be skipped.
    if (!canScanVolumesForAutoOffload()) {
      LOG.debug("skipping auto offloading volume {}...auto offload candidate bucket is full... will retry", volumeId);
      return 11;
    }

    if (!volProps.getTierProps().hasScheduleId()) {
      LOG.debug("skipping auto offloading volume {}...no assigned scheduleId ", volumeId);
      return 0;
    }

    // Only volumes whose schedule id equals the internal tiering policy's id are queued. Volumes
    // on any other schedule return 0 untouched.
    int policyId = PoliciesTable.getInstance().getTieringInternalPolicy().getPolicyId();
    if (volProps.getTierProps().getScheduleId() != policyId) {
      LOG.debug("skipping auto offloading volume {}...assigned scheduleId {} not same as policyId {}",
                      volumeId, volProps.getTierProps().getScheduleId(), policyId);
      return 0;
    }


    // The time test runs only when the size test fails. Each test also rejects volumes whose
    // offload is already running.
    if (isEligibleForAutoOffloadBySize(volInfo) || isEligibleForAutoOffloadByTime(volInfo)) {
      LOG.debug("auto offloading volume {}", volumeId);
      addVolumeForAutoOffload(volInfo);
    }

    return 0;
  }

  private synchronized void addVolumeForAutoOffload(VolumeInfoInMemory volInfo) {
    LOG.debug("Adding volume {} to autoOffloadList{}", volInfo.getVolumeProperties().getVolumeId());
    volumeOffloadList.add(volInfo);
  }

  private synchronized List<Integer> getVolumesForAutoOffload() {
    List<Integer> volumeIdList = new ArrayList<>();
    Iterator<VolumeInfoInMemory> volIterator = volumeOffloadList.iterator();
    while (volIterator.hasNext()) {
      volumeIdList.add(volIterator.next().getVolumeProperties().getVolumeId());
    }
    return volumeIdList;
  }

  private synchronized boolean canScanVolumesForAutoOffload() {
    // The queue may hold up to twice the offload limit. With the setting at 0 and 3 gateways,
    // volumes are accepted while fewer than 6 are queued.
    return (volumeOffloadList.size() < 2*((conf.getAutoOffloadMaxVolumesAllowed() != 0) ?
                                          conf.getAutoOffloadMaxVolumesAllowed() : getTotalGatewayRegistered()));
  }

  private synchronized boolean removeVolumeFromAutoOffload(VolumeInfoInMemory volInfo) {
    return volumeOffloadList.remove(volInfo);
  }

  private boolean isEligibleForAutoOffloadBySize(VolumeInfoInMemory volInfo) {
    VolumeProperties volProps = volInfo.getVolumeProperties();

    if (volProps == null) {
      LOG.warn("isEligibleForAutoOffloadBySize: Unable to find VolumeProperties");
      return false;
    }

    int volumeId = volInfo.getVolumeProperties().getVolumeId();
    // Rejects a volume already in the running set, or one whose stored task is an OFFLOAD that has
    // not reached a terminal state.
    if (volumeAutoOffloadRunning(volumeId) || offloadInPlace(volumeId)) {
      return false;
    }

    TedServer tedSrv = cldbServer.getTedServer();
    // When the TED server has event 1406 enabled, the size test passes without looking at the data
    // amounts.
    if ((tedSrv != null) && tedSrv.eventEnabled(1406)) {
      LOG.info("TED EC_AUTO_OFFLOAD_THRESHOLD_BY_SIZE_TRUE true");
      return true;
    }

    // A threshold set on the volume overrides the configured default.
    int autoOffloadThresholdGB = volProps.hasAutoOffloadThresholdGB() ?
                                 volProps.getAutoOffloadThresholdGB() : conf.getAutoOffloadThresholdSizeGB();

    // Local data is total minus purged, compared with the threshold GB times 1024. With a 10 GB
    // threshold, the volume qualifies once that difference exceeds 10240 in getTotalData's units.
    if ((volInfo.getTotalData() - volInfo.getPurged()) > (autoOffloadThresholdGB * 1024)) {
      LOG.info("Volume:{} is eligible for auto offload, total tier local data:{} against threshold:{}",
               volProps.getVolumeId(), (volInfo.getTotalData() - volInfo.getPurged())/1024, autoOffloadThresholdGB);
      return true;
    }

    return false;
  }

  private boolean isEligibleForAutoOffloadByTime(VolumeInfoInMemory volInfo) {
    if (volInfo == null) {
      return false;
    }

    int volumeId = volInfo.getVolumeProperties().getVolumeId();
    if (volumeAutoOffloadRunning(volumeId) || offloadInPlace(volumeId)) {
      return false;
    }


    // Minutes are converted to milliseconds for every comparison below, so 60 minutes becomes
    // 3,600,000 ms.
    long timeThreshold = conf.getAutoOffloadFrequencyMinutes();
    OffloadTask offloadTask = tierStore.offloadRecallTaskLookup(volumeId);
    // With no task record, the volume's age is measured from its creation time.
    if (offloadTask == null) {
      if (System.currentTimeMillis() - volInfo.getVolumeProperties().getCreateTime() >
          (timeThreshold * oneMinutesInMiliSec)) {
        LOG.debug("volume:{} eligible for auto offload by time, {}+ minutes elapsed since volume"
                        + "created", volumeId, timeThreshold);
        return true;
      } else {
        return false;
      }
    } else {
      if (offloadTask.getOp() == VolumeTierOp.OFFLOAD) {
        // An OFFLOAD task that is not FAIL, END or ABORT_END blocks the offload. Otherwise age
        // counts from that task's start time.
        if (!Arrays.asList(OffloadTaskState.OFFLOAD_FAIL, OffloadTaskState.OFFLOAD_END, OffloadTaskState.OFFLOAD_ABORT_END).contains(offloadTask.getState())) {
          return false;
        }
        if (System.currentTimeMillis() - offloadTask.getStartTime() > (timeThreshold * oneMinutesInMiliSec)) {
          LOG.debug("volume:{} eligible for auto offload by time, {}+ minutes elapsed since last offload",
                    volumeId, timeThreshold);
          return true;
        }
      } else {
        // For any other op, age counts from lastOffloadStartTime. Without that field, the volume
        // is never eligible by time.
        if (offloadTask.hasLastOffloadStartTime() &&
            System.currentTimeMillis() - offloadTask.getLastOffloadStartTime() >
                (timeThreshold * oneMinutesInMiliSec)) {
          LOG.debug("volume:{} eligible for auto offload by time, {}+ minutes elapsed since last offload",
                    volumeId, timeThreshold);
          return true;
        }
      }

      return false;
    }
  }

  /**
   * True only for an OFFLOAD task that is not yet in a terminal state. A missing task or a task
   * with another op counts as no offload in place.
   */
  private boolean offloadInPlace(int volumeId) {
    OffloadTask offloadTask = tierStore.offloadRecallTaskLookup(volumeId);
    if (offloadTask == null) {
      return false;
    }
    if (offloadTask.getOp() == VolumeTierOp.OFFLOAD) {
      return !Arrays.asList(OffloadTaskState.OFFLOAD_FAIL, OffloadTaskState.OFFLOAD_END, OffloadTaskState.OFFLOAD_ABORT_END).contains(offloadTask.getState());
    }
    return false;
  }

  /**
   * Works on a snapshot so the queue can change during the loop. An exception for one volume is
   * logged and the loop moves on, and processing stops as soon as running offloads reach the
   * limit.
   */
  public void processForAutoOffload() {
    if (isServingMaxAutoOffload()) {
      LOG.debug("processForAutoOffload : Capacity of max auto offload reached.");
      return;
    }

    List<Integer> volumeIdList = getVolumesForAutoOffload();

    for (Integer volumeId: volumeIdList) {
      try {
        checkAndHandleOffload(volumeId);
      } catch (Exception e) {
        LOG.error("processForAutoOffload failed for volume : {}", volumeId, e);
        continue;
      }
      if (isServingMaxAutoOffload()) {
        LOG.info("processForAutoOffload : Capacity of max auto offload reached. Current ongoing " +
                 "autoOffload count : {}", getTotalOngoingOffloads());
        return;
      }
    }
  }

  /**
   * Example: with the setting at 0, 2 gateways and 2 running offloads, this returns true and
   * nothing new starts.
   */
  private boolean isServingMaxAutoOffload() {
    int maxAllowed = (conf.getAutoOffloadMaxVolumesAllowed() != 0) ?
                   conf.getAutoOffloadMaxVolumesAllowed() : getTotalGatewayRegistered();
    return getTotalOngoingOffloads() >= maxAllowed;
  }


  private void checkAndHandleOffload(int volumeId) {
    VolumeInfoInMemory volInfo = activeVolumeMap.getVolumeInfoInMemory(volumeId);
    if (volInfo == null) {
      LOG.warn("checkAndHandleOffload Unable to find VolumeInfoInMemory for volumeId {}", volumeId);
      return;
    }
    StartVolumeTierOpResponse offloadRes = null;

    try {
      // Eligibility is checked again because time has passed since the volume was queued, and an
      // offload may have started in the meantime.
      if (!isEligibleForAutoOffloadBySize(volInfo) && !isEligibleForAutoOffloadByTime(volInfo)) {
        LOG.debug("volumeId:{} not eligible for auto offload by size or time{}", volumeId);
        return;
      }

      offloadRes = StartVolumeTierOp(volumeId);

      if (offloadRes == null) {
        LOG.error("triggering offload could not succeed for volumeId:{}", volumeId);
        return;
      }

      // Only status 0 marks the volume as running. A null response or any other status leaves it
      // out of the running set.
      if (offloadRes.hasStatus() && offloadRes.getStatus() == 0) {
        addVolumeToOngoingOffloads(volumeId);
      } else {
        LOG.error("checkAndHandleOffload Could not succeed, volumeId: {}, errorCode: {}", volumeId,
                  offloadRes.hasStatus() ? offloadRes.getStatus() : "");
      }

    } catch (Exception e) {
      LOG.error("error offloading volume {}", volumeId, e);
    } finally {
      // The volume leaves the queue in every outcome, so a volume that failed or was not eligible
      // must be queued again through autoOffloadVolume.
      removeVolumeFromAutoOffload(volInfo);
    }
  }

  /**
   * Sends an immediate OFFLOAD under the CLDB's own credentials, with both the rule and the recall
   * expiry still enforced.
   */
  private StartVolumeTierOpResponse StartVolumeTierOp(int volumeId) throws Exception {
    Security.CredentialsMsg creds = cldbServer.getCldbCreds();

    StartVolumeTierOpRequest offloadReq = StartVolumeTierOpRequest.newBuilder()
                                                                  .setVolumeId(volumeId)
                                                                  .setCreds(creds)
                                                                  .setOp(VolumeTierOp.OFFLOAD)
                                                                  .setIgnoreRule(false)
                                                                  .setIgnoreRecallExpiry(false)
                                                                  .setTriggerNow(true).build();
    return TierGatewayHandler.getInstance().processVolumeTierCmd(null, creds, false, offloadReq);
  }
}

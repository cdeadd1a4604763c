/*
 * Starts automatic tier offloads, one volume at a time, for volumes tied to the internal tiering
 * schedule policy. runOffloadInternalScheduler hands off to an inner scheduler. That scheduler
 * keeps a cache of candidate volume ids, refills it from the policy's volume mapping no more than
 * once every ten minutes, and drains it one id at a time. It checks each volume again just before
 * asking the gateway handler to start the offload. The cache and the last-scan timestamp are the
 * only mutable state, and scheduleOffload is synchronized on the inner scheduler.
 */
package com.galvitor.fs.cldb.tier;

import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.VolumeManager;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.ConfigVolumeMappingTable;
import com.galvitor.fs.cldb.table.PoliciesTable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Eager singleton: the constructor runs when the class initializes, so every holder and singleton
 * it reads must already be usable at that point.
 */
public class Offloader {
  private static final Logger LOG = LogManager.getLogger(Offloader.class);
  private static Offloader s_instance = new Offloader();
  /**
   * Static, but assigned by the private constructor, so it is only set once s_instance has been
   * built.
   */
  private static CLDBConfiguration conf;
  private final CLDBServer cldbServer;
  private ActiveVolumeMap volumeMap;
  private final TierTaskStore tierStore;
  private final TierGatewayHandler tierGWHandler;
  private final OffloadInternalScheduler offloadInternalScheduler;
  private final VolumeManager volMgr;

  public static Offloader getInstance() {
    return s_instance;
  }

  private Offloader() {
    conf = CLDBConfigurationHolder.getInstance();
    volumeMap = ActiveVolumeMap.getInstance();
    volMgr = VolumeManager.getInstance();
    cldbServer = CLDBServerHolder.getInstance();
    tierStore = TierTaskStore.getInstance();
    tierGWHandler = TierGatewayHandler.getInstance();
    offloadInternalScheduler = new OffloadInternalScheduler();
  }

  public void runOffloadInternalScheduler() {
    offloadInternalScheduler.scheduleOffload();
  }

  /**
   * All mutable scheduling state lives here. Entry goes through scheduleOffload, and refillCache
   * is only called from inside that synchronized method.
   */
  private class OffloadInternalScheduler {
    private ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
    /**
     * Ids left from the last refill. A HashSet, so draining does not follow the order the policy
     * table returned.
     */
    Set<Integer> volumeIdCache = new HashSet<>();
    /**
     * Zero makes the first refill always scan, because now minus zero is far above ten minutes.
     */
    private long lastAllVolumeScanTime = 0;

    /**
     * Starts at most one offload per call. The pass ends on the first successful start, on any
     * exception, or after a failed start once 20 or more ids have been taken from the cache.
     */
    synchronized void scheduleOffload() {
      if (volumeIdCache.isEmpty()) {
        refillCache();
      }

      // Still empty either because the last full scan was under ten minutes ago or because the
      // scan found no eligible volume.
      if (volumeIdCache.isEmpty()) {
        return;
      }

      int count = 0;
      Iterator<Integer> itr = volumeIdCache.iterator();
      while (itr.hasNext()) {
        int volId = itr.next();
        // Each id is removed before it is checked, so a volume is tried at most once per cache
        // fill, whatever the outcome.
        itr.remove();
        count++;
        if (!isVolumeCandidateForOffload(volId)) {
          LOG.debug("Internal Scheduler: volume: {} is not fit for offload", volId);
          continue;
        }

        try {
          int status = tierGWHandler.startVolumeOffload(volId, CLDBProto.VolumeTierOp.OFFLOAD, null);

          if (status == 0) {
            LOG.info("Internal Scheduler: Successfully started offload for volume: {}", volId);
            return;
          }
        } catch (Exception e) {
          // The pass is abandoned here. Ids not yet visited stay in the cache for the next call.
          LOG.error("Internal Scheduler: Exception while scheduling offload volume {}, Exception: {}", volId, e);
          e.printStackTrace();
          return;
        }

        // Only reached after a nonzero start status, because non-candidates skip this check. For
        // example, 25 skipped ids followed by one failed start gives count 26 and ends the pass.
        if (count >= 20) {
          return;
        }
      }
    }

    private synchronized void addToCache(int volId) {
      volumeIdCache.add(volId);
    }

    /**
     * Example: last scan at T and now T+300000 ms is under the 600000 ms window, so nothing is
     * reloaded. A clock that moved behind T counts as not recent.
     */
    void refillCache() {
      long now = System.currentTimeMillis();
      long tenMin = 10 * 60 * 1000;
      boolean recentlyRefilled = (now < lastAllVolumeScanTime) ? false /* overflow */
              : (now - lastAllVolumeScanTime < tenMin);
      if (!recentlyRefilled) {
        List<Integer> volumeIds = getTierInternalVolumes();
        for (int volId : volumeIds) {
          addToCache(volId);
        }
        // Stamped even when the scan returned nothing, so an empty result also holds off the next
        // scan for ten minutes.
        lastAllVolumeScanTime = System.currentTimeMillis();
      }
    }

    /**
     * Returns the ids mapped to the internal policy in the OffloadSchedule table, minus EC
     * frontend volumes and volumes that fail the candidate check, removed in place through the
     * iterator.
     */
    private List<Integer> getTierInternalVolumes() {
      CLDBProto.Policy internalSchedulerPolicy = PoliciesTable.getInstance().getTieringInternalPolicy();
      if (internalSchedulerPolicy == null) {
        LOG.error("Internal scheduling policy is not defined");
        return Collections.emptyList();
      }

      List<Integer> volumeIds = ConfigVolumeMappingTable.getInstance("OffloadSchedule").getVolumeIDs(
              internalSchedulerPolicy.getPolicyId());
      if (volumeIds != null && !volumeIds.isEmpty()) {
        Iterator<Integer> volIter = volumeIds.iterator();
        while (volIter.hasNext()) {
          int volId = volIter.next();
          if (volMgr.isEcFrontendVolume(volId)) {
            LOG.trace("Volume {}: skipping EC Volume for auto offload", volId);
            volIter.remove();
            continue;
          }

          if (!isVolumeCandidateForOffload(volId)) {
            LOG.debug("Volume {} not candidate for offload", volId);
            volIter.remove();
          }
        }
        return volumeIds;
      } else {
        LOG.debug("No volume belongs to compaction default policy");
        return Collections.emptyList();
      }
    }

    /**
     * Eligible only if all of these hold: the volume is in the active map, offload is enabled, the
     * internal policy exists and matches the volume's schedule id, and no compaction or offload
     * task is still running. If an earlier offload exists, its end and its start must also both be
     * old enough.
     */
    private boolean isVolumeCandidateForOffload(int volId) {
      VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volId);
      if (vm == null) {
        return false;
      }

      CLDBProto.VolumeProperties volProps = vm.getVolumeProperties();
      if (volProps != null && volProps.getIsTierOffloadEnable()) {
        CLDBProto.Policy internalSchedulerPolicy = PoliciesTable.getInstance().getTieringInternalPolicy();
        if (internalSchedulerPolicy == null) {
          LOG.debug("Volume {}: SchedularPolicy not found", volId);
          return false;
        }
        if (volProps.getTierProps().hasScheduleId() &&
                (volProps.getTierProps().getScheduleId() == internalSchedulerPolicy.getPolicyId())) {

          // A running compaction blocks offload. A missing task or a terminal state lets the check
          // continue.
          CLDBProto.CompactionTask cTask = tierStore.compactionTaskLookup(volId);
          if (cTask != null && !isCompactionTerminalState(cTask.getState())) {
            LOG.debug("volume {}, compaction state is non terminal {}", volId, cTask.getState().toString());
            return false;
          }

          CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
          if (oTask != null && !isOffloadTerminalState(oTask.getState())) {
            LOG.debug("volume {} offload state {} is not terminal, hence not relaunching it", volId, oTask.getState().toString());
            return false;
          }

          // No offload task was ever recorded, so there are no timing limits to apply.
          if (oTask == null) {
            return true;
          }

          long now = System.currentTimeMillis();
          long oEndTime = oTask.getEndTime();
          // Example: a frequency of 30 minutes gives 1800000 ms. An offload that ended 40 minutes
          // ago (2400000 ms) passes, and one that ended 20 minutes ago is skipped. An end time in
          // the future counts as passed.
          long TRIGGER_DURATION = conf.getAutoOffloadFrequencyMinutes() * 60 * 1000;
          boolean neverRan = (now < oEndTime) ?
                  true /* not possible. Overflow case */:
                  ((now - oEndTime) > TRIGGER_DURATION);

          if (!neverRan) {
            LOG.debug("volume {}, skipping offload, as it was succesfull within last {} mins", volId, conf.getAutoOffloadFrequencyMinutes());
            return false;
          }
          long oStartTime = oTask.getStartTime();
          long oneHour = 1 * 60 * 60 * 1000;

          // A second, fixed limit on the start time. Example: a task that started 50 minutes ago
          // still blocks, even after the end-time check passed. A start time in the future counts
          // as recent.
          boolean ranRecently =
                  (now < oStartTime) ? /* not possible. Overflow case */ true :
                          ((now - oStartTime) < oneHour);

          if (ranRecently) {
            if (LOG.isDebugEnabled()) {
              long diff = (System.currentTimeMillis() - oStartTime) / (60 * 1000) ;
              LOG.debug("vol:{}, skipping offload, as it ran {} minutes ago", volId, diff);
            }
            return false;
          }
          return true;
        } else {
          LOG.debug("Volume {} schedule id {} doesnt match tiering schedule id {}",
                  volId,
                  volProps.getTierProps().getScheduleId(), internalSchedulerPolicy.getPolicyId());
        }
      } else {
        LOG.debug("Volume {}: Invalid tierprops offloadEnable:{}",
                volId,
                (volProps == null ? "invalid" : volProps.getIsTierOffloadEnable()));
      }
      return false;
    }

    /**
     * COMPACTION_END, COMPACTION_FAIL and COMPACTION_ABORT_END all count as finished. Any other
     * state blocks a new offload.
     */
    private boolean isCompactionTerminalState(CLDBProto.CompactionTaskState state) {
      return ((state == CLDBProto.CompactionTaskState.COMPACTION_END)
              || (state == CLDBProto.CompactionTaskState.COMPACTION_FAIL)
              || (state == CLDBProto.CompactionTaskState.COMPACTION_ABORT_END));
    }

    private boolean isOffloadTerminalState(CLDBProto.OffloadTaskState oState) {
      return ((oState == CLDBProto.OffloadTaskState.OFFLOAD_END)
              || (oState == CLDBProto.OffloadTaskState.OFFLOAD_FAIL)
              || (oState == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END));
    }
  }
}

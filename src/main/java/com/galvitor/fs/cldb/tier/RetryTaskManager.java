/*
 * Handles delayed retries of tier offload and compaction starts, with at most one pending retry
 * per volume. scheduleRetryTask registers a RunGatewayTask in a per-volume map under a per-volume
 * lock and arms a dedicated Timer for it. When the timer fires, the task checks by sequence number
 * that it is still the registered entry, then calls the gateway handler. While the status is 11 it
 * sleeps and tries again, up to a configured count. It removes its own entry through
 * retryTaskDone. If attempts run out on a non-retriable error, it raises a volume alarm.
 * cancelRetryTask drops the entry and stops its timer.
 */
package com.galvitor.fs.cldb.tier;

import com.galvitor.baseutils.utils.ReentrantHashMapLocks;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RetryTaskManager {
  private static final Logger LOG = LogManager.getLogger(RetryTaskManager.class);
  private ActiveVolumeMap volumeMap;
  private static CLDBConfiguration conf;
  /**
   * At most one pending task per volume id. Every read and write holds scheduledTaskMapLock for
   * that volume.
   */
  private Map<Integer, RunGatewayTask> scheduledTaskMap;
  private ReentrantHashMapLocks scheduledTaskMapLock;
  private final TierGatewayHandler tierGWHandler;
  /**
   * Gives each scheduled task a distinct number, so a firing task can tell whether the map entry
   * still belongs to it or to a later replacement.
   */
  AtomicLong seqNum;
  private static RetryTaskManager s_instance = new RetryTaskManager();

  public static RetryTaskManager getInstance() {
    return s_instance;
  }

  /**
   * The task's run calls getInstance().retryTaskDone, so entries are expected to live in the
   * singleton's map.
   */
  public RetryTaskManager() {
    scheduledTaskMap = new HashMap<>();
    scheduledTaskMapLock = new ReentrantHashMapLocks();
    conf = CLDBConfigurationHolder.getInstance();
    volumeMap = ActiveVolumeMap.getInstance();
    tierGWHandler = TierGatewayHandler.getInstance();
    seqNum = new AtomicLong(0);

  }
  /**
   * Nothing is scheduled for a volume missing from the active map, for one that already has a
   * pending task, or for an op other than OFFLOAD or COMPACTION. scheduleAfter is the timer delay
   * in milliseconds.
   */
  public void scheduleRetryTask (int volId, CLDBProto.OffloadTask oTask, CLDBProto.CompactionTask cTask,
                                 CLDBProto.VolumeTierOp taskType, long scheduleAfter, boolean retriableErr) {
    LOG.info("scheduleRetry: volId: {}, time ms: {}, retriableErr: {}", volId, scheduleAfter, retriableErr);
    scheduledTaskMapLock.lock(volId);
    try {
      VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
      if (volInfo == null) {
        LOG.info("Volume: {} is delete, not scheduling task for it", volId);
        return;
      }

      // An existing entry wins, and the new request, including its task and error kind, is dropped
      // rather than merged.
      RunGatewayTask rgTask = scheduledTaskMap.get(volId);
      if (rgTask != null) {
        LOG.info("For Volume: {} timer task is already scheduled, not scheduling again", volId);
        return;
      }

      // A separate Timer per task, so cancelling it (in retryTaskDone or cancelRetryTask) stops
      // only this volume's retry.
      Timer timer = new Timer();
      rgTask = new RunGatewayTask(volId, taskType);
      long scheduleSeqNumber = seqNum.incrementAndGet();
      rgTask.setRetriableErr(retriableErr);
      switch (taskType) {
        case OFFLOAD:
          rgTask.setOffloadTask(oTask);
          rgTask.setVolAssignRetryParams(conf.getParamTierJobRetryForVolAssign(),
                  conf.getParamTierJobWaitForVolAssign(), timer, scheduleSeqNumber);
          break;
        case COMPACTION:
          rgTask.setCompactionTask(cTask);
          rgTask.setVolAssignRetryParams(conf.getParamTierJobRetryForVolAssign(),
                  conf.getParamTierJobWaitForVolAssign(), timer, scheduleSeqNumber);
          break;
        default:
          LOG.error("Invalid Task type: {}", taskType);
          return;
      }

      // Registered before the timer is armed, so the task always finds its own entry when it
      // fires, even with a zero delay.
      scheduledTaskMap.put(volId, rgTask);
      timer.schedule(rgTask, scheduleAfter);
    } finally {
      scheduledTaskMapLock.unlock(volId);
    }
  }

  /**
   * Cancelling the timer stops a run that has not started. A run already inside its loop finds no
   * entry at its next lookup and returns.
   */
  public void cancelRetryTask (int volId) {
    scheduledTaskMapLock.lock(volId);
    try {
      RunGatewayTask rgTask = scheduledTaskMap.get(volId);
      if (rgTask == null) {
        return;
      }

      rgTask.timer.cancel();
      scheduledTaskMap.remove(volId);
      LOG.info("Cancelled all retry tasks For Volume: {}", volId);
    } finally {
      scheduledTaskMapLock.unlock(volId);
    }
  }

  /**
   * Called by the task itself once no further attempt will follow. It removes the entry and stops
   * the Timer that owns the task.
   */
  public void retryTaskDone (int volId) {
    scheduledTaskMapLock.lock(volId);
    try {
      RunGatewayTask rgTask = scheduledTaskMap.remove(volId);
      if (rgTask == null) {
        LOG.error("No retry task associated with volume: {}", volId);
      } else {
        rgTask.timer.cancel();
      }
    } finally {
      scheduledTaskMapLock.unlock(volId);
    }
  }

  /**
   * Runs once on its Timer's thread. All retries for volume assignment happen inside run through
   * sleeping, not through rescheduling.
   */
  private class RunGatewayTask extends TimerTask {
    int volumeId;
    com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierOp op;
    CLDBProto.OffloadTask oTask;
    CLDBProto.CompactionTask cTask;
    int maxVolAssignRetryCount;
    int volAssignSleepTimeMs;
    Timer timer;
    long scheduleSeqNumber;
    boolean retriableErr;

    public RunGatewayTask(int volId, CLDBProto.VolumeTierOp opType) {
      this.volumeId = volId;
      this.op = opType;
      // Defaults only. Both accepted op types overwrite them through setVolAssignRetryParams
      // before scheduling.
      this.maxVolAssignRetryCount = 3;
      this.volAssignSleepTimeMs = 30000;
      this.timer = null;
      this.scheduleSeqNumber = 0;
      this.retriableErr = false;
    }

    void setRetriableErr(boolean b) {
      this.retriableErr = b;
    }

    /**
     * The wait arrives in seconds and is stored in milliseconds. Example: 30 becomes 30000 ms of
     * sleep between attempts.
     */
    void setVolAssignRetryParams(int count, int waitTimeSeconds, Timer timer, long scheduleSeqNumber) {
      this.maxVolAssignRetryCount = count;
      this.volAssignSleepTimeMs = waitTimeSeconds * 1000;
      this.timer = timer;
      this.scheduleSeqNumber = scheduleSeqNumber;
    }

    public void setOffloadTask(CLDBProto.OffloadTask task) {
      this.oTask = task;
    }

    public void setCompactionTask(CLDBProto.CompactionTask task) {
      this.cTask = task;
    }

    /**
     * Any Throwable, including the one thrown for a missing task, is logged and swallowed so it
     * does not escape into the Timer thread.
     */
    public void run() {
      int status;
      int retryCount = 0;
      try {
        switch (op) {
          case OFFLOAD:
            if (oTask == null) {
              throw new Exception("oTask not set for offload task");
            }
            status = 0;
            while (retryCount < maxVolAssignRetryCount) {
              // Volume lock first, then map lock. The compaction branch uses the same order, and
              // both are released in reverse.
              volumeMap.volumesLock.lock(volumeId);
              scheduledTaskMapLock.lock(volumeId);
              try {
                RunGatewayTask rgTask = scheduledTaskMap.get(volumeId);
                // A missing entry or a different sequence number means this task was cancelled or
                // replaced, so it stops without calling the gateway.
                if (rgTask == null || scheduleSeqNumber != rgTask.scheduleSeqNumber) {
                  LOG.error("No corresponding scheduled Task for {} volId: {} ..ignoring", op, volumeId);
                  return;
                }

                status = 0;
                // A retriable error resubmits the saved task. Otherwise null is passed so the
                // handler starts afresh.
                if (retriableErr) {
                  status = tierGWHandler.startVolumeOffload(volumeId, oTask.getOp(), oTask);
                } else {
                  status = tierGWHandler.startVolumeOffload(volumeId, oTask.getOp(), null);
                }
              } finally {
                // retryTaskDone takes the per-volume map lock that this thread already holds, so
                // that lock must allow re-entry by the same thread. This task's own entry is
                // removed here once no further attempt will follow.
                if (scheduledTaskMap.get(volumeId) == this
                        && (status != 11 || retryCount + 1 >= maxVolAssignRetryCount)) {
                  getInstance().retryTaskDone(volumeId);
                }
                scheduledTaskMapLock.unlock(volumeId);
                volumeMap.volumesLock.unlock(volumeId);
              }

              // status 11: volume assignment still in progress
              if (status == 11) {
                LOG.debug("Offload: Vol assign in progress for retry, volId : {}", volumeId);
                retryCount ++;
                try {
                  Thread.sleep(volAssignSleepTimeMs);
                } catch (Exception e) {
                  // ignore
                }
              } else {
                break;
              }
            }

            // Alarm only when attempts ran out with a non-retriable error still reporting 11. An
            // alarm already raised is not raised again.
            if (!retriableErr && (status == 11)) {
              VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
              if (volInfo == null) {
                return;
              }

              VolumeAlarms alarmObj = volInfo.getAlarmHandle();
              if (alarmObj != null && status != 0 &&
                      status != 17 &&
                      !alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_OFFLOAD_RECALL_FAILURE)) {
                alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_OFFLOAD_RECALL_FAILURE, "Failed to start offload/recall, error: " +
                        status);
              }
            }
            break;

          case COMPACTION:
            if (cTask == null) {
              throw new Exception("cTask not set for compaction task");
            }
            status = 0;
            while (retryCount < maxVolAssignRetryCount) {
              volumeMap.volumesLock.lock(volumeId);
              scheduledTaskMapLock.lock(volumeId);
              try {
                RunGatewayTask rgTask = scheduledTaskMap.get(volumeId);
                if (rgTask == null || scheduleSeqNumber != rgTask.scheduleSeqNumber) {
                  LOG.error("No corresponding scheduled Task for {} volId: {} ..ignoring", op, volumeId);
                  return;
                }

                status = 0;
                if (retriableErr) {
                  // Same flow as offload, except that the saved compaction task and a true first
                  // flag are passed only for a retriable error.
                  status = tierGWHandler.startVolumeCompaction(volumeId, cTask, true, false, true, null);
                } else {
                  status = tierGWHandler.startVolumeCompaction(volumeId, null, false, false, true, null);
                }
              } finally {
                if (scheduledTaskMap.get(volumeId) == this
                        && (status != 11 || retryCount + 1 >= maxVolAssignRetryCount)) {
                  getInstance().retryTaskDone(volumeId);
                }
                scheduledTaskMapLock.unlock(volumeId);
                volumeMap.volumesLock.unlock(volumeId);
              }

              // status 11: volume assignment still in progress
              if (status == 11) {
                LOG.debug("Compaction: Vol assign in progress for retry, volId : {}", volumeId);
                retryCount ++;
                try { Thread.sleep(volAssignSleepTimeMs); } catch (Exception e) { /* ignore */ }
              } else {
                break;
              }
            }

            // Attempts ran out still at 11 for a non-retriable error, so the compaction-failure
            // alarm is raised unless it is already set.
            if (!retriableErr && (status == 11)) {
              VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
              if (volInfo == null) {
                return;
              }

              VolumeAlarms alarmObj = volInfo.getAlarmHandle();
              if (alarmObj != null && status != 0 &&
                      status != 17 &&
                      !alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_COMPACTION_FAILURE)) {
                alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_COMPACTION_FAILURE, "Failed to start compaction, status: "
                        + status);
              }
              return;
            }
            break;

          default:
            // Should never reach here
        }
      } catch (Throwable e) {
        LOG.error("Exception while rescheduling op {} for volume {}", op, volumeId);
        return;
      }
    }
  }
}

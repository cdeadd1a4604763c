/*
 * Manages per-volume tiering tasks of two kinds: offload/recall tasks and compaction tasks, both
 * read from the shared tier task store. The reset path moves a running task to a failed or
 * abort-ended state and persists it through the gateway handler or the compactor. The restart path
 * first checks that the volume is still in the volume map, then reschedules the offload task and
 * then the compaction task. Four static checks decide whether a newly requested task state
 * conflicts with the task already stored for the volume. On a conflict they return true and, for
 * the listed combinations, fill a ConflictCheckStatus with a code and two messages. Collaborators
 * come from their getInstance accessors when this singleton is built.
 */
package com.galvitor.fs.cldb.tier;

import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.proto.CLDBProto.CompactionTask;
import com.galvitor.fs.cldb.proto.CLDBProto.CompactionTaskState;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTask;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTaskState;
import com.galvitor.fs.cldb.proto.CLDBProto.TierTask;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierOp;
import com.galvitor.kvstore.KvStoreException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One shared instance is handed out by getInstance; its instance fields are final references, so
 * every method works through the store and the collaborators.
 */
public class TierTaskWrapper {

  private static final Logger LOG =
      LogManager.getLogger(TierTaskWrapper.class);

  /**
   * Created during class initialization, which also runs the field initializers below, so whatever
   * those accessors return at that moment is kept for the life of the instance.
   */
  private static TierTaskWrapper s_instance = new TierTaskWrapper();
  private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
  private final TierTaskStore tierStore = TierTaskStore.getInstance();
  private final Compactor compactor = Compactor.getInstance();
  private final TierGatewayHandler tierGWHandler = TierGatewayHandler.getInstance();

  public static TierTaskWrapper getInstance() {
    return s_instance;
  }

  /**
   * Non-revoke reset of the compaction task only; the offload task is left alone because
   * forceResetOffload is false.
   */
  public int checkForResetTaskStateLocked(int volId) {
    return checkForResetTaskStateLocked(volId, false /* isRevoke */, false /* forceReset Offload */);
  }

  /**
   * Same as above, but lets the caller mark the reset as a revoke, which changes the status stored
   * with the reset task from 2 to 4.
   */
  public int checkForResetTaskStateLocked(int volId, boolean isRevoke) {
    return checkForResetTaskStateLocked(volId, isRevoke, false /* forceReset Offload */);
  }

  /**
   * Resets the compaction task and, only when forceResetOffload is set, the offload task, each
   * only if its state counts as running. The return value is the status of the last reset actually
   * performed: when both run, the compaction result overwrites the offload result, and when
   * neither runs the method returns 0.
   */
  public int checkForResetTaskStateLocked(int volId, boolean isRevoke, boolean forceResetOffload) {
    int status = 0;

    if (forceResetOffload) {
      OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
      // A missing or finished offload task is not an error; it is only logged at debug level and
      // status stays 0.
      if (oTask != null && isOffloadJobRunning(oTask.getState())) {
        status = resetOffloadTask(volId, oTask, isRevoke);
      } else {
        LOG.debug("resetOffloadTaskState, volumeId:{}, {}", volId,
                        oTask != null ? "task isn't running" :
                        "task doesn't exist");
      }
    }

    // Compaction is checked on every call, whatever the two flags say.
    CompactionTask cTask = tierStore.compactionTaskLookup(volId);
    if (cTask != null && isCompactionJobRunning(cTask.getState())) {
      status = resetCompactionTask(volId, cTask, isRevoke);
    } else {
      LOG.debug("resetCompactionTaskState, volumeId:{}, {}", volId,
                        cTask != null ? "task isn't running" :
                        "task doesn't exist");
    }

    return status;
  }

  /**
   * Copies the stored offload task, gives it a terminal state and a status code, and persists it
   * through the gateway handler. INIT and START become FAIL, and ABORT_START becomes ABORT_END.
   * Any other state keeps its state but is still persisted with the new status, because the
   * default branch only logs. Example: a START task reset during a revoke is written as FAIL with
   * status 4.
   */
  private int resetOffloadTask(int volId, OffloadTask oTask, boolean isRevoke) {
    int status = 0;
    OffloadTask.Builder newTask = OffloadTask.newBuilder(oTask);
    switch (oTask.getState()) {
      case OFFLOAD_INIT:
      case OFFLOAD_START: {
        newTask.setState(OffloadTaskState.OFFLOAD_FAIL);
        break;
      }
      case OFFLOAD_ABORT_START:
        newTask.setState(OffloadTaskState.OFFLOAD_ABORT_END);
        break;
      default:
        logAvMsg(volId, "resetOffloadTaskState: " + oTask.getState().name() +
                                        ", taskRunningState: false, Nothing to reset");
        break;
    }
    // 4 is written for a revoke reset and 2 otherwise. restartUnfinishedORTaskLocked later
    // reschedules an ABORT_END task only when its status is 4.
    if (isRevoke) {
      newTask.setStatus(4);
    } else {
      newTask.setStatus(2);
    }
    try {
      // The builder is built once for logging and again for the update; both builds carry the same
      // state and status set above.
      logAvMsg(volId, "Resetting offload task state, curr state: " +
                      oTask.getState().name() + ", new state:" + newTask.build().getState().name() +
                      ", err no:" + newTask.build().getStatus());
      status = tierGWHandler.updateOffloadStatusLocked(newTask.build());
    } catch (KvStoreException e) {
      // A store failure triggers a CLDB shutdown. The method then falls through and returns
      // status, which is still 0 because the assignment above never completed.
      cldbServer.getCLDB().shutdown("KvStoreException: in resetting offload task state." +
              "Shutting down CLDB " + e.getLocalizedMessage(), e);
    } catch (Exception e) {
      // Any other exception is reported to the caller as status 5, with no shutdown.
      return 5;
    }
    return status;
  }

  /**
   * Compaction counterpart of resetOffloadTask, with the same mapping: INIT and START become FAIL,
   * and ABORT_START becomes ABORT_END. Any other state is persisted unchanged with the new status.
   * The record goes through the compactor with false as the second argument; status codes and
   * exception handling match the offload path.
   */
  private int resetCompactionTask(int volId, CompactionTask cTask, boolean isRevoke) {
    int status = 0;
    CompactionTask.Builder newTask = CompactionTask.newBuilder(cTask);
    switch (cTask.getState()) {
      case COMPACTION_INIT:
      case COMPACTION_START: {
        newTask.setState(CompactionTaskState.COMPACTION_FAIL);
        break;
      }
      case COMPACTION_ABORT_START:
        newTask.setState(CompactionTaskState.COMPACTION_ABORT_END);
        break;
      default:
        logAvMsg(volId, "resetCompactionTaskState: " + cTask.getState().name() +
                                        ", taskRunningState: false, Nothing to reset");
        break;
    }
    // Same status choice as the offload reset: 4 when revoking, 2 otherwise.
    if (isRevoke) {
      newTask.setStatus(4);
    } else {
      newTask.setStatus(2);
    }
    try {
      logAvMsg(volId, "Resetting offload task state, curr state: " +
                      cTask.getState().name() + ", new state:" + newTask.build().getState().name() +
                      ", err no:" + newTask.build().getStatus());
      status = compactor.updateTaskStatusLocked(newTask.build(), false);
    } catch (KvStoreException e) {
      // As in the offload reset, the shutdown call is followed by a fall-through that returns 0.
      cldbServer.getCLDB().shutdown("KvStoreException: in resetting compaction task state." +
              "Shutting down CLDB " + e.getLocalizedMessage(), e);
    } catch (Exception e) {
      return 5;
    }
    return status;
  }

  /**
   * The running set is exactly the set of states a reset changes: INIT, START and ABORT_START.
   * PAUSED, END, FAIL and ABORT_END count as not running.
   */
  private boolean isCompactionJobRunning(CompactionTaskState state) {
    return (state == CompactionTaskState.COMPACTION_INIT ||
            state == CompactionTaskState.COMPACTION_START ||
            state == CompactionTaskState.COMPACTION_ABORT_START);
  }

  /**
   * A volume with no stored offload task counts as not running.
   */
  public boolean isOffloadJobRunning(int volId) {
    OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
    if (oTask == null) {
      return false;
    }
    return isOffloadJobRunning(oTask.getState());
  }

  /**
   * Uses the same three states as the compaction check; PAUSED is not among them, so
   * checkForResetTaskStateLocked does not reset a paused offload.
   */
  private boolean isOffloadJobRunning(OffloadTaskState state) {
    return (state == OffloadTaskState.OFFLOAD_INIT ||
            state == OffloadTaskState.OFFLOAD_START ||
            state == OffloadTaskState.OFFLOAD_ABORT_START);
  }

  /**
   * Registers the task's volume with the given gateway when the task still has work to do. That
   * means a running offload (INIT, START or ABORT_START), a failed offload whose status the
   * gateway handler treats as retriable, or the same conditions for compaction. The volume is
   * added at most once per call, because a qualifying offload returns before compaction is
   * examined. A TierTask with neither kind of task adds nothing.
   */
  public void addPendingTaskVolumeToGW(TierTask tTask, long gatewayId) {
    int volId = 0;
    OffloadTaskState ts;
    CompactionTaskState cts;

    // Offload takes precedence: the compaction branch runs only when there is no offload task or
    // the offload task does not qualify.
    if (tTask.hasOffloadRecallTask()) {
      OffloadTask oTask = tTask.getOffloadRecallTask();
      ts = oTask.getState();
      if (ts == OffloadTaskState.OFFLOAD_START ||
              ts == OffloadTaskState.OFFLOAD_ABORT_START ||
              ts == OffloadTaskState.OFFLOAD_INIT) {
        volId = oTask.getVolId();
        LOG.debug("adding volume to pending offload task list, volumeId:{}, task state:{}",
                        volId, ts);
        tierGWHandler.addPendingTaskVolume(gatewayId, volId);
        return;
      } else if (ts == OffloadTaskState.OFFLOAD_FAIL &&
              TierGatewayHandler.isRetriableOffloadError(oTask.getStatus())) {
        volId = oTask.getVolId();
        LOG.debug("adding volume to pending offload task list, volumeId:{}, task state:{}",
                        volId, ts);
        tierGWHandler.addPendingTaskVolume(gatewayId, volId);
        return;
      }
    }

    // A retriable FAIL qualifies just like a running state. Example: COMPACTION_FAIL with a status
    // the compactor treats as retriable adds the volume; the same state with a non-retriable
    // status adds nothing.
    if (tTask.hasCompactionTask()) {
      CompactionTask cTask = tTask.getCompactionTask();
      cts = cTask.getState();
      if (cts == CompactionTaskState.COMPACTION_START ||
              cts == CompactionTaskState.COMPACTION_ABORT_START ||
              cts == CompactionTaskState.COMPACTION_INIT ||
              (cts == CompactionTaskState.COMPACTION_FAIL &&
                       Compactor.isRetriableCompactionError(cTask.getStatus()))) {
        volId = cTask.getVolId();
        LOG.debug("adding volume to pending compaction task list, volumeId:{}, task state:{}",
                        volId, cts);
        tierGWHandler.addPendingTaskVolume(gatewayId, volId);
      }
    }
  }

  /**
   * A volume missing from the in-memory volume map is treated as deleted, and nothing is
   * restarted. Otherwise the offload/recall task is handled before compaction. The compaction
   * restart always runs afterwards, because the offload step catches every Throwable itself.
   */
  public void restartUnfinishedTaskLocked(int volId, boolean gwStartup) {
    VolumeInfoInMemory volInfo =
            this.cldbServer.getVolumeMap().getVolumeInfoInMemory(volId);
    if (volInfo == null) {
      LOG.info("Volume: {} is deleted, no unfinished non-volume delete task", volId);
      return;
    }
    restartUnfinishedORTaskLocked(volId, gwStartup);
    compactor.restartUnfinishedCompactionTaskLocked(volId, gwStartup);
  }

  /**
   * Reschedules the stored offload/recall task according to its state. ABORT_START restarts the
   * abort. END, FAIL and ABORT_END are treated as finished and skipped, except ABORT_END with
   * status 4, the value a revoke reset writes. Every other state, INIT, START and PAUSED included,
   * restarts the offload with the stored op and ignore flags.
   */
  void restartUnfinishedORTaskLocked(int volId, boolean gwStartup) {
    int status = 0;
    try {
      OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
      if (oTask == null) {
        return;
      }
      if (oTask.getState() == OffloadTaskState.OFFLOAD_ABORT_START) {
        LOG.info("reschedule volume abort for vol {}", volId);
        status = tierGWHandler.startVolumeAbortLocked(volId, null, null);
      } else if ((oTask.getState() == OffloadTaskState.OFFLOAD_END ||
              oTask.getState() == OffloadTaskState.OFFLOAD_FAIL ||
              oTask.getState() == OffloadTaskState.OFFLOAD_ABORT_END) &&
              (oTask.getState() != OffloadTaskState.OFFLOAD_ABORT_END ||
                           oTask.getStatus() != 4)) {
        // Worked cases: FAIL with status 2 returns here, and so does ABORT_END with status 2.
        // ABORT_END with status 4 fails the second clause and goes on to be rescheduled.
        return;
      } else {
        LOG.info("rescheduleVolumeOffload for vol {}", volId);
        OffloadTask task = oTask;
        // For a revoked abort, null is passed in place of the stored record; for every other
        // rescheduled state the stored record is passed along.
        if (oTask.getState() == OffloadTaskState.OFFLOAD_ABORT_END &&
                oTask.getStatus() == 4) {
          task = null;
        }
        // The op and both ignore flags always come from the stored task, even when the task itself
        // is passed as null.
        status = tierGWHandler.startVolumeOffloadLocked(volId, oTask.getOp(),
                        oTask.getIgnoreRule(), oTask.getIgnoreRecallExpiry(), true,
                        task, null);
        // On a failed reschedule, a FAIL record is written, so a later restart skips this task as
        // finished. An offload failure alarm with status 2 is also raised, except for volume
        // deletes.
        if (status != 0) {
          LOG.info("Failed to reschedule offload/recall for volId: {} status: {}",
              volId, status);
          // The failure record is built fresh, so it holds only volume id, gateway id, op, state and
          // status. Fields of the stored task, such as the ignore-rule flags passed above, are not
          // carried into it. Status 2 is the same value a non-revoke reset writes.
          OffloadTask.Builder fStatusTask = OffloadTask.newBuilder()
                                                  .setVolId(volId)
                                                  .setGatewayId(this.cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true).getGatewayId())
                                                  .setOp(oTask.getOp())
                                                  .setState(OffloadTaskState.OFFLOAD_FAIL)
                                                  .setStatus(2);
          tierGWHandler.updateOffloadStatusLocked(fStatusTask.build());
          // Volume deletes skip the alarm, but the FAIL record above has already been written.
          if (oTask.getOp() != VolumeTierOp.VOLUME_DELETE) {
            tierGWHandler.raiseOffloadFailureAlarm(volId, 2);
          }
        }
      }
    } catch (Throwable e) {
      // Every failure, including a failed write of the failure record, is only logged at info
      // level. The caller gets no indication, and the compaction restart that follows still runs.
      LOG.info("Exception while rescheduling offload task for volume {} Exception: {}", volId, e);
    }
  }

  /**
   * Logs every reset message at error level with a fixed prefix, including the messages that only
   * say nothing needed resetting.
   */
  void logAvMsg(int volId, String s) {
    LOG.error("AVM: TGH: volId: {} {}", volId, s);
  }

  /**
   * Decides whether a new offload/recall state may follow the stored one for the same volume. It
   * returns false to allow and true to reject, setting retStatus for the known combinations.
   * Checks apply in order: a missing old task allows only INIT, any VOLUME_DELETE request is
   * allowed, and a stored delete rejects every other op with 2. After that, a state table applies.
   * Example: a new ABORT_START over an old INIT is rejected with 11, while over an old START it is
   * allowed.
   */
  public static boolean isORConflictWithOR(OffloadTask oldORTask,
                                           OffloadTask newORTask,
                                           boolean isExternal,
                                           ConflictCheckStatus retStatus) {
    int status;
    OffloadTaskState newState = newORTask.getState();
    //Allow only Init task if no old task is there
    if (oldORTask == null) {
      switch (newState) {
        case OFFLOAD_INIT:
          return false;
        case OFFLOAD_START:
        case OFFLOAD_ABORT_START:
        case OFFLOAD_END:
        case OFFLOAD_FAIL:
        case OFFLOAD_ABORT_END:
        case OFFLOAD_PAUSED:
          status = 2;
          retStatus.setErrorStatus(status, "No Offload Job Running", "Offload State: " +
                                                                                  newState.name() + " Conflict since no old state");
          return true;
      }
    }

    VolumeTierOp newOp = newORTask.getOp();
    VolumeTierOp oldOp = oldORTask.getOp();
    OffloadTaskState oldState = oldORTask.getState();

    //check for volume deletes
    if (newOp == VolumeTierOp.VOLUME_DELETE &&
                        oldOp != VolumeTierOp.VOLUME_DELETE) {
      return false;
    }

    // Together with the check above, this accepts a delete request over any stored op and state.
    if (newOp == VolumeTierOp.VOLUME_DELETE) {
      return false;
    }

    // Once a delete is stored, any non-delete op is rejected with status 2, whatever the two
    // states are.
    if (oldOp == VolumeTierOp.VOLUME_DELETE &&
                        newOp != VolumeTierOp.VOLUME_DELETE) {
      status = 2;
      retStatus.setErrorStatus(status, "Volume Under Deletion",
                                      "New Offload Op: " + newOp.name() + " state: " + newState.name()
                                              + " Conflict with old Op: " + oldOp.name() + " old state: " + oldState.name());
      return true;
    }

    // The table is keyed first by the new state, then by the old one. Code 17 goes with messages
    // about a job or abort already in progress, 22 with an old state that has no matching job, and
    // 11 with aborting a job that has not started.
    switch (newState) {
      // A new INIT may follow INIT or any terminal state, but not START, ABORT_START or PAUSED.
      case OFFLOAD_INIT: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_END:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
            return false;
          case OFFLOAD_START:
          case OFFLOAD_ABORT_START:
          case OFFLOAD_PAUSED:
            status = 17;
            retStatus.setErrorStatus(status, "Offload job under progress",
                                            "Offload State: " + newState.name() + " Conflicts with existing offload state: " + oldState.name());
            return true;
        }
        break;
      }

      // START is accepted only after INIT or as a repeated START.
      case OFFLOAD_START: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_START:
            return false;
          case OFFLOAD_ABORT_START:
          case OFFLOAD_END:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
          case OFFLOAD_PAUSED:
            status = 22;
            retStatus.setErrorStatus(status, "No Offload job running",
                                            "Offload State: " + newState.name() + " Conflicts with existing offload state: " + oldState.name());
            return true;
        }
        break;
      }

      // An abort may target a started or a paused job; a second abort while one is in progress
      // gets 17.
      case OFFLOAD_ABORT_START: {
        switch (oldState) {
          case OFFLOAD_INIT:
            status = 11;
            retStatus.setErrorStatus(status, "Scheduled offload not started yet",
                                            "Offload State: " + newState.name() + " Conflicts with existing offload state: " + oldState.name());
            return true;
          case OFFLOAD_START:
          case OFFLOAD_PAUSED:
            return false;
          case OFFLOAD_ABORT_START:
            status = 17;
            retStatus.setErrorStatus(status, "Offload Abort already under progress",
                                            "Offload State: " + newState.name() + " Conflicts with existing offload state: " + oldState.name());
            return true;
          case OFFLOAD_END:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
            status = 22;
            retStatus.setErrorStatus(status, "No Offload Job Running",
                                            "Offload State: " + newState.name() + " Conflicts with existing offload state: " + oldState.name());
            return true;
        }
        break;
      }

      // ABORT_END normally has to follow ABORT_START; PAUSED is also accepted.
      case OFFLOAD_ABORT_END: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_START:
          case OFFLOAD_END:
          case OFFLOAD_ABORT_END:
            status = 22;
            retStatus.setErrorStatus(status, "Offload Abort not in progress",
                                            "Offload State: " + newState.name() + " Conflicts with existing offload state: " + oldState.name());
            return true;
          case OFFLOAD_ABORT_START:
            return false;
          // Example: an internal request (isExternal false) to move a FAIL task with a retriable
          // recorded status to ABORT_END is allowed. The same request from an external caller, or
          // with no status recorded, is rejected with 22. This is the only use of isExternal in
          // this method.
          case OFFLOAD_FAIL:
            //Allow it for internal requests if the failure is retriable
            if (!isExternal &&
                        oldORTask.hasStatus() &&
                        TierGatewayHandler.isRetriableOffloadError(oldORTask.getStatus())) {
              return false;
            }
            status = 22;
            retStatus.setErrorStatus(status, "Offload Abort not in progress",
                                            "Offload State: " + newState.name() + " Conflicts with existing offload state: " + oldState.name());
            return true;
          case OFFLOAD_PAUSED:
            return false;
        }
        break;
      }

      // END is accepted only after START or as a repeated END.
      case OFFLOAD_END: {
        switch (oldState) {
          case OFFLOAD_START:
          case OFFLOAD_END:
            return false;
          case OFFLOAD_INIT:
          case OFFLOAD_ABORT_START:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
          case OFFLOAD_PAUSED:
            status = 22;
            retStatus.setErrorStatus(status, "No Offload Job Running",
                                            "Offload State: " + newState.name() + " Conflicts with existing offload state: " + oldState.name());
            return true;
        }
        break;
      }

      // FAIL may be recorded after INIT, after START, or as a repeated FAIL.
      case OFFLOAD_FAIL: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_START:
          case OFFLOAD_FAIL:
            return false;
          case OFFLOAD_ABORT_START:
          case OFFLOAD_END:
          case OFFLOAD_ABORT_END:
          case OFFLOAD_PAUSED:
            status = 22;
            retStatus.setErrorStatus(status, "No Offload Job Running",
                                            "Offload State: " + newState.name() + " Conflicts with existing offload state: " + oldState.name());
            return true;
        }
        break;
      }

      // A pause request is rejected with 22 whatever the stored state is.
      case OFFLOAD_PAUSED: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_START:
          case OFFLOAD_ABORT_START:
          case OFFLOAD_END:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
          case OFFLOAD_PAUSED:
            status = 22;
            retStatus.setErrorStatus(status, "Offload Pause not supported yet",
                                            "Offload State: " + newState.name() + " Conflicts with existing offload state: " + oldState.name());
            return true;
        }
        break;
      }

      // A new state not named in the table is a conflict, and retStatus is left untouched. The
      // same happens at the final return when an inner switch matches no old state.
      default: {
        return true;
      }
    }

    return true;
  }

  /**
   * Checks a new offload/recall state against the volume's stored compaction task. The only
   * rejection is a new INIT while compaction is INIT, START, ABORT_START or PAUSED, reported with
   * 17. Every other listed combination, any delete request and a missing compaction task are
   * allowed; isExternal is not consulted.
   */
  public static boolean isORConflictWithCompaction(CompactionTask oldCompTask,
                                                   OffloadTask newORTask,
                                                   boolean isExternal,
                                                   ConflictCheckStatus retStatus) {
    int status;
    OffloadTaskState newState = newORTask.getState();
    //Allow everything if no old task is there
    if (oldCompTask == null) {
      switch (newState) {
        case OFFLOAD_INIT:
        case OFFLOAD_START:
        case OFFLOAD_ABORT_START:
        case OFFLOAD_END:
        case OFFLOAD_FAIL:
        case OFFLOAD_ABORT_END:
        case OFFLOAD_PAUSED:
          return false;
      }
    }

    // Delete requests are allowed before the stored compaction state is read.
    VolumeTierOp newOp = newORTask.getOp();

    //check for volume deletes
    if (newOp == VolumeTierOp.VOLUME_DELETE) {
      return false;
    }

    CompactionTaskState oldState = oldCompTask.getState();

    switch (newState) {
      case OFFLOAD_INIT: {
        switch (oldState) {
          case COMPACTION_INIT:
          case COMPACTION_START:
          case COMPACTION_ABORT_START:
          case COMPACTION_PAUSED:
            status = 17;
            retStatus.setErrorStatus(status, "Volume Compaction under progress",
                                            "Offload State: " + newState.name() + " Conflicts with existing compaction state: " + oldState.name());
            return true;
          case COMPACTION_FAIL:
          case COMPACTION_END:
          case COMPACTION_ABORT_END:
            return false;
        }
        break;
      }

      // Once an offload is past INIT, its later states do not conflict with any listed compaction
      // state.
      case OFFLOAD_START: {
        switch (oldState) {
          case COMPACTION_INIT:
          case COMPACTION_START:
          case COMPACTION_ABORT_START:
          case COMPACTION_FAIL:
          case COMPACTION_END:
          case COMPACTION_ABORT_END:
          case COMPACTION_PAUSED:
            return false;
        }
        break;
      }

      case OFFLOAD_ABORT_START: {
        switch (oldState) {
          case COMPACTION_INIT:
          case COMPACTION_START:
          case COMPACTION_ABORT_START:
          case COMPACTION_FAIL:
          case COMPACTION_END:
          case COMPACTION_ABORT_END:
          case COMPACTION_PAUSED:
            return false;
        }
        break;
      }

      case OFFLOAD_ABORT_END: {
        switch (oldState) {
          case COMPACTION_INIT:
          case COMPACTION_START:
          case COMPACTION_ABORT_START:
          case COMPACTION_FAIL:
          case COMPACTION_END:
          case COMPACTION_ABORT_END:
          case COMPACTION_PAUSED:
            return false;
        }
        break;
      }

      case OFFLOAD_END: {
        switch (oldState) {
          case COMPACTION_INIT:
          case COMPACTION_START:
          case COMPACTION_ABORT_START:
          case COMPACTION_FAIL:
          case COMPACTION_END:
          case COMPACTION_ABORT_END:
          case COMPACTION_PAUSED:
            return false;
        }
        break;
      }

      case OFFLOAD_FAIL: {
        switch (oldState) {
          case COMPACTION_INIT:
          case COMPACTION_START:
          case COMPACTION_ABORT_START:
          case COMPACTION_FAIL:
          case COMPACTION_END:
          case COMPACTION_ABORT_END:
          case COMPACTION_PAUSED:
            return false;
        }
        break;
      }

      case OFFLOAD_PAUSED: {
        switch (oldState) {
          case COMPACTION_INIT:
          case COMPACTION_START:
          case COMPACTION_ABORT_START:
          case COMPACTION_FAIL:
          case COMPACTION_END:
          case COMPACTION_ABORT_END:
          case COMPACTION_PAUSED:
            return false;
        }
        break;
      }

      // As in the other checks, an unlisted state is a conflict without retStatus being set.
      default: {
        return true;
      }
    }

    return true;
  }

  /**
   * Checks a new compaction state against the volume's stored offload/recall task. A stored volume
   * delete rejects every compaction state with 2. Otherwise the only rejection is a new compaction
   * INIT while the offload is INIT, START, ABORT_START or PAUSED, reported with 17. A missing
   * offload task allows all listed states; isExternal is not consulted. Example: compaction INIT
   * after offload END is allowed.
   */
  public static boolean isCompactionConflictWithOR(OffloadTask oldORTask,
                                                   CompactionTask newCompTask,
                                                   boolean isExternal,
                                                   ConflictCheckStatus retStatus) {
    int status;
    CompactionTaskState newState = newCompTask.getState();
    //Allow everything if no old task is there
    if (oldORTask == null) {
      switch (newState) {
        case COMPACTION_INIT:
        case COMPACTION_START:
        case COMPACTION_ABORT_START:
        case COMPACTION_FAIL:
        case COMPACTION_END:
        case COMPACTION_ABORT_END:
        case COMPACTION_PAUSED:
          return false;
      }
    }

    //check for volume deletes
    VolumeTierOp oldOp = oldORTask.getOp();
    // A stored delete blocks compaction outright, whereas in the offload-versus-compaction check a
    // delete on the new side is what gets through early.
    if (oldOp == VolumeTierOp.VOLUME_DELETE) {
      status = 2;
      retStatus.setErrorStatus(status, "Volume Under Deletion",
                                      "Conflict, Volume under deletion, can't allow compaction state: " + newState.name());
      return true;
    }

    OffloadTaskState oldState = oldORTask.getState();

    switch (newState) {
      case COMPACTION_INIT: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_START:
          case OFFLOAD_ABORT_START:
          case OFFLOAD_PAUSED:
            status = 17;
            retStatus.setErrorStatus(status, "Volume offload under progress",
                                            "Compaction State: " + newState.name() + " Conflicts with existing offload task state: " + oldState.name());
            return true;
          case OFFLOAD_END:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
            return false;
        }
        break;
      }

      // Compaction states after INIT do not conflict with any listed offload state.
      case COMPACTION_START: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_START:
          case OFFLOAD_ABORT_START:
          case OFFLOAD_END:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
          case OFFLOAD_PAUSED:
            return false;
        }
        break;
      }

      case COMPACTION_ABORT_START: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_START:
          case OFFLOAD_ABORT_START:
          case OFFLOAD_END:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
          case OFFLOAD_PAUSED:
            return false;
        }
        break;
      }

      case COMPACTION_ABORT_END: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_START:
          case OFFLOAD_ABORT_START:
          case OFFLOAD_END:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
          case OFFLOAD_PAUSED:
            return false;
        }
        break;
      }

      case COMPACTION_END: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_START:
          case OFFLOAD_ABORT_START:
          case OFFLOAD_END:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
          case OFFLOAD_PAUSED:
            return false;
        }
        break;
      }

      case COMPACTION_FAIL: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_START:
          case OFFLOAD_ABORT_START:
          case OFFLOAD_END:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
          case OFFLOAD_PAUSED:
            return false;
        }
        break;
      }

      case COMPACTION_PAUSED: {
        switch (oldState) {
          case OFFLOAD_INIT:
          case OFFLOAD_START:
          case OFFLOAD_ABORT_START:
          case OFFLOAD_END:
          case OFFLOAD_FAIL:
          case OFFLOAD_ABORT_END:
          case OFFLOAD_PAUSED:
            return false;
        }
        break;
      }

      default: {
        return true;
      }
    }

    return true;
  }

  /**
   * Compaction-versus-compaction counterpart of isORConflictWithOR, with the same transition table
   * and codes but no op checks. PAUSED differs: it is rejected with 22 before the old state is
   * examined.
   */
  public static boolean isCompactionConflictWithCompaction(CompactionTask oldCompTask,
                                                           CompactionTask newCompTask,
                                                           boolean isExternal,
                                                           ConflictCheckStatus retStatus) {
    int status;
    CompactionTaskState newState = newCompTask.getState();
    //Allow only Init task if no old task is there
    if (oldCompTask == null) {
      switch (newState) {
        case COMPACTION_INIT:
          return false;
        case COMPACTION_START:
        case COMPACTION_ABORT_START:
        case COMPACTION_FAIL:
        case COMPACTION_END:
        case COMPACTION_ABORT_END:
        case COMPACTION_PAUSED:
          status = 2;
          retStatus.setErrorStatus(status, "No Compaction Job Running",
                                          "Compaction State: " + newState.name() + " Conflict since no old state");
          return true;
      }
    }

    CompactionTaskState oldState = oldCompTask.getState();
    switch (newState) {
      case COMPACTION_INIT: {
        switch (oldState) {
          case COMPACTION_INIT:
          case COMPACTION_END:
          case COMPACTION_FAIL:
          case COMPACTION_ABORT_END:
            return false;
          case COMPACTION_START:
          case COMPACTION_ABORT_START:
          case COMPACTION_PAUSED:
            status = 17;
            retStatus.setErrorStatus(status, "Compaction job under progress",
                                            "Compaction State: " + newState.name() + " Conflicts with existing compaction task state: " +
                                                    oldState.name());
            return true;
        }
        break;
      }

      case COMPACTION_START: {
        switch (oldState) {
          case COMPACTION_INIT:
          case COMPACTION_START:
            return false;
          case COMPACTION_ABORT_START:
          case COMPACTION_END:
          case COMPACTION_FAIL:
          case COMPACTION_ABORT_END:
          case COMPACTION_PAUSED:
            status = 22;
            retStatus.setErrorStatus(status, "No Compactiion job running",
                                            "Compaction State: " + newState.name() + " Conflicts with existing compaction task state: " +
                                                    oldState.name());
            return true;
        }
        break;
      }

      case COMPACTION_ABORT_START: {
        switch (oldState) {
          case COMPACTION_INIT:
            status = 11;
            retStatus.setErrorStatus(status, "Scheduled compaction not started yet",
                                            "Compaction State: " + newState.name() + " Conflicts with existing compaction task state: " +
                                                    oldState.name());
            return true;
          case COMPACTION_START:
          case COMPACTION_PAUSED:
            return false;
          case COMPACTION_ABORT_START:
            status = 17;
            retStatus.setErrorStatus(status, "Compaction Abort already under progress",
                                            "Compaction State: " + newState.name() + " Conflicts with existing compaction task state: " +
                                                    oldState.name());
            return true;
          case COMPACTION_FAIL:
          case COMPACTION_END:
          case COMPACTION_ABORT_END:
            status = 22;
            retStatus.setErrorStatus(status, "No Compaction Job Running",
                                            "Compaction State: " + newState.name() + " Conflicts with existing compaction task state: " +
                                                    oldState.name());
            return true;
        }
        break;
      }

      case COMPACTION_ABORT_END: {
        switch (oldState) {
          case COMPACTION_INIT:
          case COMPACTION_START:
          case COMPACTION_END:
          case COMPACTION_ABORT_END:
            status = 22;
            retStatus.setErrorStatus(status, "Compaction Abort not in progress",
                                            "Compaction State: " + newState.name() + " Conflicts with existing compaction task state: " +
                                                    oldState.name());
            return true;
          case COMPACTION_ABORT_START:
            return false;
          // Same internal-retry exception as for offload: ABORT_END after FAIL is allowed when
          // isExternal is false and the recorded status is one the compactor treats as retriable.
          // Otherwise it is rejected with 22.
          case COMPACTION_FAIL:
            //Allow it for internal requests if the failure is retriable
            if (!isExternal &&
                        oldCompTask.hasStatus() &&
                        Compactor.isRetriableCompactionError(oldCompTask.getStatus())) {
              return false;
            }
            status = 22;
            retStatus.setErrorStatus(status, "Compaction Abort not in progress",
                                            "Compaction State: " + newState.name() + " Conflicts with existing compaction task state: " +
                                                    oldState.name());
            return true;
          case COMPACTION_PAUSED:
            return false;
        }
        break;
      }

      case COMPACTION_END: {
        switch (oldState) {
          case COMPACTION_START:
          case COMPACTION_END:
            return false;
          case COMPACTION_INIT:
          case COMPACTION_ABORT_START:
          case COMPACTION_FAIL:
          case COMPACTION_ABORT_END:
          case COMPACTION_PAUSED:
            status = 22;
            retStatus.setErrorStatus(status, "No Compaction Job Running",
                                            "Compaction State: " + newState.name() + " Conflicts with existing compaction task state: " +
                                                    oldState.name());
            return true;
        }
        break;
      }

      case COMPACTION_FAIL: {
        switch (oldState) {
          case COMPACTION_INIT:
          case COMPACTION_START:
          case COMPACTION_FAIL:
            return false;
          case COMPACTION_ABORT_START:
          case COMPACTION_END:
          case COMPACTION_ABORT_END:
          case COMPACTION_PAUSED:
            status = 22;
            retStatus.setErrorStatus(status, "No Compaction Job Running",
                                            "Compaction State: " + newState.name() + " Conflicts with existing compaction task state: " +
                                                    oldState.name());
            return true;
        }
        break;
      }

      // Rejected before the old state is examined, so retStatus is filled even when that state is
      // not one of the names listed here.
      case COMPACTION_PAUSED: {
        status = 22;
        retStatus.setErrorStatus(status, "Compaction Pause not supported yet",
                                        "Compaction State: " + newState.name() + " Conflicts with existing compaction task state: " +
                                                oldState.name());
        return true;
      }

      // An unlisted new state is a conflict without retStatus being set, as is an unmatched old
      // state that reaches the final return.
      default: {
        return true;
      }
    }

    return true;
  }

}

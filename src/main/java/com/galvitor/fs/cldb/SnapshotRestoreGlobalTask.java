/*
 * Drives cluster-level snapshot restore work by running one of two jobs on the snapshot restore
 * pool. One job walks every active volume whose restore is in progress, builds a
 * SnapshotRestoreVolumeTask for it, stores that task on the volume and schedules it. The other job
 * takes per-container restore statuses reported by fileservers and hands each one to the task
 * stored on its volume, so volumes without a stored task are skipped. Both static entry points
 * schedule with no delay, and the all-volumes job reschedules itself every ten seconds until the
 * server reports enough active fileservers with valid roles.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnapshotRestoreGlobalTask implements Callable<Status> {
    private static final Logger LOG = LogManager.getLogger(SnapshotRestoreGlobalTask.class);
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final ActiveVolumeMap volumeMap;
    private final CLDBServer cldbServer;
    private final SnapRestoreGlobalTaskType taskType;
    /**
     * Null for the all-volumes job; for a status update it holds the copied list built in
     * ScheduleCntrsStatusUpdate.
     */
    private final List<CLDBProto.FileserverSnapRestoreVolStatus> volCntrStatusList;

    /**
     * call() switches only on the first two constants; Max or any other value falls to the default
     * branch and is logged as an error.
     */
    public enum SnapRestoreGlobalTaskType {
        RunAllVolumeTasks(0),
        HbCntrsStatusUpdate(1),
        Max(2);

        private final int taskType;

        SnapRestoreGlobalTaskType(int taskType) {
            this.taskType = taskType;
        }

        int getTaskTypeValue() {
            return taskType;
        }
    }

    /**
     * Delay used when call() defers the all-volumes job because the fileserver check fails.
     */
    private static final int SnapshotRestoreGlobalTaskRetryInSecs = 10;

    public SnapshotRestoreGlobalTask(SnapRestoreGlobalTaskType taskType,
                                     List<CLDBProto.FileserverSnapRestoreVolStatus> volCntrStatusList) {
        // Both singletons are looked up once here and used for the task's whole life, including
        // any retries.
        this.cldbServer = CLDBServerHolder.getInstance();
        this.volumeMap = ActiveVolumeMap.getInstance();
        this.taskType = taskType;
        this.volCntrStatusList = volCntrStatusList;
    }

    public static void ScheduleAllVolumeTasks() {
        Status status = new Status();
        status.setErrno(0);

        SnapshotRestoreGlobalTask restoreGlobal =
                new SnapshotRestoreGlobalTask(SnapRestoreGlobalTaskType.RunAllVolumeTasks, null);
        CLDBServer cldbServer = CLDBServerHolder.getInstance();
        cldbServer.getSnapshotRestorePool().schedule(restoreGlobal, 0L, TimeUnit.SECONDS);
    }

    public static void ScheduleCntrsStatusUpdate(CLDBProto.FSSnapRestoreVolStatusList restoreVolStatusList) {
        // An empty report schedules nothing.
        if (restoreVolStatusList.getSnapRestoresList().size() == 0) {
            return;
        }

        Status status = new Status();
        status.setErrno(0);
        // The task iterates its own ArrayList rather than the message's list.
        List<CLDBProto.FileserverSnapRestoreVolStatus> volStatusList = new ArrayList<CLDBProto.FileserverSnapRestoreVolStatus>();
        volStatusList.addAll(restoreVolStatusList.getSnapRestoresList());
        SnapshotRestoreGlobalTask restoreGlobal =
                new SnapshotRestoreGlobalTask(SnapRestoreGlobalTaskType.HbCntrsStatusUpdate, volStatusList);
        CLDBServer cldbServer = CLDBServerHolder.getInstance();
        cldbServer.getSnapshotRestorePool().schedule(restoreGlobal, 0L, TimeUnit.SECONDS);
    }

    @Override
    public Status call() {
        Status status = new Status();
        status.setErrno(0);

        // Only the all-volumes job waits for fileservers; a status update runs at once. The same
        // instance is rescheduled, so a retry keeps its task type, and the returned status still
        // has errno 0.
        if (this.taskType == SnapRestoreGlobalTaskType.RunAllVolumeTasks) {
            if (!this.cldbServer.isActiveFileserversWithEnoughValidRoles()){
                // Re-try after few seconds
                this.cldbServer.getSnapshotRestorePool().schedule(this,
                        SnapshotRestoreGlobalTaskRetryInSecs, TimeUnit.SECONDS);
                return status;
            }
        }
        // Set before either job runs.
        CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.SnapshotRestore);
        switch(this.taskType) {
            case RunAllVolumeTasks:
                this.RunAllVolumeTasks();
                break;
            case HbCntrsStatusUpdate:
                this.RunCntrsStatusUpdate();
                break;
            default:
                LOG.error("Invalid snapRestoreGlobalTaskType");
        }
        return status;
    }

    private void RunAllVolumeTasks() {
        // The outer catch only covers failures outside the per-volume loop body, such as fetching
        // the volume IDs.
        try {
            // Pick all the volumes whose SnapshotRestore is in progress and
            // schedule a volume task for each of them
            List<Integer> volumeIds = volumeMap.getVolumeIds();
            for (Integer volId : volumeIds) {
                // The per-volume catch logs the failure and moves on, so one bad volume does not
                // stop the others from being re-queued.
                try {
                VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId.intValue());
                if(volInfo == null || false == volInfo.isSnapshotRestoreInProgress()) {
                    continue;
                }
                CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
                Common.SnapshotRestoreInfo srInfo = volProps.getSnapshotRestoreInfo();
                // If no snapshot info is found for the restore's snapshot ID, the next line
                // throws, the inner catch logs it, and the volume is skipped.
                CLDBProto.SnapshotInfo sInfo = volInfo.getSnapshotInfo(srInfo.getSnapshotId());
                SnapshotRestoreVolumeTask workItem = new SnapshotRestoreVolumeTask(volId, srInfo.getSnapshotId(),
                        sInfo.getSnapshotName(), sInfo.hasRestoreEligible() && sInfo.getRestoreEligible(),
                        volInfo.getNumAllContainers());
                // Stored on the volume before scheduling so that later status updates in
                // RunCntrsStatusUpdate can find the task.
                volInfo.setSnapshotRestoreVolumeTaskLocked(workItem);
                this.cldbServer.getSnapshotRestorePool().schedule(workItem, 0, TimeUnit.SECONDS);
                LOG.info("[SnapRestore] snapshot restore operation re-queued for volumeId: {} snapshotId: {}"
                        , volId, srInfo.getSnapshotId());
                } catch (Exception ex) {
                    LOG.error("[SnapRestore] failed to re-queue snapshot restore for volumeId: {}", volId, ex);
                }
            }
        }  catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void RunCntrsStatusUpdate() {
        ActiveVolumeMap volumesMap = ActiveVolumeMap.getInstance();
        for(CLDBProto.FileserverSnapRestoreVolStatus volStatus : this.volCntrStatusList) {
            int volId = volStatus.getVolumeId();
            VolumeInfoInMemory volInfo = volumesMap.getVolumeInfoInMemory(volId);
            // Skips reports with no container entries, and volumes that are unknown or no longer
            // restoring.
            if (volStatus.getCntrsCount() == 0 || volInfo == null || !volInfo.isSnapshotRestoreInProgress()) {
                continue;
            }
            SnapshotRestoreVolumeTask srVolumeTask = volInfo.getSnapshotRestoreVolumeTask();
            if (srVolumeTask == null) {
                continue;
            }
            // ACEs are passed on only when the report carries at least one ACE or any of the three
            // policy fields; an empty VolAces leaves the task's current value untouched.
            if (volStatus.hasVolAces() &&
                    (volStatus.getVolAces().getAcesList().size() > 0 ||
                            volStatus.getVolAces().hasCompositePolicyId() || volStatus.getVolAces().hasEnforceAces() ||
                            volStatus.getVolAces().hasEnforcePolicies())) {
                srVolumeTask.setSnapVolumeAces(volStatus.getVolAces());
            }
            List<CLDBProto.FileServerSnapRestoreCntrStatus> cntrStatusList = volStatus.getCntrsList();
            for (CLDBProto.FileServerSnapRestoreCntrStatus cntrStatus : cntrStatusList) {
                // Entries without a container ID cannot be matched, so only entries with a CID are
                // forwarded with their epoch and status.
                if (!cntrStatus.hasCid()) {
                    continue;
                }
                // Pass the container's status update on to the volume task
                srVolumeTask.HandleCntrStatusUpdate(cntrStatus.getCid(), cntrStatus.getSnapshotRestoreEpoch(),
                        cntrStatus.getStatus());
            }
        }
    }
}

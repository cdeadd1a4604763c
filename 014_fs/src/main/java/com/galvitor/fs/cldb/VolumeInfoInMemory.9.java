package com.galvitor.fs.cldb;

import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeInfoInMemory implements Filterable {
    private static final Logger LOG = LogManager
            .getLogger(VolumeInfoInMemory.class);

    private static final VolumeManager volumeManager = VolumeManager
            .getInstance();

    private boolean isStaleAssignment;
  
    private CLDBProto.VolumeTierStats volTierStats;
    private CLDBProto.VolumeProperties volumeProperties;
    private CLDBProto.TierTask tierTask;

    private final CLDBConfiguration conf;
    private final Table tableStore;
    private final ActiveVolumeMap activeVolumeMap;
    private SnapshotRestoreVolumeTask snapRestoreVolumeTask;

    private Security.Key encryptionKey;

    /*
     * True for the CLDB store volume, internal tier volumes and tier
     * backend volumes.
     */
    public boolean isSpecialVolumeForSnapshotRestore() {
        CLDBProto.VolumeProperties volProp = getVolumeProperties();
        if (volProp.getVolumeName().equals(
                Common.MapRClusterDefaults.getDefaultInstance().getCldbStoreName())
                || volProp.getVolumeName().startsWith("mapr.internal.tier")
                || (volProp.hasTierRelationships() &&
                    volProp.getTierRelationships().hasBackendVolumeType()) ) {
            return true;
        }

        return false;
    }

    public void setSnapshotRestoreVolumeTaskLocked(
            SnapshotRestoreVolumeTask srVolumeTask) {
        this.snapRestoreVolumeTask = srVolumeTask;
    }

    public SnapshotRestoreVolumeTask getSnapshotRestoreVolumeTask() {
        return this.snapRestoreVolumeTask;
    }

    public boolean addSnapshotRestoreInfo(int volumeId, int snapshotId,
            boolean needsGfsck, Status retStatus,
            SnapshotRestoreVolumeTask srVolumeTask) {
        // Cleared up front so that a true result always comes with errno 0; each refusal below
        // sets its own code and message.
        retStatus.setErrno(0);
        activeVolumeMap.volumesLock.lock(volumeId);
        // Taken before the try so that the finally block releases both locks on every return,
        // including the early error returns.
        Table.getInstance().purgeSnapshotLocks.lock(snapshotId);

        try {
            CLDBProto.VolumeProperties volProp = getVolumeProperties();
            if (volProp.getDeleteInProg()) {
                LOG.debug("[SnapRestore] Volume: {} is marked for delete",
                        volumeId);
                retStatus.setErrno(2);
                retStatus.setErrorMsg("volume is marked for delete");
                return false;
            }

            if (isSnapshotRestoreInProgress()) {
                retStatus.setErrno(17);
                retStatus.setErrorMsg("snapshot restore instance already "
                        + "running for given volume");
                return false;
            }

            // The mount check applies only when the configuration limits restores to unmounted
            // volumes.
            if (conf.allowSnapshotRestoreOnUnmountOnly() && volProp.getMounted()) {
                retStatus.setErrno(1);
                retStatus.setErrorMsg("volume is not unmounted");
                return false;
            }

            long currSREpoch = volProp.getSnapshotRestoreEpoch();
            long newSREpoch = ClusterEpochManager.getInstance()
                    .compareAndGet(currSREpoch);

            Common.SnapshotRestoreInfo.Builder srInfo = Common.SnapshotRestoreInfo
                    .newBuilder().setSnapshotId(snapshotId).setInProgress(true)
                    .setStatus(0);
            // The volume is made read-only for the whole restore and stamped with the new epoch;
            // MarkSnapshotRestoreDone clears the read-only flag again.
            CLDBProto.VolumeProperties newVolProps = CLDBProto.VolumeProperties
                    .newBuilder(volProp).setSnapshotRestoreInfo(srInfo.build())
                    .setNeedsGfsck(needsGfsck).setReadOnly(true)
                    .setSnapshotRestoreEpoch(newSREpoch).build();

            int status = tableStore.volumeUpdate(volumeId,
                    optimizeVolPropsForTable(newVolProps));
            // The in-memory properties change only after the table write returns 0, so memory
            // never runs ahead of the stored copy.
            if (status == 0) {
                setVolumeProperties(newVolProps);
            }

            Common.FSVolumeProperties fsVolProps = getFSVolumeProperties();
            // The properties message is queued only when FS properties exist for this volume.
            if (fsVolProps != null) {
                LOG.info("[SnapRestore] Volume: {} is marked for snapshot restore"
                        + ", Multicasting VOLUME_PROPERTIES message", volumeId);
                VolumeManager volumeManager = VolumeManager.getInstance();
                volumeManager.queueVolumePropertiesMessage(this);
            }
            setSnapshotRestoreVolumeTaskLocked(srVolumeTask);
        } catch (Exception e) {
            LOG.error("[SnapRestore] Exception in queuing command for volume: {}", volumeId);
            return false;
        } finally {
            activeVolumeMap.volumesLock.unlock(volumeId);
            Table.getInstance().purgeSnapshotLocks.unlock(snapshotId);
        }
        return true;
    }

    /*
     * Mark snapshotRestore done for volume (clears the in-progress flag and
     * the read-only state, and sends the new properties to FS).
     */
    public void MarkSnapshotRestoreDone(int volumeId) {
        activeVolumeMap.volumesLock.lock(volumeId);
        try {
            CLDBProto.VolumeProperties volProp = getVolumeProperties();
            // A volume being deleted is left untouched, with no log entry.
            if (volProp.getDeleteInProg())
                return;

            if (isSnapshotRestoreInProgress() == false) {
                LOG.error(
                        "[SnapRestore] Failed to mark status as operation is not running, volumeId: {}",
                        volumeId);
                return;
            }

            // Only the in-progress flag is cleared; the snapshot id and status from the start of
            // the restore are kept.
            Common.SnapshotRestoreInfo oldSRInfo = volProp
                    .getSnapshotRestoreInfo();
            Common.SnapshotRestoreInfo.Builder newSRInfo = Common.SnapshotRestoreInfo
                    .newBuilder(oldSRInfo).setInProgress(false);
            // we don't set error if any
            CLDBProto.VolumeProperties newVolProps = CLDBProto.VolumeProperties
                    .newBuilder(volProp).setSnapshotRestoreInfo(newSRInfo.build())
                    .setReadOnly(false).build();

            int status = tableStore.volumeUpdate(volumeId,
                    optimizeVolPropsForTable(newVolProps));
            if (status == 0) {
                setVolumeProperties(newVolProps);
            }

            Common.FSVolumeProperties fsVolProps = getFSVolumeProperties();
            if (fsVolProps != null) {
                LOG.info("[SnapRestore] volune: {} is done with snapshot restore, Multicasting VOLUME_PROPERTIES message",
                        volumeId);
                VolumeManager volumeManager = VolumeManager.getInstance();
                volumeManager.queueVolumePropertiesMessage(this);
            }
        } catch (Exception e) {
            LOG.error("[SnapRestore] Exception in queuing command for volume: {}", volumeId);
        } finally {
            activeVolumeMap.volumesLock.unlock(volumeId);
        }
    }

    public Security.Key getTierEncryptionKey() {
        if (volumeProperties.hasTierProps()
                && volumeProperties.getTierProps().hasTierEncryption()
                && volumeProperties.getTierProps().getTierEncryption()) {
            // The key is read from the table only on the first call and then cached in this
            // object.
            if (encryptionKey == null)
                encryptionKey = tableStore.getTierEncryptionKey(getVolumeId());
            // Each caller gets a newly built copy, so the cached key is never handed out directly.
            Security.Key copyKey = Security.Key.newBuilder(
                    encryptionKey).build();
            return copyKey;
        } else {
            // Null whenever tier encryption is not set on the volume.
            return null;
        }
    }

    public void setTierTask(CLDBProto.TierTask tierTask) {
        // Reads and writes of tierTask both lock this object.
        synchronized (this) {
            this.tierTask = tierTask;
        }
    }

    public CLDBProto.TierTask getTierTask() {
        CLDBProto.TierTask tTask = null ;
        synchronized (this) {
            tTask = this.tierTask ;
        }
        return tTask;
    }

    public void setTierStats(CLDBProto.VolumeTierStats volTierStats) {
        this.volTierStats = volTierStats;
    }

    public void setIsStaleAssignment() {
        this.isStaleAssignment = true;
    }

    public void resetIsStaleAssignment() {
        this.isStaleAssignment = false;
    }

    public boolean isAssignmentStaled() {
        return this.isStaleAssignment;
    }

    private class VolumeTieringInfo {
        private CLDBProto.RevokeSmOwner revokeSmOwner =
            CLDBProto.RevokeSmOwner.NoOwner;
        public CLDBProto.SuspendVolTieringTaskStates suspendVolAssignTaskState;
        /**
         * -1 marks that no suspend cookie has been assigned.
         */
        public long suspendTieringCookie = -1L;

        /**
         * Tiering counts as suspended only when a suspending owner is recorded and it is not
         * NoOwner; otherwise the state is Released.
         */
        VolumeTieringInfo(CLDBProto.VolumeProperties volProperties) {
            if (volProperties.hasTieringSuspendedBy() &&
                    volProperties.getTieringSuspendedBy() !=
                    CLDBProto.RevokeSmOwner.NoOwner)
                suspendVolAssignTaskState =
                    CLDBProto.SuspendVolTieringTaskStates.Suspended ;
            else
                suspendVolAssignTaskState =
                    CLDBProto.SuspendVolTieringTaskStates.Released ;
        }
    }
}

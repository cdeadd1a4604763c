/*
 * Runs one deferred purge on a cleanup pool thread: a volume, a snapshot, a storage pool or a
 * container group, chosen by the type code given at construction. call() first blocks, polling
 * once a minute, until this CLDB has been master for longer than the configured purge delay, and
 * then dispatches to the matching purge method. Volume and snapshot purges hold per-id purge locks
 * from the table store, and they take the id off its purge list only after every step has
 * completed. Key deletions across all instances share one static per-second budget through
 * throttleKeyDeletes. A volume purge submits a new snapshot-type executor for each snapshot it
 * marks for removal.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.MessageLite;
import com.galvitor.fs.cldb.alarms.AlarmInstanceManager;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.ec.ContainerGroupDB;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.tier.VolumeTierStatsStore;
import com.galvitor.fs.proto.Common;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PurgeExecutor implements Callable<MessageLite> {
    private static final Logger LOG = LogManager.getLogger(PurgeExecutor.class);

    /**
     * Volume, snapshot or container group id; it stays null when the storage pool constructor is
     * used.
     */
    private Integer id;
    private long spIdx;
    /**
     * One of the four type constants below; call() dispatches on it and only logs any other value.
     */
    private int type;
    public static final int VOLUME = 1;
    public static final int SNAPSHOT = 2;
    public static final int STORAGEPOOL = 3;
    public static final int CONTAINERGROUP = 4;
    /**
     * Guards s_curSec and s_numDeletesThisSec, which every executor shares, so the configured
     * delete rate is one global budget rather than one per thread.
     */
    private static final Object s_syncObject = new Object();
    private static final int MILLIS_IN_HOUR = 60 * 60 * 1000;
    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
    /**
     * Epoch second that s_numDeletesThisSec is counting keys for.
     */
    private static long s_curSec = 0;

    private static int s_numDeletesThisSec = 0;
    private final VolumeManager volumeManager;
    private final SnapshotProcessor snapshotProcessor;
    private final Containers containers;
    private final CLDBConfiguration conf;
    private final ActiveVolumeMap activeVolumesMap;
    private TierGatewayHandler tierGatewayHandler;
    private final CLDBMetrics metrics;

    /**
     * Used for volume, snapshot and container group purges. Callers pass an Integer object, as
     * purgeVolume does with Integer.valueOf, because a primitive int argument widens to long and
     * selects the storage pool constructor instead.
     */
    public PurgeExecutor(Integer id, int type) {
        this.id = id;
        this.type = type;
        containers = Containers.getInstance();
        volumeManager = VolumeManager.getInstance();
        snapshotProcessor = SnapshotProcessor.getInstance();
        conf = CLDBConfigurationHolder.getInstance();
        activeVolumesMap = ActiveVolumeMap.getInstance();
        tierGatewayHandler = TierGatewayHandler.getInstance();
        metrics = CLDBMetricsHolder.getInstance();
    }

    /**
     * Used only for STORAGEPOOL; id stays null.
     */
    public PurgeExecutor(long spIdx, int type) {
        this.spIdx = spIdx;
        this.type = type;
        containers = Containers.getInstance();
        volumeManager = VolumeManager.getInstance();
        snapshotProcessor = SnapshotProcessor.getInstance();
        conf = CLDBConfigurationHolder.getInstance();
        activeVolumesMap = ActiveVolumeMap.getInstance();
        tierGatewayHandler = TierGatewayHandler.getInstance();
        metrics = CLDBMetricsHolder.getInstance();
    }

    @Override
    public MessageLite call() {
        LOG.debug("[PurgeExecutor Thread Started] type: {} id: {}", type, id);

        // Marks this thread's local calls as coming from the purge executor; the finally block
        // below clears the mark.
        CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.PurgeExecutor);
        // With a configured delay of 1 hour this is 3,600,000 ms.
        long purgeStartDelayMillis = MILLIS_IN_HOUR * conf.getCldbPurgeDelayHours();
        long millisWhenBecameMaster = cldbServer.getBecomeMasterTime();
        long millisSinceBecameMaster = System.currentTimeMillis() - millisWhenBecameMaster;
        // A master time in the future, as after the clock is set back, counts as already past the
        // delay.
        if (millisSinceBecameMaster < 0) {
            millisSinceBecameMaster = purgeStartDelayMillis + 1;
        }

        // Loops while this node has no master time (zero) or has not yet been master past the
        // delay. Both values are re-read each minute, so a changed master time or delay setting
        // takes effect at the next check.
        while (millisWhenBecameMaster == 0 || millisSinceBecameMaster <= purgeStartDelayMillis) {
            try {
                Thread.sleep(1000*60);
            } catch (InterruptedException ignore) {
                ;
            }
            millisWhenBecameMaster = cldbServer.getBecomeMasterTime();
            millisSinceBecameMaster = System.currentTimeMillis() - millisWhenBecameMaster;
            if (millisSinceBecameMaster < 0) {
                millisSinceBecameMaster = purgeStartDelayMillis + 1;
            }
            purgeStartDelayMillis = MILLIS_IN_HOUR * conf.getCldbPurgeDelayHours();
        }

        try {
            LOG.debug("[Resuming PurgeExecutor After Required Wait Period] type: {} id: {}", type, id);

            // Every purge method returns null, so the result carries no status; progress shows
            // only in the purge lists and the table store. Each return still passes through the
            // finally block.
            switch(type) {
                case VOLUME:
                    return purgeVolume(id);
                case SNAPSHOT:
                    return purgeSnapshot(id);
                case  STORAGEPOOL:
                    return purgeStoragePool(spIdx);
                case CONTAINERGROUP:
                    return purgeContainerGroup(id);
                default:
                    LOG.error("PurgeExcecutor ignoring type: {} and id: {}", type, id);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            cldbServer.removeLocalhostCaller();
        }

        return null;
    }

    /**
     * Adds keysDeleted to the current second's count and returns how long the caller must sleep so
     * the count fits the configured rate. Example: at a rate of 1000/s, with 600 keys counted this
     * second and now 250 ms into it, 1000*600/1000 = 600 ms of budget is used, so the wait is 600
     * - 250 = 350 ms; at 700 ms into the second the wait would be 0.
     */
    static private long getWaitTime(int keysDeleted) {
        int deletionRate = CLDBConfigurationHolder.getInstance().cldbNumKeyDeletesPerSec();
        // A rate of zero turns throttling off and also keeps the division below from seeing zero.
        if (deletionRate == 0)
            return 0; // no throttling

        long timeMillis;
        synchronized(s_syncObject) {
            long now = System.currentTimeMillis();
            long thisSec = now/1000;
            long millisComplete = now % 1000;

            // The first call in a new second restarts the count at this call's keys, so the budget
            // resets every wall-clock second.
            if (thisSec == s_curSec) {
                s_numDeletesThisSec += keysDeleted;
            } else if (thisSec > s_curSec) {
                s_curSec = thisSec;
                s_numDeletesThisSec = keysDeleted;
            } else {
                // s_curSec > thisSec
                // system time was probably set back; restart the count
                s_curSec = thisSec;
                s_numDeletesThisSec = keysDeleted;
            }

            // Milliseconds of the current second that the counted keys may occupy at the
            // configured rate; the cast makes the product a long.
            timeMillis = (long) 1000*s_numDeletesThisSec / deletionRate;
            if (millisComplete > timeMillis)
                return 0;

            return timeMillis - millisComplete;
        }
    }

    /**
     * Blocks the caller for the wait from getWaitTime; purgeVolume calls it while holding the
     * volume purge lock, and an interrupt only cuts the sleep short.
     */
    static void throttleKeyDeletes(int keysDeleted) {
        long timeToSleep = getWaitTime(keysDeleted);
        if (timeToSleep == 0)
            return;
        try {
            Thread.sleep(timeToSleep);
        } catch (InterruptedException ignore) {;}
    }

    /**
     * Purges one volume under its purge lock in a fixed order: alarms, leftover backend
     * table-store entries, notes, EC deletion start, snapshots, container copies, active container
     * entries, EC container groups, tier cleanup and finally the volume record. Any failure
     * returns early, before tableStore.volumePurge runs.
     */
    private CLDBProto.VolumeProperties purgeVolume(Integer volId) {
        Table tableStore = Table.getInstance();
        ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();

        tableStore.purgeVolumeLocks.lock(volId);
        try {
            CLDBProto.VolumeProperties volProperties;
            boolean purgeFailed = false;

            volProperties = tableStore.volumePropertiesLookup(volId);
            // A missing record or one not flagged for deletion leaves nothing to purge, and the
            // purge list entry is not touched here.
            if (volProperties == null || !volProperties.getDeleteInProg()) {
                LOG.info("VolumePurge: Volume {} has already been purged.", volId);
                return null;
            }
            String volName = volProperties.getVolumeName();
            AlarmInstanceManager.getInstance().deleteAlarmsForEntityId(volId, Common.AlarmType.VOLUME_ALARM);
            // A cache volume waits while its frontend volume is still in the inactive tiered map.
            if (volumeManager.isCacheVolume(volProperties)) {
                int frontendVolId = volProperties.getTierRelationships().getFrontendVolumeId();
                if (volumeMap.getInactiveTieredVolumeInfoInMemory(frontendVolId) != null) {
                    LOG.info("VolumePurgeExecutor skipping for cache volume: {}" +
                             " because purge for mirror volume: {} is pending", volId, frontendVolId);
                    return null;
                }
            }
            LOG.info("Initializing VolumePurgeExecutor for volume {}", volProperties.getVolumeName());

            // EC store and cache volumes may still have table-store entries; these are removed
            // first, and a nonzero status stops this run.
            if ((volumeManager.isECStore(volProperties) || volumeManager.isCacheVolume(volProperties))
                                         && !tableStore.isVolumeRemoveCompleted(volProperties)) {
                LOG.info("Found backend volume :{} which was not deleted from table store", volProperties.getVolumeName());
                if (volumeManager.removeVolumeFromTableStore(volProperties) != 0) {
                    return null;
                }
            }
            tableStore.removeNotesForVolume(volId);
            if (volumeManager.isECStore(volProperties)) {
                if (ContainerGroupManager.getInstance().startEcStoreDeletion(volId) != 0) {
                    LOG.error("VolumePurgeExecutor could not send command to gw to revoke CGs for volume:{}", volId);
                    return null;
                }
            }

            /*
             * remove all snapshots for this volume.
             */
            List<CLDBProto.SnapshotInfo> snapshotInfos = SnapshotDB.getInstance().snapshotList(volId);
            // Each snapshot is marked for removal here, and its actual purge is handed to a new
            // SNAPSHOT executor on the cleanup pool, which waits out the same master delay. A
            // snapshot that cannot be marked sets purgeFailed, but the loop goes on so the rest
            // are still processed.
            for (CLDBProto.SnapshotInfo sInfo : snapshotInfos) {
                if (sInfo == null) {
                    continue;
                }

                LOG.debug("VolumePurge: Removing snapshot {}", sInfo.getSnapshotId());
                Status retStatus = new Status();
                // Takes the snapshot purge lock while this volume's purge lock is held, so the
                // lock order is volume first, then snapshot.
                CLDBProto.SnapshotInfo rInfo = snapshotRemoveInternal(volProperties, sInfo, retStatus);
                if (rInfo == null) {
                    LOG.warn("Could not mark Snapshot {} for deletion. Retval: {}",
                            sInfo.getSnapshotId(), retStatus.getErrno());
                    purgeFailed = true;
                    continue;
                }
                Callable<MessageLite> workItem = new PurgeExecutor(Integer.valueOf(sInfo.getSnapshotId()), SNAPSHOT);
                cldbServer.getCleanupPool().submit(workItem);
            }
            /*
             * remove all active, non-snap containers.
             */
            List<Integer> removedContainers = volumeMap.getVolumeContainerIds(volId);
            // Copy deletes are issued for every container of the volume; a failure is recorded and
            // the loop continues.
            for (Integer cid : removedContainers) {
                int status = containers.deleteContainerCopies(cid);
                if (status != 0) {
                    LOG.info("Could not remove container with id {}", cid);
                    purgeFailed = true;
                }
            }

            // keys kept per container in the store, plus one per replica
            int keysPerCid =
                    3 + volProperties.getReplicationPolicy().getNumReplicas();
            // A second pass removes each container from the active RW map, including those whose
            // copy deletion failed, and throttles per container. Example: with 3 replicas
            // keysPerCid is 6, so at 600 keys/s about 100 containers are removed per second.
            for (Integer cid : removedContainers) {
                int status = ActiveContainersMap.getInstance().removeRWContainer(cid);
                if (status != 0) {
                    purgeFailed = true;
                    continue;
                }

                throttleKeyDeletes(keysPerCid);
            }
            // Each container group of an EC volume is charged the same keysPerCid against the
            // delete budget.
            if (volumeManager.isECStore(volProperties)) {
                LOG.debug("Purging container groups for EC volume:{} id:{}", volName, volId);
                List<Integer> containerGroups = ContainerGroupDB.getInstance().getContainerGroupsIds(volId);
                for (Integer cgId : containerGroups) {
                    int status = ContainerGroupDB.getInstance().deleteContainerGroup(volId, cgId);
                    if (status != 0) {
                        LOG.error("PurgeTask for volume {} could not remove container group with id {}", volId, cgId);
                        purgeFailed = true;
                        continue;
                    }
                    throttleKeyDeletes(keysPerCid);
                }
            }
            // Any failure above stops the purge here, before tier cleanup and before the volume
            // record is purged.
            if (purgeFailed) {
                return null;
            }

            if (volumeManager.hasTier(volProperties)) {

                // Starts the tier volume delete and returns when the volume has an S3 tier or a
                // tier not yet deleted, its tier creation completed, and the tier delete has not
                // succeeded. The cleanup below runs only once one of these conditions no longer
                // holds.
                if ((volumeManager.hasS3Tier(volProperties) || !volumeManager.isTierDeleted(volProperties))
                      && !volumeManager.wasTierVolumeCreationIncomplete(volProperties)
                      && !(tierGatewayHandler.isTierVolumeDeleteSuccessful(volId))) {
                      startTierVolumeDelete(volId, volProperties);
                      return null;
                }
                // The purge also holds off while the tier gateway reports that a revoke is still
                // outstanding.
                if (tierGatewayHandler.shouldVolumeDeleteWaitForRevoke(volId)) {
                    LOG.debug("Tier volume waiting for revoke of volume:{} id:{}",
                            volName, volId);
                    return null;
                }
                tierGatewayHandler.sendDeleteTierVolPropsToGateway(volId);
                VolumeTierStatsStore.getInstance().removeVolumeTierStats(volId);
                tierGatewayHandler.removeVolumeDeleteTask(volId);
                volumeManager.removeConfigVolumeMapRefs(volProperties);
            }

            LOG.info("Volume delete successfully completed for volume:{} id:{}", volName, volId);
            // The record is purged and the volume dropped from the inactive map while the purge
            // lock is still held.
            tableStore.volumePurge(volProperties);
            volumeMap.removeFromInactiveMap(volId);

        } finally {
            tableStore.purgeVolumeLocks.unlock(volId);
        }

        // Reached only after a full purge, because each return above leaves the method right after
        // the finally block unlocks.
        volumeManager.removeFromPurgeList(volId);
        return null;
    }

    /**
     * Re-reads and removes one snapshot under its purge lock, with SnapshotDB filling retStatus.
     * It returns null when the snapshot is already gone or removal returned null, and purgeVolume
     * treats either as a failure. A pending size update is cancelled only when removal was
     * attempted.
     */
    private CLDBProto.SnapshotInfo snapshotRemoveInternal(
            CLDBProto.VolumeProperties volProps, CLDBProto.SnapshotInfo sInfo, Status retStatus) {
        int snapshotId = sInfo.getSnapshotId();

        Table.getInstance().purgeSnapshotLocks.lock(snapshotId);
        try {
            /*
             * Must check the sInfo after taking lock, could have already been removed.
             */
             sInfo = SnapshotDB.getInstance().getSnapshotInfo(snapshotId, true);
             if (sInfo != null) {
                 sInfo = SnapshotDB.getInstance().snapshotRemove(volProps, sInfo, retStatus);
                 SnapshotSizeProcessor.getInstance().cancelSizeUpdate(snapshotId);
             }
        } finally {
            Table.getInstance().purgeSnapshotLocks.unlock(snapshotId);
        }
        return sInfo;
    }

    /**
     * Deletes one snapshot under its purge lock: it may ask file servers to drop its containers,
     * then removes its snapcid keys and finally its info record. Attempts are always counted.
     * Success is counted both when the snapshot is already gone and when deletion completes, but a
     * failure removing snapcids returns without counting success.
     */
    private CLDBProto.SnapshotInfo purgeSnapshot(Integer snapshotId) {
        Table tableStore = Table.getInstance();

        metrics.numSnapPurgeAttempted.inc();

        tableStore.purgeSnapshotLocks.lock(snapshotId);
        try {
            CLDBProto.SnapshotInfo sInfo = SnapshotDB.getInstance().getSnapshotInfo(snapshotId, false);
            if (sInfo == null || !sInfo.getDeleteInProg()) {
                LOG.debug("[purgeSnapshot] Snapshot {} has already been purged.", snapshotId);
                metrics.numSnapPurgeSuccessful.inc();
                return null;
            }

            Integer rwVolumeId = sInfo.getRwVolumeId();
            if (activeVolumesMap.getVolumeInfoInMemory(rwVolumeId) != null) {
                /*
                 * Attempt deleteContainerCopies on snap containers only if the volume is available.
                 * If the volume is not available (on any node), the snapshots will anyways be deleted
                 * once the volume is purged.
                 */
                 sendSnapcidDeleteCommands(snapshotId);
            }

            // The snapcid keys must go before the info record; if they cannot be removed, the info
            // record is kept and the id stays on the purge list.
            if (SnapshotDB.getInstance().deleteAllSnapcids(snapshotId) != 0) {
                return null;
            }

            LOG.debug("[purgeSnapshot] Removed snapcids of Snapshot {} from KvStore", snapshotId);

            SnapshotDB.getInstance().deleteSnapshotInfo(sInfo);
            metrics.numSnapPurgeSuccessful.inc();
        } finally {
            tableStore.purgeSnapshotLocks.unlock(snapshotId);
        }
        // Runs after the lock is released, and only when deletion completed.
        snapshotProcessor.removeFromPurgeList(snapshotId);
        LOG.info("[purgeSnapshot] Deleted snapshot with Id: {}", snapshotId);
        return null;
    }

    /**
     * Only volumes with tier offload enabled get a tier delete, and a delete that is already
     * queued is not started again; the start status is only logged.
     */
    private void startTierVolumeDelete(int volId, CLDBProto.VolumeProperties volProps) {
      if (!volProps.getIsTierOffloadEnable()) {
        return;
      }
      boolean isQueued = tierGatewayHandler.isTierVolumeDeleteQueued(volId);
      if (isQueued) {
        LOG.debug("Tier volume delete already queued for volume: {}", volId);
        return;
      }
      int status = tierGatewayHandler.startVolumeDelete(volId);
      if (status == 0) {
        LOG.debug("Tier volume delete successfully started for volume: {}", volId);
      } else {
        LOG.debug("Tier volume delete couldn't be started for volume: {}", volId);
      }
    }


    /**
     * Queues a delete on the file servers for each snap container of the snapshot that still has
     * container info; snapcids without info are skipped.
     */
    private void sendSnapcidDeleteCommands(Integer snapshotId) {
        List<Integer> snapCids =
            SnapshotDB.getInstance().getSnapcidsList(snapshotId);
        for (Integer snapCid : snapCids) {
            CLDBProto.ContainerInfo cInfo = SnapshotDB.getInstance().snapshotContainerLookup(snapCid);
            if (cInfo == null) {
                continue;
            }
            containers.deleteContainerCopies(cInfo);
        }

        LOG.debug("[purgeSnapshot] Queued commands to file servers to delete containers. " +
                  "snapshotId: {}", snapshotId);
    }

    /**
     * Removes the storage pool's container map keys, then its SP info record.
     */
    private MessageLite purgeStoragePool(long spIdx) {
        Table tableStore = Table.getInstance();
        tableStore.deleteContainerMapKeysInSp(spIdx);
        tableStore.removeSPInfo(spIdx, true);
        LOG.info("Finished purging the SP with index {}" , spIdx);
        return null;
    }

    /**
     * Status 0 and 2 count as a completed purge, and 16 as a non-empty group that is skipped; in
     * these three cases the id leaves the purge list, while any other status leaves it there.
     */
    private MessageLite purgeContainerGroup(Integer cgId) {
        int status = ContainerGroupManager.getInstance().deleteContainerGroup(cgId, true);
        if (status == 0 || status == 2) {
            LOG.info("Successfully purged the invalid CG {}", cgId);
            ContainerGroupManager.getInstance().removeFromPurgeList(cgId);
        } else if (status == 16) {
            LOG.warn("skipping deletion of non-empty invalid CG {}", cgId);
            ContainerGroupManager.getInstance().removeFromPurgeList(cgId);
        }
        return null;
    }
}

/*
 * Applies a file server's container size report to in-memory volume state, then decides whether
 * quota messages must be queued. processSizeUpdate builds a ContainerSizeInfoBuilder for each
 * reported container and hands it to updateSpaceUsage, which adds the touched volume ids and AE
 * ids to two sets shared across the whole report. After every container is handled,
 * checkAESpaceUsage runs first and removes from the volume set each volume it already queued a
 * properties message for, so checkVolumeSpaceUsage skips it. Size updates run under the
 * per-container lock, and message queuing runs under the per-volume lock.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContainerHandler {
    private static final Logger LOG = LogManager.getLogger(ContainerHandler.class);
    
    private final ActiveVolumeMap volumeMap;
    private final CLDBConfiguration conf;
    private final ActiveContainersMap containersMap;
    private final AeMap aeMap;
    private final ContainerCommandsQueue cntrCmdsQueue;
    private final VolumeManager volumeManager;

    /**
     * Private so that s_instance, built once when the class loads, is the only instance; all
     * collaborators are fetched from their singletons here and kept for the life of the process.
     */
    private ContainerHandler() {
        this.volumeMap = cldbServer.getVolumeMap();
        this.conf = CLDBConfigurationHolder.getInstance();
        this.containersMap = ActiveContainersMap.getInstance();
        this.aeMap = cldbServer.getAeMap();
        this.cntrCmdsQueue = ContainerCmdsQueue.getInstance();
        this.volumeManager = VolumeManager.getInstance();
    }
    
    private static ContainerHandler s_instance = new ContainerHandler();
    
    public static ContainerHandler getInstance() {
        return s_instance;
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor reads the volume and AE maps from it.
     */
    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();

    /**
     *
     * @return null if all messages were processed. If any messages were skipped,
     * a list of cids will be returned to the caller.
     */
    public List<Common.ContainerIdentity> processSizeUpdate(
            List<CLDBProto.FileServerActiveContainerReportRequest.ActiveContainersOnStoragePool> containers,
            FileServer fs)
            throws Exception {
        // Filled by updateSpaceUsage across every storage pool in the report; a set keeps each id
        // once, so a volume with many reported containers gets one quota check.
        HashSet<Integer> volumeIds = new HashSet<>();
        HashSet<Integer> aeIds = new HashSet<>();
        // One timestamp is taken for the whole report, so every container updated from it gets the
        // same mtime.
        long currentTime = System.currentTimeMillis();
        
        // Stays null until the first skipped container, which is what lets the method return null
        // when nothing was skipped.
        List<Common.ContainerIdentity> skippedCids = null;

        ContainerSizeInfoBuilder newSzB;
        for (CLDBProto.FileServerActiveContainerReportRequest.ActiveContainersOnStoragePool spContainer : containers) {
            String spid = spContainer.getSpId();
            for (CLDBProto.FileServerActiveContainerReportRequest.Container container : spContainer.getContainersList()) {
                int cid = container.getContainer().getCid();

                newSzB = new ContainerSizeInfoBuilder(cid,
                        container.getVolumeId());
                newSzB.setContainerOwnedSizeMB(container.getContainerSizeMB())
                        .setContainerSharedSizeMB(
                                container.getContainerSharedMB())
                        .setContainerLogicalSizeMB(
                                container.getContainerLogicalMB())
                        .setContainerChainSizeMB(
                                container.getContainerChainSizeMB())
                        .setNumInumUsed(container.getNumInumUsed())
                        .setChainDataSizeMB(container.getChainDataSizeMB())
                        .setChainOffloadedSizeMB(
                                container.getChainOffloadedSizeMB())
                        .setChainPurgedSizeMB(container.getChainPurgedSizeMB())
                        .setSnapshotsOwnedSize(
                                container.getSnapshotsOwnedSizeMB())
                        .setNumFile(container.getNumFile())
                        .setNumDir(container.getNumDir())
                        .setNumFidMap(container.getNumFidMap())
                        .setNumTable(container.getNumTable())
                        .setNumS3Bucket(container.getNumS3Bucket());
                // Only a false result adds to the skipped list; unknown volumes, unknown
                // containers and reports from a non-master all return true and are not handed
                // back.
                if (updateSpaceUsage(newSzB, currentTime, spid, fs,
                        volumeIds, aeIds) == false) {
                    // container was skipped - need to pass back client's version of
                    // the container
                    Common.ContainerIdentity.Builder b = Common.ContainerIdentity.newBuilder(
                            container.getContainer());
                    // The identity handed back is the one the client sent, minus its storage-pool
                    // id.
                    b.clearSpId();
                    if (skippedCids == null) {
                        skippedCids = new ArrayList<>();
                    }
                    skippedCids.add(b.build());
                }
            }
        }

        // Must run before checkVolumeSpaceUsage, because it removes from volumeIds the volumes it
        // has already queued a message for.
        checkAESpaceUsage(aeIds, volumeIds);
        checkVolumeSpaceUsage(volumeIds);
        
        return skippedCids;
    }

    /**
     * Returns false only when the container is not the KvStore container and this CLDB is not
     * read-write master; every other path returns true, whether or not any state changed.
     */
    private boolean updateSpaceUsage(ContainerSizeInfoBuilder newSzB,
            long mtime, String spid, FileServer fs, HashSet<Integer> volumeIds,
            HashSet<Integer> aeIds) {
        final int cid = newSzB.getCid();
        final int volId = newSzB.getVolId();

        // The KvStore container is still accepted when the master is not read-write; any other
        // container is skipped and returned to the caller.
        if (!this.isKvStoreContainer(cid) && !conf.isMasterReadWrite()) {
            return false;
        }

        VolumeInfoInMemory v = this.volumeMap.getVolumeInfoInMemory(volId);

        if (v == null) {
            return true;
        }
        
        // check the most basic thing - is the reporting node the master of this container.
        // If not, the sender is not the master of this container.
        CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
        if (cInfo == null) {
            return true;
        } else if (cInfo.getMServer().getServerId() != fs.getFileServerId()) {
            LOG.warn("[Size update from Non-Master - Queuing Invalid Message] ACR CID: {} Reporting Node: {} Master: {}", cid, fs.printable(),
                    Containers.printOneIpAddress(cInfo.getMServer()));
            cntrCmdsQueue.addFileServerWorkUnit(spid,
                    ContainerUtils.makeFileServerCommandInValidContainer(cid, spid));
            return true;
        }

        // Added only after the master check passes, so quota checks cover only volumes that
        // actually got a size update.
        volumeIds.add(volId);

        lockContainer(cid);
        try {

            // special case for KvStore - need to update the volume metadata
            if (this.isKvStoreContainer(cid)) {
                // KvStore sizes are written straight into the volume named by the configured
                // KvStore volume id, not through updateContainerSize. The early return still runs
                // the finally block and releases the lock, but the AE id is not recorded.
                VolumeInfoInMemory cldbV = volumeMap.getVolumeInfoInMemory(conf.getKvStoreVID());
                if (cldbV != null) {
                    cldbV.setOwned(newSzB.getContainerOwnedSizeMB());
                    cldbV.setShared(newSzB.getContainerSharedSizeMB());
                    cldbV.setLogicalUsed(newSzB.getContainerLogicalSizeMB());
                    cldbV.setCldbVolSnapshotsOwnedSize(newSzB.getSnapshotsOwnedSize());
                }
                return true;
            }

            LOG.debug("[FCR] ContainerSizeUpdate: Container ID: {} Volume ID: {} {}", cid, volId, newSzB);
            
            // The storage-pool id comes from the master entry in the container map, not from the
            // spid of the report.
            String spId = cInfo.getMServer().getSpInfo().getSpId();
            
            v.updateContainerSize(newSzB, spId, fs.getFileServerId(), mtime);
        } finally {
            unlockContainer(cid);
        }
        // Reached only for non-KvStore containers whose volume was updated; adding the AE id makes
        // checkAESpaceUsage look at it.
        aeIds.add(v.getAeId());
        return true;
    }
    
    /**
     * Each AE keeps a pair of sent flags, so a message goes out only when its quota state changes.
     * Example: first report finds the quota full, so full=false becomes true and messages are
     * queued; the next full report sees full=true and skips; a later free report clears full,
     * finds empty=false, sets it and queues once more.
     */
    private void checkAESpaceUsage(HashSet<Integer> aeIds, HashSet<Integer> volumeIds)
            throws Exception {
        for (Integer aeId : aeIds) {
            AeMap.AeInfoInMemory ae = aeMap.getAeInfoInMemory(aeId);
            if (ae == null) {
                continue;
            }
            
            // status 122 means the quota is full
            int status = aeMap.checkAEQuota(ae);
            if (status == 122) {
                ae.quotaEmptyMessageSent.set(false);
                if (ae.quotaFullMessageSent.get()) {
                    continue;
                }
                ae.quotaFullMessageSent.set(true);
            } else {
                ae.quotaFullMessageSent.set(false);
                if (ae.quotaEmptyMessageSent.get()) {
                    continue;
                }
                ae.quotaEmptyMessageSent.set(true);

            }

            // A change in AE quota state is pushed to every volume in that AE that is still in the
            // volume map, not only to the volumes in this report.
            for (Integer qVolId : ae.getVolumeIds()) {
                VolumeInfoInMemory qVolInfo = volumeMap.getVolumeInfoInMemory(qVolId);
                if (qVolInfo == null) {
                    continue;
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[AE quota {}. Sending quota message] VID: {} AE: {}", status == 122 ? "full" : "free", qVolId, Util.aeKeyToString(ae.getAeProperties().getAeKey()));
                }
                boolean queued = false;
                // The file server list is read before the volume lock is taken; the lock covers
                // only the queuing call.
                List<Long> fileServers = volumeManager.getFileServersForVolume(qVolInfo);
                volumeMap.volumesLock.lock(qVolId);
                try {
                    queued = volumeManager.queueVolumePropertiesMessage(qVolInfo, fileServers);
                }
                finally {
                    volumeMap.volumesLock.unlock(qVolId);
                }
                
                // Removing a queued volume from the shared set keeps checkVolumeSpaceUsage from
                // sending that volume a second properties message for the same report.
                if (queued) {
                    volumeIds.remove(qVolId);
                }
            }
        }
    }

    /**
     * Works like checkAESpaceUsage but per volume, with the sent flags kept on the volume; only
     * volumes still left in the set after the AE pass are visited.
     */
    private void checkVolumeSpaceUsage(HashSet<Integer> volumeIds)
            throws Exception {
        for (Integer volumeId : volumeIds) {
            VolumeInfoInMemory qVolInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            if (qVolInfo == null) {
                continue;
            }
            
            // A volume whose AE is not in the AE map is skipped before its quota is checked.
            AeMap.AeInfoInMemory aeInfo = aeMap.getAeInfoInMemory(qVolInfo.getVolumeProperties().getVolumeAe());
            if (aeInfo == null) {
                continue;
            }
            
            // Per the AE check above, 122 means the quota is full; any other status is treated as
            // free.
            int status = volumeMap.checkVolumeQuota(qVolInfo);
            if (status == 122) {
                qVolInfo.setQuotaEmptyMessageSent(false);
                if (qVolInfo.getQuotaFullMessageSent()) {
                    continue;
                }
                qVolInfo.setQuotaFullMessageSent(true);
            } else {
                qVolInfo.setQuotaFullMessageSent(false);
                if (qVolInfo.getQuotaEmptyMessageSent()) {
                    continue;
                }
                qVolInfo.setQuotaEmptyMessageSent(true);
            }

            LOG.debug("[FCR] : VID: {} Volume Quota {}. Sending quota message.", qVolInfo.getVolumeProperties().getVolumeId(),
                    (status == 122)? "full" : "free");
            boolean queued = false;
            List<Long> fileServers = volumeManager.getFileServersForVolume(qVolInfo);
            volumeMap.volumesLock.lock(volumeId);
            try {
                queued = volumeManager.queueVolumePropertiesMessage(qVolInfo, fileServers);
            }
            finally {
                volumeMap.volumesLock.unlock(volumeId);
            }
        }
    }

    /**
     * Delegates to the container map, so the lock is shared with every other user of that map for
     * the same cid.
     */
    private void lockContainer(int containerId) {
        containersMap.lockContainer(containerId);
    }

    private void unlockContainer(int containerId) {
        containersMap.unlockContainer(containerId);
    }
    
    /**
     * The KvStore cid is read from configuration on each call rather than from the conf field.
     */
    private boolean isKvStoreContainer(int containerId) {
        return (containerId == CLDBConfigurationHolder.getInstance().getKvStoreCID());
    }
}

/*
 * Tracks container replicas that storage pools report but the CLDB has no place for, and deletes
 * them only after a configured waiting period. deleteUnknownContainer marks a replica on first
 * sight. A later call past the wait drops it from tracking and queues a delete, unless
 * isReplicaUsed finds the container, volume or snapshot still claims it. acceptUnknownContainer
 * and cleanupUnknownContainerOnSPs drop tracking for individual replicas, and a container's entry
 * is removed once it tracks no replica. Every change to trackContainerMap is made while holding
 * that map's monitor.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * UnknownContainersStore keeps track of replicas of containers which the CLDB
 * doesn't know about.
 */
public class UnknownContainersStore {
    public static final Logger LOG = LogManager.getLogger(UnknownContainersStore.class);
    /**
     * Maps container id to its per-storage-pool marks; guarded by synchronizing on the map itself.
     */
    private final HashMap<Integer, TrackContainerInMemory> trackContainerMap = new HashMap<Integer, TrackContainerInMemory>();
    private final Topology topology = Topology.getInstance();
    private final ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
    private final ActiveContainersMap containersMap = ActiveContainersMap.getInstance();
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final Containers containers = Containers.getInstance();
    private final StoragePoolManager spManager = StoragePoolManager.getInstance();

    public UnknownContainersStore() {
    }
    
    /**
     * An empty list returns at once. Example: with spIds {sp1}, a container tracked on sp1 and sp2
     * keeps only sp2, and one tracked only on sp1 loses its entry.
     */
    public void cleanupUnknownContainerOnSPs(List<String> spIds) {
        if (spIds.size() == 0) {
            return;
        }
        Set<String> spSet = new HashSet<String>(spIds);
        List<String> removeableSps = new ArrayList<String>();
        synchronized(trackContainerMap) {
            Iterator<Map.Entry<Integer, TrackContainerInMemory>> iter = trackContainerMap.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<Integer, TrackContainerInMemory> entry = iter.next();
                // The list is reused for each container, so it is cleared before collecting that
                // container's matches.
                removeableSps.clear();
                Integer cid = entry.getKey();
                TrackContainerInMemory cidInMem = entry.getValue();
                for(TrackContainerInMemory.PerStoragePoolInfo pspInfo : cidInMem.spList) {
                    if (spSet.contains(pspInfo.spid)) {
                        removeableSps.add(pspInfo.spid);
                    }
                }
                if (LOG.isDebugEnabled() && removeableSps.size() > 0) {
                    LOG.debug("cleanupUnknownContainerOnSPs: cleaned cid:{} on SPs:{}", cid, removeableSps);
                }
                // Removals run after the scan of spList has ended rather than inside it.
                for(String spid : removeableSps) {
                    cidInMem.removeReplica(spid);
                }
                if (cidInMem.isEmpty()) {
                    // Removing through the iterator keeps the walk over entrySet valid.
                    iter.remove();
                    LOG.debug("cleanupUnknownContainerOnSPs: Removing entry for cid {} from trackContainerMap", cid);
                }
            }
        }
    }
    
    /***
     * Compute the number of unknown containers heart beating across all the SPs.
     * NOTE: This method is just informational, it is not guaranteed to return
     * the exact number of unknown containers on a SP.
     */
    public int computeNumUnknownContainers() {
        // numSp counts every tracked replica entry and numUnknown only those whose storage pool is
        // heartbeating; only the latter is returned.
        int numUnknown = 0;
        int numSp = 0;
        synchronized(trackContainerMap) {
            for(TrackContainerInMemory cin : trackContainerMap.values()) {
                for(TrackContainerInMemory.PerStoragePoolInfo pspInfo : cin.spList) {
                    numSp++;
                   if (spManager.isStoragePoolHeartbeating(pspInfo.spid)) {
                       numUnknown++;
                   }
                }
            }
        }
        LOG.debug("computeNumUnknownContainers: Total SPs: {} Heartbeating SPs: {}",
                  numSp, numUnknown);
        return numUnknown;
    }
    public int size() {
        return trackContainerMap.size();
    }
    
    /**
     * Returns without tracking anything when fsId names no known file server. A replica stays
     * tracked and undeleted until a call arrives at least the configured number of hours after its
     * first mark.
     */
    public void deleteUnknownContainer(int cid, int volid, String spid, long fsId,
                                       boolean removeWorkUnits, String ctx) {
        int waitTimeInHours = conf.getWaitTimeForContainerDeleteInHours();
        long currentTime = System.currentTimeMillis();
        long markedForRemovalTime;
        FileServer fs = topology.getFileServerFromId(fsId);
        if (fs == null) {
            return;
        }

        synchronized (trackContainerMap) {
            TrackContainerInMemory cidInMem = 
                trackContainerMap.get(cid);
            if (cidInMem == null) {
                cidInMem = new TrackContainerInMemory(cid);
                trackContainerMap.put(cid, cidInMem);
            }
            
            // A mark time of 0 means this storage pool's copy has not been marked yet, so this
            // call records now as its mark.
            markedForRemovalTime = cidInMem.getMarkedForRemovalTime(spid);
            if (markedForRemovalTime == 0) {
                String msg = "";
                if (ctx != null) {
                    msg = ", Ctx: " + ctx;
                }

                LOG.info("deleteUnknownContainer: delaying delete of container {} on {} in volume/snapshot {} by {} hours{}",
                          cid, fs.printable(), volid, waitTimeInHours, msg);
                cidInMem.markCopyForRemoval(spid, currentTime);
                markedForRemovalTime = currentTime;
            }

            // Example: a 24 hour wait is 86,400,000 ms, so a copy marked at time T is skipped by
            // calls before T + 86,400,000 ms; with a wait of 0 the first call goes straight on to
            // deletion.
            long waitForTime = ((long) waitTimeInHours)*60*60*1000;
            if (markedForRemovalTime + waitForTime > currentTime) {
                return; //didn't wait long enough
            }
            // we are deleting copy now, so remove the copy from replica list
            cidInMem.removeReplica(spid);

            if (cidInMem.isEmpty()) {
                //we have deleted all the replicas of this container,
                //so remove the mapping
                trackContainerMap.remove(cid);
            }
        }
        // The usage check runs outside the lock and after the replica has left tracking, so a copy
        // found in use is neither deleted nor tracked any more.
        if (isReplicaUsed(cid, volid, spid)) {
            LOG.info("deleteUnknownContainer: not deleting container {} on {} because the copy is being used now.",
                      cid, fs.printable());
            return;
        }
            
        LOG.info("deleteUnknownContainer: waited for {} hours before deleting copy of container {} on {}",
                  waitTimeInHours, cid, fs.printable());
        // The delete is only queued here; removeWorkUnits is passed through unchanged.
        containers.queueDeleteContainerCmd(cid, spid, removeWorkUnits);
    }

    /**
     * For a known container, a copy counts as used if spid is in its AServers, IServers or
     * UServers list. For an unknown one the owner decides: with volid 0, any size record counts as
     * use; for an RW container the volume properties, otherwise the snapshot info, count as use
     * while they exist, with a warning if not being deleted. Anything else is unused.
     */
    private boolean isReplicaUsed(int cid, int volid, String spid) {
        CLDBProto.ContainerInfo cInfo = containersMap.containerLookupWithoutLocations(cid);
        if (cInfo == null) {
            if (volid == 0) {
                CLDBProto.ContainerSizeInfo csinfo = containersMap.containerSizeInfoLookup(cid);
                if (csinfo != null) {
                    LOG.warn("Container {} does not have location information, but has size information", cid);
                    return true;
                }
                return false;
            }

            if (Containers.isRWContainer(cid)) {
                CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(volid);
                if (volProps != null) {
                    if (!volProps.getDeleteInProg()) {
                        LOG.warn("Volume {}, with volume id {} not marked for delete for unknown container {}",
                                 volProps.getVolumeName(), volid, cid);
                    }
                    return true;
                }

            } else {
                CLDBProto.SnapshotInfo sInfo = SnapshotDB.getInstance().getSnapshotInfo(volid, true);
                if (sInfo != null) {
                    if (!sInfo.getDeleteInProg()) {
                        LOG.warn("Snapshot {}, with snapshot id {} not marked for delete for unknown container {}",
                                 sInfo.getSnapshotName(), volid, cid);
                    }
                    return true;
                }
            }
            return false;
        }
        if (ContainerMacros.indexInList(spid, cInfo.getAServersList()) != -1) {
            return true;
        }
        if (ContainerMacros.indexInList(spid, cInfo.getIServersList()) != -1) {
            return true;
        }
        if (ContainerMacros.indexInList(spid, cInfo.getUServersList()) != -1) {
            return true;
        }
        return false;
    }
    
    /**
     * Stops tracking the copy on spid so its pending mark no longer counts; untracked containers
     * are ignored and an emptied entry is removed.
     */
    public void acceptUnknownContainer(int cid, String spid) {
        synchronized(trackContainerMap) {
            TrackContainerInMemory cidInMem = trackContainerMap.get(cid);
            if (cidInMem == null) {
                return;
            }
            cidInMem.removeReplica(spid);
            if (cidInMem.isEmpty()) {
                trackContainerMap.remove(cid);
            }
        }
    }
}

/*
 * Holds, for one server identity, the volumes that still have a pending command, split into three
 * maps keyed by volume id: recently updated, recently accessed and inactive. pickVolWithPendingCmd
 * drains them in that priority order and removes what it returns, while the addVolumes overloads
 * put volumes in. Every public method is synchronized on the queue, so the maps are only touched
 * under that lock. Adding a volume id already in a map replaces its entry rather than queueing it
 * twice.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PendingVolPropsQueue {
    private final static Logger LOG =                      LogManager.getLogger(PendingVolPropsQueue.class);
    private ActiveVolumeMap volumeMap;
    HashMap<Integer, VolumeInfoInMemory> recentlyUpdatedVols;
    HashMap<Integer, VolumeInfoInMemory> recentlyAccessedVols;
    HashMap<Integer, VolumeInfoInMemory> inactiveVols;
    /**
     * Ids of the volumes named by the cluster defaults for the CLDB store and the cluster root,
     * looked up once at construction; these are never placed in inactiveVols.
     */
    Set<Integer> raQualifiedVols;
    private CLDBConfiguration conf;
    String serverIdentity;

    public PendingVolPropsQueue(String serverIdentity) {
        this.serverIdentity = serverIdentity;
        this.volumeMap = CLDBServerHolder.getInstance().getVolumeMap();
        this.recentlyUpdatedVols = new HashMap<Integer, VolumeInfoInMemory>();
        this.recentlyAccessedVols = new HashMap<Integer, VolumeInfoInMemory>();
        this.inactiveVols= new HashMap<Integer, VolumeInfoInMemory>();
        this.raQualifiedVols = new HashSet<Integer>();
        this.conf = CLDBConfigurationHolder.getInstance();
        populateRAQualifiedVols();
    }

    private void populateRAQualifiedVols() {
        // A result of -1 is treated as not found and left out of the set.
        int volId = volumeMap.getVolumeIdFromName(Common.MapRClusterDefaults.getDefaultInstance().getCldbStoreName());
        if(volId != -1) {
            raQualifiedVols.add(volId);
        }

        volId = volumeMap.getVolumeIdFromName(Common.MapRClusterDefaults.getDefaultInstance().getClusterRootName());
        if(volId != -1) {
            raQualifiedVols.add(volId);
        }
    }

    private boolean isRAQualifiedVol(VolumeInfoInMemory vInfo) {
        return raQualifiedVols.contains(vInfo.getVolumeId());
    }

    /**
     * Returns null, not an empty list, when nothing is pending or count is not positive. Example:
     * count 5 with 2 updated, 4 accessed and 3 inactive takes both updated, then 3 accessed (5 -
     * 2), then none of the inactive (5 - 5), leaving 1 accessed and 3 inactive queued.
     */
    public synchronized ArrayList<VolumeInfoInMemory> pickVolWithPendingCmd(int count) {
        if(!isAnyVolWithPendingCmd() || count <= 0) {
            return null;
        }

        ArrayList<VolumeInfoInMemory> outVols = new ArrayList<VolumeInfoInMemory>(
                Math.min(count,getVolWithPendingCmdCount()));
        int addedCount = pickVolWithPendingCmd(recentlyUpdatedVols, count, outVols);
        addedCount += pickVolWithPendingCmd(recentlyAccessedVols,count-addedCount,outVols);
        pickVolWithPendingCmd(inactiveVols,count-addedCount,outVols);

        return outVols;
    }

    /**
     * Moves up to count entries from fromMap into outVols in HashMap iteration order, removing
     * each through the iterator so a picked volume leaves the queue; returns how many were moved.
     */
    private int pickVolWithPendingCmd(HashMap<Integer, VolumeInfoInMemory> fromMap, int count, ArrayList<VolumeInfoInMemory> outVols){
        int totalAdded = 0;
        if(count <= 0 || fromMap.isEmpty()) {
            return 0;
        }
        Iterator<Map.Entry<Integer, VolumeInfoInMemory>> itr = fromMap.entrySet().iterator();
        while(itr.hasNext() && count > 0) {
            Map.Entry<Integer, VolumeInfoInMemory> pendingVol = itr.next();
            itr.remove();
            outVols.add(pendingVol.getValue());
            --count;
            ++totalAdded;
        }
        return totalAdded;
    }

    /**
     * A volume goes to inactiveVols only when this is not a requeue, it is not a protected volume,
     * and its atime is at least the configured number of minutes old. Example: with a threshold of
     * 10 minutes (600000 ms), a volume last accessed exactly 600000 ms ago lands in inactive
     * because the test uses <=, while a requeued one always goes to recently accessed.
     */
    public synchronized void addVolumes(Collection<VolumeInfoInMemory> volInfos, boolean requeue) {
        if(volInfos == null || volInfos.isEmpty()) {
            return;
        }
        // The long literals make the minutes-to-milliseconds multiplication use long arithmetic.
        long recentlyAccessedAtimeThrMin = conf.atimeThrForRecentlyAccessedMin() * 60L * 1000L;
        long curTime  = System.currentTimeMillis();
        Iterator<VolumeInfoInMemory> itr = volInfos.iterator();

        while(itr.hasNext()) {
            VolumeInfoInMemory volInfo = itr.next();
            if(!requeue && volInfo.getAtime() + recentlyAccessedAtimeThrMin <= curTime && !isRAQualifiedVol(volInfo)) {
                inactiveVols.put(volInfo.getVolumeId(),volInfo);
                LOG.debug("For fs : {} volume: {} volumeName: {} is added to infrequently accessed map",serverIdentity, volInfo.getVolumeId(), volInfo.getVolumeName());
            } else {
                recentlyAccessedVols.put(volInfo.getVolumeId(), volInfo);
                LOG.debug("For fs : {} volume: {} volumeName: {} is added to recently accessed map requeue: {}",serverIdentity, volInfo.getVolumeId(), volInfo.getVolumeName(), requeue);
            }
        }
    }

    /**
     * A single volume goes to the highest-priority tier, recentlyUpdatedVols, whatever its atime.
     */
    public synchronized void addVolumes(VolumeInfoInMemory volInfo) {
        if(volInfo == null) {
            return;
        }
        recentlyUpdatedVols.put(volInfo.getVolumeId(), volInfo);
        LOG.debug("For fs : {} specific volume: {} volumeName: {} is added to recently updated map",serverIdentity, volInfo.getVolumeId(), volInfo.getVolumeName());
    }

    /**
     * Empties the three pending maps; raQualifiedVols is kept.
     */
    public synchronized void clearAllVols() {
        recentlyUpdatedVols.clear();
        recentlyAccessedVols.clear();
        inactiveVols.clear();
    }

    public synchronized int getVolWithPendingCmdCount() {
        return recentlyUpdatedVols.size() + recentlyAccessedVols.size() + inactiveVols.size();
    }

    public synchronized boolean isAnyVolWithPendingCmd() {
        return !recentlyUpdatedVols.isEmpty() || !recentlyAccessedVols.isEmpty() || !inactiveVols.isEmpty();
    }
};

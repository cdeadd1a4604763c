package com.galvitor.fs.cldb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/* class to track in memory per container information.
 * This object can best be viewed as a container specific memory structure
 * having per storagepool fields.
 * Note, cid is kept for debugging purpose only.
 */
public class TrackContainerInMemory {
    /**
     * One entry per storage pool holding a replica. A markedForDeleteTime of 0 means not marked.
     */
    class PerStoragePoolInfo {
        String spid;        /* each container replica is present in a separate storage pool */
        long markedForDeleteTime; // marked for deletion time

        PerStoragePoolInfo(String spid) {
            this.spid = spid;
            this.markedForDeleteTime = 0;
        }
    }

    List<PerStoragePoolInfo> spList;
    int cid;

    public TrackContainerInMemory(int cid) {
        this.cid = cid;
        spList = new ArrayList<PerStoragePoolInfo>();
    }

    /**
     * Linear scan that returns the first entry whose spid equals the given one, or null.
     */
    private PerStoragePoolInfo getStoragePoolInfo(String spid) {
        Iterator<PerStoragePoolInfo> iter = spList.iterator();
        PerStoragePoolInfo spInfo;

        while (iter.hasNext()) {
            spInfo = iter.next();
            if (spInfo.spid.equals(spid)) {
                return spInfo;
            }
        }

        return null;
    }

    /**
     * Adds an entry if none exists, so marking also records a replica in that pool.
     */
    public void markCopyForRemoval(String spid, long t) {
        PerStoragePoolInfo spInfo = getStoragePoolInfo(spid);
        if (spInfo == null) {
            spInfo = new PerStoragePoolInfo(spid);
            spList.add(spInfo);
        }
        spInfo.markedForDeleteTime = t;
    }

    /**
     * Also creates a missing entry, returning 0. After this call, hasReplica(spid) is true and
     * isEmpty() is false.
     */
    public long getMarkedForRemovalTime(String spid) {
        PerStoragePoolInfo spInfo = getStoragePoolInfo(spid);
        if (spInfo == null) {
            spInfo = new PerStoragePoolInfo(spid);
            spList.add(spInfo);
        }
        return spInfo.markedForDeleteTime;
    }

    /**
     * Removing an unknown spid does nothing.
     */
    public void removeReplica(String spid) {
        PerStoragePoolInfo spInfo = getStoragePoolInfo(spid);
        if (spInfo != null) {
            spList.remove(spInfo);
        }
    }

    public boolean hasReplica(String spid) {
        PerStoragePoolInfo spInfo = getStoragePoolInfo(spid);
        return (spInfo != null);
    }

    public boolean isEmpty() {
        return spList.isEmpty();
    }
}

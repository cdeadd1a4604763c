package com.galvitor.fs.cldb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Lock-guarded Queue of SnapshotIds + List of SubSnapshotIds
class FsSnapcidQueues {
    private static final int MAX_CIDS_FOR_SIZE_UPDATE = 32;
    /**
     * Insertion order makes the earliest-added snapshot's cids go out first. Every access holds
     * lock.
     */
    private Map<Integer, List<Integer>> waitingCids = new LinkedHashMap<Integer, List<Integer>>();
    private final Lock lock = new ReentrantLock();
    
    public FsSnapcidQueues() {
        
    }
    
    /**
     * Duplicates are kept, and ArrayList.add always returns true.
     */
    boolean add(Integer snapshotId, Integer snapCid) {
        lock.lock();
        try {
            List<Integer> snapcidsList = waitingCids.get(snapshotId);
            if(snapcidsList == null) {
                snapcidsList = new ArrayList<Integer>();
                waitingCids.put(snapshotId, snapcidsList);
            }
            return snapcidsList.add(snapCid);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Takes up to numSnapcids cids (32 when null) from the head. A fully drained snapshot is
     * removed; a partly drained one keeps its remaining cids. Example: A:[1,2,3], B:[4,5] with
     * limit 4 returns [1,2,3,4], removes A and leaves B:[5]. A limit of zero or less returns an
     * empty list.
     */
    List<Integer> getPendingSnapcidsForSizeUpdate(Integer numSnapcids){
        if(numSnapcids == null)
            numSnapcids = MAX_CIDS_FOR_SIZE_UPDATE;
        
        // tryLock keeps callers from blocking. Null here, like null for an empty map, means try
        // again later.
        if(!lock.tryLock()) {
            // another thread is updating the queue
            // return null
            return null;
        }
        try {
            if (waitingCids.isEmpty()) {
                return null;
            }
            List<Integer> pendingSnapcids = new ArrayList<Integer>(); 
            // to remove a snapshotId in iterator
            Iterator<Integer> snapshotIdsIter = waitingCids.keySet().iterator();  
            while(numSnapcids > 0 && snapshotIdsIter.hasNext()) {
                List<Integer> snapcids = waitingCids.get(snapshotIdsIter.next());
                if(snapcids == null) {
                    // something wrong in queue, move to next snapshotId in queue
                    snapshotIdsIter.remove();
                    continue;
                }
                if(snapcids.size() <= numSnapcids) {
                    // a snapshot has less number of trackable subsnapshots than available capcity to send
                    pendingSnapcids.addAll(snapcids);
                    numSnapcids -= snapcids.size();
                    // move to next
                    snapshotIdsIter.remove();
                } else {
                    // in the list > numsnapcids to send
                    List<Integer> snapcidListToBeSent = snapcids.subList(0, numSnapcids);
                    pendingSnapcids.addAll(snapcidListToBeSent);
                    // Clearing the subList view removes the sent cids from the stored list.
                    snapcidListToBeSent.clear();
                    numSnapcids = 0;
                }
            }
            return pendingSnapcids;
        } finally {
            lock.unlock();
        }
    }
    
    /*
     * remove the list of subsnapshots from list of trackable ones   
     */
    public List<Integer> cancelSizeUpdate(Integer snapshotId){
        lock.lock();
        try {
            return waitingCids.remove(snapshotId);
        } finally {
            lock.unlock();
        }
    }
}

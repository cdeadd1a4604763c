/*
 * Holds the storage pools of one utilization bucket, identified by id, whose percent range
 * [lowerBound, upperBound) is set separately. Pools are added and removed under the object's lock.
 * Queries count, or filter by usage, the pools whose last heartbeat is valid.
 */
package com.galvitor.fs.cldb.topology;

import java.util.ArrayList;
import java.util.List;

public class DiskFullness {

    private int id;
    private int lowerBound;
    private int upperBound;
    private List<StoragePool> spList;

    DiskFullness(int id) {
        this.id = id;
        spList = new ArrayList<StoragePool>();
    }

    public int id() {
        return id;
    }

    public String toString() {
        return "Percentage Utilization: [" + lowerBound + ", " + upperBound + ")";
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    public synchronized void add(StoragePool sp) {
        spList.add(sp);
    }

    public synchronized boolean remove(StoragePool sp) {
        return spList.remove(sp);
    }

    /**
     * Counts only pools whose lastHeartBeatInvalid is false; the scan holds the lock so add and
     * remove cannot change the list mid-loop.
     */
    public int getNumActiveStoragePools() {
        int numSps = 0;
        synchronized (this) {
            for (StoragePool sp : spList) {
                if (!sp.lastHeartBeatInvalid())
                    numSps++;
            }
        }
        return numSps;
    }

    /**
     * Get the list of storage pools that are over a given Utilization.
     *
     * @param threshold minimum disk used percentage; 0 returns all storage pools
     *
     */
    public synchronized List<StoragePool> getStoragePools(int threshold) {
        // A bucket whose upper bound is at or below the threshold cannot hold a qualifying pool,
        // so it returns empty early. Threshold 100 is exempt: a bucket [90,100) still scans for
        // pools at 100. Threshold 0 returns every pool, including ones whose heartbeat is invalid.
        List<StoragePool> _splist = new ArrayList<StoragePool>();

        // Return empty list if threshold is greater than the storage util in this bucket.
        if (upperBound <= threshold && threshold != 100)
            return _splist;

        if (threshold == 0) {
            _splist.addAll(spList);
        } else {
            for (StoragePool sp : spList) {
                if (!sp.lastHeartBeatInvalid() &&
                        sp.getDiskUsedPercentage() >= threshold)
                    _splist.add(sp);
            }
        }
        return _splist;
    }

    /**
     * Hands out the internal list without copying and without taking the lock.
     */
    List<StoragePool> getSpList() {
        return spList;
    }
}

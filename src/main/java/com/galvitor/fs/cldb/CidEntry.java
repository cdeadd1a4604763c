/*
 * Mutable record of a contiguous run of container IDs with a generation, covering startCid through
 * startCid + numCids - 1.
 */
package com.galvitor.fs.cldb;

/**
 * Represents a range of cids
 */
public class CidEntry {
    int startCid;
    int numCids;
    int generation;

    @Override
    public String toString() {
        return startCid + ":" + getLastCid() + "(" + numCids + ")." + generation;
    }

    /**
     * Inclusive end of the run; an empty run gives startCid - 1.
     */
    int getLastCid() {
        return startCid + numCids - 1;
    }

    CidEntry() {
    }

    CidEntry(int startCid, int numCids, int generationId) {
        this.startCid = startCid;
        this.numCids = numCids;
        this.generation = generationId;
    }

    CidEntry(CidEntry entry) {
        this.startCid = entry.startCid;
        this.numCids = entry.numCids;
        this.generation = entry.generation;
    }

    /**
     * Takes num IDs off the front; popping more than remain clamps the count to zero but still
     * moves startCid by the full num, e.g. 10:14(5) popped by 7 becomes start 17, count 0.
     */
    void popCids(int num) {
        startCid += num;
        numCids -= num;
        if (numCids < 0) {
            numCids = 0;
        }
    }
}

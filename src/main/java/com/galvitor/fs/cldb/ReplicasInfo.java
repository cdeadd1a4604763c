/*
 * Scan results: lowest epoch, and resync and out-of-topology flags.
 */
package com.galvitor.fs.cldb;

class ReplicasInfo {
    int minEpoch;
    boolean hasNodeInResync;
    boolean hasCopyOutOfTopology;

    public ReplicasInfo(int minEpoch) {
        this.minEpoch = minEpoch;
    }
}

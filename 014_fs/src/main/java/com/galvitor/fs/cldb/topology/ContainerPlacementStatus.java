package com.galvitor.fs.cldb.topology;

/**
 * Status of the container placement attempt
 */
public class ContainerPlacementStatus {
    /**
     * True if there were no nodes in the given location
     */
    public boolean noNodes = false;

    /**
     * noNodes starts false. The default policy only ever sets it to true, so reuse one instance
     * per attempt.
     */
    public ContainerPlacementStatus() {
    }
}

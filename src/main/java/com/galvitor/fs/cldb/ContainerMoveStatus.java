/*
 * Mutable flags for a container move, all false when created.
 */
package com.galvitor.fs.cldb;

public class ContainerMoveStatus {
    public boolean inProgress;
    public boolean blockUpdates;
    public boolean success;

    public ContainerMoveStatus() {
        inProgress = false;
        blockUpdates = false;
        success = false;
    }
}

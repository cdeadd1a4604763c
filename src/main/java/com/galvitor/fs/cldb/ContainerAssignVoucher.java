package com.galvitor.fs.cldb;

/**
 * Mutable totals in MB. Both counters start at zero.
 */
public class ContainerAssignVoucher {
    public int activeSizeMB; // active container space
    public int inactiveSizeMB; // inactive container space

    public ContainerAssignVoucher() {
        activeSizeMB = 0;
        this.inactiveSizeMB = 0;
    }
}

package com.galvitor.fs.cldb.replication;

/* The in memory representation of a CopyContainerReplica WorkItem
 */
class CopyContainerReplica {
    /**
     * Holds only the destination; the source is given by resyncSrcFsid.
     */
    int sizeMB;
    long    toFsid;
    String  toSpid;
    // Fsid of the source server to resync from.
    long    resyncSrcFsid;
}

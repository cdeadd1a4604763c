package com.galvitor.fs.cldb.balancers;

/* The in memory representation of a MoveContainerWork Item
 */
public class MoveContainerWorkItem {
    int    cid;
    // The currently assumed size of the container.
    int    sizeMB;
    long   fromFsid;
    long   toFsid;
    String fromSpid;
    String toSpid;
    boolean updatesBlocked;
    long    updatesBlockedSince;
    // Fsid of the source server to resync from.
    long   resyncSrcFsid;

    /**
     * Arguments pair each spid with its fsid, the from side before the to side.
     */
    MoveContainerWorkItem(int cid, int sizeMB,
                      String fromSpid, long fromFsid,
                      String toSpid, long toFsid,
                      long resyncSrcFsid) {
        this.cid                = cid;
        this.sizeMB             = sizeMB;
        this.fromSpid           = fromSpid;
        this.fromFsid           = fromFsid;
        this.toSpid             = toSpid;
        this.toFsid             = toFsid;
        // A new item never starts blocked, and updatesBlockedSince stays 0 until a block is
        // recorded.
        this.updatesBlocked     = false;
        this.updatesBlockedSince= 0L;
        this.resyncSrcFsid      = resyncSrcFsid;
    }
}

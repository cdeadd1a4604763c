/*
 * Caches one container's decoded info together with the time it was filled, so a slave CLDB can
 * tell when the entry has outlived its refresh window. fillCache decodes the raw bytes and
 * converts them through RWContainerDB, and isValid compares the fill time with
 * SLAVE_CONTAINERINFO_REFRESH_MSECS.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

class ContainerInfoEntry {
    private CLDBProto.ContainerInfo cInfo;
    private int cid;
    /**
     * Zero until fillCache runs, so an unfilled entry is reported stale by isValid once now is
     * past 60000 ms.
     */
    private long addedTime = 0;
    private CLDBProto.ContainerInfo staticContainerInfo = null;

    // For containers on slave cldb, refresh the containers location info every 60 seconds
    public static final int SLAVE_CONTAINERINFO_REFRESH_MSECS = 1000*60;

    ContainerInfoEntry(int cid) {
        this.cid = cid;
        cInfo = null;
    }

    /**
     * Any exception during parsing or conversion is swallowed and leaves cInfo null, yet addedTime
     * is still set, so the null result counts as valid until the refresh window ends.
     */
    void fillCache(byte[] cntrData, long now) {
        cInfo = null;
        try {
            cInfo = CLDBProto.ContainerInfo.parseFrom(cntrData);
            cInfo = RWContainerDB.getInstance().convertContainerInfo(cInfo, cid, false);
        } catch (Exception ex) {
        }
        addedTime = now;
    }

    CLDBProto.ContainerInfo getProperties() {
        return cInfo;
    }

    boolean isValid(long now) {
        // Inclusive bound: filled at 1000 ms, the entry is valid for now up to 61000 and stale
        // from 61001.
        return addedTime + SLAVE_CONTAINERINFO_REFRESH_MSECS >= now;
    }

    CLDBProto.ContainerInfo getStaticContainerInfo() {
        return this.staticContainerInfo;
    }

    void setStaticContainerInfo(CLDBProto.ContainerInfo staticContainerInfo) {
        this.staticContainerInfo = staticContainerInfo;
    }

    long getAddedTime() {
        return this.addedTime;
    }
}

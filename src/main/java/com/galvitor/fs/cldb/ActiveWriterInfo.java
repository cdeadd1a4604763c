/*
 * Identifies a writer by file-server address, volume and container type, and counts its
 * container-assign calls over a current and a previous window. Callers add to the current window
 * and roll it into the previous one with clearContainerAssign.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerType;

public class ActiveWriterInfo {
    public IpAddr fsIpAddr;
    public long fsid;
    public int volid;
    public int cntrType;    // ContainerType
    public int numContainerAssignCalls;
    public int numContainerAssignCallsPrev; // previous number of calls
    public ActiveWriterInfo(IpAddr fsIp, int volid, ContainerType cntrType) {
        this.fsIpAddr = fsIp;
        // fsid is the address's hashCode, or 0 when there is no address, so equal addresses give
        // equal fsids.
        this.fsid = (fsIp == null) ? 0 : fsIp.hashCode();
        this.volid = volid;
        this.cntrType = cntrType.getNumber();
        this.numContainerAssignCalls = 0;
        this.numContainerAssignCallsPrev = 0;
    }
    /**
     * The count covers both windows; for example, 3 current calls and 5 previous calls give 8.
     */
    synchronized public int getContainerAssign() {
        return numContainerAssignCalls + numContainerAssignCallsPrev;
    }
    synchronized public void incContainerAssign(int delta) {
        numContainerAssignCalls += delta;
    }
    /**
     * Rolls the window: the current count becomes the previous one, the current count restarts at
     * 0, and the closed count is returned. An immediate getContainerAssign then returns only that
     * count.
     */
    synchronized public int clearContainerAssign() {
        numContainerAssignCallsPrev = numContainerAssignCalls;
        numContainerAssignCalls = 0;
        return numContainerAssignCallsPrev;
    }
    public ContainerType getContainerType() {
        return ContainerType.valueOf(cntrType);
    }
    @Override
    public int hashCode() {
        int tmp;
        tmp = (int)fsid;
        // XORs the low 32 bits of fsid with volid and the type number. equals compares all three
        // fields, so equal objects hash alike.
        return (tmp ^ volid ^ cntrType);
    }
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o.getClass() != this.getClass()) {
            return false;
        }
        ActiveWriterInfo that = (ActiveWriterInfo) o;
        return (that.volid == this.volid &&
                (that.fsIpAddr == null ? this.fsIpAddr == null : that.fsIpAddr.equals(this.fsIpAddr)) &&
                that.fsid == this.fsid &&
                that.cntrType == this.cntrType);
    }
}

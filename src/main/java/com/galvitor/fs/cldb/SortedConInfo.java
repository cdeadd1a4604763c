/*
 * Pairs a container id and storage pool id with one of four container report messages, so those
 * reports can be carried as a single type. Each constructor runs Init first, which nulls all four
 * message fields, and then sets the one it was given, so at most one getter returns non-null.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

public class SortedConInfo {
    int cid;
    String spid;

    CLDBProto.ContainerBecomeMasterInfo bmInfo;
    CLDBProto.ContainerResyncCompleteInfo resyncInfo;
    CLDBProto.ContainerReconnectInfo reconnectInfo;
    CLDBProto.FileServerStaleMsg staleMsg;
 
    /**
     * Clears every message field, so each constructor must call it before assigning its own
     * message, or the assignment would be wiped out.
     */
    void Init(int cid, String spid) {
        this.cid = cid;
        this.spid = spid;
        this.bmInfo = null;
        this.resyncInfo = null;
        this.reconnectInfo = null;
        this.staleMsg = null;
    }

    SortedConInfo(int cid, String spid, CLDBProto.ContainerBecomeMasterInfo bmInfo) {
        Init(cid, spid);
        this.bmInfo = bmInfo;
    }

    SortedConInfo(int cid, String spid, CLDBProto.ContainerResyncCompleteInfo resyncInfo) {
        Init(cid, spid);
        this.resyncInfo = resyncInfo;
    }

    SortedConInfo(int cid, String spid, CLDBProto.ContainerReconnectInfo reconnectInfo) {
        Init(cid, spid);
        this.reconnectInfo = reconnectInfo;
    }

    SortedConInfo(int cid, String spid, CLDBProto.FileServerStaleMsg staleMsg) {
        Init(cid, spid);
        this.staleMsg = staleMsg;
    }

    int getCid() {
        return cid;
    }

    String getSpid() {
        return spid;
    }

    CLDBProto.ContainerBecomeMasterInfo getBmInfo() {
        return bmInfo;
    }

    CLDBProto.ContainerResyncCompleteInfo getResyncInfo() {
        return resyncInfo;
    }

    CLDBProto.ContainerReconnectInfo getReconnectInfo() {
        return reconnectInfo;
    }

    CLDBProto.FileServerStaleMsg getStaleMsg() {
        return staleMsg;
    }

    /**
     * Static and final, so one comparator instance is shared by all users of this class.
     */
    public static final CInfoComparator<SortedConInfo> cInfoComp = new CInfoComparator<SortedConInfo>();
}

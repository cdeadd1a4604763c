/*
 * Carries a list of virtual IP info entries together with two integer counts, all set by the
 * constructor and returned unchanged by the accessors. No method relates the counts to the list
 * size.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.List;

public class VipInfoList {

    int totalCount;
    List<CLDBProto.VirtualIPInfo> out;

    int elementCount;

    public VipInfoList(int count, List<CLDBProto.VirtualIPInfo> list, int elementCount) {
        totalCount = count;
        out = list;
        this.elementCount = elementCount;
    }

    public int totalCount() {
        return totalCount;
    }

    public List<CLDBProto.VirtualIPInfo> out() {
        return out;
    }

    public int elementCount() {
        return elementCount;
    }

}

package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.List;

public class ContainerMacros {

    /**
     * Removes the container id and volume id from the given containerSizeInfo.
     * @param csInfo - containerSizeInfo to reduce
     * @return the reduced containerSizeInfo
     */
    public static CLDBProto.ContainerSizeInfo reduceContainerSizeInfo(CLDBProto.ContainerSizeInfo csInfo) {
        // Builds a new message; csInfo itself is left unchanged.
        return CLDBProto.ContainerSizeInfo.newBuilder(csInfo).clearContainerId()
                .clearVolumeId().build();
    }

    /**
     * Given a containerSizeInfo, sets the container id if it is not present.
     * @return null if csInfo is null
     */
    public static CLDBProto.ContainerSizeInfo setCidInSizeInfo(CLDBProto.ContainerSizeInfo csInfo, int cid) {
        if (csInfo == null) {
          return null;
        }
        if (csInfo.hasContainerId()) {
          return csInfo;
        }
        return CLDBProto.ContainerSizeInfo.newBuilder(csInfo).setContainerId(cid).build();
    }

    /**
     * When on-disk size reduction is enabled, the container and volume ids are stripped.
     * setCidInSizeInfo can put the cid back when it is missing.
     */
    public static CLDBProto.ContainerSizeInfo pruneContainerSizeInfo(CLDBProto.ContainerSizeInfo csInfo) {
        if ( !CLDBConfigurationHolder.getInstance().getOnDiskContainerSizeReductionEnabled()) {
          return csInfo;
        }
        return reduceContainerSizeInfo(csInfo);
    }

    public static boolean containerHasPendingWork(CLDBProto.ContainerInfo cInfo, String spid) {
        for (Common.Server s : cInfo.getIServersList()) {
            if (s.getSpInfo().getSpId().equals(spid)) {
                return true;
            }
        }

        for (Common.Server s : cInfo.getUServersList()) {
            if (s.getSpInfo().getSpId().equals(spid)) {
                return true;
            }
        }
        for (Common.Server s : cInfo.getAServersList()) {
            if (s.getSpInfo().getSpId().equals(spid) &&
                    (s.getState() != Common.Server.ReplicaState.VALID || s.getResync())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return index of this server in the given list. -1 if not in list.
     */
    public static int indexInList(String spid, List<Common.Server> servers) {
        // The index starts at -1 so the first increment yields 0 for the first server.
        int idx = -1;
        for (Common.Server server : servers) {
            idx++;
            if (server.getSpInfo().getSpId().equals(spid)) {
                return idx;
            }
        }
        return -1;
    }
}

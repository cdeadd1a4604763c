/*
 * Declares the handlers that process one replica of a container by the state it is found in:
 * unused, unknown, missing master, inactive, resyncing, active and master, plus one for
 * star-replicated containers. Each method takes a MutableContainerInfo and the shared
 * containersToUpdate list, and returns a boolean. The unknown-replica and star-replicated handlers
 * also take fileServersThatNeedUnlinkContainer, so one list can collect entries from calls to
 * both.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.proto.Common;

import java.util.List;

public interface StaleContainerProcessor {
    boolean processUnusedReplica(int cid, String spId, MutableContainerInfo mci, int tempId, Common.Server server, List<MutableContainerInfo> containersToUpdate);
    boolean processUnknownReplica(int cid, String spId, CLDBProto.ContainerInfo cInfo, MutableContainerInfo mci, int tempId, FileServer fs, CLDBProto.VolumeProperties volProps, List<String> fileServersThatNeedUnlinkContainer, List<MutableContainerInfo> containersToUpdate);
    boolean processMissingMaster(int cid, String spId, FileServer fs, CLDBProto.ContainerInfo cInfo, MutableContainerInfo mci, CLDBProto.FSMasterForContainer.Builder finalMasterBuilder, MutableServer newMasterMS, boolean isMaster, int tempId, int containerReplicaCount, List<MutableContainerInfo> containersToUpdate);
    boolean processInActiveReplica(int cid, String spId, FileServer fs, int tempId, MutableContainerInfo mci, MutableServer newMasterMS, List<MutableContainerInfo> containersToUpdate);
    boolean processResyncingReplica(int cid, String spId, FileServer fs, MutableContainerInfo mci, int tempId, List<MutableContainerInfo> containersToUpdate);
    boolean processActiveReplica(int cid, String spId, FileServer fs, MutableContainerInfo mci, MutableServer newMasterMS, int tempId, List<MutableContainerInfo> containersToUpdate);
    boolean processMasterReplica(int cid, String spId, int tempId, FileServer fs, MutableContainerInfo mci, MutableServer newMasterMS, int containerReplicaCount, boolean isMaster, CLDBProto.FSMasterForContainer.Builder finalMasterBuilder, boolean isFwMaster, List<MutableContainerInfo> containersToUpdate);
    boolean processStarReplicatedContainer(MutableContainerInfo mci, FileServer fs, String spId, int copyCount, boolean isStale, boolean generateGuid, CLDBProto.FSMasterForContainer.Builder masterBuilder, List<MutableContainerInfo> containersToUpdate, List<String> fileServersThatNeedUnlinkContainer);
}

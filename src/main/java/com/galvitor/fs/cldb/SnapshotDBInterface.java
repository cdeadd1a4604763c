/*
 * Operations a snapshot database offers. They cover table setup from a key-value client and
 * credentials, and lookups of snapshot container info, sizes and locations. Others list the
 * snapcids belonging to a snapshot, set up a new snapshot and allocate its cids, and delete or
 * drop invalid snapcids. getTableForCidGenerator exposes the tables that seed cid generation.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreClient;

import java.util.List;

public interface SnapshotDBInterface {
    public void initTables(KvStoreClient kvClient,
                           Security.CredentialsMsg cldbCredentials, int newCount);

    public void createAndOpenTables(boolean waitForBuckets, int bucketCount) throws Exception;

    public CLDBProto.ContainerInfo getContainerInfoWithLocations(int containerId);

    public int getMaxSnapcid();

    /**
     * Results come back through the caller's containerInfoList rather than the return value, so
     * the caller owns and supplies the list.
     */
    public boolean getNSnapshotContainers(int samples,
                                          int offset,
                                          List<CLDBProto.ContainerInfo> containerInfoList,
                                          int containerIdStart) throws Exception;

    public List<Integer> getSnapcidsList(Integer snapshotId);

    public int initializeNewSnapshot(CLDBProto.SnapshotInfo snapInfo, CLDBProto.ContainerInfo cInfo,
                                     Common.GuidMsg newSnapshotGuid, CLDBProto.VolumeProperties vInfo);

    public void removeInvalidSnapContainers(int containerId,
                                            List<Integer> fullSnapcidList,
                                            String additionalInfo,
                                            Common.Server server);

    public int deleteAllSnapcids(Integer snapshotId);

    public CLDBProto.ContainerInfo snapshotContainerLookup(int containerId);

    /**
     * Writes its answer into the caller-supplied response builder, so the caller keeps control of
     * building the final response message.
     */
    public int allocateCids(CLDBProto.SnapshotCreateAllocCidsRequest req,
                            CLDBProto.SnapshotCreateAllocCidsResponse.Builder builder,
                            CLDBProto.VolumeProperties volProp) throws Exception;

    public List<CLDBProto.ContainerInfo> getContainerInfoOfAllSnapshots();

    public CLDBProto.ContainerSizeInfo getContainerSizeInfo(int snapcid);

    /**
     * SnapshotInfo is a protobuf message and cannot be changed in place, so the updated snapshot
     * info reaches the caller only through the return value, not through sInfo.
     */
    public CLDBProto.SnapshotInfo updateContainerSize(int cid, int ownedSizeMB,
                                                      int sharedSizeMB,
                                                      CLDBProto.SnapshotInfo sInfo);
    /**
     * Like updateContainerSize, callers must use the returned SnapshotInfo, since the sInfo passed
     * in stays as it was.
     */
    public CLDBProto.SnapshotInfo updateContainersSize(CLDBProto.SnapshotInfo sInfo,
                                                       List<CLDBProto.FileServerActiveContainerReportRequest.SnapshotContainer> containers);

    public List<CLDBProto.ContainerInfo> getLocationInfoOfAllSnapcids(int containerId);

    /**
     * Returns the list of tables which should be scanned to initialize the
     * CidGenerator.
     */
    List<IdScanTable> getTableForCidGenerator();

    public void updateTableStats();

}

/*
 * Contract for turning a file server's per-storage-pool snapshot container reports into a list of
 * container identities; SnapcidSizeProcessor implements it.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.proto.Common;

import java.util.List;

public interface SnapcidSizeProcessorInterface {

    List<Common.ContainerIdentity>
    processSnapshotSizeUpdates(List<CLDBProto.FileServerActiveContainerReportRequest.SnapshotContainersOnStoragePool> snapContainers,
                               FileServer fileServer);
}

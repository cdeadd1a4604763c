/*
 * Declares per-container lookups by id: info with locations, and size info.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

public interface ContainerDB {
    CLDBProto.ContainerInfo getContainerInfoWithLocations(int containerId);

    CLDBProto.ContainerSizeInfo getContainerSizeInfo(int id);


}

/*
 * Declares the container assign cache. Containers are added and removed per size and storage pool
 * id, chosen for a client by selectContainers, counted as usable and checked for membership and
 * refill need, and assign vouchers for handed-out space can be listed, added to or purged.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.List;

public interface ContainerAssignInterface {

    boolean addContainerToAssignCache(int replSize, int numContainers, long cid, String localSPID,
                                      boolean allowActiveContainerReuse);
    int removeContainerFromAssignCache(int containerSize, long cid, String localSPID, boolean containerFull);

    int getUsableContainersCount();

    List<CLDBProto.ContainerInfo> selectContainers(CLDBRpcCommonUtils.IpAddr clientIp,
                                                  long clientId, int containerSize, List<Long> cIds);

    int assignCacheRefillNeeded(CLDBRpcCommonUtils.IpAddr clientIp, long clientId);

    boolean isContainerInAssignCache(int containerSize, long containerId);
    List<CLDBProto.ActiveAssignVoucher> getAssignVouchers();
    void addAssignVoucherForContainer(int containerSize, int numMBAdded);
    void purgeAssignVouchers();
}

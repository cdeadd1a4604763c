/*
 * Places container replicas by walking rotating per-replica-slot server lists from
 * ContainerAllocatorLists. Each pick is moved to the list tail, so the next allocation for that
 * slot starts after it. selectFileServers fills servers up to numReplicas one slot at a time,
 * handling slot 1 (the master) first when needed. Each pick is limited to file servers in the
 * given cluster selector and must pass the inherited canSelectFileServer check. Every scan and its
 * rotation run while holding the list's monitor. selectMasterFromPreferredList uses the masters
 * list. It accepts a preferred server only when its assignment count is close to that of the first
 * eligible server.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.ContainerAllocatorLists;
import com.galvitor.fs.cldb.RRListType;
import com.galvitor.fs.proto.Common;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoundRobinContainerPlacementPolicy extends DefaultContainerPlacementPolicy {
    private static final Logger LOG = LogManager.getLogger(RoundRobinContainerPlacementPolicy.class);

    /**
     * The shared allocator lists are captured once, when the single instance is built.
     */
    private ContainerAllocatorLists allocLists;

    private static ContainerPlacementPolicy s_instance = new RoundRobinContainerPlacementPolicy();

    private RoundRobinContainerPlacementPolicy() {
        this.allocLists = ContainerAllocatorLists.getInstance();
    }

    public static ContainerPlacementPolicy getInstance() {
        return s_instance;
    }

    @Override
    protected void selectFileServers(TopoGraph.NodeSelector cluster,
                                     boolean skipAlmostFullServers, boolean checkRack,
                                     boolean checkSameNode, boolean checkDare,
                                     boolean useMasterList, int numReplicas,
                                     List<Common.Server> servers,
                                     List<Common.Server> chosenServers,
                                     List<Common.Server> excludeServers, int labelId) {
        // Slot numbers start at 1; 0 here means the master step below is skipped.
        int replIdx = 0;
        if (LOG.isDebugEnabled()) {
            LOG.debug("[selectFileServers] num_replicas: {} " + "useMasterList: {} " +
                            "current_locs: {} " + "exclude_locs: {}", numReplicas, useMasterList,
                    serversToString(servers), serversToString(excludeServers));
        }
        // The master step runs when no replica is chosen yet for a container of 2 or more, or
        // whenever useMasterList forces it, even if servers is not empty.
        if (shouldSelectMaster(numReplicas, servers) || useMasterList) {
            ++replIdx;
        }
        // Select the master first when needed, using the masters list.
        if (replIdx == 1) {
            FileServer chosenLocation = selectOneServer(cluster,
                    cluster.getTopology(), skipAlmostFullServers, checkRack,
                    checkSameNode, checkDare, replIdx, servers, excludeServers, labelId);
            // A failed master pick is not fatal. With servers still empty, the loop below retries
            // slot 1.
            if (chosenLocation != null) {
                servers.add(chosenLocation.getServer());
            }
        }
        while (servers.size() < numReplicas) {
            // The slot follows the number already chosen. For 3 replicas starting empty, the
            // master comes from list 1, then lists 2 and 3 are used as servers grows to 1 and 2.
            replIdx = (1 + servers.size());
            FileServer chosenLocation = selectOneServer(cluster,
                    cluster.getTopology(), skipAlmostFullServers, checkRack,
                    checkSameNode, checkDare, replIdx, servers, excludeServers, labelId);
            if (chosenLocation != null) {
                servers.add(chosenLocation.getServer());
            } else {
                // The first slot with no eligible server ends filling, so servers may hold fewer
                // than numReplicas.
                break;
            }
        }
    }

    /**
     * True only for a container of 2 or more replicas with no server chosen yet.
     */
    private boolean shouldSelectMaster(int numReplicas,
                                       List<Common.Server> servers) {
        // Never select a master for a 1-way container.
        if (numReplicas <= 1) {
            return false;
        } else if (servers.isEmpty()) {
            return true;
        }
        return false;
    }

    private FileServer selectOneServer(TopoGraph.NodeSelector cluster,
                                       String path, boolean skipAlmostFullServers, boolean checkRack,
                                       boolean checkSameNode, boolean checkDare, int replIdx,
                                       List<Common.Server> servers,
                                       List<Common.Server> excludeServers, int labelId) {
        // Each replica slot has its own rotation list, so master and secondary positions rotate
        // independently.
        RoundRobinNodeList rrList = allocLists.getNodeList(replIdx);
        // The average disk-used percentage of the topology path is passed on to the eligibility
        // check.
        int topoAvg = topology.getDiskUsedPercentage(path);
        FileServer selectedServer = null;
        // Locking the list keeps the scan and moveToTail together relative to other threads
        // locking the same list; RoundRobinNodeList.moveToTail itself takes no lock.
        synchronized (rrList) {
            rrList.printNodeList();
            Iterator<FileServer> iterator = rrList.iterator();
            Set<Long> fsidSet = cluster.getClusterFsids();
            if (LOG.isTraceEnabled()) {
                LOG.trace("The list of fsIds in the chosen cluster/topology: " + Arrays.toString(fsidSet.toArray()));
            }
            while (iterator.hasNext() && selectedServer == null) {
                FileServer fs = iterator.next();
                long fsid = fs.getFileServerId();
                // Servers outside this cluster selector are passed over without being rotated.
                if (!fsidSet.contains(fsid)) {
                    continue;
                } else {
                    // Eligibility is judged against the servers already chosen and the exclusions,
                    // with no second chosen list.
                    boolean canselect = super.canSelectFileServer(fs, topoAvg, skipAlmostFullServers, checkRack, checkSameNode,
                            checkDare, servers, null, excludeServers, labelId);
                    if (canselect) {
                        if (replIdx == 1) {
                            // Update the selection count if this is the first
                            // replica's selection. If not, the count will
                            // get updated twice.
                            fs.incrNumTabletAssigns();
                        }
                        selectedServer = fs;
                    }
                }
            }
            if (selectedServer != null) {
                // Rotating the pick to the tail makes the next call start with the server after
                // it. For the first-replica list, RoundRobinNodeList also reshuffles after a full
                // pass.
                rrList.moveToTail(Arrays.asList(selectedServer));
            }
        }
        return selectedServer;
    }

    /**
     * Linear match on server id; an empty list gives false.
     */
    boolean isPresentInList(long fileServerId, List<Common.Server> serverList) {
        for (Common.Server s : serverList) {
            if (s.getServerId() == fileServerId) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Common.Server selectMasterFromPreferredList(TopoGraph.NodeSelector cluster,
                                                          String path, boolean skipAlmostFullServers,
                                                          boolean checkRack,
                                                          boolean checkDare, List<Common.Server> preferredServers,
                                                          int labelId) {
        RoundRobinNodeList rrList = allocLists.getNodeList(RRListType.Masters
                .id());
        // Eligibility below uses the same disk-usage average as in selectOneServer, but passes
        // true for the same-node check and no chosen or excluded lists.
        int topoAvg = topology.getDiskUsedPercentage(path);
        Set<Long> fsidSet = cluster.getClusterFsids();
        synchronized (rrList) {
            rrList.printNodeList();
            FileServer firstFs = null;
            Iterator<FileServer> iterator = rrList.iterator();
            FileServer selectedMaster = null;
            while (iterator.hasNext() && selectedMaster == null) {
                FileServer fs = iterator.next();
                long fsid = fs.getFileServerId();
                if (!fsidSet.contains(fsid)) {
                    continue;
                } else {
                    boolean canselect = super.canSelectFileServer(fs, topoAvg,
                            skipAlmostFullServers, checkRack, true, checkDare,
                            null, null, null, labelId);
                    // Only eligible servers count. The first of them in list order sets the
                    // baseline, and the scan goes on until a preferred server is met.
                    if (canselect) {
                        // May be the preferred server itself, in which case the count comparison
                        // always passes.
                        if (firstFs == null) {
                            firstFs = fs;
                        }
                        if (isPresentInList(fsid, preferredServers)) {
                            // The preferred server is not significantly worse
                            // than the first available one. Select the replica.
                            if (firstFs == null || firstFs.numTabletAssigns() >= (fs.numTabletAssigns() - 3)) {
                                // Update the selection count.
                                fs.incrNumTabletAssigns();
                                // Example: if the first eligible server has 10 assignments, a
                                // preferred one with 12 is accepted because 10 >= 9. One with 14
                                // makes the method return null without rotating the list.
                                selectedMaster = fs;
                            } else {
                                // otherwise, just return nothing.
                                return null;
                            }
                        }
                    }
                }
            }
            // Only an accepted master is rotated to the tail; a null result leaves the masters
            // list order unchanged.
            if (selectedMaster != null) {
                rrList.moveToTail(Arrays.asList(selectedMaster));
                return selectedMaster.getServer();
            }
            return null;
        }
    }
}

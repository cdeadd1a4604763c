package com.galvitor.fs.cldb.topology;

import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.alarms.AlarmsSummary;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.listsorter.NfsNodesListCreatorImpl;
import com.galvitor.fs.cldb.listsorter.NodeSorter;
import com.galvitor.fs.cldb.listsorter.NodesListCreatorImpl;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerInfo.Builder;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.zookeeper.ZKServiceDataWrapper;
import com.galvitor.fs.cli.proto.CLIProto.Limiter;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.LabelInfo;
import com.galvitor.fs.proto.Common.StoragePoolAttrs;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo.Hostname;
import static com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo.Ip;
import static com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo.Labels;
import static com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo.RackPath;

public class Topology implements LicenseListener
{
    CLDBConfiguration conf;
    private NFSHandler nfsHandler;

    public static final Logger LOG = LogManager.getLogger(Topology.class);

    public static Map<String, List<String>> runningServices;
    public static Map<String, List<String>> configuredServices;

    private static NodeSorter nfsNodeSorter = new NodeSorter("nfsNodeSorter", new NfsNodesListCreatorImpl());
    private static NodeSorter nodeSorter = new NodeSorter("nodeSorter", new NodesListCreatorImpl());

    private void addFileServerInfo(Builder builder, FileServer fs, BitSet columns, boolean usePreAggerigated) {
        CLDBProto.FileServerHeartbeatStats fsStats = fs.getStats();
        // Only the primary instance carries cumulative stats. Non-primary instances keep their own
        // stats even when pre-aggregation is requested.
        if (usePreAggerigated && fs.isPrimaryInstance()) {
            fsStats = fs.getCumulativeHbStats();
        }
        addHbStats(columns, builder, fsStats, fs.getSourceOfResyncCount(), fs.isPrimaryInstance(), usePreAggerigated);
        if (fs.getDbNodeStats() != null) {
            addDbStats(builder, fs.getDbNodeStats());
        }
        // The first instance sets the node state; each later instance is merged into it with
        // combineNodeState.
        if (builder.hasNodeState()) {
            CLDBProto.NodeState oldState = builder.getNodeState(); 
            CLDBProto.NodeState instanceState = fs.getNodeState();
            builder.setNodeState(FileServer.combineNodeState(oldState, instanceState));
        } else {
            builder.setNodeState(fs.getNodeState());
        }
    }

    private void addNfsInstanceInfo(Server serv, NFSServer excludeNfs,
                                    Builder builder) {
        // Skips the NFS server that is already the subject of this row, so it is not listed again
        // as an extra instance.
        Long excludeServerId = null;
        if (excludeNfs != null) {
            excludeServerId = excludeNfs.getServerID();
        }
        CLDBProto.NFSInstanceInfo.Builder nfsiInfo = null;
        Set<NFSServer> nfsServers = serv.getNFSServers();
        for (NFSServer nfs : nfsServers) {
            if (excludeServerId != null && excludeServerId.equals(nfs.getServerID())) {
                continue;
            }
            nfsiInfo = CLDBProto.NFSInstanceInfo.newBuilder();
            if (nfs.isPosixClient()) {
                nfsiInfo.setFuseClientRunning(nfs.isActive());
                nfsiInfo.setPosixClientType(nfs.getPosixClientInfo()
                                            .getClientType());
            } else {
                nfsiInfo.setLoopbackNfsRunning(nfs.isLoopBackNfs() && nfs.isActive());
                nfsiInfo.setLoopbackNfsConfigured(nfs.isLoopBackNfs());
                Set<Long> vIps = nfs.getVirtualIps();
                // With no virtual IPs, every device address of the NFS server is added to the
                // row's address list. With virtual IPs, only those are added, and a VIP with no
                // known interface is skipped.
                if (vIps.size() == 0) {
                    List<Common.InterfaceInfo> ifs = nfs.getDevices();
                    for (Common.InterfaceInfo ifInfo : ifs) {
                        Common.IPAddress.Builder ipb =
                                Common.IPAddress.newBuilder();
                        ipb.setHostname(nfs.getHostname());
                        // The cast keeps only the low 32 bits of the stored address.
                        ipb.setHost((int)ifInfo.getIp());
                        builder.addAddress(ipb);
                    }
                } else {
                    for (Long v : vIps) {
                        Common.InterfaceInfo vInfo = nfsHandler
                                .getVipHandler().getInterfaceInfo(v);
                        if (vInfo == null) {
                            continue;
                        }
                        Common.IPAddress.Builder ipb =
                                Common.IPAddress.newBuilder();
                        ipb.setHostname(nfs.getHostname());
                        ipb.setVirtualIP(v);
                        ipb.setHost((int)vInfo.getIp());
                        builder.addAddress(ipb);
                    }
                }
            }
            // One NFSInstanceInfo is added for each NFS server that is not excluded, whether it is
            // a POSIX client or a regular NFS server.
            builder.addNfsInstanceInfo(nfsiInfo.build());
        }
    }


    private FileServerInfo buildFileServerInfo(FileServer fs, BitSet columns,
                CLDBProto.FileServerListRequest req, boolean usePreAggerigated) {
        if (fs == null || columns == null) {
            return null;
        }
        Server server = getServer(fs.getHostName());
        if (server == null) {
            return null;
        }
        // One row per physical node: every instance on the host feeds labels, heartbeat stats and
        // the merged node state. Id, heartbeat age, addresses and the other scalar fields come
        // only from the instance passed in.
        Builder primaryFsInfo = CLDBProto.FileServerInfo.newBuilder();
        Long[] fsids = server.getFileServerIds();
        for (int i = 0; i < fsids.length; i++) {
            FileServer instanceFs = getFileServerFromId(fsids[i]);
            if (instanceFs != null) {
                if (columns.get(Labels.getNumber())) {
                    primaryFsInfo.addAllSpAttrs(getLabels(instanceFs, req.getAddSpInfoToLabels()));
                }
                // Instances whose last heartbeat is invalid are left out of the stats and node
                // state, except the primary, which is always counted.
                if (!instanceFs.lastHeartBeatInvalid() ||
                        instanceFs.isPrimaryInstance()) {
                    addFileServerInfo(primaryFsInfo, instanceFs,
                            columns, usePreAggerigated);
                }
            }
        }
        if (columns.get(CLDBProto.NodeInfo.isFips.getNumber())) {
            primaryFsInfo.setIsFips(fs.getIsFips() ? 1 : 0);
        }
        if (columns.get(CLDBProto.NodeInfo.FSHB.getNumber())) {
            primaryFsInfo.setLastHeartbeatSec(fs.getTimeSinceLastHeartbeat());
        }
        if (columns.get(CLDBProto.NodeInfo.Id.getNumber())) {
            primaryFsInfo.setFileServerId(fs.getFileServerId());
        }
        if (columns.get(Hostname.getNumber()) || columns.get(Ip.getNumber())) {
            primaryFsInfo.addAllAddress(fs.getIPAddressList());
            if (fs.getExternalIPAddressList() != null && !fs.getExternalIPAddressList().isEmpty())
                primaryFsInfo.addAllExternalIPs(fs.getExternalIPAddressList());
        }
        if (columns.get(CLDBProto.NodeInfo.RdmaPort.getNumber())) {
            CLDBProto.FileServerProperties fsProps = fs.getFileServerProperties();
            // Rdma ports are copied only when at least one is configured, so the field stays empty
            // otherwise.
            if (fsProps.getRdmaPortsCount() > 0) {
                primaryFsInfo.addAllRdmaPorts(fsProps.getRdmaPortsList());
            }
        }
        if (columns.get(RackPath.getNumber())) {
            primaryFsInfo.setNetworkLocation(getParentInTopology(fs.getLocation()));  
        }
        if (columns.get(CLDBProto.NodeInfo.BlockMovesOut.getNumber())) {
            // The flag is cleared rather than set to false, so the field is absent unless moves
            // are blocked.
            if (fs.blocksMovesOut()) {
                primaryFsInfo.setBlockMovesOut(true);
            } else {
                primaryFsInfo.clearBlockMovesOut();
            }
        }
        if (columns.get(CLDBProto.NodeInfo.BlockMovesIn.getNumber())) {
            if (fs.blocksMovesIn()) {
                primaryFsInfo.setBlockMovesIn(true);
            } else {
                primaryFsInfo.clearBlockMovesIn();
            }
        }
        if (columns.get(CLDBProto.NodeInfo.NumInstances.getNumber()) ||
                columns.get(CLDBProto.NodeInfo.NumSpsPerInstance.getNumber()) ||
                columns.get(CLDBProto.NodeInfo.NumReportedInstances.getNumber())) {
            primaryFsInfo.setMfsInstancesInfo(fs.buildMfsInstancesInfo());
        }

        addAlarms(columns, primaryFsInfo, server.getAlarmHandle());
        if (server.hasNFSServers()) {
            addNfsInstanceInfo(server, null, primaryFsInfo);
        }
        return primaryFsInfo.build();
    }

    private StoragePoolManager spManager;
    private StorageLabelManager labelMgr;

    private List<StoragePoolAttrs> getLabels(FileServer instanceFs, boolean addSpInfoToLabels){
        if (addSpInfoToLabels) {
            return getLabelsWithSpInfo(instanceFs);
        } else {
            return getLabels(instanceFs);
        }
    }

    private List<StoragePoolAttrs> getLabels(FileServer instanceFs) {
        List<StoragePoolAttrs> labels = new ArrayList<>();
        for (String spId : instanceFs.getStoragePools()) {
            StoragePool sp = spManager.getStoragePool(spId);
            if (sp == null) {
                continue;
            }
            String labelName = labelMgr.getLabelName(sp.getLabel());
            if (labelName == null) {
                continue;
            }
            LabelInfo label = LabelInfo.newBuilder().setName(labelName).build();
            StoragePoolAttrs spAttrs = StoragePoolAttrs.newBuilder()
                    .setLabel(label).build();
            labels.add(spAttrs);
        }
        return labels;
    }

    private List<StoragePoolAttrs> getLabelsWithSpInfo(FileServer instanceFs) {
        List<StoragePoolAttrs> labels = new ArrayList<>();
        for (String spId : instanceFs.getStoragePools()) {
            StoragePool sp = spManager.getStoragePool(spId);
            if (sp == null) {
                continue;
            }
            String labelName = labelMgr.getLabelName(sp.getLabel());
            // When SP info is requested, unlabeled pools are reported as "None" so that every
            // known pool appears. Without SP info, unlabeled pools are omitted. Pools unknown to
            // spManager are skipped in both cases.
            if (labelName == null) {
                labelName = "None";
            }
            LabelInfo label = LabelInfo.newBuilder().setName(labelName).build();
            StoragePoolAttrs spAttrs = StoragePoolAttrs.newBuilder()
                    .setSpId(spId)
                    .setFsId(instanceFs.getFileServerId())
                    .setLabel(label).build();
            labels.add(spAttrs);
        }
        return labels;
    }

    private FileServerInfo buildFileServerInfo(TierGateway gateway, BitSet columns) {
        Builder builder = FileServerInfo.newBuilder();
        if (columns.get(CLDBProto.NodeInfo.Id.getNumber())) {
            builder.setFileServerId(gateway.getGatewayId());
        }
        if (columns.get(Hostname.getNumber()) || columns.get(Ip.getNumber())) {
            builder.addAllAddress(gateway.getIPAddressList());
        }
        if (columns.get(CLDBProto.NodeInfo.FSHB.getNumber())) {
            builder.setLastHeartbeatSec(gateway.getTimeSinceLastHeartbeat());
        }
        if (columns.get(CLDBProto.NodeInfo.isFips.getNumber())) {
            builder.setIsFips(gateway.getIsFips() ? 1 : 0);
        }
        // Node state is set whatever columns were asked for. This overload has no null guard, and
        // its caller adds the result without checking for null.
        builder.setNodeState(gateway.getNodeState());
        return builder.build();
    }

    private FileServerInfo buildFileServerInfo(NFSServer nfs, BitSet columns) {
        if (nfs == null || columns == null) {
            return null;
        }
        Builder builder = FileServerInfo.newBuilder();
        if (columns.get(CLDBProto.NodeInfo.Id.getNumber())) {
            builder.setFileServerId(nfs.getServerID());
        }
        if (columns.get(Hostname.getNumber()) || columns.get(Ip.getNumber())) {
            builder.addAllAddress(nfs.getIPAddressList());
        }
        if (columns.get(RackPath.getNumber())) {
            builder.setNetworkLocation(nfs.getLocation());
        }
        if (columns.get(CLDBProto.NodeInfo.FSHB.getNumber())) {
            builder.setLastHeartbeatSec(nfs.getTimeSinceLastHeartbeat());
        }
        // NFS rows report their own stats as a primary, never pre-aggregated, with a resync source
        // count of 0.
        addHbStats(columns, builder, nfs.getHbStats(), 0, true, false);
        builder.setNodeState(nfs.getNodeState());
        if (columns.get(CLDBProto.NodeInfo.isFips.getNumber())) {
            builder.setIsFips(nfs.getIsFips() ? 1 : 0);
        }
        if (nfs.isPosixClient()) {
            addPosixClientInfo(nfs, builder);
        } else {
            builder.setLoopbackNfsRunning(nfs.isLoopBackNfs() && nfs.isActive());
            builder.setLoopbackNfsConfigured(nfs.isLoopBackNfs());
        }
        // Returns null when the server ID maps to no node; buildFileServerInfos drops null rows.
        // Instance info below comes from the server found by hostname.
        Server server = getServer(nfs.getServerID().longValue());
        if (server == null) {
            return null;
        }
        addAlarms(columns, builder, server.getAlarmHandle());
        Server s = getServer(nfs.getHostname());
        if (s != null) {
            if (s.hasNFSServers()) {
                addNfsInstanceInfo(s, nfs, builder);
            }
        }
        return builder.build();
    }

    private void addPosixClientInfo(NFSServer nfs, FileServerInfo.Builder builder) {
        if (nfs == null || !nfs.isPosixClient()) {
            return;
        }
        builder.setPosixClientInfo(nfs.getPosixClientInfo());
        builder.setFuseClientRunning(nfs.isActive());
    }

    private List<FileServerInfo> buildFileServerInfos(List<Filterable> fileServers, 
                                                      BitSet columns,
                                                      CLDBProto.FileServerListRequest req, 
                                                      boolean usePreAggerigated) {
        List<FileServerInfo> serverInfos = new ArrayList<FileServerInfo>();
        for (Filterable f : fileServers) {
            if (f instanceof FileServer) {
                FileServerInfo fileServerInfo = buildFileServerInfo((FileServer)f, columns, req, usePreAggerigated);
                if (fileServerInfo != null) {
                    serverInfos.add(fileServerInfo);
                }
                continue;
            } else if (f instanceof NFSServer) {
                FileServerInfo fileServerInfo = buildFileServerInfo((NFSServer)f, columns);
                if (fileServerInfo != null) {
                    serverInfos.add(fileServerInfo);
                }
                continue;
            } else if (f instanceof TierGateway) {
                serverInfos.add(buildFileServerInfo((TierGateway) f, columns));
            }
        }
        return serverInfos;
    }

    public List<Server> getAlarmedNodes() {
        List<Server> alarmedNodes = new ArrayList<Server>();

        AlarmsSummary alarmsSummaryObj = CLDBServerHolder.getInstance().getAlarmsSummaryHandle();
        for (String host : alarmsSummaryObj.getNodeList()) {
            Server s = getServer(host);
            // Hosts in the alarm summary that are no longer known, or whose alarms have cleared,
            // are left out.
            if (s != null && s.getAlarmHandle().hasAlarms()) {
                alarmedNodes.add(s);
            }
        }
        return alarmedNodes;
    }

    public boolean instancesBelongToSameNode(long srcId, long destId) {
        Server src = getServer(srcId);
        Server dest = getServer(destId);
        if (src != null && dest != null) {
            // Compares Server objects by identity. Returns false if either ID is unknown.
            return src == dest;
        }
        return false;
    }

    /**
     * Returns null for an unknown host or a host with no instance IDs. Returns an empty set if
     * none of the IDs still resolves to a FileServer.
     */
    public Set<Long> getInstancesOnHostname(String hostName) {
        Server s = getServer(hostName);
        if (s == null) {
            return null;
        }
        Long[] fsids = s.getFileServerIds();
        if (fsids.length == 0) {
            return null;
        }
        Set<Long> result = new HashSet<Long>(fsids.length);
        for (int i = 0; i < fsids.length; i++) {
            FileServer fs = getFileServerFromId(fsids[i]);
            if (fs != null) {
                result.add(fsids[i]);
            }
        }
        return result;
    }

    /**
     * Returns null when no instance on the node listens on the given port.
     */
    public FileServer getFileServerInstance(Server s, int port) {
        Long[] fsids = s.getFileServerIds();
        for (int i = 0; i < fsids.length; i++) {
            FileServer fs = getFileServerFromId(fsids[i]);
            if (fs != null && fs.getPort() == port) {
                return fs;
            }
        }
        return null;
    }

    /**
     * Returns null when none of the node's IDs resolves to a FileServer. On equal ports the first
     * instance seen wins.
     */
    public FileServer getInstanceWithSmallestPort(Server s) {
        int minPort = Integer.MAX_VALUE;
        FileServer result = null;
        for (long fsId : s.getFileServerIds()) {
            FileServer fs = getFileServerFromId(fsId);
            if (fs != null && fs.getPort() < minPort) {
                minPort = fs.getPort();
                result = fs;
            }
        }
        return result;
    }

    // Prefers an active regular NFS server, then an active loopback NFS server, then the
    // instance with the lowest port if active; otherwise falls back to them in that order.
    public NFSServer getNfsInstanceOnServer(Server s) {
        int minPort = Integer.MAX_VALUE;
        NFSServer firstNfs = null;
        NFSServer firstLoopback = null;
        NFSServer firstPosix = null;

        // Each of these loops keeps the last match in iteration order.
        for (NFSServer nfs : s.getNFSServers()) {
            if (!nfs.isLoopBackNfs() && !nfs.isPosixClient()) {
                firstNfs = nfs;
            }
        }
        if (firstNfs != null && firstNfs.isActive()) {
            return firstNfs;
        }

        for (NFSServer nfs : s.getNFSServers()) {
            if (nfs.isLoopBackNfs() && !nfs.isPosixClient()) {
                firstLoopback = nfs;
            }
        }
        if (firstLoopback != null && firstLoopback.isActive()) {
            return firstLoopback;
        }

        // This loop compares ports across all NFS servers on the node, not only POSIX clients.
        for (NFSServer nfs : s.getNFSServers()) {
            int port = nfs.getPort();
            if (port < minPort) {
                minPort = port;
                firstPosix = nfs;
            }
        }

        if (firstPosix != null && firstPosix.isActive()) {
            return firstPosix;
        }
        if (firstNfs != null) {
            return firstNfs;
        }

        if (firstLoopback != null) {
            return firstLoopback;
        }
        return firstPosix;
    }

    private TierGateway getTierGatewayOnServer(Server s) {
        return s.getTierGateway();
    }

    public List<Filterable> getFilterables(List<Server> servers) {
        List<Filterable> filterables = new ArrayList<Filterable>();
        for (Server s :servers) {
            // A node is listed through its lowest-port file server. An NFS server is used only
            // when the node has no live file server instance. A tier gateway is used only when the
            // node has no NFS servers at all.
            FileServer fs = getInstanceWithSmallestPort(s);
            if (fs != null) {
                filterables.add(fs);
                continue;
            }
            if (s.hasNFSServers()) {
                NFSServer nfs = getNfsInstanceOnServer(s);
                if (nfs != null) {
                    filterables.add(nfs);
                }
            } else if (s.hasTierGateways()) {
                TierGateway gateway = getTierGatewayOnServer(s);
                if (gateway != null) {
                    filterables.add(gateway);
                }
            }
        }
        return filterables;
    }

    public int fileServerList(CLDBProto.FileServerListRequest listReq,
                              CLDBProto.FileServerListResponse.Builder resp) {
        // Service maps are static and are refreshed from ZooKeeper on every list request, so all
        // instances see the latest snapshot.
        runningServices = ZKServiceDataWrapper.findServicesRunningHierarchy(
                conf.CLDB_ZOOKEEPER_SERVERS);
        configuredServices =
                ZKServiceDataWrapper.findServicesConfiguredHierarchy(
                        conf.CLDB_ZOOKEEPER_SERVERS);

        BitSet columns;
        // The byte-array column set takes precedence over the older columns field when both are
        // present.
        if (listReq.hasColumnsAdd()) {
            columns = BitSetBytesHelperUtils.fromByteArray(listReq.getColumnsAdd().toByteArray());
        } else {
            columns = BitSetBytesHelperUtils.convert(listReq.getColumns());
        }

        if (listReq.getAlarmednodes() == true) {
            return alarmedNodesList(listReq, columns, resp);
        } else if (listReq.getNfsnodes() == true) {
            return nfsNodeList(listReq, columns, resp);
        } else if (listReq.getGatewayNodes() == true) {
            // Gateway-only requests succeed with an empty response.
            return 0;
        } else {
            return nodeList(listReq, columns, resp);
        }
    }

    private List<Filterable> cachedNodeList = null;
    private long lastCachedTime = 0;

    //add to the response of the all nodes list request
    private int nodeList(CLDBProto.FileServerListRequest listReq, BitSet columns,
                         CLDBProto.FileServerListResponse.Builder resp) {
        List<Filterable> nodeList = null;
        try {
            if (listReq.hasAllNodes() && listReq.getAllNodes()) {
                nodeList = getFilterables(getServers(false));
            } else {
                // A list with a sort key comes from nodeSorter. A list without one comes from the
                // time-bounded cache, which reads getServers(true). The allNodes branch above
                // skips both and calls getServers(false) on every request.
                nodeList = (listReq.hasSortKey()) ? nodeSorter.getSortedList(listReq.getSortKey()) : getCachedNodeList();
            }
            if (null == nodeList) {
                LOG.warn("got null value for node list while processing the request for list of all nodes");
                return -1;
            }

            nodeList = FilterUtil.applyFilters(nodeList, listReq.getFilterList(), null);
        } catch (Exception e) {
            LOG.warn("Exception while applying filters to the node list", e);
            // Any failure while building or filtering the list is reported as status 22. A null
            // list is reported as -1.
            return 22;
        }
        // Total is taken after filtering but before the limiter, so it counts every match, not
        // just the returned page.
        resp.setTotal(nodeList.size());
        Limiter limiter = listReq.hasLimiter() ? listReq.getLimiter() : null;
        if (listReq.hasSortDescending() ? listReq.getSortDescending() : false) {
            nodeList = FilterUtil.getReversedSubList(nodeList, limiter);
        } else {
            nodeList = FilterUtil.getSubList(nodeList, limiter);
        }
        // The sort key doubles as the pre-aggregation flag. Sorted requests report the primary
        // instance's cumulative heartbeat stats; unsorted ones report each instance's own stats.
        resp.addAllInfo(buildFileServerInfos(nodeList, columns, listReq, listReq.hasSortKey()));
        return 0;

    }

    private List<Filterable> getCachedNodeList() {
        if (isCachedNodeListValid() && cachedNodeList != null) {
            LOG.debug("returning cached node list");
        } else {
            LOG.debug("...populating cached node list by fetching the list of all nodes...");
                cachedNodeList = getFilterables(getServers(true));
            lastCachedTime = System.currentTimeMillis();
        }
        return cachedNodeList;
    }

    private boolean isCachedNodeListValid() {
        long now = System.currentTimeMillis();
        // Valid through lastCachedTime plus the refresh period, inclusive. With a 30 second
        // refresh and a fill at 1,000,000 ms, the list is reused up to 1,030,000 ms. Because
        // lastCachedTime starts at 0, the first call always refills.
        return (now) <= (lastCachedTime + (conf.getSortedListRefreshSeconds() * 1000));
    }

    //add to the response of the nfs node list request
    private int nfsNodeList(CLDBProto.FileServerListRequest listReq, BitSet columns,
                         CLDBProto.FileServerListResponse.Builder resp) {
        ListSortKey sortKey = listReq.hasSortKey() ? listReq.getSortKey() : ListSortKey.NodeHostname;
        // With no sort key, NFS nodes are ordered by hostname.
        List<NFSServer> nfsNodes = getNFSServerList(nfsNodeSorter.getSortedList(sortKey));
        try {
            nfsNodes = FilterUtil.applyFilters(nfsNodes, listReq.getFilterList(), null);
        } catch (Exception e) {
            LOG.warn("Exception while applying filters to nfs node list", e);
            return 22;
        }
        resp.setTotal(nfsNodes.size());
        Limiter limiter = listReq.hasLimiter() ? listReq.getLimiter() : null;
        if (listReq.hasSortDescending() ? listReq.getSortDescending() : false) {
            nfsNodes = FilterUtil.getReversedSubList(nfsNodes, limiter);
        } else {
            nfsNodes = FilterUtil.getSubList(nfsNodes, limiter);
        }
        resp.addAllInfo(buildFileServerInfos(nfsNodes));
        return 0;
    }
}

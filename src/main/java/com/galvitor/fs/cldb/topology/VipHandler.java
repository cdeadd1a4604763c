/*
 * Keeps the CLDB's record of virtual IP addresses given to NFS and S3 servers: the configured
 * ranges stored through the Table store, one entry per address expanded from them, which addresses
 * are up on which server interface, and which are waiting to be placed. Admin calls (add, remove,
 * edit, move) change the configuration and push the affected addresses into the unassigned map
 * with a due time. Server heartbeats then call reclaimFailedVipsAndReAssign, which runs
 * assignReclaimedAndNewVips to pick a server for each due address and queues the result in
 * sendWithNextHB for that server's reply. Placement tries a move-to mac first, then a preferred
 * mac, then the balancer's pick, then the servers of the address's group. The inner NfsVipBalancer
 * groups addresses by their allowed mac set and moves addresses onto a server until it holds the
 * group average. The admin entry points and the heartbeat path take the topology write lock
 * obtained in init, so init must run before them.
 */
package com.galvitor.fs.cldb.topology;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.fsrpcutils.Utils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ErrorCodeAndDesc;
import com.galvitor.fs.cldb.InvalidFilterException;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.listsorter.NfsVipListCreatorImpl;
import com.galvitor.fs.cldb.listsorter.VipAdminConfigedListCreatorImpl;
import com.galvitor.fs.cldb.listsorter.VipAssignmentListCreatorImpl;
import com.galvitor.fs.cldb.listsorter.VirtualIPSorter;
import com.galvitor.fs.cldb.proto.CLDBProto.ClientType;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.proto.CLDBProto.ListVirtualIpRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VirtualIPInfo;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.InterfaceInfo;
import com.galvitor.fs.proto.License;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.Operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages the NFS virtual IPs on the CLDB: the configured vip ranges, their
 * assignment to NFS servers, preferred and move-to interfaces, and balancing
 * of vips across the servers of a vip group.
 */
public class VipHandler {

    private static final Logger LOG = LogManager.getLogger(VipHandler.class);

    /**
     * Lower bound, in milliseconds, that getVipReAssignTime applies to the source server's
     * heartbeat interval.
     */
    private static final long FIVE_SECONDS = 5000;

    private Topology topology;
    private ReadWriteLock topoLock;
    private final int serverHeartBeatInterval = 5000;
    /**
     * Warm-up in milliseconds after the first server heartbeat before reclaimFailedVipsAndReAssign
     * starts assigning addresses.
     */
    private final int vIPAssignTime = 30000;
    /**
     * Milliseconds after the last round that left addresses unplaced before the unassigned-address
     * alarm may be cleared.
     */
    private final int ClearvIpAlarmTime = 30000;
    /**
     * Threads that run NfsHbProcess tasks, which are submitted when a heartbeat cannot get the
     * topology write lock at once.
     */
    private final int NFSHeartBeatThreadPoolSize = 2;

    /**
     * Orders servers for the balancer and for the assignment loop;
     * tryAssigningCurrentlyAssignedVips takes the last element of a sorted list as the first
     * server to give up addresses.
     */
    private static final NumvIpsComparator<Node> s_vIpsComp =
            new NumvIpsComparator<Node>();
    private static final HostNameComparator<Node> s_hostNameComp =
            new HostNameComparator<Node>();
    /**
     * Shared, unmodifiable empty reply that reclaimFailedVipsAndReAssign returns when nothing is
     * queued for a server; callers cannot add to it.
     */
    private static final List<ReAssignInfo> s_emptyList =
            Collections.unmodifiableList(new ArrayList<ReAssignInfo>(0));


    private final Table tableStore;
    /**
     * Inner-class balancer that reads and writes this handler's maps directly.
     */
    private final NfsVipBalancer vipBalancer;
    // range start vip -> configured vip range
    private Map<Long, VirtualIPInfo> serverVipConf;
    /**
     * Server id to server node. This is a concurrent map, and getNFSServers and getServers read it
     * without the topology lock.
     */
    private final Map<Long, Node> serverIdToNFSMap;
    /**
     * Address to the interface it is currently up on. addToUnAssignedList and assignvIP move an
     * address between this map and unassignedVips, removing it from the other one.
     */
    private final Map<Long, InterfaceInfo> assignedVips;
    /**
     * Address to the target mac set by movevIps. The first assignment attempt consumes it, and it
     * is dropped when the balancer re-targets the address.
     */
    private final Map<Long, String> serverMoveToMacMap;
    /**
     * Address to the server chosen by the balancer. assignReclaimedAndNewVips tries this server
     * third, after the move-to mac and the preferred mac.
     */
    private final Map<Long, Node> serverVipBalancerAssignList;
    /**
     * Address to the earliest time, in milliseconds, at which it may be assigned; 0 means at once.
     * Being a TreeMap, it makes the assignment loop visit addresses in ascending numeric order.
     */
    private final Map<Long, Long> unassignedVips;
    /**
     * Reverse of serverVipPreferredMacMap: a mac to the addresses that prefer it.
     * movePreferredVIPsForNFS uses it to pull those addresses onto a server.
     */
    private Map<String, List<Long>> serverPreferredMacToVipList;
    /**
     * Mac to the interface details reported for it; createVirtualIPInfoBuilder uses it to fill in
     * devInfo entries.
     */
    private HashMap<String, InterfaceInfo> serverMacAddrMap;
    /**
     * One entry per configured address, produced by populateDiscrete. Each entry keeps the
     * VIpStart and VIpEnd of its range.
     */
    private Map<Long, VirtualIPInfo> serverVipsMap;
    /**
     * Server id to the reassignment records that reclaimFailedVipsAndReAssign hands back on that
     * server's next heartbeat.
     */
    private final HashMap<Long, List<ReAssignInfo>> sendWithNextHB;
    /**
     * Mac to the server that owns that interface, filled by addMacToServer.
     */
    private Map<String, Node> serverMacToNFSMap;
    /**
     * Address to its preferred interface, persisted through the Table store;
     * AddVIPsToPreferredMacList sets only the mac.
     */
    private Map<Long, InterfaceInfo> serverVipPreferredMacMap;

    /**
     * Time of the first heartbeat seen while no servers were registered; 0 until then.
     */
    private long firstNfsSeenTime = 0;
    /**
     * Earliest time at which the unassigned-address alarm may be cleared, pushed forward on each
     * round that leaves addresses unplaced.
     */
    private long nfsvIpClearAlarmTime = 0;

    /**
     * Largest allowed difference between end and start in addVirtualIPs, so a range holds at most
     * 257 addresses.
     */
    private final int MAX_VIP_RANGE_SUPPORTED = 256;

    private final ExecutorService nfsHbThreadPool;

    /**
     * Three sorters back the list calls. Each list call sets the filters and reads the sorted list
     * inside one synchronized block on that sorter, so concurrent requests to the same sorter do
     * not mix their filters.
     */
    private VirtualIPSorter vipSorterNfsServers = new VirtualIPSorter("NfsServers", new NfsVipListCreatorImpl(this));
            private VirtualIPSorter vipSorterAdminConfiged = new VirtualIPSorter("AdminConfiged", new VipAdminConfigedListCreatorImpl(this));
            private VirtualIPSorter vipSorterAssignment = new VirtualIPSorter("VipAssignment", new VipAssignmentListCreatorImpl(this));

            /**
             * Must run before any method that locks topoLock, because topoLock stays null until it
             * is set here.
             */
            void init(Topology topo) {
        topology = topo;
        topoLock = topology.getTopoLock();
    }

    /**
     * All maps start empty; initNfsVIPsmap loads the stored configuration into them.
     */
    public VipHandler() {
        this.tableStore = Table.getInstance();
        this.vipBalancer = new NfsVipBalancer();
        this.serverIdToNFSMap = new ConcurrentHashMap<Long, Node>();
        this.assignedVips = new HashMap<Long, InterfaceInfo>();
        this.serverMoveToMacMap = new HashMap<Long, String>();
        this.serverVipBalancerAssignList = new HashMap<Long, Node>();
        this.unassignedVips = new TreeMap<Long, Long>();
        this.sendWithNextHB = new HashMap<Long, List<ReAssignInfo>>();
        this.serverVipPreferredMacMap = new HashMap<Long, InterfaceInfo>();
        this.serverPreferredMacToVipList = new HashMap<String, List<Long>>();
        this.serverVipsMap = new TreeMap<Long, VirtualIPInfo>();
        this.serverMacAddrMap = new HashMap<String, InterfaceInfo>();
        this.serverMacToNFSMap = new HashMap<String, Node>();
        this.serverVipConf = new TreeMap<Long, VirtualIPInfo>();
        this.nfsHbThreadPool = Executors.newFixedThreadPool(NFSHeartBeatThreadPoolSize);
    }

    /**
     * Moves each address in prevVIPs that is recorded as assigned to serverId back to the
     * unassigned map, due at once. Addresses that are not assigned, or are recorded on another
     * server, are left alone. A null map does nothing.
     */
    public void resetCurrentVips(Long serverId, Map<Long, InterfaceInfo> prevVIPs) {
        if (prevVIPs != null) {
            for(Long vIP : prevVIPs.keySet()) {
                InterfaceInfo oInfo = this.assignedVips.get(vIP);
                if ((oInfo == null) || (oInfo.getServerID() != serverId)) {
                    continue;
                }
                addToUnAssignedList(vIP, 0);
            }
        }
    }


    /**
     * Removes in place, from the caller's list, every interface whose address is not a configured
     * address in serverVipsMap.
     */
    public void removeUnmanagedVips(List<InterfaceInfo> currentVipsOnHost) {
        Iterator<InterfaceInfo> iter = currentVipsOnHost.iterator();
        while(iter.hasNext()) {
            if(!serverVipsMap.containsKey(iter.next().getIp()))
                iter.remove();
        }
    }

    /**
     * Removes vIpStart..vIpEnd, which may be a whole stored range or part of one. The store is
     * updated first in one batched operation; only when that succeeds do the in-memory maps
     * change, and serverVipConf is then replayed from the operation records. Errors go into ret:
     * 34 when no single stored range covers the request, and the store status otherwise.
     */
    public void removevIps(Long vIpStart, Long vIpEnd, ErrorCodeAndDesc ret) {
        int status = 0;
        topoLock.writeLock().lock();
        try {
            VirtualIPInfo v = serverVipConf.get(vIpStart);
            boolean isSubrange = false;
            List<VipRangeOpRecord> opsRecList = new ArrayList<>(3);

            /* support removal of partial/subranges */
            if( v == null || v.getVIpEnd() != vIpEnd) {

                v = getVirtualIPInfoForSubrange(vIpStart, vIpEnd);
                if (v == null) {
                    String errMsg = build_a_crappy_error_msg(vIpStart, vIpEnd);
                    ret.setValues(34,
                                  errMsg);
                    LOG.debug("Remove VIPs: {}", errMsg);
                    return;
                }
                isSubrange = true;
            }
            // For a whole range the delete is applied here (doApply is true). For a subrange it
            // stays batched, so the delete and the re-inserts of the kept parts apply together.
            Operation op = tableStore.createOperation(false);
            status = multiopVirtualIp(op, OP_DELETE, v.getVIpStart(), null,
                                      !isSubrange, opsRecList);

            /* re-insert the parts of the range that are kept and apply the operation */
            if(isSubrange && (status == 0)) {
                status = addSubrangesOfRange(op, vIpStart, vIpEnd, v, opsRecList);
                if (status != 0) {
                    LOG.info("Remove VIPs: Failed to split range, RangeStart {}, RangeEnd {}. Subrange details {} to {}",
                             Util.longToIp(v.getVIpStart()),
                             Util.longToIp(v.getVIpEnd()),
                             Util.longToIp(vIpStart),
                             Util.longToIp(vIpEnd));
                }
            }

            /* if above updates are successful update our cache */
            if (status == 0) {
                NfsVipBalancerGroup g = null;

                /* balancer group of the range */
                if(v != null) {
                    // The group is looked up once from the range, before any address is removed,
                    // and every address in the loop uses it.
                    g = vipBalancer.getNfsVipGroupForVip(v);
                }

                for(long ip = vIpStart; ip <= vIpEnd; ip ++) {
                    Node nfs = null;
                    InterfaceInfo ifInfo = assignedVips.get(ip);
                    if(ifInfo != null) {
                        nfs = serverMacToNFSMap.get(ifInfo.getMacaddress());
                    }

                    // removevIp() drops the vip from the assigned and unassigned
                    // lists and from its server, and with the flag set also from
                    // serverVipsMap and its balancer group.
                    removevIp(ip, true);
                    // Also remove from the move-to map
                    serverMoveToMacMap.remove(ip);


                    // The server that held the address is balanced against the group again, so it
                    // can take other addresses of the group after losing this one.
                    if((nfs != null) && (g != null)) { /* do rebalancing */
                        vipBalancer.RunVipBalancerForServer(nfs, g, null);
                    }
                }

                /* update in-memory serverVipConf mapping */
                for(VipRangeOpRecord opRec : opsRecList) {
                    if (opRec.opType == OP_INSERT) {
                        serverVipConf.put(opRec.vip, opRec.vIpInfo);
                        continue;
                    }
                    serverVipConf.remove(opRec.vip);
                }
            } else {
                ret.setValues(status, "Remove VIPs failed: I/O error.");
            }

            // Runs whatever the store status was, dropping the preferred macs of every address in
            // the request.
            RemoveFromPreferredMacAddressList(vIpStart, vIpEnd);

        } finally {
            topoLock.writeLock().unlock();
        }
    }

    /**
     * The ending address is added to the message only when vIpEnd is set and differs from
     * vIpStart.
     */
    private String build_a_crappy_error_msg(Long vIpStart, Long vIpEnd) {
        /* special case when ip range contains single ip only */
        return "could not find the vip entry/range containing starting vip " +
               Util.longToIp(vIpStart) + ((vIpEnd == null || vIpStart.equals(vIpEnd)) ? "" :
                                         " and ending vip " + Util.longToIp(vIpEnd)) + 
               ". Ensure that vip range used for remove is a single vip or "+
               "single range/subrange of configued vips.";
    }

    /**
     * Returns the stored range with the lowest start that covers vIpStart..vIpEnd, or null. Keys
     * above vIpStart are skipped. A range is also skipped when it ends before vIpStart or, for a
     * non-null vIpEnd, when it has no end or ends before vIpEnd. Example: with 10..20 and 30..40
     * stored, 33..35 returns 30..40 and 18..32 returns null.
     */
    private VirtualIPInfo getVirtualIPInfoForSubrange(Long vIpStart, Long vIpEnd) {
        VirtualIPInfo vipInfo = null;

        /* Iterate over sorted entries in vipconf */
        for (Long vip : serverVipConf.keySet()) {

            /* if startIp is less than curr entry key, nothing to do */
            if (vip > vIpStart) {
                continue;
            }

            vipInfo = serverVipConf.get(vip);

            /* ip range does not contain the requested range */
            if ((vipInfo.hasVIpEnd() && vipInfo.getVIpEnd() < vIpStart) ||
                (vIpEnd != null && 
                 (!vipInfo.hasVIpEnd() || vIpEnd > vipInfo.getVIpEnd()))) {
                continue;
            } else {
                return vipInfo;
            }
        }

        return null;
    }

    /**
     * Re-inserts the kept parts of vipInfo around startVip..endVip into the batched op. With a
     * range 10..20 and a removal of 13..15, 10..12 is inserted under key 10 and 16..20 under key
     * 16. The left insert only batches; the right insert, or a final apply when there is no right
     * part, applies the batch. A null endVip means a single address.
     */
    private int addSubrangesOfRange(Operation op, Long startVip, Long endVip,
                                    VirtualIPInfo vipInfo, List<VipRangeOpRecord> opsRecList) {
        int status = 0;
        VirtualIPInfo subrangeInfo = null;

        // A left part exists only when the removal starts after the range start. Its status is not
        // checked because this step only batches.
        if(startVip > vipInfo.getVIpStart()) {
            subrangeInfo = VirtualIPInfo.newBuilder(vipInfo)
                .setVIpEnd(startVip - 1)
                .build();
            multiopVirtualIp(op, OP_INSERT, vipInfo.getVIpStart(), subrangeInfo, false, opsRecList);
        }

        if(endVip == null) {
            endVip = startVip;
        }

        // A right part exists only when the removal ends before the range end. Otherwise the batch
        // is applied here, so one apply happens on either path.
        if(endVip < vipInfo.getVIpEnd()) {
            subrangeInfo = VirtualIPInfo.newBuilder(vipInfo)
                .setVIpStart(endVip + 1)
                .build();
            status = multiopVirtualIp(op, OP_INSERT, endVip + 1, subrangeInfo, true, opsRecList);
        } else {
            status = op.apply();
        }

        return status;
    }

    /**
     * Operation kinds for multiopVirtualIp and VipRangeOpRecord; any value other than OP_INSERT is
     * handled as a delete.
     */
    public static final int OP_INSERT = 1;
    public static final int OP_DELETE = 2;

    /**
     * One batched store step, which removevIps replays into serverVipConf after the batch applies;
     * vIpInfo is null for deletes.
     */
    private class VipRangeOpRecord {
        int           opType;
        Long          vip;
        VirtualIPInfo vIpInfo;

        VipRangeOpRecord(int opType, Long vip, VirtualIPInfo vIpInfo) {
            this.opType = opType;
            this.vip = vip;
            this.vIpInfo = vIpInfo;
        }
    }

    /**
     * Adds one insert or delete on the vip kvstore to op and records it in opsRecList, so the
     * caller can mirror it in serverVipConf after success. Returns 22 for a null op, the apply
     * status when doApply is set, and 0 otherwise, since a step that is only batched reports no
     * store error.
     */
    private int multiopVirtualIp(Operation op, int opType, Long vIpInt,
                                 VirtualIPInfo vIpInfo, boolean doApply,
                                 List<VipRangeOpRecord> opsRecList) {
        int status = 0;

        if(op == null) {
            LOG.error("multiopVirtualIp: op is null.");
            return 22;
        }

        KvStore<Long> nfsVirtualIps = tableStore.getNfsVipKvstore();

        if(opType == OP_INSERT) {
            op.insert(nfsVirtualIps, vIpInt, vIpInfo, false);
        }
        else {
            op.delete(nfsVirtualIps, vIpInt);
        }

        opsRecList.add(new VipRangeOpRecord(opType, vIpInt, vIpInfo));

        if(doApply) {
            status = op.apply();
        }

        return status;
    }

    /**
     * Changes the config of vIP..vIpEnd, which may be a whole range or part of one; returns 0 or a
     * status, with details appended to msg. Validation and preferred-mac updates come first. Then
     * addresses on macs that are no longer allowed are unassigned for one minute, and the config
     * is written either in place or by splitting the old range into up to three stored ranges. The
     * balancer runs for the servers that own newly allowed macs.
     */
    public int editVirtualIpConfig(Long vIP, VirtualIPInfo vIpInfo, long vIpEnd, StringBuilder msg) {

        int status = 0;
        VirtualIPInfo.Builder newVipInfo = VirtualIPInfo.newBuilder(vIpInfo);

        LOG.info("Changing vIP st={} end={}", Util.longToIp(vIP), Util.longToIp(vIpEnd));
        topoLock.writeLock().lock();
        try {
            // Status 2 for an unknown address and 34 when the edit reaches past its range; ov also
            // carries the splits computed by createSplits.
            OriginalvIP ov = getOriginalvIpConfig(vIP, vIpEnd, vIpInfo);
            if(ov.status  != 0) {
                return ov.status;
            }
            if(vIpInfo.getPreferredDevInfoCount() > 0) {
                /*
                 * get the previous info of the vip.
                 * If the previous vip is a part of a range of multiple vips,
                 * as we need to update the ServerVipConf not vip so we have to get the start of the vip range
                 *
                 */
                VirtualIPInfo vipInfo = serverVipsMap.get(vIP);
                if(vipInfo == null) {
                    msg.append("unknown vip " + vIP);
                    return 22;                            
                }
                // Entries in serverVipsMap keep their range's VIpStart, so this finds the
                // serverVipConf key even when vIP lies inside a range.
                Long rangeStartVip = vipInfo.getVIpStart();
                VirtualIPInfo oldVipInfo = serverVipConf.get(rangeStartVip);

                // fields missing from the edit request (netmask, gateway, devInfo,
                // serviceType) are taken from oldVipInfo
                if(!vIpInfo.hasNetmask()) {
                    if(LOG.isDebugEnabled()) {
                        LOG.debug("VIP edit for {} using the existing netmask{}", Utils.longToIp(vIP), Utils.longToIp(oldVipInfo.getNetmask()));
                    }
                    newVipInfo.setNetmask(oldVipInfo.getNetmask());
                }
                if(!vIpInfo.hasGateway()) {
                    if(LOG.isDebugEnabled()) {
                        LOG.debug("VIP edit for {} using the existing gateway{}", Utils.longToIp(vIP), Utils.longToIp(oldVipInfo.getGateway()));
                    }
                    newVipInfo.setGateway(oldVipInfo.getGateway());
                }
                if(vIpInfo.getDevInfoCount() == 0) {
                    if(LOG.isDebugEnabled()) {
                        LOG.debug("VIP edit for {} using the existing devinfo list", Utils.longToIp(vIP));
                    }
                    newVipInfo.addAllDevInfo(oldVipInfo.getDevInfoList());
                }
                if(!vIpInfo.hasServiceType()) {
                    newVipInfo.setServiceType(oldVipInfo.getServiceType());
                }

                vIpInfo = newVipInfo.build();
                // The first preferred device decides. An empty mac string removes the preference
                // for the whole edited span instead of setting one.
                String mac = vIpInfo.getPreferredDevInfo(0).getMacaddress();
                if(mac.compareToIgnoreCase("") == 0) {
                    status = RemoveFromPreferredMacAddressList(vIP, vIpEnd);
                }
                else {
                    // A preferred mac must belong to a known server that runs the same service
                    // type as the address; otherwise the status is 22.
                    Node nfs = serverMacToNFSMap.get(mac);
                    if( (nfs == null) || (vIpInfo.getServiceType() != nfs.getClientType()) ) {
                        msg.append("trying to edit vip expecting serviceType " +
                                   vIpInfo.getServiceType() + " to mac " + mac + " running ");
                        if(nfs == null) {
                            msg.append("no nfs service");
                        }
                        else {
                            msg.append(nfs.getClientType() + " service");
                        }
                        status = 22;
                    }
                    if(status == 0) {
                        status = UpdatePreferredMacAddressList(vIP, vIpEnd, mac);
                    }
                }
                if(status != 0) {
                    LOG.error("Failed to update the preferred mac for vip range {}-{} to macaddress {} status {}",
                              Utils.longToIp(vIP), Utils.longToIp(vIpEnd), mac, status);
                    return status;
                }
            }
            /* Check that service for which the vip is being assigned is running */
            /* on the macaddress */
            if(status == 0) {
                // Every allowed mac must belong to a known server of the address's service type.
                // The first mismatch returns 22 before any assignment changes.
                for(InterfaceInfo i : vIpInfo.getDevInfoList()) {
                    Node nfs = serverMacToNFSMap.get(i.getMacaddress());
                    if( (nfs == null) || (vIpInfo.getServiceType() != nfs.getClientType()) ) {
                        msg.append("trying to edit vip expecting serviceType " +
                                   vIpInfo.getServiceType() + " to mac " +
                                   i.getMacaddress() + " running ");
                        if(nfs == null) {
                            msg.append("no nfs service");
                        }
                        else {
                            msg.append(nfs.getClientType() + " service");
                        }
                        status = 22;
                        return status;
                    }
                }
            }
            HashSet<Long> rmvIPs  = new HashSet<Long>();
            HashSet<String> newMacs = new HashSet<String>();

            // rmvIPs receives the addresses in the span that are currently on macs no longer
            // allowed, and newMacs the macs that are newly allowed.
            boolean modified = getModifications(vIP, vIpEnd, vIpInfo, ov.v, rmvIPs, newMacs); 
            if(!modified) {
                LOG.info("vIP: allowed macs unchanged, ReAssign not required");
            } else {
                if(rmvIPs.size() == 0) {
                    LOG.info("vIP: assignment unchanged, ReAssign not required");
                }
            }

            // Removed addresses also leave serverVipsMap here. populateDiscrete below puts them
            // back with the new config, and they become due again after one minute.
            long delayedAdd = System.currentTimeMillis() + 60 * 1000;
            for(Long rvIP : rmvIPs) {
                removevIp(rvIP, true);
                addToUnAssignedList(rvIP, delayedAdd);
            }

            // No split: the store key is vIP itself, which createSplits allows only when the old
            // range is a single address or the edit covers the whole range.
            if(ov.nSplits == 0) {
                LOG.info("No Splits required vIP st={} end={}", Util.longToIp(vIP), Util.longToIp(vIpEnd));
                status = addConfigToStore(vIP, vIpInfo);
                populateDiscrete(vIP, vIpEnd, vIpInfo, false /* no assign */);

                NfsVipBalancerGroup g = vipBalancer.getNfsVipGroupForVip(vIpInfo);

                for(String macaddress : newMacs) {
                    Node nfs = serverMacToNFSMap.get(macaddress);
                    if (nfs != null && g != null) {
                        vipBalancer.RunVipBalancerForServer(nfs, g, null);
                    }
                }
                return status;
            }

            // Split path: the old range's store entry, every per-address entry and their balancer
            // memberships are dropped first, then each split is stored and expanded. A failed
            // store write for a split returns its status at once.
            long oBegin = ov.v.getVIpStart();
            long oEnd = ov.v.getVIpEnd();
            status = removevIpFromConfig(oBegin);
            if(status == 0) {
                for(long ip = oBegin; ip <= oEnd; ip++) {
                    VirtualIPInfo oldVipInfo = serverVipsMap.remove(ip);
                    if(oldVipInfo == null) {
                        LOG.debug("oldVipInfo not avaible for ip {}", ip);
                    }else {
                        vipBalancer.removeVipFromBalancerGroup(oldVipInfo);
                    }
                }

                for(int i = 0; i < ov.nSplits; i++) {
                    LOG.info("Splitting into vIP st={} ,end={}", Util.longToIp(ov.splits[i].splitBegin), Util.longToIp(ov.splits[i].splitEnd));
                    status = addConfigToStore(ov.splits[i].splitBegin, ov.splits[i].newInfo);
                    if(status != 0) {
                        return status;
                    }
                    populateDiscrete(ov.splits[i].splitBegin, ov.splits[i].splitEnd, ov.splits[i].newInfo, false);

                    NfsVipBalancerGroup g = vipBalancer.getNfsVipGroupForVip(ov.splits[i].newInfo);
                    for(String macaddress : newMacs) {
                        Node nfs = serverMacToNFSMap.get(macaddress);
                        if (nfs != null && g != null) {
                            vipBalancer.RunVipBalancerForServer(nfs, g, null);
                        }
                    }
                }
            }

        } finally {
            topoLock.writeLock().unlock();
        }
        return status;
    }


    /**
     * Startup load. Stored ranges go into serverVipConf, each range is expanded with every address
     * queued for assignment at once, and stored preferred macs are loaded for the expanded
     * addresses only. Also registers the topology as a license listener.
     */
    public void initNfsVIPsmap(Map<Long, VirtualIPInfo> vips_info)
        throws InvalidProtocolBufferException {

        if(vips_info != null) {
            serverVipConf.putAll(vips_info);
        }

        LicenseManager lm = LicenseManager.getInstance();
        lm.addListener(topology);

        Map<Long, VirtualIPInfo> vipList = getVIpConf();
        for(Long vIP : vipList.keySet()) {
            VirtualIPInfo vIpInfo = vipList.get(vIP);
            long vIpEnd = vIpInfo.getVIpEnd();
            populateDiscrete(vIP, vIpEnd, vIpInfo, true);
        }

        initNfsVipPreferredMacMap(serverVipsMap.keySet());
    }


    /**
     * Adds startVip..endVip as one stored range. Example: start 100 with end 356 passes
     * (difference 256), while end 357 returns 34; an end below the start also returns 34. Returns
     * 17 when any address is already configured, and 22 when an allowed or preferred mac is not on
     * a server of the same service type. In-memory maps change only after the store write
     * succeeds, and the new addresses are queued due at once.
     */
    public int addVirtualIPs(Long startVip, VirtualIPInfo vIpInfo, long endVip) {
        if(endVip < startVip  || endVip - startVip > MAX_VIP_RANGE_SUPPORTED)  {
            // VIP range is invalid or too big
            LOG.error("addVirtualIPs failed: Maximum IP range supported is: {} range: {} - {}", MAX_VIP_RANGE_SUPPORTED, startVip, endVip);
            return 34;
        }
        int status = 0;
        topoLock.writeLock().lock();

        ArrayList<Long> removeVipList = new ArrayList<Long>();
        try {

            //Update the tmp map, do the store update and then if everything is successfull then
            //update the main mapping
            HashMap<Long, VirtualIPInfo> tmp = new HashMap<>();

            // Builds the per-address entries in tmp and collects addresses that still carry a
            // stored preferred mac, so that old preference is cleared before a new one is set.
            for(long ip = startVip; ip <= endVip; ip++) {
                if( serverVipsMap.containsKey(ip) ) {
                    status = 17;
                    break;
                }
                if(serverVipPreferredMacMap.containsKey(ip)) {
                    removeVipList.add(ip);
                }
                InterfaceInfo.Builder ib = vIpInfo.getVIpInfo().toBuilder().setIp(ip);
                tmp.put(ip, vIpInfo.toBuilder().setVIpInfo(ib).build());
            }
            /* Check that service for which the vip is being assigned is running */
            /* on the macaddress */
            if(status == 0) {
                for(InterfaceInfo i : vIpInfo.getDevInfoList()) {
                    Node nfs = serverMacToNFSMap.get(i.getMacaddress());
                    if( (nfs == null) || (vIpInfo.getServiceType() != nfs.getClientType()) ) {
                        LOG.error("mac " + i.getMacaddress() + " is not running service " + vIpInfo.getServiceType() );
                        status = 22;
                        break;
                    }
                }
            }
            if(status == 0) {
                if(!removeVipList.isEmpty()) {
                    status = RemoveVIPsFromPreferredMacList(removeVipList);
                }
                // A preference is set only when the first preferred device has a non-empty mac,
                // and that mac must then map to a server of the same service type.
                if( (status == 0) &&  (vIpInfo.getPreferredDevInfoCount() > 0) 
                    && (!vIpInfo.getPreferredDevInfo(0).getMacaddress().equalsIgnoreCase(""))) {

                    Node nfs = serverMacToNFSMap.get(vIpInfo.getPreferredDevInfo(0).getMacaddress());
                    if( (nfs == null) || (vIpInfo.getServiceType() != nfs.getClientType()) ) {
                        LOG.error("preferredMac " + vIpInfo.getPreferredDevInfo(0).getMacaddress() + " is not running service " + vIpInfo.getServiceType() );
                        status = 22;
                    }
                    if(status == 0) {
                        status = AddVIPsToPreferredMacList(startVip, endVip, vIpInfo.getPreferredDevInfo(0).getMacaddress());
                    }
                }
                if(status == 0) {
                    // The range is stored under startVip; addConfigToStore also updates
                    // serverVipConf.
                    status = addConfigToStore(startVip, vIpInfo);
                    if(status == 0) {
                        serverVipsMap.putAll(tmp);
                        for(Long vip : tmp.keySet()) {
                            unassignedVips.put(vip, (long)0);
                        }
                        for(VirtualIPInfo v : tmp.values()) {
                            vipBalancer.addVipToBalancerGroup(v);
                        }
                    }
                }
            }
        }
        finally {
            topoLock.writeLock().unlock();
        }

        return status;
    }


    /**
     * Looks the mac up in serverMacAddrMap without taking topoLock.
     */
    public InterfaceInfo getInterfaceInfo(String macaddress) {
        return serverMacAddrMap.get(macaddress);
    }

    /**
     * Places every due address in unassignedVips on a server. Candidates come in a fixed order:
     * the move-to mac, the preferred mac, the balancer's pick, then the group's servers in
     * s_vIpsComp order. A candidate is skipped when its service type differs, when it is inactive,
     * or when isRecentlyFailedVip returns null. reclaimFailedVipsAndReAssign and NfsHbProcess call
     * this under the topology write lock.
     */
    public void assignReclaimedAndNewVips() {

        // The hard part here is to balance the vips accorss the
        // NFS servers that are available.

        if (1 > unassignedVips.size()) {

            // With nothing left to place, the alarm is cleared only once nfsvIpClearAlarmTime has
            // passed, which is 30 seconds after the last round that left addresses unplaced.
            boolean hasAlarm = CLDBServerHolder.getInstance()
                                               .getAlarmHandle()
                                               .getAlarmState(Common.AlarmId.CLUSTER_ALARM_UNASSIGNED_VIRTUAL_IPS,
                                                              null);
            long now = System.currentTimeMillis();

            if (hasAlarm && now >= nfsvIpClearAlarmTime) {
                CLDBServerHolder.getInstance()
                                .getAlarmHandle()
                                .clearAlarm(Common.AlarmId.CLUSTER_ALARM_UNASSIGNED_VIRTUAL_IPS,
                                            null,
                                            null);
            }

            return;
        }

        // If NFS is not licensed, bail out.
        if (!LicenseManager.getInstance().isLicensed(License.Feature.NFS_HA)) {
            return;
        }

        int numUnAssigned = 0;
        long now = System.currentTimeMillis();

        Iterator<Long> itr = unassignedVips.keySet().iterator();

        while(itr.hasNext()) {

            Long vIP = itr.next();
            // Addresses that are not yet due are neither tried nor counted as unplaced.
            if (unassignedVips.get(vIP) > now) {
                continue;
            }

            boolean moveToMacTried = false;
            boolean preferredMacTried = false;
            boolean balancerServerTried = false;
            boolean assigned = false;
            int i = 0;
            List<Node> servers = null;
            VirtualIPInfo vipInfo = serverVipsMap.get(vIP);

            // An address missing from serverVipsMap, for example after removevIp with the flag
            // set, is skipped but stays queued.
            if (vipInfo == null) {
                continue;
            }

            // Loops until the three named candidates have been tried and the group list, once
            // built, is used up. Each pass takes the next untried source, and a rejected candidate
            // simply starts another pass. Example: when the move-to node is inactive, the next
            // pass tries the preferred node.
            while(!moveToMacTried || !preferredMacTried
                || (servers == null || i < servers.size())) {

                Node node = null;
                if (!moveToMacTried) {
                    moveToMacTried = true;
                    // The move-to entry is removed on the first attempt, so a move is tried once
                    // even when it fails.
                    String macaddress = serverMoveToMacMap.remove(vIP);
                    if (macaddress != null) {
                        node = serverMacToNFSMap.get(macaddress);
                        if(node == null) {
                            LOG.info("Could not find Node for moveto macaddress {} for assigning vip {}", macaddress, Util.longToIp(vIP));
                        }
                        else {
                            LOG.info("Trying to bringup vip {} on host {} interface {} set by moveto command", Util.longToIp(vIP), node.getHostname(), macaddress);
                        }
                    }
                }
                if(node == null && !preferredMacTried) {
                    preferredMacTried = true;
                    if(serverVipPreferredMacMap.get(vIP) != null) {
                        String macaddress = serverVipPreferredMacMap.get(vIP).getMacaddress();
                        node = serverMacToNFSMap.get(macaddress);
                        if(node == null) {
                            LOG.info("Could not find Node for preferred macaddress {} for assigning vip {}", macaddress, Util.longToIp(vIP));
                        }
                        else {
                            if(LOG.isDebugEnabled()) {
                                LOG.debug("Trying to bringup vip {} on host {} set by balancer", Util.longToIp(vIP), node.getHostname());
                            }
                        }
                    }
                }
                if(node == null && !balancerServerTried) {
                    balancerServerTried = true;
                    // Taken out of the map when read, so the balancer's pick is tried once per
                    // round.
                    node = serverVipBalancerAssignList.remove(vIP);
                    if(node != null) {
                        if(LOG.isDebugEnabled()) {
                            LOG.debug("Trying to bringup vip " + Util.longToIp(vIP) + " on host " + node.getHostname() + " set by balancer");
                        }
                    }
                }
                if(node == null) {
                    // The group list is built only on the first fall-through, after the group
                    // loads are recounted; later passes walk it by index i.
                    if(i == 0) {
                        NfsVipBalancerGroup vipGroup = vipBalancer.getNfsVipGroupForVip(vipInfo);
                        vipBalancer.initNfsServerAssignCountForGroup(vipGroup);
                        servers = vipBalancer.getSortedNfsServersForNumVipsForGroup(vipGroup);

                        LOG.info("[VIP assignment]  vip: " + Utils.longToIp(vipInfo.getVIpInfo().getIp()) +
                                 " group: " + ("".equals(vipGroup) ? "default(\"\")" : vipGroup) +
                                 " num servers: " + servers.size());
                        {
                            StringBuilder msg = new StringBuilder("Candidates: ");
                            for (Node nfs : servers) {
                                msg.append("<" + nfs.getHostname());
                                msg.append(",numVips: " + nfs.getTotalVipsCount());
                                msg.append(",inGroup: " + nfs.getGroupVipsCount() + ">");
                            }
                            LOG.info(msg);
                        }
                        // With an empty group, the loop condition fails on the next check, because
                        // all three named sources have been tried and i is not below a size of 0.
                        if(servers.size() == 0) {
                            if(LOG.isDebugEnabled()) {
                                LOG.debug("No server in group for vip {}", Utils.longToIp(vipInfo.getVIpInfo().getIp()));
                            }
                            continue;
                        }
                    }
                    node = servers.get(i);
                    i++;
                }
                if(node.getClientType() != vipInfo.getServiceType()) {
                    LOG.error("Trying to allocate vip {} with service type {} to server {} with different service type {}",
                              vIP, vipInfo.getServiceType(), node.getHostname(), node.getClientType());
                    continue;
                }

                if(LOG.isDebugEnabled()) {
                    LOG.debug("Trying server {} for vip {} i is {}", node.getHostname(), Utils.longToIp(vIP), i);
                }

                if (!node.isActive()) {
                    LOG.debug("server is not active{}", node.getHostname());
                    continue;
                }

                // If the vIP is one of the node's physical addresses, record it as
                // assigned to that interface instead of handing it out.
                InterfaceInfo ifInfo;
                // No reassignment record is queued in this case, so the node is not sent this
                // address.
                if( (ifInfo = node.hasThisPhysIP(vIP)) != null) {
                    itr.remove();
                    assignedVips.put(vIP, ifInfo);

                    String msg = String.format("VirtualIP misconfiguration: vIp=%s is a physical address on %s", Util.longToIp(vIP), node.getHostname());

                    LOG.warn(msg);
                    break;
                }

                ReAssignInfo reassignInfo;
                // isRecentlyFailedVip returns the record to send to this node, or null, in which
                // case the next candidate is tried.
                if ((reassignInfo = node.isRecentlyFailedVip(vipInfo, true))
                        == null) {

                    if(LOG.isDebugEnabled()) {
                        LOG.debug("vip is not supported {}{}", Utils.longToIp(vIP), node.getHostname());
                    }
                    continue;
                }

                itr.remove();
                LOG.info("Assigned vIP {} to host {}", Util.longToIp(vIP), node.getHostname());
                serverVipBalancerAssignList.remove(vIP);
                serverMoveToMacMap.remove(vIP);
                assigned = true;
                // The record reaches the node in the reply to its next heartbeat, through
                // sendWithNextHB.
                addToSendWithNextHB(node.getServerId(), reassignInfo);
                assignedVips.put(vIP, reassignInfo.getDevInfo());
                break;
            }

            if (!assigned) {
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Could not assign VIP {} i is {}", Util.longToIp(vIP), i);
                }
                numUnAssigned++;
            }
        }


        // setNewAssignments runs on every server that supports vips after each round, whether or
        // not it received an address.
        for(Node s : serverIdToNFSMap.values()) {

            if (!s.isVipSupported()) {
                continue ;
            }

            s.setNewAssignments();
        }

        // The alarm text lists only the due addresses still queued. The alarm is raised once and
        // kept, while the clear time moves 30 seconds ahead.
        if (numUnAssigned > 0) {
            StringBuilder sb = new StringBuilder();
            for (Long vIp : unassignedVips.keySet()) {
                if(unassignedVips.get(vIp) > now)
                    continue;
                sb.append(Util.longToIp(vIp)).append(",");
            }
            Alarms alarm = CLDBServerHolder.getInstance().getAlarmHandle();
            if (!alarm.getAlarmState(Common.AlarmId.CLUSTER_ALARM_UNASSIGNED_VIRTUAL_IPS, null)) {
                String desc = "Could not assign virtual IPs " + sb.toString();
                alarm.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_UNASSIGNED_VIRTUAL_IPS,
                                 null,
                                 desc,
                                 null);
            }
            nfsvIpClearAlarmTime = System.currentTimeMillis() + ClearvIpAlarmTime;
        }
    }


    /**
     * Heartbeat entry point: requeues the addresses the server reports as failed, runs an
     * assignment round and returns what is queued for this server. For 30 seconds after the first
     * heartbeat, a heartbeat with no failures returns the empty list at once. When the write lock
     * is busy, the work goes to the pool and this call returns the empty list; queued records stay
     * in sendWithNextHB for a later heartbeat.
     */
    public List<ReAssignInfo> reclaimFailedVipsAndReAssign(Node nfs,
            List<VirtualIPInfo> failedvIps) {

        // Before we assign any vips, wait for at least 30 seconds before
        // letting the server heartbeats assign vips.

        if (firstNfsSeenTime == 0) {
            firstNfsSeenTime = System.currentTimeMillis();
        }

        boolean assign = false;

        // Example: with the first heartbeat at time t, assignment starts with heartbeats at or
        // after t + 30000 ms.
        if (firstNfsSeenTime > 0) {
            long time = System.currentTimeMillis();

            if(time >= (firstNfsSeenTime + vIPAssignTime)) {
                assign = true;
            }
        }

        List<ReAssignInfo> r = s_emptyList;

        if(!assign && (failedvIps.size() == 0)) {
            return r;
        }

        if(failedvIps.size() != 0) {
            LOG.info("[Failed Vips Reported] Hostname: {} fsId: {} vips: {}",
                     nfs.getHostname(), nfs.getServerId(), vipsToString(failedvIps));
        }

        if (topoLock.writeLock().tryLock()) {
            try {
                // Failed addresses are queued first, so the assignment round that follows can
                // place them.
                reclaimFailedVips(nfs, failedvIps);

                assignReclaimedAndNewVips();

                // Removing the list hands it to the caller; records added later start a new list.
                r = sendWithNextHB.remove(nfs.getServerId());
                if (r == null) {
                    r = s_emptyList;
                }
            }
            finally {
                topoLock.writeLock().unlock();
            }
        }
        else {
            nfsHbThreadPool.submit(new NfsHbProcess(nfs, failedvIps));
        }

        return r;
    }

    /**
     * Comma-separated addresses, skipping entries without an address; the result keeps a trailing
     * separator.
     */
    private String vipsToString(List<VirtualIPInfo> failedVips) {
        StringBuilder failedVipsStr = new StringBuilder();
        for(VirtualIPInfo vip : failedVips) {
            if (vip.hasVIpInfo() && vip.getVIpInfo().hasIp()) {
                failedVipsStr.append(Util.longToIp(vip.getVIpInfo().getIp()) + ", ");
            }
        }
        return failedVipsStr.toString();
    }


    /**
     * Moves vIpStart..vIPEnd to the server interface with dev's mac. All checks run before any
     * change. Status 2 when the target server is unknown or inactive or an address is unknown.
     * Status 22 on a service type mismatch, or when an address restricts its macs and dev's mac is
     * not among them (compared case-insensitively). Then each address not already on that mac is
     * unassigned with its config kept, tagged with the move-to mac and queued one minute out.
     */
    public int movevIps(Long vIpStart, Long vIPEnd, InterfaceInfo dev, StringBuilder msg, ClientType serviceType) {

        topoLock.writeLock().lock();
        try {
            Node nfs = serverMacToNFSMap.get(dev.getMacaddress());
            if( (nfs == null) || (!nfs.isActive())) {
                msg.append("NFS server with macaddress " + dev.getMacaddress() + " doesn't exist or didn't heartbeat with CLDB since a long time");
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Failed moving the VIP range {}-{} to node {} because NFS server the device is not available or inactive", Util.longToIp(vIpStart), Util.longToIp(vIPEnd), dev.getMacaddress());
                }
                return 2;
            }
            if(nfs.getClientType() != serviceType) {
                msg.append("Can't move vip with serviceType " + serviceType + " to nfs " + nfs.getHostname() + " of serviceType " + nfs.getClientType());
                return 22;
            }
            for(Long vip = vIpStart; vip <= vIPEnd; vip++) {
                VirtualIPInfo vipInfo = serverVipsMap.get(vip);
                if(vipInfo == null) {
                    msg.append("Unknown vip" + Util.longToIp(vip));
                    if(LOG.isDebugEnabled()) {
                        LOG.debug("Failed moving the VIP range {}-{} to node {} because vip {} doesn't exist", Util.longToIp(vIpStart), Util.longToIp(vIPEnd), dev.getMacaddress(), Util.longToIp(vip));
                    }
                    return 2;                            
                }
                if(vipInfo.getServiceType() != serviceType) {
                    return 22;
                }
                if(vipInfo.getDevInfoCount() > 0)
                {
                    boolean found = false;
                    StringBuilder maclist = new StringBuilder();
                    for(InterfaceInfo d : vipInfo.getDevInfoList()) {
                        if(d.getMacaddress().equalsIgnoreCase(dev.getMacaddress())) {
                            found = true;
                            break;
                        }
                        if(maclist.length() == 0) {
                            maclist.append(d.getMacaddress());
                        }
                        else {
                            maclist.append(", " + d.getMacaddress());
                        }
                    }
                    if(!found) {
                        msg.append("VIP address " + Util.longToIp(vip) + " can't be moved to macaddress " + dev.getMacaddress() +
                                   " . vip can be assigned only to :" + maclist.toString());
                        LOG.debug(msg);
                        return 22;
                    }
                }
            }
            // Keep the vips in the unassigned list for some time before
            // they are brought up on the new device
            LOG.info("Moving the VIP range {}-{} to node {}", Util.longToIp(vIpStart), Util.longToIp(vIPEnd), dev.getMacaddress());
            long delayedAdd = System.currentTimeMillis() + 60 * 1000;
            for(Long vip = vIpStart; vip <= vIPEnd; vip++) {

                // Addresses already on the target mac keep their assignment and get no move-to
                // entry.
                InterfaceInfo oldIf = assignedVips.get(vip);
                if(oldIf != null) {
                    if(oldIf.getMacaddress().equalsIgnoreCase(dev.getMacaddress())) {
                        if(LOG.isDebugEnabled()) {
                            LOG.debug("VIP {} is already on the moveto device with macaddress {}", Util.longToIp(vip), dev.getMacaddress());
                        }
                        continue;
                    }
                }
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Added vip {} to for delayed add to device {}", Util.longToIp(vip), dev.getMacaddress());
                }
                removevIp(vip, false);
                serverMoveToMacMap.put(vip, dev.getMacaddress());
                addToUnAssignedList(vip, delayedAdd);
            }
        }
        finally {
            topoLock.writeLock().unlock();
        }
        return 0;
    }


    /**
     * Returns a sorted copy of the per-address map taken under the write lock, so callers can
     * iterate without holding the lock.
     */
    public Map<Long, VirtualIPInfo> getAssignablevIPList() {
        Map<Long, VirtualIPInfo> clone = null;
        topoLock.writeLock().lock();
        try {
            clone = new TreeMap<Long, VirtualIPInfo>(serverVipsMap);
        } finally {
            topoLock.writeLock().unlock();
        }
        return clone;
    }

    private boolean doSvcNeedVip(ClientType sType) {
        // Only the NFS and S3 services get vips assigned
        return ((sType == ClientType.NFS_V3) || (sType == ClientType.NFS_V4) || (sType == ClientType.S3));
    }

    /**
     * Pages over devices, not entries: start and limit count devInfo items across the sorted
     * entries, and entries whose service needs no address are skipped and not counted. Example:
     * entries with 3 and 4 devices, start 2, limit 3. The first gives an entry holding its third
     * device, the second an entry holding its first two devices; count is 3 and totalCount is 7.
     */
    public VipInfoList getNfsMacs(ListVirtualIpRequest req,
                                  int start,
                                  int limit) throws InvalidFilterException {

        List<VirtualIPInfo> list = null;
        synchronized(vipSorterNfsServers) {
            vipSorterNfsServers.setFilters(req.getFilterList());
            ListSortKey sortKey = ListSortKey.Default;
            if(req.hasSortKey()) {
                sortKey = req.getSortKey();
            }
            try {
                list = vipSorterNfsServers.getSortedList(sortKey);
            } catch(Exception e) {
                LOG.warn("getNfsMacs: Invalid filter while processing virtual IPs");
                throw new InvalidFilterException(e);
            }
        }

        List<VirtualIPInfo> finalList = new ArrayList<>();
        int count = 0, totalCount = 0;
        for(VirtualIPInfo vipInfo : list) {
            ClientType sType = vipInfo.getServiceType();

            //If service does not need vip then ignore it.
            if(!doSvcNeedVip(sType)) {
                LOG.debug("getNfsMacs: ignoring service {} on host {}", sType, vipInfo.getAssignedDev().getHostname());
                continue;
            }
            int numDev = vipInfo.getDevInfoCount();
            totalCount += numDev;
            // The whole entry lies before the page start, so only start shrinks.
            if (start > 0 && start >= numDev) {
                start -= numDev;
            } else {
                // The page starts inside this entry: the remaining start devices are skipped and
                // up to limit devices are copied.
                if (start > 0) {
                    VirtualIPInfo.Builder curVipInfo = VirtualIPInfo.newBuilder(vipInfo).clearDevInfo();
                    List<InterfaceInfo> devices = vipInfo.getDevInfoList();
                    for (InterfaceInfo device : devices) {
                        if (start > 0) {
                            start--;
                            continue;
                        }
                        if(limit > 0) {
                            limit--;
                            curVipInfo.addDevInfo(device);
                            count++;
                        }
                    }
                    finalList.add(curVipInfo.build());
                } else {
                    // A limit greater than the device count takes the entry as it is; an equal or
                    // smaller limit copies only the first limit devices.
                    if (limit > numDev) {
                        finalList.add(vipInfo);
                        limit -= numDev;
                        count += numDev;
                    } else if (limit > 0) {
                        VirtualIPInfo.Builder curVipInfo = VirtualIPInfo.newBuilder(vipInfo).clearDevInfo();
                        List<InterfaceInfo> devices = vipInfo.getDevInfoList();
                        for (InterfaceInfo device : devices) {
                            if (limit > 0) {
                               curVipInfo.addDevInfo(device);
                               limit --;
                               count ++;
                            }
                        }
                        finalList.add(curVipInfo.build());
                    }
                }
            }
        }

        return new VipInfoList(totalCount, finalList, count);
    }

    /**
     * Pages over sorted entries, returning entries from start up to start+limit together with the
     * unpaged count. Example: with 10 entries, start 8 and limit 5 give entries 8 and 9, and start
     * 10 gives an empty page.
     */
    public VipInfoList buildvIPAssignments(ListVirtualIpRequest req, int start, int limit) throws InvalidFilterException {

        List<VirtualIPInfo> list = null;
        synchronized(vipSorterAssignment) {
            vipSorterAssignment.setFilters(req.getFilterList());
            ListSortKey sortKey = ListSortKey.Default;
            if(req.hasSortKey()) {
                sortKey = req.getSortKey();
            }
            try {
                list = vipSorterAssignment.getSortedList(sortKey);
            } catch(Exception e) {
                LOG.warn("buildvIPAssignments: Invalid filter while processing virtual IPs");
                throw new InvalidFilterException(e);
            }
        }

        int totalCount = list.size();
        if (start >= list.size()) {
            return new VipInfoList(totalCount, new ArrayList<VirtualIPInfo>(), 0);
        } else {
            int end = Math.min(start + limit, list.size());
            List<VirtualIPInfo> subList = new ArrayList<>(list.subList(start, end));
            return new VipInfoList(totalCount, subList, subList.size());
        }
    }

    /**
     * Same paging as buildvIPAssignments, applied to the configured ranges from the
     * admin-configured sorter.
     */
    public VipInfoList buildvIPConfig(ListVirtualIpRequest req, int start, int limit) throws InvalidFilterException {
        List<VirtualIPInfo> list = null;
        synchronized(vipSorterAdminConfiged) {
            vipSorterAdminConfiged.setFilters(req.getFilterList());

            ListSortKey sortKey = ListSortKey.Default;
            if(req.hasSortKey()) {
                sortKey = req.getSortKey();
            }
            try {
                list = vipSorterAdminConfiged.getSortedList(sortKey);
            } catch(Exception e) {
                LOG.warn("buildvIPAssignments: Invalid filter while processing virtual IPs");
                throw new InvalidFilterException(e);
            }
        }

        int totalCount = list.size();
        if (start >= totalCount) {
            return new VipInfoList(totalCount, new ArrayList<VirtualIPInfo>(), 0);
        } else {
            int end = Math.min(start + limit, list.size());
            List<VirtualIPInfo> subList = new ArrayList<>(list.subList(start, end));
            return new VipInfoList(totalCount, subList, subList.size());
        }

    }


    /**
     * Returns a copy of v in which each devInfo entry is replaced, position by position, with the
     * full interface details stored for its mac. Macs without stored details keep the given entry.
     */
    public VirtualIPInfo createVirtualIPInfoBuilder(VirtualIPInfo v) {
        VirtualIPInfo.Builder vb = VirtualIPInfo.newBuilder(v);
        for(int j = 0; j < v.getDevInfoCount(); j ++) {
            String macaddr = v.getDevInfo(j).getMacaddress();
            InterfaceInfo ifIn = getInterfaceInfo(macaddr);

            if(ifIn != null) {
                InterfaceInfo.Builder ifb = InterfaceInfo.newBuilder(ifIn);
                vb.setDevInfo(j, ifb);

            }
        }
        return vb.build();
    }

    public List<Node> getNFSServers() {
        return getNFSServers(false);
    }

    /**
     * Snapshot of the registered servers, optionally sorted by host name; servers registered later
     * do not appear in it.
     */
    public List<Node> getNFSServers(boolean sortByName) {
        List<Node> servers = new ArrayList<Node> (serverIdToNFSMap.values());
        if (sortByName)
            Collections.sort(servers, s_hostNameComp);
        return servers;
    }

    /**
     * Null when the address has no preference.
     */
    public InterfaceInfo getPreferredMac(Long vIp) {
        topoLock.readLock().lock();
        try {
            return serverVipPreferredMacMap.get(vIp);
        } finally {
            topoLock.readLock().unlock();
        }
    }
    /**
     * Sorted copy of the range configuration, keyed by range start.
     */
    public Map<Long, VirtualIPInfo> getVIpConf() {
        Map<Long, VirtualIPInfo> clone = null;
        topoLock.readLock().lock();
        try {
            clone = new TreeMap<Long, VirtualIPInfo>(serverVipConf);
        } finally {
            topoLock.readLock().unlock();
        }
        return clone;
    }

    /**
     * Copy of the address-to-interface assignments, taken under the read lock.
     */
    public Map<Long, InterfaceInfo> getAssignedvIPList() {
        Map<Long, InterfaceInfo> clone = null;
        topoLock.readLock().lock();
        try {
            clone = new HashMap<Long, InterfaceInfo>(assignedVips);
        } finally {
            topoLock.readLock().unlock();
        }
        return clone;
    }

    public InterfaceInfo getInterfaceInfo(Long vip) {
        return assignedVips.get(vip);
    }

    /**
     * Loads the stored preferred macs, keeps only those for addresses in serviceVips, and rebuilds
     * the reverse mac-to-addresses lists one address at a time.
     */
    private void initNfsVipPreferredMacMap(Set<Long> serviceVips) throws InvalidProtocolBufferException {
        Map<Long, InterfaceInfo> allPreferredVip = tableStore.getNfsVIpPreferredMacMap();
        for(Map.Entry<Long, InterfaceInfo> vipEntry : allPreferredVip.entrySet()) {
            if(!serviceVips.contains(vipEntry.getKey()))
                continue;
            serverVipPreferredMacMap.put(vipEntry.getKey(), vipEntry.getValue());
        }
        // add this to global Map : ServerPreferredMacToVipList
        for(Long vip : serverVipPreferredMacMap.keySet()) {
            InterfaceInfo i = serverVipPreferredMacMap.get(vip);
            AddVIPsToPreferredMacToVipList(vip, vip, i.getMacaddress());
        }
    }
    // Given a virtual IP get the NFS server that is serving it
    public Node GetNFSServerForAssignedVip(Long vip) {
        // Null when the address is unassigned or when no server owns its mac.
        if( assignedVips.get(vip) == null)
            return null;
        String iface = assignedVips.get(vip).getMacaddress();
        if(iface == null)
            return null;
        return serverMacToNFSMap.get(iface);
    }

    /**
     * Re-expands every stored range and queues every address due at once; unAssignAllvIps calls it
     * after clearing the maps.
     */
    public void initvIpAssignments() {
        for(Long vIP : serverVipConf.keySet()) {
            VirtualIPInfo vIpInfo = serverVipConf.get(vIP);
            long vIpEnd = vIpInfo.getVIpEnd();
            populateDiscrete(vIP, vIpEnd, vIpInfo, true);
        }
    }

    // Expands a vip range into one serverVipsMap entry per address, keeps the
    // balancer groups in sync and optionally queues each address for assignment.
    public void populateDiscrete(long start, long end, VirtualIPInfo vIpInfo, boolean assign) {
        for(long ip = start; ip <= end; ip++) {
            // The copy keeps the range's VIpStart and VIpEnd and changes only the address, which
            // editVirtualIpConfig relies on to find the range key.
            VirtualIPInfo.Builder vb = vIpInfo.toBuilder();
            InterfaceInfo.Builder ib = vb.getVIpInfo().toBuilder();
            ib.setIp(ip);
            vb.setVIpInfo(ib);
            VirtualIPInfo newVipInfo = vb.build();
            // A replaced entry is first removed from its balancer group, because a changed mac
            // list can move the address to another group.
            VirtualIPInfo oldVipInfo = serverVipsMap.put(ip, newVipInfo);
            if(oldVipInfo != null) {
                vipBalancer.removeVipFromBalancerGroup(oldVipInfo);
            }
            vipBalancer.addVipToBalancerGroup(newVipInfo);
            if(assign) {
                unassignedVips.put(ip, (long)0);
            }
        }
    }

    /**
     * Finds the range that an edit of vIP..vIpEnd falls in: by range key when vIP starts a stored
     * range, otherwise through the per-address entry. Status 2 for an unknown address and 34 when
     * the edit ends past the range; on success createSplits fills in the splits.
     */
    private OriginalvIP getOriginalvIpConfig(Long vIP, long vIpEnd, VirtualIPInfo newInfo) {
        OriginalvIP ovIP = new OriginalvIP();

        VirtualIPInfo  oVipCfg = serverVipConf.get(vIP);

        if(oVipCfg == null){
            VirtualIPInfo v = serverVipsMap.get(vIP);
            if(v == null) {
                ovIP.status = 2;
                return ovIP;
            }
            if(vIP < v.getVIpStart()) {
                ovIP.status = 34;
                return ovIP;
            }
            if(vIpEnd > v.getVIpEnd()) {
                ovIP.status = 34;
                return ovIP;
            }
            ovIP.v = v;
        }
        else {
            if(vIpEnd > oVipCfg.getVIpEnd()) {
                ovIP.status = 34;
                return ovIP;
            }
            ovIP.v = oVipCfg;
        }

        createSplits(ovIP, vIP, vIpEnd, newInfo);
        return ovIP;
    }

    /**
     * Splits the old range around the edited span nvBegin..nvEnd, giving the span newInfo and the
     * rest the old config. Example with old 10..20: an edit of 13..15 gives 10..12 old, 13..15 new
     * and 16..20 old; 10..14 gives 10..14 new and 15..20 old; 16..20 gives 10..15 old and 16..20
     * new. A single-address range or an exact match needs no split.
     */
    private void createSplits(OriginalvIP ovIP, Long vIP, long nvEnd, VirtualIPInfo newInfo) {
        long ovBegin = ovIP.v.getVIpStart();
        long ovEnd = ovIP.v.getVIpEnd();

        if(ovBegin == ovEnd) {
            // This a descrete IP; New IP entry is replacing it
            ovIP.nSplits = 0;
            return;
        }

        long nvBegin = vIP;
        if(ovBegin == nvBegin && ovEnd == nvEnd) {
            // The new vIP has the same range as the old one, so only the data will be updated
            ovIP.nSplits = 0;
            return;
        }

        VirtualIPInfo pop;
        long st = ovBegin;
        long end;

        if(ovBegin == nvBegin) {
            pop = newInfo;
            end = (nvEnd);
        }
        else {
            pop = ovIP.v;
            // The leading old part ends one below the edit start; min(nvBegin, nvEnd) equals
            // nvBegin for any span whose start is not above its end.
            end = (nvBegin < nvEnd) ? nvBegin : nvEnd;
            end--;
        }
        ovIP.addSplit(st, end, pop);

        if(ovBegin == nvBegin || ovEnd == nvEnd) {
            // the remainder keeps the old config when the edited range is a prefix
            pop = (ovBegin == nvBegin) ? ovIP.v : newInfo;
            st = end+1;
            end = ovEnd;
        }
        else {
            // Edit strictly inside the range: the middle split is the edit, and the tail keeps the
            // old config.
            pop = newInfo;
            ovIP.addSplit(nvBegin, nvEnd, pop);

            st = nvEnd+1;
            end = ovEnd;
            pop = ovIP.v;
        }

        ovIP.addSplit(st, end, pop);
    }


    /**
     * Removes the preferences of every address from vIP to vIpEnd and returns the store status.
     */
    private int RemoveFromPreferredMacAddressList(Long vIP, long vIpEnd) {
        ArrayList<Long> vips = new ArrayList<Long>();
        for(long v = vIP; v <= vIpEnd; v++) {
            vips.add(v);
        }
        return RemoveVIPsFromPreferredMacList(vips);
    }

    /**
     * Stores the preference, then pulls each address in the span toward the preferred server when
     * that server is registered and active. Unassigned addresses are queued one minute out.
     * Addresses on another mac are unassigned and queued after getVipReAssignTime of their current
     * server, for example 8000 ms for a server with a 2000 ms heartbeat.
     */
    private int UpdatePreferredMacAddressList(Long vIP, long vIpEnd, String mac) {
        int status = AddVIPsToPreferredMacList(vIP, vIpEnd, mac);
        if(status != 0) {
            return status;
        }
        Node nfs = serverMacToNFSMap.get(mac);
        if(nfs == null) {

            // The preffered server doesn't exist, we can just return, We have updated the config store and whenever the server will come up we will try to assign it.
            LOG.error("Update preferred mac address list, could not find the nfsserver for macaddress {} for vip range {}-{}", mac, Utils.longToIp(vIP), Utils.longToIp(vIpEnd));
            return 0;
        }
        if(!nfs.isActive()) {
            // The preffered server is not active, We can just return from here We have updated the config store and whenever the server will become active we will try to assign it.
            LOG.error("Update preferred mac address list, NFS server for macaddress {} is not active  for vip range {}-{}", mac, Utils.longToIp(vIP), Utils.longToIp(vIpEnd));

            return 0;
        }

        long oneMin = System.currentTimeMillis() + 60 * 1000;
        for (Long vip = vIP; vip <= vIpEnd; vip++) {
            // we need to move vip to the preferred mac address server
            InterfaceInfo oldIf = assignedVips.get(vip);
            if (oldIf == null) {
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Added unassigned vip " + Util.longToIp(vip) + " to for delayed add to device " + mac);
                }
                removevIp(vip, false);
                addToUnAssignedList(vip, oneMin);
            } else {
                if (oldIf.getMacaddress().equalsIgnoreCase(mac)) {
                    // vip already assigned to the NFS server
                } else {
                    long delayedAdd = getVipReAssignTime(serverMacToNFSMap.get(oldIf.getMacaddress()));
                    if(LOG.isDebugEnabled()) {
                        LOG.debug("Added vip {} to device {} after {} ms", Util.longToIp(vip), mac, delayedAdd);
                    }
                    removevIp(vip, false);
                    // We are going to move the vip to the NFS Server that is preferred
                    addToUnAssignedList(vip, delayedAdd);
                }
            }
        }
        return 0;
    }

    /**
     * Compares the allowed macs of the old and new config for vIP..vIpEnd, returning false only
     * when neither has any. Fills rmvIPs with addresses in the span that sit on a mac no longer
     * allowed, and leaves in newMacs only the macs the old config lacked. Example: old A,B and new
     * B,C put the addresses on A into rmvIPs and leave newMacs as C.
     */
    private boolean getModifications(Long vIP, long vIpEnd, 
                                     VirtualIPInfo newvInfo,
                                     VirtualIPInfo old,
                                     Set<Long> rmvIPs,
                                     Set<String> newMacs) {

        int oDevCount = old.getDevInfoCount();
        int nDevCount = newvInfo.getDevInfoCount();
        
        if( (oDevCount == 0) && (nDevCount == 0)) {
            return false;
        }

        for(int i = 0; i < nDevCount; i++) {
            InterfaceInfo ifInfo = newvInfo.getDevInfo(i);

            if(ifInfo.hasMacaddress()) {
                newMacs.add(ifInfo.getMacaddress());
            }
        }

        // From unrestricted to restricted: every assigned address outside the new list must move.
        if(oDevCount == 0) {
            for(long ip = vIP; ip <= vIpEnd; ip++) {
                if(!isAssignedTo(newMacs, ip)) {
                    rmvIPs.add(ip);
                }
            }
            return true;
        }

        if(nDevCount == 0) {
            // We are removing the preference for the Vip, So nothing happens
            return true;
        }

        HashSet<String> oldMacs = new HashSet<String>();

        for(int i = 0; i < oDevCount; i ++ ) {
            InterfaceInfo ifInfo = old.getDevInfo(i);

            if(ifInfo.hasMacaddress()) {
                oldMacs.add(ifInfo.getMacaddress());
            }
        }

        boolean changed;
        // After this, oldMacs holds only the dropped macs.
        oldMacs.removeAll(newMacs);
        if(oldMacs.size() == 0) {
            // No mac dropped and the same device count: the lists are treated as unchanged, so
            // newMacs is emptied and nothing counts as new.
            if(nDevCount == oDevCount) {
                // Both of them could be same
                changed = false;
                newMacs.clear();
            }
            else {
                changed = true;
            }
        }
        else {
            changed = true;
            for(long ip = vIP; ip <= vIpEnd; ip++) {
                if(isAssignedTo(oldMacs, ip)) {
                    rmvIPs.add(ip);
                }
            }
        }

        // Rebuilds the full old set, so the removal below leaves only the macs the old config
        // lacked.
        for(int i = 0; i < oDevCount; i ++) {
            InterfaceInfo ifInfo = old.getDevInfo(i);
            if(ifInfo.hasMacaddress()) {
                oldMacs.add(ifInfo.getMacaddress());
            }
        }

        newMacs.removeAll(oldMacs);

        return true;
    }

    /**
     * True when the address is assigned to an interface whose mac is in macs; the set lookup is
     * case-sensitive.
     */
    private boolean isAssignedTo(Set<String> macs, Long vIP) {
        InterfaceInfo ifInfo = assignedVips.get(vIP);
        if(ifInfo == null) {
            return false;
        }
        boolean assigned = false;
        String aDev = ifInfo.getMacaddress();
        if(macs.contains(aDev)){
            assigned = true;
        }
        return assigned;
    }

    /**
     * Store first; the cache entry is removed only when the store delete succeeds.
     */
    private int removevIpFromConfig(Long vIP) {

        int status = tableStore.removeVirtualIp(vIP);
        if(status == 0) {
            serverVipConf.remove(vIP);
        }

        return status;
    }

    /**
     * For addresses the node lists in getVirtualIps that are recorded as assigned to this same
     * server, requeues them due at once and returns them. Passed as prevVips to the balancer, such
     * a set keeps those addresses due at once instead of one minute out.
     */
    public Set<Long> reclaimVipsFromPrevRun(Node nfs) {
        Long servId = nfs.getServerId();
        Set<Long> vIps = nfs.getVirtualIps();
        Set<Long> prevVips = new HashSet<Long>(vIps.size());

        if (vIps != null) {
            for(Long vIP : vIps) {
                InterfaceInfo oInfo = assignedVips.get(vIP);
                if( (oInfo == null) || (oInfo.getServerID() != servId)) {
                    continue;
                }
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Adding to unassigned list vip {} because NFSServer {} didn't report this vip ", Util.longToIp(vIP), nfs.getHostname());
                }
                addToUnAssignedList(vIP, 0);
                prevVips.add(vIP);
            }
        }

        return prevVips;
    }


    /**
     * Reconciles the addresses a registering node reports. An address with no recorded owner is
     * adopted on the node's matching device; an address recorded on another server is stripped
     * from the node, and its interface goes into the returned list. Returns an empty list for a
     * null node.
     */
    public List<InterfaceInfo> getCurrentConflictingVips(Node nfs) {
        ArrayList<InterfaceInfo> cInfos = new ArrayList<InterfaceInfo>(1);

        if (nfs == null) {
            return cInfos;
        }

        Long servId = nfs.getServerId();
        Set<Long> vIps = nfs.getVirtualIps();

        if(LOG.isDebugEnabled()) {
            LOG.debug("NFS Registration from: {}: with vIPs: {}", nfs.getHostname(), vIps);
        }

        for(Long vIP : vIps) {
            InterfaceInfo aInfo = assignedVips.get(vIP);

            if(aInfo == null) {
                // assignvIP does nothing when the node has no device for the address, leaving the
                // maps unchanged.
                InterfaceInfo devInfo = nfs.findDevice(vIP);
                assignvIP(vIP, devInfo);
                LOG.info("NFS Reg: Handing back its vIP: {}: host={}", Util.longToIp(vIP), nfs.getHostname());
            } else {
                if(aInfo.getServerID() != servId) {
                    InterfaceInfo ifinfo = nfs.removeAssignedvIP(vIP);
                    if (ifinfo != null) {
                        cInfos.add(ifinfo);
                    }
                    LOG.warn("Virtual IP Conflict: IP on: {} : also attempted registration on: {}", aInfo.getHostname(), nfs.getHostname());
                }
            }
        }
        return cInfos;
    }




    /**
     * For each device of nfs, every address that prefers that device's mac and is currently up
     * elsewhere is unassigned and queued after its current server's reassign delay. That server is
     * appended to fromServers once per moved address. Unassigned addresses are left to the normal
     * assignment round.
     */
    public void movePreferredVIPsForNFS(Node nfs, List<Node> fromServers) {
        // Given the list of devices move all preffered vip for that mac address to this NFS server

        for(InterfaceInfo devices : nfs.getDevices()) {
            String macaddress = devices.getMacaddress();

            List<Long> vips = serverPreferredMacToVipList.get(macaddress);
            if(vips != null) {
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Node {} device {} preferred vip count {}", nfs.getHostname(), macaddress, vips.size());
                    for(int i = 0; i < vips.size(); i++) {
                        LOG.debug("Preferred vip {}", Utils.longToIp(vips.get(i)));
                    }
                }
                for(int i = 0; i < vips.size(); i++) {
                    Long vip = vips.get(i);
                    InterfaceInfo oldIf = assignedVips.get(vip);
    
                    if(oldIf == null) {
                        // not assigned anywhere; the normal assignment path will pick it up
                        LOG.info("The vip {} is not assigned to any node so no need to assign it here it will get reassigned by itself", Utils.longToIp(vip));
                    }
                    else {
                        if(oldIf.getMacaddress().equalsIgnoreCase(macaddress)) {
                            // vip already assigned to the NFS server
                            LOG.info("VIP {} is already on the node {} mac {} no need to move again to the node", Utils.longToIp(vip), nfs.getHostname(), macaddress);
                        }
                        else {
                            LOG.info("Moving the vip {} from node {} {} to node {} {}", Utils.longToIp(vip),
                                     oldIf.getMacaddress(), oldIf.getIp(), macaddress, nfs.getHostname());
                            // we are going to move the vip to the NFS Server that is preferred
                            Node fromNfs = serverMacToNFSMap.get(oldIf.getMacaddress());
                            if(fromNfs != null) {
                                fromServers.add(fromNfs);
                            }

                            long delayedAdd = getVipReAssignTime(fromNfs);
                            removevIp(vip, false);
                            addToUnAssignedList(vip, delayedAdd);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the address as up on info and removes it from the queue; a null info changes nothing.
     */
    private void assignvIP(Long vIP, InterfaceInfo info) {
        if(info != null) {
            LOG.info("Assigned the vIP {} to {}:{}:{}", Util.longToIp(vIP), info.getHostname(), info.getDevicename(), Util.longToIp(info.getIp()));
            unassignedVips.remove(vIP);
            assignedVips.put(vIP, info);
        }
    }

    /**
     * Store first; serverVipConf is updated only on success.
     */
    private int addConfigToStore(Long vIP, VirtualIPInfo vIpInfo) {

        int status = tableStore.addVirtualIpConfig(vIP, vIpInfo);
        if(status == 0) {
            serverVipConf.put(vIP, vIpInfo);
        }

        return status;
    }

    /**
     * The store status is returned, but the in-memory preferences are removed either way. The
     * reverse-list removal must come before the map removal, because it reads the mac from
     * serverVipPreferredMacMap.
     */
    private int RemoveVIPsFromPreferredMacList(ArrayList<Long> removeVipList) {
        int status = tableStore.removeVIPsFromPreferredMacList(removeVipList);
        for(long vip : removeVipList) {
            if(LOG.isDebugEnabled()) {
                LOG.debug("Removing the VIP {} from preferred mac map", Util.longToIp(vip));
            }
            RemoveVIPFromNfsPreferredMacToVipList(vip);
            serverVipPreferredMacMap.remove(vip);
        }
        return status;
    }

    /**
     * Store first; on failure nothing in memory changes. Each address is taken off its old mac's
     * reverse list before its map entry is overwritten, and then all are appended to the new mac's
     * list.
     */
    private int AddVIPsToPreferredMacList(Long vIP, long vIpEnd, String macaddress) {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Adding the VIP range {}-{} macaddress {} in preferred mac map", Util.longToIp(vIP), Util.longToIp(vIpEnd), macaddress);
        }
        InterfaceInfo.Builder i = InterfaceInfo.newBuilder();
        i.setMacaddress(macaddress);
        int status = tableStore.addVIPsToPreferredMacList(vIP, vIpEnd, i.build());

        if(status != 0) {
            return status;
        }
        for(long v = vIP; v <= vIpEnd; v++) {
            RemoveVIPFromNfsPreferredMacToVipList(v);
            serverVipPreferredMacMap.put(v, i.build());
        }
        // add it to global preference list
        AddVIPsToPreferredMacToVipList(vIP, vIpEnd, macaddress);

        return 0;
    }

    /**
     * Looks up the current preferred mac of the address and removes the address from that mac's
     * list, dropping the list when it becomes empty.
     */
    private void RemoveVIPFromNfsPreferredMacToVipList(long vip) {
        InterfaceInfo oldInf = serverVipPreferredMacMap.get(vip);
        if(oldInf == null)
            return;
        String macaddress = oldInf.getMacaddress();
        List<Long> l = serverPreferredMacToVipList.get(macaddress);
        if(l != null) {
            if(LOG.isDebugEnabled()) 
                LOG.debug("Removing the vip {} from preferredmac to vip list for mac {}", Utils.longToIp(vip), macaddress);

            l.remove(Long.valueOf(vip));
            if(l.isEmpty()) {
                serverPreferredMacToVipList.remove(macaddress);
            }
        }
    }

    /**
     * Appends every address of the span to the mac's list, creating the list when missing.
     */
    private void AddVIPsToPreferredMacToVipList(Long vIP, long vIpEnd, String macaddress) {
        List<Long> l = serverPreferredMacToVipList.get(macaddress);
        if(l == null) {
            l = new ArrayList<Long>();
        }
        for(long v = vIP; v <= vIpEnd; v++) {
            LOG.debug("Adding the vip{} from preferredmac to vip list for mac {}", Utils.longToIp(v), macaddress);
            l.add(v);
        }
        serverPreferredMacToVipList.put(macaddress, l);
    }

    /**
     * Returns an absolute due time. Example: a source server with a 2000 ms heartbeat gives now +
     * max(2000, 5000) + 3000 = now + 8000; one with 10000 ms gives now + 13000.
     */
    public long getVipReAssignTime(Node fromNfs) {

        long numMillisToWait = 60 * 1000;

        //
        // Wait for the source server's heartbeat interval (at least five
        // seconds) plus a 3 second margin; when the source server is unknown,
        // wait one minute.
        //
        final int VIP_RESEND_DELAY_EXTRA = 3 * 1000;

        if (fromNfs != null) {
            numMillisToWait = Math.max(fromNfs.getHbIntervalMillis(), FIVE_SECONDS) + VIP_RESEND_DELAY_EXTRA;
        }

        return System.currentTimeMillis()  + numMillisToWait;
    }

    /**
     * Only addresses the node has assigned, according to isVipAssigned, are requeued due at once
     * and passed to addFailedvIps; reports for other addresses are ignored.
     */
    public void reclaimFailedVips(Node nfs, List<VirtualIPInfo> failedvIps) {
        List<VirtualIPInfo> failVips = new ArrayList<VirtualIPInfo>();
        for(VirtualIPInfo vInfo : failedvIps) {
            if (!nfs.isVipAssigned(vInfo.getVIpInfo().getIp())) {
                continue;
            }
            failVips.add(vInfo);
            addToUnAssignedList(vInfo.getVIpInfo().getIp(), 0);
        }
        nfs.addFailedvIps(failVips);
    }


    /**
     * Unassigns an address: removes it from both queues and detaches it from the first server
     * holding it. When it had a recorded device, queues a record built from the address and that
     * device for that server's next heartbeat. With removeFromnfsVipMap set, the per-address entry
     * and its balancer membership also go; without it, the address can be queued again with its
     * config intact. Unknown addresses are ignored.
     */
    public void removevIp(Long vIP, boolean removeFromnfsVipMap) {
        VirtualIPInfo v;

        if ((v = serverVipsMap.get(vIP)) == null) {
            return;
        }

        LOG.info("UnAssigning vIP={}", Util.longToIp(vIP));

        if(removeFromnfsVipMap) {
            VirtualIPInfo old = serverVipsMap.remove(vIP);
            if(old != null) {
                vipBalancer.removeVipFromBalancerGroup(old);
            }
        }

        // remove it from assigned vips list
        InterfaceInfo dev = assignedVips.remove(vIP);
        // remove it from the unassigned
        unassignedVips.remove(vIP);

        // Remove it from the Server
        Node nfs = null;
        for(Node server : serverIdToNFSMap.values()) {
            if( server.removeAssignedvIP(vIP) != null) {
                nfs = server;
                break;
            }
        }
        if(nfs != null && dev != null) {
            ReAssignInfo r = new ReAssignInfo(v.getVIpInfo(), dev, true);
            addToSendWithNextHB(nfs.getServerId(), r);
        }
    }


    /**
     * Requeues every address the node holds, due after the node's reassign delay, for example 8000
     * ms for a 2000 ms heartbeat.
     */
    public void failoverVips(Node nfs) {

        long delayedAdd = getVipReAssignTime(nfs);
        Set<Long> vIPs = nfs.getVirtualIps();
        for(Long vIP : vIPs) {
            removevIp(vIP, false);
            addToUnAssignedList(vIP, delayedAdd);
        }
    }

    // Drops all vip assignments and rebuilds them from the configuration
    void unAssignAllvIps() {
        topoLock.writeLock().lock();
        try {
            // The mac maps are cleared as well, so mac lookups find no server until addMacToServer
            // fills them again.
            serverVipsMap.clear();
            assignedVips.clear();
            unassignedVips.clear();
            serverMacAddrMap.clear();
            serverMacToNFSMap.clear();
            vipBalancer.removeAllVips();
            initvIpAssignments();
            // One shared record goes to every registered server after its addresses are cleared.
            ReAssignInfo r = new ReAssignInfo(true);

            for (Long id : serverIdToNFSMap.keySet()) {

                Node nfs = serverIdToNFSMap.get(id);
                nfs.removeAllvIps();
                addToSendWithNextHB(id, r);
            }
        } finally {
            topoLock.writeLock().unlock();
        }
    }

    /**
     * Creates the server's list on first use; records build up until reclaimFailedVipsAndReAssign
     * removes the list.
     */
    public void addToSendWithNextHB(Long serverId, ReAssignInfo r) {
        List<ReAssignInfo> l = sendWithNextHB.get(serverId);
        if (l == null) {
            l = new ArrayList<ReAssignInfo>();
            sendWithNextHB.put(serverId, l);
        }
        l.add(r);
    }

    public void removeToSendWithNextHB(Long serverId) {
        sendWithNextHB.remove(serverId);
    }

    /**
     * Queues or requeues the address with due time time, replacing any earlier time, and drops its
     * assignment record; 0 means due at once.
     */
    public void addToUnAssignedList(Long vIP, long time) {
        unassignedVips.put(vIP, time);
        assignedVips.remove(vIP);
        LOG.info("Unassigned the vIP {}", Util.longToIp(vIP));
    }

    /**
     * Balances every group the server can take part in; addresses in prevVips are queued due at
     * once.
     */
    void RunVipBalancerForServer(Node newNfs, Set<Long> prevVips) {
        vipBalancer.RunVipBalancerForServer(newNfs, prevVips);
    }

    int nfsvIPConfSize() {
        return serverVipConf.size();
    }

    void addMacToServer(String mac, InterfaceInfo iface, Node s) {
        serverMacToNFSMap.put(mac, s);
        serverMacAddrMap.put(mac, iface);
    }

    void addNewServer(Long serverId, Node s) {
        serverIdToNFSMap.put(serverId, s);
    }

    /**
     * When the last server leaves, firstNfsSeenTime resets, so the 30-second warm-up starts again
     * with the next heartbeat.
     */
    void removeServer(Long serverId) {
        serverIdToNFSMap.remove(serverId);

        if(serverIdToNFSMap.size() == 0) {
            firstNfsSeenTime = 0;
        }
    }

    /**
     * Snapshot of the servers sorted by host name, the same as getNFSServers(true).
     */
    public List<Node> getServers() {
        List<Node> servers = new ArrayList<Node> (serverIdToNFSMap.values());
        Collections.sort(servers, s_hostNameComp);
        return servers;
    }


    /**
     * One stored range produced by createSplits.
     */
    private class Splits {
        long splitBegin, splitEnd;
        VirtualIPInfo newInfo;
    }

    /**
     * Result of getOriginalvIpConfig: the old config or a nonzero status, plus the splits;
     * createSplits adds none, two or three, so three slots are enough.
     */
    private class OriginalvIP {
        VirtualIPInfo v;
        int status;
        int nSplits;
        Splits[] splits;
        OriginalvIP() {
            nSplits = 0;
            splits = new Splits[3];
        }
        /**
         * Copies v with its range bounds set to b..e.
         */
        void addSplit(long b, long e, VirtualIPInfo v) {
            Splits s = new Splits();
            splits[nSplits++] = s;
            s.splitBegin = b;
            s.splitEnd = e;
            VirtualIPInfo.Builder vb = v.toBuilder();
            vb.setVIpStart(b);
            vb.setVIpEnd(e);
            s.newInfo = vb.build();
        }
    }


    /**
     * Deferred heartbeat work used when tryLock failed. It blocks on the write lock, and its
     * results reach the server through sendWithNextHB on a later heartbeat.
     */
    class NfsHbProcess implements Runnable {
        Node nfs;
        List<VirtualIPInfo> failedvIps;

        NfsHbProcess(Node nfs, List<VirtualIPInfo> failedvIps) {
            this.nfs = nfs;
            this.failedvIps = failedvIps;
        }

        public void run() {
            // Briefly yield before waiting for the topology lock
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex){
            }
            topoLock.writeLock().lock();
            try {
                reclaimFailedVips(nfs, failedvIps);
                assignReclaimedAndNewVips();
            }
            finally {
                topoLock.writeLock().unlock();
            }
        }
    }

    /**
     * Addresses that share one allowed-mac set. macs is set from the first address added,
     * space-separated in that address's devInfo order, and is used only by toString.
     */
    public class NfsVipBalancerGroup {
                List<VirtualIPInfo> vips = new ArrayList<VirtualIPInfo> ();
                String macs = null;

                public void addVip(VirtualIPInfo vipInfo) {
                    vips.add(vipInfo);

                    if (macs == null) {
                        StringBuilder b = new StringBuilder("");
                        for (InterfaceInfo i : vipInfo.getDevInfoList()) {
                            b.append(" " + i.getMacaddress());
                        }
                        macs = b.toString();
                    }
                }

                /**
                 * Removes by value equality of the message; NfsVipBalancer drops the group once
                 * its list is empty.
                 */
                public void removeVip(VirtualIPInfo vipInfo) {
                    vips.remove(vipInfo);
                }

                public List<VirtualIPInfo> getVipList() {
                    return vips;
                }

                public String toString() {
                    return macs;
                }

            }


    /**
     * Keeps groups keyed by the sorted, concatenated mac list (the empty key for unrestricted
     * addresses) and, for each mac, the groups that name it. Balancing for one server recounts
     * group loads, computes the average, fills the server from queued addresses and then takes
     * addresses from the servers at the end of the sorted list.
     */
    public class NfsVipBalancer {
        private static final long FORTY_SECONDS = 40000;

        private final List<NfsVipBalancerGroup> nfsVipBalancerGroups = new ArrayList<NfsVipBalancerGroup>();
        private final Map<String, NfsVipBalancerGroup> nfsMacListToBalancerGroupMap =
                new HashMap<String, NfsVipBalancerGroup>();
        private final Map<String, List<NfsVipBalancerGroup>> nfsMacToBalancerGroupsMap =
                new HashMap<String, List<NfsVipBalancerGroup>>();

        public void removeAllVips() {
            nfsVipBalancerGroups.clear();
            nfsMacListToBalancerGroupMap.clear();
            nfsMacToBalancerGroupsMap.clear();
        }

        /**
         * Returns the groups that name any of the server's macs, plus the unrestricted group when
         * it exists.
         */
        private List<NfsVipBalancerGroup> getNfsVipBalancerGroupsForNfsServer(Node s) {
            List<NfsVipBalancerGroup> groups = new ArrayList<NfsVipBalancerGroup> ();
            for (InterfaceInfo i : s.getDevices()) {
                List<NfsVipBalancerGroup> g;
                if ((g = nfsMacToBalancerGroupsMap.get(i.getMacaddress()))
                        != null) {
                    groups.addAll(g);
                }
            }

            NfsVipBalancerGroup group;
            if ((group = nfsMacListToBalancerGroupMap.get(""))
                    != null) {
                groups.add(group);
            }

            return groups;
        }

        public NfsVipBalancerGroup getNfsVipGroupForVip(VirtualIPInfo vipInfo) {
            String sortedMacs = getSortedMacs(vipInfo);
            NfsVipBalancerGroup g;
            g = nfsMacListToBalancerGroupMap.get(sortedMacs);
            return g;
        }

        public String getSortedMacs(VirtualIPInfo v) {
            // Key of the vip's group: the concatenation of its allowed
            // mac addresses in sorted order
            List<String> macs = new ArrayList<String> (v.getDevInfoCount());
            // Example: devices m2 and m1 give the key m1m2; no devices give the empty key.
            for (InterfaceInfo i : v.getDevInfoList()) {
                macs.add(i.getMacaddress());
            }

            Collections.sort(macs);
            StringBuilder b = new StringBuilder("");
            for (String mac : macs) {
                b.append (mac);
            }
            return b.toString();
        }

        /**
         * On first use of a mac set, creates and registers a group, listing it under each of its
         * macs, then adds the address.
         */
        public void addVipToBalancerGroup(VirtualIPInfo vipInfo) {

            NfsVipBalancerGroup g = getNfsVipGroupForVip(vipInfo);
            if (g == null) {
                g = new NfsVipBalancerGroup();
                nfsVipBalancerGroups.add(g);

                String sortedMacs = getSortedMacs(vipInfo);

                nfsMacListToBalancerGroupMap.put(sortedMacs, g);

                for (InterfaceInfo i :vipInfo.getDevInfoList()) {
                    List<NfsVipBalancerGroup> vipGroups =
                        nfsMacToBalancerGroupsMap.get(i.getMacaddress());
                    if (vipGroups == null) {
                        vipGroups = new ArrayList<NfsVipBalancerGroup> ();
                        nfsMacToBalancerGroupsMap.put(i.getMacaddress(), vipGroups);
                    }
                    vipGroups.add(g);
                }
            }

            g.addVip(vipInfo);
            printVipBalancerGroups();
        }

        /**
         * The group is found by recomputing the key from vipInfo, so the same set of macs as when
         * the address was added is needed. A group that becomes empty is unregistered from all
         * three structures.
         */
        public void removeVipFromBalancerGroup(VirtualIPInfo vipInfo) {
            String sortedMacs = getSortedMacs(vipInfo);
            NfsVipBalancerGroup g = nfsMacListToBalancerGroupMap.get(sortedMacs);
            if (g != null) {
                g.removeVip(vipInfo);
                if (g.getVipList().isEmpty()) {
                    nfsVipBalancerGroups.remove(g);
                    nfsMacListToBalancerGroupMap.remove(sortedMacs);

                    for (InterfaceInfo i : vipInfo.getDevInfoList()) {
                        String mac = i.getMacaddress();
                        List<NfsVipBalancerGroup> groupList = nfsMacToBalancerGroupsMap.get(mac);
                        if (groupList != null) {
                            groupList.remove(g);
                            if (groupList.isEmpty()) {
                                nfsMacToBalancerGroupsMap.remove(mac);
                            } 
                        }
                    }
                }
            }

            printVipBalancerGroups();
        }

        /**
         * Candidate servers for a group, limited to active servers that support vips. All
         * addresses in a group share one mac set, so the first address's devices decide; with no
         * devices, every registered server qualifies.
         */
        public List<Node> getNfsServersForGroup(NfsVipBalancerGroup group) {
            List<Node> l = new ArrayList<Node> ();
            if (group.getVipList().size() == 0) {
                // this should not happen
                return l;
            }

            VirtualIPInfo vip =  group.getVipList().get(0);
            if (vip.getDevInfoCount() == 0) {
                // No mac address restriction, return all NFS servers
                for(Node s : serverIdToNFSMap.values()) {
                    if (s.isActive() && s.isVipSupported()) {
                        l.add(s);
                    }
                }
                return l;
            }

            for (InterfaceInfo i : vip.getDevInfoList()) {
                Node s = serverMacToNFSMap.get(i.getMacaddress());
                if (s != null && s.isActive() && s.isVipSupported()) {
                    l.add(s);
                }
            }
            return l;
        }



        /**
         * Recomputes per-server loads from scratch. Counters and to-be-assigned lists are reset;
         * each assigned address counts for its current server, and each queued address counts for
         * the server it is headed to (the move-to or active preferred server first, otherwise the
         * balancer's pick). In-group addresses use incVipCount and others incTotalVipCount; queued
         * in-group addresses also go on the target's to-be-assigned list.
         */
        public void initNfsServerAssignCountForGroup(NfsVipBalancerGroup group) {

            for (Node s : serverIdToNFSMap.values()){
                s.setGroupVipsCount(0);
                s.setTotalVipsCount(0);
                s.resetToBeAssignedList();
            }

            for (Long vip : assignedVips.keySet()) {
                VirtualIPInfo vipInfo = serverVipsMap.get(vip);
                if(vipInfo == null) {
                    continue;
                }
                NfsVipBalancerGroup g = getNfsVipGroupForVip(vipInfo);
                InterfaceInfo i = assignedVips.get(vip);
                Node nfs = serverMacToNFSMap.get (i.getMacaddress());
                if (g == group) {
                    nfs.incVipCount();
                } else {
                    nfs.incTotalVipCount();
                }
            }

            for (Long vip : unassignedVips.keySet()) {
                VirtualIPInfo vipInfo = serverVipsMap.get(vip);
                if(vipInfo == null) {
                    continue;
                }

                NfsVipBalancerGroup g = getNfsVipGroupForVip(vipInfo);
                
                Node nfs;
                if ((nfs = GetPreferredOrMoveToNFSServerForUnAssignedVip(vip))
                        != null) {
                    if (g == group) {
                        nfs.incVipCount();
                        nfs.addTotheTobeAssignedList(vip);
                    } else {
                        nfs.incTotalVipCount();
                    }
                } else if ((nfs = GetBalancerNfsServerFoUnassignVip(vip))
                        != null) {
                    if (g == group) {
                        nfs.incVipCount();
                        nfs.addTotheTobeAssignedList(vip);
                    } else {
                        nfs.incTotalVipCount();
                    }
                }
                // if a vip is not assigned by the vip balancer then we will let it be
                // assigned by the normal assignment path.
            }
        }

        /**
         * Candidates for the group, in s_vIpsComp order.
         */
        public List<Node> getSortedNfsServersForNumVipsForGroup(NfsVipBalancerGroup group) {
            List<Node> nfsServers = getNfsServersForGroup(group);
            Collections.sort(nfsServers, s_vIpsComp);
            return nfsServers;
        }


        /**
         * Balances the vips acorss a group of servers
         *
         * vips should be evenly spread across servers
         * system may have multiple servers belonging to a
         * group. All servers in a group support all vips in
         * that group.
         *
         */

        void RunVipBalancerForServer(Node newNfs, Set<Long> prevVips) {
            List<NfsVipBalancerGroup> groups = getNfsVipBalancerGroupsForNfsServer(newNfs);
            LOG.info("Balancing vip groups for " + newNfs.getHostname() + " num groups: " + groups.size());
            for (NfsVipBalancerGroup g : groups) {
                RunVipBalancerForServer(newNfs, g, prevVips);
            }
        }

        /**
         * Only active servers are balanced. Counts are rebuilt first, so the average and the
         * thresholds use current loads.
         */
        private void RunVipBalancerForServer(Node newNfs, NfsVipBalancerGroup group, Set<Long> prevVips) {

            LOG.info("[Running vip balancer] for Server: {} group: {}", newNfs.getHostname(), group);

            if (!newNfs.isActive()) {
                LOG.debug("vip balancer new server is not active {}", newNfs.getHostname());
                return;
            }

            initNfsServerAssignCountForGroup(group);
            List<Node> nfsServers = getSortedNfsServersForNumVipsForGroup(group);

            int avgVipsPerNode  = computeAverageGroupVipsPerServer(nfsServers, group);
            if (1 > avgVipsPerNode) {
                return;
            }

            // First try and assign unassignedVips to this server
            tryAssigningFromUnAssignedList(newNfs, avgVipsPerNode, group, prevVips);

            // Try and assign vips currently assigned to all other servers,
            // considering this new server
            tryAssigningCurrentlyAssignedVips(newNfs, nfsServers, avgVipsPerNode, group);
        }

        /**
         * Integer average of group addresses per candidate, raised to 1 when below it. Example: 7
         * addresses over 3 servers gives 2, and 2 over 5 gives 1; no candidates gives 0, which
         * ends balancing.
         */
        private int computeAverageGroupVipsPerServer(List<Node> nfsServers,
                                                       NfsVipBalancerGroup group) {

            if (nfsServers.size() == 0) {
                LOG.warn("Num of servers in a VIP group is zero");
                return 0;
            }

            int numVips = group.getVipList().size();
            int avgVipsPerNode = numVips / nfsServers.size();

            if (avgVipsPerNode == 0) {
                avgVipsPerNode = 1;
            }

            LOG.info("Vips in the group: {} numServers: {} avgVipsPerNode: {}",
                     numVips, nfsServers.size(), avgVipsPerNode);
            {
                StringBuilder msg = new StringBuilder("Candidates: ");
                for (Node nfs : nfsServers) {
                    msg.append("<" + nfs.getHostname());
                    msg.append(",numVips: " + nfs.getTotalVipsCount());
                    msg.append(",inGroup: " + nfs.getGroupVipsCount() + ">");
                }
                LOG.info(msg);
            }

            return avgVipsPerNode;
        }

        /**
         * Pulls queued addresses of the group onto newNfs until its group count reaches the
         * average. The key set is copied because removevIp and addToUnAssignedList change the map
         * during the loop.
         */
        private void tryAssigningFromUnAssignedList(Node newNfs, int avgVipsPerNode,
                                                      NfsVipBalancerGroup group,
                                                      Set<Long> prevVips) {
            List<Long> vips = new ArrayList<Long>(unassignedVips.keySet());
            for (Long vip : vips) {
                if (newNfs.getGroupVipsCount() >= avgVipsPerNode) {
                    return;
                }

                VirtualIPInfo vipInfo = serverVipsMap.get(vip);
                if (vipInfo == null) {
                    continue;
                }
                NfsVipBalancerGroup g = getNfsVipGroupForVip(vipInfo);
                if (g != group) {
                    continue;
                }

                if(newNfs.getClientType() != vipInfo.getServiceType()) {
                    LOG.error("Trying to allocate unassigned vip {} with service type {} to server {} with different service type {}", vip, vipInfo.getServiceType(), newNfs.getHostname(), newNfs.getClientType());
                    continue;
                }

                if (!newNfs.canHostVip(vipInfo)) {
                    LOG.debug("vipbalancer vip {} can't be hosted on server {}",
                            Utils.longToIp(vip), newNfs.getHostname());
                    continue;
                }

                // An address already headed to an active balancer pick, or owned by an active
                // preferred server, is left alone. When the first test fails, the second reassigns
                // oldNfs, so it ends as the preferred server or null.
                Node oldNfs = GetBalancerNfsServerFoUnassignVip(vip);
                if (oldNfs != null && oldNfs.isActive()) {
                    // this vip is assigned to a NFSServer by the balancerAssignList we don't change that assignment
                    continue;
                } else if ((oldNfs = GetPreferredNFSServerForVip(vip)) != null && oldNfs.isActive()) {
                    // The preferred server is active so no need to change the assignment.
                    continue;
                }

                StringBuilder sb = new StringBuilder("NFS Vip balancer moving vip ");
                sb.append(Utils.longToIp(vip));
                sb.append(" to node ");
                sb.append(newNfs.getHostname());
                LOG.info(sb.toString());

                serverVipBalancerAssignList.remove(vip);
                serverMoveToMacMap.remove(vip);

                // The new pick replaces any earlier one, and any move-to entry is dropped so it
                // does not take precedence over the pick.
                serverVipBalancerAssignList.put(vip, newNfs);

                // Pre-assign the vip to the new server; assignReclaimedAndNewVips()
                // later picks the server from serverVipBalancerAssignList.
                newNfs.addTotheTobeAssignedList(vip);
                newNfs.incVipCount();
                if (oldNfs != null) {
                    oldNfs.decVipCount();
                }

                long delayedAdd = System.currentTimeMillis() + 60 * 1000;
                removevIp(vip, false);
                // Addresses from prevVips are due at once; the others wait one minute.
                if ((prevVips != null) && (prevVips.contains(vip))) {
                    addToUnAssignedList(vip, 0/* assign right away */);
                } else {
                   addToUnAssignedList(vip, delayedAdd);
                }
            }
        }

        /**
         * Walks the candidates from the end of the sorted list, taking addresses from each server
         * above the average until newNfs reaches the average or the current server drops to it. A
         * server's to-be-assigned addresses come before those it already holds. Example: with an
         * average of 2 and a last server holding 4 in-group addresses, two move, the old server
         * falls to 2 and the walk stops.
         */
        private void tryAssigningCurrentlyAssignedVips(Node newNfs,
                                                         List <Node> nfsServers,
                                                         int avgVipsPerNode,
                                                         NfsVipBalancerGroup group) {

            for (int serverIndex = nfsServers.size() - 1; serverIndex >= 0;) {

                boolean sortList = false;

                Node oldNfs = nfsServers.get(serverIndex);

                if (oldNfs.getGroupVipsCount() <= avgVipsPerNode) {
                    return;
                }

                // First, reassign the vips that are in the midst of assignment
                List<Long> vips = new ArrayList<Long>(oldNfs.getToBeAssignedList());
                vips.addAll(oldNfs.getVirtualIps());
                for(long vip:vips) {
                    if (newNfs.getGroupVipsCount() >= avgVipsPerNode) {
                        return;
                    }

                    sortList = false;

                    VirtualIPInfo vipInfo = serverVipsMap.get(vip);
                    if(vipInfo == null) {
                        continue;
                    }

                    if (!newNfs.canHostVip(vipInfo)) {
                        if(LOG.isDebugEnabled()) {
                            LOG.debug("vipbalancer assigned vip {} can't be hosted on server {}", Utils.longToIp(vip), newNfs.getHostname());
                        }
                        continue;
                    }

                    // An address whose move-to or preferred server is active stays where it is.
                    Node preferredNfs = GetPreferredOrMoveToNFSServerForUnAssignedVip(vip);
                    if(preferredNfs != null && preferredNfs.isActive()) {
                        if(LOG.isDebugEnabled()) {
                            LOG.debug("VIP balancer skipping assigned vip {} as old nfsserver is preferred and active {}", Utils.longToIp(vip), oldNfs.getHostname());
                        }
                        continue;
                    }

                    StringBuilder sb = new StringBuilder("NFS Vip balancer moving vip ");
                    sb.append(Utils.longToIp(vip));
                    sb.append(" from node ");
                    sb.append(oldNfs.getHostname());
                    sb.append(" to node ");
                    sb.append(newNfs.getHostname());
                    LOG.info(sb.toString());

                    serverVipBalancerAssignList.put(vip, newNfs);
                    newNfs.incVipCount();
                    newNfs.addTotheTobeAssignedList(vip);

                    oldNfs.decVipCount();
                    oldNfs.removeFromTobeAssignedList(vip);

                    // Unassigned but still configured. It is due again in 40 seconds, when
                    // assignReclaimedAndNewVips finds the pick in serverVipBalancerAssignList.
                    removevIp(vip, false);

                    // add after 40 seconds to give some time for the old active server to
                    // Remove it from its device
                    addToUnAssignedList(vip, System.currentTimeMillis() + FORTY_SECONDS);

                    Node nextServer = nfsServers.get(serverIndex - 1);
                    // If previous server has more vip, sort the array again
                    if (s_vIpsComp.compare(oldNfs, nextServer) < 0){
                        sortList = true;
                        break;
                    }

                    if (oldNfs.getGroupVipsCount() <= avgVipsPerNode) {
                        return;
                    }
                }
                if (sortList) {
                    Collections.sort(nfsServers, s_vIpsComp);
                    serverIndex = nfsServers.size() - 1;
                } else {
                    serverIndex --;
                }
            }
        }

        private void printVipBalancerGroups() {
            if(LOG.isDebugEnabled()) {
                for(NfsVipBalancerGroup g : nfsVipBalancerGroups) {
                    LOG.debug("VIP group {} vipcount {}", g, g.getVipList().size());
                    for (VirtualIPInfo v : g.getVipList()) {
                        LOG.debug("vip - {}", Utils.longToIp(v.getVIpInfo().getIp()));
                    }
                }
            }
        }

        /**
         * A move-to entry decides on its own: its server is returned if active, and otherwise null
         * is returned without checking the preferred mac.
         */
        private Node GetPreferredOrMoveToNFSServerForUnAssignedVip(Long vip) {
            // The move-to mac takes precedence over the preferred mac
            String iface = null;
            if(serverMoveToMacMap.get(vip) != null) {
                iface = serverMoveToMacMap.get(vip);
                Node s = serverMacToNFSMap.get(iface);
                if(s != null && s.isActive()) {
                    return s;
                }
                else {
                    return null;
                }
            }
            if(serverVipPreferredMacMap.get(vip) != null) {
                iface = serverVipPreferredMacMap.get(vip).getMacaddress();
                Node s = serverMacToNFSMap.get(iface);
                if(s != null && s.isActive()) {
                    return s;
                }
            }
            return null;
        }
        private Node GetPreferredNFSServerForVip(Long vip) {
            // Server owning the preferred mac of the vip, active or not
            String iface = null;

            if(serverVipPreferredMacMap.get(vip) != null) {
                iface = serverVipPreferredMacMap.get(vip).getMacaddress();
                return serverMacToNFSMap.get(iface);
            }
            return null;
        }

        /**
         * The balancer's pick for a queued address, or null.
         */
        private Node GetBalancerNfsServerFoUnassignVip(Long vip) {
            if(serverVipBalancerAssignList.get(vip) != null) {
                return serverVipBalancerAssignList.get(vip);
            }
            return null;
        }
    }


}

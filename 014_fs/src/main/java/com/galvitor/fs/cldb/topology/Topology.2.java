package com.galvitor.fs.cldb.topology;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.CLDBThreadPools;
import com.galvitor.fs.cldb.ContainerAllocatorLists;
import com.galvitor.fs.cldb.SpVolCidScanner;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.proto.Common;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Topology implements LicenseListener {

    private Map<Long, FileServer> fsIdToFSMap;
    private Map<Long, CLDBProto.FileServerProperties> fsIdToFSProperties;
    ReadWriteLock topoLock;
    private ClusterHosts clusterHosts;
    CLDBConfiguration conf;
    AtomicInteger numActiveServers;

    private final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();
    public static final Logger LOG = LogManager.getLogger(Topology.class);
    private List<FileServer> toReReplicate;
    private List<FileServer> toReReplicateTimedOutVolumes;
    private Map<FileServer, List<String>> spsToReReplicate;
    private Map<FileServer, List<String>> spsToReReplicateTimedOutVolumes;
    private final ContainerAllocatorLists containerAllocLists;
    private StoragePoolManager spManager;

    /**
     * canReReplicate false means active servers are never timed out, inactive servers only take
     * the timed-out-volume path, and neither the spOffline metric nor the restart state is
     * updated. checkForInActiveNodes adds the per-node alarm scan under the same read lock.
     */
    public void checkHeartBeats(boolean canReReplicate, boolean checkForInActiveNodes) {
        // If the server at the head of the ACR list is no longer active, all of its addresses are
        // dropped from that list.
        if (conf.CLDB_AVOID_ACR_STARVATION) {
            FileServer s =
                    getFileServerFromSocketAddr(CLDBThreadPools.getInstance().getFirstAcrEntry());
            if ((s != null) && (!s.isActive())) {
                CLDBRpcCommonUtils.SocketAddr[] fileServerSocketAddrs = s.getSocketAddrs();
                CLDBThreadPools.getInstance().cleanAcrNodeList(fileServerSocketAddrs);
            }
        }
        int numStaleReportingFs = 0;
        int totalStaleContainers = 0;
        int numSpMissingHb = 0;

        // Only the read lock is held. Servers are sorted into the four member lists here, and the
        // re-replication calls run after the unlock. Those lists are fields, so two overlapping
        // calls would share them.
        topoLock.readLock().lock();
        try {
            for (FileServer s : fsIdToFSMap.values()) {
                if (s.isUnderMaintenance()) {
                    CLDBProto.FileServerProperties fsProps = s.getFileServerProperties();
                    long curTime = System.currentTimeMillis();
                    int elapsedMin = 0;
                    // If the mark time is not in the past, elapsedMin stays 0 and the maintenance
                    // window is treated as just started.
                    if (curTime > fsProps.getMarkMaintenanceTime()) {
                        // Integer division truncates to whole minutes; for example, 179999 ms
                        // gives 2.
                        elapsedMin = (int) ((curTime - fsProps.getMarkMaintenanceTime()) / 60000);
                    }
                    // The comparison is strict, so a 30-minute timeout expires only once 31 full
                    // minutes have elapsed.
                    if (elapsedMin > fsProps.getMarkMaintenanceTimeOutMin()) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("HeartBeatMonitor: FileServer " + s.getFileServerId()
                                    + " with IP Addresses "
                                    + Util.printIPAddresses(s.getServer())
                                    + " Maintenance TimeOut Minutes "
                                    + fsProps.getMarkMaintenanceTimeOutMin()
                                    + " Expired. Marking FileServer inactive");
                        }
                        markFileServerLocked(s.getFileServerId(), 0);
                        s.setInActive();
                        CLDBRpcCommonUtils.SocketAddr[] fileServerSocketAddrs = s.getSocketAddrs();
                        CLDBThreadPools.getInstance().cleanAcrNodeList(fileServerSocketAddrs);
                        // Backdate the last heartbeat relative to the re-replication threshold
                        int tenMinute = 600;
                        // Worked example: with cldbFSMarkReReplicateSec at 3600, lastHeartbeatAt
                        // is 3000, so the heartbeat is set 3000 s back and the server sits about
                        // ten minutes short of the re-replication threshold. A threshold under 600
                        // would give a negative value, so 600 is used instead, which already puts
                        // the server past that threshold.
                        int lastHeartbeatAt = conf.cldbFSMarkReReplicateSec() - tenMinute;
                        if (lastHeartbeatAt < 0) {
                            lastHeartbeatAt = tenMinute;
                        }
                        s.setLastHeartBeat(curTime - lastHeartbeatAt * 1000);
                        ClusterStats.getInstance().updateClusterStats(s.getStats(), false);
                        markMfsDown(s);
                    } else {
                        // A server still inside its maintenance window skips every check below.
                        // Its pools are not counted as offline, and no alarm or re-replication is
                        // triggered.
                        continue;
                    }
                }

                // There is no continue after a maintenance expiry, so a server just marked
                // inactive above falls through to the inactive branch in the same pass and is
                // queued there.
                if (s.isDead()) {
                    numSpMissingHb += s.getStoragePools().size();
                    continue;
                }

                if (s.isServerHeartbeating()) {
                    int numStaleContainers = s.getNumStaleContainers();
                    if (numStaleContainers > 0) {
                        numStaleReportingFs++;
                        totalStaleContainers += numStaleContainers;
                    }
                }

                if (s.isReplicate()) {
                    /*
                     * While the FileServer is under re-replication, check if all containers
                     * on the server have been re-replicated and then declare it as Dead.
                     */
                    List<Common.ContainerIdentity> containerIds = SpVolCidScanner.getInstance().
                        allContainersOnFileServer(s.getStoragePools());

                    // All pools of a server under re-replication count as offline, whether or not
                    // containers remain on it.
                    numSpMissingHb += s.getStoragePools().size();

                    // Only when no containers are left is the server marked dead. From then on it
                    // is counted at the isDead check and skipped.
                    if (containerIds == null || containerIds.size() == 0) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("All containers on FileServer " + s.getFileServerId()
                                    + " with IP Addresses "
                                    + Util.printIPAddresses(s.getServer())
                                    + " have been replicated. Marking fileserver dead");
                        }
                        s.setDead();
                    }
                    continue;
                }

                if (s.isActive() && canReReplicate) {
                    if (s.lastHeartBeatSinceCLDBFailover() > conf.cldbFSMarkInactiveSec()) {
                        /*
                         * It has been a while since mapr-fileserver has sent a heartbeat.
                         * If it is the local server on which CLDB is running, shut down CLDB.
                         */
                        if (s.getServer().getServerId() == conf.getServerId()) {
                            CLDBServerHolder.getInstance().getCLDB()
                                .shutdown("HeartbeatMonitor: Local Server with ID "
                                  + s.getServer().getServerId() + " last heartbeat was "
                                  + s.lastHeartBeatSinceCLDBFailover()
                                  + " Shutting down CLDB", null);
                        }
                        LOG.error("HeartbeatMonitor: Last heartbeat from server " +
                                "with ID {}  and IPAddresses {} was {} ago Marking FileServer Inactive",
                            s.getFileServerId(),
                            Util.printIPAddresses(s.getIPAddressList()),
                            s.lastHeartBeatSinceCLDBFailover());
                        numSpMissingHb += s.getStoragePools().size();
                        s.setInActive();
                        CLDBRpcCommonUtils.SocketAddr[] fileServerSocketAddrs = s.getSocketAddrs();
                        CLDBThreadPools.getInstance().cleanAcrNodeList(fileServerSocketAddrs);
                        numActiveServers.decrementAndGet();
                        ClusterStats.getInstance().updateClusterStats(s.getStats(), false);
                        markMfsDown(s);
                    } else {
                        List<String> missingSps = null;
                        List<String> invalidSps = null;
                        for (String spId : s.getStoragePools()) {
                            StoragePool sp = spManager.getStoragePool(spId);
                            if (sp == null) {
                                continue;
                            }
                            // Pools are looked at only while their heartbeat is invalid. A pool
                            // older than the container-failure threshold counts as offline. One
                            // older than cldbFSMarkReReplicateSec is queued for re-replication
                            // once, and younger ones go to the timed-out-volume path.
                            if (sp.lastHeartBeatInvalid()) {
                                int lastHB = sp.lastHeartBeatSinceCLDBFailover();
                                if (lastHB > conf.getContainerFailureHeartbeatThreshold()) {
                                    ++numSpMissingHb;
                                }
                                if (lastHB > conf.cldbFSMarkReReplicateSec()) {
                                    // The reReplicated flag keeps a pool from being queued again
                                    // on every pass after its first.
                                    if (sp.getReReplicated()) {
                                        continue;
                                    }
                                    if (missingSps == null) {
                                        missingSps = new ArrayList<>();
                                    }
                                    missingSps.add(spId);
                                    sp.setReReplicated(true);
                                } else {
                                    if (invalidSps == null) {
                                        invalidSps = new ArrayList<>();
                                    }
                                    invalidSps.add(spId);
                                }
                            }
                        }
                        if (missingSps != null) {
                            spsToReReplicate.put(s, missingSps);
                        }
                        if (invalidSps != null) {
                            spsToReReplicateTimedOutVolumes.put(s, invalidSps);
                        }
                    }
                    s.checkNumContainers();
                    s.handleNoDiskAlarm();
                }

                if (s.isInActive()) {
                    numSpMissingHb += s.getStoragePools().size();
                    if (!canReReplicate) {
                        toReReplicateTimedOutVolumes.add(s);
                    } else if (s.lastHeartBeatSinceCLDBFailover() <= conf.cldbFSMarkReReplicateSec()) {
                        toReReplicateTimedOutVolumes.add(s);
                    } else if (s.lastHeartBeatSinceCLDBFailover() > conf.cldbFSMarkReReplicateSec()) {
                        LOG.error("HeartbeatMonitor: Last heartbeat from server " +
                                "with ID {} and IPAddresses {} was {} ago Unregistering fileServer and re-replicating its containers",
                            s.getFileServerId(),
                            Util.printIPAddresses(s.getIPAddressList()),
                            s.lastHeartBeatSinceCLDBFailover());
                        toReReplicate.add(s);
                    }
                }
            }

            if (checkForInActiveNodes) {
                checkForInactiveNodes();
            }
        } finally {
            topoLock.readLock().unlock();
        }

        // The offline-pool metric and the cluster restart state are updated only in passes that
        // may re-replicate.
        if (canReReplicate) {
            metrics.spOffline.set(numSpMissingHb);
        }

        if (canReReplicate) {
            setClusterRestartState(totalStaleContainers, numStaleReportingFs);
        }

        for (FileServer fs : toReReplicate) {
            reReplicateFileServer(Long.valueOf(fs.getFileServerId()));
        }

        for (FileServer fs : spsToReReplicate.keySet()) {
            List<String> spList = spsToReReplicate.get(fs);
            reReplicateStoragePools(fs, spList);
        }

        for (FileServer fs : toReReplicateTimedOutVolumes) {
            reReplicateTimedOutVolumes(fs);
        }

        for (FileServer fs : spsToReReplicateTimedOutVolumes.keySet()) {
            List<String> spList = spsToReReplicateTimedOutVolumes.get(fs);
            reReplicateTimedOutVolumesOnStoragePools(fs, spList);
        }

        // The lists are emptied after processing so the next pass starts from nothing.
        toReReplicate.clear();
        toReReplicateTimedOutVolumes.clear();
        spsToReReplicate.clear();
        spsToReReplicateTimedOutVolumes.clear();
    }

    /**
     * A node counts as online if any of its file servers, nfs servers or tier gateway heartbeated
     * within cldbFSMarkInactiveSec. The file-server alarm is raised only for primary instances not
     * under maintenance, and this loop never clears it.
     */
    private void checkForInactiveNodes() {
        //Check if any of the nodes are unheartbeated.
        // If they are, raise an alarm.
        int numOffline = 0;
        for (Server s : getServers()) {
            NodeAlarms nAlarm = s.getAlarmHandle();
            boolean nodeOnline = false;
            Long[] fsids = s.getFileServerIds();
            for (int i = 0; i < fsids.length; i++) {
                FileServer fs = getFileServerFromId(fsids[i]);
                if (fs != null) {
                    if (fs.lastHeartBeatSinceCLDBFailover() <= conf.cldbFSMarkInactiveSec()) {
                        nodeOnline = true;
                    } else if (fs.isPrimaryInstance() && !fs.isUnderMaintenance()) {
                        nAlarm.raiseAlarm(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT, Integer.valueOf(fs.getPort()),
                                "No heartbeat from node for more than " + conf.cldbFSMarkInactiveSec() + " seconds");
                    }
                }
            }

            // The node counts as online if an nfs server on it is heartbeating.
            // A stale nfs server only raises the alarm when the node is not otherwise online.
            for (NFSServer nfs : s.getNFSServers()) {
                if (nfs.lastHeartBeatSinceCLDBFailover() <= conf.cldbFSMarkInactiveSec()) {
                    nodeOnline = true;
                } else {
                    // if it is a posix only client (does not have file server) and
                    // conf says ignore heartbeat warnings for mfs clients then ignore alarm
                    if (s.isPosixOnlyServer() && conf.isPosixOnlyClientHbAlarmIgnored()) {
                        continue;
                    }
                    // nodeOnline reflects only the file servers and the nfs servers checked so
                    // far. The tier gateway is checked afterwards.
                    if (!nodeOnline) {
                        nAlarm.raiseAlarm(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT,
                                Integer.valueOf(nfs.getPort()),
                                "No heartbeat from node for more than " + conf.cldbFSMarkInactiveSec()
                                        + " seconds");
                    } else {
                        nAlarm.clearAlarm(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT,
                                Integer.valueOf(nfs.getPort()));
                    }
                }
            }

            TierGateway tierGateway = getTierGatewayOnServer(s);
            if (tierGateway != null) {
                if (tierGateway.lastHeartBeatSinceCLDBFailover() <= conf.cldbFSMarkInactiveSec()) {
                    nodeOnline = true;
                } else {
                    nAlarm.raiseAlarm(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT,
                            Integer.valueOf(tierGateway.getPort()),
                            "No heartbeat from node for more than " + conf.cldbFSMarkInactiveSec()
                                    + " seconds");
                }
            }

            if (!nodeOnline) {
                ++numOffline;
            }

        }

        // The metric counts nodes where no component is heartbeating.
        metrics.nodeOfflineAlarm.set(numOffline);

        alarmDareIncompatibleSP();
    }

    private void addToFsIdToFSMap(Long fsid, FileServer fs) {
        // When an id is registered again, the previous FileServer is taken out of the round-robin
        // lists first, so they never hold two entries for one id.
        FileServer oldfs = fsIdToFSMap.put(fsid, fs);
        if (oldfs != null) {
            containerAllocLists.removeFromRRLists(oldfs);
        }
        containerAllocLists.addToRRLists(fs);
    }

    private void removeFromFsIdToFSMap(Long fsid) {
        FileServer fs = fsIdToFSMap.remove(fsid);
        if (fs != null) {
            containerAllocLists.removeFromRRLists(fs);
        }
    }

    /**
     * Builds placeholder FileServers from persisted properties for ids not currently in the map.
     * The placeholder's storage pools come from the list the storage pool manager fills into
     * newSps. newSps is reused and must be cleared before each call.
     */
    private void addPreviouslyKnownServers() {
        List<String> newSps = new ArrayList<String>();
        Map<String, List<Long>> staleHostidsMap = new HashMap<>();

        for (Long fsid : fsIdToFSProperties.keySet()) {
            FileServer fs = fsIdToFSMap.get(fsid);
            if (fs != null) {
                // file server already exists in topology, just add unreported storage pools
                // from file server properties into the file server
                newSps.clear();
                spManager.addUnreportedStoragePoolsToFileServer(fsid, fs.getStoragePools(), newSps);
                continue;
            }

            CLDBProto.FileServerProperties fsProps = fsIdToFSProperties.get(fsid);
            newSps.clear();
            spManager.addUnreportedStoragePoolsToFileServer(fsid, fsProps.getSpIdsList(), newSps);
            fsProps = CLDBProto.FileServerProperties.newBuilder(fsProps).
                clearSpIds().addAllSpIds(newSps).build();

            // A missing pliId means the instance is its own primary.
            long pliId = (fsProps.hasPliId()) ? fsProps.getPliId() : fsid;
            fs = fsIdToFSMap.get(pliId);
            // A secondary instance takes the hostname of its primary if the primary is already
            // registered.
            if (fs != null && !fsProps.getHostname().equals(fs.getHostName())) {
                // have primary file server, update the hostname based on that
                fsProps = CLDBProto.FileServerProperties.newBuilder(fsProps).setHostname(fs.getHostName()).build();
            }

            String patchVersion = (fsProps.hasPatchVersion()) ? fsProps.getPatchVersion() : null;
            FileServer dummyFs = new FileServer(fsid, pliId,
                                                fsProps.getIpsList(),
                                                fsProps.getSecondaryPortsList(),
                                                fsProps.getExternalIpsList(),
                                                fsProps.getExternalPortsList(),
                                                null,
                                                fsProps.getBuildVersion(),
                                                patchVersion,
                                                fsProps,
                                                fsProps.getHostname(),
                                                0L, 0, false, fsProps.getRdmaPortsList(),
                                                 (fsProps.hasIsFips()) ? fsProps.getIsFips() : false);
            if (fsProps.getMarkMaintenanceTimeOutMin() > 0) {
                dummyFs.setUnderMaintenance();
            } else {
                dummyFs.setInActive();
            }
            // Add to fsIdToFSMap and RR list also
            addToFsIdToFSMap(fsid, dummyFs);

            for (Common.IPAddress ip : fsProps.getIpsList()) {
                CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
                ipAddr.copyFrom(ip);
                int port = (ip.hasPort()) ? ip.getPort() : conf.DEFAULT_MFS_PORT;
                Long clusterNode = getClusterNode(ipAddr, port);
                // An address and port already mapped to a node keep that mapping, so the first
                // fsid seen for it wins.
                if (clusterNode != null) {
                    continue;
                }
                clusterHosts.addClusterNode(ipAddr, fsid);
            }
            // Check if FileServer present on same server
            Server s = getServer(fsProps.getHostname());
            boolean validFsid = true;
            if (s != null) {
                Long[] fsids = s.getFileServerIds();
                if (fsids.length > 0) {
                    // The host's primary id is taken from its first registered file server, or
                    // from that server's pliId when it is a secondary.
                    long validPliId = fsids[0];
                    FileServer tmp = getFileServerFromId(fsids[0]);
                    if (!tmp.isPrimaryInstance()) {
                        validPliId = tmp.getPliId();
                    }
                    validFsid = validPliId == pliId;
                }
            }

            // a different primary MFS is already registered on this host,
            // so this fsid is handled as a stale host-id
            if (validFsid) {
                addFileServerToHost(fsProps.getHostname(), fsid, Server.ServerType.MFS, null, false, null);
            } else {
                List<Long> staleHostids = staleHostidsMap.get(fsProps.getHostname());
                if (staleHostids == null) {
                    staleHostids = new ArrayList<Long>();
                    staleHostidsMap.put(fsProps.getHostname(), staleHostids);
                }
                staleHostids.add(fsid);
            }
        }

        // Stale ids are collected first so that all stale ids of one host are handled together.
        // This runs with the topology write lock already held.
        for (String hname : staleHostidsMap.keySet()) {
            handleStaleHostidsLocked(hname, staleHostidsMap.get(hname));
        }
    }

    public void handleStaleHostids(String hostname, List<Long> staleIds) {
        topoLock.writeLock().lock();
        try {
            handleStaleHostidsLocked(hostname, staleIds);
        } finally {
            topoLock.writeLock().unlock();
        }

    }

    /**
     * Either all the given ids are removed, or all are kept. One id that still has storage pools
     * keeps the whole group. Kept ids are moved under a new hostname built from the pliId of that
     * id, for example "node1" and pliId 5 give "node1_staleid_5".
     */
    private void handleStaleHostidsLocked(String hostname, List<Long> staleIds) {
        boolean canRemoveStaleId = true;
        long pliId = 0;
        // Stale ids are removed only if none of them still has storage pools
        for (Long staleFsid : staleIds) {
            FileServer tmp = getFileServerFromId(staleFsid);
            if (tmp == null) {
                continue;
            }
            List<String> spids = tmp.getStoragePools();
            if (!spids.isEmpty()) {
                canRemoveStaleId = false;
                pliId = tmp.getPliId();
                break;
            }
        }

        if (canRemoveStaleId) {
            Server s = getServer(hostname);
            for (Long staleFsid : staleIds) {
                FileServer tmp = getFileServerFromId(staleFsid);
                removeServerLocked(staleFsid, s, tmp, true, null, false, true);
            }
        } else {
            // move the stale ids to a separate host name
            String newHostname = hostname + "_staleid_" + pliId;
            for (Long staleFsid : staleIds) {
                addFileServerToHostLocked(newHostname, staleFsid, Server.ServerType.MFS, null, false, null);
                // Each stale id must have an entry in fsIdToFSProperties. The stored properties
                // and the in-memory FileServer are both rewritten to the new hostname.
                CLDBProto.FileServerProperties fsProps = fsIdToFSProperties.get(staleFsid);
                List<Common.IPAddress> ips = fsProps.getIpsList();
                List<Common.IPAddress> newIps = new ArrayList<Common.IPAddress>(ips.size());
                for (Common.IPAddress ip : ips) {
                    Common.IPAddress newIp = Common.IPAddress.newBuilder(ip).setHostname(newHostname).build();
                    newIps.add(newIp);
                }
                fsProps = CLDBProto.FileServerProperties.newBuilder(fsProps).setHostname(newHostname)
                                              .clearIps().addAllIps(newIps).build();
                fsIdToFSProperties.put(staleFsid, fsProps);
                FileServer tmp = getFileServerFromId(staleFsid);
                if (tmp != null) {
                    tmp.setHostName(newHostname);
                    tmp.setFileServerProperties(fsProps);
                }

            }
        }
    }

    /**
     * This counts every instance in the map, including inactive, dead and placeholder entries.
     */
    public int getNumMfsInstances() {
        return fsIdToFSMap.size();
    }

    /* Count of active servers */
    public int getNumActiveServers() {
        return numActiveServers.get();
    }

    public int getHeartbeatingNodeCount() {
        return getNumActiveServers();
    }
}

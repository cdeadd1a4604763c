package com.galvitor.fs.cldb.topology;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRegisterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRegisterResponse;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.util.CldbUtils;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common.IPAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Topology implements LicenseListener{

    /* Hash map of fsid to FileServer  */
    private Map<Long, FileServer> fsIdToFSMap;

    private Map<Long, FileServerProperties> fsIdToFSProperties;

    ReadWriteLock topoLock;
    CLDBConfiguration conf;
    private final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();

    public static final Logger LOG = LogManager.getLogger(Topology.class);
    private final Table tableStore;

    long lastLicenseLogMsg = 0;
    private long lastInvalidTopoMsg = 0;

    private TopoGraph topoGraph;
    private StoragePoolManager spManager;

   enum ServiceType {
        MFS, NFS, LOOPBACK_NFS, POSIX_CLIENT_BASIC, POSIX_CLIENT_GOLD, POSIX_CLIENT_PLATINUM, TIER_GATEWAY
    }

    /*
     * A file server has sent the list of its SPs again as part of ping.  Let's
     * see if this fileserver owns any new storage pool which is
     * currently not in cldb's control..
     */
    public void fileServerReportedStoragePools(FileServer fileServer,
            List<String> spids) {

        /* check if anything newly reported...? */
        boolean allSpsKnown = true;
        long fsId = 0;

        // The read lock suffices for the common case, where every reported pool is already known;
        // the write lock is taken only when something new shows up, so routine pings do not
        // serialize on the topology.
        topoLock.readLock().lock();
        try {
            fsId = fileServer.getFileServerId();
            List<String> knownSps = fileServer.getStoragePools();
            for (String spid : spids) {
                if (!knownSps.contains(spid)) {
                    allSpsKnown = false;
                    break;
                }
            }
        } finally {
            topoLock.readLock().unlock();
        }

        // fsId is captured under the read lock so the write-locked section below can use it
        // without touching the file server first.
        if (allSpsKnown) {
            return;
        }

        List<StoragePool> movedSps = new ArrayList<StoragePool>();

        topoLock.writeLock().lock();
        try {
            FileServerProperties fsProps = this.getFileServerProperties(fsId);

            // keep the same list of storage pools in
            // FileServerProperties and FileServer objects since
            // both sides should be in synch...
            fsProps = updateStoragePoolLocations(fsId, spids, fsProps, false);

            spManager.addStoragePoolsToFileServer(fsId, spids, movedSps);

            fileServer.setFileServerProperties(fsProps);

        } finally {
            topoLock.writeLock().unlock();
        }

        // Moved pools are handled only after the write lock is released; movedSps was filled while
        // the lock was held.
        spManager.handleMovedSps(movedSps);

    }

    /**
     * Compares the storage pools of the registered file servers with the
     * storage pools saved in the table and collects those whose owning
     * file server has changed.
     *
     * @param knownInstances file server properties read from the table
     * @param movedSps receives the moved storage pools
     */
    private void getMovedSpList(Map<Long, FileServerProperties> knownInstances,
            List<StoragePool> movedSps) {

        // Only servers that are both in fsIdToFSProperties and registered contribute pools, so
        // pools of servers that are known only from the table are never reported as moved.
        List<String> allRegSps = new ArrayList<String>();

        for (Long fsId : fsIdToFSProperties.keySet()) {
            FileServer fs = this.getFileServerFromId(fsId);
            // ignore if it is removed from cache but exists in table..
            if (fs == null) {
                LOG.warn(
                        "fsID: {} not registered yet.. though in fsIDtoFSprop map, not considering its SPlist",
                        fsId);
                continue;
            }
            FileServerProperties fsProps = this.getFileServerProperties(fsId);
            allRegSps.addAll(fsProps.getSpIdsList());

        }

        for (String spid : allRegSps) {
            // Every pool listed by a registered server is expected to be known to spManager; a
            // missing one would fail here on the null.
            StoragePool sp = spManager.getStoragePool(spid);
            long curFsId = sp.getFileServerId();

            // now compare the storage pools saved in table (knownInstances)
            // with the current list and determine the moved and new SPs..
            boolean spNew = true;
            // A pool may appear under several table entries. It is reported as moved once if any
            // entry names a server other than its current owner.
            for (long tableFsId : knownInstances.keySet()) {
                FileServerProperties oldFsProps = knownInstances.get(tableFsId);
                if (oldFsProps.getSpIdsList().contains(spid)) {
                    // present in old table entry
                    spNew = false;
                    if (tableFsId != curFsId) {
                        if (!movedSps.contains(sp)) {
                            // even if multiple occurance, add moved SP to list
                            // only once
                            movedSps.add(sp);
                        }
                        LOG.info("SP {} moved from fsid: {} to fsid: {}", spid,
                                tableFsId, curFsId);
                    } else { // old ==curr // retaining its place..
                        LOG.debug(
                                "SP: {} retained its position with {} fsid: ",
                                spid, curFsId);
                    }
                }
            }
            // this is a newly added SP..
            if (spNew) {
                LOG.info(
                        "Storage Pool spid: {} was not in system earlier and added newly to fsid: {}",
                        spid, curFsId);
            }
        }

        if (!movedSps.isEmpty()) {
            LOG.info("getMovedSpList num movedSps {}",
                    Arrays.toString(movedSps.toArray()));
        }

    }

    /**
     * Merges the file server properties read from the table with the
     * properties of the registered file servers, updates the topology tree
     * and writes the changed properties back to the table.
     *
     * @param knownInstances file server properties read from the table
     * @param movedSps receives the moved storage pools
     */
    public void refreshCachedFileServerList(
            Map<Long, FileServerProperties> knownInstances,
            List<StoragePool> movedSps) {

        List<Long> newSecondaryInstances = new ArrayList<Long>();
        /* New props to be written to the table */
        Map<Long, FileServerProperties> newFsPropertiesMap =
                new HashMap<Long, FileServerProperties>(
                        fsIdToFSProperties.size());

        topoLock.writeLock().lock();
        try {

            /*
             * add entries which are not part of either map or list..
             */
            Set<Long> knownFsIds = new HashSet<Long>(knownInstances.keySet());
            knownFsIds.addAll(fsIdToFSProperties.keySet());
            // movedSps must be complete before the per-server loop, because each refresh removes
            // moved pools from its persisted list.
            getMovedSpList(knownInstances, movedSps);
            // set the cluster has fileservers with no meta info flag
            conf.updateFSProperties.set(true);

            for (Long fsId : knownFsIds) {
                refreshPropertiesForAFileServer(fsId, knownInstances,
                        movedSps, newFsPropertiesMap, newSecondaryInstances);
            }

            /*
             * Update topology of newly registered fileservers. This must be
             * done after fsIdToFSProperties is updated to make sure that we
             * find the primary instance.
             */
            updateTopologyOfNewSecondaryInstances(newSecondaryInstances,
                    newFsPropertiesMap);

            topoGraph.updateInnerNode("/");
            topoGraph.refreshNodeSelectors();

            // The table is written once, at the end, and only with entries whose properties were
            // created or upgraded during this refresh.
            addPreviouslyKnownServers();
            if (!newFsPropertiesMap.isEmpty()) {
                tableStore.addFileServerProperties(newFsPropertiesMap);
            }
        } finally {
            topoLock.writeLock().unlock();
        }
    }

    private void refreshPropertiesForAFileServer(Long fsId,
            Map<Long, FileServerProperties> knownInstances,
            List<StoragePool> movedSps,
            Map<Long, FileServerProperties> newFsPropertiesMap,
            List<Long> newSecondaryInstances) {
        FileServerProperties regnProps = this.fsIdToFSProperties.get(fsId);
        FileServerProperties tableProps = knownInstances.get(fsId);
        FileServer fs = getFileServerFromId(fsId);
        // With the external IP feature on, external addresses go onto the live FileServer. With it
        // off, they are stripped so they are neither cached nor persisted.
        if (regnProps != null && !regnProps.getExternalIpsList().isEmpty()) {
            if (conf.isExternalIPFeatureEnabled()) {
                /*
                 * add the external address to the entry for this node, so it could
                 * be used when we send back node locations.
                 */
                if (fs != null) {
                    fs.addExternalIps(regnProps.getExternalIpsList(),
                            regnProps.getExternalPortsList());
                }
            } else {
                /*
                 * We should not take external address from the node. Clear it
                 * before we add to our map.
                 */
                regnProps = FileServerProperties.newBuilder(regnProps)
                .clearExternalIps().clearExternalPorts().build();
            }

        }

        // Properties table does not have entry for this fsid
        if (tableProps == null) {
            // For an id missing from the table, fs is dereferenced in
            // addPropertiesForNewFileServer, so this path relies on the server being registered.
            addPropertiesForNewFileServer(fsId, fs, regnProps, knownInstances,
                    newSecondaryInstances, newFsPropertiesMap);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ctx: newFileServer, fsProps: "
                        + CldbUtils.printFSProperties(regnProps));
            }

            return;
        }

        boolean topologyIncludesInstanceInfo =
                tableProps.hasTopologyIncludesInstance();
        String topology = tableProps.getTopology();
        String oldHostname = tableProps.getHostname();

        /* We will update the table properties if the topology doesn't have
         * the instance info. We will have to sink back the new properties
         * to the table later.
         */
        if (!topologyIncludesInstanceInfo) {
            int port = conf.DEFAULT_MFS_PORT;
            if (tableProps.getIpsList().get(0).hasPort()) {
                port = tableProps.getIpsList().get(0).getPort();
            }
            topology = getInstanceTopologyFromNodePath(topology, port);
            tableProps = FileServerProperties.newBuilder(tableProps)
                    .setTopology(topology).setTopologyIncludesInstance(true)
                    .build();
        }

        // The server is in the table but not registered. Its table properties are kept, and only
        // entries upgraded above are queued for rewriting.
        if (fs == null) {
            if (!topologyIncludesInstanceInfo) {
                newFsPropertiesMap.put(fsId, tableProps);
            }

            // Pools that have moved to another server are dropped from this unregistered server's
            // persisted list and written at once. On a write failure the unmodified table
            // properties are cached instead.
            if (movedSps.size() != 0) {

                List<String> persistedSpList = new ArrayList<String>();
                persistedSpList.addAll(tableProps.getSpIdsList());

                // This uses movedSps common list and removes
                // their fileserver id from persited list..
                // should be called only once.. but calling twice does not harm
                if (removeMovedSpsFromPersistedList(fs, movedSps,
                        persistedSpList)) {

                    FileServerProperties newFsProps = FileServerProperties
                            .newBuilder(tableProps).clearSpIds()
                            .addAllSpIds(persistedSpList).build();

                    LOG.info(
                            "refreshPropertiesForAFileServer removing some Sps FSID {} numSPsTOPersist {}",
                            fsId, persistedSpList.size());
                    int status = tableStore.addFileServerProperties(fsId,
                            newFsProps, false);
                    // A zero status is treated as a successful write; only then is the trimmed
                    // list cached.
                    if (status == 0) {
                        this.fsIdToFSProperties.put(fsId, newFsProps);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(
                                    "Ctx: old fileserver SP moved, fsProps: "
                                            + CldbUtils
                                                    .printFSProperties(newFsProps));
                        }
                        return;
                    } else {
                        LOG.error(
                                "Unable to update SP list in fileServerProperties for fsId {}",
                                fsId);
                    }
                }
            }
            fsIdToFSProperties.put(fsId, tableProps);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ctx: old fileserver No SP move, fsProps: "
                        + CldbUtils.printFSProperties(tableProps));
            }
            return;
        }


        String regnLocation = fs.getLocation();

        String newHostname = regnProps.getHostname();
        // use the pliId reported at registration, falling back to the fsId
        long regnPliId = fsId;
        if (regnProps.hasPliId()) {
            regnPliId = regnProps.getPliId();
        }

        // Unchanged properties still take the possibly upgraded topology, and the graph is
        // updated, because the live location may differ from the stored path.
        if (isSameFileServerProperties(tableProps,
                newHostname, regnProps.getBuildVersion(), fsId, regnPliId,
                regnProps.getIpsList(), regnProps.getSecondaryPortsList(), regnProps.getExternalIpsList(), regnProps.getExternalPortsList(),
                fs.getStoragePools(), regnProps.getRdmaPortsList())) {
            // No change for this fileServer
            FileServerProperties newFsProps =
                    FileServerProperties.newBuilder(tableProps)
                            .setTopology(topology).build();
            fs.setFileServerProperties(newFsProps);

            fsIdToFSProperties.put(fsId, newFsProps);

            /*
             * Update TopoGraph in case the topology path has changed.
             */
            topoGraph.updateFileServerTopology(regnLocation, topology, fs);
            topoGraph.updateInnerNode(topology);
            if (!topologyIncludesInstanceInfo) {
                newFsPropertiesMap.put(fsId, newFsProps);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ctx: Existing fileserver, No Change, fsProps: "
                        + CldbUtils.printFSProperties(newFsProps));
            }
            return;
        }

        /*
         * fileserver exists in table.. but registration request has some
         * difference..
         */
        if (!oldHostname.equals(newHostname)) {
            topology = getRackPathFromLocation(topology);
            int port = conf.DEFAULT_MFS_PORT;
            if (regnProps.getIpsList().get(0).hasPort()) {
                port = regnProps.getIpsList().get(0).getPort();
            }
            topology =
                    getInstanceTopologyFromRackPath(topology, newHostname,
                            port);
            if (LOG.isInfoEnabled()) {
                LOG.info("[Hostname changed]  FileServer "
                        + Util.printIPAddresses(regnProps.getIpsList())
                        + " old hostname: " + oldHostname + " new hostname: "
                        + newHostname + " old topology: "
                        + tableProps.getTopology() + " new topology: "
                        + topology);
            }

        }

        List<String> persistedSpList = new ArrayList<String>();
        persistedSpList.addAll(tableProps.getSpIdsList());

        // This uses movedSps common list and removes
        // their fileserver id from persited list..
        // should be called only once.. but calling twice does not harm
        removeMovedSpsFromPersistedList(fs, movedSps, persistedSpList);

        if (LOG.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (String spid : persistedSpList) {
                sb.append(spid);
                sb.append("-");
            }
            LOG.info("SP list after some changes in FSID: " + fsId
                    + " StoragePools " + sb.toString());
        }

        // Network fields, hostname and versions come from registration; every other field is kept
        // from the table entry.
        FileServerProperties newFsProps = FileServerProperties
                .newBuilder(tableProps)
                .clearIps() // regenerate the ip list from the registration
                // request
                .addAllIps(regnProps.getIpsList()).clearSecondaryPorts()
                .addAllSecondaryPorts(regnProps.getSecondaryPortsList())
                .clearExternalIps()
                .addAllExternalIps(regnProps.getExternalIpsList())
                .clearExternalPorts()
                .addAllExternalPorts(regnProps.getExternalPortsList())
                .clearRdmaPorts()
                .addAllRdmaPorts(regnProps.getRdmaPortsList())
                .clearSpIds()
                .addAllSpIds(persistedSpList)
                /*
                 * If new hostname was reported as "NOT_SET" in registration
                 * request, then tableProps.getHostname() will return "NOT_SET".
                 * hence use the latest hostname
                 */
                .setHostname(regnProps.getHostname()).setTopology(topology)
                .setBuildVersion(regnProps.getBuildVersion())
                .setPatchVersion(regnProps.getPatchVersion()).build();

        // put the new set of storage pools into FSProperties Map
        newFsProps = updateStoragePoolLocations(fsId, fs.getStoragePools(),
                newFsProps, false);
        fs.setFileServerProperties(newFsProps);

        fsIdToFSProperties.put(fsId, newFsProps);

        // The graph is touched only when the location actually changed.
        if (!regnLocation.equals(topology)) {
            topoGraph.updateFileServerTopology(regnLocation, topology, fs);
            topoGraph.updateInnerNode(topology);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Ctx: Existing fileserver, Some Change, fsProps: "
                    + CldbUtils.printFSProperties(newFsProps));
        }
    }

    private void updateTopologyOfNewSecondaryInstances(
            List<Long> newSecondaryInstances,
            Map<Long, FileServerProperties> newFsPropertiesMap) {
        // Each listed id and its primary instance must both be registered; either one missing
        // fails on the null.
        for (Long instId : newSecondaryInstances) {
            FileServer fs = getFileServerFromId(instId);
            FileServer pfs = getFileServerFromId(fs.getPliId());

            String oldLocation = fs.getLocation();
            String myNodeTopo = getParentInTopology(oldLocation);

            String pliTopo = pfs.getLocation();
            String pliNodeTopo = getParentInTopology(pliTopo);

            // A secondary instance already under its primary's node is left alone. Otherwise it is
            // moved under that node, keeping its own port, and queued for the table.
            if (myNodeTopo.equals(pliNodeTopo)) {
                continue;
            }

            String newLocation =
                    getInstanceTopologyFromNodePath(pliNodeTopo, fs.getPort());
            FileServerProperties fsProps =
                    FileServerProperties
                            .newBuilder(fs.getFileServerProperties())
                            .setTopology(newLocation).build();
            fs.setFileServerProperties(fsProps);
            fsIdToFSProperties.put(instId, fsProps);
            topoGraph.updateFileServerTopology(oldLocation, newLocation, fs);
            if (LOG.isInfoEnabled()) {
                LOG.info("Primary instance has a topology of " + pliTopo
                        + " my topology is " + oldLocation
                        + ", copying primary's topology for " + fs.printable());
            }
            newFsPropertiesMap.put(instId, fsProps);
        }
    }

    private void addPropertiesForNewFileServer(Long fsId, FileServer fs,
            FileServerProperties registeredProps,
            Map<Long, FileServerProperties> knownInstances,
            List<Long> newSecondaryInstances,
            Map<Long, FileServerProperties> newFsPropertiesMap) {

        // When the server reported no topology, its location is resolved from hostname, address
        // and port, normalized, and applied to both cache and graph.
        if (!fs.fileServerProvidedNetworkTopology()) {
            String oldLocation = fs.getLocation();
            String newLocation =
                    fetchNetworkLocation(fs.getHostName(), fs.getHost()
                            .toString(), fs.getPort(), null);

            newLocation = normalizeLocation(newLocation);
            /*
             * Set the network topology into fs props and add it into map for
             * writing it out.
             */
            registeredProps =
                    FileServerProperties.newBuilder(registeredProps)
                            .setTopology(newLocation)
                            .build();
            fs.setFileServerProperties(registeredProps);
            fsIdToFSProperties.put(fsId, registeredProps);
            topoGraph.updateFileServerTopology(oldLocation, newLocation, fs);
            topoGraph.updateInnerNode(registeredProps.getTopology());
            // Only secondaries whose primary is already in the table are queued. They are
            // realigned after all properties are refreshed.
            if (!fs.isPrimaryInstance()
                    && knownInstances.get(fs.getPliId()) != null) {
                // If pli is already set, then populate the current
                // topology for secondary instances after we have recovered
                // the fsid to fsproperties map.
                newSecondaryInstances.add(fs.getFileServerId());
            }
        }
        // Need to update table as well once after updating all the topology
        // entries
        newFsPropertiesMap.put(fsId, registeredProps);
    }

    /**
     * Returns true only if something was removed; a second call with the same lists removes
     * nothing and returns false. Pools still reported by fs stay in the list even if they are in
     * movedSps.
     */
    private boolean removeMovedSpsFromPersistedList(FileServer fs,
            List<StoragePool> movedSps, List<String> persistedSpList) {

        boolean isRemoved = false;
        List<String> currentSpList = null;
        if (fs != null) {
            currentSpList = fs.getStoragePools();
        }

        for (StoragePool sp : movedSps) {
            String spid = sp.getSpId();

            // present in old table entry
            if (persistedSpList.contains(spid)) {
                /*
                 * In sp refresh case, ignore entry from persistedSPlis if is it
                 * in currentlist as well
                 */

                if (currentSpList != null && currentSpList.contains(spid)) {
                    continue;
                }

                persistedSpList.remove(spid);
                isRemoved = true;
            }
        }
        return isRemoved;
    }

    /**
     * Registers a file server. A new file server is added, a known one is
     * registered again as active or inactive, and one under maintenance is
     * refused. Registration is denied when the node is not licensed.
     *
     * @param req
     * @param pliId
     * @param resp
     * @param reportedSps  - storage pools reported by FileServer
     * @param lm
     * @return status of the registration
     */
    public int addFileServer(FileServerRegisterRequest req, long pliId,
            FileServerRegisterResponse.Builder resp,
            final List<String> reportedSps, LicenseManager lm) {
        // value in patchVersion (and externalIP) is possibly not set and is sent by only
        // some fileservers ..
        String patchVersion = req.hasPatchVersion() ? req.getPatchVersion() : null;
        List<StoragePool> movedSps = new ArrayList<StoragePool>();
        List<IPAddress> externalIps = new ArrayList<IPAddress>();
        /* This list will hold the ports corresponding to the externalIps */
        List<Integer> externalPorts = null;
        List<Integer> rdmaPorts = req.getRdmaPortsList();

        // External addresses are taken only when the master is read-write and the feature is on.
        // Otherwise the list stays empty and the ports stay null.
        if (conf.isMasterReadWrite() && conf.isExternalIPFeatureEnabled()) {
            /*
             * Since both ipv4 and ipv6 external addresses are stored in
             * fileServerProperties as IPAddress, combine them to get the complete
             * list
             */
            externalIps.addAll(req.getExternalIPsList());
            externalIps.addAll(req.getExternalIPv6AddrsList());
            externalPorts = req.getExternalPortsList();
        }

        // 5 is returned only if no branch below sets a status.
        int status = 5;

        topoLock.writeLock().lock();
        try {
            if (lm != null) {
                // The licence is checked against the count of active MFS nodes, including the
                // requesting id.
                int clusterNodeCount = getNumActiveNodes(req.getFileServerId(), lm, ServiceType.MFS);
                if (!lm.isNodeLicensed(clusterNodeCount, req, resp)) {
                    // The warning is throttled to one per five minutes. A nonzero result is stored
                    // as the new last-log time.
                    long tmp = Util.elapsedTimeGreaterThan(lastLicenseLogMsg, Util.FIVE_MIN);
                    if (tmp != 0) {
                        lastLicenseLogMsg = tmp;
                        LOG.warn("fileserver registration denied (requesting it to shutdown): {} FSID: {}: {}", req.getHostname(), req.getFileServerId(), resp.getFileServerCmds(0).getErrMsg());
                    }
                    // A denied node gets a zero response status but a 10010 return. This exits
                    // before the metrics update below.
                    resp.setStatus(0);
                    return 10010;
                }
            }
            FileServer fs = fsIdToFSMap.get(req.getFileServerId());
            String oldTopology = (fs != null) ? fs.getLocation() : null;
            // An empty or invalid reported location becomes null.
            String fileServerTopology = getFileServerTopology(req, oldTopology);
            FileServerProperties fsProps = getFileServerProperties(req.getHostname(),
                    fileServerTopology, req.getBuildVersion(), oldTopology, req.getFileServerId(), pliId,
                    req, reportedSps);
            // New servers return 0, known ones re-registered as active or inactive return 1, and a
            // primary under maintenance is refused with 11.
            if (fs == null) { // register new fileserver
                fs = registerNewFileServer(req, pliId, externalIps, externalPorts, patchVersion, fsProps, fileServerTopology, movedSps);
                status = 0;
            } else if (fs.isPrimaryInstance() && fs.isUnderMaintenance()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer " +
                            Util.printIPAddresses(req.getServerAddressesList()) +
                            " " +
                            Util.printIPAddresses(req.getServerIPv6AddrsList()) +
                            "  is under maintenance. Ignoring FileServerRegister " +
                            "and returning ESRCH");
                }
                status = 11;
            } else if (fs.isActive() == false) {
                registerInactiveFileServer(req, fs, pliId, externalIps, externalPorts, patchVersion, fsProps, movedSps);
                status = 1;
            } else if (fs.isActive() == true) {
                registerActiveFileServer(req, fs, pliId, externalIps, externalPorts, patchVersion, fsProps, movedSps);
                status = 1;
            }
            // This runs for every branch, including the maintenance refusal; fs is never null
            // here.
            fs.updateBuildVersion(req.getBuildVersion(), patchVersion);

            // For the primary instance of a registered
            // fileserver, mark the services it provides
            if ((status == 0 ||
                    status == 1) &&
                    req.getFileServerId() == pliId) {
                markServices(req, req.getFileServerId(), ServiceType.MFS);
            }

        } finally {
            topoLock.writeLock().unlock();
        }

        // Moved pools are handled outside the topology lock.
        spManager.handleMovedSps(movedSps);

        // TODO: Add counters for other failure cases
        metrics.numFileServers.set(topoGraph.getNumNodes());
        return status;
    }

    private String getFileServerTopology(FileServerRegisterRequest req,
            String oldTopo) {
        String networkLocation =
                req.getNetworkLocation();
        if (networkLocation != null && networkLocation.isEmpty()) {
            /* an empty location means the default location */
            networkLocation = null;
        }
        // An invalid location is dropped rather than rejected, so the server registers as if it
        // had reported none. The warning is limited to one per minute.
        if (networkLocation != null &&
                !isValidFileServerTopology(networkLocation)) {
            long tmp = Util.elapsedTimeGreaterThan(lastInvalidTopoMsg, Util.MIN);
            if (tmp != 0) {
                lastInvalidTopoMsg = tmp;
                LOG.warn("[Ignoring invalid topology] FileSever: {} reported topology: {}", req.getHostname(), networkLocation);
            }
            networkLocation = null;
        }
        // oldTopo is used only in this log message; it does not affect the result.
        LOG.debug("Network location (rackpath) in registration request: {} old topology: {}", networkLocation, oldTopo);

        return networkLocation;
    }
}

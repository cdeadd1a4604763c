/*
 * Answers storage-pool questions from the singleton topology, container and volume maps. One query
 * lists which pools of a file server hold replicas of container 1. The other lists which volumes
 * have a container on a given pool whose replica there ContainerState judges critical.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.ContainerIdentity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StoragePoolHandler {
    public static final Logger LOG = LogManager.getLogger(Containers.class);

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    private final Topology topology = Topology.getInstance();

    private final ActiveContainersMap containersMap = ActiveContainersMap.getInstance();
    private final ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
    private final Containers containers = Containers.getInstance();

    private static StoragePoolHandler s_instance = null; // singleton

    public static synchronized StoragePoolHandler getInstance() {
        if (s_instance == null) {
            s_instance = new StoragePoolHandler();
        }
        return s_instance;
    }
    private StoragePoolHandler() {
    }

    /**
     * Collects the pool id of each replica of container 1 in its AServers, IServers and UServers
     * lists. A replica matches when its server id is this file server's id or its pool id is among
     * the file server's pools. A pool that appears in more than one list is added once per list.
     */
    public List<String> getAllStoragePoolsOfRootCid(Common.Server server) {
        // cid 1 is the kvstore container
        ContainerInfo cInfo = containersMap.containerLookup(1);
        if (cInfo == null) {
            CLDB.getInstance().shutdown("Could not fetch KvStoreContainerInfo. Stopping CLDB", null);
        }
        FileServer fs = topology.getFileServerFromId(server.getServerId());
        long fsId = fs.getFileServerId();
        List<String> spsOnFs = fs.getStoragePools();
        List<String> spsFound = new ArrayList<>();
        for (Common.Server s: cInfo.getAServersList()) {
            if (s.getServerId() == fsId || spsOnFs.contains(s.getSpInfo().getSpId())) {
                spsFound.add(s.getSpInfo().getSpId());
            }
        }
        for (Common.Server s: cInfo.getIServersList()) {
            if (s.getServerId() == fsId || spsOnFs.contains(s.getSpInfo().getSpId())) {
                spsFound.add(s.getSpInfo().getSpId());
            }
        }
        for (Common.Server s: cInfo.getUServersList()) {
            if (s.getServerId() == fsId || spsOnFs.contains(s.getSpInfo().getSpId())) {
                spsFound.add(s.getSpInfo().getSpId());
            }
        }
        return spsFound;
    }

    /**
     * Starts from the (cid, pool, volume) identities that SpVolCidScanner reports for spid. When
     * the replicas of the kv store container include spid, it also adds that container's identity,
     * built from the configured cid and volume id. Each volume is judged only until one of its
     * containers proves critical; later containers of that volume are skipped.
     */
    public Set<Integer> getCriticalVolumesOnSP(String spid, boolean ignoreLocalContainers) {
        Set<Integer> criticalVolumes = new HashSet<>();
        List<String> spIds = new ArrayList<>(1);
        spIds.add(spid);
        // Get all the cids it hosts.
        List<Common.ContainerIdentity> cIdentityList = SpVolCidScanner.getInstance().allContainersOnFileServer(spIds);
        // Check if CID 1 is on this SP.
        Set<String> spWithCid1 = new HashSet<>();
        ContainerInfo kvCInfo = containers.getKvStoreContainerInfo();
        ActiveContainersMap.addContainerSpsToSet(kvCInfo, spWithCid1);
        if (spWithCid1.contains(spid)) {
            ContainerIdentity cIdentity = ContainerIdentity.newBuilder().setCid(conf.getKvStoreCID()).setSpId(spid).setVolId(conf.getKvStoreVID()).build();
            cIdentityList.add(cIdentity);
            LOG.debug("getCriticalVolumesOnSP: cid: 1 replica found on spid: {}", spid);
        }
        // get list of vols
        for (ContainerIdentity cIdentity:cIdentityList) {
            // For each vol, check if the cid is critical
            if (criticalVolumes.contains(cIdentity.getVolId())) continue;
            CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(cIdentity.getVolId());
            // Containers of volumes with no properties are skipped, as are local volumes when
            // ignoreLocalContainers is true and containers the map cannot find.
            if (volProps == null) continue;
            if (volProps.getLocalVolume() && ignoreLocalContainers) continue;
            // check if a replica from another sp exists but not on this -> critical
            ContainerInfo cInfo = containersMap.containerLookup(cIdentity.getCid());
            if (cInfo == null) {
                continue;
            }
            if (ContainerState.getInstance().isCriticalReplica(cInfo, volProps.getVolumeName(), cIdentity.getSpId())) {
                criticalVolumes.add(cIdentity.getVolId());
                LOG.debug("getCriticalVolumesOnSP: Found critical container. cid: {} volId: {}, spid: {}", cIdentity.getCid(), cIdentity.getVolId(), cIdentity.getSpId());
            }
        }
        return criticalVolumes;
    }
}

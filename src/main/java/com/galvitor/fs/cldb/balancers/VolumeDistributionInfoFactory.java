/*
 * Creates and caches one VolumeDistributionInfo snapshot per volume id. Each snapshot is built
 * from the volume's in-memory properties (restricted topology, data-container label and replica
 * count) and then reused unchanged until clear drops it. Later changes in the cluster are
 * therefore seen only after clearing and rebuilding.
 */
package com.galvitor.fs.cldb.balancers;

import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.StorageLabelManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeDistributionInfoFactory {
    private static final Logger log = LogManager.getLogger(VolumeDistributionInfoFactory.class);

    private static final ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();

    /**
     * ConcurrentHashMap lets the unsynchronized lookup run alongside the synchronized create path.
     */
    private final Map<Integer, VolumeDistributionInfo> cache = new ConcurrentHashMap<>();

    VolumeDistributionInfoFactory() {
    }

    /**
     * Synchronized so that two callers cannot build the same volume twice. With create false, a
     * miss returns null without building; a failed build is not cached, so the next create call
     * tries again.
     */
    public synchronized VolumeDistributionInfo getDistributionInfo(Integer volumeId,
                                                                   boolean create, BalancerContext context) {
        VolumeDistributionInfo volumeInfo = cache.get(volumeId);
        if (volumeInfo != null) {
            return volumeInfo;
        }
        if (!create){
            return null;
        }
        VolumeDistributionInfo volDistribution = buildDistributionInfo(volumeId, context);
        if (volDistribution != null && create) {
            cache.put(volumeId, volDistribution);
        }
        return volDistribution;
    }

    public VolumeDistributionInfo getDistributionInfo(Integer volumeId) {
        return cache.get(volumeId);
    }

    /**
     * Logs the cause and returns null when the volume, its properties or its restricted topology
     * is missing; otherwise returns the built snapshot without caching it.
     */
    VolumeDistributionInfo buildDistributionInfo(Integer volumeId, BalancerContext context) {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            log.error("status: {} volumeId: {}",
                    VBalErrorCodes.MissingVolumeInfoInMemory, volumeId);
            return null;
        }
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (volProps == null) {
            log.error("status: {} volumeId: {}",
                    VBalErrorCodes.MissingVolumeProperties, volumeId);
            return null;
        }
        String volTopology = volProps.getTopology().getTopologyRestricted();
        if (volTopology == null) {
            log.error("status: {} volumeId: {}",
                    VBalErrorCodes.MissingVolumeTopology, volumeId);
            return null;
        }
        int labelId = StorageLabelManager.getInstance().getLabelId(volProps,
                CLDBProto.ContainerType.DataContainer);
        VolumeDistributionInfo volDistribution =
                new VolumeDistributionInfo(volInfo.getVolumeName(), volumeId, volTopology,
                volProps.getReplicationPolicy().getNumReplicas(),
                labelId);
        return volDistribution.build(context);
    }

    /**
     * Dropping entries forces the next create call to rebuild from the current cluster state.
     */
    void clear() {
        cache.clear();
    }

    public void clear(Integer volumeId) {
        cache.remove(volumeId);
    }
}

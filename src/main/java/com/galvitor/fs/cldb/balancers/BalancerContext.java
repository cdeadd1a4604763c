/*
 * Holds shared state for a balancing pass: flags for container classification and for which
 * storage pools to build, a list of active storage pool ids, and a factory of per-volume
 * distribution info. Each container query maps the container id to its volume id through the
 * active volume map. It then fetches that volume's distribution info from the factory and asks it
 * about one storage pool. The rack check instead simulates moving one replica and tests the
 * resulting layout against the volume's properties.
 */
package com.galvitor.fs.cldb.balancers;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.MutableContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.replication.RackViolationUtil;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BalancerContext {
    private static final Logger LOG = LogManager.getLogger(BalancerContext.class);

    private static final ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();

    private final VolumeDistributionInfoFactory factory;

    // Whether containers are classified by storage pool. Sub classes can choose.
    private boolean classifyContainers;

    // Whether the sub class wants to compute
    // VolDistributionInfo for all Sps or only those that
    // are involved in the move.
    private boolean buildAllSps;

    /**
     * Storage pool ids from addSpId, kept in call order with duplicates allowed; getActiveSps
     * returns this list itself, not a copy.
     */
    private final List<String> activeSps;

    public BalancerContext(boolean classifyContainers, boolean buildAllSps) {
       this.classifyContainers = classifyContainers;
       this.buildAllSps = buildAllSps;
       this.activeSps = new ArrayList<>();
       this.factory = new VolumeDistributionInfoFactory();
    }
    boolean shouldClassifyContainers() {
        return classifyContainers;
    }

    void setClassifyContainers(boolean value) {
        this.classifyContainers = value;

    }

    VolumeDistributionInfoFactory getFactory() {
        return this.factory;
    }

    public List<String> getActiveSps() {
        return activeSps;
    }

    public void addSpId(String spId) {
        activeSps.add(spId);
    }

    public boolean shouldBuildAllSps() {
        return this.buildAllSps;
    }

    public void setBuildAllSps(boolean buildAllSps) {
        this.buildAllSps = buildAllSps;
    }

    public boolean isSpOverweight(int cid, String spId, int containerSize) {
        int volumeId = volumeMap.getContainerVolumeId(cid);
        VolumeDistributionInfo volumeInfo = factory.getDistributionInfo(volumeId, true, this);
        // If there is no VolumeDistributionInfo for a container, we conservatively return true for should move.
        if (volumeInfo == null) {
            return true;
        }

        return volumeInfo.isSpOverweight(spId, containerSize);

    }

    public boolean isRackViolated(CLDBProto.ContainerInfo cInfo, Common.Server srcServer, Common.Server dstServer,
                                  CLDBProto.VolumeProperties volProps) {
        // Works on a mutable copy, so the caller's immutable ContainerInfo message is left as it
        // was.
        MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
        // Swaps srcServer for dstServer in the active replica list; if srcServer is not an active
        // replica there is no move to test, so it logs and reports no violation.
        if (!mCInfo.replaceActiveReplicaServer(srcServer, dstServer)) {
            LOG.warn("Source server {} is not in cid {} active replica list for rack violation check.",
                    Util.printOneIpAddress(srcServer), cInfo.getContainerId());
            return false;
        }
        // Checks the rack rules in the volume properties against the replica layout as it would be
        // after the move.
        return RackViolationUtil.isRackViolated(volProps, mCInfo.build(true));
    }

    public VolumeDistributionInfo getVolDistributionInfo(int cid) {
        // Uses the one-argument factory lookup, which does not pass this context, unlike the
        // weight checks.
        return factory.getDistributionInfo(volumeMap.getContainerVolumeId(cid));
    }

    public boolean isSpUnderWeight(int cid, String spId, int containerSize) {
        int volumeId = volumeMap.getContainerVolumeId(cid);
        VolumeDistributionInfo volumeInfo = factory.getDistributionInfo(volumeId, true, this);
        // If there is no VolumeDistributionInfo for a container, we conservatively return true for should move.
        if (volumeInfo == null) {
            return true;
        }
        // Same lookup as isSpOverweight; only the final question put to the distribution info
        // differs.
        return volumeInfo.isSpUnderweight(spId, containerSize);
    }

    public void addContainerSize(int cid, String spId, int containerSize) {
        int volumeId = volumeMap.getContainerVolumeId(cid);
        VolumeDistributionInfo volumeInfo = factory.getDistributionInfo(volumeId, true, this);
        // Nothing to record without a VolumeDistributionInfo for the container.
        if (volumeInfo == null) {
            return;
        }
        // Records containerSize against spId in the distribution info of the container's volume.
        volumeInfo.addContainerSize(spId, containerSize);
    }
}

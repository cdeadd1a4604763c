package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.ec.ContainerGroupDB;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-volume cache of container groups that can take new containers. Insertion order is kept, so
 * poll() always takes the oldest entry.
 */
public class ContainerGroupCache {
	private static final Logger logger = LoggerFactory.getLogger(ContainerGroupCache.class);

	private Map<Integer, CLDBProto.CgTableEntry> containerGroups = new LinkedHashMap();


	private static final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
	private static final Topology topology = Topology.getInstance();
	private static final ActiveContainersMap containersMap = ActiveContainersMap.getInstance();

	// used in assignContainerGroupInternal() to keep track of container groups that have been
	// already scanned and do not contain a valid container group, for the given volumeId
	private final List<Integer> scannedEntries = new ArrayList();

	private final VolumeInfoInMemory volumeInfo;


	public ContainerGroupCache(VolumeInfoInMemory volInfo){
		volumeInfo = volInfo;
	}

	private synchronized CLDBProto.CgTableEntry poll() {
		if (containerGroups.isEmpty())
			return null;
		Integer cgId = containerGroups.keySet().iterator().next();
		return containerGroups.remove(cgId);
	}

	public synchronized CLDBProto.CgTableEntry lookup(Integer cgId) {

		return containerGroups.get(cgId);
	}

	public CLDBProto.CgTableEntry assignContainerGroup(){
		CLDBProto.CgTableEntry cgTableEntry = assignContainerGroupInternal();
		if (cgTableEntry != null) {
			return cgTableEntry;
		}
		// Refills from the database once and tries again; returns null if still nothing can be
		// assigned.
		refillContainerGroupCache();
		return assignContainerGroupInternal();
	}

	private int refillContainerGroupCache() {
		List<CLDBProto.CgTableEntry> cgTableEntries =
				ContainerGroupDB.getInstance().getContainerGroups(volumeInfo.getVolumeId());
		if ((cgTableEntries == null) || cgTableEntries.isEmpty()) {
			return 0;
		}

		for (CLDBProto.CgTableEntry cgTableEntry : cgTableEntries) {
			if (canBeAssigned(cgTableEntry)) {
				add(cgTableEntry);
			}
			// limit number of entries in the cache
			if (containerGroups.size() >= conf.getNumCgCacheEntries()) {
				break;
			}
		}
		// Always returns 0, whether or not anything was added.
		return 0;
	}

	private synchronized CLDBProto.CgTableEntry assignContainerGroupInternal(){
		CLDBProto.CgTableEntry cgTableEntry;
		scannedEntries.clear();
		// Each polled entry leaves the map. An assignable one is put back at the tail, so repeated
		// calls rotate through groups. Entries that fail stay out until a refill.
		while ((cgTableEntry = poll()) != null) {

			scannedEntries.add(cgTableEntry.getContainerGroupId());
			if (canBeAssigned(cgTableEntry)) {
				containerGroups.put(cgTableEntry.getContainerGroupId(), cgTableEntry);
				scannedEntries.remove((Integer)cgTableEntry.getContainerGroupId());
				return cgTableEntry;
			}
		}
		return null;
	}

	private boolean canBeAssigned(CLDBProto.CgTableEntry cgTableEntry) {
		ContainerGroupHealth cgHealth = null;
		try {
			cgHealth = getContainerGroupHealth(cgTableEntry);
		} catch (Exception e) {
			logger.warn("xxxx",e);
			return false;
		}
		if (cgHealth == null) {
			return false;
		}
		// A group needs at least 7 containers on live masters.
		if (cgHealth.getNumActive() < getToleranceFactor()) {
			return false;
		}
		return containerGroupHasSpace(cgHealth);
	}

	private boolean containerGroupHasSpace(ContainerGroupHealth cgHealth) {
		// Example: cardinality 10, assign buffer 1024 MB, container size 32768 MB gives 10240 +
		// used < 327680 MB.
		return ((cgHealth.getActiveContainersSize() + getCgAllocLimit()) <
				(conf.getEcGroupCardinality() * conf.cldbContainerSizeMB()));
	}

	/**
	 * Assign buffer size per container times the EC group cardinality
	 * @return
	 */
	private int getCgAllocLimit() {
		return conf.getEcGroupCardinality() * conf.cldbContainerAssignBufferSizeMB();
	}

	/**
	 * Minimum number of active containers required for a container group to be assigned
	 */
	private int getToleranceFactor() {
		return 7;
	}


	private boolean isMasterAvailable(Common.Server master) {
		if (master == null) {
			return false;
		}
		// make sure we have valid hostId
		// is container on an active server
		FileServer fs = topology.getFileServerFromId(master.getServerId());

		// The server must be known to the topology, active and heartbeating.
		if ((fs != null) && (fs.isActive()) && (fs.isServerHeartbeating())) {
			return true;
		}
		return false;
	}

	/**
	 * Tallies only containers whose master is on a live server.
	 */
	class ContainerGroupHealth {
		private int numActive;
		private int activeContainersSize;

		void incNumActive() {
			++numActive;
		}

		int getNumActive() {
			return numActive;
		}

		void addContainerSize(int size) {
			activeContainersSize += size;
		}

		int getActiveContainersSize() {
			return activeContainersSize;
		}
	}

	/**
	 * Get health of container group. Checks for # of active containers and container size
	 * @param cg
	 * @return null when cg is null, the health otherwise
	 * @throws Exception
	 */
	ContainerGroupHealth getContainerGroupHealth(CLDBProto.CgTableEntry cg) throws Exception {
		if (cg == null) {
			return null;
		}
		ContainerGroupHealth cgHealth = new ContainerGroupHealth();
		for (CLDBProto.CgContainerInfo cgCInfo : cg.getContainersInfoList()) {
			Integer cid = cgCInfo.getContainerId();
			CLDBProto.ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookup(cid);
			if (cInfo == null) {
				continue;
			}

			// make sure we have valid hostId
			// is container on an active server
			if (!isMasterAvailable(cInfo.getMServer())) {
				continue;
			}

			// Account for container size
			CLDBProto.ContainerSizeInfo csInfo = containersMap.containerSizeInfoLookup(cInfo.getContainerId());
			if (csInfo == null) {
				// One live container without size info aborts the whole health check.
				throw new Exception("Unable to find ContainerSizeInfo for container " + cInfo.getContainerId());
			}
			cgHealth.addContainerSize(Util.getContainerActualSize(csInfo));
			cgHealth.incNumActive();
		}
		return cgHealth;
	}

	/**
	 * add entry without evicting
	 */
	public synchronized CLDBProto.CgTableEntry add(CLDBProto.CgTableEntry cgTableEntry) {
		return add (cgTableEntry.getContainerGroupId(), cgTableEntry);
	}
	/**
	 * Replacing an existing id keeps that entry's position in iteration order.
	 */
	private CLDBProto.CgTableEntry add(Integer cgId, CLDBProto.CgTableEntry cgTableEntry) {
		return containerGroups.put(cgId, cgTableEntry);
	}

	public synchronized CLDBProto.CgTableEntry remove(CLDBProto.CgTableEntry cgTableEntry) {
		return containerGroups.remove(cgTableEntry.getContainerGroupId());
	}

	/**
	 * Update the containerGroup entry only if it exists in the cache
	 * @param cgTableEntry
	 */
	public synchronized void updateIfPresent(CLDBProto.CgTableEntry cgTableEntry) {
		Integer cgId = cgTableEntry.getContainerGroupId();
		if (containerGroups.containsKey(cgId)) {
			add(cgId, cgTableEntry);
		}
	}
}

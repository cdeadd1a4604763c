package com.galvitor.fs.cldb.topology;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.alarms.AlarmKey;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.Scanner;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Topology implements LicenseListener {

	private Map<Long, FileServer> fsIdToFSMap;
	Map<Long, Server> fsIdToServerMap;

	private Set<Long> unreachableFsIds;
	
	ReadWriteLock topoLock;
	private ClusterHosts clusterHosts;
	CLDBConfiguration conf;
	Map<CLDBRpcCommonUtils.IpAddr, Long> slaveIpToIdMap;
	long slaveIpMapLastRefreshed;
	public static final Logger LOG = LogManager.getLogger(Topology.class);

    private final Table tableStore;
	private CLDBProto.DummyProtobuf dummyProtoBuf;

	private StoragePoolManager spManager;

    /**
     * To get the fileserverinstance for a given fileserverid
     * @param fsId
     */
	public FileServer getFileServerFromId(Long fsId) {
		if (fsId == null) {
			return null;
		}
		return fsIdToFSMap.get(fsId);
	}

	/**
	 * To get the node ip address for the given file server id
	 * @param fsid
	 */
	public CLDBRpcCommonUtils.IpAddr getNodeIpFromId(Long fsid) {
		if (fsid == null) {
			return null;
		}
		Server s = fsIdToServerMap.get(fsid);
		if (s == null) {
			return null;
		}
		return s.getIPAddress();
	}

    /**
     * To determine whether the given fileserver instance supports serialized commands
     * @param fsId
     */
    public boolean fileServerSupportsSeriaizedCmd(long fsId) {
        FileServer fs = getFileServerFromId(fsId);
        if (fs == null) {
            return false;
        }
        return fs.hasSerializedCmdSupport();
    }

    /**
     * To determine whether the given fileserver instance supports serialized commands
     * @param spid storage pool id
     */
    public boolean fileServerSupportsSeriaizedCmd(String spid) {
        // False when the storage pool is unknown, as well as when its fileserver is unknown or
        // lacks support.
        StoragePool sp = spManager.getStoragePool(spid);
        if (sp == null) {
            return false;
        }
        return fileServerSupportsSeriaizedCmd(sp.getFileServerId());
    }

    /**
	 * To get the FileServerInstance from the given IpAddress.
	 * @param ip
	 */
	public FileServer getFileServerFromIp(Common.IPAddress ip) {
		if (ip == null) {
			return null;
		}
		Long fsId = null;
		FileServer fs = null;
		// When the address carries a hostname, its IP and port are not used. The instance with the
		// smallest port on that server is returned.
		if (ip.hasHostname()) {
			Server s = getServer(ip.getHostname());
			if (s != null) {
				fs = getInstanceWithSmallestPort(s);
			}
		} else {
			// Without a hostname, both IP and port must match a known fileserver.
			CLDBRpcCommonUtils.SocketAddr fsSocketAddr  = new CLDBRpcCommonUtils.SocketAddr(ip);
			fsId = this.getClusterNode(fsSocketAddr.getIpAddr(), fsSocketAddr.getPort());
			if (fsId != null) {
				fs = getFileServerFromId(fsId);
			}
		}
		return fs;
	}
	
	/**
	 * Null when the storage pool is unknown or its fileserver id has no FileServer.
	 */
	public FileServer getFileServerFromSpid(String spid) {
		StoragePool sp = spManager.getStoragePool(spid);
		if (sp == null) {
			return null;
		}
		Long fsId = sp.getFileServerId();
		return getFileServerFromId(fsId);
	}
	
	/**
	 * To get the fileserver ids corresponding to the given ip addr.
	 * @param host
	 */
	public List<Long> getClusterNode(CLDBRpcCommonUtils.IpAddr host) {
		topoLock.readLock().lock();
		try {
	    	return clusterHosts.getClusterNodes(host);
		} finally {
			topoLock.readLock().unlock();
		}
	}

	/**
	 * On ipAddr, the first id whose fileserver listens on port and differs from newfsid is
	 * replaced in place. If no such id exists, newfsid is added through clusterHosts. Ids with no
	 * FileServer in fsIdToFSMap never match.
	 */
	private void addClusterNode(CLDBRpcCommonUtils.IpAddr ipAddr, int port, Long newfsid) {
		boolean added = false;
		List<Long> list = clusterHosts.getClusterNodes(ipAddr);

		// do the lookup using the Ipaddr and port to check whether
		// the mapping of this Ipaddr:port exists in clusterHosts.
		// if so, replace with this new fsid. If not add new entry.

		if (list != null) {
			ListIterator<Long> it = list.listIterator();
			while (it.hasNext()) {
				Long fsid = it.next();
				FileServer fs = getFileServerFromId(fsid);
				if (fs != null) {
					if (fs.getPort() == port && !fsid.equals(newfsid)) {
						LOG.debug("Replacing old fsid: {} with new fsid: {} for {}:{}", fsid, newfsid, ipAddr.toString(),
								String.valueOf(port));
						it.set(newfsid);
						added = true;
						break;
					}
				}
			}
		}

		if (!added) {
			clusterHosts.addClusterNode(ipAddr, newfsid);
		}
	}

	/*
	 * To get the fileserver id corresponding to the given ip addr and port.
	 */
	public Long getClusterNode(CLDBRpcCommonUtils.IpAddr ipAddr, int port) {
		Long ret = null;
        
		topoLock.readLock().lock();
		try {
	    	List<Long> list = clusterHosts.getClusterNodes(ipAddr);
	    	
	    	if (list == null) {
	    		return ret;
	    	}
	    	
	    	// Returns the first id in the address's list whose fileserver has this port. Ids with
	    	// no FileServer in fsIdToFSMap are skipped. Null when nothing matches.
	    	for(long fsid : list){
	    		FileServer fs = getFileServerFromId(fsid);
	    		if(fs == null){
	    			continue;
	    		}
	    		if(fs.getPort() == port){
	    			ret = fsid;
	    			break;
	    		}
	    	}
		} finally {
			topoLock.readLock().unlock();
		}
		
		return ret;
	}

	/**
	 * Get FileServerInfo from SocketAddress.
	 * @param peerSocketAddr socket address, port 0 if no port specified
	 * @return null if no matching FileServerInfo exists with this socket address
	 */
	public FileServer getFileServerFromSocketAddr(CLDBRpcCommonUtils.SocketAddr peerSocketAddr) {
		
		if (peerSocketAddr == null) {
			return null;
		}
		
		Long fsId = null;

		int port = peerSocketAddr.getPort();

		// Port 0 means any instance on the address: the first id in the list is used.
		if(port != 0){
			fsId = getClusterNode(peerSocketAddr.getIpAddr(), port);
		}else{
			List<Long> fsIds = getClusterNode(peerSocketAddr.getIpAddr());
			if ((fsIds != null) && !fsIds.isEmpty()) {
				fsId = fsIds.get(0);
			}
		}
		
		if (fsId == null) {
			return null;
		}

		FileServer fs = getFileServerFromId(fsId);

		if (fs == null) {
			LOG.error("GetFileServerFromHostName : Could not find fileserverinfo for FileServerId {}", fsId);
		}

		return fs;
	}
	
	/**
	 * Get FileServerInfo from a hostname.
	 * @param hostname
	 * @param port 0 if no port specified
	 * @return null if no matching FileServerInfo exists with this hostname
	 */
	public FileServer getFileServerFromHostName(String hostname, int port) {

		Long fsId = null;
		Server s = getServer(hostname);
		
		FileServer fs = null;

		// With no Server known by this name, the string is retried as an IP literal. A string that
		// does not parse as one gives null.
		if (s == null) {
			LOG.debug("GetFileServerFromHostName : Could not find server for {}. Check if passed hostname is ip of the machine.", hostname);

			CLDBRpcCommonUtils.IpAddr hostIp;
			try {
				hostIp = new CLDBRpcCommonUtils.IpAddr(hostname);
			} catch (Exception e) {
				LOG.debug("GetFileServerFromHostName : Hit exception while trying to parse {} Exception is {}",hostname, e.getLocalizedMessage());
				return null;
			}

			if(port != 0){
				fsId = getClusterNode(hostIp, port);
			}else{
				List<Long> fsIds = getClusterNode(hostIp);
				if ((fsIds != null) && !fsIds.isEmpty()) {
					fsId = fsIds.get(0);
				}
			}

			if (fsId == null) {
				return null;
			}

			fs = getFileServerFromId(fsId);
		} else {
			// With a Server found, port 0 picks the instance with the smallest port, as in
			// getFileServerFromIp.
			if (port != 0) {
				fs = getFileServerInstance(s, port);
			} else {
				fs = getInstanceWithSmallestPort(s);
			}
		}

		if (fs == null) {
			LOG.debug("GetFileServerFromHostName : Could not find fileserverinfo for FileServerId {}", fsId);
		}

		return fs;
	}

	
	/**
	 * To persist the unreachable fileserver id in the table store.
	 * @param fsId
	 */
	public  void persistUnreachableFileServerId(Long fsId) {
	    synchronized (unreachableFsIds) {
			int status = tableStore.persistUnreachableFileServerId(fsId, dummyProtoBuf);
			if (status != 0) {
				LOG.debug("Unable to update unreachableFSIdTable for fsId {} current CLDB mode:{}", fsId, conf.getModeString());
				return;
			}
			unreachableFsIds.add(fsId);
		}
	}

	/**
	 * To persist the ids of all inactive fileservers as unreachable.
	 */
	public void persistAllUnreachableFSIds() {
	    // The same monitor is taken again inside persistUnreachableFileServerId. Java monitors are
	    // reentrant, so the nested call does not block, and the whole sweep is atomic with respect
	    // to other unreachable-set updates.
	    synchronized (unreachableFsIds) {
			for (FileServer fs : fsIdToFSMap.values()) {
				if (fs.isInActive()) {
					persistUnreachableFileServerId(fs.getFileServerId());
				}
			}
		}
	}
	
	/**
	 * To remove the given fileserver id from the persisted unreachablefileserverid table.
	 * @param fsId
	 */
	public void removeUnreachableFileServerId(Long fsId) {
		LOG.info("fsid:{} became reachable, removing from persist-store", fsId);
	    synchronized (unreachableFsIds) {
		int status = tableStore.removeUnreachableFileServerId(fsId);
		if (status != 0) {
				LOG.error("Unable to remove entry from unreachableFSIdTable for fsId {} current CLDB mode:{}", fsId, conf.getModeString());
			} else {
				// The id leaves the in-memory set only when the table delete succeeded. On failure
				// it is still reported as unreachable.
				unreachableFsIds.remove(fsId);
			}
		}
	}
	
	/**
	 * A read-only slave answers from the table, not the in-memory set, which is filled only by
	 * persist calls made on this instance.
	 */
	public boolean isUnreachableFSId(Long fsId) {
		if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return tableStore.isUnreachableFSIdOnSlave(fsId);
		}
		
	    synchronized (unreachableFsIds) {
			return unreachableFsIds.contains(fsId);
		}
	}

	/**
	 * Adds an entry to slaveIpToIdMap for every IP of every fileserver record. If two records list
	 * the same IP, the later one wins. Callers hold the topology write lock.
	 */
	private void populateIpMapOnSlave() {
		if (conf.getMode() != CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return;
		}

		Scanner fsPropertiesScanner = tableStore.getFileServerPropertiesScanner(false);
		Fileserver.KvMsg msg = null;
		CLDBProto.FileServerProperties fsProps = null;
		try {
			while ((msg = fsPropertiesScanner.next()) != null) {
				// A parse failure ends the whole scan, not just this record. Entries added before
				// it are kept.
				fsProps = CLDBProto.FileServerProperties.parseFrom(msg.getValue());
				if (fsProps == null) {
					continue;
				}
				Long fsid = Long.valueOf(msg.getKey().getLongKey());
				for (Common.IPAddress ip : fsProps.getIpsList()) {
					CLDBRpcCommonUtils.IpAddr slaveCldbIpAddr = new CLDBRpcCommonUtils.IpAddr();
					slaveCldbIpAddr.copyFrom(ip);
					slaveIpToIdMap.put(slaveCldbIpAddr, fsid);
				}
			}
		}
		catch (InvalidProtocolBufferException e) {
			LOG.error("Error parsing protobuf", e);
		}
		fsPropertiesScanner.close();
	}
	
	/**
	 * Rebuilds the slave address map from the fileserver properties table, at most once per delay.
	 * Returns true only if this call did the refresh. Only has an effect in SLAVE_READ_ONLY mode.
	 */
	private boolean refreshIpMapOnSlave(boolean onMiss) {
		if (conf.getMode() != CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return false;
		}
		
		// Slave map refresh interval in milliseconds: after a miss, 60 * 1000 = 60,000 ms (one
		// minute); otherwise 30 * 60 * 1000 = 1,800,000 ms (thirty minutes).
		long delay = onMiss ? 60 * 1000 : 30 * 60 * 1000;
		long now = System.currentTimeMillis();
		if (slaveIpMapLastRefreshed + delay > now) {
			// too early to refresh map
			return false;
		}
		
		LOG.debug("refreshIpMapOnSlave : onMiss:{}", onMiss);
		
		topoLock.writeLock().lock();
		try {
			// Re-read the clock and re-test under the write lock. A caller that passed the
			// unlocked check may have waited while another caller refreshed, and without this it
			// would scan the table again.
			now = System.currentTimeMillis();
			if (slaveIpMapLastRefreshed + delay > now) {
				// did another caller get topology lock, refresh and release ahead of me
				return false;
			}
			
			// The timestamp is set before the scan, so a scan that fails part way still holds off
			// further refreshes for the full delay.
			slaveIpMapLastRefreshed = now;
			
			// prune entries except ones which refer non-existent nodes
			synchronized (slaveIpToIdMap) {
				Iterator<Map.Entry<CLDBRpcCommonUtils.IpAddr, Long>> it = slaveIpToIdMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<CLDBRpcCommonUtils.IpAddr, Long>	cur = it.next();
					// Value 0 is the negative-cache marker for an address with no fileserver. Such
					// entries survive the prune, so a repeated unknown address is not looked up
					// again. The scan below overwrites one if the address now has a real fsid.
					if (cur.getValue().longValue() == 0) {
						// this entry refers to non-existant node, keep it
						continue;
					}
					
					it.remove();
				}
			}

			populateIpMapOnSlave();
		} finally {
			topoLock.writeLock().unlock();
		}
		
		return true;
	}
	
	/**
	 * To get the Id of the fileserver with the given ip addr on slave
	 * @param slaveCldbIpAddr ip addr to search for
	 * @return fsid or null if not found
	 */	
	public Long getClusterNodeOnSlave(CLDBRpcCommonUtils.IpAddr slaveCldbIpAddr) {
		if (conf.getMode() != CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return null;
		}

		refreshIpMapOnSlave(false);

		Long fsid = null;

		topoLock.readLock().lock();
		try {
			fsid = slaveIpToIdMap.get(slaveCldbIpAddr);
			if (fsid != null) {
				// If we found a mapping to the non-existant fsid 0, just return null
				return fsid.longValue() == 0 ? null : fsid;
			}
		} finally {
			topoLock.readLock().unlock();
		}

		// cache miss, refresh the map if the shorter delay has passed

		refreshIpMapOnSlave(true);
		boolean addNegSlaveCacheEntry = false;

		topoLock.readLock().lock();
		try {
			fsid = slaveIpToIdMap.get(slaveCldbIpAddr);

			// if we still get a null fsid here,
			// cache the address with non-existent node entry
			addNegSlaveCacheEntry = fsid == null;
			if (addNegSlaveCacheEntry) {
				// Only the read lock is held here, so concurrent readers can reach this point
				// together. The map monitor makes their writes to the map mutually exclusive.
				synchronized (slaveIpToIdMap) {
					slaveIpToIdMap.put(slaveCldbIpAddr, 0L);
				}
			} else {
				if (fsid.longValue() == 0) {
					fsid = null;
				}
			}
		} finally {
			topoLock.readLock().unlock();
		}

		return fsid;
	}
	
	/**
	 * Clear the in-memory map from ip addr to fileserver id used on slave
	 */
	public void clearClusterMapOnSlave() {
		topoLock.writeLock().lock();
		try {
			slaveIpToIdMap.clear();
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	
	/**
     * Add alarms to the server info.
     * @param columns
     * @param serverInfoBuilder
     * @param alarmsObj
     */
	private void addAlarms(BitSet columns,
			              CLDBProto.FileServerInfo.Builder serverInfoBuilder, 
			              NodeAlarms alarmsObj){
        // A node with no alarms object adds nothing to the builder.
        if(alarmsObj == null){
            return;
        }
		// Each bit index in columns is a NodeInfo field number. An alarm is added only if its
		// column was requested.
		if (columns.get(CLDBProto.NodeInfo.LogLevelAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_DEBUG_LOGGING));
		if (columns.get(CLDBProto.NodeInfo.ServiceCLDBDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_CLDB_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceFileserverDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_FILESERVER_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceJTDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_JT_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceTTDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_TT_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHBMasterDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HBMASTER_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHBRegionDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HBREGION_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceNFSDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_NFS_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceNFS4DownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_NFS4_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceWebserverDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_WEBSERVER_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHoststatsDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HOSTSTATS_DOWN));
		if (columns.get(CLDBProto.NodeInfo.DiskFailureAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_DISK_FAILURE));
		if (columns.get(CLDBProto.NodeInfo.MfsThrottlingRpcs_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_MFS_THROTTLING_RPCS));
		if (columns.get(CLDBProto.NodeInfo.VersionMismatchAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_VERSION_MISMATCH));
		if (columns.get(CLDBProto.NodeInfo.TimeSkewAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_TIME_SKEW));
		if (columns.get(CLDBProto.NodeInfo.HbProcessingSlow_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_HB_PROCESSING_SLOW));
		if (columns.get(CLDBProto.NodeInfo.NodeRootPartitionFull_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_ROOT_PARTITION_FULL));
		if (columns.get(CLDBProto.NodeInfo.NodeOptMapRFull_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_OPT_MAPR_FULL));
		if (columns.get(CLDBProto.NodeInfo.NodeCorePresent_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_CORE_PRESENT));
		if (columns.get(CLDBProto.NodeInfo.NodeHighMfsMemory_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_HIGH_MFS_MEMORY));
		if (columns.get(CLDBProto.NodeInfo.NodePamMisconfigured_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_PAM_MISCONFIGURED));
		if (columns.get(CLDBProto.NodeInfo.NodeTTLocaldirFull_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_TT_LOCALDIR_FULL));
		if (columns.get(CLDBProto.NodeInfo.NodeNoHeartbeat_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT));
		if (columns.get(CLDBProto.NodeInfo.NodeMaprUserMismatch_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_MAPRUSER_MISMATCH));
		if (columns.get(CLDBProto.NodeInfo.NodeDuplicateHostId_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_DUPLICATE_HOSTID));
		if (columns.get(CLDBProto.NodeInfo.NodeMetricsWriteProblemAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_METRICS_WRITE_PROBLEM));
		if (columns.get(CLDBProto.NodeInfo.NodeTooManyContainersAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_TOO_MANY_CONTAINERS));
		if (columns.get(CLDBProto.NodeInfo.IncorrectTopologyAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_INCORRECT_TOPOLOGY_ALARM));
		if (columns.get(CLDBProto.NodeInfo.ServiceHueDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HUE_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHttpfsDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HTTPFS_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceBeeswaxDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_BEESWAX_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHiveMetaDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HIVEMETA_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHs2DownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HS2_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceOozieDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_OOZIE_DOWN));

		PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
		for(Common.PluggableAlarm pluggableAlarm: pluggableAlarms.getNodeAlarms()){
            // Pluggable alarms share the same column bitset, keyed by their own alarm id. They are
            // looked up with the node's uniquifier.
            if (columns.get(pluggableAlarm.getId())) {
                serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(
                        new AlarmKey(pluggableAlarm, alarmsObj.getUniquifier())));
            }
        }
	}
}

package com.galvitor.fs.cldb.topology;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Topology implements LicenseListener {

	// map of FileServer id to the FileServer itself
	private Map<Long, FileServer> fsIdToFSMap;

	// map of services running on a FileServer/Node
	private final Map<Long, Services> fsIdToServicesMap;

    // global lock used to access the topology information
	ReadWriteLock topoLock;

	// Configuration
	CLDBConfiguration conf;

	// Logger
	public static final Logger LOG = LogManager.getLogger(Topology.class);

	private NFSHandler nfsHandler;

	private TierGatewayHandler gatewayHandler;

	private S3ServerHandler s3Handler;

	/**
	 * Per-node record of which service instances are up, one set per service kind. Marking the
	 * same id up twice leaves one entry, and the node counts as running that kind while any id is
	 * left in its set.
	 */
	static class Services {
		private final HashSet<Long> mfs = new HashSet<Long>(1);
		private final HashSet<Long> nfs = new HashSet<Long>(1);
		private final HashSet<Long> loopBackNfs = new HashSet<Long>(1);

		/**
		 * Private, but Topology can still reach it as the enclosing class, so only Topology
		 * creates these records.
		 */
		private Services() {
		}

		private void setNfsUp(long id) {
			nfs.add(id);
		}

		private void setMfsUp(long id) {
			mfs.add(id);
		}

		/**
		 * Package-visible, unlike the other setters. Removing an id that is absent leaves the set
		 * unchanged.
		 */
		void markNfsDown(long id) {
			nfs.remove(id);
		}

		private void markMfsDown(long id) {
			mfs.remove(id);
		}

		private boolean hasNfs() {
			return nfs.size() > 0;
		}

		private boolean hasMfs() {
			return mfs.size() > 0;
		}

		/**
		 * Loopback NFS ids count here too, so a record holding only loopback ids is not empty.
		 * hasNfs and hasMfs do not look at that set.
		 */
		boolean hasNoServices() {
			return ((nfs.size() == 0) && (mfs.size() == 0) && (loopBackNfs.size()) == 0);
		}
	}
	
	public NFSServer getNFSServerFromId(long id) {
		return this.nfsHandler.getNFSServerFromId(id);
	}

	public S3Server getS3Server(long id) {
		return this.s3Handler.getS3Server(id);
	}

	public TierGateway getTierGateway(long id) {
		return this.gatewayHandler.getTierGateway(id);
	}

	/**
	 * Falls back to the bare id for an unknown server; for example, id 42 with no FileServer entry
	 * yields "42".
	 */
	public String getFileServerString(long fileServerId) {
		FileServer fs = getFileServerFromId(fileServerId);
		if (fs == null) {
			return String.valueOf(fileServerId);
		}
		return fs.printable();
	}
	
	/**
	 * Active is checked before dead, so a server reporting both shows as ACTIVE. Anything that is
	 * neither is reported as FAILOVER.
	 */
	public List<CLDBProto.VirtualIPInfo> getVirtualIPInfos(List<NFSServer> servers) {
		List<CLDBProto.VirtualIPInfo> vipInfos = new ArrayList<>();
		for (NFSServer server : servers) {
			CLDBProto.VirtualIPInfo.Builder vb = CLDBProto.VirtualIPInfo.newBuilder()
                                                                        .addAllDevInfo(server.getDevices());
			if (server.isActive()) {
				vb.setState("ACTIVE");
			} else if (server.isDead()) {
				vb.setState("DEAD");
			} else {
				vb.setState("FAILOVER");
			}
			vipInfos.add(vb.build());
		}
		return vipInfos;
	}

	/**
	 * Gateways report only id and node state, with no heartbeat age or addresses.
	 */
	private List<CLDBProto.FileServerInfo> buildGatewayInfos(List<TierGateway> servers) {
		List<CLDBProto.FileServerInfo> fileServerInfos = new ArrayList<>();
		for (TierGateway gateway : servers) {
			CLDBProto.FileServerInfo fsb = CLDBProto.FileServerInfo.newBuilder()
                                                                   .setFileServerId(gateway.getGatewayId())
                                                                   .setNodeState(gateway.getNodeState())
                                                                   .build();
			fileServerInfos.add(fsb);
		}
		return fileServerInfos;
	}

	/**
	 * Builds one FileServerInfo per NFS server. POSIX clients report their own address list. Other
	 * servers report loopback state plus one address per interface, or one per virtual IP when any
	 * are assigned.
	 */
	private List<CLDBProto.FileServerInfo> buildFileServerInfos(List<NFSServer> servers) {
		List<CLDBProto.FileServerInfo> fileServerInfos = new ArrayList<>();
		for (NFSServer server : servers) {
			CLDBProto.FileServerInfo.Builder fsb = CLDBProto.FileServerInfo.newBuilder()
                                                                           .setFileServerId(server.getServerID())
                                                                           .setNodeState(server.getNodeState())
                                                                           .setLastHeartbeatSec(server.getTimeSinceLastHeartbeat());
			// Proto builders reject null, so client type is set only when present.
			if (server.getClientType() != null) {
				fsb.setClientType(server.getClientType());
			}

			if (server.isPosixClient()) {
				addPosixClientInfo(server, fsb);
				fsb.addAllAddress(server.getIPAddressList());
			} else {
				// Loopback NFS counts as running only when it is configured and the server is
				// active. The configured flag alone is reported separately.
				fsb.setLoopbackNfsRunning(server.isLoopBackNfs() && server.isActive());
				fsb.setLoopbackNfsConfigured(server.isLoopBackNfs());
				Set<Long> vIps = server.getVirtualIps();
				// With no virtual IPs, each physical interface becomes an address.
				if (vIps.size() == 0) {
					List<Common.InterfaceInfo> ifs = server.getDevices();
					for (Common.InterfaceInfo ifInfo : ifs) {
						Common.IPAddress ipb = Common.IPAddress.newBuilder()
                                                               .setHostname(server.getHostname())
                                                               .setHost((int) ifInfo.getIp())
                                                               .build();
						fsb.addAddress(ipb);
					}
				} else {
					for (Long v : vIps) {
						Common.IPAddress ipb = Common.IPAddress.newBuilder()
                                                               .setHostname(server.getHostname())
                                                               .setVirtualIP(v)
                                                               .setHost((int) nfsHandler.getVipHandler().getInterfaceInfo(v).getIp())
                                                               .build();
						fsb.addAddress(ipb);
					}
				}
			}
			fileServerInfos.add(fsb.build());
		}
		return fileServerInfos;
	}

	public boolean isServerPartOfTopology(FileServer fs, String topology) {
		return isSubTreeOf(fs.getLocation(), topology);
	}

	/**
	 * Expired features are handled one at a time, matched by proto enum number. NFS_HA expiry
	 * drops every virtual IP assignment, and MAPR_TABLES expiry disables the DB license. A null
	 * list skips that step, but re-registration and updateMfsInstancesInfo still run.
	 */
	@Override
	public void licenseChanged(boolean requestReReg, List<License.Feature> expFeatures) {
		if (expFeatures != null) {
			for (License.Feature f : expFeatures) {
				LOG.info("License Notification: Feature expired: {}", f.toString());
				if (f.getNumber() == License.Feature.NFS_HA.getNumber()) {
					this.nfsHandler.getVipHandler().unAssignAllvIps();
				}
				if(f.getNumber() == License.Feature.MAPR_TABLES.getNumber()){
					CLDBServerHolder.getInstance().disableMapRDBLicense();
				}
			}
		}
		if (requestReReg) {
			LOG.info("License Notification: Requesting all NFS servers to re-register");
			this.nfsHandler.requestReRegistration();
		}
		updateMfsInstancesInfo();
	}
	
	/**
	 * The matches are copied into a new list while the read lock is held, so callers can walk the
	 * result after the lock is released.
	 */
	public List<FileServer> getFileServersRegdBeforeReadWrite() {
		List<FileServer> result = new ArrayList<FileServer>();
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				if (fs.getRegisteredBeforeReadWrite()) {
					result.add(fs);
				}
			}
		} finally {
			topoLock.readLock().unlock();
		}
		return result;
	}
	
	/**
	 * Each server gets exactly one of the two flags. A server whose enabled-feature bitmap lacks
	 * something the configuration requires is marked for upgrade instead of being sent the enabled
	 * features.
	 */
	public void requestSendEnabledFeatures() {
		LOG.info("Send enabled features to all fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				if (conf.isFsFeatureMissing(fs.enabledFeaturesBitMap())) {
					fs.setNeedsUpgrade(true);
				} else {
					fs.setSendEnabledFeatures(true);
				}
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	
	/**
	 * Like the other request* methods below, this walks only the servers registered at call time
	 * and sets a per-server flag through that server's setter. Servers registered later are not
	 * touched by this call.
	 */
	public void requestUpdateMaprUserInfo() {
		LOG.info("Update MaprUser Info on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateMaprUserInfo();
      }
    } finally {
			topoLock.writeLock().unlock();
    }
  }

  public void requestUpdateHbTimeoutMultiple() {
    LOG.info("Update HB timeout multiple Info on all the fileservers.");
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateHbTimeoutMultiple();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }
	public void requestUpdateHighMemoryAlarmThreshold() {
		LOG.info("Update highMemoryAlarmThreshold on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateHighMemoryAlarmThreshold();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}

	public void requestUpdatePbsAuditorAce() {
		LOG.info("Update PbsSecurityPolicyAuditorAce on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdatePbsAuditorAce();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}

	public void requestUpdatePbsAccessControl() {
		LOG.info("Update PbsSecurityPolicyAccessControl on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdatePbsAccessControl();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}

	public void requestUpdatePbsAuditOnlyPolicyCheck() {
		LOG.info("Update PbsAuditOnlyPolicyCheck on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdatePbsAuditOnlyPolicyCheck();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}

	public void requestUpdateDareEnforce() {
		LOG.info("Update all fileservers. dare enforce " + conf.isDareEnabled());
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateDareEnforce();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}	
	
	public void requestUpdateEnableAuditAsStream() {
		LOG.info("Update enableAuditAsStream on all the fileservers.");
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateEnableAuditAsStream();
			}
		} finally {
			topoLock.readLock().unlock();
		}
	}
	
	public void requestUpdateSkipSPOfflineOnReadCrcError() {
		LOG.info("Update SpOfflineOnCrc on all the fileservers.");
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateSkipSPOfflineOnReadCrcError();
			}
		} finally {
			topoLock.readLock().unlock();
		}
	}

	/**
	 * The same FileServerFilterProperties object is handed to each primary instance. Non-primary
	 * instances are skipped entirely.
	 */
	public void requestUpdateFileFilter(Common.FileFilterProperties filterProps) {
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				// Send only to primary MFS instances
				if (!fs.isPrimaryInstance()) {
					continue;
				}
				fs.addToModifiedFilterMap(filterProps);
			}
		} finally {
			topoLock.readLock().unlock();
		}
	}
	
	public void requestUpdateParamSupportRdmaTransport() {
		LOG.info("Update ParamSupportRdmaTransport on all the fileservers.");
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateSupportRdmaTransport();
			}
		} finally {
			topoLock.readLock().unlock();
		}
	}
	public void requestUpdateDisableMetricsCompression() {
		LOG.info("Update disableMetricsCompression on all the fileservers.");
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateDisableMetricsCompression();
			}
		} finally {
			topoLock.readLock().unlock();
		}
	}
	public void requestCMHStatusChange() {
		LOG.info("Update Container Modification History to: {} on all the fileservers",conf.getCMHStatus());
    topoLock.writeLock().lock();

		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateCMHStatus();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}

	public void requestContainerDeleteThrottleFactor() {
		LOG.info("Update Container Delete Throttle Factor to: {} on all the fileservers",conf.getContainerDeleteThrottleFactor());
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateContainerDeleteThrottleFactor();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	
	public void requestUpdateNoCompressList() {
		LOG.info("Update noCompressList on all the fileservers.");
    topoLock.writeLock().lock();

		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateNoCompressList();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}

	public void requestUpdateAuditData() {
		LOG.info("Update fs operation auditing info on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateAuditData();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}

	public void requestUpdateCriticalResyncFactor() {
		LOG.info("Update critical resync factor on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateCriticalResyncFactor();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}

	public void requestUpdateResyncDiskThrottleFactor() {
		LOG.info("Update resync disk throttle factor on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateResyncDiskThrottleFactor();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}

	public void requestUpdateResyncNetworkThrottleFactor() {
		LOG.info("Update resync network throttle factor on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateResyncNetworkThrottleFactor();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}

	public void requestUpdateAuditLogRetentionDays() {
		LOG.info("Update audit log retention period on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateAuditLogRetentionDays();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}

  public void requestUpdateDBMaxRowSize() {
    LOG.info("Update DB Max Row Size info on all the fileservers.");
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBMaxRowSize();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }

  public void requestUpdateDBVolumeARIntervalSecs() {
    LOG.info("Update DBVolumeARIntervalSecs on all the fileservers.");
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBVolumeARIntervalSecs();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }

  public void requestUpdateDBParallelCopyRegions() {
    LOG.info("Update DBParallelCopyRegions on all the fileservers.");
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBParallelCopyRegions();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }

  public void requestUpdateDBParallelCopyTables() {
    LOG.info("Update DBParallelCopyTables on all the fileservers.");
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBParallelCopyTables();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }

  public void requestUpdateDBParallelReplicaSetups() {
    LOG.info("Update DBParallelReplicaSetups on all the fileservers.");
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBParallelReplicaSetups();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }

  public void requestUpdateDBCopyNetworkIOThrottleFactor() {
    LOG.info("Update DBCopyNetworkIOThrottleFactor on all the fileservers.");
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBCopyNetworkIOThrottleFactor();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }

  public void requestUpdateDBEnableCopyOptimization() {
    LOG.info("Update DBEnableCopyOptimization on all the fileservers.");
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBEnableCopyOptimization();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }

	public void requestUpdateSquashOrRejectRoot() {
		LOG.info("Update Squash/Reject Root state on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateSquashOrRejectRoot();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	
	public void requestUpdateAllowVolMountOnRoot() {
		LOG.info("Update AllowVolMountOnRoot on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateAllowVolMountOnRoot();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	
	/**
	 * Applies the given value, true or false, to every registered server.
	 */
	public void setIsFastFailoverMode(boolean value) {
		LOG.info("Enabling Fast Failover Mode");
    topoLock.writeLock().lock();
    try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setIsFastFailoverMode(value);
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	
	/**
	 * Servers under maintenance with a mismatched uid are logged but neither reported nor counted
	 * as failures. failedFsList and failedFsLastHeartBeat grow in lockstep, so index i in both
	 * lists refers to the same server.
	 */
	public boolean verifyMaprUserUidOnAllFs(List<Common.Server> failedFsList, List<Integer> failedFsLastHeartBeat) {
		LOG.debug("Verifying if mapruser uid on all the fileservers is same as cldb");
		boolean allFsUidsMatched = true;
    topoLock.writeLock().lock();

		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer s = fsIdToFSMap.get(fsid);
				if (conf.cldbMaprUserUid() != s.getEuid()) {
					if (LOG.isInfoEnabled()) {
						LOG.info("Mapruser uid on FileServer " + s.getFileServerId() + " with IP Addresses " + Util.printIPAddresses(s.getServer()) + " is " + s.getEuid() + " but uid on cldb is " + conf.cldbMaprUserUid() 
						+ (s.isUnderMaintenance() ? ". This node is under maintenance" : ""));
					}
					if (!s.isUnderMaintenance()) {
						// The cap applies to the list's total size, including entries the caller
						// passed in, so at most 100 servers are reported. The result still turns
						// false for mismatches past the cap.
						if (failedFsList.size() < 100) {
							failedFsList.add(s.getServer());
							failedFsLastHeartBeat.add(s.lastHeartBeatSinceCLDBFailover());
						}
						allFsUidsMatched = false;
					}
				}
			}
		} finally {
			topoLock.writeLock().unlock();
		}
		return allFsUidsMatched;
	}

	/**
	 * Counts every node with an entry in fsIdToServicesMap; it does not look at which services
	 * that entry holds.
	 */
	public int getNumNodesForLicenseCheck() {
		return fsIdToServicesMap.size();
	}

	public void printNodesForLicenseCheck() {
		// Returns early so the per-node strings are not built when debug logging is off.
		if (!LOG.isDebugEnabled()) {
			return;
		}
		LOG.debug("Number of nodes with mfs/nfs services running " + fsIdToServicesMap.size());
		for (Long fsId : fsIdToServicesMap.keySet()) {
			Services s = fsIdToServicesMap.get(fsId);
			LOG.debug("FileServer with FSID: " + fsId + " has mfs " + 
				s.hasMfs() + " and nfs " + s.hasNfs() + " running"
				);
		}
	}

	/**
	 * Counts nodes with at least one NFS id up, leaving out regFsId itself. A null regFsId never
	 * equals a key, so then every such node is counted.
	 */
	int getNumLiveNFSServers(Long regFsId) {
		int n = 0;
		for (Long fsId : fsIdToServicesMap.keySet()) {
			Services s = fsIdToServicesMap.get(fsId);
			if (s.hasNfs() && !fsId.equals(regFsId)) {
				++n;
			}
		}
		return n;
	}
}

/*
 * Manages the cluster's container records. Most methods that change a container look it up under
 * that container's lock from the active containers map, edit a MutableContainerInfo copy, and pass
 * the copy to the ContainerUpdater, which persists it and queues file-server work. The largest
 * handler serves epoch updates from file servers; it checks the master, the active and inactive
 * lists, pending commands and minimum replication before it moves the epoch. Lookups return
 * protobuf copies that can be trimmed to one IP class. For a masterless container, a lookup can
 * fill in a replica at the latest epoch as master until a per-container timer runs out. The
 * singleton must get init before any call that uses the updater, the unknown-container store or
 * the ZooKeeper client.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.table.TableUtils;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to handle Container related operations like lookup and updates to containers.
 */
public class Containers {

	/**
	 * Bounds of the read-write container id range, read from the default instance of the cluster
	 * defaults message.
	 */
	public static final int CONTAINER_ID_MIN = Common.MapRClusterDefaults.getDefaultInstance().getRwContainerMin();
	public static final int CONTAINER_ID_MAX = Common.MapRClusterDefaults.getDefaultInstance().getRwContainerMax();
	
	/**
	 * Sentinel for "no container"; valid ids checked by isRWContainer are always positive.
	 */
	public static final int CONTAINER_ID_INVALID = -1;

    /**
     * Shared metrics sink; the updateGuts methods change its replica gauges by deltas, never by
     * absolute values.
     */
    private final static CLDBMetrics metrics = CLDBMetricsHolder.getInstance();

	/**
	 * Singletons of the other subsystems, captured once in the constructor.
	 */
	private final Table tableStore;
	private final Topology topology;
	private final StoragePoolManager spManager;
	private final ActiveVolumeMap volumeMap;
	private final ActiveContainersMap containersMap;
	private final ContainerCommandsQueue cntrCmdsQueue;
	private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
	private final RWContainerDB rwContainerDBHandle;

	/**
	 * These four fields stay null until init runs. Any method that reaches updateContainer,
	 * unknownContainerStore or zkClient before then fails.
	 */
	private Security.CredentialsMsg cldbCreds;
	private ZooKeeperClient zkClient; 
	private ContainerUpdater updateContainer;
	private UnknownContainersStore unknownContainerStore;

	// Tracks containers without master: TRUE while a fallback master is returned, FALSE once the wait has timed out.
	private final ConcurrentHashMap <Integer, Boolean> fixMasterForContainerMap;

	/**
	 * Shared logger. Many log calls are wrapped in level checks so that message strings are only
	 * built when they will be written.
	 */
	public static final Logger LOG = LogManager.getLogger(Containers.class);
    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static Containers s_instance;
    /**
     * Values handed to MutableContainerInfo.setLogLevel so that the updater logs a change at info
     * or warn level.
     */
    public final static int InfoLevel = 1;
    public final static int WarnLevel = 2;

    /**
     * Synchronized so that concurrent first callers cannot build two instances.
     */
    public synchronized static Containers getInstance() {
        if (s_instance == null) {
            s_instance = new Containers();
        }
        return s_instance;
    }

	/**
	 * Private, so the only instance comes from getInstance. It takes only the singletons that need
	 * no runtime arguments; credentials and ZooKeeper come later through init.
	 */
	private Containers() {
		this.tableStore = Table.getInstance();
		this.topology = Topology.getInstance();
		this.spManager = StoragePoolManager.getInstance();
		this.cntrCmdsQueue = ContainerCmdsQueue.getInstance();
		this.volumeMap = ActiveVolumeMap.getInstance();
		this.containersMap = ActiveContainersMap.getInstance();
    	this.rwContainerDBHandle = RWContainerDB.getInstance();
    	this.fixMasterForContainerMap = new ConcurrentHashMap <Integer, Boolean>();
	}

	//
	// Must always be called before used.
	//
	public void init(ZooKeeperClient zkClient, Security.CredentialsMsg cldbCreds)
			throws Exception {
		// Credentials are copied into every response this class builds, so they must be set before
		// any request handler runs.
		this.cldbCreds = cldbCreds;
		this.zkClient = zkClient;
    	// The updater and the unknown-container store are created or fetched here, not in the
    	// constructor. Every update path depends on them.
    	this.updateContainer = ContainerUpdater.getInstance();
    	this.unknownContainerStore = new UnknownContainersStore();
	}

	/**
	 * Per-container lock held by the active containers map. Every read-modify-write in this class
	 * takes it and releases it in a finally block, so two updates to the same container id never
	 * interleave here.
	 */
	public void lockContainer(int containerId) {
		containersMap.lockContainer(containerId);
	}

	/**
	 * Package-private counterpart of lockContainer; callers always pair it with a lockContainer on
	 * the same id.
	 */
	void unlockContainer(int containerId) {
		containersMap.unlockContainer(containerId);
	}

	/**
	 * Gives the topology's printable form for a known file server, falls back to plain address
	 * formatting for an unknown one, and gives "unknown host" for null.
	 */
	public static String printOneIpAddress(Common.Server s) {
	    FileServer fs;
	    if (s == null) {
	        return "unknown host";
	    }
	    if ((fs = Topology.getInstance().getFileServerFromId(s.getServerId())) != null) {
	        return fs.printable();
	    }
	    return Util.printOneIpAddress(s);
	}

	/**
	 * Builds a one-line summary of a container. For example, container 5, star type, volume 7,
	 * latest epoch 3, with one active server at epoch 2 that is resyncing, starts " Container
	 * ID:5* vol:7 Servers:  <host>-2-R". It ends " Epoch:3", followed by " No master" when no
	 * master is set.
	 */
	public static StringBuilder containerInfoToStringBuilder(CLDBProto.ContainerInfo c) {
	    StringBuilder sb = new StringBuilder(" Container ID:");
	    sb.append(c.getContainerId());
	    if (c.getType() == Common.ContainerReplType.STAR) {
	        sb.append("*");
	    }
	    if (c.hasVolumeId()) {
	        sb.append(" vol:"); // Volume id
	        sb.append(c.getVolumeId());
	    }
	    // Replicas are compared against the latest epoch, so a suffix such as "-2" appears only on
	    // replicas that are behind or ahead of it.
	    int epoch = c.getLatestEpoch();
	    if (c.getAServersCount() > 0) {
	        sb.append(" Servers: ");
	        for (Common.Server server : c.getAServersList()) {
	            sb.append(" ");
	            sb.append(printOneIpAddress(server));
	            if (server.getEpoch() != epoch) {
	                sb.append("-");
	                sb.append(String.valueOf(server.getEpoch()));
	            }
	            // For active servers, a resyncing replica shows "-R" in place of its replica
	            // state. Inactive and unused servers below show the epoch suffix only.
	            if (server.getResync()) {
	                sb.append("-R"); // Replica is resyncing
	            } else {
	                sb.append(Util.replicaStateToString(server.getState()));
	            }
	        }
	    }
	    if (c.getIServersCount() > 0) {
	        sb.append(" Inactive: ");
	        for (Common.Server server : c.getIServersList()) {
	            sb.append(" ");
	            sb.append(printOneIpAddress(server));
	            if (server.getEpoch() != epoch) {
	                sb.append("-");
	                sb.append(String.valueOf(server.getEpoch()));
	            }
	        }
	    }
	    if (c.getUServersCount() > 0) {
	        sb.append(" Unused: ");
	        for (Common.Server server : c.getUServersList()) {
	            sb.append(" ");
	            sb.append(printOneIpAddress(server));
	            if (server.getEpoch() != epoch) {
	                sb.append("-");
	                sb.append(String.valueOf(server.getEpoch()));
	            }
	        }
	    }
	    sb.append(" Epoch:");
	    sb.append(String.valueOf(c.getLatestEpoch()));
	    // "-M" marks a container whose in-memory metadata has skipOnDiskUpdate set.
	    if (c.hasContainerInMemoryMetaData() && 
	            c.getContainerInMemoryMetaData().getSkipOnDiskUpdate()) {
	        sb.append(" -M");
	    }
	    if (!c.hasMServer()) {
	        sb.append(" No master");
	    }
	    if (c.hasEcCgId()) {
	        sb.append(" cgId: " + c.getEcCgId());
	    }
	    return sb;
	}

	/**
	 * Thin wrapper that returns the summary from containerInfoToStringBuilder as a String.
	 */
	public String printContainerInfo(CLDBProto.ContainerInfo c) {
	    return containerInfoToStringBuilder(c).toString();
	}

    /**
     * Same summary with " Ctx " and the caller's context appended, used to tag a log line with
     * where it came from.
     */
    public String printContainerInfoWithContext(CLDBProto.ContainerInfo c, StringBuilder ctx) {
        StringBuilder sb = containerInfoToStringBuilder(c);
        sb.append(" Ctx ");
        sb.append(ctx);
        return sb.toString();
    }

	// Adjusts the replica state metrics by the difference between the old and the new container info.
	public static void updateGutsForContainerInfo(CLDBProto.ContainerInfo oldCInfo, CLDBProto.ContainerInfo newCInfo) {
		// Containers of the key-value store are left out of every gauge, so both old and new infos
		// for such an id change nothing.
		if (ActiveContainersMap.isKvStoreContainer(oldCInfo.getContainerId())) {
			return;
		}
		// A master in VALID state counts toward containerMasters; a master in any other state
		// counts toward containerBecomeMasters. Each container adds at most one to either gauge.
		int oMasterC = 0;
		int nMasterC = 0;
		int oBMC = 0;
		int nBMC = 0;
		if (oldCInfo.hasMServer()) {
			Common.Server s = oldCInfo.getMServer();
			if (s.getState() == Common.Server.ReplicaState.VALID) {
				oMasterC = 1;
			} else {
				oBMC = 1;
			}
		}
		if (newCInfo.hasMServer()) {
			Common.Server s = newCInfo.getMServer();
			if (s.getState() == Common.Server.ReplicaState.VALID) {
				nMasterC = 1;
			} else {
				nBMC = 1;
			}
		}
		// Only the difference is applied. For example, an old info with no master and a new info
		// with a VALID master give masters +1 and becomeMasters 0.
		metrics.containerMasters.inc(nMasterC - oMasterC);
		metrics.containerBecomeMasters.inc(nBMC - oBMC);

		int oResyC = 0;
		int nResyC = 0;
		int oValidC = 0;
		int nValidC = 0;
		// The master (if any) is skipped, it has already been counted above.
		for (int i = oMasterC + oBMC; i < oldCInfo.getAServersCount(); i++) {
			// The loop starts at index 1 when a master exists, so it relies on the master being
			// the first entry of the active list.
			Common.Server oldS = oldCInfo.getAServersList().get(i);
			if (oldS.getResync()) {
				oResyC++;
			} else {
				oValidC++;
			}
		}
		for (int i = nMasterC + nBMC; i < newCInfo.getAServersCount(); i++) {
			Common.Server newS = newCInfo.getAServersList().get(i);
			if (newS.getResync()) {
				nResyC++;
			} else {
				nValidC++;
			}
		}
		metrics.containersResyncing.inc(nResyC - oResyC);
		metrics.containerValidReplicas.inc(nValidC - oValidC);

		// Inactive servers feed the waiting-role gauge and unused servers feed the unusable gauge,
		// each by the change in list length.
		int oWaitC = oldCInfo.getIServersCount();
		int nWaitC = newCInfo.getIServersCount();
		metrics.containerWaitingRole.inc(nWaitC - oWaitC);

		int oUnusableC = oldCInfo.getUServersCount();
		int nUnusableC = newCInfo.getUServersCount();
		metrics.containerUnusable.inc(nUnusableC - oUnusableC);

		// The total adds up every category above, so containerAllReplicas moves by the net change
		// in replicas across master, active, inactive and unused.
		int nTotal = nMasterC + nBMC + nResyC + nValidC + nWaitC + nUnusableC;
		int oTotal = oMasterC + oBMC + oResyC + oValidC + oWaitC + oUnusableC;
		metrics.containerAllReplicas.inc(nTotal - oTotal);
		// Receives only the valid non-master active counts, so the one-replica and two-replica
		// gauges ignore the master copy.
		updateGutsForReplicaCount(oValidC, nValidC);
	}

	/**
	 * Keeps containerOneReplica counting containers with at least one valid copy and
	 * containerTwoReplicas counting those with at least two. On an increase only the thresholds
	 * crossed are added; on a decrease the old contribution is removed and the new one added.
	 * Example: old 3, new 1 gives one-replica -1+1 = 0 and two-replica -1. Example: old 0, new 2
	 * gives one-replica +1 and two-replica +1.
	 */
	static void updateGutsForReplicaCount(int oValidC, int nValidC) {
		int cOfR1 = 0;
		int cOfR2 = 0;
		if (nValidC > oValidC) {
			if (nValidC == 1) {
				cOfR1++;
			} else if (nValidC >= 2 && oValidC < 2) {
				cOfR2++;
				if (oValidC == 0) {
					cOfR1++;
				}
			}
		} else if (nValidC < oValidC) {
			if (oValidC == 1) {
				cOfR1--;
			} else if (oValidC >= 2) {
				cOfR1--;
				cOfR2--;
			}
			if (nValidC == 1) {
				cOfR1++;
			} else if (nValidC >= 2) {
				cOfR1++;
				cOfR2++;
			}
		}
		metrics.containerOneReplica.inc(cOfR1);
		metrics.containerTwoReplicas.inc(cOfR2);
	}

	// Returns the server ids of resyncing active replicas whose storage pool is heartbeating.
	public List<Long> getResyncingReplicas(CLDBProto.ContainerInfo cInfo) {
		List<Long> serversInResync = new ArrayList<Long>();
		for (Common.Server s : cInfo.getAServersList()) {
			if (s.getResync() && spManager.isStoragePoolHeartbeating(s.getSpInfo().getSpId())) {
				serversInResync.add(s.getServerId());
			}
		}
		return serversInResync;
	}

	/**
	 * Counts active replicas in VALID, BECOME_MASTER or RECONNECT state. The resync flag is not
	 * checked here, unlike getValidActiveServersCount further down.
	 */
	public static int getNumValidReplicas(CLDBProto.ContainerInfo cInfo) {
		int numValid = 0;
		for (Common.Server s : cInfo.getAServersList()) {
			if (s.getState() == Common.Server.ReplicaState.VALID
					|| s.getState() == Common.Server.ReplicaState.BECOME_MASTER
					|| s.getState() == Common.Server.ReplicaState.RECONNECT) {
				numValid++;
			}
		}
		return numValid;
	}

	/**
	 * Ids of zero or below, and ids at or above the snapshot range start, are not read-write. For
	 * example, 0 returns false.
	 */
	public static boolean isRWContainer(int containerId) {
		return containerId > 0 && containerId < SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN;
	}
	
	// Sets or clears the fixedByFsck and hasForcedMaster flags of a container, e.g. when a volume is removed from GFSCK.
    public void setGfsckFlags(int cid, boolean fixedByFsck, boolean hasForcedMaster) {
        CLDBProto.ContainerInfo cInfo;
        lockContainer(cid);
        try {
            // Check if containers still exists 
            cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                LOG.warn("setGfsckFlags during removing volume from GFSCK for container: {} Container not found.", cid);
                return;
            }
            // If fixedByFsck flag and hasForcedMaster are already updated in cInfo, skip updating containers info
            if (cInfo.getFixedByFsck() != fixedByFsck ||
                    (cInfo.hasHasForcedMaster() && cInfo.getHasForcedMaster() != hasForcedMaster)) {
                // The message buffer is filled only when info logging is on, so with info off the
                // update goes through with no log message attached.
                StringBuilder sb = new StringBuilder();                
                MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
                if (cInfo.getFixedByFsck() != fixedByFsck) {
                    mCInfo.setFixedByFsck(fixedByFsck);
                    if (LOG.isInfoEnabled()) {
                        if (fixedByFsck) {
                            sb.append("Setting fixedByFsck flag.");
                        } else {
                            sb.append("Clearing fixedByFsck flag.");
                        }
                    }
                }
                if (cInfo.hasHasForcedMaster() && cInfo.getHasForcedMaster() != hasForcedMaster) {
                    mCInfo.setHasForcedMaster (hasForcedMaster);
                    if (LOG.isInfoEnabled()) {
                        if (hasForcedMaster) {
                            sb.append(" Setting hasForcedMaster flag.");
                        } else {
                            sb.append(" Clearing hasForcedMaster flag.");
                        }
                    }
                }
                // An empty buffer means logging was off, so no message is attached.
                if (LOG.isInfoEnabled() && (sb.length() > 0)) {
                    mCInfo.setLogMsg(sb.toString());
                }                    
                // Persists the changed copy and queues any resulting file-server work; when
                // neither flag changed, this point is never reached.
                updateContainer.updateContainerInfoAndQueueWorkUnits(mCInfo);
            }
        } finally {
            unlockContainer(cid);
        }
    }
    
	/**
	 * Single-flag version of setGfsckFlags with the same lock, lookup and no-write-if-unchanged
	 * pattern.
	 */
	public void setFixedByFsck(int cid, boolean fixedByFsck) {
	    CLDBProto.ContainerInfo cInfo;
	    lockContainer(cid);
	    try {
            // Check if containers still exists 
            cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                LOG.warn("SetFixedByFsck during removing volume from GFSCK for container: {} Container not found.", cid);
                return;
            }
            if (cInfo.getFixedByFsck() != fixedByFsck) {
                MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
                mCInfo.setFixedByFsck(fixedByFsck);
                if (LOG.isInfoEnabled()) {
                    if (fixedByFsck) {
                        mCInfo.setLogMsg("Setting fixedByFsck flag");
                    } else {
                        mCInfo.setLogMsg("Clearing fixedByFsck flag");
                    }                    
                }
                updateContainer.updateContainerInfoAndQueueWorkUnits(mCInfo);
            }
        } finally {
            unlockContainer(cid);
        }
	}

	/**
	 * The result depends on the container's entry in fixMasterForContainerMap. With no entry, this
	 * call adds TRUE and starts the timeout. With TRUE, a substitute master is chosen. With FALSE,
	 * the container is returned unchanged. Only the returned copy is patched; the stored container
	 * info is never changed here.
	 */
	CLDBProto.ContainerInfo fixContainerInfoForMaster(CLDBProto.ContainerInfo cInfo) {
		if (cInfo == null) {
			return cInfo;
		}

		// Return a usable server as master if the container has none -- if one is possible.
		int containerId = cInfo.getContainerId();
		// A container that already has a master is returned as it is and never enters the map.
		if (cInfo.hasMServer() && cInfo.getMServer() != null) {
			// Master is available.
			return cInfo;
		}

		// If we have decided (process wide) not to fix the master, then return as is.
		Boolean fmv = fixMasterForContainerMap.get(containerId);
		// FALSE is written only by TimerToFixMaster once the delay has passed. After that, lookups
		// report the missing master until removeFromfixMastersList drops the entry.
		if (Boolean.FALSE.equals(fmv)) {
			return cInfo;
		}

		// Now we have a container with NO master and there is no request for skipping fixing the master. 
		
		if (fmv == null) {
			// First request for this container: start a timer after which a null master may be returned.
			fixMasterForContainerMap.put(containerId, Boolean.TRUE);
			LOG.info("Starting thread to stop fixing master for container {}", containerId);
			// The anonymous Timer subclass schedules its task from an instance initializer. The
			// task's run override cancels the whole Timer afterwards, so the background thread of
			// new Timer(name) ends after its single run and no thread is left behind per
			// container.
			new Timer("TimerToFixMaster for cid " + containerId) {
				{
					final Timer timer = this;
					schedule(new TimerToFixMaster(containerId) {
						@Override
						public void run() {
							super.run();
							timer.cancel();
						}
					}, computeDelay()); 
				}
			};
		}
		// The patch goes into a builder copy, so the caller gets a new message and the stored info
		// stays unchanged.
		CLDBProto.ContainerInfo.Builder cB = CLDBProto.ContainerInfo.newBuilder(cInfo);
		int latestEpoch = cInfo.getLatestEpoch();
		// The first active server whose epoch equals the latest epoch becomes master, in list
		// order.
		for (Common.Server s : cInfo.getAServersList()) {
			if (latestEpoch == s.getEpoch()) {
				cB.setMServer(s);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Returning active server {} as master for container {} instead of returning no master", Util.printIPAddresses(s), containerId);
				}
				return cB.build();
			}
		}
		// If no active server qualifies, an inactive server at the latest epoch is used. It is
		// also appended to the active list of the copy, so the master appears among the active
		// servers as well.
		for (Common.Server s : cInfo.getIServersList()) {
			if (latestEpoch == s.getEpoch()) {
				cB.setMServer(s);
				cB.addAServers(s);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Returning in-active server {} as master for container {} instead of returning no master", Util.printIPAddresses(s), containerId);
				}
				return cB.build();
			}
		}
		// No servers available, So just return empty master.
		return cB.build();
	}


	/**
	 * One-shot task that ends the substitute-master window for one container id.
	 */
	private class TimerToFixMaster extends TimerTask {
		private int containerId;
		public TimerToFixMaster(int containerId) {
			this.containerId = containerId;			
		}
		@Override
		public void run() {
			try {
				// Writes FALSE only while an entry still exists. If removeFromfixMastersList
				// dropped it in the meantime, the container starts fresh on its next masterless
				// lookup.
				Boolean fmv = fixMasterForContainerMap.get(containerId);
				if (fmv != null) {
					LOG.debug("Timed out waiting for master to show up for container {} Can return null master now", containerId);
					fixMasterForContainerMap.put(containerId, Boolean.FALSE);
				}
				// Any throwable is swallowed, so the override in fixContainerInfoForMaster still
				// reaches timer.cancel() after super.run() returns.
				cancel();
			} catch (Throwable e){
			}
		}
	}


	/**
	 * Uptime is measured in whole minutes from becoming master (read-write master mode) or from
	 * process start (other modes). Example with a startup wait of 20 minutes, uptime of 5 minutes
	 * and a force interval of 2 minutes: 15*60000+10000 = 910000 ms, which beats 2*60000+10000 =
	 * 130000. With an uptime of 30 minutes the first term is 0, so 130000 ms is used.
	 */
	private long computeDelay() {
		long cldbUpSince = 0;
		if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
			// Integer division truncates, so 5 minutes 59 seconds of uptime counts as 5 minutes
			// and the computed wait comes out up to a minute longer.
			cldbUpSince = (System.currentTimeMillis() - CLDBServerHolder.getInstance().getBecomeMasterTime()) / (60 * 1000);
		} else {
			cldbUpSince = (System.currentTimeMillis() - CLDBServerHolder.getInstance().getCldbStartTime()) / (60 * 1000);
		}
		// Wait for the rest of the startup interval since CLDB became master (or started),
		// but at least the force-master interval, both plus 10 seconds.
		long delay = 0;
		if (cldbUpSince < conf.cldbStartupWaitForNullMasterReturnIntervalMinutes()) {
			delay = ((conf.cldbStartupWaitForNullMasterReturnIntervalMinutes()
					- cldbUpSince) * 60L * 1000L + 10000);
		}

		delay = Math.max(delay, conf.cldbForceMasterForContainerIntervalMinutes()*60*1000 + 10000);
		return delay;
	}

	/**
	 * Handles a file server's request to move the container to a new epoch. updateAll asks for the
	 * epoch to move over the whole active chain; otherwise it moves up to the requesting node
	 * only. Each rejection returns a status without persisting anything, except the star-chain and
	 * strong-min-replication failures, which save the replicas they marked inactive.
	 */
	CLDBProto.FileServerUpdateEpochResponse fileServerUpdateEpoch(FileServer fs, CLDBProto.FileServerUpdateEpochRequest req) {
		CLDBProto.FileServerUpdateEpochResponse.Builder resp = CLDBProto.FileServerUpdateEpochResponse.newBuilder().
				setCreds(cldbCreds);

		// Container id, storage pool and updateAll come from the request; the server identity
		// comes from the authenticated FileServer, not from the request.
		int containerId = req.getContainer().getCid();
		String spid = req.getContainer().getSpId();
		boolean updateAll = req.getUpdateAll();
		Common.Server fileServer = fs.getServer();

		if (LOG.isDebugEnabled()) {
			LOG.debug("FileServerUpdateEpoch on container {} on StoragePool {} by fileServer {} updateAll {}", containerId, spid, Util.printIPAddresses(fileServer), updateAll);
		}
        // Checked before locking: snapshot or out-of-range ids are refused with status 22 and
        // never looked up.
        if (!isRWContainer(containerId)) {
            LOG.warn("FileServerUpdateEpoch: Message for Snapshot container {} on StoragePool {} Ignoring request", containerId, spid);
            return resp.setStatus(22).build();
        }
		lockContainer(containerId);
		try {
			CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
			if (cInfo == null) {
				return resp.setStatus(2).build();
			}

			// When the key-value store has no master and the requester is this CLDB's own node,
			// the call returns success without changing anything.
			if (ActiveContainersMap.isKvStoreContainer(containerId)
					&& !CLDBServerHolder.getInstance().kvstoreHasMaster()
					&& fs.getPliId() == conf.getServerId()) {
				LOG.info("Local kvstore {} requested update epoch of container {} when CLDB is not read write. Ignoring the request", Util.printIPAddresses(fileServer),  containerId);
				return resp.setStatus(0).build();
			}

			// From here the work is done on a mutable copy; nothing reaches the stored info until
			// updateContainerInfoAndQueueWorkUnits is called.
			MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
			String logMsg = null;
			StringBuilder sb = new StringBuilder();
			sb.append(fs.printable());
			sb.append(" asked for updateEpoch, updateAll: " + updateAll);
			logMsg = sb.toString();
			mCInfo.setLogMsg(logMsg);

			MutableServer master = mCInfo.getMaster();
			int volumeId = mCInfo.getVolumeId();

			// Without a master, no epoch can be moved, so the caller gets 119.
			if (master == null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("FileServer {} requested update epoch of container {} updateAll {} but container has no master failing the request", Util.printIPAddresses(fileServer), containerId, updateAll);
				}
				return resp.setStatus(119).build();
			}

			// Key-value store containers take the CLDB volume's minimum; other containers take the
			// volume's value. updatesAllowed is true if the global allowUpdates switch is on or
			// strong minimum replication is in effect for the volume.
			int minRepl = 1;
			boolean updatesAllowed = true;
			boolean isStrongMinReplEnforced = false;
			if (!ActiveContainersMap.isKvStoreContainer(containerId)) {
				CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(mCInfo.getVolumeId());
				if (volProps == null) {
					// A missing volume is reported as status 2, the same status used for a missing
					// container.
					return resp.setStatus(2).build();
				}
				minRepl = volumeMap.getMinReplForContainer(cInfo, volProps);
				isStrongMinReplEnforced = volProps.hasEnforceMinReplication() && CLDBServerHolder.getInstance().isEnforceMinReplicationInEffect(volProps);
				updatesAllowed = conf.allowUpdates.get() || isStrongMinReplEnforced;
			} else {
				minRepl = CLDBServerHolder.getInstance().getMinReplForCLDBVolume();
			}

			// A requester listed as inactive on this storage pool is refused with 19, which the
			// debug log calls ErrContainerNotOnNode.
			int inactiveServerIndex = mCInfo.getIndexInInactiveServers(spid, fileServer.getServerId());
			if (inactiveServerIndex != -1) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("FileServer {} requested update epoch of container {} on StoragePool {} updateAll {} but is in inactive server list returning ErrContainerNotOnNode to fail the op", Util.printIPAddresses(fileServer), containerId, spid, updateAll);
				}
				return resp.setStatus(19).build();
			}

			// The requester must be in the active list for this exact storage pool and server id;
			// its index is its position in the chain.
			int activeServerIndex = mCInfo.getIndexInServers(spid, fileServer.getServerId());
			if (activeServerIndex == -1) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("FileServer {} requested update epoch of container {} on StoragePool {} updateAll {} but is not in active server list returning ErrContainerNotOnNode to fail the op", Util.printIPAddresses(fileServer), containerId, spid, updateAll);
				}
				return resp.setStatus(19).build();
			}

			// Before accepting the UpdateEpoch request, we should make sure that this
			// container has no pending operations (eg. orphan replica deletion ) pending.
			// This is to prevent stale replicas that were previously labelled as orphan
			// from becoming part of container info
			CLDBProto.FileServerCommand pendingCmd = cntrCmdsQueue.getFileServerContainerWorkUnit(spid, containerId);
			// Pending work blocks only the single-node form; an updateAll request goes ahead even
			// while a command is queued.
			if (pendingCmd != null && !updateAll) {		
				if (LOG.isDebugEnabled()) {
					LOG.debug("FileServer {} requested update epoch of container {} updateAll {} but has pending work {} failing the request", Util.printIPAddresses(fileServer), containerId, updateAll, pendingCmd.getWork());
				}
				return resp.setStatus(119).build();
			}

			if (cInfo.getType() == Common.ContainerReplType.STAR) {
				// A star container accepts only updateAll from the chain head at index 0. Any
				// other request makes every replica inactive, clears the master, saves that, and
				// replies with epoch 0 and status 22.
				if (!updateAll || activeServerIndex != 0) {
					LOG.warn("FileServer {} for star replicated container {} on StoragePool {} did not request updating Epoch of all servers. Marking all servers invalid and clearing master.", Util.printIPAddresses(fileServer), containerId, spid);
					// nodes that are not updated and are the first replica..are marked invalidated.
					mCInfo.makeAllReplicasInactive(0);  // All replicas are inactive, so indexOfWriteReplica is 0.
					mCInfo.clearMaster();
					updateContainer.updateContainerInfoAndQueueWorkUnits(mCInfo);
					return resp.setEpoch(0).setStatus(22).build();
				}
			}

			if (updateAll) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("FileServer {} requested updating Epoch of all servers for container {} on StoragePool {}", Util.printIPAddresses(fileServer), containerId, spid);
				}

				// Counts valid active copies at the highest epoch before anything is changed, and
				// refuses with 1001 (logged as ErrNoMinRepl) only when strong minimum replication
				// is enforced.
				int nrServerAtHighestEpoch = mCInfo.getNumValidActiveServersAtHighestEpoch();
				if (isStrongMinReplEnforced && nrServerAtHighestEpoch < minRepl) {
					// With strong min replication enforced, updating the epoch with fewer valid copies
					// at the highest epoch than minRepl is refused.
					if (LOG.isDebugEnabled()) {
						LOG.debug("FileServer {} requested updating Epoch of all servers for container {} on StoragePool {} Strong min Repl with minRepl: {} is enforced whereas nr of highest epoch copies are {} so failing updateEpoch with ErrNoMinRepl", Util.printIPAddresses(fileServer), containerId, spid, minRepl, nrServerAtHighestEpoch);
					}
					return resp.setEpoch(0).setStatus(1001).build();
				}
			
				// Size of the active list; numNodes - 1 is the index of its last entry, so the
				// update spans the whole active chain.
				int numNodes = mCInfo.getServers().size();
				// Any inactive or unused replica forces a real epoch change, so the shortcut below
				// is skipped.
				if ((cInfo.getIServersCount() != 0 || cInfo.getUServersCount() != 0)) {
					// There is at least one inactive or unused server, so the epoch has to be updated.
				} else {
					// When the count returned equals the chain length, every active copy is valid.
					// The reply then carries the current latest epoch and cycle id, and nothing is
					// persisted.
					int numValid = mCInfo.updateEpochAll(numNodes - 1, true); 	// getServers(numNodes - 1) doesn't  include inactive nodes

					if (numNodes == numValid) {
						// We can do this since everything was valid.
						if (LOG.isDebugEnabled()) {
							LOG.debug("FileServer {} requested updating Epoch of all servers for container {} on StoragePool {}. All nodes are valid, so retaining last epoch {}", Util.printIPAddresses(fileServer), containerId, spid, mCInfo.getLatestEpoch());
						}
						return resp.setEpoch(mCInfo.getLatestEpoch()).setCycleId(volumeMap.getCycleId(volumeId)).setStatus(0).build();
					}	
				}

				// For the key-value store container, dropping below the CLDB volume's minimum
				// shuts this CLDB down and replies with epoch 0 and status 119.
				if (ActiveContainersMap.isKvStoreContainer(containerId)) {
					CLDBServer cldb = CLDBServerHolder.getInstance();
					int numValid = mCInfo.updateEpochAll(numNodes - 1, true); 	// getServers(numNodes - 1) doesn't  include inactive nodes
					int guaranteedMin = cldb.getMinReplForCLDBVolume();
					if (numValid < guaranteedMin) {
						String msg = ("FileServer " + Util.printIPAddresses(fileServer) + " requested update epoch of container " + containerId +
						" on StoragePool " + spid + ". This will cause the CLDB volume's replication (" + numValid +
						") to go below the min replication factor (" + guaranteedMin + ").");
						LOG.warn(msg);
						cldb.getCLDB().shutdown(msg, null);
						return resp.setEpoch(0).setStatus(119).build();
					}
				} else if (!updatesAllowed && minRepl > 1) {
					// Counts active copies at the latest epoch and how many of those are VALID.
					// Example with minimum 2 and latest epoch 5: A at epoch 5 VALID, B at epoch 5
					// resyncing, C at epoch 4. That gives numHighestEpoch 2, numValid 1 and
					// numActive 3, so the caller gets 119 and must retry.
					int numValid = 0, // number of valid replicas
					numActive = cInfo.getAServersCount(), // number of active replicas
					numHighestEpoch = 0; // number of replicas at highest epoch
					for (Common.Server s : cInfo.getAServersList()) {
						if (s.getEpoch() != cInfo.getLatestEpoch()) {
							continue;
						} else {
							numHighestEpoch++;
							if (s.getState() != Common.Server.ReplicaState.VALID) {
								continue;
							} else {
								numValid++;
							}
						}
					}
					if (numValid < minRepl) {					
						// When only one active copy is at the latest epoch, inactive copies at
						// that epoch are added. If the count is still 1, the update proceeds,
						// because that copy is the only up-to-date one anyway.
						if (numHighestEpoch == 1) {
							// Only one active copy is at the highest epoch; also count inactive copies at that epoch.
							for (Common.Server s : cInfo.getIServersList()) {
								if (s.getEpoch() == cInfo.getLatestEpoch()) {
									numHighestEpoch++;
								}
							}
						}
						if ((numHighestEpoch > 1) && ((numActive != numValid) || (cInfo.getIServersCount() != 0))) { 
							if (LOG.isDebugEnabled()) {
								LOG.debug("FileServer {} requested update epoch for container {}. CLDB does not allow updating epoch and updating epoch will result in number of valid copies for this container to fall below min replication factor {}. Requesting caller to retry", Util.printIPAddresses(fileServer), containerId, minRepl);
							}
							return resp.setStatus(119).build();
						}
					}
				}

				// all nodes are not valid and the number of requested valid replicas is within limits
				// we can go ahead and update the epoch	
				mCInfo.updateEpochAll(numNodes - 1, false);
				// Persists the new epoch and queues follow-up work; the reply carries the new
				// latest epoch and the volume's cycle id.
				updateContainer.updateContainerInfoAndQueueWorkUnits(mCInfo);
				return resp.setEpoch(mCInfo.getLatestEpoch()).setCycleId(volumeMap.getCycleId(volumeId)).setStatus(0).build();
			}

			// Single-node form: the target node must be known to the topology, otherwise 22.
			FileServer toFs = topology.getFileServerFromId(req.getToNodeServerId());
			if (toFs == null) {
				return resp.setStatus(22).build();
			}
			Common.Server toNode = toFs.getServer();
			if (LOG.isDebugEnabled()) {
				LOG.debug("FileServer " + Util.printIPAddresses(fileServer) + " requested update epoch for container " + containerId +
						" on StoragePool " + spid + " to node " + Util.printIPAddresses(toNode));
			}

			// Only the requester itself may be named as the target; a different node is refused
			// with 22.
			if (toNode.getServerId() != fileServer.getServerId()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("FileServer " + Util.printIPAddresses(fileServer)
							+ " requested update epoch for container " + containerId 
							+ " on StoragePool " + spid + " to node "
							+ Util.printIPAddresses(toNode)
							+ " which is different from the requesting node. Returning EINVAL");
				}
				return resp.setStatus(22).build();
			}

			int toNodeIndex = mCInfo.getIndexInServers(spid, toNode.getServerId());
			if (toNodeIndex == -1) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("FileServer {} requested update epoch for container {} on StoragePool {} to node {} which is not in active server list. Returning EINVAL", Util.printIPAddresses(fileServer), containerId, spid, Util.printIPAddresses(toNode));
				}
				return resp.setStatus(22).build();
			}

			// Counts VALID copies at the latest epoch from the chain head up to and including the
			// target. Example with minimum 2 and the target at index 1: both entries must be valid
			// at the latest epoch, or the caller gets 119.
			if (!updatesAllowed && minRepl > 1) {
				int numValid = 0;
				for (int i = 0; i <= toNodeIndex; i++) {
					Common.Server s = cInfo.getAServersList().get(i);

					if (s.getEpoch() == cInfo.getLatestEpoch() && s.getState() == Common.Server.ReplicaState.VALID) {
						numValid++;
					}
				}

				if (numValid < minRepl) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("FileServer {} requested update epoch for container {} to node {}. CLDB does not allow updating epoch and updating epoch will result in number of valid copies for this container to fall below min replication factor {}. Requesting caller to retry", Util.printIPAddresses(fileServer), containerId, Util.printIPAddresses(toNode), minRepl);
					}
					return resp.setStatus(119).build();
				}
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("FileServer {} requested update epoch  for container {} on StoragePool {} to node {} updating epoch till the node and marking rest of downstream as INVALID", Util.printIPAddresses(fileServer), containerId, spid, Util.printIPAddresses(toNode));
			}

			// nodes that are not updated and are further down the chain are marked invalidated.
			int indexOfWriteReplica = toNodeIndex + 1;
			// Every replica after the target in the chain is marked inactive before the epoch
			// moves, so only the head of the chain up to the target carries the new epoch.
			mCInfo.makeAllReplicasInactive(indexOfWriteReplica);

			int nrServerAtHighestEpoch = mCInfo.getNumValidActiveServersAtHighestEpoch();
			// Checked after the inactivation, which is why the failing branch still persists
			// mCInfo: the downstream replicas stay inactive even though the epoch is not moved.
			if (isStrongMinReplEnforced && nrServerAtHighestEpoch < minRepl) {
				// With strong min replication enforced, updating the epoch with fewer valid copies
				// at the highest epoch than minRepl is refused.
				if (LOG.isDebugEnabled()) {
					LOG.debug("FileServer {} requested updating Epoch for container {} which has Strong min Repl enforced with minRepl: {} on StoragePool {} to node {} whereas nr highest epoch copies are {} so failing updateEpoch with ErrNoMinRepl", Util.printIPAddresses(fileServer), containerId, minRepl, spid, Util.printIPAddresses(toNode), nrServerAtHighestEpoch);
				}
				updateContainer.updateContainerInfoAndQueueWorkUnits(mCInfo);
				return resp.setEpoch(0).setStatus(1001).build();
			} else {
				// Moves the epoch for indices 0 through toNodeIndex, then persists it and replies
				// with the new epoch and cycle id.
				mCInfo.updateEpochAll(toNodeIndex, false);
				updateContainer.updateContainerInfoAndQueueWorkUnits(mCInfo);
				return resp.setEpoch(mCInfo.getLatestEpoch()).setCycleId(volumeMap.getCycleId(volumeId)).setStatus(0).build();
			}
		} finally {
			unlockContainer(containerId);
		}
	}

	/**
	 * Queues a delete on every replica's storage pool across the active, inactive and unused
	 * lists, clearing pending work units for that pool first. Servers unknown to the topology are
	 * skipped. This method takes no lock; deleteContainer and the int overload call it with the
	 * container lock held.
	 */
	public void deleteContainerCopies(CLDBProto.ContainerInfo cInfo) {
		List<Common.Server> allServers = new ArrayList<Common.Server>() {{
			addAll(cInfo.getAServersList());
			addAll(cInfo.getIServersList());
			addAll(cInfo.getUServersList());
		}};

		for (Common.Server server : allServers) {
            FileServer fs = topology.getFileServerFromId(server.getServerId());
            if (fs == null) {
                continue;
            }
			queueDeleteContainerCmd(cInfo.getContainerId(), server.getSpInfo().getSpId(), true);
		}

	}

	/**
	 * Locks, looks up and queues deletes; it returns 0 whether or not the container existed.
	 */
	public int deleteContainerCopies(int cid) {
		lockContainer(cid);
        try {
			CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
			if (cInfo == null) {
				return 0;
			}
			deleteContainerCopies(cInfo);
		} finally {
			unlockContainer(cid);
		}

		return 0;
	}

	/***
	 * Delete the container in the index db. Also, queue work to delete all copies of the container.
	 * 
	 * @param cInfo
	 * @param lockCntr whether the container lock has to be taken here
	 * @return status of removing the container from the index db
	 */
	public int deleteContainer(CLDBProto.ContainerInfo cInfo, boolean lockCntr, boolean skipLogFlush) {
		// Null input returns 2 without taking any lock.
		if (cInfo == null) {
			return 2;
		}
		if (lockCntr) {
			lockContainer(cInfo.getContainerId());
		}
		try {	
			// First remove from the index db.
			int status = containersMap.removeContainer(cInfo, skipLogFlush);

			if (status != 0) {
				LOG.debug("[Unable to remove container] cid: {} status: {}", cInfo.getContainerId(), status);
			} 			
			// Queue deletion of all copies of the container.
			deleteContainerCopies(cInfo);
			return status;
		} finally {
			if (lockCntr) {
				unlockContainer(cInfo.getContainerId());
			}
		}
	}
	/***
	 * Delete the container in the index db. Also, queue work to delete all copies of the container.
	 * @param containerId
	 * @return
	 */
	public int deleteContainer(int containerId) {
        lockContainer(containerId);
        try {
        	CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
        	if (cInfo == null) {
        		return 0;
        	}
			return deleteContainer(cInfo, false, false);
        } finally {
        	unlockContainer(containerId);
        }
	}

	// The volume is not locked here, only each container while it is fixed.
	public List<Integer>  fixMastersOfVolumeContainers(int volumeId, List<Integer> cidsApprovedForDelete) {
		// The approved ids go into a table only when the list is non-empty; a null table means
		// nothing is approved.
		Hashtable <Integer, Integer> cidsApproved = null;
		for (Integer cid : cidsApprovedForDelete) {
			if (cidsApproved == null) {
				cidsApproved = new Hashtable<Integer, Integer>();
			}
			cidsApproved.put(cid, 1);
		}

		// try to fix the master assignment
		List<Integer> cidsToDelete = null;
		// Each container is locked and fixed on its own. One container's failure to find a master
		// only affects that container.
		List<Integer> containerIds = VolumeCidScanner.getInstance().getContainersList(volumeId);
		for (Integer cid : containerIds) {
			MutableServer s = null;
			List<MutableServer> remServers = null;
			lockContainer(cid);
			try {
				CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
				// Containers that are absent or already have a master are skipped.
				if (cInfo == null || cInfo.hasMServer()) {
					LOG.debug("[Unable to fix master-- Could not find container info] volId: {} cid: {}", volumeId, cid);
					continue;
				}
				boolean forceMaster = false;
				MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
				// Search for a suitable server candidate for making it the master:
				// a valid copy at the highest epoch, else a copy fixed by fsck,
				// else the copy at the max epoch.
				if (mCInfo.getNumCopiesAtHighestEpoch(true, true, false) != 0) {
				    s = mCInfo.getServerAtHighestEpoch(true);
				}
				// When no such copy exists, a copy fixed by fsck is forced next, and the copy at
				// the maximum epoch is forced last.
				if ((s == null) && mCInfo.getNumCopiesFixedByFsck() > 0) {
                    forceMaster = true;
				    s = mCInfo.getValidServerFixedByFsck();
				}
				if (s == null) {
				    forceMaster = true;
				    s = mCInfo.getServerAtMaxEpoch(true);
				}
				if (s != null) {
				    if (forceMaster) {
				        // An fsck-repaired copy is forced with forceNewMaster, whose removed
				        // servers go to the updater. The fixedByFsck flag moves from the server to
				        // the container. Any other copy is forced in place and the container gets
				        // hasForcedMaster.
				        if (s.getFixedByFsck()) {
				            remServers = mCInfo.forceNewMaster(s);
						    mCInfo.setFixedByFsck(true);
						    s.setFixedByFsck(false);
						    if (LOG.isWarnEnabled()) {
						        mCInfo.setLogMsg("Gfsck forcing repaired copy on " + printOneIpAddress(s.getServer()) + " to become master");
						        mCInfo.setLogLevel(WarnLevel);
						    }
				        } else {
				            mCInfo.forceMaster(s.getSpid(), s.getFileServerId());
				            mCInfo.setHasForcedMaster(true);
	                        if (LOG.isWarnEnabled()) {
	                            mCInfo.setLogMsg("Gfsck forcing master for container");
	                            mCInfo.setLogLevel(WarnLevel);
	                        }
				        }
					} else { 
					    mCInfo.makeMaster(s.getSpid(), s.getFileServerId());
				    }
                    // Persists the new locations; MasterHeartbeatVerifier is passed to the updater
                    // as the check for this change.
                    updateContainer.updateContainerLocationInfo(mCInfo, remServers, MasterHeartbeatVerifier.getInstance());
					// NO need to queue any work.
				} else {
					// If no replica can become master, then delete the container if approved,
					// otherwise report it to the caller.
					LOG.info("VolumeFixMasters could not force any master for container: {} delete the container.", cid);
					// A container with no possible master is deleted only if the caller approved
					// its id; the lock is already held, so lockCntr is false. Unapproved ids are
					// returned to the caller, and null means no such ids.
					if (cidsApproved != null && Integer.valueOf(1).equals(cidsApproved.get(cid))) {
						deleteContainer(cInfo, false, false);
					} else {
						if (cidsToDelete == null) {
							cidsToDelete = new ArrayList<Integer>();
						}
						cidsToDelete.add(cid);
					}
				}
			} finally {
				unlockContainer(cid);
			}
		}
		return cidsToDelete;
	}
	/*** Look up the container information for this container id.
	 *   
	 *   Returns null for invalid ids, unknown containers and containers of volumes
	 *   that are missing or being deleted. A container without master gets a
	 *   server at the latest epoch as master while the wait time has not elapsed.
	 */

	CLDBProto.ContainerInfo containerLookup(int containerId) {
		// Normal lookup path used by clients; see InternalContainerLookup for the rules.
		return InternalContainerLookup(containerId, false);
	}

	CLDBProto.ContainerInfo containerLookupForAdminCommands(int containerId) {
		return InternalContainerLookup(containerId, true);
	}

	/**
	 * verbose only picks the admin lookup on the active containers map; the volume check and
	 * master patching are the same for both.
	 */
	private CLDBProto.ContainerInfo InternalContainerLookup(int containerId, boolean verbose) {

		if (containerId <= 0) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Invalid Container Lookup for containerId: {} from: {}", containerId, Util.printIPAddress(CLDBServerHolder.getInstance().getThreadLocalIPAddress()));
			}
			return null;
		}

		CLDBProto.ContainerInfo cInfo = null;
		// A read-only slave reads from the on-disk databases; other modes read read-write
		// containers from the in-memory map. Snapshot ids always go to the snapshot database.
		if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			cInfo = isRWContainer(containerId) ? RWContainerDB.getInstance().getContainerInfoWithLocations(containerId) :
				SnapshotDB.getInstance().getContainerInfoWithLocations(containerId);
		} else {
			cInfo = isRWContainer(containerId) ? verbose ? containersMap.containerLookupForAdminCommands(containerId) :
				containersMap.containerLookup(containerId) : SnapshotDB.getInstance().snapshotContainerLookup(containerId);
		}
		if (cInfo == null) {
			return null;
		}
		// The volume check applies only to read-write containers; a volume that is missing or
		// being deleted hides its containers by returning null.
		if (isRWContainer(containerId)) {
			int volId = cInfo.getVolumeId();
			CLDBProto.VolumeProperties volProps = null;
			if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
				volProps = tableStore.volumePropertiesLookup(volId);
			} else {		
				volProps = volumeMap.getVolumeProperties(volId);			
			}
			if ((volProps == null) || (volProps.getDeleteInProg())) {
				return null;
			}
		}
		// Master patching runs for snapshot containers as well.
		return fixContainerInfoForMaster(cInfo);
	}

	/**
	 * Returns null for any id that containerLookup would reject, so the IP filtering never sees a
	 * null.
	 */
	CLDBProto.ContainerInfo containerLookupWithIPClassLocation(int containerId, Common.IPType ipType) {
		CLDBProto.ContainerInfo cInfo = containerLookup(containerId);
		if (cInfo == null) {
			return null;
		}
		return containerLookupWithIPClassLocation(cInfo, ipType);
	}

	CLDBProto.ContainerInfo containerLookupWithIPClassLocation(CLDBProto.ContainerInfo cInfo, Common.IPType ipType) {
		// Any IP type other than both and internal-only, including null, is treated as
		// external-only.
		if (ipType == Common.IPType.INTERNAL_EXTERNAL_BOTH) {
			return clearNonLocationMetaData(cInfo);
		} else if (ipType == Common.IPType.INTERNAL_ONLY) {
			return keepOneIPClassOnly(cInfo, false);
		} else {	// EXTERNAL_ONLY
			return keepOneIPClassOnly(cInfo, true);
		}
	}

	/**
	 * Keeps all addresses but drops ctime and in-memory metadata from the master and every server
	 * in the three lists.
	 */
	private CLDBProto.ContainerInfo clearNonLocationMetaData (CLDBProto.ContainerInfo cInfo) {
		// Remove all times stamps. Remove all metadata of container
		CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cInfo);
		Common.Server.Builder sB;
		List<Common.Server> serverList = new ArrayList<Common.Server>();
		// Update master server
		if (newCInfo.hasMServer()) {
			sB = Common.Server.newBuilder(newCInfo.getMServer());
			sB.clearCtime();
			sB.clearInMemoryMetaData();
			newCInfo.setMServer(sB.build());	
		}
		for (Common.Server s : newCInfo.getAServersList()) {
			sB = Common.Server.newBuilder(s);
			sB.clearCtime();
			sB.clearInMemoryMetaData();
			serverList.add(sB.build());
		}
		// Protobuf messages cannot be changed in place, so each list is rebuilt from edited copies
		// and put back into the builder.
		newCInfo.clearAServers();
		newCInfo.addAllAServers(serverList);
		// The scratch list is cleared so that the next server list starts empty.
		serverList.clear();
		for (Common.Server s : newCInfo.getIServersList()) {
			sB = Common.Server.newBuilder(s);
			sB.clearCtime();
			sB.clearInMemoryMetaData();
			serverList.add(sB.build());
		}
		newCInfo.clearIServers();
		newCInfo.addAllIServers(serverList);
		serverList.clear();
		for (Common.Server s : newCInfo.getUServersList()) {
			sB = Common.Server.newBuilder(s);
			sB.clearCtime();
			sB.clearInMemoryMetaData();
			serverList.add(sB.build());
		}
		newCInfo.clearUServers();
		newCInfo.addAllUServers(serverList);
		return newCInfo.build();
	}

	/**
	 * For the external view, external addresses are copied into the internal fields first, then
	 * every external field is cleared. The internal view keeps the original ips and drops the
	 * external fields. Both drop ctime and in-memory metadata.
	 */
	private CLDBProto.ContainerInfo keepOneIPClassOnly (CLDBProto.ContainerInfo cInfo, boolean keepExternal) {
		// Remove all times stamps. Remove all metadata of container
		CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cInfo);
		Common.Server.Builder sB;
		List<Common.Server> serverList = new ArrayList<Common.Server>();
		// Update master server
		if (newCInfo.hasMServer()) {
			sB = Common.Server.newBuilder(newCInfo.getMServer());
			if (keepExternal) {
				// Must run before the clear calls below, or no external data would be left to
				// copy.
				putExternalIPsInInternalField(sB);
			}
			// Remove external IP addr from the servers
			sB.clearExternalIpv6Addrs();
			sB.clearExternalIPs();
			sB.clearExternalPorts();
			sB.clearCtime();
			sB.clearInMemoryMetaData();
			newCInfo.setMServer(sB.build());	
		}
		for (Common.Server s : newCInfo.getAServersList()) {
			sB = Common.Server.newBuilder(s);
			if (keepExternal) {
				putExternalIPsInInternalField(sB);
			}
			sB.clearExternalIpv6Addrs();
			sB.clearExternalIPs();
			sB.clearExternalPorts();
			sB.clearCtime();
			sB.clearInMemoryMetaData();
			serverList.add(sB.build());
		}
		newCInfo.clearAServers();
		newCInfo.addAllAServers(serverList);
		serverList.clear();
		for (Common.Server s : newCInfo.getIServersList()) {
			sB = Common.Server.newBuilder(s);
			if (keepExternal) {
				putExternalIPsInInternalField(sB);
			}
			sB.clearExternalIpv6Addrs();
			sB.clearExternalIPs();
			sB.clearExternalPorts();
			sB.clearCtime();
			sB.clearInMemoryMetaData();
			serverList.add(sB.build());
		}
		newCInfo.clearIServers();
		newCInfo.addAllIServers(serverList);
		serverList.clear();
		for (Common.Server s : newCInfo.getUServersList()) {
			sB = Common.Server.newBuilder(s);
			if (keepExternal) {
				putExternalIPsInInternalField(sB);
			}
			sB.clearExternalIpv6Addrs();
			sB.clearExternalIPs();
			sB.clearExternalPorts();
			sB.clearCtime();
			sB.clearInMemoryMetaData();
			serverList.add(sB.build());
		}
		newCInfo.clearUServers();
		newCInfo.addAllUServers(serverList);
		return newCInfo.build();
	}

	/**
	 * Does nothing unless the server has at least one external address and at least one external
	 * port. Example: external IPv4 a, external IPv6 b, and external ports 7000, 7001, 7002 give
	 * ips a:7000 and b:7000 with secondary ports 7001 and 7002. The old ips and secondary ports
	 * are replaced.
	 */
	private void putExternalIPsInInternalField(Common.Server.Builder sB) {
		if (((sB.getExternalIPsCount() == 0) && (sB.getExternalIpv6AddrsCount() == 0)) || (sB.getExternalPortsCount() == 0)) {
			return;
		}
		sB.clearIps();
		sB.clearSecondaryPorts();
		int firstPort = sB.getExternalPortsList().get(0);
		List<Common.IPAddress> ipAddrList = new ArrayList<Common.IPAddress>();
		ipAddrList.addAll(sB.getExternalIPsList());
		ipAddrList.addAll(sB.getExternalIpv6AddrsList());		
		for (Common.IPAddress ipAddr : ipAddrList) {
			Common.IPAddress.Builder ipB = Common.IPAddress.newBuilder(ipAddr).clearPort().setPort(firstPort);
			sB.addIps(ipB.build());
		}
		if (sB.getExternalPortsCount() == 1) {
			return;
		}
		for (int i = 1; i < sB.getExternalPortsCount(); i++) {
			sB.addSecondaryPorts(sB.getExternalPortsList().get(i));
		}
	}

	// There are 3 modes of operation:
	// 1. deleteAllCopies: all replicas of the container are removed.
	// 2. deleteAllReplicas: all replicas except the master are removed.
	// 3. otherwise: the replicas on the given storage pools are removed.
	CLDBProto.ContainerRemoveInvalidReplicaResponse containerRemoveInvalidReplica(int cid, boolean deleteAllReplicas, boolean deleteAllCopies, boolean forceDeleteLocal, List<String> spList, Common.IPAddress callerIp) {
        CLDBProto.ContainerRemoveInvalidReplicaResponse.Builder resp = CLDBProto.ContainerRemoveInvalidReplicaResponse.newBuilder().setCreds(cldbCreds);

		List<MutableServer> remServers;
		MutableContainerInfo mCInfo;
		lockContainer(cid);
		try {
			boolean checkActiveServer = true;
			CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
			if (cInfo == null) {
				return resp.setStatus(2).build();
			}
			
			// A single replica container of a local volume may be removed without requiring an active server.
			if(forceDeleteLocal) {
				// Only a single-replica container of a local volume is exempt. It is flagged in
				// the response and skips the active-server requirement below.
				CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(cInfo);
				if (volProps != null) {
					int numReplica = volumeMap.getNumReplForContainer(cInfo, volProps);
					if (volProps.getLocalVolume() && numReplica == 1) {
						LOG.warn("ContainerRemoveInvalidReplica: CId: {} is part of a local volume.", cid);
						resp.setLocalVolume(true);
						checkActiveServer = (numReplica > 1);
					}
				}
			}
			// Unless all copies are to be deleted, fail if there is no active server.
			if (!deleteAllCopies) {
				// Unless every copy is being deleted, a container with no active server is refused
				// with 22.
				if (checkActiveServer && (cInfo.getAServersCount() == 0)) {
					LOG.debug("ContainerRemoveInvalidReplica: CId: {} Could not find any active server for container {}", cid, cid);
					return resp.setStatus(22).build();
				}
			}
			if (deleteAllCopies) {
				// remove all replicas
				mCInfo = new MutableContainerInfo(cInfo);
				// Removes every replica from the copy and hands the removed servers to the
				// updater. Logging is at warn level because all copies go.
				remServers = mCInfo.removeAllReplicas();
				if (LOG.isWarnEnabled()) {
					mCInfo.setLogLevel(WarnLevel);
					mCInfo.setLogMsg(Util.printIPAddress(callerIp) + " asked to delete all copies");
				}
                updateContainer.updateContainerLocationInfo(mCInfo, remServers);
			} else if (deleteAllReplicas) {
				// remove all replicas except the master
				mCInfo = new MutableContainerInfo(cInfo);
				// Keeps the master and removes all other replicas.
				remServers = mCInfo.removeAllReplicasSaveMaster();
				if (LOG.isWarnEnabled()) {
					mCInfo.setLogLevel(WarnLevel);
					mCInfo.setLogMsg(Util.printIPAddress(callerIp) + " asked to retain only the master");
				}
                updateContainer.updateContainerLocationInfo(mCInfo, remServers);			
			} else {
				mCInfo = new MutableContainerInfo(cInfo);
				if (LOG.isInfoEnabled()) {
					mCInfo.setLogMsg("FileServer " + Util.printIPAddress(callerIp) + " offlining container");
				}
				// Removes only replicas on the listed storage pools; null means none of them
				// matched.
				remServers = mCInfo.removeCorruptReplicas(spList);
				boolean deleteCopy = false;
				if (remServers != null) {
					if (checkActiveServer) {
						// Delete the replicas only if enough valid copies remain.
						CLDBProto.ContainerInfo newCInfo = updateContainer.updateContainerLocationInfo(mCInfo, remServers, ValidReplicaCountVerifier.getInstance());
						// A null result means ValidReplicaCountVerifier rejected the change, so
						// the replicas are kept and the caller gets 22.
						deleteCopy = (newCInfo != null);
					} else {
						// For the exempt local-volume case, the removal is persisted without the
						// valid-copy check.
						updateContainer.updateContainerLocationInfo(mCInfo, remServers);
						deleteCopy = true;
					}
				}
				if (!deleteCopy) {
					LOG.debug("ContainerRemoveInvalidReplica: CId: {} Could not find any matching server for container {}", cid, cid);
					return resp.setStatus(22).build();
				}
			}
		} finally {	
			unlockContainer(cid);
		}
		return resp.setStatus(0).setDeleteReplicas(true).build();
	}

	/**
	 * Checks if updating the balancing info for a container can be unblocked.
	 * @param cid container id
	 * @param blockedSince time since when updates to balancing info has been blocked
	 * @return true if it possible to unblock updates to balancer info for this container..false if not
	 */
	public boolean canUnblockUpdates(int cid, long blockedSince) {
		long maxDelay = getBlockedUpdateDuration(cid);
		long curTime = System.currentTimeMillis();
		if (curTime < blockedSince - maxDelay) {
			// cldb time has gone back
			LOG.debug("unblocking updates for cid {}...cldb time has gone back", cid);
			return true;
		}
		if (curTime - blockedSince >= maxDelay) {
			// Blocked for too long
			LOG.debug("unblocking updates for cid {}...blocked for too long", cid);
			return true;
		}
		return canDeleteBalancingEntry(cid, blockedSince);
	}

	/**
	 * checks if alarms to verify min replication compliance is to be inhibited
	 * @param cid container id
	 * @param blockedSince timestamp for the last balancer initiated resync on this container
	 * @return true if alarms to verify min replication compliance has to be inhibited
	 */
	public boolean areAlarmsInhibited(int cid, long blockedSince) {
		long curTime = System.currentTimeMillis();
		if (curTime < blockedSince) {
			// cldb time has gone back
			LOG.debug("allowing alarms to be raised for cid {}...cldb time has gone back", cid);
			return false;
		}
		if (curTime - blockedSince >= conf.getRBalAlarmsInhibitionTime()) {
			// Alarms are allowed to be triggered after the inhibition time is over
			LOG.debug("allowing alarms to be raised for cid {}...inhibition time of {} seconds has elapsed", cid, conf.getRBalAlarmsInhibitionTime()/1000);
			return false;
		}
		return !canDeleteBalancingEntry(cid, blockedSince);
	}

	/**
	 * Checks if the balancing info for a container can be unblocked.
	 * It can be unblocked after the retention time has elapsed or if there are enough valid copies in the system
	 * that it is safe to resync a new copy for a replica which is in the process of resync
	 * @param cid container ID
	 * @param blockedSince time since when balancing was blocked
	 * @return true if balancing info unblocking can be done 
	 */
	public boolean canDeleteBalancingEntry(int cid, long blockedSince) {
		long curTime = System.currentTimeMillis();
		if (curTime < blockedSince) {
			// cldb time has gone back
			return true;
		}
		if (curTime - blockedSince >= conf.getBalEntryRetentionTime()) {
			// Balancing info can be deleted after the retention time is over
			LOG.debug("balancing entry for cid {} can be deleted...retention time of {} seconds has elapsed", cid, conf.getBalEntryRetentionTime()/1000);
			return true;
		}
		lockContainer(cid);
        try {
			CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
			if (cInfo == null) {
				LOG.debug("balancing entry for cid {} can be deleted...container_info was deleted", cid);
				return true;
			}
			// Resyncs in progress are active copies flagged resync plus every inactive copy, each
			// counted only if its file server still has a valid heartbeat.
			int numResyncing = getNumResycingServers(cInfo.getAServersList());
			numResyncing += getValidInactiveServersCount(cInfo.getIServersList());
			// At least one of the copies should be under resync
			if (numResyncing == 0) {
				LOG.debug("balancing entry for cid {} can be deleted...no active resyncs in progress", cid);
				return true;
			}
			VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
			if (volInfo == null) {
				LOG.debug("balancing entry for cid {} can be deleted...could not fetch volume_info_in_memory object", cid);
				return true;
			}
			int numValid = getValidActiveServersCount(cInfo.getAServersList());
			// Example: replication factor 3 with 3 valid non-resync active copies gives true; with
			// 2 it gives false and the entry is kept.
			boolean retval = (numValid >= volumeMap.getNumReplForContainer(cInfo, volInfo.getVolumeProperties()));
			if (retval) {
				LOG.debug("balancing entry for cid {} can be deleted...valid copies >= replication factor", cid);
			}
			return retval;
		} finally {
			unlockContainer(cid);
		}
	}

	/**
	 * Returns the count of resyncing servers in active servers list
	 * @param aServersList Active servers list
	 * @return number of resyncing servers in the list
	 */
	private int getNumResycingServers(List<Common.Server> aServersList) {
		int count = 0;
		for (Common.Server server : aServersList) {
			if (server.getResync()) {
				FileServer fs = topology.getFileServerFromId(server.getServerId());
				if ((fs != null) && !fs.lastHeartBeatInvalid()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Returns the count of valid inactive servers in the servers list
	 * @param inactiveServers inactive servers that is in the process of resync
	 * @return number of valid servers currently available in the inactive servers list
	 */
	private int getValidInactiveServersCount(List<Common.Server> inactiveServers) {
		int count = 0;
		for (Common.Server server : inactiveServers) {
			FileServer fs = topology.getFileServerFromId(server.getServerId());
			if ((fs != null) && !fs.lastHeartBeatInvalid()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A copy counts only when it is VALID and not flagged resync.
	 */
	private int getValidActiveServersCount(List<Common.Server> activeServers) {
		int count = 0;
		for (Common.Server server : activeServers) {
			if (server.getState() == Common.Server.ReplicaState.VALID && !server.getResync()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Gets the duration for which updates to container locations and in-memory metadata will be blocked after
	 * a resync has started for a replica.
	 * @param cid container ID
	 * @return the blocked duration for name containers (or unknown containers), else the one for data containers
	 */
	private long getBlockedUpdateDuration(int cid) {
		long defaultValue = conf.getContainerUpdatesBlockedDuration();
		CLDBProto.ContainerInfo cInfo = containersMap.containerLookupWithoutLocations(cid);
		if (cInfo == null) {
			return defaultValue;
		}
		if (cInfo.getNameContainer()) {
			return defaultValue;
		}
		return conf.getDataContainerUpdatesBlockedDuration();
	}

	/**
	 * Points the replica on the moved storage pool at the new file server id under the container
	 * lock, and writes only if updateFsidForSp reports a change.
	 */
	public void changeCInfoForSPMove(int cid, String spid, long fsId) {
        lockContainer(cid);
        try {
        	boolean changed = false;
        	CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
        	if (cInfo == null) {
        		return;
        	}
        	// With on-disk size reduction on, cascade containers are left alone, so their
        	// container info never records the move.
        	if (conf.getOnDiskContainerSizeReductionEnabled()) {
        		if (cInfo.getType() == Common.ContainerReplType.CASCADE) {
        			return;	// For the new on-disk cascades we just need to copy data and not change cinfo.
        		}
        	}
        	MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
        	changed = mCInfo.updateFsidForSp(spid, fsId);
        	if (changed) {
        		updateContainer.updateContainerInfoAndQueueWorkUnits(mCInfo);
        	}
        } finally {
    		unlockContainer(cid);
    	}
	}

	/**
	 * Scans the storage pool's container map by binary key, from the pool index with (0, 0) to the
	 * pool index with (MAX, MAX). The third key part is the container id; parts is reused for each
	 * row.
	 */
	private void changeCInfosForSPMoveNew(String spid, long fsId) {
		Long spIdx = topology.getStoragePoolIndex(spid);
		// A storage pool unknown to the topology has no index, so there is nothing to scan.
		if (spIdx == null) {
			LOG.debug("changeCInfosForSPMove: Skipping unknown spid {}", spid);
			return;
		}
		Scanner spScan = null;
		byte[] startKey = new byte[50];
		byte[] endKey = new byte[50];
		int startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, 0, 0);
		int endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, Integer.MAX_VALUE, Integer.MAX_VALUE);
		spScan = tableStore.getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
		// The scan gauge is raised for the scan's lifetime and lowered after close.
		metrics.storagePoolScan.inc();
		Long[] parts = new Long[3];
		Fileserver.KvMsg msg;
		while ((msg = spScan.next()) != null) {
			byte[] bArr = msg.getKey().getVarKey().toByteArray();
			TableUtils.getSPContainerMapKeyParts(bArr, parts);
			int cid = parts[2].intValue();
			changeCInfoForSPMove(cid, spid, fsId);
		}
		spScan.close();
		metrics.storagePoolScan.dec();

	}

	/**
	 * Only the read-write master rewrites container locations; other modes return at once.
	 */
	public void changeCInfosForSPMove(String spid, long fsId) {
		if (!conf.isMasterReadWrite()) {
			return;
		}
		// Change the containerInfo of Container ID 1 also to show SP changes.
		changeCInfoForSPMove(1, spid, fsId);
		// check whether to work with new on disk container info.
		if (conf.getOnDiskContainerSizeReductionEnabled()) {
			changeCInfosForSPMoveNew(spid, fsId);
			return;
		}
		// String-keyed scan of the same map; each key splits into three parts whose third is the
		// container id.
		Scanner scan = tableStore.getScannerForSPContainerMapTable(spid);
		metrics.storagePoolScan.inc();
		Fileserver.KvMsg msg;
		while ((msg = scan.next()) != null) {
			String storagePoolContainer = msg.getKey().getVarKey().toStringUtf8();
			String[] storagePoolContainerParts = TableUtils.getFileServerContainerKeyParts(storagePoolContainer); 
			// Keys that do not split into three parts, or whose id does not parse, are logged and
			// skipped, so the scan continues past them.
			if (storagePoolContainerParts.length != 3) {
				LOG.warn("Malformed fileServerContainer in table {} Ignoring entry.", storagePoolContainer);
				continue;
			}
			Integer cid;
			try {
				cid = Integer.valueOf(storagePoolContainerParts[2]);
			} catch (NumberFormatException e) {
				LOG.warn("Malformed containerId in table {} Ignoring entry", storagePoolContainer);
				continue;
			}
			changeCInfoForSPMove(cid, spid, fsId);
		}
		scan.close();
        metrics.storagePoolScan.dec();
	}

	/**
	 * No lock is taken. If removeExtraCopies reports storage pool keys to drop, the rebuilt info
	 * and those keys are written in one batch and the rebuilt info is returned; otherwise the
	 * input is returned unchanged.
	 */
	public CLDBProto.ContainerInfo verifyCInfo(CLDBProto.ContainerInfo cInfo) {
		MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
		List<String> spTableKeys = mCInfo.removeExtraCopies();
		if (spTableKeys != null) {
			List<CLDBProto.ContainerInfo> cList = new ArrayList<CLDBProto.ContainerInfo>();
			cInfo = mCInfo.build(false);
			cList.add(cInfo);
			tableStore.batchContainerUpdate(cList, null, spTableKeys, false);
		}
		return cInfo;
	}

	/**
	 * Null until init has run.
	 */
	public ContainerUpdater getContainerUpdater() {
		return updateContainer;
	}

	/**
	 * Each container is locked and updated on its own. The first failure returns 22 at once, and
	 * updates already made for earlier entries stay in place.
	 */
	public int containerMirrorUpdate(CLDBProto.ContainerMirrorUpdateRequest req) {
		for (CLDBProto.ContainerMirrorInfo mirrorInfo : req.getContainerMirrorInfosList()) {
			int cid = mirrorInfo.getContainerId();
			lockContainer(cid);
			try {
				CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
				if (cInfo == null) {
					return 22;
				}

				// A non-zero stored creator container id cannot be replaced by a different one;
				// zero or an absent field lets the update proceed.
				if (cInfo.hasCreatorContainerId() && mirrorInfo.hasCreatorContainerId()) {
					if ((cInfo.getCreatorContainerId() != 0) &&
							(cInfo.getCreatorContainerId() != mirrorInfo.getCreatorContainerId())) {
						LOG.warn("CreatorContainerId for container {} is being changed from {} to {}. Returning EINVAL", cInfo.getContainerId(), cInfo.getCreatorContainerId(), mirrorInfo.getCreatorContainerId());
						return 22;
					} 
				}

				// Each half of the creator volume uuid is checked separately and only when the
				// stored half is non-zero, so a zero half may be filled in.
				if (cInfo.hasCreatorVolumeUuid() && mirrorInfo.hasCreatorVolumeUuid()) {					
					if (cInfo.getCreatorVolumeUuid().getId640() != 0) {
						if (cInfo.getCreatorVolumeUuid().getId640() != mirrorInfo.getCreatorVolumeUuid().getId640()) {
							LOG.warn("CreateVolumeUuid for container {} is being changed from {}-{} to {}-{}. Returning EINVAL",
									cInfo.getContainerId(), 
									cInfo.getCreatorVolumeUuid().getId640(), cInfo.getCreatorVolumeUuid().getId641(),
									mirrorInfo.getCreatorVolumeUuid().getId640(), mirrorInfo.getCreatorVolumeUuid().getId641());
							return 22;
						}
					}
					if (cInfo.getCreatorVolumeUuid().getId641() != 0) {
						if (cInfo.getCreatorVolumeUuid().getId641() != mirrorInfo.getCreatorVolumeUuid().getId641()) {
							LOG.warn("CreateVolumeUuid for container {} is being changed from {}-{} to {}-{}. Returning EINVAL",
									cInfo.getContainerId(), 
									cInfo.getCreatorVolumeUuid().getId640(), cInfo.getCreatorVolumeUuid().getId641(),
									mirrorInfo.getCreatorVolumeUuid().getId640(), mirrorInfo.getCreatorVolumeUuid().getId641());
							return 22;
						}
					}														
				}

				// When the mirror id already matches, the entry is skipped entirely, so its
				// creator fields are not written either.
				if (cInfo.getMirrorContainer() == mirrorInfo.getMirrorContainerId()) {
					// Already updated.
					continue;
				}
				MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
				mCInfo.setMirrorContainer(mirrorInfo.getMirrorContainerId());
				mCInfo.setCreatorContainerId(mirrorInfo.getCreatorContainerId());
				if (mirrorInfo.hasCreatorVolumeUuid()) {
					mCInfo.setCreatorVolumeUuid(mirrorInfo.getCreatorVolumeUuid());
				}
				// Static fields such as mirror and creator go through updateStaticContainerInfo,
				// not the location update path.
				updateContainer.updateStaticContainerInfo(mCInfo);
			} finally {
				unlockContainer(cid);
			}
		}
		return 0;
	}

	/**
	 * Cleans up the unknown containers on the storage pools of the given file server.
	 */
	public void cleanupUnknownContainerOnFileServer(FileServer fs) {
		// Delegates to the unknown-container store for every storage pool of the file server.
		unknownContainerStore.cleanupUnknownContainerOnSPs(fs.getStoragePools());
	}

	public int unknownContainersMapSize() {
		return unknownContainerStore.size();
	}

	public int computeNumUnknownContainers() {
		return unknownContainerStore.computeNumUnknownContainers();
	}

	void deleteUnknownContainer (int cid, int volid, String spid, long fsId, boolean removeWorkUnits, String ctx) {
		unknownContainerStore.deleteUnknownContainer(cid, volid, spid, fsId, removeWorkUnits, ctx);
	}

	void acceptUnknownContainer(int cid, String spid) {
		unknownContainerStore.acceptUnknownContainer(cid, spid);
	}

	/**
	 * Dropping the entry resets the substitute-master window; the next masterless lookup for this
	 * id starts a new timer.
	 */
	void removeFromfixMastersList(int containerId) {
		fixMasterForContainerMap.remove(containerId);
	}

	/**
	 * Read through the ZooKeeper client set in init.
	 */
	public CLDBProto.ContainerInfo getKvStoreContainerInfo() {
		return zkClient.getKvStoreContainerInfo();
	}
	

	// Optionally removes the pending work units of the container on the storage pool before queueing the delete.
	public void queueDeleteContainerCmd(int cid, String spid, boolean removeWorkUnits) {
		// Pending work units for the container on that pool are removed before the delete is
		// queued, not after, so the delete added next is left in place.
		if (removeWorkUnits) {
			cntrCmdsQueue.removeFileServerWorkUnits(spid, cid);
		}

		CLDBProto.FileServerCommand delC = ContainerUtils.makeFileServerCommandContainerDelete(cid, spid, true); 
		cntrCmdsQueue.addFileServerWorkUnit(spid, delC);
	}

	/**
	 * Keeps the snapshot info's own fields but takes container id snapCid, the read-write volume
	 * id, the latest epoch, the master and all three server lists from the read-write info. A
	 * read-write info with no master leaves the snapshot without one.
	 */
	public static CLDBProto.ContainerInfo mergeSnapshotContainerInfoFromRW(int snapCid, CLDBProto.ContainerInfo snapContainerInfo, CLDBProto.ContainerInfo rwCInfo) {
		// We want Latest locations and epoch to be copied over to the snapshot container.
		CLDBProto.ContainerInfo.Builder snapCInfo = CLDBProto.ContainerInfo.newBuilder(snapContainerInfo)
				.setContainerId(snapCid)
				.setRwVolumeId(rwCInfo.getVolumeId())
				.setLatestEpoch(rwCInfo.getLatestEpoch())
				.clearAServers()
				.clearIServers()
				.clearUServers()
				.clearMServer();

		if (rwCInfo.hasMServer()) {
			snapCInfo.setMServer(rwCInfo.getMServer());
		}
		for (Common.Server server : rwCInfo.getAServersList()) {
			snapCInfo.addAServers(server);
		}
		for (Common.Server server : rwCInfo.getIServersList()) {
			snapCInfo.addIServers(server);
		}
		for (Common.Server server : rwCInfo.getUServersList()) {
			snapCInfo.addUServers(server);
		}
		return snapCInfo.build();
	}

	/**
	 * Queues a snapshot restore command on the storage pool; unlike queueDeleteContainerCmd,
	 * pending work units are not removed first.
	 */
	public void queueSnapshotRestoreContainerCmd(int cid, int volId, String spid, int snapshotId, String snapshotName, boolean isSnapOrphanFidValid, long snapshotRestoreEpoch) {
		CLDBProto.FileServerCommand snapRestoreCmd = ContainerUtils.makeFileServerCommandContainerSnapRestore(cid, volId, spid, snapshotId, snapshotName, isSnapOrphanFidValid, snapshotRestoreEpoch);
		cntrCmdsQueue.addFileServerWorkUnit(spid, snapRestoreCmd);
	}

	/**
	 * Returns two messages, index 0 static and index 1 dynamic. The dynamic one is the full info
	 * minus the static fields. The static one copies only the fields that are present.
	 */
	public static CLDBProto.ContainerInfo[] splitContainerInfo(CLDBProto.ContainerInfo cInfo) {
		CLDBProto.ContainerInfo.Builder dynamicInfo = CLDBProto.ContainerInfo.newBuilder(cInfo)
				.clearVolumeId()
				.clearSnapshotId()
				.clearRwContainerId()
				.clearRwVolumeId()
				.clearNameContainer()
				.clearContainerType()
				.clearCreatorContainerId()
				.clearCreatorVolumeUuid()
				.clearMirrorContainer()
				.clearUseActualCreatorId()
				.clearEcCgId();

		CLDBProto.ContainerInfo.Builder staticInfo = CLDBProto.ContainerInfo.newBuilder();
		if (cInfo.hasVolumeId()) {
			staticInfo.setVolumeId(cInfo.getVolumeId());
		}
		if (cInfo.hasSnapshotId()) {
			staticInfo.setSnapshotId(cInfo.getSnapshotId());
		}
		if (cInfo.hasRwContainerId()) {
			staticInfo.setRwContainerId(cInfo.getRwContainerId());
		}
		if (cInfo.hasRwVolumeId()) {
			staticInfo.setRwVolumeId(cInfo.getRwVolumeId());
		}
		if (cInfo.hasNameContainer()) {
			staticInfo.setNameContainer(cInfo.getNameContainer());
		}
		if (cInfo.hasContainerType()) {
			staticInfo.setContainerType(cInfo.getContainerType());
		}
		if (cInfo.hasCreatorContainerId()) {
			staticInfo.setCreatorContainerId(cInfo.getCreatorContainerId());
		}
		// useActualCreatorId is copied only when true, so false and absent both end up absent.
		if (cInfo.getUseActualCreatorId()) {
			staticInfo.setUseActualCreatorId(true);
		}
		if (cInfo.hasMirrorContainer()) {
			staticInfo.setMirrorContainer(cInfo.getMirrorContainer());
			// When the creator container equals the mirror container and a creator uuid exists,
			// the creator container id is left out of the static part.
			if (cInfo.hasCreatorVolumeUuid() && cInfo.hasCreatorContainerId() && cInfo.getCreatorContainerId() == cInfo.getMirrorContainer()) {
				staticInfo.clearCreatorContainerId();
			}
		}
		
		if (cInfo.hasCreatorVolumeUuid()) {
			staticInfo.setCreatorVolumeUuid(cInfo.getCreatorVolumeUuid());
		}
		if (cInfo.hasEcCgId()) {
			staticInfo.setEcCgId(cInfo.getEcCgId());
		}
		return new CLDBProto.ContainerInfo[] {staticInfo.build(), dynamicInfo.build()};
	}

	/**
	 * Returns a builder, not a message, so the caller can change it further. Each server list is
	 * rebuilt only if it is non-empty.
	 */
	public static CLDBProto.ContainerInfo.Builder stripIpAddresses(CLDBProto.ContainerInfo cInfo) {
		CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cInfo);
		if (cInfo.hasMServer()) {
			Common.Server sNew = stripIpAddresses(cInfo.getMServer());
			newCInfo.setMServer(sNew);
		}
		List<Common.Server> sNews = new ArrayList<Common.Server>();
		if (cInfo.getAServersCount() > 0) {
			for (Common.Server s :cInfo.getAServersList()) {
				Common.Server sNew = stripIpAddresses(s);
				sNews.add(sNew);
			}
			newCInfo.clearAServers().addAllAServers(sNews);
		}
		if (cInfo.getIServersCount() > 0) {
			sNews = new ArrayList<Common.Server>();
			for (Common.Server s :cInfo.getIServersList()) {
				Common.Server sNew = stripIpAddresses(s);
				sNews.add(sNew);
			}
			newCInfo.clearIServers().addAllIServers(sNews);
		}
		if (cInfo.getUServersCount() > 0) {
			sNews = new ArrayList<Common.Server>();
			for (Common.Server s :cInfo.getUServersList()) {
				Common.Server sNew = stripIpAddresses(s);
				sNews.add(sNew);
			}
			newCInfo.clearUServers().addAllUServers(sNews);
		}
		return newCInfo;
	}

	/**
	 * A server with no ips, no topology and no onlineCount is returned as the same object.
	 * Otherwise ips and topology are cleared and onlineCount is removed from its storage pool
	 * info.
	 */
	private static Common.Server stripIpAddresses(Common.Server s) {
		Common.StoragePoolInfo spInfo = s.getSpInfo();
		if ((s.getIpsCount() == 0) && (!s.hasTopology())) {
			if (!spInfo.hasOnlineCount()) {
				return s;
			}
			Common.StoragePoolInfo.Builder newSpInfo = Common.StoragePoolInfo.newBuilder(spInfo).clearOnlineCount();
			return Common.Server.newBuilder(s).clearSpInfo().setSpInfo(newSpInfo.build()).build();
		}
		Common.StoragePoolInfo.Builder newSpInfo = Common.StoragePoolInfo.newBuilder(spInfo).clearOnlineCount();
		return Common.Server.newBuilder(s).clearIps().clearTopology().clearSpInfo().setSpInfo(newSpInfo.build()).build();			
	}

	// Checks if the container has a heartbeating master or, if checkSlaveCopies is set,
	// an active copy at the latest epoch on a heartbeating storage pool.
	public boolean hasHeartBeatingActiveServers(CLDBProto.ContainerInfo cInfo, boolean checkSlaveCopies) {
		boolean hasMaster = hasHeartBeatingMaster(cInfo);
		if (hasMaster) {
			return true;
		}

		if (!checkSlaveCopies) {
			// Only master copy will do
			return false;
		}

		// Look through active servers and check if there is even one at the latest epoch that is heart beating.
		StoragePool sp;
		for (Common.Server s : cInfo.getAServersList()) {
			if (s.getEpoch() == cInfo.getLatestEpoch()){
				if ((sp = topology.getStoragePool(s.getSpInfo().getSpId())) != null && !sp.lastHeartBeatInvalid()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * False if there is no master, if its storage pool is unknown to the topology, or if that
	 * pool's last heartbeat is invalid.
	 */
	public boolean hasHeartBeatingMaster(CLDBProto.ContainerInfo cInfo) {
		int containerId = cInfo.getContainerId();
		if (!cInfo.hasMServer()) {
			LOG.debug("hasHeartBeatingMaster : Container {} does not have Master.", containerId);
			return false;
		}
		String spid = cInfo.getMServer().getSpInfo().getSpId();
		StoragePool masterSP = topology.getStoragePool(spid);
		if (masterSP == null) {
			LOG.debug("hasHeartBeatingMaster : Container {} has master on an unknown StoragePool {}", containerId, spid);
			return false;
		}
		if (masterSP.lastHeartBeatInvalid()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("hasHeartBeatingMaster : Container {} Master Server : {} last heartbeat from StoragePool : {} was: {}", containerId, Util.printIPAddresses(cInfo.getMServer()), spid, masterSP.lastHeartBeatSinceCLDBFailover());
			}
			return false;
		}
		return true;
	}

	/**
	 * Clears queued commands only on the chosen storage pool when one is set; otherwise on every
	 * storage pool of the server's file server.
	 */
	public void removeContainerCommands(int containerId, Common.Server newCopyLocation) {
		if (newCopyLocation.hasChosenSp()) {
			cntrCmdsQueue.removeContainerCommands(newCopyLocation.getChosenSp(), containerId);	
		} else {
			FileServer fs = topology.getFileServerFromId(newCopyLocation.getServerId());
			cntrCmdsQueue.removeContainerCommands(fs.getStoragePools(), containerId);			
		}
	}

	/**
	 * Returns a copy with the resync flag, RESYNC state, epoch set to the constant 2, and the
	 * destination pool as chosenSp when given; the input is not changed.
	 */
	public Common.Server setResyncState(Common.Server replica, String destSpId) {
		Common.Server.Builder server = Common.Server.newBuilder(replica)
				.setResync(true)
				.setState(Common.Server.ReplicaState.RESYNC)
				.setEpoch(2);
		if (destSpId != null) {
			server.setChosenSp(destSpId);
		}
		return server.build();
	}

	/**
	 * Same as the two-argument form with no chosen storage pool.
	 */
	public Common.Server setResyncState(Common.Server replica) {
		return setResyncState(replica, null);
	}
	
}

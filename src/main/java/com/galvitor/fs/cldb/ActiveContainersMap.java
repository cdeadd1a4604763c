/*
 * Keeps the location and size records of every container, caching them as serialized protobufs in
 * a native cache keyed by container id and loading them from the database on a miss. Lookups check
 * the cache first; on a miss a per-container fill lock lets one thread read the database and
 * re-cache while other threads wait and then re-read the cache. Writes that go to storage refresh
 * the cache only after a zero status. Size changes are cached at once and queued on a write-back
 * updater, which is flushed for a container before its size is read from the database or the
 * container is deleted. One kvStore container is kept outside the cache, either in a field or
 * through ZooKeeper. The object is a singleton, and init must run before most methods because the
 * table, topology, queue and updaters stay null until then.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.galvitor.fs.cldb.util.HashMapLocks;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.jni.CldbNative;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSizeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerType;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.ContainerReplType;
import com.galvitor.fs.proto.Common.Server.ReplicaState;
import com.galvitor.kvstore.KvStoreException;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 *******************************************************************************
 * ActiveContainersMap
 *
 * A map of all active containers. This map will have an entry per cldb db
 * container.
 *
 * Each entry in this map contains ContainerInfo, ContainerSizeInfo etc objects.
 *
 * For a given container only one key-value pair should exist in this map.
 *
 *******************************************************************************
 */

public class ActiveContainersMap {

  /**
   * Set by init and used for batched container updates and for location updates that carry unused
   * servers; null before init.
   */
  private Table tableStore = null;

  /* used when containers are locked for update */
  private HashMapLocks containersLock = null;

  /* used when containers location information is first read */
  private HashMapLocks fillingStateContainerLocLocks = null;

  /* used when containers size information is first read */
  private HashMapLocks fillingStateContainerSzLocks = null;

  /**
   * Read from the configuration holder in the constructor; supplies the cache percentage, the
   * kvStore container and volume ids, and the on-disk size-reduction flag.
   */
  private CLDBConfiguration conf = null;

  // ZkClient is needed to read and write kvStore container info
  private ZooKeeperClient zkClient = null;

  /**
   * Holds the kvStore container record only when zkClient is null; createKvStoreContainer builds
   * it and setKvStoreContainerInfo replaces it.
   */
  private ContainerInfo kvStoreCInfo = null;

  /**
   * Resolves server ids to FileServer objects and FileServerProperties for location filling,
   * topology checks and pliId tagging.
   */
  private Topology topology = null;

  /**
   * Receives the invalidate commands built for transient replicas of scanned containers, queued
   * under each replica's storage pool id.
   */
  private ContainerCommandsQueue cntrCmdsQueue = null;

  /**
   * Size records are enqueued here after the cache is updated, so the database can lag the cache;
   * flush(cid) is called before any database size read or delete of that container.
   */
  private WriteBackSizeUpdater writeBackSizeUpdater = null;
  /**
   * Takes volume ids for deferred atime updates.
   */
  private WriteBackAtimeUpdater writeBackAtimeUpdater = null;

  public static final Logger LOG =
      LogManager.getLogger(ActiveContainersMap.class);

  // placeholders to index cached container location and size info.
  private static final int LocationInfo = 0;
  /**
   * Chooses which half of the native cache entry serializeObjectInfoMap fills: location goes in
   * the first data/length pair and size in the second, with the other pair passed as null and 0.
   */
  private static final int SizeInfo = 1;

  /**
   * Becomes true the first time any native cache put reports eviction; once it is set, later
   * reports skip the info message.
   */
  private boolean containerEvictionStarted;

  // Estimated number of heap bytes a cached container consumes; used to
  // decide how many containers fit into the configured cache percentage.
  static final long containerLocLen = 96;

  /**
   * Sizes are per-container heap estimates in bytes that are summed into perContainerOverHead.
   */
  static final long containerSizeLen = 32;

  static final long cachedContainerInfoSize = 32;
  static final long hashEntrySize = 40;

  static final long containerSizeCushion = 64;

  /**
   * 96 + 32 + 64 + 32 + 40 = 264 bytes per cached container.
   */
  static final long perContainerOverHead = containerLocLen + containerSizeLen +
          containerSizeCushion + cachedContainerInfoSize + hashEntrySize;

  /**
   * Divides the configured share of max heap by 264 bytes. Example: a 4 GiB heap at 10 percent
   * gives 4294967296 * 10 / 100 = 429496729 bytes, and 429496729 / 264 = 1626881 containers, with
   * both divisions truncating.
   */
  static long getCachedContainerCount(int cachePercent) {
    long heapSize = Runtime.getRuntime().maxMemory();
    long cacheSize = ((heapSize * cachePercent)/100);

    return (cacheSize/perContainerOverHead);
  }

  /**
   * Creates only the configuration and the three lock maps and logs the estimated capacity; the
   * table, topology, queue and updaters are wired later by init.
   */
  private ActiveContainersMap() {
    conf = CLDBConfigurationHolder.getInstance();
    int cachePercent = conf.CLDB_CONTAINERS_CACHE_PERCENT;
    long numContainersInCache = getCachedContainerCount(cachePercent);

    containerEvictionStarted = false;

    containersLock = new HashMapLocks();
    fillingStateContainerLocLocks = new HashMapLocks();
    fillingStateContainerSzLocks = new HashMapLocks();

    LOG.info("Caching a max of {} containers in cache", numContainersInCache);
  }

  /*
   ***************************************************************************
   * ActiveContainersMap is a singleton
   */
  private static ActiveContainersMap s_instance;

  /**
   * Creates the instance lazily under the class lock, so concurrent first callers all get the same
   * object.
   */
  public static synchronized ActiveContainersMap getInstance() {
    if (s_instance == null) {
      s_instance = new ActiveContainersMap();
    }

    return s_instance;
  }

  /**
   * Must run before any lookup or update, because those paths dereference tableStore, topology and
   * the updaters. A null zkClient selects the in-memory kvStore record; a non-null one routes the
   * kvStore record through ZooKeeper.
   */
  public synchronized void init(ZooKeeperClient zkClient) {
    tableStore = Table.getInstance();
    topology = Topology.getInstance();

    this.zkClient = zkClient;

    cntrCmdsQueue = ContainerCmdsQueue.getInstance();

    writeBackSizeUpdater = new WriteBackSizeUpdater(tableStore, 20);
    writeBackAtimeUpdater = new WriteBackAtimeUpdater(tableStore);
  }

  /*
   ***************************************************************************
   * Utility Methods that add to/lookup containers related map.
   */

  private boolean serializeObjectInfoMap(Integer cid, int idx, MessageLite obj) {
    // Serializes into a byte array of exactly getSerializedSize bytes and hands it to the native
    // cache. The native call's boolean is read as "eviction has begun". Any exception during
    // serialization or the put shuts the server down, with the container id in the message.
    try {
        int serSize = obj.getSerializedSize();
        byte[] data = new byte[serSize];

        CodedOutputStream cos = CodedOutputStream.newInstance(data);
        obj.writeTo(cos);

        boolean evictionStarted = false;
        if (idx == LocationInfo) {
          evictionStarted =
              CldbNative.putContainerInCache(cid, data, serSize, null, 0);
        } else {
          evictionStarted =
              CldbNative.putContainerInCache(cid, null, 0, data, serSize);
        }

        if ((containerEvictionStarted == false) &&
            (evictionStarted == true)) {
          containerEvictionStarted = true;
          LOG.info("Container cache eviction started." +
                   "This might lead to performance degradation");
        }
    } catch(Exception e) {
        CLDBServerHolder.getInstance()
          .getCLDB().shutdown("Cannot serialize protobuf for container " + cid, e);
    }

    return false;
  }

  /**
   * The cached location record is a reduced form produced by
   * RWContainerDB.reduceContainerInfoSize; getContainerInfo expands it again with
   * convertContainerInfo when reading.
   */
  private void putInContainersMap(Integer cid, ContainerInfo cInfo) {
    // cache a reduced form of the ContainerInfo
    ContainerInfo strippedContainerInfo = getRWContainerDBHandle()
        .reduceContainerInfoSize(cInfo, false, true, true);

    serializeObjectInfoMap(cid, LocationInfo, strippedContainerInfo);
  }

  /**
   * Wraps the first serSize bytes of data, or returns null when data is null.
   */
  private CodedInputStream getCodedInputStream(byte[] data, int serSize) {
    CodedInputStream cis = null;

    if (data != null) {
      cis = CodedInputStream.newInstance(data, 0, serSize);
    }

    return cis;
  }

  /**
   * Stores the ContainerMacros-reduced size record; on read, getContainerSizeInfoFromCache puts
   * the container id back with setCidInSizeInfo.
   */
  private void putContainerSizeInfo(Integer i, ContainerSizeInfo cInfo) {
    // cache a reduced form of the size info
    cInfo = ContainerMacros.reduceContainerSizeInfo(cInfo);

    serializeObjectInfoMap(i, SizeInfo, cInfo);
  }

  /**
   * Copies owned, shared, logical and chain sizes from the size record onto a copy of cinfo, and
   * copies numInumUsed and mtime only when the size record has them. If no size record is found,
   * the copy is returned unchanged.
   */
  public ContainerInfo populateContainerSize(ContainerInfo cinfo) {
    ContainerInfo.Builder newCInfo = ContainerInfo.newBuilder(cinfo);

    ContainerSizeInfo csinfo = containerSizeInfoLookup(cinfo.getContainerId());
    if (csinfo != null) {
      newCInfo.setOwnedSizeMB(csinfo.getOwnedSizeMB());
      newCInfo.setSharedSizeMB(csinfo.getSharedSizeMB());
      newCInfo.setLogicalSizeMB(csinfo.getLogicalSizeMB());
      newCInfo.setChainSizeMB(csinfo.getChainSizeMB());

      if (csinfo.hasNumInumUsed()) {
        newCInfo.setNumInumUsed(csinfo.getNumInumUsed());
      }
      if (csinfo.hasMtime()) {
        newCInfo.setMtime(csinfo.getMtime());
      }
    }

    return newCInfo.build();
  }

  /**
   * Copies the bytes out of the ByteString and passes them unparsed to the native merge for this
   * container id.
   */
  public void mergeStaticContainerInfo(int containerId,
      ByteString valueData) {
    int size = valueData.size();
    byte[] data = new byte[size];

    valueData.copyTo(data, 0);
    CldbNative.mergeStaticContainerInfo(containerId, data, size);
  }

  /**
   * Returns 1 for non-RW ids without caching anything. For RW ids it normalizes the record through
   * MutableContainerInfo.build(false) and caches it. Nothing is written to the database here.
   */
  public int addNewContainer(ContainerInfo cInfo) {
    int containerId = cInfo.getContainerId();

    if (Containers.isRWContainer(containerId) == false) {
      return 1;
    }

    MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
    cInfo = mCInfo.build(false);

    putInContainersMap(containerId, cInfo);

    return 0;
  }

  /**
   * Returns 22 for null. Non-RW ids are skipped and still return 0, so a zero status does not mean
   * anything was cached.
   */
  private int updateContainerCache(ContainerInfo cInfo) {
    if (cInfo == null) {
      return 22;
    }

    if (Containers.isRWContainer(cInfo.getContainerId())) {
      putInContainersMap(cInfo.getContainerId(), cInfo);
    }

    return 0;
  }

  /**
   * Returns 22 for a null record, and 0 for non-RW ids without caching. For RW ids the scanned
   * bytes go straight into the location half of the cache, without reduceContainerInfoSize, and
   * then transient replicas are invalidated. valueData must be non-null on the RW path.
   */
  public int cacheScannedContainer(ContainerInfo cInfo,
      ByteString valueData) {
    if (cInfo == null) {
      return 22;
    }

    int containerId = cInfo.getContainerId();

    if (Containers.isRWContainer(containerId)) {

      int size = valueData.size();
      byte[] data = new byte[size];

      valueData.copyTo(data, 0);

      boolean evictionStarted =
          CldbNative.putContainerInCache(containerId, data, size, null, 0);

      if ((containerEvictionStarted == false) &&
          (evictionStarted == true)) {
        containerEvictionStarted = true;
        LOG.info("Container cache eviction started." +
                 "This might lead to performance degradation");
      }

      /* Replicas of a scanned container may be in a transient state.
       * Send an invalidate command for every non-valid or resyncing
       * active replica and for all intermediate and unused replicas.
       */
      invalidateTransientContainerState(cInfo);
    }

    return 0;
  }

	private void invalidateTransientContainerState(ContainerInfo cInfo) {
		int cid = cInfo.getContainerId();
		for (Common.Server s : cInfo.getAServersList()) {
			if (isReplicaTransient(s)) {
				addInvalidateCommand(cid, s);
			}
		}
		for (Common.Server s : cInfo.getIServersList()) {
			addInvalidateCommand(cid, s);
		}
		for (Common.Server s : cInfo.getUServersList()) {
			addInvalidateCommand(cid, s);
		}
	}

	/**
	 * The command is built with the replica's storage pool id and a final argument of 0, and it is
	 * queued under that same storage pool id.
	 */
	private void addInvalidateCommand(int cid, Common.Server s) {
		String spid = s.getSpInfo().getSpId();
		FileServerCommand cmd = ContainerUtils.makeFileServerCommandInValidContainer(cid,
				spid, 0);
		cntrCmdsQueue.addFileServerWorkUnit(spid, cmd);
	}

	/**
	 * A replica counts as transient if its state is anything other than VALID, or if it is VALID
	 * with the resync flag set.
	 */
	private boolean isReplicaTransient(Common.Server s) {
		if (ReplicaState.VALID != s.getState()) return true;
		return s.getResync();
	}

  /**
   * A null record returns 0. The kvStore container returns 13 and is never deleted here. For RW
   * ids a database delete failure returns 1002 and leaves the cache entry in place. Any other id
   * shuts the server down.
   */
  public int removeContainer(ContainerInfo cInfo, boolean skipLogFlush) {
    if (cInfo == null) {
      return 0;
    }

    if (isKvStoreContainer(cInfo.getContainerId())) {
      return 13;
    }

    // Flush the size updates for this container
    writeBackSizeUpdater.flush(cInfo.getContainerId());

    if (Containers.isRWContainer(cInfo.getContainerId())) {
      // RW Container
      int status =
          RWContainerDB.getInstance().deleteContainer(cInfo, skipLogFlush);

      ActiveVolumeMap volMap = CLDBServerHolder.getInstance().getVolumeMap();
      // Runs before the delete status is checked, so the volume's container count is decremented
      // whether or not the database delete succeeded.
      volMap.decrNumContainers(cInfo.getVolumeId(), cInfo.getContainerType());

      if (status != 0) {
        LOG.warn("Unable to delete cid {} from database",
                 cInfo.getContainerId());
        return 1002;
      }

      if (Containers.isRWContainer(cInfo.getContainerId())) {
        // cleanup cache
        CldbNative.removeCachedContainer(cInfo.getContainerId());
      }
    } else {
      CLDBServerHolder.getInstance().getCLDB().shutdown(
          "removeContainer called on a snapshot cid",
          new Throwable("removeContainer called on a snapshot cid"));
    }

    return 0;
  }

  /*
   ***************************************************************************
   * Following methods are to perform container related information (ie
   * ContainerInfo/ContainersSizeInfo lookups
   */

  /**
   * Looks up a container and fills in the addresses of its servers.
   */
  public ContainerInfo containerLookup(int containerId) {
    // Gives the record with server addresses filled in but without the topology and label
    // violation flags.
    return internalContainerLookup(containerId, false);
  }

  public ContainerInfo containerLookupForAdminCommands(int containerId) {
    // Same as containerLookup, but also sets the topology and label violation flags when the
    // volume's properties are known.
    return internalContainerLookup(containerId, true);
  }

  /**
   * Returns null when no record exists. Otherwise it fills locations first, then adds violation
   * flags only when verbose is set.
   */
  private ContainerInfo internalContainerLookup(int containerId, boolean verbose) {

    ContainerInfo cInfo = containerLookupWithoutLocations(containerId);
    if (cInfo == null) {
      return null;
    }

    cInfo = populateLocations(cInfo);
    if (verbose == false) {
      return cInfo;
    }

    return populateVerboseInfo(cInfo);
  }

  /**
   * If the volume has no properties, the record is returned without either violation flag being
   * set.
   */
  private ContainerInfo populateVerboseInfo(ContainerInfo cInfo) {
    VolumeProperties volProps =
        ActiveVolumeMap.getInstance().getVolumeProperties(cInfo.getVolumeId());

    if (volProps == null) {
      return cInfo;
    }

    cInfo = ContainerInfo.newBuilder(cInfo).
            setIsTopologyViolated(isContainerViolatesTopology(cInfo, volProps)).
            setIsLabelViolated(isContainerViolatesLabel(cInfo, volProps)).
            build();

    return cInfo;
  }

  /**
   * Checks only active servers and stops at the first one whose node path is not a subtree of the
   * volume topology. Servers unknown to the topology are skipped, so they never count as
   * violations.
   */
  private boolean isContainerViolatesTopology(ContainerInfo cInfo,
      VolumeProperties volProps) {

    String volumeTopology = Volumes.getVolumeTopology(volProps);

    for (Common.Server server : cInfo.getAServersList()) {
      FileServer fs = topology.getFileServerFromId(server.getServerId());

      if (fs == null) {
        continue;
      }

      String containerTopology = fs.getPathToNode();
      if (Topology.isSubTreeOf(containerTopology, volumeTopology) == false) {

        if (LOG.isTraceEnabled()) {
          LOG.trace("{} Container ID: {} On Server ID: {} SP ID: {} " +
                    "with topology: {} violates the expected topology: {}",
                    ((cInfo.hasNameContainer() == true) ? "Name" : "Data"),
                    cInfo.getContainerId(), server.getServerId(),
                    server.getSpInfo().getSpId(), containerTopology,
                    volumeTopology);
        }

        return true;
      }
    }

    return false;
  }

  /**
   * The expected label comes from StorageLabelManager. A result of Integer.MAX_VALUE means there
   * is nothing to check, so the answer is false.
   */
  private boolean isContainerViolatesLabel(ContainerInfo cInfo,
      VolumeProperties volProps) {

    int expectedLabelId = StorageLabelManager.getInstance().getLabelId(
        volProps, cInfo.getContainerType());

    if (expectedLabelId == Integer.MAX_VALUE) {
      return false;
    }

    // Only active servers are checked. Servers with no spInfo, an unknown storage pool, or a pool
    // whose label matches are skipped, and the first mismatch returns true.
    for (Common.Server server : cInfo.getAServersList()) {
      if (server.hasSpInfo() == false) {
        continue;
      }

      StoragePool sp = StoragePoolManager.getInstance()
              .getStoragePool(server.getSpInfo().getSpId());

      if (sp == null || sp.getLabel() == expectedLabelId) {
        continue;
      }

      if (LOG.isTraceEnabled()) {
        LOG.trace("{} Container ID: {} On Server ID: {} SP ID: {} " +
                "with label: {} (ID: {}) violates " +
                "the expected label: {} (ID: {})",
            ((cInfo.hasNameContainer() == true) ? "Name" : "Data"),
            cInfo.getContainerId(), server.getServerId(),
            server.getSpInfo().getSpId(),
            StorageLabelManager.getInstance().getLabelName(sp.getLabel()),
            sp.getLabel(),
            StorageLabelManager.getInstance().getLabelName(expectedLabelId),
            expectedLabelId);
      }

      return true;
    }

    return false;
  }

  /**
   * The kvStore id goes to the field or ZooKeeper, and RW ids go to the cache or database. Any
   * other id, such as a snapshot container, returns null here.
   */
  public ContainerInfo containerLookupWithoutLocations(int containerId) {
    ContainerInfo cInfo = null;

    if (isKvStoreContainer(containerId)) {
      cInfo = getKvStoreContainerInfo();
    } else if (Containers.isRWContainer(containerId)) {
      cInfo = getContainerInformation(containerId);
    }

    return cInfo;
  }

  /**
   * getContainerInformation method is responsible for getting containerInfo
   * of RW containers, first from the cache and otherwise from the db.
   */
  private ContainerInfo getContainerInformation(int containerId) {

    /*
     * check the cache for the container locations.
     */
    ContainerInfo cInfo = getContainerInfo(containerId);

    // Double-checked fill: the cache hit path takes no lock. On a miss, concurrent readers of the
    // same id queue on the fill lock, and the first one loads from the database and caches. The
    // others then find the entry on the recheck and do not read the database again.
    if (cInfo == null) {

      // check if someone else is already reading this in
      // if yes wait for him to do it
      fillingStateContainerLocLocks.lock(containerId);
      try {

        // now that we have the lock, recheck the cache
        cInfo = getContainerInfo(containerId);

        // cache doesn't have this container. pull from db, cache,  and return
        if (cInfo == null) {
          // If the database has no record, nothing is cached and null is returned, so the next
          // lookup of this id reads the database again.
          cInfo = getRWContainerDBHandle().getContainerInfo(containerId);
          if (cInfo != null) {
            updateContainerCache(cInfo);
          }
        }
      } finally {
        fillingStateContainerLocLocks.unlock(containerId);
      }
    }

    return cInfo;
  }

  /**
   * Returns null when the native cache has no location bytes for this id.
   */
  private ContainerInfo getContainerInfo(int cid) {
    ContainerInfo cInfo = null;

    byte[] locationInfo = CldbNative.getContainerLocationInfo(cid);
    if (locationInfo == null) {
      return cInfo;
    }

    try {
      CodedInputStream cis = getCodedInputStream(locationInfo,
          locationInfo.length);
      if (cis == null) {
        return cInfo;
      }

      cInfo = ContainerInfo.parseFrom(cis);

    } catch (Throwable e) {
      String msg = "Failed to parse ContainerInfo for " + cid;
      LOG.error(msg);

      // If shutdown returns, cInfo is still null, so the conversion below is skipped and null is
      // returned.
      CLDBServerHolder.getInstance().getCLDB().shutdown(msg, e);
    }

    // convert the cached ContainerInfo before handing it out
    if (cInfo != null) {
      // Expands the reduced cached form back into a full record for this container id.
      cInfo = getRWContainerDBHandle().convertContainerInfo(cInfo, cid, true);
    }

    return cInfo;
  }

  /*
   ***************************************************************************
   * Following methods are to update container information in db and cache
   */

  private int addContainerSizeInfo(ContainerSizeInfo csInfo) {
    // Returns 22 for null. Non-RW ids are ignored and return 0.
    if (csInfo == null) {
      return 22;
    }

    if (Containers.isRWContainer(csInfo.getContainerId())) {
      putContainerSizeInfo(csInfo.getContainerId(), csInfo);
    }

    return 0;
  }

  /**
   * Caches already-serialized size bytes as they are, without ContainerMacros reduction. Returns
   * 22 for null bytes, and returns 0 for non-RW ids without caching.
   */
  public int addContainerSizeInfo(int cid, ByteString szData) {
    if (szData == null) {
      return 22;
    }

    if (Containers.isRWContainer(cid)) {

      int size = szData.size();
      byte[] data = new byte[size];

      szData.copyTo(data, 0);

      boolean evictionStated =
          CldbNative.putContainerInCache(cid, null, 0, data, size);

      if ((containerEvictionStarted == false) &&
          (evictionStated == true)) {
        containerEvictionStarted = true;
        LOG.info("Container cache eviction started." +
                 "This might lead to performance degradation");
      }
    }

    return 0;
  }

  /**
   * Builds a record with only the container id and the current time as mtime, so every size field
   * reads as its protobuf default. The record is cached only: it is not written to the database
   * and not queued for write-back. volId is not read.
   */
  public int addEmptyContainerSizeInfo(int volId, int containerId) {
    ContainerSizeInfo.Builder csInfo = ContainerSizeInfo.newBuilder()
      .setMtime(System.currentTimeMillis())
      .setContainerId(containerId);
    addContainerSizeInfo(csInfo.build());

    return 0;
  }

  /**
   * The kvStore id gets a made-up record with zero owned, shared and logical sizes. RW ids use the
   * cache or database, and every other id is read from SnapshotDB.
   */
  public ContainerSizeInfo containerSizeInfoLookup(int containerId) {
    ContainerSizeInfo csInfo = null;

    if (isKvStoreContainer(containerId)) {
      csInfo = ContainerSizeInfo.newBuilder()
        .setContainerId(containerId)
        .setOwnedSizeMB(0)
        .setSharedSizeMB(0)
        .setLogicalSizeMB(0).build();
    } else if (Containers.isRWContainer(containerId)) {
      csInfo = getContainerSzInfo(containerId);
    } else {
      csInfo = SnapshotDB.getInstance().getContainerSizeInfo(containerId);
    }

    return csInfo;
  }

  /**
   * getContainerSzInfo() method returns ContainerSizeInfo object of
   * containerId, first from the cache and otherwise from the db.
   */
  private ContainerSizeInfo getContainerSzInfo(int containerId) {
    // Uses the same double-checked fill pattern as getContainerInformation, with a separate lock
    // map for size records, so location and size fills for one id do not block each other.
    ContainerSizeInfo csInfo = getContainerSizeInfoFromCache(containerId);

    if (csInfo == null) {

      // check if someone else is already reading this in
      // if yes wait for him to do it
      fillingStateContainerSzLocks.lock(containerId);
      try {
        // now that we got the lock, recheck the sizeInfo
        csInfo = getContainerSizeInfoFromCache(containerId);

        // cache doesn't have this container, pull from db, cache, and return
        if (csInfo == null) {
          // flush any pending updates and then read
          writeBackSizeUpdater.flush(containerId);
          // This read happens after the flush so that it includes any queued write-back. Without
          // the flush, an older database value would be cached over a newer size that is still in
          // the queue.
          csInfo = getRWContainerDBHandle().getContainerSizeInfo(containerId);

          // put it in cache
          if (csInfo != null) {
            addContainerSizeInfo(csInfo);
          }
        }
      } finally {
        fillingStateContainerSzLocks.unlock(containerId);
      }
    }

    return csInfo;
  }

  /**
   * Returns null when the native cache holds no size bytes. A parse failure shuts the server down
   * and leaves the result null.
   */
  private ContainerSizeInfo getContainerSizeInfoFromCache(Integer cid) {
    ContainerSizeInfo cInfo = null;

    byte[] szInfo = CldbNative.getContainerSizeInfo(cid);
    if (szInfo == null) {
      return cInfo;
    }

    try {
      CodedInputStream cis = getCodedInputStream(szInfo, szInfo.length);
      if (cis == null) {
        return cInfo;
      }

      cInfo = ContainerSizeInfo.parseFrom(cis);

      /* Put cid back in the container size info */
      cInfo = ContainerMacros.setCidInSizeInfo(cInfo, cid);
    } catch (Throwable e) {
      String msg = "Failed to parse ContainerSizeInfo for " + cid;
      LOG.error(msg);

      CLDBServerHolder.getInstance().getCLDB().shutdown(msg, e);
    }

    return cInfo;
  }

  /*
   ***************************************************************************
   * Fills in the addresses, ports and topology of the servers holding a
   * container from the current file server properties.
   */

  public ContainerInfo populateLocations(ContainerInfo cInfo) {
    ContainerInfo.Builder newCInfo = ContainerInfo.newBuilder(cInfo);

    if (cInfo.hasMServer()) {
      FileServerProperties fsProps =
          topology.getFileServerProperties(cInfo.getMServer().getServerId());

      if (fsProps != null) {
        Common.Server server =
          Common.Server.newBuilder(cInfo.getMServer())
            .clearIps()
            .addAllIps(fsProps.getIpsList())
            .clearSecondaryPorts()
            .addAllSecondaryPorts(fsProps.getSecondaryPortsList())
            .clearExternalIPs()
            .addAllExternalIPs(fsProps.getExternalIpsList())
            .clearExternalPorts()
            .addAllExternalPorts(fsProps.getExternalPortsList())
            .setTopology(fsProps.getTopology())
            .clearRdmaPorts()
            .addAllRdmaPorts(fsProps.getRdmaPortsList())
            .build();
        newCInfo.clearMServer().setMServer(server);
      } else {
        newCInfo.setMServer(cInfo.getMServer());
      }
    }

    newCInfo.clearAServers();
    for (Common.Server server : cInfo.getAServersList()) {
      FileServerProperties fsProps =
          topology.getFileServerProperties(server.getServerId());

      if (fsProps != null) {
        Common.Server newServer =
            Common.Server.newBuilder(server)
              .clearIps()
              .addAllIps(fsProps.getIpsList())
              .clearSecondaryPorts()
              .addAllSecondaryPorts(fsProps.getSecondaryPortsList())
              .clearExternalIPs()
              .addAllExternalIPs(fsProps.getExternalIpsList())
              .clearExternalPorts()
              .addAllExternalPorts(fsProps.getExternalPortsList())
              .clearRdmaPorts()
              .addAllRdmaPorts(fsProps.getRdmaPortsList())
              .setTopology(fsProps.getTopology())
              .build();
        newCInfo.addAServers(newServer);
      } else {
        newCInfo.addAServers(server);
      }
    }

    newCInfo.clearIServers();
    for (Common.Server server : cInfo.getIServersList()) {
      FileServerProperties fsProps =
          topology.getFileServerProperties(server.getServerId());

      if (fsProps != null) {
        Common.Server newServer =
          Common.Server.newBuilder(server)
            .clearIps()
            .addAllIps(fsProps.getIpsList())
            .clearSecondaryPorts()
            .addAllSecondaryPorts(fsProps.getSecondaryPortsList())
            .clearExternalIPs()
            .addAllExternalIPs(fsProps.getExternalIpsList())
            .clearExternalPorts()
            .addAllExternalPorts(fsProps.getExternalPortsList())
            .clearRdmaPorts()
            .addAllRdmaPorts(fsProps.getRdmaPortsList())
            .build();
        newCInfo.addIServers(newServer);
      } else {
        newCInfo.addIServers(server);
      }
    }

    newCInfo.clearUServers();
    for (Common.Server server : cInfo.getUServersList()) {
      FileServerProperties fsProps =
          topology.getFileServerProperties(server.getServerId());

      if (fsProps != null) {
        Common.Server newServer =
            Common.Server.newBuilder(server)
              .clearIps()
              .addAllIps(fsProps.getIpsList())
              .clearSecondaryPorts()
              .addAllSecondaryPorts(fsProps.getSecondaryPortsList())
              .clearExternalIPs()
              .addAllExternalIPs(fsProps.getExternalIpsList())
              .clearExternalPorts()
              .addAllExternalPorts(fsProps.getExternalPortsList())
              .clearRdmaPorts()
              .addAllRdmaPorts(fsProps.getRdmaPortsList())
              .build();
        newCInfo.addUServers(newServer);
      } else {
        newCInfo.addUServers(server);
      }
    }

    ContainerInfo outCInfo = newCInfo.build();
    // Runs the duplicate-IP check on the rebuilt record; the record is returned whatever the check
    // finds.
    Util.isDuplicateIPinContainer(outCInfo);

    return outCInfo;
  }

  /*
   ***************************************************************************
   * Following methods perform updates on container 'location' information.
   */
  public int batchUpdateContainerInfos(List<ContainerInfo> cInfoList,
      List<String> spTableKeys,
      List<String> removeSpTableKeys, boolean skipLogFlush) throws Exception {
    // Counts container records plus keys to add and remove; cInfoList must be non-null but either
    // key list may be null. With zero operations in total, the store is not touched and 0 is
    // returned.
    int nKvOps = cInfoList.size();
    int status = 0;

    if (spTableKeys != null) {
      nKvOps += spTableKeys.size();
    }
    if (removeSpTableKeys != null) {
      nKvOps += removeSpTableKeys.size();
    }
    if (nKvOps == 0) {
      return 0;
    }

    status = tableStore.batchContainerUpdate(cInfoList, spTableKeys,
            removeSpTableKeys, skipLogFlush);
    // The cache is refreshed only after the whole batch succeeds. A non-zero status throws
    // KvStoreException and leaves every cached record as it was.
    if (status == 0) {
      for (ContainerInfo cInfo : cInfoList) {
        this.putInContainersMap(cInfo.getContainerId(), cInfo);
      }
      return status;
    }

    throw new KvStoreException(
        "batchUpdateContainerInfos : kvstore op returned error " + status);
  }

  /**
   * Returns 2 for null. The kvStore container bypasses the database and cache. For any other id
   * the cache is updated only when the database insert returns 0, so a failed insert leaves the
   * old cached record.
   */
  public int updateContainerLocationInfo(ContainerInfo cInfo) {
    int status = 0;

    if (cInfo == null) {
      return 2;
    }

    // Handle kvstore container
    if (isKvStoreContainer(cInfo.getContainerId())) {
      return setKvStoreContainerInfo(cInfo);
    }

    // first update db. only if this succeeds update cache
    status = getRWContainerDBHandle().insertContainerLocationInfo(cInfo);
    if (status == 0) {
      putInContainersMap(cInfo.getContainerId(), cInfo);
    }

    return status;
  }

  /**
   * Returns 2 for null, and the kvStore container is handled separately.
   */
  public int updateStaticContainerInfo(ContainerInfo cInfo) {
    int status = 0;

    if (cInfo == null) {
      return 2;
    }

    // Handle kvstore container
    if (isKvStoreContainer(cInfo.getContainerId())) {
      return setKvStoreContainerInfo(cInfo);
    }

    /**
     * If ContainerSizeReduction on disk is enabled, only the static part
     * of the split ContainerInfo is written to disk, while the full
     * ContainerInfo is cached.
     */
    ContainerInfo staticInfo = cInfo;
    // With on-disk reduction enabled, only element 0 of the split, the static part, is written.
    // With it disabled, the whole record is written.
    if (conf.getOnDiskContainerSizeReductionEnabled()) {
      ContainerInfo[] splitCInfo = Containers.splitContainerInfo(cInfo);
      staticInfo = splitCInfo[0];
    }

    // first update db. only if this succeeds update cache
    status = getRWContainerDBHandle().insertStaticContainerInfo(
        cInfo.getContainerId(), staticInfo);
    if (status == 0) {
      // Caches the full cInfo, not staticInfo, so the cache can hold more fields than the database
      // copy.
      putInContainersMap(cInfo.getContainerId(), cInfo);
    }


    return status;
  }

  /**
   * The lookup may load the old record from the database, and a missing record returns 2. If all
   * compared fields match, nothing is written. Otherwise the old record is copied, the new values
   * and mtime are set on it, the cache is updated first and then the record is queued, so readers
   * see the new size before the database does.
   */
  public int containerSizeUpdate(ContainerSizeInfoBuilder newSzB, long mtime) {
    int containerId = newSzB.getCid();

    ContainerSizeInfo oldSizeInfo = containerSizeInfoLookup(containerId);
    if (oldSizeInfo == null) {
      LOG.debug("ContainerSizeInfo not found : {}", containerId);
      return 2;
    }

    if (isContainerSzSame(newSzB, oldSizeInfo)) {
      return 0;
    }

    ContainerSizeInfo newSizeInfo =
        ContainerSizeInfo.newBuilder(oldSizeInfo)
            .setOwnedSizeMB(newSzB.getContainerOwnedSizeMB())
            .setSharedSizeMB(newSzB.getContainerSharedSizeMB())
            .setLogicalSizeMB(newSzB.getContainerLogicalSizeMB())
            .setChainSizeMB(newSzB.getContainerChainSizeMB())
            .setMtime(mtime)
            .setNumInumUsed(newSzB.getNumInumUsed())
            .setSnapshotsOwnedSize(newSzB.getSnapshotsOwnedSize())
            .setChainDataSizeMB(newSzB.getChainDataSizeMB())
            .setChainOffloadedSizeMB(newSzB.getChainOffloadedSizeMB())
            .setChainPurgedSizeMB(newSzB.getChainPurgedSizeMB())
            .setNumFile(newSzB.getNumFile())
            .setNumDir(newSzB.getNumDir())
            .setNumFidMap(newSzB.getNumFidMap())
            .setNumTable(newSzB.getNumTable())
            .setNumS3Bucket(newSzB.getNumS3Bucket())
            .build();

    // update container in cache ..
    addContainerSizeInfo(newSizeInfo);

    // queue the new size info for write back
    writeBackSizeUpdater.enqueue(newSizeInfo);

    return 0;
  }

  /**
   * Compares thirteen sizes and counters plus snapshotsOwnedSize; mtime is not compared, so a
   * report that differs only in time is dropped. If the old record has no snapshotsOwnedSize, the
   * result is always false. Example: old and new both report 100 MB owned, but old lacks that
   * field, so the update goes through and sets it.
   */
  private boolean isContainerSzSame(ContainerSizeInfoBuilder newSzB,
      ContainerSizeInfo oldSizeInfo) {
    if ((oldSizeInfo.getOwnedSizeMB() == newSzB.getContainerOwnedSizeMB()) &&
        (oldSizeInfo.getSharedSizeMB() == newSzB.getContainerSharedSizeMB()) &&
        (oldSizeInfo.getLogicalSizeMB() ==
         newSzB.getContainerLogicalSizeMB()) &&
        (oldSizeInfo.getChainSizeMB() == newSzB.getContainerChainSizeMB()) &&
        (oldSizeInfo.getNumInumUsed() == newSzB.getNumInumUsed()) &&
        (oldSizeInfo.getChainDataSizeMB() == newSzB.getChainDataSizeMB()) &&
        (oldSizeInfo.getChainOffloadedSizeMB() == newSzB.getChainOffloadedSizeMB()) &&
        (oldSizeInfo.getChainPurgedSizeMB() == newSzB.getChainPurgedSizeMB()) &&
        (oldSizeInfo.getNumFile() == newSzB.getNumFile()) &&
        (oldSizeInfo.getNumDir() == newSzB.getNumDir()) &&
        (oldSizeInfo.getNumFidMap() == newSzB.getNumFidMap()) &&
        (oldSizeInfo.getNumTable() == newSzB.getNumTable()) &&
        (oldSizeInfo.getNumS3Bucket() == newSzB.getNumS3Bucket()) &&
        (oldSizeInfo.hasSnapshotsOwnedSize()) &&
        (oldSizeInfo.getSnapshotsOwnedSize() ==
         newSzB.getSnapshotsOwnedSize())) {
      return true;

    }
    return false;
  }

  /**
   * Only queues the volume id; the updater does the deferred write.
   */
  public void volumeAtimeUpdate(int volumeId) {
    // Enqueue the volume id for an atime update.
    writeBackAtimeUpdater.enqueueAtimeUpdate(volumeId);
  }

  /**
   * Adds storage pool ids from active, intermediate and unused servers, but not the master, and
   * only where spInfo and spId are both set. A null record is a no-op, and the set removes
   * duplicates.
   */
  public static void addContainerSpsToSet(ContainerInfo cInfo, Set<String> spSet) {
    if (cInfo == null) return;
    for (Common.Server s : cInfo.getAServersList()) {
      if (s.hasSpInfo() && s.getSpInfo().hasSpId())
        spSet.add(s.getSpInfo().getSpId());
    }
    for (Common.Server s : cInfo.getIServersList()) {
      if (s.hasSpInfo() && s.getSpInfo().hasSpId())
        spSet.add(s.getSpInfo().getSpId());
    }
    for (Common.Server s : cInfo.getUServersList()) {
      if (s.hasSpInfo() && s.getSpInfo().hasSpId())
        spSet.add(s.getSpInfo().getSpId());
    }
  }

  /**
   * Queues a volume-level update on the size write-back updater.
   */
  public void volumeMaxSizeUpdate(int volumeId) {
    writeBackSizeUpdater.enqueueVolumeUpdate(volumeId);
  }

  /**
   * Writes through the table store together with the unused servers. The cache is refreshed only
   * when status is 0, and non-RW ids are left uncached.
   */
  public int updateContainerLocationInfo(ContainerInfo newCInfo,
      List<Common.Server> unUsedServers) {
    if (isKvStoreContainer(newCInfo.getContainerId())) {
      return setKvStoreContainerInfo(newCInfo);
    }

    int status = tableStore.updateContainerLocationInfo(newCInfo, unUsedServers);

    if (status == 0) {
      updateContainerCache(newCInfo);
    }

    return status;
  }

  /*
   ***************************************************************************
   * KvStore container specific
   *
   * When a zookeeper client is set, the kvStore container info is kept on
   * zookeeper instead of in the container cache.
   */
  public static boolean isKvStoreContainer(int containerId) {
    // Matches only the single configured kvStore container id, read from the configuration holder
    // on every call.
    return (containerId == CLDBConfigurationHolder.getInstance().getKvStoreCID());
  }

  /**
   * Does nothing when ZooKeeper holds the record or a record already exists. Otherwise it builds
   * the initial in-memory record: a STAR-replicated name container with no master server.
   */
  public synchronized void createKvStoreContainer() {
    if ((zkClient != null) || (kvStoreCInfo != null)) {
      return;
    }

    kvStoreCInfo = ContainerInfo.newBuilder()
        .setLatestEpoch(3)
        .setContainerId(conf.getKvStoreCID())
        .setVolumeId(conf.getKvStoreVID())
        .setType(ContainerReplType.STAR)
        .setChainSeqNumber(3L)
        .setNameContainer(true)
        .clearMServer()
        .build();
  }

  /**
   * Reads the field when there is no ZooKeeper client; otherwise each call asks ZooKeeper, so
   * results are not held in this object.
   */
  ContainerInfo getKvStoreContainerInfo() {
    if (zkClient == null) {
      return kvStoreCInfo;
    } else {
      return zkClient.getKvStoreContainerInfo();
    }
  }

  /**
   * Always true without a ZooKeeper client. With one, it is false until ZooKeeper holds a kvStore
   * record that it does not report as empty.
   */
  boolean isClusterInitialized() {
    if (zkClient == null) {
      return true;
    } else {
      ContainerInfo kvStoreCInfo = zkClient.getKvStoreContainerInfo();
      if (kvStoreCInfo == null) {
        return false;
      } else {
        return !zkClient.isEmptyKvStoreContainer(kvStoreCInfo);
      }
    }
  }

  /**
   * Returns the server unchanged when its file server is unknown or is the primary instance.
   * Otherwise it returns a copy tagged with that instance's pliId.
   */
  private Common.Server addPliIdToServer(Common.Server s) {
    FileServer fs =  topology.getFileServerFromId(s.getServerId());
    if (fs == null) {
      return s;
    }

    if (fs.isPrimaryInstance()) {
      return s;
    }

    return Common.Server.newBuilder(s).setPliId(fs.getPliId())
        .build();
  }

  /**
   * Forces the name-container flag to true and defaults the type to NameSpaceContainer when unset.
   * It then tags servers in every list, including the master, with pliIds before storing.
   */
  private int setKvStoreContainerInfo(ContainerInfo newCInfo) {
    ContainerInfo.Builder cB = ContainerInfo.newBuilder(newCInfo);

    if (newCInfo.getNameContainer() == false) {
      cB.setNameContainer(true);
    }

    if (newCInfo.hasContainerType() == false) {
      cB.setContainerType(ContainerType.NameSpaceContainer);
    }

    if (newCInfo.hasMServer()) {
      cB.clearMServer();
      cB.setMServer(addPliIdToServer(newCInfo.getMServer()));
    }

    cB.clearAServers();
    for (Common.Server s : newCInfo.getAServersList()) {
      cB.addAServers(addPliIdToServer(s));
    }

    cB.clearIServers();
    for (Common.Server s : newCInfo.getIServersList()) {
      cB.addIServers(addPliIdToServer(s));
    }

    cB.clearUServers();
    for (Common.Server s : newCInfo.getUServersList()) {
      cB.addUServers(addPliIdToServer(s));
    }

    ContainerInfo cInfo = cB.build();

    if (zkClient == null) {
      kvStoreCInfo = cInfo;
      LOG.info("UpdateKvStoreContainerInfo {}",
          Util.printContainerInfoWithServerId(cInfo));
      return 0;
    } else {
      // Returns 0 when ZooKeeper accepts the record and 1 otherwise, while the in-memory path
      // above always returns 0.
      return zkClient.setKvStoreContainerInfo(cInfo) ? 0 : 1;
    }
  }

  /**
   * Obtains the actual size of Container in MB.
   * This function, gives "-1" if the container info size couldn't be
   * obtained.
   *
   */
   public int getContainerSize(int cid) {
    // Stays -1 when no size record exists. Otherwise the value comes from
    // Util.getContainerActualSize on the record.
    int containerSize = -1;

    ContainerSizeInfo csinfo =  containerSizeInfoLookup(cid);
    if (csinfo == null) {
      return containerSize;
    }

    containerSize = Util.getContainerActualSize(csinfo);
    return containerSize;
  }

  public int removeRWContainer(int cid) {
    int status = 0;

    // The container lock is held across both the lookup and the removal, so other holders of this
    // id's lock cannot interleave between them. A missing container returns 0, and removal is
    // called with skipLogFlush set to true.
    lockContainer(cid);
    try {
      ContainerInfo cInfo = containerLookup(cid);
      if (cInfo == null) {
        return 0;
      }

      status = removeContainer(cInfo, true);
      if (status != 0) {
        LOG.debug("[Unable to Remove Container]  cid: {} status: {}",
                cInfo.getContainerId(), status);
      }
    } finally {
      unlockContainer(cid);
    }

    return status;
  }

  /**
   * Blocks until this id's lock is free and must be paired with unlockContainer, typically in a
   * finally block. This lock map is separate from the two fill-lock maps, so holding it does not
   * block cache fills.
   */
  public void lockContainer(int containerId) {
    containersLock.lock(containerId);
    if(LOG.isTraceEnabled()) {
      LOG.trace("acquired lock for container {}", containerId);
    }
  }

  public void unlockContainer(int containerId) {
    containersLock.unlock(containerId);
    if(LOG.isTraceEnabled()) {
      LOG.trace("released lock for container {}", containerId);
    }
  }

  /**
   * Returns false at once instead of waiting when the lock for this id cannot be taken; only a
   * true result must be matched by unlockContainer.
   */
  public boolean tryLockContainer(final int containerId) {
    boolean retval = containersLock.tryLock(containerId);
    if (retval && LOG.isTraceEnabled()) {
      LOG.trace("acquired lock for container {}", containerId);
    }
    return retval;
  }

  private RWContainerDB getRWContainerDBHandle() {
    return RWContainerDB.getInstance();
  }
}

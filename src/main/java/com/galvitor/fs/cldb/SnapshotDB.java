/*
 * Keeps the snapshot catalogue and splits container-level snapshot work between two snapshot
 * databases, an old one and a lite one, by snapshot id. Ids below firstSnapshotIdLite go to the
 * old database and ids at or above it go to the lite one. Until the lite feature records that
 * boundary in the metadata table, the boundary stays at Integer.MAX_VALUE, so every id routes to
 * the old database. Its own key-value tables hold one info row per snapshot plus two indexes from
 * a volume to its snapshots, by id and by name, and these back listing, lookup and removal.
 * initTables must run before createAndOpenTables, and that before initSnapshotIdSeed, since each
 * step uses the stores or tables made by the one before.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfiguration.CLDBMode;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSizeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportRequest.SnapshotContainer;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateAllocCidsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateAllocCidsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotTableId;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.table.TableUtils;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cli.proto.CLIProto.Filter;
import com.galvitor.fs.proto.Common.FSKeyType;
import com.galvitor.fs.proto.Common.GuidMsg;
import com.galvitor.fs.proto.Common.MapRClusterDefaults;
import com.galvitor.fs.proto.Common.Server;
import com.galvitor.fs.proto.Fileserver.KvMsg;
import com.galvitor.fs.proto.Fileserver.KvStoreMultiopResponse;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process-wide singleton that implements both interfaces. Per-snapshot calls go through the id
 * boundary check, while calls keyed only by a snapcid ask the old database first and then the lite
 * one.
 */
public class SnapshotDB implements SnapshotDBInterface, SnapshotInfoInterface {

	private static final Logger LOG = LogManager.getLogger(SnapshotDB.class);

	/**
	 * Lowest seed the id counter may start from; initSnapshotIdSeed raises a null seed to at least
	 * this value.
	 */
	private final int minSnapshotId;
	/**
	 * Key in the metadata table whose value is the first lite snapshot id, stored as a decimal
	 * string.
	 */
	private static final String FIRST_SNAPSHOTID_LITE_KEY = "firstSnapshotIdLite";
	private final CLDBConfiguration conf;

	private final Table tableStore = Table.getInstance();

	// volumeId to snapshotName mapping
	private KvStore<String> volIdToSnapNameRelation;
	// volumeId/snapId to snapId relation
	private KvStore<Long> volIdToSnapIdRelation;
	// snapshot specific information
	private KvStore<Integer> snapshotInfoTable;
	// all metadata information concerning the snapshotDB
	private KvStore<String> metadata;

	private static SnapshotDB s_instance = null;

	private final ActiveVolumeMap volumeMap;
	/**
	 * Cache of snapshot id to read-write volume id. It is filled on successful create and on
	 * lookup, and emptied on successful info deletion; a ConcurrentHashMap because these paths are
	 * not synchronized.
	 */
	private final Map<Integer, Integer> snapIdToVolId;
	/**
	 * Highest field number in SnapshotInfoFields; snapshotList(int) sets column bits 0 through
	 * this value inclusive so that every field is selected.
	 */
	private int maxSnapFieldInfo;

	// Variables representing each version of the snapshotDB
	private final AtomicInteger curSnapshotId;
	/**
	 * Boundary between the two databases; starts at Integer.MAX_VALUE so that every comparison
	 * snapshotId < boundary picks the old database until the boundary is set or loaded.
	 */
	private AtomicInteger firstSnapshotIdLite;
	private SnapshotDBInterface snapshotDBOld;
	private SnapshotDBInterface snapshotDBLite;
	private final SnapcidAllocator snapcidAllocator;

	private final CLDBMetrics cldbMetrics;

	/**
	 * Lazily creates the instance under the class lock, so concurrent first callers get the same
	 * object.
	 */
	public static synchronized SnapshotDB getInstance() {
		if (s_instance == null) {
			s_instance = new SnapshotDB();
		}
		return s_instance;
	}

	private SnapshotDB() {
		conf = CLDBConfigurationHolder.getInstance();
		volumeMap = ActiveVolumeMap.getInstance();
		minSnapshotId = MapRClusterDefaults.getDefaultInstance().getSnapshotMin();
		snapIdToVolId = new ConcurrentHashMap<Integer, Integer>();

		snapshotDBOld = SnapshotDatabase.getInstance();
		snapshotDBLite = SnapshotDBLite.getInstance();
		setMaxSnapFieldInfo();

		curSnapshotId = new AtomicInteger();
		curSnapshotId.set(minSnapshotId);

		firstSnapshotIdLite = new AtomicInteger(Integer.MAX_VALUE);

		snapcidAllocator = SnapcidAllocator.getInstance();
		cldbMetrics = CLDBMetricsHolder.getInstance();
	}

	/**
	 * Scans every enum constant rather than trusting declaration order, so the maximum is correct
	 * even if numbers are not ascending.
	 */
	private void setMaxSnapFieldInfo() {
		SnapshotInfoFields[] values = SnapshotInfoFields.values();
		maxSnapFieldInfo = 0;
		for (SnapshotInfoFields value : values) {
			if (value.getNumber() > maxSnapFieldInfo) {
				maxSnapFieldInfo = value.getNumber();
			}
		}
	}

	@Override
	public void initTables(KvStoreClient kvClnt, CredentialsMsg cldbCredentials, int numStripeTables) {
		// Only the KvStore handles are built here; the backing tables are bound later in
		// createAndOpenTables, which relies on these fields being non-null.
		snapshotInfoTable = new KvStore<>(kvClnt, cldbCredentials);
		volIdToSnapNameRelation = new KvStore<>(kvClnt, cldbCredentials);
		volIdToSnapIdRelation = new KvStore<>(kvClnt, cldbCredentials);

		snapshotDBOld.initTables(kvClnt, cldbCredentials, numStripeTables);
		snapshotDBLite.initTables(kvClnt, cldbCredentials, numStripeTables);

		metadata = new KvStore<>(kvClnt, cldbCredentials);
	}

	@Override
	public void createAndOpenTables(boolean create, int numStripeTables) throws Exception {
		createAndOpenTable("volumeSnapshotMapTable", volIdToSnapIdRelation, FSKeyType.LongKey.getNumber(), create);
		createAndOpenTable("snapshotVolNameTable", volIdToSnapNameRelation, FSKeyType.VarKey.getNumber(),
				create);
		createAndOpenTable("snapshotInfoTable", snapshotInfoTable, FSKeyType.UintKey.getNumber(), create);
		snapshotDBOld.createAndOpenTables(create, numStripeTables);
		snapshotDBLite.createAndOpenTables(create, numStripeTables);

		createAndOpenTable("snapshotMetadataTable", metadata, FSKeyType.VarKey.getNumber(), create);
	}

	private void createAndOpenTable(String tableName, KvStore<?> table, int keyType, boolean create) throws Exception {
		tableStore.createAndOpenTableBasedOnRole(tableName, table, keyType, create);
	}

	/**
	 * With a null seed the counter restarts from the largest known id. For example, if the info
	 * table's highest key is 120, cldbMinSnapId is 100 and minSnapshotId is smaller, the seed is
	 * 120 and the next new id is 121. When the lite feature is on, the stored lite boundary is
	 * reloaded as well.
	 */
	@Override
	public synchronized void initSnapshotIdSeed(Integer seed) {
		if (seed == null) {
			seed = Math.max(minSnapshotId, getMaxSnapshotId());
		}
		curSnapshotId.set(seed);
		LOG.info("Initialized the snapshotId seed to {}", curSnapshotId.get());

		if(isDBLiteSupportEnabled()){
			initFirstSnapshotIdLite();
		}
	}

	/**
	 * The maximum of the table's highest key and the configured minimum, so a fresh table still
	 * yields at least cldbMinSnapId.
	 */
	private int getMaxSnapshotId() {
		return Math.max(tableStore.getMaxIdFromTable(snapshotInfoTable),
				conf.cldbMinSnapId());
	}

	@Override
	public int getCurrentSnapshotId() {
		return curSnapshotId.get();
	}

	@Override
	public synchronized int getNewSnapshotId() {
		return curSnapshotId.incrementAndGet();
	}

	@Override
	public int getMaxSnapcid() {
		// Once lite is on, snapcids may live in either database, so the larger of the two maxima
		// is taken to stay above every allocated snapcid.
		if(isDBLiteSupportEnabled()) {
			LOG.info("[getMaxSnapcid] Returning the maximum value of the old and new snapshot databases");
			return Math.max(snapshotDBLite.getMaxSnapcid(), snapshotDBOld.getMaxSnapcid());
		}
		LOG.info("[getMaxSnapcid] Returning the maximum value from the old snapshot database");
		return snapshotDBOld.getMaxSnapcid();
	}

	@Override
	public List<ContainerInfo> getContainerInfoOfAllSnapshots() {
		List<ContainerInfo> snapcids = new ArrayList<>();
		final List<ContainerInfo> oldSnapcids = snapshotDBOld.getContainerInfoOfAllSnapshots();
		if (oldSnapcids != null) {
			snapcids.addAll(oldSnapcids);				
		}
		
		if (isDBLiteSupportEnabled()) {			
			final List<ContainerInfo> newSnapcids = snapshotDBLite.getContainerInfoOfAllSnapshots();
			if (newSnapcids != null) {
				snapcids.addAll(newSnapcids);	
			}			
		}
		return snapcids;
	}

	@Override
	public ContainerInfo getContainerInfoWithLocations(int snapCid) {
		ContainerInfo cInfo = snapshotDBOld.getContainerInfoWithLocations(snapCid);
		if (cInfo == null) {
			cInfo = snapshotDBLite.getContainerInfoWithLocations(snapCid);
		}

		return cInfo;
	}

	@Override
	public boolean getNSnapshotContainers(int snapshotId, int startCid, final List<ContainerInfo> cInfos,
			int numSnapshots) throws Exception {

		// Example of the routing used by every per-snapshot method here: with the boundary at 501,
		// snapshot 500 goes to the old database and 501 to the lite one.
		return (snapshotId < getFirstSnapshotIdLite()) ?
			snapshotDBOld.getNSnapshotContainers(snapshotId, startCid, cInfos, numSnapshots) :
			snapshotDBLite.getNSnapshotContainers(snapshotId, startCid, cInfos, numSnapshots);
	}

	@Override
	public List<Integer> getSnapcidsList(Integer snapshotId) {
		return (snapshotId < getFirstSnapshotIdLite()) ?
			snapshotDBOld.getSnapcidsList(snapshotId) :
			snapshotDBLite.getSnapcidsList(snapshotId);
	}

	@Override
	public int initializeNewSnapshot(SnapshotInfo sInfo, ContainerInfo rwCInfo, GuidMsg creatorVolumeUuid,
			VolumeProperties volProps) {

		// The volume cache is filled only when the chosen database reports status 0, so failed
		// creates leave no cached mapping.
		int status = (sInfo.getSnapshotId() < getFirstSnapshotIdLite()) ?
				snapshotDBOld.initializeNewSnapshot(sInfo, rwCInfo, creatorVolumeUuid, volProps) :
				snapshotDBLite.initializeNewSnapshot(sInfo, rwCInfo, creatorVolumeUuid, volProps);

		if (status == 0) {
			snapIdToVolId.put(sInfo.getSnapshotId(), sInfo.getRwVolumeId());
		}
		return status;
	}

	@Override
	public void removeInvalidSnapContainers(int snapId, List<Integer> snapCidList, String spid, Server server) {
		if (snapId < getFirstSnapshotIdLite()) {
			snapshotDBOld.removeInvalidSnapContainers(snapId, snapCidList, spid, server);
		}
		else {
			snapshotDBLite.removeInvalidSnapContainers(snapId, snapCidList, spid, server);
		}
	}

	@Override
	public int deleteAllSnapcids(Integer snapshotId) {
		return (snapshotId < getFirstSnapshotIdLite()) ?
					snapshotDBOld.deleteAllSnapcids(snapshotId) :
					snapshotDBLite.deleteAllSnapcids(snapshotId);
	}

	@Override
	public ContainerInfo snapshotContainerLookup(int snapCid) {
		ContainerInfo cInfo = snapshotDBOld.snapshotContainerLookup(snapCid);
		if (cInfo == null) {
			cInfo = snapshotDBLite.snapshotContainerLookup(snapCid);
		}

		return cInfo;
	}

	@Override
	public int allocateCids(SnapshotCreateAllocCidsRequest req, SnapshotCreateAllocCidsResponse.Builder resp,
			VolumeProperties volProps) throws Exception {
		return (req.getSnapId() < getFirstSnapshotIdLite()) ?
				snapshotDBOld.allocateCids(req, resp, volProps) :
				snapshotDBLite.allocateCids(req, resp, volProps);
	}

	@Override
	public ContainerSizeInfo getContainerSizeInfo(int snapCid) {
		return snapshotDBOld.getContainerSizeInfo(snapCid);
	}

	@Override
	public SnapshotInfo updateContainerSize(int snapCid, int ownedSizeMB, int sharedSizeMB, SnapshotInfo snapInfo) {
		return snapshotDBOld.updateContainerSize(snapCid, ownedSizeMB, sharedSizeMB, snapInfo);
	}

	@Override
	public SnapshotInfo updateContainersSize(SnapshotInfo snapInfo,
			List<SnapshotContainer> containersList) {

		return (snapInfo.getSnapshotId() < getFirstSnapshotIdLite()) ?
				snapshotDBOld.updateContainersSize(snapInfo, containersList) :
				snapshotDBLite.updateContainersSize(snapInfo, containersList);
	}

	/**
	 * Only queues the insert on the caller's operation; nothing is written until that operation is
	 * applied, which lets snapshotRemove combine it with other changes.
	 */
	public void insertSnapshotInfo(Operation op, SnapshotInfo sInfo) {
		op.insert(snapshotInfoTable, sInfo.getSnapshotId(), sInfo, false);
	}

	@Override
	public int insertSnapshotInfo(SnapshotInfo sInfo) {
		// Standalone form: builds a one-step operation, applies it and returns its status, logging
		// any non-zero result.
		final Operation op = new Operation(kvClient(), cldbCredentials());
		insertSnapshotInfo(op, sInfo);
		final int status = op.apply();
		if (status != 0) {
			LOG.error("[SnapshotInfo Insertion Failure] snapId: {} Status: {}", sInfo.getSnapshotId(), status);
		}
		return status;
	}

	@Override
	public int deleteSnapshotInfo(final SnapshotInfo sInfo) {
		// Before the row goes away, with lite enabled, the next snapshot of the same volume is
		// asked to update its size, given this snapshot's owned size; nothing is requested when
		// this is the volume's newest snapshot.
		if(isDBLiteSupportEnabled()) {
			Integer nextSnapshotId = getNextSnapshotId(sInfo.getRwVolumeId(), sInfo.getSnapshotId());
			if(nextSnapshotId != null) {
				SnapshotSizeProcessor.getInstance().requestSnapshotSizeUpdate(nextSnapshotId,
																			  sInfo.getRwVolumeId(),
																			  sInfo.getSnapshotOwnedSizeMB(),
																			  conf.getFirstSnapshotSizeUpdateDelay(),
																			  4);
			}
		}

		final Operation op = new Operation(kvClient(), cldbCredentials()) {
			{
				delete(snapshotInfoTable, sInfo.getSnapshotId());
			}
		};

		final int status = op.apply();

		// The cache entry and the scheduling policy's deletion time change only after the delete
		// is applied with status 0.
		if (status == 0) {
			snapIdToVolId.remove(sInfo.getSnapshotId());
			updateSnapshotDeletionTime(sInfo.getRwVolumeId());
		}
		return status;
	}

	@Override
	public List<SnapshotInfo> getAllSnapshotInfoValues() {
		List<SnapshotInfo> snapshots = new ArrayList<>();
		// Full scan of the info table from key 0. Rows that fail to parse are logged and skipped,
		// so one bad row does not stop the listing.
		Scanner scanner = snapshotInfoTable.getScanner(Integer.valueOf(0), false);
		KvMsg msg = null;
		while ((msg = scanner.next()) != null) {
			try {
				SnapshotInfo sInfo = SnapshotInfo.parseFrom(msg.getValue());
				if (sInfo == null) {
					continue;
				}
				snapshots.add(sInfo);
			} catch (InvalidProtocolBufferException e) {
				LOG.warn("[InvalidProtocolBufferException] Error parsing SnapShotInfo");
			}
		}
		scanner.close();
		return snapshots;
	}

	/**
	 * Returns ids of snapshots whose info row has deleteInProg set, in table scan order;
	 * unparsable rows are skipped.
	 */
	public List<Integer> getSnapshotsToPurge() {
		List<Integer> purgeList = new ArrayList<Integer>();
		Scanner scan = snapshotInfoTable.getScanner(Integer.valueOf(0), false);
		KvMsg msg = null;
		SnapshotInfo sInfo = null;

		while ((msg = scan.next()) != null) {
			try {
				sInfo = SnapshotInfo.parseFrom(msg.getValue());
				if (sInfo == null) {
					continue;
				}

				if (sInfo.getDeleteInProg()) {
					purgeList.add(sInfo.getSnapshotId());
				}
			} catch (InvalidProtocolBufferException e) {
				LOG.warn("InvalidProtocolBufferException while scanning snapshots");
			}
		}

		scan.close();
		return purgeList;
	}

	@Override
	public SnapshotInfo getSnapshotInfo(int snapshotId, boolean ignoreMarkedForDelete) {
		SnapshotInfo snapshotInfo = null;
		try {
			byte[] data = snapshotInfoTable.lookup(snapshotId);
			if (data == null) {
				LOG.debug("Unable to find SnapshotInfo for snapId {}", snapshotId);
				return null;
			}

			snapshotInfo = SnapshotInfo.parseFrom(data);
			if (ignoreMarkedForDelete && snapshotInfo.getDeleteInProg()) {
				LOG.debug("Ignoring snapId {} marked for deletion", snapshotId);
				return null;
			}

			LOG.trace("Table : Lookup Snapshot {} {}", snapshotInfo.getRwVolumeId(), snapshotInfo.getSnapshotName());
			return snapshotInfo;
		} catch (InvalidProtocolBufferException e) {
			LOG.warn("InvalidProtocolBufferException while getting SnapshotInfo for snapId {}", snapshotId);
		}
		return null;
	}

	@Override
	public SnapshotInfo getSnapshotInfo(int volumeId, String snapshotName) {
		int snapId = -1;
		try {
			byte[] data = volIdToSnapNameRelation.lookup(TableUtils.getVolIdSnapshotNameKey(volumeId, snapshotName));
			if (data == null) {
				LOG.debug("[Null value in volIdToSnapName Table] voId: {} snapName:{}", volumeId, snapshotName);
				return null;
			}
			snapId = SnapshotTableId.parseFrom(data).getSnapshotId();
		} catch (InvalidProtocolBufferException e) {
			LOG.warn("[InvalidProtocolBufferException in snapshotookup] volId: {} snapName: {}", volumeId,
					snapshotName);
			return null;
		}

		return getSnapshotInfo(snapId, true);
	}

	@Override
	public Integer getVolumeIdFromSnapId(Integer snapshotId) {
		Integer volid = snapIdToVolId.get(snapshotId);
		if (volid != null) {
			return volid;
		}

		// Cache miss falls back to the info row, including ones marked for deletion, and caches
		// the answer; null only when no row exists or it cannot be parsed.
		SnapshotInfo sInfo = getSnapshotInfo(snapshotId, false);
		if (sInfo == null) {
			return null;
		}
		snapIdToVolId.put(snapshotId, sInfo.getRwVolumeId());
		return sInfo.getRwVolumeId();
	}

	@Override
	public List<SnapshotInfo> snapshotList(int volumeId) {
		List<SnapshotInfo> result = null;
		BitSet columns = new BitSet() {
			{
				set(0, maxSnapFieldInfo + 1);
			}
		};

		try {
			// Delegates with an empty filter list, so InvalidFilterException is not expected; on
			// it the method returns null.
			result = snapshotList(Arrays.asList(volumeId), columns, new ArrayList<Filter>());
		} catch (InvalidFilterException e) {
			// should never happen as filter is empty
			LOG.warn("snapshotList: Got exception even when filters are empty");
		}
		return result;
	}

	@Override
	public List<SnapshotInfo> snapshotList(BitSet columns, List<Filter> filterList) throws InvalidFilterException {
		List<SnapshotInfo> snapshots = new ArrayList<>();
		int snapshotIdMin = 0;
		Scanner snapshotInfos = snapshotInfoTable.getScanner(Integer.valueOf(snapshotIdMin), false);
		try {

			HashMap<Integer, SnapshotInfo> sInfos = new HashMap<>();
			HashMap<Integer, Long> totalSizes = new HashMap<>();

			KvMsg msg = null;
			while ((msg = snapshotInfos.next()) != null) {
				SnapshotInfo sInfo;
				try {
					sInfo = SnapshotInfo.parseFrom(msg.getValue());
				} catch (InvalidProtocolBufferException exception) {
					LOG.warn("InvalidProtocolBufferException : "
							+ "Invalid protocol buffer exception in snapshotList:Filter");
					continue;
				}
				if (sInfo == null) {
					continue;
				}
				final int volId = sInfo.getRwVolumeId();
				final int snapId = sInfo.getSnapshotId();
				final VolumeProperties v = volumeMap.getVolumeProperties(volId);

				if (v == null) {
					LOG.debug(
							"SnapshotList : VolumeID : {} Could not find volume properties."
									+ " Omitting the snapshot with Id: {}",
							volId, sInfo.getSnapshotId());
					continue;
				}
				final SnapshotInfoInMemory sInfoInMemory = new SnapshotInfoInMemory(sInfo);
				final Long size = totalSizes.get(volId);
				final SnapshotInfo tmpSInfo = sInfos.get(volId);
				final long sharedSize = sInfo.getSnapshotSharedSizeMB();

				if (tmpSInfo != null) {
					SnapshotInfo.Builder sInfoBuilder = SnapshotInfo.newBuilder(tmpSInfo);
					if (sharedSize > size) {
						LOG.debug("SnapshotList: Shared size {} for snapshot {} is greater than total owned size {}",
								sharedSize, snapId, size);
						sInfoBuilder.setSnapshotCumulativeReclaimSizeMB(0);
					} else {
						sInfoBuilder.setSnapshotCumulativeReclaimSizeMB(size - sharedSize);
					}
					snapshots.add(sInfoBuilder.build());
					// A null entry marks that the volume's pending snapshot has been emitted, so
					// the final loop skips it unless a later snapshot passes the filters.
					sInfos.put(volId, null);
				}
				// The total is updated after the pending snapshot is emitted, so the reclaim size
				// counts only snapshots up to and including the emitted one.
				if (size == null) {
					totalSizes.put(volId, sInfo.getSnapshotOwnedSizeMB());
				} else {
					totalSizes.put(volId, size + sInfo.getSnapshotOwnedSizeMB());
				}
				try {
					if (FilterUtil.applyFilters(sInfoInMemory, filterList)) {
						sInfos.put(volId, sInfo);
					}
				} catch (Exception e) {
					LOG.warn("snapshotList : Invalid filter while processing snapshot {}", sInfo.getSnapshotId());
					throw new InvalidFilterException(e);
				}
			}
			// Each volume's last kept snapshot has no successor, so the volume's own shared size
			// is subtracted instead, with 0 if the volume's in-memory object is gone. These
			// entries follow the earlier ones in HashMap order.
			for (Iterator<SnapshotInfo> itr = sInfos.values().iterator(); itr.hasNext();) {
				SnapshotInfo tmpSInfo = itr.next();
				if (tmpSInfo == null) {
					continue;
				}
				final int volId = tmpSInfo.getRwVolumeId();
				final Long size = totalSizes.get(volId);
				final VolumeInfoInMemory v = volumeMap.getVolumeInfoInMemory(volId);
				SnapshotInfo.Builder sInfoBuilder = SnapshotInfo.newBuilder(tmpSInfo);
				if (v == null) {
					LOG.debug("SnapshotList: In memory object of Volume {} missing", volId);
					sInfoBuilder.setSnapshotCumulativeReclaimSizeMB(0);
				} else if (v.getShared() > size) {
					LOG.debug("SnapshotList: Shared size {} for volume {} is greater than total owned size {}",
							v.getShared(), volId, size);
					sInfoBuilder.setSnapshotCumulativeReclaimSizeMB(0);
				} else {
					sInfoBuilder.setSnapshotCumulativeReclaimSizeMB(size - v.getShared());
				}
				snapshots.add(sInfoBuilder.build());
			}
		} finally {
			snapshotInfos.close();
		}
		return snapshots;
	}

	@Override
	public List<SnapshotInfo> snapshotList(List<Integer> volumeIds, BitSet columns,
			List<Filter> filters) throws InvalidFilterException {
		return snapshotList(volumeIds, columns, filters, true);
	}

	@Override
	public List<SnapshotInfo> snapshotList(List<Integer> volumeIds, BitSet columns,
			List<Filter> filters, boolean ignoreMarkedForDelete) throws InvalidFilterException {
		final List<SnapshotInfo> snapshots = new ArrayList<>();
		int snapshotsOwnedSize = 0;

		for (Integer volumeId : volumeIds) {
			// owned sizes are accumulated per volume
			snapshotsOwnedSize = 0;
			Scanner volumeSnapshots = volIdToSnapIdRelation.getScanner(Util.getMin(volumeId.intValue()),
					Util.getMax(volumeId.intValue()), true);
			KvMsg msg = null;
			SnapshotInfo.Builder prevSnapshot = null;
			while ((msg = volumeSnapshots.next()) != null) {
				int snapshotId = Util.getLowerIntFromLong(msg.getKey().getLongKey());
				// Missing rows, and with ignoreMarkedForDelete true rows marked for deletion, are
				// skipped entirely and add nothing to the owned total.
				SnapshotInfo currentSnapshot = getSnapshotInfo(snapshotId, ignoreMarkedForDelete);
				if (currentSnapshot == null) {
					continue;
				}
				if (prevSnapshot != null) {
					if (currentSnapshot.getSnapshotSharedSizeMB() > snapshotsOwnedSize) {
						LOG.debug("SnapshotList: Shared size {} for snapshot {} " + "is greater than total owned size {}",
								currentSnapshot.getSnapshotSharedSizeMB(), currentSnapshot.getSnapshotId(),
								snapshotsOwnedSize);
						prevSnapshot.setSnapshotCumulativeReclaimSizeMB(0);
					} else {
						prevSnapshot.setSnapshotCumulativeReclaimSizeMB(
								snapshotsOwnedSize - currentSnapshot.getSnapshotSharedSizeMB());
					}
					snapshots.add(prevSnapshot.build());
					prevSnapshot = null;
				}
				// Snapshots rejected by the filters still add their owned size, so later reclaim
				// sizes include them; they are just not emitted.
				snapshotsOwnedSize += currentSnapshot.getSnapshotOwnedSizeMB();
				SnapshotInfoInMemory sInMemory = new SnapshotInfoInMemory(currentSnapshot);
				try {
					if (FilterUtil.applyFilters(sInMemory, filters)) {
						prevSnapshot = SnapshotInfo.newBuilder(currentSnapshot);
					}
				} catch (Exception e) {
					LOG.warn("Invalid filter while processing snapshot {}", currentSnapshot.getSnapshotId());
					// The scanner is closed before throwing, since the close at the end of the
					// loop is not reached on this path.
					volumeSnapshots.close();
					throw new InvalidFilterException(e);
				}
			}
			if (prevSnapshot != null) {
				VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId.intValue());
				// Unlike the all-volume listing, a missing in-memory volume here yields the whole
				// owned total rather than 0.
				if (volInfo == null) {
					LOG.info("SnapshotList: In memory object of Volume {} missing", volumeId);
					prevSnapshot.setSnapshotCumulativeReclaimSizeMB(snapshotsOwnedSize);
				} else if (volInfo.getShared() > snapshotsOwnedSize) {
					LOG.debug("SnapshotList: Shared size {} for volume {} is greater than total owned size {}",
							volInfo.getShared(), volumeId, snapshotsOwnedSize);
					prevSnapshot.setSnapshotCumulativeReclaimSizeMB(0);
				} else {
					prevSnapshot.setSnapshotCumulativeReclaimSizeMB(snapshotsOwnedSize - volInfo.getShared());
				}
				snapshots.add(prevSnapshot.build());
				prevSnapshot = null;
			}
			volumeSnapshots.close();
		}
		return snapshots;
	}

	@Override
	public SnapshotInfo snapshotRemove(VolumeProperties volProps, SnapshotInfo snapshotInfo, Status retStatus) {
		Integer volId = volProps.getVolumeId();
		retStatus.setErrno(0);

		if (snapshotInfo == null) {
			return null; // not an error condition
		}

		int snapshotId = snapshotInfo.getSnapshotId();
		// The configured minimum snapshot id is updated before any table change, and a failure
		// here aborts with nothing written.
		int status = setMinSnapIdInConf(snapshotId);
		if (status != 0) {
			LOG.error("SnapId {} Conf update of min SNAPID failed {}", snapshotId, status);
			return null;
		}

		final Operation op = new Operation(kvClient(), cldbCredentials());
		// The snapshot-volume delete step is added only when the parent volume is not itself being
		// deleted.
		if (!volProps.getDeleteInProg()) {
			int retval = insertSnapshotVolumeDeleteOp(op, snapshotInfo);
			if (retval != 0) {
				return null;
			}
		}

		insertSnapshotInfo(op, SnapshotInfo.newBuilder(snapshotInfo).setDeleteInProg(true).build());
		op.delete(volIdToSnapIdRelation, Util.makeLongFromInts(snapshotInfo.getRwVolumeId(), snapshotId));
		op.delete(volIdToSnapNameRelation, 
				TableUtils.getVolIdSnapshotNameKey( volId.intValue(), snapshotInfo.getSnapshotName()));

		List<KvStoreMultiopResponse> resp = new ArrayList<KvStoreMultiopResponse>();
		// Responses are collected so that a failure can report the container's own status instead
		// of the operation's status.
		status = op.apply(resp);
		if (status != 0) {
			int err = status;
			// Only the first response is checked to decide whether the container error status
			// replaces the operation status.
			if (resp.get(0).getOpFailed() == KvStoreMultiopResponse.OpFailed.ContainerOp) {
				err = resp.get(0).getContainerErrorInfo().getStatus();
			}
			
				
			LOG.error("KvStore Operation failed with status {} ; snapshotId: {} snapshotName: {} rw volId: {}", 
					err, snapshotId, snapshotInfo.getSnapshotName(), volId);
			retStatus.setErrno(err);
			return null;
		}
		LOG.debug("[snapshotRemove] Marked snapshot for Deletion. id: {} name: {}", snapshotId,
				snapshotInfo.getSnapshotName());

		return snapshotInfo;
	}

	/**
	 * Returns -1 only when the read-write container exists but has no master, which aborts the
	 * removal. A missing snapshot root or read-write container still returns 0 and lets the table
	 * cleanup go ahead without a delete step.
	 */
	private int insertSnapshotVolumeDeleteOp(Operation op, SnapshotInfo snapshotInfo) {
		final int snapshotId = snapshotInfo.getSnapshotId();

		ContainerInfo snapshotRootContainer = getContainerInfoWithLocations(snapshotInfo.getRootContainerId());

		boolean foundSnapRootCid = true;
		ContainerInfo rwCInfo = null;
		int rwCid = 0;
		boolean foundRwRootCid = true;

		// When the root container is missing, rwCInfo stays null, so both flags end up false and
		// no delete step is queued.
		if (snapshotRootContainer == null) {
			LOG.warn("[Missing Root container Info] SnapId: {} SnapName: {}" + " Removing stale snapshot", snapshotId,
					snapshotInfo.getSnapshotName());
			foundSnapRootCid = false;
		} else {
			rwCid = snapshotRootContainer.getRwContainerId();
			rwCInfo = ActiveContainersMap.getInstance().containerLookup(rwCid);
		}
		if (rwCInfo == null) {
			LOG.warn("[Missing RW container Info] SnapId: {} SnapName: {} RWCID: {}", snapshotId,
					snapshotInfo.getSnapshotName(), rwCid);
			foundRwRootCid = false;
		} else if (!rwCInfo.hasMServer()) {
			LOG.warn("[Missing master for rw cntr] SnapId: {} SnapName: {} RWCID: {}", snapshotId,
					snapshotInfo.getSnapshotName(), rwCid);
			return -1;
		}

		if (foundSnapRootCid && foundRwRootCid) {
			// The delete is addressed to the read-write container's master server, identified by
			// the snapshot root's container, volume and snapshot ids.
			op.deleteSnapshotVolume(snapshotRootContainer.getRwContainerId(), snapshotRootContainer.getRwVolumeId(),
					snapshotRootContainer.getContainerId(), snapshotRootContainer.getSnapshotId(), rwCInfo.getMServer(),
					snapshotInfo.getSnapshotName());
		} else {
			LOG.warn("[not sending delete snapshot kvstore op] SnapId: {} SnapName {}", snapshotId,
					snapshotInfo.getSnapshotName());
		}
		return 0;
	}

	/**
	 * Synchronized so that concurrent removals update the stored minimum one at a time.
	 */
	private synchronized int setMinSnapIdInConf(int min) {
		return tableStore
				.setMinInConfCommon("cldb.min.snapid", min);
	}

	/**
	 * Nothing is recorded for volumes missing from the in-memory map or without a scheduling
	 * policy.
	 */
	private void updateSnapshotDeletionTime(int volumeId) {
		VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
		if (volInfo == null) {
			return;
		}
		VolumeProperties volProps = volInfo.getVolumeProperties();
		if (volProps.hasSchedulingPolicyId()) {
			SnapshotStatsManager.getInstance().setDeletionTime
					(volProps.getSchedulingPolicyId(), System.currentTimeMillis());
		}
	}

	private KvStoreClient kvClient() {
		return tableStore.getKVClient();
	}

	private CredentialsMsg cldbCredentials() {
		return tableStore.getCldbCredentials();
	}

	protected KvStore<Integer> getSnapshotInfoTable() {
		return snapshotInfoTable;
	}

	protected KvStore<String> getVolIdToSnapNameRelation() {
		return volIdToSnapNameRelation;
	}

	protected KvStore<Long> getVolIdToSnapIdRelation() {
		return volIdToSnapIdRelation;
	}

	@Override
	public List<IdScanTable> getTableForCidGenerator() {
		List<IdScanTable> scanTables = snapshotDBOld.getTableForCidGenerator();
		if (isDBLiteSupportEnabled() || conf.isSnapshotDBLiteSupportRequested()) {
			scanTables.addAll(snapshotDBLite.getTableForCidGenerator());
		}
		return scanTables;
	}

	/**
	 * Already enabled: only installs the size processor. Neither enabled nor requested: does
	 * nothing. Otherwise the boundary is written to metadata before the feature flag is turned on,
	 * so any node that sees the flag can load the boundary; failing to enable the feature shuts
	 * the CLDB down.
	 */
	int enableSnapshotDbLite() {
		if(isDBLiteSupportEnabled()) {
			SnapcidSizeProcessor.getInstance().setProcessor(SnapshotSizeProcessor.getInstance());
			return 0;
		}

		if(!conf.isSnapshotDBLiteSupportRequested())
			return 0;

		setAndRecordSnapshotDBLiteIds();
		List<String> features = new ArrayList<String>(){{ add("mfs.feature.snapshotdb.lite"); }};

		if(conf.enableFeatureList(features, false, null) == null){
			CLDBServerHolder.getInstance().getCLDB().shutdown
				("Unable to enable the move to SnapshotDBLite", new Exception("Unable to enable the move to SnapshotDBLite"));
		}

		Topology.getInstance().requestSendEnabledFeatures();

		SnapcidSizeProcessor.getInstance().setProcessor(SnapshotSizeProcessor.getInstance());

		LOG.info("...Enabled SnapshotDB Lite Support...");

		return 0;
	}

	private void setAndRecordSnapshotDBLiteIds() {
		// Every snapshot id issued after this point uses the lite database. For example, if the
		// counter is at 500, the boundary becomes 501.
		firstSnapshotIdLite.set(getCurrentSnapshotId() + 1);

		final Operation op = new Operation(kvClient(), cldbCredentials()) {
			{
				insert(metadata, FIRST_SNAPSHOTID_LITE_KEY, firstSnapshotIdLite.toString());
			}
		};

		// A failed write shuts the CLDB down, because routing would differ between nodes if the
		// boundary were not persisted.
		if (op.apply() != 0) {
			CLDBServerHolder.getInstance().getCLDB().shutdown
				("Unable to update Snapshot metadata table",  new KvStoreException("Unable to update Snapshot metadata table"));
		}
		LOG.info("[Added snapshotDB Lite Ids to metadata table] firstSnapshotIdLite: {}", firstSnapshotIdLite);
	}

	/**
	 * Scans this volume's index from the given snapshot's key upward and returns the first
	 * strictly later snapshot id, or null when this is the newest.
	 */
	private Integer getNextSnapshotId(int volumeId, int snapshotId) {
		Long startKey = Util.makeLongFromInts(volumeId, snapshotId);
		Scanner volumeSnapshots = volIdToSnapIdRelation.getScanner(startKey,
				Util.getMax(volumeId), true);
		Integer nextSnapshotId = null;

		KvMsg msg;
		while (nextSnapshotId == null && ((msg = volumeSnapshots.next()) != null)) {
			long volumeSnapshot =  msg.getKey().getLongKey();
			// Keys not greater than startKey, which is the snapshot's own entry, are skipped so
			// that the deleted snapshot is not returned as its own successor.
			if(volumeSnapshot <= startKey) {
				continue;
			}
			nextSnapshotId = Util.getLowerIntFromLong(volumeSnapshot);
		}
		volumeSnapshots.close();
		return nextSnapshotId;
	}

	private Integer getFirstSnapshotIdLite() {
		// Outside MASTER_READ_WRITE mode, the boundary is loaded from the metadata table while it
		// is still at its initial value and the feature is on, so non-master nodes route the same
		// way as the master.
		if(shouldResetFirstSnapshotIdLite()) {
			initFirstSnapshotIdLite();
		}
		return firstSnapshotIdLite.get();
	}

	/**
	 * Stores the largest snapcid in the list as the configured minimum; an empty list stores 0.
	 * Returns -1 on failure and 0 on success.
	 */
	private int setMinSnapcidConfigValue(List<Integer> snapcids) {
		int maxSnapCid = 0;
		for (Integer snapcid : snapcids) {
			if (maxSnapCid < snapcid) {
				maxSnapCid = snapcid;
			}
		}

		int status = tableStore.setMinSnapContainerIdInConf(maxSnapCid);
		if (status != 0) {
			LOG.error("Updating conf for min SNAPCID failed {}", status);
			return -1;
		}
		return 0;

	}

	private boolean shouldResetFirstSnapshotIdLite() {
		return conf.getMode() != CLDBMode.MASTER_READ_WRITE &&
				firstSnapshotIdLite.get() == Integer.MAX_VALUE &&
				isDBLiteSupportEnabled();
	}

	/**
	 * Reads the feature value from the shared config each call; only the string "1", in any case,
	 * counts as enabled.
	 */
	private static boolean isDBLiteSupportEnabled() {
		return "1".equalsIgnoreCase(Table.getInstance().getConfigValue("mfs.feature.snapshotdb.lite"));
	}

	/**
	 * A value that cannot be parsed shuts the CLDB down, since routing without a known boundary
	 * could send snapshots to the wrong database.
	 */
	private void initFirstSnapshotIdLite() {
		final byte[] value = metadata.lookup(FIRST_SNAPSHOTID_LITE_KEY);
		String str = ByteString.copyFrom(value).toStringUtf8();
		try {
			firstSnapshotIdLite.set(Integer.parseInt(str));
			LOG.info("'firstSnapshotIdLite' initialized with the value in metadata table: {}", firstSnapshotIdLite);
		} catch (NumberFormatException e) {
			CLDBServerHolder.getInstance().getCLDB().shutdown
					("Unable to parse firstSnapshotidLite value from metadata table",  e);
		}
	}

	@Override
	public synchronized void initSnapcidSeed(Integer seed) {
		snapcidAllocator.initializeSeed(seed);
	}

	@Override
	public List<ContainerInfo> getLocationInfoOfAllSnapcids(int snapshotId) {
		return (snapshotId < getFirstSnapshotIdLite()) ?
					snapshotDBOld.getLocationInfoOfAllSnapcids(snapshotId) :
					snapshotDBLite.getLocationInfoOfAllSnapcids(snapshotId);
	}

	@Override
	public void updateTableStats() {
		try {
			cldbMetrics.snapshotInfoCount.set(snapshotInfoTable.getKeyCnt());
			cldbMetrics.numVolIdToSnapNameEntries.set(volIdToSnapNameRelation.getKeyCnt());
			cldbMetrics.numVolIdToSnapIdEntries.set(volIdToSnapIdRelation.getKeyCnt());
		} catch (KvStoreException e) {}

		snapshotDBOld.updateTableStats();
		if(isDBLiteSupportEnabled()) {
			snapshotDBLite.updateTableStats();
		}
	}
}

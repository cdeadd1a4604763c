/*
 * Keeps the snapshot containers (snapcids) of each snapshot in two key-value tables as blocks of
 * consecutive ids: a forward table keyed by snapshot id and block start, and a reverse table keyed
 * by block start that names the owning snapshot. No container info is stored per snapcid. A lookup
 * finds the snapshot through the reverse table, pairs its snapcids by position with the volume's
 * rw containers (NC first, then meta, then data) and copies the rw container's info and locations
 * under the snapcid. allocateCids fills that pairing page by page, resending snapcids already
 * recorded and taking new blocks from SnapcidAllocator, while getNSnapshotContainers pages through
 * the result for clients. Table handles come from the factory in initTables and must be opened by
 * createAndOpenTables before other calls; init may swap the factory or allocator before that.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.util.HashMapLocks;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSizeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerType;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateAllocCidsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateAllocCidsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeContainerMapEntry;
import com.galvitor.fs.cldb.proto.SnapshotDB.SnapIdToSnapcidMapEntry;
import com.galvitor.fs.cldb.proto.SnapshotDB.SnapcidToSnapIdMapEntry;
import com.galvitor.fs.cldb.table.TableUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.GuidMsg;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Fileserver.KvMsg;
import com.galvitor.fs.proto.Fileserver.KvstoreLookupNearResponse;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvDatabaseFactory;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.KvTableScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * conf, tableStore, dummyProtobuf and the snapshot info and relation tables used below are not
 * declared here and come from the superclass chain.
 */
public class SnapshotDBLite extends SnapshotDatabaseCommon implements SnapshotDBInterface {
    private static final Logger LOG = LogManager.getLogger(SnapshotDBLite.class);

    /**
     * Lower bound given to both volume cid scans in getSortedRWList, so the rw containers of the
     * volume are read from id 0 up.
     */
    private static final int MIN_RWCID_VALUE = 0;

    /**
     * Capacity of the snapcid-to-rwcid map cache: with 64 snapshots cached, adding a 65th evicts
     * the one used least recently.
     */
    protected static final int MAX_ENTRIES = 64;

    private final CLDBServer cldbServer;

    private final ActiveContainersMap containersMap;

    private final ContainerCommandsQueue cntrCmdsQueue;

    /**
     * Not final, so init can replace the factory set in the constructor; initTables and every
     * table operation read it, so a replacement has to happen before initTables.
     */
    private KvDatabaseFactory kvFactory;

    /**
     * Source of new snapcid blocks for allocateSnapcids; init may replace the instance taken in
     * the constructor.
     */
    private SnapcidAllocator snapcidAllocator;

    private final CLDBMetrics cldbMetrics;

    /**
     * Locks keyed by snapshot id, held by getsnapCidToRwCidMap while it checks and fills the cache
     * for that snapshot.
     */
    private final HashMapLocks cidMapLock;

    private static SnapshotDBLite s_instance = null;

    /**
     * Forward table: the key joins snapshot id and block start snapcid, the value holds block
     * count, container type and generation id. Scans over one snapshot treat rows as coming in key
     * order; deleteAllSnapcids, for one, takes the last row as the highest block.
     */
    private KvTable<Long> snapIdToSnapcidsTable;

    /**
     * Reverse table keyed by the start snapcid of each block; the value names the owning snapshot,
     * the block count and the type, so a snapcid inside a block is found with a left-near lookup
     * on its own id.
     */
    private KvTable<Integer> snapCidToSnapIdMapping;

    /**
     * Maps snapshot id to its snapcid-to-rwcid map. The third constructor argument true makes the
     * LinkedHashMap access-ordered, so get moves an entry to the end and removeEldestEntry drops
     * the least recently used one once size passes MAX_ENTRIES; the synchronized wrapper
     * serializes single get and put calls.
     */
    private final Map<Integer, Map<Integer, Integer>> snapCidToRwCidMapsCache = Collections.synchronizedMap(
            new LinkedHashMap<Integer, Map<Integer, Integer>>(MAX_ENTRIES, 0.75F, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry<Integer, Map<Integer, Integer>> eldest) {
                    return this.size() > MAX_ENTRIES;
                }
            });

    /**
     * Lazy singleton; the method is synchronized so concurrent first calls still build only one
     * instance.
     */
    public static synchronized SnapshotDBLite getInstance() {
        if (s_instance == null) {
            s_instance = new SnapshotDBLite();
        }
        return s_instance;
    }

    /**
     * Collaborators come from their own singletons; kvFactory and snapcidAllocator can be swapped
     * afterwards through init.
     */
    protected SnapshotDBLite() {
        cldbServer = CLDBServerHolder.getInstance();
        containersMap = ActiveContainersMap.getInstance();
        cntrCmdsQueue = ContainerCmdsQueue.getInstance();
        kvFactory = KvStoreFactory.getInstance();
        snapcidAllocator = SnapcidAllocator.getInstance();
        cldbMetrics = CLDBMetricsHolder.getInstance();
        cidMapLock = new HashMapLocks();
    }

    /**
     * Replaces both the table factory and the allocator; it has to come before initTables, which
     * asks kvFactory for the table handles.
     */
    void init(KvDatabaseFactory kvDatabaseFactory, SnapcidAllocator snapcidAllocator) {
        this.kvFactory = kvDatabaseFactory;
        this.snapcidAllocator = snapcidAllocator;
    }

    /**
     * Replaces only the factory and keeps the allocator taken in the constructor.
     */
    void init(KvDatabaseFactory kvDatabaseFactory) {
        this.kvFactory = kvDatabaseFactory;
    }

    @Override
    public void initTables(KvStoreClient kvClnt, Security.CredentialsMsg cldbCredentials, int numStripes) {
        // Only builds the two handles; createAndOpenTables must run after this and before any read
        // or write through them.
        snapIdToSnapcidsTable = kvFactory.create();
        snapCidToSnapIdMapping = kvFactory.create();
    }

    @Override
    public void createAndOpenTables(boolean create, int numStripeTables) throws Exception {
        // The forward table is opened with long keys and the reverse table with unsigned int keys;
        // create selects creating versus only opening, passed straight to the factory.
        createAndOpenTable("snapshotLiteContainersList", snapIdToSnapcidsTable, Common.FSKeyType.LongKey.getNumber(), create);
        createAndOpenTable("snapcidToSnapidMap", snapCidToSnapIdMapping, Common.FSKeyType.UintKey.getNumber(), create);
    }

    public void addSnapTableForDepthMonitoring() {
        List<KvStore> snapKvStoresToMonitor = new ArrayList<KvStore>();
        // Both tables are registered together under one group name with the alarm threshold and
        // hard limit read from conf and SnapshotKvStoreDepthAH as handler.
        snapKvStoresToMonitor.add((KvStore) (Object) snapIdToSnapcidsTable);
        snapKvStoresToMonitor.add((KvStore) (Object) snapCidToSnapIdMapping);

        KvStoreDepthTracker.getInstance().addKvStoreToGroup("SnapshotLiteTables", snapKvStoresToMonitor, conf.snapCntrKeyCountAlarmThreshold(),
                conf.snapContainerKeyCountHardLimit(), new SnapshotKvStoreDepthAH());
    }

    //retrieves the snapcids list
    @Override
    public List<Integer> getSnapcidsList(Integer snapshotId) {
        // Expands each forward-table block of the snapshot into single ids: a row with start 5000
        // and block count 3 adds 5000, 5001 and 5002. Rows that fail to parse are skipped
        // silently, and the order follows the scan.
        SnapIdToSnapcidMapEntry snapcidBlockInfo;
        int startSnapcid;
        List<Integer> snapCids = new ArrayList<Integer>();
        KvTableScanner scanner = getCidScannerOfASnapshot(snapshotId);

        for (Fileserver.KvMsg msg = null; (msg = scanner.next()) != null; ) {
            try {
                snapcidBlockInfo = SnapIdToSnapcidMapEntry.parseFrom(msg.getValue());
            } catch (InvalidProtocolBufferException e) {
                continue;
            }
            startSnapcid = Util.getLowerIntFromLong(msg.getKey().getLongKey());
            for (int i = 0; i < snapcidBlockInfo.getBlockCount(); i++) {
                snapCids.add(startSnapcid + i);
            }
        }
        scanner.close();
        return snapCids;
    }

    private KvTableScanner getCidScannerOfASnapshot(int snapshotId) {
        // Bounds come from Util.getMin and Util.getMax of the snapshot id, which limits the scan
        // to keys whose snapshot half is this snapshot.
        return snapIdToSnapcidsTable.getScanner(Util.getMin(snapshotId), Util.getMax(snapshotId), false);
    }

    private void createAndOpenTable(String tableName, KvTable<?> table, int keyType, boolean create) throws Exception {
        kvFactory.createAndOpenTableBasedOnRole(tableName, table, keyType, create);
    }

    @Override
    public int deleteAllSnapcids(Integer snapId) {
        // Deletes every block of the snapshot from both tables. The highest id is the last scanned
        // block's start plus its count minus one: blocks (100,1) and (200,4) give 203. That value
        // goes to setMinSnapContainerIdInConf before any row is removed, and if it fails -1 is
        // returned with nothing deleted.
        List<Integer> startSnapCids = new ArrayList<Integer>();
        List<Integer> snapCidsCount = new ArrayList<Integer>();
        int retval = getSnapcidBlocks(snapId, startSnapCids, snapCidsCount);
        if (retval != 0) {
            return -1;
        }
        int nEntries = startSnapCids.size();
        if (nEntries == 0) {
            return 0;
        }
        int maxSnapCid = startSnapCids.get(nEntries - 1) + snapCidsCount.get(nEntries - 1) - 1;
        int status = tableStore.setMinSnapContainerIdInConf(maxSnapCid);
        if (status != 0) {
            LOG.error("SnapshotRemoveInternal : Updating conf for min SNAPCID failed {}", status);
            return -1;
        }
        int numKeysDeleted = 0;
        // A failure partway returns -1 with the earlier blocks already gone, so a later call only
        // sees the blocks that remain.
        for (int i = 0; i < nEntries; i++) {
            //Optimization : do not flush Log until the last container deletion
            status = deleteSnapCid(snapId, startSnapCids.get(i), (i != nEntries - 1));
            if (status != 0) {
                LOG.error("SnapshotRemoveInternal : Error during removing snapshot container: {} with status: {}", startSnapCids.get(i),
                        status);
                return -1;
            }
            //Each block removal deletes a key from both tables
            //Track key count to determine if we need to slow down the removal
            numKeysDeleted += 2;
            //Execute PurgeThrottle on consumption of a batch of keys
            if (numKeysDeleted == 4) {
                // With two keys counted per block, the counter reaches 4 after every second block;
                // the throttle then runs if conf enables it and the counter restarts, so with an
                // odd number of blocks the last one is not throttled.
                if (conf.isSnapshotKeysDeletionThrottled()) {
                    PurgeExecutor.throttleKeyDeletes(numKeysDeleted);
                }
                numKeysDeleted = 0;
            }
        }
        return 0;
    }

    private int getSnapcidBlocks(Integer snapId, List<Integer> startSnapCids, List<Integer> snapCidsCount) {
        // Fills the two lists in step: entry i of startSnapCids is a block start and entry i of
        // snapCidsCount is that block's size. Unparsable rows are left out of both lists.
        KvTableScanner scanner = getCidScannerOfASnapshot(snapId);

        for (Fileserver.KvMsg msg = null; (msg = scanner.next()) != null; ) {
            SnapIdToSnapcidMapEntry entry;
            try {
                entry = SnapIdToSnapcidMapEntry.parseFrom(msg.getValue());
            } catch (InvalidProtocolBufferException e) {
                continue;
            }
            int startSnapcid = Util.getLowerIntFromLong(msg.getKey().getLongKey());
            startSnapCids.add(startSnapcid);
            snapCidsCount.add(entry.getBlockCount());
        }
        scanner.close();
        return 0;
    }

    private int deleteSnapCid(int snapshotId, int snapCid, boolean skipLogFlush) {
        // Removes one block from both tables through a single operator, keyed by its start
        // snapcid; an id inside a block that is not its start matches no key. Returns the status
        // from apply, which is 0 when the removal is logged.
        KvDatabaseOp op = kvFactory.getOperator();
        op.setSkipLogFlush(skipLogFlush);
        op.delete(snapIdToSnapcidsTable, Util.makeLongFromInts(snapshotId, snapCid));
        op.delete(snapCidToSnapIdMapping, snapCid);
        int status = op.apply();
        if (status == 0) {
            LOG.debug("Removed SnapCid {} from SnapshotDB", snapCid);
        }
        return status;
    }

    protected SnapcidToSnapIdMapEntry getSnapcidBlock(Integer snapCid) {
        // Finds the reverse-table row whose block holds snapCid. The left-near lookup gives a
        // neighbouring row, and the range check accepts it only when start <= snapCid < start +
        // count: with a row at 300 of count 4, snapCid 303 returns it and 304 returns null. Parse
        // failures are logged and also give null.
        KvMsg kvMsg = snapCidToSnapIdMapping.getLeftNearValue(snapCid);
        if (kvMsg == null) {
            return null;
        }
        int startSnapCid = (int) snapCidToSnapIdMapping.getKeyFromKvStoreKey(kvMsg.getKey());
        SnapcidToSnapIdMapEntry value;
        try {
            value = SnapcidToSnapIdMapEntry.parseFrom(kvMsg.getValue());
        } catch (InvalidProtocolBufferException e) {
            LOG.error("Unable to parse SnapcidToSnapIdMapping for SnapCid {}", snapCid, e);
            return null;
        }
        if (snapCid < startSnapCid || snapCid >= (startSnapCid + value.getBlockCount())) {
            return null;
        }
        return value;
    }

    protected SnapIdToSnapcidMapEntry getSnapcidBlock(int snapshotId, int snapCid) {
        // Forward-table version: looks up the left-near row of the combined snapshot and snapcid
        // key and returns null when snapCid lies past the end of that row's block.
        Long key = Util.makeLongFromInts(snapshotId, snapCid);
        KvMsg kvMsg = snapIdToSnapcidsTable.getLeftNearValue(key);
        if (kvMsg == null) {
            return null;
        }
        Long snapshotIdSnapcid = (Long) snapIdToSnapcidsTable.getKeyFromKvStoreKey(kvMsg.getKey());
        int startSnapcid = Util.getLowerIntFromLong(snapshotIdSnapcid);
        SnapIdToSnapcidMapEntry value;
        try {
            value = SnapIdToSnapcidMapEntry.parseFrom(kvMsg.getValue());
        } catch (InvalidProtocolBufferException e) {
            LOG.error("Unable to parse SnapcidToSnapIdMapping for SnapCid {}", snapCid, e);
            return null;
        }
        if (snapCid >= (startSnapcid + value.getBlockCount())) {
            return null;
        }
        return value;
    }

    private ContainerInfo mergeSnapshotContainerInfoFromRW(int snapCid, int snapId, ContainerInfo rwCInfo) {
        ContainerInfo.Builder snapCInfo = ContainerInfo.newBuilder().setContainerId(snapCid).setRwVolumeId(rwCInfo.getVolumeId())
                .setNameContainer(rwCInfo.getNameContainer()).setLatestEpoch(rwCInfo.getLatestEpoch()).clearAServers().clearIServers()
                .clearUServers().clearMServer().setRwContainerId(rwCInfo.getContainerId()).setSnapshotId(snapId);
        // Its -1 result for missing volume properties is not checked here; in that case the
        // creator volume uuid stays unset on the merged info.
        setCreatorIds(snapCInfo, rwCInfo);
        if (rwCInfo.hasContainerType()) {
            snapCInfo.setContainerType(rwCInfo.getContainerType());
        }
        if (rwCInfo.hasMirrorContainer()) {
            snapCInfo.setMirrorContainer(rwCInfo.getMirrorContainer());
        }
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

    private int setCreatorIds(ContainerInfo.Builder snapCInfo, ContainerInfo rwCInfo) {
        // Falls back to the rw container's own id when its creator container id is 0.
        int creatorContainerId = rwCInfo.getCreatorContainerId() != 0 ? rwCInfo.getCreatorContainerId() : rwCInfo.getContainerId();
        snapCInfo.setCreatorContainerId(creatorContainerId);
        // Returning here leaves the creator container id set but no creator volume uuid.
        CLDBProto.VolumeProperties volProps = ActiveVolumeMap.getInstance().getVolumeProperties(rwCInfo);
        if (volProps == null) {
            return -1;
        }
        // Default uuid from VolumeManager; a uuid recorded on the rw container replaces it, and
        // failing that, useActualCreatorId replaces it with one built from the cluster uuid and
        // volume properties.
        GuidMsg creatorVolumeUuid = VolumeManager.getInstance().getCreatorVolumeUuid(volProps);
        // Prefer the creator volume uuid recorded on the rw container
        if (rwCInfo.hasCreatorVolumeUuid()) {
            creatorVolumeUuid = rwCInfo.getCreatorVolumeUuid();
        } else if (rwCInfo.getUseActualCreatorId()) {
            creatorVolumeUuid = Util.getUniqueVolumeUuid(Cluster.getInstance().getUuid(), volProps);
        }

        // A null uuid leaves the field unset rather than setting it.
        if (creatorVolumeUuid != null) {
            snapCInfo.setCreatorVolumeUuid(creatorVolumeUuid);
        }
        return 0;
    }

    @Override
    public int initializeNewSnapshot(SnapshotInfo sInfo, ContainerInfo rwCInfo, GuidMsg creatorVolumeUuid, CLDBProto.VolumeProperties volProps) {
        // Records a new snapshot holding only its root container. All five inserts share one
        // operator and one apply: the snapshot info with sizes filled in, forward and reverse rows
        // for the root snapcid, the volume-and-name row and the volume-and-id row. allocateCids
        // later needs these rows, returning 1003 when the snapshot has none.
        LOG.debug("[Initializing new snapshot] Name: {} Id: {} RootContainerId: {} rwcid: {}", sInfo.getSnapshotName(), sInfo.getSnapshotId(),
                sInfo.getRootContainerId(), rwCInfo.getContainerId());

        KvDatabaseOp op = kvFactory.getOperator();
        // Owned and shared sizes are taken from the volume's in-memory info at this moment; see
        // setOwnedAndSharedSize.
        sInfo = setOwnedAndSharedSize(sInfo, volProps.getVolumeId());
        op.insert(snapshotInfoTable(), sInfo.getSnapshotId(), sInfo, false);
        // The root is stored as a one-id NameSpaceContainer block with the root container's
        // generation id, which getSnapcidsWithGenerationId packs into its sort key.
        SnapIdToSnapcidMapEntry snapIdToSnapcidEntry =
                SnapIdToSnapcidMapEntry.newBuilder().setBlockCount(1).setContainerType(ContainerType.NameSpaceContainer)
                        .setGenerationId(sInfo.getRootCidGenerationId()).build();
        op.insert(snapIdToSnapcidsTable, composeSnapIdToSnapcidsTableKey(sInfo.getSnapshotId(), sInfo.getRootContainerId()), snapIdToSnapcidEntry,
                false);
        SnapcidToSnapIdMapEntry snapcidBlockInfo =
                SnapcidToSnapIdMapEntry.newBuilder().setSnapshotId(sInfo.getSnapshotId()).setContainerType(ContainerType.NameSpaceContainer)
                        .setBlockCount(1).build();
        op.insert(snapCidToSnapIdMapping, sInfo.getRootContainerId(), snapcidBlockInfo, false);
        op.insert(volIdToSnapNameRelation(), TableUtils.getVolIdSnapshotNameKey(rwCInfo.getVolumeId(), sInfo.getSnapshotName()),
                CLDBProto.SnapshotTableId.newBuilder().setSnapshotId(sInfo.getSnapshotId()).build());
        op.insert(volIdToSnapIdRelation(), TableUtils.getVolumeIdAndSnapshotId(sInfo.getRwVolumeId(), sInfo.getSnapshotId()), dummyProtobuf, false);
        int status = op.apply();
        if (status != 0) {
            LOG.warn("[SnapshotCreateInit] Table update failed with status {}", status);
        }
        return status;
    }

    private SnapshotInfo setOwnedAndSharedSize(SnapshotInfo sInfo, int volumeId) {
        // Volume id -1, or no in-memory info for the volume, leaves sInfo unchanged; otherwise a
        // copy carries the volume's owned and shared sizes.
        if (volumeId == -1) {
            return sInfo;
        }
        VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return sInfo;
        }
        return SnapshotInfo.newBuilder(sInfo).setSnapshotOwnedSizeMB(volInfo.getOwned()).setSnapshotSharedSizeMB(volInfo.getShared()).build();
    }

    private Long composeSnapIdToSnapcidsTableKey(Integer snapshotId, Integer startSnapcid) {
        // Key layout used by every forward-table write and by getSnapcidBlock and
        // getLeftAdjacentKey: snapshot id first, start snapcid second, the halves
        // deleteSnapCidBlock reads back with getHigherIntFromLong and getLowerIntFromLong.
        return Util.makeLongFromInts(snapshotId, startSnapcid);
    }

    //Primary Entry point for container allocation
    @Override
    public int allocateCids(SnapshotCreateAllocCidsRequest req, SnapshotCreateAllocCidsResponse.Builder resp, CLDBProto.VolumeProperties volProps) throws Exception {
        // Hands out snapcids one page at a time. The rw containers and the snapshot's recorded
        // snapcids are each ordered as metas then data with the NC apart, and startSnapContainerId
        // says where the client stopped. One same-type segment is chosen, snapcids already
        // recorded for it are returned again, new ones are allocated for the rest, and
        // hasMoreContainers tells the client to call again. Errors come back positive; the helpers
        // report them negated.
        Integer volumeId = req.getVolumeId();
        Integer snapshotId = req.getSnapId();
        OrderedContainerHolder rwSortedContainerObj = getSortedRWList(volumeId);
        List<Long> rwCidsWithGenId = rwSortedContainerObj.getSortedContainers();
        //check for empty rwcids first prior to checking for snapcids
        if (rwCidsWithGenId == null) {
            return 22;
        }
        OrderedContainerHolder snapSortedCntrObj = new OrderedContainerHolder();
        int retval = getSnapcidsWithGenerationId(snapshotId, snapSortedCntrObj);
        if (retval != 0) {
            LOG.error("Scan of snapcids for snapshotId {} failed with status {}", snapshotId, retval);
            return retval;
        }
        //if rwcids are empty...snapcids must be empty
        if (!snapSortedCntrObj.hasContainers()) {
            LOG.error("[Empty current snapcid list...cldb internal error] snapshotId: {} volumeId: {} rwCidCount: {}", snapshotId, volumeId,
                    rwCidsWithGenId.size());
            return 1003;
        }
        List<Long> snapCidsWithGenId = snapSortedCntrObj.getSortedContainers();
        // Pairing by position needs at least as many rw containers as snapcids, so a shorter rw
        // list is refused with 22.
        if (rwCidsWithGenId.size() < snapCidsWithGenId.size()) {
            LOG.info("Number of rw cids {} fewer than snapcids {}...volume must be in the process of being deleted", rwCidsWithGenId.size(),
                    snapSortedCntrObj.getSortedContainers().size());
            return 22;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("[allocateCids] rwCids: " + Arrays.toString(rwCidsWithGenId.toArray()));
            LOG.trace("[allocateCids] snapCids: " + Arrays.toString(snapSortedCntrObj.getSortedContainers().toArray()));
        }
        // An empty rw holder returns 0 before any segment is chosen, leaving hasMoreContainers
        // unset.
        if (rwSortedContainerObj.isEmpty()) {
            LOG.info("Allocated 0 snapcids for snapshotId {}...empty rw volume", snapshotId);
            return 0;
        }
        List<Long> snapCidWithGenId = snapSortedCntrObj.getSortedContainers();
        List<Integer> rwCids = stripGenerationId(rwCidsWithGenId);
        stripGenerationId(snapCidWithGenId);
        LOG.debug("[allocateCids] volumeId: {} snapshotId: {} numRequested: {} startSnapcid: {} firstRequestedRwcid: {} rwCids: {}", volumeId,
                snapshotId, req.getNumContainers(), req.getStartSnapContainerId(), req.getStartContainerId(), rwCids);
        // Index in the snapshot's meta-then-data list where this page begins. A negative index, or
        // a snapshot with more metas or data containers than the volume, is refused with 22.
        int nextCidIdx = getNextCidIdx(req.getStartSnapContainerId(), snapSortedCntrObj);
        if (nextCidIdx < 0 || !isValidSnapshot(rwSortedContainerObj, snapSortedCntrObj, snapshotId, volumeId)) {
            return 22;
        }
        SnapRwList retSnapRwList = getNextAllocationList(rwSortedContainerObj, snapSortedCntrObj, nextCidIdx);
        LOG.debug("Next Allocated List: snapList: {} RwList: {}", retSnapRwList.getSnapList(), retSnapRwList.getRwList());
        boolean hasMore = retSnapRwList.hasMore();
        int numPopulated = 0;
        int numRemaining = req.getNumContainers();
        if (!retSnapRwList.getSnapList().isEmpty()) {
            // Snapcids recorded on an earlier page are sent again paired with rw ids, up to
            // numRemaining; a negative result is an error code, negated back for the caller.
            numPopulated = populateExistingSnapcids(retSnapRwList.getSnapList(), retSnapRwList.getRwList(), numRemaining, resp);
            if (numPopulated < 0) {
                LOG.info("Error populating snapcids that have already been allocated");
                return -numPopulated;
            }
        }
        if (numPopulated > 0) {
            LOG.info("Consumed {} existing snapcids for snapshotId {} of type {}", numPopulated, snapshotId, retSnapRwList.getType());
        }
        numRemaining -= numPopulated;
        // When not all recorded snapcids of the segment fit on this page, the client has to come
        // back.
        if (!hasMore && (numPopulated < retSnapRwList.getSnapList().size())) {
            hasMore = true;
        }
        //assign new snapcids for any rwcids that do not have an associated snapcid
        numPopulated = allocateSnapcids(snapshotId, retSnapRwList.getRwList(), numRemaining, resp);
        if (numPopulated < 0) {
            LOG.info("Error allocating snapcids for snapshotId {} error: {}", snapshotId, numPopulated);
            return -numPopulated;
        }
        if (numPopulated > 0) {
            LOG.info("Allocated {} new snapcids for snapshotId {} of type {}", numPopulated, snapshotId, retSnapRwList.getType());
        }
        numRemaining -= numPopulated;
        // Likewise when the page limit or the allocator left rw containers of the segment without
        // a snapcid.
        if (!hasMore && (numPopulated < retSnapRwList.getRwList().size())) {
            hasMore = true;
        }
        resp.setHasMoreContainers(hasMore);
        if (LOG.isTraceEnabled()) {
            logAllocCidsResponse(resp);
        }
        return 0;
    }

    private int getNextCidIdx(int nextCid, OrderedContainerHolder snapSortedCntrObj) {
        // Turns the client's next snapcid into an index in the meta-then-data list; 0 starts at
        // index 0. Otherwise nextCid - 1 must be a recorded snapcid and the answer is the index
        // after it: with [7001, 7002, 7005], 7003 gives 2 while 7004 gives -1 since 7003 is
        // absent. A negative id, the NC id or a preceding entry of InvalidType also give -1.
        List<Long> snapCidWithGenId = snapSortedCntrObj.getSortedContainers();
        List<Integer> snapCids = SnapshotDBLite.this.stripGenerationId(snapCidWithGenId);

        // If nextCid is an invalid container Id or the namespace container
        // then we do not expect any more allocations
        if (nextCid < 0 || nextCid == snapSortedCntrObj.getGenerationStrippedNc()) {
            LOG.error("Invalid next Cid: {}", nextCid);
            return -1;
        }

        if (nextCid == 0) {
            return 0;
        }
        // if server sends a non-zero next snap cid id..then it should have previously been allocated by cldb
        int lastCid = nextCid - 1;
        if (!snapCids.contains(lastCid)) {
            LOG.error("Absent next SnapCid: {}", nextCid);
            return -1;
        }
        int nextCidIdx = snapCids.indexOf(lastCid) + 1;
        if (snapSortedCntrObj.getContainerType(nextCidIdx - 1) == ContainerType.InvalidType) {
            LOG.error("nextCidIdx is of invalid type");
            return -1;
        }
        return nextCidIdx;
    }

    private boolean isValidSnapshot(OrderedContainerHolder rwCntrHolder, OrderedContainerHolder snapCntrHolder, int snapId, int volId) {
        // Holds while the snapshot's meta count and data count are each no larger than the
        // volume's: 2 metas against 3 passes, 4 against 3 fails.
        LOG.debug("CurrentList: snapList: {}, snapMcIdx: {}, RwList: {}, RwMcIdx: {}", snapCntrHolder.getSortedContainers(),
                snapCntrHolder.getMaxMetaContainerIndex(), rwCntrHolder.getSortedContainers(), rwCntrHolder.getMaxMetaContainerIndex());
        if (snapCntrHolder.getMetaContainerCount() <= rwCntrHolder.getMetaContainerCount()
                && snapCntrHolder.getDataContainerCount() <= rwCntrHolder.getDataContainerCount()) {
            return true;
        }
        LOG.error(
                "[Invalid SnapRW ContainerList...cldb internal error] snapshotId: {} volumeId: {} SnapMcCount: {} rwMcCount: {}, snapDcCount: {} rwDcCount: {}",
                snapId, volId, snapCntrHolder.getMetaContainerCount(), rwCntrHolder.getMetaContainerCount(), snapCntrHolder.getDataContainerCount(),
                rwCntrHolder.getDataContainerCount());
        return false;
    }

    private int allocateSnapcids(Integer snapshotId, List<Long> rwCidsList, int numRequested, SnapshotCreateAllocCidsResponse.Builder resp)
            throws Exception {
        // Pairs rw containers from the start of rwCidsList with fresh snapcids, clamped to the rw
        // containers at hand, so 10 requested with 6 rw gives 6. Allocator blocks are used in
        // order: blocks (9000,4) and (9100,2) pair rw 0–3 with 9000–9003 and rw 4–5 with
        // 9100–9101. Returns the count paired, or -22 or -1003 on failure.
        int numPopulated = 0, nextRwCidIndex = 0;
        List<Integer> rwCids = stripGenerationId(rwCidsList);
        int numRwCidsAvailable = rwCids.size();
        numRequested = Math.min(numRequested, numRwCidsAvailable);
        if (numRequested == 0) {
            return numPopulated;
        }

        List<CidEntry> cidEntries = snapcidAllocator.allocateIds(numRequested);
        for (CidEntry cidEntry : cidEntries) {
            LOG.trace("{CidEntry} startSnapcid: {} count: {} generationId: {}", cidEntry.startCid, cidEntry.numCids, cidEntry.generation);
            if (numPopulated + cidEntry.numCids > numRequested) {
                LOG.warn("Allocated more snapcids than requested...Fix it !");
            }
            // A block larger than the remainder is cut, and only its first numCids ids are written
            // to the tables.
            int numCids = Math.min((numRequested - numPopulated), cidEntry.numCids);
            ContainerType cntrType = ContainerType.InvalidType;
            for (int i = 0; i < numCids; i++) {
                Integer rwCid = rwCids.get(nextRwCidIndex++);
                Integer snapCid = cidEntry.startCid + i;
                ContainerInfo rwCInfo = containersMap.containerLookup(rwCid);
                if (rwCInfo == null) {
                    LOG.info("Missing containerInfo for rw cid {}. Will abort snapcid allocation", rwCid);
                    return -22;
                }
                // The block row takes the type of the last rw container paired from it, so each
                // block is stored with one type.
                cntrType = rwCInfo.getContainerType();

                populateSnapcidInfoInResponse(rwCInfo, snapCid, resp);
            }

            // Rows are written after the block's response entries were added; a failed insert
            // returns -1003 with those entries already in resp.
            int status = insertCids(snapshotId, cidEntry.startCid, numCids, cidEntry.generation, cntrType);
            if (status != 0) {
                LOG.error("[Unable to insert allocated cids in SnapshotDB] status: {}", status);
                return -1003;
            }
            numPopulated += numCids;
        }
        if ((numRequested - numPopulated) > 0) {
            LOG.warn("[Requested no of snapcids were not allocated...client will send another req]  requested: {} allocated/populated: {}", numRequested,
                    numPopulated);
        }
        return numPopulated;
    }

    private int populateExistingSnapcids(List<Long> snapCidsList, List<Long> rwCidsList, int numRequested,
            SnapshotCreateAllocCidsResponse.Builder resp) {
        // Pairs snapCids[i] with rwCids[i] while i is below both numRequested and the snap list
        // size, so the rw list has to be at least that long. A missing rw container info returns
        // -22 after earlier pairs were already added to resp.
        int numPopulated = 0;
        List<Integer> snapCids = stripGenerationId(snapCidsList);
        List<Integer> rwCids = stripGenerationId(rwCidsList);
        for (; numPopulated < numRequested && numPopulated < snapCids.size(); numPopulated++) {
            Integer snapCid = snapCids.get(numPopulated);
            Integer rwCid = rwCids.get(numPopulated);

            ContainerInfo rwCInfo = containersMap.containerLookup(rwCid);
            if (rwCInfo == null) {
                LOG.info("[populateExistingSnapcids] Failed to lookup container info for cid {}", rwCid);
                return -22; // no need to throw, just error out
            }
            populateSnapcidInfoInResponse(rwCInfo, snapCid, resp);
        }
        if (numPopulated > 0) {
            LOG.info("Populated {} existing snapcids", numPopulated);
        }
        return numPopulated;
    }

    private void logAllocCidsResponse(SnapshotCreateAllocCidsResponse.Builder resp) {
        List<Integer> rwCids = resp.getRwCidsList();
        List<Integer> snapCids = resp.getSnapCidsList();
        LOG.trace("[allocCids response] numRwCids: {} numSnapcids: {}", rwCids.size(), snapCids.size());
        // Prints up to 8 (rw:snap) pairs per line; it reads snapCids at every rw index, which
        // holds because populateSnapcidInfoInResponse appends both lists together.
        final int CIDS_PER_LINE = 8;
        for (int i = 0; i < rwCids.size();) {
            StringBuffer str = new StringBuffer();
            for (int j = 0; j < CIDS_PER_LINE && i < rwCids.size(); j++, i++) {
                str.append("(" + rwCids.get(i) + ":" + snapCids.get(i) + ") ");
            }
            LOG.trace(str.toString());
        }
        LOG.trace("hasMore: {}", resp.getHasMoreContainers());
    }

    //snapcids should be sorted
    //META_CONTAINERS are followed by DATA_CONTAINERS; the NC is kept separately
    private int getSnapcidsWithGenerationId(Integer snapshotId, OrderedContainerHolder snapCids) {
        // Each id is packed as a long with the block's generation id in the high half, so
        // Collections.sort orders by generation and then by snapcid. The holder gets metas then
        // data, the NC apart, and maxMetaIdx = meta count - 1, which is -1 with no metas. A parse
        // failure aborts with 1003, unlike the other scans here which skip bad rows; nc stays -1
        // when no NC row is found.
        SnapIdToSnapcidMapEntry snapcidBlockInfo;
        KvTableScanner scanner = getCidScannerOfASnapshot(snapshotId);
        if (scanner == null) {
            LOG.error("Unable to obtain cid scanner for snapshotId {}", snapshotId);
            return 22;
        }
        if (snapCids == null) {
            LOG.error("Unitialized SorterContainerList passed as argument to getSnapcidsWithGenerationId");
            scanner.close();
            return 22;
        }

        // Entries written without a container type are collected as old type containers.
        // Once such an entry is seen, all following entries are treated the same way.
        // The lowest of the old type containers is taken as the NC and the rest as data containers.
        List<Long> oldTypeSnapCntrs = new ArrayList<Long>();
        List<Long> dataContainers = new ArrayList<Long>();
        List<Long> metaDataContainers = new ArrayList<Long>();
        long nc = -1;
        for (KvMsg msg = null; (msg = scanner.next()) != null; ) {
            try {
                snapcidBlockInfo = SnapIdToSnapcidMapEntry.parseFrom(msg.getValue());
            } catch (InvalidProtocolBufferException e) {
                LOG.error("error parsing snapIdToSnapcidsTable table entry", e);
                scanner.close();
                return 1003;
            }

            int startSnapcid = Util.getLowerIntFromLong(msg.getKey().getLongKey());
            int generationId = (int) snapcidBlockInfo.getGenerationId();

            for (int i = 0; i < snapcidBlockInfo.getBlockCount(); i++) {
                long snapCid = Util.makeLongFromInts(generationId, (startSnapcid + i));
                // Example: untyped rows holding 10, 11 and 12 with generation 0 end as NC 10 and
                // data [11, 12].
                if (!oldTypeSnapCntrs.isEmpty() || !snapcidBlockInfo.hasContainerType()) {
                    LOG.debug("Snapshot: {} startSnapcid: {} is of type when Container Type was not part of SnapIdToSnapcidMapEntry", snapshotId,
                            startSnapcid);
                    oldTypeSnapCntrs.add(snapCid);
                    continue;
                }
                switch (snapcidBlockInfo.getContainerType()) {
                case DataContainer:
                    dataContainers.add(snapCid);
                    break;
                case MetaDataContainer:
                    metaDataContainers.add(snapCid);
                    break;
                case NameSpaceContainer:
                    nc = snapCid;
                    break;
                default:
                }
            }
        }
        scanner.close();
        // On the untyped path, metas collected before the first untyped row are kept as they are,
        // unsorted, and every later id, typed or not, becomes the NC or a data container.
        if (!oldTypeSnapCntrs.isEmpty()) {
            Collections.sort(oldTypeSnapCntrs);
            nc = oldTypeSnapCntrs.remove(0);
            dataContainers = oldTypeSnapCntrs;
        } else {
            Collections.sort(metaDataContainers);
            Collections.sort(dataContainers);
        }
        // Metas come first and data after, so index maxMetaIdx + 1 is the first data container.
        List<Long> containers = new ArrayList<Long>();
        containers.addAll(metaDataContainers);
        containers.addAll(dataContainers);
        snapCids.setSortedContainers(nc, containers, metaDataContainers.size() - 1);
        if (LOG.isDebugEnabled()) {
            LOG.debug("getSnapcidsWithGenerationId, sortedList: {}", snapCids);
        }
        return 0;
    }

    private List<Long> scanAndGetContainers(KvTableScanner scanner) {
        // Packs each row as generation id in the high half and container id from the key in the
        // low half; a value that fails to parse gets generation 0. The caller closes the scanner.
        List<Long> rwCids = new ArrayList<Long>();
        for (KvMsg msg = null; (msg = scanner.next()) != null; ) {
            int containerId = Util.getLowerIntFromLong(msg.getKey().getLongKey());
            int generationId = 0;
            try {
                VolumeContainerMapEntry value = VolumeContainerMapEntry.parseFrom(msg.getValue());
                generationId = (int) value.getGenerationId();
            } catch (InvalidProtocolBufferException e) {
                LOG.debug("Unable to parse VolumeContainerMapEntry...setting generationId to 0");
                generationId = 0;
            }
            long rwCid = Util.makeLongFromInts(generationId, containerId);
            LOG.trace("adding rwCid {}.{} to rwCid list", generationId, containerId);
            rwCids.add(rwCid);
        }
        return rwCids;
    }

    //RW cids should be sorted in a specific order
    //META_CONTAINERS (as a group) should be followed by DATA_CONTAINERS
    //NC is kept separately from the sorted list
    protected OrderedContainerHolder getSortedRWList(Integer volumeId) {
        // Builds the rw counterpart of the snapshot list: metas in scan order, then non-meta
        // containers, with the first non-meta row taken out as the NC. Metas [m1, m2] and
        // non-metas [nc, d1, d2] give list [m1, m2, d1, d2], NC nc and maxMcIdx 1. The volume
        // needs at least one non-meta row, since get(0) throws on an empty list.
        if (volumeId == -1) {
            LOG.warn("...Invalid volume id {} ...", volumeId);
            return null;
        }
        OrderedContainerHolder sortedContainersList = new OrderedContainerHolder();
        KvTableScanner metaCidScanner = VolumeCidScanner.getInstance().getMetaCidScanner(volumeId, MIN_RWCID_VALUE, false);
        List<Long> metaCids = scanAndGetContainers(metaCidScanner);
        metaCidScanner.close();
        KvTableScanner rwCidscanner = VolumeCidScanner.getInstance().getNonMetaCidScanner(volumeId, MIN_RWCID_VALUE, false);
        List<Long> rwCids = scanAndGetContainers(rwCidscanner);
        rwCidscanner.close();
        long nc = rwCids.get(0);
        int maxMcIdx = metaCids.size() - 1; //maxMcIdx ,zero based, is the last index of meta containers
        rwCids.remove(0);
        metaCids.addAll(rwCids);
        sortedContainersList.setSortedContainers(nc, metaCids, maxMcIdx);
        return sortedContainersList;
    }

    private List<Integer> stripGenerationId(List<Long> cidsWithGenerationId) {
        // The (int) cast keeps the low 32 bits, the container id; the generation id in the high
        // half is dropped.
        List<Integer> strippedIds = new ArrayList<Integer>(cidsWithGenerationId.size());
        for (long cid : cidsWithGenerationId) {
            strippedIds.add((int) cid);
        }
        return strippedIds;
    }

    private void populateSnapcidInfoInResponse(ContainerInfo rwCInfo, int snapCid, SnapshotCreateAllocCidsResponse.Builder resp) {
        // Appends to three repeated response fields together, so index i of rwCids, snapCids and
        // masterServers describes one pair; with no master on the rw container an empty Server is
        // added to keep the indexes aligned.
        resp.addRwCids(rwCInfo.getContainerId());
        resp.addSnapCids(snapCid);
        Common.Server.Builder masterBuilder = Common.Server.newBuilder();
        if (rwCInfo.hasMServer()) {
            masterBuilder.setServerId(rwCInfo.getMServer().getServerId());
            List<Integer> ports = new ArrayList<Integer>();
            masterBuilder.addAllIps(rwCInfo.getMServer().getIpsList());
            masterBuilder.addAllIpv6Addrs(rwCInfo.getMServer().getIpv6AddrsList());
            masterBuilder.addAllSecondaryPorts(rwCInfo.getMServer().getSecondaryPortsList());
        }
        resp.addMasterServers(masterBuilder.build());
    }

    protected int insertCids(int snapshotId, int startSnapcid, int count, int generationId, ContainerType cntrType) {
        // Writes one block of count consecutive snapcids from startSnapcid to both tables through
        // one operator; both rows carry cntrType, and the forward row also the generation id.
        // Returns the status from apply.
        LOG.debug("Inserting snapcid entry in tables. snapshotId: {} startSnapcid {} count {}", snapshotId, startSnapcid, count);
        /* Insert block into SnapcidToSnapId_Mapping table */
        SnapcidToSnapIdMapEntry snapcidBlockInfo =
                SnapcidToSnapIdMapEntry.newBuilder().setSnapshotId(snapshotId).setBlockCount(count).setContainerType(cntrType).build();
        /* Insert block into snapIdToSnapcidsTable*/
        SnapIdToSnapcidMapEntry snapIdToSnapcidEntry =
                SnapIdToSnapcidMapEntry.newBuilder().setGenerationId(generationId).setContainerType(cntrType).setBlockCount(count).build();
        KvDatabaseOp op = kvFactory.getOperator();
        op.insert(snapIdToSnapcidsTable, composeSnapIdToSnapcidsTableKey(snapshotId, startSnapcid), snapIdToSnapcidEntry, false);
        op.insert(snapCidToSnapIdMapping, startSnapcid, snapcidBlockInfo, false);
        return op.apply();
    }

    @Override
    public int getMaxSnapcid() {
        int maxContainerId = (int) Common.MapRClusterDefaults.getDefaultInstance().getSnapContainerMin();
        int maxStartSnapcid = tableStore.getMaxIdFromTable((KvStore) (Object) snapCidToSnapIdMapping);
        if (maxStartSnapcid != -1) {
            try {
                SnapcidToSnapIdMapEntry value = SnapcidToSnapIdMapEntry.parseFrom(snapCidToSnapIdMapping.lookup(maxStartSnapcid, false));
                maxContainerId = Math.max(maxContainerId, (maxStartSnapcid + (int) value.getBlockCount() - 1));
            } catch (InvalidProtocolBufferException e) {
                //do nothing
            }
        }

        return Math.max(maxContainerId, conf.cldbMinSnapContainerId());
    }

    //Primary Entry point for query by clients
    @Override
    public ContainerInfo getContainerInfoWithLocations(int snapCid) {
        // Client query path: finds the owning snapshot through the reverse table, then builds the
        // info from the paired rw container; null when no block covers the snapcid.
        int snapshotId = getSnapIdForSnapCid(snapCid);
        if (snapshotId < 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[Snapcid Lookup] Unable to lookup snapshotId for Snapcid {} caller: {}", snapCid,
                        Util.printIPAddress(cldbServer.getThreadLocalIPAddress()));
            }
            return null;
        }
        return getContainerInfoWithLocations(snapshotId, snapCid);
    }

    @Override
    public ContainerInfo snapshotContainerLookup(int snapCid) {
        // Same steps and result as getContainerInfoWithLocations(int).
        int snapshotId = getSnapIdForSnapCid(snapCid);
        if (snapshotId < 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[Snapcid Lookup] Unable to lookup snapshotId for snapCid {} caller: {}", snapCid,
                        Util.printIPAddress(cldbServer.getThreadLocalIPAddress()));
            }
            return null;
        }
        return getContainerInfoWithLocations(snapshotId, snapCid);
    }

    private int getSnapIdForSnapCid(Integer snapCid) {
        // -1 marks a snapcid that no block covers.
        SnapcidToSnapIdMapEntry snapcidBlock = getSnapcidBlock(snapCid);
        if (snapcidBlock == null) {
            return -1;
        }
        return snapcidBlock.getSnapshotId();
    }

    private ContainerInfo getContainerInfoWithLocations(Integer snapshotId, int snapCid) {
        // Snapshots unknown to SnapshotDB or still being created give null, so their snapcids do
        // not resolve yet.
        SnapshotInfo snapshotInfo = SnapshotDB.getInstance().getSnapshotInfo(snapshotId, false);
        if (snapshotInfo == null || snapshotInfo.getSnapshotInProgress()) {
            return null;
        }

        // Taken from the cache, or built and cached on a miss since cacheMapping is true.
        Map<Integer, Integer> snapCidToRwCidMap = getsnapCidToRwCidMap(snapshotInfo.getRwVolumeId(), snapshotId, true);
        if (snapCidToRwCidMap == null) {
            LOG.warn("Unable to fetch snapcid->rwcid mapping for snapshot {}", snapshotId);
            return null;
        }
        Integer rwCid = snapCidToRwCidMap.get(snapCid);
        if (rwCid == null) {
            LOG.error("Unable to obtain rwCid corresponding to snapCid {} caller: {}", snapCid,
                    Util.printIPAddress(cldbServer.getThreadLocalIPAddress()));
            return null;
        }
        ContainerInfo rwCInfo;
        // Read-only slave mode reads the rw container from RWContainerDB; other modes use the
        // in-memory ActiveContainersMap.
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            rwCInfo = RWContainerDB.getInstance().getContainerInfoWithLocations(rwCid);
        } else {
            rwCInfo = ActiveContainersMap.getInstance().containerLookup(rwCid);
        }
        if (rwCInfo == null) {
            LOG.debug("[snapshotContainerLookup] Couldn't find ContainerInfo for rwCid: {} SnapCid: {}", rwCid, snapCid);
            return null;
        }
        LOG.debug("Merging container info for snapcid {} from rwcid {}", snapCid, rwCInfo.getContainerId());
        return mergeSnapshotContainerInfoFromRW(snapCid, snapshotId, rwCInfo);
    }

    private Map<Integer, Integer> getsnapCidToRwCidMap(Integer rwVolId, Integer snapshotId, boolean cacheMapping) {
        // Holding the snapshot's lock across the check and the build means concurrent misses for
        // one snapshot build its map once. A null build result is not cached, so the next call
        // tries again. Entries leave the cache only through LRU eviction; no method here removes
        // one.
        cidMapLock.lock(snapshotId);
        try {
            Map<Integer, Integer> snapCidToRwCidMap = snapCidToRwCidMapsCache.get(snapshotId);
            if (snapCidToRwCidMap != null) {
                return snapCidToRwCidMap;
            }
            snapCidToRwCidMap = buildSnapCidToRwCidMapping(rwVolId, snapshotId);
            if (snapCidToRwCidMap != null) {
                if (cacheMapping) {
                    snapCidToRwCidMapsCache.put(snapshotId, snapCidToRwCidMap);
                }
                return snapCidToRwCidMap;
            }
            return null;
        } finally {
            cidMapLock.unlock(snapshotId);
        }
    }

    private Map<Integer, Integer> buildSnapCidToRwCidMapping(int rwVolId, int snapshotId) {
        // Pairs the snapshot's snapcids with the volume's rw containers by position in their NC,
        // meta and data order. Returns null when the rw list can't be read, the snapshot has no
        // containers, or it holds more snapcids than the volume has rw containers.
        Map<Integer, Integer> snapCidToRwCidMap = new HashMap<Integer, Integer>();
        OrderedContainerHolder sortedRwCidsObj = getSortedRWList(rwVolId);
        List<Long> rwCids = sortedRwCidsObj.getSortedContainers();
        if (rwCids == null) {
            LOG.warn("Unable to fetch list of RW cids for volume {}", rwVolId);
            return null;
        }

        List<Integer> sortedRwCids = stripGenerationId(rwCids);

        OrderedContainerHolder sortedSnapCidsObj = getSortedSnapcids(snapshotId, rwCids.size());
        List<Integer> sortedSnapcids = stripGenerationId(sortedSnapCidsObj.getSortedContainers());
        if (sortedSnapcids == null) {
            return null;
        }

        if (!sortedSnapCidsObj.hasContainers()) {
            LOG.error("[Empty current snapcid list...internal error] snapshotId: {} rwCidCount: {}", snapshotId, rwCids.size());
            return null;
        }
        if (sortedRwCids.size() < sortedSnapcids.size()) {
            String str =
                    "[RW cids fewer than Snapcids...Snapcids deletion probably scheduled after RW cids deletion] snapshotId: " + snapshotId
                            + " rwCidsCount: " + rwCids.size() + " snapCidsCount: " + sortedSnapcids.size();
            LOG.warn(str);
            return null;
        }
        //add namespace container mapping
        snapCidToRwCidMap.put(sortedSnapCidsObj.getGenerationStrippedNc(), (int) sortedRwCidsObj.getNc());
        //add non namespace container
        int rwIndex = 0, index = 0;
        if (sortedSnapCidsObj.getMaxMetaContainerIndex() < 0) {
            rwIndex = sortedRwCidsObj.getMaxMetaContainerIndex() + 1;
        }
        // Pairs snapcids with rw cids by position; the NC is mapped above. When index reaches the
        // snapshot's last meta index, rwIndex jumps to the rw list's last meta index, so after the
        // increment the first snap data container lines up with the first rw data container. For
        // example, with 2 snap metas and 3 rw metas: snap 0→rw 0, snap 1→rw 1, then rwIndex
        // becomes 2 and then 3, so snap 2→rw 3. A snapshot with none (index -1) never jumps;
        // its rwIndex starts at the first rw data container instead.
        for (; index < sortedSnapcids.size(); ) {
            snapCidToRwCidMap.put(sortedSnapcids.get(index), sortedRwCids.get(rwIndex));
            if (index == sortedSnapCidsObj.getMaxMetaContainerIndex()) {
                rwIndex = sortedRwCidsObj.getMaxMetaContainerIndex();
            }
            index++;
            rwIndex++;
        }
        return snapCidToRwCidMap;
    }

    @Override
    public boolean getNSnapshotContainers(int snapshotId, int startCid, List<ContainerInfo> cInfos, int numRequested) throws Exception {
        // Pages through a snapshot's containers for a client: startCid 0 returns the NC alone and
        // later calls return one same-type segment. Up to numRequested infos go into cInfos, and
        // the result says whether another call is needed, true when the segment was cut short or
        // another follows. A snapcid with no resolvable info throws.
        LOG.debug("[getNSnapshotContainers] snapshotId: {} startCid: {} numSnapcids: {}", snapshotId, startCid, numRequested);
        if (numRequested <= 0) {
            LOG.info("Unable to return snapcids' container info...invalid numSnapcids: {}", numRequested);
            return false;
        }
        OrderedContainerHolder sortedSnapCidsObj = getSortedSnapcids(snapshotId, 0);
        LOG.debug("[getNSnapshotContainers] snapCids:{} startCid:{}", sortedSnapCidsObj.getSortedContainers(), startCid);
        SnapRwList retSnapList = getNextContainerList(sortedSnapCidsObj, startCid);
        List<Integer> sortedSnapcids = stripGenerationId(retSnapList.getSnapList());
        if (sortedSnapcids.isEmpty()) {
            return false;
        }
        LOG.debug("[getNSnapshotContainers] sortedSnapCids:{}", sortedSnapcids);
        int size = Math.min(sortedSnapcids.size(), numRequested);
        boolean hasMore = retSnapList.hasMore() || (size < sortedSnapcids.size());
        List<Integer> snapCids = sortedSnapcids.subList(0, size);
        for (Integer snapcid : snapCids) {
            ContainerInfo cInfo = getContainerInfoWithLocations(snapshotId, snapcid);
            if (cInfo == null) {
                throw new Exception("Missing Snapcid Info");
            }
            cInfos.add(cInfo);
        }
        LOG.debug("[getNSnapshotContainers] returing {} containers for snapshotId {} hasMore {}", cInfos.size(), snapshotId, hasMore);
        return hasMore;
    }

    private OrderedContainerHolder getSortedSnapcids(int snapshotId, int initialCapacity) {
        // Returns null when the scan fails, otherwise the filled holder.
        OrderedContainerHolder snapSortedCntrObj = new OrderedContainerHolder();
        int retval = getSnapcidsWithGenerationId(snapshotId, snapSortedCntrObj);
        if (retval != 0) {
            LOG.error("[getSortedSnapcids] Unable to read snapcids for snapshotId: {}", snapshotId);
            return null;
        }
        return snapSortedCntrObj;
    }

    private boolean leftAdjacentKeyPresent(KvstoreLookupNearResponse resp) {
        //no left neighbour when the lookup hit the end of data
        if (resp.hasLeftEod() && resp.getLeftEod()) {
            return false;
        }
        // Otherwise a left neighbour counts only when the response carries leftKV.
        return resp.hasLeftKV() && resp.getLeftKV() != null;
    }

    @Override
    public List<ContainerInfo> getContainerInfoOfAllSnapshots() {
        // Walks every reverse-table block from key 0 to Integer.MAX_VALUE and resolves each
        // snapcid in it through the full client path, so each id costs a reverse lookup plus a
        // cached or freshly built map. Ids whose snapshot is unknown or still in progress are left
        // out.
        List<ContainerInfo> cInfos = new ArrayList<ContainerInfo>();
        KvTableScanner scanner = snapCidToSnapIdMapping.getScanner(0, Integer.MAX_VALUE, false);
        for (KvMsg msg = null; (msg = scanner.next()) != null; ) {
            SnapcidToSnapIdMapEntry value;
            try {
                value = SnapcidToSnapIdMapEntry.parseFrom(msg.getValue());
            } catch (InvalidProtocolBufferException e) {
                continue;
            }
            int startSnapcid = (int) snapCidToSnapIdMapping.getKeyFromKvStoreKey(msg.getKey());
            for (int i = 0; i < value.getBlockCount(); i++) {
                int snapCid = startSnapcid + i;
                ContainerInfo cInfo = getContainerInfoWithLocations(snapCid);
                if (cInfo != null) {
                    cInfos.add(populateContainerSize(cInfo));
                }
            }
        }
        scanner.close();
        return cInfos;
    }

    private ContainerInfo populateContainerSize(ContainerInfo cInfo) {
        //Container sizes are not tracked here; the info is returned unchanged
        return cInfo;
    }

    @Override
    public SnapshotInfo updateContainerSize(int snapCid, int ownedSizeMB, int sharedSizeMB, SnapshotInfo snapInfo) {
        //Updating size not implemented
        return null;
    }

    @Override
    public SnapshotInfo updateContainersSize(SnapshotInfo snapInfo, List<FileServerActiveContainerReportRequest.SnapshotContainer> containersList) {
        //Updating size not implemented
        return null;
    }

    /**
     * Holds the last snapcid of the block that deleteSnapCidBlock removed most recently, so
     * removeInvalidSnapContainers can skip later ids in that block; isValid is false after reset
     * and until a delete succeeds.
     */
    private class SnapcidBlockInfo {
        private boolean isValid;
        private int lastSnapCid;

        void reset() {
            isValid = false;
        }

        boolean isValid() {
            return isValid;
        }

        public void set(boolean isValid, int lastSnapCid) {
            this.isValid = isValid;
            this.lastSnapCid = lastSnapCid;
        }

        public int getLastSnapCid() {
            return lastSnapCid;
        }
    }

    @Override
    public void removeInvalidSnapContainers(int snapId, List<Integer> snapCidList, String spId, Common.Server server) {
        if (snapCidList == null || snapCidList.isEmpty()) {
            return;
        }
        // Sorts the caller's list in place. The largest id goes into the conf before anything is
        // deleted; if that update fails, nothing is queued or deleted.
        Collections.sort(snapCidList);
        int status = tableStore.setMinSnapContainerIdInConf(snapCidList.get(snapCidList.size() - 1));
        if (status != 0) {
            LOG.error("[Update of min snapCid failed while removing invalid snapcids] status: {}", status);
            return;
        }
        // Example: ids [400, 402, 410] with blocks (400,5) and (410,1): 400 deletes the first
        // block and records 404, 402 is skipped, and 410 lies past 404 so it deletes its own
        // block.
        SnapcidBlockInfo prevBlockInfo = new SnapcidBlockInfo();
        for (Integer snapCid : snapCidList) {
            LOG.debug("Removing invalid snapcid {}", snapCid);
            // A delete command for every id in the list goes to the queue of file server spId,
            // also for ids whose block was already removed or whose table delete fails.
            FileServerCommand fsCommand = ContainerUtils.makeFileServerCommandContainerDelete(snapCid, spId, false);
            cntrCmdsQueue.addFileServerWorkUnit(spId, fsCommand);
            if (prevBlockInfo.isValid() && (snapCid <= prevBlockInfo.getLastSnapCid())) {
                continue;
            }
            // Every table delete here skips the log flush; errors are logged at debug level and
            // the loop goes on.
            status = deleteSnapCidBlock(snapId, snapCid, true, prevBlockInfo);
            if (status != 0) {
                LOG.debug("Error while removing invalid snapcid: {} status: {}", snapCid, status);
            }
        }
    }

    //Deletes the block in snapIdToSnapcidsTable which contains snapCid
    private int deleteSnapCidBlock(int snapId, Integer snapCid, boolean skipLogFlush, SnapcidBlockInfo prevBlockInfo) {
        // prevBlockInfo is cleared first, so any failure leaves it invalid. The left neighbour of
        // the combined key must belong to snapId and its block must reach snapCid; the block is
        // then removed from both tables by its start, and prevBlockInfo records its last id. A
        // mismatch or parse failure gives -1.
        if (prevBlockInfo != null) {
            prevBlockInfo.reset();
        }
        KvMsg kvMsg = getLeftAdjacentKey(snapId, snapCid);
        if (kvMsg == null) {
            return -1;
        }
        Long snapIdStartSnapcid = (Long) snapIdToSnapcidsTable.getKeyFromKvStoreKey(kvMsg.getKey());
        if (Util.getHigherIntFromLong(snapIdStartSnapcid) != snapId) {
            return -1;
        }
        SnapIdToSnapcidMapEntry snapCidBlockInfo;
        try {
            snapCidBlockInfo = SnapIdToSnapcidMapEntry.parseFrom(kvMsg.getValue());
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("Unable to parse snapIdToSnapcidMap entry for SnapCid {}", snapCid, e);
            return -1;
        }
        int startSnapcid = Util.getLowerIntFromLong(snapIdStartSnapcid);
        int numSnapcids = snapCidBlockInfo.getBlockCount();
        if (snapCid < (startSnapcid + numSnapcids)) {
            int status = deleteSnapCid(snapId, startSnapcid, skipLogFlush);
            if (status == 0) {
                if (prevBlockInfo != null) {
                    prevBlockInfo.set(true, startSnapcid + numSnapcids - 1);
                }
                LOG.info("[removed snapcid block as part of deleting invalid snapcid] snapId: {} startSnapcid: {} block size: {}", snapId, startSnapcid,
                        numSnapcids);
            }
            return status;
        }
        return -1;
    }

    private KvMsg getLeftAdjacentKey(int snapshotId, int startCid) {
        // Null when the store gives no response or reports no left neighbour.
        KvstoreLookupNearResponse resp = snapIdToSnapcidsTable.lookupNear(Util.makeLongFromInts(snapshotId, startCid));
        if (resp == null) {
            return null;
        }
        return leftAdjacentKeyPresent(resp) ? resp.getLeftKV() : null;
    }

    //Size info is not tracked for these containers
    @Override
    public ContainerSizeInfo getContainerSizeInfo(int containerId) {
        return null;
    }

    @Override
    public List<ContainerInfo> getLocationInfoOfAllSnapcids(int snapshotId) {
        // An empty list means the snapshot has no snapcids; ids that don't resolve are skipped,
        // and null is returned if any lookup throws, dropping the partial list.
        List<ContainerInfo> containersInfo = new ArrayList<ContainerInfo>();
        List<Integer> snapCids = getSnapcidsList(snapshotId);
        if (snapCids == null || snapCids.size() == 0) {
            return containersInfo;
        }
        for (Integer snapCid : snapCids) {
            try {
                ContainerInfo cInfo = getContainerInfoWithLocations(snapshotId, snapCid);
                if (cInfo != null) {
                    containersInfo.add(cInfo);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return containersInfo;
    }

    @Override
    public List<IdScanTable> getTableForCidGenerator() {
        // Offers the reverse table, keyed by block start ids, to the id generator through
        // SnapshotDBLiteCidScanner; the anonymous ArrayList subclass holds just that one entry.
        IdScanTable cidScanTable = new IdScanTable(SnapshotDBLiteCidScanner.getInstance());
        cidScanTable.addTable(snapCidToSnapIdMapping);
        return new ArrayList<IdScanTable>() {
            {
                add(cidScanTable);
            }
        };
    }

    @Override
    public void updateTableStats() {

        // Copies both tables' key counts into the metrics; a KvStoreException skips whatever
        // update remains.
        try {
            cldbMetrics.numSnapIdToSnapcidEntries.set(snapIdToSnapcidsTable.getKeyCnt());
            cldbMetrics.numSnapcidToSnapIdEntries.set(snapCidToSnapIdMapping.getKeyCnt());
        } catch (KvStoreException e) {}
    }

    //The difference between snapcids and rwcids can have at most one metaContainerList and one DataContainerList
    // The order of containers in these lists
    // 1) M1 M2 M3 NC |  NC | D1 D2
    SnapRwList getNextAllocationList(OrderedContainerHolder rwSortedList, OrderedContainerHolder snapSortedList, int nextCidIdx) {
        // Picks the segment for this page. When the volume's containers are all of one type,
        // snapcids and rw cids are taken from nextCidIdx on. Otherwise the page is data once the
        // last allocated snapcid was data, or was the last meta while snapshot and rw meta counts
        // match, and relativeIdx then counts from the first data container: 3 rw metas, 3 snap
        // metas and nextCidIdx 3 give data with relativeIdx 0. Otherwise it pairs snap metas from
        // relativeIdx with rw metas from index snapMCCount, hasMore true.
        List<Long> emptyList = Collections.emptyList();
        if (rwSortedList.isEmpty()) {
            return new SnapRwList(emptyList, emptyList, ContainerType.InvalidType, false);
        }
        if (rwSortedList.hasOnlyOneTypeOfContainer()) {
            List<Long> snapList = snapSortedList.getSubList(nextCidIdx);
            List<Long> rwList = rwSortedList.getSubList(nextCidIdx);
            return new SnapRwList(snapList, rwList, rwSortedList.getContainerTypeIfSingle(), false);
        }

        //Asserting: snapShotSortedList and rwSortedList are non-empty
        boolean shouldConsumeMC = true;
        int relativeIdx = nextCidIdx;
        int snapMCCount = snapSortedList.getMetaContainerCount();
        int rwMCCount = rwSortedList.getMetaContainerCount();
        if (nextCidIdx != 0) {
            int lastCidIdx = nextCidIdx - 1;
            if (snapSortedList.getContainerType(lastCidIdx) == ContainerType.DataContainer
                    || (lastCidIdx == snapSortedList.getMaxMetaContainerIndex() && (snapMCCount == rwMCCount))) {
                shouldConsumeMC = false;
                relativeIdx = nextCidIdx - snapMCCount;
            }
        }

        if (shouldConsumeMC) {
            List<Long> snapList = snapSortedList.getMetaContainerList(relativeIdx);
            List<Long> rwList = rwSortedList.getMetaContainerList(snapMCCount);
            return new SnapRwList(snapList, rwList, ContainerType.MetaDataContainer, true);
        }
        List<Long> snapList = snapSortedList.getDataContainerList(relativeIdx);
        // Rw data cids start after the snapshot's data container count, skipping rw data
        // containers that already have a snapcid.
        List<Long> rwList = rwSortedList.getDataContainerList(snapSortedList.getDataContainerCount());
        return new SnapRwList(snapList, rwList, ContainerType.DataContainer, false);
    }

    private SnapRwList getNextContainerList(OrderedContainerHolder sortedList, int startCid) {
        // Paging for getNSnapshotContainers. With NC 7000, metas [7001, 7002] and data [7003]:
        // startCid 0 gives [7000] with hasMore; 7001 follows the NC, so index 0 is used and the
        // Meta segment comes back with hasMore true; 7003 gives index 2 and the data segment with
        // hasMore false. An invalid start id gives an empty InvalidType list.
        List<Long> emptyList = Collections.emptyList();
        if (startCid == 0) {
            List<Long> outList = new ArrayList<Long>();
            outList.add(sortedList.getNc());
            return new SnapRwList(outList, emptyList, ContainerType.NameSpaceContainer, !sortedList.isEmpty());
        }
        int nextCidIdx;
        int lastConsumedCid = startCid - 1;
        if (lastConsumedCid == sortedList.getGenerationStrippedNc()) {
            nextCidIdx = 0;
        } else {
            nextCidIdx = getNextCidIdx(startCid, sortedList);
        }
        if (nextCidIdx < 0) {
            return new SnapRwList(emptyList, emptyList, ContainerType.InvalidType, false);
        }
        if (sortedList.isEmpty()) {
            return new SnapRwList(emptyList, emptyList, ContainerType.InvalidType, false);
        }

        if (sortedList.hasOnlyOneTypeOfContainer()) {
            List<Long> subList = sortedList.getSubList(nextCidIdx);
            return new SnapRwList(subList, emptyList, sortedList.getContainerTypeIfSingle(), false);
        }
        //Asserting: startedSortedList is non-empty
        List<Long> outList = sortedList.getSingleTypeSubList(nextCidIdx);
        ContainerType cntrType = sortedList.getContainerType(nextCidIdx);
        boolean hasMore = (cntrType == ContainerType.MetaDataContainer);
        return new SnapRwList(outList, emptyList, cntrType, hasMore);
    }

    /**
     * Result of one segment choice: the snapcids and rw cids for the page, their container type,
     * and whether the client should ask again; the rw list is empty on the query path.
     */
    private class SnapRwList {
        List<Long> curSnapList, curRWList;
        ContainerType type;
        boolean hasMore;

        SnapRwList(List<Long> snapList, List<Long> rwList, ContainerType type, boolean hasMore) {
            this.curRWList = rwList;
            this.curSnapList = snapList;
            this.type = type;
            this.hasMore = hasMore;
        }

        boolean hasMore() {
            return hasMore;
        }

        List<Long> getSnapList() {
            return curSnapList;
        }

        List<Long> getRwList() {
            return curRWList;
        }

        ContainerType getType() {
            return type;
        }
    }
}

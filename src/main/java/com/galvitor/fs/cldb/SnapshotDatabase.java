/*
 * Stores snapshot containers in key-value tables. There are striped location tables and striped
 * size tables, both keyed by snapshot container id, plus one map table whose long keys pair a
 * snapshot id with a snapshot container id. initTables must run first, then createAndOpenTables,
 * before any read or write. Creation paths (initializeNewSnapshot, and allocateCids through
 * insertCids) queue rows into Operation batches and apply them. Readers merge the stored row with
 * the live read-write container's info. Size reports adjust both the per-container size row and
 * the snapshot totals, and deletes remove a container's three rows while holding that container's
 * lock.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSizeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateAllocCidsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateAllocCidsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotTableId;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.table.TableUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.GuidMsg;
import com.galvitor.fs.proto.Fileserver.KvMsg;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.KvTableScanner;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Single shared instance obtained through getInstance; most collaborators are other singletons
 * captured at construction, and the KvStore fields stay null until initTables runs.
 */
public class SnapshotDatabase extends SnapshotDatabaseCommon implements SnapshotDBInterface {
    private static final Logger LOG = LogManager.getLogger(SnapshotDatabase.class);

    /**
     * Synchronized so concurrent first callers cannot each build their own instance; later calls
     * return the cached one.
     */
    public static synchronized SnapshotDatabase getInstance() {
        if (s_instance == null) {
            s_instance = new SnapshotDatabase();
        }
        return s_instance;
    }

    private final Containers containers = Containers.getInstance();
    /**
     * Receives the per-fileserver container delete commands queued by removeInvalidSnapContainers.
     */
    private final ContainerCommandsQueue cntrCmdsQueue =
            ContainerCmdsQueue.getInstance();
    /**
     * Counters bumped when location or size rows are queued for insert or delete, not when the
     * operation is applied.
     */
    private final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();
    private final Cluster cluster = Cluster.getInstance();
    /**
     * Read only by updateTableStats, which sets the gauge for the map table's key count.
     */
    private final CLDBMetrics cldbMetrics = CLDBMetricsHolder.getInstance();
    /* containerLocationTable
     * key : containerId
     * value : containerInfo protobuffer.. subset of RW container info
     */
    private List<KvStore<Integer>> containerLocationTables;
    /* containerSizeTable
     * key : containerId
     * value : contianerSizeInfo protobuf
     * This table is updated during initialization of snapshot and whenever
     * snapshot container sizes are reported.
     */
    private List<KvStore<Integer>> containerSizeTables;
    /* snapIdToSnapContainersTable
     * key : snapIdSnapContainerID
     * value : null "a dummy longLive protobuf object"
     * Only to track SnapId to Container relationship.
     * Any additional info on the snapshot should be fetched back from containerLocation table
     */
    //  key = snapId + snap container id
    private KvStore<Long> snapIdToSnapContainersTable;

    /**
     * Assigned only inside getInstance.
     */
    private static SnapshotDatabase s_instance;

    /**
     * Builds one unopened KvStore per stripe for both location and size, plus the single map
     * store. createAndOpenTables must follow with the same numStripeTables. Several methods read
     * stripes 0 to 15 directly, so they expect at least 16 entries in each list.
     */
    @Override
    public void initTables(KvStoreClient kvClnt, Security.CredentialsMsg cldbCredentials,
                           int numStripeTables) {
        containerLocationTables = new ArrayList<>(numStripeTables);
        for (int i = 0; i < numStripeTables; i++) {
            containerLocationTables.add(i, new KvStore<Integer>(kvClnt, cldbCredentials));
        }
        containerSizeTables = new ArrayList<>(numStripeTables);
        for (int i = 0; i < numStripeTables; i++) {
            containerSizeTables.add(i, new KvStore<Integer>(kvClnt, cldbCredentials));
        }
        snapIdToSnapContainersTable = new KvStore<>(kvClnt, cldbCredentials);
    }

    /**
     * Opens stripe i of the location and size lists as "sContainerTable" + i and
     * "sContainerSizeTable" + i, for example "sContainerTable3" for stripe 3. Both use integer
     * keys, while the map table uses long keys. The create flag is passed straight through.
     */
    @Override
    public void createAndOpenTables(boolean create, int numStripeTables) throws Exception {
        for (int i = 0; i < numStripeTables; i++) {
            createAndOpenTable("sContainerTable" + i,
                    containerLocationTables.get(i), Common.FSKeyType.UintKey.getNumber(),
                    create);
        }

        for (int i = 0; i < numStripeTables; i++) {
            createAndOpenTable("sContainerSizeTable" + i,
                    containerSizeTables.get(i), Common.FSKeyType.UintKey.getNumber(), create);
        }

        createAndOpenTable("snapshotSContainerMapTable", snapIdToSnapContainersTable,
                Common.FSKeyType.LongKey.getNumber(), create);
    }

    /**
     * Thin wrapper so the open and create logic lives in tableStore; the key type must match how
     * the table is later queried.
     */
    private void createAndOpenTable(String tableName, KvStore<?> table,
                                    int keyType, boolean create)
            throws Exception {
        tableStore.createAndOpenTable(tableName, table, keyType, create);
    }

    /**
     * Registers 32 stores in one depth-tracking group: stripes 0 to 15 of the location tables
     * followed by stripes 0 to 15 of the size tables. The alarm and hard-limit key counts come
     * from conf, and SnapshotKvStoreDepthAH is attached as the handler.
     */
    public void addSnapTableForDepthMonitoring() {
        int numStripeTables = 16;
        List<KvStore> snapKvStoresToMonitor = new ArrayList<KvStore>();

        long stripeTablesAlarmThreshold = conf.snapCntrKeyCountAlarmThreshold();
        long stripeTablesHardLimitThreshold = conf.snapContainerKeyCountHardLimit();

        for (int i = 0; i < numStripeTables; i++) {
            snapKvStoresToMonitor.add(containerLocationTables.get(i));
        }

        for (int i = 0; i < numStripeTables; i++) {
            snapKvStoresToMonitor.add(containerSizeTables.get(i));
        }

        KvStoreDepthTracker.getInstance().addKvStoreToGroup("SnapshotLocSizeTable",
                snapKvStoresToMonitor,
                stripeTablesAlarmThreshold, stripeTablesHardLimitThreshold,
                new SnapshotKvStoreDepthAH());
    }

    @Override
    public List<ContainerInfo> getContainerInfoOfAllSnapshots() {
        List<ContainerInfo> cInfos = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            List<ContainerInfo> tempInfos = getContainerInfos(containerLocationTables.get(i));
            cInfos.addAll(tempInfos);
        }
        return cInfos;
    }

    /**
     * Scans every key from 0 to Integer.MAX_VALUE and uses only the key. Each id is resolved again
     * through getContainerInfoWithLocations, which rereads the row and merges it with the
     * read-write container. Ids whose snapshot row or read-write container is missing are dropped
     * rather than returned as null.
     */
    private List<ContainerInfo> getContainerInfos(KvStore<Integer> table) {
        List<ContainerInfo> cs = new ArrayList<>();
        Scanner scan = table.getScanner(0, Integer.MAX_VALUE, true);
        KvMsg msg = null;

        while ((msg = scan.next()) != null) {
            int containerId = msg.getKey().getIntKey();
            ContainerInfo cInfo = null;

            cInfo = getContainerInfoWithLocations(containerId);

            if (cInfo != null) {
                // Size fields live in a separate table, so they are copied onto the merged info
                // before it is added.
                cInfo = populateContainerSize(cInfo);
                cs.add(cInfo);
            }
        }

        scan.close();
        return cs;

    }

    @Override
    public ContainerSizeInfo getContainerSizeInfo(int containerId) {
        byte[] data = null;
        ContainerSizeInfo csinfo = null;
        try {
            data = containerSizeTables.get(stripeIdx(containerId)).lookup(containerId);
            if (data != null) {
                csinfo = ContainerSizeInfo.parseFrom(data);
                // Inserts pass rows through pruneContainerSizeInfo, so the id is put back here
                // from the lookup key.
                csinfo = ContainerMacros.setCidInSizeInfo(csinfo, containerId);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Table : snapshotContainerSizeInfoLookup : " +
                            Util.printContainerSizeInfo(csinfo));
                }
            } else {
                LOG.debug("ContainerSize lookup returned null for cid {}", containerId);
            }
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("[InvalidProtocolBufferException] Unable to parse container size info for cid {}",
                    containerId);
        }
        return csinfo;
    }


    @Override
    public ContainerInfo getContainerInfoWithLocations(int snapCid) {
        LOG.trace("[getContainerInfoWithLocations(): snapCid = {} cldb mode: {}",
                snapCid, conf.getMode());
        ContainerInfo sCInfo = getContainerInfo(snapCid);
        if (sCInfo == null) {
            return null;
        }
        ContainerInfo rwCInfo = RWContainerDB.getInstance().
                getContainerInfoWithLocations(sCInfo.getRwContainerId());
        if (rwCInfo == null) {
            LOG.debug("[Unable to find rw container info] rwCid: {} snapCid: {}",
                    sCInfo.getRwContainerId(), snapCid);
            return null;
        }
        return Containers.mergeSnapshotContainerInfoFromRW(snapCid, sCInfo, rwCInfo);
    }

    /**
     * Returns the raw stored row. When on-disk size reduction is enabled it lacks the fields
     * cleared by reduceContainerLocationInfoSize. An unparsable row is treated the same as a
     * missing one.
     */
    private ContainerInfo getContainerInfo(int containerId) {
        byte[] data = null;
        ContainerInfo cinfo = null;

        data = containerLocationTables.get(stripeIdx(containerId)).lookup(containerId);
        if (data != null) {
            try {
                cinfo = ContainerInfo.parseFrom(data);
            } catch (InvalidProtocolBufferException e) {
                cinfo = null;
            }
        }
        if (cinfo == null) {
            LOG.debug("snapshotContainerLookup(): Lookup returned null. Cid: {}", containerId);
        }
        return cinfo;
    }

    /**
     * Copies owned, shared and logical sizes from the size table onto a new message. When no size
     * row exists, the returned copy keeps whatever sizes cinfo already had.
     */
    private ContainerInfo populateContainerSize(ContainerInfo cinfo) {
        ContainerSizeInfo csinfo = getContainerSizeInfo(cinfo.getContainerId());
        ContainerInfo.Builder newCInfo = ContainerInfo.newBuilder(cinfo);
        if (csinfo != null) {
            newCInfo.setOwnedSizeMB(csinfo.getOwnedSizeMB());
            newCInfo.setSharedSizeMB(csinfo.getSharedSizeMB());
            newCInfo.setLogicalSizeMB(csinfo.getLogicalSizeMB());
        }
        return newCInfo.build();
    }

    /**
     * Every read, write and delete of a cid goes through this one mapping, so all of them land in
     * the same stripe of each striped list.
     */
    private int stripeIdx(int containerId) {
        return Table.stripeIdx(containerId);
    }

    /**
     * Used for updates of rows that already exist, so the key is not verified.
     */
    private void insertContainerSizeInfo(Operation op, ContainerSizeInfo csInfo) {
        insertContainerSizeInfo(op, csInfo, false /* verify key */);
    }

    private void insertContainerSizeInfo(Operation op, ContainerSizeInfo csInfo, boolean verifyKey) {
        metrics.containerSzUpdate.inc();
        // The id is read before pruning, so the table key always comes from the caller's message.
        int containerId = csInfo.getContainerId();

        csInfo = ContainerMacros.pruneContainerSizeInfo(csInfo);

        op.insert(containerSizeTables.get(stripeIdx(containerId)),
              containerId, csInfo, verifyKey);
    }

    @Override
    public int initializeNewSnapshot(SnapshotInfo sInfo, ContainerInfo rwCInfo, GuidMsg creatorUuid,
                                     VolumeProperties volProps) {
        int creatorContainerId = -1;
        GuidMsg creatorVolumeUuid = creatorUuid;
        if (rwCInfo.getCreatorContainerId() != 0) {
            creatorContainerId = rwCInfo.getCreatorContainerId();
        } else {
            creatorContainerId = rwCInfo.getContainerId();
        }

        // Creator volume uuid precedence: the uuid stored on the read-write container, then one
        // derived from the cluster uuid and volProps when getUseActualCreatorId is set, else the
        // caller's creatorUuid, which may be null.
        if (rwCInfo.hasCreatorVolumeUuid()) {
            creatorVolumeUuid = rwCInfo.getCreatorVolumeUuid();
        } else if (rwCInfo.getUseActualCreatorId()){
            creatorVolumeUuid = Util.getUniqueVolumeUuid(cluster.getUuid(), volProps);
        }

        ContainerInfo.Builder snapshotRootContainer = ContainerInfo.newBuilder()
                .setContainerId(sInfo.getRootContainerId())
            .setRwContainerId(rwCInfo.getContainerId())
                .setSnapshotId(sInfo.getSnapshotId())
                .setNameContainer(true)
                .setRwVolumeId(rwCInfo.getVolumeId())
                .setLatestEpoch(rwCInfo.getLatestEpoch())
                .setCreatorContainerId(creatorContainerId);
        if (creatorVolumeUuid != null) {
            snapshotRootContainer.setCreatorVolumeUuid(creatorVolumeUuid);
        }

        if (sInfo.getIsMirrorSnapshot()) {
            snapshotRootContainer.setMirrorContainer(rwCInfo.getMirrorContainer());
        }

        ContainerSizeInfo.Builder snapshotRootContainerSize = ContainerSizeInfo.newBuilder()
                .setContainerId(sInfo.getRootContainerId())
                .setSnapshotId(sInfo.getSnapshotId());
        Operation op = new Operation(kvClient(), cldbCredentials());
        // Only the location and size inserts ask for key verification; the map and relation
        // inserts pass false or use the default.
        insertContainerLocationInfo(op, snapshotRootContainer.build(), true /* verify key */);
        insertContainerSizeInfo(op, snapshotRootContainerSize.build(), true /* verify key */);
        op.insert(snapIdToSnapContainersTable,
                TableUtils.getSnapContainerAndSnapId(sInfo.getSnapshotId(), sInfo.getRootContainerId()),
                dummyProtobuf, false);
        op.insert(snapshotInfoTable(), sInfo.getSnapshotId(), sInfo, false);
        op.insert(volIdToSnapNameRelation(),
                TableUtils.getVolIdSnapshotNameKey(rwCInfo.getVolumeId(), sInfo.getSnapshotName()),
                SnapshotTableId.newBuilder().setSnapshotId(sInfo.getSnapshotId()).build());
        op.insert(volIdToSnapIdRelation(),TableUtils.getVolumeIdAndSnapshotId(sInfo.getRwVolumeId(),sInfo.getSnapshotId()),dummyProtobuf, false);

        int status = op.apply();
        if (status != 0) {
            LOG.warn("[SnapshotCreateInit] Table operation failed with status {}", status);
            // Status 17 is treated as fatal: besides being returned, it shuts the CLDB down with a
            // message naming the root container id.
            if (status == 17) {
                String error = "Snapshot container id " + sInfo.getRootContainerId() +
                        " might have been in use. Shutting down";
                shutdown(error, new Exception(error));
            }
        }
        return status;
    }

    /**
     * Strips IP addresses, then possibly drops more fields before storing. The key is taken from
     * the original cInfo because the reduction clears the container id.
     */
    private void insertContainerLocationInfo(Operation op, ContainerInfo cInfo, boolean verifyKey) {
        ContainerInfo.Builder newCInfo = Containers.stripIpAddresses(cInfo);

        metrics.containerLocUpdate.inc();

        op.insert(containerLocationTables.get(stripeIdx(cInfo.getContainerId())),
                cInfo.getContainerId(), reduceContainerLocationInfoSize(newCInfo.build()), verifyKey);
    }

    /**
     * With reduction enabled, the id, volume, epoch, every server list and the in-memory metadata
     * are removed from the stored copy. Callers read rows back through the merge with read-write
     * info rather than using them raw.
     */
    private ContainerInfo reduceContainerLocationInfoSize(ContainerInfo cInfo) {
        if (!conf.getOnDiskContainerSizeReductionEnabled()) {
            return cInfo;
        }
        return ContainerInfo.newBuilder(cInfo)
                .clearContainerId()
                .clearRwVolumeId()
                .clearLatestEpoch()
                .clearMServer()
                .clearAServers()
                .clearIServers()
                .clearUServers()
                .clearContainerInMemoryMetaData()
                .build();
    }

    @Override
    public int allocateCids(SnapshotCreateAllocCidsRequest req,
                            SnapshotCreateAllocCidsResponse.Builder resp,
                            VolumeProperties volProps)
            throws Exception {
        int volumeId = req.getVolumeId();
        int snapshotId = req.getSnapId();
        // Mappings already stored by earlier calls for this snapshot, starting from the request's
        // read-write and snapshot start ids.
        Map<Integer, Integer> snapContainersMap = getRwCidToSnapCidMapping(snapshotId,
                req.getStartContainerId(),
                req.getStartSnapContainerId());  // rw container id to snap container id mapping
        int num = 0;
        // Defaults to false so a scan that runs out before the page limit reports no more
        // containers.
        resp.setHasMoreContainers(false);
        List<ContainerInfo> cInfos = new ArrayList<>();
        List<Integer> snapshotContainerIds = new ArrayList<>();
        KvTableScanner volumeContainersMapScanner = VolumeCidScanner.getInstance().
                getNonMetaCidScanner(volumeId, req.getStartContainerId(), true);
        KvMsg msg;
        while ((msg = volumeContainersMapScanner.next()) != null) {
            // num counts every scanned entry, name containers included, because it is incremented
            // before the name-container skip.
            ++num;
            long volumeContainer = msg.getKey().getLongKey();
            int containerId = Util.getLowerIntFromLong(volumeContainer);
            ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookup(containerId);
            // Aborts the whole page and closes the scanner; nothing has been written yet at this
            // point.
            if (cInfo == null) {
                volumeContainersMapScanner.close();
                return 2;
            }
            if (cInfo.getNameContainer()) {
                // Name containers are not added to snap container list, thus no need to check them
                continue;
            }
            long snapshotContainerId;
            Integer oldSnapCid = snapContainersMap.get(containerId);
            // A retried request reuses the stored snapshot cid, so only read-write containers
            // without a mapping get a new id and new rows.
            if (oldSnapCid == null) {
                cInfos.add(cInfo);
                snapshotContainerId = SnapcidAllocator.getInstance().allocateId();
                snapshotContainerIds.add((int) snapshotContainerId);
            } else {
                snapshotContainerId = oldSnapCid;
            }
            resp.addRwCids(containerId);
            resp.addSnapCids((int) snapshotContainerId);
            // An empty Server is added when there is no master, keeping masterServers
            // index-aligned with rwCids and snapCids.
            Common.Server.Builder masterBuilder = Common.Server.newBuilder();
            if (cInfo.hasMServer()) {
                masterBuilder.setServerId(cInfo.getMServer().getServerId());
                masterBuilder.addAllIps(cInfo.getMServer().getIpsList());
                masterBuilder.addAllIpv6Addrs(cInfo.getMServer().getIpv6AddrsList());
                masterBuilder.addAllSecondaryPorts(cInfo.getMServer().getSecondaryPortsList());
            }
            resp.addMasterServers(masterBuilder.build());
            if (num != req.getNumContainers()) {
                continue;
            }

            // Peeks one more entry only to set hasMoreContainers; that entry is consumed and not
            // returned, and the caller's next start id decides where the following page begins.
            if (volumeContainersMapScanner.next() != null) {
                resp.setHasMoreContainers(true);
            } else {
                resp.setHasMoreContainers(false);
            }
            break;
        }
        volumeContainersMapScanner.close();

        // Nothing is written when every container was already mapped. VolumeManager supplies the
        // fallback creator uuid that insertCids uses when a container has none of its own.
        if (cInfos.size() > 0) {
            GuidMsg creatorVolumeUuid = VolumeManager.getInstance().getCreatorVolumeUuid(volProps);
            int status = insertCids(snapshotContainerIds, cInfos, snapshotId, volumeId, creatorVolumeUuid, volProps);
            if (status != 0) {
                LOG.error("SnapshotCreateAllocCids : VolId: {} SnapId: {} Error during table update with status: {}",
                        volumeId, snapshotId, status);
                return status;
            }
        }
        LOG.debug("SnapshotCreateAllocCids : volume {} SnapId: {} assigning {} snapshot containers",
                volProps.getVolumeName(), snapshotId, cInfos.size());
        return 0;
    }


    /**
     * Scans this snapshot's map entries from startSnapCid and reads each snapshot row to learn its
     * read-write cid. Entries whose row is missing, or whose read-write cid is below
     * startRwContainerId, are left out. The result maps read-write cid to snapshot cid; a
     * duplicate read-write cid keeps the last one scanned.
     */
    private Map<Integer, Integer> getRwCidToSnapCidMapping(int snapId, int startRwContainerId,
                                                           int startSnapCid) {
        Scanner scanner = null;

        Map<Integer, Integer> snapmap = new HashMap<>();
        LOG.debug("Fetching SnapCids whose rwCid is greater than {} snapId: {}",
                startRwContainerId, snapId);
        scanner = getSnapCidsScanner(snapId, startSnapCid);

        KvMsg msg;
        while ((msg = scanner.next()) != null) {
            // The low 32 bits of the map key hold the snapshot cid.
            int  snapCid = Util.getLowerIntFromLong(msg.getKey().getLongKey());

            ContainerInfo cInfo = getContainerInfo(snapCid);
            if (cInfo == null) {
                LOG.debug("Lookup failed for containerId {} in snapIdToSnapContainersTable", snapCid);
                continue;
            }
            if (cInfo.getRwContainerId() < startRwContainerId)
                continue;
            snapmap.put(cInfo.getRwContainerId(), snapCid);
        }

        scanner.close();
        return snapmap;
    }

    /**
     * snapshotContainerIds and rwContainerInfos are parallel lists, and entry i pairs a new
     * snapshot cid with its read-write container. Each pair queues three mutations: location, size
     * and map entry. Creator id and creator uuid follow the same precedence as in
     * initializeNewSnapshot. Batches are applied as they fill, so batches applied before a failure
     * stay applied.
     */
    private int insertCids(List<Integer> snapshotContainerIds,
                           List<ContainerInfo> rwContainerInfos,
                           int snapshotId,
                           int rwVolumeId,
                           GuidMsg uuid, VolumeProperties volProps) {
        int numMutations = 0;
        Operation op = new Operation(kvClient(), cldbCredentials());
        for (int i = 0; i < snapshotContainerIds.size(); i++) {
            int creatorContainerId = -1;
            if (rwContainerInfos.get(i).getCreatorContainerId() != 0) {
                creatorContainerId = rwContainerInfos.get(i).getCreatorContainerId();
            } else {
                creatorContainerId = rwContainerInfos.get(i).getContainerId();
            }

            ContainerInfo.Builder sCInfo = ContainerInfo.newBuilder()
                    .setContainerId(snapshotContainerIds.get(i))
                    .setRwContainerId(rwContainerInfos.get(i).getContainerId())
                    .setLatestEpoch(rwContainerInfos.get(i).getLatestEpoch())
                    .setRwVolumeId(rwVolumeId)
                    .setSnapshotId(snapshotId)
                    .setCreatorContainerId(creatorContainerId);
            GuidMsg tmpCreatorVolumeUuid = uuid;
            if (rwContainerInfos.get(i).hasCreatorVolumeUuid()) {
                tmpCreatorVolumeUuid = rwContainerInfos.get(i).getCreatorVolumeUuid();
            } else if (rwContainerInfos.get(i).getUseActualCreatorId()) {
                tmpCreatorVolumeUuid = Util.getUniqueVolumeUuid(cluster.getUuid(), volProps);
            }
            if (tmpCreatorVolumeUuid != null) {
                sCInfo.setCreatorVolumeUuid(tmpCreatorVolumeUuid);
            }

            if (rwContainerInfos.get(i).hasMirrorContainer()) {
                sCInfo.setMirrorContainer(rwContainerInfos.get(i).getMirrorContainer());
            }

            ContainerSizeInfo.Builder scSizeInfo = ContainerSizeInfo.newBuilder()
                    .setContainerId(snapshotContainerIds.get(i))
                    .setSnapshotId(snapshotId);
            long snapshotAndContainerId = TableUtils.getSnapContainerAndSnapId(snapshotId, sCInfo.getContainerId());

            insertContainerLocationInfo(op, sCInfo.build(), true /* verify key */);
            insertContainerSizeInfo(op, scSizeInfo.build(), true /* verify key */);
            // Location and size rows count as two mutations and the map entry as one, so each
            // container adds three.
            numMutations += 2;

            op.insert(snapIdToSnapContainersTable, snapshotAndContainerId, dummyProtobuf, false);
            ++numMutations;

            // At three per container a batch reaches 20 after 7 containers, with 21 mutations.
            // With 10 containers, the batch at i = 6 is applied without a log flush, and the
            // remaining 9 mutations are applied with a flush after the loop. With exactly 7
            // containers, i = 6 is also the last index, so that batch flushes and the tail block
            // is skipped.
            if (numMutations >= 20) {
                if (i == (snapshotContainerIds.size() - 1)) {
                    // sync log on final operation
                    op.setSkipLogFlush(false);
                } else {
                    // skip sync for intermediate operations
                    op.setSkipLogFlush(true);
                }

                int status = op.apply();
                if (status != 0) {
                    LOG.warn("Table SnapshotCreateAllocCids: " +
                            "Table operation failed with status {}", status);
                    // As in initializeNewSnapshot, status 17 shuts the CLDB down, here naming the
                    // whole id list because the failing id is not known.
                    if (status == 17) {
                        String error = "One of the snapshot container identities in " +
                                snapshotContainerIds + " might have been in use. Shutting down";
                        shutdown(error, new Exception(error));
                    }
                    return status;
                }

                // A fresh Operation per batch; mutations are never carried across batches.
                op = new Operation(kvClient(), cldbCredentials());
                numMutations = 0;
            }
        }
        // Applies the leftover partial batch with a log flush; its status is returned even when
        // non-zero.
        if (numMutations > 0) {
            op.setSkipLogFlush(false);
            int status = op.apply();
            if (status != 0) {
                LOG.warn("Table SnapshotCreateAllocCids: " +
                        "Table operation failed with status {}", status);
                if (status == 17) {
                    String error = "One of the snapshot container identities in " +
                            snapshotContainerIds + " might have been in use. Shutting down";
                    shutdown(error, new Exception(error));
                }
            }
            return status;

        }
        return 0;
    }

    @Override
    public void removeInvalidSnapContainers(int snapId, List<Integer> snapCidList,
                                            String spid, Common.Server server) {
        if (snapCidList.isEmpty()) {
            return;
        }
        // Largest cid in the list, used as the new configured minimum; a list of 5001 and 5007
        // gives 5007.
        int maxSnapCid = 0;
        for (Integer snapCid : snapCidList) {
            if (maxSnapCid < snapCid) {
                maxSnapCid = snapCid;
            }
        }

        // Without CID reuse, always force a min SNAPCID.
        if (!conf.isCidReuseInEffect()) {
            // If recording the minimum fails, the method returns before queuing any command or
            // deleting any row.
            int status = tableStore.setMinSnapContainerIdInConf(maxSnapCid);
            if (status != 0) {
                LOG.error("removeInvalidSnapContainers : Updating conf for min SNAPCID failed {}",
                        status);
                return;
            }
        }

        for (Integer snapCid : snapCidList) {
            LOG.debug("Removing invalid snap container {} reported by fileserver {}", snapCid,
                    Util.printIPAddresses(server));
            FileServerCommand delC = ContainerUtils.makeFileServerCommandContainerDelete(
                    snapCid, spid, false);
            cntrCmdsQueue.addFileServerWorkUnit(spid, delC);
            ContainerInfo cInfo = snapshotContainerLookup(snapCid);
            if (cInfo != null) {
                int status = deleteSnapCid(snapId, snapCid, true);
                if (status != 0) {
                    LOG.error("removeInvalidSnapContainers : Error during removing " +
                            " keys for snapshot container: {} status: {}",
                            snapCid, status);
                }
            }
        }
    }

    @Override
    public int deleteAllSnapcids(Integer snapshotId) {
        List<Integer> snapcids = getSnapcidsList(snapshotId);

        // Without CID reuse, always force a min SNAPCID.
        if (!conf.isCidReuseInEffect()) {
            int retval = setMinSnapcidConfigValue(snapcids);
            if (retval != 0)
                return retval;
        }

        for (Integer snapcid : snapcids) {
            int status = deleteSnapCid(snapshotId, snapcid, true/*Skip Flush*/);
            if (status != 0) {
                LOG.error("Error removing snapcid {} status: {}", snapcid, status);
                return -1;
            }
            PurgeExecutor.throttleKeyDeletes(3);
        }
        return 0;
    }

    /**
     * Takes the largest cid and stores it as the configured minimum; an empty list stores 0. Any
     * failure becomes -1.
     */
    private int setMinSnapcidConfigValue(List<Integer> snapcids) {
        int maxSnapCid = 0;
        for (Integer snapcid : snapcids) {
            if (maxSnapCid < snapcid)
                maxSnapCid = snapcid;
        }

        int status = tableStore.setMinSnapContainerIdInConf(maxSnapCid);
        if (status != 0) {
            LOG.error("Updating conf for min SNAPCID failed {}", status);
            return -1;
        }
        return 0;
    }

    /**
     * Deletes the location row, the size row and the map entry in one Operation while the
     * container lock is held. The map key is built with makeLongFromInts(snapId, snapCid), the
     * same layout the scanners read. The delete counters rise even when apply fails, and the lock
     * is released in finally on every path.
     */
    private int deleteSnapCid(int snapId, int snapCid, boolean skipLogFlush) {
        int status;
        containers.lockContainer(snapCid);
        try {
            Operation op = new Operation(kvClient(), cldbCredentials());
            op.setSkipLogFlush(skipLogFlush);
            op.delete(containerLocationTables.get(stripeIdx(snapCid)), snapCid);
            op.delete(containerSizeTables.get(stripeIdx(snapCid)), snapCid);
            op.delete(snapIdToSnapContainersTable, Util.makeLongFromInts(snapId, snapCid));
            status = op.apply();
            if (status == 0) {
                LOG.debug("Removed SnapCid {} from SnapshotDB", snapCid);
            }
            metrics.containerLocDelete.inc();
            metrics.containerSzDelete.inc();
        } finally {
            containers.unlockContainer(snapCid);
        }
        return status;
    }

    @Override
    public boolean getNSnapshotContainers(int snapshotId, int startCid,
                                          List<ContainerInfo> cInfos, int numSnapshots) {
        Scanner snapshotContainersMapScanner = null;
        snapshotContainersMapScanner = getSnapCidsScanner(snapshotId, startCid);
        int num = 0;
        boolean hasMore = false;
        KvMsg msg;
        while ((msg = snapshotContainersMapScanner.next()) != null) {
            long snapshotSContainer = msg.getKey().getLongKey();
            int sContainerId = Util.getLowerIntFromLong(snapshotSContainer);
            ContainerInfo cInfo = snapshotContainerLookup(sContainerId);
            if (cInfo == null)
                continue;
            ++num;
            cInfos.add(cInfo);
            if (num < numSnapshots)
                continue;
            // true only means another map entry follows; that entry might itself fail lookup on
            // the next page.
            hasMore = snapshotContainersMapScanner.next() != null;
            break;
        }
        snapshotContainersMapScanner.close();
        return hasMore;
    }

    @Override
    public ContainerInfo snapshotContainerLookup(int snapContainerId) {
        ContainerInfo cInfo = getContainerInfo(snapContainerId);
        if (cInfo == null) {
            return null;
        }
        ContainerInfo rwCInfo = ActiveContainersMap.getInstance().
                containerLookup(cInfo.getRwContainerId());
        if (rwCInfo == null) {
            LOG.debug("snapshotContainerLookup: " +
                            "Could not find  RW Container Info Cid info : " +
                            "for snapshot containerID: {}",
                    cInfo.getRwContainerId(), cInfo.getContainerId());
            return null;
        }
        return Containers.mergeSnapshotContainerInfoFromRW(snapContainerId, cInfo, rwCInfo);

    }

    @Override
    public SnapshotInfo updateContainerSize(int snapCid,
                                            int ownedSizeMB,
                                            int sharedSizeMB,
                                            SnapshotInfo snapInfo) {
        ContainerSizeInfo scsInfo = getContainerSizeInfo(snapCid);
        if (scsInfo == null) {
            LOG.info("[ACR SnapshotSizeUpdate] ContainerSizeInfo Not Found in DB. snapContainerId: {}",
                    snapCid);
            return null;
        }

        // Arithmetic is done in long, so large totals do not overflow int.
        long newOwnedSize = snapInfo.getSnapshotOwnedSizeMB() +
                                (ownedSizeMB - scsInfo.getOwnedSizeMB());
        long newSharedSize = snapInfo.getSnapshotSharedSizeMB() +
                               (sharedSizeMB - scsInfo.getSharedSizeMB());

        ContainerSizeInfo newSizeInfo = ContainerSizeInfo.newBuilder(scsInfo)
                .setOwnedSizeMB(ownedSizeMB)
                .setSharedSizeMB(sharedSizeMB)
                .build();
        SnapshotInfo newSnapshotInfo = SnapshotInfo.newBuilder(snapInfo)
                .setSnapshotOwnedSizeMB(newOwnedSize)
                .setSnapshotSharedSizeMB(newSharedSize)
                .build();

        LOG.debug("[updateSnapshotContainerSize] SnapId: {} SnapCid: {}",
                newSnapshotInfo.getSnapshotId(), newSizeInfo.getContainerId());
        Operation op = tableStore.createOperation(true /*skip Flush*/);
        SnapshotDB.getInstance().insertSnapshotInfo(op, newSnapshotInfo);
        insertContainerSizeInfo(op, newSizeInfo);
        int status = op.apply();
        if (status == 0) {
            return newSnapshotInfo;
        }
        return null;
    }

    @Override
    public SnapshotInfo updateContainersSize(SnapshotInfo snapInfo,
                                             List<FileServerActiveContainerReportRequest.SnapshotContainer> sCntrs) {

        Operation op = tableStore.createOperation(true /*skip Flush*/);
        long newOwnedSize = snapInfo.getSnapshotOwnedSizeMB();
        long newSharedSize = snapInfo.getSnapshotSharedSizeMB();

        for (FileServerActiveContainerReportRequest.SnapshotContainer ent : sCntrs) {
            int cid = ent.getSContainer().getCid();
            int ownedSizeMB = ent.getSnapshotContainerSizeMB();
            int sharedSizeMB = ent.getSnapshotContainerSharedMB();

            ContainerSizeInfo scsInfo = getContainerSizeInfo(cid);
            if (scsInfo == null) {
                LOG.debug("snapContainerId: {} not found in table. " +
                        "It will get handled as part of FCR", cid);
                continue;
            }
            // Differences are computed against the stored row before it is replaced, so a repeated
            // identical report contributes zero.
            int diffOwned = ownedSizeMB - scsInfo.getOwnedSizeMB();
            int diffShared = sharedSizeMB - scsInfo.getSharedSizeMB();
            newOwnedSize += diffOwned;
            newSharedSize += diffShared;

            // Nothing to write when the sizes are unchanged.
            if (diffOwned == 0 && diffShared == 0)
                continue;

            ContainerSizeInfo newSizeInfo = ContainerSizeInfo.newBuilder(scsInfo)
                    .setOwnedSizeMB(ownedSizeMB)
                    .setSharedSizeMB(sharedSizeMB)
                    .build();
            insertContainerSizeInfo(op, newSizeInfo);
        }
        SnapshotInfo newSnapshotInfo = SnapshotInfo.newBuilder(snapInfo)
                .setSnapshotOwnedSizeMB(newOwnedSize)
                .setSnapshotSharedSizeMB(newSharedSize)
                .build();
        SnapshotDB.getInstance().insertSnapshotInfo(op, newSnapshotInfo);

        int status = op.apply();
        if (status == 0) {
            return newSnapshotInfo;
        }
        return null;
    }

    @Override
    public List<Integer> getSnapcidsList(Integer snapId) {
        List<Integer> snapCids = new ArrayList<Integer>();
        KvMsg msg;
        Scanner scmScanner = getSnapCidsScanner(snapId, 0);

        while ((msg = scmScanner.next()) != null) {
            long key = msg.getKey().getLongKey();
            snapCids.add(Util.getLowerIntFromLong(key));
        }

        scmScanner.close();
        return snapCids;
    }

    /**
     * Key range runs from (snapId, startSnapCid) up to Util.getMax(snapId), which keeps the scan
     * to entries of this one snapshot.
     */
    private Scanner getSnapCidsScanner(int snapId, int startSnapCid) {
        return snapIdToSnapContainersTable.getScanner(
                Util.makeLongFromInts(snapId, startSnapCid),
                Util.getMax(snapId), true);
    }

    @Override
    public int getMaxSnapcid() {
        int maxContainerId = SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN;
        for (int i = 0; i < 16; i++) {
            // Get the maximum ContainerId from the Table by looping
            // across all stripes and picking the maximum amongst all.
            maxContainerId = Math.max(maxContainerId,
                    tableStore.getMaxIdFromTable(
                            containerLocationTables.get(i)));
        }
        return Math.max(maxContainerId, conf.cldbMinSnapContainerId());
    }

    /**
     * Hands the message and exception to the running CLDB's shutdown.
     */
    private void shutdown(String error, Exception exception) {
        CLDBServerHolder.getInstance().getCLDB().shutdown(error, exception);
    }

    @Override
    public List<ContainerInfo> getLocationInfoOfAllSnapcids(int snapId) {
        List<ContainerInfo> containersInfo = new ArrayList<>();
        List<Integer> snapCids = getSnapcidsList(snapId);
        if (snapCids == null || snapCids.size() == 0) {
            return containersInfo;
        }

        for (Integer snapCid : snapCids) {
            containersInfo.add(getContainerInfoWithLocations(snapCid));
        }

        return containersInfo;
    }

    @Override
    public List<IdScanTable> getTableForCidGenerator() {
        return new ArrayList<IdScanTable>() {
            {
                add(new IdScanTable(containerLocationTables,
                        SingleIdPerEntryScanner.getInstance()));
            }
        };
    }

    @Override
    public void updateTableStats() {
        try {
            cldbMetrics.numSnapIdToSnapcidEntriesOld.set(
                    this.snapIdToSnapContainersTable.getKeyCnt());
        } catch (KvStoreException ignored) {
        }
    }

}

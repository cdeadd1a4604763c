/*
 * Stores and reads container metadata for a read-write container database. The data lives in
 * striped key-value tables: container location, static container info and container size, plus two
 * volume-to-container maps keyed by a long built from a volume id and a container id. initTables
 * must run before createAndOpenTables or any other table access, because every table field stays
 * null until it builds them. When on-disk container size reduction is enabled, writes pass through
 * reduceContainerInfoSize and reads pass back through mergeContainerInfo and convertContainerInfo
 * to rebuild a full record. Slave read-only instances read through an LRU cache, and multi-row
 * changes are gathered into one Operation and applied together.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.util.LRUCache;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RWContainerDB implements ContainerDB {

    private static final Logger LOG = LogManager.getLogger(RWContainerDB.class);

    private final Table tableStore;
    private final Topology topology;
    private final CLDBConfiguration conf;
    private final CLDBMetrics metrics;
    /**
     * A prebuilt message whose one field is set to 0; insertInNonMCVolumeMap writes it as the
     * value for each key, so no message is built per insert.
     */
    private final CLDBProto.DummyProtobuf dummyProtobuf;
    private final StoragePoolManager spManager;


    private static RWContainerDB s_instance;

    /**
     * Builds the shared instance lazily under the class lock. The constructor is public, though,
     * so code that calls new RWContainerDB() directly gets a separate instance with its own slave
     * cache and table fields.
     */
    public static synchronized RWContainerDB getInstance() {
        if (s_instance == null) {
            s_instance = new RWContainerDB();
        }
        return s_instance;
    }

    /**
     * Pulls the shared table store, configuration, topology, metrics and storage pool manager,
     * then sizes the slave cache. The field initializers declared further down, such as
     * slaveReadFromNewTables and verificationCache, run before this body despite their textual
     * position.
     */
    public RWContainerDB() {
        this.tableStore = Table.getInstance();
        this.conf = CLDBConfigurationHolder.getInstance();
        this.topology = Topology.getInstance();
        this.metrics = CLDBMetricsHolder.getInstance();

        // The cache gets 2% of the max heap, and each entry is counted as 256 bytes. For example,
        // a 1 GiB heap (1073741824 bytes) gives 2147483648 / 100 = 21474836, then / 256 = 83886
        // entries, with integer division truncating at each step.
        long maxmem = Runtime.getRuntime().maxMemory();

        // allow 2% maxmem for this cache
        long totalRecordsCached = ((maxmem * 2) / 100) / 256;
        this.slaveContainerInfosMap = new LRUCache(totalRecordsCached);
        this.dummyProtobuf = CLDBProto.DummyProtobuf.newBuilder().setDummyField(0).build();
        this.spManager = StoragePoolManager.getInstance();
    }
    
    /**
     * Starts false and flips to true once a slave sees the upgrade config set to 1. Nothing shown
     * ever sets it back, and once it is true the config is no longer polled.
     * lastTimeSlaveCheckedForUpgrade throttles those config reads.
     */
    private boolean slaveReadFromNewTables = false;
    private long lastTimeSlaveCheckedForUpgrade = 0;
    /**
     * Set only by initTables and passed to every Operation built here, so any write before
     * initTables gets null client and credentials.
     */
    private KvStoreClient kvClnt;
    private Security.CredentialsMsg cldbCredentials;
    private VerificationCache verificationCache = VerificationCache.getInstance();

    /**
     * Builds one KvStore per logical table: a pair of old and new location tables, a pair of old
     * and new size tables, and a static info table for each stripe, plus the two volume maps.
     * add(i, ...) keeps each list index equal to the stripe number. The stores are only
     * constructed here; createAndOpenTables opens them by name.
     */
    public void initTables(KvStoreClient kvClnt, Security.CredentialsMsg cldbCredentials, int numStripeTables) {

        volumeContainerMapTable = new KvStore<>(kvClnt, cldbCredentials);
        volumeMetaContainerMapTable = new KvStore<>(kvClnt, cldbCredentials);
        containerLocationTables = new ArrayList<>(numStripeTables);
        newContainerLocationTables = new ArrayList<>(numStripeTables);
        for (int i=0; i<numStripeTables; i++) {
            containerLocationTables.add(i, new KvStore<Integer>(kvClnt, cldbCredentials));
            newContainerLocationTables.add(i, new KvStore<Integer>(kvClnt, cldbCredentials));
        }

        staticContainerInfoTables = new ArrayList<>(numStripeTables);
        for (int i=0; i<numStripeTables; i++) {
            staticContainerInfoTables.add(i, new KvStore<Integer>(kvClnt, cldbCredentials));
        }

        containerSizeTables = new ArrayList<>(numStripeTables);
        newContainerSizeTables = new ArrayList<>(numStripeTables);
        for (int i=0; i<numStripeTables; i++) {
            containerSizeTables.add(i, new KvStore<Integer>(kvClnt, cldbCredentials));
            newContainerSizeTables.add(i, new KvStore<Integer>(kvClnt, cldbCredentials));
        }
        this.kvClnt = kvClnt;
        this.cldbCredentials = cldbCredentials;
    }

    /**
     * Opens each store built by initTables under a fixed name, appending the stripe number for
     * striped tables; for example, stripe 3 opens containerLocationTable3 and cntrLocTable3.
     * Volume maps use long keys and striped tables use unsigned int keys. numStripeTables must not
     * exceed the count given to initTables, or get(i) throws IndexOutOfBoundsException.
     */
    public void createAndOpenTables(boolean create, int numStripeTables) throws Exception {

        createAndOpenTable("volumeContainerMapTable", volumeContainerMapTable, Common.FSKeyType.LongKey
                .getNumber(), create);

        // Only the meta volume map goes through the role-based variant of the table store call;
        // every other table uses the plain one.
        createAndOpenTableBasedOnRole("volumeMetaContainerMapTable", volumeMetaContainerMapTable,
                Common.FSKeyType.LongKey.getNumber(), create);

        for (int i=0; i<numStripeTables; i++) {
            createAndOpenTable("containerLocationTable" + i,
                    containerLocationTables.get(i), Common.FSKeyType.UintKey.getNumber(), create);
            createAndOpenTable("cntrLocTable" + i,
                    newContainerLocationTables.get(i), Common.FSKeyType.UintKey.getNumber(), create);
        }

        for (int i=0; i<numStripeTables; i++) {
            createAndOpenTable("staticContainerTable" + i, staticContainerInfoTables.get(i),
                    Common.FSKeyType.UintKey.getNumber(), create);
        }

        for (int i=0; i<numStripeTables; i++) {
            createAndOpenTable("containerSizeTable" + i, containerSizeTables.get(i),
                    Common.FSKeyType.UintKey.getNumber(), create);
            createAndOpenTable("cntrSzTable" + i, newContainerSizeTables.get(i),
                    Common.FSKeyType.UintKey.getNumber(), create);
        }
    }

    private void createAndOpenTable(String tableName, KvStore<?> table, int keyType, boolean create)
            throws Exception {
        this.tableStore.createAndOpenTable(tableName, table, keyType, create);
    }

    private void createAndOpenTableBasedOnRole(String tableName, KvStore<?> table, int keyType, boolean create)
            throws Exception {
        this.tableStore.createAndOpenTableBasedOnRole(tableName, table, keyType, create);
    }

    /**
     * Calls createAndOpenTable with create set to true for the old location and size tables of
     * stripes 0 through 15. It needs initTables to have built at least 16 of each, otherwise
     * get(i) throws.
     */
    public void removeOldTables() throws Exception {

        for (int i=0; i<16; i++) {
            createAndOpenTable("containerLocationTable" + i,
                    containerLocationTables.get(i), Common.FSKeyType.UintKey.getNumber(), true);
            createAndOpenTable("containerSizeTable" + i,
                    containerSizeTables.get(i), Common.FSKeyType.UintKey.getNumber(), true);
        }
    }

    /**
     * Walks every cached slave entry and drops, through the iterator, each one that fails its
     * validity check at time now. Entries whose added time is 0 are left in place without any
     * check.
     */
    public void clearSlaveCache(long now) {
        Iterator<ContainerInfoEntry> ciVals = slaveContainerInfosMap.getAllValues().iterator();
        while (ciVals.hasNext()) {

            ContainerInfoEntry ent = ciVals.next();
            if (ent.getAddedTime() != 0 && !(ent.isValid(now))) {
                // Validity is checked again under the entry's own lock, because
                // containerLookupOnSlave fills entries while holding that lock. An entry that was
                // refilled between the unlocked check and taking the lock is kept.
                synchronized(ent) {
                    if (!(ent.isValid(now))) {
                        ciVals.remove();
                    }
                }
            }
        }
    }

    /**
     * Both maps use the same long key from Util.makeLongFromInts(volumeId, containerId).
     * addCidToVolumeMap sends metadata containers to the meta table and every other type to the
     * non-meta table.
     */
    private KvStore<Long> volumeContainerMapTable;
    private KvStore<Long> volumeMetaContainerMapTable;

    /**
     * Location tables read and written when the size reduction flag is off;
     * getContainerLocationTable picks between these and newContainerLocationTables.
     */
    private List<KvStore<Integer>> containerLocationTables;

    /* Contains static information about all containers. Used only if cntrsize reduction flag
     * is enabled. */
    private List<KvStore<Integer>> staticContainerInfoTables;

    // duplicate table of containerLocationTables;
    private List<KvStore<Integer>> newContainerLocationTables;

    /**
     * Old and new size tables, chosen the same way by getContainerSizeTable from the reduction
     * flag.
     */
    private List<KvStore<Integer>> containerSizeTables;
    private List<KvStore<Integer>> newContainerSizeTables;

    /* Cache for container info data on slaves.
     * Stores containerId->ContainerInfoEntry */
    private final LRUCache<Integer, ContainerInfoEntry> slaveContainerInfosMap;

    /**
     * Returns the number of cached entries, not the cache itself.
     */
    public int getSlaveContainerInfosMap() {
        return slaveContainerInfosMap.size();
    }

    /**
     * Scans the non-meta map from the key for (volumeId, startContainerId) up to
     * Util.getMax(volumeId), so the range stays inside the key span Util gives that volume.
     */
    public Scanner getNonMetaCidScanner(int volumeId, int startContainerId, boolean keysOnly) {
        return volumeContainerMapTable.getScanner(Util.makeLongFromInts(volumeId, startContainerId),
                Util.getMax(volumeId), keysOnly);
    }

    public Scanner getMetaCidScanner(int volumeId, int startContainerId, boolean keysOnly) {
        return volumeMetaContainerMapTable.getScanner(Util.makeLongFromInts(volumeId, startContainerId),
                Util.getMax(volumeId), keysOnly);
    }

    /**
     * Returns null both when no entry exists and when the stored bytes do not parse, so callers
     * cannot tell the two apart.
     */
    public CLDBProto.VolumeContainerMapEntry lookupMetaCid(int volumeId, int containerId) {
        byte[] value =  volumeMetaContainerMapTable.lookup(Util.makeLongFromInts(volumeId, containerId));
        if (value == null) {
            return null;
        }
        try {
            return CLDBProto.VolumeContainerMapEntry.parseFrom(value);
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }

    /**
     * Reads the flag on every call, so reads follow the current configuration rather than the one
     * in force at startup.
     */
    private KvStore<Integer> getContainerLocationTable(int i)
    {
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            return newContainerLocationTables.get(i);
        } else {
            return containerLocationTables.get(i);
        }
    }

    /**
     * Returns the max container id.
     *
     */
    public int getMaxContainerId() {
        // Starts from CONTAINER_ID_MIN, so empty tables yield that value, and adds one lookup to
        // the metric per table. For example, table maxima of 500 and 812 with a configured minimum
        // of 1000 return 1000; with a minimum of 100 they return 812.
        int maxContainerId = Containers.CONTAINER_ID_MIN;

        // Always scans stripes 0 through 15, whatever numStripeTables was.
        for (int i = 0; i < 16; i++) {
            metrics.containerLocLookup.inc();
            int tempMaxId = tableStore.getMaxIdFromTable(getContainerLocationTable(i));
            if (tempMaxId > maxContainerId) {
                maxContainerId = tempMaxId;
            }
        }

        // never return less than the configured minimum RW container id
        return Math.max(maxContainerId, conf.getMinRWContainerId());
    }

    /**
     * Stores the location info of a container.
     */
    public int insertContainerLocationInfo(CLDBProto.ContainerInfo cInfo) {
        // The public form always passes verifyKey false; only populateContainerCreateOp uses true.
        return insertContainerLocationInfo(cInfo, false);
    }

    /**
     * Wraps one insert in its own Operation and returns the status from apply.
     */
    private int insertContainerLocationInfo(CLDBProto.ContainerInfo cInfo, boolean verifyKey) {
        Operation op = new Operation(this.kvClnt, this.cldbCredentials);
        insertContainerLocationInfo(op, cInfo, verifyKey);
        return op.apply();
    }

    public void insertContainerLocationInfo(Operation op, CLDBProto.ContainerInfo cInfo) {
        insertContainerLocationInfo(op, cInfo, false);
    }

    /**
     * IPs are removed on every write. On read, populateServerIps restores them from file server
     * properties, keyed by server id.
     */
    private void insertContainerLocationInfo(Operation op, CLDBProto.ContainerInfo cInfo,
                                             boolean verifyKey) {
        // Strip IP addresses
        CLDBProto.ContainerInfo strippedCInfo = Containers.stripIpAddresses(cInfo).build();
        int containerId = strippedCInfo.getContainerId();

        metrics.containerLocUpdate.inc();

        // With reduction on, the record is written to the new table without its static fields and
        // with storage pool indexes. The static part must be written separately with
        // insertStaticContainerInfo, or getContainerInfoInternal returns null for this container.
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            strippedCInfo = reduceContainerInfoSize(strippedCInfo, true, false, false);
            op.insert(newContainerLocationTables.get(stripeIdx(containerId)), Integer.valueOf(containerId),
                    strippedCInfo, verifyKey);
        } else {
            op.insert(containerLocationTables.get(stripeIdx(containerId)), Integer.valueOf(containerId),
                    strippedCInfo, verifyKey);
        }
    }

    /* Reduces the container info size. In-memory metadata is kept only
     * if keepInMemoryMetaData is set. */
    public CLDBProto.ContainerInfo reduceContainerInfoSize(CLDBProto.ContainerInfo cInfo,
                boolean stripStaticInfo, boolean keepSpOnlineCount, boolean keepInMemoryMetaData) {
        // Clears the id, because it is the table key. It also clears the server lists, which are
        // re-added below in reduced form, and the size fields, which live in the size tables and
        // are restored on read by populateContainerSize.
        CLDBProto.ContainerInfo.Builder cB = CLDBProto.ContainerInfo.newBuilder(cInfo)
                .clearContainerId()
                .clearMServer()
                .clearAServers()
                .clearIServers()
                .clearUServers()
                .clearNumInumUsed()
                .clearMtime()
                .clearLogicalSizeMB()
                .clearOwnedSizeMB()
                .clearSharedSizeMB()
                .clearChainSizeMB();

        // Only a placeholder master server is kept. It is reconstructed
        // from the first entry of the aservers list.

        if (cInfo.hasMServer()) {
            // Only a fixed placeholder is stored; convertContainerInfo replaces it with the first
            // active server it can resolve.
            cB.setMServer(MemoryConstants.s_Server);
        }

        // strip server info
        int epoch = cInfo.getLatestEpoch();
        // Every server is reduced against the container's latestEpoch, so server epochs equal to
        // it can be dropped.
        List<Common.Server> servers = cInfo.getAServersList();
        Common.Server ns;
        for (Common.Server s : servers) {
            ns = reduceServerMemoryUsage(s, epoch, keepSpOnlineCount, keepInMemoryMetaData);
            cB.addAServers(ns);
        }

        servers = cInfo.getIServersList();
        for (Common.Server s : servers) {
            ns = reduceServerMemoryUsage(s, epoch, keepSpOnlineCount, keepInMemoryMetaData);
            cB.addIServers(ns);
        }

        servers = cInfo.getUServersList();
        for (Common.Server s : servers) {
            ns = reduceServerMemoryUsage(s, epoch, keepSpOnlineCount, keepInMemoryMetaData);
            cB.addUServers(ns);
        }

        // default container type is cascade, so do not set
        if (cInfo.getType() == Common.ContainerReplType.CASCADE) {
            // CASCADE is cleared here, and convertContainerInfo sets CASCADE again whenever no
            // type is stored, so the value survives the round trip.
            cB.clearType();
        }

        if (!keepInMemoryMetaData && cB.hasContainerInMemoryMetaData()) {
            cB.clearContainerInMemoryMetaData();
        }

        // insertContainerLocationInfo passes true. These fields are kept in the static table and
        // are merged back by mergeContainerInfo.
        if (stripStaticInfo) {
            cB.clearVolumeId();
            cB.clearSnapshotId();
            cB.clearRwContainerId();
            cB.clearRwVolumeId();
            cB.clearNameContainer();
            cB.clearCreatorContainerId();
            cB.clearCreatorVolumeUuid();
            cB.clearMirrorContainer();
            cB.clearContainerType();
        }

        return cB.build();
    }

    private Common.Server reduceServerMemoryUsage(Common.Server s, int epoch,
            boolean keepSpOnlineCount, boolean keepInMemoryMetaData) {

        Common.StoragePoolInfo spInfo = s.getSpInfo();

        // A server without a spid cannot be reduced to an index. With keepSpOnlineCount it is
        // returned unchanged, and without an online count it is also unchanged. Otherwise only the
        // online count is removed and all other sp fields are kept.
        if (!spInfo.hasSpId()) {

            if (keepSpOnlineCount) return s;
            /**
             * If the cldb has not yet processed the storage pool snapshot but has begun
             * processing containerinfo/sizeinfo protos, it calls this method to strip out the
             * spinfo. However, we need to be careful here not to strip off the online count
             * field, which could have been just updated.
             */
            if (!spInfo.hasOnlineCount()) return s;

            Common.StoragePoolInfo tmp = Common.StoragePoolInfo.newBuilder(spInfo).clearOnlineCount().build();
            return Common.Server.newBuilder(s).clearSpInfo().setSpInfo(tmp).build();
        }
        
        /* Store the sp index in place of the spid to save space */
        Long spIdx = topology.getStoragePoolIndex(spInfo.getSpId());
        // For an unknown spid the server is returned unchanged, spid included. On read,
        // populateServerSpid passes it through because hasSpId is true.
        if (spIdx == null) {
            LOG.warn("reduceServerMemoryUsage: Unable to obtain sp index for spid {}",
                                                spInfo.getSpId());
            return s;
        }

        Common.StoragePoolInfo.Builder spInfoB;
        // The storage pool index is stored in the capacitySizeMB field, and populateServerSpid
        // reads it back from that same field, so the two methods must change together. For
        // example, sp index 7 is stored as spInfo with capacitySizeMB 7 and nothing else.
        spInfoB = Common.StoragePoolInfo.newBuilder().setCapacitySizeMB(spIdx);
        // The online count is copied only when keepSpOnlineCount is set;
        // insertContainerLocationInfo passes false, so its stored records carry no online count.
        if (keepSpOnlineCount && spInfo.hasOnlineCount()) {
            spInfoB.setOnlineCount(spInfo.getOnlineCount());
        }

        // Server id and network fields are dropped. populateServerSpid restores the server id from
        // storage pool properties, and populateServerIps restores the network fields from file
        // server properties.
        Common.Server.Builder sB = Common.Server.newBuilder(s)
                                                .clearServerId()
                                                .clearIps()
                                                .clearSecondaryPorts()
                                                .clearRdmaPorts()
                                                .clearExternalIPs()
                                                .clearExternalPorts()
                                                .clearHostname()
                                                .clearTopology()
                                                .clearSpInfo()
                                                .setSpInfo(spInfoB.build());

        // epoch defaults to parent's epoch, so if same, no need to set it
        if (epoch == s.getEpoch()) {
            // For example, with latestEpoch 12, a server at epoch 12 has its epoch cleared while
            // one at 11 keeps it. populateServerSpid sets a missing epoch back to the container's
            // epoch.
            sB.clearEpoch();
        }

        // state defaults to VALID. No need to set it.
        if (s.getState() == Common.Server.ReplicaState.VALID) {
            // populateServerSpid restores a missing state as VALID, so only other states need
            // storing.
            sB.clearState();
        }

        if (!keepInMemoryMetaData && s.hasInMemoryMetaData()) {
            sB.clearInMemoryMetaData();
        }

        return sB.build();
    }


    /**
     * Deletes the location entry from whichever table the flag selects and, with reduction on, the
     * static entry too, both inside the caller's operation.
     */
    private void deleteContainerInfo(Operation op, CLDBProto.ContainerInfo cInfo) {
        int containerId = cInfo.getContainerId();

        metrics.containerLocDelete.inc();
        op.delete(getContainerLocationTable(stripeIdx(containerId)),
                Integer.valueOf(containerId));
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            op.delete(staticContainerInfoTables.get(stripeIdx(containerId)),
                    Integer.valueOf(containerId));
        }
    }

    /**
     * Fully populated containers info from master cldb's.  Population of location information
     * and storage pool information is rather expensive so try not to use this method in
     * code paths that will get exercised very often.  Will populate the master server
     * and active server lists in the returned object.
     */
    public List<CLDBProto.ContainerInfo> containerInfos() {
        // Covers stripes 0 through 15 through getContainerInfos. Each container costs a location
        // lookup, server resolution, IP population and a size lookup.
        List<CLDBProto.ContainerInfo> cInfos = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            List<CLDBProto.ContainerInfo> tempInfos = getContainerInfos(getContainerLocationTable(i));
            cInfos.addAll(tempInfos);
        }

        return cInfos;
    }

    /**
     * Get container info from cinfo table. Cinfo replication types and containerid not explicitly set in table, but handled implicitly
     *
     * Returns reduced version of container info by default.
     * Full version can be obtained by invloking getContainerInfoWithLocations()
     */

    public CLDBProto.ContainerInfo getContainerInfo(int containerId) {
        // Reads the merged record and converts it with onMaster true, so storage pool indexes
        // resolve through StoragePoolManager. The result has server ids but no IPs.
        CLDBProto.ContainerInfo cinfo = getContainerInfoInternal(containerId);
        if (cinfo != null) {
            cinfo = convertContainerInfo(cinfo, containerId, true);
        }
        return cinfo;
    }

    @Override
    public CLDBProto.ContainerInfo getContainerInfoWithLocations(int containerId) {
        // full container info, with IPs and locations filled in for the servers
        CLDBProto.ContainerInfo cinfo = null;

        // the base container is served from the active containers map
        if (containerId == 1) {
            CLDBProto.ContainerInfo cInfo =
                ActiveContainersMap.getInstance().containerLookup(containerId);
            return cInfo;
        }
        // Slave read-only mode uses the cached slave path, which already converts with onMaster
        // false; otherwise the master path is used.
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            cinfo = containerLookupOnSlave(containerId);
        } else {
            cinfo = getContainerInfo(containerId);
        }

        if (cinfo != null) {
            // Locations are filled in after conversion because populateServerIps looks servers up
            // by server id, which conversion restores.
            cinfo = populateLocations(cinfo);
        }
        return cinfo;
    }

    public CLDBProto.ContainerInfo convertContainerInfo(CLDBProto.ContainerInfo cInfo,
                                                 int cid, boolean onMaster) {

        if (cInfo == null) return cInfo;

        /* A container info that already has its id is not converted again. */
        if (cInfo.hasContainerId()) return cInfo;

        // The server lists are cleared and refilled with converted servers. A server whose storage
        // pool index cannot be resolved is left out.
        CLDBProto.ContainerInfo.Builder cB = CLDBProto.ContainerInfo.newBuilder(cInfo).setContainerId(cid)
                .clearMServer()
                .clearAServers()
                .clearIServers()
                .clearUServers();


        // When a mirror container and a creator volume uuid are present but no creator container
        // id is, the creator id is taken from the mirror container.
        if (cInfo.hasMirrorContainer() && cInfo.hasCreatorVolumeUuid() && !cInfo.hasCreatorContainerId()) {
            cB.setCreatorContainerId(cInfo.getMirrorContainer());
        }


        // A missing or InvalidType container type is inferred from the nameContainer flag:
        // NameSpaceContainer when it is set, otherwise DataContainer.
        if (!cInfo.hasContainerType() || cInfo.getContainerType() == CLDBProto.ContainerType.InvalidType) {
            if (cInfo.getNameContainer()) {
                cB.setContainerType(CLDBProto.ContainerType.NameSpaceContainer);
            } else {
                cB.setContainerType(CLDBProto.ContainerType.DataContainer);
            }
        }

        Common.Server ns;
        int epoch = cInfo.getLatestEpoch();
        // The master becomes the first active server, and only when the record held the master
        // placeholder. firstServer turns false after the first pass even when that server fails to
        // resolve, and in that case no master is set, because the placeholder was cleared above.
        boolean firstServer = true;
        for (Common.Server s : cInfo.getAServersList()) {
            ns = populateServerSpid(s, epoch, onMaster);
            if (ns != null) {

                cB.addAServers(ns);
                if (firstServer && cInfo.hasMServer()) {
                    cB.setMServer(ns);
                }
            }
            firstServer = false;
        }

        for (Common.Server s : cInfo.getIServersList()) {
            ns = populateServerSpid(s, epoch, onMaster);
            if (ns != null) {
                cB.addIServers(ns);
            }
        }

        for (Common.Server s : cInfo.getUServersList()) {
            ns = populateServerSpid(s, epoch, onMaster);
            if (ns != null) {
                cB.addUServers(ns);
            }
        }

        if (!cInfo.hasType()) {
            // cascade is the default when no type is stored
            cB.setType(Common.ContainerReplType.CASCADE);
        }
        return cB.build();
    }

    private Common.Server populateServerSpid(Common.Server s, int epoch, boolean onMaster) {

        Common.StoragePoolInfo spInfo = s.getSpInfo();

        if (spInfo.hasSpId()) {
            // This must be an old record, and hence there is no idx to spid translation.
            return s;
        }

        // Reads the index that reduceServerMemoryUsage stored in capacitySizeMB.
        long idx = spInfo.getCapacitySizeMB();

        CLDBProto.StoragePoolProperties  spProps = null;

        // The master resolves indexes through StoragePoolManager; a slave resolves them through
        // the table store.
        if (onMaster) {
            spProps = spManager.getSPPropertiesFromIdx(idx);
        } else {
            spProps = tableStore.getSPPropertiesFromIdxOnSlave(idx);
        }

        if (spProps == null) {

            // Returning null makes every caller drop this server from the list it is building.
            return null;
        }

        Common.StoragePoolInfo.Builder spInfoB;

        // The rebuilt sp info holds only the spid and an optional online count, so the index held
        // in capacitySizeMB is not carried over.
        spInfoB = Common.StoragePoolInfo.newBuilder();
        spInfoB.setSpId(spProps.getSpid());

        if (spInfo.hasOnlineCount()) {
            spInfoB.setOnlineCount(spInfo.getOnlineCount());
        }

        Common.Server.Builder sB = Common.Server.newBuilder(s)
                                                .setServerId(spProps.getServerId())
                                                .setSpInfo(spInfoB.build());
        // Restores the epoch and VALID state that reduceServerMemoryUsage omits when they match
        // the defaults.
        if (!s.hasEpoch()) {
            sB.setEpoch(epoch);
        }

        if (!s.hasState()) {
            sB.setState(Common.Server.ReplicaState.VALID);
        }
        return sB.build();
    }

    /**
     * With reduction on, a found location record needs its static entry too. If that entry is
     * missing, cinfo is set to null, and mergeContainerInfo(null, null) returns null. With
     * reduction off, staticCInfo stays null and the merge returns the location record unchanged.
     */
    private CLDBProto.ContainerInfo getContainerInfoInternal(int containerId) {
        metrics.containerLocLookup.inc();
        try {
            CLDBProto.ContainerInfo cinfo = null;
            byte[] data = getContainerLocationTable(stripeIdx(containerId)).lookup(Integer.valueOf(containerId));
            if (data != null) {

                CLDBProto.ContainerInfo staticCInfo =  null;
                cinfo = CLDBProto.ContainerInfo.parseFrom(data);
                if (conf.getOnDiskContainerSizeReductionEnabled()) {
                    data = staticContainerInfoTables.get(stripeIdx(containerId)).lookup(Integer.valueOf(containerId));
                    if (data != null) {
                        staticCInfo = CLDBProto.ContainerInfo.parseFrom(data);
                    } else {
                        LOG.warn("Static information unavailable for container {}", containerId);
                        cinfo = null;
                    }
                }
                cinfo = mergeContainerInfo(staticCInfo, cinfo);
            }
            return cinfo;
        } catch (InvalidProtocolBufferException ipbe) {
            // A parse failure in either table is logged and treated like a missing container.
            LOG.warn("Exception while looking up container info for cid: {}", containerId);
            return null;
        }
    }

    /**
     * Master and active servers get topology; inactive and U servers do not. A server with no file
     * server entry and no IPs is dropped, and in the master's case the master is left cleared.
     */
    private CLDBProto.ContainerInfo populateLocations(CLDBProto.ContainerInfo cInfo) {
        CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cInfo);
        Common.Server ns;

        if (cInfo.hasMServer()) {
            ns = populateServerIps(cInfo.getMServer(), true);
            newCInfo.clearMServer();
            if (ns != null) {
                newCInfo.setMServer(ns);
            }
        }

        newCInfo.clearAServers();
        for (Common.Server server :cInfo.getAServersList()) {
            ns = populateServerIps(server, true);
            if (ns != null) {
                newCInfo.addAServers(ns);
            }
        }

        newCInfo.clearIServers();
        for (Common.Server server : cInfo.getIServersList()) {
            ns =  populateServerIps(server, false);
            if (ns != null) {
                newCInfo.addIServers(ns);
            }
        }

        newCInfo.clearUServers();
        for (Common.Server server : cInfo.getUServersList()) {
            ns = populateServerIps(server, false);
            if (ns != null) {
                newCInfo.addUServers(ns);
            }
        }

        CLDBProto.ContainerInfo outCInfo = newCInfo.build();

        /* After all the locations are populated, we need to check no duplicate ips in container info*/
        Util.isDuplicateIPinContainer(outCInfo);
        // The check's result is not used; the built record is returned either way.
        return outCInfo;
    }

    private Common.Server populateServerIps(Common.Server s, boolean needTopology) {
        // Properties are looked up by server id, so the server must already carry one, which
        // convertContainerInfo sets from storage pool properties.
        CLDBProto.FileServerProperties fsProps =  tableStore.getFileServerProperties(s.getServerId());

        if (fsProps != null) {
            // Each list is cleared before being refilled, so the file server's current addresses
            // and ports replace any stored ones rather than being appended.
            Common.Server.Builder ns = Common.Server.newBuilder(s);
            ns.clearIps();
            ns.addAllIps(fsProps.getIpsList());
            ns.clearSecondaryPorts();
            ns.addAllSecondaryPorts(fsProps.getSecondaryPortsList());

            ns.clearExternalIPs();
            ns.addAllExternalIPs(fsProps.getExternalIpsList());

            ns.clearRdmaPorts().addAllRdmaPorts(fsProps.getRdmaPortsList());

            ns.clearExternalPorts();
            ns.addAllExternalPorts(fsProps.getExternalPortsList());
            if (needTopology) {
                ns.setTopology(fsProps.getTopology());
            }
            return ns.build();
        }  else if (s.getIpsCount() > 0){
            // No file server entry in the cldb table; keep the IPs already
            // present in the record.
            return s;
        }
        return null;
    }

    /**
     * Gets or creates the cache entry for this id. The second lookup inside the cache lock makes
     * concurrent callers for the same id share one entry.
     */
    private CLDBProto.ContainerInfo containerLookupOnSlave(int containerId) {
        byte[] data = null;
        CLDBProto.ContainerInfo cinfo = null;
        CLDBProto.ContainerInfo staticContainerInfo = null;
        long now = System.currentTimeMillis();

        ContainerInfoEntry containerInfoEntry = slaveContainerInfosMap.get(containerId);

        if (containerInfoEntry == null) {
            synchronized(slaveContainerInfosMap) {
                containerInfoEntry = slaveContainerInfosMap.get(containerId);
                if (containerInfoEntry == null) {
                    containerInfoEntry = new ContainerInfoEntry(containerId);
                    slaveContainerInfosMap.put(containerId, containerInfoEntry);
                }
            }
        }

        // Each entry has its own lock, so lookups of different containers do not block each other.
        // A thread waiting here sees the refill done by the thread ahead of it and returns the
        // cached properties.
        synchronized (containerInfoEntry) {
            if (containerInfoEntry.isValid(now)) {
                return containerInfoEntry.getProperties();
            }

            try {
                // The static part is cached in the entry after the first successful read, so on
                // expiry only the dynamic record is read again. If it is absent, the merge returns
                // the dynamic record alone.
                staticContainerInfo = containerInfoEntry.getStaticContainerInfo();
                if (staticContainerInfo == null) {
                    data = staticContainerInfoTables.get(stripeIdx(containerId)).lookup(Integer.valueOf(containerId));
                    if (data != null) {
                        staticContainerInfo = CLDBProto.ContainerInfo.parseFrom(data);
                        containerInfoEntry.setStaticContainerInfo(staticContainerInfo);
                    } else {
                        LOG.debug("Table : Returned null value Table::staticContainerInfoTable {}",
                                containerId);
                    }
                }

                // A missing record or a parse failure leaves the entry unfilled and returns null,
                // so the next call reads the tables again.
                data = containerTableLookupOnSlave(containerId);
                if (data != null) {
                    cinfo = CLDBProto.ContainerInfo.parseFrom(data);
                    cinfo = mergeContainerInfo(staticContainerInfo, cinfo);
                    cinfo = convertContainerInfo(cinfo, containerId, false);
                    // The cache holds the serialized, converted record stamped with now, and later
                    // valid hits return it through getProperties.
                    containerInfoEntry.fillCache(cinfo.toByteArray(), now);
                } else {
                    LOG.debug("Table : Returned null value Table::containerLookupWithLocations {}",
                            containerId);
                    now = 0;
                }
            } catch (InvalidProtocolBufferException ipbe) {
                /**
                 * If this is an invalid PB exception parsing the data from table, only then we can consider
                 * it as corruption and not otherwise */
                LOG.warn("Invalid Protocol Buffer Exception during parsing the data got during container lookup for {}", containerId);
                now = 0;
            }
            return cinfo;
        }
    }

    private byte[] containerTableLookupOnSlave(int containerId) {
        int tableId = stripeIdx(containerId);
        metrics.containerLocLookup.inc();
        if (!slaveReadFromNewTables) {
            long now = System.currentTimeMillis();
            // Polls the config at most every 30000 ms, and also whenever the clock moved
            // backwards. For example, with the last check at 100000, now = 125000 skips the poll,
            // while now = 131000 or now = 90000 polls.
            if (lastTimeSlaveCheckedForUpgrade > now || (now - lastTimeSlaveCheckedForUpgrade) > 30000) {
                // 1. just to protect from abrupt change in sys time
                // 2. to prevent it from hammering only to do this one info
                lastTimeSlaveCheckedForUpgrade = now;
                String val = tableStore.lookupConfig("cldb.copied.tables.upgrade");
                if (val != null) {
                    try {
                        // Only the value 1 switches reads to the new tables; any other number
                        // leaves the flag false, and non-numeric values are ignored.
                        slaveReadFromNewTables = Integer.valueOf(val) == 1;
                        if (slaveReadFromNewTables) {
                            LOG.info("Slave CLDB: container size reduction enabled and data "
                                    + "copied to new tables");
                        }
                    } catch (NumberFormatException e) {
                        // ignore values that are not numbers
                    }

                }
            }
        }
        // data has been copied to the new tables
        if (slaveReadFromNewTables) {
            return newContainerLocationTables.get(tableId).lookup(Integer.valueOf(containerId));
        }

        // Before the upgrade is seen, the old table is tried first and the new table second.
        byte[] data = containerLocationTables.get(tableId).lookup(Integer.valueOf(containerId));
        // fall back to the new table if not found in the old one
        if (data != null) {
            return data;
        }
        return newContainerLocationTables.get(tableId).lookup(Integer.valueOf(containerId));
    }

    /**
     * mergeFrom lets each field set in the static record overwrite the same field in the dynamic
     * one, and appends repeated fields. A null static record returns the dynamic record unchanged.
     */
    private CLDBProto.ContainerInfo mergeContainerInfo(CLDBProto.ContainerInfo staticInfo,
            CLDBProto.ContainerInfo dynamicInfo) {
        if (staticInfo == null) {
            return dynamicInfo;
        }
        CLDBProto.ContainerInfo.Builder cInfo = CLDBProto.ContainerInfo.newBuilder(dynamicInfo);
        cInfo.mergeFrom(staticInfo);

        // Applies the same creator id rule as convertContainerInfo, because that method skips
        // records that already carry an id.
        if (cInfo.hasMirrorContainer() && cInfo.hasCreatorVolumeUuid() &&
            !cInfo.hasCreatorContainerId()) {
            cInfo.setCreatorContainerId(cInfo.getMirrorContainer());
        }
        return cInfo.build();
    }

    /**
     * Creates a scanner over all container ids of the given container
     * location table.
     */

    Scanner getContainerLocationInfoScanner(int i)
    {
        // Scans the whole id range from 0 to CONTAINER_ID_MAX of the flag-selected location table,
        // with values.
        metrics.containerLocScan.inc();
        return getContainerLocationTable(i).getScanner(0,
                Containers.CONTAINER_ID_MAX, false);
    }

    public Scanner getContainerLocationInfoScanner(int tableId, int startCid, int endCid, boolean keysOnly) {
        return getContainerLocationTable(tableId).getScanner(startCid, endCid, keysOnly);
    }

    public int insertStaticContainerInfo(int cid, CLDBProto.ContainerInfo staticInfo) {
        return insertStaticContainerInfo(cid, staticInfo, false);
    }
    /**
     * With reduction off there is no static table in use, so the static info goes into the old
     * location table; only that branch counts a location update. Returns the apply status.
     */
    public int insertStaticContainerInfo(int cid, CLDBProto.ContainerInfo staticInfo, boolean verifyKey) {

        Operation op = new Operation(this.kvClnt, this.cldbCredentials);
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            op.insert(staticContainerInfoTables.get(stripeIdx(cid)), Integer.valueOf(cid), staticInfo, verifyKey);
        } else {
            metrics.containerLocUpdate.inc();
            op.insert(containerLocationTables.get(stripeIdx(cid)), Integer.valueOf(cid), staticInfo, verifyKey);
        }
        return op.apply();
    }

    Scanner getStaticContainerInfoScanner(int i) {
        metrics.containerLocScan.inc();
        return staticContainerInfoTables.get(i).getScanner(0, Containers.CONTAINER_ID_MAX, false);
    }

    /**
     * Ignores the flag and always writes to the static table, inside the caller's operation.
     */
    public void insertStaticContainerInfo(Operation op, int containerId,
            CLDBProto.ContainerInfo cInfo, boolean verifyKey) {

        op.insert(staticContainerInfoTables.get(stripeIdx(containerId)), Integer.valueOf(containerId), cInfo, verifyKey);
    }

    private KvStore<Integer> getContainerSizeTable(int i) {
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            return newContainerSizeTables.get(i);
        } else {
            return containerSizeTables.get(i);
        }
    }

    public void insertContainerSizeInfo(Operation op, CLDBProto.ContainerSizeInfo csInfo) {
        insertContainerSizeInfo(op, csInfo, false);
    }

    /**
     * The container id is read before pruning, so the key does not depend on what pruning keeps;
     * getContainerSizeInfo puts the id back with setCidInSizeInfo.
     */
    private void insertContainerSizeInfo(Operation op, CLDBProto.ContainerSizeInfo csInfo,
                                        boolean verifyKey) {

        metrics.containerSzUpdate.inc();
        int containerId = csInfo.getContainerId();

        csInfo = ContainerMacros.pruneContainerSizeInfo(csInfo);
        op.insert(getContainerSizeTable(stripeIdx(containerId)), Integer.valueOf(containerId), csInfo, verifyKey);
    }

    public void deleteContainerSizeInfo(Operation op, int containerId) {
        op.delete(getContainerSizeTable(stripeIdx(containerId)), Integer.valueOf(containerId));
    }

    @Override
    public CLDBProto.ContainerSizeInfo getContainerSizeInfo(int containerId) {

        byte[] data = null;
        CLDBProto.ContainerSizeInfo csinfo = null;

        metrics.containerSzLookup.inc();
        data = getContainerSizeTable(stripeIdx(containerId)).lookup(Integer.valueOf(containerId));
        try {
            if (data != null) {
                csinfo = CLDBProto.ContainerSizeInfo.parseFrom(data);
                // The id is set from the lookup key, so the result carries it whatever the stored
                // bytes held.
                csinfo = ContainerMacros.setCidInSizeInfo(csinfo, containerId);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Table : ContainerSizeInfoLookup : {}", Util.printContainerSizeInfo(csinfo));
                }
            } else {
                LOG.debug("Table : Returned null value Table::containerSizeInfoLookup {}",
                        Integer.valueOf(containerId));
            }
        } catch (InvalidProtocolBufferException e) {
            // A parse failure is logged and returns null, the same as a missing entry.
            LOG.warn("InvalidProtocolBufferException : Error while parsing size protobuf for container {}",
                    Integer.valueOf(containerId));
        }
        return csinfo;
    }

    Scanner getContainerSizeInfoScanner(int i)
    {
        // Covers the full id range of the flag-selected size table.
        Integer startKey = 0;
        Integer endKey = Containers.CONTAINER_ID_MAX;
        metrics.containerSzScan.inc();
        return getContainerSizeTable(i).getScanner(startKey, endKey, false);
    }

    public int createContainerUpdateMetadata(List<CLDBProto.ContainerInfo> cInfos) {

        Operation op =  new Operation(this.kvClnt, this.cldbCredentials);
        // Validation runs before anything is added to the operation, so a batch with one bad
        // record writes nothing.
        int status = checkCInfoSanity(cInfos);
        if (status != 0) {
            LOG.error("Container Info not as expected");
            return status;
        }
        populateContainerCreateOp(op, cInfos);

        // Metrics are bumped before apply, so they also count batches whose apply fails.
        metrics.numContainers.inc(cInfos.size());
        metrics.storagePoolUpdate.inc();

        status = op.apply();
        if (status != 0) {
            // 17: key already exists
            if (status == 17) {
                String error = "One of the container identities might have been in use";
                // Per the comment above, status 17 means a key already existed; this batch inserts
                // with verifyKey true, and the whole CLDB is shut down because container ids may
                // be duplicated.
                CLDBServerHolder.getInstance().getCLDB().shutdown(error, new Exception(error));
            }
        }
        // Each container's verification cache entry is removed whatever the apply status.
        for (CLDBProto.ContainerInfo cinfo: cInfos) {
            verificationCache.remove(cinfo.getContainerId());
        }
        return status;
    }

    /**
     * Stops at the first record lacking an id, a volume id or a container type, or with a type
     * other than the three listed, and returns 22. An empty list returns 0.
     */
    public int checkCInfoSanity(List<CLDBProto.ContainerInfo> cInfos) {
        for (CLDBProto.ContainerInfo cInfo : cInfos) {
            if (!cInfo.hasContainerId()) {
                LOG.error("Container Id not set");
                return 22;
            }
            if (!cInfo.hasVolumeId()) {
                LOG.error("Container {}  volume Id not set", Integer.valueOf(cInfo.getContainerId()));
                return 22;
            }

            if (!cInfo.hasContainerType()) {
                LOG.error("Container {}  container type not set", Integer.valueOf(cInfo.getContainerId()));
                return 22;
            }
            CLDBProto.ContainerType cType = cInfo.getContainerType();
            if (cType != CLDBProto.ContainerType.NameSpaceContainer &&
                    cType != CLDBProto.ContainerType.DataContainer &&
                    cType != CLDBProto.ContainerType.MetaDataContainer) {

                LOG.error("Container {}  invalid container type: {}",
                        Integer.valueOf(cInfo.getContainerId()), cType);
                return 22;
            }
        }
        return 0;
    }


    public void populateContainerCreateOp(Operation op, List<CLDBProto.ContainerInfo> cinfos) {
        // One timestamp is shared by every size entry in the batch.
        long curTime = System.currentTimeMillis();

        /*
         * For each container: storage pool keys, container info, container size info
         * and the volume map entry are added to the operation.
         */
        for (CLDBProto.ContainerInfo cinfo: cinfos) {
            // The id, volume id and type are captured before any split, so later steps do not
            // depend on what the dynamic part keeps.
            int cid = cinfo.getContainerId();
            int volumeId = cinfo.getVolumeId();
            CLDBProto.ContainerType cType =  cinfo.getContainerType();
            CLDBProto.ContainerSizeInfo.Builder csinfoBuilder = CLDBProto.ContainerSizeInfo.newBuilder()
                    .setContainerId(cid).setOwnedSizeMB(0).setSharedSizeMB(0).setMtime(curTime);
            // Adds a storage pool key for each active server; a failed add is only logged and the
            // batch goes on.
            for (int i = 0; i < cinfo.getAServersCount(); i++) {
                Common.StoragePoolInfo spInfo = cinfo.getAServers(i).getSpInfo();
                boolean added = tableStore.addSPContainerKey(op, spInfo.getSpId(), cid, volumeId);
                if (!added) {
                    LOG.warn("[Unable to add SP] spId: {} cid: {}" + " volumdId: {}", spInfo.getSpId(), cid, volumeId);
                }
            }
            if (conf.getOnDiskContainerSizeReductionEnabled()) {
                // splitContainerInfo returns the static part at index 0 and the dynamic part at
                // index 1. The dynamic part then becomes cinfo for the location insert, the
                // generation id and the guts update.
                CLDBProto.ContainerInfo[] splitCInfo = Containers.splitContainerInfo(cinfo);
                insertStaticContainerInfo(op, cinfo.getContainerId(),
                        splitCInfo[0], true);
                cinfo = splitCInfo[1];
            }
            // Location, size and volume map inserts in this loop all pass verifyKey true and join
            // the caller's one operation.
            insertContainerLocationInfo(op, cinfo, true);

            insertContainerSizeInfo(op, csinfoBuilder.build(), true);
            // put cid information in map
            addCidToVolumeMap(op, cid, volumeId, cinfo.getGenerationId(), cType, true);
            Containers.updateGutsForContainerInfo(MemoryConstants.s_ContainerInfo, cinfo);
        }
    }

    private void addCidToVolumeMap(Operation op, int containerId, int volumeId, int generationId,
                                    CLDBProto.ContainerType cType, boolean verifyKey) {

        // A map entry holds only the generation id; the volume and container ids live in the key.
        CLDBProto.VolumeContainerMapEntry vMapEntry =  CLDBProto.VolumeContainerMapEntry.newBuilder()
                .setGenerationId(generationId)
                .build();
        Long key = Util.makeLongFromInts(volumeId, containerId);
        if (cType == CLDBProto.ContainerType.MetaDataContainer) {
            op.insert(volumeMetaContainerMapTable, key, vMapEntry, verifyKey);
            return;
        }
        op.insert(volumeContainerMapTable, key, vMapEntry, verifyKey);
    }

    private void deleteCidFromVolumeMap(Operation op, int containerId, int volumeId,
                                        CLDBProto.ContainerType cType) {
        // Mirrors addCidToVolumeMap, so a container must be deleted with the same type it was
        // created with, or the key is removed from the wrong map.
        Long key = Util.makeLongFromInts(volumeId, containerId);

        if (cType == CLDBProto.ContainerType.MetaDataContainer) {
            op.delete(volumeMetaContainerMapTable, key);
            return;
        }
        op.delete(volumeContainerMapTable, key);
    }

    /**
     * Each operation created here carries the skipLogFlush setting, including the fresh ones
     * started after a partial apply.
     */
    public int deleteContainer(CLDBProto.ContainerInfo cInfo, boolean skipLogFlush) {

        Operation op = new Operation(this.kvClnt, this.cldbCredentials);
        op.setSkipLogFlush(skipLogFlush);
        deleteContainerInfo(op, cInfo);
        metrics.containerSzDelete.inc();
        deleteContainerSizeInfo(op, cInfo.getContainerId());
        // Every server in the active, inactive and U lists gets its storage pool key removed.
        List<Common.Server> allServers = new ArrayList<>();
        allServers.addAll(cInfo.getAServersList());
        allServers.addAll(cInfo.getIServersList());
        allServers.addAll(cInfo.getUServersList());
        TedServer tedServer = CLDBServerHolder.getInstance().getTedServer();
        // When this event is enabled, the list is repeated 33 more times; for example, 3 servers
        // become 3 + 33 × 3 = 102 key removals, enough to cross the batch limit repeatedly.
        if (tedServer != null && tedServer.eventEnabled(1416)) {
            for (int i = 0; i < 33; i++) {
                allServers.addAll(cInfo.getAServersList());
                allServers.addAll(cInfo.getIServersList());
                allServers.addAll(cInfo.getUServersList());
            }
            LOG.info("TED enabled for CHECK_BATCH_KVSTORE_PROCESSING, made " +
                    "servelist of size {}", allServers.size());
        }
        for (Common.Server server : allServers) {
            tableStore.removeSPContainerKey(op, server.getSpInfo().getSpId(),
                    cInfo.getContainerId(), cInfo.getVolumeId());
            // Once the operation holds more than 18 ops, counting those added by
            // removeSPContainerKey, it is applied and a new one begins. Earlier batches stay
            // applied, so a failed partial apply returns its status with the volume map entry and
            // container count untouched.
            if (op.getOpCount() > 18) {
                LOG.debug("Reached upper limit of opcounts in single transaction, applying partially");
                int status = op.apply();
                if (status == 0) {
                    LOG.debug("deleteContainer: {} partially deleted from table", cInfo.getContainerId());
                } else {
                    LOG.debug("deleteContainer: {} partial delete failed from table", cInfo.getContainerId());
                    return status;
                }
                op = new Operation(this.kvClnt, this.cldbCredentials);
                op.setSkipLogFlush(skipLogFlush);
            }
        }
        metrics.storagePoolDelete.inc();
        deleteCidFromVolumeMap(op,
                cInfo.getContainerId(), cInfo.getVolumeId(),
                cInfo.getContainerType());
        // The container count is lowered before the final apply, so it drops even if that apply
        // fails.
        metrics.numContainers.inc(-1);
        Containers.updateGutsForContainerInfo(cInfo, MemoryConstants.s_ContainerInfo);
        int status = op.apply();
        if (status == 0) {
            LOG.debug("deleteContainer: {} deleted from table", cInfo.getContainerId());
        }
        return status;
    }

    /**
     * Every striped table uses this one mapping, so a container's location, static and size
     * entries sit at the same stripe index.
     */
    private int stripeIdx(int containerId)
    {
        return Table.stripeIdx(containerId);
    }

    /**
     * Starts one thread per table index, 0 through 15, before joining any, so all tables are
     * processed concurrently.
     */
    public void populateContainerAndVolumeMap(Set<String> spWithContainers) {

        int numTables = 16;
        PopulateContainerAndVolumeMap[] populateThreads =
                new PopulateContainerAndVolumeMap[numTables];
        for (int i = 0; i < numTables; i++) {
            populateThreads[i] = new PopulateContainerAndVolumeMap(i);
            populateThreads[i].start();
        }
        // i advances only after a successful join, so an interrupt retries the same thread rather
        // than skipping it. Each thread's used storage pools are merged in after its join, unless
        // the set is null.
        for (int i = 0; i < numTables; ) {
            try {
                populateThreads[i].join();
                if (spWithContainers != null) {
                    spWithContainers.addAll(populateThreads[i].getUsedSps());
                }
                i++;
            } catch (InterruptedException e) {
                // Interrupted, retry the join.
            }
        }
    }

    /**
     * These three write the given key and bytes as they are, so no reduction, conversion or metric
     * update happens here.
     */
    public void insertInNewContainerSizeTable(int tableId, Operation op, Fileserver.KvStoreKey key, ByteString value) {
        op.insert(newContainerSizeTables.get(tableId), key, value);
    }

    public void insertInNewContainerLocationTable(int tableId, Operation op, Fileserver.KvStoreKey key, ByteString value) {
        op.insert(newContainerLocationTables.get(tableId), key, value);
    }

    public void insertInNewStaticContainerInfoTable(int tableId, Operation op, Fileserver.KvStoreKey key, ByteString value) {
        op.insert(staticContainerInfoTables.get(tableId), key, value);
    }

    /**
     * These read the old tables directly, whatever the reduction flag says.
     */
    public Scanner getOldContainerLocationTableScanner(int tableId) {
        return containerLocationTables.get(tableId).getScanner(0, Containers.CONTAINER_ID_MAX, false);
    }

    public Scanner getOldContainerSizeTableScanner(int tableId) {
        return containerSizeTables.get(tableId).getScanner(0, Containers.CONTAINER_ID_MAX, false);
    }

    public List<CLDBProto.ContainerInfo> getContainerInfos(KvStore<Integer> table) {
        List<CLDBProto.ContainerInfo> cs = new ArrayList<CLDBProto.ContainerInfo>();
        // A keys-only scan over ids 0 to Integer.MAX_VALUE; the table only supplies ids.
        Scanner scan = table.getScanner(0, Integer.MAX_VALUE, true);
        Fileserver.KvMsg msg = null;
        while ((msg = scan.next()) != null) {
            int containerId = msg.getKey().getIntKey();
            CLDBProto.ContainerInfo cInfo = null;
            // Each record is looked up again through getContainerInfoWithLocations, which picks
            // its own tables from the configuration. Ids that resolve to null are skipped.
            cInfo = getContainerInfoWithLocations(containerId);
            if (cInfo != null) {
                cInfo = populateContainerSize(cInfo);
                cs.add(cInfo);
            }
        }
        scan.close();
        return cs;
    }

    private CLDBProto.ContainerInfo populateContainerSize(CLDBProto.ContainerInfo cinfo) {
        CLDBProto.ContainerSizeInfo csinfo = getContainerSizeInfo(cinfo.getContainerId());
        CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cinfo);
        if (csinfo != null) {
            newCInfo.setOwnedSizeMB(csinfo.getOwnedSizeMB());
            newCInfo.setSharedSizeMB(csinfo.getSharedSizeMB());
            newCInfo.setLogicalSizeMB(csinfo.getLogicalSizeMB());
            newCInfo.setChainSizeMB(csinfo.getChainSizeMB());
            // numInumUsed is copied only when positive; the four size fields are copied whenever a
            // size entry exists.
            if (csinfo.getNumInumUsed() > 0) {
                newCInfo.setNumInumUsed(csinfo.getNumInumUsed());
            }
        }
        return newCInfo.build();
    }

    /* Inserts a placeholder entry for the given key into the non-meta
     * volume container map table. */
    public int insertInNonMCVolumeMap(long key) {
        // The insert runs in the anonymous subclass's instance initializer during construction,
        // and apply then commits it. The key is written with verifyKey false and the dummy message
        // as its value.
        Operation op =  new Operation(this.kvClnt, this.cldbCredentials) {
            {
                insert(volumeContainerMapTable,
                        key, dummyProtobuf, false);
            }
        };
        return op.apply();
    }

    public byte[] lookupNonMCVolumeMap(long key) {
        return volumeContainerMapTable.lookup(key);
    }

    /**
     * With reduction on, the static tables are scanned, because every container has a static entry
     * there. Otherwise the old location tables are scanned. Either way, the result is a
     * one-element list holding a single IdScanTable.
     */
    List<IdScanTable> getTablesForCidGenerator() {
        IdScanTable scanTable = new IdScanTable(SingleIdPerEntryScanner.getInstance());
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            scanTable.addTables(staticContainerInfoTables);
        } else {
            scanTable.addTables(containerLocationTables);
        }
        return Arrays.asList(scanTable);
    }
}

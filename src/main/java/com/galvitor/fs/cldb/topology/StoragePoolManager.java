/*
 * Keeps the in-memory registry of storage pools in two maps: one from pool uuid to StoragePool,
 * and one from numeric pool index to uuid. loadStoragePoolProperties reconciles this registry with
 * the properties persisted in KvStore, assigns fresh indexes to unknown pools and records pools
 * whose file server changed. Later calls add reported pools, remove departed ones, handle moves
 * and maintain a refill list whose flag is mirrored in KvStore. The plain index map is read and
 * written only while holding the monitor of spIdToSPMap. Moves are buffered in deferredSPs until
 * moveDeferredSPs runs. KvStore writes for new, moved and removed pools happen only when
 * conf.getOnDiskContainerSizeReductionEnabled() is true, which the load step sets.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.CLDBThreadPools;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.PurgeExecutor;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Singleton object to manage all storage pool related details and operations
 *
 */
public class StoragePoolManager {

    /**
     * Lowest index a pool may hold on disk; loading raises the on-disk maximum to at least this,
     * so with an empty table the first index handed out is 3.
     */
    static final long ON_DISK_START_SP_INDEX = 2;

    /**
     * numSps holds this value until loadStoragePoolProperties sets it, so indexes assigned before
     * loading come from incrementing Long.MIN_VALUE and are replaced during the load.
     */
    static final long DUMMY_START_SP_INDEX = Long.MIN_VALUE;

    private static final Logger LOG = LogManager.getLogger(StoragePoolManager.class);

    private CLDBConfiguration conf;

    private Table tableStore;

    private Topology topology;

    private final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();

    private KvStoreClient kvClient;
    /**
     * Used together with kvClient to build the KvStore Operation in setRefillInProgress.
     */
    private Security.CredentialsMsg cldbCredentials;

    /**
     * Insertion-ordered, so getSPsToBeRefilled returns pools in the order they were queued;
     * membership here is mirrored by the refillInProgress flag in KvStore.
     */
    private Set<StoragePool> refillList = Collections.synchronizedSet(new
            LinkedHashSet<StoragePool>());

    /**
     * Map of StoragePool uuid to the corresponding StoragePool
     */
    private Map<String, StoragePool> spIdToSPMap = new ConcurrentHashMap<String, StoragePool>();

    /**
     * Map of Storage Pool Index to StoragePool uuid
     */
    private Map<Long, String> spIdxToSpIdMap = new HashMap<Long, String>();

    /**
     * Highest index handed out so far; addStoragePoolsToFileServer and
     * addUnreportedStoragePoolsToFileServer call incrementAndGet to keep each uuid paired with a
     * distinct index.
     */
    private AtomicLong numSps = new AtomicLong(DUMMY_START_SP_INDEX);

    // delay storage pool movement handling until this flag set to true.
    private AtomicBoolean allowSPMovement = new AtomicBoolean(false);
    // storage pool movements detected before that are collected and later processed.
    ArrayList<StoragePool> deferredSPs = new ArrayList<StoragePool>();

    /**
     * Created lazily by getInstance on its first call.
     */
    private static StoragePoolManager s_instance;

    /**
     * Private so instances come only from getInstance; the object is unusable until init supplies
     * its collaborators.
     */
    private StoragePoolManager() {

    }

    /**
     * Must run before any method that touches conf, tableStore, topology or KvStore, since those
     * fields stay null until here.
     */
    public void init(CLDBConfiguration conf, Table tableStore, Topology topo) {
        this.conf = conf;
        this.tableStore = tableStore;
        this.topology = topo;
        this.kvClient = tableStore.getKVClient();
        this.cldbCredentials = tableStore.getCldbCredentials();
    }

    /**
     * Returns the same object on every call after the first.
     */
    public static StoragePoolManager getInstance() {
        if (s_instance == null) {
            s_instance = new StoragePoolManager();
        }

        return s_instance;
    }

    /**
     * Loads the storage pool properties from KvStore
     * @param movedSps - list of storage pools that have moved from one file server to another.
     */
    public void loadStoragePoolProperties(List<StoragePool> movedSps) {

        LOG.info("Loading storage pools properties from KvStore");

        Map<Long, CLDBProto.StoragePoolProperties> spList = new HashMap<Long, CLDBProto.StoragePoolProperties>();

        // tableStore fills spList with persisted properties keyed by pool index and returns the
        // highest index it found.
        Long maxSpIndex = tableStore.loadStoragePoolProperties(spList);
        LOG.info("loadStoragePoolProperties: maxSpIndex On Disk: {}", maxSpIndex);
        // Floors the counter so new indexes never fall at or below the reserved start, e.g. an
        // on-disk maximum of 0 becomes 2.
        if (maxSpIndex < ON_DISK_START_SP_INDEX) {
            maxSpIndex = ON_DISK_START_SP_INDEX;
        }

        List<StoragePool> newSps = new ArrayList<StoragePool>();
        List<Long> spsToPurge = new ArrayList<Long>();
        Set<String> spsToBeRefilled = new HashSet<>();

        // Held across both passes so the two maps and numSps change together as seen by other
        // synchronized readers.
        synchronized (spIdToSPMap) {
            // The index map is rebuilt from disk; pools whose in-memory index is not on disk fail
            // the check in the second pass and get a new index.
            spIdxToSpIdMap.clear();

            for (Long spIdx : spList.keySet()) {
                CLDBProto.StoragePoolProperties spProps = spList.get(spIdx);
                // Pools flagged for deletion are queued for purge and left out of the index map,
                // so their index is never mapped back to a uuid.
                if (spProps.hasDeleteInProg() && spProps.getDeleteInProg()) {
                    LOG.info("StoragePool {} is being deleted", spIdx);
                    spsToPurge.add(spIdx);
                    continue;
                }
                // Disk stores the shortened form produced by shrinkSpId in
                // makeStoragePoolProperties, so it is expanded to match the map keys.
                String spId = Util.expandSpId(spProps.getSpid());
                if (spProps.hasRefillInProgress() && spProps.getRefillInProgress()) {
                    spsToBeRefilled.add(spId);
                }

                StoragePool sp = spIdToSPMap.get(spId);
                // Pools persisted without a label get label 0, the same default used for pools
                // created from server reports.
                int spLabel = (spProps.hasLabelId())
                                ? spProps.getLabelId() : 0;
                // The new pool is built with idxOnDisk true, because its index came from the
                // table.
                if (sp == null) {
                    // don't have this SP in the structures yet.
                    // either server has not reported it yet
                    // or CLDB objects are purged post its removal from the cluster
                    sp = new StoragePool(spId, spProps.getServerId(), spIdx, true, spLabel,
                            spProps.getSpCntrOnImprovedFanoutTable());
                    spIdToSPMap.put(spId, sp);

                } else {
                    // SP exists in the local structure. It's likely that its current owner FileServer
                    // hasn't reported the SP or the SP has moved
                    sp.setIdx(spIdx);
                    // Marking the index as on disk stops addStoragePoolsToFileServer from
                    // persisting this pool again.
                    sp.setIdxOnDisk(true);
                    // The server id on disk is the last persisted owner; the in-memory one
                    // reflects the latest report.
                    long oldFSId = spProps.getServerId();
                    long curFSId = sp.getFileServerId();
                    if (oldFSId != curFSId) {
                        // The live object itself, not a snapshot, goes to the caller; its file
                        // server id is already the new owner.
                        movedSps.add(sp);
                        LOG.info("SP: {} moved from: {} to: {}", spId, oldFSId, curFSId);
                    }

                    // Add the SP to the updated SPs list at corresponding FS
                    FileServer fs = topology.getFileServerFromId(curFSId);
                    if (fs == null) {
                        LOG.warn("Unable to fetch FS object with fsId {} for SP: {}...serious error with undefined behavior",
                                            curFSId, sp.getSpId());
                    } else {
                        // The current owner is told the pool was updated from disk; the lookup can
                        // fail if the owner is unknown to topology, and then only a warning is
                        // logged.
                        fs.addToUpdatedSpsList(spId);
                    }
                    sp.setLabel(spLabel);
                    sp.setSpCntrMapOnImprovedFanoutTable(spProps.getSpCntrOnImprovedFanoutTable());
                }
                // Each non-deleted on-disk index is mapped back to its uuid here, including pools
                // that were only just created above.
                spIdxToSpIdMap.put(spIdx, spId);
            }

            // Second pass: any pool whose current index does not map back to its own uuid is
            // treated as newly seen and is renumbered.
            for(String spid : spIdToSPMap.keySet()) {
                // spIdToSPMap is updated from FileServer and spList is constructed from KVStore
                // so SPs that are seen just now and have no entry in spList are the newly come ones.
                StoragePool sp = spIdToSPMap.get(spid);
                // A pool given a negative index before loading, or not on disk at all, finds no
                // matching entry here after the clear.
                String spIdFromSecondMap = spIdxToSpIdMap.get(sp.getIdx());
                if (spIdFromSecondMap != null && spIdFromSecondMap.equals(spid)) {
                    continue;
                }

                // Example: on-disk maximum 7 and two unmatched pools give indexes 8 and 9, and
                // numSps ends at 9.
                maxSpIndex ++;

                sp.setIdx(maxSpIndex);
                spIdxToSpIdMap.put(maxSpIndex, spid);
                newSps.add(sp);
                LOG.info("Detected new SP {} assigning index {}", spid, maxSpIndex);
                // if the feature is upgraded then new SPs that are detected, all
                // subsequent contianers created on them will use the new format
                // if the feature is not upgraded, then all SPs will not use the new
                // format - as this function is not called at all
                sp.setSpCntrMapOnImprovedFanoutTable(isCntrMapPlacementOptimizedForNewSps());
            }

            // Later incrementAndGet calls continue after the highest index assigned here; the
            // container-size-reduction flag set next enables the KvStore writes used below.
            numSps.set(maxSpIndex.longValue());

            // Enable container entry purge
            conf.setOnDiskContainerSizeReductionEnabled(true);
        }

        // Purges are submitted after the lock is released and run asynchronously on the cleanup
        // pool.
        for (Long spIdx : spsToPurge) {
            // may wish to lower the priority of this compared to a cldb purge
            purgeSPContainerMapEntries(spIdx);
        }

        // Pools whose refill flag is already set on disk only rejoin the in-memory list; nothing
        // is written back.
        for (String spId : spsToBeRefilled) {
            if (!refillStoragePool(spIdToSPMap.get(spId))) {
                LOG.warn("Unable to add SP " + spId + " to the refill List at Startup");
            }
        }

        if (!newSps.isEmpty()) {
            LOG.info("Updating KvStore with information for {} new storage pools", newSps.size());
            // New indexes are written to KvStore outside the map lock, one pool lock at a time.
            persistChangedSps(newSps);
        }
    }


    /**
     * remove storage pools from the current structures
     * @param spList
     */
    void removeStoragePools(List<String> spList) {
        // Uuids not present in the map are skipped without error.
        Iterator<String> iter = spList.iterator();
        int spCount = 0;
        List<StoragePool> removedSps = new ArrayList(spList.size());
        synchronized (spIdToSPMap) {
            while (iter.hasNext()) {
                String spid = iter.next();
                // Both maps are updated under the same monitor so an index never points to a
                // removed uuid.
                StoragePool sp = spIdToSPMap.remove(spid);
                if (sp != null) {
                    spIdxToSpIdMap.remove(sp.getIdx());
                    LoadTracker.getInstance().removeStoragePool(sp);
                    // The count goes negative on purpose, so the later inc lowers the pool gauge
                    // by the number actually removed, e.g. 3 removals pass -3.
                    spCount--;
                    removedSps.add(sp);
                }

            }
        }

        metrics.noOfSPs.inc(spCount);

        // Deletion is marked on disk before the purge is submitted, so a reload in between skips
        // the pool and queues the purge again.
        removeSps(removedSps);
        // perf: consider starting purge thread after SP powers up in LoadVolumes
        for (StoragePool sp : removedSps) {
            purgeSPContainerMapEntries(sp.getIdx());
        }
    }

    /**
     * Submits an asynchronous purge of container-map entries for one index; does nothing while
     * container-size reduction is disabled.
     */
    private void purgeSPContainerMapEntries(long spIdx) {
        if (!conf.getOnDiskContainerSizeReductionEnabled()) {
            return;
        }
        ExecutorService threadPool = CLDBThreadPools.getInstance().getCleanupPool();
        threadPool.submit(new PurgeExecutor(spIdx, PurgeExecutor.STORAGEPOOL));
    }

    public long getOnDiskStartSPIndex() {
        return ON_DISK_START_SP_INDEX;
    }

    /**
     * Writes each pool's current properties under its index while holding that pool's lock, then
     * marks the index as on disk.
     */
    private void persistChangedSps(List<StoragePool> changedSps) {

        if (!conf.getOnDiskContainerSizeReductionEnabled()) {
            return;
        }

        for (StoragePool sp : changedSps) {
            sp.lock();
            try {
                tableStore.updateStoragePoolAttrs(sp.getIdx(), makeStoragePoolProperties(sp, false), true, true);
                sp.setIdxOnDisk(true);
                LOG.info("persistChangedSps: SPID: {} of fsID: {} got Index: {}",
                        sp.getSpId(), sp.getFileServerId(), sp.getIdx());

            } finally {
                sp.unlock();
            }
        }
    }

    /**
     * Persists the new owner of each moved pool using the current object found by uuid, since list
     * entries may be snapshots holding the old server id.
     */
    private void persistMovedSps(List<StoragePool> movedSps) {
        if (!conf.getOnDiskContainerSizeReductionEnabled()) {
            return;
        }

        for (StoragePool sp : movedSps) {
            String spid = sp.getSpId();
            StoragePool newSp = spIdToSPMap.get(spid);
            if (newSp == null) {
                // A pool removed after the move was recorded is skipped.
                continue;
            }
            newSp.lock();
            try {
                tableStore.updateStoragePoolAttrs(newSp.getIdx(),
                        makeStoragePoolProperties(newSp, false), true, false);
                newSp.setIdxOnDisk(true);
                LOG.info("persistMovedSps: SPID: {} fsId: {} got Index: {}",
                        sp.getSpId(), sp.getFileServerId(), sp.getIdx());

            } finally {
                newSp.unlock();
            }

            LOG.info("Updated sp info in table: sp {} with index {} moved to {}",
                     spid, newSp.getIdx(), newSp.getFileServerId());
        }
    }


    /**
     * Finds reported pools that are known under a different file server and removes each from that
     * old server's pool list. That list is copied from the FileServer on first use and then reused
     * from changedFsIdSpsMap, so several moves from one server add up in one list. Returns true
     * when any move is seen, even if the old server is unknown and only logged; unknown uuids are
     * ignored.
     */
    boolean determineStoragePoolLocationChanges(long currentFsId, List<String> splist,
            Map<Long, List<String>> changedFsIdSpsMap) {
        boolean storagePoolsMoved = false;

        for (String spid : splist) {
            StoragePool sp = spIdToSPMap.get(spid);

            // Null marks a uuid not yet in the registry; such pools cannot have moved.
            Long oldFsId = (sp != null) ? sp.getFileServerId() : null;
            if ((oldFsId != null) && (oldFsId != currentFsId)) {
                // an SP has been moved. eventually handle this by fixing the fileserver and container
                // associations further below
                storagePoolsMoved = true;
                List<String> oldSps = changedFsIdSpsMap.get(oldFsId);
                if (oldSps == null) {
                    FileServer oldFileServer = topology.getFileServerFromId(oldFsId);
                    if (oldFileServer != null) {
                        oldSps = new ArrayList<String>(oldFileServer.getStoragePools());
                    }
                }

                if (oldSps != null) {
                    LOG.info("SP {} moved from FS {} to FS {}", spid, oldFsId, currentFsId);

                    if (oldSps.remove(spid)) {
                        LOG.info("Removed SP {} from the list of SPs for FS {}", spid, oldFsId);
                    }

                    // The updated list is stored back so a later move from the same old server
                    // edits this copy, not a fresh one.
                    changedFsIdSpsMap.put(oldFsId, oldSps);
                    continue;
                }

                LOG.error("SP {} moved from an unknown FS {} to FS {}", spid, oldFsId,
                                 currentFsId);
            }
        }

        return storagePoolsMoved;
    }


    /**
     * Before moveDeferredSPs has run, moves are only buffered; afterwards each moved pool's
     * container records are pointed at its current file server and the new owner is persisted.
     */
    public void handleMovedSps(List<StoragePool> movedSps) {
        if (!allowSPMovement.get()) {
            synchronized (deferredSPs) {
                // re-checked under the lock so no movement is deferred after moveDeferredSPs has run
                if (!allowSPMovement.get()) {
                    deferredSPs.addAll(movedSps);
                    return;
                }
            }
        }
        // Persist the moved sp(s) info to kvstore.
        if (movedSps.size() > 0) {
            for (StoragePool oldSp : movedSps) {
                // The current object supplies the new server id; the passed entry may be a
                // snapshot taken before the change.
                StoragePool sp = spIdToSPMap.get(oldSp.getSpId());
                if (sp == null) {
                    continue;
                }
                long fsId = sp.getFileServerId();
                LOG.info("Fixing ContainerInfo table for sp {} which now belongs to fsID: {}",
                        oldSp.getSpId(), fsId);
                Containers.getInstance().changeCInfosForSPMove(oldSp.getSpId(), fsId);
            }
            // Persisting happens after all container records are updated, for the whole batch.
            persistMovedSps(movedSps);
        }
    }

    /**
     * The flag is set before the buffer is drained, so a concurrent handleMovedSps either adds
     * before the drain or sees the flag on its re-check under the lock.
     */
    public void moveDeferredSPs() {
        List<StoragePool> movedSps = new ArrayList<StoragePool>();
        allowSPMovement.set(true);
        synchronized (deferredSPs) {
            movedSps.addAll(deferredSPs);
            deferredSPs.clear();
        }
        handleMovedSps(movedSps);
    }

    /**
     * Registers pools a file server reported. Unknown uuids get a fresh index and are queued for
     * persistence. A pool seen under another server has a snapshot with the old owner added to
     * movedSps before its server id is switched. Known pools whose index is not yet on disk are
     * persisted again.
     */
    void addStoragePoolsToFileServer(long fsId, List<String> spids, List<StoragePool> movedSps) {
        List<StoragePool> newSps = new ArrayList<StoragePool>();
        synchronized (spIdToSPMap) {
            for (String spid : spids) {
                StoragePool sp = spIdToSPMap.get(spid);
                if (sp == null) {
                    // possible if we already cleaned up the SP but the FS didn't get purged.
                    // maintain 1-1 mapping between spids and sp indexes
                    long idx = numSps.incrementAndGet();
                    // Built with idxOnDisk false and label 0; it is flagged as reported so
                    // getUnreportedStoragePools will not list it.
                    sp = new StoragePool(spid, fsId, idx, false, 0,
                            isCntrMapPlacementOptimizedForNewSps());
                    sp.setReportedByFileserver(true);
                    spIdToSPMap.put(spid, sp);
                    spIdxToSpIdMap.put(idx, spid);

                    // Without container-size reduction the pool stays in memory only, with
                    // idxOnDisk still false.
                    if (conf.getOnDiskContainerSizeReductionEnabled()) {
                        newSps.add(sp);
                    }

                } else if (sp.getFileServerId() != fsId) {
                    // this is how we learn of the change
                    // set flags so that it is persisted to KvStore and reflected back thru FileServer
                    LOG.info("FS id for sp {} changed from {} to {}", spid, sp.getFileServerId(), fsId);
                    // The copy keeps the old server id and the index so moved-pool handling can
                    // tell where the pool came from.
                    StoragePool oldSp = new StoragePool(sp.getSpId(), sp.getFileServerId(),
                            sp.getIdx(), sp.getIdxOnDisk(), sp.getLabel(),
                            sp.isSpCntrMapOnImprovedFanoutTable());
                    movedSps.add(oldSp);
                    // Only the live object is switched to the new owner; the snapshot in movedSps
                    // keeps the old one.
                    sp.setFileServerId(fsId);
                } else if (!sp.getIdxOnDisk() && conf.getOnDiskContainerSizeReductionEnabled()) {
                    // new sps continue to come in, persist them back to kvstore :)
                    newSps.add(sp);
                }
            }
        }

        // Persistence takes each pool's lock and runs after the map monitor is released.
        if (!newSps.isEmpty()) {
            persistChangedSps(newSps);
        }
    }


    /**
     *
     * @param spids list of storage pools to be added to the given file server
     * @param ownedSps list of storage pools that are added to the file server passed in
     */
    void addUnreportedStoragePoolsToFileServer(long fsId, List<String> spids, List<String> ownedSps) {
        // Unlike addStoragePoolsToFileServer, pools created here are not marked as reported and
        // nothing is persisted; ownedSps collects new pools and those already owned by fsId.
        synchronized (spIdToSPMap) {
            for (String spid : spids) {
                StoragePool sp = spIdToSPMap.get(spid);
                if (sp == null) {
                    // maintain 1-1 mapping between spids and sp indexes
                    long idx = numSps.incrementAndGet();
                    sp = new StoragePool(spid, fsId, idx, false, 0,
                            isCntrMapPlacementOptimizedForNewSps());
                    spIdToSPMap.put(spid, sp);
                    ownedSps.add(spid);
                    spIdxToSpIdMap.put(idx, spid);
                } else if (sp.getFileServerId() == fsId) {
                    ownedSps.add(spid);
                } else {
                    // A pool owned by another server is left with that server and not added to
                    // ownedSps.
                    LOG.debug("ServerId {} already reported sp {}", sp.getFileServerId(), spid);
                }
            }
        }
    }


    /**
     * The null check is needed because ConcurrentHashMap.get throws on a null key.
     */
    public StoragePool getStoragePool(String spId) {
        if (spId == null) {
            return null;
        }
        return spIdToSPMap.get(spId);
    }


    /**
     * Returns null rather than a sentinel for an unknown uuid, so callers must handle a boxed
     * null.
     */
    public Long getStoragePoolIndex(String spid) {
        StoragePool sp = spIdToSPMap.get(spid);
        if (sp == null) {
            return null;
        }
        return sp.getIdx();
    }

    /**
     * Both lookups run under the map monitor because the index map is a plain HashMap.
     */
    public StoragePool getStoragePoolFromIdx(long idx) {
        synchronized (spIdToSPMap) {
            String spid = spIdxToSpIdMap.get(idx);
            if (spid == null) {
                return null;
            }

            return spIdToSPMap.get(spid);
        }
    }

    /**
     * Builds a minimal message with only server id and the uuid as held in the map; it is not
     * passed through shrinkSpId.
     */
    public CLDBProto.StoragePoolProperties getSPPropertiesFromIdx(long idx) {
        synchronized (spIdToSPMap) {
            String spid = spIdxToSpIdMap.get(idx);
            if (spid == null) {
                return null;
            }
            StoragePool sp = spIdToSPMap.get(spid);
            if (sp == null) {
                return null;
            }
            return CLDBProto.StoragePoolProperties.newBuilder()
                    .setServerId(sp.getFileServerId())
                    .setSpid(spid)
                    .build();
        }
    }

    /**
     * From the given server's list of storage pools, return the ones that are heartbeating
     * @param fs
     * @return
     */
    public List<String> getHeartbeatingStoragePoolsOfFileServer(FileServer fs) {
        List<String> spList = fs.getStoragePools();
        List<String>  result = new ArrayList<String>(spList.size());
        for (String spid : spList) {
            StoragePool sp = getStoragePool(spid);
            // Uuids with no registry entry are dropped, as are pools whose last heartbeat is
            // invalid.
            if (sp == null || sp.lastHeartBeatInvalid()) {
                continue;
            }
            result.add(spid);
        }
        return result;
    }

    public boolean isStoragePoolHeartbeating(String spid) {
        StoragePool sp = getStoragePool(spid);
        if (sp == null) {
            return false;
        }

        return !sp.lastHeartBeatInvalid();
    }

    /**
     * Returns the map's live values view, so later additions and removals show through it.
     */
    public Collection<StoragePool> getAllStoragePools() {
        return spIdToSPMap.values();
    }

    /**
     * Flags each removed pool as being deleted in KvStore and drops its label statistics.
     */
    private void removeSps(List<StoragePool> removedSps) {
        if (!conf.getOnDiskContainerSizeReductionEnabled()) {
            return;
        }
        int i = 1;
        StringBuilder sb = new StringBuilder();
        for (StoragePool sp : removedSps) {
            sp.lock();
            try {
                sp.setDeleteInProgress(true); // ignored during storage pool loads, purge
                // Only the last write is issued with this flag false; for three pools it is true,
                // true, false.
                boolean skipLogFlush = (i != removedSps.size());
                tableStore.updateStoragePoolAttrs(sp.getIdx(), makeStoragePoolProperties(sp, true),
                        skipLogFlush, false);
                i++;
            } finally {
                sp.unlock();
            }
            // Called after releasing the pool lock.
            sp.removeLabelStats();
            sb.append(", sp: " + sp.getSpId() + " fsId: " + sp.getFileServerId());
        }
        LOG.info("Marked " + removedSps.size() + " SPs for removal"+ sb.toString());
    }

    /**
     * Produces the on-disk form of a pool; the uuid is shortened here and expanded again when
     * loaded.
     */
    private CLDBProto.StoragePoolProperties makeStoragePoolProperties(StoragePool sp,
            boolean markForDelete) {
        CLDBProto.StoragePoolProperties.Builder spB = CLDBProto.StoragePoolProperties.newBuilder()
                .setServerId(sp.getFileServerId())
                .setSpid(Util.shrinkSpId(sp.getSpId()))
                .setSpCntrOnImprovedFanoutTable(sp.isSpCntrMapOnImprovedFanoutTable())
                .setLabelId(sp.getLabel());

        // The delete flag is only ever set, never written as false, so unmarked pools carry no
        // value for it.
        if (markForDelete) {
            spB.setDeleteInProg(true);
        }
        return spB.build();
    }

    /**
     * Computes the share of counted pools with DARE enabled and, when a list is given, collects
     * the uuids of live non-DARE pools into it.
     */
    float getDareSpPercentage(List<String> liveNonDareSps) {
        int numTotalSp = 0;
        int numDareSp = 0;

        synchronized (spIdToSPMap) {
            for(String spid : spIdToSPMap.keySet()) {
                StoragePool sp = getStoragePool(spid);
                if (sp == null) {
                    continue;
                }
                // A pool is left out of both counts when it has no containers in the table and
                // either was found unreported and empty at startup or has been silent longer than
                // cldbFSMarkReReplicateSec.
                if ((sp.isUnreportedEmptyOnCLDBStartup() && !tableStore.hasContainersOnSP(sp.getIdx()))
                        || ((sp.getTimeSinceLastHeartbeat() > conf.cldbFSMarkReReplicateSec()) &&
                            !tableStore.hasContainersOnSP(sp.getIdx()))) {
                    continue;
                }
                numTotalSp++;
                if (sp.isDareEnabled()) {
                    numDareSp++;
                } else if (sp.lastHeartBeatInvalid() || (liveNonDareSps == null)) {
                    continue;
                } else {
                    liveNonDareSps.add(spid);
                }
            }
        }

        // Integer division happens before the float conversion: 2 DARE pools out of 3 give 200 / 3
        // = 66, returned as 66.0; no counted pools give 100.
        float encryptedSpPercent = (numTotalSp == 0) ? 100 : (numDareSp * 100) / numTotalSp;

        // Log DARE SP not encrypted issue once in every DareUpdateInterval
        if (encryptedSpPercent < conf.getDareRequisiteSpPercent()) {
            // Logged on each call whose result falls below the configured requisite percentage.
            LOG.info("SP dare conversion ratio {}/{}", numDareSp, numTotalSp);
        }
        return encryptedSpPercent;
    }

    /**
     * Takes the topology write lock before the map monitor and holds both while topology removes
     * the empty pools.
     */
    public void removeUnreportedEmptySPs() {
        Set<String> unreportedEmptySpIds = null;

        topology.topoLock.writeLock().lock();

        try {
            synchronized (spIdToSPMap) {
                for (String spid : spIdToSPMap.keySet()) {
                    StoragePool sp = getStoragePool(spid);
                    if (sp != null && sp.isUnreportedEmptyOnCLDBStartup()) {
                        // Sanity check: if sp is empty, sp->cid table does not contain information
                        // of any container present on that sp.
                        if (tableStore.hasContainersOnSP(sp.getIdx())) {
                            // Table contents take precedence over the startup flag, so such a pool
                            // is kept.
                            LOG.error("SP: {} spIdx: {} is empty, sp->cid table has entries for this sp", spid, sp.getIdx());
                            // Clearing the flag keeps this pool out of later removal passes and
                            // lets it count in getDareSpPercentage again.
                            sp.setDetectedUnreportedEmptyOnCLDBStartup(false);
                            continue;
                        }

                        // The set is made only when a candidate exists, so topology is not called
                        // when nothing qualifies.
                        if (unreportedEmptySpIds == null) {
                            unreportedEmptySpIds = new HashSet();
                        }

                        unreportedEmptySpIds.add(sp.getSpId());
                    }
                }

                if (unreportedEmptySpIds != null) {
                    topology.removeUnreportedEmptySPs(unreportedEmptySpIds);
                }
            }
        } finally {
            topology.topoLock.writeLock().unlock();
        }
    }

    /**
     * Removes from the given set every known pool that has containers in the table; uuids unknown
     * to the registry stay in the set.
     */
    private void pruneNonEmptySPs(Set<String> emptySpIds) {
        Iterator<String> iter = emptySpIds.iterator();
        while (iter.hasNext()) {
            String spid = iter.next();
            StoragePool sp = getStoragePool(spid);
            if (sp == null || !tableStore.hasContainersOnSP(sp.getIdx())) {
                continue;
            }

            LOG.warn("crossVerifyEmptySPs: SPID: {} at SPIDx: {} wasn't empty though CLDB thought so",
                         spid, sp.getIdx());

            // Removal goes through the iterator so the set can be edited while it is walked.
            iter.remove();
        }
    }


    /**
     * Filters by isHeartBeating, which is a separate check from the lastHeartBeatInvalid test used
     * by the heartbeating lookups above.
     */
    public List<StoragePool> getActiveStoragePools() {
        List<StoragePool> storagePools = new ArrayList<StoragePool>();
        for (StoragePool sp : getAllStoragePools()) {
            if (sp.isHeartBeating()) {
                storagePools.add(sp);
            }
        }
        return storagePools;
    }


    public Set<String> getActiveStoragePoolIds() {
        Set<String> storagePools = new HashSet<String>();
        for (StoragePool sp : spIdToSPMap.values()) {
            if (sp.isHeartBeating()) {
                storagePools.add(sp.getSpId());
            }
        }
        return storagePools;
    }


    /**
     * Selection uses the reported-by-file-server flag, not heartbeat state.
     */
    public Set<String> getUnreportedStoragePools() {
        Set<String> storagePools = new HashSet<String>();
        for (StoragePool sp : getAllStoragePools()) {
            if (!sp.isReportedByFileserver()) {
                storagePools.add(sp.getSpId());
            }
        }
        LOG.debug("getUnreportedStoragePools {} SPs are not Heart beating. SP Ids: {}",
                storagePools.size(), storagePools);
        return storagePools;
    }

    public void markUnreportedEmptyStoragePools(Set<String> spWithContainers) {
        Set<String> unreportedSpIds = getUnreportedStoragePools();
        LOG.debug("markUnreportedEmptyStoragePools: spWithContainers len: {} contents: {} Unreported SPs len: {} contents: {}",
                  spWithContainers.size(), spWithContainers, unreportedSpIds.size(), unreportedSpIds);
        if (unreportedSpIds.isEmpty()) {
            return;
        }

        // Pools the caller knows to hold containers are dropped first; the table check then drops
        // any more that have containers on disk.
        unreportedSpIds.removeAll(spWithContainers); // set of empty SPs
        pruneNonEmptySPs(unreportedSpIds);  // remove SPs that aren't empty on disk
        if (unreportedSpIds.isEmpty()) {
            return;
        }
        LOG.debug("markUnreportedEmptyStoragePools: Unreported empty SP size: {} SPs: {}",
                unreportedSpIds.size(), unreportedSpIds);
        for (String spId : unreportedSpIds) {
            StoragePool sPool = getStoragePool(spId);
            if (sPool != null) {
                // The flag is used by removeUnreportedEmptySPs and by getDareSpPercentage.
                sPool.setDetectedUnreportedEmptyOnCLDBStartup(true);
            }
        }
    }

    /**
     * Changes the refill flag on a pool and writes its properties to KvStore. It returns 0 without
     * writing when the value from sp.setRefillInProgress already matches the request, and
     * otherwise returns op.apply(), which callers treat as failure when nonzero. The pool lock
     * covers only the in-memory change; the write happens after release.
     */
    int setRefillInProgress(StoragePool sp, boolean value) {
        CLDBProto.StoragePoolProperties.Builder spPropsBuilder;
        sp.lock();
        try {
            if (sp.setRefillInProgress(value) == value) {
                return 0;
            }
            spPropsBuilder = sp.getMutableProperties();
        } finally {
            sp.unlock();
        }

        // The uuid is shortened as in makeStoragePoolProperties so the row matches the format
        // loadStoragePoolProperties expands.
        CLDBProto.StoragePoolProperties spProps = spPropsBuilder
                        .setRefillInProgress(value)
                        .setSpid(Util.shrinkSpId(sp.getSpId()))
                        .build();
        Operation op = new Operation(kvClient, cldbCredentials);
        op.insert(tableStore.getSpPropertiesTable(), Long.valueOf(sp.getIdx()), spProps, false);
        int retval = op.apply();
        if (retval == 0) {
            LOG.trace("Set refillInProgress flag on SP {} to {}", sp.getSpId(), value);
        }
        return retval;
    }

    /**
     * Queues for refill every pool of every file server on the node that hosts fsId, writing the
     * refill flag for each newly queued pool. Error responses carry status 22 and a message;
     * success is status 0.
     */
    public CLDBProto.FileServerRefillResponse refillFileServerSps(long fsId) {
        FileServer fs = topology.getFileServerFromId(fsId);
        if (fs == null) {
            String errMsg = "Null FileServer object for fsId " + fsId + " in the request to refill a node";
            return CLDBProto.FileServerRefillResponse.newBuilder()
                                    .setStatus(22)
                                    .setErrMsg(errMsg)
                                    .build();
        }
        // given fileserver may be a secondary FS, make it primary as topology.Server info
        // will be tracked against the primary FS
        long primaryFsId = fsId;
        // Server records are keyed by the primary id, so a secondary file server is mapped to it
        // first.
        if (fsId != fs.getPliId()) {
            primaryFsId = fs.getPliId();
        }
        Server server = topology.getServer(primaryFsId);
        if (server == null) {
            return CLDBProto.FileServerRefillResponse.newBuilder()
                                    .setStatus(22)
                                    .setErrMsg("Unable to retrieve topology.Server object for fsId " + fsId)
                                    .build();
        }

        List<String> spList = new ArrayList<>();
        for (Long fileServerId : server.getFileServerIds()) {
            FileServer fileServer = topology.getFileServerFromId(fileServerId);
            if (fileServer == null) {
                // One unknown file server id on the node aborts the request before any pool is
                // queued.
                return CLDBProto.FileServerRefillResponse.newBuilder()
                                        .setStatus(22)
                                        .setErrMsg("Null FileServer object for fsId " + fileServerId)
                                        .build();
            }

            List<String> tmpSpList = fileServer.getStoragePools();
            if (tmpSpList != null) {
                spList.addAll(tmpSpList);
            }
        }

        for (String spId : spList) {
            StoragePool sp = getStoragePool(spId);
            if (sp == null) {
                LOG.warn("Missing StoragePool structure for spId " + spId);
                continue;
            }
            // A pool already in the list is skipped, so a repeated request does not rewrite its
            // flag.
            if (refillList.add(sp)) {
                LOG.debug("Added {} to refill list", sp.getFormattedString(topology));
                // On a failed write the pool leaves the list again, keeping membership and the
                // on-disk flag in step.
                if (setRefillInProgress(sp, true) != 0) {
                    refillList.remove(sp);
                    LOG.warn("[KvStore update failure] Removing SP from refill List");
                }
            }
        }

        // Status 0 is returned even when some pools were missing or their flag write failed.
        return CLDBProto.FileServerRefillResponse.newBuilder()
                            .setStatus(0)
                            .build();
    }

    public List<StoragePool> getSPsToBeRefilled() {
        // A copy is returned so callers can iterate without holding the set's lock.
        return new ArrayList<>(refillList);
    }

    public boolean removeFromRefillList(StoragePool destSp) {
        boolean retval = refillList.remove(destSp);
        if (retval) {
            // A failed flag write is only logged; the pool stays out of the list and true is still
            // returned.
            if (setRefillInProgress(destSp, false) != 0) {
                LOG.error("Unable to update refillInProgress flag on the SP in KvStore");
            }
            LOG.trace("Removed SP {} from the refill list", destSp.getSpId());
        }
        return retval;
    }

    public boolean refillStoragePool(StoragePool storagePool) {
        // Changes only the in-memory list; the on-disk flag is left as it is.
        return refillList.add(storagePool);
    }

    public boolean isCntrMapPlacementOptimizedForNewSps() {
        // New pools take this setting when created, while loaded pools keep the value persisted
        // for them.
        return conf.isOptimizeVolumeKvStoresFeatureEnabled();
    }
}

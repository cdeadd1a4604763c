/*
 * Keeps per-volume tier stats on each volume's in-memory info and persists them to a key-value
 * table keyed by volume id. updateVolumeTierStats changes memory, then either writes at once or
 * queues the volume id in pendingForFlush. flushVolumesTierStats drains a bounded batch of queued
 * ids in insertion order and writes each volume's stats as they are in memory at that moment, so
 * several updates between flushes lead to a single write. At startup the order is initTables,
 * createAndOpenTables, then scanAndBuildCacheForVolumeTierStats.
 */
package com.galvitor.fs.cldb.tier;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeTierStatsStore {

    private static final Logger LOG = LogManager.getLogger(VolumeTierStatsStore.class);
    private static VolumeTierStatsStore s_instance = new VolumeTierStatsStore();
    /**
     * Upper bound on the ids drained per flushVolumesTierStats call; for example, 25 queued ids
     * take three calls, writing 10, 10 and 5.
     */
    private static int NumVolsToFlushPerIteration = 10;

    public static VolumeTierStatsStore getInstance() {
        return s_instance;
    }

    /*
     * Held while flushing a volume's tier stats to disk.
     */
    private ReadWriteLock statsLock = new ReentrantReadWriteLock();

    /*
     * Volumes whose tier stats still need to be written to disk.
     */
    private Set<Integer> pendingForFlush = new LinkedHashSet<Integer>();

    private static CLDBConfiguration conf;

    private final ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
    private final Table tableStore = Table.getInstance();
    private KvStoreClient kvClnt;
    private Security.CredentialsMsg cldbCredentials;

    KvStore<Integer> statsKvStore;

    /**
     * Runs during class loading, because s_instance is built eagerly.
     */
    private VolumeTierStatsStore() {
        VolumeTierStatsStore.conf = CLDBConfigurationHolder.getInstance();
    }

    /**
     * Must run before createAndOpenTables and before any scan or write, since those use the
     * handle, client and credentials set here.
     */
    public void initTables(KvStoreClient kvClnt_, Security.CredentialsMsg cldbCredentials_) {

        kvClnt = kvClnt_;
        cldbCredentials = cldbCredentials_;
        statsKvStore = new KvStore<>(kvClnt, cldbCredentials);
    }

    public void createAndOpenTables(boolean isActive) throws Exception {
        tableStore.createAndOpenTableBasedOnRole("volumeTierStats", statsKvStore,
                Common.FSKeyType.UintKey.getNumber(), isActive);
    }

    /**
     * Synchronizes on the set itself, the same monitor flushVolumesTierStats uses. Re-adding an id
     * that is already queued keeps one entry in its first position.
     */
    private void addvolumeIdToPendingSet(int volumeId) {
        synchronized (pendingForFlush) {
            pendingForFlush.add(new Integer(volumeId));
        }
    }

    /**
     * Loads each stored record onto its volume's in-memory info. Unknown volumes are logged and
     * skipped, and parse failures are logged while the scan continues. The count covers only
     * attached stats.
     */
    public void scanAndBuildCacheForVolumeTierStats() {

        Scanner tierStatsScanner = statsKvStore.getScanner(false);
        Fileserver.KvMsg msg;
        int volumeId = 0;
        byte[] data = null;
        int totalStatsCount = 0;

        long startTime = System.currentTimeMillis();
        while ((msg = tierStatsScanner.next()) != null) {
            try {
                data = msg.getValue().toByteArray();
                if (data == null)
                    continue;
                volumeId = msg.getKey().getIntKey();
                VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
                if (volInfo == null) {
                    LOG.error("scanAndBuildCacheForVolumeTierStats on nonexistent volume:{}", volumeId);
                    continue;
                }
                volInfo.setTierStats(CLDBProto.VolumeTierStats.parseFrom(data));
                totalStatsCount++;
            } catch (InvalidProtocolBufferException e) {
                LOG.error("scanAndBuildCacheForVolumeTierStats, Error: ", e);
            }
        }
        tierStatsScanner.close();
        long endTime = System.currentTimeMillis();
        LOG.info("scanAndBuildCacheForVolumeTierStats, total volumes:{}, total time taken:{}ms", totalStatsCount,
                endTime-startTime);
    }

    /**
     * Reads memory only; it returns null for an unknown volume (logged as an error) or for a
     * volume with no stats.
     */
    public CLDBProto.VolumeTierStats lookupVolumeTierStats(int volumeId) {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            LOG.error("lookupVolumeTierStats on nonexistent volume:{}", volumeId);
            return null;
        }
        return volInfo.getVolumeTierStats();
    }

    /**
     * Writes the whole record to the table and leaves memory unchanged. It returns the apply
     * status.
     */
    private int addVolumeTierStats(int volumeId, CLDBProto.VolumeTierStats tierStats) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(statsKvStore, volumeId, tierStats);
        return op.apply();
    }

    /**
     * Deletes only the persisted record; the in-memory stats are not touched.
     */
    public int removeVolumeTierStats(int volumeId) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.delete(statsKvStore, volumeId);
        return op.apply();
    }

    /**
     * Returns 22 for null stats and 2 for an unknown volume. When the in-memory update fails, its
     * status is returned and nothing is queued or written. Otherwise it returns the flush status,
     * or 0 when the id is only queued. For example, with forceFlush false the call returns 0 and
     * the write happens on a later flushVolumesTierStats.
     */
    public int updateVolumeTierStats(int volumeId, CLDBProto.VolumeTierStats tierStat, boolean forceFlush) {
        if (tierStat == null)
            return 22; // EINVAL

        LOG.debug("updateVolumeTierStats, volume:{}, flush to disk:{}",volumeId, forceFlush);

        int status;

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            LOG.error("updateVolumeTierStats, skipped for non-existent volume: {}", volumeId);
            return 2; // ENOENT
        }

        status = volInfo.updateVolumeTierStats(tierStat);
        if (status != 0) {
            LOG.error("updateVolumeTierStats, failed to update in memory for volume: {}", volumeId);
            return status;
        }
        if (forceFlush == true) {
            status = flushVolumeTierStats(volumeId);
        } else {
            addvolumeIdToPendingSet(volumeId);
        }

        return status;
    }

    /*
     * Writes the tier stats of up to NumVolsToFlushPerIteration pending volumes to disk.
     */
    public void flushVolumesTierStats() {
        // Ids are taken out of the set under its monitor, and the writes happen after the monitor
        // is released, so addvolumeIdToPendingSet is not blocked during table writes. An id leaves
        // the set before its write, so a failed write is not retried unless the volume is updated
        // and queued again.
        List<Integer> volumes = new ArrayList<>();
        try {
            synchronized (pendingForFlush) {
                Iterator<Integer> iter = pendingForFlush.iterator();
                while (iter.hasNext() && (volumes.size() < NumVolsToFlushPerIteration)) {
                    volumes.add(iter.next());
                    iter.remove();
                }
            }
        } catch (Exception e) {
            LOG.error("flushVolumesTierStats:", e);
        }
        int status = 0;
        for (Integer volumeId : volumes) {
            status = flushVolumeTierStats(volumeId);
        }
    }

    /**
     * The write lock serializes flushes from forced updates and from batch drains. The stats
     * written are whatever memory holds at this point. It returns 2 for an unknown volume, 0 when
     * there are no stats, 5 on an exception, and otherwise the apply status.
     */
    private int flushVolumeTierStats(int volumeId) {
        LOG.debug("flushVolumeTierStats, volume:{}",volumeId);
        int status = 0;
        statsLock.writeLock().lock();
        try {
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            if (volInfo == null) {
                LOG.error("flushVolumeTierStats for non-existent volume:{}", volumeId);
                return 2; // ENOENT
            }

            CLDBProto.VolumeTierStats tierStats = volInfo.getVolumeTierStats();
            if (tierStats == null) {
                return 0;
            }

            status = addVolumeTierStats(volumeId, tierStats);
            if (status != 0) {
                LOG.error("flushVolumeTierStats volumeId:{}, error: {}", volumeId, status);
            }
        }
        catch (Exception e) {
            LOG.error("flushVolumeTierStats", e);
            status = 5; // EIO
        } finally {
            statsLock.writeLock().unlock();
        }
        return status;
    }
}

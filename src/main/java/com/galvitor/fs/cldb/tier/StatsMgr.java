/*
 * Keeps per-volume tier statistics current. Each update is applied to the in-memory volume info at
 * once, then either flushed right away under a write lock or queued by volume id for later.
 * flushTierStats takes a bounded batch of queued ids and flushes each one through
 * updateVolumeTierStats with null stats, re-queuing failures. The pending set is guarded by its
 * own monitor, separate from the flush lock.
 */
package com.galvitor.fs.cldb.tier;

import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatsMgr {
    private static final Log LOG = LogFactory.getLog(StatsMgr.class);

    /**
     * Batch limit per flushTierStats call; it also sizes the vols array, so the loop's break must
     * keep nVols within it.
     */
    private static int NumVolsToFlushPerIteration = 10;

    private TierGatewayHandler tgHandler = null;

    private ReadWriteLock statsLock = new ReentrantReadWriteLock();

    /**
     * Insertion order is kept, and duplicates collapse, so a volume updated many times waits for a
     * single flush.
     */
    private Set<Integer> pendingVols = new LinkedHashSet<Integer>();

    private final ActiveVolumeMap volumeMap;

    public StatsMgr() {
        this.volumeMap = ActiveVolumeMap.getInstance();
    }

    private void addVolIdToPendingSet(int volId) {
        synchronized (pendingVols) {
            pendingVols.add(new Integer(volId));
        }
    }

    private void logAvMsgDebug(String msg) {
        LOG.debug("AVM: STMGR: " + msg);
    }

    private void logAvMsg(String msg) {
        LOG.error("AVM: SGMGR: " + msg);
    }

    /**
     * Returns 2 if the volume is unknown, a nonzero in-memory update status as is, otherwise the
     * flush status, or -1 if the flush threw. Null tierStats skips the in-memory step, as the
     * batch flush does.
     */
    public int updateVolumeTierStats(int volId,
                                      CLDBProto.VolumeTierStats tierStats,
                                      boolean flush) {
        int status = 0;

        LOG.info("Updating volume tier stats for volId: " + volId + ", flush: " + flush);
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
        if (null == volInfo) {
            LOG.error("Not updating tier stats for non-existent volume: " + volId);
            return 2;
        }

        if (null != tierStats) {
            status = volInfo.updateTierStats(tierStats);
            if (0 != status) {
                LOG.error("Unable to update stats in memory for volume: " + volId);
                return status;
            }

            // Unflushed updates only mark the volume pending; flushTierStats writes them out
            // later.
            if (!flush) {
                addVolIdToPendingSet(volId);
            }
        }

        if (flush) {
            statsLock.writeLock().lock();
            try {
                status = volInfo.flushTierStats();
                if (0 != status) {
                    LOG.error("Unable to flush tier stats for volume: "+ volId);
                }
            } catch (Throwable e) {
                LOG.error("Exception while updating tier stats: " + e);
                e.printStackTrace();
                status = -1;
            } finally {
                statsLock.writeLock().unlock();
            }
        }


        return status;
    }

    public void flushTierStats() {
        try {
            int[] vols = new int[NumVolsToFlushPerIteration];
            int nVols = 0;

            // Take up to NumVolsToFlushPerIteration volume ids out of the pending set
            synchronized (pendingVols) {
                Iterator<Integer> iter = pendingVols.iterator();
                while (iter.hasNext()) {
                    Integer volId = iter.next();
                    vols[nVols] = volId;
                    ++nVols;
                    iter.remove();
                    // With 25 ids pending, one call removes the oldest 10 and leaves 15 for later
                    // calls.
                    if (nVols == NumVolsToFlushPerIteration) {
                        break;
                    }
                }
            }


            logAvMsg("Flushing stats for nvols: " + nVols);
            int status = 0;
            for (int i = 0; i < nVols; ++i) {
                logAvMsgDebug("Starting flush of vol: " + vols[i]);
                status = updateVolumeTierStats(vols[i], null, true);
                // Status 2 means the volume is no longer in the map, so it is dropped; any other
                // failure is queued again for a retry.
                if (0 != status && 2 != status) {
                    addVolIdToPendingSet(vols[i]);
                }
            }
        } catch (Throwable e) {
            LOG.error("Exception flushing stats: " + e);
            e.printStackTrace();
        }
    }

}

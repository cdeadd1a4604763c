/*
 * Keeps a cluster-wide epoch counter in memory as a singleton and persists it to a key-value
 * table. The required order is initTable, then createAndOpenTable, then bootstrap. bootstrap
 * schedules call() on the snapshot-restore pool, which loads the stored value and starts 600000
 * above it. Afterwards, update increments the counter and schedules a write at most once per
 * minute. compareAndGet serves readers and shuts CLDB down if a pending write has run over ten
 * minutes. The isKvStoreOpInProgress flag, guarded by this object's monitor, keeps at most one
 * table operation scheduled at a time.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.proto.Common;
import com.galvitor.kvstore.KvDatabaseFactory;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvTable;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterEpochManager implements Callable<Status> {
    private static final Logger LOG = LogManager.getLogger(ClusterEpochManager.class);

    private final static String CLUSTER_EPOCH_TABLE = "clusterepoch";
    private final static String kvtableKey = "clusterepoch";

    private final static long BootstrapRetrySecs = 5;

    private final static long ClusterEpochInitialValue = 0;

    // If kvstore opeartion is not completed in 10mins then panic (1000*60*10)
    private final static long TEN_MIN_MILLIS = 600000;
    // If last kvstore operation is completed more than 1min ago then schedule new one.
    private final static long ONE_MIN_MILLIS = 60000;

    /**
     * The epoch is atomic because update and compareAndGet change it without taking the monitor.
     */
    private final AtomicLong clusterEpoch = new AtomicLong(0);
    /**
     * This flag is volatile because it is read without the lock and set from the pool thread.
     */
    private volatile boolean bootstrapped;
    private boolean isKvStoreOpInProgress;
    /**
     * This is set only when a write is scheduled, never at bootstrap, so while bootstrap is
     * pending the hang check measures from the last write start, or from 0.
     */
    private long kvStoreOpStartTimeMillis;
    private KvTable<String> clusterEpochTable;

    private final CLDBServer cldbServer;
    private final CLDBThreadPools cldbThreadPools = CLDBThreadPools.getInstance();
    private final KvDatabaseFactory dbFactory;

    private static ClusterEpochManager INSTANCE = new ClusterEpochManager();

    private ClusterEpochManager() {
        this.cldbServer = CLDBServerHolder.getInstance();
        this.dbFactory = KvStoreFactory.getInstance();
    }

    public static ClusterEpochManager getInstance() {
        return INSTANCE;
    }

    /**
     * The flag is set under the lock before scheduling, so concurrent callers schedule only once.
     * A failed load reschedules itself and leaves the flag set, so later bootstrap calls stay
     * no-ops.
     */
    public void bootstrap () {
        synchronized (this) {
            if (bootstrapped || isKvStoreOpInProgress) {
                logCEMDebug("[bootstrap] bootstrap already in progress");
                return;
            }

            isKvStoreOpInProgress = true;
        }

        cldbThreadPools.getSnapshotRestorePool().schedule(this, 0, TimeUnit.SECONDS);
    }

    /**
     * A positive prevEpoch that still equals the current value is bumped by one, so the caller
     * always sees a change. For example, prevEpoch 600005 with epoch 600005 returns 600006, while
     * an epoch already at 600007 returns 600007 unchanged.
     */
    public long compareAndGet(long prevEpoch) throws Exception {
        if (!bootstrapped) {
            throw new Exception("[compareAndGet] clusterEpoch bootstrap not yet done");
        }

        if (prevEpoch > 0 && clusterEpoch.compareAndSet(prevEpoch, prevEpoch+1)) {
            logCEMInfo ("Found clusterEpoch ("+prevEpoch+") is not updated since last heartbeat, Force updated now");
        }

        checkKvstoreOpHang();
        return clusterEpoch.get();
    }

    /**
     * Increments made before bootstrap completes are dropped, not queued.
     */
    public void update () {
        if (!bootstrapped) {
            // ignore....
            return;
        }

        clusterEpoch.incrementAndGet();
        checkAndScheduleKvstoreUpdate();
    }

    @Override
    public Status call () {
        Status status = new Status();
        status.setErrno(0);

        if (!bootstrapped) {
            try {
                byte tmpBytes[] = clusterEpochTable.lookup(kvtableKey, false /*doConsistent*/);
                if (tmpBytes == null) {
                    logCEMInfo ("No previous update for clusterEpoch found in kvstore, ignoring ..");
                    // With no stored value the epoch starts at 600000; a stored "1234" gives
                    // 601234.
                    clusterEpoch.set (ClusterEpochInitialValue + TEN_MIN_MILLIS);
                } else {
                    String tmpStr = new String(tmpBytes);
                    clusterEpoch.set(Long.parseLong(tmpStr) + TEN_MIN_MILLIS);
                }

                bootstrapped = true;
                logCEMInfo ("clusterEpoch after bootstrap: " + clusterEpoch.get());

                synchronized (this) {
                    isKvStoreOpInProgress = false;
                }
            } catch (Exception e) {
                // Errno 11 marks the failure, and the load is retried after BootstrapRetrySecs
                // seconds.
                status.setErrno(11);

                logCEMError("Exception received during bootstrap, Retrying in "+BootstrapRetrySecs+" secs");
                cldbThreadPools.getSnapshotRestorePool().schedule(this, BootstrapRetrySecs, TimeUnit.SECONDS);
            }

            return status;
        }

        try {
            KvDatabaseOp op = dbFactory.getOperator();
            // The current value is written at run time, so increments made after scheduling are
            // included.
            op.insert(clusterEpochTable, kvtableKey, String.valueOf(clusterEpoch.get()));
            int retVal = op.apply();
            if (retVal != 0) {
                logCEMError("Insertion of clusterEpoch to kvstore failed with status " + retVal);
                status.setErrno(retVal);
            } else {
                logCEMDebug("Successfilly updated " + clusterEpoch.get() + " to kvstore");
            }
        } catch (Exception e) {
            status.setErrno(11);
            logCEMError ("Exception received while updating kvstore: " + e.getMessage());
        } finally {
            // The flag is cleared whatever the outcome. A failed write is not retried until a
            // later update schedules one.
            synchronized (this) {
                isKvStoreOpInProgress = false;
            }
        }

        return status;
    }

    public void initTable (){
        // This must run before createAndOpenTable and call(), both of which use clusterEpochTable.
        clusterEpochTable = dbFactory.create();
    }

    public void createAndOpenTable(boolean create) throws Exception {
        dbFactory.createAndOpenTableBasedOnRole(CLUSTER_EPOCH_TABLE, clusterEpochTable,
                Common.FSKeyType.VarKey.getNumber(), create
        );
    }

    private void checkAndScheduleKvstoreUpdate() {

        synchronized (this) {
            if (isKvStoreOpInProgress) {
                // nothing to do..
                return;
            }

            // Writes are throttled from the last scheduled start. If a write starts at t=0, an
            // update at 30 s schedules nothing, while one at 61 s schedules a new write.
            if (!hasTimeElapsedForKvstoreOp(ONE_MIN_MILLIS)) {
                return;
            }

            isKvStoreOpInProgress = true;
            kvStoreOpStartTimeMillis = System.currentTimeMillis();
        }

        cldbThreadPools.getSnapshotRestorePool().schedule(this, 0, TimeUnit.SECONDS);
    }

    private void checkKvstoreOpHang () {

        synchronized (this) {
            if (!isKvStoreOpInProgress) {
                return;
            }

            if (!hasTimeElapsedForKvstoreOp(TEN_MIN_MILLIS)) {
                return;
            }

            // The shutdown is requested while still holding the monitor, so no new write can be
            // scheduled meanwhile.
            cldbServer.getCLDB().shutdown("Kvstore update took longer than 10 minutes, Shutting down CLDB.", null);
        }
    }

    private boolean hasTimeElapsedForKvstoreOp(long expectedTime) {
        long curTimeMillis = System.currentTimeMillis();
        // A clock that has moved behind the recorded start also counts as elapsed.
        return (
                curTimeMillis < kvStoreOpStartTimeMillis ||
                        (curTimeMillis - kvStoreOpStartTimeMillis > expectedTime)
        );
    }

    private void logCEMInfo (String msg) {
        LOG.info("[ClusterEpochManager]: {}", msg);
    }

    private void logCEMError (String msg) {
        LOG.error("[ClusterEpochManager]: {}", msg);
    }

    private void logCEMDebug (String msg) {
        if (!LOG.isDebugEnabled())
            return;

        LOG.debug("[ClusterEpochManager]: {}", msg);
    }
}

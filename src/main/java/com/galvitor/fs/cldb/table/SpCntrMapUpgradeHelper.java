/*
 * Moves storage-pool container-map entries from sixteen old per-index tables into the new tables,
 * then records the move in cluster config and deletes the old tables. doUpgrade reads every
 * storage pool's stored properties and groups the pools not yet flagged as converted by their old
 * table index. It hands each group to its own UpgradeWorker thread and waits for all sixteen. Each
 * worker copies a pool's keys, persists that pool's converted flag, and marks its table done only
 * if it drained its list without dropping any pool. Only when all sixteen tables report done does
 * markConversionDone re-check every pool's flag, write the config key and remove the old tables.
 */
package com.galvitor.fs.cldb.table;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.KvStoreFactory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process-wide singleton whose per-run state, the pending lists and the status array, is rebuilt
 * by each doUpgrade call.
 */
public class SpCntrMapUpgradeHelper {

    private static final Logger LOG = LogManager.getLogger(com.galvitor.fs.cldb.table.SpCntrMapUpgradeHelper.class);

    CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    Table tableStore = Table.getInstance();
    Topology topology;
    CLDBMetrics metrics = CLDBMetricsHolder.getInstance();

    /**
     * One list of pending storage-pool indexes per old table, indexed 0..15; each list is handed
     * to the worker for that table, which drains it.
     */
    private ArrayList<ArrayList<Long>> pendingSpIdxList ;
    /**
     * Per-table completion flags, set by workers and read by doUpgrade only after every worker has
     * been joined.
     */
    boolean [] tableConversionStatus;

    private static SpCntrMapUpgradeHelper s_instance = null;

    private SpCntrMapUpgradeHelper() {
        topology = Topology.getInstance();
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls build only one.
     */
    public static synchronized SpCntrMapUpgradeHelper getInstance() {
        if (s_instance == null)
            s_instance = new SpCntrMapUpgradeHelper();
        return s_instance;
    }

    //For thread synchronization and marking table conversion status
    private synchronized void markTableConversionDone(int idx) {
        // Each worker sets only its own index, and nothing here sets a flag back to false;
        // convertPendingSps resets all flags before starting workers.
        tableConversionStatus[idx] = true;
    }

    private boolean isTableConversionDone(int idx) {
        return tableConversionStatus[idx];
    }

    /**
     * Returns early, changing nothing, if the conversion is already recorded or the feature is
     * off. The pending lists are rebuilt from stored properties on every call, so a run that
     * stopped early leaves its remaining pools to be found again by the next call.
     */
    void doUpgrade() {
        if (conf.isSpCntrMapTableConversionDone()) {
            //We are done don't do anything.
            LOG.info("Conversion to new set of SP tables is already done, nothing to do");
            return;
        }
        if (!conf.isOptimizeVolumeKvStoresFeatureEnabled()) {
            //Feature is not enabled, keep using the old tables
            LOG.info("Reduce kvstore feature is not enabled, hence not converting to new tables");
            return;
        }
        // Sixteen slots, one per old spContainersMapTable; the value 16 is repeated in every loop
        // below and in deleteOldTablesOnUpgrade and must stay the same everywhere.
        tableConversionStatus = new boolean[16];
        pendingSpIdxList = new ArrayList<ArrayList<Long>>(16);
        for (int i=0; i< 16 ; i++) {
            pendingSpIdxList.add(i, new ArrayList<Long>());
        }

        int totalSpIdxPending = 0;
        Map<Long, CLDBProto.StoragePoolProperties> spList = new HashMap<Long, CLDBProto.StoragePoolProperties>();
        tableStore.loadStoragePoolProperties(spList);
        CLDBProto.StoragePoolProperties spProps;
        int tableIdx;
        // A pool goes into the list for its old table index, which must be 0..15 or get throws;
        // e.g. if getOldSPTableIdx returns 3 for pools 7 and 19, list 3 holds [7, 19] and that
        // worker converts them in that order.
        for (Long spIdx : spList.keySet()) {
            spProps = spList.get(spIdx);
            if (!spProps.getSpCntrOnImprovedFanoutTable()) {
                tableIdx = tableStore.getOldSPTableIdx(spIdx);
                pendingSpIdxList.get(tableIdx).add(spIdx);
                totalSpIdxPending++;
                continue;
            }
            LOG.info("SPIdx: {} - {} already converted", spIdx, Util.expandSpId(spProps.getSpid()));
        }
        LOG.info("{} out of total {} SpIdx are pending conversion", totalSpIdxPending,
                spList.keySet().size());

        // With nothing pending no workers start, but markConversionDone still re-reads every pool
        // before writing the config.
        if (totalSpIdxPending == 0) { //Nothing to do 
            LOG.info("All SPs are converted to Optimized SP Cntr Map, marking conversion done");
            markConversionDone();
            return;
        }

        //convert table
        convertPendingSps();

        //Check if all table's status are converted before marking as done
        for(int i=0; i<16; i++) {
            // A single unmarked table, whether from a dropped pool, a failed write or the time
            // limit, leaves the conversion unrecorded.
            if(!isTableConversionDone(i)) {
                LOG.info("Table[{}]: Conversion not finished, hence not marking conversion done", i);
                return;
            }
        }

        LOG.info("All Old SP tables successfully converted, marking done");
        markConversionDone();
    }

    /**
     * Starts all sixteen workers before joining any, so tables convert in parallel, and each
     * worker gets its own list so no list is shared between threads.
     */
    private void convertPendingSps() {
        int numTables = 16;
        UpgradeWorker workerThreads[] = new UpgradeWorker[numTables];

        int i=0;
        while (i < numTables) {
            tableConversionStatus[i] = false;
            workerThreads[i] = new UpgradeWorker(i, pendingSpIdxList.get(i));
            workerThreads[i].start();
            i++;
        }
        i=0;
        // An interrupted join retries the same worker because i advances only after join returns,
        // so this does not return before all sixteen threads finish; join also makes each worker's
        // status write visible to doUpgrade.
        while (i < numTables) {
            try {
                workerThreads[i].join();
                i++;
            } catch (InterruptedException ex) {
                continue;
            }
        }
    }
    
    /**
     * Re-checks every stored pool flag instead of relying on the worker statuses; a single
     * unconverted pool stops it before any config write.
     */
    private void markConversionDone() {
        Map<Long, CLDBProto.StoragePoolProperties> spList = new HashMap<Long, CLDBProto.StoragePoolProperties>();
        tableStore.loadStoragePoolProperties(spList);
        CLDBProto.StoragePoolProperties spProps;

        for (Long spIdx : spList.keySet()) {
            spProps = spList.get(spIdx);
            if (!spProps.getSpCntrOnImprovedFanoutTable()) {
                LOG.error("SPIdx: {} - {}  not yet converted, skipping conversion", spIdx, Util.expandSpId(spProps.getSpid()));
                return;
            }
        }
        CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys("cldb.spcontainersmap.table.conversion.done")
                .setValues("1")
                .build();

        CLDBProto.CLDBConfigParams params = CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
        // On a nonzero status the local config and the old tables are left untouched, so the whole
        // check runs again on the next doUpgrade.
        int status = tableStore.updateConfig(params);
        if (status != 0) {
            LOG.error("Could not update config {} to indicate old tables are copied. " +
                    "Got error {} on the update operation", "cldb.spcontainersmap.table.conversion.done", status);
        } else {
            // Local config is updated, and old tables removed, only after updateConfig returns 0,
            // so a failed config write never leads to deleting the old tables.
            conf.setSpCntrMapTableConversionDone();   //local cache
            conf.setIntegerProperty("cldb.spcontainersmap.table.conversion.done",1); //For rebooting CLDB
            conf.setSpCntrMapImprovedFanoutCompleted(true);
            LOG.info("SP Container Map tables are Successfully converted to Improve Fanout ones, Deleting the old tables");
            deleteOldTablesOnUpgrade();
            LOG.info("Converted All required String Table (including deletion of older table) to Hash(String)");
        }
    }

    /**
     * Removes spContainersMapTable0 through spContainersMapTable15 by name, the same sixteen
     * indexes used for the pending lists.
     */
    private void deleteOldTablesOnUpgrade() {
        String tableName;
        for (int i=0; i<16; i++) {
            tableName = "spContainersMapTable" + i;
            tableStore.removeTable(tableName);
            LOG.info("deleteOldStringTablesOnUpgrade: Successfully removed table: {}", tableName);
        }
    }

    /**
     * Converts the pools of one old table on its own thread, owning and draining the list it is
     * given.
     */
    private class UpgradeWorker extends Thread {
        private long startTime;
        /**
         * Count of pools skipped because topology had no StoragePool for them; any nonzero value
         * keeps the table unmarked even after its list empties.
         */
        private int nrDroppedSps;
        private int tableIdx;
        /**
         * Time budget of 60 seconds from run start; it is checked only after a pool finishes, so
         * one large pool can run past it.
         */
        private final long maxRunningTimeMillis = 60000;
        private ArrayList<Long> pendingSpIdxList;

        UpgradeWorker(int idx, ArrayList<Long> pendingSpIdxList) {
            tableIdx =  idx ;
            this.pendingSpIdxList = pendingSpIdxList;
            startTime = 0;
            nrDroppedSps = 0;
        }

        /**
         * The loop ends on an empty list, a copy failure, a flag-persist failure or the time
         * limit, and only the empty list can mark the table done. On a failure the current pool is
         * already out of the list but its stored flag is still false, so the next doUpgrade picks
         * it up again.
         */
        public void run() { 
            LOG.info("UpgradeWorker[{}]: Total {} spIdx pending for conversion", tableIdx, pendingSpIdxList.size());

            long inProgressSpIdx;
            StoragePool sp;
            boolean isRunningFromLong = false;
            startTime = System.currentTimeMillis();
            while (isRunningFromLong == false) {
                if (pendingSpIdxList.isEmpty()) {
                    if (nrDroppedSps == 0) {
                        markTableConversionDone(tableIdx);
                    }
                    LOG.info("UpgradeWorker[{}]: finished because of no work nrDroppedSps: {} isTableConversionDone: {}",
                                   tableIdx, nrDroppedSps, isTableConversionDone(tableIdx));
                    break;
                }
                // Takes from the front, so pools convert in the order they were grouped.
                inProgressSpIdx = pendingSpIdxList.remove(0).longValue();
                sp = topology.getStoragePoolFromIdx(inProgressSpIdx);                
                if (sp == null) {
                    LOG.error("UpgradeWorker[{}]: No SP object for spIdx: {}, skipping it",
                               tableIdx, inProgressSpIdx);
                    ++nrDroppedSps;
                    continue;
                }                
                // The pool's lock is held across copying its keys and setting its flag, and is
                // released in finally on every exit, including break.
                sp.lock();
                try {
                    if (!upgradeSingleSpidx(inProgressSpIdx)) {
                        //Failure in writing on disk, no need to write further 
                        LOG.info("UpgradeWorker[{}]: Failed to write Entries for spIdx: {} sp: {}",
                                tableIdx, inProgressSpIdx, sp.getFormattedString(topology));
                        break;
                    }
                    if (!markOnDiskCompletion(inProgressSpIdx, sp)) {
                        LOG.info("UpgradeWorker[{}]: Failed to mark on disk completion for spIdx: {}",
                                tableIdx, inProgressSpIdx);
                        break;
                    }

                    //check for if running for longer than maxRunningTime
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - startTime >= maxRunningTimeMillis) {
                        isRunningFromLong = true;
                        LOG.info("UpgradeWorker[{}]: indicate timed out finish nrDroppedSps: {} isTableConversionDone: {}",
                                tableIdx, nrDroppedSps, isTableConversionDone(tableIdx));
                    }
                } finally {
                    sp.unlock();
                }
            }
        }
        
        /**
         * Copies every key the old-table scanner returns for this pool into the new tables,
         * applying a batch every 20 keys and once more for any remainder; e.g. 45 keys are applied
         * as 20, 20 and 5. Returns false only when no scanner is available, and old entries are
         * not removed here.
         */
        private boolean upgradeSingleSpidx(long spIdx) {
            //Fetch all keys for this spIdx from the old tables and copy them to the new tables
            com.galvitor.kvstore.Scanner spScan = SpCntrMapHelper.getInstance().getOldSPTableScanner(spIdx);
            if (spScan == null) {
                LOG.error("Unable to get scanner on old tables for spIdx: {}", spIdx);
                return false; 
            } 
            KvDatabaseOp op = KvStoreFactory.getInstance().getOperator();
            // storagePoolScan counts scans in progress; it is decremented only on the normal
            // return path below.
            metrics.storagePoolScan.inc();
            int numOps = 0;
            Fileserver.KvMsg msg = null;
            Fileserver.KvStoreKey kvStoreKey;
            int nKeysCopied = 0;

            while ((msg = spScan.next()) != null) {
                kvStoreKey = msg.getKey();
                SpCntrMapHelper.getInstance().addSPContainerKeyNewTables(op, spIdx, kvStoreKey);
                numOps++;
                nKeysCopied++;
                if(numOps >= 20) {
                    op.setSkipLogFlush(true);
                    op.apply();
                    // Each batch is applied on its own operator, so a new one is taken after every
                    // apply.
                    op = KvStoreFactory.getInstance().getOperator();
                    numOps = 0;
                }
            }
            if(numOps > 0) {
                op.setSkipLogFlush(true);
                op.apply();
            }

            metrics.storagePoolScan.dec();
            spScan.close();

            LOG.info("For spIdx: {} Copied {} spContainerMap entries to new tables", spIdx, nKeysCopied);
            return true; 
        }

        /**
         * Sets the converted flag on the pool's mutable properties and persists them, treating a
         * return of 0 from updateStoragePoolAttrs as success. This stored flag is what doUpgrade
         * and markConversionDone read to decide whether a pool is done.
         */
        private boolean markOnDiskCompletion(long spIdx, StoragePool sp) {
            CLDBProto.StoragePoolProperties.Builder propsBldr = sp.getMutableProperties();
            propsBldr.setSpCntrOnImprovedFanoutTable(true);

            int retval = tableStore.updateStoragePoolAttrs(spIdx, propsBldr.build(), false,
                    false);
            return (retval == 0);
        }
    }
}

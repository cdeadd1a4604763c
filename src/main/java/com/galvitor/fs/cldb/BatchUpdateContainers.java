/*
 * Updates containers in batches. Entries are first bucketed by Table.tableHash of their container
 * id and each bucket is sorted with ciWorker as comparator. The tables are then walked round
 * robin, starting from the table of startId. Each distinct container id is locked,
 * ciWorker.process appends MutableContainerInfo entries, and ContainerUpdater applies them 20 at a
 * time before the locks are released. Containers for which ActiveContainersMap.isKvStoreContainer
 * is true are applied one entry at a time.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that is used to perform container updates in batches.
 *
 */
public class BatchUpdateContainers<T> {
    /**
     * Bucket and flag arrays have this size and are indexed by Table.tableHash, so every hash must
     * be below 17.
     */
    private final int maxTables = 17;

    private CLDBConfiguration conf;
    private ActiveContainersMap containersMap;
    private CLDBServer cldbServer;

    public BatchUpdateContainers() {
        conf = CLDBConfigurationHolder.getInstance();
        containersMap = ActiveContainersMap.getInstance();
        cldbServer = CLDBServerHolder.getInstance();
    }

    /**
     * Every entry is paired with sp, which is passed to ciWorker.process as its spid. An exception
     * propagates only after the finally block has applied the gathered entries and unlocked this
     * table's containers.
     */
    public void batchProcessContainers(Common.Server server,
                                       int startId,
                                       String sp,
                                       List<T> containerList,
                                       ContainerInfoWorker<T> ciWorker) throws Exception {
        String caller = cldbServer.getLocalThreadCallerPrintable();
        String Ctx = "BP" + "[" + caller + "]";
        ArrayList<ArrayList<SortedContainers<T>>> sortedList =
                new ArrayList<ArrayList<SortedContainers<T>>>(maxTables);
        // Marks the tables that still have work. A table's flag is cleared after its pass, which
        // is how the round-robin loop ends.
        boolean[] tablesToProcess = new boolean[maxTables];
        for (int i = 0; i < maxTables; ++i) {
            sortedList.add(null);
            tablesToProcess[i] = false;
        }

        /*
         * First we put each container in the bucket of its table
         * for later processing.
         */

        for (T obj : containerList) {
            int cid = ciWorker.getCid(obj);
            int tableId = Table.tableHash(cid);
            tablesToProcess[tableId] = true;
            ArrayList<SortedContainers<T>> tmp = sortedList.get(tableId);
            if (tmp == null) {
                tmp = new ArrayList<SortedContainers<T>>();
                sortedList.set(tableId, tmp);
            }
            SortedContainers<T> sObj = new SortedContainers<T>(sp, obj);
            tmp.add(sObj);
        }

        /*
         * Now we sort the order of the containers in each bucket,
         * so that entries of the same container are next to each other
         * and the container is locked only once per batch.
         */

        for (int i = 0; i < maxTables; ++i) {
            ArrayList<SortedContainers<T>> tmp = sortedList.get(i);
            if (tmp != null) {
                Collections.sort(sortedList.get(i), ciWorker);
            }
        }

        /* Finally we batch containers by no. of containers
         * in all the buckets in a round robin fashion,
         * starting with the table of startId.
         */
        int curTable = Table.tableHash(startId);
        int curId = 0, arraySize = 0;
        T obj = null;
        ArrayList<SortedContainers<T>> curSortedList = null;
        MutableContainerInfo mCInfo = null;
        List<MutableContainerInfo> mCInfoList =
                new ArrayList<MutableContainerInfo>(20);
        List<Integer> lockedCids = new ArrayList<Integer>(20);
        List<String> removeSpTableKeys = new ArrayList<String>(20);
        SortedContainers<T> sObj = null;
        String spid = null;
        int cid = 0;
        int tableId = 0;
        int lastCid = 0;
        boolean moreTablesToProcess = true;
        int n, oldSize;

        while (moreTablesToProcess) {
            // A bucket may be null, for example when startId's table has no containers. That table
            // then gets an empty pass with arraySize 0.
            curSortedList = sortedList.get(curTable);
            arraySize = 0;
            if (curSortedList != null) {
                arraySize = curSortedList.size();
            }
            curId = 0;
            lastCid = 0;
            mCInfoList.clear();
            lockedCids.clear();
            removeSpTableKeys.clear();
            try {
                for (curId = 0; curId < arraySize; ++curId) {
                    sObj = curSortedList.get(curId);
                    obj = sObj.getObj();
                    spid = sObj.getSpid();
                    cid = ciWorker.getCid(obj);
                    tableId = Table.tableHash(cid);
                    if (tableId != curTable) {
                        continue;
                    }
                    // The lock is taken only for the first entry of a batch or when the id
                    // changes. This depends on the sort placing equal ids next to each other: ids
                    // 7, 7, 9 lock 7 once and 9 once.
                    if (lockedCids.size() == 0 || lastCid != cid) {
                        lockContainer(cid);
                        lastCid = cid;
                        lockedCids.add(cid);
                    }
                    oldSize = mCInfoList.size();
                    ciWorker.process(cid, spid, obj, server, mCInfoList,
                            removeSpTableKeys);
                    n = mCInfoList.size();
                    // For these containers, an entry added by process is taken off the list and
                    // updated on its own right away. The list and the removal keys are then
                    // cleared. The container's lock stays in lockedCids until the table's finally
                    // block.
                    if (ActiveContainersMap.isKvStoreContainer(cid)) {
                        if (n != oldSize) {
                            mCInfo = mCInfoList.remove(n - 1);
                            getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                            mCInfoList.clear();
                            removeSpTableKeys.clear();
                        }
                        continue;
                    }
                    // At 20 entries the batch is applied and its locks are released. lastCid is
                    // reset so that the next entry locks again, even when it has the same id.
                    if (n >= 20) {
                        // We have sufficient no. of containers to process.
                        getContainerUpdater().batchUpdateContainerInfoAndQueueWorkUnits(mCInfoList,
                                null,
                                removeSpTableKeys, "BPC:", false);
                        for (Integer c : lockedCids) {
                            unlockContainer(c);
                        }
                        mCInfoList.clear();
                        lockedCids.clear();
                        removeSpTableKeys.clear();
                        lastCid = 0;
                    }
                }
            } finally {
                // Applies whatever is left, which may be an empty list. The nested finally unlocks
                // every held container even if the update throws.
                try {
                    getContainerUpdater().batchUpdateContainerInfoAndQueueWorkUnits(mCInfoList, null,
                            removeSpTableKeys, Ctx, false);
                } finally {
                    for (Integer c : lockedCids) {
                        unlockContainer(c);
                    }
                }
            }
            tablesToProcess[curTable] = false;
            // Finds the next table with pending work, wrapping around. For example, from table 15
            // with only table 2 pending, the search goes 16, 0, 1, 2. If none is pending, the
            // search returns to curTable, whose flag was just cleared, so the loop stops.
            int nextTable = (curTable + 1) % maxTables;
            while (nextTable != curTable && !tablesToProcess[nextTable]) {
                nextTable = (nextTable + 1) % maxTables;
            }
            curTable = nextTable;
            moreTablesToProcess = tablesToProcess[curTable];
        }
    }

    private ContainerUpdater getContainerUpdater() {
        return ContainerUpdater.getInstance();
    }

    private void lockContainer(int containerId) {
        containersMap.lockContainer(containerId);
    }

    private void unlockContainer(int containerId) {
        containersMap.unlockContainer(containerId);
    }
}

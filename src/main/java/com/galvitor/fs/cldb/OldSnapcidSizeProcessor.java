package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSizeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportRequest.SnapshotContainer;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportRequest.SnapshotContainersOnStoragePool;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.proto.Common.ContainerIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OldSnapcidSizeProcessor implements SnapcidSizeProcessorInterface {
    private static final Logger LOG = LogManager.getLogger(OldSnapcidSizeProcessor.class);

    // Number of snapContainer Ids updated in a single batch
    private static final int NUM_CNTRS_PER_MULTIOP = 5;

    private final int maxTables = 17;

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final ActiveVolumeMap activeVolumeMap = ActiveVolumeMap.getInstance();

    private OldSnapcidSizeProcessor() {

    }

    /*
     * ContainerArray: This class represents an array of containers grouped by their tableId.
     * Each index of the array represents the list of containers, that belong to that tableId.
     */
    private class ContainerArray {
        private final int maxTables = 17; // same value used for array size declaration

        /**
         * A capacity of 17 does not create indices. The constructor fills the list with nulls so
         * that get/set on 0..16 work.
         */
        private ArrayList<ArrayList<SnapshotContainer>> sContainersList = new ArrayList<>(maxTables);

        ContainerArray() {
            for (int i = 0; i < maxTables; i++) {
                sContainersList.add(null);
            }
        }

        public void addSContainer(SnapshotContainer sContainer) {
            int cid = sContainer.getSContainer().getCid();
            // Table.tableHash must return a value in 0..16. Anything else throws
            // IndexOutOfBoundsException on get().
            int tableId = Table.tableHash(cid);

            // Lists are created only for tableIds that actually occur, so callers must treat null
            // as an empty group.
            ArrayList<SnapshotContainer> cntrs = sContainersList.get(tableId);
            if (cntrs == null) {
                cntrs = new ArrayList<>();
                sContainersList.set(tableId, cntrs);
            }
            cntrs.add(sContainer);
        }

        public ArrayList<SnapshotContainer> getSContainers(int tableId) {
            return sContainersList.get(tableId);
        }

    }

    @Override
    public List<ContainerIdentity> processSnapshotSizeUpdates(List<SnapshotContainersOnStoragePool> cntrList, FileServer fs) {
        // Returns the containers whose size update was not applied, with spId cleared. They are
        // handed back to the file server for a later retry.
        List<ContainerIdentity> skippedCids = new ArrayList<ContainerIdentity>();

        long startTime = System.currentTimeMillis();
        boolean skipCids = false;

        /*
         * Divide the list of snapCids that are received from the FS into two sublists:
         * 1: A list of snapcids whose snapid is 0 which represents Active Volume.
         * 2: An upto 17 x Num(snapshotids) matrix with entry [x,y] representing the containers of
         * an updated snapshot y that has one or more containers matching "tableid" == x.
         *
         */
        HashMap<Integer, ContainerArray> snapMap = new HashMap<>();

        // Read once per report. If the master is not read-write, every container in the report
        // goes to the skipped list and nothing is written.
        boolean isCldbReadyForSnapRequests = conf.isMasterReadWrite();

        for (SnapshotContainersOnStoragePool cntrsOnSP : cntrList) {
            for (SnapshotContainer sContainer : cntrsOnSP.getSnapshotContainersList()) {
                int snapId = sContainer.getSnapshotId();

                if (!isCldbReadyForSnapRequests) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[ACR] CLDB not yet initialized. Ignoring SnapCid size updates");
                    }
                    // skipCids is still false here, so no per-container debug line is logged for
                    // this path.
                    addSnapUsageToSkippedList(sContainer, skippedCids, skipCids, fs);
                    continue;
                }

                if (skipCids) {
                    addSnapUsageToSkippedList(sContainer, skippedCids, skipCids, fs);
                    continue;
                }

                // Active-volume containers (snapId 0) are updated one at a time during this first
                // pass. Snapshot containers are only grouped here and are written in batches
                // afterwards.
                if (snapId == 0) {
                    if (!updateSnapshotSpaceUsage(sContainer)) {
                        addSnapUsageToSkippedList(sContainer, skippedCids, skipCids, fs);
                    }
                    // The timeout is measured from startTime for the whole report. Once it is
                    // exceeded, every later container, including all grouped snapshot containers,
                    // goes straight to the skipped list.
                    skipCids = shouldSkipCids(startTime, fs);
                } else {
                    ContainerArray cntrArray = snapMap.get(snapId);

                    if (cntrArray == null) {
                        cntrArray = new ContainerArray();
                        snapMap.put(snapId, cntrArray);
                    }
                    cntrArray.addSContainer(sContainer);
                }
            }
        }

        // One buffer is shared across all snapshots. It must be empty again after each tableId
        // group, and the check at the end of each group enforces this.
        ArrayList<SnapshotContainer> curSCntrs = new ArrayList<>(NUM_CNTRS_PER_MULTIOP);

        // HashMap order is unspecified, so snapshots are processed in no fixed order. Which ones
        // get skipped after a timeout therefore varies from report to report.
        for (Map.Entry<Integer, ContainerArray> entry : snapMap.entrySet()) {
            int snapId = entry.getKey();
            ContainerArray cntrArray = entry.getValue();

            // a single snapid has all its snapcids in this.

            skipCids =  processSnapcidsOfOneSnapshot(snapId, cntrArray, skipCids, fs, startTime, curSCntrs,
                                                     skippedCids);
        }
        return skippedCids;
    }

    /**
     * Writes one snapshot's containers tableId by tableId in batches of at most
     * NUM_CNTRS_PER_MULTIOP. Returns the updated skip flag so the caller can carry the timeout on
     * to later snapshots.
     */
    private boolean processSnapcidsOfOneSnapshot(int snapId, ContainerArray cntrArray, boolean skipCids, FileServer fs,
                                                 long startTime, ArrayList<SnapshotContainer> curSCntrs,
                                                 List<ContainerIdentity> skippedCids) {
        SnapshotDB snapDB = SnapshotDB.getInstance();
        SnapshotInfo snapInfo = snapDB.getSnapshotInfo(snapId, true);

        // snapid  we recieved from a FS is deleted from the snapshot table
        if (snapInfo == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("[snapcid size update for deleted snapshot] snapshotId: " + snapId);
            }
            return skipCids;
        }

        // Uses the outer maxTables. It must equal the size of ContainerArray's list, or groups are
        // missed or get() throws.
        for (int tableId = 0; tableId < maxTables; tableId++) {

            ArrayList<SnapshotContainer> sContainers = cntrArray.getSContainers(tableId);

            if (sContainers == null || sContainers.isEmpty()) {
                continue;
            }

            for (int curId = 0; curId < sContainers.size(); curId++) {
                SnapshotContainer sContainer = sContainers.get(curId);

                if (skipCids) {
                    addSnapUsageToSkippedList(sContainer, skippedCids, skipCids, fs);
                } else {
                    curSCntrs.add(sContainer);
                    // A batch is flushed when it is full or when it reaches the last container of
                    // this tableId. A batch never spans two tables. For example, 12 containers in
                    // one table are written as 5, 5 and 2.
                    if (curSCntrs.size() >= NUM_CNTRS_PER_MULTIOP || curId == sContainers.size() - 1) {
                        if (!updateBatchSnapshotSpaceUsage(snapId, snapInfo, curSCntrs)) {
                            //add all entries to retry.
                            for (SnapshotContainer ent : curSCntrs) {
                                addSnapUsageToSkippedList(ent, skippedCids, skipCids, fs);
                            }
                        }

                        curSCntrs.clear();
                        // The timeout is re-checked only after each flushed batch, not after each
                        // container.
                        skipCids = shouldSkipCids(startTime, fs);
                    }
                }
            }

            // something bad happened, both updating and adding back to skipped list failed.
            if (curSCntrs.size() > 0) {
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Number of element in Current SContainers is " + curSCntrs.size() +
                              " this should be zero.");
                }
                CLDBServerHolder.getInstance().getCLDB().shutdown("Missed both updating size update" +
                                                                  " and adding back to skipped list. " +
                                                                  "Shutting down CLDB", null);
            }

        }
        return skipCids;
    }

    private boolean shouldSkipCids(long startTime, FileServer fs) {
        // Integer division truncates to whole seconds. With a 2 s timeout, 2999 ms gives 2 and
        // does not trip, while 3000 ms gives 3 and does.
        long timeTaken = (System.currentTimeMillis() - startTime)/1000;

        if (timeTaken > conf.cldbSnapshotUsageUpdateTimeoutSec()) {
            return true;
        }
        return false;
    }



    private boolean updateSnapshotSpaceUsage(SnapshotContainer sContainer) {

        int snapCid = sContainer.getSContainer().getCid();
        int snapId = sContainer.getSnapshotId();
        int snapshotOwnedSizeMB = sContainer.getSnapshotContainerSizeMB();
        int snapshotSharedSizeMB = sContainer.getSnapshotContainerSharedMB();

        if (LOG.isDebugEnabled()) {
            LOG.debug("SnapshotContainerSizeUpdate: " + " snapshot cid ID: " + snapCid +
                " snapshot ID: " + snapId +
                " owned sizeMB: " + snapshotOwnedSizeMB  +
                " shared sizeMB: " + snapshotSharedSizeMB +
                " snapSharedSizeMB: " + snapshotSharedSizeMB);
        }

        ContainerSizeInfo scsInfo = SnapshotDB.getInstance().getContainerSizeInfo(snapCid);

        // A missing size record, unknown volume or missing in-memory volume counts as handled
        // (true), so the container is not retried.
        if (scsInfo == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("[ACR SnapshotSizeUpdate] ContainerSizeInfo Not Found in DB. snapContainerId: " + snapCid);
            }
            return true;
        }

        // TODO: Optimize this. Any other way to get the volumeid from snapshot cid???
        Integer volid = SnapshotDB.getInstance().getVolumeIdFromSnapId(snapId);

        if (volid == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[ACR SnapshotSizeUpdate] Unknown VolumeId. SnapshotID: " +
                    snapId);
            }
            return true;
        }

        VolumeInfoInMemory v = activeVolumeMap.getVolumeInfoInMemory(volid);
        if (v == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[ACR SnapshotSizeUpdate] VolumeInfo not found in Memory. " +
                          "SnapshotID: " + snapId + " VolumeId : " + volid);
            }
            return true;
        }

        boolean skipped = v.updateSnapshotContainerSize(snapId, snapCid, snapshotOwnedSizeMB, snapshotSharedSizeMB);
        if (skipped) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[ACR SnapshotSizeUpdate] Snapshot delete in progress, Ignoring update. SnapCid: " +
                          snapCid);
            }
            // Only a refusal from the volume returns false, which puts the container on the
            // skipped list for retry.
            return false;
        }
        return true;
    }


    // @pre: sCntrs has only snapcids from a single snapshot
    private boolean updateBatchSnapshotSpaceUsage(int snapId, SnapshotInfo snapInfo,
                                                  ArrayList<SnapshotContainer> sCntrs) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("[FCR SnapshotContainerSizeUpdate] " +
                      "Snapshot Name: " + snapInfo.getSnapshotName() +
                      " Snapcids: " + Arrays.toString(getSnapcidsFromSnapshotContainers(sCntrs)));
        }

        // Returning true means a batch for an unknown snapshot is dropped rather than retried.
        if (snapInfo == null) {
            return true;
        }


        VolumeInfoInMemory v = activeVolumeMap.getVolumeInfoInMemory(snapInfo.getRwVolumeId());
        if (v == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("ACR SnapshotSizeUpdate: SnapshotID: " + snapId +
                    " VolumeId : " + snapInfo.getRwVolumeId() + " Volume not found");
            }
            return true;
        }

        // Precondition: all entries in sCntrs belong to snapId. The whole batch succeeds or is
        // skipped together.
        boolean skipped = v.updateBatchSnapshotContainerSize(snapId, sCntrs);
        if (skipped) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("SnapId: " + snapId + " Snapshot delete in progress. Ignoring update");
            }
            return false;
        }
        return true;
    }

    private Object[] getSnapcidsFromSnapshotContainers(List<SnapshotContainer> containersList) {

        List<Integer> snapCids = new ArrayList<Integer>();

        for (SnapshotContainer snapContainer : containersList) {
            if (!snapContainer.hasSContainer()) {
                // shouldnt happen
                LOG.warn("Container Id missing for a container sent in the ACR");
                continue;
            }
            snapCids.add(snapContainer.getSContainer().getCid());
        }
        return snapCids.toArray();
    }


    private void addSnapUsageToSkippedList(SnapshotContainer sContainer, List<ContainerIdentity> skippedCids,
                                           boolean skipCids, FileServer fs) {
        if (skipCids && LOG.isDebugEnabled()) {
            LOG.debug("ACR from FileServer " + Util.printIPAddresses(fs.getServer()) +
                      " :  skipping snap size update for " +
                      sContainer.getSContainer().getCid());
        }
        // The identity is copied from the reported container with spId cleared. The input message
        // is left unchanged.
        ContainerIdentity containerId =  ContainerIdentity.newBuilder(
            sContainer.getSContainer())
            .clearSpId()
            .build();

        skippedCids.add(containerId);
    }

    private static SnapcidSizeProcessorInterface s_instance;

    /**
     * Synchronized lazy creation ensures only one instance is ever built, even under concurrent
     * first calls.
     */
    public static synchronized SnapcidSizeProcessorInterface getInstance() {
        if (s_instance == null) {
            s_instance = new OldSnapcidSizeProcessor();
        }
        return s_instance;

    }
}

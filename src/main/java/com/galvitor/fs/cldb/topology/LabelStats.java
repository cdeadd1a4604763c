/*
 * Tracks per-storage-label totals: used size, capacity, registered storage pool ids, and counts of
 * volumes and name containers. Records sit in a concurrent map keyed by label id. Label 0 is
 * created at construction and other labels through createLabelRecord. Every other operation looks
 * up an existing record, returning 2 when the label is absent and otherwise the record's own
 * status code. A pool must be registered with initSpStats before updateSpStats will apply its
 * deltas.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LabelStats {
    private static final Logger LOG = LogManager.getLogger(LabelStats.class);

    /**
     * One label's totals; its mutating methods synchronize on the record, so updates from
     * different pools of the same label do not lose increments.
     */
    private class LabelRecord {
        private int label;
        private long usedSize;
        private long capacity;
        private int numVolumes;
        private int numNameContainers;
        /**
         * Pool ids are kept in a set so a second registration of the same pool is detected and
         * rejected.
         */
        private Set<String> spList;

        public LabelRecord(int label) {
            this.spList = new HashSet<String>();
            this.label = label;
        }

        /**
         * Applies the deltas, which may be negative, only for a registered pool; an unknown pool
         * returns 2 and leaves the totals unchanged.
         */
        public synchronized int updateSpStats(String spId, long usedDelta, long capacityDelta) {
            if (!spList.contains(spId)) {
                LOG.warn("[update_sp_stats] record for label {} does not contain sp {}", label, spId);
                return 2;
            }
            LOG.debug("[update_sp_stats] updating stats for SP {} for label {}", spId, label);
            usedSize += usedDelta;
            capacity += capacityDelta;
            if (getUsedSize() > 0.85 * getCapacity()) {
            }
            return 0;
        }

        /**
         * A pool that is already registered returns 17 and changes nothing, so a repeated init
         * cannot double-count its used size or capacity.
         */
        public synchronized int initSpStats(String spId, long usedDelta, long capacityDelta) {
            if (spList.contains(spId)) {
                return 17;
            }
            spList.add(spId);
            usedSize += usedDelta;
            capacity += capacityDelta;
            return 0;
        }

        /**
         * Subtracts the amounts passed in, which must match what the pool contributed for the
         * totals to stay correct; an unregistered id returns 2.
         */
        public synchronized int removeSp(String spId, long usedSize, long capacity) {
            if (spList.remove(spId)) {
                this.usedSize -= usedSize;
                this.capacity -= capacity;
                return 0;
            } else {
                return 2;
            }
        }


        public synchronized void addVolume() {
            numVolumes++;
        }

        public synchronized void removeVolume() {
            numVolumes--;
        }

        public synchronized void addNameContainer() {
            numNameContainers++;
        }

        public synchronized void removeNameContainer() {
            numNameContainers--;
        }

        public long getUsedSize() {
            return usedSize;
        }

        public long getCapacity() {
            return capacity;
        }

        public int getNumSps() {
            return spList.size();
        }

        public int getNumVolumes() {
            return numVolumes;
        }

        public int getNumNameContainers() {
            return numNameContainers;
        }
    }

    private Map<Integer, LabelRecord> labelRecords;
    private final StorageLabelManager labelMgr;

    private LabelStats() {
        labelMgr = StorageLabelManager.getInstance();
        labelRecords = new ConcurrentHashMap<>();
        labelRecords.put(0, new LabelRecord(0));
    }

    private static LabelStats INSTANCE = new LabelStats();

    public static LabelStats getInstance() {
        return INSTANCE;
    }

    /**
     * Check and insert happen under one lock on the map, so concurrent callers for the same label
     * share one record; an existing record is returned unchanged.
     */
    public LabelRecord createLabelRecord(Integer label) {
        LabelRecord record;
        synchronized (labelRecords) {
            record = labelRecords.get(label);
            if (record == null) {
                record = new LabelRecord(label);
                labelRecords.put(label, record);
            }
        }
        return record;
    }

    public int initSpStats(String spId, Integer label, long used, long capacity) {
        // A missing label is logged and reported as 2; no record is created here, so
        // createLabelRecord must run first.
        LabelRecord record = labelRecords.get(label);
        if (record == null) {
            LOG.warn("Missing label stats record for label {}", label);
            return 2;
        }
        int retval = record.initSpStats(spId, used, capacity);
        if (retval == 0) {
            LOG.debug("Initialised label stats for SP {} with label {}", spId, label);
        }
        return retval;
    }

    public int addVolumeToLabel(int label) {
        LabelRecord record = labelRecords.get(label);
        if (record == null) {
            LOG.warn("Missing label stats record for label {}", label);
            return 2;
        }
        record.addVolume();
        return 0;
    }

    public int addNameContainerToLabel(int label) {
        LabelRecord record = labelRecords.get(label);
        if (record == null) {
            LOG.warn("Missing label stats record for Namespace Container label {}", label);
            return 2;
        }
        record.addNameContainer();
        return 0;
    }

    public int updateSpStats(String spId, int label, long usedDelta, long capacityDelta) {
        LabelRecord record = labelRecords.get(label);
        if (record == null) {
            LOG.warn("Missing label stats record for label {}", label);
            return 2;
        }
        return record.updateSpStats(spId, usedDelta, capacityDelta);
    }

    public int removeSp(String spId, int label, long usedSize, long capacity) {
        LabelRecord record = labelRecords.get(label);
        if (record == null) {
            LOG.warn("Missing label stats record for label {}", label);
            return 2;
        }
        int retval = record.removeSp(spId, usedSize, capacity);
        if (retval == 0) {
            LOG.debug("Removed label stats for SP {} with label {}", spId, label);
        }
        return retval;
    }

    public int removeVolume(int label) {
        LabelRecord record = labelRecords.get(label);
        if (record == null) {
            LOG.warn("Missing label stats record for label {}", label);
            return 2;
        }
        record.removeVolume();
        return 0;
    }

    public int removeNameContainer(int label) {
        LabelRecord record = labelRecords.get(label);
        if (record == null) {
            LOG.warn("Missing label stats record for label {}", label);
            return 2;
        }
        record.removeNameContainer();
        return 0;
    }

    public List<CLDBProto.LabelStats> getLabelStats() {
        // The capacity is only a sizing hint taken before the lock; the list grows if records are
        // added meanwhile.
        List<CLDBProto.LabelStats> retval = new ArrayList<>(labelRecords.size());
        // Locking the map keeps createLabelRecord from inserting while the keys are walked; each
        // record's values are read without its own lock.
        synchronized (labelRecords) {
            for (Integer labelId : labelRecords.keySet()) {
                CLDBProto.LabelStats stats = null;
                LabelRecord value = labelRecords.get(labelId);
                // The label's display name comes from StorageLabelManager; the other fields are
                // copied from the record.
                stats = CLDBProto.LabelStats.newBuilder().setLabelId(labelId)
                        .setLabel(labelMgr.getLabelName(labelId)).setUsedSize(value.getUsedSize())
                        .setCapacity(value.getCapacity()).setNumSps(value.getNumSps())
                        .setNumVolumes(value.getNumVolumes()).setNumNameContainers(value.getNumNameContainers()).build();
                retval.add(stats);
            }
        }
        return retval;
    }
}

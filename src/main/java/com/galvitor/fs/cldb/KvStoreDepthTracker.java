/*
 * Checks key counts of registered groups of kv store tables against each group's alarm and
 * hard-limit thresholds and reports the outcome to that group's handlers. Only in
 * MASTER_REGISTER_READY mode, addKvStoresToTrack calls addSnapTableForDepthMonitoring on
 * SnapshotDBLite or SnapshotDatabase. It then runs checkBtreeDepth once right away, and the check
 * runs again on each TimerTask run. Groups come in through addKvStoreToGroup. On each pass, every
 * group gets either raiseAlarm or clearAlarm, and either hardLimitHit or countAcceptable.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.kvstore.KvStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KvStoreDepthTracker extends TimerTask {

    private static final Logger LOG = LogManager.getLogger(KvStoreDepthTracker.class);

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();

    /**
     * Keyed by group name; a name keeps its first registration.
     */
    Map<String, KvStoreGroupToTrack> kvStoreGroupMap = new HashMap<>();

    private static KvStoreDepthTracker s_instance;

    /**
     * Lazily creates the one shared tracker; synchronized so concurrent first calls still get a
     * single instance.
     */
    public static synchronized KvStoreDepthTracker getInstance() {
        if (s_instance == null) {
            s_instance = new KvStoreDepthTracker();
        }
        return s_instance;
    }

    private KvStoreDepthTracker() {
    }

    /**
     * Does nothing outside MASTER_REGISTER_READY mode or once any group is present, so repeated
     * calls do not register twice.
     */
    public void addKvStoresToTrack() {

        if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) {
            LOG.info("Skipping KvStoreDepthTracker initialization: {}", conf.getMode());
            return;
        }

        if (!kvStoreGroupMap.isEmpty()) {
            LOG.error("KvStoreDepthTracker already initialized, not initializing again");
            return;
        }

        if (conf.isDBLiteSupportEnabled()) {
            LOG.debug("Initializing KvStoreDepthTracker for SnapshotDBLite");
            SnapshotDBLite.getInstance().addSnapTableForDepthMonitoring();
        } else {
            LOG.debug("Initializing KvStoreDepthTracker for SnapshotDatabase(without SnapshotDBLite feature)");
            SnapshotDatabase.getInstance().addSnapTableForDepthMonitoring();
        }

        //first explicit check right after the kvstores are added
        checkBtreeDepth();
        LOG.info("Successfully added all kvstores to track");
    }

    /**
     * A null list is ignored; a repeated group name is only logged, so the first call's tables,
     * thresholds and handlers stay in force.
     */
    public synchronized void addKvStoreToGroup(String groupName, List<KvStore> kvstores, long alarmThreshold, long hardLimitThreshold,
                                               KvStoreDepthAHInterface actionHandlers) {

        if (kvstores == null) {
            return;
        }
        KvStoreGroupToTrack kvGroup = kvStoreGroupMap.get(groupName);
        if (kvGroup == null) {
            kvGroup = new KvStoreGroupToTrack(kvstores, alarmThreshold, hardLimitThreshold, actionHandlers);
            this.kvStoreGroupMap.put(groupName, kvGroup);
            LOG.info("Group: {} alarmThreshold: {} hardLimitThreshold: {}, successfully added for kvstore tracking", groupName,
                alarmThreshold, hardLimitThreshold);

        } else {
            LOG.warn("Group: {} already added for kvstore tracking", groupName);
        }
    }

    @Override
    public void run() {
        checkBtreeDepth();
    }

    /**
     * The two lists are reused for every group and emptied at the end of each group's turn.
     */
    public void checkBtreeDepth() {
        List<KvStore> kvsAboveAlarm = new ArrayList<>();
        List<KvStore> kvsAboveHardLimit = new ArrayList<>();

        for (String groupName : this.kvStoreGroupMap.keySet()) {
            KvStoreGroupToTrack kvGroup = kvStoreGroupMap.get(groupName);
            // A store whose key count could not be read is absent from this map and triggers
            // nothing, so if every read fails the group gets clearAlarm and countAcceptable.
            Map<KvStore, Integer> keyCountMap = kvGroup.getKvKeyCount();
            long alarmThreshold = kvGroup.getAlarmThreshold();
            long hardLimitThreshold = kvGroup.getHardLimitThreshold();

           // A store is tested against the hard limit only after reaching the alarm threshold, and
           // both tests are strict. With alarm 1000 and hard 2000, 999 is skipped, 1000 lands in
           // neither list, 1500 only in the alarm list and 2500 in both. With hard 500 below alarm
           // 1000, a count of 700 is skipped entirely.
           for(KvStore kv : keyCountMap.keySet()) {
                long curCount = keyCountMap.get(kv);
                if (curCount < alarmThreshold) {
                    LOG.debug("kvStore: {} keyCount: {} is under limit {}", kv.getTableName(), curCount, alarmThreshold);
                   continue;
                }

               if (curCount > alarmThreshold) {
                    kvsAboveAlarm.add(kv);
                }

                if (curCount > hardLimitThreshold) {
                    kvsAboveHardLimit.add(kv);
                }
            }

            //check criticality
            if (kvsAboveAlarm.size() > 0) {
                //there are kvstores above alarm threshold limit..take necessary action
                for (KvStore kv : kvsAboveAlarm) {
                    LOG.warn("KvStore: {} keyCnt: {} nblocks: {} above alarm limit keyCnt: {}", kv.getTableName(),
                        keyCountMap.get(kv), kv.getNBlocks(), alarmThreshold);
                }
                //take action
                kvGroup.actionHandlers.raiseAlarm();
            } else {
                kvGroup.actionHandlers.clearAlarm();
            }

            //check criticality
            if(kvsAboveHardLimit.size() > 0) {
                //there are kvstores above hard limit..take necessary action
                for (KvStore kv : kvsAboveHardLimit) {
                    LOG.warn("KvStore: {} keyCnt: {} nblocks: {} above hard limit keyCnt: {}", kv.getTableName(), keyCountMap.get(kv), kv.getNBlocks(), hardLimitThreshold);
                }
                //take action
                kvGroup.actionHandlers.hardLimitHit();
            } else {
                kvGroup.actionHandlers.countAcceptable();
            }
            // Emptying here keeps one group's stores from triggering the next group's handlers.
            kvsAboveAlarm.clear();
            kvsAboveHardLimit.clear();
        }
    }

    /**
     * Copies the caller's list, so later changes to that list do not change which stores are
     * tracked.
     */
    private class KvStoreGroupToTrack {
        List<KvStore> kvstores;
        long alarmThreshold;
        long hardLimitThreshold;
        KvStoreDepthAHInterface actionHandlers;

        public KvStoreGroupToTrack(List<KvStore> kvstores, long alarmThreshold, long hardLimitThreshold, KvStoreDepthAHInterface ah) {
            this.kvstores = new ArrayList<KvStore>(kvstores);
            this.alarmThreshold = alarmThreshold;
            this.hardLimitThreshold = hardLimitThreshold;
            this.actionHandlers = ah;
        }

        /**
         * Reads each store's key count as an int; an exception for one store is logged and leaves
         * only that store out of the map.
         */
        Map<KvStore, Integer> getKvKeyCount() {
            Map<KvStore, Integer> keyCountMap = new HashMap<>(this.kvstores.size());
            for (KvStore kv : this.kvstores) {
                try {
                    int keyCnt = 0;

                    keyCnt = kv.getKeyCnt();
                    keyCountMap.put(kv, keyCnt);
                    LOG.debug("Table: {} fetched keycount is: {}", kv.getTableName(), keyCnt);
                } catch(Exception e) {
                    LOG.error("Exception in getting key count for table: {}", kv.getTableName());
                    e.printStackTrace();
                }
            }
            return keyCountMap;
        }

        long getAlarmThreshold() {
            return this.alarmThreshold;
        }

        long getHardLimitThreshold() {
            return this.hardLimitThreshold;
        }
    }
}

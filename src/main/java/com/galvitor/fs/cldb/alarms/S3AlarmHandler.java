/*
 * Answers S3 alarm lookups by expanding a request into concrete alarm entries and passing it on to
 * AlarmsUtil.lookupAlarms. A lazily created singleton holds two maps from alarm type to alarm
 * names: one for an S3 account and one for the cluster admin. Both maps are filled from fixed
 * static name lists. lookupAlarms picks the account path or the cluster path from the request's S3
 * parameter. Each path builds one template message per entity, then appends every pairing of
 * template and name for each type to a copy of the request.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.AeMap;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.proto.CLDBProto.AeKey;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupResponse;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class S3AlarmHandler {
    private static final Log LOG = LogFactory.getLog(S3AlarmHandler.class);

    /**
     * Alarm names checked for one S3 account, keyed by type; after construction only VOLUME_ALARM
     * holds names, and every other type maps to an empty list.
     */
    Map<Common.AlarmType, List<String>> AccountLevelAlarms;
    /**
     * Alarm names checked for the cluster admin; AE_ALARM, NODE_ALARM and CLUSTER_ALARM hold
     * names, and every other type maps to an empty list.
     */
    Map<Common.AlarmType, List<String>> ClusterLevelAlarms;
    AeMap aeMap = AeMap.getInstance();
    ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed handler.
     */
    private static volatile S3AlarmHandler s_instance;

    /**
     * Filled once in the static block; the constructor puts these same list objects into the maps,
     * so the maps see any later change to them.
     */
    static List<String> volumeAlarmsForS3 = new ArrayList<String>();
    static List<String> clusterAdminAeAlarms = new ArrayList<String>();
    static List<String> clusterAdminNodeAlarms = new ArrayList<String>();
    static List<String> clusterAdminClusterAlarms = new ArrayList<String>();

    static {
        volumeAlarmsForS3.add("VOLUME_ALARM_SNAPSHOT_FAILURE");
        volumeAlarmsForS3.add("VOLUME_ALARM_DATA_UNDER_REPLICATED");
        volumeAlarmsForS3.add("VOLUME_ALARM_DATA_UNAVAILABLE");
        volumeAlarmsForS3.add("VOLUME_ALARM_NO_NODES_IN_TOPOLOGY");
        volumeAlarmsForS3.add("VOLUME_ALARM_TOPOLOGY_ALMOST_FULL");
        volumeAlarmsForS3.add("VOLUME_ALARM_TOPOLOGY_FULL");
        volumeAlarmsForS3.add("VOLUME_ALARM_BECOME_MASTER_STUCK");
        volumeAlarmsForS3.add("VOLUME_ALARM_LABEL_ALMOST_FULL");
        volumeAlarmsForS3.add("VOLUME_ALARM_LABEL_FULL");
        volumeAlarmsForS3.add("VOLUME_ALARM_DEGRADED_EC_STRIPES");
        volumeAlarmsForS3.add("VOLUME_ALARM_CRITICALLY_DEGRADED_EC_STRIPES");
        volumeAlarmsForS3.add("VOLUME_ALARM_EC_DATA_UNAVAILABLE");


        clusterAdminAeAlarms.add("AE_ALARM_AEQUOTA_EXCEEDED");
        clusterAdminAeAlarms.add("AE_ALARM_AEADVISORY_QUOTA_EXCEEDED");


        clusterAdminNodeAlarms.add("NODE_ALARM_SERVICE_S3SERVER_DOWN");

        clusterAdminClusterAlarms.add("CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION");
        clusterAdminClusterAlarms.add("CLUSTER_ALARM_LICENSE_EXPIRED");
        clusterAdminClusterAlarms.add("CLUSTER_ALARM_CLUSTER_ALMOST_FULL");
        clusterAdminClusterAlarms.add("CLUSTER_ALARM_CLUSTER_FULL");
    }

    private S3AlarmHandler() {
        AccountLevelAlarms = new HashMap<Common.AlarmType, List<String>>();
        ClusterLevelAlarms = new HashMap<Common.AlarmType, List<String>>();

        // Every alarm type first gets an empty list, so each map has a key for every type and the
        // lookup loops never get a null name list.
        for (Common.AlarmType alarmType : Common.AlarmType.values()) {
            ClusterLevelAlarms.put(alarmType, new ArrayList<>());
            AccountLevelAlarms.put(alarmType, new ArrayList<>());
        }

        // Replaces the empty lists for the types that carry names; types left empty add no alarms
        // to a request.
        ClusterLevelAlarms.put(Common.AlarmType.AE_ALARM, clusterAdminAeAlarms);
        ClusterLevelAlarms.put(Common.AlarmType.NODE_ALARM, clusterAdminNodeAlarms);
        ClusterLevelAlarms.put(Common.AlarmType.CLUSTER_ALARM, clusterAdminClusterAlarms);
        AccountLevelAlarms.put(Common.AlarmType.VOLUME_ALARM, volumeAlarmsForS3);

    }

    public static S3AlarmHandler getInstance() {
        // The outer unsynchronized check skips locking once the instance exists; the inner check
        // stops two threads that both saw null from building two handlers.
        if (s_instance == null) {
            synchronized(S3AlarmHandler.class) {
                if (s_instance == null) {
                    s_instance = new S3AlarmHandler();
                }
            }
        }
        return s_instance;
    }

    public AlarmLookupResponse.Builder lookupAlarms(AlarmLookupRequest alarmReq) throws Exception {
        // If both parameters are set, the account wins; the cluster path runs only when no account
        // is given.
        if (alarmReq.getS3AlarmParam().hasS3Account()) {
            return getS3AccountAlarm(alarmReq);
        } else if (alarmReq.getS3AlarmParam().hasS3Cluster()) {
            return getS3ClusterAdminAlarms(alarmReq);
        } else {
            LOG.error("lookupAlarms: Invalid request recived, " +
              "neither account param set nor cluster");
            // Neither parameter is set, so no lookup is made and the builder carries status 22.
            return AlarmLookupResponse.newBuilder().setStatus(22);
        }
    }

    private AlarmLookupResponse.Builder getS3AccountAlarm(AlarmLookupRequest req) throws Exception {
        AeKey aeKey = req.getS3AlarmParam().getS3Account();
        // Every volume id tracked for the account becomes a candidate entity.
        Set<Integer> volIds = aeMap.getAeInfoInMemory(aeKey).getVolumeIds();
        List<Common.AlarmMsg> volumeAlarmMsgs = new ArrayList<Common.AlarmMsg>();
        for (int volId: volIds) {
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
            // Volume ids with no entry in the active volume map are skipped and add no alarms.
            if (volInfo == null) continue;
            Common.AlarmMsg amsg = Common.AlarmMsg.newBuilder()
                    .setAlarmEntity(volInfo.getVolumeName())
                    .setAlarmType(Common.AlarmType.VOLUME_ALARM).build();
            volumeAlarmMsgs.add(amsg);
        }
        // Starts from a copy of the caller's request, so its existing fields and alarm entries are
        // kept and the new ones are appended after them.
        AlarmLookupRequest.Builder newReq = AlarmLookupRequest.newBuilder(req);
        for (Map.Entry<Common.AlarmType, List<String>> alarms : AccountLevelAlarms.entrySet()) {
            List<Common.AlarmMsg> alarmMsgs = new ArrayList<Common.AlarmMsg>();
            // Only VOLUME_ALARM gets template messages; any other type keeps the empty list and
            // adds nothing even if it had names.
            if (alarms.getKey() == Common.AlarmType.VOLUME_ALARM) {
                alarmMsgs = volumeAlarmMsgs;
            }
            // Adds one entry per name and volume, so 2 volumes times the 12 volume names gives 24
            // entries; across types, entries follow HashMap order, which is not fixed.
            for (String alarmName: alarms.getValue()) {
                for (Common.AlarmMsg msg : alarmMsgs) {
                    Common.AlarmMsg newMsg = Common.AlarmMsg.newBuilder(msg)
                            .setAlarmName(alarmName).build();
                    newReq.addAlarms(newMsg);
                }
            }
        }
        return AlarmsUtil.lookupAlarms(newReq.build());
    }

    private AlarmLookupResponse.Builder getS3ClusterAdminAlarms(AlarmLookupRequest req) throws Exception {
        // Each object-store account becomes one AE_ALARM template carrying its account id.
        List<AeKey> aeKeys = aeMap.getAllObjectStoreAes();
        List<Common.AlarmMsg> aeAlarmMsgs = new ArrayList<Common.AlarmMsg>();
        List<Common.AlarmMsg> nodeAlarmMsgs = new ArrayList<Common.AlarmMsg>();
        List<Common.AlarmMsg> clusterAlarmMsgs = new ArrayList<Common.AlarmMsg>();
        for (AeKey aeKey: aeKeys) {
            Common.AlarmMsg amsg = Common.AlarmMsg.newBuilder()
                    .setObjectStoreAccountId(aeKey.getObjectStoreAccountId())
                    .setAlarmType(Common.AlarmType.AE_ALARM).build();
            aeAlarmMsgs.add(amsg);
        }
        // Node and cluster alarms are looked up without a specific entity.
        nodeAlarmMsgs.add(Common.AlarmMsg.newBuilder().setAlarmType(Common.AlarmType.NODE_ALARM).build());
        // With a single template each, every node name and every cluster name adds exactly one
        // entry.
        clusterAlarmMsgs.add(Common.AlarmMsg.newBuilder().setAlarmType(Common.AlarmType.CLUSTER_ALARM).build());

        AlarmLookupRequest.Builder newReq = AlarmLookupRequest.newBuilder(req);
        // With 3 object-store accounts this adds 3 times 2 AE entries, 1 node entry and 4 cluster
        // entries, 11 in all.
        for (Map.Entry<Common.AlarmType, List<String>> alarms : ClusterLevelAlarms.entrySet()) {
            List<Common.AlarmMsg> alarmMsgs = new ArrayList<Common.AlarmMsg>();
            // The three checks are exclusive; any other type keeps the empty list and contributes
            // nothing.
            if (alarms.getKey() == Common.AlarmType.AE_ALARM) {
                alarmMsgs = aeAlarmMsgs;
            }
            if (alarms.getKey() == Common.AlarmType.NODE_ALARM) {
                alarmMsgs = nodeAlarmMsgs;
            }
            if (alarms.getKey() == Common.AlarmType.CLUSTER_ALARM) {
                alarmMsgs = clusterAlarmMsgs;
            }
            for (String alarmName: alarms.getValue()) {
                for (Common.AlarmMsg msg : alarmMsgs) {
                    Common.AlarmMsg newMsg = Common.AlarmMsg.newBuilder(msg)
                            .setAlarmName(alarmName).build();
                    newReq.addAlarms(newMsg);
                }
            }
        }

        return AlarmsUtil.lookupAlarms(newReq.build());
    }
}

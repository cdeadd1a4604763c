/*
 * Maintains the alarms for one cluster node, keyed by its hostname, and raises or clears each one
 * from the stats carried in a file server heartbeat. The constructor loads stored alarm state, but
 * only when the master is read-write. The alarmAdded and alarmRemoved hooks keep the node in the
 * alarm summary's node list. raiseAlarmsHeartbeat drives most checks: bit flags in the local disk
 * flags, counters and timestamps decide each alarm, and checks that already know the alarm is
 * raised skip a redundant raise. All raise and clear paths pass through two synchronized private
 * methods, which check the current alarm state and then delegate to the superclass's foreground or
 * background variant.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;

import java.util.Objects;

public class NodeAlarms extends Alarms {

    /**
     * These two flags record which stores the current certificate-expiration description covers,
     * so a change in the flagged stores can be told apart from a repeat heartbeat.
     */
    private boolean isAlarmRaisedForTrustStoreExpiration = false;
    private boolean isAlarmRaisedForKeyStoreExpiration = false;

    /**
     * Alarms are loaded from the table store only when the master is read-write; otherwise the
     * object starts empty and nothing is read.
     */
    public NodeAlarms(String hostname, Table tableStore) {
        super(tableStore);
        this.alarmEntity = hostname;
        this.alarmType = Common.AlarmType.NODE_ALARM;

        if (CLDBConfigurationHolder.getInstance().isMasterReadWrite()) {
            fetchAlarmsFromTableStore();
        }
    }

    /**
     * The key "hostname:NODE_ALARM" is built lazily on the first call and cached in uniq, so uniq
     * must already be non-null (normally empty) for isEmpty to work.
     */
    public String getUniquifier() {
        if (this.uniq.isEmpty()) {
            this.uniq = this.alarmEntity + ":" + this.alarmType;
        }

        return this.uniq;
    }

    /**
     * Called when stored alarms are found for this node, so the node is listed in the summary's
     * set of alarmed nodes.
     */
    void alarmAdded() { AlarmsUtil.getAlarmsSummaryObj().updateNodeList(true, this.alarmEntity); }

    void alarmRemoved() {
        AlarmsUtil.getAlarmsSummaryObj().updateNodeList(false, this.alarmEntity);
    }

    /**
     * Any positive count adds the node to the summary once, however many alarms were loaded; a
     * count of zero or less changes nothing.
     */
    public void fetchAlarmsFromTableStore() {
        int numAlarms = this.tableStore.loadAlarmsForNode(this, this.alarmEntity);
        if (numAlarms > 0) {
            alarmAdded();
        }
    }

    public void writeAlarmsToTableStore() {
        // alarm state can have state for entity -> nodeid, alarmId
        for (Common.AlarmId alarmId : Common.AlarmId.values()) {
            // Only enum constants whose names start with NODE_ALARM are node alarms; all others
            // are skipped.
            if (alarmId.toString().startsWith("NODE_ALARM")) {
                AlarmKey alarmKey = new AlarmKey(alarmId, this.getUniquifier());

                Common.AlarmMsg aMsg = this.getAlarmMsg(alarmKey);
                // An alarm is written only if it currently has a message and AlarmsUtil says
                // alarms of this type and id are to be persisted.
                if (aMsg != null && AlarmsUtil.persistAlarm(this.alarmType, alarmKey.getAlarmEnumId())) {
                    int alarmNumericId = alarmKey.getAlarmId();
                    // nodeAlarm, do not need to check for duplicate raised alarm
                    int status = this.tableStore.updateAlarm(this.sId, this.alarmEntity, alarmNumericId, alarmType, aMsg, false);
                    // A non-zero status is only logged, and the loop goes on with the remaining
                    // alarm ids.
                    if (status != 0) {
                        if (LOG.isErrorEnabled()) {
                            LOG.error("Could not update alarm " + alarmKey.toString() + " in kvstore, error: " + status);
                        }
                    }
                }
            }
        }
    }

    // overloading raiseAlarm()
    public boolean raiseAlarmInBackGround(Common.AlarmId alarmId, Integer instanceId, String desc, boolean reRaiseAlarm) {
        // The reRaiseAlarm flag lets a caller replace an alarm that is already raised, for example
        // to refresh its description.
        AlarmKey aKey = new AlarmKey(alarmId, this.getUniquifier());
        return this.raiseAlarm(aKey, instanceId, desc, true, reRaiseAlarm);
    }

    public boolean raiseAlarmInBackGround(Common.AlarmId alarmId, Integer instanceId, String desc) {
        AlarmKey aKey = new AlarmKey(alarmId, this.getUniquifier());
        return this.raiseAlarm(aKey, instanceId, desc, true);
    }

    /**
     * The public raiseAlarm overloads take the foreground path (offlineOp false); the
     * raiseAlarmInBackGround overloads take the background path.
     */
    public boolean raiseAlarm(AlarmKey aKey, Integer instanceId, String desc) {
        return this.raiseAlarm(aKey, instanceId, desc, false);
    }

    public boolean raiseAlarm(Common.AlarmId alarmId, Integer instanceId, String desc) {
        AlarmKey aKey = new AlarmKey(alarmId, this.getUniquifier());
        return this.raiseAlarm(aKey, instanceId, desc, false);
    }

    private boolean raiseAlarm(AlarmKey aKey, Integer instanceId, String desc, boolean offlineOp) {
        return this.raiseAlarm(aKey, instanceId, desc, offlineOp, false);
    }

    /**
     * Synchronized so that the state check and the raise happen together and two threads cannot
     * both pass the check for the same alarm.
     */
    private synchronized boolean raiseAlarm(
            AlarmKey aKey, Integer instanceId, String desc, boolean offlineOp, boolean reRaiseAlarm) {

        // check if this alarm is already raised, return false
        if (this.getAlarmState(aKey, instanceId) && !reRaiseAlarm) {
            return false;
        }

        // The log text is built before the branch so that both paths record the same "Node: host;
        // Message: desc" form.
        String logMsg = this.getAlarmInstanceDesc(true, desc);
        boolean status = false;
        if (offlineOp) {
            status = super.raiseAlarmInBackGround(aKey, instanceId, desc, logMsg, reRaiseAlarm);
        } else {
            status = super.raiseAlarm(aKey, instanceId, desc, logMsg);
        }
        return status;
    }

    /**
     * Returns false without calling the superclass when the alarm is not currently raised, so
     * clearing an alarm twice has no effect.
     */
    private synchronized boolean clearAlarm(Common.AlarmId alarmId, Integer instanceId, boolean offlineOp) {
        // check if this alarm is already cleared, return false
        if (!this.getAlarmState(alarmId, instanceId)) {
            return false;
        }

        String logMsg = this.getAlarmInstanceDesc(false, null);
        boolean status = false;
        if (offlineOp) {
            status = super.clearAlarmInBackGround(alarmId, instanceId, logMsg);
        } else {
            status = super.clearAlarm(alarmId, instanceId, logMsg);
        }
        return status;
    }

    public boolean clearAlarmInBackGround(Common.AlarmId alarmId, Integer instanceId) {
        return this.clearAlarm(alarmId, instanceId, true);
    }

    public boolean clearAlarm(Common.AlarmId alarmId, Integer instanceId) {
        return this.clearAlarm(alarmId, instanceId, false);
    }

    public void raiseAlarmOnCondition(CLDBProto.FileServerHeartbeatStats newStats, Common.AlarmId alarmId,
                                      Integer instanceId, String serviceName) {
        // A missing or false high-memory flag counts as normal memory, so the alarm is cleared and
        // nothing else is done.
        if (!newStats.hasMfsMemoryUsageHigh() || !newStats.getMfsMemoryUsageHigh()) {
            clearAlarmInBackGround(alarmId, null, null);
            return;
        }

        // MfsmemoryUsageHigh
        if (!getAlarmState(alarmId, instanceId)) {
            String alarmDesc = "High memory usage by " + serviceName + " service";
            // The usage and threshold figures are appended only when the stats carry both values,
            // for example ", current memory usage 900 MB, high memory threshold 800 MB."
            if (newStats.hasMfsMemoryUsageMB() && newStats.hasMfsMemoryHighThresholdMB()) {
                alarmDesc += ", current memory usage " + newStats.getMfsMemoryUsageMB() + " MB, high memory threshold " +
                        newStats.getMfsMemoryHighThresholdMB() + " MB.";
            }
            raiseAlarmInBackGround(alarmId, null, alarmDesc);
        }
    }

    /**
     * Bit 0x8 marks a keystore nearing expiration and bit 0x10 a truststore; a mask of 0x18 tests
     * both at once.
     */
    void handleCertificateExpirationAlarm(CLDBProto.FileServerHeartbeatStats newStats) {
        CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

        long localDiskFlags = newStats.getLocalDiskFlags();

        String nodeAlarmDesc = null;

        // Check if any of the expiration bits (keystore 0x8, truststore 0x10) are set
        if ((localDiskFlags & 0x18L) == 0) {
            // The clear is issued when this object's own flags or the stored alarm state show it raised.
            if (isAlarmRaisedForTrustStoreExpiration || isAlarmRaisedForKeyStoreExpiration ||
                    this.getAlarmState(Common.AlarmId.NODE_ALARM_CERTIFICATE_NEAR_EXPIRATION, null)) {
                // After the clear, both flags are reset so a later expiry report starts from a
                // clean state.
                this.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_CERTIFICATE_NEAR_EXPIRATION, null);

                isAlarmRaisedForTrustStoreExpiration = false;
                isAlarmRaisedForKeyStoreExpiration = false;
            }
            return;
        }

        // Initialize truststore and keystore flags depends on whether alarm is already raised
        if (!(this.getAlarmState(Common.AlarmId.NODE_ALARM_CERTIFICATE_NEAR_EXPIRATION, null))) {
            isAlarmRaisedForTrustStoreExpiration = false;
            isAlarmRaisedForKeyStoreExpiration = false;
        }

        if ((localDiskFlags & 8L) != 0 &&
                (localDiskFlags & 0x10L) != 0) {
            // A description is produced only when the flags differ from the stores now reported.
            // For example, if only the keystore was flagged before and now both bits are set, the
            // truststore flag is false, so the alarm is raised again with the combined text.
            if (!isAlarmRaisedForTrustStoreExpiration || !isAlarmRaisedForKeyStoreExpiration) {
                nodeAlarmDesc = "One or more certificates in nodes' keystore and truststore are near expiration. To find the expiring certificates on this node, run 'python /opt/mapr/server/getSSLExpiryCerts.py -print'";
                isAlarmRaisedForTrustStoreExpiration = true;
                isAlarmRaisedForKeyStoreExpiration = true;
            }
        } else if ((localDiskFlags & 8L) != 0) {
            // This also fires when both stores were flagged before and only the keystore remains,
            // so the description narrows to the keystore.
            if (!isAlarmRaisedForKeyStoreExpiration || isAlarmRaisedForTrustStoreExpiration) {
                nodeAlarmDesc = "One or more certificates in nodes' keystore is near expiration. To find the expiring certificates on this node, run 'python /opt/mapr/server/getSSLExpiryCerts.py -print'";
                isAlarmRaisedForTrustStoreExpiration = false;
                isAlarmRaisedForKeyStoreExpiration = true;
            }
        } else if ((localDiskFlags & 0x10L) != 0) {
            if (!isAlarmRaisedForTrustStoreExpiration || isAlarmRaisedForKeyStoreExpiration) {
                nodeAlarmDesc = "One or more certificates in nodes' truststore is near expiration. To find the expiring certificates on this node, run 'python /opt/mapr/server/getSSLExpiryCerts.py -print'";
                isAlarmRaisedForTrustStoreExpiration = true;
                isAlarmRaisedForKeyStoreExpiration = false;
            }
        }

        // A null description means the reported stores match what is already raised, so nothing is
        // re-raised.
        if (nodeAlarmDesc == null) {
            return;
        }

        // reRaiseAlarm is true so an already raised alarm takes the new description instead of
        // being skipped.
        this.raiseAlarmInBackGround(Common.AlarmId.NODE_ALARM_CERTIFICATE_NEAR_EXPIRATION, null, nodeAlarmDesc,
                true);
    }

    // Raise or clear Node Alarms based on last heartbeat
    public void raiseAlarmsHeartbeat(Integer instanceId, boolean isPrimaryInstance,
                                     CLDBProto.FileServerHeartbeatStats newStats, long lastHeartBeat,
                                     long lastNodeReportedHeartBeat, long lastCldbNotedHeartBeat,
                                     int consecutiveTimeSkews, boolean isNfsOnly) {

        // The disk, certificate, user, clock, heartbeat-delay, memory and no-heartbeat checks run
        // only for the primary instance; the throttling, disk-failure and debug-log checks below
        // run for every instance.
        if (isPrimaryInstance) {
            // Bit 1 of the local disk flags reports a full root partition, bit 2 a full install
            // partition and bit 4 core files present.
            if ((newStats.getLocalDiskFlags() & 1L) != 0) {
                // Raise alarm for root partition full, only if not already raised
                if (!this.getAlarmState(Common.AlarmId.NODE_ALARM_ROOT_PARTITION_FULL, null)) {
                    String nodeAlarmDesc = "Node root partition is full";
                    this.raiseAlarmInBackGround(Common.AlarmId.NODE_ALARM_ROOT_PARTITION_FULL, null, nodeAlarmDesc);
                }
            } else {
                // Clear alarm for root partition
                this.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_ROOT_PARTITION_FULL, null);
            }

            if ((newStats.getLocalDiskFlags() & 2L) != 0) {
                // Raise alarm for /opt/mapr partition full
                if (!this.getAlarmState(Common.AlarmId.NODE_ALARM_OPT_MAPR_FULL, null)) {
                    String nodeAlarmDesc = "Node's MAPR_HOME (usually /opt/mapr) is full";
                    this.raiseAlarmInBackGround(Common.AlarmId.NODE_ALARM_OPT_MAPR_FULL, null, nodeAlarmDesc);
                }
            } else {
                // Clear alarm for /opt/mapr partition full
                this.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_OPT_MAPR_FULL, null);
            }

            if ((newStats.getLocalDiskFlags() & 4L) != 0) {
                // Raise alarm for core present
                if (!this.getAlarmState(Common.AlarmId.NODE_ALARM_CORE_PRESENT, null)) {
                    String nodeAlarmDesc = "Node has core file(s). Look into directory pointed by " +
                            "/proc/sys/kernel/core_pattern for core files.";
                    this.raiseAlarmInBackGround(Common.AlarmId.NODE_ALARM_CORE_PRESENT, null, nodeAlarmDesc);
                }
            } else {
                // Clear alarm for core present
                this.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_CORE_PRESENT, null);
            }

            handleCertificateExpirationAlarm(newStats);

            if (newStats.hasMaprUserMismatch() && newStats.getMaprUserMismatch()) {
                if (!getAlarmState(Common.AlarmId.NODE_ALARM_MAPRUSER_MISMATCH, null)) {
                    CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
                    String nodeAlarmDesc = "FileServers are configured to run as " + conf.cldbMaprUserUid() +
                            "-" + conf.cldbMaprUserGid() + ", the FileServer on this node is running as a different user.";
                    this.raiseAlarmInBackGround(Common.AlarmId.NODE_ALARM_MAPRUSER_MISMATCH, null, nodeAlarmDesc);
                }
            } else {
                // Clear alarm.
                this.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_MAPRUSER_MISMATCH, null, null);
            }

            // The skew alarm needs more than 20 consecutive skewed heartbeats and a server time to
            // compare against. For example, lastHeartBeat 1,000,030,000 ms against a server time
            // of 1,000,000 s gives a skew of 30 seconds.
            if (consecutiveTimeSkews > 20) {
                if (!this.getAlarmState(Common.AlarmId.NODE_ALARM_TIME_SKEW, null)) {
                    if (newStats.hasServertime()) {
                        int diff = (int) Math.abs(lastHeartBeat / 1000 - newStats.getServertime().getSec());
                        String alarmDesc = "Clock skew of " + diff + " seconds";
                        this.raiseAlarmInBackGround(Common.AlarmId.NODE_ALARM_TIME_SKEW, null, alarmDesc);
                    }
                }
            } else {
                // clear the alarm if raised
                this.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_TIME_SKEW, null, null);
            }

            // For NODE_ALARM_HB_PROCESSING_SLOW
            long cldbHbDiff = 0, mfsHbDiff = 0;

            // lastHeartBeat and lastCldbNotedHeartBeat are in milliseconds and are each divided by
            // 1000 before subtracting. For example, 12,000 and 6,000 give a delay of 6 seconds. A
            // value of zero or less leaves the difference at 0.
            if (lastCldbNotedHeartBeat > 0L) {
                cldbHbDiff = lastHeartBeat / 1000 - lastCldbNotedHeartBeat / 1000;
            }
            if (lastNodeReportedHeartBeat > 0L && newStats.hasServertime()) {
                // The node-reported timestamp is subtracted directly from the server time in
                // seconds, so it is taken to be in seconds already.
                mfsHbDiff = newStats.getServertime().getSec() - lastNodeReportedHeartBeat;
            }

            int heartBeatLimit = 5;
            if (isNfsOnly) {
                // NFS-only nodes get 10 seconds instead of 5, so a 6-second delay alarms a file
                // server node but not an NFS-only one.
                heartBeatLimit += 5;
            }

            if (cldbHbDiff >= heartBeatLimit ||
                    mfsHbDiff >= heartBeatLimit) {
                // Clearing first makes the raise that follows always go through, so the
                // description carries the latest delays. This method never clears the alarm when
                // the delays fall under the limit.
                this.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_HB_PROCESSING_SLOW, null, null);
                String alarmDesc = "Heartbeat processing is slow. MFS Heartbeat processing at " + mfsHbDiff +
                        " seconds and CLDB Heartbeat processing at " + cldbHbDiff + " seconds";
                this.raiseAlarmInBackGround(Common.AlarmId.NODE_ALARM_HB_PROCESSING_SLOW, null, alarmDesc);
            }

            // Raise alarm for NODE_ALARM_HIGH_MFS_MEMORY or NODE_ALARM_HIGH_NFS4_MEMORY
            if (isNfsOnly) {
                raiseAlarmOnCondition(newStats, Common.AlarmId.NODE_ALARM_HIGH_NFS4_MEMORY, instanceId, "NFS4");
            } else {
                raiseAlarmOnCondition(newStats, Common.AlarmId.NODE_ALARM_HIGH_MFS_MEMORY, instanceId, "fileserver");
            }

            // Clear NODE_ALARM_NO_HEARTBEAT for a service which is reporting heartbeats
            this.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT, instanceId, null);

        }

        // Throttling counts as active only when the client RPC counter is present and non-zero;
        // otherwise the alarm for this instance is cleared.
        if (newStats.hasThrottledClientRpcs() && newStats.getThrottledClientRpcs() != 0) {
            if (!this.getAlarmState(Common.AlarmId.NODE_ALARM_MFS_THROTTLING_RPCS, instanceId)) {
                String nodeAlarmDesc = "MFS is throttling RPCs. ThrottledClientRpcs " +
                        newStats.getThrottledClientRpcs() + " TotalThrottledRpcs " + newStats.getThrottledRpcs();
                this.raiseAlarmInBackGround(Common.AlarmId.NODE_ALARM_MFS_THROTTLING_RPCS,
                        instanceId, nodeAlarmDesc);
            }
        } else {
            this.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_MFS_THROTTLING_RPCS, instanceId);
        }

        if (newStats.hasFaileddisks() && newStats.getFaileddisks() != 0) {
            if (!this.getAlarmState(Common.AlarmId.NODE_ALARM_DISK_FAILURE, instanceId)) {
                String nodeAlarmDesc = "Node has one or more failed disks. For details, look at " +
                        CLDBConfigurationHolder.getInstance().getMapRInstallDir() + "/logs/faileddisk.log";
                this.raiseAlarmInBackGround(Common.AlarmId.NODE_ALARM_DISK_FAILURE, instanceId, nodeAlarmDesc);
            }

        } else {
            this.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_DISK_FAILURE, instanceId);
        }

        // raise/clear Debug loglevel alarm
        if (newStats.getDebugloglevel()) {
            if (!this.getAlarmState(Common.AlarmId.NODE_ALARM_DEBUG_LOGGING, instanceId)) {
                String nodeAlarmDesc = "Node has log level set to Debug";
                this.raiseAlarmInBackGround(Common.AlarmId.NODE_ALARM_DEBUG_LOGGING,
                        instanceId, nodeAlarmDesc, null);
            }
        } else {
            // When debug logging is off, the alarm is still left in place if this node's hostname
            // matches the CLDB's own hostname, ignoring case.
            if (!this.getAlarmEntity().equalsIgnoreCase(CLDBConfigurationHolder.getInstance().getHostName())) {
                // not cleared here for the CLDB's own host
                this.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_DEBUG_LOGGING, instanceId, null);
            }
        }
    }

    /**
     * Returns true when the build or patch version does not match, whether or not the alarm was
     * newly raised, and false when the versions match.
     */
    public boolean checkBuildVersion(String processName, String fsBuildVersion,
                                     String fsPatchVersion, String targetPatchVersion) {
        CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
        Objects.requireNonNull(conf);
        // Only the first three dot-separated fields are compared, so builds that differ only after
        // the third field count as the same GA version.
        String targetVersionGA = getGAVersion(conf.getProperty("mapr.targetversion"));
        String fsBuildVersionGA = getGAVersion(fsBuildVersion);

        // Does the process's version agree with the configured target version?
        if (fsBuildVersion == null || !fsBuildVersionGA.equals(targetVersionGA)) {
            if (!getAlarmState(Common.AlarmId.NODE_ALARM_VERSION_MISMATCH, null)) {
                String alarmDesc = processName + " process has Incorrect BuildVersion: " +
                        fsBuildVersionGA + " expected version " + targetVersionGA;
                this.raiseAlarm(Common.AlarmId.NODE_ALARM_VERSION_MISMATCH, null,
                        alarmDesc);
            }
            return true;
        }

        // The patch check runs only when both patch versions are given; if either is null, the
        // patch versions are not compared.
        if (targetPatchVersion != null && fsPatchVersion != null &&
                !fsPatchVersion.equals(targetPatchVersion)) {
            if (!getAlarmState(Common.AlarmId.NODE_ALARM_VERSION_MISMATCH, null)) {
                String alarmDesc = processName + " process has mismatch of patch version: " +
                        fsPatchVersion + " expected version " + targetPatchVersion;
                this.raiseAlarm(Common.AlarmId.NODE_ALARM_VERSION_MISMATCH, null,
                        alarmDesc);
            }
            return true;
        }

        // Case when version is correctly set on MFS after update.
        if (getAlarmState(Common.AlarmId.NODE_ALARM_VERSION_MISMATCH, null)) {
            String oldDesc = this.getAlarmMsg(Common.AlarmId.NODE_ALARM_VERSION_MISMATCH).getAlarmDesc();
            // The alarm is cleared only if its text starts with "Incorrect " or with this
            // process's name, so a mismatch that another process raised stays in place.
            if (oldDesc != null && (oldDesc.startsWith("Incorrect ") || oldDesc.startsWith(processName))) {
                this.clearAlarm(Common.AlarmId.NODE_ALARM_VERSION_MISMATCH, null);
            }
        }
        return false;
    }

    private String getGAVersion(String version) {
        if (version == null) {
            return "(nil)";
        }

        final int NrFieldsExpected = 3;
        String[] versionArr;
        versionArr = version.split("\\.", (NrFieldsExpected + 1));
        if (versionArr.length != NrFieldsExpected + 1) {
            return version;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NrFieldsExpected; i++) {
            if (i != 0) {
                sb.append(".");
            }
            sb.append(versionArr[i]);
        }

        return sb.toString();
    }

    @Override
    public String getAlarmInstanceDesc(boolean alarmRaised, String desc) {
        if (alarmRaised) {
            return "Node: " + this.alarmEntity + "; Message: " + desc;
        } else {
            return "Node: " + this.alarmEntity;
        }
    }
}

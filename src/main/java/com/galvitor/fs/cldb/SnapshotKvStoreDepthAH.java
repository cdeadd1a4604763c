/*
 * Reacts to the snapshot container count with two independent controls. raiseAlarm and clearAlarm
 * set or clear the cluster-wide too-many-snapshot-containers alarm, but only when its current
 * state differs. hardLimitHit and countAcceptable flip the configuration flag
 * cldbSnapCntrCountVeryHigh and log the change; a repeated call in the same state returns early.
 * Nothing here ties the alarm to the flag, so callers choose which pair to invoke.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.proto.Common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnapshotKvStoreDepthAH implements KvStoreDepthAHInterface {
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
    /**
     * The logger is created for SnapshotDBLite's class, so these messages appear under that
     * logger's name.
     */
    private final static Logger LOG = LogManager.getLogger(SnapshotDBLite.class);

    @Override
    public void raiseAlarm() {
        Alarms alarms = cldbServer.getAlarmHandle();

        // Checking the state first means the alarm is raised once, not re-raised on every
        // over-limit report.
        if (!alarms.getAlarmState(Common.AlarmId.CLUSTER_ALARM_TOO_MANY_SNAPSHOT_CONTAINERS, null)) {

            String msg = "Cluster has alarmingly high snapshot containers";
            alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_TOO_MANY_SNAPSHOT_CONTAINERS,
                    null,
                    msg, null);

        }
    }

    @Override
    public void clearAlarm() {
        Alarms alarms = cldbServer.getAlarmHandle();

        // Clearing is skipped when the alarm is not set, so repeated acceptable reports do
        // nothing.
        if (alarms.getAlarmState(Common.AlarmId.CLUSTER_ALARM_TOO_MANY_SNAPSHOT_CONTAINERS, null)) {
            alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_TOO_MANY_SNAPSHOT_CONTAINERS,
                    null, null);
        }
    }

    @Override
    public void countAcceptable() {
        // A false flag is the enabled state the log messages describe, so there is nothing to
        // change.
        if (!conf.cldbSnapCntrCountVeryHigh()) return;

        LOG.warn("Snapshot containers are within limit, " +
                 "Enabling snapshot on this cluster");
        conf.setSnapCntrCountVeryHigh(false);

        LOG.info("Successfully Enabled snapshot on this cluster");
    }

    @Override
    public void hardLimitHit() {
        // A second hard-limit report leaves the flag set and only logs at debug level.
        if (conf.cldbSnapCntrCountVeryHigh()) {
            LOG.debug("Snapshot creation already disabled");
            return;
        }

        LOG.warn("Snapshot containers are very high, " +
                 "Disabling snapshot on this cluster");
        // Setting the flag is what the log messages call disabling snapshot on the cluster.
        conf.setSnapCntrCountVeryHigh(true);

        LOG.warn("Successfully Disabled snapshot on this cluster");
    }
}

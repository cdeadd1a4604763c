/*
 * Drives the CLDB's alarm procedures end to end. Custom alarms are added, edited, viewed and
 * removed, and muted alongside built-in ones. Alarms and emails are moved between groups, and the
 * almost-full alarm is raised and cleared by changing its threshold. The static helpers each wrap
 * one procedure and assert a zero status, so a failing call fails the test inside the helper.
 * Tests that change shared groups or settings restore them, in finally blocks or at the end,
 * because other tests read the same state.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import org.junit.Test;

/** Alarm configuration: custom (pluggable) alarms added, edited, viewed, removed; alarm groups and their emails. */
public class AlarmJobs {
    @Test
    public void addsEditsViewsAndRemovesACustomAlarm() throws Exception {
        // No type is set in the request, yet the view below must report VOLUME, so the test relies
        // on the name's prefix.
        String name = "VOLUME_ALARM_JOBS_CUSTOM";
        CLDBProto.AlarmAddResponse added = CLDBProto.AlarmAddResponse.parseFrom(
            call(CLDBProto.CLDBProg.AlarmAddProc, CLDBProto.AlarmAddRequest.newBuilder().setCreds(creds)
                .setPluggableAlarm(Common.PluggableAlarm.newBuilder().setName(name).setDisplayName("Jobs alarm")).build()));
        System.out.println("ALARMADD " + added);
        assertEquals(added.getErrMsg(), 0, added.getStatus());
        CLDBProto.AlarmEditResponse edited = CLDBProto.AlarmEditResponse.parseFrom(
            call(CLDBProto.CLDBProg.AlarmEditProc, CLDBProto.AlarmEditRequest.newBuilder().setCreds(creds)
                .setAlarmname(name).setPluggableAlarm(Common.PluggableAlarm.newBuilder().setDisplayName("Jobs alarm 2")
                    .setUiLabel("jobs")).build()));
        System.out.println("ALARMEDIT " + edited);
        assertEquals(0, edited.getStatus());
        Common.PluggableAlarm viewed = view(name);
        System.out.println("ALARMVIEW " + viewed);
        assertEquals("VOLUME", viewed.getType());
        assertEquals("Jobs alarm 2", viewed.getDisplayName());
        assertEquals("jobs", viewed.getUiLabel());

        CLDBProto.AlarmDeleteResponse removed = CLDBProto.AlarmDeleteResponse.parseFrom(
            call(CLDBProto.CLDBProg.AlarmRemoveProc, CLDBProto.AlarmDeleteRequest.newBuilder().setCreds(creds)
                .setAlarmname(name).build()));
        System.out.println("ALARMREMOVE " + removed);
        assertEquals(0, removed.getStatus());
        // view returns null once no alarm matches, so this checks that the removal took effect.
        assertEquals(null, view(name));
    }

    /** A custom alarm whose id is a built-in one's plus a multiple of 256 is muted on its own. */
    @Test
    public void mutesACustomAlarmApartFromABuiltInOne() throws Exception {
        // Every custom alarm added is recorded here, so the finally block removes it even when an
        // assertion fails midway.
        java.util.List<String> added = new java.util.ArrayList<>();
        // The node name is the trimmed first line of the run folder's hostname file. It names the
        // entity whose node alarm is muted.
        String node = java.nio.file.Files.readAllLines(new java.io.File(CldbCluster.run, "hostname").toPath()).get(0).trim();
        try {
            // Two passes: a cluster alarm muted with no entity, and a node alarm muted for this
            // node.
            for (String[] t : new String[][] {{"CLUSTER_ALARM", null}, {"NODE_ALARM", node}}) {
                Common.AlarmId builtIn = null;
                String custom = null;
                // Adds custom alarms until one's id, masked to its low 8 bits, is a built-in
                // AlarmId with the wanted prefix; forNumber gives null for unknown numbers, which
                // keeps the loop going. For example, id 261 masks to 5.
                while (builtIn == null || !builtIn.name().startsWith(t[0])) {
                    // added.size() keeps each name unique across both passes.
                    custom = t[0] + "_JOBS_KEY_" + added.size();
                    assertEquals(0, CLDBProto.AlarmAddResponse.parseFrom(call(CLDBProto.CLDBProg.AlarmAddProc,
                        CLDBProto.AlarmAddRequest.newBuilder().setCreds(creds).setPluggableAlarm(
                            Common.PluggableAlarm.newBuilder().setName(custom)).build())).getStatus());
                    added.add(custom);
                    builtIn = Common.AlarmId.forNumber(view(custom).getId() & 0xFF);
                }
                // Both alarms share the low byte of their id, and both must appear in the muted
                // list, so muting one must not hide or replace the other.
                mute(builtIn.name(), t[1], 60);
                mute(custom, t[1], 60);
                Thread.sleep(3000);   // the muted list is sorted anew at most every 2 seconds
                java.util.List<String> muted = new java.util.ArrayList<>();
                for (CLDBProto.AlarmInstanceConfig c : CLDBProto.AlarmLookupResponse.parseFrom(call(CLDBProto.CLDBProg.AlarmLookupProc,
                        CLDBProto.AlarmLookupRequest.newBuilder().setCreds(creds).setMutedAlarmsOnly(true).build()))
                        .getAlarmInstanceConfigList()) {
                    muted.add(c.getAlarmname());
                }
                // Unmuting (0 minutes) happens before the assertion, so a failing check still
                // leaves nothing muted.
                mute(builtIn.name(), t[1], 0);
                mute(custom, t[1], 0);
                assertTrue(muted.toString(), muted.contains(builtIn.name()) && muted.contains(custom));
            }
        } finally {
            for (String name : added) {
                // The status is ignored so that every remaining alarm is still tried.
                call(CLDBProto.CLDBProg.AlarmRemoveProc, CLDBProto.AlarmDeleteRequest.newBuilder().setCreds(creds)
                    .setAlarmname(name).build());
            }
        }
    }

    /**
     * Sets one alarm instance's mute period. A null entity leaves the entity name unset, as the
     * cluster-alarm pass needs, and the tests pass 0 minutes to unmute.
     */
    static void mute(String alarm, String entity, int minutes) throws Exception {
        CLDBProto.AlarmInstanceConfig.Builder c = CLDBProto.AlarmInstanceConfig.newBuilder().setAlarmname(alarm)
            .setMutedConfig(CLDBProto.AlarmMuteConfig.newBuilder().setMuteForMinutes(minutes));
        if (entity != null) {
            c.setEntityname(entity);
        }
        CLDBProto.AlarmUpdateResponse r = CLDBProto.AlarmUpdateResponse.parseFrom(call(CLDBProto.CLDBProg.AlarmUpdateProc,
            CLDBProto.AlarmUpdateRequest.newBuilder().setCreds(creds).setInstanceUpdate(CLDBProto.InstanceUpdate.newBuilder()
                .addInstanceConfig(c).setOper(CLDBProto.AlarmInstanceConfigUpdateOperation.UpdateMutePeriod)).build()));
        assertEquals(r.getErrMsg(), 0, r.getStatus());
    }

    static Common.PluggableAlarm view(String name) throws Exception {
        CLDBProto.AlarmViewResponse r = CLDBProto.AlarmViewResponse.parseFrom(
            call(CLDBProto.CLDBProg.AlarmViewProc, CLDBProto.AlarmViewRequest.newBuilder().setCreds(creds)
                .setAlarmname(name).build()));
        assertEquals(0, r.getStatus());
        // Returns null when the list is empty instead of letting getAlarms(0) throw.
        return r.getAlarmsCount() == 0 ? null : r.getAlarms(0);
    }

    @Test
    public void movesAnAlarmAndAnEmailIntoAGroup() throws Exception {
        String alarm = Common.AlarmId.CLUSTER_ALARM_SMTP_UPDATE_PASSWORD.name();
        String email = "alarm.jobs@example.com";
        update(AlarmGroupsNames.INFO, alarm, email, true);
        CLDBProto.AlarmGroup info = group(AlarmGroupsNames.INFO);
        assertTrue(info.toString(), info.getEaTuple().getAlarmsList().contains(alarm));
        assertTrue(info.getEaTuple().getEmailsList().contains(email));
        // Adding the alarm to INFO must take it out of WARN, so an alarm sits in one group at a
        // time.
        assertTrue(!group(AlarmGroupsNames.WARN).getEaTuple().getAlarmsList().contains(alarm));

        // back to where it was
        update(AlarmGroupsNames.WARN, alarm, null, true);
        update(AlarmGroupsNames.INFO, null, email, false);
        assertTrue(group(AlarmGroupsNames.WARN).getEaTuple().getAlarmsList().contains(alarm));
        assertTrue(!group(AlarmGroupsNames.INFO).getEaTuple().getEmailsList().contains(email));
    }

    @Test
    public void putsARemovedAlarmBackIntoItsGroup() throws Exception {
        String alarm = Common.AlarmId.CLUSTER_ALARM_SMTP_UPDATE_PASSWORD.name();
        // Remove and then re-add in the same group; the alarm must be in WARN at the end.
        update(AlarmGroupsNames.WARN, alarm, null, false);
        update(AlarmGroupsNames.WARN, alarm, null, true);
        assertTrue(group(AlarmGroupsNames.WARN).getEaTuple().getAlarmsList().contains(alarm));
    }

    @Test
    public void addsAndRemovesAlarmsOfAGroupInOneUpdate() throws Exception {
        String moved = Common.AlarmId.CLUSTER_ALARM_SMTP_UPDATE_PASSWORD.name();
        // Any other WARN alarm will do; get() throws if WARN holds only the moved one.
        String added = group(AlarmGroupsNames.WARN).getEaTuple().getAlarmsList().stream()
            .filter(a -> !a.equals(moved)).findFirst().get();
        // Moving the alarm into INFO first gives the single update below something to remove.
        update(AlarmGroupsNames.INFO, moved, null, true);
        try {
            // One request carries both a toAdd and a toRemove entry, and both must take effect.
            CLDBProto.AlarmGroupUpdateResponse r = CLDBProto.AlarmGroupUpdateResponse.parseFrom(
                call(CLDBProto.CLDBProg.AlarmGroupUpdateProc, CLDBProto.AlarmGroupUpdateRequest.newBuilder()
                    .setCreds(creds).setGroupName(AlarmGroupsNames.INFO).setAlarm(CLDBProto.AlarmGroupUpdateRequest
                        .UpdateDelta.newBuilder().addToAdd(added).addToRemove(moved)).build()));
            assertEquals(r.getErrMsg(), 0, r.getStatus());
            CLDBProto.AlarmGroup info = group(AlarmGroupsNames.INFO);
            assertTrue(info.toString(), info.getEaTuple().getAlarmsList().contains(added));
            assertTrue(!info.getEaTuple().getAlarmsList().contains(moved));
        } finally {
            // Both alarms go back to WARN whatever happened in the try.
            update(AlarmGroupsNames.WARN, added, null, true);
            update(AlarmGroupsNames.WARN, moved, null, true);
        }
    }

    /** The heartbeat monitor's check of the cluster's disk usage raises and clears the almost-full alarm. */
    @Test
    public void raisesClusterAlmostFullOnItsOwn() throws Exception {
        Common.AlarmId id = Common.AlarmId.CLUSTER_ALARM_CLUSTER_ALMOST_FULL;
        // A one-second heartbeat check instead of the 60 restored below lets the alarm change
        // within waitFor's five seconds.
        config("cldb.heartbeat.monitor.sleep.interval.sec", "1");
        try {
            // With a threshold of 0 the alarm must be raised; 90 is the value the test sets back.
            config("cldb.cluster.almost.full.percentage", "0");
            assertTrue(waitFor(id, true));
            config("cldb.cluster.almost.full.percentage", "90");
            assertTrue(waitFor(id, false));
        } finally {
            config("cldb.cluster.almost.full.percentage", "90");
            config("cldb.heartbeat.monitor.sleep.interval.sec", "60");
        }
    }

    static boolean waitFor(Common.AlarmId id, boolean raised) throws Exception {
        // Polls at most 10 times, 500 ms apart (about 5 seconds), then reports the state seen at
        // the end.
        for (int i = 0; i < 10 && CldbStartJobs.alarmRaised(id) != raised; i++) {
            Thread.sleep(500);
        }
        return CldbStartJobs.alarmRaised(id) == raised;
    }

    static void config(String key, String value) throws Exception {
        // This is the same request as CldbCluster.setConfig, but a non-zero status fails the test
        // with the error string as its message.
        CLDBProto.CLDBConfigResponse set = CLDBProto.CLDBConfigResponse.parseFrom(
            call(CLDBProto.CLDBProg.CLDBConfigProc, CLDBProto.CLDBConfigRequest.newBuilder().setLoad(false).setCreds(creds)
                .setParams(CLDBProto.CLDBConfigParams.newBuilder().addParams(
                    CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys(key).setValues(value))).build()));
        assertEquals(set.getErrorString(), 0, set.getStatus());
    }

    /**
     * These config keys name the groups; group() matches them against getGroupName.
     */
    static class AlarmGroupsNames {
        static final String INFO = "cldb.alarm.group.info";
        static final String WARN = "cldb.alarm.group.warn";
    }

    /**
     * alarm and email are separate deltas, each skipped when null; add chooses toAdd or toRemove
     * for both.
     */
    static void update(String group, String alarm, String email, boolean add) throws Exception {
        CLDBProto.AlarmGroupUpdateRequest.Builder b = CLDBProto.AlarmGroupUpdateRequest.newBuilder().setCreds(creds)
            .setGroupName(group);
        if (alarm != null) {
            b.setAlarm(add ? CLDBProto.AlarmGroupUpdateRequest.UpdateDelta.newBuilder().addToAdd(alarm)
                : CLDBProto.AlarmGroupUpdateRequest.UpdateDelta.newBuilder().addToRemove(alarm));
        }
        if (email != null) {
            b.setEmail(add ? CLDBProto.AlarmGroupUpdateRequest.UpdateDelta.newBuilder().addToAdd(email)
                : CLDBProto.AlarmGroupUpdateRequest.UpdateDelta.newBuilder().addToRemove(email));
        }
        CLDBProto.AlarmGroupUpdateResponse r = CLDBProto.AlarmGroupUpdateResponse.parseFrom(
            call(CLDBProto.CLDBProg.AlarmGroupUpdateProc, b.build()));
        System.out.println("ALARMGROUPUPDATE " + r);
        assertEquals(r.getErrMsg(), 0, r.getStatus());
    }

    static CLDBProto.AlarmGroup group(String name) throws Exception {
        CLDBProto.AlarmGroupListResponse r = CLDBProto.AlarmGroupListResponse.parseFrom(
            call(CLDBProto.CLDBProg.AlarmGroupListProc, CLDBProto.AlarmGroupListRequest.newBuilder().setCreds(creds).build()));
        System.out.println("ALARMGROUPLIST " + r.getStatus() + " " + r.getAlarmGroupsCount());
        assertEquals(0, r.getStatus());
        // get() throws NoSuchElementException when no group has that name.
        return r.getAlarmGroupsList().stream().filter(g -> g.getGroupName().equals(name)).findFirst().get();
    }
}

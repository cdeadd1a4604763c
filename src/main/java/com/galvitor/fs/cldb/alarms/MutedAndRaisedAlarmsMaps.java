/*
 * Holds alarm messages by key in two trackers, one for muted alarms and one for raised alarms, and
 * moves them between the two as their instance's mute state changes. The count and per-list
 * getters first run a lazy sweep, at most once every 30 seconds. The sweep moves alarms whose
 * instance is no longer muted from the muted tracker to the raised tracker, and it never moves
 * alarms the other way. Only refreshAlarmMuteState moves a raised alarm back to muted, and it does
 * this for one key at a time. getAlarmMsg, getMutedAndRaisedAlarms and isEmpty read the trackers
 * as they are, without sweeping.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MutedAndRaisedAlarmsMaps {

    private RecentlyInsertedAlarmTracker MutedAlarms;

    private RecentlyInsertedAlarmTracker RaisedAlarms;

    /**
     * Wall-clock milliseconds of the last sweep. Starting at 0 makes the first getter call sweep.
     */
    private long lastUnmuteCheckedTime;
    /**
     * Minimum gap between sweeps, in milliseconds.
     */
    private int timeInMillisToRefeshMaps;


    public MutedAndRaisedAlarmsMaps() {
        MutedAlarms = new RecentlyInsertedAlarmTracker();
        RaisedAlarms =  new RecentlyInsertedAlarmTracker();
        lastUnmuteCheckedTime = 0;
        timeInMillisToRefeshMaps = 30000;
    }

    public void addToMutedAlarms(AlarmKey aKey, Common.AlarmMsg aMsg) {
        MutedAlarms.addAlarm(aKey, aMsg);
    }

    public void addToRaisedAlarms(AlarmKey aKey, Common.AlarmMsg aMsg) {
        RaisedAlarms.addAlarm(aKey, aMsg);
    }

    /**
     * Removes the key from both trackers, so callers need not know which one holds it.
     */
    public void remove(AlarmKey aKey) {
        MutedAlarms.removeAlarm(aKey);
        RaisedAlarms.removeAlarm(aKey);
    }

    public Map<AlarmKey, Common.AlarmMsg> getMutedAlarms(int count) {
        refreshMutedAndRaisedAlarmMaps();
        return MutedAlarms.getAlarms(count);
    }

    public Map<AlarmKey, Common.AlarmMsg> getRaisedAlarms(int count) {
        refreshMutedAndRaisedAlarmMaps();
        return RaisedAlarms.getAlarms(count);
    }

    public int getMutedAlarmCount() {
        refreshMutedAndRaisedAlarmMaps();
        return  MutedAlarms.getAlarmCount();
    }
    public int getRaisedAlarmCount() {
        refreshMutedAndRaisedAlarmMaps();
        return RaisedAlarms.getAlarmCount();
    }

    /**
     * Unswept snapshot. Index 0 holds the muted alarms and index 1 the raised alarms, each
     * uncapped through Integer.MAX_VALUE.
     */
    public List<Map<AlarmKey, Common.AlarmMsg>> getMutedAndRaisedAlarms() {
        List<Map<AlarmKey, Common.AlarmMsg>> retList = new ArrayList<>();
        retList.add(MutedAlarms.getAlarms(Integer.MAX_VALUE));
        retList.add(RaisedAlarms.getAlarms(Integer.MAX_VALUE));

        return retList;
    }

    public boolean isEmpty() {
        return ((MutedAlarms.isEmpty()) && RaisedAlarms.isEmpty());
    }

    /**
     * The muted tracker is checked first, so a key present in both returns the muted message.
     */
    public Common.AlarmMsg getAlarmMsg(AlarmKey aKey) {
        Common.AlarmMsg aMsg = null;

        if (MutedAlarms != null)
            aMsg = MutedAlarms.getAlarm(aKey);

        if (aMsg == null && RaisedAlarms != null)
            aMsg = RaisedAlarms.getAlarm(aKey);

        return aMsg;
    }

    private boolean isAlarmInstanceMuted(AlarmKey alarmKey, String alarmEntity) {
        return AlarmInstanceManager.getInstance().isAlarmInstanceMuted(alarmKey.getAlarmName(), alarmEntity);
    }

    private  void refreshMutedAndRaisedAlarmMaps() {
        if (MutedAlarms == null) {
            return;
        }

        long now = System.currentTimeMillis();

        // The unlocked check skips the lock on most calls. For example, with the last sweep at
        // 100000 and now at 125000, the gap is 25000, which is below 30000, so it returns. At
        // 130000 it sweeps.
        if ((now - lastUnmuteCheckedTime) < timeInMillisToRefeshMaps) {
            return;
        }
        synchronized (this) {
            // Checked again under the lock so that a thread which passed the first check while
            // another thread was sweeping does not sweep a second time.
            if ((now - lastUnmuteCheckedTime) < timeInMillisToRefeshMaps) {
                return;
            }

            for (Map.Entry<AlarmKey, Common.AlarmMsg> hEnt : MutedAlarms.getAlarms(Integer.MAX_VALUE).entrySet()) {
                if (!isAlarmInstanceMuted(hEnt.getKey(), hEnt.getValue().getAlarmEntity())) {
                    // Adds the alarm to the raised tracker before removing it from the muted
                    // tracker, so the alarm is never absent from both.
                    addToRaisedAlarms(hEnt.getKey(), hEnt.getValue());
                    MutedAlarms.removeAlarm(hEnt.getKey());
                }
            }

            // Stamped with the time read before taking the lock, not the time the sweep finished.
            lastUnmuteCheckedTime = now;
        }

        return;
    }

    /**
     * Resyncs one key in either direction, checking the muted tracker first. A key held by neither
     * tracker is left alone.
     */
    public void refreshAlarmMuteState(AlarmKey aKey) {
        if (MutedAlarms != null && MutedAlarms.getAlarm(aKey) != null) {
            if (!isAlarmInstanceMuted(aKey, MutedAlarms.getAlarm(aKey).getAlarmEntity())) {
                addToRaisedAlarms(aKey, MutedAlarms.getAlarm(aKey));
                MutedAlarms.removeAlarm(aKey);
            }
        } else if (RaisedAlarms != null && RaisedAlarms.getAlarm(aKey) != null) {
                if (isAlarmInstanceMuted(aKey, RaisedAlarms.getAlarm(aKey).getAlarmEntity())) {
                    addToMutedAlarms(aKey, RaisedAlarms.getAlarm(aKey));
                    RaisedAlarms.removeAlarm(aKey);
                }
        }
    }
}

/*
 * Tracks the alarms of one volume on top of the Alarms base class and its table store. The
 * constructor sets the volume name as the entity and the volume id as sId, and reloads stored
 * alarms for an existing volume. Raise and clear check the current state first, so repeats are
 * refused unless a re-raise is asked for. The alarmAdded and alarmRemoved hooks report the volume
 * id to the alarm summary's volume list.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;

public class VolumeAlarms extends Alarms {
  public VolumeAlarms(int volumeId,
                      String volumeName,
                      Table tableStore,
                      boolean newVolume) {
    super(tableStore);
    this.alarmEntity = volumeName;
    this.alarmType = Common.AlarmType.VOLUME_ALARM;
    this.sId = volumeId;

    // A new volume has nothing stored, so loading is skipped; an existing one with at least one
    // stored alarm is added to the summary's volume list.
    if (!newVolume) {
      // load stored alarms of an existing volume
      int numAlarms = tableStore.loadAlarmsForVolume(this, volumeId);
      if (numAlarms > 0) {
        alarmAdded();
      }
    }
  }

  @Override
  void alarmAdded() {
    AlarmsUtil.getAlarmsSummaryObj().updateVolumeList(true /*raise*/, this.sId);
  }

  @Override
  void alarmRemoved() {
    AlarmsUtil.getAlarmsSummaryObj().updateVolumeList(false/*raise*/, this.sId);
  }

  public boolean getAlarmState(Common.AlarmId alarmId) {
    return super.getAlarmState(alarmId, null);
  }

  public boolean getAlarmState(AlarmKey alarmKey) {
    return super.getAlarmState(alarmKey, null);
  }

  /**
   * The AlarmId overloads build a key with this object's uniquifier and delegate to the
   * synchronized AlarmKey versions.
   */
  public boolean raiseAlarm(Common.AlarmId alarmId, String desc) {
    return raiseAlarm(new AlarmKey(alarmId, getUniquifier()), desc);
  }

  public boolean raiseAlarm(Common.AlarmId alarmId, String desc, boolean reRaiseAlarm) {
    return raiseAlarm(new AlarmKey(alarmId, getUniquifier()), desc, reRaiseAlarm);
  }

  public synchronized boolean raiseAlarm(AlarmKey alarmKey, String desc) {
    return raiseAlarm(alarmKey, desc, false);
  }

  public synchronized boolean raiseAlarm(AlarmKey alarmKey,
                                         String desc,
                                         boolean reRaiseAlarm) {
    // Synchronization makes the state check and the raise one step, so two callers cannot both
    // raise the same alarm; with reRaiseAlarm true, an alarm that is already raised goes through
    // again.
    if (!reRaiseAlarm && getAlarmState(alarmKey)) {
      return false;
    }

    String logMsg = getAlarmInstanceDesc(true /* raise */, desc);
    boolean status = super.raiseAlarm(alarmKey, null, true, desc, logMsg);

    return status;
  }

  public boolean clearAlarm(Common.AlarmId alarmId) {
    return clearAlarm(new AlarmKey(alarmId, getUniquifier()));
  }

  public synchronized boolean clearAlarm(AlarmKey alarmKey) {
    // Clearing an alarm that is not raised returns false and changes nothing.
    if (!getAlarmState(alarmKey)) {
      return false;
    }
    String logMsg = getAlarmInstanceDesc(false /* raise */, null);
    boolean status = super.clearAlarm(alarmKey, null, logMsg);
    return status;
  }

  @Override
  public String getAlarmInstanceDesc(boolean alarmRaised,
                                     String desc) {
    // For volume vol1 and description disk full, a raise gives "Volume: vol1; Message: disk full"
    // and a clear gives "Volume: vol1".
    if (alarmRaised) {
      return "Volume: " + this.alarmEntity + "; Message: " + desc;
    } else {
      return "Volume: " + this.alarmEntity;
    }
  }
}

/*
 * Tracks the alarms of one AE entity. The constructor builds its label from the key name and type
 * flag, then reloads each persisted AE_ALARM alarm from the table store. If any were restored, it
 * reports the entity to the alarm summary. Raise and clear check the current state first, then
 * hand off to the superclass with a log message naming the entity.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmId;

public class AeAlarms extends Alarms {
  CLDBProto.AeKey  aeKey;

  public AeAlarms(int aeId, CLDBProto.AeKey aeKey, Table tableStore) {
    super(tableStore);
    this.aeKey = aeKey;
    this.alarmType = Common.AlarmType.AE_ALARM;
    this.sId = aeId;
    String type = "0";
    // The flag becomes "1" only when the type is present and true, so a key named x with type true
    // yields the label "x:1".
    if (aeKey.hasType() && aeKey.getType()) {
      type = "1";
    }
    this.alarmEntity = aeKey.getName() + ":" + type;

    //read persisted AE Alarms
    for(Common.AlarmId alarmId : Common.AlarmId.values()) {
      // Only enum constants whose names begin with AE_ALARM are looked up; all other alarm ids are
      // skipped.
      if (alarmId.toString().startsWith("AE_ALARM") == false) {
        continue;
      }
      Common.AlarmMsg msg = tableStore.lookupAlarm(aeId, null, alarmId,
                                                           Common.AlarmType.AE_ALARM);
      // A null result means that alarm was not persisted for this id.
      if (msg != null) {
        initAlarm(alarmId, msg);
      }
    }
    
    //if there are persisted alarms, notify the AlarmSummaryObj
    //of the same. This would update AlarmSummary DS.
    if (hasAlarms()) {
      // This is called once, however many alarms were restored.
      alarmAdded();
    }
  }

  @Override
  void alarmAdded() {
    AlarmsUtil.getAlarmsSummaryObj().updateAeList(true, this.aeKey);
  }

  @Override
  void alarmRemoved() {
    AlarmsUtil.getAlarmsSummaryObj().updateAeList(false, this.aeKey);
  }

  public boolean getAlarmState(AlarmId id) {
    return super.getAlarmState(id, null);
  }

  public boolean getAlarmState(AlarmKey ak) {
    return super.getAlarmState(ak, null);
  }

  synchronized public boolean raiseAlarm(AlarmId id, String desc) {
    // An alarm that is already raised returns false here without reaching the superclass.
    if (getAlarmState(id) == true) {
      return false;
    }

    String logMsg = getAlarmInstanceDesc(true, desc);
    boolean status = super.raiseAlarm(id, null, desc, logMsg);
    return status;
  }

  synchronized public boolean clearAlarm(AlarmId id) {
    if (getAlarmState(id) == false) {
      return false;
    }

    String logMsg = getAlarmInstanceDesc(false, null);

    boolean status = super.clearAlarm(id, null, logMsg);
    return status;
  }

  // User/Group: <name>; Message: {<alarm-specific message>}
  @Override
  public String getAlarmInstanceDesc(boolean alarmRaised, String desc) {
    // A clear message carries only the entity label; desc is not used when clearing.
    if (alarmRaised) {
      return "User/Group: " + this.alarmEntity +
              "; Message: " + desc;
    } else {
      return "User/Group: " + this.alarmEntity;
    }
  }
}

/*
 * Identifies an alarm by a numeric id and name, together with a uniquifier string that separates
 * instances of the same alarm. The id and name come either from the built-in Common.AlarmId enum
 * or from the pluggable-alarm registry, which is looked up by name when the enum has no match. An
 * id of -1 marks an alarm that could not be resolved, and the name and message constructors throw
 * AlarmNotFound for it. Keys are compared by id, name and uniquifier. A null uniquifier reaching
 * equals or hashCode shuts the CLDB down, so keys made with the no-arg constructor need reInit
 * before they are hashed.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.proto.Common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmKey {
   private Common.AlarmId   alarmEnumId;
   private String    alarmName;
   private String    uniquifier;
   private int       alarmId;

   private static final Logger LOG = LogManager.getLogger(AlarmKey.class);

   public AlarmKey(Common.AlarmId alarmEnumId, String unique) {
      initAlarmByAlarmId(alarmEnumId, unique);
   }

   public AlarmKey(Common.PluggableAlarm pluggableAlarm, String unique) {
      initAlarmByPluggableAlarm(pluggableAlarm, unique);
   }

   /**
    * Resolution goes through initAlarmByString, so the stored name may be the registry's canonical
    * name rather than the argument.
    */
   public AlarmKey(String alarmName, String unique) throws AlarmNotFound {
      initAlarmByString(alarmName, unique);
      if (alarmId == -1)
         throw new AlarmNotFound("Alarm " + this.alarmName + " not found");
   }

   /**
    * An explicit name takes priority over a numeric id. A message with neither ends with id -1 and
    * always throws.
    */
   public AlarmKey(Common.AlarmMsg alarmMsg, String unique) throws AlarmNotFound {
      if (alarmMsg.hasAlarmName())
         initAlarmByString(alarmMsg.getAlarmName(), unique);
      else if (alarmMsg.hasAlarmId())
         initAlarmByAlarmId(alarmMsg.getAlarmId(), unique);
      else {
         alarmName   = null;
         alarmId     = -1;
         alarmEnumId = null;
         uniquifier  = unique;
      }

      if (alarmId == -1)
         throw new AlarmNotFound("Alarm " + this.toString() + " not found");
   }

   /**
    * Leaves the key empty, with no name and id -1, until reInit fills it in.
    */
   public AlarmKey() {
       alarmName   = null;
       alarmId     = -1;
       alarmEnumId = null;
       uniquifier  = null;
   }

   public void reInit(Common.AlarmId alarmEnumId, String unique) {
      initAlarmByAlarmId(alarmEnumId, unique);
   }

   /**
    * Unlike the string constructor, this never throws, so a name that cannot be resolved leaves
    * whatever id the registry returned.
    */
   public void reInit(String alarmName, String unique) {
      initAlarmByString(alarmName, unique);
   }

   private void initAlarmByAlarmId(Common.AlarmId alarmEnumId, String unique) {
      this.alarmEnumId = alarmEnumId;
      this.alarmName   = alarmEnumId.name();
      this.alarmId     = alarmEnumId.getNumber();
      this.uniquifier  = unique;
   }

   private void initAlarmByPluggableAlarm(Common.PluggableAlarm pluggableAlarm, String unique) {
      alarmEnumId  = null;
      alarmName    = pluggableAlarm.getName();
      alarmId      = pluggableAlarm.getId();
      uniquifier   = unique;
   }

   /**
    * The enum is tried first. Failing that, the registry maps the name to a numeric id and then
    * maps that id back to a name, which replaces the one passed in.
    */
   private void initAlarmByString(String alarmName, String unique) {
      this.alarmName = alarmName;

      alarmEnumId = PluggableAlarms.getAlarmId(alarmName);
      if ( alarmEnumId == null ) {
         PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
         alarmId  = pluggableAlarms.getNumericAlarmId(alarmName);
         this.alarmName = pluggableAlarms.getAlarmName(alarmId);
      } else
         alarmId = alarmEnumId.getNumber();

      uniquifier = unique;
   }

   public boolean hasAlarm() {
      return this.alarmName != null;
   }

    public Common.AlarmId getAlarmEnumId() {
        return alarmEnumId;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public String getUniquifier() {
        return uniquifier;
    }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AlarmKey that = (AlarmKey)o;

      // When both uniquifiers are null, the second message replaces the first, so the shutdown
      // reports the other key.
      String shutMsg = null;

      if (uniquifier == null)
         shutMsg = "AlarmKey object " + this.toString() + " used with uninitialized uniquifier, shutting down.";

      if (that.uniquifier == null)
         shutMsg = "AlarmKey object " + that.toString() + " used with uninitialized uniquifier, shutting down.";

      if (shutMsg != null)
         CLDBServerHolder.getInstance().getCLDB().shutdown(shutMsg, null);

      if (alarmId != that.alarmId) return false;
      if (alarmName != null ? !alarmName.equals(that.alarmName) : that.alarmName != null) return false;
      if (!uniquifier.equals(that.uniquifier)) return false;

      return true;
   }

   @Override
   public int hashCode() {
      int result;

      // The hash mixes the name hash times 37 plus the uniquifier hash, then applies 31 times that
      // plus the id. For example, with a name hash of 2, a uniquifier hash of 5 and id 3, the
      // result is 31*(2*37+5)+3 = 2452.
      result = (alarmName != null ? alarmName.hashCode() : 0);

      if (uniquifier != null) {
         result *= 37;
         result += uniquifier.hashCode();
      } else {
         String shutMsg = "AlarmKey object " + this.toString() + " used with uninitialized uniquifier, shutting down.";
         CLDBServerHolder.getInstance().getCLDB().shutdown(shutMsg, null);
      }

      result = 31 * result + alarmId;
      return result;
   }

   @Override
   public String toString() {
      return alarmName + ":" + uniquifier;
   }
}

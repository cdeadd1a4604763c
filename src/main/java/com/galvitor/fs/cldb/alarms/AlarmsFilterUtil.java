/*
 * Filters lists of alarm messages, alarm instance configurations and combined muted-and-raised
 * alarm records against CLI filters. Each filter method loads one item at a time into a reusable
 * wrapper held in a field, then passes that wrapper and the filters to FilterUtil.applyFilters.
 * FilterUtil.applyFilters reads values through the Filterable methods getValueInData and
 * getValueInFilter. getValueInData pulls the field named by the filter's field id out of the
 * current item. getValueInFilter, in every wrapper, delegates to getValueInFilterImpl, which takes
 * the string, signed 64-bit or unsigned 32-bit value from the filter according to that same field
 * id. The set call must come right before the filter call, since a wrapper keeps whatever item was
 * set last.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmInstanceConfig;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmMuteConfig;
import com.galvitor.fs.cldb.proto.CLDBProto.MutedAndRaisedAlarmsConfig;
import com.galvitor.fs.cli.proto.CLIProto.Filter;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmMsg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmsFilterUtil {
  private static final Logger LOG =  LogManager.getLogger(AlarmsFilterUtil.class);

  /**
   * These three wrappers are reused: each holds only the item most recently set by its apply
   * method, and every call on this object shares them.
   */
  AlarmMsgWrapper alarmMsgWrapper = new AlarmMsgWrapper();
  AlarmInstanceConfigWrapper alarmInstanceCfgWrapper = new AlarmInstanceConfigWrapper();
  MutedAndRaisedAlarmsConfigWrapper mutedAndRaisedAlarmCfgWrapper = new MutedAndRaisedAlarmsConfigWrapper();
 
  AlarmsFilterUtil() {
  }

  /**
   * Keeps, in input order, each message for which applyAlarmMsgFilter returns true. The input list
   * is left as it is, and an empty input gives an empty result.
   */
  public List<AlarmMsg> filterAlarmMsg(List<AlarmMsg> alarmMsgs, List<Filter> filters) {
    List<AlarmMsg> result = new ArrayList<>();
    AlarmMsg amsg;
    for (Iterator<AlarmMsg> it = alarmMsgs.iterator(); it.hasNext();) {
      amsg = it.next();
      if (applyAlarmMsgFilter(amsg, filters)) {
        result.add(amsg);
      }
    }
    return result;
  }

  /**
   * Points the shared wrapper at amsg before filtering, so the values read during applyFilters
   * come from this message and not an earlier one.
   */
  public boolean applyAlarmMsgFilter(AlarmMsg amsg, List<Filter> filters) {
    alarmMsgWrapper.setAlarmMsg(amsg);
    return FilterUtil.applyFilters(alarmMsgWrapper, filters);
  }

  /**
   * Same pass as filterAlarmMsg, but over instance configurations, using the instance-config
   * wrapper.
   */
  public List<AlarmInstanceConfig> filterAlarmInstanceConfig(List<AlarmInstanceConfig> alarmCfg, List<Filter> filters) {
    List<AlarmInstanceConfig> result = new ArrayList<>();
    AlarmInstanceConfig amsg;
    for (Iterator<AlarmInstanceConfig> it = alarmCfg.iterator(); it.hasNext();) {
      amsg = it.next();
      if (applyAlarmInstanceConfigFilter(amsg, filters)) {
        result.add(amsg);
      }
    }
    return result;
  }

  public boolean applyAlarmInstanceConfigFilter(AlarmInstanceConfig amsg, List<Filter> filters) {
    alarmInstanceCfgWrapper.setAlarmInstanceConfig(amsg);
    return FilterUtil.applyFilters(alarmInstanceCfgWrapper, filters);
  }

  /**
   * Same pass again, over combined records, using the muted-and-raised wrapper.
   */
  public List<MutedAndRaisedAlarmsConfig> filterMutedAndRaisedAlarms(List<MutedAndRaisedAlarmsConfig> alarmCfg, List<Filter> filters) {
    List<MutedAndRaisedAlarmsConfig> result = new ArrayList<>();
    MutedAndRaisedAlarmsConfig amsg;
    for (Iterator<MutedAndRaisedAlarmsConfig> it = alarmCfg.iterator(); it.hasNext();) {
      amsg = it.next();
      if (applyMutedAndRaisedAlarmsConfigFilter(amsg, filters)) {
        result.add(amsg);
      }
    }
    return result;
  }

  public boolean applyMutedAndRaisedAlarmsConfigFilter(MutedAndRaisedAlarmsConfig amsg, List<Filter> filters) {
    mutedAndRaisedAlarmCfgWrapper.setMutedAndRaisedAlarmsConfig(amsg);
    return FilterUtil.applyFilters(mutedAndRaisedAlarmCfgWrapper, filters);
  }

  /**
   * Chooses which typed value of the filter to compare against, by the filter's field id.
   * Name-like fields read the string value, the four time fields read the signed 64-bit value, and
   * the duration and count fields read the unsigned 32-bit value. An id that
   * AlarmInfoFields.forNumber does not recognize, or a recognized field outside these lists,
   * yields null.
   */
  public Object getValueInFilterImpl(Filter filter) {
    int fieldId = filter.getFieldId();
    AlarmInfoFields field = AlarmInfoFields.forNumber(fieldId);
    if (field == null) {
        return null;
    }
    switch(field) {
        case aname:
        case type:
        case desc:
        case state:
        case entity:
        case alarmGroup:
        case eMails:
            // string value
            return filter.getFieldVal().getValString();
        case raiseTime:
        case clearTime:
        case muteTime:
        case muteUpto:
            // signed 64bit int value
            return filter.getFieldVal().getValSignedInteger64();
        case muteDur:
        case alarmCount:
        case entityCount:
        case mutedCount:
        case total:
        case groupTotal:
            // unsigned 32bit int value
            return filter.getFieldVal().getValUnsignedInteger32();
        default:
            break;
    }
    return null;
  }

  /**
   * Adapts an AlarmMsg to Filterable; the message is supplied through setAlarmMsg before each
   * filter pass.
   */
  class AlarmMsgWrapper implements Filterable {
    AlarmMsg alarmMsg;

    void setAlarmMsg(AlarmMsg amsg) {
      this.alarmMsg = amsg;
    }

    /**
     * Returns null when the field id is unknown, no message is set, or the field is not set in the
     * message. It also returns null for a field with no case here, such as muteTime, muteUpto,
     * muteDur, alarmCount or groupTotal.
     */
    public Object getValueInData(Filter filter) {
      int fieldId = filter.getFieldId();
      AlarmInfoFields field = AlarmInfoFields.forNumber(fieldId);
      if (field == null) {
          return null;
      }
      if (alarmMsg == null) {
        return null;
      }
      switch(field) {
          case aname:
            if(alarmMsg.hasAlarmName()) {
              return alarmMsg.getAlarmName();
            }
            // Without an explicit name, the alarm id's enum constant name stands in for it.
            return alarmMsg.hasAlarmId() ? alarmMsg.getAlarmId().name() : null;
          case type:
            return alarmMsg.hasAlarmType() ? alarmMsg.getAlarmType().name() : null;
          case desc:
            return alarmMsg.hasAlarmDesc() ? alarmMsg.getAlarmDesc() : null;
          case state:
            return alarmMsg.hasAlarmState() ? alarmMsg.getAlarmState() : null;
          case entity:
            return alarmMsg.hasAlarmEntity() ? alarmMsg.getAlarmEntity() : null;
          case alarmGroup:
            return alarmMsg.hasGroupName() ? alarmMsg.getGroupName() : null;
          case eMails:
            // The email value lives in the nested alarm config, so both that config's presence and
            // its email field are checked.
            Common.AlarmConfigMsg alarmConfig = alarmMsg.hasAlarmConfigMsg() ? alarmMsg.getAlarmConfigMsg() : null;
            return (alarmConfig != null && alarmConfig.hasEmail()) ? alarmConfig.getEmail() : null;
          case raiseTime:
            return alarmMsg.hasAlarmTimeStamp() ? alarmMsg.getAlarmTimeStamp() : null;
          case clearTime:
            return alarmMsg.hasClearedTimeStamp() ? alarmMsg.getClearedTimeStamp() : null;
          case entityCount:
            return alarmMsg.hasEntityCount() ? alarmMsg.getEntityCount() : null;
          case mutedCount:
            return alarmMsg.hasMutedCount() ? alarmMsg.getMutedCount() : null;
          // Unset counts count as 0. For example, entityCount 3 with mutedCount 2 gives 5, and a
          // message with neither count set gives 0 rather than null.
          case total:
            Integer numEntities = alarmMsg.hasEntityCount() ? alarmMsg.getEntityCount() : 0;
            Integer numMuted = alarmMsg.hasMutedCount() ? alarmMsg.getMutedCount() : 0;
            return numEntities + numMuted;

          default:
              break;
      }
      return null;
    }

    /**
     * All three wrappers delegate the same way, so the filter side is typed identically whatever
     * the data source.
     */
    public Object getValueInFilter(Filter filter) {
      return getValueInFilterImpl(filter);
    }
  }

  /**
   * Adapts an AlarmInstanceConfig. Only name, entity, group and the three mute fields can match;
   * every other field reads as null.
   */
  class AlarmInstanceConfigWrapper implements Filterable {
    AlarmInstanceConfig alarmInstanceConfig;

    public void setAlarmInstanceConfig(AlarmInstanceConfig cfg) {
      this.alarmInstanceConfig = cfg;
    }

    public Object getValueInData(Filter filter) {
      int fieldId = filter.getFieldId();
      AlarmInfoFields field = AlarmInfoFields.forNumber(fieldId);
      // Nothing matches unless a mute config is obtained, even for the name, entity and group
      // fields that do not use it. Once past this guard, both alarmInstanceConfig and
      // alarmMuteConfig are non-null, so the later null checks on them always pass.
      AlarmMuteConfig alarmMuteConfig = alarmInstanceConfig == null ? null : alarmInstanceConfig.getMutedConfig();
      if (field == null || alarmMuteConfig == null) {
          return null;
      }
      switch(field) {
          case aname:
            return (alarmInstanceConfig != null && alarmInstanceConfig.hasAlarmname()) ? alarmInstanceConfig.getAlarmname() : null;
          case entity:
            return (alarmInstanceConfig != null && alarmInstanceConfig.hasEntityname()) ? alarmInstanceConfig.getEntityname() : null;
          case alarmGroup:
            return (alarmInstanceConfig != null && alarmInstanceConfig.hasAlarmGroup()) ? alarmInstanceConfig.getAlarmGroup() : null;
          case muteTime:
            return (alarmMuteConfig != null && alarmMuteConfig.hasMuteAtMillis()) ? alarmMuteConfig.getMuteAtMillis() : null;
          case muteUpto:
            return (alarmMuteConfig != null && alarmMuteConfig.hasMuteTillMillis()) ? alarmMuteConfig.getMuteTillMillis() : null;
          case muteDur:
            return (alarmMuteConfig != null && alarmMuteConfig.hasMuteForMinutes()) ? alarmMuteConfig.getMuteForMinutes() : null;
          default:
              break;
      }
      return null;
    }

    public Object getValueInFilter(Filter filter) {
      return getValueInFilterImpl(filter);
    }
  }

  /**
   * Adapts a record that may carry a raised AlarmMsg, an AlarmInstanceConfig, or both.
   */
  class MutedAndRaisedAlarmsConfigWrapper implements Filterable {
    MutedAndRaisedAlarmsConfig mutedAndRaisedAlarmsConfig;

    void setMutedAndRaisedAlarmsConfig(MutedAndRaisedAlarmsConfig cfg) {
      this.mutedAndRaisedAlarmsConfig = cfg;
    }

    public Object getValueInData(Filter filter) {
      if(mutedAndRaisedAlarmsConfig == null) {
        return null;
      }
      int fieldId = filter.getFieldId();
      AlarmInfoFields field = AlarmInfoFields.forNumber(fieldId);
      if (field == null) {
          return null;
      }
      // Each nested part is resolved once up front, to null when absent, so the cases below only
      // need to test for null.
      AlarmInstanceConfig instanceConfig = mutedAndRaisedAlarmsConfig.hasInstanceConfig() 
                                  ? mutedAndRaisedAlarmsConfig.getInstanceConfig() : null;
      AlarmMuteConfig alarmMuteConfig = (instanceConfig != null && instanceConfig.hasMutedConfig()) 
                                  ? instanceConfig.getMutedConfig() : null;
      AlarmMsg alarmMsg = mutedAndRaisedAlarmsConfig.hasAlarmMsg() 
                            ? mutedAndRaisedAlarmsConfig.getAlarmMsg() : null;
      Common.AlarmConfigMsg alarmConfig = (alarmMsg != null && alarmMsg.hasAlarmConfigMsg()) 
                                  ? alarmMsg.getAlarmConfigMsg() : null;
      switch(field) {
          // When an alarm message is present it takes precedence, and the instance config is
          // consulted only if the record has no message at all. For example, a record whose
          // message lacks both name and id gives null, even if its instance config has a name.
          case aname:
            if(alarmMsg != null) {
              if(alarmMsg.hasAlarmName()) {
                return alarmMsg.getAlarmName();
              }
              return alarmMsg.hasAlarmId() ? alarmMsg.getAlarmId().name() : null;
            }
            return (instanceConfig != null && instanceConfig.hasAlarmname()) ? instanceConfig.getAlarmname() : null;
          case type:
            return (alarmMsg != null && alarmMsg.hasAlarmType()) ? alarmMsg.getAlarmType().name() : null;
          case desc:
            return (alarmMsg != null && alarmMsg.hasAlarmDesc()) ? alarmMsg.getAlarmDesc() : null;
          case state:
            return (alarmMsg != null && alarmMsg.hasAlarmState()) ? alarmMsg.getAlarmState() : null;
          // Same rule as aname: a message without an entity gives null rather than the instance
          // config's entity name.
          case entity:
            if(alarmMsg != null) {
              return alarmMsg.hasAlarmEntity() ? alarmMsg.getAlarmEntity() : null;
            }
            return (instanceConfig != null && instanceConfig.hasEntityname()) ? instanceConfig.getEntityname() : null;
          case alarmGroup:
            if(alarmMsg != null) {
              return alarmMsg.hasGroupName() ? alarmMsg.getGroupName() : null;
            }
            return (instanceConfig != null && instanceConfig.hasAlarmGroup()) ? instanceConfig.getAlarmGroup() : null;
          case eMails:
            return (alarmConfig != null && alarmConfig.hasEmail()) ? alarmConfig.getEmail() : null;
          case raiseTime:
            return (alarmMsg != null && alarmMsg.hasAlarmTimeStamp()) ? alarmMsg.getAlarmTimeStamp() : null;
          case clearTime:
            return (alarmMsg != null && alarmMsg.hasClearedTimeStamp()) ? alarmMsg.getClearedTimeStamp() : null;
          // The mute fields come only from the instance config's muted config.
          case muteTime:
            return (alarmMuteConfig != null && alarmMuteConfig.hasMuteAtMillis()) ? alarmMuteConfig.getMuteAtMillis() : null;
          case muteUpto:
            return (alarmMuteConfig != null && alarmMuteConfig.hasMuteTillMillis()) ? alarmMuteConfig.getMuteTillMillis() : null;
          case muteDur:
            return (alarmMuteConfig != null && alarmMuteConfig.hasMuteForMinutes()) ? alarmMuteConfig.getMuteForMinutes() : null;
          case entityCount:
            return (alarmMsg != null && alarmMsg.hasEntityCount()) ? alarmMsg.getEntityCount() : null;
          case mutedCount:
            return (alarmMsg != null && alarmMsg.hasMutedCount()) ? alarmMsg.getMutedCount() : null;
          // Summed as in AlarmMsgWrapper when a message exists; with no message, the break leads
          // to null rather than 0.
          case total:
            if(alarmMsg != null) {
              Integer numEntities = alarmMsg.hasEntityCount() ? alarmMsg.getEntityCount() : 0;
              Integer numMuted = alarmMsg.hasMutedCount() ? alarmMsg.getMutedCount() : 0;
              return numEntities + numMuted;
            }
            break;
          default:
              break;
      }
      return null;
    }

    public Object getValueInFilter(Filter filter) {
      return getValueInFilterImpl(filter);
    }
  }
}

/*
 * Sorts the muted and raised alarm records that Alarms.fetchAllMutedAndRaisedAlarms returns, using
 * a chosen list sort key. getFreshList fetches the records and sorts them in place through
 * sortList, which maps each supported key to a comparator. The comparators read fields of the
 * alarm message, its optional config message, or the optional muted config of the instance config.
 * Missing optional parts are replaced by fixed defaults before comparing. One eagerly built
 * instance is shared, and the refresh interval comes from CLDB configuration.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.proto.CLDBProto.MutedAndRaisedAlarmsConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmsAndRaisedAlarmSorter extends GenericSorter<MutedAndRaisedAlarmsConfig> {

  private static final Logger LOG =  LogManager.getLogger(AlarmsAndRaisedAlarmSorter.class);

  private AlarmsAndRaisedAlarmSorter() {  }

  /**
   * Built when the class loads; getInstance always returns this object. It holds no per-call
   * state, so sharing it only shares the configuration lookup and the fetch path.
   */
  private static AlarmsAndRaisedAlarmSorter instance = new AlarmsAndRaisedAlarmSorter();

  public static AlarmsAndRaisedAlarmSorter getInstance() {
    return instance;
  }

  /**
   * Reads the configuration holder on each call, so a new refresh setting takes effect without
   * recreating the sorter.
   */
  @Override
  protected int getSortedListRefreshSeconds() {
    return CLDBConfigurationHolder.getInstance().getSortedListRefreshSeconds();
  }

  /**
   * Sorts the fetched list in place, so the list returned by fetchAllMutedAndRaisedAlarms must be
   * mutable, or Collections.sort throws UnsupportedOperationException.
   */
  @Override
  protected List<MutedAndRaisedAlarmsConfig> getFreshList(ListSortKey sortingKey) {
    List<MutedAndRaisedAlarmsConfig> alarmList = Alarms.fetchAllMutedAndRaisedAlarms();
    sortList(alarmList,sortingKey);
    return alarmList;
  }

  /**
   * Each case sorts the whole list by one field. Because Collections.sort is stable, records that
   * tie on that field keep the relative order they had before. Keys not handled here are logged at
   * debug level and leave the list unchanged. A null sortingKey throws NullPointerException from
   * the enum switch.
   */
  public void sortList(List<MutedAndRaisedAlarmsConfig> alarmList, ListSortKey sortingKey) {
    switch (sortingKey) {
      // No comparator runs for this key, so the list keeps the order in which
      // fetchAllMutedAndRaisedAlarms returned it.
      case AlarmName:
        break;
      case AlarmDescription:
        sortByDescripton(alarmList);
        break;
      case AlarmType:
        sortByType(alarmList);
        break;
      case AlarmState:
        sortByState(alarmList);
        break;
      case AlarmRaised:
        sortByRaised(alarmList);
        break;
      case AlarmCleared:
        sortByCleared(alarmList);
        break;
      case AlarmEntity:
        sortByEntity(alarmList);
        break;
      case AlarmGroups:
        sortByAlarmGroup(alarmList);
        break;
      case AlarmMuteTime:
        sortByMuted(alarmList);
        break;
      case AlarmMuteUpto:
        sortByMuteUpto(alarmList);
        break;
      case AlarmMuteDuration:
        sortByMuteDuration(alarmList);
        break;
      default:
        LOG.debug("sortList: unsuported sortKey: {}", sortingKey);
    }
  }

  private void sortById(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                 // Compares the protobuf enum numbers of the alarm ids, so the order follows the
                 // numbers assigned in the enum, not the enum names.
                 int i1 = msg1.getAlarmMsg().getAlarmId().getNumber();
                 int i2 = msg2.getAlarmMsg().getAlarmId().getNumber();
                return i1 - i2;
              }
            }
    );
  }

  private void sortByName(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                String s1 = msg1.getAlarmMsg().getAlarmName();
                String s2 = msg2.getAlarmMsg().getAlarmName();
                return compareStringIgnoreCase(s1, s2);
              }
            }
    );
  }

  private void sortByDescripton(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                String s1 = msg1.getAlarmMsg().getAlarmDesc();
                String s2 = msg2.getAlarmMsg().getAlarmDesc();
                return compareStringIgnoreCase(s1, s2);
              }
            }
    );
  }

  private void sortByType(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                // Uses the enum number of the alarm type: types numbered 2 and 1 give 2 - 1 = 1,
                // so the record with type 1 sorts first.
                int i1 = msg1.getAlarmMsg().getAlarmType().getNumber();
                int i2 = msg2.getAlarmMsg().getAlarmType().getNumber();
                return i1 - i2;
              }
            }
    );
  }

  private void sortByState(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                // The two states are compared as booleans through compareBoolean, so all records
                // with one state value end up grouped before the records with the other.
                boolean b1 = msg1.getAlarmMsg().getAlarmState();
                boolean b2 = msg2.getAlarmMsg().getAlarmState();
                return compareBoolean(b1,b2);
              }
            }
    );
  }

  private void sortByRaised(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                // Orders by the raise timestamp of the alarm message, compared as long values.
                long l1 = msg1.getAlarmMsg().getAlarmTimeStamp();
                long l2 = msg2.getAlarmMsg().getAlarmTimeStamp();
                return compareLong(l1,l2);
              }
            }
    );
  }

  private void sortByCleared(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                // Orders by the cleared timestamp of the alarm message, read from the same message
                // as the raise time.
                long l1 = msg1.getAlarmMsg().getClearedTimeStamp();
                long l2 = msg2.getAlarmMsg().getClearedTimeStamp();
                return compareLong(l1,l2);
              }
            }
    );
  }

  private void sortByEntity(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                // Entity strings are compared ignoring case, so entities that differ only in
                // letter case tie and keep their earlier order.
                String s1 = msg1.getAlarmMsg().getAlarmEntity();
                String s2 = msg2.getAlarmMsg().getAlarmEntity();
                return compareStringIgnoreCase(s1,s2);
              }
            }
    );
  }

  private void sortByAlarmGroup(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                String s1 = msg1.getAlarmMsg().getGroupName();
                String s2 = msg2.getAlarmMsg().getGroupName();
                return compareStringIgnoreCase(s1,s2);
              }
            }
    );
  }

  private void sortByEmail(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                String s1 = "";
                String s2 = "";
                // The email is read only when a config message is present; otherwise the record
                // compares with the initial value from the line above.
                if (msg1.getAlarmMsg().hasAlarmConfigMsg()) {
                  s1 = msg1.getAlarmMsg().getAlarmConfigMsg().getEmail();
                }
                if (msg2.getAlarmMsg().hasAlarmConfigMsg()) {
                  s2 = msg2.getAlarmMsg().getAlarmConfigMsg().getEmail();
                }
                return compareStringIgnoreCase(s1, s2);
              }
            }
    );
  }

  private void sortByAggregateEmail(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                boolean b1 = false;
                boolean b2 = false;
                // Alarms without a config message count as false. They therefore tie with
                // configured alarms that have aggregate email off, and the stable sort keeps their
                // relative order.
                if (msg1.getAlarmMsg().hasAlarmConfigMsg()) {
                  b1 = msg1.getAlarmMsg().getAlarmConfigMsg().getNeedAggregateEmail();
                }
                if (msg2.getAlarmMsg().hasAlarmConfigMsg()) {
                  b2 = msg2.getAlarmMsg().getAlarmConfigMsg().getNeedAggregateEmail();
                }
                return compareBoolean(b1, b2);
              }
            }
    );
  }

  private void sortByIndividualEmail(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                boolean b1 = false;
                boolean b2 = false;
                // Same fallback as the aggregate flag: an absent config message is treated as
                // individual email off.
                if (msg1.getAlarmMsg().hasAlarmConfigMsg()) {
                  b1 = msg1.getAlarmMsg().getAlarmConfigMsg().getNeedIndividualEmail();
                }
                if (msg2.getAlarmMsg().hasAlarmConfigMsg()) {
                  b2 = msg2.getAlarmMsg().getAlarmConfigMsg().getNeedIndividualEmail();
                }
                return compareBoolean(b1, b2);
              }
            }
    );
  }

  private void sortByThreshold(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                int i1 = 0;
                int i2 = 0;
                // A missing config message counts as threshold 0. For example, an unconfigured
                // alarm against one with threshold 5 gives 0 - 5 = -5, so the unconfigured alarm
                // sorts first.
                if (msg1.getAlarmMsg().hasAlarmConfigMsg()) {
                  i1 = msg1.getAlarmMsg().getAlarmConfigMsg().getThreshold();
                }
                if (msg2.getAlarmMsg().hasAlarmConfigMsg()) {
                  i2 = msg2.getAlarmMsg().getAlarmConfigMsg().getThreshold();
                }
                return i1 - i2;
              }
            }
    );
  }

  private void sortByMuted(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                // Long.MAX_VALUE is the value used for alarms with no mute data, placing them
                // above any real mute time in value.
                Long l1 = Long.MAX_VALUE, l2 = Long.MAX_VALUE;
                // Both hasInstanceConfig and hasMutedConfig must hold. An alarm with an instance
                // config but no muted config also keeps the Long.MAX_VALUE default.
                if (msg1.hasInstanceConfig() && msg1.getInstanceConfig().hasMutedConfig()) {
                  l1 = msg1.getInstanceConfig().getMutedConfig().getMuteAtMillis();
                }
                if (msg2.hasInstanceConfig() && msg2.getInstanceConfig().hasMutedConfig()) {
                  l2 = msg2.getInstanceConfig().getMutedConfig().getMuteAtMillis();
                }
                return compareLong(l1, l2);
              }
            }
    );
  }

  private void sortByMuteUpto(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                // Same defaulting as the mute-time sort, applied to the mute-till time instead.
                Long l1 = Long.MAX_VALUE, l2 = Long.MAX_VALUE;
                if (msg1.hasInstanceConfig() && msg1.getInstanceConfig().hasMutedConfig()) {
                  l1 = msg1.getInstanceConfig().getMutedConfig().getMuteTillMillis();
                }
                if (msg2.hasInstanceConfig() && msg2.getInstanceConfig().hasMutedConfig()) {
                  l2 = msg2.getInstanceConfig().getMutedConfig().getMuteTillMillis();
                }
                return compareLong(l1, l2);
              }
            }
    );
  }

  private void sortByMuteDuration(List<MutedAndRaisedAlarmsConfig> list) {
    Collections.sort(list, new Comparator<MutedAndRaisedAlarmsConfig>() {
              public int compare(MutedAndRaisedAlarmsConfig msg1, MutedAndRaisedAlarmsConfig msg2) {
                // Alarms without mute data take Integer.MAX_VALUE. Against an alarm muted for 30
                // minutes, the subtraction gives Integer.MAX_VALUE - 30, a positive result, so the
                // unmuted alarm sorts after it. Two unmuted alarms give 0 and keep their order.
                Integer i1 = Integer.MAX_VALUE, i2 = Integer.MAX_VALUE;
                if (msg1.hasInstanceConfig() && msg1.getInstanceConfig().hasMutedConfig()) {
                  i1 = msg1.getInstanceConfig().getMutedConfig().getMuteForMinutes();
                }
                if (msg2.hasInstanceConfig() && msg2.getInstanceConfig().hasMutedConfig()) {
                  i2 = msg2.getInstanceConfig().getMutedConfig().getMuteForMinutes();
                }
                // Both boxed Integers are unboxed here, and the difference is returned as the
                // comparison result.
                return i1 - i2;
              }
            }
    );
  }
}

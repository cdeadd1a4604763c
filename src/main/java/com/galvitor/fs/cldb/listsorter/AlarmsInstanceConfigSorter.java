/*
 * Sorts alarm instance configurations by a chosen ListSortKey. getFreshList takes the current list
 * from the AlarmInstanceManager singleton and hands it to sortList, which dispatches on the key to
 * one private method per field. Each of those reorders the given list in place with
 * Collections.sort and a comparator built on the base class's compare helpers, so the caller gets
 * back the same list object it fetched. One instance is built when the class loads and is shared
 * through getInstance, and the refresh interval is read from the shared CLDB configuration holder.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.alarms.AlarmInstanceManager;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmsInstanceConfigSorter  extends GenericSorter<CLDBProto.AlarmInstanceConfig> {
    private static final Logger LOG = LogManager.getLogger(AlarmsInstanceConfigSorter.class);

    private AlarmsInstanceConfigSorter() {
    }

    /**
     * Created when the class loads, so every getInstance call returns this same object; the
     * private constructor above keeps any other instance from being made.
     */
    private static AlarmsInstanceConfigSorter instance = new AlarmsInstanceConfigSorter();

    public static AlarmsInstanceConfigSorter getInstance() {
        return instance;
    }

    /**
     * Reads the interval from the configuration holder on each call instead of keeping a copy
     * here, so a changed setting is seen on the next call.
     */
    protected int getSortedListRefreshSeconds() {
        return CLDBConfigurationHolder.getInstance().getSortedListRefreshSeconds();
    }

    /**
     * This method sorts the list returned by getList itself and makes no copy, so that list has to
     * accept the in-place reordering Collections.sort performs.
     */
    protected List<CLDBProto.AlarmInstanceConfig> getFreshList(CLDBProto.ListSortKey sortingKey) {
        List<CLDBProto.AlarmInstanceConfig> alarmList = AlarmInstanceManager.getInstance().getList();
        sortList(alarmList, sortingKey);
        return alarmList;
    }

    /**
     * A null key throws NullPointerException at the switch. AlarmName and any key without a case
     * leave the list in its incoming order, and only the keys without a case are logged, at info
     * level.
     */
    public void sortList(List<CLDBProto.AlarmInstanceConfig> alarmList, CLDBProto.ListSortKey sortingKey) {
        switch(sortingKey) {
            case AlarmName:
                break;
            case AlarmEntity:
                sortByEntity(alarmList);
                break;
            // AlarmMuteTime orders by when the mute began (muteAtMillis), and AlarmMuteUpto by
            // when it ends; the length of the mute is handled by AlarmMuteDuration.
            case AlarmMuteTime:
                sortByMuted(alarmList);
                break;
            case AlarmMuteUpto:
                sortByMuteUpto(alarmList);
                break;
            case AlarmMuteDuration:
                sortByMuteDuration(alarmList);
                break;
            case AlarmGroups:
                sortByAlarmGroup(alarmList);
                break;
            default:
                LOG.info("sortList: unsuported sortKey: {}", sortingKey);
        }
    }

    private void sortByName(List<CLDBProto.AlarmInstanceConfig> list) {
        Collections.sort(list, new Comparator<CLDBProto.AlarmInstanceConfig>() {
            @Override
            public int compare(CLDBProto.AlarmInstanceConfig msg1, CLDBProto.AlarmInstanceConfig msg2) {
                String s1 = msg1.getAlarmname();
                String s2 = msg2.getAlarmname();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }


    /**
     * Collections.sort is stable, so entries whose entity names compare equal keep the order they
     * had before this sort.
     */
    private void sortByEntity(List<CLDBProto.AlarmInstanceConfig> list) {
        Collections.sort(list, new Comparator<CLDBProto.AlarmInstanceConfig>() {
            @Override
            public int compare(CLDBProto.AlarmInstanceConfig msg1, CLDBProto.AlarmInstanceConfig msg2) {
                String s1 = msg1.getEntityname();
                String s2 = msg2.getEntityname();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }


    private void sortByMuted(List<CLDBProto.AlarmInstanceConfig> list) {

        Collections.sort(list, new Comparator<CLDBProto.AlarmInstanceConfig>() {
            @Override
            public int compare(CLDBProto.AlarmInstanceConfig msg1, CLDBProto.AlarmInstanceConfig msg2) {
                // Each entry is compared through its nested muted configuration, by the mute start
                // time in milliseconds.
                Long l1 = msg1.getMutedConfig().getMuteAtMillis();
                Long l2 = msg2.getMutedConfig().getMuteAtMillis();
                return compareLong(l1, l2);
            }
        });
    }


    private void sortByMuteUpto(List<CLDBProto.AlarmInstanceConfig> list) {

        Collections.sort(list, new Comparator<CLDBProto.AlarmInstanceConfig>() {
            @Override
            public int compare(CLDBProto.AlarmInstanceConfig msg1, CLDBProto.AlarmInstanceConfig msg2) {
                Long l1 = msg1.getMutedConfig().getMuteTillMillis();
                Long l2 = msg2.getMutedConfig().getMuteTillMillis();
                return compareLong(l1, l2);
            }
        });
    }

    private void sortByMuteDuration(List<CLDBProto.AlarmInstanceConfig> list) {

        Collections.sort(list, new Comparator<CLDBProto.AlarmInstanceConfig>() {
            @Override
            public int compare(CLDBProto.AlarmInstanceConfig msg1, CLDBProto.AlarmInstanceConfig msg2) {
                // Ascending by minutes: for 30 and 10 the result is 20, positive, so the 10-minute
                // entry comes first.
                int i1 = msg1.getMutedConfig().getMuteForMinutes();
                int i2 = msg2.getMutedConfig().getMuteForMinutes();
                return i1 - i2;
            }
        });
    }


    private void sortByAlarmGroup(List<CLDBProto.AlarmInstanceConfig> list) {

        Collections.sort(list, new Comparator<CLDBProto.AlarmInstanceConfig>() {
            @Override
            public int compare(CLDBProto.AlarmInstanceConfig msg1, CLDBProto.AlarmInstanceConfig msg2) {
                String s1 = msg1.getAlarmGroup();
                String s2 = msg2.getAlarmGroup();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }

}

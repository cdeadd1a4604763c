/*
 * Sorts the currently raised alarms by a chosen ListSortKey. getFreshList fetches every raised
 * alarm through Alarms.fetchAllRaisedAlarms and passes that list to sortList, which picks one
 * private comparator-based sort per supported key and reorders the list in place with
 * Collections.sort. String, long and boolean fields go through the base class compare helpers,
 * while enum fields are compared by their numeric protocol value. The single instance is built at
 * class load and shared through getInstance, and the refresh interval comes from the CLDB
 * configuration holder.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmsSorter  extends GenericSorter<Common.AlarmMsg> {
    private static final Logger LOG = LogManager.getLogger(AlarmsSorter.class);

    private AlarmsSorter() {
    }

    /**
     * Built when the class loads; the private constructor keeps this the only instance, and
     * getInstance always returns it.
     */
    private static AlarmsSorter instance = new AlarmsSorter();

    public static AlarmsSorter getInstance() {
        return instance;
    }

    protected int getSortedListRefreshSeconds() {
        return CLDBConfigurationHolder.getInstance().getSortedListRefreshSeconds();
    }

    /**
     * Returns the same list object the alarm fetch produced, now reordered; no copy is made in
     * this method.
     */
    protected List<Common.AlarmMsg> getFreshList(CLDBProto.ListSortKey sortingKey) {
        List<Common.AlarmMsg> alarmList = Alarms.fetchAllRaisedAlarms();
        sortList(alarmList, sortingKey);
        return alarmList;
    }

    /**
     * A null key throws NullPointerException at the switch. AlarmName leaves the order unchanged,
     * as does any key without a case, which is logged only at debug level, so unsupported keys do
     * not show up in normal logs.
     */
    public void sortList(List<Common.AlarmMsg> alarmList, CLDBProto.ListSortKey sortingKey) {

        switch(sortingKey) {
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
            default:
                LOG.debug("sortList: unsuported sortKey: {}", sortingKey);
        }
    }

    private void sortById(List<Common.AlarmMsg> list) {

        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                    int i1 = msg1.getAlarmId().getNumber();
                    int i2 = msg2.getAlarmId().getNumber();
                return i1 - i2;
            }
        });
    }

    private void sortByName(List<Common.AlarmMsg> list) {
        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                String s1 = msg1.getAlarmName();
                String s2 = msg2.getAlarmName();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }

    private void sortByDescripton(List<Common.AlarmMsg> list) {
        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                String s1 = msg1.getAlarmDesc();
                String s2 = msg2.getAlarmDesc();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }

    private void sortByType(List<Common.AlarmMsg> list) {
        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                // Compares the alarm type enum by its protocol number, not its name: numbers 3 and
                // 7 give 3 - 7 = -4, so the type numbered 3 sorts first.
                int i1 = msg1.getAlarmType().getNumber();
                int i2 = msg2.getAlarmType().getNumber();
                return i1 - i2;
            }
        });
    }

    private void sortByState(List<Common.AlarmMsg> list) {
        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                // Alarms with the same state compare equal, and the stable sort keeps their
                // previous relative order.
                boolean b1 = msg1.getAlarmState();
                boolean b2 = msg2.getAlarmState();
                return compareBoolean(b1, b2);
            }
        });
    }

    private void sortByRaised(List<Common.AlarmMsg> list) {
        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                // Orders by the alarm's raise timestamp; the time it was cleared is compared
                // separately in sortByCleared.
                long l1 = msg1.getAlarmTimeStamp();
                long l2 = msg2.getAlarmTimeStamp();
                return compareLong(l1, l2);
            }
        });
    }

    private void sortByCleared(List<Common.AlarmMsg> list) {
        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                // Compares the cleared timestamp as a long, so alarms that share a cleared time
                // keep their earlier relative order.
                long l1 = msg1.getClearedTimeStamp();
                long l2 = msg2.getClearedTimeStamp();
                return compareLong(l1, l2);
            }
        });
    }

    private void sortByEntity(List<Common.AlarmMsg> list) {
        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                String s1 = msg1.getAlarmEntity();
                String s2 = msg2.getAlarmEntity();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }


    private void sortByAlarmGroup(List<Common.AlarmMsg> list) {

        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                String s1 = msg1.getGroupName();
                String s2 = msg2.getGroupName();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }

    private void sortByEmail(List<Common.AlarmMsg> list) {
        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                // Alarms with no attached config message compare as the empty string, so s1 and s2
                // always hold a value before the helper is called.
                String s1 = "", s2 = "";

                if ( msg1.hasAlarmConfigMsg() ) {
                    s1 = msg1.getAlarmConfigMsg().getEmail();
                }

                if ( msg2.hasAlarmConfigMsg() ) {
                    s2 = msg2.getAlarmConfigMsg().getEmail();
                }

                return compareStringIgnoreCase(s1, s2);
            }
        });
    }


    private void sortByAggregateEmail(List<Common.AlarmMsg> list) {
        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                // A missing config counts as false, so such alarms compare equal to alarms whose
                // config turns aggregate email off and keep their relative order.
                boolean b1 = false, b2 = false;

                if ( msg1.hasAlarmConfigMsg() ) {
                    b1 = msg1.getAlarmConfigMsg().getNeedAggregateEmail();
                }

                if ( msg2.hasAlarmConfigMsg() ) {
                    b2 = msg2.getAlarmConfigMsg().getNeedAggregateEmail();
                }

                return compareBoolean(b1, b2);
            }
        });
    }


    private void sortByIndividualEmail(List<Common.AlarmMsg> list) {
        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                // Same rule as the aggregate email sort: no config message means false for the
                // individual email flag.
                boolean b1 = false, b2 = false;

                if ( msg1.hasAlarmConfigMsg() ) {
                    b1 = msg1.getAlarmConfigMsg().getNeedIndividualEmail();
                }

                if ( msg2.hasAlarmConfigMsg() ) {
                    b2 = msg2.getAlarmConfigMsg().getNeedIndividualEmail();
                }

                return compareBoolean(b1, b2);
            }
        });
    }



    private void sortByThreshold(List<Common.AlarmMsg> list) {
        Collections.sort(list, new Comparator<Common.AlarmMsg>() {
            @Override
            public int compare(Common.AlarmMsg msg1, Common.AlarmMsg msg2) {
                // A missing config counts as threshold 0: threshold 5 against no config gives 5 -
                // 0 = 5, so the alarm without a config sorts first.
                int i1 = 0, i2 = 0;

                if ( msg1.hasAlarmConfigMsg() ) {
                    i1 = msg1.getAlarmConfigMsg().getThreshold();
                }

                if ( msg2.hasAlarmConfigMsg() ) {
                    i2 = msg2.getAlarmConfigMsg().getThreshold();
                }

                return i1 - i2;
            }
        });
    }
}

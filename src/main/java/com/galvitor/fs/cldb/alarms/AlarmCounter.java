/*
 * Keeps a single process-wide count of raises and clears for each AlarmId, with arrays indexed by
 * alarm number. The first getInstance call creates the counter and registers it as an MBean so the
 * counts and names can be read over JMX.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.baseutils.mbeanutils.MBeanUtil;
import com.galvitor.fs.proto.Common;

import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class AlarmCounter implements  AlarmCounterMXBean {
    private static final Logger LOG = LogManager.getLogger(AlarmCounter.class);
    /**
     * The last declared constant's number is taken as the highest. Sizing the arrays one larger
     * lets each number index them directly, so a highest number of 7 gives length 8.
     */
    private int MAX_VALID_ALARM_ID = Common.AlarmId.values()[Common.AlarmId.values().length -1].getNumber();
    private int alarmArrayLength = MAX_VALID_ALARM_ID + 1;
    private long raiseCounter[] = new long[alarmArrayLength];
    private long clearCounter[] = new long[alarmArrayLength];
    private String AlarmNames[] = new String[alarmArrayLength];

    private static AlarmCounter s_instance = null;
    private static ObjectName mbeanAlarmCounterName;

    private AlarmCounter() {
        for (Common.AlarmId aId : Common.AlarmId.values()) {
            // Slots for numbers with no constant keep a null name.
            AlarmNames[aId.getNumber()] = aId.name();
        }
    }

    public static synchronized AlarmCounter getInstance() {
        // Under the class lock, only the first call creates and registers the instance.
        if (s_instance == null) {
            s_instance = new AlarmCounter();
            mbeanAlarmCounterName = MBeanUtil.registerMBean("ALARM", "AlarmCounter",
                    s_instance);
        }
        return s_instance;
    }

    @Override
    public long[] getRaisedCounter() {
        // The live array is returned, so readers see the counts as they change.
        return this.raiseCounter;
    }

    @Override
    public long[] getClearedCounter() {
        return this.clearCounter;
    }

    @Override
    public String[] getAlarmNames() {
        return this.AlarmNames;
    }

    public synchronized void incrRaiseCounter(Common.AlarmId alarmId) {
        // Null ids are ignored rather than counted.
        if (alarmId == null)
            return;
        raiseCounter[alarmId.getNumber()]++;
    }

    public synchronized void incrClearCounter(Common.AlarmId alarmId) {
        if (alarmId == null)
            return;
        clearCounter[alarmId.getNumber()]++;
    }

}

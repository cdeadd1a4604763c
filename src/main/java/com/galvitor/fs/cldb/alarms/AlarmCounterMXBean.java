/*
 * JMX view of per-alarm raise and clear counts and their names.
 */
package com.galvitor.fs.cldb.alarms;

public interface AlarmCounterMXBean {
    public long[] getRaisedCounter();
    public long[] getClearedCounter();
    public String[] getAlarmNames();
}

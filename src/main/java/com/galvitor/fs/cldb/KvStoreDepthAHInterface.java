package com.galvitor.fs.cldb;

/**
 * Called once per check: raise or clear, then hardLimitHit or countAcceptable.
 */
public interface KvStoreDepthAHInterface {
    void raiseAlarm();         //Raise alarm when keyCount is crossing alarm threshold
    void clearAlarm();         //Clear the alarm
    void countAcceptable();   //Count is not above the hard limit
    void hardLimitHit();       //Hard limit is hit for kvstore
}

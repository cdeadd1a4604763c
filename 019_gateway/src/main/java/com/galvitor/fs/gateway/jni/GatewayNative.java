/*
 * Declares static native entry points: startGatewayJNI passes integer settings plus cluster,
 * stream-path and authority-list strings to native code, and getNextWork returns an int for a long
 * handle.
 */
package com.galvitor.fs.gateway.jni;

public class GatewayNative {
    public static native void startGatewayJNI(final int debugLvl, final int numSleepSecs,
                                              final int syncType, final int verifyTimeStamp,
                                              final int amNative, final int useJournalThread,
                                              final String cluster, final String streamPath,
                                              final String gwAuthorityList);
    public static native int getNextWork(final long etrHandle);
}

/*
 * Throttles the native standard-output log roll-over check: it runs at most once every fifteen
 * minutes, and lastCheckedTime is static state shared by all callers.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.jni.CldbNative;

class StdIoHandler {
    private static long lastCheckedTime = 0;
    private static long fileCheckTime = 15 * 60 * 1000; // 15 mins
    private static final String filename = "/opt/mapr/logs/cldb.out";
    private static final int numFiles = 2;
    private static final long estimatedFileSize = 500 * 1024 * 1024L;

    public static void checkForFileRollOver() {
        long currentTime = System.currentTimeMillis();
        // The first call always runs the check, because lastCheckedTime starts at zero.
        if ( currentTime - lastCheckedTime > fileCheckTime) {
            CldbNative.CheckForStdIoLogRollOver(filename, estimatedFileSize, numFiles);
            lastCheckedTime = currentTime;
        }
    }
}

/*
 * Background thread that keeps trying, every two minutes, to set the default minimum replication
 * on the CLDB volume through the CLDBServer, and ends once the call returns status 0. Exceptions
 * from the attempt are printed to standard output and the loop goes on.
 */
package com.galvitor.fs.cldb;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetMinReplForVolume extends Thread {
    CLDB cldb;
    public static final Logger LOG = LogManager.getLogger(SetMinReplForVolume.class);

    public SetMinReplForVolume(CLDB cldb, int volumeId) {
        super("SetMinRepl - CLDB Volume Thread");
        this.cldb = cldb;
    }

    /**
     * Sleeps the full span even when interrupted; after an interrupt only the part not yet slept
     * is slept again, e.g. a 120000 ms sleep broken after 50000 ms resumes for 70000 ms.
     */
    void sleepMins(int mins) {
        long startTime = System.currentTimeMillis();
        long timeToSleepMillis = mins * 60 * 1000; //mins -> seconds -> millis

        while (true) {
            try {
                Thread.sleep(timeToSleepMillis);
            } catch (InterruptedException ie) {
                long currentTime = System.currentTimeMillis();
                long timeSlept = (currentTime - startTime);
                if (timeSlept < timeToSleepMillis) {
                    timeToSleepMillis -= timeSlept;
                    startTime = currentTime;
                    continue;
                }
            }
            break;
        }
    }

    @Override
    public void run() {
        CLDBServer server = cldb.getCLDBServer();
        while (true) {
            sleepMins(2);
            try {
                // Any non-zero status, or an exception, leads to another two-minute wait and a
                // fresh attempt; the loop has no other exit.
                int status = server.setDefaultMinReplicationForCLDBVolume();
                if (status == 0) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Successfully set min-replication factor on CLDB volume");
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }
}

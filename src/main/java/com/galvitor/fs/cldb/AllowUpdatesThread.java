/*
 * A thread that sleeps for the configured CLDB restart wait time and then sets conf.allowUpdates
 * to true. An interrupt during the sleep does not end the wait early; the thread sleeps for
 * whatever time remains.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * This thread waits for the CLDB restart wait time and then allows
 * updates on all volumes.
 */

public class AllowUpdatesThread extends Thread {
    CLDBConfiguration conf;
    public static final Logger LOG = LogManager.getLogger(AllowUpdatesThread.class);

    public AllowUpdatesThread(CLDBConfiguration conf) {
        super("AllowUpdatesThread");
        this.conf = conf;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        // The configured wait is in seconds, so it is converted to milliseconds for Thread.sleep.
        long timeToSleepMillis = conf.cldbRestartWaitTimeSec() * 1000;

        while (true) {
            try {
                Thread.sleep(timeToSleepMillis);
            } catch (InterruptedException ie) {
                long currentTime = System.currentTimeMillis();
                long timeSlept = currentTime - startTime;
                // When the interrupt comes before the full wait has passed, only the remainder is
                // slept. For example, with a 60 s wait interrupted after 20 s, the thread sleeps
                // 40 s more. An interrupt at or after the full wait falls through to the break.
                if (timeSlept < timeToSleepMillis) {
                    // Not finished yet.
                    timeToSleepMillis -= timeSlept;
                    startTime = currentTime;
                    continue;
                }
            }
            break;
        }
        // This is set only after the full wait, whether or not the sleep was interrupted.
        conf.allowUpdates.set(true);
        if (LOG.isInfoEnabled()) {
            LOG.info("Allow updates on all volumes now");
        }
    }
}

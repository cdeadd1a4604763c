/*
 * Runs a background loop that scans the JVM for deadlocked threads and compares the process's
 * resident memory with a threshold, at most once per Util.FIVE_MIN window. It shuts CLDB down on
 * any deadlock, or when memory goes above 1.3 times the threshold. While the configured mode is
 * one of the two master modes, each pass also calls the cluster epoch manager's update and then
 * waits 100 ms, giving about ten updates a second. In other modes it waits Util.FIVE_MIN instead.
 * The constructor fixes the threshold once, and run keeps two timestamps: one gates the checks and
 * one detects long gaps between epoch updates.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.jni.CldbNative;
import com.galvitor.fs.cldb.util.CldbUtils;

import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread which periodically checks for deadlocks and CLDB's memory usage,
 * and drives cluster epoch updates while this CLDB is master.
 */
public class CLDBWatchdog extends Thread {
    private static final Logger LOG = LogManager.getLogger(CLDBWatchdog.class);
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    /**
     * Set once in the constructor and compared in checkForMemoryUsage with
     * CldbUtils.getLatestVmRSS, which is logged as MB.
     */
    private long highMemoryThresholdMB;
    private CLDBServer cldbServer = CLDBServerHolder.getInstance();
    private ClusterEpochManager clusterEpochMgr = ClusterEpochManager.getInstance();
    /**
     * Zero until the first check ends, and RunMemAndDeadlockChecks treats zero as never run, so
     * the very first pass always checks.
     */
    private long lastMemCheckTimeMills;
    /**
     * Zero until the first epoch update, which keeps the late-scheduling warning from firing on
     * the first master pass.
     */
    private long lastEpochUpdateTimeMills;

    CLDBWatchdog() {
        // The threshold is Xmx memory plus the configured non-heap memory.
        highMemoryThresholdMB = CldbUtils.getXmxMemory() + conf.getCLDBNonHeapMemoryThreshold();
        LOG.info("CLDB memory threshold(heap + non heap) is set to : {} MB. Xmx: {}, Configured Non-Heap: {}", highMemoryThresholdMB, CldbUtils.getXmxMemory(), conf.getCLDBNonHeapMemoryThreshold());
    }

    private void checkForDeadlock() {
        long[] threadIds;

        // findDeadlockedThreads also covers ownable synchronizers such as java.util.concurrent
        // locks; when the JVM cannot monitor those, fall back to deadlocks on object monitors
        // only.
        if (ManagementFactory.getThreadMXBean().isSynchronizerUsageSupported()) {
            threadIds = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
        } else {
            threadIds = ManagementFactory.getThreadMXBean().findMonitorDeadlockedThreads();
        }

        // Both finders return null, not an empty array, when no thread is deadlocked.
        if (threadIds != null) {
            LOG.info("Total Deadlocked Thread : {}", threadIds.length);
            for (long threadId : threadIds) {
                // Fetches at most 20 stack frames per thread; a null result means the thread
                // exited after it was found.
                ThreadInfo info =
                        ManagementFactory.getThreadMXBean().getThreadInfo(threadId, 20);
                if (info == null) {
                    // if the thread is no longer active
                    LOG.info("Inactive Thread with ID : {}", threadId);
                } else {
                    Thread.State state = info.getThreadState();
                    LOG.info("Thread ID : {}({}) is in state : {}", info.getThreadId(),
                            info.getThreadName(), state);

                    if (state == Thread.State.WAITING) {
                        LOG.info("    is waiting on : {}", info.getLockName());
                    } else if (state == Thread.State.BLOCKED) {
                        // getLockOwnerId gives -1 when no thread owns the lock.
                        LOG.info("    is blocked on : {} and blocked by : {}",
                                info.getLockName(), info.getLockOwnerId());
                    }

                    LOG.info("    Thread({}) stack trace :", info.getThreadId());
                    for (StackTraceElement frame : info.getStackTrace()) {
                        LOG.info("    {}", frame);
                    }
                }

            }
            // Every thread is logged before this call so the dump is written first; any non-null
            // result ends CLDB, even when every listed thread has since exited.
            cldbServer.getCLDB().shutdown("Deadlock detected. Shutting down CLDB.", null);
        }
    }

    private void checkForMemoryUsage() {
        long currentMemUsage = CldbUtils.getLatestVmRSS();

        // Generate alarm when more than 10% of high threshold crossed.
        double factorOfAlarmRaise = 1.1;
        // Shut down CLDB when more than 30% of high threshold crossed.
        double factorOfCLDBShutdown = 1.3;
        // Worked example: a threshold of 4000 MB raises the alarm above 4400 MB and shuts down
        // above 5200 MB.
        if (currentMemUsage < (highMemoryThresholdMB * factorOfAlarmRaise)) {
            // CLDB memory is in normal bounds, so do nothing.
        } else if ((currentMemUsage > (highMemoryThresholdMB * factorOfAlarmRaise)) && (currentMemUsage < (highMemoryThresholdMB * factorOfCLDBShutdown))) {
            LOG.error("CLDB's current VmRSS : {} MB is more than the alarm threshold : {} MB. {}", currentMemUsage, highMemoryThresholdMB, CldbUtils.getMemoryUsageString());
        } else if (currentMemUsage > (highMemoryThresholdMB * factorOfCLDBShutdown)) {
            LOG.fatal("{} CLDB's current VmRSS : {} MB is more than of threshold : {} MB. CLDB will be shutting down.", CldbUtils.getMemoryUsageString(), currentMemUsage, highMemoryThresholdMB);
            Properties cldbConf = new Properties();
            boolean memoryTrackerEnabled = false;
            // The cldb.conf.file system property names a properties file that is read here only
            // for the memory tracker flag; a missing property or unreadable file is caught and
            // leaves the flag false.
            try (FileInputStream confStream = new FileInputStream(System.getProperty("cldb.conf.file"))) {
                cldbConf.load(confStream);
            } catch (Exception e) {
                LOG.error("Exception in loading CLDB conf file: {}.", e);
            }
            String flagValue = cldbConf.getProperty("cldb.enable.memory.tracker");
            if (flagValue != null) {
                memoryTrackerEnabled = Boolean.parseBoolean(flagValue);
            }
            // The native core-dump request is made before the shutdown call, passing the tracker
            // flag through.
            CldbNative.crashCLDBWithCoreDump(memoryTrackerEnabled);
            cldbServer.getCLDB().shutdown("CLDB is using high memory.Shutting down CLDB.", null);
        }
    }

    private long RunMemAndDeadlockChecks() {

        long currTime = System.currentTimeMillis();

        // Checks run on the first pass, after the wall clock moves backwards, or once
        // Util.FIVE_MIN ms have passed; the time is returned so run reuses one clock reading per
        // pass.
        if (lastMemCheckTimeMills == 0 || currTime < lastMemCheckTimeMills ||
                (currTime - lastMemCheckTimeMills) >= Util.FIVE_MIN) {
            LOG.debug("**Starting Deadlock and MemUsage checks.**");
            checkForDeadlock();
            checkForMemoryUsage();
            lastMemCheckTimeMills = currTime;
        }
        return currTime;
    }

    @Override
    public void run() {

        long sleepTimeMillis = 0;

        LOG.debug("**Starting CLDB Watchdog Thread.**");

        while (true) {
            try {
                long currTime = RunMemAndDeadlockChecks();

                // Mode is re-read every pass, so a change takes effect at the next wake-up, which
                // in non-master modes can be up to Util.FIVE_MIN away unless this object is
                // notified.
                if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY ||
                        conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {

                    // With a 100 ms target interval, a gap of Util.MIN or more means this loop was
                    // starved or held up, for example by a slow check pass.
                    if (lastEpochUpdateTimeMills > 0 && (currTime - lastEpochUpdateTimeMills) >= Util.MIN) {
                        LOG.warn("Watchdog thread is not scheduled for more than one minute");
                    }

                    clusterEpochMgr.update();
                    lastEpochUpdateTimeMills = currTime;
                    // Generate 10 updates per second.
                    sleepTimeMillis = 100;
                } else {
                    // Run the watchdog task less frequently.
                    sleepTimeMillis = Util.FIVE_MIN;
                }

                // wait needs this object's monitor; unlike sleep, it can be cut short by a notify
                // on this object.
                synchronized (this) {
                    wait(sleepTimeMillis);
                }
            } catch (Exception e) {
                // An Exception is logged and the loop goes on; one thrown before wait skips that
                // pass's sleep, so the next pass starts at once.
                LOG.error("CLDB watchdog encountered an error : {}", e.getMessage());
            }
        }
    }
}

/*
 * Runs a CLDB clock that counts elapsed seconds while the process is up and persists its progress
 * in coarse 900-second ticks. The single instance loads or seeds the start time and tick count
 * from the timeKeeper table. One thread then adds a second each second, while another writes the
 * tick count back every 15 seconds when it has changed. getCldbTime reports the stored start time
 * plus the counted seconds, so time during which no instance runs is not counted.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.Topology;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeKeeper implements Runnable {

    private CLDBConfiguration conf;
    private Table tableStore;
    private Topology topology = CLDBServerHolder.getInstance().getTopologyHandle();
    private AtomicLong cldbSecondsCounter;
    private long keeperStartTimeSecs;
    private Thread timeUpdater;
    private static Thread instanceThread;
    private static TimeKeeper s_instance;

    private static final Logger LOG = LogManager.getLogger(TimeKeeper.class);

    /**
     * Polls every 15 seconds; an interrupt is only logged and the loop goes on, so the thread
     * never exits.
     */
    private class TableTickUpdater implements Runnable {

        TableTickUpdater() {
        }

        public void run() {
            LOG.debug("TimeKeeper.TableTickUpdater.run(): Thread started.");
            long tick = getCldbTicks();
            while (true) {
                try {
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException iex) {
                    LOG.warn("TimeKeeper.TableTickUpdater: thread interrupted.");
                }
                long curTick = getCldbTicks();
                if (tick != curTick) {
                    tick = curTick;
                    Objects.requireNonNull(conf);
                    tableStore.updateTimeKeeperTable("cldbTickCount", tick);
                    Objects.requireNonNull(conf);
                    LOG.debug("TimeKeeper.TableTickUpdater: updated kvstore with {}:{}",
                              "cldbTickCount", tick);
                }
            }
        }
    }

    private TimeKeeper() {
        conf = CLDBConfigurationHolder.getInstance();
        tableStore = Table.getInstance();
    }

    /**
     * Returns wall-clock seconds since the epoch, truncated; the UTC calendar round trip gives
     * back the same millisecond value it was set to.
     */
    private static long secondsSinceEpoch() {
        long timeOfDay = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(new Date(timeOfDay));
        return cal.getTimeInMillis() / 1000;
    }

    // one tick is 900 seconds
    private long getCldbTicks() {
        // Integer division drops partial ticks, e.g. 1850 counted seconds give 2 ticks.
        return (cldbSecondsCounter.get())/900;
    }

    private long ticks2Seconds(long ticks) {
        return ticks * 900;
    }

    private void init() {
        Long longVal;
        Objects.requireNonNull(conf);
        String tickKey = "cldbTickCount";
        Objects.requireNonNull(conf);
        String timeKey = "secondsSinceEpoch";

        // On first start the table gets the current time and tick 0. Otherwise the counter resumes
        // at the start of the stored tick, e.g. 3 stored ticks restart it at 2700 seconds, so
        // seconds past the last persisted tick boundary are not carried over.
        if ((longVal = tableStore.lookupTimeKeeperTable(tickKey)) == null) {
            long presentTimeSeconds = secondsSinceEpoch();
            tableStore.updateTimeKeeperTable(timeKey, presentTimeSeconds);
            tableStore.updateTimeKeeperTable(tickKey, 0L);
            this.cldbSecondsCounter = new AtomicLong();
            this.keeperStartTimeSecs = presentTimeSeconds;
            LOG.info("TimeKeeper Initialization: No entries in timeKeeperTable table, table initialized.");
        } else {
            cldbSecondsCounter = new AtomicLong(ticks2Seconds(longVal));
            keeperStartTimeSecs = tableStore.lookupTimeKeeperTable(timeKey);
        }
        LOG.info("TimeKeeper Initialized: {}:{}, {}:{}, secondsSinceEpoch:{}",
                 tickKey, cldbSecondsCounter.get(), timeKey, keeperStartTimeSecs,
                 secondsSinceEpoch());
        // The updater starts only after cldbSecondsCounter is set, because its first act is
        // reading the tick count.
        timeUpdater = new Thread(new TableTickUpdater());
        timeUpdater.start();
    }

    public void run() {
        LOG.debug("TimeKeeper.run(): Thread started.");
        while (true) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException iex) {
                LOG.warn("TimeKeeper: exception in main thread: {}", iex.getMessage());
            }
            cldbSecondsCounter.incrementAndGet();
        }
    }

    public Long getCldbTime() {
        return keeperStartTimeSecs + cldbSecondsCounter.get();
    }

    /**
     * Lazy creation under the class lock: init must finish before the counting thread starts,
     * since run increments the cldbSecondsCounter that init creates.
     */
    public synchronized static TimeKeeper getInstance() {
        if (s_instance == null) {
            s_instance = new TimeKeeper();
            s_instance.init();
            instanceThread = new Thread(s_instance);
            instanceThread.start();
        }
        return s_instance;
    }
}

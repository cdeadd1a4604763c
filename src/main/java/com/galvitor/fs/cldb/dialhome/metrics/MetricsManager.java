package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.DialHomeConfig;
import com.galvitor.fs.cldb.proto.CLDBProto.DialHomeStatus;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.util.Util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Owns the dialhome status, the last-successful-dial date (persisted through the table) and two
 * timers. One timer polls the builders; the other appends a snapshot to the day file and then
 * resets the builders. Both timers run only while the status is ENABLED.
 */
public class MetricsManager {
  private static final Log LOG = LogFactory.getLog(MetricsManager.class);
  private final static String POLL_TIMER_THREAD_NAME = "MetricsPollTimer";
  private final static String STORAGE_TIMER_THREAD_NAME = "MetricsStorageTimer";
  private static final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private Timer pollTimer = new Timer(POLL_TIMER_THREAD_NAME);
  private Timer storageTimer = new Timer(STORAGE_TIMER_THREAD_NAME);
  private Table kvStore;
  private DialHomeConfig.Builder configBuilder;
  
  public MetricsManager(Table table) {
    kvStore = table;
    init();  
  }
 
  private void init() {
    // Fetch and update in memory data        
    DialHomeConfig dialHomeConfig = kvStore.getDialHomeConfig();
    // A stored config with no positive last-dial date counts as absent. It is replaced by a new
    // DISABLED config dated at the current midnight, and that config is persisted.
    if ( (dialHomeConfig != null) && (dialHomeConfig.getLastSuccessfulDial() > 0 ) ){
      // Data was found in KV store. Create builder with same data
      configBuilder = DialHomeConfig.newBuilder(dialHomeConfig);
    } else {
      // Data was not found
      configBuilder = DialHomeConfig.newBuilder();
      // Set Config status = DISABLED (initial default value)
      configBuilder.setStatus(DialHomeStatus.DISABLED);       
      // Set Last-successful-dialhome value to current time, rounded to midnight
      configBuilder.setLastSuccessfulDial(Util.roundTimeStampToMidnight(System.currentTimeMillis()));
      // Write to KV store. This will create and persist config data.
      writeConfigToKVStore();
    }
    if (LOG.isInfoEnabled())
      LOG.info("Setting dialhome status to " + configBuilder.getStatus().toString());
    if (configBuilder.getStatus() == DialHomeStatus.ENABLED) {
      // Turn on polling and storage of metrics.
      enableMetricsPolling(true);
      enableMetricsStorage(true);
    }
  }

  /**
   * Returns 0 if the status is unchanged; otherwise returns the persist result. Timers are
   * switched before the status is stored, so the in-memory state changes even when the write
   * returns nonzero.
   */
  public synchronized int setStatus(DialHomeStatus status) {
    if (configBuilder.getStatus() != status) {
      if (LOG.isInfoEnabled())
        LOG.info("Setting dialhome status to " + status.toString());
      boolean enable = (status == DialHomeStatus.ENABLED);
      enableMetricsPolling(enable);
      enableMetricsStorage(enable);
      configBuilder.setStatus(status);
      return writeConfigToKVStore();
    } else {
      if (LOG.isDebugEnabled())
        LOG.debug("Dialhome status is already " + status.toString());
      // Return value of 0 indicates success
      return 0;
    }
  }
  
  public synchronized DialHomeStatus getStatus() {
    return configBuilder.getStatus();
  }
  
  public synchronized long getLastSuccessfulDialHome() {
    // Returns the date (rounded to midnight) of the last successful dialhome.
    // No need to round off timestamp again
    return configBuilder.getLastSuccessfulDial();
  }
  
  public synchronized int setLastSuccesfulDialHome(long date) {		  
    // Only *later* dates of successful dialhome are accepted.
    int status = 0;
    // Round-off date to midnight
    long roundedDate = Util.roundTimeStampToMidnight(date);
    // Only a strictly later midnight-rounded date is stored. An earlier date, or another time on
    // the same day, returns 0 without writing.
    if (configBuilder.getLastSuccessfulDial() < roundedDate) {
      configBuilder.setLastSuccessfulDial(roundedDate);
      status = writeConfigToKVStore();
    }
    // return value of 0 indicates success
    return status; 	
  }
  
  /**
   * Restarting the timer is what applies the new interval read from configuration. While disabled,
   * nothing is done; the new value is used at the next enable.
   */
  public synchronized void onMetricsPollIntervalChange() {
    if (configBuilder.getStatus() == DialHomeStatus.ENABLED) {
      enableMetricsPolling(false);
      enableMetricsPolling(true);
    }
  }
  
  public synchronized void onMetricsStorageIntervalChange() {
    if (configBuilder.getStatus() == DialHomeStatus.ENABLED) {
      enableMetricsStorage(false);
      enableMetricsStorage(true);
    }
  }
  
  private int writeConfigToKVStore() {
    // N.B: Ensure that no other object holds on to a reference of
    // the config that we persist. If another object is allowed to hold
    // a reference and make changes to the config after we persist it,
    // there might be a mismatch between in-memory and on-disk copies.
    return kvStore.persistDialHomeConfig(configBuilder.clone().build());
  }
  
  private void enableMetricsPolling(boolean enable) {
    if (enable) {
      // Reset in-memory metrics before starting timer
      resetInMemMetrics();
      // The first run is one full interval from now. After that, java.util.Timer repeats with a
      // fixed delay of the same interval.
      pollTimer.schedule(getPollTask(),              
              new Date(new Date().getTime() + conf.dialHomeMetricsPollInterval()),
              conf.dialHomeMetricsPollInterval());
    } else {
      // A cancelled java.util.Timer rejects further schedule calls, so a fresh instance is needed
      // for the next enable.
      pollTimer.cancel();
      // Create a new Timer instance after canceling the timer
      pollTimer = new Timer(POLL_TIMER_THREAD_NAME); 
    }
  }
  
  private void enableMetricsStorage(boolean enable) {
    if (enable) { 
      // Unlike polling, enabling storage does not reset the builders first.
      storageTimer.schedule(getStorageTask(), 
              new Date(new Date().getTime() + conf.dialHomeMetricsStorageInterval()),
              conf.dialHomeMetricsStorageInterval());
      if (LOG.isInfoEnabled())
        LOG.info("Scheduled the dialhome storage timer with frequency: " 
                + conf.dialHomeMetricsStorageInterval());
    } else {
      storageTimer.cancel();
      // Create a new Timer instance after canceling the timer
      storageTimer = new Timer(STORAGE_TIMER_THREAD_NAME); 
    }
  }
  
  private TimerTask getPollTask() {
    // Return a task that is run by the poll timer to poll in-memory 
    // data
    TimerTask pollTask = new TimerTask()  {
      public void run() {
        try {
          // Runs at minimum priority so metrics work yields to other server threads.
          Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
          for (MetricsBuilder<?> builder : MetricsBuilderFactory.getAllBuilders()) {
        	if (builder.getMetricsPoller() != null) {
        	  builder.getMetricsPoller().poll();
        	}
          }
        } catch (Exception e) {
          // The exception is caught here because an exception escaping run() would end the Timer
          // thread and stop all later polls.
          if (LOG.isErrorEnabled())
            LOG.error("Exception during metrics collection", e);
        }
      }
    };
    return pollTask;
  }
  
  private TimerTask getStorageTask() {
    // Return a task that is run by the storage timer
    // to write the collected metrics to file.
    TimerTask storageTask = new TimerTask()  {
      public void run() {    
        try {
          Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
          // The reset follows any write that returns normally, including one that logged a failure
          // and returned early.
          new MetricsWriter().write();
          // Reset in-memory metrics after writing to disk          
          resetInMemMetrics();
        } catch (Exception e) {
          if (LOG.isErrorEnabled())
            LOG.error("Exception during metrics storage", e);
        }
      }
    };  
    return storageTask;
  }
  
  private void resetInMemMetrics() {
    // Reset in-memory metrics.
    // They will be rebuilt as new data is collected.
    for (MetricsBuilder<?> builder : MetricsBuilderFactory.getAllBuilders()) {
      builder.reset();
    }	  
  }
}

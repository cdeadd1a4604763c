/*
 * Turns the cumulative disk-balancer, role-balancer and re-replication counters from CLDBServer
 * into per-interval deltas for the snapshot. Each kind keeps a prev/curr pair: fetchMetrics()
 * refreshes curr and seeds prev the first time a value appears. build() reports curr minus prev,
 * then moves prev up to curr. reset() clears only the assembled output, never these baselines.
 */
package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto.DiskBalancerMetrics;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto.ReplicationMetrics;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto.RereplicationMetrics;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto.RoleBalancerMetrics;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReplicationMetricsBuilder implements MetricsBuilder<ReplicationMetrics>, MetricsBuilder.MetricsPoller {
  
  private static final Log LOG = LogFactory.getLog(ReplicationMetricsBuilder.class);
  private boolean firstPoll = true;
  private DiskBalancerMetrics prevDB, currDB;
  private RoleBalancerMetrics prevRB, currRB;
  private RereplicationMetrics prevRR, currRR;
  public ReplicationMetrics.Builder builder = ReplicationMetrics.newBuilder();
  
  @Override 
  public synchronized ReplicationMetrics build() {
    // Fetch latest data from CLDBServer
    fetchMetrics();
    
    // Each section is set only once its curr value exists; until the server first returns one,
    // that section stays out of the snapshot.
    synchronized(this) {
      // DiskBalancerMetrics
      if (currDB != null) {
        DiskBalancerMetrics.Builder db = DiskBalancerMetrics.newBuilder();
        if (currDB.hasNumContainersMoved()) {
          // Example: prev 10 and curr 15 give 5. A later build with the server still at 15 gives
          // 0, and the field is left unset. prev can't be null here, because fetchMetrics sets it
          // whenever curr is set.
          long diff = currDB.getNumContainersMoved() - prevDB.getNumContainersMoved();
          // A negative difference, as when the server's counter drops, is also left unset. prev
          // still moves to the lower value, so the next delta counts from there.
          if (diff > 0) {
            db.setNumContainersMoved(diff);          
          }
        }
        if (currDB.hasNumMBMoved()) {
          long diff = currDB.getNumMBMoved() - prevDB.getNumMBMoved();
          if (diff > 0) {
            db.setNumMBMoved(diff);          
          }
        }
        if (currDB.hasTimeOfLastMove() && currDB.getTimeOfLastMove() > 0) {
          db.setTimeOfLastMove(currDB.getTimeOfLastMove());
        }
        builder.setDiskBalancerMetrics(db);
        prevDB = currDB;
      }

      // RoleBalancerMetrics
      if (currRB != null) {
        RoleBalancerMetrics.Builder rb = RoleBalancerMetrics.newBuilder();
        if (currRB.hasNumDataContainerSwitches()) {
          long diff = currRB.getNumDataContainerSwitches() - prevRB.getNumDataContainerSwitches();
          if (diff > 0) {
            rb.setNumDataContainerSwitches(diff);          
          }
        }
        if (currRB.hasNumNameContainerSwitches()) {
          long diff = currRB.getNumNameContainerSwitches() - prevRB.getNumNameContainerSwitches();
          if (diff > 0) {
            rb.setNumNameContainerSwitches(diff);          
          }
        }
        if (currRB.hasTimeOfLastSwitch() && currRB.getTimeOfLastSwitch() > 0) {
          rb.setTimeOfLastSwitch(currRB.getTimeOfLastSwitch());
        }
        builder.setRoleBalancerMetrics(rb);
        prevRB = currRB;
      }
      
      // RereplicationMetrics
      if (currRR != null) {
        RereplicationMetrics.Builder rr = RereplicationMetrics.newBuilder();
        if (currRR.hasNumContainersCopied()) {
          long diff = currRR.getNumContainersCopied() - prevRR.getNumContainersCopied();
          if (diff > 0) {
            rr.setNumContainersCopied(diff);          
          }
        }
        if (currRR.hasNumMBCopied()) {
          long diff = currRR.getNumMBCopied() - prevRR.getNumMBCopied();
          if (diff > 0) {
            rr.setNumMBCopied(diff);          
          }
        }
        builder.setRereplicationMetrics(rr);
        prevRR = currRR;
      }
    }
    return builder.clone().build();
  }

  @Override
  public void reset() {
    builder.clear();
  }

  @Override
  public MetricChangeListener getMetricChangeListener() {
    return null;
  }

  @Override
  public MetricsPoller getMetricsPoller() {
    // MetricsManager's poll task calls poll() on this object.
    return this;
  }

  @Override
  public void poll() {
    if (firstPoll) {
      // This is the first poll during startup.
      // Poll CLDBServer to get current metrics.
      fetchMetrics();
      // The flag clears even when the server returns nothing; the first build() that then sees a
      // value sets the baseline and reports zero.
      firstPoll = false;
    }
  }

  private void fetchMetrics() {
    // Get reference to CLDBServer
    final CLDBServer cldb = CLDBServerHolder.getInstance();
    // Synchronize to ensure data fetch and write to class vars is atomic 
    synchronized(this) {
      DiskBalancerMetrics db = cldb.getDiskBalancerMetrics();
      // A null from the server keeps the last known value instead of clearing it, so once set,
      // curr is never null again.
      if (db != null) {
        currDB = db;
      }
      // Seeding prev with the first value makes the first reported delta zero instead of the whole
      // cumulative count.
      if ( (prevDB == null) && (currDB != null) ) {
        prevDB = currDB;
      }
      
      RoleBalancerMetrics rb = cldb.getRoleBalancerMetrics();
      if (rb != null) {
        currRB = rb;
      }
      if ( (prevRB == null) && (currRB != null) ) {
        prevRB = currRB;
      }
      RereplicationMetrics rr = cldb.getRereplicationMetrics();
      if (rr != null) {
        currRR = rr;
      }
      if ( (prevRR == null) && (currRR != null) ) {
        prevRR = currRR;
      }
    }
  }
}

/*
 * Timer task that scans the given volumes' snapshots and asks the SnapshotProcessor, with the
 * supplied credentials, to remove two kinds: snapshots whose delete time has passed, and snapshots
 * still marked in progress for longer than the configured cleanup minutes. It marks the thread as
 * a SnapshotRemove localhost caller and clears that mark in the finally block after the scan. A
 * bounded static cache shared by all instances records snapshot ids whose delete-time removal has
 * started, so later or concurrent runs skip them. The run does nothing while cluster restart
 * detection is on and a restart is in progress.
 */
package com.galvitor.fs.cldb.timer;

import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.SnapshotProcessor;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SnapshotRemoveTask implements Runnable {

  private static final Log LOG =
          LogFactory.getLog(SnapshotRemoveTask.class);
  /**
   * Bound on the number of snapshot ids the cache keeps before the oldest is dropped.
   */
  private static final int MAX_ENTRIES = 1000;

  private final Security.CredentialsMsg creds;
  private final List<Integer> volumeIds;
  private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  /**
   * Static, so every task instance shares it; all access synchronizes on the cache itself.
   */
  private static final LRUCache cache = new LRUCache();
  private final SnapshotProcessor snapshotProcessor;

  public SnapshotRemoveTask(Security.CredentialsMsg creds, List<Integer> volumeIds) {
    this.creds = creds;
    this.volumeIds = volumeIds;
    this.snapshotProcessor = SnapshotProcessor.getInstance();
  }

  public void run() {
    CLDBServer cldbServer = CLDBServerHolder.getInstance();
    CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.SnapshotRemove);
    if (conf.clusterRestartDetectionEnabled() && cldbServer.getInClusterRestart())
      return;
    try {
        ActiveVolumeMap volumeMap = cldbServer.getVolumeMap();
        for (Integer volumeId : volumeIds) {
            VolumeInfoInMemory volumeInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            // Volumes no longer in the active volume map are skipped.
            if (volumeInfo == null) {
                continue;
            }
            Collection<CLDBProto.SnapshotInfo> snapshots = volumeInfo.getSnapshotInfosImmutable();
            // One timestamp per volume serves both the delete-time test and the in-progress age
            // check.
            long currentTime = System.currentTimeMillis();
            for (CLDBProto.SnapshotInfo sInfo : snapshots) {
                boolean deleted = false;
  
                if (sInfo.hasDeleteTime()) {
                  long deleteTime = sInfo.getDeleteTime();
                  // Eligible only when a positive delete time lies strictly in the past;
                  // deleteTime 1000 and now 1500 gives 500, so removal is attempted.
                  if ((deleteTime > 0) && ((currentTime - deleteTime) > 0)) {
                    int snapId = sInfo.getSnapshotId();
                    if(LOG.isDebugEnabled()) {
                      LOG.debug("snapId to go over for potential removal: " + snapId);
                    }
                    // Check and insert under one lock, so two tasks can't both claim the same id;
                    // the continue also skips the in-progress check for this snapshot.
                    synchronized (cache) {
                      if(cache.containsKey(snapId)) {
                        if(LOG.isDebugEnabled()) {
                          LOG.debug("snapId is in cache will not be tried to be removed again: " + snapId);
                        }
                        continue;
                      } else {
                        cache.put(snapId, snapId);
                      }
                    }
                    CLDBProto.SnapshotRemoveRequest req = CLDBProto.SnapshotRemoveRequest.newBuilder().setCreds(
                      creds).setSnapshotId(snapId).build();
                    // The id was cached before this call, so a failed removal stays cached and is
                    // not retried until evicted, except in the mirror case below.
                    CLDBProto.SnapshotRemoveResponse resp = snapshotProcessor.snapshotRemove(null, req, true);
                    if (resp.getStatus() != 0) {
                      if(LOG.isErrorEnabled()) {
                        LOG.error("Snapshot: " + sInfo.getSnapshotName() + " snapId: " +
                        snapId + " was not deleted with status: " +
                        resp.getStatus());
                      }
                      // For a mirror volume failing with this status, drop the snapshot from
                      // the cache so that its removal is tried again later.
                      if(volumeInfo.getVolumeProperties().getIsMirrorVol() && (resp.getStatus() == 115)) {
                        synchronized(cache) {
                          cache.remove(snapId);
                        }
                      }
                    } else {
                      // On success the id leaves the cache, freeing room for others.
                      synchronized (cache) {
                        cache.remove(snapId);
                      }
                      if(LOG.isDebugEnabled()) {
                        LOG.debug("snapId was removed sucessfully: " + snapId);
                      }
                      // Stops the in-progress branch below from issuing a second removal for this
                      // snapshot.
                      deleted = true;
                    }
                  }
                }
                // Remove snapshots that have been in progress for too long
                if (!deleted && sInfo.getSnapshotInProgress()
                        && ((currentTime - sInfo.getCreateTime()) > conf
                        .cldbSnapshotsInProgressCleanupMinutes() * 60 * 1000)) {
                    // Reached when the snapshot was not just removed, is still in progress and is
                    // older than the cleanup minutes in milliseconds; 30 minutes gives 1,800,000
                    // ms, so one created 31 minutes ago qualifies.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("SnapshotRemovalTask: Snapshot: " +
                                sInfo.getSnapshotName() + " volumeId: " + sInfo.getRwVolumeId() + " snapId: " +
                                sInfo.getSnapshotId() + " has been in progress for " +
                                ((currentTime - sInfo.getCreateTime()) / (60 * 1000)) +
                                "(minutes). Removing Incomplete snapshot");
                    }

                    CLDBProto.SnapshotRemoveRequest req = CLDBProto.SnapshotRemoveRequest.newBuilder().setCreds(
                    creds).setSnapshotId(sInfo.getSnapshotId()).build();
                    // This path does not use the cache, so a failing removal is issued again on
                    // each run while the snapshot qualifies.
                    CLDBProto.SnapshotRemoveResponse resp = snapshotProcessor.snapshotRemove(null, req, false);
                    if (resp.getStatus() != 0) {
                        if(LOG.isErrorEnabled()) {
                          LOG.error("SnapshotRemoveTask: Snapshot: " +
                                  sInfo.getSnapshotName() + " volumeId: " + sInfo.getRwVolumeId() +
                                  " snapId: " + sInfo.getSnapshotId() + " removal failed with status: " +
                                  resp.getStatus());
                        }
                    }
                }
            }
        }
    } catch (Exception ex) {
        // Any exception ends the scan of the remaining volumes for this run.
        ex.printStackTrace();
    } finally {
        cldbServer.removeLocalhostCaller();
    }
  }
  /**
   * Uses the default insertion order of LinkedHashMap, so adding the 1001st id drops the
   * earliest-inserted one.
   */
  private static class LRUCache extends LinkedHashMap <Integer, Integer> {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, Integer> eldest) {
      return size() > MAX_ENTRIES;
    }
 }
}

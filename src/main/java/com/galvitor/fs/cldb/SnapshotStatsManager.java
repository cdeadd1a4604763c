package com.galvitor.fs.cldb;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, per snapshot schedule (policy id), when a snapshot was last created and last
 * deleted under it, so the policy listing can show them. Kept in memory only; times are shown
 * as dates.
 */
public class SnapshotStatsManager {
  private static final SnapshotStatsManager s_instance = new SnapshotStatsManager();

  private final Map<Integer, Long> creationTimes = new ConcurrentHashMap<Integer, Long>();
  private final Map<Integer, Long> deletionTimes = new ConcurrentHashMap<Integer, Long>();

  public static SnapshotStatsManager getInstance() {
    return s_instance;
  }

  public void setCreationTime(int policyId, long timeMillis) {
    creationTimes.put(policyId, timeMillis);
  }

  public void setDeletionTime(int policyId, long timeMillis) {
    deletionTimes.put(policyId, timeMillis);
  }

  /**
   * Null when no snapshot was created under the policy since this CLDB started.
   */
  public String getCreationTime(int policyId) {
    return format(creationTimes.get(policyId));
  }

  public String getDeletionTime(int policyId) {
    return format(deletionTimes.get(policyId));
  }

  private static String format(Long timeMillis) {
    return timeMillis == null ? null : new Date(timeMillis).toString();
  }
}

/*
 * Tallies a container's replica copies as available or resyncing, each split into active and
 * inactive, plus maybe-available and disk-full resyncing counts; the totals are sums of these
 * fields, and init zeroes all six so an instance can be refilled.
 */
package com.galvitor.fs.cldb.replication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContainerCopies {
  public static final Logger LOG = LogManager.getLogger(ReplicationManager.class);
  public int availableActive;
  public int availableInActive;
  public int resyncingActive;
  private int resyncingInActive;
  public int maybeAvailable;
  public int diskFullResyncing;

  public int totalAvailable() {
    return availableActive + availableInActive;
  }

  public int totalResyncing() {
    return resyncingActive + resyncingInActive;
  }

  /**
   * Copies in resync with ENOSPC error are not counted as resyncing copies.
   */
  public int totalResyncingWithoutError() {
    // For example, 2 active and 1 inactive resyncing copies with 1 disk-full copy gives 2; a
    // negative result is logged but still returned.
    int total = resyncingActive + resyncingInActive - diskFullResyncing;
    if (total < 0) {
      LOG.warn("totalResyncingWithoutError: {} copies are active and in resync, {} copies are inactive and in resync, " +
                      "{} copies are in resync with ENOSPC error",
              resyncingActive, resyncingInActive, diskFullResyncing);
    }
    return total;
  }

  void init() {
    availableActive = 0;
    availableInActive = 0;
    resyncingActive = 0;
    resyncingInActive = 0;
    maybeAvailable = 0;
    diskFullResyncing = 0;
  }

  public void setResyncingInActive(int count) {
    resyncingInActive = count;
  }

  public int getResyncingInActive() {
    return resyncingInActive;
  }
}

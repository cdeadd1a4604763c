/*
 * Holds a single static ReentrantLock; every getInstance call returns that same lock.
 */
package com.galvitor.fs.cldb.balancers;

import java.util.concurrent.locks.ReentrantLock;

public class BalancerLock {
  private static ReentrantLock diskBalancerLock = new ReentrantLock();

  public static ReentrantLock getInstance() {
    return diskBalancerLock;
  }
}

/*
 * Singleton balancer context for the disk balancer, built with both base-class flags false.
 */
package com.galvitor.fs.cldb.balancers;

public class DiskBalancerContext extends BalancerContext {
  public DiskBalancerContext() {
    super(false, false);
  }

  private static BalancerContext INSTANCE = new DiskBalancerContext();

  public static BalancerContext getInstance() {
    return INSTANCE;
  }
}

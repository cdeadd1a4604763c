// Stand-in for the billing service (not rebuilt): its usage reporter answers unpaid.
package com.galvitor.fs.billing;

/**
 * The billing service of this process, with its usage reporter.
 */
public class BillingServer {
  private static BillingServer instance;

  private final UsageReporter usageReporter = new UsageReporter();

  public static synchronized BillingServer getInstance() {
    if (instance == null) {
      instance = new BillingServer();
    }
    return instance;
  }

  public boolean isInitialized() {
    return true;
  }

  public UsageReporter getUsageReporter() {
    return usageReporter;
  }
}

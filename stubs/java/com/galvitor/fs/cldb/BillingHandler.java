// Stand-in for the CLDB's billing handler (the billing service is not rebuilt): it answers unpaid.
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto.BillingConfigRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.BillingConfigResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Background thread that would pass the billing settings and keys on to the billing service.
 * There is no billing service: the cluster has no paid billing configuration, so loading or
 * setting the billing configuration is refused (ENOTSUP, 95). Setting changes and new keys are
 * recorded and logged by the thread.
 */
public class BillingHandler extends Thread {
  private static final Logger LOG = LogManager.getLogger(BillingHandler.class);
  static final int ENOTSUP = 95;

  private final Object confLock = new Object();
  private boolean httpRequestTimersChanged;
  private boolean retryConfigChanged;
  private boolean licenseGracePeriodChanged;
  private boolean usageExportEmailAddrChanged;
  private boolean waitTimesForConnModeChanged;
  private boolean keysChanged;
  private String clientId;

  public BillingConfigResponse getBillingConfig(BillingConfigRequest req) {
    return BillingConfigResponse.newBuilder().setStatus(ENOTSUP).build();
  }

  public BillingConfigResponse setBillingConfig(BillingConfigRequest req) {
    return BillingConfigResponse.newBuilder().setStatus(ENOTSUP).build();
  }

  public void onHttpRequestTimersChanged() {
    synchronized (confLock) {
      httpRequestTimersChanged = true;
      confLock.notifyAll();
    }
  }

  public void onRetryConfigChanged() {
    synchronized (confLock) {
      retryConfigChanged = true;
      confLock.notifyAll();
    }
  }

  public void onLicenseGracePeriodChanged() {
    synchronized (confLock) {
      licenseGracePeriodChanged = true;
      confLock.notifyAll();
    }
  }

  public void onUsageExportHpeEmailAddrChanged() {
    synchronized (confLock) {
      usageExportEmailAddrChanged = true;
      confLock.notifyAll();
    }
  }

  public void onWaitTimesForConnModeChanged() {
    synchronized (confLock) {
      waitTimesForConnModeChanged = true;
      confLock.notifyAll();
    }
  }

  public void onKeysChanged(String clientId, String clientSecret) {
    synchronized (confLock) {
      this.clientId = clientId;
      keysChanged = true;
      confLock.notifyAll();
    }
  }

  @Override
  public void run() {
    try {
      while (true) {
        StringBuilder changed = new StringBuilder();
        synchronized (confLock) {
          while (!(httpRequestTimersChanged || retryConfigChanged || licenseGracePeriodChanged
              || usageExportEmailAddrChanged || waitTimesForConnModeChanged || keysChanged)) {
            confLock.wait();
          }
          if (httpRequestTimersChanged) changed.append(" httpRequestTimers");
          if (retryConfigChanged) changed.append(" retryConfig");
          if (licenseGracePeriodChanged) changed.append(" licenseGracePeriod");
          if (usageExportEmailAddrChanged) changed.append(" usageExportEmailAddr");
          if (waitTimesForConnModeChanged) changed.append(" waitTimesForConnMode");
          if (keysChanged) changed.append(" keys(clientId: ").append(clientId).append(")");
          httpRequestTimersChanged = retryConfigChanged = licenseGracePeriodChanged = false;
          usageExportEmailAddrChanged = waitTimesForConnModeChanged = keysChanged = false;
        }
        LOG.info("Billing settings changed:{}; no billing service to pass them to", changed);
      }
    } catch (InterruptedException e) {
      LOG.info("Billing handler stopped");
    }
  }
}

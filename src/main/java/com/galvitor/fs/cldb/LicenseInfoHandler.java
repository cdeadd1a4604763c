/*
 * Keeps a cached bitmask describing the current license state and recomputes it when the license
 * manager reports a change. The constructor registers the handler as a listener. licenseChanged
 * marks the state dirty under confLock and calls handleConfigChange, which clears the mark and
 * rebuilds the mask through getLicenseForCGTable. getLicenseFlags returns the cached mask.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class registers with license manager for any license changes.
 *
 * Configuration changes are processed in handleConfigChange() method.
 * It updates license flags for the CG table.
 *
 */
public class LicenseInfoHandler implements LicenseListener {
  private static final Logger LOG = LogManager.getLogger(LicenseInfoHandler.class);

  /**
   * This field must stay above licenseFlag, because field initializers run in textual order and
   * licenseFlag's initializer calls licenseMgr.
   */
  private LicenseManager licenseMgr = LicenseManager.getInstance();
  /**
   * Starts true, so the first handleConfigChange call recomputes the mask even if no notification
   * has arrived.
   */
  private boolean licenseConfigChanged = true;
  private Object confLock = new Object();
  private long licenseFlag = getLicenseForCGTable();

  public LicenseInfoHandler() {
    // Registration runs after the field initializers, so licenseFlag already holds a computed mask
    // before any callback can arrive.
    licenseMgr.addListener(this);
  }
  /**
   * Called by the license manager when the license changes.
   */
  @Override
  public void licenseChanged(boolean requestReReg, List<License.Feature> expiredFeatures) {
    synchronized (confLock) {
      licenseConfigChanged = true;
    }
    LOG.info("UR: licenseChanged, req: " + requestReReg);
    handleConfigChange();
  }

  /**
   * When the license configuration is changed, this method updates the license flags.
   */
  public void handleConfigChange() {
    boolean licenseChanged = false;
    // The dirty mark is read and cleared in one locked step, so no notification is lost. A change
    // that lands after the clear sets the mark again and triggers another recompute.
    synchronized (confLock) {
      licenseChanged = licenseConfigChanged;
      licenseConfigChanged = false;
    }

    if (!licenseChanged) {
      return;
    }
    // The recompute runs outside confLock.
    licenseFlag = getLicenseForCGTable();
    LOG.info("UR: license config updated " + "licenseFlag: " + licenseFlag);
   }

  public long getLicenseFlags() {
    return licenseFlag;
  }
  /**
   * This method collects current features enabled and computes a bitMap.
   */
  public long getLicenseForCGTable() {
    License.LicenseInfo licenseInfo = licenseMgr.getAppliedLicense();
    long licenseFlags = 0;
    if (licenseInfo == null) {
      // With no applied license, the most recently expired one is used, so term and consumption
      // expiry bits can still be reported.
      licenseInfo = licenseMgr.getLatestExpiredLicense();
    }
    if (licenseInfo != null) {
      if ((licenseInfo.hasConsumptionLicensing() && licenseInfo.getConsumptionLicensing()) ||
          licenseMgr.isTermLicense(licenseInfo)) {
        // Each bit is 1 shifted by the enum's number and is added at most once per call, so +=
        // acts like bitwise OR as long as the enum numbers differ. This bit is set for a
        // consumption license, a term license, or both.
        licenseFlags += (1 << (Common.LicenseFlags.ANY_LICENSE_APPLIED.getNumber()));
      }
      if (licenseMgr.isTermLicense(licenseInfo)) {
        licenseFlags += (1 << (Common.LicenseFlags.TERM_LICENSE_APPLIED.getNumber()));
        if (licenseInfo.hasExpirationdate()) {
          // The expiration date is in seconds, so it is scaled to milliseconds before the
          // comparison with currentTimeMillis.
          long expiration_time = licenseInfo.getExpirationdate() * 1000L;
          if (System.currentTimeMillis() > expiration_time) {
            licenseFlags += (1 << (Common.LicenseFlags.TERM_LICENSE_EXPIRED.getNumber()));
          }
        }
      }
      if (licenseInfo.hasConsumptionLicensing() && licenseInfo.getConsumptionLicensing()) {
        licenseFlags += (1 << (Common.LicenseFlags.CONSUMPTION_LICENSE_APPLIED.getNumber()));
        if (licenseInfo.hasExpirationdate()) {
          long expiration_time = licenseInfo.getExpirationdate() * 1000L;
          if (System.currentTimeMillis() > expiration_time) {
            licenseFlags += (1 << (Common.LicenseFlags.CONSUMPTION_LICENSE_EXPIRED.getNumber()));
          }
        }
        if (licenseMgr.readyToActivate(licenseInfo)) {
          licenseFlags += (1 << (Common.LicenseFlags.CONSUMPTION_LICENSE_ACTIVE.getNumber()));
        }
        // This bit is set for every consumption license, whether or not readyToActivate succeeded.
        licenseFlags += (1 << (Common.LicenseFlags.CONSUMPTION_LICENSE_ACTIVATION_KEY_ACTIVE.getNumber()));
      }
      LOG.info("getLicenseForCGTable licenseFlags: " + licenseFlags);
    }
    // Returns 0 when there is neither an applied nor an expired license.
    return licenseFlags;
  }
}

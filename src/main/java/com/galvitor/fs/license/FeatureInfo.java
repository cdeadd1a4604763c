/*
 * Flattens one license capability, plus the license it belongs to, into the values needed to judge
 * it: expiry and grace period in milliseconds, the enforcement mode, and a node limit for NFS,
 * MAXNODES or POSIX-client features. Limits are parsed from the capability's feature data, where
 * unlimited or unparsable text gives -1. isValid, isAboutToExpire and hasMoreNodesThan then
 * compare these values against a current time or against another FeatureInfo for the same feature.
 */
package com.galvitor.fs.license;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.proto.License;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeatureInfo {
    private static final String Unlimited = "unlimited";
    private static final Logger LOG = LogManager.getLogger(FeatureInfo.class);
    private final License.Feature feature;
    private final License.Capability capability;
    private final String hash;
    private final long expiry;
    private final long gracePeriod;
    private final License.Enforcement enforcement;
    /**
     * Defaults to -1. Only a MAXNODES capability sets it, and sets it to 0 when there is no
     * max-nodes data.
     */
    private int maxNodes = -1;
    private int maxNfsNodes = 0;
    private int maxClientNodes = 0;
    private License.LicenseInfo lInfo;

    /**
     * Create a FeatureInfo object, analogous to a Capability proto stripped of
     * some of its extraneous baggage.
     */
    public FeatureInfo(License.Capability c, License.LicenseInfo lInfo) {
        this.capability = c;
        hash = lInfo.getHash();
        feature = c.getFeature();
        // An expiration date of 0 yields expiry 0, which isExpired and isAboutToExpire treat as
        // never expiring.
        expiry = lInfo.getExpirationdate() * 1000L;// we store as seconds but
                                                   // expect milliseconds
        gracePeriod = lInfo.getGracePeriod() * 1000L;// we store as seconds but
                                                     // expect milliseconds

        enforcement = lInfo.getEnforcement();
        // Only one limit is parsed, chosen by feature; the other two keep their field defaults. A
        // missing value gives 0, unlike unlimited or unparsable text, which gives -1.
        if (feature.getNumber() == License.Feature.NFS.getNumber()) {
            if (capability.hasFeatureData()
                    && capability.getFeatureData().hasMaxNfsNodes()) {
                this.maxNfsNodes = getInt(capability.getFeatureData()
                        .getMaxNfsNodes(), -1/* unlimited */);
            } else {
                this.maxNfsNodes = 0;
            }
        } else if (feature.getNumber() == License.Feature.MAXNODES.getNumber()) {
            if (capability.hasFeatureData()
                    && capability.getFeatureData().hasMaxNodes()) {
                this.maxNodes = getInt(
                        capability.getFeatureData().getMaxNodes(), -1/* unlimited */);
            } else {
                this.maxNodes = 0;
            }
        } else if (isPosixFeature(feature) && capability.hasFeature()
                && capability.getFeatureData().hasMaxNfsClientNodes()) {
            this.maxClientNodes = getInt(capability.getFeatureData()
                    .getMaxNfsClientNodes(), -1/* unlimited */);
        }
        this.lInfo = lInfo;
    }

    public static boolean isPosixFeature(License.Feature feature) {
        return feature.getNumber() == License.Feature.NFS_CLIENT.getNumber()
                || feature.getNumber() == License.Feature.NFS_CLIENT_BASE.getNumber()
                || feature.getNumber() == License.Feature.POSIX_CLIENT.getNumber()
                || feature.getNumber() == License.Feature.POSIX_CLIENT_BASE.getNumber()
                || feature.getNumber() == License.Feature.POSIX_CLIENT_GOLD.getNumber()
                || feature.getNumber() == License.Feature.POSIX_CLIENT_PLATINUM
                        .getNumber();
    }

    public License.LicenseInfo getLicenseInfo() {
        return lInfo;
    }

    /**
     * Unlimited, in any case, maps to -1 whatever def is, and other non-integer text gives def.
     * For example, getInt("ten", -1) returns -1 and getInt("10", -1) returns 10.
     */
    public static int getInt(String n, int def) {
        int m;
        if (n.equalsIgnoreCase(Unlimited)) {
            m = -1;
        } else {
            try {
                m = Integer.parseInt(n);
            } catch (NumberFormatException e) {
                m = def;
            }
        }
        return m;
    }

    License.Feature getFeature() {
        return feature;
    }

    License.Capability getCapability() {
        return capability;
    }

    public boolean isValid(long now) {
        //
        // check expiration logic. There are 2 enforcement options.
        // with soft enforcement the feature stays valid even if the license is
        // expired.
        // with hard enforcement an expired feature stays valid only within
        // the grace period, if one is set.
        //
        // enforcement and grace period are taken from the license this
        // feature belongs to.
        //
        boolean valid = !isExpired(now);

        // Example: expiry is 1,000,000 ms, now is 1,500,000 and enforcement is hard with a 600,000
        // ms grace period. Now minus grace is 900,000, below expiry, so the feature is still
        // valid; with a grace period of 0 it would be invalid.
        if (!valid) {
            if (enforcement.getNumber() == License.Enforcement.SOFT.getNumber()) {
                valid = true;
            } else {
                if (gracePeriod > 0) {
                    valid = !isExpired(now - gracePeriod);
                }
            }
        }

        return valid;
    }

    public long getExpirationDate() {
        return expiry;
    }

    /**
     * Only an expiry strictly before now counts as expired; an expiry equal to now is still valid.
     */
    private boolean isExpired(long now) {
        if (expiry > 0 && expiry < now) {
            return true;
        }
        return false;
    }

    public boolean isAboutToExpire(long now) {
        CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
        // Sets the notification window in days, defaulting to 30; non-numeric text makes
        // Long.valueOf throw NumberFormatException.
        String daysToExpire = conf.getProperty("mapr.license.exipry.notificationdays", "30");
        // The multiplication is done in long arithmetic, so 30 days comes to 2,592,000,000 ms
        // without overflowing, a value too large for an int.
        long msToExpire = Long.valueOf(daysToExpire) * 24 * 60 * 60 * 1000; // convert to millisec
        // True when expiry falls inside the window starting now. It is also true when the license
        // has already expired, since now plus the window then exceeds expiry as well.
        if (expiry > 0 && (now + msToExpire) > expiry) {
            return true;
        }
        return false;
    }

    public int getMaxNfsNodes() {
        return maxNfsNodes;
    }

    public int getMaxDataNodes() {
        return maxNodes;
    }

    public int getMaxClientNfsNodes() {
        return maxClientNodes;
    }

    public final String getHash() {
        return hash;
    }

    public License.Enforcement getEnforcement() {
        return enforcement;
    }

    /**
     * Different features never compare as more. Raw counts are compared, so -1 for unlimited
     * counts as fewer than any finite limit: 10 against 5 is true, and -1 against 5 is false.
     * Features outside the three limit kinds leave both counts at 0 and return false.
     */
    public boolean hasMoreNodesThan(FeatureInfo other) {
        if (this.feature.getNumber() != other.feature.getNumber()) {
            return false;
        }
        int thisNumNodes = 0;
        int otherNumNodes = 0;

        if (this.feature.getNumber() == License.Feature.NFS.getNumber()) {
            thisNumNodes = this.maxNfsNodes;
            otherNumNodes = other.getMaxNfsNodes();
        } else if (this.feature.getNumber() == License.Feature.MAXNODES.getNumber()) {
            thisNumNodes = this.maxNodes;
            otherNumNodes = other.getMaxDataNodes();
        } else if (isPosixFeature(this.feature)) {
            thisNumNodes = this.maxClientNodes;
            otherNumNodes = other.getMaxClientNfsNodes();
        }

        boolean more = thisNumNodes > otherNumNodes;
        return more;
    }
}

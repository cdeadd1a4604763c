/*
 * Validates licenses on EMR instances, where a license lacking this cluster's id may still pass if
 * its license type suits the product type reported by the instance controller. init must run
 * first, because it stores the controller URI in a static field that every later validation uses.
 * When the controller reports a product, the license type must be one allowed for that product, or
 * validation fails with a message appended to errMsg. Otherwise, or when the cluster id matches,
 * the parent's validation decides.
 */
package com.galvitor.fs.license;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.License;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmrLicenseValidatorImpl extends LicenseValidatorImpl {

    private static final Logger LOG = LogManager.getLogger(LicenseValidator.class);
    private static String amazonLicenseUri;
    private static final String DefaultAmazonLicenseUri = "http://localhost:8321/supportedProducts";

    @Override
    public void init(CLDBConfiguration conf) {
        super.init(conf);
        // The field is static, so the last init call sets the URI for all instances; the
        // amazon-emr.licenseuri property overrides the localhost default.
        amazonLicenseUri = conf.getProperty("amazon-emr.licenseuri", DefaultAmazonLicenseUri);
        if (LOG.isInfoEnabled()) {
            LOG.info("amazon-emr license uri: " + amazonLicenseUri);
        }
    }

    @Override
    public boolean validateLicense(License.LicenseInfo info, Table tableStore, String clusterIdStr,
            StringBuilder errMsg) {
        // Stays true unless the reported instance type accepts the license type.
        boolean compareClusterId = true;

        // a license without this cluster's id may still be valid for the EMR instance type
        if ((!info.hasClusterid()) || (!info.getClusterid().equals(LicenseManager.getInstance().getClusterID()))) {
            // Queried only when the cluster id is missing or differs, so licenses bound to this
            // cluster never trigger the HTTP call.
            String emrStr = EmrHandler.getEmrString(amazonLicenseUri);
            // null means no EMR product type was found; the license is then validated as usual
            if (emrStr != null) {
                // Allowed license types per product: m3 accepts Registered; m5 accepts Enterprise
                // or Demo; m5h accepts EnterpriseHbase or DemoHbase; m7 accepts Bolt or DemoBolt;
                // h7 accepts BoltNoMr or DemoBoltNoMr. License types are compared by enum number.
                if (emrStr.equalsIgnoreCase(EmrHandler.EMR_M3)) {
                    if (info.getLicType().getNumber() != License.LicenseType.Registered.getNumber()) {
                        // errMsg may be null, in which case only the boolean result reports the
                        // failure.
                        if (errMsg != null) {
                            errMsg.append("Invalid license for this instance");
                        }
                        return false;
                    }
                } else if (emrStr.equalsIgnoreCase(EmrHandler.EMR_M5)) {
                    if (info.getLicType().getNumber() != License.LicenseType.Enterprise.getNumber()
                            && info.getLicType().getNumber() != License.LicenseType.Demo.getNumber()) {
                        if (errMsg != null) {
                            errMsg.append("Invalid license for this instance");
                        }
                        return false;
                    }
                } else if (emrStr.equalsIgnoreCase(EmrHandler.EMR_M5H)) {
                    if (info.getLicType().getNumber() != License.LicenseType.EnterpriseHbase.getNumber()
                            && info.getLicType().getNumber() != License.LicenseType.DemoHbase.getNumber()) {
                        if (errMsg != null) {
                            errMsg.append("Invalid license for this instance");
                        }
                        return false;
                    }
                } else if (emrStr.equalsIgnoreCase(EmrHandler.EMR_M7)) {
                    if (info.getLicType().getNumber() != License.LicenseType.Bolt.getNumber()
                            && info.getLicType().getNumber() != License.LicenseType.DemoBolt.getNumber()) {
                        if (errMsg != null) {
                            errMsg.append("Invalid license for this instance");
                        }
                        return false;
                    }
                } else if (emrStr.equalsIgnoreCase(EmrHandler.EMR_H7)) {
                    if (info.getLicType().getNumber() != License.LicenseType.BoltNoMr.getNumber()
                            && info.getLicType().getNumber() != License.LicenseType.DemoBoltNoMr.getNumber()) {
                        if (errMsg != null) {
                            errMsg.append("Invalid license for this instance");
                        }
                        return false;
                    }
                } else {
                    if (errMsg != null) {
                        errMsg.append("Invalid instance type " + emrStr);
                    }
                    return false;
                }
                // Reached only when the license type fits the product; the parent is then called
                // with false instead of true as its cluster-id comparison flag.
                compareClusterId = false;
            }
        }
        return super.validateLicense(info, tableStore, clusterIdStr, errMsg, compareClusterId);
    }
}

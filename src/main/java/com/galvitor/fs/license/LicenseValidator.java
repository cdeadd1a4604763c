/*
 * Declares a contract for checking cluster license records: set up from configuration, asked to
 * validate a license or recheck it, and asked for a file to import.
 */
package com.galvitor.fs.license;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.License;

import java.io.File;

public interface LicenseValidator {

   public void init(CLDBConfiguration conf);

   /**
    * Gets the table store and cluster id string along with the license; the boolean result is the
    * verdict.
    */
   public boolean 
      validateLicense(License.LicenseInfo info, Table tableStore, String clusterIdStr,
                      StringBuilder errMsg);

   public boolean
      isStillApplicable(License.LicenseInfo info, StringBuilder errMsg);

   public File getLicenseToImport();

}

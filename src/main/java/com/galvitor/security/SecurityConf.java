/*
 * Works out the node's install directory and whether FIPS mode is on. A JVM system property beats
 * the conf/security.conf file under that directory.
 */
package com.galvitor.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Node-wide security settings. FIPS mode is on when -Dmapr.fips.enabled=true is given, or when
 * <install dir>/conf/security.conf says fips.enabled=true; off otherwise.
 */
public class SecurityConf {
  public static final String FIPS_PROPERTY = "mapr.fips.enabled";

  public static String getInstallDir() {
    String dir = System.getProperty("mapr.home.dir");
    if (dir == null) {
      dir = System.getenv("MAPR_HOME");
    }
    // Precedence is the mapr.home.dir property, then MAPR_HOME, then the fixed default.
    return dir == null ? "/opt/mapr" : dir;
  }

  public static boolean isFipsEnabled() {
    String v = System.getProperty(FIPS_PROPERTY);
    if (v == null) {
      Properties p = new Properties();
      try (InputStream in = new FileInputStream(getInstallDir() + "/conf/security.conf")) {
        p.load(in);
      } catch (IOException e) {
        // A missing or unreadable file means FIPS is off.
        return false;
      }
      v = p.getProperty("fips.enabled");
    }
    // A missing key parses as false, and trimming lets " true " count.
    return Boolean.parseBoolean(v == null ? null : v.trim());
  }
}

package com.galvitor.baseutils;

import java.io.File;

/**
 * JVM-wide settings the security code needs before its first login: the JAAS configuration
 * (<install dir>/conf/jaas.conf unless java.security.auth.login.config is already set) and
 * credentials taken from the login context rather than from the JVM's own subject. Settings
 * already given on the command line are kept.
 */
public class JVMProperties {
  private static boolean initialized = false;

  public static synchronized void init() {
    if (initialized) {
      return;
    }
    if (System.getProperty("java.security.auth.login.config") == null) {
      File jaas = new File(BaseUtilsHelper.getInstallDir(), "conf/jaas.conf");
      if (jaas.exists()) {
        System.setProperty("java.security.auth.login.config", jaas.getPath());
      }
    }
    if (System.getProperty("javax.security.auth.useSubjectCredsOnly") == null) {
      System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
    }
    initialized = true;
  }
}

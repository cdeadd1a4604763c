package com.galvitor.login;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.log4j.Logger;
import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;

/**
 * Checks a user name and password with this machine's PAM. The PAM service is the serviceName
 * option of the JAAS entry "jpamLogin" when one is configured, else "login".
 */
public class PasswordAuthentication {
  private static final Logger LOG = Logger.getLogger(PasswordAuthentication.class);
  static final String DEFAULT_SERVICE = "login";

  static String serviceName() {
    try {
      AppConfigurationEntry[] entries = Configuration.getConfiguration().getAppConfigurationEntry("jpamLogin");
      if (entries != null) {
        for (AppConfigurationEntry e : entries) {
          Object s = e.getOptions().get("serviceName");
          if (s != null) {
            return s.toString();
          }
        }
      }
    } catch (SecurityException e) {
      // no JAAS configuration
    }
    return DEFAULT_SERVICE;
  }

  public static boolean authenticate(String user, String password) {
    return authenticate(user, password, serviceName());
  }

  /** Checks the user name and password with the PAM service. */
  public static boolean authenticate(String user, String password, String service) {
    if (user == null || user.isEmpty() || password == null) {
      return false;
    }
    PAM pam = null;
    try {
      pam = new PAM(service);
      pam.authenticate(user, password);
      return true;
    } catch (PAMException e) {
      LOG.debug("PAM authentication failed for " + user + ": " + e.getMessage());
      return false;
    } finally {
      if (pam != null) {
        pam.dispose();
      }
    }
  }
}

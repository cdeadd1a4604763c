/*
 * Opens and holds two JMX connections, one to the cldbServer MBean and one to the mirrorServer
 * MBean, through a single lazily created instance. The constructor calls getMBeanConnection for
 * each name. That method builds a JMX service URL from the port and flags, adds credentials from a
 * password file unless local binding is used, and retries until connected or until 30 I/O failures
 * end the process. Credentials are cached in fields, so the second connection reuses what the
 * first one read.
 */
package com.galvitor.fs.cldb.counters.guts;

import com.galvitor.fs.cldb.counters.localjmx.CldbLocalJMX;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MBeanConnectionFactory {

  private static final Logger LOG = LogManager.getLogger(MBeanConnectionFactory.class);
  // initial retries for finding cldb jmx port.
  private final int maxInitialReties = 30;
  /**
   * With 30 attempts allowed, about 29 × 5 s = 145 s of waiting pass before the process exits.
   */
  private final int retrySleepInterval = 5000; // in milliseconds
  /**
   * Parsed into an ObjectName on every connection attempt.
   */
  private final String cldbMBeanName = "com.galvitor.cldb:service=CLDB,name=cldbServer";
  private final String mirrorMBeanName = "com.galvitor.cldb:service=CLDB,name=mirrorServer";
  /**
   * Cached after the first successful read so later attempts skip the file; both stay null when no
   * credentials are found.
   */
  private String uname;
  private String passwd;
  private MBeanConnection cldbMBeanConnection;
  private MBeanConnection mirrorMBeanConnection;
  /**
   * Set once by getInstance, which is synchronized so only one instance is created.
   */
  private static MBeanConnectionFactory instance = null;

  /**
   * Opens the cldb connection, then the mirror connection; each call blocks until connected or the
   * process exits.
   */
  private MBeanConnectionFactory(int jmxPort, boolean useLocalhost, boolean useLocalBinding) {
    cldbMBeanConnection = getMBeanConnection(cldbMBeanName, jmxPort, useLocalhost, useLocalBinding);
    mirrorMBeanConnection = getMBeanConnection(mirrorMBeanName, jmxPort, useLocalhost, useLocalBinding);
  }

  /**
   * Arguments only matter on the first call; later calls return the existing instance even with a
   * different port or flags.
   */
  public static synchronized MBeanConnectionFactory getInstance(int jmxPort, boolean useLocalhost, boolean useLocalBinding) {
    if (instance == null) {
      instance = new MBeanConnectionFactory(jmxPort, useLocalhost, useLocalBinding);
    }

    return instance;
  }

  // get username & password for mapr.
  private boolean readMaprCredentials() {
    // The password file is read from CLDB_HOME/conf/jmxremote.password. A null or empty CLDB_HOME
    // returns false, so the connection goes ahead without credentials.
    String home = System.getenv("CLDB_HOME");
    if (home == null) {
      LOG.error("CLDB_HOME is not set in environment variables. Failed to locate credentials files.");
      System.err.println("mapr home dir not set in environment.");
      return false;
    }
    if (home.length() == 0) {
      LOG.error("CLDB_HOME is not set in environment variables. Failed to locate credentials files.");
      System.err.println("mapr home path not set");
      return false;
    }

    final String passwdFile = home + "/conf/jmxremote.password";
    try (FileInputStream fstream = new FileInputStream(passwdFile);
        BufferedReader br = new BufferedReader(new InputStreamReader(fstream))) {
      String strLine;
      while ((strLine = br.readLine()) != null) {
        // Lines are split on single spaces. The first line whose first token is the expected user
        // name and that has a second token fills both fields. A line holding only the name is
        // skipped.
        final String[] pair = strLine.split(" ");
        if ("mapr".equals(pair[0]) && pair.length > 1) {
          uname = pair[0];
          passwd = pair[1];
          return true;
        }
      }

    } catch (final FileNotFoundException e) {
      // A missing file is treated as a server without security: false is returned and no
      // credentials are sent.
      LOG.error(passwdFile + " file do not exist, assuming cluster is non-secure.");
      System.err.println(passwdFile + " file do not exist, assuming cluster is non-secure.");
    } catch (final SecurityException e) {
      LOG.error("access denied on file " + passwdFile);
      System.err.println("access denied on file " + passwdFile);
    } catch (final IOException e) {
      LOG.error("IOException reading file " + passwdFile + e.getMessage());
      System.err.println("IOException reading file " + passwdFile + e.getMessage());
      e.printStackTrace(System.err);
    }

    return false;
  }

  /**
   * Asks CldbLocalJMX for the address registered under localJMXKey and returns null when none is
   * given. getMBeanConnection treats that null as a failed attempt.
   */
  private JMXServiceURL setupLocalJMXServiceUrl() throws Exception {
    final String localJMXKey = "com.galvitor.fs.cldb.CLDB";
    final CldbLocalJMX localJMX = new CldbLocalJMX(localJMXKey);
    final String rawUrl = localJMX.getLocalConnection();
    if (rawUrl != null) {
      return new JMXServiceURL(rawUrl);
    }

    return null;
  }

  /**
   * Loops until an MBeanServerConnection is obtained. -l gives a localhost RMI URL on jmxPort, -L
   * a local-attach URL, and otherwise an RMI URL with an empty host is used. Each IOException
   * counts toward maxInitialReties, and on the 30th the JVM exits with status 1. Every failed
   * attempt is followed by a sleep of retrySleepInterval.
   */
  private MBeanConnection getMBeanConnection(String mbeanName, int jmxPort, boolean useLocalhost, boolean localbinding) {
    int retryCount = 0;
    MBeanServerConnection mbsc = null;
    JMXServiceURL url = null;
    ObjectName objName = null;
    do {
      try {
        objName = new ObjectName(mbeanName);

        // Create an RMI connector client
        if (useLocalhost) {
          url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:"
              + jmxPort + "/jmxrmi");
        } else if ((localbinding)) {
          url = setupLocalJMXServiceUrl();
        } else {
          url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://:"
              + jmxPort + "/jmxrmi");
        }
        // A missing local URL is raised as IOException so it counts as a failed attempt and is
        // retried.
        if(url == null) {
          throw new IOException();
        }

        Map<String, String[]> env = null;
        // Credentials are sent only with RMI URLs; the local-binding path connects with a null
        // environment.
        if(!localbinding) {
          // Short-circuit: once uname is set, the file is not read again. If reading fails, env
          // stays null and the connect goes ahead without credentials.
          if ((uname != null) || readMaprCredentials()) {
            env = new HashMap<String, String[]>();
            String[] creds = {uname, passwd};
            env.put(JMXConnector.CREDENTIALS, creds);
          }
        }

        JMXConnector jmxc = JMXConnectorFactory.connect(url, env);
        mbsc = jmxc.getMBeanServerConnection();
      } catch (final IOException ioe) {
        retryCount++;
        // The 30th IOException ends the JVM instead of returning.
        if (retryCount >= maxInitialReties) {
          System.err.println("Could not connect to CLDB. exiting.");
          LOG.error("Could not connect to CLDB. exiting.");
          System.exit(1);
        }
        System.err.println("Could not connect to CLDB. will retry after 5 sec.");
        LOG.error("Could not connect to CLDB. will retry after 5 sec.");
      } catch (final SecurityException e) {
        LOG.error("SecurityException running cldbguts. " + e.getMessage(), e);
        System.err.println("SecurityException running cldbguts. " + e.getMessage());
      } catch (final Exception e) {
        LOG.error(e.getClass().getSimpleName() + " running cldbguts. " + e.getMessage(), e);
        System.err.println(e.getClass().getSimpleName() + " running cldbguts. " + e.getMessage());
      }

      // give cldb few seconds to come up.
      try {
        // Sleeps only after a failed attempt, giving the server time to come up.
        if (mbsc == null) {
          Thread.sleep(retrySleepInterval);
        }
      } catch (final InterruptedException ie) {
      }
    } while (mbsc == null);
    // The loop exits only once mbsc is set, so callers receive a connection.
    return (mbsc != null ? new MBeanConnection(objName, mbsc) : null);
  }

  /**
   * Prints the MBean name and connection to stdout on every call, then returns the cached
   * connection.
   */
  public MBeanConnection getCldbMBeanConnection() {
    System.out.println("Mbean connection "+ cldbMBeanConnection.getName() + " object " + cldbMBeanConnection.getConnection());
    return cldbMBeanConnection;
  }

  public MBeanConnection getMirrorMBeanConnection() {
    return mirrorMBeanConnection;
  }
}

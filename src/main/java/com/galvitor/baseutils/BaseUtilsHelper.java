package com.galvitor.baseutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Node facts shared by the services: the install directory, this node's host name and the URL
 * scheme of the cluster's web pages.
 */
public class BaseUtilsHelper {
  private static volatile String hostName = null;

  /** -Dmapr.home.dir, else MAPR_HOME, else the default install directory. */
  static String getInstallDir() {
    String dir = System.getProperty("mapr.home.dir");
    if (dir == null) {
      dir = System.getenv("MAPR_HOME");
    }
    return dir == null ? "/opt/mapr" : dir;
  }

  private static String firstLine(String path) {
    File f = new File(path);
    if (!f.canRead()) {
      return null;
    }
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      String line = r.readLine();
      return line == null ? null : line.trim();
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * The node's host name: the one set, else the first line of the hostname file
   * (MAPR_HOSTNAME_FILE, else <install dir>/hostname), else the name the resolver gives.
   */
  public static String getMapRHostName() {
    String name = hostName;
    if (name != null) {
      return name;
    }
    String file = System.getenv("MAPR_HOSTNAME_FILE");
    name = firstLine(file != null ? file : getInstallDir() + "/hostname");
    if (name == null || name.isEmpty()) {
      try {
        name = InetAddress.getLocalHost().getCanonicalHostName();
      } catch (IOException e) {
        name = "localhost";
      }
    }
    hostName = name;
    return name;
  }

  public static void setMapRHostName(String name) {
    hostName = name;
  }

  /**
   * "https://" when the cluster is secure (its line in conf/mapr-clusters.conf says
   * secure=true), else "http://".
   */
  public static String getUrlScheme() {
    String line = firstLine(getInstallDir() + "/conf/mapr-clusters.conf");
    if (line != null) {
      for (String word : line.split("\\s+")) {
        if (word.equalsIgnoreCase("secure=true")) {
          return "https://";
        }
      }
    }
    return "http://";
  }
}

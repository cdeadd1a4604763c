// Stand-in for the native security library's cluster settings: reads conf/mapr-clusters.conf.
package com.galvitor.security;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Cluster settings from <install dir>/conf/mapr-clusters.conf, one line per cluster:
 * "name [key=value ...] host:port ...". Security is on for a cluster whose line says
 * secure=true; off otherwise, and off when the file or the cluster's line is missing. The
 * first line is the cluster this node belongs to and answers for a null name.
 */
public class JNISecurity {
  public static final int DEFAULT_CLDB_HTTPS_PORT = 7443;

  private static String[] clusterLine(String cluster) {
    String path = SecurityConf.getInstallDir() + "/conf/mapr-clusters.conf";
    try (BufferedReader r = new BufferedReader(new FileReader(path))) {
      String line;
      boolean first = true;
      while ((line = r.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        String[] words = line.split("\\s+");
        if ((cluster == null && first) || words[0].equals(cluster)) {
          return words;
        }
        first = false;
      }
    } catch (IOException e) {
      return null;
    }
    return null;
  }

  private static String setting(String cluster, String key) {
    String[] words = clusterLine(cluster);
    if (words == null) {
      return null;
    }
    for (String w : words) {
      int eq = w.indexOf('=');
      if (eq > 0 && w.substring(0, eq).equalsIgnoreCase(key)) {
        return w.substring(eq + 1);
      }
    }
    return null;
  }

  public static boolean IsSecurityEnabled(String cluster) {
    return "true".equalsIgnoreCase(setting(cluster, "secure"));
  }

  /** The https port of the cluster's CLDB web server: its cldbHttpsPort= setting, else 7443. */
  public static int GetCldbHttpsPort(String cluster) {
    String v = setting(cluster, "cldbHttpsPort");
    if (v != null) {
      try {
        return Integer.parseInt(v.trim());
      } catch (NumberFormatException e) {
        // the default below
      }
    }
    return DEFAULT_CLDB_HTTPS_PORT;
  }

  /** The host:port words of the cluster's line: its CLDBs. */
  public static String[] GetCldbHosts(String cluster) {
    String[] words = clusterLine(cluster);
    if (words == null) {
      return new String[0];
    }
    java.util.List<String> hosts = new java.util.ArrayList<>();
    for (int i = 1; i < words.length; i++) {
      if (words[i].indexOf('=') < 0) {
        hosts.add(words[i]);
      }
    }
    return hosts.toArray(new String[0]);
  }
}

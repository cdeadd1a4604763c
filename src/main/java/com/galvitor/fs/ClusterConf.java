package com.galvitor.fs;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.jni.MapRConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The clusters this client knows, read from $MAPR_HOME/conf/mapr-clusters.conf (or the
 * mapr.home.dir property): one line per cluster, "name [key=value ...] host:port [host:port ...]",
 * the first line being the default cluster. Lines starting with # are skipped.
 */
public class ClusterConf implements MapRConstants {
  private static final Log LOG = LogFactory.getLog(ClusterConf.class);

  /** One cluster: its name and the addresses of its CLDB servers. */
  public static class ClusterEntry {
    private final String clusterName;
    private final List<String> addrs = new ArrayList<String>();

    ClusterEntry(String clusterName) {
      this.clusterName = clusterName;
    }

    public String getClusterName() {
      return clusterName;
    }

    /** The CLDB addresses as "host:port". */
    public List<String> getAddrs() {
      return addrs;
    }

    /**
     * Each CLDB address as a long: the IPv4 address in the upper 32 bits and the port in the lower
     * 16; a host that does not resolve is left out.
     */
    public long[] getIPs() {
      List<Long> ips = new ArrayList<Long>();
      List<String> snapshot;
      synchronized (addrs) {
        snapshot = new ArrayList<String>(addrs);
      }
      for (String a : snapshot) {
        int colon = a.lastIndexOf(IP_PORT_SEPARATOR);
        String host = colon < 0 ? a : a.substring(0, colon);
        int port = colon < 0 ? DefaultCLDBPort : Integer.parseInt(a.substring(colon + 1));
        try {
          byte[] b = InetAddress.getByName(host).getAddress();
          if (b.length != 4) continue;
          long ip = ((b[0] & 0xffL) << 24) | ((b[1] & 0xffL) << 16) | ((b[2] & 0xffL) << 8) | (b[3] & 0xffL);
          ips.add((ip << 32) | port);
        } catch (IOException e) {
          LOG.warn("Cannot resolve CLDB host " + host + " of cluster " + clusterName);
        }
      }
      long[] r = new long[ips.size()];
      for (int i = 0; i < r.length; i++) r[i] = ips.get(i);
      return r;
    }

    /** The CLDB addresses as socket addresses (host resolved, port as written or the default). */
    public List<CLDBRpcCommonUtils.SocketAddr> getSocketAddrsList() {
      List<CLDBRpcCommonUtils.SocketAddr> r = new ArrayList<CLDBRpcCommonUtils.SocketAddr>();
      for (long ipPort : getIPs()) {
        r.add(new CLDBRpcCommonUtils.SocketAddr((int) (ipPort >>> 32), (int) (ipPort & 0xffff)));
      }
      return r;
    }

    @Override
    public String toString() {
      return clusterName + " " + addrs;
    }
  }

  private final List<ClusterEntry> clusters = Collections.synchronizedList(new ArrayList<ClusterEntry>());

  public ClusterConf() {
    String home = System.getProperty(MAPR_PROPERTY_HOME);
    if (home == null) home = System.getenv(MAPR_ENV_VAR);
    if (home == null) home = MapRHomeDefault;
    File f = new File(home, ClusterConfDefault);
    if (!f.exists()) {
      return;
    }
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      String line;
      while ((line = r.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        String[] parts = line.split("\\s+");
        ClusterEntry e = new ClusterEntry(parts[0]);
        for (int i = 1; i < parts.length; i++) {
          if (!parts[i].contains("=")) e.addrs.add(parts[i]);
        }
        clusters.add(e);
      }
    } catch (IOException e) {
      LOG.error("Cannot read " + f + ": " + e);
    }
  }

  public List<ClusterEntry> getClusterList() {
    return clusters;
  }

  /** The entry of the named cluster, or null. */
  public ClusterEntry getClusterEntryByName(String name) {
    synchronized (clusters) {
      for (ClusterEntry e : clusters) {
        if (e.getClusterName().equals(name)) return e;
      }
    }
    return null;
  }

  /**
   * The cluster with a CLDB at addr:port; when none is listed, an entry for that address is added
   * under the name "addr:port".
   */
  public ClusterEntry getClusterEntryByAddr(String addr, int port) {
    String a = addr + IP_PORT_SEPARATOR + port;
    synchronized (clusters) {
      for (ClusterEntry e : clusters) {
        if (e.addrs.contains(a)) return e;
      }
      ClusterEntry e = new ClusterEntry(a);
      e.addrs.add(a);
      clusters.add(e);
      return e;
    }
  }

  /**
   * The cluster a URI names: by its authority (a cluster name or a CLDB host:port) or, without
   * one, the default (first) cluster. Throws when nothing fits.
   */
  public ClusterEntry getClusterByUri(URI uri) throws IOException {
    String auth = uri.getAuthority();
    if (auth == null || auth.isEmpty()) {
      synchronized (clusters) {
        if (!clusters.isEmpty()) return clusters.get(0);
      }
      throw new IOException("No cluster configured");
    }
    ClusterEntry e = getClusterEntryByName(auth);
    if (e != null) return e;
    int colon = auth.lastIndexOf(IP_PORT_SEPARATOR);
    if (colon > 0) {
      String host = auth.substring(0, colon);
      int port = Integer.parseInt(auth.substring(colon + 1));
      synchronized (clusters) {
        for (ClusterEntry c : clusters) {
          if (c.addrs.contains(auth)) return c;
        }
      }
      return getClusterEntryByAddr(host, port);
    }
    throw new IOException("Unknown cluster " + auth);
  }

  /**
   * The cluster of an absolute path: "/mapr/NAME/..." names it; otherwise the path's authority
   * decides, and a path without one (or with the default URI's) is in the default cluster.
   */
  public ClusterEntry getClusterByPath(URI path, URI defaultUri, String defaultCluster) {
    String p = path.getPath();
    if (p != null && p.startsWith(MapRClusterDirSlash)) {
      String rest = p.substring(MapRClusterDirSlash.length());
      int slash = rest.indexOf('/');
      String name = slash < 0 ? rest : rest.substring(0, slash);
      ClusterEntry e = getClusterEntryByName(name);
      if (e != null) return e;
    }
    String auth = path.getAuthority();
    if (auth != null && !auth.isEmpty()
        && (defaultUri == null || !auth.equals(defaultUri.getAuthority()))) {
      try {
        return getClusterByUri(path);
      } catch (IOException e) {
        return null;
      }
    }
    return getClusterEntryByName(defaultCluster);
  }

  /** Sets the CLDB addresses of a cluster, adding it when it is new. */
  public void updateClusterEntry(String name, String[] cldbLocations) {
    synchronized (clusters) {
      ClusterEntry e = getClusterEntryByName(name);
      if (e == null) {
        e = new ClusterEntry(name);
        clusters.add(e);
      }
      synchronized (e.addrs) {
        e.addrs.clear();
        Collections.addAll(e.addrs, cldbLocations);
      }
    }
  }
}

/*
 * Keeps one registry per process of clusters and their CLDB addresses, and routes protobuf
 * requests to them. The cluster list is read from the clusters file when the singleton is built
 * and again by initInstanceForCldb. Callers add and remove cluster group entries and external
 * servers at run time. A request is serialized once and tried at each IPv4 address of each CLDB in
 * turn, with one cached RPC binding per address, port and key type. The nested IpAddr, SocketAddr
 * and IpPort types convert addresses between strings, ints and protobuf messages.
 */
package com.galvitor.baseutils.cldbutils;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the CLDBs of the clusters this node knows (conf/mapr-clusters.conf under the install
 * directory, plus the cluster group and external servers the CLDB registers) and sends them
 * requests: each CLDB of the cluster in turn, until one answers and is not a slave.
 */
public class CLDBRpcCommonUtils {
  private static final Logger LOG = LogManager.getLogger(CLDBRpcCommonUtils.class);
  /**
   * The port used for a CLDB entry that names none, both in the clusters file and in cluster group
   * lists.
   */
  public static final int DEFAULT_CLDB_PORT = 7222;
  // Reply statuses of a CLDB that cannot serve the call (not connected to ZooKeeper, slave).
  private static final int STATUS_NOT_CONNECTED = 3, STATUS_SLAVE = 30;
  /**
   * Created on the first getInstance call under the class lock, then shared by every caller in the
   * process.
   */
  private static CLDBRpcCommonUtils instance;

  /**
   * Maps each cluster name to its CLDB entries, in file order; each readClustersConf rebuilds it
   * from scratch.
   */
  private final Map<String, List<IpPort>> clusterMap = new LinkedHashMap<>();
  /**
   * The name on the first non-comment line of the file; it stays null when no file was read or the
   * file has no cluster lines.
   */
  private String currentClusterName;
  private final Map<String, CLDBProto.ClusterGroupConf> clusterGroupConfs = new LinkedHashMap<>();
  private final Map<String, CLDBProto.ExternalServer> externalServers = new LinkedHashMap<>();
  /**
   * Holds one RPC binding handle per "address:port:keyType" key, created on first use by
   * sendRequestTo and never removed. It is a concurrent map because the send path takes no lock.
   */
  private final Map<String, Long> bindings = new ConcurrentHashMap<>();
  private volatile boolean partOfServer = false;
  /**
   * Computed once when the singleton is built, so interfaces added later are not seen.
   */
  private final boolean ipv6Supported = findIpv6();

  public static synchronized CLDBRpcCommonUtils getInstance() {
    if (instance == null) {
      instance = new CLDBRpcCommonUtils();
    }
    return instance;
  }

  private CLDBRpcCommonUtils() {
    try {
      Class.forName(Rpc.class.getName());   // Rpc's set-up gives the transport this process's credentials
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    // A missing or unreadable file does not stop construction: the maps stay empty and the current
    // cluster name stays null.
    readClustersConf();
  }

  /** For the CLDB: reads conf/mapr-clusters.conf again and marks these utils as part of a server. */
  public void initInstanceForCldb() {
    // Drops the clusters read at construction and reads the file again, so edits made since then
    // are picked up.
    readClustersConf();
    partOfServer = true;
  }

  /** Inside a server, calls without a key type present the server key. */
  public void setPartOfServer(boolean partOfServer) {
    this.partOfServer = partOfServer;
  }

  // Lines: "<cluster> [option=value ...] host[,host...][:port] ...". The first cluster is this one.
  private synchronized void readClustersConf() {
    // Uses the same order as the install directory elsewhere: the system property, then MAPR_HOME,
    // then the default path.
    String home = System.getProperty("mapr.home.dir", System.getenv("MAPR_HOME"));
    File f = new File(home == null ? "/opt/mapr" : home, "conf/mapr-clusters.conf");
    // Cleared before reading so that a failed read leaves no stale clusters behind.
    clusterMap.clear();
    currentClusterName = null;
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      for (String line; (line = r.readLine()) != null; ) {
        String[] words = line.trim().split("\\s+");
        // A blank line splits into a single empty word, so this check skips blank lines as well as
        // comments.
        if (words[0].isEmpty() || words[0].startsWith("#")) {
          continue;
        }
        List<IpPort> cldbs = new ArrayList<>();
        for (int i = 1; i < words.length; i++) {
          if (!words[i].contains("=")) {
            // A non-numeric port makes Integer.parseInt throw NumberFormatException, which the
            // IOException handler below does not catch.
            cldbs.add(IpPort.parse(words[i]));
          }
        }
        // A cluster named twice keeps its first position in the map but takes the later line's
        // CLDBs.
        clusterMap.put(words[0], cldbs);
        if (currentClusterName == null) {
          currentClusterName = words[0];
        }
      }
    } catch (IOException e) {
      LOG.error("Could not read {}: {}", f, e.toString());
    }
  }

  public synchronized String getCurrentClusterName() {
    return currentClusterName;
  }

  public synchronized boolean isValidClusterName(String clusterName) {
    // Cluster group members count as valid even when the clusters file does not list them.
    return clusterName != null && (clusterMap.containsKey(clusterName) || clusterGroupConfs.containsKey(clusterName));
  }

  /** The CLDBs of the cluster: from mapr-clusters.conf, else from its cluster group entry; null if unknown. */
  public synchronized List<IpPort> lookupInClusterMaps(String clusterName) {
    List<IpPort> l = clusterMap.get(clusterName);
    // The group entry's CLDB string is parsed again, and its host names resolved again, on every
    // call.
    if (l == null && clusterGroupConfs.containsKey(clusterName)) {
      l = IpPort.parseList(clusterGroupConfs.get(clusterName).getCldbIps());
    }
    return l;
  }

  public List<IpPort> getDefaultClusterIpPort() {
    // Returns null when no cluster was read, because a null name matches neither map.
    return lookupInClusterMaps(getCurrentClusterName());
  }

  /** IPv6 is in use here: some interface has an IPv6 address and Java is not kept to IPv4. */
  public boolean isIpv6Supported() {
    return ipv6Supported;
  }

  private static boolean findIpv6() {
    // When this property is set to "true", IPv6 is reported as off without checking any interface.
    if (Boolean.getBoolean("java.net.preferIPv4Stack")) {
      return false;
    }
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress a : Collections.list(ni.getInetAddresses())) {
          // Any IPv6 address counts here, including loopback ::1 and link-local addresses.
          if (a instanceof Inet6Address) {
            return true;
          }
        }
      }
    } catch (IOException e) {
      LOG.warn("Could not list network interfaces: {}", e.toString());
    }
    return false;
  }

  // ---- cluster group ----

  public synchronized void addClusterGroupConf(CLDBProto.ClusterGroupConf conf) {
    // Keyed by cluster name, so a second entry for the same cluster replaces the first.
    clusterGroupConfs.put(conf.getClusterName(), conf);
  }

  public synchronized void removeClusterGroupConf(String clusterName) {
    clusterGroupConfs.remove(clusterName);
  }

  /** The cluster's group entry, or null. */
  public synchronized CLDBProto.ClusterGroupConf getClusterGroupConf(String clusterName) {
    return clusterGroupConfs.get(clusterName);
  }

  public synchronized List<CLDBProto.ClusterGroupConf> getClusterGroupConfs() {
    // Returns a copy, so callers can iterate over it without holding the instance lock.
    return new ArrayList<>(clusterGroupConfs.values());
  }

  public synchronized int getClusterGroupSize() {
    return clusterGroupConfs.size();
  }

  public synchronized void clearClusterGroupMap() {
    clusterGroupConfs.clear();
  }

  /** A cluster of this cluster group (global namespace). */
  public synchronized boolean isGnsMember(String clusterName) {
    return clusterGroupConfs.containsKey(clusterName);
  }

  /** The group's primary cluster, or null when none is flagged. */
  public synchronized String getPrimaryClusterName() {
    // When several entries are flagged, the first one in insertion order wins.
    for (CLDBProto.ClusterGroupConf c : clusterGroupConfs.values()) {
      if (c.getIsClusterGroupPrimary()) {
        return c.getClusterName();
      }
    }
    return null;
  }

  // ---- external servers (NFS, S3) ----

  private static String nameOf(CLDBProto.ExternalServer s) {
    // The NFS part's name takes precedence; otherwise the name comes from the S3 part.
    return s.hasExtNfs() ? s.getExtNfs().getName() : s.getExtS3().getName();
  }

  public synchronized void addExternalServer(CLDBProto.ExternalServer server) {
    externalServers.put(nameOf(server), server);
  }

  public synchronized void removeExternalServer(String name) {
    externalServers.remove(name);
  }

  public synchronized CLDBProto.ExternalServer getExternalServer(String name) {
    return externalServers.get(name);
  }

  public synchronized ArrayList<String> getExternalServerNames() {
    return new ArrayList<>(externalServers.keySet());
  }

  public synchronized List<CLDBProto.ExternalServer> getExternalServers() {
    return new ArrayList<>(externalServers.values());
  }

  public synchronized boolean isExternalServerMember(String name) {
    return externalServers.containsKey(name);
  }

  public synchronized boolean isNFSExternalServer(String name) {
    CLDBProto.ExternalServer s = externalServers.get(name);
    return s != null && s.hasExtNfs();
  }

  public synchronized boolean isS3ExternalServer(String name) {
    CLDBProto.ExternalServer s = externalServers.get(name);
    return s != null && s.hasExtS3();
  }

  /** Replaces the exports of a known NFS external server; false if there is no such server. */
  public synchronized boolean updateExternalNFSExports(CLDBProto.ExternalNfsServer nfs) {
    // Unknown names and S3 servers both return false and change nothing.
    if (!isNFSExternalServer(nfs.getName())) {
      return false;
    }
    CLDBProto.ExternalServer s = externalServers.get(nfs.getName());
    // Protobuf messages are immutable, so the stored server is rebuilt with the new NFS part and
    // put back under the same name.
    externalServers.put(nfs.getName(), s.toBuilder().setExtNfs(nfs).build());
    return true;
  }

  // ---- requests ----

  private Security.ServerKeyType defaultKey() {
    return partOfServer ? Security.ServerKeyType.ServerKey : null;
  }

  public byte[] sendRequest(int programId, int procId, MessageLite req, Class<?> respClass) throws Exception {
    // The shorter overloads default to the current cluster, defaultKey(), a timeout of 0 and port
    // 0, which keeps each entry's own port.
    return sendRequest(getCurrentClusterName(), programId, procId, req, respClass, defaultKey(), 0, 0);
  }

  public byte[] sendRequest(int programId, int procId, MessageLite req, Class<?> respClass, int port) throws Exception {
    return sendRequest(getCurrentClusterName(), programId, procId, req, respClass, defaultKey(), 0, port);
  }

  public byte[] sendRequest(String clusterName, int programId, int procId, MessageLite req, Class<?> respClass)
      throws Exception {
    return sendRequest(clusterName, programId, procId, req, respClass, defaultKey(), 0, 0);
  }

  public byte[] sendRequest(String clusterName, int programId, int procId, MessageLite req, Class<?> respClass,
      Security.ServerKeyType keyType) throws Exception {
    return sendRequest(clusterName, programId, procId, req, respClass, keyType, 0, 0);
  }

  public byte[] sendRequest(String clusterName, int programId, int procId, MessageLite req, Class<?> respClass,
      Security.ServerKeyType keyType, int timeoutSec) throws Exception {
    return sendRequest(clusterName, programId, procId, req, respClass, keyType, timeoutSec, 0);
  }

  /**
   * Sends the request to the cluster's CLDBs (on port, when it is not 0), each in turn; returns the
   * first reply of one that can serve it, the last reply when none can, or null when none answered.
   * A call a CLDB rejects ends in an exception.
   */
  public byte[] sendRequest(String clusterName, int programId, int procId, MessageLite req, Class<?> respClass,
      Security.ServerKeyType keyType, int timeoutSec, int port) throws Exception {
    List<IpPort> cldbs = lookupInClusterMaps(clusterName);
    if (cldbs == null) {
      // An unknown cluster is logged and answered with null, without trying any server.
      LOG.error("sendRequest: no CLDB known for cluster {}", clusterName);
      return null;
    }
    return sendRequestTo(cldbs, clusterName, programId, procId, req, respClass, keyType, timeoutSec, port);
  }

  /** A request to another cluster of the group, at the CLDBs its group entry lists. */
  public byte[] sendCGRequest(String clusterName, int programId, int procId, MessageLite req, Class<?> respClass,
      Security.ServerKeyType keyType, int timeoutSec) throws Exception {
    CLDBProto.ClusterGroupConf cg = getClusterGroupConf(clusterName);
    if (cg == null) {
      // A cluster that is not a group member falls back to sendRequest, which can then find it
      // only in the clusters file.
      return sendRequest(clusterName, programId, procId, req, respClass, keyType, timeoutSec, 0);
    }
    return sendRequestTo(IpPort.parseList(cg.getCldbIps()), clusterName, programId, procId, req, respClass, keyType,
        timeoutSec, 0);
  }

  public byte[] sendRequestTo(List<IpPort> servers, String clusterName, int programId, int procId, MessageLite req,
      Class<?> respClass, Security.ServerKeyType keyType, int timeoutSec, int port) throws Exception {
    // The request is serialized once and sent unchanged to each server tried; reply holds the last
    // answer received.
    byte[] data = req.toByteArray(), reply = null;
    for (IpPort ipPort : servers) {
      for (IpAddr addr : ipPort.getAddr()) {
        if (!addr.hasIpv4() || !addr.isValid()) {
          continue;   // the transport speaks IPv4
        }
        int p = port != 0 ? port : ipPort.getPort();
        String key = addr + ":" + p + ":" + (keyType == null ? -1 : keyType.getNumber());
        // ConcurrentHashMap.computeIfAbsent runs the factory at most once per key, so concurrent
        // callers share one binding.
        long binding = bindings.computeIfAbsent(key,
            k -> Rpc.createBindingFor(addr.toInt(), p, clusterName, keyType == null ? -1 : keyType.getNumber()));
        try {
          // The timeout is passed in milliseconds, so 5 seconds becomes 5000.
          reply = Rpc.sendRequest(binding, programId, procId, data, timeoutSec * 1000);
        } catch (RpcNative.RpcRejectedException e) {
          // A rejection ends the whole call at once; the remaining CLDBs are not tried.
          throw e;
        } catch (Exception e) {
          // Any other failure moves on to the next address; reply keeps the previous answer, if
          // there was one.
          LOG.debug("sendRequest: CLDB {}:{} of cluster {} did not answer: {}", addr, p, clusterName, e.toString());
          continue;
        }
        int status = status(reply, respClass);
        // Only slave (30) and not-connected (3) mean the next CLDB is tried; any other status,
        // errors included, is the answer. For example, a reply with status 2 is returned at once.
        if (status != STATUS_SLAVE && status != STATUS_NOT_CONNECTED) {
          return reply;
        }
      }
    }
    // Reached when no CLDB could serve the call: this is the last slave or not-connected reply, or
    // null if no server answered.
    return reply;
  }

  // The reply's status field, or 0 when the reply class has none or the reply does not parse.
  private static int status(byte[] reply, Class<?> respClass) {
    try {
      // Calls the static parseFrom(byte[]) and the getStatus() method that generated protobuf
      // classes provide, so any reply type works; a failure here yields status 0, which is
      // accepted.
      Object msg = respClass.getMethod("parseFrom", byte[].class).invoke(null, (Object) reply);
      return (Integer) respClass.getMethod("getStatus").invoke(msg);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return 0;
    }
  }

  // ---- addresses ----

  /** An IPv4 or IPv6 address; empty until set. */
  public static class IpAddr {
    /**
     * At most one of the two fields is set. The IPv4 address is stored big-endian, with the first
     * octet in the high byte.
     */
    private Integer ipv4;
    private byte[] ipv6;

    public IpAddr() {
    }

    /** An address literal or a host name; stays empty when the name does not resolve. */
    public IpAddr(String host) {
      try {
        // A literal is parsed without a lookup; a host name is resolved through the system
        // resolver here, at construction.
        copyFrom(InetAddress.getByName(host));
      } catch (IOException e) {
        LOG.warn("Could not resolve {}: {}", host, e.toString());
      }
    }

    private void copyFrom(InetAddress a) {
      if (a instanceof Inet4Address) {
        copyFrom(ByteBuffer.wrap(a.getAddress()).getInt());
      } else {
        ipv4 = null;
        ipv6 = a.getAddress();
      }
    }

    public void copyFrom(int ip) {
      ipv4 = ip;
      ipv6 = null;
    }

    public void copyFrom(IpAddr other) {
      // The IPv6 array is shared with other, not copied; this class never writes into it.
      ipv4 = other.ipv4;
      ipv6 = other.ipv6;
    }

    public void copyFrom(Security.IpAddrMsg msg) {
      if (msg.hasIpv4()) {
        copyFrom(msg.getIpv4());
      } else {
        ipv4 = null;
        ipv6 = msg.hasIpv6() ? msg.getIpv6().toByteArray() : null;
      }
    }

    public void copyFrom(Common.IPAddress addr) {
      // The int host field takes precedence over the IpAddrMsg field; with neither set, the
      // address is left empty.
      if (addr.hasHost()) {
        copyFrom(addr.getHost());
      } else if (addr.hasHostIpAddr()) {
        copyFrom(addr.getHostIpAddr());
      } else {
        ipv4 = null;
        ipv6 = null;
      }
    }

    /** The first address of the entry. */
    public void copyFrom(Common.IPPort ipPort) {
      // Only the first address is taken, with hosts checked before hostIpAddrs; if both are empty,
      // the address keeps its old value.
      if (ipPort.getHostsCount() > 0) {
        copyFrom(ipPort.getHosts(0));
      } else if (ipPort.getHostIpAddrsCount() > 0) {
        copyFrom(ipPort.getHostIpAddrs(0));
      }
    }

    public boolean hasIpv4() {
      return ipv4 != null;
    }

    public boolean hasIpv6() {
      return ipv6 != null;
    }

    public boolean isEmpty() {
      return ipv4 == null && ipv6 == null;
    }

    public boolean isValid() {
      // A zero IPv4 address, an IPv6 array whose length is not 16, and an empty address are all
      // invalid.
      return hasIpv4() ? ipv4 != 0 : ipv6 != null && ipv6.length == 16;
    }

    public int toInt() {
      return ipv4 == null ? 0 : ipv4;
    }

    public Security.IpAddrMsg toIpAddrMsg() {
      Security.IpAddrMsg.Builder b = Security.IpAddrMsg.newBuilder();
      if (ipv4 != null) {
        b.setIpv4(ipv4);
      } else if (ipv6 != null) {
        b.setIpv6(ByteString.copyFrom(ipv6));
      }
      return b.build();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof IpAddr && java.util.Objects.equals(ipv4, ((IpAddr) o).ipv4)
          && Arrays.equals(ipv6, ((IpAddr) o).ipv6);
    }

    @Override
    public int hashCode() {
      return ipv4 != null ? ipv4 : Arrays.hashCode(ipv6);
    }

    @Override
    public String toString() {
      if (ipv4 != null) {
        return (ipv4 >>> 24) + "." + ((ipv4 >> 16) & 0xff) + "." + ((ipv4 >> 8) & 0xff) + "." + (ipv4 & 0xff);
      }
      try {
        return ipv6 == null ? "" : InetAddress.getByAddress(ipv6).getHostAddress();
      } catch (IOException e) {
        return "";
      }
    }
  }

  /** An address and port. */
  public static class SocketAddr {
    private final IpAddr ip = new IpAddr();
    private int port;

    public SocketAddr() {
    }

    public SocketAddr(IpAddr ip, int port) {
      this.ip.copyFrom(ip);
      this.port = port;
    }

    public SocketAddr(int ip, int port) {
      this.ip.copyFrom(ip);
      this.port = port;
    }

    public SocketAddr(String host, int port) {
      this(new IpAddr(host), port);
    }

    public SocketAddr(Common.IPAddress addr) {
      copyFrom(addr);
    }

    public void copyFrom(Common.IPAddress addr) {
      ip.copyFrom(addr);
      port = addr.hasPort() ? addr.getPort() : 0;
    }

    public IpAddr getIpAddr() {
      return ip;
    }

    public int getPort() {
      return port;
    }

    public void setPort(int port) {
      this.port = port;
    }

    public boolean isPortValid() {
      return port > 0 && port <= 65535;
    }

    public Common.IPAddress toIPAddress() {
      Common.IPAddress.Builder b = Common.IPAddress.newBuilder();
      if (ip.hasIpv4()) {
        b.setHost(ip.toInt());
      } else if (ip.hasIpv6()) {
        b.setHostIpAddr(ip.toIpAddrMsg());
      }
      // A port out of range, such as 0, is left unset in the message.
      if (isPortValid()) {
        b.setPort(port);
      }
      return b.build();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof SocketAddr && ip.equals(((SocketAddr) o).ip) && port == ((SocketAddr) o).port;
    }

    @Override
    public int hashCode() {
      return ip.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
      // IPv6 addresses are bracketed so the port stays separate, as in "[::1]:7222".
      return (ip.hasIpv6() ? "[" + ip + "]" : ip.toString()) + ":" + port;
    }
  }

  /** The addresses of one server and its port. */
  public static class IpPort {
    private final List<IpAddr> addrs;
    private final int port;

    public IpPort(List<IpAddr> addrs, int port) {
      // The list is stored as given, not copied, and getAddr returns that same list.
      this.addrs = addrs;
      this.port = port;
    }

    // "host[,host...][:port]", IPv6 literals in brackets; the port defaults to the CLDB port.
    static IpPort parse(String word) {
      int colon = word.lastIndexOf(':');
      int port = DEFAULT_CLDB_PORT;
      // A colon counts as the port separator only when it comes after the last ']'.
      // "[fe80::1]:7223" gives port 7223, while "[fe80::1]" and "h1" give 7222. An unbracketed
      // "fe80::1" has its last group "1" read as the port.
      if (colon > word.lastIndexOf(']')) {
        port = Integer.parseInt(word.substring(colon + 1));
        word = word.substring(0, colon);
      }
      List<IpAddr> addrs = new ArrayList<>();
      for (String h : word.split(",")) {
        // Each name is resolved at parse time; a name that does not resolve stays empty and is
        // later skipped by sendRequestTo.
        addrs.add(new IpAddr(h.replace("[", "").replace("]", "")));
      }
      return new IpPort(addrs, port);
    }

    // Space-separated entries, as a cluster group entry lists its CLDBs.
    static List<IpPort> parseList(String s) {
      List<IpPort> l = new ArrayList<>();
      for (String w : s.trim().split("\\s+")) {
        if (!w.isEmpty()) {
          l.add(parse(w));
        }
      }
      return l;
    }

    public List<IpAddr> getAddr() {
      return addrs;
    }

    public int getPort() {
      return port;
    }

    public Common.IPPort toIPPort() {
      Common.IPPort.Builder b = Common.IPPort.newBuilder().setPort(port);
      for (IpAddr a : addrs) {
        if (a.hasIpv4()) {
          b.addHosts(a.toInt());
        } else if (a.hasIpv6()) {
          b.addHostIpAddrs(a.toIpAddrMsg());
        }
      }
      return b.build();
    }

    @Override
    public String toString() {
      return addrs + ":" + port;
    }
  }
}

/*
 * Keeps the coordinator's record of one NFS gateway, loopback NFS or POSIX client node: its
 * identity, physical interfaces, virtual IPs (VIPs), heartbeat timing and stats, and an
 * Active/Dead/FailOver state. The constructor builds the record from a register request and picks
 * the client type and heartbeat interval. Re-registration goes through markResponding, or through
 * setInterfaceInfo followed by resetCurrentVips. Each heartbeat passes through updateServerStats,
 * which feeds the alarm handle of the Server with the same hostname. VIP placement is two-phase:
 * isRecentlyFailedVip stages ReAssignInfo entries, setNewAssignments commits them into vIPs, and
 * VIPs that failed here are refused for 120 s. Several set/need method pairs act as one-shot flags
 * that the reading call clears, and getValueInData/getValueInFilter expose node columns to CLI
 * filtering by NodeInfo id or pluggable alarm id.
 */
package com.galvitor.fs.cldb.topology;

import static com.galvitor.fs.cldb.util.Util.longToIp;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.alarms.AlarmKey;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRegisterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.PosixClientInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VirtualIPInfo;
import com.galvitor.fs.cli.proto.CLIProto.Filter;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmMsg;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.Common.InterfaceInfo;
import com.galvitor.fs.proto.Common.PluggableAlarm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filterable supplies the per-column values and filter operands used by CLI listing, and Node
 * covers the overridden VIP bookkeeping, heartbeat interval, location and client type methods.
 */
public class NFSServer implements Filterable, Node {

  /**
   * Read once in the constructor from the holder; it supplies heartbeat thresholds, the POSIX
   * heartbeat interval and the mark-inactive timeout.
   */
  private CLDBConfiguration conf;

  /**
   * init and setInterfaceInfo set Active, markDead sets Dead and markFailOver sets FailOver;
   * getNodeState and the is* tests read it.
   */
  enum NFSServerState {
    Active, Dead, FailOver
  };

  /**
   * Service names that findRunningServices and findConfiguredServices append for loopback NFS and
   * for each POSIX client tier.
   */
  private String loopbackNfs = "loopbacknfs";
  private String posixClientBasic = "posix-client-basic";
  private String posixClientGold = "posix-client-container";
  private String posixClientPlatinum = "posix-client-platinum";
  public static final Logger LOG = LogManager.getLogger(NFSServer.class);
  /**
   * Volatile, so a state written by one thread through a mark method is seen by other threads
   * calling isActive, isDead or isFailOver without a lock.
   */
  private volatile NFSServerState state;
  private final Long serverId;
  /**
   * Physical interfaces are matched by MAC in isRecentlyFailedVip, by name prefix in findDevice
   * and by IP in hasThisPhysIP, and they fill the Ip and MacAddress columns.
   */
  private List<InterfaceInfo> devices; /* these are the physical
     devices that the server is associated with */
  private long lastHeartBeat = 0;
  /**
   * Seconds on the node's own clock, taken from the heartbeat's servertime; it stays 0 until a
   * second heartbeat after (re)initialisation arrives.
   */
  private long lastNodeReportedHeartBeat = 0;
  /**
   * Only ever 0 or 1: it marks whether the first heartbeat since init has been seen, and init
   * resets it so the first heartbeat after a restart is skipped again.
   */
  private short nHB = 0;
  /**
   * Holds the previous heartbeat's wall-clock time while alarms are evaluated; it catches up to
   * lastHeartBeat only after raiseAlarmsHeartbeat has run.
   */
  private long lastCldbNotedHeartBeat = 0;
  /**
   * Number of heartbeats in a row whose clock differs from ours by 20 s or more; one heartbeat
   * under 20 s resets it to 0.
   */
  private int consecutiveTimeSkews = 0;

  /* Varying attributes of a server that change on server restart */
  private String hostname;

  /**
   * Taken from the request's register-as-client flag; it ranks above an explicit client type but
   * below POSIX when the client type is chosen.
   */
  private boolean isLoopBackNfs;
  private boolean isPosixClient;
  /**
   * Non-null exactly when isPosixClient is true, since both are set together and isPosixClient is
   * never cleared; getPosixClientType reads it only under that flag in this class.
   */
  private CLDBProto.PosixClientInfo posixClientInfo;
  private long hbIntervalMillis;  // heartbeat interval; posix clients use the configured Posix-Client hb interval
  /**
   * Chosen by priority: POSIX_CLIENT_FUSE if a POSIX client, else LOOPBACK_NFS if loopback, else
   * the requested type, else NFS_V3.
   */
  private CLDBProto.ClientType clientType;

  private boolean isFips;

  /**
   * Cache for printable; the constructor sets it to null so the first printable call builds it.
   */
  private String logMsg;

  /**
   * Shared sentinel returned when a caller only asks whether a VIP could be hosted; it is never
   * staged in newvIps, so it does not assign anything.
   */
  private static ReAssignInfo dummyReAssignInfo = new ReAssignInfo(false);

  /* varying set of virtual ips assigned to the server */
  private Map<Long, InterfaceInfo> vIPs;
  /**
   * VIPs the host reported at re-registration, held here until resetCurrentVips swaps them into
   * vIPs; null means nothing is pending.
   */
  private List<InterfaceInfo> reRegvIPs;
  /**
   * IPv4 addresses first, then IPv6 ones when IPv6 is supported; getPort reads only the first
   * entry.
   */
  private List<IPAddress> serverIPs;
  /**
   * Assignments staged by createReAssignInfo and committed into vIPs by setNewAssignments.
   */
  private final List<ReAssignInfo> newvIps = new ArrayList<ReAssignInfo>();

  /**
   * 1000 * 120 = 120000 ms, so a failed VIP is refused on this node for two minutes after
   * addFailedvIps.
   */
  private final static int FailedVipTimeOut = 1000 * 120;
  // don't try to reassign a failed VIP possibly within that timeframe
  private final Map<VirtualIPInfo, Long> failedvIPs = new HashMap<VirtualIPInfo, Long>();
  /**
   * Null until the first updateServerStats; the disk, CPU, memory, RPC and network columns in
   * getValueInData read from it.
   */
  private CLDBProto.FileServerHeartbeatStats hbstats;
  private String location;
  /**
   * Derived from location by setLocation and never set on its own.
   */
  private String rack;

  /**
   * One-shot flag: setReRegister raises it and needsReRegistration reports and clears it.
   */
  private boolean reRegister = false;
  private String buildVersion;
  /**
   * Raised by markFsIdBad and cleared by clearFsIdBad or by init on (re)registration.
   */
  private boolean badFsId;
  /**
   * Both cache-refresh flags start true in the constructor and change only through their setters.
   */
  private boolean sendCidCacheRefreshSecs;
  private boolean sendVolCacheRefreshSecs;
  /**
   * groupVipsCount and totalVipsCount change through the set, inc and dec methods;
   * incTotalVipCount raises only the total.
   */
  private int groupVipsCount;
  private int totalVipsCount;
  /**
   * VIP IPs queued for this node; callers add, remove, read and reset it through the Node methods.
   */
  List<Long> toBeAssignedList;
  /**
   * One-shot flags raised by setUpdateHeartBeatInterval, setUpdateRdmaTransport and
   * markForCGUpdate, and cleared by the matching read method.
   */
  private boolean updateHeartBeatInterval;
  private boolean updateSupportRdmaTransport;
  private boolean isUpdateCGInfoPending;
  /**
   * Last sequence number stored by recordCGUpdateSeqNum; it is 0 until the first call.
   */
  private int cgUpdateSeqNum;

  /**
   * Takes id, hostname, devices, addresses, build version, FIPS flag and optional POSIX info from
   * the register request, and uses vips as the starting VIP set.
   */
  public NFSServer(FileServerRegisterRequest registerReq,
      List<InterfaceInfo> vips, String location) {
    conf = CLDBConfigurationHolder.getInstance();
    serverId = registerReq.getFileServerId();
    // This local shadows the field of the same name; it is copied into the field further down.
    boolean isLoopBackNfs = registerReq.getRegisterAsClient();
    String hname = registerReq.getHostname();
    List<InterfaceInfo> devs = registerReq.getDevicesList();
    List<IPAddress> ipList = new ArrayList<IPAddress>();
    ipList.addAll(registerReq.getServerAddressesList());
    // IPv6 addresses are appended after IPv4, so getPort and printable favour the IPv4 entries
    // whenever there are any.
    if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
      ipList.addAll(registerReq.getServerIPv6AddrsList());
    }
    String buildVersion = registerReq.getBuildVersion();
    CLDBProto.PosixClientInfo posixClientInfo = registerReq.hasPosixClientInfo() ? registerReq.getPosixClientInfo() : null;
    CLDBProto.ClientType clientType = registerReq.hasClientType() ? registerReq.getClientType() : null;
    // Start at 5000 ms, override with the configured POSIX seconds * 1000 for POSIX clients, then
    // use the request's value if it has one; e.g. 10 configured seconds give 10000 ms, and a
    // request value of 3000 then wins.
    hbIntervalMillis = 5000; // 5 seconds
    this.isLoopBackNfs = isLoopBackNfs;

    if (posixClientInfo != null) {
      isPosixClient = true;
      this.posixClientInfo = posixClientInfo;
      hbIntervalMillis = conf.getParamPosixClientHeartbeatSeconds() * 1000L;
    }

    // This runs after isPosixClient is set, so a heartbeat interval in a non-POSIX request is
    // ignored.
    if (registerReq.hasHeartBeatIntervalMilliSec() && isPosixClient) {
      //TODO : add more sanity check?
      hbIntervalMillis = registerReq.getHeartBeatIntervalMilliSec();
    }

    logMsg = null;
    serverIPs = ipList;
    // init stamps lastHeartBeat with the current time, so a freshly registered node does not at
    // once count as missing heartbeats.
    init(hname, devs, vips, registerReq.getIsFips());
    setLocation(location);
    this.buildVersion = buildVersion;
    sendCidCacheRefreshSecs = true;
    sendVolCacheRefreshSecs = true;
    toBeAssignedList = new ArrayList<Long>();
    updateHeartBeatInterval = false;
    updateSupportRdmaTransport = false;
    isUpdateCGInfoPending = false;

    // The type priority is repeated in reInitializePosixInfo; a change to one should be made to
    // both.
    if (isPosixClient) {
      this.clientType = CLDBProto.ClientType.POSIX_CLIENT_FUSE;
    } else {
      if (this.isLoopBackNfs) {
        this.clientType = CLDBProto.ClientType.LOOPBACK_NFS;
      } else {
        if (clientType != null) {
          this.clientType = clientType;
        } else {
          this.clientType = CLDBProto.ClientType.NFS_V3;
        }
      }
    }
  }

  /**
   * Shared by the constructor and markResponding: it replaces hostname, devices and the VIP map,
   * and resets all heartbeat bookkeeping, the fs-id flag and the state to Active; it leaves POSIX
   * and client-type fields alone.
   */
  private void init(String hname,
                    List<InterfaceInfo> devs,
                    List<InterfaceInfo> vips,
                    boolean isFips) {
    hostname = hname;
    devices = devs;
    vIPs = createvIPs(vips);
    lastHeartBeat = System.currentTimeMillis();
    lastNodeReportedHeartBeat = 0;
    nHB = 0;
    lastCldbNotedHeartBeat = 0;
    consecutiveTimeSkews = 0;
    state = NFSServerState.Active;
    badFsId = false;
    this.isFips = isFips;
  }

  public void setHbIntervalMillis(long val) {
    hbIntervalMillis = val;
  }

  @Override
  public long getHbIntervalMillis() {
    return hbIntervalMillis;
  }

  /**
   * Resets the interval to the configured POSIX value, overriding any interval the request
   * supplied, and flags the change for sending.
   */
  public void setUpdateHeartBeatInterval() {
    hbIntervalMillis = conf.getParamPosixClientHeartbeatSeconds() * 1000L;
    updateHeartBeatInterval = true;
  }

  /**
   * Test-and-clear: it returns true once per setUpdateHeartBeatInterval, and false on later calls
   * until that is called again.
   */
  public boolean needUpdateHeartBeatInterval() {
    if (updateHeartBeatInterval) {
      updateHeartBeatInterval = false;
      return true;
    }
    return false;
  }

  public void markForCGUpdate() {
    LOG.info("NFS-Server {} marked for CG Update", hostname);
    isUpdateCGInfoPending = true;
  }

  /**
   * Test-and-clear like needUpdateHeartBeatInterval, so only the first caller after
   * markForCGUpdate sees true.
   */
  public boolean isCGUpdatePending() {
    if (isUpdateCGInfoPending) {
      LOG.info("NFS Server {} being updated with pending CG Update", hostname);
      isUpdateCGInfoPending = false;
      return true;
    }
    return false;
  }

  public void recordCGUpdateSeqNum(int seqNum) {
    LOG.info("NFS-Server {} recorded seqno={}", hostname, seqNum);
    cgUpdateSeqNum = seqNum;
  }

  public int getRecordedCGUpdateSeqNum() {
    LOG.debug("NFS-Server {} reported recorded seqno={}", hostname,
        cgUpdateSeqNum);
    return cgUpdateSeqNum;
  }

  public void setUpdateRdmaTransport() {
    updateSupportRdmaTransport = true;
  }

  /**
   * Test-and-clear: true once per setUpdateRdmaTransport.
   */
  public boolean needUpdateRdmaTransport() {
     if (updateSupportRdmaTransport) {
       updateSupportRdmaTransport = false;
       return true;
     }
     return false;
  }

  public boolean isBadFsId() {
    return badFsId;
  }

  public void markFsIdBad() {
    badFsId = true;
  }

  public void clearFsIdBad() {
    badFsId = false;
  }

  public String getBuildVersion() {
    return buildVersion;
  }

  /**
   * A null or empty version leaves the stored one as it is.
   */
  public void updateBuildVersion(String buildVersion) {
    if (buildVersion != null && !buildVersion.isEmpty()) {
      this.buildVersion = buildVersion;
    }
  }

  /**
   * Keyed by VIP IP as a long; the TreeMap keeps keys ascending, which sets the order of
   * getVirtualIps and toString, and a repeated IP keeps the last entry in the list.
   */
  private TreeMap<Long, InterfaceInfo> createvIPs (
      List<InterfaceInfo> vips) {
    TreeMap<Long, InterfaceInfo> v =
        new TreeMap<Long, InterfaceInfo>();
    for (InterfaceInfo i : vips) {
      v.put(i.getIp(), i);
    }
    return v;
  }
  /**
   * Re-registration path that keeps heartbeat counters: it does not touch vIPs but parks the
   * host's current VIPs in reRegvIPs until resetCurrentVips.
   */
  public void setInterfaceInfo(List<InterfaceInfo> devs,
      List<InterfaceInfo> currentVipsOnHost, List<IPAddress> ipList,
      FileServerRegisterRequest registerReq) {
    state = NFSServerState.Active;
    devices = devs;
    reRegvIPs = currentVipsOnHost;
    serverIPs = ipList;

    // For POSIX clients reInitializePosixInfo rebuilds serverIPs from the request, so it
    // overwrites the ipList set just above.
    if (registerReq.hasPosixClientInfo()) {
      reInitializePosixInfo(registerReq);
    }
  }

  /**
   * Recomputes loopback flag, addresses and client type from the request; isPosixClient can become
   * true here but never false, and hbIntervalMillis is not recomputed.
   */
  private void reInitializePosixInfo(FileServerRegisterRequest registerReq) {
    isLoopBackNfs = registerReq.getRegisterAsClient();
    PosixClientInfo posixClientInfo = registerReq.hasPosixClientInfo() ? registerReq.getPosixClientInfo() : null;
    CLDBProto.ClientType clientType = registerReq.hasClientType() ? registerReq.getClientType() : null;
    List<IPAddress> ipAddressList = new ArrayList<>();
    ipAddressList.addAll(registerReq.getServerAddressesList());
    if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
      ipAddressList.addAll(registerReq.getServerIPv6AddrsList());
    }
    serverIPs = ipAddressList;
    if (posixClientInfo != null) {
      isPosixClient = true;
      this.posixClientInfo = posixClientInfo;
    }

    if (isPosixClient) {
      this.clientType = CLDBProto.ClientType.POSIX_CLIENT_FUSE;
    } else {
      if (this.isLoopBackNfs) {
        this.clientType = CLDBProto.ClientType.LOOPBACK_NFS;
      } else {
        if (clientType != null) {
          this.clientType = clientType;
        } else {
          this.clientType = CLDBProto.ClientType.NFS_V3;
        }
      }
    }
  }

  /**
   * Returns null, changing nothing, when no re-registration VIPs are pending; otherwise it
   * installs them and returns the replaced map, clearing reRegvIPs so a second call returns null.
   */
  @Override
  public Map<Long, InterfaceInfo> resetCurrentVips() {
    Map<Long, InterfaceInfo> oldVips = null;
    if (reRegvIPs != null) {
      oldVips = vIPs;
      vIPs = createvIPs(reRegvIPs);
      reRegvIPs = null;
    }
    return oldVips;
  }
  /**
   * Boxed form of getServerId, returning the same final id.
   */
  public Long getServerID () { return serverId; }

  @Override
  public long getServerId() {
    return serverId;
  }

  /**
   * Only the first address is consulted; an empty list or a first address with no port gives 0.
   */
  public int getPort() {
    if (serverIPs.size() == 0) {
      return 0;
    }
    if (!serverIPs.get(0).hasPort()) {
      return 0;
    }
    return serverIPs.get(0).getPort();
  }

  public void markFailOver() {
    state = NFSServerState.FailOver;
  }

  /**
   * Besides setting Dead, this empties vIPs and the failed-VIP list, so afterwards the node hosts
   * no VIPs and refuses none on account of earlier failures.
   */
  public void markDead() {
    state = NFSServerState.Dead;
    removeAllvIps();
    clearFailedvIps();
  }

  @Override
  public void removeAllvIps() {
    vIPs.clear();
  }

  /**
   * Full re-initialisation for a node that registers again: heartbeat state, devices and VIPs are
   * replaced as in the constructor, and POSIX fields are refreshed when present.
   */
  public void markResponding(String hname, List<InterfaceInfo> devs,
      List<InterfaceInfo> vips,
      FileServerRegisterRequest registerReq) {
    init(hname, devs, vips, registerReq.getIsFips());
    if (registerReq.hasPosixClientInfo()) {
      reInitializePosixInfo(registerReq);
    }
  }

  @Override
  public boolean isActive() { return state == NFSServerState.Active; }

  @Override
  public boolean isDead() { return state == NFSServerState.Dead; }

  public boolean isFailOver() { return state == NFSServerState.FailOver; }

  /**
   * Maps each state to its enum name; the default case is reached by no current state.
   */
  public String getStateString() {
    String s;
    switch(state) {
      case Active:
        s = "Active";
        break;
      case Dead:
        s = "Dead";
        break;
      case FailOver:
        s = "FailOver";
        break;
      default:
        s = "None";
    }
    return s;
  }

  public void setReRegister() {
    reRegister = true;
  }

  /**
   * Test-and-clear: true once per setReRegister.
   */
  public boolean needsReRegistration() {
    if (reRegister) {
      reRegister = false;
      return true;
    }
    return false;
  }

  public void setSendCidCacheRefreshSecs(boolean val) {
    sendCidCacheRefreshSecs = val;
  }

  public boolean getSendCidCacheRefreshSecs() {
    return sendCidCacheRefreshSecs;
  }

  public void setSendVolCacheRefreshSecs(boolean val) {
    sendVolCacheRefreshSecs = val;
  }

  public boolean getSendVolCacheRefreshSecs() {
    return sendVolCacheRefreshSecs;
  }

  /**
   * Whole seconds, truncated: 12900 ms since the last heartbeat gives 12.
   */
  public int getTimeSinceLastHeartbeat() {
    return (int)((System.currentTimeMillis() -
        lastHeartBeat)/1000);
  }

  /**
   * A lastHeartBeat of 0 means no heartbeat time is known, so the age is measured from when this
   * coordinator became master.
   */
  public int lastHeartBeatSinceCLDBFailover() {
    if (lastHeartBeat == 0) {
      long masterSince = CLDBServerHolder.getInstance().getBecomeMasterTime();
      return (int)((System.currentTimeMillis() - masterSince) / 1000);
    }
    return getTimeSinceLastHeartbeat();
  }

  /**
   * True when the heartbeat age exceeds interval times the failure count (the POSIX count for
   * POSIX clients); with 5000 ms and a count of 3, 16000 ms elapsed is invalid and 15000 ms is
   * not.
   */
  public boolean lastHeartBeatInvalid() {
    long hbTimeMillis = lastHeartBeat;
    if (lastHeartBeat == 0) {
      hbTimeMillis = CLDBServerHolder.getInstance().getBecomeMasterTime();
    }
    long now = System.currentTimeMillis();
    // A clock that moved backwards gives a negative age, which is treated as not yet invalid.
    if (now < hbTimeMillis) {
      return false;
    }

    long elapsedTime = (now - hbTimeMillis);
    int failureThreshold = isPosixClient() ? conf.getPosixClientFailureHeartbeatCount() : conf.getVipFailureHeartbeatThreshold();
    if (elapsedTime > hbIntervalMillis * (failureThreshold)) {
      return true;
    }
    return false;
  }

  /**
   * Each VIP in the batch gets the same deadline, now plus 120 s, and leaves vIPs; failing the
   * same VirtualIPInfo again overwrites its deadline.
   */
  @Override
  public void addFailedvIps(List<VirtualIPInfo> fvIPs) {
    Long timeout = System.currentTimeMillis() + FailedVipTimeOut;
    for (VirtualIPInfo v : fvIPs) {
      failedvIPs.put(v, timeout);
      vIPs.remove(v.getVIpInfo().getIp());
    }
  }

  @Override
  public void clearFailedvIps() {
    failedvIPs.clear();
  }

  /**
   * Order matters: stamp the time, sanitize the stats, update the skew counter, raise alarms using
   * the previous noted and node-reported times, and only then store the stats and move those times
   * forward.
   */
  public void updateServerStats(CLDBProto.FileServerHeartbeatStats hs) {
    lastHeartBeat = System.currentTimeMillis();
    hs = Topology.sanitizeHbStats(hs, null, this);
    if (hs.hasServertime()) {
      // Compares our seconds with the node's; e.g. 1000 s here and 1025 s there differ by 25,
      // which counts as a skew, while 10 resets the counter; a heartbeat with no servertime leaves
      // it as it is.
      int diff = (int) Math.abs(lastHeartBeat / 1000 - hs.getServertime().getSec());
      if (diff >= 20) {
        consecutiveTimeSkews++;
      } else {
        consecutiveTimeSkews = 0;
      }
    }
    Server s = Topology.getInstance().getServer(hostname);

    // Heartbeat alarms are raised only for plain NFS servers whose hostname maps to a known
    // Server; loopback and POSIX clients skip them.
    if (!isLoopBackNfs && !isPosixClient && s != null) {
      s.getAlarmHandle().raiseAlarmsHeartbeat(
          getPort(),
          true,
          hs,
          lastHeartBeat,
          lastNodeReportedHeartBeat,
          lastCldbNotedHeartBeat,
          consecutiveTimeSkews,
          true);
    }
    hbstats = hs;
    lastCldbNotedHeartBeat = lastHeartBeat;
    // The node-reported time is recorded from the second heartbeat on; the first one after init
    // only moves nHB from 0 to 1.
    if (nHB > 0) {
      if (hbstats.hasServertime()) {
        lastNodeReportedHeartBeat = hbstats.getServertime().getSec();
      }
    } else { // never trust the first HB - perhaps fs was restarted
      // TODO: give fileserver a chance to report more than one heartbeat
      // after being restarted
      nHB++;
    }
  }

  public CLDBProto.FileServerHeartbeatStats getHbStats() {
    return hbstats;
  }

  /**
   * Returns a new TreeSet, so callers can iterate it while vIPs changes, and changes to the set do
   * not reach vIPs.
   */
  @Override
  public Set<Long> getVirtualIps() {
    return new TreeSet<Long>(vIPs.keySet());
  }

  @Override
  public InterfaceInfo removeAssignedvIP(Long vIP) {
    return vIPs.remove(vIP);
  }

  @Override
  public String getHostname() {
    return hostname;
  }

  public boolean getIsFips() { return isFips; }
  protected void setHostName(String hname) {
    hostname = hname;
  }

  @Override
  public boolean isVipAssigned(Long vip) {
    // A null key returns false here rather than reaching the map.
    if (vip == null) {
      return false;
    }
    return vIPs.containsKey(vip);
  }

  public List<IPAddress> getIPAddressList() {
    return serverIPs;
  }

  /**
   * Commits every staged assignment into vIPs and empties the staging list; if one IP was staged
   * twice, the later entry wins.
   */
  @Override
  public void setNewAssignments() {
    for (ReAssignInfo r : newvIps) {
      vIPs.put(r.vIpInfo.getIp(), r.vIpInfo);
    }
    newvIps.clear();
  }

  /**
   * Returns null when the VIP failed here within its window or no device matches; otherwise it
   * returns the sentinel when returnAssignInfo is false, or a new ReAssignInfo staged in newvIps
   * when it is true.
   */
  @Override
  public ReAssignInfo isRecentlyFailedVip(VirtualIPInfo v, boolean returnAssignInfo) {
    long time = System.currentTimeMillis();
    // Goes through an explicit iterator so that expired entries (now past their deadline) can be
    // removed during the scan; e.g. an entry failed at t is dropped from t + 120001 ms on.
    for (Iterator<VirtualIPInfo> fItr = failedvIPs.keySet().iterator(); fItr.hasNext();) {
      VirtualIPInfo fv = fItr.next();
      if (time > failedvIPs.get(fv)) {
        fItr.remove();
        continue;
      }
      long failedvIp = fv.getVIpInfo().getIp();
      long invIp = v.getVIpInfo().getIp();
      // VIPs are matched by IP only, so a different VirtualIPInfo for the same IP is still
      // refused.
      if (failedvIp == invIp) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Skipping vIP={}, failed before on: {}", Util.longToIp(failedvIp), this);
        }
        return null;
      }
    }

    ReAssignInfo assignedTo = null;
    List<InterfaceInfo> supportedOn = v.getDevInfoList();

    // Virtual Ip assignment is not specific to one device since no
    // device is specified in the request.
    // In this case return the 1st device of this server
    if (supportedOn.size() == 0) {
      if (!returnAssignInfo) {
        return dummyReAssignInfo;
      }
      assignedTo = createReAssignInfo(v, devices.get(0));
      return assignedTo;
    }
    // MAC addresses are compared case-insensitively. The first matching device takes the vIP.
    for (InterfaceInfo sDev: supportedOn) {
      String suppMacAddr = sDev.getMacaddress();
      for (InterfaceInfo dev: devices) {
        if (suppMacAddr.equalsIgnoreCase(dev.getMacaddress())) {
          if (!returnAssignInfo) {
            return dummyReAssignInfo;
          }
          assignedTo = createReAssignInfo(v, dev);
          break;
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Could not assign the vip {} to device {} supported addrs is {}",
                Util.longToIp(v.getVIpInfo().getIp()), dev.getMacaddress(), suppMacAddr);
          }
        }
      }
      // Breaks the outer loop too, so the preference follows the order of the VIP's device list:
      // its first entry with any matching local MAC wins.
      if (assignedTo != null) {
        break;
      }
    }
    return assignedTo;
  }

  /**
   * Staging has a side effect: the VIP lands in vIPs only at the next setNewAssignments.
   */
  private ReAssignInfo createReAssignInfo(VirtualIPInfo v, InterfaceInfo dev) {
    ReAssignInfo r = new ReAssignInfo(v.getVIpInfo(), dev);
    newvIps.add(r);
    return r;
  }

  /**
   * Finds the physical device whose name followed by ':' occurs in the VIP's device name; e.g. a
   * VIP on "eth0:1" matches "eth0", and "eth1" does not match "eth10:2". It expects vIP to be in
   * vIPs and returns null if no device matches.
   */
  @Override
  public InterfaceInfo findDevice(Long vIP) {
    InterfaceInfo iInfo = null;
    InterfaceInfo vInfo = vIPs.get(vIP);
    String vDeviceName = vInfo.getDevicename();
    for (InterfaceInfo d : devices) {
      String devname = d.getDevicename();
      devname += ":";
      if (vDeviceName.contains(devname)) {
        iInfo = d;
        break;
      }
    }
    return iInfo;
  }

  @Override
  public List<InterfaceInfo> getDevices() { return devices; }

  /**
   * Compares by IP only: the sizes must match and every IP in mList must be a key of vIPs; device
   * names and other fields are ignored.
   */
  public boolean hasSamevIPsAsBefore(List<InterfaceInfo> mList) {
    if (mList.size() != vIPs.size()) {
      return false;
    }
    for (InterfaceInfo n : mList) {
      if (!vIPs.containsKey(n.getIp())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Despite the parameter name, this looks for a physical device whose IP equals the value.
   */
  @Override
  public InterfaceInfo hasThisPhysIP(long vIP) {
    for (InterfaceInfo i : devices) {
      if (i.getIp() == vIP)
        return i;
    }
    return null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("host=").append(getHostname());
    sb.append(",vips=");
    for (Long vIP : this.getVirtualIps()) {
      sb.append(longToIp(vIP));
      sb.append(",");
    }
    sb.append(",macs=");
    for (InterfaceInfo i : devices) {
      sb.append(i.getMacaddress());
      sb.append(",");
    }
    return sb.toString();
  }

  /**
   * The checks run in a fixed order and the first match wins: no-heartbeat alarm, heartbeat older
   * than the mark-inactive timeout, Dead state, full-disk or memory alarm, heartbeat older than 60
   * s, service-down or pluggable alarm, any other alarm, and otherwise HEALTHY.
   */
  public CLDBProto.NodeState getNodeState() {

    Server s = CLDBServerHolder.getInstance().getTopologyHandle()
        .getServer(hostname);

    PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();

    NodeAlarms alarm;
    // With no Server for this hostname there is no alarm handle, so only the heartbeat-age and
    // Dead checks can lead to a non-healthy state.
    if (s != null) {
      alarm = s.getAlarmHandle();
    } else {
      alarm = null;
    }
    if (alarm != null
        && alarm.getAlarmState(
            AlarmId.NODE_ALARM_NO_HEARTBEAT, null)) {
      return CLDBProto.NodeState.CRITICAL_NO_HEARTBEAT;
    }

    int timeout = conf.cldbFSMarkInactiveSec();
    if (getTimeSinceLastHeartbeat() > timeout) {
      return CLDBProto.NodeState.CRITICAL_NO_HEARTBEAT;
    }

    if (state == NFSServerState.Dead) {
      return CLDBProto.NodeState.CRITICAL_NFS_DEAD;
    }

    if (alarm != null) {
      if (alarm
          .getAlarmState(AlarmId.NODE_ALARM_OPT_MAPR_FULL, null)) {
        return CLDBProto.NodeState.CRITICAL_OPT_MAPR_FULL;
      }

      if (alarm
          .getAlarmState(AlarmId.NODE_ALARM_HIGH_MFS_MEMORY, null)) {
        return CLDBProto.NodeState.CRITICAL_HIGH_MFS_MEMORY;
      }
    }

    // With a mark-inactive timeout of 90 s, 75 s without a heartbeat gives
    // DRAINING_MISSING_HEARTBEAT and 95 s gives the critical state above.
    if (getTimeSinceLastHeartbeat() > 60) {
      return CLDBProto.NodeState.DRAINING_MISSING_HEARTBEAT;
    }

    if (alarm != null) {
      if (alarm
          .getAlarmState(
              AlarmId.NODE_ALARM_SERVICE_CLDB_DOWN, null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_FILESERVER_DOWN, null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_JT_DOWN, null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_TT_DOWN, null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_HBMASTER_DOWN, null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_HBREGION_DOWN, null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_NFS_DOWN, null)
          || alarm
              .getAlarmState(AlarmId.NODE_ALARM_SERVICE_NFS4_DOWN, null)
          || alarm
              .getAlarmState(AlarmId.NODE_ALARM_SERVICE_WEBSERVER_DOWN,
                  null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_HUE_DOWN, null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_HTTPFS_DOWN, null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_BEESWAX_DOWN, null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_HIVEMETA_DOWN, null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_HS2_DOWN, null)
          || alarm
              .getAlarmState(
                  AlarmId.NODE_ALARM_SERVICE_OOZIE_DOWN, null)
          || alarm
              .getAlarmState(AlarmId.NODE_ALARM_SERVICE_HOSTSTATS_DOWN,
                  null)) {
        return CLDBProto.NodeState.DRAINING_SERVICES_DOWN;
      }

      // Each pluggable node alarm is keyed with this server's uniquifier before its state is
      // looked up.
      java.util.Collection<PluggableAlarm> nodeAlarms = pluggableAlarms.getNodeAlarms();
      for (PluggableAlarm pluggableAlarm: nodeAlarms) {
        if (alarm.getAlarmState(new AlarmKey(pluggableAlarm, alarm.getUniquifier()), null)) {
          return CLDBProto.NodeState.DRAINING_SERVICES_DOWN;
        }
      }

      // Any remaining raised alarm still marks the node as draining.
      if (alarm
          .getAlarmCount() != 0) {
        return CLDBProto.NodeState.DRAINING_ALARMS_RAISED;
      }
    }
    return CLDBProto.NodeState.HEALTHY;
  }

  /**
   * rack is location without its last path segment: "/dc1/rack7/host3" gives "/dc1/rack7",
   * "/host3" gives "", and a location not starting with '/' gives "/default-rack".
   */
  @Override
  public void setLocation(String location) {
    this.location = location;
    if (location.startsWith("/")) {
      rack = location.substring(0, location.lastIndexOf("/"));
    } else {
      rack = "/default-rack";
    }
  }

  @Override
  public String getLocation() {
    return location;
  }

  /**
   * Builds the key from the alarm id and the server's uniquifier, then defers to the AlarmKey
   * overload.
   */
  private Integer getAlarmState(AlarmId id) {
    NodeAlarms clusterAlarm = CLDBServerHolder.getInstance().getTopologyHandle().getServer(hostname).getAlarmHandle();
    return getAlarmState(new AlarmKey(id, clusterAlarm.getUniquifier()));
  }

  /**
   * Returns 1 for a raised alarm and 0 for cleared, for an alarm with no recorded state, or for an
   * unknown alarm; both overloads look up the Server by hostname.
   */
  private Integer getAlarmState(AlarmKey key){
    NodeAlarms serverAlarm = CLDBServerHolder.getInstance()
        .getTopologyHandle().getServer(hostname).getAlarmHandle();
    AlarmMsg.Builder builder = serverAlarm.fetchAlarm(key);
    if (builder != null && builder.hasAlarmState()) {
      return builder.getAlarmState() ? 1 : 0;
    }
    return 0;
  }

  /**
   * A known NodeInfo field id returns the column value; any other id is tried as a pluggable
   * alarm, and null is returned when neither applies.
   */
  @Override
  public Object getValueInData(Filter filter) {
    int field = filter.getFieldId();
    CLDBProto.NodeInfo info = getNodeInfo(field);
    if (info != null) {
      switch (info) {
        case Id:
          return serverId.longValue();
        case Hostname:
          return hostname;
        case RackPath:
          return getLocation();
        case SwitchPath:
          // The switch path is synthesised from the id, e.g. id 42 gives "/default-switch/42".
          return "/default-switch/" + Long.toString(serverId);
        case Status:
          return Server.formatNodeState(getNodeState());
        case Services:
          return findRunningServices();
        case ConfiguredServices:
          return findConfiguredServices();
        case FSHB:
          // Cast to long so it matches the int64 filter operand that getValueInFilter returns for
          // FSHB.
          return (long)getTimeSinceLastHeartbeat();
        case JTHB:
          return 2;
        case DiskTotal:
          // The columns from here on read hbstats, which is set only once a heartbeat has been
          // processed.
          return hbstats.getServerCapacitySizeMB();
        case DiskUsed:
          return hbstats.getServerUsedSizeMB();
        case DiskAvail:
          return hbstats.getServerAvailableSizeMB();
        case Rpc:
          return hbstats.getRpcCount();
        case RpcIn:
          return hbstats.getRpcInBytes();
        case RpcOut:
          return hbstats.getRpcOutBytes();
        case DiskCount:
          return hbstats.getDiskCount();
        case MapRDiskCount:
          return hbstats.getMaprdiskCount();
        case DiskReadOps:
          return hbstats.getDiskReadOps();
        case DiskReadKbytes:
          return hbstats.getDiskReadKBytes();
        case DiskWriteOps:
          return hbstats.getDiskWriteOps();
        case DiskWriteKbytes:
          return hbstats.getDiskWriteKBytes();
        case CpuCount:
          return hbstats.getCpuCount();
        case CpuUtil:
          // CPU use is taken as 100 minus the idle share: 85 idle gives 15.
          return 100L - hbstats.getCpuIdle();
        case CpuUptime:
          return hbstats.getCpuUptime();
        case MemTotal:
          return hbstats.getMemoryTotalMB();
        case MemUsed:
          return hbstats.getMemoryUsedMB();
        case TTMapSlotsTotal:
          return hbstats.getTtMapSlots();
        case TTMapSlotsOccupied:
          return hbstats.getTtMapUsed();
        case TTReduceSlotsTotal:
          return hbstats.getTtReduceSlots();
        case TTReduceSlotsOccupied:
          return hbstats.getTtReduceUsed();
        case NIO:
          return hbstats.getNio();
        case FailedDisks:
          return hbstats.getFaileddisks();
        case BytesReceived:
          return hbstats.getNetworkBytesRecd();
        case BytesSent:
          return hbstats.getNetworkBytesXmit();
        case LogLevelAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_DEBUG_LOGGING);
        case ServiceCLDBDownAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_SERVICE_CLDB_DOWN);
        case ServiceFileserverDownAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_SERVICE_FILESERVER_DOWN);
        case ServiceJTDownAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_SERVICE_JT_DOWN);
        case ServiceTTDownAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_SERVICE_TT_DOWN);
        case ServiceHBMasterDownAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_SERVICE_HBMASTER_DOWN);
        case ServiceHBRegionDownAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_SERVICE_HBREGION_DOWN);
        case ServiceNFSDownAlarm:
          return getAlarmState(AlarmId.NODE_ALARM_SERVICE_NFS_DOWN);
        case ServiceNFS4DownAlarm:
          return getAlarmState(AlarmId.NODE_ALARM_SERVICE_NFS4_DOWN);
        case ServiceWebserverDownAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_SERVICE_WEBSERVER_DOWN);
        case ServiceHoststatsDownAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_SERVICE_HOSTSTATS_DOWN);
        case DiskFailureAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_DISK_FAILURE);
        case VersionMismatchAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_VERSION_MISMATCH);
        case TimeSkewAlarm:
          return getAlarmState(AlarmId.NODE_ALARM_TIME_SKEW);
        case HbProcessingSlow:
          return getAlarmState(AlarmId.NODE_ALARM_HB_PROCESSING_SLOW);
        case NodeRootPartitionFull:
          return getAlarmState(AlarmId.NODE_ALARM_ROOT_PARTITION_FULL);
        case NodeOptMapRFull:
          return getAlarmState(AlarmId.NODE_ALARM_OPT_MAPR_FULL);
        case NodeCorePresent:
          return getAlarmState(AlarmId.NODE_ALARM_CORE_PRESENT);
        case NodeHighMfsMemory:
          return getAlarmState(AlarmId.NODE_ALARM_HIGH_MFS_MEMORY);
        case NodePamMisconfigured:
          return getAlarmState(AlarmId.NODE_ALARM_PAM_MISCONFIGURED);
        case NodeTTLocaldirFull:
          return getAlarmState(AlarmId.NODE_ALARM_TT_LOCALDIR_FULL);
        case NodeNoHeartbeat:
          return getAlarmState(AlarmId.NODE_ALARM_NO_HEARTBEAT);
        case NodeMetricsWriteProblemAlarm:
          return getAlarmState(AlarmId.NODE_ALARM_METRICS_WRITE_PROBLEM);
        case ServiceHueDownAlarm:
          return getAlarmState(AlarmId.NODE_ALARM_SERVICE_HUE_DOWN);
        case ServiceHttpfsDownAlarm:
          return getAlarmState(AlarmId.NODE_ALARM_SERVICE_HTTPFS_DOWN);
        case ServiceBeeswaxDownAlarm:
          return getAlarmState(AlarmId.NODE_ALARM_SERVICE_BEESWAX_DOWN);
        case ServiceHiveMetaDownAlarm:
          return getAlarmState(AlarmId.NODE_ALARM_SERVICE_HIVEMETA_DOWN);
        case ServiceHs2DownAlarm:
          return getAlarmState(AlarmId.NODE_ALARM_SERVICE_HS2_DOWN);
        case ServiceOozieDownAlarm:
          return getAlarmState(AlarmId.NODE_ALARM_SERVICE_OOZIE_DOWN);
        case IncorrectTopologyAlarm:
          return getAlarmState(
              AlarmId.NODE_ALARM_INCORRECT_TOPOLOGY_ALARM);
        case VirtualIp:
          Set<Long> vips = getVirtualIps();
          String[] vIpArr = new String[vips.size()];
          // The index i is declared here and reused by the Ip and MacAddress cases below.
          int i = 0;
          for (long vip : vips) {
            vIpArr[i++] = longToIp(vip);
          }
          return vIpArr;
        case Ip:
          String[] ips = new String[devices.size()];
          i = 0;
          for (InterfaceInfo ifInfo : devices) {
            ips[i++] = longToIp((ifInfo.getIp()));
          }
          return ips;
        case MacAddress:
          String[] macs = new String[devices.size()];
          i = 0;
          for (InterfaceInfo ifInfo : devices) {
            macs[i++] = ifInfo.getMacaddress();
          }
          return macs;
        case isFips:
          return getIsFips() ? 1 : 0;
        default:
          break;
      }
    } else {
      PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
      NodeAlarms serverAlarm = CLDBServerHolder.getInstance().getTopologyHandle().getServer(hostname).getAlarmHandle();
      AlarmKey alarmKey = pluggableAlarms.getAlarmKeyById(field, serverAlarm.getUniquifier());
      if (alarmKey != null) {
        return getAlarmState(alarmKey);
      }
    }
    return null;
  }

  /**
   * Gathers services listed in Topology.runningServices under each device's dotted IP and under
   * the hostname, keeping duplicates, then adds the loopback or POSIX tier name only when the node
   * is Active.
   */
  private String[] findRunningServices() {
    List<String> servicesStrings = new ArrayList<String>();
    // A null or empty map returns an empty array before the loopback or POSIX names can be added.
    if (Topology.runningServices == null
        || Topology.runningServices.isEmpty()) {
      return servicesStrings.toArray(new String[0]);
    }

    for (InterfaceInfo ifInfo :devices) {
      String ipA = longToIp(ifInfo.getIp());
      List<String> runningServices = Topology.runningServices.get(ipA);
      if (runningServices != null) {
        servicesStrings.addAll(runningServices);
      }
    }
    List<String> runningServices = Topology.runningServices.get(hostname);
    if (runningServices != null) {
      servicesStrings.addAll(runningServices);
    }
    if (isLoopBackNfs() && isActive()) {
      servicesStrings.add(loopbackNfs);
    }

    if (isPosixClient && isActive()) {
      switch (getPosixClientType()) {
      case BASIC:
        servicesStrings.add(posixClientBasic);
        break;
      case GOLD:
        servicesStrings.add(posixClientGold);
        break;
      case PLATINUM:
        servicesStrings.add(posixClientPlatinum);
        break;
      default:
        break;
      }
    }
    return servicesStrings.toArray(new String[0]);
  }

  /**
   * Same lookup as findRunningServices over configuredServices, except the loopback and POSIX
   * names are added whatever the state is.
   */
  private String[] findConfiguredServices() {
    List<String> servicesStrings = new ArrayList<String>();
    if (Topology.configuredServices == null
        || Topology.configuredServices.isEmpty()) {
      return servicesStrings.toArray(new String[0]);
    }

    for (InterfaceInfo ifInfo :devices) {
      String ipA = longToIp(ifInfo.getIp());
      List<String> configuredServices = Topology.configuredServices.get(ipA);
      if (configuredServices != null) {
        servicesStrings.addAll(configuredServices);
      }
    }
    List<String> configuredServices = Topology.configuredServices.get(hostname);
    if (configuredServices != null) {
      servicesStrings.addAll(configuredServices);
    }
    if (isLoopBackNfs()) {
      servicesStrings.add(loopbackNfs);
    }

    if (isPosixClient) {
      switch (getPosixClientType()) {
      case BASIC:
        servicesStrings.add(posixClientBasic);
        break;
      case GOLD:
        servicesStrings.add(posixClientGold);
        break;
      case PLATINUM:
        servicesStrings.add(posixClientPlatinum);
        break;
      default:
        break;
      }
    }
    return servicesStrings.toArray(new String[0]);
  }

  /**
   * Returns the filter operand in the type that getValueInData produces for the same column
   * (int64, string or int32), so the two values compare as equals; an unknown id that is not a
   * pluggable alarm gives null.
   */
  @Override
  public Object getValueInFilter(Filter filter) {
    CLDBProto.NodeInfo info =
        getNodeInfo(filter.getFieldId());
    if (info != null) {
      switch (info) {
        case Id:
        case DiskTotal:
        case DiskUsed:
        case DiskAvail:
        case Rpc:
        case RpcIn:
        case RpcOut:
        case DiskReadOps:
        case DiskReadKbytes:
        case DiskWriteOps:
        case DiskWriteKbytes:
        case CpuUtil:
        case CpuUptime:
        case BytesReceived:
        case BytesSent:
          return filter.getFieldVal().getValSignedInteger64();
        case Hostname:
        case RackPath:
        case SwitchPath:
        case Services:
        case ConfiguredServices:
        case VirtualIp:
        case Ip:
        case MacAddress:
          return filter.getFieldVal().getValString();
        case Status:
        case FSHB:
        case JTHB:
        case DiskCount:
        case MapRDiskCount:
        case CpuCount:
        case MemTotal:
        case MemUsed:
        case TTMapSlotsTotal:
        case TTMapSlotsOccupied:
        case TTReduceSlotsTotal:
        case TTReduceSlotsOccupied:
        case NIO:
        case FailedDisks:
        case LogLevelAlarm:
        case ServiceCLDBDownAlarm:
        case ServiceFileserverDownAlarm:
        case ServiceJTDownAlarm:
        case ServiceTTDownAlarm:
        case ServiceHBMasterDownAlarm:
        case ServiceHBRegionDownAlarm:
        case ServiceNFSDownAlarm:
        case ServiceNFS4DownAlarm:
        case ServiceWebserverDownAlarm:
        case ServiceHoststatsDownAlarm:
        case DiskFailureAlarm:
        case VersionMismatchAlarm:
        case TimeSkewAlarm:
        case HbProcessingSlow:
        case NodeRootPartitionFull:
        case NodeOptMapRFull:
        case NodeCorePresent:
        case NodeHighMfsMemory:
        case NodePamMisconfigured:
        case NodeTTLocaldirFull:
        case NodeNoHeartbeat:
        case NodeMetricsWriteProblemAlarm:
        case ServiceHueDownAlarm:
        case ServiceHttpfsDownAlarm:
        case ServiceBeeswaxDownAlarm:
        case ServiceHiveMetaDownAlarm:
        case ServiceHs2DownAlarm:
        case ServiceOozieDownAlarm:
        case IncorrectTopologyAlarm:
        case isFips:
          return filter.getFieldVal().getValSignedInteger32();
        default:
          break;
      }
    } else {
      PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
      Server server = CLDBServerHolder.getInstance().getTopologyHandle().getServer(hostname);
      // A hostname with no Server yields no alarm key, so the method returns null instead of
      // reading an alarm handle.
      NodeAlarms serverAlarm = server != null ? server.getAlarmHandle() : null;
      AlarmKey alarmKey = serverAlarm == null ? null : pluggableAlarms.getAlarmKeyById(filter.getFieldId(),
          serverAlarm.getUniquifier());
      if (alarmKey != null) {
        // pluggable alarm states are int32 values
        return filter.getFieldVal().getValSignedInteger32();
      }
    }
    return null;
  }

  @Override
  public boolean canHostVip(VirtualIPInfo vip) {
    // Asks isRecentlyFailedVip with returnAssignInfo false, so nothing is staged; any non-null
    // answer, the sentinel included, means the VIP can be hosted.
    if (isRecentlyFailedVip(vip, false) == null) {
      return false;
    }
    return true;
  }

  @Override
  public int getGroupVipsCount() {
    return groupVipsCount;
  }

  @Override
  public int getTotalVipsCount() {
    return totalVipsCount;
  }

  @Override
  public void setGroupVipsCount(int count) {
    groupVipsCount = count;
  }

  @Override
  public void setTotalVipsCount(int count) {
    totalVipsCount = count;
  }

  /**
   * Raises both counters; incTotalVipCount raises only the total.
   */
  @Override
  public void incVipCount() {
    groupVipsCount++;
    totalVipsCount++;
  }

  @Override
  public void decVipCount() {
    groupVipsCount--;
    totalVipsCount--;
  }

  @Override
  public void incTotalVipCount() {
    totalVipsCount++;
  }

  @Override
  public void addTotheTobeAssignedList(long vip) {
    toBeAssignedList.add(vip);
  }

  /**
   * A long argument cannot narrow to int, so it is boxed and remove(Object) drops the first equal
   * value, not an index.
   */
  @Override
  public void removeFromTobeAssignedList(long vip) {
    toBeAssignedList.remove(vip);
  }

  /**
   * Returns the live list, so changes by the caller show up in this node's queue.
   */
  @Override
  public List<Long> getToBeAssignedList() {
    return toBeAssignedList;
  }

  @Override
  public void resetToBeAssignedList() {
    toBeAssignedList.clear();
  }

  /**
   * Linear scan of the proto enum by wire number; it returns null for a number with no constant,
   * which callers treat as a possible pluggable alarm id.
   */
  private static CLDBProto.NodeInfo getNodeInfo(int nodeInfoId) {
    CLDBProto.NodeInfo ret = null;
    for (CLDBProto.NodeInfo info : CLDBProto.NodeInfo.values() ) {
      if (info.getNumber() == nodeInfoId) {
        ret = info;
        break;
      }
    }
    return ret;
  }

  public boolean isLoopBackNfs() {
    return isLoopBackNfs;
  }

  public boolean isPosixClient() {
    return isPosixClient;
  }

  public CLDBProto.PosixClientType getPosixClientType() {
    return posixClientInfo.getClientType();
  }

  public CLDBProto.PosixClientInfo getPosixClientInfo() {
    return posixClientInfo;
  }

  @Override
  public CLDBProto.ClientType getClientType() {
    return this.clientType;
  }

  /**
   * POSIX client send attributes currently come down to a heartbeat-interval reset and its
   * one-shot flag.
   */
  void initPosixClientSendAttributes() {
    setUpdateHeartBeatInterval();
  }

  /**
   * Formats one address from serverIPs and caches it on the first call, after which it is not
   * recomputed; a null address list returns the hostname and leaves the cache empty.
   */
  @Override
  public String printable() {
    if (logMsg == null) {
      if (getIPAddressList() == null) {
        return getHostname();
      }
      logMsg = Util.printOneIpAddress(getIPAddressList());
    }
    return logMsg;
  }
}

/*
 * Tracks one S3 server node as the CLDB sees it: its registration identity, heartbeat sequencing,
 * one-shot updates to piggyback on heartbeat responses, and virtual IP (vIP) placement.
 * Registration goes through canRegister, then initS3Server or setInterfaceInfo, and sets the state
 * to ACTIVE. Each heartbeat then passes through canProcessHB, getHbResp, setHbResp and
 * requestProcessed, which share the s_hbSync monitor over uniqifier, maxHbSeen, hbResp and
 * numRequestsInProg. Pending updates are boolean flags or sets that a setter raises and a need*
 * method reads and clears, so each update is sent once. vIPs live in a map keyed by IP; recent
 * failures carry an expiry time, and new assignments are staged by isRecentlyFailedVip before
 * setNewAssignments commits them.
 */
package com.galvitor.fs.cldb.topology;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.MemoryConstants;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldbs3server.S3ServerConfiguration;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3Server implements Filterable, Node {
  private static final Logger LOG = LogManager.getLogger(S3Server.class);

  private long s3ServerId;
  /**
   * Identifies the current registration instance; heartbeats carrying a different value are
   * rejected. It starts as a placeholder string, so it is non-null before any registration.
   */
  private String uniqifier;
  /**
   * Heartbeats accepted by canProcessHB and not yet closed by requestProcessed; while this is
   * nonzero, canRegister refuses a new uniqifier.
   */
  private int numRequestsInProg;

  private String hostname;
  private int port;
  private List<Common.IPAddress> serverIps;
  private List<Common.InterfaceInfo> devices;
  private String location;
  private boolean sendEnabledFeatures;

  private boolean dupS3Server;
  private Common.Server server;
  private boolean needsUpgrade;
  private boolean  reRegister;

  private long lastHeartBeat;
  /**
   * Highest heartbeat sequence number accepted; 0 means none since registration or the last
   * uniqifier change.
   */
  private long  maxHbSeen;
  private long hbIntervalMillis;
  /**
   * Monitor that guards uniqifier changes, maxHbSeen, hbResp and numRequestsInProg together.
   */
  private Object s_hbSync;
  /**
   * Kept as bytes so a retried heartbeat with the same number is answered by parsing the identical
   * response again.
   */
  private byte[] hbResp; // serialized hb response for maxHbSeen
  /**
   * Built once by printable() and reused afterwards, even if serverIps changes later.
   */
  private String printableStr;

  private String buildVersion;
  private String patchVersion;
  private long deadTime;  // time when server was deemed as dead

  /**
   * Currently assigned vIPs keyed by IP as a long; createvIPs builds it as a TreeMap, so the keys
   * are ordered.
   */
  private Map<Long, Common.InterfaceInfo> vIPs;
  /**
   * vIPs reported at re-registration, held until resetCurrentVips swaps them in and nulls this
   * field.
   */
  private List<Common.InterfaceInfo> reRegvIPs;
  private List<Common.IPAddress> serverIPs;
  /**
   * Assignments staged by createReAssignInfo; setNewAssignments moves them into vIPs and empties
   * this list.
   */
  private final List<ReAssignInfo> newvIps = new ArrayList<>();
  /**
   * Milliseconds (120 s) during which a vIP that failed here is not offered to this server again.
   */
  private static final int FailedVipTimeOut = 120 * 1000;
  /**
   * Maps each failed vIP to the wall-clock millisecond at which its exclusion expires.
   */
  private final Map<CLDBProto.VirtualIPInfo, Long> failedvIPs = new HashMap<>();
  /**
   * Shared non-null result that isRecentlyFailedVip returns when the caller only asks whether
   * placement is possible, so nothing is staged.
   */
  private static ReAssignInfo dummyReAssignInfo = new ReAssignInfo(false);

  private boolean  sendHBInterval; /* send the HB interval to the server */
  private boolean sendFcUids; /* tell server to update its fc uids */
  private boolean updateSupportRdmaTransport; // send FC which services RDMA apart from FC uids

  private boolean s3ForceAuditEnable;
  private boolean s3AuditRetentionPeriod;
  private boolean s3AuditVolumeAlarmingSize;

  private boolean isUpdateCGInfoPending;
  /**
   * Set by recordCGUpdateSeqNum and read back by getRecordedCGUpdateSeqNum; nothing in this class
   * compares it.
   */
  private int cgUpdateSeqNum;  // CG updates seq

  // Accounts for which we need to send audit information
  private Set<String> s3AuditAccounts = new HashSet<>();

  // Accounts that got deleted and need to be communicated to the S3Server node
  private Set<String> s3DeletedAcoounts = new HashSet<>();
  /**
   * Its write lock is taken around clearing the audit and deleted-account sets.
   */
  private ReadWriteLock s3Lock;
  private CLDBConfiguration conf;

  private int groupVipsCount;
  private int totalVipsCount;
  List<Long> toBeAssignedList;
  List<String> s3KeyStatusChangedList;

  /**
   * Ennumeration of various S3ServerState.
   * <p> S3Server can be any of below states :
   * {@link S3ServerState#ACTIVE}
   * {@link S3ServerState#INACTIVE}
   * {@link S3ServerState#MAINTENANCE}
   * {@link S3ServerState#FAILOVER}
   * {@link S3ServerState#DEAD}
   */
  private enum S3ServerState {
    ACTIVE,
    INACTIVE,
    MAINTENANCE,
    FAILOVER,
    DEAD
  }

  private SimpleDateFormat sdf;

  /**
   * Volatile, so isActive, isDead and similar checks see state changes made by other threads
   * without a lock.
   */
  private volatile S3ServerState state;

  /**
   * A new server starts INACTIVE with placeholder names and a 5000 ms heartbeat interval until
   * setSendHBInterval reads the configured value.
   */
  public S3Server(long id) {
    this.s3ServerId = id;
    this.s_hbSync  = new Object();
    this.serverIps = null;
    this.hostname = "s3server not registed";
    this.uniqifier = "s3server not registed";
    this.numRequestsInProg = 0;
    this.lastHeartBeat = 0;
    this.maxHbSeen  = 0;
    this.state = S3ServerState.INACTIVE;
    this.dupS3Server = false;
    this.sendHBInterval = false;
    this.conf = CLDBConfigurationHolder.getInstance();
    this.s3Lock = new ReentrantReadWriteLock();
    this.toBeAssignedList = new ArrayList<Long>();
    this.hbIntervalMillis = 5000;
    this.s3KeyStatusChangedList = new ArrayList<String>();
    this.isUpdateCGInfoPending = false;
  }

  public void initS3Server(CLDBProto.FileServerRegisterRequest req, List<Common.InterfaceInfo> vips) {
    final List<Common.IPAddress> ipAddressList = new ArrayList<>();

    // With IPv6 support, the IPv4 addresses come first, then the IPv6 ones; the port below comes
    // from whichever entry is first.
    if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
      ipAddressList.addAll(req.getServerAddressesList());
      ipAddressList.addAll(req.getServerIPv6AddrsList());
    } else {
      ipAddressList.addAll(req.getServerAddressesList());
    }

    this.serverIps = ipAddressList;
    this.hostname = req.getHostname();
    this.devices = req.getDevicesList();
    this.lastHeartBeat = System.currentTimeMillis();
    this.uniqifier = req.getMfsUniq();
    this.maxHbSeen = 0;
    this.needsUpgrade=false;
    this.reRegister = false;
    this.state = S3ServerState.ACTIVE;
    this.sendEnabledFeatures = true;
    // Port of the first address, or 0 when none are reported.
    this.port = serverIps.isEmpty() ? 0:serverIps.get(0).getPort();
    this.buildVersion = req.hasBuildVersion() ? req.getBuildVersion() : null ;
    this.patchVersion = req.hasPatchVersion() ? req.getPatchVersion() : null;
    // Formatter used by lastHeartbeat() to render the last heartbeat time.
    this.sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
    vIPs = createvIPs(vips);
    // Queues the heartbeat interval, FC uids and RDMA transport updates so the next heartbeat
    // responses carry them.
    setUpdatesToSend();
    LOG.info("S3Server register request:" + printable(true));
  }


  /**
   * Raising the heartbeat-interval flag also reloads hbIntervalMillis from configuration.
   */
  private void setUpdatesToSend() {
    setSendHBInterval(true);
    setSendFcUids(true);
    setUpdateSupportRdmaTransport(true);
  }


  /**
   * If two entries share an IP, the later one overwrites the earlier.
   */
  private TreeMap<Long, Common.InterfaceInfo>  createvIPs(List<Common.InterfaceInfo> vips) {
    TreeMap<Long, Common.InterfaceInfo> v = new TreeMap<>();
    for (Common.InterfaceInfo i : vips) {
      v.put(i.getIp(), i);
    }
    return v;
  }


  /**
   * Only when setInterfaceInfo has stashed a re-registration list does this install it and return
   * the previous map; otherwise it returns null and leaves vIPs unchanged. The stash is consumed,
   * so a second call returns null.
   */
  @Override
  public Map<Long, Common.InterfaceInfo> resetCurrentVips() {
    Map<Long, Common.InterfaceInfo> oldVips = null;
    // re Register request
    if (reRegvIPs != null) {
      oldVips = vIPs;
      vIPs = createvIPs(reRegvIPs);
      reRegvIPs = null;
    }
    return oldVips;
  }

  @Override
  public void removeAllvIps() {
    vIPs.clear();
  }

  public boolean isMarkedForUpgrade() {
    return needsUpgrade;
  }

  public void setForUpgrade() {
    this.needsUpgrade =true;
  }

  public long getS3ServerId() {
    return s3ServerId;
  }

  @Override
  public boolean isActive() {
    return (state == S3ServerState.ACTIVE);
  }

  public boolean isUnderMaintenance() {
    return (state == S3ServerState.MAINTENANCE);
  }

  public String printable(boolean verbose) {
    if (!verbose) {
      return printable();
    }
    StringBuilder   verboseStr = new StringBuilder();
    verboseStr.append("" + printable());
    verboseStr.append(", build version:"+buildVersion);
    verboseStr.append(", patch version:"+patchVersion);
    verboseStr.append(", hostname:"+hostname);
    verboseStr.append(", port:"+port);
    verboseStr.append(", last hb:"+ lastHeartBeat);
    verboseStr.append(", uniqifier:"+uniqifier);
    return verboseStr.toString();
  }

  public int getNumRequestsInProg() {
    return numRequestsInProg;
  }

  /**
   * A null uniq is refused. The same uniq is accepted without resetting anything. A different uniq
   * is taken only when no heartbeat is in progress, and then maxHbSeen and the cached response are
   * reset so sequence checks restart.
   */
  public boolean canRegister(String uniq) {
    if (uniq == null)
      return false;
    synchronized (s_hbSync) {
      if ((uniqifier != null) && uniqifier.equals(uniq))
        return true;
      if (numRequestsInProg != 0)
        return false;
      uniqifier = uniq;
      maxHbSeen =  0;
      hbResp = null;
    }
    return true;
  }

  /**
   * Raises the flag that testAndClearCGUpdatePending reads and clears, so the CG table goes out in
   * one heartbeat response.
   */
  public void HBRespSendCGTable() {
    LOG.info("CG table to sent as HB response to s3server:"+hostname);
    this.isUpdateCGInfoPending = true;
  }

  public boolean testAndClearCGUpdatePending() {
    if (this.isUpdateCGInfoPending) {
      LOG.info("CG table to sent as HB response to s3server:"+hostname);
      this.isUpdateCGInfoPending = false;
      return true;
    }
    return false;
  }

  public void recordCGUpdateSeqNum(int seqNum) {
    this.cgUpdateSeqNum = seqNum;
  }

  public int getRecordedCGUpdateSeqNum() {
    return this.cgUpdateSeqNum;
  }

  /**
   * Rejects stale heartbeats but accepts a number equal to maxHbSeen so retries proceed. Every
   * true result increments numRequestsInProg and must be balanced by requestProcessed. Example:
   * with maxHbSeen 7, hbNum 6 is refused while 7 and 8 are accepted.
   */
  public boolean canProcessHB(String uniq, int hbNum) {
    if (uniqifier == null)
      return false;
    synchronized (s_hbSync) {
      if (!uniqifier.equals(uniq))
        return false;
      if (hbNum < maxHbSeen)
        return false;
      numRequestsInProg++;
    }
    return true;
  }

  /**
   * Decrements only for the matching uniq and a positive count; a zero count logs a warning and
   * returns false.
   */
  public boolean requestProcessed(String uniq) {
    synchronized (s_hbSync) {
      if (!uniqifier.equals(uniq))
        return false;
      if (numRequestsInProg==0) {
        LOG.warn("no request in progress for s3server: {}, uniqifier:{}", printable(), uniqifier);
        return false;
      }
      numRequestsInProg--;
    }
    return true;

  }

  /**
   * A null result tells the caller to process the heartbeat; a non-null result is the response to
   * send instead.
   */
  public CLDBProto.FileServerHeartbeatResponse getHbResp(String uniq, long hbNum, long lastRespRecd) throws InvalidProtocolBufferException {
    long maxSeen = 0;
    synchronized (s_hbSync) {
      // First heartbeat since reset, or the server acknowledged the last response: record this
      // number, drop the cached bytes, and process it.
      if (maxHbSeen == 0 || maxHbSeen == lastRespRecd) {
        maxHbSeen = hbNum;
        hbResp = null;
        return null;
      }
      // Retransmission of the heartbeat being handled: replay the cached response, or ask for a
      // retry if processing has not stored one yet.
      if( maxHbSeen ==  hbNum) {
        if (hbResp == null) //same hb, but resp not set
          return MemoryConstants.s_retryHbReq; //asking server to retry
        return CLDBProto.FileServerHeartbeatResponse.parseFrom(hbResp);
      } else if (maxHbSeen >  hbNum) {
        return MemoryConstants.s_emptyHbResp;
      }
      // Newer heartbeat without an acknowledgement of the last response. Example: maxHbSeen 5,
      // lastRespRecd 4, hbNum 6 leads to a warning, maxHbSeen becomes 6, and null is returned so
      // it is still processed.
      maxSeen = maxHbSeen;
      maxHbSeen =  hbNum;
      hbResp = null;
    }
    LOG.warn("S3Server:{}, sent a heartbeat with seqNum:{}, uniq:{} while cldb state for this s3server is uniq:{}, maxSeen:{}", printable(), hbNum, uniq, uniqifier, maxSeen);
    return null;
  }

  /**
   * Caches the response only if hbNum is still the newest; if a newer heartbeat arrived meanwhile,
   * the response is discarded with a warning.
   */
  public void setHbResp(CLDBProto.FileServerHeartbeatResponse resp, int hbNum) {
    long maxSeen = 0;
    synchronized (s_hbSync) {
      if (maxHbSeen == hbNum ) {
        hbResp = resp.toByteArray();
        return;
      }
      maxSeen = maxHbSeen;
    }
    LOG.warn("some HB came in while processing HB from:{}, maxSeen:{}, curr uniq:{},this hb seqNum:{}", printable(), maxSeen, uniqifier, hbNum);
  }

  public String getUniq() {
    return uniqifier;
  }

  public void updateHbStats() {
    lastHeartBeat = System.currentTimeMillis();
  }

  public void setLastHeartBeat(long hbTime) {
    lastHeartBeat = hbTime;
  }

  public String lastHeartbeat() {
    return sdf.format(new Date(lastHeartBeat));
  }


  /**
   * Whole seconds, truncated, since the recorded heartbeat time.
   */
  private int getTimeSinceLastHeartbeat() {
    return (int) ((System.currentTimeMillis() - lastHeartBeat)/1000);
  }


  /*
   * when the lastHeartBeat is zero, count from
   * the time cldb became master.
   */
  private int lastHeartBeatSinceCLDBFailover() {

    // Zero means no heartbeat since registration, so elapsed time counts from when this CLDB
    // became master.
    if (lastHeartBeat == 0) {
      long masterSince = CLDBServerHolder.getInstance().getBecomeMasterTime();
      return (int )((System.currentTimeMillis() - masterSince)/1000);
    }
    return getTimeSinceLastHeartbeat();
  }

  /**
   * True once elapsed time exceeds interval times threshold; for example, a 5000 ms interval and a
   * threshold of 3 give true after more than 15000 ms.
   */
  public boolean lastHeartBeatInvalid() {

    long hbTimeMillis = lastHeartBeat;
    if(lastHeartBeat == 0){
      //when lastHeartBeat is 0, use
      //the time cldb took over as master
      hbTimeMillis = CLDBServerHolder.getInstance().getBecomeMasterTime();
    }

    long now = System.currentTimeMillis();
    //in case the clock went backwards
    if(now < hbTimeMillis){
      //we don't know when the last heartbeat was
      return false;
    }
    
    long elapsedTime = now - hbTimeMillis;
    int failureThreshold = conf.getVipFailureHeartbeatThreshold();
    
    if(elapsedTime > (hbIntervalMillis*failureThreshold)){
      return true;
    } else {
      return false;
    }
  }

  public void markIdDuplicate() {
    this.dupS3Server = true;
  }

  public boolean isDuplicateId() {
    return dupS3Server;
  }

  public String getHostName() {
    return hostname;
  }

  @Override
  public String getHostname() {
    return hostname;
  }

  public void setHostName(String name) {
    this.hostname = name;
  }

  @Override
  public List<Common.InterfaceInfo> getDevices() {
    return devices;
  }

  public List<Common.IPAddress> getIPAddressList() {
    return this.serverIps;
  }

  public boolean getSendEnabledFeatures() {
    return sendEnabledFeatures;
  }

  public void setSendEnabledFeatures(boolean val) {
    this.sendEnabledFeatures = val;
  }

  public long getMaxHBSeen() {
    return maxHbSeen;
  }

  @Override
  public boolean isDead() {
    return (state == S3ServerState.DEAD);
  }

  /**
   * Besides marking the server DEAD and stamping deadTime, this drops all assigned vIPs and
   * forgets recent failures.
   */
  public void setDead() {
    state = S3ServerState.DEAD;
    deadTime = System.currentTimeMillis();
    removeAllvIps();
    clearFailedvIps();
  }

  public void markFailOver() {
    state = S3ServerState.FAILOVER;
  }

  /* tell server to send heartbeats according the interval set at CLDB,
   * the interval is configured in seconds and kept in millisec
   */
  public void setSendHBInterval(boolean value) {
    // Reloaded from configuration on every call, even when value is false; for example, 10 seconds
    // becomes 10000 ms.
    hbIntervalMillis = conf.getParamS3ServerHeartbeatSeconds() * 1000L;
    sendHBInterval = value;
  }

  @Override
  public long getHbIntervalMillis() {
    return hbIntervalMillis;
  }

  /**
   * Read-and-clear: returns true once per set, so the interval is sent in a single response. The
   * need* methods below follow the same pattern.
   */
  public boolean needSendHBInterval() {
    if (sendHBInterval) {
      sendHBInterval = false;
      return true;
    }
    return false;
  }

  /* tell server to send FC UIDs */
  public void setSendFcUids(boolean value) {
    sendFcUids = value;
 }

  public boolean needSendFcUids() {
    if (sendFcUids) {
      sendFcUids = false;
      return true;
    }
    return false;
  }

  public void setUpdateSupportRdmaTransport(boolean value) {
    updateSupportRdmaTransport = value;
  }

  public boolean needsUpdateSupportRdmaTransport() {
    if (updateSupportRdmaTransport) {
      updateSupportRdmaTransport = false;
      return true;
    }
    return false;
  }

  public void setS3ForceAuditEnable(boolean value) {
    s3ForceAuditEnable = value;
  }

  public boolean needsS3ForceAuditEnable() {
    if (s3ForceAuditEnable) {
      s3ForceAuditEnable = false;
      return true;
    }
    return false;
  }

  public void setS3AuditRetentionPeriod(boolean value) {
    s3AuditRetentionPeriod = value;
  }

  public boolean needsS3AuditRetentionPeriod() {
    if (s3AuditRetentionPeriod) {
      s3AuditRetentionPeriod = false;
      return true;
    }
    return false;
  }

  public void setS3AuditVolumeAlarmingSize(boolean value) {
    s3AuditVolumeAlarmingSize = value;
  }

  public boolean needsS3AuditVolumeAlarmingSize() {
    if (s3AuditVolumeAlarmingSize) {
      s3AuditVolumeAlarmingSize = false;
      return true;
    }
    return false;
  }

  // set S3 account name to audit
  public void setS3AccountAudit(String accountName, boolean isDeleteReq) {
    // Delete requests and audit requests go into separate sets, and each account name is held
    // once.
    if (isDeleteReq) {
      if (!s3DeletedAcoounts.contains(accountName))
        s3DeletedAcoounts.add(accountName);
    } else {
      if (!s3AuditAccounts.contains(accountName))
        s3AuditAccounts.add(accountName);
    }
  }

  /**
   * Returns the live set; callers read it and then call resetS3AccountAudit.
   */
  public Set<String> getS3AccountAudit() {
    return s3AuditAccounts;
  }

  public boolean needsS3AccountAudit() {
    return s3AuditAccounts.size()>0;
  }

  public void resetS3AccountAudit() {
    s3Lock.writeLock().lock();
    try {
      s3AuditAccounts.clear();
    } finally {
      s3Lock.writeLock().unlock();
    }
  }

  public Set<String> getS3DeletedAccounts() {
    return s3DeletedAcoounts;
  }

  public void resetS3DeletedAccounts() {
    s3Lock.writeLock().lock();
    try {
      s3DeletedAcoounts.clear();
    } finally {
      s3Lock.writeLock().unlock();
    }
  }

  public boolean needsS3DeletedAccountAudit() {
    return s3DeletedAcoounts.size()>0;
  }


  public CLDBProto.AuditAccountProperties getAccountAuditProps(String accountName) throws Exception {
    S3AccountManager s3AcctMgr = S3AccountManager.getInstance();
    return s3AcctMgr.getAuditAccountProps(accountName);
  }

  /* current set of FC uids */
  public List<Integer> getFcUids() {
    // Fetched from the S3 server configuration on each call rather than stored here.
    return S3ServerConfiguration.getInstance().getFcUids();
  }

  /**
   * Re-registration path: marks the server ACTIVE and replaces devices and addresses, while the
   * reported vIPs wait in reRegvIPs for resetCurrentVips.
   */
  public void setInterfaceInfo(List<Common.InterfaceInfo> devs, List<Common.InterfaceInfo> currentVipsOnHost, List<Common.IPAddress> ipList, CLDBProto.FileServerRegisterRequest registerReq) {
    this.state = S3ServerState.ACTIVE;
    this.devices = devs;
    this.reRegvIPs = currentVipsOnHost;
    this.serverIps = ipList;
  }

  @Override
  public void addFailedvIps(List<CLDBProto.VirtualIPInfo> fvIPs) {
    // One expiry time is computed for the whole batch, and each failed vIP is also removed from
    // the current assignments.
    Long timeout = System.currentTimeMillis() + FailedVipTimeOut;
    for (CLDBProto.VirtualIPInfo v : fvIPs) {
      failedvIPs.put(v, timeout);
      vIPs.remove(v.getVIpInfo().getIp());
    }
  }

  @Override
  public void clearFailedvIps() {
    failedvIPs.clear();
  }

  @Override
  public boolean isVipAssigned(Long vip) {
    // A null vip yields false instead of a map lookup.
    return ((vip != null) && vIPs.containsKey(vip));
  }

  @Override
  public Set<Long> getVirtualIps() {
    // Returns a copy, so callers may iterate while vIPs changes.
    return new TreeSet<>(vIPs.keySet());
  }

  @Override
  public Common.InterfaceInfo removeAssignedvIP(Long vIP) {
    return vIPs.remove(vIP);
  }

  /**
   * Commits what isRecentlyFailedVip staged with returnAssignInfo true, then empties the staging
   * list.
   */
  @Override
  public void setNewAssignments() {
    for (ReAssignInfo r : newvIps) {
      vIPs.put(r.vIpInfo.getIp(), r.vIpInfo);
    }
    newvIps.clear();
  }


  @Override
  public ReAssignInfo isRecentlyFailedVip(CLDBProto.VirtualIPInfo v, boolean returnAssignInfo) {
    long time = System.currentTimeMillis();
    for (Iterator<CLDBProto.VirtualIPInfo> fItr = failedvIPs.keySet().iterator(); fItr.hasNext(); ) {
      CLDBProto.VirtualIPInfo fv = fItr.next();
      if (time > failedvIPs.get(fv)) {
        fItr.remove();
        continue;
      }
      long failedvIp = fv.getVIpInfo().getIp();
      long invIp = v.getVIpInfo().getIp();
      if (failedvIp == invIp) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Skipping vIP={}, failed before on: {}", Util.longToIp(failedvIp), this);
        }
        return null;
      }

    }

    ReAssignInfo assignedTo = null;
    List<Common.InterfaceInfo> supportedOn = v.getDevInfoList();
    // No supported devices listed means any device will do, and the first device of this server is
    // used.
    if (supportedOn.size() == 0) {
      if (!returnAssignInfo) {
        return  dummyReAssignInfo;
      }
      assignedTo = createReAssignInfo(v, devices.get(0));
    } else {
      for (Common.InterfaceInfo sDev : supportedOn) {
        String suppMacAddr = sDev.getMacaddress();
        for (Common.InterfaceInfo dev : devices) {
          // MAC addresses are compared case-insensitively; supported devices are tried in list
          // order, and the first matching local device wins.
          if (suppMacAddr.equalsIgnoreCase(dev.getMacaddress())) {
            if (!returnAssignInfo) {
              return dummyReAssignInfo;
            }
            assignedTo = createReAssignInfo(v, dev);
            break;
          }
          if (LOG.isDebugEnabled()) {
            LOG.debug("Could not assign the vip {} to device {} supported addrs is {}",
                Util.longToIp(v.getVIpInfo().getIp()), dev.getMacaddress(), suppMacAddr);
          }
        }
        // Stops the outer loop once the inner loop has staged an assignment.
        if (assignedTo != null) {
          break;
        }
      }
    }
    return assignedTo;
  }


  private ReAssignInfo createReAssignInfo(CLDBProto.VirtualIPInfo v, Common.InterfaceInfo dev) {
    ReAssignInfo r;
    r = new ReAssignInfo(v.getVIpInfo(), dev);
    newvIps.add(r);
    return r;
  }


  /**
   * Picks the device whose name followed by ':' appears in the vIP's device name; for example, a
   * vIP on "eth0:1" maps to device "eth0".
   */
  @Override
  public Common.InterfaceInfo findDevice(Long vIP) {
    Common.InterfaceInfo iInfo = null;
    Common.InterfaceInfo vInfo = vIPs.get(vIP);
    String vDeviceName = vInfo.getDevicename();
    for (Common.InterfaceInfo d : devices) {
      String devname = d.getDevicename();
      devname = devname + ":";
      if (vDeviceName.contains(devname)) {
        iInfo = d;
        break;
      }
    }
    return iInfo;
  }

  /**
   * Returns the device whose own physical IP equals the given address, or null.
   */
  @Override
  public Common.InterfaceInfo hasThisPhysIP(long vIP) {
    for (Common.InterfaceInfo i : devices) {
      if (i.getIp() == vIP) {
        return i;
      }
    }
    return null;
  }

  @Override
  public boolean canHostVip(CLDBProto.VirtualIPInfo vip) {
    // Calls with returnAssignInfo false, so nothing is staged, though expired failures are still
    // purged.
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
   * Counts the vIP toward both the group total and the overall total; incTotalVipCount bumps only
   * the overall total.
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

  public Long getServerID() {
    return getS3ServerId();
  }

  @Override
  public void addTotheTobeAssignedList(long vip) {
    toBeAssignedList.add(vip);

  }

  @Override
  public void removeFromTobeAssignedList(long vip) {
    // Long.valueOf makes this remove(Object), removing by value instead of by index.
    toBeAssignedList.remove(Long.valueOf(vip));

  }

  @Override
  public List<Long> getToBeAssignedList() {
    return toBeAssignedList;
  }

  @Override
  public void resetToBeAssignedList() {
    toBeAssignedList.clear();

  }

  @Override
  public CLDBProto.ClientType getClientType() {
    return CLDBProto.ClientType.S3;
  }

  public int getPort() {
    return port;
  }

  /**
   * Appends without removing duplicates; the list grows until resetS3KeyStateChangedList.
   */
  public void updateS3KeyStatusChanged(List<String> list) {
    for (int i=0; i<list.size(); i++){
       s3KeyStatusChangedList.add(list.get(i));
    }
  }

  public boolean needsS3KeyStatusUpdate() {
    return s3KeyStatusChangedList.size()>0;
  }

  public List<String> getS3KeyStateChangedList() {
    return s3KeyStatusChangedList;
  }

  public void resetS3KeyStateChangedList() {
    s3KeyStatusChangedList.clear();
  }

  @Override
  public boolean canQueueVolPropsCommand() {
    // Volume property commands may be queued while the server is ACTIVE or in MAINTENANCE.
    return(isActive() || isUnderMaintenance());

  }

  @Override
  public long getServerId() {
    return getS3ServerId();
  }

  @Override
  public String printable() {
    // Computed lazily from the current serverIps on first call and cached in printableStr.
    if (printableStr == null) {
      printableStr = "s3ServerId:" + s3ServerId + ", IP:" + (Util.printOneIpAddress(serverIps));
    }
    return printableStr;
  }

  /**
   * Both filter lookups return null for this node type.
   */
  @Override
  public Object getValueInFilter(CLIProto.Filter filter) {
    return null;
  }

  @Override
  public Object getValueInData(CLIProto.Filter filter) {
    return null;
  }

  @Override
  public void setLocation(String topology) {
    this.location = topology;
  }

  @Override
  public String getLocation() {
    return this.location;
  }

}

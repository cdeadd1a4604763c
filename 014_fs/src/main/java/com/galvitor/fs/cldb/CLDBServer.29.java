package com.galvitor.fs.cldb;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.security.MutableInt;
import java.util.Date;
import java.util.Map;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
  Topology topology;
  Containers containers;
  ActiveVolumeMap volumeMap;
  AeMap aeMap;
  Table tableStore;
  CLDBConfiguration conf;
  Security.CredentialsMsg cldbCreds;
  Map<Integer, Long> blacklistedAes;
  Map<Integer, CLDBProto.ResourceUsageLimit> rlimitCache;
  int rootId = 0;

  private static final Logger LOG;

  private PermissionsManager permsManager;
  private SecurityManager securityManager;

  public CLDBProto.ChangeLogLevelResponse changeLogLevel(RpcCallContext c, CLDBProto.ChangeLogLevelRequest req, Common.IPAddress requestFrom) {

    CLDBProto.ChangeLogLevelResponse.Builder resp = CLDBProto.ChangeLogLevelResponse.newBuilder().setCreds(cldbCreds);

    Security.CredentialsMsg creds = getUserCreds(c,
                                        req.hasCreds() ? req.getCreds() : null);

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(AuditRecord.Op.changeLogLevel);
    auditRecord.setResource("cluster");

    if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterChangeLog, creds)) {
      return resp.setStatus(1).build();
    }

    Level level = null;
    if (req.getLogLevel().equalsIgnoreCase("DEBUG")) {
      level = Level.DEBUG;
    } else if (req.getLogLevel().equalsIgnoreCase("INFO")) {
      level = Level.INFO;
    } else if (req.getLogLevel().equalsIgnoreCase("ERROR")) {
      level = Level.ERROR;
    } else if (req.getLogLevel().equalsIgnoreCase("WARN")) {
      level = Level.WARN;
    } else if (req.getLogLevel().equalsIgnoreCase("TRACE")) {
      level = Level.TRACE;
    } else if (req.getLogLevel().equalsIgnoreCase("FATAL")) {
      level = Level.FATAL;
    } else {
      LOG.debug("ChangeLogLevel: LogLevel: {} Invalid log level", req.getLogLevel());
      return resp.setStatus(22).build();
    }

    LOG.debug("ChangeLogLevel: Changing log level to {} for {}", req.getLogLevel(), req.getClassName());
    Level oldLevel = null;
    String className = req.getClassName();
    if (className.equalsIgnoreCase("root")) {
      oldLevel = LogManager.getRootLogger().getLevel();
      Configurator.setRootLevel(level);
    } else if (className.equalsIgnoreCase("fileclient")) {
      KvStoreClient.setLogLevel(req.getLogLevel());
    } else {
      oldLevel = LogManager.getLogger(className).getLevel();
      Configurator.setLevel(LogManager.getLogger(className).getName(), level);
    }
    auditRecord.setValues(className,
                          oldLevel == null ? "" : oldLevel.toString(),
                          level.toString());

    if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
      Server s = topology.getServer(conf.getHostName());
      if (s != null) {
        NodeAlarms nAlarms = s.getAlarmHandle();
        if (level == Level.DEBUG) {
          String nodeAlarmDesc = "Node has log level set to Debug";
          nAlarms.raiseAlarm(Common.AlarmId.NODE_ALARM_DEBUG_LOGGING, conf.getCLDBPort(), nodeAlarmDesc);
        } else {
          nAlarms.clearAlarm(Common.AlarmId.NODE_ALARM_DEBUG_LOGGING, conf.getCLDBPort(), null);
        }
      }
    }
    return resp.setStatus(0).build();
  }

  CLDBProto.RLimitResponse processRlimit(RpcCallContext c, CLDBProto.RLimitRequest req) throws Exception {
    CLDBProto.RLimitResponse.Builder resp =
        CLDBProto.RLimitResponse.newBuilder().setCreds(cldbCreds);
    boolean getRequest = true;
    int bitMask = SecurityCommandHelper.CLUSTER_READ_MASK;
    if (req.getRequestType() == CLDBProto.RLimitRequestType.SET_REQUEST) {
      bitMask = SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;
      getRequest = false;
    }

    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setOp(AuditRecord.Op.rlimitGet);
    auditRecord.setCreds(creds);
    auditRecord.setResource(CLDBProto.RLimitResourceType.DISK_RESOURCE.toString());
    if (creds == null || !canPerformActionOnCluster(creds, bitMask)) {
      return resp.setStatus(1)
          .setErrMsg("Caller does not have sufficient privileges").build();
    }

    /*
     * For get request, return the rlimit resource being requested
     * For set request, set the rlimit for the resource
     */
    if (!req.hasResource()) {
      String errMsg = "Missing resource type";
      LOG.debug("processRLimit: invalid request - {}", errMsg);
      return resp.setStatus(22).setErrMsg(errMsg).build();
    }
    if (getRequest) {
      if (req.getResource() == CLDBProto.RLimitResourceType.DISK_RESOURCE) {
        CLDBProto.RLimitDiskUsage.Builder diskUsage = CLDBProto.RLimitDiskUsage.newBuilder();
        long clusterCapacityMB = getClusterCapacityMB();
        diskUsage.setClusterSpaceAvailableMB(clusterCapacityMB);
        diskUsage.setClusterSpaceProvisionedMB(volumeMap.getCommittedSizeMB());
        int resId = req.getResource().getNumber();
        CLDBProto.ResourceUsageLimit usage = rlimitCache.get(resId);
        if (usage == null) {
          long diskLimitMB = (long)(0.9 * clusterCapacityMB);
          CLDBProto.ResourceUsageLimit.Builder usageB = CLDBProto.ResourceUsageLimit.newBuilder().setValue(diskLimitMB).setUnit(CLDBProto.ResourceUsageUnit.MB);
          usage = usageB.build();
        }
        diskUsage.setLimit(usage);
        resp.setDiskUsage(diskUsage);
      } else {
        String errMsg = "Invalid resource type "+req.getResource();
        LOG.debug("processRLimit get: " + errMsg);
        return resp.setStatus(22).setErrMsg(errMsg).build();
      }
    } else {
      auditRecord.setOp(AuditRecord.Op.rlimitSet);
      if (req.getResource() == CLDBProto.RLimitResourceType.DISK_RESOURCE) {
        if (!req.hasLimit()) {
          String errMsg = "Missing limit for resource type " + req.getResource();
          LOG.debug("processRLimit set: {}", errMsg);
          return resp.setStatus(22).setErrMsg(errMsg).build();
        }
        synchronized (rlimitCache) {
          int status = tableStore.setRLimitUsage(req.getResource().getNumber(), req.getLimit());
          if (status != 0) {
            LOG.error("processRLimit set: unable to write to the table");
          } else {
            rlimitCache.put(req.getResource().getNumber(), req.getLimit());
          }
        }
      } else {
        String errMsg = "Invalid resource type "+req.getResource();
        LOG.debug("processRLimit set: {}", errMsg);
        return resp.setStatus(22).setErrMsg(errMsg).build();
      }
    }
    return resp.setStatus(0).build();
  }

  private CLDBProto.TabletInfoResponse processTabletInfoRequest(RpcCallContext c, CLDBProto.TabletInfoRequest req) {
    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setOp(AuditRecord.Op.getTabletInfo);
    auditRecord.setCreds(creds);

    CLDBProto.TabletInfoResponse.Builder resp = CLDBProto.TabletInfoResponse.newBuilder();
    for (Integer cid : req.getContainerIdList()) {
      CLDBProto.ContainerInfo cinfo = containers.containerLookup(cid);
      if (cinfo == null) {
        LOG.error("TabletInfoRequest: CID: " + cid + " Container not found");
        continue;
      }
      CLDBProto.TabletInfo.Builder tabletInfo = CLDBProto.TabletInfo.newBuilder()
          .setContainerId(cid)
          .setMaster(cinfo.getMServer())
          .addAllReplicas(cinfo.getAServersList());
      long serverId = cinfo.getMServer().getServerId();
      FileServer master = topology.getFileServerFromId(serverId);
      if (master != null) {
        tabletInfo.setMastersLastHBSec(master.getTimeSinceLastHeartbeat());
      }
      auditRecord.setResource(Integer.toString(cid));
      resp.addTablets(tabletInfo.build());
    }

    if (resp.getTabletsCount() <= 0) {
      return resp.setStatus(2).build();
    }

    return resp.setStatus(0).build();
  }

  private CLDBProto.BlacklistAddResponse processBlacklistAddRequest(RpcCallContext c,
      CLDBProto.BlacklistAddRequest req) {
    CLDBProto.BlacklistAddResponse.Builder resp = CLDBProto.BlacklistAddResponse.newBuilder().setCreds(cldbCreds);

    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(AuditRecord.Op.blacklist);

    if (creds == null) {
      String errorString = "Request does not contain credentials of the caller";
      LOG.debug(errorString);
      return resp.setStatus(22).setErrMsg(errorString).build();
    }

    if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterAddtoBlacklist, creds)) {
      return resp.setStatus(1)
              .setErrMsg("Caller does not have sufficient privileges").build();
    }

    String entityNameToBlacklist = req.getName();
    auditRecord.setResource(entityNameToBlacklist);

    int blacklistedUid = getBlacklistedUser(req);
    if (blacklistedUid == -1) {
      return resp.setStatus(22).
              setErrMsg("Invalid blacklist request. No user with name " +
                      entityNameToBlacklist  + " can be found").build();
    }

    long curTime = System.currentTimeMillis();

    long blacklistTime = req.hasBlacklistTime() ? req.getBlacklistTime() : curTime;

    long prevBlacklistTime = blacklistedAes.containsKey(blacklistedUid) ?
            blacklistedAes.get(blacklistedUid).longValue() : 0;

    KeyValue keyValue = new KeyValue("blacklistTime", prevBlacklistTime, blacklistTime);
    auditRecord.addKeyValue(keyValue);
    if (blacklistTime > curTime || blacklistTime < prevBlacklistTime) {
      return resp.setStatus(22).setErrMsg(
              "Invalid blacklist time specified").build();
    }
    CLDBProto.AeKey entityAeKey = CLDBProto.AeKey.newBuilder().setName(entityNameToBlacklist).build();
    boolean success = false;
    if (req.getType().equals(CLDBProto.BlacklistAddRequest.EntityType.USER)) {
      success = aeMap.addBlacklistToAe(entityAeKey, blacklistTime);
      if (!success) {
        return resp.setStatus(22).
                setErrMsg("Could not blacklist Ae " + entityNameToBlacklist).build();
      }
    }
    else {
      return resp.setStatus(22).
              setErrMsg(req.getType() + " entity blacklisting not supported currently").build();
    }
    if (LOG.isInfoEnabled()) {
      Long lastBlacklistedTime = blacklistedAes.get(blacklistedUid);
      StringBuilder sb = new StringBuilder();
      if (lastBlacklistedTime != null) {
        sb.append("Last blacklisted time for ")
                .append(entityNameToBlacklist)
                .append(" is ")
                .append(new Date(lastBlacklistedTime));
      } else {
        sb.append(entityNameToBlacklist)
                .append(" is getting blacklisted for first time");
      }
      LOG.info(sb.toString());
    }
    blacklistedAes.put(blacklistedUid, blacklistTime);
    setBlacklistUpdatedFlag();
    com.galvitor.security.Security.BlacklistAndCloseConnections(new int[]{blacklistedUid},
            new long[]{blacklistTime}, false);

    return resp.setStatus(0).build();
  }

  public Security.CredentialsMsg getUserCredentials(String username) {
    Security.CredentialsMsg creds = null;
    try {
      creds = securityManager.getUserCredentials(username);
    } catch (Exception e) {
      LOG.error("getUserCredentials: Failed to resolve user:" + username +
              ", error: " + e.getMessage());
      return null;
    }
    if (creds.getUid() < 0 || creds.getGidsCount() <= 0) {
      LOG.error("getUserCredentials: Invalid uid/gids returned");
      return null;
    }
    return creds;
  }

  public boolean isRootOrMaprUser(Security.CredentialsMsg creds) {
      return (creds.getUid() == cldbCreds.getUid() || creds.getUid() == rootId);
  }

  private CLDBProto.ResolveCredsResponse processResolveCredsRequest(RpcCallContext rpcCtx,
      CLDBProto.ResolveCredsRequest req) {
    CLDBProto.ResolveCredsResponse.Builder resp = CLDBProto.ResolveCredsResponse.newBuilder();
    String username = req.hasUserName() ? req.getUserName() : null;
    String groupname = req.hasGroupName() ? req.getGroupName() : null;
    if (Util.isNullOrEmpty(username) && Util.isNullOrEmpty(groupname)) {
      LOG.error("processResolveCredsRequest: username and groupname are null");
      return resp.setStatus(22).build();
    }

    if (!(isSecurityEnabled() || conf.securityResolveUserAtCldb() != 0)) {
      LOG.error("processResolveCredsRequest: client asked to resolve user: " +
          username + " at CLDB, but \"cldb.security.resolve.user\" is " +
          "not enabled");
      return resp.setStatus(95).build();
    }

    Security.CredentialsMsg creds = isSecurityEnabled() ? getUserCreds(rpcCtx, null) : req.getCreds();
    if (creds == null) {
      LOG.error("processResolveCredsRequest: credentials are null");
      return resp.setStatus(22).build();
    }

    if (!isRootOrMaprUser(creds)) {
      LOG.error("Only root or mapr user have permissions");
      return resp.setStatus(1).build();
    }
    CLDBProto.ResolveCredsResponse respRet = null;

    try {
      respRet = securityManager.resolveCredentials(username, groupname);
    } catch (Exception e) {
      LOG.error("processResolveUserRequest: Failed to resolve user:" +
          username + ", error: " + e.getMessage());
      return resp.setStatus(2).build();
    }
    return respRet;
  }

  boolean isNonResolvableUser(Integer resolvedUid, Integer ticketUid) {
    if (ticketUid != cldbCreds.getUid() && ticketUid != resolvedUid) {
      if (resolvedUid == 0 || resolvedUid == cldbCreds.getUid()) {
        return true;
      }
    }
    return false;
  }

  private CLDBProto.ResolveUserResponse processResolveUserRequest(RpcCallContext rpcCtx,
      CLDBProto.ResolveUserRequest req) {
    CLDBProto.ResolveUserResponse.Builder resp = CLDBProto.ResolveUserResponse.newBuilder();
    Security.CredentialsMsg creds = null;
    String username = req.hasUserName() ? req.getUserName() : null;

    if (username == null) {
      try {
        username = req.hasUid() ? getUserInfo().getUsername(req.getUid()) : null;
      } catch (SecurityException se) {
        LOG.warn("Exception while fetching username for id {}, check Uid", req.getUid());
        if (LOG.isDebugEnabled()) {
          se.printStackTrace();
        }
        return resp.setStatus(22).build();
      }
    }

    if (username == null) {
      LOG.error("processResolveUserRequest: Empty username and uid was not present");
      return resp.setStatus(22).build();
    }

    if (!(isSecurityEnabled() || conf.securityResolveUserAtCldb() != 0)) {
      LOG.error("processResolveUserRequest: client asked to resolve user: " +
          username + " at CLDB, but \"cldb.security.resolve.user\" is " +
          "not enabled");
      return resp.setStatus(95).build();
    }

    if (isSecurityEnabled() && !rpcCtx.allowsImpersonation) {
      LOG.error("Cannot resolve user " + username + " for non impersonated connection");
      return resp.setStatus(22).build();
    }

    LOG.debug("processResolveUserRequest: Trying to resolve user: {}", username);

    try {
      creds = securityManager.getUserCredentials(username);
    } catch (Exception e) {
      LOG.error("processResolveUserRequest: Failed to resolve user:" +
          username + ", error: " + e.getMessage());
      return resp.setStatus(2).build();
    }
    if (isSecurityEnabled()) {
      Security.Ticket ticket = Rpc.getAuthenticatedTicket(rpcCtx);
      if (ticket == null) {
        LOG.error("processResolveUserRequest: No ticket to verify impersonated creds");
        return resp.setStatus(2).build();
      }

      if (isNonResolvableUser(creds.getUid(), ticket.getUserCreds().getUid())) {
        LOG.error("Cannot resolve user: " + username + " uid: " + creds.getUid()
            + "Ticket uid: " + ticket.getUserCreds().getUid() + "cldbUId: " + cldbCreds.getUid());
        return resp.setStatus(1).build();
      }
      MutableInt err = new MutableInt();
      Security.Key serverKey = GetServerKey(err);
      if (err.GetValue() != 0) {
        LOG.error("processResolveUserRequest: No server key to encrypt impersonated creds");
        return resp.setStatus(2).build();
      }
      creds = securityManager.getImpersonatedCreds(creds, ticket, serverKey);
      if (creds == null) {
        LOG.error("processResolveUserRequest: No impersonated creds gotten");
        return resp.setStatus(2).build();
      }
    }
    LOG.debug("processResolveUserRequest: user: {} successfully resolved, uid:{} Gids size: {}",
        username, creds.getUid(), creds.getGidsCount());

    resp.setCreds(creds);
    resp.setStatus(0);
    return resp.build();
  }

  private CLDBProto.ResolveKeyCloakUserResponse processResolveKeyCloakUserRequest(RpcCallContext rpcCtx,
                                                          CLDBProto.ResolveKeyCloakUserRequest req) {
    CLDBProto.ResolveKeyCloakUserResponse.Builder resp = CLDBProto.ResolveKeyCloakUserResponse.newBuilder();
    Security.CredentialsMsg creds = null;
    String username = req.hasUserName()? req.getUserName() : null;
    if (username == null) {
      try {
        username = req.hasUid() ? getKeyCloakUserInfo().getUsername(req.getUid()) : null;
      } catch (SecurityException se) {
        LOG.warn("Exception while fetching username for id {}, check Uid", req.getUid());
        if (LOG.isDebugEnabled()) {
          se.printStackTrace();
        }
        return resp.setStatus(22).build();
      }
    }
    if (username == null) {
      LOG.error("processResolveKeyCloakUserRequest: Empty username and uid was not present");
      return resp.setStatus(22).build();
    }

    LOG.debug("processKeyCloakResolveUserRequest: Trying to resolve user: {}", username);

    try {
      creds = securityManager.getKeyCloakUserCredentials(username);
    } catch (Exception e) {
      LOG.error("processResolveKeyCloakUserRequest: Failed to resolve user:" +
          username + ", error: " + e.getMessage());
      return resp.setStatus(2).build();
    }

    LOG.debug("processResolveKeyCloakUserRequest: user: {} successfully resolved, uid:{} Gids size: {}",
        username, creds.getUid(), creds.getGidsCount());

    resp.setCreds(creds);
    resp.setStatus(0);
    return resp.build();
  }

  private CLDBProto.ResolveGroupResponse processResolveGroupRequest(RpcCallContext rpcCtx,
                                                          CLDBProto.ResolveGroupRequest req) {
    CLDBProto.ResolveGroupResponse.Builder resp = CLDBProto.ResolveGroupResponse.newBuilder();
    Security.CredentialsMsg creds = null;
    String grpname = req.hasGroupName()? req.getGroupName() : null;
    if (grpname == null) {
      try {
        grpname = req.hasGid() ? getKeyCloakUserInfo().getGroupname(req.getGid()) : null;
      } catch (SecurityException se) {
        LOG.warn("Exception while fetching groupname for gid {}, check gid", req.getGid());
        if (LOG.isDebugEnabled()) {
          se.printStackTrace();
        }
        return resp.setStatus(22).build();
      }
    }
    if (grpname == null) {
      LOG.error("processResolveGroupRequest: Empty groupname and gid was not present");
      return resp.setStatus(22).build();
    }

    LOG.debug("processResolveGroupRequest: Trying to resolve group: {}", grpname);

    int gid = getKeyCloakUserInfo().getGroupId(grpname);
    if (gid == -1) {
      LOG.error("processResolveGroupRequest: Empty groupname not found");
      return resp.setStatus(22).build();
    }

    resp.setGroupName(grpname);
    resp.setGid(gid);
    resp.setStatus(0);
    return resp.build();
  }  
}

package com.galvitor.baseutils.audit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One audited management operation: who (uid, gid, user name, client address), what (operation,
 * resource, changed values) and the outcome (status). Records are reused per thread, so clear()
 * is called after each one is logged. toString() gives the JSON line written to the audit log.
 */
public class AuditRecord {

  /** The audited operations; the name is written as the record's "operation". */
  public enum Op {
    aclModify,
    aclShow,
    addCRL,
    addVirtualIps,
    aeCreate,
    aeLookup,
    aeModify,
    aeRemove,
    aeVolList,
    alarmAdd,
    alarmEdit,
    alarmGroupList,
    alarmGroupUpdate,
    alarmLookup,
    alarmRemove,
    alarmUpdate,
    alarmView,
    apiServerInfo,
    balanceVolumeContainers,
    billingEmailAccess,
    billingPropsAccess,
    blacklist,
    canRemoveSp,
    changeLogLevel,
    clientAuthorizationRequest,
    clusterGroupAdd,
    clusterGroupAddExternalServer,
    clusterGroupDeleteTables,
    clusterGroupList,
    clusterGroupNfsExports,
    clusterGroupRemove,
    clusterGroupSetPrimary,
    clusterGroupSync,
    clusterGroupUpdate,
    clusterGroupUpdatePrimary,
    clusterInfo,
    clusterUpgrade,
    configModify,
    configRead,
    configTest,
    dbreplGatewayConfigDelete,
    dbreplGatewayConfigGet,
    dbreplGatewayConfigList,
    dbreplGatewayConfigSet,
    dialhomeEnable,
    dialhomeLastDialedResp,
    dialhomeStatus,
    dialhomeSuccessfulAck,
    enableFeatures,
    eulaAccept,
    eulaShowAccept,
    fetchPolicies,
    fileServerAllowInCluster,
    fileServerLookup,
    fileServerMaintenance,
    fileServerModify,
    fileServerMove,
    fileServerRemove,
    genRemoteTicket,
    generateTicket,
    getClusterKey,
    getClusterTopology,
    getDataSizeToMirror,
    getLicenseId,
    getMapRUserTicket,
    getMinMax,
    getRemoteTicket,
    getServerKey,
    getServerTicket,
    getTabletInfo,
    infraStateAdd,
    infraStateGet,
    infraStateRemove,
    infraStateUpdate,
    installerStateAdd,
    installerStateGet,
    installerStateRemove,
    installerStateUpdate,
    installerTableGet,
    installerTableRemove,
    installerTableUpdate,
    jwtAuth,
    kerberosAuth,
    labelManagementRequest,
    licenseAdd,
    licenseRemove,
    licenseShow,
    listBlacklist,
    listFeatures,
    listVirtualIps,
    mirrorValidateStart,
    modifyVirtualIps,
    moveVirtualIps,
    offloadRuleCreate,
    offloadRuleList,
    offloadRuleModify,
    offloadRuleRemove,
    passwordAuth,
    policyCreate,
    policyGet,
    policyRemove,
    removeVirtualIps,
    renewTicket,
    resetClusterGroupTable,
    rlimitGet,
    rlimitSet,
    s3AccountCreateConfirm,
    s3AccountCreateInit,
    s3AccountInfo,
    s3AccountList,
    s3AccountModify,
    s3AccountRemoveInit,
    s3AddBucket,
    s3AddGroup,
    s3AddUser,
    s3AttachPolicy,
    s3BucketCreateLocation,
    s3BulkPolicyAttach,
    s3BulkPolicyDetach,
    s3CreateDomain,
    s3CreateKey,
    s3CreatePolicy,
    s3DeleteDomain,
    s3DetachPolicy,
    s3GNSProc,
    s3GenerateTempKey,
    s3InfoDomain,
    s3ListDomain,
    s3ListKey,
    s3LookupBucket,
    s3ModifyDomain,
    s3ModifyPolicy,
    s3ModifyUser,
    s3PurgeBucketOfVol,
    s3RefreshLdapUser,
    s3RemoveBucket,
    s3RemoveGroup,
    s3RemoveKey,
    s3RemovePolicy,
    s3RemoveUser,
    s3RenameBucket,
    s3ServerConfigAdd,
    s3ServerConfigRemove,
    s3ServerConfigSet,
    s3ServerConfigShow,
    s3SetAccessKeyStatus,
    showCRL,
    snapshotRemove,
    snapshotRestore,
    snapshotRestoreStatus,
    spLabelAssignment,
    tierCreate,
    tierGwBalancerInfo,
    tierList,
    tierLookup,
    tierModify,
    tierRemove,
    volumeCompaction,
    volumeConvert,
    volumeCreate,
    volumeList,
    volumeLookup,
    volumeMirrorPermCheck,
    volumeMirrorRestoreInit,
    volumeMirrorRestoreUpdate,
    volumeMirrorStart,
    volumeMirrorStatus,
    volumeMirrorStop,
    volumeModify,
    volumeMount,
    volumeMove,
    volumeOffload,
    volumePromote,
    volumePropertiesLookup,
    volumePutInGfsck,
    volumeRecall,
    volumeRemove,
    volumeRemoveFromGfsck,
    volumeRename,
    volumeShowMounts,
    volumeTierJobAbort,
    volumeTierJobStatus,
    volumeTierStats,
    volumeUnmount,
    volumeUsageMetricsFetch
  }

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private long timestamp;
  private String clientIp;
  private Op op;
  private String resource;
  private int uid = -1;
  private int gid = -1;
  private String username;
  private String targetUsername;
  private int targetUid = -1;
  private int targetGid = -1;
  private boolean populateTargetUser;
  private boolean forceAudit;
  private boolean keyValuesSR;
  private int status;
  private final List<KeyValue> keyValues = new ArrayList<KeyValue>();

  public AuditRecord() {
    timestamp = System.currentTimeMillis();
  }

  /** Starts a record for a call from clientIp. */
  public void init(String clientIp) {
    clear();
    this.clientIp = clientIp;
  }

  /** Starts a record for a call from the address an RPC came from. */
  public void init(Common.IPAddress addr) {
    CLDBRpcCommonUtils.IpAddr ip = new CLDBRpcCommonUtils.IpAddr();
    ip.copyFrom(addr);
    init(ip.isEmpty() ? null : ip.toString());
  }

  /** Resets every field so the record can be reused for the next operation. */
  public void clear() {
    timestamp = System.currentTimeMillis();
    clientIp = null;
    op = null;
    resource = null;
    uid = -1;
    gid = -1;
    username = null;
    targetUsername = null;
    targetUid = -1;
    targetGid = -1;
    populateTargetUser = false;
    forceAudit = false;
    keyValuesSR = false;
    status = 0;
    keyValues.clear();
  }

  /** Takes the caller's uid and primary gid (the first one) from the credentials. */
  public void setCreds(Security.CredentialsMsg creds) {
    if (creds == null) {
      return;
    }
    if (creds.hasUid()) {
      uid = creds.getUid();
    }
    if (creds.getGidsCount() > 0) {
      gid = creds.getGids(0);
    }
    if (creds.hasUserName()) {
      username = creds.getUserName();
    }
  }

  public void setOp(Op op) { this.op = op; }
  public void setResource(String resource) { this.resource = resource; }
  public void setUid(int uid) { this.uid = uid; }
  public int getUid() { return uid; }
  public void setGid(int gid) { this.gid = gid; }
  public void setUsername(String username) { this.username = username; }
  public String getUsername() { return username; }
  public void setTargetUsername(String name) { this.targetUsername = name; }
  public void setTargetUid(int uid) { this.targetUid = uid; }
  public void setTargetGid(int gid) { this.targetGid = gid; }
  public void setPopulateTargetUser(boolean b) { this.populateTargetUser = b; }
  /** True when the user named in the operation is its target, not its caller. */
  public boolean populateTargetUser() { return populateTargetUser; }
  public void setForceAudit(boolean b) { this.forceAudit = b; }
  /** A forced record is logged even when auditing of management operations is off. */
  public boolean getForceAudit() { return forceAudit; }
  public void setStatus(int status) { this.status = status; }
  public int getStatus() { return status; }

  /**
   * With SR ("simple record") set, each key value is written as a plain "key": newValue member
   * of the record instead of an entry of "properties" with old and new values.
   */
  public void setKeyValuesSR(boolean b) { this.keyValuesSR = b; }

  public void addKeyValue(KeyValue kv) {
    if (kv != null) {
      keyValues.add(kv);
    }
  }

  public void addAllKeyValues(List<KeyValue> kvs) {
    if (kvs != null) {
      for (KeyValue kv : kvs) {
        addKeyValue(kv);
      }
    }
  }

  /** Replaces the key values with the given ones. */
  public void setKeyValues(List<KeyValue> kvs) {
    keyValues.clear();
    addAllKeyValues(kvs);
  }

  /** Records that key changed from oldValue to newValue. */
  public void setValues(String key, String oldValue, String newValue) {
    addKeyValue(new KeyValue(key, oldValue, newValue));
  }

  public List<KeyValue> getKeyValues() {
    return keyValues;
  }

  private static String isoDate(long millis) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(millis));
  }

  /** The record as one JSON line, members in a fixed order; unset members are left out. */
  public String toJson() {
    ObjectNode n = MAPPER.createObjectNode();
    n.putObject("timestamp").put("$date", isoDate(timestamp));
    if (resource != null) n.put("resource", resource);
    if (op != null) n.put("operation", op.name());
    if (username != null && !username.isEmpty()) n.put("username", username);
    n.put("uid", uid);
    if (gid != -1) n.put("gid", gid);
    if (targetUsername != null) n.put("targetUser", targetUsername);
    if (targetUid != -1) n.put("targetUid", targetUid);
    if (targetGid != -1) n.put("targetGid", targetGid);
    if (clientIp != null) n.put("clientip", clientIp);
    if (!keyValues.isEmpty()) {
      if (keyValuesSR) {
        for (KeyValue kv : keyValues) {
          n.put(kv.getKey(), kv.getNewValue());
        }
      } else {
        ArrayNode props = n.putArray("properties");
        for (KeyValue kv : keyValues) {
          kv.addTo(props.addObject());
        }
      }
    }
    n.put("status", status);
    try {
      return MAPPER.writeValueAsString(n);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    return toJson();
  }
}

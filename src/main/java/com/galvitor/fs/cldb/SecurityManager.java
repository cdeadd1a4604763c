/*
 * Answers the cluster database's security RPCs: client authorization checks, ticket issuing,
 * uid/gid lookup, ACL display and change, and building impersonated credentials. The singleton is
 * obtained with getInstance and must receive init before any request method runs, because until
 * then the cluster, volume manager, volume map and server references are null. Most request
 * handlers resolve the caller's credentials through the server and fill in the per-request audit
 * record. They then either return a status-coded response on a failed check or hand the work to
 * the cluster or volume manager. Status 0 marks success in each response built here.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.cldb.security.ACL;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.common.TicketOptionalParams;
import com.galvitor.security.KeyCloakUserGroupHelper;
import com.galvitor.security.MutableInt;
import com.galvitor.security.UnixUserGroupHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityManager {

  /**
   * Created lazily by getInstance and shared by every caller; it is never reset.
   */
  private static SecurityManager s_instance = null;
  private Cluster cluster;
  private VolumeManager volumeManager;
  private ActiveVolumeMap volumeMap;
  private CLDBServer cldbServer;
  private static final Log LOG = LogFactory.getLog(SecurityManager.class);

  /**
   * Answers with status 0 whenever the request is well formed, so the caller must read
   * isAuthorized, not the status, to learn the decision. Volume actions are checked first against
   * the named volume's properties, and cluster actions are ANDed onto that result. For example,
   * volume actions allowed but cluster actions denied gives status 0 with isAuthorized false.
   */
  public Accesscontrol.ClientAuthorizationResponse canPerformActions(Accesscontrol.ClientAuthorizationRequest req) 
  {
    // Auditing comes before validation, so malformed requests are still recorded.
    auditRequest(req);
    StringBuilder errMsg = new StringBuilder();
    if (!isValidRequest(req, errMsg)) {
      return Accesscontrol.ClientAuthorizationResponse.newBuilder()
              .setStatus(22)
              .setErrMsg(errMsg.toString())
              .setIsAuthorized(false).build();
    }
    boolean isAuthorized = true;
    // A zero action mask means nothing to check, so the volume name is only required when volume
    // actions are present.
    if (req.getVolumeActions() != 0) {
      if (!req.hasVolumeName()) {
        return Accesscontrol.ClientAuthorizationResponse.newBuilder()
                .setStatus(22)
                .setErrMsg("Missing Volume Name in the Request")
                .setIsAuthorized(false).build();
      }
      CLDBProto.VolumeProperties volProps = volumeMap.getVolumePropertiesFromName(req.getVolumeName());
      if (volProps == null) {
        return Accesscontrol.ClientAuthorizationResponse.newBuilder()
                .setStatus(22)
                .setErrMsg("Missing VolumeProperties for Volume: " + req.getVolumeName())
                .setIsAuthorized(false).build();
      }
      // The last argument is passed as null here; the decision depends only on the volume
      // properties, credentials and action mask.
      isAuthorized = volumeManager.canPerformAction(volProps, req.getCreds(), req.getVolumeActions(), null);
    }
    if (req.getClusterActions() != 0) {
      // The && skips the cluster check when the volume check already failed.
      isAuthorized = isAuthorized && cluster.canPerformAction(req.getCreds(), req.getClusterActions());
    }
    return Accesscontrol.ClientAuthorizationResponse.newBuilder()
      .setStatus(0)
      .setIsAuthorized(isAuthorized).build();
  }

  /**
   * Builds the audit resource text from whichever optional fields are set. Each later part starts
   * with a space, so a request with only a volume name yields text beginning with a space.
   */
  private void auditRequest(Accesscontrol.ClientAuthorizationRequest req) {
    AuditRecord auditRecord = cldbServer.getAuditRecord();
    auditRecord.setCreds(req.getCreds());
    auditRecord.setOp(AuditRecord.Op.clientAuthorizationRequest);
    StringBuilder auditMsg = new StringBuilder();
    if (req.hasClusterActions()) {
      auditMsg.append("Cluster Actions: " + req.getClusterActions());
    }
    if (req.hasVolumeActions()) {
      auditMsg.append(" Volume Actions: " + req.getVolumeActions());
    }
    if (req.hasVolumeName()) {
      auditMsg.append(" Volume Name: " + req.getVolumeName());
    }
    auditRecord.setResource(auditMsg.toString());
  }

  /**
   * Fills errMsg and returns false on the first failed rule: credentials must be present and at
   * least one action mask must be nonzero.
   */
  private boolean isValidRequest(Accesscontrol.ClientAuthorizationRequest req, StringBuilder errMsg) {
    if (!req.hasCreds()) {
      errMsg.append("Credentials Missing in the Request");
      return false;
    }
    if (req.getClusterActions() == 0 && req.getVolumeActions() == 0) {
      errMsg.append("List of Actions missing in the Request");
      return false;
    }
    return true;
  }

  /**
   * Synchronized so concurrent first calls cannot create two instances.
   */
  public synchronized static SecurityManager getInstance() {
    if (s_instance == null) {
      s_instance = new SecurityManager();
    }
    return s_instance;
  }

  /**
   * Must be called once before any request method; the server reference is taken from the holder
   * at this point.
   */
  public void init(Cluster cluster, VolumeManager volumeManager, ActiveVolumeMap volumeMap) {
    this.cluster = cluster;
    this.volumeManager = volumeManager;
    this.volumeMap = volumeMap;
    cldbServer = CLDBServerHolder.getInstance();
  }

  /**
   * Issues a cluster-key ticket for a named cluster user, and only to a caller with admin
   * credentials. The audit record is filled before the admin check, so refused calls are also
   * recorded.
   */
  public CLDBProto.GetClusterTicketResp getClusterTicket(RpcCallContext c, CLDBProto.GetClusterTicketReq req) {
    CLDBProto.GetClusterTicketResp.Builder resp = CLDBProto.GetClusterTicketResp.newBuilder();

    // Request credentials are optional; the server resolves the caller from the call context and
    // the supplied credentials, and null means it could not.
    Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = cldbServer.getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(AuditRecord.Op.getClusterKey);
    auditRecord.setResource("cluster");

    if (creds == null || !cldbServer.hasAdminCredentials(creds)) {
      return resp.setStatus(1).build();
    }
    if (!req.hasClusterUserName()) {
      return resp.setStatus(22).build();
    }
    Security.CredentialsMsg clusterUserCreds;

    // Any exception from the user lookup is reported as status 2 rather than propagated.
    try {
      clusterUserCreds = getUserCredentials(req.getClusterUserName());
    }catch (Exception e) {
      return resp.setStatus(2).build();
    }

    // A negative uid from the lookup is treated as an unknown user and gets status 2 as well.
    if(clusterUserCreds.getUid() < 0) {
      return resp.setStatus(2).build();
    }
    // The ticket generator takes a plain int array, so the protobuf gid list is copied element by
    // element.
    int[] gids  = new int[clusterUserCreds.getGidsCount()];

    for (int i = 0; i < clusterUserCreds.getGidsCount(); i++) {
      gids[i] = clusterUserCreds.getGids(i);
    }
    MutableInt mutableerr = new MutableInt();
    TicketOptionalParams tOptionalParams = new TicketOptionalParams();
    // The only optional ticket parameter set is the external flag; getMapRUserTicket passes no
    // optional parameters at all.
    tOptionalParams.setIsExternal(true);
    Security.TicketAndKey ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(Security.ServerKeyType.ClusterKey, clusterUserCreds.getUserName(),
            clusterUserCreds.getUid(), gids, com.galvitor.security.Security.MAX_EXPIRY_TIME, 0, tOptionalParams, mutableerr);

    // A null ticket means generation failed, and the generator's error code becomes the response
    // status.
    if (ticketAndKey == null) {
      LOG.error("Failed to generate mapr cluster ticket and key file errorcode " + mutableerr.GetValue());
      resp.setStatus(mutableerr.GetValue());
      return resp.build();
    }

    resp.setClusterTicketAndKey(ticketAndKey);
    resp.setStatus(0);
    return resp.build();
  }

  /**
   * Resolves uid and groups through the Unix user/group helper and packs them with the user name.
   * getClusterTicket relies on this for the lookup behind its negative-uid check.
   */
  public Security.CredentialsMsg getUserCredentials(String user) {
    UnixUserGroupHelper userInfo = cldbServer.getUserInfo();
    int uid = userInfo.getUserId(user);
    int[] gids = userInfo.getGroups(user);
    Security.CredentialsMsg.Builder msg = Security.CredentialsMsg.newBuilder().setUid(uid);
    for (int gid : gids) {
      msg.addGids(gid);
    }
    msg.setUserName(user);
    return msg.build();
  }

  /**
   * Same construction as getUserCredentials, but the uid and groups come from the KeyCloak helper.
   */
  public Security.CredentialsMsg getKeyCloakUserCredentials(String user) {
    KeyCloakUserGroupHelper userInfo = cldbServer.getKeyCloakUserInfo();
    int uid = userInfo.getUserId(user);
    int[] gids = userInfo.getGroups(user);
    Security.CredentialsMsg.Builder msg = Security.CredentialsMsg.newBuilder().setUid(uid);
    for (int gid : gids) {
      msg.addGids(gid);
    }
    msg.setUserName(user);
    return msg.build();
  }

  /**
   * Each id is set only when its name is non-null and non-empty, so a caller can resolve just a
   * user or just a group. The status is 0 in every case, including when neither field is set.
   */
  public CLDBProto.ResolveCredsResponse resolveCredentials(String user, String group) {
    UnixUserGroupHelper userInfo = cldbServer.getUserInfo();
    CLDBProto.ResolveCredsResponse.Builder msg = CLDBProto.ResolveCredsResponse.newBuilder();
    if (!Util.isNullOrEmpty(user)) {
      msg.setUid(userInfo.getUserId(user));
    }
    if (!Util.isNullOrEmpty(group)) {
      msg.setGid(userInfo.getGroupId(group));
    }
    msg.setStatus(0);
    return msg.build();
  }

  /**
   * Issues a server-key ticket for the server's own identity, not the caller's, and only to
   * callers with admin credentials. Every response, including refusals, carries the server's
   * credentials.
   */
  public CLDBProto.GetMapRUserTicketResp getMapRUserTicket(RpcCallContext c, CLDBProto.GetMapRUserTicketReq req) {
    Security.CredentialsMsg cldbCreds = cldbServer.getCldbCreds();
    CLDBProto.GetMapRUserTicketResp.Builder resp = CLDBProto.GetMapRUserTicketResp.newBuilder();
    resp.setCreds(cldbCreds);

    Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    // Unlike getClusterTicket, unresolved credentials return before anything is audited.
    if (creds == null) {
      return resp.setStatus(1).build();
    }

    AuditRecord auditRecord = cldbServer.getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(AuditRecord.Op.getMapRUserTicket);
    auditRecord.setResource("cluster");

    if (!cldbServer.hasAdminCredentials(creds)) {
      return resp.setStatus(1).build();
    }
    int[] gids  = new int[cldbCreds.getGidsCount()];
    for (int i = 0; i < cldbCreds.getGidsCount(); i++) {
      gids[i] = cldbCreds.getGids(i);
    }

    MutableInt mutableerr = new MutableInt();
    Security.TicketAndKey ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(Security.ServerKeyType.ServerKey, cldbCreds.getUserName(),
           cldbCreds.getUid(), gids, com.galvitor.security.Security.MAX_EXPIRY_TIME, 0, null, mutableerr);

    if (ticketAndKey == null) {
      LOG.error("Failed to generate mapr user ticket and key file errorcode " + mutableerr.GetValue());
      resp.setStatus(mutableerr.GetValue());
      return resp.build();
    }

    resp.setMaprUserTicketAndKey(ticketAndKey);
    resp.setStatus(0);
    return resp.build();
  }

  /**
   * Checks run in a fixed order: object type, then volume name for volume requests, then caller
   * credentials. Each failed check returns status 22 with a logged message. Only then is the ACL
   * fetched from the cluster or the volume manager, which report their own failures through
   * errorMsg.
   */
  public CLDBProto.SecurityGetAclResponse securityGetAcl(RpcCallContext c, CLDBProto.SecurityGetAclRequest req) {
    CLDBProto.SecurityGetAclResponse.Builder respBuilder = CLDBProto.SecurityGetAclResponse.newBuilder();
    respBuilder.setCreds(cldbServer.getCldbCreds());
    AuditRecord auditRecord = cldbServer.getAuditRecord();
    // The audit op is set first, so rejected requests are still logged as ACL shows; the resource
    // is filled in only once the object type is known.
    auditRecord.setOp(AuditRecord.Op.aclShow);

    if (!req.hasObjectType()) {
      String errorString = "Object type is missing in the request";
      LOG.debug(errorString);
      return respBuilder
              .setStatus(22)
              .setErrorString(errorString)
              .build();
    }
    CLDBProto.SecureObjectType objType = req.getObjectType();
    if (objType == CLDBProto.SecureObjectType.OBJECT_TYPE_VOLUME && !req.hasName()) {
      String errorString = "Request does not have the name of the volume";
      LOG.debug(errorString);
      return respBuilder
              .setStatus(22)
              .setErrorString(errorString)
              .build();
    }
    Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    auditRecord.setCreds(creds);
    if(creds == null) {
      String errorString = "Request does not contain credentials of the caller";
      LOG.debug(errorString);
      return respBuilder
               .setStatus(22)
               .setErrorString(errorString)
               .build();
    }

    Security.AccessControlList acl = null;
    StringBuilder errorMsg = new StringBuilder();
    switch(objType) {
      case OBJECT_TYPE_CLUSTER:
        auditRecord.setResource("cluster");
        acl = cluster.getAcl(creds, errorMsg);
        break;
      case OBJECT_TYPE_VOLUME:
        auditRecord.setResource(req.getName());
        acl = volumeManager.getVolumeAcl(req.getName(), creds, errorMsg);
        break;
      default:
      {
        String errorString = "Invalid object type " + objType.toString();
        LOG.debug(errorString);
        return respBuilder
                .setStatus(22)
                .setErrorString(errorString)
                .build();
      }
    }
    // A null ACL means the lookup was refused or failed; the callee's message is returned with
    // status 2.
    if (acl == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(errorMsg.toString());
      }
      return respBuilder.setStatus(2)
              .setErrorString(errorMsg.toString()).build();
    }
    ACL aclHelper = new ACL(acl);
    Security.AccessControlList aclList;
    // With a principal, the ACL is narrowed to entries for that id, and ACL.isUid decides whether
    // the id is matched as a uid or a gid. Without one, the full list is returned.
    if (req.hasPrincipal()) {
      int principalId = req.getPrincipal().getPrincId();
      aclList = aclHelper.getAclList(principalId, ACL.isUid(principalId));
    } else {
      aclList = aclHelper.getAclList();
    }
    // The cluster owner's uid is always included as the cluster admin, even for volume ACLs.
    return respBuilder.setStatus(0).setAcl(aclList)
            .setClusterAdmin(cluster.getOwnerUid()).build();
  }

  /**
   * Validates the object type, caller credentials and ACL presence, each failure giving status 22.
   * It then returns the cluster's or volume manager's own response unchanged, so those managers
   * decide authorization and the final status.
   */
  CLDBProto.SecurityModifyAclResponse securityModifyAcl(RpcCallContext c, CLDBProto.SecurityModifyAclRequest req) {
    Security.CredentialsMsg cldbCreds = cldbServer.getCldbCreds();
    AuditRecord auditRecord = cldbServer.getAuditRecord();
    auditRecord.setOp(AuditRecord.Op.aclModify);

    if (!req.hasObjectType()) {
      String errorString = "Object type is missing in the request";
      LOG.debug(errorString);
      return CLDBProto.SecurityModifyAclResponse.newBuilder().setCreds(cldbCreds)
              .setStatus(22)
              .setErrorString(errorString)
              .build();
    }
    Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    auditRecord.setCreds(creds);
    if(creds == null) {
      String errorString = "Request does not contain credentials of the caller";
      LOG.debug(errorString);
      return CLDBProto.SecurityModifyAclResponse.newBuilder().setCreds(cldbCreds)
              .setStatus(22)
              .setErrorString(errorString)
              .build();
    }
    if (!req.hasAcl()) {
      String errorString = "Request does not contain the modified ACL";
      LOG.debug(errorString);
      return CLDBProto.SecurityModifyAclResponse.newBuilder().setCreds(cldbCreds)
              .setStatus(22)
              .setErrorString(errorString)
              .build();
    }
    switch(req.getObjectType()) {
      case OBJECT_TYPE_CLUSTER:
        auditRecord.setResource("cluster");
        return cluster.updateAcl(creds, req);
      case OBJECT_TYPE_VOLUME:
      {
        // The volume name is checked only after credentials and the ACL, and only for volume
        // requests.
        if (!req.hasName()) {
          String errorString = "Request does not have the name of the volume";
          LOG.debug(errorString);
          return CLDBProto.SecurityModifyAclResponse.newBuilder().setCreds(cldbCreds)
                  .setStatus(22)
                  .setErrorString(errorString)
                  .build();
        }
        auditRecord.setResource(req.getName());
        return volumeManager.updateVolumeAcl(creds, req);
      }
    }
    // Reached only for object types the switch does not handle, since both handled cases return.
    String errorString = "The request has an invalid object type " + req.getObjectType().toString();
    LOG.debug(errorString);
    return CLDBProto.SecurityModifyAclResponse.newBuilder().setCreds(cldbCreds)
            .setStatus(22)
            .setErrorString(errorString)
            .build();
  }

  /**
   * Returns the given credentials with an encrypted impersonation message attached, or null when
   * an argument is missing, the ticket's scope excludes the target, or encryption fails.
   */
  public Security.CredentialsMsg getImpersonatedCreds(Security.CredentialsMsg creds, Security.Ticket ticket, Security.Key key) {
    if (ticket == null || creds == null || key == null) {
      LOG.error("Invalid parameters passed to getimpersonationMsg");
      return null;
    }

    /*
      Ticket may be scoped by impersonated uids or gids. When those fields are
      populated then a ticket only allows the bearer of the ticket to
      impersonate those uids or gids. Check if the current uid or gid fall within
      the allowed uids and gids.
    */
    boolean canImpersonate = false;
    List<Integer> impersonatedUids = new ArrayList<Integer>();
    List<Integer> impersonatedGids = new ArrayList<Integer>();
    // A ticket with no impersonated uids or gids is unrestricted. Otherwise the target passes if
    // its uid is listed, or if any of its gids is listed. For example, a ticket scoped to uids
    // [1000] and no gids rejects creds with uid 2000 and gids [50].
    if (ticket.getImpersonatedUidsList().size() <= 0 && ticket.getImpersonatedGidsList().size() <= 0) {
      canImpersonate = true;
    } else {
        impersonatedUids = ticket.getImpersonatedUidsList();
        impersonatedGids = ticket.getImpersonatedGidsList();

        if (impersonatedUids != null) {
          if (impersonatedUids.contains(creds.getUid())) {
            canImpersonate = true;
          }
        }
        if (!canImpersonate) {
          if (impersonatedGids != null && impersonatedGids.size() > 0) {
            List<Integer> credGidList = creds.getGidsList();
            if (credGidList != null && credGidList.size() > 0) {
              for (Integer impersonatedGid : impersonatedGids) {
                if (credGidList.contains(impersonatedGid)) {
                  canImpersonate = true;
                  break;
                }
              }
            }
          }
        }
    }

    if (!canImpersonate) {
      LOG.error("Could not generate impersonated creds for uid " + creds.getUid() + " as the ticket " +
                "is scoped for uids " + impersonatedUids + " gids " + impersonatedGids);

      return null;
    }

    Security.ImpersonationMsg.Builder impersonationMsg = Security.ImpersonationMsg.newBuilder();
    // The impersonating uid is the ticket holder's and the target is the supplied credentials;
    // expiry and creation times are copied from the ticket, so the message lives no longer than
    // the ticket.
    impersonationMsg.setImpersonatingUid(ticket.getUserCreds().getUid());
    impersonationMsg.setTargetUid(creds.getUid());
    for (Integer gid : creds.getGidsList()) {
      impersonationMsg.addTargetGids(gid);
    }
    impersonationMsg.setExpiryTime(ticket.getExpiryTime());
    impersonationMsg.setCreationTime(ticket.getCreationTimeSec());

    MutableInt err = new MutableInt();
    byte[] encryptedImpersonationMsg = com.galvitor.security.Security.Encrypt(key, impersonationMsg.build().toByteArray(), err);
    // Failure is judged by the error code, not by the returned array.
    if (err.GetValue() != 0) {
      LOG.error("Could not encrypt the impersonated creds with server key");
      return null;
    }

    // The builder starts from a copy of the input credentials, so uid, gids and user name carry
    // over and only the encrypted message is added.
    Security.CredentialsMsg.Builder impersonatedCreds = Security.CredentialsMsg.newBuilder(creds);
    impersonatedCreds.setEncryptedImpersonationMsg(ByteString.copyFrom(encryptedImpersonationMsg));

    return impersonatedCreds.build();
  }
}

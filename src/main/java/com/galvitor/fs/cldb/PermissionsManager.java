/*
 * Answers permission questions for the cluster control service: it builds permission-query
 * responses that carry user credentials, licenses, cluster configuration and volume or
 * security-policy properties, and it decides whether given credentials may perform a named cluster
 * or volume action. A single shared instance is configured once through initializeInstance, which
 * stores the root-handling flags and the owner uid and creates the ACL controllers that all later
 * checks use. Action checks map each UserActions value to a capability mask and pass it to the
 * cluster or volume controller. Cluster full control, when checked, grants most volume actions
 * before the volume's own ACL is consulted.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eagerly created singleton whose fields stay null or zero until initializeInstance runs, so every
 * permission check depends on that call having happened first.
 */
public class PermissionsManager {

    private static final Log LOG = LogFactory.getLog(PermissionsManager.class);
    private CLDBConfiguration conf;
    private CLDBServer cldbServer = null;
    private SecurityManager securityManager;
    private ClusterAccessController clusterAccessController;
    private VolumeAccessController volAccessController;
    /**
     * Holds the properties passed at initialization only when no server instance was available;
     * otherwise it stays null and the properties are read live from the server.
     */
    private CLDBProto.ClusterProperties clusterProps;
    private int clusterOwnerUid;
    /**
     * Root-handling flags consulted by hasAdminCredentials; rejectRoot is tested first, so it wins
     * when both are set.
     */
    private boolean rejectRoot;
    private boolean squashRoot;

    /**
     * Private so that getInstance is the only way to reach the shared instance.
     */
    private PermissionsManager() {
    }

    private static PermissionsManager instance = new PermissionsManager();

    public static PermissionsManager getInstance() {
        return instance;
    }

    /**
     * One entry in the list built by getUserPermissions, pairing a display action name with the
     * allow result; as a non-static inner class, each instance keeps a reference to the enclosing
     * manager.
     */
    public class ActionPermission {
        public String action;
        public boolean allow;

        ActionPermission(String name, boolean val) {
            action = name;
            allow = val;
        }
    }

    /**
     * Synchronized so that concurrent initializations do not interleave their field writes; a
     * later call replaces both controllers and undoes any controller set earlier through the
     * setters.
     */
    public synchronized void initializeInstance(Cluster cluster,
                                                int uid,
                                                boolean rejRoot,
                                                boolean sqsRoot,
                                                CLDBProto.ClusterProperties props) {
        this.cldbServer = CLDBServerHolder.getInstance();
        this.securityManager = SecurityManager.getInstance();
        this.conf = CLDBConfigurationHolder.getInstance();
        this.clusterAccessController = new ClusterAclProcessor(cluster);
        this.volAccessController = new VolumeAclProcessor();

        this.clusterOwnerUid = uid;
        this.rejectRoot = rejRoot;
        this.squashRoot = sqsRoot;
        // When a server holder exists, clusterProps is nulled so that getClusterProperties reads
        // the server's current properties instead of a stale snapshot.
        if (cldbServer == null) {
            clusterProps = props;
        } else {
            clusterProps = null;
        }
    }

    public boolean isRejectRootEnabled() {
        return rejectRoot;
    }

    public boolean isSquashRootEnabled() {
        return squashRoot;
    }

    public int getClusterOwnerUid() {
        return clusterOwnerUid;
    }

    /**
     * Returns the snapshot captured at initialization if one was stored, otherwise delegates to
     * the server; with neither present this dereferences a null server.
     */
    public CLDBProto.ClusterProperties getClusterProperties() {
        if (clusterProps == null) {
            return cldbServer.getClusterProperties();
        } else {
            return clusterProps;
        }
    }

    /**
     * Replaces the controller used by canPerformAction, so it must be called after
     * initializeInstance or it will be overwritten.
     */
    public void setClusterAccessController(ClusterAccessController controller) {
        this.clusterAccessController = controller;
    }

    /**
     * Replaces the controller used by canPerformActionOnVolume, with the same ordering rule as the
     * cluster controller setter.
     */
    public void setVolumeAccessController(VolumeAccessController controller) {
        this.volAccessController = controller;
    }

    /**
     * Asks the server's license manager, so it needs an initialized server instance.
     */
    private boolean hasFeatureLicense(License.Feature feature) {
        return cldbServer.getLicenseManager().isLicensed(feature);
    }

    /*
     * Looks up the credentials of each requested user (applying the requested
     * cluster op masks, if any) and fills in the available licenses, the
     * cluster configuration and the properties of the requested entities.
     */
    CLDBProto.PermissionsQueryResponse processPermissionsQueryRequest(RpcCallContext ctx,
                                                             CLDBProto.PermissionsQueryRequest req) {
        // Called before any request data is read; its return value is not used here.
        cldbServer.getCldbCreds();

        // The audit record is tagged as an ACL-modify operation up front so that early error
        // returns are still recorded with an operation.
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setOp(AuditRecord.Op.aclModify);

        // Resolves the caller from the RPC context and the optional creds in the request; a
        // request without creds passes null and leaves the lookup to the server.
        Security.CredentialsMsg callerCreds = cldbServer.getUserCreds(ctx,
                req.hasCreds() ? req.getCreds() : null);
        auditRecord.setCreds(callerCreds);

        CLDBProto.PermissionsQueryResponse.Builder resp = CLDBProto.PermissionsQueryResponse.newBuilder()
                .setCreds(callerCreds);

        // A caller that cannot be resolved gets status 22 with the response still carrying the
        // (null-derived) creds builder state.
        if (callerCreds == null) {
            String errorString = "Request does not contain credentials of the caller";
            if (LOG.isDebugEnabled()) {
                LOG.debug("processPermissionsQueryRequest: " + errorString);
            }

            return resp.setStatus(22)
                        .setErrorString(errorString).build();
        }

        // At least one user name is required; an empty list ends the request with status 22 before
        // any lookup is done.
        if (req.getUserNamesCount() == 0) {
            String errorString = "Request does not contain user name";
            if (LOG.isDebugEnabled()) {
                LOG.debug("processPermissionsQueryRequest: " + errorString);
            }

            return resp.setStatus(22)
                        .setErrorString(errorString).build();
        }
        // Index into the optional cluster op masks, advanced only when a mask is used, so masks
        // are matched to users by position: with 3 users and 2 masks, users 1 and 2 get masks 0
        // and 1 and user 3 keeps its looked-up capabilities.
        List<CLDBProto.UserInfo> userInfos = new ArrayList<>(req.getUserNamesCount());
        int i = 0;
        for (String name : req.getUserNamesList()) {
            Security.CredentialsMsg creds = null;
            try {
                creds = securityManager.getUserCredentials(name);
                // When a mask exists for this position, the looked-up credentials are rebuilt with
                // a Capabilities message holding only that cluster ops mask, replacing whatever
                // capabilities the lookup returned.
                if (i < req.getClusterOpMasksCount()) {
                    creds = Security.CredentialsMsg.newBuilder(creds).setCapabilities(
                        Security.Capabilities.newBuilder().setClusterOpsMask(req.getClusterOpMasks(i++)).build()).build();
                }
            } catch (SecurityException se) {
                 if (LOG.isErrorEnabled()) {
                    LOG.error("User not found " + name, se);
                 }
                 // A user that cannot be found is still accepted if a mask remains for its
                 // position; it then gets credentials made of that mask alone, with no uid or
                 // groups set. Otherwise the whole request fails with status 22.
                 if (i < req.getClusterOpMasksCount()) {
                    creds = Security.CredentialsMsg.newBuilder().setCapabilities(
                        Security.Capabilities.newBuilder().setClusterOpsMask(req.getClusterOpMasks(i++)).build()).build();
                 }
                 else return resp.setStatus(22).setErrorString("user not found: " + name).build();
            }
            // Reached when the lookup returned null without throwing and no mask was applied; the
            // request fails on the first such user and no user info is added.
            if (creds == null) {
                return resp.setStatus(22).setErrorString("user not found: " + name).build();
            }

            // Each user's entry carries the requested name as given plus the final credentials, in
            // request order.
            CLDBProto.UserInfo uInfo = CLDBProto.UserInfo.newBuilder().setName(name)
                                                  .setCreds(creds)
                                                  .build();
            userInfos.add(uInfo);
        }

        resp.addAllUserInfo(userInfos);

        // The returned license flags come from the license manager at the time of this request.
        CLDBProto.LicensesAvailable licInfo = CLDBProto.LicensesAvailable.newBuilder()
                .setCreateMirror(hasFeatureLicense(License.Feature.MIRRORING))
                .setCreateMirror(hasFeatureLicense(License.Feature.DATA_PLACEMENT))
                .build();

        resp.setLicense(licInfo);

        // Reports which ACE features the configuration enables, together with the owner uid and
        // root flags stored at initialization and the current cluster properties.
        CLDBProto.ClusterConfiguration cCfg =
           CLDBProto.ClusterConfiguration.newBuilder()
            .setClusterAceSupported(conf.clusterAceSupportFeatureEnabled())
            .setVolumeAceSupported(conf.volumeAceSupportFeatureEnabled())
            .setClusterOwnerUid(clusterOwnerUid)
            .setProps(getClusterProperties())
            .setRejectRoot(rejectRoot)
            .setSquashRoot(squashRoot)
            .build();

        resp.setConfig(cCfg);

        // Entities are processed in request order and appended to the response one by one, after
        // user info, license and config have been set.
        for (CLDBProto.PermEntity permEntry : req.getEntitiesList()) {
            StringBuilder errMsg = new StringBuilder();
            CLDBProto.PermRespEntity entity = null;

            switch (permEntry.getType()) {
                // A cluster entity needs no lookup, so only its type is echoed back.
                case OBJECT_TYPE_CLUSTER:
                     entity = CLDBProto.PermRespEntity.newBuilder()
                                    .setType(permEntry.getType())
                                    .build();
                     break;
                case OBJECT_TYPE_VOLUME:
                     CLDBProto.VolumeProperties volProp =processVolumePermEntity(permEntry, auditRecord, errMsg);
                     // A missing volume ends the whole request with status 2; the fresh builder
                     // used here drops the user info, license and config already gathered and
                     // keeps only the caller creds and the error.
                     if (volProp == null) {
                         String errmsg = "Permission fetch failed: " + errMsg.toString();
                         int status = 2;
                         return CLDBProto.PermissionsQueryResponse.newBuilder()
                                                        .setCreds(callerCreds)
                                                        .setErrorString(errmsg)
                                                        .setStatus(status)
                                                        .build();
                     } else {
                         entity = CLDBProto.PermRespEntity.newBuilder()
                                                .setType(permEntry.getType())
                                                .setVolProp(volProp)
                                                .build();
                     }
                     break;
                 // Security policies follow the same pattern as volumes: properties are attached
                 // on success, and a lookup failure ends the request with status 2 and the same
                 // reduced response.
                 case OBJECT_TYPE_SECURITYPOLICY:
                     Common.SecurityPolicyProperties secPolProp =
                              processSecurityPolicyPermEntity(permEntry, auditRecord, errMsg);
                     if (secPolProp == null) {
                         String errmsg = "Permission fetch failed: " + errMsg.toString();
                         int status = 2;
                         return CLDBProto.PermissionsQueryResponse.newBuilder()
                                                     .setCreds(callerCreds)
                                                     .setErrorString(errmsg)
                                                     .setStatus(status)
                                                     .build();
                     } else {
                         entity = CLDBProto.PermRespEntity.newBuilder()
                                                .setType(permEntry.getType())
                                                .setSecPolProp(secPolProp)
                                                .build();
                     }
                     break;
                 // Any other entity type is skipped without adding an entry, so the response can
                 // hold fewer entities than the request.
                 default:
                     continue;
             }
             resp.addPermEntity(entity);
        }

        // Status 0 is set only after every user and entity was handled without an early return.
        resp.setStatus(0);
        return resp.build();
    }

    /**
     * Looks up one security policy and records it as the audited resource; the error text is
     * appended only when a buffer is passed.
     */
    private Common.SecurityPolicyProperties processSecurityPolicyPermEntity(CLDBProto.PermEntity permEntry, AuditRecord auditRecord, StringBuilder errMsg) {
        // The resource starts as the cluster and is replaced by the policy details only after a
        // successful lookup, so a failed lookup is audited against the cluster.
        auditRecord.setResource("cluster");
        Common.SecurityPolicyProperties spProp = this.getSecurityPolicyProperties(permEntry);
        if (spProp == null) {
            if (errMsg != null) {
                errMsg.append("Security policy not found: " + permEntry.getName());
            }
            return null;
        }
        // Each setResource call replaces the earlier value, so the audit record ends up with the
        // policy name.
        auditRecord.setResource("securitypolicy");
        auditRecord.setResource(spProp.getPolicyName());

        return spProp;
    }

    /**
     * Returns null without a lookup for a non-policy entity or an empty name; callers cannot tell
     * these cases apart from a policy that does not exist.
     */
    private Common.SecurityPolicyProperties getSecurityPolicyProperties(CLDBProto.PermEntity permEntry) {
        if (permEntry.getType() != CLDBProto.SecureObjectType.OBJECT_TYPE_SECURITYPOLICY) {
            return null;
        }
        if (permEntry.getName().isEmpty()) {
            return null;
        }

        String spName = permEntry.getName();
        // Reads from the shared active policy map; a name with no policy there yields null and an
        // info log.
        Common.SecurityPolicyProperties spProp = ActivePolicyMap.getInstance().getSecPolProps(spName);
        if (spProp == null && LOG.isInfoEnabled()) {
            LOG.info("getSecurityPolicyProperties: security policy not found: " + spName);
        }
        return spProp;
    }

    /**
     * Looks up one volume and records it as the audited resource; like the security-policy path,
     * it leaves the resource as the cluster when the lookup fails.
     */
    private CLDBProto.VolumeProperties processVolumePermEntity(CLDBProto.PermEntity permEntry, AuditRecord auditRecord, StringBuilder errMsg) {
        auditRecord.setResource("cluster");
        CLDBProto.VolumeProperties volProp = this.getVolumeProperties(permEntry);
        if (volProp == null) {
            // Only a volume-type entity turns a null result into an error message; for other types
            // the null falls through to the return below.
            if (permEntry.getType() == CLDBProto.SecureObjectType.OBJECT_TYPE_VOLUME) {
                if (errMsg != null) {
                     errMsg.append("volume not found: " + permEntry.getName());
                }
                return null;
            }
        } else {
            // Of these two calls, the second replaces the first, leaving the volume name as the
            // audited resource.
            auditRecord.setResource("volume");
            auditRecord.setResource(volProp.getVolumeName());
        }
        return volProp;
    }

    /**
     * Returns null for a non-volume entity or an empty name before asking the volume manager.
     */
    private CLDBProto.VolumeProperties getVolumeProperties(CLDBProto.PermEntity permEntry) {
        if (permEntry.getType() != CLDBProto.SecureObjectType.OBJECT_TYPE_VOLUME) {
            return null;
        }
        if (permEntry.getName().isEmpty()) {
            return null;
        }

        String volName = permEntry.getName();
        // Resolves the volume by name through the shared volume manager; null means no such
        // volume.
        CLDBProto.VolumeProperties volProp = VolumeManager.getInstance().getVolumePropertiesFromName(volName);
        if (volProp == null && LOG.isInfoEnabled()) {
            LOG.info("getVolumeProperties: volume not found: " + volName);
        }
        return volProp;
    }


    /**
     * Builds one ActionPermission per applicable UserActions value: with a null volume only
     * actions named with the Cluster prefix are evaluated, and with a volume only those named with
     * the Volume prefix.
     */
    public List<ActionPermission> getUserPermissions(Security.CredentialsMsg userCreds,
                                             CLDBProto.VolumeProperties volProp) {

        // Capacity is sized for every action, although the cluster and volume filters below add
        // only a subset.
        List<ActionPermission> permissions = new ArrayList<ActionPermission>(CLDBProto.UserActions.values().length);
        for (CLDBProto.UserActions action : CLDBProto.UserActions.values()) {
            /* Look for actions applicable for a volume only when responding
             * for a particular volume. Or to put it other way, skip volume
             * related permissions when responding for cluster.
             */

            String fieldname = action.name();
            // Volume-create style cluster actions lose the leading Cluster part of their name for
            // display, so ClusterVolCreate becomes VolCreate while ClusterRead stays as it is.
            if (fieldname.startsWith("ClusterVol")) {
                fieldname = fieldname.substring("Cluster".length());
            }
            boolean allow = false;
            // Prefix checks use the unmodified enum name, so a renamed ClusterVol action is still
            // treated as a cluster action.
            if (action.name().startsWith("Cluster")) {
                if (volProp != null) {
                    continue;
                }
                allow = canPerformClusterAction(action, userCreds);
            } else if (action.name().startsWith("Volume")) {
                if (volProp == null) {
                    continue;
                }
                allow = canPerformVolumeAction(action, userCreds, volProp);
            } else if (action.name().startsWith("SecurityPolicy")) {
                continue;
            }

            permissions.add(new ActionPermission(fieldname, allow));
        }

        return permissions;
    }

    /**
     * Maps each cluster action to a capability check; null action or creds is refused before the
     * switch.
     */
    public boolean canPerformClusterAction_orig(CLDBProto.UserActions action, Security.CredentialsMsg creds) {
        if (action == null || creds == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("canPerformClusterAction:action or creds is null");
            }
            return false;
        }
        switch (action) {
            case ClusterRead:
            case ClusterAeLookup:
            case ClusterVolList:
            case ClusterFsList:
            case ClusterAlarmList:
            case ClusterAddAlarm:
            case ClusterRemoveAlarm:
            case ClusterEditAlarm:
            case ClusterGetId:
            case ClusterShowLicense:
            case ClusterShowCertRevokeList:
            case ClusterGetTopology:
            case ClusterClusterGroupList:
            case ClusterGroupSyncGet:
                return hasClusterRead(creds);

            // Creating a volume for oneself needs only the volume-create capability, unlike the
            // ForOther and audit variants below, which need full control.
            case ClusterVolCreate:
                return hasVolumeCreatePermission(creds);

            // Cluster Full Control
            case ClusterVolCreateForOther:
            case ClusterVolCreateAudit:
                case ClusterVolCreateForceAudit:
                    case ClusterVolCreateCoalesceInterval:
                    case ClusterVolCreateEnableAudit:
                        case ClusterVolCreateDisableAudit:
                            case ClusterVolCreateWireSecurity:
            case ClusterAeRemove:
            case ClusterAeModify:
            case ClusterFsRemove:
            case ClusterFsMove:
            case ClusterFsModify:
            case ClusterFsMarkMaint:
            case ClusterFsFailover:
            case ClusterFsAllow:
                case ClusterVipAdd:
                case ClusterVipEdit:
                case ClusterVipMove:
                case ClusterVipRemove:
                case ClusterUpdateAlarm:
                case ClusterAddLicense:
                case ClusterRemoveLicense:
                case ClusterAddCertRevokeList:
                case ClusterFeatureEnable:
                case ClusterFeatureList:

                case ClusterCanRemoveSp:
                case ClusterChangeLog:

                case ClusterAddtoBlacklist:
                case ClusterProcessBlacklist:
                case ClusterRemSsDeleteAdd:
                case ClusterDbReplGatewayConfigSet:
                case ClusterDbReplGatewayConfigDelete:
                case ClusterClusterGroupSetMaster:
                case ClusterClusterGroupAdd:
                case ClusterChangeSsoConf:
                case ClusterClusterGroupRemove:
                case ClusterClusterGroupReset:
                case ClusterClusterGroupAddExternalServer:
                case ClusterClusterGroupUpdate:
                case ClusterClusterGroupDeleteTable:
                case ClusterVolumeUsageMetricsFetch:
                case ClusterServicesDisablePolicy:
                case ClusterInstallerStateAdd:
                case ClusterInstallerStateUpdate:
                case ClusterInstallerStateRemove:
                case ClusterInstallerStateGet:
                case ClusterInfraStateAdd:
                case ClusterInfraStateUpdate:
                case ClusterInfraStateRemove:
                case ClusterInfraStateGet:
                case ClusterInstallerTableUpdate:
                case ClusterInstallerTableGet:
                case ClusterInstallerTableRemove:
                case ClusterS3GNSProc:
                case ClusterClusterRestoreTableProc:

                    // With no configuration loaded, these actions fall back to the plain
                    // full-control check.
                    if (conf != null) {
                        // Only the cluster owner is allowed while in MASTER_REGISTER_READY mode.
                        if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) {
                            return hasAdminCredentials(creds);
                        }
                    }
                    return hasClusterFC(creds);

            // Cluster Admin
            case ClusterAdmin:
                // Admin, volume update, security policy creation, start/stop and ACL edit each map
                // to their own single check rather than to full control.
                return hasClusterAdmin(creds);

            // Cluster Volume Update
            case ClusterVolUpdate:
                // Volume update is limited to the cluster owner uid, subject to the root rules in
                // hasAdminCredentials, and is not decided by any ACL.
                return hasAdminCredentials(creds);

            case ClusterCreateSecurityPolicy:
                return hasClusterCreateSecurityPolicy(creds);

                 // Cluster Start Stop Services
            case ClusterStartStopService:
                return hasClusterStartStop(creds);

            // Cluster Edit Acl
            case ClusterAclUpdate:
                return hasClusterAclEdit(creds);

            // Any action not listed above, including every volume action, is refused and logged as
            // invalid.
            default:
                if (LOG.isErrorEnabled()) {
                    LOG.error("canPerformClusterAction: invalid action: " + action);
                }
                return false;
        }
    }

    /**
     * Maps each volume action to checks against the given volume's properties; null action or
     * creds is refused first.
     */
    public boolean canPerformVolumeAction_orig(CLDBProto.UserActions action,
                                                     Security.CredentialsMsg creds,
                                                     CLDBProto.VolumeProperties volProp) {
        if (action == null || creds == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("canPerformVolumeAction:action or creds is null");
            }
            return false;
        }
        switch (action) {
            // Volume Full Control
            case VolumePutInGfsck:
            case VolumeRemoveFromGfsck:
            case VolumeSnapshotRestore:
                return hasVolumeFullControl(volProp, creds);
            
            case VolumeLookup:
                // Lookup succeeds with cluster read alone, so a user with no rights on the volume
                // can still look it up.
                return hasClusterRead(creds) || hasVolumeFullControl(volProp, creds);

            // Snapshot create and remove go through the default overload, which accepts cluster
            // full control before consulting the volume ACL.
            case VolumeSnapshotCreate:
            case VolumeSnapshotRemove:
                return hasSnapshotCreateDelete(volProp, creds, null);

            case VolumeSnapshotList:
                return hasSnapshotList(volProp, creds, null);

            // Snapshot preserve reuses the edit-configuration mask rather than a snapshot-specific
            // one.
            case VolumeSnapshotPreserve:
                return hasVolumeModifyWithClusterFC(volProp, creds, null);

            case VolumeSnapshotUpdate:
                return hasSnapshotEditWithClusterFC(volProp, creds, null);

            // Volume removal is granted through either cluster full control or the volume delete
            // capability.
            case VolumeRemove:
                return hasVolumeRemovePermissions(volProp,creds);

            // Volume Properties Modify
            case VolumeRename:
            case VolumeMove:
            case VolumeEdit:
                case VolumePromote:
                case VolumeChangeMirror:
                return hasVolumeModifyWithClusterFC(volProp, creds, null);

            // Volume Admin
            // same as cluster full control
            case VolumeAEUpdate:
            case VolumeWormUpdate:
                case VolumeNoteUpdate:
                case VolumeAuditUpdate:
                    case VolumeForceAuditUpdate:
                    case VolumeCoalesceIntervalUpdate:
                    case VolumeFsAuditEnableUpdate:
                        case VolumeFsAuditDisableUpdate:
                            case VolumeWireSecurityUpdate:
                // These settings ignore the volume's own ACL and depend only on cluster full
                // control.
                return hasClusterFC(creds);

            // Volume Acl List
            case VolumeAclList:
                // Listing ACLs passes with volume full control or volume admin, or with cluster
                // read or full control.
                return hasVolumeAclListPerms(volProp, creds);

            // Volume Acl Edit
            case VolumeAclUpdate:
            case VolumeAceUpdate:
                // ACL edits skip the cluster full-control shortcut and need either owner
                // credentials or the volume's edit-ACL capability.
                return hasAdminCredentials(creds) ||
                       hasVolumeAclEditPermission(volProp, creds);

            // Cluster actions and unknown values land here and are refused.
            default:
                if (LOG.isErrorEnabled()) {
                    LOG.error("canPerformVolumeAction: invalid action: " + action);
                }
                return false;
        }
    }

    /**
     * Passes the cluster full-control flag explicitly, so holders of cluster full control may edit
     * any volume's configuration.
     */
    private boolean hasVolumeModifyWithClusterFC(CLDBProto.VolumeProperties volProp, Security.CredentialsMsg creds,
                                                        StringBuilder errMsg) {
        int bitMask = SecurityCommandHelper.VOLUME_EDIT_CONFIGURATION_MASK;
        return canPerformActionOnVolume(volProp, creds, bitMask, errMsg, true);
    }

    /**
     * The only volume helper that turns off the cluster full-control shortcut, so the volume ACL
     * alone decides.
     */
    private boolean hasVolumeAclEditPermission(CLDBProto.VolumeProperties volProp, Security.CredentialsMsg creds) {
        int bitMask = SecurityCommandHelper.VOLUME_EDIT_ACL_MASK;
        return canPerformActionOnVolume(volProp, creds, bitMask, null, false);
    }

    private boolean hasVolumeRemovePermissions(CLDBProto.VolumeProperties volProp, Security.CredentialsMsg creds) {
        int bitMask = SecurityCommandHelper.VOLUME_DELETE_MASK;
        return canPerformActionOnVolume(volProp, creds, bitMask, null);
    }

    private boolean hasVolumeFullControl(CLDBProto.VolumeProperties volProp, Security.CredentialsMsg creds) {
        int bitMask = SecurityCommandHelper.VOLUME_FULL_CONTROL_MASK;
        return canPerformActionOnVolume(volProp, creds, bitMask, null);
    }

    /**
     * Combines two bit masks with OR; whether the controller needs any or all of the bits depends
     * on its canPerformAction.
     */
    private boolean hasVolumeAclListPerms(CLDBProto.VolumeProperties volProp, Security.CredentialsMsg creds) {
        int volBitMask = SecurityCommandHelper.VOLUME_FULL_CONTROL_MASK |
                         SecurityCommandHelper.VOLUME_ADMIN_MASK;
        int clusterBitMask = SecurityCommandHelper.CLUSTER_READ_MASK |
                             SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;
        // The volume check runs first and already passes for cluster full control, so the cluster
        // check adds cluster read as a further route.
        return canPerformActionOnVolume(volProp, creds, volBitMask, null) ||
               canPerformAction(creds, clusterBitMask);
    }

    /**
     * Each of the cluster helpers below passes a single cluster mask to canPerformAction and adds
     * no checks of its own.
     */
    private boolean hasClusterFC(Security.CredentialsMsg creds) {
        return canPerformAction(creds, SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK);
    }

    private boolean hasClusterStartStop(Security.CredentialsMsg creds) {
        return canPerformAction(creds, SecurityCommandHelper.CLUSTER_START_STOP_SERVICES_MASK);
    }

    private boolean hasClusterRead(Security.CredentialsMsg creds) {
        return canPerformAction(creds, SecurityCommandHelper.CLUSTER_READ_MASK);
    }

    private boolean hasClusterAdmin(Security.CredentialsMsg creds) {
        return canPerformAction(creds, SecurityCommandHelper.CLUSTER_ADMIN_MASK);
    }

    private boolean hasClusterAclEdit(Security.CredentialsMsg creds) {
        return canPerformAction(creds, SecurityCommandHelper.CLUSTER_EDIT_ACL_MASK);
    }

    private boolean hasClusterCreateSecurityPolicy(Security.CredentialsMsg creds) {
        return canPerformAction(creds, SecurityCommandHelper.CLUSTER_CREATE_SECURITY_POLICY_MASK);
    }

    private boolean hasVolumeCreatePermission(Security.CredentialsMsg creds) {
        return canPerformAction(creds, SecurityCommandHelper.CLUSTER_VOLUME_CREATE_MASK);
    }

    /**
     * Uses the default overload, so cluster full control also grants snapshot create and delete.
     */
    private boolean hasSnapshotCreateDelete(CLDBProto.VolumeProperties volProp, Security.CredentialsMsg creds,
                                            StringBuilder errorMsg) {
        int bitMask = SecurityCommandHelper.VOLUME_SNAPSHOT_CREATE_DELETE_MASK;
        return canPerformActionOnVolume(volProp, creds, bitMask, errorMsg);
    }

    /**
     * Snapshot listing reuses the edit-configuration mask on the volume, after the cluster read
     * check.
     */
    private boolean hasSnapshotList(CLDBProto.VolumeProperties volProp, Security.CredentialsMsg creds,
                                            StringBuilder errorMsg) {
        int bitMask = SecurityCommandHelper.VOLUME_EDIT_CONFIGURATION_MASK;
        // clusterReadPermission is included before looking for capability on volume.
        return hasClusterRead(creds)  || canPerformActionOnVolume(volProp, creds, bitMask, errorMsg);
    }

    /**
     * Cluster full control is applied by the default overload it calls, not by a check in this
     * method.
     */
    private boolean hasSnapshotEditWithClusterFC(CLDBProto.VolumeProperties volProp, Security.CredentialsMsg creds,
                                            StringBuilder errorMsg) {
        int bitMask = SecurityCommandHelper.VOLUME_EDIT_SNAPSHOT_INTERVAL_MASK;
        // clusterFullControlPermission is included before looking for capability on volume.
        return canPerformActionOnVolume(volProp, creds, bitMask, errorMsg);
    }


    /**
     * Owner check by uid only; groups and ACLs are not consulted.
     */
    public boolean hasAdminCredentials(Security.CredentialsMsg creds) {
        if (creds == null) {
            return false;
        }
        int callerUid = creds.getUid();
        // Root is handled specially: reject-root refuses outright, while squash-root swaps in the
        // nobody identity before the comparison.
        if (callerUid == 0) {
            if (rejectRoot) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("hasAdminCredentials: root is not admin since reject root is enabled");
                }
                return false;
            } else if (squashRoot) {
                // After squashing, root passes only if the nobody uid equals the owner uid; with
                // neither flag set, root passes only when the owner uid is 0.
                creds = NobodyCredentials.getInstance();
                callerUid = creds.getUid();
            }
        }
        // Example: owner uid 5000, caller uid 5000 gives true; caller uid 0 with both flags off
        // gives false because 0 differs from 5000.
        return callerUid == clusterOwnerUid;
    }

    /**
     * Delegates to the cluster controller and logs the controller's reason on refusal, along with
     * the mask.
     */
    public boolean canPerformAction(Security.CredentialsMsg creds, int actionMask) {
        StringBuilder errorMsg = new StringBuilder();
        boolean retval = clusterAccessController.canPerformAction(creds, actionMask, errorMsg);
        // The mask is printed as eight hex digits, so a mask of 16 appears as 0x00000010.
        if (retval == false) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Cannot perform Cluster Action: " + errorMsg.toString() +
                      " for actionMask: " + String.format("0x%08X", actionMask));
            }
        }
        return retval;
    }

    /**
     * Default overload that also checks cluster full control before the volume ACL.
     */
    boolean canPerformActionOnVolume(CLDBProto.VolumeProperties volProp,
                                            Security.CredentialsMsg creds,
                                            int actionMask,
                                            StringBuilder errorMsg) {
        return canPerformActionOnVolume(volProp, creds, actionMask, errorMsg, true);
    }

    /**
     * Checks cluster full control first when asked, so such users never reach the volume
     * controller; a cluster refusal here also writes an info log.
     */
    boolean canPerformActionOnVolume(CLDBProto.VolumeProperties volProp,
                                            Security.CredentialsMsg creds,
                                            int actionMask,
                                            StringBuilder errorMsg,
                                            boolean checkClusterFullControl) {
        if (checkClusterFullControl &&
            canPerformAction(creds, SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK)) {
            return true;
        }
        // The volume controller sees the same mask the caller passed and may append its reason to
        // errorMsg.
        return volAccessController.canPerformAction(volProp, creds, actionMask, errorMsg);
    }

    /**
     * Formats creds for logging, for example " user:(uid:1000, gids:[1000], not root)", adding the
     * user name first when one is present and not empty.
     */
    private String debugCredentialsMsg(Security.CredentialsMsg creds){
        if (creds == null) {
            return " user:(null)";
        }
        StringBuilder msg = new StringBuilder(" user:(");
        if(creds.hasUserName() && !creds.getUserName().isEmpty()){
            msg.append(creds.getUserName() + ", ");
        }
        msg.append("uid:" + creds.getUid() + ", gids:" + creds.getGidsList());
        msg.append(", ");
        if (creds.getIsRoot()) {
            msg.append("ROOT");
        } else {
            msg.append("not root");
        }    
        msg.append(")");
        return msg.toString();
    } 

    /**
     * Wraps the mapping above and writes the outcome at info level whenever it is a refusal or
     * debug logging is on.
     */
    public boolean canPerformClusterAction(CLDBProto.UserActions action, Security.CredentialsMsg creds) {
        boolean allowed = canPerformClusterAction_orig(action, creds);

        // Always log failed security requests
        if (!allowed || LOG.isDebugEnabled()) {
            // The message includes the formatted credentials and the action, ending in allowed or
            // NOT allowed.
            LOG.info("canPerformClusterAction: " + debugCredentialsMsg(creds)
                 + ", action " + action + (allowed ? " allowed." : " NOT allowed."));
        }
        return allowed;
    }


    /**
     * Volume counterpart of the logging wrapper; getUserPermissions calls it only when the volume
     * properties are present.
     */
    public boolean canPerformVolumeAction(CLDBProto.UserActions action,
                                          Security.CredentialsMsg creds,
                                          CLDBProto.VolumeProperties vprops) {
        boolean allowed = canPerformVolumeAction_orig(action, creds, vprops);

        // Always log failed security requests
        if (!allowed || LOG.isDebugEnabled()) {
            // The volume name is read from the properties to build the message, so it is read only
            // when this message is written.
            LOG.info("canPerformVolumeAction: " + debugCredentialsMsg(creds) + ", vol "
                    + vprops.getVolumeName() + ", action " + action
                    + (allowed ? " allowed." : " NOT allowed."));
        }
        return allowed;
    }
}

/*
 * Answers cluster permission checks and ACL reads and edits from the ACL kept in the cluster
 * properties, while every ACE request gets status 22 and a fixed message. canPerformAction checks
 * in a fixed order: properties present, credentials present, admin shortcut, then the ACL bit
 * check. getAcl and updateAcl instead ask PermissionsManager about named cluster actions.
 * updateAcl replaces or merges the ACL, drops empty entries, and writes the properties through
 * Cluster. Only after a successful write does it notify the policy server and the S3 side.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.security.ACL;
import com.galvitor.baseutils.utils.AclUtil;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.proto.Accesscontrol.GetClusterAcesRequest;
import com.galvitor.fs.cldb.proto.Accesscontrol.GetClusterAcesResponse;
import com.galvitor.fs.cldb.proto.Accesscontrol.SetClusterAcesRequest;
import com.galvitor.fs.cldb.proto.Accesscontrol.SetClusterAcesResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterAces;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.SecurityModifyAclRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SecurityModifyAclResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.UserActions;
import com.galvitor.fs.cldb.topology.S3ServerHandler;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.CredentialsMsg;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
    This class processes ACL requests for the Cluster
 */

public class ClusterAclProcessor extends ClusterAccessController {
    /**
     * The PermissionsManager singleton is captured once here and used by every check below.
     */
    private PermissionsManager permsManager;
    private Cluster cluster;
    private CLDBServer cldbServer;
    private static final Log LOG = LogFactory.getLog(ClusterAclProcessor.class);

    public ClusterAclProcessor(Cluster cluster) {
        permsManager = PermissionsManager.getInstance();
        this.cluster = cluster;
        cldbServer = CLDBServerHolder.getInstance();
    }

    @Override
    boolean canPerformAction(CredentialsMsg creds, int actionMask, StringBuilder errorMsg) {
        ClusterProperties props = permsManager.getClusterProperties();

        if (props == null) {
            // The message is appended only while the builder is empty, so a reason the caller
            // already placed there is kept. The same guard is used for every failure in this
            // method.
            if (errorMsg != null && errorMsg.length() == 0) {
                errorMsg.append ("Cluster is not Ready: Missing ClusterProperties");
            }

            return false;
        }

        if (creds == null) {
            LOG.info("Credentials missing in the Request");
            if (errorMsg != null && errorMsg.length() == 0) {
                errorMsg.append("Credentials missing in the Request");
            }

            return false;
        }

        // If cluster is Admin, Admin will have access without checking for ACLs
        if (permsManager.hasAdminCredentials(creds)) {
            // Admin credentials return before the ACL is looked at, so admins pass even when the
            // properties hold no ACL.
            return true;
        }

        // In some cases, ACL may not be available.
        // Allow roles to access cluster objects, if they have the
        // required roles.
        if(props.getAcl() == null){
            // When the ACL reads as null, the call fails only if the credentials carry no
            // cluster-ops mask. With such a mask, execution falls through to the ACL check below.
            if(!creds.hasCapabilities() || !creds.getCapabilities().hasClusterOpsMask()) {
                if (errorMsg != null && errorMsg.length() == 0) {
                    errorMsg.append("Missing ACLs in ClusterProperties");
                }
                return false;
            }
        }

        ACL acl = new ACL(props.getAcl());

        // The whole actionMask and the errorMsg go to ACL.verifyPermissions, which decides how the
        // requested bits combine.
        return acl.verifyPermissions(creds, actionMask, errorMsg);
    }

    @Override
    ClusterProperties.Builder setDefaultControls(ClusterProperties.Builder clusterBuilder, int ownerUid) {
        // The default ACL for the owner uid is stored as an ACL; no ACEs are set.
        return clusterBuilder.setAcl(getDefaultAclForCluster(ownerUid));
    }


    @Override
    AccessControlList getAcl(CredentialsMsg creds, StringBuilder errorMsg) {
        // errorMsg is appended to without a null check in every branch, so callers must pass a
        // builder.
        ClusterProperties props = cluster.getClusterProperties();

        if (props == null) {
            errorMsg.append("Cluster is Not Ready: Missing ClusterProperties");

            return null;
        }

        // Either the ClusterRead or the ClusterAdmin action is enough to read the ACL.
        if (!permsManager.canPerformClusterAction(UserActions.ClusterRead, creds) &&
                !permsManager.canPerformClusterAction(UserActions.ClusterAdmin, creds)) {
            errorMsg.append("User do not have permissions to read/access ACLs.");

            return null;
        }

        // A missing ACL only adds a message. The protobuf getter below then returns the default,
        // empty ACL rather than null.
        if (!props.hasAcl()) {
            errorMsg.append("Missing ACLs in Cluster Properties");
        }

        return props.getAcl();
    }

    @Override
    SecurityModifyAclResponse updateAcl(CredentialsMsg creds, SecurityModifyAclRequest req) {
        ClusterProperties props = cluster.getProperties();

        if (props == null) {
            return SecurityModifyAclResponse.newBuilder()
                    .setStatus(3)
                    .setErrorString("Cluster is Not Ready: Missing ClusterProperties")
                    .build();
        }

        // Denial returns status 1; later failures return 61 for a null ACL or the status from the
        // cluster write. Every response from here on carries the CLDB's own credentials.
        if (!permsManager.canPerformClusterAction(UserActions.ClusterAclUpdate, creds)) {
            return SecurityModifyAclResponse.newBuilder()
                    .setCreds(cldbServer.getCldbCreds())
                    .setStatus(1)
                    .setErrorString("User do not have permissions to update ACLs.")
                    .build();
        }

        AccessControlList oldAcl = props.getAcl();

        if (oldAcl == null) {
            return SecurityModifyAclResponse.newBuilder()
                    .setCreds(cldbServer.getCldbCreds())
                    .setStatus(61)
                    .setErrorString("ACL not found.")
                    .build();
        }

        AccessControlList.Builder newAclBuilder = null;

        // With the edit flag set, the request ACL is merged into the stored one by
        // AclUtil.mergeAcls; otherwise it replaces the stored ACL whole.
        if (req.hasEditFlag() && req.getEditFlag()) {
            newAclBuilder = AclUtil.mergeAcls(oldAcl, req.getAcl());
        } else {
            newAclBuilder = AccessControlList.newBuilder(req.getAcl());
        }

        // Empty entries are purged after the merge, so an edit that leaves a principal with
        // nothing is not stored.
        AccessControlList newAcl = AclUtil.purgeEmptyAclEntries(newAclBuilder).build();

        StringBuilder errMsg = new StringBuilder();

        int status = cluster.updateCluster(ClusterProperties.newBuilder(props).setAcl(newAcl).build(), errMsg);

        // A failed write returns here with the update's error text, before any policy-server or S3
        // notification is sent.
        if (status != 0) {
            return SecurityModifyAclResponse.newBuilder()
                    .setCreds(cldbServer.getCldbCreds())
                    .setStatus(status)
                    .setErrorString(errMsg.toString())
                    .build();
        }

        //send notifications to POM...
        ActivePolicyMap.getInstance().sendClusterInfoToPolicyServer();

        // Reflect the acl modifications in S3 Server.
        S3ServerManager.getInstance().sendClusterInfoToS3Server();
        S3ServerHandler.getInstance().sendFcUids();

        // The guard skips building both ACL strings, which resolve ids through user info, when
        // info logging is off.
        if(LOG.isInfoEnabled()) {
            LOG.info("[Modify ACL Req] IP: "+ Util.printIPAddress(cldbServer.getThreadLocalIPAddress()) + " uid: "+creds.getUid()+" old ACL "+AclUtil.buildAclString(oldAcl, cldbServer.getUserInfo())
                    + " new ACL " +AclUtil.buildAclString(newAcl, cldbServer.getUserInfo()));
        }

        // The response echoes the ACL as stored, after the merge and purge, not the ACL as
        // requested.
        return SecurityModifyAclResponse.newBuilder()
                .setCreds(cldbServer.getCldbCreds())
                .setStatus(0)
                .setAcl(newAcl)
                .build();
    }

    @Override
    SetClusterAcesResponse updateClusterAces(SetClusterAcesRequest setClusterAcesReq) {
         // ACEs are not supported if the ACEs feature has not yet been enabled
        return SetClusterAcesResponse.newBuilder()
                .setErrorString("ACEs have not yet been Enabled on this Version")
                .setStatus(22)
                .build();
    }

    @Override
    GetClusterAcesResponse getClusterAces(GetClusterAcesRequest req) {
        // ACEs are not supported if the ACEs feature has not yet been enabled
        return GetClusterAcesResponse.newBuilder()
                .setErrorString("ACEs have not yet been Enabled on this Version")
                .setStatus(22)
                .build();
    }

    /**
     * This always returns null. errorMsg may be null, in which case nothing is appended.
     */
    @Override
    public ClusterAces getClusterAces(StringBuilder errorMsg) {
        // ACEs are not supported if the ACEs feature has not yet been enabled
        if (errorMsg != null) {
            errorMsg.append("ACEs have not yet been Enabled on this Version");
        }

        return null;
    }
}

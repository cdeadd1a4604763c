package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.fs.cldb.jni.AceEvaluator;
import com.galvitor.fs.cldb.proto.Accesscontrol.GetClusterAcesRequest;
import com.galvitor.fs.cldb.proto.Accesscontrol.GetClusterAcesResponse;
import com.galvitor.fs.cldb.proto.Accesscontrol.SetClusterAcesRequest;
import com.galvitor.fs.cldb.proto.Accesscontrol.SetClusterAcesResponse;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterAceEntry;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterAces;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterActions;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterProperties;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.AclEntry;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.SecurityPrincipal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
    This class processes ACE requests for the Cluster
 */

public class ClusterAceProcessor  extends ClusterAccessController {
    private AceEvaluator aceEvaluator;
    private static final Logger Logger = LogManager.getLogger(ClusterAceProcessor.class);
    private CLDBServer cldbServer;
    private Cluster cluster;

    private static final int SUCCESS_STATUS = 0;
    private static final int MOST_SIGNIFICANT_BIT = 31;

    public ClusterAceProcessor(Cluster cluster) {
        this.cluster = cluster;
        cldbServer = CLDBServerHolder.getInstance();
        aceEvaluator = new AceEvaluator();
    }

    @Override
    /*
     *  canPerformAction takes user credential and a set of actions the user wants to perform
     *  and evaluates whether individual actions can be performed or not based on the aces
     *  If user credentials are not available or Aces are missing then user is not allowed
     *  to perform any action. Exception is User with Cluster Admin Privs, they will be allowed
     *  to performAction in all the cases even when Aces are Missing.
     */
    boolean canPerformAction(Security.CredentialsMsg creds, int actionMask, StringBuilder errorMsg) {
        PermissionsManager procPermsManager = PermissionsManager.getInstance();
        ClusterProperties props = procPermsManager.getClusterProperties();

        if (props == null) {
            if (errorMsg != null) {
                errorMsg.append ("Cluster is not Ready: Missing ClusterProperties");
            }

            return false;
        }

        if (creds == null) {
            Logger.info("Credentials missing in the Request");
            return false;
        }

        // If cluster is Admin, Admin will have access without checking for ACEs
        if (procPermsManager.hasAdminCredentials(creds)) {
            return true;
        }
        ClusterAces clusterAces = null;

        // Checking if ACEs or ACLs are available for the cluster; ACEs, once set, are preferred
        if (props.hasAces()) {
            clusterAces = props.getAces();
        } else if (props.hasAcl()) {
            clusterAces = clusterAclToClusterAces(props.getAcl());
        }

        // If neither ACLs nor ACEs are available, Authorization Fails
        if (clusterAces == null) {
            if (errorMsg != null) {
                errorMsg.append ("Neither ACLs not ACEs are present for the Cluster");
            }

            return false;
        }

        int i = 0;

        Logger.debug ("[cluster aces] checking perms for user id {}", creds.getUid());

        // Extracting each bit of cluster action and evaluating it for permissions
        for (int actionBitMask = actionMask; actionBitMask != 0; actionBitMask >>= 1) {
            // Skipping to the next bit, if current bit is not set
            boolean acesPresent = false;

            if ((actionBitMask & 1) == 0) {
                i++;
                continue;
            }

            ClusterActions clusterAction = ClusterActions.valueOf(i);
            Logger.debug("Verifying access for cluster action {}", clusterAction.name());

            for(ClusterAceEntry ace : clusterAces.getAcesList()) {
                if (ace.hasClusterAction() && ace.getClusterAction() == clusterAction) {
                    if (ace.hasExpr()) {
                        acesPresent = true;
                        if (aceEvaluator.checkAccess(creds, ace.getExpr().toStringUtf8())){
                            return true;
                        }
                    }

                }
            }

            // No ACEs have been provided for this action. It can be performed by anyone.
            if (!acesPresent) {
                return true;
            }

            i++;
        }

        // If we have reached this point, authorization fails for all requested actions
        if (errorMsg != null) {
            errorMsg.append ("Authorization Failure");
        }

        return false;
    }

    @Override
    ClusterProperties.Builder setDefaultControls(ClusterProperties.Builder clusterBuilder, int ownerUid) {
        ClusterAces defaultClusterAces = clusterAclToClusterAces(getDefaultAclForCluster(ownerUid));
        return clusterBuilder.setAces(defaultClusterAces);
    }

    @Override
    synchronized SetClusterAcesResponse updateClusterAces(SetClusterAcesRequest req) {
        if (req != null && req.hasAces()) {
            ClusterProperties currentProps = PermissionsManager.getInstance().getClusterProperties();

            if (currentProps == null){
                return SetClusterAcesResponse.newBuilder()
                        .setStatus(3)
                        .setErrorString("Cluster is Not Ready: Missing ClusterProperties")
                        .build();
            }

            // Check if the user can update cluster Aces
            int actionMask = (1 << ClusterActions.CLUSTER_ADMIN.getNumber());
            StringBuilder errorMsg = new StringBuilder();

            if (!canPerformAction(req.getCreds(), actionMask, errorMsg)) {
                return SetClusterAcesResponse.newBuilder()
                        .setStatus(22)
                        .setErrorString(errorMsg.toString())
                        .build();
            }

            ClusterAces newAces = req.getAces();

            // Merging of Aces, if requested for
            if (req.getMergeAces()) {
                newAces = mergeAces(currentProps.getAces(), newAces);
            }

            SetClusterAcesResponse.Builder responseBuilder = SetClusterAcesResponse.newBuilder();

            int status = cluster.updateCluster(ClusterProperties.newBuilder(currentProps).setAces(newAces).build());

            if (status != SUCCESS_STATUS) {
                responseBuilder.setErrorString("Unable to Update ClusterProperties with new ACEs");
            }

            return responseBuilder.setStatus(status)
                    .build();
        }

        return SetClusterAcesResponse.newBuilder()
                .setStatus(22)
                .setErrorString("Aces Missing in the Request")
                .build();
    }

    @Override
    // Returns the clusterAces Set for the Mapr cluster
    GetClusterAcesResponse getClusterAces(GetClusterAcesRequest req) {
        ClusterProperties props = PermissionsManager.getInstance().getClusterProperties();

        if (props == null){
            return GetClusterAcesResponse.newBuilder()
                    .setStatus(3)
                    .setErrorString("Cluster is Not Ready: Missing ClusterProperties")
                    .build();
        }

        // Any of the roles can access it
        int actionMask = (1 << ClusterActions.CLUSTER_ADMIN.getNumber())
                | (1 << ClusterActions.CLUSTER_FULL_CONTROL.getNumber())
                | (1 << ClusterActions.CLUSTER_READ_ONLY.getNumber());

        StringBuilder errorMsg = new StringBuilder();

        if (!canPerformAction(req.getCreds(), actionMask, errorMsg)) {
            return GetClusterAcesResponse.newBuilder()
                    .setStatus(22)
                    .setErrorString(errorMsg.toString()+": Need Admin/FullControl/ReadOnly Credentials")
                    .build();
        }

        if (!props.hasAces()) {
            return GetClusterAcesResponse.newBuilder()
                    .setStatus(22)
                    .setErrorString("Aces Unavailable for the Cluster")
                    .build();
        }

        return GetClusterAcesResponse.newBuilder()
                .setAces(props.getAces())
                .setStatus(SUCCESS_STATUS)
                .build();
    }

    @Override
    // Returns the clusterAces for the cluster. Aces might be null if cluster properties are missing
    // or Aces are missing from the cluster
    public ClusterAces getClusterAces(StringBuilder errorMsg) {
        ClusterProperties props = PermissionsManager.getInstance().getClusterProperties();

        if (props == null ) {
            if (errorMsg != null) {
                errorMsg.append("Cluster is Not Ready: Missing ClusterProperties");
            }

            return null;
        }

        if (!props.hasAces() && errorMsg != null) {
            errorMsg.append("Aces Unavailable for the Cluster");

            return null;
        }

        return props.getAces();
    }

    /* Converts an ACL to ACEs. For each cluster action, the principals allowed to perform it
     * are joined in an or condition and the result is converted to postfix:
     *              mypermission :== u:x1 | .. | u:xy | g:g1 | .. | g:gz | p
     * where p stands for the public principal.
     */

    private ClusterAces clusterAclToClusterAces(AccessControlList acl) {
        Map<ClusterActions, StringBuilder> allowList = new HashMap<ClusterActions, StringBuilder>();

        for (AclEntry aclEntry : acl.getAclList()) {
            SecurityPrincipal principal = aclEntry.getPrincipal();
            if (!principal.hasPrincId()) {
                continue;
            }
            int principalId = principal.getPrincId();
            String perm = null;

            // principal id could be a uid or a gid or P
            // P has a principal id of -1
            // principal ids are numbers starting from 0, else the it has a MSB as 1, which denote a GID
            // Converting principal Ids to Strings

            if (principalId == -1) {
                perm = "p";
            }
            else if (principalId < 0 ) {
                perm = "g:" + Integer.toString(principalId & ~(1 << MOST_SIGNIFICANT_BIT));
            } else {
                perm = "u:" + Integer.toString(principalId);
            }

            // Determining the ClusterActions that are part of the ACL for this principal
            // and adding to the postfix string
            for (ClusterActions clusterAction : ClusterActions.values()) {
                if (accessAllowed(aclEntry, clusterAction.getNumber())) {
                    StringBuilder strBuilder = allowList.get(clusterAction);
                    if (strBuilder == null) {
                        strBuilder = new StringBuilder(perm);
                        allowList.put(clusterAction, strBuilder);
                    } else {
                        strBuilder.append("|" + perm);
                    }
                }
            }
        }

        ClusterAces.Builder acesBuilder = ClusterAces.newBuilder();

        // Adding postfix strings to clusterAces
        for (ClusterActions clusterAction : allowList.keySet()) {
            try {
                String ace = AceHelper.toPostfix(allowList.get(clusterAction).toString());
                acesBuilder.addAces(ClusterAceEntry.newBuilder()
                                        .setClusterAction(clusterAction)
                                        .setExpr(ByteString.copyFromUtf8(ace))
                );
            } catch(IOException e) {
                // Need not continue the operation, Shutdown CLDB
                cldbServer.getCLDB().shutdown("Error Converting Cluster Aces into Postfix",e);
            }
        }

        return acesBuilder.build();
    }

    // Helper function to merge aces, newer aces replaces the old aces
    private ClusterAces mergeAces(ClusterAces currentAces, ClusterAces newAces) {
        if (currentAces == null || currentAces.getAcesCount() == 0) {
            return newAces;
        }

        if (newAces == null || newAces.getAcesCount() == 0) {
            return currentAces;
        }

        Map<ClusterActions, ClusterAceEntry> acesMap = new HashMap<ClusterActions, ClusterAceEntry>();

        for (ClusterAceEntry aceEntry : currentAces.getAcesList()) {
            acesMap.put(aceEntry.getClusterAction(), aceEntry);
        }

        for (ClusterAceEntry aceEntry : newAces.getAcesList()) {
            acesMap.put(aceEntry.getClusterAction(), aceEntry);
        }

        ClusterAces.Builder acesBuilder = ClusterAces.newBuilder();

        for (ClusterActions clusterAction: acesMap.keySet()) {
            acesBuilder.addAces(acesMap.get(clusterAction));
        }

        return acesBuilder.build();
    }


    // Helper function to evaluate whether a acl allows certain clusteraction
    private boolean accessAllowed(AclEntry aclEntry, int index) {
        if (!aclEntry.hasAllow()) {
            return false;
        }

        return ((aclEntry.getAllow() & (1 << index)) != 0);
    }

    void printClusterAcesInfo(ClusterAces clusterAces, Logger LOG) {
        if (clusterAces == null || !Logger.isDebugEnabled()) {
            return;
        }

        for (ClusterAceEntry clusterAceEntry: clusterAces.getAcesList()) {
            Logger.debug("Cluster Action: {} Ace: {}", clusterAceEntry.getClusterAction().name(),
                        clusterAceEntry.getExpr().toStringUtf8());
        }
    }

    @Override
    CLDBProto.SecurityModifyAclResponse updateAcl(CredentialsMsg creds,
                                                  CLDBProto.SecurityModifyAclRequest req) {

        // ACLs are no longer supported after ACEs have been enabled
        return CLDBProto.SecurityModifyAclResponse.newBuilder()
                .setErrorString("ACLs are no longer supported as ACEs have been Enabled")
                .setStatus(22)
                .build();
    }

    @Override
    AccessControlList getAcl(CredentialsMsg creds, StringBuilder errorMsg) {
         // ACLs are no longer supported after ACEs have been enabled
        if (errorMsg != null) {
            errorMsg.append("ACLs are no longer supported as ACEs have been Enabled");
        }

        return null;
    }
}

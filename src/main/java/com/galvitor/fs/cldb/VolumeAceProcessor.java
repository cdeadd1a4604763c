/*
 * Implements volume access control with ACEs, each pairing a volume action with an expression that
 * AceEvaluator checks against the caller's credentials. A volume's ACEs come from its ACL,
 * converted by AceUtil, when the properties carry one, and otherwise from VolumeAceTable by volume
 * id. ACL read and update are refused with a fixed message. Reading ACEs by volume name first
 * requires the edit-ACL permission.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.utils.AceUtil;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.jni.AceEvaluator;
import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.io.IOException;

public class VolumeAceProcessor extends VolumeAccessController{
    private AceEvaluator aceEvaluator;
    private static VolumeAceTable volumeAceTable;
    private CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private CLDBServer cldbServer = CLDBServerHolder.getInstance();
    private ActiveVolumeMap volumeMap;

    public VolumeAceProcessor() {
        this.aceEvaluator = new AceEvaluator();
        volumeAceTable = VolumeAceTable.getInstance();
    }

    /**
     * Grants the action if any selected action has an ACE whose expression passes, and returns
     * false when no ACEs can be found.
     */
    @Override
    public boolean canPerformAction(CLDBProto.VolumeProperties volProps, Security.CredentialsMsg creds, int action, StringBuilder errorMsg) {
               //Pre-check of the request
        if (volProps == null || creds == null) return false;
        Common.VolumeAces volumeAces = getVolumeAces(volProps);
        if (volumeAces == null) return false;
        // Example: action 5 (binary 101) checks ACEs for action index 0 and then index 2; access
        // is granted as soon as one matching ACE expression passes, and no match yields false.
        int volActionIndex =0;
        // each set bit of the mask selects the volume action with that index
        while (action != 0) {
            if ((action & 1) != 0) {
                Common.VolumeActions volumeAction = Common.VolumeActions.valueOf(volActionIndex);
                 for (Common.VolumeAceEntry ace: volumeAces.getAcesList()){
                     if(ace.hasAccessType() && ace.getAccessType() == volumeAction && ace.hasExpr()) {
                         if(aceEvaluator.checkAccess(creds, ace.getExpr().toStringUtf8())) return true;
                     }
                 }
            }
            action = action >> 1;
            volActionIndex++;
        }
        return false;
    }

    @Override
    Security.AccessControlList getVolumeAcl(String volName, Security.CredentialsMsg creds, StringBuilder errorMsg) {
        if (errorMsg != null) {
            errorMsg.append("ACLs are not supported anymore in this version");
        }
        return null;
    }

    @Override
    public CLDBProto.SecurityModifyAclResponse updateVolumeAcl(Security.CredentialsMsg creds, CLDBProto.SecurityModifyAclRequest req) {
        // Always answers status 22 and changes nothing.
        return CLDBProto.SecurityModifyAclResponse.newBuilder()
                .setErrorString("ACLs are not supported anymore in this version")
                .setStatus(22)
                .build();
    }

    /**
     * volProps must not be null, since hasAcl is called on it. If converting the ACL fails, the
     * CLDB is shut down and null is returned.
     */
    @Override
    public Common.VolumeAces getVolumeAces(CLDBProto.VolumeProperties volProps) {
        Common.VolumeAces volAces = null;
        if (!volProps.hasAcl()) {
            volAces = volumeAceTable.getVolumeAces(volProps.getVolumeId());
        } else {
            try {
                volAces = AceUtil.volumeAclToVolumeAces((volProps.getAcl()));
            } catch (IOException e) {
                CLDBServerHolder.getInstance().getCLDB().shutdown("Error Converting Volume Aces into Postfix", e);
            }
        }
        return volAces;
    }

    @Override
    Accesscontrol.GetVolumeAcesResponse getVolumeAces(String volName, Security.CredentialsMsg creds) {
        // The volume map is fetched from the server on first use and then kept.
        if (volumeMap == null) {
            volumeMap = cldbServer.getVolumeMap();
        }

        CLDBProto.VolumeProperties volProps = volumeMap.getVolumePropertiesFromName(volName);
        if (volProps == null) {
            // Status 61 is used both here and when no ACEs are found; status 1 means the caller
            // lacks the edit-ACL permission and status 0 means success.
            return Accesscontrol.GetVolumeAcesResponse.newBuilder()
                    .setStatus(61)
                    .setErrorString("Missing VolumeProperties for the Volume " + volName)
                    .build();
        }

        StringBuilder errorMsg = new StringBuilder();
        // Only a caller allowed to edit the volume's ACL may read its ACEs.
        boolean checkPermissions = canPerformAction(volProps, creds, SecurityCommandHelper.VOLUME_EDIT_ACL_MASK, errorMsg);

        if (!checkPermissions) {
            return Accesscontrol.GetVolumeAcesResponse.newBuilder()
                    .setStatus(1)
                    .setErrorString(errorMsg.toString())
                    .build();

        }
        Common.VolumeAces volumeAces = getVolumeAces(volProps);
        if (volumeAces == null) {
            return Accesscontrol.GetVolumeAcesResponse.newBuilder()
                    .setStatus(61)
                    .setErrorString("Aces Missing for the Volume")
                    .build();
        }

        return Accesscontrol.GetVolumeAcesResponse.newBuilder()
                .setStatus(0)
                .setAces(volumeAces)
                .build();
    }

}

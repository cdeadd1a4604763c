/*
 * Declares the volume access operations an implementation supplies: an action check against
 * credentials, ACL read and update, and ACE lookup by volume name or by properties. Methods taking
 * a StringBuilder can append an error text for the caller.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

abstract class VolumeAccessController{

    abstract boolean canPerformAction(CLDBProto.VolumeProperties volProps, Security.CredentialsMsg creds, int action, StringBuilder errorMsg);

    abstract CLDBProto.SecurityModifyAclResponse updateVolumeAcl(Security.CredentialsMsg credentialsMsg, CLDBProto.SecurityModifyAclRequest req);

    abstract Security.AccessControlList getVolumeAcl(String volName, Security.CredentialsMsg creds,StringBuilder errorMsg);

    abstract Accesscontrol.GetVolumeAcesResponse getVolumeAces(String volName, Security.CredentialsMsg credentialsMsg);

    abstract Common.VolumeAces getVolumeAces(CLDBProto.VolumeProperties volProps);
}

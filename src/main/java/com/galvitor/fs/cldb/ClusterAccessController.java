/*
 * Abstract cluster permission policy: subclasses decide action checks, reading and updating the
 * ACL and ACEs, and how default controls are placed on a new properties builder, while the shared
 * helper builds the default ACL. Cluster calls these package-level methods through its controller
 * field.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.security.ACL;
import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;

public abstract class ClusterAccessController {
  /**
   * Principal id that receives its own default entry whenever the owner is someone else.
   */
  private static final int ROOT_UID = 0;

  abstract boolean canPerformAction(Security.CredentialsMsg creds, int actionMask, StringBuilder errorMsg);

  abstract CLDBProto.ClusterProperties.Builder setDefaultControls(CLDBProto.ClusterProperties.Builder clusterBuilder, int ownerUid);

  abstract Security.AccessControlList getAcl(Security.CredentialsMsg creds, StringBuilder errorMsg);

  abstract CLDBProto.SecurityModifyAclResponse updateAcl(Security.CredentialsMsg creds, CLDBProto.SecurityModifyAclRequest req);

  abstract Accesscontrol.GetClusterAcesResponse getClusterAces(Accesscontrol.GetClusterAcesRequest getClusterAcesReq);

  public abstract CLDBProto.ClusterAces getClusterAces(StringBuilder errorMsg);

  abstract Accesscontrol.SetClusterAcesResponse updateClusterAces(Accesscontrol.SetClusterAcesRequest setClusterAcesReq);

  /**
   * Returns one entry for the owner, with deny 0 and six action bits, and a second identical entry
   * for root unless the owner is root. The ACL therefore has one or two entries: owner 0 gives
   * one, owner 5000 gives two.
   */
  Security.AccessControlList getDefaultAclForCluster(int ownerUid) {
    // Default cluster controls are full controls for owner and root
    Security.AccessControlList.Builder aclBuilder = Security.AccessControlList.newBuilder();

    Security.AclEntry.Builder maprAcl = Security.AclEntry.newBuilder();
    maprAcl.setPrincipal(ACL.makePrincipal(ownerUid, true))
            .setDeny(0)
            .setAllow(
                    1 << CLDBProto.ClusterActions.CLUSTER_FULL_CONTROL.getNumber() |
                            1 << CLDBProto.ClusterActions.CLUSTER_READ_ONLY.getNumber() |
                            1 << CLDBProto.ClusterActions.CLUSTER_START_STOP_SERVICES.getNumber() |
                            1 << CLDBProto.ClusterActions.CLUSTER_CREATE_VOLUMES.getNumber() |
                            1 << CLDBProto.ClusterActions.CLUSTER_CREATE_SECURITY_POLICY.getNumber() |
                            1 << CLDBProto.ClusterActions.CLUSTER_ADMIN.getNumber());
    Security.AclEntry acl = maprAcl.build();
    aclBuilder.addAcl(acl);


    // root is always in list
    if (ownerUid != ROOT_UID) {
      // Copies the owner entry and swaps only the principal, so root's allow and deny match the
      // owner's exactly.
      Security.AclEntry.Builder rootAcl = Security.AclEntry.newBuilder(acl).clearPrincipal();
      rootAcl.setPrincipal(ACL.makePrincipal(ROOT_UID, true));
      aclBuilder.addAcl(rootAcl);
    }
    return aclBuilder.build();
  }


}

/*
 * Holds the cluster's identity (name, owner uid and gids, admin gid, GUID) and its persisted
 * properties record, and hands permission checks and ACL and ACE requests to a replaceable access
 * controller. getInstance returns one shared lazily created object, and init must run before any
 * method that uses conf, tableStore, containersMap or the controller. Property reads use the
 * cached copy only in MASTER_READ_WRITE mode and otherwise read the table. Writes go to the table
 * first, and the cache changes only when the table returns 0. Both getProperties and
 * getClusterProperties pass results through addCpPermissionForAdmin, which can grant the owner the
 * create-security-policy bit in the returned copy.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.security.ACL;
import com.galvitor.baseutils.utils.AclUtil;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Cluster {
  private static final Log LOG = LogFactory.getLog(Cluster.class);
  /**
   * Single fixed key, used both as the Name of a newly built properties record and as the table
   * lookup key in getClusterProperties.
   */
  private static final String clusterPropsKey = " ";
  private CLDBProto.ClusterProperties properties;
  private String clusterName;
  private int ownerUid;
  private String ownerName;
  private int[] ownerGids;
  private int adminGid;
  private Common.GuidMsg Uuid;
  private boolean UuidInitialized;
  private ClusterAccessController accessController;
  private CLDBConfiguration conf;
  private Table tableStore;
  private ActiveContainersMap containersMap;
  /**
   * Not final, so it can be changed at runtime; updateCluster rejects a serialized size equal to
   * this value as well as any larger one.
   */
  public static int MAX_CLUSTER_PROPS_SIZE = 2016;

  /**
   * Created on the first getInstance call under the class lock and never replaced afterwards.
   */
  private static Cluster s_instance;

  private Cluster() {
  }

  /**
   * Installs a ClusterAclProcessor as the default controller, which setAccessController can later
   * replace. hasAdminCredentials, updateAcl and the ACE methods read these fields, so they need
   * this call first.
   */
  void init(CLDBConfiguration conf, Table tableStore, ActiveContainersMap containersMap) {
    this.accessController = new ClusterAclProcessor(this);
    this.conf = conf;
    this.tableStore = tableStore;
    this.containersMap = containersMap;
  }

  public static synchronized Cluster getInstance() {
    if(s_instance == null) {
      s_instance = new Cluster();
    }
    return s_instance;
  }

  /**
   * Uses only the cached field, with no mode check and no table fallback, so it returns null until
   * properties have been loaded or written.
   */
  CLDBProto.ClusterProperties getProperties() {
    return addCpPermissionForAdmin(properties);
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public int getOwnerUid() {
    return ownerUid;
  }

  public void setOwnerUid(int ownerUid) {
    this.ownerUid = ownerUid;
  }

  public String getOwnerName() {
    return ownerName;
  }

  public void setOwnerName(String ownerName) {
    this.ownerName = ownerName;
  }

  public int[] getOwnerGids() {
    return ownerGids;
  }

  public void setOwnerGids(int[] ownerGids) {
    this.ownerGids = ownerGids;
  }

  public int getAdminGid() {
    return adminGid;
  }

  public void setAdminGid(int adminGid) {
    this.adminGid = adminGid;
  }

  public Common.GuidMsg getUuid() {
    return Uuid;
  }

  /**
   * Returns "0-0" when no GUID is set; otherwise it joins the two id parts with a dash, so id640=5
   * and id641=7 give "5-7".
   */
  public String getUuidString() {
    if (Uuid == null) {
      return "0-0";
    } else {
      return (Uuid.getId640() + "-" + Uuid.getId641());
    }
  }

  public void setUuid(Common.GuidMsg Uuid) {
    this.Uuid = Uuid;
  }

  public boolean isUuidInitialized() {
    return UuidInitialized;
  }

  public void setUuidInitialized(boolean UuidInitialized) {
    this.UuidInitialized = UuidInitialized;
  }

  /**
   * A null argument is ignored and the current controller is kept.
   */
  void setAccessController(ClusterAccessController accessController) {
    if (accessController != null) {
      this.accessController = accessController;
    }
  }

  /**
   * If no record exists yet, builds one from the fixed key, the current Uuid and the controller's
   * defaults for ownerUid, then returns the insert status. Otherwise it caches the existing record
   * and returns 0. setUuid must come first, because generated protobuf setters throw
   * NullPointerException on null.
   */
  public int initializeProperties() {
    CLDBProto.ClusterProperties currentProperties = getClusterProperties();
    if (currentProperties == null) {
      CLDBProto.ClusterProperties.Builder clusterBuilder = CLDBProto.ClusterProperties.newBuilder()
              .setName(clusterPropsKey)
              .setClusterUuid(Uuid);
      // The builder is changed in place, so the returned builder is not needed.
      accessController.setDefaultControls(clusterBuilder, ownerUid);
      return addCluster(clusterBuilder.build());
    } else {
      properties = currentProperties;
      return 0;
    }
  }

  /**
   * Returns the Cluster Properties
   *
   * @return ClusterProperties - The cluster properties
   */
  public CLDBProto.ClusterProperties getClusterProperties() {
    CLDBProto.ClusterProperties result = null;
    // Reads the global configuration and table holders, not the fields set by init.
    CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    Table tableStore = Table.getInstance();
    // In every other mode the table is read each time. In master mode a null cache also falls back
    // to the table.
    if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
      result = properties;
    }
    if (result == null) {
      result = tableStore.getClusterProperty(clusterPropsKey);
    }
    result = addCpPermissionForAdmin(result);
    return result;
  }

  public synchronized int updateCluster(CLDBProto.ClusterProperties newProperties) {
    return updateCluster(newProperties, null);
  }

  /**
   * Synchronized with the other instance-locked writers, so updates are applied one at a time. A
   * record that is too large returns 90 and writes nothing; errMsg receives the reason only when
   * it is non-null. For example, size 2016 is rejected and 2015 proceeds.
   */
  public synchronized int updateCluster(CLDBProto.ClusterProperties newProperties, StringBuilder errMsg) {
    int propSize = newProperties.getSerializedSize();
    // Reject property blobs that exceed the size limit
    if (propSize >= MAX_CLUSTER_PROPS_SIZE) {
      String msg = new String("cluster property size " + propSize +
                              " exceeded threshold " + MAX_CLUSTER_PROPS_SIZE);
      if (errMsg != null) {
        errMsg.append(msg);
      }
      LOG.error("updateCluster: " + msg);
      return 90; // TODO add an enum in cldb.proto?
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("updateCluster: Updating cluster properties, size: " + propSize);
    }
    // Both branches do the same table insert and cache the new record only on status 0.
    if (getClusterProperties() == null) {
      return addCluster(newProperties);
    } else {
      int status = Table.getInstance().insertClusterProperties(newProperties);
      if (0 == status) {
        properties = newProperties;
      }
      return status;
    }
  }

  /**
   * On a nonzero status the previous cached properties stay in place.
   */
  private int addCluster(CLDBProto.ClusterProperties properties) {
    int status = Table.getInstance().insertClusterProperties(properties);
    if (0 == status) {
      this.properties = properties;
    }
    return status;
  }

  /**
   * Returns if the credentials match the administrator of the cluster.
   *
   * @param creds - Credentials to check against the cluster administrator
   * @return boolean - True if credentials are for the administrative user.  False otherwise
   */
  public boolean hasAdminCredentials(Security.CredentialsMsg creds) {
    // Only the uid is compared with ownerUid; gids and the ACL are not consulted. For example,
    // with owner 5000, caller uid 5000 returns true and 5001 returns false.
    if (creds == null) {
      return false;
    }
    int callerUid = creds.getUid();
    if (callerUid == 0 /* only root can be 0 */) {
      // The reject-root setting is checked first, so it wins when both it and squash-root are
      // enabled. Under squash, root is judged by the nobody credentials' uid instead.
      if (conf.cldbRejectRoot() == 1) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("hasAdminCredentials: root is not admin since reject root is enabled");
        }
        return false;
      } else if (conf.cldbSquashRoot() == 1) {
        creds = NobodyCredentials.getInstance();
        callerUid = creds.getUid();
      }
    }
    return (callerUid == ownerUid);
  }

  public boolean canPerformAction(Security.CredentialsMsg creds, int actionMask) {
    // Collects the controller's reason for a denial so it can be logged together with the mask.
    StringBuilder errorMsg = new StringBuilder();

    boolean retval = accessController.canPerformAction(creds, actionMask, errorMsg);
    if (!retval) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Cannot perform Cluster Action: " + errorMsg.toString() + "for actionMask: " + actionMask);
      }
    }
    return retval;
  }

  /**
   * Outside MASTER_READ_WRITE the controller is not called and status 3 is returned.
   */
  public synchronized CLDBProto.SecurityModifyAclResponse updateAcl(Security.CredentialsMsg creds, CLDBProto.SecurityModifyAclRequest req) {
    if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
      CLDBProto.SecurityModifyAclResponse retval = accessController.updateAcl(creds, req);
      if (retval.getStatus() != 0) {
        if (LOG.isInfoEnabled()) {
          LOG.info("[updateAcl error]: " + retval.getErrorString());
        }
      }
      return retval;
    } else {
      return CLDBProto.SecurityModifyAclResponse
              .newBuilder()
              .setStatus(3)
              .setErrorString("CLDB is not in MASTER_READ_WRITE mode")
              .build();
    }
  }

  /**
   * A null errorMsg is replaced by a local builder so the controller can still append, but the
   * caller then sees no text. A null result means failure.
   */
  public Security.AccessControlList getAcl(Security.CredentialsMsg creds, StringBuilder errorMsg) {
    Security.AccessControlList retval;
    if (errorMsg == null) {
      errorMsg = new StringBuilder();
    }
    retval = accessController.getAcl(creds, errorMsg);
    if (retval == null) {
      if (LOG.isErrorEnabled()) {
        LOG.error("[GetAcl]: " + errorMsg.toString());
      }
    }
    return retval;
  }

  /**
   * Same mode gate as updateAcl: status 3 and no controller call when the node is not in master
   * read-write mode.
   */
  public synchronized Accesscontrol.SetClusterAcesResponse setClusterAces(Accesscontrol.SetClusterAcesRequest setClusterAcesReq){
    if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
      Accesscontrol.SetClusterAcesResponse retval = accessController.updateClusterAces(setClusterAcesReq);
      if (retval.getStatus() != 0) {
        if (LOG.isInfoEnabled()) {
          LOG.info("[setClusterAces error]: " + retval.getErrorString());
        }
      }
      return retval;
    } else{
      return Accesscontrol.SetClusterAcesResponse
              .newBuilder()
              .setStatus(3)
              .setErrorString("CLDB is not in MASTER_READ_WRITE mode")
              .build();
    }
  }

  /**
   * Even this read request is gated on MASTER_READ_WRITE, unlike getClusterAces(), and it takes no
   * instance lock.
   */
  public Accesscontrol.GetClusterAcesResponse getClusterAces(Accesscontrol.GetClusterAcesRequest getClusterAcesReq){
    if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
      Accesscontrol.GetClusterAcesResponse retval = accessController.getClusterAces(getClusterAcesReq);
      if (retval.getStatus() != 0) {
        if (LOG.isInfoEnabled()) {
          LOG.info("[getClusterAces error]: " + retval.getErrorString());
        }
      }
      return retval;
    } else{
      return Accesscontrol.GetClusterAcesResponse
              .newBuilder()
              .setStatus(3)
              .setErrorString("CLDB is not in MASTER_READ_WRITE mode")
              .build();

    }
  }

  /**
   * No mode check here; a null result is logged together with the controller's message.
   */
  public CLDBProto.ClusterAces getClusterAces() {
    StringBuilder errorMsg = new StringBuilder();
    CLDBProto.ClusterAces clusterAces = accessController.getClusterAces(errorMsg);
    if(clusterAces == null) {
      if(LOG.isErrorEnabled()) {
        LOG.error(errorMsg);
      }
    }
    return clusterAces;
  }

  /**
   * The properties come from getClusterProperties, so writing them back also persists any
   * create-security-policy bit that addCpPermissionForAdmin added to the owner entry. Nothing is
   * written when the ACL has no empty entries.
   */
  public void removeEmptyAclEntries()
  {
    CLDBProto.ClusterProperties clusterProps = getClusterProperties();
    if(clusterProps == null) {
      return;
    }
    Security.AccessControlList oldAcls = clusterProps.getAcl();
    if (clusterProps.hasAcl() && AclUtil.hasEmptyAcls(oldAcls)) {
      Security.AccessControlList.Builder newAclBuilder = AclUtil.purgeEmptyAclEntries(oldAcls.toBuilder());
      int status = updateCluster(CLDBProto.ClusterProperties.newBuilder(clusterProps)
              .setAcl(newAclBuilder).build());
      if (status == 0) {
        if (LOG.isInfoEnabled()) {
          LOG.info("[removeEmptyAclEntries] Purged Empty Cluster Acls");
        }
      } else {
        if (LOG.isErrorEnabled()) {
          LOG.error("[removeEmptyAclEntries] Unable to Update Cluster Properties");
        }
      }
    }
  }


  /**
   * If a user had 'admin' bit and full control bit was not there, that user will not have full access to the cluster.
   * @throws IOException
   */
  public void updateDelegatedAdminAcls() throws IOException
  {
    // A value of 1 marks a completed earlier run; any other value lets the migration proceed.
    int updateDelegatedAdminAclsDone = conf.cldbUpgradeFixForDelegatedAdminAclsDone();
    if(updateDelegatedAdminAclsDone == 1){
      //already run successfully once.
      return;
    }

    if(LOG.isInfoEnabled()) {
      LOG.info("Updating the delgated admin acls");
    }

    //Go through the cluster properties.
    int status = 0;
    // status stays 0 when there are no properties, no ACL, or nothing changed, so each of these
    // cases still records the run as done.
    CLDBProto.ClusterProperties clusterProps = getClusterProperties();
    if (clusterProps != null) {
      Security.AccessControlList oldAcls = clusterProps.getAcl();
      if (clusterProps.hasAcl()) {
        Security.AccessControlList.Builder newAclBuilder = updateClusterAdminAcls(oldAcls.toBuilder());
        if(newAclBuilder != null)
          status = updateCluster(CLDBProto.ClusterProperties.newBuilder(clusterProps).setAcl(newAclBuilder).build());
        if (status == 0) {
          if (LOG.isInfoEnabled()) {
            LOG.info("updatedDelegatedAdminAclEntries : Updated the admin acls for the cluster.");
          }
        } else {
          if (LOG.isErrorEnabled()) {
            LOG.error("updateDelegatedAdminAclEntries : Unable to update cluster properties in table.");
          }
        }
      }
    }

    if(status == 0){
      //update the persisted flag.
      updateDelegatedAdminAclsDone();
    }

    return;
  }

  /**
   * Entries with the full-control bit are kept as they are. Entries with only the admin bit get
   * full control and lose admin, so allow = 1<<ADMIN becomes 1<<FULL_CONTROL. Entry order is
   * preserved, and null is returned when no entry changed.
   */
  private Security.AccessControlList.Builder updateClusterAdminAcls(Security.AccessControlList.Builder inputBuilder){

    Security.AccessControlList.Builder outputBuilder = Security.AccessControlList.newBuilder();

    int fcMask = 1 << CLDBProto.ClusterActions.CLUSTER_FULL_CONTROL.getNumber();
    int adminMask = 1 << CLDBProto.ClusterActions.CLUSTER_ADMIN.getNumber();
    Security.AclEntry.Builder aclBuilder = null;
    boolean changed = false;

    for (Security.AclEntry entry : inputBuilder.getAclList()) {
      int allow = entry.getAllow();

      if ((allow & fcMask) != 0)
        ; //nothing to do.
      else if ((allow & adminMask) != 0 ){
        allow |= fcMask; //set the fc bit
        allow &= ~adminMask; //clear admin.
      }

      if(entry.getAllow() == allow)
        ; // entry value remained the same.
      else{
        //some change was found in the new aclbuilder.
        changed = true;
      }

      // Every entry is copied, changed or not, so the output holds the whole list.
      aclBuilder = Security.AclEntry.newBuilder(entry).setAllow(allow);
      outputBuilder.addAcl(aclBuilder.build());
    }
    // Pass on a null object when no entry changed.
    return changed ? outputBuilder : null;
  }

  /**
   * Sets the in-memory flag before writing the table. A table failure is only logged, so this
   * process still treats the migration as done.
   */
  private void updateDelegatedAdminAclsDone() throws IOException
  {
    //persist config value into kvstore.
    conf.setIntegerProperty("cldb.upgrade.fix.delegated.admin.acls", 1);
    CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys("cldb.upgrade.fix.delegated.admin.acls").setValues("1").build();
    CLDBProto.CLDBConfigParams params = CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
    int status = tableStore.updateConfig(params);
    if (status != 0 && LOG.isErrorEnabled()) {
      LOG.error("Could not update config " + "cldb.upgrade.fix.delegated.admin.acls" + " in kvstore, error: " + status);
    }
  }

  /**
   * Checks if the provided value and cluster value for the uuid match
   *
   * @param guid - UUID to check against the cluster
   * @return boolean - Returns true when the cluster has a UUID that matches what was provided
   */
  public boolean doesUuidMatch(Common.GuidMsg guid) {
    // guid must be non-null, since its getters are called directly.
    if (Uuid == null) {
      return false;
    }
    return ((Uuid.getId640() == guid.getId640()) && (Uuid.getId641() == guid.getId641()));
  }

  /**
   * Answers from containersMap, not from the Uuid field.
   */
  public boolean clusterHadUuid(){
    return containersMap.isClusterInitialized();
  }

  /**
   * Returns the input as it is when it is null, has no ACL, or the policy-based security feature
   * is off. Otherwise it rebuilds the ACL into a new message, and only the owner's uid entry gets
   * the create-security-policy bit ORed in. With bit number c, an allow of 0 becomes 1<<c.
   */
  private CLDBProto.ClusterProperties addCpPermissionForAdmin(CLDBProto.ClusterProperties inputProps)
  {
    if(inputProps == null || !inputProps.hasAcl() ||
      !conf.isPolicyBasedSecurityFeatureEnabled()) {
      return inputProps;
    }

    CLDBProto.ClusterProperties.Builder outputProps = CLDBProto.ClusterProperties.newBuilder(inputProps);
    outputProps.clearAcl();

    Security.AccessControlList inputAcl = inputProps.getAcl();
    Security.AccessControlList.Builder outputAclB = Security.AccessControlList.newBuilder();
    int cpMask = 1 << CLDBProto.ClusterActions.CLUSTER_CREATE_SECURITY_POLICY.getNumber();

    Security.AclEntry.Builder aclBuilder = null;

    for(Security.AclEntry entry : inputAcl.getAclList()) {

      int principalId = entry.getPrincipal().getPrincId();
      // The value is the same for every entry; it is recomputed on each pass.
      int clusterOwnerUid = ACL.makePrincipalId(getOwnerUid(), true);

      if(ACL.isUid(principalId) && (principalId == clusterOwnerUid))
      {
        int allow = entry.getAllow();

        if ((allow & cpMask) != 0)
          aclBuilder = Security.AclEntry.newBuilder(entry);
        else {
          allow |= cpMask; //set the create security policy bit
          aclBuilder = Security.AclEntry.newBuilder(entry).setAllow(allow);
        }
        outputAclB.addAcl(aclBuilder.build());
      }
      else
      {
        aclBuilder = Security.AclEntry.newBuilder(entry);
        outputAclB.addAcl(aclBuilder.build());
      }

    }
    outputProps.setAcl(outputAclB.build());
    return outputProps.build();
  }

}

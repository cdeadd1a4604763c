/*
 * Control runs from volumeCreate through its checks and fillDefaults, then into one block under
 * this object's monitor that both tests and reserves the name, mount path and volume id, then into
 * createVolume outside the monitor, and last into a finally block that drops the reservation. The
 * three in-create sets and lastVolumeId are the shared state, and they are read and written only
 * under that monitor. createVolume runs its steps in a fixed order: it validates, stamps id, UUID
 * and time, handles the root container, joins the AE, writes the table, and only then adds the
 * volume to the in-memory map and links its policies. Failures come back as a status and message
 * in the response; exceptions from the helpers it calls still propagate.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeCreateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeCreateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.security.ACL;
import com.galvitor.fs.cldb.table.ConfigVolumeMappingTable;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.table.bo.PolicyVolumeBOF;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates volumes: checks the request, fills in the defaults, picks the volume id and UUID,
 * creates (or takes over) the root container, writes the volume to the volume tables and adds it
 * to the in-memory volume map. Backend volumes of tiered volumes are left to VolumeManager.
 */
public class VolumeCreateManager {

  private static final Logger LOG = LogManager.getLogger(VolumeCreateManager.class);

  // Volume actions the owner of a new volume gets when the request carries no ACL
  static final int OWNER_VOLUME_ACTIONS =
      SecurityCommandHelper.VOLUME_DUMP_MASK |
      SecurityCommandHelper.VOLUME_RESTORE_MASK |
      SecurityCommandHelper.VOLUME_EDIT_CONFIGURATION_MASK |
      SecurityCommandHelper.VOLUME_SNAPSHOT_CREATE_DELETE_MASK |
      SecurityCommandHelper.VOLUME_DELETE_MASK |
      SecurityCommandHelper.VOLUME_FULL_CONTROL_MASK |
      SecurityCommandHelper.VOLUME_ADMIN_MASK;

  private final CLDBConfiguration conf;
  private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
  private final ActiveVolumeMap volumeMap;
  private final Table tableStore;
  private final Cluster cluster;
  private final VolumeManager volumeManager;
  private final VolumeAceTable volumeAceTable;
  /**
   * Used only by allocateVolumeUuid.
   */
  private final SecureRandom random = new SecureRandom();

  // Names, mount paths and ids of volumes whose creation is under way
  private final Set<String> namesInCreate = new HashSet<String>();
  private final Set<String> pathsInCreate = new HashSet<String>();
  /**
   * All three sets are changed only under this object's monitor. volumeCreate fills them before
   * createVolume runs and empties them in its finally block, so each entry lives as long as one
   * creation.
   */
  private final Set<Integer> idsInCreate = new HashSet<Integer>();
  /**
   * Highest id handed out so far. allocateVolumeId reads and writes it under the monitor.
   */
  private int lastVolumeId;

  /**
   * Every collaborator is fetched from its singleton here, so those singletons must exist before
   * this object is built. cldbServer is a field initializer, so it is already set when volumeMap
   * is read from it.
   */
  VolumeCreateManager() {
    conf = CLDBConfigurationHolder.getInstance();
    volumeMap = cldbServer.getVolumeMap();
    tableStore = Table.getInstance();
    cluster = Cluster.getInstance();
    volumeManager = VolumeManager.getInstance();
    volumeAceTable = VolumeAceTable.getInstance();
    // Starting at the KvStore volume id means the first allocated id is always above the reserved
    // range.
    lastVolumeId = conf.getKvStoreVID();
  }

  /**
   * An id can be given to a new volume when it is above the reserved ids (the KvStore volume's)
   * and no volume, being created or existing, has it.
   */
  synchronized boolean canUseVolumeId(int volumeId, ErrorCodeAndDesc ret) {
    // These status codes match the ones volumeCreate returns for a reserved or busy id. The method
    // is synchronized, so volumeCreate can call it from inside its own synchronized block because
    // the monitor is reentrant.
    if (volumeId <= conf.getKvStoreVID()) {
      ret.setValues(22, "Volume id " + volumeId + " is reserved");
      return false;
    }
    if (!isVolumeIdFree(volumeId)) {
      ret.setValues(17, "Volume id " + volumeId + " is in use");
      return false;
    }
    return true;
  }

  public VolumeCreateResponse volumeCreate(RpcCallContext c, VolumeCreateRequest req) throws Exception {
    VolumeCreateResponse.Builder resp = VolumeCreateResponse.newBuilder()
        .setCreds(cldbServer.getCldbCreds());
    VolumeProperties reqProps = req.getVolProperties();
    String volumeName = reqProps.getVolumeName();
    // Credentials come from the call context or, when the request has them, from the request. A
    // null result ends the call before any audit or state change.
    Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    if (creds == null) {
      return resp.setErrMsg("Volume Creation Failed: Missing Credentials in the Request")
          .setStatus(1).build();
    }

    /* Internal calls are coming without a call context */
    if (c != null) {
      // The audit record is filled before the mode, name and permission checks, so a request that
      // is later refused is still audited.
      AuditRecord auditRecord = cldbServer.getAuditRecord();
      auditRecord.setCreds(creds);
      auditRecord.setResource(volumeName);
      auditRecord.setOp(AuditRecord.Op.volumeCreate);
    }

    if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
      return resp.setErrMsg("Volume Creation Failed: CLDB is not read-write yet.")
          .setStatus(3).build();
    }

    if (!VolumeUtils.isValidVolumeName(volumeName)) {
      return resp.setErrMsg("Volume Creation Failed: Invalid volume name " + volumeName
          + ", valid name includes only " + VolumeUtils.getValidName()
          + " and at most " + VolumeUtils.validVolumeNameLength() + " characters")
          .setStatus(22).build();
    }

    // Requests from clients need the cluster's create-volume permission. Internal callers have
    // checked their own permissions.
    if (c != null && !cluster.canPerformAction(creds, SecurityCommandHelper.CLUSTER_VOLUME_CREATE_MASK)) {
      return resp.setErrMsg("Volume Creation Failed: User " + creds.getUid()
          + " does not have the permission to create volumes")
          .setStatus(1).build();
    }

    // A mutable copy of the request's properties. fillDefaults changes only this builder and
    // leaves the request as it was.
    VolumeProperties.Builder props = VolumeProperties.newBuilder(reqProps);
    String err = fillDefaults(props, creds);
    if (err != null) {
      return resp.setErrMsg("Volume Creation Failed: " + err).setStatus(22).build();
    }

    // An unmounted volume's mount dir is neither checked nor reserved, even when the request sets
    // one.
    String mountDir = (props.getMounted() && props.hasMountDir()) ? props.getMountDir() : null;
    int volumeId;
    boolean failForTest = false;
    // The duplicate checks and the reservations must share this one block. If they were split, two
    // concurrent creates with the same name, path or id could both pass the checks.
    synchronized (this) {
      if (namesInCreate.contains(volumeName) || volumeMap.getVolumeIdFromName(volumeName) != -1) {
        return resp.setErrMsg("Volume Creation Failed: Volume " + volumeName + " already exists")
            .setStatus(17).build();
      }
      if (mountDir != null &&
          (pathsInCreate.contains(mountDir) || volumeMap.getVolumeIdFromPath(mountDir) != -1)) {
        return resp.setErrMsg("Volume Creation Failed: Mount path " + mountDir + " is in use")
            .setStatus(17).build();
      }
      if (req.hasVolumeId()) {
        volumeId = req.getVolumeId();
        // Only external callers are stopped from using reserved ids. Internal calls, which have no
        // context, may pass one.
        if (c != null && volumeId <= conf.getKvStoreVID()) {
          return resp.setErrMsg("Volume Creation Failed: Volume id " + volumeId + " is reserved")
              .setStatus(22).build();
        }
        if (idsInCreate.contains(volumeId) || !isVolumeIdFree(volumeId)) {
          return resp.setErrMsg("Volume Creation Failed: Volume id " + volumeId + " is in use")
              .setStatus(17).build();
        }
      } else {
        // allocateVolumeId stores this id in lastVolumeId at once. If the test event replaces it
        // below, the allocated id is still skipped by later allocations.
        volumeId = allocateVolumeId();
        // Test event 1200 makes one creation take the volume id given with the event and fail.
        if (volumeManager.isTedEventEnabled(1200)) {
          int tedVolumeId = volumeManager.getTedEventSpecifiedVolumeId();
          if (tedVolumeId != -1 && canUseVolumeId(tedVolumeId, new ErrorCodeAndDesc())) {
            volumeId = tedVolumeId;
            failForTest = true;
          }
        }
      }
      // From here until the finally block below, the name, path and id count as taken for every
      // other volumeCreate call.
      namesInCreate.add(volumeName);
      if (mountDir != null) {
        pathsInCreate.add(mountDir);
      }
      idsInCreate.add(volumeId);
    }

    // The finally block releases the reservation on every path: success, an error response, or an
    // exception from createVolume.
    try {
      return createVolume(req, props, volumeId, failForTest, creds, resp);
    } finally {
      synchronized (this) {
        namesInCreate.remove(volumeName);
        if (mountDir != null) {
          pathsInCreate.remove(mountDir);
        }
        idsInCreate.remove(volumeId);
      }
    }
  }

  private VolumeCreateResponse createVolume(VolumeCreateRequest req, VolumeProperties.Builder props,
                                            int volumeId, boolean failForTest,
                                            Security.CredentialsMsg creds,
                                            VolumeCreateResponse.Builder resp) throws Exception {
    String volumeName = props.getVolumeName();

    // Parent volume of a mounted volume must exist.
    if (props.getMounted() && props.hasParentVolumeId()
        && volumeMap.getVolumeInfoInMemory(props.getParentVolumeId()) == null) {
      return resp.setErrMsg("Volume Creation Failed: Parent volume "
          + props.getParentVolumeId() + " not found").setStatus(2).build();
    }

    CLDBProto.Policy snapshotPolicy = null;
    CLDBProto.Policy mirrorPolicy = null;
    // Both policy ids are resolved before anything is created. An unknown id therefore fails the
    // request with no container, AE or table change.
    if (props.hasSchedulingPolicyId()) {
      snapshotPolicy = PoliciesTable.getInstance().getPolicyById(props.getSchedulingPolicyId());
      if (snapshotPolicy == null) {
        return resp.setErrMsg("Volume Creation Failed: invalid snapshot schedule id "
            + props.getSchedulingPolicyId()).setStatus(22).build();
      }
    }
    if (props.hasMirrorSchedulingPolicyId()) {
      mirrorPolicy = PoliciesTable.getInstance().getPolicyById(props.getMirrorSchedulingPolicyId());
      if (mirrorPolicy == null) {
        return resp.setErrMsg("Volume Creation Failed: invalid mirror schedule id "
            + props.getMirrorSchedulingPolicyId()).setStatus(22).build();
      }
    }

    // Id, UUID and create time are set before the tier checks and the root container step, and
    // those steps read the built properties.
    props.setVolumeId(volumeId);
    props.setVolumeUUID(allocateVolumeUuid());
    props.setCreateTime(System.currentTimeMillis());
    // The backend volumes of a tiered volume are created after it, by VolumeManager.
    if (volumeManager.isTieredMirror(props.build()) || volumeManager.hasECTier(props.build())) {
      props.setBackendVolumeCreateInProg(true);
    }

    /*
     * Root container: the request may hand over an existing one (the KvStore volume's),
     * otherwise a name container is created on the file servers.
     */
    int rootCid;
    if (req.hasRootContainer()) {
      rootCid = req.getRootContainer().getContainerId();
      // The status from recording an existing root container goes straight into the response.
      int status = volumeManager.insertRootContainerEntry(volumeId, rootCid);
      if (status != 0) {
        return resp.setErrMsg("Volume Creation Failed: could not record root container "
            + rootCid).setStatus(status).build();
      }
    } else {
      ContainerInfo rootCInfo = createRootContainer(props.build(), creds, resp);
      if (rootCInfo == null) {
        // On failure createRootContainer has already put the message and status into resp.
        return resp.build();
      }
      rootCid = rootCInfo.getContainerId();
    }
    props.setRootContainerId(rootCid);

    // This check comes after the root container step, so that step has already run when the test
    // failure is returned.
    if (failForTest) {
      LOG.info("VolumeCreate: VolName: {} VolId: {} failed by test event 1200", volumeName, volumeId);
      return resp.setErrMsg("Volume Creation Failed: test event 1200 for volume id " + volumeId)
          .setStatus(5).build();
    }

    // Volumes start in the accountable entity given, which is created when it does not exist yet.
    if (!cldbServer.getAeMap().addVolumeToAe(props.getVolumeAe(), volumeId)) {
      return resp.setErrMsg("Volume Creation Failed: Could not create AE "
          + Util.aeKeyToString(props.getVolumeAe())).setStatus(5).build();
    }

    // From here on the table, the ACE table, the in-memory map and the policy links all get this
    // one frozen message.
    VolumeProperties volProps = props.build();
    Common.VolumeAces volumeAces = conf.fileAceSupportFeatureEnabled() ?
        volumeManager.getDefaultFileAces() : null;
    int status = tableStore.volumeCreate(volProps, volumeAces, null);
    if (status != 0) {
      LOG.error("VolumeCreate: VolName: {} VolId: {} unable to write volume properties (error: {})",
          volumeName, volumeId, status);
      // On a table write failure only the AE membership added just above is undone before the
      // error is returned.
      cldbServer.getAeMap().removeVolumeFromAe(volProps.getVolumeAe(), volumeId);
      return resp.setErrMsg("Volume Creation Failed: Could not update KVStore.")
          .setStatus(status).build();
    }
    // ACEs go into the ACE table only after the volume row is written.
    if (volumeAces != null) {
      volumeAceTable.putVolumeAces(volumeId, volumeAces);
    }

    // The per-volume lock from the map is held only around addVolume and is released even if
    // addVolume throws.
    volumeMap.volumesLock.lock(volumeId);
    try {
      volumeMap.addVolume(volProps, false, true, volProps.getCreateTime());
    } finally {
      volumeMap.volumesLock.unlock(volumeId);
    }

    if (snapshotPolicy != null) {
      PolicyVolumeBOF.getInstance().addVolumeIdToSnapshotPolicy(volumeId, snapshotPolicy);
    }
    if (mirrorPolicy != null) {
      PolicyVolumeBOF.getInstance().addVolumeIdToMirrorPolicy(volumeId, mirrorPolicy);
    }
    // Its tier, offload rule and schedules count the volume as using them (as for the volumes loaded at start).
    ConfigVolumeMappingTable.refreshConfigMappings(Collections.singletonList(volProps));

    LOG.info("VolumeCreate: VolName: {} VolId: {} RootContainer: {} Mounted: {} MountDir: {} Replication: {}",
        volumeName, volumeId, rootCid, volProps.getMounted(), volProps.getMountDir(),
        volProps.getReplicationPolicy().getNumReplicas());
    // The response carries the final properties, including the filled-in defaults, the id, the
    // UUID and the root container id.
    return resp.setVolProperties(volProps).setStatus(0).build();
  }

  /**
   * Fills in what the request leaves out: owner, accountable entity, ACL, replication, type,
   * topology and the audit operations switched off by default. Returns an error text for
   * properties that can't be used, else null.
   */
  private String fillDefaults(VolumeProperties.Builder props, Security.CredentialsMsg creds) {
    // Owner has to be settled first, because both the default AE name and the default ACL
    // principal are derived from it.
    if (!props.hasOwnerId()) {
      props.setOwnerId(creds.getUid());
    }
    if (!props.hasVolumeAe()) {
      props.setVolumeAe(CLDBProto.AeKey.newBuilder()
          .setName(getUserName(props.getOwnerId()))
          .setType(false) // user.
          .build());
    }
    if (!props.hasAcl()) {
      Security.AclEntry owner = Security.AclEntry.newBuilder()
          .setPrincipal(ACL.makePrincipal(props.getOwnerId(), true))
          .setAllow(OWNER_VOLUME_ACTIONS)
          .setDeny(0)
          .build();
      props.setAcl(Security.AccessControlList.newBuilder().addAcl(owner));
    }
    // Set whether the ACL came from the request or was built just above.
    props.setNewAclFormat(true);

    // Replicas and minimum are defaulted in that order, and the minimum is capped by the possibly
    // defaulted replica count. For example, a request for 1 replica and no minimum, with a
    // configured minimum default of 2, gets a minimum of 1.
    CLDBProto.ReplicationPolicy.Builder repl = props.getReplicationPolicy().toBuilder();
    if (repl.getNumReplicas() <= 0) {
      repl.setNumReplicas(conf.cldbVolumesDefaultReplication());
    }
    if (repl.getGuaranteedMinReplicas() <= 0) {
      repl.setGuaranteedMinReplicas(Math.min(conf.cldbVolumesMinDefaultReplication(),
          repl.getNumReplicas()));
    }
    // Both limits are checked after defaulting. For example, 2 replicas with a minimum of 3 is
    // refused, and the error text goes back to volumeCreate.
    if (repl.getNumReplicas() > conf.MAX_VOLUME_REPLICATION_FACTOR) {
      return "replication " + repl.getNumReplicas() + " is above the maximum "
          + conf.MAX_VOLUME_REPLICATION_FACTOR;
    }
    if (repl.getGuaranteedMinReplicas() > repl.getNumReplicas()) {
      return "minimum replication " + repl.getGuaranteedMinReplicas()
          + " is above the replication " + repl.getNumReplicas();
    }
    props.setReplicationPolicy(repl);

    if (!props.hasVolumetype()) {
      props.setVolumetype(Common.VolumeType.VTRW);
    }
    // A topology is replaced when it is missing and also when its restricted path is empty.
    if (!props.hasTopology() || props.getTopology().getTopologyRestricted().isEmpty()) {
      props.setTopology(CLDBProto.VolumeTopology.newBuilder()
          .setTopologyRestricted(conf.cldbDefaultVolumeTopology()));
    }
    if (!props.hasFsAuditDisabledOperations()) {
      volumeManager.disableFsAuditOperations(props, volumeManager.getDefaultDisabledFsAuditOps());
    }
    // Null means every property is usable. volumeCreate treats any non-null text as a failure.
    return null;
  }

  private String getUserName(int uid) {
    // The cluster owner's name comes from the cluster, with no user lookup.
    if (uid == cluster.getOwnerUid()) {
      return cluster.getOwnerName();
    }
    String name = null;
    try {
      name = cldbServer.getUserInfo().getUsername(uid);
    } catch (Exception e) {
      LOG.warn("VolumeCreate: no user name for uid {}", uid, e);
    }
    // Both a failed lookup and a null name fall back to the uid in decimal, so uid 1234 gives the
    // AE name "1234".
    return (name != null) ? name : String.valueOf(uid);
  }

  /**
   * Creates the volume's root (name) container on the file servers chosen by the container
   * allocator. On failure the response carries the status and null is returned.
   */
  private ContainerInfo createRootContainer(VolumeProperties volProps, Security.CredentialsMsg creds,
                                            VolumeCreateResponse.Builder resp) throws Exception {
    // The request asks for exactly one namespace container of the configured container size,
    // tagged with the new volume's id.
    CLDBProto.ContainerCreateRequest cReq = CLDBProto.ContainerCreateRequest.newBuilder()
        .setCreds(creds)
        .setVolumeID(volProps.getVolumeId())
        .setSizeMB(conf.cldbContainerSizeMB())
        .setNumContainers(1)
        .setContainerType(CLDBProto.ContainerType.NameSpaceContainer)
        .build();
    Common.FSVolumeProperties fsVolProps = Common.FSVolumeProperties.newBuilder()
        .setVolumeId(volProps.getVolumeId())
        .setVolumeName(volProps.getVolumeName())
        .setReadOnly(volProps.getReadOnly())
        .setMounted(volProps.getMounted())
        .setMountDir(volProps.getMountDir())
        .setNumReplicas(volProps.getReplicationPolicy().getNumReplicas())
        .setIsmirror(volProps.getIsMirrorVol())
        .setIsLocalVolume(volProps.getLocalVolume())
        .setVolumetype(volProps.getVolumetype())
        .build();
    Status retStatus = new Status();
    List<ContainerInfo> created = ContainerAllocatorInf.getInstance().containersCreateWithRetry(
        cReq, volProps, null, -1, 0, volumeManager.getCreatorVolumeUuid(volProps),
        fsVolProps, creds, retStatus);
    if (created == null || created.isEmpty()) {
      // ENOSPC (28) is passed through; every other creation failure is reported as 5.
      int status = (retStatus.getErrno() == 28) ? 28 : 5;
      LOG.error("VolumeCreate: VolName: {} VolId: {} unable to create root container (errno: {})",
          volProps.getVolumeName(), volProps.getVolumeId(), retStatus.getErrno());
      resp.setErrMsg("Volume Creation Failed: could not create the root container")
          .setStatus(status);
      return null;
    }
    // Only the first container returned is used as the root.
    return created.get(0);
  }

  /**
   * Next id above every id in use. Ids of removed volumes that are no longer known are not
   * handed out again while this CLDB runs.
   */
  private int allocateVolumeId() {
    // The caller must hold this object's monitor, because this reads idsInCreate and writes
    // lastVolumeId. For example, with lastVolumeId 100, highest known id 120 and 125 being
    // created, the search starts at 126.
    int maxId = lastVolumeId;
    for (Integer id : volumeMap.getAllActiveInactiveVolumeIds()) {
      maxId = Math.max(maxId, id);
    }
    for (Integer id : idsInCreate) {
      maxId = Math.max(maxId, id);
    }
    int id = maxId + 1;
    // The loop also checks the table and the inactive map, so an id that sits above the maximum
    // but is still stored somewhere is stepped over.
    while (!isVolumeIdFree(id)) {
      id++;
    }
    lastVolumeId = id;
    return id;
  }

  private boolean isVolumeIdFree(int volumeId) {
    // An id counts as free only if it is not being created, is in neither the active nor the
    // inactive map, and has no stored properties in the table.
    return !idsInCreate.contains(volumeId)
        && volumeMap.getVolumeProperties(volumeId) == null
        && volumeMap.getInactiveVolumeProperties(volumeId) == null
        && tableStore.volumePropertiesLookup(volumeId) == null;
  }

  private long allocateVolumeUuid() {
    long uuid;
    do {
      uuid = random.nextLong();
    } while (uuid == 0 || tableStore.volumeUUIDExists(uuid));
    return uuid;
  }
}

/*
 * Validates a volume-modify request one field at a time and, only when every requested change
 * passes, writes the merged volume properties and then brings in-memory state and side tables into
 * line. volumeUpdate finds the target volume, takes its per-volume lock, checks credentials and
 * permissions, and stages each change in a builder copied from the current properties. The first
 * failed check returns an error response before anything is written. In read-write mode the result
 * goes to the table store; otherwise it is held on the server object until the server can become
 * read-write. After a successful write the method updates the volume map, AE membership and the
 * schedule, tier, rule and filter mappings, then queues follow-up work once the lock is released.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.utils.AceUtil;
import com.galvitor.baseutils.utils.AclUtil;
import com.galvitor.baseutils.utils.GetStringsForAuditOps;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.filefilter.FileFilterManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.AeKey;
import com.galvitor.fs.cldb.proto.CLDBProto.CompactionProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo.MirrorStatus;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorType;
import com.galvitor.fs.cldb.proto.CLDBProto.Note;
import com.galvitor.fs.cldb.proto.CLDBProto.Policy;
import com.galvitor.fs.cldb.proto.CLDBProto.ReplicationPolicy;
import com.galvitor.fs.cldb.proto.CLDBProto.TierProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.TierRelationships;
import com.galvitor.fs.cldb.proto.CLDBProto.UserActions;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTieringProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateRequest.MirrorOp;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.WormSettings;
import com.galvitor.fs.cldb.table.ConfigVolumeMappingTable;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.cldb.table.PolicyVolumeMappingTable;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.table.bo.PolicyVolumeBOF;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.util.CldbUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.FSAuditOperations;
import com.galvitor.fs.proto.Common.VolumeAces;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.Key;
import java.util.HashSet;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.galvitor.fs.cldb.processors.ReplicationTypeConverterTask;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies requested volume property changes, validates them and persists the result.
 */
public class VolumeUpdateManager {

  private static final Logger LOG = LogManager.getLogger(VolumeUpdateManager.class);
  private final CLDBConfiguration conf;
  private final String clusterName;
  private final ActiveVolumeMap volumeMap;
  private final ActiveContainersMap containersMap;
  /**
   * Set by its field initializer, which runs before the constructor body, so the constructor can
   * already read the cluster name and the maps from it.
   */
  private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
  private final Topology topology;
  private final Table tableStore;
  private final VolumeAceTable volumeAceTable;
  private final VolumeManager volumeManager;
  private final TierManager tierManager;
  private final ECTierManager ecTierManager;
  private PermissionsManager permsManager;
  private final TierGatewayHandler tierGatewayHandler;

  /**
   * Reads each shared singleton once. Every method below uses these references, so none of them
   * looks the singletons up again.
   */
  VolumeUpdateManager() {
    conf = CLDBConfigurationHolder.getInstance();
    volumeAceTable = VolumeAceTable.getInstance();
    clusterName = cldbServer.getClusterName();
    volumeMap = cldbServer.getVolumeMap();
    containersMap = cldbServer.getActiveContainersMap();
    cldbServer.getUserInfo();
    topology = Topology.getInstance();
    tableStore = Table.getInstance();
    volumeManager = VolumeManager.getInstance();
    tierManager = TierManager.getInstance();
    ecTierManager = ECTierManager.getInstance();
    permsManager = PermissionsManager.getInstance();
    tierGatewayHandler = TierGatewayHandler.getInstance();
  }

  /**
   * Returns status 0 with the stored properties on success, or a non-zero status, usually with a
   * message, from the first check that fails. The order is: resolve the volume, apply the dare
   * gate, lock, load the old properties, check credentials and permissions, stage each field, join
   * a new AE, write, then apply the post-write updates. The lock is released in the finally block
   * on every path, including each early return. Post-update tasks run only after the lock is
   * released.
   */
  public VolumeUpdateResponse
  volumeUpdate(RpcCallContext c, VolumeUpdateRequest req) throws Exception {
    // Most failure responses reuse this builder and so carry the CLDB credentials. A few checks
    // build a fresh response without them.
    VolumeUpdateResponse.Builder resp = VolumeUpdateResponse.newBuilder()
        .setCreds(cldbServer.getCldbCreds());
    VolumeProperties reqVolProps = req.getVolProperties();
    String volumeName = null;
    int volId = -1;
    // Set only when the properties are held on the server object instead of the table. The finally
    // block then tries the read-write transition.
    boolean checkReadWriteState = false;
    boolean changingCldbVolMinRepl = false;
    // Each -1 id and each null policy means "no mapping change". The add and remove values are
    // applied to the mapping tables only after a successful write, so a rejected request never
    // touches those tables.
    int addScheduleId = -1;
    int removeScheduleId = -1;
    int addCompactionScheduleId = -1;
    int removeCompactionScheduleId = -1;
    int addTierId = -1;
    int addRuleId = -1;
    int removeRuleId = -1;
    Policy addSnapshotPolicy = null;
    int removeSnapshotPolicyId = -1;
    Policy addMirrorPolicy = null;
    int removeMirrorPolicyId = -1;
    // Set by an honorRackReliability or skipWireSecurityForTierInternalOps change. After the
    // write, it pushes the new properties to the backend volumes.
    boolean updateBackendVolumeProperties = false;
    // Set only by the skipWireSecurityForTierInternalOps change. It is passed along with the
    // backend push.
    boolean queueCmdForFileServer = false;
    // Marks that an existing filter list was cleared, so updateFilterVolumeMapping must drop the
    // volume from its old filter even though the new list is empty.
    boolean removedFilters = false;

    // If the request gives a name, the name is used and any id in the request is ignored.
    if (reqVolProps.hasVolumeName()) {
      volumeName = reqVolProps.getVolumeName();
      // In register-ready mode only the KV store volume can be modified. Its id comes from
      // configuration because the volume map is not used in this mode.
      if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) {
        if (!volumeName.equals(conf.getKvStoreVolumeNameNew())) {
          return resp.setErrMsg("Volume Modification Failed: "
              + "Invalid volume name, valid name includes only "
              + VolumeUtils.getValidName())
              .setStatus(3)
              .build();
        }
        volId = conf.getKvStoreVID();
      } else {
        // Look up the volume id from the volume name
        volId = volumeMap.getVolumeIdFromName(reqVolProps.getVolumeName());

        // A lookup result of -1 means the name is unknown. The request fails with status 2 before
        // any lock is taken.
        if (volId == -1) {
          return resp.setErrMsg("Volume Modification Failed: No such volume")
                     .setStatus(2)
                     .build();
        }
      }
    } else {
      // Volume name not passed , use volume id.
      volId = reqVolProps.getVolumeId();

      // Same rule as the name path: in register-ready mode only the KV store volume id is
      // accepted, and its name is taken from configuration.
      if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) {
        if (volId != conf.getKvStoreVID()) {
          return resp.setErrMsg("Volume Modification Failed: "
              + "CLDB is not read-write yet.")
              .setStatus(3)
              .build();
        }
        volumeName = conf.getKvStoreVolumeNameNew();
      } else {
        // The current properties are needed here only to learn the volume name, which is used for
        // logs, errors and the audit record.
        VolumeProperties currentProps = volumeMap.getVolumeProperties(volId);
        if (currentProps == null) {
          return resp.setErrMsg("Volume Modification Failed: No such volume.")
              .setStatus(2)
              .build();
        }
        volumeName = currentProps.getVolumeName();
      }
    }

    // Any request that carries the dare flag, whether true or false, is refused unless the
    // engineering override is on. This check runs before the lock is taken. The override is also
    // what lets updateDare clear the flag through this path.
    if (reqVolProps.hasDareEnabled() && !conf.ENGG_MANUAL_OVERRIDE) {
        return resp.setErrMsg("Volume Modification Failed: Invalid"
                               + " to change dare for volume.")
                               .setStatus(22)
                               .build();
    }

    LOG.debug("VolumeUpdate: VolName: {}", volumeName);

    /*
     * All volume related operations are done under the volume lock.
     */
    volumeMap.volumesLock.lock(volId);
    // Stays 0 when the properties are held on the server object. A non-zero result from the table
    // write produces the I/O error response below.
    int status = 0;
    // Tells postVolUpdateTask, which runs after unlocking, to rebuild the tier volume properties
    // command and notify the tier gateway.
    boolean tierVolPropsUpdated = false;
    VolumeProperties newVolPropsBuild;
    try {
      VolumeProperties oldVolProps = null;
      VolumeAlarms alarmObj = null;
      ErrorCodeAndDesc ret = new ErrorCodeAndDesc();

      // In register-ready mode the old properties come from the server object and no alarm handle
      // is fetched. alarmObj is used only by mirror state updates, which are refused unless the
      // mode is read-write, so it is always set when it is used.
      if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) {
        oldVolProps = cldbServer.getCldbVolProps();

        if (oldVolProps == null) {
          return resp.setErrMsg("Volume Modification Failed: Volume not found")
                     .setStatus(3)
                     .build();
        }
      } else {
        oldVolProps = volumeMap.getVolumeProperties(volId);
        alarmObj = volumeMap.getVolumeInfoInMemory(volId).getAlarmHandle();
      }

      // Credentials come from the request if present, otherwise from the call context. If none
      // resolve, the request fails with status 1 and no message.
      Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
      if (creds == null) {
        LOG.info("Missing Credentials Info in VolumeUpdate Request");
        return resp.setStatus(1)
                   .build();
      }
      // The audit record gets its credentials, operation and resource now. Key/value details are
      // added later as ACL, ACE and property changes become known.
      AuditRecord auditRecord = cldbServer.getAuditRecord();
      auditRecord.setCreds(creds);
      auditRecord.setOp(AuditRecord.Op.volumeModify);
      auditRecord.setResource(volumeName);

      // In register-ready mode the caller needs admin credentials or the edit-configuration mask
      // on the volume. In other modes the caller needs VolumeEdit, plus VolumeAEUpdate when the AE
      // is being changed.
      if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) {
        if (!cldbServer.hasAdminCredentials(creds) && !volumeManager.canPerformAction(
                oldVolProps, creds, SecurityCommandHelper.VOLUME_EDIT_CONFIGURATION_MASK, null, false)) {
          return resp.setErrMsg("Volume Modification Failed: " +
              "CLDB not yet read-write. Only admin allowed to modify volume.")
              .setStatus(1)
              .build();
        }
      } else {
        /*
         * Get appropriate Permissions needed for modifying the volume
         * We need full control to modify the volume. We need admin
         * control to modify volume ae.
         */
        if (!permsManager.canPerformVolumeAction(UserActions.VolumeEdit, creds, oldVolProps)) {
          return resp.setErrMsg("Insufficient Perms: Need FC(c) Permissions")
              .setStatus(1)
              .build();
        }

        if (reqVolProps.hasVolumeAe() && !permsManager.canPerformVolumeAction(UserActions.VolumeAEUpdate, creds, oldVolProps)) {
          return resp.setErrMsg("Volume Modification Failed: "
              + "Only cluster admin allowed to modify volume ae")
              .setStatus(1)
              .build();
        }
      }

      // Create time can never be changed through this path; any request that carries it fails with
      // status 22.
      if (reqVolProps.hasCreateTime()) {
        return resp.setErrMsg("Volume Modification Failed: "
                               + "Invalid to modify create time.")
                               .setStatus(22)
                               .build();
      }

      /*
       * Do not allow owner ID change using volume update.
       */
      if (reqVolProps.hasOwnerId()) {
        // The owner id is likewise fixed here. Any request that carries it fails, whatever the
        // value.
        return resp.setErrMsg("Volume Modification Failed: "
            + "Owner ID can not be modified.")
                .setStatus(22)
                .build();
      }

      // The builder starts as a full copy of the old properties, so fields the request does not
      // mention keep their current values. Every later step edits only this builder until the
      // write.
      VolumeProperties.Builder newVolProps =
          VolumeProperties.newBuilder(oldVolProps);

      // This branch only ever sets the WORM flag to true. It needs the VolumeWormUpdate permission
      // and refuses volumes that are already WORM or are mirrors.
      if (reqVolProps.hasWormConfig()) {
        if (!permsManager.canPerformVolumeAction(
                    UserActions.VolumeWormUpdate, creds, oldVolProps)) {
          return resp.setErrMsg("Volume Modification Failed: " +
                                "Not allowed to make a volume WORM")
                     .setStatus(13)
                     .build();
        }

        /*
         * If its already a worm, we return error for making it again WORM
         */
        if (oldVolProps.hasIsWorm() && oldVolProps.getIsWorm()) {
          return resp.setErrMsg("Volume Modification Failed: "
                                 + "Volume already a WORM volume.")
                                 .setStatus(22)
                                 .build();
        }

        if (oldVolProps.hasIsMirrorVol() && oldVolProps.getIsMirrorVol()) {
          return resp.setErrMsg("Volume Modification Failed: "
              + "Volume is a mirror, cannot make WORM")
              .setStatus(22)
              .build();
        }

        newVolProps.setIsWorm(true);
        // Settings the request supplies are kept. A missing commit time defaults to 30 minutes and
        // a missing retention period to 10957 days. For example, a request giving only a retention
        // of 365 days is stored as commit 30, retention 365.
        WormSettings.Builder wsb =
          WormSettings.newBuilder(reqVolProps.getWormConfig());

        // Default commit time in minutes and retention period in days
        if (!wsb.hasCommitTimeMinutes()) {
          wsb.setCommitTimeMinutes(30);
        }
        if (!wsb.hasRetentionPeriodDays()) {
          wsb.setRetentionPeriodDays(10957);
        }

        newVolProps.setWormConfig(wsb.build());
      }

      // The flag can only move one way. A request value of false is refused with status 22. A
      // request value of true sets it, and repeating true is harmless.
      if (reqVolProps.hasUseActualCreatorId()) {
        // fixContainerId is a one way operation. Can only be set to true.
        // cannot unset it.
        if (!reqVolProps.getUseActualCreatorId()) {
          return resp.setErrMsg("Cannot reset the fixContainerId property for volume "
                                + oldVolProps.getVolumeName())
                                .setStatus(22)
                                .build();
        }
        newVolProps.setUseActualCreatorId(true);
      }

      Note note = null;
      String noteKey = null;
      // A note change needs its own permission, then validation. The updated note is computed now,
      // but it reaches the in-memory map only after a successful write.
      if (req.hasNoteOp()) {
        if (!permsManager.canPerformVolumeAction(UserActions.VolumeNoteUpdate, creds, oldVolProps)) {
          return resp.setErrMsg("Volume Modification Failed: "
                                 + "Not allowed to update volumenotes")
                                 .setStatus(13)
                                 .build();
        }
        /*
         * volume notes - Validate operation
         */
        ret.init();
        // ret is reset before validation. validateNoteOperation leaves retCode at 0 on success and
        // sets a non-zero code and description on the first rule that fails.
        validateNoteOperation(volId, req.getNoteOp(), ret);
        if (ret.retCode != 0) {
          return resp.setErrMsg("Volume Modification Failed: " + ret.description)
                     .setStatus(ret.retCode)
                     .build();
        }
        /*
         * Get the updated note and its key; they are written along
         * with the volume properties.
         */
        note = volumeMap.getUpdatedNote(volId, req.getNoteOp(), creds.getUid());
        // The key is built from the volume id and the note name. It is written together with the
        // properties in the table call that takes a note.
        noteKey = Util.getVolumenoteKey(volId,
            req.getNoteOp().getNoteName());
      }

      // When the volume ACE feature is enabled, ACLs are refused outright and callers must send
      // ACEs instead. That refusal uses a fresh response.
      if (reqVolProps.hasAcl()) {
        if(conf.volumeAceSupportFeatureEnabled()) {
          return VolumeUpdateResponse.newBuilder()
            .setStatus(22)
            .setErrMsg("ACLs are not supported in this Version. Please specify ACEs")
            .build();
        }
        if (!permsManager.canPerformVolumeAction(UserActions.VolumeAclUpdate, creds, oldVolProps)) {
          return resp.setErrMsg("Insufficient Perms to Modify Volume ACLs: Need admin(a) Permissions")
            .setStatus(1)
            .build();
        }
        // Empty entries are removed before the comparison and storage, so the audit diff and the
        // stored ACL both reflect only the entries that remain.
        AccessControlList newAcl =
          AclUtil.purgeEmptyAclEntries(AccessControlList.newBuilder(reqVolProps.getAcl())).build();

        // The audit details list the permission differences between the stored ACL and the new
        // one.
        auditRecord.setKeyValues(
            CldbUtils.getChangedPermissions(oldVolProps.getAcl(), newAcl, true));
        newVolProps.setAcl(newAcl);
      }


      boolean updateVolumeAces = false;
      VolumeAces newVolumeAces = null;
      if (req.hasVolumeAces()) {
        // On a mirror volume, ACEs may change only when the request carries the CLDB's own
        // credentials, as compared by isCldbCreds.
        if (oldVolProps.getIsMirrorVol() && !isCldbCreds(req.getCreds())) {
          return resp.setErrMsg("Ace modification is not allowed on a mirror volume")
                     .setStatus(22)
                     .build();
        }
        if(!conf.fileAceSupportFeatureEnabled()) {
          return VolumeUpdateResponse.newBuilder()
            .setStatus(22)
            .setErrMsg("Cannot specify ACEs: File Ace Feature has not been enabled")
            .build();
        }
        // A volume with no stored ACL cannot have its ACEs changed; the request fails with status
        // 1.
        if(!oldVolProps.hasAcl() || oldVolProps.getAcl() == null) {
          String errorString = "Caller does not have permissions to modify ACEs of the volume "+ volumeName ;
          return VolumeUpdateResponse.newBuilder()
            .setStatus(1)
            .setErrMsg(errorString)
            .build();
        }

        if (!permsManager.canPerformVolumeAction(UserActions.VolumeAceUpdate, creds, oldVolProps)) {
          return VolumeUpdateResponse.newBuilder()
            .setStatus(1)
            .setErrMsg("Insufficient Perms to Modify Volume ACEs: Need admin(a) Permissions")
            .build();
        }

        // The request is merged onto the stored ACEs. If none are stored yet, it is merged onto
        // the default file ACEs.
        VolumeAces oldVolumeAces = volumeAceTable.getVolumeAces(oldVolProps.getVolumeId());
        if(oldVolumeAces == null) {
          // No volume ACEs stored yet, start from the defaults
          oldVolumeAces = volumeManager.getDefaultFileAces();
        }

        VolumeAces inputAccessControl = req.getVolumeAces();
        // Merge the newly given ACEs with the old ones

        newVolumeAces = AceUtil.mergeVolumeAces(oldVolumeAces, inputAccessControl);
        // A single policy id of 0 clears all security policies
        if (inputAccessControl.getPolicyIdsCount() == 1 &&
            inputAccessControl.getPolicyIdsList().get(0) == 0) {
          // A single policy id of 0 clears the policy ids, names and composite id. For example,
          // [0] clears them all, while [0, 7] has two entries and is kept as merged.
          newVolumeAces = VolumeAces.newBuilder(newVolumeAces)
              .clearPolicyIds()
              .clearPolicyNames()
              .clearCompositePolicyId()
              .build();
        }

        // The merged result must name only existing, taggable security policies.
        if (!volumeManager.canTagWithSecurityPolicies(newVolumeAces)) {
          return resp.setStatus(22)
              .setErrMsg("non-existent or untaggable security policy")
              .build();
        }

        // The limit applies to the serialized size. A size exactly equal to the limit is already
        // refused, with status 90.
        if (newVolumeAces.getSerializedSize() >= VolumeManager.MAX_VOLUME_ACES_SIZE) {
          return VolumeUpdateResponse.newBuilder()
            .setStatus(90)
            .setErrMsg("Volume Aces size ("+ newVolumeAces.getSerializedSize() + ") exceeds MAX allowed size of 2016 bytes")
            .build();
        }

        // Routes the write to the combined properties-and-ACEs table call and, after success, to
        // the in-memory ACE table.
        updateVolumeAces = true;
        auditRecord.setKeyValues(
            CldbUtils.getChangedAces(oldVolumeAces, newVolumeAces));
      }

      // Only enabling tier offload is gated on the tiering feature. A request that turns offload
      // off passes this check.
      if (!conf.tieringSupportFeatureEnabled() &&
          reqVolProps.hasIsTierOffloadEnable() &&
          reqVolProps.getIsTierOffloadEnable()) {
        return VolumeUpdateResponse.newBuilder()
            .setStatus(22)
            .setErrMsg("Cannot set tier offload, feature has not been enabled")
            .build();
      }

      TierProperties tierProps = null;
      VolumeProperties ecStoreVolProps = null;
      VolumeProperties cacheStoreVolProps = null;
      Key tierKey = null;
      // Tier changes start from the volume's current tiering properties, or from empty ones, so
      // fields the request omits are kept.
      if (reqVolProps.hasTierProps()) {
        if (!conf.tieringSupportFeatureEnabled()) {
          return VolumeUpdateResponse.newBuilder()
              .setStatus(22)
              .setErrMsg("Cannot specify Tier properties, feature has not been enabled")
              .build();
        }
        VolumeTieringProperties volTierProps = reqVolProps.getTierProps();
        // A tier id in the request marks the tier properties as changed for the post-update task
        // and triggers the EC handling below.
        if (volTierProps.hasTierId()) {
          tierVolPropsUpdated = true;
        }
        VolumeTieringProperties.Builder newVolTierProps = null;

        if (oldVolProps.hasTierProps()) {
          newVolTierProps = VolumeTieringProperties.newBuilder(oldVolProps.getTierProps());
        } else {
          newVolTierProps = VolumeTieringProperties.newBuilder();
        }
        // Apply the honorRackReliability flag to the volume properties.
        if (reqVolProps.hasHonorRackReliability()) {
            // This is applied only inside the tier block. The separate check below flags a backend
            // push whenever the request carries the flag.
            newVolProps.setHonorRackReliability(reqVolProps.getHonorRackReliability());

            LOG.info("GEC: setting honorRackReliab in volume update, VolumeUpdateManager, volId: {}, " +
                "flag: {}, volName: {}", newVolProps.getVolumeId(), reqVolProps.getHonorRackReliability(),
                    volumeName);
        }

        // Validate offload schedule ID if present
        if (volTierProps.hasScheduleId()) {
          // Offload schedule rules. A valid policy needs a tier, either the requested one or the
          // current one. The old schedule is queued for removal and the new one for adding. An
          // unknown id with no current schedule is an error. An unknown id while the current
          // schedule's policy still exists is accepted only if it is 0, which clears the schedule.
          // For example, current 4 with request 0 queues removal of 4 and no add.
          int policyId = volTierProps.getScheduleId();
          Policy policy = PoliciesTable.getInstance().getPolicyById(policyId);
          if (policy != null) {
            // Make sure a tier is configured before configuring schedule
            tierProps = tierManager.tierLookup(volTierProps.getTierId());
            // If the requested tier id finds no tier, the volume's current tier is tried before
            // the request is refused.
            if (tierProps == null) {
              tierProps = tierManager.tierLookup(oldVolProps.getTierProps().getTierId());
            }
            if (tierProps == null) {
              return resp.setErrMsg("Volume Modification Failed: "
                              + "offload schedule id " + policyId + " can't be set without adding a tier")
                  .setStatus(22).build();
            }
            // New policy
            if (oldVolProps.hasTierProps() &&
                oldVolProps.getTierProps().hasScheduleId()) {
              removeScheduleId = oldVolProps.getTierProps().getScheduleId();

            }
            addScheduleId = volTierProps.getScheduleId();
            newVolTierProps.setScheduleId(volTierProps.getScheduleId());
          } else if (!oldVolProps.hasTierProps() || !oldVolProps.getTierProps().hasScheduleId()) {
            return resp.setErrMsg("Volume Modification Failed: "
                    + "Invalid offload schedule id " + policyId)
                .setStatus(22).build();
          } else {
            Policy policyOld = (PoliciesTable.getInstance()).getPolicyById(
                oldVolProps.getTierProps().getScheduleId());
            if (policyOld != null) {
              // Id 0 reaches this branch only when no policy has that id. If the old policy no
              // longer exists either, the request leaves the schedule untouched.
              if (policyId != 0) {
                return resp.setErrMsg("Volume Modification Failed: "
                        + "Invalid offload schedule id " + policyId)
                    .setStatus(22).build();
              }
              // Policy id 0 removes the old schedule.
              removeScheduleId = oldVolProps.getTierProps().getScheduleId();
              newVolTierProps.clearScheduleId();
            }
          }
        }

        if (volTierProps.hasRecallExpiryTime()) {
          newVolTierProps.setRecallExpiryTime(volTierProps.getRecallExpiryTime());
        }

        if (volTierProps.hasTierEncryption()) {
          newVolTierProps.setTierEncryption(volTierProps.getTierEncryption());
        }

        // A key is needed only when this request turns tier encryption on. A key from the request
        // is preferred; otherwise a random one is generated, and a null result fails with status
        // 5. The key is passed to the table write.
        if (volTierProps.hasTierEncryption() && volTierProps.getTierEncryption()) {
          if (req.hasTierKey()) {
            LOG.info("request already has tierKey, volumeName: {}", volumeName);
            tierKey = Key.newBuilder(req.getTierKey()).build();
          } else {
            tierKey = com.galvitor.security.Security.GenerateRandomKey();
            if (tierKey == null) {
              return resp.setErrMsg("Volume Creation Failed: " +
                  "Unable to generate tier encryption key").setStatus(5).build();
            }
            LOG.info("successfully generated tierKey, volumeName: {}", volumeName);
          }
        }

        // The new tier is queued for the tier mapping. No removal from a previous tier's mapping
        // is queued here.
        if (volTierProps.hasTierId()) {
          addTierId = volTierProps.getTierId();
          newVolTierProps.setTierId(volTierProps.getTierId());
        }

        // Update rule Id
        if (volTierProps.hasRuleId()) {
          // The current rule is queued for removal. The mapping step later skips that removal when
          // the old and new ids are equal.
          if (oldVolProps.hasTierProps() && oldVolProps.getTierProps().hasRuleId()) {
            removeRuleId = oldVolProps.getTierProps().getRuleId();
          }
          addRuleId = volTierProps.getRuleId();
          newVolTierProps.setRuleId(volTierProps.getRuleId());
        }

        // Update EC volume props
        if (volTierProps.hasEcVolProps()) {
          newVolTierProps.setEcVolProps(volTierProps.getEcVolProps());
        }

        // Validate compaction props
        if (volTierProps.hasCompactionProps()) {
          // Compaction settings start from the tier builder's current compaction properties, which
          // came from the old tier properties. The schedule id follows the same three cases as the
          // offload schedule.
          CompactionProperties.Builder newCompactionPropsB = null;
          CompactionProperties oldCompactionProps = null;
          if (newVolTierProps.hasCompactionProps()) {
            oldCompactionProps = newVolTierProps.getCompactionProps();
            newCompactionPropsB = CompactionProperties.newBuilder(oldCompactionProps);
          } else {
            newCompactionPropsB = CompactionProperties.newBuilder();
          }

          CompactionProperties reqCompactionProps = volTierProps.getCompactionProps();

          if (reqCompactionProps.hasScheduleId()) {
            int policyId = reqCompactionProps.getScheduleId();
            Policy policy = (PoliciesTable.getInstance()).getPolicyById(policyId);
            if (policy != null) {
              // Valid policy.
              newCompactionPropsB.setScheduleId(policyId);
              // Valid compaction schedule: the new id is queued for adding and any previous id for
              // removal. For example, current 5 with request 7 adds 7 and removes 5.
              addCompactionScheduleId = policyId;
              if (oldCompactionProps != null && oldCompactionProps.hasScheduleId()) {
                // Remove old SchduleIDVolume entry
                removeCompactionScheduleId = oldCompactionProps.getScheduleId();
              }
            } else if (oldCompactionProps == null || !oldCompactionProps.hasScheduleId()) {
              /* New policyID Invalid
               * Old Policy Entris not present
               * Error out.
               */
              return resp.setErrMsg("Volume Update Failed: Invalid compaction schedule id "+policyId +
                              " old Schedule Id: None")
                         .setStatus(22).build();
            } else {
              Policy policyOld = PoliciesTable.getInstance().getPolicyById(oldCompactionProps.getScheduleId());
              if (policyOld != null) {
                if (policyId != 0) {
                  return resp.setErrMsg("Volume Update Failed: Invalid compaction schedule id "+policyId +
                                              " old Schedule Id" + oldCompactionProps.getScheduleId())
                      .setStatus(22).build();
                }
                // Policy id is 0. Remove the old entry.
                removeCompactionScheduleId = oldCompactionProps.getScheduleId();
                // Id 0 with a still-existing old policy clears the schedule and queues only the
                // removal of the old id.
                newCompactionPropsB.clearScheduleId();
              }
            }
          }

          // The overhead percentage is copied as given, with no range check here.
          if (reqCompactionProps.hasOverheadPercentage()) {
            int overheadPercentage = reqCompactionProps.getOverheadPercentage();
            newCompactionPropsB.setOverheadPercentage(overheadPercentage);
          }
          newVolTierProps.setCompactionProps(newCompactionPropsB.build());
        }

        // Need to update volume properties for EC-volume
        if (volTierProps.hasTierId()) {
          // EC handling runs only when the request names a tier. A non-null result from
          // updateECProperties is a finished error response and is returned as is. null means
          // processing continues.
          VolumeProperties.Builder ecStoreBuilder = VolumeProperties.newBuilder();
          VolumeUpdateResponse updateResp = updateECProperties(reqVolProps, oldVolProps,
            creds, newVolProps, newVolTierProps, ecStoreBuilder, resp);
          if(updateResp != null) {
            return updateResp;
          }
          // The backend EC volume properties are kept for the write only when the builder gained
          // tier relationships, which happens only when an EC volume was created.
          if (ecStoreBuilder.hasTierRelationships()) {
            ecStoreVolProps = ecStoreBuilder.build();
          }
        }

        // Written back after every edit above, including any default schedule or rule that
        // updateECProperties added.
        newVolProps.setTierProps(newVolTierProps.build());
      }

      // Flags a backend push whenever the request carries honorRackReliability, whether or not
      // tier properties were given.
      if (reqVolProps.hasHonorRackReliability()) {
        updateBackendVolumeProperties = true;
      }
      
      // A threshold of 0 clears the field, so it reads as unset, instead of storing a zero.
      if (reqVolProps.hasAutoOffloadThresholdGB()) {
        if (reqVolProps.getAutoOffloadThresholdGB() == 0) {
          newVolProps.clearAutoOffloadThresholdGB();
        } else {
          newVolProps.setAutoOffloadThresholdGB(reqVolProps.getAutoOffloadThresholdGB());
        }
      }

      if (reqVolProps.hasAllowGrant()) {
        LOG.info("VolumeUpdate: VolName: {} Setting properties inheritance to {}",
            volumeName, reqVolProps.getAllowGrant());
        newVolProps.setAllowGrant(reqVolProps.getAllowGrant());
      }

      if (reqVolProps.hasVolumeQuotaSizeMB()) {
        LOG.info("VolumeUpdate: VolName: {} Setting volume quota :{}",
            volumeName, reqVolProps.getVolumeQuotaSizeMB());
        newVolProps.setVolumeQuotaSizeMB(reqVolProps.getVolumeQuotaSizeMB());

      }
      if (reqVolProps.hasMirrorThrottle()) {
        LOG.info("VolumeUpdate: VolName: {}  mirror throttle: {}",
          volumeName, reqVolProps.getMirrorThrottle());
        newVolProps.setMirrorThrottle(reqVolProps.getMirrorThrottle());
      }
      // A single empty filter name clears an existing filter list. Any other non-empty list is
      // checked only by its first name, then the stored ids are replaced by ids looked up for the
      // set of names. For example, ["f1", "f1"] collapses to one lookup of {"f1"}.
      if ((req.getFileFilterNamesCount() == 1) &&
          (req.getFileFilterNames(0).isEmpty() &&
           (oldVolProps.getFileFilterIdsCount() > 0))) {
        LOG.info("VolumeUpdate: VolName: {}  filternames: []", volumeName);
        newVolProps.clearFileFilterIds();
        removedFilters = true;
      }else if (req.getFileFilterNamesCount() > 0) {
        /* Validate File Filter in request
         * Get FilterIds against filter name and create iterable
         * Set filterid list in newVolProps
         */
        if (FileFilterManager.getInstance().isValidFileFilter(req.getFileFilterNames(0))) {
          LOG.info("VolumeUpdate: VolName: {} filternames: {}", volumeName, req.getFileFilterNamesList());
          newVolProps.clearFileFilterIds()
                     .addAllFileFilterIds(FileFilterManager
                                          .getInstance()
                                          .getFilterIds(new
                                          HashSet<String>(req.getFileFilterNamesList())));
        } else {
          LOG.error("Invalid Filter List in request");
          return resp.setErrMsg("Volume Modification Failed: "
                                + "Invalid Filter in request.")
                                .setStatus(22)
                                .build();
        }
      }

      // Checked against the quota after this request's own quota change. For example, a quota of
      // 1000 MB with an advisory quota of 1500 is refused. A quota of 0 skips the comparison.
      if (reqVolProps.hasVolumeQuotaAdvisorySizeMB()) {
        /*
         * Check that size is not greater than quota size.
         */
        if (newVolProps.getVolumeQuotaSizeMB() > 0 &&
                reqVolProps.getVolumeQuotaAdvisorySizeMB() >
                newVolProps.getVolumeQuotaSizeMB()) {
          LOG.debug("VolumeUpdate: VolName: {}"
              + " Advisory Quota: {} greater than Volume Quota",
              volumeName, reqVolProps.getVolumeQuotaAdvisorySizeMB());
          return resp.setErrMsg("Volume Modification Failed: "
                                 + "Advisory quota cannot be greater than "
                                 + "volume quota ("
                                 + newVolProps.getVolumeQuotaSizeMB()
                                 + " MB)")
                                 .setStatus(22)
                                 .build();
        }

        LOG.info("VolumeUpdate: VolName: {} Setting volume advisory quota :{}",
            volumeName, reqVolProps.getVolumeQuotaAdvisorySizeMB());
        newVolProps.setVolumeQuotaAdvisorySizeMB(reqVolProps.getVolumeQuotaAdvisorySizeMB());
      }

      // Changing the audited flag needs the audit feature and the VolumeAuditUpdate permission, in
      // that order, with status 22 or 1 on failure.
      if (req.getVolProperties().hasAudited()) {
        if (!conf.auditSupportFeatureEnabled()) {
          LOG.debug("VolumeUpdate: VolName: {} cannot be audited as data access is not audited",
              volumeName);
          return resp.setErrMsg("Volume Modification Failed: "
                                 + "Audit feature is not enabled.")
                                 .setStatus(22)
                                 .build();
        }
        if (!permsManager.canPerformVolumeAction(UserActions.VolumeAuditUpdate, creds, oldVolProps)) {
          LOG.debug("VolumeUpdate: VolName: {} non admin users cannot modify audit properties",
              volumeName);
          return resp.setErrMsg("Volume Modification Failed: "
                                 + "Need full control (fc) to modify"
                                 + " audit properties.")
                                 .setStatus(1)
                                 .build();
        }
        newVolProps.setAudited(req.getVolProperties().getAudited());
      }

      // forceAudit follows the same pattern as audited, but with its own permission.
      if (req.getVolProperties().hasForceAudit()) {
          if (!conf.auditSupportFeatureEnabled()) {
              LOG.debug("VolumeUpdate: VolName: {} cannot be forceaudit as data access is not audited",
                      volumeName);
              return resp.setErrMsg("Volume Modification Failed: "
                      + "Audit feature is not enabled.")
                      .setStatus(22)
                      .build();
          }
          if (!permsManager.canPerformVolumeAction(UserActions.VolumeForceAuditUpdate, creds, oldVolProps)) {
              LOG.debug("VolumeUpdate: VolName: {} non admin users cannot modify forceAudit properties",
                      volumeName);
              return resp.setErrMsg("Volume Modification Failed: "
                      + "Need full control (fc) to modify"
                      + " forceAudit properties.")
                      .setStatus(1)
                      .build();
          }
          newVolProps.setForceAudit(req.getVolProperties().getForceAudit());
      }

      // The coalesce interval needs the audit feature and its own permission, and must not be
      // negative. 0 is accepted.
      if (req.getVolProperties().hasCoalesceInterval()) {
        if (!conf.auditSupportFeatureEnabled()) {
          LOG.debug("VolumeUpdate: VolName: {} cannot have coalesce interval as audit feature "
            + "not enabled", volumeName);
          return resp.setErrMsg("Volume Modification Failed: "
                                  + "Cannot modify coalesce interval as audit feature "
                                  + "not enabled")
                                  .setStatus(22).build();
        }
        if (!permsManager.canPerformVolumeAction(UserActions.VolumeCoalesceIntervalUpdate, creds, oldVolProps)) {
          LOG.debug("VolumeUpdate: VolName: {} non admin users cannot modify audit properties",
            volumeName);
          return resp.setErrMsg("Volume Modification Failed: "
                                  + "Need full control (fc) to modify"
                                  + " coalesce interval").setStatus(1)
                                  .build();
        }

        // Read as an int and compared with 0, so any negative value, such as -1, fails with status
        // 22.
        int coalesceInterval = req.getVolProperties().getCoalesceInterval();
        if (coalesceInterval < 0) {

          LOG.debug("VolumeUpdate: VolName: {} cannot have negative coalesce interval {}",
            volumeName, coalesceInterval);
          return resp.setErrMsg("Volume Modification Failed: "
                                  + "Coalesce interval cannot be negative")
                                  .setStatus(22).build();
        }
        newVolProps.setCoalesceInterval(req.getVolProperties().getCoalesceInterval());
      }

      /*
       * If the request is to update audit ops and the caller does not have
       * VolumeFsAuditEnableUpdate perm than return error.
       */
      if ((req.getFsAuditDisableOperationsCount() > 0 ||
          req.getFsAuditEnableOperationsCount() > 0) &&
          !permsManager.canPerformVolumeAction(UserActions.VolumeFsAuditEnableUpdate, creds, oldVolProps)) {
        // Changing the enabled or disabled audit operation lists needs VolumeFsAuditEnableUpdate.
        // Failure returns status 1 with no message.
        LOG.debug("VolumeUpdate: VolName: {} non admin users cannot update FS specific audit ops",
          volumeName);
        return resp.setStatus(1).build();
      }

      // Clearing first means the disabled operations below are applied to an empty list instead of
      // being added to the stored one.
      if (req.hasReplaceDisabledAuditOps() &&
          req.getReplaceDisabledAuditOps()) {
        /*
         * Clear the disabled list
         */
        newVolProps.clearFsAuditDisabledOperations();
      }

      /*
       * When all ops are enabled, enable them before applying the disabled ops;
       * otherwise the enabled ops are applied after the disabled ones.
       */
      boolean enableAll = req.getFsAuditEnableOperationsList().contains(FSAuditOperations.AuditAll);
      // Order matters. With AuditAll in the enable list, everything is enabled first and the
      // disable list is then applied on top. Without AuditAll, the enable list is applied after
      // the disable list. For example, enable [AuditAll] with disable [X] leaves everything except
      // X enabled.
      if (enableAll) {
        volumeManager.enableFsAuditOperations(newVolProps, req.getFsAuditEnableOperationsList());
      }

      if (req.getFsAuditDisableOperationsCount() > 0) {
        volumeManager.disableFsAuditOperations(newVolProps, req.getFsAuditDisableOperationsList());
      }

      if (!enableAll && req.getFsAuditEnableOperationsCount() > 0) {
        volumeManager.enableFsAuditOperations(newVolProps, req.getFsAuditEnableOperationsList());
      }

      // Metrics need only the feature to be enabled. No permission beyond the VolumeEdit check
      // above is required.
      if (req.getVolProperties().hasMetricsEnabled()) {
        if (!conf.metricsSupportFeatureEnabled()) {
          LOG.debug("VolumeUpdate: VolName: {} cannot enable metrics as metrics feature is not "
            + "enabled", volumeName);
          return resp.setErrMsg("Volume Modification Failed: "
                                  + "Metrics feature is not enabled.")
                                  .setStatus(22)
                                  .build();
        }
        newVolProps.setMetricsEnabled(req.getVolProperties().getMetricsEnabled());
      }


      // Wire security needs its own permission and fails with status 1 otherwise.
      if (req.getVolProperties().hasWireSecurityEnabled()) {
        if (!permsManager.canPerformVolumeAction(UserActions.VolumeWireSecurityUpdate, creds, oldVolProps)) {
          LOG.debug("VolumeUpdate: VolName: {} non admin users cannot modify wire security"
            + " properties", volumeName);
          return resp.setErrMsg("Volume Modification Failed: "
                                  + "Need full control (fc) to modify"
                                  + " wire security properties.")
                                  .setStatus(1)
                                  .build();
        }
        newVolProps.setWireSecurityEnabled(req.getVolProperties().getWireSecurityEnabled());
      }

      // This repeats the VolumeEdit check already passed above, with a message specific to
      // read-for-execute.
      if (reqVolProps.hasAllowReadForExecute()) {
        /* Allow read for execute is a volume config.
         * So just like other volume config, here we check for permission
         * same as others.
         */
        if (!permsManager.canPerformVolumeAction(UserActions.VolumeEdit, creds, oldVolProps)) {
          return resp.setErrMsg("Insufficient Perms: Need FC(c)"
                                 + " to allow read for execute.")
                                 .setStatus(1)
                                 .build();
        }
        newVolProps.setAllowReadForExecute(reqVolProps.getAllowReadForExecute());
      }

      LOG.debug("Volume name = {} Disabled ops = {}", newVolProps.getVolumeName(), GetStringsForAuditOps.getDisabledOps(
          newVolProps.getFsAuditDisabledOperations()));
      // Snapshot schedule rules mirror the offload case. The tiering internal policy is refused. A
      // valid id is stored. An unknown id with no current schedule is an error. An unknown id is
      // otherwise accepted only as 0 while the old policy exists, which clears both the id and the
      // stored name.
      if (req.getVolProperties().hasSchedulingPolicyId()) {
        int policyId = req.getVolProperties().getSchedulingPolicyId();
        Policy policy = (PoliciesTable.getInstance()).getPolicyById(policyId);
        if (policy != null) {
          /*
           * The tiering internal policy can only be used for tiering operations.
           */
          Policy compactorDefaultPolicy = (PoliciesTable.getInstance()).getTieringInternalPolicy();
          if ((compactorDefaultPolicy != null) && policyId == compactorDefaultPolicy.getPolicyId()) {
            return resp.setErrMsg("Volume Modification Failed: invalid snapshot schedule id, "
                        + "Automatic Tiering Scheduler"
                        +" can only be used for tiering operations").setStatus(22).build();
          }
          /* New policy */
          newVolProps.setSchedulingPolicyId(req.getVolProperties().getSchedulingPolicyId());
          // The snapshot policy mapping changes only after the properties are written, and only
          // when the id actually differs.
          if (oldVolProps.getSchedulingPolicyId() != newVolProps.getSchedulingPolicyId()) {
            // The mapping is queued only when the id actually changes. For example, current 3 with
            // request 5 queues add 5 and remove 3, while current 5 with request 5 queues nothing.
            addSnapshotPolicy = policy;
            removeSnapshotPolicyId = oldVolProps.getSchedulingPolicyId();
          }
        } else if (!oldVolProps.hasSchedulingPolicyId()) {
          /* New policyID Invalid
           * Old Policy Entris not present
           * Error out.
           */
          return resp.setErrMsg("Volume Modification Failed: "
                  + "Invalid schedule ID " + policyId)
              .setStatus(22).build();
        } else {
          Policy policyOld = (PoliciesTable.getInstance()).getPolicyById(oldVolProps.getSchedulingPolicyId());
          if (policyOld != null) {
            if (policyId != 0) {
              return resp.setErrMsg("Volume Modification Failed: "
                      + "Invalid schedule ID " + policyId)
                  .setStatus(22).build();
            }

            // New policy_id is 0. Remove old entry
            newVolProps.clearSchedulingPolicyId();
            // Both the id and the stored policy name are cleared, and the volume leaves the old
            // policy after the write.
            newVolProps.clearSchedulingPolicyName();
            // Only the removal is queued. With no add policy, the volume ends up in no snapshot
            // schedule mapping.
            removeSnapshotPolicyId = policyOld.getPolicyId();
          }
        }
      }

      // Same rules as the snapshot schedule, applied to the mirror schedule. The mapping changes
      // after the write as well.
      if (req.getVolProperties().hasMirrorSchedulingPolicyId()) {
        // The mirror schedule uses the same rules as the snapshot schedule. Unlike that case,
        // clearing it leaves any stored name as it is.
        int policyId = req.getVolProperties().getMirrorSchedulingPolicyId();
        Policy policy = (PoliciesTable.getInstance()).getPolicyById(policyId);
        int oldPolicyId = oldVolProps.getMirrorSchedulingPolicyId();
        if (policy != null) {
          /*
           * The tiering internal policy can only be used for tiering operations.
           */
          Policy compactorDefaultPolicy = (PoliciesTable.getInstance()).getTieringInternalPolicy();
          if ((compactorDefaultPolicy != null) && policyId == compactorDefaultPolicy.getPolicyId()) {
            return resp.setErrMsg("Volume Modification Failed: invalid mirror schedule id, "
                             + "Automatic Tiering Scheduler"
                             + " can only be used for tiering operations").setStatus(22).build();
          }

          newVolProps.setMirrorSchedulingPolicyId(policyId);
          // new policy
          if (oldPolicyId != policyId) {
            // Queued only when the id differs, so resending the current mirror schedule changes no
            // mapping.
            addMirrorPolicy = policy;
            removeMirrorPolicyId = oldPolicyId;
          }
        } else if (!oldVolProps.hasMirrorSchedulingPolicyId()) {
          /* New policyID Invalid
           * Old Policy Entris not present
           * Error out.
           */
          return resp.setErrMsg("Volume Modification Failed: "
                                 + "Invalid mirrorschedule ID " + policyId)
                                 .setStatus(22).build();
        } else {
          Policy policyOld = (PoliciesTable.getInstance()).getPolicyById(oldVolProps.getMirrorSchedulingPolicyId());
          if (policyOld != null) {
            if (policyId != 0) {
              return resp.setErrMsg("Volume Modification Failed: "
                                     + "Invalid mirrorschedule ID " + policyId)
                                     .setStatus(22).build();
            }

            // New policy_id is 0. Remove old entry
            newVolProps.clearMirrorSchedulingPolicyId();
            removeMirrorPolicyId = policyOld.getPolicyId();
          }
        }
      }
      // Copied as given, with no validation.
      if (reqVolProps.hasLimitVolumeSpread()) {
        newVolProps.setLimitVolumeSpread(reqVolProps.getLimitVolumeSpread());
      }

      /* Track whether replication or minimum replication is changing;
       * used below to check namespace replication against them.
       */
      boolean isReplChanged = false;
      // These two flags limit the namespace-versus-volume comparisons below to values this request
      // actually changed.
      boolean isMinReplChanged = false;
      // The copy starts from the current policy. It is written back only when the request carries
      // a replication policy, so a request without one leaves replication untouched.
      ReplicationPolicy.Builder newRepl = ReplicationPolicy.newBuilder(oldVolProps.getReplicationPolicy());
      if (reqVolProps.hasReplicationPolicy()) {
        if (reqVolProps.getReplicationPolicy().hasNumReplicas()) {
          isReplChanged = true;
          int newReplication = reqVolProps.getReplicationPolicy().getNumReplicas();
          // Only an upper bound is enforced on volume replication here.
          if (newReplication > conf.MAX_VOLUME_REPLICATION_FACTOR) {
            return resp.setErrMsg("Volume Modification Failed: "
                + "Replication factor cannot be greater than "
                + conf.MAX_VOLUME_REPLICATION_FACTOR)
                .setStatus(22).build();
          }
          LOG.info("VolumeUpdate: VolName: {} Updating replication to {}", volumeName, newReplication);
          newRepl.setNumReplicas(newReplication);

          // For a local volume with no local topology, the current topology is saved as the local
          // topology. If the request names no topology, the general topology becomes the
          // configured default, restricted to that path.
          if (oldVolProps.getLocalVolume() && !oldVolProps.hasLocalTopology()) {
            // Local volume without a local topology: keep its topology as the local one
            newVolProps.setLocalTopology(oldVolProps.getTopology());
            if (!reqVolProps.hasTopology()) {
              String topo = conf.cldbDefaultVolumeTopology();
              newVolProps.setTopology(CLDBProto.VolumeTopology.newBuilder().setTopologyRestricted(topo).build());
            }
          }
        }

        if (reqVolProps.getReplicationPolicy().hasGuaranteedMinReplicas()) {
          isMinReplChanged = true;
          int newGuaranteed = reqVolProps.getReplicationPolicy().getGuaranteedMinReplicas();
          LOG.info("VolumeUpdate: VolName: {} Updating min replication to {}", volumeName, newGuaranteed);
          newRepl.setGuaranteedMinReplicas(newGuaranteed);
          // Set whenever the minimum is given, for any volume. After success, it tells the server
          // that the CLDB volume minimum replication changed.
          changingCldbVolMinRepl = true;
        }

        if (reqVolProps.getReplicationPolicy().hasDataContainerReplType()) {
          // Result 0 accepts the new replication type and marks a conversion in progress; the task
          // itself is scheduled after the write. Result 17 means the type is unchanged and the
          // field is ignored. Any other result is returned as the status.
          int retval = validateReplTypeUpdate(oldVolProps, reqVolProps);
          if (retval == 0) {
            newRepl.setDataContainerReplType(reqVolProps.getReplicationPolicy().getDataContainerReplType());
            newVolProps.setReplTypeConversionInProgress(true);
          } else if (retval != 17) {
            // 17: leave the replication type as it is
            return resp.setStatus(retval).build();
          }
        }
        /* Either replication or min replication was provided in volume modify
         * Propose the updated replication policy
         */
        newVolProps.setReplicationPolicy(newRepl.build());
      }

      /* Namespace container replication check */
      if ((reqVolProps.hasNumNamespaceReplicas() ||
          reqVolProps.hasGuaranteedMinNamespaceReplicas()) &&
          (volId == conf.getKvStoreVID() || oldVolProps.getLocalVolume())) {
        // Namespace replication settings are refused for the KV store volume and for local
        // volumes, with status 22.
        LOG.debug("VolumeUpdate: VolName: {} Failing the request because"
            + " namespace replication and min namespace replication is not supported"
            + " for cldb/local volumes", volumeName);
        return resp.setErrMsg("Volume Modification Failed: Namespace replication for"
                                 + " cldb/local volume is not supported.")
                                 .setStatus(22).build();
      }
      /* Validate and apply the requested namespace replication and
       * namespace min replication.
       */
      if (reqVolProps.hasNumNamespaceReplicas()) {
        // Namespace replication must be between 1 and the configured maximum. 0 and negative
        // values fail with status 22.
        isReplChanged = true;
        int newReplication = reqVolProps.getNumNamespaceReplicas();
        if (newReplication > conf.MAX_VOLUME_REPLICATION_FACTOR) {
          LOG.debug("VolumeUpdate: VolName: {} Failing the request because the requested "
              + "namespace replication factor is {} and the max supported replication factor is {}",
              volumeName, newReplication, conf.MAX_VOLUME_REPLICATION_FACTOR);
          return resp.setErrMsg("Volume Modification Failed: Namespace replication cannot be greater than "
              + conf.MAX_VOLUME_REPLICATION_FACTOR)
              .setStatus(22)
              .build();
        }
        if (newReplication <= 0) {
          LOG.debug("VolumeUpdate: VolName: {} the request. " +
              "Namespace replication must be greater than zero.",
              volumeName);
          return resp.setErrMsg("Volume Modification Failed: Namespace replication factor cannot be less than zero.")
                                 .setStatus(22)
                                 .build();
        }
        LOG.info("VolumeUpdate: VolName: {} Updating replication for namespace container to {}", volumeName, newReplication);
        newVolProps.setNumNamespaceReplicas(newReplication);
      }
      if (reqVolProps.hasGuaranteedMinNamespaceReplicas()) {
        isMinReplChanged = true;
        int newMinReplication = reqVolProps.getGuaranteedMinNamespaceReplicas();
        // Compared against the namespace replication after this request's own change. For example,
        // a namespace replication of 3 with a requested minimum of 4 is refused.
        int nsReplication = newVolProps.getNumNamespaceReplicas();
        if (nsReplication < newMinReplication) {
          return resp.setErrMsg("Volume Modification Failed: namespace min replication"
                                 + " cannot be more than namespace replication ("+nsReplication+")")
                                 .setStatus(22).build();
        }
        // This range check runs after the comparison above, so a minimum of 0 reaches it only when
        // it was not already refused there.
        if (newMinReplication <= 0){
          LOG.debug("VolumeUpdate: VolName: {} Failing the request. " +
              "Namespace min replication must be greater than zero.",
              volumeName);
          return resp.setErrMsg("Volume Modification Failed: namespace min replication "
                                 + "cannot be less than zero.")
                                 .setStatus(22).build();
        }
        LOG.info("VolumeUpdate: VolName: {} Updating min replication for namespace container to {}", volumeName, newMinReplication);
        newVolProps.setGuaranteedMinNamespaceReplicas(newMinReplication);
      }
      /*
       * When namespace replication is in use, namespace replication and
       * min replication must not be less than the volume's.
       */
      boolean nsReplEnabled;
      // Whether namespace replication is already in use comes from the stored properties in
      // register-ready mode and from the volume map otherwise.
      if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) {
        nsReplEnabled = oldVolProps.hasNumNamespaceReplicas();
      } else {
        nsReplEnabled = volumeMap.isNamespaceReplicationEnabled(volId);
      }
      // Example: a volume replication raised to 3 while namespace replication stays at 2 is
      // refused with status 22. With the engineering override, the same change is only logged and
      // allowed.
      if (nsReplEnabled || reqVolProps.hasNumNamespaceReplicas() ||
          reqVolProps.hasGuaranteedMinNamespaceReplicas()) {
        if (isReplChanged && newVolProps.getNumNamespaceReplicas() < newVolProps.getReplicationPolicy().getNumReplicas()) {
          if (!conf.ENGG_MANUAL_OVERRIDE) {
            return resp.setErrMsg("Volume Modification Failed: namespace replication"
                    + " (" + newVolProps.getNumNamespaceReplicas() + ")" +
                    " cannot be less than volume replication "
                    + newVolProps.getReplicationPolicy().getNumReplicas())
                .setStatus(22)
                .build();
          }
          LOG.info("ENGG MODE. Volume modify allowed namespace"
              + " replication ({}) " + " set less than volume replication {}",
              newVolProps.getNumNamespaceReplicas(),
              newVolProps.getReplicationPolicy().getNumReplicas());
        }

        // The same rule for minimums: the namespace minimum may not fall below the volume's
        // guaranteed minimum, unless the engineering override is on.
        if (isMinReplChanged && newVolProps.getGuaranteedMinNamespaceReplicas() < newVolProps.getReplicationPolicy().getGuaranteedMinReplicas()) {
          if (!conf.ENGG_MANUAL_OVERRIDE) {
            return resp.setErrMsg("Volume Modification Failed: namespace min replication"
                    + " (" + newVolProps.getGuaranteedMinNamespaceReplicas() + ")"
                    + " cannot be less than guranteed volume replication "
                    + newVolProps.getReplicationPolicy().getGuaranteedMinReplicas())
                .setStatus(22)
                .build();
          }
          LOG.info("ENGG MODE. Volume modify allowed namespace min" +
                  " replication ({}) " + " set less than guranteed volume " +
                  "replication {}",
                  newVolProps.getGuaranteedMinNamespaceReplicas(),
                  newVolProps.getReplicationPolicy().getGuaranteedMinReplicas());
        }
      }

      if (reqVolProps.hasNameContainerDataThreshold()) {
        LOG.info("Volume update : Modified threshold {}",reqVolProps.getNameContainerDataThreshold());
        // The threshold needs the name-container size control feature and may not be set on the KV
        // store volume.
        if (!conf.isNCSizeControlFeatureEnabled()) {
          return resp.setErrMsg("Volume Modification Failed: NameContainerSizeControl "
                                 + "feature not enabled")
                                 .setStatus(22)
                                 .build();
        }
        if (volId == conf.getKvStoreVID()) {
          return resp.setErrMsg("Volume Modification Failed: NameContainerDataThreshold: "
                                 +"can't be set to true for VolumeId: "+conf.getKvStoreVID())
                                 .setStatus(22)
                                 .build();
        }

        newVolProps.setNameContainerDataThreshold(reqVolProps.getNameContainerDataThreshold());
      }
      // Only a true value is validated. false is always allowed. In both cases the value is stored
      // below when present.
      if (reqVolProps.getEnforceMinReplication()) {
        if (!conf.isEnforceMinReplicationFeatureEnabled()) {
          return resp.setErrMsg("Volume Modification Failed: enforceMinReplication: "
                                 +"can't be set to true Until feature "
                                 + "mfs.feature.enforce.min.replication is enabled")
                                 .setStatus(22)
                                 .build();
        }
        if (volId == conf.getKvStoreVID()) {
          return resp.setErrMsg("Volume Modification Failed: enforceMinReplication: "
                                 +"can't be set to true for VolumeId: "+conf.getKvStoreVID())
                                 .setStatus(22)
                                 .build();
        }
      }

      if(reqVolProps.hasEnforceMinReplication()) {
        newVolProps.setEnforceMinReplication(reqVolProps.getEnforceMinReplication());
      }

      /*
       * Validate the requested read-only change against the volume properties.
       */
      if (reqVolProps.hasReadOnly()) {
        // The value is set before validation because validateReadOnlyRequest reads the builder,
        // including any replication-type conversion flag set above.
        newVolProps.setReadOnly(reqVolProps.getReadOnly());
        int retval = validateReadOnlyRequest(oldVolProps, newVolProps);
        if (retval != 0) {
          return resp.setStatus(retval).build();
        }
        LOG.info("VolumeUpdate: VolName: {} Updating readOnly to {}",
            volumeName, reqVolProps.getReadOnly());
      }

      /* Mirror operations */
      if (req.hasMirrorOp()) {

        // Every mirror operation needs the server to be in read-write mode.
        if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
          return resp.setErrMsg("Volume Modification Failed: CLDB is not yet read-write.")
                     .setStatus(22).build();
        }
        /*
         * mirror operations are not supported on worm volumes
         */
        if (reqVolProps.hasIsWorm() && reqVolProps.getIsWorm()) {
          // Mirror operations are refused when the request sets WORM and also when the volume is
          // already WORM.
          return resp.setErrMsg("Volume Modification Failed: "
                                 + "Mirror operations are not permitted"
                                 + " with Worm operation.")
                                 .setStatus(22).build();
        }

        if (oldVolProps.hasIsWorm() && oldVolProps.getIsWorm()) {
          return resp.setErrMsg("Volume Modification Failed: "
                                 + "Mirror operations are not permitted on Worm volume.")
                                 .setStatus(22).build();
        }

        LOG.info("VolumeUpdate: VolName: {} Starting mirror op {}", volumeName, req.getMirrorOp().toString());
        // A non-mirror volume accepts only a convert state update or a mirror source update.
        if (!oldVolProps.getIsMirrorVol() && !IsConvertOp(reqVolProps)
            && !(req.getMirrorOp() == MirrorOp.MIRROR_SRC_UPDATE)) {
          LOG.debug("VolumeUpdate: VolName: {} Mirror command for non mirror volume ", volumeName);
          return resp.setErrMsg("Volume Modification Failed: Invalid "
                                + "operation set on non mirror volume.")
                                .setStatus(22).build();
        }

        // Each branch below sets fields on a copy of the current mirror info and may mark the
        // transition invalid. The flag is checked only after all branches have run, and the new
        // mirror info is stored only when no rule failed.
        if (req.getMirrorOp() == MirrorOp.STATE_UPDATE) {
          if (!reqVolProps.hasMirrorInfo()) {
            LOG.debug("VolumeUpdate: VolName: {} mirror state update command did not provide mirror info", volumeName);
            return resp.setErrMsg("Volume Modification Failed: Mirror info not found for mirror state update.")
                       .setStatus(22).build();
          }

          MirrorInfo.Builder newMirrorInfo = MirrorInfo.newBuilder(oldVolProps.getMirrorInfo());

          MirrorInfo inMirrorInfo = reqVolProps.getMirrorInfo();
          MirrorStatus oldStatus = oldVolProps.getMirrorInfo().getMirrorStatus();
          MirrorStatus newStatus = inMirrorInfo.getMirrorStatus();

          boolean stateTransFail = false;
          // The presence of the stop flag makes this a stop request, whatever its value. Such a
          // request is refused during rollforward or an ongoing conversion.
          boolean isStopOp = inMirrorInfo.hasStopMirrorInProgress();
          if (isStopOp) {
            if (oldStatus == MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS
                || oldStatus == MirrorStatus.STATE_CONVERT_STARTED) {
              LOG.error("Can not set the stop mirror flag when rollforward is in progress for volume {}", volumeName);
              stateTransFail = true;
            }

            // A stop value of false ends the stop by marking the mirror complete at 100 percent. A
            // value of true sets the flag, unless it is already set.
            if (!inMirrorInfo.getStopMirrorInProgress()) {
              newMirrorInfo.setMirrorStatus(MirrorStatus.STATE_MIRROR_COMPLETE)
                           .setPercentComplete(100)
                           .setErrorCode(0)
                           .setStopMirrorInProgress(false);
            } else {
              if (oldVolProps.getMirrorInfo().getStopMirrorInProgress()) {
                LOG.error("Can not set the stop mirror flag for volume {} as flag is already set", volumeName);
                stateTransFail = true;
              } else {
                newMirrorInfo.setStopMirrorInProgress(true);
              }
            }
          } else {
            // A start is allowed from complete, convert complete or failed, or from any state
            // while the stop flag is set.
            if (newStatus == MirrorStatus.STATE_MIRROR_STARTED) {
              if (oldStatus != MirrorStatus.STATE_MIRROR_COMPLETE
                  && oldStatus != MirrorStatus.STATE_CONVERT_COMPLETE
                  && oldStatus != MirrorStatus.STATE_MIRROR_FAILED
                  && !oldVolProps.getMirrorInfo().getStopMirrorInProgress()) {
                stateTransFail = true;
              }

              alarmObj.clearAlarm(AlarmId.VOLUME_ALARM_MIRROR_FAILURE);
              alarmObj.clearAlarm(AlarmId.VOLUME_ALARM_CANNOT_MIRROR);

              // The next mirror id increases on every start. For example, a next id of 7 is stored
              // as 8, and a later completion records mirror id 8.
              int nextMirrorId = oldVolProps.getMirrorInfo().getNextMirrorId();
              ++nextMirrorId;
              newMirrorInfo.setNextMirrorId(nextMirrorId)
                           .setMirrorStatus(newStatus)
                           .setErrorCode(0)
                           .setPercentComplete(0)
                           .setDataSizeToMirror(0)
                           .setDataSizeMirrored(0)
                           .setMirrorType(inMirrorInfo.getMirrorType())
                           .setLastMirrorStartTime(System.currentTimeMillis())
                           .setIsFullMirror(inMirrorInfo.getIsFullMirror());
              // A dump-file mirror takes its data from a file server, so the source volume fields
              // are blanked. Any other type needs a source volume id that is already set.
              if (inMirrorInfo.getMirrorType() == MirrorType.MIRROR_TYPE_DUMP_FILE) {
                newMirrorInfo.setDumpFileServer(inMirrorInfo.getDumpFileServer());
                if (inMirrorInfo.hasRestoreSessionId()) {
                  newMirrorInfo.setRestoreSessionId(inMirrorInfo.getRestoreSessionId());
                }
                newMirrorInfo.setSrcVolumeName("");
                newMirrorInfo.setSrcVolumeId(0);
                newMirrorInfo.setSrcClusterName("");
              } else if (newMirrorInfo.getSrcVolumeId() == 0) {
                LOG.error("Can't start the mirroring from another volume as the "
                    + "src volume info is not set, mirror volume name {}", volumeName);
                stateTransFail = true;
              }
            }

            // Completion is allowed from complete or rollforward. The in-progress source snapshot
            // time becomes the data source time, and the source snapshot fields reset.
            if (newStatus == MirrorStatus.STATE_MIRROR_COMPLETE) {
              if (oldStatus != MirrorStatus.STATE_MIRROR_COMPLETE
                  && oldStatus != MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS) {
                stateTransFail = true;
              }
              alarmObj.clearAlarm(AlarmId.VOLUME_ALARM_MIRROR_FAILURE);
              newMirrorInfo.setDataSrcSnapCreateTimeMillis(
                  oldVolProps.getMirrorInfo().getInProgressDataSrcSnapCreateTimeMillis());
              newMirrorInfo.setMirrorStatus(newStatus)
                           .setPercentComplete(100)
                           .setMirrorId(oldVolProps.getMirrorInfo().getNextMirrorId())
                           .setLastSuccessfulMirrorTime(System.currentTimeMillis())
                           .setErrorCode(0)
                           .setSrcVolSnapshotId(0)
                           .setSrcVolSnapshotName("");

              if (inMirrorInfo.hasSrcPrevVolSnapshotId()) {
                newMirrorInfo.setSrcPrevVolSnapshotId(inMirrorInfo.getSrcPrevVolSnapshotId());
              }
            }

            // Resync is allowed only from started. It records the destination snapshot and, for
            // non-dump mirrors, the source snapshot and volume names.
            if (newStatus == MirrorStatus.STATE_MIRROR_RESYNC_INPROGRESS) {
              if (oldStatus != MirrorStatus.STATE_MIRROR_STARTED) {
                stateTransFail = true;
              }
              newMirrorInfo.setMirrorStatus(newStatus);
              newMirrorInfo.setDestVolSnapshotId(inMirrorInfo.getDestVolSnapshotId());
              newMirrorInfo.setDestVolSnapshotName(inMirrorInfo.getDestVolSnapshotName());
              newMirrorInfo.setInProgressDataSrcSnapCreateTimeMillis(inMirrorInfo.getInProgressDataSrcSnapCreateTimeMillis());
              if (newMirrorInfo.getMirrorType() != MirrorType.MIRROR_TYPE_DUMP_FILE) {
                LOG.info("Saving the src vol snapshot id {} src vol snapshot name {}",
                    inMirrorInfo.getSrcVolSnapshotId(), inMirrorInfo.getSrcVolSnapshotName());
                newMirrorInfo.setSrcVolSnapshotId(inMirrorInfo.getSrcVolSnapshotId())
                             .setSrcVolSnapshotName(inMirrorInfo.getSrcVolSnapshotName())
                             .setSrcVolumeName(inMirrorInfo.getSrcVolumeName())
                             .setDataGeneratorSrcVolumeName(inMirrorInfo.getDataGeneratorSrcVolumeName());
                if (inMirrorInfo.hasDataGeneratorSrcVolumeUUID()) {
                  newMirrorInfo.setDataGeneratorSrcVolumeUUID(inMirrorInfo.getDataGeneratorSrcVolumeUUID());
                }
                // When the data generator volume name changes, this volume's entry in the mirror
                // volumes map moves from the old name to the new one. Both the removal and the
                // addition use the old source cluster name.
                if (!oldVolProps.getMirrorInfo().getDataGeneratorSrcVolumeName()
                    .equals(newMirrorInfo.getDataGeneratorSrcVolumeName())) {
                  LOG.info("Removing from mirrorvolumemap datageneratorsrcvolume {} clustername {} volumeid {}",
                      oldVolProps.getMirrorInfo().getDataGeneratorSrcVolumeName(),
                      oldVolProps.getMirrorInfo().getSrcClusterName(),
                      oldVolProps.getVolumeId());
                  volumeMap.updateMirrorVolumesMap(oldVolProps.getMirrorInfo().getDataGeneratorSrcVolumeName(),
                      oldVolProps.getMirrorInfo().getSrcClusterName(),
                      oldVolProps.getVolumeId(), false);

                  LOG.info("Adding to mirrorvolumemap datageneratorsrcvolume {} clustername {} volumeid {}",
                      newMirrorInfo.getDataGeneratorSrcVolumeName(),
                      oldVolProps.getMirrorInfo().getSrcClusterName(),
                      oldVolProps.getVolumeId());
                  volumeMap.updateMirrorVolumesMap(newMirrorInfo.getDataGeneratorSrcVolumeName(),
                      oldVolProps.getMirrorInfo().getSrcClusterName(),
                      oldVolProps.getVolumeId(), true);
                }
              }
            }

            // Rollforward is allowed from resync or rollforward, and never while a stop is
            // pending. Progress is shown as 99 percent until completion.
            if (newStatus == MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS) {
              if ((oldStatus != MirrorStatus.STATE_MIRROR_RESYNC_INPROGRESS
                  && oldStatus != MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS)
                  || oldVolProps.getMirrorInfo().getStopMirrorInProgress()) {
                stateTransFail = true;
              }

              newMirrorInfo.setMirrorStatus(newStatus)
                           .setPercentComplete(99);
            }

            // A failure is accepted from any state. It raises the mirror failure alarm with the
            // reported error code and resets progress, sizes and snapshot ids.
            if (newStatus == MirrorStatus.STATE_MIRROR_FAILED) {
              String desc = "Volume mirror operation failed for volume " + volumeName + " with error " + inMirrorInfo
                  .getErrorCode();
              alarmObj.raiseAlarm(AlarmId.VOLUME_ALARM_MIRROR_FAILURE, desc);
              newMirrorInfo.setMirrorStatus(newStatus);
              newMirrorInfo.setErrorCode(inMirrorInfo.getErrorCode());
              newMirrorInfo.setSrcVolSnapshotId(0)
                           .setStopMirrorInProgress(false)
                           .setDataSizeToMirror(0)
                           .setDataSizeMirrored(0)
                           .setPercentComplete(0)
                           .setDestVolSnapshotId(0);
            }
          }

          // These convert checks sit outside the stop and non-stop branches, so they apply to both
          // kinds of request.
          if (newStatus == MirrorStatus.STATE_CONVERT_STARTED) {
            if (oldStatus == MirrorStatus.STATE_CONVERT_STARTED
                || oldStatus == MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS) {
              stateTransFail = true;
            }

            newMirrorInfo.setMirrorStatus(newStatus);
          }

          if (newStatus == MirrorStatus.STATE_CONVERT_COMPLETE) {
            if (oldStatus != MirrorStatus.STATE_CONVERT_STARTED) {
              stateTransFail = true;
            }
            // Both ids take the next id plus one. For example, a next id of 8 stores 9 in both the
            // mirror id and the next id.
            int mirrorId = oldVolProps.getMirrorInfo().getNextMirrorId() + 1;
            newMirrorInfo.setMirrorStatus(newStatus)
                         .setPercentComplete(100)
                         .setDataSizeToMirror(0)
                         .setDataSizeMirrored(0)
                         .setMirrorId(mirrorId)
                         .setNextMirrorId(mirrorId)
                         .setSrcPrevVolSnapshotId(0);
            // When the mirror flag changes, the forward tier relationships follow it. A volume
            // that becomes a tiered mirror gets them filled from its cache volume. Otherwise only
            // the backend cache volume id is removed.
            if (reqVolProps.hasIsMirrorVol()) {

              LOG.info("VolumeUpdate: VolName: {} Updating isMirrorVol to {}", volumeName, reqVolProps.getIsMirrorVol());
              newVolProps.setIsMirrorVol(reqVolProps.getIsMirrorVol());

              // Built so that the tier check and the cache-name lookup see the new mirror flag.
              VolumeProperties volProps = newVolProps.build();

              TierRelationships.Builder forwardTierRel = null;
              if (oldVolProps.hasTierRelationships()) {
                forwardTierRel = TierRelationships.newBuilder(oldVolProps.getTierRelationships());
              } else {
                forwardTierRel = TierRelationships.newBuilder();
              }

              // Setting forward cacheVolume id
              if (reqVolProps.getIsMirrorVol() && volumeManager.hasTier(volProps)) {
                VolumeProperties cacheVolProps = volumeMap.getVolumePropertiesFromName(
                    volumeManager.getCacheVolumeNameByVolProps(volProps));
                volumeManager.populateForwardTierRel(forwardTierRel, volProps, cacheVolProps);
                newVolProps.setTierRelationships(forwardTierRel.build());
              } else {
                LOG.info("Clearing forward tierRelationships for volId:{}, As its not mirror volume now.", volId);
                if (forwardTierRel.hasBackendCacheVolumeId()) {
                  forwardTierRel.clearBackendCacheVolumeId();
                }
                newVolProps.setTierRelationships(forwardTierRel.build());
              }
            }

            if (reqVolProps.hasVolumetype()) {
              LOG.info("VolumeUpdate: VolName: {} Updating VolumeType to {}", volumeName, reqVolProps.getVolumetype());
              newVolProps.setVolumetype(reqVolProps.getVolumetype());
            }
            // Set on every convert completion, whether or not the mirror flag or volume type
            // changed.
            newVolProps.setPseudoMounted(true);
          }

          if (stateTransFail) {
            LOG.error("VolumeUpdate: VolName: {}"
                    + "can't update the mirror state as state transition is invalid current state {} new state {}",
                volumeName, oldStatus, newStatus);
            return resp.setErrMsg("Volume Modification Failed: Cannot update the mirror state as state transition "
                                   + "is invalid  current state " + oldStatus + " new state " + newStatus)
                                   .setStatus(22).build();
          }

          // Clearing first and then setting replaces the whole mirror info rather than merging
          // into it.
          newVolProps.clearMirrorInfo();
          newVolProps.setMirrorInfo(newMirrorInfo.build());
        } else if (req.getMirrorOp().equals(MirrorOp.STATUS_UPDATE)) {
          // A progress report is accepted only during resync. It copies the percentage and the two
          // size counters and leaves the state alone.
          if (oldVolProps.getMirrorInfo().getMirrorStatus() != MirrorStatus.
              STATE_MIRROR_RESYNC_INPROGRESS) {
            LOG.error("VolumeUpdate: VolName: {} MIRROR STATUS_UPDATE but mirror not "
                + "in progress for mirror volume. current state {}",
                volumeName, oldVolProps.getMirrorInfo().getMirrorStatus());
            return resp.setErrMsg("Volume Modification Failed: Mirror not in "
                                   + "progress for volume. Current state "
                                   + oldVolProps.getMirrorInfo().getMirrorStatus())
                                   .setStatus(22).build();
          }
          MirrorInfo.Builder newMirrorInfo =
              MirrorInfo.newBuilder(oldVolProps.getMirrorInfo());
          newMirrorInfo.setPercentComplete(
              reqVolProps.getMirrorInfo().getPercentComplete());
          newMirrorInfo.setDataSizeToMirror(
              reqVolProps.getMirrorInfo().getDataSizeToMirror());
          newMirrorInfo
              .setDataSizeMirrored(reqVolProps.getMirrorInfo()
                  .getDataSizeMirrored());
          newVolProps.setMirrorInfo(newMirrorInfo.build());
        } else if (req.getMirrorOp().equals(MirrorOp.MIRROR_SRC_UPDATE)) {
          // A source change is allowed only when no mirror transfer is under way: complete,
          // failed, convert complete or convert started.
          MirrorStatus mStatus = oldVolProps.getMirrorInfo().getMirrorStatus();
          if (mStatus != MirrorStatus.STATE_MIRROR_COMPLETE
              && mStatus != MirrorStatus.STATE_MIRROR_FAILED
              && mStatus != MirrorStatus.STATE_CONVERT_COMPLETE
              && mStatus != MirrorStatus.STATE_CONVERT_STARTED) {
            LOG.error("VolumeUpdate: VolName: {}"
                    +"MIRROR_SRC_UPDATE failed because volume is currently "
                    +"mirror in progress new source volume {} new source volume "
                    +"id {} new source cluster name {} current mirror state {}",
                volumeName, reqVolProps.getMirrorInfo().getSrcVolumeName(),
                reqVolProps.getMirrorInfo().getSrcVolumeId(),
                reqVolProps.getMirrorInfo().getSrcClusterName(), mStatus);
            return resp.setErrMsg("Volume Modification Failed: Cannot update mirror source, "
                                   + "volume's current mirror state is "+mStatus)
                                   .setStatus(22).build();
          }

          LOG.info("VolumeUpdate: VolName: {}"
                  + " MIRROR_SRC_UPDATE updating the source volume info from {} ({}) @{}"
                  + " to {} ({}) @{}",
              volumeName, oldVolProps.getMirrorInfo().getSrcVolumeName(),
              oldVolProps.getMirrorInfo().getSrcVolumeId(),
              oldVolProps.getMirrorInfo().getSrcClusterName(),
              reqVolProps.getMirrorInfo().getSrcVolumeName(),
              reqVolProps.getMirrorInfo().getSrcVolumeId(),
              reqVolProps.getMirrorInfo().getSrcClusterName());

          MirrorInfo.Builder newMirrorInfo =
              MirrorInfo.newBuilder(oldVolProps.getMirrorInfo());

          newMirrorInfo.setSrcVolumeName(
              reqVolProps.getMirrorInfo().getSrcVolumeName());

          newMirrorInfo.setSrcVolumeId(
              reqVolProps.getMirrorInfo().getSrcVolumeId());

          newMirrorInfo.setSrcClusterName(
              reqVolProps.getMirrorInfo().getSrcClusterName());

          // Data generator fields that are still empty or zero are filled with this volume's id
          // and name and this cluster's name. Fields that are already set are kept.
          if (oldVolProps.getMirrorInfo().getDataGeneratorSrcVolumeId()==0) {
            newMirrorInfo.setDataGeneratorSrcVolumeId(oldVolProps.getVolumeId());
          }
          if (oldVolProps.getMirrorInfo().getDataGeneratorSrcVolumeName().isEmpty()) {
            newMirrorInfo.setDataGeneratorSrcVolumeName(oldVolProps.getVolumeName());
          }
          if (oldVolProps.getMirrorInfo().getDataGeneratorSrcClusterName().isEmpty()) {
            newMirrorInfo.setDataGeneratorSrcClusterName(clusterName);
          }
          // The previous source snapshot id resets to 0 because it belonged to the old source.
          newMirrorInfo.setSrcPrevVolSnapshotId(0);
          newVolProps.setMirrorInfo(newMirrorInfo.build());

          // mirror_source_change , change mirror volume map
          volumeMap.updateMirrorVolumesMap(oldVolProps.getMirrorInfo().getDataGeneratorSrcVolumeName(),
              oldVolProps.getMirrorInfo().getSrcClusterName(), oldVolProps.getVolumeId(), false);

          // The mirror volumes map moves from the old generator and cluster to the new ones. This
          // happens before the properties are written.
          volumeMap.updateMirrorVolumesMap(newVolProps.getMirrorInfo().getDataGeneratorSrcVolumeName(),
              newVolProps.getMirrorInfo().getSrcClusterName(),
              newVolProps.getVolumeId(), true);

        }
      }

      boolean modifiedAe = false;
      // Read even when the AE is unchanged, because after success the volume leaves this old AE.
      AeKey oldKey = oldVolProps.getVolumeAe();
      if (reqVolProps.hasVolumeAe()) {
        // AE changes need read-write mode.
        if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
          return resp.setErrMsg("Volume Modification Failed: CLDB is not read-write.")
              .setStatus(22).build();
        }
        AeKey newKey = reqVolProps.getVolumeAe();
        // Account ids are compared as nullable values, so two absent ids match. For example, an
        // old id of 12 and an absent new id fail with status 22.
        Integer oldAccountId = oldKey.hasObjectStoreAccountId() ? oldKey.getObjectStoreAccountId() : null;
        Integer newAccountId = newKey.hasObjectStoreAccountId() ? newKey.getObjectStoreAccountId() : null;
        if (!Objects.equals(oldAccountId, newAccountId)) {
            return resp.setErrMsg("Volume Modification Failed: ObjectStore Account missmatch")
              .setStatus(22).build();
        }
        // modifiedAe becomes true only when the comparator finds the keys different.
        newVolProps.setVolumeAe(newKey);
        // The volume's own AE given again changes no AE membership.
        modifiedAe = new AeMap.AeKeyComparator().compare(oldKey, newKey) != 0;
      }

      /*
       * Update the mount directory associated with the volume
       */
      if (reqVolProps.hasMountDir()) {
        newVolProps.setMountDir(reqVolProps.getMountDir());
      }

      // The re-replication timeout must be zero or more. 0 is stored as is.
      if (reqVolProps.hasReReplicationTimeOutSec()) {
        int toSec = reqVolProps.getReReplicationTimeOutSec();
        if (toSec < 0) {
          return resp.setErrMsg("Volume Modification Failed: "
                                 + "Re replication time out cannot be less than zero.")
                                 .setStatus(22).build();
        }
        newVolProps.setReReplicationTimeOutSec(toSec);
      }

      // The value must be 0 or lie between the inactive and re-replicate times. For example, with
      // 300 and 3600, values of 0 and 600 pass, while 100 and 4000 are refused.
      if (reqVolProps.hasCriticalReReplicationTimeOutSec()) {
        int timeout = reqVolProps.getCriticalReReplicationTimeOutSec();
        /* Must be 0, or a value between the inactive time and the
         * re-replication time.
         */
        if ((timeout != 0) && (timeout < 0 || timeout > conf.cldbFSMarkReReplicateSec() ||
            timeout < conf.cldbFSMarkInactiveSec())) {
          return resp.setErrMsg("Volume Modifcation Failed: " +
                                            "critical reReplication time must be 0 or in between " + conf
                      .cldbFSMarkInactiveSec() + " and " + conf.cldbFSMarkReReplicateSec())
                     .setStatus(22).build();
        }
        newVolProps.setCriticalReReplicationTimeOutSec(timeout);
      }

      /*
       * User configurable alarm thresholds.
       */
      if (reqVolProps.hasMaxInodesAlarmThreshold()) {
        long maxInodes = reqVolProps.getMaxInodesAlarmThreshold();

        // Zero is accepted. Only negative values are refused.
        if (maxInodes < 0) {
          LOG.debug("VolumeUpdate: VolName: {} MaxInodesAlarmThreshold: {} is not a positive number.", volumeName, maxInodes);
          return resp.setErrMsg("Volume Modification Failed: Max inode threshold cannot be set less than zero.")
                                 .setStatus(22)
                                 .build();
        }

        LOG.info("VolumeUpdate: VolName: {} Setting volume MaxInodesAlarmThreshold : {}", volumeName, maxInodes);
        newVolProps.setMaxInodesAlarmThreshold(maxInodes);
      }

      if (reqVolProps.hasMaxNsSizeMbAlarmThreshold()) {
        long maxSize = reqVolProps.getMaxNsSizeMbAlarmThreshold();

        // As with the inode threshold, 0 is accepted despite the message.
        if (maxSize < 0) {
          LOG.debug("VolumeUpdate: VolName: {} MaxNsSizeMbAlarmThreshold: {} is not a positive number.", volumeName, maxSize);
          return resp.setErrMsg("Volume Modification Failed: Max namespace size threshold must be higher than zero.")
                                 .setStatus(22)
                                 .build();
        }

        LOG.info("VolumeUpdate: VolName: {} Setting volume MaxNsSizeMbAlarmThreshold : {}", volumeName, maxSize);
        newVolProps.setMaxNsSizeMbAlarmThreshold(maxSize);
      }

      if (reqVolProps.hasContainerAllocationFactor()) {
        int containerAllocationFactor = reqVolProps.getContainerAllocationFactor();
        // 0 clears the field, 1 to 100 are stored, and anything else, such as 150 or -1, fails
        // with status 22.
        if (containerAllocationFactor >= 0 && containerAllocationFactor <= 100) {
          if (containerAllocationFactor == 0) {
            newVolProps.clearContainerAllocationFactor();
          } else {
            newVolProps.setContainerAllocationFactor(containerAllocationFactor);
          }
          LOG.debug("VolumeUpdate : Container allocation factor for VolName :{} changed to : {}",
                  volumeName, containerAllocationFactor);
        } else {
          LOG.error("VolumeUpdate : invalid value for container allocation factor.");
          return resp.setErrMsg("VolumeUpdate failed: Invalid container allocation factor.")
                  .setStatus(22).build();
        }
      }

      // Besides storing the flag, this pushes the properties to the backend volumes and asks for a
      // file server command.
      if (reqVolProps.hasSkipWireSecurityForTierInternalOps()) {
        boolean val = reqVolProps.getSkipWireSecurityForTierInternalOps();
        LOG.info("VolumeUpdate: VolName: {} ID: {} Setting volume skipWireSecurityForTierInternalOps : {}",
                volumeName, oldVolProps.getVolumeId(), val);
        newVolProps.setSkipWireSecurityForTierInternalOps(val);
        updateBackendVolumeProperties = true;
        queueCmdForFileServer = true;
      }

      // The replication lag threshold is stored without a range check, as is the index lag
      // threshold below.
      if (reqVolProps.hasDbReplLagSecAlarmThresh()) {
        int thresh = reqVolProps.getDbReplLagSecAlarmThresh();
        LOG.info("VolumeUpdate: VolName: {} Setting volume dbReplLagSecAlarmThresh : {}",
                volumeName, thresh);
        newVolProps.setDbReplLagSecAlarmThresh(thresh);
      }

      if (reqVolProps.hasDbIndexLagSecAlarmThresh()) {
        int thresh = reqVolProps.getDbIndexLagSecAlarmThresh();
        LOG.info("VolumeUpdate: VolName: {} Setting volume dbIndexLagSecAlarmThresh : {}",
                volumeName, thresh);
        newVolProps.setDbIndexLagSecAlarmThresh(thresh);
      }

      // true stores the flag and false clears it. This is reachable only with the engineering
      // override, because of the early dare check.
      if (reqVolProps.hasDareEnabled()) {
        if (reqVolProps.getDareEnabled()) {
          newVolProps.setDareEnabled(true);
        } else {
          newVolProps.clearDareEnabled();
        }
      }

      if (reqVolProps.hasNumActiveCgContainers()) {
        newVolProps.setNumActiveCgContainers(reqVolProps.getNumActiveCgContainers());
      }

      if (reqVolProps.hasAtimeUpdateIntervalSecs()) {
        // A positive interval needs the atime feature. Unless a TED server exists with event 1002
        // enabled, it must be at least 86400 seconds. For example, 3600 is refused in that case.
        // An interval of 0 skips both checks.
        if (reqVolProps.getAtimeUpdateIntervalSecs() > 0) {
          if (!conf.isUpdateAtimeFeatureEnabled()) {
            return resp.setErrMsg("Volume Update Failed: atime interval can't be set"
                + " as atime is feature disabled")
                .setStatus(2).build();
          }
          // Without the atime event enabled, the interval must be at least a day
          TedServer tedSrv = cldbServer.getTedServer();
          if ((tedSrv == null || !tedSrv.eventEnabled(1002)) &&
              reqVolProps.getAtimeUpdateIntervalSecs() < 86400) {
            return resp.setErrMsg("Volume Update Failed: atime update"
                + " interval should not less than a day")
                .setStatus(2).build();
          }
        }
        newVolProps.setAtimeUpdateIntervalSecs(reqVolProps.getAtimeUpdateIntervalSecs());
        // Its result becomes tierVolPropsUpdated, true when the tracking start time was set or
        // cleared.
        tierVolPropsUpdated = CheckAndUpdateAtimeTrackingStartTimeSecs(oldVolProps, newVolProps);
      }

      // The delete-preparation flag applies only to S3 bucket volumes and can only be set to true.
      if (reqVolProps.hasPrepareForDelete()) {
        if (!oldVolProps.getAllowS3Bucket()) {
          return resp.setErrMsg("Volume Update Failed: Not a S3 Volume")
              .setStatus(22)
              .build();
        }
        if (!reqVolProps.getPrepareForDelete()) {
          return resp.setErrMsg("Volume Update Failed: prepareForDelete in volProps cannot be false")
              .setStatus(2)
              .build();
        }
        newVolProps.setPrepareForDelete(reqVolProps.getPrepareForDelete());
      }

      // The volume joins the new AE once every field is checked, just before the write. A failed
      // write undoes this, and the old AE is left only after success.
      if (modifiedAe && !cldbServer.getAeMap().addVolumeToAe(newVolProps.getVolumeAe(), volId)) {
        LOG.warn("Could not create AE {}", Util.aeKeyToString(newVolProps.getVolumeAe()));
        // Nothing has been written yet, so a failed AE join simply returns status 5.
        return resp.setErrMsg("Volume Modification Failed: Could not create AE " + Util.aeKeyToString(newVolProps.getVolumeAe()))
          .setStatus(5)
          .build();
      }

      // Built once. The same object is used for the write, the in-memory update and the response.
      newVolPropsBuild = newVolProps.build();

      // When the server is not read-write, the properties are held on the server object and marked
      // modified. The finally block then attempts the read-write transition.
      if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
        status = 0;
        cldbServer.setCldbVolProps(newVolPropsBuild);
        cldbServer.setCldbVolPropsModified(true);
        checkReadWriteState = true;
      } else if (updateVolumeAces) {
        // The table receives a compacted copy from optimizeVolPropsForTable. The in-memory map and
        // the response keep the full properties.
        status = tableStore.updateVolPropsAndVolumeAces(volId,
            volumeMap.optimizeVolPropsForTable(newVolPropsBuild),
            newVolumeAces, tierKey, ecStoreVolProps, cacheStoreVolProps);
      } else {
        // The note and its key are passed only in this call, the path taken when ACEs are
        // unchanged.
        status = tableStore.volumeUpdate(volId,
            volumeMap.optimizeVolPropsForTable(newVolPropsBuild),
            null, noteKey, note, tierKey, ecStoreVolProps, cacheStoreVolProps);
      }

      if (status == 0) {
        VolumeInfoInMemory vol = volumeMap.getVolumeInfoInMemory(newVolPropsBuild.getVolumeId());
        // This call happens after success in any mode, not only when the KV store volume changed.
        if (changingCldbVolMinRepl) {
          cldbServer.setCldbVolMinReplChanged(true);
        }
        // In-memory maps are updated only in read-write mode. In other modes, only the held
        // properties change.
        if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
          if (reqVolProps.hasNumNamespaceReplicas() ||
                  reqVolProps.hasGuaranteedMinNamespaceReplicas()) {
            // Namespace replication is recorded as enabled before the volume entry is refreshed.
            volumeMap.enableNamespaceReplication(volId);
          }
          volumeMap.updateVolume(newVolPropsBuild);
          // For a new EC backend, the front-end volume gets its EC settings, the backend entry is
          // updated, and the post-update task is asked to refresh the tier properties.
          if (ecStoreVolProps != null) {
            ecTierManager.populateEcPropsToFrontEndVol(newVolPropsBuild);
            volumeMap.updateVolume(ecStoreVolProps);
            tierVolPropsUpdated = true;
          }
          if (cacheStoreVolProps != null) {
            volumeMap.updateVolume(cacheStoreVolProps);
            tierVolPropsUpdated = true;
          }
          if(newVolumeAces != null) {
            volumeAceTable.putVolumeAces(newVolPropsBuild.getVolumeId(), newVolumeAces);
          }
          if (req.hasNoteOp()) {
            volumeMap.updateVolumenoteIncore(volId, req.getNoteOp().getNoteName(), note);
          }
          // Queued after the in-memory update so the message carries the new properties.
          volumeManager.queueVolumePropertiesMessage(vol);
          if(updateBackendVolumeProperties) {
            volumeMap.populateVolPropsToBackendVolumes(newVolPropsBuild, queueCmdForFileServer);
          }
          // The volume joined the new AE before the write. Now its stored AE properties switch and
          // it leaves the old AE.
          if (modifiedAe) {
            AeKey newKey = reqVolProps.getVolumeAe();
            vol.updateAeProps(oldKey, newKey);
            cldbServer.getAeMap().removeVolumeFromAe(oldKey, volId);
          }
        }
        // The quota is re-checked against usage when this request changed it.
        if (reqVolProps.hasVolumeQuotaSizeMB()) {
          volumeManager.checkVolumeQuota(vol);
        }
        // Audit event.
        auditRecord.addAllKeyValues(CldbUtils.getChangedVolProps(
            oldVolProps, reqVolProps, false));

        LOG.debug("VolumeUpdate: VolName: {} Volume Properties updated", volumeName);

        // Only a scheduling failure is logged here; the update itself has already succeeded.
        if (scheduleVolumeUpdateTasks(oldVolProps, newVolPropsBuild) != 0) {
          LOG.error("Unable to schedule volume update tasks");
        }

        /*
         * Update the config to volume mappings once the update succeeded.
         */
        if (addScheduleId > 0) {
          // The offload, tier and rule mappings use ids greater than 0. A removal is skipped when
          // it equals the add. For example, add 4 and remove 4 leaves the mapping as it was.
          ConfigVolumeMappingTable.getInstance("OffloadSchedule").addVolumeToConfigMap(addScheduleId, volId);
        }
        if (removeScheduleId > 0 && removeScheduleId != addScheduleId) {
          ConfigVolumeMappingTable.getInstance("OffloadSchedule").removeVolumeFromConfigMap(removeScheduleId, volId);
        }

        /* Update Tier to Volume Mappings */
        if (addTierId > 0) {
          ConfigVolumeMappingTable.getInstance("Tier").addVolumeToConfigMap(addTierId, volId);
        }

        /* Update Offload Rule to Volume Mappings */
        if (addRuleId > 0) {
          ConfigVolumeMappingTable.getInstance("OffloadRule").addVolumeToConfigMap(addRuleId, volId);
        }
        if (removeRuleId > 0 && removeRuleId != addRuleId) {
          ConfigVolumeMappingTable.getInstance("OffloadRule").removeVolumeFromConfigMap(removeRuleId, volId);
        }

        /*
         * Populate compaction config volume table
         * */
        if (addCompactionScheduleId >= 0) {
          // Compaction mappings treat id 0 as real, since the sentinel is -1. For example, current
          // 5 and request 0 remove 5 only.
          ConfigVolumeMappingTable.getInstance("CompactionSchedule").addVolumeToConfigMap(addCompactionScheduleId, volId);
        }
        if (removeCompactionScheduleId >= 0 && removeCompactionScheduleId != addCompactionScheduleId) {
          ConfigVolumeMappingTable.getInstance("CompactionSchedule").removeVolumeFromConfigMap(removeCompactionScheduleId, volId);
        }

        /* Update snapshot and mirror schedule to volume mappings */
        if (addSnapshotPolicy != null) {
          // Snapshot and mirror mappings use the queued policy for adding and the old id for
          // removal. The removal runs for any id that is 0 or more.
          PolicyVolumeBOF.getInstance().addVolumeIdToSnapshotPolicy(volId, addSnapshotPolicy);
        }
        if (removeSnapshotPolicyId >= 0) {
          PolicyVolumeMappingTable.getInstance().removeFromSnapshotMap(removeSnapshotPolicyId, volId);
        }
        if (addMirrorPolicy != null) {
          PolicyVolumeBOF.getInstance().addVolumeIdToMirrorPolicy(volId, addMirrorPolicy);
        }
        if (removeMirrorPolicyId >= 0) {
          PolicyVolumeMappingTable.getInstance().removeFromMirrorMap(removeMirrorPolicyId, volId);
        }

        // This runs after every successful write. updateFilterVolumeMapping itself decides whether
        // anything changes.
        updateFilterVolumeMapping(newVolPropsBuild, oldVolProps, removedFilters);
        /*
         * If conversion type, fix the mirror info of the promoted volume
         */
        Common.VolumeType volType = newVolPropsBuild.getVolumetype();
        // Runs only when this request set the volume type to the convertible type.
        if (reqVolProps.hasVolumetype()
            && volType == Common.VolumeType.VTRwConvertible) {
          volumeManager.fixPromotedVolumeMirrorInfo(volumeName);
        }
      } else {
        LOG.error("VolumeUpdate: VolName: {} Unable to update volume properties.",volumeName);
        // Undoes the AE join made before the write. The old AE membership was never removed, so
        // nothing else needs restoring.
        if (modifiedAe) {
          cldbServer.getAeMap().removeVolumeFromAe(reqVolProps.getVolumeAe(), volId);
        }
        return resp.setErrMsg("Volume Modification Failed: I/O error")
                   .setStatus(status).build();
      }
    } finally {
      // Unlocked first, so the read-write attempt below runs without holding this volume's lock.
      volumeMap.volumesLock.unlock(volId);
      if (checkReadWriteState && conf.getMode() ==
          CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) {
        /*
         * We just set cldb volume properties. Explicitly check if we have
         * all registrations.
         */
        ContainerInfo cInfo = containersMap.containerLookup(conf.getKvStoreCID());
        // The master server of the KV store container leads to its file server, whose first IP
        // address is used. If the file server is unknown, no attempt is made.
        long fsid = cInfo.getMServer().getServerId();
        FileServer kvstoreFs = topology.getFileServerFromId(fsid);
        if (kvstoreFs != null) {
          cldbServer.tryBecomeReadWrite(kvstoreFs.getIPAddressList().get(0));
        }
      }
    }

    // Reached only after a successful write, because every failure returns inside the try block.
    // The post-update task runs outside the lock.
    if (status == 0) {
      postVolUpdateTask(newVolPropsBuild, tierVolPropsUpdated);
    }
    // The response carries the full properties, not the table's compacted copy.
    return resp.setErrMsg("Volume Modified successfully.")
               .setUpdateVolProperties(newVolPropsBuild)
               .setStatus(0).build();
  }


    /**
     * Returns null to let volumeUpdate continue, or a finished failure response. Nothing changes
     * when the current tier is not an EC tier or the requested tier is not one. For an EC tier, it
     * checks the stripe depth and column counts, creates the EC backend volume, fills
     * ecStoreVolProps and the forward tier relationships, and adds a default schedule and rule
     * where the volume's tier properties lack them.
     */
    private CLDBProto.VolumeUpdateResponse updateECProperties(CLDBProto.VolumeProperties reqVolProps,
        CLDBProto.VolumeProperties oldVolProps, Security.CredentialsMsg creds, CLDBProto.VolumeProperties.Builder newVolProps,
        CLDBProto.VolumeTieringProperties.Builder newVolTierProps, CLDBProto.VolumeProperties.Builder ecStoreVolProps, CLDBProto.VolumeUpdateResponse.Builder resp) throws Exception {

        CLDBProto.VolumeTieringProperties volTierProps = reqVolProps.getTierProps();
        CLDBProto.TierProperties tierProps = tierManager.tierLookup(oldVolProps.getTierProps().getTierId());
        if((tierProps != null) && tierProps.hasTierId() && tierProps.getTierType() != CLDBProto.TierType.EC_TIER) {
            return null;            
        }
        tierProps = tierManager.tierLookup(volTierProps.getTierId());
        if (tierProps != null && tierProps.hasTierId() && tierProps.getTierType() == CLDBProto.TierType.EC_TIER) {
            if (reqVolProps.hasEcStripeDepthMB()) {
                int ecStripeDepthMB = reqVolProps.getEcStripeDepthMB();
                // The stripe depth must be a multiple of 4 between 4 and 256. For example, 6 and
                // 260 are refused, and 8 is stored.
                if (ecStripeDepthMB == 4) {
                    newVolProps.clearEcStripeDepthMB();
                } else if (((ecStripeDepthMB % 4) != 0) ||
                    (ecStripeDepthMB < 4) ||
                    (ecStripeDepthMB > 256)) {
                    return resp.setErrMsg("Volume Creation Failed: Invalid input for ecstripedepth.")
                        .setStatus(22)
                        .build();
                }
                newVolProps.setEcStripeDepthMB(ecStripeDepthMB);
            }
            // Data and parity columns are applied only when both are given. Local parity is
            // applied only when non-zero.
            if(reqVolProps.hasNumECDataColumns() && reqVolProps.hasNumECParityColumns()) {
                newVolProps.setNumECDataColumns(reqVolProps.getNumECDataColumns());
                newVolProps.setNumECParityColumns(reqVolProps.getNumECParityColumns());
                if (reqVolProps.hasNumECLocalParityColumns() && reqVolProps.getNumECLocalParityColumns() != 0) {    
                    newVolProps.setNumECLocalParityColumns(reqVolProps.getNumECLocalParityColumns());
                }
            }
            CLDBProto.TierRelationships.Builder forwardTierRel = null;
            if(oldVolProps.hasTierRelationships()) {
                forwardTierRel = CLDBProto.TierRelationships.newBuilder(oldVolProps.getTierRelationships());
            }
            else {
                forwardTierRel = CLDBProto.TierRelationships.newBuilder();
            }

            // Built from the staged builder, so the EC volume sees the stripe depth and column
            // settings set just above.
            CLDBProto.VolumeCreateResponse ecStoreCreateResp = ecTierManager.createEcVolume(newVolProps.build(), reqVolProps.getTierProps().getEcVolProps(), creds, false);
            if ( ecStoreCreateResp.getStatus() != 0) {
                return resp.setErrMsg("Volume Update Failed : " +
                    (resp.hasErrMsg() ? resp.getErrMsg() : "" ))
                        .setStatus(resp.hasStatus() ? resp.getStatus() : 10003)
                        .build();
            } else {
                // The created volume's properties are merged in and marked as no longer being
                // created. The caller keeps them only if they carry tier relationships.
                ecStoreVolProps.mergeFrom(ecStoreCreateResp.getVolProperties()).setBackendVolumeCreateInProg(false);
                volumeManager.populateForwardTierRel(forwardTierRel, newVolProps.build(), ecStoreVolProps.build());
                newVolProps.setTierRelationships(forwardTierRel.build());
                LOG.info("Populated forward tierRelationships for volId:{}, BackendEcVolumeId:{}", oldVolProps.getVolumeId(), forwardTierRel.getBackendEcVolumeId());                    
            }
            // A default schedule is added only when the request gives none and the volume already
            // has tier properties without one. The policy is looked up by name, and status 2 is
            // returned if it is missing.
            if(!volTierProps.hasScheduleId() && (oldVolProps.hasTierProps() && !oldVolProps.getTierProps().hasScheduleId())) {
                String ecDefaultPolicy = "Automatic Tiering Scheduler";
                CLDBProto.Policy policy = PoliciesTable.getInstance().getPolicyByName(ecDefaultPolicy);
                if (null == policy) {
                    return resp.setErrMsg("Volume Creation Failed: Could not get policy for ec, policy name : " + ecDefaultPolicy)
                        .setStatus(2)
                        .build();
                }
                LOG.info("Adding default schedule id to ec volume : {}", oldVolProps.getVolumeName());
                newVolTierProps.setScheduleId(policy.getPolicyId());
            }
            // The default rule follows the same condition as the default schedule. Status 2 is
            // returned when the configured default rule is not found.
            if (!volTierProps.hasRuleId() && (oldVolProps.hasTierProps() && !oldVolProps.getTierProps().hasRuleId())) {
                String tieringRule = CLDBProto.DefaultECConstants.getDefaultInstance().getEcDefaultRuleName();
                CLDBProto.OffloadRuleProperties ruleProps =
                     OffloadRuleManager.getInstance().ruleLookup(tieringRule);
                if (null == ruleProps) {
                    return resp.setErrMsg("Volume Creation Failed: default ec rule does not exists")
                    .setStatus(2)
                    .build();
                }
                LOG.info("Adding default tier rule id to ec volume : {}", oldVolProps.getVolumeName());
                newVolTierProps.setRuleId(ruleProps.getRuleId());
            }

            // Runs after the backend exists, letting the EC tier manager clear EC fields from the
            // front-end builder.
            ecTierManager.clearEcProperties(newVolProps);
        } else {
            LOG.error("no tier properites , volName: " + oldVolProps.getVolumeName());
            return null;
        }
        return null;
    }
    /**
     * Clears the dare flag on every active volume. It needs the engineering override and the
     * updateAll flag; without updateAll it returns status 22. All permission and existence checks
     * run over all volumes before any update, so a single failing volume stops the request before
     * anything changes.
     */
    public CLDBProto.VolumeDareClearResponse updateDare(RpcCallContext c, CLDBProto.VolumeDareClearRequest req) throws Exception {
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c,
                req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.balanceVolumeContainers);

        // Without the engineering override nothing is checked further, and the request fails with
        // status 95.
        if (!conf.ENGG_MANUAL_OVERRIDE) {
            return CLDBProto.VolumeDareClearResponse.newBuilder().setStatus(95).
                    setErrMsg("Volume dare modification failed. Cluster not in engineering mode.").build();
        }

        List<Integer> volIds = new ArrayList<Integer>();
        if (req.hasUpdateAll() && req.getUpdateAll()) {
            volIds.addAll(volumeMap.getActiveVolumeIds());
            LOG.warn("Request to update dare for all volumes by uid:{}", creds.getUid());
            // This first pass only checks. Any missing volume returns status 2, and any volume
            // without VolumeEdit returns status 1.
            for (Integer volId : volIds) {
                CLDBProto.VolumeProperties oldVolProps = volumeMap.getVolumeProperties(volId.intValue());
                if (oldVolProps == null) {
                    return CLDBProto.VolumeDareClearResponse.newBuilder().setStatus(2).
                            setErrMsg("Volume dare update failed. volume not found " + volId).build();
                }
                String volName = oldVolProps.getVolumeName();
                if (!permsManager.canPerformVolumeAction(CLDBProto.UserActions.VolumeEdit, creds, oldVolProps)) {
                    return CLDBProto.VolumeDareClearResponse.newBuilder().setStatus(1).
                            setErrMsg("Volume dare update failed. Insufficient Perms to modify volume " + volName).build();
                }

            }

            Security.CredentialsMsg cldbCreds = cldbServer.getCldbCreds();
            List<String> failedVols = new ArrayList<String>();
            // Each update carries only the volume id and a false dare flag, with the CLDB's own
            // credentials. Failures are collected instead of stopping the loop, and a volume with
            // no name is listed as [volId:N].
            for (Integer volId : volIds) {
                String volName = volumeMap.getVolumeInfoInMemory(volId.intValue()).getVolumeName();
                if (volName == null) {
                    LOG.warn("Volume dare update status: no entry found for volId {}", volId);
                    failedVols.add("[volId:" + volId + "]");
                    continue;
                }
                CLDBProto.VolumeProperties volProps = CLDBProto.VolumeProperties.newBuilder()
                        .setVolumeId(volId).setDareEnabled(false).build();
                CLDBProto.VolumeUpdateRequest volUpReq = CLDBProto.VolumeUpdateRequest.newBuilder()
                        .setVolProperties(volProps).setCreds(cldbCreds).build();
                CLDBProto.VolumeUpdateResponse resp = volumeManager.volumeUpdate(null, volUpReq);
                if (resp.getStatus() == 0) {
                    LOG.warn("Volume dare update success. Updated volume {}", volName);
                } else {
                    failedVols.add(volName);
                    LOG.error("Volume dare update failed for volume {} error {}", volName, resp.getStatus());
                }
            }
            // Any failure makes the whole call return status 3, naming each failed volume.
            if (failedVols.size() > 0) {
                LOG.error("Volume dare update failed for volumes {}", failedVols);
                return CLDBProto.VolumeDareClearResponse.newBuilder().setStatus(3).
                        setErrMsg("Volume dare update failed for volumes " + failedVols).build();
            }
            LOG.info("Volume dare update completed successfully.");
            return CLDBProto.VolumeDareClearResponse.newBuilder().setStatus(0).build();

        }

        return CLDBProto.VolumeDareClearResponse.newBuilder().setStatus(22).
                setErrMsg("Volume dare update failed. no volumes specified.").build();
    }
    /**
     * The checks run in order: same type gives 17, which the caller ignores, conversion in
     * progress gives 115, mirror gives 22, delete in progress gives 115, and not read-only gives
     * 22. Read-only status is taken from the stored properties, so a volume made read-only in the
     * same request still gets 22.
     */
    private int validateReplTypeUpdate(CLDBProto.VolumeProperties oldVolProps,
            CLDBProto.VolumeProperties reqVolProps) {
        if (oldVolProps.getReplicationPolicy().getDataContainerReplType() ==
                reqVolProps.getReplicationPolicy().getDataContainerReplType()) {
            LOG.debug("[repltype modify error] Volume {}: ReplType is already of type {}",
                    reqVolProps.getVolumeName(),
                    reqVolProps.getReplicationPolicy().getDataContainerReplType().toString());
            return 17;
        }

        if (oldVolProps.getReplTypeConversionInProgress()) {
            LOG.error("[repltype modify error] Volume {}: ReplType conversion is already in progress",
                    reqVolProps.getVolumeName());
            return 115;
        }

        if (oldVolProps.getIsMirrorVol()) {
            LOG.error("[repltype modify error] Volume {}: " +
              "ReplType change is not permitted on mirror volumes",
                    reqVolProps.getVolumeName());
            return 22;
        }

        if (oldVolProps.getDeleteInProg()) {
            LOG.error("[repltype modify error] Volume {}: Volume is in the process of being deleted",
                    reqVolProps.getVolumeName());
            return 115;
        }

        if (!oldVolProps.getReadOnly()) {
            LOG.error("[repltype modify error] Volume {}: " +
              "ReplType change is permitted on read-only volumes only",
                    reqVolProps.getVolumeName());
            return 22;
        }

        return 0;

    }
    /**
     * Only a change to writable is checked. Making a volume read-only always returns 0.
     */
    private int validateReadOnlyRequest(CLDBProto.VolumeProperties oldVolProps,
            CLDBProto.VolumeProperties.Builder newVolProps)
    {
        if (newVolProps.getReadOnly()) {
            return 0;
        }

        // Volume may be read-only due to replication-type conversion or snapshot restore.

        boolean conversionInProgress = false;
        String  replType = null;

        // A conversion flagged in either the stored properties or this request blocks the change.
        // The request's flag wins when choosing the type named in the log.
        if (oldVolProps.getReplTypeConversionInProgress()) {
            conversionInProgress = true;
            replType = oldVolProps.getReplicationPolicy().getDataContainerReplType().toString();
        }
        if (newVolProps.getReplTypeConversionInProgress()) {
            conversionInProgress = true;
            replType = newVolProps.getReplicationPolicy().getDataContainerReplType().toString();
        }

        if (conversionInProgress) {
            LOG.error("Cannot make {} writable: Conversion to ReplType {} in progress.",
                      oldVolProps.getVolumeName(), replType);
            return 22;
        }

        // A snapshot restore in progress on the volume also keeps it read-only.
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(oldVolProps.getVolumeId());
        if (volInfo.isSnapshotRestoreInProgress()) {
            LOG.error("Cannot make {} writable: snapshot restore in progress.",
                      oldVolProps.getVolumeName());
            return 22;
        }

        return 0;
    }
    /**
     * The single hook for post-write scheduling. volumeUpdate only logs a non-zero result.
     */
    private int scheduleVolumeUpdateTasks(CLDBProto.VolumeProperties oldVolProps, CLDBProto.VolumeProperties newVolProps) {
        return scheduleReplTypeConversion(oldVolProps, newVolProps);
    }
    /**
     * A conversion task is queued only when this update started one: the stored flag was false and
     * the new flag is true. It runs on the data management pool with the volume id.
     */
    private int scheduleReplTypeConversion(CLDBProto.VolumeProperties oldVolProps, CLDBProto.VolumeProperties newVolProps) {
        if (oldVolProps.getReplTypeConversionInProgress()) {
            // A conversion is already running; nothing new to schedule.
            return 0;
        }
        if (!newVolProps.getReplTypeConversionInProgress()) {
            return 0;
        }

        // Schedule the task to do actual conversion
        cldbServer.getDataMgmtPool().execute(
                new ReplicationTypeConverterTask(newVolProps.getVolumeId()));

        return 0;
    }
    /**
     * Fill error value and description if notes operation is invalid.
     * @param volId Volume id
     * @param noteOp Note operation as part of volume update request
     * @param ret Holds error values
     */
    private void validateNoteOperation(int volId, CLDBProto.NoteOperation noteOp,
            ErrorCodeAndDesc ret) {
        // The first rule that fails sets the code and stops. The name is required and may have at
        // most 24 characters, and an operation is required. The comment is required and may have
        // at most 96 characters. An add passes without checking existing notes. A resolve needs an
        // existing unresolved note, otherwise code 2. Any other operation gives code 22.
        if (noteOp.hasNoteName() == false) {
            ret.setValues(22,"Invalid note, missing note name.");
            return;
        } else {
            String noteName = noteOp.getNoteName();
            if (noteName.length() > 24) {
                ret.setValues(22,
                        "Notename size cannot exceed 24 characters");
                return;
            }
            if (noteOp.hasOper() == false) {
                ret.setValues( 22, "Note operation not found for Note " + noteName);
                return;
            }

            if (noteOp.hasComment() == false) {
                ret.setValues(22, "Description cannot be empty for a note.");
                return;
            }

            if (noteOp.getComment().length() > 96) {
                ret.setValues(22,
                        "Comment for a note cannot exceed 96 characters");
                return;
            }

            if (noteOp.getOper() == CLDBProto.NoteOperationEnum.NOTE_OP_ADD) {
                return;
            }

            if (noteOp.getOper() == CLDBProto.NoteOperationEnum.NOTE_OP_RESOLVE) {
                CLDBProto.Note note = volumeMap.getVolumeNote(volId, noteName);
                if (note == null) {
                    ret.setValues(2,
                            "Note not found: " + noteName);
                    return;
                }
                if (note.getState() != CLDBProto.NoteStateEnum.NOTE_STATE_UNRESOLVED) {
                    ret.setValues(2,
                            "Note " + noteName + " not in right state to resolve.");
                    return;
                }
            } else {
                ret.setValues(22, "Invalid operation on Note " + noteName);
                return;
            }
        }

        return;
    }
    /**
     * Matches only when the uid, the group count and each group id in order are equal. For
     * example, groups [5, 7] and [7, 5] do not match.
     */
    private boolean isCldbCreds(Security.CredentialsMsg creds) {
        Security.CredentialsMsg cldbCreds = cldbServer.getCldbCreds();
        if (cldbCreds.getUid() != creds.getUid()) {
            return false;
        }
        if (cldbCreds.getGidsCount() != creds.getGidsCount()) {
            return false;
        }
        for (int i = 0; i < cldbCreds.getGidsCount(); ++i) {
            if (cldbCreds.getGids(i) != creds.getGids(i)) {
                return false;    
            }
        }
        return true;
    }
    /**
     * True only when the request's mirror info carries convert started or convert complete.
     */
    private boolean IsConvertOp(CLDBProto.VolumeProperties reqVolProps) {
        if (!reqVolProps.hasMirrorInfo()) {
           return false;
        }

        CLDBProto.MirrorInfo.MirrorStatus mirStatus = reqVolProps.getMirrorInfo().getMirrorStatus();
        if ((mirStatus != CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED) &&
            (mirStatus != CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_COMPLETE)) {
           return false;
        }

        return true;
    }
    /**
     * Runs after unlocking. A completed conversion with tier offload enabled clears the
     * reassignment suspension and refreshes the tier state, and a tier property change refreshes
     * it too. Both branches can run for one update.
     */
    private void postVolUpdateTask(CLDBProto.VolumeProperties volProps, boolean tierVolPropsUpdated) {
        int volumeId = volProps.getVolumeId();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (isConvertOpCompleted(volProps) && volProps.hasIsTierOffloadEnable()  && volProps.getIsTierOffloadEnable() ) {
            postConvertTask(volumeId);
            volInfo.makeTierVolumePropsCmd();
            tierGatewayHandler.onNewActiveVolume(volumeId);
        }
        if (tierVolPropsUpdated) {
            volInfo.makeTierVolumePropsCmd();
            tierGatewayHandler.onNewActiveVolume(volumeId);
        }
    }
    /**
     * Only the first filter id is passed on. For example, old [3] and new [8] swap the volume from
     * 3 to 8. A first set with no old filter passes 0 as the id to remove.
     */
    private void updateFilterVolumeMapping(CLDBProto.VolumeProperties newVolPropsBuild,
            CLDBProto.VolumeProperties oldVolProps, boolean removedFilters) {
        if (newVolPropsBuild.getFileFilterIdsCount() > 0) {
            int toRemove = 0;
            if (oldVolProps.getFileFilterIdsCount() > 0) {
                toRemove = oldVolProps.getFileFilterIds(0);
            }
            FileFilterManager.getInstance().updateVolume(newVolPropsBuild.getVolumeId(), toRemove,
                newVolPropsBuild.getFileFilterIds(0));
        } else if (removedFilters) {
            FileFilterManager.getInstance().removeVolume(newVolPropsBuild.getVolumeId(), oldVolProps.getFileFilterIds(0));
        }
    }
    /**
     * True only when the stored mirror state is convert complete.
     */
    private boolean isConvertOpCompleted(CLDBProto.VolumeProperties volProps) {
        return volProps.hasMirrorInfo() ?
            (volProps.getMirrorInfo().getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_COMPLETE)
            : false;
    }
    private void postConvertTask(int volId) {
        LOG.info("postConvertTask for volId: {}", volId);
        tierGatewayHandler.clearSuspendReassignment(volId, CLDBProto.RevokeSmOwner.VolumeConversion);
    }
    /**
     * Returns whether the tracking start time was set or cleared. An interval of 0 clears it. The
     * start time is kept only when the old interval was non-zero, the new one is not shorter, and
     * a full new interval has passed since the old start. For example, old 3600, new 7200 and
     * 10000 seconds elapsed keep it, while a new value of 1800 resets it to now.
     */
    private boolean CheckAndUpdateAtimeTrackingStartTimeSecs(CLDBProto.VolumeProperties oldVolProps, CLDBProto.VolumeProperties.Builder newVolProps) {
        if (!newVolProps.hasAtimeUpdateIntervalSecs()) {
            return false; // no changes to the property
        }

        if (newVolProps.getAtimeUpdateIntervalSecs() == 0) {
            // atime tracking disabled. Clear atimeTrackingStartTimeSecs
            LOG.info("clearing atimeTrackingStartTimeSecs as atimeUpdateIntervalSecs is reset to 0, volId: {}",
                newVolProps.getVolumeId());
            newVolProps.clearAtimeTrackingStartTimeSecs();
            return true;
        }

        // Already set with same or longer tracking interval
        Long currentTimeSecs = System.currentTimeMillis()/1000;
        // Seconds are derived by integer division of the current milliseconds by 1000.
        if ((oldVolProps.hasAtimeUpdateIntervalSecs() && (oldVolProps.getAtimeUpdateIntervalSecs() != 0)) &&
        (newVolProps.getAtimeUpdateIntervalSecs() >= oldVolProps.getAtimeUpdateIntervalSecs()) &&
        (currentTimeSecs - oldVolProps.getAtimeTrackingStartTimeSecs() >= newVolProps.getAtimeUpdateIntervalSecs())) {
            return false; // no change needed
        }

        // Set start time for incremental atime tracking to current time
        LOG.info("setting atimeTrackingStartTimeSecs to {}, volId: {}, atimeUpdateIntervalSecs: {}", 
            currentTimeSecs, newVolProps.getVolumeId(), newVolProps.getAtimeUpdateIntervalSecs());
        newVolProps.setAtimeTrackingStartTimeSecs(currentTimeSecs);
        return true;
    }
}

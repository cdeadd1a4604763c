package com.galvitor.fs.cldb;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.filefilter.FileFilterManager;
import com.galvitor.fs.cldb.processors.ReplicationTypeConverterTask;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeUpdateManager {
    private static final Logger LOG = LogManager.getLogger(VolumeUpdateManager.class);
    private final CLDBConfiguration conf;
    private final ActiveVolumeMap volumeMap;
    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
    private final VolumeManager volumeManager;
    private final TierManager tierManager;
    private final ECTierManager ecTierManager;
    private PermissionsManager permsManager;
    private   final TierGatewayHandler tierGatewayHandler;
    
    /**
     * Returns null when the update may go ahead, including when there is nothing EC-related to do,
     * and a built error response otherwise. On success it fills newVolProps, newVolTierProps and
     * ecStoreVolProps in place.
     */
    private CLDBProto.VolumeUpdateResponse updateECProperties(CLDBProto.VolumeProperties reqVolProps,
        CLDBProto.VolumeProperties oldVolProps, Security.CredentialsMsg creds, CLDBProto.VolumeProperties.Builder newVolProps,
        CLDBProto.VolumeTieringProperties.Builder newVolTierProps, CLDBProto.VolumeProperties.Builder ecStoreVolProps, CLDBProto.VolumeUpdateResponse.Builder resp) throws Exception {

        CLDBProto.VolumeTieringProperties volTierProps = reqVolProps.getTierProps();
        CLDBProto.TierProperties tierProps = tierManager.tierLookup(oldVolProps.getTierProps().getTierId());
        // A volume already on a non-EC tier is left alone here. A missing or id-less old tier
        // falls through to the requested tier.
        if((tierProps != null) && tierProps.hasTierId() && tierProps.getTierType() != CLDBProto.TierType.EC_TIER) {
            return null;            
        }
        tierProps = tierManager.tierLookup(volTierProps.getTierId());
        if (tierProps != null && tierProps.hasTierId() && tierProps.getTierType() == CLDBProto.TierType.EC_TIER) {
            if (reqVolProps.hasEcStripeDepthMB()) {
                int ecStripeDepthMB = reqVolProps.getEcStripeDepthMB();
                // Accepted depths are multiples of 4 from 4 to 256. For example, 8 and 256 pass,
                // while 6, 0 and 260 are rejected with status 22.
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
            // Data and parity counts are copied only as a pair. Local parity is copied only when
            // it is present and non-zero.
            if(reqVolProps.hasNumECDataColumns() && reqVolProps.hasNumECParityColumns()) {
                newVolProps.setNumECDataColumns(reqVolProps.getNumECDataColumns());
                newVolProps.setNumECParityColumns(reqVolProps.getNumECParityColumns());
                if (reqVolProps.hasNumECLocalParityColumns() && reqVolProps.getNumECLocalParityColumns() != 0) {    
                    newVolProps.setNumECLocalParityColumns(reqVolProps.getNumECLocalParityColumns());
                }
            }
            CLDBProto.TierRelationships.Builder forwardTierRel = null;
            // Starting from the stored relationships keeps fields that populateForwardTierRel does
            // not overwrite.
            if(oldVolProps.hasTierRelationships()) {
                forwardTierRel = CLDBProto.TierRelationships.newBuilder(oldVolProps.getTierRelationships());
            }
            else {
                forwardTierRel = CLDBProto.TierRelationships.newBuilder();
            }

            // The backend EC volume is created from the current newVolProps, so the stripe and
            // column settings above must already be applied.
            CLDBProto.VolumeCreateResponse ecStoreCreateResp = ecTierManager.createEcVolume(newVolProps.build(), reqVolProps.getTierProps().getEcVolProps(), creds, false);
            if ( ecStoreCreateResp.getStatus() != 0) {
                return resp.setErrMsg("Volume Update Failed : " +
                    (resp.hasErrMsg() ? resp.getErrMsg() : "" ))
                        .setStatus(resp.hasStatus() ? resp.getStatus() : 10003)
                        .build();
            } else {
                ecStoreVolProps.mergeFrom(ecStoreCreateResp.getVolProperties()).setBackendVolumeCreateInProg(false);
                volumeManager.populateForwardTierRel(forwardTierRel, newVolProps.build(), ecStoreVolProps.build());
                newVolProps.setTierRelationships(forwardTierRel.build());
                LOG.info("Populated forward tierRelationships for volId:{}, BackendEcVolumeId:{}", oldVolProps.getVolumeId(), forwardTierRel.getBackendEcVolumeId());                    
            }
            // A default schedule is added only when neither the request nor the stored tier props
            // carry one. Stored tier props must exist for this to apply.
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
            // The default rule follows the same condition as the default schedule. A missing rule
            // aborts with status 2.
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

            // This runs last because createEcVolume and populateForwardTierRel read the EC fields
            // from newVolProps.
            ecTierManager.clearEcProperties(newVolProps);
        } else {
            LOG.error("no tier properites , volName: " + oldVolProps.getVolumeName());
            return null;
        }
        return null;
    }

    /**
     * Clears DARE on every active volume. It requires engineering mode (status 95) and a request
     * with updateAll set; otherwise it returns status 22.
     */
    public CLDBProto.VolumeDareClearResponse updateDare(RpcCallContext c, CLDBProto.VolumeDareClearRequest req) throws Exception {
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c,
                req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.balanceVolumeContainers);

        if (!conf.ENGG_MANUAL_OVERRIDE) {
            return CLDBProto.VolumeDareClearResponse.newBuilder().setStatus(95).
                    setErrMsg("Volume dare modification failed. Cluster not in engineering mode.").build();
        }

        List<Integer> volIds = new ArrayList<Integer>();
        if (req.hasUpdateAll() && req.getUpdateAll()) {
            volIds.addAll(volumeMap.getActiveVolumeIds());
            LOG.warn("Request to update dare for all volumes by uid:{}", creds.getUid());
            // Every volume is checked before any is changed, so one missing volume (status 2) or
            // one refused permission (status 1) aborts with nothing updated.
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

            // Updates are issued with the CLDB's own credentials, after the caller's permissions
            // were checked above.
            Security.CredentialsMsg cldbCreds = cldbServer.getCldbCreds();
            List<String> failedVols = new ArrayList<String>();
            for (Integer volId : volIds) {
                String volName = volumeMap.getVolumeInfoInMemory(volId.intValue()).getVolumeName();
                // Volumes without a name are recorded by id, as "[volId:N]", and skipped. The loop
                // continues past every failure.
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
            // Status 3 lists only the failed volumes. The others stay updated.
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
     * Checks run in this order and the first failure wins. The codes are 17 for the same type, 115
     * for a conversion or delete in progress, and 22 for a mirror volume or a volume that is not
     * read-only.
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
     * Only a request that makes the volume writable is checked. It is refused with 22 while a
     * conversion or a snapshot restore is running.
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

        if (oldVolProps.getReplTypeConversionInProgress()) {
            conversionInProgress = true;
            replType = oldVolProps.getReplicationPolicy().getDataContainerReplType().toString();
        }
        // When both old and new props flag a conversion, the new props supply the type named in
        // the log.
        if (newVolProps.getReplTypeConversionInProgress()) {
            conversionInProgress = true;
            replType = newVolProps.getReplicationPolicy().getDataContainerReplType().toString();
        }

        if (conversionInProgress) {
            LOG.error("Cannot make {} writable: Conversion to ReplType {} in progress.",
                      oldVolProps.getVolumeName(), replType);
            return 22;
        }

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(oldVolProps.getVolumeId());
        if (volInfo.isSnapshotRestoreInProgress()) {
            LOG.error("Cannot make {} writable: snapshot restore in progress.",
                      oldVolProps.getVolumeName());
            return 22;
        }

        return 0;
    }

    private int scheduleVolumeUpdateTasks(CLDBProto.VolumeProperties oldVolProps, CLDBProto.VolumeProperties newVolProps) {
        return scheduleReplTypeConversion(oldVolProps, newVolProps);
    }

    /**
     * Always returns 0. A task is queued only on the transition from no conversion to conversion
     * in progress, so a repeated update never queues a second converter.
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
        if (noteOp.hasNoteName() == false) {
            ret.setValues(22,"Invalid note, missing note name.");
            return;
        } else {
            String noteName = noteOp.getNoteName();
            // Limits are 24 characters for the name and 96 for the comment.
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

            // An add needs no lookup of existing notes.
            if (noteOp.getOper() == CLDBProto.NoteOperationEnum.NOTE_OP_ADD) {
                return;
            }

            // A resolve needs an existing note in the unresolved state. Otherwise it fails with
            // status 2, while any other operation fails with 22.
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
     * The uid and the gid lists must match exactly, including order. The same gids in a different
     * order do not match.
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
     * True for both the started and the completed convert states.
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

    private void postVolUpdateTask(CLDBProto.VolumeProperties volProps, boolean tierVolPropsUpdated) {
        int volumeId = volProps.getVolumeId();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        // Only a completed conversion on a volume with tier offload enabled clears the suspended
        // reassignment and pushes tier props.
        if (isConvertOpCompleted(volProps) && volProps.hasIsTierOffloadEnable()  && volProps.getIsTierOffloadEnable() ) {
            postConvertTask(volumeId);
            volInfo.makeTierVolumePropsCmd();
            tierGatewayHandler.onNewActiveVolume(volumeId);
        }
        // A tier props update pushes the props again, even if the conversion branch already did.
        if (tierVolPropsUpdated) {
            volInfo.makeTierVolumePropsCmd();
            tierGatewayHandler.onNewActiveVolume(volumeId);
        }
    }    

    /**
     * Only the first filter id of each props is used. The caller must pass removedFilters as true
     * only when the old props hold at least one filter, because getFileFilterIds(0) is read
     * unconditionally on that path.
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
     * Returns true when newVolProps was changed and false when the request leaves the tracking
     * start time as it is.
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
        // The old start time is kept only when the old interval is non-zero, the new one is not
        // shorter, and a full new interval has already passed. For example, with old 3600, new
        // 7200 and 10000 seconds elapsed, nothing changes; with only 5000 seconds elapsed, the
        // start time is reset to now.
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

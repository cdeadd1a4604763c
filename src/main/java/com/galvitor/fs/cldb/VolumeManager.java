/*
 * Serves volume requests for the metadata server: create, lookup, mount, unmount, move, rename,
 * remove, gfsck entry and exit, paging a volume's containers, audit-bit edits and bulk
 * security-policy tagging. One shared instance, from getInstance, holds handles to other
 * singletons. Most write paths take the per-volume lock from the active volume map, write the KV
 * table, then update the in-memory map, then queue a VOLUME_PROPERTIES command to file servers.
 * Tiered volumes link to backend cache and EC-store volumes through TierRelationships, and create
 * and remove walk those links, rolling back on failure. In SLAVE_READ_ONLY mode lookups read the
 * table store instead of the in-memory map.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.AuditRecord.Op;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.policyserverutils.PolicyServerRpcCommonUtils;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.balancers.VolumeBalancer;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfiguration.CLDBMode;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.filefilter.FileFilterManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CompactionProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerType;
import com.galvitor.fs.cldb.proto.CLDBProto.DefaultECConstants;
import com.galvitor.fs.cldb.proto.CLDBProto.DumpInfoRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.DumpInfoResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.GetDataSizeToMirrorRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.GetDataSizeToMirrorResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.GetTierEncryptionKeyRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.GetTierEncryptionKeyResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SecurityModifyAclRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SecurityModifyAclResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.TedActionRequest.TedActionType;
import com.galvitor.fs.cldb.proto.CLDBProto.TierProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.TierRelationships;
import com.galvitor.fs.cldb.proto.CLDBProto.TierType;
import com.galvitor.fs.cldb.proto.CLDBProto.UserActions;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeBalanceRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeBalanceResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeCreateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeCreateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeDareClearRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeDareClearResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeFixPromotedResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMountRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMountResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumePropertiesLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumePropertiesLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumePutInGfsckRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumePutInGfsckResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeRemoveFromGfsckRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeRemoveFromGfsckResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeRenameRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeRenameResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeShowMountsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeShowMountsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTieringProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUnMountRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUnMountResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateResponse;
import com.galvitor.fs.cldb.replication.ReplicationManager;
import com.galvitor.fs.cldb.replication.ReplicationManager.ReplicationPriority;
import com.galvitor.fs.cldb.table.ConfigVolumeMappingTable;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.table.bo.PolicyVolumeBOF;
import com.galvitor.fs.cldb.tier.RetryTaskManager;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.LabelStats;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.TopoGraph;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.CompositePolicyInfo;
import com.galvitor.fs.proto.Common.FSAuditOperations;
import com.galvitor.fs.proto.Common.FSVolumeProperties;
import com.galvitor.fs.proto.Common.GuidMsg;
import com.galvitor.fs.proto.Common.IPType;
import com.galvitor.fs.proto.Common.MapRClusterDefaults;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Common.SecurityPolicyProperties;
import com.galvitor.fs.proto.Common.Server;
import com.galvitor.fs.proto.Common.SnapshotRestoreInfo;
import com.galvitor.fs.proto.Common.VolumeAces;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.PolicyServerProto;
import com.galvitor.fs.proto.PolicyServerProto.GetCompositePolicyIdRequest;
import com.galvitor.fs.proto.PolicyServerProto.GetCompositePolicyIdResponse;
import com.galvitor.fs.proto.PolicyServerProto.LookupSecurityPolicyRequest;
import com.galvitor.fs.proto.PolicyServerProto.LookupSecurityPolicyResponse;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.kvstore.KvTableScanner;
import com.galvitor.security.UnixUserGroupHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Beyond handles to shared singletons, the instance keeps state that lasts across calls: the purge
 * list, the balance list and the TED event switches.
 */
public class VolumeManager {
    public static final int MAX_VOLUME_ACES_SIZE = 2016;  // 2KB - 32 Bytes
    /**
     * Single shared instance, created lazily under the class lock in getInstance.
     */
    private static VolumeManager s_instance;
    /**
     * ACL checks, reads and updates in canPerformAction, getVolumeAcl and updateVolumeAcl all go
     * through this object; setAccessController can swap in another implementation at any time.
     */
    private VolumeAccessController accessController = new VolumeAclProcessor();
    private final CLDBConfiguration conf;
    private final VolumeAceTable volumeAceTable;
    private final Topology topology;
    private final ActiveContainersMap containersMap;
    private final Table tableStore;
    private final ServerCommandsQueue fsCmdsQueue;
    private final ActiveVolumeMap volumeMap;
    private final CLDBServer cldbServer;
    private final Containers containersProcessor;
    private final VolumeBalancer volumeBalancer;
    private VolumeCreateManager volumeCreateManager;
    private VolumeUpdateManager volumeUpdateManager;                               
    /**
     * Volume ids queued for purge; every access goes through the synchronized add, remove and get
     * methods, which guard it with this instance's monitor.
     */
    private List<Integer> purgeList;
    private Cluster cluster;
    private PermissionsManager permsManager;
    private ECTierManager ecTierManager;
    private ActivePolicyMap securityPolicyMap;

    private static final Logger LOG = LogManager.getLogger(VolumeManager.class);
    
    private FileFilterManager fileFilterManager;

    /**
     * Only gathers singleton handles and resets the TED switches; the EC tier manager and the
     * create and update managers are built later in init, after getInstance has stored this
     * object.
     */
    private VolumeManager() {
        conf = CLDBConfigurationHolder.getInstance();
        volumeAceTable = VolumeAceTable.getInstance();
        topology = Topology.getInstance();
        tableStore = Table.getInstance();
        containersMap = ActiveContainersMap.getInstance();
        fsCmdsQueue = FsCommandsQueue.getInstance();
        volumeMap = ActiveVolumeMap.getInstance();
        purgeList = new LinkedList<Integer>();
        cluster = Cluster.getInstance();
        cldbServer = CLDBServerHolder.getInstance();
        containersProcessor = Containers.getInstance();
        volumeBalancer = VolumeBalancer.getInstance();
        permsManager = PermissionsManager.getInstance();
        securityPolicyMap = ActivePolicyMap.getInstance();
        fileFilterManager = FileFilterManager.getInstance();
        initializeTedActions();
    }

    /**
     * One TED switch per event, indexed by id minus 1200: 0 means off, 1 means on until disabled,
     * and any other value (a one-shot enable stores -1) means on for a single check, after which
     * isTedEventEnabled resets it to 0. The two slots cover ids 1200 and 1201.
     */
    private int[] tedEvents;
    /**
     * Volume id that event 1200 is aimed at, or -1 when none; getTedEventSpecifiedVolumeId hands
     * it out once and resets it.
     */
    private int tedEventSpecifiedVolumeId;
    private void initializeTedActions() {
        tedEvents = new int[2];
        tedEventSpecifiedVolumeId = -1;
    }
    
    /**
     * Reads and clears in one step under the tedEvents monitor, so a second caller gets -1 rather
     * than the same id. Example: after enabling 1200 with value 42, the first call returns 42 and
     * the next returns -1.
     */
    public int getTedEventSpecifiedVolumeId() {
        int vid;
        synchronized (tedEvents) {
            vid = tedEventSpecifiedVolumeId;
            tedEventSpecifiedVolumeId = -1;
        }
        return vid;
    }
    
    /**
     * Reports whether a TED event should fire; always false when no TED server runs, and false for
     * ids whose slot index is past the two slots.
     */
    public boolean isTedEventEnabled(int id) {
        if (cldbServer.getTedServer() == null) {
            return false;
        }
        
        int idx = getVolumeCreateManagerEventId(id);
        if (idx >= tedEvents.length) return false;
        
        int val = tedEvents[idx];
        
        if (val == 0) {
            return false;
        }
        if (val == 1) {
            return true;
        }
        // Reached for any stored value other than 0 or 1, such as the -1 of a one-shot enable: the
        // switch is turned off, so this call is the only one that reports true.
        tedEvents[idx] = 0;
        return true;
    }

    /**
     * Stores 1 for a standing enable, except for event 1200, which is forced to one-shot (-1) and
     * records value as the volume id to fail.
     */
    public void enableTedEvent(int id, int value) {
        int idx = getVolumeCreateManagerEventId(id);
        if (idx >= tedEvents.length) return;
        tedEvents[idx] = 1;
        // event 1200 fails creation of one specified volume id, only once
        if (id == 1200) {
            tedEvents[idx] = -1;
            tedEventSpecifiedVolumeId  = value;
        }
        LOG.info("Enabling ted event {}", id);
    }

    /**
     * Like enableTedEvent but always one-shot; value is kept only for event 1200.
     */
    private void enableTedEventOnce(int id, int value) {
        int idx = getVolumeCreateManagerEventId(id);
        if (idx >= tedEvents.length) return;
        tedEvents[idx] = -1;
        if (id == 1200) {
            tedEventSpecifiedVolumeId  = value;
        }
        LOG.info("enableTedEventOnce: Enabling ted event {}", id);
    }

    private void disableTedEvent(int id) {
        int idx = getVolumeCreateManagerEventId(id);
        if (idx >= tedEvents.length) return;
        tedEvents[idx] = 0;
        LOG.info("Disabling ted event {}", id);
    }

    // volume creation ted events start at id 1200
    private int getVolumeCreateManagerEventId(int id) {
        // Maps an event id to its slot: 1200 gives 0 and 1201 gives 1; an id of 1202 or more gives
        // an index that every caller rejects by comparing with tedEvents.length.
        return id - 1200;
    }
    
    /**
     * Construction and init both run inside this synchronized method, and s_instance is assigned
     * before init, so a getInstance call made on the same thread while init builds the managers
     * returns this object instead of building a second one.
     */
    public static synchronized VolumeManager getInstance() {
        if (s_instance == null) {
            s_instance = new  VolumeManager();
            s_instance.init();
        }
        return s_instance;
    }

    private void init() {
        ecTierManager = ECTierManager.getInstance();
        volumeCreateManager = new VolumeCreateManager();
        volumeUpdateManager = new VolumeUpdateManager();
    }

    /**
     * Replaces the ACL controller; calls made after this use the new one.
     */
    public void setAccessController(VolumeAccessController accessController) {
        this.accessController = accessController;
    }

    /**
     * Same as the five-argument form with the cluster-wide full-control shortcut switched on.
     */
    boolean canPerformAction(VolumeProperties volProps, Security.CredentialsMsg creds,
                                    int actionMask, StringBuilder errorMsg) {
        return canPerformAction(volProps, creds, actionMask, errorMsg, true);
    }

    /**
     * A caller holding CLUSTER_FULL_CONTROL_MASK on the cluster passes every volume action without
     * consulting the volume ACL; passing false for checkClusterFullControl makes the volume ACL
     * decide alone.
     */
    boolean canPerformAction(VolumeProperties volProps, Security.CredentialsMsg creds,
                                    int actionMask, StringBuilder errorMsg, boolean checkClusterFullControl) {
        // Check cluster wide privilege to support 
        // Super operator concept( operator who can perform all the actions)
        if (checkClusterFullControl) {
            if (cluster.canPerformAction(creds,
                                             SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK)) {
      return true;
            }
        }
        return accessController.canPerformAction(volProps, creds, actionMask, errorMsg);
    }

    Security.AccessControlList getVolumeAcl(String volName, Security.CredentialsMsg creds,
                                            StringBuilder errorMsg) {
        // Callers may pass null; a local builder then collects the controller's error text so the
        // log line below still has something to print.
        if (errorMsg == null) {
            errorMsg = new StringBuilder();
        }
        Security.AccessControlList retval = accessController.getVolumeAcl(volName, creds, errorMsg);
        if (retval == null) {
            LOG.error("Unable to Get ACL for Volume {}: {}", volName, errorMsg.toString());
        }
        return retval;
    }

    SecurityModifyAclResponse updateVolumeAcl(Security.CredentialsMsg creds,
                                              SecurityModifyAclRequest req) {
        // The controller's response is returned unchanged; a non-zero status is only logged here.
        SecurityModifyAclResponse retval =
                        accessController.updateVolumeAcl(creds, req);
        if (retval.getStatus() != 0) {
            LOG.error("Unable to update ACL for Volume {}: {}", req.getName(),
                      retval.getErrorString());
        }
        return retval;
    }

    public Common.VolumeAces getVolumeDataAces(VolumeProperties volProps) {
        // Returns null when file ACE support is off; volumeLookup then sends no ACEs to the
        // client.
        if (!conf.fileAceSupportFeatureEnabled()) {
            return null;
        }
        return volumeAceTable.getVolumeAces(volProps.getVolumeId());
    }

    /**
     * Returns the snapshot restore status info of given volume if at least
     * one snapshot of this volume is being restored.
     * Returns null if vol props or snapshot restore info is null otherwise
     */
    public CLDBProto.SnapshotRestoreStatusInfo getSnapRestoreStatusInfo(VolumeProperties volProps) {
        // volProps is null or snapshot restore info is not set
        if (volProps == null || !volProps.hasSnapshotRestoreInfo()) {
            return null;
        }

        // Snapshot restore info is present but the volume during restore
        // should be present in the cache
        VolumeInfoInMemory volInfoInMem =
                volumeMap.getVolumeInfoInMemory(volProps.getVolumeId());

        // Without the in-memory entry there is no snapshot name or restore task to report, so null
        // is returned even though the props carry restore info.
        if (volInfoInMem == null) {
            return null;
        }

        // snapshot restore info is present and volume exists in the cache
        CLDBProto.SnapshotRestoreStatusInfo.Builder snapRestStatusInfo =
                CLDBProto.SnapshotRestoreStatusInfo.newBuilder();

        SnapshotRestoreInfo snapRestInfo = volProps.getSnapshotRestoreInfo();

        snapRestStatusInfo.setSnapshotId(snapRestInfo.getSnapshotId());
        snapRestStatusInfo.setInProgress(snapRestInfo.getInProgress());
        // The restore epoch is taken from the volume properties, not from the restore info block.
        snapRestStatusInfo.setSnapshotRestoreEpoch(volProps.getSnapshotRestoreEpoch());
        CLDBProto.SnapshotInfo snapInfo =
                volInfoInMem.getSnapshotInfo(snapRestInfo.getSnapshotId());

        // The name is filled only if the snapshot is still known to the cached volume; otherwise
        // the reply carries the id alone.
        if (snapInfo != null) {
            snapRestStatusInfo.setSnapshotName(snapInfo.getSnapshotName());
        }

        SnapshotRestoreVolumeTask srVolumeTask =
                volInfoInMem.getSnapshotRestoreVolumeTask();

        // A running restore task adds its own progress fields to the builder; with no task the
        // reply holds only the fields set above.
        if (srVolumeTask != null) {
            srVolumeTask.FillSnapshotRestoreStatusInfo(snapRestStatusInfo);
        }

        return snapRestStatusInfo.build();
    }

    /**
     * Validates a TED request and then applies it. Only ids 1200 and 1201 are accepted; any other
     * id gets status 22 and no switch changes.
     */
    public void handleTedAction(TedActionType cmd, int cmdId, String value, ErrorCodeAndDesc ret) {
        int intValue = -1;        
        switch (cmdId) {
        case 1200:
            try {
                // For 1200 the value must parse as an int and be a volume id that canUseVolumeId
                // accepts; a refusal leaves that call's status and reason in ret.
                intValue = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                ret.setValues(22, "Invalid volume id " + value);
                return;
            }
            if (!volumeCreateManager.canUseVolumeId(intValue, ret)) { 
                return; 
            }
        // Case 1200 falls through to here on success, so both ids reach the action switch, with
        // intValue set only for 1200 and -1 for 1201.
        case 1201:
            break;
        default:
            ret.setValues(22, "invalid command id " + cmdId);
            return;
        }
        
        switch (cmd) {
        case ENABLE:
            enableTedEvent(cmdId, intValue);
            break;
        case ENABLEONCE:
            enableTedEventOnce(cmdId, intValue);
            break;
        // Any action other than ENABLE or ENABLEONCE disables the event.
        default:
            disableTedEvent(cmdId);
        }
    }
    
    /**
     * Creates a volume and, for tiered mirrors and EC-tiered volumes, its backend volumes. The
     * front end is made first by volumeCreateManager; then the EC store if the tier is an EC tier,
     * then the cache volume if it is a tiered mirror. Tier relationships on all of them go into
     * one atomic table update, and only then is the front end added to the S3 cache. Any failure
     * after the front end exists deletes every volume made so far.
     */
    public VolumeCreateResponse volumeCreate(RpcCallContext c,
            VolumeCreateRequest req) throws Exception {
        VolumeProperties volProps = req.getVolProperties();
        if (volProps == null) {
            return VolumeCreateResponse.newBuilder()
                    .setErrMsg("Missing VolumeProperties in the request to create the volume")
                    .setStatus(22).build();
        }
        String volumeName = volProps.getVolumeName();
        VolumeCreateResponse resp = null;
        // Credentials come from the call context, using the request's creds when present; null
        // means the caller could not be identified and status 1 is returned.
        CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds()
                : null);
        if (creds == null) {
            return VolumeCreateResponse.newBuilder()
                    .setErrMsg("Volume Creation Failed: Missing Credentials in the Request")
                    .setStatus(1).build();
        }
        // Cache-only mode: the named volume must already exist (else status 2) and only its cache
        // volume is created; false is passed to createCacheVolume here, while the full path below
        // passes true.
        if (req.hasCreateOnlyCacheVolume() && req.getCreateOnlyCacheVolume()) {
            int volumeId = volumeMap.getVolumeIdFromName(volumeName);
            // check for Volume Existance
            if (volumeId == -1) {
                return VolumeCreateResponse.newBuilder().setStatus(2).build();
            }
            VolumeProperties mirrorVolProps = volumeMap.getVolumeProperties(volumeId);
            if (mirrorVolProps == null) {
                return VolumeCreateResponse.newBuilder().setStatus(2).build();
            } else {
                if (hasECTier(mirrorVolProps)) {
                    LOG.info("Request for create cache volume for ectiered volume : {}", volumeName);
                }
                return TierManager.getInstance().createCacheVolume(mirrorVolProps, creds, false);
            }
        }
        resp = volumeCreateManager.volumeCreate(c, req);
        // A failed front-end create leaves nothing to roll back, so its response is passed
        // straight through.
        if (resp.getStatus() != 0) {
            // if volume creation is failed, return
            return resp;
        }
        volProps = resp.getVolProperties();
        // Volumes that are neither tiered mirrors nor EC-tiered stop here: they go into the S3
        // cache and the create response is returned.
        if (!isTieredMirror(volProps) && !hasECTier(volProps)) {
            cldbServer.addVolumeToS3Cache(volProps);
            return resp;
        }

        LOG.info("Volume : {} is either ecTiered or tieredMirror volume."
                + " Will be creating corresponding backend volumes.", volProps.getVolumeId());

        // Copy of the front-end props that gathers the forward tier links; the
        // backend-create-in-progress flag is cleared here and on each backend copy, so once
        // written the volumes read as complete to wasTierVolumeCreationIncomplete.
        VolumeProperties.Builder newVolProps = VolumeProperties.newBuilder(volProps)
                .setBackendVolumeCreateInProg(false);
        VolumeCreateResponse cacheVolCreateResp = null;
        VolumeCreateResponse ecVolCreateResp = null;

        // volPropsList gathers the final props for the atomic write; volNames lists every volume
        // created so far, front end first, so a rollback deletes exactly those.
        List<VolumeProperties> volPropsList = new ArrayList<>();
        List<String> volNames = new ArrayList<>();

        // mirror volume is created at this point
        volNames.add(volProps.getVolumeName());
        if (hasECTier(volProps)) {
            TedServer tedSrv = cldbServer.getTedServer();
            // TED event 1408 simulates an EC-store failure: the front end is rolled back and
            // status 1 returned before any backend is made.
            if (tedSrv != null && tedSrv.eventEnabled(1408)) {
                LOG.info("TED enabled FAIL_ECSTORE_CREATION_FOR_EC_VOLUME");
                ecVolCreateResp = VolumeCreateResponse.newBuilder().setStatus(1).build();
                rollbackVolumeCreateProcess(volNames, creds);
                return ecVolCreateResp;
            }

            volProps = resp.getVolProperties();
            // The EC store is created from the EC volume props held inside the front end's tier
            // props.
            ecVolCreateResp = ecTierManager.createEcVolume(volProps, volProps.getTierProps().getEcVolProps(),
                    creds, true);
            if (ecVolCreateResp.getStatus() != 0) {
                rollbackVolumeCreateProcess(volNames, creds);
                return ecVolCreateResp;
            }
            VolumeProperties ecVolProps = ecVolCreateResp.getVolProperties();
            VolumeProperties.Builder newEcVolProps = VolumeProperties.newBuilder(ecVolProps)
                    .setBackendVolumeCreateInProg(false);
            // Links the pair: the front-end builder gets the EC store's id, the EC store builder
            // gets the front-end id and a backend type.
            populateTierRelationshiops(newVolProps, newEcVolProps);
            volPropsList.add(newEcVolProps.build());
            volNames.add(ecVolProps.getVolumeName());
        }

        // The cache volume is made after the EC store, so a failure here also rolls back the EC
        // store already listed in volNames.
        if (isTieredMirror(volProps)) {
            volProps = resp.getVolProperties();
            cacheVolCreateResp = TierManager.getInstance().createCacheVolume(volProps, creds, true);
            if (cacheVolCreateResp.getStatus() != 0) {
                rollbackVolumeCreateProcess(volNames, creds);
                return cacheVolCreateResp;
            }
            VolumeProperties cacheVolProps = cacheVolCreateResp.getVolProperties();
            VolumeProperties.Builder newCacheVolProps = VolumeProperties.newBuilder(cacheVolProps)
                    .setBackendVolumeCreateInProg(false);
            populateTierRelationshiops(newVolProps, newCacheVolProps);
            volPropsList.add(newCacheVolProps.build());
            volNames.add(cacheVolProps.getVolumeName());
        }

        if (cacheVolCreateResp == null && ecVolCreateResp == null) {
            // no cache or ec backend volume creation did not happen, this is not a tiered mirror or ecTiered volume.
            return resp;
        }

        // EC properties are stripped from the front-end builder before the table write and passed
        // to populateEcPropsToFrontEndVol only after the write succeeds.
        if (hasECTier(newVolProps.build())) {
            ecTierManager.clearEcProperties(newVolProps);
        }

        // add new volProps to the list which are being used in DB update
        volPropsList.add(newVolProps.build());
        // Backend props come first in the list and the front end last; all are written in one
        // atomic table call, and the in-memory map changes only if that call returns 0. A failed
        // write rolls back every created volume.
        int status = updateNewVolProps(volPropsList);
        if (status != 0) {
            rollbackVolumeCreateProcess(volNames, creds);
            return VolumeCreateResponse.newBuilder()
                    .setErrMsg("Volume Creation Failed. Could not update KVStore.")
                    .setStatus(status).build();
        }

        if (hasECTier(newVolProps.build())) {
            ecTierManager.populateEcPropsToFrontEndVol(newVolProps.build());
        }

        // new volum has been addedd in DB. update in cache now.
        cldbServer.addVolumeToS3Cache(newVolProps.build());
        // The tier gateway handler is told about the new front end last, after table and caches
        // are updated; the method returns the response from the first create step.
        TierGatewayHandler.getInstance().onNewActiveVolume(volProps.getVolumeId());
        return resp;
    }

    /**
     * Fills both sides of a tier link. Whether the backend is a cache or an EC store is read from
     * the backend props as built so far: if they already carry backend type CACHE the pair is
     * linked as cache, otherwise as EC_STORE. Example: front end 300 with cache 301 gets
     * backendCacheVolumeId 301, and 301 gets frontendVolumeId 300 with type CACHE.
     */
    public void populateTierRelationshiops(VolumeProperties.Builder newVolProps, VolumeProperties.Builder newBackendVolProps) {
        VolumeProperties volProps = newVolProps.build();
        VolumeProperties backendVolProps = newBackendVolProps.build();
        TierRelationships.Builder forwardTierRel = null;
        // Starts from the front end's existing relationships, so a link set earlier, such as the
        // EC store id when the cache is linked afterwards, is kept.
        if (volProps.hasTierRelationships()) {
            forwardTierRel = TierRelationships.newBuilder(volProps.getTierRelationships());
        } else {
            forwardTierRel = TierRelationships.newBuilder(volProps.getTierRelationships());
        }
        populateForwardTierRel(forwardTierRel , volProps, backendVolProps);
        newVolProps.setTierRelationships(forwardTierRel.build());

        TierRelationships backendTierRel = populateBackwardTierRel(volProps, isCacheVolume(backendVolProps) ?
                TierRelationships.BackendVolumeType.CACHE : TierRelationships.BackendVolumeType.EC_STORE);
        // The backend's relationships are replaced outright, not merged with what the backend
        // create returned.
        newBackendVolProps.setTierRelationships(backendTierRel);
        LOG.info("Populated backward tierRelationships for volId:{}, FrontendVolumeId:{}, BackendVolumeType:{}",
                backendVolProps.getVolumeId(), newBackendVolProps.getTierRelationships().getFrontendVolumeId(),
                newBackendVolProps.getTierRelationships().getBackendVolumeType());
    }

    /**
     * Sets only the id that matches the backend's type and leaves the other backend id on the
     * builder untouched.
     */
    public void populateForwardTierRel(TierRelationships.Builder forwardTierRel, VolumeProperties volProps, VolumeProperties backendVolProps) {
        if (isCacheVolume(backendVolProps)) {
            forwardTierRel.setBackendCacheVolumeId(backendVolProps.getVolumeId());
            LOG.info("Populated forward tierRelationships for mirror volId:{}, BackendCacheVolumeId:{}",
                    volProps.getVolumeId(), forwardTierRel.getBackendCacheVolumeId());
        } else {
            forwardTierRel.setBackendEcVolumeId(backendVolProps.getVolumeId());
            LOG.info("Populated forward tierRelationships for ec enabled volId:{}, BackendEcVolumeId:{}",
                    volProps.getVolumeId(), forwardTierRel.getBackendEcVolumeId());
        }
    }

    /**
     * Builds a fresh relationship holding only the front-end id and the backend type.
     */
    public TierRelationships populateBackwardTierRel(VolumeProperties volProps, TierRelationships.BackendVolumeType backendVolumeType) {
        TierRelationships.Builder backendTierRel = TierRelationships.newBuilder()
                .setFrontendVolumeId(volProps.getVolumeId())
                .setBackendVolumeType(backendVolumeType);
        return backendTierRel.build();
    }

    /**
     * Writes all props in one atomic table call and copies them into the in-memory map only on
     * success. An empty list returns 1 without touching the table; null entries are skipped in the
     * map update.
     */
    private int updateNewVolProps(List<VolumeProperties> volPropsList) {
        int status;
        if (volPropsList.size() <= 0) {
            LOG.error("updateNewVolProps : can not process with empty list, returning error.");
            return 1;
        }

        status = tableStore.updateVolPropsAtomically(volPropsList);
        if (status == 0) {
            for (VolumeProperties volProps : volPropsList) {
                if (volProps == null)
                    continue;
                volumeMap.updateVolume(volProps);
            }
        }

        return status;
    }

    /**
     * Deletes every volume in volNames with force set. The null call context means
     * removeVolumeInternal fills no audit record. A failed delete is logged and the loop moves on,
     * so one stuck volume does not stop the rest; nothing is returned to the caller.
     */
    private void rollbackVolumeCreateProcess(List<String> volNames, CredentialsMsg creds)  throws Exception {
        VolumeRemoveResponse volRemoveResp = null;
        for (String volName : volNames) {
            LOG.info("rollbackVolumeCreateProcess triggering delete of volume : {}", volName);
            VolumeRemoveRequest volRemoveRequest =
                    VolumeRemoveRequest.newBuilder().setVolumeName(volName)
                            .setCreds(creds)
                            .setForceRemove(true)
                            .build();
            volRemoveResp = removeVolume(null, volRemoveRequest);
            if (volRemoveResp.hasStatus() && volRemoveResp.getStatus() != 0) {
                LOG.error("rollbackVolumeCreateProcess error in delete for volume : {}, error : {}",
                        volName, volRemoveResp.getStatus());
            }
        }
    }

    // Cache volume name includes both the mirror volume name and its id.
    public String getCacheVolumeNameByVolProps(VolumeProperties volProps) {
        LOG.info("To generate cache volume name volume id : {}", volProps.getVolumeId());
        // The name is a fixed prefix, then the mirror name, a dot and the volume id; a mirror
        // named logs with id 257 gives the prefix followed by logs.257, so two mirrors never share
        // a cache name.
        return "mapr.internal.cv." + volProps.getVolumeName() + "." + volProps.getVolumeId();
    }

    /**
     * Follows the front end's backendEcVolumeId into the in-memory map; null when there is no link
     * or the EC store is not in the map.
     */
    public VolumeProperties getECStoreVolProps(VolumeProperties tieredVolumeProps) {
        VolumeInfoInMemory ecVolumeInfo;
        int ecVolId;

        if (tieredVolumeProps == null || !tieredVolumeProps.hasTierRelationships())
            return null;

        if (tieredVolumeProps.getTierRelationships().hasBackendEcVolumeId()) {
            ecVolId = tieredVolumeProps.getTierRelationships().getBackendEcVolumeId();
            ecVolumeInfo = volumeMap.getVolumeInfoInMemory(ecVolId);
            if (ecVolumeInfo == null)
                return null; // EC store volume does not exist
            return ecVolumeInfo.getVolumeProperties();
        }

        return null;
    }

    public VolumeProperties getCacheVolProps(VolumeProperties tieredVolumeProps) {
        return getCacheVolProps(tieredVolumeProps, false);
    }

    /**
     * inactiveTieredToo is handed to the map lookup; the one-argument form passes false.
     */
    public VolumeProperties getCacheVolProps(VolumeProperties tieredVolumeProps, boolean inactiveTieredToo) {
        VolumeInfoInMemory inmemVolInfo;
        int cacheVolId;

        if (tieredVolumeProps == null || !tieredVolumeProps.hasTierRelationships()) {
            return null;
        }

        if (tieredVolumeProps.getTierRelationships().hasBackendCacheVolumeId()) {
            cacheVolId = tieredVolumeProps.getTierRelationships().getBackendCacheVolumeId();
            inmemVolInfo = volumeMap.getVolumeInfoInMemory(cacheVolId, inactiveTieredToo);
            if (inmemVolInfo == null) {
                // Cache volume does not exist
                return null;
            }
            return inmemVolInfo.getVolumeProperties();
        }
        return null;
    }

    /**
     * Returns null when the volume has no tier relationships; otherwise a list, possibly empty,
     * with the cache volume first and the EC store second. removeVolumeFromTableStore passes it to
     * the table delete.
     */
    public List<VolumeProperties> getBackendVolsPropsList(VolumeProperties tieredVolumeProps) {

        List<VolumeProperties> backendVolsPropsList = null;
        VolumeProperties cacheVolProps = null;
        VolumeProperties ecVolProps = null;

        if (tieredVolumeProps == null || !tieredVolumeProps.hasTierRelationships()) {
            return null;
        }

        backendVolsPropsList = new ArrayList<VolumeProperties>();

        cacheVolProps = getCacheVolProps(tieredVolumeProps);
        if (cacheVolProps != null) {
            backendVolsPropsList.add(cacheVolProps);
        }

        ecVolProps = getECStoreVolProps(tieredVolumeProps);
        if (ecVolProps != null) {
            backendVolsPropsList.add(ecVolProps);
        }
        return backendVolsPropsList;
    }
    
    public String getEcVolumeNameFromVolProps(VolumeProperties volProps) {
        LOG.info("To generate ecStore volume name, volume id : {}", volProps.getVolumeId());
        return "mapr.internal.ec." + volProps.getVolumeName() + "." + volProps.getVolumeId();
    }

    public boolean isMirrorVolume(VolumeProperties volProps) {
        return volProps.getIsMirrorVol();
    }

    public boolean isBackendVolume(VolumeProperties volProps) {
        return isCacheVolume(volProps) || isECStore(volProps)? true: false;
    }

    /**
     * A volume counts as a cache volume only if its relationships carry backend type CACHE; links
     * written by populateForwardTierRel set ids only, not a type.
     */
    public boolean isCacheVolume(VolumeProperties volProps) {
        if(volProps != null && volProps.hasTierRelationships() &&
           volProps.getTierRelationships().hasBackendVolumeType()) {
            return volProps.getTierRelationships().getBackendVolumeType()
                    == CLDBProto.TierRelationships.BackendVolumeType.CACHE;
        }
        return false;
    }

    public boolean isECStore(VolumeProperties volProps) {
        if(volProps != null && volProps.hasTierRelationships() &&
                volProps.getTierRelationships().hasBackendVolumeType()) {
            return volProps.getTierRelationships().getBackendVolumeType()
                    == CLDBProto.TierRelationships.BackendVolumeType.EC_STORE;
        }
        return false;
    }

    /**
     * True only when the volume has a tier id and TierManager knows that tier with type EC_TIER; a
     * tier that has been deleted yields false.
     */
    public boolean hasECTier(VolumeProperties volProps) {
        if (!hasTier(volProps)) {
            return false;
        }
        VolumeTieringProperties volTierProps = volProps.getTierProps();
        if (volTierProps.hasTierId()) {
            int tierId = volTierProps.getTierId();
            TierProperties tierProps = TierManager.getInstance().tierLookup(tierId);
            // check if this is an ec-tier, by checking type
            if (tierProps != null &&
                tierProps.hasTierType() &&
                tierProps.getTierType() == TierType.EC_TIER) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the volume has tier props but TierManager no longer finds its tier id.
     */
    public boolean isTierDeleted(VolumeProperties volProps) {
        if (!hasTier(volProps)) {
            return false;
        }
        return (TierManager.getInstance().tierLookup(volProps.getTierProps().getTierId()) == null) ? true: false;
    }

    /**
     * Same test as hasECTier but for tier type COLD_TIER.
     */
    public boolean hasS3Tier(VolumeProperties volProps) {
        if (!hasTier(volProps)) {
            return false;
        }
        VolumeTieringProperties volTierProps = volProps.getTierProps();

        if (volTierProps.hasTierId()) {
            int tierId = volTierProps.getTierId();
            TierProperties tierProps = TierManager.getInstance().tierLookup(tierId);
            // check if this is an S3 tier, by checking type
            if (tierProps != null &&
                tierProps.hasTierType() &&
                tierProps.getTierType() == TierType.COLD_TIER) {
                return true;
            }
        }
        return false;
    }

    public boolean isS3TieredMirror(VolumeProperties volProps) {
        return isMirrorVolume(volProps) && hasS3Tier(volProps);
    }

    public boolean isECTieredMirror(VolumeProperties volProps) {
        return isMirrorVolume(volProps) && hasECTier(volProps);
    }

    public boolean isTieredMirror(VolumeProperties volProps) {
        return isMirrorVolume(volProps) && hasTier(volProps);
    }

    /**
     * Every tier predicate here builds on this: tier props present, whatever the tier type.
     */
    public boolean hasTier(VolumeProperties volProps) {
        return volProps.hasTierProps();
    }

    // return if is front end volume with EC tier.
    public boolean isEcFrontendVolume(int volId) {
        // Unlike hasECTier this does not ask TierManager; it only checks that the cached props
        // carry a tier id and EC volume props. An id not in the map gives false.
        VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volId);
        if (vm == null) {
            return false;
        }
        VolumeProperties volProps = vm.getVolumeProperties();
        if (volProps != null &&
                volProps.hasTierProps() &&
                volProps.getTierProps().hasTierId() &&
                volProps.getTierProps().hasEcVolProps()) {
            return true;
        }
        return false;
    }

    public VolumeUpdateResponse volumeUpdate(RpcCallContext c, VolumeUpdateRequest req) throws Exception {
        return volumeUpdateManager.volumeUpdate(c, req);
    }

    /**
     * Each call returns a new list holding the getattr audit op and the two tier offload and
     * recall events.
     */
    public List<FSAuditOperations> getDefaultDisabledFsAuditOps() {
        List<FSAuditOperations> defaultDisabledOps = new ArrayList<FSAuditOperations>();
        defaultDisabledOps.add(FSAuditOperations.AuditGetattr);
        defaultDisabledOps.add(FSAuditOperations.AuditFileTierOffloadEvent);
        defaultDisabledOps.add(FSAuditOperations.AuditFileTierRecallEvent);
        return defaultDisabledOps;
    }
    
    /**
     * The disabled-ops field is a bitmask with bit n set when the op whose enum number is n is
     * disabled. AuditAll anywhere in the list sets bits 0 to 62 via Long.MAX_VALUE; otherwise the
     * listed bits are ORed into the current mask. Example: ops numbered 1 and 4 on a mask of 0
     * give 0x12.
     */
    void disableFsAuditOperations(VolumeProperties.Builder newVolProps, List<FSAuditOperations> fsAuditDisableOperations) {

        if (fsAuditDisableOperations.contains(FSAuditOperations.AuditAll)) {
            newVolProps.setFsAuditDisabledOperations(Long.MAX_VALUE);
        } else {
            long disabledOps = newVolProps.getFsAuditDisabledOperations();
            for (int i = 0; i < fsAuditDisableOperations.size(); i++) {
                // The shift uses a long 1 so enum numbers of 32 or more reach the upper bits; an
                // int 1 shifted by 40 would wrap to bit 8.
                long one = 1L;
                disabledOps |= (one<<fsAuditDisableOperations.get(i).getNumber());
            }
            newVolProps.setFsAuditDisabledOperations(disabledOps);
        }
    }

    /**
     * Inverse of disableFsAuditOperations: AuditAll clears the whole mask; otherwise each listed
     * op's bit is cleared. Example: mask 0x12 with op 4 enabled becomes 0x2.
     */
    void enableFsAuditOperations(VolumeProperties.Builder newVolProps, List<FSAuditOperations> fsAuditEnableOperations) {

        if (fsAuditEnableOperations.contains(FSAuditOperations.AuditAll)) {
            newVolProps.setFsAuditDisabledOperations(0x0);
        } else {
            long disabledOps = newVolProps.getFsAuditDisabledOperations();
            for (int i = 0; i < fsAuditEnableOperations.size(); i++) {
                long one = 1L;
                disabledOps &= ~(one<<fsAuditEnableOperations.get(i).getNumber());
            } 
            newVolProps.setFsAuditDisabledOperations(disabledOps);
        }
    }
    
    /**
     * The read and the write entries carry the same expression bytes, built from the one-letter
     * UTF-8 string.
     */
    Common.VolumeAces getDefaultFileAces() {
        ByteString defaultFilePerm = ByteString.copyFromUtf8("p");
        return Common.VolumeAces.newBuilder()
                .addAces(Common.VolumeAceEntry.newBuilder().setAccessType(Common.VolumeActions.VOLUME_READ)
                        .setExpr(defaultFilePerm))
                .addAces(Common.VolumeAceEntry.newBuilder().setAccessType(Common.VolumeActions.VOLUME_WRITE)
                        .setExpr(defaultFilePerm))
                .build();
    }

    /**
     *  Verifies that used size for volume doesn't exceed volume quota.
     *  If used > quota sets quota exceeded alarm, returns EDQUOT (122).
     *  Otherwise resets quota exceeded alarm.
     * @param volInfo Volume info object associated with volume
     * @return 0 on success.
     */
    int checkVolumeQuota(VolumeInfoInMemory volInfo) {
        VolumeProperties volProps = volInfo.getVolumeProperties();
        // A quota of 0 means no hard limit. Example: quota 1000 MB with 1200 MB used raises the
        // alarm and returns 122, and the advisory check below is skipped, so that alarm keeps
        // whatever state it had.
        if (volProps.getVolumeQuotaSizeMB() > 0 && volInfo.getUsed() > volProps.getVolumeQuotaSizeMB()) {
            VolumeAlarms alarmObj = volInfo.getAlarmHandle();
            // The alarm is raised only on the transition from cleared, so repeated checks do not
            // raise it again.
            if (!alarmObj.getAlarmState(AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED)) {
                String alarmDesc = new String("Volume usage exceeded quota. Used: "
                                              + Util.readableSizeMB(volInfo.getUsed())
                                              + " Quota : "
                                              + Util.readableSizeMB(volProps.getVolumeQuotaSizeMB()));
                alarmObj.raiseAlarm(AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED, alarmDesc);
            }
            return 122;
        } else {
            VolumeAlarms alarmObj = volInfo.getAlarmHandle();
            alarmObj.clearAlarm(AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED);
        }
        // Clear alarm if advisory quota is not set, or set to zero. 
        if (volProps.getVolumeQuotaAdvisorySizeMB() > 0) {
            // Example: advisory 800 MB, quota 1000 MB, 900 MB used: the hard alarm is cleared
            // above, the advisory alarm is raised here, and the method returns 0.
            if (volInfo.getUsed() > volProps.getVolumeQuotaAdvisorySizeMB()) {
                VolumeAlarms alarmObj = volInfo.getAlarmHandle();
                if (!alarmObj.getAlarmState(AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED)) {
                    String alarmDesc = new String("Volume usage exceeded advisory quota. Used: "
                                                  + Util.readableSizeMB(volInfo.getUsed())
                                                  + " Advisory Quota : "
                                                  + Util.readableSizeMB(volProps.getVolumeQuotaAdvisorySizeMB()));
                    alarmObj.raiseAlarm(AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED, alarmDesc);
                }
            } else {
                VolumeAlarms alarmObj = volInfo.getAlarmHandle();
                alarmObj.clearAlarm(AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED);
            }
        } else {
            VolumeAlarms alarmObj = volInfo.getAlarmHandle();
            alarmObj.clearAlarm(AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED);
        }
        return 0;
    }

    /**
     * For a local volume with one replica only the nodes holding its containers matter, so its
     * containers are scanned and the getPliId values of each master and of every server in the
     * AServers, IServers and UServers lists are collected. For any other volume every file server
     * in the topology is returned. The set drops duplicates; the list order is not defined.
     */
    List<Long> getFileServersForVolume(VolumeInfoInMemory vInfo) throws Exception {
        FSVolumeProperties fsVolProps = vInfo.getFSVolumeProperties();
        VolumeProperties volProps = vInfo.getVolumeProperties();

        HashSet<Long> fsIds = new HashSet<>();

        if (volProps.getLocalVolume() &&
                volProps.getReplicationPolicy().getNumReplicas() == 1) {
            // if local volume with num replication one, scan all cids of volume
            // and get file servers
            List<Integer> containerIds = VolumeCidScanner.getInstance().getContainersList(fsVolProps.getVolumeId());
            for (int containerId : containerIds) {
                ContainerInfo cInfo = containersMap.containerLookup(containerId);
                // Containers missing from the map or without a master are skipped whole, so their
                // other servers are not counted either.
                if (cInfo == null || !cInfo.hasMServer()) {
                    continue;
                }
                FileServer fs = topology.getFileServerFromId(
                        cInfo.getMServer().getServerId());
                if (fs != null) {
                    fsIds.add(fs.getPliId());
                }
                for (Server server : cInfo.getAServersList()) {
                    FileServer f = topology.getFileServerFromId(server.getServerId());
                    if (f != null) {
                        fsIds.add(f.getPliId());
                    }
                }
                for (Server server : cInfo.getIServersList()) {
                    FileServer f = topology.getFileServerFromId(server.getServerId());
                    if (f != null) {
                        fsIds.add(f.getPliId());
                    }
                }
                for (Server server : cInfo.getUServersList()) {
                    FileServer f = topology.getFileServerFromId(server.getServerId());
                    if (f != null) {
                        fsIds.add(f.getPliId());
                    }
                }
            }
        } else {
            List<FileServer> fileServers =
                    topology.getFileServers();
            for (FileServer f : fileServers) {
                fsIds.add(f.getPliId());
            }
        }
        return new ArrayList<>(fsIds);
    }

    /**
     * Queues a properties update, not a delete, to the servers chosen by getFileServersForVolume.
     */
    public boolean queueVolumePropertiesMessage(VolumeInfoInMemory vInfo) throws Exception {
        return queueVolumePropertiesMessage(vInfo, false);
    }

    boolean queueVolumePropertiesMessage(VolumeInfoInMemory vInfo, boolean isDelete) throws Exception {
        return queueVolumePropertiesMessage(vInfo, isDelete, getFileServersForVolume(vInfo));
    }

    boolean queueVolumePropertiesMessage(VolumeInfoInMemory vInfo, List<Long> fsIds) {
        return queueVolumePropertiesMessage(vInfo, false, fsIds);
    }

    /**
     * Only file servers that are known to the topology and are the primary instance get work. For
     * a delete the volume's current command is serialized now and queued with the volume id;
     * otherwise active-volume work is queued. The return value is always true.
     */
    boolean queueVolumePropertiesMessage(VolumeInfoInMemory vInfo, boolean isDelete, List<Long> fsIds) {

        // go through the list of file servers and queue VOLUME_PROPERTIES command
        for (Long fsId : fsIds) {
            FileServer fs = topology.getFileServerFromId(fsId);
            if (fs != null && fs.isPrimaryInstance()) {
                if (!isDelete) {
                    fsCmdsQueue.addActiveVolumeWork(fs, vInfo);
                } else {
                    byte[] serProps = ((FileServerCommand) vInfo.getVolumePropertiesCmd()).toByteArray();
                    fsCmdsQueue.queueDeletedVolumeProps(fsId, vInfo.getVolumeId(), serProps);
                }
            }
        }
        return true;
    }

    /**
     * Broadcasts a trimmed properties command for EC-store volumes to every gateway that
     * ECTierManager knows; other volumes and null input are ignored. A gateway whose queueing
     * throws is logged and the loop goes on to the next.
     */
    public void queueVolumePropertiesToGateway(VolumeInfoInMemory volInfo) {
        if (volInfo == null) {
            return;
        }
        VolumeProperties volProps = volInfo.getVolumeProperties();
        if (!isECStore(volProps)) {
            return;
        }
        int volumeId = volProps.getVolumeId();
        FileServerCommand volPropsCommand = CLDBProto.FileServerCommand
                .newBuilder()
                .setWork(CLDBProto.FileServerCommand.FileServerWork.VOLUME_PROPERTIES)
                .setVolProps(prepareVolPropsForGateway(volProps))
                .build();
        for (Long gatewayId : ECTierManager.getInstance().getAllGatewaysById()) {
            try {
                if (GatewayWorkAllocator.getInstance().addFileServerWorkUnit(gatewayId, volPropsCommand)) {
                    LOG.error("Unable to queue {}command for volumeId : {} to gateway: {}",
                            FileServerCommand.FileServerWork.VOLUME_PROPERTIES.name(), volumeId, gatewayId);
                }
            } catch (Exception e) {
                LOG.error("Unable to queue {} command for volumeId : {} to gateway: {}",
                        FileServerCommand.FileServerWork.VOLUME_PROPERTIES.name(), volumeId, gatewayId, e);
            }
        }
    }

    /**
     * Gateways get only the volume id and, when set, the skip-wire-security flag, not the full
     * properties.
     */
    public FSVolumeProperties prepareVolPropsForGateway(VolumeProperties volProps) {
        Common.FSVolumeProperties.Builder fsVolProps = FSVolumeProperties.newBuilder()
                .setVolumeId(volProps.getVolumeId());
        if (volProps.hasSkipWireSecurityForTierInternalOps()) {
            fsVolProps.setSkipWireSecurityForTierInternalOps(volProps.getSkipWireSecurityForTierInternalOps());
        }
        return fsVolProps.build();
    }

    public synchronized void addToPurgeList(Integer snapshotId) {
        purgeList.add(snapshotId);
    }

    /**
     * The argument is an Integer, so List.remove(Object) is chosen and the first entry equal to
     * that id is removed, not the entry at that index.
     */
    public synchronized void removeFromPurgeList(Integer snapshotId) {
        purgeList.remove(snapshotId);
    }

    /**
     * Returns a copy, so callers can iterate while other threads add or remove ids.
     */
    public synchronized List<Integer> getPurgeList() {
        return new ArrayList<Integer>(purgeList);
    }

    /**
     * In SLAVE_READ_ONLY mode the in-memory map is bypassed and the id is read from the table
     * store; the three lookups below use the same split.
     */
    public int getVolumeIdFromName(String volumeName) {
        if (conf.getMode() == CLDBMode.SLAVE_READ_ONLY) {
            return tableStore.volumeIdFromName(volumeName);
        } else {
            return volumeMap.getVolumeIdFromName(volumeName);
        }
    }

    public int getVolumeIdFromPath(String mountDir) {
        if (conf.getMode() == CLDBMode.SLAVE_READ_ONLY) {
            return tableStore.volumeIdFromPath(mountDir);
        } else {
            return volumeMap.getVolumeIdFromPath(mountDir);
        }
    }

    public VolumeProperties getVolumePropertiesFromName(String volName) {
        if (conf.getMode() == CLDBMode.SLAVE_READ_ONLY) {
            return tableStore.volumePropertiesLookup(volName);
        } else {
            return volumeMap.getVolumePropertiesFromName(volName);
        }
    }

    public VolumeProperties getVolumeProperties(int volumeId) {
        if (conf.getMode() == CLDBMode.SLAVE_READ_ONLY) {
            return tableStore.volumePropertiesLookup(volumeId);
        } else {
            return volumeMap.getVolumeProperties(volumeId);
        }
    }

    /**
     * Collects the mirror and promoted volumes of the given source volume,
     * skipping volumes restored from a dump and volumes not yet pushed.
     */
    public void getVolumeMirrorPropertiesFromName(
            String volName, String srcClusterName,
            List<VolumeProperties> mirrorVolumes,
            List<VolumeProperties> promotedVolumes) {
        // The source lookup uses the same mode split; results are appended to the caller's lists,
        // which are not cleared first.
        List<Integer> mirrorVolIds = new ArrayList<Integer>();

        if (conf.getMode() == CLDBMode.SLAVE_READ_ONLY) {
            mirrorVolIds = tableStore.volumeMirrorIdsForRwVolume(volName, srcClusterName);
        } else {
            mirrorVolIds = volumeMap.volumeMirrorIdsForRwVolume(volName, srcClusterName);
        }

        if (mirrorVolIds == null || mirrorVolIds.size() == 0) {
            LOG.debug("Could not find mirror volumes srcVolume : {} srcCluster : {}",
                    volName, srcClusterName);
            return;
        }

        for (Integer mirrorVolId : mirrorVolIds) {
            VolumeProperties vol = getVolumeProperties(mirrorVolId);
            if (vol == null) {
                LOG.warn("[mirror volume not found] mirror volumd id : {}", mirrorVolId);
                continue;
            }

            // if volume is restored from dump file then dont return via API.
            if (vol.getMirrorInfo().getSrcVolumeId() == 0) {
                LOG.debug("[dump restored volume] Not returning volume {}", vol.getVolumeName());
                continue;
            }

            // if mirror id is xero, volume is not yet pushed.
            // Also if mirrorid is one, this is empty mirror volume
            if (vol.getMirrorInfo().getMirrorId() <= 1) {
                LOG.debug("Not returning volume {} as its not yet pushed", vol.getVolumeName());
                continue;
            }

            // Volumes that pass the filters are split by their mirror flag: those still flagged as
            // mirrors go to mirrorVolumes, the rest to promotedVolumes.
            if (vol.getIsMirrorVol()) {
                mirrorVolumes.add(vol);
            } else {
                promotedVolumes.add(vol);
            }
        }
    }

    /*
     * Admin client API, to return containers of a volume, including volume SP.
     */
    public CLDBProto.VolumeContainersMapResponse volumeContainersMap(
                                                                     CLDBProto.VolumeContainersMapRequest req) {
        // Returns one page of the volume's containers. The volume is found by name, then path,
        // then id, then name container, in that order of precedence; with none given the reply is
        // 22. Paging starts at startContainerId and returns up to numContainers entries, 70 when
        // the count is missing or not positive.
        CLDBProto.VolumeContainersMapResponse.Builder resp = CLDBProto.VolumeContainersMapResponse.newBuilder()
                        .setCreds(cldbServer.getCldbCreds());
        // IP type defaults to INTERNAL_ONLY and decides which address class
        // containerLookupWithIPClassLocation fills in.
        Common.IPType ipType = req.hasIpType() ? req.getIpType() : IPType.INTERNAL_ONLY;
        int volumeId = -1;

        if (req.hasVolumeName() || req.hasVolumePath()) {
            if (req.hasVolumeName()) {
                volumeId = volumeMap.getVolumeIdFromName(req.getVolumeName());
            } else if (req.hasVolumePath()) {
                volumeId = volumeMap.getVolumeIdFromPath(req.getVolumePath());
            }
            if (volumeId == -1) {
                return resp.setStatus(2).build();
            }
        } else if (req.hasVolumeId()) {
            // A raw id is not checked here; an unknown id fails at the in-memory lookup below with
            // status 2.
            volumeId = req.getVolumeId();
        } else if (req.hasNameContainer()) {
            ContainerInfo nci = containersMap.containerLookup(req.getNameContainer());
            if (nci == null) {
                return resp.setStatus(2).build();
            }
            volumeId = nci.getVolumeId();
        } else {
            LOG.debug("VolumeContainersMap: Invalid arguments");
            return resp.setStatus(22).build();
        }

        // The KV store volume is answered with its one known container, without a scan or paging.
        if (req.hasVolumeName() && req.getVolumeName().equals(conf.getKvStoreVolumeNameNew())) {
            ContainerInfo cInfo = containersMap.containerLookup(conf.getKvStoreCID());
            if (cInfo == null) {
                return resp.setStatus(2).build();
            }
            resp.addContainers(cInfo);
            return resp.setStatus(0).build();
        }

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return resp.setStatus(2).build();
        }

        VolumeProperties volProps = volInfo.getVolumeProperties();

        KvTableScanner volumeContainersMapScanner =
                VolumeCidScanner.getInstance().getAllCntrTypeCidScanner(volumeId, req.getStartContainerId(), true);

        boolean needMastGwInfo = req.hasNeedMastGwInfo() && req.getNeedMastGwInfo();
        if (needMastGwInfo) {
            resp.setHasMastGwInfo(true);
        }

        int num = 0;
        int numContainers = 70;
        if (req.hasNumContainers() && req.getNumContainers() > 0) {
            numContainers = req.getNumContainers();
        }

        resp.setHasMoreContainers(false);
        // Computed once per page from the cluster UUID and the volume props, and used for every
        // container that lacks a creator UUID.
        GuidMsg uniqueVolUuid = Util.getUniqueVolumeUuid(cluster.getUuid(), volProps);
        while (true) {
            Fileserver.KvMsg msg = volumeContainersMapScanner.next();
            if (msg == null)
                break; //Reading all the map entries ..

            num++;
            long volumeContainer = msg.getKey().getLongKey();
            int containerId = Util.getLowerIntFromLong(volumeContainer);
            ContainerInfo cInfo = containersMap.containerLookup(containerId);
            // A container listed for the volume but missing from the map fails the whole page with
            // status 2; the scanner is closed first.
            if (cInfo == null) {
                LOG.debug("[VolumeContainersMap] Cid : {} not found", containerId);
                volumeContainersMapScanner.close();
                return resp.setStatus(2).build();
            }

            cInfo = containersMap.populateContainerSize(cInfo);
            // A container with no creator UUID gets its own id as creator id and the volume's
            // unique UUID, if either the container or the volume is flagged to use the actual
            // creator id; otherwise it is left as is.
            if (!cInfo.hasCreatorVolumeUuid()) {
                if (cInfo.getUseActualCreatorId()) {
                    ContainerInfo.Builder tmp = ContainerInfo.newBuilder(cInfo);
                    tmp.setCreatorContainerId(cInfo.getContainerId());
                    tmp.setCreatorVolumeUuid(uniqueVolUuid);
                    cInfo = tmp.build();
                } else if (volProps.getUseActualCreatorId()) {
                    ContainerInfo.Builder tmp = ContainerInfo.newBuilder(cInfo);
                    tmp.setCreatorContainerId(cInfo.getContainerId());
                    tmp.setCreatorVolumeUuid(uniqueVolUuid);
                    cInfo = tmp.build();
                }
            }
            cInfo = containersProcessor.containerLookupWithIPClassLocation(cInfo, ipType);

            // Master gateway info is added to each container only when the request asks for it.
            if (needMastGwInfo) {
                cInfo = cldbServer.addMastGwInfo(cInfo);
            }

            resp.addContainers(cInfo);

            // On reaching the page size the scanner is read once more to see whether any entry
            // remains. Example: 70 per page and 71 containers: the page ends at 70, the extra read
            // finds the 71st, and hasMoreContainers is true.
            if (num >= numContainers) {
                // fixme: check for response size is 4M
                if (volumeContainersMapScanner.next() != null) {
                    resp.setHasMoreContainers(true);
                } else {
                    resp.setHasMoreContainers(false);
                }

                break;
            }
        }
        volumeContainersMapScanner.close();
        return resp.setStatus(0).build();
    }


    /**
     * Returns the containers of the given volume and their sizes
     * for dump volume.
     * @param req dump info request
     * @return dump info response.
     */
    public DumpInfoResponse volumeContainersMapForDump(DumpInfoRequest req) {
        // Dump variant of volumeContainersMap: lookup by name only, pages of at most 50 containers
        // from volumeDumpStartContainer, no IP class or gateway info, and containers read through
        // containerLookupForAdminCommands.
        DumpInfoResponse.Builder resp = DumpInfoResponse.newBuilder();

        if (!req.hasVolumeName()) {
            return resp.setStatus(22).setErrMsg("Volume Name not present").build();
        }

        /* Volume name present.. Find the volume id */
        int volumeId = volumeMap.getVolumeIdFromName(req.getVolumeName());

        if (volumeId == -1) {
            return resp.setStatus(2).setErrMsg("Volume not preset").build();
        }

        /* Get all the containers for the volume */
        if (req.hasVolumeName() && req.getVolumeName().equals(conf.getKvStoreVolumeNameNew())) {
            ContainerInfo cInfo = containersMap.containerLookupForAdminCommands(conf.getKvStoreCID());
            if (cInfo == null) {
                return resp.setStatus(2).build();
            }
            resp.addReplicationContainers(cInfo);
            return resp.setStatus(0).build();
        }

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return resp.setStatus(2).build();
        }
 
        resp.setReplicationHasMore(false);
 
        KvTableScanner volumeContainersMapScanner =
                VolumeCidScanner.getInstance().getAllCntrTypeCidScanner(volumeId, req.getVolumeDumpStartContainer(), true);
        int num = 0;
        int numMaxContainers = 50;
        VolumeProperties volProps = volInfo.getVolumeProperties();
        GuidMsg uniqueVolUuid = Util.getUniqueVolumeUuid(cluster.getUuid(), volProps);

        while (true) {

            Fileserver.KvMsg msg = volumeContainersMapScanner.next();
            if (msg == null) {
                break; //Reading all the map entries ..
            }

            num++;
            long volumeContainer = msg.getKey().getLongKey();
            int containerId = Util.getLowerIntFromLong(volumeContainer);

            LOG.debug("DumpVolumeContainer: All Cntr Scanner returned cntr {} for volume: {}", containerId, volumeId);

            ContainerInfo cInfo = containersMap.containerLookupForAdminCommands(containerId);
            if(cInfo == null) {
                volumeContainersMapScanner.close();
                return resp.setStatus(2).setErrMsg("cid: " + containerId + " not found").build();
            }

            cInfo = containersMap.populateContainerSize(cInfo);
            if (!cInfo.hasCreatorVolumeUuid()) {
                if (cInfo.getUseActualCreatorId()) {
                    ContainerInfo.Builder tmp = ContainerInfo.newBuilder(cInfo);
                    tmp.setCreatorContainerId(cInfo.getContainerId());
                    tmp.setCreatorVolumeUuid(uniqueVolUuid);
                    cInfo = tmp.build();
                } else if (volProps.getUseActualCreatorId()) {
                    ContainerInfo.Builder tmp = ContainerInfo.newBuilder(cInfo);
                    tmp.setCreatorContainerId(cInfo.getContainerId());
                    tmp.setCreatorVolumeUuid(uniqueVolUuid);
                    cInfo = tmp.build();
                }
            }

            resp.addReplicationContainers(cInfo);

            // After 50 entries one more is read; only if it exists is replicationHasMore set,
            // otherwise it stays false from above.
            if (num >= numMaxContainers) {
                if (volumeContainersMapScanner.next() != null) {
                    resp.setReplicationHasMore(true);
                }

                break;
            }
        }
        volumeContainersMapScanner.close();

        return resp.setStatus(0).build();
    }

    /**
     * Changes a volume's topology and/or storage labels. The volume is given by name or by id; the
     * audit record is filled before the permission check, so it carries the caller and volume even
     * when the move is refused. Re-replication needs the data placement license, else status
     * 10010.
     */
    public VolumeMoveResponse moveVolume(RpcCallContext c, VolumeMoveRequest req) {
        VolumeMoveResponse.Builder resp = VolumeMoveResponse.newBuilder().setCreds(cldbServer.getCldbCreds());
        VolumeProperties volProps = null;
        String volumeName = null;

        if (req.hasVolumeName()) {
            volumeName = req.getVolumeName();
            volProps = volumeMap.getVolumePropertiesFromName(volumeName);
        } else {
            volProps = volumeMap.getVolumeProperties(req.getVolumeId());
            volumeName = volProps != null ? volProps.getVolumeName(): null;
        }

        if (volProps == null) {
            return resp.setStatus(2).setErrMsg("volume not exists").build();
        }

        CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(Op.volumeMove);
        auditRecord.setResource(volumeName);

        if (!permsManager.canPerformVolumeAction(UserActions.VolumeMove, creds,
                volProps)) {
            return resp.setStatus(1).setErrMsg("no enough priviledges").build();
        }

        if (req.getReReplicate()
                && !cldbServer.getLicenseManager().isLicensed(License.Feature.DATA_PLACEMENT)) {
            return resp.setStatus(10010).setErrMsg("cldb has no data placement license").build();
        }

        return updateVolumeTopology(volumeName, volProps, req, resp, auditRecord);
    }

    /**
     * Validates first, then under the volume lock applies topology and label changes to a copy,
     * writes the table, then the in-memory map. The table is written before the map, so a failed
     * write leaves both unchanged.
     */
    private VolumeMoveResponse updateVolumeTopology(String volumeName, VolumeProperties volProps,
            VolumeMoveRequest req, VolumeMoveResponse.Builder resp,
            AuditRecord auditRecord) {

        // An EC store must land on a topology with at least as many nodes as its data plus parity
        // columns; for a 4+2 scheme a topology of 5 nodes fails with 22.
        if (volProps.hasTierRelationships() &&
                volProps.getTierRelationships().hasBackendVolumeType() &&
                volProps.getTierRelationships().getBackendVolumeType() ==
                        TierRelationships.BackendVolumeType.EC_STORE) {

            LOG.info("VolumeMove for ecBackend volume: {}", volumeName);
            if (!volProps.hasNumECDataColumns()  || !volProps.hasNumECParityColumns()) {
                return resp.setStatus(22).setErrMsg("ecScheme not found").build();
            }

            if (topology.getNumNodesInTopology(req.getNewTopology().getTopologyRestricted()) <
                    volProps.getNumECDataColumns() + volProps.getNumECParityColumns()) {
                return resp.setStatus(22).setErrMsg("given ecTopology does not fulfill ecScheme requirement of volume").build();
            }
        }

        VolumeProperties.Builder newVolProps = VolumeProperties.newBuilder(volProps);

        // For a local volume the local path must lie under the rack path. The rack path is the
        // requested one when changeLocalTopology is set, else the current one; the local path is
        // the new topology if given, else the current local topology.
        if (volProps.getLocalVolume()) {
            String rackPath = req.getChangeLocalTopology() ? req.getLocalVolumeRackPath().getTopologyRestricted()
                    : volProps.getTopology().getTopologyRestricted();

            String localPath = req.hasNewTopology() ?
                    req.getNewTopology().getTopologyRestricted() :
                    volProps.getLocalTopology().getTopologyRestricted();

            if (!Topology.isSubTreeOf(localPath, rackPath)) {
                LOG.error("Local path : {} is not subtree of rackpath {}"
                        + " changeLocalTopology {}", localPath, rackPath, req.getChangeLocalTopology());
                return resp.setStatus(22).setErrMsg("For local volume, topology should be parent of local path").build();
            }
        }

        // Everything from here to the map update runs under the lock for this volume id, released
        // in finally on every return.
        volumeMap.volumesLock.lock(volProps.getVolumeId());
        try {
            if (req.hasNewTopology()) {
                // The helpers set status and message on resp themselves and return non-zero on
                // failure, so the built resp is returned as is.
                if (updateTopology(volumeName, volProps, newVolProps, req, resp, auditRecord) != 0) {
                    return resp.build();
                }
            }

            if (updateStorageLabels(req, newVolProps, resp, auditRecord) != 0) {
                return resp.build();
            }

            // The table gets props trimmed by optimizeVolPropsForTable, while the in-memory map
            // below gets the full builder contents.
            int status = tableStore.volumeUpdate(newVolProps.getVolumeId(),
                    volumeMap.optimizeVolPropsForTable(newVolProps.build()));
            if (status != 0) {
                LOG.error("[volume move] Unable to update properties of volume {} in KvStore...status: {}", volumeName, status);
                return resp.setStatus(status).build();
            }

            // A failed map update returns 5 after the table has already been written.
            boolean update = volumeMap.updateVolume(newVolProps.build());
            if (!update) {
                LOG.error("[volume move] Unable to update properties of volume {} in in-memory cache{}",
                        volumeName);
                return resp.setStatus(5).build();
            }

            // Every container of the volume is queued at UNDER_REPLICATION priority so the
            // replication manager examines each one.
            if (req.getReReplicate()) {
                //fix containers in the moved volume
                List<Integer> cids = VolumeCidScanner.getInstance().getContainersList(volProps.getVolumeId());
                ReplicationManager replManager = cldbServer.getReplicationManager();
                for (int cid : cids) {
                    replManager.addContainer(ReplicationPriority.UNDER_REPLICATION, cid);
                }
            }
            return resp.setStatus(0).build();
        } finally {
            volumeMap.volumesLock.unlock(volProps.getVolumeId());
        }
    }

    /**
     * Rejects unknown topologies with 22 and topologies with no file servers with 10011. A local
     * single-replica volume with a local topology, or a request with changeLocalTopology, moves
     * the local path to the new topology and the rack path to localVolumeRackPath; otherwise only
     * the main topology changes. Old and new values go into the audit record.
     */
    private int updateTopology(String volumeName, VolumeProperties volProps,
            VolumeProperties.Builder newVolProps, VolumeMoveRequest req,
            VolumeMoveResponse.Builder resp,
            AuditRecord auditRecord) {

        String topo = req.getNewTopology().getTopologyRestricted();
        if (!topology.isValidTopology(topo)) {
            LOG.debug("[volume move] Invalid topology {} specified for volume {}", topo, volumeName);
            resp.setStatus(22).setErrMsg("invalid topology").build();
            return 22;
        }
        if (TopoGraph.getInstance().isEmptyTopology(topo)) {
            LOG.debug("[volume move] topology {} for volume {} has no fileservers", topo, volumeName);
            resp.setStatus(10011).setErrMsg("specified topology has no nodes").build();
            return 10011;
        }
        if ((Volumes.isLocalVolumeWithReplOne(volProps)
                && volProps.hasLocalTopology())
                || (req.hasChangeLocalTopology() && req.getChangeLocalTopology())) {

            auditRecord.setValues(VolumeInfoFields.localPath.toString(),
                    volProps.getLocalTopology().getTopologyRestricted(),
                    req.getNewTopology().getTopologyRestricted());
            newVolProps.setLocalTopology(req.getNewTopology());
            newVolProps.setTopology(req.getLocalVolumeRackPath());
        } else {
            auditRecord.setValues(VolumeInfoFields.rackPath.toString(),
                    volProps.getTopology().getTopologyRestricted(),
                    req.getNewTopology().getTopologyRestricted());
            newVolProps.setTopology(req.getNewTopology());
        }
        return 0;
    }

    /**
     * Label changes need label-based storage switched on; otherwise any label in the request gives
     * 22. Each new label name must be registered with StorageLabelManager, and its id replaces the
     * name field on the builder. The old label name goes into the audit record before the new one
     * is validated.
     */
    private int updateStorageLabels(VolumeMoveRequest volumeMoveReq,
            VolumeProperties.Builder newVolProps,
            VolumeMoveResponse.Builder resp,
            AuditRecord auditRecord) {

        if (!conf.isLabelBasedStorageEnabled()
                && (volumeMoveReq.hasNewLabel() || volumeMoveReq.hasNewNamespaceLabel())) {
            resp.setErrMsg("Label-based-storage has not yet been enabled...").setStatus(22);
            return 22;
        }

        if (volumeMoveReq.hasNewLabel()) {
            String newLabel = volumeMoveReq.getNewLabel();
            String oldLabel = StorageLabelManager.getInstance().getLabelName(newVolProps.build(), ContainerType.DataContainer);
            auditRecord.addKeyValue(new KeyValue(VolumeInfoFields.dataContainerLabel.toString(), oldLabel, newLabel));

            Integer dataLabel = StorageLabelManager.getInstance().getLabelId(volumeMoveReq.getNewLabel());
            if (dataLabel == null) {
                resp.setStatus(22).setErrMsg("Label " + volumeMoveReq.getNewLabel()
                        + " has not been registered with CLDB");
                return 22;
            }
            // The name field is cleared and only the id is stored; the namespace label below is
            // handled the same way.
            newVolProps.clearLabel().setLabelId(dataLabel);
        }

        if (volumeMoveReq.hasNewNamespaceLabel()) {
            String newLabel = volumeMoveReq.getNewNamespaceLabel();
            String oldLabel = StorageLabelManager.getInstance().getLabelName(newVolProps.build(), ContainerType.NameSpaceContainer);
            auditRecord.addKeyValue(new KeyValue(VolumeInfoFields.nameContainerLabel.toString(), oldLabel, newLabel));

            Integer ncLabel = StorageLabelManager.getInstance().getLabelId(volumeMoveReq.getNewNamespaceLabel());
            if (ncLabel == null) {
                resp.setStatus(22).setErrMsg("Label "
                        + volumeMoveReq.getNewNamespaceLabel()
                        + " has not been registered with CLDB");
                return 22;
            }
            newVolProps.clearNameCntrLabel().setNameCntrLabelId(ncLabel);
        }

        return 0;
    }

    /**
     * Mounts a named volume under parentVolumeId. Under the volume lock: the cluster root is
     * refused with 22, an already mounted volume returns 17 with its props, a running snapshot
     * restore blocks with 10019 when configured, and the parent must be in the map. Then the table
     * is written, the parent's child count raised, the map updated and file servers notified.
     */
    public VolumeMountResponse mountVolume(RpcCallContext c, VolumeMountRequest req) throws Exception {

        VolumeMountResponse.Builder resp = VolumeMountResponse.newBuilder().setCreds(
                cldbServer.getCldbCreds());

        String volumeName = req.getVolumeName();
        String mountDir = req.getMountDir();
        Common.FidMsg parentFid = req.getParentFid();
        Common.FidMsg mountDirFid = req.getMountDirFid();

        int volumeId = volumeMap.getVolumeIdFromName(volumeName);

        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        // Missing credentials give status 22 here, whereas volumeCreate uses 1.
        if (creds == null) {
            LOG.debug("VolumeMount:{} Credentials Missing in the Request", volumeName);
            return resp.setStatus(22)
		.setErrMsg("Credentials Missing in the Volume Mount Request").build();
        }

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(Op.volumeMount);
        auditRecord.setResource(volumeName);
        // The audit values record an empty old mount dir and the requested one.
        auditRecord.setValues("mountDir", "", mountDir);

        // The not-found check comes after the audit fields are filled, so an unknown volume still
        // has them set.
        if (volumeId == -1) {
            return resp.setStatus(2).build();
        }
        volumeMap.volumesLock.lock(volumeId);
        try {
            VolumeProperties volProps = volumeMap.getVolumeProperties(volumeId);
            if (volProps == null) {
                return resp.setStatus(2).build();
            }
            if (volumeName.equals(MapRClusterDefaults.getDefaultInstance().getClusterRootName())) {
                LOG.debug("VolumeMount:{} Cannot remount root volume", volumeName);
                return resp.setStatus(22).build();
            }
            if (volProps.getMounted()) {
                LOG.debug("VolumeMount:{} Volume is already mounted", volumeName);
                resp.setVolProps(volProps);
                return resp.setStatus(17).build();
            }
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            // Applies only when the configuration limits snapshot restores to unmounted volumes.
            if (conf.allowSnapshotRestoreOnUnmountOnly() && volInfo.isSnapshotRestoreInProgress()) {
                LOG.error("VolumeMount:{} snapshot restore is in progress", volumeName);
                return resp.setStatus(10019).build();
            }

            // Check of given parent volume exists.
            VolumeInfoInMemory parentVolInfo = volumeMap.getVolumeInfoInMemory(req.getParentVolumeId());
            if (parentVolInfo == null) {
                LOG.error("VolumeMount:{} Parent VolumeInfo Not Found", volumeName);
                return resp.setStatus(2).build();
            }
            VolumeProperties newVolProps =
                    VolumeProperties.newBuilder(volProps).setMountDir(mountDir).setMounted(true).setPseudoMounted(false)
                            .setParentFid(parentFid).setMountDirFid(mountDirFid)
                            .setParentVolumeId(req.getParentVolumeId()).build();
            int status = 0;
            // When the mount dir changes, the previous dir is passed to the table update along
            // with the new props.
            if (volProps.hasMountDir() && !volProps.getMountDir().equals(mountDir)) {
                status = tableStore.volumeUpdate(volumeId,
                                                 volumeMap.optimizeVolPropsForTable(newVolProps),
                                                 volProps.getMountDir());
            } else {
                status = tableStore.volumeUpdate(volumeId,
                                                 volumeMap.optimizeVolPropsForTable(newVolProps));
            }
            if (status != 0) {
                LOG.error("VolumeMount: {} Unable to Update Volume Properties (error: {})",
                          volumeName, status);
                return resp.setStatus(status).build();
            }

            // The parent's child count is raised only after the table write succeeds;
            // unmountVolume refuses to unmount any volume whose count is not zero.
            volumeMap.incrNumChildrenVolumesRef(req.getParentVolumeId(), volProps.getVolumeId());
            LOG.info("VolumeMount:{} Mounted at {}", volumeName, newVolProps.getMountDir());
            volumeMap.updateVolume(newVolProps);
            VolumeInfoInMemory vInfo =
                            volumeMap.getVolumeInfoInMemory(newVolProps.getVolumeId());
            if (vInfo != null) {
                LOG.debug("VolumeMount:{} Propagating Mount Info to FileServers", volumeName);
                // File servers learn the new mount state through the queued VOLUME_PROPERTIES
                // work.
                queueVolumePropertiesMessage(vInfo);
            }
            return resp.setStatus(0).build();
        } finally {
            volumeMap.volumesLock.unlock(volumeId);
        }
    }

    /**
     * Unmounts a volume under its lock. Without force, an already unmounted volume is success, and
     * the mount-dir FID and parent id in the request must match the stored ones, else 22. With or
     * without force, a volume that still has child volumes mounted under it gives 16.
     */
    public VolumeUnMountResponse unmountVolume(RpcCallContext c, VolumeUnMountRequest req) throws Exception {

        VolumeUnMountResponse.Builder resp = VolumeUnMountResponse.newBuilder().setCreds(
                cldbServer.getCldbCreds());

        String volumeName = req.getVolumeName();
        Common.FidMsg mountDirFid = req.getMountDirFid();

        int volumeId = volumeMap.getVolumeIdFromName(volumeName);

        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            LOG.debug("VolumeUnmount:{} Credentials Missing in the Request", volumeName);
            return resp.setStatus(22)
		.setErrMsg("Credentials Missing in the Volume Unmount Request").build();
        }

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(Op.volumeUnmount);
        auditRecord.setResource(volumeName);

        if (volumeId == -1) {
            return resp.setStatus(2).build();
        }
        volumeMap.volumesLock.lock(volumeId);
        try {
            VolumeProperties volProps = volumeMap.getVolumeProperties(volumeId);
            if (volProps == null) {
                return resp.setStatus(2).build();
            }
            if (req.getForce() == false) {
                if (volProps.getMounted() == false) {
                    LOG.debug("VolumeUnMount: VolName: {} Volume already unmounted", volumeName);
                    // an already unmounted volume is treated as success
                    return resp.setStatus(0).build();
                }
                if (!Util.compareFidMsg(volProps.getMountDirFid(), mountDirFid)) {
                    LOG.error("VolumeUnMount: VolName: {} MountDir FID does not match with request MountDir FID",
                              volumeName);
                    return resp.setStatus(22).build();
                }
                if (volProps.getParentVolumeId() != req.getParentVolumeId()) {
                    LOG.error("VolumeUnMount: VolName: {} Parent volumeId in request volId: {} does not match volume parent volId: {}",
                            volumeName, req.getParentVolumeId(), volProps.getParentVolumeId());
                    return resp.setStatus(22).build();
                }
            }
            if (volumeMap.getNumChildrenVolumesRef(volProps.getVolumeId()) != 0) {
                return resp.setStatus(16).build();
            }
            // The parent id is saved before it is cleared from the new props, so the parent's
            // child count can be lowered after the write.
            int parentVolumeId = volProps.getParentVolumeId();
            VolumeProperties newVolProps =
                            VolumeProperties.newBuilder(volProps).clearMounted().setMounted(false)
                                            .setPseudoMounted(false).clearParentVolumeId().build();

            int status =
                            tableStore.volumeUpdate(volumeId,
                                                    volumeMap.optimizeVolPropsForTable(newVolProps));
            // The map, the parent count and the file servers change only if the table write
            // succeeded.
            if (status == 0) {
                volumeMap.updateVolume(newVolProps);
                LOG.info("VolumeUnMount: VolName: {} Unmounting volume from path {}", volumeName, volProps.getMountDir());
                volumeMap.decrNumChildrenVolumesRef(parentVolumeId, volProps.getVolumeId());
                VolumeInfoInMemory vInfo =
                                volumeMap.getVolumeInfoInMemory(newVolProps.getVolumeId());
                if (vInfo != null) {
                    LOG.debug("Volume : {} UnMounted Multicasting VOLUME_PROPERTIS message",
                              newVolProps.getVolumeName());
                    queueVolumePropertiesMessage(vInfo);
                }
                return resp.setStatus(0).build();
            }
            LOG.error("VolumeUnMount: VolName: {} Could not update volume properties in table. status: {}", volumeName,
                      status);
            return resp.setStatus(status).build();
        } finally {
            volumeMap.volumesLock.unlock(volumeId);
        }

    }
    /**
     * Lists names of volumes mounted under the given volume, read under that volume's lock.
     * Credentials are not checked here; a missing volume name gives 22 and an unknown one 2.
     */
    public VolumeShowMountsResponse showVolumeMountInfo(RpcCallContext c, VolumeShowMountsRequest req) {

        VolumeShowMountsResponse.Builder resp = VolumeShowMountsResponse.newBuilder().setCreds(
                cldbServer.getCldbCreds());

        String volumeName = req.getVolumeName();

        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(Op.volumeShowMounts);
        auditRecord.setResource(volumeName);

        if (req.hasVolumeName() == false) {
            return resp.setStatus(22).build();
        }
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemoryFromName(volumeName);
        if (volInfo == null) {
            return resp.setStatus(2).build();
        }
        int volumeId = volInfo.getVolumeProperties().getVolumeId();
        volumeMap.volumesLock.lock(volumeId);
        try {
            List<String> mountedVolumeNames = volumeMap.getMountedVolumes(volumeId);
            resp.addAllVolumes(mountedVolumeNames);
        } finally {
            volumeMap.volumesLock.unlock(volumeId);
        }
        return resp.setStatus(0).build();

    }

    /**
     * Removes a volume and then its backend volumes. The KV store volume is refused with 10015. A
     * front-end request with deleteBackendVolumeOnly removes only the cache volume of a tiered
     * mirror, and fails with 22 for any other volume. Backend volumes are removed by building a
     * new request with isBackendVolume set and calling this method again, so those calls never
     * take the backend-only branch.
     */
    public VolumeRemoveResponse removeVolume(RpcCallContext c, VolumeRemoveRequest req) throws Exception {
        String volumeName = req.getVolumeName();
        int volId = volumeMap.getVolumeIdFromName(volumeName);
        VolumeRemoveResponse.Builder resp = VolumeRemoveResponse.newBuilder().setCreds(cldbServer.getCldbCreds());
        if (volId == -1) {
            return resp.setStatus(2).build();
        } else if (volId == conf.getKvStoreVID()) {
            return resp.setStatus(10015).build();
        }
        VolumeProperties volProps = volumeMap.getVolumeProperties(volId);
        if (volProps == null) {
            return resp.setStatus(2).build();
        }
        if (!isBackendVolume(req) && isDeleteBackendVolumeOnly(req)) {
            // only the cache backend volume can be deleted on its own, otherwise return error.
            LOG.info("Delete volume request for only cache volume of parent mirror volume {}", volId);
            if (isTieredMirror(volProps)) {
                return deleteCacheVolume(volProps, req.getCreds(), true);
            } else {
                return VolumeRemoveResponse.newBuilder().setStatus(22).build();
            }
        }

        int status = 0;
        // retry while the volume is busy with container creation
        while ((status = removeVolumeInternal(c, volId, req)) == 16) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        if (status != 0) {
            return resp.setStatus(status).build();
        }

        if (isTieredMirror(volProps)) {
            // need to delete cache volume also, calling deleteCacheVolume which call itself this API
            // but backend cache volume property set in req.
            VolumeRemoveResponse cacheVolDeleteResp = deleteCacheVolume(volProps, req.getCreds(), false);
            // Status 2 gets its own log line but is still returned as an error by the next check,
            // since it is not zero.
            if (cacheVolDeleteResp.getStatus() == 2) {
                LOG.error("Cache volume count not found, not exist or already deleted.");
            }
            if (cacheVolDeleteResp.getStatus() != 0) {
                LOG.error("Cache volume delete failed for volId: {}", volId);
                return cacheVolDeleteResp;
            }
        }

        if (hasECTier(volProps)) {
            // need to delete ecStore volume also.
            // calling deleteEcVolume which call itself this API but backend ec volume property set in req.
            VolumeRemoveResponse ecVolDeleteResp = deleteEcVolume(volProps, req.getCreds(), false);
            if (ecVolDeleteResp.getStatus() == 2) {
                LOG.error("ecStore volume count not found, not exist or already deleted.");
            }
            if (ecVolDeleteResp.getStatus() != 0) {
                LOG.error("ecStore volume delete failed for volId: {}", volId);
                return ecVolDeleteResp;
            }
        }
        return resp.setStatus(status).build();
    }

    /**
     * Builds a forced remove request, marked as a backend volume, for the EC store named in the
     * front end's relationships and sends it through removeVolume; status 2 when that volume is
     * not in the map.
     */
    private VolumeRemoveResponse deleteEcVolume(VolumeProperties volProps, CredentialsMsg creds, boolean deleteEcVolumeOnly) throws Exception {
        int ecVolumeId;
        VolumeProperties backendVolProps;
        VolumeRemoveRequest volRemoveRequest;

        ecVolumeId = volProps.getTierRelationships().getBackendEcVolumeId();
        backendVolProps = volumeMap.getVolumeProperties(ecVolumeId);
        if (backendVolProps == null) {
            // Ec volume does not exist
            return VolumeRemoveResponse.newBuilder().setStatus(2).build();
        }

        volRemoveRequest =
                VolumeRemoveRequest.newBuilder().setVolumeName(backendVolProps.getVolumeName()).
                        setDeleteBackendVolumeOnly(deleteEcVolumeOnly).
                        setIsBackendVolume(true).
                        setCreds(creds).
                        setForceRemove(true).
                        build();
        return removeVolume(null, volRemoveRequest);
    }

    /**
     * Same as deleteEcVolume but for the cache volume, found through getCacheVolProps;
     * deleteCacheVolumeOnly goes into the request's deleteBackendVolumeOnly.
     */
    private VolumeRemoveResponse deleteCacheVolume(VolumeProperties mirrorVolProps, CredentialsMsg creds, boolean deleteCacheVolumeOnly) throws Exception {
        VolumeProperties cacheVolProps;
        VolumeRemoveRequest volRemoveRequest;

        cacheVolProps = getCacheVolProps(mirrorVolProps);
        if (cacheVolProps == null) {
            // Cache volume does not exist
            return VolumeRemoveResponse.newBuilder().setStatus(2).build();
        }

        volRemoveRequest =
                VolumeRemoveRequest.newBuilder().setVolumeName(cacheVolProps.getVolumeName()).
                        setDeleteBackendVolumeOnly(deleteCacheVolumeOnly).
                        setIsBackendVolume(true).
                        setCreds(creds).
                        setForceRemove(true).
                        build();

        return removeVolume(null, volRemoveRequest);
    }

    /**
     * Deletes one volume and returns a status: 2 not in memory, 1 WORM or no permission, 13
     * mounted front end, S3 volume without delete marker, or map removal failure, 39 snapshots
     * without force, 16 busy creating containers. Under the volume lock it marks for delete, drops
     * file filters, leaves map and table, notifies file servers, subtracts its size from the AE
     * and leaves it, aborts mirror work, cancels tier retries, joins the purge list and updates
     * label stats.
     */
    private int removeVolumeInternal(RpcCallContext c, int volId, VolumeRemoveRequest req) throws Exception {
        int policyId = -1;
        int mirrorPolicyId = -1;

        String volumeName = req.getVolumeName();

        // The props are read only after the lock is taken, so they match what the last holder of
        // this volume's lock wrote.
        volumeMap.volumesLock.lock(volId);
        VolumeProperties volProps = volumeMap.getVolumeProperties(volId);
        try {
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
            if (volInfo == null) {
                return 2;
            }

            CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

            /* Internal calls are coming without a call context */
            if (c != null) {
                AuditRecord auditRecord = cldbServer.getAuditRecord();
                auditRecord.setCreds(creds);
                auditRecord.setResource(volumeName);
                auditRecord.setOp(AuditRecord.Op.volumeRemove);
            }

            if (volProps.hasIsWorm() && volProps.getIsWorm()) {
                LOG.debug("Failed to remove volume: {}...", volumeName);
                return 1;
            }

            if (!permsManager.canPerformVolumeAction(UserActions.VolumeRemove, creds, volProps)) {
                return 1;
            }

            /* Backend volume should always not be mounted volume
             * unmount step is done during front end volume unmount.
             */
            if (!isBackendVolume(req) && volProps.getMounted()) {
                return 13;
            }

            if ((volProps.getNumSnapshots() > 0) && (req.getForceRemove() == false)) {
                return 39;
            }

            // Fail to remove volume if volume has s3 and was not unlinked before
            if (volProps.getAllowS3Bucket() && !volInfo.getVolDeleteMarker()) {
                LOG.error("Cannot remove volume {}, vol delete marker not set", volumeName);
                return 13;
            }

            // With container creation in flight the volume is only marked and 16 returned;
            // removeVolume's loop calls again later.
            if (volInfo.numCntrCreateThreads() > 0) {
                volInfo.markVolumeForRemoval();
                return 16;
            }

            // The returned props replace volProps and are the ones the later policy and config-map
            // cleanup read; removeConfigVolumeMapRefs acts only if they carry the
            // delete-in-progress flag.
            volProps = volInfo.markVolumeInCoreForDelete();
            LOG.info("Marked volume {} with id {} for deletion", volProps.getVolumeName(), volId);

            if (volProps.hasSchedulingPolicyId()) {
                policyId = volProps.getSchedulingPolicyId();
            }
            if (volProps.hasMirrorSchedulingPolicyId()) {
                mirrorPolicyId = volProps.getMirrorSchedulingPolicyId();
            }
            // Only the first file filter id is passed to the filter manager.
            if (volProps.getFileFilterIdsCount() > 0 ) {
                fileFilterManager.removeVolume(volId, volProps.getFileFilterIds(0));
            }

            if (volumeMap.removeVolume(volId) == false) {
                LOG.error("Unable to remove volume: {} from ActiveVolumeMap", volumeName);
                return 13;
            }
            int status = removeVolumeFromTableStore(volProps);
            if (status != 0) {
                return status;
            }

            // isDelete true queues the serialized final properties to the file servers chosen for
            // the volume.
            queueVolumePropertiesMessage(volInfo, true);

            volInfo.decrementVolumeSizeFromAE();

            //remove volume from AE
            CLDBProto.AeKey volAe = volProps.getVolumeAe();
            cldbServer.getAeMap().removeVolumeFromAe(volAe, volId);
            cldbServer.getVolumeMirror().abortVolumeOps(volumeName);
            //if tierable volume, cancel its tiering retry task if any
            if (volProps.getIsTierOffloadEnable()) {
                RetryTaskManager.getInstance().cancelRetryTask(volId);
            }

            // The volume id joins the purge list that getPurgeList hands out.
            addToPurgeList(volId);

            int volumeLabelId = StorageLabelManager.getInstance().getLabelId(volProps, ContainerType.DataContainer);
            LabelStats.getInstance().removeVolume(volumeLabelId);

            int nameContainerLabelId = StorageLabelManager.getInstance().getLabelId(volProps, ContainerType.NameSpaceContainer);
            LabelStats.getInstance().removeNameContainer(nameContainerLabelId);

            LOG.info("Deleted volume : {} with id {}", volumeName, volId);
        } finally {
            volumeMap.volumesLock.unlock(volId);
        }

        // Policy mappings are cleaned after the lock is released; any Throwable here is logged and
        // the delete still reports success.
        try {
            if (policyId >= 0) {
                CLDBProto.Policy policy = PoliciesTable.getInstance().getPolicyById(policyId);
                if (policy != null) {
                    PolicyVolumeBOF.getInstance().removeVolumeIdFromSnapshotPolicy(volId, policy);
                }
            }
            if (mirrorPolicyId >= 0) {
                CLDBProto.Policy policy = PoliciesTable.getInstance().getPolicyById(mirrorPolicyId);
                if (policy != null) {
                    PolicyVolumeBOF.getInstance().removeVolumeIdFromMirrorPolicy(volId, policy);
                }
            }

        } catch (Throwable t) {
            LOG.warn("Unable to remove volume mapping from policy with ID: {}", policyId, t);
        }

        // Remove refence from config volume map and config object.
        if (canUnRefConfigVolumeOnDelete(volProps)) {
            removeConfigVolumeMapRefs(volProps);
        }

        return 0;
    }

    /**
     * Decides whether config-map cleanup applies: never for volumes without a tier, with an S3
     * tier, or whose tier is already gone. Yes when the tier name starts with the auto-EC prefix
     * followed by this volume's name, or when the volume has an offload schedule id or a
     * compaction schedule id.
     */
    private boolean canUnRefConfigVolumeOnDelete(VolumeProperties volProps) {
        if (volProps == null || !hasTier(volProps) || hasS3Tier(volProps)) {
            return false;
        }

        TierProperties tierProps = TierManager.getInstance().tierLookup(volProps.getTierProps().getTierId());
        if (tierProps == null) {
            LOG.error("canUnRefConfigVolumeOnDelete tier:{} is already deleted", volProps.getTierProps().getTierId());
            return false;
        }

        // Check if auto created EC volume
        String autoEcTierPrefixName = DefaultECConstants.getDefaultInstance().getAutoEcTierPrefix() + volProps.getVolumeName();
        if (tierProps.getTierName().startsWith(autoEcTierPrefixName)) {
            LOG.debug("canUnRefConfigVolumeOnDelete YES, volume:{} is auto EC volume", volProps.getVolumeName());
            return true;
        }

        VolumeTieringProperties volTierProps = volProps.getTierProps();
        if (!volTierProps.hasScheduleId() && 
            !(volTierProps.hasCompactionProps() && volTierProps.getCompactionProps().hasScheduleId())) {
            LOG.debug("canUnRefConfigVolumeOnDelete NO, volume:{} is not auto EC volume", volProps.getVolumeName());
            return false;
        }

        LOG.debug("canUnRefConfigVolumeOnDelete YES, volume:{}", volProps.getVolumeName() + " has offload schedule id or compaction schedule id");
        return true;
    }

    /**
     * Drops this volume from the Tier, OffloadRule, OffloadSchedule and CompactionSchedule mapping
     * tables for each id above 0. Does nothing unless the props are marked delete-in-progress and
     * their tier still exists.
     */
    public void removeConfigVolumeMapRefs(VolumeProperties volProps) {
        if (volProps == null || !volProps.getDeleteInProg() || !hasTier(volProps)) {
            return;
        }

        int volumeId = volProps.getVolumeId();
        VolumeTieringProperties volTierProps = volProps.getTierProps();

        TierProperties tierProps = TierManager.getInstance().tierLookup(volTierProps.getTierId());
        if (tierProps == null) {
            LOG.error("removeConfigVolumeMapRefs skipping, tier:{} is already deleted", volProps.getTierProps().getTierId());
            return;
        }

        LOG.info("removeConfigVolumeMapRefs volume:{} id:{}", volProps.getVolumeName(), volumeId);
        if (volTierProps.getTierId() > 0) {
            ConfigVolumeMappingTable.getInstance("Tier").removeVolumeFromConfigMap(volTierProps.getTierId(), volumeId);
        }

        if (volTierProps.getRuleId() > 0) {
            ConfigVolumeMappingTable.getInstance("OffloadRule").removeVolumeFromConfigMap(volTierProps.getRuleId(), volumeId);
        }

        if (volTierProps.getScheduleId() > 0) {
            ConfigVolumeMappingTable.getInstance("OffloadSchedule").removeVolumeFromConfigMap(volTierProps.getScheduleId(), volumeId);
        }

        if (volProps.getTierProps().hasCompactionProps()) {
            CompactionProperties compactionProps = volProps.getTierProps().getCompactionProps();
            if (compactionProps.getScheduleId() > 0) {
                ConfigVolumeMappingTable.getInstance("CompactionSchedule").removeVolumeFromConfigMap(compactionProps.getScheduleId(), volumeId);
            }
        }
    }

    /**
     * A missing flag counts as false; isDeleteBackendVolumeOnly treats its flag the same way.
     */
    public boolean isBackendVolume(VolumeRemoveRequest req) {
        return (req.hasIsBackendVolume() && req.getIsBackendVolume()) ? true : false;
    }

    public boolean isDeleteBackendVolumeOnly(VolumeRemoveRequest req) {
        return  (req.hasDeleteBackendVolumeOnly() && req.getDeleteBackendVolumeOnly()) ? true : false;
    }

    /**
     * A missing root container is only logged; the table delete still runs, with a null container
     * info and the backend list from getBackendVolsPropsList, and the method returns 0.
     */
    public int removeVolumeFromTableStore(VolumeProperties volProps) {
        int rootContainer = volProps.getRootContainerId();
        ContainerInfo cInfo = containersMap.containerLookup(rootContainer);
        if (cInfo == null) {
            LOG.debug("VolumeRemove: VolName: {} Unable to find container info for {}",
                      volProps.getVolumeName(), rootContainer);
        }
        List<VolumeProperties> backendVolsPropsList = getBackendVolsPropsList(volProps);
        tableStore.volumeRemove(volProps, cInfo, backendVolsPropsList);
        return 0;
    }

    /**
     * Renames under both the volumeMap monitor and the per-volume lock. The monitor makes the
     * existence checks on the old and new names and the rename itself one step with respect to any
     * other code that synchronizes on volumeMap.
     */
    public VolumeRenameResponse renameVolume(RpcCallContext c, VolumeRenameRequest req) {
        synchronized(volumeMap) {
        VolumeRenameResponse.Builder resp = VolumeRenameResponse.newBuilder().setCreds(
                                                                                       cldbServer.getCldbCreds());

        String volumeName = req.getVolumeName();

        if (req.hasNewVolumeName() == false) {
            LOG.debug("VolumeRename VolName: {} New volume name not specified", volumeName);
            return resp.setStatus(22).build();
        }
        String newVolName = req.getNewVolumeName();

        // The new name must pass VolumeUtils.isValidVolumeName, else 22.
        if (VolumeUtils.isValidVolumeName(newVolName) == false) {
            LOG.debug("VolumeRename: VolName: {} Invalid volume name Allowed name should match {}",
                      newVolName, VolumeUtils.getValidName());
            return resp.setStatus(22).build();
        }
        // Renaming to the same name succeeds without any permission or state checks.
        if (volumeName.equals(newVolName)) {
            //Nothing to do return
            return resp.setStatus(0).build();
        }
        // The KV store volume cannot be renamed; 10015 matches removeVolume's refusal.
        if (volumeMap.getVolumeIdFromName(volumeName) == conf.getKvStoreVID()) {
            return resp.setStatus(10015).build();
        }
        // An existing volume with the target name gives 17.
        if (volumeMap.getVolumeIdFromName(newVolName) != -1) {
            LOG.debug("VolumeRename: Cannot rename volume: {} to newName: {} New volume already exists",
                      volumeName, newVolName);
            return resp.setStatus(17).build();
        }

        int volumeId = volumeMap.getVolumeIdFromName(volumeName);

        if (volumeId == -1) {
            return resp.setStatus(2).build();
        }
        volumeMap.volumesLock.lock(volumeId);
        try {
            VolumeProperties volProps = volumeMap.getVolumePropertiesFromName(volumeName);
            if (volProps == null) {
                return resp.setStatus(2).build();
            }

            // Check if its a WORM Volume
            if (volProps.hasIsWorm() && volProps.getIsWorm() || volProps.hasWormConfig()) {
                LOG.debug("VolumeRename failed: VolName: {} is a WORM Volume.", volumeName);
                return resp.setStatus(1).build();
            }

            CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

            AuditRecord auditRecord = cldbServer.getAuditRecord();
            auditRecord.setCreds(creds);
            auditRecord.setOp(Op.volumeRename);
            auditRecord.setResource(volumeName);
            auditRecord.setValues("volumeName", volumeName, newVolName);

            if (!permsManager.canPerformVolumeAction(UserActions.VolumeRename, creds, volProps)) {
                return resp.setStatus(1).build();
            }

            // if volume is mounted dont rename.
            if (volProps.getMounted()) {
                LOG.debug("VolumeRename: volumeName: {} Trying to rename volume which is mounted.", volumeName);
                return resp.setStatus(16).build();
            }

            VolumeProperties newVolProps = VolumeProperties.newBuilder(volProps).setVolumeName(newVolName).build();

            LOG.info("VolumeRename: VolumeName: {} Changing volume name to new volume name: {}", volumeName,
                     newVolName);
            // The table is renamed first; the in-memory map changes only if that succeeds, and a
            // failed map update gives 5.
            int status = tableStore.volumeRename(volProps, volumeMap.optimizeVolPropsForTable(newVolProps));
            if (status != 0) {
                LOG.error("VolumeRename: VolumeRename: {}  Unable to update volume properties in table. status: {}",
                          volumeName, status);
                return resp.setStatus(status).build();
            }

            boolean update = volumeMap.volumeRename(volProps, newVolProps);
            if (update == false) {
                LOG.error("VolumeRename: VolumeRename: {} Unable to update volume properties in activeVolumeMap", volumeName);
                return resp.setStatus(5).build();
            }
            return resp.setStatus(0).build();
        } finally {
            volumeMap.volumesLock.unlock(volumeId);
        }
        }
    }

    /**
     * Only requests whose credentials cldbServer identifies as coming from a file server may read
     * a volume's tier encryption key; others get 1, and a volume with no key gets 2.
     */
    public GetTierEncryptionKeyResponse tierEncryptionKeyLookup(RpcCallContext c,
            GetTierEncryptionKeyRequest req) {
        GetTierEncryptionKeyResponse.Builder resp = GetTierEncryptionKeyResponse.newBuilder().setCreds(
                cldbServer.getCldbCreds());
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null || !cldbServer.requestFromFileServer(creds)) {
            return resp.setStatus(1).build();
        }
        int volumeId = req.getVolumeId();
        Security.Key key = tableStore.getTierEncryptionKey(volumeId);
        if (key == null) {
            LOG.error("tierEncryptionKeyLookup no tier key for volume {}", volumeId);
            return resp.setStatus(2).build();
        }
        return resp.setStatus(0).setKey(key).setVolumeId(volumeId).build();
    }

    /**
     * Uses the mode-aware getVolumeProperties, so it also answers on a read-only slave. An unknown
     * volume gives 2 before credentials are looked at; then missing credentials or no VolumeLookup
     * permission give 1.
     */
    public VolumePropertiesLookupResponse volumePropertiesLookup(RpcCallContext c,
                                                                 VolumePropertiesLookupRequest req) {

        VolumePropertiesLookupResponse.Builder resp =
                        VolumePropertiesLookupResponse.newBuilder().setCreds(cldbServer.getCldbCreds());
        VolumeProperties volProps = getVolumeProperties(req.getVolumeId());
        if (volProps == null) {
            return resp.setStatus(2).build();
        }

        CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            return resp.setStatus(1).build();
        }

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(Op.volumePropertiesLookup);
        auditRecord.setResource(volProps.getVolumeName());

        if (!permsManager.canPerformVolumeAction(UserActions.VolumeLookup, creds, volProps)) {
            return resp.setStatus(1).build();
        }

        return resp.setStatus(0).setVolProperties(volProps).build();
    }

    /**
     * Puts a volume in gfsck mode under its lock. Without verifyMode, fixMastersOfVolumeContainers
     * runs first; if it returns container ids that need deleting, status 11 returns those ids and
     * nothing else changes. Ids a later request sends in cidsApprovedForDelete are passed to that
     * same call. Then the inGfsck flag is written to table, map and file servers. A volume already
     * in gfsck gives 114.
     */
    public VolumePutInGfsckResponse putVolumeInGfsckMode(RpcCallContext c, VolumePutInGfsckRequest req) throws Exception {
        VolumePutInGfsckResponse.Builder resp = VolumePutInGfsckResponse.newBuilder().setCreds(cldbServer.getCldbCreds());
        String volumeName = req.getVolumeName();
        int volumeId = volumeMap.getVolumeIdFromName(volumeName);
        if (volumeId ==  -1) {
            return resp.setStatus(2).build();
        }
        volumeMap.volumesLock.lock(volumeId);
        try {
            VolumeProperties volProps = volumeMap.getVolumeProperties(volumeId);
            if (volProps == null) {
                return resp.setStatus(2).build();
            }
            Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

            AuditRecord auditRecord = cldbServer.getAuditRecord();
            auditRecord.setCreds(creds);
            auditRecord.setOp(Op.volumePutInGfsck);
            auditRecord.setResource(volumeName);
            if (!permsManager.canPerformVolumeAction(UserActions.VolumePutInGfsck, creds, volProps)) {
                return resp.setStatus(1).build();
            }
            if (volProps.getInGfsck()) {
                LOG.debug("VolumePutInGfsck: VolName: {} Volume already in gfsck", volumeName);
                return resp.setStatus(114).build();
            }
            if (!req.getVerifyMode()) {
                List<Integer> cidsToDelete = null;
                // Fix master of containers
                LOG.info("VolumePutInGfsck: VolName: {} fix master for all the containers.", volumeName);
                cidsToDelete = containersProcessor.fixMastersOfVolumeContainers(volumeId, req.getCidsApprovedForDeleteList());
                if (cidsToDelete != null) {

                    LOG.error("VolumePutInGfsck: VolName: {} Needs user approval for deleting {} before putting volume in gfsck.", volumeName, cidsToDelete.size());
                    return resp.setStatus(11).addAllCidsRequiringDelete(cidsToDelete).build();
                }
            }
            // Update volume properties to reflect gfsck mode for volume
            VolumeProperties newVolProps = VolumeProperties.newBuilder(volProps)
                    .clearInGfsck().setInGfsck(true).build();

            int status = tableStore.volumeUpdate(volumeId, volumeMap.optimizeVolPropsForTable(newVolProps));
            if (status == 0) {
                volumeMap.updateVolume(newVolProps);
                LOG.info("VolumePutInGfsck: VolName: {} successful.", volumeName);
                // propagate gfsck mode to the file servers
                VolumeInfoInMemory vInfo = volumeMap.getVolumeInfoInMemory(newVolProps.getVolumeId());
                if (vInfo != null) {
                    LOG.debug("Volume : {} PutInGfsck Multicasting VOLUME_PROPERTIS message",
                              newVolProps.getVolumeName());
                    queueVolumePropertiesMessage(vInfo);
                }
                return resp.setStatus(0).build();
            }
            LOG.error("VolumePutInGfsck: VolName: {} Could not update volume properties in table. status: {}", volumeName, status);
            return resp.setStatus(status).build();
        } finally {
            volumeMap.volumesLock.unlock(volumeId);
        }
    }

    /**
     * Reverse of putVolumeInGfsckMode, checked against the same VolumePutInGfsck permission. A
     * volume not in gfsck gives 114. With gfsckRepairDone both gfsck flags are cleared on every
     * container before the volume flag is cleared.
     */
    public VolumeRemoveFromGfsckResponse removeVolumeFromGfsckMode(RpcCallContext c, VolumeRemoveFromGfsckRequest req) throws Exception{
        VolumeRemoveFromGfsckResponse.Builder resp = VolumeRemoveFromGfsckResponse.newBuilder().setCreds(cldbServer.getCldbCreds());
        String volumeName = req.getVolumeName();
        int volumeId = volumeMap.getVolumeIdFromName(volumeName);
        if (volumeId ==  -1) {
            return resp.setStatus(2).build();
        }
        volumeMap.volumesLock.lock(volumeId);
        try {
            VolumeProperties volProps = volumeMap.getVolumeProperties(volumeId);
            if (volProps == null) {
                return resp.setStatus(2).build();
            }
            Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

            AuditRecord auditRecord = cldbServer.getAuditRecord();
            auditRecord.setCreds(creds);
            auditRecord.setOp(Op.volumeRemoveFromGfsck);
            auditRecord.setResource(volumeName);
            if (!permsManager.canPerformVolumeAction(UserActions.VolumePutInGfsck, creds, volProps)) {
                return resp.setStatus(1).build();
            }
            if (!volProps.getInGfsck()) {
                LOG.debug("VolumeRemoveFromGfsck: VolName: {} Volume not in gfsck", volumeName);
                return resp.setStatus(114).build();
            }
            // Remove gfsck flag on all containers
            if (req.getGfsckRepairDone()) {
                List<Integer> volumeCids = VolumeCidScanner.getInstance().getContainersList(volumeId);
                for (int cid : volumeCids) {
                    containersProcessor.setGfsckFlags(cid, false, false);
                }

            }

            // Update volume properties to reflect gfsck mode for volume is disabled
            VolumeProperties newVolProps = VolumeProperties.newBuilder(volProps)
                    .clearInGfsck().setInGfsck(false).build();

            int status = tableStore.volumeUpdate(volumeId, volumeMap.optimizeVolPropsForTable(newVolProps));
            if (status == 0) {
                volumeMap.updateVolume(newVolProps);
                LOG.info("VolumeRemoveFromGfsck: VolName: {} successful.", volumeName);
                // propagate gfsck mode to the file servers
                VolumeInfoInMemory vInfo = volumeMap.getVolumeInfoInMemory(newVolProps.getVolumeId());
                if (vInfo != null) {
                    LOG.debug("Volume : {} RemoveFromGfsck Multicasting VOLUME_PROPERTIS message",
                              newVolProps.getVolumeName());
                    queueVolumePropertiesMessage(vInfo);
                }
                return resp.setStatus(0).build();
             }
             LOG.error("VolumeRemoveFromGfsck: VolName: {} Could not update volume properties in table. status: {}", volumeName, status);
             return resp.setStatus(status).build();
        } finally {
            volumeMap.volumesLock.unlock(volumeId);
        }
    }
    /**
     * Resolves the target by name, mount dir, volume id or root container, in that order of
     * precedence, and returns its info adjusted for the caller. In MASTER_REGISTER_READY mode only
     * the KV store volume can be looked up, by name, id or root container; anything else,
     * including every mount dir, gets 3, and the answer comes from cldbVolumeInfo.
     */
    public VolumeLookupResponse volumeLookup(RpcCallContext c,
			VolumeLookupRequest req, Common.IPAddress requestFrom) {

        VolumeLookupResponse.Builder resp = VolumeLookupResponse.newBuilder().setCreds(
                cldbServer.getCldbCreds());

        int volumeId = -1;

        Common.IPType ipType = req.hasIpType() ? req.getIpType() : IPType.INTERNAL_ONLY;
        // Credentials are only recorded in the audit record here; no permission check is made.
        CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(Op.volumeLookup);

        if (req.hasVolumeName()) {
            auditRecord.setResource(req.getVolumeName());
            if (conf.getMode() == CLDBMode.MASTER_REGISTER_READY) {
                if (!req.getVolumeName().equals(conf.getKvStoreVolumeNameNew())) {
                    // volume lookup for customer volume will fail
                    // till MapR-FS is ready.
                    return resp.setStatus(3).build();
                } else {
              volumeId = conf.getKvStoreVID();
                }
            } else {
                volumeId = getVolumeIdFromName(req.getVolumeName());
                if (volumeId == -1) {
                    return resp.setStatus(2).build();
                }
            }
        } else if (req.hasMountDir()) {
            auditRecord.setResource(req.getMountDir());
            if (conf.getMode() == CLDBMode.MASTER_REGISTER_READY) {
                return resp.setStatus(3).build();
            }
            volumeId = getVolumeIdFromPath(req.getMountDir());
            if (volumeId == -1) {
                return resp.setStatus(2).build();
            }
        } else if (req.hasVolumeId()) {
            volumeId = req.getVolumeId();
            auditRecord.setResource(Integer.toString(volumeId));
            if (conf.getMode() == CLDBMode.MASTER_REGISTER_READY &&
                volumeId != conf.getKvStoreVID()) {
                return resp.setStatus(3).build();
            }
        } else if (req.hasRootCid()) {
            int rootCid = req.getRootCid();
            auditRecord.setResource(Integer
                    .toString(rootCid));
            if (conf.getMode() == CLDBMode.MASTER_REGISTER_READY &&
                rootCid != conf.getKvStoreCID()) {
                return resp.setStatus(3).build();
            }
            ContainerInfo cInfo = containersProcessor.containerLookup(rootCid);
            if (cInfo == null) {
                return resp.setStatus(2).build();
            }
            // The root container maps to its read-write volume id when it has one, else to its own
            // volume id.
            volumeId = cInfo.hasRwVolumeId() ? cInfo.getRwVolumeId() : cInfo.getVolumeId();
        }

        if (conf.getMode() == CLDBMode.MASTER_REGISTER_READY) {
            return cldbVolumeInfo(volumeId, resp,
                            auditRecord, requestFrom, ipType);
        }
        // Root container lookup is on unless the request says otherwise.
        boolean needsCid = true;
        if (req.hasNeedsRootCid()) {
            needsCid = req.getNeedsRootCid();
        }
        VolumeInfo vInfo = volumeLookup(volumeId, needsCid);
        if (vInfo == null) {
            return resp.setStatus(2).build();
        }

        auditRecord.setResource(vInfo.getVolProperties().getVolumeName());

    		// A volume with no stored DARE setting reports DARE on when the cluster enables it
    		// both in general and for old volumes; only the reply changes, not the stored props.
    		if (!vInfo.getVolProperties().hasDareEnabled() && conf.isDareEnabled() && conf.isOldVolumesDareEnabled()) {
	    		VolumeProperties volProps =
			    vInfo.getVolProperties().toBuilder().setDareEnabled(true).build();
		    	vInfo = vInfo.toBuilder().setVolProperties(volProps).build();
    		}

        ContainerInfo cInfo = containersProcessor.containerLookupWithIPClassLocation(vInfo.getRootContainer(), ipType);
        // The root container's server list is reordered and filtered relative to the requester's
        // address; a null result gives 61.
        cInfo = cldbServer.reOrderAndFilterServerList(cInfo, requestFrom);
        if (cInfo == null) {
            LOG.debug("VolumeLookup: VID: {} Root container not found CID: {}",
                      volumeId, vInfo.getRootContainer());
            return resp.setStatus(61).build();
        }

        VolumeInfo.Builder newVolInfo = VolumeInfo.newBuilder(vInfo).setRootContainer(cInfo);
        Common.VolumeAces volumeAces = getVolumeDataAces(vInfo.getVolProperties());
        if (volumeAces != null) {
            // Policy ids become names for the client; when getVolumeDataAces returns null no ACEs
            // are sent at all.
            volumeAces = convertAccessControlIdsToNames(volumeAces);
            if (volumeAces != null) {
                newVolInfo.setVolumeAces(volumeAces);
            }
        }

        if (vInfo.getVolProperties().hasSnapshotRestoreInfo()) {
            CLDBProto.SnapshotRestoreStatusInfo snapRestInfo =
                    getSnapRestoreStatusInfo(vInfo.getVolProperties());

            if (snapRestInfo != null) {
                newVolInfo.setSnapRestoreStatusInfo(snapRestInfo);
            }
        }

        // The tenant uid is turned into a user name; if the lookup throws SecurityException the
        // uid as text is sent instead.
        if (vInfo.getVolProperties().hasTenantCreds()) {
            Security.CredentialsMsg tenantCreds = vInfo.getVolProperties().getTenantCreds();
            UnixUserGroupHelper userInfo = cldbServer.getUserInfo();
            String tenantUser = null;
            try {
                tenantUser = userInfo.getUsername(tenantCreds.getUid());
            } catch (SecurityException e) {
                // fall back to the numeric uid
            	tenantUser = Integer.toString(tenantCreds.getUid());
                LOG.error("tenant user:{} not available on cluster", tenantUser);
            }
            newVolInfo.setTenantUser(tenantUser);
        }

        // When the root container uses the actual creator id, the returned props carry the
        // volume's unique UUID as creator UUID.
        if (cInfo.getUseActualCreatorId()) {
            CLDBProto.VolumeProperties propsB =
                    CLDBProto.VolumeProperties.newBuilder(vInfo.getVolProperties())
                    .setCreatorVolumeUuid(Util.getUniqueVolumeUuid(cluster.getUuid(), vInfo.getVolProperties()))
                    .build();
            newVolInfo.setVolProperties(propsB);
        }

        VolumeProperties volProps = vInfo.getVolProperties();
        // For a tiered mirror, data in its cache volume counts as recalled and leaves the purged
        // size. Owned MB minus (owned/256*65)/1024 gives the recalled size, capped at the purged
        // size. Example: owned 10240, purged 4000: 40*65=2600, /1024=2, so 10238, capped to 4000,
        // leaving purged 0. With owned 512 and purged 1000 the deduction is 0, so recalled 512 and
        // purged 488.
        if (isTieredMirror(volProps)) {
            long cacheVolData;
            int cacheVolumeId = volProps.getTierRelationships().getBackendCacheVolumeId();
            VolumeInfoInMemory cacheVolInfo = volumeMap.getVolumeInfoInMemory(cacheVolumeId);
            if (cacheVolInfo != null) {
                CLDBProto.VolumeQuotaInfo.Builder newVolQuota = CLDBProto.VolumeQuotaInfo.newBuilder(vInfo.getVolQuota());
                // used owned to calculate recalled size of cache volume,
                cacheVolData = cacheVolInfo.getOwned();
                // subtract metadata overhead from cache volume data size
                cacheVolData = cacheVolData -  ((cacheVolData / 256) * 65) / 1024;
                // cached volume size can not be greater than purged volume data size.
                if (cacheVolData > vInfo.getVolQuota().getVolumePurgedSizeMB()) {
                    cacheVolData = vInfo.getVolQuota().getVolumePurgedSizeMB();
                }
                newVolQuota.setVolumeRecalledSizeMB(cacheVolData);
                // subtract cached volume size from mirror volume's purge_data_size.
                long volumePurged = vInfo.getVolQuota().getVolumePurgedSizeMB() - cacheVolData;
                LOG.debug("volume {} purged_data_size: {} cache_volume_owned_size: {}", volumeId, vInfo.getVolQuota().getVolumePurgedSizeMB(), cacheVolData);
                newVolQuota.setVolumePurgedSizeMB(volumePurged > 0  ? volumePurged : 0);
                newVolInfo.setVolQuota(newVolQuota.build());
            }
        }

        // When sending volume info to client need to provide stripe depth to client,
        // Otherwise EC encoding would not match as per configuration set.
        if (isECStore(volProps)) {
            VolumeProperties.Builder newProps = VolumeProperties.newBuilder(vInfo.getVolProperties());
            // An EC store without a stored stripe depth is reported with 4 MB.
            if (!volProps.hasEcStripeDepthMB()) {
                newProps.setEcStripeDepthMB(4);
            } else {
                newProps.setEcStripeDepthMB(volProps.getEcStripeDepthMB());
            }
            newVolInfo.setVolProperties(newProps.build());
        }

        // Cluster capacity, used and free sizes are added only when the request asks.
        if (req.hasNeedClusterInfo() && req.getNeedClusterInfo()) {
            resp.setClusterCapacitySizeMB(cldbServer.getClusterCapacityMB());
            resp.setClusterOccupiedSizeMB(cldbServer.getClusterUsedMB());
            resp.setClusterFreeSizeMB(cldbServer.getClusterAvailableMB());
        }
        return resp.setStatus(0).setVolInfo(newVolInfo).build();
    }

    /**
     * Answers a lookup from the server's own volume props and the KV store container while in
     * MASTER_REGISTER_READY mode. The reply's volume id is always the KV store id, whatever was
     * passed in; missing props give 3 and a missing container 61. DARE defaulting and root
     * container address handling match volumeLookup.
     */
    private VolumeLookupResponse cldbVolumeInfo(int volumeId,
            VolumeLookupResponse.Builder resp, AuditRecord auditRecord,
            Common.IPAddress requestFrom, Common.IPType ipType) {
        VolumeProperties volProps = cldbServer.getCldbVolProps();
        if (volProps == null) {
            LOG.debug("[volume lookup] Missing volume properties for volume with id {}", volumeId);
            return resp.setStatus(3).build();
    	}

        ContainerInfo cInfo = containersMap.containerLookup(conf.getKvStoreCID());
        if (cInfo == null) {
            LOG.debug("VolumeLookup: VID: {} Root container not found CID: {}", volumeId, conf.getKvStoreCID());
            return resp.setStatus(61).build();
        }

    	if (!volProps.hasDareEnabled() && conf.isDareEnabled() && conf.isOldVolumesDareEnabled()) {
       	    volProps = volProps.toBuilder().setDareEnabled(true).build();
    	}

    	auditRecord.setResource(volProps.getVolumeName());

        cInfo = containersProcessor.containerLookupWithIPClassLocation(cInfo, ipType);
        cInfo = cldbServer.reOrderAndFilterServerList(cInfo, requestFrom);

        VolumeInfo.Builder newVolInfo =
                VolumeInfo.newBuilder().setVolProperties(volProps)
                .setVolumeId(conf.getKvStoreVID()).setRootContainer(cInfo);

        return resp.setStatus(0).setVolInfo(newVolInfo).build();
    }

    /**
     * On a read-only slave the table builds the info, with the map passed in; otherwise the map
     * returns it, honouring needsCid.
     */
    private VolumeInfo volumeLookup(int volumeId, boolean needsCid) {
        if (conf.getMode() == CLDBMode.SLAVE_READ_ONLY) {
            // Slave returns the information directly from the table
             return tableStore.volumeLookup(volumeId, volumeMap);
        }
        return volumeMap.getFullVolumeInfo(volumeId, needsCid);
    }

    // helper for unit tests
    RWContainerDB getRWContainerDBHandle() {
        return RWContainerDB.getInstance();
    }

    /**
     * Creator UUID by precedence: the computed unique UUID if the volume uses the actual creator
     * id, else the stored creator UUID, else null for a mirror volume, else a UUID with the
     * volume's own UUID in id640 and 0 in id641.
     */
    public GuidMsg getCreatorVolumeUuid(VolumeProperties volProps) {
        if (volProps.getUseActualCreatorId()) {
            return Util.getUniqueVolumeUuid(cluster.getUuid(), volProps);
        } else if (volProps.hasCreatorVolumeUuid()) {
            return volProps.getCreatorVolumeUuid();
        } else if (volProps.getIsMirrorVol()) {
            return null;
        } else {
            Common.GuidMsg.Builder uuid = Common.GuidMsg.newBuilder();
            uuid.setId640(volProps.getVolumeUUID());
            uuid.setId641(0);
            return uuid.build();
        }
    }

    /**
     * Records a root container under a key built from the volume and container ids; an existing
     * entry returns 0 without a second insert, so repeated calls are harmless.
     */
    public int insertRootContainerEntry(int volumeId, int containerId) {
        long key = Util.makeLongFromInts(volumeId, containerId);

        if (getRWContainerDBHandle().lookupNonMCVolumeMap(key) != null) {
            LOG.info("[Root Container entry already present] volumeId: {} containerId: {}", volumeId, containerId);
            return 0;
        }

        LOG.info("[Adding root container entry] volumeId: {} containerId: {}", volumeId, containerId);
        return getRWContainerDBHandle().insertInNonMCVolumeMap(key);
    }

    /**
     * Audit fields are filled even when balancing is off; with balancing disabled the reply is 95
     * and the request never reaches volumeBalancer.
     */
    public VolumeBalanceResponse balanceVolume(RpcCallContext c, VolumeBalanceRequest request) {

        CredentialsMsg creds = cldbServer.getUserCreds(c, request.hasCreds() ? request.getCreds() : null);

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(Op.balanceVolumeContainers);


        if (conf.isVolumeBalancingEnabled() == false) {
            return VolumeBalanceResponse.newBuilder().setStatus(95)
                            .setMessage("volume balancing not enabled...to enable set config value cldb.volume.balancing.enable to 1").build();
        }
        return volumeBalancer.processVolumeBalanceRequest(request);
    }

    public VolumeDareClearResponse updateDare(RpcCallContext c, VolumeDareClearRequest req) throws Exception {
        return volumeUpdateManager.updateDare(c, req);
    }

    /**
     * Asks the cached volume for the data size between two snapshots, under the volume's lock.
     * Missing creds give 1; a missing volume or snapshot id, or a volume not in the map, gives 22.
     * The size is reported in MB, as the log line states.
     */
    public GetDataSizeToMirrorResponse getDataSizeToMirror(RpcCallContext c, GetDataSizeToMirrorRequest request) {

        GetDataSizeToMirrorResponse.Builder resp = GetDataSizeToMirrorResponse.newBuilder();


        CredentialsMsg creds = cldbServer.getUserCreds(c, request.hasCreds() ? request.getCreds() : null);
        if (creds == null) {
            LOG.debug("GetDataSizeToMirror : Creds are not populated in the request");
            return resp.setStatus(1).build();
        }

        if (!request.hasVolumeId() ||
            !request.hasCurSnapId() || !request.hasPrevSnapId()) {
            // invalid request
            LOG.debug("GetDataSizeToMirror : Request does not have required fields");
            return resp.setStatus(22).build();
        }

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(Op.getDataSizeToMirror);

        int volumeId = request.getVolumeId();

        long sizeToMirror = 0;
        volumeMap.volumesLock.lock(volumeId);
        try {
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            if (volInfo == null) {
                LOG.debug("GetDataSizeToMirror : Invalid volume id {}", volumeId);
                return resp.setStatus(22).build();
            }
            auditRecord.setResource(volInfo.getVolumeName());
            sizeToMirror = volInfo.getDataSizeToMirror(request.getPrevSnapId(),
                                                       request.getCurSnapId());

        } finally {
            volumeMap.volumesLock.unlock(volumeId);
        }

        LOG.debug("GetDataSizeToMirror : previous snapshot id {}, current snapshot id {}, "
                  + "sizeToMirror {} MB",
                  request.getPrevSnapId(), request.getCurSnapId(), sizeToMirror);

        return resp.setStatus(0).setDataSizeToMirror(sizeToMirror).build();
    }

    /**
     * Volumes queued for balancing, kept in insertion order without duplicates; adding an id
     * already present returns false.
     */
    Set<Integer> balanceList = new LinkedHashSet<Integer>();

    // add it to the balance list
    public boolean addToBalanceList(Integer volumeId) {
        return balanceList.add(volumeId);
    }

    /**
     * Returns the live set, not a copy, so callers see and change the same set.
     */
    public Set<Integer> getVolumesToBeBalanced() {
        return balanceList;
    }

    //verify whether the user can tag the volume with the specified security policies
    public boolean canTagWithSecurityPolicies(Common.VolumeAces currentAccessControl) {
        if (currentAccessControl.getPolicyIdsCount() == 0) {
            //deleting volume aces, so nothing to check
            return true;
        }
        if ((currentAccessControl.getCompositePolicyId() == 0 && currentAccessControl.getPolicyIdsCount() > 0) ||
                (currentAccessControl.getCompositePolicyId() != 0 && currentAccessControl.getPolicyIdsCount() == 0)) {
            LOG.error("canTagWithSecurityPolicies: Invalid CompositeId or Policy Count in VolumeAces");
            return false;
        }

        for (int polId : currentAccessControl.getPolicyIdsList()) {
            if (!securityPolicyMap.isPolicyTaggable(polId)) {
                return false;
            }
        }
        return true;
    }

    //convert the security policy Ids to policy names as the client won't know the name to id mapping
    public VolumeAces convertAccessControlIdsToNames(Common.VolumeAces inputAccessControl) {
        // Copies everything, clears both policy lists and re-adds names for the ids; the flags and
        // composite id are set again explicitly. Names are added in the returned map's iteration
        // order.
        VolumeAces.Builder accessControlB = Common.VolumeAces.newBuilder(inputAccessControl)
                .clearPolicyNames().clearPolicyIds()
                .setEnforceAces(inputAccessControl.getEnforceAces())
                .setEnforcePolicies(inputAccessControl.getEnforcePolicies())
                .setCompositePolicyId(inputAccessControl.getCompositePolicyId())
                .setEnableAuditOnlyPolicyCheck(inputAccessControl.getEnableAuditOnlyPolicyCheck());

        if (inputAccessControl.getPolicyIdsList().size() == 0) {
            return accessControlB.build();
        }

        //convert security policy ids back to names, they may not be sorted
        Map<Integer, String> secPolicyNameMap = securityPolicyMap.getSecurityPolicyNames(inputAccessControl.getPolicyIdsList());
        for (String policyName : secPolicyNameMap.values()) {
            accessControlB.addPolicyNames(policyName);
        }

        return accessControlB.build();
    }

    /**
     * True while a tier volume's backend creation is flagged in progress; volumeCreate clears this
     * flag on every volume it links. Null gives false.
     */
    public boolean wasTierVolumeCreationIncomplete(VolumeProperties volProps) {
        return volProps != null ? volProps.getBackendVolumeCreateInProg() : false;
    }
    
    /**
     * For a read-write volume, sets the mirror container to 0 on each of its containers, each
     * under its own container lock. A mirror volume is left alone and still gets 0; an unknown
     * name gets 2. Containers missing from the map are skipped.
     */
    public VolumeFixPromotedResponse fixPromotedVolumeMirrorInfo(String volname) {
        VolumeFixPromotedResponse.Builder resp = VolumeFixPromotedResponse.newBuilder();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemoryFromName(volname);
        if (volInfo == null) {
            LOG.error("Volume[{}] not found, skipping fixing of mirror info.", volname);
            return resp.setStatus(2).build();
        }
        if (volInfo.getVolumeProperties().getIsMirrorVol()) {
            LOG.error("Volume[{}] is not a RW volume, skipping fixing of mirror info.", volname);
            return resp.setStatus(0).build();
        }
        List<Integer> cidList = VolumeCidScanner.getInstance().getContainersList(volInfo.getVolumeId());
        for (int cid : cidList) {
            containersMap.lockContainer(cid);
            try {
                ContainerInfo cInfo = containersMap.containerLookup(cid);
                if (cInfo == null) {
                    continue;
                }
                MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
                mCInfo.setMirrorContainer(0);
                ContainerUpdater.getInstance().updateStaticContainerInfo(mCInfo);
            } finally {
                containersMap.unlockContainer(cid);
            }
        }
        return resp.setStatus(0).build();
    }
    
    /**
     * Attaches security policies to many volumes. Per volume: names of policies already on the
     * volume are merged into the requested set, the policy server returns a composite id and
     * policy ids for that set, and the ACEs are updated through volumeUpdateManager with server
     * credentials. Any failure skips that volume; status 0 needs every volume tagged, else 22.
     */
    public CLDBProto.SecurityPolicyBulkAttachResponse 
        attachSecurityPolicy(CLDBProto.SecurityPolicyBulkAttachRequest req) {
        
        // Duplicate names collapse, so the success count is compared with the number of distinct
        // volume names.
        Set<String> volNames = new HashSet<String> (req.getVolumeNamesList());
        Set<String> polNames = new HashSet<String> (req.getPolicyNamesList());
        
        CLDBProto.SecurityPolicyBulkAttachResponse.Builder resp =
            CLDBProto.SecurityPolicyBulkAttachResponse.newBuilder();
        
        if (volNames == null || polNames == null ||
                volNames.isEmpty() || polNames.isEmpty()) {
            String errMsg = "Invalid Volumes " +  volNames + " or security policies " + polNames;
            LOG.error(errMsg);
            resp.setErrMsg(errMsg);
            resp.setStatus(22);
            return resp.build();
        }
        
        int count = 0;
        
        for (String volumeName: volNames) {
            // Reset per volume, because the previous volume's existing policy names were merged
            // into this set.
            polNames = new HashSet<String> (req.getPolicyNamesList());
            VolumeInfoInMemory volInfo = 
                volumeMap.getVolumeInfoInMemoryFromName(volumeName);
            if (volInfo == null) {
                LOG.error("Couldnt get volume info for volume {}", volumeName);
                continue;
            }
            
            VolumeProperties oldVolProps = 
                volumeMap.getVolumeProperties(volInfo.getVolumeId());
            if (oldVolProps == null) {
                LOG.error("Couldnt get volume properties for volume {}", volumeName);
                continue;
            }
            List<Integer> polIds = null;
            int compositeId = 0;
            Common.VolumeAces volumeAces = 
                    VolumeManager.getInstance().getVolumeDataAces(oldVolProps);
            byte[] data = null;
                  
            try {
                // Volumes without ACEs or without policies skip the lookup and use only the
                // requested names.
                if (volumeAces != null && volumeAces.getPolicyIdsCount() > 0) {
                    LookupSecurityPolicyRequest securityPolicyInfo = 
                        PolicyServerProto.LookupSecurityPolicyRequest.newBuilder()
                        .setCreds(cldbServer.cldbCreds)
                        .addAllPolicyIds(volumeAces.getPolicyIdsList())
                        .build();
                    // All Policies are fetched from current cluster
                    LOG.info("securityPolicyLookup(): Sending request to current cluster");
                    data = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(
                        PolicyServerProto.SecurityPolicyProc.LookupSecurityPolicyProc.getNumber(),
                        securityPolicyInfo, PolicyServerProto.LookupSecurityPolicyResponse.class);
                    if (data != null) {
                        LookupSecurityPolicyResponse lookupresp =
                            LookupSecurityPolicyResponse.parseFrom(data);
                        if (lookupresp.getStatus() != 0) {
                            LOG.error("Lookup of existing policy ids {} failed for volume {}, error {}",
                                volumeAces.getPolicyIdsList(),
                                volumeName, lookupresp.getStatus());
                            continue;
                        } else {
                            for (SecurityPolicyProperties spPorp : 
                                lookupresp.getPropertiesList()) {
                                polNames.add(spPorp.getPolicyName());
                            }
                        }
                    } else {
                        // A null lookup reply is thrown here and caught below, which logs and
                        // skips the volume.
                        throw new CLIProcessingException("Exception while processing RPC");
                    }
                }
                GetCompositePolicyIdRequest.Builder reqB =
                    PolicyServerProto.GetCompositePolicyIdRequest.newBuilder();
                reqB.setCreds(cldbServer.cldbCreds);
                reqB.addCompositePolicyInfos(CompositePolicyInfo.newBuilder().addAllPolicyNames(polNames).build());
                reqB.setShouldCreate(true);

                data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.PolicyServerProgramId.getNumber(),
                    PolicyServerProto.SecurityPolicyProc.GetCompositePolicyIdProc.getNumber(),
                    reqB.build(), PolicyServerProto.GetCompositePolicyIdResponse.class);

                if (data != null) {
                    GetCompositePolicyIdResponse compIdResp = PolicyServerProto.GetCompositePolicyIdResponse.parseFrom(data);

                    if (compIdResp.getStatus() == 0) {
                        Common.CompositePolicyInfo cIdInfo = compIdResp.getRetCompositePolicyInfo(0);
                        polIds = cIdInfo.getPolicyIdsCount() > 0 ?
                            cIdInfo.getPolicyIdsList() : null;
                        compositeId = cIdInfo.hasCompositePolicyId() ?
                                cIdInfo.getCompositePolicyId() : 0;
                        // Either value missing skips the volume.
                        if (compositeId == 0 || polIds == null) {
                            LOG.error("Invalid Composite ID either policy server is down or " +
                                    "non-taggable security policy");
                            continue;
                        }
                    } else {
                        // A non-zero status leaves compositeId at 0, so the check after the try
                        // logs and skips the volume.
                        if (compIdResp.getErrMsg() != null &&
                                !compIdResp.getErrMsg().isEmpty()) {
                            LOG.error("Error fetching compositeID: "+ compIdResp.getErrMsg());
                        }
                    }
                } else {
                    continue;
                }
            } catch (Exception e) {
                LOG.error("SendRequest Exception: " , e);
                continue;
            }
            
            // fetch policy ids for the composite ids
            Common.VolumeAces.Builder acesBuilder = VolumeAces.newBuilder();
            if (compositeId != 0 && polIds != null) {
                acesBuilder.setCompositePolicyId(compositeId);
                acesBuilder.addAllPolicyIds(polIds);
                VolumeUpdateRequest.Builder volumeUpdate =
                    VolumeUpdateRequest.newBuilder();
                
                volumeUpdate.setCreds(cldbServer.cldbCreds);
                volumeUpdate.setVolumeAces(acesBuilder.build());
                // The props carry only the volume id; the new ACEs travel in volumeAces.
                VolumeProperties volProps = VolumeProperties.newBuilder()
                                            .setVolumeId(volInfo.getVolumeId()).build();
                volumeUpdate.setVolProperties(volProps);
                volumeUpdate.setCreds(cldbServer.cldbCreds);
                
                VolumeUpdateResponse volUpdateResp = null;
                try {
                    volUpdateResp = this.volumeUpdateManager.volumeUpdate(null, 
                                                            volumeUpdate.build());
                    if (volUpdateResp.getStatus() == 0) {
                        LOG.info("Volume update success. Updated volume {}",
                            volumeName);
                        count += 1;
                    } else {
                        LOG.error("Volume update failed for volume {} error {}",
                            volumeName, volUpdateResp.getStatus());
                        LOG.error(volUpdateResp.getErrMsg());
                    }
                } catch (Exception e) {
                    LOG.error("Volume update failed for volume {} with exception",
                        volumeName);
                    if (LOG.isDebugEnabled()) {
                        e.printStackTrace();
                    }
                }
            } else {
                LOG.error("Invalid Composite ID either policy server is down or "
                        + "non-taggable security policy provided");
            }
        }
        // Skipped and failed volumes leave count short of the volume total, which gives 22 and a
        // pointer to the logs.
        if (count == volNames.size()) {
            return resp.setStatus(0).build();
        } else {
            String errMsg = "Some volumes couldnt be tagged, check CLDB logs for details";
            resp.setStatus(22);
            resp.setErrMsg(errMsg);
            return resp.build();
        }
    }
}

/*
 * Manages storage tiers: it serves the create, modify, remove, list and lookup requests, stores
 * tier records through the shared table, and keeps an in-memory cache of tier properties keyed by
 * tier id. Each successful change writes the table first, then reads the stored record back and
 * enriches it with the meta volume's mount path and name from the volume manager. It then puts the
 * enriched record in the cache, bumps a version counter and queues the change for the gateways.
 * Create and remove also create or force-remove the tier's meta volume. Lookups, listings and
 * gateway resyncs read only the cache, so a tier missing from the cache is invisible to them even
 * if the table holds it.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.listsorter.TierListSorter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.ConfigVolumeMappingTable;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TierManager {

    /**
     * Tier ids are drawn from the cluster defaults' read-write volume id range; getNewTierId only
     * returns values strictly between this minimum and TIER_ID_MAX.
     */
    public static int TIER_ID_MIN = Common.MapRClusterDefaults.getDefaultInstance().getRwVolumeMin();
    public static int TIER_ID_MAX = Common.MapRClusterDefaults.getDefaultInstance().getRwVolumeMax();
    /**
     * Returned by the table's name-to-id lookup when no tier has the given name, and used here as
     * the "no tier" marker.
     */
    public static int TIER_ID_INVALID = -1;

    private static TierManager s_instance;

    /**
     * Version of the tier set; it goes up by one after each successful create, modify or remove.
     * It is only changed inside synchronized methods, but getTierUpdateVn reads it without the
     * lock.
     */
    private int tierUpdateVn;

    /**
     * Tier id to enriched tier properties, which carry the meta volume path and name. It is a
     * concurrent map because tierLookup, getTierList(RpcCallContext, ...) and
     * sendTierPropsToGateway read or iterate it without holding the instance lock, while
     * synchronized methods write it.
     */
    private final Map<Integer, CLDBProto.TierProperties> tierPropertiesCache;
    private final Table              tableStore = Table.getInstance();
    private final CLDBServer         cldbServer = CLDBServerHolder.getInstance();
    private final VolumeManager      volumeManager = VolumeManager.getInstance();
    private Random randTierId = new Random();
    private final ActiveVolumeMap    volumeMap = ActiveVolumeMap.getInstance();
    private final Topology           topology;
    private final CLDBConfiguration  conf;
    /**
     * Largest number of tier records put into one gateway command by sendTierPropsToGateway.
     */
    private final int                TIER_PROPS_RPC_PAYLOAD_MAX = 16;
    private static final Logger      LOG = LogManager.getLogger(TierManager.class);

    private TierManager () {
        tierUpdateVn = 0;
        conf = CLDBConfigurationHolder.getInstance();
        tierPropertiesCache = new ConcurrentHashMap<>();
        topology = Topology.getInstance();
    }

    /**
     * Lazily builds the single instance under the class lock, so concurrent first callers share
     * one object.
     */
    public synchronized static TierManager getInstance() {
        if (s_instance == null) {
            s_instance = new TierManager();
        }
        return s_instance;
    }

    /**
     * Draws random ids until one is above TIER_ID_MIN and absent from the cache. The draw is in
     * [0, TIER_ID_MAX), so the result always lies in (TIER_ID_MIN, TIER_ID_MAX). Uniqueness is
     * checked against the cache only, not the table. The loop has no bound, so it spins for as
     * long as it keeps drawing ids that are out of range or already taken.
     */
    private int getNewTierId() {
        int tierId = TIER_ID_INVALID;
        CLDBProto.TierProperties tierProps = null;
        for(;;) {
            // Pick a random id above TIER_ID_MIN that is not already in use.
            tierId = randTierId.nextInt(TIER_ID_MAX);
            if (tierId <= TIER_ID_MIN) {
                continue;
            }
            tierProps = tierLookup(tierId);
            if (tierProps == null) {
                break;
            }
        }
        return tierId;
    }

    /**
     * Validates the caller and request, creates the tier's meta volume, then persists the tier. If
     * persisting fails, the volume just created is force-removed so no orphan is left. On success
     * the stored record is re-read, enriched and cached before the gateways are told, because the
     * queued entry comes from tierLookup, which reads the cache.
     */
    public synchronized CLDBProto.TierCreateResponse tierCreate(RpcCallContext c,
            CLDBProto.TierCreateRequest req) throws Exception {
        CLDBProto.TierCreateResponse.Builder resp = CLDBProto.TierCreateResponse.newBuilder().setCreds(cldbServer.getCldbCreds());
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        // The error checks run in a fixed order: missing credentials, feature disabled, absent
        // properties, duplicate name (status 17) and then privileges. A duplicate name is
        // therefore reported before the permission check.
        if (creds == null) {
            return resp.setErrMsg("Tier Creation Failed: Missing Credentials in the Request").setStatus(1).build();
        }
        if (!conf.tieringSupportFeatureEnabled()) {
            return resp.setErrMsg("Tier Creation Failed: Feature not enabled.").setStatus(22).build();
        }
        CLDBProto.TierProperties tierProps = req.getTierProperties();
        if (tierProps == null) {
            LOG.error("TierCreate: Failing the request, request has no properties.");
            return resp.setErrMsg("Tier Creation Failed: Tier properties not found in create request.").setStatus(22).build();
        }

        String tierName = tierProps.getTierName();
        String volumeName = tierProps.getMetaVolumeName();
        String mountPath = tierProps.getMetaVolumePath();

        int tierId = tableStore.tierIdFromName(tierName);
        if (tierId != TIER_ID_INVALID) {
            return resp.setStatus(17).build();
        }

        if (!Cluster.getInstance().canPerformAction(creds, SecurityCommandHelper.CLUSTER_VOLUME_CREATE_MASK)) {
            return resp.setStatus(1).setErrMsg("Tier Creation Failed: No privileges to create Tier").build();
        }

        // Tiers whose name carries the automatic erasure-coding prefix are owned by the server's
        // own credentials, and those credentials are also used for the volume create and the audit
        // record.
        if (tierName.startsWith(CLDBProto.DefaultECConstants.getDefaultInstance().getAutoEcTierPrefix())) {
             creds = cldbServer.getCldbCreds();
             LOG.info("Internal Ops tier create : {} ownerId will be : {}", tierName, creds.getUid());
        }

        Security.AccessControlList.Builder aclBuilder = Security.AccessControlList.newBuilder();

        // Minimum replication is enforced on the meta volume only when the whole topology has at
        // least 5 nodes. For example, a 4-node cluster creates the volume with enforcement off.
        boolean enforceMinRepl = true;
        int numNodes = topology.getNumNodesInTopology("/");
        if (numNodes < 5) {
            enforceMinRepl = false;
        }

        CLDBProto.VolumeProperties.Builder volPropsBuilder = CLDBProto.VolumeProperties.newBuilder()
            .setVolumeName(volumeName)
            .setOwnerId(creds.getUid())
            .setMountDir(mountPath)
            .setEnforceMinReplication(enforceMinRepl)
            .setAcl(aclBuilder.build());

        // The optional topology from the request restricts where the meta volume is placed;
        // without it the volume manager applies its default.
        if (req.hasMetaVolumeTopology()) {
            volPropsBuilder.setTopology(CLDBProto.VolumeTopology.newBuilder().setTopologyRestricted(
                                         req.getMetaVolumeTopology()).build());
        }

        CLDBProto.VolumeProperties volProps = volPropsBuilder.build();
        CLDBProto.VolumeCreateRequest.Builder volumeCreate = CLDBProto.VolumeCreateRequest.newBuilder();
        volumeCreate.setVolProperties(volProps);
        volumeCreate.setCreds(creds);
        CLDBProto.VolumeCreateResponse volResp = volumeManager.volumeCreate(null, volumeCreate.build());
        // Only an explicit non-zero status counts as failure here; a response without a status
        // falls through to the property checks below.
        if (volResp.hasStatus() && volResp.getStatus() != 0) {
            LOG.error("TierCreate : Failed to create volume {}", volumeName);
            return resp.setErrMsg("Tier Creation failed to create volume").setStatus(volResp.getStatus()).build();
        }

        // If the response carries volume properties, they replace the locally built ones so that
        // the real volume id and mount directory are copied into the tier. Otherwise volProps
        // keeps the request-side properties.
        if (volResp.hasVolProperties()) {
             volProps = volResp.getVolProperties();
             if(volProps == null || !volProps.hasVolumeId()) {
                 LOG.error("TierCreate : Failed to create volume {}", volumeName);
                 return resp.setErrMsg("Tier Creation failed to create volume").setStatus(22).build();
             }
        }

        CLDBProto.TierProperties.Builder newTierProps = CLDBProto.TierProperties.newBuilder(tierProps);
        newTierProps.setDbVolumeId(volProps.getVolumeId());
        if (volProps.hasMountDir()) {
            newTierProps.setMetaVolumePath(volProps.getMountDir());
        }
        if (volProps.hasTopology()) {
            newTierProps.setDbTopology(volProps.getTopology().getTopologyRestricted());
        }

        // The tier's UUID is split into two 64-bit halves: the low bits go to id640 and the high
        // bits to id641.
        Common.GuidMsg.Builder uuid = Common.GuidMsg.newBuilder();
        UUID u = UUID.randomUUID();
        uuid.setId640(u.getLeastSignificantBits());
        uuid.setId641(u.getMostSignificantBits());

        newTierProps.setTierId(getNewTierId());
        newTierProps.setUuid(uuid.build());

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.tierCreate);
        auditRecord.setResource(tierName);
        // Changed key values are recorded only for RPC calls. They are computed against empty
        // properties, so every set field of the new tier appears as a change.
        if (c != null) {
            CLDBProto.TierProperties dummyProps = CLDBProto.TierProperties.newBuilder().build();
            auditRecord.addAllKeyValues(Util.getChangedTierProps(dummyProps, newTierProps.build()));
        }
        // The persisted record has the meta volume path, name and topology stripped by
        // optimizeTierProps. The tier id is read back by name rather than taken from the builder.
        int status = tableStore.tierCreate(optimizeTierProps(newTierProps.build()));
        if (status == 0) {
            tierId = tableStore.tierIdFromName(tierName);
            // Re-reads the record from the table and refills path and name from the volume before
            // caching. If that enrichment fails, nothing is cached and the tierLookup used for the
            // gateway queue below finds no entry.
            addToTierPropsCache(populateInMemoryTierProps(tierLookupFromTable(tierId)));
            tierUpdateVn++;

            // Add the work directly to the gateway queue.
            TierGatewayHandler gatewayHandler =  TierGatewayHandler.getInstance();
            // The gateway map gets the full builder state, including meta volume fields, while the
            // queued work item is the cached copy.
            gatewayHandler.updateTierToGatewayMap(tierId, newTierProps.build());
            gatewayHandler.queueTierUpdateToGateway(Collections.singletonList(tierLookup(tierId)),
                    CLDBProto.GatewayCommand.GatewayWork.ADD_TIER_PROPS);

            LOG.info("TierCreate: Created Tier {}", tierName);
            return resp.setErrMsg("Tier created successfully").setStatus(status).build();
        } else {
            LOG.error("TierCreate : Could not create tier {} status {}", tierName, status);
            // Rollback of the meta volume created above. It uses forced removal with the same
            // credentials that created it, and its result is not checked.
            volumeManager.removeVolume(null, CLDBProto.VolumeRemoveRequest.newBuilder()
                .setVolumeName(volumeName).setCreds(creds).setForceRemove(true).build());
            return resp.setErrMsg("Tier Creation Failed I/O error").setStatus(status).build();
        }
    }

    /**
     * Merges a chosen set of fields from the request into the stored properties: credential,
     * maximum object size, throttling, object store type, url and tier credentials. Any other
     * field in the request is ignored. Changing the object store family, the url, the region or
     * the bucket needs the force flag. On success the cache is refreshed from the table, the
     * version is bumped and the gateways get an update.
     */
    public synchronized CLDBProto.TierModifyResponse tierModify(RpcCallContext c,
            CLDBProto.TierModifyRequest req) throws Exception {
        CLDBProto.TierModifyResponse.Builder resp = CLDBProto.TierModifyResponse.newBuilder().setCreds(cldbServer.getCldbCreds());
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            return resp.setStatus(1).build();
        }

        CLDBProto.TierProperties tierProps = req.getTierProperties();
        if (tierProps == null) {
            LOG.error("TierModify: Failing the request, request has no properties.");
            return resp.setStatus(22).build();
        }
        // Force defaults to false when the request does not set it.
        boolean forceModify = req.hasForce() ? req.getForce() : false;

        String tierName = tierProps.getTierName();
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.tierModify);
        auditRecord.setResource(tierName);

        if (!Cluster.getInstance().canPerformAction(creds, SecurityCommandHelper.CLUSTER_VOLUME_CREATE_MASK)) {
            return resp.setStatus(1).build();
        }

        int tierId = tableStore.tierIdFromName(tierName);
        if (tierId == TIER_ID_INVALID) {
            return resp.setStatus(2).build();
        }

        // The builder starts from the stored record, so fields the request leaves unset keep their
        // stored values.
        CLDBProto.TierProperties oldTierProps = tableStore.tierPropertiesLookup(tierId);
        CLDBProto.TierProperties.Builder newTierProps = CLDBProto.TierProperties.newBuilder(oldTierProps);
        if (tierProps.hasCredential()) {
            newTierProps.setCredential(tierProps.getCredential());
        }
        if (tierProps.hasMaxObjSize()) {
            newTierProps.setMaxObjSize(tierProps.getMaxObjSize());
        }
        if (tierProps.hasThrotteling()) {
            newTierProps.setThrotteling(tierProps.getThrotteling());
        }
        if(tierProps.hasObjectStoreType()) {
            // Without force, switching between an S3-named and an Azure-named store type is
            // rejected with status 22. Other type changes, and any change with force, go through.
            if (!forceModify && isViolatingTagModify(tierProps.getObjectStoreType().name(), oldTierProps.getObjectStoreType().name())) {
                String errMsg = "Violating storage type modification policy. Read documentation for tier modify or use -force option";
                LOG.error(errMsg);
                return resp.setStatus(22).setErrMsg(errMsg).build();
            }
            LOG.info("Changing object store type from {} to {}", oldTierProps.getObjectStoreType().name(), tierProps.getObjectStoreType().name());
            newTierProps.setObjectStoreType(tierProps.getObjectStoreType());
        }

        // The audit diff is taken at this point. It covers the fields merged above but not the url
        // or tier credential changes applied below.
        auditRecord.addAllKeyValues(Util.getChangedTierProps(oldTierProps, newTierProps.build()));

        if (tierProps.hasUrl()) {
            if (!forceModify) {
                String errMsg = "url can not be modified, use -force option";
                LOG.error(errMsg);
                return resp.setStatus(22).setErrMsg(errMsg).build();
            }
            LOG.info("Changing url to {}", tierProps.getUrl());
            newTierProps.setUrl(tierProps.getUrl());
        }

        if (tierProps.hasTierCreds()) {
            // Tier credentials are merged field by field on top of the stored ones, so a request
            // that sends only a new access key keeps the stored secret key, region and bucket.
            Security.TierCredentials.Builder tierCredentials;
            if (oldTierProps.hasTierCreds())
                tierCredentials = Security.TierCredentials.newBuilder(oldTierProps.getTierCreds());
            else
                tierCredentials = Security.TierCredentials.newBuilder();
            if (tierProps.getTierCreds().hasCredType()) {
                tierCredentials.setCredType(tierProps.getTierCreds().getCredType());
            }
            if (tierProps.getTierCreds().hasAccessKey()) {
                tierCredentials.setAccessKey(tierProps.getTierCreds().getAccessKey());
            }
            if (tierProps.getTierCreds().hasSecretKey()) {
                tierCredentials.setSecretKey(tierProps.getTierCreds().getSecretKey());
            }
            // A region or bucket change needs force only when the new value differs from the
            // stored one. Sending the same value is accepted without force and changes nothing.
            if (tierProps.getTierCreds().hasRegion() && tierProps.getTierCreds().getRegion() != null
                    && oldTierProps.getTierCreds().getRegion() != null
                    && !tierProps.getTierCreds().getRegion().equals(oldTierProps.getTierCreds().getRegion())) {
                if (!forceModify) {
                    String errMsg = "Region name can not be modified, use -force option";
                    LOG.error(errMsg);
                    return resp.setStatus(22).setErrMsg(errMsg).build();
                }
                LOG.info("Changing region name to {}", tierProps.getTierCreds().getRegion());
                tierCredentials.setRegion(tierProps.getTierCreds().getRegion());
            }
            if (tierProps.getTierCreds().hasBucketName() && tierProps.getTierCreds().getBucketName() != null
                    && oldTierProps.getTierCreds().getBucketName() != null
                    && !tierProps.getTierCreds().getBucketName().equals(oldTierProps.getTierCreds().getBucketName())) {
                if (!forceModify) {
                    String errMsg = "Bucket name can not be modified, use -force option";
                    LOG.error(errMsg);
                    return resp.setStatus(22).setErrMsg(errMsg).build();
                }
                LOG.info("Changing bucket name to {}", tierProps.getTierCreds().getBucketName());
                tierCredentials.setBucketName(tierProps.getTierCreds().getBucketName());
            }
            if (tierProps.getTierCreds().hasCredType()) {
                tierCredentials.setCredType(tierProps.getTierCreds().getCredType());
            }
            newTierProps.setTierCreds(tierCredentials.build());
        }

        // Only the table status is returned; cache, version and gateway are touched only when it
        // is 0.
        int status = tableStore.updateTierProperties(newTierProps.build());

        if (status == 0) {
            addToTierPropsCache(populateInMemoryTierProps(tierLookupFromTable(tierId)));
            tierUpdateVn++;
            // tellGateway
            TierGatewayHandler gatewayHandler =  TierGatewayHandler.getInstance();
            gatewayHandler.queueTierUpdateToGateway(Collections.singletonList(tierLookup(tierId)),
                    CLDBProto.GatewayCommand.GatewayWork.UPDATE_TIER_PROPS);
            LOG.info("TierModify: Modified Tier {}", tierName);
        } else {
            LOG.error("TierModify: Could not modify tier {} status {}", tierName, status);
        }
        return resp.setStatus(status).build();
    }

    /**
     * Removes a tier that no volume maps to, tells the gateways, evicts it from the cache and then
     * force-removes its meta volume. Removing the volume comes last, so if that step fails the
     * tier stays removed and the response carries the volume's status with an explanatory message.
     */
    public synchronized CLDBProto.TierRemoveResponse tierRemove(RpcCallContext c,
            CLDBProto.TierRemoveRequest req) throws Exception {
        CLDBProto.TierRemoveResponse.Builder resp = CLDBProto.TierRemoveResponse.newBuilder().setCreds(cldbServer.getCldbCreds());
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            return resp.setStatus(1).build();
        }

        String tierName = req.getTierName();
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.tierRemove);
        auditRecord.setResource(tierName);

        if (!Cluster.getInstance().canPerformAction(creds, SecurityCommandHelper.CLUSTER_VOLUME_CREATE_MASK)) {
            return resp.setStatus(1).build();
        }

        // Removal takes a tier name only, and the record is looked up in the table rather than the
        // cache.
        CLDBProto.TierProperties tierProps = tableStore.tierPropertiesLookup(tierName);
        if (tierProps == null) {
            return resp.setStatus(2).build();
        }

        // The stored record has no meta volume name, because optimizeTierProps cleared it, so the
        // name is rebuilt from the volume id. If that fails, the tier is still removed but no
        // volume removal is attempted.
        CLDBProto.TierProperties populatedTierProps = populateInMemoryTierProps(tierProps);
        String volumeName = populatedTierProps != null ? populatedTierProps.getMetaVolumeName() : null;
        int tierId = tierProps.getTierId();
        // Tiers still referenced in the "Tier" config volume mapping table are refused with status
        // 1000 before anything is changed.
        if (ConfigVolumeMappingTable.getInstance("Tier").inUse(tierId)) {
            LOG.error("TierRemove : tier {} is already in use", tierId);
            return resp.setStatus(1000).build();
        }

        int status = tableStore.tierRemove(tierId);
        // The audit record is finished with the table status whether or not removal succeeded.
        cldbServer.auditOperation(c, status);
        if (status == 0) {
            tierUpdateVn++;
            TierGatewayHandler gatewayHandler =  TierGatewayHandler.getInstance();
            // The gateway removal message carries only the tier id.
            CLDBProto.TierProperties removedTierProps = CLDBProto.TierProperties.newBuilder().setTierId(tierId).build();
            gatewayHandler.queueTierUpdateToGateway(Collections.singletonList(removedTierProps),
                    CLDBProto.GatewayCommand.GatewayWork.REMOVE_TIER_PROPS);
            LOG.info("TierRemove: Removed Tier {}", tierName);
            removeEntryFromCache(tierId);
        } else {
            LOG.error("TierRemove : Could not remove tier {} status {}", tierName, status);
            return resp.setStatus(status).build();
        }
        if (volumeName == null) {
            return resp.setStatus(status).build();
        }

        CLDBProto.VolumeRemoveRequest volumeRemove = CLDBProto.VolumeRemoveRequest.newBuilder()
            .setVolumeName(volumeName)
            .setCreds(creds)
            .setForceRemove(true)
            .build();

        CLDBProto.VolumeRemoveResponse volResp = volumeManager.removeVolume(null, volumeRemove);
        if (volResp.hasStatus() && volResp.getStatus() != 0) {
            LOG.error("TierRemove : Failed to delete dbVolume {} for tier: {}", volumeName, tierName);
            return resp.setErrMsg("Tier deleted. Failed to delete db volume " + volumeName).setStatus(volResp.getStatus()).build();
        }
        return resp.setStatus(status).build();
    }

    /**
     * Returns a copy of the cached values so callers can sort or trim it without touching the
     * cache. The order is whatever the map's iteration gives.
     */
    public synchronized List<CLDBProto.TierProperties> getTierList() {
        return new ArrayList<>(tierPropertiesCache.values());
    }

    public int getTierUpdateVn() { return tierUpdateVn;   }

    /**
     * Enriches and caches a record supplied by the caller. Records whose meta volume cannot be
     * resolved are logged and left out of the cache.
     */
    public synchronized void populateAndAddToCache(CLDBProto.TierProperties tierProps) {
        addToTierPropsCache(populateInMemoryTierProps(tierProps));
    }

    /**
     * Lists cached tiers for callers with cluster read permission. The list is optionally sorted
     * by the request's key, then a page is cut out by the limiter, taken from the reversed list
     * when descending order is asked for.
     */
    public CLDBProto.TierListResponse getTierList(RpcCallContext c, CLDBProto.TierListRequest req) {
        CLDBProto.TierListResponse.Builder resp = CLDBProto.TierListResponse.newBuilder().setCreds(cldbServer.getCldbCreds());

        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            LOG.error("TierList credentials not given");
             return resp.setStatus(1).build();
        }

        CLIProto.Limiter limiter = req.hasLimiter() ? req.getLimiter() : null;
        // Only the first page (no limiter, or start 0) is audited, so paging through a long list
        // yields one audit entry.
        if (limiter == null || limiter.getStart() == 0) {
            AuditRecord auditRecord = cldbServer.getAuditRecord();
            auditRecord.setCreds(creds);
            auditRecord.setOp(AuditRecord.Op.tierList);
            auditRecord.setResource("cluster");
        }
        if (!Cluster.getInstance().canPerformAction(creds, SecurityCommandHelper.CLUSTER_READ_MASK)) {
            LOG.error("TierList not enough previleges");
            return resp.setStatus(1).build();
        }
        List<CLDBProto.TierProperties> tierList = getTierList();
        if (req.hasSortKey()) {
            TierListSorter.getInstance().sortList(tierList, req.getSortKey());
        }

        List<CLDBProto.TierProperties> filteredList = null;
        if (req.hasSortDescending() && req.getSortDescending()) {
            filteredList = FilterUtil.getReversedSubList(tierList, limiter);
        } else {
            filteredList = FilterUtil.getSubList(tierList, limiter);
        }

        // Total is the size of the returned page, not of the whole tier list.
        resp.setTotal(filteredList.size());
        if (filteredList.size() > 0) {
            resp.addAllTierProperties(filteredList);
        }
        return resp.build();
    }

    /**
     * Reads only the cache; tiers whose enrichment failed are reported as absent here.
     */
    public CLDBProto.TierProperties tierLookup(int tierId) {
        return tierPropertiesCache.get(tierId);
    }

    private CLDBProto.TierProperties tierLookupFromTable(int tierId) {
        return tableStore.tierPropertiesLookup(tierId);
    }

    /**
     * Rejects null records and records without a tier id, or with tier id 0, with status 22.
     * Otherwise it inserts or replaces the entry for that id.
     */
    private synchronized int addToTierPropsCache(CLDBProto.TierProperties tierProps) {
        if (tierProps == null) {
            LOG.error("Error while addToTierPropsCache, tierProps is null.");
            return 22;
        }

        int tierId = tierProps.hasTierId() ? tierProps.getTierId(): 0;

        if (tierId == 0) {
            LOG.error("Error while addToTierPropsCache, tierId absent in tierProps received.");
            return 22;
        }
        LOG.debug("addToTierPropsCache adding tierId: {}", tierId);
        tierPropertiesCache.put(tierId, tierProps);
        return 0;
    }

    private synchronized void removeEntryFromCache(int targetTierId) {
        LOG.debug("TierPropertiesCache removing if exist tierId: {}", targetTierId);
        tierPropertiesCache.remove(targetTierId);
    }

    /**
     * Resolves the name through the table, then returns the cached entry for that id, so a name
     * that is known to the table but missing from the cache gives null.
     */
    public CLDBProto.TierProperties tierLookup(String tierName) {
        int tierId = tableStore.tierIdFromName(tierName);
        if (tierId == TIER_ID_INVALID) {
            return null;
        }
        return tierLookup(tierId);
    }

    /**
     * Looks up one tier by name or by id; when both are present the name wins, and with neither
     * the status is 22. The response also reports how many volumes the "Tier" mapping table lists
     * for the tier, with 0 when it has no list.
     */
    public CLDBProto.TierLookupResponse tierLookup(RpcCallContext c, CLDBProto.TierLookupRequest req) throws Exception {
        CLDBProto.TierLookupResponse.Builder resp = CLDBProto.TierLookupResponse.newBuilder().setCreds(cldbServer.getCldbCreds());
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            return resp.setStatus(1).build();
        }

        if (!Cluster.getInstance().canPerformAction(creds, SecurityCommandHelper.CLUSTER_READ_MASK)) {
            return resp.setStatus(1).build();
        }

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.tierLookup);
        int tierId = 0;
        CLDBProto.TierProperties tierProps = null;
        if (req.hasTierName()) {
            String tierName = req.getTierName();
            auditRecord.setResource(tierName);
            tierProps = tierLookup(tierName);
            if (tierProps == null) {
                return resp.setStatus(2).build();
            }
            tierId = tierProps.getTierId();
        } else if (req.hasTierId()) {
            tierId = req.getTierId();
            auditRecord.setResource(Integer.toString(tierId));
            tierProps = tierLookup(tierId);
            if (tierProps == null) {
                return resp.setStatus(2).build();
            }
        } else {
            return resp.setStatus(22).build();
        }

        // Now update numVol in the response

        List<Integer> volumeIds = ConfigVolumeMappingTable.getInstance(
                "Tier").getVolumeIDs(tierId);
        int numVols = volumeIds != null ? volumeIds.size() : 0;
        return resp.setStatus(0).setTierProperties(tierProps).setNumVols(numVols).build();
    }

    /**
     * Builds a cache volume for a mirror or tier volume, owned by the server's uid and created
     * with the server's credentials. It is a mounted, read-write-convertible volume tied back to
     * the source through a CACHE tier relationship. Topology, metrics and audit settings are
     * copied only when the source sets them; namespace and data replication counts are always
     * copied. A cache name of null gives status 22, and an existing volume with that name gives
     * status 17.
     */
    public CLDBProto.VolumeCreateResponse createCacheVolume(CLDBProto.VolumeProperties mirrorVolProps,
            Security.CredentialsMsg creds, boolean backendVolumeCreateInProg) throws Exception {
        String cacheVolumeName = volumeManager.getCacheVolumeNameByVolProps(mirrorVolProps);
        if (cacheVolumeName == null) {
            return CLDBProto.VolumeCreateResponse.newBuilder().
                    setErrMsg("Attempted to create cache volume for non mirror and non tier volume...").
                    setStatus(22).build();
        }
        if (volumeMap.getVolumePropertiesFromName(cacheVolumeName) != null) {
            return CLDBProto.VolumeCreateResponse.newBuilder().
                    setErrMsg("mirror cached volume " + cacheVolumeName + " already exists...").
                    setStatus(17).build();
        }
        CLDBProto.VolumeProperties.Builder volProperties = CLDBProto.VolumeProperties.newBuilder();
        volProperties.setVolumeName(cacheVolumeName);
        volProperties.setMounted(true);
        volProperties.setOwnerId(cldbServer.getCldbCreds().getUid());
        volProperties.setVolumetype(Common.VolumeType.VTRwConvertible);
        volProperties.setTierRelationships(volumeManager.populateBackwardTierRel(mirrorVolProps,
                CLDBProto.TierRelationships.BackendVolumeType.CACHE));
        volProperties.setSkipWireSecurityForTierInternalOps(mirrorVolProps.getSkipWireSecurityForTierInternalOps());
        volProperties.setBackendVolumeCreateInProg(backendVolumeCreateInProg);
        if (mirrorVolProps.hasTopology()) {
                volProperties.setTopology(mirrorVolProps.getTopology());
        }
        if (mirrorVolProps.hasMetricsEnabled()) {
            volProperties.setMetricsEnabled(mirrorVolProps.getMetricsEnabled());
        }
        if (mirrorVolProps.hasAudited()) {
            volProperties.setAudited(mirrorVolProps.getAudited());
        }
        inheritNamespaceReplicationInfo(volProperties, mirrorVolProps);
        inheritDataReplicationInfo(volProperties, mirrorVolProps);
        CLDBProto.VolumeCreateRequest volCreateRequest = CLDBProto.VolumeCreateRequest.newBuilder().
                setVolProperties(volProperties).setCreds(cldbServer.getCldbCreds()).build();
         return volumeManager.volumeCreate(null /* rcc */, volCreateRequest);
    }

    /**
     * Copies only the replica count and guaranteed minimum replicas from the source policy; any
     * other policy fields take the new volume's defaults.
     */
    private void inheritDataReplicationInfo(CLDBProto.VolumeProperties.Builder volProperties,
            CLDBProto.VolumeProperties sourceVolProperties) {
        CLDBProto.ReplicationPolicy sourceRepl = sourceVolProperties.getReplicationPolicy();
        CLDBProto.ReplicationPolicy repl = CLDBProto.ReplicationPolicy.newBuilder().
                setNumReplicas(sourceRepl.getNumReplicas()).
                setGuaranteedMinReplicas(sourceRepl.getGuaranteedMinReplicas()).build();
         volProperties.setReplicationPolicy(repl);
    }

    private void inheritNamespaceReplicationInfo(CLDBProto.VolumeProperties.Builder volProperties,
                             CLDBProto.VolumeProperties sourceVolProperties) {
        volProperties.setNumNamespaceReplicas(sourceVolProperties.getNumNamespaceReplicas());
        volProperties.setGuaranteedMinNamespaceReplicas(sourceVolProperties.getGuaranteedMinNamespaceReplicas());
    }

    /**
     * Returns true only for a switch between types whose names start with "S3" and "Azure", in
     * either direction. For example, a new name starting with "S3" over an old one starting with
     * "Azure" gives true. Null or empty names never violate.
     */
    private boolean isViolatingTagModify(String newStorageType, String oldStorageType) {
        if (newStorageType == null || newStorageType.isEmpty() ||
                oldStorageType == null || oldStorageType.isEmpty())
            return false;

        if (newStorageType.startsWith("S3") && oldStorageType.startsWith("Azure")) {
            return true;
        } else if (newStorageType.startsWith("Azure") && oldStorageType.startsWith("S3")) {
            return true;
        }
        return false;
    }

    /**
     * Strips the fields that can be rebuilt from the meta volume before the record is stored. The
     * path and name come back through populateInMemoryTierProps; the db topology is not restored
     * there.
     */
    private CLDBProto.TierProperties optimizeTierProps(CLDBProto.TierProperties tierProps) {
        return CLDBProto.TierProperties.newBuilder(tierProps)
                .clearMetaVolumePath()
                .clearMetaVolumeName()
                .clearDbTopology()
                .build();
    }

    /**
     * Fills in the meta volume path and name from the volume named by the record's db volume id.
     * It returns null, after logging, when the record, its volume id, the volume or the volume's
     * mount directory is missing, so callers must handle null.
     */
    private CLDBProto.TierProperties populateInMemoryTierProps(CLDBProto.TierProperties tierProps) {
        if (tierProps == null) {
            LOG.error("populateInMemoryTierProps failed as tierProps are null");
            return null;
        }

        if(!tierProps.hasDbVolumeId()){
            LOG.error("populateInMemoryTierProps does not have dbVolId, tierId: {}",
                    tierProps.getTierId());
            return null;
        }

        CLDBProto.VolumeProperties tierDbVolProps = volumeManager.getVolumeProperties(tierProps.getDbVolumeId());
        if (tierDbVolProps == null ) {
            LOG.error("Unable to  get volume properties for tier_volume: {}, tier_id: {}",
                    tierProps.getDbVolumeId(), tierProps.getTierId());
            return null;
        }

        if (!tierDbVolProps.hasMountDir()) {
            LOG.error("tier_volume {} of tier_id {} does not have mount directory",
                    tierDbVolProps.getVolumeId(), tierProps.getTierId());
            return null;
        }

        return CLDBProto.TierProperties.newBuilder(tierProps)
                .setMetaVolumePath(tierDbVolProps.getMountDir())
                .setMetaVolumeName(tierDbVolProps.getVolumeName())
                .build();
    }

    /**
     * Sends every cached tier to one gateway as ADD_TIER_PROPS work, in batches of at most
     * TIER_PROPS_RPC_PAYLOAD_MAX. For example, 40 cached tiers go out as batches of 16, 16 and 8,
     * and exactly 32 go out as 16 and 16. A null gateway gives status 22; otherwise the result is
     * 0, and with an empty cache nothing is sent.
     */
    public int sendTierPropsToGateway(TierGateway gateway) throws Exception {
        if( gateway == null ){
            return 22;
        }
        if(LOG.isDebugEnabled()) {
         LOG.debug("sending TierProperties to gateway:{}, total tier count:{}", gateway.printable(),
                tierPropertiesCache.size());
        }
        long gatewayId = gateway.getGatewayId();
        String uniquifier = gateway.getUniquifier();
        Iterator<CLDBProto.TierProperties> itr = tierPropertiesCache.values().iterator();
        TierGatewayHandler tgh = TierGatewayHandler.getInstance();
        List<CLDBProto.TierProperties> tierProps = new ArrayList<>();
        while(itr.hasNext()){
            // A full batch is flushed before the next record is taken. The continue skips
            // itr.next(), so the record that would have overflowed the batch opens the next one.
            if(tierProps.size() == TIER_PROPS_RPC_PAYLOAD_MAX){
                CLDBProto.FileServerCommand gatewayCommand = tgh.
                        buildTierUpdateCommand(tierProps,
                                CLDBProto.GatewayCommand.GatewayWork.ADD_TIER_PROPS,
                                uniquifier);
                GatewayWorkAllocator.getInstance().addFileServerWorkUnit(gatewayId, gatewayCommand);
                tierProps.clear();
                continue;
            }
            tierProps.add(itr.next());
        }
        // Sends the final partial batch, or a full last batch that the loop ended on without
        // flushing.
        if (!tierProps.isEmpty()) {
                CLDBProto.FileServerCommand gatewayCommand = tgh.
                        buildTierUpdateCommand(tierProps,
                                CLDBProto.GatewayCommand.GatewayWork.ADD_TIER_PROPS,
                                uniquifier);
            GatewayWorkAllocator.getInstance().addFileServerWorkUnit(gatewayId, gatewayCommand);
        }
        return 0;
    }
}

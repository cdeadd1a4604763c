/*
 * Keeps an in-memory index, per object-store account, of the volumes that may hold S3 buckets, and
 * uses it to choose where a new bucket goes. Add, remove, rebuild and bucket-count events for
 * volumes feed AccountVolumesEntry objects. Each entry keeps its volumes in two min-heaps ordered
 * by bucket count (WORM-allowed and not), plus a set of volumes put aside after failing space or
 * topology checks. A location request takes the least-loaded good volume under a shared per-volume
 * threshold, which is recomputed from the cluster-wide volume count. Failing that, it replies with
 * a new volume name, a path and a needs-create status. init() must run before any event reaches
 * the singleton, and the synchronized methods serialize changes to the shared maps and counters.
 */
package com.galvitor.fs.cldb;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3VolumeCache {
    private static final Logger LOG = LogManager.getLogger(S3VolumeCache.class);

    /**
     * Defaults are read from the protobuf default instance, so these prefixes are fixed at
     * construction. sendReplyForVolCreate builds new names and paths from them, and
     * getIdFromVolName reads names back by stripping bucketVolNamePrefix.
     */
    private Common.MapRClusterS3Defaults clusterDefault = Common.MapRClusterS3Defaults.getDefaultInstance();
    private final String bucketVolNamePrefix = clusterDefault.getS3BucketVolNameAccountPrefix();
    private final String domainPrefix        = clusterDefault.getS3BucketVolPathDomainPrefix();
    private final String acntPathPrefix      = clusterDefault.getS3BucketVolPathAccountPrefix();
    private final String bktPathPrefix       = clusterDefault.getS3BucketVolPathBucketPrefix();
    /**
     * Holds the thresholds used by calculateMaxBucketThreshold; it is fetched once, in the
     * constructor.
     */
    private CLDBConfiguration conf;
    /**
     * aeMap and volumeMap stay null until init() runs, and every event handler dereferences aeMap
     * first, so init() must come before any event.
     */
    private AeMap aeMap;
    private ActiveVolumeMap volumeMap;
    /**
     * Highest hex id seen in a bucket-volume name. It only grows: setNextVolNameId raises it from
     * existing names and getNextVolNameId increments it for each new name, so a removed volume's
     * id is not handed out again.
     */
    private AtomicInteger maxVolNameId;
    /**
     * Maps an account id to its volume entry. Entries are created lazily by addVolume and by the
     * location lookup, and no method shown removes one. Writes happen inside the synchronized
     * methods.
     */
    private Map<Integer, AccountVolumesEntry> accountIdToVolumesMap = null;
    /**
     * Current per-volume bucket threshold, shared by all accounts; getVolume reuses a volume only
     * while its bucket count is below this value. It starts at 1 and is reset by
     * calculateMaxBucketThreshold.
     */
    int maxBucketInVol;

    /**
     * Once an account holds this many volumes, getVolume stops asking for new volumes and returns
     * its least-loaded good queued volume even above the threshold.
     */
    private static final int MAX_ALLOWED_VOLUME_IN_ACCOUNT = 20480; // 20 K , to allow max bucket count
    /**
     * Cap for the computed threshold: 2^21 = 2097152 buckets per volume.
     */
    public static final int S3_MAX_THRESHOLD_NR_BUCKET_PER_VOL = (int) Math.pow(2, 21); // 2Mil
    private final int s3MinNrBucketPerVol = 1;
    /**
     * Filter field table that FilterUtil.compileFilter uses to turn the text filters below into
     * volume-list filters. The short names ("mrf", "drf", "l", "s3aId", "de", "eclab", "ectopo",
     * "rp", "nsl", "ecs") must match the strings built in getAllAccountVolumes and
     * getQualifyingVolumes.
     */
    Map<CLDBProto.VolumeInfoFields, FieldInfo> fieldTable =
            new ImmutableMap.Builder<CLDBProto.VolumeInfoFields, FieldInfo>()
                    .put(CLDBProto.VolumeInfoFields.numReplicas, new FieldInfo(CLDBProto.VolumeInfoFields.numReplicas.getNumber(), "drf", "numreplicas",
                            Integer.class, CLDBProto.ListSortKey.VolumeNumReplicas))
                    .put(CLDBProto.VolumeInfoFields.minReplicas, new FieldInfo(CLDBProto.VolumeInfoFields.minReplicas.getNumber(), "mrf", "minreplicas",
                            Integer.class, CLDBProto.ListSortKey.VolumeMinReplicas))
                    .put(CLDBProto.VolumeInfoFields.dataContainerLabel, new FieldInfo(CLDBProto.VolumeInfoFields.dataContainerLabel.getNumber(), "l", "label",
                            String.class, CLDBProto.ListSortKey.VolumeDataCntrLabel))
                    .put(CLDBProto.VolumeInfoFields.ecScheme, new FieldInfo(CLDBProto.VolumeInfoFields.ecScheme.getNumber(), "ecs", "ecscheme",
                            String.class))
                    .put(CLDBProto.VolumeInfoFields.objectStoreAccountId, new FieldInfo(CLDBProto.VolumeInfoFields.objectStoreAccountId.getNumber(), "s3aId", "objectStoreAccountId",
                            Integer.class))
                    .put(CLDBProto.VolumeInfoFields.dareEnabled, new FieldInfo(CLDBProto.VolumeInfoFields.dareEnabled.getNumber(), "de", "dareEnabled",
                            Integer.class, CLDBProto.ListSortKey.VolumeDareEnabled))
                    .put(CLDBProto.VolumeInfoFields.ecTopology, new FieldInfo(CLDBProto.VolumeInfoFields.ecTopology.getNumber(), "ectopo", "ectopology",
                            String.class))
                    .put(CLDBProto.VolumeInfoFields.ecLabel, new FieldInfo(CLDBProto.VolumeInfoFields.ecLabel.getNumber(), "eclab", "eclabel",
                            String.class))
                    .put(CLDBProto.VolumeInfoFields.nameContainerLabel, new FieldInfo(CLDBProto.VolumeInfoFields.nameContainerLabel.getNumber(), "nsl", "nslabel",
                            String.class, CLDBProto.ListSortKey.VolumeNameCntrLabel))
                    .put(CLDBProto.VolumeInfoFields.rackPath, new FieldInfo(CLDBProto.VolumeInfoFields.rackPath.getNumber(), "rp", "rackpath",
                            String.class, CLDBProto.ListSortKey.VolumeRackPath))
                    .build();




    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile S3VolumeCache s_instance;

    /**
     * Private so that getInstance is the only way in. The threshold starts at the minimum of 1
     * until the first volume event recalculates it.
     */
    private S3VolumeCache() {
        this.conf = CLDBConfigurationHolder.getInstance();
        this.maxVolNameId = new AtomicInteger(0);
        this.accountIdToVolumesMap = new ConcurrentHashMap<>();
        this.maxBucketInVol = s3MinNrBucketPerVol;
    }

    /**
     * Kept apart from the constructor. It must be called once before addVolume, removeVolume,
     * rebuildCachedVolume, updateBucketCount or a location request, since those read aeMap and
     * volumeMap.
     */
    public void init() {
        this.aeMap = AeMap.getInstance();
        this.volumeMap = ActiveVolumeMap.getInstance();
    }

    /**
     * Double-checked locking: the unlocked null test skips the lock once the instance exists, and
     * the second test under the lock stops two threads from both constructing it.
     */
    public static S3VolumeCache getInstance() {
        if (s_instance == null) {
            synchronized (S3VolumeCache.class) {
                if (s_instance == null)
                    s_instance = new S3VolumeCache();
            }
        }

        return s_instance;
    }


    /**
     * Add a volume in the volume cache, it infers the account from aeKey
     * and puts in appropriate entry
     */
    synchronized void addVolume(CLDBProto.AeKey aeKey, int volId) {
        // Only volumes whose accountable entity is an object-store account are tracked; all others
        // return without any change.
        if (!aeMap.isObjectStoreAe(aeKey)) {
            // not an s3 volume, ignore it
            return;
        }
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
        if (volInfo == null) {
            LOG.error("volume: {} can't add volume to account, VolumeInfoInMemory not available", volId);
            return;
        }

        // Account root volumes never hold buckets here, so they stay out of the name-id counter
        // and the account entries. getFilteredMatchingVolumes drops them for the same reason.
        if (volInfo.isS3AccountRootVolume()) {
            LOG.debug("volume: {} skipping to add rootVolume to volCache", volId);
            return;
        }

        // Raises the name-id counter before the aeProps check. A volume whose account properties
        // are missing is therefore still counted, and its name is not issued again.
        setNextVolNameId(volInfo, volId);
        CLDBProto.AeProperties aeProps = aeMap.getAeProperties(aeKey);
        if (aeProps == null) {
            LOG.error("addVolume: ignoring volume: {} since no aeProps", volId);
            return;
        }

        int accountId = aeKey.getObjectStoreAccountId();
        LOG.info("addVolume: account: {} volume {}", accountId, volId);
        // Creates the account entry on first sight. The check-then-put is safe to do in two steps
        // because every caller holds this object's lock.
        if (!accountIdToVolumesMap.containsKey(accountId)) {
            accountIdToVolumesMap.put(accountId, new AccountVolumesEntry(accountId));
        }
        AccountVolumesEntry entry = accountIdToVolumesMap.get(accountId);
        entry.addVolume(volId, aeProps);
        // The threshold depends on the total volume count across all accounts, so every add,
        // remove and rebuild recomputes it.
        calculateMaxBucketThreshold();
    }

    /**
     * removing a volume from volcache,
     */
    synchronized void removeVolume(CLDBProto.AeKey aeKey, int volId) {
        // Unlike addVolume, this does not touch maxVolNameId, so the removed volume's name id
        // stays consumed.
        if (!aeMap.isObjectStoreAe(aeKey)) {
            // not an s3 volume, ignore it
            return;
        }

        int accountId = aeKey.getObjectStoreAccountId();
        LOG.info("removeVolume: account: {} volume {}", accountId, volId);
        // An unknown account means the volume was never added, for example because it failed the
        // checks in addVolume. The call is logged and ignored.
        if (!accountIdToVolumesMap.containsKey(accountId)) {
            LOG.error("Remove Volume: {} Account: {} doesn't belong to S3 Volume cache", volId, accountId);
            return;
        }
        AccountVolumesEntry entry = accountIdToVolumesMap.get(accountId);
        entry.removeVolume(volId);
        calculateMaxBucketThreshold();
    }

    /**
     * Replaces one account's cached state with a fresh scan of the volume list under the given
     * properties. It only acts for accounts that already have an entry.
     */
    synchronized void rebuildCachedVolume(CLDBProto.AeProperties aeProps) {
        CLDBProto.AeKey aeKey = aeProps.getAeKey();
        if (!aeMap.isObjectStoreAe(aeKey)) {
            // not an s3 volume, ignore it
            return;
        }
        int accountId = aeKey.getObjectStoreAccountId();
        LOG.info("rebuilding cached volume for account {}", accountId);

        if (!accountIdToVolumesMap.containsKey(accountId)) {
            LOG.error("Rebuild Cached Account: {} doesn't belong to S3 Volume cache", accountId);
            return;
        }
        AccountVolumesEntry entry = accountIdToVolumesMap.get(accountId);
        entry.rebuildCachedVolume(aeProps);
        calculateMaxBucketThreshold();
    }

    /**
     * Unlike the other handlers, this accepts a null key and ignores it. It does not recompute the
     * threshold, because the threshold depends only on volume counts, not bucket counts.
     */
    synchronized void updateBucketCount(int volId, CLDBProto.AeKey aeKey, int latestCount) {
        if (aeKey == null || !aeMap.isObjectStoreAe(aeKey)) {
            // not an s3 volume, ignore it
            return;
        }
        int accountId = aeKey.getObjectStoreAccountId();
        if (!accountIdToVolumesMap.containsKey(accountId)) {
            LOG.error("updateBucketCount Account: {} doesn't belong to S3 Volume cache", accountId);
            return;
        }
        AccountVolumesEntry entry = accountIdToVolumesMap.get(accountId);
        entry.updateBucketCount(volId, latestCount);
    }

    /**
     * Computes the per-volume bucket threshold. A nonzero fixed value in the configuration
     * overrides everything. Otherwise, up to the single-bucket volume limit the threshold is 1,
     * and beyond it the threshold doubles for each started delta of extra volumes. Example: limit
     * 100, delta 50, 160 volumes gives extra 60, 60/50 = 1.2, ceil 2, threshold 2^2 = 4; 150
     * volumes gives factor 1 and threshold 2.
     */
    private void calculateMaxBucketThreshold() {
        double volSum = 0;

        // The fixed override returns before anything is logged at debug level and before any
        // comparison with the old value, so it is reapplied on every call.
        if (conf.getS3FixNrMinBucketPerVol() != 0) {
            LOG.info("Using Number of MinBucketPerVol from conf {}", conf.getS3FixNrMinBucketPerVol());
            maxBucketInVol = conf.getS3FixNrMinBucketPerVol();
            return;
        }

        int nrVolumeForSingleBucket = conf.getS3MaxNrVolumeForSingleBucket();
        // Counts every tracked volume in each account, including those only in the unused set and
        // those left out of the queues during rebuild.
        for (AccountVolumesEntry accountEntry : accountIdToVolumesMap.values()) {
            volSum += accountEntry.getTotalVolumeInAccount();
        }

        if (volSum <= nrVolumeForSingleBucket) {
            // if the total number of volumes is at most conf.getS3MaxNrVolumeForSingleBucket
            // buckets can be spread over all the volumes, so threshold is set to minimum
            maxBucketInVol = s3MinNrBucketPerVol;
            return;
        }

        // the threshold doubles for every started delta of extra volumes
        // (conf.getS3MinNrVolumeDeltaForBktCountRebalance), capped at S3_MAX_THRESHOLD_NR_BUCKET_PER_VOL
        double extraVol = volSum - nrVolumeForSingleBucket;
        // The division is done in doubles. A delta of 0 gives an infinite quotient, which casts to
        // Integer.MAX_VALUE, so the result lands on the cap. Any large factor overflows Math.pow,
        // and the min() clamps that to 2^21.
        int factor = (int)Math.ceil(extraVol / conf.getS3MinNrVolumeDeltaForBktCountRebalance());
        int newThreshold = Math.min(s3MinNrBucketPerVol * (int) Math.pow(2, factor), S3_MAX_THRESHOLD_NR_BUCKET_PER_VOL);
        if (LOG.isDebugEnabled()) {
            LOG.debug("calculateMaxBucketThreshold: {}", dump());
        }

        if (maxBucketInVol != newThreshold) {
            LOG.info("updating maxBucketThreshold per vol from: {} to: {}", maxBucketInVol, newThreshold);
            maxBucketInVol = newThreshold;
        }
    }

    /**
     * Keeps maxVolNameId at the largest id parsed from existing names. A parsed 0 (non-bucket or
     * unparsable name) never raises it, since the counter starts at 0.
     */
    private void setNextVolNameId(VolumeInfoInMemory volInfo, int volId) {
        int val = getIdFromVolName(volInfo);
        if (maxVolNameId.get() >= val)
            return;

        LOG.info("Next Vol Name id is set to: {}", val);
        maxVolNameId.set(val);
    }

    /**
     * Recovers the numeric id that getNextVolNameIdStr encoded, by reading the name's suffix after
     * bucketVolNamePrefix as hexadecimal. Root volumes, volumes without bucket creation, names
     * with another prefix and suffixes that do not parse as an int all give 0.
     */
    private int getIdFromVolName(VolumeInfoInMemory volInfo) {
        String volName = volInfo.getVolumeName();
        if (!volInfo.isS3AccountRootVolume() && !volInfo.isS3BucketCreationAllowed()) {
            LOG.error("Volume {} is not a valid object store volume for bucket, skipping it", volName);
            return 0;
        }
        if (volInfo.isS3AccountRootVolume()) {
            return 0;
        }
        if (!volName.startsWith(bucketVolNamePrefix)) {
            LOG.error("Volume {} doesnt' start with valid prefix, so ignoring it for maxVolId", volName);
            return 0;
        }

        String hexSuffixStr = volName.substring(bucketVolNamePrefix.length(), volName.length());
        try {
            return Integer.parseInt(hexSuffixStr, 16);
        } catch (NumberFormatException e) {
            LOG.error("VolName: {} doesn't correspond to a valid bucket vol name..skipping it", volName);
            return 0;
        }
    }

    /**
     * Atomic increment, so every call returns a new id even without the lock. The first id issued
     * is one more than the highest id seen.
     */
    private int getNextVolNameId() {
        return maxVolNameId.incrementAndGet();
    }

    /**
     * Writes the id as its 4 big-endian bytes, two lowercase hex digits each, so the suffix is
     * always 8 characters. Example: id 26 gives "0000001a", which getIdFromVolName parses back to
     * 26.
     */
    private String getNextVolNameIdStr() {
        int nextId = getNextVolNameId();
        byte[] bArr = ByteBuffer.allocate(Integer.BYTES).putInt(nextId).array();
        StringBuilder sb = new StringBuilder();
        for (byte b : bArr) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("S3VolumeCacheSummary: ");
        sb.append(" maxVolNameId: ");
        sb.append(maxVolNameId);
        sb.append(" Total Accounts: ");
        sb.append(accountIdToVolumesMap.size());
        return sb.toString();
    }

    /**
     * Adds each account entry's summary to toString(). calculateMaxBucketThreshold logs it when
     * debug logging is on.
     */
    public String dump() {
        StringBuilder sb = new StringBuilder(this.toString());
        for (AccountVolumesEntry accountEntry: accountIdToVolumesMap.values()) {
            sb.append(" { ");
            sb.append(accountEntry);
            sb.append("},");
        }
        return sb.toString();
    }

    /**
     * RPC entry point. It records credentials, the operation and the resource on the audit record,
     * fills in the default account and domain when the request leaves them out, and then hands off
     * to the synchronized lookup.
     */
    CLDBProto.GetBucketCreateLocationResponse getS3BucketLocation(RpcCallContext c, CLDBProto.GetBucketCreateLocationRequest req) throws Exception{

        CLDBServer cldbServer = CLDBServerHolder.getInstance();
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c,  req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.s3BucketCreateLocation);

        CLDBProto.GetBucketCreateLocationResponse.Builder resp = CLDBProto.GetBucketCreateLocationResponse.newBuilder();

        int accountId = req.hasAccountId() ? req.getAccountId() : Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultAccountId();
        String domainName =  req.hasDomainName() ? req.getDomainName() : Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain();

        // An account id of -1 or an empty domain, whether from the request or from the defaults,
        // ends with status 22 before the audit resource is set or any lookup runs.
        if (accountId == -1 || domainName.isEmpty()) {
            LOG.error("processBucketCreate: Domain/Account Id not found in request.");
            return resp.setStatus(22).build();
        }

        // The audit resource has the form domain.account, for example "d1.7" for domain d1 and
        // account 7.
        auditRecord.setResource(domainName + "." + Integer.toString(accountId));

        return getS3BucketLocation(domainName, accountId, req.getNeedsWorm());
    }

    /**
     * Synchronized so that picking a volume and issuing a new name id happen atomically with
     * respect to the event handlers. A first request for an account creates its empty entry, which
     * then always asks for a new volume.
     */
    private synchronized CLDBProto.GetBucketCreateLocationResponse getS3BucketLocation(String domainName, int accountId, boolean needsWorm) {
        CLDBProto.GetBucketCreateLocationResponse.Builder resp = CLDBProto.GetBucketCreateLocationResponse.newBuilder();
        if (!accountIdToVolumesMap.containsKey(accountId)) {
            accountIdToVolumesMap.putIfAbsent(accountId, new AccountVolumesEntry(accountId));
        }
        AccountVolumesEntry entry = accountIdToVolumesMap.get(accountId);
        VolLookupStatus volLookupStatus = entry.getVolume(needsWorm);
        // Status 0 carries the chosen existing volume's path and name. Otherwise the reply comes
        // from sendReplyForVolCreate.
        if (!volLookupStatus.needsCreate()) {
            return resp.setStatus(0)
                    .setVolumePath(volLookupStatus.getVolInfo().getVolumePath())
                    .setVolumeName(volLookupStatus.getVolInfo().getVolumeName())
                    .build();
        }

        return sendReplyForVolCreate(domainName, accountId);
    }

    /**
     * Builds the reply for the case where no tracked volume fits. The name is bucketVolNamePrefix
     * plus the next 8-digit hex id, and the path joins domainPrefix, the domain, acntPathPrefix,
     * the account id, bktPathPrefix and that name.
     */
    private CLDBProto.GetBucketCreateLocationResponse sendReplyForVolCreate(String domainName, int accountId) {
        // The id is taken before the account and quota checks, so a request that later fails with
        // status 22 or 122 still uses up a name id.
        String nextIdStr = getNextVolNameIdStr();
        String name = bucketVolNamePrefix + nextIdStr;
        String path = domainPrefix + domainName + acntPathPrefix + accountId + bktPathPrefix + name;

        CLDBProto.GetBucketCreateLocationResponse.Builder resp = CLDBProto.GetBucketCreateLocationResponse.newBuilder();
        CLDBProto.AeKey aKey = CLDBProto.AeKey.newBuilder().setObjectStoreAccountId(accountId).build();

        CLDBProto.AeProperties aeProps = aeMap.getAeProperitesWithSize(aKey);
        if (aeProps == null) {
            LOG.debug("Account entity not found for account id:{}.", accountId);
            return resp.setStatus(22).build();
        } else if (aeProps.getQuotaSizeMB() > 0 && (aeProps.getUsedSizeMB() >= aeProps.getQuotaSizeMB())) {
            String msg = "Quota exceeded for account " + aKey.getName() + "(" + accountId + ")" + ", used "
                    + aeProps.getUsedSizeMB() + "mb of " + aeProps.getQuotaSizeMB() + "mb";
            LOG.warn("sendReplyForVolCreate: {}", msg);
            return resp.setStatus(122).setErrMsg(msg).build();
        }
        CLDBProto.AeObjectStoreProperties objStoreProperties = aeProps.getObjStoreProperties();
        // Status 2 carries the new path and name together with the account's object-store
        // properties, not a volume that already exists.
        return resp.setStatus(2)
                .setVolumePath(path)
                .setVolumeName(name)
                .setAeProperties(objStoreProperties)
                .build();
    }

    /**
     * Per-account volume bookkeeping. allAccountVolumes holds every tracked volume. A tracked
     * volume sits in at most one of the WORM heap, the non-WORM heap and the unused set. Volumes
     * that failed qualification during a rebuild are only in allAccountVolumes. Because VolInfoObj
     * does not override equals or hashCode, queue and set removals match by object identity, so
     * every move must use the instance stored in allAccountVolumes.
     */
    private class AccountVolumesEntry {
        private int accountId;
        // all bucket volumes of the account, keyed by volume id
        private Map<Integer, VolInfoObj> allAccountVolumes;
        // qualifying volumes for non-worm and worm buckets
        private PriorityQueue<VolInfoObj> nonWormBktVolumes;
        private PriorityQueue<VolInfoObj> wormBktVolumes;
        // If vols are failing some check, we are putting them as unused volumes
        private Set<VolInfoObj> unusedVolumes;
        /**
         * Sum of bucket counts over allAccountVolumes. It is kept in step by the add, remove,
         * update and rebuild paths rather than recounted.
         */
        private int totalAccountBuckets;

        AccountVolumesEntry(int accountId) {
            this.accountId = accountId;
            this.totalAccountBuckets = 0;
            this.allAccountVolumes = new HashMap<>();
            // Both heaps are min-heaps on bucket count, so peek() gives the least-loaded volume.
            // The order is fixed at insertion, which is why a count change requires
            // remove-then-add.
            this.nonWormBktVolumes = new PriorityQueue<>((a, b) -> Integer.compare(a.getBucketCount(), b.getBucketCount()));
            this.wormBktVolumes = new PriorityQueue<>((a, b) -> Integer.compare(a.getBucketCount(), b.getBucketCount()));
            this.unusedVolumes = new HashSet<>();
        }
        int getTotalBucketInAccount() {
            return totalAccountBuckets;
        }
        int getTotalVolumeInAccount() {
            return allAccountVolumes.size();
        }

        int getNonWormVolumeCount() {
            return nonWormBktVolumes.size();
        }

        int getWormVolumeCount() {
            return wormBktVolumes.size();
        }

        /**
         * Picks a volume for a new bucket, or reports that one must be created. The heap for the
         * requested kind is tried first; volumes that fail volumeGood are moved from its top to
         * the unused set until a good top appears. That top is returned if its count is below
         * maxBucketInVol, or if the account has reached MAX_ALLOWED_VOLUME_IN_ACCOUNT volumes.
         * Example: threshold 4, top count 3 is returned; top count 4 falls through to the unused
         * set.
         */
        VolLookupStatus getVolume(boolean needsWorm) {
            LOG.debug("getVolume: needsWorm: {} maxBucketInVol: {} ", needsWorm, maxBucketInVol, this);
            PriorityQueue<VolInfoObj> pq = needsWorm ? wormBktVolumes : nonWormBktVolumes;
            // An empty heap asks for creation at once, without looking at the unused set.
            if (pq.isEmpty()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("getVolume: pq is empty needs new volume, needsWorm: {} info: {}", needsWorm, dump());
                }
                return new VolLookupStatus(null, true);
            }
            // check top element of heap
            while(!pq.isEmpty()) {
                VolInfoObj volObj = pq.peek();
                VolumeInfoInMemory volInfo = volObj.getVolInfo();
                // A bad volume is taken out of the heap so that the next peek sees the next
                // least-loaded volume; it is kept in the unused set for a later retry.
                if (!volumeGood(volInfo)) {
                    // since this volume is not good, add it to unused volume set
                    pq.poll();
                    unusedVolumes.add(volObj);
                    continue;
                }

                // top of queue has lowest bucketCount
                if (volObj.getBucketCount() < maxBucketInVol || getTotalVolumeInAccount() >= MAX_ALLOWED_VOLUME_IN_ACCOUNT) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getVolume: got volume, needsWorm: {} maxBucketInVol: {} info: {}",
                                needsWorm, maxBucketInVol, volObj);
                    }
                    return new VolLookupStatus(volInfo, false);
                }
                // A good top at or above the threshold means every remaining volume in the heap is
                // at least as full, so the heap search stops here.
                break;
            }
            // no usable volume at the top of the queue, so look for
            // an eligible volume among the unused volumes
            Iterator<VolInfoObj> itr = unusedVolumes.iterator();
            while(itr.hasNext()) {
                VolInfoObj volObj = itr.next();
                VolumeInfoInMemory volInfo = volObj.getVolInfo();
                // Volumes still failing the checks stay in the unused set.
                if (!volumeGood(volInfo)) {
                    continue;
                }
                // Every volume that now passes is put back into the heap for its own kind, even
                // when it does not match this request. The account-size exception from the heap
                // path does not apply here, so an unused volume is returned only below the
                // threshold and only for the matching kind.
                itr.remove();
                boolean isVolWorm = volInfo.isS3WormBucketAllowed();
                pq = isVolWorm ? wormBktVolumes : nonWormBktVolumes;
                pq.add(volObj);
                if (isVolWorm == needsWorm && volObj.getBucketCount() < maxBucketInVol) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getVolume: got a volume from unused list, needsWorm: {} info: {}",needsWorm, volObj);
                    }
                    return new VolLookupStatus(volInfo, false);
                }
            }

            return new VolLookupStatus(null, true);
        }

        /**
         * A volume is usable only when it has space left and its restricted topology has at least
         * one node. Failing either check sends it to the unused set in getVolume.
         */
        private boolean volumeGood(VolumeInfoInMemory volInfo) {
            // check if volume is full or not
            if (volInfo.getAvailable() <= 0) {
                LOG.info("Volume :{} from volume list as it is full", volInfo.getVolumeName());
                return false;
            }

            CLDBProto.VolumeTopology topo = volInfo.getVolumeProperties().getTopology();
            if (Topology.getInstance().getNumNodesInTopology(topo.getTopologyRestricted()) == 0) {
                LOG.info("Volume :{} from volume list as it has no node in topology", volInfo.getVolumeName());
                return false;
            }
            return true;
        }

        /**
         * Only volumes already tracked by this account are updated; unknown ids are ignored. An
         * unchanged count returns early, without re-sorting the heap or touching the total.
         */
        private void updateBucketCount(int volId, int latestCount) {
            VolInfoObj volObj = allAccountVolumes.get(volId);
            if (volObj == null) {
                LOG.debug("updateBucketCount: volId: {} latestCount: {} vol is not present with account ", volId, latestCount);
                return;
            }
            // nothing to do if the bucket count is unchanged
            int existingCount = volObj.getBucketCount();
            LOG.trace("updateBucketCount: volId: {} existingCount:{} latestCount: {} ", volId, existingCount, latestCount);
            if (latestCount == existingCount) {
                return;
            }
            volObj.setBucketCount(latestCount);
            boolean needsWorm = volObj.getVolInfo().isS3WormBucketAllowed();
            PriorityQueue<VolInfoObj> pq = needsWorm ? wormBktVolumes : nonWormBktVolumes;
            // Only a volume found in its heap is re-inserted, which puts it back in order under
            // its new count. A volume in the unused set, or in no heap, just keeps the new count.
            if (pq.remove(volObj)) {
                pq.add(volObj);
            }
            // Adjusts the total by the difference. Example: total 10, count going from 3 to 5
            // gives 12.
            totalAccountBuckets = totalAccountBuckets - existingCount + latestCount;
            if (LOG.isDebugEnabled()) {
                LOG.debug("updateBucketCount: volId: {} latestCount: {} needsWorm: {} info: {}", volId, latestCount, needsWorm, volObj);
            }
        }

        /**
         * Adds a volume to the account only once. It must allow S3 buckets, belong to this
         * account's entity and match every property in isVolumeQualifyAeProps. A volume that fails
         * is logged and left out of every structure, so it is not counted in the threshold either.
         */
        void addVolume(int volId, CLDBProto.AeProperties aeProps) {
            if (allAccountVolumes.containsKey(volId)) {
                return;
            }
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
            if (volInfo == null) {
                LOG.error("account: {} volume: {} can't add volume to account, VolumeInfoInMemory not available", accountId, volId);
                return;
            }
            boolean isVolumeQualifiesAeProps = isVolumeQualifyAeProps(volInfo, aeProps);
            CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
            if (!volProps.getAllowS3Bucket() ||
                    !aeMap.isSameObjectStoreAe(volProps.getVolumeAe(), accountId) ||
                    !isVolumeQualifiesAeProps) {
                LOG.error("account: {} volume: {} can't add volume " +
                                "to account allowS3Bucket: {} volumeAeAccount: {} " +
                                "isVolumeQualifiesAeProps: {}"
                        , accountId, volId
                        , volProps.getAllowS3Bucket()
                        , volProps.getVolumeAe().getObjectStoreAccountId()
                        , isVolumeQualifiesAeProps);
                return;
            }

            // The starting bucket count comes from the in-memory volume info. The volume goes
            // straight into a heap without the volumeGood check; getVolume applies that check when
            // the volume reaches the top.
            VolInfoObj volObj = new VolInfoObj(volInfo, volInfo.getNumS3Buckets());
            allAccountVolumes.put(volInfo.getVolumeId(), volObj);
            totalAccountBuckets += volObj.getBucketCount();
            boolean isWormVol = volInfo.isS3WormBucketAllowed();
            if (isWormVol) {
                wormBktVolumes.add(volObj);
            } else {
                nonWormBktVolumes.add(volObj);
            }
            LOG.debug("account: {} Successfully added volume {} isWormVol: {}",accountId, volId, isWormVol);
        }

        /**
         * Removes the volume from every structure, since it may be in either heap or the unused
         * set. Identity matching works here because volObj is the instance stored in the map.
         */
        void removeVolume(int volId) {
            VolInfoObj volObj  = allAccountVolumes.get(volId);
            if (volObj == null) {
                return;
            }
            totalAccountBuckets -= volObj.getBucketCount();
            wormBktVolumes.remove(volObj);
            nonWormBktVolumes.remove(volObj);
            unusedVolumes.remove(volObj);
            allAccountVolumes.remove(volId);
            LOG.debug("account: {} Successfully removed volume {}",accountId, volId);

        }

        /**
         * Rebuilds the account from the volume list. All of the account's volumes are tracked and
         * counted, but only those matching the given properties enter the heaps, by kind. The
         * unused set starts empty again. A failed or empty query leaves the account with no
         * volumes, so the next lookup asks for creation.
         */
        void rebuildCachedVolume(CLDBProto.AeProperties aeProps) {
            allAccountVolumes.clear();
            nonWormBktVolumes.clear();
            wormBktVolumes.clear();
            unusedVolumes.clear();
            totalAccountBuckets = 0;
            // add all active volumes for account for bucket count
            List<VolumeInfoInMemory> allVols = getAllAccountVolumes();
            if (allVols.isEmpty()) {
                return;
            }

            for (VolumeInfoInMemory volInfo : allVols) {
                VolInfoObj volObj = new VolInfoObj(volInfo, volInfo.getNumS3Buckets());
                allAccountVolumes.put(volInfo.getVolumeId(), volObj);
                totalAccountBuckets += volObj.getBucketCount();
            }

            List<VolumeInfoInMemory> qualifyingVols = getQualifyingVolumes(aeProps);
            for(VolumeInfoInMemory qVolInfo : qualifyingVols) {
                // Looking up the stored instance, rather than wrapping qVolInfo again, keeps one
                // VolInfoObj per volume across the map and the heaps.
                VolInfoObj volObj = allAccountVolumes.get(qVolInfo.getVolumeId());
                if (volObj == null) {
                    // volume is not among the account's volumes
                    continue;
                }
                VolumeInfoInMemory volInfo = volObj.getVolInfo();
                if (volInfo.isS3WormBucketAllowed()) {
                    wormBktVolumes.add(volObj);
                } else {
                    nonWormBktVolumes.add(volObj);
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder( " accountId: ");
            sb.append(accountId);
            sb.append(" totalVolumes: ");
            sb.append(getTotalVolumeInAccount());
            sb.append(" totalBuckets: ");
            sb.append(getTotalBucketInAccount());
            sb.append(" NrNonWormVolumes: ");
            sb.append(getNonWormVolumeCount());
            sb.append(" NrormVolumes: ");
            sb.append(getWormVolumeCount());

            return sb.toString();
        }
        /**
         * Fuller form of toString that also lists each volume with its bucket count, first from
         * the map and then from each heap. Heap iteration order is not sorted order.
         */
        public String dump() {
            StringBuilder sb = new StringBuilder(this.toString());
            if (allAccountVolumes.size() > 0) {
                sb.append("All Volumes: ");
            } else {
                sb.append(" No Volumes in account: ");
            }
            for (VolInfoObj volObj : allAccountVolumes.values()) {
                sb.append(volObj);
                sb.append(" ");
            }

            if (nonWormBktVolumes.size() > 0) {
                sb.append("Non-Worm Volumes: ");
            } else {
                sb.append(" No Non-Worm Volumes: ");
            }
            for (VolInfoObj volObj : nonWormBktVolumes) {
                sb.append(volObj);
                sb.append(" ");
            }

            if (wormBktVolumes.size() > 0) {
                sb.append("Worm Volumes: ");
            } else {
                sb.append(" No Worm Volumes: ");
            }
            for (VolInfoObj volObj : wormBktVolumes) {
                sb.append(volObj);
                sb.append(" ");
            }
            return sb.toString();
        }



        /**
         * Filter on account id alone. Example: account 7 gives "[s3aId==7]". The result excludes
         * root volumes and volumes not in memory.
         */
        private List<VolumeInfoInMemory> getAllAccountVolumes() {
            String  filterStrings = "[s3aId==" + this.accountId + "]";
            return getFilteredMatchingVolumes(filterStrings);
        }

        /**
         * Checks, in order, that the volume matches the account's object-store properties on
         * account id, minimum and desired replication, data label, EC scheme, EC label and EC
         * topology (the EC checks only when data columns are positive), meta label, topology and
         * encryption flag. Optional properties are compared only when set. The first mismatch
         * returns false.
         */
        private boolean isVolumeQualifyAeProps(VolumeInfoInMemory volInfo, CLDBProto.AeProperties aeProps) {
            int volumeId = volInfo.getVolumeId();
            CLDBProto.AeObjectStoreProperties objStoreProps = aeProps.getObjStoreProperties();

            if (volInfo.getObjectStoreAccountId() != accountId) {
                LOG.debug("volume: {} doesn't qualify aeProps, account id mismatch", volumeId);
                return false;
            }
            // volume min, desired repl match?
            if (volInfo.getMinRepl() != objStoreProps.getMinReplication()) {
                LOG.debug("volume: {} doesn't qualify aeProps, min repl mismatch", volumeId);
                return false;
            }

            if (volInfo.getDesiredRepl() != objStoreProps.getDesiredReplication()) {
                LOG.debug("volume: {} doesn't qualify aeProps, desried repl mismatch", volumeId);
                return false;
            }
            // does data container label matches
            if (!volInfo.getDataContainerLabel().equals(objStoreProps.getLabelName())) {
                LOG.debug("volume: {} doesn't qualify aeProps, data container label mismatch", volumeId);
                return false;
            }

            if (objStoreProps.getNumECDataColumns() > 0) {
                String ecString = getEcSchemeString(objStoreProps);
                if (!volInfo.getPrintableEcScheme().equals(ecString)) {
                    LOG.debug("volume: {} doesn't qualify aeProps, ec scheme mismatch", volumeId);
                    return false;
                }
                // does ecLable match
                if (objStoreProps.hasEcLabelName() && !objStoreProps.getEcLabelName().equals(volInfo.getEcLabelName())) {
                    LOG.debug("volume: {} doesn't qualify aeProps, ec label mismatch", volumeId);
                    return false;
                }
                if (objStoreProps.hasEcTopology() && !objStoreProps.getEcTopology().equals(volInfo.getEcTopology())) {
                    LOG.debug("volume: {} doesn't qualify aeProps, ec topology mismatch", volumeId);
                    return false;
                }
            }

            // does meta volume label match?
            if (objStoreProps.hasMetaLabelName() && !objStoreProps.getMetaLabelName().equals(volInfo.getNameContainerLabel())) {
                LOG.debug("volume: {} doesn't qualify aeProps, meta label mismatch", volumeId);
                return false;
            }

            if (objStoreProps.hasTopology() && !objStoreProps.getTopology().equals(volInfo.getTopology())) {
                LOG.debug("volume: {} doesn't qualify aeProps, topology mismatch", volumeId);
                return false;
            }
            // does dare scheme matches
            if (objStoreProps.getDareEnabled() != volInfo.isVolumeDareEnabled()) {
                LOG.debug("volume: {} doesn't qualify aeProps, dare mismatch", volumeId);
                return false;
            }
            return true;
        }

        /**
         * Builds the filter form of the same qualification rules for the volume-list query.
         * Example: min 2, desired 3, label lbl, account 7 gives
         * "[mrf==2]and[drf==3]and[l==lbl]and[s3aId==7]". Each optional clause is appended only
         * when its property is set.
         */
        private List<VolumeInfoInMemory> getQualifyingVolumes(CLDBProto.AeProperties aeProps) {
            CLDBProto.AeObjectStoreProperties objStoreProps = aeProps.getObjStoreProperties();
            String ln = objStoreProps.getLabelName();
            int mr = objStoreProps.getMinReplication();
            int dr = objStoreProps.getDesiredReplication();

            String filterStrings = "[mrf==" + mr + "]" + "and" + "[drf==" + dr + "]" + "and" + "[l==" + ln + "]" + "and" + "[s3aId==" + this.accountId + "]";
            if (objStoreProps.getDareEnabled()) {
                filterStrings += "and[de==1]";
            }
            if (objStoreProps.hasEcLabelId()) {
                filterStrings += "and[eclab==" + objStoreProps.getEcLabelId() + "]";
            }

            if (objStoreProps.hasEcTopology()) {
                filterStrings += "and[ectopo==" + objStoreProps.getEcTopology() + "]";
            }

            if (objStoreProps.hasTopology()) {
                filterStrings += "and[rp==" + objStoreProps.getTopology() + "]";
            }

            if (objStoreProps.hasMetaLabelName()) {
                filterStrings += "and[nsl==" + objStoreProps.getMetaLabelName() + "]";
            }

            if (objStoreProps.getNumECDataColumns() > 0) {
                String ecString = getEcSchemeString(objStoreProps);
                filterStrings += "and[ecs==" + ecString + "]";
            }

            return getFilteredMatchingVolumes(filterStrings);
        }

        /**
         * Formats data+parity, adding local parity only when it is positive. Example: 4 data, 2
         * parity gives "4+2"; with 1 local parity it gives "4+2+1". isVolumeQualifyAeProps
         * compares this text with the volume's printable scheme.
         */
        private String getEcSchemeString(CLDBProto.AeObjectStoreProperties objStoreProps) {
            String ecString = objStoreProps.getNumECDataColumns() + "+" + objStoreProps.getNumECParityColumns();
            if (objStoreProps.getNumECLocalParityColumns() > 0) {
                ecString += ("+" + objStoreProps.getNumECLocalParityColumns());
            }
            return ecString;
        }

        /**
         * Compiles one filter string against fieldTable, runs it over the volume list, and maps
         * each result to its in-memory info. A compile or query exception is logged and gives an
         * empty list, not an error.
         */
        private List<VolumeInfoInMemory> getFilteredMatchingVolumes(String filterStrings) {
            List<VolumeInfoInMemory> outVolInfo = new ArrayList<>();
            LOG.debug("filtering volumes with filters as {}", filterStrings);
            List<String> filtersList = new ArrayList<>();
            filtersList.add(filterStrings);
            List<CLIProto.Filter> filters = new ArrayList<>();
            List<CLDBProto.VolumeInfo> volInfos = new ArrayList<>();
            try {
                filters = FilterUtil.compileFilter(fieldTable, filtersList);
                volInfos.addAll(getFilterVolumes(filters));
            } catch (Exception e) {
                LOG.error("Exception in fetching volume for filterString: {} , e: {}", filterStrings, e);
                e.printStackTrace();
                return outVolInfo;
            }
            Iterator<CLDBProto.VolumeInfo> itr = volInfos.iterator();
            while(itr.hasNext()) {
                CLDBProto.VolumeInfo volInfo = itr.next();
                VolumeInfoInMemory volInfoInMem = volumeMap.getVolumeInfoInMemory(volInfo.getVolumeId());
                // Volumes missing from memory and account root volumes are dropped, so no caller
                // ever sees a root volume.
                if (volInfoInMem == null || volInfoInMem.isS3AccountRootVolume()) {
                    // skip volume which are not present in memory or root volume
                    itr.remove();
                    continue;
                }
                outVolInfo.add(volInfoInMem);
            }

            return outVolInfo;
        }

        /**
         * Asks the active volume map to fill a list response for the given filters and returns the
         * volumes it reports.
         */
        private List<CLDBProto.VolumeInfo> getFilterVolumes(List<CLIProto.Filter> filters) {
            CLDBProto.VolumeListRequest.Builder req = CLDBProto.VolumeListRequest.newBuilder();
            CLDBProto.VolumeListResponse.Builder resp = CLDBProto.VolumeListResponse.newBuilder();
            req.addAllFilter(filters);
            volumeMap.populateVolumesList(req.build(), resp);
            return resp.getVolumesList();
        }

    }

    /**
     * Pairs a volume with the cached bucket count that orders the heaps. The count must not change
     * while the object is in a heap unless it is removed and re-added, as updateBucketCount does.
     */
    private class VolInfoObj {
        VolumeInfoInMemory volInfo;
        private int bucketCount;

        public VolInfoObj(VolumeInfoInMemory volInfo, int bucketCount) {
            this.volInfo = volInfo;
            this.bucketCount = bucketCount;
        }

        int getBucketCount() {
            return bucketCount;
        }

        void setBucketCount(int val) {
            bucketCount = val;
        }

        VolumeInfoInMemory getVolInfo() {
            return volInfo;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder( "vol: ");
            sb.append(volInfo.getVolumeName());
            sb.append(" bucketCount: ");
            sb.append(getBucketCount());
            return sb.toString();
        }
    }

    /**
     * Lookup result. needCreate true always comes with a null volume, and false with the chosen
     * volume.
     */
    private class VolLookupStatus {
        boolean needCreate;
        VolumeInfoInMemory volInfo;

        public VolLookupStatus(VolumeInfoInMemory volInfo, boolean needCreate) {
            this.volInfo = volInfo;
            this.needCreate = needCreate;
        }

        boolean needsCreate() {
            return needCreate;
        }

        VolumeInfoInMemory getVolInfo() {
            return volInfo;
        }
    }
}

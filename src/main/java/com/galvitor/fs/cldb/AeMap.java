/*
 * Keeps the in-memory registry of accountable entities: user and group keys, plus object-store
 * account keys. Each key maps to an integer id, and each id maps to an AeInfoInMemory holding the
 * entity's properties, used size, alarm handle and the ids of volumes charged to it. Mutating
 * methods take the write side of aeLock and call tableStore.addUpdateAe first. They change the
 * in-memory copy only when that returns 0, so a failed store write leaves the cache as it was. New
 * entries take their id from a pre-incremented lastAeId and are registered through addAeToCache.
 * Readers take the read lock and return rebuilt property messages that carry the used size, any
 * raised quota alarms and, for accounts, the account name as the key name.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.alarms.AeAlarms;
import com.galvitor.fs.cldb.alarms.AlarmInstanceManager;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.listsorter.AccountingEntitySorter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.AeCreateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AeCreateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AeInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.AeKey;
import com.galvitor.fs.cldb.proto.CLDBProto.AeLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AeLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AeLookupVolumeListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AeLookupVolumeListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AeObjectStoreProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.AeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.proto.CLDBProto.StorageLabelInfo;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.cli.proto.CLIProto.Filter;
import com.galvitor.fs.cli.proto.CLIProto.Limiter;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmType;
import com.galvitor.util.LDAPUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * AeMap: map of AccountableEntities(AE) to AeId. AeMap is used to quickly locate AE properties and its meta information.
 * See AeInfoInMemory for information stored in the map
 */
public class AeMap {
    public static final Logger LOG = LogManager.getLogger(AeMap.class);

    /**
     * Starting value of lastAeId. Every create path increments the counter before using it, so on
     * a fresh map the first id handed out is 2 unless setAeId has set another start.
     */
    private static final int AE_ID_MIN = 1;

    // Orders AE keys by case-insensitive name, then object store account id, then type
    public static class AeKeyComparator implements Comparator<CLDBProto.AeKey> {
        @Override
        public int compare(CLDBProto.AeKey k1, CLDBProto.AeKey k2) {
            // A null key sorts before any non-null key, and two nulls compare equal, so the
            // comparator never throws on null keys.
            if (k1 == null) {
                return (k2 == null) ? 0 : -1;
            } else if (k2 == null) {
                return 1;
            }

            // Names are compared after lowercasing, so keys whose names differ only in case land
            // on one entry of aeKeyToIdMap. Keys whose names compare equal fall through to the
            // account-id and type checks below.
            int result = k1.getName().toLowerCase().compareTo(k2.getName().toLowerCase());
            if (result != 0) {
                return result;
            }

            // A key carrying an account id sorts after one without. When both carry one, the ids
            // decide numerically and the type is never consulted. For example, account 7 against
            // account 12 gives -1 and account 12 against account 12 gives 0.
            if (k1.hasObjectStoreAccountId() != k2.hasObjectStoreAccountId()) {
                return (k1.hasObjectStoreAccountId()) ? 1 : -1;
            } else if (k1.hasObjectStoreAccountId()) {
                int accountId1 = k1.getObjectStoreAccountId();
                int accountId2 = k2.getObjectStoreAccountId();
                return (accountId1 == accountId2) ? 0 : ((accountId1 > accountId2) ? 1 : -1);
            } else if (k1.getType() == k2.getType()) {
                return 0;
            }

            // With equal names and no account id on either side, a false type (printed as user by
            // toString) sorts before a true type (printed as group). A user and a group with the
            // same name are therefore distinct keys.
            return k1.getType() ? 1 : -1;
        }
    }

    // Map of AE identities to AE ID
    Map<CLDBProto.AeKey, Integer> aeKeyToIdMap;

    // Table for AE store
    Table tableStore = Table.getInstance();

    // active AEs
    Map<Integer, AeInfoInMemory> activeAes;

    // Explicit locking for volume map
    ReentrantReadWriteLock aeLock;
    /**
     * Highest AE id handed out so far. addVolumeToAe, addObjStoreAeEntry and addBlacklistToAe
     * increment it under the write lock before using it, and setAeId replaces it directly.
     */
    int lastAeId = AE_ID_MIN;

    /**
     * The single shared instance, created lazily by getInstance. All callers share its maps and
     * its lock.
     */
    private static AeMap s_instance;

    CLDBConfiguration conf;

    // Maps type-swapped AeKeys to the corrected AeKeys
    Map<CLDBProto.AeKey, CLDBProto.AeKey> defunctAeMap;

    /**
     * Volume cache for object-store accounts. removeVolumeFromAe drops a volume from it, and
     * updateAe rebuilds it when the update carries object-store properties.
     */
    S3VolumeCache s3VolumeCache;

    /**
     * aeKeyToIdMap is a TreeMap ordered by AeKeyComparator, so lookups follow that comparator's
     * case-insensitive notion of equality rather than the message's own equals. activeAes is a
     * concurrent map, so getAeInfoInMemory(int) can read it without taking aeLock.
     */
    private AeMap() {
        aeKeyToIdMap = new TreeMap<>(new AeKeyComparator());
        activeAes = new ConcurrentHashMap<>();
        aeLock = new ReentrantReadWriteLock();
        conf = CLDBConfigurationHolder.getInstance();
        s3VolumeCache = S3VolumeCache.getInstance();
    }

    /**
     * Synchronized, so concurrent first calls still create only one AeMap.
     */
    public static synchronized AeMap getInstance() {
        if (s_instance == null) {
            s_instance = new AeMap();
        }
        return s_instance;
    }

    /**
     * Sets the counter that the next create increments. Passing the highest persisted id N makes
     * the next new AE get id N+1.
     */
    public void setAeId(int id) {
        lastAeId = id;
    }

    /**
     * Map keys are the corrected keys and values are their type-swapped forms. Each pair therefore
     * prints as ", swapped=>corrected", in the order of AeKeyComparator.
     */
    private String defunctAeMapToStr() {
        StringBuilder sb = new StringBuilder();
        for (CLDBProto.AeKey key : defunctAeMap.keySet()) {
            CLDBProto.AeKey inverseKey = defunctAeMap.get(key);
            sb.append(", " + Util.aeKeyToString(inverseKey) + "=>" + Util.aeKeyToString(key));
        }
        return sb.toString();
    }

    /**
     * Logs how many corrections were made and the pairs, then drops the map, so the next
     * upgradeVolumeAe call starts a fresh one. Returns at once when no correction has happened
     * since the last clear.
     */
    public void clearDefunctAeMap() {
        if (defunctAeMap == null) {
            return;
        }

        LOG.info("{} new AEs added{}", defunctAeMap.size(), defunctAeMapToStr());
        defunctAeMap.clear();
        defunctAeMap = null;
    }

    /**
     * Moves a volume from the type-swapped form of key onto key itself, under the write lock.
     * Nothing happens when key is already a known AE and was not corrected earlier in this round.
     * That case covers a volume that is already charged to the right entity.
     */
    public void upgradeVolumeAe(CLDBProto.AeKey key, int volumeId) {

        aeLock.writeLock().lock();
        try {
            // Created lazily and kept until clearDefunctAeMap. Later calls see the keys already
            // corrected.
            if (defunctAeMap == null) {
                defunctAeMap = new TreeMap<>(new AeKeyComparator());
            }

            // The defunctAeMap check matters after the first volume: addVolumeToAe creates key, so
            // aeKeyToIdMap then contains it. Later volumes for the same key must still be moved,
            // and this check lets them through.
            if (defunctAeMap.containsKey(key) || !aeKeyToIdMap.containsKey(key)) {
                CLDBProto.AeKey inverseKey = defunctAeMap.get(key);
                if (inverseKey == null) {
                    // The swapped key differs only in type. A key with type true gets a partner
                    // with type false, and the pair is remembered for the log in
                    // clearDefunctAeMap.
                    inverseKey = CLDBProto.AeKey.newBuilder(key).setType(!(key.getType())).build();
                    defunctAeMap.put(key, inverseKey);
                }
                // Charges the volume to key, creating key with default quotas on first use or
                // raising its volume count by one.
                addVolumeToAe(key, volumeId);

                // The volume is taken off the swapped entry only when that entry exists. Otherwise
                // a warning is logged and the volume just stays charged to key.
                if (aeKeyToIdMap.containsKey(inverseKey)) {
                    removeVolumeFromAe(inverseKey, volumeId);
                } else {
                    LOG.warn("upgradeVolumeAe: Error upgrading volId {}. Was associated with unknown AE: {}",
                             volumeId, Util.aeKeyToString(inverseKey));
                }
                LOG.info("addDefunctAeKey: volId {} AE corrected from {}=>{}", volumeId,
                         Util.aeKeyToString(inverseKey), Util.aeKeyToString(key));
            }
        } finally {
            aeLock.writeLock().unlock();
        }
    }

    /*
     * Internal class representing Ae properties to be stored in the Map
     */

    public class AeInfoInMemory implements Filterable {

        /**
         * Matches aeProps.getAeId for entries built by addAeToCache, which passes that id in.
         */
        int aeId;
        CLDBProto.AeProperties aeProps;
        /**
         * Used size in MB, changed only through addAndGet. It is not written to tableStore here.
         * It is merged into copies by aePropertiesWithSize and buildAePropertiesWithSize, and it
         * is compared with the quotas in checkAEQuota.
         */
        AtomicLong aeUsed;

        AtomicBoolean quotaFullMessageSent;
        AtomicBoolean quotaEmptyMessageSent;
        // alarms
        AeAlarms alarms;

        /**
         * Guarded by its own monitor rather than by aeLock. Every getter hands out a copy, so
         * callers never iterate the live set.
         */
        TreeSet<Integer> volumeIds;

        /**
         * For account keys, the alarm handle is given a key whose name is replaced by the account
         * name, so the alarms carry the account's display name. User and group keys are passed
         * through unchanged.
         */
        public AeInfoInMemory(int aeId, CLDBProto.AeProperties aeProps) {
            this.aeId = aeId;
            this.aeUsed = new AtomicLong();
            this.quotaFullMessageSent = new AtomicBoolean();
            quotaFullMessageSent.set(false);
            this.quotaEmptyMessageSent = new AtomicBoolean();
            quotaEmptyMessageSent.set(false);
            if (!isObjectStoreAe(aeProps.getAeKey())) {
                this.alarms = new AeAlarms(aeId, aeProps.getAeKey(), tableStore);
            } else {
                CLDBProto.AeProperties.Builder aePropsWithAccountName = CLDBProto.AeProperties.newBuilder(aeProps);
                populateObjectStoreAeParams(aeProps, aePropsWithAccountName);
                this.alarms = new AeAlarms(aeId, aePropsWithAccountName.build().getAeKey(), tableStore);
            }
            this.volumeIds = new TreeSet<Integer>();
            // Label resolution happens after the alarm handle is built. Only the stored aeProps,
            // not the alarm key, carries the resolved label names.
            if (aeProps.hasObjStoreProperties()) {
                aeProps = populateObjectStoreProps(aeProps);
            }
            this.aeProps = aeProps;
        }

        /**
         * Fills labelName, ecLabelName and metaLabelName from the label manager for the ids the
         * properties carry. The main label id is always looked up, while the ec and meta ids are
         * looked up only when present. A missing or empty name is only logged and leaves that name
         * unset, while the others still fill in. aePropsB is reset after each success, so it
         * always holds the latest objStorePropertiesB.
         */
        private CLDBProto.AeProperties populateObjectStoreProps(CLDBProto.AeProperties aeProps) {
            CLDBProto.AeProperties.Builder aePropsB = CLDBProto.AeProperties.newBuilder(aeProps);
            CLDBProto.AeObjectStoreProperties objStoreProp = aeProps.getObjStoreProperties();

            CLDBProto.AeObjectStoreProperties.Builder objStorePropertiesB = CLDBProto.AeObjectStoreProperties
                    .newBuilder(objStoreProp);

            String lblName = StorageLabelManager.getInstance().getLabelName(objStoreProp.getLabelId());
            if (lblName == null || lblName.isEmpty()) {
                LOG.error("account id {}, accountName {} have label id set as {} doesn't have a name",
                        aeProps.getAeKey().getObjectStoreAccountId(), objStoreProp.getAccountName(),
                        objStoreProp.getLabelId());
            } else {
                objStorePropertiesB.setLabelName(lblName);
                aePropsB.setObjStoreProperties(objStorePropertiesB.build());
            }

            if (objStoreProp.hasEcLabelId()) {
                lblName = StorageLabelManager.getInstance().getLabelName(objStoreProp.getEcLabelId());
                if (lblName == null || lblName.isEmpty()) {
                    LOG.error("account id {}, accountName {} have ec label id set as {} doesn't have a name",
                            aeProps.getAeKey().getObjectStoreAccountId(), objStoreProp.getAccountName(),
                            objStoreProp.getEcLabelId());
                } else {
                    objStorePropertiesB.setEcLabelName(lblName);
                    aePropsB.setObjStoreProperties(objStorePropertiesB.build());
                }
            }

            if (objStoreProp.hasMetaLabelId()) {
                lblName = StorageLabelManager.getInstance().getLabelName(objStoreProp.getMetaLabelId());
                if (lblName == null || lblName.isEmpty()) {
                    LOG.error("account id {}, accountName {} have ec label id set as {} doesn't have a name",
                            aeProps.getAeKey().getObjectStoreAccountId(), objStoreProp.getAccountName(),
                            objStoreProp.hasMetaLabelId());
                } else {
                    objStorePropertiesB.setMetaLabelName(lblName);
                    aePropsB.setObjStoreProperties(objStorePropertiesB.build());
                }
            }

            // When every lookup fails, this is an unchanged rebuild of the input.
            aeProps = aePropsB.build();
            return aeProps;
        }

        public int getId() {
            return aeId;
        }

        public CLDBProto.AeProperties getAeProperties() {
            return aeProps;
        }

        public long getAeUsed() {
            return aeUsed.get();
        }

        /**
         * Replaces the reference only. Callers in AeMap write newProps to tableStore first and
         * call this only after a 0 status.
         */
        public void updateAeProperties(CLDBProto.AeProperties aeProps) {
            this.aeProps = aeProps;
        }

        /**
         * delta may be negative. Returns the new total, which checkAEQuota later compares against
         * both quotas.
         */
        public long addAndGet(long delta) {
            return aeUsed.addAndGet(delta);
        }

        /**
         * Copy with the live used size added. Unlike buildAePropertiesWithSize, it adds no alarms
         * and keeps the key as stored.
         */
        public CLDBProto.AeProperties aePropertiesWithSize() {
            return CLDBProto.AeProperties.newBuilder(aeProps).setUsedSizeMB(aeUsed.get()).build();
        }

        public AeAlarms getAlarmHandle() {
            return alarms;
        }

        /**
         * Returns 1 when fetchAlarm yields a message whose state is true, and 0 otherwise,
         * including when no alarm message exists. That lets alarm fields be compared with 32-bit
         * integer filter values.
         */
        private Integer getAlarmState(Common.AlarmId id) {
            LOG.debug("getAlarmState called for alarm id : {}", id.toString());
            Common.AlarmMsg.Builder builder = alarms.fetchAlarm(id);
            Integer state;
            if (builder != null && builder.hasAlarmState()) {
                boolean b = builder.getAlarmState();
                state = (b ? new Integer(1) : new Integer(0));
            } else {
                state = new Integer(0);
            }

            return state;
        }

        /**
         * Supplies the entity's side of a CLI filter comparison. Each case is paired with the
         * literal type chosen in getValueInFilter for the same field.
         */
        @Override
        public Object getValueInData(CLIProto.Filter filter) {
            Object value;
            int field = filter.getFieldId();
            switch (AeInfoFields.valueOf(field)) {
            case aename:
				// Object-store accounts are filtered by account name, matching what toString and
				// buildAePropertiesWithSize show as the name.
				if (aeProps.hasObjStoreProperties()) {
					value = aeProps.getObjStoreProperties().getAccountName();
				} else {
					value = aeProps.getAeKey().getName();
				}
            	break;
            case aetype:
            	// The boolean type becomes 1 or 0 so it can be compared with the signed 32-bit
            	// filter value.
            	value = (aeProps.getAeKey().getType()) ? 1 : 0;
            	break;
            case aequota:
            	value = (Object) aeProps.getQuotaSizeMB();
            	break;
            case aeadvisoryquota:
            	value = (Object) aeProps.getQuotaAdvisorySizeMB();
            	break;
            case aevolumecount:
            	value = (Object) aeProps.getAeVolumeCount();
            	break;
            case aediskusage:
            	value = aeUsed.get();
            	break;
            case aeid:
            	value = (Object) aeProps.getAeId();
            	break;
            case aeemail:
            	value = (Object) aeProps.getEmail();
            	break;
            case aequotaalarm:
            	value = getAlarmState(AlarmId.AE_ALARM_AEQUOTA_EXCEEDED);
            	break;
            case aeadvisoryquotaalarm:
            	value = getAlarmState(AlarmId.AE_ALARM_AEADVISORY_QUOTA_EXCEEDED);
            	break;
            // Fields without a case here, aeblacklisttime among them, yield null after a warning.
            default:
            	LOG.warn("Oops. Couldn't find the field in Ae properties. field id : {}", field);
            	value = null;
            	break;
            }

            return value;
        }

        /**
         * Reads the filter's literal in the representation matching getValueInData: a string for
         * name and email, a signed 32-bit value for the integer fields and alarm flags, and a
         * signed 64-bit value for quotas and disk usage.
         */
        @Override
        public Object getValueInFilter(CLIProto.Filter filter) {
            Object value;
            switch (AeInfoFields.valueOf(filter.getFieldId())) {
            case aename:
            case aeemail:
            	value = (Object) (filter.getFieldVal().getValString());
            	break;
            case aetype:
            case aevolumecount:
            case aeid:
            case aequotaalarm:
            case aeadvisoryquotaalarm:
            	value = (Object) (filter.getFieldVal().getValSignedInteger32());
            	break;
            case aequota:
            case aeadvisoryquota:
            case aediskusage:
            	value = (Object) (filter.getFieldVal().getValSignedInteger64());
            	break;
           default:
            	LOG.warn("Oops. Mapping not defined for field id : {}", filter.getFieldId());
            	value = null;
            	break;
            }

            return value;
        }

        public void addVolumeId(int volumeId) {
            synchronized (volumeIds) {
                volumeIds.add(volumeId);
            }
        }

        public void removeVolumeId(int volumeId) {
            synchronized (volumeIds) {
                volumeIds.remove(volumeId);
            }
        }

        public Set<Integer> getVolumeIds() {
            synchronized (volumeIds) {
                return new HashSet<Integer>(volumeIds);
            }
        }

        /**
         * tailSet includes startId, so startId 5 over {3, 5, 9} gives {5, 9}. getAeVolList pages
         * through volumes this way.
         */
        public SortedSet<Integer> getVolumeIds(int startId) {
            synchronized (volumeIds) {
                // Returns a snapshot copy of the ids at or above startId, so callers may iterate it
                // without holding the volumeIds monitor.
                return new TreeSet<Integer>(volumeIds.tailSet(startId));
            }
        }

        /**
         * A false type prints as a user and a true type as a group. Accounts print their account
         * name, not their key name.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            CLDBProto.AeKey aeKey = aeProps.getAeKey();

            if (!isObjectStoreAe(aeKey)) {
                if (!(aeKey.getType())) {
                    sb.append("user: ");
                } else {
                    sb.append("group: ");
                }
                sb.append(aeKey.getName());
            } else {
                sb.append("s3Account: ");
                sb.append(aeProps.getObjStoreProperties().getAccountName());
            }
            return sb.toString();
        }
    }

    /**
     * Pages through the names of volumes charged to an AE, starting at volume id limiter.start.
     * Returns status 2 for an unknown key and 0 otherwise. Volumes that ActiveVolumeMap no longer
     * knows are skipped and do not count toward the limit.
     */
    public AeLookupVolumeListResponse getAeVolList(AeLookupVolumeListRequest req) {
        AeLookupVolumeListResponse.Builder resp = AeLookupVolumeListResponse.newBuilder().setHasMore(false);

        AeKey aeKey = req.getKey();
        Integer aeId = aeKeyToIdMap.get(aeKey);
        if (aeId == null) {
            return resp.setStatus(2).build();
        }

        AeInfoInMemory aeInfo = activeAes.get(aeId);
        Limiter limiter = req.getLimiter();
        SortedSet<Integer> volIds = aeInfo.getVolumeIds(limiter.getStart());
        int i = 0;
        for (int volId : volIds) {
            VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volId);
            if (volInfo == null) {
                continue;
            }
            resp.addVolProps(CLDBProto.VolumeProperties.newBuilder().setVolumeName(
                                    volInfo.getVolumeName()).setIsS3AccountsRoot(
                                    volInfo.isS3AccountRootVolume()).build());
            i++;
            // i is incremented before the comparison, so a limit of 2 over {5, 9} stops after 9
            // with hasMore set. A limit of 0 never matches, so every id is returned.
            if (i == limiter.getLimit()) {
                resp.setHasMore(true);
                break;
            }
        }

        return resp.setStatus(0).build();
    }

    /*
     * Adds volume to an AE entry. If no entry exists for the AE, a new one is created with default quotas.
     */
    public boolean addVolumeToAe(CLDBProto.AeKey key, int volumeId) {

        // Account keys must carry only the account id. A name or type alongside it is rejected
        // before the lock is taken, which keeps account keys comparable by id alone in
        // AeKeyComparator.
        if (key.hasObjectStoreAccountId() && (key.hasName() || key.hasType())) {
            LOG.error("Invalid AE properties, having ObjectStore AccountID with name/type set.");
            return false;
        }

        aeLock.writeLock().lock();
        try {
            Integer aeId = aeKeyToIdMap.get(key);

            // Existing AE: the raised volume count is persisted first, and the cached properties
            // and volume set change only after a 0 status.
            if (aeId != null) {
                AeInfoInMemory em = activeAes.get(aeId);
                CLDBProto.AeProperties oldProps = em.getAeProperties();
                CLDBProto.AeProperties newProps =
                    CLDBProto.AeProperties.newBuilder(em.getAeProperties()).setAeVolumeCount(oldProps.getAeVolumeCount() + 1).build();
                // We have an existing Ae Entry, just add this volume to it.
                int status = tableStore.addUpdateAe(aeId, newProps);
                if (status != 0) {
                    LOG.error("Could not append volume Id {} to AE {} in kvstore",
                            volumeId, Util.aeKeyToString(key));
                    return false;
                }
                em.updateAeProperties(newProps);
                em.addVolumeId(volumeId);
                return true;
            }

            // Unknown key: the id is taken by pre-increment, so lastAeId 41 gives the new AE id
            // 42. The id stays used even if the defaults or the store write below fail.
            lastAeId++;
            CLDBProto.AeProperties.Builder propsBuilder = CLDBProto.AeProperties.newBuilder();
            propsBuilder.setAeKey(key);
            propsBuilder.setAeId(lastAeId);

            // Sets the volume count to 1 and the configured default quotas for the key's kind.
            CLDBProto.AeProperties aeProps = populateAePropsDefault(propsBuilder, volumeId, key);

            // null here means a configured default quota or advisory quota could not be parsed.
            if (aeProps == null) {
                return false;
            }

            int status = tableStore.addUpdateAe(lastAeId, aeProps);
            if (status != 0) {
                LOG.error("Could not add AE  to kvstore, err = {}", Util.aeKeyToString(
                        aeProps.getAeKey()), status);
                return false;
            }

            // addAeToCache takes the write lock again. ReentrantReadWriteLock lets the thread that
            // already holds it do so.
            return addAeToCache(aeProps, volumeId);
        } finally {
            aeLock.writeLock().unlock();
        }
    }

    /**
     * Sets the volume count to 1 unless volumeId is -1, the marker for creating without a volume.
     * User and group keys always get the configured user or group default (false type is user),
     * overwriting any builder value. Account keys keep quotas already on the builder and otherwise
     * fall back to the group defaults. A negative quota, which the default getters return for an
     * unparsable setting, makes the whole call return null.
     */
    CLDBProto.AeProperties populateAePropsDefault(CLDBProto.AeProperties.Builder propsBuilder, int volumeId, CLDBProto.AeKey key) {

        if (volumeId != -1) {
            propsBuilder.setAeVolumeCount(1);
        }
        // Fill in defaults from conf file
        long quota = 0;
        long advisoryquota = 0;
        if (key.hasObjectStoreAccountId()) {
           quota = (propsBuilder.hasQuotaSizeMB()) ? propsBuilder.getQuotaSizeMB() : getDefaultGroupQuota();
        } else {
           quota = (!(key.getType())) ? getDefaultUserQuota() : getDefaultGroupQuota();
        }
        if (quota < 0) {
            return null;
        }
        if (key.hasObjectStoreAccountId()) {
           advisoryquota = (propsBuilder.hasQuotaAdvisorySizeMB()) ? propsBuilder.getQuotaAdvisorySizeMB() : getDefaultGroupAdvisoryQuota();
        } else {
           advisoryquota = (!(key.getType())) ? getDefaultUserAdvisoryQuota() : getDefaultGroupAdvisoryQuota();
        }
        if (advisoryquota < 0) {
            return null;
        }
        propsBuilder.setQuotaAdvisorySizeMB(advisoryquota);
        propsBuilder.setQuotaSizeMB(quota);
        return propsBuilder.build();
    }

    /**
     * Reads the user default quota property and converts its readable size to MB with
     * Util.readableSizeToSizeMB. A missing property gives 0, and any exception while parsing gives
     * -1, which populateAePropsDefault treats as failure.
     */
    private long getDefaultUserQuota() {
         long quota = 0;
         String quotaStr = null;
         Properties props = conf.getProperties();
         try {
             if (props.containsKey("mapr.quota.user.default")) {
                 quotaStr = props.getProperty("mapr.quota.user.default");
                 if (quotaStr != null) {
                     quota = Util.readableSizeToSizeMB(quotaStr);
                 }
             }
         } catch (Exception e) {
             quota = -1;
             LOG.debug("Could not add AE as quota {} is in incorrect format", quotaStr);
         }
         return quota;
    }

    /**
     * Same as getDefaultUserQuota but for the group default property, which is also the fallback
     * for account keys without a quota of their own.
     */
    private long getDefaultGroupQuota() {
         long quota = 0;
         String quotaStr = null;
         Properties props = conf.getProperties();
         try {
             if (props.containsKey("mapr.quota.group.default")) {
                 quotaStr = props.getProperty("mapr.quota.group.default");
                 if (quotaStr != null) {
                     quota = Util.readableSizeToSizeMB(quotaStr);
                 }
             }
         } catch (Exception e) {
             quota = -1;
             LOG.debug("Could not add AE as quota {} is in incorrect format", quotaStr);
         }
         return quota;
    }

    /**
     * Same as getDefaultUserQuota but for the user advisory default property.
     */
    private long getDefaultUserAdvisoryQuota() {
       long quota = 0;
       String quotaStr = null;
       Properties props = conf.getProperties();
       try {
           if (props.containsKey("mapr.quota.user.advisorydefault")) {
               quotaStr = props.getProperty("mapr.quota.user.advisorydefault");
               if (quotaStr != null) {
                   quota = Util.readableSizeToSizeMB(quotaStr);
               }
           }
       } catch (Exception e) {
           quota = -1;
           LOG.debug("Could not add AE as quota {} is in incorrect format", quotaStr);
       }
       return quota;
    }

    /**
     * Same as getDefaultUserQuota but for the group advisory default property, also used as the
     * account fallback.
     */
    private long getDefaultGroupAdvisoryQuota() {
       long quota = 0;
       String quotaStr = null;
       Properties props = conf.getProperties();
       try {
           if (props.containsKey("mapr.quota.group.advisorydefault")) {
               quotaStr = props.getProperty("mapr.quota.group.advisorydefault");
               if (quotaStr != null) {
                   quota = Util.readableSizeToSizeMB(quotaStr);
               }
           }
       } catch (Exception e) {
           quota = -1;
           LOG.debug("Could not add AE as quota {} is in incorrect format", quotaStr);
       }
       return quota;
    }

    /**
     * Checks an account create request and returns a copy with label names resolved to label ids,
     * or null after setting an error message and status on respB. The checks run in this order:
     * properties present, object-store feature enabled (status 1), account id in the key, account
     * name in the object-store properties, then the labels. Every other rejection uses status 22,
     * and success sets status 0.
     */
    private AeProperties validateAeCreate(AeProperties reqProp, AeCreateResponse.Builder respB) {
        String err = "";
        if (reqProp == null) {
            err = "Error validating AeProps, props from request is null";
            LOG.error(err);
            respB.setErrMsg(err).setStatus(22);
            return null;
        }

        if (!conf.isObjectStoreFeatureEnabled()) {
            err = "ObjectStore features needs to be enabled";
            LOG.error(err);
            respB.setErrMsg(err).setStatus(1);
            return null;
        }

        if (!reqProp.hasAeKey() || !reqProp.getAeKey().hasObjectStoreAccountId()) {
            err = "Account ID missing in AeKey";
            LOG.error(err);
            respB.setErrMsg(err).setStatus(22);
            return null;
        }


        if (!reqProp.hasObjStoreProperties() || !reqProp.getObjStoreProperties().hasAccountName()) {
            err = "Account name missing in object store properties";
            LOG.error(err);
            respB.setErrMsg(err).setStatus(22);
            return null;
        }


        AeProperties.Builder aeProp = AeProperties.newBuilder(reqProp);
        AeObjectStoreProperties.Builder ObjStorePropB = AeObjectStoreProperties.newBuilder(reqProp.getObjStoreProperties());
        // The main label is required: a name the label manager cannot resolve rejects the request.
        // The ec and meta labels below are checked only when their names are given.
        StorageLabelInfo lblInfo = StorageLabelManager.getInstance()
                .getLabelInfo(reqProp.getObjStoreProperties().getLabelName());
        if (lblInfo == null) {
            err = "No such label exists.";
            LOG.error(err);
            respB.setErrMsg(err).setStatus(22);
            return null;
        } else {
            ObjStorePropB.setLabelId(lblInfo.getId());
        }

        if (reqProp.getObjStoreProperties().hasEcLabelName()) {
            lblInfo = StorageLabelManager.getInstance()
                    .getLabelInfo(reqProp.getObjStoreProperties().getEcLabelName());
            if (lblInfo == null) {
                err = "No such label exists.";
                LOG.error(err);
                respB.setErrMsg(err).setStatus(22);
                return null;
            } else {
                ObjStorePropB.setEcLabelId(lblInfo.getId());
            }
        }

        if (reqProp.getObjStoreProperties().hasMetaLabelName()) {
            lblInfo = StorageLabelManager.getInstance()
                    .getLabelInfo(reqProp.getObjStoreProperties().getMetaLabelName());
            if (lblInfo == null) {
                err = "No such label exists.";
                LOG.error(err);
                respB.setErrMsg(err).setStatus(22);
                return null;
            } else {
                ObjStorePropB.setMetaLabelId(lblInfo.getId());
            }
        }

        // Names stay on the returned copy alongside their ids. addObjStoreAeEntry strips the names
        // only from the record it stores.
        aeProp.setObjStoreProperties(ObjStorePropB.build());
        respB.setStatus(0);
        return aeProp.build();
    }

    /**
     * Creates an object-store account AE. An account id that already exists returns status 17 with
     * the existing properties and takes no new id. On success the response and the cache keep the
     * label names, while tableStore receives a copy with the names stripped.
     */
    public AeCreateResponse addObjStoreAeEntry(AeCreateRequest req) {
        AeCreateResponse.Builder resp = AeCreateResponse.newBuilder();
        CLDBProto.AeProperties reqProp = req.getAeProps();
        CLDBProto.AeProperties aeProps = validateAeCreate(reqProp, resp);

        // Validation failures return respB as validateAeCreate left it, with its error message and
        // status.
        if (aeProps == null || resp.getStatus() != 0) {
            return resp.build();
        }

        aeLock.writeLock().lock();
        try {
            Integer aeId = aeKeyToIdMap.get(aeProps.getAeKey());

            if (aeId != null) {
                LOG.error("AE with same key already exist.{} {}", aeId, aeProps.getAeKey().getObjectStoreAccountId());
                return resp.setStatus(17).setAeProps(activeAes.get(aeId).getAeProperties()).build();
            }

            // Pre-increments lastAeId as in addVolumeToAe. The id stays used if a later step
            // fails.
            lastAeId++;
            CLDBProto.AeProperties.Builder propsBuilder = CLDBProto.AeProperties.newBuilder(aeProps);
            propsBuilder.setAeId(lastAeId);

            // Fill in defaults from conf file
            CLDBProto.AeProperties aeProp = populateAePropsDefault(propsBuilder, -1, aeProps.getAeKey());

            // null means the request carried no quota of its own and the configured group default
            // could not be parsed.
            if (aeProp == null) {
                return resp.setStatus(22).build();
            }
            // Log and trace level debugging for option change
            LOG.info("ae create with options=>{}", AePropsToString(aeProp));

            int status = tableStore.addUpdateAe(lastAeId, reduceAePropertiesForTableStore(aeProp));
            // The short-circuit means the cache is touched only after the store write returned 0.
            if (status != 0 || !addAeToCache(aeProp, -1)) {
                LOG.error("Could not add AE to kvstore, err = {}", status);
                return resp.setStatus(22).setErrMsg("I/O error while inserting AE entry").build();
            }
            return resp.setStatus(0).setAeProps(aeProp).build();

        } finally {
            aeLock.writeLock().unlock();
        }
    }

    /**
     * Drops the three label names but keeps their ids, so the stored record holds only ids. The
     * AeInfoInMemory constructor resolves the names again from the ids.
     */
    private AeProperties reduceAePropertiesForTableStore(AeProperties aeProps) {
        AeProperties.Builder propsBuilder = AeProperties.newBuilder(aeProps);
        // Properties without object-store data are stored as they are.
        if (!aeProps.hasObjStoreProperties()) {
            return aeProps;
        }

        AeObjectStoreProperties.Builder oPropsBuilder = AeObjectStoreProperties.newBuilder(aeProps.getObjStoreProperties());

        return propsBuilder.setObjStoreProperties(oPropsBuilder
                .clearLabelName()
                .clearEcLabelName()
                .clearMetaLabelName()
                .build())
                .build();
    }
    /*
     * Removes volume from an AE entry and decrements its volume count. The AE entry itself is kept.
     */
    public boolean removeVolumeFromAe(CLDBProto.AeKey aeKey, int volumeId) {
        aeLock.writeLock().lock();
        try {
            // An unknown key returns false without touching the store.
            Integer aeId = aeKeyToIdMap.get(aeKey);
            if (aeId == null) {
                return false;
            }
            AeInfoInMemory em = activeAes.get(aeId);
            CLDBProto.AeProperties oldProps = em.getAeProperties();

            // The count drops by exactly one, so 3 becomes 2, whether or not volumeId is in the
            // entry's set.
            CLDBProto.AeProperties newProps =
                CLDBProto.AeProperties.newBuilder(oldProps).setAeVolumeCount((oldProps.getAeVolumeCount() - 1)).build();

            int status = tableStore.addUpdateAe(aeId, newProps);
            if (status != 0) {
                LOG.error("Could not remove volume Id {} from AE {} in kvstore",
                        volumeId, Util.aeKeyToString(aeKey));
                return false;
            }
            // The cache changes only after a successful store write. The AE entry stays even at
            // count 0, and account AEs also lose the volume from the volume cache.
            em.removeVolumeId(volumeId);
            em.updateAeProperties(newProps);
            if (isObjectStoreAe(aeKey)) {
                s3VolumeCache.removeVolume(aeKey, volumeId);
            }
            return true;
        } finally {
            aeLock.writeLock().unlock();
        }
    }

    /**
     * Registers key to id and id to a new AeInfoInMemory, replacing any entry with the same key or
     * id. It never touches tableStore, so callers persist first. A volumeId of -1 means no volume
     * is recorded. Returns true on every path.
     */
    public boolean addAeToCache(CLDBProto.AeProperties aeProps, int volumeId) {
        aeLock.writeLock().lock();
        try {
            int id = aeProps.getAeId();
            aeKeyToIdMap.put(aeProps.getAeKey(), id);

            AeInfoInMemory em = new AeInfoInMemory(id, aeProps);
            if (volumeId != -1) {
                em.addVolumeId(volumeId);
            }
            activeAes.put(id, em);
            return true;
        } finally {
            aeLock.writeLock().unlock();
        }
    }

    /**
     * Validates the whole list before deleting anything. Any unknown key gives status 2 listing
     * all such keys. Otherwise, any key still holding volumes gives status 16 listing them. Only
     * when every key passes does deletion start. An empty list gives 22. ret is set only on
     * failure.
     */
    public void removeEntities(List<AeKey> aeKeys, ErrorCodeAndDesc ret) {
        if (aeKeys.size() == 0) {
            ret.setValues(22, "no entity to remove");
            return;
        }

        StringBuilder invalidAes = new StringBuilder();
        StringBuilder inuseAes = new StringBuilder();

        aeLock.writeLock().lock();
        try {

            // extract not found and in-use Aes
            for (AeKey aekey : aeKeys) {
                AeInfoInMemory aeInfo = getAeInfoInMemory(aekey);
                if (aeInfo == null) {
                    // Builds a comma-separated list of offending keys for the error message.
                    if (invalidAes.length() == 0) {
                        invalidAes.append(Util.aeKeyToString(aekey));
                    } else {
                        invalidAes.append(", " + Util.aeKeyToString(aekey));
                    }
                    continue;
                }

                if (aeInfo.getVolumeIds().size() == 0) {
                    continue;
                }

                if (inuseAes.length() == 0) {
                    inuseAes.append(Util.aeKeyToString(aekey));
                } else {
                    inuseAes.append(", " + Util.aeKeyToString(aekey));
                }
            }

            if (invalidAes.length() > 0) {
                ret.setValues(2, "invalid entities " + invalidAes.toString());
                return;
            }

            if (inuseAes.length() > 0) {
                 ret.setValues(16, "entities hold resource " + inuseAes.toString());
                 return;
            }

            // physical delete, purely based on Map and KvStore
            int status = removeEntitiesLocked(aeKeys);
            if (status == 0) {
                return;
            }

            ret.setValues(status, Errno.toString(status));
        } finally {
            aeLock.writeLock().unlock();
        }
    }

    /**
     * Caller must hold the write lock. For each key in order, this removes the store record,
     * deletes persisted alarm records and clears the in-memory alarms, then drops the cache entry.
     * The first failure returns its status.
     */
    private int removeEntitiesLocked(List<AeKey> aeKeys) {

        int len  = aeKeys.size();
        if (len == 0) {
            return 0;
        }

        // physical deletion
        for (int i = 0; i < len; i++) {
            AeKey aeKey = aeKeys.get(i);
            // Only the last removal flushes the store log. With 3 keys, i = 0 and i = 1 skip the
            // flush and i = 2 flushes.
            boolean skipLogFlush = (i < len -1) ? true : false;

            Integer aeId = aeKeyToIdMap.get(aeKey);
            int status = tableStore.removeAe(aeId, skipLogFlush);
            if (status != 0) {
               LOG.error("Could not remove Ae: {}, AeId: {} from kvstore, error {}",
                       Util.aeKeyToString(aeKey), aeId, status);
               return status;
            }

            // delete alarm records
            AlarmInstanceManager instMgr = AlarmInstanceManager.getInstance();
            String instKey = instMgr.getAeEntityKey(aeKey);
            instMgr.deleteAlarmsForEntity(instKey, AlarmType.AE_ALARM);
            // Must run before removeAeFromCacheLocked, since the lookup fails once the key is
            // gone. Taking the read lock here is allowed because this thread already holds the
            // write lock.
            getAeInfoInMemory(aeKey).getAlarmHandle().updateAllAlarms(false);

            status = removeAeFromCacheLocked(aeKey);
            if (status != 0) {
               return status;
            }
        }
        return 0;
    }

    /**
     * Removes the entry from both maps. Returns 2 when the key has no id.
     */
    private int removeAeFromCacheLocked(AeKey aeKey) {

        Integer aeId = aeKeyToIdMap.get(aeKey);
        if (aeId == null) {
              LOG.error("removeAeFromCacheLocked: could not locate aeid for AE {}",
                      Util.aeKeyToString(aeKey));
              return 2;
        }

        activeAes.remove(aeId);
        aeKeyToIdMap.remove(aeKey);

        return 0;
    }

    /**
     * Sets the blacklist time on an existing AE. An unknown key creates an entry carrying only
     * key, id and time, with no volume count and no default quotas, unlike addVolumeToAe.
     */
    public boolean addBlacklistToAe(CLDBProto.AeKey key, long blacklistTime) {
        aeLock.writeLock().lock();
        try {
            Integer aeId = aeKeyToIdMap.get(key);

            if (aeId != null) {
                AeInfoInMemory em = activeAes.get(aeId);
                CLDBProto.AeProperties newProps =
                    CLDBProto.AeProperties.newBuilder(em.getAeProperties()).setBlacklistTime(blacklistTime).build();
                // We have an existing Ae Entry, just set the blacklist time on it.
                int status = tableStore.addUpdateAe(aeId, newProps);
                if (status != 0) {
                    LOG.error("Could not blacklist AE {} in kvstore", Util.aeKeyToString(key));
                    return false;
                }
                em.updateAeProperties(newProps);
                return true;
            }

            // Pre-increments lastAeId as the other create paths do.
            lastAeId++;
            CLDBProto.AeProperties.Builder propsBuilder = CLDBProto.AeProperties.newBuilder();
            propsBuilder.setAeKey(key);
            propsBuilder.setAeId(lastAeId);
            propsBuilder.setBlacklistTime(blacklistTime);

            CLDBProto.AeProperties aeProps = propsBuilder.build();

            int status = tableStore.addUpdateAe(lastAeId, aeProps);
            if (status != 0) {
                LOG.error("Could not add AE {} to kvstore, err = {}", Util.aeKeyToString(
                              key), status);
                return false;
            }

            return addAeToCache(aeProps, -1);
        } finally {
            aeLock.writeLock().unlock();
        }
    }

    /**
     * Clears the blacklist time only when the stored time equals the one given. A stored 100 with
     * a given 90 leaves it set and returns false. An unknown key, an unset time or a store failure
     * also return false.
     */
    public boolean clearBlacklistTime(CLDBProto.AeKey key, long blacklistTime) {
        aeLock.writeLock().lock();
        try {
            Integer aeId = aeKeyToIdMap.get(key);

            if (aeId != null) {
                AeInfoInMemory em = activeAes.get(aeId);
                CLDBProto.AeProperties newProps;
                CLDBProto.AeProperties oldProps = em.getAeProperties();

                if (!(oldProps.hasBlacklistTime())) {
                    LOG.error("Could not remove blacklisted Ae {} in kvstore as entity is not blacklisted.",
                                  Util.aeKeyToString(key));
                    return false;
                }

                if (!(oldProps.getBlacklistTime() == blacklistTime)) {
                    LOG.info("Could not remove blacklisted Ae {} in kvstore as blacklist time set does not match {}",
                            Util.aeKeyToString(key), blacklistTime);
                    return false;
                } else {
                    newProps =
                    CLDBProto.AeProperties.newBuilder(em.getAeProperties()).clearBlacklistTime().build();
                }
                int status = tableStore.addUpdateAe(aeId, newProps);
                if (status != 0) {
                    LOG.error("Could not clear blacklist time of AE {} in kvstore", Util.aeKeyToString(key));
                    return false;
                }
                em.updateAeProperties(newProps);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Successfully cleared the blacklist time of {} in kvstore ", Util.aeKeyToString(key));
                }
                return true;
            }

            LOG.error("Could not remove blacklisted Ae {} in kvstore as AE is not present", Util.aeKeyToString(key));
            return false;
        } finally {
            aeLock.writeLock().unlock();
        }
    }

    /**
     * Applies a partial update: only fields set in aeProps change, and each change is added to
     * auditRecord as field, old value and new value. Object-store properties are merged by
     * getUpdateAeObjectStoreProps. After the store write succeeds, quota alarms are re-evaluated
     * against the current used size, and account changes rebuild the volume cache. Returns the
     * entry, or null on any failure.
     */
    public AeInfoInMemory updateAe(CLDBProto.AeProperties aeProps, AuditRecord auditRecord) {
        aeLock.writeLock().lock();
        try {
            CLDBProto.AeKey key = aeProps.getAeKey();
            // An unknown key returns null without setting a status on auditRecord.
            if (!aeKeyToIdMap.containsKey(key)) {
                return null;
            }
            Integer id = aeKeyToIdMap.get(key);
            AeInfoInMemory em = activeAes.get(id);
            CLDBProto.AeProperties oldProps = em.getAeProperties();
            CLDBProto.AeProperties.Builder newPropsBuilder = CLDBProto.AeProperties.newBuilder(oldProps);
            if (aeProps.hasEmail()) {
                KeyValue keyValue = new KeyValue(AeInfoFields.aeemail.toString(), oldProps.getEmail(), aeProps.getEmail());
                auditRecord.addKeyValue(keyValue);
                // The email is trimmed first, so a value of only spaces clears the stored email
                // rather than storing blanks. The audit record still shows the untrimmed request
                // value.
                String email = aeProps.getEmail().trim();
                if (!email.isEmpty()) {
                    newPropsBuilder.setEmail(email);
                } else {
                    newPropsBuilder.clearEmail();
                }
            }
            if (aeProps.hasQuotaSizeMB()) {
                KeyValue keyValue = new KeyValue(AeInfoFields.aequota.toString(), oldProps.getQuotaSizeMB(), aeProps.getQuotaSizeMB());
                auditRecord.addKeyValue(keyValue);
                newPropsBuilder.setQuotaSizeMB(aeProps.getQuotaSizeMB());
            }
            if (aeProps.hasQuotaAdvisorySizeMB()) {
                KeyValue keyValue = new KeyValue(AeInfoFields.aeadvisoryquota.toString(), oldProps.getQuotaAdvisorySizeMB(), aeProps.getQuotaAdvisorySizeMB());
                auditRecord.addKeyValue(keyValue);
                newPropsBuilder.setQuotaAdvisorySizeMB(aeProps.getQuotaAdvisorySizeMB());
            }
            if (aeProps.hasBlacklistTime()) {
                KeyValue keyValue = new KeyValue(AeInfoFields.aeblacklisttime.toString(), oldProps.getBlacklistTime(), aeProps.getBlacklistTime());
                auditRecord.addKeyValue(keyValue);
                newPropsBuilder.setBlacklistTime(aeProps.getBlacklistTime());
            }
            if (aeProps.hasObjStoreProperties()) {
                AeObjectStoreProperties oldObjectStoreProps =
                        oldProps.hasObjStoreProperties() ? oldProps.getObjStoreProperties()
                                                        : null;
                AeObjectStoreProperties newObjectStoreProps = aeProps.getObjStoreProperties();

                AeObjectStoreProperties objectStoreProps = getUpdateAeObjectStoreProps(newObjectStoreProps,
                        oldObjectStoreProps);
                // An unknown label name aborts with audit status 22 before anything is written, so
                // neither the store nor the cache changes.
                if (objectStoreProps == null) {
                    auditRecord.setStatus(22);
                    return null;
                }
                newPropsBuilder.setObjStoreProperties(objectStoreProps);
            }

            CLDBProto.AeProperties newProps = newPropsBuilder.build();

            // Log and trace level debugging for option change
            LOG.info("ae modify with options=>{}", AePropsToString(newProps));
            // A store failure sets audit status 10003 and leaves the cached properties as they
            // were.
            int status = tableStore.addUpdateAe(id, newProps);
            if (status != 0) {
                LOG.error("Could not update AE {} in kvstore", Util.aeKeyToString(key));
                auditRecord.setStatus(10003);
                return null;
            }
            em.updateAeProperties(newProps);
            checkAEQuota(em);
            if (aeProps.hasObjStoreProperties()) {
                s3VolumeCache.rebuildCachedVolume(newProps);
            }
            auditRecord.setStatus(0);
            return em;
        } finally {
            aeLock.writeLock().unlock();
        }
    }

    /**
     * Merges field by field. Only fields set in the new properties override the old ones, and with
     * no old properties the new ones are used as they are. Returns null for an unknown label name.
     */
    private AeObjectStoreProperties getUpdateAeObjectStoreProps(AeObjectStoreProperties newObjectStoreProps,
            AeObjectStoreProperties oldObjectStoreProps) {
        if (oldObjectStoreProps == null) {
            return newObjectStoreProps;
        }
        AeObjectStoreProperties.Builder updateObjectStoreProps
                               = AeObjectStoreProperties.newBuilder(oldObjectStoreProps);

        // Label names are resolved to label ids, as on create. An unknown name gives null.
        if (newObjectStoreProps.hasLabelName()) {
            StorageLabelInfo lblInfo = StorageLabelManager.getInstance().getLabelInfo(newObjectStoreProps.getLabelName());
            if (lblInfo == null) {
                return null;
            }
            updateObjectStoreProps.setLabelName(newObjectStoreProps.getLabelName()).setLabelId(lblInfo.getId());
        }
        if (newObjectStoreProps.hasEcLabelName()) {
            StorageLabelInfo lblInfo = StorageLabelManager.getInstance().getLabelInfo(newObjectStoreProps.getEcLabelName());
            if (lblInfo == null) {
                return null;
            }
            updateObjectStoreProps.setEcLabelName(newObjectStoreProps.getEcLabelName()).setEcLabelId(lblInfo.getId());
        }
        if (newObjectStoreProps.hasMetaLabelName()) {
            StorageLabelInfo lblInfo = StorageLabelManager.getInstance().getLabelInfo(newObjectStoreProps.getMetaLabelName());
            if (lblInfo == null) {
                return null;
            }
            updateObjectStoreProps.setMetaLabelName(newObjectStoreProps.getMetaLabelName()).setMetaLabelId(lblInfo.getId());
        }
        // The remaining fields are copied only when set in the request, so an update can never
        // unset them.
        if (newObjectStoreProps.hasTopology()) {
            updateObjectStoreProps.setTopology(newObjectStoreProps.getTopology());
        }
        if (newObjectStoreProps.hasEcTopology()) {
            updateObjectStoreProps.setEcTopology(newObjectStoreProps.getEcTopology());
        }
        if (newObjectStoreProps.hasDareEnabled()) {
            updateObjectStoreProps.setDareEnabled(newObjectStoreProps.getDareEnabled());
        }
        if (newObjectStoreProps.hasMinReplication()) {
            updateObjectStoreProps.setMinReplication(newObjectStoreProps.getMinReplication());
        }
        if (newObjectStoreProps.hasDesiredReplication()) {
            updateObjectStoreProps.setDesiredReplication(newObjectStoreProps.getDesiredReplication());
        }
        if (newObjectStoreProps.hasNumECDataColumns()) {
            updateObjectStoreProps.setNumECDataColumns(newObjectStoreProps.getNumECDataColumns());
        }
        if (newObjectStoreProps.hasNumECParityColumns()) {
            updateObjectStoreProps.setNumECParityColumns(
                                           newObjectStoreProps.getNumECParityColumns());
        }
        if (newObjectStoreProps.hasNumECLocalParityColumns()) {
            updateObjectStoreProps.setNumECLocalParityColumns(
                                   newObjectStoreProps.getNumECLocalParityColumns());
        }
        return updateObjectStoreProps.build();
    }


    /*
     * Returns copy of the AE entries in the system. If the AE is not present,
     * this returns an empty list. It always returns newly allocated list.
     */
    public List<CLDBProto.AeProperties> getAeList() {
        aeLock.readLock().lock();
        try {
            List<CLDBProto.AeProperties> aes = new ArrayList<CLDBProto.AeProperties>();
            // activeAes is a hash-based map, so the result is in no defined order. Each element
            // carries the used size and any raised quota alarms.
            for (AeInfoInMemory em : activeAes.values()) {
                aes.add(buildAePropertiesWithSize(em));
            }
            return aes;
        } finally {
            aeLock.readLock().unlock();
        }
    }
    
    public List<AeKey> getAeKeys() {
        aeLock.readLock().lock();
        try {
            // Snapshot taken under the read lock, in AeKeyComparator order.
            return new ArrayList<AeKey>(aeKeyToIdMap.keySet());
        } finally {
            aeLock.readLock().unlock();
        }
    }

    /*
     * returns AE property for given AeKey. if the AeKey is not present, this function returns null
     */
    public CLDBProto.AeProperties getAeProperty(CLDBProto.AeKey key) {
        aeLock.readLock().lock();
        try {
            Integer id = aeKeyToIdMap.get(key);
            // Returns the stored message itself, without used size or alarms.
            return (id == null) ? null : activeAes.get(id).aeProps;
        } finally {
            aeLock.readLock().unlock();
        }
    }

    /**
     * Builds one page of AEs. Entities are ordered by AccountingEntitySorter (entity name by
     * default), optionally narrowed to AEs with alarms, then passed through the CLI filters.
     * Accounts are dropped unless requested, and the limiter then cuts the page. total counts
     * every match before paging. A filter error returns 22 and leaves resp unchanged.
     */
    public int getAeList(AeLookupRequest req, AeLookupResponse.Builder resp) {

        List<Filter> filters = req.getFilterList();
        Limiter limiter = (req.hasLimiter()) ? req.getLimiter() : null;

        aeLock.readLock().lock();

        try {

            List<AeInfoInMemory> aeList = new ArrayList<AeInfoInMemory>();
            ListSortKey sortByKey = CLDBProto.ListSortKey.EntityName;
            if (req.hasSortKey()) {
                sortByKey = req.getSortKey();
            }

            List<AeKey> sortedAeKeys = AccountingEntitySorter.getInstance()
                    .getSortedList(sortByKey);

            if (req.getAlarmedAes()) {
                for (AeKey aeKey : sortedAeKeys) {
                    AeInfoInMemory em = getAeInfoInMemory(aeKey);
                    if (em.getAlarmHandle().hasAlarms()) {
                        aeList.add(em);
                    }
                }
            } else {
                for (AeKey key : sortedAeKeys) {
                   aeList.add(activeAes.get(aeKeyToIdMap.get(key)));
                }
            }

            List<AeInfoInMemory> filteredAes = null;
            try {
                filteredAes = FilterUtil.applyFilters(aeList, filters, null);
            } catch (Exception e) {
                LOG.debug("getAeList: Invalid filter while processing accountable entities");
                return 22;
            }

            // Accounts are dropped after filtering, so the filters also run over the account
            // entries that this step then removes.
            if (!req.getShowObjectStoreAccounts()) {
                List<AeInfoInMemory> retAes = new ArrayList<AeInfoInMemory>();
                for (AeInfoInMemory em : filteredAes) {
                    if (em.getAeProperties().hasObjStoreProperties()) {
                        continue;
                    }
                    retAes.add(em);
                }
                filteredAes = retAes;
            }

            List<AeProperties> aes = new ArrayList<AeProperties>();
            for (AeInfoInMemory em : FilterUtil.getSubList(filteredAes, limiter)) {
                aes.add(buildAePropertiesWithSize(em));
            }
            // Set from the full filtered list, so a caller can tell how many pages remain.
            resp.setTotal(filteredAes.size());
            resp.addAllAeProperty(aes);
        } finally{
            aeLock.readLock().unlock();
        }
        return 0;
    }

    /**
     * Like getAeProperty, but the result also carries the used size and raised alarms, with the
     * account name as the key name for accounts.
     */
    public AeProperties getAeProperitesWithSize(AeKey k) {
        aeLock.readLock().lock();
        try {
            if (!aeKeyToIdMap.containsKey(k)) {
                return null;
            }
            Integer id = aeKeyToIdMap.get(k);
            AeInfoInMemory em = activeAes.get(id);
            return buildAePropertiesWithSize(em);
        } finally {
            aeLock.readLock().unlock();
        }
    }

    /**
     * Reads the concurrent map directly, without aeLock.
     */
    public AeInfoInMemory getAeInfoInMemory(int aeId) {
        return activeAes.get(aeId);
    }

    public AeInfoInMemory getAeInfoInMemory(CLDBProto.AeKey k) {
        aeLock.readLock().lock();
        try {
            Integer id = aeKeyToIdMap.get(k);
            return (id == null) ? null : getAeInfoInMemory(id.intValue());
        } finally {
            aeLock.readLock().unlock();
        }
    }

    public Integer getAeIdFromAeKey(CLDBProto.AeKey k) {
        return aeKeyToIdMap.get(k);
    }

    /**
     * Returns the live map, not a copy, so callers see later additions and removals.
     */
    public Map<Integer, AeInfoInMemory> getActiveAes() {
        return activeAes;
    }

    /**
     * Raised alarms are added in a fixed order, hard quota first and then advisory. Accounts get
     * their key name replaced by the account name. The stored properties are left unchanged.
     */
    private AeProperties buildAePropertiesWithSize(AeInfoInMemory em) {
        AeProperties.Builder newProps = AeProperties.newBuilder(em.getAeProperties())
                .setUsedSizeMB(em.getAeUsed());

        // populate all alarms

        if (em.getAlarmHandle().getAlarmState(AlarmId.AE_ALARM_AEQUOTA_EXCEEDED)) {
            newProps.addAeAlarms(em.getAlarmHandle().fetchAlarm(AlarmId.AE_ALARM_AEQUOTA_EXCEEDED));
        }
        if (em.getAlarmHandle().getAlarmState(AlarmId.AE_ALARM_AEADVISORY_QUOTA_EXCEEDED)) {
            newProps.addAeAlarms(em.getAlarmHandle().fetchAlarm(AlarmId.AE_ALARM_AEADVISORY_QUOTA_EXCEEDED));
        }

        AeProperties inMemProp = em.getAeProperties();
        // populate object store AE
        if (inMemProp.getAeKey().hasObjectStoreAccountId()) {
            populateObjectStoreAeParams(inMemProp, newProps);
        }

        return newProps.build();
    }

    /**
     * Copies the stored key and replaces only its name, keeping the account id and type as they
     * were.
     */
    private void populateObjectStoreAeParams(AeProperties aeProp, AeProperties.Builder newProps) {
            AeKey.Builder newKey = AeKey.newBuilder(aeProp.getAeKey());
            newProps.setAeKey(newKey.setName(aeProp.getObjStoreProperties().getAccountName()));
    }

    /**
     * A stored email always wins. Otherwise the address is derived from the entity query source
     * setting: "domain" gives the key name, "@" and the configured domain name, while "ldap" asks
     * LDAPUtil using the key's name and type. Any other source, missing settings, empty results or
     * LDAP exceptions give null. The LDAP query runs while the read lock is held.
     */
    public String fetchAeEmail(AeKey key) {
        aeLock.readLock().lock();
        try {
            if (!aeKeyToIdMap.containsKey(key)) {
                return null;
            }
            Integer id = aeKeyToIdMap.get(key);
            AeProperties aeProps = activeAes.get(id).getAeProperties();
            if (aeProps.hasEmail()) {
                return aeProps.getEmail();
            }
            String querySource = conf.getProperty("mapr.entityquerysource");
            if (querySource == null || querySource.isEmpty()) {
                return null;
            }
            if (querySource.equalsIgnoreCase("domain")) {
                String domainname = conf.getProperty("mapr.domainname");
                if (domainname == null || domainname.isEmpty()) {
                    return null;
                }
                return key.getName() + "@" + domainname;
            } else if (querySource.equalsIgnoreCase("ldap")) {
                try {
                    String ldapEmail = LDAPUtil.getEmailAddress(conf.getProperties(), key.getName(), key.getType());
                    if (ldapEmail == null || ldapEmail.isEmpty()) {
                        return null;
                    }
                    return ldapEmail;
                } catch (Exception e) {
                    LOG.debug("Could not fetch Email from LDAP for AE: {}", Util.aeKeyToString(key));
                    return null;
                }
            }
            return null;
        } finally {
            aeLock.readLock().unlock();
        }
    }

    /**
     * Resolves the id to its key through the id map, then uses the key-based lookup.
     */
    public String fetchAeEmail(int aeId) {
        AeKey aeKey = getAeInfoInMemory(aeId).getAeProperties().getAeKey();
        return fetchAeEmail(aeKey);
    }

    // check Resource full
    public int checkAEQuota(AeInfoInMemory aeInfo) {
        CLDBProto.AeProperties aeProps = aeInfo.getAeProperties();

        if ((aeProps.getQuotaSizeMB() > 0) && ((aeInfo.getAeUsed()) > aeProps.getQuotaSizeMB())) {
            AeAlarms alarmObj = aeInfo.getAlarmHandle();
            // Raising only when not already raised keeps repeated checks from raising the same
            // alarm again with a fresh description.
            if (alarmObj.getAlarmState(AlarmId.AE_ALARM_AEQUOTA_EXCEEDED) == false) {

                String alarmDesc = getAlarmDescription(AlarmId.AE_ALARM_AEQUOTA_EXCEEDED, aeInfo);
                alarmObj.raiseAlarm(AlarmId.AE_ALARM_AEQUOTA_EXCEEDED, alarmDesc);
            }
            return 122;
        } else {
            AeAlarms alarmObj = aeInfo.getAlarmHandle();
            alarmObj.clearAlarm(AlarmId.AE_ALARM_AEQUOTA_EXCEEDED);
        }

        if ((aeProps.getQuotaAdvisorySizeMB() > 0) && (aeInfo.getAeUsed()) > aeProps.getQuotaAdvisorySizeMB()) {
            AeAlarms alarmObj = aeInfo.getAlarmHandle();
            if (alarmObj.getAlarmState(AlarmId.AE_ALARM_AEADVISORY_QUOTA_EXCEEDED) == false) {
                String alarmDesc = getAlarmDescription(AlarmId.AE_ALARM_AEADVISORY_QUOTA_EXCEEDED, aeInfo);
                alarmObj.raiseAlarm(AlarmId.AE_ALARM_AEADVISORY_QUOTA_EXCEEDED, alarmDesc);
            }
        } else {
            AeAlarms alarmObj = aeInfo.getAlarmHandle();
            alarmObj.clearAlarm(AlarmId.AE_ALARM_AEADVISORY_QUOTA_EXCEEDED);
        }
        return 0;
    }

    /**
     * Builds the alarm text from the used size and the quota involved, both formatted by
     * Util.readableSizeMB. Accounts are named by account name. Other alarm ids give an empty
     * string.
     */
    private String getAlarmDescription(AlarmId aId, AeInfoInMemory aeInfo) {
        AeProperties aeProps = aeInfo.getAeProperties();
        boolean isObjStore = aeProps.hasObjStoreProperties();
        String str = "";

        switch (aId) {
        case AE_ALARM_AEQUOTA_EXCEEDED :
            if (isObjStore) {
                str =  str + "S3Account: " + aeProps.getObjStoreProperties().getAccountName()
                       + " usage exceeded quota. Used: ";
            } else {
                str = str + "User/Group usage exceeded quota. Used: ";
            }
            str = str + Util.readableSizeMB(aeInfo.getAeUsed()) + " Quota : "
                    + Util.readableSizeMB(aeProps.getQuotaSizeMB());
            break;
        case AE_ALARM_AEADVISORY_QUOTA_EXCEEDED :
            if (isObjStore) {
                str =  str + "S3Account: " + aeProps.getObjStoreProperties().getAccountName()
                       + " usage exceeded advisory quota. Used: ";
            } else {
                str = str + "User/Group usage exceeded advisory quota. Used: ";
            }
            str = str + Util.readableSizeMB(aeInfo.getAeUsed()) + " Advisory Quota : "
                    + Util.readableSizeMB(aeProps.getQuotaAdvisorySizeMB());
            break;
        default:
            break;
        }

        return str;
    }

    /**
     * Formats the fields logged on create and modify. The erasure coding scheme prints as
     * data+parity+local parity, for example 4+2+0.
     */
    private String AePropsToString(AeProperties aeProp) {
        StringBuilder aePropsStr = new StringBuilder();
        aePropsStr.append("aeId:" + aeProp.getAeId());

        if (aeProp.hasAeKey()) {
            AeKey aeKey = aeProp.getAeKey();
            if (aeKey.hasObjectStoreAccountId()) {
                aePropsStr.append(", objectStoreAccountId:" + aeKey.getObjectStoreAccountId());
            }
            if (aeKey.hasName()) {
                aePropsStr.append(", name:" + aeKey.getName());
            }
        }
        aePropsStr.append(", quota:" + aeProp.getQuotaSizeMB());
        aePropsStr.append(", advisoryQuota:" + aeProp.getQuotaAdvisorySizeMB());
        if (aeProp.hasObjStoreProperties()) {
            AeObjectStoreProperties objStoreProps = aeProp.getObjStoreProperties();
            aePropsStr.append(", minReplication:" + objStoreProps.getMinReplication());
            aePropsStr.append(", desiredReplication:" + objStoreProps.getDesiredReplication());
            aePropsStr.append(", ecscehme:" + objStoreProps.getNumECDataColumns());
            aePropsStr.append("+" + objStoreProps.getNumECParityColumns());
            aePropsStr.append("+" + objStoreProps.getNumECLocalParityColumns());
        }
        return aePropsStr.toString();
    }

    /**
     * Filters a snapshot from getAeKeys, so it keeps comparator order and holds aeLock only while
     * the snapshot is copied.
     */
    public List<AeKey> getAllObjectStoreAes() {
        List<AeKey> aeKeys = new ArrayList<AeKey>();
        for (AeKey aeKey : getAeKeys()) {
            if (!isObjectStoreAe(aeKey)) {
                continue;
            }
            aeKeys.add(aeKey);
        }
        return aeKeys;
    }

    public boolean isObjectStoreAe(AeKey aeKey) {

        if (aeKey != null && aeKey.hasObjectStoreAccountId()) {
            return true;
        }
        return false;
    }

    /**
     * The probe key carries only the account id. AeKeyComparator's name check and then its
     * account-id check decide whether it matches a stored account key.
     */
    public boolean isValidObjectStoreAccountId(int accountId) {

        AeKey aeKey = AeKey.newBuilder().setObjectStoreAccountId(accountId).build();
        return aeKeyToIdMap.containsKey(aeKey);
    }

    public boolean isSameObjectStoreAe(AeKey aeKey, int accountId) {
        if (!isObjectStoreAe(aeKey)) {
            return false;
        }
        // Returns false for user and group keys even when the id argument matches nothing.
        return (aeKey.getObjectStoreAccountId() == accountId) ? true : false;

    }

    /**
     * Reads both maps without aeLock. Returns null when either lookup misses.
     */
    public AeProperties getAeProperties(AeKey aeKey) {
        Integer aeId = aeKeyToIdMap.get(aeKey);
        if (aeId == null) {
            return null;
        }
        AeInfoInMemory aeInfo = activeAes.get(aeId);
        return (aeInfo == null) ? null : aeInfo.getAeProperties();
    }

    /**
     * Logs each AE id with its volume ids, reading the volume set directly rather than through the
     * getters.
     */
    public void dumpEntityMaps() {
        for (final AeInfoInMemory em : activeAes.values()) {
            LOG.info("dump cldb maps, aeId:{} -> volumeIds:({})", em.aeId, em.volumeIds.toString());
        }
    }
}

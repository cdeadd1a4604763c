/*
 * Keeps an in-memory record of raised and muted alarms for one alarm owner, identified by its
 * uniquifier (sId and alarm type), while the static AlarmNameToHashMap and alarmEmailSentTable are
 * shared by every instance. Raising goes through raiseAlarmInternal, which builds a fresh
 * AlarmMsg, persists it to the Table when AlarmsUtil says so, updates the shared cache, then
 * either emails or marks a muted instance as raised. Clearing goes through clearAlarmInternal,
 * which removes instance ids and then rewrites or removes the alarm in the same store-then-cache
 * order. Mute state comes from AlarmInstanceManager and decides which of a name's two maps an
 * entry lands in. Static lookup methods serve requests across all owners, while instance fetch
 * methods filter to entries this object owns; instance methods that change state are synchronized
 * per object, and safety across objects on the shared maps rests on ConcurrentHashMap.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmInstanceConfig;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.MutedAndRaisedAlarmsConfig;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cli.proto.CLIProto.Filter;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmMsg;
import com.galvitor.fs.proto.Common.AlarmType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Alarms {

    public static final Logger LOG = LogManager.getLogger(Alarms.class);
    /**
     * Number of enum alarm ids; fetchRaisedAlarms compares the count of cached alarm names against
     * it to choose between a per-id lookup and a full scan of the cache.
     */
    private static final int ALARMID_ENUM_MAX = Common.AlarmId.values().length;

    /**
     * Cached result of getUniquifier; empty means not computed yet. Once set, getUniquifier does
     * not recompute it, so later changes to sId or alarmType do not alter the keys this object
     * builds.
     */
    protected String uniq = "";
    /**
     * Alarm name to a bucket holding that name's raised and muted entries, each keyed by an
     * AlarmKey that also carries the owner's uniquifier, so several owners can hold the same alarm
     * name in one bucket. Buckets are created by addAlarmKey and dropped by removeAlarmKey once
     * empty.
     */
    static Map<String, MutedAndRaisedAlarmsMaps> AlarmNameToHashMap = new ConcurrentHashMap< String,
                                                                                             MutedAndRaisedAlarmsMaps>();
    /**
     * Adds aMsg under aKey in the raised or the muted map of its name's bucket, creating the
     * bucket if absent. The mute check runs before compute, so the map choice reflects mute state
     * at call time; doing creation and insertion inside compute makes them one atomic step for
     * that name.
     */
    private void addAlarmKey(AlarmKey aKey, Common.AlarmMsg aMsg) {

        String aKeyName = aKey.getAlarmName();
        final boolean muted = isAlarmInstanceMuted(aKey);
        AlarmNameToHashMap.compute(aKeyName, (name, alarmsMapsObj) -> {
            if (alarmsMapsObj == null) {
                alarmsMapsObj = new MutedAndRaisedAlarmsMaps();
                LOG.info("Adding {} into AlarmNameToHashMap", aKey.getAlarmName());
            }
            if (muted) {
                alarmsMapsObj.addToMutedAlarms(aKey, aMsg);

            } else {
                alarmsMapsObj.addToRaisedAlarms(aKey, aMsg);
            }
            return alarmsMapsObj;
        });
    }

    /**
     * Removes aKey from its name's bucket and drops the bucket when nothing is left in it; a name
     * with no bucket is a no-op.
     */
    private void removeAlarmKey(AlarmKey aKey) {
        String aKeyName = aKey.getAlarmName();
        MutedAndRaisedAlarmsMaps alarmMapsObj = AlarmNameToHashMap.get(aKeyName);
        if (alarmMapsObj == null) {
            return;
        }
        alarmMapsObj.remove(aKey);

        if (alarmMapsObj.isEmpty()) {
            // Emptiness is checked again inside computeIfPresent, where returning null removes the
            // mapping, so an entry another thread added between the two checks keeps the bucket
            // alive.
            AlarmNameToHashMap.computeIfPresent(aKeyName, (name, maps) -> maps.isEmpty() ? null : maps);
        }
    }

    /**
     * Shared time of the last alarm email per AlarmKey; getLastEmailSent reports 0 for keys with
     * no stored time.
     */
    static Map<AlarmKey, Long> alarmEmailSentTable = new ConcurrentHashMap<AlarmKey, Long>();
    AlarmCounter alarmCounter = AlarmCounter.getInstance();
    Common.AlarmType alarmType;
    Table tableStore;
    /**
     * Entity used with the alarm name for all AlarmInstanceManager mute lookups and written into
     * raised messages and store calls; unlike the uniquifier it can be changed through
     * setAlarmEntity.
     */
    String alarmEntity;
    /**
     * Owner id that, together with alarmType, forms the uniquifier; -1 unless changed.
     */
    int sId;
    /**
     * Count of alarms this object has added and not removed; it is per instance, not shared, and
     * its values of 1 after a raise and 0 after a clear trigger alarmAdded and alarmRemoved.
     */
    int numAlarms;

    /**
     * Defaults describe a cluster-level owner: sId -1, type CLUSTER_ALARM and the configured
     * cluster name as entity, so getUniquifier yields -1, a colon and the CLUSTER_ALARM type
     * string unless these fields change before its first call.
     */
    public Alarms(Table tableStore) {
        this.tableStore = tableStore;
        // default alarmEntity for cluster alarms is the cluster name
        this.alarmEntity = CLDBConfigurationHolder.getInstance().getClusterName();
        this.alarmType = Common.AlarmType.CLUSTER_ALARM;
        this.sId = -1;
        numAlarms = 0;
    }

    /**
     * Hooks with no body here; raiseAlarmInternal calls alarmAdded when numAlarms is 1 after a
     * raise and clearAlarmInternal calls alarmRemoved when it is 0 after a clear, and a subclass
     * in this package can override them.
     */
    void alarmAdded() {}
    void alarmRemoved() {}

    /**
     * Seeds the cache with ai for this owner's key only when no entry exists under that alarm name
     * at all; if a bucket exists, even one holding another uniquifier's key, nothing is added and
     * numAlarms is unchanged. Nothing is written to the table store here.
     */
    public synchronized void initAlarm(Common.AlarmId alarmId, AlarmMsg ai) {
        AlarmKey alarmKey = new AlarmKey(alarmId, getUniquifier());
        if (!AlarmNameToHashMap.containsKey(alarmKey.getAlarmName())) {
            ai = initAlarmGroup(ai);
            addAlarmKey(alarmKey, ai);
            numAlarms++;
        }
    }

    /**
     * Initializes the group name of an alarm
     * @param aMsg
     * @return AlarmMsg aMsg: aMsg with updated group name.
     */
    public static AlarmMsg initAlarmGroup(AlarmMsg aMsg) {
        // A null message is returned unchanged; otherwise a copy carrying the group name is
        // returned only when AlarmGroups knows a group for it, else the same message.
        if (aMsg != null) {
            String alarmGrp = AlarmGroups.getInstance().getGroupForAlarm(aMsg);
            if (alarmGrp != null) {
                aMsg = aMsg.toBuilder().setGroupName(alarmGrp).build();
            }
        }
        return aMsg;
    }

    /**
     * This is a convenience method to fill the alarm lookup
     * response with the cached alarms of the given type.
     *
     * @param  req
     * @param  aType
     * @param  resp
     *
     * @throws AlarmNotFound
     */
    public static void fillAlarmLookupResponse(AlarmLookupRequest req, AlarmType aType, AlarmLookupResponse.Builder resp)
                                 throws AlarmNotFound {
        // Alarm names are selected by case-insensitive prefix match against the type's enum name,
        // so every alarm whose lowercase name starts with the lowercase type name is included.
        String atypeName = aType.name().toLowerCase();
        AlarmsFilterUtil filterWrapper;
        // A request without filters is turned into null, which each branch below treats as
        // accepting every entry.
        List<Filter> filters = req.getFilterCount() == 0 ? null : req.getFilterList();
        filterWrapper = new AlarmsFilterUtil();
        for (Map.Entry<String, MutedAndRaisedAlarmsMaps> entry : AlarmNameToHashMap.entrySet()) {
            String alarmName = entry.getKey();
            if (!alarmName.toLowerCase().startsWith(atypeName)) {
                continue;
            }
            MutedAndRaisedAlarmsMaps alarmsMapsObj = entry.getValue();
            if (alarmsMapsObj == null) {
                continue;
            }

            Map<AlarmKey, AlarmMsg> hashMap = null;
            Map<AlarmKey, AlarmMsg> alarmsMapObj = null;
            List<MutedAndRaisedAlarmsConfig> alarmList = null;
            // The modes are checked in order: muted-and-raised wins over muted-only, and when
            // neither flag is set only raised messages are returned. Here raised entries come
            // first, then muted ones with their mute config, and the filters run over the combined
            // list.
            if (req.getMutedAndRaisedAlarms()) {
                alarmList = new ArrayList<MutedAndRaisedAlarmsConfig>();
                hashMap = alarmsMapsObj.getRaisedAlarms(Integer.MAX_VALUE);
                fillRaisedAlarms(hashMap, alarmList);

                hashMap = alarmsMapsObj.getMutedAlarms(Integer.MAX_VALUE);
                fillMutedAlarms(hashMap, alarmList);

                if (filters != null) {
                    alarmList = filterWrapper.filterMutedAndRaisedAlarms(alarmList, filters);
                }
                resp.addAllMutedAndRaisedAlarms(alarmList);
                continue;

            } else if (req.getMutedAlarmsOnly()) {
                alarmList = new ArrayList<MutedAndRaisedAlarmsConfig>();
                hashMap =  alarmsMapsObj.getMutedAlarms(Integer.MAX_VALUE);
                fillMutedAlarms(hashMap, alarmList);
                // In muted-only mode only the mute instance config goes into the response, not the
                // alarm message, and the filter is applied to that config.
                for (MutedAndRaisedAlarmsConfig mnrCfg : alarmList) {
                    AlarmInstanceConfig cfg = mnrCfg.getInstanceConfig();
                    if (cfg != null &&
                            (filters == null || filterWrapper.applyAlarmInstanceConfigFilter(cfg, filters))) {
                        resp.addAlarmInstanceConfig(cfg);
                    }
                }
                continue;
            }

            // Default mode: each raised message passing applyAlarmMsgFilter goes into the alarms
            // field; muted entries are left out.
            alarmsMapObj = alarmsMapsObj.getRaisedAlarms(Integer.MAX_VALUE);
            if (alarmsMapObj == null) {
                continue;
            }
            for (Map.Entry<AlarmKey, AlarmMsg> hEnt : alarmsMapObj.entrySet()) {
                AlarmKey alarmKey = hEnt.getKey();
                AlarmMsg msg = hEnt.getValue();
                if (msg == null) {
                    continue;
                }
                if (filters != null && !filterWrapper.applyAlarmMsgFilter(msg, filters)) {
                    continue;
                }

                resp.addAlarms(msg);
            }
        }
    }

    /**
     * Same three modes as the type-based overload but for one exact alarm name; a null name or a
     * name with no bucket leaves resp untouched.
     */
    public static void fillAlarmLookupResponse(AlarmLookupRequest req,
            String alarmName, AlarmLookupResponse.Builder resp)
            throws AlarmNotFound {
        if (alarmName == null) {
            return;
        }
        MutedAndRaisedAlarmsMaps alarmsMapsObj = AlarmNameToHashMap.get(alarmName);
        if (alarmsMapsObj == null) {
            return;
        }

        Map<AlarmKey, AlarmMsg> hashMap;
        Map<AlarmKey, AlarmMsg> alarmsMapObj = null;
        List<MutedAndRaisedAlarmsConfig> alarmList;
        List<Filter> filters;
        AlarmsFilterUtil filterWrapper;

        filters = req.getFilterCount() == 0 ? null : req.getFilterList();

        filterWrapper = new AlarmsFilterUtil();
        if (req.getMutedAndRaisedAlarms()) {
                alarmList = new ArrayList<MutedAndRaisedAlarmsConfig>();
                hashMap = alarmsMapsObj.getRaisedAlarms(Integer.MAX_VALUE);
                fillRaisedAlarms(hashMap, alarmList);

                hashMap = alarmsMapsObj.getMutedAlarms(Integer.MAX_VALUE);
                fillMutedAlarms(hashMap, alarmList);

                if (filters != null) {
                    alarmList = filterWrapper.filterMutedAndRaisedAlarms(alarmList, filters);
                }
                resp.addAllMutedAndRaisedAlarms(alarmList);

        } else if (req.getMutedAlarmsOnly()) {
                alarmList = new ArrayList<MutedAndRaisedAlarmsConfig>();
                hashMap =  alarmsMapsObj.getMutedAlarms(Integer.MAX_VALUE);
                fillMutedAlarms(hashMap, alarmList);
                for (MutedAndRaisedAlarmsConfig mnrCfg : alarmList) {
                    AlarmInstanceConfig cfg = mnrCfg.getInstanceConfig();
                    if (cfg != null &&
                            (filters == null || filterWrapper.applyAlarmInstanceConfigFilter(cfg, filters))) {
                        resp.addAlarmInstanceConfig(cfg);
                    }
                }
        } else {

            alarmsMapObj = alarmsMapsObj.getRaisedAlarms(Integer.MAX_VALUE);
            if (alarmsMapObj == null) {
                return;
            }
            for (Map.Entry<AlarmKey, AlarmMsg> hEnt : alarmsMapObj.entrySet()) {
                AlarmKey alarmKey = hEnt.getKey();
                AlarmMsg msg = hEnt.getValue();
                if (msg == null) {
                    continue;
                }
                if (filters != null && !filterWrapper.applyAlarmMsgFilter(msg, filters)) {
                    continue;
                }

                resp.addAlarms(msg);
            }
        }
    }

    /**
     * Built on first use from sId and alarmType, e.g. sId 7 with some type T gives "7:" followed
     * by T's string form.
     */
    public String getUniquifier() {
        if (uniq.isEmpty()) {
            uniq = sId + ":" + alarmType;
        }
        return uniq;
    }

    /**
     * True only when this exact key has a cached message, raised or muted; with a null instanceId
     * that is enough, otherwise the message's instance id list must contain the id.
     */
    public boolean getAlarmState(AlarmKey alarmKey, Integer instanceId) {
        MutedAndRaisedAlarmsMaps alarmMapsObj = AlarmNameToHashMap.get(alarmKey.getAlarmName());
        if (alarmMapsObj == null) {
            return false;
        }
        AlarmMsg aMsg = alarmMapsObj.getAlarmMsg(alarmKey);
        if (aMsg == null) {
            return false;
        }
        if (instanceId == null) {
            return true;
        }

        return (aMsg.getInstanceIdsList().contains(instanceId));
    }
    public boolean getAlarmState(Common.AlarmId alarmId, Integer instanceId) {
        return getAlarmState(new AlarmKey(alarmId, getUniquifier()), instanceId);
    }

    public Common.AlarmType getAlarmType() {
        return alarmType;
    }

    /**
     * Reflects this object's numAlarms, not the size of the shared cache.
     */
    public boolean hasAlarms() {
        return numAlarms != 0;
    }

    public int getAlarmCount() {
        return numAlarms;
    }

    /**
     * The bucket lookup covers both its maps, so muted entries are returned too;
     * fetchAlarmIfRaised is the variant that hides them.
     */
    public AlarmMsg getAlarmMsg(AlarmKey alarmKey) {
        MutedAndRaisedAlarmsMaps alarmMapsObj = AlarmNameToHashMap.get(alarmKey.getAlarmName());
        if (alarmMapsObj == null) {
            return null;
        }
        return alarmMapsObj.getAlarmMsg(alarmKey);
    }

    public AlarmMsg getAlarmMsg(Common.AlarmId alarmId) {
        return getAlarmMsg(new AlarmKey(alarmId, getUniquifier()));
    }

    public int getAlarmSid() {
        return sId;
    }

    public String getAlarmEntity() {
        return alarmEntity;
    }

    public void setAlarmEntity(String entity) {
        alarmEntity = entity;
    }

    public long getLastEmailSent(Common.AlarmId alarmId) {
        return getLastEmailSent(new AlarmKey(alarmId, getUniquifier()));
    }
    /**
     * Returns 0 for a key whose email time was never stored.
     */
    public long getLastEmailSent(AlarmKey alarmKey) {
        if (alarmEmailSentTable.containsKey(alarmKey)) {
            return alarmEmailSentTable.get(alarmKey).longValue();
        } else {
            return 0;
        }
    }

    /**
     * The table is a ConcurrentHashMap; the synchronized lock only orders calls on this same
     * object.
     */
    public synchronized void updateLastEmailSent(AlarmKey alarmKey, long alarmLastEmailSent) {
        alarmEmailSentTable.put(alarmKey, alarmLastEmailSent);
    }
    public synchronized void updateLastEmailSent(Common.AlarmId alarmId, long alarmLastEmailSent) {
        updateLastEmailSent(new AlarmKey(alarmId, getUniquifier()), alarmLastEmailSent);
    }

    /**
     * Overloads without reRaiseAlarm pass false for it; every raiseAlarm overload passes offlineOp
     * false to raiseAlarmInternal, while the raiseAlarmInBackGround overloads pass true.
     */
    public boolean raiseAlarm(AlarmKey alarmKey, Integer instanceId, String desc, String logMsg) {
        return raiseAlarmInternal(alarmKey, instanceId, desc, logMsg, false);
    }

    public boolean raiseAlarm(AlarmKey alarmKey, Integer instanceId, boolean reRaiseAlarm, String desc, String logMsg) {
        return raiseAlarmInternal(alarmKey, instanceId, desc, logMsg, false, reRaiseAlarm);
    }

    public boolean raiseAlarm(Common.AlarmId alarmId, Integer instanceId, String desc, String logMsg) {
        return raiseAlarm(alarmId, instanceId, false, desc, logMsg);
    }

    public boolean raiseAlarm(Common.AlarmId alarmId, Integer instanceId, boolean reRaiseAlarm, String desc, String logMsg) {
        return raiseAlarmInternal(new AlarmKey(alarmId, getUniquifier()), instanceId, desc, logMsg, false, reRaiseAlarm);
    }


    public boolean raiseAlarmInBackGround(AlarmKey alarmKey, Integer instanceId, String desc, String logMsg, boolean reRaiseAlarm) {
        return raiseAlarmInternal(alarmKey, instanceId, desc, logMsg, true, reRaiseAlarm);
    }

    public boolean raiseAlarmInBackGround(AlarmKey alarmId, Integer instanceId, String desc, String logMsg) {
        return raiseAlarmInternal(alarmId, instanceId, desc, logMsg, true);
    }

    public boolean raiseAlarmInBackGround(Common.AlarmId alarmId, Integer instanceId, String desc, String logMsg) {
        return raiseAlarmInternal(new AlarmKey(alarmId, getUniquifier()), instanceId, desc, logMsg, true);
    }


    /**
     * The raised flag of muted instances, like mute state itself, is tracked by
     * AlarmInstanceManager per alarm name and this object's alarmEntity, not per uniquifier.
     */
    public void setAlarmInstanceRaised(AlarmKey alarmKey) {
        AlarmInstanceManager.getInstance().setAlarmInstanceRaised(alarmKey.getAlarmName(), alarmEntity);
    }

    public void clearAlarmInstanceRaised(AlarmKey alarmKey) {
        AlarmInstanceManager.getInstance().clearAlarmInstanceRaised(alarmKey.getAlarmName(), alarmEntity);
    }

    public boolean isAlarmInstanceMuted(AlarmKey alarmKey) {
        return AlarmInstanceManager.getInstance().isAlarmInstanceMuted(alarmKey.getAlarmName(), alarmEntity);
    }

    /**
     * The static form takes the entity from the message instead of this object, so it works for
     * entries of any owner found in the shared cache.
     */
    public static AlarmInstanceConfig getMutedAlarmInstance(AlarmKey alarmKey, AlarmMsg aMsg) {
        return AlarmInstanceManager.getInstance().getMutedAlarmInstance(alarmKey.getAlarmName(), aMsg.getAlarmEntity());
    }

    public AlarmInstanceConfig getMutedAlarmInstance(AlarmKey alarmKey) {
        return AlarmInstanceManager.getInstance().getMutedAlarmInstance(alarmKey.getAlarmName(), alarmEntity);
    }

    public void muteAlarmInstance(AlarmKey alarmKey) {

        AlarmInstanceManager.getInstance().unMuteAlarmInstance(alarmKey.getAlarmName(), alarmEntity);
    }

    /**
     * reRaiseAlarm defaults to false.
     */
    private synchronized boolean raiseAlarmInternal(AlarmKey alarmKey, Integer instanceId, String desc, String logMsg, boolean offlineOp) {
        return raiseAlarmInternal(alarmKey, instanceId, desc, logMsg, offlineOp, false);
    }

    /**
     * Returns true when the alarm was newly raised or its message rewritten; false when it is
     * already in that state, is suppressed by the license rule, or the store update fails.
     */
    private synchronized boolean raiseAlarmInternal(AlarmKey alarmKey,
        Integer instanceId, String desc, String logMsg,
        boolean offlineOp, boolean reRaiseAlarm) {

        final Common.AlarmId alarmIdEnum = alarmKey.getAlarmEnumId();
        AlarmMsg aMsg = getAlarmMsg(alarmKey);
        List<Integer> instanceIds = null;
        // The labeled block only computes the instance id list for the new message; breaking out
        // of it for a new alarm skips the checks that apply to an existing one.
        alarm_found:
        {
            // get existing alarm, if any
            if (aMsg == null) {
                // no existing alarm, raise with instanceId
                if (instanceId != null) {
                    instanceIds = new ArrayList<Integer>(1);
                    instanceIds.add(instanceId);
                }
                break alarm_found;
            }

            // Without reRaiseAlarm a repeated raise returns false with no change: a null
            // instanceId on an existing alarm, or an id already in its list. With reRaiseAlarm the
            // message is rebuilt with the new desc and timestamp.
            if (!reRaiseAlarm) {
                // no instanceId means cluster wide alarm already raised
                if (instanceId == null) {
                    return false;
                }
                // instanceId already listed
                if (aMsg.getInstanceIdsList().contains(instanceId)) {
                    return false;
                }
            }

            // copy or recreate instanceIds list
            if (instanceId != null) {
                // this function can be called with a null instanceId to make
                // sure a cluster wide alarm state is updated even in presence of
                // entity specific alarms
                // in this case, if there were entity-specific alarms recorded,
                // there needs to be no update to that list, thus we propagate
                // a null instance ID list
                if (aMsg.getInstanceIdsList().contains(instanceId)) {
                    // the instance ID already exists in the list,
                    // could be that this alarm has been raised with the same
                    // instanceID, but a different logMsg

                    // deep copy instanceIds
                    instanceIds = new ArrayList<Integer>(aMsg.getInstanceIdsCount());
                    instanceIds.addAll(aMsg.getInstanceIdsList());
                } else {
                    // copy instanceId list and add id to it
                    instanceIds = new ArrayList<Integer>(aMsg.getInstanceIdsCount() + 1);
                    // Example: existing ids [3, 5] and instanceId 7 give [3, 5, 7]; with
                    // reRaiseAlarm and instanceId 5 the list is copied unchanged as [3, 5].
                    instanceIds.addAll(aMsg.getInstanceIdsList());
                    instanceIds.add(instanceId);
                }
            }
        }

        // Taken before aMsg is replaced below, so numAlarms grows only for a key that had no
        // cached message.
        boolean newAlarmAdded = (aMsg == null);

        // A near-expiration license alarm is not raised while this owner holds the expired alarm;
        // raising the expired alarm later clears the near-expiration one.
        if (alarmIdEnum == Common.AlarmId.CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION) {
            if (getAlarmState(Common.AlarmId.CLUSTER_ALARM_LICENSE_EXPIRED, null)) {
                return false;
            }
        }

        // A whole new message is built rather than a copy of aMsg, so only the fields set here and
        // the instance list carry over.
        long timeStamp = System.currentTimeMillis();
        AlarmMsg.Builder aiBuilder = AlarmMsg.newBuilder()
            .setAlarmName(alarmKey.getAlarmName())
            .setAlarmState(true)
            .setAlarmDesc(desc)
            .setAlarmTimeStamp(timeStamp)
            .setAlarmType(alarmType)
            .setAlarmEntity(alarmEntity);
        String alarmGrp = AlarmGroups.getInstance().getGroupForAlarm(alarmKey.getAlarmId());
        if (alarmGrp != null) {
            aiBuilder.setGroupName(alarmGrp);
        }
        if (instanceIds != null) {
            aiBuilder.addAllInstanceIds(instanceIds);
        }

        if (alarmIdEnum != null) {
            aiBuilder.setAlarmId(alarmIdEnum);
        }
        aMsg =  aiBuilder.build();
        // initAlarmGroup looks the group up again from the built message and overwrites the
        // id-based group when it finds one.
        aMsg = initAlarmGroup(aMsg);

        // udpate kvstore
        if (AlarmsUtil.persistAlarm(alarmType, alarmIdEnum)) {
            // A non-zero status returns false before the cache, counter or email change, so a
            // rejected store update leaves the cached state as it was.
            int status = tableStore.updateAlarm(sId, alarmEntity, alarmKey.getAlarmId(), alarmType, aMsg, offlineOp);
            if (status != 0) {
                LOG.error("Could not update alarm {}{}, in kvstore, error: {}", alarmKey, alarmEntity != null ? alarmEntity : "", status);
                return false;
            }
        }

        // update cached alarm
        addAlarmKey(alarmKey, aMsg);
        // Only a first raise of this key counts; rewrites of an existing alarm leave numAlarms
        // alone.
        if (newAlarmAdded) numAlarms++;

        // A muted alarm is still cached and counted but sends no email; AlarmInstanceManager
        // instead records that the muted instance is raised, which clearAlarmInternal resets.
        if (isAlarmInstanceMuted(alarmKey)) {
            LOG.debug("raiseAlarmInternal: Alarm not raised. muted alarm: {}.{}", alarmKey.getAlarmName(), alarmEntity);
            setAlarmInstanceRaised(alarmKey);
        } else {
            String finalLogMsg = composeEmailMessage(alarmKey, instanceId, desc, logMsg);
            // The composed text uses "; " as a separator, which becomes line breaks in the email
            // body.
            CLDBServerHolder.getInstance().getEmailManager().sendAlarmEmail(this, alarmKey, finalLogMsg.replaceAll("; ", "\n"));
        }
        // Raising the expired alarm clears the near-expiration one for all its instances through
        // the normal clear path.
        if (alarmIdEnum == Common.AlarmId.CLUSTER_ALARM_LICENSE_EXPIRED) {
            clearAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION, null, null);
        }

        // if this is the only alarm, propagate up the chain
        if (numAlarms == 1) alarmAdded();
        // alarmAdded above runs whenever numAlarms equals 1 after this raise, including a rewrite
        // of the sole alarm; the raise counter counts each successful call.
        alarmCounter.incrRaiseCounter(alarmIdEnum);
        return true;
    }

    /**
     * Example: instanceId 4 and logMsg "disk slow" give "Alarm raised: " plus the key's string, "
     * on instance 4; Cluster: " plus the cluster name, then "; disk slow". desc is used only when
     * logMsg is null, and the text is also logged at warn level.
     */
    public String composeEmailMessage(AlarmKey alarmKey, Integer instanceId, String desc, String logMsg) {
        String instanceInfo = "";
        if (instanceId != null) {
            instanceInfo = " on instance " + instanceId;
        }
        String msg = "Alarm raised: " + alarmKey.toString() + instanceInfo + "; Cluster: " +
            CLDBServerHolder.getInstance().getClusterName() + "; " +
            (logMsg != null ? logMsg : desc);
        LOG.warn("composeEmailMessage: {}", msg);
        return msg;
    }

    /**
     * Every clear entry point passes offlineOp true; only the background overload taking desc
     * passes a description, which ends up in the cleared alarm's text.
     */
    public boolean clearAlarm(Common.AlarmId alarmId, Integer instanceId, String logMsg) {
        return clearAlarmInternal(new AlarmKey(alarmId, getUniquifier()), instanceId, null, logMsg, true);
    }
    public boolean clearAlarm(AlarmKey alarmKey, Integer instanceId, String logMsg) {
        return clearAlarmInternal(alarmKey, instanceId, null, logMsg, true);
    }

    //TODO: lower the visibility
    public boolean clearAlarmInBackGround(Common.AlarmId alarmId, Integer instanceId, String logMsg) {
        return clearAlarmInBackGround(new AlarmKey(alarmId, getUniquifier()), instanceId, logMsg);
    }

    public boolean clearAlarmInBackGround(AlarmKey alarmKey, Integer instanceId, String logMsg) {
        return clearAlarmInternal(alarmKey, instanceId, null, logMsg, true);
    }

    public boolean clearAlarmInBackGround(AlarmKey alarmKey, Integer instanceId, String desc, String logMsg) {
        return clearAlarmInternal(alarmKey, instanceId, desc, logMsg, true);
    }

    /**
     * Returns false when there is no cached message, when instanceId is not in its list, or when
     * the store update fails; true once the cache has been changed.
     */
    private synchronized boolean clearAlarmInternal(AlarmKey alarmKey,
                                                    Integer instanceId,
                                                    String desc,
                                                    String logMsg,
                                                    boolean offlineOp) {
        // get existing alarm, if any
        AlarmMsg aMsg = getAlarmMsg(alarmKey);

        // no existing alarm, do nothing
        if (aMsg == null) {
            return false;
        }

        // Clear the raised state of a muted alarm instance
        if (isAlarmInstanceMuted(alarmKey)) {
            // The muted raised flag is reset before the instance check below, so it is reset even
            // when this call then returns false.
            LOG.debug("clearAlarmInternal: Clearing muted alarm: {}.{}", alarmKey.getAlarmName(), alarmEntity);
            clearAlarmInstanceRaised(alarmKey);
        }

        // get current instance list, if any
        List<Integer> instanceIds = new ArrayList<Integer>(aMsg.getInstanceIdsCount());
        // Works on a copy, so aMsg keeps its original ids for getClearedAlarm and the rewrite.
        instanceIds.addAll(aMsg.getInstanceIdsList());

        // instanceId is an Integer, so List.remove(Object) removes that value rather than the
        // element at that index; a null instanceId clears every instance. Example: ids [3, 5]:
        // clearing 5 leaves [3] and rewrites the alarm, clearing 3 next empties the list and
        // removes it, clearing 9 returns false. An alarm with no ids can only be cleared with a
        // null instanceId.
        if (instanceId != null) {

            // remove instanceId from list, if not there, do nothing
            if (!instanceIds.remove(instanceId)) {
                return false;
            }
        } else {
            instanceIds.clear();
        }
        // alarm should be removed if no instances left
        boolean removeAlarm = instanceIds.isEmpty();
        // creating the cleared alarm before potentially clearing instanceIds from the alarm msg
        AlarmMsg clearedAlarm = getClearedAlarm(aMsg, desc, instanceId);

        // update alarm message with new state
        if (!removeAlarm) {
            // setup new alarm with cleared state, and persist
            // this is the state that will be persisted to kvstore, make sure
            // to update all fields that need to be updated
            AlarmMsg.Builder aBuilder = AlarmMsg.newBuilder(aMsg)
                .clearInstanceIds()
                .addAllInstanceIds(instanceIds);

            // Only the instance list changes; desc, timestamp and state stay as in the raised
            // message.
            aMsg =  aBuilder.build();
        }

        int status = 0;
        // update kvstore
        if (AlarmsUtil.persistAlarm(alarmType, alarmKey)) {
           // For persisted alarms the cleared record goes to the table store along with the remove
           // or update; a failure returns false before the cache is touched.
           if (removeAlarm) {
              status = tableStore.removeAlarm(sId, alarmEntity, alarmKey.getAlarmId(), alarmType, offlineOp, clearedAlarm);
           } else {
              status = tableStore.updateAlarm(sId, alarmEntity, alarmKey.getAlarmId(), alarmType, aMsg, offlineOp, clearedAlarm);
           }
           if (status != 0) {
              if (removeAlarm) {
                 LOG.error("Could not remove alarm {}{} from kvstore, error: {}", alarmKey, alarmEntity != null ? alarmEntity : "", status);
              } else {
                 LOG.error("Could not clear alarm {} for instance {}{} from kvstore, error: {}", alarmKey, instanceId, alarmEntity != null ? alarmEntity : "", status);
              }
              return false;
           }
        } else if (!CLDBConfigurationHolder.getInstance().isAlarmHistoryDisabled()){
            // For alarms that are not persisted, the cleared record goes to ClearedAlarms unless
            // alarm history is disabled in the configuration.
            ClearedAlarms.getInstance().updateClearedAlarm(clearedAlarm, offlineOp);
        }

        if (removeAlarm) {
           // numAlarms drops only when the whole alarm is removed; a partial clear replaces the
           // cached message with the shorter instance list.
           removeAlarmKey(alarmKey);
           numAlarms--;
           LOG.warn("{} cleared, {}", alarmKey, logMsg != null ? logMsg : "");
        } else {
           addAlarmKey(alarmKey, aMsg);
           LOG.warn("{} cleared for instance {}, {}", alarmKey, instanceId, logMsg != null ? logMsg : "");
        }

        // if no alarms are left, propagate up the chain
        if (numAlarms == 0) alarmRemoved();
        // alarmRemoved above runs whenever numAlarms is 0 after this clear; the clear counter
        // counts each successful call.
        alarmCounter.incrClearCounter(alarmKey.getAlarmEnumId());
        return true;
    }

    /**
     * Constructs and returns an AlarmMsg with an appropriate cleared state. Copies all fields from aMsg except the
     * instanceIds, updates description with a cleared alarm desc, adds timestamp to alarm.
     * @param aMsg  The alarm that's been cleared
     * @param desc  Desc to add describing why alarm is cleared
     * @param instanceId    The instance this alarm is cleared on
     * @return the cleared alarm
     */
    private AlarmMsg getClearedAlarm(AlarmMsg aMsg, String desc, Integer instanceId) {
        long now = System.currentTimeMillis();
        // creating a copy of the alarm with cleared state and desc, all instanceIds are removed.
        AlarmMsg.Builder clearedAlarm = AlarmMsg.newBuilder(aMsg).clearInstanceIds()
            .setAlarmState(false).setClearedTimeStamp(now);

        // The group is looked up by the numeric alarm id and replaces the copied group name when
        // found.
        String alarmGrp = AlarmGroups.getInstance().getGroupForAlarm(aMsg.getAlarmId().getNumber());
        if (alarmGrp != null) {
            clearedAlarm.setGroupName(alarmGrp);
        }
        // Example: original desc "Disk full" and desc "space freed" give "Disk full. AlarmCleared:
        // space freed"; with an empty original only "AlarmCleared: space freed"; a null desc keeps
        // the original text.
        if (desc != null) {
            desc = "AlarmCleared: " + desc;
            if (aMsg.hasAlarmDesc() && !aMsg.getAlarmDesc().isEmpty()) {
                desc = aMsg.getAlarmDesc() + ". " + desc;
           }
            clearedAlarm.setAlarmDesc(desc);
        }

        // The cleared record lists only the cleared instance, or none when the whole alarm was
        // cleared.
        if (instanceId != null) {
            clearedAlarm.addInstanceIds(instanceId);
        }
        return clearedAlarm.build();
    }

    /**
     * Acts only on keys whose alarm name starts with this object's type string; raising uses a
     * null instance, empty desc and no log message, and clearing uses a null instance, so the
     * whole alarm is cleared.
     */
    private void runUpdateOnAlarm(AlarmKey alarmKey, String alarmTypeStr, boolean state) {
        if (alarmKey.getAlarmName().startsWith(alarmTypeStr)) {
            if (state) {
                raiseAlarm(alarmKey, null, "", null);
            } else {
                clearAlarm(alarmKey, null, "");
            }
        }
    }
    /**
     * Updates all alarms for the given alarm type, with the given state
     * @param state set to true to raise, false to clear all alarms
     */
    public void updateAllAlarms(boolean state) {
        // Builds a key for every enum alarm id and every pluggable alarm key under this owner's
        // uniquifier, and runUpdateOnAlarm skips keys of other types. Raises pass through the
        // usual repeat check, so alarms already raised return false without change.
        String alarmTypeStr = this.alarmType.toString();
        for (Common.AlarmId key : Common.AlarmId.values()) {
            runUpdateOnAlarm(new AlarmKey(key, getUniquifier()), alarmTypeStr, state);
        }
        // update pluggable alarms
        PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
        for (String key : pluggableAlarms.getAlarmKeys()) {
            try {
                // Building an AlarmKey from a pluggable key string can throw AlarmNotFound; that
                // key is logged and skipped while the loop goes on.
                runUpdateOnAlarm(new AlarmKey(key, getUniquifier()), alarmTypeStr, state);
            } catch (AlarmNotFound e) {
                LOG.warn("Alarm error while parsing pluggable alarm: {}", e.getMessage());
            }
        }
    }

    public synchronized Common.AlarmMsg.Builder fetchAlarm(Common.AlarmId alarmId) {
        return fetchAlarm(new AlarmKey(alarmId, getUniquifier()));
    }
    /**
     * Returns a builder of the cached message when the alarm is raised and not muted; otherwise a
     * fresh builder with state false, this type, the name and, for enum keys, the id. Changing the
     * returned builder does not change the cached message.
     */
    public synchronized Common.AlarmMsg.Builder fetchAlarm(AlarmKey alarmKey) {

        Common.AlarmMsg ret;
        ret = fetchAlarmIfRaised(alarmKey);
        if (ret != null) {
            return ret.toBuilder();
        }

        Common.AlarmMsg.Builder alarmMsgBuilder = Common.AlarmMsg.newBuilder()
              .setAlarmType(alarmType)
              .setAlarmName(alarmKey.getAlarmName())
              .setAlarmState(false);
        if (alarmKey.getAlarmEnumId() != null) {
            alarmMsgBuilder.setAlarmId(alarmKey.getAlarmEnumId());
        }
        return alarmMsgBuilder;
    }

    /**
     * Muted alarms count as not raised here even though they stay cached.
     */
    public synchronized Common.AlarmMsg fetchAlarmIfRaised(AlarmKey alarmKey) {
        if (isAlarmInstanceMuted(alarmKey)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("fetchAlarmIfRaised: excluding muted alarm {}", alarmKey.toString());
            }
            return null;
        }
        return getAlarmMsg(alarmKey);
    }

    /**
     * Ownership is plain string equality of uniquifiers, so two objects with the same sId and type
     * own the same keys.
     */
    public boolean isOwnerOf(AlarmKey aKey) {
        return getUniquifier().equals(aKey.getUniquifier());
    }

    /**
     * Static delegate; a name with no bucket is ignored.
     */
    public static void refreshAlarmMuteState(AlarmKey aKey) {

        MutedAndRaisedAlarmsMaps alarmsMapsObj = AlarmNameToHashMap.get(aKey.getAlarmName());
        if (alarmsMapsObj != null) {
            alarmsMapsObj.refreshAlarmMuteState(aKey);
        }
    }
    /**
     * Returns this owner's raised and unmuted messages.
     */
    public synchronized List<Common.AlarmMsg> fetchRaisedAlarms() {
        List<Common.AlarmMsg> alarms;
        // When the cache holds at least as many names as there are enum ids, each id of this type
        // is looked up directly instead of scanning every bucket, reusing one AlarmKey through
        // reInit. Muted entries are skipped by asking AlarmInstanceManager.
        if (AlarmNameToHashMap.size() >= ALARMID_ENUM_MAX) {
            alarms = new ArrayList<Common.AlarmMsg>(AlarmNameToHashMap.size());
            AlarmKey alarmKey = new AlarmKey();

            for (AlarmId alarmId : Common.AlarmId.values()) {
                if (AlarmsUtil.getAlarmType(alarmId) == alarmType) {
                    alarmKey.reInit(alarmId, getUniquifier());
                    Common.AlarmMsg msg = getAlarmMsg(alarmKey);
                    if (msg != null) {
                        if (isAlarmInstanceMuted(alarmKey)) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("fetchRaisedAlarms: excluding muted alarm {}", alarmKey.toString());
                            }
                            continue;
                        }
                        alarms.add(msg);
                    }
                }
            }
        } else {
            // Otherwise a TreeMap copy gives a name-sorted snapshot to walk while other threads
            // change the shared map; only raised maps are read, and entries of other owners are
            // dropped.
            Map<String, MutedAndRaisedAlarmsMaps> alarmTreeMap = new TreeMap<String, MutedAndRaisedAlarmsMaps>(AlarmNameToHashMap);
            Set alarmIdsSet = alarmTreeMap.entrySet();
            Iterator keySetIter = alarmIdsSet.iterator();
            alarms = new ArrayList<Common.AlarmMsg>(alarmTreeMap.size());

            while (keySetIter.hasNext()) {
                Map.Entry<String, MutedAndRaisedAlarmsMaps> entry = (Map.Entry<String, MutedAndRaisedAlarmsMaps>)keySetIter.next();
                MutedAndRaisedAlarmsMaps alarmsMapsObj = entry.getValue();
                if (alarmsMapsObj == null) {
                    continue;
                }
                Map<AlarmKey, Common.AlarmMsg> alarmsMapObj = alarmsMapsObj.getRaisedAlarms(Integer.MAX_VALUE);
                if (alarmsMapObj == null) {
                    continue;
                }
                for (Map.Entry<AlarmKey, Common.AlarmMsg> hEnt : alarmsMapObj.entrySet()) {
                    AlarmKey alarmKey = hEnt.getKey();
                    Common.AlarmMsg msg = hEnt.getValue();
                    if (msg == null) {
                        continue;
                    }
                    if (!isOwnerOf(alarmKey)) {
                        continue;
                    }
                    alarms.add(msg);
                }
            }
        }

        return alarms;
    }

    /**
     * Appends at most count entries from alarmsMap to alarms in the map's iteration order; null or
     * empty input, or a count of zero or less, adds nothing. i is bumped before each entry, so
     * with count 2 the third pass sees i 3 and stops. When isInstanceConfigRequired, the mute
     * config found for the message's entity is attached if present.
     */
    private static void getStatsFromAlarmsMap(Map<AlarmKey, Common.AlarmMsg> alarmsMap,
                                                                List<MutedAndRaisedAlarmsConfig> alarms,
                                                                int count,
                                                                boolean isInstanceConfigRequired) {
        if (alarmsMap == null || alarmsMap.size() == 0 ||
            alarms == null || count <= 0) {
            return;
        }
        Set alarmsSet = alarmsMap.entrySet();

        Iterator<Map.Entry<AlarmKey, Common.AlarmMsg>> alarmsIter = alarmsSet.iterator();
        int i=0;
        while (alarmsIter.hasNext()) {
            i++;
            if (i > count) {
                break;
            }
            Map.Entry<AlarmKey, Common.AlarmMsg> hEnt = alarmsIter.next();
            Common.AlarmMsg aMsg = hEnt.getValue();
            MutedAndRaisedAlarmsConfig alarmCfg = null;

            AlarmInstanceConfig aiCfg = null;
            if (isInstanceConfigRequired) {
                aiCfg = Alarms.getMutedAlarmInstance(hEnt.getKey(), aMsg);
            }
            if (aiCfg != null) {
                alarmCfg = MutedAndRaisedAlarmsConfig.newBuilder().setAlarmMsg(aMsg).setInstanceConfig(aiCfg).build();
            } else {
                alarmCfg = MutedAndRaisedAlarmsConfig.newBuilder().setAlarmMsg(aMsg).build();

            }

            alarms.add(alarmCfg);
        }
    }


    /**
     * Builds a summary: for each alarm name, up to count detail entries and one totals entry, then
     * the raised total over all names and the group info.
     */
    public static void fillTopAlarmEntities(AlarmLookupRequest req,
                                                AlarmLookupResponse.Builder resp) {
        // The summary entity count is required; without it nothing is added to resp.
        if (req == null || !req.hasSummaryEntitiesCount()) {
            return;
        }
            int count = req.getSummaryEntitiesCount();
            AlarmType alarmType = null;
            // The type restriction comes from the first alarm listed in the request; with none
            // listed, every name is included.
            if (req.getAlarmsCount() > 0) {
                alarmType = req.getAlarms(0).getAlarmType();
            }
            boolean isMutedRequired = false;
            if (req.hasMutedAlarmsOnly() && req.getMutedAlarmsOnly() == true) {
                isMutedRequired = true;
            }
            boolean allRequired = false;
            if (req.hasMutedAndRaisedAlarms() && req.getMutedAndRaisedAlarms() == true) {
                allRequired = true;
            }

            Map<AlarmKey, AlarmMsg> raisedAlarmsMap = null;
            Map<AlarmKey, AlarmMsg> mutedAlarmsMap = null;
            MutedAndRaisedAlarmsMaps alarmsMapsObj = null;
            int totalRaisedAlarms = 0;
            Map<String, MutedAndRaisedAlarmsMaps> alarmTreeMap = new TreeMap<String, MutedAndRaisedAlarmsMaps>(AlarmNameToHashMap);
            Set alarmIdsSet = alarmTreeMap.keySet();
            Iterator keySetIter = alarmIdsSet.iterator();
            while (keySetIter.hasNext()) {
                String alarmname = (String)keySetIter.next();

                if (alarmType != null && AlarmsUtil.getAlarmType(alarmname) != alarmType) {
                    continue;
                }

                alarmsMapsObj = alarmTreeMap.get(alarmname);
                if (alarmsMapsObj == null) {
                    continue;
                }

                List<MutedAndRaisedAlarmsConfig> fetchedAlarms = new LinkedList<MutedAndRaisedAlarmsConfig>();

                // Raised details are fetched unless only muted ones were requested; muted details
                // fill whatever part of count is left. Example: count 3 in muted-and-raised mode
                // with 2 raised and 4 muted gives 2 raised and 1 muted detail entry.
                if (!isMutedRequired || allRequired) {
                    raisedAlarmsMap = alarmsMapsObj.getRaisedAlarms(count);
                    // The total uses the bucket's full raised count, not the capped number of
                    // details fetched.
                    totalRaisedAlarms += (raisedAlarmsMap == null ? 0 : alarmsMapsObj.getRaisedAlarmCount());
                    getStatsFromAlarmsMap(raisedAlarmsMap, fetchedAlarms, count, false);
                }
                if (isMutedRequired || allRequired) {
                    mutedAlarmsMap = alarmsMapsObj.getMutedAlarms(count);
                    getStatsFromAlarmsMap(mutedAlarmsMap, fetchedAlarms, count - fetchedAlarms.size(), true);
                }
                if (fetchedAlarms.size() > 0) {
                    resp.addAllMutedAndRaisedAlarms(fetchedAlarms);
                }

                String alarmGrp = AlarmGroups.getInstance().getGroupForAlarm(alarmname);
                // The totals entry carries the full raised count as entity count and the muted
                // count; a map not fetched in this mode reports 0. In the example above it shows
                // entity count 2 and muted count 4.
                int numRaisedAlarms = raisedAlarmsMap == null ? 0 : alarmsMapsObj.getRaisedAlarmCount();
                int numMutedAlarms = mutedAlarmsMap == null ? 0 : alarmsMapsObj.getMutedAlarmCount();
                Common.AlarmMsg.Builder builder = Common.AlarmMsg.newBuilder().setAlarmName(alarmname)
                                 .setGroupName(alarmGrp).setEntityCount(numRaisedAlarms).setMutedCount(numMutedAlarms);
                MutedAndRaisedAlarmsConfig.Builder cfgBuilder = MutedAndRaisedAlarmsConfig.newBuilder().setAlarmMsg(builder.build());
                resp.addMutedAndRaisedAlarms(cfgBuilder.build());
                }
            resp.setAlarmCount(totalRaisedAlarms);
            resp.addAllGroupInfo(AlarmGroups.getInstance().getAlarmGroupInfos(alarmType));
    }


    /**
     * Static and unfiltered: returns the raised messages of every owner, names in sorted order
     * through a TreeMap snapshot; muted entries are not included.
     */
    public static List<Common.AlarmMsg> fetchAllRaisedAlarms() {

        Map<String, MutedAndRaisedAlarmsMaps> alarmTreeMap = new TreeMap<String, MutedAndRaisedAlarmsMaps>(AlarmNameToHashMap);
        Set alarmIdsSet = alarmTreeMap.keySet();
        Iterator keySetIter = alarmIdsSet.iterator();
        List<Common.AlarmMsg> alarms = new ArrayList<Common.AlarmMsg>(alarmTreeMap.size());

        while (keySetIter.hasNext()) {
            String strkey = (String)keySetIter.next();
            MutedAndRaisedAlarmsMaps alarmsMapsObj = alarmTreeMap.get(strkey);
            if (alarmsMapsObj == null) {
                continue;
            }
            Map<AlarmKey, Common.AlarmMsg> hashMap = alarmsMapsObj.getRaisedAlarms(Integer.MAX_VALUE);
            if (hashMap == null) {
                continue;
            }
            for (Map.Entry<AlarmKey, Common.AlarmMsg> hEnt : hashMap.entrySet()) {
                AlarmKey key = hEnt.getKey();
                Common.AlarmMsg msg = hEnt.getValue();
                if (msg == null) {
                    continue;
                }
                alarms.add(msg);
            }
        }
        return alarms;
    }

    /**
     * Mute configs come from AlarmInstanceManager for this entity and type, independent of the
     * cache.
     */
    public List<AlarmInstanceConfig> fetchMutedAlarmInstances() {
        return AlarmInstanceManager.getInstance().getAlarmsForEntity(alarmEntity, alarmType);
    }

    /**
     * For a default object this is CLUSTER_ALARM, the cluster name and -1 joined by colons.
     */
    public String toString() {
        return alarmType + ":" + alarmEntity + ":" + sId;
    }

    /**
     * Wraps each non-null raised message in a MutedAndRaisedAlarmsConfig without a mute config; a
     * null map adds nothing.
     */
    private static void fillRaisedAlarms(Map<AlarmKey, Common.AlarmMsg> hashMap,
            List<MutedAndRaisedAlarmsConfig> alarmList) {
        if (hashMap == null) {
            return;
        }
        for (Map.Entry<AlarmKey, Common.AlarmMsg> hEnt : hashMap.entrySet()) {
            AlarmKey alarmKey = hEnt.getKey();
            Common.AlarmMsg msg = hEnt.getValue();
            if (msg == null) {
                continue;
            }
            MutedAndRaisedAlarmsConfig.Builder builder = MutedAndRaisedAlarmsConfig.newBuilder();
            builder.setAlarmMsg(msg);
            alarmList.add(builder.build());
        }
    }

    /**
     * Like fillRaisedAlarms but attaches the mute config found for the message's own entity when
     * there is one.
     */
    private static void fillMutedAlarms(Map<AlarmKey, Common.AlarmMsg> hashMap,
                                    List<MutedAndRaisedAlarmsConfig> alarmList) {
        if (hashMap == null) {
            return;
        }
        for (Map.Entry<AlarmKey, Common.AlarmMsg> hEnt : hashMap.entrySet()) {
            AlarmKey alarmKey = hEnt.getKey();
            Common.AlarmMsg msg = hEnt.getValue();
            if (msg == null) {
                continue;
            }
            MutedAndRaisedAlarmsConfig.Builder builder = MutedAndRaisedAlarmsConfig.newBuilder();
            builder.setAlarmMsg(msg);
            AlarmInstanceConfig cfg = getMutedAlarmInstance(alarmKey, msg);
            if (cfg != null) {
                builder.setInstanceConfig(cfg);
            }
            alarmList.add(builder.build());
        }
    }

    /**
     * Returns a new one-entry map holding the first entry owned by this object, or null when the
     * input is null or has no owned entry, which the fill methods treat as nothing to add.
     */
    private Map<AlarmKey, Common.AlarmMsg> getOwnedAlarms(Map<AlarmKey, Common.AlarmMsg> hashMap) {
        if (hashMap == null) {
            return null;
        }
        for (Map.Entry<AlarmKey, Common.AlarmMsg> hEnt : hashMap.entrySet()) {
            AlarmKey alarmKey = hEnt.getKey();
            Common.AlarmMsg msg = hEnt.getValue();
            if (msg == null) {
                continue;
            }
            if (isOwnerOf(alarmKey)) {
                Map<AlarmKey, Common.AlarmMsg> newHashMap = new
                            HashMap<AlarmKey, Common.AlarmMsg>(1);
                newHashMap.put(alarmKey, msg);
                return newHashMap;
            }

        }
        return null;
    }

    /**
     * Static: for every owner, each name's raised entries then its muted ones, names sorted by the
     * TreeMap copy.
     */
    public static List<MutedAndRaisedAlarmsConfig> fetchAllMutedAndRaisedAlarms() {

        Map<String, MutedAndRaisedAlarmsMaps> alarmTreeMap = new TreeMap<String, MutedAndRaisedAlarmsMaps>(AlarmNameToHashMap);
        Set alarmIdsSet = alarmTreeMap.entrySet();
        Iterator keySetIter = alarmIdsSet.iterator();
        List<MutedAndRaisedAlarmsConfig> alarmList = new ArrayList<MutedAndRaisedAlarmsConfig>(alarmTreeMap.size());
        Map<AlarmKey, Common.AlarmMsg> hashMap;
        while (true) {
            if (!keySetIter.hasNext()) {
                break;
            }

            Map.Entry<String, MutedAndRaisedAlarmsMaps> entry = (Map.Entry<String, MutedAndRaisedAlarmsMaps>) keySetIter.next();
            MutedAndRaisedAlarmsMaps alarmsMapsObj = entry.getValue();
            if (alarmsMapsObj == null) {
                continue;
            }
            hashMap = alarmsMapsObj.getRaisedAlarms(Integer.MAX_VALUE);
            fillRaisedAlarms(hashMap, alarmList);

            hashMap = alarmsMapsObj.getMutedAlarms(Integer.MAX_VALUE);
            fillMutedAlarms(hashMap, alarmList);

        }
        return alarmList;

    }


    /**
     * Same order as fetchAllMutedAndRaisedAlarms, but getOwnedAlarms limits it to one raised and
     * one muted entry per name owned by this object.
     */
    public synchronized List<MutedAndRaisedAlarmsConfig> fetchMutedAndRaisedAlarms() {

        Map<String, MutedAndRaisedAlarmsMaps> alarmTreeMap = new TreeMap<String, MutedAndRaisedAlarmsMaps>(AlarmNameToHashMap);
        Iterator keySetIter = alarmTreeMap.entrySet().iterator();
        List<MutedAndRaisedAlarmsConfig> alarmList = new ArrayList<MutedAndRaisedAlarmsConfig>(alarmTreeMap.size());
        Map<AlarmKey, Common.AlarmMsg> hashMap;
        while (true) {
            if (!keySetIter.hasNext()) {
                break;
            }
            Map.Entry<String, MutedAndRaisedAlarmsMaps> entry = (Map.Entry<String, MutedAndRaisedAlarmsMaps>)keySetIter.next();
            MutedAndRaisedAlarmsMaps alarmsMapsObj = entry.getValue();
            if (alarmsMapsObj == null) {
                continue;
            }
            hashMap = alarmsMapsObj.getRaisedAlarms(Integer.MAX_VALUE);
            fillRaisedAlarms(getOwnedAlarms(hashMap), alarmList);

            hashMap = alarmsMapsObj.getMutedAlarms(Integer.MAX_VALUE);
            fillMutedAlarms(getOwnedAlarms(hashMap), alarmList);

        }
        return alarmList;
    }

    /**
     * Counts raised entries under the name across all owners; a null name or missing bucket gives
     * 0.
     */
    public static int getNumRaisedAlarm(String alarmname) {
        if (alarmname == null) {
            return 0;
        }
        MutedAndRaisedAlarmsMaps mnrAlarmsMap = AlarmNameToHashMap.get(alarmname);
        if (mnrAlarmsMap == null || mnrAlarmsMap.getRaisedAlarms(Integer.MAX_VALUE) == null ||
                mnrAlarmsMap.getRaisedAlarms(Integer.MAX_VALUE).isEmpty()) {
            return 0;
        }
        return mnrAlarmsMap.getRaisedAlarms(Integer.MAX_VALUE).size();
    }

    /**
     * Counts muted entries under the name across all owners; a null name or missing bucket gives
     * 0.
     */
    public static int getNumMutedAlarm(String alarmname) {
        if (alarmname == null) {
            return 0;
        }
        MutedAndRaisedAlarmsMaps mnrAlarmsMap = AlarmNameToHashMap.get(alarmname);
        if (mnrAlarmsMap == null || mnrAlarmsMap.getMutedAlarms(Integer.MAX_VALUE) == null
                || mnrAlarmsMap.getMutedAlarms(Integer.MAX_VALUE).isEmpty()) {
            return 0;
        }
        return mnrAlarmsMap.getMutedAlarms(Integer.MAX_VALUE).size();
    }
    /**
     * Returns this key's cached message, raised or muted, with the mute config attached only when
     * AlarmInstanceManager reports it muted; null when there is no bucket or entry.
     */
    public synchronized MutedAndRaisedAlarmsConfig fetchMutedAndRaisedAlarmInstance(AlarmKey alarmKey) {

        MutedAndRaisedAlarmsMaps alarmsMapsObj = AlarmNameToHashMap.get(alarmKey.getAlarmName());
        if (alarmsMapsObj == null) {
            return null;
        }
        Common.AlarmMsg msg = alarmsMapsObj.getAlarmMsg(alarmKey);
        if (msg == null) {
            return null;
        }
        MutedAndRaisedAlarmsConfig.Builder builder =
                MutedAndRaisedAlarmsConfig.newBuilder().setAlarmMsg(msg);
        if (isAlarmInstanceMuted(alarmKey)) {
            AlarmInstanceConfig cfg = getMutedAlarmInstance(alarmKey);
            if (cfg != null) {
                builder.setInstanceConfig(cfg);
            }
        }
        return builder.build();
    }

    public String getAlarmInstanceDesc(boolean alarmRaised, String desc) {
        if (alarmRaised) {
            return null;
        } else {
           return null;
        }
    }
}

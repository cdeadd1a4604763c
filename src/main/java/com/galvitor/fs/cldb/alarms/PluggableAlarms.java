/*
 * Holds the catalog of pluggable alarm definitions as a process-wide singleton. loadAlarms reads
 * the stored definitions from the table, then adds each built-in definition from AlarmsBuilder
 * that is not yet present. Definitions live in two maps: one keyed by case-insensitive name, and
 * one from numeric id back to name. Inserts go through insertAlarmLocked, which writes the table,
 * both maps and the alarm summary config. New ids come from an atomic counter seeded from the
 * highest id in memory. Static helpers derive an alarm's type from its name or type string and map
 * it to the short label stored in definitions.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ErrorCodeAndDesc;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Loads the built-in pluggable alarms and the ones stored in the table,
// and keeps them in memory by case-insensitive name and by id.
public class PluggableAlarms {
    public static final Log LOG = LogFactory.getLog(PluggableAlarms.class);
    /**
     * Holds the last id handed out; -1 means not yet seeded, which both initPluggableAlarmId and
     * getNextPluggableAlarmId test for.
     */
    private AtomicInteger nextPluggableAlarmId = new AtomicInteger(-1);
    /**
     * Volatile so the double-checked locking in getInstance sees a fully constructed instance.
     */
    private static volatile PluggableAlarms sInstance = null;

    /**
     * Map key that compares names ignoring case, so "NODE_ALARM_X" and "node_alarm_x" find the
     * same definition.
     */
    class PluggableAlarmsName {
        private String name;

        public String getName() {
            return name;
        }

        public PluggableAlarmsName(String name) {
            this.name = name;
        }

        public boolean equals(Object obj) {
            return (obj instanceof PluggableAlarmsName) && (this.getName().equalsIgnoreCase(((PluggableAlarmsName) obj).getName()));
        }

        /**
         * Hashes the lower-cased name so that names equal under equalsIgnoreCase land in the same
         * bucket, as the map contract with equals requires.
         */
        public int hashCode() {
            return name.toLowerCase().hashCode();
        }

    }

    /**
     * Primary store of definitions by case-insensitive name; concurrent so readers can iterate
     * without the instance lock while synchronized methods modify it.
     */
    private Map<PluggableAlarmsName, Common.PluggableAlarm> pluggableAlarmInMemory = new ConcurrentHashMap<PluggableAlarmsName, Common.PluggableAlarm>();

    /**
     * Reverse index from alarm id to the name as stored; rebuilt from the table in loadAlarms and
     * updated by insertAlarmLocked and deleteAlarm.
     */
    private Map<Integer, String> pluggableAlarmIdToNameMap = new ConcurrentHashMap<Integer, String>();

    private Table tableStore;
    private CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    /**
     * Set at the end of loadAlarms and cleared by invalidateTables to force the next initAlarms to
     * reload.
     */
    private volatile boolean instanceInitialized = false;

    private PluggableAlarms() {
        tableStore = Table.getInstance();
    }

    public static PluggableAlarms getInstance() {
        if (sInstance == null) {
            synchronized (PluggableAlarms.class) {
                if (sInstance == null) {
                    sInstance = new PluggableAlarms();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the first AlarmType whose enum name is a case-insensitive prefix of the alarm name,
     * or null; e.g. "volume_alarm_quota" yields VOLUME_ALARM.
     */
    public static Common.AlarmType getAlarmType(String alarmName) {
        Common.AlarmType type = null;
        for (Common.AlarmType aType : Common.AlarmType.values()) {
            if (alarmName.toLowerCase().startsWith(aType.name().toLowerCase())) {
                type = aType;
                break;
            }
        }
        return type;
    }

    /**
     * Derives the type from the definition's type string rather than its name: each enum name is
     * cut at its first underscore, and the lower-cased type must start with that stem. For
     * example, type "Volume" gives "volume", which matches VOLUME_ALARM. A missing or empty type
     * returns null.
     */
    private static Common.AlarmType getAlarmType(Common.PluggableAlarm pluggablealarm) {
        Common.AlarmType type = null;
        if (pluggablealarm == null || !pluggablealarm.hasType() || pluggablealarm.getType().isEmpty()) return null;
        String paType = pluggablealarm.getType().toLowerCase();
        for (Common.AlarmType aType : Common.AlarmType.values()) {
            String aTypeShort = aType.name().toLowerCase();
            aTypeShort = aTypeShort.substring(0, aTypeShort.indexOf('_'));
            if (paType.startsWith(aTypeShort)) {
                type = aType;
                break;
            }
        }
        return type;
    }

    /**
     * Maps the four handled alarm types to the short labels used as type strings in definitions;
     * null or any other type gives an empty string.
     */
    public static String getMapAlarmType(Common.AlarmType alarmType) {
        if (alarmType != null) {
            switch (alarmType) {
                case AE_ALARM:
                    return "AE";
                case CLUSTER_ALARM:
                    return "CLUSTER";
                case NODE_ALARM:
                    return "NODE";
                case VOLUME_ALARM:
                    return "VOLUME";
                default:
                    break;
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("getMapAlarmType: Unhandled AlarmType: " + alarmType);
        }
        return "";
    }

    public static String getAlarmTypeFromName(String alarmName) {
        return getMapAlarmType(getAlarmType(alarmName));
    }

    /**
     * A definition matches when its stored type equals the label exactly (case-sensitive), or when
     * the label derived from its name does, so definitions without a type are still classified.
     */
    public static boolean checkType(Common.PluggableAlarm pluggableAlarm, String type) {
        return ((pluggableAlarm.hasType()) &&
                pluggableAlarm.getType().equals(type)) || getAlarmTypeFromName(pluggableAlarm.getName()).equals(type);
    }

    /**
     * Only marks the cache stale; both maps keep their contents until initAlarms reloads.
     */
    public synchronized void invalidateTables() {
        instanceInitialized = false;
    }

    /**
     * Reloads when the cache is stale, and also on every call while the master is neither
     * register-ready nor read-write, so a non-writable instance keeps refreshing from the table.
     */
    public synchronized void initAlarms() {
        if (!instanceInitialized || (!conf.isMasterRegisterReady() && !conf.isMasterReadWrite())) {
            loadAlarms();
        }
    }

    private void loadAlarms() {
        if (instanceInitialized && (conf.isMasterRegisterReady() || conf.isMasterReadWrite())) {
            return;
        }
        List<String> debugAlarms = new ArrayList<String>();
        // load up all pluggable alarms in table storage
        Map<String, Common.PluggableAlarm> pluggableAlarmInTable = tableStore.getPluggableAlarms();
        // Only the id index is cleared; name entries from the table overwrite existing ones by
        // case-insensitive key.
        pluggableAlarmIdToNameMap.clear();
        for (Map.Entry<String, Common.PluggableAlarm> entry: pluggableAlarmInTable.entrySet()) {
            String paName = entry.getKey();
            Common.PluggableAlarm pa = entry.getValue();
            pluggableAlarmIdToNameMap.put(pa.getId(), paName);
            pluggableAlarmInMemory.put(new PluggableAlarmsName(paName), pa);
            debugAlarms.add(paName+":"+pa.getId());
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("loadAlarms: PluggableAlarms from kvstore: " + debugAlarms);
        }

        // initialize pluggable alarm id if instance is up for read/write
        if (conf.isMasterRegisterReady() || conf.isMasterReadWrite()) {
            // Seeding must follow the table load because it scans memory for the highest id, and
            // must precede the built-in additions below, which draw ids from the counter; on a
            // non-writable instance seeding is deferred to getNextPluggableAlarmId.
            initPluggableAlarmId();
        }

        debugAlarms.clear();
        // adding static map of alarms to the pluggable alarms
        ErrorCodeAndDesc ret = new ErrorCodeAndDesc();
        for (AlarmsBuilder builder: AlarmsBuilder.generateAlarms()) {
            Common.PluggableAlarm pa = builder.build();
            String alarmName = pa.getName();
            PluggableAlarmsName pAlarmName = new PluggableAlarmsName(alarmName);
            // Built-ins already stored, matched ignoring case, keep their stored definition and
            // id; only missing ones are added.
            if (pluggableAlarmInMemory.containsKey(pAlarmName)) continue;
            // Add new alarms to table storage
            ret.init();
            // addNewAlarms validates, assigns the next id and writes through insertAlarmLocked;
            // ret was reset by init just before, so a failure from an earlier alarm is not
            // reported again.
            addNewAlarms(builder.build(), ret);
            if ((ret.getStatus() != 0) && LOG.isErrorEnabled()) {
                LOG.error("loadAlarms: failed to load/add pluggable alarm " + alarmName + ". " + ret.getDescription());
            }
            debugAlarms.add(alarmName+":"+pluggableAlarmInMemory.get(pAlarmName).getId());
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("loadAlarms: PluggableAlarms loaded from static map " + debugAlarms);
        }
        instanceInitialized = true;
    }

    /**
     * Returns the live map, not a copy, so callers see later changes.
     */
    public Map<PluggableAlarmsName, Common.PluggableAlarm> getAlarms() {
        return pluggableAlarmInMemory;
    }

    /**
     * Builds a fresh set of names in their stored spelling, so callers can modify it without
     * affecting the cache.
     */
    public Set<String> getAlarmKeys() {
        Set<String> ret = new HashSet<String>();
        for (PluggableAlarmsName pa: pluggableAlarmInMemory.keySet()) {
            ret.add(pa.getName());
        }
        return ret;
    }

    public Collection<Common.PluggableAlarm> getAlarmValues() {
        return  pluggableAlarmInMemory.values();
    }

    /**
     * Filters through checkType against the short label for alarmType and keys the result by
     * stored name. A null or unhandled type gives an empty label, which matches only definitions
     * whose type or derived label is also empty.
     */
    public Map<String, Common.PluggableAlarm> getAlarms(Common.AlarmType alarmType) {
        Map<String, Common.PluggableAlarm> alarmMap = new HashMap<String, Common.PluggableAlarm>();
        String type = getMapAlarmType(alarmType);
        for (Map.Entry<PluggableAlarmsName, Common.PluggableAlarm> entry : pluggableAlarmInMemory.entrySet()) {
            Common.PluggableAlarm pluggableAlarm = entry.getValue();
            if (checkType(pluggableAlarm, type))
                alarmMap.put(entry.getKey().getName(), entry.getValue());
        }
        return alarmMap;
    }

    public Collection<Common.PluggableAlarm> getVolumeAlarms() {
        return getAlarms(Common.AlarmType.VOLUME_ALARM).values();
    }

    public Collection<Common.PluggableAlarm> getNodeAlarms() {
        return getAlarms(Common.AlarmType.NODE_ALARM).values();
    }

    /**
     * Seeds the counter once with the largest id in memory, floored at 1000. For example, loaded
     * ids 1003 and 1010 give 1010, so the next id issued is 1011; with none above 1000, the first
     * id is 1001. Later calls leave the counter unchanged and only log it.
     */
    private void initPluggableAlarmId() {
        int ret = 1000; // lowest base for custom pluggable alarm ids
        if (nextPluggableAlarmId.get() == -1) {
            for (Common.PluggableAlarm pa: pluggableAlarmInMemory.values()) {
                if (pa.getId() > ret) ret = pa.getId();
            }
            nextPluggableAlarmId.set(ret);
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("nextPluggableAlarmId initialized: " + nextPluggableAlarmId.get());
        }
    }

    // get the next available pluggable alarm id
    private int getNextPluggableAlarmId() {
        if (nextPluggableAlarmId.get() == -1) {
            initPluggableAlarmId();
        }
        // incrementAndGet returns the value after incrementing, so the seed value itself is never
        // issued.
        return nextPluggableAlarmId.incrementAndGet();
    }

    // get the pluggable alarm id by name
    private int getPluggableAlarmId(String alarmName) {
        int ret = -1;
        PluggableAlarmsName pAlarmName = new PluggableAlarmsName(alarmName);
        if (pluggableAlarmInMemory.containsKey(pAlarmName)) {
            ret = pluggableAlarmInMemory.get(pAlarmName).getId();
        }
        return ret;
    }

    public String getAlarmName(int id) {
        return pluggableAlarmIdToNameMap.get(id);
    }

    private String printPluggableAlarm(Common.PluggableAlarm alarm) {
        return alarm.getName() + ", Id:" + alarm.getId() + ", Type:" + alarm.getType() +
                (alarm.hasDisplayName()?", Display:"+alarm.getDisplayName():"") +
                (alarm.hasService()?", Service:"+alarm.getService():"") +
                (alarm.hasServiceName()?", ServiceName:"+alarm.getServiceName():"") +
                (alarm.hasUiLabel()?", UiLabel:"+alarm.getUiLabel():"") ;
    }

    /**
     * Shuts down the whole CLDB server, passing the message and an exception carrying it.
     */
    private void shutdown(String error) {
        CLDBServerHolder.getInstance().getCLDB().shutdown(error, new Exception(error));
    }

    // Callers hold the instance lock; this is the only place that inserts an alarm.
    // A failed kvstore insert or config init shuts down the CLDB.
    private int insertAlarmLocked(Common.PluggableAlarm alarm) {
        int code = 0;
        code = tableStore.insertAlarm(alarm.getName(), alarm);
        if (code != 0) {
            String msg = "kvStore insert failed (" + code + ") for pluggableAlarm " + printPluggableAlarm(alarm);
            if (LOG.isErrorEnabled()) LOG.error("insertAlarmLocked: " + msg);
            shutdown(msg);
        }

        // Replaces the value of any entry whose name is equal ignoring case, then points the id
        // index at this definition's name.
        pluggableAlarmInMemory.put(new PluggableAlarmsName(alarm.getName()), alarm);
        pluggableAlarmIdToNameMap.put(alarm.getId(), alarm.getName());
        AlarmsSummary alarmsSummaryObj = CLDBServerHolder.getInstance().getAlarmsSummaryHandle();
        // Registers summary configuration for the id; an edit of an existing alarm runs this again
        // with the same id.
        code = alarmsSummaryObj.initConfig(alarm.getId());
        if (code != 0) {
            String msg = "config init failed (" + code + ") for pluggableAlarm " +
                         printPluggableAlarm(alarm);
            if (LOG.isErrorEnabled()) LOG.error("insertAlarmLocked: " + msg);
            shutdown(msg);
        }
        return code;
    }

    /**
     * Validates the definition and rejects a name already present (ignoring case) with status 17.
     * It fills in the type from the name when none is set, and stamps the next id over any id the
     * caller supplied before inserting. Errors are reported through ret; success leaves ret
     * untouched.
     */
    public synchronized void addNewAlarms(Common.PluggableAlarm pluggableAlarm, ErrorCodeAndDesc ret) {
        if (!isValidPluggableAlarm(pluggableAlarm, ret))
        {
            if (LOG.isErrorEnabled()) LOG.error("addNewAlarms: Pluggable alarm is invalid. " + ret.getDescription());
            return;
        }
        if (pluggableAlarmInMemory.containsKey(new PluggableAlarmsName(pluggableAlarm.getName()))) {
            ret.setValues(17, "Alarm name already exist. Cannot add duplicate alarm name.");
            return;
        }
        String alarmType;
        if (pluggableAlarm.hasType()) {
            alarmType = pluggableAlarm.getType();
        } else {
            alarmType = PluggableAlarms.getAlarmTypeFromName(pluggableAlarm.getName());
        }
        // The id is drawn before the insert, so a failed insert still consumes it.
        int pluggableAlarmId = getNextPluggableAlarmId();
        pluggableAlarm = pluggableAlarm.toBuilder().setId(pluggableAlarmId).setType(alarmType).build();
        int status = insertAlarmLocked(pluggableAlarm);
        if (status == 0) {
            if (LOG.isInfoEnabled()) {
                LOG.info("added new pluggable alarm " + printPluggableAlarm(pluggableAlarm));
            }
        } else {
            ret.setValues(status, "failed due to I/O error.");
        }
    }

    // a valid pluggable alarm has a name, a known type and a name that is not a reserved AlarmId
    private boolean isValidPluggableAlarm(Common.PluggableAlarm pluggableAlarm, ErrorCodeAndDesc ret) {
        String alarmName = pluggableAlarm.getName();
        if (alarmName == null) {
            ret.setValues(22, "Alarm name not found.");
            return false;
        }
        Common.AlarmType alarmtype = null;
        // An explicit type string takes precedence over the name prefix. For example, name
        // "MyCheck" with type "Node" passes, while the same name without a type matches no prefix
        // and is rejected.
        if(pluggableAlarm.hasType()) {
            alarmtype = getAlarmType(pluggableAlarm);
        } else {
            alarmtype = getAlarmType(alarmName);
        }
        if(alarmtype == null) {
            ret.setValues(22, "Can not find valid alarm type for pluggable alarm " + alarmName);
            return false;
        }
        // Names equal to a built-in AlarmId enum name (case-sensitive) are refused, since
        // getNumericAlarmId would resolve such names to the enum number first.
        Common.AlarmId alarmId = getAlarmId(alarmName);
        if (alarmId != null) {
            String msg = alarmName + " is invalid PluggableAlarm name because it is reserved AlarmId.";
            if (LOG.isInfoEnabled()) LOG.info("isValidPluggableAlarm: " + msg);
            ret.setValues(22, msg);
            return false;
        }
        return true;
    }


    /**
     * Removes from the table first and touches memory only when that returns 0, so a failed
     * removal leaves the cached definition in place; returns the table's code.
     */
    public synchronized int deleteAlarm(String alarmName) {
        int code =  tableStore.removePluggableAlarm(alarmName);

        if (code == 0) {
            // also remove from pluggableAlarmInMemory and alarm id.
            Common.PluggableAlarm pa = pluggableAlarmInMemory.remove(new PluggableAlarmsName(alarmName));
            if (pa != null) {
                pluggableAlarmIdToNameMap.remove(pa.getId());
            }
        }

        return code;
    }

    /**
     * Merges the edit into the cached definition with protobuf mergeFrom. Fields set in
     * newAlarmData replace old values and repeated fields are appended, while unset ones, such as
     * an absent id, keep their current values. Returns 22 for an unknown name, else the insert
     * status.
     */
    public synchronized int editAlarm(String alarmName, Common.PluggableAlarm newAlarmData) {
        Common.PluggableAlarm currentAlarm = null;
        int code;
        currentAlarm = pluggableAlarmInMemory.get(new PluggableAlarmsName(alarmName));

        if (currentAlarm == null) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Alarm with name of " + alarmName + " not found");
            }
            code = 22;
        } else {
            // Now merge the edit request in with the old request.
            newAlarmData = currentAlarm.toBuilder().mergeFrom(newAlarmData).build();
            // Write data back to KVStore
            code = insertAlarmLocked(newAlarmData);
        }
        if(code == 0) {
            if (LOG.isInfoEnabled()) {
                LOG.info("updated pluggable alarm " + printPluggableAlarm(newAlarmData));
            }
        }

        return code;
    }


    /**
     * Pages over the in-memory definitions: start entries are skipped, then up to limit are
     * collected. For example, start 2 and limit 3 over six alarms returns the third to fifth in
     * iteration order. That order is unspecified for a concurrent map, so page contents are not
     * guaranteed to line up between calls.
     */
    public List<Common.PluggableAlarm> getPluggableAlarms(String alarmname, int start, int limit) {
        // A negative capacity would make the ArrayList constructor throw, so the capacity falls
        // back to 1 when limit is not positive.
        List<Common.PluggableAlarm> pluggableAlarms = new ArrayList<Common.PluggableAlarm>(limit > 0 ? limit : 1);
        // A null or empty name returns a page of all alarms.
        if (alarmname == null || alarmname.isEmpty() || alarmname.equals("")) {
            for (Common.PluggableAlarm pa: pluggableAlarmInMemory.values()) {
                if (start > 0) {
                    start--;
                } else if (limit > 0) {
                    limit--;
                    pluggableAlarms.add(pa);
                } else if (limit == 0) {
                    break;
                }
            }
        } else {
            // If alarmname is supplied, return only that alarm.
            Common.PluggableAlarm pluggableAlarm = pluggableAlarmInMemory.get(new PluggableAlarmsName(alarmname));
            if (pluggableAlarm != null) {
                pluggableAlarms.add(pluggableAlarm);
            }
        }
        return pluggableAlarms;
    }

    // return predefined BuiltIn or custom pluggable alarm id.
    protected int getNumericAlarmId(String alarmId)
    {
        // Built-in enum names win; other names fall back to the pluggable id, and -1 means neither
        // matched.
        Common.AlarmId alarmEnumId = getAlarmId(alarmId);
        int ret = -1;
        if (alarmEnumId == null) {
            ret = getPluggableAlarmId(alarmId);
        } else {
            ret = alarmEnumId.getNumber();
        }
        return ret;
    }

    //Given the alarm ID retrieve the AlarmKey
    public AlarmKey getAlarmKeyById(int alarmId, String uniquifier){
        AlarmKey ret = null;
        // loop over all values to find the right matching value
        for (Common.PluggableAlarm pluggableAlarm : getAlarmValues()) {
            if (alarmId == pluggableAlarm.getId()) {
                ret = new AlarmKey(pluggableAlarm, uniquifier);
                break;
            }
        }
        return ret;
    }

    public static Common.AlarmId getAlarmId(String alarmName) {
        // Scans enum names before calling valueOf because valueOf throws IllegalArgumentException
        // for an unknown name; the match is case-sensitive.
        for (Common.AlarmId aid : Common.AlarmId.values()) {
            if (aid.name().equals(alarmName)) {
                return Common.AlarmId.valueOf(alarmName);
            }
        }
        return null;
    }

    public String getPluggableAlarmName(int aId) {
        return pluggableAlarmIdToNameMap.get(aId);
    }

    // Set the group to alarm's name for pluggable alarms.
    public static Common.PluggableAlarm initAlarmGroup(Common.PluggableAlarm pa) {
        if (pa != null) {
            String alarmGrp = pa.getName();
            if (alarmGrp != null) {
                // Protobuf messages are immutable, so a rebuilt copy is returned and the argument
                // is unchanged; a null input is returned as is.
                pa = pa.toBuilder().setGroupName(alarmGrp).build();
            }
        }
        return pa;
    }
}

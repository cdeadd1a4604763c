/*
 * Keeps per-instance alarm settings, mainly mute windows and raise timestamps, in a sorted
 * in-memory map that mirrors a key-value table. Subclasses supply the key type, key building,
 * table setup, scanning, and the insert and delete steps placed on an Operation. Each write adds a
 * step to an Operation and applies it; the map changes only when apply returns 0, and any other
 * status shuts the server down. The monitor of alarmInstanceConfigMap guards both map and table
 * writes, and methods ending in Locked run with it held. Static helpers validate configs and find
 * the live alarm handle for each alarm type.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.cldb.AeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ErrorCodeAndDesc;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.proto.Common;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.Operation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * T is the key type of both the table and the map, so the range methods below follow the map's
 * ordering of T.
 */
public abstract class AlarmInstanceInterface<T> {
    // delimiter for composite keys and entity names
    protected static final String INSTANCE_KEY_DELIMITER = ":";

    /**
     * These singletons are fetched once, at class initialisation, and shared by all subclasses and
     * by the static helpers.
     */
    protected static Table tableStore = Table.getInstance();
    protected static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    protected static CLDBServer cldbserver = CLDBServerHolder.getInstance();

    // kvstore table for storing alarm instance configurations
    protected KvStore<T> alarmInstanceTable;
    /**
     * Holds the stored table contents in memory and is also the lock for every read-modify-write.
     * A subclass must assign it before use, because synchronizing on a null field throws
     * NullPointerException.
     */
    protected TreeMap<T, CLDBProto.AlarmInstanceConfig> alarmInstanceConfigMap;

    /**
     * SimpleDateFormat is not thread-safe, so millis2Date formats only while holding this object's
     * monitor.
     */
    private static DateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    static Logger LOG = LogManager.getLogger(AlarmInstanceInterface.class);

    abstract T makeEntityKey(Common.AlarmType alarmType, String entityName);
    /**
     * A subclass may return null for names it cannot key, and each caller then treats the request
     * as a no-op.
     */
    protected abstract T makeAlarmInstanceKey(String alarmName, String instanceName);
    abstract void createAndOpenTables(boolean createTable) throws Exception;
    abstract void scanAlarmInstanceConfig();
    protected abstract String printKey(T key);
    public abstract void deleteAlarmsForEntity(String entityName, Common.AlarmType alarmType);
    public abstract List<CLDBProto.AlarmInstanceConfig> getAlarmsForEntity(String entityName, Common.AlarmType alarmType);
    public abstract List<CLDBProto.AlarmInstanceConfig> getAlarmsOfType(Common.AlarmType alarmType);
    protected abstract void opDelete(Operation op, T key);
    protected abstract void opInsert(Operation op, T key, CLDBProto.AlarmInstanceConfig aInstCfg);

    /**
     * The message is passed both as text and inside a new Exception, so the shutdown path gets a
     * stack trace that starts here.
     */
    protected void shutdown(String error) {
        cldbserver.getCLDB().shutdown(error, new Exception(error));
    }

    private String millis2Date( long timeInMillis) {
       synchronized (formatter) {
           return  formatter.format(new Date(timeInMillis));
       }
    }


    /**
     * The entity name is used as the instance part of the key.
     */
    protected T makeAlarmInstanceKey(CLDBProto.AlarmInstanceConfig aInstCfg) {
        return makeAlarmInstanceKey(aInstCfg.getAlarmname(), aInstCfg.getEntityname());
    }


    /**
     * Builds the text used in debug logs, for example " A, on volume v1 mute for 30 minutes (till
     * ...) at ..." with the raise time appended when present. The entity label depends on the
     * alarm type. Cluster alarms use the cluster handle's entity name, and unknown types fall back
     * to the enum name and log an error.
     */
    protected String printConfigMsg(CLDBProto.AlarmInstanceConfig aCfg) {
        String type = null;
        Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(aCfg.getAlarmname());
        switch (alarmtype) {
            case CLUSTER_ALARM:
                type = cldbserver.getAlarmHandle().getAlarmEntity();
                break;
            case VOLUME_ALARM:
                type = "volume";
                break;
            case AE_ALARM:
                type = "ae";
                break;
            case NODE_ALARM:
                type = "node";
                break;
            default:
                type = alarmtype.toString();
                LOG.error("printConfigMsg: unhandled alarm type:{}", alarmtype);
                break;
        }

        String raisedAgain = "";
        // The "raised again" suffix is added only when a raise timestamp was recorded by
        // setAlarmInstanceRaised.
        if (aCfg.getMutedConfig().hasRaiseTimeStamp()) {
            raisedAgain = " raised again @ " + millis2Date(aCfg.getMutedConfig().getRaiseTimeStamp());
        }
        return " " + aCfg.getAlarmname() + ", on " + type +  " " + aCfg.getEntityname() +
                " mute for " + aCfg.getMutedConfig().getMuteForMinutes() + " minutes (till " +
                millis2Date(aCfg.getMutedConfig().getMuteTillMillis()) + ") at " +
                millis2Date(aCfg.getMutedConfig().getMuteAtMillis()) + raisedAgain;
    }

    /**
     * An unkeyable name, or an instance with no stored entry, counts as not muted.
     */
    protected boolean isAlarmInstanceMuted(String alarmName, String instanceName) {
        T alarmInstanceKey = makeAlarmInstanceKey(alarmName, instanceName);
        if (alarmInstanceKey == null) {
            return false;
        }
        synchronized (alarmInstanceConfigMap) {
            return isAlarmInstanceMuted(alarmInstanceConfigMap.get(alarmInstanceKey));
        }
    }

    /**
     * The mute holds only while muteTillMillis is strictly in the future. With now = 1000, a till
     * of 1001 is muted, and a till of 1000 is not.
     */
    protected boolean isAlarmInstanceMuted(CLDBProto.AlarmInstanceConfig aInstCfg) {
        if (aInstCfg == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (aInstCfg.hasMutedConfig() && aInstCfg.getMutedConfig().getMuteTillMillis() > now) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the stored entry, or null, whether or not its mute window has already ended.
     */
    protected CLDBProto.AlarmInstanceConfig getMutedAlarmInstance(String  alarmName, String instanceName) {
        T alarmInstanceKey = makeAlarmInstanceKey(alarmName, instanceName);
        if (alarmInstanceKey == null) {
            return null;
        }
        return alarmInstanceConfigMap.get(alarmInstanceKey);
    }

    protected void setAlarmInstanceRaised(String alarmName, String instanceName) {
        updateAlarmInstanceRaised(alarmName, instanceName, true);
    }

    protected void clearAlarmInstanceRaised(String alarmName, String instanceName) {
        updateAlarmInstanceRaised(alarmName, instanceName, false);
    }

    /**
     * Sets or clears the raise timestamp of an entry that already exists, then persists it through
     * updateAlarmInstanceTable with a new operation and a log flush. An instance with no entry is
     * logged and left alone. The clear path returns early when there is nothing to clear, which
     * avoids a table write.
     */
    private void updateAlarmInstanceRaised(String alarmName,
                                   String instanceName, boolean setTimestamp) {
        T alarmInstanceKey = makeAlarmInstanceKey(alarmName, instanceName);
        if (alarmInstanceKey == null) {
            return;
        }
        synchronized (alarmInstanceConfigMap) {
            CLDBProto.AlarmInstanceConfig aInstCfg = alarmInstanceConfigMap.get(alarmInstanceKey);
            if (aInstCfg == null) {
                LOG.error("alarm not muted, can not change raisedTimeStamp {}:{}", alarmName, instanceName);
                return;
            }
            CLDBProto.AlarmMuteConfig muteCfg = null;
            if (setTimestamp) {
                long now = System.currentTimeMillis();
                // The set path keeps the other mute fields and overwrites only the raise time with
                // the current clock.
                muteCfg = aInstCfg.getMutedConfig().toBuilder().setRaiseTimeStamp(now).build();
            } else {
                if (!aInstCfg.hasMutedConfig() || !aInstCfg.getMutedConfig().hasRaiseTimeStamp() ) {
                    LOG.debug("mutedConfig not set. {}:{}", aInstCfg.getAlarmname(), aInstCfg.getEntityname());
                    return;
                }
                muteCfg = aInstCfg.getMutedConfig().toBuilder()
                        .clearRaiseTimeStamp().build();
            }
            aInstCfg = aInstCfg.toBuilder().setMutedConfig(muteCfg).build();
            updateAlarmInstanceTable(aInstCfg, null, false);
        }
    }


    /**
     * Finds the live Alarms object for one instance. Volumes are looked up by name, nodes through
     * the topology, and AEs through the AE map. The cluster alarm uses the server's own handle.
     * The result is null when the entity is unknown or the type is not handled.
     */
    public static Alarms getAlarmHandle(Common.AlarmType alarmType, String instanceName) {
        switch(alarmType) {
            case CLUSTER_ALARM:
                return cldbserver.getAlarmHandle();

            case VOLUME_ALARM: {
                VolumeInfoInMemory vm = cldbserver.getVolumeMap().
                        getVolumeInfoInMemoryFromName(instanceName);
                if (vm == null) {
                    return null;
                }
                return vm.getAlarmHandle();
            }
            case AE_ALARM: {
                // An AE instance name must be "name:type" with exactly two parts. For example,
                // "a:1" gives name a and type true, while "a:b:c" has three parts and yields null.
                String[] entities = instanceName.split(INSTANCE_KEY_DELIMITER);
                if (entities == null || entities.length != 2) {
                    LOG.error("getAlarmHandle: Unsupported format. Instance name: {}", instanceName);
                    return null;
                }

                // Only "1" maps to true, so "0" and any other text give false.
                boolean type = (entities[1].equals("1")) == true;
                CLDBProto.AeKey aeKey = CLDBProto.AeKey.newBuilder()
                        .setName(entities[0])
                        .setType(type)
                        .build();
                if (aeKey == null) {
                    return null;
                }
                AeMap.AeInfoInMemory aeInfo = cldbserver.getAeMap().getAeInfoInMemory(aeKey);
                if (aeInfo == null) {
                    return null;
                }
                return aeInfo.getAlarmHandle();
            }
            case NODE_ALARM: {
                Server s = cldbserver.getTopologyHandle().getServer(instanceName);
                if (s == null) {
                    return null;
                }
                return s.getAlarmHandle();
            }
            default:
                break;
        }
        return null;
    }

    public static Integer getInstanceId(CLDBProto.AlarmInstanceConfig aInstCfg) {
        Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(aInstCfg.getAlarmname());
        return  getInstanceId(alarmtype, aInstCfg.getEntityname());
    }

    /**
     * An id exists only for NODE_ALARM names that contain the delimiter: "host:5" yields 5. "host"
     * yields null, and "host:x" yields null after logging the parse failure.
     */
    public static Integer getInstanceId(Common.AlarmType alarmType, String entityName) {
        Integer instanceId = null;
        if (alarmType == Common.AlarmType.NODE_ALARM) {
            if (entityName.contains(INSTANCE_KEY_DELIMITER)) {
                String[] entities = entityName.split(INSTANCE_KEY_DELIMITER);
                if (entities == null || entities.length != 2) {
                    LOG.debug("getInstanceId: Unsupported node instance name: {}", entityName);
                    return instanceId;
                }
                try {
                    instanceId = Integer.valueOf(entities[1]);
                } catch (NumberFormatException e) {
                    LOG.error("getInstanceId: failed to get instanceId from {}", entityName);
                }
            }
        }
        return instanceId;
    }

    /**
     * Parses the entity name as "name:type", as getAlarmHandle does, and looks up the AE. It
     * returns null for non-AE alarms or for an AE that is not in memory.
     */
    private static AeMap.AeInfoInMemory aeInfoForAlarmInst(CLDBProto.AlarmInstanceConfig aInstCfg) {
        Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(aInstCfg.getAlarmname());
        if (alarmtype != Common.AlarmType.AE_ALARM) {
            LOG.info("aeInfoForAlarmInst: not AE_ALARM {}", aInstCfg.getAlarmname());
            return null;
        }

        String instanceName = composeEntityName(aInstCfg);
        String[] entities = instanceName.split(INSTANCE_KEY_DELIMITER);
        boolean type = entities[1].equals("1");
        CLDBProto.AeKey aeKey = CLDBProto.AeKey.newBuilder()
                .setName(entities[0])
                .setType(type)
                .build();

        return cldbserver.getAeMap().getAeInfoInMemory(aeKey);

    }

    /**
     * Checks that the instance's entity still exists. A missing volume, AE or node gives false and
     * status 22. The message goes into ret only when ret is not null. Cluster alarms and other
     * types always pass.
     */
    public static boolean isEntityValid(CLDBProto.AlarmInstanceConfig aInstCfg,
                                        ErrorCodeAndDesc ret) {
        String alarmName = aInstCfg.getAlarmname();
        String entityName = aInstCfg.getEntityname();
        int status = 0;

        switch (AlarmsUtil.getAlarmType(alarmName)) {
            case CLUSTER_ALARM:
                break;
            case VOLUME_ALARM: {
                VolumeInfoInMemory vInfo = cldbserver.getVolumeMap().
                        getVolumeInfoInMemoryFromName(entityName);
                if (vInfo == null) {
                    status = 22;
                    if (ret != null) {
                        ret.setValues(status, "Volume " + entityName + " not found");
                    }
                }
                break;
            }
            case AE_ALARM: {
                AeMap.AeInfoInMemory am = aeInfoForAlarmInst(aInstCfg);
                if (am == null) {
                    status = 22;
                    if (ret != null) {
                        ret.setValues(status, "AE " + entityName + " not found");
                    }
                }
            }
            break;

            case NODE_ALARM: {
                Server s = cldbserver.getTopologyHandle().getServer(entityName);
                if (s == null) {
                    status = 22;
                    if (ret != null) {
                        ret.setValues(status, "Node " + entityName + " not found");
                    }
                }
            }
            break;

            default:
                break;
        }
        return (status == 0) ? true : false;
    }

    /**
     * Prefers the explicit entity name, even when it is an empty string, since only presence is
     * tested. Without one, cluster alarms use the cluster handle's entity, and every other type
     * gets null.
     */
    public static String composeEntityName(CLDBProto.AlarmInstanceConfig aInstCfg) {
        if (aInstCfg.hasEntityname()) {
            return aInstCfg.getEntityname();
        } else {
            Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(aInstCfg.getAlarmname());
            if (alarmtype == Common.AlarmType.CLUSTER_ALARM) {
                return cldbserver.getAlarmHandle().getAlarmEntity();
            }
        }
        return null;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, which sets code 22 and a
     * message in ret. The order is: the alarm has a numeric id, its type resolves, a muted config
     * carries a duration, an entity is present for non-cluster alarms, the AE name is well formed,
     * and the entity exists. On success ret is left untouched, and ret must not be null.
     */
    public static void validateAlarmInstances(CLDBProto.AlarmInstanceConfig aInstCfg,
                                              ErrorCodeAndDesc ret) {
        String alarmname = aInstCfg.getAlarmname();
        Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(alarmname);

        // A numeric id of -1 means the alarm name is not registered.
        if (cldbserver.getPluggableAlarmsHandle().getNumericAlarmId(alarmname) == -1){
            String msg = "invalid alarm, id not found: " + alarmname;
            LOG.error("validateAlarmInstances: {}", msg);
            ret.setValues(22, msg);
            return;
        }

        if (alarmtype == null) {
            String msg = "invalid alarm type in for alarm " + alarmname;
            LOG.error("validateAlarmInstances: {}", msg);
            ret.setValues(22, msg);
            return;
        }

        if (aInstCfg.hasMutedConfig()) {
            if (!aInstCfg.getMutedConfig().hasMuteForMinutes()) {
                String msg = "mute duration not found for alarm " + alarmname;
                LOG.error("validateAlarmInstances: {}", msg);
                ret.setValues(22, msg);
                return;
            }
        }

        //Cluster_alarm always applied to the entire cluster
        if (alarmtype == Common.AlarmType.CLUSTER_ALARM) {
            return;
        }

        if (!aInstCfg.hasEntityname() || aInstCfg.getEntityname().isEmpty()) {
            String msg = "missing entity for alarm " + alarmname;
            LOG.error("validateAlarmInstances: {}", msg);
            ret.setValues(22, msg);
            return;
        }

        String instanceName = composeEntityName(aInstCfg);
        // AE names must be "name:0" or "name:1". "a" fails the delimiter test. "a:" splits to one
        // part, because split drops trailing empty strings. ":1" has an empty name, and "a:2" has
        // an invalid type.
        if (alarmtype == Common.AlarmType.AE_ALARM) {
            if (!instanceName.contains(INSTANCE_KEY_DELIMITER)) {
                String msg = "invalid AE in alarm " + alarmname;
                LOG.error("validateAlarmInstances: {}", msg);
                ret.setValues(22, msg);
                return;
            }
            String[] entities = instanceName.split(INSTANCE_KEY_DELIMITER);
            if (entities.length != 2 ||entities[0].isEmpty() || entities[1].isEmpty() ) {
                String msg = "invalid aename aetype tuple in alarm " + alarmname;
                LOG.error("validateAlarmInstances: {}", msg);
                ret.setValues(22, msg);
                return;
            }
            if (!(entities[1].equals("0") || entities[1].equals("1"))) {
                String msg = "invalid AE type for " + alarmname + ", valid types are 0 and 1.";
                LOG.error("validateAlarmInstances: {}", msg);
                ret.setValues(22, msg);
                return;
            }
        }
        // isEntityValid has already written the description into ret. It is re-set here so the
        // code is 22.
        if (!isEntityValid(aInstCfg, ret)) {
            LOG.error("validateAlarmInstances: {}", ret.getDescription());
            ret.setValues(22, ret.getDescription());
            return;
        }
    }


    /**
     * Starts a new mute window on the stored entry, or on the given config when nothing is stored.
     * The window replaces the whole muted config, which drops any raise timestamp. For 30 minutes,
     * millis = 30*60*1000 = 1,800,000, so till = now + 1,800,000. The update is persisted through
     * op, so callers can batch it, and then the live alarm's mute state is refreshed.
     */
    public Operation updateMuteState(CLDBProto.AlarmInstanceConfig  aInstCfg, Operation op,
                                     boolean skipLogFlush) {
        T alarmInstanceKey = makeAlarmInstanceKey(aInstCfg);
        if (alarmInstanceKey == null) {
            return op;
        }

        synchronized (alarmInstanceConfigMap) {
            CLDBProto.AlarmInstanceConfig aCfg = alarmInstanceConfigMap.get(alarmInstanceKey);
            if (aCfg == null) {
                aCfg = aInstCfg;
            }
            long now = System.currentTimeMillis();
            // The 1000L literal makes the final product a long millisecond count.
            long millis = ((aInstCfg.getMutedConfig().
                    getMuteForMinutes()) * 60 * 1000L);

            CLDBProto.AlarmMuteConfig muteCfg = CLDBProto.AlarmMuteConfig.
                    newBuilder().
                    setMuteForMinutes(aInstCfg.getMutedConfig().getMuteForMinutes()).
                    setMuteTillMillis(millis + now).
                    setMuteAtMillis(now).build();

            aCfg = CLDBProto.AlarmInstanceConfig.
                    newBuilder(aCfg).
                    setMutedConfig(muteCfg).build();

            // The caller's operation, or a new one when op is null, carries this insert, and the
            // same operation is returned.
            op = updateAlarmInstanceTable(aCfg, op, skipLogFlush);

            // The refresh happens after the table write, so the live alarm reads the new mute
            // window.
            AlarmKey alarmKey = getAlarmKey(aCfg);
            Alarms.refreshAlarmMuteState(alarmKey);
        }
        return op;
    }


    /**
     * Stamps the alarm's group when one is known, adds an insert for the key to op, and applies
     * it. The map is updated only after apply succeeds, so the map never gets ahead of the table.
     * Callers hold the same monitor; Java monitors are reentrant, so the nested synchronized block
     * does not deadlock.
     */
    private Operation updateAlarmInstanceTable(CLDBProto.AlarmInstanceConfig aInstCfg,
                                               Operation op, boolean skipLogFlush) {
        T alarmInstanceKey = makeAlarmInstanceKey(aInstCfg);
        if (alarmInstanceKey == null) {
            return op;
        }

        synchronized (alarmInstanceConfigMap) {
            String alarmGrp = AlarmGroups.getInstance().
                    getGroupForAlarm(aInstCfg.getAlarmname());
            if (alarmGrp != null) {
                aInstCfg = aInstCfg.toBuilder().setAlarmGroup(alarmGrp).build();
            }

            if (op == null) {
                op = tableStore.createOperation(false);
            }
            opInsert(op, alarmInstanceKey, aInstCfg);
            // The flush flag is set explicitly here, so the false passed to createOperation does
            // not decide it.
            op.setSkipLogFlush(skipLogFlush);

            int status = op.apply();
            if (status == 0) {
                alarmInstanceConfigMap.put(alarmInstanceKey, aInstCfg);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("updateAlarmInstanceTable: Muted alarm instance{}", printConfigMsg(aInstCfg));
                }
            } else {
                String msg = "kvStore op insert failed. error " + status;
                LOG.fatal("updateAlarmInstanceTable: {}", msg);
                shutdown(msg);
            }
        }
        return op;
    }

    /**
     * Unmuting writes a zero-minute mute, so till equals now and isAlarmInstanceMuted returns
     * false. The entry stays stored, and getMuteExpiredList will report it once the clock moves
     * past that instant.
     */
    public void unMuteAlarmInstance(String alarmName, String instanceName) {

        CLDBProto.AlarmMuteConfig muteCfg = CLDBProto.AlarmMuteConfig.
                newBuilder().
                setMuteForMinutes(0).build();

        CLDBProto.AlarmInstanceConfig aInstCfg = CLDBProto.AlarmInstanceConfig.
                newBuilder().
                        setAlarmname(alarmName).
                        setEntityname(instanceName).
                        setMutedConfig(muteCfg).build();

        LOG.debug("unMuteAlarmInstance: {}@{}", alarmName, instanceName);
        updateMuteState(aInstCfg, null, false);
    }


    /**
     * The caller must hold the map monitor. The flush flag is set on creation, and on a reused
     * operation only when a flush is wanted. A skip request therefore keeps the operation's
     * earlier setting. The map entry is removed only after a successful apply.
     */
    protected Operation removeAlarmLocked(Operation op, T alarmInstanceKey, boolean skipLogFlush) {
        if (op == null) {
            op = tableStore.createOperation(skipLogFlush);
        }
        opDelete(op, alarmInstanceKey);

        if (!skipLogFlush) {
            op.setSkipLogFlush(skipLogFlush);
        }
        int status = op.apply();
        if (status == 0) {
            CLDBProto.AlarmInstanceConfig aInstCfg = alarmInstanceConfigMap.remove(alarmInstanceKey);
            if (LOG.isDebugEnabled() && aInstCfg != null) {
                LOG.debug("removeAlarmLocked: Removed alarm instance {}", printConfigMsg(aInstCfg));
            }
        } else {
            String msg = "kvStore op delete failed. error " + status;
            LOG.fatal("removeAlarmLocked: {}", msg);
            shutdown(msg);
        }
        return op;
    }

    /**
     * A single delete skips the log flush and uses its own operation.
     */
    protected void deleteAlarmEntity(CLDBProto.AlarmInstanceConfig aInstCfg) {
        String alarmname = aInstCfg.getAlarmname();
        String entityName = aInstCfg.getEntityname();
        if (LOG.isDebugEnabled()) {
            LOG.debug("deleteAlarmEntity: deleting alarm {}", printConfigMsg(aInstCfg));
        }

        T key = makeAlarmInstanceKey(alarmname, entityName);
        if (key == null) {
            return;
        }
        synchronized (alarmInstanceConfigMap) {
            removeAlarmLocked(null, key, true);
        }
    }

    /**
     * subMap includes minKey and excludes maxKey. The keys are copied first because
     * deleteKeysLocked removes entries from the map that backs this view.
     */
    protected void deleteRange(T minKey, T maxKey) {
        synchronized (alarmInstanceConfigMap) {
            SortedMap<T, CLDBProto.AlarmInstanceConfig> subMap =
                    alarmInstanceConfigMap.subMap(minKey, maxKey);
            List<T>  alarmKeys  = new ArrayList<T>(subMap.keySet());

            deleteKeysLocked(alarmKeys);
        }
    }

    /**
     * Returns a copy, so callers can use it after the lock is released.
     */
    protected List<CLDBProto.AlarmInstanceConfig> getAlarmInstanceConfigRange(T minKey, T maxKey) {
        synchronized (alarmInstanceConfigMap) {
            SortedMap<T, CLDBProto.AlarmInstanceConfig> subMap =
                    alarmInstanceConfigMap.subMap(minKey, maxKey);
            return new ArrayList<CLDBProto.AlarmInstanceConfig>(subMap.values());
        }
    }

    /**
     * Deletes in batches of 20 keys per operation, and only the last delete of each batch, or of
     * the list, flushes the log. With 45 keys, keys 20 and 40 flush and start a new operation, and
     * key 45 flushes the last batch of five. An empty list does nothing.
     */
    protected void deleteKeysLocked(List<T> keyList) {
        Operation op = null;
        int numOps = 0;
        int numProcessed = 0;
        boolean skipLogFlush = true;
        LOG.debug("deleteKeysLocked: entries to delete {}", keyList);

        // deletes are batched, 20 per operation; the last one of a batch flushes the log
        for (T key : keyList) {
            numOps++;
            numProcessed++;
            if (numOps >= 20 ||
                    numProcessed == keyList.size()) {
                skipLogFlush = false;
            }
            // Within a batch the same operation is passed back in, collects each delete, and is
            // applied each time.
            op = removeAlarmLocked(op, key, skipLogFlush);
            if (numOps >= 20) {
                numOps = 0;
                op = null;
                skipLogFlush = true;
            }
        }
    }

    /**
     * Returns entries whose mute has not ended and whose entity still exists. Expired entries are
     * skipped but kept. Unexpired entries whose entity is gone are deleted from table and map,
     * after the loop, so the map is not changed while it is iterated.
     */
    public List<CLDBProto.AlarmInstanceConfig> getList() {
        List<CLDBProto.AlarmInstanceConfig> outList = new LinkedList<CLDBProto.AlarmInstanceConfig>();
        List<T> invalidKeyList = new LinkedList();
        // get current time
        long now = System.currentTimeMillis();

        synchronized (alarmInstanceConfigMap) {
            for (T key : alarmInstanceConfigMap.keySet()) {
                CLDBProto.AlarmInstanceConfig aInstCfg = alarmInstanceConfigMap.get(key);
                // The test is strictly less than, so an entry whose till equals now is still
                // listed here and left out of the expired list.
                if (aInstCfg.getMutedConfig().getMuteTillMillis() < now) {
                    LOG.debug("getList: mute expired for alarm{}, now: {}",
                            printConfigMsg(aInstCfg), millis2Date(now));
                    continue;
                } else {
                    if (!isEntityValid(aInstCfg,null)) {
                        LOG.error("getList: entity invalid for alarm{}", printConfigMsg(aInstCfg));
                        invalidKeyList.add(key);
                        continue;
                    }
                    outList.add(aInstCfg);
                }
            }
           deleteKeysLocked(invalidKeyList);
        }
        return outList;
    }

    /**
     * Lists entries whose mute window has ended and whose entity still exists. Entries with a
     * missing entity are skipped, not deleted, and nothing in the map changes.
     */
    public List<CLDBProto.AlarmInstanceConfig> getMuteExpiredList() {
        List<CLDBProto.AlarmInstanceConfig> expiredList = new LinkedList<CLDBProto.AlarmInstanceConfig>();

        // get current time
        long now = System.currentTimeMillis();

        synchronized (alarmInstanceConfigMap) {
            for (T key : alarmInstanceConfigMap.keySet()) {
                CLDBProto.AlarmInstanceConfig aInstCfg = alarmInstanceConfigMap.get(key);
                if (aInstCfg.getMutedConfig().getMuteTillMillis() < now) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getExpiredList: mute expired for alarm {}, now: {}",
                                printConfigMsg(aInstCfg), millis2Date(now));
                    }
                    if (!isEntityValid(aInstCfg,null)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.error("getMuteExpiredList: ignoring invalid alarm{}", printConfigMsg(aInstCfg));
                        }
                        continue;
                    }
                    expiredList.add(aInstCfg);
                }
            }
        }
        return expiredList;
    }

    /**
     * Builds the key for the live alarm from the alarm name and the handle's uniquifier. It
     * returns null when the entity name, the handle, or the alarm itself (AlarmNotFound) cannot be
     * resolved.
     */
    public AlarmKey getAlarmKey(CLDBProto.AlarmInstanceConfig aInstCfg) {
        String alarmname = aInstCfg.getAlarmname();
        Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(alarmname);
        String instanceName = composeEntityName(aInstCfg);

        if (instanceName == null) {
            LOG.debug("getAlarmKey: Got null InstanceName, returning");
            return null;
        }
        Alarms alarmHandle = getAlarmHandle(alarmtype, instanceName);
        if (alarmHandle == null) {
            String msg = "Got null handle for alarm " + alarmname + "@" + instanceName;
            LOG.debug("updateMuteForAlarms: {}", msg);
            return null;
        }
        AlarmKey alarmkey = null;
        try {
            alarmkey = new AlarmKey(alarmname, alarmHandle.getUniquifier());
        } catch (AlarmNotFound e) {
            String msg = "Invalid alarm " + alarmname + "@" + instanceName;
            LOG.debug("updateMuteForAlarms: {}, uniquifier: {}",
                    msg, alarmHandle.getUniquifier());
            return null;
        }
        return alarmkey;
    }


}

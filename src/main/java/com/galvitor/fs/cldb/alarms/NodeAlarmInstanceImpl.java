/*
 * Stores node alarm instance configurations in a key-value table and in an in-memory TreeMap, both
 * reached through one eagerly created shared instance. createAndOpenTables opens the table and
 * resets the map, and scanAlarmInstanceConfig then fills the map from the table. Keys are built
 * from the node's fileserver id, looked up by host name in the topology, followed by the numeric
 * alarm id. The entity-level lookup and delete turn a node's key prefix into a two-character
 * low/high bound range that covers every alarm id under that node.
 */
package com.galvitor.fs.cldb.alarms;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node alarm instances, kept as a single shared instance. Keys look like "n:<16 hex node id>:<2
 * or more hex alarm id>".
 */
public class NodeAlarmInstanceImpl extends AlarmInstanceInterface<String> {

    private static Logger LOG = LogManager.getLogger(NodeAlarmInstanceImpl.class);

    private NodeAlarmInstanceImpl() {
    }

    private static NodeAlarmInstanceImpl instance = new NodeAlarmInstanceImpl();

    public static NodeAlarmInstanceImpl getInstance() {
        return instance;
    }

    /**
     * Opens "nodeAlarmInstanceTable" with variable-length keys, creating it only when createTable
     * is set. It also replaces the config map with an empty one, so any entries loaded earlier are
     * dropped until the next scan.
     */
    @Override
    void createAndOpenTables(boolean createTable) throws Exception {
        alarmInstanceTable = new KvStore(NodeAlarmInstanceImpl.tableStore.getKVClient(),
                NodeAlarmInstanceImpl.tableStore.getCldbCredentials());
        NodeAlarmInstanceImpl.tableStore.createAndOpenTableBasedOnRole("nodeAlarmInstanceTable", alarmInstanceTable,
                Common.FSKeyType.VarKey.getNumber(), createTable);

        alarmInstanceConfigMap = new TreeMap<String, CLDBProto.AlarmInstanceConfig>();
    }

    /**
     * Loads every table row into the config map. A row whose value fails to parse is logged and
     * skipped and is not counted. Nothing is read when the table reports no max key.
     */
    @Override
    void scanAlarmInstanceConfig() {
        int numEntries = 0;
        long startTime = System.currentTimeMillis();
        Fileserver.KvStoreKey endKey = alarmInstanceTable.getMaxKey();
        if (endKey != null) {
            Fileserver.KvStoreKey startKey = alarmInstanceTable.getMinKey();
            Scanner scan = alarmInstanceTable.getScanner(startKey, endKey, false);
            Fileserver.KvMsg msg = null;
            while ((msg = scan.next()) != null) {
                String instanceKey = msg.getKey().getVarKey().toStringUtf8();
                CLDBProto.AlarmInstanceConfig aInstCfg = null;
                try {
                    aInstCfg = CLDBProto.AlarmInstanceConfig.parseFrom(msg.getValue());
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("Unable to parse alarm instance configuration. Key {}", instanceKey);
                }

                if (aInstCfg == null)
                    continue;

                alarmInstanceConfigMap.put(instanceKey, aInstCfg);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("scanAlarmInstanceConfig: got alarm instance {}, config: {}", instanceKey, printConfigMsg(aInstCfg));
                }
                numEntries += 1;
            }
            scan.close();
            long now = System.currentTimeMillis();
            LOG.info("Read information about {} alarm instance configurations in {}ms", numEntries, (now-startTime));
        }
    }

    /**
     * The length is appended because the range bounds contain characters 0x00 and 0x7F, which do
     * not show up in log text.
     */
    @Override
    protected String printKey(String key) {
        return key + ", len " + key.length();
    }

    /**
     * Builds the node prefix. For example, fileserver id 26 gives "n:000000000000001A". Returns
     * null when the host name matches no fileserver.
     */
    @Override
    String makeEntityKey(Common.AlarmType alarmtype, String instancename) {
        StringBuilder key = new StringBuilder();

        switch (alarmtype) {
            case NODE_ALARM:
                key.append("n");
                break;

            default:
                String msg = "invalid alarm type.";
                LOG.error("makeEntityKey: {} shutting down to debug.", msg);
                shutdown(msg);
        }
        key.append(":");

        FileServer fs = cldbserver.getTopologyHandle().getFileServerFromHostName(instancename, 0);
        if (fs == null) {
            return null;
        }
        long nodeid = fs.getFileServerId();
        // Zero-padding to 16 uppercase digits gives every node's prefix the same length, so one
        // node's prefix can never be a leading part of another's.
        key.append(String.format("%016X", nodeid));

        LOG.debug("makeEntityKey: {}:{}, key:{}", alarmtype, instancename, key.toString());
        return key.toString();
    }

    /**
     * Appends the alarm id to the node prefix. For example, id 44 on node 26 gives
     * "n:000000000000001A:2C". Returns null when the node is unknown.
     */
    @Override
    protected  String makeAlarmInstanceKey(String alarmname, String instancename) {
        Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(alarmname);
        String instanceKey = makeEntityKey(alarmtype, instancename);
        if (instanceKey == null) {
            return null;
        }

        // At least two hex digits, more for larger ids. For example, 44 becomes "2C" and 300 becomes
        // "12C".
        int alarmId = cldbserver.getPluggableAlarmsHandle().getNumericAlarmId(alarmname);

        instanceKey = instanceKey + ":" + String.format("%02X", alarmId);
        LOG.debug("makeAlarmInstanceKey: {}@{}, key: {}", alarmname, instancename, instanceKey);
        return instanceKey;
    }

    /**
     * Removes all stored instances of the node's alarms. Nothing is deleted when the host is
     * unknown.
     */
    @Override
    public void deleteAlarmsForEntity(String entityName, Common.AlarmType alarmType) {
        String keyPrefix = makeEntityKey(alarmType, entityName);
        if (keyPrefix == null) {
            return;
        }

        // Key range spanning every alarm id stored under this entity
        String minKey = keyPrefix + ":" + new String(new char[]{0, 0});
        // Two-character bounds of 0x00 and 0x7F. Every uppercase hex alarm id sorts between them,
        // and the fixed-width prefix keeps other nodes out.
        String maxKey = keyPrefix + ":" + new String(new char[]{Byte.MAX_VALUE, Byte.MAX_VALUE});
        if (LOG.isDebugEnabled()) {
            LOG.debug("deleteAlarmsForEntity: keyPrefix: {}, minKey: {}, maxKey: {}", printKey(keyPrefix), printKey(minKey), printKey(maxKey));
        }

        deleteRange(minKey, maxKey);
    }

    /**
     * Reads the node's instance configs over the same bounds used by deleteAlarmsForEntity. An
     * unknown host yields an empty list rather than null.
     */
    @Override
    public List<CLDBProto.AlarmInstanceConfig> getAlarmsForEntity(String entityName, Common.AlarmType alarmType) {
        String keyPrefix = makeEntityKey(alarmType, entityName);
        if (keyPrefix == null) {
            return new ArrayList<>(0);
        }

        // Key range spanning every alarm id stored under this entity
        String minKey = keyPrefix + ":" + new String(new char[]{0, 0});
        String maxKey = keyPrefix + ":" + new String(new char[]{Byte.MAX_VALUE, Byte.MAX_VALUE});

        if (LOG.isDebugEnabled()) {
            LOG.debug("getAlarmsForEntity: keyPrefix: {}, minKey: {}, maxKey: {}", printKey(keyPrefix), printKey(minKey), printKey(maxKey));
        }

        return getAlarmInstanceConfigRange(minKey, maxKey);
    }

    /**
     * The alarm type is ignored, and every config from getList is returned.
     */
    @Override
    public List<CLDBProto.AlarmInstanceConfig> getAlarmsOfType(Common.AlarmType alarmtype) {
        return this.getList();
    }


    /**
     * The insert is recorded on the caller's Operation against the node table, keyed by the string
     * instance key.
     */
    @Override
    protected void opInsert(Operation op, String key, CLDBProto.AlarmInstanceConfig acfg) {
        op.insert(alarmInstanceTable, key, acfg);
    }

    /**
     * The delete is recorded on the caller's Operation in the same way opInsert records inserts.
     */
    @Override
    protected void opDelete(Operation op, String key) {
        op.delete(alarmInstanceTable, key);
    }
}

/*
 * Stores alarm instance configurations in a table keyed by a packed 64-bit long and mirrors them
 * in an in-memory sorted map. createAndOpenTables opens the table and replaces the map, after
 * which scanAlarmInstanceConfig loads every parseable entry into it. A key holds an entity type
 * character in bits 48 to 55, a 32-bit instance id in bits 16 to 47 and a 16-bit alarm id in bits
 * 0 to 15. All alarms of one entity, or of one entity type, therefore occupy a contiguous key
 * range, which the range reads and deletes use. Inserts and deletes are added to Operations that
 * the caller supplies.
 */
package com.galvitor.fs.cldb.alarms;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.proto.CLDBProto;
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

public class GeneralAlarmInstanceImpl extends AlarmInstanceInterface<Long> {
  private static Logger LOG = LogManager.getLogger(GeneralAlarmInstanceImpl.class);

  private static GeneralAlarmInstanceImpl instance = new GeneralAlarmInstanceImpl();

  private GeneralAlarmInstanceImpl() {
  }

  public static GeneralAlarmInstanceImpl getInstance() {
    return instance;
  }

  @Override
  void createAndOpenTables(boolean createTable) throws Exception {
    // Replaces the table handle on every call; createTable is passed straight through to
    // createAndOpenTableBasedOnRole.
    this.alarmInstanceTable = new KvStore<Long>(tableStore.getKVClient(), tableStore.getCldbCredentials());
    tableStore.createAndOpenTableBasedOnRole("alarmInstanceTable", alarmInstanceTable,
        Common.FSKeyType.LongKey.getNumber(), createTable);
    // in memory map, filled by scanAlarmInstanceConfig
    this.alarmInstanceConfigMap = new TreeMap<Long, CLDBProto.AlarmInstanceConfig>();
  }

  @Override
  void scanAlarmInstanceConfig() {
    int numEntries = 0;
    long startTime = System.currentTimeMillis();
    // The range 0 to Long.MAX_VALUE covers every key this class builds, because the type character
    // sits in bits 48 to 55 and leaves the sign bit clear. Entries that fail to parse are logged,
    // skipped and not counted.
    Scanner scan = alarmInstanceTable.getScanner(new Long(0), new Long(Long.MAX_VALUE), false);
    Fileserver.KvMsg msg = null;
    while ((msg = scan.next()) != null) {
      Long instanceKey = msg.getKey().getLongKey();
      CLDBProto.AlarmInstanceConfig aInstCfg = null;
      try {
        aInstCfg = CLDBProto.AlarmInstanceConfig.parseFrom(msg.getValue());
      } catch (InvalidProtocolBufferException e) {
        LOG.error("Unable to parse alarm instance configuration. Key {}", instanceKey);
      }
      if (aInstCfg == null) {
        continue;
      }
      alarmInstanceConfigMap.put(instanceKey, aInstCfg);
      if (LOG.isDebugEnabled()) {
        LOG.debug("scanAlarmInstanceConfig: got alarm instance {} config: {}",
            instanceKey, printConfigMsg(aInstCfg));
      }
      numEntries++;
    }
    scan.close();
    long now = System.currentTimeMillis();
    LOG.info("Read information about {} alarm instance configurations in {}ms", numEntries, (now - startTime));
  }

  /* decodes a key as <entity type>:<instance id>:<alarm id>
   */
  @Override
  protected String printKey(Long key) {
    // Reverses the key layout for log messages; for example, 0x0076000000050105 prints as
    // "v:5:261".
    char typeChar = (char) ((key & 0x00FF000000000000L) >> 48);
    Integer instId = (int) ((key & 0x0000FFFFFFFF0000L) >> 16);
    Integer alarmId = (int) ((key & 0x000000000000FFFFL));
    String keyDesc = null;
    switch (typeChar) {
    case 'c':
      keyDesc = "c";
      break;
    case 'a':
      keyDesc = "a";
      break;
    case 'v':
      keyDesc = "v";
      break;
    case 'n':
      keyDesc = "n";
      break;
    default:
      break;
    }
    keyDesc += ":" + instId.toString() + ":" + alarmId.toString();
    return keyDesc;
  }

  // entity type character, later shifted into the high 16 bits of the 64 bit key
  Long makeKeyAlarmtype(Common.AlarmType alarmtype) {
    // NODE_ALARM shuts the server down, and any unlisted type falls through; both return type 0.
    long typeChar = 0x00;
    switch (alarmtype) {
    case CLUSTER_ALARM:
      typeChar = 'c';
      break;
    case AE_ALARM:
      typeChar = 'a';
      break;
    case VOLUME_ALARM:
      typeChar = 'v';
      break;
    case NODE_ALARM:
      // not handled in alarm instance table
      String msg = "invalid alarm type.";
      LOG.error("makeKeyAlarmtype: {} shutting down to debug.", msg);
      shutdown(msg);
      break;
    default:
      break;
    }

    return typeChar;
  }

  // the entity type goes into bits 48 and up,
  // the next 32 bits are for the instance id,
  // the rightmost byte is for the alarm id,
  // and the 2nd byte from the right side is unused for now.
  @Override
  Long makeEntityKey(Common.AlarmType alarmtype, String instancename) {
    long typeChar = makeKeyAlarmtype(alarmtype);
    // Returns null when getAlarmHandle finds no handle for the instance name, and callers treat
    // null as nothing to read or delete.
    Alarms handle = getAlarmHandle(alarmtype, instancename);
    if (handle == null) {
      return null;
    }
    // The sid is cut to its low 32 bits so it cannot spill into the type bits. Example:
    // VOLUME_ALARM ('v' = 0x76) with sid 5 gives 0x0076000000050000.
    long instId = handle.getAlarmSid() & 0x00000000FFFFFFFFL;
    long result = (typeChar << 48) | (instId << 16);
    if (LOG.isDebugEnabled()) {
      LOG.debug("makeEntityKey: {}:{}, {}:{}, result:{}",
          alarmtype, instancename,
          String.format("%016X", typeChar),
          String.format("%016X", instId),
          String.format("%016X", result));
    }
    return result;
  }

  // same layout as above, for a numeric instance id
  // do not forget to change the constant value if the bit layout
  // is changed.
  Long makeEntityKey(Common.AlarmType alarmtype, Integer instanceId) {
    long typeChar = makeKeyAlarmtype(alarmtype);
    // Masking keeps a negative Integer from sign-extending into bits 48 and up; Integer.MAX_VALUE
    // gives the highest instance prefix that getAlarmsOfType reads.
    long instId = instanceId & 0x00000000FFFFFFFFL;
    long result = (typeChar << 48) | (instId << 16);
    if (LOG.isDebugEnabled()) {
      LOG.debug("makeEntityKey: {}:{}, {}:{}, result:{}",
          alarmtype, instanceId,
          String.format("%016X", typeChar),
          String.format("%016X", instId),
          String.format("%016X", result));
    }
    return result;
  }

  @Override
  protected Long makeAlarmInstanceKey(String alarmname, String instancename) {
    Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(alarmname);
    Long instanceKey = makeEntityKey(alarmtype, instancename);
    if (instanceKey == null) {
      return null;
    }
    // Continuing the example, alarm id 0x105 ORed into 0x0076000000050000 gives
    // 0x0076000000050105.
    long alarmId = cldbserver.getPluggableAlarmsHandle().getNumericAlarmId(alarmname);
    // The low 16 bits hold the alarm id, so ids such as 0x105 and 0x05 map to different keys.
    alarmId &= 0x000000000000FFFFL;
    long result = instanceKey | alarmId;
    if (LOG.isDebugEnabled()) {
      LOG.debug("makeAlarmInstanceKey: {}@{}, key: {}, decoded: {}", alarmname, instancename,
          String.format("%016X", result),
          printKey(result));
    }
    return result;
  }

  @Override
  public void deleteAlarmsForEntity(String entityName, Common.AlarmType alarmType) {
    Long keyPrefix = makeEntityKey(alarmType, entityName);
    if (keyPrefix == null) {
      return;
    }
    // Clearing the low 16 bits and then setting them all bounds every alarm id of this one entity;
    // prefix 0x0076000000050000 yields the range 0x0076000000050000 to 0x007600000005FFFF.
    Long minKey = (keyPrefix & 0xFFFFFFFFFF0000L);
    Long maxKey = keyPrefix | 0x0000000000FFFFL;
    if (LOG.isDebugEnabled()) {
      LOG.debug("deleteAlarmsForEntity: keyPrefix:{}, minKey:{}, maxKey:{}",
          printKey(keyPrefix),
          printKey(minKey),
          printKey(maxKey));
    }
    deleteRange(minKey, maxKey);
  }

  @Override
  public List<CLDBProto.AlarmInstanceConfig> getAlarmsForEntity(String entityName, Common.AlarmType alarmType) {
    Long keyPrefix = makeEntityKey(alarmType, entityName);
    if (keyPrefix == null) {
      return new ArrayList<CLDBProto.AlarmInstanceConfig>(0);
    }
    // Uses the same per-entity range as deleteAlarmsForEntity; an unknown entity returns an empty
    // list without scanning.
    Long minKey = keyPrefix & 0xFFFFFFFFFF0000L;
    Long maxKey = keyPrefix | 0x0000000000FFFFL;
    if (LOG.isDebugEnabled()) {
      LOG.debug("getAlarmsForEntity: keyPrefix:{}, minKey:{}, maxKey:{}",
          printKey(keyPrefix),
          printKey(minKey),
          printKey(maxKey));
    }
    return getAlarmInstanceConfigRange(minKey, maxKey);
  }

  @Override
  public List<CLDBProto.AlarmInstanceConfig> getAlarmsOfType(
      Common.AlarmType alarmtype) {
    // Spans instance ids 0 through Integer.MAX_VALUE with every alarm id, covering all entities of
    // one type.
    Long minKeyPrefix = makeEntityKey(alarmtype, 0);
    Long maxKeyPrefix = makeEntityKey(alarmtype, Integer.MAX_VALUE);

    if ((minKeyPrefix == null) || (maxKeyPrefix == null)) {
      LOG.error("getAlarmsOfType: Error building keyPrefix. {}, {}",
          printKey(minKeyPrefix),
          printKey(maxKeyPrefix));
      return new ArrayList<CLDBProto.AlarmInstanceConfig>(0);
    }

    Long minKey = minKeyPrefix & 0xFFFFFFFFFF0000L;
    Long maxKey = maxKeyPrefix | 0x0000000000FFFFL;
    LOG.debug("getAlarmsOfType: minKey:{}, maxKey:{}",
        printKey(minKey),
        printKey(maxKey));

    return getAlarmInstanceConfigRange(minKey, maxKey);
  }

  public void deleteAlarmsForEntityId(Integer entityId,
      Common.AlarmType alarmType) {
    // Takes the numeric instance id directly, so no handle lookup is done;
    // makeEntityKey(AlarmType, Integer) returns a boxed result and never null.
    Long keyPrefix = makeEntityKey(alarmType, entityId);
    if (keyPrefix == null) {
      return;
    }
    Long minKey = keyPrefix & 0xFFFFFFFFFF0000L;
    Long maxKey = keyPrefix | 0x0000000000FFFFL;
    LOG.debug("deleteAlarmsForEntityId: keyPrefix:{}, minKey:{}, maxKey:{}",
        printKey(keyPrefix),
        printKey(minKey),
        printKey(maxKey));
    deleteRange(minKey, maxKey);
  }

  @Override
  protected void opInsert(Operation op, Long key, CLDBProto.AlarmInstanceConfig acfg) {
      op.insert(alarmInstanceTable, key, acfg, false);
  }

  @Override
  protected void opDelete(Operation op, Long key) {
    op.delete(alarmInstanceTable, key);
  }

}

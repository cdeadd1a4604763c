/*
 * Stores container-group entries in a key-value store by splitting each entry into an immutable
 * half (group id, containers info, create-in-progress flag) and a mutable half (all other fields).
 * The two halves live in two parallel sets of 16 partitioned tables, and both halves use the same
 * long key built from the volume id and group id. The singleton needs initTables and then
 * createAndOpenTable before any other call. Writes and deletes are queued on an Operation and
 * submitted with apply(). Reads fetch both halves and merge them, and range scans walk the
 * immutable partitions for one volume, while manager queries walk every row of the mutable
 * partitions.
 */
package com.galvitor.fs.cldb.ec;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContainerGroupDB {

  /**
   * Count of partitions in each half, so there are 32 tables in all: EcCgImmutableInfo0..15 and
   * EcCgMutableInfo0..15.
   */
  private final int NUM_CGTABLE_PARTITIONS = 16;
  private final Logger logger = LogManager.getLogger(ContainerGroupDB.class);

  private final Table tableStore = Table.getInstance();

  /**
   * Indexed by tableIndex(cgId); slot i here and slot i in cgMutableInfo hold the two halves of
   * the same groups under identical keys.
   */
  private KvStore<Long>[] cgImmutableInfo;
  private KvStore<Long>[] cgMutableInfo;

  private KvStoreClient kvClnt;
  private Security.CredentialsMsg cldbCredentials;

  /**
   * Picks the partition for a group, for example cgId 35 gives 35 % 16 = 3; a negative cgId would
   * give a negative index, so ids must be non-negative.
   */
  private int tableIndex(int cgId) {  return cgId % NUM_CGTABLE_PARTITIONS; }

  public int insertContainerGroup(Integer volumeId, CLDBProto.CgTableEntry containerGroup) {
    return insertContainerGroup(volumeId, containerGroup, true/*mutablePartOnly*/);
  }

  /**
   * With mutablePartOnly false, both halves are queued on one Operation and submitted by a single
   * apply(); with true, only the mutable half is written.
   */
  public int insertContainerGroup(Integer volumeId, CLDBProto.CgTableEntry containerGroup,
                                   boolean mutablePartOnly) {

    Operation op = new Operation(kvClnt, cldbCredentials);

    final int cgId = containerGroup.getContainerGroupId();

    if (!mutablePartOnly) {
      op.insert(cgImmutableInfo[tableIndex(cgId)],
                Util.makeLongFromInts(volumeId, cgId),
                getImmutablePart(containerGroup), false);
    }
    // The cast holds because getMutablePart always builds a CgTableEntry.
    final CLDBProto.CgTableEntry mutablePart =
        (CLDBProto.CgTableEntry)getMutablePart(containerGroup);

    op.insert(cgMutableInfo[tableIndex(cgId)], Util.makeLongFromInts(volumeId, cgId), mutablePart, false);

    // Any nonzero store status is logged and reported to the caller as 1002; 0 means every queued
    // insert was applied.
    int retval = op.apply();
    if (retval != 0) {
      logger.info("Unable to insert CG entry in kvStore...cgId: {} volumeId: {} status {}",
          containerGroup.getContainerGroupId(), volumeId, retval);
      return 1002;
    }
    logger.debug("Inserted CG {} for volume {}", containerGroup.getContainerGroupId(), volumeId);
    return 0;
  }

  /**
   * Writes only the immutable half, under the same key and partition that the mutable half uses.
   */
  public int insertImmutablePart(Integer volumeId, CLDBProto.CgTableEntry containerGroup) {

    Operation op = new Operation(kvClnt, cldbCredentials);
    final int cgId = containerGroup.getContainerGroupId();
    op.insert(cgImmutableInfo[tableIndex(cgId)],
              Util.makeLongFromInts(volumeId, cgId),
              getImmutablePart(containerGroup), false);

    int retval = op.apply();
    if (retval != 0) {
      logger.info("Unable to insert immutable part of CG entry in kvStore...cgId: {} volumeId: {}" +
                     " status {}", containerGroup.getContainerGroupId(), volumeId, retval);
      return 1002;
    }
    logger.debug("Inserted immutable part of CG {} for volume {}",
                 containerGroup.getContainerGroupId(), volumeId);
    return 0;
  }

  /**
   * Copies just the three fields that getMutablePart clears, so the two halves never share a
   * field.
   */
  private MessageLite getImmutablePart(CLDBProto.CgTableEntry cgTableEntry) {
    return CLDBProto.CgTableEntry.newBuilder()
        .setContainerGroupId(cgTableEntry.getContainerGroupId())
        .addAllContainersInfo(cgTableEntry.getContainersInfoList())
        .setCreateInProgress(cgTableEntry.getCreateInProgress())
        .build();
  }

  private MessageLite getMutablePart(CLDBProto.CgTableEntry cgTableEntry) {
    // Starts from a full copy and clears the immutable fields, so merging the halves back in
    // lookupContainerGroup rebuilds the whole entry.
    return CLDBProto.CgTableEntry.newBuilder(cgTableEntry)
        .clearContainerGroupId()
        .clearContainersInfo()
        .clearCreateInProgress()
        .build();
  }

  private ContainerGroupDB() {
  }

  /**
   * Created eagerly at class load, so getInstance never returns null.
   */
  private static ContainerGroupDB s_instance = new ContainerGroupDB();

  public static ContainerGroupDB getInstance() {
    return s_instance;
  }

  /**
   * Must run before any other method, since every table access goes through these arrays and the
   * stored client and credentials. Calling it again replaces all 32 KvStore handles.
   */
  @SuppressWarnings("unchecked")
  public void initTables(KvStoreClient kvClnt, Security.CredentialsMsg cldbCredentials) {
    this.kvClnt = kvClnt;
    this.cldbCredentials = cldbCredentials;
    cgImmutableInfo = new KvStore[NUM_CGTABLE_PARTITIONS];

    for (int i = 0; i < NUM_CGTABLE_PARTITIONS; i++) {
      cgImmutableInfo[i] = new KvStore<Long>(kvClnt, cldbCredentials);
    } 

    cgMutableInfo = new KvStore[NUM_CGTABLE_PARTITIONS];

    for (int i = 0; i < NUM_CGTABLE_PARTITIONS; i++) {
      cgMutableInfo[i] = new KvStore<Long>(kvClnt, cldbCredentials);
    }
  }

  /**
   * Needs initTables first, so the KvStore objects passed here already exist. Each partition opens
   * its immutable table and its mutable table with long keys.
   */
  public void createAndOpenTable(boolean create, int numstripetables) throws Exception {
    for (int i = 0; i < NUM_CGTABLE_PARTITIONS; i++) {
      tableStore.createAndOpenTableBasedOnRole(
          "EcCgImmutableInfo" + i, cgImmutableInfo[i], Common.FSKeyType.LongKey.getNumber(), create);
      tableStore.createAndOpenTableBasedOnRole(
          "EcCgMutableInfo" + i, cgMutableInfo[i], Common.FSKeyType.LongKey.getNumber(), create);
    }
  }

  /**
   * Returns null unless both halves exist. mergeFrom lays the mutable fields over the immutable
   * copy.
   */
  public CLDBProto.CgTableEntry lookupContainerGroup(Integer volumeId, Integer cgId) {
    CLDBProto.CgTableEntry immutableInfo =
        lookupContainerGroup(cgImmutableInfo[tableIndex(cgId)], volumeId, cgId);
    if (immutableInfo == null) {
      return null;
    }
    CLDBProto.CgTableEntry mutableInfo =
        lookupContainerGroup(cgMutableInfo[tableIndex(cgId)], volumeId, cgId);
    if (mutableInfo == null) {
      return null;
    }
    return CLDBProto.CgTableEntry.newBuilder(immutableInfo).mergeFrom(mutableInfo).build();
  }

  /**
   * An unparsable value is logged with the table name and treated the same as a missing row.
   */
  private CLDBProto.CgTableEntry lookupContainerGroup(KvStore<Long> cgTable,
                                                      Integer volumeId,
                                                      Integer cgId) {
    byte[] data = cgTable.lookup(Util.makeLongFromInts(volumeId, cgId));
    if (data == null) {
      return null;
    }
    try {
      return CLDBProto.CgTableEntry.parseFrom(data);
    } catch (InvalidProtocolBufferException e) {
      logger.error("Unable to parse the entry in table {}", cgTable.getTableName(), e);
      return null;
    }
  }

  /**
   * Each partition is scanned over the volume's key range from Util.getMin to Util.getMax. Ids
   * come back grouped by partition, not sorted across partitions.
   */
  public List<Integer> getContainerGroupsIds(int volumeId) {
    List<Integer> cgIds = new ArrayList<Integer>();

    for (int i = 0; i < NUM_CGTABLE_PARTITIONS; i++) {
      Scanner scanner =
          cgImmutableInfo[i].getScanner(Util.getMin(volumeId), Util.getMax(volumeId), true);
      if (scanner == null) {
        continue;
      }
      Fileserver.KvMsg msg = scanner.next();
      while (msg != null) {
        // The lower int of the key is the group id, matching how makeLongFromInts(volumeId, cgId)
        // built the key.
        cgIds.add(Util.getLowerIntFromLong(msg.getKey().getLongKey()));
        msg = scanner.next();
      }
    }
    return cgIds;
  }

  public List<CLDBProto.CgTableEntry> getContainerGroups(int volumeId) {
    // Integer.MAX_VALUE as the count means no practical limit, so every group of the volume with
    // both halves present is returned.
    return getContainerGroups(volumeId, 0, Integer.MAX_VALUE);
  }

  List<CLDBProto.CgTableEntry> getContainerGroups(int volumeId,
                                                  int startCgId,
                                                  int maxCount) {

    List<CLDBProto.CgTableEntry> cgEntries = new ArrayList<CLDBProto.CgTableEntry>();

    int numRemaining = maxCount;
    // The loop stops as soon as the helper reports no remaining count, so later partitions are not
    // scanned.
    for (int i = 0; i < NUM_CGTABLE_PARTITIONS && numRemaining > 0; i++) {

      numRemaining = getContainerGroups(i, volumeId, startCgId, numRemaining, cgEntries);
    }
    return cgEntries;
  }

  /**
   * Returns container groups belonging to the current cycle.
   * Container group ids with id%2 == replCycle are considered for current cycle.
   */
  List<CLDBProto.CgTableEntry> getContainerGroups(int volumeId,
                                                  int startCgId,
                                                  int maxCount,
                                                  int replCycle) {

    List<CLDBProto.CgTableEntry> cgEntries = new ArrayList<CLDBProto.CgTableEntry>();

    int numRemaining = maxCount;
    for (int i = 0; i < NUM_CGTABLE_PARTITIONS && numRemaining > 0; i++) {

      // Because 16 is even, a partition's parity equals the parity of every cgId stored in it. For
      // example, cg 35 goes to partition 3, so it is returned only when replCycle is 1.
      if (i%2 == replCycle) {
        numRemaining = getContainerGroups(i, volumeId, startCgId, numRemaining, cgEntries);
      }
    }
    return cgEntries;
  }

  /**
   * Returns the remaining count
   */
  private int getContainerGroups(int tableIndex,
                                 int volumeId,
                                 int startCgId,
                                 int count,
                                 List<CLDBProto.CgTableEntry> cgEntries) {

    // Each partition scan starts at the key for startCgId. The start therefore applies inside
    // every partition, not once across the whole result.
    Scanner scanner =
        cgImmutableInfo[tableIndex].getScanner(Util.makeLongFromInts(volumeId, startCgId),
                                               Util.getMax(volumeId), false);
    if (scanner == null) {
      return count;
    }
    Fileserver.KvMsg msg = scanner.next();
    while (msg != null && count > 0) {

      // Rows whose value fails to parse are skipped and do not use up the count.
      CLDBProto.CgTableEntry immutableInfo = kvMsgToCgTableEntry(msg);
      if (immutableInfo != null) {
        int cgId = immutableInfo.getContainerGroupId();

        CLDBProto.CgTableEntry mutableInfo =
            lookupContainerGroup(cgMutableInfo[tableIndex(cgId)],
                                 volumeId, cgId);
        // A group whose mutable half is missing is left out and not counted, so count drops only
        // for entries that are actually added.
        if (mutableInfo != null) {
          CLDBProto.CgTableEntry cgEntry = CLDBProto.CgTableEntry.newBuilder(immutableInfo)
                                           .mergeFrom(mutableInfo).build();
          cgEntries.add(cgEntry);
          count--;
        }
      }

      msg = scanner.next();
    }

    // Returns what is left of the requested count, so the caller can pass it to the next
    // partition.
    return count;
  }

  private CLDBProto.CgTableEntry kvMsgToCgTableEntry(Fileserver.KvMsg msg) {

    try {
      return CLDBProto.CgTableEntry.parseFrom(msg.getValue());
    } catch (InvalidProtocolBufferException e) {
      logger.warn("unable to parse cgtable entry", e);
    }
    return null;
  }

  /**
   * Walks every row of every mutable partition, so groups from all volumes are considered.
   */
  public VolumeToCgMap getContainerGroups(Long managerId, boolean skipSealedCg) {

    final VolumeToCgMap volumeToCgMap = new VolumeToCgMap(managerId);

    for (int i = 0; i < NUM_CGTABLE_PARTITIONS; i++) {
      getContainerGroups(cgMutableInfo[i], managerId, skipSealedCg, volumeToCgMap);
    }
    return volumeToCgMap;
  }

  private void getContainerGroups(KvStore<Long> cgTable,
                                     Long managerId,
                                     boolean skipSealedCg,
                                     VolumeToCgMap volumeToCgMap) {
    Scanner scanner = cgTable.getScanner(false);
    if (scanner == null) {
      return;
    }
    Fileserver.KvMsg msg = scanner.next();
    while (msg != null) {

      try {
        CLDBProto.CgTableEntry mutableInfo = CLDBProto.CgTableEntry.parseFrom(msg.getValue());
        // Sealed groups are dropped before the manager check when skipSealedCg is set.
        if (skipSealedCg && mutableInfo.getIsSealed()) {
          msg = scanner.next();
          continue;
        }
        Common.Server manager = mutableInfo.hasManager() ? mutableInfo.getManager() : null;

        // Groups with no manager, or with a different manager server id, are skipped.
        if (manager == null || manager.getServerId() != managerId) {
          msg = scanner.next();
          continue;
        }
        // The key is split back into its higher and lower ints, the same pair makeLongFromInts
        // combined when the row was written.
        volumeToCgMap.add(Util.getHigherIntFromLong(msg.getKey().getLongKey()),
                          Util.getLowerIntFromLong(msg.getKey().getLongKey()));
      } catch (InvalidProtocolBufferException e) {
        logger.warn("unable to parse CgTableEntry", e);
      }

      msg = scanner.next();
    }
  }

  public Map<Long, VolumeToCgMap> getContainerGroupsByManager() {
    
    // Map from manager server id to the groups that manager holds, built across all partitions.
    Map<Long, VolumeToCgMap> startupList = new HashMap<Long /*managerId*/,
                                                                    VolumeToCgMap>();

    for (int i = 0; i < NUM_CGTABLE_PARTITIONS; i++) {
      getContainerGroupsByManager(cgMutableInfo[i], startupList);
    }
    return startupList;
  }

  private void getContainerGroupsByManager(KvStore<Long> cgTable,
                                     Map<Long, VolumeToCgMap> startupList) {
    Scanner scanner = cgTable.getScanner(false);
    if (scanner == null) {
      return;
    }
    Fileserver.KvMsg msg = scanner.next();
    while (msg != null) {

      try {
        CLDBProto.CgTableEntry mutableInfo = CLDBProto.CgTableEntry.parseFrom(msg.getValue());

        // Sealed groups and groups without a manager never appear in the result.
        if (!mutableInfo.hasManager() ||
            mutableInfo.getManager() == null ||
            mutableInfo.getIsSealed()) {

          msg = scanner.next();
          continue;
        }

        Long managerId = mutableInfo.getManager().getServerId();
        VolumeToCgMap volumeToCgMap = startupList.get(managerId);
        // The first group seen for a manager creates that manager's VolumeToCgMap.
        if (volumeToCgMap == null) {
          volumeToCgMap = new VolumeToCgMap(managerId);
          startupList.put(managerId, volumeToCgMap);
        }
        volumeToCgMap.add(Util.getHigherIntFromLong(msg.getKey().getLongKey()),
                          Util.getLowerIntFromLong(msg.getKey().getLongKey()));
      } catch (InvalidProtocolBufferException e) {
        logger.warn("unable to parse CgTableEntry", e);
      }

      msg = scanner.next();
    }
  }

  /**
   * Deletes both halves with one apply(). A nonzero status is logged and returned as 1002.
   */
  public int deleteContainerGroup(int volumeId, int cgId) {

    Operation op = new Operation(kvClnt, cldbCredentials);
    op.delete(cgImmutableInfo[tableIndex(cgId)], Util.makeLongFromInts(volumeId, cgId));
    op.delete(cgMutableInfo[tableIndex(cgId)], Util.makeLongFromInts(volumeId, cgId));
    int retval = op.apply();
    if (retval != 0) {
      logger.info("kvstore delete failed with status {} for cgId: {} volumeId: {}",
                  retval, cgId, volumeId);
      return 1002;
    }
    logger.debug("Deleted CG entry from KvStore...cgId: {} volumeId: {}", cgId, volumeId);
    return 0;
  }
}

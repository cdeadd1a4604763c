package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInMemoryMetaData;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FSMasterForContainer;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common.ContainerReplType;
import com.galvitor.fs.proto.Common.GuidMsg;
import com.galvitor.fs.proto.Common.Server;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MutableContainerInfo {

  private static final int InfoLevel = 1;

  /**
   * Logger for this class
   */
  public static final Logger LOG = LogManager.getLogger(MutableContainerInfo.class);

  private int containerId;
  private com.galvitor.fs.proto.Common.ContainerReplType type;
  private boolean isNameSpaceContainer;

  private ArrayList<MutableServer> servers;
  private ArrayList<MutableServer> inactiveServers;
  private ArrayList<MutableServer> unUsedServers;
  // We use containerUtils method to fill the following commands
  // which are issued from this class
  private Map<String, FileServerCommand> workUnits;
  private int latestEpoch;

  // Erasure Coding
  private int ecCgId;
  private ContainerInfo cInfo;
  /* Copy of container info */
  private ContainerInfo oldCInfo;

  private MutableServer master;
  private int numReplicas;
  private long chainSeqNumber;
  private boolean fixedByFsck;
  private boolean hasForcedMaster;
  private int mirrorContainerId;
  private int creatorContainerId;
  private com.galvitor.fs.proto.Common.GuidMsg creatorVolumeUuid;

  private boolean skipOnDiskUpdate;
  private boolean roleAssignedInMemoryOnly;

  //
  //  The fields below are used for logging the modified container info
  //
  private int logLevel;
  private String logMsg;
  //
  //  The field below is the last ContainerInfo produced by build()
  //
  private ContainerInfo modifiedContainerInfo;

  // Storage Pool Id
  private String fullSpId;

  private static final ActiveContainersMap containersMap = ActiveContainersMap.getInstance();
  private static final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private static final Table tableStore = Table.getInstance();
  private static final Topology topology = Topology.getInstance();
  private static final StoragePoolManager spManager = StoragePoolManager.getInstance();
  private static final ContainerCommandsQueue cntrCmdsQueue = ContainerCmdsQueue.getInstance();

  public MutableContainerInfo (ContainerInfo cInfo) {
    InitMutableContainerInfo(cInfo, cInfo);
  }

  /**
   * The one-argument constructor uses cInfo as oldCInfo too, so the flags in
   * initRoleAssignTxnFlags come from the same record.
   */
  public MutableContainerInfo (ContainerInfo cInfo, ContainerInfo oldCInfo) {
    InitMutableContainerInfo(cInfo, oldCInfo);
  }

  private void InitMutableContainerInfo (ContainerInfo cInfo, ContainerInfo oldCInfo) {

    this.containerId = cInfo.getContainerId();
    this.latestEpoch = cInfo.getLatestEpoch();
    this.fixedByFsck = cInfo.getFixedByFsck();
    this.hasForcedMaster = cInfo.getHasForcedMaster();
    // Holds one command per storage pool id, and a later put for the same spid replaces the
    // earlier one. Hashtable rejects null keys and values.
    this.workUnits = new Hashtable<String, com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand>();
    this.type = cInfo.getType();
    this.isNameSpaceContainer = cInfo.getNameContainer();
    this.cInfo = cInfo;
    this.oldCInfo = oldCInfo;
    this.chainSeqNumber =  cInfo.getChainSeqNumber();
    this.skipOnDiskUpdate = false;
    this.roleAssignedInMemoryOnly = false;
    this.mirrorContainerId = cInfo.getMirrorContainer();
    this.creatorContainerId = cInfo.getCreatorContainerId();
    if (cInfo.hasCreatorVolumeUuid()) {
      this.creatorVolumeUuid = cInfo.getCreatorVolumeUuid();
    } else {
      this.creatorVolumeUuid = null;
    }

    this.servers = new ArrayList<MutableServer>();
    this.inactiveServers = new ArrayList<MutableServer>();
    this.unUsedServers = new ArrayList<MutableServer>();

    if (cInfo.hasMServer()) {
      this.master = new MutableServer(cInfo.getMServer(), this.containerId);
    } else {
      this.master = null;
    }
    for (Server server : cInfo.getAServersList()) {
      this.servers.add(new MutableServer(server, this.containerId));
      // Counts servers in all three lists, so a server listed twice is counted twice. The
      // duplicate check below catches that only when it is enabled.
      this.numReplicas++;
    }
    for (Server server : cInfo.getIServersList()) {
      this.inactiveServers.add(new MutableServer(server, this.containerId));
      this.numReplicas++;
    }
    for (Server server : cInfo.getUServersList()) {
      this.unUsedServers.add(new MutableServer(server, this.containerId));
      this.numReplicas++;
    }

    logLevel = InfoLevel;
    logMsg = null;
    modifiedContainerInfo = null;
    fullSpId = null;

    if (conf.isReplicasInvariantCheckEnabled()) {
      checkForDuplicates(servers, inactiveServers, "Active, InActive");
      checkForDuplicates(servers, unUsedServers, "Active, Ununsed");
      checkForDuplicates(inactiveServers, unUsedServers, "InActive, Ununsed");
    }
    // TODO : The following might happen on the client side/rpc
    // TODO: return servers in order of epochs ??
    // Set EC Group Id for EC containers
    if (cInfo.hasEcCgId()) {
      this.ecCgId = cInfo.getEcCgId();
    }
  }

  public ContainerReplType getReplType() {
    // TODO we need to get starRole from in memory data
    return type;
  }

  /**
   * Matches servers by file server id across two lists. It throws AssertionError, an Error, so
   * handlers that catch Exception do not catch it.
   */
  private void checkForDuplicates(ArrayList<MutableServer> list1, ArrayList<MutableServer> list2,
      String listNames) {
    if (list1 == null || list1.size() == 0) {
      return;
    }
    if (list2 == null || list2.size() == 0) {
      return;
    }

    for (MutableServer replica1 : list1) {
      for (MutableServer replica2 : list2) {
        if (replica1.getFileServerId() == replica2.getFileServerId()) {
          String msg = " cid: " + replica1.getContainerId()
              + "fsId: "
              + replica1.getFileServerId()
              + "IP address: "
              + Util.printOneIpAddress(replica1.getIPAddresses());
          throw new AssertionError("[Duplicate replica detected] Lists: " + listNames + msg);
        }
      }
    }

  }

  public void setLogMsg(String msg) {
    this.logMsg = msg;
  }

  void setLogLevel(int level) {
    this.logLevel = level;
  }

  void setMirrorContainer(int mirrorContainer) {
    this.mirrorContainerId = mirrorContainer;
  }

  void setCreatorContainerId(int creatorContainerId) {
    this.creatorContainerId = creatorContainerId;
  }

  void setCreatorVolumeUuid(GuidMsg creatorVolumeUuid) {
    this.creatorVolumeUuid = creatorVolumeUuid;
  }

  int getNumReplicas() {
    return numReplicas;
  }

  int getVolumeId() {
    return this.cInfo.getVolumeId();
  }

  ContainerInfo getContainerInfo() {
    return this.cInfo;
  }

  /**
   * Rule for a cascaded chain: every replica after a resyncing one must also be resyncing. A break
   * in this rule is fatal and shuts the CLDB down. STAR containers have no chain, so they are
   * exempt.
   */
  void checkCascadedChainSanity(int resyncingReplica, int toIndex) {

    if (this.type == ContainerReplType.STAR) {
      return;
    }

    if (resyncingReplica == toIndex) {
      return;
    }

    for (int j = resyncingReplica + 1; j <= toIndex; j++) {
      MutableServer server = this.servers.get(j);
      if (!server.getResync()) {
        LOG.error("In cascaded container {} found a replica at index {} "
                + "with resync flag not set, but an upstream node at {} "
                + "has resync flag set",
            this.containerId, j, resyncingReplica);
        CLDBServerHolder.getInstance().getCLDB().shutdown(
            "In a cascaded chain, all replicas after a replica that is in "
                + "resync MUST be in resync", new Exception());
      }
    }
  }

  // Search through all the active servers and return the index of the potential master
  // where index >= startIndex
  int getIndexOfPotentialMaster (int startIndex) {
    int index = -1;

    for (MutableServer s : servers) {
      index++;
      // FIXME: Resync flag should probably also be checked here
      if (index < startIndex) {
        continue;
      }

      if (isServerHeartbeating(s) && s.getEpoch() == getLatestEpoch()) {
        return index;
      }
    }
    return -1;
  }

  boolean isServerHeartbeating(MutableServer s) {
    return spManager.isStoragePoolHeartbeating(s.getSpid());
  }

  /**
   * Sets the file server id on every copy stored on spid. It returns early once the master or an
   * active copy matches, so in that case inactive and unused copies are left alone. Only the first
   * matching active copy is handled.
   */
  boolean updateFsidForSp(String spid, long fsId) {
    boolean changed = false;
    boolean updateEpoch = false;

    if (master != null) {
      MutableServer s = master;
      if (s.getSpid().equals(spid)) {
        s.setFsid(fsId);
        changed = true;
      }
    }
    int count = servers.size();
    for (int i = 0; i < count; i++) {
      MutableServer s = servers.get(i);
      if (!s.getSpid().equals(spid)) {
        continue;
      }
      s.setFsid(fsId);
      changed = true;
      // An active copy that is not at the head is moved to inactive. The epoch of the rest of the
      // chain is then raised so that the moved copy falls behind it.
      if (i != 0) {
        updateEpoch = true;
        MutableServer toMove = servers.remove(i);
        toMove.setState(Server.ReplicaState.INVALID);
        addToInactiveList(toMove, 0);
      }
      break;
    }

    if (updateEpoch) {
      updateEpochAll(servers.size() - 1, false);
    }

    if (changed) {
      return changed;
    }

    for (MutableServer s : inactiveServers) {
      if (!s.getSpid().equals(spid)) {
        continue;
      }
      s.setFsid(fsId);
      changed = true;
    }

    if (changed) {
      return changed;
    }

    for (MutableServer s : unUsedServers) {
      if (!s.getSpid().equals(spid)) {
        continue;
      }
      s.setFsid(fsId);
      changed = true;
    }
    return changed;
  }

  int getLatestEpoch() {
    return latestEpoch;
  }

  int getContainerId() {
    return containerId;
  }

  long getChainSeqNumber() {
    return chainSeqNumber;
  }

  ContainerReplType getType() {
    return type;
  }

  public void setType(ContainerReplType replType) {
    this.type = replType;
  }

  boolean isNameSpaceContainer() {
    return isNameSpaceContainer;
  }

  void setFixedByFsck(boolean fixedByFsck) {
    this.fixedByFsck = fixedByFsck;
  }

  boolean getFixedByFsck() {
    return fixedByFsck;
  }

  void setHasForcedMaster(boolean val) {
    this.hasForcedMaster = val;
  }

  boolean listNeedsPruning(List<MutableServer> list) {
    return list.size() > conf.MAX_VOLUME_REPLICATION_FACTOR;
  }

  boolean inActiveListNeedsPruning() {
    return listNeedsPruning(inactiveServers);
  }

  boolean unusedListNeedsPruning() {
    return listNeedsPruning(unUsedServers);
  }

  /**
   * Applies only to containers that are not kv-store containers, with desired replication 1 and
   * exactly one active server, no inactive or unused servers, and a VALID master. The disk write
   * is skipped only if the stored record is not already marked as assigned in memory only.
   */
  void initRoleAssignTxnFlags(int desiredRepl) {
    if (ActiveContainersMap.isKvStoreContainer(getContainerId())) {
      return;
    }
    // only single-replica containers qualify for this optimization.
    if (desiredRepl != 1) {
      return;
    }
    // there should be only one server in aservers list
    if (oldCInfo.getAServersCount() != 1) {
      return;
    }
    // there should be no server in iservers and uservers list
    if (oldCInfo.getIServersCount() != 0 || oldCInfo.getUServersCount() != 0) {
      return;
    }
    if (!oldCInfo.hasMServer()) {
      return;
    }
    if (oldCInfo.getMServer().getState() == Server.ReplicaState.VALID) {
      if (!oldCInfo.hasContainerInMemoryMetaData() || !oldCInfo.getContainerInMemoryMetaData()
          .getRoleAssignedInMemoryOnly()) {
        LOG.debug("Container ID: {} Skipping disk update for Role assignment ", containerId);
        skipOnDiskUpdate = true;
        roleAssignedInMemoryOnly = true;
      }
    }
  }

  /**
   * After a role assignment kept only in memory, the response also skips the disk write and clears
   * the in-memory-only mark.
   */
  void initRoleResponseTxnFlags() {
    if (ActiveContainersMap.isKvStoreContainer(getContainerId())) {
      return;
    }

    if (oldCInfo.hasContainerInMemoryMetaData() && oldCInfo.getContainerInMemoryMetaData()
        .getRoleAssignedInMemoryOnly()) {
      skipOnDiskUpdate = true;
      roleAssignedInMemoryOnly = false;
      LOG.debug("Container ID: {} Skipping disk update for response assignment ", containerId);
    }
  }

  private void populateInMemoryMetaData(ContainerInfo.Builder cB) {
    ContainerInMemoryMetaData.Builder inMeomoryMD = ContainerInMemoryMetaData.newBuilder()
        .setSkipOnDiskUpdate(skipOnDiskUpdate)
        .setRoleAssignedInMemoryOnly(roleAssignedInMemoryOnly);
    cB.setContainerInMemoryMetaData(inMeomoryMD.build());
  }

  /**
   * Build a ContainerInfo protobuf buffer using MutableServer structures
   * @param keepIps whether server IPs are kept in the built servers
   * @return ContainerInfo
   */
  public ContainerInfo build(boolean keepIps) {
    // Starts from cInfo, so any field not set below keeps its stored value. The three server lists
    // are cleared and rebuilt from the mutable lists.
    ContainerInfo.Builder cB =
        ContainerInfo.newBuilder(cInfo).setLatestEpoch(latestEpoch).setFixedByFsck(fixedByFsck)
            .setHasForcedMaster(hasForcedMaster).clearAServers().clearIServers().clearUServers();

    // -1 means there is no mirror container, so the stored value is kept.
    if (mirrorContainerId != -1) {
      cB.setMirrorContainer(mirrorContainerId);
    }
    cB.setCreatorContainerId(creatorContainerId);

    if (creatorVolumeUuid != null) {
      cB.setCreatorVolumeUuid(creatorVolumeUuid);
    }
    for (MutableServer server : servers) {
      cB.addAServers(server.build(keepIps, true));
    }
    for (MutableServer server : inactiveServers) {
      cB.addIServers(server.build(keepIps, false));
    }
    for (MutableServer server : unUsedServers) {
      cB.addUServers(server.build(keepIps, false));
    }
    if (master != null) {
      cB.clearMServer().setMServer(master.build(keepIps, true));
    } else {
      cB.clearMServer();
    }
    cB.setLatestEpoch(latestEpoch);
    cB.setType(type);
    cB.setChainSeqNumber(chainSeqNumber);
    populateInMemoryMetaData(cB);
    // Kept for logModifiedContainerInfo, which logs nothing until build() has run.
    modifiedContainerInfo = cB.build();
    Containers.updateGutsForContainerInfo(oldCInfo, modifiedContainerInfo);
    return modifiedContainerInfo;
  }

  /**
   * Drops any commands already queued globally for this container on spid. The delete then
   * replaces any command this instance queued for the same spid.
   */
  void addContainerDeleteCommand(String spid) {
    // Remove other work units
    cntrCmdsQueue.removeFileServerWorkUnits(spid, getContainerId());
    this.workUnits.put(spid, ContainerUtils
        .makeFileServerCommandContainerDelete(this.getContainerId(), spid,
            true));
  }

  /**
   * Get Work Units
   * @return Work Units
   */
  Map<String, FileServerCommand> getWorkUnits() {
    return this.workUnits;
  }

  public int getEcCgId() {
    return ecCgId;
  }

  public MutableServer getMaster() {
    return master;
  }

  /**
   * Get all active servers
   * @return servers
   */
  public ArrayList<MutableServer> getServers() {
    return servers;
  }

  /**
   * Get active server at index
   * @return server
   */
  public MutableServer getServerAt(int index) {
    return (index >= 0 && index < servers.size()) ? servers.get(index) : null;
  }

  /**
   * Get all the active replicas
   */
  public ArrayList<MutableServer> getActiveReplicas() {
    return servers;
  }

  public int getActiveServerCount() {
    return servers.size();
  }

  /**
   * Get the index of the first occurrence of the StoragePool that matches the spid If no match
   * return -1
   * @param spid
   * @return index in servers
   */
  int getIndexInServers(String spid) {
    int index = -1;
    for (MutableServer s : servers) {
      index++;
      if (s.getSpid().equalsIgnoreCase(spid)) {
        return index;
      }
    }
    return -1;
  }

  int getIndexInServers(long fsid) {
    int index = -1;
    for (MutableServer s : servers) {
      index++;
      if (s.getServerId() == fsid) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Also sets the file server id on the match, and on the master when the match is at the head.
   * spid is compared ignoring case.
   */
  public int getIndexInServers(String spid, long fsid) {
    int index = -1;
    for (MutableServer s : servers) {
      index++;
      if (s.getSpid().equalsIgnoreCase(spid)) {
        if (index == 0) {
          MutableServer master = this.getMaster();
          if (master != null) {
            master.setFileServerId(fsid);
          }
        }
        s.setFileServerId(fsid);
        return index;
      }
    }
    return -1;
  }

  ArrayList<MutableServer> getInactiveServers() {
    return inactiveServers;
  }

  MutableServer getInactiveServerAt(int index) {
    return (index >= 0 && index < inactiveServers.size()) ? inactiveServers.get(index) : null;
  }

  private int getIndexInInactiveServers(String spid) {
    int index = -1;
    for (MutableServer s : inactiveServers) {
      index++;
      if (s.getSpid().equalsIgnoreCase(spid)) {
        return index;
      }
    }
    return -1;
  }

  public int getIndexInInactiveServers(String spid, long fsid) {
    int index = -1;
    for (MutableServer s : inactiveServers) {
      index++;
      if (s.getSpid().equalsIgnoreCase(spid)) {
        s.setFileServerId(fsid);
        return index;
      }
    }
    return -1;
  }

  ArrayList<MutableServer> getUnUsedServers() {
    return unUsedServers;
  }

  MutableServer getUnUsedServerAt(int index) {
    return (index >= 0 && index < unUsedServers.size()) ? unUsedServers.get(index) : null;
  }

  int getIndexInUnUsedServers(String spid) {
    int index = -1;
    for (MutableServer s : unUsedServers) {
      index++;
      if (s.getSpid().equalsIgnoreCase(spid)) {
        return index;
      }
    }
    return -1;
  }

  public int getIndexInUnUsedServers(long fsid) {
    int index = -1;
    for (MutableServer s : unUsedServers) {
      index++;
      if (s.getServerId() == fsid) {
        return index;
      }
    }
    return -1;
  }

  public int getIndexInUnUsedServers(String spid, long fsid) {
    int index = -1;
    for (MutableServer s : unUsedServers) {
      index++;
      if (s.getSpid().equalsIgnoreCase(spid)) {
        s.setFileServerId(fsid);
        return index;
      }
    }
    return -1;
  }

  /**
   * Active servers are preferred, then inactive, then unused, and the first one at latestEpoch in
   * that order is returned.
   */
  MutableServer getServerAtHighestEpoch(boolean ignoreFixedByFsck) {

    for (MutableServer s : servers) {
      if (s.getEpoch() != getLatestEpoch()) {
        continue;
      }
      if (ignoreFixedByFsck && s.getFixedByFsck()) {
        continue;
      }
      return s;
    }

    for (MutableServer s : inactiveServers) {
      if (s.getEpoch() != getLatestEpoch()) {
        continue;
      }
      if (ignoreFixedByFsck && s.getFixedByFsck()) {
        continue;
      }
      return s;
    }

    for (MutableServer s : unUsedServers) {
      if (s.getEpoch() != getLatestEpoch()) {
        continue;
      }
      if (ignoreFixedByFsck && s.getFixedByFsck()) {
        continue;
      }
      return s;
    }

    return null;
  }

  /**
   * The first server with the highest epoch wins, checking active, then inactive, then unused.
   * Servers at epoch 0 or lower are never chosen, so null is returned when all are at 0.
   */
  MutableServer getServerAtMaxEpoch(boolean ignoreUnused) {
    MutableServer retServer = null;
    int maxEpoch = 0;
    for (MutableServer s : servers) {
      if (s.getEpoch() > maxEpoch) {
        maxEpoch = s.getEpoch();
        retServer = s;
      }
    }

    for (MutableServer s : inactiveServers) {
      if (s.getEpoch() > maxEpoch) {
        maxEpoch = s.getEpoch();
        retServer = s;
      }
    }

    if (!ignoreUnused) {
      for (MutableServer s : unUsedServers) {
        if (s.getEpoch() > maxEpoch) {
          maxEpoch = s.getEpoch();
          retServer = s;
        }
      }
    }
    return retServer;
  }

  /**
   * In STAR mode only the master (index 0) has downstream replicas, and those are all the others.
   * In cascade mode the downstream replica is just the next one in the list.
   */
  List<MutableServer> getDownstreamReplicas(int activeIndex) {

    List<MutableServer> result = new ArrayList<MutableServer>();

    if (getType() == ContainerReplType.STAR) {
      if (activeIndex == 0) {
        for (int j = 1; j < servers.size(); j++) {
          result.add(servers.get(j));
        }
      }
    } else {
      int nextIndex = activeIndex + 1;

      if (nextIndex < servers.size()) {
        result.add(servers.get(nextIndex));
      }
    }
    return result;
  }

  /**
   * Returns the index of the first server with the lowest epoch, or -1 for an empty list.
   */
  static int getServerAtLeastEpoch(List<MutableServer> list) {
    if (list.isEmpty()) {
      return -1;
    }
    int result = 0;
    int minEpoch = list.get(result).getEpoch();
    for (int i = 1; i < list.size(); i++) {
      if (list.get(i).getEpoch() < minEpoch) {
        result = i;
        minEpoch = list.get(result).getEpoch();
      }
    }

    return result;
  }

  public int getNumValidActiveServersAtHighestEpoch() {
    int count = 0;
    for (MutableServer s : servers) {
      if (s.getState() == Server.ReplicaState.VALID) {
        if (s.getEpoch() == getLatestEpoch()) {
          count++;
        }
      }
    }
    return count;
  }

  int getNumCopiesAtHighestEpoch(boolean ignoreFixedByFsck, boolean ignoreUnused,
                                 boolean checkForHB) {
    int result = getNumCopiesAtHighestEpoch(servers, ignoreFixedByFsck, checkForHB);
    result += getNumCopiesAtHighestEpoch(inactiveServers, ignoreFixedByFsck, checkForHB);

    if (ignoreUnused) {
      return result;
    }
    result += getNumCopiesAtHighestEpoch(unUsedServers, ignoreFixedByFsck, checkForHB);

    return result;
  }

  private int getNumCopiesAtHighestEpoch(List<MutableServer> servers, boolean ignoreFixedByFsck,
                                         boolean checkForHB) {
    int result = 0;
    for (MutableServer s : servers) {
      if (s.getEpoch() != getLatestEpoch()) {
        continue;
      }
      if (ignoreFixedByFsck && s.getFixedByFsck()) {
        continue;
      }
      if (checkForHB && !isServerHeartbeating(s)) {
        continue;
      }
      result++;
    }
    return result;
  }

  /**
   * @return Number of heartbeating unused replicas that were fixed by fsck, or 0 if any of them
   *         has an unknown file server or storage pool.
   */
  int getNumCopiesFixedByFsck() {
    int result = 0;
    for (MutableServer s : unUsedServers) {
      if (!s.getFixedByFsck()) {
        continue;
      }
      // TODO: Do we have atomicity here ? we do strange things where we do not
      // hold a lock across related hash tables disks
      FileServer fs = topology.getFileServerFromId(s.getFileServerId());
      StoragePool sp = topology.getStoragePool(s.getSpid());

      if (fs == null || sp == null) {
        return 0;
      }

      if (sp.lastHeartBeatSinceCLDBFailover() <= conf.cldbFSMarkReReplicateSec()
          && fs.getStoragePools().contains(s.getSpid())) {
        result++;
      }
    }
    return result;
  }

  /**
   * @return A heartbeating unused replica that was fixed by fsck
   */
  MutableServer getValidServerFixedByFsck() {
    for (MutableServer s : unUsedServers) {
      if (!s.getFixedByFsck()) {
        continue;
      }

      FileServer fs = topology.getFileServerFromId(s.getFileServerId());
      StoragePool sp = topology.getStoragePool(s.getSpid());

      // An unknown file server or pool ends the search at once with null.
      if (fs == null || sp == null) {
        return null;
      }

      if (sp.lastHeartBeatSinceCLDBFailover() <= conf.cldbFSMarkReReplicateSec()
          && fs.getStoragePools().contains(s.getSpid())) {
        return s;
      }
    }
    return null;
  }

  /**
   * Add a replica to active servers list
   * @param s
   */
  public void addActiveReplica(MutableServer s) {
    updateCTime(s);
    servers.add(s);
  }

  /**
   * Remove the activeserver, select a new master if the index is 0
   * @return MutableServer object that we removed
   */

  private MutableServer deleteActiveReplica(int index, boolean selectNewMaster) {

    if (index < 0 || index >= servers.size()) {
      return null;
    }

    /* Remove from in memory structures */
    MutableServer replicaToRemove = servers.remove(index);

    if (index == 0) {

      /* Latest master change */
      clearMaster();
      if (selectNewMaster) {
        selectNewMaster();
      }
    }

    return replicaToRemove;
  }

  public MutableServer deleteActiveReplica(int index) {
    return deleteActiveReplica(index, true);
  }

  /**
   * Remove the active server and return the object
   * @param index
   * @return removed server
   */
  public MutableServer removeActiveReplica(int index) {
    return (index >= 0 && index < servers.size()) ? servers.remove(index) : null;
  }

  /**
   * Remove the replica from active server list and add to inactive server list
   * @param index index of the MutableServer object
   * @return MutableServer object that was moved
   */
  public MutableServer moveReplicaFromActiveToInactive(int index) {
    return makeActiveReplicaInactive(index, 0, true);
  }

  /**
   * Add the replica to inactive list and remove from active list
   * @param index index of the replica in servers list
   * @param skipSendingInAcr
   * @return removed server
   */
  public MutableServer makeActiveReplicaInactive(int index, int skipSendingInAcr) {
    return makeActiveReplicaInactive(index, skipSendingInAcr, false);
  }

  /**
   * Add the replica to inactive list and remove from active list
   * @param index index of the replica in servers list
   * @param skipSendingInACR
   * @return removed server
   */
  public MutableServer makeActiveReplicaInactive(int index, int skipSendingInACR,
                                                 boolean selectNewMaster) {
    MutableServer toMove = deleteActiveReplica(index, selectNewMaster);

    if (toMove != null) {
      toMove.setState(Server.ReplicaState.INVALID);
      addToInactiveList(toMove, skipSendingInACR);
    }

    return toMove;
  }

  /**
   * Remove the Active replica from servers list and move it to unused list
   * @param index
   * @return MutableServer object that was removed
   */
  public MutableServer makeActiveReplicaUnused(int index, boolean addWorkItem) {

    MutableServer toMove = deleteActiveReplica(index);
    if (toMove != null) {
      toMove.setState(Server.ReplicaState.INVALID);
      addToUnusedList(toMove, addWorkItem);
    }
    return toMove;
  }

  public List<MutableServer> makeIntermediateReplicasInactive(long fromReplica, long toReplica) {

    List<MutableServer> removedReplicas = new ArrayList<MutableServer>();

    if (fromReplica == toReplica) {
      return removedReplicas;
    }

    // Get the index of from Replica, and make it inactive
    MutableServer m;
    int i = 0;
    for (i = 0; i < this.servers.size(); i++) {
      m = servers.get(i);
      if (m.getServerId() == fromReplica) {
        break;
      }
    }

    // from Replica not found
    if (i == servers.size()) {
      return removedReplicas;
    }

    while (i != servers.size()) {
      m = servers.get(i);
      if (m.getServerId() == toReplica) {
        break;
      }
      removedReplicas.add(m);
      m = this.servers.remove(i);
      m.setState(Server.ReplicaState.INVALID);
      addToInactiveList(m, 0);
    }

    return removedReplicas;
  }

  public List<MutableServer> makeAllReplicasInactive(int startIndex) {
    return makeActiveReplicasInactive(startIndex);
  }

  /**
   * Add replicas from an index to end to inactive list and remove it from active list
   * @param startIndex index from which replicas have to be removed
   * @return List containing removed replicas replicas
   */
  public List<MutableServer> makeActiveReplicasInactive(int startIndex) {
    List<MutableServer> removedReplicas = new ArrayList<MutableServer>();

    if (startIndex < 0 || startIndex >= servers.size()) {
      return removedReplicas;
    }

    // Walk the servers in reverse order. The master could be the last
    // server that is removed and not the first
    for (int i = servers.size() - 1; i >= startIndex; i--) {
      MutableServer s = servers.remove(i);
      removedReplicas.add(s);
      s.setState(Server.ReplicaState.INVALID);
      addToInactiveList(s, 0);
    }

    // The master is cleared only when the head was among those moved.
    if (startIndex == 0) {
      clearMaster();
    }

    return removedReplicas;
  }

  public void addToInactiveList(Server server) {
    addToInactiveList(new MutableServer(server, this.containerId), 0);
  }

  /**
   * Add the replica to the inactive list of servers
   * @param ms
   */
  private boolean addToInactiveList(MutableServer ms, int nSkipSendingInACR) {

    if (inactiveServers.size() >= conf.MAX_VOLUME_REPLICATION_FACTOR) {
      // Move the server at least epoch to unused
      int index = getServerAtLeastEpoch(inactiveServers);
      MutableServer tmp = inactiveServers.get(index);

      // There is a server with higher epoch than ms
      if (tmp.getEpoch() > ms.getEpoch()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "Moving replica {} to unused list for container {} "
                  + "as all other copies in invalid list have higher epoch",
              Util.printIPAddresses(ms.getIps()), containerId);
        }
        addToUnusedList(ms, true);
        return false;
      }

      if (LOG.isInfoEnabled()) {
        // We move inactive servers to Unused list only if a server with higher epoch
        // is added to inactive list
        LOG.info(
            "Moving replica {} from inactive list to unused list for container {} "
                + "as another copy at higher epoch is added and there is no space",
            Util.printIPAddresses(tmp.getIps()), containerId);
      }
      moveReplicaFromInActiveToUnUsed(index);
    }

    // There is room for ms
    updateCTime(ms);
    inactiveServers.add(ms);

    FileServerCommand invalid = ContainerUtils.makeFileServerCommandInValidContainer(containerId,
        ms.getSpid(), nSkipSendingInACR);
    workUnits.put(ms.getSpid(), invalid);

    return true;
  }

  public MutableServer removeInactiveServer(int index) {
    return (index >= 0 && index < inactiveServers.size()) ? inactiveServers.remove(index) : null;
  }

  /**
   * Move a replica from inactive list to unused list
   * @param index index of the replica in inactive list
   */
  public MutableServer makeInactiveReplicaUnused(int index) {

    MutableServer toMove = removeInactiveServer(index);
    if (toMove != null) {
      toMove.setState(Server.ReplicaState.INVALID);
      addToUnusedList(toMove, false);
    }

    return toMove;
  }

  /**
   * Remove a replica from inactive list and add to unused list
   * @param index index of replica in inactiveServers list
   */
  void moveReplicaFromInActiveToUnUsed(int index) {

    MutableServer toMoved = removeInactiveServer(index);
    if (toMoved != null) {
      addToUnusedList(toMoved, false);
    }

  }

  /**
   * Add to unused list and queue work to delete any previous copies
   * @param ms
   */
  boolean addToUnusedList(MutableServer ms, boolean addWorkItem) {

    boolean retainCopy = true;
    if (unUsedServers.size() >= conf.MAX_VOLUME_REPLICATION_FACTOR) {
      // Check if existing copies have least epoch
      int index = getServerAtLeastEpoch(unUsedServers);
      MutableServer tmp = unUsedServers.get(index);

      if (tmp.getEpoch() < ms.getEpoch()) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Deleting replica {} from unused list for container {} "
                  + "as another copy at higher epoch is added and there is no space", Util.printIPAddresses(tmp.getIps()),
              containerId);
        }
        unUsedServers.remove(index);
        deleteUnwantedReplica(tmp.getSpid());
      } else if (tmp.getEpoch() == ms.getEpoch()) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Deleting replica {} from unused list for container {} "
                  + "as another copy at equal epoch is added and there is no space", Util.printIPAddresses(tmp.getIps()),
              containerId);
        }
        unUsedServers.remove(index);
        deleteUnwantedReplica(tmp.getSpid());
      } else {
        retainCopy = false;
      }
    }

    if (!retainCopy) {
      // [TODO] In a rare situation if a file server exists on multiple storage pools
      // we will keep sending commands to delete the same replica on messages from
      // different storage pools

      // We do not have space to retain the copy We have decided to throw away the local copy
      // and keep replicas that are already in unused. Removing this container command
      // will be treated as duplicate, so we don't have to add to a list and wait for
      // file server to respond before removing the entry.
      if (LOG.isInfoEnabled()) {
        LOG.info("Skipping adding {} as unused server for container {}",
            Util.printIPAddresses(ms.getIps()), containerId);
      }
      if (addWorkItem) {
        deleteUnwantedReplica(ms.getSpid());
      }
      return false;
    }

    // Can add the server to unused list
    updateCTime(ms);
    unUsedServers.add(ms);

    // Queue an invalidate work unit only when the caller asks for it
    if (addWorkItem) {
      FileServerCommand invalid =
          ContainerUtils.makeFileServerCommandInValidContainer(containerId, ms.getSpid());
      workUnits.put(ms.getSpid(), invalid);
    }
    return true;
  }

  /**
   * A delete is queued only while some copy at latestEpoch remains in any list, ignoring copies
   * fixed by fsck. This keeps the last up-to-date data from being deleted.
   */
  private void deleteUnwantedReplica(String spid) {
    int cid = this.getContainerId();
    // The copy being dropped has already been taken out of its list, so it is not counted here.
    int copiesAtHighestEpoch = this.getNumCopiesAtHighestEpoch(true, false, false);
    if (copiesAtHighestEpoch == 0) {
      if (LOG.isInfoEnabled()) {
        LOG.info("deleteUnwantedReplica: not deleting container "
            + "{} on StoragePool {} because there are no copies of the container at highest epoch", cid, spid);
      }
      return;
    }
    addContainerDeleteCommand(spid);
  }

  public MutableServer removeUnUsedServer(int index) {
    return (index >= 0 && index < unUsedServers.size()) ? unUsedServers.remove(index) : null;
  }

  void clearUnUsedServers() {
    if (unUsedServers != null) {
      unUsedServers.clear();
    }
  }

  public List<MutableServer> removeAllReplicas() {
    ArrayList<MutableServer> remServers = new ArrayList<MutableServer>();

    /* Active servers */
    remServers.addAll(servers);
    servers.clear();
    master = null;

    /* Servers in invalid list */
    remServers.addAll(inactiveServers);
    inactiveServers.clear();

    /* Servers in Unused list */
    remServers.addAll(unUsedServers);
    unUsedServers.clear();
    return remServers;
  }

  /**
   * Remove all servers except the first active server.
   * @return List containing all servers, excluding the first active server, or null if there are
   *         no active servers
   */
  public List<MutableServer> removeAllReplicasSaveMaster() {

    if (servers.isEmpty()) {
      return null;
    }
    ArrayList<MutableServer> remServers = new ArrayList<MutableServer>();
    /* Active servers */
    remServers.addAll(servers.subList(1, servers.size()));
    servers.subList(1, servers.size()).clear();

    /* Servers in invalid list */
    remServers.addAll(inactiveServers);
    inactiveServers.clear();

    /* Servers in Unused list */
    remServers.addAll(unUsedServers);
    unUsedServers.clear();
    return remServers;
  }

  void setMaster(MutableServer newMaster, FSMasterForContainer.Builder becomeMaster) {
    FileServerCommand masterCmd = ContainerUtils.makeBecomeMasterCommand(containerId,
        newMaster.getSpid(), becomeMaster);

    setMaster(newMaster, masterCmd);
  }

  /**
   * The BECOME_MASTER state and ctime are set even when the file server is not in the topology and
   * no command could be queued.
   */
  private void setMaster(MutableServer newMaster, FileServerCommand becomeMaster) {
    this.master = newMaster;

    FileServer masterFs = topology.getFileServerFromId(newMaster.getFileServerId());

    if (masterFs != null) {
      workUnits.put(newMaster.getSpid(), becomeMaster);
    } else if (masterFs == null) {
      LOG.warn("[Unable to queue BM command, Unknown FileServer] cid: {} SP: {} "
              + "fileserver: {}", containerId, newMaster.getSpid(),
          Util.printOneIpAddress(newMaster.getServer()));
    }

    master.setState(Server.ReplicaState.BECOME_MASTER);
    updateCTime(newMaster);
  }

  /**
   * Compares by server id and assumes the master is at the head of the active list. Both objects
   * are marked VALID.
   */
  void setMasterConfirmed(MutableServer mFileServer) {
    if (mFileServer.getServerId() == this.master.getServerId()) {
      this.master.setState(Server.ReplicaState.VALID);
      // set both master and replica valid
      this.servers.get(0).setState(Server.ReplicaState.VALID);
    }
  }

  /**
   * The command is sent again only to a master that has confirmed, which means it is in the VALID
   * state.
   */
  void queueBecomeMasterToMaster() {
    if (this.master == null) {
      return;
    }

    if (this.master.getState() != Server.ReplicaState.VALID) {
      return;
    }
    com.galvitor.fs.cldb.proto.CLDBProto.FSMasterForContainer.Builder becomeMaster =
        ContainerUtils.makeFSMasterForContainer(false, this.cInfo.getType(), true);
    setMaster(this.master, becomeMaster);
  }

  void clearMaster() {
    this.master = null;
  }

  /**
   * Moves the head to inactive and elects a new master. It returns whether one was found.
   */
  public boolean failoverMasterLocked() {
    moveReplicaFromActiveToInactive(0);
    if (this.master == null) {
      return false;
    }
    return true;
  }

  /**
   * Select a heartbeating active server at the latest epoch as master. Make the servers before the
   * found master inactive
   * @return true if we found a new Master for the container.
   */
  public boolean selectNewMaster() {
    int indexOfMaster = -1;

    // No active servers to choose from
    if (servers.size() == 0) {
      return false;
    }

    indexOfMaster = getIndexOfPotentialMaster(0);
    if (indexOfMaster == -1) {
      // Make them all inactive if we cannot find an active server to be the master
      makeAllReplicasInactive(0);
      return false;
    }

    // Make eligible servers from the beginning upto the master server inactive
    // and assign that server as master
    for (int i = 0; i < indexOfMaster; i++) {
      // Always removes index 0, because each removal shifts the list left. Example: a master found
      // at index 2 takes two calls, and the found server is then at index 0. This overload passes
      // selectNewMaster=false, so removing the head does not start another master election.
      makeActiveReplicaInactive(0, 0);
    }

    MutableServer nextMaster = servers.get(0);

    FSMasterForContainer.Builder becomeMaster =
        ContainerUtils.makeFSMasterForContainer(false, getType(), true);

    setMaster(nextMaster, becomeMaster);

    // For star containers, resync the remaining active servers from the new master
    if (getType() == ContainerReplType.STAR) {
      for (int i = 1; i < servers.size(); i++) {
        askReplicaResyncFromMaster(servers.get(i), false);
      }
    }
    return true;
  }

  /**
   * Remove all replicas and leave one replica as a valid master
   * @param newMaster new Master
   * @return List of removed replicas
   */
  public List<MutableServer> forceNewMaster(MutableServer newMaster) {

    List<MutableServer> remServers = removeAllReplicas();

    if (LOG.isDebugEnabled()) {
      for (MutableServer s : remServers) {
        LOG.debug("Deleting replica {} for cid {}", Util.printOneIpAddress(s.getIps()), containerId);
      }
    }

    servers.add(newMaster);
    newMaster.setEpoch(getLatestEpoch());

    cntrCmdsQueue.removeFileServerWorkUnits(newMaster.getSpid(), containerId);
    FSMasterForContainer.Builder becomeMaster =
        ContainerUtils.makeFSMasterForContainer(false, getType(), false);

    setMaster(newMaster, becomeMaster);
    return remServers;
  }

  /**
   * All three lookups run first, and each one sets fsid on the match it finds. So every copy on
   * spid gets the new id, even ones that are not moved. The server is taken from unused first,
   * then inactive, then active, and is appended to the end of the active list.
   */
  void forceMaster(String spid, long fsid) {
    int unUsedServerIndex = getIndexInUnUsedServers(spid, fsid);
    int inactiveServerIndex = getIndexInInactiveServers(spid, fsid);
    int serverIndex = getIndexInServers(spid, fsid);

    MutableServer mServer = null;
    if (unUsedServerIndex >= 0) {
      mServer = removeUnUsedServer(unUsedServerIndex);
    } else if (inactiveServerIndex >= 0) {
      mServer = removeInactiveServer(inactiveServerIndex);
    } else if (serverIndex >= 0) {
      mServer = removeActiveReplica(serverIndex);
    }
    if (mServer != null) {
      this.servers.add(mServer);
      // Unlike makeMaster, the forced master is raised to latestEpoch.
      mServer.setEpoch(getLatestEpoch());

      FSMasterForContainer.Builder becomeMaster =
          ContainerUtils.makeFSMasterForContainer(false, getType(), false);

      setMaster(mServer, becomeMaster);

      // Make remaining replicas inactive
      if (getType() == ContainerReplType.STAR) {
        makeAllReplicasInactive(1);
      }
    }
  }

  void makeMaster(String spid, long fsid) {
    int unUsedServerIndex = getIndexInUnUsedServers(spid, fsid);
    int inactiveServerIndex = getIndexInInactiveServers(spid, fsid);
    int serverIndex = getIndexInServers(spid, fsid);

    MutableServer mServer = null;
    if (unUsedServerIndex >= 0) {
      mServer = removeUnUsedServer(unUsedServerIndex);
    } else if (inactiveServerIndex >= 0) {
      mServer = removeInactiveServer(inactiveServerIndex);
    } else if (serverIndex >= 0) {
      mServer = removeActiveReplica(serverIndex);
    }
    if (mServer != null) {
      this.servers.add(mServer);
      FSMasterForContainer.Builder becomeMaster =
          ContainerUtils.makeFSMasterForContainer(false, getType(), false);

      setMaster(mServer, becomeMaster);

      // Make remaining replicas inactive
      if (getType() == ContainerReplType.STAR) {
        makeAllReplicasInactive(1);
      }
    }
  }

  /**
   * Make an active replica of a star container the master. The selected replica is moved to the
   * front of the active list and sent a becomeMaster command, the current master is moved to the
   * end, and all other active replicas are asked to resync from the new master.
   * @param oldIndex Index of the current master
   * @param index Index of the suggested master
   * @return true if the command was successfully queued.
   */
  public boolean switchActiveMasterForStar(int oldIndex, int index) {
    MutableServer m;

    if (index == oldIndex) { // nothing to be done
      return true;
    }

    if (oldIndex < 0 || oldIndex >= servers.size()) {
      return false;
    }

    m = servers.get(oldIndex);

    if (m.getFileServerId() != master.getFileServerId()) {
      return false;
    }

    if (index < 0 || index >= servers.size()) {
      return false;
    }

    if (cInfo.getType() != ContainerReplType.STAR) {
      return false;
    }

    MutableServer newMaster = servers.get(index);

    if (newMaster.getEpoch() != this.latestEpoch || newMaster.getResync()) {
      return false;
    }

    clearMaster();

    MutableServer oldMaster;
    oldMaster = servers.remove(oldIndex);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Requesting FileServer {} to become Master, as current Master {} is being made a "
              + "replica", Util.printOneIpAddress(newMaster.getIPAddresses()),
          Util.printOneIpAddress(oldMaster.getIPAddresses()));
    }

    FSMasterForContainer.Builder becomeMaster =
        ContainerUtils.makeFSMasterForContainer(false, cInfo.getType(), true);

    // Removing oldMaster shifts every later index down by one. Example: [M,A,B,C] with oldIndex 0
    // and index 2 becomes [A,B,C], so the new master B is now at 1. The end result is [B,A,C,M],
    // and A, C and M are then asked to resync.
    if (oldIndex < index)
    {
      // shift new master index due to the shift caused by oldMaster removal
      index--;
    }

    newMaster = servers.remove(index);

    servers.add(0, newMaster);

    setMaster(newMaster, becomeMaster);

    // add back old master at the end of the active list
    servers.add(oldMaster);

    for (int i = 1; i < servers.size(); i++) {
      askReplicaResyncFromMaster(servers.get(i), false);
    }

    return true;
  }

  /**
   * Update the epoch for all the active replicas
   */
  int updateEpochAll(int toIndex, boolean doNotUpdateEpoch) {
    return updateEpochAllInternal(toIndex, !doNotUpdateEpoch);
  }

  /**
   * Advances the epoch on the active chain up to toIndex and returns how many replicas took part.
   * Example: latestEpoch 7, CASCADE chain [A, B(resync), C(resync)], toIndex 2: A moves to 8, the
   * loop stops at B, the result is 1, and latestEpoch becomes 8. With STAR, B and C are skipped
   * but the loop goes on.
   */
  private int updateEpochAllInternal(int toIndex, boolean updateEpoch) {
    if (toIndex < 0 || toIndex >= servers.size()) {
      return 0;
    }
    int newEpoch = this.latestEpoch + 1;
    int result = 0;

    for (int i = 0; i <= toIndex; i++) {

      MutableServer server = servers.get(i);

      // Skip replicas that are in resync. For cascaded containers, stop at the first
      // replica in resync, since every replica downstream of it must be in resync too.
      if (!server.getResync()) {
        if (updateEpoch) {
          server.setEpoch(newEpoch);
          updateCTime(server);
        }
        result++;
      } else if (type == ContainerReplType.CASCADE) {
        if (i != toIndex) {
          // Before the loop stops at a resyncing replica, this checks that every replica further
          // down is resyncing too. If one is not, the CLDB shuts down.
          checkCascadedChainSanity(i, toIndex);
          LOG.info("Skipping update epoch for downstream replicas of cascaded container {} "
                  + "since the replica at index {} has pending resync commands to complete",
              this.containerId, i);
        }
        break;
      }
    }
    // The container epoch, the master and the head of the list move to the new epoch even when the
    // head was skipped as resyncing. This keeps the master at latestEpoch, which
    // getIndexOfPotentialMaster and the epoch counters rely on.
    if (updateEpoch) {
      this.latestEpoch = newEpoch;
      if (master != null) {
        master.setEpoch(newEpoch);
        servers.get(0).setEpoch(newEpoch);
        updateCTime(master);
        updateCTime(servers.get(0));
      }
    }
    return result;
  }

  public MutableServer askReplicaToReconnect(int index, FileServerCommand.Builder reconnect) {

    // Reconnect only an intermediate node or a tail node
    if (index < 1 || index >= servers.size()) {
      return null;
    }

    MutableServer server = servers.get(index);

    reconnect = this.updateChainSeqNumber(reconnect);
    // Only an intermediate or tail replica (index 1 or more) can be reconnected. The command gets
    // a fresh chain sequence number.
    server.setState(Server.ReplicaState.RECONNECT);
    workUnits.put(server.getSpid(), reconnect.build());
    updateCTime(server);
    return server;
  }

  boolean askReplicaResyncFromMaster(MutableServer replica, boolean addToActive) {
    if (getMaster() == null) {
      return false;
    }
    com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand.Builder resyncCmd =
        com.galvitor.fs.cldb.ContainerUtils.makeFileServerCommandResyncContainer(this.containerId,
            replica.getSpid(), getMaster().getServerWithIps(), getType(),
            true /* init resync */,
            (getMaster().getEpoch() == replica.getEpoch()), // updateEpoch
            containersMap.getContainerSize(this.containerId));

    resyncCmd = updateChainSeqNumber(resyncCmd);
    replica.setState(Server.ReplicaState.RESYNC);

    workUnits.put(replica.getSpid(), resyncCmd.build());

    if (addToActive) {
      servers.add(replica);
      updateCTime(replica);
    }
    return true;
  }

  /**
   * Add a recovered replica to the end of active chain and ask it to resync from the last active
   * replica
   * @param replica
   * @return true if the replica was added
   */
  boolean askReplicaResyncFromLastActive(MutableServer replica) {

    int lastServerInActiveIndex = servers.size() - 1;

    if (lastServerInActiveIndex < 0) {
      return false;
    }

    MutableServer lastActiveReplica = servers.get(lastServerInActiveIndex);


    // For a cascaded container, do not chain behind a tail that is still resyncing
    // while its storage pool has heartbeated recently.
    if (lastActiveReplica.getResync()
        && this.type == com.galvitor.fs.proto.Common.ContainerReplType.CASCADE) {
      StoragePool sp = topology.getStoragePool(lastActiveReplica.getSpid());
      if ((sp != null) && (sp
          .lastHeartBeatSinceCLDBFailover() <= conf.FILESERVER_CHANGE_REPLICATION_RESYNC_CHAIN)) {
        return false;
      }
    }
    com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand.Builder resyncCmd =
        com.galvitor.fs.cldb.ContainerUtils.makeFileServerCommandResyncContainer(this.containerId,
            replica.getSpid(), lastActiveReplica.getServer(), getType(),

            true /* init resync */,
            (lastActiveReplica.getEpoch() == replica.getEpoch()), // updateEpoch
            containersMap.getContainerSize(this.containerId));

    resyncCmd = updateChainSeqNumber(resyncCmd);
    replica.setState(Server.ReplicaState.RESYNC);

    workUnits.put(replica.getSpid(), resyncCmd.build());

    updateCTime(replica);

    servers.add(replica);

    return true;

  }

  /**
   * Send a resync command to a server at an index > 0 Mark all the other servers to its right as
   * inActive for a cascaded container
   * @param index index of the server
   * @return true if the command was successfully queued
   */
  boolean askReplicaResyncFromPrev(int index) {

    // Only servers from the first server can be resynced
    // from the previous server
    if (index == 0 || index >= servers.size()) {
      return false;
    }

    MutableServer curS = servers.get(index);
    boolean hasNext = (index >= (servers.size() - 1)) ? false : true;
    int resyncMaster = index - 1;

    if (this.type == ContainerReplType.STAR) {
      if (getMaster() == null) {
        return false;
      }

      resyncMaster = 0;
    }

    MutableServer prevS = servers.get(resyncMaster);
    StoragePool prevSP = topology.getStoragePool(prevS.getSpid());

    // Resync only if the upstream storage pool has heartbeated recently enough.
    //

    // Mark all the servers beyond index as inactive
    // In case of a star replication, they can stay active, since they are
    // going to resync from the master
    // Making replicas inactive will help the monitor thread only check the
    // state of the first node in active list for determining when the previous
    // is dead
    if (prevSP != null
        && prevSP.lastHeartBeatSinceCLDBFailover() <= conf.FILESERVER_CHANGE_REPLICATION_RESYNC_CHAIN) {

      // A cascaded replica may not resync from a source that is itself resyncing. Nothing is
      // changed in that case.
      if (this.type == ContainerReplType.CASCADE && prevS.getResync()) {
        return false;
      }
      // Mark the last valid replica as Resync and queue up the workunit
      curS.setState(Server.ReplicaState.RESYNC);

      com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand.Builder resyncCmd =
          com.galvitor.fs.cldb.ContainerUtils.makeFileServerCommandResyncContainer(this.containerId,
              curS.getSpid(), prevS.getServer(), this.getType(),
              true // Init resync
              , (prevS.getEpoch() == curS.getEpoch()), // updateEpoch
              containersMap.getContainerSize(this.containerId));
      resyncCmd = this.updateChainSeqNumber(resyncCmd);

      workUnits.put(curS.getSpid(), resyncCmd.build());

      if ((getType() != ContainerReplType.STAR) && hasNext) {
        makeAllReplicasInactive(index + 1);
      }

      return true;
    }
    logDebugMsg(prevS, curS);
    // Cannot resync from prev, make previous server inactive
    moveReplicaFromActiveToInactive(resyncMaster);
    return false;
  }

  private void logDebugMsg(MutableServer prevS, MutableServer curS) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "Got request to resync {} from its upstream node {}. The StoragePool {} is either offline "
              + "or  the fileserver is not heartbeating with CLDB. Marking {} as INVALID and Ignoring resync request",
          Util.printOneIpAddress(curS.getIPAddresses()),
          Util.printOneIpAddress(prevS.getIPAddresses()), prevS.getSpid(),
          Util.printOneIpAddress(prevS.getIPAddresses()));
    }
  }

  /**
   * Pre-increments, so every resync or reconnect command uses a fresh sequence number. Example:
   * field 41 gives a command carrying 42, and the field is left at 42. build() stores the field,
   * so numbers already handed out are not reused after a rebuild.
   */
  private com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand.Builder updateChainSeqNumber(
      com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand.Builder cmd) {
    return cmd.setChainSeqNumber(++chainSeqNumber);
  }

  /**
   * Remove extra copies for a volume from a container if copies are more than the supported number
   * of copies for a volume.
   * @return list of sps that the copies were dropped from
   */
  public List<String> removeExtraCopies() {

    List<String> spTableKeys = new ArrayList<String>(0);

    // Uses the counts from cInfo as read in, not the current list sizes.
    if (cInfo.getIServersCount() > conf.MAX_VOLUME_REPLICATION_FACTOR) {
      spTableKeys.addAll(removeExtraCopies(inactiveServers));
    }

    if (cInfo.getUServersCount() > conf.MAX_VOLUME_REPLICATION_FACTOR) {
      List<String> list = removeExtraCopies(unUsedServers);
      spTableKeys.addAll(list);
    }

    return spTableKeys;

  }

  /**
   * Keeps the MAX_VOLUME_REPLICATION_FACTOR copies with the highest epochs and returns the table
   * keys of the others. On an epoch tie, the earlier entry wins. Example: epochs [5,9,7,9,3] with
   * a limit of 3 keep 9, 9 and 7, and drop the copies at 5 and 3.
   */
  private List<String> removeExtraCopies(List<MutableServer> replicas) {
    int index = 0;

    List<String> spTableKeys = new ArrayList<String>(0);
    List<MutableServer> tmp = new ArrayList<MutableServer>(replicas);

    // numReplicas changes only here and in the constructor. The other add and remove methods leave
    // it as it is.
    numReplicas -= replicas.size();
    replicas.clear();

    while (replicas.size() < conf.MAX_VOLUME_REPLICATION_FACTOR) {
      index = getServerAtHighestEpoch(tmp);
      MutableServer ms = tmp.remove(index);
      replicas.add(ms);
      numReplicas++;
    }

    for (MutableServer delS : tmp) {
      Server server = delS.getServer();
      String spid = server.getSpInfo().getSpId();
      String spTableKey = tableStore.getStoragePoolContainerKey(spid, containerId, getVolumeId());

      spTableKeys.add(spTableKey);
      if (LOG.isInfoEnabled()) {
        LOG.info("Dropping server {} for container {} on sp {}", Util.printIPAddresses(server),
            containerId, spTableKey);
      }
    }
    return spTableKeys;
  }

  private int getServerAtHighestEpoch(List<MutableServer> list) {
    int result = 0;
    int maxEpoch = list.get(result).getEpoch();

    for (int i = 1; i < list.size(); i++) {
      if (list.get(i).getEpoch() > maxEpoch) {
        result = i;
        maxEpoch = list.get(result).getEpoch();
      }
    }
    return result;
  }

  /**
   * Storage pool ids are matched ignoring case, and a match is removed from every list it appears
   * in. When more than one list matches, only the last server removed is returned. Removing the
   * head of the active list starts a master election.
   */
  public List<MutableServer> removeCorruptReplicas(List<String> spList) {

    List<MutableServer> remServers = new ArrayList<MutableServer>(spList.size());

    for (String sp : spList) {

      MutableServer mserver = null;
      int activeIndex = getIndexInServers(sp);

      if (activeIndex != -1) {
        mserver = getServerAt(activeIndex);
        deleteActiveReplica(activeIndex);
      }

      int inactiveIndex = getIndexInInactiveServers(sp);
      if (inactiveIndex != -1) {
        mserver = removeInactiveServer(inactiveIndex);
      }

      int unUsedIndex = getIndexInUnUsedServers(sp);
      if (unUsedIndex != -1) {
        mserver = removeUnUsedServer(unUsedIndex);
      }

      if (mserver != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Removing corrupted replica for cid {} on fileserver {}", containerId,
              Util.printOneIpAddress(mserver.getIps()));
        }
        remServers.add(mserver);
      }
    }
    return remServers;
  }

  /**
   * Does nothing unless ctime recording is enabled in the configuration.
   */
  private void updateCTime(MutableServer sB) {
    if (!conf.isContainerRecordCtimeEnabled()) {
      return;
    }

    sB.updateCtime(getSecondsSinceJan2020());
  }

  private int getSecondsSinceJan2020() {
    return Util.getMapRTimeInSeconds(new GregorianCalendar().getTimeInMillis());
  }

  void logModifiedContainerInfo() {
    if (modifiedContainerInfo == null) {
      return;
    }

    if (!containerInfoChanged(this.modifiedContainerInfo)) {
      return;
    }

    // Level 1 logs at info and level 2 at warn. Any other value logs nothing.
    if (logLevel == InfoLevel) {
      LOG.info(getLogMsgWithContext());
    } else if (logLevel == 2) {
      LOG.warn(getLogMsgWithContext());
    }
  }

  /**
   * Compares against cInfo as read in, not against oldCInfo. The counts are checked first, so the
   * per-index loops below stay in range.
   */
  private boolean containerInfoChanged(ContainerInfo newCInfo) {
    if (cInfo.getLatestEpoch() != newCInfo.getLatestEpoch()) {
      return true;
    }

    if (cInfo.getAServersCount() != newCInfo.getAServersCount()) {
      return true;
    }
    if (cInfo.getIServersCount() != newCInfo.getIServersCount()) {
      return true;
    }
    if (cInfo.getUServersCount() != newCInfo.getUServersCount()) {
      return true;
    }

    if (cInfo.hasMServer() != newCInfo.hasMServer()) {
      return true;
    }

    if (cInfo.hasMServer()) {
      if (serverChanged(cInfo.getMServer(), newCInfo.getMServer())) {
        return true;
      }
    }

    for (int i = 0; i < cInfo.getAServersCount(); i++) {
      if (serverChanged(cInfo.getAServersList().get(i), newCInfo.getAServersList().get(i))) {
        return true;
      }
    }
    for (int i = 0; i < cInfo.getIServersCount(); i++) {
      if (serverChanged(cInfo.getIServersList().get(i), newCInfo.getIServersList().get(i))) {
        return true;
      }
    }

    for (int i = 0; i < cInfo.getUServersCount(); i++) {
      if (serverChanged(cInfo.getUServersList().get(i), newCInfo.getUServersList().get(i))) {
        return true;
      }
    }
    return false;
  }

  /* Compare new server and old server info and return true if they differ */
  private boolean serverChanged(Server oldS, Server newS) {
    if (oldS.getEpoch() != newS.getEpoch()) {
      return true;
    }
    if (oldS.getServerId() != newS.getServerId()) {
      return true;
    }
    if (oldS.getResync() != newS.getResync()) {
      return true;
    }
    if (oldS.getState() != newS.getState()) {
      return true;
    }
    if (oldS.getFixedByFsck() != newS.getFixedByFsck()) {
      return true;
    }
    return false;
  }

  /**
   * Matches by file server id. The replacement is appended at the end of the active list, not put
   * in the old slot.
   */
  public boolean replaceActiveReplicaServer(Server oldS, Server newS) {
    MutableServer mOldS = new MutableServer(oldS, this.containerId);
    MutableServer mNewS = new MutableServer(newS, this.containerId);

    for (int i = 0; i < servers.size(); i++) {
      if (servers.get(i).getFileServerId() == mOldS.getFileServerId()) {
        servers.remove(i);
        servers.add(mNewS);
        return true;
      }
    }
    return false;
  }

  private String getLogMsgWithContext() {
    ContainerInfo tmp = containersMap.populateLocations(modifiedContainerInfo);
    final StringBuilder sb = Containers.containerInfoToStringBuilder(tmp);
    if (logMsg != null) {
      sb.append(" Ctx ").append(logMsg);
    }
    return sb.toString();
  }
}

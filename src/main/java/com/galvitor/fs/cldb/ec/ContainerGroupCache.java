/*
 * Caches container group table entries for one volume in two insertion-ordered maps and hands out
 * groups that can take new data. assignContainerGroups first drains the assigned map in order,
 * unsealing sealed groups through the container group manager and keeping only healthy groups with
 * room, then puts the accepted ones back. If too few are found, it scans the volume's groups in
 * the container group database, skipping ids it already polled, and prefetches a configured number
 * of extra assignable groups. A group is assignable when it is not being created, enough
 * containers have an available master, and total size and stripe usage leave a cushion below the
 * container size.
 */
package com.galvitor.fs.cldb.ec;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContainerGroupCache {
  private static final Logger logger = LogManager.getLogger(ContainerGroupCache.class);
  /**
   * Groups offered for assignment, keyed by group id. Because poll removes entries and accepted
   * ones are put back, reused groups move to the back of the order.
   */
  private Map<Integer, CLDBProto.CgTableEntry> assignedContainerGroups = new LinkedHashMap<>();
  /**
   * Groups the cache knows about but poll never offers; lookup and updateIfPresent still reach
   * them.
   */
  private Map<Integer, CLDBProto.CgTableEntry> unassignedContainerGroups = new LinkedHashMap<>();

  private static final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

  private static final Topology topology = Topology.getInstance();

  private static final ActiveContainersMap containersMap    =
      ActiveContainersMap.getInstance();

  /**
   * Ids polled during the current assignment call; it is cleared at the start of each call, and
   * the database refill skips these ids.
   */
  private final Set<Integer> scannedEntries = new HashSet<>();
  private final VolumeInfoInMemory volInfo;

  public ContainerGroupCache(VolumeInfoInMemory volInfo) {
    this.volInfo = volInfo;
  }

  /**
   * Removes and returns the oldest assigned entry, or null when none is left.
   */
  private synchronized CLDBProto.CgTableEntry poll() {
    if (assignedContainerGroups.isEmpty()) {
      return null;
    }
    Integer cgId = assignedContainerGroups.keySet().iterator().next();
    return assignedContainerGroups.remove(cgId);
  }

  /**
   * The assigned map is checked first, so it wins if an id sits in both maps.
   */
  public synchronized CLDBProto.CgTableEntry lookup(Integer cgId) {
    CLDBProto.CgTableEntry cgTableEntry = assignedContainerGroups.get(cgId);
    if (cgTableEntry != null) {
      return cgTableEntry;
    }
    return unassignedContainerGroups.get(cgId);
  }

  /**
   * The returned list may be shorter than count, or empty, when neither the cache nor the database
   * yields enough assignable groups.
   */
  public List<CLDBProto.CgTableEntry> assignContainerGroups(int count) {
    List<CLDBProto.CgTableEntry> assignedCGs = assignContainerGroupInternal(count);
    if (assignedCGs.size() >= count) {
      return assignedCGs;
    }
    refillFromKvStore(count, assignedCGs);
    return assignedCGs;
  }

  /**
   * Appends database entries until assignedCGs holds count, caching each one as assigned. It then
   * caches up to getNumCgCacheEntries further assignable entries from the same iterator without
   * returning them.
   */
  private int refillFromKvStore(int count, List<CLDBProto.CgTableEntry> assignedCGs) {

    List<CLDBProto.CgTableEntry> kvStoreEntries =
        ContainerGroupDB.getInstance().getContainerGroups(volInfo.getVolumeId());
    if (kvStoreEntries == null || kvStoreEntries.isEmpty()) {
      return 0;
    }
    Iterator<CLDBProto.CgTableEntry> iter = kvStoreEntries.iterator();

    // Ids polled from the cache this round are skipped, so groups already returned or rejected
    // there are neither duplicated nor rechecked.
    while (assignedCGs.size() < count && iter.hasNext()) {
      CLDBProto.CgTableEntry kvStoreEntry =
          getAssignableKvStoreEntry(iter.next(), scannedEntries);
      if (kvStoreEntry != null) {
        assignedCGs.add(kvStoreEntry);
        add(kvStoreEntry, true);
      }
    }

    // Prefetch: with the setting at 5, the next five assignable entries are cached for later
    // calls. Unassignable entries do not count toward the five.
    int i = 0;
    while (iter.hasNext() && i < conf.getNumCgCacheEntries()) {
      CLDBProto.CgTableEntry kvStoreEntry =
          getAssignableKvStoreEntry(iter.next(), scannedEntries);
      if (kvStoreEntry != null) {
        add(kvStoreEntry, true);
        ++i;
      }
    }

    return 0;
  }

  /**
   * Unsealing goes through the manager before the health check, so a sealed group can get a new
   * manager and still be rejected. Returns null when the id was already scanned, unsealing failed,
   * or the group cannot be assigned.
   */
  private CLDBProto.CgTableEntry getAssignableKvStoreEntry(
      CLDBProto.CgTableEntry kvStoreEntry, Set<Integer> scannedEntries) {

    if (scannedEntries.contains(kvStoreEntry.getContainerGroupId())) {
      return null;
    }

    if (kvStoreEntry.getIsSealed()) {
      kvStoreEntry = unSealAndAssignNewManager(kvStoreEntry);
      if (kvStoreEntry == null) {
        return null;
      }
    }

    return canBeAssigned(kvStoreEntry) ? kvStoreEntry : null;
  }

  private List<CLDBProto.CgTableEntry> assignContainerGroupInternal(int count) {
    scannedEntries.clear();
    List <CLDBProto.CgTableEntry> result = new ArrayList <>();
    CLDBProto.CgTableEntry cgTableEntry;
    // Stops after count accepted groups or when the map runs dry. Every polled entry leaves the
    // map, and only accepted ones are put back, so rejected groups and groups that fail to unseal
    // drop out of the cache.
    while (count > 0 && (cgTableEntry = poll()) != null) {
      // The id is recorded before the checks, so the database refill also skips ids that were
      // rejected here.
      scannedEntries.add(cgTableEntry.getContainerGroupId());
      if (cgTableEntry.getIsSealed()) {
        cgTableEntry = unSealAndAssignNewManager(cgTableEntry);
        if (cgTableEntry == null) {
          continue;
        }
      }
      if (canBeAssigned(cgTableEntry)) {
        result.add(cgTableEntry);
        count--;
      }
    }
    addToAssignCache(result);
    return result;
  }

  private void addToAssignCache(List <CLDBProto.CgTableEntry> containerGroups) {
    if (containerGroups == null) {
      return;
    }
    for (CLDBProto.CgTableEntry entry : containerGroups) {
      assignedContainerGroups.put(entry.getContainerGroupId(), entry);
    }
  }


  /**
   * Returns the manager's new entry built from an unsealed copy, or null after logging the
   * manager's return code.
   */
  private CLDBProto.CgTableEntry unSealAndAssignNewManager(CLDBProto.CgTableEntry cgTableEntry) {
    int cgId = cgTableEntry.getContainerGroupId();
    logger.info(
        "Unsealing ContainerGroup and assigning a manager to volumeId: {} cgId: {}",
        volInfo.getVolumeId(), cgTableEntry.getContainerGroupId());
    ContainerGroupManager.ReturnCode retCode = new ContainerGroupManager.ReturnCode();
    CLDBProto.CgTableEntry unsealedEntry =
        ContainerGroupManager.getInstance().assignNewManager(
            volInfo.getVolumeId(), getUnsealedCgTableEntry(cgTableEntry), retCode);

    if (unsealedEntry == null) {
      logger.error("Unable to unseal and assign a new manager volumeId: {} cgId: {} error {}",
          volInfo.getVolumeId(), cgId, retCode.getRetCode());
    }
    return unsealedEntry;
  }

  /**
   * Protobuf messages are immutable, so this builds a copy with the sealed flag cleared and leaves
   * the passed entry unchanged.
   */
  private CLDBProto.CgTableEntry getUnsealedCgTableEntry(
      CLDBProto.CgTableEntry cgTableEntry) {
    return CLDBProto.CgTableEntry.newBuilder(cgTableEntry)
            .setIsSealed(false)
            .build();
  }


  /**
   * An exception while computing health rejects only this group instead of failing the whole
   * assignment.
   */
  private boolean canBeAssigned(CLDBProto.CgTableEntry cgTableEntry) {

    if (cgTableEntry == null || isCreateInProgress(cgTableEntry)) {
      return false;
    }
    ContainerGroupHealth cgHealth = null;
    try {
      cgHealth = getContainerGroupHealth(cgTableEntry);
    } catch (Exception e) {
      logger.error("Error in determining health for CG: {}",
          cgTableEntry.getContainerGroupId(), e);
      return false;
    }

    if (cgHealth == null) {
      return false;
    }

    // numActive counts only containers whose master is available.
    if (cgHealth.getNumActive() < numRequiredStripelets()) {
      logInsufficientReplicasMsg(cgTableEntry.getContainerGroupId(), cgHealth);
      return false;
    }

    boolean hasSpace = containerGroupHasSpace(cgHealth);
    if (!hasSpace) {
      logInsufficientSpaceMsg(cgTableEntry.getContainerGroupId(), cgHealth);
    }
    return hasSpace;
  }

  private boolean isCreateInProgress(CLDBProto.CgTableEntry cgTableEntry) {
    return cgTableEntry.hasCreateInProgress() && cgTableEntry.getCreateInProgress();
  }

  private void logInsufficientReplicasMsg(int cgId, ContainerGroupHealth cgHealth) {
    CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
    if (volProps == null) {
      return;
    }

    if (conf.isEcLoggingVerbose()) {
      logger.info(
          "[cannot assign CG {}] not enough active containers...ecScheme: {}+{}" +
              "num active: {} num required: {}",
          cgId, volProps.getNumECDataColumns(), volProps.getNumECParityColumns(),
          cgHealth.getNumActive(),numRequiredStripelets());
    }
  }

  private void logInsufficientSpaceMsg(int cgId, ContainerGroupHealth cgHealth) {
    CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
    if (volProps == null) {
      return;
    }

    if (conf.isEcLoggingVerbose()) {
      logger.info(
          "[cannot assign CG(id) {}] not enough space in CG...ecScheme: {}+{} "
              + "num active containers: {} active containers size (MB): {} " +
              "maxEcContainerSize (MB): {}",
          cgId, volProps.getNumECDataColumns(), volProps.getNumECParityColumns(),
          cgHealth.getNumActive(), cgHealth.getActiveContainersSize(),
          getEcContainerSizeMB());
      logger.info(cgHealth.printActiveContainerInfo());
    }
  }

  /**
   * Both totals and per-container stripe usage must stay below capacity. Example with a 1024 MB
   * cushion per container: 4 active containers of 32768 MB each give 131072 MB, and 120000 + 4096
   * = 124096 passes. Likewise 7000 stripes of 4 MB give 28000, and 28000 + 1024 = 29024, which
   * stays under 32768.
   */
  private boolean containerGroupHasSpace(ContainerGroupHealth cgHealth) {

    int ecContainerSizeMB = getEcContainerSizeMB();

    int maxContainersSize = cgHealth.getNumActive() * ecContainerSizeMB;

    int cushionedSize = cgHealth.getActiveContainersSize()
        + getCushionSize(cgHealth.getNumActive(), ecContainerSizeMB);
    boolean doActiveContainersHaveSpace = (cushionedSize < maxContainersSize);

    int effectiveContainerSize = cgHealth.getNumStripes() * getStripeDepthMB();
    int cushionedContainerSize =
        effectiveContainerSize + getCushionSize(1, ecContainerSizeMB);
    boolean doesEachContainerHaveSpace = cushionedContainerSize < ecContainerSizeMB;

    boolean retval = doActiveContainersHaveSpace && doesEachContainerHaveSpace;

    if (logger.isTraceEnabled()) {
      logger.trace("[does_cg_have_space] cgId: {}" +
              " ec_container_size: {}" +
              " num_active_containers: {}" +
              " cushioned_cg_size: {}" +
              " num_stripes: {}" +
              " stripe_depth: {}" +
              " effective_container_size: {}" +
              " cushioned_container_size: {}" +
              " retval: {}",
          cgHealth.cgId, ecContainerSizeMB,
          cgHealth.getNumActive(), cushionedSize,
          cgHealth.getNumStripes(), getStripeDepthMB(),
          effectiveContainerSize, cushionedContainerSize, retval);

      logger.trace(cgHealth.printActiveContainerInfo());
    }

    return retval;
  }

  /**
   * The per-container cushion is the configured buffer, capped at a tenth of the container size. A
   * 32768 MB container with a 1024 MB buffer gets 1024; a 5000 MB container gets 500.
   */
  private int getCushionSize(int numContainers, int ecContainerSizeMB) {
    int perContianerCushionSize =
        Math.min(conf.cldbContainerAssignBufferSizeMB(), ecContainerSizeMB / 10);
    return  numContainers * perContianerCushionSize;
  }

  /**
   * Uses the volume property when present.
   */
  public int getEcContainerSizeMB() {
    if (volInfo.getVolumeProperties().hasEcContainerSizeMB()) {
      return volInfo.getVolumeProperties().getEcContainerSizeMB();
    }
    // Default EC container size in MB
    return 32768;
  }

  /**
   * A stripe depth of zero from the volume falls back to 4 MB.
   */
  private int getStripeDepthMB() {
    return (volInfo.getECStripeDepthMB() != 0) ? volInfo.getECStripeDepthMB()
        : 4;
  }


  /**
   * Requires all stripelets but one, and at least one more than the data columns. So 4+2 needs
   * max(5, 5) = 5, 6+3 needs max(8, 7) = 8, and 2+1 needs max(2, 3) = 3.
   */
  private int numRequiredStripelets() {
    return Math.max(getNumStripelets() - 1, getNumData(volInfo) + 1);
  }

  private int getNumStripelets() {
    return volInfo.getVolumeProperties().getNumECDataColumns() +
        volInfo.getVolumeProperties().getNumECParityColumns();
  }

  private int getNumData(VolumeInfoInMemory volInfo) {
    return volInfo.getVolumeProperties().getNumECDataColumns();
  }


  /**
   * A master counts only if its file server is known, active and heartbeating.
   */
  private boolean isMasterAvailable(Common.Server master) {
    if (master == null) {
      return false;
    }

    FileServer fs = topology.getFileServerFromId(master.getServerId());
    if (fs != null && (fs.isActive() && fs.isServerHeartbeating())) {
      return true;
    }
    return false;
  }

  /**
   * Collects, for one group, the ids and sizes in MB of containers with an available master, plus
   * the group's stripe count. The id and size lists stay index-aligned so they can be printed as
   * pairs.
   */
  class ContainerGroupHealth {
    private final int cgId;
    private int numStripes;
    private int activeContainersSizeTotal;
    private final List<Integer> activeContainers;
    private final List<Integer> activeContainersSize;

    public ContainerGroupHealth(int cgId) {
      this.cgId = cgId;
      this.activeContainers = new ArrayList<>();
      this.activeContainersSize = new ArrayList<>();
    }

    void setNumStripes(int ns) {
      this.numStripes = ns;
    }

    int getNumStripes() {
      return this.numStripes;
    }

    void addActiveContainer(Integer cid, Integer cidSize) {
      this.activeContainers.add(cid);
      this.activeContainersSize.add(cidSize);
      // The running total lets getActiveContainersSize answer without re-summing the list.
      this.activeContainersSizeTotal += cidSize;
    }

    int getNumActive() {
      return this.activeContainers.size();
    }

    int getActiveContainersSize() {
      return  this.activeContainersSizeTotal;
    }

    String printActiveContainerInfo() {
      StringBuilder strBuilder = new StringBuilder("[active containers of CG " +
          this.cgId + " in cid:cid_size(MB) format] ");
      for (int i = 0; i < this.getNumActive(); i++) {
         strBuilder.append(activeContainers.get(i) + ":" +
             activeContainersSize.get(i) + " ");
      }
      return strBuilder.toString();
    }

  }

  /**
   * Containers missing from the map or lacking an available master are skipped and only lower
   * numActive. A counted container without size info aborts the whole computation with an
   * exception.
   */
  private ContainerGroupHealth getContainerGroupHealth(CLDBProto.CgTableEntry cg)
      throws Exception {
    if (cg == null) {
      return null;
    }
    ContainerGroupHealth cgHealth = new ContainerGroupHealth(cg.getContainerGroupId());
    cgHealth.setNumStripes(cg.getNumStripes());
    for( CLDBProto.CgContainerInfo cgCInfo : cg.getContainersInfoList()) {
      CLDBProto.ContainerInfo cInfo =
          ActiveContainersMap.getInstance().containerLookup(cgCInfo.getContainerId());

      if (cInfo == null) {
        continue;
      }
      if (!isMasterAvailable(cInfo.getMServer())) {
        continue;
      }

      CLDBProto.ContainerSizeInfo csInfo = containersMap
          .containerSizeInfoLookup(cInfo.getContainerId());
      if (csInfo == null) {
        throw new Exception("Unable to find ContainerSizeInfo for container "
            + cInfo.getContainerId());
      }
      cgHealth.addActiveContainer(cInfo.getContainerId(),
          Util.getContainerActualSize(csInfo));
    }
    return cgHealth;
  }


  /**
   * Puts the entry into the chosen map and removes it from the other, returning the previous entry
   * in the chosen map or null. Replacing an id already in the assigned map keeps its place in poll
   * order.
   */
  public synchronized CLDBProto.CgTableEntry add(
      CLDBProto.CgTableEntry cgTableEntry, boolean addToAssignedList) {
    Integer cgId = cgTableEntry.getContainerGroupId();
    if (addToAssignedList) {
      unassignedContainerGroups.remove(cgId);
      return add(cgId, cgTableEntry);
    } else {
      assignedContainerGroups.remove(cgId);
      return unassignedContainerGroups.put(cgId, cgTableEntry);
    }
  }

  private CLDBProto.CgTableEntry add(
      Integer cgId, CLDBProto.CgTableEntry cgTableEntry) {
    return assignedContainerGroups.put(cgId, cgTableEntry);
  }

  /**
   * Drops the id from both maps but returns only the assigned map's old entry, so null does not
   * prove the id was absent from the unassigned map.
   */
  public synchronized CLDBProto.CgTableEntry remove(
      CLDBProto.CgTableEntry cgTableEntry) {
    Integer cgId = cgTableEntry.getContainerGroupId();
    unassignedContainerGroups.remove(cgId);
    return assignedContainerGroups.remove(cgId);
  }

  /**
   * Replaces the entry in whichever map holds it, without moving it between maps or changing its
   * order; an unknown id is ignored.
   */
  public synchronized void updateIfPresent(CLDBProto.CgTableEntry cgTableEntry) {
    Integer cgId = cgTableEntry.getContainerGroupId();
    if (assignedContainerGroups.containsKey(cgId)) {
      add(cgId, cgTableEntry);
    } else if (unassignedContainerGroups.containsKey(cgId)) {
      unassignedContainerGroups.put(cgId, cgTableEntry);
    }
  }

}

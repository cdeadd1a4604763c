/*
 * Tracks the containers on one file server, grouped by storage pool and capped per pool, and hands
 * them out round robin across the pools. Each pool keeps a list of containers ready to hand out
 * and a list of containers consumed in the current pass. iterator() rotates the pool list so the
 * pool where the previous pass stopped comes first, merges the consumed lists back, and returns an
 * iterator that takes containers from each pool in turn. Calling consume after next moves that
 * container to its pool's consumed list and moves on to the next pool. spCursor and numContainers
 * are shared between the outer object and its iterator.
 */
package com.galvitor.fs.cldb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps track of Containers on an FS, maintained as per sp, to facilitate cidAssignCache
 * maintenance.
 * ContainersRR are managed round robin
 * Invariant :
 * Return list of containersRR from the sp of which a container was
 * consumed at the end of sp list.
 */
class ContainersOnFileServers implements Iterable<Integer> {
  private final Logger LOG = LogManager.getLogger(ContainersOnFileServers.class);

  /* Per SP, keep track of containersRR in RR fashion and consumedContainers */
  class ContainersOnSP {
    LinkedList<Integer> containersRR; /* containers that can be consumed */
    LinkedList<Integer> consumedContainers; /* containers that are consumed */
    String spId;

    ContainersOnSP(String sp) {
      containersRR = new LinkedList<Integer>();
      consumedContainers = new LinkedList<Integer>();
      spId = sp;
    }

    /**
     * Counts both lists, so consumed containers still count against the per-pool cap.
     */
    int getNumContainers() {
      return (containersRR.size() + consumedContainers.size());
    }

    /**
     * A container already in either list is rejected; a new one is appended to the tail of the
     * ready list.
     */
    boolean add(Integer containerId) {
      if (contains(containerId)) {
        return false;
      }
      containersRR.addLast(containerId);
      return true;
    }

    /**
     * Searches the ready list first, then the consumed list, and removes the first match found.
     */
    boolean removeContainer(Integer containerId) {
      if (containersRR.remove(containerId)) {
        return true;
      }
      if (consumedContainers.remove(containerId)) {
        return true;
      }
      return false;
    }

    boolean contains(Integer containerId) {
      if (containersRR.contains(containerId)) {
        return true;
      }
      if (consumedContainers.contains(containerId)) {
        return true;
      }
      return false;
    }

    /**
     * Consumed containers go after the ready ones, so containers not handed out in this pass come
     * first in the next.
     */
    void addConsumeListToRR() {
      containersRR.addAll(consumedContainers);
      consumedContainers.clear();
    }

    String dump() {
      StringBuilder dumpStr = new StringBuilder();

      dumpStr.append("spID : ");
      dumpStr.append(spId);
      dumpStr.append(" : ");
      dumpStr.append(containersRR.toString());
      dumpStr.append(consumedContainers.toString());
      dumpStr.append("\n");
      return dumpStr.toString();
    }
  };

  /*for each SPs, keep track of (list) of containers. */
  LinkedList<ContainersOnSP> containersOnSPs;
  /**
   * Cap applied per storage pool by add and fixSkew; it starts at 3 until setMaxConPerSP changes
   * it.
   */
  private int maxConPerSp;
  long fsId; /* debug */
  /**
   * Index of the pool the iterator is on; it stays set after iteration so the next iterator() call
   * can rotate that pool to the front.
   */
  private int spCursor;
  /**
   * Total over all pools, kept by add and remove and recomputed by addConsumeListToRR when it
   * drifts.
   */
  private int numContainers;

  ContainersOnFileServers(long fsid) {
    fsId = fsid;
    numContainers = 0;
    containersOnSPs = new LinkedList<ContainersOnSP>();
    maxConPerSp = 3; //reset in setMaxConPerSP.
    spCursor = 0;
  }

  long getFsId() {
    return fsId;
  }

  int getNumContainers() {
    return numContainers;
  }

  int getNumSPs() {
    return containersOnSPs.size();
  }

  /**
   * A pool not yet seen counts as having room.
   */
  boolean canAddMore(String spId) {
    ContainersOnSP csp = find(spId);
    // return whether there is space to add container or not
    if (csp == null) return true;
    return (csp.getNumContainers() < maxConPerSp);
  }

  String dump() {
    StringBuilder dumpStr = new StringBuilder();

    dumpStr.append("\nFSID : ");
    dumpStr.append(String.valueOf(fsId));
    dumpStr.append("\n");

    for (ContainersOnSP csp : containersOnSPs) {
      dumpStr.append(csp.dump());
    }
    return dumpStr.toString();
  }

  void setMaxConPerSP(int max) {
    maxConPerSp = max;
  }

  /**
   * A new pool entry is created before the cap is checked, so with a cap of 0 an empty pool is
   * left behind until removeEmptySP runs.
   */
  boolean add(Integer containerId, String spId) {
    ContainersOnSP csp = find(spId);

    if (csp == null) {
      csp = new ContainersOnSP(spId);
      containersOnSPs.add(csp);
    }
    else {
      if (csp.contains(containerId)) {
        return false;
      }
    }
    // Both the round-robin and consumed lists are counted here, as in canAddMore.
    if (csp.getNumContainers() < maxConPerSp) {
      if (csp.add(containerId)) {
        numContainers++;
        return true;
      }
    }
    return false;
  }

  /**
   * Linear scan of the pools; a null spId throws NullPointerException.
   */
  ContainersOnSP find(String spId) {
    for (ContainersOnSP csp : containersOnSPs) {
      if (spId.equals(csp.spId)) {
        return csp;
      }
    }

    return null;
  }

  /**
   * Returns false when the pool is unknown or does not hold the container, leaving the count
   * unchanged.
   */
  boolean removeContainer(Integer containerId, String spId) {
    ContainersOnSP csp = find(spId);

    if (csp != null) {
      if (csp.removeContainer(containerId)) {
        numContainers--;
        return true;
      }
    }

    return false;
  }

  /**
   * Drops pools with nothing in either list.
   */
  void removeEmptySP() {
    Iterator<ContainersOnSP> it = containersOnSPs.iterator();
    while (it.hasNext()) {
      ContainersOnSP csp = it.next();
      if (csp.getNumContainers() == 0) {
        it.remove();
      }
    }
  }

  /*
   * List of containers that can be reported as missing, because they are beyond the
   * range of containers we report in a CIDCacheAssignResponse
   */
  List<Integer> fixSkew() {
    addConsumeListToRR();
    ArrayList<Integer> skewList = new ArrayList<Integer>();
    for (ContainersOnSP csp : containersOnSPs) {
      while (csp.containersRR.size() > maxConPerSp) {
        Integer cid = csp.containersRR.peekFirst();
        skewList.add(cid);
        csp.removeContainer(cid);
        numContainers--;
      }
    }

    return skewList;
  }

  /**
   * The iterator must be one returned by iterator(); any other type throws ClassCastException.
   */
  static void consume(Iterator<Integer> iterator) {
    ContainersOnFSIterator ci = (ContainersOnFSIterator) iterator;
    ci.consume();
  }

  /**
   * Merges every pool's consumed list back into its ready list and recounts; a mismatch with
   * numContainers is logged and the recount replaces it.
   */
  void addConsumeListToRR() {
    int nc = 0;
    for (ContainersOnSP csp : containersOnSPs) {
      csp.addConsumeListToRR();
      nc += csp.getNumContainers();
    }
    if (nc != getNumContainers()) {
      LOG.error("CFS ERRORI {} expected {} ContainersOnFileServers {}",
          nc, getNumContainers(), dump());
      numContainers = nc;
    }
  }

  /**
   * Rotates the pool list left by spCursor; for example, pools [A,B,C] with spCursor 2 become
   * [C,A,B], so the next pass starts at the pool where the last one stopped.
   */
  @Override
  public Iterator<Integer> iterator() {
    while (spCursor > 0) {
      ContainersOnSP csp = containersOnSPs.pollFirst();
      containersOnSPs.add(csp);
      spCursor--;
    }
    spCursor = 0;
    addConsumeListToRR();
    return new ContainersOnFSIterator();
  }

  public class ContainersOnFSIterator implements Iterator<Integer> {
    private int currentCid;
    /**
     * Each pool's live ready-list iterator; consume and remove go through these so the lists can
     * change during the walk.
     */
    private ArrayList<Iterator<Integer>> perSpConIterators; /* Container iterators, for each sp */
    private int conTraversed;

    /**
     * Resets the cursor to the first pool, which iterator() has already rotated to the front.
     */
    public ContainersOnFSIterator() {
      spCursor = 0;
      int n = containersOnSPs.size();
      this.perSpConIterators = new ArrayList<Iterator<Integer>>(n);
      for (ContainersOnSP csp : containersOnSPs) {
        perSpConIterators.add(csp.containersRR.iterator());
      }
    }

    @Override
    public boolean hasNext() {
      // Ends after numContainers ids have been returned in total, regardless of which pools they
      // came from.
      return (conTraversed < numContainers);
    }

    void advanceSPCursor() {
      spCursor++;
      if (spCursor >= containersOnSPs.size()) {
        spCursor = 0;
      }
    }

    /**
     * Skips pools whose ready list is used up; hasNext guarantees that some pool still has an id,
     * provided numContainers matches the lists.
     */
    @Override
    public Integer next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      Iterator<Integer> iter = perSpConIterators.get(spCursor);
      // skip sps that have no more containers
      while (!iter.hasNext()) {
        advanceSPCursor();
        iter = perSpConIterators.get(spCursor);
      }
      currentCid = iter.next();
      conTraversed++;
      return currentCid;
    }

    /**
     * Must directly follow next. For example, with pools A[1,2] and B[3], next returns 1 and
     * consume leaves A with ready [2] and consumed [1] and moves to B, so the following next
     * returns 3.
     */
    public void consume() {
      // Move data from containerRR to consumedContainers
      perSpConIterators.get(spCursor).remove();
      ContainersOnSP csp = containersOnSPs.get(spCursor);
      csp.consumedContainers.add(currentCid);
      advanceSPCursor();
    }

    /**
     * Drops the last returned container entirely; decrementing both counters keeps the number of
     * ids hasNext still allows unchanged, and the cursor stays on the same pool.
     */
    @Override
    public void remove() {
      perSpConIterators.get(spCursor).remove();
      numContainers--;
      conTraversed--;
    }
  }
}

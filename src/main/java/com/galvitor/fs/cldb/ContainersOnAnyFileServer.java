/*
 * Tracks the container ids on one file server in two structures: a set used for membership tests
 * and a linked list used as a round-robin assign cache. Some methods update both structures, while
 * others touch only the set or only the list, so the two can hold different contents. The Iterator
 * methods work only on the head of the list: next reads the head without removing it, and remove
 * pops the head and also drops it from the set.
 */
package com.galvitor.fs.cldb;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Keeps track of Containers on an FS, not restricting them perSP.
 */
class ContainersOnAnyFileServer implements Iterator<Integer> {

  /**
   * Membership set with no duplicates, independent of the order in the list.
   */
  private Set<Integer> containers = new HashSet<Integer>();
  /**
   * Ordered assign cache; unlike the set, it can hold the same id more than once.
   */
  private LinkedList<Integer> containersRR = new LinkedList<Integer>();

  void addLast(int cid) {
    containersRR.addLast(cid);
    containers.add(cid);
  }

  void addAll(List<Integer> cids) {
    containersRR.addAll(cids);
    containers.addAll(cids);
  }

  @Override
  public boolean hasNext() {
    return !containersRR.isEmpty();
  }

  /**
   * Peeks at the head without advancing, so repeated calls return the same id; on an empty list,
   * getFirst throws NoSuchElementException.
   */
  @Override
  public Integer next() {
    return containersRR.getFirst();
  }

  public Integer getAtPosition(int i) {
    return containersRR.get(i);
  }

  @Override
  public void remove() {
    Integer c = containersRR.remove();
    containers.remove(c);
  }

  /**
   * The id is dropped from the list only when the set held it, and then only its first occurrence.
   */
  boolean removeContainer(Integer cid) {
    if (containers.remove(cid)) {
      containersRR.remove(cid);
      return true;
    }
    return false;
  }

  boolean containsContainer(Integer cid) {
    return containers.contains(cid);
  }

  /**
   * Adds only to the set, so the id is not handed out by the list.
   */
  boolean addContainer(Integer cid) {
    return containers.add(cid);
  }

  public boolean addToAssignCache(Integer containerId) {
    return containersRR.add(containerId);
  }

  /**
   * Inserts at the given index; an index beyond the list size throws.
   */
  public void addToAssignCache(int slot, Integer containerId) {
    containersRR.add(slot, containerId);
  }

  boolean removeFromContainersList(Integer cid) {
    return containers.remove(cid);
  }

  public Integer removeFirstElemFromAssignCache() {
    return containersRR.removeFirst();
  }

  public void appendToAssignCache(Integer cid) {
    containersRR.addLast(cid);
  }

  int getAssignCacheSize() {
    return containersRR.size();
  }

  boolean isAssignCacheEmpty() {
    return containersRR.isEmpty();
  }
}

package com.galvitor.fs.cldb;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

/* Iterates round-robin over a set of instance iterators,
 * taking one element from each in turn.
 */
class InstanceIterator implements Iterator<Integer> {
  private LinkedList<Iterator<Integer>> list = new LinkedList<Iterator<Integer>>();
  private Iterator<Integer> lastIter;

  void addInstance(Iterator<Integer> inst) {
    if (inst.hasNext())
      list.add(inst);
  }

  void shuffle() {
    // Randomizes which instance is visited first; the round-robin rotation then proceeds from that
    // order.
    Collections.shuffle(list);
  }

  @Override
  public boolean hasNext() {
    if (list.isEmpty())
      return false;

    // Discards exhausted iterators from the head so the head always has an element when true is
    // returned.
    Iterator<Integer> iter = list.get(0);
    while ((iter != null) && (!iter.hasNext())) {
      list.remove();
      if (list.isEmpty())
        iter = null;
      else
        iter = list.get(0);
    }

    if (iter == null)
      return false;
    else
      return true;
  }

  @Override
  public Integer next() {
    Iterator<Integer> iter = list.remove();
    while ((iter != null) && (!iter.hasNext())) {
      iter = list.remove();
    }

    if (iter == null) {
      return null;
    }

    Integer n = iter.next();
    // Moving the used iterator to the tail makes it the last one touched; remove() uses the
    // iterator recorded here.
    lastIter = iter;
    list.addLast(iter);      // putting this to the end of the queue
    return n;
  }

  @Override
  public void remove() {
    // lastIter is the iterator that produced the previous next() result.
    lastIter.remove();
  }
}

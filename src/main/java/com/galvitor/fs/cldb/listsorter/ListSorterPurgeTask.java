/*
 * Singleton Runnable that tracks GenericSorter instances holding a cached sorted list; each run
 * asks every tracked sorter to purge its expired cache and forgets the ones that did. A sorter
 * rejoins the set when its getSortedList next builds a non-null list.
 */
package com.galvitor.fs.cldb.listsorter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/*
 * Task to purge List cache for all types of GenericSorter objects
 */
public class ListSorterPurgeTask implements Runnable {

  private static ListSorterPurgeTask instance = new ListSorterPurgeTask();
  private static Set<GenericSorter<?>> sorters = new HashSet<GenericSorter<?>>();

  private ListSorterPurgeTask() {
  }

  public static ListSorterPurgeTask getInstance() {
    return instance;
  }

  public void run() {
    synchronized (sorters) {
      Iterator<GenericSorter<?>> iterator = sorters.iterator();
      while (iterator.hasNext()) {
        GenericSorter<?> gs = iterator.next();
        // True only when the sorter's cache had expired and was cleared; unexpired sorters stay
        // for a later run.
        if (gs.purgeExpiredList()) {
          iterator.remove();
        }
      }
    }
  }

  public void addToPurgeList(GenericSorter<?> gs) {
    synchronized (sorters) {
      sorters.add(gs);
    }
  }
}

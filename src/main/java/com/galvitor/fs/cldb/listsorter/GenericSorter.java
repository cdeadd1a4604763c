package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches one list per sort key name. All keys share a single creation time, so the whole cache
 * expires at once, getSortedListRefreshSeconds after the last purge.
 */
public abstract class GenericSorter<T> {
  private static final Log LOG = LogFactory.getLog(GenericSorter.class);

  /**
   * Starting at 0 makes the first lookup a miss, and the purge that follows starts the first
   * window.
   */
  private long listCreateTimeInMillis = 0;
  public CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

  // Map maintains cached copy of sorted list
  private Map<String, List<T>> sortedListMap = new ConcurrentHashMap<>();

  public abstract void sortList(List<T> list, CLDBProto.ListSortKey sortingKey);

  protected abstract List<T> getFreshList(CLDBProto.ListSortKey sortingKey);

  private long getValidDurationMillis() {
    // Returns an expiry instant, not a length. A cache created at 1,000 ms with a 30 s refresh
    // gives 31,000 ms.
    return listCreateTimeInMillis + (getSortedListRefreshSeconds() * 1000);
  }

  /**
   * Seconds a built list stays cached; 0 turns caching off. Sorters override it to read their own
   * setting.
   */
  protected int getSortedListRefreshSeconds() {
    return conf.getSortedListRefreshSeconds();
  }

  public List<T> getSortedList(CLDBProto.ListSortKey sortingKey) {

    if (getSortedListRefreshSeconds() == 0) {
      // Caching disabled, always return a fresh list
      return getFreshList(sortingKey);
    }

    long now = System.currentTimeMillis(); // get current time once

    List<T> list = sortedListMap.get(sortingKey.name());

    // Check if entry already exists in cached list
    if ((now <= getValidDurationMillis()) && (list != null)) {
      // Return active cache
      logMessage("returning cached sorted list for key " + sortingKey.name());
      return list;
    }

    // Entry was not found in Map or has expired
    purgeExpiredList(); // removes old expired entries if any

    logMessage("building sorted list for key " + sortingKey.name());
    // A null list is returned to the caller without being cached.
    list = buildSortedList(sortingKey);

    // Purge List cache once in a while
    if (list != null) {
      ListSorterPurgeTask.getInstance().addToPurgeList(this);
    }
    return list;
  }

  protected void logMessage(String str) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(str);
    }
  }

  private synchronized List<T> buildSortedList(CLDBProto.ListSortKey sortingKey) {
    List<T> freshList = getFreshList(sortingKey);

    if (freshList == null) {
      // Not able to fetch list. Dont update map
      return null;
    }

    this.sortedListMap.put(sortingKey.name(), freshList);
    return freshList;
  }

  protected int compareLong(Long l1, Long l2) {
    return l1.compareTo(l2);
  }

  protected int compareString(String s1, String s2) {
    // Nulls compare as empty strings, so null and "" are equal.
    if (s1 == null) {
        s1 = "";
    }
    if (s2 == null) {
        s2 = "";
    }
    return s1.compareTo(s2);
  }

  protected int compareBoolean(Boolean b1, Boolean b2) {
    return b1.compareTo(b2);
  }

  protected int compareStringIgnoreCase(String s1, String s2) {

    if (s1 == null) {
        s1 = "";
    }
    if (s2 == null) {
        s2 = "";
    }
    return s1.compareToIgnoreCase(s2);
  }

  /**
   * Returns true only when it cleared the cache. ListSorterPurgeTask then drops this sorter until
   * its next build.
   */
  public synchronized boolean purgeExpiredList()   {
    // Expire entire cached Map list
    if (System.currentTimeMillis() > getValidDurationMillis()) {
      // Purge entries
      logMessage("clearing/expiring cached sorted list");

      this.sortedListMap.clear();
      listCreateTimeInMillis = System.currentTimeMillis();
      return true;
    }
    return false;
  }
}

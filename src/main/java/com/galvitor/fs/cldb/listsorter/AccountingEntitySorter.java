/*
 * Sorts accounting-entity keys for list views by name, type, quota, advisory quota, disk usage or
 * volume count. getFreshList takes the keys from the AeMap captured at construction and sorts them
 * in place through sortList. Name and type come from the AeKey itself. The other orders look up
 * each key's AeProperties through the same AeMap during every comparison. One eagerly built
 * instance is shared by all callers, and the refresh interval is read from CLDB configuration.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.AeMap;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.AeKey;
import com.galvitor.fs.cldb.proto.CLDBProto.AeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountingEntitySorter extends GenericSorter<AeKey> {

  private static final Logger LOG =  LogManager.getLogger(AccountingEntitySorter.class);
  /**
   * Set once in the constructor, so every property lookup in this sorter uses the AeMap the server
   * holder returned when the class was first initialized.
   */
  private final AeMap aeMap;

  /**
   * Runs during static initialization through the instance field, so CLDBServerHolder must already
   * hold its AeMap the first time this class is touched.
   */
  private AccountingEntitySorter() {
    aeMap = CLDBServerHolder.getInstance().getAeMap();
  }

  /**
   * Created when the class loads. getInstance returns this one object, so all callers share the
   * same aeMap reference.
   */
  private static AccountingEntitySorter instance = new AccountingEntitySorter();

  public static AccountingEntitySorter getInstance() {
    return instance;
  }

  /**
   * Reads the configuration holder on each call rather than caching the value, so a changed
   * setting is picked up on the next call.
   */
  @Override
  protected int getSortedListRefreshSeconds() {
    return CLDBConfigurationHolder.getInstance().getSortedListRefreshSeconds();
  }

  /**
   * Sorts in place the list that getAeKeys returns, so that list must be mutable; Collections.sort
   * throws UnsupportedOperationException on a list that cannot be modified.
   */
  @Override
  protected List<AeKey> getFreshList(ListSortKey sortingKey) {
    List<AeKey> aeList = aeMap.getAeKeys();
    sortList(aeList, sortingKey);
    return aeList;
  }

  /**
   * Name and type compare fields of the key; the other supported keys compare AeProperties values.
   * Any other sort key is logged at error level and leaves the list in its given order. A null
   * sortingKey throws NullPointerException from the enum switch.
   */
  public void sortList(List<AeKey> aeList, ListSortKey sortingKey) {
    switch (sortingKey) {
      case EntityName:
        sortByName(aeList);
        break;
      case EntityType:
        sortByType(aeList);
        break;
      case EntityQuota:
        sortByQuota(aeList);
        break;
      case EntityAdvisoryQuota:
        sortByAdvisoryQuota(aeList);
        break;
      case EntityDiskUsage:
        sortByDiskUsage(aeList);
        break;
      case EntityVolumeCount:
        sortByVolumeCount(aeList);
        break;
      default:
        LOG.error("sortList: unsuported sortKey: {}", sortingKey);
    }
  }

  private AeProperties getAeProperty(AeKey key) {
    return aeMap.getAeProperty(key);
  }

  /**
   * Collections.sort is stable, so entities whose names are equal ignoring case keep their
   * previous relative order.
   */
  private void sortByName(List<AeKey> list) {
    Collections.sort(list, new Comparator<AeKey>() {
          public int compare(AeKey key1, AeKey key2) {
            String s1 = key1.getName();
            String s2 = key2.getName();
            return compareStringIgnoreCase(s1, s2);
          }
        }
    );
  }

  private void sortByType(List<AeKey> list) {
    Collections.sort(list, new Comparator<AeKey>() {
          public int compare(AeKey key1, AeKey key2) {
            boolean b1 = key1.getType();
            boolean b2 = key2.getType();
            return compareBoolean(b1,b2);
          }
        }
    );
  }

  private void sortById(List<AeKey> list) {
    Collections.sort(list, new Comparator<AeKey>() {
          public int compare(AeKey key1, AeKey key2) {
            AeProperties ae1 = getAeProperty(key1);
            AeProperties ae2 = getAeProperty(key2);
            int i1 = ae1.getAeId();
            int i2 = ae2.getAeId();
            return i1 - i2;
          }
        }
    );
  }

  private void sortByEmail(List<AeKey> list) {
    Collections.sort(list, new Comparator<AeKey>() {
          public int compare(AeKey key1, AeKey key2) {
            AeProperties ae1 = getAeProperty(key1);
            AeProperties ae2 = getAeProperty(key2);
            String s1 = ae1.getEmail();
            String s2 = ae2.getEmail();
            return compareStringIgnoreCase(s1, s2);
          }
        }
    );
  }

  private void sortByQuota(List<AeKey> list) {
    Collections.sort(list, new Comparator<AeKey>() {
          public int compare(AeKey key1, AeKey key2) {
            // Properties are fetched from aeMap on every comparison, not cached, so sorting n keys
            // costs two lookups per comparison, on the order of n log n lookups in all.
            AeProperties ae1 = getAeProperty(key1);
            AeProperties ae2 = getAeProperty(key2);
            long l1 = ae1.getQuotaSizeMB();
            long l2 = ae2.getQuotaSizeMB();
            return compareLong(l1, l2);
          }
        }
    );
  }

  private void sortByAdvisoryQuota(List<AeKey> list) {
    Collections.sort(list, new Comparator<AeKey>() {
          public int compare(AeKey key1, AeKey key2) {
            AeProperties ae1 = getAeProperty(key1);
            AeProperties ae2 = getAeProperty(key2);
            long l1 = ae1.getQuotaAdvisorySizeMB();
            long l2 = ae2.getQuotaAdvisorySizeMB();
            return compareLong(l1, l2);
          }
        }
    );
  }

  private void sortByDiskUsage(List<AeKey> list) {
    Collections.sort(list, new Comparator<AeKey>() {
          public int compare(AeKey key1, AeKey key2) {
            AeProperties ae1 = getAeProperty(key1);
            AeProperties ae2 = getAeProperty(key2);
            long l1 = ae1.getUsedSizeMB();
            long l2 = ae2.getUsedSizeMB();
            return compareLong(l1, l2);
          }
        }
    );
  }

  private void sortByVolumeCount(List<AeKey> list) {
    Collections.sort(list, new Comparator<AeKey>() {
          public int compare(AeKey key1, AeKey key2) {
            AeProperties ae1 = getAeProperty(key1);
            AeProperties ae2 = getAeProperty(key2);
            int i1 = ae1.getAeVolumeCount();
            int i2 = ae2.getAeVolumeCount();
            // Plain subtraction gives ascending order: counts 3 and 5 yield -2, so the entity with
            // 3 volumes comes first.
            return i1 - i2;
          }
        }
    );
  }
}

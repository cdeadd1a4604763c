/*
 * Sorts lists of file filter properties in place, either by filter name through the inherited
 * string comparison or by numeric filter id in ascending order, and exposes one shared instance.
 * sortList is the entry point. The list is handed in already built, so the fresh-list hook only
 * logs an error and returns null.
 */
package com.galvitor.fs.cldb.filefilter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileFilterListSorter extends
  GenericSorter<Common.FileFilterProperties> {
  private static final Logger LOG = LogManager.getLogger(FileFilterListSorter.class);

  private static FileFilterListSorter instance =
      new FileFilterListSorter();
  private FileFilterListSorter() {
  }
  public static FileFilterListSorter getInstance() {
    return (instance);
  }

  /**
   * The refresh interval comes from the shared server configuration and is read on every call
   * rather than cached here.
   */
  protected int getSortedListRefreshSeconds() {
    return (CLDBConfigurationHolder.getInstance().getSortedListRefreshSeconds());
  }

  public void sortList(List<Common.FileFilterProperties> fList, CLDBProto.ListSortKey sortingKey) {
    switch (sortingKey) {
      case FilterName:
        sortByName(fList);
        break;
      case FilterID:
        sortById(fList);
        break;
      // Any other key leaves the list in its incoming order and only logs a warning.
      default:
        LOG.warn(
          "sortList: Unsupported sort key: {}", sortingKey);
        break;
    }
  }

  protected List<Common.FileFilterProperties> getFreshList(CLDBProto.ListSortKey sortingKey) {
    LOG.error("This should be never called.");
    return (null);
  }

  private void sortByName(final List<Common.FileFilterProperties> fList) {
    Collections.sort(fList, new Comparator<Common.FileFilterProperties>() {
        @Override
        public int compare(Common.FileFilterProperties f1, Common.FileFilterProperties f2) {
          String f1name = f1.getFilterName();
          String f2name = f2.getFilterName();
          return compareString(f1name, f2name);
        }});
  }

  private void sortById(final List<Common.FileFilterProperties> fList) {
    Collections.sort(fList, new Comparator<Common.FileFilterProperties>() {
        @Override
        public int compare(Common.FileFilterProperties f1, Common.FileFilterProperties f2) {
          // Ids are boxed so that Integer.compareTo gives ascending order; for example, ids 7, 3,
          // 5 sort to 3, 5, 7.
          Integer f1Id = f1.getFilterId();
          Integer f2Id = f2.getFilterId();
          return f1Id.compareTo(f2Id);
        }});
  }
}

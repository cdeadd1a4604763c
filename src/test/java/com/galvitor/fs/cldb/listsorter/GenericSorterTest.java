/*
 * Tests GenericSorter through NameSorter, a subclass that builds a fixed four-name list, counts
 * its builds and sorts with compareStringIgnoreCase. getSortedList is expected to call
 * getFreshList once and then return that same list object while getSortedListRefreshSeconds stays
 * positive.
 */
package com.galvitor.fs.cldb.listsorter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class GenericSorterTest {

  static class NameSorter extends GenericSorter<String> {
    int refreshSeconds = 60;
    /**
     * Counts getFreshList calls, so a test can tell a cached list from a rebuilt one.
     */
    int builds = 0;

    @Override
    protected int getSortedListRefreshSeconds() {
      return refreshSeconds;
    }

    @Override
    public void sortList(List<String> list, CLDBProto.ListSortKey key) {
      Collections.sort(list, new Comparator<String>() {
        public int compare(String a, String b) {
          return compareStringIgnoreCase(a, b);
        }
      });
    }

    @Override
    protected List<String> getFreshList(CLDBProto.ListSortKey key) {
      builds++;
      // Each build copies into a new ArrayList, so a rebuilt list is a different object, which the
      // cache test checks by identity.
      List<String> l = new ArrayList<String>(Arrays.asList("beta", null, "Alpha", "gamma"));
      sortList(l, key);
      return l;
    }
  }

  /** Case is ignored and a null name sorts as the empty string, first. */
  @Test
  public void sortsIgnoringCaseWithNullsFirst() {
    NameSorter s = new NameSorter();
    List<String> l = s.getSortedList(CLDBProto.ListSortKey.VolumeName);
    assertEquals(Arrays.asList(null, "Alpha", "beta", "gamma"), l);
  }

  /** A built list is served from the cache until it is purged; 0 seconds turns caching off. */
  @Test
  public void cachesUntilPurged() {
    NameSorter s = new NameSorter();
    List<String> first = s.getSortedList(CLDBProto.ListSortKey.VolumeName);
    assertSame(first, s.getSortedList(CLDBProto.ListSortKey.VolumeName));
    assertEquals(1, s.builds);
    // With refresh at 0, the next call builds again: builds goes from 1 to 2 and a new list object
    // comes back.
    s.refreshSeconds = 0;
    assertNotSame(first, s.getSortedList(CLDBProto.ListSortKey.VolumeName));
    assertEquals(2, s.builds);
  }
}

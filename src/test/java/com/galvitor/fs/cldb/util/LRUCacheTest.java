package com.galvitor.fs.cldb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LRUCacheTest {

  /** The least recently used entry goes first; a get counts as a use. */
  @Test
  public void evictsLeastRecentlyUsed() {
    LRUCache<Integer, String> cache = new LRUCache<Integer, String>(2);
    cache.put(1, "a");
    cache.put(2, "b");
    assertEquals("a", cache.get(1));
    cache.put(3, "c");
    assertNull(cache.get(2));
    assertEquals("a", cache.get(1));
    assertEquals("c", cache.get(3));
    assertEquals(2, cache.size());
    cache.clear();
    assertEquals(0, cache.getAllValues().size());
  }
}

/*
 * Bounded key-value cache that evicts the least recently accessed entry once it holds more than
 * maxSize entries. A LinkedHashMap in access order is wrapped in a synchronized map, so each call
 * takes the map's lock.
 */
package com.galvitor.fs.cldb.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRU cache using a linked hash map.
 *
 */
public class LRUCache<K, V> {

   private static final float hashTableLoadFactor = 0.75f;

   private final Map<K, V> syncMap;

   private final long cacheSize;

   public LRUCache(long maxSize) {
      this.cacheSize = maxSize;

      // Sized so maxSize entries never force a rehash: maxSize 100 gives ceil(133.33)+1 = 135, and
      // 135*0.75 = 101.25 exceeds 100.
      int hashTableCapacity = (int) Math.ceil(cacheSize / hashTableLoadFactor) + 1;
      // The true flag selects access order, so each get moves the entry to the most-recent end.
      LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(hashTableCapacity, 
                                hashTableLoadFactor, true) {

         private static final long serialVersionUID = 1L;

         // (an anonymous inner class)
         @Override
         protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // Checked after each insert; with maxSize 0, the entry just added is evicted at once.
            return size() > LRUCache.this.cacheSize;
         }
      };

      syncMap = Collections.synchronizedMap(map);
   }

   public V get(K key) {
      // A get reorders entries, so even reads need the synchronized wrapper.
      return syncMap.get(key);
   }

   public void put(K key, V value) {
      syncMap.put(key, value);
   }

   public V remove(K key) {
      return syncMap.remove(key);
   }

   public void clear() {
      syncMap.clear();
   }

   public int usedEntries() {
      return syncMap.size();
   }

   public int size() {
      return syncMap.size();
   }

   // Not thread-safe to iterate over collection views of the returned map.
   public Collection<V> getAllValues() {
      return syncMap.values();
   }
}

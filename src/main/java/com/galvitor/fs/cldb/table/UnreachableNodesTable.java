/*
 * Answers whether a node id is present in a long-keyed KvStore table, caching each answer per key
 * for a set number of milliseconds. isKeyExists serves a cached answer while it is fresh;
 * otherwise it looks the key up and caches the result. When the table is not open or the lookup
 * fails, it answers false. openTable attempts to create and open the table at most once per ten
 * minutes and clears the cache when it does.
 */
package com.galvitor.fs.cldb.table;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.KvStoreStaleException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnreachableNodesTable {
    private static final Logger LOG = LogManager.getLogger(com.galvitor.fs.cldb.table.UnreachableNodesTable.class);

    String tableName;
    /**
     * One entry per key ever asked about; entries are never evicted, only dropped when openTable
     * clears the map.
     */
    private Map<Long, UnreachableNodesCacheEntry> slaveUnreachableNodesCache;
    private KvStore<Long> table;
    private boolean isTableOpened;
    private int validityTimeInCacheInMSECS;
    Table tableStore  = Table.getInstance();
    /**
     * Time of the last open attempt, used to throttle openTable; the starting value of 0 lets the
     * first call through.
     */
    long openAttemptedTime;

    public UnreachableNodesTable(String name, KvStoreClient kvClnt, Security.CredentialsMsg cldbCredentials,
            int validityTimeInMsecs) {
        table = new KvStore<Long>(kvClnt, cldbCredentials);
        isTableOpened = false;
        tableName = name;
        validityTimeInCacheInMSECS = validityTimeInMsecs;
        slaveUnreachableNodesCache = new ConcurrentHashMap<Long, UnreachableNodesCacheEntry>();
        openAttemptedTime = 0;
    }

    int getCacheValidityTime() {
        return validityTimeInCacheInMSECS;
    }

    /**
     * The throttle is checked before the open state and the time is stamped before
     * createAndOpenTable, so a failed open also waits ten minutes before the next try.
     */
    public synchronized void openTable() {
        long interval = 600000;
        if (openAttemptedTime + interval > System.currentTimeMillis()) {
            return;
        }
        try {
            if (!isTableOpened) {
                openAttemptedTime = System.currentTimeMillis();
                // Clearing before opening drops the false answers cached after failed lookups.
                slaveUnreachableNodesCache.clear();
                tableStore.createAndOpenTable(tableName, table, Common.FSKeyType.LongKey.getNumber(), false);
                isTableOpened = true;
            }
        } catch (Exception e) {
            isTableOpened = false;
            LOG.debug("Couldn't open unreachable node table:{} it is  treated as data not present", tableName);
        }
    }

    /**
     * Key is present in the table or not table open will be attempted from here if table is not
     * opened.
     * @param key node key to look up
     * @return true if the key is present in the table
     */
    public boolean isKeyExists(Long key) {
        long now = System.currentTimeMillis();

        // Double-checked creation under the map's lock gives concurrent callers for one key the
        // same entry, so the per-entry lock below serializes lookups of that key.
        UnreachableNodesCacheEntry cacheEntry = slaveUnreachableNodesCache.get(key);
        if (cacheEntry == null) {
            synchronized (slaveUnreachableNodesCache) {
                cacheEntry = slaveUnreachableNodesCache.get(key);
                if (cacheEntry == null) {
                    cacheEntry = new UnreachableNodesCacheEntry();
                    slaveUnreachableNodesCache.put(key, cacheEntry);
                }
            }
        }
        synchronized (cacheEntry) {
            // A new entry has addedTime 0, so it is stale on first use and forces a lookup.
            if (cacheEntry.isValid(now)) {
                return cacheEntry.isEntryOnTable();
            }
            if (isTableOpened) {
                try {
                    byte[] data = null;
                    data = table.lookup(key);
                    if (data == null) {
                        cacheEntry.fillCache(false, now);
                        return false;
                    } else {
                        cacheEntry.fillCache(true, now);
                        return true;
                    }
                } catch (KvStoreStaleException e) {
                    // A stale store is marked closed and reopened through openTable, which may be
                    // throttled; in the meantime the answer is cached as false.
                    LOG.info("isKeyExists: KvStoreStaleException for unreachable nodes table:{}. Exception message:{}. Action:Will open table again", tableName, e.getMessage());
                    cacheEntry.fillCache(false, now);
                    isTableOpened = false;
                    openTable();
                } catch (Exception e) {
                    cacheEntry.fillCache(false, now);
                }
                return false;
            } else {
                // Without an open table nothing is cached, so each call retries openTable until it
                // succeeds or the throttle stops it.
                openTable();
                return false;
            }
        }
    }

    private class UnreachableNodesCacheEntry {

        boolean entryOnTable = false;
        long addedTime = 0;

        UnreachableNodesCacheEntry() {

        }

        void fillCache(boolean isPresent, long now) {
            entryOnTable = isPresent;
            addedTime = now;
        }

        /**
         * An entry is fresh through addedTime plus the validity time, inclusive; e.g. filled at
         * 1000 with 5000 ms validity, it is used up to now = 6000 and looked up again at 6001.
         */
        boolean isValid(long now) {
            int validityTime = getCacheValidityTime();
            return ((addedTime + validityTime) >= now);
        }

        boolean isEntryOnTable() {
            return entryOnTable;
        }
    }
}

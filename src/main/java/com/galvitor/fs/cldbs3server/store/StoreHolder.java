/*
 * Keeps one TableInfoInMemory per registered table name, stored in a map chosen by the key class.
 * tableLoc records which class, and so which map, each name uses. All methods synchronize on the
 * holder, so lookups and registration do not interleave.
 */
package com.galvitor.fs.cldbs3server.store;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StoreHolder {
    private static final Logger LOG = LogManager.getLogger(StoreHolder.class);

    Map<String, TableInfoInMemory<Integer>> intLocMap = new HashMap<String, TableInfoInMemory<Integer>>();
    Map<String, TableInfoInMemory<String>> strLocMap = new HashMap<String, TableInfoInMemory<String>>();
    Map<String, TableInfoInMemory<Long>>  longLocMap = new HashMap<String, TableInfoInMemory<Long>>();

    Map<String, Class<?>> tableLoc = new HashMap<String, Class<?>>();

    /**
     * Returns the table's TableInfoInMemory, not a name, or null for an unregistered table.
     */
    public synchronized TableInfoInMemory<?> getTableName(String tableName) {
        if (getTableKeyType(tableName) == String.class) {
            return strLocMap.get(tableName);
        }
        if (getTableKeyType(tableName) == Long.class) {
            return longLocMap.get(tableName);
        }
        if (getTableKeyType(tableName) == Integer.class) {
            return intLocMap.get(tableName);
        }
        return null;
    }

    public synchronized Class<?> getTableKeyType(String tableName) {
        if (tableLoc.containsKey(tableName) == false) {
            return null;
        }
        return tableLoc.get(tableName);
    }

    /**
     * Registering a name again replaces its entry, and if the constructor throws nothing is
     * recorded. Example: prefix "/a/" and name "t" give path "/a/t", whose table name becomes "t".
     */
    public synchronized void addTable(String tableName, Class<?> keyType, String tablePrefixPath)
        throws Exception {

        if (keyType == String.class) {
            strLocMap.put(tableName, new TableInfoInMemory<String>(tablePrefixPath + tableName));
        } else if (keyType == Integer.class) {
            intLocMap.put(tableName, new TableInfoInMemory<Integer>(tablePrefixPath + tableName));
        } else if (keyType == Long.class) {
            longLocMap.put(tableName, new TableInfoInMemory<Long>(tablePrefixPath + tableName));
        } else {
            // Other key types are not registered.
            return;
        }
        // Reached only for the three supported classes, so every class in tableLoc has a matching
        // map.
        tableLoc.put(tableName, keyType);
    }
}

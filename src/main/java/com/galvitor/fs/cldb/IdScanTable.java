package com.galvitor.fs.cldb;

import com.galvitor.kvstore.KvTable;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * An object that scans a table of KvRows identifiers that are stored in Integer
 * {@link KvTable}s.
 */

public class IdScanTable {

    /**
     * The tables to scan
     */
    private final List<KvTable<Integer>> tables 
        = new ArrayList<KvTable<Integer>>();
    
    /**
     * The scanner used by this ids scanning table.
     */
    private final IdScanner scanner;
    
    /**
     * Constructs an ID Scan Table over the given tables. Only
     * {@link #getAssignableIdsBitMap(Integer, Integer, BitSet)} will cause actual scans.
     * @param tablesToScan the tables in which to scan ids.
     * @param idScanner The ID scanner for scanning the table.
     */
    public IdScanTable(final List<? extends KvTable<Integer>> tablesToScan, 
            final IdScanner idScanner) {
        // A null list starts empty. The references are copied, so later changes to the caller's
        // list are not seen.
        if (tablesToScan != null) {
            tables.addAll(tablesToScan);
        }
        if (idScanner == null) {
            throw new NullPointerException(
                    "null idScanner argument to constructor");
        }
        scanner = idScanner;
    }

    /**
     * Constructs an empty ID Scan Table. Only {@link #getAssignableIdsBitMap(Integer, Integer, BitSet)}
     * will cause actual scans.
     * @param idScanner The ID scanner for scanning the table.
     */
    public IdScanTable(final IdScanner idScanner) {
        if (idScanner == null) {
            throw new NullPointerException(
                    "null idScanner argument to constructor");
        }
        scanner = idScanner;
    }

    /**
     * A null table is rejected with false rather than stored.
     */
    synchronized boolean addTable(final KvTable<Integer> scanTable){
        if (scanTable == null) {
            return false;
        }
        return tables.add(scanTable);
    }

    /**
     * A null list makes ArrayList.addAll throw NullPointerException.
     */
    synchronized boolean addTables(final List<? extends KvTable<Integer>> scanTables){
        return tables.addAll(scanTables);
    }
    
    synchronized void clearTables() {
        tables.clear();
    }

    /**
     * Scans tables for assignable ID numbers and returns them in a BitSet.
     * 
     * @param startId The minumum ID number to consider assignable. Part of the
     *            range that include startId to endId, exclusive.
     * @param endId The maximum ID number to consider assignable. Part of the
     *            range from startId to endId, exclusive.
     * @param bitMap If non-null, the bitmap is updated to indicate an set bit
     *            corresponds to the unassigned id, where the bit number plus
     *            startId is assignable in any active table. 
     *            
     * @return bitMap, or null if bitMap is null.
     */
    synchronized BitSet getAssignableIdsBitMap(Integer startId, Integer endId,
            BitSet bitMap) {
        if (bitMap == null) {
            return bitMap;
        }

        // Every table is scanned into the same bitmap. With no tables, the bitmap comes back
        // unchanged.
        for (KvTable<Integer> table : tables) {
            scanner.getAssignableIds(table, startId, endId, bitMap);
        }
 
        return bitMap;
    }
}

package com.galvitor.fs.cldb;

import com.galvitor.kvstore.KvTable;

import java.util.BitSet;

/**
 * An object capable of scanning a Row id table for assigned or unassigned ids.
 * The IdScan finds the key type for the table, and scans it for row assignment
 * to allow or assist in assigning new ids.
 */

public interface IdScanner {

    /**
     * Set bits for _possible_ ids in the bitmap corresponding to available rows
     * in the table where ids are the keys.
     * 
     * @param sourcekvtable The table to scan.
     * @param startId The minimum id in the bitmap (inclusive) corresponding to
     *            bit 0.
     * @param endId The maximum id in the bitmap plus 1 (exclusive) corresponding
     *            to bit map.length in the bit map.
     * @param bitMap A bitmap to indicate which ids are available. If null, no
     *            bitmap observation is made.
     * @return the bitMap or null if the bitMap is null. A bitMap indicating the
     *         observed free key rows available. A set bit indicates an assign
     *         able id.
     */
    BitSet getAssignableIds(KvTable<Integer> sourcekvtable,
                             Integer startId,
                             Integer endId,
                             BitSet bitMap);
}

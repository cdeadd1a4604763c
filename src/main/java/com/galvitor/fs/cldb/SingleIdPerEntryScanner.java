/*
 * Marks in a caller's BitSet every key that a KvTable scan between startId and endId returns, with
 * bit positions relative to startId. Key 1003 scanned from startId 1000 sets bit 3. A shared
 * instance is available through getInstance.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.KvTableScanner;

import java.util.BitSet;

public class SingleIdPerEntryScanner implements IdScanner {

    private static IdScanner s_instance = new SingleIdPerEntryScanner();

    public static IdScanner getInstance() {
        return s_instance;
    }

    public SingleIdPerEntryScanner() {
    }

    public BitSet getAssignableIds(KvTable<Integer> table, Integer startId, Integer endId, BitSet bitMap) {
        // A null bitmap gives null, and a null scanner returns the bitmap untouched.
        if(bitMap == null) {
            return null;
        }
        KvTableScanner scanner = table.getScanner(startId, endId, true);
        if(scanner == null) {
            return bitMap;
        }
        Fileserver.KvMsg msg = null;
        while((msg = scanner.next()) != null) {
            int cid = msg.getKey().getIntKey();
            bitMap.set(cid - startId);
        }
        return bitMap;
    }
}

/*
 * Sets a bit for every snapcid in [startId, endId] that is covered by an entry of a key-value
 * table. Each entry covers a block of blockCount consecutive snapcids starting at its key.
 * getScanner does a near lookup at startId and starts from the left neighbour when there is one,
 * otherwise the right. A block beginning below startId can therefore still be counted.
 * getAssignableIds then walks entries forward until one starts past endId.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.KvTableScanner;

import java.util.BitSet;

class SnapshotDBLiteCidScanner implements IdScanner {

  private static IdScanner s_instance = new SnapshotDBLiteCidScanner();

  public static IdScanner getInstance() {
    return s_instance;
  }
  
  @Override
  public BitSet getAssignableIds(KvTable<Integer> table, Integer startId, Integer endId, BitSet cidBitMap) {
    KvTableScanner cidScanner = getScanner(table, startId, endId);
    if (cidScanner == null) {
      // No neighbour on either side means there is no entry near startId, so the caller's bitmap
      // comes back unchanged.
      return cidBitMap;
    }
    Fileserver.KvMsg msg;
    while ((msg = cidScanner.next()) != null) {
      Integer entryStartCid = table.getKeyFromKvStoreKey(msg.getKey());
      com.galvitor.fs.cldb.proto.SnapshotDB.SnapcidToSnapIdMapEntry value = null;
      try {
        value = com.galvitor.fs.cldb.proto.SnapshotDB.SnapcidToSnapIdMapEntry.parseFrom(msg.getValue());
      } catch (InvalidProtocolBufferException e) {
        // An entry that fails to parse aborts the scan with an unchecked KvStoreException rather
        // than being skipped.
        throw new KvStoreException("Unable to parse SnapcidToSnapIdMapEntry", e);
      }
      // Are we done ?
      if (endId < entryStartCid) {
        return cidBitMap;
      }
      // Looks like not, Scanner will return starting from left bucket
      // See if this records is within our interest range.
      int startBit = Math.max(startId, entryStartCid);
      // Example: startId 100, endId 199, entry key 90 with blockCount 20 covers 90..109, giving
      // startBit 100 and endBit 109. A block 50..59 gives endBit 59 below startBit 100, so the
      // loop sets nothing.
      int endBit = Math.min(endId, entryStartCid + value.getBlockCount() - 1);
      
      for (int id = startBit; id <= endBit; id++) {
        // Bits are offset by startId, so bit 0 stands for startId and the bitmap needs
        // endId-startId+1 bits.
        cidBitMap.set(id-startId);
      }
    }
    
    return cidBitMap;
  }
  
  private KvTableScanner getScanner(KvTable<Integer> table, Integer startId, Integer endId) {
    Fileserver.KvstoreLookupNearResponse resp = table.lookupNear(startId);
    if (resp == null) {
      // A missing near-lookup response is an error, not an empty range.
      throw new KvStoreException("Unable to lookup snapcid block for startId " + startId);
    }
    // The left neighbour is preferred so a block starting before startId, which may reach into the
    // range, is scanned too.
    if (isLeftAdjacentKeyPresent(resp)) {
      // lets go left. Going Left start cid is what we get here
      Fileserver.KvMsg msg = resp.getLeftKV();
      Integer startSnapcid = table.getKeyFromKvStoreKey(msg.getKey());
      return table.getScanner(startSnapcid, false);
    } else if (isRightAdjacentKeyPresent(resp)) {
      // lets go right
      Fileserver.KvMsg msg = resp.getRightKV();
      Integer startSnapcid = table.getKeyFromKvStoreKey(msg.getKey());
      return table.getScanner(startSnapcid, false);
    }
    // Neither neigbour is present so presumably this seed is new/unused
    return null;
  }
  
  private boolean isLeftAdjacentKeyPresent(Fileserver.KvstoreLookupNearResponse resp) {
    // An explicit end-of-data flag on the left overrides any left entry in the response.
    if (resp.hasLeftEod()) {
      if (resp.getLeftEod()) {
        return false;
      }
    }
    
    if (resp.hasLeftKV()) {
      if (resp.getLeftKV() != null) {
        return true;
      }
    }
    return false;
  }
  
  private boolean isRightAdjacentKeyPresent(Fileserver.KvstoreLookupNearResponse resp) {
    // Same rule as the left side: a set right end-of-data flag wins over any right entry.
    if (resp.hasRightEod()) {
      if (resp.getRightEod()) {
        return false;
      }
    }
    
    if (resp.hasRightKV()) {
      if (resp.getRightKV() != null) {
        return true;
      }
    }
    return false;
  }
}

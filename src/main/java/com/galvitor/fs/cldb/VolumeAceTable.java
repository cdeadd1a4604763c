/*
 * Caches each volume's ACE message in one shared instance, keyed by volume id. getVolumeAces reads
 * the concurrent map first; on a miss it looks the id up in the volume-ACE store from Table,
 * parses the bytes and caches the result, while putVolumeAces overwrites the cached entry
 * directly.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.kvstore.KvStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeAceTable{
  private static VolumeAceTable s_instance;
  private static final Logger LOG = LogManager.getLogger(VolumeAceTable.class);

  private Map<Integer, Common.VolumeAces> aceCache = new ConcurrentHashMap<>();

  private VolumeAceTable() {

  }
  public static synchronized VolumeAceTable getInstance() {
    if(s_instance == null) {
      s_instance = new VolumeAceTable();
    }
    return s_instance;
  }

  public void putVolumeAces(int volId, Common.VolumeAces volumeAces) {
    aceCache.put(volId, volumeAces);
  }

  public Common.VolumeAces getVolumeAces(int volId) {
    Common.VolumeAces volAces = aceCache.get(volId);

    if (volAces == null) {
      byte[] data = null;
      try {
        KvStore<Integer> volAcesKvStore = Table.getInstance().getVolumeAcesKvStore();
        // A store with no fid has nothing to look up, so the miss returns null and nothing is
        // cached.
        if (volAcesKvStore.getFid() == null) {
          return null;
        }
        data = volAcesKvStore.lookup(volId);
        if (data != null) {
          volAces = Common.VolumeAces.parseFrom(data);
          // Caching here lets later calls for this id skip the store; two racing misses both store
          // a parsed copy, and the last one wins.
          aceCache.put(volId, volAces);
          return volAces;
        } else {
          return  null;
        }
      } catch (InvalidProtocolBufferException e) {
        // On a parse failure volAces is still null, so the method returns null and the bad bytes
        // are read again on the next call.
        LOG.warn("ProtocolBuffer Exception Accessing ACEs for Volume {}", volId);
      }
    }
    return volAces;
  }
}

package com.galvitor.baseutils.tedutils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test event dispatcher: test tools enable numbered events to make the server take failure paths
 * on purpose. An enabled event may also force the return value of an RPC procedure. The event id
 * tells what the event acts on:
 * 0-999 nodes, 1000-1099 volumes, 1100-1199 the container id generator, 1200-1299 the volume
 * manager, 1300-1399 the key-value store, 1400-1499 the CLDB in general, 1600-1699 the S3 service.
 */
public class TedServer {

  public enum EventType {
    NODE_EVENT,
    VOLUME_EVENT,
    CID_GENERATOR_EVENT,
    VOLUME_MANAGER_EVENT,
    KVSTORE_EVENT,
    GENERIC_CLDB_EVENT,
    S3_EVENT,
    INVALID_EVENT
  }

  private final Set<Integer> enabledEvents = ConcurrentHashMap.newKeySet();
  private final TedProcIdRetMap procRetVals = new TedProcIdRetMap();

  public TedServer() {
  }

  public EventType getEventType(int id) {
    if (id >= 0 && id < 1000) return EventType.NODE_EVENT;
    if (id >= 1000 && id < 1100) return EventType.VOLUME_EVENT;
    if (id >= 1100 && id < 1200) return EventType.CID_GENERATOR_EVENT;
    if (id >= 1200 && id < 1300) return EventType.VOLUME_MANAGER_EVENT;
    if (id >= 1300 && id < 1400) return EventType.KVSTORE_EVENT;
    if (id >= 1400 && id < 1500) return EventType.GENERIC_CLDB_EVENT;
    if (id >= 1600 && id < 1700) return EventType.S3_EVENT;
    return EventType.INVALID_EVENT;
  }

  /** Enables event id; with a procedure and a value, that procedure then returns the value. */
  public void enableEvent(int id, Integer procId, Integer retVal) {
    enabledEvents.add(id);
    if (procId != null && retVal != null) {
      procRetVals.addToTedRetValMap(procId, retVal);
    }
  }

  /** Disables event id and drops the forced return value of procId, if given. */
  public void disableEvent(int id, Integer procId) {
    enabledEvents.remove(id);
    procRetVals.removeProcId(procId);
  }

  public boolean eventEnabled(int id) {
    return enabledEvents.contains(id);
  }

  /** The return value forced on procedure procId, null if none. */
  public Integer getTedRetVal(int procId) {
    return procRetVals.getTedRetVal(procId);
  }
}

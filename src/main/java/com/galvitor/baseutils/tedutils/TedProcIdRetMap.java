package com.galvitor.baseutils.tedutils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Return values a test event forces on RPC procedures of one object (a node or a volume), keyed
 * by procedure id.
 */
public class TedProcIdRetMap {
  private final Map<Integer, Integer> retVals = new ConcurrentHashMap<Integer, Integer>();

  public void addToTedRetValMap(Integer procId, Integer retVal) {
    if (procId != null && retVal != null) {
      retVals.put(procId, retVal);
    }
  }

  public void removeProcId(Integer procId) {
    if (procId != null) {
      retVals.remove(procId);
    }
  }

  public Integer getTedRetVal(Integer procId) {
    return procId == null ? null : retVals.get(procId);
  }
}

package com.galvitor.volumemirror.metrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Short names of the mirror metrics (as the guts tool asks for them) to the attributes of the
 * mirror MBean com.galvitor.cldb:service=CLDB,name=mirrorServer.
 */
public class MirrorMetricsNameMap {
  public static final Map<String, String> mirrorMetricsNames;

  static {
    Map<String, String> m = new HashMap<>();
    m.put("nmj", "NumMirrorJobs");
    m.put("nac", "NumActiveContainers");
    m.put("nrc", "NumResyncContainers");
    m.put("dsm", "DataSentMB");
    m.put("dstm", "DataSentThisMinuteMB");
    mirrorMetricsNames = Collections.unmodifiableMap(m);
  }
}

/*
 * Adds a "mirror" group of five absolute-mode columns. Its values come from the mirror MBean
 * connection supplied by MBeanConnectionFactory, and its keys are translated through
 * MirrorMetricsNameMap.mirrorMetricsNames.
 */
package com.galvitor.fs.cldb.counters.guts;

import com.galvitor.volumemirror.metrics.MirrorMetricsNameMap;

import java.util.List;
import java.util.Map;

class MirrorStats {
    private final MBeanConnection mbeanConnection;
    private Map<String, String> attrNameMap;

    MirrorStats(int jmxPort, boolean useLocalhost, boolean useLocalBinding) {
        mbeanConnection = MBeanConnectionFactory.getInstance(jmxPort, useLocalhost, useLocalBinding).getMirrorMBeanConnection();
        attrNameMap = MirrorMetricsNameMap.mirrorMetricsNames;
    }

    void addMirrorStats(List<Metric> metricList) {
        String displayName = "mirror";
        String dispType = "a a a a a";
        String attribNames = "nmj, nac, nrc, dsm, dstm";
        String colNames = "mj, ac, rc, dsm, dstm";
        Metric m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
        metricList.add(m);
    }
}

/*
 * Exposes a Hadoop MetricsRegistry as a JMX dynamic MBean described as "CLDB statistics",
 * registered under "CLDB" and the given service name; shutdown unregisters it when a name was
 * stored.
 */
package com.galvitor.fs.cldb.counters;

import com.galvitor.baseutils.mbeanutils.MBeanUtil;
import org.apache.hadoop.metrics.util.MetricsDynamicMBeanBase;
import org.apache.hadoop.metrics.util.MetricsRegistry;

import javax.management.ObjectName;

public class CLDBService extends MetricsDynamicMBeanBase {
	

	private ObjectName mbeanName;

	public CLDBService(MetricsRegistry mr, String serviceName) {
    super(mr, "CLDB statistics");
		mbeanName = MBeanUtil.registerMBean("CLDB", serviceName, this);
	}
	
	public void shutdown() {
		if (mbeanName != null)
			MBeanUtil.unregisterMBean(mbeanName);
	}
	
}

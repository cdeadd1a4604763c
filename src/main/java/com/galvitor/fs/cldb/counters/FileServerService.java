/*
 * Publishes the metrics in the given registry as one MBean described as "FileServer statistics";
 * the constructor registers it, and shutdown removes it.
 */
package com.galvitor.fs.cldb.counters;

import com.galvitor.baseutils.mbeanutils.MBeanUtil;
import org.apache.hadoop.metrics.util.MetricsDynamicMBeanBase;
import org.apache.hadoop.metrics.util.MetricsRegistry;

import javax.management.ObjectName;

public class FileServerService extends MetricsDynamicMBeanBase {
	/**
	 * Null when registration returned no name.
	 */
	private ObjectName mbeanName;

	/**
	 * Registers this bean under "FileServer"; shutdown unregisters only when registration returned
	 * a name.
	 */
	public FileServerService(MetricsRegistry mr, String serviceName) {
		// The base class exposes the registry's metrics as the bean's attributes.
		super(mr, "FileServer statistics");
		mbeanName = MBeanUtil.registerMBean("FileServer", serviceName, this);
	}

	public void shutdown() {
		if (mbeanName != null)
			MBeanUtil.unregisterMBean(mbeanName);
	}
}

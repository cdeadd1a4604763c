package com.galvitor.baseutils.mbeanutils;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers the services' JMX beans with the platform MBean server under
 * "com.galvitor.cldb:service=<service>,name=<name>", the names the JMX readers
 * (counters.CLDBGuts, counters.CLDBJmxDump) look up.
 */
public class MBeanUtil {
  private static final Log LOG = LogFactory.getLog(MBeanUtil.class);
  static final String DOMAIN = "com.galvitor.cldb";

  /** Returns the bean's name, or null if it could not be registered. */
  public static ObjectName registerMBean(String serviceName, String nameName, Object mbean) {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    try {
      ObjectName name = new ObjectName(DOMAIN + ":service=" + serviceName + ",name=" + nameName);
      if (server.isRegistered(name)) {
        server.unregisterMBean(name);
      }
      server.registerMBean(mbean, name);
      return name;
    } catch (Exception e) {
      LOG.warn("Could not register MBean " + serviceName + "/" + nameName, e);
      return null;
    }
  }

  public static void unregisterMBean(ObjectName name) {
    if (name == null) {
      return;
    }
    try {
      ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
    } catch (InstanceNotFoundException e) {
      // already gone
    } catch (Exception e) {
      LOG.warn("Could not unregister MBean " + name, e);
    }
  }
}

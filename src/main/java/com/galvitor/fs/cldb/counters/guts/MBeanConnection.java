/*
 * Immutable pair of an MBean's ObjectName and the MBeanServerConnection it is read through, built
 * by MBeanConnectionFactory once a connection succeeds.
 */
package com.galvitor.fs.cldb.counters.guts;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

final class MBeanConnection {
  private final ObjectName name;
  private final MBeanServerConnection connection;

  MBeanConnection(ObjectName name, MBeanServerConnection connection) {
    this.name = name;
    this.connection = connection;
  }

  public ObjectName getName() { return this.name;}

  public MBeanServerConnection getConnection() { return this.connection; }
}

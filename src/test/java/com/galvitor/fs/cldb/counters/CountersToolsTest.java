/*
 * Publishes the platform MBean server through an RMI registry and a JMX connector on one free
 * localhost port, seeds two metrics values, then runs each reader's main against that port and
 * checks what it printed. The setup method must finish before any test, because every test passes
 * the shared static port on its command line. The teardown stops the connector and unexports the
 * registry so the port is released. Output is captured by swapping System.out around each main, so
 * the tests assert on printed text rather than on return values.
 */
package com.galvitor.fs.cldb.counters;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.regex.Pattern;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMX readers (CLDBJmxDump, CLDBGuts, guts.CLDBGuts) run from their mains against the CLDB's
 * metrics bean, published here under com.galvitor.cldb:service=CLDB,name=cldbServer on a remote
 * JMX port of this JVM (flags -l -p PORT -n 1).
 */
public class CountersToolsTest {
  static Registry registry;
  static JMXConnectorServer server;
  static String port;

  @BeforeClass
  public static void publish() throws Exception {
    // Binding port 0 makes the system pick a free port; the socket is closed at once so the
    // registry can bind the same number.
    try (ServerSocket s = new ServerSocket(0)) {
      port = String.valueOf(s.getLocalPort());
    }
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    registry = LocateRegistry.createRegistry(Integer.parseInt(port));
    // The connector binds its stub in the registry just created, under the name jmxrmi, so a
    // client needs only the host and port to find it.
    server = JMXConnectorServerFactory.newJMXConnectorServer(
        new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), null,
        ManagementFactory.getPlatformMBeanServer());
    server.start();
    // These two values are what the tests look for: 4096 appears in the dump line, and 3 nodes is
    // the leading 3 of NODES_ROW.
    CLDBMetrics m = CLDBMetricsHolder.getInstance("cldbServer", "localhost");
    m.clusterMemoryCapacityMB.set(4096);
    m.noOfNodes.set(3);
  }

  @AfterClass
  public static void unpublish() throws Exception {
    server.stop();
    // Forced unexport releases the registry's listener even if calls are still in progress.
    UnicastRemoteObject.unexportObject(registry, true);
  }

  /** What main printed on System.out. */
  public static String run(Runnable main) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush is on so everything main printed is in the buffer before it is read.
    System.setOut(new PrintStream(out, true));
    try {
      main.run();
    } finally {
      // Restored in finally so a main that throws does not leave later tests printing into this
      // buffer.
      System.setOut(old);
    }
    return out.toString();
  }

  // the row under the "nodes" table: nn of sp of
  static final Pattern NODES_ROW = Pattern.compile("(?m)^\\s+3\\s+0\\s+0\\s+0\\s*$");

  @Test
  public void jmxDumpPrintsTheNamedFigure() {
    String out = run(() -> CLDBJmxDump.main(new String[] {"-l", "-p", port, "-n", "1", "cmc"}));
    // Passing the captured output as the message shows all of it when the check fails.
    assertTrue(out, out.contains("Cluster Memory Capacity MB :4096"));
  }

  @Test
  public void gutsPrintsTheAlarmsTable() {
    String out = run(() -> CLDBGuts.main(new String[] {"alarms", "-l", "-p", port, "-n", "1"}));
    assertTrue(out, out.contains("nodes") && NODES_ROW.matcher(out).find());
  }

  @Test
  public void newGutsPrintsTheAlarmsTable() {
    String out = run(() -> com.galvitor.fs.cldb.counters.guts.CLDBGuts.main(
        new String[] {"alarms", "-l", "-p", port, "-n", "1"}));
    assertTrue(out, out.contains("nodes") && NODES_ROW.matcher(out).find());
  }

  @Test
  public void newGutsPrintsBothThreadPoolTables() {
    String out = run(() -> com.galvitor.fs.cldb.counters.guts.CLDBGuts.main(
        new String[] {"threadpool", "-l", "-p", port, "-n", "1"}));
    assertTrue(out, out.contains("acrThrPool") && out.contains("rejectThrPool"));
  }
}

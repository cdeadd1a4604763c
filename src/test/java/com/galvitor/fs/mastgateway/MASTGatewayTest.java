/*
 * Starts MASTGateway's main in a child JVM whose home holds lib links to the built native
 * libraries plus hostname and hostid files. It then polls until the log file has content and
 * checks the log's first line. One test passes a log path and compares the logged configuration
 * size with one built here from the same properties. Another omits the log path and reads the
 * default log under logs. The third appends a long alarm listing and checks that clearAlarm
 * removes every line of that alarm.
 */
package com.galvitor.fs.mastgateway;

import static org.junit.Assert.*;

import com.galvitor.fs.mastgateway.conf.MASTGatewayConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MASTGateway from its main: conf file, port and log file given; the native gets the built conf. */
public class MASTGatewayTest {
  /**
   * A new folder for each test, so each child JVM gets its own home and the links do not clash.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void startsNativeWithConfFromSettings() throws Exception {
    File home = dir.getRoot();
    File lib = new File(home, "lib");
    assertTrue(lib.mkdirs());
    File natives = new File(System.getProperty("native.dir", "target/native")).getAbsoluteFile();
    for (String n : new String[] {"libMapRClient.so.1", "libMASTGatewayNative.so"}) {
      // Links rather than copies; the child loads the libraries from home/lib.
      Files.createSymbolicLink(new File(lib, n).toPath(), new File(natives, n).toPath());
    }
    Files.write(new File(home, "hostname").toPath(), "localhost\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(home, "hostid").toPath(), "4242\n".getBytes(StandardCharsets.UTF_8));
    Properties p = new Properties();
    // The same Properties object is reused below to compute the expected configuration size.
    p.setProperty("mastgateway.curl.timeout", "1000");
    p.setProperty("mastgateway.curl.proxy", "http://127.0.0.1:3128");
    File conf = new File(home, "mastgateway.conf");
    try (FileOutputStream out = new FileOutputStream(conf)) {
      p.store(out, null);
    }
    File log = new File(home, "mast.log");
    // The child runs with this JVM's java and class path; its arguments are the conf file, port
    // 8771 and the log path.
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), MASTGateway.class.getName(),
        conf.getPath(), "8771", log.getPath());
    pb.environment().put("MAPR_HOME", home.getPath());
    pb.redirectErrorStream(true).redirectOutput(new File(home, "out.txt"));
    Process proc = pb.start();
    try {
      // Polls at most 200 times 100 ms, about 20 s, until the log has content; checking that the
      // child is alive each time makes an early exit fail at once instead of after the wait.
      for (int i = 0; i < 200 && !(log.isFile() && log.length() > 0); i++) {
        assertTrue(proc.isAlive());
        Thread.sleep(100);
      }
      String line = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).get(0);
      // Set so the configuration built in this JVM resolves the same home as the child; cleared in
      // finally.
      System.setProperty("mapr.home.dir", home.getPath());
      int size = new MASTGatewayConfiguration(p).getGatewayConf().getSerializedSize();
      // The first log line must report the port and the serialized size, in bytes, of the
      // configuration built from the same two settings.
      assertEquals("mastgateway start port 8771 configuration " + size + " bytes", line.trim());
      assertTrue(proc.isAlive());
    } finally {
      // The child is killed and waited for, so its files are released before the folder is
      // removed.
      proc.destroyForcibly().waitFor();
      System.clearProperty("mapr.home.dir");
    }
  }

  @Test
  public void startsWithConfFileAndPortOnly() throws Exception {
    File home = dir.getRoot();
    File lib = new File(home, "lib");
    assertTrue(lib.mkdirs() && new File(home, "logs").mkdirs());
    File natives = new File(System.getProperty("native.dir", "target/native")).getAbsoluteFile();
    for (String n : new String[] {"libMapRClient.so.1", "libMASTGatewayNative.so"}) {
      Files.createSymbolicLink(new File(lib, n).toPath(), new File(natives, n).toPath());
    }
    Files.write(new File(home, "hostname").toPath(), "localhost\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(home, "hostid").toPath(), "4242\n".getBytes(StandardCharsets.UTF_8));
    File conf = new File(home, "mastgateway.conf");
    // An empty conf file leaves every setting at its default.
    Files.write(conf.toPath(), new byte[0]);
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), MASTGateway.class.getName(), conf.getPath(), "8772");
    pb.environment().put("MAPR_HOME", home.getPath());
    Process proc = pb.redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
    // With no log argument, the child must create this file under logs, made above.
    File log = new File(home, "logs/mastgateway.log");   // the default log file
    try {
      for (int i = 0; i < 200 && !(log.isFile() && log.length() > 0); i++) {
        assertTrue(proc.isAlive());
        Thread.sleep(100);
      }
      assertTrue(Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).get(0).startsWith("mastgateway start port 8772 "));
    } finally {
      proc.destroyForcibly().waitFor();
    }
  }

  /** An alarm whose listing outgrows the pipe is still found and cleared (maprcli: stubs/bin, as on the test PATH). */
  @Test(timeout = 30000)
  public void clearsAlarmWithLongListing() throws Exception {
    // The alarm store lives under MAPR_HOME from this JVM's environment, and its parent directory
    // is created if it is missing.
    File store = new File(System.getenv("MAPR_HOME"), "logs/alarms");
    assertTrue(store.getParentFile().isDirectory() || store.getParentFile().mkdirs());
    StringBuilder sb = new StringBuilder();
    // 3000 lines of the same alarm, so listing the alarms produces a large amount of output.
    for (int i = 0; i < 3000; i++) {
      sb.append("LONG_LIST_ALARM\t1\tentry ").append(i).append(" of a long alarm listing\n");
    }
    Files.write(store.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
        StandardOpenOption.APPEND);
    // "entry 2999 of" matches only the last line, so the whole listing has to be read to find it;
    // the 30 s timeout fails the test if clearAlarm hangs.
    MASTGatewayAlarm.clearAlarm("LONG_LIST_ALARM", "entry 2999 of");
    // No line of the alarm may remain after clearing it.
    assertFalse(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8).contains("LONG_LIST_ALARM"));
  }
}

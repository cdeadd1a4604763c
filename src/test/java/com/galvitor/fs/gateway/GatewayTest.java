package com.galvitor.fs.gateway;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Gateway from its main with a conf file: loads its natives and serves with the configured values. */
public class GatewayTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void servesWithConfiguredValues() throws Exception {
    File home = dir.getRoot();
    File lib = new File(home, "lib");
    assertTrue(lib.mkdirs());
    assertTrue(new File(home, "logs").mkdirs());
    File natives = new File(System.getProperty("native.dir", "target/native")).getAbsoluteFile();
    for (String n : new String[] {"libMapRClient.so.1", "libGatewayNative.so"}) {
      Files.createSymbolicLink(new File(lib, n).toPath(), new File(natives, n).toPath());
    }
    Files.write(new File(home, "hostname").toPath(), "gwhost\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(home, "hostid").toPath(), "4242\n".getBytes(StandardCharsets.UTF_8));
    File conf = new File(home, "gateway.conf");
    Files.write(conf.toPath(), "gateway.port=7671\ngateway.receive.numthreads=4\ngateway.flush.numthreads=2\n"
        .getBytes(StandardCharsets.UTF_8));
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), Gateway.class.getName(), conf.getPath());
    pb.environment().put("MAPR_HOME", home.getPath());
    pb.redirectErrorStream(true).redirectOutput(new File(home, "out.txt"));
    Process proc = pb.start();
    File log = new File(home, "logs/gateway.log");
    try {
      for (int i = 0; i < 200 && !(log.isFile() && log.length() > 0); i++) {
        assertTrue(proc.isAlive());
        Thread.sleep(100);
      }
      assertEquals("gateway start host gwhost port 7671 receive threads 4 flush threads 2 put memory 128 MB",
          new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim());
      assertTrue(proc.isAlive());
    } finally {
      proc.destroyForcibly().waitFor();
    }
  }
}

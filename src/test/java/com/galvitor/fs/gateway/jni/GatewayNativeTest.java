package com.galvitor.fs.gateway.jni;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class GatewayNativeTest {
  @Test
  public void gatewayLoopStops() throws Exception {
    System.load(new File(System.getProperty("native.dir", "target/native"), "libGatewayNative.so").getAbsolutePath());
    Thread loop = new Thread(() -> GatewayNative.startGatewayJNI(1, 128, 7660, 1000, 1, 16, "localhost",
        null, "INFO", null, 300000L, 3600000L, 30, 86400000L));
    loop.start();
    while (GatewayNative.getNextWork(1) < 0) {
      Thread.sleep(10);
    }
    GatewayNative.getNextWork(0);
    loop.join(5000);
    assertFalse(loop.isAlive());
    assertEquals(-1, GatewayNative.getNextWork(1));
  }
}

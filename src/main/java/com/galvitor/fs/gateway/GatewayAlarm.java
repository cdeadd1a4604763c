package com.galvitor.fs.gateway;

import com.galvitor.fs.gateway.conf.GatewayConfiguration;
import com.galvitor.fs.gateway.conf.GatewayConfigurationHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

/**
 * Raises and clears the gateway's node alarms through maprcli. Outside a gateway (the table
 * tools) there is no gateway configuration, and the local host name is reported.
 */
public class GatewayAlarm {

  private static String hostName() throws IOException {
    GatewayConfiguration conf = GatewayConfigurationHolder.getInstance();
    if (conf != null && conf.getHostName() != null) {
      return conf.getHostName();
    }
    return InetAddress.getLocalHost().getHostName();
  }

  public static void setAlarm(String alarm, String desc) throws IOException {
    try {
      ProcessBuilder pb = new ProcessBuilder("maprcli", "alarm", "raise", "-alarm", alarm,
          "-description", desc + " on node " + hostName());
      int rc = pb.start().waitFor();
      if (rc != 0) {
        throw new IOException("maprcli alarm raise exited with status " + rc);
      }
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Clears the alarm only if a line of the list output contains desc.
   */
  public static void clearAlarm(String alarm, String desc) throws IOException {
    try {
      Process p = new ProcessBuilder("maprcli", "alarm", "list", "-alarm", alarm).start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
      boolean raised = false;
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.contains(desc)) {
          raised = true;
        }
      }
      p.waitFor();
      if (raised) {
        clearAlarm(alarm);
      }
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  public static void clearAlarm(String alarm) throws IOException {
    try {
      new ProcessBuilder("maprcli", "alarm", "clear", "-alarm", alarm).start().waitFor();
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }
}

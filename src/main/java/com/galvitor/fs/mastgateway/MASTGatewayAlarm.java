/*
 * Raises, lists and clears cluster alarms by running an external command-line tool as a child
 * process. Raised descriptions get this node's host name, taken from the shared configuration. A
 * failure in any step is rethrown as IOException.
 */
package com.galvitor.fs.mastgateway;

import com.galvitor.fs.mastgateway.conf.MASTGatewayConfiguration;
import com.galvitor.fs.mastgateway.conf.MASTGatewayConfigurationHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MASTGatewayAlarm {
  public static final Log LOG = LogFactory.getLog(MASTGatewayAlarm.class);
  static MASTGatewayConfiguration conf = MASTGatewayConfigurationHolder.getInstance();


  /**
   * Blocks until the command ends. A nonzero exit status raises no error; only a failure to start
   * or an interrupted wait does.
   */
  public static void setAlarm(String alarm, String desc)
      throws IOException {

    try {
      String descAndHostName = desc + " on node " + conf.getHostName();
      ProcessBuilder pb = new ProcessBuilder("maprcli", "alarm", "raise", "-alarm", alarm, "-description", descAndHostName);
      Process p = pb.start();
      p.waitFor();

    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Clears the alarm only if some listed output line contains desc. The first match clears it and
   * returns at once; with no match nothing is cleared.
   */
  public static void clearAlarm(String alarm, String desc) throws IOException {
    try {
      ProcessBuilder pb = new ProcessBuilder("maprcli", "alarm",
          "list", "-alarm", alarm);
      Process p = pb.start(); 

      BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

      String line = "";			
      while ((line = reader.readLine())!= null) {
        if (line.contains(desc)) {
          clearAlarm(alarm);
          return;
        }
      }
      p.waitFor();
    } catch (Exception e) {
      throw new IOException(e);
    }

  }

  public static void clearAlarm(String alarm) throws IOException {
    try {
      ProcessBuilder pb = new ProcessBuilder("maprcli", "alarm",
          "clear", "-alarm", alarm);
      Process p = pb.start(); 
      p.waitFor();
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }
}

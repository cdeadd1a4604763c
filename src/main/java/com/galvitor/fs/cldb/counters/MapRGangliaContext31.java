/*
 * Extends Hadoop's Ganglia 3.1 context so that each metric is reported under the host named inside
 * the metric name, not under the sending host, with its own group and title. emitMetric splits a
 * name of the form context.host.metric and resolves that host to an IP address. It then sends two
 * XDR messages to every configured server: a metadata message with id 128 followed by a value
 * message with id 133. Both messages carry "ip:host" and the spoof flag read from the "spoof"
 * attribute. getFormattedTitle builds the display title from the metric name.
 */
package com.galvitor.fs.cldb.counters;

import org.apache.hadoop.metrics.ContextFactory;
import org.apache.hadoop.metrics.ganglia.GangliaContext31;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * context for sending metrics to Ganglia version 3.1.x.
 */
public class MapRGangliaContext31 extends GangliaContext31 {
  /**
   * Name of the context attribute holding the spoof flag; when the attribute is absent,
   * DEFAULT_SPOOF is used.
   */
  private static final String SPOOF_PROPERTY = "spoof";
  private Map<String,String> spoofTable;
  private static final int DEFAULT_SPOOF = 0;	 
  /**
   * Both fields are overwritten on every emitMetric call, so they hold the host of the last metric
   * sent.
   */
  String hostName = "UNKNOWN.example.com";
  String ip = "192.168.1.1";


  private static final Logger LOG = 
    LogManager.getLogger("com.galvitor.fs.cldb.counters.MapRGangliaContext31");
  
  @Override
  public void init(String contextName, ContextFactory factory) {
    super.init(contextName, factory);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Initializing the MapRGangliaContext31 for Ganglia 3.1 " +
          "metrics.");
    }
  }

  /**
   * An attribute that is not numeric makes Integer.parseInt throw NumberFormatException.
   */
  public int getSpoof() {
	  String result = getAttribute(SPOOF_PROPERTY);
      if ( result == null ) {
    	  if (LOG.isDebugEnabled()) {
    	      LOG.debug("No Spoof Property. Using default:" + DEFAULT_SPOOF);
    	  }
    	  return DEFAULT_SPOOF;
      }

      return Integer.parseInt(result);
  }

  protected void emitMetric(String name, String type,String value) throws IOException {
	  // Only a missing name stops the emit; a missing value or type is logged and the metric is
	  // still sent.
	  if (name == null) {
	      if (LOG.isDebugEnabled()) {
	        LOG.debug("Metric was emitted with no name.");
	      }
	      return;
	  }  
	  else if (value == null) {
	      if (LOG.isDebugEnabled()) {
	        LOG.debug("Metric name " + name +" was emitted with a null value.");
	      }
	  }
	  else if (type == null) {
	      if (LOG.isDebugEnabled()) {
	        LOG.debug("Metric name " + name + ", value " + value 
	        			+ " has no type.");
	      }
	  }

	  String units = null;
	  // Slope, tmax and dmax come from the parent context's per-metric settings.
	  int slope = this.getSlope(name);
	  int tmax = this.getTmax(name);
	  int dmax = this.getDmax(name);
	  // Resets the write position so the message is built from the start of the shared buffer.
	  offset = 0;
	  
	  // metric names have the form <context>.<host>.<metric>
	  String groupName = name.substring(0, name.lastIndexOf("."));
	  // For "fileserver.node1.mem_used", groupName is "fileserver.node1", hostName is "node1" and
	  // metricName is "mem_used".
	  hostName = groupName.substring(groupName.indexOf(".")+1);
	  // Looks the host up once per metric; a failed lookup throws UnknownHostException, which is
	  // an IOException and leaves this method.
	  ip = InetAddress.getByName(hostName).getHostAddress();
	  
	  String metricName = name.substring(name.lastIndexOf(".")+1, name.length());
	  
	  // Names containing "swap" or "mem", such as mem_total or swap_free, get the units "KB"; all
	  // other names get empty units.
	  if (metricName.matches("(.*)swap(.*)") || metricName.matches("(.*)mem(.*)")) {
		  units = "KB";
	  } 
	  
	  if (units == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Metric name " + name + ", value " + value + 
        		  " had 'null' units");
        }
        units = "";
      }
	  
	  String formattedName = getFormattedTitle(metricName);

	  int spoof = getSpoof();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Emitting metric " + metricName + ", type " + type + 
        		", value " + value + " from hostname " + hostName + " in GROUP " + groupName 
        		+ " with spoofing set to " + spoof + " and title set to " + formattedName);
      }
      xdr_int(128);  // metric_id = 128 from ganglia (IMPORTANT)
      // The host field is sent as "ip:hostname", which is how the spoofed host is named.
      xdr_string(ip + ":" + hostName);  
      xdr_string(metricName); 
      xdr_int(spoof);
      xdr_string(type);
      xdr_string(metricName);
      xdr_string(units);
      xdr_int(slope);
      xdr_int(tmax);
      xdr_int(dmax);
      xdr_int(2); // two extra name/value pairs follow: "GROUP" and "TITLE"
      //group information needs to be specified since we want a non-default 
      //group in ganglia
      xdr_string("GROUP");
      xdr_string(groupName);
      //Title needs to be specified for a non-default group in ganglia
      xdr_string("TITLE");
      xdr_string(formattedName);
      // The same buffer, up to offset, is sent as one datagram to each configured server.
      for (SocketAddress socketAddress : metricsServers) {
        DatagramPacket packet =
          new DatagramPacket(buffer, offset, socketAddress);
        datagramSocket.send(packet);
      }
      // Clears the buffer position so the value message does not follow the metadata bytes.
      offset = 0;

      xdr_int(133); // metric_id = 133 from ganglia (IMPORTANT)
      xdr_string(ip + ":" + hostName);  // hostname = ip:spoofname
      xdr_string(metricName); // metric name
      xdr_int(spoof);
      xdr_string("%s");  // format = %s
      xdr_string(value);  // Metric value
      
      for (SocketAddress socketAddress : metricsServers) {
	        DatagramPacket packet =
	          new DatagramPacket(buffer, offset, socketAddress);
	        datagramSocket.send(packet);
      	}
  }

  /**
   * Capitalises the first character, turns each underscore into a space and capitalises the
   * character after every space, so "mem_used" becomes "Mem Used".
   */
  public String getFormattedTitle(String title) {
	  StringBuffer titleBuffer = new StringBuffer(title);
	  
	  String firstChar = titleBuffer.substring(0,1);
	  titleBuffer.replace(0, 1, new String(firstChar.toUpperCase()));
	  
	  for (int i=1;i<titleBuffer.length();i++) {
		  if (titleBuffer.charAt(i) == '_') {
			  titleBuffer.replace(i, i+1, " ");
			  String firstAfterSpace = titleBuffer.substring(i+1,i+2);
			  titleBuffer.replace(i+1, i+2, new String(firstAfterSpace).toUpperCase());
		  } else if (titleBuffer.charAt(i) == ' ') {
			  String firstAfterSpace = titleBuffer.substring(i+1,i+2);
			  titleBuffer.replace(i+1, i+2, new String(firstAfterSpace).toUpperCase());
		  }
	  }
	  return titleBuffer.toString();
  }
}

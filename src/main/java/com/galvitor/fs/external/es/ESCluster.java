/*
 * Builds a fixed pool of ESClient connections to one named Elasticsearch target, hands them out
 * round-robin and raises or clears the NODE_ALARM_SERVICE_ELASTICSEARCH_DOWN gateway alarm. For
 * each client it tries, in order, a transport connection to the hosts in transport.yml, a
 * node-protocol connection, and a transport connection to gateway addresses got from
 * MapRFileSystem. If all three fail, the constructor sets the alarm and throws. assignClient,
 * connectionDown and connectionUp are synchronized because they share the client iterator and the
 * alarm flag.
 */
package com.galvitor.fs.external.es;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.gateway.GatewayAlarm;
import com.galvitor.fs.jni.IPPort;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class ESCluster {

    public static final Log LOG = LogFactory.getLog(ESCluster.class);
    public static final String ES_HOME  = File.separator + "opt" + File.separator
        + "external" + File.separator + "elasticsearch";
    public static final String ES_CLUSTERS = ES_HOME + File.separator
        + "clusters";

    public static final String ES_CONFIG_DIR = "config";
    public static final String ES_CONFIG_FILE = "elasticsearch.yml";
    public static final String ES_TRANSPORT_CONFIG_FILE = "transport.yml";

    /**
     * Filled only in the constructor and not changed afterward, so the iterator in assignClient
     * never sees the list modified.
     */
    private List<ESClient> clients;
    private Iterator<ESClient> clientIter;
    /**
     * Records whether connectionDown raised the alarm, so connectionUp clears it only in that
     * case.
     */
    private boolean connectivityAlarmSet;
    private String targetName;
    private String clusterName;

    /**
     * Appends nothing unless the file system is a MapRFileSystem; each integer becomes
     * BigInteger's minimal two's-complement byte array, which InetAddress.getByAddress then turns
     * into an address string.
     */
    void GetGatewayIPs(List<String> gatewayHosts) throws IOException {
	Configuration conf = new Configuration();
        FileSystem fs = FileSystem.get(conf);
	if (fs instanceof MapRFileSystem) {
	    IPPort[] ips = ((MapRFileSystem)fs).getGatewayIps(getConfigPath(this.targetName).toString());
	    for (IPPort ip: ips) {
		for (int i=0; i<ip.ips.length; i++) {
		    byte[] bytes = BigInteger.valueOf(ip.ips[i]).toByteArray();
		    InetAddress address = InetAddress.getByAddress(bytes);
		    LOG.debug("adding gateway address:"+address.getHostAddress());
		    gatewayHosts.add(address.getHostAddress());
		}
	    }
	}
    }

    /**
     * For target "t1" this gives /opt/external/elasticsearch/clusters/t1/config/elasticsearch.yml;
     * getTransportConfigPath builds the same path ending in transport.yml.
     */
    public static Path getConfigPath(String targetName) {
        Path targetPath = new Path(ESCluster.ES_CLUSTERS, targetName);
        Path configPath = new Path(ESCluster.ES_CONFIG_DIR, ESCluster.ES_CONFIG_FILE);
        return new Path(targetPath, configPath);
    }

    public static Path getTransportConfigPath(String targetName) {
        Path targetPath = new Path(ESCluster.ES_CLUSTERS, targetName);
        Path configPath = new Path(ESCluster.ES_CONFIG_DIR, ESCluster.ES_TRANSPORT_CONFIG_FILE);
        return new Path(targetPath, configPath);
    }

    /**
     * Taken from the last client created, since the constructor overwrites it on every loop pass.
     */
    public String getClusterName(){
	return clusterName;
    }

    public ESCluster(String targetName, int mClients, int maxRequestsPerClient, boolean isGateway)
        throws IOException{

    this.targetName = targetName;
    this.connectivityAlarmSet = false;
    clients = new LinkedList<ESClient>();
    clientIter = null;
    for (int i=0; i<mClients; i++) {
	ESClient ec = new ESClient(targetName, maxRequestsPerClient, false);
	try {
	    // Passing null limits this first attempt to the hosts listed in transport.yml.
	    ec.TransportClientInit(null);
	} catch(Exception t) {
	    try {
		LOG.info("TransportClientInit failed with the following exception. Trying NodeClientInit.");
		LOG.info(Arrays.toString(t.getStackTrace()));
		ec.NodeClientInit();
	    } catch (Exception e) {
		LOG.info("NodeClientInit failed with the following exception. Trying transport connection to gateways.");
		LOG.info(Arrays.toString(e.getStackTrace()));
	
		// Try transport client with gateways
		List<String> gatewayHosts = new ArrayList<String>();
		// For a gateway the list stays empty, so the last attempt retries only the transport.yml
		// hosts, or fails with "No transport hosts given".
		if (!isGateway) {
		    GetGatewayIPs(gatewayHosts);
		}
		String[] gatewayArray = new String[gatewayHosts.size()];
		gatewayHosts.toArray(gatewayArray);
		try {
		    ec.TransportClientInit(gatewayArray);
		} catch (Exception e_transport) {
		    GatewayAlarm.setAlarm("NODE_ALARM_SERVICE_ELASTICSEARCH_DOWN",
					"Could not establish connection with ES cluster " + targetName);
		    LOG.error("Could not establish connection with ES cluster " + targetName +".\n ");
		    LOG.error(Arrays.toString(e_transport.getStackTrace()));
		    // A failure on any one client aborts the whole constructor, and only the message of
		    // the last exception is kept.
		    throw new IOException(e_transport.getMessage());
		}
	    }
	}
	clusterName = ec.getClusterName();
	clients.add(ec);
    }
    // Created only after all clients are added, so the iterator covers the full pool.
    clientIter = clients.iterator();
    // Cleared after every successful build, including an alarm left raised by an earlier failed
    // construction.
    GatewayAlarm.clearAlarm("NODE_ALARM_SERVICE_ELASTICSEARCH_DOWN", targetName);
    LOG.debug("Started " + clients.size() + " client(s) for ES Cluster "+targetName);
    }

    // Hands out clients round-robin
    public synchronized ESClient assignClient() throws IOException {

    // Only reached when the pool was built with mClients of 0.
    if (clients.size() == 0) {
	throw new IOException("No client connections to cluster " + targetName);
    }

    // Wraps around, so with three clients the order runs c1, c2, c3, c1 and so on.
    if (!clientIter.hasNext()) {
	clientIter = clients.iterator();
    }
        return clientIter.next();
    }

    public synchronized void connectionDown() {
        try {
	    GatewayAlarm.setAlarm("NODE_ALARM_SERVICE_ELASTICSEARCH_DOWN",
				  "Lost connection with cluster " + targetName);
	    // Set only if setAlarm did not throw, so connectionUp will not try to clear an alarm that
	    // was never raised.
	    this.connectivityAlarmSet = true;
	    LOG.error("Lost connection with ES cluster "+targetName);
        } catch (IOException e) {
            LOG.error("Failed to raise alarm for lost ES cluster " + targetName);
	    LOG.error(Arrays.toString(e.getStackTrace()));
        }
    }

    public synchronized void connectionUp() {
        try {
	    // The alarm set by a failed constructor is not tracked by this flag, so it is cleared here
	    // only after connectionDown has raised it.
	    if (this.connectivityAlarmSet) {
		GatewayAlarm.clearAlarm("NODE_ALARM_SERVICE_ELASTICSEARCH_DOWN", targetName);
		this.connectivityAlarmSet = false;
	    }
        } catch (IOException e) {
            LOG.error("Failed to clear alarm for recovered ES cluster " + targetName);
	    LOG.error(Arrays.toString(e.getStackTrace()));
        }
    }

}

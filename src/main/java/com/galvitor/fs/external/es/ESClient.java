/*
 * Wraps one Elasticsearch connection for a target, built from that target's elasticsearch.yml read
 * through the Hadoop FileSystem, and hands out update, get and bulk request builders on it. The
 * constructor only loads settings, so a caller must get NodeClientInit or TransportClientInit to
 * succeed before getClient and the builder methods stop throwing IOException. Transport hosts come
 * from the transport.client.initial_nodes list in transport.yml, or from the given gateway hosts
 * when that list is empty. A fair semaphore caps how many bulk builders are out at once, and each
 * successful createBulkRequestBuilder must be matched by one bulkRequestDone.
 */
package com.galvitor.fs.external.es;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequestBuilder;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.get.GetRequestBuilder;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.yaml.snakeyaml.Yaml;

public class ESClient implements RequestBuilder{

    public static final Log LOG = LogFactory.getLog(ESClient.class);

    /**
     * Set only by NodeClientInit; close() closes it only when nodeClient is true, which
     * NodeClientInit sets only after its cluster-state check succeeds.
     */
    private Node node;
    private Client client;
    /**
     * Kept after construction because TransportClientInit adds the sniff option to this same
     * builder, so any later build on this instance also carries that option.
     */
    private Settings.Builder settingsBuilder;    
    private boolean nodeClient;
    private boolean useGateways;

    private String clusterName = null;
    private String targetName;
    /**
     * Holds maxRequestsPerClient permits; fairness hands permits to waiting threads in arrival
     * order.
     */
    private Semaphore bulkRequestLimit;

    public String getClusterName(){
	return clusterName;
    }

    /**
     * Loads settings only and makes no connection, so client stays null here; the config stream is
     * closed in the finally block even when parsing fails.
     */
    ESClient(String targetName, int maxRequestsPerClient, boolean useGtwys) throws IOException {
        Configuration conf = new Configuration();
        FileSystem fs = FileSystem.get(conf);
        Path configPath = ESCluster.getConfigPath(targetName);
        InputStream clusterConfIS = fs.open(configPath);
        try {
            settingsBuilder = Settings.settingsBuilder().loadFromStream(configPath.toString(), clusterConfIS);
            LOG.debug("Init ESClient 2.2 with settings" + settingsBuilder.toString());
        } finally {
            clusterConfIS.close();
        }
        this.targetName = targetName;
        // With maxRequestsPerClient 0, createBulkRequestBuilder waits the full 30 seconds and
        // fails unless bulkRequestDone has already released a permit.
        this.bulkRequestLimit = new Semaphore(maxRequestsPerClient, true);
        nodeClient = false;
        client = null;
        this.useGateways = useGtwys;
    }

    // Throws exception if it can't establish connection
    public void NodeClientInit() throws IOException {
        // client(true) starts a client-only node that holds no data; the node is started here,
        // before the connection is checked.
        node =  NodeBuilder.nodeBuilder().settings(settingsBuilder.build()).client(true).node();
        client = node.client();
        try {
            ClusterStateRequestBuilder request = client.admin().cluster().prepareState();
            // The cluster-state round trip is what proves the connection; a failure here lands in
            // the catch block.
            ClusterStateResponse response = request.execute().actionGet(); // Will throw if failed
            LOG.info("Connected with " + response.getClusterName() + " over node protocol");
            clusterName = client.settings().get("cluster.name");
        } catch(Exception e) {
            LOG.error("Could not establish a node connection with " + client.settings().get("cluster.name"));
            LOG.error(Arrays.toString(e.getStackTrace()));
            // On failure the node is closed and client cleared, so getClient keeps throwing;
            // nodeClient stays false, so close() will not close this node again.
            node.close();
            client = null;
            throw e;
        }
        nodeClient = true;
    }
    /**
     * Returns an empty list when transport.yml is missing or has no transport.client.initial_nodes
     * key, so callers always get a non-null list of "host" or "host:port" strings.
     */
    private ArrayList<String> getTransportNodes() throws IOException {
        FileSystem fs = FileSystem.get(new Configuration());
        Path configPath = ESCluster.getTransportConfigPath(this.targetName);
        if (!fs.exists(configPath)) {
            return new ArrayList<String>();
        }
        FSDataInputStream is = fs.open(configPath);
        Yaml yaml = new Yaml();
        Map confMap;
        try {
            confMap = (Map)yaml.load(is);
        } finally {
            is.close();
        }
        ArrayList<String> nodes = (ArrayList) confMap.get("transport.client.initial_nodes");
        return (nodes != null) ? nodes : new ArrayList<String>();
    }

    // Throws exception if no instances specified
    public void TransportClientInit(String[] gatewayHosts) throws IOException {
        // Sniffing lets the transport client discover the rest of the cluster from the hosts added
        // below.
        settingsBuilder.put("client.transport.sniff", true);
        Settings tSettings = settingsBuilder.build();
        TransportClient tclient = TransportClient.builder().settings(tSettings).build();
        try {
        List<String> clusterHosts = getTransportNodes();
        // Gateway hosts are used only when transport.yml lists none, so configured nodes take
        // precedence over gateways.
        if ((clusterHosts.size() == 0) && (gatewayHosts != null) && (gatewayHosts.length != 0)) {
            clusterHosts = Arrays.asList(gatewayHosts);
        }
        if (clusterHosts.size() == 0) {
            LOG.debug("No transport hosts specified");
            throw new IOException("No transport hosts given");
        }

        for (String host : clusterHosts) {
            int port = 9300;
            // The split limit of 2 gives "h:9301" host h and port 9301, while "h" keeps port 9300;
            // a non-numeric port makes parseInt throw, and the finally block then closes tclient.
            String[] splitHost = host.split(":", 2);
            if (splitHost.length == 2) {
                host = splitHost[0];
                port = Integer.parseInt(splitHost[1]);
            } // Else port = default es.transport_port
            LOG.debug("Adding transport host " + host + ":" + port);
            // An unresolvable name throws UnknownHostException, which is an IOException, and ends
            // the method.
            InetAddress hostAddr = InetAddress.getByName(host);
            tclient.addTransportAddress(new InetSocketTransportAddress(hostAddr, port));
        }

        try {
            ClusterStateRequestBuilder request = tclient.admin().cluster().prepareState();
            ClusterStateResponse response = request.execute().actionGet(); // Will throw if failed
            LOG.info("Connected with " + response.getClusterName() + " over transport protocol");
            clusterName = tclient.settings().get("cluster.name");
        } catch(Exception e) {
            LOG.error("could not connect to: " + tclient.settings().get("cluster.name"));
            LOG.error(Arrays.toString(e.getStackTrace()));
            throw e;
        }
        // The client is assigned only after the state check passes; the finally block compares
        // against it, so tclient is closed on every path that failed.
        this.client = tclient;
        } finally {
            if (this.client != tclient) {
                tclient.close();
            }
        }
    }
    // Throws exception if this.client is not valid
    Client getClient() throws IOException {
        // Null until one of the Init methods has succeeded.
        if(this.client != null) {
            return this.client;
        }
        throw new IOException("No valid client connection");
    }

    // Throws exception if no client connection
    public ClusterState getESClusterState() throws IOException {
        // Blocks until the cluster answers, and throws if it does not.
        ClusterStateResponse response =  getClient().admin().cluster().prepareState().execute().actionGet();
        return response.getState();
    }

    public void close() {
        if (this.client != null) { this.client.close(); }
        // nodeClient is true only after NodeClientInit succeeded, so node is non-null here.
        if (this.nodeClient) { this.node.close(); }
    }

    // Throws exception if no valid connection
    @Override
    public UpdateRequestBuilder createUpdateRequestBuilder(String index, String type, String id) throws IOException {
        return getClient().prepareUpdate(index, type, id);
    }

    // Throws exception if no valid connection
    public GetRequestBuilder createGetRequestBuilder(String index, String type, String id) throws IOException {
        return getClient().prepareGet(index, type, id);
    }

    // Throws exception if time out or interrupted
    // Otherwise, returns a valid  BulkRequestBuilder
    public BulkRequestBuilder createBulkRequestBuilder() throws IOException {
        try {
            // Waits at most 30 seconds for a permit, in fair order; a timeout becomes an
            // IOException and no permit is held.
            boolean acquired = this.bulkRequestLimit.tryAcquire(30, TimeUnit.SECONDS);
            if (!acquired) {
                LOG.error("Timed out while waiting for a BulkRequestBuilder");
                throw new IOException("Timed out while waiting for a BulkRequestBuilder");
            }
        } catch (InterruptedException e) {
            // No permit was taken on this path, so there is nothing to release.
            throw new IOException("Interrupted while acquiring BulkRequestBuilder");
        }
        try {
            return getClient().prepareBulk();
        } catch (IOException e) {
            // The permit is returned when there is no client, so a failed call does not use up one
            // of the limited slots.
            this.bulkRequestLimit.release();
            throw e;
        }
    }

    /**
     * Call once for each successful createBulkRequestBuilder; extra calls raise the permit count
     * above maxRequestsPerClient.
     */
    public void bulkRequestDone() {
        this.bulkRequestLimit.release();
    }
}

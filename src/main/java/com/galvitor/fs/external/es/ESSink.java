/*
 * Mirrors row changes from HBase results, MapRResult buffers and OJAI documents into one
 * Elasticsearch index and type. connect reads a YAML sink config, takes a shared ESCluster for the
 * target, assigns a client, loads the index mapping and instantiates a converter; it must run
 * before update, delete, compare or flush. Update and delete calls turn rows into
 * ConversionResults, append them to a per-sink queue and trigger a bulk flush once buffered update
 * bytes reach maxRequestSize KB. Static tuning values are loaded once per JVM. Every ES round trip
 * reports connection up or down to the cluster handle.
 */
package com.galvitor.fs.external.es;

import com.galvitor.fs.external.es.MapRBaseESConverter.ConversionResult;
import com.galvitor.fs.gateway.GatewayAlarm;
import com.galvitor.fs.gateway.external.GatewayClassLoader;
import com.galvitor.fs.gateway.external.MapRExternalSinkException;
import com.galvitor.fs.gateway.external.MapRImplExternalSink;
import com.galvitor.fs.gateway.external.MapRJsonExternalSink;
import com.galvitor.fs.jni.MapRResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.ojai.Document;
import org.yaml.snakeyaml.Yaml;

public class ESSink implements MapRImplExternalSink, MapRJsonExternalSink
{
    static public final Log LOG = LogFactory.getLog(ESSink.class);
    static public final Log EXP_LOGGER =
        LogFactory.getLog("ESExceptionLogger.com.mapr.fs.external.es.ESSink");
    /**
     * Shared by every sink in the JVM and keyed by target name; it is read and filled only inside
     * initClusterHandle, under the class lock.
     */
    static public Map<String, ESCluster> clusterMap = new HashMap<String, ESCluster>();

    static public final int MIN_REQUEST_SIZE = 32;
    // maximum request size in KB
    static public long maxRequestSize = 128;
    static public int maxClients = 1; // maximum number of ES client handles to open
    static public int maxRequestsPerClient = 8; // maximum number of bulk ES requests per client
    // whether to actual put records or not
    static public boolean fakePut = false;
    /**
     * Set only after a config file loads fully, so a null path or a failed parse lets a later call
     * try again.
     */
    static public boolean configInit = false;
    /**
     * Passed to every ESCluster created by initClusterHandle.
     */
    static public boolean isGateway = false;

    static public GatewayClassLoader cloader;

    private ESCluster clusterHandle; // ES cluster handle
    private ESClient clientHandle; // ES client corresponding to this cluster connection
    private String index;
    private String type;
    /**
     * Chosen in connect; compare and update cast it to the HBase, JSON or DefaultESConverter
     * interface they need, so a converter lacking that interface fails with a wrapped
     * ClassCastException.
     */
    private MapRBaseESConverter esConverter;

    /**
     * Handed to DefaultESConverter when converting a MapRResult; stays null when the one-argument
     * connect is used.
     */
    private Map<Integer, String> familyIdMap;
    /**
     * The context object exists from construction but its queue is created only by init in
     * connect, so update or flush before connect fails.
     */
    private RequestQContext qCtx = new RequestQContext();

    static {
        // The loader's parent is this class's own loader; connect uses it to load custom converter
        // classes from the configured jar.
        ClassLoader parent = ESSink.class.getClassLoader();
        cloader = new GatewayClassLoader(parent);
    }

    // Each ES conversion covers the following during processing
    // 1. Establish connection with and/or retrieve mappings from ES cluster
    // 2. Generate an appropriate ESQuery (bulk/update/delete) corresponding to the
    //    MapR ExternalSink interface command
    // 3. Add this ESQuery to a queue and drain the queue into the ES Cluster when
    //    size exceeds maxRequestSize
    // 4. Throw a MapRExternalSinkException if anything fails.

    private void LogConversionException(String key, String msg, boolean setAlarm) throws IOException{
        // Writes to the dedicated exception logger rather than LOG, tagging the row with this
        // sink's index and type; the node alarm is raised only when setAlarm is true.
        EXP_LOGGER.error(" Idx: " + index + " Type: " + type + " Key: " + key
                + " Msg: " + msg);
        if (setAlarm) {
            LOG.error("Saw conversion errors. Rows logged in exception file");
            GatewayAlarm.setAlarm("NODE_ALARM_SERVICE_ELASTICSEARCH_EXCP",
                                  "Rows added to exception file");
        }
    }

    /**
     * Delegates to the static initializer, so the values are shared by every sink and only the
     * first successful load takes effect.
     */
    public void loadConfig(String gatewayConfigFile) throws MapRExternalSinkException
    {
        InitializeConfiguration(gatewayConfigFile);
    }

    /**
     * Synchronized on the class so concurrent sinks load the file once; a null path returns
     * without marking the config as loaded.
     */
    static synchronized void InitializeConfiguration(String gatewayConfigFile) throws MapRExternalSinkException {

        if (configInit) {
            return;
        }

        if (gatewayConfigFile == null) {
            return;
        }

        try {

            Properties prop = new Properties();
            try (InputStream configIS = new FileInputStream(gatewayConfigFile)) {
                prop.load(configIS);
            }
            LOG.debug("Loading gateway.es configuration from " + gatewayConfigFile);

            // Each lookup defaults to the current static value, so absent keys keep defaults; a
            // non-numeric value throws NumberFormatException, which is wrapped below and leaves
            // configInit false.
            String valueS = prop.getProperty("gateway.es.request.maxsize.kb",
                    String.valueOf(maxRequestSize));
            maxRequestSize = Long.parseLong(valueS);
            LOG.debug("Set maxRequestSize to " + maxRequestSize);

            valueS = prop.getProperty("gateway.es.cluster.maxClients",
                    String.valueOf(maxClients));
            maxClients = Integer.parseInt(valueS);
            LOG.debug("Set maxClients to " + maxClients);

            // This key has no default text, so fakePut changes only when the key exists;
            // Boolean.valueOf treats anything other than a case-insensitive true as false.
            valueS = prop.getProperty("gateway.es.fakePut");
            if (valueS != null) {
                fakePut = Boolean.valueOf(valueS);
            }

            valueS = prop.getProperty("gateway.es.request.max_per_client",
                    String.valueOf(maxRequestsPerClient));
            maxRequestsPerClient = Integer.parseInt(valueS);
            LOG.debug("Set maxRequestsPerClient to " + maxRequestsPerClient);

            configInit = true;

        } catch (Exception e) {
            LOG.error("Error while loading the gateway config file: " +
                      Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException(e.getMessage());
        }

    }

    /**
     * Creates the cluster on first request with the current maxClients, maxRequestsPerClient and
     * isGateway, so config loaded afterwards does not change a cluster that already exists.
     */
    static synchronized ESCluster initClusterHandle(String targetName) throws IOException {

        ESCluster c = clusterMap.get(targetName);
        if (c == null) {
            LOG.debug("Creating Cluster clients for " + targetName);
            c = new ESCluster(targetName, maxClients, maxRequestsPerClient, isGateway);
            clusterMap.put(targetName, c);
        }
        return c;
    }

    /**
     * Fetches the cluster state through this sink's client and reports the outcome to the cluster
     * handle, then looks up the mapping for index and type.
     */
    private MappingMetaData LoadIndexMapping() throws IOException {

        MappingMetaData mappingMetaData = null;
        ClusterState cs = null;
        boolean connectionDown = false;

        try {
            cs = clientHandle.getESClusterState();
        } catch (IOException e) {
            connectionDown = true;
            throw e;
        } finally {
            // The finally block runs before the rethrow, so a failed state fetch marks the cluster
            // down and a successful one marks it up.
            if (connectionDown) {
                clusterHandle.connectionDown();
            } else {
                clusterHandle.connectionUp();
            }
        }

        // A missing index yields null. A missing type makes mapping return null, so getSourceAsMap
        // throws and that exception is swallowed, also yielding null. If getSourceAsMap throws on
        // a present mapping, that mapping is still returned because it was assigned first.
        try {
            IndexMetaData imd = cs.getMetaData().index(index);
            if (imd != null) {
                mappingMetaData = imd.mapping(type);
                mappingMetaData.getSourceAsMap();
            }
        } catch (Exception e) {
            // ignore.
        }

        return mappingMetaData;
    }

    /**
     * Requires target name, index name and index type, and requires the conversion class path and
     * class name to be given together or not at all.
     */
    public void verifyConfigMapSanity(Map esConfMap) throws MapRExternalSinkException {
        try {
            if (esConfMap.get("es.target.name") == null) {
                throw new MapRExternalSinkException("Elasticsearch target name not provided");
            }

            if ((esConfMap.get("es.index.name") == null)
                    || (esConfMap.get("es.index.type") == null)) {
                throw new MapRExternalSinkException("ES Index or Type not specified");
            }

            String className = null;
            String conversionJar = null;
            conversionJar = (String) esConfMap.get("es.conversion.class.path");
            className = (String) esConfMap.get("es.conversion.class.name");

            // Fails when exactly one of the two is set, for example a class name with no jar path.
            if (((conversionJar == null) && (className != null))
                    || ((conversionJar != null) && (className == null))) {
                throw new MapRExternalSinkException(
                        "To use custom conversion, both classpath and class.name need to be specified");
            }
        } catch (Exception e) {
            // Also catches the exceptions thrown above, rewrapping them with the same message, and
            // any ClassCastException from a non-string value.
            throw new MapRExternalSinkException(e.getMessage());
        }
    }

    /**
     * Reads the target's cluster YAML from the default Hadoop FileSystem and combines its
     * cluster.name with the index and type from the sink config.
     */
    public String getDestinationName(Map esConfMap) throws MapRExternalSinkException {
        String destName = null;
        try {
            // get configuration file
            Configuration conf = new Configuration();
            FileSystem fs = FileSystem.get(conf);
            String targetName = (String) esConfMap.get("es.target.name");

            if (targetName == null) {
                throw new MapRExternalSinkException("Elasticsearch target name not provided");
            }

            Yaml yaml = new Yaml();
            Path configPath = ESCluster.getConfigPath(targetName);
            InputStream clusterConfIS = fs.open(configPath);
            Map clusterConfMap;
            try {
                clusterConfMap = (Map) yaml.load(clusterConfIS);
            } finally {
                clusterConfIS.close();
            }

            String clusterName = (String) clusterConfMap.get("cluster.name");

            // With cluster.name c1, index logs and type doc this gives c1:logs/doc; an absent
            // value appears as null in the string.
            destName = clusterName
                    + ':'
                    + esConfMap.get("es.index.name")
                    + '/'
                    + esConfMap.get("es.index.type");
        } catch (Exception e) {
            throw new MapRExternalSinkException(e.getMessage());
        }
        return destName;
    }

    public String getDestinationType(Map esConfMap) throws MapRExternalSinkException {
        return "Elasticsearch";
    }

    /**
     * The sink config is a YAML map read from the default Hadoop FileSystem; any failure is logged
     * with whatever fields were read so far and rethrown as MapRExternalSinkException.
     */
    public void connect(String esConfigFile, Map<Integer, String> fIdMap)
            throws MapRExternalSinkException {

        String targetName = null;
        String className = null;
        String conversionJar = null;
        try {
            if (esConfigFile == null) {
                throw new MapRExternalSinkException("No index configuration file provided");
            }
            // get configuration file
            Configuration conf = new Configuration();
            FileSystem fs = FileSystem.get(conf);

            // load index config information
            InputStream esConfStream = fs.open(new Path(esConfigFile));
            Yaml yaml = new Yaml();
            Map esConfMap;
            try {
                esConfMap = (Map) yaml.load(esConfStream);
            } finally {
                esConfStream.close();
            }

            verifyConfigMapSanity(esConfMap);

            targetName = (String) esConfMap.get("es.target.name");
            index = (String) esConfMap.get("es.index.name");
            type = (String) esConfMap.get("es.index.type");
            conversionJar = (String) esConfMap.get("es.conversion.class.path");
            className = (String) esConfMap.get("es.conversion.class.name");

            // connect to ES cluster and retrieve information on data mapping for given index/type
            clusterHandle = initClusterHandle(targetName);
            clientHandle = clusterHandle.assignClient();
            qCtx.init();
            MappingMetaData mappingMetaData = LoadIndexMapping();

            // load response converter
            if (className == null) {
                className = "com.galvitor.fs.external.es.DefaultESConverter";
                esConverter = (MapRESConverter)Class.forName(className).newInstance();
            } else {
                LOG.debug("using conversion class: " + conversionJar + ":"
                        + className);
                Class<?> conversionClass = cloader.loadClass(conversionJar,
                        className);
                esConverter = (MapRBaseESConverter)conversionClass.newInstance();
            }
            // The client handle is passed as the RequestBuilder, so converters create update
            // builders through this sink's client.
            esConverter.init(clientHandle, index, type, mappingMetaData);
        } catch (Exception e) {
            LOG.error("Connection error. Cluster: " + targetName + " Index: " + index
                    + " Type: " + type + " ConversionClass: " + className
                    + " Reason: " + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException(e.getMessage());
        }

        // Assigned only after connecting succeeds, so a failed connect leaves the previous map in
        // place.
        familyIdMap = fIdMap;
        LOG.debug("Successfully connected to " + clusterHandle.getClusterName()
                + " index/type:" + index + "/" + type);
    }

    public void connect(String sinkConfigFile) throws MapRExternalSinkException {
        connect(sinkConfigFile, null);
        return;
    }

    /**
     * Issues one blocking get per converted key, in list order, and returns the responses in that
     * same order.
     */
    List<GetResponse> getESDocument(List<ConversionResult> keys) throws IOException {
        List<GetResponse> responses = new LinkedList<GetResponse>();
        for (ConversionResult keyResult : keys) {
            GetResponse response = clientHandle
                    .createGetRequestBuilder(index, type, keyResult.getKey()).execute().actionGet();
            responses.add(response);
        }
        return responses;
    }

    /**
     * Fetches the ES documents for the row's keys and lets the converter judge whether they match.
     * Only failures while fetching mark the connection down; a failing compareRows still reports
     * it up. With fakePut nothing is fetched and the answer is always true.
     */
    public boolean compare(org.apache.hadoop.hbase.client.Result result)
            throws MapRExternalSinkException {
        boolean cmpResult = false;
        boolean connectionDown = false;
        if (fakePut) {
            return true;
        }
        try {
            List<GetResponse> responses = null;
            try {
                responses = getESDocument(((MapRESConverter) esConverter).getESKeys(result));
            } catch(Exception e) {
                connectionDown = true;
                throw e;
            }
            if (responses != null) {
                cmpResult = ((MapRESConverter) esConverter).compareRows(result, responses);
            }
        } catch (Exception e) {
            LOG.error("Compare failed for HBaseResult: "
                      + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException("Compare failed for HBaseResult: "
                                                + e.getMessage());
        } finally {
            if (connectionDown) {
                clusterHandle.connectionDown();
            } else {
                clusterHandle.connectionUp();
            }
        }
        return cmpResult;
    }

    /**
     * JSON counterpart of the HBase compare, with the same fakePut shortcut and the same
     * connection reporting.
     */
    public boolean compare(org.ojai.Document result) throws MapRExternalSinkException {
        boolean cmpResult = false;
        boolean connectionDown = false;
        if (fakePut) {
            return true;
        }
        try {
            List<GetResponse> responses = null;
            try {
                responses = getESDocument(((MapRJsonESConverter) esConverter).getESKeys(result));
            } catch(Exception e) {
                connectionDown = true;
                throw e;
            }
            if (responses != null) {
                cmpResult = ((MapRJsonESConverter) esConverter).compareRows(result, responses);
            }
        } catch (Exception e) {
            LOG.error("Compare failed for JSON Document: "
                      + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException("Compare failed for JSON Document: "
                                                + e.getMessage());
        } finally {
            if (connectionDown) {
                clusterHandle.connectionDown();
            } else {
                clusterHandle.connectionUp();
            }
        }
        return cmpResult;
    }

    /**
     * Only DefaultESConverter accepts the raw MapRResult form, so callers use this to choose which
     * update overload to send.
     */
    public boolean useMapRResult() {
        if (esConverter instanceof DefaultESConverter) {
            return true;
        }
        return false;
    }

    /**
     * Conversion failures are logged to the exception file with an alarm and then swallowed, so
     * one bad row does not fail the stream. Failures while queueing or flushing are rethrown with
     * the row key.
     */
    public void update(org.apache.hadoop.hbase.client.Result result)
            throws MapRExternalSinkException {

        List<ConversionResult> convResults = null;
        String key = null;

        try {
            key = new String(result.getRow(), "UTF-8");
            try {
                convResults = ((MapRESConverter) esConverter).convertPut(result);
            } catch (Exception e) {
                LOG.error("Got conversion error: " + Arrays.toString(e.getStackTrace()));
                LogConversionException(key, e.getMessage(), true);
                return;
            }
            AppendConversionResults(convResults);
        } catch (Exception e) {
            LOG.error("Update failed for HBaseResult:"
                      + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException("Update failed for HBaseResult:" + key);
        }
    }

    public void update(MapRResult maprResult) throws MapRExternalSinkException {

        // The row key is the first keyLength bytes of bufBytes, decoded as UTF-8 for logging.
        byte[] keyBuf = new byte[maprResult.keyLength];
        System.arraycopy(maprResult.bufBytes, 0, keyBuf, 0, maprResult.keyLength);
        List<ConversionResult> convResults = null;
        String key = null;

        // Checked before any conversion, so a custom converter rejects every MapRResult with an
        // exception rather than logging it as a bad row.
        if (!useMapRResult()) {
            LOG.error("Can not process MapRResult");
            throw new MapRExternalSinkException("Can not process MapRResult");
        }

        try {
            try {
                key = new String(keyBuf, "UTF-8");
                convResults = ((DefaultESConverter)esConverter).convertPut(maprResult, familyIdMap);
            } catch (Exception e) {
                LOG.error("Got conversion error: " + Arrays.toString(e.getStackTrace()));
                LogConversionException(key, e.getMessage(), true);
                return;
            }
            AppendConversionResults(convResults);
        } catch (Exception e) {
            LOG.error("Update failed for MapRResult: "
                      + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException("Update failed for MapRResult:" + key);
        }
    }

    // MapRJsonExternalSink handlers
    public void update(org.ojai.Document result) throws MapRExternalSinkException {

        // The document id string serves as the key in error messages and in the exception log.
        String key = result.getIdString();
        List<ConversionResult> convResults = null;
        try {
            try {
                convResults = ((MapRJsonESConverter) esConverter).convertPut(result);
            } catch (Exception e) {
                LOG.error("Error during data conversion: "
                          + Arrays.toString(e.getStackTrace()));
                LogConversionException(key, e.getMessage(), true);
                return;
            }
            AppendConversionResults(convResults);
        } catch (Exception e) {
            LOG.error("Update failed: " + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException("Update failed for Document with key:" + key);
        }
    }

    // MapRExternalSink handlers
    public void delete(String key) throws MapRExternalSinkException {

        // Delete conversions have no exception-file path: any failure, including from the flush
        // triggered by appending, is rethrown with the key.
        try {
            AppendConversionResults(esConverter.convertDelete(key));
        } catch(Exception e) {
            LOG.error("Delete failed: " + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException("Delete failed for: " + key);
        }
    }

    public void deleteColumnFamily(String key, String family)
            throws MapRExternalSinkException {

        try {
            AppendConversionResults(esConverter.convertColumnFamilyDelete(key, family));
        } catch(Exception e) {
            LOG.error("Delete column family failed: " + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException("Delete column failed key: " + key + " Fam:" + family);
        }
    }

    public void deleteColumn(String key, String family, String column)
            throws MapRExternalSinkException {

        try {
            AppendConversionResults(esConverter.convertColumnDelete(key, family, column));
        } catch(Exception e) {
            LOG.error("Delete column failed: " + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException("Delete column failed key: " + key + " Fam:" + family + " col:" + column);
        }
    }

    public void deleteFields(String key, List<String> fields)
            throws MapRExternalSinkException {

        try {
            AppendConversionResults(esConverter.convertFieldDeletes(key, fields));
        } catch (java.lang.UnsupportedOperationException e) {
            throw e;
        } catch(Exception e) {
            LOG.error("Delete fields failed: " + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException("Delete fields failed key: " + key);
        }
    }

    /**
     * Queues the results, widens the logged key range and adds each update document's source
     * length to the byte count; delete results add nothing. Synchronized with flush so appends and
     * drains do not interleave on the queue.
     */
    synchronized void AppendConversionResults(List<ConversionResult> convResults)
            throws IOException {

        if ((convResults == null) || (convResults.size() == 0)) {
            return;
        }

        qCtx.requestQ.addAll(convResults);

        // flush happens once the buffered bytes reach maxRequestSize KB
        for (ConversionResult convResult : convResults) {

            qCtx.updateKeys(convResult.getKey());

            try {
                //increase the unflushed bytes only on update request, not for delete requests.
                long len = convResult.getUpdateRequest().doc().source().length();
                // A single document larger than the limit is still queued whole; it only forces
                // the flush below.
                if (len > (maxRequestSize * 1024)) {
                    LOG.debug("Appending large document of size: " + len);
                }
                qCtx.outStandingBytes += len;
            } catch (NullPointerException e) {
                // delete requests carry no update document
            }
        }

        // Force a flush if the buffered size exceeds maxRequestSize.
        if (qCtx.outStandingBytes >= (maxRequestSize * 1024)) {
            // For example, with maxRequestSize 128, results totalling 140000 bytes exceed 131072
            // and are sent at once, while smaller ones wait for the next append or an explicit
            // flush.
            flush(false);
        }
    }

    /**
     * Public entry that wraps any IOException from the bulk send, including bulk item failures
     * caused by a blocked cluster.
     */
    public void flush() throws MapRExternalSinkException {
        try {
            flush(false);
        } catch(Exception e) {
            LOG.error("Flush failed: " + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException(e.getMessage());
        }
    }

    /**
     * Drains the whole queue into one bulk request, deletes where a result has no update request
     * and updates otherwise, and executes it synchronously. The queue is cleared before execution,
     * so requests from a failed call are not re-queued. Any recorded error message is thrown as
     * IOException from the finally block, after the connection state is reported.
     */
    synchronized void flush(boolean forcedFlush) throws IOException
    {
        // Starts true so that any exception before a bulk response arrives marks the connection
        // down.
        boolean connectiveError = true;
        String connectiveErrorMsg = null;
        // With fakePut the queue is emptied here, so the empty check below returns without
        // contacting ES.
        if (fakePut) {
            qCtx.reset();
        }

        LOG.debug("Flush called for " + clusterHandle.getClusterName()
                + " index/type:" + index + "/" + type);

        // Returning before the builder is created means bulkRequestDone is not called when there
        // is nothing to send.
        if (qCtx.requestQ.isEmpty()) {
            return;
        }

        BulkRequestBuilder bulkRequest = clientHandle.createBulkRequestBuilder();

        try {
            LOG.info(String
                    .format("Flushing %d(%d) docs [%s-%s] to %s index/type: %s/%s",
                            qCtx.requestQ.size(), qCtx.outStandingBytes, qCtx.minKey(),
                            qCtx.maxKey(), clusterHandle.getClusterName(), index,
                            type));

            while (!qCtx.requestQ.isEmpty()) {
                ConversionResult convResult = qCtx.requestQ.remove();
                if (convResult.getUpdateRequest() == null) {
                    bulkRequest.add(convResult.getDeleteRequest());
                } else {
                    bulkRequest.add(convResult.getUpdateRequest());
                }
            }

            qCtx.reset();
            BulkResponse bulkResponse = bulkRequest.execute().actionGet();
            connectiveError = false;

            // Each failed item other than a missing document is logged to the exception file, and
            // only the first one in a flush raises the alarm.
            if (bulkResponse.hasFailures()) {
                boolean setAlarm = true;
                for (BulkItemResponse response : bulkResponse.getItems()) {
                    if (response.getFailureMessage() != null) {
                        // Failures reported as DocumentMissingException (update of a document
                        // that does not exist in ES) are ignored.
                        if (!response.getFailureMessage().contains("DocumentMissingException")) {
                            // A blocked cluster is treated as a connectivity failure: the
                            // connection is marked down and the message is thrown as IOException
                            // after the loop.
                            if (response.getFailureMessage().contains("ClusterBlockException")) {
                                connectiveError = true;
                                connectiveErrorMsg = response.getFailureMessage();
                            }
                            LogConversionException(response.getId(), response.getFailureMessage(), setAlarm);
                            setAlarm = false;
                        }
                    }
                }
            }
           return;
        } catch (Exception e) {
            LOG.error("Flush failed: " + Arrays.toString(e.getStackTrace()));
            // Some exceptions carry no message, so toString is used to keep a non-null message for
            // the IOException thrown below.
            connectiveErrorMsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
            return;
        } finally {
            // Runs whether or not the bulk call succeeded, so the client's count of requests in
            // flight is always released once a builder was created.
            clientHandle.bulkRequestDone();
            if (connectiveError) {
                clusterHandle.connectionDown();
            } else {
                clusterHandle.connectionUp();
            }
            if (connectiveErrorMsg != null) {
                throw new IOException(connectiveErrorMsg);
            }
        }
    }

    /**
     * Sends whatever is still queued; a failed final flush is rethrown as
     * MapRExternalSinkException.
     */
    public void close() throws MapRExternalSinkException
    {
        LOG.debug("Close called for " + clusterHandle.getClusterName()
                + " index/type:" + index + "/" + type);
        try {
            flush(true);
        } catch (Exception e) {
            LOG.error("Close failed: " + Arrays.toString(e.getStackTrace()));
            throw new MapRExternalSinkException(e.getMessage());
        }
    }

}

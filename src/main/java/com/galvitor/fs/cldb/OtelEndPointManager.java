/*
 * Serves the RPCs that add, update, look up, remove and list Otel endpoints, keeping them in an
 * in-memory map that is written through to a table. A background thread started by the constructor
 * waits until this server is in read-write master mode, opens the table, loads every readable row
 * into the cache and inserts the default endpoint, then sets storageInitialized. Each RPC handler
 * first checks the caller's cluster rights, then refuses with status 16 until that flag is set, so
 * no request sees a half-loaded cache. Writes always reach the table before the map, so a failed
 * table write leaves the cache unchanged.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbResultScanner;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OtelEndPointManager {
    private final static Logger LOG = LogManager.getLogger(OtelEndPointManager.class);
    /**
     * Created lazily by getInstance; creating it also starts the storage thread, so only the first
     * call pays that cost.
     */
    private static OtelEndPointManager s_instance = null;
    private final CLDBServer cldbServer;
    /**
     * Seconds between polls while waiting for read-write mode and between failed storage
     * initialisation attempts; multiplied by 1000 for sleepMillis.
     */
    private static final int INIT_RETRY_SECONDS = 5;

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    /**
     * After startup, every handler reads endpoints from this map and never from the table.
     */
    private OtelEPCache otelEPCache;
    private MapRDbUtils otelEPDB;
    private OTELStorageInitializer storageInitializer;

    // On disk locations
    private final String otelEPTablePath = "/var/mapr/otelep";
    /**
     * Column family and column name are passed with the table path to Init on each initialisation
     * attempt.
     */
    private final String defaultCfName = "DefaultCf";
    private final String defaultColumnName = "E";

    /**
     * Set once, by the storage thread, after the table is open, the cache is loaded and the
     * default endpoint exists; volatile so handler threads see the change without locking.
     */
    private volatile boolean storageInitialized = false;

    /**
     * Host value stored in the default endpoint's address; ezcentralName is that endpoint's key,
     * and removeEndPoint refuses to delete it.
     */
    private final String ezcentralUrl = "https://telemetry-collector.example";
    private final String ezcentralName = "default";

    /**
     * Builds the cache and the initializer before starting the thread, because run() uses both and
     * the table helper right away.
     */
    private OtelEndPointManager() {
        this.cldbServer = CLDBServerHolder.getInstance();
        this.otelEPDB = new MapRDbUtils();
        this.otelEPCache = this.new OtelEPCache();
        this.storageInitializer = this.new OTELStorageInitializer();
        this.storageInitializer.start();
    }

    /**
     * The class-level lock makes the null check and construction atomic, so at most one manager
     * and one initializer thread exist.
     */
    public synchronized static OtelEndPointManager getInstance() {
        if (s_instance == null) {
            s_instance = new OtelEndPointManager();
        }
        return s_instance;
    }

    /**
     * Returns status 1 when no credentials resolve or they fail the cluster check, 16 before
     * storage is ready, 22 without an endpoint and 17 when the name is taken; otherwise persists
     * the endpoint and returns status 0.
     */
    public CLDBProto.OtelEndPointAddResponse addEndPoint(RpcCallContext c, CLDBProto.OtelEndPointAddRequest req)
            throws Exception {
        CLDBProto.OtelEndPointAddResponse.Builder resp = CLDBProto.OtelEndPointAddResponse.newBuilder().setStatus(0);
        Security.CredentialsMsg creds;
        // Passes the request's credentials when it has any, else null, together with the call
        // context.
        creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null ||
                !cldbServer.canPerformActionOnCluster(creds,
                        SecurityCommandHelper.CLUSTER_ADMIN_MASK | SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK)) {
            return resp.setErrMsg("Invalid Credentials in the Request").setStatus(1).build();
        }

        if (!storageInitialized) {
            return resp.setErrMsg("Storage is not yet initialized").setStatus(16).build();
        }

        if (!req.hasEndPoint()) {
            return resp.setErrMsg("Missing Otel endpoint to add").setStatus(22).build();
        }

        CLDBProto.OtelEndPoint endPoint = req.getEndPoint();

        // The existence check and the add share the cache lock, so two concurrent adds of the same
        // name cannot both pass the check; the table write happens while that lock is held.
        synchronized (otelEPCache) {
            if (otelEPCache.contains(endPoint.getName())) {
                String errMsg = "Unable to add as endpoint " + endPoint.getName() + " already exists";
                LOG.debug(errMsg);
                return resp.setErrMsg(errMsg).setStatus(17).build();
            }

            otelEPCache.add(endPoint);
        }

        return resp.build();
    }

    /**
     * Same checks as addEndPoint except that the name must already exist (status 2 if not); the
     * stored endpoint is then replaced in full by the request's copy through the same add path.
     */
    public CLDBProto.OtelEndPointUpdateResponse updateEndPoint(RpcCallContext c,
            CLDBProto.OtelEndPointUpdateRequest req) throws Exception {
        CLDBProto.OtelEndPointUpdateResponse.Builder resp = CLDBProto.OtelEndPointUpdateResponse.newBuilder()
                .setStatus(0);
        Security.CredentialsMsg creds;
        creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null ||
                !cldbServer.canPerformActionOnCluster(creds,
                        SecurityCommandHelper.CLUSTER_ADMIN_MASK | SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK)) {
            return resp.setErrMsg("Invalid Credentials in the Request").setStatus(1).build();
        }

        if (!storageInitialized) {
            return resp.setErrMsg("Storage is not yet initialized").setStatus(16).build();
        }

        if (!req.hasEndPoint()) {
            return resp.setErrMsg("Missing Otel endpoint to add").setStatus(22).build();
        }

        CLDBProto.OtelEndPoint endPoint = req.getEndPoint();
        if (!otelEPCache.contains(endPoint.getName())) {
            String errMsg = "Unable to update non-existent endpoint " + endPoint.getName();
            LOG.debug(errMsg);
            return resp.setErrMsg(errMsg).setStatus(2).build();
        }

        otelEPCache.add(endPoint);

        return resp.build();
    }

    /**
     * Answers from the cache alone; status 2 when no endpoint has that name.
     */
    public CLDBProto.OtelEndPointInfoResponse infoEndPoint(RpcCallContext c, CLDBProto.OtelEndPointInfoRequest req)
            throws Exception {
        CLDBProto.OtelEndPointInfoResponse.Builder resp = CLDBProto.OtelEndPointInfoResponse.newBuilder().setStatus(0);
        Security.CredentialsMsg creds;
        creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null ||
                !cldbServer.canPerformActionOnCluster(creds,
                        SecurityCommandHelper.CLUSTER_ADMIN_MASK | SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK)) {
            return resp.setErrMsg("Invalid Credentials in the Request").setStatus(1).build();
        }

        if (!storageInitialized) {
            return resp.setErrMsg("Storage is not yet initialized").setStatus(16).build();
        }

        if (!req.hasEndPointName()) {
            return resp.setErrMsg("Missing endpoint to get the information").setStatus(22).build();
        }

        String endPointName = req.getEndPointName();
        CLDBProto.OtelEndPoint endPoint = otelEPCache.get(endPointName);

        if (endPoint == null) {
            return resp.setErrMsg("Unable to find information of " + endPointName).setStatus(2).build();
        }

        resp.setEndPoint(endPoint);

        return resp.build();
    }

    /**
     * Status 22 covers a missing name, the default endpoint's name and an unknown name; a table
     * delete failure comes back as status 1003 with the exception message.
     */
    public CLDBProto.OtelEndPointRemoveResponse removeEndPoint(RpcCallContext c,
            CLDBProto.OtelEndPointRemoveRequest req) throws Exception {
        CLDBProto.OtelEndPointRemoveResponse.Builder resp = CLDBProto.OtelEndPointRemoveResponse.newBuilder()
                .setStatus(0);
        Security.CredentialsMsg creds;
        creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null ||
                !cldbServer.canPerformActionOnCluster(creds,
                        SecurityCommandHelper.CLUSTER_ADMIN_MASK | SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK)) {
            return resp.setErrMsg("Invalid Credentials in the Request").setStatus(1).build();
        }

        if (!storageInitialized) {
            return resp.setErrMsg("Storage is not yet initialized").setStatus(16).build();
        }

        if (!req.hasEndPointName()) {
            return resp.setErrMsg("Missing endpoint to remove").setStatus(22).build();
        }

        String endPointName = req.getEndPointName();
        // The default endpoint is only recreated at startup when absent, so it is kept from being
        // deleted here.
        if (endPointName.equals(ezcentralName)) {
            return resp.setErrMsg("Cannot remove default endpoint").setStatus(22).build();
        }

        if (otelEPCache.get(endPointName) == null) {
            return resp.setErrMsg("Endpoint is not present").setStatus(22).build();
        }

        // remove deletes the table row first, so on IOException the cache still holds the endpoint
        // and the two stay consistent.
        try {
            otelEPCache.remove(endPointName);
        } catch (IOException e) {
            return resp.setErrMsg("Unable to remove endpoint as " + e.getMessage()).setStatus(1003).build();
        }

        return resp.build();
    }

    /**
     * Returns a snapshot of all cached endpoints in map iteration order, which is not insertion
     * order.
     */
    public CLDBProto.OtelEndPointListResponse listEndPoints(RpcCallContext c, CLDBProto.OtelEndPointListRequest req)
            throws Exception {
        CLDBProto.OtelEndPointListResponse.Builder resp = CLDBProto.OtelEndPointListResponse.newBuilder().setStatus(0);
        Security.CredentialsMsg creds;
        creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null ||
                !cldbServer.canPerformActionOnCluster(creds,
                        SecurityCommandHelper.CLUSTER_ADMIN_MASK | SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK)) {
            return resp.setErrMsg("Invalid Credentials in the Request").setStatus(1).build();
        }

        if (!storageInitialized) {
            return resp.setErrMsg("Storage is not yet initialized").setStatus(16).build();
        }

        resp.addAllEndPoints(otelEPCache.list());

        return resp.build();
    }


    /* Insert 1st time default collector endpoint */
    public void insertDefaultEndPoint()
            throws IOException {

        //If the endpoint exists, there is nothing to do and return

        if (otelEPCache.get(ezcentralName) != null) {
            return;
        }

        // Must run after the cache has been loaded from the table: with an empty cache it would
        // write a fresh default row over any stored one. Example: if the default endpoint was
        // updated to another host and saved, init loads it, get finds it, and the method returns
        // at once, keeping that host.
        Common.IPAddress addr = Common.IPAddress.newBuilder()
                .setHostname(ezcentralUrl)
                .build();
        CLDBProto.OtelEndPoint.Builder builder = CLDBProto.OtelEndPoint.newBuilder()
                .setName(ezcentralName)
                .setAddr(addr);

        // Goes through add, so the row is written before the cache entry.
        otelEPCache.add(builder.build());
    }

    /**
     * Performs the one-time storage setup; RPC handlers rely only on the storageInitialized flag
     * it sets at the end.
     */
    class OTELStorageInitializer extends Thread{
        @Override
        public void run() {
            // Polls every INIT_RETRY_SECONDS (5 s) until the configuration reports read-write
            // master mode; the table is neither opened nor written before then.
            while(conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
                LOG.debug("OTELStorageInitializer: Waiting for cldb to become read write.");
                sleepMillis(INIT_RETRY_SECONDS * 1000);
            }

            // Keep initiating OTEL storage till this succeeds
            while(!storageInitialized) {
                boolean tableInitialized = false;
                try {
                    LOG.debug("OTELStorageInitializer: Initializing the db table for storage.");
                    if (!tableInitialized) {
                        // Opens the table with the given path, column family and column; an
                        // IOException here or in the two steps below leads to a 5 s sleep and a
                        // full retry.
                        otelEPDB.Init(otelEPTablePath, defaultCfName, defaultColumnName);
                        tableInitialized = true;
                    }

                    LOG.debug("OTELStorageInitializer: Scanning OTEL Storage for endpoints");
                    // Loads existing rows before the default check so a stored default is not
                    // overwritten.
                    otelEPCache.init();
                    insertDefaultEndPoint();
                    // Set last, only after all three steps succeed.
                    storageInitialized = true;

                } catch(IOException e) {
                    LOG.debug("OTELStorageInitializer: Error in initializing storage {}", e.getMessage());
                    // Sleep and retry.
                    sleepMillis(INIT_RETRY_SECONDS * 1000);
                }
            }
        }

        /**
         * Sleeps for the given milliseconds; an interrupt ends the sleep early and the calling
         * loop carries on.
         */
        private void sleepMillis(int milliseconds) {
            try {
                Thread.sleep(milliseconds);
            } catch (InterruptedException e) {
                // ignore.
            }
        }
    }

    // In-memory view of the endpoints, written through to the OTEL table
    class OtelEPCache {
        /**
         * Keyed by endpoint name; a concurrent map so handler threads can read while another
         * thread writes.
         */
        private final Map<String, CLDBProto.OtelEndPoint> endPointsCache = new ConcurrentHashMap<>();

        /**
         * Fills the map from the table rows the scanner returns, decoding each key with the
         * platform charset, matching how add encodes names. Rows with no value, or bytes that do
         * not parse as an endpoint, are logged and skipped so one bad row cannot block startup;
         * the scanner is closed even when next() throws.
         */
        void init()
                throws IOException {
            MapRDbResultScanner scanner = otelEPDB.getScanner(null, null);
            MapRDbKeyValue result = new MapRDbKeyValue(true);

            try {
                while ((result = scanner.next()) != null) {
                    String endPointName = new String(result.getKey());
                    CLDBProto.OtelEndPoint endPoint = null;
                    byte[] value = result.getValue();
                    if (value == null) {
                        LOG.warn("OtelEPCache : " + "Unable to load value for endpoint {}", endPointName);
                        continue;
                    }
                    try {
                        endPoint = CLDBProto.OtelEndPoint.parseFrom(value);
                    } catch (InvalidProtocolBufferException e) {
                        LOG.warn("OtelEPCache: Unable to parse otel endpoint for {}", endPointName);
                        continue;
                    }

                    endPointsCache.put(endPointName, endPoint);
                }
            } finally {
                scanner.close();
            }
        }

        /**
         * Writes the table row first and the map entry after, so an IOException from Put leaves
         * the cache unchanged; an existing name is overwritten in both.
         */
        void add(CLDBProto.OtelEndPoint endPoint)
                throws IOException {
            String endPointName = endPoint.getName();
            otelEPDB.Put(endPointName.getBytes(), endPoint.toByteArray());
            endPointsCache.put(endPoint.getName(), endPoint);
        }

        void update(String endPointName, CLDBProto.OtelEndPoint endPoint)
                throws IOException {
            otelEPDB.Put(endPointName.getBytes(), endPoint.toByteArray());
            endPointsCache.put(endPoint.getName(), endPoint);
        }

        /**
         * Returns null for an unknown name; callers treat null as not found.
         */
        CLDBProto.OtelEndPoint get(String endPointName) {
            return endPointsCache.get(endPointName);
        }

        /**
         * Deletes the row before the map entry; if Delete throws, the entry stays cached.
         */
        void remove(String endPointName)
                throws IOException {
            otelEPDB.Delete(endPointName.getBytes());
            endPointsCache.remove(endPointName);
        }

        boolean contains(String endPointName) {
            return endPointsCache.containsKey(endPointName);
        }

        /**
         * Copies the values into a new list so callers never hold a live view of the map.
         */
        List<CLDBProto.OtelEndPoint> list() {
            List<CLDBProto.OtelEndPoint> endPoints = new ArrayList<>();
            for (Map.Entry<String, CLDBProto.OtelEndPoint> endPoint:endPointsCache.entrySet()) {
                endPoints.add(endPoint.getValue());
            }
            return endPoints;
        }
    };
}

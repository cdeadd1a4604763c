/*
 * Keeps the cluster's S3 server configuration, one entry per hostname, in an in-memory map that
 * mirrors a single cluster property in the table store. loadS3ServerConfig fills the map from the
 * stored property. The set, add and remove handlers each build the complete list of entries, write
 * it to the store, and update the map only when the write returns status 0, so a failed write
 * leaves memory unchanged. Each handler fills the shared audit record and then works under the
 * map's monitor. sendClusterInfoToS3Server separately pushes audit, feature and admin settings to
 * the S3 server over RPC.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.AuditRecord.Op;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterInfoRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterInfoResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerConfigAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerConfigAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerConfigProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerConfigRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerConfigRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerConfigSetRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerConfigSetResponse;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.CLDBS3ServerProto.ClusterInfoForS3Server;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3UpdateClusterInfoRequest;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A single process-wide instance is created lazily through getInstance. Every request handler
 * locks on configuredS3Servers, not on this object.
 */
public class S3ServerManager {

    /**
     * Set once by the synchronized getInstance and then reused.
     */
    static S3ServerManager s_instance = null;
    /**
     * Keyed by the exact hostname string, so the duplicate check in addS3Config is case-sensitive.
     * Handlers read and write it only inside synchronized(configuredS3Servers).
     */
    private Map<String, S3ServerConfigProperties> configuredS3Servers;
    /**
     * Built per cluster in the constructor, for example "s3serverinfo.c1" for a cluster named c1.
     */
    private String s3ServerConfigKey = null;
    private CLDBServer cldbServer;
    private CLDBConfiguration conf = null;
    private Table tableStore = null;

    private static final Logger LOG = LogManager.getLogger(S3ServerManager.class);

    /**
     * The server holder must already return a server, because its cluster name is read here to
     * build the store key.
     */
    private S3ServerManager() {
        configuredS3Servers = new HashMap<>();
        cldbServer = CLDBServerHolder.getInstance();
        conf = CLDBConfigurationHolder.getInstance();
        tableStore = Table.getInstance();
        s3ServerConfigKey = "s3serverinfo." + cldbServer.getClusterName();
    }

    /**
     * Synchronizing the method makes concurrent first calls share one instance.
     */
    public static synchronized S3ServerManager getInstance() {
    	if (s_instance == null) {
    		s_instance = new S3ServerManager();
    	}
    	return s_instance;
	}

    /**
     * A missing property leaves the map as it is. Entries are added without clearing the map
     * first, so a stored entry replaces any in-memory entry with the same hostname.
     */
    void loadS3ServerConfig() {
        ClusterProperties clusterConfig = tableStore.getClusterProperty(s3ServerConfigKey);
        if (clusterConfig != null) {
            for (S3ServerConfigProperties cfg : clusterConfig.getS3ServerInfoList()) {
                configuredS3Servers.put(cfg.getHostname(), cfg);
            }
        } 
    }

    // assuming lock is already acquired.
    private int updateConfiguredS3Servers(List<S3ServerConfigProperties> s3Configs) {
        // A null list counts as success and leaves both the store and the map untouched.
        if (s3Configs == null) {
            return 0;
        }
        // The whole list is written as one property under the per-cluster key, replacing what was
        // stored before rather than merging with it.
        ClusterProperties clusterConfig = ClusterProperties.newBuilder()
                                          .addAllS3ServerInfo(s3Configs)
                                          .build();
        int status = tableStore.insertClusterProperties(clusterConfig, s3ServerConfigKey);
        if (status != 0) {
            LOG.error("updateConfiguredS3Servers: failed to update S3ServerConfig Properties");
        } else {
            // The map is cleared before it is refilled, so hosts missing from the list are
            // dropped. If the list repeats a hostname, the later entry wins.
            configuredS3Servers.clear();
            for (S3ServerConfigProperties cfg : s3Configs) {
                configuredS3Servers.put(cfg.getHostname(), cfg);
            }
        }
        return status;
    }

    // assuming lock is already acquired.
    private int removeConfiguredS3Server() {
        // Deletes the whole stored property. The map is emptied only when the delete returns
        // status 0.
        int status = tableStore.clusterRemove(s3ServerConfigKey);
        if (status != 0) {
            LOG.error("Unable to update S3ServerConfig Properties");
        } else {
            configuredS3Servers.clear();
        }
        return status;
    }


    /**
     * Replaces the entire configuration with the request's list, so any host not in the request is
     * dropped. An empty request is rejected with status 22 before the audit record is touched.
     */
    S3ServerConfigSetResponse setS3Config(S3ServerConfigSetRequest req) {
        S3ServerConfigSetResponse.Builder resp = S3ServerConfigSetResponse.newBuilder();
        if (req.getS3ServersCount() == 0) {
            String msg = "No S3Server to Modify";
            LOG.error("setS3Config: {}", msg);
            return resp.setStatus(22)
                    .setErrMsg(msg)
                    .build();
        }

        // Hostnames are collected only for the audit resource, which List.toString renders as, for
        // example, "[h1, h2]".
        List<String> hostnames = new ArrayList<>();
        for (S3ServerConfigProperties cfg : req.getS3ServersList()) {
            hostnames.add(cfg.getHostname());
        }
        // The audit fields are set before the store write, so they are filled even when the write
        // later fails.
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(req.getCreds());
        auditRecord.setOp(Op.s3ServerConfigSet);
        auditRecord.setResource(hostnames.toString());


        // Holding the map's monitor serializes this change with add, remove and show.
        synchronized(configuredS3Servers) {
            int status = updateConfiguredS3Servers(req.getS3ServersList());
            if (status != 0) {
                String msg = "failed to update kvstore. err:" + status;
                LOG.error("setS3Config: {}", msg);
                return resp.setStatus(status)
                    .setErrMsg(msg)
                    .build();
            }
        }
        return resp.setStatus(0).build();
    }

    /**
     * Add an s3server entry in configuration.
     *
     * @param req
     *             add request.
     * @return response for the s3server add request.
     */
    public S3ServerConfigAddResponse addS3Config(S3ServerConfigAddRequest req) {
        S3ServerConfigAddResponse.Builder resp = S3ServerConfigAddResponse.newBuilder();
        String hostname = req.getS3Server().getHostname();
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(req.getCreds());
        auditRecord.setOp(Op.s3ServerConfigAdd);
        auditRecord.setResource(hostname);

        synchronized(configuredS3Servers) {
            // An existing hostname returns status 17 and writes nothing. To change an entry,
            // remove it first, or replace the whole list through setS3Config.
            if (configuredS3Servers.containsKey(hostname)) {
                String msg = "s3server entry for host " + hostname + " already exist. Remove existing entry before adding again.";
                return resp.setStatus(17)
                        .setErrMsg(msg)
                        .build();
            }
            // The full list is rebuilt because updateConfiguredS3Servers stores whole lists. For
            // example, with h1 stored, adding h2 writes [h1, h2].
            List<S3ServerConfigProperties> s3Configs = new ArrayList<>(configuredS3Servers.values());
            s3Configs.add(req.getS3Server());
            int status = updateConfiguredS3Servers(s3Configs);
            if (status != 0) {
                String msg = "failed to update kvstore. err:" + status;
                LOG.error("addS3Config: {}", msg);
                return resp.setStatus(status)
                    .setErrMsg(msg)
                    .build();
            }
        }
        return resp.setStatus(0).build();
    }

    /**
     * Remove an s3server entry from configuration.
     *
     * @param req
     *             remove request.
     * @return response for the remove request.
     */
    public S3ServerConfigRemoveResponse removeS3Config(S3ServerConfigRemoveRequest req) {
        S3ServerConfigRemoveResponse.Builder resp = S3ServerConfigRemoveResponse.newBuilder();
        String hostname = req.getS3Server().getHostname();
        // Removal also requires the stored port to match this port.
        int port = req.getS3Server().getIpPort().getPort();
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(req.getCreds());
        auditRecord.setOp(Op.s3ServerConfigRemove);
        auditRecord.setResource(hostname);

        synchronized(configuredS3Servers) {
            S3ServerConfigProperties existing = configuredS3Servers.get(hostname);
            // Success is returned without writing anything. For example, if h1 is stored at port
            // 9000, a remove request for h1 with port 9001 returns 0 and keeps the entry.
            if ((existing == null) || (existing.getIpPort().getPort() != port)) {
                // nothing configured for this host and port
                return resp.setStatus(0).build();
            }

            List<S3ServerConfigProperties> s3Configs = new ArrayList<>();
            for (S3ServerConfigProperties cfg : configuredS3Servers.values()) {
                // Matching here ignores case, unlike the exact-key lookup above, so stored entries
                // whose hostnames differ from the request only in case are dropped as well.
                if (hostname.equalsIgnoreCase(cfg.getHostname())) {
                    continue;
                }
                s3Configs.add(cfg);
            }

            int status = 0;
            // If there are other entries, just update, else remove whole entry
            if (s3Configs.size() > 0) {
                status = updateConfiguredS3Servers(s3Configs);
            } else {
                status = removeConfiguredS3Server();
            }
            if (status != 0) {
                String msg = "failed to update kvstore. err:" + status;
                LOG.error("removeS3Config: {}", msg);
                return resp.setStatus(status)
                    .setErrMsg(msg)
                    .build();
            }
        }
        return resp.setStatus(0).build();
    }


    /**
     * Returns a copy of every configured entry, taken under the lock. The audit record gets
     * credentials and an operation but no resource.
     */
    ClusterInfoResponse showS3Config(ClusterInfoRequest req) {
        ClusterInfoResponse.Builder resp = ClusterInfoResponse.newBuilder();
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(req.getCreds());
        auditRecord.setOp(Op.s3ServerConfigShow);

        synchronized(configuredS3Servers) {
            resp.addAllS3ServerLocation(configuredS3Servers.values());
        }
        return resp.setStatus(0).build();
    }

    /**
     * Does nothing if no S3 server is known. Any failure is only logged, so the caller never sees
     * an exception or an error status.
     */
    public void sendClusterInfoToS3Server() {
        if (cldbServer.getCldbS3Server() == null) {
            return;
        }
        S3UpdateClusterInfoRequest req = S3UpdateClusterInfoRequest.newBuilder()
                                    .setCreds(cldbServer.getCldbCreds())
                                    .setClusterInfo(getClusterInfoForS3Server())
                                    .build();
        try {
            // The request goes to the current cluster on the S3 server port from the
            // configuration. A null reply is treated as a failed push.
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                                CLDBRpcCommonUtils.getInstance().getCurrentClusterName(),
                                Common.MapRProgramId.CldbS3ServerProgramId.getNumber(),
                                S3ServerProg.S3UpdateClusterInfoProc.getNumber(),
                                req,
                                CLDBS3ServerProto.S3UpdateClusterInfoResponse.class,
                                Security.ServerKeyType.ServerKey,
                                40,
                                conf.getS3ServerPort());
            if (data == null) {
                LOG.error("Error pushing Cluster Info to S3 server.");
            }
        } catch (Exception e) {
            LOG.error("Exception while pushing cluster info to S3 sever.", e);
        }
    }
    
    /**
     * Audit is reported as enabled only when auditDataAccess returns exactly 1. FC admins come
     * from the CLDB server.
     */
    private ClusterInfoForS3Server getClusterInfoForS3Server() {
        return ClusterInfoForS3Server.newBuilder()
                                    .setIsAuditEnabled(conf.auditDataAccess() == 1)
                                    .setIsS3FeatureEnabled(conf.isObjectStoreFeatureEnabled())
                                    .setMaxPermanentKeys(conf.getS3MaxPermanentKeys())
                                    .addAllFcAdmins(cldbServer.getFcAdmins())
                                    .build();
    }
}

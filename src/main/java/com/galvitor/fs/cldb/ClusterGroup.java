/*
 * Maintains the cluster group: a table of member cluster entries and a table of external NFS and
 * S3 servers, each kept in a key-value table and mirrored into the entries held by rpcCommonUtil.
 * Constructing the singleton starts a thread that waits for master read-write mode and loads both
 * tables. That thread then loops forever: it refreshes the local entry, pulls the group from the
 * primary when this cluster is not primary, and repairs table replication. Synchronized handlers
 * add, update, remove and reset entries or move the primary role, and most answer status 11 until
 * both tables are loaded. After a change, NFS and S3 servers are flagged and an endpoints alarm
 * may be raised.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.iam;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.galvitor.baseutils.Errno;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.table.bo.PolicyVolumeBOF;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.util.MapRFSUtil;
import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupConf;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupSyncRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupSyncResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3GNSHttpsMode;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.topology.NFSHandler;
import com.galvitor.fs.cldb.topology.NFSServer;
import com.galvitor.fs.cldb.topology.S3Server;
import com.galvitor.fs.cldb.topology.S3ServerHandler;
import java.util.ArrayList;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.listsorter.ClusterGroupSorter;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.security.MutableInt;
import java.nio.charset.StandardCharsets;
import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbResultScanner;
import com.galvitor.fs.cldb.util.EmailUtil;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.crypto.SecretKey;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import java.util.HashMap;
import com.galvitor.fs.proto.Dbserver;

/**
 * Cluster group sync. Periodically refreshes the self cluster entry in the
 * cluster group table and, on a non primary cluster, pulls the cluster group
 * table from the cluster group primary.
 */
public class ClusterGroup {

    private static final Logger LOG = LogManager.getLogger(ClusterGroup.class);
    /**
     * Shared configuration, read for the local cluster name, the CLDB mode, the install directory
     * and the refresh interval. Every lookup of the local entry is keyed on conf.getClusterName().
     */
    private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    /**
     * Built during class initialization, and its constructor starts the initializer thread, so the
     * thread runs as soon as the class is first used. Static fields declared below this one are
     * assigned after the constructor returns. Under the language's class initialization rules, the
     * new thread's first access to a static field of this class waits until initialization has
     * completed.
     */
    private static ClusterGroup s_instance = new ClusterGroup();
    private static CLDBRpcCommonUtils rpcCommonUtil = CLDBRpcCommonUtils.getInstance();

    /**
     * Delay between checks in both start-up waits: 30 seconds, passed to Thread.sleep as 30 * 1000
     * = 30000 milliseconds.
     */
    private static final int INIT_RETRY_SECONDS = 30;
    /**
     * Protocol version stamped on each ClusterGroupSyncRequest this class builds, in periodicPull,
     * setClusterGroupPrimary and updatePrimary.
     */
    private static final int CGVersion = 1;

    private static CLDBServer cldbServer = CLDBServerHolder.getInstance();

    private ClusterGroupInitializer initer;

    static Table tableStore = Table.getInstance();
    final String CLUSTER_LOCATION_TYPE = "/conf/cloudtype";

    /**
     * Handles for the two key-value tables. Both are static but assigned by the private
     * constructor, which runs once for s_instance. Rows are keyed by the cluster or server name
     * bytes and hold a serialized protobuf value.
     */
    private static MapRDbUtils clusterGroupDb;
    private static MapRDbUtils externalServerDb;

    private final VolumeManager volumeManager;

    /**
     * Each flag is set only after its table has been opened and loaded, and no code path clears
     * it. isInited() needs both, and nearly every public handler refuses work until then.
     */
    private boolean isClusterGroupDbInited;
    private boolean isExternalServerDbInited;

    /**
     * Locations of the two tables; the paths are passed to Init once per load attempt.
     */
    private static String cgDbPath = "/var/mapr/clustergroupdir/clustergroups";
    private static String esDbPath = "/var/mapr/clustergroupdir/externalservers";

    final String CLUSTER_OWNER_PATH = "/conf/owner";

    private long tableDeleteTimestampInMillis;
    private final Object tableDeleteTimestampInMillisLock = new Object();

    /**
     * Stays null until the initializer thread has loaded both tables; getLicenseInfoDetails()
     * reports 0 until then.
     */
    private LicenseInfoHandler licenseInfoHandler = null;

    /**
     * Account record fetched from the local S3 server program on every periodicPull, and null when
     * that RPC fails. A primary adds its versions to sync responses; a secondary compares it with
     * the versions the primary sends.
     */
    private iam.IAMAccountRecord iamRecord = null;
    private TableReplicationHandler tableReplicationHandler;

    /**
     * Runs once, from the static initializer. All fields are assigned before initer.start(), and
     * starting a thread makes earlier writes visible to it, so the thread sees both DB handles and
     * the handler references.
     */
    private ClusterGroup() {
        clusterGroupDb = new MapRDbUtils();
        externalServerDb = new MapRDbUtils();
        isClusterGroupDbInited = false;
        isExternalServerDbInited = false;
        tableDeleteTimestampInMillis = 0;
        tableReplicationHandler = TableReplicationHandler.getInstance();
        volumeManager = VolumeManager.getInstance();
        initer = new ClusterGroupInitializer();
        // Started last, after every field above is set.
        initer.start();
    }

    /**
     * True only when both tables have been loaded; the debug log shows which one is still pending.
     */
    private boolean isInited() {
        boolean retVal = isClusterGroupDbInited && isExternalServerDbInited;
        if(!retVal) {
            LOG.debug("isInited: isClusterGroupDbInited:{}, isExternalServerDbInited:{}", 
                     isClusterGroupDbInited, isExternalServerDbInited);
        }
        return retVal;
    }

    /**
     * Opens the cluster group table, loads every row into rpcCommonUtil, then repairs invalid rows
     * with FixCGTable. The flag is set only when the repair returns 0. A load exception or a
     * failed repair write leaves it false, and the initializer thread calls this again after 30
     * seconds. A retry starts clean because loadClusterGroupTable clears rpcCommonUtil's cluster
     * group entries before reading.
     */
    private void initClusterGroupDb() {
        if (!isClusterGroupDbInited) {
            try {
                CLDBProto.ClusterGroupTableDefaults cgTableDefaults =
                        CLDBProto.ClusterGroupTableDefaults.getDefaultInstance();
                clusterGroupDb.Init(cgDbPath, 
                                    cgTableDefaults.getDefaultCFName(), 
                                    cgTableDefaults.getDefaultColumnName());
                loadClusterGroupTable();
                // FixCGTable returns nonzero only when writing a regenerated entry back to the
                // table fails.
                int ret = FixCGTable();
                if(ret == 0) {
                    isClusterGroupDbInited = true;
                    LOG.info("initClusterGroupDb: successfully initialized cluster group DB");
                } else {
                    LOG.info("initClusterGroupDb: initialization failed. Will try again later.");
                }
            } catch (InvalidProtocolBufferException e) {
                LOG.error("initClusterGroupDb: Failed to init ClusterGroupDb. InvalidProtocolBufferException: " + e.getLocalizedMessage());
            } catch (IOException e) {
                LOG.info("initClusterGroupDb: Failed to init ClusterGroupDb. IOException: " + e.getLocalizedMessage());
                LOG.debug("initClusterGroupDb: caught IOException: ", e);
            } catch (Exception e) {
                LOG.error("initClusterGroupDb: failed to load clustergroup table. Exception" + e.getLocalizedMessage());
                LOG.debug("initClusterGroupDb: caught Exception: ", e);
            }
        }
    }

    /**
     * Sets the flag while holding this object's monitor, the same lock the synchronized handlers
     * use.
     */
    private void setExternalServerDbInited() {
        synchronized(this) {
            isExternalServerDbInited = true;
        }
    }

    /**
     * Opens the external server table and loads its rows into rpcCommonUtil, decrypting stored S3
     * keys on the way. Unlike the cluster group table there is no repair step, so a successful
     * load alone marks it inited. Any exception leaves the flag false for the next retry.
     */
    private void initExternalServerDb() {
        if(!isExternalServerDbInited) {
            try {
                CLDBProto.ExternalServerTableDefaults esTableDefaults =
                        CLDBProto.ExternalServerTableDefaults.getDefaultInstance();
                externalServerDb.Init(esDbPath, 
                                      esTableDefaults.getDefaultCFName(), 
                                      esTableDefaults.getDefaultColumnName());
                loadExternalServerTable();
                setExternalServerDbInited();
                LOG.info("initExternalServerDb: successfully initialised external server DB");          
            } catch (InvalidProtocolBufferException e) {
                LOG.error("initExternalServerDb: Failed to init external db. InvalidProtocolBufferException: " + e.getLocalizedMessage());
            } catch (IOException e) {
                LOG.info("initExternalServerDb: Failed to init external server db. IOException: " + e.getLocalizedMessage());
                LOG.debug("initExternalServerDb: caught IOException: ", e);
            } catch (Exception e) {
                LOG.error("initExternalServerDb: failed to load external server table. Exception: " + e.getLocalizedMessage());
                LOG.debug("initExternalServerDb: caught Exception: ", e);
            }
        }
    }

    /**
     * Hands the names of every other member to the replication handler. Without a loaded cluster
     * group table the member list would be empty, hence the guard. When this cluster is alone,
     * nothing is initialized, and the periodic loop calls this again each cycle while the handler
     * reports its cache as uninitialized.
     */
    private void initTableReplicationHandler() {
        if(!isClusterGroupDbInited) {
            LOG.error("initTableReplicationHandler: cluster group not initialized. Potential bug.");
            return;
        }
        // getCGMembers(true) leaves out the local cluster's name.
        List<String> clusterlist = getCGMembers(true);
        if(clusterlist == null || clusterlist.size() == 0) {
            // No cluster to replicate with. Return.
            return;
        }

        tableReplicationHandler.initialize(clusterlist);
        LOG.info("initTableReplicationHandler: successfully initialized.");
    }

    /**
     * Returns the message of the first failed check, or null when the entry is usable. Most checks
     * only test that a field is present, not that it is non-empty. The one content check is a
     * non-empty root CA for the local cluster's own entry. The S3 GNS mode must be present on the
     * primary and absent on every other entry, so a secondary entry carrying a mode fails with the
     * non primary message. Failures are logged here.
     */
    private String validateCGConf(CLDBProto.ClusterGroupConf cgConf) {
        String errmsg = null;
        boolean self = (conf.getClusterName().equals(cgConf.getClusterName())) ? true : false;
        if (!cgConf.hasClusterName()) {
            errmsg = "cluster name not found";
        } else if (!cgConf.hasCldbIps()) {
            errmsg = "cldb ips not found";
        } else if (!cgConf.hasApiIps()) {
            errmsg = "api server ips not found";
        } else if (!cgConf.hasCcTicket()) {
            errmsg = "cross cluster ticket not found";
        } else if (!cgConf.hasServerTicket()) {
            errmsg ="server cluster ticket not found";
        } else if (!cgConf.hasMossServers()) {
            errmsg ="Incompatible entry, server has non existent s3 list";
        } else if (!cgConf.hasCldbExtIps()) {
            errmsg ="Incompatible entry, server has non existent external cldb ip list";
        } else if (!cgConf.hasDbgatewayIps()) {
            errmsg ="Incompatible entry, server has non existent gateway IPs";
        } else if (!cgConf.hasMossServersExtips()) {
            errmsg ="Incompatible entry, server has non existent external ips for s3";
        } else if (cgConf.getIsClusterGroupPrimary() && !cgConf.hasS3GNSMode()) {
            errmsg = "Cluster Group Primary has no S3 GNS https mode set";
        } else if (!cgConf.getIsClusterGroupPrimary() && cgConf.hasS3GNSMode()) {
            errmsg = "Non primary cluster has S3 GNS https mode set";
        } else if (!cgConf.hasChainCaContent()) {
             errmsg ="chain.ca.pem content not found";
        } else if (!cgConf.hasRootCaContent()) {
             errmsg ="root-ca.crt not found";
        } else if (self && cgConf.getRootCaContent().isEmpty()) {
             errmsg ="empty root-ca.crt for self";
        }

        if (errmsg != null ) { 
           LOG.error("Validate CG conf failed with:"+errmsg);
        }
        return errmsg;
    }

    public static ClusterGroup getInstance() {
        return s_instance;
    }

    /**
     * Background thread that owns the whole lifecycle: wait for read-write mode, load both tables,
     * run the one-time setup, then run the periodic sync loop, which never exits.
     */
    class ClusterGroupInitializer extends Thread {
        @Override
        public void run() {
            Thread.currentThread().setName("CG-Initializer");
            LOG.info("ClusterGroupInitializer: Thread Started. Wait till cldb becomes master read write");
            // Polls every 30 seconds; an interrupt only ends the sleep early, and the mode is
            // tested again.
            while (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
                try {
                    LOG.debug("ClusterGroupInitializer: Waiting for cldb to become read write.");
                    Thread.sleep(INIT_RETRY_SECONDS * 1000);
                }
                catch (InterruptedException e) {
                    continue;
                }
            }

            LOG.info("ClusterGroupInitializer: CLDB became read write. Trying to initialize ClusterGroup");

            /*
             * First wait till initClusterGroupDb() and initExternalServerDb()
             * succeed.
             */
            while(!isClusterGroupDbInited || !isExternalServerDbInited) {
                // Each init call returns at once when its own flag is already set, so only the
                // table that is still failing is retried on the next pass.
                initClusterGroupDb();
                initExternalServerDb();
                if(!isInited()) {
                    LOG.debug("ClusterGroupInitializer: init-loop Waiting to load DB tables.");
                    try {
                        Thread.sleep(INIT_RETRY_SECONDS * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            
            LOG.info("ClusterGroupInitializer: ClusterGroup initialization complete.");
            // Setup after loading, in this order: replication needs the member list; the license
            // handler must exist before the first periodicPull reads license flags; NFS and S3
            // servers are flagged so they fetch the freshly loaded table.
            initTableReplicationHandler();
            createLicenseInfoHandler();
            markNfsForCgUpdate();
            s3HBRespSendCGTable();
            Thread.currentThread().setName("CG-Periodic");
             /* Now do periodic updates. */
            while (true) {
                // One cycle: refresh the local entry and, on a secondary, pull from the primary;
                // apply the pulled sections; pull SSO settings; retry replication setup while it
                // is pending; repair replication for this cluster's role; then sleep for the
                // configured refresh interval. Exceptions other than interrupts are logged and the
                // loop carries on.
                LOG.debug("ClusterGroupInitializer: periodic update loop.");
                try {

                    CLDBProto.ClusterGroupSyncResponse resp = periodicPull();
                    if (resp != null) {
                        handlePeriodicPull(resp);
                    }
                    // Returns at once on the primary. On a secondary its status is not checked, so
                    // an SSO failure shows only in the log.
                    pullSSOConf(null);
                    // Retry the table replication setup while its cache is not initialized.
                    if(tableReplicationHandler != null && !tableReplicationHandler.isTableReplcaCacheInitialized()) {
                        initTableReplicationHandler();
                    }
                    fixReplicationOnPrimary();
                    fixReplicationOnSecondary();
                    // The configured refresh interval in seconds, converted to milliseconds for
                    // the sleep.
                    Thread.sleep(conf.getClusterGroupRefreshSeconds() * 1000);
                    continue;
                } catch (InterruptedException e) {
                    continue;
                } catch (Exception e) {
                    if(LOG.isDebugEnabled()) {
                        LOG.debug("ClusterGroupInitializer: caught Exception: ", e);
                    } else {
                        LOG.error("ClusterGroupInitializer: caught Exception: " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * License flags published in the local entry; 0 before createLicenseInfoHandler() has run.
     */
    public long getLicenseInfoDetails() {
       if (licenseInfoHandler == null) {
           return 0;
       }
       return licenseInfoHandler.getLicenseFlags();
    }
    
    /**
     * Called by the initializer thread after both tables are loaded; replaces any earlier handler.
     */
    public void createLicenseInfoHandler() {
        licenseInfoHandler = new LicenseInfoHandler();
    }

    /**
     * Joins the non-empty host entries with a comma and a space and skips null or empty ones, so
     * [a, empty, b] gives "a, b" and an empty list gives an empty string.
     */
    private String zkEntryToInternalIPs(List<String> Server) {
       String ServerStr = new String();
       boolean isFirst = true;
       for (String entry : Server) {
           if (entry == null || entry.isEmpty()) {
              continue;
           }
           if (isFirst) {
               isFirst = false;
           } else {
              ServerStr += ", ";
           }
           ServerStr += entry;
       }
       return ServerStr;
    }

    /**
     * Replaces each host with its external IP from hostExtIpMap and drops hosts that have none.
     * With hosts h1 and h2 and only h2 mapped to e2, the result is e2; when no host is mapped, the
     * result is empty.
     */
    private String zkEntryToExternalIPs(List<String> Server, Map<String, String> hostExtIpMap) {
       String ServerStr = new String();
       boolean isFirst = true;
       for (String entry : Server) {
           if (entry == null || entry.isEmpty()) {
              continue;
           }
           String extip = hostExtIpMap.get(entry);
           if (extip == null || extip.isEmpty()) {
               continue;
           }
           if (isFirst) {
              isFirst = false;
           } else {
              ServerStr += ", "; 
           }
           ServerStr += extip;
        }
        return ServerStr;
    }

    /**
     * Lists every host, each preceded by its external IP when it has one, after first moving the
     * first host that has an external IP to the front. The move changes the list passed in.
     * Example: [h1, h2] with h2 mapped to e2 becomes [h2, h1] and yields "e2, h2, h1".
     */
    private String zkEntryToIPList(List<String> Server, Map<String, String> hostExtIpMap) {
       String ServerStr = new String();
       boolean isFirst = true;
       // If one of the nodes has an external ip, move the first such node
       // to the top of the list.
       for (String entry : Server) {
           if (entry == null || entry.isEmpty()) {
              continue;
           }
           String extip = hostExtIpMap.get(entry);
           if (extip == null || extip.isEmpty()) {
               continue;
           }
           // The loop breaks right after this remove and insert, so the for-each iterator never
           // advances over the changed list.
           Server.remove(entry);
           Server.add(0, entry);
           break;
       }

       for (String entry : Server) {
           if (entry == null || entry.isEmpty()) {
              continue;
           }
           String extip = hostExtIpMap.get(entry);
           if (extip != null && !extip.isEmpty()) {
               if (isFirst) {
                   isFirst = false;
               } else {
                   ServerStr += ", ";
               }
               ServerStr += extip;
           }
           // Every non-empty host is appended after its optional external IP, so internal host
           // entries are always part of the result.
           if (isFirst) {
              isFirst = false;
           } else {
              ServerStr += ", ";
           }
           ServerStr += entry;
        }
        return ServerStr;
    }
    
    /**
     * True only when both the S3 server list and the gateway IP list are present and non-empty;
     * otherwise it logs which of them is null or empty. Replication repair skips clusters that
     * fail this test.
     */
    private boolean isClusterS3Compatible(CLDBProto.ClusterGroupConf ccConf) {
        String s3Server = ccConf.hasMossServers() ? ccConf.getMossServers() : null;
        String gateway = ccConf.hasDbgatewayIps() ? ccConf.getDbgatewayIps() : null;
        StringBuilder sb = new StringBuilder();
        if(s3Server == null) {
            sb.append("s3Server is null. ");
        } else if(s3Server.isEmpty()) {
            sb.append("s3Server is empty. ");
        }
        if(gateway == null) {
            sb.append("gateway is null. ");
        } else if(gateway.isEmpty()) {
            sb.append("gateway is empty. ");
        }

        if(sb.length() == 0) {
            LOG.debug("isClusterS3Compatible: valid gateway '{}' and s3server '{}' for cluster {}",
                gateway, s3Server, ccConf.getClusterName());
            return true;
        }

        LOG.error("isClusterS3Compatible: cluster {} has anomalies. {}",
                    ccConf.getClusterName(), sb.toString());
        return false;
    }

    /**
     * Step one rebuilds the CLDB, API, S3 and gateway endpoint strings and the license flags of
     * the local entry from live data, and writes the entry back only when matchCGConf sees a
     * difference. Step two returns null on the primary, or pulls every section from the primary on
     * a secondary. A response is returned only when the pull succeeded with status 0; every other
     * outcome is null, which the caller treats as nothing to apply.
     */
    private synchronized CLDBProto.ClusterGroupSyncResponse periodicPull() throws Exception {

        /* Step 1. First sync the self entry in the clusterGroup table. */
        String msg = null;
        CLDBProto.ClusterGroupConf myConf = rpcCommonUtil.getClusterGroupConf(conf.getClusterName());
        // An invalid local entry aborts the whole cycle, including the pull from the primary.
        // FixCGTable at start-up regenerates such an entry.
        msg = validateCGConf(myConf);
        if (msg != null) {
            LOG.warn("periodic pull: Self entry not valid on disk err:"+msg);
            return null;
        }

        // now fill all other parameter from CLDB
        Map<String, String> hostExtIpMap = cldbServer.getExternalIpMap();
        // zkEntryToIPList reorders this list in place, moving the first host with an external IP
        // to the front.
        List<String> apiServer = cldbServer.getApiServerIps();
        List<String> mossServer = cldbServer.getmossServerIps();

        String apiServerStr = zkEntryToIPList(apiServer, hostExtIpMap);
        String mossServerStr = zkEntryToInternalIPs(mossServer);
        String mossServerExtIps = zkEntryToExternalIPs(mossServer, hostExtIpMap);

        StringBuilder cldbInternalIps = new StringBuilder();
        StringBuilder cldbExternalIps = new StringBuilder();
        // Appends space-separated host:port strings for active and then inactive CLDBs into each
        // builder.
        fetchCldbIps(cldbInternalIps, cldbExternalIps);

        String cldbIntIpsStr = cldbInternalIps.toString().trim();
        String cldbExtIpsStr = cldbExternalIps.toString().trim();

        // populate dbgateway ips
        List<String> dbGateway = cldbServer.getDbgatewayIps();
        // Gateway hosts get the same external-IP-first format as the API servers.
        String dbGatewayStr = zkEntryToIPList(dbGateway, hostExtIpMap);

        long licenseFlags = getLicenseInfoDetails();

        LOG.debug("periodicPull: cldb InternalIps: {}, ExternalIps: {} OldInternalIps: {}, OldExternalIps{}",
              cldbIntIpsStr, cldbExtIpsStr, myConf.getCldbIps(), myConf.getCldbExtIps());
        LOG.debug("periodicPull: apiServerStr:{} mossServerStr:{} confapistr:{} confmossStr:{}", 
              apiServerStr, mossServerStr, myConf.getApiIps(), myConf.getMossServers());
        LOG.debug("DbGatewayStr:{} confDBGatewayIpsStr:{} mossextip:{} confmossextip:{}", 
              dbGatewayStr, myConf.getDbgatewayIps(), mossServerExtIps, myConf.getMossServersExtips());
        // Holds only the fields matchCGConf compares. The upgrade state is copied from the stored
        // entry, so it never counts as a change here. A change in the license flags alone does
        // count and rewrites the entry.
        CLDBProto.ClusterGroupConf currentConf = CLDBProto.ClusterGroupConf.newBuilder()
                                                                    .setCldbIps(cldbIntIpsStr)
                                                                    .setCldbExtIps(cldbExtIpsStr)
                                                                    .setApiIps(apiServerStr)
                                                                    .setMossServers(mossServerStr)
                                                                    .setDbgatewayIps(dbGatewayStr)
                                                                    .setUpgradeState(myConf.getUpgradeState())
                                                                    .setLicenseInfo(licenseFlags)
                                                                    .setMossServersExtips(mossServerExtIps)
                                                                    .build();
        boolean isApiServerUpdated = false;
        boolean isMossServerUpdated = false;
        boolean isDbgatewayUpdated = false;
        if (!matchCGConf(myConf, currentConf)) {
            // These flags choose the follow-up work: an API change raises an alarm on the primary,
            // and an S3 list change flags the S3 servers. CLDB IP changes are only logged.
            if (!myConf.getApiIps().equals(apiServerStr)) {
                isApiServerUpdated = true;
                LOG.info("periodicPull: API Server endpoints updated for self.");
            }
            if (!myConf.getMossServersExtips().equals(mossServerExtIps)) {
                isMossServerUpdated = true;
                LOG.info("periodicPull: MOSS Server external IP endpoints updated for self.");
            }
            if (!myConf.getMossServers().equals(mossServerStr)) {
                isMossServerUpdated = true;
                LOG.info("periodicPull: MOSS Server endpoints updated for self.");
            }
            if (!myConf.getDbgatewayIps().equals(dbGatewayStr)) {
                isDbgatewayUpdated = true;
                LOG.info("periodicPull: DBGatewayIps endpoints updated for self.");
            }
            if (!myConf.getCldbIps().equals(cldbIntIpsStr)) {
                LOG.info("periodicPull: CLDB internalIps updated for self.");
            }
            if(!myConf.getCldbExtIps().equals(cldbExtIpsStr)) {
                LOG.info("periodicPull: CLDB externalIps updated for self.");
            }

            LOG.info("periodicPull: Found change in SelfIps cluster {} OldApiIps:{} newApiIps:{} OldCLDBs:{} "+
                     "NewCLDBs:{} OldExtCLDBs:{} NewExtCLDBs:{} OldMossServers:{} newMossServers:{} "+
                     "OldgatewayIps:{} NewgatewayIps:{} OldLicenseInfo:{} NewLicenseInfo:{} oldmossExtips:{} newmossExtips:{}", 
                     conf.getClusterName(), myConf.getApiIps(), apiServerStr, 
                     myConf.getCldbIps(),  cldbIntIpsStr, myConf.getCldbExtIps(), cldbExtIpsStr, 
                     myConf.getMossServers(), mossServerStr, myConf.getDbgatewayIps(),
                     dbGatewayStr, myConf.getLicenseInfo(), licenseFlags, myConf.getMossServersExtips(),
                     mossServerExtIps);
            // Starts from the stored entry, so tickets, CA content, the primary flag and the S3
            // GNS mode carry over unchanged.
            myConf =  myConf.toBuilder()
                            .setApiIps(apiServerStr)
                            .setCldbIps(cldbIntIpsStr)
                            .setCldbExtIps(cldbExtIpsStr)
                            .setMossServers(mossServerStr)
                            .setDbgatewayIps(dbGatewayStr)
                            .setLicenseInfo(licenseFlags)
                            .setMossServersExtips(mossServerExtIps)
                            .build();
            // Written to the table before rpcCommonUtil. On failure the cycle stops with the
            // cached entry untouched, so the next cycle sees the same difference and tries again.
            int status = addClusterToDbTable(myConf, null);
            if (status != 0) {
                LOG.error("periodicPull: Failed to add/update self cgConf in db tabel.");
                return null;
            }
            rpcCommonUtil.addClusterGroupConf(myConf);
            // NFS servers are flagged on any change to the local entry; S3 servers only when their
            // own lists changed.
            markNfsForCgUpdate();
            if (isMossServerUpdated) {
                s3HBRespSendCGTable();
            }
        } else {
            LOG.debug("periodicPull: No change in self cluster group entry");
        }

        // Refreshed on every cycle and in both roles, before the primary check; handlePeriodicPull
        // later compares it with the primary's versions.
        iamRecord = fetchS3IAMAccountRecord();

        // Step 2. If my cluster is primary, raise an alarm if the API server endpoints changed.
        if (myConf.getIsClusterGroupPrimary()) {
            LOG.debug("periodicPull: Cluster gorup primary : "+myConf.getClusterName());
            // The primary pulls nothing; only a change in its API server endpoints during this
            // cycle raises the alarm.
            if (isApiServerUpdated == true) {
                raiseEndPointsUpdatedAlarm("API Server endpoints changed for "+conf.getClusterName());
            }
            return null;
        }
 
        // Otherwise pull the cluster group table from the primary.
        LOG.debug("Time to refresh cluster group list from primary.");
        // Found by the primary flag among the cached entries.
        CLDBProto.ClusterGroupConf primaryConf = getClusterGroupPrimary();

        // Asks for the cluster group entries, external servers, installer info and SSO section,
        // with root credentials.
        CLDBProto.ClusterGroupSyncRequest req = CLDBProto.ClusterGroupSyncRequest.newBuilder().
                                       setFetchCgConf(true).
                                       setFetchExtSrv(true).
                                       setFetchInstInfo(true).
                                       setFetchSsoConf(true).
                                       setCreds(buildRootCredentials()).
                                       setCgversion(CGVersion).
                                       build();
        CLDBProto.ClusterGroupSyncResponse resp = pullClusterGroupTable(primaryConf, req);
        if (resp == null) {
            LOG.error("Couldn't connect to Primary, Failed to pull table from primary: "+ 
                          primaryConf.getClusterName());
           return null;
        }
        // A nonzero status is logged and dropped, so a returned response always has status 0.
        if (resp.getStatus() != 0) {
           LOG.error("pullClusterGroupTable: failed: status:{}, err:{}", resp.getStatus(), resp.getErrMsg());
           return null;
        }
        return resp;
    }

    /**
     * Splits on a comma followed by a space and keeps the IP part of each piece that
     * Util.parseSocket accepts; a piece it cannot parse is kept as written. Pieces are trimmed,
     * empty ones dropped, and the rest appended with single spaces, so two unparsable pieces a and
     * b give "a b".
     */
    private void parseHostFromHostPorts(String hostPorts, StringBuilder sb) {
        String[] words = hostPorts.split(", ");
        for (String word : words) {
            CLDBRpcCommonUtils.SocketAddr sockAddr = Util.parseSocket(word);
            String host = (sockAddr != null)?sockAddr.getIpAddr().toString():word;
            if (host != null) {
                host = host.trim();
                if (host.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(host);
                }
            }
        }
    }

    /**
     * Keeps the gateway cache in step with a cluster's gateway list. A missing cluster name does
     * nothing. A null or empty list clears the cluster's gateway setting by passing null. If no
     * host survives parsing, the cache is left as it was.
     */
    private void updateDBgatewayCLDBCache(String clusterName, String Ipstr) {
        if (clusterName == null || clusterName.isEmpty()) {
            return;
        }
        if (Ipstr == null || Ipstr.isEmpty()) {
            cldbServer.updateDBReplGatewayConfig(clusterName, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        parseHostFromHostPorts(Ipstr, sb);
        if (sb.length() > 0) {
            cldbServer.updateDBReplGatewayConfig(clusterName, sb.toString());
        }
    }


    /**
     * Looks a volume up by name, or by mount path when the name is null. The answer is never null:
     * a failed send or an exception becomes a response with status 10009, so callers test only
     * getStatus(). Null credentials fall back to root credentials.
     */
    private CLDBProto.VolumeLookupResponse volumeLookup(Security.CredentialsMsg creds, String name, String path) {
        if (creds == null) {
            creds = buildRootCredentials();
        }

        byte[] data = null;
        CLDBProto.VolumeLookupRequest volumeInfo = null;
        if (name != null) {
            volumeInfo = CLDBProto.VolumeLookupRequest
                    .newBuilder()
                    .setVolumeName(name)
                    .setCreds(creds)
                    .build();
        } else {
            volumeInfo = CLDBProto.VolumeLookupRequest
                    .newBuilder()
                    .setMountDir(path)
                    .setCreds(creds)
                    .build();
        }

        try {
            data = rpcCommonUtil.sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.VolumeLookupProc.getNumber(),
                    volumeInfo,
                    CLDBProto.VolumeLookupResponse.class
            );
            if (data == null) {
                String msg = "Cannot lookup for volume  " + name;
                LOG.error("volumeLookup: " + msg);
                return CLDBProto.VolumeLookupResponse.newBuilder().setStatus(10009).build();
            }
            return CLDBProto.VolumeLookupResponse.parseFrom(data);
        } catch (Exception e) {
            LOG.error("volumeLookup: Exception while sending RPC:{}", e.getLocalizedMessage());
            return CLDBProto.VolumeLookupResponse.newBuilder().setStatus(10009).build();
        }
    }
    /**
     * Switches a volume between read-write and mirror mode through the local CLDB. The mode
     * argument accepts rw, mirror, 0 or 1 in any case; anything else returns 22. Volume types 0
     * and 1 are logged as standard volumes and return 0 untouched, as does a volume already in the
     * requested mode. An audit volume cannot become a mirror.
     */
    private int volumeChangeMirrorMode(String rwVolumeName, CLDBProto.VolumeProperties oldVolProps, String mirrorType) {
        boolean failed = false;
        int volTargettype = 3;

        if (!mirrorType.equalsIgnoreCase("rw") && !mirrorType.equalsIgnoreCase("mirror") &&
                !mirrorType.equalsIgnoreCase("0") && !mirrorType.equalsIgnoreCase("1")) {
            LOG.error("Invalid type " + mirrorType + " specified. Please specify rw/mirror");
            return 22;
        }

        //Get existing volume properties
        boolean isVolumeMirror = oldVolProps.getIsMirrorVol();
        int oldVolType = 0;
        if (oldVolProps.hasVolumetype()) {
            oldVolType = oldVolProps.getVolumetype().getNumber();
        }
        if ((oldVolType == 0) ||
                (oldVolType == 1)) {
            LOG.error(rwVolumeName + " is a standard volume");
            return 0;
        }
        boolean convertToMirror =
                mirrorType.equalsIgnoreCase("mirror") || mirrorType.equalsIgnoreCase("1");
        if (isVolumeMirror && convertToMirror) {
            LOG.error(rwVolumeName + " is already a mirror volume");
            return 0;
        } else if (!isVolumeMirror && !convertToMirror) {
            LOG.error(rwVolumeName + " is already a rw volume");
            return 0;
        }

        if (convertToMirror && oldVolProps.getIsAuditVolume()) {
            LOG.error(rwVolumeName + " is an audit volume. Cannot convert to mirror volume");
            return 22;
        }

        // volTargettype starts at 3 and becomes 2 only for a mirror request. ismirror below is
        // true for 1 or 2, so it equals convertToMirror; a request for rw keeps 3 and sends mirror
        // mode false.
        if (convertToMirror) {
            volTargettype = 2;
        }

        boolean ismirror = ((volTargettype == 1) ||
                (volTargettype == 2));

        // Ask the CLDB to change the mirror mode
        CLDBProto.VolumeChangeMirrorModeRequest.Builder volumeCmmr = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder();
        volumeCmmr.setVolumeName(rwVolumeName);
        volumeCmmr.setMirrorMode(ismirror);

        // The mode change is requested with root credentials.
        Security.CredentialsMsg creds = buildRootCredentials();
        volumeCmmr.setCreds(creds);

        byte[] data = null;
        try {
            data = rpcCommonUtil.sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.VolumeChangeMirrorModeProc.getNumber(),
                    volumeCmmr.build(), CLDBProto.VolumeChangeMirrorModeResponse.class);
            if (data == null) {
                LOG.error("Error Code:10009 Volume mode change: Couldn't connect to the CLDB service");
                return 10009;
            }

            CLDBProto.VolumeChangeMirrorModeResponse resp = CLDBProto.VolumeChangeMirrorModeResponse.parseFrom(data);
            // Statuses 0 and 115 are passed back as they are; 115 is logged as a mirror operation
            // in progress.
            if (resp.getStatus() == 0) {
                LOG.info("Volume mode changed for " + rwVolumeName);
                return 0;
            }
            else if (resp.getStatus() == 115) {
                LOG.error("Cannot convert volume " + rwVolumeName + " as mirror op is in progress");
                return 115;
            } else if(resp.hasErrorMsg()) {
                LOG.error("Volume mode change failed, " + resp.getErrorMsg());
            } else {
                LOG.error("Volume mode change failed, " + Errno.toString(resp.getStatus()));
                return 22;
            }
        } catch (Exception e) {
            LOG.error("Exception during Volume mode change ", e);
            failed = true;
        }

        if (failed || (data == null)) {
            return 22;
        }
        return 22;
    }
    // Start mirror for volume
    private int startMirror(String clusterName, String volumeName, int volumeId,
                            boolean rollForwardPostMirror, boolean delSrcSnapshot, boolean isFullMirror,
                            CLDBProto.MirrorSrcSnapshotInfo userDefinedSrcSnapshotInfo) {
        // Starts a live mirror of the named volume on the given cluster, with root credentials for
        // both source and destination. Returns 22 when the CLDB cannot be reached or the send
        // throws, and otherwise the CLDB's status, where 0 means started.
        CLDBProto.MirrorStartRequest.Builder req = CLDBProto.MirrorStartRequest.newBuilder();
        CLDBProto.MirrorStartResponse resp = null;
        byte[] data = null;

        // Root credentials are used for both source and destination
        req.setMirrorType(CLDBProto.MirrorType.MIRROR_TYPE_LIVE);
        req.setVolumeName(volumeName);
        req.setVolumeId(volumeId);
        req.setClusterName(clusterName);
        req.setSrcCreds(buildRootCredentials());
        req.setDestCreds(buildRootCredentials());
        if (userDefinedSrcSnapshotInfo != null) {
            req.setUserDefinedSrcSnapshotInfo(userDefinedSrcSnapshotInfo);
        }
        req.setRollForwardPostMirror(rollForwardPostMirror);
        req.setDeleteSrcSnapshot(delSrcSnapshot);
        req.setIsFullMirror(isFullMirror);

        try {
            data = rpcCommonUtil.sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.MirrorStartProc.getNumber(),
                    req.build(), CLDBProto.MirrorStartResponse.class);
            if (data == null) {
                String msg =
                        "Cannot start mirror for " + volumeName + " " +
                                "Cannot connect to the CLDB service";
                LOG.error("startMirror: " + msg);
                return 22;
            }
            resp = CLDBProto.MirrorStartResponse.parseFrom(data);
        } catch (Exception e) {
            LOG.error("startMirror: Exception while sending RPC to cluster {}:{}", clusterName, e.getLocalizedMessage());
            return 22;
        }

        if (resp.getStatus() != 0) {
            LOG.error("Mirror start RPC to CLDB for volume " + volumeName + "@" + clusterName +
                    " failed with " + "status " + resp.getStatus());
            return resp.getStatus();
        }

        LOG.info("Mirror started for volume " + volumeName);
        return 0;
    }
    /**
     * Sends every property as a trimmed key and value to the local CLDB in one config request,
     * with load set to false. Returns false when the CLDB cannot be reached, returns a nonzero
     * status, or anything throws. Used here to set cldb.pbs.global.master before the volumes are
     * resynced.
     */
    private boolean updateConfigurationVariables(Properties CLDBProperties) {
        try {
            CLDBProto.CLDBConfigRequest.Builder reqbuilder = CLDBProto.CLDBConfigRequest.newBuilder();
            boolean doLoad = false;
            reqbuilder.setLoad(doLoad);
            CLDBProto.CLDBConfigParams.Builder pBuilder = CLDBProto.CLDBConfigParams.newBuilder();
            Iterator<Object> keyIt = CLDBProperties.keySet().iterator();
            while (keyIt.hasNext()) {
                String key = (String) keyIt.next();
                CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                        .setKeys(key.trim())
                        .setValues(CLDBProperties.getProperty(key).trim()).build();
                pBuilder.addParams(param);
            }
            reqbuilder.setParams(pBuilder);
            CLDBProto.CLDBConfigRequest req = reqbuilder.setCreds(buildRootCredentials()).build();
            byte[] replyData = rpcCommonUtil.sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.CLDBConfigProc.getNumber(), req, CLDBProto.CLDBConfigResponse.class);
            if (replyData == null) {
                LOG.error("updateConfigurationVariables: Could not connect to local CLDB");
                return false;
            }

            CLDBProto.CLDBConfigResponse resp = CLDBProto.CLDBConfigResponse.parseFrom(replyData);
            if (resp.getStatus() != 0) {
                String errorMsg =
                        "updateConfigurationVariables: Failed to save config: " +
                                Errno.toString(resp.getStatus()) + ". ";

                if (resp.hasErrorString()) {
                    errorMsg += resp.getErrorString();
                }

                LOG.error("updateConfigurationVariables: CLDB ConfigResponse failed with status {} and error {}",
                        resp.getStatus(), errorMsg);
                return false;
            }
        } catch (Exception e) {
            LOG.error("updateConfigurationVariables: Got Exception: " + e.getLocalizedMessage());
            return false;
        }
        LOG.info("updateConfigurationVariables: Successfully updated the CLDB Config variables");
        return true;
    }
    /**
     * Prepares one volume for the primary named by primaryClusterName. When the local cluster is
     * that primary, an existing mirror volume is switched to read-write. When it is not, an
     * existing volume is unmounted, force-removed and recreated. A missing volume is created at
     * mountPath, as a read-only mirror of the primary's volume on a secondary, then mounted, and
     * mirroring is started. Returns 0 when done or when nothing was needed, 11 when the removal
     * reports 11, and another nonzero code on failure.
     */
    private int updateVolumeToBeSynced(String primaryClusterName, String mountPath, String volName) {
        if (primaryClusterName == null || primaryClusterName.isEmpty()) {
            LOG.error("updateVolumeToBeSynced: Primary Cluster Name is empty");
            return 22;
        }
        Security.CredentialsMsg creds = buildRootCredentials();
        // lookup  volumes
        CLDBProto.VolumeLookupResponse vLookUpResp = volumeLookup(creds, volName, mountPath);
        // volId stays -1 when the lookup fails, and -1 later means the volume has to be created.
        int volId = -1;
        if (vLookUpResp.getStatus() == 0) {
            volId = vLookUpResp.getVolInfo().getVolumeId();
            LOG.info("updateVolumeToBeSynced: Found volume with name {} and volumeId {}", volName, volId);
        }
        CLDBProto.VolumeProperties vProps = volumeManager.getVolumeProperties(volId);
        String localClusterName = conf.getClusterName();
        LOG.info("CurrClusterName : {} , PrimaryClusterName {}", localClusterName, primaryClusterName);
        boolean isPrimary = primaryClusterName.equals(localClusterName);
        final MapRFileSystem fs = MapRFSUtil.getMapRFileSystem("mapr");
        if (volId != -1) {
            // Reached for any existing volume on a secondary, or for an existing mirror volume on
            // the primary; an existing read-write volume on the primary is kept as it is.
            if(!isPrimary || (isPrimary && vProps.getIsMirrorVol())){
                if(!isPrimary) {
                    LOG.info("updateVolumeToBeSynced: will try to delete volume with name {}", volName);
                    try {
                        // A mounted volume is unmounted first, using its parent fid. An unmount
                        // failure stops here with 22 and the volume is kept.
                        if(vProps.getMounted()){
                            LOG.info("Volume " + volName + " is mounted at " + vProps.getMountDir() + ". Trying to unmount before removing");
                            final String volumeMountDir = vProps.getMountDir();
                            final Common.FidMsg parentFid = vProps.getParentFid();
                            final int status = fs.unmountVolume(localClusterName, volName, volumeMountDir,
                                    "mapr", parentFid.getCid(), parentFid.getCinum(), parentFid.getUniq());
                            if (status != 0) {
                                LOG.error("updateVolumeToBeSynced: Volume unmount " + volName + " "
                                        + "before remove failed, " + Errno.toString(status));
                                return 22;
                            }
                        }
                        // Forced removal as a backend volume, with root credentials.
                        CLDBProto.VolumeRemoveRequest req = CLDBProto.VolumeRemoveRequest.newBuilder()
                                .setVolumeName(volName)
                                .setForceRemove(true)
                                .setIsBackendVolume(true)
                                .setCreds(creds)
                                .build();

                        byte[] data = null;
                        data = rpcCommonUtil.sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                                CLDBProto.CLDBProg.VolumeRemoveProc.getNumber(),
                                req, CLDBProto.VolumeRemoveResponse.class);
                        if (data == null) {
                            String msg = "Cannot remove volume  " + volName + "to the CLDB service for cluster " + primaryClusterName;
                            LOG.error("updateVolumeToBeSynced: " + msg);
                            return 22;
                        }
                        CLDBProto.VolumeRemoveResponse resp = CLDBProto.VolumeRemoveResponse.parseFrom(data);
                        if (resp.getStatus() == 11) {
                            return 11;
                        }
                        if (resp.getStatus() != 0) {
                            LOG.error("updateVolumeToBeSynced: failed: status:{}", resp.getStatus());
                            return 22;
                        }
                    } catch (Exception e) {
                        LOG.error("updateVolumeToBeSynced: Exception while sending RPC to cluster {}:{}", primaryClusterName, e.getLocalizedMessage());
                        return 22;
                    }
                } else {
                    final int status =
                            volumeChangeMirrorMode(volName, vProps, "rw");
                    if (status != 0) {
                        return 22;
                    }
                }
            }
        }
        // Look the volume up again after any removal
        vLookUpResp = volumeLookup(creds, volName, mountPath);
        // Looked up again so that a volume removed above now counts as missing and is recreated.
        if (vLookUpResp.getStatus() != 0) {
            volId = -1;
            LOG.info("Volume with name {} not found, will try to create one", volName);
        }
        String rwVolumeMountDir = null;
        CLDBProto.VolumeCreateRequest.Builder volumeCreate = CLDBProto.VolumeCreateRequest.newBuilder();

        // Trailing slashes are stripped, so a path ending in two slashes loses both. The result
        // serves as both the mount directory in the properties and the mount target.
        rwVolumeMountDir = mountPath.replaceAll("\\/+$", "");
        CLDBProto.VolumeProperties.Builder volProps = CLDBProto.VolumeProperties.newBuilder()
                .setMountDir(rwVolumeMountDir)
                .setVolumeName(volName);
        
        if (volId == -1) { // volume not found, will try to create it
            if (!isPrimary) {
                // On a secondary the new volume is a read-only mirror whose source is the volume
                // of the same name on the primary cluster.
                CLDBProto.MirrorInfo.Builder mirror = CLDBProto.MirrorInfo.newBuilder()
                        .setSrcVolumeName(volName)
                        .setSrcClusterName(primaryClusterName);
                CLDBProto.MirrorInfo destMirrorInfo = mirror.build();
                volProps.setReadOnly(true);
                volProps.setIsMirrorVol(true);
                volProps.setMirrorInfo(destMirrorInfo);
                // A destination mirror volume gets the cluster group mirror scheduling policy
                int mirrorPolicy = PolicyVolumeBOF.getInstance().getPolicyIdWithPolicyName("Cluster Group Mirroring Policy");
                /* set normal data policy for keycloak volume */
                if (volName.equals("mapr.keycloak")) {
                    // This one volume name uses the Normal data policy in place of the cluster
                    // group mirroring policy.
                    mirrorPolicy = PolicyVolumeBOF.getInstance().getPolicyIdWithPolicyName("Normal data");
                }
                volProps.setMirrorSchedulingPolicyId(mirrorPolicy);
                // values()[2] picks the third VolumeType constant in declaration order, so
                // reordering that enum changes the type set here.
                volProps.setVolumetype(Common.VolumeType.values()[2]);
                LOG.info("will create a Mirror Volume");
            }
            volumeCreate.setVolProperties(volProps.build());
            volumeCreate.setCreds(creds);

            int volCreatedId = -1;

            byte[] data = null;
            try {
                data = rpcCommonUtil.sendRequest(
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.VolumeCreateProc.getNumber(),
                        volumeCreate.build(), CLDBProto.VolumeCreateResponse.class);

                if (data == null) {
                    LOG.error("Couldn't connect to the CLDB service");
                    return 10009;
                }
                CLDBProto.VolumeCreateResponse resp = CLDBProto.VolumeCreateResponse.parseFrom(data);
                boolean isTenantVol = resp.hasVolProperties() &&
                        resp.getVolProperties().hasTenantCreds();
                int mountStatus = -1;
                volCreatedId = (resp.hasVolProperties() &&
                        resp.getVolProperties().hasVolumeId())
                        ?
                        resp.getVolProperties().getVolumeId()
                        :
                        -1;

                // A message that comes back alongside success is logged as an error but does not
                // fail the call.
                if (resp.getStatus() == 0) {
                    LOG.info("Successfully created volume: '" + volName + "'");
                    if (resp.hasErrMsg()) {
                        String msg = resp.getErrMsg();
                        if ((msg != null) && (!msg.trim().isEmpty())) {
                            LOG.error(msg);
                        }
                    }
                }

                // Only a successful create is mounted. A mount failure returns 10003 and leaves
                // the volume created.
                if (resp.getStatus() == 0 && rwVolumeMountDir != null) {
                    // Only call mount code if volume creation is successful
                    // If mount fails, return failure from create volume
                    mountStatus = fs.mountVolume(localClusterName, volName, rwVolumeMountDir, "mapr");
                    if (mountStatus != 0) {
                        LOG.error("Volume mount for " + rwVolumeMountDir + " failed, " +
                                Errno.toString(mountStatus));
                        return 10003;
                    }
                }
                // The policy server is reinitialised after the create attempt. On the primary, or
                // when no volume id came back, no mirror is started and 0 is returned.
                cldbServer.reInitPolicyServer();
                if (isPrimary || volCreatedId == -1) {
                    return 0;
                }
                // Starts mirroring into the new volume with roll-forward and source snapshot
                // deletion on and full mirror off; a failure returns 10003.
                int status = startMirror(localClusterName, volName, volCreatedId, true, true, false, null);
                if (status == 0) {
                    return 0;
                } else {
                    LOG.error("Volume startmirror for " + volName + " failed, " +
                            Errno.toString(status));
                    return 10003;
                }

            } catch (Exception e) {
                LOG.error("updateVolumeToBeSynced: Exception while sending RPC to cluster {}:{}", localClusterName, e.getLocalizedMessage());
                return 22;
            }
        }
        return 0;
    }
    /**
     * Applies each section the primary sent, in this order: cluster group entries, external
     * servers, installer info, then S3 account versions. Absent sections are skipped. The statuses
     * of the table updates are not checked here, so failures show only in the logs and the next
     * pull computes the differences again.
     */
    private void handlePeriodicPull(CLDBProto.ClusterGroupSyncResponse resp) {
        if (resp.hasClusterGroupSyncInfo()) {
            updateTable(resp.getClusterGroupSyncInfo().getCcConfsList(), false);
        }
        /* If external server info is present in resp then update external server table */
        if (resp.hasExtServerSyncInfo()) {
            updateExternalServerTable(resp.getExtServerSyncInfo().getExtServersList());
        }
        /* If installer info is present in resp then hand it to the installer */
        if (resp.hasInstallerSyncInfo()) {
            Installer.getInstance().handlePeriodicPull(resp.getInstallerSyncInfo());
        }
        /* Update the S3 IAM account record */
        if (resp.hasS3SyncInfo()) {
            updateS3IAMAccountRecord(resp.getS3SyncInfo());
        }
    }
    /**
     * Reads the primary flag from the cached local entry; false before both tables are loaded.
     */
    public boolean isClusterGroupPrimary() {
        if (isInited() == false) {
            LOG.info("isClusterGroupPrimary: cluster group is not inited.");
            return false;
        }
        CLDBProto.ClusterGroupConf selfConf = rpcCommonUtil.getClusterGroupConf(conf.getClusterName());
        return selfConf.getIsClusterGroupPrimary();
    }
    public boolean isGnsMember(String clustername) {
        if (isInited() == false) {
            LOG.info("isGnsMember: cluster group is not inited.");
            return false;
        }
        return rpcCommonUtil.isGnsMember(clustername);
    }
    /**
     * Returns the first cached entry flagged primary, in list order, or null when no entry is
     * flagged or the tables are not loaded yet.
     */
    public CLDBProto.ClusterGroupConf getClusterGroupPrimary() {
        if (isInited() == false) {
            LOG.info("getClusterGroupPrimary: cluster group is not inited.");
            return null;
        }
        List<CLDBProto.ClusterGroupConf> list = getClusterGroupConfs();
        for (CLDBProto.ClusterGroupConf cgc : list) {
            if (cgc.getIsClusterGroupPrimary() == true) {
                LOG.debug("getClusterGroupPrimary: found master flag on {}", cgc.getClusterName());
                return cgc;
            }
        }
        return null;
    }
    /**
     * Checks the truststore in the install directory's conf folder for an entry named after the
     * cluster. An exception counts as not present, so FixCGTable then tries to add the entry.
     */
    boolean presentInTrustStore(String clusterName) {
        try {
            String tmpSsl_truststorePath = conf.getMapRInstallDir() + "/conf/" + "ssl_truststore";
            LOG.info("Checking in truststore path: " + tmpSsl_truststorePath);
            boolean present = Util.existInTruststore(clusterName,tmpSsl_truststorePath);
            if (present) {
                LOG.info("Truststore present for cluster: " + clusterName);
            } else {
                LOG.info("Truststore not present for cluster: " + clusterName);
            }
            return present;
        } catch (Exception e) {
            LOG.error("Exception while checking ssl_truststore for cluster " + clusterName);
            return false;
        }
    }
    /**
     * Removes a cluster's entry from the truststore after making the file writable. The local
     * cluster's own entry is never removed. Errors are only logged, so a failure here does not
     * stop the removal that called it.
     */
    void removeCgSslTrustStore(String clusterName) {
        try {
            String tmpSsl_truststorePath = conf.getMapRInstallDir() + "/conf/" + "ssl_truststore";
            File file = new File(tmpSsl_truststorePath);
            if (file.exists() && !file.canWrite()) {
                file.setWritable(true);
            }
            String selfName = conf.getClusterName();
            if (selfName.equals(clusterName)) {
                // Must not remove self cluster rootcacert
                return;
            }
            Util.removeFromTruststore(clusterName, tmpSsl_truststorePath);
        } catch (Exception e) {
            LOG.error("Exception while removing ssl_truststore for cluster " + e.toString());
        }
    }
    /**
     * Adds the given cluster's root CA to the truststore under its cluster name, after making the
     * file writable. The local cluster's own entry is skipped. Errors are only logged.
     */
    void mergeCgSslTrustStore(CLDBProto.ClusterGroupConf rcvCgConf) {
        try {
            String tmpSsl_truststorePath = conf.getMapRInstallDir() + "/conf/" + "ssl_truststore";
            File file = new File(tmpSsl_truststorePath);
            if (file.exists() && !file.canWrite()) {
                file.setWritable(true);
            }
            String selfName = conf.getClusterName();
            if (selfName.equals(rcvCgConf.getClusterName())) {
                // Must not merge self cluster rootcacert into the truststore
                return;
            }
            Util.AddToTruststore(rcvCgConf.getRootCaContent(), rcvCgConf.getClusterName(), tmpSsl_truststorePath, true);
        } catch (Exception e) {
            LOG.error("Exception while creating merged cert file for clustergroup " + e.toString());
        }
    }

    /**
     * Handler run on the primary when a cluster joins or refreshes its entry; a secondary calls it
     * through addSelfToPrimary. It refuses on a non-primary and refuses any request that sets the
     * primary flag. A known member keeps its tickets; a new member must pass validation and gets
     * its cross-cluster ticket installed before its entry is stored. After the table write, the
     * entry is cached, servers are flagged, the gateway cache updated, the alarm raised, and a new
     * member's root CA merged.
     */
    public synchronized ClusterGroupAddResponse addToClusterGroup(ClusterGroupAddRequest req) {
        //check state
        if (!isInited()) {
            String errMsg = "Cluster Group Db is not initialised";
            LOG.info("addToClusterGroup: " + errMsg);
            return ClusterGroupAddResponse.newBuilder()
                    .setStatus(11)
                    .setErrMsg(errMsg)
                    .build();
        }
        //check if the current cluster is primary
        ClusterGroupConf selfConf = rpcCommonUtil.getClusterGroupConf(conf.getClusterName());
        // A missing local entry counts as not primary, so the request is refused with 22.
        boolean isCurClusterPrimary = (selfConf != null && selfConf.getIsClusterGroupPrimary());
        LOG.debug("addToClusterGroup: req:{}", req.toString().replaceAll("[\n]{1,}", " "));
        if (!isCurClusterPrimary) {
            String msg = "cluster " + conf.getClusterName() + " is not cluster group primary";
            LOG.error("addToClusterGroup: invalid request, " + msg);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(22)
                    .build();
        }

        ClusterGroupConf cgConf = req.getCcConf();
        boolean isSetPrimary = cgConf.getIsClusterGroupPrimary();
        // A request carrying the primary flag is refused with 22 whatever else it holds.
        if (isSetPrimary) {
            String msg = "changing cluster group primary not allowed";
            LOG.error("addToClusterGroup: invalid request, " + msg);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(22)
                    .build();
        }

        // We need to check if this cluster is already part of cluster group.
        // An existing entry may not change its tickets.
        String clusterName = cgConf.getClusterName();
        // isGnsMember decides whether the cluster is new or known. A known name with no cluster
        // group entry is reported as already in use, and a known cluster may not change either of
        // its tickets.
        boolean isNewCluster = !rpcCommonUtil.isGnsMember(clusterName);
        int status = 0;
        String errmsg = null;
        if (!isNewCluster) {
            ClusterGroupConf locConf = rpcCommonUtil.getClusterGroupConf(cgConf.getClusterName());
            if (locConf == null) {
                errmsg = "name " + clusterName + " is already in use";
            } else if (!cgConf.getCcTicket().equals(locConf.getCcTicket())) {
                errmsg = "cross cluster ticket can not be changed";
            } else if (!cgConf.getServerTicket().equals(locConf.getServerTicket())) {
                errmsg = "server ticket can not be changed";
            }

            if (errmsg != null) {
                LOG.error("addToClusterGroup: invalid request, " + errmsg);
                return ClusterGroupAddResponse.newBuilder()
                        .setErrMsg(errmsg)
                        .setStatus(22)
                        .build();
            }
        }

        // check if the conf is valid.
        errmsg = validateCGConf(cgConf);
        // An invalid new entry is refused. An invalid existing entry is regenerated with
        // RegenCGConf, which fills absent fields with defaults, so an older member with missing
        // fields can still update its entry.
        if (errmsg != null) {
            if (isNewCluster) {
                LOG.error("addToClusterGroup: invalid request, " + errmsg);
                return ClusterGroupAddResponse.newBuilder()
                        .setErrMsg(errmsg)
                        .setStatus(22)
                        .build();
            } else {
                cgConf = RegenCGConf(cgConf);
            }
        }

        if (isNewCluster) {
            // Register a new cluster in the cg. For this the current cluster should be
            // primary. Register cross cluster ticket for this new cluster
            status = addCrossClusterTicket(req.getCcConf());
            // A new member must have its cross-cluster ticket installed before its entry is
            // stored; a ticket failure returns that status with nothing written.
            if (status != 0) {
                String msg = " failed to add cross cluster ticket";
                LOG.error("addToClusterGroup: Failed with err: {}, {}", status, msg);
                return ClusterGroupAddResponse.newBuilder()
                        .setErrMsg(msg)
                        .setStatus(status)
                        .build();
            } else {
                LOG.debug("addToClusterGroup: successfully added crosscluster ticket for cluster {}", clusterName);
            }
        }

        // add the cluster entry to dbTable
        status = addClusterToDbTable(cgConf, null);
        if (status != 0) {
            LOG.error("addToClusterGroup: Failed to add cluster {} to dbTable.", clusterName);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg("Failed to add cluster to dbTable.")
                    .setStatus(status)
                    .build();
        } else {
            LOG.info("addToClusterGroup: cluster: {}", clusterName);
        }

        // update cluster group table, for both new cluster and existing cluster.
        rpcCommonUtil.addClusterGroupConf(cgConf);

        // Servers and the gateway cache are updated for new and known members alike.
        markNfsForCgUpdate();
        s3HBRespSendCGTable();
        updateDBgatewayCLDBCache(cgConf.getClusterName(), cgConf.getDbgatewayIps());
        raiseEndPointsUpdatedAlarm("API Server endpoints changed. Added cluster " + cgConf.getClusterName());
        // Only a new member's root CA is merged; a known member's truststore entry is left as it
        // was.
        if (isNewCluster) {
            mergeCgSslTrustStore(cgConf);
        }

        return ClusterGroupAddResponse.newBuilder()
                .setStatus(status)
                .build();
    }
    /**
     * Copies only the upgrade state from the request into the stored entry; the request's other
     * fields are ignored. An unknown cluster returns 2. A request without an upgrade state changes
     * nothing and still returns 0.
     */
    public synchronized ClusterGroupUpdateResponse updateUpgradeState(ClusterGroupUpdateRequest req) {
        //check state
        if (!isInited()) {
            String msg = "ClusterGroup is not initialised";
            LOG.info("updateUpgradeState: " + msg);
            return ClusterGroupUpdateResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(11)
                    .build();
        }

        ClusterGroupConf ccConf = req.getCcConf();
        String clustername = ccConf.getClusterName();
        // Looked up by name in the cache.
        ClusterGroupConf locConf = rpcCommonUtil.getClusterGroupConf(clustername);
        if (locConf == null) {
            String msg = "Entry for cluster not found. clustername " + clustername;
            LOG.error("updateUpgradeState: " + msg);
            return ClusterGroupUpdateResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(2)
                    .build();
        }

        if(ccConf.hasUpgradeState()) {
            locConf = locConf.toBuilder()
                    .setUpgradeState(ccConf.getUpgradeState())
                    .build();

            // update upgrade state in db table
            int status = addClusterToDbTable(locConf, null);
            if (status != 0) {
                String msg = "Failed to update cluster " + clustername + " in db table.";
                LOG.error("updateUpgradeState: " + msg + " error: "+ status);
                return ClusterGroupUpdateResponse.newBuilder()
                        .setErrMsg(msg)
                        .setStatus(status)
                        .build();

            } else {
                // The cache is updated only after the table write succeeds.
                rpcCommonUtil.addClusterGroupConf(locConf);
                LOG.debug("updateUpgradeState: Updated entry for cluster: {}", clustername);
            }
        }

        return ClusterGroupUpdateResponse.newBuilder()
                .setStatus(0)
                .build();
    }
    /**
     * Joins this cluster, which must be a group of one holding only itself as primary, to the
     * group led by the named cluster. The new primary's ticket is installed and its entry cached;
     * the pulled table must then validate, flag the named cluster primary and not already contain
     * this cluster's name. This cluster then drops its primary flag and S3 mode, sets the global
     * master property to 0, resyncs both volumes as a secondary, stores both entries and merges
     * the rest of the pulled table.
     */
    public synchronized ClusterGroupAddResponse setClusterGroupPrimary(ClusterGroupAddRequest req) {
        //check state
        if (!isInited()) {
            String errMsg = "ClusterGroup is not initialized.";
            LOG.info("setClusterGroupPrimary: " + errMsg);
            return ClusterGroupAddResponse.newBuilder()
                    .setStatus(11)
                    .setErrMsg(errMsg)
                    .build();
        }

        Properties properties = new Properties();
        ClusterGroupConf cgConf = req.getCcConf();
        String clusterName = cgConf.getClusterName();
        String myName = conf.getClusterName();
        // Local entry, checked below to be present and flagged primary.
        ClusterGroupConf myConf = rpcCommonUtil.getClusterGroupConf(myName);
        ClusterGroupConf primaryConf = null;
        int status = 0;

        LOG.info("setClusterGroupPrimary: req:{}", req.toString().replaceAll("[\n]{1,}", " "));
        // sanity checks: the intended primary must be unknown and the local table must hold
        // only the current cluster as primary
        ClusterGroupConf check = rpcCommonUtil.getClusterGroupConf(clusterName);
        // The intended primary must be unknown here; an existing entry returns 17.
        if (check != null) {
            status = 17;
            String msg = "Entry already exist for:" + clusterName;
            LOG.error("Error: " + msg);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(status)
                    .build();
        }

        // Exactly one entry, this cluster's own and flagged primary, must be present; otherwise
        // 22.
        if(rpcCommonUtil.getClusterGroupSize() != 1) {
            String msg = "The cluster group table have more than 1 entries, can't set primary";
            status = 22;
            LOG.error("Error: " + msg);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(status)
                    .build();
        } else if(myConf == null) {
            String msg = "CG table corrupted, self entry not present";
            status = 22;
            LOG.error("Error: " + msg);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(status)
                    .build();
        } else if(!myConf.getIsClusterGroupPrimary()) {
            String msg = "CG table corrupted, self entry is not primary";
            status = 22;
            LOG.error("Error: " + msg);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(status)
                    .build();
        } else if(!cgConf.hasCldbIps()) {
            String msg = "CLDBIps not provided for intended primary:" + clusterName;
            status = 22;
            LOG.error("Error: " + msg);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(status)
                    .build();
        }

        // The ticket is installed under the new primary's name before the pull, which is sent to
        // that name with the cluster key type.
        status = addCrossClusterTicket(cgConf);
        if (status != 0) {
            String msg = " failed to add cross cluster ticket";
            LOG.error("setClusterGroupPrimary: Failed with err: {}, {}", status, msg);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(status)
                    .build();
        } else {
            LOG.debug("setClusterGroupPrimary: successfully added crosscluster ticket for cluster {}", clusterName);
        }

        LOG.debug("setClusterGroupPrimary: Going to pull cluster group table from new primary:" + cgConf.getClusterName());
        // The new primary's entry is cached before the pull, which addresses it by name; each
        // failure path below removes it again.
        rpcCommonUtil.addClusterGroupConf(cgConf);
        // Uses the caller's credentials and asks for entries and external servers only; installer
        // info is still applied below if the primary includes it.
        ClusterGroupSyncRequest syncReq = ClusterGroupSyncRequest.newBuilder()
                .setCreds(req.getCreds())
                .setFetchCgConf(true)
                .setFetchExtSrv(true)
                .setCgversion(CGVersion)
                .build();
        ClusterGroupSyncResponse resp = pullClusterGroupTable(cgConf, syncReq);
        // A missing reply becomes 10009; a reply with a nonzero status passes its own status and
        // message back.
        if (resp == null || resp.getStatus() != 0) {
            rpcCommonUtil.removeClusterGroupConf(clusterName);
            String msg = "Couldn't connect to primary CLDB, Failed to pull CG table";
            status = 10009;
            if(resp != null) {
                status = resp.getStatus();
                msg = "Failed to pull CG table: " + resp.getErrMsg();
            }
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(status)
                    .build();
        }

        // Each pulled entry must validate, the named cluster's entry must be flagged primary, and
        // this cluster's name must not already be in the group.
        List<ClusterGroupConf> respConfs = resp.getClusterGroupSyncInfo().getCcConfsList();
        for (ClusterGroupConf rcvCgConf: respConfs) {
            LOG.debug("setClusterGroupPrimary: pulled rcvCgConf: {}", rcvCgConf.toString().replaceAll("[\n]{1,}", " "));
            String msg = validateCGConf(rcvCgConf);
            if (msg != null) {
                LOG.error("Failing setClusterGroupPrimary: " + msg + " Invalid conf:" +
                        rcvCgConf.toString().replaceAll("[\n]{1,}", " "));
                rpcCommonUtil.removeClusterGroupConf(clusterName);
                return ClusterGroupAddResponse.newBuilder()
                        .setErrMsg(msg)
                        .setStatus(2)
                        .build();
            } else {
                if (clusterName.equals(rcvCgConf.getClusterName())) {
                    if (!rcvCgConf.getIsClusterGroupPrimary()) {
                        String emsg = "setPrimary validation failed. Cluster " + clusterName
                                + " is not primary of cluster group.";
                        LOG.error("setClusterGroupPrimary: " + emsg);
                        rpcCommonUtil.removeClusterGroupConf(clusterName);
                        return ClusterGroupAddResponse.newBuilder()
                                .setErrMsg(emsg)
                                .setStatus(22)
                                .build();
                    } else {
                        primaryConf = rcvCgConf;
                    }
                }

                // A pulled entry with this cluster's name means the name is taken in that group,
                // so the join stops with 17.
                if (rcvCgConf.getClusterName().equals(myName)) {
                    String emsg = "setPrimary validation failed. Cluster with name " + conf.getClusterName()
                            + " exists in cluster group.";
                    LOG.error("setClusterGroupPrimary: " + emsg);
                    rpcCommonUtil.removeClusterGroupConf(clusterName);
                    return ClusterGroupAddResponse.newBuilder()
                            .setErrMsg(emsg)
                            .setStatus(17)
                            .build();
                }
            }
        }

        // the intended primary must be present in the pulled cluster group table
        if (primaryConf == null) {
            // The named cluster must appear in its own table; otherwise 2.
            String emsg = "Didn't receive cluster entry for primary in pull table";
            LOG.error("setClusterGroupPrimary: " + emsg);
            rpcCommonUtil.removeClusterGroupConf(clusterName);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(emsg)
                    .setStatus(2)
                    .build();
        }

        LOG.info("SetPrimary: removing primary flag and S3GNSMode from: " + myName);
        // This cluster's entry loses the primary flag and the S3 GNS mode, matching
        // validateCGConf's rule that only the primary carries a mode.
        myConf = myConf.toBuilder()
                .clearIsClusterGroupPrimary()
                .clearS3GNSMode()
                .build();

        properties.setProperty("cldb.pbs.global.master", "0");
        // Sets cldb.pbs.global.master to 0 before the volumes are resynced as a secondary; a
        // failure undoes the cached entry and returns 22.
        boolean isPropertySet = updateConfigurationVariables(properties);
        if (!isPropertySet) {
            rpcCommonUtil.removeClusterGroupConf(clusterName);
            LOG.error("setClusterGroupPrimary: Couldn't set local CLDB properties");
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg("Couldn't set local CLDB properties")
                    .setStatus(22)
                    .build();
        }

        // sync the policy based server and keycloak volumes from the new primary
        status = updateVolumeToBeSynced(clusterName, "/var/mapr/mapr.pbs.base", "mapr.pbs.base");
        // Both volumes are resynced against the new primary, which on this secondary replaces
        // existing volumes with mirrors of the primary's volumes.
        if (status != 0) {
            rpcCommonUtil.removeClusterGroupConf(clusterName);
            LOG.error("setClusterGroupPrimary: Error while syncing the Policy Based Server volume with error code : {}", status);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg("Error while syncing the Policy Based Server volume")
                    .setStatus(status)
                    .build();
        }
        status = updateVolumeToBeSynced(clusterName, "/mapr.keycloak", "mapr.keycloak");
        if (status != 0) {
            rpcCommonUtil.removeClusterGroupConf(clusterName);
            LOG.error("setClusterGroupPrimary: Error while syncing the keycloak volume with error code : {}", status);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg("Error while syncing the keycloak volume")
                    .setStatus(status)
                    .build();
        }

        // add the new primary and update the old primary in db table
        status = addClusterToDbTable(primaryConf, myConf);
        // One call writes this cluster's cleared entry first, then the new primary's entry.
        if (status != 0) {
            rpcCommonUtil.removeClusterGroupConf(clusterName);
            LOG.error("setClusterGroupPrimary: Failed to add cluster {} to db table.", clusterName);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg("Failed to add cluster to db table.")
                    .setStatus(status)
                    .build();
        } else {
            // The stored primary entry from the pulled table replaces the one cached before the
            // pull.
            rpcCommonUtil.addClusterGroupConf(primaryConf);
            LOG.info("setClusterGroupPrimary: Updated db table with new cluster primary: {}", clusterName);
        }

        // The cached local entry must lose its primary flag before updateTable, which returns at
        // once while the local entry is flagged primary. Passing true makes updateTable send the
        // local entry to the new primary through addSelfToPrimary, since the pulled table does not
        // contain it.
        rpcCommonUtil.addClusterGroupConf(myConf);
        updateTable(respConfs, true);
        raiseEndPointsUpdatedAlarm("API endpoints changed. Updated from Cluster Group primary.");

        if (resp.hasExtServerSyncInfo()) {
            updateExternalServerTable(resp.getExtServerSyncInfo().getExtServersList());
        }

        if (resp.hasInstallerSyncInfo() ) {
            Installer.getInstance().handlePeriodicPull(resp.getInstallerSyncInfo());
        }

        // NFS and S3 servers and the gateway cache are brought in line with the new primary's
        // endpoints, and its root CA is added to the truststore.
        markNfsForCgUpdate();
        s3HBRespSendCGTable();
        updateDBgatewayCLDBCache(primaryConf.getClusterName(), primaryConf.getDbgatewayIps());
        mergeCgSslTrustStore(primaryConf);

        return ClusterGroupAddResponse.newBuilder()
                .setStatus(status)
                .build();
    }
    /**
     * Moves the primary role to a known member and can run on any member. The target takes over
     * the current primary's S3 mode, or FORWARD when none is set. When the target is another
     * cluster, its table is pulled first and must validate, flag the target primary and list this
     * cluster. Then the global master property is set to 1 only on the target, both volumes are
     * resynced against the target, and both entries are rewritten.
     */
    public synchronized ClusterGroupAddResponse updatePrimary(ClusterGroupAddRequest req) {
        LOG.debug("updatePrimary: req:{}", req.toString().replaceAll("[\n]{1,}", " "));

        //check state
        if (!isInited()) {
            String errMsg = "ClusterGroup is not initialized.";
            LOG.info("updatePrimary: " + errMsg);
            return ClusterGroupAddResponse.newBuilder()
                    .setStatus(11)
                    .setErrMsg(errMsg)
                    .build();
        }

        Properties properties = new Properties();
        int status = 0;
        String clusterName = req.getCcConf().getClusterName();
        String myName = conf.getClusterName();
        ClusterGroupConf cgConf = rpcCommonUtil.getClusterGroupConf(clusterName);
        // An unknown target returns 2; a target that is already primary returns 22.
        if (cgConf == null) {
            String msg = " failed to find cluster. Entry for cluster " + clusterName
                    + " not found in clsuter group.";
            LOG.error("updatePrimary: {}", msg);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(2)
                    .build();
        } else if (cgConf.getIsClusterGroupPrimary()) {
            String msg = " failed to update primary. Cluster " + clusterName
                    + " is already primary of cluster group.";
            LOG.error("updatePrimary: {}", msg);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(22)
                    .build();
        }

        // The current primary's S3 mode is carried over so the mode survives the move.
        ClusterGroupConf prevPrimaryCcConf = getClusterGroupPrimary();
        S3GNSHttpsMode mode = S3GNSHttpsMode.FORWARD;
        if (prevPrimaryCcConf.hasS3GNSMode()) {
            mode = prevPrimaryCcConf.getS3GNSMode();
        }

        // The pull below uses only the cluster name of this entry; the flag and mode are what get
        // stored later.
        cgConf = cgConf.toBuilder()
                .setIsClusterGroupPrimary(true)
                .setS3GNSMode(mode)
                .build();

        LOG.debug("current clusterName:" + conf.getClusterName() + " new primary:" + clusterName);
        // When this cluster becomes primary itself there is nothing to pull, and the checks below
        // are skipped.
        if (!clusterName.equals(myName)) {
            // first pull the whole cluster group table from primary
            LOG.debug("updatePrimary: Going to pull cluster group table from primary");
            ClusterGroupSyncRequest syncReq = ClusterGroupSyncRequest.newBuilder()
                    .setCreds(req.getCreds())
                    .setFetchCgConf(true)
                    .setCgversion(CGVersion)
                    .build();

            ClusterGroupSyncResponse resp = pullClusterGroupTable(cgConf, syncReq);
            if (resp == null || resp.getStatus() != 0) {
                String msg = "Couldn't connect to primary CLDB, Failed to pull CG table";
                status = 10009;
                if (resp != null) {
                    status = resp.getStatus();
                    msg = "Failed to pull CG table: " + resp.getErrMsg();
                }
                return ClusterGroupAddResponse.newBuilder()
                        .setErrMsg(msg)
                        .setStatus(status)
                        .build();
            }

            List<ClusterGroupConf> respConfs = resp.getClusterGroupSyncInfo().getCcConfsList();
            boolean selfEntryFound = false;
            for (ClusterGroupConf rcvCgConf: respConfs) {
                LOG.debug("updatePrimary: pulled rcvCgConf: {}", rcvCgConf.toString().replaceAll("[\n]{1,}", " "));
                String msg = validateCGConf(rcvCgConf);
                if (msg != null) {
                    LOG.error("Failing UpdateCGPrimary: " + msg + " Invalid conf recvd:" + rcvCgConf.toString().replaceAll("[\n]{1,}", " "));
                    return ClusterGroupAddResponse.newBuilder()
                            .setErrMsg(msg)
                            .setStatus(22)
                            .build();
                } else {
                    // A target entry that is present but not flagged primary fails the move; this
                    // cluster must also find its own name in the pulled list.
                    if (clusterName.equals(rcvCgConf.getClusterName()) && !rcvCgConf.getIsClusterGroupPrimary()) {
                        String emsg = "updatePrimary validation failed. Cluster " + clusterName
                                + " is not primary of cluster group.";
                        LOG.error("updatePrimary: " + emsg);
                        return ClusterGroupAddResponse.newBuilder()
                                .setErrMsg(emsg)
                                .setStatus(22)
                                .build();
                    }

                    if (rcvCgConf.getClusterName().equals(conf.getClusterName())) {
                        selfEntryFound = true;
                    }
                }
            }

            if (!selfEntryFound) {
                String msg = "updatePrimary validation failed. Cluster with name " + conf.getClusterName()
                        + " not found in cluster group.";
                LOG.error("updatePrimary: " + msg);
                return ClusterGroupAddResponse.newBuilder()
                        .setErrMsg(msg)
                        .setStatus(22)
                        .build();
            }
        }

        // The previous primary loses its flag and mode before both entries are written.
        prevPrimaryCcConf = prevPrimaryCcConf.toBuilder()
                .clearIsClusterGroupPrimary()
                .clearS3GNSMode()
                .build();

        LOG.debug("updatePrimary: going to update new primary:{}, prev primary:{}",
                cgConf.getClusterName(), prevPrimaryCcConf.getClusterName());

        String val = "0";
        // Only the cluster that becomes primary sets the global master property to 1; every other
        // member sets 0.
        if (myName.equals(clusterName)) {
            val = "1";
        }

        properties.setProperty("cldb.pbs.global.master", val);
        boolean isPropertySet = updateConfigurationVariables(properties);
        if (!isPropertySet) {
            LOG.error("updatePrimary: Couldn't set local CLDB properties");
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg("Couldn't set local CLDB properties")
                    .setStatus(22)
                    .build();
        }

        status = updateVolumeToBeSynced(clusterName, "/var/mapr/mapr.pbs.base", "mapr.pbs.base");
        if (status != 0) {
            LOG.error("updatePrimary: Error while syncing the Policy Based Server volume with error code : {}", status);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg("Error while syncing the Policy Based Server volume")
                    .setStatus(status)
                    .build();
        }

        status = updateVolumeToBeSynced(clusterName, "/mapr.keycloak", "mapr.keycloak");
        if (status != 0) {
            LOG.error("updateUpgradeStatePrimary: Error while syncing the keycloak volume with error code : {}", status);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg("Error while syncing the keycloak volume")
                    .setStatus(status)
                    .build();
        }

        // Writes the cleared previous primary first, then the new primary, in one call.
        status = addClusterToDbTable(cgConf, prevPrimaryCcConf);
        if (status != 0) {
            LOG.error("updatePrimary: Failed to add cluster {} to db table.", clusterName);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg("Failed to add cluster to db table.")
                    .setStatus(status)
                    .build();
        } else {
            LOG.info("Successfully updated db table with new cluster primary: {}", clusterName);
        }

        // The previous primary is cleared in the cache before the new one is flagged, so at no
        // point in between are two entries flagged primary.
        rpcCommonUtil.addClusterGroupConf(prevPrimaryCcConf);
        rpcCommonUtil.addClusterGroupConf(cgConf);
        s3HBRespSendCGTable();
        raiseEndPointsUpdatedAlarm("API Server endpoints changed by updating ClusterGroup Primary.");

        return ClusterGroupAddResponse.newBuilder()
                .setStatus(status)
                .build();
    }

  /**
   * Primary-only removal of a member or of an external server. An external server name is deleted
   * from its table and only the affected server kind is flagged. A member cluster is first asked
   * to reset its own table with this cluster as sender; its entry is then deleted from table and
   * cache, servers are flagged, its gateway setting cleared, the alarm raised and its truststore
   * entry removed. The local cluster cannot remove itself.
   */
  public synchronized CLDBProto.ClusterGroupRemoveResponse
  removeCluster(CLDBProto.ClusterGroupConf cgConf) {

    if (!isInited()) {
      String errMsg = "ClusterGroup is not initialized.";
      LOG.info("removeCluster: " + errMsg);

      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setStatus(11).
              setErrMsg(errMsg).build();
    }

    CLDBProto.ClusterGroupConf selfConf =
            rpcCommonUtil.getClusterGroupConf(conf.
                    getClusterName());

    LOG.info("Executing removeCluster: " + cgConf.getClusterName());

    boolean isCurClusterPrimary = selfConf.getIsClusterGroupPrimary();
    LOG.debug("removeCluster: cgConf:{}", cgConf.toString());

    if (!isCurClusterPrimary) {
      String msg = "can not remove cluster, current cluster "
              + conf.getClusterName()
              + " is not cluster group primary";
      LOG.error("removeCluster: request failed, " + msg);
      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setErrMsg(msg).
              setStatus(22).
              build();
    }

    String clusterName = cgConf.getClusterName();

    // Removing the local entry is refused with 22.
    if (clusterName.equals(selfConf.getClusterName())) {
      String msg = "Not valid to remove self entry from cluster group table.";
      LOG.error("removeCluster: " + msg);
      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setErrMsg(msg).
              setStatus(22).
              build();
    }

    // A name registered as an external server is handled as one, and the cluster entries are not
    // consulted in that case.
    if (rpcCommonUtil.isExternalServerMember(clusterName)) {
      LOG.debug("removeCluster: removing external server {} from db table.",
              clusterName);

      // The server kind is read before deletion, because the cached entry is gone afterwards and
      // could no longer be classified.
      boolean removeS3 = false;
      if (rpcCommonUtil.isS3ExternalServer(clusterName)) {
        removeS3 = true;
      }

      int status = removeExternalServer(clusterName);
      if (status != 0) {
        LOG.error("removeCluster: Failed to remove external server {} from db table.",
                clusterName);
        return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
                setErrMsg("Failed to remove external server from db table.").
                setStatus(status).build();
      }

      if (removeS3) {
        s3HBRespSendCGTable();
      } else {
        markNfsForCgUpdate();
      }

      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setStatus(status).build();
    }

    // An unknown cluster name returns 2 before anything is sent or deleted.
    if (rpcCommonUtil.getClusterGroupConf(clusterName) == null) {
      String msg = "Cluster:" + clusterName + " not present in the table";
      LOG.error("removeCluster: " + msg);
      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setErrMsg(msg).
              setStatus(2).
              build();
    }

    // The outcome of the reset request is only logged, so the removal here proceeds even when the
    // removed cluster cannot be reached.
    resetClusterGroupTable(clusterName);

    int status = removeClusterFromDbTable(clusterName);
    if (status != 0) {
      LOG.error("removeCluster: Failed to remove cluster {} from db table.",
              clusterName);
      return CLDBProto.ClusterGroupRemoveResponse.newBuilder().
              setErrMsg("Failed to remove cluster from db table.").
              setStatus(status).build();
    }

    rpcCommonUtil.removeClusterGroupConf(clusterName);
    markNfsForCgUpdate();
    s3HBRespSendCGTable();

    // Passing null clears the removed cluster's gateway setting.
    updateDBgatewayCLDBCache(clusterName, null);

    // Raise alarm that the API server endpoints changed
    String msg = "API Server endpoints changed. Removed cluster " + clusterName;
    raiseEndPointsUpdatedAlarm(msg);

    // As cluster is removed from CG remove the SSL Trust store
    removeCgSslTrustStore(clusterName);

    return CLDBProto.ClusterGroupRemoveResponse.newBuilder()
            .setStatus(status).build();
  }
  /**
   * Primary-only change of the S3 GNS https mode in the local entry. Setting the mode already in
   * place returns 22. The new mode is written to the table, cached and announced to the S3
   * servers; secondaries pick it up when updateTable sees the primary entry's mode differ.
   */
  public synchronized CLDBProto.S3GNSResponse
  S3GNSExec(CLDBProto.S3GNSRequest req) {

    if (!isInited()) {
      String errMsg = "ClusterGroup is not initialized.";
      LOG.error("S3GNS command failed: " + errMsg);

      return CLDBProto.S3GNSResponse.newBuilder().
          setStatus(11).
          setErrMsg(errMsg).build();
    }

    CLDBProto.S3GNSHttpsMode newmode = req.getS3GNSMode();
    CLDBProto.S3GNSHttpsMode oldmode;
    int status = 0;
    CLDBProto.ClusterGroupConf selfConf =
        rpcCommonUtil.getClusterGroupConf(conf.getClusterName());

    boolean isCurClusterPrimary = selfConf.getIsClusterGroupPrimary();
    if (!isCurClusterPrimary) {
      String msg = "can not execute S3GNS command, current cluster "
          + conf.getClusterName()
          + " is not cluster group primary";
      LOG.error("S3GNS: request failed, " + msg);
      return CLDBProto.S3GNSResponse.newBuilder().
          setErrMsg(msg).
          setStatus(22).
          build();
    }

    // With no mode set yet, any requested mode is accepted.
    if (selfConf.hasS3GNSMode()) {
      oldmode = selfConf.getS3GNSMode();
      if (oldmode == newmode) {
        String msg = "S3GNS https mode is already set to:"
            + oldmode.name();
        LOG.error("S3GNS command failed: " + msg);
        return CLDBProto.S3GNSResponse.newBuilder().
            setErrMsg(msg).
            setStatus(22).build();
      }
    }

    LOG.info("Changing S3GNS https mode to:" + newmode.name());
    selfConf = selfConf.toBuilder().setS3GNSMode(newmode).build();

    // Table first, then cache; a failed write returns its status with the cache unchanged.
    status = addClusterToDbTable(selfConf, null);
    if (status != 0) {
      String msg = "S3GNS https mode command failed to add self"
          + " to DB, error:" + status;
      LOG.error(msg);
      return CLDBProto.S3GNSResponse.newBuilder().
          setErrMsg(msg).setStatus(status).build();
    }

    rpcCommonUtil.addClusterGroupConf(selfConf);

    LOG.info("Changed S3GNS https mode successfully");
    s3HBRespSendCGTable();

    return CLDBProto.S3GNSResponse.newBuilder()
        .setStatus(status).build();
  }
  /**
   * Raises the cluster group endpoints alarm with msg as both of its text arguments, and logs it.
   */
  private void raiseEndPointsUpdatedAlarm(String msg) {
    Alarms alarms = cldbServer.getAlarmHandle();

    alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_CLUSTERGROUP_ENDPOINTS_UPDATED,
            null, msg, msg);

    LOG.info("raiseEndPointsUpdatedAlarm: " + msg);
  }
  /**
   * Only marks each NFS server known to NFSHandler; nothing is sent from here.
   */
  private void markNfsForCgUpdate() {
    for (NFSServer nfs : NFSHandler.getInstance().getNFSServers()) {
      nfs.markForCGUpdate();
    }
  }
  /**
   * Applied to each S3 server known to S3ServerHandler; callers use it after changes to the member
   * set, the S3 lists or the S3 GNS mode.
   */
  private void s3HBRespSendCGTable() {
    LOG.info("Marking Moss servers to receive CG table");

    for (S3Server s3 : S3ServerHandler.getInstance().getS3Servers()) {
      s3.HBRespSendCGTable();
    }
  }
  /**
   * Primary-only registration of an external NFS or S3 server. The oneof must be NFS or S3, and
   * the name must be non-empty and unknown to isGnsMember, otherwise 17. An S3 server's access and
   * secret keys are encrypted before storage, while rpcCommonUtil gets the plaintext entry;
   * loadExternalServerTable decrypts on reload, so the cache holds plaintext in both cases. Only
   * the matching server kind is flagged.
   */
  public synchronized CLDBProto.AddExternalServerResponse
  addExternalServer(CLDBProto.AddExternalServerRequest req) {

    if (!isInited()) {
      String errMsg = "ClusterGroup is not initialized.";
      LOG.info("addExternalServer: " + errMsg);

      return CLDBProto.AddExternalServerResponse.newBuilder().
              setStatus(11).
              setErrMsg(errMsg).build();
    }

    boolean addS3 = false;
    boolean addNFS = false;
    CLDBProto.ExternalServer extServer = req.getExtServer();
    CLDBProto.ClusterGroupConf selfConf =
            rpcCommonUtil.getClusterGroupConf(conf.
                    getClusterName());

    boolean isCurClusterPrimary = selfConf.getIsClusterGroupPrimary();

    if (!isCurClusterPrimary) {
      String msg = "can not add external server, current cluster "
              + conf.getClusterName()
              + " is not cluster group primary";
      LOG.error("addExternalServer: request failed, " + msg);
      return CLDBProto.AddExternalServerResponse.newBuilder().
              setErrMsg(msg).
              setStatus(22).build();
    }

    String externalServerName = null;
    // Exactly one of the two kinds must be set in the oneof; an unset or any other case returns
    // 22.
    addNFS = (extServer.getExternalServerOneOfCase() ==
            CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS);

    addS3 = (extServer.getExternalServerOneOfCase() ==
            CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTS3);

    if (!addNFS && !addS3) {
      String msg = "Invalid external server type";
      LOG.error("addExternalServer: request failed, " + msg);
      return CLDBProto.AddExternalServerResponse.newBuilder().
              setErrMsg(msg).
              setStatus(22).build();
    }

    if (addNFS) {
      externalServerName = extServer.getExtNfs().getName();
    } else {
      externalServerName = extServer.getExtS3().getName();
    }

    if (externalServerName.isEmpty()) {
      String msg = "External server path is empty";
      LOG.error("addExternalServer: request failed, " + msg);
      return CLDBProto.AddExternalServerResponse.newBuilder().
              setErrMsg(msg).
              setStatus(22).build();
    }

    // A name isGnsMember already knows returns 17, so cluster and server names do not collide.
    if (rpcCommonUtil.isGnsMember(externalServerName)) {
      String msg = "external server path " + externalServerName +
              " is already in use";
      LOG.error("addExternalServer: request failed, " + msg +
              " " + externalServerName);
      return CLDBProto.AddExternalServerResponse.newBuilder().
              setErrMsg(msg).
              setStatus(17).build();
    }

    try {
      if (extServer.getExternalServerOneOfCase() ==
              CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTS3) {

        CLDBProto.ExternalServer extServerEncrypted =
                encryptExternalS3Server(extServer);
        // An encryption failure returns 5 with nothing stored.
        if (extServerEncrypted == null) {
            String msg = "Failed to encrypt external server data for s3 server";
            LOG.error("addExternalServer: request failed, " + msg + " " + externalServerName);
            return CLDBProto.AddExternalServerResponse.newBuilder().
                        setErrMsg(msg).
                        setStatus(5).build();
        }
        externalServerDb.Put(externalServerName.getBytes(), extServerEncrypted.toByteArray());
      } else {
          externalServerDb.Put(externalServerName.getBytes(), extServer.toByteArray());
      }
    } catch (IOException e) {
      String msg = "Failed to update kv store with external server ";
      LOG.error(msg + externalServerName);
      return CLDBProto.AddExternalServerResponse.newBuilder().
              setErrMsg(msg).
              setStatus(5).build();
    }

    // The cache gets the request's plaintext entry, not the encrypted copy.
    rpcCommonUtil.addExternalServer(extServer);

    if (addNFS) {
      markNfsForCgUpdate();
    } else if (addS3) {
        s3HBRespSendCGTable();
    }

    return CLDBProto.AddExternalServerResponse.newBuilder().
            setStatus(0).
            build();
  }
  /**
   * Run on a member that the primary is removing; the request names that primary as sender, who
   * must be recorded as primary here. This cluster becomes primary of a group of one: it takes the
   * old primary's S3 mode, sets the global master property to 1, resyncs both volumes as primary
   * and rewrites both entries. It then deletes every other member and every external server from
   * the tables and the cache.
   */
  public synchronized CLDBProto.ClusterGroupResetTableResponse
  resetCgTable(CLDBProto.ClusterGroupResetTableRequest req) {

    if (!isInited()) {
      String errMsg = "ClusterGroup is not initialized.";
      LOG.info("resetCgTable: " + errMsg);

      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setStatus(11).
              setErrMsg(errMsg).build();
    }

    Properties properties = new Properties();
    String clusterName = conf.getClusterName();
    // Snapshot of the members taken before any change; every name except this cluster's is removed
    // later.
    List<CLDBProto.ClusterGroupConf> clusterList = getClusterGroupConfs();
    ArrayList<String> removeClusterConfs = new ArrayList<String>();

    CLDBProto.ClusterGroupConf prevClusterGroupPrimaryConf =
            rpcCommonUtil.getClusterGroupConf(req.getPrimaryCluster());
    // A missing sender entry returns 2; a sender not flagged primary here returns 22.
    if (prevClusterGroupPrimaryConf == null) {
      LOG.error(" resetCgTable, received primary as null, exiting");
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("primary cluster is not available").
              setStatus(2).build();
    }

    if (!prevClusterGroupPrimaryConf.getIsClusterGroupPrimary()) {
      LOG.error("Reset table rcvd from non primary cluster:"
        + req.getPrimaryCluster()
        + " current primary:" + getClusterGroupPrimary().getClusterName());
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
          setErrMsg("Non primary cluster cannot reset the table").
          setStatus(22).build();
    }

    // Store S3GNSHttpsMode of my old primary.
    CLDBProto.S3GNSHttpsMode mode =
        prevClusterGroupPrimaryConf.hasS3GNSMode() ?
        prevClusterGroupPrimaryConf.getS3GNSMode() :
        CLDBProto.S3GNSHttpsMode.FORWARD;

    CLDBProto.ClusterGroupConf currentClusterGroupConf =
            rpcCommonUtil.getClusterGroupConf(clusterName);
    // Taking the old primary's mode keeps this entry valid as a primary, since validateCGConf
    // requires a primary to carry a mode.
    currentClusterGroupConf =
      currentClusterGroupConf.toBuilder().setIsClusterGroupPrimary(true)
      .setS3GNSMode(mode).build();

    // setting local switch of cldb property.
    properties.setProperty("cldb.pbs.global.master", "1");
    boolean isPropertySet = updateConfigurationVariables(properties);
    if (!isPropertySet) {
      LOG.error("resetCgTable: Couldn't set local CLDB properties");

      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("Couldn't set local CLDB properties").
              setStatus(22).build();
    }
    prevClusterGroupPrimaryConf =
      prevClusterGroupPrimaryConf.toBuilder().clearIsClusterGroupPrimary()
      .clearS3GNSMode().build();

    // Passing this cluster's own name makes updateVolumeToBeSynced treat it as the primary: an
    // existing mirror volume becomes read-write, and a missing one is created as a plain volume.
    int status = updateVolumeToBeSynced(clusterName,
            "/var/mapr/mapr.pbs.base",
            "mapr.pbs.base");
    if (status != 0) {
      LOG.error("resetCgTable: Error while syncing the Policy Based Server volume with error code : {}"
              , status);
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("Error while syncing the Policy Based Server volume").
              setStatus(status).build();
    }


    status = updateVolumeToBeSynced(clusterName,
            "/mapr.keycloak",
            "mapr.keycloak");
    if (status != 0) {
      LOG.error("resetCgTable: Error while syncing the keycloak volume with error code : {}"
              , status);
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("Error while syncing the keycloak volume").
              setStatus(status).build();
    }


    rpcCommonUtil.addClusterGroupConf(prevClusterGroupPrimaryConf);
    rpcCommonUtil.addClusterGroupConf(currentClusterGroupConf);

    status = addClusterToDbTable(currentClusterGroupConf,
            prevClusterGroupPrimaryConf);
    if (status != 0) {
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("Failed to add cluster to db table.").
              setStatus(status).build();
    }

    LOG.info("Set primary to itself done, now reseting the table");

    for (CLDBProto.ClusterGroupConf ccc : clusterList) {
      if (ccc.getClusterName().equals(clusterName)) {
        continue;
      }
      removeClusterConfs.add(ccc.getClusterName());
    }

    // Deletes stop at the first failure with 5. The cache entries of all members then remain,
    // since the cache loop below has not run.
    status = removeClusterFromDbTable(removeClusterConfs);
    if (status != 0) {
      return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
              setErrMsg("Failed to remove cluster from db table.").
              setStatus(status).build();
    }

    // Cache entries, gateway settings and truststore entries of every other member are dropped
    // only after all rows are deleted.
    for (String ccName : removeClusterConfs) {
      rpcCommonUtil.removeClusterGroupConf(ccName);
      updateDBgatewayCLDBCache(ccName, null);
      // As cluster is removed from CG remove the SSL Trust store
      removeCgSslTrustStore(ccName);
    }

    // Every external server name known here is removed from both the table and the cache.
    status = removeExternalServers(rpcCommonUtil.getExternalServerNames());
    if (status != 0) {
        return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
                setErrMsg("Failed to remove external servers from db table.").
                setStatus(status).build();
    }

    markNfsForCgUpdate();
    s3HBRespSendCGTable();

    String msg = "API Server endpoints changed by resetTable.";
    raiseEndPointsUpdatedAlarm(msg);

    return CLDBProto.ClusterGroupResetTableResponse.newBuilder().
            setStatus(0).build();
  }
  public synchronized CLDBProto.ClusterGroupRestoreTableResponse
  handleCgTableRestore(CLDBProto.ClusterGroupRestoreTableRequest req) {
    return tableReplicationHandler.handleCgTableRestore(req);
  }
  /**
   * Only DELETE_TABLE does any work; any other work value returns status 0 with no action. The
   * error text is set only for a nonzero status.
   */
  public synchronized CLDBProto.ClusterGroupCommandResponse
  handleClusterGroupCommand(CLDBProto.ClusterGroupCommandRequest req) {
    CLDBProto.ClusterGroupCommandResponse.Builder resp =
            CLDBProto.ClusterGroupCommandResponse.newBuilder();

    LOG.info("handleClusterGroupCommand: called");

    if (!isInited()) {
      String msg = "Cluster Group is not inited";
      LOG.info("handleClusterGroupCommand: " + msg);
      return resp.setStatus(11).
              setErrMsg(msg).build();
    }

    int status = 0;
    StringBuilder errMsg = new StringBuilder();
    if (req.getWork() == CLDBProto.ClusterGroupWork.DELETE_TABLE) {
      status = deleteClusterGroupTable(req.getTable(),
              req.getSrcCluster(),
              errMsg);
    }

    if (status != 0) {
      resp.setErrMsg(errMsg.toString());
    }

    return resp.setStatus(status).build();
  }
  /**
   * Accepted only on a secondary and only from the cluster currently recorded as primary;
   * otherwise 22, with the reason appended to errMsg. The deletion itself and its status come from
   * the replication handler.
   */
  private int deleteClusterGroupTable(String table,
                                      String srcCluster,
                                      StringBuilder errMsg) {
    if (srcCluster == null || srcCluster.isEmpty()) {
      String msg = "invalid source cluster name";
      LOG.error("deleteClusterGroupTable: {}", msg);
      errMsg.append(msg);
      return 22;
    }

    CLDBProto.ClusterGroupConf selfConf =
            rpcCommonUtil.getClusterGroupConf(conf.
                    getClusterName());

    // A missing local entry counts as not primary.
    boolean isCurClusterPrimary = (selfConf != null ?
            selfConf.getIsClusterGroupPrimary() : false);
    if (isCurClusterPrimary) {
      String msg = "invalid operation on cluster group primary";
      LOG.error("handleClusterGroupCommand: {}", msg);
      errMsg.append(msg);
      return 22;
    }

    // The request's source cluster must match the cached primary's name.
    String primeCluster = getClusterGroupPrimary().getClusterName();
    if (!srcCluster.equals(primeCluster)) {
      String msg = ("Invalid request, request from non primary cluster.");
      LOG.error("handleClusterGroupCommand: {}. src: {}, primary: {}", msg,
              srcCluster, primeCluster);
      errMsg.append(msg);
      return 22;
    }

    return tableReplicationHandler.deleteTable(table, errMsg);
  }
  /**
   * Primary-side answer to a pull; a secondary refuses with 22. Each section is included only when
   * the request sets its flag, and S3 account versions are added whenever this cluster holds an
   * account record. External servers come from rpcCommonUtil's cached entries.
   */
  public CLDBProto.ClusterGroupSyncResponse handleClusterGroupSyncReq(CLDBProto.ClusterGroupSyncRequest req) {
    CLDBProto.ClusterGroupSyncResponse.Builder resp =
            CLDBProto.ClusterGroupSyncResponse.newBuilder();

    if (!isInited()) {
      String msg = "Cluster Group is not inited";
      LOG.info("Failing handleClusterGroupSyncReq: " + msg);
      return resp.setStatus(11).
              setErrMsg(msg).build();
    }

    CLDBProto.ClusterGroupConf selfConf =
            rpcCommonUtil.getClusterGroupConf(conf.
                    getClusterName());

    boolean isCurClusterPrimary = (selfConf != null ?
            selfConf.getIsClusterGroupPrimary() : false);
    if (!isCurClusterPrimary) {
      String msg = "Cluster is not Cluster group primary. Operation not allowed.";
      LOG.error("handleClusterGroupSyncReq: called on non primary cluster");
      return resp.setStatus(22).
              setErrMsg(msg).build();
    }

    // Both has and get must be true, so an explicit false leaves the section out.
    if (req.hasFetchCgConf() && req.getFetchCgConf()) {
      List<CLDBProto.ClusterGroupConf> clusterList = getClusterGroupConfs();
      CLDBProto.ClusterGroupSyncInfo cgSyncInfo =
              CLDBProto.ClusterGroupSyncInfo.newBuilder().
                      setStatus(0).
                      addAllCcConfs(clusterList).build();
      resp.setClusterGroupSyncInfo(cgSyncInfo);
    }

    if (req.hasFetchExtSrv() && req.getFetchExtSrv()) {
      List<CLDBProto.ExternalServer> externalServers = rpcCommonUtil.getExternalServers();
      CLDBProto.ExtServerSyncInfo extSrvSyncInfo =
              CLDBProto.ExtServerSyncInfo.newBuilder().
                      setStatus(0).
                      addAllExtServers(externalServers).build();
      resp.setExtServerSyncInfo(extSrvSyncInfo);
    }

    if (req.hasFetchInstInfo() && req.getFetchInstInfo()) {
      resp.setInstallerSyncInfo(Installer.getInstance().getInstallerSyncInfo());
    }

    // iamRecord is refreshed by this cluster's own periodicPull.
    if (iamRecord != null) {
      resp.setS3SyncInfo(getS3SyncInfo());
    }

    return resp.setStatus(0).build();
  }
  /**
   * Returns the exports of one external NFS server by name. A missing name, or a name not
   * registered as an NFS external server, returns 22.
   */
  public CLDBProto.GetNfsExportsResponse getExports(CLDBProto.GetNfsExportsRequest req) {

    if (!isInited()) {
      String errMsg = "ClusterGroup is not initialized.";
      LOG.info("getExports: " + errMsg);

      return CLDBProto.GetNfsExportsResponse.newBuilder().
              setStatus(11).
              setErrMsg(errMsg).build();
    }

    LOG.debug("getExports: req:{}", req.toString().replaceAll("[\n]{1,}", " "));

    if (!req.hasServerName() ||!rpcCommonUtil.isNFSExternalServer(req.getServerName())) {
      String errMsg = "Need valid server name";
      LOG.info("getExports: " + errMsg);

      return CLDBProto.GetNfsExportsResponse.newBuilder().
              setStatus(22).
              setErrMsg(errMsg).build();
    }

    CLDBProto.ExternalNfsServer server =
            rpcCommonUtil.getExternalServer(req.getServerName()).getExtNfs();
    if (server == null) {
      String errMsg = "No entry found for cluster named " + req.getServerName();
      LOG.error(errMsg);
      return CLDBProto.GetNfsExportsResponse.newBuilder().
              setStatus(2).
              setErrMsg(errMsg).build();
    }

    return CLDBProto.GetNfsExportsResponse.newBuilder().
            setStatus(0).
            addServer(server).build();
  }

    /**
     * Lists members with an optional sort key, filters and paging. A cluster name returns that one
     * entry, or 2 when it is unknown. External servers are attached only when the page starts at
     * 0; an absent limiter reads as the protobuf default with start 0, so they are included then
     * too. The total is the filtered members plus all external servers: 5 members with 2 filtered
     * out and 2 external servers give a total of 5.
     */
    public CLDBProto.ClusterGroupListResponse listCluster(CLDBProto.ClusterGroupListRequest req) {

        if (!isInited()) {
            String errMsg = "ClusterGroup is not initialized.";
            LOG.info("listCluster: " + errMsg);
            return CLDBProto.ClusterGroupListResponse.newBuilder()
                    .setStatus(11)
                    .setErrMsg(errMsg)
                    .setTotal(0)
                    .build();
        }

        List<CLDBProto.ClusterGroupConf> clusterList = null;
        List<CLDBProto.ExternalServer> externalServers = new ArrayList<CLDBProto.ExternalServer>();
        LOG.debug("listCluster: req:{}", req.toString().replaceAll("[\n]{1,}", " "));

        if (req.hasClusterName()) {
            CLDBProto.ClusterGroupConf clusterGroupConf = rpcCommonUtil.getClusterGroupConf(req.getClusterName());
            if (clusterGroupConf == null) {
                String errMsg = "No entry found for cluster named " + req.getClusterName();
                LOG.error(errMsg);
                return CLDBProto.ClusterGroupListResponse.newBuilder()
                        .setStatus(2)
                        .setErrMsg(errMsg)
                        .setTotal(0)
                        .build();
            }
            return CLDBProto.ClusterGroupListResponse.newBuilder()
                    .setStatus(0)
                    .setTotal(1)
                    .addCcConfs(clusterGroupConf)
                    .build();
        } else {
            // Without a name, external servers are gathered only for the first page.
            if (req.getLimiter().getStart() == 0) {
                externalServers = rpcCommonUtil.getExternalServers();
            }
        }

        // Sort the client request using sort key.
        if (req.hasSortKey()) {
            // The sorter supplies its own list; without a sort key the cached entries are used in
            // cache order.
            clusterList = ClusterGroupSorter.getInstance().getSortedList(req.getSortKey());
        } else {
            clusterList = getClusterGroupConfs();
        }

        // Filter the list based on client filters.
        List<ClusterGroupConfFilterable> filterables = new ArrayList<ClusterGroupConfFilterable>(clusterList.size());
        for (CLDBProto.ClusterGroupConf ccc : clusterList) {
            filterables.add(new ClusterGroupConfFilterable(ccc));
        }

        try {
            filterables = FilterUtil.applyFilters(filterables, req.getFilterList(), null);
        } catch (Exception e) {
            // A filter that cannot be applied returns 22 with no message.
            LOG.debug("volumeList: Invalid filter while processing cross cluster entries", e);
            return CLDBProto.ClusterGroupListResponse.newBuilder().setStatus(22).build();
        }

        int numFilteredItems = filterables.size();

        // Limit the length of client response.
        CLIProto.Limiter limiter = req.hasLimiter() ? req.getLimiter() : null;
        // Descending order takes the page from the reversed filtered list.
        if (req.hasSortDescending() && req.getSortDescending()) {
            filterables = FilterUtil.getReversedSubList(filterables, limiter);
        } else {
            filterables = FilterUtil.getSubList(filterables, limiter);
        }
        clusterList = new ArrayList<CLDBProto.ClusterGroupConf>(filterables.size());
        for (ClusterGroupConfFilterable cccf : filterables) {
            clusterList.add(cccf.cgConf);
        }

        // Counted before paging, so the total stays the same on every page.
        int total = numFilteredItems + externalServers.size();
        return CLDBProto.ClusterGroupListResponse.newBuilder()
                .setStatus(0)
                .setTotal(total)
                .addAllCcConfs(clusterList)
                .addAllExtServers(externalServers)
                .build();
    }
    public List<CLDBProto.ClusterGroupConf> getClusterGroupConfs() {
        if (!isInited()) {
            LOG.info("getClusterGroupConfs: cluster group table is not inited");
            return new ArrayList<CLDBProto.ClusterGroupConf>();
        }
        return rpcCommonUtil.getClusterGroupConfs();
    }
    /**
     * Builds reduced entries for NFS servers: name and CLDB addresses only, plus the server ticket
     * for an ordinary NFS server or the root CA for a loopback one. Internal and external CLDB
     * strings are joined with one space, so an entry with no external addresses ends in a trailing
     * space.
     */
    public List<CLDBProto.ClusterGroupConf> getClusterGroupConfsForNfs(boolean isLoopBackNfs) {

        if (!isInited()) {
            LOG.info("getClusterGroupConfsForNfs: cluster group table is not inited");
            return new ArrayList<CLDBProto.ClusterGroupConf>();
        }

        List<CLDBProto.ClusterGroupConf> ccGroups = getClusterGroupConfs();

        List<CLDBProto.ClusterGroupConf> nfsCcGroups = new ArrayList<CLDBProto.ClusterGroupConf>();

        for (CLDBProto.ClusterGroupConf ccEntry : ccGroups) {
            // Each output entry is built new with only the listed fields, leaving the cached entry
            // untouched.
            CLDBProto.ClusterGroupConf.Builder nfsCcEntry = CLDBProto.ClusterGroupConf.newBuilder();
            nfsCcEntry.setClusterName(ccEntry.getClusterName());
            nfsCcEntry.setCldbIps(ccEntry.getCldbIps() + " " + ccEntry.getCldbExtIps());

            if (!isLoopBackNfs) {
                nfsCcEntry.setServerTicket(ccEntry.getServerTicket());
            } else {
                nfsCcEntry.setRootCaContent(ccEntry.getRootCaContent());
            }
            nfsCcGroups.add(nfsCcEntry.build());
        }

        return nfsCcGroups;
    }
    /**
     * Keeps only the NFS side of each registered external server.
     */
    public List<CLDBProto.ExternalNfsServer> getExternalNfsServersForNfs() {

        if (!isInited()) {
            LOG.info("getExternalNfsServersForNfs: Cluster group is not inited");
            return new ArrayList<CLDBProto.ExternalNfsServer>();
        }

        List<CLDBProto.ExternalServer> externalServers = rpcCommonUtil.getExternalServers();

        List<CLDBProto.ExternalNfsServer> extNfsServers = new ArrayList<CLDBProto.ExternalNfsServer>();
        CLDBProto.ExternalNfsServer.newBuilder().build();
        for (int i = 0; i < externalServers.size(); i++) {
        	CLDBProto.ExternalServer.ExternalServerOneOfCase caseType = externalServers.get(i).getExternalServerOneOfCase();
            if (caseType ==CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS) {
                    extNfsServers.add(externalServers.get(i).getExtNfs());
            }
        	LOG.debug("getExternalNfsServersForNfs: externalServer type:{}.", caseType);
        }

        return extNfsServers;
    }
    /**
     * Primary-only. Passes each server's exports to rpcCommonUtil and returns how many were
     * accepted; a non-primary returns 0, the same as when every update fails.
     */
    synchronized public int UpdateExternalNfsExports(CLDBProto.GetNfsExportsResponse info){
        boolean ret = false;
        int count = 0;

        CLDBProto.ClusterGroupConf selfConf = rpcCommonUtil.getClusterGroupConf(
                conf.getClusterName());
        boolean isCurClusterPrimary = (selfConf != null) && (selfConf.getIsClusterGroupPrimary());

        if(!isCurClusterPrimary) {
            String msg = "cluster " +  conf.getClusterName() + " is not cluster group primary";
            LOG.error("UpdateExternalNfsExports : failed update as " + msg);
            return 0;
        }

        for (CLDBProto.ExternalNfsServer server : info.getServerList()) {
            ret = rpcCommonUtil.updateExternalNFSExports(server);
            if (!ret) {
                LOG.info("updateExternalNFSExports: failed for {} ip {} numExports {}", server.getName(), server.getIps(), server.getExportsCount());
                continue;
            }
            count++;
        }
        return count;
    }
    /**
     * One item per member with a non-empty S3 server list, carrying its chain CA and, when
     * present, the external S3 addresses.
     */
    public List<CLDBProto.ClusterToMossList> getCGMossList() {
        if (!isInited()) {
            LOG.info("getCGMossList: Cluster group is not inited");
            return new ArrayList<CLDBProto.ClusterToMossList>();
        }

        List<CLDBProto.ClusterGroupConf> ccGroups = getClusterGroupConfs();

        List<CLDBProto.ClusterToMossList> mossList = new ArrayList<CLDBProto.ClusterToMossList>();

        for (CLDBProto.ClusterGroupConf ccEntry : ccGroups) {
            if (ccEntry.hasMossServers() && !ccEntry.getMossServers().isEmpty()) {
                CLDBProto.ClusterToMossList.Builder mossEntry = CLDBProto.ClusterToMossList.newBuilder();
                mossEntry.setClusterName(ccEntry.getClusterName());
                mossEntry.setMossServer(ccEntry.getMossServers());
                mossEntry.setChainCaContent(ccEntry.getChainCaContent());
                if (ccEntry.hasMossServersExtips()) {
                    mossEntry.setMossServerExtips(ccEntry.getMossServersExtips());
                }
                mossList.add(mossEntry.build());
            }
        }

        return mossList;
    }
    /**
     * Keeps only the S3 side of each registered external server, with keys as held in the cache.
     */
    public List<CLDBProto.ExternalS3Server> getExternalS3Servers() {
        if (!isInited()) {
            LOG.info("getExternalS3Servers: Cluster group is not inited");
            return new ArrayList<CLDBProto.ExternalS3Server>();
        }

        List<CLDBProto.ExternalServer> externalServers = rpcCommonUtil.getExternalServers();

        List<CLDBProto.ExternalS3Server> extS3Servers = new ArrayList<CLDBProto.ExternalS3Server>();
        CLDBProto.ExternalS3Server.newBuilder().build();
        for (int i = 0; i < externalServers.size(); i++) {
            CLDBProto.ExternalServer.ExternalServerOneOfCase caseType = externalServers.get(i).getExternalServerOneOfCase();
            if (caseType == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTS3) {
                extS3Servers.add(externalServers.get(i).getExtS3());
            }
        }

        return extS3Servers;
    }
    /**
     * Empty string when no primary is cached.
     */
    public String getCGPrimaryName() {
        String pname = "";
        CLDBProto.ClusterGroupConf pconf = getClusterGroupPrimary();
        if (pconf != null) {
            pname = pconf.getClusterName();
        }
        return pname;
    }
    /**
     * The primary's S3 GNS mode, or FORWARD when no primary or no mode is found.
     */
    public CLDBProto.S3GNSHttpsMode getS3GNSMode() {
        CLDBProto.ClusterGroupConf pconf = getClusterGroupPrimary();
        if ((pconf != null) && (pconf.hasS3GNSMode())) {
            return pconf.getS3GNSMode();
        } else {
            return CLDBProto.S3GNSHttpsMode.FORWARD;
        }
    }
    /**
     * Writes the previous primary's entry first when one is given, then cgConf, each keyed by the
     * cluster name bytes. A failed first write returns 5 without writing cgConf; a failed second
     * write also returns 5 and leaves the first write in place. Callers use it both to add and to
     * update entries. The key uses the platform default charset, matching new String(key) when the
     * table is loaded.
     */
    private int addClusterToDbTable(CLDBProto.ClusterGroupConf cgConf, CLDBProto.ClusterGroupConf prevPrimaryCcConf) {

        if (prevPrimaryCcConf != null) {
            try {
                clusterGroupDb.Put(prevPrimaryCcConf.getClusterName().getBytes(), prevPrimaryCcConf.toByteArray());
            } catch (IOException e) {
                LOG.error("addClusterToDbTable: failed to add primary: " + prevPrimaryCcConf.getClusterName() +
                        " " + e.toString());
                return 5;
            }
        }

        try {
            clusterGroupDb.Put(cgConf.getClusterName().getBytes(), cgConf.toByteArray());

        } catch (IOException e) {
            LOG.error("addClusterToDbTable: failed to add: " + cgConf.getClusterName() +
                    " " + e.toString());

            return 5;
        }
        LOG.info("addClusterToDbTable: added: " + cgConf.getClusterName() +
                " byte array len: " + cgConf.toByteArray().length);
        return 0;
    }
    /**
     * Deletes rows in list order and stops at the first IOException with 5; rows deleted before it
     * stay deleted. An empty list returns 0.
     */
    private int removeClusterFromDbTable(ArrayList<String> clusterNames) {

        if (clusterNames.size() == 0) {
            LOG.debug("removeClusterFromDbTable: returning as the list is empty");
            return 0;
        }

        for (String clusterName : clusterNames) {
            try {
                clusterGroupDb.Delete(clusterName.getBytes());
            } catch (IOException e) {
                LOG.error("removeClusterFromDbTable: " +
                        "caught IOException failed to remove: " + clusterName, e);
                return 5;
            }
        }
        return 0;
    }
    /**
     * Deletes only the table row; the caller removes the cache entry afterwards.
     */
    private int removeClusterFromDbTable(String clusterName) {
        try {
            clusterGroupDb.Delete(clusterName.getBytes());
        } catch (IOException e) {
            LOG.error("removeClusterFromDbTable: " +
                    "caught IOException failed to remove: " + clusterName, e);
            return 5;
        }
        return 0;
    }
    /**
     * Stores pulled external servers and caches them. Unknown kinds are skipped, and an S3 entry
     * whose keys cannot be encrypted is skipped without being cached. An IOException returns 5 at
     * once, leaving the remaining entries unprocessed.
     */
    private int addExternalServers(ArrayList<CLDBProto.ExternalServer> extServers) {
        if (extServers.size() == 0) {
            LOG.debug("addExternalServers: returning as extServers list is empty");
            return 0;
        }

        for (CLDBProto.ExternalServer extServer : extServers) {
            String servName = "";
            if (extServer.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS) {
                servName = extServer.getExtNfs().getName();
            } else if (extServer.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTS3) {
                servName = extServer.getExtS3().getName();
            } else {
                LOG.warn("Received incorrect external server entry, skipping it");
                continue;
            }

            LOG.info("addExternalServers: Adding new ext server {}", servName);

            try {
                byte[] keyBytes = servName.getBytes();
                if (extServer.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTS3) {
                    CLDBProto.ExternalServer extServerEncrypted = encryptExternalS3Server(extServer);
                    if (extServerEncrypted == null) {
                        LOG.error("addExternalServers: Failed to encrypt external server data for s3 server");
                        continue;
                    }
                    externalServerDb.Put(keyBytes, extServerEncrypted.toByteArray());
                } else {
                    externalServerDb.Put(keyBytes, extServer.toByteArray());
                }
            } catch (IOException e) {
                LOG.error("addExternalServers: " +
                        "caught IOException failed to external server: " + servName, e);
                return 5;
            }

            rpcCommonUtil.addExternalServer(extServer);

            LOG.info("addExternalServers: Adding external server succeded: " + servName);
        }

        return 0;
    }
    /**
     * Deletes the table row first; the cached entry is removed only when that succeeds.
     */
    private int removeExternalServer(String path) {
        try {
            byte[] keyBytes = path.getBytes();
            externalServerDb.Delete(keyBytes);
        } catch (IOException e) {
            LOG.error("removeExternalServer: " +
                    "caught IOException failed to remove external server: " + path, e);
            return 5;
        }
        rpcCommonUtil.removeExternalServer(path);

        LOG.info("removeExternalServer: removed external server {}",path);

        return 0;
    }
    private int removeExternalServers(ArrayList<String> externalServerNames) {

        // An empty list returns 0; otherwise rows and cache entries are removed one name at a
        // time, stopping at the first failed delete with 5.
        if (externalServerNames.size() == 0) {
            LOG.debug("removeExternalServers: returning as list is empty");
            return 0;
        }

        for (String externalServerName : externalServerNames) {
            LOG.info("removeExternalServers: removing external server entry {}",externalServerName);
            byte[] keyBytes = externalServerName.getBytes();
            try {
                externalServerDb.Delete(keyBytes);
            } catch (IOException e) {
                LOG.error("removeExternalServer: " +
                        "caught IOException failed to remove external server: " + externalServerName, e);
                return 5;
            }
            rpcCommonUtil.removeExternalServer(externalServerName);
            LOG.info("removeExternalServers: removed external server entry: "+externalServerName);
        }
        return 0;
    }
    // Builds this cluster's own entry, marked as cluster group primary, and stores it in the table.
    private void initClusterGroupTable() throws Exception {

        // The entry draws on live endpoints, two newly generated tickets, local certificate files
        // and license flags, so a new cluster starts as the primary of a group of one. Any failure
        // throws, so loadClusterGroupTable fails and the initializer retries.
        Map<String, String> hostExtIpMap = cldbServer.getExternalIpMap();
        List<String> apiServer= cldbServer.getApiServerIps();
        String apiServerStr = zkEntryToIPList(apiServer, hostExtIpMap);
        List<String> mossServer= cldbServer.getmossServerIps();
        String mossServerStr  = zkEntryToInternalIPs(mossServer);
        String mossServerExtIps = zkEntryToExternalIPs(mossServer, hostExtIpMap);
        List<String> dbGateway = cldbServer.getDbgatewayIps();
        String dbGatewayStr  = zkEntryToIPList(dbGateway, hostExtIpMap);

        Security.CredentialsMsg maprCreds = cldbServer.cldbCreds;
        MutableInt mutableErr = new MutableInt();
        // Group ids are copied into an int array for the ticket generator.
        int[] gids = new int[maprCreds.getGidsCount()];
        int index = 0;
        for (int gid : maprCreds.getGidsList()) {
            gids[index] = gid;
            index++;
        }

        // The cluster key ticket becomes ccTicket, which other members install with
        // addCrossClusterTicket; the CLDB key ticket below becomes the server ticket. Both use the
        // CLDB credentials with maximum expiry and are encoded for key-file storage.
        Security.TicketAndKey ccTicketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(
                Security.ServerKeyType.ClusterKey,
                maprCreds.getUserName(),
                maprCreds.getUid(),
                gids,
                com.galvitor.security.Security.MAX_EXPIRY_TIME, 0L, null, mutableErr);

        if (ccTicketAndKey == null) {
            LOG.error("Failed to generate cc ticket and key err " + mutableErr.GetValue());
            throw new Exception("Failed to generate cc ticket and key");
        }

        // The encoded bytes are kept as UTF-8 text; addCrossClusterTicket turns the text back into
        // bytes before decoding.
        byte[] encodedccticket = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(ccTicketAndKey.toByteArray(), mutableErr);

        // Encoding failure shows either as a nonzero error value or as a null result; both abort.
        if (mutableErr.GetValue() != 0 || encodedccticket== null){
            throw new IOException("CC ticket can not be encoded with error: " + mutableErr.GetValue());
        }

        String ccticket = new String(encodedccticket, StandardCharsets.UTF_8);


        Security.TicketAndKey sTicketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(
                Security.ServerKeyType.CldbKey,
                maprCreds.getUserName(),
                maprCreds.getUid(),
                gids,
                com.galvitor.security.Security.MAX_EXPIRY_TIME, 0L, null, mutableErr);

        if (sTicketAndKey == null) {
            LOG.error("Failed to generate server ticket and key err " + mutableErr.GetValue());
            throw new Exception("Failed to generate server ticket and key");
        }

        byte[] encodedsticket = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(sTicketAndKey.toByteArray(), mutableErr);

        if (mutableErr.GetValue() != 0 || encodedsticket == null) {
            throw new IOException("CC ticket can not be encoded with error: " + mutableErr.GetValue());
        }

        String sticket = new String(encodedsticket, StandardCharsets.UTF_8);

        LicenseManager licenseMgr = LicenseManager.getInstance();
        // This local conf shadows the static field; both come from
        // CLDBConfigurationHolder.getInstance().
        CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
        CLDBProto.ClusterInstallType installtype = getClusterInstallType();
        String clusterId = licenseMgr.getClusterID();
        String clusterName = conf.getClusterName();
        // FORWARD is set because validateCGConf requires the primary entry to carry a mode.
        CLDBProto.S3GNSHttpsMode gnsmode = CLDBProto.S3GNSHttpsMode.FORWARD;
        StringBuilder cldbInternalIps = new StringBuilder();
        StringBuilder cldbExternalIps = new StringBuilder();
        fetchCldbIps(cldbInternalIps, cldbExternalIps);
        String cldbIntIpsStr = cldbInternalIps.toString().trim();
        String cldbExtIpsStr = cldbExternalIps.toString().trim();
        String clusterLocation = getClusterLocation();
        String rootCaContent = getRootCaContent();
        String chainCaContent = getChainCaContent();
        LOG.info("initClusterGroupTable: chainCaContent received: " + chainCaContent.length());
        long licenseFlags = getLicenseInfoDetails();

        LOG.info("initClusterGroupTable: rootCaContent received: " +
                rootCaContent.length());
        String clusterOwner = getClusterOwner();

        LOG.debug("initClusterGroupTable: cldbIPs internal:{}, external:{}", cldbIntIpsStr, cldbExtIpsStr);
        LOG.info("Initing ClusterGroup entry clustername:{} id:{} cldbInternalIps:{} cldbExtIpsStr:{} apiips:{} mossServers:{} dbgatewayips:{} licenseFlags:{} mossServerExtIP:{}",
                clusterName, clusterId, cldbIntIpsStr, cldbExtIpsStr, apiServerStr, mossServerStr,
                dbGatewayStr, licenseFlags, mossServerExtIps);

        CLDBProto.ClusterGroupConf ccConf = CLDBProto.ClusterGroupConf.newBuilder()
                .setClusterName(clusterName)
                .setClusterId(clusterId)
                .setCldbIps(cldbIntIpsStr)
                .setCldbExtIps(cldbExtIpsStr)
                .setApiIps(apiServerStr)
                .setMossServers(mossServerStr)
                .setDbgatewayIps(dbGatewayStr)
                .setCcTicket(ccticket)
                .setServerTicket(sticket)
                .setIsClusterGroupPrimary(true)
                .setLocation(clusterLocation)
                .setRootCaContent(rootCaContent)
                .setOwner(clusterOwner)
                .setInstallType(installtype)
                .setLicenseInfo(licenseFlags)
                .setMossServersExtips(mossServerExtIps)
                .setS3GNSMode(gnsmode)
                .setChainCaContent(chainCaContent)
                .build();

        // A write failure throws, so the scan in loadClusterGroupTable never runs and the load is
        // retried.
        int status = addClusterToDbTable(ccConf, null);

        if (status != 0) {
            LOG.error("initClusterGroupTable: Failed to add self entry. clustername:{} id:{} cldbIntIpsStr:{} cldbExtIpsStr:{} apiips:{}",
                    clusterName, clusterId, cldbIntIpsStr, cldbExtIpsStr, apiServer.toString());
            throw(new Exception("Failed to add self entry in cg table"));
        }
    }
    /**
     * Fills the internal builder with active then inactive CLDB addresses and the external builder
     * with active then inactive external ones, each as space-separated host:port text.
     */
    private void fetchCldbIps(StringBuilder cldbInternalIps, StringBuilder cldbExternalIps) {
        List<Common.IPPort> activeCldbs = new ArrayList< >();
        List<Common.IPPort> inactiveCldbs = new ArrayList< >();
        List<Common.IPPort> externalCldbs = new ArrayList<>();
        List<Common.IPPort> externalInactiveCldbs = new ArrayList<>();

        // getAllCLDBIps fills all four lists in one call.
        cldbServer.getAllCLDBIps(activeCldbs, inactiveCldbs, externalCldbs, externalInactiveCldbs);

        ipPortsToString(activeCldbs, cldbInternalIps);
        ipPortsToString(inactiveCldbs, cldbInternalIps);

        ipPortsToString(externalCldbs, cldbExternalIps);
        ipPortsToString(externalInactiveCldbs, cldbExternalIps);
    }
    /**
     * Expands each IPPort into all of its addresses with that one port and appends them,
     * space-separated, to whatever sb already holds. A null list or builder is logged and leaves
     * sb unchanged.
     */
    private void ipPortsToString(List<Common.IPPort> ipPorts, StringBuilder sb) {
        if (ipPorts == null) {
            LOG.error("ipPortsToString: Ip Ports is null");
            return;
        }
        if (sb == null) {
            LOG.error("ipPortsToString: invalid StringBuilder.");
            return;
        }

        for (Common.IPPort ipport : ipPorts) {
            int port = ipport.getPort();

            List<CLDBRpcCommonUtils.IpAddr> ipAddrList = null;
            // Each IPPort may yield several addresses, and all of them share its port.
            ipAddrList = Util.getIpAddrListFromIp(ipport.getHostsList(), ipport.getHostIpAddrsList());

            for (CLDBRpcCommonUtils.IpAddr ipAddr : ipAddrList) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr(ipAddr, port);
                sb.append(sockAddr.toString());
            }
        }
        LOG.debug("ipPortsToString: returning {}", sb.toString());

        return;
    }

    /**
     * A readable, non-empty cloud type file means AUTO_INSTALL; a missing, unreadable or empty one
     * means MANUAL_INSTALL.
     */
    private CLDBProto.ClusterInstallType getClusterInstallType() {
        String clusterLocationPath = conf.getMapRInstallDir() + "/conf/cloudtype";
        String clusterLocation  = new String();

        try {
            // Files.readString decodes the file as UTF-8 and throws when the file is missing,
            // which lands in the catch and leaves the string empty.
            clusterLocation = Files.readString(Paths.get(clusterLocationPath)).trim();
        } catch (Exception e) {
           LOG.error("getClusterInstallType: failed to read location path: " + clusterLocationPath + ", Marking Manual install " +  e);
        }
        if (clusterLocation.isEmpty()) {
            return CLDBProto.ClusterInstallType.MANUAL_INSTALL;
        }
        return CLDBProto.ClusterInstallType.AUTO_INSTALL;
    }
    /**
     * Reads the same cloud type file and maps three known cloud names, ignoring case, to fixed
     * spellings; anything else, including a missing file, gives OnPrem.
     */
    private String getClusterLocation() {
        String clusterLocationPath = conf.getMapRInstallDir() + "/conf/cloudtype";
        String clusterLocation  = new String();

        try {
            clusterLocation = Files.readString(Paths.get(clusterLocationPath)).trim();
        } catch (Exception e) {
           LOG.error("getClusterLocation: failed to read location path: " + clusterLocationPath + ", considering it as OnPrem " +  e);
        }
        LOG.info("getClusterLocation: cluster location: " + clusterLocation);
        if (clusterLocation.isEmpty()) {
            return "OnPrem";
        } else if (clusterLocation.equalsIgnoreCase("GCP")) {
            return "GCP";
        } else if (clusterLocation.equalsIgnoreCase("AZURE")) {
            return "Azure";
        } else if (clusterLocation.equalsIgnoreCase("AWS")) {
            return "AWS";
        }
        return "OnPrem";
    }
    /**
     * Whole file contents, untrimmed; an empty string on a read failure, which validateCGConf
     * rejects for the local entry.
     */
    private String getRootCaContent() {
        String rootCaFilePath = conf.getMapRInstallDir() + "/conf/ca/root-ca.crt";

        try {
            return Files.readString(Paths.get(rootCaFilePath));
        } catch (IOException e) {
            LOG.error("getRootCaContent: Failed to read: " + rootCaFilePath + " content, err: " + e.toString());
            return new String();
        }
    }
    /**
     * Whole file contents, untrimmed; an empty string on a read failure.
     */
    private String getChainCaContent() {
        String chainCaFilePath = conf.getMapRInstallDir() + "/conf/ca/chain-ca.pem";

        try {
            return Files.readString(Paths.get(chainCaFilePath));
        } catch (IOException e) {
            LOG.error("getChainCaContent: Failed to read: " + chainCaFilePath + " content, err: " + e.toString());
            return new String();
        }
    }
    /**
     * Trimmed owner file contents; an empty string when the file cannot be read.
     */
    private String getClusterOwner() {

        String clusterOwnerPath = conf.getMapRInstallDir() + "/conf/owner";
        String clusterOwner  = new String();

        try {
            clusterOwner = Files.readString(Paths.get(clusterOwnerPath)).trim();
        } catch (Exception e) {
           LOG.error("getClusterOwner: failed to read cluster owner path: " + clusterOwnerPath + ", considering it as Undefined " +  e);
        }
        LOG.info("getClusterOwner: cluster owner: " + clusterOwner);
        return clusterOwner;

    }
    /**
     * Pairs each active CLDB IP with conf.CLDB_RPC_PORT and joins the addresses with single
     * spaces; inactive and external CLDBs are not included.
     */
    private String getCldbInternalIps() {

        List<String> cldbIps = cldbServer.getActiveCldbIps();
        List<String> cldbIpsPort = new ArrayList<>();
        for (int i = 0; i < cldbIps.size(); i++) {
            // append sock addr with port number
            CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr(cldbIps.get(i),
                                Integer.valueOf(conf.CLDB_RPC_PORT));
            LOG.debug("Adding Socket Address: {}", sockAddr.toString());
            cldbIpsPort.add(sockAddr.toString());
        }
        String cldbIpsStr = String.join(" ", cldbIpsPort);
        LOG.debug("getCldbInternalIps: returning {}", cldbIpsStr);
        return cldbIpsStr;
    }
    // OP: "IP1:PORT1 IP2:PORT2", joined by a space
    private String getCldbExternalIps() {

        // Only active external CLDBs are used; an empty string when there are none.
        List<Common.IPPort> activeCldbs = new ArrayList<>();
        List<Common.IPPort> inactiveCldbs = new ArrayList<>();

        List<Common.IPPort> externalCldbs = new ArrayList<>();
        List<Common.IPPort> externalInactiveCldbs = new ArrayList<>();

        // First get all the ipports of cldbs. Then stitch
        // together IP + cldb ports
        cldbServer.getAllCLDBIps(activeCldbs, inactiveCldbs, externalCldbs, externalInactiveCldbs);
        if (externalCldbs.isEmpty()) {
            LOG.debug("getCldbExternalIps: External IPs not found.");
            return "";
        }
        StringBuilder cldbIps = new StringBuilder();
        for (Common.IPPort ipport : externalCldbs) {
            for (CLDBRpcCommonUtils.SocketAddr host : Util.getSocketAddrListFromIPPort(ipport)) {
                if (cldbIps.length() > 0) {
                    cldbIps.append(" ");
                }
                cldbIps.append(host.toString());
            }
        }
        String extIps = cldbIps.toString().trim();
        LOG.debug("getCldbExternalIps: returning {}", extIps);
        return extIps;
    }
   /**
    * Encrypts the S3 server's secret and access keys with a key derived from the server name, so
    * decryptExternalS3Server can derive the same key from the stored name. Returns null on any
    * exception; the other fields pass through unchanged.
    */
   private CLDBProto.ExternalServer encryptExternalS3Server(CLDBProto.ExternalServer extServ) {
        try {
            CLDBProto.ExternalS3Server extS3Serv = extServ.getExtS3();

            String key = EmailUtil.generate32ByteKey(extS3Serv.getName());
            SecretKey secretKey = EmailUtil.getSecretKey(key);
            String encryptedSecreteKey  = EmailUtil.aesEncrypt(extS3Serv.getSecretekey(), secretKey);
            String encryptedAccessKey  = EmailUtil.aesEncrypt(extS3Serv.getAccesskey(), secretKey);

            extS3Serv = extS3Serv.toBuilder().setAccesskey(encryptedAccessKey).setSecretekey(encryptedSecreteKey).build();
            extServ = extServ.toBuilder().setExtS3(extS3Serv).build();
            return extServ;
        } catch (Exception e) {
            LOG.error("encryptExternalServer failed: " + e.getStackTrace());
            return null;
        }
   }
   /**
    * Reverses encryptExternalS3Server with the key derived again from the server name; null on any
    * exception.
    */
   private CLDBProto.ExternalServer decryptExternalS3Server(CLDBProto.ExternalServer extServ) {
        try {
            CLDBProto.ExternalS3Server extS3Serv = extServ.getExtS3();
            String key = EmailUtil.generate32ByteKey(extS3Serv.getName());
            String decryptedSecreteKey  = EmailUtil.aesDecrypt (extS3Serv.getSecretekey(), key);
            String decryptedAccessKey  = EmailUtil.aesDecrypt (extS3Serv.getAccesskey(), key);
            extS3Serv = extS3Serv.toBuilder().setAccesskey(decryptedAccessKey).setSecretekey(decryptedSecreteKey).build();
            extServ = extServ.toBuilder().setExtS3(extS3Serv).build();
            return extServ;
        } catch (Exception e) {
            LOG.error("decryptExternalServer failed: " + e.getStackTrace());
            return null;
        }
   }
    /**
     * Scans every row into rpcCommonUtil. Rows with a null value, an unparsable value or an
     * unknown kind are skipped. S3 rows are decrypted first and skipped if that fails, although
     * they have already been counted. On any exception the scanner is closed and the exception
     * rethrown, so the table is not marked inited.
     */
    private void loadExternalServerTable() throws Exception {
        int numExtServers = 0;
        int numExtNFS = 0;
        int numExtS3 = 0;

        long startTime = System.currentTimeMillis();

        LOG.info("loadExternalServerTable: Loading External Server Table");
        MapRDbResultScanner dbScanner = null;
        try {
            dbScanner = externalServerDb.getScanner(null, null);
            MapRDbKeyValue result = new MapRDbKeyValue(true);
            while ((result = dbScanner.next()) != null) {
                String extServer = new String(result.getKey());
                CLDBProto.ExternalServer extServ=null;
                try {
                    // A row without a value is skipped and the scan goes on.
                    if (result.getValue() == null) {
                        LOG.error("loadExternalServerTable: failed to load: " + extServer);
                        continue;
                    }

                    // Build up the external server (table value) from a protobuf
                    // message
                    extServ = CLDBProto.ExternalServer.parseFrom (result.getValue());
                    LOG.info("loadExternalServerTable: loaded external server: " + extServer);
                } catch(InvalidProtocolBufferException e) {
                    LOG.warn("loadExternalServerTable: Unable to parse cross cluster entry for cluster {}", extServer);
                }

                if (extServ==null) {
                    LOG.error("loadExternalServerTable: failed to parse ExternalServer for ket{}", extServer);
                    continue;
                }

                if (extServ.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS) {
                    numExtNFS++;
                } else if (extServ.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTS3) {
                    numExtS3++;
                } else {
                    LOG.warn(("Skipping Invalid external server type for: " + extServer));
                    continue;
                }
                numExtServers++;
                if (extServ.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTS3) {
                    extServ = decryptExternalS3Server(extServ);
                    if (extServ==null) {
                        LOG.error("loadExternalServerTable: Failed to decrypt external server data for s3 server");
                        continue;
                    }
                }
                rpcCommonUtil.addExternalServer(extServ);
            }
            dbScanner.close();
            dbScanner = null;
            long now = System.currentTimeMillis();
            LOG.info("loadExternalServerTable: Read {} entries from {} table in {}ms", numExtServers, "ExternalServerKvStore", (now - startTime));
            LOG.info(" External NFS:{} External S3:{}",
                    numExtNFS, numExtS3);
        } catch (Exception e) {
            LOG.error ("loadExternalServerTable: Exception: " + e.toString()) ;
            if (dbScanner != null) {
                dbScanner.close();
            }
            throw e;
        }
    }
    /* Reads the MapR-DB table and populate ClusterGroup Table */
    private void loadClusterGroupTable()  throws Exception {
        // The first statement empties rpcCommonUtil's cluster group entries, so a retried load
        // rebuilds them from the table alone.
        int numClusters = 0;

        // Clear old state
        rpcCommonUtil.clearClusterGroupMap();

        // Initialize entry for self, this should never fail
        try {
            // A missing local row means a new cluster: initClusterGroupTable writes one flagged
            // primary before the scan reads it back.
            if (!clusterGroupDb.Exist(conf.getClusterName().getBytes())) {
                LOG.info("loadClusterGroupTable: entry for self not found, creating now");
                initClusterGroupTable();
            }
        } catch (Exception e) {
                LOG.error("loadClusterGroupTable: clusterGroupDb.Exist failed: " + e.toString());
                throw new Exception("clusterGroupDb.Exist failed: " + e.toString());
        }
        LOG.info("loadClusterGroupTable: loading table");
        long startTime = System.currentTimeMillis();
        MapRDbResultScanner dbScanner;
        // The scanner is opened outside the try, so a failure to open it propagates directly to
        // the caller.
        dbScanner = clusterGroupDb.getScanner(null, null);
        MapRDbKeyValue result = new MapRDbKeyValue(true);
        try {
            // Rows are keyed by cluster name; a row with a null or unparsable value is skipped.
            while ((result = dbScanner.next()) != null) {

                String clusterName = new String(result.getKey());
                CLDBProto.ClusterGroupConf cgConf = null;

                    LOG.debug("loadClusterGroupTable: clusterName: " + clusterName + " is loading");
                    try {
                        if (result.getValue() == null) {
                            LOG.error("loadClusterGroupTable: for the cluster: " + clusterName + " received null");
                            continue;
                        }

                        // Build up the clustergroup conf (table value) from a protobuf
                        // message
                        cgConf = CLDBProto.ClusterGroupConf.parseFrom(result.getValue());
                        LOG.info("loadClusterGroupTable: successfully loaded ClusterGroupConf: " + clusterName);
                    } catch(InvalidProtocolBufferException e) {
                        LOG.warn("loadClusterGroupTable: Unable to parse clusterentry for cluster {}", clusterName);
                    }

                    if (cgConf == null) {
                        continue;
                    }

                    // Add the cross cluster ticket; 17 means it is already present
                    if (!conf.getClusterName().equals(clusterName)) {
                        // Other members need their cross-cluster ticket installed. Any other
                        // failing status deletes the row from the table and skips it; if that
                        // delete also fails, the whole load aborts.
                        int status = addCrossClusterTicket(cgConf);
                        if (status != 0 && status != 17) {
                            LOG.error("loadClusterGroupTable: adding cross cluster ticket failed for cluster{} with err: {}, ignoring entry",
                                    clusterName, status);
                            status = removeClusterFromDbTable(clusterName);
                            if (status != 0) {
                                throw new Exception ("Clustergroup Invalid ticket, remove cluster failed");
                            }
                            continue;
                        }
                        LOG.debug("loadClusterGroupTable: successfully added cross cluster ticket for cluster {}", clusterName);
                    }

                    // Add entry to the cluster group table
                    rpcCommonUtil.addClusterGroupConf(cgConf);

                    LOG.info("loadClusterGroupTable: Added clusterName:{}, cldbIps:{}, apisIps:{}, mossServers:{}, cldbextip:{} mossextIps:{}",
                            cgConf.getClusterName(), cgConf.getCldbIps(), cgConf.getApiIps(), cgConf.getMossServers(), cgConf.getCldbExtIps(), cgConf.getMossServersExtips());
                numClusters ++;
            }
            dbScanner.close();

            long now = System.currentTimeMillis();
            LOG.info("loadClusterGroupTable: Read {} entries from {} table in {}ms", numClusters, "ClusterGroupKvStore", (now - startTime));

       } catch (Exception e) {
            LOG.error ("loadClusterGroupTable: Exception: " + e.toString()) ;
            dbScanner.close();
            // The rethrown message is fixed text; the original cause appears only in the error log
            // above.
            throw new Exception ("Failed to generate first key in cg table");
       }
    }
    /**
     * Regenerates each cached entry that fails validation, writes it back and caches it again,
     * then makes sure each entry's root CA is in the truststore. Returns the status of the first
     * failed write, leaving the remaining entries unchecked; otherwise 0.
     */
    private int FixCGTable() {

        for (CLDBProto.ClusterGroupConf cgConf : rpcCommonUtil.getClusterGroupConfs()) {
            String errmsg = validateCGConf(cgConf);

            if (errmsg!=null) {

                LOG.info("Fixing cluster entry :"+cgConf.getClusterName() +" because "+errmsg);

                cgConf = RegenCGConf(cgConf);
                // Add to db table file
                int status = addClusterToDbTable(cgConf, null);
                if (status != 0) {
                    LOG.warn ("Fixing cluster entry failed for cluster:"+cgConf.getClusterName());
                    return status;
                }

                rpcCommonUtil.addClusterGroupConf(cgConf);

            } else {
                LOG.info("Valid CG conf entry for cluster:"+cgConf.getClusterName());
            }

            // Add to mfs truststore file if needed
            if (!presentInTrustStore(cgConf.getClusterName())) {
                // Valid and regenerated entries alike are merged when absent; mergeCgSslTrustStore
                // skips the local cluster itself.
                LOG.info("Adding to truststore cluster:"+cgConf.getClusterName());

                mergeCgSslTrustStore(cgConf);
            }
        } //for
        return 0;
    }
    public CLDBProto.ClusterGroupConf RegenCGConf(CLDBProto.ClusterGroupConf cgConf) {

      // Copy server lists from the given conf
      String apiServerStr = cgConf.hasApiIps()?cgConf.getApiIps():"";
      // Fills every endpoint field validateCGConf tests with its value or an empty string. The
      // local entry takes fresh CA content, location, owner, install type and license flags from
      // local sources; others keep their values or default to OnPrem, MANUAL_INSTALL, admin and 0.
      // Tickets and name are not touched, so an entry missing a ticket still fails validation.
      String mossServerStr = cgConf.hasMossServers()?cgConf.getMossServers():"";
      String mossServerExtipsStr = cgConf.hasMossServersExtips()?cgConf.getMossServersExtips():"";
      String cldbIpsStr = cgConf.hasCldbIps()?cgConf.getCldbIps():"";
      String cldbExtIpsStr = cgConf.hasCldbExtIps()?cgConf.getCldbExtIps():"";
      String dbgatewayIpsStr = cgConf.hasDbgatewayIps()?cgConf.getDbgatewayIps():"";

      boolean self = conf.getClusterName().equals(cgConf.getClusterName());

      String chain_ca_content, root_ca_Content;
      String cluster_location;
      String cluster_owner;
      CLDBProto.ClusterInstallType install_type;
      long  licenseFlags = 0L;

      // Regen self specific info
      if (self) {
          chain_ca_content = getChainCaContent();
          root_ca_Content = getRootCaContent();
          cluster_location = getClusterLocation();
          cluster_owner = getClusterOwner();
          install_type = getClusterInstallType();
          licenseFlags = getLicenseInfoDetails();
      } else {
          chain_ca_content = (cgConf.hasChainCaContent())?(cgConf.getChainCaContent()):"";
          root_ca_Content = (cgConf.hasRootCaContent())?(cgConf.getRootCaContent()):"";
          cluster_location =  (cgConf.hasLocation())?(cgConf.getLocation()):"OnPrem";
          install_type =  (cgConf.hasInstallType())?(cgConf.getInstallType()):CLDBProto.ClusterInstallType.MANUAL_INSTALL;
          cluster_owner =  (cgConf.hasOwner())?(cgConf.getOwner()):"admin";
          licenseFlags  = (cgConf.hasLicenseInfo()?(cgConf.getLicenseInfo()):0);
      }

      // Regenerate cg conf
      CLDBProto.ClusterGroupConf.Builder cgConfbuilder = cgConf.toBuilder();
      cgConfbuilder.setApiIps(apiServerStr);
      cgConfbuilder.setCldbIps(cldbIpsStr);
      cgConfbuilder.setCldbExtIps(cldbExtIpsStr);
      cgConfbuilder.setMossServers(mossServerStr);
      cgConfbuilder.setMossServersExtips(mossServerExtipsStr);
      cgConfbuilder.setDbgatewayIps(dbgatewayIpsStr);
      cgConfbuilder.setLicenseInfo(licenseFlags);
      cgConfbuilder.setChainCaContent(chain_ca_content);
      cgConfbuilder.setRootCaContent(root_ca_Content);

      // A primary without a mode gets FORWARD, a primary with a mode keeps it, and a non-primary
      // loses its mode.
      if (cgConf.getIsClusterGroupPrimary() && (!cgConf.hasS3GNSMode())) {
        cgConfbuilder.setS3GNSMode(CLDBProto.S3GNSHttpsMode.FORWARD);
      } else if (cgConf.getIsClusterGroupPrimary() == false) {
        cgConfbuilder.clearS3GNSMode();
      }

      cgConfbuilder.setLocation(cluster_location);
      cgConfbuilder.setOwner(cluster_owner);
      cgConfbuilder.setInstallType(install_type);
      cgConf = cgConfbuilder.build();
      return cgConf;
   }
    /**
     * Adds the cross cluster ticket carried in the given cluster group conf.
     */
    private int addCrossClusterTicket(CLDBProto.ClusterGroupConf cgConf) {

        // validate cross cluster ticket presence
        if (cgConf == null || !cgConf.hasCcTicket()) {
            LOG.error("addCrossClusterTicket: failing request, "
                + "could not find cross cluster ticket");
            return 2;
        }
        // A null entry or one without a ticket returned 2 above. A decode error returns its own
        // code, or 22 when decoding produced no bytes; a parse error returns 22. Otherwise the
        // ticket is registered under the cluster's name for the cluster key type, and that call's
        // status is returned.
        MutableInt err = new MutableInt();
        byte[] ticketBytes = com.galvitor.security.Security.DecodeDataFromKeyFile(
            cgConf.getCcTicket().getBytes(), err);
        if (err.GetValue() != 0 || ticketBytes == null
            || ticketBytes.length == 0) {
            LOG.error("addCrossClusterTicket: "
                + "Failed to get byte[] from serialized ticket");
            return err.GetValue() != 0 ? err.GetValue() : 22;
        }

        Security.TicketAndKey tk = null;
        try {
            tk = Security.TicketAndKey.parseFrom(ticketBytes);
        } catch (InvalidProtocolBufferException e) {
            String error = "failed to parse TicketAndKey";
            LOG.error("addCrossClusterTicket: " + error, e);
            return 22;
        }
        return com.galvitor.security.Security.SetTicketAndKey(
            Security.ServerKeyType.ClusterKey, cgConf.getClusterName(), tk);
    }
    /**
     * Sends the local entry to the primary's ClusterGroupAddProc. Returns 0 when the primary is
     * this cluster, 22 when the local entry is missing or is itself flagged primary, 10009 when
     * the primary cannot be reached or the send throws, and otherwise the primary's status.
     */
    private int addSelfToPrimary(CLDBProto.ClusterGroupConf primaryCcConf) {

        String curClusterName = conf.getClusterName();
        String primaryClusterName = primaryCcConf.getClusterName();
        new Properties();

        LOG.debug("addSelfToPrimary: curClusterName:{}, primaryClusterName:{}",
                curClusterName, primaryCcConf.getClusterName());
        if (curClusterName.equals(primaryClusterName))  {
            // add self as primary so nothing to do
            LOG.error("addSelfToPrimary: adding self as primary, nothing to do.");
            return 0;
        }
        CLDBProto.ClusterGroupConf selfConf = rpcCommonUtil.getClusterGroupConf(curClusterName);
        if (selfConf == null) {
            LOG.error("addSelfToPrimary: No entry found for self, we shouldn't be here");
            return 22;
        }

        if (selfConf.getIsClusterGroupPrimary()) {
            LOG.error("addSelfToPrimary: We are already marked as Primary");
            return 22;
        }

        //construct request
        CLDBProto.ClusterGroupAddRequest addReq =   CLDBProto.ClusterGroupAddRequest.newBuilder()
            .setCreds(buildRootCredentials())
            .setCcConf(selfConf)
            .build();
        try {

            // Sent to the primary by cluster name with the cluster key type.
            byte[] data = null;

            //send request
            data = rpcCommonUtil.sendCGRequest(primaryClusterName,
                            Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.ClusterGroupAddProc.getNumber(),
                            addReq, CLDBProto.ClusterGroupAddResponse.class,
                            Security.ServerKeyType.ClusterKey,
                            50);

            if (data == null) {
                // the primary could not be reached
                String msg = "ClusterGroupAddProc failed with cluster group primary."
                    + "Couldn't connect to the CLDB service for cluster " + primaryClusterName;
                LOG.error(msg);
                return 10009;
            }

            //parse response to get adding status
            CLDBProto.ClusterGroupAddResponse resp =  CLDBProto.ClusterGroupAddResponse.parseFrom(data);
            if (resp.getStatus() != 0)  {
                LOG.error("addSelfToPrimary: ClusterGroupAddProc failed: status:{}, err:{}",
                        resp.getStatus(), resp.getErrMsg());
            }
            return resp.getStatus();
        } catch (Exception e) {
            LOG.error("addSelfToPrimary: ClusterGroupAddProc failed.Exception while sending RPC to cluster {}",
                    primaryClusterName, e);
            return 10009;
        }
    }
    /**
     * Root user with uid 0 and gid 0; used for the RPCs this class starts on its own rather than
     * on behalf of a caller.
     */
    private com.galvitor.fs.proto.Security.CredentialsMsg buildRootCredentials() {
        com.galvitor.fs.proto.Security.CredentialsMsg.Builder credsBuilder =
                com.galvitor.fs.proto.Security.CredentialsMsg.newBuilder()
                    .setUserName("root")
                    .setUid(0)
                    .addGids(0);
        return credsBuilder.build();
    }

    public void resetClusterGroupTable(String clusterName) {
    	if (!isInited())  {
			LOG.info("resetClusterGroupTable: cluster group table is not inited");
			return;
		}

		// The request names this cluster as the sending primary. Failures and nonzero statuses are
		// only logged, and nothing is returned to the caller.
		CLDBProto.ClusterGroupResetTableRequest req = CLDBProto.ClusterGroupResetTableRequest.newBuilder().setPrimaryCluster(conf.getClusterName()).
										setCreds(buildRootCredentials()).build();
		LOG.info("resetClusterGroupTable, sending from" + conf.getClusterName() + " sending to" + clusterName);
		CLDBProto.ClusterGroupResetTableResponse resp = null;
		try {
			byte[] data = null;
				data = rpcCommonUtil.sendCGRequest(clusterName,
					Common.MapRProgramId.CldbProgramId.getNumber(),
					CLDBProto.CLDBProg.ClusterGroupResetTableProc.getNumber(),
					req,
					CLDBProto.ClusterGroupResetTableResponse.class,
					Security.ServerKeyType.ClusterKey, 50);
			if (data == null) {
				String msg = "reset cluster group from primary failed. Couldn't connect to the CLDB service for cluster " + clusterName;
				LOG.error("refreshClusterGroupTable: " + msg);
				return;
			}
			resp = CLDBProto.ClusterGroupResetTableResponse.parseFrom(data);
			if (resp.getStatus() != 0) {
				LOG.error("resetClusterGroupTable: failed: status:{}, err:{}", resp.getStatus(), resp.getErrMsg());
			}
		} catch (Exception e) {
			LOG.error("resetClusterGroupTable: Exception while sending RPC to cluster {}:{}", clusterName, e.getLocalizedMessage());
		}

		return;
	}
	/**
	 * Sends the sync request to the named primary with the cluster key type. Returns null for a
	 * null request, an unreachable primary or any exception. A reply with a nonzero status is
	 * returned as it is, so callers check getStatus().
	 */
	private synchronized CLDBProto.ClusterGroupSyncResponse pullClusterGroupTable(CLDBProto.ClusterGroupConf primaryConf, CLDBProto.ClusterGroupSyncRequest req) {
		if (req == null) {
			LOG.info("pullClusterGroupTable: called with null request");
			return null;
		}

		LOG.debug("pullClusterGroupTable: req: {}", req.toString().replaceAll("[\n]{1,}", " "));
		String primaryClusterName = primaryConf.getClusterName();
		CLDBProto.ClusterGroupSyncResponse resp = null;
		try {
			byte[] data = null;
			data = rpcCommonUtil.sendCGRequest(primaryClusterName,
					Common.MapRProgramId.CldbProgramId.getNumber(),
					CLDBProto.CLDBProg.ClusterGroupSyncProc.getNumber(),
					req,
					CLDBProto.ClusterGroupSyncResponse.class,
					Security.ServerKeyType.ClusterKey, 50);
			if (data == null) {
				String msg = "Pull cluster group from primary failed. Couldn't connect to the CLDB service for cluster " + primaryClusterName;
				LOG.error("pullClusterGroupTable: " + msg);
				return null;
			}
			resp = CLDBProto.ClusterGroupSyncResponse.parseFrom(data);
			if (resp.getStatus() != 0) {
				LOG.error("pullClusterGroupTable: failed: status:{}, err:{}", resp.getStatus(), resp.getErrMsg());
			}
		} catch (Exception e) {
			LOG.error("pullClusterGroupTable: Exception while sending RPC to cluster {}:{}", primaryClusterName, e.getLocalizedMessage());
			return null;
		}

		LOG.debug("PullPrimary: resp:{}", resp.toString().replaceAll("[\n]{1,}", " "));
		return resp;
	}
	/**
	 * Secondary only: fetches the primary's SSO settings and applies them locally through
	 * SsoConfiguration. Status 11 from the primary is returned without logging, other failures
	 * give 22, and a failure to apply locally returns that status. The primary returns 0 at once.
	 */
	private synchronized int pullSSOConf(Security.CredentialsMsg creds) {
		CLDBProto.ClusterGroupConf selfCgConf = rpcCommonUtil.getClusterGroupConf(conf.getClusterName());
		if (selfCgConf.getIsClusterGroupPrimary()) {
			return 0;
		}
		if(creds == null){
			creds = buildRootCredentials();
		}

		CLDBProto.SsoGetConfigRequest req = CLDBProto.SsoGetConfigRequest.newBuilder().
				                              setCreds(creds).build();
		CLDBProto.ClusterGroupConf primaryConf = getClusterGroupPrimary();
		String primaryClusterName = primaryConf.getClusterName();
		CLDBProto.SsoGetConfigResponse resp = null;
		try {
			byte[] data = null;
			data = rpcCommonUtil.sendRequest(primaryClusterName,
					Common.MapRProgramId.CldbProgramId.getNumber(),
					CLDBProto.CLDBProg.SsoGetConfigProc.getNumber(),
					req,
					CLDBProto.SsoGetConfigResponse.class,
					Security.ServerKeyType.ClusterKey, 50);
			if (data == null) {
				String msg = "refresh cluster group from primary failed. Couldn't connect to the CLDB service for cluster " + primaryClusterName;
				LOG.error("pullSSOConf: " + msg);
				return 22;
			}
			resp = CLDBProto.SsoGetConfigResponse.parseFrom(data);
			if(resp.getStatus() == 11) {
			    return 11;
			}
			if (resp.getStatus() != 0) {
				LOG.error("pullSSOConf: failed: status:{}, err:{}", resp.getStatus(), resp.getErrMsg());
				return 22;
			}
		} catch (Exception e) {
			LOG.error("pullSSOConf: Exception while sending RPC to cluster {}:{}", primaryClusterName, e.getLocalizedMessage());
			return 22;
		}

		LOG.debug("pullSSOConf: resp:{}", resp.toString().replaceAll("[\n]{1,}", " "));
		resp.getSsoParams();
        // The primary's SSO parameters are applied locally, and a nonzero apply status is
        // returned.
        CLDBProto.SsoSetConfigResponse ssoSetResp = SsoConfiguration.getInstance().addSsoConfEntry(resp.getSsoParams());
		if(ssoSetResp.getStatus() != 0) {
			LOG.error("pullSSOConf: failed: status:{}, err:{}", ssoSetResp.getStatus(), resp.getErrMsg());
			return ssoSetResp.getStatus();
		}

		return 0;
	}
	/**
	 * Merges a pulled member list into the local table on a secondary; the primary returns 0 at
	 * once. Entries are keyed by name:id, so a cluster recreated under the same name with a new id
	 * counts as one removal and one addition. The whole pull is rejected with 22, before any
	 * change, if any single entry fails validation. Notifications go out once at the end, and the
	 * local entry is pushed to the primary when the primary's copy differs or addSelfEntry is
	 * true.
	 */
	private synchronized int updateTable(List<CLDBProto.ClusterGroupConf> inConfs, boolean addSelfEntry) {
		int status = 0;
		CLDBProto.ClusterGroupConf selfCgConf = rpcCommonUtil.getClusterGroupConf(conf.getClusterName());
		CLDBProto.ClusterGroupConf cgPrimaryConf = null;
		CLDBProto.ClusterGroupConf curClusterConf = null;
		boolean isApiServerUpdated = false;
		boolean sendMossHB = false;
		boolean sendNFSHB = false;

		if (selfCgConf.getIsClusterGroupPrimary()) {
			LOG.debug("updateTable: ClusterGroup primary, nothing to do");
			return 0;
		}

		//Now cross check what we got inConf to getClusterGroupPrimary
		cgPrimaryConf = getClusterGroupPrimary();
		// Key for this cluster; it is taken out of the removal set so a pull never deletes the
		// local entry.
		String selfTuple = selfCgConf.getClusterName()+ ":" + selfCgConf.getClusterId();
		// 1. Make a map of the existing entries keyed by clusterName:clusterId.
		Map<String, CLDBProto.ClusterGroupConf> existingMap = new HashMap<>();
		for (CLDBProto.ClusterGroupConf cgConf : getClusterGroupConfs()) {
			LOG.debug("updateTable: existingMap: clustername: " + cgConf.getClusterName() + " : " + cgConf.toString());
			existingMap.put(cgConf.getClusterName()+ ":" + cgConf.getClusterId(), cgConf);
		}

		// 2. Make a map of the pulled entries keyed by clusterName:clusterId.
		// Don't update in the master config yet. Just parse and validate first
		Map<String, CLDBProto.ClusterGroupConf> primaryMap = new HashMap<>();
		for (CLDBProto.ClusterGroupConf cgConf : inConfs) {
			String errmsg = null;

			LOG.debug("updateTable: primaryMap: clustername: " + cgConf.getClusterName() + " : " + cgConf.toString());
			// All entries are validated before anything is written, so a bad entry leaves the
			// table exactly as it was.
			errmsg = validateCGConf(cgConf);
			if (errmsg != null) {
				LOG.error("Rejecting master pull because of invalid inConf:" + cgConf.toString());
				LOG.error("Primary cluster:" + cgPrimaryConf.getClusterName() + " error:" + errmsg);
				return 22;
			}

			primaryMap.put(cgConf.getClusterName()+ ":" + cgConf.getClusterId(), cgConf);
		}

		// 3. Sort out stuf from lists after comparision
		Map<String, CLDBProto.ClusterGroupConf> updateMap = new HashMap<>();
		// sortPulledClusters puts keys present in both maps, with the primary's value, and keys
		// only the primary has into updateMap, and keys known only locally into removeMap.
		Map<String, CLDBProto.ClusterGroupConf> removeMap = new HashMap<>();

		// 4. updateTable table with the updatemap and add/sync self entry
		sortPulledClusters(existingMap, primaryMap, updateMap, removeMap);
		// Skip deleting self entry in the removemap
		removeMap.remove(selfTuple);

		// Any removal sets all three notifications: alarm, S3 and NFS.
		if(removeMap.size() > 0) {
			isApiServerUpdated = true;
			sendMossHB = true;
			sendNFSHB = true;
			LOG.info("removeCluster: API Server endpoints updated. Cluster(s) removed.");
		}

		// Each removed member loses its truststore entry, table row, cache entry and gateway
		// setting. A failed row delete skips the rest for that member, so it stays cached.
		for (CLDBProto.ClusterGroupConf cgConfig : removeMap.values()) {
			String clustername = cgConfig.getClusterName();

			LOG.debug("Removing from CG group, cluster:" + clustername);
			//remove the SSL trust store entries of that cluster
			removeCgSslTrustStore(clustername);

			status = removeClusterFromDbTable(clustername);
			if (status != 0) {
				LOG.error("removeCluster: Failed to remove cluster {} from db table.", clustername);
				continue;
			}
			rpcCommonUtil.removeClusterGroupConf(clustername);
			// Update DBGateway CLDB cache
			updateDBgatewayCLDBCache(clustername, null);
		}

		int i = 0;
		// Example: cached c2:id1 and pulled c2:id9. The removal loop deletes row c2 and its cache
		// entry, so here no cached c2 exists and c2:id9 is handled as a new member, with its
		// ticket installed.
		for (CLDBProto.ClusterGroupConf cgConf : updateMap.values()) {
			String clustername = cgConf.getClusterName();
			boolean needDBUpdate = false;

			// The pulled copy of this cluster is only kept for the comparison below and is not
			// written in this loop.
			if (clustername.equals(conf.getClusterName())) {
				curClusterConf = cgConf;
				continue;
			}

			// matchCGConf ignores the S3 GNS mode, so this separate check is what stores a mode
			// change on the primary entry and flags the S3 servers. A flagged entry whose name
			// differs from the cached primary is logged as fatal but still processed.
			if(cgConf.getIsClusterGroupPrimary()) {
				if(!cgConf.getClusterName().equals(cgPrimaryConf.getClusterName())) {
					LOG.fatal("updateTable: Multiple cluster group primary detected. prev:{}, cur:{} cluster {}.",
						cgPrimaryConf.getClusterName(), cgConf.getClusterName(), conf.getClusterName());
				}
				if(cgConf.hasS3GNSMode() && (!cgPrimaryConf.hasS3GNSMode() || cgConf.getS3GNSMode() != cgPrimaryConf.getS3GNSMode())) {
					LOG.info("Updating S3GNS https mode to:" + cgConf.getS3GNSMode().name());
					sendMossHB = true;
					needDBUpdate = true;
				}
			}

			// A cached entry with the same id is rewritten only when matchCGConf sees a change;
			// each changed field picks its own notification. A cached entry with a different id is
			// left alone unless the mode check above marked it.
			CLDBProto.ClusterGroupConf existingConf = rpcCommonUtil.getClusterGroupConf(clustername);
			if (existingConf != null && existingConf.getClusterId().equals(cgConf.getClusterId())) {
				// Same cluster already known: replace the entry only if its fields changed.
				if(!matchCGConf(cgConf, existingConf)) {
					// Run interesting events to kick off updates.
					if (!cgConf.getApiIps().equals(existingConf.getApiIps()))  {
						isApiServerUpdated = true;
						LOG.info("updateTable: API Server endpoints updated for cluster: {}", clustername);
					}
					if (!cgConf.getMossServers().equals(existingConf.getMossServers()))  {
						sendMossHB = true;
						LOG.info("updateTable: S3 Server endpoints updated for cluster: {}", clustername);
					}
					if (!cgConf.getMossServersExtips().equals(existingConf.getMossServersExtips())) {
						sendMossHB = true;
						LOG.info("updateTable: S3 Server External IP endpoints updated for cluster: {}", clustername);
					}
					// CLDB address changes flag only the NFS servers.
					if (!cgConf.getCldbIps().equals(existingConf.getCldbIps()) ||
					    !cgConf.getCldbExtIps().equals(existingConf.getCldbExtIps()))  {
						sendNFSHB = true;
					}
					// A gateway change updates the gateway cache at once, before the entry is
					// stored.
					if (!cgConf.getDbgatewayIps().equals(existingConf.getDbgatewayIps())) {
						updateDBgatewayCLDBCache(clustername, cgConf.getDbgatewayIps());
					}
					needDBUpdate = true;
					LOG.info("Replacing existing entry:" + existingConf.toString().replaceAll("[\n]{1,}", " ") + " with:" + cgConf.toString().replaceAll("[\n]{1,}", " "));
				} else {
					LOG.debug("No change in cg entry:" + cgConf.toString().replaceAll("[\n]{1,}", " "));
				}
			} else if (existingConf == null){
				// A new member sets all notifications and needs its ticket. A ticket failure skips
				// the member entirely, so it is neither stored nor cached and is handled as new
				// again on the next pull.
				LOG.info("Pulling new entry: " + cgConf.toString().replaceAll("[\n]{1,}", " "));
				//API Server, S3 Server and NFS need to be notified
				isApiServerUpdated = true;
				sendMossHB = true;
				sendNFSHB = true;
				needDBUpdate = true;
				//add cross cluster ticket for the new cluster
				status = addCrossClusterTicket(cgConf);
				if (status != 0) {
					LOG.error("updateTable: Invalid key, failed to add cluster {} to db table ", clustername);
					continue;
				}
				// Update DBGateway CLDB cache
				updateDBgatewayCLDBCache(clustername, cgConf.getDbgatewayIps());
				// A new member's root CA goes into the truststore before its entry is stored.
				mergeCgSslTrustStore(cgConf);
			}
			// Table first, then cache; a failed write leaves the cache unchanged.
			if (needDBUpdate) {
				status = addClusterToDbTable(cgConf, null);
				if (status != 0) {
					LOG.error("updateTable: Failed to add cluster {} to db table.", clustername);
					continue;
				}
				// Now add/update table
				rpcCommonUtil.addClusterGroupConf(cgConf);
				LOG.info("updateTable: refreshed cluster group entry for cluster: {}", clustername);
			}
		}


		// Notifications are sent once per pull, after all entries are applied.
		if (isApiServerUpdated) {
			raiseEndPointsUpdatedAlarm("API Server endpoints changed. Updated from Cluster Group primary.");
		}
		if (sendMossHB) {
			s3HBRespSendCGTable();
		}
		if (sendNFSHB) {
			markNfsForCgUpdate();
		}

		// No local entry in the pulled list means the primary no longer lists this cluster; unless
		// the cluster is joining, nothing is sent back.
		if ((curClusterConf == null) && (addSelfEntry == false))  {
		    LOG.warn("Stale cluster group: Self entry not present with primary:" + cgPrimaryConf.getClusterName());
		    LOG.warn("This can happen when remove cluster is executed on primary but didn't reach us");
			return status;
		}

		// Cached local entry, compared with the primary's copy.
		CLDBProto.ClusterGroupConf selfConf = rpcCommonUtil.getClusterGroupConf(conf.getClusterName());
		// With addSelfEntry true, the || short-circuits, so matchCGConf is never reached with a
		// null curClusterConf. Otherwise the local entry is resent when the primary's copy differs
		// in any compared field. A failure is logged, and the next pull sees the same difference
		// and tries again.
		if ((addSelfEntry == true) ||
		    (matchCGConf(curClusterConf, selfConf) == false)) {
			status = addSelfToPrimary(cgPrimaryConf);
			if (status != 0) {
				String msg = " failed to add/update exiting self to cluster group primary " + cgPrimaryConf.getClusterName();
				LOG.error("updateTable: Failed with err: {}, {}, will try again", status, msg);
			}
		}

		return status;
	}
	/**
	 * Same merge for external servers on a secondary, keyed by server name. Removals run before
	 * additions, and each step aborts with its status on failure. Anything that is not an NFS
	 * server is keyed by its S3 name. NFS and S3 servers are both flagged when anything changed.
	 */
	private synchronized int updateExternalServerTable(List<CLDBProto.ExternalServer> extServers) {
		int status = 0;
		CLDBProto.ClusterGroupConf selfCgConf = rpcCommonUtil.getClusterGroupConf(conf.getClusterName());
		if (selfCgConf.getIsClusterGroupPrimary()) {
			return 0;
		}
		Map<String, CLDBProto.ExternalServer> existingMap = new HashMap<>();
		for (CLDBProto.ExternalServer extServer : rpcCommonUtil.getExternalServers()) {
			if (extServer.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS) {
				existingMap.put(extServer.getExtNfs().getName(), extServer);
			} else {
				existingMap.put(extServer.getExtS3().getName(), extServer);
			}
		}
		// 2. Make a map of the primary's external servers keyed by server name.
		Map<String, CLDBProto.ExternalServer> primaryMap = new HashMap<>();
		for (CLDBProto.ExternalServer extServer : extServers) {
			if (extServer.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS) {
				primaryMap.put(extServer.getExtNfs().getName(), extServer);
			} else {
				primaryMap.put(extServer.getExtS3().getName(), extServer);
			}
		}
		// 3. Sort out stuf from lists after comparision
		Map<String, CLDBProto.ExternalServer> updateMap = new HashMap<>();
		Map<String, CLDBProto.ExternalServer> removeMap = new HashMap<>();
		// 4. Table updation and send out HeartBeat to dependent service
		sortPulledExternalServers(existingMap, primaryMap, updateMap, removeMap);

		// Removals go first, so a server dropped by the primary is gone before new entries are
		// stored.
		status = removeExternalServers(new ArrayList<>(removeMap.keySet()));
		if (status != 0) {
			LOG.error("updateExternalServerTable: Failed to remove externalservers");
			return status;
		}
		// Pulled entries arrive in plaintext and are encrypted by addExternalServers before
		// storage.
		status = addExternalServers(new ArrayList<>(updateMap.values()));
		if (status != 0) {
			LOG.error("updateExternalServerTable: Failed to adde xternalservers");
			return status;
		}

		if (removeMap.size() > 0 || updateMap.size() > 0) {
			markNfsForCgUpdate();
			s3HBRespSendCGTable();
		}

		return status;
	}
	/**
	 * Moves keys found in both maps into updateMap with the primary's value and keys found only in
	 * existingMap into removeMap, then adds what is left of primaryMap; matched keys are removed
	 * from primaryMap along the way. Example: existing {a, b} and primary {b, c} give update {b,
	 * c} and remove {a}.
	 */
	private void sortPulledClusters(
			Map<String, CLDBProto.ClusterGroupConf> existingMap,
			Map<String, CLDBProto.ClusterGroupConf> primaryMap,
			Map<String, CLDBProto.ClusterGroupConf> updateMap,
			Map<String, CLDBProto.ClusterGroupConf> removeMap) {
		LOG.debug("sortPulledList: existingMap: {}", existingMap.keySet().toString());
		LOG.debug("sortPulledList: primaryMap: {}", primaryMap.keySet().toString());
		for (Map.Entry<String, CLDBProto.ClusterGroupConf> entry : existingMap.entrySet())  {
			String key = entry.getKey();
			if (primaryMap.containsKey(key)) {
				CLDBProto.ClusterGroupConf value = primaryMap.get(key);
				updateMap.put(key, value);
				primaryMap.remove(key);
			} else {
				CLDBProto.ClusterGroupConf value = entry.getValue();
				removeMap.put(key, value);
			}
		}
		//Now append the pendning entried in primary map to candidate list
		if (primaryMap.size() > 0) {
			LOG.info("New entries in the primary map: {}", primaryMap.keySet().toString());
			updateMap.putAll(primaryMap);
		}
		LOG.debug("sortPulledList: updateMap: {}", updateMap.keySet().toString());
		LOG.debug("sortPulledList: removeMap: {}", removeMap.keySet().toString());
	}
	/**
	 * Like sortPulledClusters, except that a key found in both maps enters updateMap only when
	 * matchExternalServers reports a difference. Example: existing {n1, s1} and primary {n1
	 * unchanged, s2} give update {s2} and remove {s1}.
	 */
	private void sortPulledExternalServers(
			Map<String, CLDBProto.ExternalServer> existingMap,
			Map<String, CLDBProto.ExternalServer> primaryMap,
			Map<String, CLDBProto.ExternalServer> updateMap,
			Map<String, CLDBProto.ExternalServer> removeMap) {
		LOG.debug("sortPulledExternalServers: external server existingMap: {}", existingMap.keySet().toString());
		LOG.debug("sortPulledExternalServers: external server primaryMap: {}", primaryMap.keySet().toString());
		for (Map.Entry<String, CLDBProto.ExternalServer> entry : existingMap.entrySet())  {
			String key = entry.getKey();
			CLDBProto.ExternalServer value;
			CLDBProto.ExternalServer currValue = entry.getValue();
			if (primaryMap.containsKey(key)) {
				value = primaryMap.get(key);
				currValue = existingMap.get(key);
				if (!matchExternalServers(value, currValue)) {
					updateMap.put(key, value);
				}
				primaryMap.remove(key);
			} else {
				value = entry.getValue();
				removeMap.put(key, value);
			}
		}
		//Now append the pendning entried in primary map to candidate list
		if (primaryMap.size() > 0) {
			updateMap.putAll(primaryMap);
		}
		LOG.debug("sortPulledExternalServers: external server updateMap: {}", updateMap.keySet().toString());
		LOG.debug("sortPulledExternalServers: external server removeMap: {}", removeMap.keySet().toString());
	}
	/**
	 * Both entries must be of the same kind. NFS servers are compared by IP string only; S3
	 * servers by IP string, access key and secret key. Other fields, such as NFS exports, do not
	 * count as a change.
	 */
	public boolean matchExternalServers(CLDBProto.ExternalServer s1,
			                            CLDBProto.ExternalServer s2) {
		if (s1.getExternalServerOneOfCase() != s2.getExternalServerOneOfCase()) {
			return false;
		}

		if (s1.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS) {
			CLDBProto.ExternalNfsServer nfs1 = s1.getExtNfs();
			CLDBProto.ExternalNfsServer nfs2 = s2.getExtNfs();
			if (!nfs1.getIps().equals(nfs2.getIps())) {
				return false;
			}
		} else {
			CLDBProto.ExternalS3Server s31 = s1.getExtS3();
			CLDBProto.ExternalS3Server s32 = s2.getExtS3();
			if (!s31.getIps().equals(s32.getIps())) {
				return false;
			}
			if (!s31.getAccesskey().equals(s32.getAccesskey()) ||
					!s31.getSecretekey().equals(s32.getSecretekey())) {
				return false;
			}
		}

		return true;
	}
	/**
	 * True when the eight compared fields match: CLDB internal and external IPs, API IPs, S3
	 * internal and external lists, gateway IPs, upgrade state and license flags. Name, id,
	 * tickets, primary flag, S3 GNS mode, CA content, location and owner are not compared, so a
	 * change that touches only those fields is not seen by this check.
	 */
	public boolean matchCGConf(CLDBProto.ClusterGroupConf c1,
			                   CLDBProto.ClusterGroupConf c2) {
		boolean result = false;

		if (c1.getCldbIps().equals(c2.getCldbIps()) &&
				c1.getApiIps().equals(c2.getApiIps()) &&
				c1.getCldbExtIps().equals(c2.getCldbExtIps()) &&
				c1.getMossServers().equals(c2.getMossServers()) &&
				c1.getDbgatewayIps().equals(c2.getDbgatewayIps()) &&
				c1.getUpgradeState() == c2.getUpgradeState() &&
				c1.getMossServersExtips().equals(c2.getMossServersExtips()) &&
				c1.getLicenseInfo() == c2.getLicenseInfo()) {
			result = true;
		}
		return result;
	}
	/**
	 * Asks the local S3 server program for the record of account 0, with root credentials. Returns
	 * null when the server is unreachable, on a nonzero status or on any exception; these are
	 * logged only at debug level.
	 */
	private iam.IAMAccountRecord fetchS3IAMAccountRecord() {
		CLDBS3ServerProto.S3AccountRecordReq req = CLDBS3ServerProto.S3AccountRecordReq.newBuilder().
				setAccountId(0).
				setCreds(buildRootCredentials()).
				build();

		try {
			String locClstrName = conf.getClusterName();
			byte[] data = null;
			data = rpcCommonUtil.sendRequest(locClstrName,
					Common.MapRProgramId.CldbS3ServerProgramId.getNumber(),
					CLDBS3ServerProto.S3ServerProg.S3AccountRecordProc.getNumber(),
					req,
					CLDBS3ServerProto.S3AccountRecordResp.class);
			if (data == null) {
				LOG.debug("fetchS3IAMAccountRecord: failed to fetch iAmRecord.");
				return null;
			}

			CLDBS3ServerProto.S3AccountRecordResp resp = CLDBS3ServerProto.S3AccountRecordResp.parseFrom(data);
			if (resp.getStatus() != 0) {
				return null;
			}

			LOG.debug("fetchS3IAMAccountRecord: returning iAmRecord: {}",

					resp.getAccountRecord().toString().replaceAll("[\n]{1,}", " "));
			return resp.getAccountRecord();
		} catch (Exception e) {
			LOG.debug("fetchS3IAMAccountRecord: exception sending RPC:", e);
		}
		return null;
	}

    /**
     * Secondary side of the S3 account sync. Nothing happens without a local record or when all
     * three versions match the primary's. Otherwise the primary's user, group and policy versions
     * are sent to the local S3 server for account 0. iamRecord itself is not changed here;
     * periodicPull fetches it again on the next cycle.
     */
    private void updateS3IAMAccountRecord(CLDBProto.S3SyncInfo s3Info) {

        if (iamRecord == null)
            return;

        if ((iamRecord.getUserVersion()  == s3Info.getUserVersion() ) &&
                (iamRecord.getGroupVersion()  == s3Info.getGroupVersion() ) &&
                (iamRecord.getPolicyVersion()  == s3Info.getPolicyVersion() ) ) {
            LOG.debug("No change in the user account versions");
            return;
        }

        LOG.info("Change in account record versions detected");

        CLDBS3ServerProto.S3AccountVersionSetReq req = CLDBS3ServerProto.S3AccountVersionSetReq.newBuilder()
                .setCreds(this.buildRootCredentials())
                .setUserVersion(s3Info.getUserVersion())
                .setGroupVersion(s3Info.getGroupVersion())
                .setPolicyVersion(s3Info.getPolicyVersion())
                .setAccountId(0)
                .build();

        try {
            byte[] data = null;
            String locClstrName = conf.getClusterName();

            data = rpcCommonUtil.sendRequest(locClstrName,
                    Common.MapRProgramId.CldbS3ServerProgramId.getNumber(),
                    CLDBS3ServerProto.S3ServerProg.S3AccountVersionSetProc.getNumber(), req,
                    CLDBS3ServerProto.S3AccountVersionSetResp.class);

            if(data == null) {
                LOG.error("updateS3IAMAccountRecord: failed to update iAmRecord.");
                return;
            }

            CLDBS3ServerProto.S3AccountVersionSetResp resp = CLDBS3ServerProto.S3AccountVersionSetResp.parseFrom(data);
            if (resp.getStatus() == 0) {
                LOG.debug("updateS3IAMAccountRecord: success updating iAmRecord: {}:{}:{}",
                        s3Info.getUserVersion(), s3Info.getGroupVersion(),
                        s3Info.getPolicyVersion());
                return;
            }

            LOG.error("updateS3IAMAccountRecord: failed to update iAmRecord.");
        } catch (Exception e) {
            LOG.error("updateS3IAMAccountRecord: Exception while sending RPC to local cluster {}",
                    e.getMessage());
            LOG.debug("updateS3IAMAccountRecord: exception sending RPC:", e);
        }
        return;
    }
    /**
     * Versions from the local account record for a sync response; null without a record.
     */
    private CLDBProto.S3SyncInfo getS3SyncInfo() {
        if (iamRecord == null)
            return null;

        CLDBProto.S3SyncInfo s3Info = CLDBProto.S3SyncInfo.newBuilder()
                .setUserVersion(iamRecord.getUserVersion())
                .setGroupVersion(iamRecord.getGroupVersion())
                .setPolicyVersion(iamRecord.getPolicyVersion())
                .build();

        LOG.debug("getS3SyncInfo: {}", s3Info.toString().replaceAll("[\n]{1,}", " "));

        return s3Info;
    }
    /**
     * Names of the cached members; excludeSelf removes the local name once through
     * List.remove(Object).
     */
    private List<String> getCGMembers(boolean excludeSelf) {
        List<String> clusterlist = new ArrayList<String>();

        for (CLDBProto.ClusterGroupConf cgconf : this.getClusterGroupConfs()) {
            clusterlist.add(cgconf.getClusterName());
        }
        if (excludeSelf) {
            clusterlist.remove(conf.getClusterName());
        }
        return clusterlist;
    }
    /* Given list of clusterNames, it finds and returns Non-Group-Clusters out of it. */
    protected List<String> getNonGroupClusters(List<String> clusters) {

        List<String> validClusters = this.getCGMembers(true);

        List<String> invList = new ArrayList<String>(clusters);

        for (String cluster : validClusters) {
            invList.remove(cluster);
        }

        return invList;
    }
    /* Steps to fix the replication settings of the cluster-group-primary :
       1- For each table having downstreams,
        check if downstreams are members of TCG; If not remove)
       2- For each table having upstrams, remove it
    */
    private void fixReplicationOnPrimary() {

        /* Get the name of the current cluster */
        String selfName = conf.getClusterName();

        /* Get conf info for the current cluster */
        CLDBProto.ClusterGroupConf selfConf =
                this.rpcCommonUtil.getClusterGroupConf(selfName);

        // Runs only on the primary, and only when its own entry passes the S3 compatibility test.
        if (!selfConf.getIsClusterGroupPrimary()) {
            LOG.debug("fixReplicationOnPrimary: not cg-primary, nothing to do.");
            return;
        }

        if (!this.isClusterS3Compatible(selfConf)) {
            LOG.info("fixReplicationOnPrimary: s3 not supported by current cluster, nothing to do.");
            return;
        }

        // Filled per table and applied in two bulk calls after every table has been examined.
        Map<String, List<String>> invalidTableReplicas = new HashMap<>();
        Map<String, List<String>> invalidTableUpstreams = new HashMap<>();

        getCGMembers(true);

        /* Get list of tables with replica flag marked on */
        List<String> tableList = tableReplicationHandler.getReplicationTableList();

        // A table whose replica list cannot be read is skipped for this cycle.
        for (String table : tableList) {
            LOG.debug("fixReplicationOnPrimary: processing table {}", table);
            List<String> tableDownStream = null;
            List<String> tableUpStream = null;

            Dbserver.TableReplicaListResponse replListResp = tableReplicationHandler.listTableReplicas(table);
            if (replListResp == null) {
                LOG.error("fixReplicationOnPrimary: failed to list replica for table {}, Can not proceed.",
                        table);
                continue;
            }

            LOG.debug("fixReplicationOnPrimary: TableReplicaListResponse for table {}: {}",
                    table, replListResp.toString().replaceAll("[\n]{1,}", " "));

            // 1- Fix/Replace the entire downstream replications for the current table
            fixDownStreams(table, replListResp);

            // 2- Check invalid downstreams
            tableDownStream = tableReplicationHandler.getReplicaClusters(replListResp.getReplicasList());
            // Downstream clusters outside the group are collected per table and removed together
            // after the loop.
            if (tableDownStream != null && !tableDownStream.isEmpty()) {

                //2a get downstreams which are not member of TCG
                List<String> invalidReplicas = this.getNonGroupClusters(tableDownStream);

                if (invalidReplicas != null && invalidReplicas.size() > 0) {
                    invalidTableReplicas.put(table, invalidReplicas);
                }
            }

            // 3- Check invalid upstreams - In normal scenario, if C-1 is group
            // primary then it should not have any upstreams.
            tableUpStream = tableReplicationHandler.getTableUpstream(table);
            // Any upstream found on the primary is collected for removal.
            if (tableUpStream != null && !tableUpStream.isEmpty()) {
                invalidTableUpstreams.put(table, tableUpStream);
            }
        }

        // 4- Remove invalid downstreams
        tableReplicationHandler.removeDownstreams(invalidTableReplicas);

        // 5- Remove, in-correct upstreams for the table
        tableReplicationHandler.removeUpstreams(invalidTableUpstreams);
    }
    private void fixDownStreams(String table, Dbserver.TableReplicaListResponse replListResp) {

        // Asks the replication handler to check or fix this table's downstream toward every other
        // member that passes the S3 compatibility test; the local cluster is skipped.
        for (CLDBProto.ClusterGroupConf cgConf : this.getClusterGroupConfs()) {
            String cname = cgConf.getClusterName();

            // if connecting cluster is 'self' then skip
            if (cname.equals(conf.getClusterName())) {
                continue;
            }

            if (!this.isClusterS3Compatible(cgConf)) {
                LOG.error("fixDownStreams: {} do not support s3 replication, skipped.", cname);
                continue;
            }

            tableReplicationHandler.checkFixTableDownstream(cname, table, replListResp);
        }
    }
    /* Steps to fix the replication settings of the cluster-group-secondaries :
       1- For each table having upstreams, check if upstream is correct 
          (remove or fix to the leader)
       2- For each table which has downstream, remove replication for them
    */
    private void fixReplicationOnSecondary() {

        /* Get the name of the current cluster */
        String selfName = conf.getClusterName();

        /* Get conf info for the current cluster */
        CLDBProto.ClusterGroupConf selfConf =
                this.rpcCommonUtil.getClusterGroupConf(selfName);

        // Runs only on a secondary: each replicated table has its upstream checked against the
        // primary, and any downstreams it has are collected and removed in one call.
        if (selfConf.getIsClusterGroupPrimary()) {
            LOG.debug("fixReplicationOnSecondary: cluster is cg-primary, nothing to do.");
            return;
        }

        this.isClusterS3Compatible(selfConf);

        CLDBProto.ClusterGroupConf primaryConf = this.getClusterGroupPrimary();
        // The primary is found by its flag in the cached entries.
        String primary = primaryConf.getClusterName();

        Map<String, List<String>> tableReplicaMap = new HashMap<String, List<String>>();
        List<String> tableList = tableReplicationHandler.getReplicationTableList();

        for (String table : tableList) {
            List<String> downStreams = null;
            //Fix upstream for current table
            tableReplicationHandler.checkFixTableUpstream(table, primary);

            // Downstreams found here are removed only after every table's upstream has been
            // checked.
            downStreams = tableReplicationHandler.getTableReplicas(table);
            if (downStreams != null && !downStreams.isEmpty()) {
                tableReplicaMap.put(table, downStreams);
            }
        }

        // The removal call is made only when at least one table has downstreams.
        if (!tableReplicaMap.isEmpty()) {
            LOG.info("fixReplicationOnSecondary: {} tables have replicas",
                    tableReplicaMap.size());
            tableReplicationHandler.removeDownstreams(tableReplicaMap);
        }
    }
}

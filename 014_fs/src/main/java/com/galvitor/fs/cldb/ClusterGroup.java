package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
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

/**
 * Cluster group sync. Periodically refreshes the self cluster entry in the
 * cluster group table and, on a non primary cluster, pulls the cluster group
 * table from the cluster group primary.
 */
public class ClusterGroup {

    private static final Logger LOG = LogManager.getLogger(ClusterGroup.class);
    private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    /**
     * Static fields are initialized in textual order, so rpcCommonUtil, cldbServer and tableStore
     * are assigned only after this constructor has started the initializer thread. That thread
     * reads only conf until the CLDB mode reaches MASTER_READ_WRITE.
     */
    private static ClusterGroup s_instance = new ClusterGroup();
    private static CLDBRpcCommonUtils rpcCommonUtil = CLDBRpcCommonUtils.getInstance();

    private static final int INIT_RETRY_SECONDS = 30;
    private static final int CGVersion = 1;

    private static CLDBServer cldbServer = CLDBServerHolder.getInstance();

    private ClusterGroupInitializer initer;

    static Table tableStore = Table.getInstance();
    final String CLUSTER_LOCATION_TYPE = "/conf/cloudtype";

    private static MapRDbUtils clusterGroupDb;
    private static MapRDbUtils externalServerDb;

    private final VolumeManager volumeManager;

    private boolean isClusterGroupDbInited;
    private boolean isExternalServerDbInited;

    private static String cgDbPath = "/var/mapr/clustergroupdir/clustergroups";
    private static String esDbPath = "/var/mapr/clustergroupdir/externalservers";

    final String CLUSTER_OWNER_PATH = "/conf/owner";

    private long tableDeleteTimestampInMillis;
    private final Object tableDeleteTimestampInMillisLock = new Object();

    private LicenseInfoHandler licenseInfoHandler = null;

    private iam.IAMAccountRecord iamRecord = null;
    private TableReplicationHandler tableReplicationHandler;

    /**
     * The constructor starts the initializer thread. All table work happens on that thread after
     * the CLDB becomes master read write.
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
        initer.start();
    }

    /**
     * Logs at debug level only when a table is not yet loaded.
     */
    private boolean isInited() {
        boolean retVal = isClusterGroupDbInited && isExternalServerDbInited;
        if(!retVal) {
            LOG.debug("isInited: isClusterGroupDbInited:{}, isExternalServerDbInited:{}", 
                     isClusterGroupDbInited, isExternalServerDbInited);
        }
        return retVal;
    }

    private void initClusterGroupDb() {
        if (!isClusterGroupDbInited) {
            try {
                CLDBProto.ClusterGroupTableDefaults cgTableDefaults =
                        CLDBProto.ClusterGroupTableDefaults.getDefaultInstance();
                clusterGroupDb.Init(cgDbPath, 
                                    cgTableDefaults.getDefaultCFName(), 
                                    cgTableDefaults.getDefaultColumnName());
                loadClusterGroupTable();
                // A nonzero FixCGTable result, like any exception, leaves the flag false, so the
                // init loop retries on its next pass.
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

    private void setExternalServerDbInited() {
        // Sets the flag under the monitor of this object.
        synchronized(this) {
            isExternalServerDbInited = true;
        }
    }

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

    private void initTableReplicationHandler() {
        if(!isClusterGroupDbInited) {
            LOG.error("initTableReplicationHandler: cluster group not initialized. Potential bug.");
            return;
        }
        List<String> clusterlist = getCGMembers(true);
        // With no members there is nothing to replicate. The handler stays uninitialized, and the
        // periodic loop calls this again while its cache is not initialized.
        if(clusterlist == null || clusterlist.size() == 0) {
            // No cluster to replicate with. Return.
            return;
        }

        tableReplicationHandler.initialize(clusterlist);
        LOG.info("initTableReplicationHandler: successfully initialized.");
    }

    /**
     * Returns null when the entry is valid, else the message of the first failed check. An S3 GNS
     * mode must be set on the primary and must be absent on every other cluster.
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
     * First waits for read write mode, then retries loading both tables every INIT_RETRY_SECONDS.
     * After that it runs the periodic sync every getClusterGroupRefreshSeconds.
     */
    class ClusterGroupInitializer extends Thread {
        @Override
        public void run() {
            Thread.currentThread().setName("CG-Initializer");
            LOG.info("ClusterGroupInitializer: Thread Started. Wait till cldb becomes master read write");
            // Interrupts do not end the wait. The loop keeps sleeping until the mode is
            // MASTER_READ_WRITE.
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
                // Both inits are called on every pass. Each one does nothing once its own flag is
                // set, so a table that already loaded is not reloaded.
                initClusterGroupDb();
                initExternalServerDb();
                // Sleeps only while at least one table is still not loaded.
                if(!isInited()) {
                    LOG.debug("ClusterGroupInitializer: init-loop Waiting to load DB tables.");
                    try {
                        Thread.sleep(INIT_RETRY_SECONDS * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            
            LOG.info("ClusterGroupInitializer: ClusterGroup initialization complete.");
            // Runs once, after both tables have loaded. initTableReplicationHandler refuses to run
            // before the cluster group table is loaded.
            initTableReplicationHandler();
            createLicenseInfoHandler();
            markNfsForCgUpdate();
            s3HBRespSendCGTable();
            Thread.currentThread().setName("CG-Periodic");
             /* Now do periodic updates. */
            while (true) {
                LOG.debug("ClusterGroupInitializer: periodic update loop.");
                try {

                    // The response is non-null only on a non primary cluster whose pull from the
                    // primary succeeded.
                    CLDBProto.ClusterGroupSyncResponse resp = periodicPull();
                    if (resp != null) {
                        handlePeriodicPull(resp);
                    }
                    pullSSOConf(null);
                    // Retry the table replication setup while its cache is not initialized.
                    if(tableReplicationHandler != null && !tableReplicationHandler.isTableReplcaCacheInitialized()) {
                        initTableReplicationHandler();
                    }
                    fixReplicationOnPrimary();
                    fixReplicationOnSecondary();
                    Thread.sleep(conf.getClusterGroupRefreshSeconds() * 1000);
                    continue;
                } catch (InterruptedException e) {
                    // Interrupts do not stop the periodic loop.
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
     * Returns 0 until createLicenseInfoHandler has run, which happens only after both tables have
     * loaded.
     */
    public long getLicenseInfoDetails() {
       if (licenseInfoHandler == null) {
           return 0;
       }
       return licenseInfoHandler.getLicenseFlags();
    }
    
    public void createLicenseInfoHandler() {
        licenseInfoHandler = new LicenseInfoHandler();
    }

    /**
     * Joins the non-empty entries with ", ". For example, [a, "", b] gives "a, b".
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
     * Emits only the external IPs. Entries with no mapped external IP are dropped, so [a, b] with
     * {b: X} gives "X".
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
           // Moves the first node that has an external IP to the front of the caller's list, so
           // this reorders the list passed in. The loop breaks right after the change and does not
           // step its iterator over the altered list again.
           Server.remove(entry);
           Server.add(0, entry);
           break;
       }

       // Each entry adds its external IP, if it has one, then the entry itself. With Server [a, b]
       // and map {b: X}, the first loop gives [b, a] and the result is "X, b, a".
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
     * True only when both the s3 server list and the gateway list are present and non-empty.
     * Otherwise every anomaly found is logged in one line.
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
     * Runs under the monitor of this object. Returns null when the self entry is invalid, when
     * writing the self entry fails, when this cluster is the primary, or when the pull fails.
     */
    private synchronized CLDBProto.ClusterGroupSyncResponse periodicPull() throws Exception {

        /* Step 1. First sync the self entry in the clusterGroup table. */
        String msg = null;
        CLDBProto.ClusterGroupConf myConf = rpcCommonUtil.getClusterGroupConf(conf.getClusterName());
        // A self entry that fails validation stops the whole pass, including the pull from the
        // primary.
        msg = validateCGConf(myConf);
        if (msg != null) {
            LOG.warn("periodic pull: Self entry not valid on disk err:"+msg);
            return null;
        }

        // now fill all other parameter from CLDB
        Map<String, String> hostExtIpMap = cldbServer.getExternalIpMap();
        List<String> apiServer = cldbServer.getApiServerIps();
        List<String> mossServer = cldbServer.getmossServerIps();

        // zkEntryToIPList reorders apiServer in place, putting the first node with an external IP
        // at the head.
        String apiServerStr = zkEntryToIPList(apiServer, hostExtIpMap);
        String mossServerStr = zkEntryToInternalIPs(mossServer);
        String mossServerExtIps = zkEntryToExternalIPs(mossServer, hostExtIpMap);

        StringBuilder cldbInternalIps = new StringBuilder();
        StringBuilder cldbExternalIps = new StringBuilder();
        // fetchCldbIps writes into both builders. Each result is trimmed before use.
        fetchCldbIps(cldbInternalIps, cldbExternalIps);

        String cldbIntIpsStr = cldbInternalIps.toString().trim();
        String cldbExtIpsStr = cldbExternalIps.toString().trim();

        // populate dbgateway ips
        List<String> dbGateway = cldbServer.getDbgatewayIps();
        String dbGatewayStr = zkEntryToIPList(dbGateway, hostExtIpMap);

        long licenseFlags = getLicenseInfoDetails();

        LOG.debug("periodicPull: cldb InternalIps: {}, ExternalIps: {} OldInternalIps: {}, OldExternalIps{}",
              cldbIntIpsStr, cldbExtIpsStr, myConf.getCldbIps(), myConf.getCldbExtIps());
        LOG.debug("periodicPull: apiServerStr:{} mossServerStr:{} confapistr:{} confmossStr:{}", 
              apiServerStr, mossServerStr, myConf.getApiIps(), myConf.getMossServers());
        LOG.debug("DbGatewayStr:{} confDBGatewayIpsStr:{} mossextip:{} confmossextip:{}", 
              dbGatewayStr, myConf.getDbgatewayIps(), mossServerExtIps, myConf.getMossServersExtips());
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
        // The self entry is rewritten only when matchCGConf reports a difference between the
        // stored entry and the freshly built one.
        if (!matchCGConf(myConf, currentConf)) {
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
            // Keeps every other field of the stored entry and replaces only the values recomputed
            // above. The upgrade state comes from the stored entry.
            myConf =  myConf.toBuilder()
                            .setApiIps(apiServerStr)
                            .setCldbIps(cldbIntIpsStr)
                            .setCldbExtIps(cldbExtIpsStr)
                            .setMossServers(mossServerStr)
                            .setDbgatewayIps(dbGatewayStr)
                            .setLicenseInfo(licenseFlags)
                            .setMossServersExtips(mossServerExtIps)
                            .build();
            int status = addClusterToDbTable(myConf, null);
            if (status != 0) {
                LOG.error("periodicPull: Failed to add/update self cgConf in db tabel.");
                return null;
            }
            // addClusterGroupConf is called only after the table write succeeded, so a failed
            // write does not reach it.
            rpcCommonUtil.addClusterGroupConf(myConf);
            markNfsForCgUpdate();
            // The S3 heartbeat resend happens only when the internal or external MOSS lists
            // changed.
            if (isMossServerUpdated) {
                s3HBRespSendCGTable();
            }
        } else {
            LOG.debug("periodicPull: No change in self cluster group entry");
        }

        // The IAM account record is refetched on every pass, whether or not the self entry
        // changed.
        iamRecord = fetchS3IAMAccountRecord();

        // Step 2. If my cluster is primary, raise an alarm if the API server endpoints changed.
        if (myConf.getIsClusterGroupPrimary()) {
            LOG.debug("periodicPull: Cluster gorup primary : "+myConf.getClusterName());
            // isApiServerUpdated is true only if the self entry was rewritten in this same pass.
            if (isApiServerUpdated == true) {
                raiseEndPointsUpdatedAlarm("API Server endpoints changed for "+conf.getClusterName());
            }
            // The primary does not pull; it is the source of the cluster group table.
            return null;
        }
 
        // Otherwise pull the cluster group table from the primary.
        LOG.debug("Time to refresh cluster group list from primary.");
        CLDBProto.ClusterGroupConf primaryConf = getClusterGroupPrimary();

        // Asks for all four sections in one request and carries CGVersion and root credentials.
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
        // A reply with a nonzero status counts as a failed pull and is not returned.
        if (resp.getStatus() != 0) {
           LOG.error("pullClusterGroupTable: failed: status:{}, err:{}", resp.getStatus(), resp.getErrMsg());
           return null;
        }
        return resp;
    }

    private void parseHostFromHostPorts(String hostPorts, StringBuilder sb) {
        // Splits on exactly ", ", the separator the zkEntryTo* helpers write. The hosts are
        // re-joined with single spaces.
        String[] words = hostPorts.split(", ");
        for (String word : words) {
            CLDBRpcCommonUtils.SocketAddr sockAddr = Util.parseSocket(word);
            // If the word does not parse as a socket address, it is kept as is.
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

    private void updateDBgatewayCLDBCache(String clusterName, String Ipstr) {
        if (clusterName == null || clusterName.isEmpty()) {
            return;
        }
        // A null or empty IP string clears the gateway config for this cluster. A non-empty string
        // that yields no hosts leaves the config untouched.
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

}

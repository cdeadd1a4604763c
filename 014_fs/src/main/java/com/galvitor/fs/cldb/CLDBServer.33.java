package com.galvitor.fs.cldb;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.http.HttpServer;
import com.galvitor.fs.cldb.listsorter.SnapshotScheduleSorter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterTopologyRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterTopologyResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.proto.CLDBProto.Policy;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyFrequencyEnum;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyRule;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyRule.RetainPeriod;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyTypeEnum;
import com.galvitor.fs.cldb.proto.CLDBProto.RetainTimeUnitsEnum;
import com.galvitor.fs.cldb.proto.CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.table.bo.PolicyVolumeBOF;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.NFSHandler;
import com.galvitor.fs.cldb.topology.NFSServer;
import com.galvitor.fs.cldb.topology.TopoGraph;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * This is the CLDB RPC program. It also acts as a ZooKeeper Watcher, a health check and a thread
 * pool finder, and it holds the shared topology, volume map, table store and ZooKeeper client.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
    CLDB cldb;
    Topology topology;
    HttpServer httpServer;
    ActiveVolumeMap volumeMap;
    Table tableStore;
    ZooKeeperClient zkClient;

    CLDBConfiguration conf;
    Security.CredentialsMsg cldbCreds;
    boolean hitOOM;
    private static final Logger LOG;

    private PermissionsManager permsManager;
    private OffloadRuleManager offloadRuleManager;
    private NFSHandler nfsHandler;

    private void limitMFSPortsInServer(CLDBRpcCommonUtils.IpAddr host, Common.Server.Builder serverBuilder) {
        int numMFSPortsToReturn = conf.getNumMFSPortsToReturn();
        // The primary port plus every secondary port. Ports are then handed out by position in
        // allPortsList, so this count must match that list's size.
        int numTotalPortsInServer = serverBuilder.getSecondaryPortsCount() + 1;

        List<Integer> allPortsList = new ArrayList<Integer>();
        // The primary port is read from the first IPv6 address if there is one, else from the
        // first IPv4 address. So a server with no IPv6 address needs at least one IPv4 address.
        if (serverBuilder.getIpv6AddrsList().size() > 0) {
            allPortsList.add(serverBuilder.getIpv6AddrsList().get(0).getPort());
        } else {
            allPortsList.add(serverBuilder.getIpsList().get(0).getPort());
        }
        allPortsList.addAll(serverBuilder.getSecondaryPortsList());
        // Each host gets its own rotation of the server's ports, so different hosts start on
        // different ports. For example, with 4 ports in all, a host whose hash gives 2 and 3 ports
        // to return gets ports[2] as primary, then ports[3] and ports[0] as secondaries.
        int startIdx = host.hashCode() % numTotalPortsInServer;
        int fsPrimaryPort = allPortsList.get(startIdx);
        List<Common.IPAddress.Builder> ipAddrBuilderList = serverBuilder.getIpsBuilderList();

        /*
         * The port picked for this host becomes the primary port of every IP.
         */
        for (Common.IPAddress.Builder ipAddrBuilder : ipAddrBuilderList) {
            ipAddrBuilder.setPort(fsPrimaryPort);
        }

        int idx = startIdx + 1;
        // The port values were already copied into allPortsList, so the secondary list can be
        // cleared and rebuilt in rotated order.
        serverBuilder.clearSecondaryPorts();
        // One port is already used as the primary. A configured count of 1 or less therefore adds
        // no secondary ports.
        numMFSPortsToReturn--;

        /*
         * Populate the remaining ports for this server.
         */
        while (numMFSPortsToReturn > 0) {
            // idx starts one past startIdx and can equal the total on the first pass, so the wrap
            // is checked before reading. If more ports are asked for than the server has, ports
            // repeat in the same cyclic order.
            if (idx == numTotalPortsInServer) {
                idx = 0;
            }
            serverBuilder.addSecondaryPorts(allPortsList.get(idx));
            numMFSPortsToReturn--;
            idx++;
        }
    }
    List<FileServer> getFileServers() {
        return topology.getFileServers();
    }

    List<NFSServer> getNFSServers() {
        return nfsHandler.getNFSServers(true);
    }

    // Handles a cluster topology request.
    private ClusterTopologyResponse getClusterTopology(RpcCallContext c,
            ClusterTopologyRequest req, IPAddress requestFrom) {
        ClusterTopologyResponse.Builder resp = ClusterTopologyResponse.newBuilder().setCreds(
                cldbCreds);

        // get the user credentials, if any
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        // The audit record gets creds, op and resource before the permission check, so a refused
        // request carries them too.
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.getClusterTopology);
        auditRecord.setResource("cluster");
        if (!permsManager.canPerformClusterAction(
                CLDBProto.UserActions.ClusterGetTopology, creds)) {
            // Status 1 means the caller may not read the topology, and no nodes are added.
            return resp.setStatus(1).build();
        }

        String path = null;
        // path stays null when the request gives none.
        if (req.hasPath()) {
            path = req.getPath();
        }

        return resp.addAllNode(TopoGraph.getInstance().clusterTopology(path)).setStatus(0).build();
    }

    void start() throws Exception {
        LOG.debug("Init: Start HTTP Server");
        httpServer.setAttribute("mapr.fs.cldb", cldb);
        httpServer.start();
    }

    void stop() {
        if (LOG.isInfoEnabled()) {
            LOG.info("Shutdown: Stopping CLDB");
        }
        // This ends the JVM, so nothing after a call to stop() runs.
        System.exit(0);
    }

    /**
     * Reinitialize keyStore/trustStore with changes
     */
    public void reloadSSLCertificate() {
        LOG.debug("Reloading HttpsConf");
        httpServer.reloadSSLCertificate();
    }
    public long getHttpKeyStoreModifiedTime() {
        return httpServer.getKeyStoreModifiedTime();
    }

    public long getHttpTrustStoreModifiedTime() {
        return httpServer.getTrustStoreModifiedTime();
    }

    void cleanup() {
        // The zookeeper client is left open after an out-of-memory error.
        if (zkClient != null && !hitOOM) {
            if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY
                    || conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
                zkClient.setCldbCleanShutdown(true);
            }
            zkClient.close();
        }
    }

    void join() {
    }

    /**
     * The five default snapshot policies are created only if no snapshot policy with the same name
     * exists.
     */
    private void createDefaultSchedules() throws Exception {
        // Creates the default snapshot schedules that do not exist yet.
        // Before creating the new policies we have to check if there
        // are existing policies present.
        String CRITICAL_DATA = "Critical data";
        String IMPORTANT_DATA = "Important data";
        String NORMAL_DATA = "Normal data";
        String TIERING_INTERNAL = "Automatic Tiering Scheduler";
        String CG_MIRRORING = "Cluster Group Mirroring Policy";
        // The set grows past its initial capacity to hold all five names.
        Set<String> defaultPolicies = new HashSet<String>(3);
        defaultPolicies.add(CRITICAL_DATA);
        defaultPolicies.add(IMPORTANT_DATA);
        defaultPolicies.add(NORMAL_DATA);
        defaultPolicies.add(TIERING_INTERNAL);
        defaultPolicies.add(CG_MIRRORING);

        // Names of snapshot policies that already exist are removed from the set, so only the
        // missing defaults are created. Running this again at each start never duplicates them.
        List<Policy> existingPolicies =
                PoliciesTable.getInstance().getAllPolicies(PolicyTypeEnum.snapshot);
        if (existingPolicies != null && !existingPolicies.isEmpty()) {
            for (Policy policy : existingPolicies) {
                defaultPolicies.remove(policy.getPolicyName());
            }
        }

        if (defaultPolicies.contains(CRITICAL_DATA)) {
            // For holding the Schedule policy before inserting it into the table
            Policy.Builder pBHourly = Policy.newBuilder();
            pBHourly.setPolicyName(CRITICAL_DATA);
            pBHourly.setPolicyType(PolicyTypeEnum.snapshot);

            // define Hourly rule
            PolicyRule.Builder pRbHourly = PolicyRule.newBuilder();
            pRbHourly.setFrequency(PolicyFrequencyEnum.hourly);
            // Hourly snapshots are kept 24 hours, daily ones 7 days and weekly ones (Sunday) 12
            // weeks.
            pRbHourly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(24)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.h).build());
            pBHourly.addPolicyRules(pRbHourly.build());

            // define Daily rule
            pRbHourly = PolicyRule.newBuilder();
            pRbHourly.setFrequency(PolicyFrequencyEnum.daily).setTime(0);
            pRbHourly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(7)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.d).build());
            pBHourly.addPolicyRules(pRbHourly.build());

            // define Weekly rule
            pRbHourly = PolicyRule.newBuilder();
            pRbHourly.setFrequency(PolicyFrequencyEnum.weekly).setTime(0).setDate("sun");
            pRbHourly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(12)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.w).build());
            pBHourly.addPolicyRules(pRbHourly.build());

            // A failed create is only logged; the remaining defaults are still attempted.
            Policy createdPolicyHourly =
                    PolicyVolumeBOF.getInstance().createPolicy(pBHourly.build());

            if (createdPolicyHourly == null) {
                LOG.error("Unable to create \"Critical Data\" default schedule");
            }
        }

        if (defaultPolicies.contains(IMPORTANT_DATA)) {
            // For holding the Schedule policy before inserting it into the table
            Policy.Builder pBDaily = Policy.newBuilder();
            pBDaily.setPolicyName(IMPORTANT_DATA);
            pBDaily.setPolicyType(PolicyTypeEnum.snapshot);

            // define Daily rules
            PolicyRule.Builder pRbDaily = PolicyRule.newBuilder();
            // Daily snapshots at times 6, 12 and 18 are kept 24 hours. The one at time 0 is kept 7
            // days.
            pRbDaily.setFrequency(PolicyFrequencyEnum.daily);
            pRbDaily.setTime(6);
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(24)
                        .setTimeUnitsEnum(RetainTimeUnitsEnum.h).build());
            pBDaily.addPolicyRules(pRbDaily.build());

            pRbDaily = PolicyRule.newBuilder();
            pRbDaily.setFrequency(PolicyFrequencyEnum.daily);
            pRbDaily.setTime(12);
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(24)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.h).build());
            pBDaily.addPolicyRules(pRbDaily.build());

            pRbDaily = PolicyRule.newBuilder();
            pRbDaily.setFrequency(PolicyFrequencyEnum.daily);
            pRbDaily.setTime(18);
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(24)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.h).build());
            pBDaily.addPolicyRules(pRbDaily.build());

            pRbDaily = PolicyRule.newBuilder();
            pRbDaily.setFrequency(PolicyFrequencyEnum.daily);
            pRbDaily.setTime(0);
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(7)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.d).build());
            pBDaily.addPolicyRules(pRbDaily.build());
            // define weekly rule
            pRbDaily = PolicyRule.newBuilder();
            pRbDaily.setFrequency(PolicyFrequencyEnum.weekly);
            pRbDaily.setTime(0);
            pRbDaily.setDate("sun");
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(4)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.w).build());
            pBDaily.addPolicyRules(pRbDaily.build());

            // define monthly rule
            pRbDaily = PolicyRule.newBuilder();
            // Snapshots on date "1" of each month are kept 2 units of m.
            pRbDaily.setFrequency(PolicyFrequencyEnum.monthly);
            pRbDaily.setTime(0);
            pRbDaily.setDate("1");
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(2)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.m).build());
            pBDaily.addPolicyRules(pRbDaily.build());

           Policy createdPolicyDaily =
                    PolicyVolumeBOF.getInstance().createPolicy(pBDaily.build());

            if (createdPolicyDaily == null) {
                LOG.error("Unable to create \"Important data\" default schedule");
            }
        }

        if (defaultPolicies.contains(NORMAL_DATA)) {
            // For holding the Schedule policy before inserting it into the table
            Policy.Builder pBYearly = Policy.newBuilder();
            pBYearly.setPolicyName(NORMAL_DATA);
            pBYearly.setPolicyType(PolicyTypeEnum.snapshot);

            // define Daily rule
            PolicyRule.Builder pRbYearly = PolicyRule.newBuilder();
            pRbYearly.setFrequency(PolicyFrequencyEnum.daily);
            pRbYearly.setTime(0);
            pRbYearly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(7)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.d).build());
            pBYearly.addPolicyRules(pRbYearly.build());
            // define weekly rule
            pRbYearly = PolicyRule.newBuilder();
            pRbYearly.setFrequency(PolicyFrequencyEnum.weekly);
            pRbYearly.setTime(0);
            pRbYearly.setDate("sun");
            pRbYearly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(4)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.w).build());
            pBYearly.addPolicyRules(pRbYearly.build());

            // define monthly rule
            pRbYearly = PolicyRule.newBuilder();
            pRbYearly.setFrequency(PolicyFrequencyEnum.monthly);
            pRbYearly.setTime(0);
            pRbYearly.setDate("1");
            pRbYearly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(2)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.m).build());
            pBYearly.addPolicyRules(pRbYearly.build());

            Policy createdPolicyYearly =
                    PolicyVolumeBOF.getInstance().createPolicy(pBYearly.build());

            if (createdPolicyYearly == null) {
                LOG.error("Unable to create \"Normal data\" default schedule");
            }
        }

        if (defaultPolicies.contains(TIERING_INTERNAL)) {
            // This policy is stored with a name and type only, and no rules.
            Policy.Builder pBTierInternal = Policy.newBuilder();
            pBTierInternal.setPolicyName(TIERING_INTERNAL);
            pBTierInternal.setPolicyType(PolicyTypeEnum.snapshot);

            PolicyVolumeBOF.getInstance().createPolicy(pBTierInternal.build());

            if (pBTierInternal == null) {
                LOG.error("Unable to create \"Tier Internal \" default schedule");
            }
        }


        /*
         * This will create Mirroring Schedule required for Cluster group.
         */
        if (defaultPolicies.contains(CG_MIRRORING)) {
            // For holding the Schedule policy before inserting it into the table
            Policy.Builder pBCgMirroring = Policy.newBuilder();
            pBCgMirroring.setPolicyName(CG_MIRRORING);
            pBCgMirroring.setPolicyType(PolicyTypeEnum.snapshot);

            // define quarter-hourly rule
            PolicyRule.Builder pRbHourly = PolicyRule.newBuilder();
            // There is a single quarter-hourly rule, with snapshots kept 24 hours.
            pRbHourly.setFrequency(PolicyFrequencyEnum.quarterhourly);
            pRbHourly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(24)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.h).build());
            pBCgMirroring.addPolicyRules(pRbHourly.build());

            PolicyVolumeBOF.getInstance().createPolicy(pBCgMirroring.build());

            if (pBCgMirroring == null) {
                LOG.error("Unable to create \"CG Mirror \" default schedule");
            }

        }
        defaultPolicies = null;
    }

    private void createDefaultTierRules() {
        // check if the default tier rule exists
        int ruleId = tableStore.offloadRuleIdFromName(OffloadRuleManager.EC_DEFAULT_RULE);
       // A rule id of -1 means no rule has that name, so the default is created only when it is
       // absent. A failure is logged and does not stop startup.
       if (ruleId == -1) {
            int status = offloadRuleManager.defaultECRuleCreate();
            if (status != 0) {
                LOG.error("Unable to create default tier rule for auto ec, error: " + status);
            } else if (LOG.isInfoEnabled()) {
                LOG.info("Create default tier rule for volume offload, tier rule name : " + OffloadRuleManager.EC_DEFAULT_RULE);
            }
        }
    }

    /**
     * Returns status of processing of a schedule policy request.
     *
     * @param c
     *            - Handle for the request
     * @param policyReq
     *            - Contains schedule Policy information for which the operation has to be
     *            performed
     */
    private CLDBProto.SchedulePolicyProcResponse processSchedulePolicyrequest(RpcCallContext c,
            CLDBProto.SchedulePolicyProcRequest policyReq, IPAddress requestFrom) {
        // For holding the Schedule policy response of a RPC request after processing
        CLDBProto.SchedulePolicyProcResponse.Builder respBuilder =
                CLDBProto.SchedulePolicyProcResponse.newBuilder().setCreds(cldbCreds);
        // setting the requested OP in reply
        respBuilder.setPolicyOp(policyReq.getPolicyOp());

        // getting the request scheduler policy for processing
        Policy policy = policyReq.getPolicy();
        // Listing needs only cluster read permission; create, modify and remove need full control.
        int bitmask = SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;
        if (policyReq.getPolicyOp() == SchedulePolicyOP.LIST) {
            bitmask = SecurityCommandHelper.CLUSTER_READ_MASK;
        }
        // get the user credentials, if any
        Security.CredentialsMsg creds =
                getUserCreds(c, policyReq.hasCreds() ? policyReq.getCreds() : null);

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setResource("cluster");

        // A request with no credentials is refused with status 1, just like a permission failure.
        if ((creds == null) || !canPerformActionOnCluster(creds, bitmask)) {
            return respBuilder.setStatus(1).build();
        }

        switch (policyReq.getPolicyOp()) {
            case CREATE:
                auditRecord.setOp(AuditRecord.Op.policyCreate);
                auditRecord.setResource(policy.getPolicyName());
                // calling function for processing this request
                CLDBProto.Policy createdPolicy =
                        PolicyVolumeBOF.getInstance().createPolicy(policy);
                if (createdPolicy != null) {
                    respBuilder.setStatus(0);
                    respBuilder.addPolicies(createdPolicy);
                } else {
                   // Any null result from createPolicy is reported as status 17.
                   respBuilder.setStatus(17);
                }
                break;
            case MODIFY:
                auditRecord.setOp(AuditRecord.Op.policyCreate);
                auditRecord.setResource(policy.getPolicyName());
                CLDBProto.Policy modifiedPolicy =
                        PolicyVolumeBOF.getInstance().modifyPolicy(policy);
                if (modifiedPolicy == null) {
                    // Any null result from modifyPolicy is reported as status 22.
                    respBuilder.setStatus(22);
                } else {
                    respBuilder.setStatus(0);
                    respBuilder.addPolicies(modifiedPolicy);
                }
                break;
            case LIST:
                auditRecord.setOp(AuditRecord.Op.policyGet);
                auditRecord.setResource("cluster");
                // Lists are sorted by schedule name unless the request gives a sort key.
                ListSortKey sortByKey = ListSortKey.ScheduleName;
                if (policyReq.hasSortKey()) {
                    sortByKey = policyReq.getSortKey();
                }
                List<Policy> policiesList =
                        SnapshotScheduleSorter.getInstance().getSortedList(sortByKey);
                respBuilder.setStatus(0);
                respBuilder.addAllPolicies(policiesList);
                break;
            case REMOVE:
                auditRecord.setOp(AuditRecord.Op.policyRemove);
                auditRecord.setResource(Integer.toString(policy.getPolicyId()));
                // removePolicy sets the status on respBuilder itself. The policy from the request
                // is then echoed back whatever the outcome.
                PolicyVolumeBOF.getInstance().removePolicy(policy.getPolicyId(), respBuilder);
                // add the policyinfo of the removed policy
                respBuilder.addPolicies(Policy.newBuilder(policy).build());
                break;
        }

        return respBuilder.build();
    }

    /**
     * Schedules the periodic CLDB tasks, among them the snapshot scheduling task.
     */
    private void schedulePeriodicTasks() {
        // Timer interval is minute granular, so we need to schedule the timer to trigger
        // at the start of a minute, to help make the scheduler jobs
        // trigger at the right time
        final Calendar cl = (new GregorianCalendar() {
            {
                add(MINUTE, 1);
                set(SECOND, 0);
                set(MILLISECOND, 0);
            }
        });

        // create the periodic scheduling task
        LOG.info("SchedulingTask max threads: " + conf.getNumSchedulingTaskThreads());
        // Each Timer runs its tasks on a thread of its own, so a slow task delays only the later
        // runs of that same timer. scheduleAtFixedRate keeps runs on the minute grid rather than
        // drifting after a late run.
        new Timer().scheduleAtFixedRate(new SchedulingTask(volumeMap, cldbCreds),
                new Date(cl.getTimeInMillis()), getSchedulingTaskFrequency());

        if (LOG.isInfoEnabled()) {
            LOG.info("Scheduling persisting inactive FSIDs from "
                        + 900000L / 1000L / 60L + " minutes from Now");
        }
        // Schedule to persist information about fsids that have not heartbeat in a while
        new Timer().schedule(new PersistInactiveNodes(), 900000L);

        new Timer().scheduleAtFixedRate(KvStoreDepthTracker.getInstance(),
                new Date(cl.getTimeInMillis()), (conf.getSnapCntrMonitorIntervalMinutes() * 60L * 1000L));

        LOG.info("Scheduled periodic task for KvStore depth tracker, monitor"
                + " interval is: " + conf.getSnapCntrMonitorIntervalMinutes() + " minutes");

        if (conf.isDBLiteSupportEnabled()) {
            SnapshotSizeProcessor.getInstance().spawnScheduler();
        }

        // The first run is delayed by the configured value times 60000 ms. After that it repeats
        // every 120000 ms (2 minutes).
        new Timer().schedule(ResyncHandler.getInstance(),
                conf.cldbReplicationSleepIntervalSec() * 1000L * 60L, 1000 * 2 * 60L); // interval to check is 2 mins
        LOG.info("Scheduled periodic task to purge invalid entries"
                +" of containers that failed to resync due to ENOSPC");

        // Expired Snapshot Thread to be always running.
        ExpiredSnapshotHandler.getInstance().startProducer();
        LOG.info("Started ExpiredSnapshot Thread to check for Expired Snapshot");
  }

}

package com.galvitor.fs.cldb;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.iam;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterGroup {

    private static final Logger LOG =  LogManager.getLogger(ClusterGroup.class);

    private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private static CLDBRpcCommonUtils rpcCommonUtil = CLDBRpcCommonUtils.getInstance();

    //IAM Record of the cluster
    private iam.IAMAccountRecord iamRecord = null;
    private TableReplicationHandler tableReplicationHandler;

    private void updateS3IAMAccountRecord(CLDBProto.S3SyncInfo s3Info) {

        // With no cached IAM record there is nothing to compare against, so no request is sent.
        if (iamRecord == null)
            return;

        // The RPC goes out only when the user, group or policy version differs from the cached
        // record. If all three match, there is nothing to push.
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

            // The request goes to the S3 server of the local cluster, addressed by its configured
            // name. A null reply counts as a failure.
            data = rpcCommonUtil.sendRequest(locClstrName,
                    Common.MapRProgramId.CldbS3ServerProgramId.getNumber(),
                    CLDBS3ServerProto.S3ServerProg.S3AccountVersionSetProc.getNumber(), req,
                    CLDBS3ServerProto.S3AccountVersionSetResp.class);

            if(data == null) {
                LOG.error("updateS3IAMAccountRecord: failed to update iAmRecord.");
                return;
            }

            CLDBS3ServerProto.S3AccountVersionSetResp resp = CLDBS3ServerProto.S3AccountVersionSetResp.parseFrom(data);
            // Only status 0 counts as success. In neither case is the cached iamRecord changed
            // here.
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

    private CLDBProto.S3SyncInfo getS3SyncInfo() {
        // Returns null when no IAM record is cached, so callers must handle null.
        if (iamRecord == null)
            return null;

        CLDBProto.S3SyncInfo s3Info = CLDBProto.S3SyncInfo.newBuilder()
                .setUserVersion(iamRecord.getUserVersion())
                .setGroupVersion(iamRecord.getGroupVersion())
                .setPolicyVersion(iamRecord.getPolicyVersion())
                .build();

        // Runs of newlines in the protobuf text collapse to one space so the log entry stays on
        // one line, e.g. "a: 1\nb: 2\n" becomes "a: 1 b: 2 ".
        LOG.debug("getS3SyncInfo: {}", s3Info.toString().replaceAll("[\n]{1,}", " "));

        return s3Info;
    }

    /**
     * Names follow the order of getClusterGroupConfs(). With excludeSelf set, List.remove(Object)
     * drops only the first entry equal to this cluster's name.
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

        // Each member removes one matching entry. For example, input [A, A, X] with members [A]
        // leaves [A, X]. This cluster's own name is never removed, because it was excluded from
        // the members.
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

        // Only the group primary fixes its replication here. A secondary returns at once.
        if (!selfConf.getIsClusterGroupPrimary()) {
            LOG.debug("fixReplicationOnPrimary: not cg-primary, nothing to do.");
            return;
        }

        if (!this.isClusterS3Compatible(selfConf)) {
            LOG.info("fixReplicationOnPrimary: s3 not supported by current cluster, nothing to do.");
            return;
        }

        // Removals are gathered for all tables and applied after the scan: downstreams first, then
        // upstreams.
        Map<String, List<String>> invalidTableReplicas = new HashMap<>();
        Map<String, List<String>> invalidTableUpstreams = new HashMap<>();

        getCGMembers(true);

        /* Get list of tables with replica flag marked on */
        List<String> tableList = tableReplicationHandler.getReplicationTableList();

        for (String table : tableList) {
            LOG.debug("fixReplicationOnPrimary: processing table {}", table);
            List<String> tableDownStream = null;
            List<String> tableUpStream = null;

            Dbserver.TableReplicaListResponse replListResp = tableReplicationHandler.listTableReplicas(table);
            // A table whose replica list cannot be fetched is skipped, and nothing is queued for
            // it.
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
            // On the primary, any upstream at all is queued for removal.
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

        for (CLDBProto.ClusterGroupConf cgConf : this.getClusterGroupConfs()) {
            String cname = cgConf.getClusterName();

            // if connecting cluster is 'self' then skip
            if (cname.equals(conf.getClusterName())) {
                continue;
            }

            // A member without S3 support is logged and skipped, and the remaining members are
            // still processed.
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

        // Only secondaries continue. The primary returns at once.
        if (selfConf.getIsClusterGroupPrimary()) {
            LOG.debug("fixReplicationOnSecondary: cluster is cg-primary, nothing to do.");
            return;
        }

        this.isClusterS3Compatible(selfConf);

        CLDBProto.ClusterGroupConf primaryConf = this.getClusterGroupPrimary();
        String primary = primaryConf.getClusterName();

        Map<String, List<String>> tableReplicaMap = new HashMap<String, List<String>>();
        List<String> tableList = tableReplicationHandler.getReplicationTableList();

        for (String table : tableList) {
            List<String> downStreams = null;
            //Fix upstream for current table
            tableReplicationHandler.checkFixTableUpstream(table, primary);

            downStreams = tableReplicationHandler.getTableReplicas(table);
            // Every downstream that a secondary holds is queued for removal.
            if (downStreams != null && !downStreams.isEmpty()) {
                tableReplicaMap.put(table, downStreams);
            }
        }

        // removeDownstreams is called only when at least one table has replicas.
        if (!tableReplicaMap.isEmpty()) {
            LOG.info("fixReplicationOnSecondary: {} tables have replicas",
                    tableReplicaMap.size());
            tableReplicationHandler.removeDownstreams(tableReplicaMap);
        }
    }

}

package com.galvitor.fs.cldb;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupConf;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupSyncRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupSyncResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3GNSHttpsMode;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All four public entry points are synchronized on this instance, so their checks, db-table writes
 * and in-memory table updates never interleave with each other.
 */
public class ClusterGroup {
    private static final Logger LOG = LogManager.getLogger(ClusterGroup.class);

    private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    private static CLDBRpcCommonUtils rpcCommonUtil = CLDBRpcCommonUtils.getInstance();

    /**
     * Adds a new member or refreshes an existing one, and only this cluster, as group primary,
     * accepts it. An existing member may not change its cross cluster or server ticket. New
     * members get a cross cluster ticket and a trust store merge, which existing ones skip.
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
        // A missing self entry counts as not primary, so a cluster absent from its own table
        // rejects every add with status 22.
        boolean isCurClusterPrimary = (selfConf != null && selfConf.getIsClusterGroupPrimary());
        // Protobuf text form spans several lines, so runs of newlines become one space to keep the
        // request on a single log line.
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
        // A request may not mark the added cluster as primary. The primary only moves through
        // updatePrimary and setClusterGroupPrimary.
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
        // This flag drives every later branch: the ticket comparison, whether an invalid conf is
        // rejected or regenerated, the ticket registration and the trust store merge.
        boolean isNewCluster = !rpcCommonUtil.isGnsMember(clusterName);
        int status = 0;
        String errmsg = null;
        if (!isNewCluster) {
            ClusterGroupConf locConf = rpcCommonUtil.getClusterGroupConf(cgConf.getClusterName());
            if (!cgConf.getCcTicket().equals(locConf.getCcTicket())) {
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
        if (errmsg != null) {
            // An invalid conf is fatal only for a new member. For an existing member it is
            // regenerated, and from here on that regenerated conf, not the request's, is what gets
            // stored.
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

        // These notifications run only after both tables hold the new entry.
        markNfsForCgUpdate();
        s3HBRespSendCGTable();
        updateDBgatewayCLDBCache(cgConf.getClusterName(), cgConf.getDbgatewayIps());
        raiseEndPointsUpdatedAlarm("API Server endpoints changed. Added cluster " + cgConf.getClusterName());
        if (isNewCluster) {
            mergeCgSslTrustStore(cgConf);
        }

        return ClusterGroupAddResponse.newBuilder()
                .setStatus(status)
                .build();
    }

    /**
     * Copies just the upgrade state from the request onto the stored entry; the request's other
     * fields are ignored. A request without an upgrade state returns 0 and writes nothing.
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
                rpcCommonUtil.addClusterGroupConf(locConf);
                LOG.debug("updateUpgradeState: Updated entry for cluster: {}", clustername);
            }
        }

        return ClusterGroupUpdateResponse.newBuilder()
                .setStatus(0)
                .build();
    }

    /**
     * Joins this cluster, still alone in its group as primary, to the group led by the named
     * cluster. The intended primary is added to the local table before the pull, and every failure
     * after that removes it again. That removal is the only rollback, so the property and volume
     * steps are not undone.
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
        ClusterGroupConf myConf = rpcCommonUtil.getClusterGroupConf(myName);
        ClusterGroupConf primaryConf = null;
        int status = 0;

        LOG.info("setClusterGroupPrimary: req:{}", req.toString().replaceAll("[\n]{1,}", " "));
        // sanity checks: the intended primary must be unknown and the local table must hold
        // only the current cluster as primary
        ClusterGroupConf check = rpcCommonUtil.getClusterGroupConf(clusterName);
        if (check != null) {
            status = 17;
            String msg = "Entry already exist for:" + clusterName;
            LOG.error("Error: " + msg);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(msg)
                    .setStatus(status)
                    .build();
        }

        // Together with the next two checks, the table must hold exactly one entry: this cluster,
        // marked primary.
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
        // Every failure return below removes this entry again.
        rpcCommonUtil.addClusterGroupConf(cgConf);
        ClusterGroupSyncRequest syncReq = ClusterGroupSyncRequest.newBuilder()
                .setCreds(req.getCreds())
                .setFetchCgConf(true)
                .setFetchExtSrv(true)
                .setCgversion(1)
                .build();
        ClusterGroupSyncResponse resp = pullClusterGroupTable(cgConf, syncReq);
        if (resp == null || resp.getStatus() != 0) {
            rpcCommonUtil.removeClusterGroupConf(clusterName);
            String msg = "Couldn't connect to primary CLDB, Failed to pull CG table";
            // Status 10009 is used only when no response came back at all. Otherwise the remote
            // status and message are passed through.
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

        List<ClusterGroupConf> respConfs = resp.getClusterGroupSyncInfo().getCcConfsList();
        for (ClusterGroupConf rcvCgConf: respConfs) {
            LOG.debug("setClusterGroupPrimary: pulled rcvCgConf: {}", rcvCgConf.toString().replaceAll("[\n]{1,}", " "));
            // One invalid entry in the pulled table fails the whole operation with status 2.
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
                        // The primary conf kept is the pulled one, not the request's, and it is
                        // this one that gets written to the db table.
                        primaryConf = rcvCgConf;
                    }
                }

                // This cluster's name must not already exist in the remote group; a clash fails
                // with status 17.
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
            String emsg = "Didn't receive cluster entry for primary in pull table";
            LOG.error("setClusterGroupPrimary: " + emsg);
            rpcCommonUtil.removeClusterGroupConf(clusterName);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg(emsg)
                    .setStatus(2)
                    .build();
        }

        LOG.info("SetPrimary: removing primary flag and S3GNSMode from: " + myName);
        // This cluster stops being primary, so its primary flag and S3 GNS mode are cleared before
        // the db write.
        myConf = myConf.toBuilder()
                .clearIsClusterGroupPrimary()
                .clearS3GNSMode()
                .build();

        // Always 0 here, since this cluster joins as a non-primary member.
        properties.setProperty("cldb.pbs.global.master", "0");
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
        if (status != 0) {
            rpcCommonUtil.removeClusterGroupConf(clusterName);
            LOG.error("setClusterGroupPrimary: Failed to add cluster {} to db table.", clusterName);
            return ClusterGroupAddResponse.newBuilder()
                    .setErrMsg("Failed to add cluster to db table.")
                    .setStatus(status)
                    .build();
        } else {
            rpcCommonUtil.addClusterGroupConf(primaryConf);
            LOG.info("setClusterGroupPrimary: Updated db table with new cluster primary: {}", clusterName);
        }

        rpcCommonUtil.addClusterGroupConf(myConf);
        // The pulled entries are applied only after the primary and self entries are in place.
        updateTable(respConfs, true);
        raiseEndPointsUpdatedAlarm("API endpoints changed. Updated from Cluster Group primary.");

        if (resp.hasExtServerSyncInfo()) {
            updateExternalServerTable(resp.getExtServerSyncInfo().getExtServersList());
        }

        if (resp.hasInstallerSyncInfo() ) {
            Installer.getInstance().handlePeriodicPull(resp.getInstallerSyncInfo());
        }

        markNfsForCgUpdate();
        s3HBRespSendCGTable();
        updateDBgatewayCLDBCache(primaryConf.getClusterName(), primaryConf.getDbgatewayIps());
        mergeCgSslTrustStore(primaryConf);

        return ClusterGroupAddResponse.newBuilder()
                .setStatus(status)
                .build();
    }

    /**
     * Moves the primary role to an existing member. When the target is another cluster, that
     * cluster's table is pulled first. It must list the target as primary and must contain this
     * cluster. When the target is this cluster, the pull is skipped.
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

        ClusterGroupConf prevPrimaryCcConf = getClusterGroupPrimary();
        // The new primary inherits the previous primary's S3 GNS mode, or FORWARD when none was
        // set.
        S3GNSHttpsMode mode = S3GNSHttpsMode.FORWARD;
        if (prevPrimaryCcConf.hasS3GNSMode()) {
            mode = prevPrimaryCcConf.getS3GNSMode();
        }

        cgConf = cgConf.toBuilder()
                .setIsClusterGroupPrimary(true)
                .setS3GNSMode(mode)
                .build();

        LOG.debug("current clusterName:" + conf.getClusterName() + " new primary:" + clusterName);
        // No pull when this cluster is becoming primary, since there is no remote table to check
        // against.
        if (!clusterName.equals(myName)) {
            // first pull the whole cluster group table from primary
            LOG.debug("updatePrimary: Going to pull cluster group table from primary");
            ClusterGroupSyncRequest syncReq = ClusterGroupSyncRequest.newBuilder()
                    .setCreds(req.getCreds())
                    .setFetchCgConf(true)
                    .setCgversion(1)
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
                    // The target's primary flag is checked only when it appears in the pulled
                    // list.
                    if (clusterName.equals(rcvCgConf.getClusterName()) && !rcvCgConf.getIsClusterGroupPrimary()) {
                        String emsg = "updatePrimary validation failed. Cluster " + clusterName
                                + " is not primary of cluster group.";
                        LOG.error("updatePrimary: " + emsg);
                        return ClusterGroupAddResponse.newBuilder()
                                .setErrMsg(emsg)
                                .setStatus(22)
                                .build();
                    }

                    // The target's table must include this cluster, or the change fails with
                    // status 22.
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

        // The previous primary loses both the flag and the S3 GNS mode, which move to the new
        // primary.
        prevPrimaryCcConf = prevPrimaryCcConf.toBuilder()
                .clearIsClusterGroupPrimary()
                .clearS3GNSMode()
                .build();

        LOG.debug("updatePrimary: going to update new primary:{}, prev primary:{}",
                cgConf.getClusterName(), prevPrimaryCcConf.getClusterName());

        // The property is "1" only on the cluster that becomes primary; every other cluster gets
        // "0".
        String val = "0";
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

        // Both entries are written in one call, and nothing below runs if the write fails.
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

        // The previous primary's entry is replaced before the new primary's, and only after the db
        // write succeeded. Unlike setClusterGroupPrimary, this path sends no NFS mark, gateway
        // cache update or trust store merge.
        rpcCommonUtil.addClusterGroupConf(prevPrimaryCcConf);
        rpcCommonUtil.addClusterGroupConf(cgConf);
        s3HBRespSendCGTable();
        raiseEndPointsUpdatedAlarm("API Server endpoints changed by updating ClusterGroup Primary.");

        return ClusterGroupAddResponse.newBuilder()
                .setStatus(status)
                .build();
    }
}

package com.galvitor.fs.cldb;

import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.bo.PolicyVolumeBOF;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.util.MapRFSUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cluster group helpers that talk to the local CLDB over RPC with root credentials. The
 * configuration, RPC utility and server are static singletons captured once at class load.
 */
public class ClusterGroup {

    private static final Logger LOG = LogManager.getLogger(ClusterGroup.class);
    private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    private static CLDBRpcCommonUtils rpcCommonUtil = CLDBRpcCommonUtils.getInstance();

    private static CLDBServer cldbServer = CLDBServerHolder.getInstance();

    private final VolumeManager volumeManager;

   
    /**
     * A null creds is replaced by root credentials. The lookup goes by name when name is non-null,
     * otherwise by mount path. A null reply or any exception is turned into a response with status
     * 10009 instead of being thrown, so callers only need to check getStatus().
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
     * Switches an existing volume between read-write and mirror mode. mirrorType is matched
     * case-insensitively against "rw", "mirror", "0" and "1"; anything else returns 22. Standard
     * volumes and volumes already in the requested mode return 0 without sending an RPC. An audit
     * volume can't become a mirror (22). A mirror operation in progress returns 115, and other
     * failures return 22.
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

        if (convertToMirror) {
            volTargettype = 2;
        }

        // Only target type 2 (mirror) gives true; the default target type 3 (read-write) gives
        // false.
        boolean ismirror = ((volTargettype == 1) ||
                (volTargettype == 2));

        // Ask the CLDB to change the mirror mode
        CLDBProto.VolumeChangeMirrorModeRequest.Builder volumeCmmr = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder();
        volumeCmmr.setVolumeName(rwVolumeName);
        volumeCmmr.setMirrorMode(ismirror);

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
        // Returns 0 on success and 22 when the RPC can't be sent or parsed. Otherwise it returns
        // the CLDB status unchanged, so a CLDB status of 22 looks the same as a local send
        // failure.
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
     * Sends every property to the CLDB as a trimmed key/value pair with load set to false. An
     * empty Properties object sends an empty parameter list. A non-String key or value throws
     * inside the loop and, like any RPC failure or non-zero status, makes the method return false.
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
     * Makes the local copy of volName match this cluster's role in the group, and returns 0 on
     * success. Errors come back as 22, 10009 (CLDB unreachable on create), 10003 (mount or mirror
     * start failed), or 11 (passed through unchanged from the remove RPC). mountPath must be
     * non-null even when the volume is found by name, because it is trimmed outside any try block.
     */
    private int updateVolumeToBeSynced(String primaryClusterName, String mountPath, String volName) {
        if (primaryClusterName == null || primaryClusterName.isEmpty()) {
            LOG.error("updateVolumeToBeSynced: Primary Cluster Name is empty");
            return 22;
        }
        Security.CredentialsMsg creds = buildRootCredentials();
        // lookup  volumes
        CLDBProto.VolumeLookupResponse vLookUpResp = volumeLookup(creds, volName, mountPath);
        int volId = -1;
        if (vLookUpResp.getStatus() == 0) {
            volId = vLookUpResp.getVolInfo().getVolumeId();
            LOG.info("updateVolumeToBeSynced: Found volume with name {} and volumeId {}", volName, volId);
        }
        // When the lookup fails this is called with -1. vProps is read only inside the volId != -1
        // branch below.
        CLDBProto.VolumeProperties vProps = volumeManager.getVolumeProperties(volId);
        String localClusterName = conf.getClusterName();
        LOG.info("CurrClusterName : {} , PrimaryClusterName {}", localClusterName, primaryClusterName);
        boolean isPrimary = primaryClusterName.equals(localClusterName);
        final MapRFileSystem fs = MapRFSUtil.getMapRFileSystem("mapr");
        if (volId != -1) {
            // A non-primary cluster removes any existing local copy, mirror or not, so it can be
            // recreated as a mirror of the primary. The primary only acts when its copy is a
            // mirror, which it turns back into a read-write volume.
            if(!isPrimary || (isPrimary && vProps.getIsMirrorVol())){
                if(!isPrimary) {
                    LOG.info("updateVolumeToBeSynced: will try to delete volume with name {}", volName);
                    try {
                        // A mounted volume is unmounted before removal. If the unmount fails, the
                        // method returns 22 and the volume is left in place.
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
                        // Status 11 is returned as is, while every other remove failure is folded
                        // into 22, so callers can tell the two apart.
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
        if (vLookUpResp.getStatus() != 0) {
            volId = -1;
            LOG.info("Volume with name {} not found, will try to create one", volName);
        }
        String rwVolumeMountDir = null;
        CLDBProto.VolumeCreateRequest.Builder volumeCreate = CLDBProto.VolumeCreateRequest.newBuilder();

        // Strips trailing slashes, for example "/apps/x//" becomes "/apps/x". A mountPath of "/"
        // becomes "".
        rwVolumeMountDir = mountPath.replaceAll("\\/+$", "");
        CLDBProto.VolumeProperties.Builder volProps = CLDBProto.VolumeProperties.newBuilder()
                .setMountDir(rwVolumeMountDir)
                .setVolumeName(volName);
        
        if (volId == -1) { // volume not found, will try to create it
            if (!isPrimary) {
                CLDBProto.MirrorInfo.Builder mirror = CLDBProto.MirrorInfo.newBuilder()
                        .setSrcVolumeName(volName)
                        .setSrcClusterName(primaryClusterName);
                CLDBProto.MirrorInfo destMirrorInfo = mirror.build();
                // The destination is created read-only as a mirror of the same-named volume on the
                // primary cluster.
                volProps.setReadOnly(true);
                volProps.setIsMirrorVol(true);
                volProps.setMirrorInfo(destMirrorInfo);
                // A destination mirror volume gets the cluster group mirror scheduling policy
                int mirrorPolicy = PolicyVolumeBOF.getInstance().getPolicyIdWithPolicyName("Cluster Group Mirroring Policy");
                /* set normal data policy for keycloak volume */
                if (volName.equals("mapr.keycloak")) {
                    mirrorPolicy = PolicyVolumeBOF.getInstance().getPolicyIdWithPolicyName("Normal data");
                }
                volProps.setMirrorSchedulingPolicyId(mirrorPolicy);
                // Picks the enum constant by ordinal position, so reordering Common.VolumeType
                // would change the type of the created mirror.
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
                // Stays -1 when the response carries no volume ID. In that case no mirror is
                // started and the method returns 0 even on a non-primary cluster.
                volCreatedId = (resp.hasVolProperties() &&
                        resp.getVolProperties().hasVolumeId())
                        ?
                        resp.getVolProperties().getVolumeId()
                        :
                        -1;

                if (resp.getStatus() == 0) {
                    LOG.info("Successfully created volume: '" + volName + "'");
                    if (resp.hasErrMsg()) {
                        String msg = resp.getErrMsg();
                        if ((msg != null) && (!msg.trim().isEmpty())) {
                            LOG.error(msg);
                        }
                    }
                }

                // rwVolumeMountDir is the result of replaceAll and is never null here, so the
                // mount runs whenever creation returned status 0.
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
                cldbServer.reInitPolicyServer();
                if (isPrimary || volCreatedId == -1) {
                    return 0;
                }
                // Starts the mirror on the local cluster with roll-forward and source-snapshot
                // deletion enabled, no full mirror, and no user-defined snapshot.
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
     * Each section of the response is optional and applied on its own, in this fixed order. A
     * missing section leaves the matching state untouched.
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
     * Returns false until the cluster group is inited. After that, it reports the primary flag
     * from this cluster's own group configuration.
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
     * Returns the first configuration flagged as primary. Returns null when the cluster group
     * isn't inited or no configuration carries the flag.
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
     * Any exception while reading the truststore is reported as "not present".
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
     * The truststore file is made writable before the self check, so this happens even when
     * nothing is removed. Errors are logged and swallowed, so callers get no signal of failure.
     */
    void removeCgSslTrustStore(String clusterName) {
        try {
            String tmpSsl_truststorePath = conf.getMapRInstallDir() + "/conf/" + "ssl_truststore";
            File file = new File(tmpSsl_truststorePath);
            if (file.exists() && !file.canWrite()) {
                file.setWritable(true);
            }
            String selfName = conf.getClusterName();
            // This cluster's own entry is never removed from the truststore.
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
     * Adds the received cluster's root CA under its cluster name. As with removal, failures are
     * only logged.
     */
    void mergeCgSslTrustStore(CLDBProto.ClusterGroupConf rcvCgConf) {
        try {
            String tmpSsl_truststorePath = conf.getMapRInstallDir() + "/conf/" + "ssl_truststore";
            File file = new File(tmpSsl_truststorePath);
            if (file.exists() && !file.canWrite()) {
                file.setWritable(true);
            }
            String selfName = conf.getClusterName();
            // This cluster's own root CA is never merged back into its truststore.
            if (selfName.equals(rcvCgConf.getClusterName())) {
                // Must not merge self cluster rootcacert into the truststore
                return;
            }
            Util.AddToTruststore(rcvCgConf.getRootCaContent(), rcvCgConf.getClusterName(), tmpSsl_truststorePath, true);
        } catch (Exception e) {
            LOG.error("Exception while creating merged cert file for clustergroup " + e.toString());
        }
    }

}

package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbResultScanner;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.util.EmailUtil;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MutableInt;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

 public class ClusterGroup {
     private static final Logger LOG = LogManager.getLogger(ClusterGroup.class);

    private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    private static CLDBRpcCommonUtils rpcCommonUtil =  CLDBRpcCommonUtils.getInstance();
    private static CLDBServer cldbServer = CLDBServerHolder.getInstance();

    private static MapRDbUtils clusterGroupDb;
    private static MapRDbUtils externalServerDb;
    private CLDBProto.ClusterInstallType getClusterInstallType() {
        String clusterLocationPath = conf.getMapRInstallDir() + "/conf/cloudtype";
        String clusterLocation  = new String();

        try {
            clusterLocation = Files.readString(Paths.get(clusterLocationPath)).trim();
        } catch (Exception e) {
           LOG.error("getClusterInstallType: failed to read location path: " + clusterLocationPath + ", Marking Manual install " +  e);
        }
        if (clusterLocation.isEmpty()) {
            return CLDBProto.ClusterInstallType.MANUAL_INSTALL;
        }
        return CLDBProto.ClusterInstallType.AUTO_INSTALL;
    }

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

    private String getRootCaContent() {
        String rootCaFilePath = conf.getMapRInstallDir() + "/conf/ca/root-ca.crt";

        try {
            String rootCaFileContent = Files.readString(Paths.get(rootCaFilePath));
            return rootCaFileContent;
        } catch (IOException e) {
            LOG.error("getRootCaContent: Failed to read: " + rootCaFilePath + " content, err: " + e.toString());
            return new String();
        }
    }

    private String getChainCaContent() {
        String chainCaFilePath = conf.getMapRInstallDir() + "/conf/ca/chain-ca.pem";

        try {
            String chainCaFileContent = Files.readString(Paths.get(chainCaFilePath));
            return chainCaFileContent;
        } catch (IOException e) {
            LOG.error("getChainCaContent: Failed to read: " + chainCaFilePath + " content, err: " + e.toString());
            return new String();
        }
    }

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

    // Stitches together the IP:PORT tuple to generate a string
    // OP: "IP1:PORT1 IP2:PORT2", joined by a space
    private String getCldbExternalIps() {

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

    private void loadExternalServerTable() throws Exception {
        int numExtServers = 0;
        int numExtNFS = 0;
        int numExtS3 = 0;

        long startTime = System.currentTimeMillis();

        LOG.info("loadExternalServerTable: Loading External Server Table");
        try {
            MapRDbResultScanner dbScanner = externalServerDb.getScanner(null, null);
            MapRDbKeyValue result = new MapRDbKeyValue(true);
            while ((result = dbScanner.next()) != null) {
                String extServer = new String(result.getKey());
                CLDBProto.ExternalServer extServ=null;
                try {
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
            long now = System.currentTimeMillis();
            LOG.info("loadExternalServerTable: Read {} entries from {} table in {}ms", numExtServers, "ExternalServerKvStore", (now - startTime));
            LOG.info(" External NFS:{} External S3:{}",
                    numExtNFS, numExtS3);
        } catch (Exception e) {
            LOG.error ("loadExternalServerTable: Exception: " + e.toString()) ;
        }
    }

    /* Reads the MapR-DB table and populate ClusterGroup Table */
    private void loadClusterGroupTable()  throws Exception {
        int numClusters = 0;

        // Clear old state
        rpcCommonUtil.clearClusterGroupMap();

        // Initialize entry for self, this should never fail
        try {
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
        dbScanner = clusterGroupDb.getScanner(null, null);
        MapRDbKeyValue result = new MapRDbKeyValue(true);
        try {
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
            throw new Exception ("Failed to generate first key in cg table");
       }
    }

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
                LOG.info("Adding to truststore cluster:"+cgConf.getClusterName());

                mergeCgSslTrustStore(cgConf);
            }
        } //for
        return 0;
    }

    public CLDBProto.ClusterGroupConf RegenCGConf(CLDBProto.ClusterGroupConf cgConf) {

      // Copy server lists from the given conf
      String apiServerStr = cgConf.hasApiIps()?cgConf.getApiIps():"";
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
        MutableInt err = new MutableInt();
        byte[] ticketBytes = com.galvitor.security.Security.DecodeDataFromKeyFile(
            cgConf.getCcTicket().getBytes(), err);
        if (err.GetValue() != 0 || ticketBytes == null
            || ticketBytes.length == 0) {
            LOG.error("addCrossClusterTicket: "
                + "Failed to get byte[] from serialized ticket");
            return err.GetValue();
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

    private com.galvitor.fs.proto.Security.CredentialsMsg buildRootCredentials() {
        com.galvitor.fs.proto.Security.CredentialsMsg.Builder credsBuilder =
                com.galvitor.fs.proto.Security.CredentialsMsg.newBuilder()
                    .setUserName("root")
                    .setUid(0)
                    .addGids(0);
        return credsBuilder.build();
    }

}

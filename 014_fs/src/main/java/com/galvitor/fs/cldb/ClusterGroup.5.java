package com.galvitor.fs.cldb;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.listsorter.ClusterGroupSorter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MutableInt;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves cluster group entries and external NFS and S3 server entries. State lives in static
 * fields, so every instance shares the same tables and lookups.
 */
public class ClusterGroup {
    private static final Logger LOG = LogManager.getLogger(ClusterGroup.class);

    private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private static CLDBRpcCommonUtils rpcCommonUtil = CLDBRpcCommonUtils.getInstance();
    private static CLDBServer cldbServer = CLDBServerHolder.getInstance();

    private static MapRDbUtils clusterGroupDb;
    private static MapRDbUtils externalServerDb;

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
        // Newlines are collapsed so the request is logged on one line.
        LOG.debug("listCluster: req:{}", req.toString().replaceAll("[\n]{1,}", " "));

        // A named lookup returns that single entry and skips sorting, filtering, paging and
        // external servers.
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
            // External servers are attached only to the first page (start 0), so later pages don't
            // repeat them. A request without a limiter reads the protobuf default, which has start
            // 0, so it gets them too.
            if (req.getLimiter().getStart() == 0) {
                externalServers = rpcCommonUtil.getExternalServers();
            }
        }

        // Sort the client request using sort key.
        if (req.hasSortKey()) {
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
            // If a filter is rejected, the response carries only status 22, with no error message
            // or total.
            filterables = FilterUtil.applyFilters(filterables, req.getFilterList(), null);
        } catch (Exception e) {
            LOG.debug("volumeList: Invalid filter while processing cross cluster entries", e);
            return CLDBProto.ClusterGroupListResponse.newBuilder().setStatus(22).build();
        }

        int numFilteredItems = filterables.size();

        // Limit the length of client response.
        CLIProto.Limiter limiter = req.hasLimiter() ? req.getLimiter() : null;
        // For descending order the list is reversed before the limiter is applied, so the first
        // page holds the last entries in sort order.
        if (req.hasSortDescending() && req.getSortDescending()) {
            filterables = FilterUtil.getReversedSubList(filterables, limiter);
        } else {
            filterables = FilterUtil.getSubList(filterables, limiter);
        }
        clusterList = new ArrayList<CLDBProto.ClusterGroupConf>(filterables.size());
        for (ClusterGroupConfFilterable cccf : filterables) {
            clusterList.add(cccf.cgConf);
        }

        // The total is the filtered cluster count before paging, plus any external servers
        // attached. For example, 12 clusters pass the filters, the page holds 5 and there are 3
        // external servers: the total is 15 on the first page and 12 on later pages.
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

    public List<CLDBProto.ClusterGroupConf> getClusterGroupConfsForNfs(boolean isLoopBackNfs) {

        if (!isInited()) {
            LOG.info("getClusterGroupConfsForNfs: cluster group table is not inited");
            return new ArrayList<CLDBProto.ClusterGroupConf>();
        }

        List<CLDBProto.ClusterGroupConf> ccGroups = getClusterGroupConfs();

        List<CLDBProto.ClusterGroupConf> nfsCcGroups = new ArrayList<CLDBProto.ClusterGroupConf>();

        for (CLDBProto.ClusterGroupConf ccEntry : ccGroups) {
            CLDBProto.ClusterGroupConf.Builder nfsCcEntry = CLDBProto.ClusterGroupConf.newBuilder();
            nfsCcEntry.setClusterName(ccEntry.getClusterName());
            // Internal and external CLDB addresses are joined into one space-separated field. For
            // example, "a:1 b:2" and "c:3" give "a:1 b:2 c:3". An empty external list leaves a
            // trailing space.
            nfsCcEntry.setCldbIps(ccEntry.getCldbIps() + " " + ccEntry.getCldbExtIps());

            // Each entry gets either the server ticket (non-loopback) or the root CA content
            // (loopback), never both.
            if (!isLoopBackNfs) {
                nfsCcEntry.setServerTicket(ccEntry.getServerTicket());
            } else {
                nfsCcEntry.setRootCaContent(ccEntry.getRootCaContent());
            }
            nfsCcGroups.add(nfsCcEntry.build());
        }

        return nfsCcGroups;
    }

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
            // Only NFS entries are returned. Other server types are logged and dropped.
            if (caseType ==CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS) {
                    extNfsServers.add(externalServers.get(i).getExtNfs());
            }
        	LOG.debug("getExternalNfsServersForNfs: externalServer type:{}.", caseType);
        }

        return extNfsServers;
    }

    /**
     * Synchronized, so batches from concurrent callers don't interleave. Returns the number of
     * servers updated. A return of 0 covers both a non-primary cluster and every update failing.
     */
    synchronized public int UpdateExternalNfsExports(CLDBProto.GetNfsExportsResponse info){
        boolean ret = false;
        int count = 0;

        CLDBProto.ClusterGroupConf selfConf = rpcCommonUtil.getClusterGroupConf(
                conf.getClusterName());
        // A missing self entry counts as not primary.
        boolean isCurClusterPrimary = (selfConf != null) && (selfConf.getIsClusterGroupPrimary());

        if(!isCurClusterPrimary) {
            String msg = "cluster " +  conf.getClusterName() + " is not cluster group primary";
            LOG.error("UpdateExternalNfsExports : failed update as " + msg);
            return 0;
        }

        for (CLDBProto.ExternalNfsServer server : info.getServerList()) {
            ret = rpcCommonUtil.updateExternalNFSExports(server);
            // One server's failure doesn't stop the others.
            if (!ret) {
                LOG.info("updateExternalNFSExports: failed for {} ip {} numExports {}", server.getName(), server.getIps(), server.getExportsCount());
                continue;
            }
            count++;
        }
        return count;
    }

    public List<CLDBProto.ClusterToMossList> getCGMossList() {
        if (!isInited()) {
            LOG.info("getCGMossList: Cluster group is not inited");
            return new ArrayList<CLDBProto.ClusterToMossList>();
        }

        List<CLDBProto.ClusterGroupConf> ccGroups = getClusterGroupConfs();

        List<CLDBProto.ClusterToMossList> mossList = new ArrayList<CLDBProto.ClusterToMossList>();

        for (CLDBProto.ClusterGroupConf ccEntry : ccGroups) {
            // Only clusters with a non-empty moss server list appear. External moss IPs are copied
            // only when set.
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
     * Returns an empty string when there is no primary entry.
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
     * Falls back to FORWARD when there is no primary or it has no mode set.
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
     * Returns 0 on success and 5 on a write failure. The previous primary is written first. If
     * that write fails, the new entry is not written at all.
     */
    private int addClusterToDbTable(CLDBProto.ClusterGroupConf cgConf, CLDBProto.ClusterGroupConf prevPrimaryCcConf) {

        if (prevPrimaryCcConf != null) {
            try {
                // Keys are cluster name bytes in the platform default charset. Removals encode
                // names the same way, so the keys match.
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
     * Stops at the first failed delete and returns 5. Names deleted before it stay deleted.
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
     * Entries that are neither NFS nor S3 are skipped. A failed S3 encryption skips only that
     * entry. An IOException returns 5 at once and leaves earlier entries stored.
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
                    // S3 entries are stored encrypted. The in-memory copy added below is the
                    // unencrypted one that was passed in.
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

            // Added to memory only after the table write succeeds, so a failed write never leaves
            // an entry that exists only in memory.
            rpcCommonUtil.addExternalServer(extServer);

            LOG.info("addExternalServers: Adding external server succeded: " + servName);
        }

        return 0;
    }

    /**
     * The in-memory entry is removed only after the table delete succeeds. On failure, both stay
     * as they were.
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

        if (externalServerNames.size() == 0) {
            LOG.debug("removeExternalServers: returning as list is empty");
            return 0;
        }

        // Same order as the single delete. The first failure returns 5, and earlier names are
        // already removed from both the table and memory.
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

        // Moss servers keep internal and external addresses in separate fields. API and dbgateway
        // servers each get one list.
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
        // The ticket generator takes the group ids as an int array, so the list is copied.
        int[] gids = new int[maprCreds.getGidsCount()];
        int index = 0;
        for (int gid : maprCreds.getGidsList()) {
            gids[index] = gid;
            index++;
        }

        // The cluster key ticket and the CLDB server ticket below come from the same credentials
        // with maximum expiry. Both must generate and encode, or init fails with an exception.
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

        byte[] encodedccticket = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(ccTicketAndKey.toByteArray(), mutableErr);

        // The error holder is shared by every security call here, so it is checked right after
        // each encode.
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
        CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
        CLDBProto.ClusterInstallType installtype = getClusterInstallType();
        String clusterId = licenseMgr.getClusterID();
        String clusterName = conf.getClusterName();
        // A new self entry always starts in FORWARD mode. getS3GNSMode reads this back from the
        // primary.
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

        // This cluster's own entry is created as the group primary.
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

        // There is no previous primary to rewrite, so only the self entry is written. Any failure
        // throws, so init never finishes without it.
        int status = addClusterToDbTable(ccConf, null);

        if (status != 0) {
            LOG.error("initClusterGroupTable: Failed to add self entry. clustername:{} id:{} cldbIntIpsStr:{} cldbExtIpsStr:{} apiips:{}",
                    clusterName, clusterId, cldbIntIpsStr, cldbExtIpsStr, apiServer.toString());
            throw(new Exception("Failed to add self entry in cg table"));
        }
    }

    private void fetchCldbIps(StringBuilder cldbInternalIps, StringBuilder cldbExternalIps) {
        List<Common.IPPort> activeCldbs = new ArrayList< >();
        List<Common.IPPort> inactiveCldbs = new ArrayList< >();
        List<Common.IPPort> externalCldbs = new ArrayList<>();
        List<Common.IPPort> externalInactiveCldbs = new ArrayList<>();

        cldbServer.getAllCLDBIps(activeCldbs, inactiveCldbs, externalCldbs, externalInactiveCldbs);

        // Active CLDBs are appended before inactive ones, so they come first in each string. For
        // example, active "a:1" and inactive "b:2" give "a:1 b:2".
        ipPortsToString(activeCldbs, cldbInternalIps);
        ipPortsToString(inactiveCldbs, cldbInternalIps);

        ipPortsToString(externalCldbs, cldbExternalIps);
        ipPortsToString(externalInactiveCldbs, cldbExternalIps);
    }

    private void ipPortsToString(List<Common.IPPort> ipPorts, StringBuilder sb) {
        // A null list or builder leaves the output unchanged.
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
            ipAddrList = Util.getIpAddrListFromIp(ipport.getHostsList(), ipport.getHostIpAddrsList());

            for (CLDBRpcCommonUtils.IpAddr ipAddr : ipAddrList) {
                // The builder is shared across calls, so a space goes before every entry except
                // the very first. The string has no leading or doubled spaces.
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
}

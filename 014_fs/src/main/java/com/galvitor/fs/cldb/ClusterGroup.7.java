package com.galvitor.fs.cldb;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.iam;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterGroup {
	private static final Logger LOG = LogManager.getLogger(ClusterGroup.class);
	private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
	private static CLDBRpcCommonUtils rpcCommonUtil = CLDBRpcCommonUtils.getInstance();

    /**
     * Tells clusterName that this cluster is the primary for the reset. It does nothing until the
     * table is initialised, and failures are only logged.
     */
    public void resetClusterGroupTable(String clusterName) {
    	if (!isInited())  {
			LOG.info("resetClusterGroupTable: cluster group table is not inited");
			return;
		}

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
	 * Returns null on a null request, no connection or an exception. A parsed reply with non-zero
	 * status is still returned, so callers must check getStatus.
	 */
	private synchronized CLDBProto.ClusterGroupSyncResponse pullClusterGroupTable(CLDBProto.ClusterGroupConf primaryConf, CLDBProto.ClusterGroupSyncRequest req) {
		if (req == null) {
			LOG.info("pullClusterGroupTable: called with null request");
			return null;
		}

		// Newlines are collapsed so each protobuf dump stays on one log line.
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
	 * A primary has nothing to pull and reports success. Status 11 from the primary is passed
	 * through without logging, and every other failure maps to 22.
	 */
	private synchronized int pullSSOConf(Security.CredentialsMsg creds) {
		CLDBProto.ClusterGroupConf selfCgConf = rpcCommonUtil.getClusterGroupConf(conf.getClusterName());
		if (selfCgConf.getIsClusterGroupPrimary()) {
			return 0;
		}
		// With no caller credentials, root credentials are used for the request.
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
        CLDBProto.SsoSetConfigResponse ssoSetResp = SsoConfiguration.getInstance().addSsoConfEntry(resp.getSsoParams());
		if(ssoSetResp.getStatus() != 0) {
			LOG.error("pullSSOConf: failed: status:{}, err:{}", ssoSetResp.getStatus(), resp.getErrMsg());
			return ssoSetResp.getStatus();
		}

		return 0;
	}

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
		// Any invalid pulled entry rejects the whole pull with 22 before anything local has
		// changed.
		for (CLDBProto.ClusterGroupConf cgConf : inConfs) {
			String errmsg = null;

			LOG.debug("updateTable: primaryMap: clustername: " + cgConf.getClusterName() + " : " + cgConf.toString());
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
		Map<String, CLDBProto.ClusterGroupConf> removeMap = new HashMap<>();

		// 4. updateTable table with the updatemap and add/sync self entry
		sortPulledClusters(existingMap, primaryMap, updateMap, removeMap);
		// Skip deleting self entry in the removemap
		removeMap.remove(selfTuple);

		// Before this point the self key was dropped from removeMap, so this cluster's own entry
		// is never deleted even if the primary no longer lists it.
		if(removeMap.size() > 0) {
			isApiServerUpdated = true;
			sendMossHB = true;
			sendNFSHB = true;
			LOG.info("removeCluster: API Server endpoints updated. Cluster(s) removed.");
		}

		// Removals run before the update loop on purpose: the in-memory table is keyed by name, so
		// a cluster re-created under the same name with a new id loses its old entry here and is
		// then treated as new below. Reversing the order would delete the freshly added entry.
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
		for (CLDBProto.ClusterGroupConf cgConf : updateMap.values()) {
			String clustername = cgConf.getClusterName();
			boolean needDBUpdate = false;

			// The self entry is not written here. It is kept for the comparison that decides
			// whether to push our own conf to the primary.
			if (clustername.equals(conf.getClusterName())) {
				curClusterConf = cgConf;
				continue;
			}

			if(cgConf.getIsClusterGroupPrimary()) {
				// A second primary is only logged, and processing continues with this entry.
				if(!cgConf.getClusterName().equals(cgPrimaryConf.getClusterName())) {
					LOG.fatal("updateTable: Multiple cluster group primary detected. prev:{}, cur:{} cluster {}.",
						cgPrimaryConf.getClusterName(), cgConf.getClusterName(), conf.getClusterName());
				}
				// matchCGConf does not compare S3GNS mode, so a mode change on the primary's entry
				// is caught here and forces the DB write even when every other field matches.
				if(cgConf.hasS3GNSMode() && (!cgPrimaryConf.hasS3GNSMode() || cgConf.getS3GNSMode() != cgPrimaryConf.getS3GNSMode())) {
					LOG.info("Updating S3GNS https mode to:" + cgConf.getS3GNSMode().name());
					sendMossHB = true;
					needDBUpdate = true;
				}
			}

			CLDBProto.ClusterGroupConf existingConf = rpcCommonUtil.getClusterGroupConf(clustername);
			// If an entry with this name but a different id is still present because its removal
			// failed, neither branch runs. Without an S3GNS change the entry is left as is until a
			// later pull.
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
					if (!cgConf.getCldbIps().equals(existingConf.getCldbIps()) ||
					    !cgConf.getCldbExtIps().equals(existingConf.getCldbExtIps()))  {
						sendNFSHB = true;
					}
					if (!cgConf.getDbgatewayIps().equals(existingConf.getDbgatewayIps())) {
						updateDBgatewayCLDBCache(clustername, cgConf.getDbgatewayIps());
					}
					needDBUpdate = true;
					LOG.info("Replacing existing entry:" + existingConf.toString().replaceAll("[\n]{1,}", " ") + " with:" + cgConf.toString().replaceAll("[\n]{1,}", " "));
				} else {
					LOG.debug("No change in cg entry:" + cgConf.toString().replaceAll("[\n]{1,}", " "));
				}
			} else if (existingConf == null){
				LOG.info("Pulling new entry: " + cgConf.toString().replaceAll("[\n]{1,}", " "));
				//API Server, S3 Server and NFS need to be notified
				isApiServerUpdated = true;
				sendMossHB = true;
				sendNFSHB = true;
				needDBUpdate = true;
				//add cross cluster ticket for the new cluster
				status = addCrossClusterTicket(cgConf);
				// The notification flags are already set, so the alarm and heartbeats still fire,
				// but this cluster gets no cache, trust store or table entry on this pass.
				if (status != 0) {
					LOG.error("updateTable: Invalid key, failed to add cluster {} to db table ", clustername);
					continue;
				}
				// Update DBGateway CLDB cache
				updateDBgatewayCLDBCache(clustername, cgConf.getDbgatewayIps());
				mergeCgSslTrustStore(cgConf);
			}
			// The DB table is written before the in-memory table. If the write fails, the old
			// in-memory entry stays, so the next pull sees the difference again and retries.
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


		// Notifications go out once, after all entries are processed, whether or not individual
		// entries failed.
		if (isApiServerUpdated) {
			raiseEndPointsUpdatedAlarm("API Server endpoints changed. Updated from Cluster Group primary.");
		}
		if (sendMossHB) {
			s3HBRespSendCGTable();
		}
		if (sendNFSHB) {
			markNfsForCgUpdate();
		}

		// The primary does not list this cluster and no self-add was requested, so this cluster's
		// entry is neither pushed nor refreshed.
		if ((curClusterConf == null) && (addSelfEntry == false))  {
		    LOG.warn("Stale cluster group: Self entry not present with primary:" + cgPrimaryConf.getClusterName());
		    LOG.warn("This can happen when remove cluster is executed on primary but didn't reach us");
			return status;
		}

		CLDBProto.ClusterGroupConf selfConf = rpcCommonUtil.getClusterGroupConf(conf.getClusterName());
		// When addSelfEntry is false, the return above guarantees curClusterConf is set, and the
		// short-circuit keeps matchCGConf from ever seeing a null first argument.
		if ((addSelfEntry == true) ||
		    (matchCGConf(curClusterConf, selfConf) == false)) {
			status = addSelfToPrimary(cgPrimaryConf);
			if (status != 0) {
				String msg = " failed to add/update exiting self to cluster group primary " + cgPrimaryConf.getClusterName();
				LOG.error("updateTable: Failed with err: {}, {}, will try again", status, msg);
			}
		}

		// status holds only the most recent step's result, so an earlier per-cluster failure can
		// be overwritten by a later success.
		return status;
	}

	/**
	 * A primary keeps its own external server list and never overwrites it from a pull.
	 */
	private synchronized int updateExternalServerTable(List<CLDBProto.ExternalServer> extServers) {
		int status = 0;
		CLDBProto.ClusterGroupConf selfCgConf = rpcCommonUtil.getClusterGroupConf(conf.getClusterName());
		if (selfCgConf.getIsClusterGroupPrimary()) {
			return 0;
		}
		Map<String, CLDBProto.ExternalServer> existingMap = new HashMap<>();
		for (CLDBProto.ExternalServer extServer : rpcCommonUtil.getExternalServers()) {
			// Any case other than EXTNFS is read as an S3 server, and the name is the key in both
			// maps.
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

		// Removals go before additions. A removal failure returns early and skips both the
		// additions and the notifications.
		status = removeExternalServers(new ArrayList<>(removeMap.keySet()));
		if (status != 0) {
			LOG.error("updateExternalServerTable: Failed to remove externalservers");
			return status;
		}
		status = addExternalServers(new ArrayList<>(updateMap.values()));
		if (status != 0) {
			LOG.error("updateExternalServerTable: Failed to adde xternalservers");
			return status;
		}

		// NFS and S3 are told only when something changed and both table steps succeeded.
		if (removeMap.size() > 0 || updateMap.size() > 0) {
			markNfsForCgUpdate();
			s3HBRespSendCGTable();
		}

		return status;
	}

	/**
	 * Entries are keyed by clusterName:clusterId. Every shared key goes to updateMap unfiltered,
	 * and change detection is left to the caller. Matched keys are removed from primaryMap, so the
	 * caller's map is consumed. Example: existing {a:1, b:2}, pulled {a:1, c:3} gives update {a:1,
	 * c:3} and remove {b:2}.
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
	 * Unlike sortPulledClusters, unchanged shared entries are left out of updateMap, so only real
	 * differences are re-added.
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
	 * Names are not compared because callers already match by name. NFS servers compare IPs only.
	 * S3 servers also compare both keys.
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
	 * clusterId, the primary flag and S3GNS mode are not among the compared fields.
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
	 * Queries this cluster's own S3 server for account id 0. Every failure, including exceptions,
	 * yields null with debug-level logging only.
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
}

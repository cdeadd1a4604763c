package com.galvitor.fs.cldb;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.balancers.ContainerMoveTracker;
import com.galvitor.fs.cldb.balancers.DiskBalancer;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.cldb.replication.ContainerCreationTracker;
import com.galvitor.fs.cldb.replication.RoleBalancer;
import com.galvitor.fs.cldb.timer.SnapshotCheckAndCreate;
import com.galvitor.fs.cldb.topology.ClusterStats;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.KeyCloakUserGroupHelper;
import com.galvitor.security.UnixUserGroupHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

	/**
	 * Handles a request to stop mirroring on a mirror volume by marking the
	 * volume's mirror info as stop-mirror-in-progress.
	 */
	public CLDBProto.MirrorStopResponse stopMirror(RpcCallContext context,
			CLDBProto.MirrorStopRequest mReq) {
		CLDBProto.MirrorStopResponse.Builder response = CLDBProto.MirrorStopResponse
				.newBuilder();
		response.setCreds(this.cldbCreds);
		String volumeName = mReq.getVolumeName();
		Security.CredentialsMsg creds = getUserCreds(context, (mReq
				.hasDestCreds() ? mReq.getDestCreds() : null));
		// Unresolved credentials return before the audit record is filled, so that record gets no
		// creds, op or resource.
		if (creds == null) {
			return response.setStatus(1).build();
		}
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setCreds(creds);
		auditRecord.setOp(AuditRecord.Op.volumeMirrorStop);
		auditRecord.setResource(volumeName);

		if (!this.cldb.isRunning()) {
			LOG.debug(
					"MirrorStop Request " + "Volume name : {} "
							+ "No FileServers or CLDB not initialized. CLDB State {}",
					volumeName, this.cldb.getCLDBState());
			response.setStatus(11);
			return response.build();
		}

		// The lookup goes by volume id. The name is used only for the audit record and log text,
		// and an id of -1 gives status 2 without taking the lock.
		int volumeId = mReq.getVolumeId();
		if (volumeId == -1) {
			return response.setStatus(2).build();
		}

		// The per-volume lock covers only the validation below. The finally releases it on every
		// return path, and volumeUpdate runs after it has been released.
		this.volumeMap.volumesLock.lock(volumeId);
		try {
			VolumeInfoInMemory volInfo = this.volumeMap
					.getVolumeInfoInMemory(volumeId);
			if (volInfo == null) {
				return response.setStatus(2).build();
			}

			CLDBProto.VolumeProperties volProps = this.volumeMap
					.getVolumeProperties(volumeId);
			// A caller other than FC needs both srcCreds in the request and VOLUME_RESTORE_MASK on
			// the volume. Missing either one gives status 1.
			if (!isCallerFC(creds)
					&& (!mReq.hasSrcCreds() || !this.volumeManager
							.canPerformAction(volProps, creds,
									SecurityCommandHelper.VOLUME_RESTORE_MASK, null))) {
				return response.setStatus(1).build();
			}

			if (!volProps.getIsMirrorVol()) {
				LOG.error("Cannot process stop mirror op for volume "
						+ volProps.getVolumeName()
						+ " as volume is not of type mirror");
				return response.setStatus(22).build();
			}

			CLDBProto.MirrorInfo mInfo = volProps.getMirrorInfo();
			// A rollforward, a conversion or an earlier stop already in progress refuses the
			// request with 115. A repeated stop therefore fails until the first one clears the
			// flag.
			if ((mInfo
					.getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS)
					|| (mInfo
							.getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED)
					|| (mInfo.getStopMirrorInProgress())) {
				LOG.error("Cannot process stop mirror op for volume "
						+ volProps.getVolumeName()
						+ " as the current mirror state of the volume is "
						+ mInfo.getMirrorStatus());
				return response
						.setStatus(115)
						.build();
			}
		} catch (Exception e) {
			LOG.error("Exception in processing stop mirror op for volume "
					+ volumeId + ". Message is " + e.getLocalizedMessage());
			return response
					.setStatus(10003)
					.build();
		} finally {
			this.volumeMap.volumesLock.unlock(volumeId);
		}

		// The update carries only the volume id and a MirrorInfo with stopMirrorInProgress set.
		// The request is built with STATE_UPDATE as its mirror op.
		CLDBProto.MirrorInfo mInfo = CLDBProto.MirrorInfo.newBuilder()
				.setStopMirrorInProgress(true).build();

		CLDBProto.VolumeProperties newProps = CLDBProto.VolumeProperties
				.newBuilder().setVolumeId(volumeId).setMirrorInfo(mInfo)
				.build();

		CLDBProto.VolumeUpdateRequest req = CLDBProto.VolumeUpdateRequest
				.newBuilder()
				.setVolProperties(newProps)
				.setMirrorOp(
						CLDBProto.VolumeUpdateRequest.MirrorOp.STATE_UPDATE)
				.setCreds(this.cldbCreds).build();

		auditMirrorOperation(context, 0);

		try {
			CLDBProto.VolumeUpdateResponse updateResp = this.volumeManager
					.volumeUpdate(null, req);
			// A non-zero update status is reported as 115, the same status as a state conflict. An
			// exception is reported as 10003.
			if (updateResp.getStatus() != 0)
				return response.setStatus(115)
						.build();
		} catch (Exception e) {
			LOG.error("Error in processing stop mirror operation for volume "
					+ volumeId + ". Exception is " + e.getLocalizedMessage());
			return response
					.setStatus(10003)
					.build();
		}

		return response.setStatus(0).build();
	}

	public List<CLDBProto.ActiveContainerCopyCreate> getActiveContainerCopyCreates() {
		// Only a read-write master tracks copy creates. Every other mode gets an empty list, never
		// null.
		if (this.conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)
			return ContainerCreationTracker.getInstance()
					.getActiveContainerCopyCreates();
		else
			return new ArrayList<CLDBProto.ActiveContainerCopyCreate>();
	}

	public MetricsProto.RereplicationMetrics getRereplicationMetrics() {
		// Returns null outside read-write master mode, so callers must check for null.
		if (this.conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)
			return ContainerCreationTracker.getInstance().getMetrics();
		else
			return null;
	}

	/**
	 * Not gated on mode, unlike the other tracker getters.
	 */
	public List<CLDBProto.ActiveContainerMove> getActiveContainerMoves() {
		return ContainerMoveTracker.getInstance().getActiveContainerMoves();
	}

	public MetricsProto.DiskBalancerMetrics getDiskBalancerMetrics() {
		// Null unless this is a read-write master with a disk balancer. The metrics themselves
		// come from ContainerMoveTracker.
		if ((this.conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)
				&& (this.diskBalancer != null))
			return ContainerMoveTracker.getInstance().getMetrics();
		else
			return null;
	}

	public List<CLDBProto.ActiveContainerRoleSwitch> getActiveContainerRoleSwitches() {
		// Outside read-write master mode, or without a role balancer, this returns an empty list
		// rather than null.
		if ((this.conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)
				&& (this.roleBalancer != null))
			return this.roleBalancer.getActiveContainerRoleSwitches();
		else {
			List<CLDBProto.ActiveContainerRoleSwitch> acList = new ArrayList<>();
			return acList;
		}
	}

	public MetricsProto.RoleBalancerMetrics getRoleBalancerMetrics() {
		// Null unless this is a read-write master with a role balancer.
		if ((this.conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)
				&& (this.roleBalancer != null))
			return this.roleBalancer.getMetrics();
		else
			return null;
	}

	public boolean isActiveFileserversWithEnoughValidRoles() {
		// Returns false whenever updates are disallowed, whatever the container counts are.
		if (this.conf.allowUpdates.get() == false) {
			return false;
		}

		long reportedContainerCount = this.clusterStats
				.getTotalReportedContainers();
		long staleContainerCount = this.clusterStats.getTotalStaleContainers();

		// More than 10% stale containers means not enough valid roles yet.
		if (staleContainerCount > (0.1 * reportedContainerCount)) {
			{
				LOG.debug(
						"isActiveFileserversWithEnoughValidRoles, "
								+ "reportedContainerCount: {}, staleContainerCount: {}",
						reportedContainerCount, staleContainerCount);
			}
			return false;
		}

		return true;
	}

	public void enableMapRDBLicense() {
		if (LOG.isInfoEnabled()) {
			LOG.info("MapR Tables are enabled, creating z-node");
		}
		// A failure to create the z-node is not rethrown. It shuts the whole CLDB down instead.
		try {
			this.zkClient.enableMapRDBLicense();
		} catch (Exception e) {
			String errMsg = "Unable to create z-node to enable MapR-DB license. Shutting down";
			if (LOG.isFatalEnabled()) {
				LOG.fatal(errMsg);
			}
			getCLDB().shutdown(errMsg, null);
		}
	}

	public void disableMapRDBLicense() {
		if (LOG.isInfoEnabled()) {
			LOG.info("MapR Tables are disabled, deleting z-node");
		}
		// A failure to remove the z-node is not rethrown. It shuts the whole CLDB down instead.
		try {
			this.zkClient.disableMapRDBLicense();
		} catch (Exception e) {
			String errMsg = "Unable to remove z-node to disable MapR-DB license. Shutting down";
			if (LOG.isFatalEnabled()) {
				LOG.fatal(errMsg);
			}
			getCLDB().shutdown(errMsg, null);
		}
	}

	private class WaitForZKReconnect extends Thread {
		CLDBServer cldbServer;
		boolean connected;
		boolean isMasterCLDB;
		long waitTime;

		WaitForZKReconnect(CLDBServer server, long timeInMillis) {
			super("ZK-Connect");
			this.cldbServer = server;
			this.connected = false;
			this.isMasterCLDB = false;
			this.waitTime = timeInMillis;
		}

		public void setConnected(boolean val) {
			this.connected = val;
		}

		public void setIsMasterCLDB(boolean val) {
			this.isMasterCLDB = val;
		}

		/**
		 * Each notify triggers one round of master or slave handling, chosen from isMasterCLDB at
		 * wakeup time. Interrupts are swallowed, so the thread never exits this loop.
		 */
		public void run() {
			while (true) {
				// Woken up on ZK connect/disconnect.
				synchronized (this) {
					try {
						this.wait();
					} catch (InterruptedException ie) {
						// Ignore exception
					}
				}

				if (this.isMasterCLDB) {
					onMasterWakeup();
				} else {
					onSlaveWakeup();
				}
			}
		}

		/**
		 * Never returns, so after the first wakeup as master the run loop is not re-entered. While
		 * connected it waits for a notify. While disconnected it waits waitTime and calls
		 * onZKReconnectTimeout only if the connection is still down. If that call returns, the
		 * cycle repeats.
		 */
		public void onMasterWakeup() {
			while (true) {
				// Wait.
				if (!this.connected) {
					if (LOG.isInfoEnabled()) {
						LOG.info("This CLDB is not currently connected to ZooKeeper. It will try to reestablish a"
								+ " connection to the ZooKeeper ensemble for up to "
								+ this.waitTime
								+ " milliseconds before giving up and shutting down");
					}
				} else {
					synchronized (this) {
						try {
							this.wait();
						} catch (InterruptedException ie) {
							// Ignore this.
						}
					}
					continue;
				}

				// Wait for a while and then check if we have reconnected.
				// But sleep in a loop, so that we do not wake up early.
				sleepForMillis(this.waitTime);

				if (this.connected) {
					continue;
				}
				this.cldbServer.onZKReconnectTimeout();
			}
		}

		/**
		 * Sleeps the full interval even if interrupted: each interrupt subtracts the time already
		 * slept and sleeps the rest. For example, with 30000 ms requested and an interrupt after
		 * 10000 ms, it sleeps 20000 ms more. The loop breaks after a normal wakeup, or when
		 * elapsed time has reached the remainder.
		 */
		private void sleepForMillis(long sleepTime) {
			long startTime = System.currentTimeMillis();
			long remainingTime = sleepTime;
			while (remainingTime > 0) {
				try {
					Thread.sleep(remainingTime);
				} catch (InterruptedException ie) {
					long currentTime = System.currentTimeMillis();
					long timeSlept = currentTime - startTime;
					if (timeSlept < remainingTime) {
						remainingTime -= timeSlept;
						startTime = currentTime;
						continue;
					}
				}
				break;
			}
		}

		/**
		 * Returns to the run loop without acting if ZooKeeper is disconnected. After an unclean
		 * shutdown of the previous CLDB it waits twice waitTime (30000 ms gives 60000 ms), except
		 * on a demo VM. It then checks the connection again before calling tryBecomeMaster.
		 */
		public void onSlaveWakeup() {
			if (!this.connected) {
				return;
			}

			// Previous CLDB did not shut down cleanly, so wait for some time
			// before trying to become the master CLDB.
			if (!zkClient.isCldbCleanShutdown()) {
				// No wait on a demo VM.
				if (this.cldbServer.getConf().CLDB_DEMO_VM) {
					if (LOG.isInfoEnabled()) {
						LOG.info("Skipping wait as this is demo VM");
					}
				} else {

					if (LOG.isInfoEnabled()) {
						LOG.info("Previous CLDB was not a clean shutdown waiting for "
								+ (2 * this.waitTime)
								+ "ms before attempting to become master");
					}
					sleepForMillis(2 * this.waitTime);
				}
				// Check again if the connection was re-established.
				if (!this.connected) {
					return;
				}
			}

			this.cldbServer.tryBecomeMaster();
		}
	}

	/**
	 * Copies only the uid and the gids. Capabilities are not carried over.
	 */
	private License.LicenseCredentialsMsg credentialsToLicenseCredentials(
			Security.CredentialsMsg creds) {
		License.LicenseCredentialsMsg.Builder b = License.LicenseCredentialsMsg.newBuilder();
		b.setUid(creds.getUid());
		b.addAllGids(creds.getGidsList());
		return b.build();
	}

	/**
	 * Copies only the uid, the gids and the cluster ops mask. Other capability fields in the
	 * license credentials are dropped.
	 */
	private Security.CredentialsMsg licenseCredentialsToCredentials(License.LicenseCredentialsMsg licCreds) {
		Security.CredentialsMsg.Builder cb = Security.CredentialsMsg.newBuilder();
		cb.setUid(licCreds.getUid());
		cb.addAllGids(licCreds.getGidsList());
		/*
		 * Capabilities are included only if cluster ops mask is present.
		 */
		if (licCreds.hasCapabilities() &&
				licCreds.getCapabilities().hasClusterOpsMask()) {
			Security.Capabilities cap =
					Security.Capabilities.newBuilder().setClusterOpsMask
							(licCreds.getCapabilities().getClusterOpsMask()).build();
			cb.setCapabilities(cap);
		}

		return cb.build();
	}

	private License.AddLicenseResponse addLicense(RpcCallContext c,
												  License.AddLicenseRequest req) {
		License.AddLicenseResponse.Builder resp =
				License.AddLicenseResponse.newBuilder().setCreds(this.licCreds);

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		// The request credentials are converted before getUserCreds. The audit record is filled
		// before the permission check, so denied calls are still audited, possibly with null
		// creds.
		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());
		Security.CredentialsMsg userCreds = getUserCreds(c, creds);
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setCreds(userCreds);
		auditRecord.setOp(AuditRecord.Op.licenseAdd);
		auditRecord.setResource("cluster");

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterAddLicense, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to add a license").build();
		}

		StringBuilder errMsg = new StringBuilder();
		int status = this.licenseManager.addLicense(req.getLicense(), errMsg);
		resp.setStatus(status);

		// The MapR-DB z-node is created only when the add succeeds and MAPR_TABLES is licensed. A
		// z-node failure there shuts the CLDB down. The error message is set only for a non-zero
		// status.
		if (status == 0) {
			if (this.licenseManager.isLicensed(License.Feature.MAPR_TABLES)) {
				enableMapRDBLicense();
			}
		} else {
			resp.setMessage(errMsg.toString());
		}
		return resp.build();
	}

	private License.RemoveLicenseResponse removeLicense(RpcCallContext c,
														License.RemoveLicenseRequest req) {
		License.RemoveLicenseResponse.Builder resp =
				License.RemoveLicenseResponse.newBuilder().setCreds(this.licCreds);

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());

		Security.CredentialsMsg userCreds = getUserCreds(c, creds);
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setCreds(userCreds);
		auditRecord.setOp(AuditRecord.Op.licenseRemove);

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterRemoveLicense, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to remove a license").build();
		}

		this.licenseManager.removeLicense(req, resp);
		// The resource is set only after removeLicense runs, so rejected requests are audited
		// without one.
		auditRecord.setResource(req.getHash());

		return resp.build();
	}

	private License.AddCRLResponse addCRL(RpcCallContext c,
										  License.AddCRLRequest req) {
		License.AddCRLResponse.Builder resp =
				License.AddCRLResponse.newBuilder().setCreds(this.licCreds);
		// The op and resource are set before the creds check, so a request without creds still
		// leaves a partly filled audit record.
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setOp(AuditRecord.Op.addCRL);
		auditRecord.setResource("cluster");

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());

		Security.CredentialsMsg userCreds = getUserCreds(c, creds);

		auditRecord.setCreds(userCreds);

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterAddCertRevokeList, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to add" +
							" a certificate to the revocation list").build();
		}

		this.licenseManager.addCRL(req, resp);

		return resp.build();
	}

	private License.LicenseIdResponse getClusterID(RpcCallContext c,
												   License.LicenseIdRequest req) {
		License.LicenseIdResponse.Builder resp =
				License.LicenseIdResponse.newBuilder().setCreds(this.licCreds);
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setOp(AuditRecord.Op.getLicenseId);
		auditRecord.setResource("cluster");

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());
		Security.CredentialsMsg userCreds = getUserCreds(c, creds);
		auditRecord.setCreds(userCreds);

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterGetId, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to get the cluster ID").build();
		}

		// The total node count comes from the license manager, while the used count comes from the
		// live topology.
		return resp.setStatus(0).setClusterid(this.licenseManager.getClusterID())
				.setNodesTotal(this.licenseManager.getNodesTotal())
				.setNodesUsed(this.topology.getNumNodesForLicenseCheck()).build();
	}

	private License.ShowLicenseResponse showLicenses(RpcCallContext c,
													 License.ShowLicenseRequest req) {
		License.ShowLicenseResponse.Builder resp =
				License.ShowLicenseResponse.newBuilder().setCreds(this.licCreds);
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setOp(AuditRecord.Op.licenseShow);
		auditRecord.setResource("cluster");

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());
		Security.CredentialsMsg userCreds = getUserCreds(c, creds);
		auditRecord.setCreds(userCreds);

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterShowLicense, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to view licenses").build();
		}

		this.licenseManager.showLicenses(req, resp);
		return resp.build();
	}

	private License.ShowCRLResponse showCRLs(RpcCallContext c,
											 License.ShowCRLRequest req) {
		License.ShowCRLResponse.Builder resp =
				License.ShowCRLResponse.newBuilder().setCreds(this.licCreds);
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setOp(AuditRecord.Op.showCRL);
		auditRecord.setResource("cluster");

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());
		Security.CredentialsMsg userCreds = getUserCreds(c, creds);
		auditRecord.setCreds(userCreds);

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterShowCertRevokeList, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to view the" +
							" certificate revocation list").build();
		}

		this.licenseManager.showCRLs(req, resp);
		return resp.build();
	}

	public CLDBProto.VerifyMaprUserUidResponse verifyMaprUserUid(
			CLDBProto.VerifyMaprUserUidRequest req,
			com.galvitor.fs.proto.Common.IPAddress requestFrom) {
		CLDBProto.VerifyMaprUserUidResponse.Builder resp =
				CLDBProto.VerifyMaprUserUidResponse.newBuilder().setCreds(this.cldbCreds);
		List<Common.Server> failedFsList = new ArrayList<Common.Server>();
		List<Integer> failedFsLastHeartBeatList = new ArrayList<Integer>();
		// Mismatches are reported through allFsUidsMatched and the failed-server lists. The status
		// is always 0.
		if (this.topology.verifyMaprUserUidOnAllFs(failedFsList, failedFsLastHeartBeatList)) {
			resp.setAllFsUidsMatched(true);
		} else {
			resp.setAllFsUidsMatched(false);
			resp.addAllFailedFs(failedFsList);
			resp.addAllFailedFsLastHeartBeat(failedFsLastHeartBeatList);
		}

		return resp.setStatus(0).build();
	}

	// Submits a mirror snapshot task for the volume to the scheduled snapshot pool.
	public void addMirrorTask(CLDBProto.VolumeProperties volProps, long expirationTime) {
		SnapshotCheckAndCreate snapCreatetask = new SnapshotCheckAndCreate(
				volProps, expirationTime, CLDBProto.PolicyTypeEnum.mirror);
		this.cldbThreadPools.getScheduledSnapshotPool().submit(snapCreatetask);
	}

	/**
	 * Submits the blacklisted AEs to the security layer.
	 */
	private void handleBlacklist() {

		// Index i of uids and of blacklistTimes comes from the same map entry. An empty map makes
		// no call into the security layer.
		Set<Map.Entry<Integer, Long>> aes = blacklistedAes.entrySet();
		int numUids = aes.size();
		if (numUids > 0)
		{
			int[] uids = new int[numUids];
			long[] blacklistTimes = new long[numUids];

			int index = 0;
			for (Map.Entry<Integer, Long> entry : aes) {
				uids[index] = entry.getKey();
				blacklistTimes[index] = entry.getValue();
				index++;
			}

			LOG.debug("Submitted the blacklist information to security layer");
			com.galvitor.security.Security.BlacklistAndCloseConnections(uids, blacklistTimes, true);
		}
	}

	public boolean isEnforceMinReplicationInEffect(CLDBProto.VolumeProperties volProps) {
		// Mirror volumes never enforce minimum replication, even when the flag is set.
		return volProps.getEnforceMinReplication() && !volProps.getIsMirrorVol();
	}

	static class RejectCallThread extends Thread {
		RejectCallThread(Runnable r) {
			super(r);
		}
	}

	/**
	 * Every thread is created as a RejectCallThread, so these threads can be told apart by type.
	 */
	static class RejectCallThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			return new RejectCallThread(r);
		}

	}

	public CLDBProto.ClusterProperties getClusterProperties() {
		return this.cluster.getClusterProperties();
	}

	CLDB cldb;
	Topology topology;
	ActiveVolumeMap volumeMap;
	DiskBalancer diskBalancer;
	RoleBalancer roleBalancer;

	ZooKeeperClient zkClient;
	SsoConfiguration ssoConf;

	CLDBConfiguration conf;
	Security.CredentialsMsg cldbCreds;
	private License.LicenseCredentialsMsg licCreds;

	private UnixUserGroupHelper userInfo;
	Map<Integer, Long> blacklistedAes;

	private LicenseManager licenseManager;
	private static final Logger LOG;
	private PermissionsManager permsManager;

	private static final ThreadLocal<Common.IPAddress> thrLocalCaller;
	private VolumeManager volumeManager;
	private Cluster cluster;
	private CLDBThreadPools cldbThreadPools;

	private ClusterStats clusterStats;

	public Common.IPAddress getThreadLocalIPAddress() {
		return thrLocalCaller.get();
	}

	public UnixUserGroupHelper getUserInfo() {
		return this.userInfo;
	}

	public KeyCloakUserGroupHelper getKeyCloakUserInfo() {
		return this.ssoConf.getKeyCloakUserGroupHelper();
	}

}

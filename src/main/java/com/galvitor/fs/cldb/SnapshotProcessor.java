/*
 * Handles the cluster's snapshot requests: staged creation, removal, listing and lookup, container
 * maps, schedule updates, preservation and restore. Each handler returns a protobuf response whose
 * numeric status is 0 on success. Creation starts in snapshotCreateInit, which writes a
 * SnapshotInfo marked in progress and adds it to the volume's in-memory info. allocateSnapshotCids
 * works on the snapshot id the caller sends, and snapshotCreateDone either clears the in-progress
 * flag and persists the record or removes it and queues a purge. Handlers share the volume map,
 * the snapshot database and the permission manager, and steps that change a volume's snapshot
 * state run under that volume's entry in volumesLock. Removal and restore hand their work to
 * pools, so those responses return before the work finishes.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.AuditRecord.Op;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBEvent;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo.MirrorStatus;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotContainersMapRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotContainersMapResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateAllocCidsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateAllocCidsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateInitRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateInitResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRestoreRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRestoreResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRestoreStatusInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRestoreStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRestoreStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotsPreserveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotsPreserveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.UserActions;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.timer.TimerEvent.TimerEventType;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common.GuidMsg;
import com.galvitor.fs.proto.Common.IPType;
import com.galvitor.fs.proto.License.Feature;
import com.galvitor.fs.proto.Security.CredentialsMsg;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lazily created singleton whose collaborators are captured once at construction, so every handler
 * sees the same volume map, snapshot database, configuration and metrics.
 */
public class SnapshotProcessor {

	private static final Logger LOG = LogManager.getLogger(SnapshotProcessor.class);
	/**
	 * Delay handed to SnapshotSizeProcessor for the first size update of a snapshot that has just
	 * finished creating; its unit is whatever requestSnapshotSizeUpdate expects.
	 */
	private static final int SNAPSHOT_FIRST_SIZE_UPDATE_DELAY = 5;
	private final ActiveVolumeMap                      volumeMap;
	private final ActiveContainersMap                  containersMap;
	private final Containers               containersProcessor;
	private final CLDBServer               cldbServer = CLDBServerHolder.getInstance();
	private final Table                    tableStore;
	private final CredentialsMsg           cldbCreds;
	private final VolumeManager            volumeManager;
	/**
	 * Snapshot ids waiting for purge, guarded by this object's monitor through the three
	 * synchronized accessors and only read out as a copy.
	 */
	private final List<Integer>            purgeList;
	private final SnapshotDB               snapshotDb;
	private final CLDBConfiguration        conf;
	private final PermissionsManager       permsManager;
	private final Topology topology;
	private final CLDBMetrics metrics;

	//Singleton object.
	private static SnapshotProcessor s_instance;

	/**
	 * Takes each collaborator from its holder or singleton and starts with an empty purge list.
	 */
	public SnapshotProcessor() {
		this.volumeMap          = cldbServer.getVolumeMap();
		this.containersMap      = ActiveContainersMap.getInstance();
		this.containersProcessor = Containers.getInstance();
		this.tableStore         = Table.getInstance();
		this.topology          = Topology.getInstance();
		this.cldbCreds          = cldbServer.getCldbCreds();
		this.volumeManager      = VolumeManager.getInstance();
		this.purgeList          = new LinkedList<Integer>();
		this.snapshotDb       = SnapshotDB.getInstance();
		this.conf               = CLDBConfigurationHolder.getInstance();
		this.permsManager       = PermissionsManager.getInstance();
		this.metrics       = CLDBMetricsHolder.getInstance();
	}

	/**
	 * Synchronized so concurrent first callers cannot each build an instance; every later call
	 * returns the same object.
	 */
	public static synchronized SnapshotProcessor getInstance() {
		if (s_instance == null) {
			s_instance = new SnapshotProcessor();
		}

		return s_instance;
	}

	public synchronized void addToPurgeList(Integer snapshotId) {
		this.purgeList.add(snapshotId);
	}

	public synchronized void removeFromPurgeList(Integer snapshotId) {
		// The argument is an Integer, so List.remove(Object) is chosen and the matching element is
		// removed rather than the one at that index; if an id was added twice, only its first
		// occurrence goes.
		this.purgeList.remove(snapshotId);
	}

	public synchronized List<Integer> getPurgeList() {
		// Returns a copy so callers can iterate while other threads keep adding and removing ids.
		return new ArrayList<Integer>(this.purgeList);
	}

	SnapshotCreateInitResponse snapshotCreateInit(
	    SnapshotCreateInitRequest req) throws Exception {

		SnapshotCreateInitResponse.Builder resp =
		    SnapshotCreateInitResponse.newBuilder().setCreds(cldbCreds);

		// Configuration gate comes first: when snapshot creation is disallowed, status 28 is
		// returned if the snapshot container count is at its hard limit, and 1 for any other
		// reason.
		if (!conf.isSnapCreateAllowed()) {
			if (conf.cldbSnapCntrCountVeryHigh()) {
				LOG.debug("snapshotCreateInit: Snapshot containers count has hit hard limit," +
				    " new snapshots can't be created.");
				return resp.setStatus(28).build();
			} else {
				return resp.setStatus(1).build();
			}
		}

		String snapshotName = req.getSnapshotName();
		int volumeId = req.getVolumeId();
		VolumeInfoInMemory volInfo = this.volumeMap.getVolumeInfoInMemory(volumeId);
		if (volInfo == null) {
			return resp.setStatus(2).build();
		}

		VolumeProperties volProps = volInfo.getVolumeProperties();
		// Per-volume cap: with a configured maximum of 10, a volume that already holds 10
		// snapshots gets status 31.
		if (volProps.getNumSnapshots() >= conf.getMaxSnapshotsAllowed()) {
			LOG.error("SnapshotCreate failed for snapshot {} volume {} Num snapshots {}, max allowed {}",
			    snapshotName, volProps.getVolumeName(), volProps.getNumSnapshots(),
			    conf.getMaxSnapshotsAllowed());
			return resp.setStatus(31).build();
		}

		if (!VolumeUtils.isValidSnapshotName(snapshotName)) {
			LOG.debug("SnapshotCreate: VolId: {} SnapshotName: {} " +
			    "Invalid snapshot name. Allowed name should match {}", volumeId,
			    snapshotName, VolumeUtils.getValidName());
			return resp.setStatus(22).build();
		}

		// The two volumes named here skip the license check; every other volume needs the SNAPSHOT
		// feature licensed or gets 10010.
		if (!volProps.getVolumeName().equals("mapr.pbs.base") &&
                !volProps.getVolumeName().equals("mapr.keycloak")) {
			// check license
			LicenseManager licenseManager = LicenseManager.getInstance();
			if (!licenseManager.isLicensed(Feature.SNAPSHOT)) {
				return resp.setStatus(10010).build();
			}
		}

		if (!this.permsManager.canPerformVolumeAction(UserActions.VolumeSnapshotCreate, req.getCreds(), volProps)) {
			return resp.setStatus(1).build();
		}

		// The checks above read volume properties without the lock. From here on, the per-volume
		// lock serializes this call with other snapshot changes on the same volume, and the
		// finally block releases it on every return path.
		this.volumeMap.volumesLock.lock(volumeId);

		try {
			// Creation is refused with 115 while the mirror status is outside the states
			// isVolumeMirrorInProgress treats as idle, and with 10019 while a restore is running.
			if (isVolumeMirrorInProgress(volProps)) {
				LOG.error("[Mirroring in progress] volId: {} SnapName: {}", volumeId, snapshotName);
				return resp.setStatus(115).build();
			}

			if (volInfo.isSnapshotRestoreInProgress()) {
				LOG.info("SnapshotCreate failed for snapshot {} volume {}, "+
						"snapshot restore operation is in progress", snapshotName, volProps.getVolumeName());
				return resp.setStatus(10019).build();
			}

			// A snapshot with the same name on this volume returns status 17 together with the
			// existing record.
			SnapshotInfo sInfo = this.snapshotDb.getSnapshotInfo(volumeId, snapshotName);
			if (sInfo != null) {
				return resp.setStatus(17).setSnapshotInfo(sInfo).build();
			}

			int snapshotId = this.snapshotDb.getNewSnapshotId();

			ContainerInfo rootCInfo = this.containersMap.containerLookup(volProps.getRootContainerId());
			if (rootCInfo == null) {
				return resp.setStatus(2).build();
			}
			// The volume's root container needs a master server; without one the call returns 61
			// before a snapshot container id is allocated or a record is written.
			if (!rootCInfo.hasMServer()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("SnapshotCreate: from {} VolId: {} SnapName: {} ReadWrite rootContainer Id: {} Does not have Master ",
                    Util.printIPAddress(cldbServer.getThreadLocalIPAddress()),
					req.getVolumeId(), snapshotName, volProps.getRootContainerId());
				}
				return resp.setStatus(61).build();
			}

			// The allocated value is a long. SnapshotInfo stores it as two ints, the root
			// container id from getLowerIntFromLong and the generation from getHigherIntFromLong,
			// and only the lower part goes back to the caller as snapRootCid.
			long snapshotRootContainerId = SnapcidAllocator.getInstance().allocateId();
			long createTime = System.currentTimeMillis();
	        long dataSrcSnapCreateTimeMillis;
	        if (volProps.getIsMirrorVol()) {
	            // For mirror, the creation time should be the creation time of the snapshot on
	            // the source cluster.
	            dataSrcSnapCreateTimeMillis = volProps.getMirrorInfo().getDataSrcSnapCreateTimeMillis();
	        } else {
	            dataSrcSnapCreateTimeMillis = createTime;
	        }

	        // The record starts with snapshotInProgress set, and snapshotCreateDone later either
	        // clears it or removes the snapshot. Restore eligibility is fixed here from whether
	        // the volume type can act as an RW mirror.
	        SnapshotInfo.Builder newSInfoBuilder = SnapshotInfo.newBuilder()
					.setSnapshotId(snapshotId)
					.setDeleteTime(req.getExpirationTime())
					.setIsMirrorSnapshot(req.getIsMirrorSnapshot())
					.setCreateTime(createTime)
					.setDataSrcSnapCreateTimeMillis(dataSrcSnapCreateTimeMillis)
					.setRootContainerId(Util.getLowerIntFromLong(snapshotRootContainerId))
					.setRootCidGenerationId(Util.getHigherIntFromLong(snapshotRootContainerId))
					.setSnapshotName(snapshotName)
					.setRwVolumeId(volProps.getVolumeId())
					.setRestoreEligible(VolumeUtils.isRwMirrorCapable(volProps.getVolumetype()))
					.setSnapshotInProgress(true);

			// The verifier is copied only when the request sets one; otherwise the field stays
			// unset.
			if (req.hasVerifier()) {
			    newSInfoBuilder.setVerifier(req.getVerifier());
			}
			SnapshotInfo newSInfo = newSInfoBuilder.build();
			GuidMsg creatorVolumeUuid = this.volumeManager.getCreatorVolumeUuid(volProps);

			// The record is persisted before it is added in memory, so a nonzero database status
			// is returned and the volume's in-memory snapshot list stays unchanged.
			int status = this.snapshotDb.initializeNewSnapshot(newSInfo, rootCInfo, creatorVolumeUuid, volProps);
			if (status != 0) {
				LOG.error("SnapshotCreate: VolId: {} SnapName: {} Table Update failed status: {}", volumeId, snapshotName,
						status);
				return resp.setStatus(status).build();
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("SnapshotCreate: volume {} SnapName: {} snapId: {} from {} Snapshot Create Initiated",
						volProps.getVolumeName(), snapshotName, snapshotId, Util.printIPAddress(cldbServer.getThreadLocalIPAddress()));
			}

			volInfo.addSnapshotInfo(newSInfo);

			return resp.setStatus(0).setRwRootCid(volProps.getRootContainerId()).
					setSnapId(snapshotId).setSnapRootCid(Util.getLowerIntFromLong(snapshotRootContainerId)).build();
		} finally {
			this.volumeMap.volumesLock.unlock(volumeId);
		}
	}

	/**
	 * Allocates snapshot container ids for a snapshot under way. It applies the same configuration
	 * gate as snapshotCreateInit plus a permission check, then delegates to
	 * SnapshotDB.allocateCids under the volume lock.
	 */
	SnapshotCreateAllocCidsResponse allocateSnapshotCids(
	    SnapshotCreateAllocCidsRequest req) throws Exception {

		SnapshotCreateAllocCidsResponse.Builder resp =
		    SnapshotCreateAllocCidsResponse.newBuilder().setCreds(cldbCreds);

		if (!conf.isSnapCreateAllowed()) {
			if (conf.cldbSnapCntrCountVeryHigh()) {
				LOG.debug("allocateSnapshotCids: Snapshot containers count has hit hard limit," +
				    " new snapshots can't be created.");
				return resp.setStatus(28).build();
			} else {
				return resp.setStatus(1).build();
			}
		}

		int volumeId = req.getVolumeId();
		boolean isTedEventHandled = false;
		TedServer tedServer = cldbServer.getTedServer();
		// When the TED server exists and action 1003 is enabled for this volume (logged as
		// DUPLICATE_SNAPSHOTCREATEALLOCCIDPROC), the request is rebuilt with snapId minus one, so
		// 42 becomes 41.
		if (tedServer != null &&
				cldbServer.volTedActionEnabled(1003, volumeId)) {
			isTedEventHandled = true;
			int snapid = req.getSnapId();
			LOG.info("Handling TED event DUPLICATE_SNAPSHOTCREATEALLOCCIDPROC:{}, " +
					"replacing snapid {} with {} in request.",
					1003, snapid, snapid-1);
			req = req.toBuilder().setSnapId(snapid-1).build();
		}

		VolumeInfoInMemory volInfo = this.volumeMap.getVolumeInfoInMemory(volumeId);
		if (volInfo == null) {
			return resp.setStatus(2).build();
		}

		VolumeProperties volProps = volInfo.getVolumeProperties();
		if (!this.permsManager.canPerformVolumeAction(UserActions.VolumeSnapshotCreate, req.getCreds(), volProps)) {
			return resp.setStatus(1).build();
		}

		int retval = 0;
		this.volumeMap.volumesLock.lock(volumeId);

		try {
			// hasMoreContainers is preset to false before allocateCids runs, so the response
			// reports no more containers unless allocateCids sets the flag.
			resp.setHasMoreContainers(false);
			retval = this.snapshotDb.allocateCids(req, resp, volProps);
		} finally {
			this.volumeMap.volumesLock.unlock(volumeId);
		}
		// In the TED case the allocation still runs, but the response returned is a fresh one
		// carrying only status 22, without creds or any allocation results.
		if (isTedEventHandled) {
			return SnapshotCreateAllocCidsResponse.newBuilder()
					.setStatus(22).build();
		}
		return resp.setStatus(retval).build();
	}

	/**
	 * Removes a snapshot named either by volume name plus snapshot name or by snapshot id; the
	 * name pair wins when both are present.
	 */
	public SnapshotRemoveResponse snapshotRemove(RpcCallContext c,
	    SnapshotRemoveRequest req) {

		SnapshotRemoveResponse.Builder resp = SnapshotRemoveResponse.newBuilder().setCreds(
		    cldbCreds);
		int snapshotId = -1;
		SnapshotInfo sInfo = null;
		int volumeId;
		CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
		// The audit record gets the caller, operation and resource before any lookup, so it
		// carries them even on early returns.
		AuditRecord auditRecord = cldbServer.getAuditRecord();
		auditRecord.setCreds(creds);
		auditRecord.setOp(Op.snapshotRemove);
		auditRecord.setResource(req.getRwVolumeName() + ":" + req.getSnapshotName());

		if (req.hasRwVolumeName() && req.hasSnapshotName()) {
			volumeId = this.volumeMap.getVolumeIdFromName(req.getRwVolumeName());
			if (volumeId == -1) {
				return resp.setStatus(2).build();
			}

			VolumeProperties volProps = this.volumeMap.getVolumeProperties(volumeId);
			if (!this.permsManager.canPerformVolumeAction(UserActions.VolumeSnapshotRemove, creds, volProps)) {
				return resp.setStatus(1).build();
			}

			sInfo = this.snapshotDb.getSnapshotInfo(volumeId, req.getSnapshotName());
			if (sInfo == null) {
				return resp.setStatus(2).build();
			}
			snapshotId = sInfo.getSnapshotId();
		} else if (req.hasSnapshotId()) {
			snapshotId = req.getSnapshotId();
			sInfo = this.snapshotDb.getSnapshotInfo(snapshotId, true);
			if (sInfo == null) {
				return resp.setStatus(2).build();
			}
			volumeId = sInfo.getRwVolumeId();
			VolumeProperties volProps = this.volumeMap.getVolumeProperties(volumeId);
			if (volProps == null) {
				return resp.setStatus(2).build();
			}
			if (!this.permsManager.canPerformVolumeAction(UserActions.VolumeSnapshotRemove, creds, volProps)) {
				return resp.setStatus(1).build();
			}
		} else {
			// With neither form of identification, sInfo is still null here, so this branch always
			// answers 1.
			if (sInfo == null) {
				return resp.setStatus(1).build();
			}
		}

		// Both forms continue from here with the volume found through the snapshot's own
		// rwVolumeId.
		VolumeInfoInMemory volInfo = this.volumeMap.getVolumeInfoInMemory(sInfo.getRwVolumeId());
		if (volInfo == null) {
			return resp.setStatus(2).build();
		}

		VolumeProperties volProp = volInfo.getVolumeProperties();
	    // Same rule as isVolumeMirrorInProgress, written inline: only the five listed mirror
	    // states let removal go on, and any other state returns 115.
	    if (volProp.getIsMirrorVol()) {
	        MirrorStatus mStatus = volProp.getMirrorInfo().getMirrorStatus();
	        boolean mirroringInprogress = true;
	        switch (mStatus) {
	          case STATE_MIRROR_COMPLETE:
	          case STATE_MIRROR_STARTED:
	          case STATE_MIRROR_FAILED:
	          case STATE_CONVERT_STARTED:
	          case STATE_CONVERT_COMPLETE:
	            mirroringInprogress = false;
	            break;
	          default:
	        }
	        if (mirroringInprogress) {
	          if (LOG.isInfoEnabled()) {
	            LOG.info("[SnapshotRemove Error] Mirroring is in progress. IP: {}" +
	                " SnapshotId: {} Volume Name: {}",
	                Util.printIPAddress(cldbServer.getThreadLocalIPAddress()), snapshotId, volProp.getVolumeName());
	          }
	          return resp.setStatus(115).build();
	        }
	    }

		if (volInfo.isSnapshotRestoreInProgress()) {
			if (LOG.isInfoEnabled()) {
				LOG.info("[SnapshotRemove Error] snapshot restore operation is in progress. IP: {}" +
                    " SnapshotId: {} Volume Name: {}", Util.printIPAddress(cldbServer.getThreadLocalIPAddress()),
						snapshotId, volProp.getVolumeName());
			}
			return resp.setStatus(10019).build();
		}

		// removeSnapshotInfo returns the removed record, or null with the reason left in
		// retStatus, which then becomes the response status.
		volumeId = volInfo.getVolumeProperties().getVolumeId();
		Status retStatus = new Status();
		sInfo = volInfo.removeSnapshotInfo(sInfo, volumeId, retStatus);

		if (sInfo == null) {
			return resp.setStatus(retStatus.getErrno()).build();
		}

		// Success is reported once the purge task is queued, not when it finishes, and the
		// purge-queued counter is raised at submit time.
		LOG.debug("[snapshotRemove] Submitting PurgeExecutor task to remove snapshot with id {}", snapshotId);
		Callable<MessageLite> workItem = new PurgeExecutor(Integer.valueOf(snapshotId), PurgeExecutor.SNAPSHOT);
		metrics.numSnapPurgeQueued.inc();
		cldbServer.getCleanupPool().submit(workItem);
		return resp.setStatus(0).build();
	}

	/**
	 * Final creation step, reporting the fileserver's create status. Without creds, or without
	 * VolumeSnapshotCreate permission, it answers 1. A snapshot no longer in progress gets 0 and
	 * its current record, so a repeated call changes nothing.
	 */
	CLDBProto.SnapshotCreateDoneResponse snapshotCreateDone(CLDBProto.SnapshotCreateDoneRequest req) {
		CLDBProto.SnapshotCreateDoneResponse.Builder resp = CLDBProto.SnapshotCreateDoneResponse.newBuilder()
				.setCreds(this.cldbCreds);

		int snapshotId = req.getSnapId();
		int volumeId = req.getVolumeId();
		int snapCreateStatus = req.getSnapCreateStatus();

		VolumeInfoInMemory volInfo = this.volumeMap.getVolumeInfoInMemory(volumeId);
		if (volInfo == null) {
			return resp.setStatus(2).build();
		}

		VolumeProperties volProps = volInfo.getVolumeProperties();
		if (req.hasCreds() &&
        this.permsManager.canPerformVolumeAction(CLDBProto.UserActions.VolumeSnapshotCreate, req.getCreds(), volProps)) {
			SnapshotInfo sInfo = this.snapshotDb.getSnapshotInfo(snapshotId, true);
			if (sInfo == null) {
				return resp.setStatus(2).build();
			}

			if (!sInfo.getSnapshotInProgress()) {
				LOG.debug("SnapshotCreateDone : VolId: {} snapshotId: {} Snapshot not in progress, Ignoring",
						volumeId, snapshotId);
				return resp.setStatus(0).setSnapshotInfo(sInfo).build();
			}

			// Rejects a done message for a snapshot of another volume: volume 7 reporting snapshot
			// 12, which belongs to volume 9, gets 22.
			if (sInfo.getRwVolumeId() != req.getVolumeId()) {
				LOG.debug("VolId: {} snapshotId: {} VolumeId does not match " +
						"snapshot stored volume Id: {}", volumeId, snapshotId, sInfo.getRwVolumeId());
				return resp.setStatus(22).build();
			}

			// Status 0 from the fileserver commits the snapshot; any other value rolls it back.
			if (snapCreateStatus == 0) {
				this.volumeMap.volumesLock.lock(volumeId);

				try {
					SnapshotInfo newSInfo = SnapshotInfo.newBuilder(sInfo).setSnapshotInProgress(false).build();

					// The cleared record is written to the database first, and it is added to the
					// volume's in-memory info only if that write returned 0.
					int status = this.snapshotDb.insertSnapshotInfo(newSInfo);
					if (status == 0) {
						LOG.debug("Successfully created snapshot with id {} for volume {}", snapshotId, volProps.getVolumeName());
						volInfo.addSnapshotInfo(newSInfo);
						updateSnapshotCreationTime(volumeId);

						// With DB lite support, a first size update for the new snapshot is
						// requested after SNAPSHOT_FIRST_SIZE_UPDATE_DELAY.
						if (conf.isDBLiteSupportEnabled()) {
              SnapshotSizeProcessor.getInstance().
                  requestSnapshotSizeUpdate(snapshotId, volumeId, null, SNAPSHOT_FIRST_SIZE_UPDATE_DELAY, 1);
            }

						// Each primary file server is given the new snapshot id through
						// addSnapshotedVolumeId.
						for (final FileServer fs : this.topology.getPrimaryFileServers()) {
							fs.addSnapshotedVolumeId(snapshotId);
						}

						return resp.setStatus(0).setSnapshotInfo(newSInfo).build();
					} else {
						LOG.error("KvStore update of SnapshotInfo of snapshot {} for volume {} failed with status {}",
								snapshotId, volumeId, status);
						return resp.setStatus(status).build();
					}

				} finally {
					this.volumeMap.volumesLock.unlock(volumeId);
				}
			} else {

				LOG.error("SnapshotCreateDone: VolId: {} SnapshotId: {} create snapshot failed with status: {} from fileserver {}",
				    volumeId, snapshotId, snapCreateStatus, Util.printIPAddress(cldbServer.getThreadLocalIPAddress()));

				// The rollback follows snapshotRemove: it drops the record from the volume's
				// in-memory info, then queues a PurgeExecutor for the id. Unlike snapshotRemove,
				// it does not raise the purge-queued counter.
				Status retStatus = new Status();
				sInfo = volInfo.removeSnapshotInfo(sInfo, volumeId, retStatus);

				if (sInfo == null) {
					return resp.setStatus(retStatus.getErrno()).build();
				}

				Callable<MessageLite> workItem = new PurgeExecutor(Integer.valueOf(snapshotId), PurgeExecutor.SNAPSHOT);
				cldbServer.getCleanupPool().submit(workItem);
				return resp.setStatus(0).setSnapshotInfo(sInfo).build();
			}
		}
		return resp.setStatus(1).build();
	}

	/**
	 * Stamps the current time as the last creation time for the volume's scheduling policy.
	 * Volumes without a policy, or no longer in the map, are left alone.
	 */
	private void updateSnapshotCreationTime(int volumeId) {
		VolumeInfoInMemory volInfo = this.volumeMap.getVolumeInfoInMemory(volumeId);
		if (volInfo == null) {
			return;
		}

		VolumeProperties volProps = volInfo.getVolumeProperties();
		if (volProps.hasSchedulingPolicyId()) {
			SnapshotStatsManager.getInstance().setCreationTime(volProps.getSchedulingPolicyId(), System.currentTimeMillis());
		}
	}

	/**
	 * Lists snapshots either cluster-wide, when no volume names or paths are given, or for the
	 * named volumes the caller may list.
	 */
	SnapshotListResponse snapshotList(RpcCallContext c, SnapshotListRequest req) {
		SnapshotListResponse.Builder resp = SnapshotListResponse.newBuilder().setCreds(this.cldbCreds);

		BitSet columns = new BitSet();

		// columnsAdd carries the column bitmap as raw bytes and takes precedence; otherwise the
		// columns field is converted into the same BitSet form.
		if (req.hasColumnsAdd()) {
			columns = BitSetBytesHelperUtils.fromByteArray(req.getColumnsAdd().toByteArray());
		} else {
			columns = BitSetBytesHelperUtils.convert(req.getColumns());
		}

		// The cluster-wide branch passes only columns and filters, and makes no per-volume
		// permission check here.
		if ((req.getRwVolumeNamesList().size() <= 0) && (req.getRwVolumePathsList().size() <= 0)) {
			List<SnapshotInfo> snapshots = null;
			try {
				snapshots = this.snapshotDb.snapshotList(columns, req.getFilterList());
			} catch (InvalidFilterException ie) {
				LOG.debug("SnapshotList : Invalid filter received. Returning EINVAL");
				return resp.setStatus(22).build();
			}
			return snapshotListResponse(snapshots, req, resp);
		}

		List<Integer> volumeIds = new ArrayList<Integer>();
		int volId;
		CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
		// Unknown names and paths are skipped silently; the call returns 2 only if none of them
		// resolves to a volume the caller may list.
		for (String volName: req.getRwVolumeNamesList()) {
			volId = this.volumeMap.getVolumeIdFromName(volName);
			if (volId == -1) {
				continue;
			}

			if (creds != null && canListVolume(volId, creds)) {
				volumeIds.add(volId);
			}
		}

		for (String volPath: req.getRwVolumePathsList()) {
			volId = this.volumeMap.getVolumeIdFromPath(volPath);
			if (volId == -1) {
				continue;
			}

			if (canListVolume(volId, creds)) {
				volumeIds.add(volId);
			}
		}

		if (volumeIds.size() > 0) {
			List<SnapshotInfo> snapshots = null;
			/*
			 * default is true, when no param specified
			 * value is false, when param specified and value is false
			 * */
			boolean ignoreMarkedForDelete = true;

			// Only the per-volume branch honours this flag; the cluster-wide call above takes no
			// such argument.
			if (req.hasIgnoreMarkedForDelete()) {
				ignoreMarkedForDelete = req.getIgnoreMarkedForDelete();
			}
			try {
				snapshots = this.snapshotDb.snapshotList(volumeIds, columns, req.getFilterList(), ignoreMarkedForDelete);
			} catch (InvalidFilterException e) {
				LOG.debug("SnapshotList : Invalid filter received. Returning EINVAL");
				return resp.setStatus(22).build();
			}
			return snapshotListResponse(snapshots, req, resp);
		} else {
			return resp.setStatus(2).build();
		}
	}

	/**
	 * Builds the list response. total is the full match count taken before the limiter: with 120
	 * matches and a limiter selecting 50, total is 120 and at most 50 entries follow. Entries
	 * whose volume has vanished are skipped but still counted in total.
	 */
	private SnapshotListResponse snapshotListResponse(List<SnapshotInfo> snapshots, SnapshotListRequest req,
	    SnapshotListResponse.Builder resp) {
		if (snapshots == null) {
			return resp.setStatus(2).build();
		}

		resp.setTotal(snapshots.size());

		for (SnapshotInfo sInfo: FilterUtil.getSubList(snapshots, req.getLimiter())) {
			VolumeProperties volProps = this.volumeMap.getVolumeProperties(sInfo.getRwVolumeId());
			if (volProps == null) {
				LOG.debug("SnapshotList : VolumeID : {} Could not find volume properties", sInfo.getRwVolumeId());
				continue;
			}
			// Each entry is copied and filled with the volume's current name, owner and, when set,
			// mount directory.
			SnapshotInfo.Builder newSInfo = SnapshotInfo.newBuilder(sInfo)
			    .setRwVolumeName(volProps.getVolumeName())
			    .setOwnerId(volProps.getOwnerId());

			if (volProps.hasMountDir()) {
			  newSInfo.setMountDir(volProps.getMountDir());
			}

			resp.addSnapshots(newSInfo.build());
		}

		return resp.setStatus(0).build();
	}

	/**
	 * Lookup prefers snapshotId when present. The name pair resolves the volume through the table
	 * store instead of the in-memory volume map, and a request with neither form gets 22.
	 */
	SnapshotLookupResponse snapshotLookup(SnapshotLookupRequest req) {
		SnapshotLookupResponse.Builder resp =
		    SnapshotLookupResponse.newBuilder().setCreds(cldbCreds);
		SnapshotInfo sInfo = null;

		if (req.hasSnapshotId()) {
			sInfo = this.snapshotDb.getSnapshotInfo(req.getSnapshotId(), true);
			if (sInfo == null) {
				return resp.setStatus(2).build();
			}
		} else if (req.hasRwVolumeName() && req.hasSnapshotName()) {
			int volumeId = this.tableStore.volumeIdFromName(req.getRwVolumeName());
			if (volumeId == -1) {
				return resp.setStatus(2).build();
			}

			sInfo = this.snapshotDb.getSnapshotInfo(volumeId, req.getSnapshotName());
			if (sInfo == null) {
				return resp.setStatus(2).build();
			}
		} else {
			return resp.setStatus(22).build();
		}

		return resp.setSnapshotInfo(sInfo).setStatus(0).build();
	}

  /**
   * Returns one page of a snapshot's containers, with locations translated for the requested IP
   * class.
   */
  SnapshotContainersMapResponse snapshotContainersMap(
      SnapshotContainersMapRequest req) {
    SnapshotContainersMapResponse.Builder resp = SnapshotContainersMapResponse
        .newBuilder().setCreds(this.cldbCreds);
    // Without an ipType, the internal-only view is used.
    IPType ipType = req.hasIpType() ? req.getIpType() : IPType.INTERNAL_ONLY;
    SnapshotInfo sInfo;
    int snapshotId = -1;

    // A snapshot name paired with a volume name or a volume path identifies the snapshot, and the
    // name wins if both volume forms are sent. Otherwise the snapshot id is used; with none of
    // these the answer is 22.
    if ((req.hasRwVolumeName() && req.hasSnapshotName())
        || (req.hasRwVolumePath() && req.hasSnapshotName())) {
      int volumeId = -1;
      if (req.hasRwVolumeName()) {
        volumeId = this.volumeMap.getVolumeIdFromName(req.getRwVolumeName());
      } else if (req.hasRwVolumePath()) {
        volumeId = this.volumeMap.getVolumeIdFromPath(req.getRwVolumePath());
      }
      if (volumeId == -1) {
        return resp.setStatus(2).build();
      }

      sInfo = this.snapshotDb.getSnapshotInfo(volumeId, req.getSnapshotName());
      if (sInfo == null) {
        return resp.setStatus(2).build();
      }
      snapshotId = sInfo.getSnapshotId();
    } else if (req.hasSnapshotId()) {
      snapshotId = req.getSnapshotId();
      sInfo = this.snapshotDb.getSnapshotInfo(snapshotId, true);
      if (sInfo == null) {
        return resp.setStatus(2).build();
      }
    } else {
      LOG.debug("Invalid argument in the call to snapshotContainersMap()");
      return resp.setStatus(22).build();
    }

    boolean hasMore = false;
    List<ContainerInfo> cInfos = new ArrayList<ContainerInfo>();
    // Page size defaults to 70 and is replaced only by a positive requested count, so 0 or -5
    // still yields pages of 70.
    int numContainers = 70;

    if (req.hasNumContainers() && (req.getNumContainers() > 0)) {
      numContainers = req.getNumContainers();
    }

    try {
      // Paging works through startContainerId, which sets where this page begins, and the returned
      // flag, which tells the caller whether to ask again. Any exception from the database becomes
      // status 1003 with no containers.
      hasMore = this.snapshotDb.getNSnapshotContainers(snapshotId,
          req.getStartContainerId(), cInfos, numContainers);
    } catch (Exception e) {
      return resp.setStatus(1003).build();
    }
    for (ContainerInfo cInfo : cInfos) {
      // Each stored ContainerInfo goes through containerLookupWithIPClassLocation, so the response
      // carries locations in the requested IP class.
      ContainerInfo newCInfo = this.containersProcessor
          .containerLookupWithIPClassLocation(cInfo, ipType);
      resp.addSnapshotContainers(newCInfo);
    }

    return resp.setStatus(0).setHasMoreContainers(hasMore).build();
  }

	/**
	 * Changes a volume's automatic snapshot interval once the caller passes the
	 * VolumeSnapshotUpdate check; a request without an interval gets 22.
	 */
	SnapshotUpdateResponse snapshotUpdate(RpcCallContext c, SnapshotUpdateRequest req) {
		SnapshotUpdateResponse.Builder resp =
        SnapshotUpdateResponse.newBuilder().setCreds(this.cldbCreds);

		int volumeId = this.volumeMap.getVolumeIdFromPath(req.getRwVolumePath());
		VolumeProperties volProps = this.tableStore.volumePropertiesLookup(volumeId);
		if (volProps == null) {
			return resp.setStatus(2).build();
		}

		CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
		if (!this.permsManager.canPerformVolumeAction(UserActions.VolumeSnapshotUpdate, creds, volProps)) {
			return resp.setStatus(1).build();
		}

		if (!req.hasSnapshotInterval()) {
			LOG.debug("SnapshotUpdate: Interval not specified for snapshot update");
			return resp.setStatus(22).build();
		}

		VolumeProperties newVInfo = VolumeProperties.newBuilder(volProps)
		    .setSnapshotInterval(req.getSnapshotInterval())
		    .build();

		// The new interval is applied to the properties read at the start of this call and passed
		// through optimizeVolPropsForTable before being stored.
		int status = this.tableStore.updateVolumeProperties(this.volumeMap.optimizeVolPropsForTable(newVInfo));

		// The old value decides rescheduling. Going from an interval of 0 to a new one queues a
		// SNAPSHOT_CREATE_EVENT with createNow set, timed by Util.getCeil on the current time and
		// the new interval, and the call then returns 0.
		if (volProps.getSnapshotInterval() == 0) {
			LOG.debug("Snapshot Interval on volume {} was 0. Reinit automatic snapshots", req.getRwVolumePath());
			SnapshotCreateRequest snapshotCreate = SnapshotCreateRequest.newBuilder()
			    .setCreateNow(true)
			    .setRwVolumePath(req.getRwVolumePath())
			    .setSnapshotCreateInterval(req.getSnapshotInterval())
			    .build();

			/* Construct new event */
			CLDBEvent newEvent = CLDBEvent.newBuilder()
			    .setSnapshotCreate(snapshotCreate)
			    .build();
			long time = Util.getCeil(System.currentTimeMillis(), req.getSnapshotInterval());
			this.cldbServer.getCldbTimerEvent().addEvent(TimerEventType.SNAPSHOT_CREATE_EVENT, time, newEvent);
			return resp.setStatus(0).build();
		}

		if (status != 0) {
			return resp.setStatus(status).build();
		}

		return resp.setStatus(0).build();
	}

	/**
	 * Preserves snapshots by setting their delete time to 0. Targets come from filters, explicit
	 * snapshot ids, volume names and volume paths, gathered into one set so each snapshot is
	 * handled once.
	 */
	public SnapshotsPreserveResponse snapshotPreserve(RpcCallContext c, SnapshotsPreserveRequest spReq) {
		SnapshotsPreserveResponse.Builder resp = SnapshotsPreserveResponse.newBuilder().setCreds(this.cldbCreds).setStatus(0);

		CredentialsMsg creds = cldbServer.getUserCreds(c, spReq.hasCreds() ? spReq.getCreds() : null);
		AuditRecord auditRecord = cldbServer.getAuditRecord();
		auditRecord.setCreds(creds);
		auditRecord.setOp(Op.blacklist);

		if (creds == null) {
			return resp.setStatus(1).build();
		}

		// The three permission sets serve as a per-request cache for canPreserveSnapshot and later
		// decide the final status.
		Set<SnapshotInfo> finalSnapInfos = new HashSet<SnapshotInfo>();
		Set<Integer> volsWithPerms = new HashSet<Integer>();
		Set<Integer> volsWithoutPerms = new HashSet<Integer>();
		Set<String> volNameWithoutPerms = new HashSet<String>();
		int snapId;
		int volId;
		BitSet columns = new BitSet();
		// BitSet.set excludes its upper bound, so the + 1 makes MAX_SNAPFIELDINFO itself one of
		// the requested columns.
		columns.set(0, Table.MAX_SNAPFIELDINFO + 1);

		if (!spReq.getFilterList().isEmpty()) {
			List<SnapshotInfo> sToPreserveInfos = null;
			try {
				sToPreserveInfos = this.snapshotDb.snapshotList(columns, spReq.getFilterList());
			} catch (InvalidFilterException e) {
				LOG.debug("snapshotPreserve: Invalid filter. Returning EINVAL");
				return resp.setStatus(22).build();
			}
			for (SnapshotInfo sInfo : sToPreserveInfos) {
				volId = sInfo.getRwVolumeId();
				if (!canPreserveSnapshot(volId, creds, volsWithPerms, volsWithoutPerms, volNameWithoutPerms)) {
					continue;
				}
				// Filter and volume matches are kept only if they have a positive delete time.
				// Explicitly named snapshot ids are added without this test.
				if (sInfo.hasDeleteTime() && sInfo.getDeleteTime() > 0) {
					finalSnapInfos.add(sInfo);
				}
			}
		}

		List<Integer> volumeIds = new ArrayList<Integer>();
		if (!spReq.getSnapshotInfosList().isEmpty()) {
			for (SnapshotInfo sInfo : spReq.getSnapshotInfosList()) {
				if (sInfo.hasSnapshotId()) {
					SnapshotInfo snapInfo = this.snapshotDb.getSnapshotInfo(sInfo.getSnapshotId(), true);
					if (snapInfo == null) {
						continue;
					}
					volId = snapInfo.getRwVolumeId();
					if (!canPreserveSnapshot(volId, creds, volsWithPerms, volsWithoutPerms, volNameWithoutPerms)) {
						continue;
					}
					finalSnapInfos.add(snapInfo);
				}
				// A failed id lookup or permission check continues the outer loop, so a volume
				// name in the same entry is then ignored. A permitted volume name adds all of that
				// volume's snapshots, expanded below.
				if (sInfo.hasRwVolumeName()) {
					volId = this.volumeMap.getVolumeIdFromName(sInfo.getRwVolumeName());
					if (!canPreserveSnapshot(volId, creds, volsWithPerms, volsWithoutPerms, volNameWithoutPerms)) {
						continue;
					}
					volumeIds.add(volId);
				}
			}
		}

		if (!spReq.getRwVolumePathList().isEmpty()) {
			for (String path : spReq.getRwVolumePathList()) {
				volId = this.volumeMap.getVolumeIdFromPath(path);
				if (!canPreserveSnapshot(volId, creds, volsWithPerms, volsWithoutPerms, volNameWithoutPerms)) {
					continue;
				}
				volumeIds.add(volId);
			}
		}

		if (!volumeIds.isEmpty()) {
			List<SnapshotInfo> sToPreserveInfos = null;
			try {
				// Volume-wide expansion uses an empty filter list, yet an InvalidFilterException
				// is still mapped to 22.
				sToPreserveInfos = this.snapshotDb.snapshotList(volumeIds, columns, new ArrayList<>());
			} catch (InvalidFilterException e) {
				LOG.debug("snapshotPreseve: Filter is empty, yet received invalid filter exception");
				return resp.setStatus(22).build();
			}
			for (SnapshotInfo sInfo : sToPreserveInfos) {
				if (sInfo.hasDeleteTime() && sInfo.getDeleteTime() > 0) {
					finalSnapInfos.add(sInfo);
				}
			}
		}

		// Each update runs under that volume's lock. The loop stops at the first snapshot whose
		// delete time cannot be reset or whose volume is gone, leaving status 9. With three
		// snapshots where the second fails, the first is preserved and the third is never tried.
		for (SnapshotInfo sInfo : finalSnapInfos) {
			snapId = sInfo.getSnapshotId();
			volId = sInfo.getRwVolumeId();
			VolumeInfoInMemory v = this.volumeMap.getVolumeInfoInMemory(volId);
			if (v != null) {
				this.volumeMap.volumesLock.lock(volId);
				try {
					int status = v.updateSnapshotDeleteTime(snapId, 0L);
					if (status == 0) {
						continue;
					}
					resp.setStatus(9);
				} finally {
					this.volumeMap.volumesLock.unlock(volId);
				}
			} else {
				resp.setStatus(9);
			}
			break;
		}

		// Permission failures override the update status: 1 when no volume in the request was
		// permitted, 9 when only some were. The names of the refused volumes are returned as well.
		if (volNameWithoutPerms.size() > 0) {
			for (Object obj : volNameWithoutPerms.toArray()) {
				String volName = (String)obj;
				resp.addVolumesWithoutPerms(volName);
			}
			if (volsWithPerms.size() == 0) {
				resp.setStatus(1);
			} else {
				resp.setStatus(9);
			}
		}
		return resp.build();
	}

	/**
	 * Starts a restore of a volume from one of its snapshots and returns without waiting for it.
	 * Every refusal carries an errMsg along with the status.
	 */
	public SnapshotRestoreResponse snapshotRestore(RpcCallContext c, SnapshotRestoreRequest req) {
		SnapshotRestoreResponse.Builder resp = SnapshotRestoreResponse.newBuilder();
		int snapshotId = -1;
		SnapshotInfo sInfo = null;
		CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
		AuditRecord auditRecord = cldbServer.getAuditRecord();
		auditRecord.setCreds(creds);
		auditRecord.setOp(Op.snapshotRestore);
		auditRecord.setResource(req.getRwVolumeName() + ":" + req.getSnapshotName()) ;

		if (!conf.snapshotRestoreFeatureEnabled()) {
			return resp.setStatus(95).setErrMsg("snapshot restore feature is not enabled").build();
		}

		int volumeId = this.volumeMap.getVolumeIdFromName(req.getRwVolumeName());
		if (volumeId == -1) {
			return resp.setStatus(2).setErrMsg("volume " + req.getRwVolumeName() + " does not exist").build();
		}

		VolumeProperties volProps = this.volumeMap.getVolumeProperties(volumeId);
        if (!this.permsManager.canPerformVolumeAction(
                UserActions.VolumeSnapshotRestore, creds, volProps)) {
            return resp.setStatus(1).setErrMsg("Need Full control access on volume " +
                req.getRwVolumeName() + " to perform snapshot restore operation").build();
        }

		// Only volume types that can act as RW mirrors accept a restore, the same test that set
		// restoreEligible when the snapshot was created.
		if (!VolumeUtils.isRwMirrorCapable(volProps.getVolumetype())) {
			return resp.setStatus(95).
          setErrMsg("volume does not support restore operation").build();
		}

		sInfo = this.snapshotDb.getSnapshotInfo(volumeId, req.getSnapshotName());
		if (sInfo == null) {
			return resp.setStatus(2).setErrMsg("snapshot " + req.getSnapshotName() + " does not exist").build();
		}
		snapshotId = sInfo.getSnapshotId();

		VolumeInfoInMemory volInfo = this.volumeMap.getVolumeInfoInMemory(sInfo.getRwVolumeId());
		if (volInfo == null) {
			return resp.setStatus(2).setErrMsg("volume " + req.getRwVolumeName() + " does not exist").build();
		}
		// Volumes whose in-memory info is marked special for restore are refused with 1.
		if (volInfo.isSpecialVolumeForSnapshotRestore()) {
			return resp.setStatus(1).setErrMsg("snapshot restore cannot be applied on specifal type of volumes").build();
		}
		// When so configured, a restore requires the volume to be unmounted first.
		if (conf.allowSnapshotRestoreOnUnmountOnly() && volProps.getMounted()) {
			return resp.setStatus(1).setErrMsg("operation not allowed as volume " + req.getRwVolumeName()
					+ " is mounted, please unmount the given volume and retry").build();
		}

		// A snapshot not marked restore-eligible can be restored only with forceRestore.
		// needsGfsck is then set, passed into the restore record and echoed in the response.
		boolean needsGfsck = false;
		if (!sInfo.hasRestoreEligible() || !sInfo.getRestoreEligible()) {
			if (!req.hasForceRestore() || !req.getForceRestore()) {
				return resp.setStatus(95).setErrMsg(
						"snapshot does not support restore operation.").build();
			}
			needsGfsck = true;
		}

		if (isVolumeMirrorInProgress(volProps)) {
			return resp.setStatus(1).setErrMsg("mirroring in progress for volume " + req.getRwVolumeName()).build();
		}

		Status retStatus = new Status();
    // The task's eligibility argument is the opposite of needsGfsck, and the task also receives
    // the volume's container count at queue time.
    SnapshotRestoreVolumeTask workItem = new SnapshotRestoreVolumeTask(volumeId,
        snapshotId, sInfo.getSnapshotName(), (sInfo.hasRestoreEligible() && sInfo.getRestoreEligible()),
        volInfo.getNumAllContainers());
		// Registration on the volume comes before scheduling. If the volume refuses it, the reason
		// in retStatus is returned and nothing is scheduled.
		boolean added = volInfo.addSnapshotRestoreInfo(volumeId, snapshotId, needsGfsck, retStatus, workItem);
		if (!added) {
			return resp.setStatus(retStatus.getErrno()).setErrMsg(retStatus.getErrorMsg()).build();
		}

		// Scheduled with zero delay; the response is built right after queuing.
		this.cldbServer.getSnapshotRestorePool().schedule(workItem, 0, TimeUnit.SECONDS);

		LOG.info("[SnapRestore] operation queued for volId: {} snapId: {}",
				volumeId, snapshotId);
		return resp.setStatus(0).setNeedsGfsck(needsGfsck).build();
	}

	/**
	 * Reports the progress of the restore task stored on the volume, after the same feature and
	 * permission checks as snapshotRestore; a volume with no task gives 2.
	 */
	public SnapshotRestoreStatusResponse
	snapshotRestoreStatus(RpcCallContext c, SnapshotRestoreStatusRequest req) {

		SnapshotRestoreStatusResponse.Builder resp = SnapshotRestoreStatusResponse.newBuilder();

		CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
		AuditRecord auditRecord = cldbServer.getAuditRecord();
		auditRecord.setCreds(creds);
		auditRecord.setOp(Op.snapshotRestoreStatus);
		auditRecord.setResource(req.getRwVolumeName());

		if (!conf.snapshotRestoreFeatureEnabled()) {
			return resp.setStatus(95).setErrMsg("snapshot restore feature is not enabled").build();
		}

		int volumeId = this.volumeMap.getVolumeIdFromName(req.getRwVolumeName());
		if (volumeId == -1) {
			return resp.setStatus(2).setErrMsg("volume " + req.getRwVolumeName() + " does not exist").build();
		}

		VolumeProperties volProps = this.volumeMap.getVolumeProperties(volumeId);
		if (!this.permsManager.canPerformVolumeAction(UserActions.VolumeSnapshotRestore, creds, volProps)) {
			return resp.setStatus(1).setErrMsg("Need Full control access on volume " +
					req.getRwVolumeName() + " to check snapshot restore status").build();
		}

		VolumeInfoInMemory volInfo = this.volumeMap.getVolumeInfoInMemory(volumeId);
		if (volInfo == null) {
			return resp.setStatus(2).setErrMsg("volume " + req.getRwVolumeName() + " does not exist").build();
		}

		SnapshotRestoreVolumeTask srVolumeTask = volInfo.getSnapshotRestoreVolumeTask();
		if (srVolumeTask == null) {
			return resp.setStatus(2).setErrMsg("No snapshot restore operation found for volume " +
					req.getRwVolumeName()).build();
		}

		SnapshotRestoreStatusInfo.Builder restoreStatusInfo = SnapshotRestoreStatusInfo.newBuilder();
		// The task fills the status builder itself, so the reported fields are whatever it tracks.
		srVolumeTask.FillSnapshotRestoreStatusInfo(restoreStatusInfo);

		return resp.setStatus(0).setStatusInfo(restoreStatusInfo.build()).build();
	}

	/**
	 * Permission test for listing; it resolves properties through VolumeManager instead of the
	 * active volume map used elsewhere.
	 */
	private boolean canListVolume(int volumeId, final CredentialsMsg callerCreds) {
        VolumeProperties volProps = this.volumeManager.getVolumeProperties(volumeId);
        return this.permsManager.canPerformVolumeAction(
                UserActions.VolumeSnapshotList, callerCreds, volProps);
    }

	/**
	 * Per-volume permission check with memoization. The first check for a volume stores the answer
	 * in volsWithPerms or volsWithoutPerms, and later snapshots of that volume read it from there,
	 * so ten snapshots of volume 5 cost one permission call. Each refused volume also has its name
	 * recorded once for the response.
	 */
	private boolean canPreserveSnapshot(int volId, final CredentialsMsg creds, Set<Integer> volsWithPerms,
	     Set<Integer> volsWithoutPerms, Set<String> volNameWithoutPerms) {
		boolean hasPerms = false;
		if (volsWithPerms.contains(volId)) {
			hasPerms = true;
		} else if (volsWithoutPerms.contains(volId)) {
			hasPerms = false;
		} else {
			VolumeProperties volProps = this.volumeMap.getVolumeProperties(volId);
			hasPerms = this.permsManager.canPerformVolumeAction(UserActions.VolumeSnapshotPreserve, creds, volProps);
			if (hasPerms) {
				volsWithPerms.add(volId);
			} else {
				volsWithoutPerms.add(volId);
				volNameWithoutPerms.add(volProps.getVolumeName());
			}
		}
		return hasPerms;
	}

	/**
	 * Non-mirror volumes never count as mirroring. For mirror volumes, every status except the
	 * five listed counts as in progress.
	 */
	private boolean isVolumeMirrorInProgress(VolumeProperties volProps) {
		if (!volProps.getIsMirrorVol()) {
			return false;
		}

		MirrorStatus mStatus = volProps.getMirrorInfo().getMirrorStatus();
		// any mirror state other than these counts as mirroring in progress
		if ((mStatus == MirrorStatus.STATE_MIRROR_COMPLETE) ||
				(mStatus == MirrorStatus.STATE_MIRROR_STARTED) ||
				(mStatus == MirrorStatus.STATE_MIRROR_FAILED) ||
				(mStatus == MirrorStatus.STATE_CONVERT_STARTED) ||
				(mStatus == MirrorStatus.STATE_CONVERT_COMPLETE)) {
			return false;
		}
		return true;
	}

}

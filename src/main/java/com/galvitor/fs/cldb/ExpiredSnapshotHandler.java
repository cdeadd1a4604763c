/*
 * Finds snapshots whose delete time has passed, or whose creation has stayed in progress longer
 * than a configured number of minutes, and removes them on a bounded worker pool through the
 * snapshot processor. A single producer thread, started by startProducer, first waits out any
 * detected cluster restart. It then loops forever over all volumes, queuing at most five
 * candidates per volume per pass, and only for volumes whose root container's storage pool is
 * heartbeating. Worker tasks send a remove request with the CLDB credentials and count attempts
 * and successes in metrics. A global queued-snapshot counter, stamped onto each volume, keeps a
 * volume from being resubmitted while its earlier snapshots are still in the pool.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security.CredentialsMsg;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExpiredSnapshotHandler {
	static private final Logger LOG = LogManager.getLogger(ExpiredSnapshotHandler.class);
	static private ExpiredSnapshotHandler s_instance = null;
	static private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
	static private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
	private final CredentialsMsg creds;
	final private SnapshotProcessor snapshotProcessor;
	final private CLDBMetrics metrics;
	final private ActiveContainersMap containersMap;
	final private ExpireSnapshotProducer expiredSnapProducer;
	private ThreadPoolExecutor snapRemoveThreadExecutor;
	/**
	 * Capacity of the pool's work queue; when it is full, submit throws RejectedExecutionException
	 * and submitTask backs off for a minute.
	 */
	final private int MAX_EXPIRED_SNAP_QUEUE_SZ = 2000;
	private final static int MILLIS_IN_HOUR = 3600 * 1000;

	/**
	 * Holder idiom: the instance is built when getInstance first touches this class, and class
	 * initialization guarantees a single construction across threads.
	 */
	private static class SingletonHelper {
		private static final ExpiredSnapshotHandler s_instance = new ExpiredSnapshotHandler();
	}

	static public ExpiredSnapshotHandler getInstance() {

		return SingletonHelper.s_instance;
	}

	private ExpiredSnapshotHandler() {
		creds = cldbServer.getCldbCreds();

		snapshotProcessor = SnapshotProcessor.getInstance();
		containersMap = ActiveContainersMap.getInstance();

		// With a core size of 0, ThreadPoolExecutor runs queued tasks on one thread and adds
		// threads, up to the configured maximum, only once the 2000-slot queue is full; idle
		// threads exit after 60 seconds.
		snapRemoveThreadExecutor = new ThreadPoolExecutor(0, conf.getNumSnapRemovalThreads(), 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(MAX_EXPIRED_SNAP_QUEUE_SZ), new SnapshotRemovalThreadFactory());
		metrics = CLDBMetricsHolder.getInstance();
		expiredSnapProducer = new ExpireSnapshotProducer();
	}

	public void startProducer() {
		expiredSnapProducer.start();
	}

	private class SnapshotRemovalThreadFactory implements ThreadFactory {
		int thrCount = 0;
		String thrPrefix = "ExpiredSnapRemoval-";

		@Override
		public Thread newThread(Runnable r) {
			int thrId = 0;

			// Synchronized so that concurrent newThread calls get distinct numbers, giving names
			// such as ExpiredSnapRemoval-1 and ExpiredSnapRemoval-2.
			synchronized (this) {
				thrCount++;
				thrId = thrCount;
			}

			return new Thread(r, thrPrefix + thrId);
		}

	}

	private class ExpireSnapshotProducer extends Thread {
		ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
		/**
		 * Running total of snapshots this producer has queued across all volumes; it is only
		 * written on the producer thread and is stamped onto volumes to measure later backlog.
		 */
		int expiredSnapCounter = 0;

		private ExpireSnapshotProducer() {
			super("SnapRemoval-Producer");
		}

		@Override
		public void run() {
			// run never returns. Each queueExpiredSnaps call is one full pass over the volumes and
			// sleeps only when the pass queued nothing.
			waitForCLDBStabilization();
			while (true) {
				queueExpiredSnaps();
			}
		}

		private void waitForCLDBStabilization() {
			LOG.debug("[ExpireSnapshotProducer Started]");
			// Waits only while restart detection is enabled and the server still reports a cluster
			// restart; it rechecks once a minute. The master-time values are only logged.
			boolean inClusterRestart = conf.clusterRestartDetectionEnabled() && cldbServer.getInClusterRestart();
			while (inClusterRestart) {

				try {
					long millisWhenBecameMaster = cldbServer.getBecomeMasterTime();
					long millisSinceBecameMaster = System.currentTimeMillis() - millisWhenBecameMaster;

					LOG.debug(
							"waitForCLDBStabilization: "
									+ "millisWhenBecameMaster: {} millisSinceBecameMaster {} inClusterRestart: {}",
							millisWhenBecameMaster, millisSinceBecameMaster, inClusterRestart);

					// Every minute check if CLDB is out of stabilization
					// After cluster restart
					long oneMinInMillis = 1 * 60 * 1000;
					Thread.sleep(oneMinInMillis);
				} catch (InterruptedException e) {
				}
				inClusterRestart = conf.clusterRestartDetectionEnabled() && cldbServer.getInClusterRestart();
			}
			LOG.info("ExpireSnapshotProducer is out of CLDB wait, will Monitor for Expired Snapshots");
		}

		private void queueExpiredSnaps() {
			// Per-volume cap for one pass, so a volume with many candidates cannot fill the pool
			// ahead of other volumes.
			int MAX_SNAP_QUEUED_FOR_VOL = 5;
			int totalSnapQueued = 0;
			boolean skippingSomePendingVolumes = false;

			List<Integer> volumeIds = volumeMap.getVolumeIds();

			for (Integer volumeId : volumeIds) {
				VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
				if (volInfo == null) {
					continue;
				}

				boolean ncAccessibilityChecked = false;
				boolean isQueuedSnapPending = areSnapsExpiryPending(volInfo);

				if (isQueuedSnapPending) {
					skippingSomePendingVolumes = true;
					LOG.debug("Volume: {} already queued snaps are pending with consumer, so skipping this volume",
							volumeId);
					continue;
				}
				int nrVolSnapQueued = 0;
				Collection<SnapshotInfo> snapshots = volInfo.getSnapshotInfosImmutable();
				for (SnapshotInfo sInfo : snapshots) {
					SnapToRemove sRemoveObj;
					sRemoveObj = checkIfCandidateForRemoval(volInfo, sInfo);
					if (sRemoveObj == null) {
						continue;
					}
					// The root-container check runs lazily, once per volume and only after the
					// first candidate is found, so volumes with no candidates need no lookup. When
					// it fails, the break skips every remaining snapshot of that volume for this
					// pass.
					if (!ncAccessibilityChecked) {
						boolean isNCWriteAccessible = isRootContainerAccessible(volInfo);
						ncAccessibilityChecked = true;
						if (isNCWriteAccessible == false) {
							LOG.debug("Volume: {} name contaner is not accessible, skipping its snaps for expire removal",
									volumeId);
							break;
						}
					}
					// Snapshot candidate for expiry or long pending
					// Submit it for actual removal
					if (LOG.isDebugEnabled()) {
						LOG.debug(
								"Submitting snap Id: {} isExpired: {} curQueueSize: {} activeThreads: {}" + "  to Snap Removal thread pool",
								sInfo.getSnapshotId(), sRemoveObj.isExpired(),
								snapRemoveThreadExecutor.getQueue().size(), snapRemoveThreadExecutor.getActiveCount());
					}
					// Spins until the task is accepted. Each rejection sleeps 60 seconds inside
					// submitTask, so the producer stalls while the queue stays full. A shutdown
					// pool returns true and ends the spin.
					while (!submitTask(sRemoveObj)) {
					}

					nrVolSnapQueued++;
					totalSnapQueued++;
					expiredSnapCounter++;
					metrics.numSnapRemovalQueued.inc();

					LOG.debug("queueExpiredSnaps: Successful added expired snapId: {} of volId: {} to producer Queue",
							sInfo.getSnapshotId(), volumeId);
					if (nrVolSnapQueued >= MAX_SNAP_QUEUED_FOR_VOL) {
						break;
					}
				}
				if (nrVolSnapQueued > 0) {
					// Records the global counter as of this volume's last queued snapshot;
					// areSnapsExpiryPending compares it against the pool backlog on later passes.
					volInfo.setExpiredSnapCounter(expiredSnapCounter);
				}
			}
			// With nothing queued, the producer waits 5 minutes, or 10 seconds if some volumes
			// were skipped only because their earlier snapshots were still pending.
			if (totalSnapQueued == 0) {
				long sleepTime = 300000;
				if (skippingSomePendingVolumes) {
					sleepTime = 10000;
				}
				try {
					// No Snap Candidates found,
					// Check after 5 mins again for expired snaps
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
			}
		}

		private boolean submitTask(SnapToRemove sRemove) {
			SnapshotRemovalTask sRemoveTask = new SnapshotRemovalTask(sRemove);
			try {
				snapRemoveThreadExecutor.submit(sRemoveTask);
			} catch (RejectedExecutionException re) {
				// proceed to shutdown, do not sleep in below scenario
				if (snapRemoveThreadExecutor.isShutdown() == true) {
					LOG.info("Ignoring RejectedExecutionException, since snapRemoveThreadExecutor shutdown"
							+ ", perhaps CLDB is shutting down");
					// Reports success on a shutdown pool so that the caller's retry loop ends; the
					// task is dropped.
					return true;
				}
				try {
					if (LOG.isDebugEnabled()) {
						LOG.debug("submitTask: Producer Queue is full curQueueSize: {} activeThreads: {} ",
								snapRemoveThreadExecutor.getQueue().size(), snapRemoveThreadExecutor.getActiveCount());
					}
					// Producer Queue is full
					// sleep before retrying
					Thread.sleep(60000);
				} catch (InterruptedException e1) {
				}
				return false;
			}
			return true;
		}

		/**
		 * Treats a volume as pending when the pool backlog exceeds the number of snapshots queued
		 * for other volumes since this volume's last one. For example, a global counter of 100 and
		 * a volume stamp of 90 give 10 later snapshots; a backlog of 12 returns true, a backlog of
		 * 8 returns false. A stamp of 0 means never queued. The active count from
		 * ThreadPoolExecutor is approximate.
		 */
		public boolean areSnapsExpiryPending(VolumeInfoInMemory volInfo) {
			int curCountOnVol = volInfo.getExpiredSnapCounter();
			int currentPending = snapRemoveThreadExecutor.getQueue().size() + snapRemoveThreadExecutor.getActiveCount();
			int otherVolQueuedSnapCount = expiredSnapCounter - curCountOnVol;

			if (curCountOnVol != 0 && currentPending != 0 && currentPending > otherVolQueuedSnapCount) {
				LOG.debug(
						"Already queued snap pending on volume: {} expiredSnapCounter: {} curQueueSize: {}"
								+ " curCountOnVol: {} otherVolQueuedSnapCount: {}",
						volInfo.getVolumeId(), expiredSnapCounter, currentPending, curCountOnVol,
						otherVolQueuedSnapCount);
				return true;
			}
			return false;
		}

		private SnapToRemove checkIfCandidateForRemoval(VolumeInfoInMemory volInfo, SnapshotInfo sInfo) {
			int snapId = sInfo.getSnapshotId();

			long currentTime = System.currentTimeMillis();

			// Expired means a delete time is present, nonzero and reached. Such a snapshot is
			// flagged isExpired true; a snapshot caught by the long-creation check below is
			// flagged false.
			if (sInfo.hasDeleteTime() && (sInfo.getDeleteTime() != 0) && (currentTime >= sInfo.getDeleteTime())) {
				LOG.debug("SnapId: {} is expired, choosing it as removal candidate", snapId);
				return new SnapToRemove(sInfo, true);
			}

			if (isSnapCreationContinuingFromLong(sInfo, currentTime) == false) {
				return null;
			}

			LOG.debug("SnapId: {} is pending from very long from deletion, choosing it as removal candidate", snapId);
			return new SnapToRemove(sInfo, false);
		}

		private boolean isSnapCreationContinuingFromLong(SnapshotInfo sInfo, long currentTime) {
			if (sInfo.getSnapshotInProgress() == false) {
				return false;
			}
			// Check if Snapshot is in progress from a long time
			if ((currentTime - sInfo.getCreateTime()) < (conf.cldbSnapshotsInProgressCleanupMinutes() * 60 * 1000)) {
				return false;
			}

			LOG.debug("isSnapCreationContinuingFromLong: Snapshot: {} volumeId: {} snapId: {} has been "
					+ "in progress for {} (minutes). Removing Incomplete snapshot", sInfo.getSnapshotName(),
					sInfo.getRwVolumeId(), sInfo.getSnapshotId(), ((currentTime - sInfo.getCreateTime()) / (60 * 1000)));
			return true;
		}

	}

	private class SnapshotRemovalTask implements Runnable {
		SnapToRemove sRemove;

		public SnapshotRemovalTask(SnapToRemove snapToRemove) {
			sRemove = snapToRemove;
		}

		@Override
		public void run() {
			try {

				SnapshotInfo sInfo = sRemove.getSnapshotInfo();
				boolean isExpired = sRemove.isExpired();
				int snapId = sInfo.getSnapshotId();

				LOG.debug("SnapshotRemovalTask(consumer): snapId {} isExpired: {}" + " is picked for removal: ",
						snapId, isExpired);

				SnapshotRemoveRequest req = SnapshotRemoveRequest.newBuilder().setCreds(creds).setSnapshotId(snapId)
						.build();

				metrics.numSnapRemovalAttempted.inc();

				SnapshotRemoveResponse resp = snapshotProcessor.snapshotRemove(null, req);

				// A status of 0 is counted as success; any other status is only logged.
				if (resp.getStatus() == 0) {
					metrics.numSnapRemovalSuccessful.inc();

					LOG.debug("snapId {} isExpired: {}" + " removed sucessfully: ", snapId, isExpired);
					// Snapshot successfully removed

				} else {
					LOG.error("SnapshotRemoveTask: Snapshot: {} volumeId: {} snapId: {}"
							+ " isExpired: {} removal failed with status: {}", sInfo.getSnapshotName(),
							sInfo.getRwVolumeId(), snapId, isExpired, resp.getStatus());
					// Snap Removal failed
				}
			} catch (Exception e) {
				LOG.error("SnapshotRemoveTask: snapId: {} removal failed with exception",
						sRemove.getSnapshotInfo().getSnapshotId(), e);
			}
		}

	}

	/**
	 * Pairs a snapshot with the reason it was chosen: true for a reached delete time, false for a
	 * creation left in progress too long. The flag is only logged.
	 */
	private class SnapToRemove {
		private final SnapshotInfo sInfo;
		private final boolean isExpired;

		public SnapToRemove(SnapshotInfo sInfo, boolean isExpired) {
			this.sInfo = sInfo;
			this.isExpired = isExpired;
		}

		SnapshotInfo getSnapshotInfo() {
			return sInfo;
		}

		boolean isExpired() {
			return isExpired;
		}

	}

	/**
	 * Returns true only when the root container is known, has a master server, and that server's
	 * storage pool is heartbeating. A null volume or null volume properties gives false.
	 */
	boolean isRootContainerAccessible(VolumeInfoInMemory volInfo) {
		if (volInfo == null) {
			return false;
		}
		VolumeProperties volProps = volInfo.getVolumeProperties();
		if (volProps == null) {
			return false;
		}

		int rootCid = volProps.getRootContainerId();
		ContainerInfo cInfo = containersMap.containerLookup(rootCid);

		if (cInfo == null || !cInfo.hasMServer()) {
			return false;
		}

		Common.Server mServer = cInfo.getMServer();
		boolean isSpUp = StoragePoolManager.getInstance().isStoragePoolHeartbeating(mServer.getSpInfo().getSpId());
		LOG.debug("RW volume: {} hearbeatstate: {}", volInfo.getVolumeId(), isSpUp);
		return isSpUp;
	}

}

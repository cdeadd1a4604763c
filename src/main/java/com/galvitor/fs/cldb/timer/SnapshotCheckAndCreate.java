/*
 * Runs one scheduled policy action for a single volume: a snapshot, a mirror, an offload or a
 * compaction, chosen by the policy type given to the constructor. run dispatches on that type. The
 * offload and compaction paths call the tier gateway handler repeatedly while it reports status
 * 11, sleeping between tries, and fall back to a heartbeat-driven reschedule when a gateway is
 * already assigned. The snapshot path queues a snapshot-create command for the file server holding
 * the root container's master copy, and the mirror path builds a live mirror start request. Every
 * path raises a per-volume alarm on failure; the snapshot and mirror paths clear it again on
 * success.
 */
package com.galvitor.fs.cldb.timer;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ContainerCmdsQueue;
import com.galvitor.fs.cldb.ContainerCommandsQueue;
import com.galvitor.fs.cldb.ContainerUtils;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.tier.Compactor;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.volumemirror.VolumeMirror;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnapshotCheckAndCreate implements Runnable {

	private static final Logger LOG = LogManager.getLogger(SnapshotCheckAndCreate.class);

	private CLDBProto.VolumeProperties volProps;
	/**
	 * Sent as the expiry of the new snapshot or of the mirror's snapshot; a snapshot run with a
	 * value of zero or less does nothing.
	 */
	private long expirationTime;
	private boolean isMirroringTask;
	private CLDBProto.PolicyTypeEnum policyType;
	/**
	 * Number of start attempts in the offload and compaction loops; set to 3 in the constructor
	 * unless setVolAssignRetryParams changes it.
	 */
	private int maxVolAssignRetryCount;	
	/**
	 * Pause in milliseconds after each status-11 attempt, including the last one; set to 30000 in
	 * the constructor unless overridden.
	 */
	private int volAssignSleepTimeMs;
	private final Topology topology;
	private final ContainerCommandsQueue cntrCmdsQueue;
	private final ActiveVolumeMap volumeMap;
	private final ActiveContainersMap containersMap;
	private final TierGatewayHandler tierGatewayHandler;
	private final CLDBConfiguration conf;

	public SnapshotCheckAndCreate(CLDBProto.VolumeProperties volProps, long expirationTime, CLDBProto.PolicyTypeEnum type) {
		this.volProps = volProps;
		this.expirationTime = expirationTime;
		this.policyType = type;
		// The shared singletons are fetched once here, so every path in run works on the same
		// topology, maps, queue and configuration.
		this.topology = Topology.getInstance();
		this.cntrCmdsQueue = ContainerCmdsQueue.getInstance();
		this.volumeMap = ActiveVolumeMap.getInstance();
		containersMap = ActiveContainersMap.getInstance();
		tierGatewayHandler = TierGatewayHandler.getInstance();

		conf = CLDBConfigurationHolder.getInstance();		

		// set default vol assign retry params
		this.maxVolAssignRetryCount = 3;
		this.volAssignSleepTimeMs = 30000;
	}

	public void run() {

		// Marks this thread as running the snapshot task; the finally block removes the mark even
		// on an early return or an exception.
		CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.SnapshotChecknCreate);
		try {
			if (volProps == null) {
				return;
			}

			LOG.debug("Trying to schedule snapshot for a volume: {}", volProps.getVolumeName());
			// Policy types other than these four fall to default and do nothing; any exception
			// from a path is caught below and only printed.
			switch (policyType) {
			case snapshot:
				startSnapshotTask();
				break;
			case mirror:
				startMirrorTask();
				break;
			case offload:
				startOffloadTask();
				break;
			case compaction:
				startCompactionTask();
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			/*
			 * an exception is thrown when something wrong happens inside the thread 
			 */
			ex.printStackTrace();
		} finally {
			CLDBServerHolder.getInstance().removeLocalhostCaller();
		}
	}

	/*
	 * Both offload and compaction volume assign use the below parameters.
	 * Callers can use this function to override the default
	 * vol assign retry params (3 retries, 30 seconds apart).
	 */
	public void setVolAssignRetryParams(int count, int waitTimeSeconds) {
		// A count of zero or less skips the loops entirely: status stays 0, so nothing is started
		// and no alarm is raised.
		maxVolAssignRetryCount = count;
		// Seconds become milliseconds in int arithmetic, for example 30 gives 30000.
		volAssignSleepTimeMs =  waitTimeSeconds * 1000;
	}
	

	private void startOffloadTask() throws Exception {
		
		VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volProps.getVolumeId());
        if (volInfo == null) {
            LOG.info("Unable to start offload task for volume " + volProps.getVolumeId() + 
            		" Missing VolumeInfoInMemory");
            return;
        }
		
		// This flag matters only for status 17, where it decides whether the offload is recorded
		// as a pending op.
		boolean tierTaskRetryEn = conf.getParamTierTaskScheduleRetryEnabled();
		
		int status = 0;
		int retryCount = 0;
		// With the default of 3 and a handler that returns 11 every time, this makes three calls
		// and three 30-second sleeps, then exits with status still 11.
		while (retryCount < maxVolAssignRetryCount) {
			LOG.debug("Schedule offload try for vol: {}, retryCount: {}, retryTaskEn: {}", 
					volProps.getVolumeName(), retryCount, tierTaskRetryEn);

			status = tierGatewayHandler.startVolumeOffload(volProps.getVolumeId(),
					CLDBProto.VolumeTierOp.OFFLOAD, null);
			
			// 11: volume assign still in progress
			if (status == 11) {
				LOG.info("Vol assign in progress for retry, volId : " + volProps.getVolumeId());
				retryCount++;				
				// An interrupt restores the flag and ends the task.
				try { Thread.sleep(volAssignSleepTimeMs); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
				continue;
			}
			// Any status other than 0 or 11 ends the loop after a single attempt, with no further
			// retries.
			if (status != 0) {
				LOG.error("Failed to start scheduled offload for volume: " 
						+ volProps.getVolumeName() + " error " + status);				

				// If the status is triggered for mutual excl, mark any pending op to be started 
				// after the completion of the current op of compaction
				if (tierTaskRetryEn && status == 17) {
					// Offload is queued behind compaction only when compaction is the running op;
					// otherwise the 17 is just logged.
					if (volInfo.isCompactionRunning()) {
						volInfo.setPendingScheduledOp(CLDBProto.VolumeTierOp.OFFLOAD);
					}
				}				
			} else {
			LOG.info("Schedule offload triggered for volume: " + volProps.getVolumeName());
			}
			// Break the loop if status is success or Failure anything other than vol assigned inprogress status
			break;
		}
		
		//In case of reaching max Volume assign retry, also check if gateway is assigned to retry in heartbeat
		//If Gateway is already assigned then there is a previous task failed or stuck and retry will be attempted on heartbeat. 
		if (status == 11) {
			CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
			if (gwState.getGatewayId() > 0) {
				// The reschedule call's result replaces status, so a 0 from it prevents the alarm
				// below.
				if (gwState.getAssignState() == CLDBProto.TierGatewayAssignState.ASSIGNED) {
					// Retry interval spans the configured number of new gw heartbeats.
					long retryIntervalMs = conf.getParamDeadGatewayJobReschedNewGwHeartbeats()*
							conf.getParamGatewayHeartbeatSeconds() * 1000;
					status = tierGatewayHandler.scheduleOffloadTask(volProps.getVolumeId(), null, retryIntervalMs, false);
				}
			}
		}
		
		// Without an alarm handle, the failure is only visible in the log.
		VolumeAlarms alarmObj = volInfo.getAlarmHandle();
		if (alarmObj == null) {
			return;
		}

		// Status 17 never raises an alarm; the alarm is raised only if it is not already set, so
		// an earlier description is kept, and this path never clears it.
		if (status != 0 && status != 17) {
			if (!alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_OFFLOAD_RECALL_FAILURE)) {
				String alarmDesc = "Failed to start offload/recall, error: " + status;
				alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_OFFLOAD_RECALL_FAILURE, alarmDesc);
			}
		} 
	}
	
	/**
	 * Same flow as startOffloadTask, with the roles of offload and compaction swapped and the
	 * fallback reschedule going through Compactor.
	 */
	private void startCompactionTask() throws Exception {
		
		VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volProps.getVolumeId());
        if (volInfo == null) {
            LOG.info("Unable to start compaction task for volume " + volProps.getVolumeId() + 
            		" Missing VolumeInfoInMemory");
            return;
        }

 		boolean tierTaskRetryEn = conf.getParamTierTaskScheduleRetryEnabled();

		int status = 0;
		int retryCount = 0;
		while (retryCount < maxVolAssignRetryCount) {
			LOG.debug("Schedule compaction try for vol: {}, retryCount: {}, retryTaskEn: {}", 
					volProps.getVolumeName(), retryCount, tierTaskRetryEn);

			status = tierGatewayHandler.startVolumeCompaction(volProps.getVolumeId(), 
					null, false, false, true, null);
			
			// 11: volume assign still in progress
			if (status == 11) {
				LOG.error("Vol assign in progress for retry, volId : " + volProps.getVolumeId());
				retryCount++;				
				try { Thread.sleep(volAssignSleepTimeMs); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
				continue;
			}
			if (status != 0) {
				LOG.error("Failed to start scheduled compaction for volume: " 
						+ volProps.getVolumeName() + " error " + status);
				
				// If the status is triggered for mutual excl, mark any pending op to be started 
				// after the completion of the current op of offload
				if (tierTaskRetryEn && status == 17) {
					// Compaction is recorded as pending only while an offload is running and retry
					// is enabled.
					if (volInfo.isOffloadRunning()) {
						volInfo.setPendingScheduledOp(CLDBProto.VolumeTierOp.COMPACTION);
					}
				}
			} else {
			LOG.info("Schedule compaction triggered for volume: " + volProps.getVolumeName());
			}

			break;
		}	
		
		//In case of reaching max Volume assign retry, also check if gateway is assigned to retry in heartbeat
		//If Gateway is already assigned then there is a previous task failed or stuck and retry will be attempted on heartbeat. 
		if (status == 11) {
			CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
			if (gwState.getGatewayId() > 0) {
				if (gwState.getAssignState() == CLDBProto.TierGatewayAssignState.ASSIGNED) {
					// Retry interval spans the configured number of new gw heartbeats.
					long retryIntervalMs = conf.getParamDeadGatewayJobReschedNewGwHeartbeats()*
							conf.getParamGatewayHeartbeatSeconds() * 1000;
					// The Compactor's result replaces status, just as the handler's result does in
					// the offload fallback.
					status = Compactor.getInstance().scheduleCompactionTask(volProps.getVolumeId(), 
								null, retryIntervalMs, false);
				}
			}
		}
		
		VolumeAlarms alarmObj = volInfo.getAlarmHandle();
		if (alarmObj == null) {
			return;
		}

		// Only failures other than 17 raise the compaction alarm, and only once; a later success
		// here does not clear it.
		if (status != 0 && status != 17) {
			if (!alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_COMPACTION_FAILURE)) {
				String alarmDesc = "Failed to start compaction, status: " + status;
				alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_COMPACTION_FAILURE, alarmDesc);
			}
		} 
	}

	/**
	 * The three guard returns below leave the snapshot alarm as it is.
	 */
	private void startSnapshotTask() throws Exception {

		VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volProps.getVolumeId());
		if (volInfo == null) {
			LOG.info("[Cannot create Snapshot] Missing VolumeInfoInMemory for Volume " + volProps.getVolumeName());	
			return;
		}

		/* if the volume does not have any create schedule attached, log and return */
		if (!volProps.hasSchedulingPolicyId()) {
			LOG.debug("[Cannot create Snapshot] Volume {} doesn't have an create policy", volProps.getVolumeName());
			return;
		}

		if (expirationTime <= 0) {
			return;
		}

		// The name has one-second resolution, so two runs for the same volume within the same
		// second get the same name.
		String snapshotName = buildSnapshotName();
		VolumeAlarms alarmObj = volInfo.getAlarmHandle();
		// Status 0 means only that the file server command was accepted into the queue.
		int status = queueSnapshotCreateInit(volProps.getVolumeId(), snapshotName, expirationTime);
		if (status != 0) {
			/* raise an alarm */
			if (alarmObj != null) {
				// The alarm is raised only if it is not already set; a later success clears it.
				if (!alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_SNAPSHOT_FAILURE)) {
					String alarmDesc = "Snapshot " + snapshotName + " failed";
					alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_SNAPSHOT_FAILURE, alarmDesc);
				}
			}
		} else {
			if (alarmObj != null) {
				alarmObj.clearAlarm(Common.AlarmId.VOLUME_ALARM_SNAPSHOT_FAILURE);
			}
		}
	}

	private String buildSnapshotName() {
		// A new formatter is created on each call, so no formatter instance is shared between
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss");
		Calendar cl = new GregorianCalendar();
		return sdf.format(cl.getTime());
	}

	private void startMirrorTask() throws Exception {

		VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volProps.getVolumeId());
		if (volInfo == null) {
			LOG.info("[Cannot start mirroring task] Missing VolumeInfoInMemory for Volume " + volProps.getVolumeName());
			return;
		}
		
		// This only logs; the mirror start still goes ahead.
		if (!volProps.getIsMirrorVol() && isMirroringTask) {
			LOG.info("Mirroring schedule cannot be applied on rw volume.This could be due to conversion of mirror to rw volume");
		}

		VolumeAlarms alarmObj = volInfo.getAlarmHandle();
		// Unlike the snapshot path, a missing alarm handle stops mirroring altogether, before any
		// request is built.
		if (alarmObj == null) {
			LOG.debug("Could not start scheduled mirroring for volume: " + volProps.getVolumeName() 
					+ " because alarm object is null.");
			return;
		}

		/* if a mirror operation is already in progress, don't trigger another one */
		if (volProps.getMirrorInfo().getMirrorStatus() != CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_COMPLETE
				&& volProps.getMirrorInfo().getMirrorStatus() != CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_COMPLETE
				&& volProps.getMirrorInfo().getMirrorStatus() != CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_FAILED) {
			// Any state other than mirror complete, convert complete or mirror failed counts as
			// busy; convert-started gets its own message, and the mirror alarm is raised.
			String msg = "a mirror operation is already in progress";
			if (volProps.getMirrorInfo().getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED) {
				msg = "volume is being converted to readwrite";
			}
			LOG.debug("Cannot start scheduled mirroring for volume: {} because {}", volProps.getVolumeName(), msg);
			if (!alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_MIRROR_FAILURE)) {
				String alarmDesc = "Cannot start new scheduled mirror because " + msg;
				alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_MIRROR_FAILURE, alarmDesc);
			}
			return;
		}                


		CLDBServer cldbServer = CLDBServerHolder.getInstance();
		int volId = volProps.getVolumeId();
		// A second lookup of the same volume id; if it returns null, the request is sent with zero
		// containers.
		VolumeInfoInMemory vInfo = volumeMap.getVolumeInfoInMemory(volId);        
		int currContainers;
		if (vInfo == null) {
			LOG.error("Could not find VolumeInfo for volId " + volId);
			currContainers = 0;
		} else {                    
			currContainers = vInfo.getNumAllContainers();
		}

		// Requests a live mirror that rolls forward afterwards and carries the snapshot expiry and
		// the volume's current container count.
		CLDBProto.MirrorStartRequest.Builder req = CLDBProto.MirrorStartRequest.newBuilder()
				.setMirrorType(CLDBProto.MirrorType.MIRROR_TYPE_LIVE)
				.setVolumeName(volProps.getVolumeName())
				.setVolumeId(volProps.getVolumeId())
				.setClusterName(cldbServer.getClusterName())
				.setRollForwardPostMirror(true)
				.setSnapshotExpiryTime(expirationTime)
				.setNumofContainers(currContainers);

		VolumeMirror volumeMirror = cldbServer.getVolumeMirror();
		// With no mirror service, the method returns quietly, without raising an alarm.
		if (volumeMirror == null) {
			LOG.debug("Cannot start sceduled mirroring for volume: {} because volumeMirror object is null.", volProps.getVolumeName());
			return;
		}

		int status = volumeMirror.startMirror(req.build(), cldbServer.getCldbCreds(), true,
				cldbServer.getCldbPort(), 0L, cldbServer.getConf().getDiskFormatAffectingFeatures(true), 
				cldbServer.getConf().useVolIdInCidMapCache());

		// A nonzero status raises the mirror alarm if it is not already set; 0 clears it.
		if (status != 0) {
			LOG.debug("Failed to start scheduled mirroring for volume: {} error {}", volProps.getVolumeName(), status);
			if (!alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_MIRROR_FAILURE)) {
				String alarmDesc = "Failed to start scheduled mirroring, status code " + status;
				alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_MIRROR_FAILURE, alarmDesc);
			}
		} else {
			alarmObj.clearAlarm(Common.AlarmId.VOLUME_ALARM_MIRROR_FAILURE);
		}
	}

	/**
	 * Return codes: 2 when the volume or its root container is not found, 61 when the root
	 * container has no master server or that server is unknown to the topology, 5 when the queue
	 * refuses the command, and 0 when the command is queued.
	 */
	private int queueSnapshotCreateInit(int volumeId, String snapshotName, long expiry) {
		VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
		if (volInfo == null) {
			return 2;
		}

		CLDBProto.ContainerInfo rootCInfo =
				containersMap.containerLookup(volInfo.getVolumeProperties().getRootContainerId());

		if (rootCInfo == null) {
			return 2;
		}

		if (!rootCInfo.hasMServer()) {
			LOG.debug("ScheduledSnapshotCreate volumeId: {} Snapshot name: {} Root containerId: {} No Servers for container",
					volumeId, snapshotName, volInfo.getVolumeProperties().getRootContainerId());
			return 61;
		}

		// The master server's id must resolve to a known file server; otherwise 61 is returned and
		// nothing is queued.
		FileServer fs = topology.getFileServerFromId(rootCInfo.getMServer().getServerId());
		if (fs == null) {
			LOG.debug("ScheduledSnapshotCreate volumeId: {} Snapshot name: {} Root containerId: {} Could not find " +
					"fileserver information for ", volumeId, snapshotName,
					volInfo.getVolumeProperties().getRootContainerId(), Util.printIPAddresses(rootCInfo.getMServer()));
			return 61;
		}

		// The command targets the master's storage pool id, and the same id is the key under which
		// it is queued below.
		CLDBProto.FileServerCommand snapCreate =
				ContainerUtils.makeFileServerCommandSnapshotCreate(volumeId, snapshotName,
						volInfo.getVolumeProperties().getRootContainerId(),
						rootCInfo.getMServer().getSpInfo().getSpId(), false, expiry);
		if (cntrCmdsQueue.addFileServerWorkUnit(rootCInfo.getMServer().getSpInfo().getSpId(), snapCreate) == true) {
			return 0;
		} else {
			return 5;
		}
	}
}

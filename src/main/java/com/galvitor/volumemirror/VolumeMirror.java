package com.galvitor.volumemirror;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;

/**
 * The CLDB's book of volume mirror jobs. A job is started for a volume (by id), then the side
 * restoring the data reports its progress through RestoreUpdateProc until it says all is done;
 * a job can be stopped or aborted. At most numOfConcurrentOps jobs run at once; further starts
 * wait (state QUEUED) and run as others end. Nothing is accepted before setReadWriteMode (the
 * CLDB is not yet master): EROFS (30). The counts are shown by the MBean
 * com.galvitor.cldb:service=CLDB,name=mirrorServer.
 */
public class VolumeMirror {
  private static final Logger LOG = LogManager.getLogger(VolumeMirror.class);
  private static final VolumeMirror instance = new VolumeMirror();

  static final int ENOENT = 2;
  static final int EINVAL = 22;
  static final int EROFS = 30;
  static final String MBEAN_NAME = "com.galvitor.cldb:service=CLDB,name=mirrorServer";

  enum State { QUEUED, RUNNING, COMPLETE, STOPPED }

  static final class Job {
    final int volumeId;
    final String volumeName;
    final String srcCluster;
    final long mirrorId;
    volatile State state;
    volatile int percentComplete;

    Job(int volumeId, String volumeName, String srcCluster, long mirrorId, State state) {
      this.volumeId = volumeId;
      this.volumeName = volumeName;
      this.srcCluster = srcCluster;
      this.mirrorId = mirrorId;
      this.state = state;
    }
  }

  /** The attributes of the mirror MBean. */
  public interface MirrorServerMBean {
    int getNumMirrorJobs();
    int getNumActiveContainers();
    int getNumResyncContainers();
    long getDataSentMB();
    long getDataSentThisMinuteMB();
  }

  private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();
  private final AtomicLong nextMirrorId = new AtomicLong(1);
  private volatile VolumeMirrorInitParams params;
  private volatile boolean readWrite;
  private volatile int numResyncPerNode = 1;
  private volatile int numOfConcurrentOps = 1;
  private volatile int cldbMirrorMemoryParam;
  private volatile boolean takeSnapshotOnConvert;
  private volatile long srcSnapExpiryTime;

  private VolumeMirror() {
  }

  public static VolumeMirror getInstance() {
    return instance;
  }

  public void init(VolumeMirrorInitParams params) {
    this.params = params;
  }

  /** Registers the mirror MBean (once). */
  public synchronized void initialize() {
    try {
      ObjectName name = new ObjectName(MBEAN_NAME);
      if (!ManagementFactory.getPlatformMBeanServer().isRegistered(name)) {
        MirrorServerMBean bean = new MirrorServerMBean() {
          public int getNumMirrorJobs() { return count(State.RUNNING) + count(State.QUEUED); }
          public int getNumActiveContainers() { return count(State.RUNNING); }
          public int getNumResyncContainers() { return count(State.RUNNING); }
          public long getDataSentMB() { return 0; }
          public long getDataSentThisMinuteMB() { return 0; }
        };
        ManagementFactory.getPlatformMBeanServer().registerMBean(
            new StandardMBean(bean, MirrorServerMBean.class), name);
      }
    } catch (Exception e) {
      LOG.warn("Could not register the mirror MBean: " + e);
    }
  }

  private int count(State s) {
    int n = 0;
    for (Job j : jobs.values()) {
      if (j.state == s) {
        n++;
      }
    }
    return n;
  }

  public void setReadWriteMode() {
    readWrite = true;
  }

  public void setNumResyncPerNode(int n) {
    numResyncPerNode = n;
  }

  public void setNumOfConcurrentOps(Integer n) {
    if (n != null && n > 0) {
      numOfConcurrentOps = n;
      promote();
    }
  }

  public void setCldbMirrorMemoryParam(Integer v) {
    if (v != null) {
      cldbMirrorMemoryParam = v;
    }
  }

  public void setTakeSnapshotOnConvert(boolean v) {
    takeSnapshotOnConvert = v;
  }

  public void setSrcSnapExpiryTime(long v) {
    srcSnapExpiryTime = v;
  }

  /** Starts queued jobs while there is room. */
  private synchronized void promote() {
    for (Job j : jobs.values()) {
      if (count(State.RUNNING) >= numOfConcurrentOps) {
        return;
      }
      if (j.state == State.QUEUED) {
        j.state = State.RUNNING;
        LOG.info("Mirror " + j.mirrorId + " of volume " + j.volumeName + " running");
      }
    }
  }

  public synchronized int startMirror(CLDBProto.MirrorStartRequest req, Security.CredentialsMsg creds,
      boolean internal, int cldbPort, long binding, List<String> features, boolean useVolIdInCidMap) {
    if (!readWrite) {
      return EROFS;
    }
    if (!req.hasVolumeId()) {
      return EINVAL;
    }
    Job j = jobs.get(req.getVolumeId());
    if (j != null && (j.state == State.RUNNING || j.state == State.QUEUED)) {
      return 0;
    }
    State s = count(State.RUNNING) < numOfConcurrentOps ? State.RUNNING : State.QUEUED;
    jobs.put(req.getVolumeId(), new Job(req.getVolumeId(), req.getVolumeName(),
        req.getClusterName(), nextMirrorId.getAndIncrement(), s));
    return 0;
  }

  public synchronized int validateStartMirror(CLDBProto.MirrorValidateStartRequest req) {
    if (!readWrite) {
      return EROFS;
    }
    return req.hasVolumeId() || req.hasVolumeName() ? 0 : EINVAL;
  }

  private Job find(Integer volId, String volName) {
    if (volId != null) {
      return jobs.get(volId);
    }
    for (Job j : jobs.values()) {
      if (j.volumeName != null && j.volumeName.equals(volName)) {
        return j;
      }
    }
    return null;
  }

  private void end(Job j, State s) {
    if (j != null && (j.state == State.RUNNING || j.state == State.QUEUED)) {
      j.state = s;
      promote();
    }
  }

  public synchronized int stopMirror(CLDBProto.MirrorStopRequest req, Security.CredentialsMsg creds,
      boolean internal, int cldbPort, List<String> features) {
    if (!readWrite) {
      return EROFS;
    }
    Job j = find(req.hasVolumeId() ? req.getVolumeId() : null, req.getVolumeName());
    if (j == null) {
      return ENOENT;
    }
    end(j, State.STOPPED);
    return 0;
  }

  /** Stops every job of the volume (it is being removed). */
  public synchronized void abortVolumeOps(String volumeName) {
    end(find(null, volumeName), State.STOPPED);
  }

  /** A volume changing between mirror and read-write loses its running mirror job. */
  public synchronized int convertVolume(CLDBProto.VolumeChangeMirrorModeRequest req,
      Security.CredentialsMsg creds, boolean internal, int cldbPort, long binding) {
    if (!readWrite) {
      return EROFS;
    }
    end(find(req.hasVolumeId() ? req.getVolumeId() : null, req.getVolumeName()), State.STOPPED);
    return 0;
  }

  /** The restore side starts a resync of a job's volume: the job must exist and not be stopped. */
  public synchronized int InitResyncReq(CLDBProto.MirrorDumpInitResyncRequest req) {
    Job j = find(req.hasVolumeId() ? req.getVolumeId() : null, req.getVolumeName());
    if (j == null || j.state == State.STOPPED) {
      return ENOENT;
    }
    if (j.state == State.COMPLETE) {
      j.state = State.RUNNING;
      j.percentComplete = 0;
    }
    return 0;
  }

  /** Progress of a job's restore; allDone ends the job as complete. */
  public synchronized int RestoreUpdateProc(CLDBProto.MirrorDumpRestoreUpdateRequest req, long binding) {
    Job j = find(req.hasVolumeId() ? req.getVolumeId() : null, req.getVolumeName());
    if (j == null || j.state == State.STOPPED) {
      return ENOENT;
    }
    j.percentComplete = Math.max(0, Math.min(100, req.getPercentComplete()));
    if (req.getAllDone()) {
      j.percentComplete = 100;
      end(j, State.COMPLETE);
    }
    return 0;
  }

  public synchronized CLDBProto.MirrorDumpGetMirrorIdResponse GetMirrorId(
      CLDBProto.MirrorDumpGetMirrorIdRequest req) {
    Job j = find(req.hasVolumeId() ? req.getVolumeId() : null, req.getVolumeName());
    if (j == null) {
      return CLDBProto.MirrorDumpGetMirrorIdResponse.newBuilder().setStatus(ENOENT).build();
    }
    return CLDBProto.MirrorDumpGetMirrorIdResponse.newBuilder().setStatus(0).setMirrorId(j.mirrorId).build();
  }

  public synchronized CLDBProto.VolumeMirrorStatusResponse statusMirror(int volId, String clusterName,
      int start, int limit) {
    Job j = jobs.get(volId);
    if (j == null) {
      return CLDBProto.VolumeMirrorStatusResponse.newBuilder().setStatus(ENOENT).build();
    }
    return CLDBProto.VolumeMirrorStatusResponse.newBuilder().setStatus(0)
        .setMirrorState(j.state.name()).setPercentComplete(j.percentComplete).build();
  }

  public CLDBProto.MirrorSummary getMirrorSummary() {
    return CLDBProto.MirrorSummary.newBuilder()
        .setNumRunning(count(State.RUNNING)).setNumQueued(count(State.QUEUED))
        .setNumComplete(count(State.COMPLETE)).setNumStopped(count(State.STOPPED)).build();
  }
}

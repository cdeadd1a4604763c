/*
 * All bookkeeping lives in one map keyed by volume id, so each volume has at most one job, and a
 * new start replaces a finished one. Job state changes happen under the singleton's lock. Each
 * exit from an active state goes through end, whose promote gives the freed slot to a queued job.
 * Each running job holds a worker thread that moves the mirror volume one state per pass through
 * CLDB lookup and update calls. finish keeps the job's result unless a stop or restore report
 * ended the job first. The failure mark and the stop-flag clear also go out on worker threads.
 */
package com.galvitor.volumemirror;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo.MirrorStatus;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.google.protobuf.MessageLite;

/**
 * The CLDB's book of volume mirror jobs. A job is started for a volume (by id), then the side
 * restoring the data reports its progress through RestoreUpdateProc until it says all is done;
 * a job can be stopped or aborted. A running job carries the mirror volume through its mirror states
 * (started, resync, roll forward, complete) with the CLDB's VolumeUpdate, the resync copying the
 * source volume's root container into the mirror's on the file server that masters the mirror's
 * (fetching it from the source's file server when that is another); a failed job leaves the volume
 * STATE_MIRROR_FAILED.
 * At most numOfConcurrentOps jobs run at once; further starts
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

  /**
   * QUEUED and RUNNING are the active states. end moves a job only out of them, and InitResyncReq
   * is the one path that brings a COMPLETE job back to QUEUED.
   */
  enum State { QUEUED, RUNNING, COMPLETE, STOPPED, FAILED }

  /**
   * One mirror run of a volume. state and percentComplete are volatile because the worker thread
   * reads and writes them outside the instance lock.
   */
  static final class Job {
    final int volumeId;
    final String volumeName;
    final String cluster;   // the mirror volume's
    final long mirrorId;
    final Security.CredentialsMsg creds;
    final CLDBProto.MirrorType type;
    volatile State state;
    volatile int percentComplete;

    Job(int volumeId, String volumeName, String cluster, long mirrorId, State state,
        Security.CredentialsMsg creds, CLDBProto.MirrorType type) {
      this.volumeId = volumeId;
      this.volumeName = volumeName;
      // An empty cluster name means the mirror volume is on this CLDB's own cluster.
      this.cluster = cluster.isEmpty() ? CLDBRpcCommonUtils.getInstance().getCurrentClusterName() : cluster;
      this.mirrorId = mirrorId;
      this.state = state;
      this.creds = creds;
      this.type = type;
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

  /**
   * Keyed by volume id. Finished jobs stay here, so statusMirror and GetMirrorId still answer
   * until a new start of that volume replaces them.
   */
  private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();
  private final AtomicLong nextMirrorId = new AtomicLong(1);
  /**
   * Bindings to file servers by host:port, made on the first copy to a server and reused by later
   * ones.
   */
  private final Map<String, Long> bindings = new ConcurrentHashMap<>();
  private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "volume-mirror");
    t.setDaemon(true);
    return t;
  });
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

  /**
   * Linear scan of all jobs. The MBean and getMirrorSummary call it without the lock; the map's
   * weakly consistent iteration means no exception then, but the counts may straddle a change in
   * progress.
   */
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

  /**
   * Null or non-positive values are ignored. Raising the limit starts queued jobs at once, while
   * lowering it leaves running jobs to finish.
   */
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
    // Jobs are visited in the map's iteration order, not the order they were queued. The running
    // count is retaken each pass because every promotion raises it: with a limit of 2 and one job
    // running, only the first queued job found starts.
    for (Job j : jobs.values()) {
      if (count(State.RUNNING) >= numOfConcurrentOps) {
        return;
      }
      if (j.state == State.QUEUED) {
        // Marked RUNNING before run so the worker's loop proceeds and later counts include it.
        j.state = State.RUNNING;
        LOG.info("Mirror " + j.mirrorId + " of volume " + j.volumeName + " running");
        run(j);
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
    // A start for a volume whose job is still active is a no-op that reports success; a finished
    // job is replaced below.
    Job j = jobs.get(req.getVolumeId());
    if (j != null && (j.state == State.RUNNING || j.state == State.QUEUED)) {
      return 0;
    }
    State s = count(State.RUNNING) < numOfConcurrentOps ? State.RUNNING : State.QUEUED;
    j = new Job(req.getVolumeId(), req.getVolumeName(), req.getClusterName(), nextMirrorId.getAndIncrement(), s,
        creds, req.getMirrorType());
    jobs.put(req.getVolumeId(), j);
    if (s == State.RUNNING) {
      // run only submits to the pool, so startMirror does not wait for the mirror to progress.
      run(j);
    }
    return 0;
  }

  private void run(Job j) {
    workers.submit(() -> {
      int st;
      try {
        // Any exception, such as a CLDB giving no reply, becomes the fixed status 10003, so finish
        // still marks the job and the volume failed.
        st = mirror(j);
      } catch (Exception e) {
        LOG.error("Mirror " + j.mirrorId + " of volume " + j.volumeName + " failed: " + e);
        st = 10003;
      }
      finish(j, st);
    });
  }

  /** Takes the mirror volume from the state it is in to STATE_MIRROR_COMPLETE; a status on failure. */
  private int mirror(Job j) throws Exception {
    boolean begun = false;
    // The state is rechecked each pass, so a stop or a restore report ends the loop at the next
    // step boundary; an RPC already under way still completes.
    while (j.state == State.RUNNING) {
      // Each pass rereads the mirror volume's stored state from its cluster's CLDB and picks the
      // next step from that, not from anything held locally.
      CLDBProto.VolumeLookupResponse dest = lookup(j.cluster, j.volumeName, j.creds);
      if (dest.getStatus() != 0) {
        return dest.getStatus();
      }
      CLDBProto.MirrorInfo mi = dest.getVolInfo().getVolProperties().getMirrorInfo();
      CLDBProto.MirrorInfo.Builder next = CLDBProto.MirrorInfo.newBuilder();
      switch (mi.getMirrorStatus()) {
        case STATE_MIRROR_STARTED:
          next.setMirrorStatus(MirrorStatus.STATE_MIRROR_RESYNC_INPROGRESS).setSrcVolumeName(mi.getSrcVolumeName())
              .setDataGeneratorSrcVolumeName(mi.getDataGeneratorSrcVolumeName())
              .setInProgressDataSrcSnapCreateTimeMillis(System.currentTimeMillis());
          break;
        case STATE_MIRROR_RESYNC_INPROGRESS:
          // The copy runs while the volume shows resync in progress, and a nonzero copy status
          // ends the job as failed.
          int st = copy(j, dest.getVolInfo(), mi);
          if (st != 0) {
            return st;
          }
          j.percentComplete = 99;
          next.setMirrorStatus(MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS);
          break;
        case STATE_MIRROR_ROLLFORWARD_INPROGRESS:
          next.setMirrorStatus(MirrorStatus.STATE_MIRROR_COMPLETE);
          break;
        case STATE_CONVERT_STARTED:
          // A volume being converted is not mirrored; the fixed status 115 fails the job.
          return 115;
        // Trace for a volume found COMPLETE: begun is false, so STARTED is written, then resync,
        // copy and rollforward follow, then COMPLETE again. On that pass begun is true, so the
        // loop returns 0.
        default:   // complete, failed or converted: a scheduled start begins here
          if (begun) {
            return 0;
          }
          next.setMirrorStatus(MirrorStatus.STATE_MIRROR_STARTED).setMirrorType(j.type);
          break;
      }
      begun = true;
      int st = update(j.cluster, j.volumeName, next, j.creds);
      if (st != 0) {
        return st;
      }
    }
    return 0;
  }

  /** The resync: the source volume's root container copied into the mirror volume's. */
  private int copy(Job j, CLDBProto.VolumeInfo dest, CLDBProto.MirrorInfo mi) throws Exception {
    // An empty source cluster name means the source volume is on the mirror's cluster.
    String srcCluster = mi.getSrcClusterName().isEmpty() ? j.cluster : mi.getSrcClusterName();
    CLDBProto.VolumeLookupResponse src = lookup(srcCluster, mi.getSrcVolumeName(), j.creds);
    if (src.getStatus() != 0) {
      return src.getStatus();
    }
    CLDBProto.ContainerInfo from = src.getVolInfo().getRootContainer(), to = dest.getRootContainer();
    // With no master for either root container, or no address for the mirror's master, nothing can
    // be sent; the fixed status 61 fails the job.
    if (!from.hasMServer() || !to.hasMServer() || to.getMServer().getIpsCount() == 0) {
      return 61;
    }
    if (from.getMServer().getServerId() != to.getMServer().getServerId() && from.getMServer().getIpsCount() == 0) {
      return 61;
    }
    Fileserver.ContainerCopyRequest.Builder req = Fileserver.ContainerCopyRequest.newBuilder()
        .setSrcCid(from.getContainerId()).setDstCid(to.getContainerId()).setCreds(j.creds);
    // srcServer is set only when the two masters differ. When one server masters both containers,
    // the request omits it.
    if (from.getMServer().getServerId() != to.getMServer().getServerId()) {
      req.setSrcServer(from.getMServer().getIps(0));
    }
    Common.IPAddress ip = to.getMServer().getIps(0);
    // Requests go to the mirror's master at its first address; the binding for that host:port is
    // made once and kept in bindings.
    long b = bindings.computeIfAbsent(ip.getHost() + ":" + ip.getPort(),
        k -> RpcNative.createBindingFor(ip.getHost(), ip.getPort(), j.cluster, -1));
    Fileserver.ContainerCopyResponse r = Fileserver.ContainerCopyResponse.parseFrom(Rpc.sendRequest(b,
        Common.MapRProgramId.FileServerProgramId.getNumber(), Fileserver.FSProg.ContainerCopyProc.getNumber(),
        req.build()));
    return r.getStatus();
  }

  private synchronized void finish(Job j, int status) {
    // A job ended by a stop, convert, abort or restore report while its thread ran keeps that
    // state, and this result is dropped.
    if (j.state != State.RUNNING) {
      return;
    }
    if (status == 0) {
      j.percentComplete = 100;
      end(j, State.COMPLETE);
      return;
    }
    end(j, State.FAILED);
    LOG.error("Mirror " + j.mirrorId + " of volume " + j.volumeName + " failed with " + status);
    // The volume is marked STATE_MIRROR_FAILED, with the status as its error code, on a worker
    // thread, so finish does not hold the lock during the RPC.
    workers.submit(() -> {
      try {
        int st = update(j.cluster, j.volumeName, CLDBProto.MirrorInfo.newBuilder()
            .setMirrorStatus(MirrorStatus.STATE_MIRROR_FAILED).setErrorCode(status), j.creds);
        if (st != 0) {
          LOG.error("Could not mark volume " + j.volumeName + " mirror failed: status " + st);
        }
      } catch (Exception e) {
        LOG.error("Could not mark volume " + j.volumeName + " mirror failed: " + e);
      }
    });
  }

  private static byte[] cldb(String cluster, CLDBProto.CLDBProg proc, MessageLite req, Class<?> resp)
      throws Exception {
    byte[] b = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, Common.MapRProgramId.CldbProgramId.getNumber(),
        proc.getNumber(), req, resp);
    // A null reply becomes an IOException. In the mirror loop, run turns it into status 10003; in
    // the failure mark and the stop-flag clear, it is only logged.
    if (b == null) {
      throw new IOException("no CLDB of " + cluster + " answered " + proc);
    }
    return b;
  }

  private static CLDBProto.VolumeLookupResponse lookup(String cluster, String volume, Security.CredentialsMsg creds)
      throws Exception {
    return CLDBProto.VolumeLookupResponse.parseFrom(cldb(cluster, CLDBProto.CLDBProg.VolumeLookupProc,
        CLDBProto.VolumeLookupRequest.newBuilder().setVolumeName(volume).setCreds(creds).build(),
        CLDBProto.VolumeLookupResponse.class));
  }

  private static int update(String cluster, String volume, CLDBProto.MirrorInfo.Builder mi,
      Security.CredentialsMsg creds) throws Exception {
    return CLDBProto.VolumeUpdateResponse.parseFrom(cldb(cluster, CLDBProto.CLDBProg.VolumeUpdateProc,
        CLDBProto.VolumeUpdateRequest.newBuilder().setMirrorOp(CLDBProto.VolumeUpdateRequest.MirrorOp.STATE_UPDATE)
            .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName(volume).setMirrorInfo(mi))
            .setCreds(creds).build(), CLDBProto.VolumeUpdateResponse.class)).getStatus();
  }

  public synchronized int validateStartMirror(CLDBProto.MirrorValidateStartRequest req) {
    if (!readWrite) {
      return EROFS;
    }
    return req.hasVolumeId() || req.hasVolumeName() ? 0 : EINVAL;
  }

  /**
   * A given id wins over the name. By name, the first job found in the map's iteration order is
   * returned, or null when none matches.
   */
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
    // Finished jobs are left alone, so stopping one twice changes nothing; a real change calls
    // promote to fill the freed slot.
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
    end(j, State.STOPPED);
    // Without a job, the request's cluster is used, or this CLDB's own cluster when that is empty.
    String cluster = j != null ? j.cluster
        : req.getClusterName().isEmpty() ? CLDBRpcCommonUtils.getInstance().getCurrentClusterName() : req.getClusterName();
    String volume = req.getVolumeName().isEmpty() && j != null ? j.volumeName : req.getVolumeName();
    // The flag clear is sent whether or not a job was found, and it runs on a worker thread. Its
    // outcome is only logged, and the caller gets 0 regardless.
    workers.submit(() -> {
      try {
        int st = update(cluster, volume,   // the stop is done: its flag cleared
            CLDBProto.MirrorInfo.newBuilder().setStopMirrorInProgress(false), creds);
        if (st != 0) {
          LOG.error("Could not clear the stop flag of volume " + volume + ": status " + st);
        }
      } catch (Exception e) {
        LOG.error("Could not clear the stop flag of volume " + volume + ": " + e);
      }
    });
    return 0;
  }

  /** Stops every job of the volume (it is being removed). */
  public synchronized void abortVolumeOps(String volumeName) {
    // Ends the active job found under that name, if any; a finished job is left unchanged.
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
    // A COMPLETE job is requeued with its progress reset and may start at once. An active or
    // FAILED job is left as it is, and 0 is still returned.
    if (j.state == State.COMPLETE) {
      j.state = State.QUEUED;
      j.percentComplete = 0;
      promote();
    }
    return 0;
  }

  /** Progress of a job's restore; allDone ends the job as complete. */
  public synchronized int RestoreUpdateProc(CLDBProto.MirrorDumpRestoreUpdateRequest req, long binding) {
    Job j = find(req.hasVolumeId() ? req.getVolumeId() : null, req.getVolumeName());
    if (j == null || j.state == State.STOPPED) {
      return ENOENT;
    }
    // Clamped to 0..100: a report of 150 stores 100, and -5 stores 0.
    j.percentComplete = Math.max(0, Math.min(100, req.getPercentComplete()));
    if (req.getAllDone()) {
      j.percentComplete = 100;
      // Ending here makes the worker's later finish see a job that is not RUNNING, so it drops its
      // own result.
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

  /**
   * Not synchronized, so the four counts come from separate scans and may not all describe the
   * same moment.
   */
  public CLDBProto.MirrorSummary getMirrorSummary() {
    return CLDBProto.MirrorSummary.newBuilder()
        .setNumRunning(count(State.RUNNING)).setNumQueued(count(State.QUEUED))
        .setNumComplete(count(State.COMPLETE)).setNumStopped(count(State.STOPPED)).build();
  }
}

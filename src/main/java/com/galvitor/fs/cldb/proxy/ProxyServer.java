package com.galvitor.fs.cldb.proxy;

import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mapr.fs.Replicationserver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Proxy server to provide a fake proxy cldb on source cluster for performing cross cluster mirroring
public class ProxyServer implements RpcProgram {
  /**
   * Server id read from the configuration; register, heartbeat and epoch-update requests whose
   * server id differs from it are refused.
   */
  long myId;
  String clusterName;
  CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  boolean isSecurityEnabled;

  /**
   * Set to true by an accepted registration and not reset in this class; heartbeats get status 30
   * while it is false.
   */
  boolean localMfsRegistered;
  /**
   * Connection binding of the registered local file server, recorded by requestArrived after a
   * register reply with status 0; the roll-forward and resync requests are sent over it, and it is
   * 0 until then.
   */
  long localMfsBinding;
  /**
   * Maps each handled procedure to its handler method; filled once in the constructor and only
   * read afterwards. Procedures absent from this map get a generic reply from CLDBServer.getReply.
   */
  HashMap<CLDBProto.CLDBProg, Method> handledProcs;
  private static final Logger LOG = LogManager.getLogger(ProxyServer.class);
  private static final String cldbVolName = "mapr.cldb.internal";

  // Container Info for CLDB internal container. Returned in various Maprclnt calls
  CLDBProto.ContainerInfo cid1ContainerInfo;

  //////////////////////////////
  // Status of the mirroring operation.
  // Replication manager polls on this.
  //////////////////////////////
  CLDBProto.MirrorInfo.MirrorStatus mStatus;

  /**
   * Progress of the restore in percent, as reported by the destination in RestoreUpdate; reset to
   * 0 on start and stop, and forced to 100 when the roll-forward begins.
   */
  int percentComplete;

  // Id of current restore session
  int restoreSessionId;

  /**
   * Server holding the dump to restore from, taken from MirrorStart; InitResync refuses to run
   * while it is null, and it is cleared on stop and when the roll-forward begins.
   */
  Common.Server dumpServer;

  /**
   * Constructor for ProxyServer, loads the keys and security related metadata
   *
   * @param clusterName- name of current cluster 
   * @throws Exception when loading keys fails
   */
  ProxyServer(String clusterName) throws Exception {
    // conf is already set by its field initializer, so it can be read here before the rest of the
    // state is set up.
    myId = conf.getServerId();
    this.clusterName = clusterName;

    // Starting in the complete state lets the first MirrorStart pass its state check, since only
    // started, resync and roll-forward states are refused there.
    mStatus = CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_COMPLETE;  // Initialized to fully synced
    percentComplete = 0; // Percent complete of the rollforward/resync operation
    dumpServer = null;  
    restoreSessionId = 0;
    localMfsRegistered = false;
    localMfsBinding = 0;

    cid1ContainerInfo = null;
    handledProcs = new HashMap<CLDBProto.CLDBProg, Method>();
    // Every handler is looked up as a public method taking a single byte[]; getMethod throws
    // NoSuchMethodException if a name here does not match such a method, which makes the
    // constructor fail.
    Class cls = ProxyServer.class;
    Class[] args = new Class[]{byte[].class};
    handledProcs.put(CLDBProto.CLDBProg.VolumeLookupProc, cls.getMethod("handleVolumeLookupProc", args));
    handledProcs.put(CLDBProto.CLDBProg.MirrorDumpPermCheckProc, cls.getMethod("handleMirrorDumpPermCheckProc", args));
    handledProcs.put(CLDBProto.CLDBProg.VolumeContainersMapProc, cls.getMethod("handleVolumeContainersMapProc", args));
    handledProcs.put(CLDBProto.CLDBProg.MirrorStartProc, cls.getMethod("handleMirrorStartProc", args));
    handledProcs.put(CLDBProto.CLDBProg.MirrorValidateStartProc, cls.getMethod("handleMirrorValidateStartProc", args));
    handledProcs.put(CLDBProto.CLDBProg.MirrorStopProc, cls.getMethod("handleMirrorStopProc", args));
    handledProcs.put(CLDBProto.CLDBProg.VolumePropertiesLookupProc, cls.getMethod("handleVolumePropertiesLookupProc", args));
    handledProcs.put(CLDBProto.CLDBProg.ContainerLookupProc, cls.getMethod("handleContainerLookupProc", args));
    handledProcs.put(CLDBProto.CLDBProg.MirrorDumpRestoreUpdateProc, cls.getMethod("handleMirrorDumpRestoreUpdateProc", args));
    handledProcs.put(CLDBProto.CLDBProg.MirrorDumpInitResyncProc, cls.getMethod("handleMirrorDumpInitResyncProc", args));
    handledProcs.put(CLDBProto.CLDBProg.FileServerRegisterProc, cls.getMethod("handleFileServerRegisterProc", args));
    handledProcs.put(CLDBProto.CLDBProg.FileServerHeartbeatProc, cls.getMethod("handleFileServerHeartbeatProc", args));
    handledProcs.put(CLDBProto.CLDBProg.FileServerUpdateEpochProc, cls.getMethod("handleFileServerUpdateEpochProc", args));
    handledProcs.put(CLDBProto.CLDBProg.GetServerKeyProc, cls.getMethod("handleGetServerKeyProc", args));

    //load the necessary keys if security is enabled
    initSecurity(clusterName, conf);
  }

  /**
   * gets request Arrived, processes and send Reply
   *
   * @param c- Current context
   * @param request- recnt rpc request
   */
  public void requestArrived(RpcCallContext c, byte []request) {
    try {
      // valueOf(int) on a protobuf enum returns null for a number it does not know, which the next
      // check turns into a rejected call.
      CLDBProto.CLDBProg prog = CLDBProto.CLDBProg.valueOf(c.procedureId);
      if (prog == null) {
        LOG.warn("{} Procedure ID not found", CLDBServer.displayRPCInfo(c));
        Rpc.rejectCall(c);
        return;
      }
      // A known procedure with no entry in handledProcs is not rejected outright: a canned reply
      // with status 3 is sent when CLDBServer.getReply can build one, otherwise the call is
      // rejected.
      Method method = handledProcs.get(prog);
      if (method == null) {
        CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr(c.peerIp, c.peerPort);
        LOG.info("Got unexpected RPC {}.{} from {}", c.programId, c.procedureId, sockAddr.toString());
        MessageLite resp = CLDBServer.getReply(prog, 3);
        if (resp == null) {
          Rpc.rejectCall(c);
          return;
        }
        Rpc.sendReply(c, resp);
        return;
      }
      // Handlers report bad input through a status in the response, but any exception they throw
      // reaches here wrapped by Method.invoke and lands in the catch below, which rejects the call
      // instead of replying.
      MessageLite resp =  (MessageLite) method.invoke(this, request);
      // The binding is recorded only for a register reply with status 0, so a refused
      // registration, such as one from an NFS server or with a foreign server id, never redirects
      // the later roll-forward and resync requests.
      if (prog == CLDBProto.CLDBProg.FileServerRegisterProc) {
        CLDBProto.FileServerRegisterResponse regResp = (CLDBProto.FileServerRegisterResponse) resp;
        if (regResp.getStatus() == 0) {
          localMfsBinding = c.binding;
        }
      }
      Rpc.sendReply(c,  resp);
    } catch (Throwable t) {
      LOG.error("{} Failed to handle request", CLDBServer.displayRPCInfo(c), t);
      try {
        Rpc.rejectCall(c);
      } catch (Exception e) {
        LOG.error("{} Failed to reject request", CLDBServer.displayRPCInfo(c), e);
      }
    }
  }


  /**
   * Check if the provide volume id corresponds to cldb volume
   * @param volid
   * @return
   *
   */
  boolean isCldbVolume(int volid) {
    // Compared against the configuration each time rather than a cached value, so the answer
    // follows whatever getKvStoreVID currently returns.
    return (volid == conf.getKvStoreVID());
  }


  /**
   * Check if the provide container id corresponds to cldb container
   * @param cid
   * @return
   *
   */
  boolean isCldbCid(int cid) {
    return (cid == conf.getKvStoreCID());
  }

  /**
   * Create the cldb containerinfo struct and cache it in proxy server.
   *
   * @param ips - list of ips
   * @param spId - Storage pool ID
   */
  synchronized void createCldbContainerInfo(List<Common.IPAddress> ips, String spId) {

    if (cid1ContainerInfo != null) {
      return; //already created
    }
    CLDBProto.ContainerInfo.Builder cInfo = CLDBProto.ContainerInfo.newBuilder();
    cInfo.setContainerId(conf.getKvStoreCID());
    cInfo.setVolumeId(conf.getKvStoreVID());
    // The container epoch and the server epoch are both set to the fixed value 3.
    cInfo.setLatestEpoch(3);
    cInfo.setNameContainer(true);
    cInfo.setType(Common.ContainerReplType.STAR);
    // The mirror container is set to the container's own id.
    cInfo.setMirrorContainer(conf.getKvStoreCID());


    //TODO: Should we handle IPv6 cldb addresses for mirroring??

    //create master and anchor server
    Common.Server.Builder sb = Common.Server.newBuilder();
    sb.setEpoch(3);
    sb.setServerId(myId);
    sb.addAllIps(ips);
    Common.Server s = sb.build();

    cInfo.setMServer(s);
    // The same Server object is used for the master and the only anchor server.
    cInfo.addAServers(s);

    cid1ContainerInfo = cInfo.build();
  }


  public CLDBProto.VolumeLookupResponse handleVolumeLookupProc(byte[] request) throws Exception{
    CLDBProto.VolumeLookupRequest req = CLDBProto.VolumeLookupRequest.parseFrom(request);
    CLDBProto.VolumeLookupResponse.Builder resp = CLDBProto.VolumeLookupResponse.newBuilder();


    // The volume checks below appear in this form in most of the mirror and lookup handlers: the
    // request needs a name or an id, a given name must equal cldbVolName, and a given id must
    // equal the configured volume id. If both are given both must match, so the right name with a
    // wrong id still gets status 3.
    if (!req.hasVolumeName() && !req.hasVolumeId()) {
      LOG.info("handleVolumeLookup: No volume name or volume id");
      return resp.setStatus(3).build();
    }

    //handle only CLDB volume. TODO: Handle multiple volumes?
    if (req.hasVolumeName() && !req.getVolumeName().equals(cldbVolName)) {
      LOG.info("handleVolumeLookup: cldb volume name {}", req.getVolumeName());
      return resp.setStatus(3).build();
    }

    if (req.hasVolumeId() && !isCldbVolume(req.getVolumeId())) {
      LOG.info("handleVolumeLookup: cldb volume id {}", req.getVolumeId());
      return resp.setStatus(3).build();
    }

    // Until the local file server has registered there is no container to describe, so the lookup
    // is refused rather than answered with partial data.
    if (cid1ContainerInfo == null) {
      LOG.info("handleVolumeLookup: local mfs not registered");
      return resp.setStatus(3).build();
    }

    CLDBProto.VolumeInfo.Builder volInfo = CLDBProto.VolumeInfo.newBuilder();
    volInfo.setVolumeId(conf.getKvStoreVID());

    CLDBProto.VolumeProperties.Builder volProps = CLDBProto.VolumeProperties.newBuilder();
    volProps.setVolumeId(conf.getKvStoreVID());
    volProps.setIsMirrorVol(true);


    //set the mirrorInfo
    CLDBProto.MirrorInfo.Builder mInfo =  CLDBProto.MirrorInfo.newBuilder();
    mInfo.setDataGeneratorSrcVolumeId(conf.getKvStoreVID());
    mInfo.setDataGeneratorSrcClusterName(clusterName);
    mInfo.setMirrorStatus(mStatus);
    // A session id of 0 means no restore session, which is why it is only copied into the reply
    // when set; MirrorStop sets it back to 0.
    if (restoreSessionId != 0) {
      mInfo.setRestoreSessionId(restoreSessionId);
    }

    // mStatus, restoreSessionId and percentComplete are read here without taking the lock that the
    // mirror handlers hold while changing them.
    mInfo.setPercentComplete(percentComplete);

    volProps.setMirrorInfo(mInfo.build());
    volInfo.setVolProperties(volProps.build());

    //return the status
    return resp.setStatus(0).setVolInfo(volInfo.build()).build();
  }

  /**
   * Accepts only a restore permission check for the internal volume; on success the reply carries
   * the disk-format-affecting features from the configuration.
   */
  public CLDBProto.MirrorDumpPermCheckResponse handleMirrorDumpPermCheckProc(byte[] request) throws Exception{
    CLDBProto.MirrorDumpPermCheckRequest req = CLDBProto.MirrorDumpPermCheckRequest.parseFrom(request);
    CLDBProto.MirrorDumpPermCheckResponse.Builder resp = CLDBProto.MirrorDumpPermCheckResponse.newBuilder();

    if (!req.hasVolumeName() && !req.hasVolumeId()) {
      LOG.info("handleMirrorDumpPermCheck: No volume name or volume id");
      return resp.setStatus(3).build();
    }

    //handle only CLDB volume. TODO: Handle multiple volumes?
    if (req.hasVolumeName() && !req.getVolumeName().equals(cldbVolName)) {
      LOG.info("handleMirrorDumpPermCheck: Not CLDB volume name {}", req.getVolumeName());
      return resp.setStatus(3).build();
    }

    if (req.hasVolumeId() && !isCldbVolume(req.getVolumeId())) {
      LOG.info("handleMirrorDumpPermCheck: Not CLDB volume id {}", req.getVolumeId());
      return resp.setStatus(3).build();
    }


    // Only permission checks for restore are accepted
    if (!req.hasCanRestore()) {
      LOG.info("handleMirrorDumpPermCheck: Does not have can restore set");
      return resp.setStatus(3).build();
    }

    if (!req.getCanRestore()) {
      LOG.info("handleMirrorDumpPermCheck: Not requesting perm check for restore");
      return resp.setStatus(3).build();
    }

    List<String> featureList = conf.getDiskFormatAffectingFeatures(false);
    Common.FeatureList.Builder flist = Common.FeatureList.newBuilder();
    flist.addAllFeature(featureList);
    resp.setFeatureList(flist.build());

    return resp.setStatus(0).build();
  }


  //Get the container map for the volume
  public CLDBProto.VolumeContainersMapResponse handleVolumeContainersMapProc(byte[] request) throws Exception{
    CLDBProto.VolumeContainersMapRequest req = CLDBProto.VolumeContainersMapRequest.parseFrom(request);
    CLDBProto.VolumeContainersMapResponse.Builder resp = CLDBProto.VolumeContainersMapResponse.newBuilder();

    if (!req.hasVolumeName() && !req.hasVolumeId()) {
      LOG.info("handleVolumeContainersMap: No volume name or volume id");
      return resp.setStatus(3).build();
    }

    //handle only CLDB volume. TODO: Handle multiple volumes?
    if (req.hasVolumeName() && !req.getVolumeName().equals(cldbVolName)) {
      LOG.info("handleVolumeContainersMap: Not CLDB volume name {}", req.getVolumeName());
      return resp.setStatus(3).build();
    }

    if (req.hasVolumeId() && !isCldbVolume(req.getVolumeId())) {
      LOG.info("handleVolumeContainersMap: Not CLDB volume id {}", req.getVolumeId());
      return resp.setStatus(3).build();
    }

    if (cid1ContainerInfo == null) {
      LOG.info("handleVolumeContainersMap: local mfs not registered");
      return resp.setStatus(3).build();
    }

    resp.addContainers(cid1ContainerInfo);
    return resp.setStatus(0).build();
  }


  //Source cluster receives this when a mirror volume is being created on the destination cluster. 
  //Does the restore sanity checks and marks the resync as in progress
  public CLDBProto.MirrorStartResponse handleMirrorStartProc(byte[] request) throws Exception{
    CLDBProto.MirrorStartRequest req = CLDBProto.MirrorStartRequest.parseFrom(request);
    CLDBProto.MirrorStartResponse.Builder resp = CLDBProto.MirrorStartResponse.newBuilder();

    if (!req.hasVolumeName() && !req.hasVolumeId()) {
      LOG.info("handleMirrorStart: No volume info");
      return resp.setStatus(3).build();
    }

    //handle only CLDB volume. TODO: Handle multiple volumes?
    if (req.hasVolumeName() && !req.getVolumeName().equals(cldbVolName)) {
      LOG.info("handleMirrorStart: Not the CLDB volume {}", req.getVolumeName());
      return resp.setStatus(3).build();
    }

    if (req.hasVolumeId() && !isCldbVolume(req.getVolumeId())) {
      LOG.info("handleMirrorStart: Not CLDB volid {}", req.getVolumeId());
      return resp.setStatus(3).build();
    }

    // Cluster name is only compared when present; a request without it passes this check.
    if (req.hasClusterName() && !clusterName.equals(req.getClusterName())) {
      LOG.info("handleMirrorStart: Cluster name does not match {}", req.getClusterName());
      return resp.setStatus(3).build();
    }

    if (cid1ContainerInfo == null) {
      LOG.info("handleMirrorStart: local mfs not registered");
      return resp.setStatus(3).build();
    }

    if (req.getMirrorType() != CLDBProto.MirrorType.MIRROR_TYPE_DUMP_FILE) {
      LOG.info("handleMirrorStart: Mirror type is not a dump file");
      return resp.setStatus(3).build();
    }

    if (!req.hasRestoreSessionId()) {
      LOG.info("handleMirrorStart: No restore session id");
      return resp.setStatus(3).build();
    }

    if (!req.hasDumpFileServer()) {
      LOG.info("handleMirrorStart: No dump fileserver");
      return resp.setStatus(3).build();
    }

    // Update the mStatus to STATE_MIRROR_RESYNC_INPROGRESS. Once resync has finished, the status
    // will be updated by MirrorDumpRestoreUpdate
    synchronized(mStatus) {

      // A start while a mirror is started, resyncing or rolling forward throws instead of
      // returning a status, so requestArrived rejects the call and the current session is left as
      // it was.
      if (mStatus == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_STARTED || 
          mStatus == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_RESYNC_INPROGRESS ||
          mStatus == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS) {

        LOG.warn("Mirror state is {}", mStatus);
        throw new Exception("Got an unexpected start mirror request");
      }

      mStatus = CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_RESYNC_INPROGRESS;
      // The session id stored here is what InitResync and RestoreUpdate later compare against;
      // requests carrying another id get status 3.
      restoreSessionId = req.getRestoreSessionId();
      percentComplete = 0; 
      dumpServer = req.getDumpFileServer();
    }

    return resp.setStatus(0).build();
  }

  //MirrorValidate: Source cluster receives this when a mirror volume is being started on the destination cluster
  // Does sanity checks on the passed parameters before creating volume
  public CLDBProto.MirrorValidateStartResponse handleMirrorValidateStartProc(byte[] request) throws Exception{
    CLDBProto.MirrorValidateStartRequest req = CLDBProto.MirrorValidateStartRequest.parseFrom(request);
    CLDBProto.MirrorValidateStartResponse.Builder resp = CLDBProto.MirrorValidateStartResponse.newBuilder();

    if (!req.hasVolumeName() && !req.hasVolumeId()) {
      LOG.info("handleMirrorValidateStartProc: No volume info");
      return resp.setStatus(3).build();
    }

    //handle only CLDB volume. TODO: Handle multiple volumes?
    if (req.hasVolumeName() && !req.getVolumeName().equals(cldbVolName)) {
      LOG.info("handleMirrorValidateStartProc: Not the CLDB volume {}", req.getVolumeName());
      return resp.setStatus(3).build();
    }

    if (req.hasVolumeId() && !isCldbVolume(req.getVolumeId())) {
      LOG.info("handleMirrorValidateStartProc: Not CLDB volid {}", req.getVolumeId());
      return resp.setStatus(3).build();
    }

    if (req.hasClusterName() && !clusterName.equals(req.getClusterName())) {
      LOG.info("handleMirrorValidateStartProc: Cluster name does not match {}", req.getClusterName());
      return resp.setStatus(3).build();
    }

    if (cid1ContainerInfo == null) {
      LOG.info("handleMirrorValidateStartProc: local mfs not registered");
      return resp.setStatus(3).build();
    }


    // Reject the request if a mirror start or rollforward is already in progress
    synchronized(mStatus) {
      // Unlike MirrorStart, a request made while a resync is in progress passes here; only the
      // started and roll-forward states make it throw, which leads to a rejected call.
      if (mStatus == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_STARTED ||
          mStatus == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS) {
        LOG.warn("Mirror state is {}", mStatus);
        throw new Exception("Got an unexpected validate start mirror request");
      }
    }

    LOG.info("handleMirrorValidateStartProc: return success for MirrorValidateStartProc");
    return resp.setStatus(0).build();
  }


  //Source cluster receives this when a mirror volume is being removed on the destination cluster. 
  //Just sets the mirror state to failed
  public CLDBProto.MirrorStopResponse handleMirrorStopProc(byte[] request) throws Exception{
    CLDBProto.MirrorStopRequest req = CLDBProto.MirrorStopRequest.parseFrom(request);
    CLDBProto.MirrorStopResponse.Builder resp = CLDBProto.MirrorStopResponse.newBuilder();

    if (!req.hasVolumeName() && !req.hasVolumeId()) {
      LOG.info("handleMirrorStop: No volume info");
      return resp.setStatus(3).build();
    }

    //handle only CLDB volume. TODO: Handle multiple volumes?
    if (req.hasVolumeName() && !req.getVolumeName().equals(cldbVolName)) {
      LOG.info("handleMirrorStop: Not the CLDB volume {}", req.getVolumeName());
      return resp.setStatus(3).build();
    }

    if (req.hasVolumeId() && !isCldbVolume(req.getVolumeId())) {
      LOG.info("handleMirrorStop: Not CLDB volid {}", req.getVolumeId());
      return resp.setStatus(3).build();
    }

    if (req.hasClusterName() && !clusterName.equals(req.getClusterName())) {
      LOG.info("handleMirrorStop: Cluster name does not match {}", req.getClusterName());
      return resp.setStatus(3).build();
    }

    if (cid1ContainerInfo == null) {
      LOG.info("handleMirrorStop: local mfs not registered");
      return resp.setStatus(3).build();
    }

    // with a mirror stop, we set mirror status to failed
    synchronized(mStatus) {
      //TODO: Should this be an error?
      mStatus  = CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_FAILED;
      // Clearing the session id and dump server makes any later InitResync or RestoreUpdate for
      // the old session fail with status 3, since their session check no longer matches.
      percentComplete = 0; 
      restoreSessionId = 0; 
      dumpServer = null;
    }

    return resp.setStatus(0).build();
  }


  //MirrorDumpRestoreUpdate: Called by destination cluster during restore
  //Updates mirror state
  public CLDBProto.MirrorDumpRestoreUpdateResponse handleMirrorDumpRestoreUpdateProc(byte[] request) throws Exception{
    CLDBProto.MirrorDumpRestoreUpdateRequest req = CLDBProto.MirrorDumpRestoreUpdateRequest.parseFrom(request);
    CLDBProto.MirrorDumpRestoreUpdateResponse.Builder resp = CLDBProto.MirrorDumpRestoreUpdateResponse.newBuilder();
    // Set inside the lock when this update should trigger the roll-forward, so that the request to
    // the local file server can be sent after the lock is released.
    boolean doRollForward = false;

    if (!req.hasVolumeName() && !req.hasVolumeId()) {
      LOG.info("handleDumpRestoreUpdate: No volume info");
      return resp.setStatus(3).build();
    }

    //TODO: Handle only CLDB volume for now. Handle multiple volumes later
    if (req.hasVolumeName() && !req.getVolumeName().equals(cldbVolName)) {
      LOG.info("handleDumpRestoreUpdate: Not the CLDB volume {}", req.getVolumeName());
      return resp.setStatus(3).build();
    }

    if (req.hasVolumeId() && !isCldbVolume(req.getVolumeId())) {
      LOG.info("handleDumpRestoreUpdate: Not CLDB volid {}", req.getVolumeId());
      return resp.setStatus(3).build();
    }

    if (req.hasClusterName() && !clusterName.equals(req.getClusterName())) {
      LOG.info("handleDumpRestoreUpdate: Cluster name does not match {}", req.getClusterName());
      return resp.setStatus(3).build();
    }


    if (cid1ContainerInfo == null) {
      LOG.info("handleDumpRestoreUpdate: local mfs not registered");
      return resp.setStatus(3).build();
    }

    if (!req.hasRestoreSessionId()) {
      LOG.info("handleDumpRestoreUpdate: No restore session id");
      return resp.setStatus(3).build();
    }

    // Only updates for the session opened by MirrorStart are accepted; after MirrorStop the stored
    // id is 0, so updates that still carry the old id are refused.
    if (req.getRestoreSessionId() != restoreSessionId) {
      LOG.info("handleDumpRestoreUpdate: Mis-match in restore session id. Have {}", 
          restoreSessionId + " got " + req.getRestoreSessionId());
      return resp.setStatus(3).build();
    }


    synchronized(mStatus) {
      // Progress is taken as reported on every accepted update, before allDone is checked.
      percentComplete = req.getPercentComplete();
      // The roll-forward is started only once: for example, with status resync-in-progress an
      // update with allDone true sets roll-forward-in-progress, 100 percent and no dump server,
      // and triggers the request below; a repeat of that update while still rolling forward only
      // copies its percent and sends nothing.
      if (req.getAllDone() && mStatus != CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS) {
        mStatus = CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS;
        percentComplete  = 100; //set it to 100%, rollforward will take very less time as compared to restore
        dumpServer = null;
        doRollForward = true;
      }
    }

    if (doRollForward) {
      //Indicate to local MFS that resync has finished and it can now rollforward
      Replicationserver.UpdateMirrorIdRequest.Builder rfReq = Replicationserver.UpdateMirrorIdRequest.newBuilder();
      rfReq.addCids(conf.getKvStoreCID());
      // The roll-forward moves the container from mirror id 0 to 1, the same id that InitResync
      // sends as mirrorid.
      rfReq.setMirrorId(0);
      rfReq.setNextMirrorId(0+1);//increase volume id by 1 to get a new volume with no conflicts
      byte [] respData = null;
      respData = Rpc.sendRequest(localMfsBinding,  Common.MapRProgramId.ReplicationServerProgramId.getNumber(),
          Replicationserver.ReplicationProg.UpdateMirrorIdProc.getNumber(), rfReq.build());
      // If the request gets no answer or a nonzero status, the exception leads requestArrived to
      // reject the call, and mStatus stays roll-forward-in-progress because the completion below
      // is not reached.
      if (respData == null) {
        throw new Exception("Failed to ask local mfs to rollforward");
      }
      Replicationserver.UpdateMirrorIdResponse rfResp = Replicationserver.UpdateMirrorIdResponse.parseFrom(respData);
      if (rfResp.getStatus() != 0) {
        throw new Exception("Local filserver failed to roll forward with error " +  rfResp.getStatus());
      }
      // Completion is recorded only after the local file server answers status 0 to the
      // roll-forward request.
      synchronized(mStatus) {
        mStatus = CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_COMPLETE;
      }
    }
    return resp.setStatus(0).build();
  }


  //InitResync: asks the local mfs to start restoring the dump
  public CLDBProto.MirrorDumpInitResyncResponse handleMirrorDumpInitResyncProc(byte[] request) throws Exception{
    CLDBProto.MirrorDumpInitResyncRequest req = CLDBProto.MirrorDumpInitResyncRequest.parseFrom(request);
    CLDBProto.MirrorDumpInitResyncResponse.Builder resp = CLDBProto.MirrorDumpInitResyncResponse.newBuilder();

    if (!req.hasVolumeName() && !req.hasVolumeId()) {
      LOG.info("handleMirrorDumpInitResync: No volume info");
      return resp.setStatus(3).build();
    }

    //TODO: Handle only CLDB volume for now. Handle multiple volumes later
    if (req.hasVolumeName() && !req.getVolumeName().equals(cldbVolName)) {
      LOG.info("handleMirrorDumpInitResync: Not the CLDB volume {}", req.getVolumeName());
      return resp.setStatus(3).build();
    }

    if (req.hasVolumeId() && !isCldbVolume(req.getVolumeId())) {
      LOG.info("handleMirrorDumpInitResync: Not CLDB volid {}", req.getVolumeId());
      return resp.setStatus(3).build();
    }


    if (req.hasClusterName() && !clusterName.equals(req.getClusterName())) {
      LOG.info("handleMirrorDumpInitResync: Cluster name does not match {}", req.getClusterName());
      return resp.setStatus(3).build();
    }

    //Check the container id associated with this request. Ensure that what is in the request is
    //our container id 
    if (!req.hasCid()){
      LOG.info("handleMirrorDumpInitResync: Container id missing in request");
      return resp.setStatus(3).build();
    }

    // Only the CLDB container can be recovered; any other container returns an error
    if (!isCldbCid(req.getCid())) {
      LOG.info("handleMirrorDumpInitResync: Incorrect cid {} in init resync request", req.getCid());
      return resp.setStatus(3).build();
    }

    if (cid1ContainerInfo == null) {
      LOG.info("handleMirrorDumpInitResync: local mfs not registered");
      return resp.setStatus(3).build();
    }

    if (!req.hasRestoreSessionId()) {
      LOG.info("handleMirrorDumpInitResync: No restore session id");
      return resp.setStatus(3).build();
    }

    if (req.getRestoreSessionId() != restoreSessionId) {
      LOG.info("handleMirrorDumpInitResync: Mis-match in restore session id. Have {}", 
          restoreSessionId + " got " + req.getRestoreSessionId());
      return resp.setStatus(3).build();
    }

    // A null dump server means no started session, or one already stopped or already rolling
    // forward.
    if (dumpServer == null) {
      LOG.info("handleMirrorDumpInitResync: No dump server to resync from");
      return resp.setStatus(3).build();
    }

    // Resync stuff
    Replicationserver.DoResyncFromRequest.Builder resyncReq = Replicationserver.DoResyncFromRequest.newBuilder();
    resyncReq.setResyncType(Replicationserver.ResyncType.dumpFileResync);
    resyncReq.setReplicacid(req.getCid());
    resyncReq.setSrccid(req.getCid()); //TODO: Fix to eliminate this extra field
    resyncReq.setSrcServer(dumpServer);
    // Mirror id 1 matches the next mirror id that RestoreUpdate later sends for the roll-forward.
    resyncReq.setMirrorid(0+1); // Always volid + 1, same as what we plan to roll forward to
    resyncReq.setSrcVolId(1); //TODO: Fix to eliminate this extra field

    //pass parameters to receiver
    resyncReq.setNeedReconnect(req.getNeedReconnect());
    resyncReq.setSessionId(req.getSessionId());

    byte[] respData = Rpc.sendRequest(localMfsBinding, Common.MapRProgramId.ReplicationServerProgramId.getNumber(), 
        Replicationserver.ReplicationProg.DoResyncFromProc.getNumber(), resyncReq.build());
    // A null answer or a nonzero status from the local file server is turned into an exception, so
    // the destination sees a rejected call rather than a status in the reply.
    if (respData == null) {
      throw new Exception("Could not ask local mfs to restore dump");
    }

    Replicationserver.DoResyncFromResponse resyncResp = Replicationserver.DoResyncFromResponse.parseFrom(respData);
    if (resyncResp.getStatus() != 0) {
      throw new Exception("Local mfs could not initiate restore of CLDB due to error " +  resyncResp.getStatus());
    }
    return resp.setStatus(0).build();
  }


  /**
   * Unlike the other volume handlers, this one needs neither a volume name nor registration: a
   * request without a volume id is answered with the internal volume's properties, carrying only
   * mirror status, source volume id and cluster name.
   */
  public CLDBProto.VolumePropertiesLookupResponse handleVolumePropertiesLookupProc(byte[] request) throws Exception{
    CLDBProto.VolumePropertiesLookupRequest req = CLDBProto.VolumePropertiesLookupRequest.parseFrom(request);
    CLDBProto.VolumePropertiesLookupResponse.Builder resp = CLDBProto.VolumePropertiesLookupResponse.newBuilder();

    //Our CLDB internal volume is the only volume we deal with for now
    if (req.hasVolumeId() && !isCldbVolume(req.getVolumeId())) {
      LOG.info("handleVolumePropertiesLookup: Not CLDB volume id {}", req.getVolumeId());
      return resp.setStatus(3).build();
    }

    CLDBProto.VolumeProperties.Builder volProps = CLDBProto.VolumeProperties.newBuilder();
    volProps.setVolumeId(conf.getKvStoreVID());
    volProps.setIsMirrorVol(true);


    //set the mirrorInfo
    CLDBProto.MirrorInfo.Builder mInfo =  CLDBProto.MirrorInfo.newBuilder();
    mInfo.setDataGeneratorSrcVolumeId(conf.getKvStoreVID());
    mInfo.setDataGeneratorSrcClusterName(clusterName);
    mInfo.setMirrorStatus(mStatus);
    volProps.setMirrorInfo(mInfo.build());

    resp.setVolProperties(volProps.build());

    //return the status
    return resp.setStatus(0).build();
  }

  /**
   * Answers with the cached container for the first requested id equal to the configured container
   * id and ignores the rest; for example ids [7, that id] skip 7 and return status 0 with one
   * container, while a list with no matching id, including an empty one, gives status 2.
   */
  public CLDBProto.ContainerLookupResponse handleContainerLookupProc(byte[] request) throws Exception{
    CLDBProto.ContainerLookupRequest req = CLDBProto.ContainerLookupRequest.parseFrom(request);
    CLDBProto.ContainerLookupResponse.Builder resp = CLDBProto.ContainerLookupResponse.newBuilder();

    //handle only CLDB container, for now
    for (Integer cid : req.getContainerIdList()) {
      if (!isCldbCid(cid)){
        continue;
      }
      // A matching id before registration gives status 3, as no ContainerInfo has been built yet.
      if (cid1ContainerInfo == null) {
        return resp.setStatus(3).build();
      }
      resp.addContainers(cid1ContainerInfo);
      return resp.setStatus(0).build();
    }
    return resp.setStatus(2).build();
  }


  //Local file server registers with this proxy
  public CLDBProto.FileServerRegisterResponse handleFileServerRegisterProc(byte[] request) throws Exception{
    CLDBProto.FileServerRegisterRequest req = CLDBProto.FileServerRegisterRequest.parseFrom(request);
    CLDBProto.FileServerRegisterResponse.Builder resp = CLDBProto.FileServerRegisterResponse.newBuilder();

    //NFS servers are not accepted
    if (req.getNfsServer()) {
      return resp.setStatus(3).build();
    }

    if (req.getFileServerId() != myId){
      return resp.setStatus(3).build();
    }

    req.getSpListList();

    //Take the cluster uuid from the first storage pool
    Common.GuidMsg clusterUuid = req.getSpListList().get(0).getClusterUuid();
    // Always accept all storage pools
    for (Common.StoragePoolInfo spInfo : req.getSpListList()) {
      resp.addAcceptedStoragePools(spInfo.getSpId());
    }

    resp.setClusterUuid(clusterUuid);

    localMfsRegistered = true;
    List<Common.IPAddress> ipAddressList = new ArrayList<>();
    ipAddressList.addAll(req.getServerAddressesList());
    // IPv6 addresses are added after the IPv4 ones only when CLDBRpcCommonUtils reports IPv6
    // support.
    if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
      ipAddressList.addAll(req.getServerIPv6AddrsList());
    }

    // Ideally we should extract and use the spId here..
    createCldbContainerInfo(ipAddressList, null);

    // Each key is added to the reply only when its GetKey call reports error 0, so a registration
    // still succeeds if a key cannot be read.
    if (isSecurityEnabled) {
      MutableInt err = new MutableInt();
      Security.Key serverKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.ServerKey, err);
      if (err.GetValue() == 0) {
        resp.setServerKey(serverKey);
      }

      // Sending the cluster key, this will be used by mfs in case if
      // the rpc needs to be encrypted
      Security.Key clusterKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.ClusterKey, err);
      if (err.GetValue() == 0) {
        resp.setClusterKey(clusterKey);
      }
    }
    return resp.setStatus(0).build();
  }

  public CLDBProto.FileServerHeartbeatResponse handleFileServerHeartbeatProc(byte[] request) throws Exception{
    CLDBProto.FileServerHeartbeatRequest req = CLDBProto.FileServerHeartbeatRequest.parseFrom(request);
    CLDBProto.FileServerHeartbeatResponse.Builder resp = CLDBProto.FileServerHeartbeatResponse.newBuilder();

    //NFS servers are not accepted
    if (req.getNfsServer()) {
      // This handler refuses with status 30, where the register handler uses status 3 for the same
      // NFS and server-id checks.
      return resp.setStatus(30).build();
    }

    if (req.getFileServerId() != myId){
      return resp.setStatus(30).build();
    }

    // A heartbeat before any accepted registration also gets status 30.
    if (!localMfsRegistered) {
      LOG.info("handleFileServerHeartbeat: local mfs not registered");
      return resp.setStatus(30).build();
    }
    return resp.setStatus(0).build();
  }

  public CLDBProto.FileServerUpdateEpochResponse handleFileServerUpdateEpochProc(byte[] request) throws Exception{
    CLDBProto.FileServerUpdateEpochRequest req = CLDBProto.FileServerUpdateEpochRequest.parseFrom(request);
    CLDBProto.FileServerUpdateEpochResponse.Builder resp = CLDBProto.FileServerUpdateEpochResponse.newBuilder();

    // A foreign server id gets status 30 and any container other than the configured one gets
    // status 3.
    if (req.getServerId() != myId){
      return resp.setStatus(30).build();
    }

    //handle only CLDB container, for now
    if (!isCldbCid(req.getContainer().getCid())){
      return resp.setStatus(3).build();
    }

    // The epoch handed back is the fixed value 4, whatever epoch the request carries.
    return resp.setStatus(0).setEpoch(4).build();
  }

  public CLDBProto.GetServerKeyResponse handleGetServerKeyProc(byte[] request) throws Exception {
    // The parsed request is not used; parsing only makes malformed bytes throw, which leads to a
    // rejected call.
    CLDBProto.GetServerKeyRequest.parseFrom(request);
    CLDBProto.GetServerKeyResponse.Builder resp = CLDBProto.GetServerKeyResponse.newBuilder();
    MutableInt err = new MutableInt();
    Security.Key serverKey = null, clusterKey = null;

    // The cluster key is fetched only when the server key lookup reports error 0.
    serverKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.ServerKey, err);
    if (err.GetValue() == 0) {
      clusterKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.ClusterKey, err);
    }

    // On failure the reply status is the error code left in err, and no keys are sent.
    if ((null == serverKey) || (null == clusterKey)) {
      resp.setStatus(err.GetValue());
      resp.clearBlacklistedaes();
      LOG.error("Error in getting server key: {}", err.GetValue());
    } else {
      resp.setStatus(0);
      resp.setServerKey(serverKey);
      resp.setClusterKey(clusterKey);
    }
    return resp.build();
  }


  /**
   * Loads the cldb key, the server ticket and the server and cluster keys when security is enabled
   *
   * @throws Exception when setting or loading a key fails 
   */
  private void initSecurity(String clusterName, CLDBConfiguration conf)
    throws Exception {

      isSecurityEnabled = JNISecurity.IsSecurityEnabled(clusterName);
      if (!isSecurityEnabled)
        return;

      String cldbKeyFile = conf.getCldbKeyFileLocation();

      // The cldb key file must be set before the cldb key can be read, and that key is what the
      // server and cluster keys are derived from below.
      int err = com.galvitor.security.Security.SetKeyFile(Security.ServerKeyType.CldbKey, cldbKeyFile);
      if (err != 0) {
        LOG.error("Failed to set cldb key file {} err {}", cldbKeyFile, Integer.valueOf(err));
        throw new Exception("Failed to set cldb key file " + cldbKeyFile);
      }


      // The key file path is logged only when the HSM feature is off.
      if ( LOG.isInfoEnabled() && !com.galvitor.security.Security.isHSMFeatureEnabled())
        LOG.info("Set the cldb key file to {}", cldbKeyFile);

      MutableInt mutableerr = new MutableInt();
      Security.Key cldbKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.CldbKey, mutableerr);

      String serverTicketFile = conf.getServerTicketFileLocation();

      // The ticket and key file must load before the server key is derived; a nonzero code stops
      // setup here.
      err = com.galvitor.security.Security.SetTicketAndKeyFile(serverTicketFile);
      if (err != 0) {
        LOG.error("Failed to set server ticket and key file {} err {}", serverTicketFile, Integer.valueOf(err));
        throw new Exception("Failed to set server ticket and key file " + serverTicketFile);
      }


      // The server key is derived from the cldb key and the current time in milliseconds, then
      // installed with SetKey so later GetKey calls, as in registration and GetServerKey, can
      // return it.
      Security.Key serverKey = com.galvitor.security.Security.GetServerKey(cldbKey, System.currentTimeMillis());
      if (serverKey == null) {
        LOG.error("Failed to get the server key err {}", Integer.valueOf(mutableerr.GetValue()));
        throw new Exception("Failed to get the server key");
      }


      err = com.galvitor.security.Security.SetKey(Security.ServerKeyType.ServerKey, serverKey);
      if (err != 0) {
        LOG.error("Failed to set serverkey err {}", Integer.valueOf(err));
        throw new Exception("Failed to set the server key");
      }

      LOG.info("Successfully  set the cluster key");

      // The cluster key is derived the same way from the cldb key and current time and installed
      // after the server key.
      Security.Key clusterKey = com.galvitor.security.Security.GetClusterKey(cldbKey, System.currentTimeMillis());
      if (clusterKey == null) {
        LOG.error("Failed to get the cluster key err {}", Integer.valueOf(mutableerr.GetValue()));
        throw new Exception("Failed to get the cluster key");
      }


      err = com.galvitor.security.Security.SetKey(Security.ServerKeyType.ClusterKey, clusterKey);
      if (err != 0) {
        LOG.error("Failed to set clusterkey err {}", Integer.valueOf(err));
        throw new Exception("Failed to set the cluster key");
      }

      LOG.info("Successfully  set the cluster key");
      return;
    }


}

package com.galvitor.fs.cldb;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.SocketAddr;
import com.galvitor.baseutils.threadpool.GrowingThreadPool;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.alarms.AlarmsSummary;
import com.galvitor.fs.cldb.alarms.AlarmsUtil;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfiguration.CLDBMode;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigParams;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigParams.CLDBConfigParam;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.PasswordConfiguration.AlgorithmType;
import com.galvitor.fs.cldb.proto.CLDBProto.ReplicationPolicy;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.NFSServer;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmType;
import com.galvitor.fs.proto.Common.IPAddress;
import java.io.IOException;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

    Topology            topology;
    ActiveVolumeMap     volumeMap;
    Table               tableStore;
    Alarms              alarms;
    AlarmsSummary       alarmsSummary;
    CLDBConfiguration   conf;
    CLDBMetrics         metrics;

    private LicenseManager licenseManager;

    private static final Logger LOG;
    private static final ThreadLocal<IPAddress> thrLocalCaller;
    private static final ThreadLocal<CLDBMode> thrLocalMode;

    // Last time healthCheck ran; used to detect if CLDB is frozen or not.
    private long lastCheckedTime = 0;
    private CLDBThreadPools cldbThreadPools;
    private Object          rpcTraceLock;
    private int             numRpcProcessed;
    private long            rpcProcessingTime;
    private long            lastRecordedTime;

    /**
     * One-time upgrade pass, guarded by a persisted flag. Volumes with 3 replicas and a guaranteed
     * minimum of 1 are raised to a minimum of 2. A volume already changed no longer matches the
     * filter, so rerunning the pass after a partial failure is harmless.
     */
    private void updateMinReplication() throws IOException {
        int fixedMinRepl = conf.cldbUpgradeFixForMinReplDone();
        if (fixedMinRepl == 1) {
            return;
        }
        if (LOG.isInfoEnabled())
            LOG.info("updateMinReplication : fixing min-repl for volumes with repl=3 created " +
                     "in earlier releases");
        // Starts at 0 so that an empty volume list, or one where every volume is skipped, still
        // marks the fix as done.
        int status = 0;
        for (int volumeId : volumeMap.getVolumeIds()) {

            VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volumeId);
            if (vm == null) {
                LOG.error("updateMinReplication : " +
                          "Failed to fetch VolumeInfoInMemory for volume Id: " + volumeId);
                // A volume missing from memory is skipped without touching status, so it does not
                // stop the fix from being marked done.
                continue;
            }
            // skip the kvstore vol.
            if (volumeId == conf.getKvStoreVID())
                continue;
            VolumeProperties volProp = vm.getVolumeProperties();
            if (volProp == null || !volProp.hasReplicationPolicy()) {
                continue;
            }

            if (volProp.getReplicationPolicy().getNumReplicas() != 3 ||
                volProp.getReplicationPolicy().getGuaranteedMinReplicas() != 1) {
                // skip, doesn't match the volumes we want to tweak
                continue;
            }

            ReplicationPolicy.Builder newRepl = ReplicationPolicy.newBuilder(volProp.getReplicationPolicy());
            newRepl.setGuaranteedMinReplicas(2);

            VolumeProperties newVolProp = VolumeProperties.newBuilder(volProp).setReplicationPolicy(newRepl.build()).build();

            if (LOG.isInfoEnabled())
                LOG.info("updateMinReplication : VolumeName: " + volProp.getVolumeName() + " Changing min replication to 2");

            // The table is written before the in-memory map, so memory never holds a policy the
            // table rejected.
            status = tableStore.volumeUpdate(volumeId, volumeMap.optimizeVolPropsForTable(newVolProp));

            if (status != 0) {
                LOG.error("updateMinReplication: VolumeName: " + volProp.getVolumeName() +
                          " Unable to update volume properties in table. status: " + status);
                // The first failed write stops the pass and leaves the flag unset. The next start
                // retries only the volumes still at min 1.
                break;
            }
            volumeMap.updateVolume(newVolProp);
        } // end for volId

        if (status == 0) {
            updateUpgradeFixForMinReplDone();
        }
    }

    private void updateUpgradeFixForMinReplDone() throws IOException {
        // The local conf is set even if the kvstore write below fails. That failure is only
        // logged, so a later start may rerun the pass, which is harmless.
        conf.setIntegerProperty("cldb.upgrade.fix.min.repl", 1);
        CLDBConfigParam param = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().
                                setKeys("cldb.upgrade.fix.min.repl").setValues("1").build();

        CLDBConfigParams params = CLDBConfigParams.newBuilder().addParams(param).build();
        int status = tableStore.updateConfig(params);
        if (status != 0) {
            LOG.error("Could not update config " + "cldb.upgrade.fix.min.repl" + " in kvstore, error: " + status);
        }
        return;
    }

    private void initLicensing(boolean create) throws IOException {
        // A non-zero status is fatal. The IOException stops startup before licenseManager is
        // assigned.
        int status = LicenseManager.init(tableStore, conf, create);
        if (status != 0) {
            String m = "LicenseManager init failed, exiting: " + status;
            LOG.error(m);
            throw new IOException(m);
        }
        licenseManager = LicenseManager.getInstance();
    }

    void handleSmtpPassowrdUpdateAlarm() {

        String algo = conf.getProperty("mapr.smtp.encrypt.algo");
        boolean isAlarmRaised = alarms.getAlarmState(AlarmId.CLUSTER_ALARM_SMTP_UPDATE_PASSWORD, null);

        // An AES256 algorithm, in any letter case, means the password was reset, so the alarm is
        // cleared. Any other value, or no value, keeps it raised.
        if (algo != null && algo.equalsIgnoreCase(AlgorithmType.AES256.name())) {
            if (isAlarmRaised) {
                alarms.clearAlarm(AlarmId.CLUSTER_ALARM_SMTP_UPDATE_PASSWORD, null, null);
            }
            return;
        }

        // Raise only once, so repeated calls do not re-raise an existing alarm.
        if (isAlarmRaised) {
            return;
        }
        String msg = "SMTP services are disabled till SMTP password is reset from upgraded node.";
        alarms.raiseAlarm(AlarmId.CLUSTER_ALARM_SMTP_UPDATE_PASSWORD, null, msg, null);
    }

    void initClusterNodeAlarms() {
        alarmsSummary.initConfig();

        // when the cldb starts, load the cache of persisted cluster alarms
        for (AlarmId alarmId : AlarmId.values()) {
            // Only alarms that are persisted for the cluster type and whose names start with
            // CLUSTER_ALARM are reloaded from the table.
            if (!AlarmsUtil.persistAlarm(AlarmType.CLUSTER_ALARM, alarmId) ||
                    !alarmId.toString().startsWith("CLUSTER_ALARM"))
                continue;

            Common.AlarmMsg msg = tableStore.lookupAlarm(Integer.valueOf(-1), null, alarmId, AlarmType.CLUSTER_ALARM);
            if (msg != null){
                alarms.initAlarm(alarmId, msg);
            }
        }

        // any more initialization of state and caches of cluster alarms be done here.
        handleSmtpPassowrdUpdateAlarm();

        for (Server s : topology.getServers()) {
            NodeAlarms nAlarm = s.getAlarmHandle();
            boolean alarmRaised = false;
            nAlarm.fetchAlarmsFromTableStore();
            // Node alarms are read from the table and then written straight back.
            nAlarm.writeAlarmsToTableStore();

            // This check for not running the latest patch uses the version info
            // from the primary FileServer instance.
            if (s.hasFileServers()) {
                Long[] fsids = s.getFileServerIds();
                // Stops at the first primary FileServer whose check raises an alarm. If one was
                // raised, the NFS checks below are skipped for this node.
                for (int i = 0; !alarmRaised && i < fsids.length; i++) {
                    FileServer fs = topology.getFileServerFromId(fsids[i]);
                    if (fs != null && fs.isPrimaryInstance()) {
                        alarmRaised = nAlarm.checkBuildVersion("FileServer",
                                                               fs.getBuildVersion(),
                                                               fs.getPatchVersion(),
                                                               getLocalPatchVersion());
                    }
                }
            }

            if (!alarmRaised) {
                for (NFSServer nfs : s.getNFSServers()) {
                    nAlarm.checkBuildVersion("NFS", nfs.getBuildVersion(), null, null);
                }
            }
        }
        // The CLDB's own build is checked against the node found under the local host name.
        Server s = topology.getServer(conf.getHostName());
        s.getAlarmHandle().checkBuildVersion("CLDB", CLDB.getBuildVersion(), null, null);
    }

    public void requestArrived(RpcCallContext c, byte[] request) {
        SocketAddr sockAddr = new SocketAddr(c.peerIp, c.peerPort);
        long dispatchTime = System.currentTimeMillis();

        logProcessingTime(c.procedureId, c.seqNum, dispatchTime - c.arrTime);
        metrics.rpcReceived.inc();
        // These thread locals are set before the try and cleared in the finally. Pooled threads
        // must not carry one call's caller or mode into the next call.
        thrLocalMode.set(conf.getMode());
        thrLocalCaller.set(sockAddr.toIPAddress());

        try {
            boolean good = checkCLDBMode(c);
            // Calls that fail the mode check are dropped here. No reply or reject is sent from
            // this method.
            if (!good) {
                // ignore rpcs that arrive when mode is not correct.
                return;
            }

            CLDBProg prog = CLDBProg.valueOf(c.procedureId);
            if (prog == null) {
                LOG.warn("[rejecting rpc...procId not found] procId: " + c.procedureId + 
                         " seqNo: " + c.seqNum + " caller: " + sockAddr.toString());
                Rpc.rejectCall(c);
                return;
            }

            processRpc(c, request);
            long curTime = System.currentTimeMillis();
            // This is processing time only. Queue time, dispatchTime minus arrTime, is left out.
            long timeTaken = curTime - dispatchTime;

            printProcessingTimes(c.procedureId, c.seqNum, timeTaken, curTime);

            // 300000 ms is 5 minutes. These timeout counters are added on top of the normal
            // per-procedure counters below.
            if (timeTaken >= 300000L) {
                switch (prog) {
                case FileServerRegisterProc:
                    metrics.fileServerRegisterTimedout.inc();
                    break;
                case FileServerActiveContainerReportProc:
                    metrics.acrTimedout.inc();
                    break;
                case FileServerReadwriteCidMapsProc:
                case FileServerVolumeListProc:
                case FileServerSnapshotCidMapsProc:
                case FileServerSnapshotListProc:
                    metrics.fcrTimedout.inc();
                    break;
                case ClusterInfoProc:
                case ContainerLookupProc:
                case ContainerRootLookupProc:
                    metrics.clRpcTimedout.inc();
                    break;
                default:
                    break;
                }
            }

            switch (prog) {
                case FileServerRegisterProc:
                    // The request is parsed a second time here only to tell client registrations
                    // apart from FileServer registrations.
                    CLDBProto.FileServerRegisterRequest freq = CLDBProto.FileServerRegisterRequest.parseFrom(request);
                    if (freq.hasPosixClientInfo() || 
                        freq.getRegisterAsClient()) {
                        metrics.numClientRegister.inc();
                        metrics.clientRegisterProcessTime.inc(timeTaken);
                    } else {
                        metrics.numFileServerRegister.inc();
                        metrics.fileServerRegisterProcessTime.inc(timeTaken);
                    }
                break;
                case FileServerActiveContainerReportProc:
                metrics.numActiveContainerReports.inc();
                metrics.acrProcessTime.inc(timeTaken);
                break;
                case FileServerReadwriteCidMapsProc:
                case FileServerVolumeListProc:
                case FileServerSnapshotCidMapsProc:
                case FileServerSnapshotListProc:
                metrics.fcrReceived.inc();
                metrics.fcrProcessTime.inc(timeTaken);
                break;
                case ClusterInfoProc:
                case ContainerLookupProc:
                case ContainerRootLookupProc:
                metrics.nrClRpc.inc();
                metrics.clRpcProcessTime.inc(timeTaken);
                break;
                case ContainerAssignProc:
                metrics.containerAssignProcessTime.inc(timeTaken);
                break;
                case ContainerAssignForTabletProc:
                metrics.tabletContainerAssignProcessTime.inc(timeTaken);
                break;
                case FileServerHeartbeatProc:
                case FileServerPriorityHBProc:
                    // The timeout multiple is in seconds. For example, a multiple of 10 flags any
                    // heartbeat whose processing takes more than 10000 ms.
                    if (timeTaken > conf.getHbTimeoutMultiple() * 1000) {
                        metrics.mfsHbDelayedProcessing.inc();
                    }

                    // Unlike timeTaken, this total includes the time spent in the queue.
                    long hbTimeTaken = curTime - c.arrTime;
                    if (hbTimeTaken > 7000 && LOG.isInfoEnabled()) {
                        IPAddress requestFrom = thrLocalCaller.get();
                        long hbQueuingDelay = dispatchTime - c.arrTime;
                        LOG.info("Heartbeat from {} took {} ms to process. This request spent {} ms in the queue", 
                                Util.printIPAddress(requestFrom), hbTimeTaken, hbQueuingDelay);
                    }

                    break;
                default:
                    // Whole seconds by integer division. For example, 30999 ms becomes 30 and is
                    // not logged, while 31000 ms becomes 31 and is.
                    long queueTimeTaken = (dispatchTime - c.arrTime)/1000;
                    if (queueTimeTaken > 30) {
                        IPAddress requestFrom = thrLocalCaller.get();
                        LOG.info("RPC took too long in queue - PROGRAMID: {} PROCEDUREID: {} from {} took {} seconds to complete", 
                                c.programId, c.procedureId, Util.printIPAddress(requestFrom), queueTimeTaken);
                    }
                    break;
            }

        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the RPC thread survives a failing call.
            LOG.error("Exception in processing rpc request", e);
        } finally {
            thrLocalCaller.remove();
            thrLocalMode.remove();
        }
    }

    private void logProcessingTime(int procedureId, long seqNum, long queuedTime) {
        // In master read-write mode the timing is logged at info only when tracing is enabled. In
        // every other mode it is always logged at debug.
        if (conf.getMode() == CLDBMode.MASTER_READ_WRITE) {
            if (conf.traceRpcProcessingTime()) {
                LOG.info("[started in jvm theadpool] procId: {} seqNo: {} queued_time: {} msec", 
                    procedureId, seqNum, queuedTime);
            }
        } else {
            LOG.debug("[started in jvm theadpool] procId: {} seqNo: {} queued_time: {} msec", 
                procedureId, seqNum, queuedTime);
        }
    }

    private void logRejectedRpcInfo(int procedureId, long seqNum, SocketAddr sockAddr) {
        if (conf.getMode() == CLDBMode.MASTER_READ_WRITE) {
            if (conf.traceRpcProcessingTime()) {
                LOG.info("[rejecting rpc...insufficients threads in thread pool] procId: {} seqNo: {} caller: {}", 
                    procedureId, seqNum, sockAddr.toString());
            }
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("[rejecting rpc...insufficients threads in thread pool] procId: {} seqNo: {} caller: {}", 
                procedureId, seqNum, sockAddr.toString());
        }
    }

    private void printProcessingTimes(int procedureId, long seqNo, long timeTaken, long curTime) {
        if (conf.getMode() == CLDBMode.MASTER_READ_WRITE) {
            if (conf.traceRpcProcessingTime()) {
                LOG.info("procId: {} seqNo: {} processing_time: {} msec", procedureId, seqNo, timeTaken);
            }
        } else {
            LOG.debug("procId: {} seqNo: {} processing_time: {} msec", procedureId, seqNo, timeTaken);
        }

        // The delay alarm is logged whatever the mode or trace setting.
        if (timeTaken > conf.getRpcDelayAlarmThreshold()) {
            LOG.info("[rpc delay alarm] procId: {} seqNo: {} processing_time: {} msec caller: {}", 
                procedureId, seqNo, timeTaken, Util.printIPAddress(thrLocalCaller.get()));
        }

        if (procedureId == conf.getRpcIdToTrace()) {
            synchronized(rpcTraceLock) {
                // accumulate every traced rpc, report once per trace duration
                numRpcProcessed++;
                rpcProcessingTime += timeTaken;
                // lastRecordedTime starts at 0, so the first traced call reports at once. Later
                // reports come once the trace duration has passed.
                if (curTime > lastRecordedTime + conf.getRpcTraceDuration()) {
                    LOG.info("[rpc trace info] traced_rpc: " + CLDBProg.valueOf(procedureId) + 
                        " trace_duration: " + conf.getRpcTraceDuration() + " num_processed: " + numRpcProcessed +
                        " avg_time: " + rpcProcessingTime/numRpcProcessed + " msec");
                    numRpcProcessed = 0;
                    rpcProcessingTime = 0;
                    // A fresh clock reading starts the next window, not the curTime passed in.
                    lastRecordedTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * A null reply means the handler could not answer, so the call is rejected instead.
     */
    private void sendReplyOrReject(RpcCallContext c, MessageLite reply) throws Exception {
        if (reply != null) {
            Rpc.sendReplyAsync(c, reply, true);
        } else {
            Rpc.rejectCall(c);
        }
    }

    public void updateAcrThreadpoolStats(GrowingThreadPool gtp) {
       metrics.acrActiveThreads.set(gtp.getActiveCount());
       metrics.acrBacklogLength.set(gtp.getQueue().size());
    }

    @Override
    public void healthCheck() {
        long current = System.currentTimeMillis();
        // The first run only records the time, because with no earlier run there is no delay to
        // measure.
        if (lastCheckedTime > 0) {
            long delay = (current - lastCheckedTime);
            // A gap larger than the acceptable delay means this periodic check was not run on
            // time.
            if (delay > conf.cldbJvmMonitorAcceptableDelayMillis()) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("JVM Monitor thread not scheduled for " + delay + 
                         " milliseconds. This could be due to one of the following: GC pause, all CPUs being busy, " +
                         "or a JVM freeze.");
                }
            }
        }
        this.lastCheckedTime = current;

        // Thread-pool stats for ACR are refreshed in every mode, before the master-only work
        // below.
        updateAcrThreadpoolStats((GrowingThreadPool) cldbThreadPools.getAcrThreadPool());
        // from here onwards only do things when master read-write
        if (!conf.isMasterReadWrite()) {
            return;
        }

        FileServer kvStore = topology.getFileServerFromId(conf.getServerId());
        // The heartbeat age is in seconds. If the local kvstore FileServer has not heartbeated
        // within the mark-inactive limit, this CLDB shuts itself down.
        if (kvStore.lastHeartBeatSinceCLDBFailover() > conf.cldbFSMarkInactiveSec()) {
            String msg = "healthCheck: Local kvstore's last heartbeat was " + 
                kvStore.lastHeartBeatSinceCLDBFailover() + " seconds ago. Shutting down CLDB";
            if (LOG.isFatalEnabled()) {
                LOG.fatal(msg);
            }
            getCLDB().shutdown(msg, null);
            return;
        }
        if (conf.v2FeaturesEnabled()) {
            cldbThreadPools.modifyRpcHandlersThreadPoolGrowthRate();
        }
    }

    /**
     * Produces "RPC <programId>.<procedureId> from <addr>, sequence_num: <n>, rpcServerIdx: <i>".
     */
    public static String displayRPCInfo(RpcCallContext c) {
        SocketAddr sockAddr = new SocketAddr(c.peerIp, c.peerPort);
        StringBuilder sb = new StringBuilder("RPC ");

        sb.append(c.programId + "." + c.procedureId);
        sb.append(" from ");
        sb.append(sockAddr.toString());
        sb.append(", sequence_num: ");
        sb.append(c.seqNum);
        sb.append(", rpcServerIdx: ");
        sb.append(c.serverIdx);

        return sb.toString();
    }

    private String getRejectRPCMsg(RpcCallContext c,
            int err, String msg) {

        StringBuilder sb = new StringBuilder("Rejecting ");
        sb.append(displayRPCInfo(c));
        sb.append(" with status ");
        sb.append(err);
        // msg follows the status with no separator, so callers must begin it with a space or
        // punctuation.
        sb.append(msg);

        return sb.toString();
    }
}

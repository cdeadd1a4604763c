package com.galvitor.fs.cldb;

import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * Every RPC passes through checkCLDBMode before it is processed. The mode is read from a
 * thread-local, so each handling thread sees the mode stored for it.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

    private static final ThreadLocal<CLDBConfiguration.CLDBMode> thrLocalMode;

    ZooKeeperClient zkClient;
    CLDBConfiguration conf;
    CLDBMetrics metrics;

    long lastDisconnectLogMsg = 0;
    long lastInitializedLogMsg = 0;
    long  lastNoMasterLogMsg= 0;
    long lastMoreCopiesLogMsg = 0;
    private static final Logger LOG;

    private boolean kvstoreHasMaster;

    /**
     * Returns true only when the RPC may be processed. On every false path that has a reply, the
     * reply is sent here, so the caller must not answer the call again. A mode with no case
     * returns false without sending any reply.
     */
    private boolean checkCLDBMode(RpcCallContext context) {
        CLDBRpcCommonUtils.SocketAddr sockAddr =
                new CLDBRpcCommonUtils.SocketAddr(context.peerIp, context.peerPort);

        CLDBConfiguration.CLDBMode mode = thrLocalMode.get();
        // For a procedure id with no enum value this is null. Each later check treats null as "not
        // in any allowed list".
        CLDBProto.CLDBProg prog = CLDBProto.CLDBProg.valueOf(context.procedureId);
        MessageLite reply = null;

        try {
            // A call running on a RejectCallThread is always refused, whatever the mode or
            // shutdown state. It is the only path that also counts the call in rpcRejected.
            if (Thread.currentThread() instanceof RejectCallThread) {
                int rejErr = 3;
                // The master modes answer with 3, the same code they use for their other refusals.
                // Every other mode answers with 30.
                if ((mode != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) &&
                        (mode != CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY)) {

                    rejErr = 30;
                }

                reply = generateReply(context, rejErr);
                sendReplyOrReject(context, reply);
                logRejectedRpcInfo(context.procedureId, context.seqNum, sockAddr);
                metrics.rpcRejected.inc();
                return false;
            }

            // This is checked before the mode, so a CLDB that is shutting down refuses every call
            // with 30, even in master mode.
            if (shutdownInProg) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(getRejectRPCMsg(context,
                            30," as this CLDB is shutting down."));
                }

                reply = generateReply(context, 30);
                sendReplyOrReject(context, reply);
                return false;
            }
            switch (mode) {
                case MASTER_READ_WRITE:
                    // With no ZooKeeper client the connection check is skipped, and the mode alone
                    // decides.
                    if (zkClient != null) {
                        if (!conf.zkConnected) {
                            if (LOG.isInfoEnabled()) {
                                // elapsedTimeGreaterThan returns 0 until a minute has passed since
                                // the last stamp. lastDisconnectLogMsg is shared by all three
                                // modes, so together they log at most one disconnect message a
                                // minute.
                                long tmp = Util.elapsedTimeGreaterThan(lastDisconnectLogMsg, Util.MIN);
                                if (tmp != 0) {  //Log message once a minute
                                    lastDisconnectLogMsg = tmp;
                                    LOG.info(getRejectRPCMsg(context,
                                            3,
                                            " because this CLDB is not currently connected to the ZooKeeper ensemble."));
                                }
                            }
                            reply = generateReply(context, 3);
                            sendReplyOrReject(context, reply);
                            return false;
                        }
                    }
                    return true;
                case SLAVE_READ_ONLY:
                    if (zkClient != null) {
                        if (!conf.zkConnected) {
                            if (LOG.isInfoEnabled()) {
                                long tmp = Util.elapsedTimeGreaterThan(lastDisconnectLogMsg, Util.MIN);
                                if (tmp != 0) {  //Log message once a minute
                                    lastDisconnectLogMsg = tmp;
                                    LOG.info(getRejectRPCMsg(
                                            context,
                                            30,
                                            " because this CLDB is not currently connected to the ZooKeeper ensemble."));
                                }
                            }
                            reply = generateReply(context, 30);
                            sendReplyOrReject(context, reply);
                            return false;
                        }
                    }
                    if (rpcReadOnly(context)) {
                        return true;
                    }

                    // FileServerRegisterProc is refused like any other non-read-only call, but
                    // without the debug line.
                    if ((prog == null) || (prog != CLDBProto.CLDBProg.FileServerRegisterProc)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(
                                    getRejectRPCMsg(context,
                                            30,
                                            " as CLDB is a slave, and the request needs to be processed by master."));
                        }
                    }

                    reply = generateReply(context, 30);
                    sendReplyOrReject(context, reply);
                    return false;
                case INITIALIZE:
                case BECOMING_SLAVE:
                    // Every call is refused in these modes. Only the log line is skipped for
                    // FileServerRegisterProc.
                    if ((prog == null) || (prog != CLDBProto.CLDBProg.FileServerRegisterProc)) {

                        if (LOG.isInfoEnabled()) {
                            long tmp = Util.elapsedTimeGreaterThan(lastInitializedLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInitializedLogMsg = tmp;
                                LOG.info(getRejectRPCMsg(context,
                                        30," as CLDB is not yet initialized, current mode " + mode));
                            }
                        }
                    }

                    reply = generateReply(context, 30);
                    sendReplyOrReject(context, reply);
                    return false;
                case MASTER_REGISTER_READY:
                    if (zkClient != null) {
                        if (!conf.zkConnected) {
                            if (LOG.isInfoEnabled()) {
                                long tmp = Util.elapsedTimeGreaterThan(lastDisconnectLogMsg, Util.MIN);
                                if (tmp != 0) {  //Log message once a minute
                                    lastDisconnectLogMsg = tmp;
                                    LOG.info(getRejectRPCMsg(context,
                                            3,
                                            " because this CLDB is not currently connected to the ZooKeeper ensemble."));
                                }
                            }
                            reply = generateReply(context, 3);
                            sendReplyOrReject(context, reply);
                            return false;
                        }
                    }

                    // RPCs a master may serve while it is still waiting to become fully ready
                    if (prog != null) {
                        // Any procedure not listed here, including an unknown id, is refused with
                        // 3 below.
                        switch (prog) {
                            case FileServerRegisterProc:
                            case FileServerActiveContainerReportProc:
                            case FileServerReadwriteCidMapsProc:
                            case FileServerVolumeListProc:
                            case FileServerSnapshotCidMapsProc:
                            case FileServerHeartbeatProc:
                            case FileServerPriorityHBProc:
                            case FileServerUpdateEpochProc:
                            case FileServerContainerOnFileServerFailProc:
                            case ContainerChooseCopyProc:
                            case VolumeLookupProc:
                            case VolumeUpdateProc:
                            case GetSPDareKeyProc:
                            case GetDataSizeToMirrorProc:
                                return true;
                        }
                    }

                    if (LOG.isInfoEnabled()) {
                        // The reason logged depends on kvstoreHasMaster. Each reason has its own
                        // timestamp, so each is rate-limited on its own.
                        if (!kvstoreHasMaster) {
                            long tmp = Util.elapsedTimeGreaterThan(lastNoMasterLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastNoMasterLogMsg = tmp;
                                LOG.info(getRejectRPCMsg(context,
                                        3, " as CLDB is waiting for local kvstore to become master."));
                            }
                        } else {
                            long tmp = Util.elapsedTimeGreaterThan(lastMoreCopiesLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastMoreCopiesLogMsg = tmp;
                                LOG.info(getRejectRPCMsg(context,
                                        3,
                                        " as the minimum replication count of CLDB volume is not met. Waiting for additional nodes to come online"));
                            }
                        }
                    }

                    reply = generateReply(context, 3);
                    sendReplyOrReject(context, reply);
                    return false;
                default:
                    break;
            }
        } catch (Throwable e) {
            String msg = "Exception hit while checking CLDB mode " + e;
            getCLDB().shutdown(msg, null);
        }
        return false;
    }

    /**
     * Lists the procedures a slave may serve itself. An unknown procedure id yields false.
     */
    private boolean rpcReadOnly(RpcCallContext context) {
        CLDBProto.CLDBProg prog = CLDBProto.CLDBProg.valueOf(context.procedureId);
        if (prog == null) {
            return false;
        }
        switch (prog) {
            case ContainerLookupProc:
            case ContainerRootLookupProc:
            case GetSPDareKeyProc:
            case VolumePropertiesLookupProc:
            case SnapshotLookupProc:
            case ChangeLogLevelProc:
            case SecurityGetAclProc:
            case IsCLDBMasterProc:
            case GetClusterAcesProc:
            case GetZkConnectStringProc:
            case ResolveUserProc:
            case ResolveCredsProc:
            case QueryCldbStateProc:
                return true;
            default:
                break;
        }
        return false;
    }
    boolean shutdownInProg;
    /**
     * Threads of this type exist only so that checkCLDBMode can recognise them and refuse every
     * call they run.
     */
    static class RejectCallThread extends Thread {
        RejectCallThread(Runnable r) {
            super(r);
        }
    }

}

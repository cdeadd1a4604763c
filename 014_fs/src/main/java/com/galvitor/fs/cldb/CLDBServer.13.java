package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.dialhome.metrics.MetricsManager;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.UnixUserGroupHelper;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * The RPC program for the CLDB. processRpc decodes each incoming call's procedure id and routes it
 * to a handler. The class also acts as a ZooKeeper Watcher, a HealthCheck and a ThreadPoolFinder.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder 
{
	MetricsManager metricsManager;
	ZooKeeperClient zkClient;
    CLDBConfiguration conf;
	
	/**
	 * This is returned to callers by the master-check procedure, whether this node is master or
	 * slave.
	 */
	private String zkConnectString;
    /**
     * These are the CLDB's own credentials. Many error replies attach them so the caller receives
     * them even when the call fails.
     */
    Security.CredentialsMsg cldbCreds;
    private UnixUserGroupHelper userInfo;
    /**
     * This stays null unless it is assigned later. Every use below checks for null before asking
     * it for event overrides.
     */
    private TedServer tedServer = null;
    private static final Logger LOG;
    /**
     * Holds the caller address for the current thread. Each RPC reads it once at the start of
     * dispatch.
     */
    private static final ThreadLocal<Common.IPAddress> thrLocalCaller;
    
    private SecurityManager securityManager;
    private TierGatewayHandler tierGatewayHandler;
    private ContainerGroupManager   cgManager;
	
    // RPC dispatcher
	public void processRpc(RpcCallContext call, byte[] request) 
    {
        try 
        {
            // requestFrom is the caller address stored for the current thread. It is read once and
            // passed unchanged to the handlers that take it. It is kept separate from the socket
            // peer address used for auditing.
            Common.IPAddress requestFrom = thrLocalCaller.get();
            // The peer IP and port from the call context are combined and converted to an address
            // for the audit record.
            CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr(call.peerIp, call.peerPort);
            // The audit record is initialised with the peer's address before any dispatch. This
            // way every later auditOperation call, and every handler that fills the record
            // directly, reports the actual socket peer.
            getAuditRecord().init(sockAddr.toIPAddress());

            // This maps the numeric procedure id from the call onto the CLDBProg enum. Both
            // switches below work on the enum value.
            CLDBProto.CLDBProg prog = CLDBProto.CLDBProg.valueOf(call.procedureId);
            // Calls from another cluster may reach only the procedures listed here. Any other
            // procedure is logged and rejected before the main switch runs. A new procedure that
            // must be callable across clusters has to be added to this list as well as to the
            // dispatch switch below.
            if (call.isCrossClusterCall) {
                switch (prog) {
                case ContainerLookupProc:
                case ContainerRootLookupProc:
                case VolumeLookupProc:
				case GetDataSizeToMirrorProc:
                case VolumePropertiesLookupProc:
                case ContainerOnFileServerFailProc:
                case SnapshotRemoveProc:
                case SnapshotContainersMapProc:
			    case MirrorDumpPermCheckProc:
				case GetApiServerInfoProc:
                case ClusterGroupAddProc:
                case ClusterGroupListProc:
                case ClusterGroupSyncProc:
                case ClusterGroupCommandProc:
                case ClusterGroupResetTableProc:
                case GetNfsExportsProc:
    			case SsoGetConfigProc:
                case InstallerStateAddProc:
                case InstallerStateUpdateProc:
                case InstallerStateRemoveProc:
                case InstallerStateGetProc:
                case InfraStateAddProc:
                case InfraStateUpdateProc:
                case InfraStateRemoveProc:
                case InfraStateGetProc:
                case InstallerTableUpdateProc:
                case InstallerTableGetProc:
                case InstallerTableRemoveProc:
                    // An allowed cross-cluster procedure drops through to the same dispatch as a
                    // local call, with no extra checks here.
                    break;
                default:
					if (LOG.isWarnEnabled()){
						LOG.warn(displayRPCInfo(call) + " not allowed on cross cluster call.");
					}
                    Rpc.rejectCall(call);
                    return;
                }
            }

            // Nothing follows this switch inside the try. So "return" after a nonzero handler
            // result and "break" have the same effect today. The difference only matters if code
            // is added after the switch.
            switch (prog) 
            {

            // File server related procs
            case FileServerRegisterProc:
            case FileServerHeartbeatProc:
            case FileServerPriorityHBProc:
			case FileServerUpdateEpochProc:
            case FileServerContainerOnFileServerFailProc:
            case FileServerUnRegisterProc:
            case FileServerRemoveProc:
            case FileServerListProc:
            case FileServerLookupProc:
            case FileServerMoveProc:
            case FileServerRefillProc:
            case FileServerModifyProc:
            case FileServerAllowIntoClusterProc:
            case FileServerMarkMaintenanceProc:
            case FileServerFailoverProc:
                // A nonzero result from processFileServerRequest ends the call at once. Any reply
                // for that call is the handler's job, not this method's.
                if(processFileServerRequest(prog, call, request) != 0)
                    return;
                break;

            // container(volume + snapshot) related procs
            case FileServerActiveContainerReportProc:
            case FileServerReadwriteCidMapsProc:
            case FileServerVolumeListProc:
            case FileServerSnapshotCidMapsProc:
                // A nonzero result from the container-report handler ends the call here.
                if(processContainerReportRpc(prog, call, request) != 0)
                    return;
                break;
                
            // Generic procs
            
			case ClusterInfoProc:
			    // This check runs only when tedServer is set and event 1403 is enabled. A
			    // configured return value for this procedure is then sent back as a bare status,
			    // and the real handler is skipped.
			    if (tedServer != null && tedServer.eventEnabled(1403)) {
			        // The override is looked up by this procedure's enum number. A null result
			        // means no override is configured, so normal processing continues in the block
			        // below.
			        Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.ClusterInfoProc.getNumber());
			        if (ret != null) {
			            CLDBProto.ClusterInfoResponse reply = CLDBProto.ClusterInfoResponse.newBuilder().setStatus(ret).build();
			            Rpc.sendReply(call, reply);
			            return;
			        }
			    }
                {
                    try {
                        CLDBProto.ClusterInfoRequest cireq = CLDBProto.ClusterInfoRequest.parseFrom(request);
                        CLDBProto.ClusterInfoResponse ciresp = clusterInfo(call, cireq, requestFrom);
                        Rpc.sendReply(call, ciresp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        // The error reply carries the CLDB's own credentials together with the
                        // failure status.
                        CLDBProto.ClusterInfoResponse resp = CLDBProto.ClusterInfoResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
				break;
                
			// Volume and Container related procs
            case ContainerLookupProc:
            case ContainerRootLookupProc:
            case ContainerAssignProc:
			case ContainerAssignForTabletProc:
            case ContainerChooseCopyProc:
            case ContainerCreateProc:
            case ContainerRemoveProc:
            case ContainerLookupForVerificationProc:
            case ContainerCorruptProc:
            case ContainerOnFileServerFailProc:
            case ContainerRemoveInvalidReplicaProc:
            case ContainerForceMasterProc:
            case ContainerSwitchMasterProc:
            case ContainerMoveReplicaProc:
            case ContainerMirrorUpdateProc:
            case ContainerSwitchTailWithUpstream:
                // As with the other delegated groups, a nonzero result means the handler has
                // finished with the call.
                if (processContainerOpRpc(prog, call, request) != 0)
                    return;
                break;
                
            case VolumeLookupProc:
            case VolumeUpdateProc:
            case GetDataSizeToMirrorProc:
            case VolumePropertiesLookupProc:
            case VolumeCreateProc:
            case VolumeRemoveProc:
            case VolumeRenameProc:
            case VolumePromoteProc:
            case VolumeMountProc:
			case VolumeChangeMirrorModeProc:
			case VolumeUnMountProc:
			case VolumeShowMountsProc:
			case VolumeListProc:
            case VolumePutInGfsckProc:
            case VolumeRemoveFromGfsckProc:
            case VolumeContainersMapProc:
            case VolumeMoveProc:
            case VolumeBalanceProc:
            case VolumeDareClearProc:
            case VolumeFixPromotedProc:
            case StartVolumeTierOpProc:
            case UpdateTaskStatusProc:
            case GetTierVolumePropertiesProc:
            case VolumeTierGatewayProc:
            case GetTierEncryptionKeyProc:
            case GetTierJobStatusProc:
            case GetVolumeTierStatsProc:
            case TierVolumeGatewayLookupProc:
            case TierGatewayLookupProc:
            case SlaveGatewayStatusProc:
            case MastGwFcrProc:
            case CGReportProc:
            case SecurityPolicyBulkAttachProc:
                // Helpers called without a local try, like this one, must send their own replies
                // and catch their own errors. Anything they throw reaches the outer catch and
                // shuts down the CLDB.
                processVolumeOpRpc(prog, call, request);
                break;

            case ChangeLogLevelProc:
                {
                    try 
                    {
                        CLDBProto.ChangeLogLevelRequest changeLogReq = CLDBProto.ChangeLogLevelRequest.parseFrom(request);
                        CLDBProto.ChangeLogLevelResponse changeLogResp = changeLogLevel(call, changeLogReq, requestFrom);
						// The audit entry is written from the handler's response status before the
						// reply is sent. If the handler throws, the catch path sends an error
						// reply without calling auditOperation.
						auditOperation(call, changeLogResp.getStatus());
                        Rpc.sendReply(call, changeLogResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.ChangeLogLevelResponse resp = CLDBProto.ChangeLogLevelResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;

            case IsCLDBMasterProc:
                {
                    try{			
						// The CLDB mode decides isMaster. MASTER_READ_WRITE reports true and
						// SLAVE_READ_ONLY reports false, and both replies include zkConnectString.
						CLDBConfiguration.CLDBMode mode = conf.getMode();

						CLDBProto.isCLDBMasterResponse.Builder reply = null;
						if(mode == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE){
							reply = CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(0).setIsMaster(true).setZkconnect(zkConnectString);
						}else if (mode == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY){
							reply = CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(0).setIsMaster(false).setZkconnect(zkConnectString);
						}
						// Without a ZooKeeper client, this CLDB reports its own identifier as the
						// current master. Otherwise the current master is fetched from ZooKeeper.
						if(zkClient == null){
							reply.setCurrentMaster(conf.getCLDBIdentifierString());
						}else{
							reply.setCurrentMaster(zkClient.fetchCurrentMaster());
						}
                        Rpc.sendReply(call, reply.build());
                    } 
					catch (Throwable t) 
                    {
                        int err = dumpException(call, t);
                        // On failure the reply says this node is not master. It carries the error
                        // status but no ZooKeeper connect string.
                        CLDBProto.isCLDBMasterResponse resp = CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(err).setIsMaster(false).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case GetZkConnectStringProc:
			    // This is the same event-1403 override as for ClusterInfoProc, keyed by
			    // GetZkConnectStringProc's number. A null value falls through to the normal
			    // handler.
			    if (tedServer != null && tedServer.eventEnabled(1403)) {
			        Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.GetZkConnectStringProc.getNumber());
			        if (ret != null) {
			            CLDBProto.GetZkConnectStringResponse reply = CLDBProto.GetZkConnectStringResponse.newBuilder().setStatus(ret).build();
			            Rpc.sendReply(call, reply);
			            return;
			        }
			    }
                {
                    try {
                        CLDBProto.GetZkConnectStringRequest zkreq = CLDBProto.GetZkConnectStringRequest.parseFrom(request);
                        CLDBProto.GetZkConnectStringResponse zkresp = getZkConnectString(call, zkreq, requestFrom);
                        Rpc.sendReply(call, zkresp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.GetZkConnectStringResponse resp = CLDBProto.GetZkConnectStringResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
				break;
                
            case QueryCldbStateProc:
                // This case has no local catch. An exception from building or sending the state
                // response goes to the outer handler.
                Rpc.sendReply(call, getQueryCldbStateResponse());
                break;

            case ClusterTopologyProc:
                try 
                {
                    CLDBProto.ClusterTopologyRequest clusterTopoReq = CLDBProto.ClusterTopologyRequest.parseFrom(request);
                    CLDBProto.ClusterTopologyResponse clusterTopoResp = getClusterTopology(call, clusterTopoReq, requestFrom);
                    auditOperation(call, clusterTopoResp.getStatus());
                    Rpc.sendReply(call, clusterTopoResp);
                } 
                catch (Throwable t) 
                {
                    int err = dumpException(call, t);
                    CLDBProto.ClusterTopologyResponse resp = CLDBProto.ClusterTopologyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
                    
            case DumpInfoProc:
                {
                    try 
                    {
                        CLDBProto.DumpInfoRequest dumpReq = CLDBProto.DumpInfoRequest.parseFrom(request);
                        CLDBProto.DumpInfoResponse dumpResp = dumpInfo(dumpReq);
                        auditOperation(call, dumpResp.getStatus());
                        Rpc.sendReply(call, dumpResp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.DumpInfoResponse resp = CLDBProto.DumpInfoResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
                    
            case CLDBConfigProc:
                {
                    try {
                        CLDBProto.CLDBConfigRequest configReq = CLDBProto.CLDBConfigRequest.parseFrom(request);
                        CLDBProto.CLDBConfigResponse configResp = updateConfiguration(call, configReq, requestFrom);
                        auditOperation(call, configResp.getStatus());
                        Rpc.sendReply(call, configResp);
                    } catch (Throwable t) 
                    {
                        int err = dumpException(call, t);
                        CLDBProto.CLDBConfigResponse resp = CLDBProto.CLDBConfigResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case SchedulePolicyProc:
                {
                    try 
                    {
                        CLDBProto.SchedulePolicyProcRequest policyReq = CLDBProto.SchedulePolicyProcRequest.parseFrom(request);
                        CLDBProto.SchedulePolicyProcResponse policyResp = processSchedulePolicyrequest(call, policyReq, requestFrom);
                        auditOperation(call, policyResp.getStatus());
                        Rpc.sendReply(call, policyResp);
                    } catch (Throwable t) 
                    {
                        int err = dumpException(call, t);
                        CLDBProto.SchedulePolicyProcResponse resp = CLDBProto.SchedulePolicyProcResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
                
            // Alarm RPCs
            case AlarmUpdateProc:
            case AlarmLookupProc:
            case AlarmAddProc:
            case AlarmRemoveProc:
            case AlarmEditProc:
            case AlarmViewProc:
            case AlarmGroupListProc:
            case AlarmGroupUpdateProc:
                processAlarmOpRpc(prog, call, request);
                break;
                
            case AeLookupProc:
                {
                    try 
                    {
                        CLDBProto.AeLookupRequest lReq = CLDBProto.AeLookupRequest.parseFrom(request);
                        CLDBProto.AeLookupResponse lResp = aeLookup(call, lReq, requestFrom);
						auditOperation(call, lResp.getStatus());
                        Rpc.sendReply(call, lResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.AeLookupResponse resp = CLDBProto.AeLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case AeModifyProc:
                {
                    try
                    {
                        CLDBProto.AeModifyRequest mReq = CLDBProto.AeModifyRequest.parseFrom(request);
                        CLDBProto.AeModifyResponse mResp = aeModify(call, mReq, requestFrom);
						auditOperation(call, mResp.getStatus());
                        Rpc.sendReply(call, mResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.AeModifyResponse resp = CLDBProto.AeModifyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case AeCreateProc:
                {
                    try
                    {
                        CLDBProto.AeCreateRequest mReq = CLDBProto.AeCreateRequest.parseFrom(request);
                        CLDBProto.AeCreateResponse mResp = aeCreate(call, mReq);
						auditOperation(call, mResp.getStatus());
                        Rpc.sendReply(call, mResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        // Unlike most error replies in this method, this one carries only the
                        // status, without cldbCreds.
                        CLDBProto.AeCreateResponse resp = CLDBProto.AeCreateResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case AeRemoveProc:
                {
                    try
                    {
                        CLDBProto.AeRemoveRequest mReq = CLDBProto.AeRemoveRequest.parseFrom(request);
                        CLDBProto.AeRemoveResponse mResp = aeRemove(call, mReq);
						auditOperation(call, mResp.getStatus());
                        Rpc.sendReply(call, mResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.AeRemoveResponse resp = CLDBProto.AeRemoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case AeLookupVolumeListProc:
                {
                    try
                    {
                        CLDBProto.AeLookupVolumeListRequest mReq = CLDBProto.AeLookupVolumeListRequest.parseFrom(request);
                        CLDBProto.AeLookupVolumeListResponse mResp = aeVolList(call, mReq);
                        auditOperation(call, mResp.getStatus());
                        Rpc.sendReply(call, mResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.AeLookupVolumeListResponse resp = CLDBProto.AeLookupVolumeListResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
			case MirrorStartProc:
			case MirrorValidateStartProc:
			case MirrorStopProc:
            case MirrorDumpInitResyncProc:
            case MirrorDumpGetMirrorId:
            case MirrorDumpRestoreUpdateProc:
			case MirrorDumpPermCheckProc:
            case MirrorAddNewContainerList:
			case MirrorGetNewContainerList:
			case MirrorStatusProc:
                // A nonzero result from processMirrorOpRpc ends the call. Any reply for that call
                // is up to that handler.
                if(processMirrorOpRpc(prog, call, request) != 0)
                    return;
				break;
            case AddVirtualIpProc:
            case ListVirtualIpProc:
            case MoveVirtualIpProc:
            case RemoveVirtualIpProc:
            case ModifyVirtualIpProc:
                processNfsMgmtOp(prog, call, request);
				break;
            case ClusterUpgradeProc:
                {
                    try {
						CLDBProto.ClusterUpgradeRequest creq = CLDBProto.ClusterUpgradeRequest.parseFrom(request);
                        CLDBProto.ClusterUpgradeResponse cresp = clusterUpgrade(call, creq, requestFrom);
						auditOperation(call, cresp.getStatus());
                        Rpc.sendReply(call, cresp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.ClusterUpgradeResponse resp = CLDBProto.ClusterUpgradeResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
                
            case VerifyMaprUserUidProc:
                try {
                    CLDBProto.VerifyMaprUserUidRequest vreq = CLDBProto.VerifyMaprUserUidRequest.parseFrom(request);
                    CLDBProto.VerifyMaprUserUidResponse vresp = verifyMaprUserUid(vreq, requestFrom);
                    Rpc.sendReply(call,vresp);
                } catch (Throwable t){
                    int err = dumpException(call, t);
                    CLDBProto.VerifyMaprUserUidResponse resp = CLDBProto.VerifyMaprUserUidResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case GetSPDareKeyProc:
            case SecurityGetAclProc:
            case ResolveUserProc:
            case ResolveCredsProc:
            case GetMapRUserTicket:
            case SecurityModifyAclProc:
            case UserPermissionsQueryProc:
            case BlacklistAddProc:
            case GetServerKeyProc:
            case GetServerTicketProc:
            case GetClusterTicketProc:
            case ResolveKeyCloakUserProc:
            case ResolveGroupProc:
                processSecurityOpRpc(prog, call, request);
                break;

            case GetLicenseIdProc:
            case AddLicenseProc:
            case ShowLicenseProc:
            case RemoveLicenseProc:
            case AddCRLProc:
            case ShowCRLProc:
            case EulaAcceptProc:
            case EulaShowAcceptProc:
                processLicenseOpRpc(prog, call, request);
                break;

            // snapshot procs
            case SnapshotLookupProc:
            case SnapshotSizeUpdateProc:
			case SnapshotRemoveProc:
			case SnapshotRestoreProc:
			case SnapshotRestoreStatusProc:
			case SnapshotCreateInitProc:
			case SnapshotCreateAllocCidsProc:
			case SnapshotCreateDoneProc:
			case SnapshotListProc:
			case SnapshotContainersMapProc:
            case SnapshotUpdateProc:
            case SnapshotsPreserveProc:
                // A nonzero result from processSnapshotRpc ends the call here.
                if(processSnapshotRpc(prog, call, request) != 0)
                    return;
                break;
                
            case DialHomeEnableRequestProc:
                // The builder is created before the try, with the CLDB's credentials already set.
                // This lets the catch block reuse it and still return those credentials along with
                // the error status.
                CLDBProto.DialHomeEnableResponse.Builder responseBuilder = CLDBProto.DialHomeEnableResponse.newBuilder().setCreds(cldbCreds);
                try {
                    CLDBProto.DialHomeEnableRequest req = CLDBProto.DialHomeEnableRequest.parseFrom(request);
                    // The credentials come from the request when it carries them; otherwise null
                    // is passed. The result decides whether the request is refused below.
                    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
                    // The audit record's op, credentials and resource are filled in before the
                    // checks below. They are therefore set even when the request is refused.
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.dialhomeEnable);
                    auditRecord.setCreds(creds);
                    auditRecord.setResource("cluster");
                    // With no user credentials the request is refused with status 135 and a reason
                    // string. The dial-home state is left unchanged.
                    if (creds == null) {
                        String failureReason = "No user credentials supplied in the request.";
                        Rpc.sendReply(call, responseBuilder.setStatus(135).setFailureReason(failureReason).build());
                        return;
                    }
                    // Callers for whom isCallerFC is false are refused with status 1. The reply
                    // names the user so the failure reason is readable.
                    if (!isCallerFC(creds)) {
                        int uid = creds.getUid();
                        String uname = null;
                        // If the uid cannot be resolved to a name, a SecurityException falls back
                        // to a synthetic name. For example, uid 1001 becomes "uid_1001".
                        try {
                            uname = userInfo.getUsername(uid);
                        } catch (SecurityException se) {
                            uname = "uid_" + String.valueOf(uid);
                        }
                        String failureReason = "User: '" + uname + "' does not have privileges to enable/disable dialhome";
                        Rpc.sendReply(call, responseBuilder.setStatus(1).setFailureReason(failureReason).build());
                        return;
                    }
                    // A true "enable" flag maps to ENABLED and false to DISABLED. The int that
                    // setStatus returns is sent back unchanged as the reply status.
                    int result = metricsManager.setStatus((req.getEnable() ? CLDBProto.DialHomeStatus.ENABLED : CLDBProto.DialHomeStatus.DISABLED));
                    Rpc.sendReply(call, responseBuilder.setStatus(result).build());
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    Rpc.sendReply(call, responseBuilder.setStatus(err).build());
                }

                break;
            case DialHomeStatusRequestProc: {
                try {
                    CLDBProto.DialHomeStatusRequest req = CLDBProto.DialHomeStatusRequest.parseFrom(request);
                    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.dialhomeStatus);
                    auditRecord.setCreds(creds);
                    auditRecord.setResource("cluster");
                    // A status query always replies with status 0 plus the current dial-home
                    // state. It performs no privilege check, unlike the enable request.
                    Rpc.sendReply(
                            call,
                            CLDBProto.DialHomeStatusResponse.newBuilder()
                                    .setStatus(0)
                                    .setDialHomeStatus(metricsManager.getStatus())
                                    .build()
                    );
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    Rpc.sendReply(
                            call,
                            CLDBProto.DialHomeStatusResponse.newBuilder()
                                    .setStatus(err)
                                    .build()
                    );
                }
                break;
            }
            case DialHomeSuccessfulAckRequestProc: {
                try {
                    CLDBProto.DialHomeSuccessfulAckRequest req = CLDBProto.DialHomeSuccessfulAckRequest.parseFrom(request);
                    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.dialhomeSuccessfulAck);
                    auditRecord.setCreds(creds);
                    auditRecord.setResource("cluster");
                    CLDBProto.DialHomeSuccessfulAckResponse.Builder resp = CLDBProto.DialHomeSuccessfulAckResponse.newBuilder();
                    // Status 10013 is returned when dial-home is not ENABLED. In that case the
                    // acknowledged day is not recorded.
                    int status = 10013;
                    // The ack is stored only while dial-home is enabled. The status returned by
                    // setLastSuccesfulDialHome then replaces the default.
                    if (metricsManager.getStatus() == CLDBProto.DialHomeStatus.ENABLED) {
                        status = metricsManager.setLastSuccesfulDialHome(req.getForDay());
                    }
                    resp.setStatus(status);
                    Rpc.sendReply(call, resp.build());
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    Rpc.sendReply(call, CLDBProto.DialHomeSuccessfulAckResponse.newBuilder()
                            .setStatus(err).build());
                }
                break;
            }
            case DialHomeLastDialedRequestProc: {
                try {
                    CLDBProto.DialHomeLastDialedRequest req = CLDBProto.DialHomeLastDialedRequest.parseFrom(request);
                    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.dialhomeLastDialedResp);
                    auditRecord.setCreds(creds);
                    auditRecord.setResource("cluster");
                    CLDBProto.DialHomeLastDialedResponse.Builder resp = CLDBProto.DialHomeLastDialedResponse.newBuilder();
                    // Status 10013 is returned and no date is set unless dial-home is ENABLED.
                    // Only the enabled path returns 0 along with the last dialed date.
                    int status = 10013;
                    if (metricsManager.getStatus() == CLDBProto.DialHomeStatus.ENABLED) {
                        resp.setLastDialedDate(metricsManager.getLastSuccessfulDialHome());
                        status = 0;
                    }
                    resp.setStatus(status);
                    Rpc.sendReply(call, resp.build());
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    Rpc.sendReply(call, CLDBProto.DialHomeLastDialedResponse.newBuilder()
                            .setStatus(err)
                            .build());
                }
                break;
            }
            case RLimitGetRequestProc:
            case RLimitSetRequestProc: 
                {
                    try {
                        CLDBProto.RLimitRequest req = CLDBProto.RLimitRequest.parseFrom(request);
                        CLDBProto.RLimitResponse resp = processRlimit(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.RLimitResponse resp = CLDBProto.RLimitResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case TabletInfoProc: 
                {
                    try {
                        CLDBProto.TabletInfoRequest req = CLDBProto.TabletInfoRequest.parseFrom(request);
                        CLDBProto.TabletInfoResponse resp = processTabletInfoRequest(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.TabletInfoResponse resp = CLDBProto.TabletInfoResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case BlacklistListProc:
                try {
                    CLDBProto.BlacklistListRequest req = CLDBProto.BlacklistListRequest.parseFrom(request);
                    CLDBProto.BlacklistListResponse resp = processBlacklistListRequest(call, req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    // The status from dumpException is not used here. This reply always carries
                    // status 22 plus the exception message.
                    dumpException(call, t);
                    CLDBProto.BlacklistListResponse resp = CLDBProto.BlacklistListResponse.newBuilder().setStatus(22).setErrMsg(t.getMessage()).build();
                    Rpc.sendReply(call, resp);

                }
                break;
            case DBReplGatewayConfigSetProc:
                {
                    try {
                        CLDBProto.DBReplGatewayConfigSetRequest req = CLDBProto.DBReplGatewayConfigSetRequest.parseFrom(request);
                        CLDBProto.DBReplGatewayConfigSetResponse resp = processDBReplGatewayConfigSetRequest(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.DBReplGatewayConfigSetResponse resp = CLDBProto.DBReplGatewayConfigSetResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case DBReplGatewayConfigGetProc:
                {
                    try {
                        CLDBProto.DBReplGatewayConfigGetRequest req = CLDBProto.DBReplGatewayConfigGetRequest.parseFrom(request);
                        CLDBProto.DBReplGatewayConfigGetResponse resp = processDBReplGatewayConfigGetRequest(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.DBReplGatewayConfigGetResponse resp = CLDBProto.DBReplGatewayConfigGetResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case DBReplGatewayConfigListProc:
                {
                    try {
                        CLDBProto.DBReplGatewayConfigListRequest req = CLDBProto.DBReplGatewayConfigListRequest.parseFrom(request);
                        CLDBProto.DBReplGatewayConfigListResponse resp = processDBReplGatewayConfigListRequest(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.DBReplGatewayConfigListResponse resp = CLDBProto.DBReplGatewayConfigListResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case DBReplGatewayConfigDeleteProc:
                {
                    try {
                        CLDBProto.DBReplGatewayConfigDeleteRequest req = CLDBProto.DBReplGatewayConfigDeleteRequest.parseFrom(request);
                        CLDBProto.DBReplGatewayConfigDeleteResponse resp = processDBReplGatewayConfigDeleteRequest(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.DBReplGatewayConfigDeleteResponse resp = CLDBProto.DBReplGatewayConfigDeleteResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case AddRemoteSnapDeleteProc:
                try {
                    CLDBProto.AddRemoteSnapDeleteRequest req = CLDBProto.AddRemoteSnapDeleteRequest.parseFrom(request);
                    CLDBProto.AddRemoteSnapDeleteResponse resp = addRemoteSnapshotToDelete(call, req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    dumpException(call, t);
                    // This error path sends back the fixed status 22 and the exception message. It
                    // ignores the value from dumpException.
                    CLDBProto.AddRemoteSnapDeleteResponse resp = CLDBProto.AddRemoteSnapDeleteResponse.newBuilder().setStatus(22).setErrMsg(t.getMessage()).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case TedActionProc:
                {
                    try {
                        CLDBProto.TedActionRequest req = CLDBProto.TedActionRequest.parseFrom(request);
                        CLDBProto.TedActionResponse resp = processTedAction(req);
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        dumpException(call, t);
                        // TedActionProc failures likewise send back status 22 with the exception
                        // message. No audit entry is written on either path.
                        CLDBProto.TedActionResponse resp = CLDBProto.TedActionResponse.newBuilder().setStatus(22).setErrMsg(t.getMessage()).build();
                        Rpc.sendReply(call, resp);
                    }
                    
                }
                break;
            case PolicyFetchProc:
                try {
                    CLDBProto.PolicyFetchRequest req = CLDBProto.PolicyFetchRequest.parseFrom(request);
                    CLDBProto.PolicyFetchResponse resp = processPolicyFetch(call, req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.PolicyFetchResponse resp = CLDBProto.PolicyFetchResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case FeatureEnableProc:
                try {
                    CLDBProto.FeatureEnableRequest req = CLDBProto.FeatureEnableRequest.parseFrom(request);
                    CLDBProto.FeatureEnableResponse resp = processFeatureEnableRequest(call, req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.FeatureEnableResponse resp = CLDBProto.FeatureEnableResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case FeatureListProc:
                try {
                    CLDBProto.FeatureListRequest req = CLDBProto.FeatureListRequest.parseFrom(request);
                    CLDBProto.FeatureListResponse resp = processFeatureList(call, req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.FeatureListResponse resp = CLDBProto.FeatureListResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case CanRemoveSPProc:
                try {
                    CLDBProto.canRemoveSpRequest req = CLDBProto.canRemoveSpRequest.parseFrom(request);
                    CLDBProto.canRemoveSpResponse resp = processCanRemoveSp(call, req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.canRemoveSpResponse resp = CLDBProto.canRemoveSpResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case ClientAuthorizationProc:
                try {
                    Accesscontrol.ClientAuthorizationRequest req = Accesscontrol.ClientAuthorizationRequest.parseFrom(request);
                    // Only Exception is caught here, not Throwable. An Error thrown by
                    // canPerformActions or sendReply reaches the outer catch and shuts down the
                    // CLDB. The error reply carries the exception message along with the status.
                    Accesscontrol.ClientAuthorizationResponse resp = securityManager.canPerformActions(req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Exception e) {
                    int err = dumpException(call, e);
                    Accesscontrol.ClientAuthorizationResponse resp = Accesscontrol.ClientAuthorizationResponse.newBuilder()
                            .setStatus(err)
                            .setErrMsg(e.getMessage())
                            .build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case TierCreateProc:
            case TierModifyProc:
            case TierLookupProc:
            case TierListProc:
            case TierGatewayBalancerInfoProc:
            case TierRemoveProc:
                processTierOpRpc(prog, call, request);
                break;
            case OffloadRuleCreateProc:
            case OffloadRuleModifyProc:
            case OffloadRuleLookupProc:
            case OffloadRuleListProc:
            case OffloadRuleRemoveProc:
                processOffloadRuleOpRpc(prog, call, request);
                break;
            case ContainerGroupAssignProc:
            case ContainerGroupLookupProc:
            case ECTierGatewayReportProc:
            case EcClientReportProc:
            case VolumeCGListProc:
            case CGCreateProc:
            	// A nonzero result from processECTierOperation ends the call. Zero falls through
            	// to the break.
            	if (processECTierOperation(prog, call, request) != 0)
            		return;
            break;
            case StatusVolumeAssignmentToGatewayProc:
                try {
                    CLDBProto.StatusVolumeAssignmentToGatewayRequest req = CLDBProto.StatusVolumeAssignmentToGatewayRequest.parseFrom(request);
                    // This handler is called without a CallContext, so this case writes no audit
                    // entry. Errors are still answered with the dumpException status.
                    CLDBProto.StatusVolumeAssignmentToGatewayResponse resp = tierGatewayHandler.getVolumeAssignmentStatus(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.StatusVolumeAssignmentToGatewayResponse resp = CLDBProto.StatusVolumeAssignmentToGatewayResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case RevokeVolumeFromGatewayProc:
                try {
                    CLDBProto.RevokeVolumeFromGatewayRequest req = CLDBProto.RevokeVolumeFromGatewayRequest.parseFrom(request);
                    CLDBProto.RevokeVolumeFromGatewayResponse resp = tierGatewayHandler.revokeVolumeFromGateway(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.RevokeVolumeFromGatewayResponse resp = CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case ResumeVolumeAssignmentToGatewayProc:
                try {
                    CLDBProto.ResumeVolumeAssignmentToGatewayRequest req = CLDBProto.ResumeVolumeAssignmentToGatewayRequest.parseFrom(request);
                    CLDBProto.ResumeVolumeAssignmentToGatewayResponse resp = tierGatewayHandler.resumeVolumeAssignmentToGateway(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.ResumeVolumeAssignmentToGatewayResponse resp = CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case VolumeResetGatewayStateProc:
                try {
                    CLDBProto.VolumeResetGatewayStateReq req = CLDBProto.VolumeResetGatewayStateReq.parseFrom(request);
                    CLDBProto.VolumeResetGatewayStateResp resp = tierGatewayHandler.resetGatewayStateFromVolume(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.VolumeResetGatewayStateResp resp = CLDBProto.VolumeResetGatewayStateResp.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case SuspendVolTieringProc:
                try {
                    CLDBProto.SuspendVolTieringReq req = CLDBProto.SuspendVolTieringReq.parseFrom(request);
                    CLDBProto.SuspendVolTieringResp resp = tierGatewayHandler.suspendVolTiering(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.SuspendVolTieringResp resp = CLDBProto.SuspendVolTieringResp.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
                case RackInfoRequestProc:
                	try {
                		CLDBProto.CGRackRequest req = CLDBProto.CGRackRequest.parseFrom(request);
                		// Rack lookups go straight to the container-group manager. Failures come
                		// back in a CGRackResponse holding only the status.
                		CLDBProto.CGRackResponse resp = cgManager.getRackPerContainer(req);
                		Rpc.sendReply(call, resp);
                	} catch (Throwable t) {
                		int err = dumpException(call, t);
                		CLDBProto.CGRackResponse resp = CLDBProto.CGRackResponse.newBuilder().setStatus(err).build();
                		Rpc.sendReply(call, resp);
                	}
                	break;
            case ResumeVolTieringProc:
                try {
                    CLDBProto.ResumeVolTieringReq req = CLDBProto.ResumeVolTieringReq.parseFrom(request);
                    CLDBProto.ResumeVolTieringResp resp = tierGatewayHandler.ResumeVolTiering(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.ResumeVolTieringResp resp = CLDBProto.ResumeVolTieringResp.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case SuspendTieringStatusProc:
                try {
                    CLDBProto.SuspendTieringStatusReq req = CLDBProto.SuspendTieringStatusReq.parseFrom(request);
                    CLDBProto.SuspendTieringStatusResp resp = tierGatewayHandler.suspendTieringStatus(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.SuspendTieringStatusResp resp = CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
                
            case TierGatewayListProc:
                try {
                    CLDBProto.TierGatewayListRequest req = CLDBProto.TierGatewayListRequest.parseFrom(request);
                    // tierGatewayList works only on the parsed request. No audit entry is written
                    // for this procedure.
                    CLDBProto.TierGatewayListResponse resp = tierGatewayList(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.TierGatewayListResponse resp = CLDBProto.TierGatewayListResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case StorageLabelRegistrationProc:
            case StorageLabelAssignProc:
            case StorageLabelModifyProc:
                processStorageLabelMgmtRpc(prog, call, request);
                break;
            case FileFilterCreateProc:
            case FileFilterUpdateProc:
            case FileFilterListProc:
            case FileFilterLookupProc:
            case FileFilterRemoveProc:
                processFilterOpRpc(prog, call, request);
                break;
            case GetBucketCreateLocationProc:
				try {
					// This handler receives the raw request bytes and does its own parsing. A
					// malformed request therefore fails inside getBucketCreateLocation and is
					// answered by the catch below.
					CLDBProto.GetBucketCreateLocationResponse resp = getBucketCreateLocation(call, request);
					auditOperation(call, resp.getStatus());
					Rpc.sendReply(call, resp);
				} catch (Throwable t) {
					int err = dumpException(call, t);
					CLDBProto.GetBucketCreateLocationResponse resp =
							CLDBProto.GetBucketCreateLocationResponse.newBuilder().setStatus(err).build();
					Rpc.sendReply(call, resp);
				}
				break;
	        case S3ServerValidateStorageClassProc:
	        	// This helper gets the raw bytes and has no local try here. It must parse the
	        	// request, reply and handle its own failures.
	        	processS3ServerValidateStorageClassProc(call, request);
	        	break;
            case S3PrepareVolumeForDeleteProc:
                processS3PrepareVolumeForDeleteProc(call, request);
                break;
            case S3AuditAccountProc:
                 try {
                    CLDBProto.S3AuditAccountRequest aReq = CLDBProto.S3AuditAccountRequest.parseFrom(request);
                    CLDBProto.S3AuditAccountResponse aResp = auditPropsHeartBeat(call, aReq);
                    auditOperation(call, aResp.getStatus());
                    Rpc.sendReply(call, aResp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.S3AuditAccountResponse resp = CLDBProto.S3AuditAccountResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case GetApiServerInfoProc:
                processApiServerInfoProc(prog, call, request);
                break;
            case ClusterServicesProc:
                processClusterServicesProc(prog, call, request);
                break;
            case UsageEmailProc:
                processUsageEmailProc(prog, call, request);
                break;
            case BillingConfigProc:
                processBillingConfigProc(prog, call, request);
                break;
            case BillingServicesProc:
                processBillingServicesProc(prog, call, request);
                break;
            case BillingUploadStateProc:
                processBillingUploadStateProc(prog, call, request);
                break;
            case KeysConfigProc:
                break;
            case KeysConfigUpdateProc:
                processKeysConfigUpdateProc(prog, call, request);
                break;
            case KeysStatusProc:
                processKeysStatusProc(prog, call, request);
                break;
            case KeysCredsProc:
                processKeysCredsProc(prog, call, request);
                break;
            case KeysUrlModifyProc:
                updateKeysUrls(prog, call, request);
                break;
            case ClusterGroupAddProc:
            case ClusterGroupUpdateProc:
            case ClusterGroupRemoveProc:
            case S3GNSProc:
            case ClusterGroupListProc:
            case ClusterGroupSyncProc:
            case ClusterGroupCommandProc:
            case ClusterGroupRestoreTableProc:
            case ClusterGroupResetTableProc:
            case AddExternalServerProc:
            case GetNfsExportsProc:
                // This helper serves several procedures that are also on the cross-cluster allow
                // list, so it runs for both local and remote callers.
                processClusterGroupProc(prog, call, request);
                break;
            case SsoSetConfigProc:
            case SsoGetConfigProc:
            case SsoResetConfigProc:
                processSsoConf(prog, call, request);
                break;
            case InstallerStateAddProc:
            case InstallerStateUpdateProc:
            case InstallerStateRemoveProc:
            case InstallerStateGetProc:
            case InfraStateAddProc:
            case InfraStateUpdateProc:
            case InfraStateRemoveProc:
            case InfraStateGetProc:
            case InstallerTableUpdateProc:
            case InstallerTableGetProc:
            case InstallerTableRemoveProc:
                // All installer and infra state procedures go to one handler. Every one of them is
                // also allowed on cross-cluster calls.
                processInstallerCommands(prog, call, request);
                break;
            case UsageBillingProc:
            case UsageExportUrlModifyProc:
            case ClusterUsageExportModeProc:
            case RegisterKeyProc:
            case UsageStatusProc:
            case UsageConfigUpdateProc:
                handleBillingProcs(prog, call, request);
                break;
            case HbMossKeyStatusChangeProc:
                processS3KeyStateChange(prog, call, request);
                break;
            case OtelEndPointAddProc:
            case OtelEndPointUpdateProc:
            case OtelEndPointListProc:
            case OtelEndPointInfoProc:
            case OtelEndPointRemoveProc:
                handleOtelEndPointProcs(prog, call, request);
                break;
            case GetMinMaxProc:
                try {
                        CLDBProto.GetMinMaxRequest req = CLDBProto.GetMinMaxRequest.parseFrom(request);
                        // The shared MinMaxEvaluater instance is handed this call's audit record,
                        // so it can fill in audit details itself. The status is then audited here
                        // as well.
                        CLDBProto.GetMinMaxResponse resp = MinMaxEvaluater.getInstance().processGetMinMax(call, req, getAuditRecord());
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.GetMinMaxResponse resp = CLDBProto.GetMinMaxResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                }
                break;
            case S3ServerConfigSetProc:
            case S3ServerConfigAddProc:
            case S3ServerConfigRemoveProc:
            case S3ServerConfigShowProc:
                processS3ServerConfigOpProc(prog, call, request);
                break;
            case VolumeMetricsFetchProc:
                processVolumeMetricsFetchProc(prog, call, request);
                break;
            // Procedures that no case handles are logged as unsupported and rejected instead of
            // answered.
            default:
                if(LOG.isWarnEnabled()){
                        LOG.warn(displayRPCInfo(call) + " Procedure ID not supported");
                }
                Rpc.rejectCall(call);
            }
        } catch (Throwable ex) {
			String msg = "Exception hit while processing " + displayRPCInfo(call) + " " + ex;
			if(LOG.isFatalEnabled()){
				LOG.fatal(msg);
				// The stack trace goes to standard output, and only when fatal logging is enabled.
				// With fatal logging off, the CLDB shuts down without printing it.
				ex.printStackTrace(System.out);
			}
			// Shutdown gets the same message that was logged, so the shutdown reason names the
			// failing procedure and the exception.
			getCLDB().shutdown(msg, null);
		}
    }
}

package com.galvitor.fs.cldb;

import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.License;
import org.apache.zookeeper.Watcher;

/**
 * The static getReply below needs no server instance. It can produce a status-only reply for any
 * known procedure even when no CLDBServer object is at hand.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
  /**
   * Builds the response message of the given program carrying only the given status.
   * Returns null for a null or unknown program.
   */
  public static MessageLite getReply( CLDBProto.CLDBProg prog, int status ) {
    // Switching on a null enum throws NullPointerException, so null is turned into a null reply
    // first.
    if (prog == null)
      return null;
    // reply stays null unless a case below assigns it. The default branch relies on that.
    MessageLite reply = null;
    // Each case maps one procedure to the response type its callers parse. A wrong type here still
    // builds without error but fails on the receiving side, so the pairing matters more than the
    // status value.
    switch ( prog ) {
      case FileServerRegisterProc:
        reply = CLDBProto.FileServerRegisterResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerActiveContainerReportProc:
        reply = CLDBProto.FileServerActiveContainerReportResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerReadwriteCidMapsProc:
        reply = CLDBProto.FileServerReadwriteCidMapsResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerVolumeListProc:
        reply = CLDBProto.FileServerVolumeListResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerSnapshotCidMapsProc:
        reply = CLDBProto.FileServerSnapshotCidMapsResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerSnapshotListProc:
        reply = CLDBProto.FileServerSnapshotListResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterInfoProc:
        reply = CLDBProto.ClusterInfoResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerLookupProc:
        reply = CLDBProto.ContainerLookupResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerRootLookupProc:
        reply = CLDBProto.ContainerRootLookupResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerAssignProc:
        reply = CLDBProto.ContainerAssignResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerAssignForTabletProc:
        reply = CLDBProto.ContainerAssignForTabletResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerHeartbeatProc:
        reply = CLDBProto.FileServerHeartbeatResponse.newBuilder().setStatus(status).build();
        break;
      // The priority heartbeat has no response type of its own and answers with the ordinary
      // heartbeat response. A caller parsing it must expect FileServerHeartbeatResponse.
      case FileServerPriorityHBProc:
        reply = CLDBProto.FileServerHeartbeatResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerUpdateEpochProc:
        reply = CLDBProto.FileServerUpdateEpochResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerContainerOnFileServerFailProc:
        reply = CLDBProto.FileServerContainerOnFileServerFailResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerChooseCopyProc:
        reply = CLDBProto.ContainerChooseCopyResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeLookupProc:
        reply = CLDBProto.VolumeLookupResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeUpdateProc:
        reply = CLDBProto.VolumeUpdateResponse.newBuilder().setStatus(status).build();
        break;
      // The procedure is named GetSPDareKey but its response type is GetDareKeyResponse.
      case GetSPDareKeyProc:
        reply = CLDBProto.GetDareKeyResponse.newBuilder().setStatus(status).build();
        break;
      case GetDataSizeToMirrorProc:
        reply = CLDBProto.GetDataSizeToMirrorResponse.newBuilder().setStatus(status).build();
        break;
      case VolumePropertiesLookupProc:
        reply = CLDBProto.VolumePropertiesLookupResponse.newBuilder().setStatus(status).build();
        break;
      case SnapshotLookupProc:
        reply = CLDBProto.SnapshotLookupResponse.newBuilder().setStatus(status).build();
        break;
      case ChangeLogLevelProc:
        reply = CLDBProto.ChangeLogLevelResponse.newBuilder().setStatus(status).build();
        break;
      case SecurityGetAclProc:
        reply = CLDBProto.SecurityGetAclResponse.newBuilder().setStatus(status).build();
        break;
      // This generated response class name starts with a lower-case letter. It must be written
      // exactly as declared in CLDBProto.
      case IsCLDBMasterProc:
        reply = CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(status).build();
        break;
      case GetZkConnectStringProc:
        reply = CLDBProto.GetZkConnectStringResponse.newBuilder().setStatus(status).build();
        break;
      case ResolveUserProc:
        reply = CLDBProto.ResolveUserResponse.newBuilder().setStatus(status).build();
        break;
      case ResolveCredsProc:
        reply = CLDBProto.ResolveCredsResponse.newBuilder().setStatus(status).build();
        break;
      // Unlike every other case, this reply comes from getQueryCldbStateResponse(), which takes no
      // arguments, so the status passed in does not reach it. The reply carries whatever status
      // that method sets.
      case QueryCldbStateProc:
        reply = getQueryCldbStateResponse();
        break;
      case ContainerCreateProc:
        reply = CLDBProto.ContainerCreateResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerRemoveProc:
        reply = CLDBProto.ContainerRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerLookupForVerificationProc:
        reply = CLDBProto.ContainerLookupForVerificationResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerCorruptProc:
        reply = CLDBProto.ContainerCorruptResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerOnFileServerFailProc:
        reply = CLDBProto.ContainerOnFileServerFailResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerRemoveInvalidReplicaProc:
        reply = CLDBProto.ContainerRemoveInvalidReplicaResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerForceMasterProc:
        reply = CLDBProto.ContainerForceMasterResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerSwitchMasterProc:
        reply = CLDBProto.ContainerSwitchMasterResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerMoveReplicaProc:
        reply = CLDBProto.ContainerMoveReplicaResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerMirrorUpdateProc:
        reply = CLDBProto.ContainerMirrorUpdateResponse.newBuilder().setStatus(status).build();
        break;
      // This procedure answers with ContainerSwitchMasterResponse, the same type as
      // ContainerSwitchMasterProc.
      case ContainerSwitchTailWithUpstream:
        reply = CLDBProto.ContainerSwitchMasterResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeCreateProc:
        reply = CLDBProto.VolumeCreateResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeRemoveProc:
        reply = CLDBProto.VolumeRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeRenameProc:
        reply = CLDBProto.VolumeRenameResponse.newBuilder().setStatus(status).build();
        break;
      case VolumePromoteProc:
        reply = CLDBProto.VolumePromoteResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeMountProc:
        reply = CLDBProto.VolumeMountResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeChangeMirrorModeProc:
        reply = CLDBProto.VolumeChangeMirrorModeResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeUnMountProc:
        reply = CLDBProto.VolumeUnMountResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeShowMountsProc:
        reply = CLDBProto.VolumeShowMountsResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeListProc:
        reply = CLDBProto.VolumeListResponse.newBuilder().setStatus(status).build();
        break;
      case VolumePutInGfsckProc:
        reply = CLDBProto.VolumePutInGfsckResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeRemoveFromGfsckProc:
        reply = CLDBProto.VolumeRemoveFromGfsckResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeContainersMapProc:
        reply = CLDBProto.VolumeContainersMapResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeMoveProc:
        reply = CLDBProto.VolumeMoveResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeBalanceProc:
        reply = CLDBProto.VolumeBalanceResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeDareClearProc:
        reply = CLDBProto.VolumeDareClearResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeFixPromotedProc:
        reply = CLDBProto.VolumeFixPromotedResponse.newBuilder().setStatus(status).build();
        break;
      case StartVolumeTierOpProc:
        reply = CLDBProto.StartVolumeTierOpResponse.newBuilder().setStatus(status).build();
        break;
      case UpdateTaskStatusProc:
        reply = CLDBProto.UpdateTaskStatusResponse.newBuilder().setStatus(status).build();
        break;
      case GetTierVolumePropertiesProc:
        reply = CLDBProto.GetTierVolumePropsResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeTierGatewayProc:
        reply = CLDBProto.VolumeTierGatewayResponse.newBuilder().setStatus(status).build();
        break;
      case GetTierEncryptionKeyProc:
        reply = CLDBProto.GetTierEncryptionKeyResponse.newBuilder().setStatus(status).build();
        break;
      // From here the snapshot cases use the same builder chain as the others. Each call builds a
      // new immutable message, and no reply instance is shared between calls.
      case SnapshotCreateProc:
        reply = CLDBProto.SnapshotCreateResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotSizeUpdateProc:
        reply = CLDBProto.SnapshotSizeUpdateResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotRemoveProc:
        reply = CLDBProto.SnapshotRemoveResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotRestoreProc:
        reply = CLDBProto.SnapshotRestoreResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotRestoreStatusProc:
        reply = CLDBProto.SnapshotRestoreStatusResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotCreateInitProc:
        reply = CLDBProto.SnapshotCreateInitResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotCreateAllocCidsProc:
        reply = CLDBProto.SnapshotCreateAllocCidsResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotCreateDoneProc:
        reply = CLDBProto.SnapshotCreateDoneResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotListProc:
        reply = CLDBProto.SnapshotListResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotContainersMapProc:
        reply = CLDBProto.SnapshotContainersMapResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotUpdateProc:
        reply = CLDBProto.SnapshotUpdateResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotsPreserveProc:
        reply = CLDBProto.SnapshotsPreserveResponse.newBuilder().setStatus(status).build ();
        break;
      case FileServerUnRegisterProc:
        reply = CLDBProto.FileServerUnRegisterResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerRemoveProc:
        reply = CLDBProto.FileServerRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerListProc:
        reply = CLDBProto.FileServerListResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerLookupProc:
        reply = CLDBProto.FileServerLookupResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerMoveProc:
        reply = CLDBProto.FileServerMoveResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerRefillProc:
        reply = CLDBProto.FileServerRefillResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerModifyProc:
        reply = CLDBProto.FileServerModifyResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerAllowIntoClusterProc:
        reply = CLDBProto.FileServerAllowIntoClusterResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerMarkMaintenanceProc:
        reply = CLDBProto.FileServerMarkMaintenanceResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterTopologyProc:
        reply = CLDBProto.ClusterTopologyResponse.newBuilder().setStatus(status).build();
        break;
      case DumpInfoProc:
        reply = CLDBProto.DumpInfoResponse.newBuilder().setStatus(status).build();
        break;
      case CLDBConfigProc:
        reply = CLDBProto.CLDBConfigResponse.newBuilder().setStatus(status).build();
        break;
      case SchedulePolicyProc:
        reply = CLDBProto.SchedulePolicyProcResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmUpdateProc:
        reply = CLDBProto.AlarmUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmLookupProc:
        reply = CLDBProto.AlarmLookupResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmAddProc:
        reply = CLDBProto.AlarmAddResponse.newBuilder().setStatus(status).build();
        break;
      // The procedure is named Remove but its response type is AlarmDeleteResponse.
      case AlarmRemoveProc:
        reply = CLDBProto.AlarmDeleteResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmEditProc:
        reply = CLDBProto.AlarmEditResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmViewProc:
        reply = CLDBProto.AlarmViewResponse.newBuilder().setStatus(status).build();
        break;
      case AeLookupProc:
        reply = CLDBProto.AeLookupResponse.newBuilder().setStatus(status).build();
        break;
      case AeModifyProc:
        reply = CLDBProto.AeModifyResponse.newBuilder().setStatus(status).build();
      break;
      case AeCreateProc:
        reply = CLDBProto.AeCreateResponse.newBuilder().setStatus(status).build();
        break;
      case AeRemoveProc:
        reply = CLDBProto.AeRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case AeLookupVolumeListProc:
        reply = CLDBProto.AeLookupVolumeListResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorStartProc:
        reply = CLDBProto.MirrorStartResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorValidateStartProc:
        reply = CLDBProto.MirrorValidateStartResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorStopProc:
        reply = CLDBProto.MirrorStopResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorDumpInitResyncProc:
        reply = CLDBProto.MirrorDumpInitResyncResponse.newBuilder().setStatus(status).build();
        break;
      // This procedure and the two container-list procedures below have no Proc suffix. Their
      // response types still end in Response.
      case MirrorDumpGetMirrorId:
        reply = CLDBProto.MirrorDumpGetMirrorIdResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorDumpRestoreUpdateProc:
        reply = CLDBProto.MirrorDumpRestoreUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorDumpPermCheckProc:
        reply = CLDBProto.MirrorDumpPermCheckResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorAddNewContainerList:
        reply = CLDBProto.MirrorAddNewContainerListResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorGetNewContainerList:
        reply = CLDBProto.MirrorGetNewContainerListResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorStatusProc:
        reply = CLDBProto.VolumeMirrorStatusResponse.newBuilder().setStatus(status).build();
        break;
      // Some response types end in Resp rather than Response, as here, GetClusterTicketResp,
      // SuspendVolTieringResp and others. Check the generated name when adding a case.
      case GetMapRUserTicket:
        reply = CLDBProto.GetMapRUserTicketResp.newBuilder().setStatus(status).build();
        break;
      case AddVirtualIpProc:
        reply = CLDBProto.AddVirtualIpResponse.newBuilder().setStatus(status).build();
        break;
      case ListVirtualIpProc:
        reply = CLDBProto.ListVirtualIpResponse.newBuilder().setStatus(status).build();
        break;
      case MoveVirtualIpProc:
        reply = CLDBProto.MoveVirtualIpResponse.newBuilder().setStatus(status).build();
        break;
      case RemoveVirtualIpProc:
        reply = CLDBProto.RemoveVirtualIpResponse.newBuilder().setStatus(status).build();
        break;
      case SecurityModifyAclProc:
        reply = CLDBProto.SecurityModifyAclResponse.newBuilder().setStatus(status).build();
        break;
      // The response type drops the User prefix of the procedure name.
      case UserPermissionsQueryProc:
        reply = CLDBProto.PermissionsQueryResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterUpgradeProc:
        reply = CLDBProto.ClusterUpgradeResponse.newBuilder().setStatus(status).build();
        break;
      case VerifyMaprUserUidProc:
        reply = CLDBProto.VerifyMaprUserUidResponse.newBuilder().setStatus(status).build();
        break;
      // The license, CRL and EULA procedures take their response types from the License proto, not
      // CLDBProto. The import of License is needed only for this group.
      case GetLicenseIdProc:
        reply = License.LicenseIdResponse.newBuilder().setStatus(status).build();
        break;
      case AddLicenseProc:
        reply = License.AddLicenseResponse.newBuilder().setStatus(status).build();
        break;
      case ShowLicenseProc:
        reply = License.ShowLicenseResponse.newBuilder().setStatus(status).build();
        break;
      case RemoveLicenseProc:
        reply = License.RemoveLicenseResponse.newBuilder().setStatus(status).build();
        break;
      case AddCRLProc:
        reply = License.AddCRLResponse.newBuilder().setStatus(status).build();
        break;
      case ShowCRLProc:
        reply = License.ShowCRLResponse.newBuilder().setStatus(status).build();
        break;
      case EulaAcceptProc:
        reply = License.EulaAcceptResponse.newBuilder().setStatus(status).build();
        break;
      case EulaShowAcceptProc:
        reply = License.EulaShowAcceptResponse.newBuilder().setStatus(status).build();
        break;
      case DialHomeEnableRequestProc:
        reply = CLDBProto.DialHomeEnableResponse.newBuilder().setStatus(status).build();
        break;
      case DialHomeStatusRequestProc:
        reply = CLDBProto.DialHomeStatusResponse.newBuilder().setStatus(status).build();
        break;
      case DialHomeSuccessfulAckRequestProc:
        reply = CLDBProto.DialHomeSuccessfulAckResponse.newBuilder().setStatus(status).build();
        break;
      case DialHomeLastDialedRequestProc:
        reply = CLDBProto.DialHomeLastDialedResponse.newBuilder().setStatus(status).build();
        break;
      // Both the get and the set procedure answer with the same RLimitResponse type. The
      // fall-through is deliberate.
      case RLimitGetRequestProc:
      case RLimitSetRequestProc:
        reply = CLDBProto.RLimitResponse.newBuilder().setStatus(status).build();
        break;
      case TabletInfoProc:
        reply = CLDBProto.TabletInfoResponse.newBuilder().setStatus(status).build();
        break;
      case BlacklistAddProc:
        reply = CLDBProto.BlacklistAddResponse.newBuilder().setStatus(status).build();
        break;
      case BlacklistListProc:
        reply = CLDBProto.BlacklistListResponse.newBuilder().setStatus(status).build();
        break;
      case GetServerKeyProc:
        reply = CLDBProto.GetServerKeyResponse.newBuilder().setStatus(status).build();
        break;
      case GetServerTicketProc:
        reply = CLDBProto.GetServerTicketResponse.newBuilder().setStatus(status).build();
        break;
      case GetClusterTicketProc:
        reply = CLDBProto.GetClusterTicketResp.newBuilder().setStatus(status).build();
        break;
      // Modify answers with AddVirtualIpResponse, the same type as AddVirtualIpProc.
      case ModifyVirtualIpProc:
        reply = CLDBProto.AddVirtualIpResponse.newBuilder().setStatus(status).build();
        break;
      case DBReplGatewayConfigSetProc:
        reply = CLDBProto.DBReplGatewayConfigSetResponse.newBuilder().setStatus(status).build();
        break;
      case DBReplGatewayConfigGetProc:
        reply = CLDBProto.DBReplGatewayConfigGetResponse.newBuilder().setStatus(status).build();
        break;
      case DBReplGatewayConfigListProc:
        reply = CLDBProto.DBReplGatewayConfigListResponse.newBuilder().setStatus(status).build();
        break;
      case DBReplGatewayConfigDeleteProc:
        reply = CLDBProto.DBReplGatewayConfigDeleteResponse.newBuilder().setStatus(status).build();
        break;
      case AddRemoteSnapDeleteProc:
        reply = CLDBProto.AddRemoteSnapDeleteResponse.newBuilder().setStatus(status).build();
        break;
      case TedActionProc:
        reply = CLDBProto.TedActionResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerFailoverProc:
        reply = CLDBProto.FileServerFailoverResponse.newBuilder().setStatus(status).build();
        break;
      case PolicyFetchProc:
        reply = CLDBProto.PolicyFetchResponse.newBuilder().setStatus(status).build();
        break;
      case FeatureEnableProc:
        reply = CLDBProto.FeatureEnableResponse.newBuilder().setStatus(status).build();
        break;
      case FeatureListProc:
        reply = CLDBProto.FeatureListResponse.newBuilder().setStatus(status).build();
        break;
      // This generated response class name also starts with a lower-case letter, as declared in
      // CLDBProto.
      case CanRemoveSPProc:
        reply = CLDBProto.canRemoveSpResponse.newBuilder().setStatus(status).build();
        break;
      // This response type lives in the Accesscontrol proto, not CLDBProto.
      case ClientAuthorizationProc:
        reply = Accesscontrol.ClientAuthorizationResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmGroupListProc:
        reply = CLDBProto.AlarmGroupListResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmGroupUpdateProc:
        reply = CLDBProto.AlarmGroupUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case ResolveKeyCloakUserProc:
        reply = CLDBProto.ResolveKeyCloakUserResponse.newBuilder().setStatus(status).build();
        break;
      case ResolveGroupProc:
        reply = CLDBProto.ResolveGroupResponse.newBuilder().setStatus(status).build();
        break;
      case TierCreateProc:
        reply = CLDBProto.TierCreateResponse.newBuilder().setStatus(status).build();
        break;
      case TierModifyProc:
        reply = CLDBProto.TierModifyResponse.newBuilder().setStatus(status).build();
        break;
      case TierLookupProc:
        reply = CLDBProto.TierLookupResponse.newBuilder().setStatus(status).build();
        break;
      case TierListProc:
        reply = CLDBProto.TierListResponse.newBuilder().setStatus(status).build();
        break;
      // The response type name does not follow the procedure name: TierGatewayBalancerInfoProc
      // answers with MastGatewayBalancerStatusResponse.
      case TierGatewayBalancerInfoProc:
        reply = CLDBProto.MastGatewayBalancerStatusResponse.newBuilder().setStatus(status).build();
        break;
      case TierRemoveProc:
        reply = CLDBProto.TierRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case OffloadRuleCreateProc:
        reply = CLDBProto.OffloadRuleCreateResponse.newBuilder().setStatus(status).build();
        break;
      case OffloadRuleModifyProc:
        reply = CLDBProto.OffloadRuleModifyResponse.newBuilder().setStatus(status).build();
        break;
      case OffloadRuleLookupProc:
        reply = CLDBProto.OffloadRuleLookupResponse.newBuilder().setStatus(status).build();
        break;
      case OffloadRuleListProc:
        reply = CLDBProto.OffloadRuleListResponse.newBuilder().setStatus(status).build();
        break;
      case OffloadRuleRemoveProc:
        reply = CLDBProto.OffloadRuleRemoveResponse.newBuilder().setStatus(status).build();
        break;
      // The container-group procedures answer with types using the CG abbreviation, such as
      // CGAssignResponse here and CGLookupResponse below.
      case ContainerGroupAssignProc:
        reply = CLDBProto.CGAssignResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerGroupLookupProc:
        reply = CLDBProto.CGLookupResponse.newBuilder().setStatus(status).build();
        break;
      // The procedure spells ECTierGateway, but its response type is EcGatewayReportResponse.
      case ECTierGatewayReportProc:
        reply = CLDBProto.EcGatewayReportResponse.newBuilder().setStatus(status).build();
        break;
      case EcClientReportProc:
        reply = CLDBProto.EcClientReportResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeCGListProc:
        reply = CLDBProto.VolumeCGListResponse.newBuilder().setStatus(status).build();
        break;
      case GetTierJobStatusProc:
        reply = CLDBProto.GetTierJobStatusResponse.newBuilder().setStatus(status).build();
        break;
      case GetVolumeTierStatsProc:
        reply = CLDBProto.GetVolumeTierStatsResponse.newBuilder().setStatus(status).build();
        break;
      case StatusVolumeAssignmentToGatewayProc:
        reply = CLDBProto.StatusVolumeAssignmentToGatewayResponse.newBuilder().setStatus(status).build();
        break;
      case RevokeVolumeFromGatewayProc:
        reply = CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(status).build();
        break;
      case ResumeVolumeAssignmentToGatewayProc:
        reply = CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeResetGatewayStateProc:
        reply = CLDBProto.VolumeResetGatewayStateResp.newBuilder().setStatus(status).build();
        break;
      case TierVolumeGatewayLookupProc:
        reply = CLDBProto.TierVolumeGatewayLookupResponse.newBuilder().setStatus(status).build();
        break;
      case TierGatewayLookupProc:
        reply = CLDBProto.TierGatewayLookupResponse.newBuilder().setStatus(status).build();
        break;
      case CGCreateProc:
        reply = CLDBProto.CGCreateResponse.newBuilder().setStatus(status).build();
        break;
      case SuspendVolTieringProc:
        reply = CLDBProto.SuspendVolTieringResp.newBuilder().setStatus(status).build();
        break;
      // RackInfoRequestProc answers with CGRackResponse, whose name does not follow the procedure
      // name.
      case RackInfoRequestProc:
        reply = CLDBProto.CGRackResponse.newBuilder().setStatus(status).build();
        break;
      case ResumeVolTieringProc:
        reply = CLDBProto.ResumeVolTieringResp.newBuilder().setStatus(status).build();
        break;
      case SuspendTieringStatusProc:
        reply = CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(status).build();
        break;
      case TierGatewayListProc:
        reply = CLDBProto.TierGatewayListResponse.newBuilder().setStatus(status).build();
        break;
      case StorageLabelRegistrationProc:
        reply = CLDBProto.StorageLabelRegistrationResponse.newBuilder().setStatus(status).build();
        break;
      case StorageLabelAssignProc:
        reply = CLDBProto.StorageLabelAssignResponse.newBuilder().setStatus(status).build();
        break;
      case StorageLabelModifyProc:
        reply = CLDBProto.StorageLabelModifyResponse.newBuilder().setStatus(status).build();
        break;
      case SlaveGatewayStatusProc:
        reply = CLDBProto.SlaveGatewayStatusResponse.newBuilder().setStatus(status).build();
        break;
      case MastGwFcrProc:
        reply = CLDBProto.MastGwFcrResponse.newBuilder().setStatus(status).build();
        break;
      case CGReportProc:
        reply = CLDBProto.CGReportResponse.newBuilder().setStatus(status).build();
        break;
      case FileFilterCreateProc:
        reply = CLDBProto.FileFilterCreateResponse.newBuilder().setStatus(status).build();
        break;
      case FileFilterUpdateProc:
        reply = CLDBProto.FileFilterUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case FileFilterListProc:
        reply = CLDBProto.FileFilterListResponse.newBuilder().setStatus(status).build();
        break;
      case FileFilterLookupProc:
        reply = CLDBProto.FileFilterLookupResponse.newBuilder().setStatus(status).build();
        break;
      case FileFilterRemoveProc:
        reply = CLDBProto.FileFilterRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case GetBucketCreateLocationProc:
        reply = CLDBProto.GetBucketCreateLocationResponse.newBuilder().setStatus(status).build();
        break;
      case S3ServerValidateStorageClassProc:
        reply = CLDBProto.S3ServerValidateStorageClassResponse.newBuilder().setStatus(status).build();
        break;
      case S3PrepareVolumeForDeleteProc:
        reply = CLDBProto.S3PrepareVolumeForDeleteResponse.newBuilder().setStatus(status).build();
        break;
      case S3AuditAccountProc:
        reply = CLDBProto.S3AuditAccountResponse.newBuilder().setStatus(status).build();
        break;
      case GetApiServerInfoProc:
        reply = CLDBProto.GetApiServerInfoResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterServicesProc:
        reply = CLDBProto.ClusterServicesResponse.newBuilder().setStatus(status).build();
        break;
      case UsageEmailProc:
        reply = CLDBProto.UsageEmailResponse.newBuilder().setStatus(status).build();
        break;
      case BillingConfigProc:
        reply = CLDBProto.BillingConfigResponse.newBuilder().setStatus(status).build();
        break;
      case BillingServicesProc:
        reply = CLDBProto.BillingServicesResponse.newBuilder().setStatus(status).build();
        break;
      case BillingUploadStateProc:
        reply = CLDBProto.BillingUploadStateResponse.newBuilder().setStatus(status).build();
        break;
      case KeysConfigProc:
        reply = CLDBProto.KeysConfigResponse.newBuilder().setStatus(status).build();
        break;
      case KeysConfigUpdateProc:
        reply = CLDBProto.KeysConfigUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case KeysStatusProc:
        reply = CLDBProto.KeysStatusResponse.newBuilder().setStatus(status).build();
        break;
      case KeysCredsProc:
        reply = CLDBProto.KeysCredsResponse.newBuilder().setStatus(status).build();
        break;
      case KeysUrlModifyProc:
        reply = CLDBProto.KeysUrlModifyResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupAddProc:
        reply = CLDBProto.ClusterGroupAddResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupUpdateProc:
        reply = CLDBProto.ClusterGroupUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupRemoveProc:
        reply = CLDBProto.ClusterGroupRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case S3GNSProc:
        reply = CLDBProto.S3GNSResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupListProc:
        reply = CLDBProto.ClusterGroupListResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupSyncProc:
        reply = CLDBProto.ClusterGroupSyncResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupCommandProc:
        reply = CLDBProto.ClusterGroupCommandResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupRestoreTableProc:
        reply = CLDBProto.ClusterGroupRestoreTableResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupResetTableProc:
        reply = CLDBProto.ClusterGroupResetTableResponse.newBuilder().setStatus(status).build();
        break;
      case AddExternalServerProc:
        reply = CLDBProto.AddExternalServerResponse.newBuilder().setStatus(status).build();
        break;
      case GetNfsExportsProc:
        reply = CLDBProto.GetNfsExportsResponse.newBuilder().setStatus(status).build();
        break;
      case SsoSetConfigProc:
        reply = CLDBProto.SsoSetConfigResponse.newBuilder().setStatus(status).build();
        break;
      case SsoGetConfigProc:
        reply = CLDBProto.SsoGetConfigResponse.newBuilder().setStatus(status).build();
        break;
      case SsoResetConfigProc:
        reply = CLDBProto.SsoResetConfigResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerStateAddProc:
        reply = CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerStateUpdateProc:
        reply = CLDBProto.InstallerStateUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerStateRemoveProc:
        reply = CLDBProto.InstallerStateRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerStateGetProc:
        reply = CLDBProto.InstallerStateGetResponse.newBuilder().setStatus(status).build();
        break;
      case InfraStateAddProc:
        reply = CLDBProto.InfraStateAddResponse.newBuilder().setStatus(status).build();
        break;
      case InfraStateUpdateProc:
        reply = CLDBProto.InfraStateUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case InfraStateRemoveProc:
        reply = CLDBProto.InfraStateRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case InfraStateGetProc:
        reply = CLDBProto.InfraStateGetResponse.newBuilder().setStatus(status).build();
        break;
      case UsageBillingProc:
        reply = CLDBProto.UsageBillingResponse.newBuilder().setStatus(status).build();
        break;
      case UsageExportUrlModifyProc:
        reply = CLDBProto.UsageExportUrlModifyResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterUsageExportModeProc:
        reply = CLDBProto.ClusterUsageExportModeResponse.newBuilder().setStatus(status).build();
        break;
      case RegisterKeyProc:
        reply = CLDBProto.RegisterKeyResponse.newBuilder().setStatus(status).build();
        break;
      case UsageStatusProc:
        reply = CLDBProto.UsageStatusResponse.newBuilder().setStatus(status).build();
        break;
      // UsageConfigUpdateProc answers with UsageEmailConfigResponse, not a type named after the
      // procedure.
      case UsageConfigUpdateProc:
        reply = CLDBProto.UsageEmailConfigResponse.newBuilder().setStatus(status).build();
        break;
      case HbMossKeyStatusChangeProc:
        reply = CLDBProto.HbMossKeyStatusChangeResp.newBuilder().setStatus(status).build();
        break;
      case InstallerTableUpdateProc:
        reply = CLDBProto.InstallerTableUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerTableGetProc:
        reply = CLDBProto.InstallerTableGetResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerTableRemoveProc:
        reply = CLDBProto.InstallerTableRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case OtelEndPointAddProc:
        reply = CLDBProto.OtelEndPointAddResponse.newBuilder().setStatus(status).build();
        break;
      case OtelEndPointUpdateProc:
        reply = CLDBProto.OtelEndPointUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case OtelEndPointListProc:
        reply = CLDBProto.OtelEndPointListResponse.newBuilder().setStatus(status).build();
        break;
      case OtelEndPointInfoProc:
        reply = CLDBProto.OtelEndPointInfoResponse.newBuilder().setStatus(status).build();
        break;
      case OtelEndPointRemoveProc:
        reply = CLDBProto.OtelEndPointRemoveResponse.newBuilder().setStatus(status).build();
        break;
      // Any procedure without a case of its own falls here and leaves reply null, just as a null
      // prog does. A new CLDBProg constant therefore needs a case, or callers get null instead of
      // a status reply.
      default:
        break;
    }
    return reply;
  }
}

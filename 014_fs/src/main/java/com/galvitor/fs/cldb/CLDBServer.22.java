package com.galvitor.fs.cldb;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.volumemirror.VolumeMirror;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * The CLDB Server module which handles the RPCs.
 * It also audits the results.
 */

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

    ActiveVolumeMap volumeMap;
    private VolumeMirror volumeMirror;
    /**
     * Attached to most error replies and passed to convertVolume for mirror conversions.
     */
    Security.CredentialsMsg cldbCreds;
    int cldbPort;

    /**
     * Null unless set elsewhere, so every event check tests it first.
     */
    private TedServer tedServer = null;
    private static final Logger LOG;
    /**
     * Per-thread caller address, read at the start of dispatch.
     */
    private static final ThreadLocal<Common.IPAddress> thrLocalCaller;
    private VolumeManager volumeManager;
    private TierGatewayHandler tierGatewayHandler;
    private ContainerGroupManager cgManager;


    /**
     * Handles one volume-related RPC. Each case parses the request bytes, calls the handler,
     * audits the returned status and replies. In most cases any Throwable, including parse
     * failures and Errors, goes through dumpException, and the client gets a response of the
     * matching type carrying the error code that dumpException returns, usually with cldbCreds
     * attached.
     */
    private void processVolumeOpRpc(CLDBProto.CLDBProg prog,
                                     final RpcCallContext c, final byte[] request) throws Exception {
        // Read once from this thread's value. Only the volume lookup passes it on to the handler.
        Common.IPAddress requestFrom = thrLocalCaller.get();
        switch(prog) {
            case VolumeLookupProc:
                // Test event hook. When event 1403 is enabled and a return value is registered for
                // this procedure number, that status is sent back directly. The real lookup, its
                // audit and the CLDB credentials are all skipped. A null value means no override,
                // and the normal lookup runs.
                if (tedServer != null && tedServer.eventEnabled(1403)) {
                    Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.VolumeLookupProc.getNumber());
                    if (ret != null) {
                        Rpc.sendReply(c, CLDBProto.VolumeLookupResponse.newBuilder().setStatus(ret).build());
                        // This break leaves the switch, not just the if, so no lookup runs after
                        // an injected reply.
                        break;
                    }
                }
                try {
                    CLDBProto.VolumeLookupRequest vlReq = CLDBProto.VolumeLookupRequest.parseFrom(request);
                    CLDBProto.VolumeLookupResponse vlResp = volumeManager.volumeLookup(c, vlReq, requestFrom);
                    auditOperation(c, vlResp.getStatus());
                    // Lookup replies go through checkModeAndSendReply rather than a plain send.
                    // The error reply below still uses Rpc.sendReply.
                    checkModeAndSendReply(c, vlResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeUpdateProc:
                try {
                    CLDBProto.VolumeUpdateRequest vuReq = CLDBProto.VolumeUpdateRequest.parseFrom(request);
                    CLDBProto.VolumeUpdateResponse vuResp = volumeManager.volumeUpdate(c, vuReq);
                    auditOperation(c, vuResp.getStatus());
                    Rpc.sendReply(c, vuResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeUpdateResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case GetDataSizeToMirrorProc:
                try {
                    CLDBProto.GetDataSizeToMirrorRequest getSizeReq = CLDBProto.GetDataSizeToMirrorRequest.parseFrom(request);
                    // This response is not audited; the handler's result is sent back as is.
                    CLDBProto.GetDataSizeToMirrorResponse response = volumeManager.getDataSizeToMirror(c, getSizeReq);
                    Rpc.sendReply(c, response);
                } catch (Throwable e) {
                    int error = dumpException(c, e);
                    // The error reply carries no CLDB credentials, unlike most other cases. The
                    // balance, DARE clear, tier gateway, slave gateway, FCR and container group
                    // error replies behave the same way.
                    Rpc.sendReply(c, CLDBProto.GetDataSizeToMirrorResponse.newBuilder().setStatus(error).build());
                }
                break;
            case VolumePropertiesLookupProc:
                // Same event hook as the volume lookup, keyed by this procedure's own number.
                if (tedServer != null && tedServer.eventEnabled(1403)) {
                    Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.VolumePropertiesLookupProc.getNumber());
                    if (ret != null) {
                        Rpc.sendReply(c, CLDBProto.VolumePropertiesLookupResponse.newBuilder().setStatus(ret).build());
                        break;
                    }
                }
                try {
                    CLDBProto.VolumePropertiesLookupRequest vpReq = CLDBProto.VolumePropertiesLookupRequest.parseFrom(request);
                    CLDBProto.VolumePropertiesLookupResponse vpResp = volumeManager.volumePropertiesLookup(c, vpReq);
                    auditOperation(c, vpResp.getStatus());
                    checkModeAndSendReply(c, vpResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumePropertiesLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeCreateProc:
                try {
                    CLDBProto.VolumeCreateRequest vcReq = CLDBProto.VolumeCreateRequest.parseFrom(request);
                    CLDBProto.VolumeCreateResponse vcResp = volumeManager.volumeCreate(c, vcReq);
                    auditOperation(c, vcResp.getStatus());
                    Rpc.sendReply(c, vcResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeCreateResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeRemoveProc:
                try {
                    CLDBProto.VolumeRemoveRequest vrReq = CLDBProto.VolumeRemoveRequest.parseFrom(request);
                    CLDBProto.VolumeRemoveResponse vrResp = volumeManager.removeVolume(c, vrReq);
                    auditOperation(c, vrResp.getStatus());
                    Rpc.sendReply(c, vrResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeRemoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeRenameProc:
                try {
                    CLDBProto.VolumeRenameRequest vrenReq = CLDBProto.VolumeRenameRequest.parseFrom(request);
                    CLDBProto.VolumeRenameResponse vrenResp = volumeManager.renameVolume(c, vrenReq);
                    auditOperation(c, vrenResp.getStatus());
                    Rpc.sendReply(c, vrenResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeRenameResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumePromoteProc: {
                boolean isValidPromoteRequest = false;
                CLDBProto.VolumePromoteRequest vpromReq = null;
                // Stays 0 unless the promote returns status 0 and the volume id is resolved.
                int numContainers = 0;
                try {
                    vpromReq = CLDBProto.VolumePromoteRequest.parseFrom(request);
                    // Promote, change-mirror-mode and list go through this class's own methods
                    // rather than volumeManager.
                    CLDBProto.VolumePromoteResponse vpromResp = volumePromote(c, vpromReq);
                    isValidPromoteRequest = (vpromResp.getStatus() == 0);
                    if (isValidPromoteRequest) {
                        // get the number of containers for the promoted volume
                        int volumeId = volumeMap.getVolumeIdFromName(vpromReq.getVolumeName());
                        // Computed inside the try so that a failure here becomes an error reply
                        // and, through the flag, skips conversion.
                        numContainers = getDestNumOfContainers(volumeId);
                    }
                    auditOperation(c, vpromResp.getStatus());
                    Rpc.sendReply(c, vpromResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    // Reset because the flag can already be true when a later step in the try
                    // block throws, such as resolving the volume id or counting containers.
                    // Conversion must not start after an error reply.
                    isValidPromoteRequest = false;
                    Rpc.sendReply(c,
                            CLDBProto.VolumePromoteResponse.newBuilder().setErrMsg("unexpected error occured - check CLDB logs").setStatus(err).build());
                }
                // Conversion starts only after the success reply has been sent, and it runs
                // outside the try block. An exception while building the request or inside
                // convertVolume therefore leaves this method instead of becoming an error reply.
                if (isValidPromoteRequest) { // validate the response, only then initiate volume promote.
                    CLDBProto.VolumeChangeMirrorModeRequest vcmmReq = null;
                    // The conversion request turns mirror mode off, marks itself as a promote and
                    // carries the container count found above. Priority is fixed at 1.
                    vcmmReq = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder()
                            .setVolumeName(vpromReq.getVolumeName())
                            .setVolumeId(volumeMap.getVolumeIdFromName(vpromReq.getVolumeName()))
                            .setMirrorMode(false)
                            .setToPromote(true)
                            .setNumofContainers(numContainers)
                            .setPriority(1).build();
                    VolumeInfoInMemory vInfo = volumeMap.getVolumeInfoInMemory(volumeMap.getVolumeIdFromName(vpromReq.getVolumeName()));
                    // Same tier handling as the change-mirror-mode path: the request is copied and
                    // tierVolume is set when the volume has tier properties.
                    if(vInfo.getVolumeProperties().hasTierProps()) {
                        vcmmReq = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder(vcmmReq).setTierVolume(true).build();
                    }

                    // This is the same call the change-mirror-mode path makes, with CLDB
                    // credentials, the CLDB port and the caller's binding.
                    volumeMirror.convertVolume(vcmmReq, cldbCreds, false, cldbPort, c.binding);
                }
                break;
            }
            case VolumeMountProc:
                try {
                    CLDBProto.VolumeMountRequest vmReq = CLDBProto.VolumeMountRequest.parseFrom(request);
                    CLDBProto.VolumeMountResponse vmResp = volumeManager.mountVolume(c, vmReq);
                    auditOperation(c, vmResp.getStatus());
                    Rpc.sendReply(c, vmResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeMountResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeChangeMirrorModeProc: {
                boolean isValidConvertRequest = false;
                CLDBProto.VolumeChangeMirrorModeRequest vcmmReq = null;
                try {
                    vcmmReq = CLDBProto.VolumeChangeMirrorModeRequest.parseFrom(request);
                    // Status 0 is the only outcome that leads to forwarding below.
                    CLDBProto.VolumeChangeMirrorModeResponse vcmmResp = volumeChangeMirrorMode(c, vcmmReq);
                    isValidConvertRequest = (vcmmResp.getStatus() == 0);
                    auditOperation(c, vcmmResp.getStatus());
                    Rpc.sendReply(c, vcmmResp);

                    // The client has its reply before the request is forwarded. A zero status is
                    // the only thing that triggers conversion.
                    if (isValidConvertRequest) {// validate the response, only then forward request to volumeMirror
                        // convertVolume always gets a request with a volume id. When the client
                        // sent only a name, the id is resolved from the volume map.
                        if (!vcmmReq.hasVolumeId()) {
                            vcmmReq = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder(vcmmReq).
                                    setVolumeId(volumeMap.getVolumeIdFromName(vcmmReq.getVolumeName())).build();
                        }
                        VolumeInfoInMemory vInfo = volumeMap.getVolumeInfoInMemory(volumeMap.getVolumeIdFromName(vcmmReq.getVolumeName()));
                        // Protobuf messages are immutable, so the tier flag is added by copying
                        // the request into a new builder. Volumes with tier properties are
                        // forwarded with tierVolume set.
                        if(vInfo.getVolumeProperties().hasTierProps()) {
                            vcmmReq = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder(vcmmReq).setTierVolume(true).build();
                        }
                        volumeMirror.convertVolume(vcmmReq, cldbCreds, false, cldbPort, c.binding);
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeChangeMirrorModeResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            }
            case VolumeUnMountProc:
                try {
                    CLDBProto.VolumeUnMountRequest vumReq = CLDBProto.VolumeUnMountRequest.parseFrom(request);
                    CLDBProto.VolumeUnMountResponse vumResp = volumeManager.unmountVolume(c, vumReq);
                    auditOperation(c, vumResp.getStatus());
                    Rpc.sendReply(c, vumResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeUnMountResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeShowMountsProc:
                try {
                    CLDBProto.VolumeShowMountsRequest vsmReq = CLDBProto.VolumeShowMountsRequest.parseFrom(request);
                    CLDBProto.VolumeShowMountsResponse vsmResp = volumeManager.showVolumeMountInfo(c, vsmReq);
                    auditOperation(c, vsmResp.getStatus());
                    Rpc.sendReply(c, vsmResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeShowMountsResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeListProc:
                try {
                    CLDBProto.VolumeListRequest vReq = CLDBProto.VolumeListRequest.parseFrom(request);
                    CLDBProto.VolumeListResponse vResp = volumeList(c, vReq);
                    auditOperation(c, vResp.getStatus());
                    Rpc.sendReply(c, vResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeListResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case VolumePutInGfsckProc:
                try {
                    CLDBProto.VolumePutInGfsckRequest vumReq = CLDBProto.VolumePutInGfsckRequest.parseFrom(request);
                    CLDBProto.VolumePutInGfsckResponse vumResp = volumeManager.putVolumeInGfsckMode(c, vumReq);
                    auditOperation(c, vumResp.getStatus());
                    Rpc.sendReply(c, vumResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumePutInGfsckResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeRemoveFromGfsckProc:
                try {
                    CLDBProto.VolumeRemoveFromGfsckRequest vumReq = CLDBProto.VolumeRemoveFromGfsckRequest.parseFrom(request);
                    CLDBProto.VolumeRemoveFromGfsckResponse vumResp = volumeManager.removeVolumeFromGfsckMode(c, vumReq);
                    auditOperation(c, vumResp.getStatus());
                    Rpc.sendReply(c, vumResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeRemoveFromGfsckResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case VolumeContainersMapProc:
                try {
                    CLDBProto.VolumeContainersMapRequest vcmReq = CLDBProto.VolumeContainersMapRequest.parseFrom(request);
                    // The handler receives only the request, without the call context.
                    CLDBProto.VolumeContainersMapResponse vcmResp = volumeManager.volumeContainersMap(vcmReq);
                    auditOperation(c, vcmResp.getStatus());
                    Rpc.sendReply(c, vcmResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeContainersMapResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case VolumeMoveProc:
                try {
                    CLDBProto.VolumeMoveRequest vmvReq = CLDBProto.VolumeMoveRequest.parseFrom(request);
                    CLDBProto.VolumeMoveResponse vmvResp = volumeManager.moveVolume(c, vmvReq);
                    auditOperation(c, vmvResp.getStatus());
                    Rpc.sendReply(c, vmvResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeMoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case VolumeBalanceProc:
                try {
                    CLDBProto.VolumeBalanceRequest volBalRequest = CLDBProto.VolumeBalanceRequest.parseFrom(request);
                    CLDBProto.VolumeBalanceResponse response = volumeManager.balanceVolume(c, volBalRequest);
                    auditOperation(c, response.getStatus());
                    Rpc.sendReply(c, response);
                } catch (Throwable e) {
                    int error = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeBalanceResponse.newBuilder().setStatus(error).build());
                }
                break;
            case VolumeDareClearProc:
                try {
                    CLDBProto.VolumeDareClearRequest dareRequest = CLDBProto.VolumeDareClearRequest.parseFrom(request);
                    CLDBProto.VolumeDareClearResponse response = volumeManager.updateDare(c, dareRequest);
                    auditOperation(c, response.getStatus());
                    Rpc.sendReply(c, response);
                } catch (Throwable e) {
                    int error = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeDareClearResponse.newBuilder().setStatus(error).build());
                }
                break;
            case VolumeFixPromotedProc: {

                // This case has no try block. A parse error or a failure in the handler leaves
                // this method as an exception, and no error reply or audit is sent from here.
                CLDBProto.VolumeFixPromotedRequest promotedVolumeFixReq = CLDBProto.VolumeFixPromotedRequest.parseFrom(request);
                CLDBProto.VolumeFixPromotedResponse response =
                        volumeManager.fixPromotedVolumeMirrorInfo(promotedVolumeFixReq.getVolumeName());
                auditOperation(c, response.getStatus());
                Rpc.sendReply(c, response);
                break;
            }

            case StartVolumeTierOpProc:
                try {
                    CLDBProto.StartVolumeTierOpRequest voReq =  CLDBProto.StartVolumeTierOpRequest.parseFrom(request);
                    // Credentials from the request are used when present. Otherwise null is passed
                    // along with the call context.
                    Security.CredentialsMsg creds = getUserCreds(c, voReq.hasCreds() ? voReq.getCreds() : null);
                    CLDBProto.StartVolumeTierOpResponse voResp = tierGatewayHandler.processVolumeTierCmd(c,
                            creds, true, voReq);
                    auditOperation(c, voResp.getStatus());
                    Rpc.sendReply(c, voResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.StartVolumeTierOpResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case UpdateTaskStatusProc:
                try {
                    CLDBProto.UpdateTaskStatusRequest utReq = CLDBProto.UpdateTaskStatusRequest.parseFrom(request);
                    CLDBProto.UpdateTaskStatusResponse utResp = tierGatewayHandler.updateTaskStatus(c, utReq);
                    auditOperation(c, utResp.getStatus());
                    Rpc.sendReply(c, utResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.UpdateTaskStatusResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case GetTierVolumePropertiesProc:
                try {
                    CLDBProto.GetTierVolumePropsRequest gtReq = CLDBProto.GetTierVolumePropsRequest.parseFrom(request);
                    CLDBProto.GetTierVolumePropsResponse gtResp = tierGatewayHandler.getTierVolumeProps(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetTierVolumePropsResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case VolumeTierGatewayProc:
                try {
                    CLDBProto.VolumeTierGatewayRequest gtReq = CLDBProto.VolumeTierGatewayRequest.parseFrom(request);
                    CLDBProto.VolumeTierGatewayResponse gtResp = tierGatewayHandler.getTierGateway(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeTierGatewayResponse.newBuilder().setStatus(err).build());
                }
                break;

            case GetTierEncryptionKeyProc:
                try {
                    CLDBProto.GetTierEncryptionKeyRequest teReq = CLDBProto.GetTierEncryptionKeyRequest.parseFrom(request);
                    CLDBProto.GetTierEncryptionKeyResponse teResp = volumeManager.tierEncryptionKeyLookup(c, teReq);
                    auditOperation(c, teResp.getStatus());
                    Rpc.sendReply(c, teResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetTierEncryptionKeyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case GetTierJobStatusProc:
                try {
                    CLDBProto.GetTierJobStatusRequest gtReq = CLDBProto.GetTierJobStatusRequest.parseFrom(request);
                    // Same credential rule as starting a tier operation: the request's credentials
                    // are used if present, otherwise null.
                    Security.CredentialsMsg creds = getUserCreds(c, gtReq.hasCreds() ? gtReq.getCreds() : null);
                    // Only the volume id and the resolved credentials are passed on; the call
                    // context is not.
                    CLDBProto.GetTierJobStatusResponse gtResp = tierGatewayHandler.getTierJobStatus(gtReq.getVolId(), creds);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetTierJobStatusResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case GetVolumeTierStatsProc:
                try {
                    CLDBProto.GetVolumeTierStatsRequest tsReq = CLDBProto.GetVolumeTierStatsRequest.parseFrom(request);
                    Security.CredentialsMsg creds = getUserCreds(c, tsReq.hasCreds() ? tsReq.getCreds() : null);
                    CLDBProto.GetVolumeTierStatsResponse tsResp = tierGatewayHandler.lookupTierStats(
                            tsReq.getVolId(), creds);
                    auditOperation(c, tsResp.getStatus());
                    Rpc.sendReply(c, tsResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetVolumeTierStatsResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case TierVolumeGatewayLookupProc:
                try {
                    CLDBProto.TierVolumeGatewayLookupRequest gtReq = CLDBProto.TierVolumeGatewayLookupRequest.parseFrom(request);
                    CLDBProto.TierVolumeGatewayLookupResponse gtResp = tierGatewayHandler.lookupTierVolumeGatewayState(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierVolumeGatewayLookupResponse.newBuilder().setStatus(err).build());
                }
                break;
            case TierGatewayLookupProc:
                try {
                    CLDBProto.TierGatewayLookupRequest gtReq = CLDBProto.TierGatewayLookupRequest.parseFrom(request);
                    CLDBProto.TierGatewayLookupResponse gtResp = tierGatewayHandler.lookupTierGatewayState(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierGatewayLookupResponse.newBuilder().setStatus(err).build());
                }
                break;

            case SlaveGatewayStatusProc:
                try {
                    CLDBProto.SlaveGatewayStatusRequest gtReq = CLDBProto.SlaveGatewayStatusRequest.parseFrom(request);
                    CLDBProto.SlaveGatewayStatusResponse gtResp = tierGatewayHandler.getSlaveGatewayStatus(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.SlaveGatewayStatusResponse.newBuilder().setStatus(err).build());
                }
                break;
            case MastGwFcrProc:
                try {
                    CLDBProto.MastGwFcrRequest gtReq = CLDBProto.MastGwFcrRequest.parseFrom(request);
                    CLDBProto.MastGwFcrResponse gtResp = tierGatewayHandler.processFcrRequest(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MastGwFcrResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CGReportProc:
                try {
                    CLDBProto.CGReportRequest req = CLDBProto.CGReportRequest.parseFrom(request);
                    // Container group reports are verified and answered, but not audited.
                    CLDBProto.CGReportResponse resp = cgManager.verifyCGReport(req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.CGReportResponse.newBuilder().setStatus(err).build());
                }
                break;

            case SecurityPolicyBulkAttachProc: {
                // Like the fix-promoted case, there is no try block here. Failures propagate out
                // of this method without an error reply or audit from this code.
                CLDBProto.SecurityPolicyBulkAttachRequest req = CLDBProto.SecurityPolicyBulkAttachRequest.parseFrom(request);
                CLDBProto.SecurityPolicyBulkAttachResponse response = volumeManager.attachSecurityPolicy(req);
                auditOperation(c, response.getStatus());
                Rpc.sendReply(c, response);
                break;
            }

            // Only volume-operation programs are expected here. Any other value is treated as
            // fatal and shuts down the CLDB, so a new procedure needs its own case before it is
            // routed to this method.
            default:
                // The guard only avoids building the log call when fatal logging is off; the
                // shutdown below happens either way.
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processVolumeOpRpc()");
                }
                getCLDB().shutdown("Unhandled RPC in the call to " + "processVolumeOpRpc()", null);
        }
    }

}

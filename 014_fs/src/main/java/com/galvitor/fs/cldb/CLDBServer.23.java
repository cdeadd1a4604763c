package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.AuditRecordLogger;
import com.galvitor.baseutils.audit.MirrorAuditRecordLogger;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Security;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * Dispatches CLDB RPCs by program number. Every handled case replies to the caller, including on
 * failure, unless the call is rejected.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

  ActiveVolumeMap volumeMap;

  Table tableStore;
  CLDBConfiguration conf;

  Security.CredentialsMsg cldbCreds;
  /**
   * Reference time for throttling the "non-secured client" warning. Every rejection path shares
   * it, so they all count against one interval.
   */
  long lastInsecureLogMsg = 0;


  private TedServer tedServer = null;

  private static final Logger LOG;

  private FCRProcessor fcrProcessor;
  private SnapshotProcessor snapshotProcessor;

  /**
   * Container reports are accepted only from callers allowed to impersonate. Others are rejected
   * before the request bytes are parsed. Returns -1 on rejection and 0 otherwise, even when the
   * reply carries an error status.
   */
  private int processContainerReportRpc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
    if (!c.allowsImpersonation) {
      if (LOG.isWarnEnabled()) {
        // A nonzero result means more than Util.MIN has passed since the last warning. It becomes
        // the new reference, which limits logging to one warning per interval. Rejection happens
        // either way.
        long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
        if (tmp != 0) {
          lastInsecureLogMsg = tmp;
          LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
        }
      }
      // Return right after rejecting so that no reply is also sent for this call.
      Rpc.rejectCall(c);
      return -1;
    }

    switch(prog) {
      case FileServerActiveContainerReportProc: {
        try {
          CLDBProto.FileServerActiveContainerReportRequest fsacreq = CLDBProto.FileServerActiveContainerReportRequest.parseFrom(request);
          CLDBProto.FileServerActiveContainerReportResponse fsacresp = fileServerActiveContainerReport(c, fsacreq);
          Rpc.sendReply(c, fsacresp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.FileServerActiveContainerReportResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
        }
        break;
      }
      case FileServerReadwriteCidMapsProc:
      case FileServerVolumeListProc:
      case FileServerSnapshotCidMapsProc: {
        // These three procedures are parsed and answered by fcrProcessor itself, so no reply is
        // sent here.
        fcrProcessor.processFcr(prog, c, request);
        break;
      }
      default: {
        if (LOG.isFatalEnabled()) {
          LOG.fatal("Unhandled RPC in the call to processContainerReportRpc()");
        }
        // An unrouted program number shuts the CLDB down rather than leaving the caller without a
        // reply. The method still returns 0 afterward.
        getCLDB().shutdown("Unhandled RPC in the call to processContainerReportRpc()", null);
      }
    }
    return 0;
  }

  /**
   * Only some cases are audited (size update, remove, restore, restore status, list, preserve),
   * and only on the success path. Error replies built in a catch block are never audited.
   */
  private int processSnapshotRpc(CLDBProto.CLDBProg prog,
                                 RpcCallContext c,
                                 byte[] request) throws Exception {
    switch(prog) {
      case SnapshotLookupProc: {
        try {
          CLDBProto.SnapshotLookupRequest sslReq =
                  CLDBProto.SnapshotLookupRequest.parseFrom(request);
          CLDBProto.SnapshotLookupResponse sslResp = snapshotProcessor.snapshotLookup(sslReq);
          checkModeAndSendReply(c, sslResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotLookupResponse.newBuilder()
                  .setCreds(cldbCreds)
                  .setStatus(err)
                  .build());
        }
        break;
      }
      case SnapshotSizeUpdateProc: {
        try {
          CLDBProto.SnapshotSizeUpdateRequest req =
              CLDBProto.SnapshotSizeUpdateRequest.parseFrom(request);

          CLDBProto.SnapshotSizeUpdateResponse resp =
              SnapshotSizeProcessor.getInstance().processSnapshotSizeUpdateRequest(req);
          auditOperation(c, resp.getStatus());
          Rpc.sendReply(c, resp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotsPreserveResponse.newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotRemoveProc: {
        // When tedServer exists and event 1403 is enabled, a stored return value for
        // SnapshotRemoveProc replaces the real removal. The reply then carries only that status. A
        // null value falls through to normal processing.
        if (tedServer != null && tedServer.eventEnabled(1403)) {
          Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.SnapshotRemoveProc.getNumber());
          if (ret != null) {
            Rpc.sendReply(c, CLDBProto.SnapshotRemoveResponse.newBuilder().setStatus(ret).build());
            break;
          }
        }
        try {
          CLDBProto.SnapshotRemoveRequest srReq =
                  CLDBProto.SnapshotRemoveRequest.parseFrom(request);
          CLDBProto.SnapshotRemoveResponse srResp = snapshotProcessor.snapshotRemove(c, srReq);
          auditOperation(c, srResp.getStatus());
          Rpc.sendReply(c, srResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotRemoveResponse.newBuilder()
                  .setCreds(cldbCreds)
                  .setStatus(err)
                  .build());
        }
        break;
      }
      case SnapshotRestoreProc: {
        try {
          CLDBProto.SnapshotRestoreRequest srReq =
              CLDBProto.SnapshotRestoreRequest.parseFrom(request);
          CLDBProto.SnapshotRestoreResponse srResp = snapshotProcessor.snapshotRestore(c, srReq);
          auditOperation(c, srResp.getStatus());
          Rpc.sendReply(c, srResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotRestoreResponse.newBuilder()
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotRestoreStatusProc: {
        try {
          CLDBProto.SnapshotRestoreStatusRequest srReq =
              CLDBProto.SnapshotRestoreStatusRequest.parseFrom(request);
          CLDBProto.SnapshotRestoreStatusResponse srResp = snapshotProcessor.snapshotRestoreStatus(c, srReq);
          auditOperation(c, srResp.getStatus());
          Rpc.sendReply(c, srResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotRestoreStatusResponse.newBuilder()
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotCreateInitProc: {
        try {
          // The three snapshot-create steps require impersonation. The check is inside the try
          // block, but rejection returns directly and never reaches the catch.
          if(c.allowsImpersonation) {
            CLDBProto.SnapshotCreateInitRequest sciReq =
                CLDBProto.SnapshotCreateInitRequest.parseFrom(request);
            CLDBProto.SnapshotCreateInitResponse sciResp = snapshotProcessor.snapshotCreateInit(sciReq);
            Rpc.sendReply(c, sciResp);
          } else {
            if(LOG.isWarnEnabled()) {
              long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
              if (tmp != 0) {
                lastInsecureLogMsg = tmp;
                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
              }
            }
            Rpc.rejectCall(c);
            return -1;
          }
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotCreateInitResponse.
              newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotCreateAllocCidsProc: {
        try {
          if (c.allowsImpersonation) {
            CLDBProto.SnapshotCreateAllocCidsRequest scacReq =
                CLDBProto.SnapshotCreateAllocCidsRequest.parseFrom(request);
            CLDBProto.SnapshotCreateAllocCidsResponse scacResp = snapshotProcessor.allocateSnapshotCids(scacReq);
            Rpc.sendReply(c, scacResp);
          } else {
            if(LOG.isWarnEnabled()) {
              long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
              if (tmp != 0) {
                lastInsecureLogMsg = tmp;
                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
              }
            }
            Rpc.rejectCall(c);
            return -1;
          }
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotCreateAllocCidsResponse.
              newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotCreateDoneProc: {
        try {
          if(c.allowsImpersonation) {
            CLDBProto.SnapshotCreateDoneRequest scdReq =
                CLDBProto.SnapshotCreateDoneRequest.parseFrom(request);
            CLDBProto.SnapshotCreateDoneResponse scdResp = snapshotProcessor.snapshotCreateDone(scdReq);
            Rpc.sendReply(c, scdResp);
          } else {
            if(LOG.isWarnEnabled()) {
              long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
              if (tmp != 0) {
                lastInsecureLogMsg = tmp;
                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
              }
            }
            Rpc.rejectCall(c);
            return -1;
          }
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotCreateDoneResponse.
              newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotListProc: {
        try {
          CLDBProto.SnapshotListRequest slReq =
                  CLDBProto.SnapshotListRequest.parseFrom(request);
          CLDBProto.SnapshotListResponse slResp = snapshotProcessor.snapshotList(c, slReq);
          auditOperation(c, slResp.getStatus());
          Rpc.sendReply(c, slResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotListResponse.
                  newBuilder()
                  .setCreds(cldbCreds)
                  .setStatus(err)
                  .build());
        }
        break;
      }
      case SnapshotContainersMapProc: {
        try {
          CLDBProto.SnapshotContainersMapRequest scmReq =
                  CLDBProto.SnapshotContainersMapRequest.parseFrom(request);
          CLDBProto.SnapshotContainersMapResponse scmResp = snapshotProcessor.snapshotContainersMap(scmReq);
          Rpc.sendReply(c, scmResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotContainersMapResponse.
                  newBuilder()
                  .setCreds(cldbCreds)
                  .setStatus(err)
                  .build());
        }
        break;
      }
      case SnapshotUpdateProc: {
        try {
          CLDBProto.SnapshotUpdateRequest suReq = CLDBProto.SnapshotUpdateRequest.parseFrom(request);
          CLDBProto.SnapshotUpdateResponse suResp = snapshotProcessor.snapshotUpdate(c, suReq);
          Rpc.sendReply(c, suResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotUpdateResponse.
              newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotsPreserveProc: {
        try {
          CLDBProto.SnapshotsPreserveRequest spReq = CLDBProto.SnapshotsPreserveRequest.parseFrom(request);
          CLDBProto.SnapshotsPreserveResponse spResp = snapshotProcessor.snapshotPreserve(c, spReq);
          auditOperation(c, spResp.getStatus());
          Rpc.sendReply(c, spResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotsPreserveResponse.
              newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      default: {
        if (LOG.isFatalEnabled()){
          LOG.fatal("Unhandled RPC in the call to processSnapshotRpc()");
        }
        getCLDB().shutdown("Unhandled RPC in the call to processSnapshotRpc()", null);
      }
    }
    return 0;
  }

  /**
   * Audits into the general audit log, subject to the rules in logAuditOperation.
   */
  public void auditOperation(RpcCallContext c, int status) {
    logAuditOperation(c, status, AuditRecordLogger.getInstance());
  }

  private void auditMirrorOperation(RpcCallContext c, int status) {
    logAuditOperation(c, status, MirrorAuditRecordLogger.getInstance());
  }

  /**
   * A record is written when "mapr.audit.cluster.mgmt.ops" is exactly "1" and the call is not
   * local, or whenever the record is flagged force-audit. Because && binds tighter than ||,
   * force-audit applies even to local calls and when the setting is absent.
   */
  private void logAuditOperation(RpcCallContext c, int status, AuditRecordLogger recordLogger) {

    AuditRecord auditRecord = getAuditRecord();
    /* Check if cluster mgmt ops are enabled for auditing */
    String value = tableStore.getConfigValue("mapr.audit.cluster.mgmt.ops");
    if (value != null && value.equals("1") && !c.isLocal || auditRecord.getForceAudit()) {
      auditRecord.setStatus(status);
      recordLogger.logAuditRecord(auditRecord);
    }

    // The record is cleared whether or not it was logged, so nothing carries over into the next
    // audit.
    auditRecord.clear();
  }

  /**
   * An explicit volume id always wins, and the request is returned unchanged. Only when the id is
   * absent is it looked up from the volume name and copied into a rebuilt request. The same rule
   * applies to every overload below.
   */
  private CLDBProto.MirrorStartRequest setVolumeIdIfNotSet(CLDBProto.MirrorStartRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorStartRequest.Builder nReq = CLDBProto.MirrorStartRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }

  private CLDBProto.MirrorDumpRestoreUpdateRequest setVolumeIdIfNotSet(CLDBProto.MirrorDumpRestoreUpdateRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorDumpRestoreUpdateRequest.Builder nReq = CLDBProto.MirrorDumpRestoreUpdateRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }

  private CLDBProto.MirrorDumpGetMirrorIdRequest setVolumeIdIfNotSet(CLDBProto.MirrorDumpGetMirrorIdRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorDumpGetMirrorIdRequest.Builder nReq = CLDBProto.MirrorDumpGetMirrorIdRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }

  private CLDBProto.MirrorDumpInitResyncRequest setVolumeIdIfNotSet(CLDBProto.MirrorDumpInitResyncRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorDumpInitResyncRequest.Builder nReq = CLDBProto.MirrorDumpInitResyncRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }

  private CLDBProto.MirrorStopRequest setVolumeIdIfNotSet(CLDBProto.MirrorStopRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorStopRequest.Builder nReq = CLDBProto.MirrorStopRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }

  private CLDBProto.MirrorValidateStartRequest setVolumeIdIfNotSet(CLDBProto.MirrorValidateStartRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorValidateStartRequest.Builder nReq = CLDBProto.MirrorValidateStartRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }
}

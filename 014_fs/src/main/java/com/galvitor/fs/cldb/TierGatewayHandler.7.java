package com.galvitor.fs.cldb;

import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Answers gateway state lookups and processes the gateway's FCR (volume task status) reports,
 * comparing them with the CLDB's own view of each tiered volume.
 */
public class TierGatewayHandler {

  private static final Logger LOG = LogManager.getLogger(TierGatewayHandler.class);

  private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private final TierTaskStore tierStore = TierTaskStore.getInstance();

  private final VolumeManager volumeManager;
  private final ActiveVolumeMap  volumeMap;
  private final ServerCommandsQueue gatewayWorkAllocator;
  private Topology topology;

  private ReadWriteLock gatewayLock;

  private Map<Long, TierGateway> gatewayIdToTGMap;

  public CLDBProto.TierVolumeGatewayLookupResponse lookupTierVolumeGatewayState(
                    RpcCallContext c, CLDBProto.TierVolumeGatewayLookupRequest tgReq) throws Exception {
    CLDBProto.TierVolumeGatewayLookupResponse.Builder resp
                    = CLDBProto.TierVolumeGatewayLookupResponse.newBuilder().setStatus(0);
    // The read lock holds for the whole loop, so every volume's gateway lookup sees one consistent
    // gateway map.
    gatewayLock.readLock().lock();
    try {
      // A set, so a volume id returned by both the active and the inactive tiered lists is
      // reported once.
      Set<Integer> volList = new HashSet<>();
      if (tgReq.hasVolName()) {
        LOG.debug("Looking up gw state for vol: {}", tgReq.getVolName());
        int volId = volumeMap.getVolumeIdFromName(tgReq.getVolName());
        if (volId < 0) {
          LOG.error("No volId for vol: {}", tgReq.getVolName());
          // With a named volume, failures set a non-zero status. With all volumes, bad entries are
          // skipped and the status stays 0.
          return resp.setStatus(2).build();
        }
        volList.add(new Integer(volId));
      } else {
        LOG.debug("Looking up gw state for all vols.");
        volList.addAll(volumeMap.getActiveVolumeIds());
        volList.addAll(volumeMap.getInactiveTieredVolumeIds());
      }
      for (Integer volId : volList) {
        // Reread volume props
        CLDBProto.VolumeProperties volProps =
                volumeManager.getVolumeProperties(volId);
        if (volProps == null) {
          if (tgReq.hasVolName()) {
            LOG.error("No volId for vol: {}", tgReq.getVolName());
            resp.setStatus(2);
          }
          continue;
        }
        // Check if still a tiering vol
        if (!volProps.getIsTierOffloadEnable()) {
          if (tgReq.hasVolName()) {
            LOG.error("Vol is not tiering enabled, vol name:{}", tgReq.getVolName());
            resp.setStatus(22);
          }
          continue;
        }
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId.intValue(), true);
        if (volInfo == null) {
          if (tgReq.hasVolName()) {
            resp.setStatus(2);
          }
          continue;
        }
        CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
        CLDBProto.TierVolumeGatewayLookupAssignState.Builder volState
                = CLDBProto.TierVolumeGatewayLookupAssignState.newBuilder()
                .setVolumeId(volId).setVolName(volProps.getVolumeName())
                .setGwAssignState(gwState)
                .setAssignSuspended(volInfo.isVolumeTieringSuspended());
        if (volInfo.revokeInProgress()) {
          volState.setAssignmentOwner(volInfo.revokeSmOwner().name());
        } else {
          volState.setAssignmentOwner("None");
        }
        // Gateway ids that are not in the map yield null. Such a gateway is reported inactive, and
        // its name comes from gwName(null).
        TierGateway currentGateway = getTierGateway(gwState.getGatewayId());
        if (currentGateway != null) {
          volState.setCurrGwActive(currentGateway.isActive());
        } else {
          volState.setCurrGwActive(false);
        }
        volState.setCurrGwName(gwName(currentGateway));
        TierGateway propGw = getTierGateway(gwState.getProposedGwId());
        if (propGw != null) {
          volState.setPropGwActive(propGw.isActive());
        } else {
          volState.setPropGwActive(false);
        }
        volState.setPropGwName(gwName(propGw));
        resp.addVolAssignStates(volState.build());
      }
    } finally {
      gatewayLock.readLock().unlock();
    }
    LOG.debug("Returning vol-gw status");
    return resp.build();
  }

  public CLDBProto.TierGatewayLookupResponse lookupTierGatewayState(
                    RpcCallContext c, CLDBProto.TierGatewayLookupRequest tgReq) throws Exception {
    CLDBProto.TierGatewayLookupResponse.Builder resp
                  = CLDBProto.TierGatewayLookupResponse.newBuilder().setStatus(0);
    gatewayLock.readLock().lock();
    try {
      Set<Long> gwIds = new HashSet<>();
      if (tgReq.hasGatewayId()) {
        LOG.debug("Returning state for gwId: {}", tgReq.getGatewayId());
        gwIds.add(tgReq.getGatewayId());
      } else {
        LOG.debug("Returning state for all gws.");
        // Ids are copied under the read lock, and each one is looked up again through
        // getTierGateway.
        gwIds.addAll(gatewayIdToTGMap.keySet());
      }
      for (Long gwId : gwIds) {
        TierGateway gateway = getTierGateway(gwId.longValue());
        if (gateway == null) {
          if (tgReq.hasGatewayId()) {
            LOG.error("No gw with id: {}", tgReq.getGatewayId());
            resp.setStatus(2);
          }
          continue;
        }
        CLDBProto.TierGatewayLookupGwState.Builder gwState
                = CLDBProto.TierGatewayLookupGwState.newBuilder()
                           .setGatewayId(gateway.getGatewayId())
                           .setName(gwName(gateway))
                           .setActive(gateway.isActive());
        gateway.populateVolumesAssignmentState(gwState);
        resp.addGateways(gwState.build());
      }
    } finally {
      gatewayLock.readLock().unlock();
    }
    LOG.debug("Returning gw status");
    return resp.build();
  }

  // Outcome of comparing a gateway's FCR volume state with the CLDB's view
  class FcrCheckResult {
    String errMsg;
    CLDBProto.MastGwFcrVolStatus cldbVolStatus;
  }

  /**
   * Returns true when the gateway's report for a volume disagrees with the CLDB, and puts the
   * reason in result.errMsg. result.cldbVolStatus is filled before any check can return, so the
   * caller can always send the CLDB's view back in a verify command.
   */
  private boolean hasFcrConflict(
                    int volId, long fcrGwId,
                    VolumeInfoInMemory volInfo,
                    boolean fcrVolTaskRunning, CLDBProto.VolumeTierOp fcrOpType,
                    boolean fcrAbortInProgress,
                    FcrCheckResult result) {
    boolean conflict = false;
    boolean offTaskRunning = false;
    boolean offAip = false;
    boolean compTaskRunning = false;
    boolean compAip = false;

    CLDBProto.VolumeTierOp offloadOpType = CLDBProto.VolumeTierOp.TIEROP_NONE;
    CLDBProto.MastGwFcrVolStatus.Builder volStatus =
            CLDBProto.MastGwFcrVolStatus.newBuilder();

    result.errMsg = "";
    result.cldbVolStatus = null;

    CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
    long gatewayId = gwState.getGatewayId();
    long propGwId = gwState.getProposedGwId();
    CLDBProto.TierGatewayAssignState currState = gwState.getAssignState();

    // Check for offload task running
    CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
    if (oTask != null) {
      offloadOpType = oTask.getOp();
      CLDBProto.OffloadTaskState tState = oTask.getState();
      // Paused and init/start count as running, and only ABORT_START also counts as abort in
      // progress. Finished states and any unlisted state leave both flags false.
      switch (tState) {
        case OFFLOAD_FAIL:
        case OFFLOAD_END:
        case OFFLOAD_ABORT_END:
          offTaskRunning = false;
          offAip = false;
          break;

        case OFFLOAD_PAUSED:
          offTaskRunning = true;
          offAip = false;
          break;

        case OFFLOAD_INIT:
        case OFFLOAD_START:
          offTaskRunning = true;
          offAip = false;
          break;

        case OFFLOAD_ABORT_START:
          offTaskRunning = true;
          offAip = true;
          break;

        default:
          break;
      }
    }

    // Check for compaction task running
    CLDBProto.CompactionTask cTask = tierStore.compactionTaskLookup(volId);
    if (cTask != null) {
      CLDBProto.CompactionTaskState tState = cTask.getState();
      switch (tState) {
        case COMPACTION_INIT:
        case COMPACTION_START:
          compTaskRunning = true;
          compAip = false;
          break;

        case COMPACTION_FAIL:
        case COMPACTION_END:
        case COMPACTION_ABORT_END:
          compTaskRunning = false;
          compAip = false;
          break;

        case COMPACTION_ABORT_START:
          compTaskRunning = true;
          compAip = true;
          break;

        case COMPACTION_PAUSED:
            compTaskRunning = true;
            compAip = false;
            break;

        default:
          break;
      }
    }

    // Update FCR vol status
    volStatus.setVolumeId(volId);
    // When both an offload and a compaction task exist, the CLDB view reports the compaction.
    if (compTaskRunning) {
      volStatus.setVolTaskRunning(true).setVolOpType(CLDBProto.VolumeTierOp.COMPACTION)
              .setVolAbortInProgress(compAip);
    } else if (offTaskRunning) {
      volStatus.setVolTaskRunning(true).setVolOpType(offloadOpType).setVolAbortInProgress(offAip);
    } else {
      volStatus.setVolTaskRunning(false);
    }
    result.cldbVolStatus = volStatus.build();

    if (LOG.isDebugEnabled()) {
      logAvMsgDebug(volId, "fcr, fcrGwId:" + fcrGwId +
              ", fcrVolRunning: " + fcrVolTaskRunning + ", fcrOpType: " + fcrOpType +
              ", fcrAip: " + fcrAbortInProgress);
      logAvMsgDebug(volId, "cldb, gwId: " + gatewayId +
              ", pGwId: " + propGwId +
              ", off running: " + offTaskRunning + ", optype: " + offloadOpType +
              ", offAip: " + offAip +
              ", comp running: " + compTaskRunning + ", compAip: " + compAip
      );
    }

    // Now check for gw id. If no currGw, then use propGwId
    long gwIdToCheck = (gatewayId != TierGateway.INVALID_TIER_GATEWAY_ID) ? gatewayId : propGwId;
    if (gwIdToCheck != fcrGwId) {
      result.errMsg = "Gateway ID mismatch, CLDB gwId: " + gatewayId + ", propGwId: " + propGwId
              + ", gw fcr gwId: " + fcrGwId + ", assign state: " + currState;
      return true;
    }

    // When the gateway reports a running task, the CLDB must have exactly one task of the same
    // kind running, with a matching op type for offload and a matching abort flag.
    if (fcrVolTaskRunning) {
      // Check if task is running
      if (!offTaskRunning && !compTaskRunning) {
        result.errMsg = "Task state mismatch, cldb: no task running, gw fcr: task running"
                + ", fcr op type: " + fcrOpType;
        return true;
      } else if (fcrOpType == CLDBProto.VolumeTierOp.COMPACTION) {
        // Check if compaction is running only, fcr and task opType match
        if (compTaskRunning && !offTaskRunning) {
          // Check for abort in progress
          if (fcrAbortInProgress != compAip) {
            result.errMsg = "Compaction Abort state mismatch, CLDB abort state: " + compAip
                    + ", GW FCR abort state: " + fcrAbortInProgress;
            return true;
          }
        } else {
          if (offTaskRunning) {
            result.errMsg = "Task state mismatch, CLDB task: offload, opType: " + offloadOpType
                    + ", GW FCR task: compaction";
          } else {
            result.errMsg = "Task state mismatch, CLDB: compaction not running, GW FCR: compaction running";
          }
          return true;
        }
      } else {
        // Check if only offload task is running in offload mode
        if (offTaskRunning && !compTaskRunning) {
          // offload opType must match
          if (fcrOpType != offloadOpType) {
            result.errMsg = "Task state mismatch, CLDB optype: " + offloadOpType
                    + ", GW FCR optype: " + fcrOpType;
            return true;
          }
          if (fcrAbortInProgress != offAip) {
            result.errMsg = "Offload abort state mismatch, CLDB abort state: " + offAip
                    + ", GW FCR abort state: " + fcrAbortInProgress;
            return true;
          }
        } else {
          if (compTaskRunning) {
            result.errMsg = "Task state mismatch, CLDB task: compaction, GW FCR task: offload"
              + ", opType: " + fcrOpType;
          } else {
            result.errMsg = "Task state mismatch, CLDB task: no offload task running"
              + ", GW FCR task: offload, opType: " + fcrOpType;
          }
          return true;
        }
      }
    } else {
      // gw fcr task false
      // If cldb task running, or cldb task abort in progress
      // or comp abort in progress, log a conflict
      if (offTaskRunning || compTaskRunning || offAip || compAip) {
        result.errMsg = "Task state mismatch, CLDB task state: true, GW FCR task state: false";
        return true;
      }
    }
    return false;
  }

  /**
   * Conflict handling has two steps. For an unverified FCR, the CLDB's view of each conflicting
   * volume goes back to the gateway in a verify command. If an FCR sent in reply to that
   * verification still conflicts, an alarm is raised. The write lock is held because the gateway's
   * conflict count and its FCR interval flag are changed here.
   */
  public CLDBProto.MastGwFcrResponse
  processFcrRequest(RpcCallContext c, CLDBProto.MastGwFcrRequest req) throws Exception {
    CLDBProto.MastGwFcrResponse.Builder resp
                  = CLDBProto.MastGwFcrResponse.newBuilder().setStatus(0);

    gatewayLock.writeLock().lock();
    try {
      long gatewayId = 0;
      long cldbTimeSeconds = 0;
      boolean verifiedFcr = false;
      String alarmVolsStr = "";
      int nVolsWithFcrConflict = 0;
      boolean lastReqInBatch = false;

      if (!req.hasGatewayId()) {
        return resp.setStatus(22).build(); // EINVAL
      }
      gatewayId = req.getGatewayId();
      TierGateway tg = gatewayIdToTGMap.get(gatewayId);
      if (tg == null) {
        logAvMsgDebug(0, "invalid gw id, given gwId: " + gatewayId);
        return resp.setStatus(22).build(); // EINVAL
      }
      if (req.hasCldbTimeSeconds()) {
        cldbTimeSeconds = req.getCldbTimeSeconds();
      }
      if (req.hasVerifyVolStatus()) {
        verifiedFcr = req.getVerifyVolStatus();
      }
      if (req.hasLastReqInBatch()) {
        lastReqInBatch = req.getLastReqInBatch();
      }
      CLDBProto.MastGwVerifyFcrVolStatus.Builder verifyVolStatus = null;
      // Built only for unverified requests. It is dereferenced only on the unverified path, where
      // it is non-null.
      if (!verifiedFcr) {
        verifyVolStatus = CLDBProto.MastGwVerifyFcrVolStatus.newBuilder();
      }
      logAvMsgDebug(0, "Got FCR from gwId: " + gatewayId + ", gw: " + tg.getHostname() +
              ", verified: " + verifiedFcr + ", last: " + lastReqInBatch +
              ", nvols: " + req.getVolStatusCount());
      //
      // do processing
      // Not doing timestamp check!
      //
      FcrCheckResult fcrResult = new FcrCheckResult();
      fcrResult.cldbVolStatus = null;
      for (int i = 0; i < req.getVolStatusCount(); i++) {
        CLDBProto.MastGwFcrVolStatus volStatus = req.getVolStatus(i);
        int volId = 0;
        boolean volTaskRunning = false;
        // Used only when the gateway reports a running task. Otherwise hasFcrConflict ignores the
        // op type.
        CLDBProto.VolumeTierOp opType = CLDBProto.VolumeTierOp.OFFLOAD;
        boolean abortInProgress = false;

        if (!(volStatus.hasVolumeId() && volStatus.hasVolTaskRunning())) {
          // volId is still 0 here, so this entry is logged against volume 0.
          logAvMsgDebug(volId, "Invalid FcrVolStatus, no volId, or volTask state");
          continue;
        }
        volId = volStatus.getVolumeId();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
          logAvMsgDebug(volId, "Unable to find volId state for FCR check");
          continue;
        }
        volTaskRunning = volStatus.getVolTaskRunning();
        if (volTaskRunning) {
          if (!volStatus.hasVolOpType()) {
            logAvMsgDebug(volId, "Invalid FcrVolStatus, no opType");
            continue;
          }
          opType = volStatus.getVolOpType();
          if (volStatus.hasVolAbortInProgress()) {
            abortInProgress = volStatus.getVolAbortInProgress();
          }
        }
        // Check if the tiering state matches
        boolean conflict = hasFcrConflict(volId, gatewayId, volInfo, volTaskRunning, opType,
                abortInProgress, fcrResult);
        if (conflict) {
          ++nVolsWithFcrConflict;
          if (verifiedFcr) {
            LOG.error("MastGateway FCR conflict, volId: {} {}", volId, fcrResult.errMsg);
            // Conflict even though CLDB requested the verification
            // raise alarm. Max 5 vol ids
            if (nVolsWithFcrConflict <= 5) {
              if (nVolsWithFcrConflict == 1) {
                alarmVolsStr = "" + volId;
              } else {
                alarmVolsStr = alarmVolsStr + ", " + volId;
              }
            }
          } else {
            // Conflict detected, request verification of volume state
            logAvMsg(volId, "MastGateway FCR to verify, " + fcrResult.errMsg);
            verifyVolStatus.addVolStatus(fcrResult.cldbVolStatus);
          }
        }
      }
      // Conflict detected, raise alarm or send verify message
      if (nVolsWithFcrConflict != 0) {
        if (verifiedFcr) {
          // Raise alarm
          alarmVolsStr = alarmVolsStr + " and possibly more vols";
          logAvMsg(0, "Raising alarm, gwId: " + gatewayId + ", gw: " + tg.getHostname() +
                  ", nvols: " + nVolsWithFcrConflict);
          String msg = "Detected MastGateway FCR conflict: " + tg.getHostname()
                  + ", gwId: " + gatewayId + ", vols: " + alarmVolsStr;
          // The gateway id is used directly as the topology server id to find the alarm handle. If
          // there is no server or no handle, no alarm is raised.
          Server s = topology.getServer(gatewayId);
          if (s != null) {
            NodeAlarms nAlarms = s.getAlarmHandle();
            if (nAlarms != null) {
              nAlarms.raiseAlarm(Common.AlarmId.NODE_ALARM_MASTGATEWAY_FCR_MISMATCH,
                      null, msg);
            }
          }
        } else {
          // Only unverified conflicts are added to the gateway's batch count, and that count
          // decides whether the alarm is cleared at the end of the batch.
          tg.addNumFcrConflicts(nVolsWithFcrConflict);
          // Send verify message
          logAvMsg(0, "Sending verify to gwId: " + gatewayId + ", gw: " + tg.getHostname() +
                  ", nvols: " + nVolsWithFcrConflict);
          CLDBProto.FileServerCommand fsWork = null;
          fsWork = CLDBProto.FileServerCommand.newBuilder()
                  .setWork(CLDBProto.FileServerCommand.FileServerWork.VERFIY_FCR_VOL_STATUS)
                  .setVerifyFcrVols(verifyVolStatus.build())
                  .build();
          // If queueing fails, the error is logged and the FCR still gets status 0. The conflict
          // count was already added above.
          try {
            gatewayWorkAllocator.addFileServerWorkUnit(gatewayId, fsWork);
          } catch (Exception e) {
            LOG.error("sending verify fcr vol status failed for gateway:{}, e:{}",
                    tg.printable(), e);
            // Failure is only logged, not rethrown
          }
        }
      }
      // check for last request, alarm clear
      if (lastReqInBatch) {
        // Clear alarm
        int nConflictsInBatch = tg.clearFcrConflicts();
        logAvMsgDebug(0, "last Req, gwId: " + gatewayId + ", gw: " + tg.getHostname() +
                ", nconflicts: " + nConflictsInBatch);
        if (nConflictsInBatch == 0) {
          Server s = topology.getServer(gatewayId);
          if (s != null) {
            NodeAlarms alarmObj = s.getAlarmHandle();
            if (alarmObj != null) {
              alarmObj.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_MASTGATEWAY_FCR_MISMATCH, null, null);
              logAvMsg(0, "clearing alarm, gwId: " + gatewayId + ", gw: " + tg.getHostname() +
                      ", nconflicts: " + nConflictsInBatch);
            }
          }
        }
      }
      // update new fcr interval, if it has been changed
      if (tg.getFcrIntervalChanged()) {
        logAvMsgDebug(0, "sending fcr interval, gwId: " + gatewayId + ", gw: " + tg.getHostname() +
                ", interval: " + conf.getParamMastGwFcrIntervalSecs());
        resp.setFcrIntervalSecs(conf.getParamMastGwFcrIntervalSecs());
        tg.setFcrIntervalChanged(false);
      }
    } finally {
      gatewayLock.writeLock().unlock();
    }
    return resp.build();
  }

  public CLDBProto.SlaveGatewayStatusResponse
  getSlaveGatewayStatus(RpcCallContext c, CLDBProto.SlaveGatewayStatusRequest req) throws Exception {
    CLDBProto.SlaveGatewayStatusResponse.Builder resp;
    resp = CLDBProto.SlaveGatewayStatusResponse.newBuilder()
                    .setStatus(0);
    // The four repeated fields are parallel lists in request order. An unknown id stops the loop
    // with status 22, and entries already added stay in the response.
    for (int i = 0; i < req.getGatewayIdCount(); i++) {
      TierGateway tg = gatewayIdToTGMap.get(req.getGatewayId(i));
      if (tg == null) {
        return resp.setStatus(22).build(); // EINVAL
      }
      resp.addGatewayId(tg.getGatewayId());
      resp.addIsDead(tg.isDead());
      resp.addIsReschedulable(tg.readyForVolReassignment());
      resp.addDeadTimeStamp(tg.getDeadTime());
    }
    return resp.build();
  }
}

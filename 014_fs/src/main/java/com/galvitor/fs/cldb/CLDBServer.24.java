package com.galvitor.fs.cldb;
import com.google.protobuf.CodedInputStream;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.jni.CldbNative;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.cldb.replication.ReplicationManager;
import com.galvitor.fs.cldb.replication.RoleBalancer;
import com.galvitor.fs.cldb.topology.DiskFullness;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.LoadTracker;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.util.CldbUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MutableInt;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

  Topology topology;
  Containers containers;
  ActiveVolumeMap volumeMap;
  ActiveContainersMap containersMap;
  ContainerCommandsQueue cntrCmdsQueue;
  ReplicationManager replicationManager;
  RoleBalancer roleBalancer;
  CLDBConfiguration conf;
  Security.CredentialsMsg cldbCreds;
  Map<Integer, Long> blacklistedAes;

  Security.Key cachedServerKey_ = null;
  Security.Key cachedClusterKey_ = null;

  private static final Logger LOG;

  private VolumeManager volumeManager;
  private ContainerReader containerReader;
  private StoragePoolManager spManager;

  /**
   * Serves admin dump requests. Status 0 means success, and 2 is returned when a named volume,
   * file server or container is not found. knownOp stays true except for the default case, which
   * returns 38.
   */
  public CLDBProto.DumpInfoResponse dumpInfo(CLDBProto.DumpInfoRequest req) {
    CLDBProto.DumpInfoResponse.Builder resp =
      CLDBProto.DumpInfoResponse.newBuilder().setKnownOp(true);
    switch (req.getDumpOp()) {
      case REPLICATION_MANAGER_OP:
      {
        String volumeName = req.getReplicationVolumeName();
        int volId = volumeManager.getVolumeIdFromName(volumeName);
        if (volId == -1) {
          return resp.setStatus(2).build();
        }
        // The cursor list spans all volumes, so the volume filter below is applied here, and a
        // page may hold fewer containers than the max.
        List<Integer> cids = replicationManager.getContainersForDump(req.getReplicationLastContainer());
        int num = 0;
        resp.setReplicationHasMore(false);
        for (int i = 0; i < cids.size(); i++) {
          CLDBProto.ContainerInfo cInfo = containers.containerLookup(cids.get(i));
          if (cInfo != null) {
            cInfo = containersMap.populateContainerSize(cInfo);
            if (cInfo.getVolumeId() == volId) {
              resp.addReplicationContainers(cInfo);
              num++;
              // num is incremented before this test, so a max of 0 or less never matches and every
              // matching container is returned. Missing lookups and containers of other volumes do
              // not count toward the limit.
              if (num == req.getReplicationMaxContainers()) {
                if (i < cids.size()) {
                  resp.setReplicationHasMore(true);
                } else {
                  resp.setReplicationHasMore(false);
                }
                break;
              }
            }
          }
        }
        return resp.setStatus(0).build();
      }
      case REPLICATION_MANAGER_QUEUE_OP:
      {
        int queue = req.getReplicationQueue();
        // Unlike the volume dump, this returns every container found in the queue, without
        // filtering by volume.
        List<Integer> cIdsOfQueue = replicationManager.getContainersForDump(req.getReplicationLastContainer(), queue);
        resp.setReplicationHasMore(false);
        int num = 0;

        for (int i = 0; i<cIdsOfQueue.size();i++) {
          CLDBProto.ContainerInfo cInfo = containers.containerLookup(cIdsOfQueue.get(i));
          if (cInfo != null) {
            cInfo = containersMap.populateContainerSize(cInfo);
            resp.addReplicationContainers(cInfo);
            num++;
            if (num == req.getReplicationMaxContainers()) {
              if(i < cIdsOfQueue.size()) {
                resp.setReplicationHasMore(true);
              } else {
                resp.setReplicationHasMore(false);
              }
              break;
            }
          }
        }
        return resp.setStatus(0).build();
      }
      case FILESERVER_WORK_QUEUE_OP:
      {
        Common.IPAddress fileServer = req.getFileServer();
        FileServer fs = topology.getFileServerFromIp(fileServer);
        if (fs == null) {
          return resp.setStatus(2).build();
        }
        // Paging uses both the last container and the last storage pool id. A null or empty result
        // leaves the command list empty with status 0.
        List<CLDBProto.FileServerPendingWork> cmds = cntrCmdsQueue.getFileServerWorkUnitForDump(fs
            .getFileServerId(), fs.getStoragePools(), req.getFileServerLastContainer(),
            req.getFileServerLastSpId(), req.getFileServerMaxContainers());

        if (cmds != null && cmds.size() > 0) {
          resp.addAllFileServerCommands(cmds);
        }
        return resp.setStatus(0).build();
      }
      case BALANCER_SP_OP:
      {
        LoadTracker loadTracker = topology.getLoadTracker();
        resp.setMoreActiveSps(false);
        List<StoragePool> spList = spManager.getActiveStoragePools();
        // Sorting by storage pool id keeps the lastSpId cursor stable across calls, because ids at
        // or below the cursor are skipped.
        Collections.sort(spList, new Comparator<StoragePool>() {
          @Override
          public int compare(StoragePool sp1, StoragePool sp2) {
            return sp1.getSpId().compareTo(sp2.getSpId());
          }
        });
        StorageLabelManager scManager = StorageLabelManager.getInstance();
        for (StoragePool sp : spList) {
          // Entries at or below the cursor were returned on an earlier page.
          if (req.hasLastSpId() && sp.getSpId().compareTo(req.getLastSpId()) <= 0) {
            continue;
          }
          // The limit is checked before adding, so moreActiveSps is set only when at least one
          // further entry exists past the page. With max 2, sorted ids A, B, C and last id A, B
          // and C are added and the flag stays false. A max of 0 yields an empty page with the
          // flag set.
          if (resp.getActiveSpsCount() == req.getMaxSps()) {
            resp.setMoreActiveSps(true);
            break;
          }
          CLDBProto.ActiveStoragePool.Builder spb = CLDBProto.ActiveStoragePool.newBuilder()
              .setSpid(sp.getSpId()).setFsid(sp.getFileServerId()).setCapacityMB(sp
              .getCapacitySizeMB()).setUsedMB(sp.getUsedSizeMB()).setPercentUsed(sp
              .getDiskUsedPercentage())
              .setInTransitMB(sp.inTransitMB())
              .setOutTransitMB(sp.outTransitMB())
              .setLastHeartBeat(sp.lastHeartBeatSinceCLDBFailover())
              .setInTransitContainersCount(sp.getInTransitContainersCount())
              .setOutTransitContainersCount(sp.getOutTransitContainersCount());

          // Fullness is looked up from the used percentage. When no bin matches, a fixed text
          // takes its place.
          DiskFullness df = loadTracker.getFullness(sp.getDiskUsedPercentage());
          if (df != null) {
            spb.setFullness(df.toString());
          } else {
            spb.setFullness("Unknown level of storagepool utilization");
          }

          // A label is sent only when label-based storage is on and the label id resolves to a
          // name.
          if (conf.isLabelBasedStorageEnabled()) {
            String name = scManager.getLabelName(sp.getLabel());
            if (name != null) {
              spb.setLabel(name);
            }
          }
          // Topology and server are filled only when the owning file server is still known.
          FileServer fileserver = topology.getFileServerFromId(sp.getFileServerId());
          if (fileserver != null) {
            spb.setTopology(fileserver.getLocation());
            Common.Server server = fileserver.getServer();
            if (server != null) {
              spb.setServer(server);
            }
          }
          resp.addActiveSps(spb.build());
        }
        // The average bin is reported only when its index resolves to a bin.
        int avgBinIndex = loadTracker.getAvgBinIndex();
        DiskFullness df = loadTracker.getDiskFullnessBin(avgBinIndex);
        if (df != null) {
          resp.setAvgBinIndex(avgBinIndex);
          resp.setAvgBinBounds(df.toString());
        }
        return resp.setStatus(0).build();
      }
      case SP_REFILL_INFO_OP:
        return resp.setStatus(22).build();
      case CONTAINER_DUMP_OP:
      {
        CLDBProto.ContainerInfo cInfo = containers.containerLookupForAdminCommands(req.getContainerId());
        if (cInfo == null) {
          return resp.setStatus(2).build();
        }
        cInfo = containersMap.populateContainerSize(cInfo);
        return resp.setContainerInfo(cInfo).setStatus(0).build();
      }
      case ACTIVE_REREPL_OP:
      {
        resp.setMoreActiveCopyCreates(false);
        List<CLDBProto.ActiveContainerCopyCreate> apList = getActiveContainerCopyCreates();
        // Sorting by container id lets the lastCopyingCid cursor skip entries already returned.
        // The limit check before adding follows the same rule as the storage pool page.
        Collections.sort(apList, new Comparator<CLDBProto.ActiveContainerCopyCreate>() {
          @Override
          public int compare(CLDBProto.ActiveContainerCopyCreate ap1, CLDBProto.ActiveContainerCopyCreate ap2) {
            Integer cid1 = ap1.getContainerId();
            return cid1.compareTo(ap2.getContainerId());
          }
        });
        for (CLDBProto.ActiveContainerCopyCreate ap : apList) {
          if (req.hasLastCopyingCid() && ap.getContainerId() <= req.getLastCopyingCid()) {
            continue;
          }
          if (resp.getActiveCopyCreatesCount() == req.getMaxCopyingCids()) {
            resp.setMoreActiveCopyCreates(true);
            break;
          }
          resp.addActiveCopyCreates(ap);
        }
        return resp.setStatus(0).build();
      }
      case BALANCER_MOVE_OP:
      {
        resp.setMoreActiveMoves(false);
        List<CLDBProto.ActiveContainerMove> acList = getActiveContainerMoves();
        // Same ordering and cursor scheme, keyed by lastMovingCid.
        Collections.sort(acList, new Comparator<CLDBProto.ActiveContainerMove>() {
          @Override
          public int compare(CLDBProto.ActiveContainerMove ac1, CLDBProto.ActiveContainerMove ac2) {
            Integer cid1 = ac1.getContainerId();
            return cid1.compareTo(ac2.getContainerId());
          }
        });
        for (CLDBProto.ActiveContainerMove ac : acList) {
          if (req.hasLastMovingCid() && ac.getContainerId() <= req.getLastMovingCid()) {
            continue;
          }
          if (resp.getActiveMovesCount() == req.getMaxMovingCids()) {
            resp.setMoreActiveMoves(true);
            break;
          }
          resp.addActiveMoves(ac);
        }
        return resp.setStatus(0).build();
      }
      case BALANCER_ROLESWITCH_OP:
      {
        resp.setMoreActiveRoleSwitches(false);
        List<CLDBProto.ActiveContainerRoleSwitch> arList = getActiveContainerRoleSwitches();
        // Same ordering and cursor scheme, keyed by lastRoleSwitchCid.
        Collections.sort(arList, new Comparator<CLDBProto.ActiveContainerRoleSwitch>() {
          @Override
          public int compare(CLDBProto.ActiveContainerRoleSwitch ac1,
                             CLDBProto.ActiveContainerRoleSwitch ac2) {
            Integer cid1 = ac1.getContainerId();
            return cid1.compareTo(ac2.getContainerId());
          }
        });
        for (CLDBProto.ActiveContainerRoleSwitch ac : arList) {
          if (req.hasLastRoleSwitchCid() && ac.getContainerId() <= req.getLastRoleSwitchCid()) {
            continue;
          }
          if (resp.getActiveRoleSwitchesCount() == req.getMaxRoleSwitchCids()) {
            resp.setMoreActiveRoleSwitches(true);
            break;
          }
          resp.addActiveRoleSwitches(ac);
        }
        return resp.setStatus(0).build();
      }
      case METRICS_DISKBALANCER_OP:
      {
        MetricsProto.DiskBalancerMetrics db = getDiskBalancerMetrics();
        if (db != null) {
          resp.setDiskBalancerMetrics(db);
        }
        return resp.setStatus(0).build();
      }
      case METRICS_ROLEBALANCER_OP:
      {
        MetricsProto.RoleBalancerMetrics rb = getRoleBalancerMetrics();
        if (rb != null) {
          resp.setRoleBalancerMetrics(rb);
        }
        return resp.setStatus(0).build();
      }

      case METRICS_REREPLICATION_OP:
      {
        MetricsProto.RereplicationMetrics rr = getRereplicationMetrics();
        if (rr != null) {
          resp.setRereplicationMetrics(rr);
        }
        return resp.setStatus(0).build();
      }
      case LIST_OFFLINE_CONTAINERS_OP:
      case LIST_RESYNCING_CONTAINERS_OP:
      case LIST_BECOME_MASTER_CONTAINERS_OP:
      case LIST_WAITING_FOR_ROLE_CONTAINERS_OP:
      case LIST_UNUSED_CONTAINERS_OP:
      {
        // The reader fills the response for all five list ops, and its return code becomes the
        // status.
        int ret = containerReader.handleDumpContainers(req, resp, req.getDumpOp());
        return resp.setStatus(ret).build();
      }
      case ASSIGN_VOUCHER_DUMP_OP:
      {
        // Status 2 is returned when the volume name is not in the active map.
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemoryFromName(req.getVolumeName());
        if (volInfo == null) {
          return resp.setStatus(2).build();
        }
        List<CLDBProto.ActiveAssignVoucher> vouchers = volInfo.getAssignVouchers();
        resp.addAllVouchers(vouchers);
        return resp.setStatus(0).build();
      }
      case ACTIVE_WRITERS_DUMP_OP:
      {
        List<CLDBProto.ActiveWriter> writers = volumeMap.getActiveWriters();
        if(writers != null) {
          resp.addAllWriters(writers);
        }
        return resp.setStatus(0).build();
      }
    case RBAL_BALANCING_INFO_OP:
      return roleBalancer.getBalancingInfo(req, resp);
    case SNAPSHOT_SIZE_UPDATE_INFO_OP:
      return SnapshotSizeProcessor.getInstance().getSizeUpdateInfo(resp);
    case NATIVE_MEMORY_TRIM_OP:
    case NATIVE_MEMORY_INFO_OP:
      // Trim and info share one path. Slabs are shrunk only after the native snapshot is taken, so
      // the figures reported are from before the trim.
      boolean doMemoryTrim = (req.getDumpOp() == CLDBProto.DumpInfoRequest.DumpOp.NATIVE_MEMORY_TRIM_OP);
      Rpc.copyRpcSlabInfo();
      byte[] memInfo = CldbNative.getMemoryInfo(doMemoryTrim);
      if (doMemoryTrim) {
        Rpc.shrinkSlabs();
      }
      CLDBProto.NativeMemoryInfo nmi = null;
      // Any Throwable from parsing leaves nmi null, and the call then returns status 61. The same
      // happens when the native call returns no bytes.
      try {
        if (memInfo != null) {
          CodedInputStream cis = CodedInputStream.newInstance(memInfo, 0, memInfo.length);
          nmi = CLDBProto.NativeMemoryInfo.parseFrom(cis);
        }
      } catch (Throwable e) {
        LOG.error("Failed to parse NativeMemoryInfo");
      }

      if (nmi == null) {
        LOG.error("Failed to get NativeMemoryInfo");
        return resp.setStatus(61).build();
      }
      LOG.info("DumpNativeMemoryInfo isTrim: " + doMemoryTrim +
        " Xmx: " + CldbUtils.getXmxMemory() + " MB" +
        " non-heap memory threshold: " + conf.getCLDBNonHeapMemoryThreshold() + " MB" +
        " Current RSS: " + CldbUtils.getLatestVmRSS() + " MB " + CldbUtils.getMemoryUsageString());

      logNativeMemoryInfo(nmi);
      resp.setMemoryInfo(nmi);
      return resp.setStatus(0).build();
    case NATIVE_MEMORY_LEAK_OP:
      boolean success = false;
      int leakByMB = 50;
      try {
        success = CldbNative.introduceMemoryLeak(leakByMB);
      } catch (Throwable e) {
        LOG.error("Failed to introduce memory leak in CLDB memory space.");
      }

      if (success) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("Memory leaked in CLDB native space by " + leakByMB + " MB.");
        }
        return resp.setStatus(0).build();
      } else {
        return resp.setStatus(1).build();
      }
    case VOLUME_DUMP_OP:
      return volumeManager.volumeContainersMapForDump(req);
    case CLDB_ENTITY_MAPS:
      return getEntityMaps(req);
    default:
      return resp.setStatus(38).setKnownOp(false).build();
    }

  }

  /**
   * Labels for malloc values, matched by position.
   */
  static final String[] mallocFileds;

  /**
   * All building of the log text is skipped when info logging is off.
   */
  void logNativeMemoryInfo(CLDBProto.NativeMemoryInfo nmi) {
    if (!LOG.isInfoEnabled())
      return;

    LOG.info("NumContainersInCache " + nmi.getNumContainers() +
      "  CachedContainer_Bytes" + nmi.getCachedConBytes() + "\n" +
      "NumFSCommands " + nmi.getNumFSCommands() +
      "  FSCmdHolder_Bytes " + nmi.getNumFSCmdHolderBytes() +
      "  NumFSCmdBytes " + nmi.getNumFSCmdBytes() + "\n" +
      "NumContainerWorks " + nmi.getNumContainerWorks() +
      "  ContainerWork_Bytes " + nmi.getConWorkBytes() + "\n" +
      "ConLocDataBytes " + nmi.getConLocDataBytes() +
      "  ConSizeDataBytes " + nmi.getConSizeDataBytes() + "\n" +
      "ConAllocLocDataBytes " + nmi.getConAllocLocDataBytes() +
      "  ConAllocSizeDataBytes " + nmi.getConAllocSizeDataBytes() + "\n" +
      "TotalAllocBytes " + nmi.getTotalAllocBytes());

    if (nmi.getMallocInfoCount() != 0) {
      int i = 0;
      StringBuilder statB = new StringBuilder();

      statB.append("MallocInfo \n");
      // Each value gets the label at its position if one exists, then its index. With 2 labels and
      // 3 values, the third prints only as "2: value".
      for (Long val : nmi.getMallocInfoList()) {
        if (i < mallocFileds.length) {
          statB.append(mallocFileds[i]);
        }
        statB.append(i + ": " + val + " ");
        i++;
      }
      LOG.info(statB.toString());
    }
  }

  /**
   * The first derived key is kept for the life of this object. Later calls skip derivation, so the
   * timestamp passed here matters only on the first success. err carries the lookup error, or 2
   * when derivation returns null.
   */
  Security.Key GetServerKey(MutableInt err) {
    if (cachedServerKey_ != null) {
      LOG.debug("Returning cached serverkey ");
      return cachedServerKey_;
    }
    Security.Key cldbKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.CldbKey, err);
    if (cldbKey == null) {
      LOG.error("Error in getting server key - could not get the cldbkey " + err.GetValue());
      return null;
    }
    Security.Key serverKey = com.galvitor.security.Security.GetServerKey(cldbKey,
        System.currentTimeMillis());
    if (serverKey == null) {
      LOG.error("GetServerKey failed with error 2");
      err.SetValue(2);
      return null;
    }
    LOG.debug("Generated the server key from cldb key");
    cachedServerKey_ = serverKey;
    return serverKey;
  }

  /**
   * Cached like the server key. Only a successful derivation is stored, so a failure is retried on
   * the next call.
   */
  Security.Key GetClusterKey(MutableInt err) {
    if (cachedClusterKey_ != null) {
      LOG.debug("Returning cached serverkey ");
      return cachedClusterKey_;
    }
    Security.Key cldbKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.CldbKey, err);
    if (cldbKey == null) {
      LOG.error("Error in getting cluster key - could not get the cldbkey " + err.GetValue());
      return null;
    }
    Security.Key clusterKey = com.galvitor.security.Security.GetClusterKey(cldbKey,
        System.currentTimeMillis());
    if (clusterKey == null) {
      LOG.error("GetClusterKey failed with error 2");
      err.SetValue(2);
      return null;
    }
    LOG.debug("Generated the cluster key from cldb key");
    cachedClusterKey_ = clusterKey;
    return clusterKey;
  }

  /**
   * The audit record gets its creds, op and resource before the checks, so rejected calls carry
   * the same fields.
   */
  CLDBProto.GetServerTicketResponse GetServerTicket(RpcCallContext c,
      CLDBProto.GetServerTicketRequest req) {
    CLDBProto.GetServerTicketResponse.Builder resp =
        CLDBProto.GetServerTicketResponse.newBuilder();
    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(AuditRecord.Op.getServerTicket);
    auditRecord.setResource("cluster");
    // Status 1 is returned when no credentials resolve or they lack admin rights. Status 22 is
    // returned when cluster name or key type is absent.
    if (creds == null || !hasAdminCredentials(creds)) {
      resp.setStatus(1);
      return resp.build();
    }
    if (!req.hasClusterName() || !req.hasKeyType()) {
      resp.setStatus(22);
      return resp.build();
    }
    MutableInt err = new MutableInt();
    Security.TicketAndKey ticketAndKey = com.galvitor.security.Security
        .GetTicketAndKeyForCluster(req.getKeyType(), req
            .getClusterName(), err);
    if (ticketAndKey == null || err.GetValue() != 0) {
      resp.setStatus(err.GetValue());
      LOG.error("Error in getting server ticket " + err.GetValue());
      return resp.build();
    }
    resp.setStatus(0);
    resp.setServerTicket(ticketAndKey);
    return resp.build();
  }

  CLDBProto.GetServerKeyResponse GetServerKey(RpcCallContext c,
      CLDBProto.GetServerKeyRequest req) {
    CLDBProto.GetServerKeyResponse.Builder resp = CLDBProto.GetServerKeyResponse.newBuilder();
    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(AuditRecord.Op.getServerKey);
    auditRecord.setResource("cluster");
    // cldbCreds is returned even on denial, so the caller always receives the server's
    // credentials.
    if (creds == null || !hasAdminCredentials(creds)) {
      resp.setStatus(1);
      resp.setCreds(cldbCreds);
      return resp.build();
    }
    // Blacklist entries are added before the keys are fetched. They are cleared again if either
    // key is missing, so an error response carries none.
    if (req.getSendBlacklistInfo()) {
      LOG.debug("Populating blacklist information in server key response");
      Set<Map.Entry<Integer, Long>> aes = blacklistedAes.entrySet();
      CLDBProto.BlacklistedAeMsg.Builder aeMsgBuilder = null;
      for (Map.Entry<Integer, Long> entry : aes) {
        aeMsgBuilder = CLDBProto.BlacklistedAeMsg.newBuilder();
        aeMsgBuilder.setId(entry.getKey());
        aeMsgBuilder.setBlacklistTime(entry.getValue());
        resp.addBlacklistedaes(aeMsgBuilder.build());
      }
    }
    MutableInt err = new MutableInt();
    Security.Key serverKey = GetServerKey(err);
    Security.Key clusterKey = null;
    // The cluster key is fetched only when the server key call left err at 0. Otherwise the first
    // error code becomes the status.
    if (err.GetValue() == 0) {
      clusterKey = GetClusterKey(err);
    }
    if (serverKey == null || clusterKey == null) {
      resp.setStatus(err.GetValue());
      resp.setCreds(cldbCreds);
      resp.clearBlacklistedaes();
      LOG.error("Error in getting server key: " + err.GetValue());
      return resp.build();
    }
    resp.setStatus(0);
    resp.setCreds(cldbCreds);
    resp.setServerKey(serverKey);
    resp.setClusterKey(clusterKey);
    return resp.build();

  }
}

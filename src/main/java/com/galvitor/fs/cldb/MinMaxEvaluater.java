/*
 * Answers GetMinMax requests by scanning, for each requested attribute, either the active volumes
 * or the active storage pools for the minimum and maximum value. processGetMinMax audits the
 * request, requires cluster-admin rights, expands All into every attribute, and asks
 * getMinMaxForAttribute for each one. That method serves a result from TimedEntryMap while it is
 * still fresh. Otherwise it calls getFreshMinMax, which sends the attribute to the volume scan or
 * the storage-pool scan. One EntityCollections per request fetches the volume and pool lists
 * lazily, so all attributes in the request share one snapshot.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Security;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinMaxEvaluater {
  private static final Logger LOG = LogManager.getLogger(MinMaxEvaluater.class);
  /**
   * Holds the last result computed for each attribute name, together with its creation time in
   * milliseconds.
   */
  private Map<String, TimedEntry> TimedEntryMap = new HashMap<String, TimedEntry>();
  private final Topology topology;
  private final ActiveVolumeMap volumeMap;
  private final CLDBConfiguration conf;
  private final CLDBServer cldbServer;
  /**
   * Created eagerly when the class loads, so the constructor reads the other singletons at that
   * point.
   */
  private static MinMaxEvaluater instance = new MinMaxEvaluater();

  private class TimedEntry {
    TimedEntry(long timestamp, CLDBProto.GetMinMaxResponse.MinMaxEntity entity) {
      createTime = timestamp;
      minMax = entity;
    }
    long createTime;
    CLDBProto.GetMinMaxResponse.MinMaxEntity minMax;
  }

  private class MinMaxManager {
    /**
     * The unit defaults to MB. Count attributes switch it to Num, the coalesce interval to Min,
     * and the re-replication timeout to Sec.
     */
    MinMaxManager(CLDBProto.MinMaxAttributes attrib) {
      switch(attrib) {
      case VolumeNumContainers:
      case VolumeGuranteedNumContainers:
      case VolumeNumNamespaceContainers:
      case VolumeGuranteedNumNamespaceContainers:
      case VolumeNumSnapshots:
      case VolumeMaxInodesAlarmThreshold:
        unit = "Num";
        break;
      case VolumeCoalesceInterval:
        unit = "Min";
        break;
      case VolumeReReplicationTimeOut:
        unit = "Sec";
        break;
      }
    }
    /**
     * Worked example: starting from MAX_VALUE and 0, the values 5 and then 2 give min 2 and max 5.
     * With no values the pair stays at MAX_VALUE and 0. A negative value never raises maxVal above
     * its starting 0.
     */
    void updateMinMax(Long val) {
      if(val > maxVal) {
        maxVal = val;
      }
      if(val < minVal) {
        minVal = val;
      }
    }
    void updateMinMax(Integer val) {
      updateMinMax(Long.valueOf(val));
    }
    Long minVal = Long.MAX_VALUE;
    Long maxVal = Long.valueOf(0);
    String unit = "MB";
  }
  /**
   * Each list is fetched on first use only, and only if some requested attribute needs it.
   */
  private class EntityCollections {
    Collection<VolumeInfoInMemory> volumeInfos;
    Collection<StoragePool> storagePools;
    Collection<VolumeInfoInMemory> getVolumeInfos() {
      if(volumeInfos == null) {
        volumeInfos = volumeMap.getActiveVolumeInfos();
      }
      return volumeInfos;
    }
    Collection<StoragePool> getStoragePools() {
      if(storagePools == null) {
        storagePools = StoragePoolManager.getInstance().getActiveStoragePools();
      }
      return storagePools;
    }
  }

  private MinMaxEvaluater() {
    topology = Topology.getInstance();
    volumeMap = ActiveVolumeMap.getInstance();
    conf = CLDBConfigurationHolder.getInstance();
    cldbServer = CLDBServerHolder.getInstance();
  }

  public static MinMaxEvaluater getInstance() {
    return instance;
  }

  private CLDBProto.GetMinMaxResponse.MinMaxEntity getMinMaxForVolAttribute(CLDBProto.MinMaxAttributes attrib,
    Collection<VolumeInfoInMemory> volumeInfos) {
    MinMaxManager tuple = new MinMaxManager(attrib);
    CLDBProto.ReplicationPolicy rp = null;
    // For an attribute that has no case here, value stays null, every volume is skipped, and the
    // entity reports Long.MAX_VALUE as its minimum and 0 as its maximum.
    Long value = null;
    for (VolumeInfoInMemory vInfo : volumeInfos) {
      switch(attrib) {
      case VolumeNumContainers:
        rp = vInfo.getVolumeProperties().getReplicationPolicy();
        value = Long.valueOf(rp.getNumReplicas());
        break;
      case VolumeGuranteedNumContainers:
        rp = vInfo.getVolumeProperties().getReplicationPolicy();
        value = Long.valueOf(rp.getGuaranteedMinReplicas());
        break;
      case VolumeNumNamespaceContainers:
        value = Long.valueOf(vInfo.getVolumeProperties().getNumNamespaceReplicas());
        break;
      case VolumeGuranteedNumNamespaceContainers:
        value = Long.valueOf(vInfo.getVolumeProperties().getGuaranteedMinNamespaceReplicas());
        break;
      case VolumeNumSnapshots:
        value = Long.valueOf(vInfo.getVolumeProperties().getNumSnapshots());
        break;
      case VolumeMaxInodesAlarmThreshold:
        value= vInfo.getVolumeProperties().getMaxInodesAlarmThreshold();
        break;
      case VolumeCoalesceInterval:
        value = Long.valueOf(vInfo.getVolumeProperties().getCoalesceInterval());
        break;
      case VolumeReReplicationTimeOut:
        value = Long.valueOf(vInfo.getVolumeProperties().getReReplicationTimeOutSec());
        break;
      case VolumeSize:
        value = vInfo.getUsed();
        break;
      case VolumeQuotaSize:
        value = vInfo.getVolumeProperties().getVolumeQuotaSizeMB();
        break;
      case VolumeAdvisoryQuota:
        value = vInfo.getVolumeProperties().getVolumeQuotaAdvisorySizeMB();
        break;
      case VolumeLogicalUsedSize:
        value = vInfo.getLogicalUsed();
        break;
      case VolumeMaxNsSizeMbAlarmThreshold:
        value = vInfo.getVolumeProperties().getMaxNsSizeMbAlarmThreshold();
        break;
      }
      if (value == null) {
          continue;
      }

      tuple.updateMinMax(value);
    }
    LOG.debug("getMinMaxForVolAttribute: minVal:{}, maxval:{}",
       tuple.minVal, tuple.maxVal);
    // The minimum and maximum are sent as decimal strings.
    return CLDBProto.GetMinMaxResponse.MinMaxEntity.newBuilder()
          .setName(attrib.name())
          .setMinVal(tuple.minVal.toString())
          .setMaxVal(tuple.maxVal.toString())
          .setUnit(tuple.unit)
          .build();
  }

  private CLDBProto.GetMinMaxResponse.MinMaxEntity getMinMaxForSPAttribute(CLDBProto.MinMaxAttributes attrib,
    Collection<StoragePool> storagePools) {
    MinMaxManager tuple = new MinMaxManager(attrib);
    Long value = null;
    for (StoragePool sp : storagePools) {
      switch(attrib) {
      case StoragePoolCapacitySize:
        value = sp.getCapacitySizeMB();
        break;
      case StoragePoolUsedSize:
        value = sp.getUsedSizeMB();
        break;
      case StoragePoolAvailableSize:
        // Worked example: a capacity of 1000 MB with 400 MB used gives 600.
        value = sp.getCapacitySizeMB() - sp.getUsedSizeMB();
        break;
      }
      if (value == null) {
          continue;
      }

      tuple.updateMinMax(value);
    }
    LOG.debug("getMinMaxForSPAttribute: minVal:{}, maxval:{}",
       tuple.minVal, tuple.maxVal);
    return CLDBProto.GetMinMaxResponse.MinMaxEntity.newBuilder()
          .setName(attrib.name())
          .setMinVal(tuple.minVal.toString())
          .setMaxVal(tuple.maxVal.toString())
          .setUnit(tuple.unit)
          .build();
  }

  private CLDBProto.GetMinMaxResponse.MinMaxEntity getMinMaxForAttribute(CLDBProto.MinMaxAttributes attrib,
    EntityCollections entities) {
    String entryName = attrib.name();
    TimedEntry entry = TimedEntryMap.get(entryName);
    CLDBProto.GetMinMaxResponse.MinMaxEntity minMax = null;
    // A cached entry is reused while createTime plus the interval in milliseconds is at or after
    // now. With a 60-second interval, an entry made at time T serves requests up to T+60000
    // inclusive.
    if(entry != null
        && entry.createTime + conf.getMinmaxRefreshintervalSeconds()*1000 >= System.currentTimeMillis()) {
      minMax = entry.minMax;
    } else {
      minMax = getFreshMinMax(attrib, entities);
      // A null result for an unsupported attribute is cached as well, so the attribute keeps being
      // reported as unsupported until the entry expires.
      entry = new TimedEntry(System.currentTimeMillis(), minMax);
      TimedEntryMap.put(entryName, entry);
    }
    return minMax;
  }

  private CLDBProto.GetMinMaxResponse.MinMaxEntity getFreshMinMax(CLDBProto.MinMaxAttributes attrib
                        , EntityCollections entities) {
    CLDBProto.GetMinMaxResponse.MinMaxEntity minMaxEntity = null;
    // Attributes listed in neither group, such as All, yield null.
    switch(attrib) {
      case VolumeNumContainers:
      case VolumeGuranteedNumContainers:
      case VolumeNumNamespaceContainers:
      case VolumeGuranteedNumNamespaceContainers:
      case VolumeNumSnapshots:
      case VolumeMaxInodesAlarmThreshold:
      case VolumeCoalesceInterval:
      case VolumeReReplicationTimeOut:
      case VolumeSize:
      case VolumeQuotaSize:
      case VolumeAdvisoryQuota:
      case VolumeLogicalUsedSize:
      case VolumeMaxNsSizeMbAlarmThreshold:
        minMaxEntity = getMinMaxForVolAttribute(attrib, entities.getVolumeInfos());
        break;
      case StoragePoolCapacitySize:
      case StoragePoolUsedSize:
      case StoragePoolAvailableSize:
        minMaxEntity = getMinMaxForSPAttribute(attrib, entities.getStoragePools());
        break;
    }
    return minMaxEntity;
  }

  public CLDBProto.GetMinMaxResponse processGetMinMax(RpcCallContext c,
      CLDBProto.GetMinMaxRequest req, AuditRecord auditRecord) {
    CLDBProto.GetMinMaxResponse.Builder respB =
          CLDBProto.GetMinMaxResponse.newBuilder()
          .setStatus(0);

    // The request's own credentials are passed to getUserCreds only when present; otherwise null
    // is passed.
    Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

    auditRecord.setOp(AuditRecord.Op.getMinMax);
    auditRecord.setCreds(creds);

    // These names are used only for the audit resource string.
    Set<String> entityNames = new HashSet<String> (req.getMinMaxAttribsCount());
    boolean needAllValues = false;
    for (CLDBProto.MinMaxAttributes attrib: req.getMinMaxAttribsList()) {
      entityNames.add(attrib.name());
      if (attrib == CLDBProto.MinMaxAttributes.All) {
        needAllValues = true;
      }
    }

    // The audit resource is set before the permission check, so denied requests still record which
    // attributes were asked for.
    auditRecord.setResource(entityNames.toString());

    int bitMask = SecurityCommandHelper.CLUSTER_ADMIN_MASK;
    // Missing credentials or a lack of cluster-admin permission returns status 1 with no entities.
    if (creds == null || !cldbServer.canPerformActionOnCluster(creds, bitMask)) {
      return respB.setStatus(1).build();
    }

    // A HashSet removes duplicate attributes, so response entities follow hash order, not request
    // order.
    Set<CLDBProto.MinMaxAttributes> attribList = new HashSet<CLDBProto.MinMaxAttributes>();
    if(needAllValues) {
      attribList.addAll(Arrays.asList(CLDBProto.MinMaxAttributes.values()));
      attribList.remove(CLDBProto.MinMaxAttributes.All); // All is not an attribute to evaluate
    } else {
      attribList.addAll(req.getMinMaxAttribsList()); //remove duplicate entries
    }
    EntityCollections entities = new EntityCollections();
    for (CLDBProto.MinMaxAttributes attrib: attribList) {
      CLDBProto.GetMinMaxResponse.MinMaxEntity minMaxEntity = getMinMaxForAttribute(attrib, entities);
      // A null entity means the attribute is unsupported. It is logged and skipped, and the
      // overall status stays 0.
      if(minMaxEntity != null) {
        respB.addEntity(minMaxEntity);
      } else {
        LOG.error("processGetMinMax: getMinMax not supported for {}", attrib);
      }
    }
    return respB.setStatus(0).build();
  }
}

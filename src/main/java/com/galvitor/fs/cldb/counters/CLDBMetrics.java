/*
 * Gathers CLDB counters and gauges into one Hadoop metrics registry and publishes them through the
 * "cldb" metrics context. Callers change the public metric fields directly. The context
 * periodically calls doUpdates, which, when the configured cldbCldbMetrics value is positive,
 * pushes every metric in the registry into a single record named after the host and then emits
 * that record. The same registry goes to a CLDBService created at construction, and shutdown stops
 * only that service.
 */
package com.galvitor.fs.cldb.counters;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import org.apache.hadoop.metrics.MetricsContext;
import org.apache.hadoop.metrics.MetricsRecord;
import org.apache.hadoop.metrics.MetricsUtil;
import org.apache.hadoop.metrics.Updater;
import org.apache.hadoop.metrics.util.MetricsBase;
import com.galvitor.fs.cldb.counters.MetricsIncIntValue;
import com.galvitor.fs.cldb.counters.MetricsIncLongValue;
import org.apache.hadoop.metrics.util.MetricsIntValue;
import org.apache.hadoop.metrics.util.MetricsLongValue;
import org.apache.hadoop.metrics.util.MetricsRegistry;
import org.apache.hadoop.metrics.util.MetricsTimeVaryingInt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Field initializers, including every public metric below, run before the constructor body. By the
 * time the constructor registers this Updater, the registry therefore already holds all the
 * metrics, and doUpdates can run at once.
 */
public class CLDBMetrics implements Updater {

    private static Logger LOG = LogManager.getLogger(CLDBMetrics.class);

    /**
     * Shared by every metric field and by the CLDBService. It must stay declared above the metric
     * fields, because their initializers name it directly and Java rejects a forward reference by
     * simple name in an initializer.
     */
    private MetricsRegistry registry = new MetricsRegistry();
    /**
     * The single record that doUpdates fills and emits. It is assigned in the constructor before
     * the updater is registered, so a callback never sees it null.
     */
    private MetricsRecord metricsRecord;
    private CLDBService cldbMBean;
    /**
     * Obtained once from the holder when the object is built; doUpdates asks it for the enable
     * value on every callback.
     */
    private CLDBConfiguration cldbConfig = CLDBConfigurationHolder.getInstance();

    /**
     * serviceName is only logged and passed on to CLDBService, while hostName becomes the record
     * name, so each host reports under its own record in the cldb context.
     */
    public CLDBMetrics(String serviceName, String hostName) {

        MetricsContext context = MetricsUtil.getContext("cldb");
        metricsRecord = MetricsUtil.createRecord(context, hostName);
        // The port tag is a fixed string, not taken from any argument or configuration, so every
        // record carries the same value.
        this.metricsRecord.setTag("port", "7222");
        LOG.info("Initializing CLDB Metrics with serviceName: {}", serviceName);
        // From here on the context may call doUpdates, possibly before the next line runs. That
        // does no harm because doUpdates never reads cldbMBean, but moving this call above the
        // record assignment would expose a null record to a callback.
        context.registerUpdater(this);
        // The service gets the same registry, so it refers to the very metric objects the updater
        // pushes; it is created last and kept only for shutdown.
        cldbMBean = new CLDBService(this.registry, serviceName);
    }

    // Set values to those computed upto the last counter update
    public void doUpdates(MetricsContext unused) {
        // The setting is read on every callback. When it is zero or negative, nothing is pushed or
        // emitted, and time-varying counters keep accumulating because only pushMetric closes
        // their interval. For example, 3 increments during a disabled period and 2 during the next
        // enabled one are handed over together as 5.
        if (cldbConfig.cldbCldbMetrics() > 0) {
            // Pushes run under this object's monitor, so any code that synchronizes on this
            // instance cannot interleave with them; emitting the record happens outside the lock.
            synchronized (this) {
                for (MetricsBase m : registry.getMetricsList()) {
                    // Each metric writes itself into the record in its own way. Plain int and long
                    // values write only if they were set since the last push, and time-varying
                    // ints hand over the count of the interval that just ended and restart at
                    // zero.
                    m.pushMetric(metricsRecord);
                }
            }
            // Emits the record to the context only after the loop, so one emission carries the
            // values of the whole pass over the registry.
            this.metricsRecord.update();
        }
    }

    /**
     * Stops only the CLDBService; the updater stays registered with the context, so doUpdates can
     * still be called afterwards.
     */
    public void shutdown() {
        if (cldbMBean != null) {
            cldbMBean.shutdown();
        }
    }
    /**
     * Most metrics below take their registry names from CLDBMetricsNameMap by short key, and each
     * constructor receives the registry that doUpdates iterates. The names must differ, because
     * Hadoop's registry refuses a name that is already registered.
     */
    public MetricsIncIntValue numFileServers
    = new MetricsIncIntValue(CLDBMetricsNameMap.cldbMetricsNames.get("ns"), registry);
    public MetricsIncIntValue numVolumes
    = new MetricsIncIntValue(CLDBMetricsNameMap.cldbMetricsNames.get("nv"), registry);
    public MetricsIncIntValue numContainers
    = new MetricsIncIntValue(CLDBMetricsNameMap.cldbMetricsNames.get("nc"), registry);
    /**
     * Long gauges set by callers. A MetricsLongValue writes to the record only when it was set
     * since the last push, so an unchanged value is not rewritten.
     */
    public MetricsLongValue clusterUsedSizeGB
    = new MetricsLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("cdu"), registry);
    public MetricsLongValue clusterAvailableSizeGB
    = new MetricsLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("cda"), registry);
    public MetricsLongValue clusterCapacitySizeGB
    = new MetricsLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("cdc"), registry);
    public MetricsLongValue clusterMemoryCapacityMB
    = new MetricsLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("cmc"), registry);
    public MetricsLongValue clusterMemoryUsedMB
    = new MetricsLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("cmu"), registry);
    /**
     * Held as an int gauge, unlike the long-valued total next to it.
     */
    public MetricsIntValue clusterCpuBusy
    = new MetricsIntValue(CLDBMetricsNameMap.cldbMetricsNames.get("ccu"), registry);
    public MetricsLongValue clusterCpuTotal
    = new MetricsLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("ccc"), registry);
    /**
     * A time-varying counter: increments are counted per interval, and each push reports the count
     * of the interval just closed. For example, 4 increments between two pushes reach the record
     * as 4, and the next interval starts from 0.
     */
    public MetricsTimeVaryingInt numFileServerContainerFailureReports
    = new MetricsTimeVaryingInt(CLDBMetricsNameMap.cldbMetricsNames.get("nscf"), registry);
    public MetricsTimeVaryingInt numClientContainerFailureReports
    = new MetricsTimeVaryingInt(CLDBMetricsNameMap.cldbMetricsNames.get("nccf"), registry);
    public MetricsTimeVaryingInt numRWContainerReports
    = new MetricsTimeVaryingInt(CLDBMetricsNameMap.cldbMetricsNames.get("nrwcr"), registry);
    /**
     * Counters of the MetricsIncIntValue and MetricsIncLongValue kinds are changed through the
     * methods of those classes in this package, and their push behaviour is defined there rather
     * than here.
     */
    public MetricsIncLongValue numActiveContainerReports
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("acr"), registry);
    public MetricsTimeVaryingInt numFileServerVolumeReports
    = new MetricsTimeVaryingInt(CLDBMetricsNameMap.cldbMetricsNames.get("nvr"), registry);
    public MetricsTimeVaryingInt containerLookup
    = new MetricsTimeVaryingInt(CLDBMetricsNameMap.cldbMetricsNames.get("ncl"), registry);
    public MetricsIncLongValue containerAssigns
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nca"), registry);
    public MetricsIncLongValue containerAssignScan
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("cas"), registry);
    public MetricsIncLongValue containerAssignProcessTime
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("capt"), registry);
    public MetricsIncLongValue tabletContainerAssignProcessTime
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("tcapt"), registry);
    public MetricsIncLongValue containerCreated
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("ncc"), registry);
    public MetricsIncLongValue tabletContainerAssigns
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("ncat"), registry);
    public MetricsIncLongValue tabletContainerCreated
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("ncct"), registry);
    public MetricsIncLongValue containerRequestedInAssign
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("ncar"), registry);
    public MetricsIncLongValue containerBecomeMasters
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("bm"), registry);
    public MetricsIncLongValue containerMasters
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("mas"), registry);
    public MetricsIncLongValue containersResyncing
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nrs"), registry);
    public MetricsIncLongValue containerWaitingRole
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("wr"), registry);
    public MetricsIncLongValue containerUnusable
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nu"), registry);
    public MetricsIncLongValue containerValidReplicas
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("vr"), registry);
    public MetricsIncLongValue containerAllReplicas
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("rep"), registry);
    public MetricsIncLongValue containerOneReplica
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("c1r"), registry);
    public MetricsIncLongValue containerTwoReplicas
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("c2r"), registry);
    /**
     * Another time-varying counter, so it reports per interval like the report counters above
     * rather than like the counters around it.
     */
    public MetricsTimeVaryingInt containerCorrupt
    = new MetricsTimeVaryingInt(CLDBMetricsNameMap.cldbMetricsNames.get("nccr"), registry);

    /**
     * The reported name is the map entry for the key, not the field name. Renaming a field
     * therefore leaves the published metric unchanged, while changing a key or its map entry
     * changes it.
     */
    public MetricsIncLongValue rpcFailed
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nrf"), registry);
    public MetricsIncLongValue rpcReceived
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nrr"), registry);
    public MetricsIncLongValue acrProcessTime
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("apt"), registry);
    public MetricsIncLongValue acrTimedout
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("ato"), registry);
    public MetricsIncLongValue acrMasterResponses
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("masresp"), registry);
    public MetricsIncLongValue acrResyncResponses
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("resynresp"), registry);
    public MetricsIncLongValue acrStaleContainers
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("stalecont"), registry);
    public MetricsIncLongValue acrReconnectResponses
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("reconnectcont"), registry);
    public MetricsIncLongValue acrSkippedStaleContainers
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("skstalec"), registry);
    public MetricsIncLongValue acrSkippedMasterContainers
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("skmasc"), registry);
    public MetricsIncLongValue acrSkippedResyncContainers
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("skresyc"), registry);
    public MetricsIncLongValue acrSuccessfulResyncCount
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("resyncrespsuccess"), registry);
    public MetricsIncLongValue acrActiveThreads
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("acractc"), registry);
    public MetricsIncLongValue acrBacklogLength
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("acrbllen"), registry);

    // ACR threadpool counters
    public MetricsIncLongValue acrThreadpoolQueLen
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("acrpqlen"), registry);
    public MetricsIncLongValue acrThreadpoolQueInserts
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("acrpqins"), registry);
    public MetricsIncLongValue acrThreadpoolQueRemoves
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("acrpqrem"), registry);
    public MetricsIncLongValue acrThreadpoolFreeSlots
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("acrpqfree"), registry);
    public MetricsIncLongValue acrThreadpoolTotalAccepts
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("acrpqacpt"), registry);

    public MetricsIncLongValue rpcRejected
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nrrj"), registry);
    public MetricsIncLongValue rejectRpcQueued
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nrrjq"), registry);
    public MetricsIncLongValue acrThreadpoolTotalRejects
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("acrpqrej"), registry);


    public MetricsIncLongValue acrNumDups
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("andup"), registry);
    public MetricsIncLongValue acrDupsProcessed
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("adp"), registry);

    public MetricsIncLongValue fcrReceived
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("fcr"), registry);
    public MetricsIncLongValue fcrProcessTime
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("fpt"), registry);
    public MetricsIncLongValue fcrTimedout
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("fto"), registry);
    public MetricsIncLongValue nrClRpc
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("clrpcnr"), registry);

    public MetricsIncLongValue containerRLFrom62
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("crl62"), registry);
    public MetricsIncLongValue containerRLFromAtimeUnsupported
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("crlatns"), registry);

    public MetricsIncLongValue clRpcProcessTime
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("clprpcpt"), registry);
    public MetricsIncLongValue clRpcTimedout
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("clrpcto"), registry);

    public MetricsIncLongValue numFileServerRegister
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nsr"), registry);
    public MetricsIncLongValue fileServerRegisterProcessTime
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("rpt"), registry);
    public MetricsIncLongValue fileServerRegisterTimedout
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("rto"), registry);

    public MetricsIncLongValue numClientRegister
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("clnrreg"), registry);
    public MetricsIncLongValue clientRegisterProcessTime
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("clregpt"), registry);
    public MetricsIncLongValue clientRegisterTimedout
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("clregto"), registry);

    // Storage pool and node stats
    public MetricsIncLongValue noOfSPs
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nsp"), registry);
    public MetricsIncLongValue noOfNodes
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nn"), registry);
    public MetricsIncLongValue spOffline
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("spo"), registry);
    public MetricsIncLongValue spReReplicate
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("spr"), registry);
    public MetricsIncLongValue nodeOfflineAlarm
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nno"), registry);
    public MetricsIncLongValue retrievedFsWorkSize
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("rfs"), registry);
    public MetricsIncLongValue serverWorkGetTime
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("swt"), registry);

    // MFS Heartbeat processing metrics
    public MetricsIncLongValue mfsHbProcessTime
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("mhbt"), registry);
    public MetricsIncLongValue mfsHbProcessed
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("mhb"), registry);
    public MetricsIncLongValue mfsHbDelayedProcessing
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("mhbd"), registry);
    public MetricsIncLongValue mfsHbBMCmd
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("mhbbm"), registry);
    public MetricsIncLongValue mfsHbOtherCmd
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("mhbot"), registry);

    // NFS Heartbeat processing metrics
    public MetricsIncLongValue nfsHbProcessTime
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nhbt"), registry);
    public MetricsIncLongValue nfsHbProcessed
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("nhb"), registry);


    // Kvstore operation metrics
    public MetricsIncLongValue containerLocLookup
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("cll"), registry);
    public MetricsIncLongValue containerLocScan
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("cls"), registry);
    public MetricsIncLongValue containerLocUpdate
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("clu"), registry);
    public MetricsIncLongValue containerLocDelete
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("cld"), registry);

    public MetricsIncLongValue containerSzLookup
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("csl"), registry);
    public MetricsIncLongValue containerSzScan
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("css"), registry);
    public MetricsIncLongValue containerSzUpdate
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("csu"), registry);
    public MetricsIncLongValue containerSzDelete
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("csd"), registry);

    public MetricsIncLongValue storagePoolLookup
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("spl"), registry);
    public MetricsIncLongValue storagePoolScan
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("sps"), registry);
    public MetricsIncLongValue storagePoolUpdate
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("spu"), registry);
    public MetricsIncLongValue storagePoolDelete
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("spd"), registry);

    // Metrics to track ContainerUpdateCount
    public MetricsIncLongValue batchcontainerupdate
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("bcui"), registry);
    public MetricsIncLongValue batchcontainerupdateLogFlush
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("bclf"), registry);
    public MetricsIncLongValue skipContainerOnDiskUpdate
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("scu"), registry);

    // Snapshot related metric counters
    public MetricsIncLongValue snapcidMapCacheMissCount
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("snpcidmiss"), registry);
    public MetricsIncLongValue snapcidMapCacheHitCount
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("snpcidhit"), registry);
    /**
     * Declared as MetricsIntValue but built as MetricsIncIntValue, which Java accepts only because
     * the latter extends MetricsIntValue; callers using this field see only MetricsIntValue
     * methods. From here the names are literal strings rather than map keys, so they are reported
     * exactly as written, spaces included.
     */
    public MetricsIntValue snapshotInfoCount
    = new MetricsIncIntValue("Number of SnapshotInfo Entries", registry);
    public MetricsIntValue numVolIdToSnapNameEntries
    = new MetricsIntValue("Number of VolumeId to Snapshotname Entries", registry);
    /**
     * These gauges have distinct literal names, so each one registers separately even where the
     * names differ by a single word.
     */
    public MetricsIntValue numVolIdToSnapIdEntries= 
            new MetricsIntValue("NumVolumeIdToSnapshotIdEntries", registry);
    public MetricsIntValue numSnapIdToSnapcidEntriesOld = 
            new MetricsIntValue("NumSnapshotIdToFatSnapcidEntries", registry);
    public MetricsIntValue numSnapIdToSnapcidEntries = 
            new MetricsIntValue("NumSnapshotIdToSnapcidEntries", registry);
    public MetricsIntValue numSnapcidToSnapIdEntries = 
            new MetricsIntValue("NumSnapcidToSnapshotIdEntries", registry);
    public MetricsIntValue numSnapshotSizeUpdateRequests = 
            new MetricsIntValue("NumSnapshotSizeUpdateReq", registry);
    public MetricsIntValue numSnapshotSizeUpdatesInProgress = 
            new MetricsIntValue("NumSnapshotSizeUpdatesInProgress", registry);
    public MetricsIntValue numContainerGroups
    = new MetricsIntValue("NumEcContainerGroups", registry);

    /**
     * Long gauges meant to hold maxima. Nothing in this class compares or resets them, so they
     * keep whatever value callers last set and are written to the record only after a change.
     */
    public MetricsLongValue maxCgAssignListFetchTime
    = new MetricsLongValue("MaxCgAssignListFetchTime", registry);
    public MetricsLongValue maxAcrProcessingTime
    = new MetricsLongValue("MaxAcrProcessingTime", registry);
    public MetricsLongValue maxFcrProcessingTime
    = new MetricsLongValue("MaxFcrProcessingTime", registry);
    /**
     * Names return to map lookups by key from here on.
     */
    public MetricsIncLongValue volPropsQueued
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("navprq"), registry);
    public MetricsIncLongValue volPropsDeQueued
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("navprdq"), registry);

    // Counters for snapshot removal
    public MetricsIncLongValue numSnapRemovalQueued
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("snrq"), registry);
    /**
     * Queued, attempted and successful are three independent counters; nothing here keeps
     * successful at or below attempted, or attempted at or below queued.
     */
    public MetricsIncLongValue numSnapRemovalAttempted
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("snra"), registry);
    public MetricsIncLongValue numSnapRemovalSuccessful
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("snrs"), registry);

    // Counters for snapshot purge
    public MetricsIncLongValue numSnapPurgeQueued
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("snpq"), registry);
    /**
     * Same three independent counters as for removal, under their own keys, so purge and removal
     * counts never mix.
     */
    public MetricsIncLongValue numSnapPurgeAttempted
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("snpa"), registry);
    public MetricsIncLongValue numSnapPurgeSuccessful
    = new MetricsIncLongValue(CLDBMetricsNameMap.cldbMetricsNames.get("snps"), registry);

}

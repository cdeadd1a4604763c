/*
 * Keeps the in-memory index of volumes. Served volumes live in activeVolumes as VolumeInfoInMemory
 * objects. Deleted or pending volumes sit in the inactive maps. Name, mount-path, mirror-source
 * and child-mount indexes are kept alongside by updatePathNameMaps, updateMirrorVolumesMap and the
 * children-ref methods. addVolume and removeVolume move a volume between the active and inactive
 * maps and adjust the local-volume counter and the volume-count metric. After OnBecomeMaster, a
 * per-writer container-assign tracker and a one-second timer task age out assign counts and
 * vouchers. The other methods answer queries on top of these maps: quota alarms, replication
 * factors, committed-size and summary totals, filtered listings, container spread limits and
 * volume notes.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.util.HashMapLocks;
import com.galvitor.baseutils.utils.ReentrantHashMapLocks;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.alarms.AlarmKey;
import com.galvitor.fs.cldb.alarms.AlarmsSummary;
import com.galvitor.fs.cldb.alarms.AlarmsUtil;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.filefilter.FileFilterManager;
import com.galvitor.fs.cldb.listsorter.VolumeInfoSorter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ActiveWriter;
import com.galvitor.fs.cldb.proto.CLDBProto.AeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSizeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerType;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.proto.CLDBProto.Note;
import com.galvitor.fs.cldb.proto.CLDBProto.NoteEntry;
import com.galvitor.fs.cldb.proto.CLDBProto.NoteOperation;
import com.galvitor.fs.cldb.proto.CLDBProto.NoteOperationEnum;
import com.galvitor.fs.cldb.proto.CLDBProto.NoteStateEnum;
import com.galvitor.fs.cldb.proto.CLDBProto.NoteStateInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeInfoSummary;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeQuotaInfo;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvTableScanner;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class manages volume related in-memory map
 */

public class ActiveVolumeMap {
    /**
     * Volumes being served, keyed by volume id. Most lookups, the alarm and quota work, and every
     * aggregate total read only this map, so a volume that is not here is treated as unknown by
     * them.
     */
    private Map<Integer, VolumeInfoInMemory> activeVolumes;
    /**
     * Properties of non-tiered volumes that are inactive: ones loaded with delete in progress,
     * ones whose backend creation was pending on load, and ones moved out by removeVolume.
     */
    private Map<Integer, VolumeProperties> inactiveVolumes;
    /**
     * Inactive volumes that have tier offload enabled or tier relationships. Unlike
     * inactiveVolumes, these keep the whole VolumeInfoInMemory so tiering state survives. The
     * field is package-private.
     */
    Map<Integer, VolumeInfoInMemory> inactiveTieredVolumes;
    /**
     * Cache of serialized purge commands per inactive volume id. getFSVolumeCommandForPurgeVolume
     * fills it lazily and removeFromInactiveMap drops entries.
     */
    private Map<Integer, byte[]> inactiveVolumeCommands;
    /**
     * Volume name to id. The constructor gives it a skip-list map whose comparator lowercases both
     * names, so "Vol1" and "vol1" are one key and iteration runs in case-insensitive name order.
     */
    private Map<String, Integer> volumeNameToIdMap;
    /**
     * Mount directory to volume id. updatePathNameMaps keeps entries here only for volumes whose
     * properties say they are mounted.
     */
    private Map<String, Integer> volumePathToIdMap;
    /**
     * Mirror volume ids, keyed by "sourceVolumeName:sourceClusterName" as built by
     * getSrcVolOnSrcClusterKey. A key is removed once its list becomes empty.
     */
    private Map<String, List<Integer>> mirrorVolumesMap;
    // number of children volumes present for each volume as a result of
    // mounted volumes in this volume
    private Map<Integer, Integer> numChildrenVolumesMap;
    /**
     * Ids of volumes whose stored snapshot count disagreed with the fetched snapshot list in
     * addVolume. fixIncorrectSnapshotCount processes the set once and then replaces the field with
     * null.
     */
    private Set<Integer> volumesWithIncorrectSnapshotCount;
    /**
     * Per-volume-id reentrant lock. It is public and also reached through lockVolume and
     * unlockVolume; updateVolumeNeedsGfsckState and getCycleId take it internally.
     */
    public ReentrantHashMapLocks volumesLock;
    private TierGatewayHandler tierGatewayHandler;
    /**
     * Shift used by roundUpto: sizes are rounded up to multiples of 1 << 5, which is 32.
     */
    private static final int SerializedAlignAt = 5;
    /**
     * Locks that serialize container assigns, keyed by hashForAssignLock(volumeId, writer
     * address).
     */
    private HashMapLocks volumesAssignLock;

    /**
     * Recent-assign counts per writer, volume and container type. Each key maps to itself, so a
     * lookup with a freshly built key returns the stored instance that carries the counts. The
     * field is null until OnBecomeMaster, and every access synchronizes on the map object itself.
     */
    private Map<ActiveWriterInfo, ActiveWriterInfo> containerAssignTracker;
    /**
     * Upper bound on the tracker's initial HashMap capacity. OnBecomeMaster uses the smaller of
     * this and the topology node limit.
     */
    private final static int CONTAINER_ASSIGN_TRACKER_INITSIZE = 50000;

    /**
     * Number of active volumes flagged as local. addVolume increments it and removeVolume
     * decrements it; getNonLocalVolumeCount subtracts it from the active count.
     */
    private AtomicInteger localVolumes;
    private final CLDBConfiguration conf;
    private final CLDBMetrics metrics;

    private final Table tableStore;
    private final ActiveContainersMap containersMap;
    private AeMap aeMap;
    private final Topology topology;
    private final RWContainerDB rwContainerDb;
    private VolumeInfoSorter volumeInfoSorter;

    public static final Logger LOG = LogManager.getLogger(ActiveVolumeMap.class);

    /**
     * Process-wide instance, created on first use by getInstance.
     */
    private static ActiveVolumeMap s_instance = null;

    /**
     * Synchronized lazy creation, so concurrent first calls all receive the same instance. The
     * private constructor pulls in the other singletons it depends on.
     */
    public static synchronized ActiveVolumeMap getInstance() {
        if (s_instance == null)
            s_instance = new ActiveVolumeMap();

        return s_instance;
    }

    /**
     * Gets the fs volume command that is used for purging an  inactive vol
     * @param volProperties - volume properties
     * @return byte array that contains the serialized command
     */
    public byte[] getFSVolumeCommandForPurgeVolume(VolumeProperties volProperties) {
        // A null argument yields null. Otherwise the cached array is returned when present, and
        // only a miss enters the synchronized block.
        if(volProperties == null) return null;

        int volId = volProperties.getVolumeId();
        byte[] cmdArray = inactiveVolumeCommands.get(volId);
        if (cmdArray == null) {
            synchronized (inactiveVolumeCommands) {
                // Re-reading inside the lock means a thread that lost the race returns the array
                // another thread just stored, so the command is built once per cache entry rather
                // than once per caller.
                cmdArray = inactiveVolumeCommands.get(volId);
                if (cmdArray != null) return cmdArray;

                // The command carries the volume id, the root container id as namecid, and the
                // name, with deleteInProg forced to true whatever the stored properties say.
                Common.FSVolumeProperties.Builder vBuilder =
                    Common.FSVolumeProperties.newBuilder()
                        .setVolumeId(volProperties.getVolumeId())
                        .setNamecid(volProperties.getRootContainerId())
                        .setVolumeName(volProperties.getVolumeName())
                        .setDeleteInProg(true);

                CLDBProto.FileServerCommand cmd =
                    ContainerUtils.makeFileServerVolumeProperties(vBuilder.build());

                // The same byte array is cached and returned, so every caller for this id shares
                // one array instance until removeFromInactiveMap drops it.
                cmdArray = cmd.toByteArray();
                inactiveVolumeCommands.put(volId, cmdArray);
            }
        }

        return cmdArray;
    }

    /**
     * Creates every map empty and binds the configuration, metrics, table, container map,
     * topology, RW container DB and sorter singletons. containerAssignTracker stays null here, so
     * the tracker methods need OnBecomeMaster to have run first.
     */
    private ActiveVolumeMap() {
        activeVolumes = new ConcurrentHashMap<Integer, VolumeInfoInMemory>();
        inactiveVolumes = new ConcurrentHashMap<Integer, VolumeProperties>();
        inactiveTieredVolumes = new ConcurrentHashMap<Integer, VolumeInfoInMemory>();
        inactiveVolumeCommands = new ConcurrentHashMap<Integer, byte[]>();
        // Comparing lowercase copies makes name lookups and removals case-insensitive throughout
        // the class. For example, removing "DATA" also removes an entry stored as "data".
        volumeNameToIdMap = new ConcurrentSkipListMap<String, Integer>(new Comparator<String>() {
            public int compare(String vol1, String vol2) {
                return vol1.toLowerCase().compareTo(vol2.toLowerCase());
            }
        });
        volumePathToIdMap = new ConcurrentHashMap<String, Integer>();
        mirrorVolumesMap = new ConcurrentHashMap<String, List<Integer>>();
        numChildrenVolumesMap = new ConcurrentHashMap<Integer, Integer>();
        // A plain HashSet, unlike the concurrent maps around it. It is only added to by addVolume
        // and read once by fixIncorrectSnapshotCount.
        volumesWithIncorrectSnapshotCount = new HashSet<Integer>();
        volumesLock = new ReentrantHashMapLocks();
        volumesAssignLock = new HashMapLocks();
        conf = CLDBConfigurationHolder.getInstance();
        metrics = CLDBMetricsHolder.getInstance();
        containerAssignTracker = null;
        localVolumes = new AtomicInteger();;
        tableStore = Table.getInstance();
        containersMap = ActiveContainersMap.getInstance();
        topology = Topology.getInstance();
        rwContainerDb = RWContainerDB.getInstance();
        volumeInfoSorter = VolumeInfoSorter.getInstance();
    }

    /**
     * Stores the gateway handler. No method of this class reads it.
     */
    public void setTierGatewayHandler(TierGatewayHandler tierGatewayHandler) {
        this.tierGatewayHandler = tierGatewayHandler;
    }

    /**
     * Supplies the AeMap that getCommittedSizeMB walks. That method cannot run before this has
     * been called.
     */
    public void init(AeMap aeMap) {
        this.aeMap = aeMap;
    }

    /**
     * Sizes the tracker as the smaller of the topology node limit and 50000; with a limit of 10000
     * the capacity is 10000. Each call creates a fresh tracker and a new Timer whose purger task
     * first runs after one second and then every second.
     */
    public void OnBecomeMaster() {
        int capacity = Math.min(conf.getTopologyNodesLimit(),
                CONTAINER_ASSIGN_TRACKER_INITSIZE);

        containerAssignTracker = new HashMap<ActiveWriterInfo, ActiveWriterInfo>(capacity);
        assignVoucherPurger = new Timer();
        assignVoucherPurger.schedule(new AssignVouchersPurger(), 1000, 1000);
    }

    private Timer assignVoucherPurger;
    private static ContainerSpread containerSpreadLimits[] = null;

    // This is called periodically to purge all assign vouchers
    // currently present in all activeVolumes.
    private class AssignVouchersPurger extends TimerTask {
        /**
         * Both timestamps start at 0, so the first run sets them to now. That makes each purge
         * wait a full interval after mastership begins rather than firing at once.
         */
        private long lastPurgedAt;// Time volume vouchers were last purged.
        private long lastWriterPurgeTime;

        /**
         * Runs every second but acts only when this node is master read-write. Any exception from
         * either purge shuts the server down through the holder, since the task has no other way
         * to report failure.
         */
        public void run() {
            try {
                if (!conf.isMasterReadWrite()) {
                    return;
                }

                long now = System.currentTimeMillis();
                if (lastPurgedAt == 0) {
                    lastPurgedAt = now;
                }

                if (lastWriterPurgeTime == 0) {
                    lastWriterPurgeTime = now;
                }

                int elapsedSecs = (int) ((now - lastWriterPurgeTime) / 1000);
                // Tracker purges run every two thirds of the configured interval. A 60-second
                // setting gives 40 seconds, while a 1-second setting gives 0 through integer
                // division, which purges on every tick.
                int writerPurgeInterval = conf.getActiveWriterPurgeIntervalSec() * 2 / 3;

                if (elapsedSecs >= writerPurgeInterval) {
                    // time to remove entries from
                    // ActiveWriters with no recent assigns
                    lastWriterPurgeTime = now;
                    // lastWriterPurgeTime is reset before purging, so the next interval counts
                    // from this run even if the purge takes time.
                    purgeContainerAssignTracker();
                }

                // Vouchers follow the same two-thirds rule on their own timer. A 30-second setting
                // purges vouchers at most once every 20 seconds, independently of the tracker
                // purge above.
                int confInterval = conf.cldbContainerAssignVoucherPurgeIntervalSec() * 2 / 3;
                elapsedSecs = (int) ((now - lastPurgedAt) / 1000);
                if (elapsedSecs < confInterval) {
                    return; // time has not come
                }
                lastPurgedAt = now;

                // look through all volumes
                for (VolumeInfoInMemory volInfo : activeVolumes.values()) {
                    volInfo.purgeAssignVouchers();
                }
            } catch (Exception e) {
                // There is no reason we should fail, unless we are
                // being destroyed.
                CLDBServerHolder.getInstance().getCLDB().shutdown("Failed to purge assign vouchers", e);
            }
        }
    }

    /**
     * Utility method, rounds up to the next multiple of 2^SerializedAlignAt
     *
     * @param size
     * @return
     */
    static int roundUpto(int size) {
        // Clearing the low five bits gives the multiple of 32 at or below size. For 70 that is 64,
        // which differs from 70, so 32 is added to give 96. A size of 64 stays 64 and 0 stays 0.
        int tmp = (size >> SerializedAlignAt) << SerializedAlignAt;
        if (tmp != size) {
            tmp += 1 << SerializedAlignAt;
        }
        return tmp;
    }

    public int getNonLocalVolumeCount() {
        // The local count and the map size are updated in separate steps, so the difference can
        // briefly be negative. It is clamped to 0 rather than reported below zero.
        int numLocalVolumes = localVolumes.get();
        int result = activeVolumes.size() - numLocalVolumes;
        if(result < 0) {
            return 0;
        }
        return result;
    }

    public int checkVolumeQuota(VolumeInfoInMemory volInfo) {
        // A quota of 0 means no hard or advisory limit. When usage is above the hard quota the
        // method returns 122 right away, so the advisory alarm is neither raised nor cleared on
        // that path. For example, quota 100 and used 150 returns 122.
        VolumeProperties volProps = volInfo.getVolumeProperties();
        if(volProps.getVolumeQuotaSizeMB() > 0 &&
                volInfo.getUsed() > volProps.getVolumeQuotaSizeMB()) {
            VolumeAlarms alarmObj = volInfo.getAlarmHandle();
            // The alarm is raised only when it is not already set, so repeated checks do not
            // re-raise it or rewrite its description.
            if(alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED) == false) {
                String alarmDesc = "Volume usage exceeded quota. Used: " 
                    + Util.readableSizeMB(volInfo.getUsed())+ " Quota : " 
                    + Util.readableSizeMB(volProps.getVolumeQuotaSizeMB());
                alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED, 
                        alarmDesc);
            }
            return 122; // quota exceeded
        } else {
            // Usage at or below the hard quota, or no quota at all, clears the hard-quota alarm on
            // every call.
            VolumeAlarms alarmObj = volInfo.getAlarmHandle();
            alarmObj.clearAlarm(Common.AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED);
        }
        // Reached only when the hard quota is not exceeded. It compares usage with the advisory
        // size the same way, so used 80 against advisory 50 raises the advisory alarm once.
        if (volProps.getVolumeQuotaAdvisorySizeMB() > 0
                && volInfo.getUsed() > volProps.getVolumeQuotaAdvisorySizeMB()) {
            VolumeAlarms alarmObj = volInfo.getAlarmHandle();
            if (alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED) == false) {
            	String alarmDesc;
            	// Audit volumes get their own wording and label the figure as "Quota" rather than
            	// "Advisory Quota".
            	if (volProps.getIsAuditVolume()) {
            		alarmDesc = "Audit volume usage exceeded advisory quota. Used: " 
	                        + Util.readableSizeMB(volInfo.getUsed()) + " Quota : " 
	                        + Util.readableSizeMB(volProps.getVolumeQuotaAdvisorySizeMB());
            	} else {
            		alarmDesc = "Volume usage exceeded advisory quota. Used: " 
	                        + Util.readableSizeMB(volInfo.getUsed()) + " Advisory Quota : " 
	                        + Util.readableSizeMB(volProps.getVolumeQuotaAdvisorySizeMB());
            	}
                alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED,
                        alarmDesc);
            }
        } else {
            // Usage at or under the advisory limit, or no advisory limit set, clears the advisory
            // alarm.
            VolumeAlarms alarmObj = volInfo.getAlarmHandle();
            alarmObj.clearAlarm(Common.AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED);
        }
        return 0;

    }

    public Set<Integer> getActiveVolumeIds() {
        // Returns the concurrent map's live key view rather than a copy, so it reflects later adds
        // and removes. Use getVolumeIds for a snapshot.
        return activeVolumes.keySet();
    }

    public Collection<VolumeInfoInMemory> getActiveVolumeInfos() {
        return activeVolumes.values();
    }

    public List<VolumeInfoInMemory> getActiveTieredVolumeInfos() {
        // A volume counts as tiered only when its tier properties exist and carry a tier id. The
        // list is a fresh copy built on each call.
        List<VolumeInfoInMemory> tieredVolList = new ArrayList<VolumeInfoInMemory>();
        for(VolumeInfoInMemory volInfo : activeVolumes.values()) {
            VolumeProperties volProps = volInfo.getVolumeProperties();
            if(volProps.hasTierProps() && volProps.getTierProps().hasTierId()) {
                tieredVolList.add(volInfo);
            }
        }
        return tieredVolList;
    }

    public Collection<VolumeInfoInMemory> getInactiveTieredVolumeInfos() {
        // Live view of the inactive tiered map, not a copy.
        return inactiveTieredVolumes.values();
    }

    public Set<Integer> getInactiveTieredVolumeIds() {
        return inactiveTieredVolumes.keySet();
    }


    public Set<Integer> getInactiveVolumeIds() {
        // A fresh set holding the union of both inactive maps. Changing it does not affect the
        // maps.
        Set<Integer> volIdList = new HashSet<>();
        volIdList.addAll(inactiveVolumes.keySet());
        volIdList.addAll(inactiveTieredVolumes.keySet());
        return volIdList;
    }

    /**
     * Returns the list of all active and inactive volume ids
     */
    public Set<Integer> getAllActiveInactiveVolumeIds() {
        // A fresh union of active and inactive ids. A volume present in both the active and an
        // inactive map appears only once.
        Set<Integer> volIdList = new HashSet<>();
        volIdList.addAll(getActiveVolumeIds());
        volIdList.addAll(getInactiveVolumeIds());
        return volIdList;
    }

    /**
     * Returns the count of active Storage Pools running in the Topology of the volume
     * including any localvolumes inside the volume
     */
    public int getActiveStoragePoolCount(VolumeProperties volProps) {

        // A null argument counts as zero pools.
        if(volProps == null) return 0;

        int numActSPsInVolume = 0;

        // Starts with the active storage pools under the volume's restricted topology.
        String volTopology = volProps.getTopology().getTopologyRestricted();
        numActSPsInVolume = topology.getActiveStoragePoolCount(volTopology);

        if(volProps.getLocalVolume()) {
            // For a local volume, the local topology's pools are added only when that topology is
            // not a subtree of the volume topology, so shared pools are not counted twice. For
            // example, a local topology /data/rack1 under a volume topology /data adds nothing.
            String volLocalTopology = volProps.getLocalTopology().getTopologyRestricted();

            //no need to check if volTopology and LocalTopology are same, if local
            //Volume is created on the path same as parent volume
            if(!Topology.isSubTreeOf(volLocalTopology, volTopology)) {
                numActSPsInVolume += topology.getActiveStoragePoolCount(volLocalTopology);
            }
        }

        LOG.debug("Total active storage pools for volume ID: {} is: {}", volProps.getVolumeId(),
                numActSPsInVolume);
        return numActSPsInVolume;
    }

    /**
     * Get VolumeProperties for the given container
     *
     * return VolumeProperties on successful lookup, else null
     */
    public VolumeProperties getVolumeProperties(ContainerInfo cinfo) {
        // Uses the one-argument lookup, so only active volumes resolve. Containers of inactive
        // tiered volumes yield null here.
        VolumeInfoInMemory volInfo = getVolumeInfoInMemory(cinfo.getVolumeId());
        if (volInfo == null) {
            LOG.debug("GetVolumeProperties : Failed to fetch VolumeInfoInMemory for volume Id: {}",
                    cinfo.getVolumeId());
            return null;
        }
        return volInfo.getVolumeProperties();
    }

    /**
     * Get VolumeProperties for the given volume
     *
     * return VolumeProperties on successful lookup, else null
     */
    public VolumeProperties getVolumeProperties(int volumeId) {
        // Only activeVolumes is consulted. Use getInactiveVolumeProperties for deleted or pending
        // volumes.
        VolumeInfoInMemory v = activeVolumes.get(volumeId);
        if (v == null) {
            LOG.debug("getVolumeProperties(): Unknown volume ID {}", volumeId);
            return null;
        }
        return v.getVolumeProperties();
    }

    /**
     * Get VolumeProperties for the given volume
     *
     * return VolumeProperties on successful lookup, else null
     */
    public VolumeProperties getVolumePropertiesFromName(String volumeName) {
        // Name lookup is case-insensitive because of the map's comparator. A name not found, or a
        // volume no longer active, gives null.
        Integer volumeId = volumeNameToIdMap.get(volumeName);
        if (volumeId == null)
            return null;
        return getVolumeProperties(volumeId);
    }

    /**
     * add a new volume. This also allocates a corresponding struct volume in memory
     *
     * return true on success, else false
     */
    boolean addVolume(VolumeProperties volProperties, boolean fetchSnapshots,
            boolean newVolume, long aTime) {
        // Snapshots are read from SnapshotDB only when requested; otherwise the in-memory object
        // starts with an empty list.
        List<SnapshotInfo> sInfos = fetchSnapshots ? SnapshotDB.getInstance().snapshotList(volProperties.getVolumeId()) : new ArrayList<SnapshotInfo>();
        // Volumes being deleted, or whose backend creation was pending when they were loaded as
        // existing volumes, go to an inactive map and return true. These volumes skip the file
        // filter, snapshot-count, local-counter and metric updates below.
        if (volProperties.getDeleteInProg() ||
            (volProperties.getBackendVolumeCreateInProg() && !newVolume)) {
            LOG.debug("addVolume: Adding scanned volume {} ID: {} to inactiveVolumes.",
                    volProperties.getVolumeName(), volProperties.getVolumeId());
            // Tiered volumes keep a full in-memory object, built with newVolume false. Other
            // inactive volumes keep only their properties.
            if((volProperties.hasIsTierOffloadEnable() && volProperties.getIsTierOffloadEnable()) ||
                    (volProperties.hasTierRelationships())) {
                VolumeInfoInMemory vol = allocateVolumeInfoInMemory(volProperties, sInfos, false /*newVolume*/);
                inactiveTieredVolumes.put(volProperties.getVolumeId(), vol);
            } else {
                inactiveVolumes.put(volProperties.getVolumeId(), volProperties);
            }
            return true;
        }
        // The stored snapshot count is captured before allocation so it can be compared with the
        // count the new in-memory object reports.
        int numSnapshots = volProperties.getNumSnapshots();
        VolumeInfoInMemory vol = allocateVolumeInfoInMemory(volProperties,
                                                            sInfos, newVolume);
        vol.updateAtime(aTime);
        // put replaces any earlier entry with the same id. addVolume does not touch the name, path
        // or mirror indexes; those are maintained by updatePathNameMaps and
        // updateMirrorVolumesMap.
        activeVolumes.put(volProperties.getVolumeId(), vol);

        // Register the volume with file filters if any are configured.
        if (volProperties.getFileFilterIdsCount() > 0) {
            FileFilterManager.getInstance().createVolume(volProperties.getVolumeId(),
                    volProperties.getFileFilterIds(0));
        }
        LOG.debug("volume {} numSnapshots {} actual number: {}", volProperties.getVolumeName(), numSnapshots, vol.getVolumeProperties().getNumSnapshots());
        // A mismatch is queued for fixIncorrectSnapshotCount only when snapshots were fetched here
        // and the in-cache snapshot-count feature is off.
        if (numSnapshots != vol.getVolumeProperties().getNumSnapshots() &&
            fetchSnapshots &&
            !conf.isFeatureEnabled("cldb.feature.volumenumsnapshots.incache.enabled")) {
            // this could be incorrect, do periodic fix to update
            LOG.debug("addVolume: need to fix snapshot count for volume {}",
                      volProperties.getVolumeName());
            volumesWithIncorrectSnapshotCount.add(volProperties.getVolumeId());
        }
        // Local volumes are counted so getNonLocalVolumeCount can subtract them. removeVolume
        // decrements the same counter.
        if (volProperties.getLocalVolume())
            localVolumes.addAndGet(1);
        metrics.numVolumes.inc();
        return true;
    }

    private VolumeInfoInMemory allocateVolumeInfoInMemory(VolumeProperties volProperties,
            List<SnapshotInfo> sInfos, boolean newVolume) {
        // init runs before the object is returned, so no caller sees an uninitialized volume
        // object.
        VolumeInfoInMemory volInfo = new VolumeInfoInMemory(volProperties, sInfos, newVolume);
        volInfo.init();
        return volInfo;
    }

    /**
     * Updates the needsGfsck state for a volume.
     *
     * @param volumeId : Volume
     * @param needsGfsck : true if volume needs fsck. False otherwise.
     */
    public boolean updateVolumeNeedsGfsckState(int volumeId, boolean needsGfsck) {
        // Runs under the volume's lock so this read-modify-write of the properties does not
        // interleave with other holders of volumesLock for the same id.
        volumesLock.lock(volumeId);
        try {
            VolumeProperties volProp = getVolumeProperties(volumeId);
            // Returns false only when the volume is not active. Every other path, including a
            // failed table update, returns true.
            if (volProp == null) {
                LOG.debug("UpdateVolumeNeedsGfsckState: Volume: {} Volume properties not found", volumeId);
                return false;
            }

            // If volume is in Gfsck or no change in volume needsGfsck state, just return.
            if (volProp.getInGfsck() || volProp.getNeedsGfsck() == needsGfsck) {
                return true;
            }
            VolumeProperties newVolProps = VolumeProperties.newBuilder(volProp)
                    .clearNeedsGfsck()
                    .setNeedsGfsck(needsGfsck).build();
            // The table is written first and memory is updated only on status 0. A failed write
            // leaves the in-memory properties as they were.
            int status = tableStore.volumeUpdate(volumeId,
                    optimizeVolPropsForTable(newVolProps));
            if (status == 0) {
                updateVolume(newVolProps);
                LOG.info("UpdateVolumeNeedsGfsckState: "
                        + "Volume {} needsGfsck state set to {}", volumeId, needsGfsck);
            }
        } finally {
            volumesLock.unlock(volumeId);
        }
        return true;
    }

    // this is called to see if the in-memory snapshot
    // count needs to be updated. The pending set is processed
    // only once since that is quite expensive
    public void fixIncorrectSnapshotCount() {
        // The set doubles as a one-shot marker: once it is null the fix has run and later calls
        // return at once.
        if (volumesWithIncorrectSnapshotCount == null) {
            // the fix has already been done
            return;
        }
        Set<Integer> volumesToFix = volumesWithIncorrectSnapshotCount;
        // The field is nulled before the feature check, so even when the feature makes the fix
        // unnecessary the pending set is dropped and never processed again.
        volumesWithIncorrectSnapshotCount = null;
        if(conf.isFeatureEnabled("cldb.feature.volumenumsnapshots.incache.enabled")) {
            //We no longer need to fix incorrect snapshot count if volume caches snapshots in memory.
            return;
        }
        for (Integer volid : volumesToFix) {
            // Volumes removed since they were queued are skipped.
            VolumeInfoInMemory vol = activeVolumes.get(volid);
            if (vol != null) {
                LOG.debug("fixIncorrectSnapshotCount: fixing snapshot count for volume {}",
                          vol.getVolumeProperties().getVolumeName());
                // Re-applies the volume's own properties through setVolumeProperties; the log line
                // above names this as the snapshot-count fix.
                vol.setVolumeProperties(vol.getVolumeProperties());
            }
        }

    }

    /**
     * Adds the specified extent to volume stats
     * @param cType: Container type
     * @param newSzB: ContainerSizeInfoBuilder that has the extent info
     * @return 0 on success, 2 if the volume is not active
     */
    public int addContainerSizeToVolume(ContainerType cType, ContainerSizeInfoBuilder newSzB) {
        int volumeId = newSzB.getVolId();
        // Only active volumes are updated; any other id returns 2 without touching the size info.
        VolumeInfoInMemory vol = activeVolumes.get(volumeId);
        if (vol == null)
            return 2;

        vol.addContainerSizeToVolume(cType, newSzB);

        return 0;
    }

    /**
     * Remove this volume from the cluster
     *
     * @param volumeId int : VolumeId to delete
     *
     * @return boolean indicating if the volume was found and removed.
     * 
     */
    boolean removeVolume(int volumeId) {
        // The volume leaves the active map first. Tiered volumes move to inactiveTieredVolumes
        // with their tiering task state set to Released, and others keep only their properties.
        VolumeInfoInMemory v = activeVolumes.remove(volumeId);
        if (v != null) {
            VolumeProperties volProp = v.getVolumeProperties();
            if ((volProp.hasIsTierOffloadEnable() && volProp.getIsTierOffloadEnable()) ||
                    (volProp.hasTierRelationships())) {
                v.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.Released);
                inactiveTieredVolumes.put(volumeId, v);
            } else {
                inactiveVolumes.put(volumeId, volProp);
            }
            // Drops the name and mount-path entries, and the mirror entry for mirrors, so lookups
            // by name or path stop resolving at once.
            updatePathNameMaps(volProp, false);
            // if mirror, remove from mirror map
            if(volProp.getIsMirrorVol()) {
                updateMirrorVolumesMap(volProp.getMirrorInfo().getDataGeneratorSrcVolumeName(),
                                      volProp.getMirrorInfo().getSrcClusterName(),
                                      volProp.getVolumeId(),
                                      false);
            }
            
            // Undoes addVolume's bookkeeping: the local counter, the volume's alarms, the alarm
            // summary's volume list and the volume-count metric.
            if (volProp.getLocalVolume())
                localVolumes.addAndGet(-1);            
            v.getAlarmHandle().updateAllAlarms(false);
            AlarmsUtil.getAlarmsSummaryObj().updateVolumeList(false, volumeId);
            // The volume metric is decremented atomically, like its increment.
            metrics.numVolumes.inc(-1);
            LOG.info("Moved volume {} with id {} to inactive volumes",
                    volProp.getVolumeName(), volumeId);
            return true;
        } else
            return false;
    }

    void removeFromInactiveMap(int volumeId) {
        // Removes the id from all three inactive structures, including the cached purge command,
        // so a later purge request rebuilds it from fresh properties.
        inactiveVolumes.remove(volumeId);
        inactiveTieredVolumes.remove(volumeId);
        inactiveVolumeCommands.remove(volumeId);
    }

    /**
     * update volume with new properties. Replicas, Number of snapshots can only be updated here
     *  all other properties will be ignored
     *
     * @param vol VolumeProperties : New Properties of volume
     * @return true on success, else false
     */
    public boolean updateVolume(VolumeProperties vol) {
        // The whole properties object is replaced, whatever the Javadoc says about which fields
        // apply. The name and mount-path maps are then refreshed in add mode. An id that is not
        // active returns false with nothing changed.
        boolean status = true;

        if (!activeVolumes.containsKey(vol.getVolumeId()))
            return false;

        VolumeInfoInMemory volInfo = activeVolumes.get(vol.getVolumeId());
        volInfo.setVolumeProperties(vol);
        updatePathNameMaps(vol, true);
        return status;
    }

    /**
     * Rename Volume
     *
     * @param volProps VolumeProperties : current properties of the volume
     * @param newVolProps VolumeProperties : properties with the new name
     *
     * @return boolean indicating if the volume was found and renamed.
     * 
     */
    boolean volumeRename(VolumeProperties volProps, VolumeProperties newVolProps) {
        // The containsKey check and the later get are separate calls; the null test covers a
        // removal in between. Renaming is delegated to the in-memory object, and volumeNameToIdMap
        // is not touched here.
        if (!activeVolumes.containsKey(volProps.getVolumeId())) {
            return false;
        }

        VolumeInfoInMemory volInfo = activeVolumes.get(volProps.getVolumeId());
        if(volInfo == null) {
            return false;
        } else {
            volInfo.volumeRename(volProps, newVolProps);
            return true;
        }

    }

    void enableNamespaceReplication(int volId) {
        // Does nothing for an id that is not active, including one removed between the two map
        // calls.
        if (activeVolumes.containsKey(volId)) {
            VolumeInfoInMemory volInfo = activeVolumes.get(volId);
            if (volInfo == null)
                return;

            volInfo.enableNamespaceReplication();
        }
    }

    /**
     * Get list of Volume Ids
     *
     * @return List<Integer> of volume Ids
     */
    public synchronized List<Integer> getVolumeIds() {
        // Synchronized on this, the same monitor as updatePathNameMaps and updateMirrorVolumesMap.
        // It returns a copied list, unlike the live view from getActiveVolumeIds.
        List<Integer> volumeIds = new ArrayList<Integer>();
        for (Integer volId : activeVolumes.keySet()) {
            volumeIds.add(volId);
        }
        return volumeIds;
    }

    /**
     * Get struct VolumeInfoInMemory from volumeId
     *
     * @param volumeId int : VolumeId to lookup
     *
     * @return VolumeInfoInMemory on successful lookup, else null
     */
    public VolumeInfoInMemory getVolumeInfoInMemory(int volumeId) {
        // Looks only at active volumes; inactive tiered volumes are not searched.
        return getVolumeInfoInMemory(volumeId, false);
    }

    /**
     * Get struct VolumeInfoInMemory from volumeId
     *
     * @param volumeId int : VolumeId id to lookup
     * @param getInactiveTieredVolume boolean : true if getting inactiveTieredVolume
     *
     * @return VolumeInfoInMemory on successful lookup, else null
     */
    public VolumeInfoInMemory getVolumeInfoInMemory(int volumeId, boolean getInactiveTieredVolume) {
        // Active volumes win. Inactive tiered volumes are searched only when asked, and
        // inactiveVolumes is never consulted because it holds properties rather than in-memory
        // objects.
        VolumeInfoInMemory v = activeVolumes.get(volumeId);
        if (v != null) {
            return v;
        }

        if (getInactiveTieredVolume) {
            v = inactiveTieredVolumes.get(volumeId);
        }

        if (v == null) {
            LOG.debug("ActiveVolumeMap::getVolumeInfoInMemory Unknown volume ID: {} inactiveTieredToo: {}",
                    volumeId, getInactiveTieredVolume);
        }
        return v;
    }

    public VolumeInfoInMemory getInactiveTieredVolumeInfoInMemory(int volumeId) {
        // Looks only in the inactive tiered map; active volumes are not returned here.
        VolumeInfoInMemory v = inactiveTieredVolumes.get(volumeId);
        if(v == null) {
            LOG.debug("getInactiveTieredVolumeInfoInMemory: Unknown volume ID: {}",volumeId);
        }
        return v;
    }

    /**
     * Get volume name and volume id map for all active volumes
     */
    public Set<Map.Entry<String, Integer>> getVolumeNameToIdMapEntrySet() {
        // Live entry set of the case-insensitive map, iterated in name order.
        return volumeNameToIdMap.entrySet();
    }

    /**
     * Get inactive volume properties
     * @param volumeId
     * @return
     */
    public VolumeProperties getInactiveVolumeProperties(int volumeId) {
        // Checks plain inactive volumes first, then tiered ones. A miss is logged at info level,
        // unlike the debug logging of the active lookups.
        VolumeProperties v = inactiveVolumes.get(volumeId);
        if (v != null) {
            return v;
        }

        //Check if volume id is in inactiveTieredVolumes
        VolumeInfoInMemory volInfo = inactiveTieredVolumes.get(volumeId);
        if(volInfo != null) {
            return volInfo.getVolumeProperties();
        }

        LOG.info("ActiveVolumeMap::getInactiveVolumeProperties Unknown volume ID: {}", volumeId);
        return null;
    }

    /**
     * Get struct VolumeInfoInMemory from volumeName
     *
     * @param volumeName String : Volume name to lookup
     *
     * @return VolumeInfoInMemory on successful lookup, else null
     */
    public VolumeInfoInMemory getVolumeInfoInMemoryFromName(String volumeName) {
        // Case-insensitive name lookup followed by an active-only id lookup.
        Integer volumeId = volumeNameToIdMap.get(volumeName);
        if (volumeId == null)
            return null;
        return getVolumeInfoInMemory(volumeId);
    }

    /**
     *
     * Get VolumeInfo for the given volume
     *
     * needCid boolean : should the container info be populated, else not needed
     */
    VolumeInfo getFullVolumeInfo(int volumeId, boolean needsCid) {
        // Active volumes only. needsCid is passed through to decide whether container info is
        // filled in.
        VolumeInfoInMemory v = activeVolumes.get(volumeId);
        if (v == null) {
            LOG.debug("getVolumeAndSnapshotInfo Unknown volumeId {}", volumeId);
            return null;
        }
        return v.getFullVolumeInfo(needsCid);
    }

    /**
     * validate if the volume with the given path already exits in memory
     *
     * @param volumePath String : Path to lookup
     * @return VolumeProperties, if already exists, else null
     */
    VolumeProperties getVolumePropertiesFromPath(String volumePath) {
        // Exact string match on the mount directory; unlike names, paths are compared
        // case-sensitively.
        Integer volumeId = volumePathToIdMap.get(volumePath);
        if (volumeId == null)
            return null;
        return getVolumeProperties(volumeId);
    }

    /**
     * add new container to this volume, also add to the in-memory structures
     *
     * @param volumeId int : VolumeId to lookup
     * @param containerId int : ContainerId to add
     * @return true on success, else false
     */
    public boolean addContainerToAssignCache(int volumeId, int containerId, int containerSize, Common.Server host) {
        // Passes the host's server id and storage pool id to the volume's assign cache. The host
        // argument must not be null.
        VolumeInfoInMemory v = activeVolumes.get(volumeId);
        if (v == null) {
            LOG.debug("ActiveVolumeMap::addContainer Unknown volume ID {}", volumeId);
            return false;
        }
        return v.addContainerToAssignCache(containerId, containerSize, host.getServerId(), host.getSpInfo().getSpId());
    }

    public void incrNumContainers(int volumeId, ContainerType cType) {
        // Unknown or inactive volumes are ignored silently, as in decrNumContainers.
        VolumeInfoInMemory v = activeVolumes.get(volumeId);
        if (v == null) {
            return;
        }

        v.incrNumContainers(cType);
    }

    void decrNumContainers(int volumeId, ContainerType cType) {
        VolumeInfoInMemory v = activeVolumes.get(volumeId);
        if (v == null) {
            return;
        }

        v.decrNumContainers(cType);
    }

    /**
     * Get cycle id for a given volume
     *
     * @param volumeId int : VolumeId to lookup
     * @return long : cycle id
     */

    public long getCycleId(int volumeId) {
        // Read under the volume's lock. Returns 0 when the volume is not active, and that case is
        // logged as an error.
        long cycleId = 0L;
        volumesLock.lock(volumeId);
        try{
            VolumeInfoInMemory v = activeVolumes.get(volumeId);
            if (v == null) {
                LOG.error("getCycleId failed to fetch VolumeInfoInMemory for volume Id: {}", volumeId);
                return 0L;
            }
            cycleId = v.getCycleId();
        } finally {
            volumesLock.unlock(volumeId);
        }

        LOG.debug("Generated cycleId {} for volumeId {}", cycleId, volumeId);
        return cycleId;
    }

    int hashForAssignLock(int volumeId, CLDBRpcCommonUtils.IpAddr ipAddr) {
        // With no writer address, assigns lock on the volume id alone. Otherwise the id is XORed
        // with the address hash; volume 5 and hash 3 give key 6. Different pairs can collide and
        // then share a lock.
        if (ipAddr == null)
            return volumeId;
        return volumeId ^ ipAddr.hashCode();
    }

    /**
     * Lock container assigns for a volume and writer address
     *
     * @param volumeId int : VolumeId of volume to be locked
     */
    public void lockAssignsOnMaster(int volumeId, CLDBRpcCommonUtils.IpAddr ipAddr) {
        // Must be paired with unlockAssignsOnMaster using the same volume id and address, so the
        // same hash key is released.
        volumesAssignLock.lock(hashForAssignLock(volumeId, ipAddr));
    }

    /**
     * Unlock container assigns for a volume and writer address
     *
     * @param volumeId int : VolumeId of volume to be unlocked
     */
    public void unlockAssignsOnMaster(int volumeId, CLDBRpcCommonUtils.IpAddr ipAddr) {
        volumesAssignLock.unlock(hashForAssignLock(volumeId, ipAddr));
    }

    /**
     * removes the container from the volume
     *
     * @param volumeId int : VolumeId to lookup
     * @param containerId int : ContainerId to remove
     *
     * @return true on success, else false
     */
    boolean removeContainerFromAssignCache(int volumeId, int containerId, long fsid, String spId) {
        VolumeInfoInMemory v = null;
        // Returns true whenever the volume is active, whether or not the container was actually in
        // its assign cache.
        v = activeVolumes.get(volumeId);

        if (v == null) {
            LOG.debug("ActiveVolume::removeContainer  request for unknown volume {}", volumeId);
            return false;
        }

        v.removeContainerFromAssignCache(containerId, fsid, spId);
        return true;
    }

    /**
     * return the quota of the specified volume
     *
     * @param volumeId
     * @return quota size in MB, -1 if the volume is not found
     */
    long getQuota(int volumeId) {
        VolumeInfoInMemory v = null;
        // Returns -1 for an inactive or unknown volume. A returned 0 means the volume has no hard
        // quota, as checkVolumeQuota treats it.
        v = activeVolumes.get(volumeId);

        if (v == null) {
            LOG.debug("ActiveVolume::getQuota request for unknown volume {}", volumeId);
            return -1;
        }

        return v.getVolumeProperties().getVolumeQuotaSizeMB();
    }

    boolean exists(int volumeId) {
        VolumeInfoInMemory v = null;
        // True only for active volumes; inactive ones report false.
        v = activeVolumes.get(volumeId);

        if (v == null) {
            LOG.debug("ActiveVolume::exists request for unknown volume {}", volumeId);
            return false;
        }

        return true;
    }

    int size() {
        return activeVolumes.size();
    }

    // returns the volume id for the given name, -1 if unknown
    public int getVolumeIdFromName(String name) {
        // Returns -1 for a null or unknown name; matching ignores case.
        if (name == null) {
            return -1;
        }
        Integer volId = volumeNameToIdMap.get(name);
        return volId == null ? -1 : volId;
    }

    // return the mirror volume Ids of a rw volume
    List<Integer> volumeMirrorIdsForRwVolume(String volName, String srcClusterName) {
        // Returns null for null input or when no mirrors are recorded. Otherwise it returns the
        // list stored in the map itself, which updateMirrorVolumesMap changes in place.
        if(volName == null || srcClusterName == null) return null;
        String key = getSrcVolOnSrcClusterKey(volName, srcClusterName);
        return mirrorVolumesMap.get(key);
    }

    /**
     * get the volume id for a path
     */
    int getVolumeIdFromPath(String path) {
        // Returns -1 for a null path or an unmounted one.
        if (path == null) {
            return -1;
        }
        Integer volId = volumePathToIdMap.get(path);
        if (volId == null) {
            return -1;
        } else {
            return volId;
        }
    }

    /**
     * Synchronized on this so the name and path maps change together for one volume. In add mode
     * an unmounted volume has any old path entry removed; in remove mode the mount directory is
     * removed whenever it is set, mounted or not.
     */
    synchronized void updatePathNameMaps(VolumeProperties vol, boolean add) {
        if (add) {
            if (vol.hasVolumeName()) {
                volumeNameToIdMap.put(vol.getVolumeName(), vol.getVolumeId());
                LOG.trace("Adding {} to volumeNameToIdMap", vol.getVolumeName());
            }
            if (vol.getMounted()) {
                volumePathToIdMap.put(vol.getMountDir(), vol.getVolumeId());
                LOG.trace("Adding {} to volumePathToIdMap", vol.getMountDir());
            } else {
                // remove, if added earlier
                volumePathToIdMap.remove(vol.getMountDir());
            }
        } else {
            if (vol.hasVolumeName()) {
                LOG.trace("Removing volume {} for id{}", vol.getVolumeName(), vol.getVolumeId());
                volumeNameToIdMap.remove(vol.getVolumeName());
            }
            if (vol.hasMountDir()) {
                volumePathToIdMap.remove(vol.getMountDir());
            }
        }

    }

    /**
     * @return list of mounted volumes on 'volId'
     */
    List<String> getMountedVolumes(int volId) {
        // Synchronizes on numChildrenVolumesMap like the increment and decrement methods, so the
        // parent's mountedVolumes does not change while it is being iterated here. Children that
        // are no longer active are skipped, and unknown parents give an empty list.
        List<String> mountedVolumes = new ArrayList<String>();
        synchronized (numChildrenVolumesMap) {
            VolumeInfoInMemory volInfo = activeVolumes.get(volId);
            if (volInfo != null) {
                Iterator<Integer> mountedVolIds = volInfo.mountedVolumes.iterator();
                while (mountedVolIds.hasNext()) {
                    int mountedVolId = mountedVolIds.next();
                    VolumeInfoInMemory mountedVolInfo = activeVolumes.get(mountedVolId);
                    if (mountedVolInfo != null) {
                        mountedVolumes.add(mountedVolInfo.getVolumeProperties().getVolumeName());
                    }
                }
            }
        }
        return mountedVolumes;
    }

    /**
     * @return number of volumes mounted on this volume
     */
    int getNumChildrenVolumesRef(int volId) {
        synchronized (numChildrenVolumesMap) {
            // Volumes with no entry have zero children.
            if (numChildrenVolumesMap.get(volId) == null)
                return 0;
            else
                return numChildrenVolumesMap.get(volId);
        }
    }

    /**
     * increase number of reference volumes
     */
    void incrNumChildrenVolumesRef(int volId, int mountedVolId) {
        synchronized (numChildrenVolumesMap) {
            // The count starts at 1 for a new parent and rises by one otherwise. The child id is
            // added to the parent's mountedVolumes only if the parent is active, but the count is
            // updated either way.
            int newVal = 0;
            if (numChildrenVolumesMap.get(volId) == null) {
                newVal = 1;
            } else {
                newVal = numChildrenVolumesMap.get(volId) + 1;
            }
            // update volume map as well
            numChildrenVolumesMap.put(volId, newVal);
            VolumeInfoInMemory volInfo = activeVolumes.get(volId);
            if(volInfo != null) {
                volInfo.mountedVolumes.add(mountedVolId);
            }
        }
    }

    /**
     * decrease number of reference volumes
     */
    void decrNumChildrenVolumesRef(int volId, int mountedVolId) {
        synchronized (numChildrenVolumesMap) {
            // An unknown parent is logged and left alone. For a known parent, the child is removed
            // from mountedVolumes before the zero check, so the set can shrink even when the count
            // stays at 0.
            int newVal = 0;
            if (numChildrenVolumesMap.get(volId) == null) {
                LOG.debug("decNumChildrenVolumesRef: Reference dec for unknown volume id: {}", volId);
                return;
            }
            int oldVal = numChildrenVolumesMap.get(volId).intValue();
            // update volume map as well
            VolumeInfoInMemory volInfo = activeVolumes.get(volId);
            if(volInfo != null) {
                volInfo.mountedVolumes.remove(mountedVolId);
            }

            // The count never drops below 0. A decrement at 0 is logged and ignored, so with a
            // count of 1 two decrements leave 0.
            if (oldVal == 0) {
                LOG.debug("decNumChildrenVolumesRef: Reference dec for volume id: {} whose value was already 0.", volId);
                return;
            }
            newVal = numChildrenVolumesMap.get(volId) - 1;
            numChildrenVolumesMap.put(volId, newVal);
        }
    }

    /**
     * For mirror volumes update mirror volumes map
     */
    synchronized void updateMirrorVolumesMap(String srcVol, String srcCluster, int mirrorVolId, boolean add) {
        // Remove mode deletes only the first matching id. The == comparison unboxes the Integer,
        // so it compares values. An emptied list removes the key.
        if(!add) {
            String key = getSrcVolOnSrcClusterKey(srcVol, srcCluster);
            List<Integer> mirrorIds = mirrorVolumesMap.get(key);
            if(mirrorIds == null || mirrorIds.size() == 0) {
                return;
            }
            for(int i=0;i<mirrorIds.size();i++) {
                if(mirrorIds.get(i) == mirrorVolId) {
                    mirrorIds.remove(i);
                    break;
                }
            }
            if(mirrorIds.size() == 0) {
                mirrorVolumesMap.remove(key);
            } else {
                mirrorVolumesMap.put(key, mirrorIds);
            }
            return;
        }
        // add case
        String key = getSrcVolOnSrcClusterKey(srcVol, srcCluster);
        List<Integer> mirrorIds = mirrorVolumesMap.get(key);
        // Add mode appends without checking for duplicates, so adding the same mirror twice lists
        // it twice.
        if(mirrorIds == null) {
            mirrorIds = new ArrayList<Integer>();
        }
        mirrorIds.add(mirrorVolId);
        mirrorVolumesMap.put(key, mirrorIds);

    }

    private String getSrcVolOnSrcClusterKey(String srcVol, String srcCluster) {
        // For example, source volume "src1" on cluster "c1" gives the key "src1:c1".
        return srcVol+":"+srcCluster;
    }
    
    /**
     * Get list of VolumeInfo
     *
     */
    public List<VolumeInfo> volumeList() {
        List<VolumeInfo> volInfos = new ArrayList<VolumeInfo>();
        // Volumes whose full info comes back null are skipped. Any exception silently ends the
        // loop, and the volumes collected so far are returned.
        try {
            for (VolumeInfoInMemory v : activeVolumes.values()) {
                VolumeInfo volInfo = v.getFullVolumeInfo(true);
                if(volInfo == null) { //removed volume
                    continue;
                }
                volInfos.add(volInfo);
            }
        } catch (Exception e) {}
        return volInfos;
    }

    public long getCommittedSizeMB() {

        // Walks each accessibility entry's volumes. The result per entry depends on its quota:
        // committed disk size when the quota exceeds the committed total or is unset, otherwise
        // used disk size plus the free quota times the highest replica count. Worked numbers
        // appear at the quota branch below.
        List<AeProperties> aePropsList = aeMap.getAeList();
        // Remembers volumes already counted, so a volume that moves between entries during the
        // walk is counted once.
        Set<Integer> volsProcessed = new HashSet<Integer>(activeVolumes.size());

        long sizeMB = 0;
        for (AeProperties aeProps : aePropsList) {
            AeMap.AeInfoInMemory aeInMem = aeMap.getAeInfoInMemory(aeProps.getAeId());
            if (aeInMem == null) {
                continue;
            }

            Set<Integer> volIds = aeInMem.getVolumeIds();
            if (volIds == null) {
                continue;
            }

            Iterator<Integer> iter = volIds.iterator();

            long usedSizeMB = 0;
            long usedDiskSizeMB = 0;
            long committedSizeMB = 0;
            long committedDiskSizeMB = 0;
            int maxNumReplicas = 0;

            while (iter.hasNext()) {
                Integer volId = iter.next();
                if (volsProcessed.contains(volId)) {
                    LOG.info("getCommittedSizeMB: volume {} moved from "
                            + "one AE to another while determining committed size for the cluster", volId);
                    continue;
                }

                volsProcessed.add(volId);

                VolumeInfo volInfo = getFullVolumeInfo(volId, true);
                if (volInfo == null)
                    continue;

                VolumeQuotaInfo volQuota = volInfo.getVolQuota();
                VolumeProperties volProps = volInfo.getVolProperties();
                int numReplicas = volProps.getReplicationPolicy().getNumReplicas();

                long snapshotOwnedSizeMB = volInfo.getVolumeSnapshotsOwnedSizeMB();
                // A negative snapshot size is treated as 0 so it cannot reduce the volume's usage.
                if (snapshotOwnedSizeMB < 0) {
                    snapshotOwnedSizeMB = 0;
                }
                long volUsedSizeMB = volQuota.getVolumeOwnedSizeMB() + snapshotOwnedSizeMB;
                long volCommittedSizeMB = volUsedSizeMB;
                long volQuotaMB = volQuota.getVolumeQuotaSizeMB();

                // A volume reserves its quota when the quota is set and above usage. Owned 200
                // with quota 500 commits 500, while owned 600 with quota 500 commits 600.
                if ((volQuotaMB != 0) && (volQuotaMB > volUsedSizeMB)) {
                    volCommittedSizeMB = volQuota.getVolumeQuotaSizeMB();
                }

                usedSizeMB += volUsedSizeMB;
                // Disk usage scales with the data replica count, so 200 MB at three replicas
                // counts as 600.
                usedDiskSizeMB += volUsedSizeMB * numReplicas;
                // When namespace replicas differ from data replicas, the root container's size
                // times the difference is added. Fewer namespace replicas therefore subtract; for
                // example data 3, namespace 2 and root size 50 subtract 50.
                if (numReplicas != volProps.getNumNamespaceReplicas()) {
                    // count the space occupied by namespace on disk
                    // this is approximate addition, but this is it
                    int rootCid = volProps.getRootContainerId();
                    ContainerSizeInfo rootCsInfo = containersMap.containerSizeInfoLookup(rootCid);
                    if (rootCsInfo != null) {
                        long rootContainerSz = Util.getContainerActualSize(rootCsInfo);
                        usedDiskSizeMB += rootContainerSz *
                                (volProps.getNumNamespaceReplicas() - numReplicas);
                        // The clamp applies to the running total for this entry, not just this
                        // volume's share.
                        if(usedDiskSizeMB < 0) {
                            LOG.warn("getCommittedSizeMB: usedDiskSizeMB can't be negative, set to 0 for "+
                                    "Volume {}, volId: {}, usedDiskSizeMB: {}, volUsedSizeMB: {}, numReplicas: {}, rootContainerSz: {}, NumNamespaceReplicas: {}",
                                    volProps.getVolumeName(), volProps.getVolumeId(), usedDiskSizeMB, volUsedSizeMB, numReplicas, rootContainerSz,
                                    volProps.getNumNamespaceReplicas());
                            usedDiskSizeMB = 0;
                        }
                    } else {
                        LOG.debug("getCommittedSizeMB: could not get sizeInfo for rootCid for Volume {}, volId: {}, Root cid: {} Volume repl: {}, Namespace repl: {}",
                                volProps.getVolumeName(), volProps.getVolumeId(), rootCid, numReplicas, volProps.getNumNamespaceReplicas());
                    }
                }

                committedSizeMB += volCommittedSizeMB;
                committedDiskSizeMB += (volCommittedSizeMB * numReplicas);
                if (maxNumReplicas < numReplicas)
                    maxNumReplicas = numReplicas;
            }

            // With quota 1000 and two volumes committing 500 and 300 at 3 and 2 replicas, 1000 >
            // 800 adds 2100. With quota 700, used 200 and 300 add used disk 1200, plus free
            // 700-500=200 times 3 replicas, for 1800 in all.
            long aeQuotaMB = aeProps.getQuotaSizeMB();
            if (aeQuotaMB > 0) {
                if (aeQuotaMB > committedSizeMB) {
                    LOG.debug("getCommittedSizeMB: AE {} has space for all volumes, size is {}MB.",
                            aeProps.getAeKey().getName(), committedDiskSizeMB);
                    sizeMB += committedDiskSizeMB;
                } else {
                    sizeMB += usedDiskSizeMB;
                    LOG.debug("getCommittedSizeMB: AE {} does not have space for all volumes, size is {}MB.",
                            aeProps.getAeKey().getName(), usedDiskSizeMB);
                    long freeSpaceMB = (aeQuotaMB - usedSizeMB);
                    // Free space counts only while usage is under the quota. An over-quota entry
                    // adds just its used disk size.
                    if (freeSpaceMB > 0) {
                        LOG.debug("getCommittedSizeMB: AE {} has free space {}MB, max number of replicas for AE is {}",
                                aeProps.getAeKey().getName(), freeSpaceMB, maxNumReplicas);
                        sizeMB += maxNumReplicas * freeSpaceMB;
                    }
                }
            } else {
                // No quota means the entry's volumes could grow to their full committed size, so
                // that figure is added.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("getCommittedSizeMB: AE {} has no quota, size is {}MB.", aeProps.getAeKey().getName(), committedDiskSizeMB);
                }
                sizeMB += committedDiskSizeMB;
            }
        }

        return sizeMB;
    }

    /**
     * Get summary of volume related info
     *
     */
    public VolumeInfoSummary volumeSummary() {
        // Makes one pass over the active volumes and accumulates each counter independently. A
        // volume can feed several counters at once: for example, a tiered volume counts in the
        // tiered totals and also in the general totals unless it is itself an EC store.
        VolumeInfoSummary.Builder volBuilder = VolumeInfoSummary.newBuilder();
        long mountedCount = 0;
        long mountedSizeMB = 0;
        long unmountedCount = 0;
        long unmountedSizeMB = 0;
        long totalCount = 0;
        long totalSizeMB = 0;
        long totalLogicalSizeMB = 0;
        long replicatedLogicalUsedMB = 0;
        long replicatedTotalUsedMB = 0;
        long ecTotalUsedMB = 0;
        long cvTotalUsedMB = 0;
        long replicatedCvTotalUsedMB = 0;
        long cloudOffloadedMBTotal = 0;
        long cloudRecalledMBTotal = 0;
        long ecOffloadedMBTotal = 0;
        long ecRecalledMBTotal = 0;
        long tempCacheOwnedMB = 0;
        long metaDBUsedMB = 0;
        long replicatedMetaDBUsedMB = 0;
        long tieredTotalLogicalSizeMB = 0;
        long tieredReplicatedLogicalUsedMB = 0;
        long tieredReplicatedTotalUsedMB = 0;

        for (VolumeInfoInMemory v : activeVolumes.values()) {
            // Reset for each volume so one volume's cache size never carries into the next
            // volume's recalled total.
            tempCacheOwnedMB= 0;
            VolumeProperties props = v.getVolumeProperties();
            if (props.getMounted()) {
                mountedCount++;
                mountedSizeMB += v.getTotal();
            } else {
                unmountedCount++;
                unmountedSizeMB += v.getTotal();
            }
            totalCount++;
            // Handle Tiered EC and Cloud Vol cases
            if(VolumeManager.getInstance().hasTier(props)) {
                tieredTotalLogicalSizeMB += v.getLogicalUsed();
                tieredReplicatedLogicalUsedMB += (v.getLogicalUsed() * props.getReplicationPolicy().getNumReplicas());
                tieredReplicatedTotalUsedMB += (v.getTotal() * props.getReplicationPolicy().getNumReplicas());
            }
            //EC store volumes are left out here, their usage is counted
            //in ecTotalUsedMB through the front-end volume.
            if(!VolumeManager.getInstance().isECStore(props)) {
                totalSizeMB += v.getTotal();
                totalLogicalSizeMB += v.getLogicalUsed();
                replicatedLogicalUsedMB += (v.getLogicalUsed() * props.getReplicationPolicy().getNumReplicas());
                replicatedTotalUsedMB += v.getTotal() * props.getReplicationPolicy().getNumReplicas();
            }

            // Add MetaDB Store's usage to metaDBUsedMB for all activeVolumes
            if(props.getVolumeName().startsWith("mapr.internal.tier")) {
                metaDBUsedMB += v.getUsed();
                replicatedMetaDBUsedMB += (v.getUsed() * props.getReplicationPolicy().getNumReplicas());
            }

            if(VolumeManager.getInstance().hasECTier(props)) {
                //Add total used MB on EC Store backend volume
                int ecStoreId = props.getTierRelationships().getBackendEcVolumeId();
                // The backend EC store must be active to contribute its total. If it is not, an
                // error is logged, but the front-end's offloaded size is still added.
                VolumeInfoInMemory ecStoreVolInfo = getVolumeInfoInMemory(ecStoreId);
                if(ecStoreVolInfo != null) {
                    VolumeProperties ecVolProps = ecStoreVolInfo.getVolumeProperties();
                    if(ecVolProps != null) {
                        ecTotalUsedMB +=  ecStoreVolInfo.getTotal();
                    } else {
                        LOG.error("volumeSummary failed to get ecVolProps for ec volumeId : {}", props.getVolumeId());
                    }
                } else {
                    LOG.error("volumeSummary failed to get ecStoreInfo for ec volumeId : {}", props.getVolumeId());
                }
                ecOffloadedMBTotal += v.getOffloaded();
            }
            if(VolumeManager.getInstance().hasS3Tier(props)) {
                cloudOffloadedMBTotal += v.getOffloaded();
            }
            // Reset again so only a tiered mirror's own cache volume affects the recalled figure
            // below.
            tempCacheOwnedMB = 0;
            if(VolumeManager.getInstance().isTieredMirror(props)) {
                //Add total used MB on Cache Volume backend volume
                int cacheVolId = props.getTierRelationships().getBackendCacheVolumeId();
                VolumeInfoInMemory cacheVolInfo = getVolumeInfoInMemory(cacheVolId);
                if(cacheVolInfo != null) {
                    // The cache volume's owned size feeds the recalled total, while its total size
                    // and replicated total feed the cache-volume counters.
                    tempCacheOwnedMB = cacheVolInfo.getOwned();
                    VolumeProperties cvVolProps = cacheVolInfo.getVolumeProperties();
                    if(cvVolProps != null) {
                        cvTotalUsedMB += cacheVolInfo.getTotal();
                        replicatedCvTotalUsedMB += (cacheVolInfo.getTotal() * cvVolProps.getReplicationPolicy().getNumReplicas());
                    } else {
                        LOG.error("volumeSummary failed to get cacheVolProps for mirror volumeId : {}", props.getVolumeId());
                    }
                } else {
                    LOG.error("volumeSummary failed to get cacheVolInfo for mirror volumeId : {}", props.getVolumeId());
                }
            }
            // Recalled is offloaded minus purged plus any cache owned. It is charged to the EC
            // total for EC-tiered volumes, and every other volume, including untiered ones, adds
            // to the cloud total.
            if (VolumeManager.getInstance().hasECTier(props)) {
                ecRecalledMBTotal += v.getOffloaded() - v.getPurged() + tempCacheOwnedMB;
            } else {
                cloudRecalledMBTotal += v.getOffloaded() - v.getPurged() + tempCacheOwnedMB;
            }

        }
        // All counters are set on the builder in one chain; the mounted and unmounted figures
        // together cover every active volume.
        volBuilder.setMountedCount(mountedCount)
            .setMountedSizeMB(mountedSizeMB)
            .setUnmountedCount(unmountedCount)
            .setUnmountedSizeMB(unmountedSizeMB)
            .setTotalCount(totalCount)
            .setTotalSizeMB(totalSizeMB)
            .setTotalLogicalSizeMB(totalLogicalSizeMB)
            .setReplicatedLogicalUsedMB(replicatedLogicalUsedMB)
            .setReplicatedTotalUsedMB(replicatedTotalUsedMB)
            .setEcTotalUsedMB(ecTotalUsedMB)
            .setCloudOffloadedMBTotal(cloudOffloadedMBTotal)
            .setCloudRecalledMBTotal(cloudRecalledMBTotal)
            .setCvTotalUsedMB(cvTotalUsedMB)
            .setEcOffloadedMBTotal(ecOffloadedMBTotal)
            .setEcRecalledMBTotal(ecRecalledMBTotal)
            .setReplicatedCvTotalUsedMB(replicatedCvTotalUsedMB)
            .setMetaDBUsedMB(metaDBUsedMB)
            .setReplicatedMetaDBUsedMB(replicatedMetaDBUsedMB)
            .setTieredTotalLogicalSizeMB(tieredTotalLogicalSizeMB)
            .setTieredReplicatedLogicalUsedMB(tieredReplicatedLogicalUsedMB)
            .setTieredReplicatedTotalUsedMB(tieredReplicatedTotalUsedMB);

        return volBuilder.build();
    }

    void addAlarms(BitSet columns, VolumeInfo.Builder vol, VolumeAlarms alarmsObj) {
        // Without an alarm object nothing is added. Each set field bit appends that one alarm, in
        // this fixed order, whether or not the alarm is currently raised.
        if(alarmsObj == null){
            return;
        }
        if(columns.get(VolumeInfoFields.SnapshotFailureAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_SNAPSHOT_FAILURE));
        }
        if(columns.get(VolumeInfoFields.MirrorFailureAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_MIRROR_FAILURE));
        }
        if(columns.get(VolumeInfoFields.DataUnderReplicatedAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_DATA_UNDER_REPLICATED));
        }

        if(columns.get(VolumeInfoFields.DataUnavailableAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_DATA_UNAVAILABLE));
        }
        if(columns.get(VolumeInfoFields.AdvisoryQuotaExceededAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED));
        }
        if(columns.get(VolumeInfoFields.QuotaExceededAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED));
        }
        if(columns.get(VolumeInfoFields.NoNodesInTopologyAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_NO_NODES_IN_TOPOLOGY));
        }
        if(columns.get(VolumeInfoFields.AlmostFullTopologyAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_ALMOST_FULL));
        }
        if(columns.get(VolumeInfoFields.FullTopologyAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_FULL));
        }
        if(columns.get(VolumeInfoFields.InodesExceededAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_INODES_EXCEEDED));
        }
        if(columns.get(VolumeInfoFields.BecomeMasterStuckAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_BECOME_MASTER_STUCK));
        }
        if(columns.get(VolumeInfoFields.OffloadRecallFailureAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_OFFLOAD_RECALL_FAILURE));
        }
        if(columns.get(VolumeInfoFields.CompactionFailureAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_COMPACTION_FAILURE));
        }
        if(columns.get(VolumeInfoFields.ContainersNonLocalAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_DATA_CONTAINERS_NONLOCAL));
        }
        if(columns.get(VolumeInfoFields.CannotMirrorAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_CANNOT_MIRROR));
        }
        if(columns.get(VolumeInfoFields.DegradedEcStripesAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_DEGRADED_EC_STRIPES));
        }
        if(columns.get(VolumeInfoFields.CriticallyDegradedEcStripesAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_CRITICALLY_DEGRADED_EC_STRIPES));
        }
        if(columns.get(VolumeInfoFields.EcDataUnavailableAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_EC_DATA_UNAVAILABLE));
        }
        if(columns.get(VolumeInfoFields.SnaprestoreMaxretriesExceededAlarm_VALUE)) {
            vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_SNAPRESTORE_MAXRETRIES_EXCEEDED));
        }


        // Pluggable alarms
        PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
        for (Common.PluggableAlarm pluggableAlarm : pluggableAlarms.getVolumeAlarms()) {
            if(columns.get(pluggableAlarm.getId())) {
                vol.addVolumeAlarms(alarmsObj.fetchAlarm(new AlarmKey(pluggableAlarm, alarmsObj.getUniquifier())));
            }
        }
    }

    public void populateVolumesList(VolumeListRequest req, VolumeListResponse.Builder resp) {
        // This empty set is always replaced: by the raw columnsAdd bytes when present, otherwise
        // by the converted columns field.
        BitSet columns = new BitSet();
        if (req.hasColumnsAdd())
            columns = BitSetBytesHelperUtils.fromByteArray(req.getColumnsAdd().toByteArray());
        else
            columns = BitSetBytesHelperUtils.convert(req.getColumns());

        List<VolumeInfoInMemory> volList = new ArrayList<VolumeInfoInMemory>();
        boolean volListSorted = false;
        // The listing sorts by volume name unless the request asks for another key.
        ListSortKey sortKey = req.hasSortKey() ? req.getSortKey() : ListSortKey.VolumeName;

        // The alarmed view starts from the alarm summary's volume list and keeps only volumes that
        // are still active and still have alarms.
        if (req.getAlarmedvolumes()) {
            AlarmsSummary alarmsSummaryObj = CLDBServerHolder.getInstance().getAlarmsSummaryHandle();
            for (Integer vId : alarmsSummaryObj.getVolumeList()) {
                VolumeInfoInMemory v = getVolumeInfoInMemory(vId);
                if (v == null)
                    continue;
                if (v.getAlarmHandle().hasAlarms()) {
                    volList.add(v);
                }
            }
        } else if (req.getNodeIpsCount() <= 0 && req.getHostIpAddrsCount() <= 0) {
            // With a sort key the sorter supplies the list; otherwise the name map's
            // case-insensitive order is used. Either way the list counts as already sorted.
            if (req.hasSortKey() && req.getSortKey() != null) {
                volList = volumeInfoSorter.getSortedList(sortKey);
            } else {
                for (Map.Entry<String, Integer> entry : volumeNameToIdMap.entrySet()) {
                    VolumeInfoInMemory volInfo = getVolumeInfoInMemory(entry.getValue().intValue());
                    if (volInfo != null)
                        volList.add(volInfo);
                }
            }
            volListSorted = true;
        } else {
            // volumesonnodes and volumesonhost
            List<CLDBRpcCommonUtils.IpAddr> ipAddrList = new ArrayList<CLDBRpcCommonUtils.IpAddr>();
            // container 1 holds the kvstore
            ContainerInfo kvStoreContainerInfo = containersMap.containerLookup(1);
            // A set, so a volume found through several addresses or servers is listed once.
            Set<Integer> selectedVolumeIds = new HashSet<Integer>();

            // Host addresses and node IPs are both converted to IpAddr and handled the same way
            // below.
            if (req.getHostIpAddrsCount() > 0) {
                for (Security.IpAddrMsg hostIpAddrMsg : req.getHostIpAddrsList()) {
                    CLDBRpcCommonUtils.IpAddr hostIpAddr = new CLDBRpcCommonUtils.IpAddr();
                    hostIpAddr.copyFrom(hostIpAddrMsg);
                    ipAddrList.add(hostIpAddr);
                }
            }

            if (req.getNodeIpsCount() > 0) {
                for (Integer nodeIp : req.getNodeIpsList()) {
                    CLDBRpcCommonUtils.IpAddr hostIpAddr = new CLDBRpcCommonUtils.IpAddr();
                    hostIpAddr.copyFrom(nodeIp);
                    ipAddrList.add(hostIpAddr);
                }
            }

            for (CLDBRpcCommonUtils.IpAddr ipAddr : ipAddrList) {
                // For each address, the topology gives the file server ids. Their storage pool
                // ids, read from the table, select every volume with containers on those pools.
                List<Long> fsIds = topology.getClusterNode(ipAddr);
                if (fsIds != null && fsIds.isEmpty() == false) {
                    // Get Volume Ids based upon Spids
                    FileServerProperties fsProps = null;
                    List<String> spIds = new ArrayList<String>();
                    for (long fsId : fsIds) {
                        fsProps = tableStore.getFileServerProperties(fsId);
                        if (fsProps == null) {
                            continue;
                        }
                        spIds.addAll(fsProps.getSpIdsList());
                    }

                    for (int volId : tableStore.volumesOnFileServer(spIds)) {
                        selectedVolumeIds.add(volId);
                    }
                    // The KV store's volume is added when any of its servers in the a, i or u
                    // lists is one of this address's file servers.
                    if (kvStoreContainerInfo != null) {
                        for (Common.Server s : kvStoreContainerInfo.getAServersList()) {
                            if (fsIds.contains(s.getServerId())) {
                                selectedVolumeIds.add(conf.getKvStoreVID());
                            }
                        }
                        for (Common.Server s : kvStoreContainerInfo.getIServersList()) {
                            if (fsIds.contains(s.getServerId())) {
                                selectedVolumeIds.add(conf.getKvStoreVID());
                            }
                        }
                        for (Common.Server s : kvStoreContainerInfo.getUServersList()) {
                            if (fsIds.contains(s.getServerId())) {
                                selectedVolumeIds.add(conf.getKvStoreVID());
                            }
                        }
                    }
                }
            }

            // Only selected volumes that are still active make it into the list.
            for (int selectedVolumeId : selectedVolumeIds) {
                VolumeInfoInMemory volInfo = getVolumeInfoInMemory(selectedVolumeId);
                if (volInfo != null)
                    volList.add(volInfo);
            }
        }

        // Only lists built from alarms or addresses still need sorting here.
        if (req.hasSortKey() && !volListSorted) {
            volumeInfoSorter.sortList(volList, sortKey);
        }

        List<VolumeInfoInMemory> filteredVolumes = null;
        try{
            // An exception from the filters sets status 22 and returns without any total or
            // volumes.
            filteredVolumes = FilterUtil.applyFilters(volList, req.getFilterList(), null);
        } catch (Exception e) {
            LOG.debug("volumeList: Invalid filter while processing volumes", e);
            resp.setStatus(22);
            return;
        }

        // The total counts every filtered volume, before the limiter cuts the page.
        resp.setTotal(filteredVolumes.size());
        List<VolumeInfo> volumeInfos = new ArrayList<VolumeInfo>();

        CLIProto.Limiter limiter = req.hasLimiter() ? req.getLimiter() : null;
        List<VolumeInfoInMemory> volsToSend = null;

        // Descending requests take the reversed sublist, so the limiter pages from the end of the
        // sorted order.
        if (req.hasSortDescending() && req.getSortDescending()) {
            volsToSend = FilterUtil.getReversedSubList(filteredVolumes, limiter);
        } else {
            volsToSend = FilterUtil.getSubList(filteredVolumes, limiter);
        }

        for (VolumeInfoInMemory volInfo : volsToSend) {
            // Each volume is rendered with only the requested columns.
            volumeInfos.add(volInfo.getVolInfo(columns));
        }

        // An empty page reports status 2; otherwise the volumes are attached with status 0.
        if (volumeInfos == null || volumeInfos.size() == 0) {
            resp.setStatus(2);
        } else {
            resp.addAllVolumes(volumeInfos);
            resp.setStatus(0);
        }
    }

    /**
     * Returns an array, list of containers Ids for a volume.
     *
     * @param volumeId:
     *            VolumeId of the volume, for which list of containers is being
     *            returned.
     * @return ArrayList<Integer> of containerIds for a given volume.
     */
    public List<Integer> getVolumeContainerIds(int volumeId) {
        // Delegates to VolumeCidScanner.
        return VolumeCidScanner.getInstance().getContainersList(volumeId);
    }

    /**
     * For each fields bit set in volumeInfo bitset, returns the corresponding
     * VolumeInfoFields.
     *
     * @param volumeInfoField
     * @return VolumeInfoFields.
     */
    static VolumeInfoFields getVolumeInfo(int volumeInfoField) {
        // A linear scan over the enum values. A number with no matching field returns null.
        VolumeInfoFields ret = null;
        for (VolumeInfoFields info : VolumeInfoFields.values()) {
            if (info.getNumber() == volumeInfoField) {
                ret = info;
                break;
            }
        }
        return ret;
    }

    /**
     * Validate container spread limits specification and return the
     * specification in a ContainerSpread array if it is valid.
     *
     * @param spreadEq
     */
    public static ContainerSpread[] validateContainerSpreadLimits(String spreadEq) {
        // The format is "sizeGB,maxContainers,maxPerAssign" entries separated by colons, for
        // example "100,10,2:500,40,4". Any malformed, negative or non-numeric part rejects the
        // whole spec with null.
        if (spreadEq == null) {
            return null;
        }
        String parts[] = spreadEq.split(":");

        ContainerSpread[] newSpreadLimits = new ContainerSpread[parts.length];
        long startVolSizeGB = 0;
        int startMaxContainers = 0;

        for (int i = 0; i < parts.length; i++) {
            String spreadInfo[] = parts[i].split(",");
            if (spreadInfo.length != 3) {
                return null;
            }
            try {
                ContainerSpread cs = new ContainerSpread();
                cs.volSizeGB = Long.parseLong(spreadInfo[0]);
                if (cs.volSizeGB < 0) {
                    return null;
                }
                // Sizes and max counts must not decrease from one entry to the next; equal values
                // are accepted. The per-assign value only has to be non-negative.
                if (cs.volSizeGB < startVolSizeGB) {
                    return null;
                }
                startVolSizeGB = cs.volSizeGB;
                cs.maxContainers = Integer.parseInt(spreadInfo[1]);
                if (cs.maxContainers < 0) {
                    return null;
                }
                if (cs.maxContainers < startMaxContainers) {
                    return null;
                }
                startMaxContainers = cs.maxContainers;
                cs.maxContainersPerAssign = Integer.parseInt(spreadInfo[2]);
                if (cs.maxContainersPerAssign < 0) {
                    return null;
                }
                newSpreadLimits[i] = cs;
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        return newSpreadLimits;
    }

    /**
     * Sets container spread limits used by volume creation.
     *
     * @param newSpreadLimits
     */
    public static void setContainerSpreadLimits(ContainerSpread[] newSpreadLimits,
            String volumeSpreadFormula) {
        // Replaces the static table shared by all callers. A null table disables spreading, so
        // getContainerSpread then returns null for every size.
        containerSpreadLimits = newSpreadLimits;
        if (LOG.isInfoEnabled()) {
            if (newSpreadLimits == null) {
                LOG.info("Volume limit spreading is disabled since the configured value {} is invalid",
                        volumeSpreadFormula);
            } else {
                LOG.info("Volume limit spread formula changed to {}",
                        volumeSpreadFormula);
            }
        }
    }

    /**
     * Initializes container spread limits using values from the configuration.
     */
    public void setContainerSpreadLimits() {
        // Unlike the static setter, an invalid configured formula quietly leaves spreading
        // disabled, with no log line.
        containerSpreadLimits = validateContainerSpreadLimits(conf.getVolumeSpreadFormula());
    }

    public static ContainerSpread getContainerSpread(long volSizeGB) {
        // Returns the first entry whose size bound is strictly above the volume size. With
        // "100,10,2:500,40,4", 50 GB gets the first entry, 100 GB the second, and 600 GB gets
        // null.
        if (containerSpreadLimits != null) {
            for (int i = 0; i < containerSpreadLimits.length; i++) {
                if (volSizeGB < containerSpreadLimits[i].volSizeGB) {
                    return containerSpreadLimits[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns number of replicas for a container, 0 if the container info
     * or the volume properties are missing.
     *
     * @param cInfo
     * @return
     */
    public int getNumReplForContainer(ContainerInfo cInfo, VolumeProperties volProps) {
        int minRepl = 0;
        // Name containers use the namespace factor and all others the data factor. Missing input
        // gives 0.
        if (cInfo != null && volProps != null) {
            if (cInfo.getNameContainer()) {
                minRepl = getReplFactorForNameSpace(volProps);
            } else {
                minRepl = getReplFactorForDataspace(volProps);
            }
        }
        return minRepl;
    }

    public int getDesiredReplForContainer(ContainerInfo cInfo, VolumeProperties volProps) {
        // The desired replica count is the same figure as getNumReplForContainer.
        return getNumReplForContainer(cInfo, volProps);
    }

    public int getMinReplForContainer(ContainerInfo cInfo, VolumeProperties volProps) {
        // The KV store container takes its minimum from the server holder, which overrides the
        // volume's own settings.
        int minRepl = 0;
        if (cInfo != null && volProps != null) {
            if (isKvStoreContainer(cInfo.getContainerId())) {
                minRepl = CLDBServerHolder.getInstance().getMinReplForCLDBVolume();
            } else {
                if (cInfo.getNameContainer()) {
                    minRepl = getMinReplFactorForNamespace(volProps);
                } else {
                    minRepl = getMinReplFactorForDataspace(volProps);
                }
            }
        }

        return minRepl;
    }

    private static boolean isKvStoreContainer(int containerId) {
        // Compares against the configured KV store container id on every call.
        return containerId == CLDBConfigurationHolder.getInstance().getKvStoreCID();
    }

    /**
     * Returns replication factor for a dataspace container of a volume.
     *
     * @param volProps
     * @return
     */
    public int getReplFactorForDataspace(VolumeProperties volProps) {
        int repl;
        // An explicit replica count in the policy wins; otherwise the configured cluster default
        // applies.
        if (volProps.hasReplicationPolicy()
                && volProps.getReplicationPolicy().hasNumReplicas()) {
            repl = volProps.getReplicationPolicy().getNumReplicas();
        } else {
            repl = conf.cldbVolumesDefaultReplication();
        }
        return repl;
    }

    /**
     * Get minimum replication of data space from volume properties
     * @param volProps
     * @return
     */
    private int getMinReplFactorForDataspace(VolumeProperties volProps) {
        int minRepl;
        // Without a guaranteed minimum, 3 or more replicas give a minimum of 2 and fewer give 1.
        // For example 3 gives 2 and 2 gives 1.
        if (volProps.hasReplicationPolicy() && volProps.getReplicationPolicy().hasGuaranteedMinReplicas()) {
            minRepl = volProps.getReplicationPolicy().getGuaranteedMinReplicas();
        } else {
            minRepl = getReplFactorForDataspace(volProps) >= 3 ? 2 : 1;
        }

        return minRepl;
    }

    /**
     * Returns replication factor for a name space container of a volume.
     *
     * @param volProps
     * @return
     */
    public int getReplFactorForNameSpace(VolumeProperties volProps) {
        // If numNamespaceReplicas is present use it, else use data space
        // replication
        if (volProps.hasNumNamespaceReplicas()) {
            // An explicit namespace replica count wins even when it differs from the data
            // replication.
            return volProps.getNumNamespaceReplicas();
        } else {
            return getReplFactorForDataspace(volProps);
        }
    }

    /**
     * Get minimum replication of name space from volume properties
     * @param volProps
     * @return
     */
    private int getMinReplFactorForNamespace(VolumeProperties volProps) {
        // Falls back to the data-space minimum when no namespace minimum is set.
        if (volProps.hasGuaranteedMinNamespaceReplicas()) {
            return volProps.getGuaranteedMinNamespaceReplicas();
        } else {
            return getMinReplFactorForDataspace(volProps);
        }
    }

    /**
     * get recent assigns that have been made for this writer to this volume
     *
     * @param writerFsIp
     * @param volid
     * @return
     */
    public int getRecentAssigns(CLDBRpcCommonUtils.IpAddr writerFsIp, int volid,
            ContainerType cntrType) {
        int containerAssign;
        // A null writer returns 0 without creating an entry. Otherwise a first lookup registers
        // the writer with a fresh key, so merely asking starts tracking it. The tracker must
        // exist, so OnBecomeMaster has to have run.
        if (writerFsIp == null) {
            LOG.debug("ContainerAssign: getRecentAssigns for writerFsIp = null");
            return 0;
        }
        ActiveWriterInfo key = null;
        ActiveWriterInfo avKey = new ActiveWriterInfo(writerFsIp, volid, cntrType);

        synchronized (containerAssignTracker) {
            key = containerAssignTracker.get(avKey);
            if (key == null) {
                // this is a writer making access, mark this
                key = avKey;
                containerAssignTracker.put(key, key);
            }
            containerAssign = key.getContainerAssign();
        }
        return containerAssign;
    }

    /**
     * increments the recent assigns made for this writer to this volume
     *
     * @param writerFsIp
     * @param volid
     * @param delta
     */
    public void incRecentAssigns(CLDBRpcCommonUtils.IpAddr writerFsIp, int volid,
            int delta, ContainerType cntrType) {
        // Registers an unknown writer the same way, then adds delta to the stored instance under
        // the tracker lock.
        ActiveWriterInfo key = null;
        if (writerFsIp == null) {
            LOG.debug("ContainerAssign: incRecentAssigns for writerFsIp = null");
            return;
        }
        ActiveWriterInfo avKey = new ActiveWriterInfo(writerFsIp, volid, cntrType);

        synchronized (containerAssignTracker) {
            key = containerAssignTracker.get(avKey);
            if (key == null) {
                // this is a writer making access, mark this
                key = avKey;
                containerAssignTracker.put(key, key);
            }
            key.incContainerAssign(delta);
            // Switches the log reference to the stored instance so the count reported is the
            // tracked one. It is read after the lock is released, so it may already include later
            // increments.
            avKey = key;
        }
        LOG.debug("ContainerAssign: incRecentAssigns {}:{} incremented by {} to value {}",
                writerFsIp.toString(),
                volid,
                delta,
                avKey.getContainerAssign());
    }

    public void forgetWriter(CLDBRpcCommonUtils.IpAddr writerFsIp, int volid,
            ContainerType cntrType) {
        // Removal matches on ActiveWriterInfo's equals and hashCode for the same address, volume
        // and container type. A null writer is ignored.
        if (writerFsIp == null) {
            LOG.debug("ContainerAssign: forgetWriter for writerFsIp = null");
            return;
        }
        ActiveWriterInfo avKey = new ActiveWriterInfo(writerFsIp, volid, cntrType);
        LOG.debug("ContainerAssign: Forgetting ActiveWriter {}:{}",
                writerFsIp.toString(),
                volid);

        synchronized (containerAssignTracker) {
            containerAssignTracker.remove(avKey);
        }
    }

    void purgeContainerAssignTracker() {
        // Each key's clearContainerAssign result decides its fate: keys reporting 0 are dropped,
        // and all others stay in the tracker.
        String msg = "";
        int count = 0;

        synchronized (containerAssignTracker) {

            Iterator<ActiveWriterInfo> iter = containerAssignTracker.keySet().iterator();
            while (iter.hasNext()) {
                ActiveWriterInfo key = iter.next();

                int numRecentAssigns = key.clearContainerAssign();
                if (numRecentAssigns == 0) {
                    count++;
                    // The removed writers are collected into a space-separated "fsid:volid" list
                    // for the debug line.
                    msg += key.fsid + ":" + key.volid + " ";
                    iter.remove();
                }
            }
        }
        LOG.debug("purgeContainerAssignTracker: Purged {} ActiveWriters {}",
                                                count,
                                                msg);
    }

    public List<ActiveWriter> getActiveWriters() {
        // Returns null, not an empty list, when nothing is tracked. Writers whose file server or
        // volume is no longer known are skipped, so the list can be shorter than the tracker.
        ActiveWriter writer;
        // Uses the topology from the server holder rather than the field set in the constructor.
        Topology topology = CLDBServerHolder.getInstance().getTopologyHandle();
        List<ActiveWriter> activeWriters = null;
        FileServer fs;
        String volName;

        synchronized (containerAssignTracker) {
            if (containerAssignTracker.isEmpty()) {
                return null;
            }
            activeWriters = new ArrayList<ActiveWriter>(containerAssignTracker.size());
            Iterator<ActiveWriterInfo> iter = containerAssignTracker.keySet().iterator();
            while (iter.hasNext()) {
                ActiveWriterInfo key = iter.next();
                fs = topology.getFileServerFromId(key.fsid);
                if (fs == null) {
                    continue;
                }

                VolumeInfoInMemory volInfo = getVolumeInfoInMemory(key.volid);
                if (volInfo == null) {
                    continue;
                }

                volName = volInfo.getVolumeName();
                writer = ActiveWriter.newBuilder().setHostname(fs.getHostName())
                        .setVolumeName(volName)
                        .setNumContainerAssignCalls(key.numContainerAssignCalls)
                        .setNumContainerAssignCallsInactive(key.numContainerAssignCallsPrev)
                        .setContainerType(key.getContainerType())
                        .build();
                activeWriters.add(writer);
            }
            return activeWriters;
        }
    }

    public VolumeProperties optimizeVolPropsForTable(VolumeProperties volProps) {
        // Properties of a volume that is not active are returned unchanged. Otherwise the volume's
        // own in-memory object produces the table form.
        VolumeInfoInMemory vol = activeVolumes.get(volProps.getVolumeId());
        if (vol == null) {
            LOG.debug("optimizeVolPropsForTable: volume info not found "
                    + "for volume {}, id {}", volProps.getVolumeName(), volProps.getVolumeId());
            return volProps;
        }
        return vol.optimizeVolPropsForTable(volProps);
    }

    public void lockVolume(int volumeId) {
        // Same reentrant lock used internally by updateVolumeNeedsGfsckState and getCycleId, so a
        // holder can call them without blocking.
        volumesLock.lock(volumeId);
    }

    public void unlockVolume(int volumeId) {
        volumesLock.unlock(volumeId);
    }

    public boolean isNamespaceReplicationEnabled(int volId) {
        // Expects the id of an active volume.
        VolumeInfoInMemory v = activeVolumes.get(volId);
        return v.isNamespaceReplicationEnabled();
    }

    public Note getVolumeNote(int volId, String noteName) {
        // Returns null for volumes that are not active.
        VolumeInfoInMemory volInfo = activeVolumes.get(volId);
        if (volInfo != null) {
            return volInfo.getNoteByName(noteName);
        }
        return null;
    }

    public void scanVolumenoteFromTablestore() {
        // Each entry's key encodes both the volume id and the note name, and Util extracts them.
        // Notes for volumes that are not active are skipped, so only active volumes are loaded.
        List<NoteEntry> noteEntries = tableStore.scanVolumenoteEntries();
        if (noteEntries.size() == 0) {
            return;
        }
        for (NoteEntry ent : noteEntries) {
            String noteKey = ent.getNoteName();
            int volId = Util.getVolIdFromVolumenoteKey(noteKey);
            VolumeInfoInMemory volInfo = activeVolumes.get(volId);
            if (volInfo == null) { // could be inactive or moved volumes
                continue;
            }
            String noteName = Util.getNameFromVolumenoteKey(noteKey);
            volInfo.updateNoteIncore(noteName, ent.getNote());
        }
    }

    /**
     * Get a modified note for some operation
     * @param volId
     * @param noteOper
     * @return
     */
    public Note getUpdatedNote(int volId, NoteOperation noteOper, int uid) {
        // ADD builds a new unresolved note stamped with the uid, the current date and the comment.
        // RESOLVE copies the volume's existing note of that name and marks it resolved with the
        // same stamp. Any other operation gives null, and nothing is stored here.
        String comment = noteOper.getComment();
        NoteStateInfo stateInfo = NoteStateInfo.newBuilder()
                .setUid(uid)
                .setDate(Util.getCurrentDate())
                .setComment(comment).build();
        Note note = null;

        if (noteOper.getOper() == NoteOperationEnum.NOTE_OP_ADD) {
            note = Note.newBuilder()
                .setState(NoteStateEnum.NOTE_STATE_UNRESOLVED)
                .setAdded(stateInfo)
                .build();
        } else if (noteOper.getOper() == NoteOperationEnum.NOTE_OP_RESOLVE) {
            String noteName = noteOper.getNoteName();
            VolumeInfoInMemory volInfo = activeVolumes.get(volId);
            note = Note.newBuilder(volInfo.getNoteByName(noteName))
                    .setState(NoteStateEnum.NOTE_STATE_RESOLVED)
                    .setResolved(stateInfo)
                    .build();
        }
        return note;
    }

    public void updateVolumenoteIncore(int volId, String noteName, Note note) {
        // Expects the id of an active volume.
        VolumeInfoInMemory volInfo = activeVolumes.get(volId);
        volInfo.updateNoteIncore(noteName, note);
    }

    public void updateQuotaOnAuditVolumes(int quota) {
        // Iterates a copied id list. For each audit volume it sets the new advisory quota and then
        // re-runs the quota check, so the alarms follow the new limit at once.
        for (int volumeId : getVolumeIds()) {
            VolumeInfoInMemory vInfo = getVolumeInfoInMemory(volumeId);
            if (vInfo.getVolumeProperties().getIsAuditVolume()) {
                vInfo.updateVolumeAdvisoryQuota(quota);
                checkVolumeQuota(vInfo);
            }
        }
    }

    /**
     * Update number of containers for the volume
     *
     * @param volumeId int : VolumeId to lookup
     * @param cType ContainerType : containerType
     * @param numContainers : number of containers
     */
    public void setNumContainers(int volumeId, CLDBProto.ContainerType cType, int numContainers) {
        // Volumes that are not active are ignored.
        VolumeInfoInMemory volInfo = activeVolumes.get(volumeId);
        if (volInfo == null)
            return;
        volInfo.setNumContainers(cType, numContainers);
    }

    public List<ContainerInfo> getContainerInfos(Integer volumeId) {
        List<ContainerInfo> cInfos = new ArrayList<ContainerInfo>();
        ContainerInfo kvCInfo;
        // The KV store volume is answered from the container map's KV store entry alone, with no
        // table scan.
        if (volumeId == conf.getKvStoreVID()) {

            // return kvstore container info
            kvCInfo = containersMap.getKvStoreContainerInfo();
            if (kvCInfo != null) {
                cInfos.add(containersMap.populateContainerSize(kvCInfo));
            }

            return cInfos;
        }
        KvTableScanner volumeContainersMapScanner = VolumeCidScanner.getInstance().getAllCntrTypeCidScanner(volumeId, 0,
                true);
        if (volumeContainersMapScanner == null) {
            return cInfos;
        }
        Fileserver.KvMsg msg;
        // Each scanned key's lower 32 bits hold the container id. Ids missing from the container
        // map are skipped, and sizes are filled in before adding. The scanner is closed once the
        // scan ends.
        while ((msg = volumeContainersMapScanner.next()) != null) {
            long volumeContainer = msg.getKey().getLongKey();
            int containerId = Util.getLowerIntFromLong(volumeContainer);
            ContainerInfo cInfo = containersMap.containerLookup(containerId);
            if (cInfo == null) {
                continue;
            }
            cInfo = containersMap.populateContainerSize(cInfo);
            cInfos.add(cInfo);
        }
        volumeContainersMapScanner.close();

        return cInfos;
    }

    /**
     * Get all containers belonging to a volumeName
     *
     * @param volumeName : Volume whose container infos are requested
     * @return ArrayList<ContainerInfo> : List of containerInfos
     */
    public List<ContainerInfo> getContainerInfos(String volumeName) {
        List<ContainerInfo> cInfos = new ArrayList<ContainerInfo>();
        // Only a master in read-write mode answers; any other mode, or an unknown name, gets an
        // empty list.
        if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
            return cInfos;
        }

        VolumeInfoInMemory volInfo = getVolumeInfoInMemoryFromName(volumeName);
        if (volInfo == null) {
            return cInfos;
        }

        return getContainerInfos(volInfo.getVolumeProperties().getVolumeId());

    }

    public int updateVolumeProperties(VolumeProperties newVolProps) {
        // Returns 2 for a volume that is not active and 0 otherwise. Unlike updateVolume, this
        // leaves the name and path maps untouched.
        int volumeId = newVolProps.getVolumeId();
        VolumeInfoInMemory volInfo = activeVolumes.get(volumeId);
        if (volInfo == null) {
            return 2;
        }

        volInfo.setVolumeProperties(newVolProps, false);
        return 0;

    }

    // Propagate frontend volume properties to dependent backend volumes.
    public void propagateVolPropsToDependentVolumes() {
        VolumeManager volumeManager = VolumeManager.getInstance();
        // Skips volumes with no properties, or with a delete or backend creation in progress.
        // S3-tiered mirrors and EC-tiered volumes push their properties to backends without
        // queuing file server commands.
        for (Map.Entry<Integer, VolumeInfoInMemory> entry : activeVolumes.entrySet()) {
            VolumeProperties volProps = entry.getValue().getVolumeProperties();
            if (volProps == null || volProps.getDeleteInProg() || volProps.getBackendVolumeCreateInProg()) {
                continue;
            }
            if (volumeManager.isS3TieredMirror(volProps) || volumeManager.hasECTier(volProps)) {
                populateVolPropsToBackendVolumes(volProps, false);
            }
            // populate EC properties to the front-end volume
            if (volumeManager.hasECTier(volProps)) {
                LOG.info("propagateVolPropsToDependentVolumes : for volume: {}",
                        volProps.getVolumeName());
                ECTierManager.getInstance().populateEcPropsToFrontEndVol(volProps);
            }
        }
    }

    // Populate volProps to dependent vol
    public void populateVolPropsToBackendVolumes(VolumeProperties frontendVolProps, boolean queueCmdForFileServer) {
        VolumeManager volumeManager = VolumeManager.getInstance();
        // Each backend must be active to be updated. A missing backend is logged and skipped, and
        // the rest still proceed.
        List<VolumeProperties> backendVolsPropsList = volumeManager.getBackendVolsPropsList(frontendVolProps);
        if (backendVolsPropsList == null || backendVolsPropsList.isEmpty()) {
            return;
        }
        for(VolumeProperties backendVolProps : backendVolsPropsList) {
            VolumeInfoInMemory volInfo = getVolumeInfoInMemory(backendVolProps.getVolumeId());
            if (volInfo == null) {
                LOG.error("populateVolPropsToBackendVolumes backend volume could not found for:{}",
                        frontendVolProps.getVolumeName());
                continue;
            }
            volInfo.populateVolPropsToBackendVolumes(frontendVolProps);
            // When queuing is asked for, both the file server and gateway messages are sent. An
            // exception is logged and the loop moves to the next backend.
            if (queueCmdForFileServer) {
                try {
                    volumeManager.queueVolumePropertiesMessage(volInfo);
                    volumeManager.queueVolumePropertiesToGateway(volInfo);
                } catch (Exception e) {
                    LOG.error("Exception in queuing command for volume: {} volumeId: {}",
                            backendVolProps.getVolumeName(),
                            backendVolProps.getVolumeId());
                }
            }
        }
    }

    public boolean isValidCid(int containerId) {
        // A container counts as valid only when it is known and its volume id is not -1.
        ContainerInfo cInfo = containersMap.containerLookupWithoutLocations(containerId);
        if (cInfo == null) {
            return false;
        }
        return cInfo.getVolumeId() != -1;
    }

    public int getContainerVolumeId(int containerId) {
        // Returns -1 for an unknown container, the same value a known container without a volume
        // carries.
        ContainerInfo cInfo = containersMap.containerLookupWithoutLocations(containerId);
        if (cInfo == null) {
            return -1;
        }
        return cInfo.getVolumeId();
    }
}

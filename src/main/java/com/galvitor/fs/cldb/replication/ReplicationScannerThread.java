/*
 * Runs a daemon thread that periodically walks the volume ids in the active volume map, works out
 * each container's replication state, queues containers needing work with the replication manager
 * by priority, and raises or clears each volume's replication, topology, label, inode and
 * become-master-stuck alarms. Each pass goes from run through checkAllContainersReplication to a
 * per-volume check. That check fills reusable buffers (a replica-count histogram and three sample
 * lists) and hands them to the alarm methods. Erasure-coded volumes are also handed to the EC
 * managers on each pass. init must be called before the thread starts, because it supplies the
 * volume map and role balancer that the scan reads.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.SnapshotSizeProcessor;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.VolumeManager;
import com.galvitor.fs.cldb.Volumes;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.balancers.ContainerMoveTracker;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.ec.ECOffloadManager;
import com.galvitor.fs.cldb.ec.ECReplManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.kvstore.KvStoreException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ReplicationScannerThread implements Runnable {
    public static final Logger LOG = LogManager.getLogger(ReplicationScannerThread.class);

    private final Thread thread;
    private final boolean freshInstall;
    /**
     * Replica-count histogram: index n counts the volume's containers with n valid active
     * replicas; it is rebuilt for every volume and handed to updateVolumeReplicationList.
     */
    private final List<Integer> replicationStatusList;
    /**
     * Sample lists used for alarm text and logs; they are cleared at the start of each volume's
     * check, so their contents only describe the volume being processed.
     */
    private final List<CLDBProto.ContainerInfo> underReplicatedContainersList;
    private final List<CLDBProto.ContainerInfo> unAvailableContainersList;
    private final List<CLDBProto.ContainerInfo> becomeMasterStuckList;
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final Topology topology = Topology.getInstance();
    private final ActiveContainersMap containersMap = ActiveContainersMap.getInstance();
    /**
     * Set by init from the replication manager and null until then, as is roleBalancer.
     */
    private ActiveVolumeMap volumeMap;
    private RoleBalancer roleBalancer;
    private final ReplicationManager replManager;

    /**
     * Alternates between 0 and 1 on each scan pass and is passed to the EC replication check.
     */
    private int replCycle = 0;

    ReplicationScannerThread(boolean freshInstall, ReplicationManager repl) {
        thread = new Thread(this, "RScan");
        // Daemon thread, so it does not keep the JVM alive on shutdown.
        thread.setDaemon(true);
        this.freshInstall = freshInstall;
        replManager = repl;
        underReplicatedContainersList = new ArrayList<CLDBProto.ContainerInfo>();
        unAvailableContainersList = new ArrayList<CLDBProto.ContainerInfo>();
        becomeMasterStuckList = new ArrayList<CLDBProto.ContainerInfo>();
        // one counter per replica count, 0 through 10
        replicationStatusList =
                new ArrayList<Integer>(10 + 1);
        for (int i = 0; i <= 10; i++) {
            replicationStatusList.add(i, 0);
        }
    }

    /**
     * Copies the volume map and role balancer from the replication manager; it must run before
     * startThread, because each scan dereferences both.
     */
    void init() {
        volumeMap = replManager.volumeMap;
        roleBalancer = replManager.roleBalancer;
    }

    void startThread() {
        thread.start();
    }


    @Override
    public void run() {
        // Reference point for the startup delay, taken once when the thread begins running.
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                // Sleeps before every pass, including the first, so the first scan comes one
                // interval after start; for example, an interval of 30 s gives a 30000 ms sleep.
                Thread.sleep(conf.cldbReplicationTableScanIntervalSec() * 1000);
                long currentTime = System.currentTimeMillis();
                long replicationMgrStartTime = conf.getReplicationManagerStartMins() * 60L * 1000L;
                // Except on a fresh install, scans are skipped until the configured replication
                // manager start delay has passed since startTime; with 5 minutes configured,
                // passes within the first 300000 ms only sleep.
                if (!freshInstall && ((currentTime - startTime) < replicationMgrStartTime)) {
                    continue;
                }

                checkAllContainersReplication();
            } catch (KvStoreException e) {
                // A key-value store failure shuts the whole CLDB down instead of going on to the
                // next pass.
                CLDBServerHolder.getInstance().getCLDB().shutdown(e.getLocalizedMessage(), e);
            } catch (OutOfMemoryError oom) {
                CLDBServerHolder.getInstance().handleOOM(oom);
            } catch (Throwable t) {
                // Any other error, including an interrupted sleep, is logged and the loop carries
                // on with the next pass.
                LOG.error("ReplicationScannerThread error", t);
            }
        }
    }

    private void checkAllContainersReplication() {
        List<Integer> volumeIdsList;
        ECReplManager ecReplManager = ECReplManager.getInstance();
        ECOffloadManager ecOffloadManager = ECOffloadManager.getInstance();
        replCycle = (replCycle + 1) % 2;

        // Volume ids are read once per pass; volumes whose in-memory info or properties are
        // missing are skipped for this pass.
        volumeIdsList = volumeMap.getVolumeIds();
        for (int volumeId : volumeIdsList) {
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            if (volInfo == null) {
                continue;
            }

            CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
            if (volProps == null) {
                continue;
            }
            // The replication check and alarms run for each volume that has properties, and then
            // each of its snapshots is queued for a size update.
            checkContainersReplicationState(volInfo, volProps);
            scheduleSnapshotSizeUpdate(volInfo);

            // EC volumes also get their container groups checked; a nonzero return is only logged
            // and does not stop the pass.
            if (VolumeManager.getInstance().isECStore(volProps)) {
                int retVal = ecReplManager.checkReplicationState(volumeId, replCycle);
                if (retVal != 0) {
                    LOG.info("Error checking container groups' replication state of ec volume {} errorCode: {}", volumeId, retVal);
                }
            }

            // Auto offload runs only when the volume has an EC tier and the feature is enabled in
            // configuration.
            if (VolumeManager.getInstance().hasECTier(volProps) && conf.isECAutoOffloadEnabled()) {
                ecOffloadManager.autoOffloadVolume(volumeId);
            }
        }
    }

    private void scheduleSnapshotSizeUpdate(VolumeInfoInMemory volInfo) {
        for (CLDBProto.SnapshotInfo snapshotInfo : volInfo.getSnapshotInfos()) {
            SnapshotSizeProcessor.getInstance().scheduleSizeUpdate(snapshotInfo);
        }
    }

    /**
     * Checks every container of one volume, queues repair work through
     * checkContainerReplicationState, and aggregates per-volume flags, the replica histogram and
     * the sample lists; it then updates the volume's replication list and alarms, topology alarms
     * and gfsck flag.
     */
    private void checkContainersReplicationState(VolumeInfoInMemory volInfo, CLDBProto.VolumeProperties volProps) {
        List<Integer> volumeContainers;
        CLDBProto.ContainerInfo cInfo;
        // One state object is reused for all containers of the volume;
        // checkContainerReplicationState repopulates it before each use.
        ContainerReplState crs = new ContainerReplState();
        boolean isUnderReplicated = false;
        boolean isDataUnavailable = false;
        boolean needsGfsck = false;
        boolean isPartlyOutOfTopology = false;
        boolean isAnyContainerNonLocal = false;
        boolean isBecomeMasterStuck = false;
        // Integer.MAX_VALUE means "not yet set" here. It is only reported when some container is
        // under-replicated.
        int lowestRepl = Integer.MAX_VALUE;

        // reset the per-volume buffers
        underReplicatedContainersList.clear();
        unAvailableContainersList.clear();
        becomeMasterStuckList.clear();

        for (int i = 0; i <= 10; i++) {
            replicationStatusList.set(i, 0);
        }

        volumeContainers = null;
        // the KvStore volume holds only container 1
        if (volInfo.getVolumeId() == conf.getKvStoreVID()) {
            volumeContainers = new ArrayList<Integer>();
            volumeContainers.add(1);
        } else {
            volumeContainers = volumeMap.getVolumeContainerIds(volInfo.getVolumeId());
        }

        for (Integer cid : volumeContainers) {
            // Containers missing from the active map are skipped and count toward no flag or
            // histogram entry.
            cInfo = containersMap.containerLookupWithoutLocations(cid);
            if (cInfo == null) {
                continue;
            }
            try {
                checkContainerReplicationState(cInfo, volProps, crs);
            } catch (Exception e) {
                // skip containers whose replication state could not be determined
                continue;
            }

            if (crs.isDataUnavailable()) {
                isDataUnavailable = true;
                // Adds while the list holds 10 or fewer entries, so up to 11 containers are kept
                // for the alarm text, while the flag itself reflects all containers.
                if (unAvailableContainersList.size() <= 10) {
                    unAvailableContainersList.add(cInfo);
                }
            }

            // A container repaired by fsck or given a forced master marks the volume as needing
            // gfsck.
            if (cInfo.getFixedByFsck() || cInfo.getHasForcedMaster()) {
                needsGfsck = true;
            }

            if (cInfo.getNameContainer()) {
                // Only name containers are checked against the inode and namespace size
                // thresholds.
                checkNamespaceInodesCount(cid, volProps, volInfo);
            }

            // For example, 2 valid active replicas with a desired replication of 3 make the
            // container under-replicated.
            boolean isContainerUnderReplicated = crs.getNumValidActiveReplicas() < crs.getDesiredRepl();

            // Out of topology means enough replicas exist but too few sit in the volume's
            // topology, or the master is misplaced or missing; an under-replicated container only
            // counts here through its master.
            if ((!isContainerUnderReplicated && !crs.enoughInTopology()) || crs.isMasterMisplaced || crs.isMasterMissing) {
                isPartlyOutOfTopology = true;
            }

            // a local volume with one replica whose container is out of topology is not on the local node
            if (!isContainerUnderReplicated && !crs.enoughInTopology() && volProps.getLocalVolume()
                    && volumeMap.getDesiredReplForContainer(cInfo, volProps) == 1) {
                isPartlyOutOfTopology = true;
                isAnyContainerNonLocal = true;
            }

            if ((isContainerUnderReplicated)) {
                // no under-replication alarm while the disk balancer or role balancer inhibits alarms for this container
                if (ContainerMoveTracker.getInstance().areAlarmsInhibited(cid)) {
                    LOG.debug("cid {} is under-replicated...but updates blocked by " +
                              "disk balancer", cid);
                    isContainerUnderReplicated = false;
                }

                if (roleBalancer.areAlarmsInhibited(cid)) {
                    LOG.debug("cid {} is under-replicated...but alarms inhibited by " +
                              "role balancer", cid);
                    isContainerUnderReplicated = false;
                }
            }

            // Checked again because the inhibit checks above may have cleared it.
            if (isContainerUnderReplicated) {
                isUnderReplicated = true;
                if (underReplicatedContainersList.size() <= 10) {
                    underReplicatedContainersList.add(cInfo);
                }

                // Keeps the smallest valid replica count among reported under-replicated
                // containers; for example, counts 2 and then 1 leave lowestRepl at 1.
                if (lowestRepl > crs.getNumValidActiveReplicas()) {
                    lowestRepl = crs.getNumValidActiveReplicas();
                }
            }

            // For example, 3 valid replicas increments index 3; counts above 10 fall outside the
            // histogram and are not recorded, and inhibited under-replicated containers are still
            // counted.
            if (crs.getNumValidActiveReplicas() <= 10) {
                replicationStatusList.set(crs.getNumValidActiveReplicas(), 1 + replicationStatusList.get(crs.getNumValidActiveReplicas()));
            }
            // Become-master-stuck samples use the same size limit as the other sample lists.
            if (isBecomeMasterStuck(cInfo)) {
                isBecomeMasterStuck = true;
                if (becomeMasterStuckList.size() <= 10) {
                    becomeMasterStuckList.add(cInfo);
                }
            }

        }
        // EC store volumes skip the replica histogram and replication alarms, since the EC
        // replication manager checks their groups on each pass; topology alarms and gfsck state
        // are still updated for them.
        if (!VolumeManager.getInstance().isECStore(volProps)) {
            volInfo.updateVolumeReplicationList(replicationStatusList);
            raiseReplicationAlarms(volInfo, isDataUnavailable, isUnderReplicated,
                                   isAnyContainerNonLocal, lowestRepl,
                                   underReplicatedContainersList, unAvailableContainersList);
        }
        checkVolumeTopologyAlarm(volInfo, volProps, isPartlyOutOfTopology, isBecomeMasterStuck,
                                 becomeMasterStuckList);
        // gfsck is flagged when any container was repaired by fsck or force-mastered, or when any
        // data is unavailable.
        volumeMap.updateVolumeNeedsGfsckState(volInfo.getVolumeId(), (needsGfsck || isDataUnavailable));
    }

    /* true if the master has not become valid within two container report intervals of its role assignment */
    private boolean isBecomeMasterStuck(CLDBProto.ContainerInfo cInfo) {
        // A container without a master server, with a VALID master, or without in-memory metadata
        // to date the role assignment is never reported stuck.
        if (!cInfo.hasMServer()) {
            return false;
        }
        Common.Server mServer = cInfo.getMServer();

        if (mServer.getState() == Common.Server.ReplicaState.VALID) {
            return false;
        }

        if (!mServer.hasInMemoryMetaData()) {
            return false;
        }

        long bmTime = mServer.getInMemoryMetaData().getRoleAssignedTime();
        long curTime = System.currentTimeMillis();
        // Example: a 10 s container report interval gives a 20000 ms threshold, and only strictly
        // longer waits count as stuck.
        long threshold = 2 * conf.cldbFileServerContainerReportIntervalSec() * 1000;
        if (curTime - bmTime > threshold) {
            return true;
        }
        return false;
    }

    /**
     * Raises or clears the no-nodes-in-topology, topology full, topology almost-full, label and
     * become-master-stuck alarms for one volume, and records the out-of-topology flag on it.
     */
    private void checkVolumeTopologyAlarm(VolumeInfoInMemory vm,
                                          CLDBProto.VolumeProperties volProp, boolean isPartlyOutOfTopology,
                                          boolean isBecomeMasterStuck, List<CLDBProto.ContainerInfo> becomeMasterStuckList) {
        StringBuilder topoBldr = new StringBuilder();
        // The builder passed to the emptiness check supplies the text appended to the alarm
        // description.
        if (topology.isVolumeTopologyEmpty(vm, true, topoBldr)) {
            vm.raiseVolumeAlarm(Common.AlarmId.VOLUME_ALARM_NO_NODES_IN_TOPOLOGY,
                    "No nodes in topology " + topoBldr.toString());
        } else {
            vm.clearVolumeAlarm(Common.AlarmId.VOLUME_ALARM_NO_NODES_IN_TOPOLOGY);
        }
        vm.setPartlyOutOfTopology(isPartlyOutOfTopology);

        String topo = volProp.getTopology().getTopologyRestricted();
        // Local volumes that have a local topology are measured against it instead of the volume
        // topology.
        if (volProp.getLocalVolume() && volProp.hasLocalTopology()) {
            topo = volProp.getLocalTopology().getTopologyRestricted();
        }

        int used = topology.getDiskUsedPercentage(topo);
        // Exactly 100 percent counts as full and replaces almost-full; otherwise almost-full needs
        // usage strictly above the configured percentage, so with 90 configured, 95 raises it and
        // 90 clears it.
        if (used == 100) {
            vm.clearVolumeAlarm(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_ALMOST_FULL);
            // Raising only when the alarm is not already set keeps an active alarm from being
            // raised again on every pass.
            if (!vm.getVolumeAlarmState(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_FULL)) {
                vm.raiseVolumeAlarm(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_FULL,
                        "Disk usage full in the topology of the volume");
            }
        } else {
            vm.clearVolumeAlarm(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_FULL);
            if (used > conf.cldbTopologyAlmostFullPercentage()) {
                if (!vm.getVolumeAlarmState(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_ALMOST_FULL)) {
                    vm.raiseVolumeAlarm(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_ALMOST_FULL,
                            "Disk usage almost full (" + used + "%) in the topology of the volume");
                }
            } else {
                vm.clearVolumeAlarm(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_ALMOST_FULL);
            }
        }

        if (conf.isLabelBasedStorageEnabled()) {
            checkVolumeLabelAlarm(vm, volProp, topo);
        }
        // The stuck alarm text lists the sampled container ids and is built only when the alarm is
        // first raised.
        if (isBecomeMasterStuck) {
            if (!vm.getVolumeAlarmState(Common.AlarmId.VOLUME_ALARM_BECOME_MASTER_STUCK)) {
                String containerListMsg = " container List: ";
                for (CLDBProto.ContainerInfo cinfo : becomeMasterStuckList) {
                    containerListMsg += cinfo.getContainerId() + " ";
                }
                LOG.info("Volume: {} become master stuck, {}", vm.getVolumeName(), containerListMsg);
                vm.raiseVolumeAlarm(Common.AlarmId.VOLUME_ALARM_BECOME_MASTER_STUCK, " become master stuck, " + containerListMsg);
            }
        } else {
            vm.clearVolumeAlarm(Common.AlarmId.VOLUME_ALARM_BECOME_MASTER_STUCK);
        }
    }

    /**
     * Checks the labels of the volume's data and name containers within the topology; the HashSet
     * holds one entry when both use the same label.
     */
    private void checkVolumeLabelAlarm(VolumeInfoInMemory vm,
                                       CLDBProto.VolumeProperties volProp, String topo) {
        String volumeLabel = StorageLabelManager.getInstance().getLabelName(volProp, CLDBProto.ContainerType.DataContainer);
        String nameContainerLabel = StorageLabelManager.getInstance().getLabelName(volProp, CLDBProto.ContainerType.NameSpaceContainer);
        HashSet<String> volumeLabels = new HashSet<>();
        volumeLabels.add(volumeLabel);
        volumeLabels.add(nameContainerLabel);
        HashSet<String> almostFullAlarmLabelsWithPercent = new HashSet<>();
        HashSet<String> fullAlarmLabels = new HashSet<>();

        for (String label : volumeLabels) {
            int usePercentage = topology.getLabelUsedPercentage(topo,
                    StorageLabelManager.getInstance().getLabelId(label));
            // Each label lands in at most one set: 100 percent is full, above the configured
            // almost-full percentage is almost full, and anything lower raises nothing.
            if (usePercentage == 100) {
                fullAlarmLabels.add(label);
            } else if (usePercentage > conf.cldbLabelAlmostFullPercentage()) {
                almostFullAlarmLabelsWithPercent.add(label + "(" + usePercentage + "%)");
            }
        }

        if (!fullAlarmLabels.isEmpty()) {
            boolean multiple = fullAlarmLabels.size() > 1;
            // One full label gives text like "Label: [a] is full"; several give "Labels: [a, b]
            // are full".
            String alarmDesc = (multiple ? "Labels: " : "Label: ") + fullAlarmLabels + (multiple ? " are" : " is") + " full";
            vm.raiseVolumeLabelFullAlarm(alarmDesc, fullAlarmLabels);
        } else {
            vm.clearVolumeLabelFullAlarm();
        }

        if (!almostFullAlarmLabelsWithPercent.isEmpty()) {
            boolean multiple = almostFullAlarmLabelsWithPercent.size() > 1;
            String alarmDesc = (multiple ? "Labels: " : "Label: ") + almostFullAlarmLabelsWithPercent + (multiple ? " are" : " is") + " almost full";
            vm.raiseVolumeLabelAlmostFullAlarm(alarmDesc, almostFullAlarmLabelsWithPercent);
        } else {
            vm.clearVolumeLabelAlmostFullAlarm();
        }
    }

    /**
     * Raises the inodes-exceeded alarm when the name container's used inode count or logical size
     * in MB exceeds its threshold, and clears it when both are within limits.
     */
    private void checkNamespaceInodesCount(Integer cid,
                                           CLDBProto.VolumeProperties volProp,
                                           VolumeInfoInMemory vm) {
        long maxInodesAllowed = conf.cldbMaxInodePerVolumeAlarmThreshold();
        // A positive per-volume threshold overrides the cluster setting; zero or unset falls back
        // to configuration, and the same holds for the size threshold below.
        if (volProp.hasMaxInodesAlarmThreshold() &&
                volProp.getMaxInodesAlarmThreshold() > 0) {
            maxInodesAllowed = volProp.getMaxInodesAlarmThreshold();
        }

        long maxAllowedSize = conf.cldbMaxNamespaceSizeMbThreshold();
        if (volProp.hasMaxNsSizeMbAlarmThreshold() &&
                volProp.getMaxNsSizeMbAlarmThreshold() > 0) {
            maxAllowedSize = volProp.getMaxNsSizeMbAlarmThreshold();
        }

        CLDBProto.ContainerSizeInfo csinfo = containersMap.containerSizeInfoLookup(cid);
        // Without size information the alarm is cleared rather than left unchanged.
        if (csinfo == null) {
            vm.clearVolumeAlarm(Common.AlarmId.VOLUME_ALARM_INODES_EXCEEDED);
            return;
        }

        // Both limits are inclusive: a count equal to the threshold does not raise the alarm.
        if ((csinfo.getNumInumUsed() <= maxInodesAllowed) &&
                (csinfo.getLogicalSizeMB() <= maxAllowedSize)) {
            vm.clearVolumeAlarm(Common.AlarmId.VOLUME_ALARM_INODES_EXCEEDED);
            return;
        }

        // An alarm that is already raised is left alone, so its text keeps the numbers from when
        // it was first raised.
        if (vm.getVolumeAlarmState(Common.AlarmId.VOLUME_ALARM_INODES_EXCEEDED)) {
            return;
        }

        // The description names each exceeded limit, separated by a space when both apply.
        StringBuilder desc = new StringBuilder();
        if (csinfo.getNumInumUsed() > maxInodesAllowed) {
            desc.append("Number of files has exceeded configured threshold. Number of files "
                    + csinfo.getNumInumUsed() + ", threshold: " + maxInodesAllowed + ".");
        }
        if (csinfo.getLogicalSizeMB() > maxAllowedSize) {
            if (desc.length() > 0) {
                desc.append(" ");
            }
            desc.append("Size of namespace container has exceeded configured threshold. "
                    + "Namespace container size: " + csinfo.getLogicalSizeMB() + " MB, threshold: "
                    + maxAllowedSize + " MB.");
        }

        LOG.debug("cntr {} volume {}. {}", cid, volProp.getVolumeName(), desc.toString());
        vm.raiseVolumeAlarm(Common.AlarmId.VOLUME_ALARM_INODES_EXCEEDED, desc.toString());
    }

    /**
     * Turns the aggregated flags into the data-unavailable, under-replicated and non-local volume
     * alarms, and does nothing if the volume has no alarm handle.
     */
    private void raiseReplicationAlarms(VolumeInfoInMemory vm, boolean isDataUnavailable, boolean isUnderReplicated,
                                        boolean isAnyContainerNonLocal, int lowestRepl,
                                        List<CLDBProto.ContainerInfo> underReplicatedContainers,
                                        List<CLDBProto.ContainerInfo> unAvailableContainers) {
        VolumeAlarms alarmObj = vm.getAlarmHandle();
        if (alarmObj == null) {
            return;
        }

        CLDBProto.VolumeProperties volProp = vm.getVolumeProperties();

        if (isDataUnavailable) {
            if (!alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_DATA_UNAVAILABLE)) {
                boolean raised = alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_DATA_UNAVAILABLE, "Volume data unavailable");
                // Unavailable container ids are logged only when this call actually raised the
                // alarm, the sample list is non-empty and info logging is on.
                if (raised && unAvailableContainers.size() > 0 && LOG.isInfoEnabled()) {
                    String logMsg = "Volume: " + volProp.getVolumeName() + ", unavailable containers: ";
                    for (CLDBProto.ContainerInfo cinfo : unAvailableContainers) {
                        logMsg += cinfo.getContainerId() + " ";
                    }
                    LOG.info(logMsg);
                }
            }
        } else {
            alarmObj.clearAlarm(Common.AlarmId.VOLUME_ALARM_DATA_UNAVAILABLE);
        }

        if (isUnderReplicated) {
            // lowestRepl is a real count here, because isUnderReplicated is only set in the same
            // step that lowers lowestRepl.
            vm.raiseVolumeUnderReplicatedAlarm(lowestRepl, underReplicatedContainers);
        } else {
            vm.clearVolumeUnderReplicatedAlarm();
        }

        if (isAnyContainerNonLocal) {
            if (!alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_DATA_CONTAINERS_NONLOCAL)) {
                String alarmDesc = "Containers of local volume are not on local node";
                alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_DATA_CONTAINERS_NONLOCAL, alarmDesc);
            }
        } else {
            alarmObj.clearAlarm(Common.AlarmId.VOLUME_ALARM_DATA_CONTAINERS_NONLOCAL);
        }
    }

    /**
     * Fills crs, then queues the container with the replication manager at the most urgent
     * matching priority; a container without heartbeating active servers is not queued, but crs
     * stays filled for the caller's checks.
     */
    private void checkContainerReplicationState(CLDBProto.ContainerInfo cInfo, CLDBProto.VolumeProperties volProp, ContainerReplState crs) throws Exception {
        crs.populateReplicationState(cInfo, volProp);

        if (!Containers.getInstance().hasHeartBeatingActiveServers(cInfo, true)) {
            LOG.debug("Skip Adding container {} to replication queues since it has no heartbeating " +
                      "and active servers ", cInfo.getContainerId());
            return;
        }

        // Local volumes with replication one are never queued for critical, under-replication or
        // misplaced-master work; the over-replication, missing-master and rack-violation queues
        // still apply to them.
        boolean isLocalVolumeWithReplOne = Volumes.isLocalVolumeWithReplOne(volProp);
        // The first three priorities exclude each other and the rest; only when none of them holds
        // can a container join several of the remaining three queues.
        if (crs.isCriticallyUnderReplicated()) {
            if (!isLocalVolumeWithReplOne) {
                replManager.addContainer(ReplicationManager.ReplicationPriority.PRIORITY_REPLICATION, cInfo.getContainerId());
            }
        } else if (crs.isUnderReplicated) {
            if (!isLocalVolumeWithReplOne) {
                replManager.addContainer(ReplicationManager.ReplicationPriority.UNDER_REPLICATION, cInfo.getContainerId());
            }
        } else if (crs.isMasterMisplaced) {
            if (!isLocalVolumeWithReplOne) {
                replManager.addContainer(ReplicationManager.ReplicationPriority.MASTER_MISPLACED, cInfo.getContainerId());
            }
        } else {
            if (crs.isOverReplicated) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("adding cid:" + cInfo.getContainerId() + " to OVER_REPLICATION queue");
                }
                replManager.addContainer(ReplicationManager.ReplicationPriority.OVER_REPLICATION, cInfo.getContainerId());
            }
            if (crs.isMasterMissing) {
                replManager.addContainer(ReplicationManager.ReplicationPriority.MASTER_MISSING, cInfo.getContainerId());
            }
            if (crs.isRackReliabilityViolated) {
                replManager.addContainer(ReplicationManager.ReplicationPriority.RACK_VIOLATION, cInfo.getContainerId());
            }
        }
    }
}

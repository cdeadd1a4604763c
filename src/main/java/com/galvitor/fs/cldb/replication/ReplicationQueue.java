/*
 * Base class for one replication priority's queue. It keeps container ids in an insertion-ordered
 * set without duplicates. Subclasses decide through belongsTo whether a container still needs this
 * queue, through processReplication how to schedule it, and through getNumContainersToProcess how
 * many to take per pass. init must supply the shared maps, topology and configuration before
 * processContainers runs. Each pass removes a batch from the head, drops containers that are gone
 * or finished, and re-adds the rest at the tail. Queue access is synchronized, and the counters
 * feed a short A/P/C/F summary.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.ReplicaChainManager;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.balancers.DiskBalancer;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.ContainerPlacementStatus;
import com.galvitor.fs.cldb.topology.Topology;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ReplicationQueue {
    /**
     * A LinkedHashSet gives first-in, first-out order and ignores a container that is already
     * queued.
     */
    Set<Integer> queue;
    ReplicationManager.ReplicationPriority priority;
    Logger LOG;
    ReplicationManager replManager;
    ReplicationHandlerThread replHandler;
    Containers containers;
    Topology topology;
    ActiveVolumeMap volumeMap;
    ActiveContainersMap containersMap;
    CLDBConfiguration conf;
    DiskBalancer diskBalancer;
    /**
     * Running totals since the last resetCounters: ids newly added, ids taken off the queue, ids
     * found no longer needing this queue, and ids taken without a job being scheduled.
     */
    long numAdded;
    long numProcessed;
    long numCompleted;
    long numReplicationFailures;
    ContainerPlacementStatus cntrPlacementStatus;

    ReplicationQueue(ReplicationManager.ReplicationPriority priority) {
        this.priority = priority;
        queue = new LinkedHashSet<Integer>();
        LOG = LogManager.getLogger(this.getClass());
        cntrPlacementStatus = new ContainerPlacementStatus();
    }

    void init(ReplicationHandlerThread repHandler,
              Containers containers,
              Topology topology,
              ActiveVolumeMap volumeMap,
              ActiveContainersMap containerMap) {
        this.replManager = CLDBServerHolder.getInstance().getReplicationManager();
        this.replHandler = repHandler;
        this.containers = containers;
        this.topology = topology;
        this.volumeMap = volumeMap;
        this.containersMap = containerMap;
        this.conf = CLDBConfigurationHolder.getInstance();
        this.diskBalancer = DiskBalancer.getInstance();
    }

    /**
     * Counts only ids that were not already queued. reAdd skips the count so that requeueing after
     * a pass is not reported as new work.
     */
    public synchronized boolean add(Integer cid) {
        boolean retval = queue.add(cid);
        if (retval) {
            ++numAdded;
        }
        return retval;
    }

    public synchronized boolean reAdd(Integer cid) {
        return queue.add(cid);
    }

    public synchronized int size() {
        return queue.size();
    }

    protected void resetCounters() {
        numCompleted = 0;
        numReplicationFailures = 0;
        numProcessed = 0;
        numAdded = 0;
    }

    /**
     * F subtracts completed containers because they also count as unscheduled in
     * processContainers. For example, 10 taken with 4 scheduled and 3 completed reports F = 6 - 3
     * = 3.
     */
    protected Map<String, Long> getCounters() {
        return new LinkedHashMap<String, Long>() {{
                put("A", numAdded);
                put("P", numProcessed);
                put("C", numCompleted);
                put("F", numReplicationFailures - numCompleted);
            }};
    }

    public void processContainers() {
        // processContainers picks something off the queue
        int numContainersToProcess = getNumContainersToProcess(conf) - ContainerCreationTracker.getInstance().getNumActiveContainerCopyCreates();
        int queueLength = size();
        long loopStartTime = System.currentTimeMillis();
        int i = 0;

        // while number of containers queued for processing && queue is non empty
        while (numContainersToProcess > 0 && queueLength > 0) {
            List<Integer> cidList = copyContainerIds(Math.min(numContainersToProcess, queueLength));
            int numScheduled = replicateContainers(cidList);
            numContainersToProcess -= numScheduled;  // there is upper limit on concurrently running jobs
            queueLength -= cidList.size();
            numProcessed += cidList.size();
            numReplicationFailures += (cidList.size() - numScheduled);
            final int MINITER = 2;
            final int loopRunMaxTime = 1000;
            long now = System.currentTimeMillis();
            // After at least two batches, the pass stops once one second has gone by since it
            // began, even if budget and queue remain.
            if (loopStartTime + loopRunMaxTime <= now && i + 1 >= MINITER) { // dont spend more than 1 second scheduling work units
                return;
            }
            i++;
        }
    }

    /**
     * Returns how many containers had replication work scheduled. The local count shadows the
     * numProcessed field, which processContainers updates separately.
     */
    private int replicateContainers(List<Integer> cIDs) {
        int numProcessed = 0;
        ContainerReplState crs = new ContainerReplState();

        for (Integer cID : cIDs) {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookupWithoutLocations(cID);
            if (cInfo == null) {
                // volume is already deleted
                continue;
            }

            final VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());

            if (volInfo == null) {
                // container has no associated volume or
                // container moved to inactive container map after volume delete
                continue;
            }

            // Too many inactive replicas: one extra copy other than the master is deleted, and the
            // container is requeued without being counted as scheduled.
            if (cInfo.getIServersCount() > conf.MAX_VOLUME_REPLICATION_FACTOR) {
                if (replHandler.canLogCidMsg(cID)) {
                    LOG.info("Inactive replica count for container {} greater than volume max replication of {} reducing replication",
                                        cInfo.getContainerId(), conf.MAX_VOLUME_REPLICATION_FACTOR);
                }
                ReplicaChainManager.getInstance().deleteExtraCopies(cID, 1, true /* excluding master */);
                reAdd(cID);
                continue;
            }

            try {
                crs.populateReplicationState(cInfo, volInfo.getVolumeProperties());
            } catch (Exception e) {
                LOG.warn("Unable to populate container repl state", e);
                continue;
            }
            if (!belongsTo(crs)) {
                // Don't add back to the queue and don't schedule more work
                ++numCompleted;
                continue;
            }

            // Requeued whether or not work was scheduled, so it is checked again on a later pass
            // until belongsTo rejects it.
            if (processReplication(crs, cInfo, volInfo)) {
                ++numProcessed;
            }
            reAdd(cID);
        }
        return numProcessed;
    }

    /**
     * Removes the ids as it copies them, so the batch is owned by the caller and no other pass
     * takes the same ids.
     */
    private synchronized List<Integer> copyContainerIds(int numContainers) {
        List<Integer> cidList = new ArrayList<Integer>(numContainers);
        Iterator<Integer> iter = queue.iterator();
        for (int i = 0; i < numContainers && iter.hasNext(); i++) {
            cidList.add(iter.next());
            iter.remove();
        }
        return cidList;
    }

    abstract boolean processReplication(ContainerReplState crs, CLDBProto.ContainerInfo cInfo, VolumeInfoInMemory volInfo);

    abstract boolean belongsTo(ContainerReplState crs);

    abstract int getNumContainersToProcess(CLDBConfiguration conf);

    public synchronized boolean addAllCids(List<Integer> accumulator) {
        return accumulator.addAll(queue);
    }

    /**
     * Pages through the queue starting after lastCid, where 0 means from the start. If lastCid is
     * not queued, the seek uses up the iterator and the result is empty. The comparison unboxes
     * each id, so it compares values.
     */
    public synchronized  List<Integer> getContainers(int lastCid) {
        List<Integer> cids = new ArrayList<Integer>();
        Iterator<Integer> iter = queue.iterator();
        if (lastCid != 0) {
            // seek iterator after last container id
            while (iter.hasNext() && iter.next() != lastCid) {}
        }

        while (iter.hasNext()) {
            cids.add(iter.next());
        }
        return cids;
    }

    /**
     * Unlike the form above, a lastCid of 0 is not read as from the start: it must itself be
     * queued or false is returned. The nested call reuses the same lock.
     */
    public synchronized boolean getContainers(int lastCid, List<Integer> accumulator) {
        if (!queue.contains(lastCid)) {
            return false;
        }
        accumulator.addAll(getContainers(lastCid));
        return true;
    }
}

/*
 * Holds containers whose copies violate rack reliability. After a configured number of minutes
 * since each was added, it forks one extra copy with labels honored and no topology given. add
 * records when a container entered, and belongsTo drops that record once the container complies,
 * so the wait restarts if it violates again. The per-pass limit is a configured percentage of
 * active servers.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RackViolationQueue extends ReplicationQueue {

    /**
     * Container id to the millis at which add accepted it. An entry lives only until belongsTo
     * finds the container no longer rack violated.
     */
    Map<Integer, Long> containerAddedTime = new ConcurrentHashMap<Integer, Long>();

    RackViolationQueue(ReplicationManager.ReplicationPriority priority) {
        super(priority);
    }


    @Override
    public synchronized boolean add(Integer cid) {
        boolean retval = super.add(cid);
        if (retval)
        {
            long now = System.currentTimeMillis();
            containerAddedTime.put(cid,now);
            if (LOG.isDebugEnabled()) {
                LOG.debug("cid:" + cid + " is added now to Map containerAddedTime in RackViolation bin");
            }
        }
        return retval;
    }


    @Override
    boolean belongsTo(ContainerReplState crs) {
        boolean retval = crs.isRackReliabilityViolated;
        //remove the time track for cid, if not belong to the bin
        if (!retval) {
            containerAddedTime.remove(crs.getContainerId());
            if (LOG.isDebugEnabled()) {
                LOG.debug("cid:" + crs.getContainerId() + " removed now from Map containerAddedTime in RackViolated bin");
            }
        }
        return retval;
    }

    private long getTimeWhenCidAdded(int cid) {
        Long timeAdded = containerAddedTime.get(cid);
        // A missing entry is logged and treated as added now, so processReplication waits a full
        // buffer before copying.
        if(timeAdded == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("cid:" + cid + " doesn't have time stored when it was added");
            }
            long now = System.currentTimeMillis();
            return now;
        }
        return timeAdded;
    }

    @Override
    int getNumContainersToProcess(CLDBConfiguration conf) {
        double resyncsPerNode = conf.getMaxResyncsInNodesPercentage()/100.0;
        return (int) Math.round(resyncsPerNode * topology.getNumActiveServers());
    }

    @Override
    boolean processReplication(ContainerReplState crs,
                               CLDBProto.ContainerInfo cInfo,
                               VolumeInfoInMemory volInfo)
    {
        long cidAddedTime = getTimeWhenCidAdded(cInfo.getContainerId());

        //Check if buffer time has elapsed
        long now = System.currentTimeMillis();
        // Example: 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms. The long literals keep the
        // product in long arithmetic.
        long bufferTimeForRackViolated = conf.getWaitForRackViolatedForkCopyMins()*60L*1000L;
        // Returns false without copying while the buffer has not passed; reaching exactly its end
        // still counts as waiting.
        if(cidAddedTime + bufferTimeForRackViolated >= now) {
            return false;
        }

        if (replHandler.canLogCidMsg(cInfo.getContainerId())) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Container ID:" + cInfo.getContainerId() + " has spend enough buffer time:("
                        + conf.getWaitForRackViolatedForkCopyMins() + " minutes) as rack violated, will fork a new copy now");
            }
        }

        // No topology is given, so placement is not narrowed to a subtree, and RACK_VIOLATION_COPY
        // marks the caller context.
        boolean retval = replHandler.createExtraCopy(cInfo.getContainerId(), cInfo.getType(), volInfo, null /*topology*/,
                true /*honorLabel*/, cntrPlacementStatus, false, false,
                ReplicationHandlerThread.CopyCallerContext.RACK_VIOLATION_COPY);
        if(retval) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Rack violated cid:" + cInfo.getContainerId() + " has successfully forked a new copy on different rack");
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Rack violated cid:" + cInfo.getContainerId() + " couldn't fork a new copy on different rack");
            }
        }
        return retval;
    }
}

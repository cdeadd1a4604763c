/*
 * Runs per-volume balancing through a single shared instance. Volume ids enter a concurrent queue
 * from requestVolumeBalancing, when the configuration enables it, or from a balance request.
 * balanceVolumes works through a snapshot of that queue. For each eligible volume it sets the
 * balancing-in-progress flag, lets the volume's distribution info from the shared context's
 * factory balance it, and requeues it while it reports CONTINUE_BALANCING. Cids recorded through
 * recordMovedCid are kept per volume and logged when it completes. Info requests read the queue
 * and the distribution info without changing the queue.
 */
package com.galvitor.fs.cldb.balancers;

import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.Volumes;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeBalanceOp;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeBalanceRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeBalanceResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeBalancingView;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeBalancer {

    private final static Logger log = LogManager.getLogger("CLDBDiskBalancerLogger");

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
    private final ContainerMoveTracker containerMoveTracker = ContainerMoveTracker.getInstance();

    /**
     * Filled by recordMovedCid; an entry is removed only when its volume reports
     * BALANCING_COMPLETE.
     */
    private final Map<Integer, List<Integer>> movedVolumeCids;/*key:volId value:cids of moved containers*/
    /**
     * Shared by request handlers, which add ids, and balanceVolumes, which removes them; the queue
     * itself accepts duplicate ids.
     */
    private final Queue<Integer> volumesToBalance = new ConcurrentLinkedQueue<>();

    /**
     * Shared by every balancing pass; its factory holds distribution info per volume, which is
     * cleared once a volume's pass ends with any result other than CONTINUE_BALANCING.
     */
    private final BalancerContext context = new VolumeBalancerContext(/*classify containers*/true, /*build all sps*/true);

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static VolumeBalancer s_instance = new VolumeBalancer();

    public static VolumeBalancer getInstance() {
        return s_instance;
    }

    private VolumeBalancer() {
        movedVolumeCids = new HashMap<>();
    }

    /*Balances the queued volumes; stops early once the container move throttling limit is reached.
      Always returns 0*/
    int balanceVolumes() {

        //work on a snapshot of the queued volumes
        List<Integer> volumes = new LinkedList<>(volumesToBalance);

        // Only ids in the snapshot are handled. Example: queue [5,7]; 5 returns CONTINUE_BALANCING
        // and is re-added behind 7, giving [7,5]; after 7 the queue is [5], and 5 runs again only
        // on the next call.
        while (!volumes.isEmpty()) {
            // Checked before each volume; snapshot entries not yet taken are still in the live
            // queue, so a later call resumes them.
            if (containerMoveTracker.reachedThrottlingLimit()) {
                log.debug("reached throttling limit...suspending volume balancing");
                return 0;
            }
            Integer volumeId = volumes.remove(0);

            // Removes one occurrence from the live queue, so a new request can queue the id again
            // while this pass runs.
            volumesToBalance.remove(volumeId);

            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            // Null or gfsck volumes leave the queue without the flag being touched.
            if (!canBalancenceVolume(volInfo)) {
                continue;
            }

            // The id has already left the queue, so a flag failure drops this volume until it is
            // requested again.
            int retval = volInfo.setBalancingInProgressFlag(volumeId, /*setToTrue*/true);
            if (retval != 0) {
                log.error("status: {} volumeId: {} desc: {}", VBalErrorCodes.VolumePropertiesUpdateFailure, volumeId, "Unable to set balancingInProgress flag");
                continue;
            }

            VolumeBalanceResult balancingResult = balanceVolume(volumeId);
            // The flag and the cached distribution info are both kept for the next pass.
            if (balancingResult == VolumeBalanceResult.CONTINUE_BALANCING) {
                //requeue; the balancingInProgress flag stays set
                volumesToBalance.add(volumeId);
                continue;
            } else if (balancingResult == VolumeBalanceResult.BALANCING_COMPLETE) {
                List<Integer> movedCids = movedVolumeCids.get(volumeId);
                log.info("status: {} volumeId: {} desc: {}", VBalErrorCodes.Success, volumeId,
                        "Moved cids: " + ((movedCids != null) ? movedCids : "None"));
                movedVolumeCids.remove(volumeId);
            } else {
                log.info("status: {} volumeId: {}", VBalErrorCodes.BalancingAborted, volumeId);
            }
            //Unset balancing in progress flag
            if (volInfo.setBalancingInProgressFlag(volumeId, /*setToFalse*/ false) != 0) {
                log.error("status: {} volumeId: {} desc: {}", VBalErrorCodes.VolumePropertiesUpdateFailure, volumeId,
                            "Unable to clear balancingInProgress flag");
            }

            //clear cached distribution info of the volume
            context.getFactory().clear(volumeId);
        }
        return 0;
    }

    private boolean canBalancenceVolume(VolumeInfoInMemory volInfo) {
        if (volInfo == null) {
            return false;
        }
        VolumeProperties volProps = volInfo.getVolumeProperties();
        // hasInGfsck guards against reading the default value of an unset field.
        if (volProps.hasInGfsck() && volProps.getInGfsck()) {
            log.debug("Skipping volume balancing for volume:{} as it is in gfsck mode", volProps.getVolumeId());
            return false;
        }
        return true;
    }

    enum VolumeBalanceResult {
        CONTINUE_BALANCING,
        EMPTY_VOLUME,
        INVALID_VOLUME,
        STOP_BALANCING,
        BALANCING_COMPLETE
    }

    /**
     * build=true lets the factory create the info when none is cached; null means the volume could
     * not be described.
     */
    private VolumeBalanceResult balanceVolume(Integer volumeId) {

        log.info("volumeId: {} desc: {}", volumeId, "started balancing");

        VolumeDistributionInfo volumeInfo = context.getFactory().getDistributionInfo(volumeId, /*build*/ true, context);
        if (volumeInfo == null) {
            return VolumeBalanceResult.INVALID_VOLUME;
        }
        return volumeInfo.balance(context);
    }

    public VolumeBalanceResponse processVolumeBalanceRequest(VolumeBalanceRequest req) {

        // Only an explicit BALANCING_INFO_REQUEST op is read-only; a missing op is treated as a
        // balance or cancel request.
        if (req.hasOp() && req.getOp() == VolumeBalanceOp.BALANCING_INFO_REQUEST) {
          return populateVolumeBalancingInfo(req);
        }
        return balanceVolume(req);
    }

    VolumeBalanceResponse balanceVolume(VolumeBalanceRequest req) {

        // The request is checked in a fixed order (name, existence, id, local, gfsck), and the
        // first failure returns its status without queuing anything.
        String volumeName = req.hasVolumeName() ? req.getVolumeName() : null;
        if (volumeName == null) {
            log.info("Missing volume name in the request to balance a volume");
            return VolumeBalanceResponse.newBuilder().setStatus(22)
                    .setMessage("Missing volume name in the reqeust to balance a volume").build();
        }

        log.debug("received request to balance volume {}", volumeName);

        VolumeProperties volProps = volumeMap.getVolumePropertiesFromName(volumeName);
        if (volProps == null) {
            return VolumeBalanceResponse.newBuilder().setStatus(2).setMessage("No volume by name " + volumeName + " exists").build();
        }
        Integer volumeId = volProps.getVolumeId();
        // -1 marks properties that carry no usable volume id.
        if (volumeId == -1) {
            return VolumeBalanceResponse.newBuilder().setStatus(22)
                    .setMessage("Missing volume information (volumeId) for volume " + volumeName).build();
        }

        if (Volumes.isLocalVolume(volProps)) {
            return VolumeBalanceResponse.newBuilder().setStatus(22)
                    .setMessage("Balancing of local volume " + volumeName + " is not permitted").build();
        }
        if (volProps.hasInGfsck() && volProps.getInGfsck()) {
            return VolumeBalanceResponse.newBuilder().setStatus(22)
                    .setMessage("Balancing of a volume in gfsck mode is not permitted").build();
        }

        // Status starts at 0 and is overwritten only when queuing finds the id already present.
        VolumeBalanceResponse.Builder resp = VolumeBalanceResponse.newBuilder().setStatus(0);

        // A missing cancel field counts as a balance request.
        boolean cancelRequest = req.hasCancelRequest() && req.getCancelRequest();
        if (cancelRequest) {
            cancelVolumeBalancing(volumeId, resp);
        } else {
            queueVolumeBalanceRequest(volumeId, resp);
        }

        return resp.build();
    }

    private VolumeBalanceResponse populateVolumeBalancingInfo(VolumeBalanceRequest req) {
        String volumeName = req.hasVolumeName() ? req.getVolumeName() : null;
        if (volumeName != null) {
            return populateVolumeBalancingInfo(volumeName);
        }
        return populateVolumeBalancingInfo();
    }

    private VolumeBalanceResponse populateVolumeBalancingInfo(String volumeName) {
        int volumeId = volumeMap.getVolumeIdFromName(volumeName);
        if (volumeId == -1) {
            return VolumeBalanceResponse.newBuilder().setStatus(22)
                    .setMessage("Invalid volume name " + volumeName).build(); 
        }
        return populateVolumeBalancingInfo(volumeId);
    }

    private VolumeBalanceResponse populateVolumeBalancingInfo(int volumeId) {
        // build=false reuses cached info from an active pass. Otherwise the info is built with a
        // separate context that does not classify containers, instead of the shared balancing
        // context.
        VolumeDistributionInfo balancingInfo = context.getFactory().getDistributionInfo(volumeId, /*build*/false, context);
        if (balancingInfo == null) {
            balancingInfo = context.getFactory().buildDistributionInfo(volumeId, new VolumeBalancerContext(/*classify containers*/ false, true));
            if (balancingInfo == null) {
                return VolumeBalanceResponse.newBuilder().setStatus(1003)
                        .setMessage("[Internal cldb error] Unable to build volume balancing info...check cldb logs").build();
            }
        }
        // The view is told whether the volume is still queued.
        VolumeBalancingView balancingView = balancingInfo.buildBalancingView(volumesToBalance.contains(volumeId));
        if (balancingView == null) {
            return VolumeBalanceResponse.newBuilder().setStatus(1003)
                    .setMessage("[Internal cldb error] Unable to build volume balancing view...check cldb logs")
                    .build();
        }
        return VolumeBalanceResponse.newBuilder().setBalancingView(balancingView).build();
    }

    private VolumeBalanceResponse populateVolumeBalancingInfo() {
        // Lists every queued id in queue order, including any duplicates.
        VolumeBalancingView balancingView = VolumeBalancingView.newBuilder().addAllVolumesBeingBalanced(volumesToBalance).build();
        return VolumeBalanceResponse.newBuilder().setStatus(0).setBalancingView(balancingView).build();
    }

    /**
     * Returns false when balancing is disabled. Unlike queueVolumeBalanceRequest, it adds the id
     * even if it is already queued.
     */
    public boolean requestVolumeBalancing(Integer volumeId) {
        if (!conf.isVolumeBalancingEnabled()) {
            return false;
        }
        return volumesToBalance.add(volumeId);
    }

    private void queueVolumeBalanceRequest(Integer volumeId, VolumeBalanceResponse.Builder resp) {
        // add runs only when contains is false. Status 114 is set both for an id already queued
        // and for a failed add.
        if (volumesToBalance.contains(volumeId) || !volumesToBalance.add(volumeId)) {
            resp.setStatus(114).setMessage("Volume is already scheduled to be balanced");
        } else {
            log.info("queued volume {} for balancing", volumeId);
        }
    }

    private void cancelVolumeBalancing(Integer volumeId, VolumeBalanceResponse.Builder resp) {
        // Removes one queued occurrence. A volume that balanceVolumes has already taken out of the
        // queue keeps running, and the response keeps status 0.
        volumesToBalance.remove(volumeId);
    }

    /**
     * Creates the list on first use; repeated cids are appended again, and the result is whatever
     * ArrayList.add returns.
     */
    boolean recordMovedCid(Integer volumeId, Integer cid) {
        List<Integer> cids = movedVolumeCids.get(volumeId);
        if (cids == null) {
            cids = new ArrayList<Integer>();
            movedVolumeCids.put(volumeId, cids);
        }
        return cids.add(cid);
    }
}

/*
 * Chooses file servers for container replicas so that copies avoid sharing a node and are spread
 * across racks. Checks can be limited to servers that pass the Topology dare-compatibility test.
 * All callers share one instance, and node and rack relations come from the shared Topology.
 * selectLocations works in rounds over the candidate list. The first round accepts only servers on
 * racks not yet used in chosenLocs. Later rounds also accept extra servers on racks that already
 * received a pick in this call, up to the per-rack limit. The second canSelect overload checks a
 * candidate against Common.Server exclusions and against a map of containers per rack.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.proto.Common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RackReliableSelector implements FaultToleranceSelector {
    private static final Logger logger = LogManager
            .getLogger(RackReliableSelector.class);
    private final Topology topology = Topology.getInstance();

    private RackReliableSelector() {
    }

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance
     * handed out by getInstance.
     */
    private static FaultToleranceSelector s_instance = new RackReliableSelector();

    public static FaultToleranceSelector getInstance() {
        return s_instance;
    }

    /**
     * Returns true as soon as any listed server runs on the same node as the candidate; an empty
     * list gives false.
     */
    private boolean instanceBelongsToSomeNode(FileServer candidateFs,
            List<FileServer> fileServers) {
        for (FileServer fs : fileServers) {
            if (topology.instancesBelongToSameNode(candidateFs.getFileServerId(),
                    fs.getFileServerId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works in rounds over candidateServers. Picks are removed from that list and appended to
     * chosenLocs, so both caller lists change. Returns how many were chosen, which may be fewer
     * than nRequested, or 0 when nRequested <= 0.
     */
    @Override
    public int selectLocations(int nRequested, int maxNumContainersPerRack,
            List<FileServer> candidateServers, List<FileServer> chosenLocs,
            boolean checkDare) {
        // For each rack, store the number of chosen containers
        HashMap<String, Integer> containersPerRack = new HashMap<String, Integer>();
        int nRemaining = nRequested;
        // Starts at -1 rather than 0 so the first round always runs; after that the loop stops
        // when a whole round adds nothing or nothing remains to pick.
        int nAllocatedThisRound = -1;
        boolean firstTime = true;
        Iterator<FileServer> iter = null;
        while (nRemaining > 0 && nAllocatedThisRound != 0) {
            nAllocatedThisRound = 0;
            iter = candidateServers.iterator();
            logger.trace(
                    "GEC: RRLCS: starting round, numRemaining: {}, numAllocatedThisRound: {}, maxNumPerRack: {}",
                    nRemaining, nAllocatedThisRound, maxNumContainersPerRack);
            while (iter.hasNext()) {
                FileServer nextCandidate = iter.next();
                // A dare-incompatible candidate is not removed from the list, so it is skipped
                // again in every later round.
                if (checkDare
                        && !Topology.getInstance().isFsDareCompatible(nextCandidate)) {
                    logger.trace("[canSelect] skipping dare-incompatible fileserver: {}",
                            nextCandidate.getFileServerId());
                    continue;
                }
                // containersPerRack counts only picks made in this call, keyed by the rack path
                // derived from the location, so servers already in chosenLocs on entry do not add
                // to these counts.
                String rack = Topology.getRackPathFromLocation(nextCandidate
                        .getLocation());
                Integer nContainers = containersPerRack.get(rack);
                // A same-node candidate is dropped from candidateServers for good, because it can
                // never become valid later in this call.
                if (instanceBelongsToSomeNode(nextCandidate, chosenLocs)) {
                    iter.remove();
                    continue;
                }
                boolean selected = false;

                // In the first round canSelect rejects any rack already present in chosenLocs,
                // including racks picked earlier in the same round, so at most one server per rack
                // is taken.
                if (firstTime) {
                    if (canSelect(nextCandidate, chosenLocs, checkDare)) {
                        selected = true;
                    }
                } else {
                    // Example with a limit of 2, rack A holding A1, A2 and A3, rack B holding B1,
                    // and 3 requested: round one picks A1 and B1. In round two A2 is taken because
                    // A's count is 1 < 2. A3 then fails both checks, since A's count is 2 and rack
                    // A is in chosenLocs, so 3 are returned.
                    if (nContainers != null
                            && nContainers < maxNumContainersPerRack) {
                        selected = true;
                    } else if (canSelect(nextCandidate, chosenLocs, checkDare)) {
                        // Otherwise, check whether this server is reliable. If
                        // so,
                        // add it as well.
                        selected = true;
                    }
                }
                if (selected) {
                    iter.remove();
                    chosenLocs.add(nextCandidate);
                    nRemaining--;
                    nAllocatedThisRound++;
                    // The first pick on a rack starts its count at 1; each later pick raises it by
                    // one.
                    if (nContainers == null) {
                        nContainers = new Integer(1);
                    } else {
                        nContainers = new Integer((nContainers.intValue() + 1));
                    }
                    containersPerRack.put(rack, nContainers);
                    int nc = -1;
                    if (nContainers != null) {
                        nc = nContainers.intValue();
                    }
                    logger.debug("GEC: RRLCS: selecting server: {}, nc: {}, rack: {}",
                            nextCandidate.getHostName(), nc, rack);

                } else {
                    int nc = -1;
                    if (nContainers != null) {
                        nc = nContainers;
                    }
                    logger.debug("GEC: RRLCS: skipping server: {}, nc: {}, rack: {}",
                            nextCandidate.getHostName(), nc, rack);
                }
            }
            // After the first round, racks that already hold a pick can take more servers through
            // the count check above.
            firstTime = false;
        }
        return nRequested - nRemaining;
    }

    /**
     * Rejects a candidate that fails the dare check or shares a rack path with any entry of
     * excludeLocs. It does not test for a shared node, and with an empty excludeLocs only the dare
     * check applies.
     */
    @Override
    public boolean canSelect(FileServer candidateFs, List<FileServer> excludeLocs,
            boolean checkDare) {
        if (checkDare
                && !Topology.getInstance().isFsDareCompatible(candidateFs)) {
            logger.trace("[canSelect] skipping dare-incompatible fileserver: {}",
                    candidateFs.getFileServerId());
            return false;
        }

        for (FileServer excludeLoc : excludeLocs) {
            if (presentOnSameRack(candidateFs, excludeLoc)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares getPathToRack values with case-sensitive equals, while the Common.Server overload
     * compares rack paths from locations ignoring case.
     */
    private boolean presentOnSameRack(FileServer candidate, FileServer chosenLoc) {
        return chosenLoc.getPathToRack().equals(candidate.getPathToRack());
    }

    /**
     * Both checks run per exclude server. A shared node always rejects. A positive
     * maxNumContainersPerRack replaces the rack exclusion with a per-rack limit taken from
     * containersPerRack. With an empty excludeServers list only the storage-pool dare check can
     * fail.
     */
    @Override
    public boolean canSelect(FileServer candidateFs, String candidateSpId,
            List<Common.Server> excludeServers, boolean checkDare,
            int maxNumContainersPerRack,
            HashMap<String, List<Integer>> containersPerRack) {
        if (checkDare
                && !Topology.getInstance().isSpDareCompatible(candidateSpId)) {
            logger.trace("[canSelect] skipping dare-incompatible SP: {}",
                    candidateSpId);
            return false;
        }

        for (Common.Server excludeServer : excludeServers) {
            if (logger.isDebugEnabled()) {
                logger.debug("[canSelect] candidateSpId: {} candidateTopology: {} "
                        + "excludeServerId: {} excludeServerSpId: {}",
                        candidateSpId, candidateFs.getLocation(),
                        excludeServer.getServerId(),
                        excludeServer.getSpInfo().getSpId());
            }
            if (topology.instancesBelongToSameNode(candidateFs.getFileServerId(),
                    excludeServer.getServerId())) {
                return false;
            }

            if (maxNumContainersPerRack > 0) {
                String rack = Topology.getRackPathFromLocation(candidateFs.getLocation());
                // The size of the list is the number of containers on that rack. For example, with
                // a limit of 2, a list of two container ids rejects the candidate, while a missing
                // entry or a list of one accepts it.
                List<Integer> containers = containersPerRack.get(rack);
                if (containers != null
                        && containers.size() >= maxNumContainersPerRack) {
                    logger.debug(
                            "GEC: SML: skipping candidate fs: {}, candidate host: {}, num: {}",
                            candidateFs.getFileServerId(), candidateFs.getHostName(),
                            containers.size());
                    for (Integer ctr : containers) {
                        logger.debug("GEC: SML: cid: {} ", ctr);
                    }
                    return false;
                }
            } else {
                if (presentOnSameRack(candidateFs, excludeServer)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Resolves the excluded server to a FileServer by id; an id Topology does not know counts as a
     * different rack.
     */
    private boolean presentOnSameRack(FileServer candidateFs,
            Common.Server excludeServer) {
        FileServer excludeFs = topology.getFileServerFromId(excludeServer.getServerId());
        if (excludeFs == null) {
            return false;
        }

        String candidateRack = Topology.getRackPathFromLocation(candidateFs.getLocation());
        String excludeRack = Topology.getRackPathFromLocation(excludeFs.getLocation());

        // Rack paths match regardless of letter case.
        return candidateRack.equalsIgnoreCase(excludeRack);
    }
}

/*
 * Chooses where containers are placed on file servers, in two ways. selectContainerLocations
 * resolves the volume topology to the nearest level with enough nodes, filters the default
 * allocator list to active servers with storage capacity in that topology, then picks one master
 * per container and replFactor-1 replicas for each. Both the master and replica picks try the
 * rack-reliable selector before the node-reliable one. Each picked server is moved to the tail of
 * the working candidate list, so later picks favour servers not yet used. selectMasterLocation
 * instead walks the load tracker's storage-pool levels from 0 upward and reserves in-transit space
 * on the first acceptable pool, and the other interface calls throw UnsupportedOperationException.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.ContainerAllocatorLists;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECPlacementPolicy implements ContainerPlacementPolicy {

	public static final Logger logger = LoggerFactory.getLogger(ECPlacementPolicy.class);
	
	/**
	 * Collaborators taken from their getInstance singletons in the constructor; none are
	 * reassigned afterwards.
	 */
	private final Topology topology;
	private final ContainerAllocatorLists allocLists;
	private final CLDBConfiguration conf;
	private final LoadTracker loadTracker;
	
	/**
	 * Created eagerly when the class loads, so the constructor's singleton lookups run at that
	 * point.
	 */
	private static ContainerPlacementPolicy s_instance = new ECPlacementPolicy();
	public static ContainerPlacementPolicy getInstance() { return s_instance; }
	
	public ECPlacementPolicy() {
		topology = Topology.getInstance();
		allocLists = ContainerAllocatorLists.getInstance();
		conf = CLDBConfigurationHolder.getInstance();
		loadTracker = LoadTracker.getInstance();
	}



    @Override
    public List<ContainerLocations> selectContainerLocations(
        int numContainers, int replFactor, String volTopology, ContainerPlacementStatus retStatus)
            throws UnsupportedOperationException {
    	
        logger.info("[selectContainerLocations] volTopology: {}", volTopology);
        
        // The default allocator list is locked below, both while it is read and while the chosen
        // locations are handed back to it.
        List<FileServer> clusterNodes = allocLists.getDefaultList();
        
    	// Returns null when the volume topology is empty, does not start with '/', or no level up
    	// to "/" has at least numContainers nodes.
    	String nodeTopology = determineNodeTopology(volTopology, numContainers);
    	if (nodeTopology==null) {
            logger.warn("No topology with available nodes for container group...volTopology: {}", volTopology);
            return null;
        }
    	
    	logger.debug("selected topology {} for allocating container group", nodeTopology);
    	
    	// Sized for every master plus its replicas, e.g. 4 containers with replFactor 3 gives room
    	// for 12 servers.
    	List<FileServer> allocatedLocations = new ArrayList<FileServer>(numContainers*replFactor);
    	List<ContainerLocations> containersLocations;
    	
    	synchronized (clusterNodes) {
    		
    		printClusterServers(clusterNodes);
            
    		// getValidServers builds a fresh list, so the removals and tail appends below change
    		// only this working copy, never clusterNodes.
    		final List<FileServer> eligibleServers = getEligibleServers(
    		        Collections.unmodifiableList(clusterNodes), nodeTopology);
            
            if (eligibleServers == null || eligibleServers.isEmpty()) {
            	logger.info("Could not find any eligible locations for the container group");
            	return null;
            }
            
            if (logger.isDebugEnabled()) {
            	printEligibleServers(eligibleServers, volTopology, nodeTopology);
            }
            
    		List<FileServer> masterLocations = selectMasters(numContainers, eligibleServers);
            // A partial set of masters is not used; the whole group fails with null.
            if (masterLocations==null || masterLocations.size()<numContainers) { return null; }
            // Masters are appended back after the untouched servers, so they can still be chosen
            // as replicas but only once other candidates have been tried.
            addToTail(eligibleServers, masterLocations);
            allocatedLocations.addAll(masterLocations);
            
            containersLocations = new ArrayList<ContainerLocations>(numContainers);
            for (int i=0; i<numContainers; i++) {
            	FileServer master = masterLocations.get(i);
            	// Any container that cannot get all its replicas makes the whole call return null,
            	// and nothing is added to the allocator list in that case.
            	List<FileServer> replicas = selectReplicas(replFactor-1, master, eligibleServers, retStatus);
            	if (replicas==null) { return null; }
            	addToTail(eligibleServers, replicas);
            	allocatedLocations.addAll(replicas);
            	containersLocations.add(getContainerLocations(master, replicas));
            }
            
            allocLists.addLocationsToDefaultList(allocatedLocations);
        }
		
		printContainerGroupLocations(containersLocations);
    
		return containersLocations;
	}
	
	private void printClusterServers(List<FileServer> clusterServers) {
		List<Long> fsIds = new ArrayList<Long>(clusterServers.size());
		for (FileServer fs : clusterServers) {
			fsIds.add(fs.getFileServerId());
		}
		logger.info("clusterServers: {}", fsIds);
	}
	
	private ContainerLocations getContainerLocations(FileServer master, List<FileServer> replicas) {
		// The master goes in first, followed by its replicas in the order they were chosen.
		ContainerLocations locations = new ContainerLocations(replicas.size()+1);
		locations.add(master);
		locations.add(replicas);
		return locations;
	}
	
	/**
	 * Appends the given servers to the end of the candidate list; callers have already removed
	 * them from it during selection.
	 */
	private void addToTail(List<FileServer> eligibleServers, List<FileServer> replicas) {
		for (FileServer replica : replicas) {
			eligibleServers.add(replica);
		}
	}
	
	private void printContainerGroupLocations(List<ContainerLocations> containersLocations) {
		logger.debug("[cg locations]");
		for (ContainerLocations containerLocations : containersLocations) {
			logger.debug(Util.printFileServerList(containerLocations.getLocations(), false));
		}
	}
	
	private void printEligibleServers(List<FileServer> eligibleServers, String volTopology, String nodeTopology) {
	}
	
	/**
	 * The master is put into chosenServers first so each selector check also compares candidates
	 * with the master, then index 0 is dropped so only replicas are returned. With numReplicas 0
	 * the result is an empty list.
	 */
	private List<FileServer> selectReplicas(int numReplicas, FileServer master, List<FileServer> eligibleServers, ContainerPlacementStatus retStatus) {
    	List<FileServer> chosenServers = new ArrayList<FileServer>(numReplicas);
    	chosenServers.add(master);
    	for (int i=0; i<numReplicas; i++) {
    		FileServer replica = selectLocation(eligibleServers, chosenServers, retStatus);
    		if (replica==null) { return null; }
    		chosenServers.add(replica);
    	}
    	chosenServers.remove(0);
    	return chosenServers;
	}

	private String determineNodeTopology(String nodeTopology, int numContainers) {
		
		if (nodeTopology==null || nodeTopology.length()==0 || nodeTopology.charAt(0)!='/') {
			return null;
		}

    	// starting with the volume topology, we move up the hierarchy until
    	// a topology has enough nodes or we hit the cluster top
		Topology.NodeSelector nodeSelector = topology.getNodeSelector(nodeTopology);
		// Example: asking for 4 containers where the volume topology's selector holds 2 nodes
		// moves one level up via getParentInTopology and checks again; the "/" test ensures the
		// cluster top is the last level tried.
		while (nodeSelector==null || nodeSelector.clusterNodes.size()<numContainers) {
			if (nodeTopology.equals("/")) {
				return null;
			}
			nodeTopology = Topology.getParentInTopology(nodeTopology);
			nodeSelector = topology.getNodeSelector(nodeTopology);
		}
		return nodeTopology;
	}
    
	private List<FileServer> getEligibleServers(List<FileServer> clusterServers, String nodeTopology) {

		// Returns null when the topology has no selector or its id set is null; an empty result is
		// also treated as no eligible servers.
		List<FileServer> serversInTopology = getServersInTopology(clusterServers, nodeTopology);
		
		if (serversInTopology==null || serversInTopology.isEmpty()) {
			return null;
		}
		
        return getValidServers(serversInTopology);
	}

	/**
	 * Keeps only the servers whose id is in the selector's id set, preserving the order of the
	 * input list.
	 */
	private List<FileServer> getServersInTopology(List<FileServer> fileServers, String nodeTopology) {
    	Topology.NodeSelector nodeCluster = topology.getNodeSelector(nodeTopology);
    	if (nodeCluster==null) {
    		return null;
    	}
    	
    	Set<Long> fsIds = nodeCluster.clusterFsids;
    	if (fsIds==null) {
    		return null;
    	}
    	
    	List<FileServer> serversInTopology = new ArrayList<FileServer>(fsIds.size());
    	
        for (FileServer fs : fileServers) {
            if (!fsIds.contains(fs.getFileServerId())) {
                continue;
            }
            serversInTopology.add(fs);
        }
        
        return serversInTopology;
    }
	
	private List<FileServer> getValidServers(List<FileServer> fileServers) {

	    List<FileServer> validServers = new ArrayList<FileServer>(fileServers.size());
        
	    for (FileServer fs : fileServers) {
            Common.Server server = fs.getServer();
            
            // Skips servers with no server record, that are inactive, whose last heartbeat is
            // invalid, that have no storage capacity, or that are blacklisted for creates.
            if (server == null
                    || !fs.isActive()
                    || fs.lastHeartBeatInvalid()
                    || !fs.hasStorageCapacity()
                    || fs.checkBlackListedForCreates()) {
                continue;
            }
            validServers.add(fs);
        }
	    
	    return validServers;
	}

	private List<FileServer> selectMasters(int numLocations,
	        List<FileServer> candidateLocs) {
    		
    		// Rack-reliable picks are made first; any shortfall is filled by node-reliable picks.
    		// Example: asking for 3 where the rack pass yields 2 leaves 1 for the node pass, and
    		// the result is null unless that pass finds it.
    		List<FileServer> chosenServers = new ArrayList<FileServer>();
    		
        int nRackSelections = selectLocations(
                numLocations, candidateLocs, chosenServers, RackReliableSelector.getInstance());
        numLocations -= nRackSelections;
        
        int nNodeSelections = selectLocations(
                numLocations, candidateLocs, chosenServers, NodeReliableSelector.getInstance());
        numLocations -= nNodeSelections;
        
        if (numLocations!=0)
        {
            return null;
        }
        
        return chosenServers;
    }
	
	/**
	 * Scans candidates in list order, moving each one the selector accepts from candidateServers
	 * into chosenServers, and stops once numRequested are taken; returns how many were taken.
	 */
	private int selectLocations(int numRequested,
	        List<FileServer> candidateServers, List<FileServer> chosenServers,
	        FaultToleranceSelector selector)
	{
		int numRemaining = numRequested;
		Iterator<FileServer> iter = candidateServers.iterator();
		while (numRemaining>0 && iter.hasNext()) {
			FileServer nextCandidate = iter.next();
			if (selector.canSelect(nextCandidate, chosenServers)) {
				iter.remove();
				chosenServers.add(nextCandidate);
				--numRemaining;
			}
		}
		return numRequested - numRemaining;
    }

    /**
     * Algorithm to use when selecting a location to host a container. This is based on the
     * fault tolerance requirements only, other parameters are ignored. Traverses the
     * locations in the list in order, first with a rack reliable selector and then with a
     * node reliable selector, to determine if a location is acceptable.
     * 
     * @param eligibleServers
     *            list of candidate file servers
     * @param chosenServers
     *            list of file servers already selected
     * @return the next FileServer to host a container, or null if no
     *         acceptable location was found.
     */
    private FileServer selectLocation(List<FileServer> eligibleServers,
            List<FileServer> chosenServers, ContainerPlacementStatus retStatus) {

    	// Whichever selector succeeds, the returned server has already been removed from
    	// eligibleServers.
    	FileServer replica = selectLocation(eligibleServers, chosenServers, RackReliableSelector.getInstance(), retStatus);
    	if (replica!=null) { return replica; }
    	
    	return selectLocation(eligibleServers, chosenServers, NodeReliableSelector.getInstance(), retStatus);
    }
    
    /**
     * Returns the first candidate in list order that the selector accepts against chosenServers
     * and removes it from the list; returns null after a full pass with no match.
     */
    private FileServer selectLocation(List<FileServer> candidateServers,
	        List<FileServer> chosenServers, FaultToleranceSelector selector, ContainerPlacementStatus retStatus) {
		
    	Iterator<FileServer> iter = candidateServers.iterator();
		while (iter.hasNext())
        {
			FileServer nextCandidate = iter.next();
			if (selector.canSelect(nextCandidate, chosenServers)) {
		            iter.remove();
			    return nextCandidate;
		    }
        }
		
		return null;
	}

    @Override
    public void selectFileServers(String volTopology, int numReplicas,
            int chunkSize, List<Server> servers, List<Server> chosenServers,
            List<Server> excludeServers, ContainerPlacementStatus status)
                    throws UnsupportedOperationException {
        
        // This policy supports no server-list selection; the call always throws.
        throw new UnsupportedOperationException();
    }



    @Override
    public Server selectReplicaForRerepl(String volTopology, int cid,
            int sizeMB, DiskFullness minLevel, DiskFullness maxLevel,
            boolean forBalancer, List<Server> chosenServers,
            List<Server> excludeServers, ContainerPlacementStatus status,
            boolean allowSameRack, boolean allowSameNode)
                    throws UnsupportedOperationException {
        
        // Re-replication targets are not chosen by this policy; the call always throws.
        throw new UnsupportedOperationException();
    }



    @Override
    public Server selectMasterServer(String topology,
            List<Server> preferredServers, List<Server> preferExcludeServers,
            ContainerPlacementStatus status) throws UnsupportedOperationException {
        
        // Always throws; masters are chosen through selectMasterLocation instead.
        throw new UnsupportedOperationException();
    }


	@Override
    public Server selectMasterLocation(int cid, int containerSize,
            String volTopology, List<Server> excludeServers) {
		
		// Returns null without locking when the load tracker has not been initialised.
		if (loadTracker.isNotInitialized()) {
			logger.error("unable to select master...load tracker is not yet initialized");
			return null;
		}
		
		// Holding the load tracker lock keeps the level scan and the requeue done in
		// selectReplicaFromLevel consistent with one another.
		synchronized (loadTracker) {
		
			int startLevel = 0;
			int endLevel = loadTracker.getNumLevels()-1;

			// try to select a server in a different rack
			
	        int i = startLevel;
			// Every level is tried with the rack-reliable selector before any level is tried with
			// the node-reliable one, so a rack-reliable pool on the last level wins over a
			// node-reliable pool on level 0.
			while (i<=endLevel) {
				Server server = selectReplicaFromLevel(i, volTopology, cid,
				        containerSize, excludeServers, RackReliableSelector.getInstance());
				if (server!=null) { return server; }
				i++;
	        }
			
			// try to select a server on a different node
			
			i = startLevel;
			while (i<=endLevel) {
				Server server = selectReplicaFromLevel(i, volTopology, cid,
				        containerSize, excludeServers, NodeReliableSelector.getInstance());
				if (server!=null) { return server; }
				i++;
	        }
			
			return null;
			
		}
    }

	/**
	 * The selector checks each pool's server against excludeServers. The first pool that passes
	 * gets the container recorded as in transit on both the pool and its file server, and the pool
	 * is requeued in the load tracker.
	 */
	private Server selectReplicaFromLevel(int currentLevel, String volTopology,
			int cid, int containerSize, List<Server> excludeServers, FaultToleranceSelector selector) {

        logger.debug("Choosing replica for cid " + cid +
                " from level "+ currentLevel);
		
		List<StoragePool> eligibleSps = getEligibleStoragePools(containerSize, volTopology, currentLevel);
		
		for (StoragePool sp : eligibleSps) {
			FileServer fs = topology.getFileServerFromId(sp.getFileServerId());
			if (fs==null) {
				logger.debug("[select master] cannot select sp {}...missing FileServer object for fsId: {}", sp.getSpId(), sp.getFileServerId());
				continue;
			}
			Server server = fs.getServer();
			if (server==null) {
				logger.debug("[select master] cannot select sp {}...missing Common.Server object for fsId: {}", sp.getSpId(), sp.getFileServerId());
				continue;
			}
			
			if (!selector.canSelect(server, excludeServers)) {
				continue;
			}
			
			sp.addInTransitContainer(cid, containerSize);
			fs.addInTransitContainer(cid, containerSize);
			loadTracker.requeueStoragePool(sp, topology);
			
			logger.info("[select master] selected storage pool: {}", Util.printIPAddresses(server));
			
			// Builds a new Server message carrying the chosen storage pool id; the cached server
			// record itself is left unchanged.
			return Server.newBuilder(server).setChosenSp(sp.getSpId()).build();
		}
		
		return null;
	}

	private List<StoragePool> getEligibleStoragePools(int containerSize,
			String volTopology, int currentLevel) {
		
		List<StoragePool> eligibleSps = new ArrayList<StoragePool>();
		
		// A value of 0 or below turns the in-transit limit off.
		int maxInTransitContainers = conf.cldbReplicationMaxInTransitContainersPerSp();

		Iterator<StoragePool> iterator = loadTracker.getStoragePools(currentLevel).iterator();
		while (iterator.hasNext()) { 
			StoragePool sp = iterator.next();
			FileServer fs = topology.getFileServerFromId(sp.getFileServerId());
			
			if (fs==null) {
				continue;
			}
			
			if (!topology.isServerPartOfTopology(fs, volTopology)) {
				continue;
			}
			
			Common.Server server = fs.getServer();
			
			// Pools are skipped when their file server has no server record, is inactive or has an
			// invalid heartbeat, or when the pool's own heartbeat is invalid.
			if (server==null
			        || !fs.isActive()
			        || fs.lastHeartBeatInvalid()
			        || sp.lastHeartBeatInvalid()) {
				continue;
			}
			
			// A pool qualifies when its free space is at least containerSize, e.g. 1024 MB free
			// accepts a 1024 MB container.
			if (sp.freeMB()<containerSize) { continue; }
			
			// The limit check is strictly greater-than: with a limit of 4, a pool with 4
			// in-transit containers is kept and one with 5 is skipped.
			if ((maxInTransitContainers > 0)
			        && sp.inTransitNumContainers() > maxInTransitContainers) {
				continue;
			}
			
			eligibleSps.add(sp);
		}
		
		return eligibleSps;
	}
}

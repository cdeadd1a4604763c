package com.galvitor.fs.cldb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-node cache of containers grouped by file server instance and handed out round robin. The
 * containers set is meant to equal the union of all instance contents, and iterator() logs an
 * error when the counts differ.
 */
class InstancesOnNodes implements Iterable<Integer> {
    final private Logger LOG = LogManager.getLogger(InstancesOnNodes.class);
    private LinkedList<ContainersOnFileServers> instanceRRList;  // file server instances on this node, in round robin order

    private Set<Integer> containers;   //all containers on this node

    // The following are used for round robin iteration across instances:
    //    iCursor is the index of the current instance in instanceRRList.
    //    round is incremented each time iCursor wraps around; an instance is only visited
    //             while round does not exceed its number of SPs, and round restarts at 1
    //             once it exceeds maxSpsPerInstance.
    //    numSPsOnNode is the total number of SPs across all instances on this node.
    private int iCursor, round;
    private int maxConPerSp;
    private int maxSpsPerInstance;
    private int numSPsOnNode;
    final int NumContainersInAssignCache = 10;
    private long lastAccessTime;

    InstancesOnNodes() {
        this.iCursor = 0;
        this.round = 1;
        // With these defaults getMaxContainersInAssignCache() returns 5 * 1 = 5 until
        // computeMaxConPerSP() first runs.
        numSPsOnNode = 1;
        maxSpsPerInstance = 1;
        this.maxConPerSp = 5;
        instanceRRList = new LinkedList<>();
        containers  = new HashSet<>();
        setLastAccessTime(System.currentTimeMillis());
    }

    int getNumContainers() {
        return containers.size();
    }

    int getNumSPs() {
        int count = 0;
        for (ContainersOnFileServers cFs : instanceRRList) {
            count += cFs.getNumSPs();
        }
        return count;
    }

    ContainersOnFileServers find(long fsid) {
        for (ContainersOnFileServers cfs : instanceRRList) {
            if (fsid == cfs.fsId) {
                return cfs;
            }
        }
        return null;
    }

    boolean canAddMore(long fsid, String spId) {
        ContainersOnFileServers cFs = find(fsid);
        if (cFs == null) {
            return true;
        }
        return cFs.canAddMore(spId);
    }

    String dump() {
        StringBuilder dumpStr = new StringBuilder();
        dumpStr.append("ION Start: ");
        for (ContainersOnFileServers cfs : instanceRRList) {
            dumpStr.append(cfs.dump());
        }
        dumpStr.append("----End");
        return dumpStr.toString();
    }

    /*
     * Add a container, identified by fsid, spId and cid, to this cache.
     *
     * The per-SP limit is recomputed when the number of SPs of the instance changes.
     */
    void add(long fsid, String spId, Integer cid) {
        ContainersOnFileServers cFs = find(fsid);
        if (cFs == null) {
            cFs = new ContainersOnFileServers(fsid);
            instanceRRList.add(cFs);
        }
        // The SP count is taken before the add so the per-SP limit is recomputed only when the add
        // introduced a new SP. The node set grows only when the instance accepted the container.
        int numSPs = cFs.getNumSPs();
        if (cFs.add(cid, spId)) {
            containers.add(cid);
        }
        if (cFs.getNumSPs() != numSPs) {
            computeMaxConPerSP();
        }
    }

    /*
     * Remove a container, identified by fsid, spId and cid, from this cache.
     *
     * Returns,
     *   true, if removed successfully.
     *   false, is container wasn't found in cache.
     */
    boolean removeContainer(long fsid, String spId, Integer cid) {
        ContainersOnFileServers cFs = find(fsid);
        if ((cFs != null) && cFs.removeContainer(cid, spId)) {
            containers.remove(cid);
            return true;
        }
        return false;
    }

    boolean containsContainer(long fsid, int cid) {
        return containers.contains(cid);
    }

    boolean isEmpty() {
        return containers.isEmpty();
    }

    /*
     * For round robin fairness between instances on this node, the given
     *      instances are moved to the end of the list.
     */
    void consume(List<Long> fsids) {
        for (Long fsid : fsids) {
            ContainersOnFileServers cFs = find(fsid);
            if (cFs == null) {
                continue;
            }
            // An fsid listed twice is moved to the end twice. Unknown fsids are ignored.
            instanceRRList.remove(cFs);
            instanceRRList.addLast(cFs);
        }
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    /*
     * Spreads NumContainersInAssignCache over all SPs on this node, rounding up.
     */
    void computeMaxConPerSP() {
        int numSPs = 0;
        for (ContainersOnFileServers inst : instanceRRList) {
            int iNumSPs = inst.getNumSPs();
            numSPs += iNumSPs;
            // maxSpsPerInstance is only ever raised here, so it keeps the largest SP count seen
            // even after SPs are dropped.
            maxSpsPerInstance = Math.max(maxSpsPerInstance, iNumSPs);
        }
        // Keeps the divisor at least 1 when there are no instances or SPs.
        numSPs = Math.max(1, numSPs);
        // Ceiling division: 10 containers over 3 SPs gives (10 + 2) / 3 = 4 per SP.
        maxConPerSp = (NumContainersInAssignCache + numSPs - 1)/numSPs;
        numSPsOnNode = numSPs;
    }

    int getMaxContainersInAssignCache() {
        // Rounding can push this past NumContainersInAssignCache. For example, 4 * 3 = 12.
        return (maxConPerSp * numSPsOnNode);
    }

    void removeEmptyInstnaces() {
        Iterator<ContainersOnFileServers> it = instanceRRList.iterator();
        while (it.hasNext()) {
            ContainersOnFileServers cfs = it.next();

            if (cfs.getNumContainers() == 0) {
                it.remove();
            }
        }
    }

    /**
     * Empty SPs and instances are dropped first so they do not dilute the SP count. Only then is
     * the limit recomputed and pushed down. Containers trimmed by an instance are also removed
     * from the node set to keep the two in step.
     */
    void fixSkew(boolean removeEmpty) {
        for (ContainersOnFileServers inst : instanceRRList) {
            inst.removeEmptySP();
        }
        if (removeEmpty) {
            removeEmptyInstnaces();
        }
        computeMaxConPerSP();
        for (ContainersOnFileServers inst : instanceRRList) {
            inst.setMaxConPerSP(maxConPerSp);
            if (inst.getNumContainers() > maxConPerSp) {
                List<Integer> skewList = inst.fixSkew();
                containers.removeAll(skewList);
            }
        }
    }

    /*
     * Forwards consume() to whichever iterator type this cache handed out.
     */
    void consume(Iterator<Integer> iterator) {
        // Any iterator not handed out by this class fails the cast below with ClassCastException.
        if (iterator instanceof InstanceIterator) {
            InstanceIterator ii = (InstanceIterator)iterator;
            ii.consume();
            return;
        }

        // Perform consume() on the ContainersOnNodeIterator as the iCursor would not be in-synch
        //     if the iterator was used to examine the next container but not consumed.
        ContainersOnNodeIterator ci = (ContainersOnNodeIterator)iterator;
        ci.consume();
    }

    /*
     * Rotates the list so that the instance at iCursor comes first, then resets iCursor.
     */
    void prepareForNewIterator() {
        // Rotates the list so the next instance in turn comes first, because a new
        // ContainersOnNodeIterator resets iCursor to 0 and would otherwise restart from the same
        // instance.
        while (iCursor > 0) {
            ContainersOnFileServers cfs = instanceRRList.pollFirst();
            instanceRRList.addLast(cfs);
            --iCursor;
        }
        iCursor = 0;
    }

    /*
     * Iterates round robin over the containers of the given file servers,
     *      with the instances in a random order.
     */
    Iterator<Integer> iterator(List<Long> fsids) {
        InstanceIterator retVal = new InstanceIterator();
        for (Long fsid : fsids) {
            ContainersOnFileServers cFs = find(fsid);
            if (cFs == null) {
                continue;
            }
            retVal.addInstance(cFs.iterator());
        }
        // Instances that have no containers were never added, so the shuffle only orders instances
        // that can yield something.
        retVal.shuffle();
        return retVal;
    }

    @Override
    public Iterator<Integer> iterator() {
        boolean isSkewed = false;
        int emptySPs = 0;
        int nc = 0;
        // Invariant : ensure that we don't have sp on this node that does not have any container.
        for (ContainersOnFileServers inst : instanceRRList) {
            // An instance is skewed when it holds more than maxConPerSp per SP. Skew alone
            // triggers a rebalance only once the node holds more than NumContainersInAssignCache
            // containers. Any empty instance always triggers one.
            if (inst.getNumContainers() > maxConPerSp * inst.getNumSPs()) {
                isSkewed = true;
            }
            if (inst.getNumContainers() == 0) {
                emptySPs++;
            }
            nc += inst.getNumContainers();
        }
        if (nc != getNumContainers()) {
            LOG.error("IONERRORI in InstOnNode numCon {} expected {} {}\ncontainers {}", nc, getNumContainers(), dump(), containers);
        }
        if ((emptySPs > 0) || (isSkewed && (containers.size() > NumContainersInAssignCache))) {
            fixSkew(true);
        }
        return new ContainersOnNodeIterator();
    }

    public class ContainersOnNodeIterator implements Iterator<Integer> {

        private int currentCid;
        private ArrayList<Iterator<Integer>> perInstanceIterator;
        private int conTraversed;
        private int numRounds;

        /*
         * Resets the cursor and takes a fresh iterator from each instance.
         */
        public ContainersOnNodeIterator() {
            // iCursor and round belong to the enclosing object, so every iterator shares them.
            // Constructing one resets iCursor but leaves round as it was.
            iCursor = 0;
            conTraversed = 0;
            numRounds = 0;
            int n = instanceRRList.size();
            perInstanceIterator = new ArrayList<Iterator<Integer>>(n);
            for (ContainersOnFileServers inst : instanceRRList) {
                perInstanceIterator.add(inst.iterator());
            }
        }

        @Override
        public boolean hasNext() {
            // Finishes once as many containers have been returned as the node currently holds.
            // remove() decrements conTraversed to match the smaller total.
            return conTraversed < getNumContainers();
        }

        void advanceInstanceCursor() {
            iCursor++;
            if (iCursor >= instanceRRList.size()) {
                iCursor = 0;
                //
                // Loop round
                // increment the round so that the iCursor's can be reused until they exceed
                // maxSpsPerInstance.
                //
                round++;
                ++numRounds;
                // round cycles from 1 to maxSpsPerInstance, and an instance is served only while
                // round does not exceed its SP count. In each cycle an instance with 2 SPs is
                // visited twice, while one with 1 SP is visited once.
                if (round > maxSpsPerInstance) {
                    round = 1;
                }
                // Logged once, on exactly the thousandth wrap.
                if (numRounds == 1000) {
                    LOG.error("IONCursor ERRORI numRounds {} #con {} maxSpsPerInstance {} currentCid {} conTraversed : {} iCursor {} round {} {}\ncontainers {}",
                            numRounds, getNumContainers(), maxSpsPerInstance, currentCid, conTraversed, iCursor, round, dump(), containers);
                }
            }
        }

        @Override
        public Integer next() {
            if (!this.hasNext()) {
                throw new NoSuchElementException();
            }

            Iterator<Integer> iter = perInstanceIterator.get(iCursor);
            /*
             * find an instance that has one or more containers that can be assigned
             * and that matches the round
             */
            while (!iter.hasNext() || (round > instanceRRList.get(iCursor).getNumSPs())) {
                advanceInstanceCursor();
                iter = perInstanceIterator.get(iCursor);
            }

            currentCid = iter.next();
            conTraversed++;
            return currentCid;
        }

        /*
         * Invoke consume on the perInstanceIterator at the cursor,
         * then advance the instance cursor.
         */
        public void consume() {
            ContainersOnFileServers inst = instanceRRList.get(iCursor);
            Iterator<Integer> iiter = perInstanceIterator.get(iCursor);
            ContainersOnFileServers.consume(iiter);
            // The cursor moves on after consuming, so the next pick comes from a different
            // instance.
            advanceInstanceCursor();
        }

        @Override
        public void remove() {
            // Acts on the instance at iCursor, so it must be called before consume() moves the
            // cursor.
            containers.remove(currentCid);
            perInstanceIterator.get(iCursor).remove();
            conTraversed--;
        }
    }

    class InstanceIterator implements Iterator<Integer> {
        private LinkedList<Iterator<Integer>> list;
        private Integer currentCid;

        InstanceIterator() {
            list = new LinkedList<>();
        }
        /*
         * Add instance to the list, if it has any containers.
         */
        void addInstance(Iterator<Integer> inst) {
            if (inst.hasNext()) {
                list.add(inst);
            }
        }

        /*
         * Shuffle list instance so that instance are in a random order..
         */
        void shuffle() {
            Collections.shuffle(list);
        }


        @Override
        public boolean hasNext() {
            if (list.isEmpty()) {
                return false;
            }
            // Drained iterators are dropped from the head until one with containers is found.
            Iterator<Integer> iter = list.get(0);  // see if first instance has containers.
            while ( (iter != null) && (!iter.hasNext())) {
                list.remove();                   // remove instance as all conainers consumed
                if (list.isEmpty()) {
                    iter = null;
                }
                else {
                    iter = list.get(0);
                }
            }
            if (iter == null) {
                return false;
            }
            return true;
        }

        @Override
        public Integer next() {
            // The head is served and then requeued at the tail, which gives round robin across
            // instances. This relies on hasNext() having dropped drained iterators first.
            Iterator<Integer> iter = list.remove();           // picked instance with good conatiners.
            while ( (iter != null) && (!iter.hasNext())) {    // so should never enter loop.
                iter = list.remove();
            }
            if (iter == null) {
                return null;
            }

            Integer n = iter.next();			//got the instance.
            list.addLast(iter);               //add instance to the end of list.
            currentCid = n;
            return n;
        }

        @Override
        public void remove() {
            // The tail is the iterator that next() just served, so it is the one that returned
            // currentCid.
            Iterator<Integer> iter = list.getLast();
            iter.remove();
            containers.remove(currentCid);
        }

        /*
         *  Consume all conatiners in the last traversed list, but not the current container.
         */
        public void consume() {
            // Only iterators of ContainersOnFSIterator type are consumed. Any other kind is left
            // unchanged.
            Iterator<Integer> iter = list.getLast();
            if (iter instanceof ContainersOnFileServers.ContainersOnFSIterator) {
                ContainersOnFileServers.consume(iter);		//only empty the list. no removing of containers to restart the list
            }
        }
    }
}

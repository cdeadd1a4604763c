package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.RRListType;
import com.galvitor.fs.cldb.util.CldbUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ordered file servers for one RRListType. Picks move to the tail.
 */
public class RoundRobinNodeList {
    private final Logger LOG = LogManager
            .getLogger(RoundRobinNodeList.class);
    private RRListType listType;
    private List<FileServer> nodeList;
    /**
     * Moves to the tail since the last full pass.
     */
    private int numConsumed;
    private static Random randGenerator = new Random();

    public RoundRobinNodeList(RRListType listType) {
        this.listType = listType;
        this.nodeList = new LinkedList<FileServer>();
    }

    /**
     * New servers go to a random slot in [0, size-1], never the tail. They copy the current last
     * server's assign count.
     */
    public synchronized void add(FileServer fs) {
        if (nodeList.size() == 0) {
            nodeList.add(fs);
        } else {
            // Allocate the num tabet assignment of one file server to another.
            // The idea is that the file server, which was added, couldnt have
            // been chosen to host any container. As a result its number of tablet
            // assignment has to be less than the others, yet we may not want to
            // favor it more than the others by setting it to zero all the time.
            FileServer last = nodeList.get(nodeList.size() - 1);
            int slot = randGenerator.nextInt(nodeList.size());
            nodeList.add(slot, fs);
            fs.setNumTabletAssigns(last.numTabletAssigns());
        }
    }

    public synchronized void remove(FileServer fs) {
        nodeList.remove(fs);
    }

    /**
     * Not synchronized. Callers must hold this object's monitor, as the placement policy does.
     */
    public void moveToTail(List<FileServer> allocatedLocations) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("[{}] selected nodes: {}", listType.name(), getNodesInfo(allocatedLocations));
        }
        for (FileServer fs : allocatedLocations) {
            // A server not in the list is still appended.
            nodeList.remove(fs);
            addToList(fs);
        }
    }

    private String getNodesInfo(List<FileServer> allocatedLocations) {
        StringBuilder builder = new StringBuilder();
        for (FileServer fs : allocatedLocations) {
            builder.append(Util.printOneIpAddress(fs.getServer()))
                    .append(",");
        }
        return builder.toString();
    }

    /**
     * Once the moves equal the list size, a full pass is done and the FirstReplicas list is
     * shuffled. Subtracting the size keeps any surplus. For example, with size 4, the 4th move
     * shuffles and resets the count to 0.
     */
    private void addToList(FileServer server) {
        numConsumed++;
        nodeList.add(server);
        if (numConsumed >= nodeList.size()) {
            if (listType == RRListType.FirstReplicas) {
                // Randomly shuffle the list in order to even the number of tablet
                // assignments across nodes. This assists a uniform selection
                // across all nodes, i.e. a particular node does not suddenly get
                // an advantage over others given its newly exhausted file server
                // count.
                Collections.shuffle(nodeList);
            }
            numConsumed -= nodeList.size();
        }
    }

    public void printNodeList() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("candidate fileservers: {}",
                    CldbUtils.printFileServerList(nodeList, true));
        }
    }
    
    /**
     * Iterates the live list. Callers must hold this object's monitor, and changing the list
     * mid-walk makes the iterator fail.
     */
    public Iterator<FileServer> iterator() {
        return nodeList.iterator();
    }

    /**
     * A read-only view, so later changes to the list show through it.
     */
    public List<FileServer> getUnmodifiableList() {
        return Collections.unmodifiableList(nodeList);
    }
}

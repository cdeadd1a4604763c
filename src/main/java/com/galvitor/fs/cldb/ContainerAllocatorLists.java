/*
 * Keeps one shared set of round-robin file server lists, one per RRListType constant. A file
 * server joins or leaves all of them together, and getNodeList chooses a list by replication
 * value.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.RoundRobinNodeList;

import java.util.ArrayList;
import java.util.List;

public class  ContainerAllocatorLists {

    private final List<RoundRobinNodeList> rrFileServerLists;

    private ContainerAllocatorLists() {
        this.rrFileServerLists = new ArrayList<RoundRobinNodeList>(RRListType.Max);
        for (RRListType listType : RRListType.values()) {
            rrFileServerLists.add(new RoundRobinNodeList(listType));
        }
    }

    private static ContainerAllocatorLists s_instance = new ContainerAllocatorLists();

    public static ContainerAllocatorLists getInstance() { return s_instance; }

    public void addToRRLists(FileServer node) {
        // The bound assumes RRListType.Max equals the number of constants, as the constructor adds
        // one list per constant.
        for (int i = 0; i < RRListType.Max; i++) {
            rrFileServerLists.get(i).add(node);
        }
    }

    public void removeFromRRLists(FileServer node) {
        for (int i = 0; i < RRListType.Max; i++) {
            rrFileServerLists.get(i).remove(node);
        }
    }

    public RoundRobinNodeList getNodeList(int replValue) {
        return this.rrFileServerLists.get(getListIndex(replValue));
    }

    private int getListIndex(int replValue) {
        // Values that are zero, negative or at least RRListType.Max fall back to the Default list.
        // Any other value is used directly as a position, which matches the lists the constructor
        // built in the declaration order of the constants.
        if (replValue <= 0 || replValue >= RRListType.Max) {
            return RRListType.Default.id();
        }
        return replValue;
    }
}

package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.topology.NFSHandler;
import com.galvitor.fs.cldb.topology.NFSServer;

import java.util.List;

/**
 * A callback implementation to prepare NFSServer list for sorting
 */
public class NfsNodesListCreatorImpl implements ListCreationInterface<NFSServer> {

    /**
     * NodeSorter.sortList reorders whatever list is returned, in place.
     */
    @Override
    public List<NFSServer> createList() {
        return NFSHandler.getInstance().getNFSServers();
    }
}

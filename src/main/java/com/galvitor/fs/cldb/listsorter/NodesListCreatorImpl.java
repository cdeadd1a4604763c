/*
 * Builds the node list by taking every server from the shared Topology instance and having the
 * topology turn them into Filterable entries.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.Topology;

import java.util.List;

public class NodesListCreatorImpl implements ListCreationInterface<Filterable> {

    @Override
    public List<Filterable> createList() {
        Topology topology = Topology.getInstance();
        List<Server> servers = topology.getServers();
        return topology.getFilterables(servers);
    }
}

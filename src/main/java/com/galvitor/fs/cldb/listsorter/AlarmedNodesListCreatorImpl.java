/*
 * Builds the alarmed-nodes list by asking the Topology singleton for its alarmed servers and
 * converting those servers to Filterable entries with getFilterables.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.Topology;

import java.util.List;

public class AlarmedNodesListCreatorImpl  implements ListCreationInterface<Filterable> {

  @Override
  public List<Filterable> createList() {
    Topology topology = Topology.getInstance();
    List<Server> alarmedNodes = topology.getAlarmedNodes();
    return topology.getFilterables(alarmedNodes);
  }
}

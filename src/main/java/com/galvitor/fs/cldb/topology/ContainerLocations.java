/*
 * Collects the file servers picked for a container's replicas, in insertion order and without
 * checking for duplicates.
 */
package com.galvitor.fs.cldb.topology;

import java.util.ArrayList;
import java.util.List;

public class ContainerLocations {

    private List<FileServer> locations;

    public ContainerLocations(int defaultReplicationFactor) {
        // The replication factor only sizes the list's initial capacity; the list can still grow
        // past it.
        locations = new ArrayList<FileServer>(defaultReplicationFactor);
    }

    public void add(FileServer fs) {
        locations.add(fs);
    }

    public void add(List<FileServer> fsList) {
        locations.addAll(fsList);
    }

    /**
     * Returns the internal list itself, so changes made by the caller appear here.
     */
    public List<FileServer> getLocations() {
        return locations;
    }
}

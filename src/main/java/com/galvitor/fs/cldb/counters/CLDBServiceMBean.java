package com.galvitor.fs.cldb.counters;

/**
 * Counts a JMX client can read from this CLDB, each giving how many items of that kind are
 * registered.
 */
public interface CLDBServiceMBean {
    /**
    * Number of file servers registered with this CLDB
    */
    public int getNumFileServers();

    /**
     * The number of volumes registered with this CLDB
     */
    public int getNumVolumes();

    /**
     * The number of containers registered with this CLDB
     */
    public int getNumContainers();

    /**
     * The number of cost centres registered with this CLDB
     */
    public int getNumCostCentres();
}

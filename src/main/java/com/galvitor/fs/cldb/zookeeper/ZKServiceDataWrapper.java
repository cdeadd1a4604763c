/*
 * Turns cached ZooKeeper service data into per-host views of the running services and the
 * configured services. A static concurrent map keeps one ZKDataRetrieval holder per connect
 * string. getZkWatcher and findServicesConfiguredHierarchy read that map and fall back to the
 * synchronized connect, which builds and caches a holder only when none exists yet. Both finders
 * invert a service-to-hosts map into a host-to-services map, report kvstore as fileserver, and
 * return an empty map when no holder is available.
 */
package com.galvitor.fs.cldb.zookeeper;

import com.galvitor.baseutils.zookeeper.ZKDataRetrieval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.ZooKeeper;

public class ZKServiceDataWrapper {
    public static final Logger LOG = LogManager.getLogger(ZKServiceDataWrapper.class);
    // Map of ZK connect string -> cached ZK data holder
    private static Map<String, ZKDataRetrieval> zkMap = new ConcurrentHashMap<String, ZKDataRetrieval>();

    /**
     * This method builds a representation of what services are running on what node
     * The result is a map of host -> List of services running on that host
     */
    public static Map<String, List<String>> findServicesRunningHierarchy(String zkConnectString) {
        LOG.debug("findServicesRunningHierarchy start");
        // Reuses the cached holder for this connect string or creates one, so repeated calls share
        // a single ZooKeeper connection.
        ZKDataRetrieval currentZK = getZkWatcher(zkConnectString);
        if(currentZK == null) {
            LOG.warn("Unable to get ZK based on: {}", zkConnectString);
            return (new HashMap<String, List<String>>());
        }

        // Inverts service -> hosts into host -> services. For example, {kvstore: [h1], nfs: [h1,
        // h2]} becomes {h1: [fileserver, nfs], h2: [nfs]}, with list order following the iteration
        // order of the source map.
        Map<String, List<String>> servicesMap = currentZK.getServicesMap();
        Map<String, List<String>> nodeToServiceMap = new HashMap<String, List<String>>();

        for (Map.Entry<String, List<String>> entry : servicesMap.entrySet()) {
            String service = entry.getKey();
            List<String> nodes = entry.getValue();
            for (String node : nodes) {
                // The first sighting of a host creates its list, so a host appears only if at
                // least one service names it.
                if (!nodeToServiceMap.containsKey(node)) {
                    nodeToServiceMap.put(node, new ArrayList<String>());
                }
                // kvstore is matched case-insensitively and reported under the name fileserver.
                if ("kvstore".equalsIgnoreCase(service)) {
                    service = "fileserver";
                }
                nodeToServiceMap.get(node).add(service);
            }
        }
        LOG.debug("findServicesRunningHierarchy end");
        return nodeToServiceMap;
    }

    /**
     * This method builds a representation of what services are configured on what node
     * The result is a map of host -> List of services configured on that host
     */
    public static Map<String, List<String>> findServicesConfiguredHierarchy(String zkConnectString) {
        LOG.debug("findServicesConfiguredHierarchy start");
        // Runs the same lookup-then-connect sequence as getZkWatcher, written out inline.
        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if(currentZK == null) connect(zkConnectString);

        currentZK = zkMap.get(zkConnectString);
        if(currentZK == null) {
            LOG.warn("Unable to get ZK based on: {}", zkConnectString);
            return (new HashMap<String, List<String>>());
        }

        // Applies the same inversion and kvstore renaming as the running view, here to the
        // configured services.
        Map<String, List<String>> configServicesMap = currentZK.getConfigServicesMap();
        Map<String, List<String>> nodeToConfigServicesMap = new HashMap<String, List<String>>();

        for (Map.Entry<String, List<String>> entry : configServicesMap.entrySet()) {
            String service = entry.getKey();
            List<String> nodes = entry.getValue();
            for (String node : nodes) {
                if (!nodeToConfigServicesMap.containsKey(node)) {
                    nodeToConfigServicesMap.put(node, new ArrayList<String>());
                }
                if ("kvstore".equalsIgnoreCase(service)) {
                    service = "fileserver";
                }
                nodeToConfigServicesMap.get(node).add(service);
            }
        }
        LOG.debug("findServicesConfiguredHierarchy end");
        return nodeToConfigServicesMap;
    }

    /**
     * The unsynchronized first lookup serves the common cached case. On a miss, connect is called
     * and the map is read again, so the caller gets whatever holder connect cached.
     */
    public static ZKDataRetrieval getZkWatcher(String zkConnectString) {
        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if(currentZK == null) connect(zkConnectString);

        currentZK = zkMap.get(zkConnectString);
        return currentZK;
    }

    /**
     * Synchronized so that concurrent misses for one connect string create only one holder. The
     * re-check under the lock returns the cached holder's ZooKeeper object when another thread got
     * there first.
     */
    public static synchronized ZooKeeper connect(String zkConnectString) {
        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if(currentZK != null) {
            LOG.debug("Got cached ZK for: {}", zkConnectString);
            return currentZK.getZKObject();
        }

        ZKDataRetrieval zkHolder = new ZKDataRetrieval(zkConnectString);

        // Cached before returning, so later lookups skip this path.
        zkMap.put(zkConnectString, zkHolder);
        return zkHolder.getZKObject();
    }
}

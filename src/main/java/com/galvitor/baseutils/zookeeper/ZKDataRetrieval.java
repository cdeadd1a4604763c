/*
 * Caches ZooKeeper data about servers, service nodes, service masters and per-node service
 * configuration, and keeps the cache current by acting as the watcher for its own reads. The
 * constructor opens a session and blocks on a latch until process() sees SyncConnected, then
 * starts a daemon thread that sleeps on the ZooKeeper handle's monitor until process() flags
 * session expiry, and then reconnects. The public getters fill their maps on first call, with up
 * to three attempts, and after that return the cached collections. process() patches those
 * collections in place as create, delete, data-change and children-change events arrive. Master
 * data for the CLDB service comes from a separate fixed path and is cut down to its host name.
 */
package com.galvitor.baseutils.zookeeper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * This class provides API to read data from the zookeeper.
 *
 */
public class ZKDataRetrieval implements Watcher {
  private static final Logger LOG = Logger.getLogger(ZKDataRetrieval.class);

  /**
   * Znode whose data describes the active CLDB master; its content goes through
   * parseCLDBMasterName instead of being stored raw, and events on exactly this path update the
   * "cldb" entry of serviceToMasterMap.
   */
  public static final String CLDB_SERVICE_MASTER_PATH = "/datacenter/controlnodes/cldb/active/CLDBMaster";
  /**
   * Each child of this znode holds one server's data; the servers list stores the children's data,
   * not their names.
   */
  public static final String SERVER_PATH = "/servers";
  /**
   * Children are service names; each service's children are its nodes, plus an optional "master"
   * child holding that service's master data.
   */
  public static final String SERVICES_PATH = "/services";
  /**
   * Two-level tree, service name then node name, where each node's data is parsed as
   * java.util.Properties text.
   */
  public static final String CONF_SERVICES_PATH = "/services_config";

  /**
   * Used both as the ZooKeeper session timeout and as the longest wait, in milliseconds, for the
   * first SyncConnected event.
   */
  public static final int TIMEOUT_SERVER = 30000;
  /**
   * Compared case-insensitively against service names to send CLDB to CLDB_SERVICE_MASTER_PATH
   * instead of a per-service master child.
   */
  private static final String CLDB_SERVICE_NAME = "cldb";

  // Every field here represents data on ZK
  // If we get any changes from ZK, we put them here
  private List<String> serversInfo = new Vector<>();
  /**
   * Service name to the children of /services_config/<service>; an empty map tells
   * getConfigServicesMap that nothing has been loaded yet.
   */
  private Map<String, List<String>> configServicesMap = new ConcurrentHashMap<>();
  /**
   * Service name to the children of /services/<service> with "master" removed; emptiness here
   * likewise triggers a fresh load.
   */
  private Map<String, List<String>> servicesMap = new ConcurrentHashMap<>();
  /**
   * Service name to master data: the raw master znode text for ordinary services, the parsed host
   * name for CLDB.
   */
  private Map<String, String> serviceToMasterMap = new ConcurrentHashMap<>();
  /**
   * Service name to node name to the Properties parsed from that node; inner maps are replaced
   * whole, never edited, so a caller holding an inner map does not see it change.
   */
  private Map<String, Map<String, Properties>> serviceToProperties = new ConcurrentHashMap<>();
  /**
   * One-shot gate released by process() on SyncConnected; zooKeeperReset swaps in a fresh latch
   * before each reconnect because a CountDownLatch cannot be reset.
   */
  private CountDownLatch lock = new CountDownLatch(1);
  /**
   * Set by process() on Expired and cleared by the reinit thread after it reconnects; volatile so
   * the thread's wait loop sees the change.
   */
  private volatile boolean isSessionExpired = false;
  private String zkConnectString;

  /**
   * Current handle; it is replaced on each reconnect, so code that synchronizes on it locks
   * whichever instance is current at that moment.
   */
  private ZooKeeper s_zk;

  /**
   * Returns only after the connection attempt has finished or timed out (up to TIMEOUT_SERVER ms)
   * and the reconnect thread is running; no data is read here.
   */
  public ZKDataRetrieval(String zkConnectString) {
    this.zkConnectString = zkConnectString;
    initThread();
  }

  /**
   * Return zkConnectString
   */
  public String getZKString() {
    return this.zkConnectString;
  }

  /**
   * Synchronized on this instance like zooKeeperReset, so a call made during a reconnect waits for
   * it and returns the new handle.
   */
  public synchronized ZooKeeper getZKObject() {
    return s_zk;
  }

  /**
   * Clears the cached maps so the getters reload from the new session, then opens a session and
   * waits for process() to count down the latch. Every failure (null connect string, timeout,
   * IOException, interrupt) is only logged and leaves the caches empty.
   */
  private void init() {
    serversInfo = new Vector<String>();
    configServicesMap = new ConcurrentHashMap<>();
    servicesMap = new ConcurrentHashMap<>();
    serviceToMasterMap = new ConcurrentHashMap<>();

    if (zkConnectString == null) {
      LOG.fatal("Could not create ZooKeeper instance. Zookeeper connection string is missing");
      return;
    }

    try {
      // Passing this as the default watcher routes connection-state events, including
      // SyncConnected and Expired, to process().
      s_zk = new ZooKeeper(zkConnectString, TIMEOUT_SERVER, this);
      // Wait until the connection is established (process() counts down the latch on SyncConnected)
      if (!lock.await(TIMEOUT_SERVER, TimeUnit.MILLISECONDS)) {
        // On timeout the handle stays assigned and the method just returns, so the session may
        // still connect later.
        LOG.error("Could not connect to ZK within: " + TIMEOUT_SERVER + " ms. Check if ZK connection defined " +
                "correctly: " + zkConnectString + ". No data from ZK will be returned.");
        return;
      }
      LOG.info("Connected to ZK: " + zkConnectString);
    } catch (IOException e) {
      LOG.fatal("Could not create ZooKeeper instance. Due to IOException. No data from ZK with connect string: " +
              zkConnectString + " will be returned.", e);
    } catch (InterruptedException e) {
      LOG.error("InterruptedException during wait for ZK to be connected");
    }
  }

  /**
   * Gets called when instance of the class is created.
   * It creates single thread that keeps trying to re-create zk object
   * when its session is expired.
   */
  private void initThread() {
    // init() runs first so that s_zk is assigned before the thread synchronizes on it.
    init();
    // The thread loops forever: it waits on the current handle's monitor until isSessionExpired is
    // true, then reconnects and clears the flag.
    Thread reinitThread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          synchronized (s_zk) {
            // Checking the flag in a loop under the same monitor that process() uses handles
            // spurious wakeups, and also a notify that came before wait, since the flag is already
            // true then.
            while (!isSessionExpired) {
              try {
                // wait releases the monitor so that process() can enter its synchronized block and
                // notify.
                s_zk.wait();
              } catch (InterruptedException e) {
                LOG.error("InterruptedException during wait for ZK for: " + zkConnectString);
              }
            }
          }
          // Runs outside the old handle's monitor because zooKeeperReset closes that handle and
          // assigns a new one; the next pass of the loop waits on the new handle.
          zooKeeperReset();
          // Clearing the flag after the reset absorbs any Expired events that set it while the
          // reconnect was running, so one reset serves them all.
          isSessionExpired = false;
        }
      }
    });
    // Daemon, so this endless loop does not keep the JVM alive.
    reinitThread.setDaemon(true);
    reinitThread.start();
  }

  /**
   * This method gets map of service name to the data of its master.
   *
   * @return - map of <servicename,master data>
   */
  public Map<String, String> getServiceToMasterMap() {
    // Called only for its side effect: while servicesMap is empty it also fills
    // serviceToMasterMap. Once loaded, master data comes only from what process() keeps current.
    getServicesMap();
    return serviceToMasterMap;
  }

  /**
   * This method gets map of all services and their properties
   */
  public Map<String, Map<String, Properties>> getServiceToPropertiesMap() {
    // Called only for its side effect: while configServicesMap is empty, loading it also fills
    // serviceToProperties.
    getConfigServicesMap();
    return serviceToProperties;
  }

  /**
   * This method returns the content under /servers node.
   */
  public List<String> getServersInfo() {
    // A non-empty list is served from cache, and later changes arrive through process(). An empty
    // /servers in ZooKeeper therefore causes a fresh read on every call.
    if (!serversInfo.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Getting CACHED list of servers");
      }
      return serversInfo;
    }
    // Post-increment allows exactly three attempts: retries 0, 1 and 2 pass the test, and 3 ends
    // the loop.
    int retries = 0;
    // We need retries because getZkNodeChildren could fail, e.g. on session expiration which is handled by the thread.
    // In such case we will try few times to get data.
    while (retries++ < 3) {
      LOG.info("Getting list of servers");
      // Results go into a fresh list that replaces the cache only after every read succeeds, so a
      // failure part-way never leaves a partial list cached.
      List<String> nodes = new ArrayList<>();
      try {
        // Reading the children with this object as watcher is what later makes process() receive
        // NodeChildrenChanged for /servers.
        List<String> znodes = ZKUtils.getZkNodeChildren(s_zk, SERVER_PATH, this, 3);

        for (String znode : znodes) {
          // Each server's data is read without a watch, so a change inside a server znode is
          // noticed only when the children of /servers next change. Bytes are decoded with the
          // platform default charset.
          byte[] znodeData = s_zk.getData(SERVER_PATH + "/" + znode, false, null);
          String znodeName = new String(znodeData);
          nodes.add(znodeName);
        }
        serversInfo = nodes;
      } catch (KeeperException e) {
        LOG.error("Can not get children of " + SERVER_PATH + "with error: " + e.getLocalizedMessage());
        continue;
      } catch (InterruptedException e) {
        LOG.error("Can not get children of " + SERVER_PATH + "with error: " + e.getLocalizedMessage());
        continue;
      } catch (ZKClosedException e) {
        LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
        continue;
      }
      // Reached only on success; after three failed attempts the method returns whatever list is
      // cached, possibly empty.
      break;
    }
    return serversInfo;
  }

  /**
   * This method gets config services and their properties from ZK, stores them in internal variables and returns
   * configServicesMap.
   */
  public Map<String, List<String>> getConfigServicesMap() {
    if (!configServicesMap.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Getting CACHED configServicesMap");
      }
      return configServicesMap;
    }
    int retries = 0;
    while (retries++ < 3) {
      try {

        LOG.info("Getting configServicesMap");

        // Unlike getServersInfo, entries go into the live maps as each service is read, so a
        // failure part-way leaves the services read so far cached. The map is then non-empty, and
        // later calls return it without reloading.
        List<String> services = ZKUtils.getZkNodeChildren(s_zk, CONF_SERVICES_PATH, this, 3);
        for (String service : services) {
          List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, CONF_SERVICES_PATH + "/" + service, this, 3);
          configServicesMap.put(service, nodes);
          // Reads every node of this service; the whole attempt fails and is retried if any
          // ZooKeeper read throws.
          Map<String, Properties> nodeProperties = getPropertiesHelper(CONF_SERVICES_PATH, service, nodes);
          serviceToProperties.put(service, nodeProperties);
        }
      } catch (KeeperException e) {
        LOG.error("Can not get children of " + CONF_SERVICES_PATH +
                " or it's children with error: " + e.getLocalizedMessage());
        continue;
      } catch (InterruptedException e) {
        LOG.error("Can not get children of " + CONF_SERVICES_PATH +
                " or it's children with error: " + e.getLocalizedMessage());
        continue;
      } catch (ZKClosedException e) {
        LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
        continue;
      }
      break;
    }
    return configServicesMap;
  }

  /**
   * This method get master node from ZK and store it in internal variables and return servicesMap.
   */
  public Map<String, List<String>> getServicesMap() {
    if (!servicesMap.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Getting CACHED servicesMap");
      }
      return servicesMap;
    }
    int retries = 0;
    while (retries++ < 3) {
      try {

        LOG.info("Getting servicesMap");
        // Loads the service list with this object as watcher, so additions or removals under
        // /services later come through process().
        List<String> services = ZKUtils.getZkNodeChildren(s_zk, SERVICES_PATH, this, 3);

        // for each service at service folder
        for (String service : services) {
          List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, SERVICES_PATH + "/" + service, this, 3);
          /* If service is NOT CLDB, the code expects /services/[servicename]/master to exist (and contain master's data) */
          if (!service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
            try {
              // Reading with this object as watcher also covers later NodeDataChanged and
              // NodeDeleted events on the master znode.
              byte[] byteData = ZKUtils.getData(s_zk, SERVICES_PATH + "/" + service + "/" +
                      "master", this, null, 3);
              String stringData = new String(byteData);
              serviceToMasterMap.put(service, stringData);
            } catch (KeeperException.NoNodeException e) {
              LOG.warn("Can not get children of " + SERVICES_PATH + " or it's children with error: " + e.getLocalizedMessage());
              // A missing master is not an error: the existence check leaves a watch on the path,
              // and the NodeCreated event fills the entry once the master appears.
              ZKUtils.checkZKNodeForExistence(s_zk, SERVICES_PATH + "/" + service + "/" +
                      "master", this, 3);
            }
          }
          // Exclude the "master" znode from the list of service nodes
          nodes.remove("master");
          servicesMap.put(service, nodes);

          /* for CLDB get master from CLDB_SERVICE_MASTER_PATH in ZK and set serviceToMasterMap */
          if (service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
            try {
              // CLDB keeps its master at a fixed path rather than under /services/cldb, so it is
              // read here and parsed down to the host name.
              byte[] cldbByteData = ZKUtils.getData(s_zk, CLDB_SERVICE_MASTER_PATH, this, null, 3);
              String cldbMasterHostData = parseCLDBMasterName(cldbByteData);
              serviceToMasterMap.put(service, cldbMasterHostData);
            } catch (KeeperException.NoNodeException e) {
              LOG.warn("Can not get data for " + CLDB_SERVICE_MASTER_PATH + e.getLocalizedMessage());
              ZKUtils.checkZKNodeForExistence(s_zk, CLDB_SERVICE_MASTER_PATH, this, 3);
            }
          }
        }
      } catch (KeeperException e) {
        LOG.error("Can not get children of " + SERVICES_PATH + " or it's children with error: " + e.getLocalizedMessage());
        continue;
      } catch (InterruptedException e) {
        LOG.error("Can not get children of " + SERVICES_PATH + " or it's children with error: " + e.getLocalizedMessage());
        continue;
      } catch (ZKClosedException e) {
        LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
        continue;
      }
      // Success ends the loop; failed attempts rerun the whole scan, overwriting the entries
      // already put.
      break;
    }
    return servicesMap;
  }

  /**
   * Watcher callback that updates the cached data when data on ZK changes. This method gets called:
   * - for each node/znode under which we set watch
   * - for each node/znode under which we retrieve data with setting watch
   * - for each node under which we get children nodes with setting watch
   */
  @Override
  public void process(WatchedEvent event) {
    // For connection-state events the path is null and the type is None, which no case of the
    // switch handles, so those events stop after the state checks.
    String path = event.getPath();
    LOG.info("Process path: " + path + ". Event state: " + event.getState() + ". Event type: " + event.getType());

    if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
      // Counted down on every SyncConnected, including reconnects within the same session; further
      // countdowns on a latch already at zero change nothing.
      lock.countDown();
    }

    if (event.getState() == Watcher.Event.KeeperState.Expired) {
      LOG.warn("ZK Reset due to SessionExpiration for ZK: " + zkConnectString);
      // isSessionExpired flag is set synchronized to make reset (performed by thread) happen once for all events
      // from list that triggered reset
      synchronized (s_zk) {
        isSessionExpired = true;
        s_zk.notify();
      }
      return;
    }

    switch (event.getType()) {
      case NodeCreated:
        // A path ending in "master" is taken as /services/<service>/master. For
        // "/services/svc/master", split gives ["", "services", "svc", "master"], so the
        // second-to-last segment is "svc". CLDB_SERVICE_MASTER_PATH ends in "Master" with a
        // capital M, so this case-sensitive check skips it and only the block below handles it.
        if (path.endsWith("master")) {
          String[] servicesPath = path.split("/");
          if (servicesPath.length > 1) {
            String service = servicesPath[servicesPath.length - 2];
            if (!service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
              try {
                // Checking existence first re-arms a watch and covers the node vanishing between
                // the event and the read.
                Stat stat = ZKUtils.checkZKNodeForExistence(s_zk, path, this, 3);
                if (stat != null) {
                  byte[] byteData = ZKUtils.getData(s_zk, path, this, null, 3);
                  String stringData = new String(byteData);
                  serviceToMasterMap.put(service, stringData);
                }
              } catch (KeeperException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (InterruptedException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (ZKClosedException e) {
                LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
              }
            }
          }
        }
        // for CLDB get master from CLDB_SERVICE_MASTER_PATH in ZK and set serviceToMasterMap
        if (path.equalsIgnoreCase(CLDB_SERVICE_MASTER_PATH)) {
          try {
            try {
              byte[] cldbByteData =
                      ZKUtils.getData(s_zk, CLDB_SERVICE_MASTER_PATH, this, null, 3);
              String cldbMasterHostData = parseCLDBMasterName(cldbByteData);
              serviceToMasterMap.put(CLDB_SERVICE_NAME, cldbMasterHostData);
            } catch (KeeperException.NoNodeException e) {
              LOG.warn("Can not get data for " + CLDB_SERVICE_MASTER_PATH + e.getLocalizedMessage());
              ZKUtils.checkZKNodeForExistence(s_zk, CLDB_SERVICE_MASTER_PATH, this, 3);
            }
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }
        break;
      case NodeDeleted:
        // The entry is removed first so that a master which stays gone leaves no stale data; the
        // existence check then re-arms a watch and picks up a master recreated in the meantime.
        if (path.endsWith("master")) {
          String[] servicesPath = path.split("/");
          if (servicesPath.length > 1) {
            String service = servicesPath[servicesPath.length - 2];
            if (!service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
              serviceToMasterMap.remove(service);
              try {
                Stat stat = ZKUtils.checkZKNodeForExistence(s_zk, path, this, 3);
                if (stat != null) {
                  byte[] byteData = ZKUtils.getData(s_zk, path, this, null, 3);
                  String stringData = new String(byteData);
                  serviceToMasterMap.put(service, stringData);
                }
              } catch (KeeperException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (InterruptedException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (ZKClosedException e) {
                LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
              }
            }
          }
        }
        // for CLDB get master from CLDB_SERVICE_MASTER_PATH in ZK and set serviceToMasterMap
        if (path.equalsIgnoreCase(CLDB_SERVICE_MASTER_PATH)) {
          try {
            // Same order for CLDB: drop the stale host first, then re-read if the node already
            // exists again.
            serviceToMasterMap.remove(CLDB_SERVICE_NAME);
            // If we delete we may still have another cldb. Try to get it.
            Stat stat = ZKUtils.checkZKNodeForExistence(s_zk, path, this, 3);
            if (stat != null) {
              byte[] cldbByteData = ZKUtils.getData(s_zk, path, this, null, 3);
              String cldbMasterHostData = parseCLDBMasterName(cldbByteData);
              serviceToMasterMap.put(CLDB_SERVICE_NAME, cldbMasterHostData);
            }
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }
        break;
      case NodeDataChanged:
        // The data is re-read with this object as watcher, which also re-arms the watch for the
        // next change.
        if (path.endsWith("master")) {
          String[] servicesPath = path.split("/");
          if (servicesPath.length > 1) {
            String service = servicesPath[servicesPath.length - 2];
            if (!service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
              try {
                try {
                  byte[] byteData = ZKUtils.getData(s_zk, path, this, null, 3);
                  String stringData = new String(byteData);
                  serviceToMasterMap.put(service, stringData);
                } catch (KeeperException.NoNodeException e) {
                  LOG.warn("Can not get data from " + path + " with error: " + e.getLocalizedMessage());
                  ZKUtils.checkZKNodeForExistence(s_zk, path, this, 3);
                }
              } catch (KeeperException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (InterruptedException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (ZKClosedException e) {
                LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
              }
            }
          }
        }

        // For CLDB, get master from CLDB_SERVICE_MASTER_PATH in ZK and set in serviceToMasterMap
        if (path.equalsIgnoreCase(CLDB_SERVICE_MASTER_PATH)) {
          try {
            try {
              byte[] cldbByteData = ZKUtils.getData(s_zk, path, this, null, 3);
              String cldbMasterHostData = parseCLDBMasterName(cldbByteData);
              serviceToMasterMap.put(CLDB_SERVICE_NAME, cldbMasterHostData);
            } catch (KeeperException.NoNodeException e) {
              LOG.warn("Can not get data from " + path + " with error: " + e.getLocalizedMessage());
              ZKUtils.checkZKNodeForExistence(s_zk, path, this, 3); // Put watch again.
            }
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }

        // Any data change under /services_config is taken as /services_config/<service>/<node>:
        // for "/services_config/svc/n1", split gives ["", "services_config", "svc", "n1"], so
        // service is "svc" and node is "n1".
        if (path.startsWith(CONF_SERVICES_PATH)) {
          try {
            String[] servicesPath = path.split("/");
            if (servicesPath.length >= 3) {
              String service = servicesPath[servicesPath.length - 2];
              String node = servicesPath[servicesPath.length - 1];

              // Make a copy of the map because we should not change data in serviceToProperties map directly.
              Map<String, Properties> nodeProperties = new HashMap<>(serviceToProperties.get(service));

              // Only this node's entry is replaced; the other nodes' Properties carry over from
              // the copy.
              byte[] byteData = ZKUtils.getData(s_zk, path, this, null, 3);
              ByteArrayInputStream bais = new ByteArrayInputStream(byteData);

              Properties properties = new Properties();

              try {
                properties.load(bais);
                // We rewrite data only in case we were able to load it
                nodeProperties.put(node, properties);
              } catch (IOException e) {
                LOG.error("Unable to load properties for path: " + path, e);
              }

              // Stored even when loading failed, in which case the new map holds the same entries
              // as the old one.
              serviceToProperties.put(service, nodeProperties);
            }
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }
        break;
      case NodeChildrenChanged:
        // Handled before the /services branch on purpose: "/services_config" also starts with
        // "/services", so the break statements here keep the /services handling from running on a
        // config path.
        if (path.startsWith(CONF_SERVICES_PATH)) {
          try {
            String servicePath = event.getPath();
            // Gets the list of services under /services_config
            if (servicePath.equalsIgnoreCase(CONF_SERVICES_PATH)) {
              List<String> services = ZKUtils.getZkNodeChildren(s_zk, servicePath, this, 3);
              for (String service : services) {
                List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, servicePath + "/" +
                        service, this, 3);
                configServicesMap.put(service, nodes);
                Map<String, Properties> nodeProperties = getPropertiesHelper(CONF_SERVICES_PATH, service, nodes);
                serviceToProperties.put(service, nodeProperties);
                serviceToProperties.put(service, nodeProperties);
              }
            } else {
              // Gets the list of all services configuration, from /services_config/<Service_name> node, against which event is set
              List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, servicePath, this, 3);
              String[] servicesPath = servicePath.split("/");
              // The last segment is the service whose nodes changed, e.g. "svc" for
              // "/services_config/svc".
              String service = servicesPath[servicesPath.length - 1];
              configServicesMap.put(service, nodes);
              Map<String, Properties> nodeProperties = getPropertiesHelper(CONF_SERVICES_PATH, service, nodes);
              serviceToProperties.put(service, nodeProperties);
            }
            break;
          } catch (KeeperException e) {
            LOG.error("Can not get children of " + event.getPath() + "with error: " + e.getLocalizedMessage());
            break;
          } catch (InterruptedException e) {
            LOG.error("Can not get children of " + event.getPath() + "with error: " + e.getLocalizedMessage());
            break;
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
            break;
          }
        }
        if (path.startsWith(SERVICES_PATH)) {
          try {
            String servicePath = event.getPath();
            // If this is root /services node
            if (servicePath.equalsIgnoreCase(SERVICES_PATH)) {
              // Same rebuild as getServicesMap, written as one if/else: ordinary services read
              // their master child, and CLDB reads the fixed master path.
              List<String> services = ZKUtils.getZkNodeChildren(s_zk, servicePath, this, 3);
              // for each service at service folder
              for (String service : services) {
                List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, servicePath + "/" + service, this, 3);
                /* If service is NOT CLDB, the code expects /services/[servicename]/master to exist (and contain master's data) */
                if (!service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
                  try {
                    byte[] byteData = ZKUtils.getData(s_zk, servicePath + "/" + service + "/" +
                            "master", this, null, 3);
                    String stringData = new String(byteData);
                    serviceToMasterMap.put(service, stringData);
                  } catch (KeeperException.NoNodeException e) {
                    LOG.warn("Can not get children of " + SERVICES_PATH + " or it's children with error: "
                            + e.getLocalizedMessage());
                    ZKUtils.checkZKNodeForExistence(s_zk, servicePath + "/" + service + "/" +
                            "master", this, 3);
                  }
                } else {
                  // for CLDB get master from CLDB_SERVICE_MASTER_PATH in ZK and set serviceToMasterMap
                  try {
                    byte[] cldbByteData = ZKUtils.getData(s_zk, CLDB_SERVICE_MASTER_PATH, this, null, 3);
                    String cldbMasterHostData = parseCLDBMasterName(cldbByteData);
                    serviceToMasterMap.put(service, cldbMasterHostData);
                  } catch (KeeperException.NoNodeException e) {
                    LOG.warn("Can not get data for " + CLDB_SERVICE_MASTER_PATH + e.getLocalizedMessage());
                    ZKUtils.checkZKNodeForExistence(s_zk, CLDB_SERVICE_MASTER_PATH, this, 3);
                  }
                }
                // Exclude the "master" znode from the list of service nodes
                nodes.remove("master");
                servicesMap.put(service, nodes);
              }
              // Ends handling so that the root path is not also treated as a single service below.
              break;
            }
            // Gets the list of all services from the path node that notified us for the event
            List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, servicePath, this, 3);
            String[] servicesPath = servicePath.split("/");
            // The last segment names the service, e.g. "svc" for "/services/svc". Master data is
            // not refreshed here; it follows the master znode's own events.
            String service = servicesPath[servicesPath.length - 1];
            // Exclude the "master" znode from the list of service nodes
            nodes.remove("master");
            servicesMap.put(service, nodes);
            break;
          } catch (KeeperException e) {
            LOG.error("Can not get children of " + event.getPath() + "with error: " + e.getLocalizedMessage());
            break;
          } catch (InterruptedException e) {
            LOG.error("Can not get children of " + event.getPath() + "with error: " + e.getLocalizedMessage());
            break;
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
            break;
          }
        }

        // Rebuilds the full servers list and swaps it in only after all reads succeed, as
        // getServersInfo does.
        if (path.equalsIgnoreCase(SERVER_PATH)) {
          List<String> nodes = new ArrayList<String>();

          try {
            List<String> znodes = ZKUtils.getZkNodeChildren(s_zk, SERVER_PATH, this, 3);

            for (String znode : znodes) {
              // No watch is set on individual server znodes, matching getServersInfo.
              byte[] znodeData = s_zk.getData(SERVER_PATH + "/" + znode, false, null);
              String znodeName = new String(znodeData);
              nodes.add(znodeName);
            }
            serversInfo = nodes;
          } catch (KeeperException e) {
            LOG.error("Can not get children of " + SERVER_PATH + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get children of " + SERVER_PATH + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
            break;
          }
        }
        break;
    }
  }

  /**
   * resets the current zk object and creates a new object
   */
  private synchronized void zooKeeperReset() {
    // Synchronized on this instance, so getZKObject waits until the new handle is assigned. An
    // interrupt during close is only logged and the reset goes on.
    LOG.info("Close zk for: " + zkConnectString);

    if (s_zk != null) {
      try {
        s_zk.close();
      } catch (InterruptedException e) {
        LOG.error("InterruptedException during ZK closure");
      }
    }
    // Lock for the next ZK connection
    lock = new CountDownLatch(1);
    // Besides reconnecting, init() clears the server and service caches so that the getters reload
    // them from the new session.
    init();
  }

  /**
   * Returns the text after the first "HostName: " up to the end of the data, or null if the data
   * is null or has no such marker. For "id HostName: h1" it returns "h1"; anything following the
   * host name, such as a trailing newline, is kept.
   */
  private static String parseCLDBMasterName(byte[] data) {
    if (data == null) return null;
    String masterData = new String(data);
    int i = masterData.indexOf("HostName: ");
    if (i >= 0 && i <= masterData.length()) return masterData.substring(i + "HostName: ".length(), masterData.length());
    return null;
  }

  /**
   * Helper method to get Properties for specific service. It gets data from ZK for all nodes for the service.
   */
  private Map<String, Properties> getPropertiesHelper(String prefix, String service, List<String> nodes)
          throws KeeperException, InterruptedException, ZKClosedException {
    // Reads each node under prefix/service with this object as watcher, so that a later data
    // change arrives as NodeDataChanged. A node whose data fails to parse is left out of the
    // result; ZooKeeper errors propagate so that callers can retry or log them.
    Map<String, Properties> nodeProperties = new HashMap<>();
    for (String node : nodes) {
      byte[] byteData = ZKUtils.getData(s_zk, prefix + "/" + service + "/" + node, this, null, 3);
      ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
      Properties properties = new Properties();
      try {
        properties.load(bais);
        nodeProperties.put(node, properties);
      } catch (IOException e) {
        LOG.error("Unable to load properties for node: " + node + " and service: " + service, e);
      }
    }
    return nodeProperties;
  }
}

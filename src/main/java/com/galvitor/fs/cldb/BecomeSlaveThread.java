/*
 * Brings a CLDB that is not master into slave read-only mode and keeps it there. It asks ZooKeeper
 * for the local kvstore address and initializes the table store's kv client against it. It then
 * probes and opens the config and other tables until that succeeds, setting the mode to
 * SLAVE_READ_ONLY. After a successful open it prefetches container location tables, hands
 * blacklisted users to the security layer, checks the CLDB HA license and starts the policy and S3
 * initializer threads. It then watches kvstore validity and reopens against a fresh address; it
 * stops once the mode turns master or a shutdown is triggered.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.KvStoreStaleException;
import com.galvitor.kvstore.Scanner;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BecomeSlaveThread extends Thread {
    CLDBConfiguration conf;
    ZooKeeperClient zkClient;
    Table tableStore; 
    CLDB cldb;
    Security.CredentialsMsg cldbCreds;
    LicenseManager licenseManager;
    String clusterName;
    CLDBServer cldbServer;
    /**
     * Ends the loop in run; set when openTables sees a master mode or when findLocalKvStore shuts
     * the CLDB down.
     */
    boolean doneMonitoringSlave;
    /**
     * Latched once true, so later reopen attempts skip the table store query in loadConfigOnSlave.
     */
    boolean sizeReductionEnabled;
    
    private static final Logger LOG = LogManager.getLogger(BecomeSlaveThread.class);

    /**
     * Worker that walks every container location entry of one table through a scanner and counts
     * them; tableId is 0 to 15, from prefetchContainerLocationTables.
     */
    private class PrefetchContainerTable extends Thread {
        int tableId;
        /**
         * True once the scan finished or was cancelled; run keeps retrying until it is set.
         */
        boolean tableDone;

        PrefetchContainerTable(int id) { 
            this.tableId = id;
            this.tableDone = false;
        }
        
        public void prefetchTable() {
            int numContainers = 0;
            Scanner scan = null;
            Fileserver.KvMsg msg = null;
            int numContainersToCheck = 0;

            // The scan covers the whole id range, 0 through Containers.CONTAINER_ID_MAX, of this
            // table.
            scan = getRWContainerDBHandle().getContainerLocationInfoScanner(
                this.tableId, 0, 
                Containers.CONTAINER_ID_MAX, true);

            try {
                // Only the count of entries is used; message contents are ignored.
                while ((msg = scan.next()) != null) {
                    numContainers++;

                    // Every 256 containers, check the CLDB mode and cancel
                    // the prefetching if the CLDB is becoming master in the meantime.
                    
                    if (++numContainersToCheck == 256) {
                        // The mode is read once per 256 entries, e.g. after the 256th, 512th and
                        // 768th containers, rather than on every entry.
                        numContainersToCheck = 0;
                        CLDBConfiguration.CLDBMode mode = conf.getMode();
                        if (mode == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE ||
                            mode == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) {
                            // A cancelled scan counts as done, so run will not retry it.
                            this.tableDone = true;
                            return;
                        }
                    }
                }
                LOG.info("Prefetched information of {} containers in table {}", 
                    numContainers, this.tableId);
                this.tableDone = true;
            } finally {
                if (scan != null) {
                    scan.close();
                    scan = null;
                }
            }
        }

        @Override
        public void run() {
            LOG.info("Prefetching container information from table {}", this.tableId);
            int numRetries = 0;
            // Both return paths of prefetchTable set tableDone, so only an exception leads to a
            // retry; the tenth exception ends the worker, otherwise it sleeps one second and tries
            // again, ignoring interrupts.
            while (!tableDone) {
                try {
                    prefetchTable();
                } catch (Exception e) {
                    numRetries++;
                }
                if (tableDone == false) {
                    if (numRetries == 10) {
                        LOG.info("Retried prefetching table {} 10 times. Giving up",
                            this.tableId);
                        return;
                    }
                    try {
                        Thread.sleep(1 * 1000);
                    } catch(InterruptedException ie) {
                    }
                }
            }
            LOG.info("Exit: Thread to prefetch table {}", this.tableId);
        }
    }

    /**
     * licenseManager stays null until initLicensing fills it during validateLicense.
     */
    public BecomeSlaveThread(CLDB cldb, String clusterName, 
        Security.CredentialsMsg cldbCreds,
        CLDBConfiguration conf, ZooKeeperClient zkClient, Table cldbStore,
        CLDBServer cldbServer) {
        super("Becoming Slave Thread");
        this.cldb = cldb;
        this.clusterName = clusterName;
        this.conf = conf;
        this.zkClient = zkClient;
        this.tableStore = cldbStore;
        this.cldbCreds = cldbCreds;
        this.cldbServer = cldbServer;
        this.licenseManager = null;
        this.sizeReductionEnabled = false;
        this.doneMonitoringSlave = false;
    }

    @Override
    public void run() {        
        // Only throttles logging: the not-ready message is written when this is 0, i.e. on the
        // first failure and then once every 100 failed attempts.
        int numRetries = 0;
        // Without a ZooKeeper client the local kvstore cannot be located, so the thread ends at
        // once.
        if (zkClient == null) {
            return;
        }
        // On failure this returns null and has already set doneMonitoringSlave, so the loop below
        // never runs.
        Common.IPAddress localKvStore = findLocalKvStore();
        Common.IPAddress prevLocalKvStore = localKvStore;
        while (!doneMonitoringSlave) {
            int status = openTables(localKvStore);
            // openTables set the flag because the CLDB is becoming master; leave without sleeping
            // or retrying.
            if (doneMonitoringSlave) {
                return;
            }
            if (status != 0) {
                if (numRetries == 0) {
                    LOG.info("KvStore container not ready for read access. Status {} "
                        + "Sleeping for {} milliseconds before retrying again",
                        status, 1000);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // Do-nothing
                }
                numRetries = numRetries + 1;
                if (numRetries == 100) {
                    numRetries = 0;
                }
                // While opening keeps failing, a kvstore that ZooKeeper reports invalid is looked
                // up again, which also reinitializes the kv client; a different address restarts
                // the log throttle.
                if (zkClient.isLocalKvStoreValid(prevLocalKvStore) == false){
                    localKvStore = findLocalKvStore(); 
                    if (Util.compareIPAddress(prevLocalKvStore, localKvStore) == false){
                        numRetries = 0;
                        prevLocalKvStore = localKvStore;
                   }
                }
            } else {
                boolean localKvStoreValid = true;
                // After a successful open, validity is polled every 300 seconds; once invalid, the
                // client is reinitialized and the outer loop runs openTables again.
                while (localKvStoreValid) {
                    try {
                        Thread.sleep(300 * 1000);
                    } catch (InterruptedException ie) {
                        // Do-nothing
                    }
                    localKvStoreValid = zkClient.isLocalKvStoreValid(localKvStore);
                }
                LOG.warn("localKvStore instance became invalid, reinitializing kvStore instance.");
                localKvStore = findLocalKvStore();
                prevLocalKvStore = localKvStore;
                numRetries = 0;
            }
        }
    }
    
    /**
     * Gets the address from ZooKeeper and initializes the kv client with the cluster name and CLDB
     * credentials; on either failure it shuts the CLDB down, sets doneMonitoringSlave and returns
     * null.
     */
    private Common.IPAddress findLocalKvStore() {
        Common.IPAddress localKvStoreIP;
        
        localKvStoreIP = zkClient.getLocalKvStoreIPAddress();
        if (localKvStoreIP == null) {
            String msg = "Slave CLDB " + conf.getServerId() 
                + " could not get information about local kvstore. Shutting down";
            LOG.fatal(msg);
            cldb.shutdown(msg, null);
            doneMonitoringSlave = true;
            return null;
        }
        LOG.info("IPAddress of local kvstore is {}", Util.printIPAddress(localKvStoreIP));
        try {
            tableStore.initKvClient(this.clusterName, localKvStoreIP, this.cldbCreds);
        } catch (Exception e) {
            cldb.shutdown("Unable to initialize kvClient", e);
            doneMonitoringSlave = true;
            return null;
        }
        return localKvStoreIP;
    }

    /**
     * Returns 0 on success, also 0 when the mode is already master (with doneMonitoringSlave set),
     * the probe's own nonzero status, or 11 when probing or opening throws.
     */
    private int openTables(Common.IPAddress localKvStoreIP) {
        CldbDiagnostics.getInstance().setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.LOADING_CLDB_METADATA);

        int status = 0;
        try {
            status = tableStore.probe();
        } catch (Exception e) {
            LOG.debug("Got exception while opening tables. Will try again");
            status = 11;
        }
        // The probe runs outside the lock; the master check, table opening and the switch to
        // SLAVE_READ_ONLY all happen while openTableAndSetCLDBModeLock is held, as one step
        // against any other holder of that lock.
        tableStore.openTableAndSetCLDBModeLock.lock();
        try {
            /*
             * The CLDB is in the process of becoming master, stop this thread.
             */
            if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY ||
                    conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
                LOG.info("Stopping becoming slave thread because the CLDB is in the process of becoming master");
                doneMonitoringSlave = true;
                return 0;
            }
            if (status != 0) {
                return status;
            }
            try {
                // loadConfigOnSlave runs after the config table is opened and before the remaining
                // tables are opened.
                tableStore.createAndOpenConfigTable(localKvStoreIP, false);
                loadConfigOnSlave();
                tableStore.createAndOpenTables(localKvStoreIP, false);
                conf.setMode(CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY);
                CldbDiagnostics.getInstance().setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.CLDB_IS_SLAVE_READ_ONLY);
            } catch (Exception e) {
                LOG.debug("BecomeSlaveThread: openTables: try again on exception ", e);
                return 11;
            }
        } finally {
            tableStore.openTableAndSetCLDBModeLock.unlock();
        }

        // Reached only after a successful open, outside the lock; prefetching blocks until all its
        // workers have finished.
        prefetchContainerLocationTables();
        blacklistUsers();
        validateLicense(localKvStoreIP);
        this.cldb.getCLDBServer().startPolicyServerInitializerThread(true);
        cldb.getCLDBServer().startCldbS3ServerInitializerThread(true);
        return 0;
    }

    /**
     * Reloads CLDB configs each time tables are opened; the size reduction check is skipped once
     * it has returned true.
     */
    private void loadConfigOnSlave() {
        cldbServer.loadCLDBConfigs();
        LOG.info("Slave CLDB hashedStringSupportEnabled value : {}", conf.isHashedStringSupportEnabled());
        if (!sizeReductionEnabled) {
            sizeReductionEnabled = tableStore.checkSizeReductionEnabled();
            if (sizeReductionEnabled) {
                conf.setOnDiskContainerSizeReductionEnabled(true);
                LOG.info("Slave CLDB found that size reduction feature is enabled");
            }
        }
    }

    private void prefetchContainerLocationTables() {
        // One worker per container location table id 0 to 15, all started before any is joined so
        // the tables are scanned in parallel; an interrupted join moves on to the next worker.
        int numPrefetchThreads = 16;
        Thread[] tids = new Thread[numPrefetchThreads];

        for (int i = 0; i < numPrefetchThreads; i++) {
            tids[i] = new PrefetchContainerTable(i);
            tids[i].start();
        }
        for (int i = 0; i < numPrefetchThreads; i++) {
            try {
                tids[i].join();
            } catch(InterruptedException ie) {
            }
        }
    }

    /**
     * Collects entries with a nonzero blacklist time and resolves each name to a uid, skipping
     * names that throw SecurityException. Keying by uid means two entries with the same uid keep
     * the later time, so the count can exceed the map size.
     */
    private void blacklistUsers() {
        List<CLDBProto.AeProperties> aes = tableStore.aeProperties();
        if (aes.size() == 0) {
            return;
        }
        UnixUserGroupHelper userInfo = new UnixUserGroupHelper();
        int userId = -1;
        Map<Integer, Long> blacklistedAes = new HashMap<Integer, Long>();
        int numOfBlacklistedAes = 0;
        // build a map of uid to blacklist time
        for (CLDBProto.AeProperties ae : aes) {
            if (ae.getBlacklistTime() == 0) {
                // not a blacklisted user, skip this user
                continue;
            }
            try {
                userId = userInfo.getUserId(ae.getAeKey().getName());
            } catch(SecurityException e) {
                // Not a valid uid, skip this user
                continue;
            }
            blacklistedAes.put(userId, ae.getBlacklistTime());
            numOfBlacklistedAes++;
        }
        // Do not do anything if there are no blacklisted Aes
        if (numOfBlacklistedAes <= 0) {
            return;
        }
        Set<Map.Entry<Integer, Long>> aeEntries = blacklistedAes.entrySet();
        // Parallel arrays in map iteration order: uids[i] pairs with blacklistTimes[i].
        int[] uids = new int[blacklistedAes.size()];
        long[] blacklistTimes = new long[blacklistedAes.size()];
        int index = 0;
        String userName;
        for (Map.Entry<Integer, Long> aeEntry : aeEntries) {
            uids[index] = aeEntry.getKey();
            blacklistTimes[index] = aeEntry.getValue();
            if (LOG.isInfoEnabled()) {
                userName = "Unknown uid";
                try {
                    userName = userInfo.getUsername(uids[index]);
                } catch(SecurityException se) {
                    // Should not happen since we have already looked up this
                    // user earlier
                    userName += " " + uids[index];
                }
                // The blacklist time is given to Date, so it is read as milliseconds since the
                // epoch.
                LOG.info("Adding {} with blacklist time {}", userName, new Date(blacklistTimes[index]));
            }
            index++;
        }
        LOG.info("Submitted the blacklist information to security layer");
        // doClose is true, so connections of the listed uids are closed as well as blacklisted.
        com.galvitor.security.Security.BlacklistAndCloseConnections(uids, blacklistTimes,
                true /*doClose*/);
    }

    /*
     * Initialize license manager
     */
    private void initLicensing(boolean create) throws IOException {
        // A nonzero init status becomes an IOException; licenseManager is only set on success.
        int status;
        status = LicenseManager.init(this.tableStore, this.conf, create);
        if (status != 0) {
            String m = "LicenseManager init failed, exiting: " + status;
            LOG.error(m);
            throw new IOException(m);
        }
        licenseManager = LicenseManager.getInstance();
    }

    /*
    * Checks that CLDB HA is licensed; shuts the CLDB down otherwise.
    */
    private void validateLicense(Common.IPAddress localKvStoreIP) {
        // A missing HA license shuts the CLDB down but still returns. KvStore exceptions retry
        // with no delay: numTries goes 1 to 5 on the first five failures and the sixth shuts down,
        // so six attempts in all. Any other Throwable shuts down at once.
        int numTries = 0;
    
        while (true) {
            try {
                initLicensing(false);
                if (licenseManager == null ||
                        !licenseManager.isLicensed(License.Feature.CLDB_HA)) {
                    String msg = "license not found for CLDB HA: shutting down";
                    LOG.fatal(msg);
                    this.cldb.shutdown(msg, null);
                }
                return;
            } catch (KvStoreStaleException e) {
                if (numTries < 5) {
                    numTries++;
                    LOG.info("ReadOnly hit kvstore exception trying " + 
                            (numTries + 1) + " time");
                } else {
                    this.cldb.shutdown("Error becoming ReadOnly ", e);
                    break;
                }
            }  catch (KvStoreException e) {
                if (numTries < 5) {
                    numTries++ ;
                   LOG.info("ReadOnly hit kvstore exception trying {} time {}", 
                       (numTries + 1));
                } else {
                    this.cldb.shutdown("Error becoming ReadOnly ", e);
                    break;
                }
            } catch (Throwable e) {
                this.cldb.shutdown("Error becoming ReadOnly ", e);
                break;
            }
        }
    }

    /**
     * Returns the shared RWContainerDB instance used by the prefetch workers.
     */
    private RWContainerDB getRWContainerDBHandle() {
        return RWContainerDB.getInstance();
    }
}

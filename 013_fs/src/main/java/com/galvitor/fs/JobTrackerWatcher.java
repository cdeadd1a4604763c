/*
 * Keeps one ZooKeeper session for a single connect string and reads the current job tracker
 * address from a fixed znode. connect must run before findJobTrackerAddr, because s_zk stays null
 * until connect creates the session. findJobTrackerAddr polls the node with backoff until it holds
 * a valid "host:port" marked up. It returns null on interrupt or on an unexpected KeeperException.
 * It rethrows session expiry, session move and connection loss so the caller can discard this
 * watcher and build a new one. The synchronized reference count lets several users share one
 * instance; the count starts at 1 for the creator.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.net.NetUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

// Watcher for the jobtracker. At any given time this watcher will be
// running for each mapr filesystem object that has a specific Jobtracker
// assigned to it. If a client is running against two different clusters
// we would be running two jobtracker watchers, each connected to the respective
// clusters zookeeper instance to stay connected to the appropriate jobtracker.
public class JobTrackerWatcher implements Watcher {
    public static final Log LOG = LogFactory.getLog(JobTrackerWatcher.class);
    /**
     * Used both as the ZooKeeper session timeout and, divided by 1000, as the 30 s cap on the
     * retry sleeps here and in MapRClient.getJobTrackerAddrs.
     */
    public static final int ZK_CONNECTION_TIMEOUT = 30000; // 30 seconds
    /**
     * Public and not final, so it can be reassigned; every read in findJobTrackerAddr uses
     * whatever value it holds at that moment.
     */
    public static String JT_ZK_SERVICE_PATH = "/services/jobtracker/master";


    /**
     * Null until connect succeeds. close does not clear it, and reconnect replaces it with a new
     * session object.
     */
    private ZooKeeper s_zk; // Zk instance
    /**
     * Written only inside the synchronized block of findJobTrackerAddr, under the same monitor as
     * connect and reconnect.
     */
    private InetSocketAddress jobTrackAddr; // JobTracker address
    private volatile boolean isConnected = false; // Connection state
    private String zkConnectString;
    /**
     * Starts at 1, so one decCount without any incCount makes isZeroReference true. No lower bound
     * is enforced: going below zero makes isZeroReference false again.
     */
    private int refCount = 1;

    /**
     * Only stores the string; no network work happens until connect.
     */
    public JobTrackerWatcher(String zkConnectString) {
        this.zkConnectString = zkConnectString;
        isConnected = false;
        jobTrackAddr = null;
    }

    public String getZKString() {
        return this.zkConnectString;
    }

    public synchronized void incCount() {
        this.refCount ++;
    }

    public synchronized void decCount() {
        this.refCount --;
    }

    public synchronized boolean isZeroReference() {
        return (refCount == 0);
    }

    /**
     * Returns false without throwing in two cases: the connect string is null, or the ZooKeeper
     * constructor throws IOException. True means only that the client object exists, because
     * ZooKeeper establishes the session asynchronously after construction.
     */
    public synchronized boolean connect() {
        if (zkConnectString == null) {
            LOG.error("Zookeeper credentials were not specified. Client will not be " +
            		"able to reconnect on Jobtracker Failover.");
            return false;
        }

        try {
            // Passing this registers process as the default watcher for connection-state events.
            s_zk = new ZooKeeper(zkConnectString,
                    ZK_CONNECTION_TIMEOUT, this);
        }
        catch(IOException ie) {
            LOG.error("Could not create ZooKeeper instance.", ie);
            return false;
        }

        return true;
    }

    /**
     * Synchronized, so no other connect or reconnect can run between the close and the new
     * connect.
     */
    public synchronized boolean reconnect() {
        close();
        return connect();
    }

    /**
     * Not synchronized. An InterruptedException from ZooKeeper is logged and swallowed, so callers
     * always continue.
     */
    public void close() {
    	if (s_zk == null) {
    		return;
    	}
    	try {
            s_zk.close();
        }
        catch (InterruptedException ie) {
            LOG.error("Unable to close ZooKeeper connection", ie);
        }
    }

    // Events are ignored; the address is looked up on demand in findJobTrackerAddr.
    public void process(WatchedEvent event) {
    }

    /**
     * Loops until a valid address is read, sleeping longer after each failed pass. The rethrown
     * session exceptions are the ones MapRClient answers by building a fresh watcher.
     */
    public InetSocketAddress findJobTrackerAddr() throws
    KeeperException.SessionExpiredException,
    KeeperException.SessionMovedException,
    KeeperException.ConnectionLossException {

        int attempts = 0;
        boolean isInfoEnabled = LOG.isInfoEnabled();
        while (true) {
            try {
                // A missing node makes exists return null and getData throw NoNodeException. That
                // exception lands in the retry branch below, not in the error return.
                Stat stat = this.s_zk.exists(JT_ZK_SERVICE_PATH, false);
                byte[] byteData =  this.s_zk.getData(JT_ZK_SERVICE_PATH, false, stat);

                // Expected data is "host:port\nup"; anything else is retried.
                String jtData = new String(byteData);
                String[] jtDataSplit = jtData.split("\n");

                // For example "jt1:9001\nup" splits into ["jt1:9001", "up"] and is accepted. A
                // trailing newline is dropped by split and still gives length 2. "jt1:9001\ndown"
                // fails the test and falls through to the backoff.
                if (jtDataSplit.length == 2 && jtDataSplit[1].equalsIgnoreCase("up")) {
                    String[] jtHostPort = jtDataSplit[0].split(":");
                    // Exactly one colon is required; any other host text is treated like a down
                    // node and retried.
                    if (jtHostPort.length == 2) {
                        synchronized(this) {
                            this.jobTrackAddr =
                                NetUtils.createSocketAddr(jtDataSplit[0]);
                            if (isInfoEnabled) {
                                LOG.info("Current running JobTracker is: "
                                     + this.jobTrackAddr);
                            }
                            return this.jobTrackAddr;
                        }
                    }
                }
            } catch (InterruptedException ie) {
                LOG.error("Interrupted Exception while waiting for ZooKeeper service " +
                     "to send jobtracker address", ie);
                return null;
            } catch (KeeperException.NoNodeException knne) {
                if (isInfoEnabled) {
                    LOG.info("findJobTrackerAddr: NoNodeFound, Retrying... " +
                            "Current ZooKeeper Server: " + this.getZKString());
                }
            } catch (KeeperException.OperationTimeoutException kto) {
                if (isInfoEnabled) {
                    LOG.info("findJobTrackerAddr: TimedOut, Retrying... " +
                            "Current ZooKeeper Server: " + this.getZKString());
                }
            } catch (KeeperException.SessionExpiredException kse) {
                if (isInfoEnabled) {
                    LOG.info("findJobTrackerAddr: SessionExpired, Reconnecting... " +
                            "Current ZooKeeper Server: " + this.getZKString());
                }
                // Rethrown after logging, so MapRClient closes this watcher and fetches a new
                // connect string.
                throw kse;
            } catch (KeeperException.SessionMovedException ksm) {
                if (isInfoEnabled) {
                    LOG.info("findJobTrackerAddr: SessionMoved, Reconnecting... " +
                             "Current ZooKeeper Server: " + this.getZKString());
                }
                throw ksm;
            } catch (KeeperException.ConnectionLossException kcle) {
                if (isInfoEnabled) {
                    LOG.info("findJobTrackerAddr: ConnectionLost, Reconnecting... " +
                             "Current ZooKeeper Server: " + this.getZKString());
                }
                throw kcle;
            } catch (KeeperException e) {
                LOG.error("While trying to get JobTracker address Zookeeper received " + e +
                     ". Can not reconnect to zookeeper service for " + this.getZKString() + ". Bailing out.");
                // Any other KeeperException ends the search with null, which MapRClient turns into
                // an IOException.
                return null;
            }
            // attempts is logged before the increment, so the first retry message says attempt 0.
            if (isInfoEnabled) {
                LOG.info("Retrying to connect ZooKeeper Attempt# " +
                        attempts + " Current ZooKeeper Server: " +
                        this.getZKString());
            }
            // The backoff is attempts*2 seconds: 2 s, 4 s, and so on up to 30 s at attempt 15.
            // From attempt 16 on it stays at 30 s. An interrupt during the sleep returns null.
            attempts++;
            try {
                if (attempts * 2 > ZK_CONNECTION_TIMEOUT / 1000) {
                    Thread.currentThread().sleep(ZK_CONNECTION_TIMEOUT);
                } else {
                    Thread.currentThread().sleep(attempts * 2 * 1000);
                }
            } catch (InterruptedException ie2) {
                // Restores the interrupt flag cleared by sleep, so the caller can still see that
                // the thread was interrupted.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}

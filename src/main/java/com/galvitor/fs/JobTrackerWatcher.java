/*
 * Holds a ZooKeeper session for one connect string and reads the job tracker's host:port from a
 * service node. connect must succeed first, because findJobTrackerAddr reads through the session
 * it creates. findJobTrackerAddr retries missing nodes, timeouts and malformed data itself with
 * growing sleeps. It throws session-expired, session-moved and connection-loss errors so the
 * caller can build a new session. The reference-count methods only adjust and report a counter,
 * and the Watcher callback ignores every event.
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

public class JobTrackerWatcher implements Watcher {
	 
	 public static final String SERVICE_MASTER_NODE = "$master$";
	 public static final Log LOG = LogFactory.getLog(JobTrackerWatcher.class);
	 public static final int ZK_CONNECTION_TIMEOUT = 30000;
	 /**
	  * This newer node is tried first; the path below is used only when it does not exist.
	  */
	 public static String JT_ZK_SERVICE_PATH = "/services/jobtracker/"+SERVICE_MASTER_NODE;  
	 public static String JT_ZK_SERVICE_PATH_OLD = "/services/jobtracker/master";
	 
	 private ZooKeeper s_zk;
	 private InetSocketAddress  jobTrackAddr;
	 private volatile boolean isConnected=false;
	 private String zkConnectString;
	 /**
	  * Starts at 1 for the creator; isZeroReference becomes true only after a matching number of
	  * decCount calls.
	  */
	 private int refCount = 1;
	 
	 public JobTrackerWatcher(String zkConnectString) {
		 this.zkConnectString = zkConnectString;
		 this.isConnected = false;
		 this.jobTrackAddr = null;
	 }
	 
	 public String getZKString() {
		 return zkConnectString;
	 }
	 
	 public synchronized void incCount() {
		 refCount ++;
	 }
	 
	 public synchronized void decCount() {
		 refCount --;
	 }
	 
	 public synchronized boolean isZeroReference() {
		 return (refCount == 0);
	 }
	 
	 /**
	  * Returns false when no connect string is set or when the ZooKeeper constructor throws. This
	  * object is registered as the session's watcher. A true result means the client object
	  * exists, not that the session is already established.
	  */
	 public synchronized boolean connect() {
		 if (zkConnectString == null) {
		     LOG.error("Zookeeper credentials were not specified. Client will not be able to reconnect on Jobtracker Failover.");
	   	   
			 return false;	
		 }
		 
		 try {
			 s_zk = new ZooKeeper(zkConnectString, ZK_CONNECTION_TIMEOUT, this);
			 return true;
		 } catch (IOException ioex) {
			 LOG.error("Could not create ZooKeeper instance.", ioex);
			 return false;
		 }
	 }
	 
	 public synchronized boolean reconnect() {
		 close();
		 return connect();
	 }

	 /**
	  * Not synchronized. s_zk is cleared in the finally block even when closing is interrupted, so
	  * a later call returns at once.
	  */
	 public void close() {
		 if (s_zk == null)
			return;
		 
		 try {
			 s_zk.close();
		 } catch (InterruptedException ie) {
			 LOG.error("Unable to close ZooKeeper connection", ie);
		 } finally {
			 s_zk = null;
		 }		 
	 }
	 
	 /**
	  * The node data must be exactly two lines, host:port and then "up" in any case, for example
	  * "jt1:9001\nup", which yields jt1:9001. Data with another status or without a single colon
	  * falls through to a sleep and another try.
	  */
	 public InetSocketAddress findJobTrackerAddr() throws KeeperException.SessionExpiredException, 
	                                                      KeeperException.SessionMovedException, KeeperException.ConnectionLossException {
		 int attempts = 0;
		 boolean isInfoEnabled = LOG.isInfoEnabled();
		                                                    	                                                    
	      while (true) {
	        try {
	        	String jtMasterNode = JT_ZK_SERVICE_PATH;
	        	Stat stat = s_zk.exists(JT_ZK_SERVICE_PATH, false);  
	        	if (stat == null) {
	        		jtMasterNode = JT_ZK_SERVICE_PATH_OLD;
	        		stat = s_zk.exists(JT_ZK_SERVICE_PATH_OLD, false);
	        	}
	          byte[] byteData = s_zk.getData(jtMasterNode, false, stat);
	          String jtData = new String(byteData);
	          String[] jtDataSplit = jtData.split("\n");
	          if (jtDataSplit.length == 2 && jtDataSplit[1].equalsIgnoreCase("up")) {
	            String[] jtHostPort = jtDataSplit[0].split(":");    
	            if (jtHostPort.length == 2) {
	              synchronized (this) {
	                jobTrackAddr = NetUtils.createSocketAddr(jtDataSplit[0]);
	                if (isInfoEnabled) {
	                	LOG.info("Current running JobTracker is: " + jobTrackAddr);
	                }
	                return jobTrackAddr;
	              }
	            }	            	
	          }	        	        
	        } catch (InterruptedException ie) {
	          LOG.error("Interrupted Exception while waiting for ZooKeeper service to send jobtracker address", ie);
	          return null;
	        }catch (KeeperException.NoNodeException knne) {
	        	if (isInfoEnabled) {
	        		LOG.info("findJobTrackerAddr: NoNodeFound, Retrying... Current ZooKeeper Server: " + getZKString());
	        	}
	        } catch (KeeperException.OperationTimeoutException kto) {
	        	if (isInfoEnabled) {
	        		LOG.info("findJobTrackerAddr: TimedOut, Retrying... Current ZooKeeper Server: " + getZKString());
	        	}
	        } catch (KeeperException.SessionExpiredException kse) {
	        	if (isInfoEnabled) {
	        		LOG.info("findJobTrackerAddr: SessionExpired, Reconnecting... Current ZooKeeper Server: " + getZKString());
	        	}
	        	throw kse;
	        } catch (KeeperException.SessionMovedException ksm) {
	        	if (isInfoEnabled) {
	        		LOG.info("findJobTrackerAddr: SessionMoved, Reconnecting... Current ZooKeeper Server: " + getZKString());	        		
	        	}
	        	throw ksm;
	        } catch (KeeperException.ConnectionLossException kcle) {
	        	if (isInfoEnabled) {
	        		LOG.info("findJobTrackerAddr: ConnectionLost, Reconnecting... Current ZooKeeper Server: " + getZKString());
	        	}
	        	throw kcle;
	        } catch (KeeperException e) {
	        	LOG.error("While trying to get JobTracker address Zookeeper received " + e + ". Can not reconnect to zookeeper service for "+ getZKString() + ". Bailing out.");
	            return null;
	        }
	        
	        if (isInfoEnabled) {
	        	LOG.info("Retrying to connect ZooKeeper Attempt# " + attempts + " Current ZooKeeper Server: " + getZKString());
	        }
	        
	        attempts++;
	        try {
	          // Same back-off as the caller: 2 seconds more per attempt, capped at
	          // ZK_CONNECTION_TIMEOUT (30 s) once attempts * 2 exceeds 30.
	          if ((attempts * 2) > (ZK_CONNECTION_TIMEOUT / 1000)) {
	            Thread.currentThread().sleep(ZK_CONNECTION_TIMEOUT);
	          } else {
	            Thread.currentThread().sleep(attempts * 2 * 1000);
	          }
	        } catch (InterruptedException ie) {
	          // The interrupt flag is restored, and null is returned instead of an address.
	          Thread.currentThread().interrupt();
	          return null;
	        }
	       }	
	  }


	 @Override
	 public void process(WatchedEvent event) {
	 }
	
}

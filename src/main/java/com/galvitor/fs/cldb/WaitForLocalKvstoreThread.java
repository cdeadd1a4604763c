package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WaitForLocalKvstoreThread extends Thread {
  public static final Logger LOG =
                LogManager.getLogger(WaitForLocalKvstoreThread.class);

  CLDB cldb;
  CLDBConfiguration conf;

  public WaitForLocalKvstoreThread(CLDB cldb, CLDBConfiguration conf) {
    super("WaitForLocalKvstore Thread");

    this.cldb = cldb;
    this.conf = conf;
  }

  public void run() {
    // Wait 7 minutes for local mfs to become master for kvstore
    long startTime = System.currentTimeMillis();
    // 420000 ms is 7 minutes. The shutdown message computes 420000 / 60000 = 7 separately, so
    // change both together.
    long timeToSleepMillis = 420000L;
    CLDBServer server = cldb.getCLDBServer();
    // kvstoreHasMaster is checked only before the first sleep. After that the thread waits the
    // full period and re-checks once, below.
    while (!server.kvstoreHasMaster()) {
      try {
        Thread.sleep(timeToSleepMillis);
      } catch (InterruptedException ie) {
        // Woken up early, sleep for the remaining time
        long currentTime = System.currentTimeMillis();
        long timeSlept = (currentTime - startTime);
        // An interrupt only shortens the remaining sleep. For example, after 100000 ms of sleep
        // the thread sleeps the other 320000 ms. If the period is already over, it falls through
        // to break.
        if (timeSlept < timeToSleepMillis) {
          timeToSleepMillis -= timeSlept;
          startTime = currentTime;
          continue;
        }
      }
      break;
    }

    // If we have waited for the local mfs to become Master of the kvstore
    // and it hasn't become Master, shut down CLDB.
    if (!server.kvstoreHasMaster()) {
      // Shutting down releases the master lock so another CLDB can take over.
      cldb.shutdown("CLDB had master lock and was waiting for its local mfs to become Master." +
                    "Waited for " + (420000 / 60000) +
                    " (minutes) but mfs did not become Master. Shutting down CLDB " +
                    "to release master lock.", null);
      return;
    }

    // If local mfs has become master within specified time, and local and at least 2 other kvstore replicas
    // are alive, we have exited read only mode.
    if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
      return;
    }

    // Local mfs has become master of kvstore, but we do not have a functioning
    // kvstore. We will keep trying to enable all nodes to re-register to allow
    // kvstore re-replication to re-create the kvstore on other nodes.
    timeToSleepMillis = 3*60*1000;
    startTime = System.currentTimeMillis();
    // Unconditional 3-minute wait with the same interrupt handling as the first loop.
    while (true) {
      try {
        Thread.sleep(timeToSleepMillis);
      } catch (InterruptedException e) {
        // Woken up early, sleep for the remaining time
        long currentTime = System.currentTimeMillis();
        long timeSlept = (currentTime - startTime);
        if (timeSlept < timeToSleepMillis) {
          timeToSleepMillis -= timeSlept;
          startTime = currentTime;
          continue;
        }
      }
      break;
    }

    // The mode may have changed to read-write during the wait, so nothing more is needed.
    if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
      return;
    }

    // Kvstore re-replication should be complete by now, so start allowing CLDB to sync nodes
    LOG.info("Waited for {} minutes for kvstore replicas to resync. Allowing all nodes to register now to enable re-replication of the kvstore",
              3);
    server.setAllowAllNodesToRegister();
    int nAttempts = 0;
    int status = 0;

    // Retries every 60 s until the mode becomes read-write or reReplicateCLDBVolume returns 0.
    // Interrupts and exceptions count as failed attempts, so this loop has no other exit.
    while (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
      try {
        Thread.sleep(60000);
        status = server.reReplicateCLDBVolume();
        if (status == 0) {
          break;
        }
      } catch (InterruptedException e) {
        // Fall-through
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }

      ++nAttempts;
      // At one attempt per minute this logs roughly every 10 minutes.
      if (nAttempts % 10 == 0) {
        LOG.info("Tried re-replicating CLDB volume {} times", nAttempts);
      }
    }
    return;
  }
}

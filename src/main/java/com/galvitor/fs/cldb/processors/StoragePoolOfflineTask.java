/*
 * Handles one offline storage pool on a file server as a timestamped thread-pool task. It collects
 * every container on the pool from SpVolCidScanner and passes them to the batch updater with a
 * StoragePoolOfflineWorker set up by three flags. The short constructor defaults to checking
 * heartbeats, failing over local containers and no fast reconnect; the long one overrides all
 * three. An exception shuts down the CLDB, and finally always removes the thread's
 * localhost-caller tag.
 */
package com.galvitor.fs.cldb.processors;

import com.galvitor.baseutils.threadpool.TimeStampedRunnableTask;
import com.galvitor.fs.cldb.BatchUpdateContainers;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.SpVolCidScanner;
import com.galvitor.fs.cldb.topology.FileServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handle the master failover and fast-reconnect of the containers on a given
 * StoragePool
 */
public class StoragePoolOfflineTask implements TimeStampedRunnableTask
{
    private long arrTime;
    private String spId;
    private FileServer fs;
    private boolean checkHB;
    private boolean failoverLocalContainers;
    private boolean isFastReconnect;

    private static final Logger LOG =
            LogManager.getLogger(StoragePoolOfflineTask.class);

    public StoragePoolOfflineTask(String spId, FileServer fs)
    {
        arrTime = System.currentTimeMillis();
        this.fs = fs;
        this.spId = spId;
        // Defaults: failover requires a stale heartbeat, local-volume containers are failed over
        // too, and middle-replica reconnect is off.
        this.checkHB = true;
        this.failoverLocalContainers = true;
        this.isFastReconnect = false;
    }

    public StoragePoolOfflineTask(String spId, FileServer fs, boolean checkHB,
            boolean failoverLocalContainers, boolean isFastReconnect)
    {
        // Chained so the arrival time, server and pool are set in one place; the three flags are
        // then overwritten with the caller's values.
        this(spId, fs);
        this.checkHB = checkHB;
        this.failoverLocalContainers = failoverLocalContainers;
        this.isFastReconnect = isFastReconnect;
    }

    public long arrTime()
    {
        return arrTime;
    }

    @Override
    public void run()
    {
        try {
            BatchUpdateContainers<Integer> batchProcessor =
                    new BatchUpdateContainers<>();
            CLDBServerHolder.getInstance();
            CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.
                    StoragePoolOffline);
            LOG.info(buildLogMessage());
            // The server id is masked to its low 32 bits before the int cast, e.g. 0x100000005
            // becomes 5; an id with bit 31 set becomes a negative int.
            batchProcessor.batchProcessContainers(fs.getServer(),
                    (int)(fs.getServer().getServerId() & 0xffffffffL),
                    spId, SpVolCidScanner.getInstance().
                            getAllContainersOnStoragePool(spId),
                    new StoragePoolOfflineWorker(checkHB,
                    failoverLocalContainers, isFastReconnect));
        } catch (Exception e) {
            CLDBServerHolder.getInstance().getCLDB().
                    shutdown("Exception while procesing offlined storage pool",
                            e);

        } finally {
            CLDBServerHolder.getInstance().removeLocalhostCaller();
        }
    }

    /**
     * Builds the info line logged before processing, e.g. "... checkHB true, failover local
     * containers true, fast-reconnect: false" for the short constructor.
     */
    String buildLogMessage() {
        return "Failing over master containers on StoragePool " + spId +
                " on FileServer " + fs.printable() + ". Failing over masters "+
                "on this SP, checkHB " + checkHB + ", failover local " +
                "containers " + failoverLocalContainers + ", fast-reconnect: " +
                isFastReconnect;
    }
}

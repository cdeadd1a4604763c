/*
 * Runs the replication-type conversion of one volume as a timestamped thread-pool task. It reads
 * the volume's properties and passes every container id of the volume to the batch updater, with a
 * ReplicationTypeConverter set to the volume's data-container replication type. Then, holding the
 * volume lock, it clears the conversion-in-progress flag and stores the result in the table store
 * and the in-memory volume map. Any exception shuts the CLDB down; the localhost-caller tag and,
 * if taken, the volume lock are released in finally.
 */
package com.galvitor.fs.cldb.processors;

import com.galvitor.baseutils.threadpool.TimeStampedRunnableTask;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.BatchUpdateContainers;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicationTypeConverterTask implements TimeStampedRunnableTask
{
    private long arrTime;
    private int volumeId;
    private Table tableStore;
    private ActiveVolumeMap volumeMap;
    private static final Logger LOG =
            LogManager.getLogger(ReplicationTypeConverterTask.class);

    public ReplicationTypeConverterTask(int volumeId)
    {
        // The time is recorded when the task is created, not when it runs, and arrTime() returns
        // it.
        arrTime = System.currentTimeMillis();
        this.volumeId = volumeId;
        this.tableStore = Table.getInstance();
        this.volumeMap = CLDBServerHolder.getInstance().getVolumeMap();
    }

    public long arrTime()
    {
        return arrTime;
    }

    @Override
    public void run()
    {
        // Tells finally whether to unlock; the early return before locking leaves it false, so no
        // unheld lock is released.
        boolean lockTaken = false;
        // Declared outside the try so the catch block can name the volume in the shutdown message,
        // falling back to "null" if it was never read.
        CLDBProto.VolumeProperties volProps = null;
        try {
            BatchUpdateContainers<Integer> batchProcessor =
                    new BatchUpdateContainers<>();
            CLDBServerHolder.getInstance();
            // Tags this thread as the replication-type converter caller; finally removes the tag
            // on every exit path, including early returns and exceptions.
            CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.
                    ReplicationTypeConverter);
            volProps = volumeMap.getVolumeProperties(volumeId);
            if (volProps == null) {
                LOG.error("Unable to process containers for repltype "
                        + "conversion: missing VolumeProperties");
                return;
            }
            // Passes no server, a zero id and no storage pool, unlike the storage-pool task,
            // because the containers here are selected by volume.
            batchProcessor.batchProcessContainers(null, 0, null,
                    volumeMap.getVolumeContainerIds(volumeId),
                    new ReplicationTypeConverter(volProps.getReplicationPolicy()
                            .getDataContainerReplType()));

            // lock the volume before clearing the conversion flag
            volumeMap.lockVolume(volumeId);
            lockTaken = true;

            // Properties are re-read under the lock so the flag is cleared on the current version
            // rather than the copy read before the batch ran.
            volProps = volumeMap.getVolumeProperties(volumeId);
            if (volProps == null) {
                LOG.error("Unable to complete repltype conversion: missing "
                        + "VolumeProperties");
                return;
            }

            CLDBProto.VolumeProperties.Builder volPropsBuilder =
                    CLDBProto.VolumeProperties.newBuilder(volProps);
            volPropsBuilder.setReplTypeConversionInProgress(false);
            volProps = volPropsBuilder.build();

            // The table store is updated first, then the in-memory map; an exception in either
            // goes to the shutdown path.
            tableStore.volumeUpdate(volumeId, volProps);
            volumeMap.updateVolume(volProps);
            LOG.info("ReplType conversion done for volume: {}",
                    volProps.getVolumeName());
        } catch (Exception e) {
            CLDBServerHolder.getInstance().getCLDB().shutdown("Unable to change"
                    + " ReplType of volume "
                    + ((volProps != null) ? volProps.getVolumeName() : "null"),
                    e);
        } finally {
            CLDBServerHolder.getInstance().removeLocalhostCaller();
            if (lockTaken) {
                volumeMap.unlockVolume(volumeId);
            }
        }
    }
}

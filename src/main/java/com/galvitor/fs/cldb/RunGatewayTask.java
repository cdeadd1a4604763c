/*
 * Timer task that starts an offload or a compaction on one volume through TierGatewayHandler. It
 * retries while the handler returns status 11, which the code comments describe as volume
 * assignment still in progress. Callers build it with a volume id and an op, and must set the
 * matching offload or compaction task before it runs. They may tune retries with
 * setVolAssignRetryParams. Any other status ends the loop without further handling.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunGatewayTask extends TimerTask {

    private static final Log LOG = LogFactory.getLog(RunGatewayTask.class);

    int volumeId;
    CLDBProto.VolumeTierOp op;
    CLDBProto.OffloadTask oTask;
    CLDBProto.CompactionTask cTask;

    int maxVolAssignRetryCount;
    int volAssignSleepTimeMs;

    public RunGatewayTask(int volId, CLDBProto.VolumeTierOp opType) {
        volumeId = volId;
        op = opType;
        // Defaults are at most 3 start attempts, with a 30000 ms sleep between them.
        maxVolAssignRetryCount = 3;
        volAssignSleepTimeMs = 30000;
    }

    public void setVolAssignRetryParams(int count, int waitTimeSeconds) {
        maxVolAssignRetryCount = count;
        // Converts seconds to milliseconds, for example 5 becomes 5000.
        volAssignSleepTimeMs = waitTimeSeconds * 1000;
    }

    public void setOffloadTask(CLDBProto.OffloadTask task) {
        oTask = task;
    }

    public void setCompactionTask(CLDBProto.CompactionTask task) {
        cTask = task;
    }

    @Override
    public void run() {
        // Counts start attempts and is shared by both branches. With a limit of 3 and status 11
        // every time, the handler is called 3 times, and the task sleeps after each of those
        // calls.
        int retryCount = 0;

        try {
            switch (op) {
            case OFFLOAD:
                if (oTask == null) {
                    throw new Exception("oTask not set for offload task");
                }
                // A limit of 0 or less means the handler is never called.
                while (retryCount < maxVolAssignRetryCount) {
                    int status = TierGatewayHandler.getInstance().startVolumeOffload(volumeId, oTask.getOp(), oTask);
                    // 11: volume assignment still in progress, retry
                    if (status != 11) {
                        break; //break out of while.
                    }
                    LOG.debug("Offload: Vol assign in progress for retry, volId : " + volumeId);
                    ++retryCount;
                    try {
                        // The catch below swallows an interrupt, so the retries continue anyway.
                        Thread.sleep(volAssignSleepTimeMs);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                break;
            case COMPACTION:
                if (cTask == null) {
                    throw new Exception("cTask not set for compaction task");
                }
                while (retryCount < maxVolAssignRetryCount) {
                    int status = TierGatewayHandler.getInstance().startVolumeCompaction(volumeId, cTask, true, false, true, null);
                    // 11: volume assignment still in progress, retry
                    if (status != 11) {
                        break; //break out of while.
                    }
                    LOG.debug("Compaction: Vol assign in progress for retry, volId : " + volumeId);
                    ++retryCount;
                    try {
                        Thread.sleep(volAssignSleepTimeMs);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                break;
            // Any other op value does nothing.
            default:
                break;
            }
        } catch (Throwable e) {
            // Every exception ends up here, including the missing-task ones thrown above. It is
            // logged and not rethrown, so it does not escape run() into the timer's thread.
            LOG.error("Exception while rescheduling op " + op + " for volume " + volumeId);
        }
    }

}

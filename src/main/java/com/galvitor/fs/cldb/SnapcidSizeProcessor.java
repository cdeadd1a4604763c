/*
 * Singleton front for snapshot size updates. Each processSnapshotSizeUpdates call is forwarded to
 * a replaceable delegate. The delegate starts as OldSnapcidSizeProcessor's instance, and package
 * code can swap it through setProcessor.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.proto.Common;

import java.util.List;

public class SnapcidSizeProcessor implements SnapcidSizeProcessorInterface {

    private SnapcidSizeProcessorInterface processor = OldSnapcidSizeProcessor.getInstance();
    private static SnapcidSizeProcessor s_instance = null;

    private SnapcidSizeProcessor() {
    }

    @Override
    public List<Common.ContainerIdentity>
    processSnapshotSizeUpdates(List<CLDBProto.FileServerActiveContainerReportRequest.SnapshotContainersOnStoragePool> snapContainers,
                               FileServer fs) {

        // The field is read once per call, so a call already running keeps the delegate it started
        // with.
        return processor.processSnapshotSizeUpdates(snapContainers, fs);
    }

    /**
     * Later calls are routed to newProcessor; nothing here checks it for null.
     */
    void setProcessor(SnapcidSizeProcessorInterface newProcessor) {
        this.processor = newProcessor;
    }

    public static synchronized SnapcidSizeProcessor getInstance() {
        if (s_instance == null) {
            s_instance = new SnapcidSizeProcessor();
        }
        return s_instance;
    }
}

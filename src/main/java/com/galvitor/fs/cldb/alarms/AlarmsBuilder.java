package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.proto.Common;

import java.util.Arrays;
import java.util.List;

/**
 * Holds one pluggable-alarm definition and turns it into a Common.PluggableAlarm message.
 */
public class AlarmsBuilder {
    private String name;
    private String tooltip;
    private String terse;
    private String displayName;
    private String uiDisplayName;

    /**
     * Returns a fixed-size list of 13 built-in definitions covering volume, node and cluster
     * alarms.
     */
    public static List<AlarmsBuilder> generateAlarms() {
        // Each entry gives, in constructor order, the internal name, a short code, a display name,
        // a UI label and a tooltip.
        return Arrays.asList(
                new AlarmsBuilder("VOLUME_ALARM_TABLE_REPL_ERROR", "vatrepe", "TableReplicationErrorAlarm", "Table Replication Error Alarm", "A table being replicated under this volume has enountered an error while trying to replicate."),
                new AlarmsBuilder("VOLUME_ALARM_TABLE_REPL_LAG_HIGH", "vatreplh", "TableReplicationLagHighAlarm", "Table Replication Lag High Alarm", "A table being replicated under this volume has high lag while trying to replicate."),
                new AlarmsBuilder("VOLUME_ALARM_TABLE_REPL_ASYNC", "vatrepa", "TableReplicationAsyncAlarm", "Table Replication Async Alarm", "A table being replicated under this volume has its syncronous replica fall back to asynchronous mode replication."),
                new AlarmsBuilder("VOLUME_ALARM_TABLE_INDEX_ERROR", "vatinde", "TableIndexErrorAlarm", "Table Index Error Alarm", "A table index under this volume has enountered an error."),
                new AlarmsBuilder("VOLUME_ALARM_TABLE_INDEX_LAG_HIGH", "vatindlh", "TableIndexLagHighAlarm", "Table Index Lag High Alarm", "A table index under this volume has high lag."),
                new AlarmsBuilder("VOLUME_ALARM_TABLE_INDEX_ENCODING_ERROR", "vatinee", "TableIndexEncodingErrorAlarm", "Table Index Encoding Error Alarm", "A table's Index encoding hit an error."),
                new AlarmsBuilder("VOLUME_ALARM_TABLE_LARGE_ROW_WARNING", "lrwarning", "LargeRowWarning",  "Large Row Alarm", "A row is approaching the 2GB maximum size"),
                new AlarmsBuilder("NODE_ALARM_MEMORY_ALLOCATION_EXCEEDED", "namae", "MemoryAllocationAlarm", "Memory Allocation Alarm", "Memory allocated for services on this node is exceeding 95% of total memory available."),
                new AlarmsBuilder("NODE_ALARM_MEMORY_SWAPPING", "nams", "MemorySwapping", "Memory Usage Alarm", "Swapping is occuring on this node. Please check memory usage"),
                new AlarmsBuilder("NODE_ALARM_NUM_INSTANCES_MISMATCH", "nanim", "InstanceMismatch", "Instance Mismatch Alarm", "Number of instances running on this node mismatches from ought to be running instances"),
                new AlarmsBuilder("NODE_ALARM_NO_DISK_ATTACHED", "nanda", "NoDiskAttached", "No Disk Attached Alarm", "No disk is attached to this node"),
                new AlarmsBuilder("NODE_ALARM_TINY_BUCKET_FLUSH", "tbwarning", "Insufficient memory for buckets", "Insufficient memory for buckets", "Tiny buckets are getting flushed. Please increase memory on this node or add more server nodes"),
                new AlarmsBuilder("CLUSTER_ALARM_TOO_MANY_COMPOSITE_IDS", "pbscompid", "Too many composite ids created", "Too many composite ids created", "Number of PBS composite ids exceed unthrottled threshold. Further tagging of files/directories will be throttled.")
        );

    }

    /**
     * The parameter order differs from the field order: uiDisplayName comes before tooltip, so new
     * entries have to follow the parameter list rather than the fields.
     */
    public AlarmsBuilder(final String name, final String terse, final String displayName, final String uiDisplayName, final String tooltip) {
        this.name = name;
        this.terse = terse;
        this.displayName = displayName;
        this.tooltip = tooltip;
        this.uiDisplayName = uiDisplayName;
    }

    /**
     * The alarm type is not stored on the builder. It is derived from the name when build runs,
     * and uiDisplayName becomes the UI label.
     */
    public Common.PluggableAlarm build() {
        return Common.PluggableAlarm.newBuilder()
                .setName(name)
                .setTerse(terse)
                .setDisplayName(displayName)
                .setType(PluggableAlarms.getAlarmTypeFromName(name))
                .setTooltip(tooltip)
                .setUiLabel(uiDisplayName)
                .build();
    }
}

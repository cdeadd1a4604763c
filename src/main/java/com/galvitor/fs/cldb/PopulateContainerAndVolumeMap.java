/*
 * Runs as a thread that loads one numbered container table into the shared in-memory container and
 * volume maps. run first scans the container location table, caching each container and collecting
 * the Sp names it uses. When reduction is on and no rewrite is pending, it then merges the static
 * container info table into that cache. Last, it scans the size table, which relies on the
 * containers cached in the first pass, and feeds sizes to the volume map and assign cache. While a
 * rewrite is pending, both passes read the old tables and write reduced records to new tables in
 * batches. A record that fails to parse is logged and skipped, while any other error shuts down
 * the server.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Each thread processes the given table id
 */
class PopulateContainerAndVolumeMap extends Thread {

    private static final Logger LOG = LogManager.getLogger(PopulateContainerAndVolumeMap.class);

    private final ActiveContainersMap containersMap;
    private final ActiveVolumeMap volumeMap;
    private final CLDBConfiguration conf;
    private final RWContainerDB rwContainerDb;
    private final CLDBMetrics metrics;
    /**
     * Filled during the location pass from every cached container; getUsedSps returns this same
     * unsynchronized HashSet, so it should be read only after the thread has finished.
     */
    private final Set<String> usedSpSet;
    private final int tableId;
    /**
     * Set only in the constructor, when both the size-reduction flag and the rewrite-on-upgrade
     * flag are on; it makes both passes read the old tables and write reduced records into the new
     * ones.
     */
    private boolean needsReWrite = false;
    private final KvStoreClient kvClnt;
    private final Security.CredentialsMsg cldbCredentials;

    public PopulateContainerAndVolumeMap(int tableId) {
        this.tableId = tableId;
        containersMap = ActiveContainersMap.getInstance();
        volumeMap = ActiveVolumeMap.getInstance();
        conf = CLDBConfigurationHolder.getInstance();
        rwContainerDb = RWContainerDB.getInstance();
        metrics = CLDBMetricsHolder.getInstance();
        usedSpSet = new HashSet<>();
        if (conf.getOnDiskContainerSizeReductionEnabled() &&
                conf.getTablesNeedRewriteOnUpgrade()) {
            needsReWrite = true;
            // Only the thread for table 0 logs, so the message appears once instead of once per
            // table thread.
            if (tableId == 0) {
                LOG.info("Container size reduction feature is enabled, re-writing container tables");
            }
        }
        kvClnt = Table.getInstance().getKVClient();
        cldbCredentials = Table.getInstance().getCldbCredentials();
    }

    public Set<String> getUsedSps() {
        return usedSpSet;
    }

    @Override
    public void run() {
        // Order matters: the size pass looks up each container in the cache filled here and skips
        // any size record whose container was not cached. The merge runs only when reduction is on
        // and no rewrite is pending, so merging and rewriting never both happen.
        int numContainers = populateContainerLocationInfo();
        if (conf.getOnDiskContainerSizeReductionEnabled() &&
                !conf.getTablesNeedRewriteOnUpgrade()) {
            mergeStaticInfoWithDynamicInfoInJNICache(numContainers);
        }
        populateContainerSizeInfo();
    }

    /**
     * Returns how many containers from this table were cached; run passes the count to the merge
     * step, which checks it against the static table.
     */
    private int populateContainerLocationInfo() {
        int cid;
        Scanner containersScanner = null;
        int numContainers = 0;

        if (needsReWrite) {
            containersScanner = rwContainerDb.getOldContainerLocationTableScanner(tableId);
        } else {
            containersScanner = rwContainerDb.getContainerLocationInfoScanner(tableId);
        }
        Fileserver.KvMsg msg = null;
        long startTime = System.currentTimeMillis();
        Operation op = new Operation(kvClnt, cldbCredentials);
        int numOps = 0;
        while ((msg = containersScanner.next()) != null) {
            try {
                ByteString value = msg.getValue();
                CLDBProto.ContainerInfo cInfo = CLDBProto.ContainerInfo.parseFrom(value);
                if (cInfo == null) {
                    continue;
                }
                // The container id comes from the record key, not the stored value, and is
                // narrowed from the integer key to int.
                cid = (int) msg.getKey().getIntKey();
                cInfo = rwContainerDb.convertContainerInfo(cInfo, cid, true);
                ActiveContainersMap.addContainerSpsToSet(cInfo, usedSpSet);

                // During a rewrite the reduced record replaces value, so the cache stores the
                // reduced bytes. The reduced record is also split in two: the first part goes to
                // the new static info table and the second to the new location table, both under
                // the same key.
                if (needsReWrite) {
                    CLDBProto.ContainerInfo ci = rwContainerDb.reduceContainerInfoSize(
                            cInfo, false,
                            true,
                            false);
                    value = ci.toByteString();
                    CLDBProto.ContainerInfo[] splitInfo = Containers.splitContainerInfo(ci);
                    Fileserver.KvStoreKey key = Fileserver.KvStoreKey.newBuilder()
                                               .setType(Common.FSKeyType.UintKey)
                                               .setIntKey(cid).build();
                    rwContainerDb.insertInNewStaticContainerInfoTable(tableId, op, key, splitInfo[0].toByteString());
                    rwContainerDb.insertInNewContainerLocationTable(tableId, op, key, splitInfo[1].toByteString());
                    numOps = numOps + 2;
                    // Each container adds two puts, so a batch is applied after every 10
                    // containers (20 puts), and a fresh Operation collects the next batch.
                    if (numOps >= 20) {
                        op.setSkipLogFlush(true);
                        op.apply();
                        op = new Operation(kvClnt, cldbCredentials);
                        numOps = 0;
                    }
                }
                // cInfo is the converted, unreduced message, while value holds either the bytes as
                // read or, during a rewrite, the reduced bytes.
                containersMap.cacheScannedContainer(cInfo, value);
                numContainers++;
                metrics.numContainers.inc();
                Containers.updateGutsForContainerInfo(MemoryConstants.s_ContainerInfo, cInfo);
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("InvalidProtocolBufferException : Error while parsing protobuf from container location table {}",
                    tableId);
            } catch (Throwable e) {
                shutdown("Generic exception : Error while parsing protobuf from container location table " + tableId, e);
            }
        }
        containersScanner.close();
        // Applies the last partial batch. For example, with 7 containers rewritten, numOps ends at
        // 14, never reaches 20 in the loop, and those puts are applied only here.
        if (numOps > 0) {
            op.setSkipLogFlush(true);
            op.apply();
        }
        LOG.info("Read locations for {} from table {} in {}ms", numContainers,
                tableId, (System.currentTimeMillis() - startTime));
        return numContainers;
    }

    /**
     * Adds each static record's stored bytes to the cached container that has the same id.
     */
    private void mergeStaticInfoWithDynamicInfoInJNICache(int numContainers) {
        Scanner containersScanner = rwContainerDb.getStaticContainerInfoScanner(tableId);
        Fileserver.KvMsg msg = null;
        int cid;
        int numConInStaticTable = 0;
        long startTime = System.currentTimeMillis();

        while ((msg = containersScanner.next()) != null) {
            try {
                CLDBProto.ContainerInfo cInfo = CLDBProto.ContainerInfo.parseFrom(msg.getValue());
                if (cInfo == null) {
                    continue;
                }
                cid = (int) msg.getKey().getIntKey();
                // The stored bytes are what get merged; the parsed message only checks that the
                // record can be parsed.
                containersMap.mergeStaticContainerInfo(cid, msg.getValue());
                numConInStaticTable++;
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("Error parsing protobuf from static container info table {}", tableId, e);
            } catch (Throwable t) {
                shutdown("Exception scanning static container table " + tableId, t);
            }
        }
        containersScanner.close();
        // A count mismatch is only logged, and loading goes on.
        if (numConInStaticTable != numContainers) {
            LOG.warn("Number of containers are not equal for static and dyanamic tables {}", tableId);
        }
        LOG.info("Read static info for {} from table {} in {}ms",
                numConInStaticTable, tableId, (System.currentTimeMillis() - startTime));
    }

    /**
     * Each size record needs a container already cached by the location pass.
     */
    private void populateContainerSizeInfo() {
        Scanner containersScanner = null;
        long startTime = System.currentTimeMillis();

        if (needsReWrite) {
            containersScanner = rwContainerDb.getOldContainerSizeTableScanner(tableId);
        } else {
            containersScanner = rwContainerDb.getContainerSizeInfoScanner(tableId);
        }
        Fileserver.KvMsg msg = null;
        Operation op = new Operation(kvClnt, cldbCredentials);
        int numOps = 0;
        while ((msg = containersScanner.next()) != null) {
            try {
                ByteString value = msg.getValue();
                CLDBProto.ContainerSizeInfo csinfo = CLDBProto.ContainerSizeInfo.parseFrom(value);
                if (csinfo == null) {
                    continue;
                }
                int cid = (int) msg.getKey().getIntKey();
                CLDBProto.ContainerInfo cInfo = containersMap.containerLookupWithoutLocations(cid);
                // A size record with no cached container is skipped, so it is not rewritten,
                // cached or counted toward any volume.
                if (cInfo == null) {
                    LOG.warn("Container {} has size information, but no location information", cid);
                    continue;
                }
                if (needsReWrite) {
                    // During a rewrite the reduced size record is written to the new size table
                    // and its bytes are cached. The volume totals and the assign cache still use
                    // the full parsed csinfo.
                    CLDBProto.ContainerSizeInfo cs = ContainerMacros.reduceContainerSizeInfo(csinfo);
                    value = cs.toByteString();
                    Fileserver.KvStoreKey key = Fileserver.KvStoreKey.newBuilder()
                                               .setType(Common.FSKeyType.UintKey)
                                               .setIntKey(cid).build();
                    rwContainerDb.insertInNewContainerSizeTable(tableId, op, key, value);
                    numOps++;
                    // There is one put per container here, so each batch holds 20 containers.
                    if (numOps >= 20) {
                        op.setSkipLogFlush(true);
                        op.apply();
                        op = new Operation(kvClnt, cldbCredentials);
                        numOps = 0;
                    }
                }
                containersMap.addContainerSizeInfo(cid, value);
                // The volume id is narrowed to int for the builder, while the assign cache below
                // takes the volume id as it is.
                ContainerSizeInfoBuilder newSzB = new ContainerSizeInfoBuilder(cid,
                        (int) cInfo.getVolumeId(), csinfo);
                volumeMap.addContainerSizeToVolume(cInfo.getContainerType(), newSzB);
                // Only containers that have an MServer join their volume's assign cache, using the
                // size that Util.getContainerActualSize derives from the size record.
                if (cInfo.hasMServer()) {
                    /*
                     * Add this container to volume assign cache
                     */
                    volumeMap.addContainerToAssignCache(cInfo.getVolumeId(), 
                                                        cInfo.getContainerId(),
                                                        Util.getContainerActualSize(csinfo),
                                                        cInfo.getMServer());
                }
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("Error while parsing protobuf from container size table {}", tableId, e);
            } catch (Throwable e) {
                shutdown("Exception scanning container size table " + tableId, e);
            }
        }
        containersScanner.close();
        if (numOps > 0) {
            op.setSkipLogFlush(true);
            op.apply();
        }
        long now = System.currentTimeMillis();
        // startTime is set when the size pass begins, so the measured time covers only this scan.
        // Scans over 5 seconds produce a warning.
        if (now - startTime > 5000) {
            LOG.warn("Reading container location and size information from table {} took {}ms",
                tableId, (now - startTime));
        }
    }

    /**
     * Logs at fatal level and asks the running CLDB to shut down with the cause, then returns, and
     * the calling loop moves on to the next record.
     */
    private void shutdown(String msg, Throwable t) {
        LOG.fatal(msg);
        CLDBServerHolder.getInstance().getCLDB().shutdown(msg, t);
    }
}

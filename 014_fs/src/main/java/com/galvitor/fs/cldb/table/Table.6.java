package com.galvitor.fs.cldb.table;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.SnapshotDB;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.Scanner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Table {

    private static final Logger LOG = LogManager.getLogger(Table.class);

    /**
     * This field is static, so every Table shares one configuration. Its on-disk container size
     * reduction flag decides which key layout each scan reads.
     */
    private static CLDBConfiguration conf;

    Topology topology;

    CLDBMetrics metrics;

    KvStore<Integer> volumePropertiesTable;

    KvStore<Integer> volumeQuotaTable;

    KvStore<Integer> volumeAtimeTable;

    /**
     * This string-keyed map is read only when on-disk container size reduction is off. The
     * packed-key path goes through getSPTableScanner instead.
     */
    KvStore<String> storagePoolContainerMapTable;

    /* Volume information */

    /**
     * Returns the volume info from the table.
     * Returns null if the volume doesn't exist.
     */
    public CLDBProto.VolumeInfo volumeLookup(int volumeId, ActiveVolumeMap volumeMap) {
        CLDBProto.VolumeInfo.Builder vInfo = CLDBProto.VolumeInfo.newBuilder();
        byte[] data = null;
        byte[] data2 = null;
        byte[] adata = null;

        CLDBProto.VolumeProperties volProperties = null;
        CLDBProto.VolumeQuotaInfo volQuota = null;
        CLDBProto.VolumeTableAtime volAtime = null;

        // The properties, quota and atime records are read in this order. The lookup returns null
        // if any of them is missing or if the volume is marked for delete.
        try {
            // Get the values of the volume's properties, quota and atime.
            data = volumePropertiesTable.lookup(volumeId);
            if (data == null) {
                LOG.debug("Table : Could not get volume properties for volumeID : {}", volumeId);
                return null;
            }
            volProperties = CLDBProto.VolumeProperties.parseFrom(data);
            // A volume with deleteInProg set is reported as absent even though its properties are
            // still stored.
            if (volProperties.getDeleteInProg()) {
                LOG.debug("Table : volumeID : {} is marked for delete.", volumeId);
                return null;
            }

            data2 = volumeQuotaTable.lookup(volumeId);
            if (data2 == null) {
                LOG.debug("Table : Could not get volume quota info for volumeID : {}", volumeId);
                return null;
            }
            volQuota = CLDBProto.VolumeQuotaInfo.parseFrom(data2);

            adata = volumeAtimeTable.lookup(volumeId);
            if (adata == null) {
                LOG.debug("Table : Could not get volume atime info for volumeID : {}", volumeId);
                return null;
            }
            volAtime = CLDBProto.VolumeTableAtime.parseFrom(adata);
            // Atime is copied only when the record carries it; otherwise the field stays unset.
            if (volAtime.hasAtime()) {
                vInfo.setAtime(volAtime.getAtime());
            }

            if (volProperties.hasLabelId()) {
            }

            vInfo.setVolProperties(volProperties);
            vInfo.setVolQuota(volQuota);
            vInfo.setVolumeId(volumeId);

            CLDBProto.ContainerInfo rootContainer =
                    getRWContainerDBHandle().
                            getContainerInfo(vInfo.getVolProperties().getRootContainerId());
            // A missing root container is not treated as an error; the field is simply left unset.
            if (rootContainer != null) {
                vInfo.setRootContainer(rootContainer);
            }

            //calculate the snapshot size
            List<CLDBProto.SnapshotInfo> snapshots =
                    SnapshotDB.getInstance().snapshotList(volumeId);
            // Snapshot owned sizes are summed in MB: snapshots owning 100, 250 and 0 MB give 350.
            // With no snapshots the field is left unset rather than set to 0.
            if (snapshots != null && !snapshots.isEmpty()) {
                long snapSize = 0L;
                for (CLDBProto.SnapshotInfo snapshot : snapshots) {
                    snapSize += snapshot.getSnapshotOwnedSizeMB();
                }
                vInfo.setVolumeSnapshotsOwnedSizeMB(snapSize);
            }
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException : " +
                     "Error while parsing protocol buffer in volumeLookup for volume {}", volumeId);
        }

        return vInfo.build();
    }

    public static boolean containerInRange(Integer cid, Integer minCid, Integer maxCid) {
        // Both bounds are inclusive: with minCid 5 and maxCid 10, ids 5 and 10 pass while 4 and 11
        // do not. A null argument is unboxed for the comparison and throws NullPointerException.
        if (cid < minCid)
            return false;
        if (cid > maxCid)
            return false;

        return true;
    }

    public List<Common.ContainersOnStoragePool>
    missingContainersOfVolumeOnStoragePool (int volumeId, String spid, List<Integer> reportedContainers, Integer minCid, Integer maxCid) {
        List<String> spList = new ArrayList<>();

        spList.add(spid);
        // The single storage pool is wrapped in a list, so the result holds at most one entry.
        return missingContainersOfVolume(volumeId, spList, reportedContainers, minCid, maxCid);
    }
    /**
     * Find out all containers of a volume
     */
    public List<Common.ContainersOnStoragePool>
    findAllContainersOfVolumeOnStoragePools(int volumeId, List<String> spList) {
        List<Integer>                   reportedContainers = new ArrayList<>();
        // An empty reported list with the full 0 to Integer.MAX_VALUE range makes every container
        // of the volume count as missing. The result is therefore all of them, grouped by storage
        // pool.
        return missingContainersOfVolume(volumeId, spList, reportedContainers, 0, Integer.MAX_VALUE);
    }

    private List<Common.ContainersOnStoragePool> missingContainersOfVolumeNew (int volumeId, List<String> spIds, List<Integer> reportedContainers, Integer minCid, Integer maxCid) {
        List<Common.ContainersOnStoragePool> missingContainers = new ArrayList<>();
        // Key buffers are fixed at 50 bytes and reused for every storage pool.
        // getSPContainerMapKey returns how many leading bytes hold the key, so each length must
        // travel with its array.
        byte[]  startKey = new byte[50];
        byte[]  endKey = new byte[50];
        Scanner spScan;
        Long parts[] = new Long[3];
        int     startKeyLen;
        int     endKeyLen;

        for (String spid : spIds) {
            LOG.debug("Find missing containers in range {} to {} for volume {} on StoragePool {}", minCid, maxCid, volumeId, spid);
            Long spIdx = topology.getStoragePoolIndex(spid);
            // A storage pool with no index in the topology is skipped, so it never appears in the
            // result even if the caller listed it.
            if (spIdx == null) {
                LOG.debug("missingContainersOfVolume: skipping unknown SP {}", spid);
                continue;
            }
            // The scan bounds already limit container ids to minCid..maxCid for this volume. For
            // that reason, unlike the string-key path, no per-entry containerInRange check is
            // made.
            startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, volumeId, minCid);
            endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, volumeId, maxCid);
            spScan = this.getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
            // The storagePoolScan metric counts scans in progress. Each inc is paired with a dec
            // once the scanner is drained.
            metrics.storagePoolScan.inc();
            Common.ContainersOnStoragePool.Builder missingCidsOnSp = Common.ContainersOnStoragePool.newBuilder().setSpId(spid);
            Fileserver.KvMsg msg;

            while ((msg = spScan.next()) != null) {

                byte[] bArr = msg.getKey().getVarKey().toByteArray();
                TableUtils.getSPContainerMapKeyParts(bArr, parts);

                // After getSPContainerMapKeyParts, parts[1] holds the volume id and parts[2] the
                // container id. Only the container id is used here.
                int cid = parts[2].intValue();
                // reportedContainers is a list, so each lookup is linear. For n table entries and
                // m reported ids the scan makes about n times m comparisons.
                if (!reportedContainers.contains(cid)) {
                    LOG.debug("Table : On spid {} Container {} not present on report adding it to missing list", spid, cid);

                    Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(cid).build();
                    missingCidsOnSp.addContainers(c);
                }
            }

            // Storage pools with nothing missing are left out. An empty result therefore means
            // every stored container in range was reported.
            if (missingCidsOnSp.getContainersCount() > 0) {
                missingContainers.add(missingCidsOnSp.build());
            }
            spScan.close();
            metrics.storagePoolScan.dec();
        }

        return missingContainers;
    }

    private List<Common.ContainersOnStoragePool>
    missingContainersOfVolume (int volumeId, List<String> spIds, List<Integer> reportedContainers, Integer minCid, Integer maxCid) {
        // The configuration flag picks the key layout for every scan in this class. When it is
        // set, entries are read as packed byte keys through the storage pool index. Otherwise they
        // are read as string keys from storagePoolContainerMapTable. Both paths return the same
        // result shape.
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            return missingContainersOfVolumeNew(volumeId, spIds, reportedContainers, minCid, maxCid);
        }

        List<Common.ContainersOnStoragePool> missingContainers = new ArrayList<>();
        for (String spid : spIds) {
            LOG.debug("Find missing containers for volume {} on StoragePool {}", volumeId, spid);
            String startKey =
                    TableUtils.getStoragePoolContainerKey(spid, 0, volumeId);
            String endKey =
                    TableUtils.getStoragePoolContainerKey(spid, Integer.MAX_VALUE, volumeId);

            // The string-key scan covers container ids 0 to Integer.MAX_VALUE for the volume. The
            // minCid..maxCid limit is applied per entry below.
            Scanner storagePoolContainers =
                    storagePoolContainerMapTable.getScanner(startKey, endKey, true);

            metrics.storagePoolScan.inc();
            Fileserver.KvMsg msg;
            Common.ContainersOnStoragePool.Builder missingCidsOnSp = Common.ContainersOnStoragePool.newBuilder().setSpId(spid);
            while ((msg = storagePoolContainers.next()) != null) {
                String storagePoolContainer = msg.getKey().getVarKey().toStringUtf8();
                String[] storagePoolContainerParts =
                        TableUtils.getFileServerContainerKeyParts(storagePoolContainer);

                // Keys that do not split into exactly three parts are skipped instead of failing
                // the whole scan.
                if (storagePoolContainerParts.length != 3) {
                    LOG.info("Table : Malformed storagePoolContainer in table {} Ignoring entry.", storagePoolContainer);
                    continue;
                }

                Integer containerId = Integer.valueOf(storagePoolContainerParts[2]);
                if (!containerInRange(containerId, minCid, maxCid)) {
                    continue;
                }

                // Check if the CID is missing from given list of FileServer reported containers
                if (!reportedContainers.contains(containerId)) {
                    LOG.debug("Table : Got SPContainer {} Container {} not present on report adding it to missing list", storagePoolContainer, containerId);
                    Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(containerId).build();
                    missingCidsOnSp.addContainers(c);
                }
            }

            metrics.storagePoolScan.dec();

            if (missingCidsOnSp.getContainersCount() > 0) {
                missingContainers.add(missingCidsOnSp.build());
            }
            storagePoolContainers.close();
        }
        return missingContainers;
    }

    /**
     * Find out all containers of a volume on specified fileserver
     */
    private List<Common.ContainersOnStoragePool>
    allContainersOfVolumeOnFileServerNew(List<String> spIds, int volumeId, Set<Integer> excludeCid, Set<Integer> includeOnlyCid) {
        List<Common.ContainersOnStoragePool> containers = new ArrayList<>();
        byte[]  startKey = new byte[50];
        byte[]  endKey = new byte[50];
        Scanner spScan;
        Long parts[] = new Long[3];
        int     startKeyLen;
        int     endKeyLen;

        for (String spid : spIds) {
            Long spIdx = topology.getStoragePoolIndex(spid);
            if (spIdx == null) {
                LOG.debug("allContainersOfVolumeOnFileServer: Skipping unknown spid {}", spid);
                continue;
            }
            startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, volumeId, 0);
            endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, volumeId, Integer.MAX_VALUE);
            spScan = this.getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
            metrics.storagePoolScan.inc();
            Common.ContainersOnStoragePool.Builder cidsOnSp = Common.ContainersOnStoragePool.newBuilder().setSpId(spid);
            Fileserver.KvMsg msg;

            // Fetch all the store pool entries for the volume.
            while ((msg = spScan.next()) != null) {
                byte[] bArr = msg.getKey().getVarKey().toByteArray();
                TableUtils.getSPContainerMapKeyParts(bArr, parts);

                int cid = parts[2].intValue();
                if (excludeCid.contains(cid)) {
                    continue;
                }

                // An empty include set means no include filter, so every container not excluded is
                // kept.
                if (!includeOnlyCid.isEmpty()) {
                    if (!includeOnlyCid.contains(cid)) {
                        continue;
                    }
                }

                Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(cid).build();
                cidsOnSp.addContainers(c);
            }

            spScan.close();

            metrics.storagePoolScan.dec();
            if (cidsOnSp.getContainersCount() > 0) {
                containers.add(cidsOnSp.build());
            }
        }
        return containers;
    }

    public List<Common.ContainersOnStoragePool>
    allContainersOfVolumeOnFileServer(List<String> spIds, int volumeId, Set<Integer> excludeCid, Set<Integer> includeOnlyCid) {
        // Passing both a non-empty exclude set and a non-empty include set returns null, not an
        // empty list, so callers must check for null.
        if (excludeCid != null && includeOnlyCid != null && !excludeCid.isEmpty() && !includeOnlyCid.isEmpty()) {
            LOG.error("For Containers of volume on fileserver, include and exclude set both can't be non-empty");
            return null;
        }

        // Null sets are replaced by empty ones before the branch below. Both scan paths can then
        // call contains and isEmpty without null checks.
        if (excludeCid == null) {
            excludeCid = Collections.emptySet();
        }

        if (includeOnlyCid == null) {
            includeOnlyCid = Collections.emptySet();
        }

        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            return allContainersOfVolumeOnFileServerNew(spIds, volumeId, excludeCid, includeOnlyCid);
        }

        List<Common.ContainersOnStoragePool> containers = new ArrayList<>();
        for (String spid : spIds) {
            String startKey = TableUtils.getStoragePoolContainerKey(spid, 0, volumeId);
            String endKey = TableUtils.getStoragePoolContainerKey(spid, Integer.MAX_VALUE, volumeId);
            Scanner storagePoolContainers =
                    storagePoolContainerMapTable.getScanner(startKey, endKey, true);

            metrics.storagePoolScan.inc();
            Fileserver.KvMsg msg;

            Common.ContainersOnStoragePool.Builder cidsOnSp = Common.ContainersOnStoragePool.newBuilder();
            cidsOnSp.setSpId(spid);

            while ((msg = storagePoolContainers.next()) != null) {
                String storagePoolContainer = msg.getKey().getVarKey().toStringUtf8();
                String[] storagePoolContainerParts =
                        TableUtils.getFileServerContainerKeyParts(storagePoolContainer);
                if (storagePoolContainerParts.length != 3) {
                    LOG.debug("allContainersOfVolumeOnFileServer : Malformed fileServerContainer in table {} Ignoring entry.", storagePoolContainer);
                    continue;
                }
                // A container id that is not a number is logged and skipped, and the entry is not
                // added.
                try {
                    Integer containerId = Integer.valueOf(storagePoolContainerParts[2]);
                    if (excludeCid.contains(containerId)) {
                        continue;
                    }

                    if (!includeOnlyCid.isEmpty()) {
                        if (!includeOnlyCid.contains(containerId)) {
                            continue;
                        }
                    }

                    Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(containerId).build();
                    cidsOnSp.addContainers(c);
                } catch (NumberFormatException e) {
                    LOG.debug("allContainersOfVolumeOnFileServer : Malformed containerId in table {} Ignoring entry", storagePoolContainer);
                }
            }
            metrics.storagePoolScan.dec();
            storagePoolContainers.close();
            if (cidsOnSp.getContainersCount() > 0) {
                containers.add(cidsOnSp.build());
            }
        }

        return containers;
    }

    private  Set<Integer>
    volumesOnFileServerNew (List<String> spIds) {
        Set<Integer> volumeIds = new HashSet<>();

        byte[]  startKey = new byte[50];
        byte[]  endKey = new byte[50];
        Scanner spScan;
        Long parts[] = new Long[3];
        int     startKeyLen;
        int     endKeyLen;

        for (String spid: spIds) {
            Long spIdx = topology.getStoragePoolIndex(spid);
            if (spIdx == null) {
                LOG.debug("volumesOnFileServer: Skipping unknown spid {}", spid);
                continue;
            }
            startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, 0, 0);
            // The bounds span every volume and container id on the storage pool, from (0, 0) to
            // (Integer.MAX_VALUE, Integer.MAX_VALUE).
            endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, Integer.MAX_VALUE, Integer.MAX_VALUE);
            spScan = this.getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
            metrics.storagePoolScan.inc();
            Fileserver.KvMsg msg;

            // Fetch all the storage pool entries for all volumes.
            while ((msg = spScan.next()) != null) {
                byte[] bArr = msg.getKey().getVarKey().toByteArray();
                TableUtils.getSPContainerMapKeyParts(bArr, parts);
                int volid = parts[1].intValue();

                // Volume ids go into a set, so a volume with many containers on these pools
                // appears once.
                volumeIds.add(volid);
            }
            metrics.storagePoolScan.dec();
            spScan.close();
        }
        return volumeIds;
    }

    public Set<Integer> volumesOnFileServer(List<String> spIds) {
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            return volumesOnFileServerNew(spIds);
        }

        Set<Integer> volumeIds = new HashSet<>();
        for (String spid : spIds) {
            String startKey = TableUtils.getStoragePoolContainerKey(spid, 0, 0);
            String endKey = TableUtils.getStoragePoolContainerKey(spid, Integer.MAX_VALUE, Integer.MAX_VALUE);
            Scanner storagePoolContainers = storagePoolContainerMapTable.getScanner(startKey, endKey, true);
            metrics.storagePoolScan.inc();
            Fileserver.KvMsg msg;
            while ((msg = storagePoolContainers.next()) != null) {
                String storagePoolContainer = msg.getKey().getVarKey().toStringUtf8();
                String[] storagePoolContainerParts =
                        TableUtils.getFileServerContainerKeyParts(storagePoolContainer);
                if (storagePoolContainerParts.length != 3) {
                    LOG.debug("VolumesOnFileServer : Malformed fileServerContainer in table {} Ignoring entry.", storagePoolContainer);
                    continue;
                }
                try {
                    // The second key part is the volume id. Entries whose volume id is not a
                    // number are logged and skipped.
                    Integer volumeId = Integer.valueOf(storagePoolContainerParts[1]);
                    volumeIds.add(volumeId);
                } catch (NumberFormatException e) {
                    LOG.debug("VolumesOnFileServer : Malformed containerId in table {} Ignoring entry", storagePoolContainer);
                }
            }
            metrics.storagePoolScan.dec();
            storagePoolContainers.close();
        }
        return volumeIds;
    }

    /**
     * This scanner covers every entry of one storage pool in the string-key table. It is not
     * closed here, so the caller owns it and must close it.
     */
    public Scanner getScannerForSPContainerMapTable(String spid) {
        String startKey =
                TableUtils.getStoragePoolContainerKey(spid, 0, 0);
        String endKey =
                TableUtils.getStoragePoolContainerKey(spid, Integer.MAX_VALUE, Integer.MAX_VALUE);

        return storagePoolContainerMapTable.getScanner(startKey, endKey, true);
    }

    /**
     * The call delegates to the SpCntrMapHelper singleton, where spIdx selects the storage pool.
     * The key lengths go with the arrays because the buffers are longer than the keys.
     */
    public Scanner getSPTableScanner(byte[] startKey, int startKeyLen, byte[] endKey, int endKeyLen, long spIdx) {
        return SpCntrMapHelper.getInstance().getSPTableScanner(spIdx, startKey, startKeyLen, endKey, endKeyLen);
    }

    /**
     * Returns a list of the containers in the specified storage pools.
     */
    private List<Common.ContainerIdentity>
    containersOnFileServerNew(List<String> spIds) {
        List<Common.ContainerIdentity> containers = new ArrayList<>();
        byte[]  startKey = new byte[50];
        byte[]  endKey = new byte[50];
        Scanner spScan;
        Long parts[] = new Long[3];
        int     startKeyLen;
        int     endKeyLen;

        for (String spid : spIds) {
            Long spIdx = topology.getStoragePoolIndex(spid);
            if (spIdx == null) {
                LOG.debug("containersOnFileServer: Skipping unknown spid {}", spid);
                continue;
            }
            startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, 0, 0);
            endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, Integer.MAX_VALUE, Integer.MAX_VALUE);
            spScan = this.getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
            metrics.storagePoolScan.inc();
            Fileserver.KvMsg msg;

            while ((msg = spScan.next()) != null) {
                byte[] bArr = msg.getKey().getVarKey().toByteArray();
                TableUtils.getSPContainerMapKeyParts(bArr, parts);

                int cid = parts[2].intValue();
                int volid = parts[1].intValue();

                // Every entry is returned with its storage pool, volume and container id. Nothing
                // is grouped or deduplicated, so the list grows with the total container count on
                // the pools.
                Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(cid).setSpId(spid).setVolId(volid).build();

                containers.add(c);
            }
            spScan.close();
            metrics.storagePoolScan.dec();
        }
        return containers;
    }

    public List<Common.ContainerIdentity>
    containersOnFileServer(List<String> spIds) {
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            return containersOnFileServerNew(spIds);
        }

        List<Common.ContainerIdentity> containers = new ArrayList<>();
        for (String spid : spIds) {
            String startKey = TableUtils.getStoragePoolContainerKey(spid, 0, 0);
            String endKey = TableUtils.getStoragePoolContainerKey(spid, Integer.MAX_VALUE, Integer.MAX_VALUE);

            Scanner storagePoolContainers = storagePoolContainerMapTable.getScanner(startKey, endKey, true);
            metrics.storagePoolScan.inc();

            Fileserver.KvMsg msg;
            while ((msg = storagePoolContainers.next()) != null) {
                String storagePoolContainer = msg.getKey().getVarKey().toStringUtf8();
                String[] storagePoolContainerParts = TableUtils.getFileServerContainerKeyParts(storagePoolContainer);

                if (storagePoolContainerParts.length != 3) {
                    LOG.debug("Malformed fileServerContainer in table {}", storagePoolContainer);
                    continue;
                }

                try {
                    // Both ids are parsed inside the try, so an entry with either part non-numeric
                    // is dropped whole.
                    Integer containerId = Integer.valueOf(storagePoolContainerParts[2]);

                    Integer volId = Integer.valueOf(storagePoolContainerParts[1]);
                    Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(containerId).setSpId(spid).setVolId(volId).build();
                    containers.add(c);
                } catch (NumberFormatException e) {
                    LOG.debug("Malformed containerId in table {}", storagePoolContainer);
                }
            }
            metrics.storagePoolScan.dec();
            storagePoolContainers.close();
        }
        return containers;
    }

    private List<Integer>
    rwContainersOnStoragePoolNew(String spid) {
        List<Integer>       cids = new ArrayList<>();
        // An unknown storage pool yields an empty list, never null.
        Long spIdx = topology.getStoragePoolIndex(spid);
        if (spIdx == null) {
            LOG.debug("containersOnFileServer: Skipping unknown spid {}", spid);
            return cids;
        }

        byte[]  startKey = new byte[50];
        byte[]  endKey = new byte[50];
        Long parts[] = new Long[3];
        int     startKeyLen;
        int     endKeyLen;

        startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, 0, 0);
        endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, Integer.MAX_VALUE, Integer.MAX_VALUE);
        Scanner scanner = this.getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
        metrics.storagePoolScan.inc();
        Fileserver.KvMsg msg;

        while ((msg = scanner.next()) != null) {
            byte[] bArr = msg.getKey().getVarKey().toByteArray();
            TableUtils.getSPContainerMapKeyParts(bArr, parts);

            // Every container on the pool is returned, with no per-volume filter.
            cids.add(parts[2].intValue());
        }
        scanner.close();
        metrics.storagePoolScan.dec();
        return cids;
    }

}

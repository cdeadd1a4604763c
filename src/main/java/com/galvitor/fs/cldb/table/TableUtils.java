/*
 * Builds and splits the string keys used by the CLDB's map tables, and packs id pairs into longs.
 * Numeric fields are zero padded to a fixed width, ten digits for ints and twenty for longs, and
 * joined with ':'. For non-negative ids this makes string order follow numeric order field by
 * field. The storage-pool container key has a byte form instead, written and read with HBase
 * OrderedBytes numeric encoding.
 */
package com.galvitor.fs.cldb.table;

import com.galvitor.fs.cldb.util.Util;
import org.apache.hadoop.hbase.util.Order;
import org.apache.hadoop.hbase.util.OrderedBytes;
import org.apache.hadoop.hbase.util.PositionedByteRange;
import org.apache.hadoop.hbase.util.SimplePositionedMutableByteRange;

public class TableUtils {
    /**
     * The split methods use the same constants as the builders, so a builder and its splitter must
     * keep the same separator.
     */
    static String FILESERVER_CONTAINER_MAP_SEP = ":";
    static String RWMIRROR_NEWCONTAINERS_MAP_SEP = ":";
    static String MIRROR_VOLUMES_MAP_SEP = ":";
    static String FILESERVERID_CONTAINERID_SEP = ":";
    public static String VOLID_SNAPSHOTNAME_SEP = ":";

    /**
     * snapshotId is passed first to Util.makeLongFromInts, so its place in the long follows that
     * argument order.
     */
    public static long getSnapContainerAndSnapId(int snapshotId, int snapContainerId) {
        return Util.makeLongFromInts(snapshotId, snapContainerId);
    }

    public static long getVolumeIdAndSnapshotId(int volumeID, int snapshotId) {
        return Util.makeLongFromInts(volumeID, snapshotId);
    }

    /**
     * Key is the zero padded (%010d) snapId, a separator and the cluster name.
     */
    public static String getSnapIdClusterNameKey(int snapId, String clusterName) {
        // e.g. snapId 42 and cluster c1 give "0000000042:c1"; the padding keeps snapIds in numeric
        // order.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%010d", snapId)).append(VOLID_SNAPSHOTNAME_SEP).append(clusterName);
        return sb.toString();
    }

    public static String getVolIdSnapshotNameKey(int volId, String snapshotName) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%010d", volId)).append(VOLID_SNAPSHOTNAME_SEP).append(snapshotName);
        return sb.toString();
    }

    // Fileserver to containers map table functions
    //=======================================//
    public static String getFileServerContainerKey(long fileServerId, int containerId, int volumeId) {
        // Volume id comes before container id in the key although the parameters list them the
        // other way; e.g. (42, 7, 3) gives "00000000000000000042:0000000003:0000000007", so keys
        // for one file server group by volume.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%020d", fileServerId)).append(FILESERVER_CONTAINER_MAP_SEP).append(String.format("%010d", volumeId))
                .append(FILESERVER_CONTAINER_MAP_SEP).append(String.format("%010d", containerId));
        return sb.toString();
    }

    /**
     * Format rwNewContainersMap key
     */
    public static String getRwMirrorNewContainersMapKey(int volumeId, int containerId,
                                                        long fileserver1Id,
                                                        long fileserver2Id) {
        // The four fields are volume, container, fileserver1 and fileserver2 in that order, which
        // is the order getRwNewContainersMapKeyParts returns them in.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%010d", volumeId)).append(RWMIRROR_NEWCONTAINERS_MAP_SEP)
        .append(String.format("%010d", containerId)).append(RWMIRROR_NEWCONTAINERS_MAP_SEP)
        .append(String.format("%020d", fileserver1Id)).append(RWMIRROR_NEWCONTAINERS_MAP_SEP)
        .append(String.format("%020d", fileserver2Id));
        return sb.toString();
    }

    public static String getStoragePoolContainerKey(String spid, int containerId, int volumeId) {
        // The spid string goes in unpadded, so keys order among pools by plain string order of
        // spid.
        StringBuilder sb = new StringBuilder();
        sb.append(spid).append(FILESERVER_CONTAINER_MAP_SEP).append(String.format("%010d", volumeId))
                .append(FILESERVER_CONTAINER_MAP_SEP).append(String.format("%010d", containerId));
        return sb.toString();
    }

    /**
     * Split the given key to its components and return
     * @param key String key
     * @return String[] with volumeId, containerId and the two fileserver ids
     */
    public static String[] getRwNewContainersMapKeyParts(String key) {
        // split takes a regex, but ':' has no special meaning there, so it splits on each literal
        // colon.
        return key.split(RWMIRROR_NEWCONTAINERS_MAP_SEP);
    }

    public static String[] getFileServerContainerKeyParts(String key) {
        return key.split(FILESERVER_CONTAINER_MAP_SEP);
    }

    public static String getFileServerIdContainerIdKey(long fileServerId, int containerId) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%020d", fileServerId)).append(FILESERVERID_CONTAINERID_SEP)
                .append(String.format("%010d", containerId));
        return sb.toString();
    }

    public static String[] getFileServerIdContainerIdKeyParts(String key) {
        return key.split(FILESERVERID_CONTAINERID_SEP);
    }

    public static String getFileServerSnapshotContainerKey(long serverId, int snapshotId, int snapContainerId){
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%020d", serverId)).append(FILESERVER_CONTAINER_MAP_SEP)
                .append(String.format("%010d", snapshotId)).append(FILESERVER_CONTAINER_MAP_SEP)
                .append(String.format("%010d", snapContainerId));
        return sb.toString();
    }

    public static String[] getFileServerSnapshotContainerKeyParts(String key) {
        return key.split(FILESERVER_CONTAINER_MAP_SEP);
    }

    //=======================================//
    public static String getMirrorVolumesMapKey(String srcVolume, String srcCluster, int mirrorVolId) {
        // srcVolume and srcCluster are unpadded free text; a colon inside either gives more than
        // three parts from getMirrorVolumesMapKeyParts.
        StringBuilder sb = new StringBuilder();
        sb.append(srcVolume).append(MIRROR_VOLUMES_MAP_SEP).append(srcCluster)
                .append(MIRROR_VOLUMES_MAP_SEP).append(String.format("%010d", mirrorVolId));
        return sb.toString();
    }

    /**
     * Split the given key to its components and return
     * @param key String key
     * @return String[] with srcVolume, srcCluster, mirrorVolId
     */
    public static String[] getMirrorVolumesMapKeyParts(String key) {
        return key.split(MIRROR_VOLUMES_MAP_SEP);
    }

    //=======================Spcnt Table Key Conversion===================///
    // Encodes spIdx, volid and cid as ascending ordered numerics into bytes,
    // returns the number of bytes written.
    public static int getSPContainerMapKey(byte[] bytes, Long spIdx, int volid, int cid) {

        // The range starts at position 0 of bytes and each encodeNumeric advances it, so the three
        // values are laid out back to back and bytes must be long enough for all three. spIdx is
        // unboxed, so it must not be null.
        PositionedByteRange buf = new SimplePositionedMutableByteRange(bytes);

        int length = 0;
        int n = OrderedBytes.encodeNumeric(buf, spIdx, Order.ASCENDING);
        length += n;
        n = OrderedBytes.encodeNumeric(buf, volid, Order.ASCENDING);
        length += n;
        n = OrderedBytes.encodeNumeric(buf, cid, Order.ASCENDING);
        length += n;

        return length;
    }

    public static int getSPContainerMapKeyParts(byte[] bytes, Long parts[]) {
        // Decodes parts.length numerics from the start of bytes in order, so a three-element array
        // recovers spIdx, volid and cid. The returned position is the number of bytes read, the
        // same as the length getSPContainerMapKey returned.
        PositionedByteRange buf = new SimplePositionedMutableByteRange(bytes);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = OrderedBytes.decodeNumericAsLong(buf);
        }
        return buf.getPosition();
    }

}

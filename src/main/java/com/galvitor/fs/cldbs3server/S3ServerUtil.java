/*
 * Static helpers for the S3 server. They pack and split account and principal ids in one long,
 * strip deleted columns, sleep, merge storage-class properties field by field, and send protobuf
 * requests to the CLDB on a fixed port.
 */
package com.galvitor.fs.cldbs3server;

import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.proto.CLDBS3ServerProto;

import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3ServerUtil {
    private static final Logger LOG = LogManager.getLogger(S3ServerUtil.class);

    /**
     * The two readers below must stay paired with this packing: the account id comes back from the
     * higher int and the principal id from the lower.
     */
    public static long getFQId(int accountId, int id) {
        return Util.makeLongFromInts(accountId, id);
    }

    public static int getAccountIdFromFQId(long id) {
        return Util.getHigherIntFromLong(id);
    }

    public static int getPrincipalIdFromFQId(long id) {
        return Util.getLowerIntFromLong(id);
    }

    /**
     * Removes entries whose value is null or zero-length, in place through the iterator so the map
     * can be edited while walking it. For example, {a:[1], b:[], c:null} becomes {a:[1]}.
     */
    public static void removeEmptyColumns(Map<String, byte[]> valueMap) {
        Iterator<Map.Entry<String, byte[]>> itr = valueMap.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String, byte[]> entry = itr.next();
            byte[] val = entry.getValue();
            if ( val != null && val.length != 0) {
                continue;
            }
            // else there was a delete
            itr.remove();
        }
    }

    public static void sleepForSeconds(int secs) {
        try {
            // Negative seconds clamp to 0. Multiplying by 1000L keeps the product in long range
            // for large values. An interrupt is logged and the method returns early.
            Thread.sleep(Math.max(0, secs) * 1000L);
        } catch (InterruptedException e) {
            LOG.error("Exception {} in Thread sleep", e);
            e.printStackTrace();
        }
    }

    /**
     * Starts from a copy of oldProps and overwrites only the fields present in newProps. Fields
     * absent from newProps keep their old values.
     */
    public static CLDBS3ServerProto.S3StorageClassProps mergeStorageClassProps(CLDBS3ServerProto.S3StorageClassProps oldProps, CLDBS3ServerProto.S3StorageClassProps newProps) {
        CLDBS3ServerProto.S3StorageClassProps.Builder storageClassB = CLDBS3ServerProto.S3StorageClassProps.newBuilder(oldProps);
        if (newProps.hasQuota()) {
            storageClassB.setQuota((newProps.getQuota()));
        }
        if (newProps.hasAdvisoryQuota()) {
            storageClassB.setAdvisoryQuota((newProps.getAdvisoryQuota()));
        }
        if (newProps.hasLabelName()) {
            storageClassB.setLabelName((newProps.getLabelName()));
        }
        if (newProps.hasEcLabelName()) {
            storageClassB.setEcLabelName((newProps.getEcLabelName()));
        }
        if (newProps.hasMetaLabelName()) {
            storageClassB.setMetaLabelName((newProps.getMetaLabelName()));
        }
        if (newProps.hasDesiredRepl()) {
            storageClassB.setDesiredRepl((newProps.getDesiredRepl()));
        }
        if (newProps.hasMinRepl()) {
            storageClassB.setMinRepl((newProps.getMinRepl()));
        }
        if (newProps.hasNumECDataColumns()) {
            // A new data column count also drops the old parity count. The parity step below then
            // sets parity only if newProps has it. For example, old data 4 and parity 2 merged
            // with new data 6 alone gives data 6 with no parity.
            storageClassB.clearNumECDataColumns();
            storageClassB.clearNumECParityColumns();
            storageClassB.setNumECDataColumns((newProps.getNumECDataColumns()));
        }
        if (newProps.hasNumECLocalParityColumns()) {
            storageClassB.setNumECLocalParityColumns((newProps.getNumECLocalParityColumns()));
        }
        if (newProps.hasNumECParityColumns()) {
            storageClassB.setNumECParityColumns((newProps.getNumECParityColumns()));
        }
        if (newProps.hasTopology()) {
            storageClassB.setTopology((newProps.getTopology()));
        }
        if (newProps.hasEcTopology()) {
            storageClassB.setEcTopology((newProps.getEcTopology()));
        }
        if (newProps.hasDareEnabled()){
            storageClassB.setDareEnabled((newProps.getDareEnabled()));
        }
        return storageClassB.build();
    }

    /**
     * Returns the raw response bytes and leaves parsing to the caller. The
     * processS3KeyStatusUpdates caller treats null as a failure.
     */
    public static byte[] sendRequestToCldb(int programId, int procedureId,
                                           MessageLite request,
                                           Class<? extends MessageLite> responseClass) throws Exception {
        final int CLDB_RPC_PORT = 7222;
        return CLDBRpcCommonUtils.getInstance().sendRequest(programId,
            procedureId, request, responseClass, CLDB_RPC_PORT);
    }
}

/*
 * Keeps, per cluster name, an in-memory map from column name to a StateRecord that carries a
 * checksum. Writes go through updateColumnCksum or put, which reject null or empty names, create
 * the cluster's entry on first use and hand off to InstallerInfo.updateCksum. Reads give 0 or null
 * for an unknown cluster or column, so through getCksum a missing record and a zero checksum look
 * the same.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

class InstallerInfoInMemory {
    /**
     * Keyed by cluster name. Entries are added on the first write for a cluster and nothing here
     * removes them, even after all their columns are deleted.
     */
    private Map<String, InstallerInfo> installerInfoMap;
    private Logger LOG;
    private class InstallerInfo {
        /**
         * Column name to record; the map is supplied by the caller and stored as given.
         */
        private Map<String, CLDBProto.StateRecord> recCache;
        private String clustername;
        InstallerInfo(String cname, Map<String, CLDBProto.StateRecord> map) {
            recCache = map;
            clustername = cname;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("[" + clustername + ":");
            sb.append(recCache.keySet().toString());
            sb.append("]");
            return sb.toString();
        }
        /**
         * Zero means no checksum: it removes the column rather than storing it. Any other value
         * replaces the record with a new one that carries only the cluster name and the checksum.
         */
        void updateCksum(String colname, long val) {
            if (val == 0) {
                recCache.remove(colname);
            }
            else {
                CLDBProto.StateRecord rec = CLDBProto.StateRecord.newBuilder()
                        .setClusterName(clustername)
                        .setCksum(val)
                        .build();
                recCache.put(colname, rec);
            }
        }

        long getCksum(String colname) {
            CLDBProto.StateRecord rec = recCache.get(colname);
            // Covers both a never-written column and one cleared by writing zero.
            if (rec == null) {
                //colname not found. return 0
                return 0;
            }
            return rec.getCksum();
        }
        boolean contains(String colname) {
            return recCache.containsKey(colname);
        }
        CLDBProto.StateRecord getStateRecord(String colname) {
            return recCache.get(colname);
        }
    }

    InstallerInfoInMemory(Logger log) {
        installerInfoMap = new HashMap<>();
        LOG = log;
    }
    /**
     * Invalid names are logged at error level and the call returns without changing state, so the
     * caller gets no other sign of the rejection.
     */
    void updateColumnCksum(String clustername, String colname, long cksum) throws IOException {
        if ((clustername == null) || (clustername.isEmpty())) {
            LOG.error("updateColumnCksum: invalid value for clustername: {}.", clustername);
            return;
        }
        if ((colname == null) || (colname.isEmpty())) {
            LOG.error("updateColumnCksum: invalid value for colname: {}.", colname);
            return;
        }
        InstallerInfo insInfo = installerInfoMap.get(clustername);
        if (insInfo == null) {
             LOG.debug("updateColumnCksum: Added InstallerInfo for {}", clustername);
             // The first write for a new cluster creates its entry here, even when cksum is zero
             // and nothing ends up stored.
             insInfo = new InstallerInfo(clustername, new HashMap<>());
             installerInfoMap.put(clustername, insInfo);
        }
        insInfo.updateCksum(colname, cksum);
        // The checksum is logged unsigned, so -1 prints as 18446744073709551615.
        LOG.debug("updateColumnCksum: updated {}:{}:{}", clustername, colname, Long.toUnsignedString(cksum));
        // dumpMap returns at once unless debug logging is on, so each update pays for the full
        // dump only when debugging.
        this.dumpMap();
    }

    boolean isRecPresent(String clustername, String colname) {
        boolean ret;
        InstallerInfo insInfo = installerInfoMap.get(clustername);
        if (insInfo == null) {
            LOG.debug("isRecPresent: Entry not found for cluster: {}", clustername);
            return false;
        }
        ret = insInfo.contains(colname);
        if (!ret) {
            LOG.debug("isRecPresent: col {} not found for cluster {}", colname, clustername);
        }
        return ret;
    }

    void dumpMap() {
        if (!LOG.isDebugEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for(Map.Entry<String, InstallerInfo> ent : installerInfoMap.entrySet()) {
            String cluster = ent.getKey();
            InstallerInfo info = ent.getValue();
            if (isFirst) {
                isFirst = false;
            }
            else {
                sb.append(", ");
            }
            // Produces entries such as c1:[c1:[colA, colB]], because InstallerInfo.toString
            // repeats the cluster name.
            sb.append(cluster + ":" + info.toString());
        }
        LOG.debug("installerInfoMap.dump: " + sb.toString());
    }

    /**
     * Acts like updateColumnCksum, including zero deleting the column; only the log text differs
     * and no IOException is declared.
     */
    void put(String clustername, String colname, long val) {
        if ((clustername == null) || (clustername.isEmpty())) {
             LOG.error("put: invalid value for clustername: {}.", clustername);
             return;
        }
        if ((colname == null) || (colname.isEmpty())) {
             LOG.error("put: invalid value for colname: {}.", colname);
             return;
        }
        InstallerInfo insInfo = installerInfoMap.get(clustername);
        if (insInfo == null) {
             insInfo = new InstallerInfo(clustername, new HashMap<String, CLDBProto.StateRecord>());
             installerInfoMap.put(clustername, insInfo);
        }
        insInfo.updateCksum(colname, val);
        LOG.debug("put: updated {}:{}:{}", clustername, colname, Long.toUnsignedString(val));
        dumpMap();
    }

    /**
     * Returns 0 for an unknown cluster, an unknown column or a deleted column alike.
     */
    long getCksum(String clustername, String colname) {
        InstallerInfo insInfo = installerInfoMap.get(clustername);
        if (insInfo == null) {
            //when not present, return 0
            return 0;
        }
        return insInfo.getCksum(colname);
    }

    /**
     * Collects the named column's record from each cluster that has one. The capacity allows one
     * per cluster, and the order follows HashMap iteration, so callers should not rely on it.
     */
    List<CLDBProto.StateRecord> getColumnRecords (String colname) {
        List<CLDBProto.StateRecord> list = new ArrayList<>(this.installerInfoMap.size());
        for (InstallerInfo insinfo : this.installerInfoMap.values()) {
             CLDBProto.StateRecord rec = insinfo.getStateRecord(colname);
             if (rec != null) {
                 list.add(rec);
             }
        }
        return list;
    }

    /**
     * Null when either the cluster or the column is absent.
     */
    CLDBProto.StateRecord getColumnRecord(String clustername, String colname) {
        InstallerInfo insinfo = installerInfoMap.get(clustername);
        if (insinfo == null) {
            return null;
        }
        return insinfo.getStateRecord(colname);
    }

    /**
     * The set is built fresh on each call, so the caller may change it without touching this
     * cache.
     */
    Set<String> getClustersWithColumn(String colname) {
        Set<String> clusters = new HashSet<>();
        for(Map.Entry<String, InstallerInfo> ent: this.installerInfoMap.entrySet()) {
            String cluster = ent.getKey();
            InstallerInfo info = ent.getValue();
            if (info.contains(colname)) {
                 clusters.add(cluster);
            }
        }
        return clusters;
    }

    /**
     * Counts clusters, including those whose column maps are now empty.
     */
    int size() {
        return this.installerInfoMap.size();
    }
}

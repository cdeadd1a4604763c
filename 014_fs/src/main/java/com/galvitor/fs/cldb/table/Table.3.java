package com.galvitor.fs.cldb.table;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.util.CldbUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreAdmin;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access to the CLDB's KvStore tables. Writes go through Operation batches. A
 * hostname-to-external-IP map is kept alongside the file server table, and slave read-only mode
 * reads through expiring per-key caches.
 */
public class Table {
    private static final Logger LOG = LogManager.getLogger(Table.class);

    private static CLDBConfiguration conf;
    private Security.CredentialsMsg cldbCredentials;
    private KvStoreClient kvClnt;
    private KvStoreAdmin kvAdmin;

    CLDBMetrics metrics;

    private KvStore<Long> spPropertiesTable;
    KvStore<String> dbReplGatewayConfigTable;
    KvStore<Integer> aePropertiesTable;
    KvStore<Long> fileServerPropertiesTable;
    KvStore<String> storagePoolContainerMapTable;

    CLDBProto.DummyProtobuf dummyProtoBuf = null;
    KvStore<Long> unreachableFSIdTable;
    UnreachableNodesTable slaveUnreachableFSIDTable;

    private Map<String, List<CLDBRpcCommonUtils.IpAddr>> externalIpMap;

    //We are using this hashmap in read only mode if the key is not present then we create a value placeholder
    // then again grab global lock and fill in the placeholder else no need for lock
    Map<Long, FileServerPropertiesEntry> slaveFsIdToPropsMap;

    // Cache of storage pool properties on the slave, keyed by storage pool index.
    Map<Long, StoragePoolPropertiesEntry> slaveSPPropertiesMap;

    // a cache entry holding file server properties read from the on-disk table.
    class FileServerPropertiesEntry {
        byte[] data = null;
        long addedTime = 0;
        void fillCache(byte[] fsData, long now) {
            data = fsData;
            addedTime = now;
        }
        CLDBProto.FileServerProperties getProperties() {
            if (data == null) {
                return null;
            }
            try {
                return CLDBProto.FileServerProperties.parseFrom(data);
            } catch (Exception e) {
                return null;
            }
        }
        boolean isValid(long now) {
            // The cached data is valid only if was last filled up less than a minute earlier
            return (addedTime + (60 * 1000) >= now);
        }
    }

    // a cache entry holding storage pool properties read from the on-disk table.
    class StoragePoolPropertiesEntry {
        // The raw bytes are cached; the properties are rebuilt with the expanded spid on each read.
        byte[] data = null;
        long addedTime = 0;
        void fillCache(byte[] spData, long now) {
            data = spData;
            addedTime = now;
        }
        CLDBProto.StoragePoolProperties getProperties() {
            try {
                CLDBProto.StoragePoolProperties spProps = CLDBProto.StoragePoolProperties.parseFrom(data);
                String spid = Util.expandSpId(spProps.getSpid());
                spProps = CLDBProto.StoragePoolProperties
                        .newBuilder(spProps).setSpid(spid).build();
                return spProps;
            } catch (Exception e) {
                return null;
            }
        }
        boolean isValid(long now) {
            // The cached data is valid only if was last filled up less than ten minutes earlier
            return (addedTime + (60 * 10 * 1000) >= now);
        }
    }
    /**
     * The create flag doubles as the role: true is master, and failures propagate. False is slave,
     * where failures are only logged and the table may be left unopened.
     */
    public void createAndOpenTableBasedOnRole(String tableName, KvStore<?> table, int keyType, boolean create)
            throws Exception {
        // On Slave skip throwing exceptions since we might have never seen the tables.
        // Slave CLDB needs to be up to fulfill client's lookup requests.
        try{
            createAndOpenTable(tableName, table, keyType, create);
        } catch(Exception e) {
            if (create) {
                LOG.info("throwing exception on master " + e);
                throw e;
            } else {
                // we are on slave and failed to open up the table.
                LOG.info("Ignoring exception on slave during creation/opening of a KvStore table "+ e);
            }
        }
    }

    /**
     * A single lookup with no retry. Status 19 throws, status 2 is returned without a warning, and
     * any other nonzero status is logged and returned.
     */
    public int openTableNoRetry(String tName, KvStore<?> table, int keyType) throws Exception {
        int status = 1;
        LOG.debug("KvStore openTableNoRetry: Opening table {}", tName);

        status = lookupTable(tName,table);
        if (status != 0) {
            if(status==19) {
                throw new Exception("KvStore returned error " + status +
                        " while trying to open a table");
            }
            if(status!=2)
                LOG.warn("Table : Open of KvStore table {} failed with status {}", tName, status);
        }
        return status;
    }

    /**
     * With create, an existing table is opened first and any exception from that attempt is
     * swallowed. Without create, status starts at 1, so the loop does exactly one lookup and
     * throws if it fails.
     */
    public void createAndOpenTable(String tName, KvStore<?> table, int keyType, boolean create)
            throws Exception {
        int status = 1;

        if (create) {
            LOG.debug("KvStore createAndOpenTable: Creating table {}", tName);
            //Check if the table already exists, we can catch the exception coming from openTableNoRetry if any
            // and then create the table without any issues
            try {
                status = openTableNoRetry(tName, table, keyType);
                if(status == 0)
                    return;
            } catch(Exception e) {
                //We can safely catch the exception and then do a table open below
            }
        }

        while (status != 0) {
            if (create) {
                // mode 432 is octal 0660
                status = createTable(tName, null,  null, 432, keyType);
                // Status 17 from create is treated like success and falls through to the open.
                // Only 19 and 30 abort. Every other status retries every 10 seconds with no limit,
                // and interrupts are swallowed.
                if (status != 0 && status != 17) {
                    if(status==19 || status==30) {
                        throw new Exception("KvStore returned error " + status +
                                " while creating a table");
                    }
                    LOG.warn("Creation of KvStore table {} failed with status {} " +
                            ".Sleeping for 10 seconds and retrying", tName, status);
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) { }
                    continue;
                }
            }

            LOG.debug("KvStore createAndOpenTable: Opening table {}", tName);
            status = lookupTable(tName,table);
            if (status != 0) {
                throw new Exception("KvStore returned error " + status +
                        " while trying to open the table " + tName);
            }
        }
    }

    /**
     * Loops until the lookup gives 0 or 2, so the caller must still check for 2. Status 19 throws;
     * anything else sleeps 10 seconds and tries again.
     */
    private int openTable(String tName, KvStore<?> tableKv) throws Exception {
        int status = -1;

        while (status != 0 && status != 2) {
            status = lookupTable(tName,tableKv);
            if((status==0) || (status==2)) continue;
            if(status==19) {
                throw new Exception("KvStore returned error " + status +
                        " while opening a table");
            }
            LOG.warn("Opening of KvStore table {} failed with status {} sleeping for 10 seconds and retrying",
                    tName, status);
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) { }
        }
        return status;
    }

    public int lookupTable(String tName, KvStore<?> tableKv) {
        return tableKv.open(getTablePath(tName));
    }

    public int createTable(String tName, String userOwner, String groupOwner,
            int mode, int type) {
        return kvAdmin.create(getTablePath(tName), userOwner, groupOwner, mode, type);
    }

    public int removeTable(String tableName) {
        return kvAdmin.remove(getTablePath(tableName));
    }

    public int rename(String src, String dest) {
        return kvAdmin.rename(getTablePath(src), getTablePath(dest));
    }

    /**
     * When on-disk size reduction is off, the key is written with the shared dummy value and true
     * is always returned. Otherwise the helper decides, and false means nothing was added to op.
     */
    public boolean addSPContainerKey(Operation op, String spid, int cid, int volid) {
        if (!conf.getOnDiskContainerSizeReductionEnabled()) {
            String key = TableUtils.getStoragePoolContainerKey(spid, cid, volid);
            op.insert(storagePoolContainerMapTable, key, dummyProtoBuf);
            return true;
        }
        return SpCntrMapHelper.getInstance().addSPContainerKey(op, spid, cid, volid);
    }

    public boolean removeSPContainerKey(Operation op, String spid, int cid, int volid) {
        if (!conf.getOnDiskContainerSizeReductionEnabled()) {
            String key = TableUtils.getStoragePoolContainerKey(spid, cid, volid);
            op.delete(storagePoolContainerMapTable, key);
            return true;
        }
        return SpCntrMapHelper.getInstance().removeSPContainerKey(op, spid, cid, volid);
    }

    public int getMaxAeId() {
        return getMaxIdFromTable(aePropertiesTable);
    }

    public int getMaxIdFromTable(KvStore<Integer> table) {
        Fileserver.KvStoreKey maxKey = table.getMaxKey();
        if (maxKey == null) {
            // If key is null then table is empty, so return -1
            return -1;
        }

        return maxKey.getIntKey();
    }

    public Scanner getFileServerPropertiesScanner(boolean keysOnly) {
        // Keys below 0 are not covered by this scan.
        return fileServerPropertiesTable.getScanner(
                Long.valueOf(0L), Long.valueOf(Long.MAX_VALUE), keysOnly);
    }


    public List<CLDBRpcCommonUtils.IpAddr> getHostToExternalIps(String hostName) {
        return externalIpMap.get(hostName);
    }

    /**
     * The old entry is removed first so that a server now reporting no external IPs loses its
     * earlier list. Without a hostname the map is not touched at all.
     */
    public void addToexternalIpMap(CLDBProto.FileServerProperties fsProps) {
        if(!fsProps.hasHostname()) { return; }

        removeFromExternalIpMap(fsProps);

        if(fsProps.getExternalIpsCount() == 0) { return; }

        List<CLDBRpcCommonUtils.IpAddr> ipList = new ArrayList<CLDBRpcCommonUtils.IpAddr>();
        for(Common.IPAddress ip :fsProps.getExternalIpsList() ) {
            CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
            ipAddr.copyFrom(ip);
            ipList.add(ipAddr);
        }

        String name = fsProps.getHostname();
        externalIpMap.put(name, ipList);
    }

    public void removeFromExternalIpMap(CLDBProto.FileServerProperties fsProps) {
        if(!fsProps.hasHostname()) { return; }

        externalIpMap.remove(fsProps.getHostname());
    }

    public CLDBProto.FileServerProperties getFileServerProperties(Long fileServerId) {

        // Only slave read-only mode goes through the cache. The other modes read the table on
        // every call.
        if(conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return getFileServerPropertiesOnSlave(fileServerId);
        }

        CLDBProto.FileServerProperties fsProps = null;
        byte[] data = null;

        try{
            data = fileServerPropertiesTable.lookup(fileServerId);
            if (data == null) return null;
            fsProps = CLDBProto.FileServerProperties.parseFrom(data);
        } catch(com.google.protobuf.InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException: during lookup for fileServer: {}",fileServerId);
            return null;
        }
        return fsProps;
    }


    private CLDBProto.FileServerProperties getFileServerPropertiesOnSlave(Long fileServerId) {

        long now = System.currentTimeMillis();

        //Try reading from the map without the table lock
        // If there is no entry , we create one and now we need to grab a lock and fill it in.
        FileServerPropertiesEntry fsPropsEntry = slaveFsIdToPropsMap.get(fileServerId);
        CLDBProto.FileServerProperties fsProps = null;

        // Double-checked placeholder creation: the unlocked get covers the common hit, and the
        // recheck under the map lock keeps two threads from installing different entries for one
        // id. Entries are never removed here.
        if (fsPropsEntry == null) {
            //grab a global lock and see if there is no entry in the map which can happen if we are currently building the cache.
            //If there is still no entry the place a placeholder entry.
            synchronized(slaveFsIdToPropsMap) {
                fsPropsEntry = slaveFsIdToPropsMap.get(fileServerId);
                if (fsPropsEntry == null) {
                    fsPropsEntry = new FileServerPropertiesEntry();
                    slaveFsIdToPropsMap.put(fileServerId, fsPropsEntry);
                }
            }
        }

        //Now grab a local lock  which is for only this particular fsid
        //synchronize in the remote possibility that someone has invalidated the value
        //while we were waiting for the global lock above.
        synchronized(fsPropsEntry) {
            if (fsPropsEntry.isValid(now)) {
                return fsPropsEntry.getProperties();
            }
            byte[] data = null;
            try{
                data = fileServerPropertiesTable.lookup(fileServerId);
                if (data == null) {
                    // Time 0 makes the miss expire at once, so a server that is not in the table
                    // yet is looked up again on the next call.
                    fsPropsEntry.fillCache(null, 0);
                    return null;
                }
                fsProps = CLDBProto.FileServerProperties.parseFrom(data);
                fsPropsEntry.fillCache(data, now);
            } catch(com.google.protobuf.InvalidProtocolBufferException ie) {
                LOG.warn("InvalidProtocolBufferException during lookup for fileServer: {}", fileServerId);
                // Unlike a missing row, a row that fails to parse is cached as null for a full
                // minute.
                fsPropsEntry.fillCache(null, now);
            }
            return fsProps;
        }
    }

    public int addFileServerProperties(Long fileServerId, CLDBProto.FileServerProperties fsProps, boolean skipLogFlush) {
        int status;

        // Null properties are rejected with status 22 before anything is written.
        if (fsProps == null)
            return 22;

        // if debug is enabled prints the file server properties
        if (LOG.isDebugEnabled()) {
            LOG.debug("Ctx: add Single, fsProps: " + CldbUtils.printFSProperties(fsProps));
        }

        // if the size of value we are going to write is more than KvStore supports, shut down CLDB
        shutdownIfValueSizeExceedLimit(fsProps);


        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(fileServerPropertiesTable, fileServerId, fsProps, false);
        // The external IP map is updated before apply, so it reflects these properties even if the
        // write then fails.
        addToexternalIpMap(fsProps);

        op.setSkipLogFlush(skipLogFlush);
        status = op.apply();
        if (status != 0) {
            LOG.warn("addFileServerPropertites for fileServerId: {} failed", fileServerId);
        }
        return status;
    }

    // Writes the properties in batches of 20; only the last batch flushes the log.
    public int addFileServerProperties(Map<Long, CLDBProto.FileServerProperties> newProps) {
        int status = 0;
        Operation op = new Operation(kvClnt, cldbCredentials);
        int numEntries = 0;
        int numDone = 0;

        for(Long fsId : newProps.keySet()) {
            CLDBProto.FileServerProperties props = newProps.get(fsId);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ctx: add Multiple, fsProps: " + CldbUtils.printFSProperties(props));
            }
            shutdownIfValueSizeExceedLimit(props);

            op.insert(fileServerPropertiesTable, fsId, props, false);
            addToexternalIpMap(props);
            numEntries++;
            numDone++;

            if (numEntries >= 20) {
                if (numDone < newProps.size()) {
                    op.setSkipLogFlush(true);
                }
                status = op.apply();
                if (status != 0) {
                    LOG.warn("Update of FileServer Properties failed with status {}", status);
                    return status;
                }
                op = new Operation(kvClnt, cldbCredentials);
                numEntries = 0;
            }
        }

        if (numEntries != 0 ) {
            status = op.apply();
            if (status != 0) {
                LOG.warn("Update of FileServer Properties failed with status {}", status);

            }
        }
        return status;
    }

    private void shutdownIfValueSizeExceedLimit(CLDBProto.FileServerProperties fsProps) {
        // if the size of value we are going to write is greater than what KvStore
        // supports, shut down CLDB
        if (fsProps.getSerializedSize() > 2048-48) {
            String msg = "FileServer: fs:  " + fsProps.getServerId() + 
                " IP: " + Util.printIPAddresses(fsProps.getIpsList()) +  
                " length is: " + (fsProps.getSerializedSize())  + 
                " what KvStore supports: " + 2000   +
                "   As a workaround  shutdown node, bring up CLDB and then run maprcli node remove command for that node" +
                " Shutting down CLDB";
            LOG.warn(msg);
            CLDBServerHolder.getInstance().getCLDB().shutdown(msg, null);
        }
    }

    public int removeFileServerProperty(Long fileServerId) {
        //Get the file server props so that we can remove them from the external Ip map.
        CLDBProto.FileServerProperties fsprops = getFileServerProperties(fileServerId);
        if (fsprops != null) {
            removeFromExternalIpMap(fsprops);
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.delete(fileServerPropertiesTable, fileServerId);
        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: removeFileServerPropertites for fileServerId: {} status: {}",
                    fileServerId, status);
        }
        return status;
    }

    private void createUnreachableFSIDTable(boolean create) throws Exception {
        if (create) {
            // On the master the table is dropped and recreated, so unreachable ids do not carry
            // over a restart. The status of the remove is not checked.
            LOG.info("Deleting and recreating Unreachable FSId table {}",
                    "unreachableFSIdTable");
            removeTable("unreachableFSIdTable");
            createAndOpenTable("unreachableFSIdTable", unreachableFSIdTable,
                    Common.FSKeyType.LongKey.getNumber(), create);
        } else {
            slaveUnreachableFSIDTable.openTable();
        }
    }

    public int persistUnreachableFileServerId(Long fileServerId, CLDBProto.DummyProtobuf dummyprbuf) {
        // Only the read-write master changes this table. Every other mode gets status 1 with no
        // write.
        if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
            return 1;
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(unreachableFSIdTable, fileServerId, dummyprbuf, false);
        // Inserts skip the log flush, but removals below flush.
        op.setSkipLogFlush(true);

        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: persistUnreachableFileServerId for fileServerId: {} failed",
                    fileServerId);
        }
        return status;
    }

    public int removeUnreachableFileServerId(Long fileServerId) {
        if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
            return 1;
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.delete(unreachableFSIdTable, fileServerId);
        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: removeUnreachableFileServerId for fileServerId: {} failed with status: {}",
                    fileServerId, status);
        }
        return status;
    }

    /**
     * Returns true if fileServerId is present in unreachableFSIDTable
     * This method should only be used on slave CLDB
     */
    public boolean isUnreachableFSIdOnSlave(Long fileServerId) {
        return slaveUnreachableFSIDTable.isKeyExists(fileServerId);
    }

    public int dbReplGatewayConfigSet(String clusterName, String gatewayConfig) {
        if (clusterName == null || gatewayConfig == null) {
            return 22;
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        Fileserver.KvStoreKey key = dbReplGatewayConfigTable.parseKvStoreKey(clusterName);
        ByteString valBytes = ByteString.copyFromUtf8(gatewayConfig);
        op.insert(dbReplGatewayConfigTable, key, valBytes);
        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: dbReplGatewayConfigSet for cluster: {} failed",
                    clusterName);
        }
        return status;
    }

    public Scanner dbReplGatewayConfigScanner() {
        // Without a fid there is no open table to scan, and callers must handle the null scanner,
        // as they must for an empty table.
        if(dbReplGatewayConfigTable.getFid() == null) 
            return null;
        Fileserver.KvStoreKey startKey = dbReplGatewayConfigTable.parseKvStoreKey("");
        Fileserver.KvStoreKey endKey = dbReplGatewayConfigTable.getMaxKey(); 
        if(endKey == null) 
            return null;
        return dbReplGatewayConfigTable.getScanner(startKey, endKey, false);
    }

    public String dbReplGatewayConfigGet(String clusterName) {
        byte[] data = null;
        data = dbReplGatewayConfigTable.lookup(clusterName);
        if (data == null) {
            LOG.debug("Table : Unable to find GatewayConfig for cluster {}", clusterName);
            return null;
        }
        return new String(data);
    }

    public int dbReplGatewayConfigDelete(String clusterName) {
        if (clusterName == null) {
            return 22;
        }
        byte[] data = null;
        data = dbReplGatewayConfigTable.lookup(clusterName);
        // A missing cluster returns 2 and writes nothing.
        if (data == null) {
            return 2;
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.delete(dbReplGatewayConfigTable, clusterName);
        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: dbReplGatewayConfigDelete for cluster: {}" ,
                    (clusterName + " failed"));
        }
        return status;
    }

    public int maxContainersPerCreate(int replFactor) {
        int maxUpdates = Common.MapRSharedConfigInfo.getDefaultInstance()
            .getMaxKvStoreOpsInTransaction();

        // updates per container: one per replica plus 4 extra
        int updatesPerContainer = replFactor + 4;
        // Integer division. For example, replFactor 3 costs 3 + 4 = 7 updates per container, so a
        // limit of 100 ops gives 14 containers.
        return maxUpdates/updatesPerContainer; 
    }

    // Convenience function to get storagePoolContainerKey
    public String getStoragePoolContainerKey(String spid, int cid, int volumeId) {
        return TableUtils.getStoragePoolContainerKey(spid, cid, volumeId);
    }

    /**
     * Same two-level locking as the file server cache, but with a ten-minute expiry, and the spid
     * is expanded on every read.
     */
    public CLDBProto.StoragePoolProperties getSPPropertiesFromIdxOnSlave(long idx) {

        byte[] data = null;
        CLDBProto.StoragePoolProperties spProps = null;
        long now = System.currentTimeMillis();
        StoragePoolPropertiesEntry spPropsEntry = null;

        //Try reading from the map without the table lock
        // If there is no entry , we create one and now we need to grab a lock and fill it in.
        spPropsEntry = slaveSPPropertiesMap.get(idx);
        if (spPropsEntry == null) {
            //grab a global lock and see if there is no entry in the map which can happen if we are currently building the cache.
            //If there is still no entry the place a placeholder entry.
            synchronized(slaveSPPropertiesMap) {
                spPropsEntry = slaveSPPropertiesMap.get(idx);
                if (spPropsEntry == null) {
                    spPropsEntry = new StoragePoolPropertiesEntry();
                    slaveSPPropertiesMap.put(idx, spPropsEntry);
                }
            }
        }

        //Now grab a local lock  which is for only this particular spidx
        //synchronize in the remote possibility that someone has invalidated the value
        //while we were waiting for the global lock above.
        synchronized(spPropsEntry) {
            if (spPropsEntry.isValid(now)) {
                return spPropsEntry.getProperties();
            }

            try {
                data = spPropertiesTable.lookup(idx);
                if (data != null) {
                    spProps = CLDBProto.StoragePoolProperties.parseFrom(data);
                    String spid = Util.expandSpId(spProps.getSpid());
                    spProps = CLDBProto.StoragePoolProperties
                            .newBuilder(spProps).setSpid(spid).build();
                } else {
                    LOG.warn("Lookup on the SP table for {} returned null on the slave CLDB", idx);
                    //Make the data null on the cache so that readers know that .
                    data = null;
                }
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("InvalidProtocolBufferException while parsing sp properties for {}", idx);
                data = null;
            }
            // A missing or unparsable pool is cached as null with the current time, so it reads as
            // null for ten minutes instead of being retried at once.
            spPropsEntry.fillCache(data, now);
            return spProps;
        }
    }

    /**
     * Queues every container update and storage pool key change into one Operation and applies it
     * once. When nothing was queued, 0 is returned without an apply and without counting the
     * batch.
     */
    public int batchContainerUpdate(List<CLDBProto.ContainerInfo> strippedCInfos,
            List<String> spTableKeys, List<String> delSpTableKeys,
            boolean skipLogFlush) {

        boolean applyNeeded = false;
        Operation op = new Operation(kvClnt, cldbCredentials);

        op.setSkipLogFlush(skipLogFlush);

        // Here before updating, check whether the container has
        // been recently updated and can be skipped
        for (CLDBProto.ContainerInfo cInfo: strippedCInfos) {

            // Containers flagged to skip their on-disk update are left out, and only the skip
            // counter moves.
            if (cInfo.hasContainerInMemoryMetaData() &&
                cInfo.getContainerInMemoryMetaData().getSkipOnDiskUpdate()) {
                LOG.debug("batchContainerUpdate: Skipping table update for cid: {}",
                        cInfo.getContainerId());
                metrics.skipContainerOnDiskUpdate.inc();
                continue;
            }


            applyNeeded = true;
            getRWContainerDBHandle().insertContainerLocationInfo(op, cInfo);
        }

        if (spTableKeys != null) {
            for (String spKey: spTableKeys) {
                String parts[] = TableUtils.getFileServerContainerKeyParts(spKey);
                String spid = parts[0];
                // Key parts are ordered spid, volume id, container id, while addSPContainerKey
                // takes the container id before the volume id. A non-numeric part throws
                // NumberFormatException.
                Integer volid = Integer.valueOf(parts[1]);
                Integer cid = Integer.valueOf(parts[2]);
                boolean added = addSPContainerKey(op, spid, cid, volid);
                if (added) {
                    applyNeeded = true;
                } else {
                    LOG.warn("batchContainerUpdate: Unknown spid {} not adding SPContainer key for {} in volume {}",
                            spid, cid, volid);
                }
            }
        }

        if (delSpTableKeys != null) {
            for (String spKey: delSpTableKeys) {
                String parts[] = TableUtils.getFileServerContainerKeyParts(spKey);
                String spid = parts[0];
                Integer volid = Integer.valueOf(parts[1]);
                Integer cid = Integer.valueOf(parts[2]);
                removeSPContainerKey(op, spid, cid, volid);
                applyNeeded = true;
            }
            // Counted once per call whenever a delete list is given, even an empty one.
            metrics.storagePoolDelete.inc();
       }
       if (applyNeeded == false) {
            return 0;
       }

       metrics.batchcontainerupdate.inc();
       if (!skipLogFlush) {
           metrics.batchcontainerupdateLogFlush.inc();
       }
       return op.apply();
    }
}

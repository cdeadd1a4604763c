/*
 * Keeps installer state records for each cluster in a database table. There is one row per cluster
 * name, and each record kind has a pair of columns: the serialized StateRecord and its checksum
 * stored as big-endian bytes. A lazy one-time open loads each row's checksums into an in-memory
 * map, which request handlers consult and which the record writers and removers update after their
 * table calls return. Public handlers answer add, update, get and remove requests with status
 * codes, and they gate writes on whether the record is the local cluster's, whether this cluster
 * is group primary, and Global Namespace membership. For synchronization, getInstallerSyncInfo
 * returns the in-memory records. handlePeriodicPull compares such a snapshot with local checksums,
 * pulls changed records from the group primary, drops columns of clusters the snapshot lacks, and
 * pushes the local cluster's records to the primary.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbResultScanner;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.InfraStateAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InfraStateAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InfraStateGetRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InfraStateGetResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InfraStateRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InfraStateRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InfraStateUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InfraStateUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerStateAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerStateAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerStateGetRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerStateGetResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerStateRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerStateRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerStateUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerStateUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerSyncInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerTableColumns;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerTableGetRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerTableGetResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerTableRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerTableRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerTableUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InstallerTableUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.StateRecord;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.ServerKeyType;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Installer {
    private static final Logger LOG = LogManager.getLogger(Installer.class);
    /**
     * Column names are read once from the default instance of InstallerTableDefaults. Each data
     * column has a paired checksum column, and the helpers below write and remove the pair
     * together.
     */
    private static final CLDBProto.InstallerTableDefaults tableDefaults = CLDBProto.InstallerTableDefaults.getDefaultInstance();
    private static final String INSTALLER_RECORD_COLUMN_NAME = Installer.tableDefaults.getInstallerRecordColumnName();
    private static final String INFRA_RECORD_COLUMN_NAME = Installer.tableDefaults.getInfraRecordColumnName();
    private static final String DEPLOYMENT_INFO_COLUMN_NAME = Installer.tableDefaults.getDeploymentInfoColumnName();
    private static final String INSTALL_INFO_COLUMN_NAME = Installer.tableDefaults.getInstallInfoColumnName();
    private static final String UPGRADE_INFO_COLUMN_NAME = Installer.tableDefaults.getUpgradeInfoColumnName();
    private static final String FABRIC_INFO_COLUMN_NAME = Installer.tableDefaults.getFabricInfoColumnName();
    private static final String CLUSTER_KEY_COLUMN_NAME = Installer.tableDefaults.getClusterKeyColumnName();
    private static final String INSTALLER_RECORD_CKSUM_COLUMN_NAME = Installer.tableDefaults.getInstallerRecordCksumColumnName();
    private static final String INFRA_RECORD_CKSUM_COLUMN_NAME = Installer.tableDefaults.getInfraRecordCksumColumnName();
    private static final String DEPLOYMENT_INFO_CKSUM_COLUMN_NAME = Installer.tableDefaults.getDeploymentInfoCksumColumnName();
    private static final String INSTALL_INFO_CKSUM_COLUMN_NAME = Installer.tableDefaults.getInstallInfoCksumColumnName();
    private static final String UPGRADE_INFO_CKSUM_COLUMN_NAME = Installer.tableDefaults.getUpgradeInfoCksumColumnName();
    private static final String FABRIC_INFO_CKSUM_COLUMN_NAME = Installer.tableDefaults.getFabricInfoCksumColumnName();
    private static final String CLUSTER_KEY_CKSUM_COLUMN_NAME = Installer.tableDefaults.getClusterKeyCksumColumnName();
    // Index 0 is a placeholder so that array indices match the InstallerTableColumns numbers.
    private static final String[] TABLE_COLUMN_NAMES = new String[]{"dummy", INSTALLER_RECORD_COLUMN_NAME, INFRA_RECORD_COLUMN_NAME, DEPLOYMENT_INFO_COLUMN_NAME, INSTALL_INFO_COLUMN_NAME, UPGRADE_INFO_COLUMN_NAME, FABRIC_INFO_COLUMN_NAME, CLUSTER_KEY_COLUMN_NAME};
    /**
     * Shared RPC helper that sends InstallerTable and InfraState requests to the group primary's
     * CLDB.
     */
    private static final CLDBRpcCommonUtils rpcCommonUtil = CLDBRpcCommonUtils.getInstance();
    /**
     * Supplies the local cluster name, which decides whether a request concerns this cluster's own
     * records.
     */
    private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    /**
     * Single instance returned by getInstance. The constructor is private, so all callers share
     * one table handle and one in-memory map.
     */
    static Installer s_instance = new Installer();
    /**
     * Set only inside the synchronized block of isInited, once the table is opened and loaded.
     * Until then the request handlers answer status 11 and handlePeriodicPull returns early.
     */
    private boolean inited = false;
    /**
     * Fixed table location. isInited skips initialization for as long as no table exists here.
     */
    private String tablePath = "/var/mapr/installerdir/installerstates";
    private MapRDbUtils installerDb;
    /**
     * In-memory view of which cluster and column records exist and their checksums.
     * loadInstallerInfo fills it, and the write and remove helpers keep it in step with the table.
     */
    private InstallerInfoInMemory installerMap;
    /**
     * Source of the group role, the primary cluster name and Global Namespace membership used by
     * the access checks and the sync code.
     */
    private ClusterGroup clusterGroup;

    /**
     * Only builds the helpers; the table itself is opened on the first isInited call, not here.
     */
    private Installer() {
        this.installerDb = new MapRDbUtils();
        this.installerMap = new InstallerInfoInMemory(LOG);
        this.clusterGroup = ClusterGroup.getInstance();
    }

    public static Installer getInstance() {
        return s_instance;
    }

    /**
     * Lazy, double-checked initialization. The unsynchronized fast path returns once inited is
     * set; otherwise the lock lets one thread at a time open the table and load the map. A missing
     * table or an I/O or parse failure leaves inited false, so the next call tries again, and
     * request handlers turn false into status 11.
     */
    private boolean isInited() {
        if (this.inited) {
            return true;
        } else {
            synchronized (this) {
                // Checked again under the lock, because another thread may have finished
                // initialization while this one waited.
                if (!this.inited) {
                    try {
                        // Returning false here without an error lets the cluster run with no
                        // installer table; initialization is retried on each later call.
                        if (!MapRDbUtils.isDbCreated(this.tablePath)) {
                            LOG.info("isInited: installer table {} do not exist, skipped installer init.", this.tablePath);
                            return false;
                        }

                        String defaultCfName = tableDefaults.getDefaultCFName();
                        String defaultColumnName = tableDefaults.getDefaultColumnName();
                        // Opens the table with the default column family and column name from
                        // tableDefaults. An IOException from here or from loading is caught below
                        // and leaves inited false.
                        this.installerDb.Init(this.tablePath, defaultCfName, defaultColumnName);
                        // Runs before inited is set, so a load that throws never leaves the
                        // instance marked ready with a partial map.
                        this.loadInstallerInfo();
                        this.inited = true;
                        LOG.info("isInited: opened installer DB");
                    } catch (InvalidProtocolBufferException e) {
                        LOG.error("isInited: Failed to initialize installerDb. caught InvalidProtocolBufferException" + e.getMessage());
                        LOG.debug("isInited: caught InvalidProtocolBufferException", e);
                    } catch (IOException e) {
                        LOG.error("isInited: Failed to initialize installerDb. caught IOException" + e.getMessage());
                        LOG.debug("isInited: caught IOException", e);
                    }
                }
            }

            // Threads that waited on the lock also reach this line, and they report whatever the
            // thread that held it achieved.
            return this.inited;
        }
    }

    /**
     * Scans the whole table and parses each data column of each row as a StateRecord, handing its
     * checksum to the in-memory map under the row key and column name. Checksum columns are only
     * logged, and other columns are ignored. A parse or I/O error stops the scan and is rethrown,
     * which keeps isInited from marking the instance ready.
     */
    private void loadInstallerInfo() throws InvalidProtocolBufferException, IOException {
        // Null start and stop keys; the loop below reads rows until next returns null.
        MapRDbResultScanner dbScanner = this.installerDb.getScanner((byte[])null, (byte[])null, false);
        MapRDbKeyValue result = new MapRDbKeyValue(true);

        try {
            while((result = dbScanner.next(false)) != null) {
                // Row keys are written with String.getBytes() and read back with new
                // String(byte[]). Both use the platform default charset, so names round-trip only
                // while that charset stays the same.
                String clustername = new String(result.getKey());
                Map<String, byte[]> valueMap = result.getValueMap();
                // A row with a null or empty value map is logged and skipped, and the scan goes on
                // with the next row.
                if (valueMap == null) {
                    LOG.error("loadInstallerInfo: error in scanning installer, null value map");
                } else if (valueMap.size() == 0) {
                    LOG.error("loadInstallerInfo: error in scanning installer table, empty value map");
                } else {
                    Iterator iterator = valueMap.entrySet().iterator();

                    while(iterator.hasNext()) {
                        Entry<String, byte[]> entry = (Entry)iterator.next();
                        String columnName = entry.getKey();
                        LOG.debug("loadInstallerInfo: {}:{}", clustername, columnName);
                        // Only the seven data columns hold serialized StateRecord values. A parse
                        // failure here throws InvalidProtocolBufferException out of the whole
                        // load.
                        if (INSTALLER_RECORD_COLUMN_NAME.equals(columnName) || INFRA_RECORD_COLUMN_NAME.equals(columnName) || DEPLOYMENT_INFO_COLUMN_NAME.equals(columnName) || INSTALL_INFO_COLUMN_NAME.equals(columnName) || UPGRADE_INFO_COLUMN_NAME.equals(columnName) || FABRIC_INFO_COLUMN_NAME.equals(columnName) || CLUSTER_KEY_COLUMN_NAME.equals(columnName)) {
                            StateRecord rec = StateRecord.parseFrom(entry.getValue());
                            // Only the parsed record's checksum is passed to the map here, keyed
                            // by row name and column name.
                            this.installerMap.put(clustername, columnName, rec.getCksum());
                        } else if (INSTALLER_RECORD_CKSUM_COLUMN_NAME.equals(columnName) || INFRA_RECORD_CKSUM_COLUMN_NAME.equals(columnName) || DEPLOYMENT_INFO_CKSUM_COLUMN_NAME.equals(columnName) || INSTALL_INFO_CKSUM_COLUMN_NAME.equals(columnName) || UPGRADE_INFO_CKSUM_COLUMN_NAME.equals(columnName) || FABRIC_INFO_CKSUM_COLUMN_NAME.equals(columnName) || CLUSTER_KEY_CKSUM_COLUMN_NAME.equals(columnName)) {
                            byte[] val = entry.getValue();
                            // new BigInteger(byte[]) throws NumberFormatException for a
                            // zero-length array, so empty checksum values are skipped.
                            if (val.length > 0) {
                                BigInteger bi = new BigInteger(val);
                                // The checksum is a signed long in two's complement, printed as
                                // unsigned: stored byte 0xFF decodes to -1 and prints as
                                // 18446744073709551615.
                                LOG.debug("loadInstallerInfo: clustername:{} {}:{}", new Object[]{clustername, columnName, Long.toUnsignedString(bi.longValue())});
                            }
                        }
                    }
                }
            }

            LOG.debug("loadInstallerInfo: loaded {} entries from installer table", this.installerMap.size());
        } catch (InvalidProtocolBufferException e) {
            LOG.error("loadInstallerInfo: caught InvalidProtocolBufferException. ");
            throw e;
        } catch (IOException e) {
            LOG.error("loadInstallerInfo: caught IOException. " + e.getMessage());
            LOG.debug("loadInstallerInfo: caught IOException. ", e);
            throw e;
        } finally {
            // Runs on success and on failure alike: it closes the scanner and dumps whatever the
            // map holds at that point.
            dbScanner.close();
            this.installerMap.dumpMap();
        }

    }

    /**
     * The row key is the cluster name in the default charset, and all entries of valueMap go to
     * that row in one Put call.
     */
    private void addRecord(String clustername, Map<String, byte[]> valueMap) throws IOException {
        this.installerDb.Put(clustername.getBytes(), valueMap);
    }

    /**
     * Writes a record into the named data column together with its checksum column;
     * handlePeriodicPull uses it for records pulled from the primary. The map entry changes only
     * after Put returns, so a failed write leaves the in-memory checksum as it was, and the next
     * pull sees the mismatch again.
     */
    private synchronized void addRecordForColumn(StateRecord rec, String col) throws IOException {
        String clustername = rec.getClusterName();
        LOG.debug("addRecordForColumn: updating db for {}:{}", clustername, col);
        Map<String, byte[]> valueMap = new HashMap();
        valueMap.put(col, rec.toByteArray());
        // The checksum column holds BigInteger's minimal big-endian two's-complement form. A
        // checksum of 255 is stored as the two bytes 0x00 0xFF, and 1 as the single byte 0x01.
        byte[] ba = BigInteger.valueOf(rec.getCksum()).toByteArray();
        // Maps the data column name to its paired checksum column through the
        // InstallerTableColumns enum. A name outside the seven data columns yields null.
        String cksumCol = getCksumColumForColumn(col);
        valueMap.put(cksumCol, ba);
        this.addRecord(clustername, valueMap);
        this.installerMap.updateColumnCksum(clustername, col, rec.getCksum());
    }

    /**
     * Same write as addRecordForColumn, fixed to the installer record columns; it serves both
     * addInstallerState and updateInstallerState.
     */
    private synchronized void addInstallerStateRecord(StateRecord rec) throws IOException {
        String clustername = rec.getClusterName();
        LOG.debug("addInstallerStateRecord: updating db for {}:{}", clustername, INSTALLER_RECORD_COLUMN_NAME);
        Map<String, byte[]> valueMap = new HashMap();
        valueMap.put(INSTALLER_RECORD_COLUMN_NAME, rec.toByteArray());
        byte[] ba = BigInteger.valueOf(rec.getCksum()).toByteArray();
        valueMap.put(INSTALLER_RECORD_CKSUM_COLUMN_NAME, ba);
        this.addRecord(clustername, valueMap);
        this.installerMap.updateColumnCksum(clustername, INSTALLER_RECORD_COLUMN_NAME, rec.getCksum());
    }

    /**
     * Same write fixed to the infra record columns; it serves both addInfraState and
     * updateInfraState.
     */
    private synchronized void addInfraStateRecord(StateRecord rec) throws IOException {
        String clustername = rec.getClusterName();
        LOG.debug("addInfraStateRecord: updating db for {}:{}", clustername, INFRA_RECORD_COLUMN_NAME);
        Map<String, byte[]> valueMap = new HashMap();
        valueMap.put(INFRA_RECORD_COLUMN_NAME, rec.toByteArray());
        byte[] ba = BigInteger.valueOf(rec.getCksum()).toByteArray();
        valueMap.put(INFRA_RECORD_CKSUM_COLUMN_NAME, ba);
        this.addRecord(clustername, valueMap);
        this.installerMap.updateColumnCksum(clustername, INFRA_RECORD_COLUMN_NAME, rec.getCksum());
    }

    /**
     * Reads every column of the cluster's row and parses only the one named recordType, skipping
     * the rest, checksum columns included. Returns null when the read gives a null or empty map,
     * when the column is absent, or when its value fails to parse. Only an IOException from the
     * table read propagates.
     */
    private synchronized StateRecord getRecordFromDb(String clustername, String recordType) throws IOException {
        Map<String, byte[]> valueMap = null;
        StateRecord retVal = null;

        try {
            valueMap = this.installerDb.MultiColumnGet(clustername.getBytes());
            if (valueMap == null) {
                LOG.error("getRecordFromDb: error in scanning installer, null value map");
                return null;
            }

            if (valueMap.size() == 0) {
                LOG.error("getRecordFromDb: error in scanning installer table, empty value map");
                return null;
            }

            Iterator iterator = valueMap.entrySet().iterator();

            while(iterator.hasNext()) {
                Entry<String, byte[]> entry = (Entry)iterator.next();
                String colname = entry.getKey();
                // Checksum columns and other record kinds land here and are skipped.
                if (!recordType.equals(colname)) {
                    LOG.debug("getRecordFromDb: ignoring columns: " + colname);
                } else {
                    retVal = StateRecord.parseFrom(entry.getValue());
                    LOG.debug("getRecordFromDb: got record for {}:{}, contains: {}:{}", new Object[]{clustername, recordType, retVal.getClusterName(), Long.toUnsignedString(retVal.getCksum())});
                    break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // A corrupt value is reported as not found rather than as an error, so callers answer
            // status 2 instead of 5.
            LOG.error("getRecordFromDb: caught InvalidProtocolBufferException. ", e);
            return null;
        } catch (IOException e) {
            LOG.error("getRecordFromDb: caught IOException. " + e.getMessage());
            LOG.debug("getRecordFromDb: caught IOException. ", e);
            throw e;
        }

        return retVal;
    }

    /**
     * Looks up only the infra record column of the cluster's row; null means no usable record.
     */
    private StateRecord getInfraRecord(String clustername) throws IOException {
        return this.getRecordFromDb(clustername, INFRA_RECORD_COLUMN_NAME);
    }

    /**
     * Looks up only the installer record column of the cluster's row; null means no usable record.
     */
    private StateRecord getInstallerRecord(String clustername) throws IOException {
        return this.getRecordFromDb(clustername, INSTALLER_RECORD_COLUMN_NAME);
    }

    /**
     * Deletes the cluster's whole row. Unlike the column removers, it does not touch the in-memory
     * map.
     */
    private synchronized void remCluster(String clustername) throws IOException {
        this.installerDb.Delete(clustername.getBytes());
    }

    /**
     * Deletes one column from the cluster's row. The callers delete a data column and its checksum
     * column back to back.
     */
    private synchronized void remColumn(String clustername, String colName) throws IOException {
        this.installerDb.Delete(clustername.getBytes(), colName);
    }

    /**
     * Removes both installer record columns, then passes checksum 0 for that column to the
     * in-memory map. If the first delete throws, neither the second delete nor the map update
     * runs.
     */
    private synchronized void removeInstallerRecord(String clustername) throws IOException {
        this.remColumn(clustername, INSTALLER_RECORD_COLUMN_NAME);
        this.remColumn(clustername, INSTALLER_RECORD_CKSUM_COLUMN_NAME);
        this.installerMap.updateColumnCksum(clustername, INSTALLER_RECORD_COLUMN_NAME, 0L);
    }

    /**
     * Private overload called by the public updateInstallerTableRecord handler. The enum value
     * picks both the data column name and the checksum column name.
     */
    private synchronized void updateInstallerTableRecord(StateRecord rec, InstallerTableColumns col) throws IOException {
        String colName = getNameForColumn(col);
        String cksumColName = getNameForCksumColumn(col);
        String clustername = rec.getClusterName();
        LOG.debug("updateInstallerTableRecord: updating db for {}:{}", clustername, colName);
        Map<String, byte[]> valueMap = new HashMap();
        valueMap.put(colName, rec.toByteArray());
        byte[] ba = BigInteger.valueOf(rec.getCksum()).toByteArray();
        valueMap.put(cksumColName, ba);
        this.addRecord(clustername, valueMap);
        // The map follows the table only after Put has returned.
        this.installerMap.updateColumnCksum(clustername, colName, rec.getCksum());
    }

    /**
     * Private overload used by the remove handler and by handlePeriodicPull for clusters missing
     * from a received snapshot. It deletes the data column, then its checksum column, then passes
     * checksum 0 to the in-memory map.
     */
    private synchronized void removeInstallerTableRecord(String clustername, InstallerTableColumns col) throws IOException {
        String colName = getNameForColumn(col);
        String cksumColName = getNameForCksumColumn(col);
        this.remColumn(clustername, colName);
        this.remColumn(clustername, cksumColName);
        this.installerMap.updateColumnCksum(clustername, colName, 0L);
    }

    private synchronized void removeInfraRecord(String clustername) throws IOException {
        this.remColumn(clustername, INFRA_RECORD_COLUMN_NAME);
        this.remColumn(clustername, INFRA_RECORD_CKSUM_COLUMN_NAME);
        this.installerMap.updateColumnCksum(clustername, INFRA_RECORD_COLUMN_NAME, 0L);
    }

    /**
     * Translates the enum into the data column name read from tableDefaults, giving the same
     * strings as the constants above. An enum value outside the seven cases is logged and yields
     * null.
     */
    private static String getNameForColumn(InstallerTableColumns col) {
        String retval = null;
        switch(col) {
        case InstallerState:
            retval = tableDefaults.getInstallerRecordColumnName();
            break;
        case InfraState:
            retval = tableDefaults.getInfraRecordColumnName();
            break;
        case DeploymentInfo:
            retval = tableDefaults.getDeploymentInfoColumnName();
            break;
        case InstallInfo:
            retval = tableDefaults.getInstallInfoColumnName();
            break;
        case UpgradeInfo:
            retval = tableDefaults.getUpgradeInfoColumnName();
            break;
        case FabricInfo:
            retval = tableDefaults.getFabricInfoColumnName();
            break;
        case ClusterKeyInfo:
            retval = tableDefaults.getClusterKeyColumnName();
            break;
        default:
            LOG.info("getNameForColumn: unexpected columns " + col.toString());
        }

        LOG.debug("getNameForColumn: for column: {}, returning name: {}.", col, retval);
        return retval;
    }

    /**
     * Checksum-column counterpart of getNameForColumn; a null column or an unexpected value yields
     * null.
     */
    private static String getNameForCksumColumn(InstallerTableColumns col) {
        if (col == null) {
            return null;
        }

        switch(col) {
        case InstallerState:
            return tableDefaults.getInstallerRecordCksumColumnName();
        case InfraState:
            return tableDefaults.getInfraRecordCksumColumnName();
        case DeploymentInfo:
            return tableDefaults.getDeploymentInfoCksumColumnName();
        case InstallInfo:
            return tableDefaults.getInstallInfoCksumColumnName();
        case UpgradeInfo:
            return tableDefaults.getUpgradeInfoCksumColumnName();
        case FabricInfo:
            return tableDefaults.getFabricInfoCksumColumnName();
        case ClusterKeyInfo:
            return tableDefaults.getClusterKeyCksumColumnName();
        default:
            LOG.error("getNameForCksumColumn: unexpected columns " + col.toString());
            return null;
        }
    }

    /**
     * Reverse lookup from a data column name to the enum. The name's position in
     * TABLE_COLUMN_NAMES is the enum number: the infra record column at index 2 gives
     * InstallerTableColumns.valueOf(2). Checksum column names and unknown strings give null.
     */
    private static InstallerTableColumns getColumnFromColumnName(String colname) {
        if (colname == null) {
            return null;
        } else {
            // Starts at 1 to skip the placeholder at index 0.
            for(int i = 1; i < TABLE_COLUMN_NAMES.length; ++i) {
                if (colname.equals(TABLE_COLUMN_NAMES[i])) {
                    return InstallerTableColumns.valueOf(i);
                }
            }

            return null;
        }
    }

    /**
     * Chains the two lookups: data column name to enum, then enum to checksum column name. A null
     * at either step gives null.
     */
    private static String getCksumColumForColumn(String colname) {
        InstallerTableColumns col = getColumnFromColumnName(colname);
        return col == null ? null : getNameForCksumColumn(col);
    }

    /**
     * Stores a record in any data column. A record for the local cluster passes the checks; a
     * record for another cluster passes only when this cluster is group primary and the other
     * cluster is a Global Namespace member. Status 11 is returned when the table is not
     * initialized, 22 when a check fails, 5 on an I/O failure and 0 on success.
     */
    public InstallerTableUpdateResponse updateInstallerTableRecord(InstallerTableUpdateRequest req) {
        if (!this.isInited()) {
            String msg = "Updating InstallerTable failed. failed to initialize installerDb";
            LOG.error("updateInstallerTableRecord failed. " + msg);
            return InstallerTableUpdateResponse.newBuilder().setStatus(11).setErrMsg(msg).build();
        } else {
            String clustername = req.getRecord().getClusterName();
            String locClusterName = conf.getClusterName();
            // An exact, case-sensitive name comparison decides the local case.
            boolean isLocClstrReq = locClusterName.equals(clustername);
            boolean hasPrimaryRole = this.clusterGroup.isClusterGroupPrimary();
            // A record for cluster b arriving at non-primary cluster a fails here with status 22.
            // The same request at a primary a goes on to the membership check.
            if (!isLocClstrReq && !hasPrimaryRole) {
                String msg = "Cluster is not cluster group primary and request not from local cluster";
                LOG.error("updateInstallerTableRecord: Updating InstallerTable failed. " + msg);
                return InstallerTableUpdateResponse.newBuilder().setStatus(22).setErrMsg(msg).build();
            } else if (!isLocClstrReq && !this.clusterGroup.isGnsMember(clustername)) {
                String msg = "Updating InstallerTable failed. Cluster not member of Global Namespace";
                LOG.error("updateInstallerTableRecord failed. " + msg);
                return InstallerTableUpdateResponse.newBuilder().setStatus(22).setErrMsg(msg).build();
            } else {
                try {
                    // Resolves to the private overload, since the arguments are a StateRecord and
                    // an InstallerTableColumns.
                    this.updateInstallerTableRecord(req.getRecord(), req.getColumn());
                    LOG.debug("updateInstallerTableRecord: successfully updated cluster {}, column {}", clustername, getNameForColumn(req.getColumn()));
                } catch (IOException e) {
                    String msg = "Adding InstallerState failed." + e.getMessage();
                    LOG.error("addInstallerState: IOException: " + msg);
                    return InstallerTableUpdateResponse.newBuilder().setStatus(5).setErrMsg(msg).build();
                }

                return InstallerTableUpdateResponse.newBuilder().setStatus(0).build();
            }
        }
    }

    /**
     * Serves one column of one cluster, checking the in-memory map first. A record the map does
     * not list is reported as status 2 without reading the table. A map hit the table cannot
     * supply is also status 2, and an I/O failure is status 5.
     */
    public InstallerTableGetResponse getInstallerTableRecord(InstallerTableGetRequest req) {
        if (!this.isInited()) {
            String msg = "Geting record from Installer table failed. failed to initialize installerDb";
            LOG.error("getInstallerState failed. " + msg);
            return InstallerTableGetResponse.newBuilder().setStatus(11).setErrMsg(msg).build();
        } else {
            String clustername = req.getClustername();
            String colname = getNameForColumn(req.getColumn());

            try {
                if (!this.installerMap.isRecPresent(clustername, colname)) {
                    this.installerMap.dumpMap();
                    String msg = "Entry not found for: " + clustername + ":" + colname;
                    LOG.warn("getInstallerTableRecord: Getting record from Installer table failed. " + msg);
                    return InstallerTableGetResponse.newBuilder().setStatus(2).setErrMsg(msg).build();
                } else {
                    StateRecord rec = this.getRecordFromDb(clustername, colname);
                    if (rec == null) {
                        String msg = "record from Installer table for clustername " + clustername + ":" + colname + " not found.";
                        LOG.error("getInstallerState: Failed to fetch installer record. " + msg);
                        return InstallerTableGetResponse.newBuilder().setStatus(2).setErrMsg(msg).build();
                    } else {
                        return InstallerTableGetResponse.newBuilder().setStatus(0).setRecord(rec).build();
                    }
                }
            } catch (IOException e) {
                String msg = "Geting record from Installer table failed." + e.getMessage();
                LOG.error("getInstallerState: IOException: " + msg);
                return InstallerTableGetResponse.newBuilder().setStatus(5).setErrMsg(msg).build();
            }
        }
    }

    /**
     * Removes one column of one cluster after the in-memory map confirms it. Unlike the update
     * handler, it applies no local, primary or membership check. Status 2 when absent, 5 on I/O
     * failure, 0 on success.
     */
    public InstallerTableRemoveResponse removeInstallerTableRecord(InstallerTableRemoveRequest req) {
        if (!this.isInited()) {
            String msg = "Removing record from Installer table failed. failed to initialize installerDb";
            LOG.error("removeInstallerTableRecord failed. " + msg);
            return InstallerTableRemoveResponse.newBuilder().setStatus(11).setErrMsg(msg).build();
        } else {
            String clustername = req.getClustername();
            String colname = getNameForColumn(req.getColumn());
            // Presence is judged from the in-memory map alone, so a row the map does not list is
            // reported as status 2 even if the table holds it.
            if (!this.installerMap.isRecPresent(clustername, colname)) {
                this.installerMap.dumpMap();
                String msg = "Removing record from Installer table failed. Entry not found for cluster: " + clustername + ", column: " + colname;
                LOG.error("removeInstallerTableRecord failed. " + msg);
                return InstallerTableRemoveResponse.newBuilder().setStatus(2).setErrMsg(msg).build();
            } else {
                try {
                    // Passes the enum to the private overload, which resolves the data and
                    // checksum column names itself.
                    this.removeInstallerTableRecord(clustername, req.getColumn());
                    LOG.debug("removeInstallerTableRecord: success removing column {} for cluster {}", getNameForColumn(req.getColumn()), clustername);
                    return InstallerTableRemoveResponse.newBuilder().setStatus(0).build();
                } catch (IOException e) {
                    String msg = "Removing record from Installer table failed." + e.getMessage();
                    LOG.error("removeInstallerTableRecord: IOException: " + msg);
                    return InstallerTableRemoveResponse.newBuilder().setStatus(5).setErrMsg(msg).build();
                }
            }
        }
    }

    /**
     * Stores the installer record under the same local, primary and membership rules and status
     * codes as updateInstallerTableRecord.
     */
    public InstallerStateAddResponse addInstallerState(InstallerStateAddRequest req) {
        if (!this.isInited()) {
            String msg = "Adding InstallerState failed. failed to initialize installerDb";
            LOG.error("addInstallerState failed. " + msg);
            return InstallerStateAddResponse.newBuilder().setStatus(11).setErrMsg(msg).build();
        } else {
            String clustername = req.getRecord().getClusterName();
            String locClusterName = conf.getClusterName();
            boolean isLocClstrReq = locClusterName.equals(clustername);
            boolean hasPrimaryRole = this.clusterGroup.isClusterGroupPrimary();
            if (!isLocClstrReq && !hasPrimaryRole) {
                String msg = "Cluster is not cluster group primary and request not from local cluster";
                LOG.error("addInstallerState: Adding InstallerState failed. " + msg);
                return InstallerStateAddResponse.newBuilder().setStatus(22).setErrMsg(msg).build();
            } else if (!isLocClstrReq && !this.clusterGroup.isGnsMember(clustername)) {
                String msg = "Adding InstallerState failed. Cluster not member of Global Namespace";
                LOG.error("addInstallerState failed. " + msg);
                return InstallerStateAddResponse.newBuilder().setStatus(22).setErrMsg(msg).build();
            } else {
                try {
                    this.addInstallerStateRecord(req.getRecord());
                    LOG.debug("addInstallerState: successfully added cluster " + clustername);
                } catch (IOException e) {
                    String msg = "Adding InstallerState failed." + e.getMessage();
                    LOG.error("addInstallerState: IOException: " + msg);
                    return InstallerStateAddResponse.newBuilder().setStatus(5).setErrMsg(msg).build();
                }

                return InstallerStateAddResponse.newBuilder().setStatus(0).build();
            }
        }
    }

    /**
     * Pushes this cluster's own record for one column to the group primary. With no local record
     * in the map, it asks the primary to delete that column for this cluster instead; this branch
     * comes before the role check. Otherwise it reads the record from the table and sends an
     * InstallerTableUpdateRequest, unless this cluster is the primary itself. Failures are only
     * logged.
     */
    private synchronized void pushLocRecForColumn(String col) {
        String locClusterName = conf.getClusterName();
        StateRecord locRec = null;
        boolean isRecPresent = this.installerMap.isRecPresent(locClusterName, col);
        if (!isRecPresent) {
            LOG.info("pushLocRecForColumn: local record for {} not found. Trying to delete from primary.", col);
            this.pushRecordDelete(locClusterName, col);
        } else {
            try {
                // The map said the record exists, but the table read can still return null for an
                // empty row or unparsable value; that case is logged below.
                locRec = this.getRecordFromDb(locClusterName, col);
            } catch (IOException e) {
                LOG.error("pushLocRecForColumn: IOException: failed to get local record for col {}", col);
                return;
            }

            if (locRec == null) {
                LOG.error("pushLocRecForColumn: failed to read from db, column {} for localhost.", col);
            } else {
                String primaryClusterName = this.clusterGroup.getClusterGroupPrimary().getClusterName();
                // When the primary is this cluster, the RPC target would be this cluster, so
                // nothing is sent.
                if (primaryClusterName.equals(locClusterName)) {
                    LOG.info("pushLocRecForColumn: we are cluster group primary. nothing to do.");
                } else {
                    // Converts the name back to the enum the request carries; an unrecognized name
                    // stops the push.
                    InstallerTableColumns column = getColumnFromColumnName(col);
                    if (column == null) {
                        LOG.error("pushLocRecForColumn: invalid column name {}", col);
                    } else {
                        // Carries the local record unchanged, so the update sends the local
                        // checksum along with the record.
                        InstallerTableUpdateRequest req = InstallerTableUpdateRequest.newBuilder().setCreds(this.buildRootCredentials()).setRecord(locRec).setColumn(column).build();

                        try {
                            byte[] data = null;
                            // A null reply is treated as a failed connection to the primary's CLDB
                            // and ends the push.
                            data = rpcCommonUtil.sendRequest(primaryClusterName, MapRProgramId.CldbProgramId.getNumber(), CLDBProg.InstallerTableUpdateProc.getNumber(), req, InstallerTableUpdateResponse.class, ServerKeyType.ClusterKey, 50);
                            if (data == null) {
                                String msg = "InstallerTableUpdateProc failed for column {}." + col + ". Couldn't connect to the CLDB service on primary cluster " + primaryClusterName;
                                LOG.error(msg);
                                return;
                            }

                            // A non-zero status from the primary is only logged; the local record
                            // stays as it is.
                            InstallerTableUpdateResponse resp = InstallerTableUpdateResponse.parseFrom(data);
                            if (resp.getStatus() != 0) {
                                LOG.error("pushLocRecForColumn: InstallerTableUpdateProc failed: status:{}, err:{}", resp.getStatus(), resp.getErrMsg());
                            }

                            LOG.debug("pushLocRecForColumn: success adding local installer state. " + resp.toString().replaceAll("[\n]{1,}", " "));
                        } catch (Exception e) {
                            LOG.error("pushLocRecForColumn: InstallerStateAddProc failed." + "Exception while sending RPC to cluster {}", primaryClusterName, e);
                            LOG.error("pushLocRecForColumn: we shouldn't be here.");
                        }

                    }
                }
            }
        }
    }

    /**
     * Asks the group primary to remove one column of the given cluster with an
     * InstallerTableRemoveRequest. A null reply, a non-zero status or any exception raised inside
     * the try is logged and swallowed.
     */
    private void pushRecordDelete(String clustername, String colname) {
        String primaryClusterName = this.clusterGroup.getClusterGroupPrimary().getClusterName();
        InstallerTableColumns col = getColumnFromColumnName(colname);
        // colname must map to an enum value. Protobuf builders throw NullPointerException for a
        // null enum, and this line runs outside the try below.
        InstallerTableRemoveRequest req = InstallerTableRemoveRequest.newBuilder().setCreds(this.buildRootCredentials()).setClustername(clustername).setColumn(col).build();

        try {
            byte[] data = rpcCommonUtil.sendRequest(primaryClusterName, MapRProgramId.CldbProgramId.getNumber(), CLDBProg.InstallerTableRemoveProc.getNumber(), req, InstallerTableRemoveResponse.class, ServerKeyType.ClusterKey, 50);
            if (data == null) {
                String msg = "pushRecordDelete failed for column {}." + colname + ". Couldn't connect to the CLDB service on primary cluster " + primaryClusterName;
                LOG.error(msg);
                return;
            }

            InstallerTableRemoveResponse resp = InstallerTableRemoveResponse.parseFrom(data);
            if (resp.getStatus() != 0) {
                LOG.error("pushRecordDelete: InstallerTableRemoveProc failed: status:{}, err:{}", resp.getStatus(), resp.getErrMsg());
            }
        } catch (Exception e) {
            LOG.error("pushRecordDelete: InstallerTableRemoveProc failed." + "Exception while sending RPC to cluster {}", primaryClusterName, e);
        }

    }

    /**
     * Overwrites the installer record for any Global Namespace member, without the local or
     * primary check of addInstallerState. A local-cluster record is also rejected with status 22
     * unless isGnsMember accepts it.
     */
    public InstallerStateUpdateResponse updateInstallerState(InstallerStateUpdateRequest req) {
        if (!this.isInited()) {
            String msg = "Updating InstallerState failed. failed to initialize installerDb";
            LOG.error("updateInstallerState failed. " + msg);
            return InstallerStateUpdateResponse.newBuilder().setStatus(11).setErrMsg(msg).build();
        } else {
            String clustername = req.getRecord().getClusterName();
            if (!this.clusterGroup.isGnsMember(clustername)) {
                String msg = "Updating InstallerState failed. Cluster not member of Global Namespace";
                LOG.error("addInstallerState failed. " + msg);
                return InstallerStateUpdateResponse.newBuilder().setStatus(22).setErrMsg(msg).build();
            } else {
                try {
                    this.addInstallerStateRecord(req.getRecord());
                    LOG.debug("updateInstallerState: successfully added cluster " + clustername);
                } catch (IOException e) {
                    String msg = "Updating InstallerState failed." + e.getMessage();
                    LOG.error("updateInstallerState: IOException: " + msg);
                    return InstallerStateUpdateResponse.newBuilder().setStatus(5).setErrMsg(msg).build();
                }

                return InstallerStateUpdateResponse.newBuilder().setStatus(0).build();
            }
        }
    }

    /**
     * Removes the installer record columns once the in-memory map confirms they exist. There is no
     * role or membership check.
     */
    public InstallerStateRemoveResponse removeInstallerState(InstallerStateRemoveRequest req) {
        if (!this.isInited()) {
            String msg = "Removing InstallerState failed. failed to initialize installerDb";
            LOG.error("removeInstallerState failed. " + msg);
            return InstallerStateRemoveResponse.newBuilder().setStatus(11).setErrMsg(msg).build();
        } else {
            String clustername = req.getClustername();
            if (!this.installerMap.isRecPresent(clustername, INSTALLER_RECORD_COLUMN_NAME)) {
                this.installerMap.dumpMap();
                String msg = "Remove InstallerState failed. Entry not found";
                LOG.error("removeInstallerState failed. " + msg);
                return InstallerStateRemoveResponse.newBuilder().setStatus(2).setErrMsg(msg).build();
            } else {
                try {
                    this.removeInstallerRecord(clustername);
                    LOG.debug("removeInstallerState: success removing " + req.toString().replaceAll("[\n]{1,}", " "));
                    return InstallerStateRemoveResponse.newBuilder().setStatus(0).build();
                } catch (IOException e) {
                    String msg = "Removing InstallerState failed." + e.getMessage();
                    LOG.error("removeInstallerState: IOException: " + msg);
                    return InstallerStateRemoveResponse.newBuilder().setStatus(5).setErrMsg(msg).build();
                }
            }
        }
    }

    /**
     * Reads the table directly, without checking the in-memory map first. A null record (empty
     * read or unparsable value) gives status 2.
     */
    public InstallerStateGetResponse getInstallerState(InstallerStateGetRequest req) {
        if (!this.isInited()) {
            String msg = "Geting InstallerState failed. failed to initialize installerDb";
            LOG.error("getInstallerState failed. " + msg);
            return InstallerStateGetResponse.newBuilder().setStatus(11).setErrMsg(msg).build();
        } else {
            String clustername = req.getClustername();

            try {
                StateRecord rec = this.getInstallerRecord(clustername);
                if (rec == null) {
                    String msg = "installerState for clustername " + clustername + " not found.";
                    LOG.error("getInstallerState: Failed to fetch installer record. " + msg);
                    return InstallerStateGetResponse.newBuilder().setStatus(2).setErrMsg(msg).build();
                } else {
                    return InstallerStateGetResponse.newBuilder().setStatus(0).setRecord(rec).build();
                }
            } catch (IOException e) {
                String msg = "Geting InstallerState failed." + e.getMessage();
                LOG.error("getInstallerState: IOException: " + msg);
                return InstallerStateGetResponse.newBuilder().setStatus(5).setErrMsg(msg).build();
            }
        }
    }

    /**
     * Infra-record counterpart of addInstallerState, with the same local, primary and membership
     * rules and status codes.
     */
    public InfraStateAddResponse addInfraState(InfraStateAddRequest req) {
        if (!this.isInited()) {
            String msg = "Adding Insfratate failed. failed to initialize installerDb";
            LOG.error("addInfraState failed. " + msg);
            return InfraStateAddResponse.newBuilder().setStatus(11).setErrMsg(msg).build();
        } else {
            String clustername = req.getRecord().getClusterName();
            String locClusterName = conf.getClusterName();
            boolean isLocClstrReq = locClusterName.equals(clustername);
            boolean hasPrimaryRole = this.clusterGroup.isClusterGroupPrimary();
            if (!isLocClstrReq && !hasPrimaryRole) {
                String msg = "Cluster is not cluster group primary and request not from local cluster";
                LOG.error("addInfraState: Adding InfraState failed. " + msg);
                return InfraStateAddResponse.newBuilder().setStatus(22).setErrMsg(msg).build();
            } else if (!isLocClstrReq && !this.clusterGroup.isGnsMember(clustername)) {
                String msg = "Adding InfraState failed. Cluster not member of Global Namespace";
                LOG.error("addInfraState failed. " + msg);
                return InfraStateAddResponse.newBuilder().setStatus(22).setErrMsg(msg).build();
            } else {
                try {
                    this.addInfraStateRecord(req.getRecord());
                    LOG.debug("addInfraState: successfully added cluster " + clustername);
                } catch (IOException e) {
                    String msg = "Adding InfraState failed." + e.getMessage();
                    LOG.error("addInfraState: IOException: " + msg);
                    return InfraStateAddResponse.newBuilder().setStatus(5).setErrMsg(msg).build();
                }

                return InfraStateAddResponse.newBuilder().setStatus(0).build();
            }
        }
    }

    /**
     * Infra-record counterpart of updateInstallerState: only the membership check applies.
     */
    public InfraStateUpdateResponse updateInfraState(InfraStateUpdateRequest req) {
        if (!this.isInited()) {
            String msg = "Updating InfraState failed. failed to initialize installerDb";
            LOG.error("updateInfraState failed. " + msg);
            return InfraStateUpdateResponse.newBuilder().setStatus(11).setErrMsg(msg).build();
        } else {
            String clustername = req.getRecord().getClusterName();
            if (!this.clusterGroup.isGnsMember(clustername)) {
                String msg = "Updating InfraState failed. Cluster not member of Global Namespace";
                LOG.error("addInstallerState failed. " + msg);
                return InfraStateUpdateResponse.newBuilder().setStatus(22).setErrMsg(msg).build();
            } else {
                try {
                    this.addInfraStateRecord(req.getRecord());
                    LOG.debug("updateInfraState: successfully added cluster " + clustername);
                } catch (IOException e) {
                    String msg = "Updating InfraState failed." + e.getMessage();
                    LOG.error("updateInfraState: IOException: " + msg);
                    return InfraStateUpdateResponse.newBuilder().setStatus(5).setErrMsg(msg).build();
                }

                return InfraStateUpdateResponse.newBuilder().setStatus(0).build();
            }
        }
    }

    /**
     * Infra-record counterpart of removeInstallerState, gated only by the in-memory presence
     * check.
     */
    public InfraStateRemoveResponse removeInfraState(InfraStateRemoveRequest req) {
        if (!this.isInited()) {
            String msg = "Removing InfraState failed. failed to initialize installerDb";
            LOG.error("removeInfraState failed. " + msg);
            return InfraStateRemoveResponse.newBuilder().setStatus(11).setErrMsg(msg).build();
        } else {
            String clustername = req.getClustername();
            if (!this.installerMap.isRecPresent(clustername, INFRA_RECORD_COLUMN_NAME)) {
                String msg = "Remove InfraState failed. Entry not found";
                this.installerMap.dumpMap();
                LOG.error("removeInfraState failed. " + msg);
                return InfraStateRemoveResponse.newBuilder().setStatus(2).setErrMsg(msg).build();
            } else {
                try {
                    this.removeInfraRecord(clustername);
                    LOG.debug("removeInfraState: success removing " + req.toString().replaceAll("[\n]{1,}", " "));
                    return InfraStateRemoveResponse.newBuilder().setStatus(0).build();
                } catch (IOException e) {
                    String msg = "Removing InfraState failed." + e.getMessage();
                    LOG.error("removeInfraState: IOException: " + msg);
                    return InfraStateRemoveResponse.newBuilder().setStatus(5).setErrMsg(msg).build();
                }
            }
        }
    }

    /**
     * Infra-record counterpart of getInstallerState; it reads the table without checking the
     * in-memory map.
     */
    public InfraStateGetResponse getInfraState(InfraStateGetRequest req) {
        if (!this.isInited()) {
            String msg = "Getting InfraState failed. failed to initialize installerDb";
            LOG.error("getInfraState failed. " + msg);
            return InfraStateGetResponse.newBuilder().setStatus(11).setErrMsg(msg).build();
        } else {
            String clustername = req.getClustername();

            try {
                StateRecord rec = this.getInfraRecord(clustername);
                if (rec == null) {
                    String msg = "infraState for cluster " + clustername + " not found.";
                    LOG.error("getInfraState: " + msg);
                    return InfraStateGetResponse.newBuilder().setStatus(2).setErrMsg(msg).build();
                } else {
                    return InfraStateGetResponse.newBuilder().setStatus(0).setRecord(rec).build();
                }
            } catch (IOException e) {
                String msg = "Getting InfraState failed." + e.getMessage();
                LOG.error("getInfraState: IOException: " + msg);
                return InfraStateGetResponse.newBuilder().setStatus(5).setErrMsg(msg).build();
            }
        }
    }

    /**
     * Credentials attached to each outgoing RPC in this class: user name root, uid 0 and a single
     * gid 0.
     */
    private CredentialsMsg buildRootCredentials() {
        CredentialsMsg.Builder credsBuilder = CredentialsMsg.newBuilder().setUserName("root").setUid(0).addGids(0);
        return credsBuilder.build();
    }

    /**
     * Compares a received list of records for one column with the in-memory map. The returned
     * fetch list holds clusters whose local record is missing or has a different checksum, plus
     * the local cluster when the list omits it but a local record exists. Locally known clusters
     * absent from the list go to deleteList. Example: received a:10 and b:20, local a:10, c:5 and
     * L:7 with L local → fetch b and L, delete c and L.
     */
    private List<String> getPendingClustersForColumn(List<StateRecord> records, String colname, List<String> deleteList) {
        // Each received cluster is removed from this set below, so what remains are the clusters
        // known locally that the sender did not list.
        Set<String> clustersWithCol = this.installerMap.getClustersWithColumn(colname);
        boolean entryInRecvdList = false;
        String locClusterName = conf.getClusterName();
        List<String> fetchList = new ArrayList();
        Iterator recordIterator = records.iterator();

        while(recordIterator.hasNext()) {
            StateRecord rec = (StateRecord)recordIterator.next();
            String cluster = rec.getClusterName();
            clustersWithCol.remove(cluster);
            LOG.debug("getPendingClustersForColumn: processing cluster {} for column {}", cluster, colname);
            // Marks the local cluster as covered by the list, which skips the fallback after the
            // loop; the checksum test below still decides whether it is fetched.
            if (cluster.equals(locClusterName)) {
                entryInRecvdList = true;
            }

            StateRecord locrec = this.installerMap.getColumnRecord(cluster, colname);
            // A null local record covers a cluster seen for the first time. A cluster listed twice
            // in the received records can be added once per occurrence.
            if (locrec == null || locrec.getCksum() != rec.getCksum()) {
                fetchList.add(cluster);
            }
        }

        // When the local cluster is missing from the received list but has a local record, it is
        // queued, which leads handlePeriodicPull to push that record.
        if (!entryInRecvdList) {
            StateRecord locrec = this.installerMap.getColumnRecord(locClusterName, colname);
            if (locrec != null) {
                fetchList.add(locClusterName);
                LOG.debug("getPendingClustersForColumn: added local cluster " + locClusterName);
            }
        }

        // This can include the local cluster; handlePeriodicPull skips it when deleting.
        if (!clustersWithCol.isEmpty()) {
            deleteList.addAll(clustersWithCol);
        }

        return fetchList;
    }

    /**
     * Picks the list in the sync message that matches a data column name. Any other name gives
     * null, which handlePeriodicPull logs and skips.
     */
    private List<StateRecord> getColRecsFromSyncInfo(InstallerSyncInfo syncInfo, String col) {
        if (col.equals(INSTALLER_RECORD_COLUMN_NAME)) {
            return syncInfo.getInstallerStatesList();
        } else if (col.equals(INFRA_RECORD_COLUMN_NAME)) {
            return syncInfo.getInfraStatesList();
        } else if (col.equals(DEPLOYMENT_INFO_COLUMN_NAME)) {
            return syncInfo.getDeploymentInfosList();
        } else if (col.equals(INSTALL_INFO_COLUMN_NAME)) {
            return syncInfo.getInstallInfosList();
        } else if (col.equals(UPGRADE_INFO_COLUMN_NAME)) {
            return syncInfo.getUpgradeInfosList();
        } else if (col.equals(FABRIC_INFO_COLUMN_NAME)) {
            return syncInfo.getFabricInfosList();
        } else if (col.equals(CLUSTER_KEY_COLUMN_NAME)) {
            return syncInfo.getClusterKeysList();
        } else {
            LOG.error("getColRecsFromSyncInfo: unsupported column name {}.", col);
            return null;
        }
    }

    /**
     * Reconciles the local table with a received sync snapshot, column by column in
     * TABLE_COLUMN_NAMES order. In each column, other clusters' records that are new or have a
     * changed checksum are pulled one at a time from the group primary and written locally. Other
     * clusters absent from the snapshot lose that column locally. The local cluster is never
     * pulled or deleted here; its columns are collected and pushed to the primary after all
     * columns are processed, and each failure is logged before the loop moves on.
     */
    public void handlePeriodicPull(InstallerSyncInfo syncInfo) {
        if (!this.isInited()) {
            LOG.error("handlePeriodicPull: ignored, failed to initialize installerDb");
        } else if (syncInfo == null) {
            LOG.error("handlePeriodicPull: syncInfo is null, returning.");
        } else if (syncInfo.getStatus() != 0) {
            LOG.error("handlePeriodicPull: syncInfo has status {}, returning.", syncInfo.getStatus());
        } else {
            // Looked up once per call, so every pull in this pass goes to the same primary.
            String primary = this.clusterGroup.getClusterGroupPrimary().getClusterName();
            String locClusterName = conf.getClusterName();
            List<String> pushColumns = new ArrayList();

            String colname;
            List<StateRecord> records;
            // Index 0 is the placeholder and is skipped.
            for(int i = 1; i < TABLE_COLUMN_NAMES.length; ++i) {
                colname = TABLE_COLUMN_NAMES[i];
                records = this.getColRecsFromSyncInfo(syncInfo, colname);
                if (records == null) {
                    LOG.info("handlePeriodicPull: no records found for column {}", colname);
                } else {
                    List<String> deleteList = new ArrayList();
                    // deleteList is filled by the call as a second output.
                    List<String> fetchList = this.getPendingClustersForColumn(records, colname, deleteList);
                    LOG.debug("handlePeriodicPull: Column: {}, fetchList: {}", colname, fetchList.toString());
                    Iterator fetchIterator = fetchList.iterator();

                    while(fetchIterator.hasNext()) {
                        String clname = (String)fetchIterator.next();
                        // The local cluster's record is not pulled; instead the column is queued
                        // for pushLocRecForColumn, so the primary receives the local copy. A
                        // column can be queued twice if the snapshot lists the local cluster
                        // twice.
                        if (clname.equals(locClusterName)) {
                            pushColumns.add(colname);
                        } else {
                            try {
                                // Gives null on an invalid column, a failed connection or any
                                // exception, which lands in the first branch below.
                                InstallerTableGetResponse resp = this.pullColForCluster(primary, clname, colname);
                                if (resp == null) {
                                    LOG.error("handlePeriodicPull: failed to pull installer state, response is null.");
                                } else if (resp.getStatus() != 0) {
                                    LOG.error("handlePeriodicPull: failed to pull {}:{}, status:{}, err:{}", new Object[]{clname, colname, resp.getStatus(), resp.getErrMsg()});
                                } else {
                                    // The row key comes from the pulled record's own cluster name,
                                    // not from clname, so the write goes to the row the record
                                    // names.
                                    this.addRecordForColumn(resp.getRecord(), colname);
                                    LOG.debug("handlePeriodicPull: successfully updated column {} for cluster {}", colname, clname);
                                }
                            } catch (IOException e) {
                                LOG.error("handlePeriodicPull: failed to update installer state for cluster " + clname + ". caught IOException." + e.getMessage());
                                LOG.debug("handlePeriodicPull: caught IOException.", e);
                            }
                        }
                    }

                    Iterator deleteIterator = deleteList.iterator();

                    while(deleteIterator.hasNext()) {
                        String clname = (String)deleteIterator.next();
                        // The local cluster's columns are never removed here, even when the
                        // snapshot leaves them out.
                        if (!clname.equals(locClusterName)) {
                            try {
                                InstallerTableColumns col = getColumnFromColumnName(colname);
                                // Private overload: it deletes both column cells locally and
                                // passes checksum 0 to the map. Nothing is sent to the primary.
                                this.removeInstallerTableRecord(clname, col);
                                LOG.debug("handlePeriodicPull: removd cluster {}:{} from db", clname, colname);
                            } catch (IOException e) {
                                LOG.error("handlePeriodicPull: failed removing {}:{} record from Installer table. {}", new Object[]{clname, colname, e.getMessage()});
                                LOG.debug("handlePeriodicPull: IOException: ", e);
                            }
                        }
                    }
                }
            }

            // Pushing runs only after every column has been pulled and pruned.
            Iterator pushIterator = pushColumns.iterator();

            while(pushIterator.hasNext()) {
                colname = (String)pushIterator.next();
                LOG.debug("handlePeriodicPull: push local states for column {}", colname);
                this.pushLocRecForColumn(colname);
            }

        }
    }

    /**
     * Sends an InstallerTableGetRequest for one cluster and column to the primary and returns the
     * parsed response. It returns null if the column name has no enum value, the reply is null, or
     * sending or parsing throws. A non-null response may still carry a non-zero status, which the
     * caller checks.
     */
    private InstallerTableGetResponse pullColForCluster(String primaryCluster, String clustername, String col) {
        InstallerTableColumns column = getColumnFromColumnName(col);
        if (column == null) {
            LOG.error("pullColForCluster: invalid column name {}", col);
            return null;
        } else {
            InstallerTableGetRequest req = InstallerTableGetRequest.newBuilder().setCreds(this.buildRootCredentials()).setClustername(clustername).setColumn(column).build();

            try {
                // Each outgoing request in this class uses the same program id, ClusterKey key
                // type and final argument.
                byte[] data = rpcCommonUtil.sendRequest(primaryCluster, MapRProgramId.CldbProgramId.getNumber(), CLDBProg.InstallerTableGetProc.getNumber(), req, InstallerTableGetResponse.class, ServerKeyType.ClusterKey, 50);
                if (data == null) {
                    LOG.error("pullColForCluster: Couldn't connect to CLDB service on cluster group primary. primary: {}, col: {}", primaryCluster, col);
                    return null;
                } else {
                    LOG.debug("pullColForCluster: Successfully pulled {}:{}", clustername, col);
                    InstallerTableGetResponse retVal = InstallerTableGetResponse.parseFrom(data);
                    // The guard skips reading the record fields when debug logging is off.
                    if (LOG.isDebugEnabled()) {
                        String cname = retVal.getRecord().getClusterName();
                        long cksum = retVal.getRecord().getCksum();
                        LOG.debug("pullColForCluster: recvd StateRecord: {}:{}", cname, Long.toUnsignedString(cksum));
                    }

                    return retVal;
                }
            } catch (InvalidProtocolBufferException e) {
                LOG.error("pullColForCluster: caught InvalidProtocolBufferException. " + e.getMessage());
                LOG.debug("pullColForCluster: caught InvalidProtocolBufferException. ", e);
            } catch (Exception e) {
                LOG.error("pullColForCluster: caught Exception. " + e.getMessage());
                LOG.debug("pullColForCluster: caught Exception. ", e);
            }

            return null;
        }
    }

    /**
     * Asks the primary for one cluster's infra record with an InfraStateGetRequest. It returns the
     * parsed response, or null on a null reply or any exception.
     */
    private InfraStateGetResponse pullInfraStates(String primaryCluster, String clustername) {
        InfraStateGetRequest req = InfraStateGetRequest.newBuilder().setCreds(this.buildRootCredentials()).setClustername(clustername).build();

        try {
            byte[] data = rpcCommonUtil.sendRequest(primaryCluster, MapRProgramId.CldbProgramId.getNumber(), CLDBProg.InfraStateGetProc.getNumber(), req, InfraStateGetResponse.class, ServerKeyType.ClusterKey, 50);
            if (data == null) {
                LOG.error("pullInfraStates: Couldn't connect to the CLDB service");
                return null;
            } else {
                LOG.debug("Successfully pulled infra state for cluster " + clustername);
                return InfraStateGetResponse.parseFrom(data);
            }
        } catch (InvalidProtocolBufferException e) {
            LOG.error("pullInfraStates: caught InvalidProtocolBufferException. " + e.getMessage());
            LOG.debug("pullInfraStates: caught InvalidProtocolBufferException. ", e);
        } catch (Exception e) {
            LOG.error("pullInfraStates: caught Exception. " + e.getMessage());
            LOG.debug("pullInfraStates: caught Exception. ", e);
        }

        return null;
    }

    /**
     * Builds a sync snapshot from the in-memory map, with one list per data column. If the table
     * cannot be opened, it returns status 11 with seven empty lists, and handlePeriodicPull
     * rejects that through its status check.
     */
    public InstallerSyncInfo getInstallerSyncInfo() {
        if (!this.isInited()) {
            LOG.error("getInstallerSyncInfo failed to initialize installerDb");
            // The same empty list is reused for every field; each addAll copies its elements into
            // the builder's repeated field.
            List<StateRecord> list = new ArrayList();
            return InstallerSyncInfo.newBuilder().setStatus(11).addAllInstallerStates(list).addAllInfraStates(list).addAllDeploymentInfos(list).addAllInstallInfos(list).addAllUpgradeInfos(list).addAllFabricInfos(list).addAllClusterKeys(list).build();
        } else {
            return InstallerSyncInfo.newBuilder().setStatus(0).addAllInstallerStates(this.installerMap.getColumnRecords(INSTALLER_RECORD_COLUMN_NAME)).addAllInfraStates(this.installerMap.getColumnRecords(INFRA_RECORD_COLUMN_NAME)).addAllDeploymentInfos(this.installerMap.getColumnRecords(DEPLOYMENT_INFO_COLUMN_NAME)).addAllInstallInfos(this.installerMap.getColumnRecords(INSTALL_INFO_COLUMN_NAME)).addAllUpgradeInfos(this.installerMap.getColumnRecords(UPGRADE_INFO_COLUMN_NAME)).addAllFabricInfos(this.installerMap.getColumnRecords(FABRIC_INFO_COLUMN_NAME)).addAllClusterKeys(this.installerMap.getColumnRecords(CLUSTER_KEY_COLUMN_NAME)).build();
        }
    }
}

/*
 * Routes lookups, inserts and deletes for volume names, volume paths and tier names to one of two
 * table kinds, chosen on each call by the configuration's hashed-string flag. The plain string
 * key/value tables hold VolumeTableId or TierTableId protobufs, while the hashed string tables
 * hold HashedStringValue. The insert and delete helpers only queue work on an Operation that the
 * caller supplies, and the caller later applies it. One shared instance from getInstance holds the
 * Table store and the configuration. convertStringTables copies the three plain tables into their
 * hashed counterparts once, in batches. It then records completion in persisted and in-memory
 * config, turns the hashed flag on and removes the plain tables.
 */
package com.galvitor.fs.cldb.table;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.HashedStringKvStore;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Helper for accessing the volume and tier name tables either as plain
// string tables or as hashed string tables, depending on the configuration
public class HashedStringHelper {
    private static final Logger LOG = LogManager
            .getLogger(com.galvitor.fs.cldb.table.HashedStringHelper.class);

    /**
     * Length of the end key used by the conversion scans, which is this many '~' characters.
     */
    private static final int MAX_INLINE_KEY_LEN = 1536;
    /**
     * Static, but assigned only by the private constructor, so it is set once getInstance has
     * built the instance that every other method runs on.
     */
    private static CLDBConfiguration conf = null;

    /**
     * Supplies the plain and hashed table handles, config persistence and table removal used
     * throughout.
     */
    Table tableStore = null;
    private static HashedStringHelper s_instance = null;

    private HashedStringHelper() {
        conf = CLDBConfigurationHolder.getInstance();
        tableStore = Table.getInstance();
    }

    /**
     * Lazy singleton guarded by the class lock. The first call reads the configuration holder and
     * the Table instance, and later calls return that same object.
     */
    public static synchronized HashedStringHelper getInstance() {
        if (s_instance == null) {
            s_instance = new HashedStringHelper();
        }
        return s_instance;
    }

    /**
     * Returns the volume id mapped to key, or null in four cases: hashedKv is not a
     * HashedStringKvStore, CLDB is not inited, the key is absent, or the stored value fails to
     * parse. The hashedKv type check runs even when the plain table ends up being used.
     */
    Integer lookupVolId(KvStore<String> oldKv, KvTable<String> hashedKv,
            String key) {
        if (!(hashedKv instanceof HashedStringKvStore)) {
            LOG.error("lookup : Failed, HashedKv is not of instance" +
                    " HashedStringKvStore");
            return null;
        }
        if (!conf.getIsInited()) {
            return null; // cldb is not inited
        }
        // The flag is read on every call, so once convertStringTables turns it on, later lookups
        // switch to the hashed table without being rebuilt.
        if (!conf.isHashedStringSupportEnabled()) {
            // toggle not set use the non hash table
            byte data[] = oldKv.lookup(key);
            if (data == null) {
                return null;
            }
            try {
                CLDBProto.VolumeTableId volTableId = CLDBProto.VolumeTableId.parseFrom(data);
                return volTableId.getVolumeId();
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("Unable to parse table {}  for volume name : {} {}",
                        oldKv.getTableName(), key, e);
                return null;
            }
        } else {
            byte data[] = hashedKv.lookup(key);
            if (data == null) {
                return null;
            }
            try {
                CLDBProto.HashedStringValue hashedVal = CLDBProto.HashedStringValue.parseFrom(data);
                // In the hashed table the id is kept in the int32 field of HashedStringValue, not
                // in a VolumeTableId.
                return hashedVal.getInt32Id();
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("Unable to parse hashed table {}  for " +
                        "volume name : {} {}",
                        hashedKv.getTableName(), key, e);
            }
        }
        // Reached only when the hashed value fails to parse, because every other path has already
        // returned.
        return null;
    }

    /**
     * Same as the five-argument form with verifyKey false.
     */
    int addVolumeNameAndMountToOp(Operation op, String volName,
            String mountPath, int volumeId) {
        return addVolumeNameAndMountToOp(op, volName, mountPath,
                volumeId, false);
    }

    /**
     * Queues the name mapping and then the path mapping, both pointing at volumeId. A null name or
     * path is skipped, so passing both as null returns 0 and queues nothing. It returns the first
     * nonzero status. If the path insert fails, the name insert already queued on op stays there.
     */
    int addVolumeNameAndMountToOp(Operation op, String volName,
            String mountPath, int volumeId, boolean verifyKey) {

        int status = 0;
        if (volName != null) {
            status = addInsertToOpForVol(op, tableStore.volumeNameTable,
                    tableStore.hashedVolumeNameTable, volName, volumeId,
                    verifyKey);
            if (status != 0) {
                LOG.error("volumeCreate: addInsertToOp for volumeName: {} "
                        + "volId: {} failed",
                        volName, volumeId);

                return status;
            }
        }
        if (mountPath != null) {
            status = addInsertToOpForVol(op, tableStore.volumePathTable,
                    tableStore.hashedVolumePathTable, mountPath,
                    volumeId, verifyKey);
            if (status != 0) {
                LOG.error("Unable to mount volume while creating volumePath: {}"
                        + " volId: {}",
                        mountPath, volumeId);
                return status;
            }
        }

        return status;
    }

    /**
     * Same as the six-argument form with verifyKey false.
     */
    int addInsertToOpForVol(Operation op, KvStore<String> oldKv,
            KvTable<String> hashedKv, String key, int volId) {
        return addInsertToOpForVol(op, oldKv, hashedKv, key,
                volId, false);
    }

    /**
     * Returns 0 or -1. In plain mode it returns 0 once the insert has been queued. In hashed mode
     * it returns -1 if hashedKeyInsert reports a nonzero status. The table is chosen from the same
     * flag that lookupVolId reads, so an id written here is read back through the matching branch.
     */
    int addInsertToOpForVol(Operation op, KvStore<String> oldKv,
            KvTable<String> hashedKv, String key, int volId,
            boolean verifyKey) {
        if (!(hashedKv instanceof HashedStringKvStore)) {
            LOG.error("addInsertToOpForVol : Failed, HashedKv is not of "
                    + "instance HashedStringKvStore");
            return -1;
        }
        if (!conf.getIsInited()) {
            return -1; // cldb is not inited
        }
        if (!conf.isHashedStringSupportEnabled()) {
            // toggle not set use the non hash table
            CLDBProto.VolumeTableId volTableId = CLDBProto.VolumeTableId.newBuilder().setVolumeId(
                    volId).build();
            op.insert(oldKv, key, volTableId, verifyKey);
        } else {
            if (op.hashedKeyInsert(hashedKv, key, volId, false, verifyKey)
                    != 0) {
                LOG.error("Operation Insert failed for vol table: {} failed "
                        + "for key: {}  value(volId): {}",
                        hashedKv.getTableName(), key, volId);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Volumes and tiers share the same delete logic, because a delete needs only the key.
     */
    int addDeleteToOpForVol(Operation op, KvStore<String> oldKv,
            KvTable<String> hashedKv, String key) {
        return addDeleteToOp(op, oldKv, hashedKv, key);
    }

    /**
     * Mirrors lookupVolId, but the plain-table value is parsed as a TierTableId. It returns null
     * in the same four cases.
     */
    Integer lookupTierId(KvStore<String> oldKv, KvTable<String> hashedKv,
            String key) {
        if (!(hashedKv instanceof HashedStringKvStore)) {
            LOG.error("lookup : Failed, HashedKv is not of instance" +
                    " HashedStringKvStore");
            return null;
        }
        if (!conf.getIsInited()) {
            return null; // cldb is not inited
        }
        if (!conf.isHashedStringSupportEnabled()) {
            // toggle not set use the non hash table
            byte data[] = oldKv.lookup(key);
            if (data == null) {
                return null;
            }
            try {
                CLDBProto.TierTableId tierTableId = CLDBProto.TierTableId.parseFrom(data);
                return tierTableId.getTierId();
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("Unable to parse tier table: {}  for tier name: {} "+
                        "{}",
                        oldKv.getTableName(), key, e);
                return null;
            }
        } else {
            byte data[] = hashedKv.lookup(key);
            if (data == null) {
                return null;
            }
            try {
                CLDBProto.HashedStringValue hashedVal = CLDBProto.HashedStringValue.parseFrom(data);
                return hashedVal.getInt32Id();
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("Unable to parse hashed tier table: {}  for tier "
                                + "name: {} {}",
                        hashedKv.getTableName(), key, e);
            }
        }
        return null;
    }

    /**
     * Same as the six-argument form with verifyKey false.
     */
    int addInsertToOpForTier(Operation op, KvStore<String> oldKv,
            KvTable<String> hashedKv, String key, int tierId) {
        return addInsertToOpForTier(op, oldKv, hashedKv, key, tierId, false);
    }

    /**
     * Mirrors addInsertToOpForVol, but builds a TierTableId for the plain table. It returns 0 on
     * success and -1 on failure.
     */
    int addInsertToOpForTier(Operation op, KvStore<String> oldKv,
            KvTable<String> hashedKv, String key, int tierId,
            boolean verifyKey) {
        if (!(hashedKv instanceof HashedStringKvStore)) {
            LOG.error("Operatin insert for tier Failed, HashedKv is not of "
                    + "instance HashedStringKvStore");
            return -1;
        }
        if (!conf.getIsInited()) {
            return -1; // cldb is not inited
        }
        if (!conf.isHashedStringSupportEnabled()) {
            // toggle not set use the non hash table
            CLDBProto.TierTableId tierTableId = CLDBProto.TierTableId.newBuilder().setTierId(
                    tierId).build();
            op.insert(oldKv, key, tierTableId, verifyKey);
        } else {
            if (op.hashedKeyInsert(hashedKv, key, tierId, false, verifyKey)
                    != 0) {
                LOG.error("Operatin insert for hashed tier Failed: {} failed "
                        + "for key: {}  value(tierId): {}",
                        hashedKv.getTableName(), key, tierId);
                return -1;
            }
        }
        return 0;
    }

    int addDeleteToOpForTier(Operation op, KvStore<String> oldKv,
            KvTable<String> hashedKv, String key) {
        return addDeleteToOp(op, oldKv, hashedKv, key);
    }

    /**
     * Queues a delete of key on the plain or hashed table according to the flag. It returns -1 for
     * a hashedKv of the wrong type, for CLDB not inited, or for a nonzero hashedKeyDelete status.
     * Otherwise it returns 0.
     */
    int addDeleteToOp(Operation op, KvStore<String> oldKv,
            KvTable<String> hashedKv, String key) {
        if (!(hashedKv instanceof HashedStringKvStore)) {
            LOG.error("Adding delete to Operation failed HashedKv is not" +
                    " of instance HashedStringKvStore");
            return -1;
        }
        if (!conf.getIsInited()) {
            return -1; // cldb is not inited
        }
        if (!conf.isHashedStringSupportEnabled()) {
            // toggle not set use the non hash table
            op.delete(oldKv, key);
        } else {
            if (op.hashedKeyDelete(hashedKv, key) != 0) {
                LOG.error("Adding delete to Operation failed for table: {} "
                        + "failed key: {}",
                        hashedKv.getTableName(), key);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Removes the three plain tables by fixed name. Its only caller invokes it after conversion,
     * persistence and the in-memory flags have all succeeded.
     */
    private void deleteOldStringTablesOnUpgrade() {
        ArrayList<String> tableNames = new ArrayList<String>();

        tableNames.add("volumeNameTable");
        tableNames.add("volumePathTable");
        tableNames.add("tierNameTable");

        for (String table : tableNames) {
            tableStore.removeTable(table);
            LOG.info("Old String Tables succesffuly converted, " +
                    "Successfully removed table: {}", table);
        }
    }

    /**
     * Runs only when the optimize-volume-KvStores feature is on, the stop switch is off and
     * conversion is not yet recorded as done. The tables are copied in order: volume names, volume
     * paths, tier names. Any failure returns before config is touched, so the done marker stays
     * unset and a later call attempts the copy again.
     */
    void convertStringTables() {
        // copy tables only if optimize volume config is
        // set and string table toggle is not turned off
        if (!conf.isOptimizeVolumeKvStoresFeatureEnabled() ||
                CLDBConfiguration.STOP_STRING_TABLE_CONVERSION ||
                conf.isStringTableConversionDone()) {
            return;
        }

        int status = 0;
        status = convertStringVolTable(tableStore.volumeNameTable,
                tableStore.hashedVolumeNameTable);
        if (status != 0) {
            LOG.error("Convert of VolumeName table from String "+
                    "to Hash(String) failed");
            return;
        }

        status = convertStringVolTable(tableStore.volumePathTable,
                tableStore.hashedVolumePathTable);
        if (status != 0) {
            LOG.error("Convert of VolumePath table from String "+
                    "to Hash(String) failed");
            return;
        }

        status = convertStringTierTable(tableStore.tierNameTable,
                tableStore.hashedTierNameTable);
        if (status != 0) {
            LOG.error("Convert of TierName table from String "+
                    "to Hash(String) failed");
            return;
        }


        // make the config to reflect that tables are copied
        CLDBProto.CLDBConfigParams.CLDBConfigParam param =
                CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys("cldb.string.table.conversion.done")
                .setValues("1").build();
        CLDBProto.CLDBConfigParams params =
                CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();

        // Persisting the done marker comes before any in-memory change. If this fails, the flags
        // stay off and callers keep using the plain tables, which still exist.
        status = tableStore.updateConfig(params);
        if (status != 0) {
            LOG.error("Could not update config {} to indicate old tables "+
                    "are copied. Got error {} on the update operation",
                    "cldb.string.table.conversion.done", status);
            return;
        }
        // everything worked, lets make sure we also update the memory
        // so that subsequent reads pick it up
        conf.setStringTableConversionDone();
        // Since we updated the tables for volume, now also set the
        // cldb config map so that it does not do the copy again
        conf.setIntegerProperty("cldb.string.table.conversion.done", 1);

        // enable string support to allow volumeMount and UnMount
        // hashedString Tables
        conf.setHashedStringSupportEnabled(true);

        // The plain tables are removed only after the hashed flag is set, so lookups and inserts
        // are already directed at the hashed tables when the old ones disappear.
        LOG.info("String tables are Successfully converted to Hash(String)," +
                " Deleting the old tables");

        // delete the old string tables
        deleteOldStringTablesOnUpgrade();

        LOG.info("Converted All required String Table (including deletion of "
                +"older table) to Hash(String)");
        return;
    }

    /**
     * Copies every volume entry in the scan range into dest, re-encoding each VolumeTableId value
     * as a hashed insert of its volume id. It returns 0 only if every parse and insert succeeds,
     * and only if dest then holds exactly one more key than src. Otherwise it returns -1.
     */
    private int convertStringVolTable(KvStore<String> src,
            KvTable<String> dest) {
        char firstPrintableAsciiChar = '!';
        char lastPrintableAsciiChar = '~';

        char [] lastKvStringKey = new char[MAX_INLINE_KEY_LEN];

        Arrays.fill(lastKvStringKey, lastPrintableAsciiChar);

        // The scan covers keys from the single character "!" up to a key of MAX_INLINE_KEY_LEN '~'
        // characters.
        String startKey = String.valueOf(firstPrintableAsciiChar);
        String endKey = new String(lastKvStringKey);

        Scanner srcScanner = src.getScanner(startKey, endKey, false);
        LOG.info("convertStringVolTable: src: {} dest: {} startKey: "
                +"\"{}\" endKey: \"{}....{} times\"",
                src.getTableName(), dest.getTableName(),
                startKey, lastPrintableAsciiChar,
                MAX_INLINE_KEY_LEN);
        int status = 0;
        Fileserver.KvMsg msg = null;
        int nKeysCopied = 0;
        int numOps = 0;
        // Operators come from the hashed KV factory, so each batch goes through the hashed-table
        // write path.
        KvDatabaseOp op = Table.hashedKvFactory.getOperator();
        try {
            while ((msg = srcScanner.next()) != null) {
                String key  = msg.getKey().getVarKey().toStringUtf8();
                // For crossing the hash boundries and copying a
                // lot of keys we break
                // the transaction up
                int volId;
                try {
                    CLDBProto.VolumeTableId volTableId =
                            CLDBProto.VolumeTableId.parseFrom(msg.getValue());
                    volId = volTableId.getVolumeId();
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("convertStringVolTable: Error in Parsing value "+
                            "for table: {} key: {}",
                            src.getTableName(), key);
                    return -1;
                }
                // Passes true for the fourth argument, whereas the regular insert helpers pass
                // false, and passes false for verifyKey.
                status = op.hashedKeyInsert(dest, key, volId, true, false);
                if (status != 0) {
                    LOG.error("convertStringVolTable: Insert for table: {} "+
                            "failed for key: {} value(volId): {}",
                            dest.getTableName(), key, volId);
                    return -1;
                }
                numOps++;
                nKeysCopied++;
                // Applies every 20 inserts with log flushing skipped, then continues on a new
                // operator. With 45 keys, batches are applied after the 20th and 40th keys, and
                // the last 5 stay queued for the final apply together with the collision-count
                // entry.
                if (numOps >= 20) {
                    op.setSkipLogFlush(true);
                    op.apply();
                    op = Table.hashedKvFactory.getOperator();
                    numOps = 0;
                }
            }
            // When the last batch was just applied, op is already a fresh operator, and this swaps
            // it for another fresh one before the collision-count entry is added. With exactly 40
            // keys, the final apply carries only that entry.
            if (numOps == 0) {
                op = Table.hashedKvFactory.getOperator();
            }
            // Adds the collision-count entry to dest, which is the extra key the count check below
            // expects.
            status = op.hashedKeyInsertCollisionCount(dest);
            if (status != 0) {
                LOG.error("convertStringVolTable: Collision count insert "+
                        "failed for table {}",
                        dest.getTableName());
                return -1;
            }
            op.apply();
        } finally {
            // Runs cleanup on whichever operator is current, including after each early return of
            // -1.
            op.cleanUpForHashedStringTables();
        }

        // additional 1 key for collision in destination table
        if (src.getKeyCnt() + 1 != dest.getKeyCnt()) {
            LOG.error("convertStringVolTable: Key Count mismatch: src: {} " +
                    "keyCnt: {} dest: {} keyCnt: {} nKeysCopied: {}",
                    src.getTableName(), src.getKeyCnt(),
                    dest.getTableName(), dest.getKeyCnt(),
                    nKeysCopied);
            return -1;
        }
        LOG.info("convertStringVolTable: Successfully Copied {} from: {} "
                +"to dest: {}",
                nKeysCopied, src.getTableName(), dest.getTableName());
        srcScanner.close();

        return 0;
    }

    /**
     * Same copy as convertStringVolTable, but values are parsed as TierTableId. Here the final
     * apply, the count check and the success log all sit inside the try, so operator cleanup runs
     * after the count check.
     */
    private int convertStringTierTable(KvStore<String> src, KvTable<String> dest) {
        char firstPrintableAsciiChar = '!';
        char lastPrintableAsciiChar = '~';

        char [] lastKvStringKey = new char[MAX_INLINE_KEY_LEN];

        Arrays.fill(lastKvStringKey, lastPrintableAsciiChar);

        String startKey = String.valueOf(firstPrintableAsciiChar);
        String endKey = new String(lastKvStringKey);

        Scanner srcScanner = src.getScanner(startKey, endKey, false);
        LOG.info("convertStringTierTable: src: {} dest: {} startKey: \"{}\""
                +" endKey: \"{}....{} times\"",
                src.getTableName(), dest.getTableName(),
                startKey, lastPrintableAsciiChar,
                MAX_INLINE_KEY_LEN);
        int status = 0;
        Fileserver.KvMsg msg = null;
        int nKeysCopied = 0;
        int numOps = 0;
        KvDatabaseOp op = Table.hashedKvFactory.getOperator();
        try {
            while ((msg = srcScanner.next()) != null) {
                String key  = msg.getKey().getVarKey().toStringUtf8();
                // For crossing the hash boundries and copying a lot of keys we break
                // the transaction up
                int tierId;
                try {
                    CLDBProto.TierTableId tierTableId =
                            CLDBProto.TierTableId.parseFrom(msg.getValue());
                    tierId = tierTableId.getTierId();
                } catch (InvalidProtocolBufferException e) {
                    LOG.error("convertStringTierTable: Error in Parsing value "+
                            "for table: {} key: {}", src.getTableName(), key);
                    return -1;
                }
                // Uses the same argument choices as the volume copy: true for the fourth argument
                // and false for verifyKey.
                status = op.hashedKeyInsert(dest, key, tierId, true, false);
                if (status != 0) {
                    LOG.error("convertStringTierTable: Insert for table: {} "+
                            "failed for key: {}" +" value(tierId): {}",
                            dest.getTableName(), key, tierId);
                    return -1;
                }
                numOps++;
                nKeysCopied++;
                // Uses the same 20-insert batching as the volume copy. For example, 25 tiers
                // produce one apply after the 20th tier and leave 5 for the final apply.
                if (numOps >= 20) {
                    op.setSkipLogFlush(true);
                    op.apply();
                    op = Table.hashedKvFactory.getOperator();
                    numOps = 0;
                }
            }
            // Replaces the operator when the loop ended right after a batch apply, or when the
            // source had no keys at all.
            if (numOps == 0) {
                op = Table.hashedKvFactory.getOperator();
            }
        // The collision-count entry is added even when no tiers were copied, so an empty source is
        // expected to leave dest with one key.
        status = op.hashedKeyInsertCollisionCount(dest);
        if (status != 0) {
            LOG.error("convertStringTierTable: Collision count insert "+
                    "failed for table {}", dest.getTableName());
            return -1;
        }
        op.apply();

        // additional 1 key for collision in destination table
        if (src.getKeyCnt() + 1 != dest.getKeyCnt()) {
            LOG.error("convertStringTierTable: Key Count mismatch: src: {} "+
                    "keyCnt: {} dest: {} keyCnt: {}",
                    src.getTableName(), src.getKeyCnt(),
                    dest.getTableName(), dest.getKeyCnt());
            return -1;
        }
        LOG.info("convertStringTierTable: Successfully Copied {} from: {} "+
                "to dest: {}",
                nKeysCopied, src.getTableName(), dest.getTableName());
        srcScanner.close();
        return 0;
        } finally {
            // Cleans up the current operator, whether the method returns 0 or -1.
            op.cleanUpForHashedStringTables();
        }
    }
}

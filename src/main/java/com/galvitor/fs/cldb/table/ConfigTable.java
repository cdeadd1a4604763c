/*
 * Persists CLDB configuration parameters in a KVStore table keyed by lowercased parameter name,
 * each value a CLDBConfigValue protobuf holding a string. The single instance needs initTable and
 * then createAndOpenTable before any lookup or update, and init may swap the database factory
 * before those calls. Rows come in two layouts: a legacy row under the key "config" holding a
 * whole CLDBConfigParams list, and one row per parameter. lookupConfigAll merges both layouts,
 * while lookupConfig reads only per-parameter rows and updateConfig writes only per-parameter
 * rows, in batches.
 */
package com.galvitor.fs.cldb.table;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.KvStoreFactory;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvDatabaseFactory;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.KvTableScanner;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persistent store for CLDB config variables.
 */
public class ConfigTable {
    private static final Logger logger = LogManager.getLogger(ConfigTable.class);
    private KvTable<String> configTable;
    /**
     * Set to the shared factory at class load; init replaces it, and the table and every operator
     * come from whichever factory is current at the time.
     */
    private  KvDatabaseFactory kvFactory = KvStoreFactory.getInstance();

    private ConfigTable() { }
    private static ConfigTable s_instance = new ConfigTable();
    public static ConfigTable getInstance() { return s_instance; }

    /**
     * If you don't want static initializer ..call this
     */
    public void init(KvDatabaseFactory kvFactory) {
        this.kvFactory = kvFactory;
    }

    public void initTable() {
        configTable = kvFactory.create();
    }

    /**
     * Opens with variable-length string keys; initTable must have run first, because it creates
     * the configTable object passed here.
     */
    public void createAndOpenTable(boolean create) throws Exception{
        kvFactory.createAndOpenTable("uiConfigTable", configTable,
            Common.FSKeyType.VarKey.getNumber(), create);
    }

    /**
     * Look up a string value.
     * @param param ... parameter name
     * @return ... the string or null
     */
    public String lookupConfig(String param) {
        try {
            // The key is lowercased, matching the lowercasing that updateConfig and
            // lookupConfigAll apply.
            byte[] data = configTable.lookup(param.toLowerCase(), false);
            // A missing key yields null, the same result as an unparsable value or a value without
            // a string field.
            if (data == null) {
                return null;
            }

            CLDBProto.CLDBConfigValue cldbConfigValue = CLDBProto.CLDBConfigValue.parseFrom(data);
            if (!cldbConfigValue.hasSval()) {
                logger.warn("No string value found for param: {}", param);
                return null;
            }

            return cldbConfigValue.getSval();

        } catch (InvalidProtocolBufferException e) {
            logger.warn("Exception parsing config variables", e);
            return null;
        }
    }

    /**
     * Looks up the entire list of config parameters
     * Return a list of all cluster configration parameters.
     * @return ... list of parameters
     */
    public CLDBProto.CLDBConfigParams lookupConfigAll() {
        Map<String, String> allParams = new HashMap<String, String>();

        try {
            // First: do the old style
            byte[] data = null;
            // The legacy row is read first so that per-parameter rows found by the scan below
            // overwrite it on equal lowercased keys; for example legacy "Foo"=1 and row "foo"=2
            // give foo=2.
            data = configTable.lookup("config", false);

            if (data != null) {
                // Old-style
                CLDBProto.CLDBConfigParams oldParams = CLDBProto.CLDBConfigParams.parseFrom(data);
                for (CLDBProto.CLDBConfigParams.CLDBConfigParam p :
                    oldParams.getParamsList()) {
                    allParams.put(p.getKeys().toLowerCase(), p.getValues());
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // A bad legacy row is logged and skipped, and the scan below still runs.
            logger.warn("error parsing old-style config variables", e);
        }

        Fileserver.KvStoreKey minKey = configTable.getMinKey();
        Fileserver.KvStoreKey maxKey = configTable.getMaxKey();
        // Unlike a parse failure, a missing key bound makes the whole call return null instead of
        // a partial list.
        if (minKey == null || maxKey == null) {
            logger.warn("Error fetching min/max keys in lookupConfigAll function");
            return null;
        }

        KvTableScanner scanner =
            configTable.getScanner(minKey.getVarKey().toStringUtf8(),
                                   maxKey.getVarKey().toStringUtf8(), false);

        try {
            Fileserver.KvMsg msg;
            while ((msg = scanner.next()) != null) {
                String param = msg.getKey().getVarKey().toStringUtf8();
                // skip 'config' as this is already handled
                if (param.equals("config")) {
                    continue;
                }

                byte[] data = msg.getValue().toByteArray();
                if (data == null) {
                    logger.debug("lookupConfigAll : got null value for key {}", param);
                    continue;
                }

                CLDBProto.CLDBConfigValue paramValue = CLDBProto.CLDBConfigValue.parseFrom(data);

                allParams.put(param.toLowerCase(), paramValue.getSval());
            }
        } catch (InvalidProtocolBufferException e) {
            // A parse failure stops the scan at that row, but the parameters collected so far are
            // still returned.
            logger.warn("error parsing new-style config variables", e);
        }

        scanner.close();

        // The order of the returned list follows HashMap iteration, not key order.
        CLDBProto.CLDBConfigParams.Builder plist = CLDBProto.CLDBConfigParams.newBuilder();
        for (Map.Entry<String, String> entry : allParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            CLDBProto.CLDBConfigParams.CLDBConfigParam param =
                CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys(key)
                    .setValues(value).build();

            plist.addParams(param);
        }
        return plist.build();
    }

    /**
     * Update the values of a set of parameters
     * @param configParams
     * @return ... status code (0 means ok)
     */
    public int updateConfig(CLDBProto.CLDBConfigParams configParams) {
        // Null or empty input counts as success, with nothing written.
        if (configParams == null || configParams.getParamsCount() == 0) {
            return 0;
        }

        // Inserts are applied in batches of 20: for 45 parameters the operator is applied after
        // the 20th and 40th inserts, and the last 5 are applied after the loop.
        final int kMaxOps = 20;
        int numMutations = 0;
        KvDatabaseOp op = kvFactory.getOperator();
        for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : configParams.getParamsList()) {
            CLDBProto.CLDBConfigValue valBuf = CLDBProto.CLDBConfigValue.newBuilder().setSval(param.getValues()).build();
            op.insert(configTable, param.getKeys().toLowerCase(), valBuf);

            ++numMutations;
            if (numMutations >= kMaxOps) {
                int status = op.apply();
                if (status != 0) {
                    logger.warn("KvStore update failed with status {}", status);
                    // Batches already applied stay written when a later batch fails, and the
                    // failing status is returned.
                    return status;
                }
                numMutations = 0;
                op = kvFactory.getOperator();
            }
        }
        if (numMutations > 0) {
            int status = op.apply();
            if (status != 0)
                logger.warn("KvStore update failed with status {}", status);
            return status;
        }

        return 0;
    }

}

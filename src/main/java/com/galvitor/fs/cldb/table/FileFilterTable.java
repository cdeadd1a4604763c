/*
 * Stores file filter properties in a KVStore table keyed by unsigned integer filter ID. The single
 * instance must have initTable and then createAndOpenTables called before any create, update,
 * remove or scan. Each write builds a fresh operator, queues one insert or delete, applies it and
 * returns the operator's status code. The filter ID is cleared from the stored value because the
 * key already carries it.
 */
package com.galvitor.fs.cldb.table;

import com.galvitor.fs.cldb.KvStoreFactory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvDatabaseFactory;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.KvTableScanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileFilterTable {
    private static final Logger LOG = LogManager.getLogger(FileFilterTable.class);
    CLDBConfiguration           conf;
    Table                       tableStore;

    private Security.CredentialsMsg cldbCredentials;
    KvTable<Integer>                 filterPropertiesTable;
    private KvDatabaseFactory       dbFactory;
    final String FILTER_PROPERTIES_TABLE = "filterPropertiesTable";

    private static FileFilterTable s_instance = null;

    public static synchronized FileFilterTable getInstance() {
        if (s_instance == null) {
            s_instance = new FileFilterTable();
        }
        return s_instance;
    }

    /**
     * FileFilterTable private constructor. get an instance of this class using getInstance();
     */
    private FileFilterTable() {
        conf = CLDBConfigurationHolder.getInstance();
        tableStore = Table.getInstance();
        dbFactory = KvStoreFactory.getInstance();
    }

    public void initTable() {
        filterPropertiesTable = dbFactory.create();
    }

    public void createAndOpenTables(boolean create) throws Exception {
        // Opens with unsigned integer keys, matching the int filter IDs used by every write below.
        dbFactory.createAndOpenTableBasedOnRole(FILTER_PROPERTIES_TABLE, filterPropertiesTable,
            Common.FSKeyType.UintKey.getNumber(), create);
    }

    public KvTableScanner getFileFilterPropertiesTableScanner() {
        // The scan covers keys 0 through Integer.MAX_VALUE.
        return filterPropertiesTable.getScanner(0, Integer.MAX_VALUE, false);
    }

    public int filterCreate(Common.FileFilterProperties filterProps) {
        int filterId = filterProps.getFilterId();
        LOG.debug("Table : Request to create filter with name : {} with ID {}", filterProps.getFilterName(), filterId);

        KvDatabaseOp op = dbFactory.getOperator();

        // Inserting only if absent means an existing entry under this ID is not overwritten; the
        // status from apply reports the outcome.
        op.insert(filterPropertiesTable, filterId, stripFilterId(filterProps), true /*put only if absent*/);
        int status = op.apply();

        return status;
    }

    private Common.FileFilterProperties stripFilterId(Common.FileFilterProperties fProp) {
        // Anyone reading entries back gets the ID from the key, not from the value.
        return Common.FileFilterProperties.newBuilder(fProp).clearFilterId().build();
    }

    public int filterUpdate(Common.FileFilterProperties filterProps) {
        int filterId = filterProps.getFilterId();
        LOG.debug("Table : Request to update filter with name : {} with ID {}", filterProps.getFilterName(), filterId);

        KvDatabaseOp op = dbFactory.getOperator();

        // The same write as filterCreate, except that an entry already present under this ID is
        // replaced.
        op.insert(filterPropertiesTable, filterId, stripFilterId(filterProps),
            false /*replace, if present*/);
        int status = op.apply();

        return status;
    }

    public int filterRemove(int key) {
        LOG.debug("Table : Request to remove filter with filter id : {}", key);
        KvDatabaseOp op = dbFactory.getOperator();

        // Removal goes by key alone, and the status returned is the apply result.
        op.delete(filterPropertiesTable, key);
        int status = op.apply();

        return status;
    }
}

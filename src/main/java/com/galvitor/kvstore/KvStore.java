package com.galvitor.kvstore;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

/**
 * A table kept on the file server that KvStoreClient reaches. The file server protocol (path walk,
 * lookups, scans, key counts) is the one of cldbs3server.store.KvStore; this class gives it the
 * client's connection and remembers the name of the table it opened.
 */
public class KvStore<T> extends com.galvitor.fs.cldbs3server.store.KvStore<T> {
    private String tableName;

    public KvStore(KvStoreClient kvClnt, Security.CredentialsMsg creds) {
        super(kvClnt.getTableContainer(), creds, kvClnt);
    }

    /**
     * Opens the table at the absolute path; 0 on success, else the file server's status
     * (2 when it does not exist).
     */
    @Override
    public int open(String path) {
        int status = super.open(path);
        if (status == 0) {
            tableName = path.substring(path.lastIndexOf('/') + 1);
        }
        return status;
    }

    /** The fid of the opened table, null before a successful open. */
    public Common.FidMsg getFid() {
        return getKvFid();
    }

    @Override
    public String getTableName() {
        return tableName;
    }
}

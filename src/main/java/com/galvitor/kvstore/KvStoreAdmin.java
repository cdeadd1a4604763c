package com.galvitor.kvstore;

import com.galvitor.fs.proto.Common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates, removes and renames tables on the kvstore's file server. Methods return the file
 * server's status: 0 ok, 2 not found, 17 exists, -1 when the server could not be reached.
 */
public class KvStoreAdmin {
    private static final Logger LOG = LogManager.getLogger(KvStoreAdmin.class);

    private final KvStoreClient kvClnt;
    private final FsPaths paths;

    public KvStoreAdmin(KvStoreClient kvClnt) {
        this.kvClnt = kvClnt;
        this.paths = new FsPaths(kvClnt);
    }

    /**
     * Creates the table (and any missing parent directory) with keys of the given
     * Common.FSKeyType number. The table is owned by the client's credentials, mode 0660.
     */
    public int create(String path, String userOwner, String groupOwner, int mode, int type) {
        Common.FSKeyType keyType = Common.FSKeyType.valueOf(type);
        if (keyType == null) {
            return 22;
        }
        KvStore<Object> table = new KvStore<Object>(kvClnt, kvClnt.getCredentials());
        return table.create(path, keyType);
    }

    public int remove(String path) {
        try {
            return paths.remove(path);
        } catch (Exception e) {
            LOG.warn("remove of {} failed: {}", path, e.toString());
            return -1;
        }
    }

    public int rename(String src, String dest) {
        try {
            return paths.rename(src, dest);
        } catch (Exception e) {
            LOG.warn("rename of {} to {} failed: {}", src, dest, e.toString());
            return -1;
        }
    }
}

/*
 * Holds per-table state: a MapRDbUtils opened on the table path with the default column family and
 * column, and a ReentrantLock guarding the table. It also keeps per-key conditions on which
 * threads wait until another thread wakes all waiters for that key.
 */
package com.galvitor.fs.cldbs3server.store;

import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.proto.CLDBS3ServerProto;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableInfoInMemory<T> {
    private static final Logger LOG = LogManager.getLogger(TableInfoInMemory.class);

    private ReentrantLock lock;
    private String tableName;
    private MapRDbUtils dbUtilObj;

    Map<T, WaitObject> keyWaiters;

    /**
     * Conditions come from the table's lock, so waits and signals for every key go through
     * lockTable and unlockTable.
     */
    private class WaitObject {
        Condition cond;

        public WaitObject() {
            cond = lock.newCondition();
        }
    }

    public TableInfoInMemory(String path) throws Exception {
        try {
            lock = new ReentrantLock();

            String defaultCfName = CLDBS3ServerProto.S3ServerDefaults.getDefaultInstance().
                    getDefaultCFName();
            String defaultColumnName = CLDBS3ServerProto.S3ServerDefaults.getDefaultInstance().
                    getDefaultColumnName();

            dbUtilObj = new MapRDbUtils();
            dbUtilObj.Init(path, defaultCfName, defaultColumnName);
            // Keeps the text after the last "/"; a path without "/" is kept whole, since
            // lastIndexOf returns -1.
            tableName = path.substring(path.lastIndexOf("/") + 1);

            keyWaiters = new HashMap<T, WaitObject>();
        } catch (Exception e) {
            LOG.debug("Internal Exception while DBUtil init for path: {}", path);
            throw e;
        }
    }

    /**
     * Caller must hold the table lock, because Condition.await throws IllegalMonitorStateException
     * otherwise and keyWaiters is a plain HashMap. await releases the lock while waiting, retakes
     * it before returning, and can return without a signal.
     */
    public void addWaiter(T key) throws InterruptedException, IllegalArgumentException {
        WaitObject obj = keyWaiters.get(key);

        if (obj == null) {
            obj = new WaitObject();
            keyWaiters.put(key, obj);
        }

        obj.cond.await();
    }

    public void wakeupAllWaiter(T key) throws IllegalArgumentException {
        WaitObject obj = keyWaiters.get(key);

        if (obj == null) {
            return;
        }

        obj.cond.signalAll();
        // Removing the entry means a later waiter on the same key gets a fresh condition.
        keyWaiters.remove(key);
    }

    public String getTableName() {
        return tableName;
    }
    public void lockTable() {
        lock.lock();
    }
    public void unlockTable() {
        lock.unlock();
    }
    public MapRDbUtils getDbUtilObj() {
        return dbUtilObj;
    }
}

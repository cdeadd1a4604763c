/*
 * Keeps the encrypted dare master key set in a single ZooKeeper znode whose path comes from the
 * CLDB configuration. The set is stored as the serialized EncryptedKey message and parsed back on
 * fetch. One shared instance is built lazily from the first ZooKeeperClient given. Store failures
 * are only logged. Fetch returns null for a missing node, no data, unparsable data, an interrupt
 * or a second connection loss.
 */
package com.galvitor.fs.cldb.security;

import com.galvitor.fs.cldb.DareKeyStoreInterface;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZkDareKeyStore implements DareKeyStoreInterface {
    private Logger LOG = LogManager.getLogger(ZkDareKeyStore.class);

    private ZooKeeper zk;
    private ZooKeeperClient zkClient;

    private CLDBConfiguration conf;

    /**
     * Volatile lets getInstance read the field without locking and still see a fully built
     * instance.
     */
    private static volatile ZkDareKeyStore instance;

    private ZkDareKeyStore(ZooKeeperClient zkClient) {
        this.zkClient = zkClient;
        // The ZooKeeper handle is taken once here and used by both store and fetch.
        zk = zkClient.getZooKeeper();
        conf = CLDBConfigurationHolder.getInstance();
    }

    /**
     * Synchronized with a second null check so only one instance is ever built. The zkClient
     * passed in after that is ignored.
     */
    private static synchronized void initialize(ZooKeeperClient zkClient) {
        if (instance == null) {
            instance = new ZkDareKeyStore(zkClient);
        }
    }

    public static ZkDareKeyStore getInstance(ZooKeeperClient zkClient) {
        if (instance == null) {
            initialize(zkClient);
        }
        return instance;
    }

    @Override
    public void storeDareMasterKey(CLDBProto.EncryptedKey keys) {
        // The path is read from configuration on each call, so store and fetch use the same znode
        // only while that setting is unchanged.
        String path = conf.getZkDareEntry();
        byte data[] = null;
        try {
            // The node is created only when absent, so the setData below has a node to write to.
            if (zk.exists(path, null) == null) {
                LOG.info("ZooKeeperClient creating the ZK node for dare master key {}", path);
                zkClient.createNodeRecursively(path);
            }
            // serialize the encrypted keys before storing into zookeeper
            data = keys.toByteArray();
            // Version -1 makes ZooKeeper overwrite the data whatever its current version, so the
            // last writer wins.
            zk.setData(path, data, -1);
        } catch (Exception e) {
            // The caller is not told of a failure, so the znode may still hold the previous key
            // set.
            LOG.error("ZooKeeperClient failed to update dare master key on znode " + path, e);
        }
    }

    @Override
    public CLDBProto.EncryptedKey fetchDareMasterKey() {
        String path = conf.getZkDareEntry();
        byte[] dareKeyB;
        CLDBProto.EncryptedKey keys = null;
        boolean read = false;
        // Allows one retry: the first connection loss sleeps 30 seconds and retries, and the
        // second returns null.
        int numTries = 1;
        while (read == false) {
            try {
                Stat stat = zk.exists(path, false);
                if (stat == null) {
                    LOG.warn("ZooKeeperClient stat is null, failed to read dare key from {}", path);
                    return null;
                } else {
                    // The stat from exists is refreshed here with the node's current metadata.
                    dareKeyB = zk.getData(path, false, stat);
                    if (dareKeyB == null) {
                        LOG.warn("ZooKeeperClient failed to read dare key from {}", path);
                        return null;
                    }
                    // parse the encrypted keys stored in zookeeper
                    keys = CLDBProto.EncryptedKey.parseFrom(dareKeyB);
                    return keys;
                }
            } catch (KeeperException.ConnectionLossException e) {
                // Retries are used up, so give up instead of sleeping again.
                if (numTries == 0) {
                    return null;
                }
                // wait 30 seconds before retrying after a connection loss
                LOG.warn("ZooKeeperClient : EncryptedKey read received connection loss exception for: "
                        + path + "Sleeping for " + 30
                        + " Number of retry left "
                        + numTries);
                numTries--;
                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e1) {
                    // The interrupt flag is restored so the caller can still see the interrupt.
                    Thread.currentThread().interrupt();
                    return null;
                }
            } catch (Exception e) {
                LOG.warn("ZooKeeperClient: failed to read dare key from path " + path, e);
                return null;
            }
        }
        return null;
    }

}

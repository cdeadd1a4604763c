/*
 * Wraps one ZooKeeper session for a CLDB server: it builds the persistent znode tree under
 * /datacenter, runs master election through an ephemeral lock znode, and reads and writes the
 * KvStore container info record that decides which server may lead. Election goes isMaster, then
 * canBecomeMaster, which reads the record and compares this server's replica epoch with the latest
 * epoch; it then either takes the lock or blocks until the local replica catches up. After
 * winning, becomeMasterForKvStoreContainer rewrites the record's server lists. The record can be
 * cached in memory, and the Stat from the last read or write feeds the version check on the next
 * conditional write. Per-server port info lives under a CldbInfo znode and is cached for a minute
 * in a map guarded by its own lock. initOnConnect must run before znodes are created so they get
 * the right ACLs, and most failures that leave the record unreadable or unwritable shut the server
 * down.
 */
package com.galvitor.fs.cldb.zookeeper;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.CldbDiagnostics;
import com.galvitor.fs.cldb.ContainerUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.data.Stat;

public class ZooKeeperClient
{
    /**
     * The single session every method uses; it is opened in the constructor and ended by close().
     */
    ZooKeeper zk;
    int cldbEpoch;
    long myServerId;
    /**
     * Set once initOnConnect has created the base znode tree, so later calls skip the creation.
     */
    boolean createdZNodes;
    /**
     * When true, getKvStoreContainerInfo serves kvCInfo instead of reading ZooKeeper; volatile so
     * a change made by setCacheContainerInfo is seen by threads reading the cache.
     */
    volatile boolean cacheContainerInfo;
    /**
     * Cached container info record; null means nothing is cached, which forces a ZooKeeper read on
     * the next getKvStoreContainerInfo call.
     */
    volatile CLDBProto.ContainerInfo kvCInfo;
    String ephemeralPath;
    Watcher watcher;
    CLDBConfiguration conf;
    /**
     * Stat of the container info znode from the last read or exists call. setKvStoreContainerInfo
     * passes its version to setData as the expected version. A newly created znode starts at
     * version 0, which is why the constructor sets 0 here.
     */
    Stat kvCInfoStat;
    String zkString;
    /**
     * Loaded on first use by getKey and then kept for the life of this client.
     */
    Security.Key cldbKey;
    String clusterName;
    boolean ignoreStaleZkData;
    /* Whether secure ACLs have been checked on the KvStore container info znode */
    private boolean isAclSetCid1 = false;

    /**
     * ACLs given to every znode this client creates and applied by setACls to existing ones; they
     * stay open until initOnConnect switches to CREATOR_ALL_ACL_PLUS with security on.
     */
    private List<ACL> CLDB_ZK_ACLS = ZooDefs.Ids.OPEN_ACL_UNSAFE;
    /**
     * Filled by initOnConnect with write, create, delete and admin rights for the authenticated
     * creator, plus read rights for the sasl id given there.
     */
    private List<ACL> CREATOR_ALL_ACL_PLUS= new ArrayList<ACL>();


    // Cache for ALL CLDB ServerInfo   
    private Map<Long, CLDBProto.CldbInfo> cldbInfoMap = new HashMap<Long, CLDBProto.CldbInfo>();
    /**
     * Becomes true after the first refresh that found at least one entry; until then
     * getAllCLDBInfo refreshes on every call.
     */
    volatile boolean cachedAllCLDBInfo ;
    /**
     * Wall-clock millis of the last refresh started by getAllCLDBInfo; the initial 0 makes the
     * first call see more than a minute elapsed.
     */
    private long lastAllCldbLoadTime = 0;

    public final static Logger LOG = LogManager.getLogger(ZooKeeperClient.class);

    /**
     * Stores settings and opens the ZooKeeper session. The ZooKeeper constructor connects in the
     * background, so the session may not be usable yet when this returns, and session events go to
     * the given watcher. If construction throws, a server shutdown is started and zk stays null.
     */
    public ZooKeeperClient(String zkConnectString, String clusterName, Watcher watcher,
            boolean ignoreStaleZkData)
    {
        this.conf                     = CLDBConfigurationHolder.getInstance();
        this.myServerId               = conf.getServerId();
        this.ephemeralPath            = null;
        this.cldbEpoch                = 0;
        this.watcher                  = watcher;
        this.createdZNodes            = false;
        this.cacheContainerInfo       = false;
        this.kvCInfo                  = null;
        this.zkString                 = zkConnectString;
        this.clusterName              = clusterName;
        this.ignoreStaleZkData        = ignoreStaleZkData;
        this.kvCInfoStat              = new Stat();
        this.kvCInfoStat.setVersion(0);
        this.kvCInfoStat.setAversion(0);
        this.cldbKey                  = null;
        this.cachedAllCLDBInfo        = false;

        // The configuration supplies the session timeout, with 30 * 1000 = 30000 ms passed as the
        // default value.
        int zkTimeout = conf.getZKTimeout(30 * 1000);
        LOG.info("ZooKeeperClient init: zk timeout = {} ms", zkTimeout);
        try {
            zk = new ZooKeeper(zkConnectString, zkTimeout, watcher);
        } catch(Exception e) {
            String errMsg = "ZooKeeperClient init: Unable to connect to ZooKeeper " + zkConnectString + ". Shutting down";
            LOG.fatal(errMsg);
            CLDBServerHolder.getInstance().getCLDB().shutdown(errMsg, null);
        }
    }

    public String getZKInfo() {
        return zk.toString();
    }

    /**
     * Drops any cached record before switching the mode. Turning caching on therefore never serves
     * a record read while caching was off, and turning it off releases the held copy.
     */
    public void setCacheContainerInfo(boolean val) {
        this.kvCInfo = null;
        this.cacheContainerInfo = val;
    }

    /**
     * Must run after the session connects and before znodes are created, because the ACL list
     * chosen here is used by every create and setACL call in this class. With security on, the ACL
     * list is filled only once and the field is then pointed at it. An exception from the znode
     * creation propagates to the caller.
     */
    public void initOnConnect()
        throws Exception {
        if (CLDBServerHolder.getInstance().isSecurityEnabled()) {
            if (CREATOR_ALL_ACL_PLUS.isEmpty()) {
                // AUTH_IDS grants these rights to the identity that authenticated the creating
                // session.
                CREATOR_ALL_ACL_PLUS.add(new ACL(ZooDefs.Perms.WRITE | ZooDefs.Perms.CREATE | ZooDefs.Perms.DELETE
                        | ZooDefs.Perms.ADMIN, ZooDefs.Ids.AUTH_IDS));
                CREATOR_ALL_ACL_PLUS.add(new ACL(ZooDefs.Perms.READ, new Id("sasl", "anyone")));
            }
            CLDB_ZK_ACLS =  CREATOR_ALL_ACL_PLUS;
        }
        // The ACL list above is filled on the first call only. The znodes are created only on the first
        // successful call per client.
        if(createdZNodes) {
            return;
        }

        // Creating the deepest paths also creates every parent on the way; a znode that already
        // exists only gets its ACLs checked, so repeated calls don't fail on existing paths.
        createNodeRecursively("/datacenter/license/m7");
        createNodeRecursively("/datacenter/controlnodes/cldb/epoch/1");
        createNodeRecursively("/datacenter/controlnodes/cldb/active");
        createNodeRecursively("/datacenter/controlnodes/cldb/active/CLDBNodes");
        createNodeRecursively("/datacenter/controlnodes/cldb/CldbInfo");
        // Set only after all five paths exist; an exception above leaves it false, so the next
        // call tries again.
        createdZNodes = true;
    }

    public ZooKeeper getZooKeeper() {
        return zk;
    }

    /**
     * The license counts as enabled by the presence of an empty persistent enabled znode; a znode
     * that already exists is treated as success.
     */
    public void enableMapRDBLicense() throws Exception {
        try {
            zk.create("/datacenter/license/m7/enabled",
                      new byte[0], CLDB_ZK_ACLS, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {}
    }

    public void disableMapRDBLicense() throws Exception {
        try {
            // Version -1 deletes the znode whatever its current version.
            zk.delete("/datacenter/license/m7/enabled", -1);
        } catch (KeeperException.NoNodeException ke) {
            setACls("/datacenter/license/m7/enabled");
        }
    }


    /**
     * A replica entry belongs to this server when its id matches myServerId; a PliId, when
     * present, is used instead of the server id. For example, an entry with serverId 7 and PliId
     * 42 matches only when myServerId is 42.
     */
    private boolean isLocalKvStore(Common.Server s) {
        long fsid = s.getServerId();
        if (s.hasPliId()) {
            fsid = s.getPliId();
        }

        return myServerId == fsid;
    }
    
    /**
     * Returns true when this server now holds the master lock. Otherwise it leaves a watch on the
     * master znode and returns false, so the shared watcher hears when that znode changes and
     * election can be tried again.
     */
    public boolean isMaster() throws Exception {
        boolean becameMaster = canBecomeMaster();
        if(becameMaster) {
            return true;
        }
        // exists with a watcher sets the watch whether or not the znode exists, so the watcher
        // hears both its creation and its deletion.
        zk.exists("/datacenter/controlnodes/cldb/active/CLDBMaster", watcher);
        LOG.info("CLDB got role of slave");
        return false;
    }

    /**
     * Decides from the stored container info whether to compete for the lock. A missing or empty
     * record means a new installation, and only the lock winner writes a fresh record. Otherwise
     * only a server whose own replica entry carries the latest epoch competes; every other server
     * blocks in waitUntilContainerReady and then returns false. Exceptions are logged and rethrown
     * to isMaster's caller.
     */
    private boolean canBecomeMaster() throws Exception {
        try {
            CLDBProto.ContainerInfo kvStoreCInfo = getKvStoreContainerInfo();
            if (kvStoreCInfo == null) {
                ZooKeeperClient.LOG.info("ZooKeeperClient : No KvStore Epoch info found in ZooKeeper. New Installation, becoming Master");
                // Only the lock winner writes the initial record, so two servers racing on a fresh
                // install don't both create it.
                boolean becameMaster = acquireMasterLock();
                if(becameMaster) {
                    createNewKvStoreContainer();
                    return true;
                }
                return false;
            }

            // A record with no AServers and no IServers entries is handled like a missing one;
            // UServers entries are not considered by this check.
            if (isEmptyKvStoreContainer(kvStoreCInfo)) {
                ZooKeeperClient.LOG.info("ZooKeeperClient : No FileServers for KvStore container. New Installation, becoming Master");
                boolean becameMaster = acquireMasterLock();
                if(becameMaster) {
                    createNewKvStoreContainer();
                    return true;
                }
                return false;
            }

            int latestEpoch = kvStoreCInfo.getLatestEpoch();

            // Entries from all three lists are searched, so a local entry counts wherever it sits.
            List<Common.Server> listOfServers = new ArrayList<Common.Server>();
            if(kvStoreCInfo.getAServersCount()>0) {
                listOfServers.addAll(kvStoreCInfo.getAServersList());
            }
            if(kvStoreCInfo.getIServersCount()>0) {
                listOfServers.addAll(kvStoreCInfo.getIServersList());
            }
            if(kvStoreCInfo.getUServersCount()>0) {
                listOfServers.addAll(kvStoreCInfo.getUServersList());
            }

            // The first local entry found decides the result, and later entries are not looked at.
            // Example: latestEpoch 5 and a local entry at epoch 5 lead to a lock attempt, while a
            // local entry at epoch 4 leads to waiting and false.
            for(Common.Server server: listOfServers) {
                if(isLocalKvStore(server)) {
                    if (latestEpoch == server.getEpoch()) {
                        ZooKeeperClient.LOG.debug("ZooKeeperClient: CLDB has latest epoch. Checking cleanbit");
                        boolean isClean = isContainerClean(conf.getKvStoreCID());
                        if (isClean) {
                            ZooKeeperClient.LOG.info("ZooKeeperClient: KvStore is of latest epoch CLDB trying to become Master");
                            boolean becameMaster = acquireMasterLock();
                            if(becameMaster) {
                                return true;
                            }
                            return false;
                        } else {
                            ZooKeeperClient.LOG.debug("ZooKeeperClient: KvStore has latest epoch but dirty CLDB trying to wait until it is Ready");
                            waitUntilContainerReady(conf.getKvStoreCID());
                            return false;
                        }
                    } else {
                        ZooKeeperClient.LOG
                                .info("ZooKeeperClient: KvStore does not have latest epoch latestEpoch: {}, server epoch: {} "
                                        + "CLDB trying to wait until it is Ready",
                                        latestEpoch, server.getEpoch());
                        waitUntilContainerReady(conf.getKvStoreCID());
                        return false;
                    }
                }
            }
            // No list holds an entry for this server, so it waits until one appears at the latest
            // epoch and then still returns false.
            ZooKeeperClient.LOG.info("ZooKeeperClient: KvStore does not have epoch entry CLDB trying to wait until it is Ready");
            waitUntilContainerReady(conf.getKvStoreCID());
            return false;

        } catch (Exception e) {
            ZooKeeperClient.LOG.warn("ZooKeeperClient: Exception during isMaster ", e);
            throw e;
        }
    }

    /**
     * The list holds the primary port first, from Util.getPort with index 0, then the secondary
     * ports of the local AServers entry.
     */
    public List<Integer> getLocalKvStorePorts() {
        List<Integer> kvStorePorts = new ArrayList<Integer>();
        getLocalKvStoreLocationInfo(null, kvStorePorts);
        return kvStorePorts;
    }

    /**
     * Returns the first address collected; the IPv4 list is added before the IPv6 list. It blocks
     * like getLocalKvStoreLocationInfo, and get(0) throws IndexOutOfBoundsException when the local
     * entry lists no addresses.
     */
    public Common.IPAddress getLocalKvStoreIPAddress() {
        List<Common.IPAddress> ips = new ArrayList<Common.IPAddress>();
        getLocalKvStoreLocationInfo(ips, null);
        return ips.get(0);
    }


    /**
     * Fills whichever of the two lists is non-null from this server's AServers entry. It loops
     * with no limit: each pass first blocks in waitUntilContainerReady and then rereads the
     * record. A local entry found only in IServers or UServers does not end the loop, so polling
     * goes on every few seconds until the entry reaches AServers.
     */
    private void getLocalKvStoreLocationInfo(List<Common.IPAddress> kvIps, List<Integer> kvPorts) {
        boolean localServerFound = false;
        while(!localServerFound) {
            waitUntilContainerReady(1);
            CLDBProto.ContainerInfo cInfo = getKvStoreContainerInfo();
            if(cInfo == null) {
                ZooKeeperClient.LOG.error("GetLocalKvStoreIPAddress : Could not read container information from ZK");
                // Retries after the next wait; there is no retry limit here.
                continue;
            }

            for (Common.Server server :cInfo.getAServersList()) {
                if (isLocalKvStore(server)) {
                    if (kvIps != null) {
                        kvIps.addAll(server.getIpsList());
                        kvIps.addAll(server.getIpv6AddrsList());
                    }
                    if (kvPorts != null) {
                        kvPorts.add(Util.getPort(server,0));
                        kvPorts.addAll(server.getSecondaryPortsList());
                    }
                    return;
                }
            }
        }
    }

    /**
     * True when the address equals any IPv4 address of any AServers entry, not only this server's;
     * IPv6 lists are not checked. A missing record gives false.
     */
    public boolean isLocalKvStoreValid(Common.IPAddress ip) {
        CLDBProto.ContainerInfo cInfo = getKvStoreContainerInfo();
        if(cInfo == null) {
            return false;
        }
        for (Common.Server s :cInfo.getAServersList()) {
            List<Common.IPAddress> ips = s.getIpsList();
            for(Common.IPAddress tmp: ips) {
                if (Util.compareIPAddress(tmp, ip)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs after the lock is won. It rewrites the record so only this server's replica at the
     * latest epoch stays in AServers, moves every other AServers entry to IServers, clears
     * MServer, and writes the result back. A missing record starts a shutdown.
     */
    public void becomeMasterForKvStoreContainer() throws Exception {
        ZooKeeperClient.LOG.info("CLDB became master. Initializing KvStoreContainer for cid: {}", conf.getKvStoreCID());
        CLDBProto.ContainerInfo cInfo = getKvStoreContainerInfo();

        if (cInfo == null) {
            CLDBServerHolder.getInstance().getCLDB().shutdown("Could not get KvStore ContainerInfo from ZK. Shutting down CLDB", null);
            return;
        }

        ZooKeeperClient.LOG.info("becomeMasterForKvStoreContainer: CID 1 servers info {}",Util.printContainerInfoWithServerId(cInfo));
        CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cInfo);

        LinkedList<Common.Server> newServers = new LinkedList<Common.Server>();
        boolean anyCopyAtHighestEpoch = false;
        int localKvStoreEpoch = -1;
        // Example: latestEpoch 9 and AServers [local@9, peer@9, other@8] give AServers [local@9];
        // peer and other are appended to IServers after the entries it already had.
        for (Common.Server server : cInfo.getAServersList()) {
            if (isLocalKvStore(server)) {
                localKvStoreEpoch=server.getEpoch();
                if (server.getEpoch() != cInfo.getLatestEpoch()) {
                    newCInfo.addIServers(server);
                } else {
                    newServers.addFirst(server);
                    anyCopyAtHighestEpoch = true;
                }
            } else  {
                newCInfo.addIServers(server);
            }
        }

        // With an empty AServers list, as in a freshly created record, the check is skipped and
        // AServers stays empty. With entries present but none of them local at the latest epoch,
        // the server shuts down instead of leading with an older copy.
        if (cInfo.getAServersCount() > 0 && anyCopyAtHighestEpoch == false) {
            CLDBServerHolder.getInstance().getCLDB().shutdown("Currrent CLDB's KvStore Epoch is not latest."
                    + " localKvStoreEpoch: " + localKvStoreEpoch + ", latest epoch: " + cInfo.getLatestEpoch()
                    + " Shutting down CLDB", null);
            return;
        }

        // newCInfo began as a copy of the old record, so IServers already holds its earlier
        // entries plus the moved ones; only AServers needs replacing.
        newCInfo.clearAServers().addAllAServers(newServers);
        newCInfo.clearMServer();

        setKvStoreContainerInfo(newCInfo.build());
    }

    /**
     * UServers entries are ignored, so a record that holds only UServers entries counts as empty.
     */
    public boolean isEmptyKvStoreContainer(CLDBProto.ContainerInfo cInfo) {
        return (cInfo.getAServersCount() == 0 && cInfo.getIServersCount() == 0);
    }

    /**
     * Writes the initial record built by ContainerUtils; a failed write starts a shutdown inside
     * setKvStoreContainerInfo.
     */
    private void createNewKvStoreContainer() {
        ZooKeeperClient.LOG.info("CLDB became master. Creating new KvStoreContainer with no fileservers for cid: {}", conf.getKvStoreCID());
        CLDBProto.ContainerInfo kvCInfo = ContainerUtils.createInitialKvStoreContainerInfo();
        setKvStoreContainerInfo(kvCInfo);
    }

    /**
     * Publishes the AWAITING_MASTER_LOCK state for diagnostics before trying. The lock is the
     * ephemeral CLDBMaster znode, so it is released when this session ends.
     */
    private boolean acquireMasterLock() throws Exception{
        CldbDiagnostics.getInstance().setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_MASTER_LOCK);
        boolean status = createActiveEphemeralMasterZNode();
        if (status) {
            ZooKeeperClient.LOG.info("ZooKeeperClient: CLDB is current Master");
            return true;
        }
        ZooKeeperClient.LOG.info("ZooKeeperClient: Some other CLDB become master. Current CLDB is Slave");
        return false;
    }

    /**
     * Returns the identifier string stored in the master znode, or the empty string when no master
     * exists or any read fails. If the znode is deleted between exists and getData, the exception
     * is caught and the result is also empty. Decoding uses the platform charset, matching the
     * getBytes() used when the znode is written.
     */
    public String fetchCurrentMaster() {
        String master = "";
        try {
            Stat stat = zk.exists("/datacenter/controlnodes/cldb/active/CLDBMaster", false);
            if (stat == null) {
                return master;
            }
            byte[] currentMaster = zk.getData("/datacenter/controlnodes/cldb/active/CLDBMaster", false, stat);
            if (currentMaster == null) {
                return master;
            }
            master = new String(currentMaster);

        } catch (Exception e) {
            ZooKeeperClient.LOG.warn("ZooKeeperClient: Could not fetch information about current Master");
        }
        return master;
    }

    /**
     * synchronized so concurrent callers load the key only once. A failed load starts a shutdown
     * and returns null, and because the field stays null the next call tries again.
     */
    synchronized Security.Key getKey() {
        if (cldbKey == null) {
            MutableInt mErr = new MutableInt();
            cldbKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.CldbKey, mErr);
            if (cldbKey == null) {
                String errMsg = "Unable to obtain CLDB key due to error " + mErr.GetValue() + ". Shutting down";
                LOG.error(errMsg);
                CLDBServerHolder.getInstance().getCLDB().shutdown(errMsg, null);
            }
        }
        return cldbKey;
    }

    /**
     * Returns the input unchanged when the cluster is not secure; otherwise it encrypts with the
     * CLDB key. On failure it starts a shutdown and returns null.
     */
    private byte[] encrypt(byte[] data) {
        if (!JNISecurity.IsSecurityEnabled(clusterName)) {
            return data;
        }
        Security.Key k = getKey();

        MutableInt mErr = new MutableInt();
        byte[] encryptedData = com.galvitor.security.Security.Encrypt(k, data, mErr);
        if (encryptedData == null) {
            String errMsg = "Encryption of CLDB ContainerInfo salt failed with " + mErr.GetValue() + ". Shutting down";
            LOG.error(errMsg);
            CLDBServerHolder.getInstance().getCLDB().shutdown(errMsg, null);
        }
        return encryptedData;
    }

    /**
     * Returns the input unchanged when the cluster is not secure. Unlike encrypt, a failure here
     * only logs and returns null, so the caller must handle the null.
     */
    private byte[] decrypt(byte[] data) {
        if (!JNISecurity.IsSecurityEnabled(clusterName)) {
            return data;
        }
        Security.Key k = getKey();

        MutableInt mErr = new MutableInt();
        byte[] plainData = com.galvitor.security.Security.Decrypt(k, data, mErr);
        if (plainData == null) {
            String errMsg = "Decryption of CLDB ContainerInfo salt failed with " + mErr.GetValue();
            LOG.error(errMsg);
        }
        return plainData;
    }

    private byte[] encryptContainerInfoSalt(int version, int aversion) {
        return null;
    }

    private boolean validateContainerInfo(CLDBProto.ContainerInfo cInfo) {
        // Container Type must be set at the minimum.
        if(cInfo.hasContainerType() && cInfo.getContainerType() !=  CLDBProto.ContainerType.InvalidType) {
            return true;
        }
        return false;
    }

    /**
     * A record without a usable type gets one derived from the name-container flag: true gives
     * NameSpaceContainer and false gives DataContainer. Protobuf messages are immutable, so this
     * returns a new message and leaves the input as it was.
     */
    private CLDBProto.ContainerInfo fillContainerType(CLDBProto.ContainerInfo cInfo) {
        if (cInfo == null) {
            return cInfo;
        }
        if (cInfo.hasContainerType() && cInfo.getContainerType() !=  CLDBProto.ContainerType.InvalidType) {
            return cInfo;
        }
        CLDBProto.ContainerInfo.Builder cB = CLDBProto.ContainerInfo.newBuilder(cInfo);
        if (cInfo.getNameContainer()) {
            cB.setContainerType(CLDBProto.ContainerType.NameSpaceContainer);
        } else {
            cB.setContainerType(CLDBProto.ContainerType.DataContainer);
        }
        return cB.build();
    }

    /**
     * Returns null when the znode does not exist, which callers read as a new installation, and
     * reads without setting a watch. A record that fails validation, a parse error or any other
     * failure starts a server shutdown and returns null. A connection loss gets one 30-second
     * sleep and retry before the shutdown.
     */
    public CLDBProto.ContainerInfo getKvStoreContainerInfo() {
        /* If cached return */
        CLDBProto.ContainerInfo kvStoreContainerInfo = null;
        // The volatile field is copied to a local first, so a concurrent write or cache reset
        // clearing it cannot change the value between the null check and the return.
        if(cacheContainerInfo) {
            kvStoreContainerInfo = kvCInfo;
        }
        if(kvStoreContainerInfo != null) {
            return fillContainerType(kvStoreContainerInfo);
        }
        boolean read = false;
        int numTries = 1;
        while(!read) {
            try {
                Stat stat = zk.exists("/datacenter/controlnodes/cldb/epoch/1/KvStoreContainerInfo", false);
                if(stat == null) {
                    return null;
                }

                /* Make sure the znode has SASL ACLs, adding them if missing */
                if (!isAclSetCid1) {
                    // The ACL check runs once per client, on the first read that finds the znode.
                    setACls("/datacenter/controlnodes/cldb/epoch/1/KvStoreContainerInfo");
                    isAclSetCid1 = true;
                }

                byte[] kvStoreContainerInfoB = zk.getData("/datacenter/controlnodes/cldb/epoch/1/KvStoreContainerInfo", false, stat);
                if(kvStoreContainerInfoB == null) {
                    throw new IOException("ZooKeeperClient getKvStoreContainerInfo: Could not read container info from ZooKeeper");
                }
                // Keeps this read's Stat, whose version later conditional writes expect.
                kvCInfoStat = stat;
                kvStoreContainerInfo = CLDBProto.ContainerInfo.parseFrom(kvStoreContainerInfoB);
                kvStoreContainerInfo = fillContainerType(kvStoreContainerInfo);
                if(!validateContainerInfo(kvStoreContainerInfo)) {
                    CLDBServerHolder.getInstance().getCLDB().shutdown("ContainerInfo for CLDB stored in ZooKeeper " + zkString + " has been tampered. Shutting down", null);
                    return null;
                }

                // The record is cached only if caching is on at this moment.
                if(cacheContainerInfo) {
                    kvCInfo = kvStoreContainerInfo;
                }
                return kvStoreContainerInfo;
            } catch (KeeperException.ConnectionLossException e) {
                // numTries starts at 1, so the first loss sleeps and retries and the second breaks
                // out to the shutdown below: two attempts in all, about 30 seconds apart.
                if(numTries == 0) {
                    break;
                }
                LOG.warn("ZooKeeperClient : KvStoreContainerInfo read received connection loss exception. Sleeping for {}"
                         + " Number of retry left {}", 30, numTries);

                numTries--;
                try {
                    // Interrupts are swallowed, so an interrupt only ends the sleep early and the
                    // retry still happens.
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e1) {
                }
            }catch(Exception e) {
                CLDBServerHolder.getInstance().getCLDB().shutdown("ZooKeeperClient getKvStoreContainerInfo: Could not read container info from ZooKeeper ", e);
                return null;
            }
        }
        // Reached only by breaking out of the loop after the second connection loss.
        CLDBServerHolder.getInstance().getCLDB().shutdown("ZooKeeperClient : KvStoreContainerInfo read failed from ZooKeeper. Stopping CLDB", null);
        return null;
    }

    /**
     * Conditional write of the whole record. It returns true on success and false for null input
     * or any failure. As in getKvStoreContainerInfo, a connection loss gets one 30-second sleep
     * and retry; that second loss, or any other failure, starts a server shutdown.
     */
    public boolean setKvStoreContainerInfo(CLDBProto.ContainerInfo kvStoreContainerInfo)
    {
        boolean wrote = false;
        int numTries = 1;
        while(!wrote) {
            try {
                if (kvStoreContainerInfo == null) {
                    return false;
                }
                LOG.info("Storing KvStoreContainerInfo to ZooKeeper {}",
                         Util.printContainerInfoWithServerId(kvStoreContainerInfo));

                Stat stat = zk.exists("/datacenter/controlnodes/cldb/epoch/1/KvStoreContainerInfo", false);

                // A fresh client's kvCInfoStat has version 0, matching a znode created here.
                if(stat == null) {
                    createNodeRecursively("/datacenter/controlnodes/cldb/epoch/1/KvStoreContainerInfo");
                } else {
                    // Refreshes the expected version just before the write.
                    kvCInfoStat = stat;
                }
                encryptContainerInfoSalt(kvCInfoStat.getVersion() + 1, kvCInfoStat.getAversion());
                CLDBProto.ContainerInfo newCInfo = kvStoreContainerInfo;
                byte[] kvStoreContainerInfoB = newCInfo.toByteArray();
                // The cache is cleared before setData, so a failed write leaves no cached copy of
                // data that was never stored.
                kvCInfo = null;
                // With an expected version, ZooKeeper rejects the write with a BadVersionException
                // if the znode changed since the exists call; that lands in the general catch
                // below and starts a shutdown.
                stat = zk.setData("/datacenter/controlnodes/cldb/epoch/1/KvStoreContainerInfo", kvStoreContainerInfoB, kvCInfoStat.getVersion());
                // The Stat returned by setData goes into the local only, so the next write again
                // takes its version from a fresh exists call.
                if(cacheContainerInfo) {
                    kvCInfo = kvStoreContainerInfo;
                }
                return true;
            } catch (KeeperException.ConnectionLossException e) {
                if(numTries == 0) {
                    break;
                }
                LOG.warn("ZooKeeperClient : KvStoreContainerInfo write received connection loss exception. Sleeping for {}"
                         + " Number of retry left {}", 30, numTries);
                numTries--;

                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e1) {
                }
            } catch(Exception e) {
                CLDBServerHolder.getInstance().getCLDB().shutdown("ZooKeeperClient setKvStoreContainerInfo: Could not write container info to ZooKeeper ", e);
                return false;
            }
        }
        CLDBServerHolder.getInstance().getCLDB().shutdown(
                "ZooKeeperClient : KvStoreContainerInfo write failed to ZooKeeper. Stopping CLDB", null);
        return false;
    }

    /**
     * Does nothing when security is off. If any existing ACL uses the sasl scheme the znode is
     * left alone; otherwise the whole ACL list is replaced by CLDB_ZK_ACLS, and version -1 matches
     * any ACL version. Every failure, including a missing znode, is only logged.
     */
    private void setACls(String znode) {
        if (!CLDBServerHolder.getInstance().isSecurityEnabled()) {
            return;
        }
        try {
            Stat aclStat = new Stat();
            List<ACL> existingAcls = zk.getACL(znode, aclStat);
            if (existingAcls != null && !existingAcls.isEmpty()) {
                for (ACL acl : existingAcls) {
                    if ("sasl".equals(acl.getId().getScheme())) {
                        return;
                    }
                }
            }
            zk.setACL(znode, CLDB_ZK_ACLS, -1);
            return;
        } catch(Throwable t) {
            LOG.warn("Could not get/set secure ACLs on: {} Please set secure ACLs manually if not there", znode);
        }
    }

    /**
     * Blocks with no timeout until some entry for this server, in any of the three lists, carries
     * the latest epoch. It polls every three seconds with the sleep first, so even an
     * already-ready container costs one pause, and it logs the record once at the start and once
     * at the end. Interrupts are swallowed, so they do not end the wait.
     */
    private void waitUntilContainerReady(int tableRootCid) {
        boolean containerReady = false;
        boolean loggedMsg = false;
        CLDBProto.ContainerInfo cInfo = null;
        CldbDiagnostics.getInstance().setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_CID1_EPOCH);
        while (containerReady == false) {
            try {
                Thread.sleep(3 * 1000);
            } catch (InterruptedException e) {
            }
            cInfo = getKvStoreContainerInfo();
            // A missing record (null) is simply polled again.
            if (cInfo == null) {
                continue;
            }
            if (loggedMsg == false) {
                LOG.info("Waiting for local KvStoreContainer to become valid."
                        +" KvStore ContainerInfo {} CLDB ServerID : {}",
                        Util.printContainerInfoWithServerId(cInfo), myServerId);
                loggedMsg = true;
            }
            List<Common.Server> listOfServers = new ArrayList<Common.Server>();
            if (cInfo.getAServersCount() > 0) {
                listOfServers.addAll(cInfo.getAServersList());
            }
            if (cInfo.getIServersCount() > 0) {
                listOfServers.addAll(cInfo.getIServersList());
            }
            if (cInfo.getUServersCount() > 0) {
                listOfServers.addAll(cInfo.getUServersList());
            }

            for (Common.Server server : listOfServers) {
                if (isLocalKvStore(server)) {
                    if (   (server.getEpoch() == cInfo.getLatestEpoch())) {
                        containerReady = true;
                        break;
                    }
                }
            }
        }
        LOG.info("Local KvStoreContainer became valid."
                 +" KvStore ContainerInfo {} CLDB ServerID : {}",
                 Util.printContainerInfoWithServerId(cInfo), myServerId);
    }

    private boolean isContainerClean(int tableRootCid) {
        return true;
    }

    /**
     * Creates each path prefix in turn; for example /a/b creates /a and then /a/b. Empty parts
     * from the leading slash or doubled slashes are skipped. Existing znodes only go through
     * setACls. Any other failure is logged with the full path and rethrown, and prefixes already
     * created stay in place.
     */
    public void createNodeRecursively(String zNode) throws Exception   {
        String[] nodeParts = zNode.split("/");
        String newZNode = "";
        for(int i =0; i< nodeParts.length; i++) {
            if (nodeParts[i].equals("")) {
                continue;
            }
            newZNode = newZNode + "/" + nodeParts[i];
            try {
                zk.create(newZNode,
                        new byte[0], CLDB_ZK_ACLS, CreateMode.PERSISTENT);
            } catch(KeeperException.NodeExistsException e) {
                ZooKeeperClient.LOG.debug("ZK Persistent dir {} exists", newZNode);
                setACls(newZNode);
            } catch(Exception e) {
                ZooKeeperClient.LOG.warn("ZooKeeperClient createNodeRecursively: Could not create {}", zNode);
                throw e;
            }
        }
        return;
    }

    /**
     * Reads the clean-shutdown flag from the MasterInfo record; a missing znode, unparsable data
     * or any read error gives false.
     */
    public boolean isCldbCleanShutdown() {
        byte[] data = null;
        try {
            Stat stat = zk.exists("/datacenter/controlnodes/cldb/active/MasterInfo", null);
            if (stat == null) {
                return false;
            }
            data = zk.getData("/datacenter/controlnodes/cldb/active/MasterInfo", null, null);
            CLDBProto.ActiveMasterInfo b = CLDBProto.ActiveMasterInfo.parseFrom(data);
            return b.getCldbCleanShutdown();
        } catch (Exception e) {
            LOG.error("isCldbCleanShutdown failed to read value on znode {} failed with exception: {}","/datacenter/controlnodes/cldb/active/MasterInfo", e);
        }
        return false;
    }

    /**
     * Read-modify-write: the existing record is merged in so its other fields survive, only the
     * flag is set, and the write uses version -1, which overwrites any change made in between. A
     * missing znode is created empty first, and unparsable data is replaced by a record holding
     * only the flag. Errors are logged, not thrown.
     */
    public void setCldbCleanShutdown(boolean val) {
        byte[] data = null;
        CLDBProto.ActiveMasterInfo.Builder b = CLDBProto.ActiveMasterInfo.newBuilder();
        LOG.info("Setting the clean cldbshutdown flag to {}", val);
        try {
            Stat stat = zk.exists("/datacenter/controlnodes/cldb/active/MasterInfo", null);
            if (stat == null) {
                ZooKeeperClient.LOG.info("ZooKeeperClient creating the node {}", "/datacenter/controlnodes/cldb/active/MasterInfo");
                zk.create("/datacenter/controlnodes/cldb/active/MasterInfo", null, CLDB_ZK_ACLS, CreateMode.PERSISTENT);
            } else {
                data = zk.getData("/datacenter/controlnodes/cldb/active/MasterInfo", null, null);
                if(data != null && data.length > 0) {
                    try {
                        b.mergeFrom(data);
                    } catch (InvalidProtocolBufferException e) {
                        LOG.error("ZooKeeperClient InvalidProtocolBufferException while reading data from znode {}", "/datacenter/controlnodes/cldb/active/MasterInfo");
                    }
                }
            }
            b.setCldbCleanShutdown(val);
            data = b.build().toByteArray();
            zk.setData("/datacenter/controlnodes/cldb/active/MasterInfo", data, -1);
        } catch (Exception e) {
            LOG.error("setCldbCleanShutdown failed to update value on znode {} failed with exception: {}","/datacenter/controlnodes/cldb/active/MasterInfo", e);
        }
    }

    /**
     * Leaves a one-shot watch on the master znode for the shared watcher, which fires on the
     * znode's creation, deletion or data change.
     */
    public void setWatchOnActiveEphemeralMasterZNode() throws Exception {
        try {
            zk.exists("/datacenter/controlnodes/cldb/active/CLDBMaster", watcher);
        } catch (KeeperException.NodeExistsException e) {
            zk.getData("/datacenter/controlnodes/cldb/active/CLDBMaster", watcher, null);
        }
    }

    /**
     * Compares this server's identifier bytes with the data in the master znode; any read failure,
     * including a missing znode, gives false. The getData call also sets a watch for the shared
     * watcher.
     */
    public boolean nodeIsActiveEphemeralMasterZNode() throws Exception {
        String kvStoreServerId = conf.getCLDBIdentifierString();
        byte[] myId = kvStoreServerId.getBytes();
        byte [] cldbMasterId = null;
        try {
            cldbMasterId = zk.getData("/datacenter/controlnodes/cldb/active/CLDBMaster", watcher, null);
        } catch (Exception e) {
            return false;
        }
        if(cldbMasterId == null) {
            return false;
        }
        return Arrays.equals(myId, cldbMasterId);
    }

    /**
     * The ephemeral create is the lock: only one session can create the znode, and ZooKeeper
     * deletes it when that session ends. The identifier stored in it lets a server that already
     * holds the znode recognise itself as master.
     */
    private boolean createActiveEphemeralMasterZNode() throws Exception{
        String kvStoreServerId = conf.getCLDBIdentifierString();
        byte[] myId = kvStoreServerId.getBytes();
        try {
            zk.create("/datacenter/controlnodes/cldb/active/CLDBMaster", myId, CLDB_ZK_ACLS, CreateMode.EPHEMERAL);
            // Watches the lock right away so the watcher learns when it changes or is deleted.
            zk.exists("/datacenter/controlnodes/cldb/active/CLDBMaster", watcher);
            return true;
        } catch(KeeperException.NodeExistsException e) {
            // An existing znode may already hold this server's own identifier, for example from an
            // earlier call in the same session, so the stored data decides.
            if (nodeIsActiveEphemeralMasterZNode()) {
                ZooKeeperClient.LOG.info("ZooKeeperClient createActiveEphemeralMasterZNode: node exists, but "
                        + "was created by this node. Hence, taking role of master");
                return true;
            }
            ZooKeeperClient.LOG.info("ZooKeeperClient createActiveEphemeralMasterZNode: {} already exists ", "/datacenter/controlnodes/cldb/active/CLDBMaster");
            return false;
        } catch (Exception e) {
            ZooKeeperClient.LOG.error("ZooKeeperClient createActiveEphemeralMasterZNode:  Could not create {} {}", "/datacenter/controlnodes/cldb/active/CLDBMaster", e);
            throw e;
        }
    }


    /**
     * Loops without pause until this session creates the ephemeral CLDBRunningMaster znode. While
     * another session holds it, each attempt fails with NodeExists and is tried again at once;
     * other errors are logged and retried too. The only way out is a successful create.
     */
    public void createReadyEphemeralMasterZNode() {
        boolean created = false;
        while(!created) {
            try {
                String kvStoreServerId = conf.getCLDBIdentifierString();
                zk.create("/datacenter/controlnodes/cldb/active/CLDBRunningMaster", kvStoreServerId.getBytes(), CLDB_ZK_ACLS, CreateMode.EPHEMERAL);
                created =  true;
            }catch (KeeperException.NodeExistsException e) {
                ZooKeeperClient.LOG.warn("ZooKeeperClient createReadyEphemeralMasterZNode: {} already exists. Waiting to create ephemeral running master znode",
                        "/datacenter/controlnodes/cldb/active/CLDBRunningMaster");
            } catch (Exception e) {
                ZooKeeperClient.LOG.error("ZooKeeperClient createReadyEphemeralMasterZNode: exception creating {}", "/datacenter/controlnodes/cldb/active/CLDBRunningMaster");
            }
        }
    }

    /**
     * Registers this server as a live CLDB through an ephemeral child of CLDBNodes, named by its
     * server id and holding the same id as data. Deleting first removes a znode left by an earlier
     * session, so the new one belongs to the current session and disappears with it. NodeExists
     * from a create racing in between still returns true; other errors are rethrown.
     */
    public boolean createEphemeralCLDBNode() throws Exception {
        String kvStoreServerId = String.valueOf(myServerId);
        boolean created = false;
        String path = "/datacenter/controlnodes/cldb/active/CLDBNodes" + "/" + kvStoreServerId;

        try {
            try {
                //first, try to delete the node, and ignore error in case it didn't exist
                zk.delete(path, -1);
            } catch(KeeperException.NoNodeException e) {
                //ignore the exception here, OK if node doesn't exist
            }
            zk.create(path, kvStoreServerId.getBytes(), CLDB_ZK_ACLS, CreateMode.EPHEMERAL);
            created = true;
        } catch (KeeperException.NodeExistsException ne) {
            ZooKeeperClient.LOG.debug("ZooKeeperClient createEphemeralCLDBNode: {} already exists ", path);
            created = true;
        } catch (Exception e)  {
            ZooKeeperClient.LOG.error("ZooKeeperClient createActiveEphemeralMasterZNode: Could not create {} {}", "/datacenter/controlnodes/cldb/active/CLDBMaster", e);
            throw e;
        }
        return created;
    }

    /**
     * Publishes this server's external, internal and additional RPC ports in a persistent child of
     * CldbInfo named by its server id. Any existing record is merged in first, so its other fields
     * are kept. A missing znode is created empty before the write, the write uses version -1, and
     * errors are logged only.
     */
    public void storeCLDBInfo() {
        String kvStoreServerId = String.valueOf(myServerId);
        String path = "/datacenter/controlnodes/cldb/CldbInfo" + "/" + kvStoreServerId;
        int externalPort = conf.getCLDBExternalPort();
        int internalPort = conf.getCLDBPort();
        byte[] data = null;
        CLDBProto.CldbInfo.Builder cldbInfo = CLDBProto.CldbInfo.newBuilder();

        LOG.info("Setting Cldb Info in ZooKeeper, external Port:{}", externalPort);
        try {
            Stat stat = zk.exists(path, null);
            if (stat == null) {
                ZooKeeperClient.LOG.info("ZooKeeperClient creating the node {}", path);
                zk.create(path, null, CLDB_ZK_ACLS, CreateMode.PERSISTENT);
            } else {
                data = zk.getData(path, null, null);
                if(data != null && data.length > 0) {
                    try {
                        cldbInfo.mergeFrom(data);
                    } catch (InvalidProtocolBufferException e) {
                        LOG.error("ZooKeeperClient InvalidProtocolBufferException while reading data from znode {}",
                                   path);
                    }
                }
            }
            cldbInfo.setExternalPort(externalPort);
            cldbInfo.setInternalPort(internalPort);
            List<Integer> additionalRpcPorts = conf.getAdditionalRpcListenPorts();
            if (additionalRpcPorts != null && additionalRpcPorts.size() > 0) {
               cldbInfo.addAllAdditionalInternalPorts(additionalRpcPorts);
            }
            data = cldbInfo.build().toByteArray();
            zk.setData(path, data, -1);
        } catch (Exception e) {
            LOG.error("Storing CLDB info failed to update value on" +
                    " znode {} failed with exception: {}",
                    path, e);
        }
    }

    /**
     * Returns a copy of the cached map, so callers cannot change the cache. It refreshes first
     * when nothing is cached yet or more than 60000 ms have passed since the last refresh started
     * here; a call at 90000 ms after a load at 20000 ms refreshes, while one at 70000 ms does not.
     * The load time is updated even when a refresh finds nothing, but cachedAllCLDBInfo then stays
     * false, so the next call refreshes again.
     */
    public Map<Long, CLDBProto.CldbInfo> getAllCLDBInfo() {

        long currentTime = System.currentTimeMillis();
        long oneMinMillis = 60 * 1000;
        boolean isOneMinElapsed = (currentTime - lastAllCldbLoadTime) > oneMinMillis;

        if (!cachedAllCLDBInfo ||
             isOneMinElapsed) {
            refreshCLDBInfo();
            lastAllCldbLoadTime = currentTime;
        }

        Map<Long, CLDBProto.CldbInfo> map;
        synchronized(cldbInfoMap) {
            map = new HashMap<Long, CLDBProto.CldbInfo>(cldbInfoMap);
        }
        return map;
    }

    /**
     * Builds a new map from every numeric child of CldbInfo, skipping non-numeric names and
     * unreadable entries, then swaps it in under the map lock. An empty result leaves the previous
     * cache in place, so a failed listing does not wipe known entries, and a refresh never empties
     * the map.
     */
    public void refreshCLDBInfo() {
        Map<Long, CLDBProto.CldbInfo> tmpMap = new HashMap<Long, CLDBProto.CldbInfo>();
        try {
            // No watch is set; added or changed entries are seen only by the next refresh.
            List<String> nodeids = zk.getChildren("/datacenter/controlnodes/cldb/CldbInfo", null);
            for (String nodeid : nodeids) {
                try {
                    Long fsId = Long.parseLong(nodeid);
                    String path = "/datacenter/controlnodes/cldb/CldbInfo" + "/" + nodeid;
                    CLDBProto.CldbInfo cldbInfo = fetchCLDBInfo(path);
                    if(cldbInfo != null) {
                        tmpMap.put(fsId, cldbInfo);
                        LOG.debug("CldbInfo for fsID: {} External Port: {} Internal Port: {}", fsId, cldbInfo.getExternalPort(), cldbInfo.getInternalPort());
                    }
                }catch (NumberFormatException  e) {
                    LOG.warn("ZooKeeperClient fetchCLDBInfo Exception parsing: {}", nodeid, e);
                }
            }
        } catch (Exception e) {
            LOG.warn("ZooKeeperClient fetchCLDBInfo: {}", "/datacenter/controlnodes/cldb/CldbInfo", e);
        }

        synchronized(cldbInfoMap) {
            if (tmpMap.size() > 0) {
                cldbInfoMap.clear();
                cldbInfoMap.putAll(tmpMap);
                cachedAllCLDBInfo = true;
            }
        }
    }

    /**
     * Uses the same one-retry pattern as getKvStoreContainerInfo, including the 30-second sleep
     * that holds up the calling refresh. Failures here only return null instead of shutting down,
     * and a missing znode also gives null.
     */
    private CLDBProto.CldbInfo fetchCLDBInfo(String path) {
        CLDBProto.CldbInfo cldbInfo = null;
        boolean read = false;
        int numTries = 1;
        while(!read) {
            try {
                Stat stat = zk.exists(path, false);
                if(stat == null) {
                    return null;
                }

                byte[] cldbInfoB = zk.getData(path, false, stat);
                if(cldbInfoB == null) {
                    LOG.warn("ZooKeeperClient fetchCLDBInfo: Could not read CLDB info from ZooKeeper for: {}", path);
                    return null;
                }
                cldbInfo = CLDBProto.CldbInfo.parseFrom(cldbInfoB);
                return cldbInfo;
            } catch (KeeperException.ConnectionLossException e) {
                if(numTries == 0) {
                    return null;
                }
                LOG.warn("ZooKeeperClient : CldbInfo read received connection loss exception for: {}"
                        + " Sleeping for {} Number of retry left {}", path, 30, numTries);
                numTries--;
                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e1) {
                }
            }catch(Exception e) {
                LOG.warn("ZooKeeperClient getCldbInfo: Could not read Cldb info from ZooKeeper for path {}", path + e);
                return null;
            }
        }
        return null;
    }

    /**
     * Removes the zookeeper entries corresponding to the given nodes
     * @param cldbInfoFsId
     */
    public void deleteCldbInfos(List<Long> cldbInfoFsId) {

        // A null list does nothing. Each znode is deleted whatever its version, and a missing
        // znode or any other failure is logged before the loop moves on.
        if(cldbInfoFsId == null) return;

        for (Long fsId : cldbInfoFsId) {
            String cldbFSId = String.valueOf(fsId);
            String path = "/datacenter/controlnodes/cldb/CldbInfo" + "/" + cldbFSId;
            try {
                zk.delete(path, -1);
                LOG.info("Removed Stale cldbInfo fsid {} from zookeeper", fsId);
            } catch(KeeperException.NoNodeException ke) {
                LOG.info("deleteCldbInfos: Stale cldbInfo for fsid {} doesn't exist", fsId);
            } catch(Exception e) {
                LOG.warn("ZooKeeperClient deleteCldbInfos: Got exception while removing node at path {}",path + e);
            }
        }
        return;
    }

    /**
     * The child names of /external_ip/<host> are returned as the address strings. Any error,
     * including a missing host znode, gives an empty list.
     */
    public List<String> getHostExternalIps(String host) {
        List<String> extIps = new ArrayList<String>();
        String extIpPath = "/external_ip"
            + "/" + host;
        try {
            LOG.debug("ZooKeeperClient getHostExternalIps: Path " + extIpPath);
            extIps = zk.getChildren(extIpPath, null);
            LOG.debug("ZooKeeperClient getHostExternalIps: host:{}, ext-ips:{} ",
                host, extIps);
        } catch (Exception e) {
            LOG.error("ZooKeeperClient getHostExternalIps: caught exception for {}",
                extIpPath, e);
        }
        return extIps;
    }

    /**
     * Returns an empty list for a null path or any failure, logged at debug level only, so to
     * callers a missing path looks the same as one with no children.
     */
    public List<String> getChildren(String path) {
        List<String> children = new ArrayList<String>();
        if (path == null) {
            LOG.error("ZooKeeperClient getChildren: path is null");
            return children;
        }
        LOG.debug("ZooKeeperClient getChildren: path: {}", path);
        String extIpPath = path;
        try {
            children = zk.getChildren(path, null);
            LOG.debug("ZooKeeperClient getChildren: path:{}, children:{} ",
                path, children);
        } catch (Exception e) {
            LOG.debug("ZooKeeperClient getChildren: caught exception path: {}, msg:{}",
                path,
                e.getMessage(),
                e);
        }
        return children;
    }

    /**
     * Server ids of live CLDBs, taken from the ephemeral children of CLDBNodes. Non-numeric names
     * are skipped, and a listing failure gives an empty list.
     */
    public List<Long> getActiveCLDBNodes(boolean skipThis) {
        List<Long> list = new ArrayList<Long>();
        Long thisId = myServerId;

        try {

            List<String> nodeids = zk.getChildren("/datacenter/controlnodes/cldb/active/CLDBNodes", null);
            for (String nodeid : nodeids) {
                try {
                    Long l = Long.parseLong(nodeid);
                    list.add(l);
                }catch (NumberFormatException  e) {
                    LOG.warn("ZooKeeperClient getActiveCLDBNodes Exception parsing: {}", nodeid, e);
                }
            }
        } catch (Exception e) {
            LOG.warn("ZooKeeperClient getActiveCLDBNodes: {}", "/datacenter/controlnodes/cldb/active/CLDBNodes", e);
        }

        if (skipThis) {
            // thisId is a Long, so remove works by value and drops only the first matching id.
            list.remove(thisId);
        }
        return list;
    }

    /**
     * Comma-separated host names of live CLDBs, looked up in the topology. Ids the topology does
     * not know are skipped without leaving an empty slot, because a comma is written only before a
     * name that follows another name. A non-numeric child name throws NumberFormatException into
     * the outer catch, which returns the names gathered so far.
     */
    public String getActiveCLDBNodes() {
        StringBuffer sb = new StringBuffer();

        boolean first = true;

        try {
            List<String> nodeids = zk.getChildren("/datacenter/controlnodes/cldb/active/CLDBNodes", null);

            for (String nodeid : nodeids) {
                Server s = CLDBServerHolder.getInstance().getTopologyHandle().getServer(Long.valueOf(nodeid).longValue());
                if (s != null) {
                    if (!first) {
                        sb.append(",");
                    }
                    sb.append(s.getHostname());
                    first = false;
                }
            }
        } catch (Exception e) {
            LOG.warn("ZooKeeperClient getActiveCLDBNodes: {}", "/datacenter/controlnodes/cldb/active/CLDBNodes", e);
        }

        return sb.toString();
    }

    /**
     * Ends the session, which makes ZooKeeper delete every ephemeral znode this session created,
     * including the master lock if held; errors are logged only.
     */
    public void close() {
        try{
            LOG.info("Zookeeper Client: Closing client connection: ");
            zk.close();
        }catch(Exception e) {
            LOG.warn("ZooKeeperClient: close failed: ", e);
        }
    }

}

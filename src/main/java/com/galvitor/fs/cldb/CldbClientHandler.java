/*
 * Answers register and heartbeat RPCs from POSIX and loopback NFS clients through one shared
 * instance. Both calls return status 3 until init has supplied a FileServerHandler, and also while
 * this CLDB is not master read-write. When fast client registration is off they delegate to that
 * handler; otherwise they build the reply here from the CLDB credentials and configuration.
 * Registration counts clients by POSIX type and by loopback NFS. isWarningNeeded compares those
 * counts with licensed limits at most once per five minutes and then zeroes them, so each check
 * covers only registrations since the previous one.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.License;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handler class for Posixclient RPCs
 * register and heartbeats
 */

public class CldbClientHandler {

    // Members
    private FileServerHandler fileServerHandler;
    private CLDBServer cldbServer;
    private CLDBConfiguration conf;
    private Cluster cluster;
    private LicenseManager licenseManager;
    private long lastWarningCheckedTime;
    /**
     * Stays false until init, and both RPC entry points reject calls before then.
     */
    private boolean isInited = false;
    private static CldbClientHandler s_instance = new CldbClientHandler();
    /**
     * Registrations per POSIX client type since the last license check; a key appears on its first
     * registration, and GOLD, BASIC and PLATINUM are all reset to zero after each check.
     */
    private Map<CLDBProto.PosixClientType, Integer> posixClntMap;
    private int loopbackNFSCount;
    /**
     * 5 * 60 * 1000 = 300000 ms between license checks.
     */
    private final long ClientCheckIntervalMillis = 5 * 60 * 1000;

    // Constants
    private static final Logger LOG = LogManager.getLogger(CldbClientHandler.class);

    // Functions
    private CldbClientHandler() {
        cldbServer = CLDBServerHolder.getInstance();
        conf = CLDBConfigurationHolder.getInstance();
        cluster = Cluster.getInstance();
        licenseManager = LicenseManager.getInstance();
        lastWarningCheckedTime = 0;
        posixClntMap = new HashMap<>();
        loopbackNFSCount = 0;
    }

    public void init(FileServerHandler fs) {
        this.isInited = true;
        this.fileServerHandler = fs;
        this.licenseManager = LicenseManager.getInstance();

    }

    public static CldbClientHandler getInstance() {
        return s_instance;
    }

    /*
     * Processes all client register requests. If fast client registration is
     * enabled, construct a register response here, else forward to the file
     * server handler
     */
    public CLDBProto.FileServerRegisterResponse registerClient(RpcCallContext c, CLDBProto.FileServerRegisterRequest fs) throws Exception {
        CLDBProto.FileServerRegisterResponse.Builder resp = CLDBProto.FileServerRegisterResponse.newBuilder();
        if (!this.isInited || !this.conf.isMasterReadWrite()) {
            // Checked before any counting, so rejected requests never reach the tallies.
            return resp.setStatus(3).build();
        }

        if (conf.isFastClientRegisterEnabled() == false) {
            return this.fileServerHandler.registerFileServer(c, fs);
        }

        // Only requests with a client type set count as POSIX; a type other than BASIC, PLATINUM
        // or GOLD passes this branch uncounted and still gets a success reply.
        if (fs.hasPosixClientInfo() && (fs.getPosixClientInfo().hasClientType())) {
            // Worked example: with BASIC already mapped to 4, val becomes 5; with no entry yet,
            // val stays 1.
            int val = 1;
            if (fs.getPosixClientInfo().getClientType() == CLDBProto.PosixClientType.BASIC) {
                Integer mapVal = posixClntMap.get(CLDBProto.PosixClientType.BASIC);
                if (mapVal != null) {
                    val = mapVal.intValue() + 1;
                }
                posixClntMap.put(CLDBProto.PosixClientType.BASIC, val);
            } else if (fs.getPosixClientInfo().getClientType() == CLDBProto.PosixClientType.PLATINUM) {
                Integer mapVal = posixClntMap.get(CLDBProto.PosixClientType.PLATINUM);
                if (mapVal != null) {
                    val = mapVal.intValue() + 1;
                }
                posixClntMap.put(CLDBProto.PosixClientType.PLATINUM, val);
            } else if (fs.getPosixClientInfo().getClientType() == CLDBProto.PosixClientType.GOLD) {
                Integer mapVal = posixClntMap.get(CLDBProto.PosixClientType.GOLD);
                if (mapVal != null) {
                    val = mapVal.intValue() + 1;
                }
                posixClntMap.put(CLDBProto.PosixClientType.GOLD, val);
            }
        } else if (fs.hasNfsServer() && (fs.getNfsServer())) {
            loopbackNFSCount += 1;
        } else {
            return resp.setStatus(95).build();
        }
        // Runs after counting, so a check that fires on this call includes this registration.
        isWarningNeeded();

        // The fast path hands back the CLDB's credentials directly, without going through the file
        // server handler.
        return resp.setCreds(this.cldbServer.getCldbCreds())
                .setIsLoopbackNfsSupported(true)
                .setIsPosixClientSupported(true)
                .setStatus(0)
                .build();
    }

    public CLDBProto.FileServerHeartbeatResponse processClientHeartbeat(CLDBProto.FileServerHeartbeatRequest freq) throws Exception {

        CLDBProto.FileServerHeartbeatResponse.Builder resp = CLDBProto.FileServerHeartbeatResponse.newBuilder();
        if (!this.isInited || !this.conf.isMasterReadWrite()) {
            return resp.setStatus(3).build();
        }

        if (conf.isFastClientRegisterEnabled() == false) {
            return this.fileServerHandler.processHeartbeat(freq);
        }
        // The configured heartbeat seconds are turned into milliseconds, e.g. 30 becomes 30000.
        return resp.setCreds(this.cldbServer.getCldbCreds())
                .setAdminGid(this.cluster.getAdminGid())
                .setHeartBeatIntervalMilliSec(conf.getParamPosixClientHeartbeatSeconds() * 1000)
                .setStatus(0)
                .build();
    }

    private void isWarningNeeded() {
        long currentTime = System.currentTimeMillis();
        // lastWarningCheckedTime starts at zero, so the first registration after startup always
        // passes this test.
        boolean isCheckIntervalElapsed = currentTime - lastWarningCheckedTime > ClientCheckIntervalMillis;
        /*
         * do a quick check before diving deeper; no locking unless necessary
         */
        if (!isCheckIntervalElapsed) {
            return;
        }
        // Re-testing under the lock lets only one of several threads that passed the unlocked test
        // do the check and reset.
        synchronized (this) {
            isCheckIntervalElapsed = currentTime - lastWarningCheckedTime > ClientCheckIntervalMillis;
            if (isCheckIntervalElapsed == false) {
                return;
            }

            for (Map.Entry<CLDBProto.PosixClientType, Integer> entry : this.posixClntMap.entrySet()) {
                // Compared per type; a count above the licensed number only logs a warning and
                // does not reject clients.
                int allowedClients = licenseManager.getAllowedPosixClientsForType(entry.getKey());
                if (allowedClients < entry.getValue()) {
                    LOG.warn("Found {} registered Posix {} clients, which is more than number of supported clients: {}", entry.getValue(), entry.getKey().name(), allowedClients);
                }
            }
            // Loopback NFS registrations are checked against the NFS_CLIENT feature count in the
            // same way.
            if (loopbackNFSCount > licenseManager.getFeatureCountNfsClient(License.Feature.NFS_CLIENT)) {
                LOG.warn("Found {} registered NFS clients, which is more than number of supported clients: {}", loopbackNFSCount, licenseManager.getFeatureCountNfsClient(License.Feature.NFS_CLIENT));
            }
            /*
             * reset
             */
            this.lastWarningCheckedTime = currentTime;
            // Zeroing after the check makes the next window count only registrations that arrive
            // after it.
            loopbackNFSCount = 0;
            this.posixClntMap.put(CLDBProto.PosixClientType.GOLD, 0);
            this.posixClntMap.put(CLDBProto.PosixClientType.BASIC, 0);
            this.posixClntMap.put(CLDBProto.PosixClientType.PLATINUM, 0);
            return;
        }
    }
}

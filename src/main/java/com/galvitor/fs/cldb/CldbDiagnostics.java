/*
 * Tracks the current CLDB startup or role state and the S3 server state, each with the wall-clock
 * time it was last set, and turns them into a CldbStateInfo message. The setters record the new
 * enum and timestamp under the instance lock. getCldbStateInfo works out how long each state has
 * lasted and adds text from two fixed enum-to-text maps. For the three cid 1 waiting states that
 * text is extended with a live summary of container 1's replicas. For the S3 retry and
 * initializing states it is extended with the server's failed-attempt info. The single instance is
 * created lazily on first request.
 */
package com.galvitor.fs.cldb;

import com.google.common.collect.ImmutableMap;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for tracking and describing the state
 * the CLDB and its S3 server are in
 */
public class CldbDiagnostics {
    private static final Logger LOG =
            LogManager.getLogger(CldbDiagnostics.class);

    /**
     * Current state and the millisecond time it was entered; setCldbState always changes both
     * together.
     */
    private CLDBProto.CldbStateInfo.CldbStateEnum cldbState;
    private long cldbStateTime;
    /**
     * Same pairing for the S3 server, kept on a separate clock by setS3State.
     */
    private CLDBProto.CldbStateInfo.S3StateEnum s3State;
    private long s3StateTime;
    /**
     * Created by the synchronized getInstance, so concurrent first calls share one instance.
     */
    private static CldbDiagnostics s_instance = null;

    private CldbDiagnostics() {
        cldbState = CLDBProto.CldbStateInfo.CldbStateEnum.INITIALIZING;
        cldbStateTime = System.currentTimeMillis();
        s3State = CLDBProto.CldbStateInfo.S3StateEnum.INITIALIZATION_NOT_ATTEMPTED;
        s3StateTime = System.currentTimeMillis();
    }

    public synchronized static CldbDiagnostics getInstance() {
        if (s_instance == null) {
            s_instance = new CldbDiagnostics();
        }
        return s_instance;
    }

    /**
     * Any state that can be reported needs an entry here, since get returns null for a missing
     * key.
     */
    private static Map<CLDBProto.CldbStateInfo.CldbStateEnum, String> cldbStateDescription =
            new ImmutableMap.Builder()
                    .put(CLDBProto.CldbStateInfo.CldbStateEnum.INITIALIZING, "initializing cldb")
                    .put(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_ZK_CONNECT, "CLDB started, waiting for zookeeper connection")
                    .put(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_MASTER_LOCK, "connected to zookeeper, waiting for master lock on zookeeper")
                    .put(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_FS_REGISTER, "got zk master lock, waiting for local fileserver to register")
                    .put(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_CID1_ROLE, "local fileserver registered, waiting for cid 1 to ask role")
                    .put(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_CID1_EPOCH, "waiting for local cid 1 to reach highest epoch")
                    .put(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_CID1_ROLE_RESPONSE, "local cid 1 given role, waiting for response from local fileserver")
                    .put(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_CID1_MIN_REPL, "local cid 1 is master, waiting for other cid 1 copies to join to meet min-replication")
                    .put(CLDBProto.CldbStateInfo.CldbStateEnum.LOADING_CLDB_METADATA, "attained cid 1 min repl, loading tables from kv store")
                    .put(CLDBProto.CldbStateInfo.CldbStateEnum.CLDB_IS_MASTER_READ_WRITE, "kvstore tables loading complete, cldb running as master")
                    .put(CLDBProto.CldbStateInfo.CldbStateEnum.CLDB_IS_SLAVE_READ_ONLY, "cldb running as slave").build();

    /**
     * Same rule as the CLDB map; each S3StateEnum that setS3State may receive needs its text here.
     */
    private static Map<CLDBProto.CldbStateInfo.S3StateEnum, String> s3StateDescription =
            new ImmutableMap.Builder()
                    .put(CLDBProto.CldbStateInfo.S3StateEnum.INITIALIZATION_NOT_ATTEMPTED, "initializing cldb, S3 Server initialization yet to be attemped")
                    .put(CLDBProto.CldbStateInfo.S3StateEnum.AWAITING_FEATURE_ENABLE, "Feature cldb.objectstore.support not enabled, enable it to start S3Server")
                    .put(CLDBProto.CldbStateInfo.S3StateEnum.AWAITING_INITIALIZATION_REATTEMPT, "previous initialization didn't succeed, awaiting next attempt")
                    .put(CLDBProto.CldbStateInfo.S3StateEnum.INITIALIZING_MASTER, "S3Server initialization for master attempted")
                    .put(CLDBProto.CldbStateInfo.S3StateEnum.S3_SERVER_MASTER, "s3server running as master")
                    .put(CLDBProto.CldbStateInfo.S3StateEnum.INITIALIZING_SLAVE, "S3Server initialization for slave attempted")
                    .put(CLDBProto.CldbStateInfo.S3StateEnum.S3_SERVER_SLAVE, "s3server running as slave")
                    .build();

    /**
     * Builds a one-line summary of container 1 from the active containers map: its latest epoch,
     * then, for each replica server, its address, its own epoch only when that differs, -R when
     * resyncing or else its replica state, and a shortened storage pool ID.
     */
    private String getLocalCid1Eligibility() {
        ActiveContainersMap instance = ActiveContainersMap.getInstance();
        CLDBProto.ContainerInfo cInfo = instance.containerLookup(1);

        // Returns a fixed message when container 1 is not in the active map, so the description
        // can still be built.
        if (cInfo == null) {
            return "No Cid-1 Info Present";
        } else {
            StringBuilder sb = new StringBuilder();
            int epoch = cInfo.getLatestEpoch();
            sb.append("epoch:" + epoch);
            // With no replica servers, only the epoch is shown.
            if (cInfo.getAServersCount() > 0) {
                sb.append(" Servers:");
                for (Common.Server server : cInfo.getAServersList()) {
                    sb.append(" ");
                    sb.append(Util.printOneIpAddress(server));
                    if (server.getEpoch() != epoch) {
                        sb.append("-");
                        sb.append(String.valueOf(server.getEpoch()));
                    }
                    if (server.getResync()) {
                        sb.append("-R");
                    } else {
                        sb.append(Util.replicaStateToString(server.getState()));
                    }
                    if (server.hasSpInfo()) {
                        // Worked example: spid abcdef becomes ab..ef, while an ID shorter than two
                        // characters is shown whole.
                        int numChars = 2;
                        String spid = server.getSpInfo().getSpId();
                        if (spid.length() < numChars) {
                            sb.append(" sp:" + spid);
                        } else {
                            sb.append(" sp:" + spid.substring(0, numChars) + ".." +spid.substring(spid.length() - numChars, spid.length()));
                        }

                    } else {
                        sb.append(" sp: none");
                    }
                }
            }
            LOG.debug("getLocalCid1Eligibility: {}", sb.toString());
            return sb.toString();
        }
    }

    private String getCldbStateDescription() {
        String desc = cldbStateDescription.get(this.cldbState);

        // The three states that wait on local cid 1 add the replica summary; every other state
        // uses the fixed text alone.
        switch (this.cldbState) {
            case AWAITING_CID1_ROLE:
            case AWAITING_CID1_ROLE_RESPONSE:
            case AWAITING_CID1_EPOCH:
                desc = desc + ", " + getLocalCid1Eligibility();
                break;
            default:
                break;
        }
        return desc;
    }

    public synchronized void setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum val) {
        LOG.info("cldbState changed from {} to {}", this.cldbState, val);
        this.cldbState = val;
        this.cldbStateTime = System.currentTimeMillis();
    }

    /**
     * Duration is milliseconds since the last setCldbState or construction, e.g. a state set 1500
     * ms ago reports 1500; the S3 fields are added by getS3StateInfo before build.
     */
    public CLDBProto.CldbStateInfo getCldbStateInfo() {
        long dur = System.currentTimeMillis() - this.cldbStateTime;
        CLDBProto.CldbStateInfo.Builder csInfoB = CLDBProto.CldbStateInfo.newBuilder();
        csInfoB.setCldbState(this.cldbState)
                .setDesc(getCldbStateDescription())
                .setStateDuration(dur)
                .setCldbMode(CLDBConfigurationHolder.getInstance().getModeString());
        getS3StateInfo(csInfoB);
        return csInfoB.build();
    }

    /**
     * Unlike setCldbState, this does not log the change.
     */
    public synchronized void setS3State(CLDBProto.CldbStateInfo.S3StateEnum val) {
        this.s3State = val;
        this.s3StateTime = System.currentTimeMillis();
    }
    private String getS3StateDescription() {
        String desc = s3StateDescription.get(this.s3State);

        // Retry and initializing states add the CLDB server's failed-attempt info; the other S3
        // states use the fixed text alone.
        switch (this.s3State) {
            case AWAITING_INITIALIZATION_REATTEMPT:
            case INITIALIZING_MASTER:
            case INITIALIZING_SLAVE:
                desc = desc + ", " + CLDBServerHolder.getInstance().getS3ServerFailedAttemptInfo();
                break;
            default:
                break;
        }
        return desc;
    }

    /**
     * Fills the caller's builder instead of returning a message; S3 duration is measured from the
     * last setS3State, apart from the CLDB state clock.
     */
    private void getS3StateInfo(CLDBProto.CldbStateInfo.Builder csInfoB) {
        long dur = System.currentTimeMillis() - this.s3StateTime;
        CLDBProto.CldbStateInfo.StateInfo stateInfo = CLDBProto.CldbStateInfo.StateInfo.newBuilder().setDesc(getS3StateDescription()).setStateDuration(dur).build();
        csInfoB.setS3StateInfo(stateInfo);
        csInfoB.setS3State(this.s3State);
    }
}

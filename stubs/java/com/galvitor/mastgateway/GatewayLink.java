// Stand-in for the MAST gateway's native work (stubs/native/mastgatewaynative.c calls run): registers with the CLDB as a tier gateway, heartbeats, and carries out the offload, recall and delete jobs of the volumes assigned to it against an object store of one folder per bucket.
package com.galvitor.mastgateway;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fileserver.CldbLink;
import com.galvitor.fileserver.KvService;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.mastgateway.conf.MASTGatewayConfiguration;
import com.galvitor.fs.mastgateway.conf.MASTGatewayConfigurationHolder;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Mastgateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * One MAST gateway as the CLDB's TierGatewayHandler sees it: its id and hostname are the node's
 * (hostid and hostname, as MASTGatewayConfiguration read them), its address this host on the port it
 * was started with. Each heartbeat sends back the version of the last assigned-volumes update it
 * took; the tiers the CLDB sends are kept; a volume's offload, recall or delete job runs on one of
 * numOffloaderThreads workers and is reported OFFLOAD_START, then OFFLOAD_END (OFFLOAD_FAIL with the
 * errno) through UpdateTaskStatusProc. A tier's object store is the folder
 * MAPR_HOME/mastgateway-data/BUCKET (BUCKET the first path segment of the tier's URL, else the tier's
 * name), a volume's data there the folder named by its id, holding each container as the file-server
 * stand-in keeps it. Offload copies every container of the volume from its master file server
 * (ContainerFetchProc; rows taken to the tier before stay there) and then deletes the rows of its
 * tables there (KvMultiopProc): the names stay, the data is on the tier. Recall sets the rows back and
 * drops the tier's copy; a removed volume's delete job drops its folder. The offload rule is not
 * evaluated: every table goes.
 */
public class GatewayLink {
    private final String cluster, hostname, uniq = Long.toString(System.currentTimeMillis());
    private final long id;
    private final Common.IPAddress address;
    private final File store;
    private final PrintStream log;
    private final ExecutorService jobs;
    private final Map<Integer, CLDBProto.TierProperties> tiers = new ConcurrentHashMap<Integer, CLDBProto.TierProperties>();
    private final Set<String> features = new LinkedHashSet<String>();
    private boolean registered;
    private int requestNum, assignedVn;

    GatewayLink(String cluster, int port, PrintStream log, int workers) throws Exception {
        MASTGatewayConfiguration conf = MASTGatewayConfigurationHolder.getInstance();
        this.cluster = cluster;
        this.hostname = conf.getHostName();
        this.id = Long.parseUnsignedLong(conf.getServerId(), 16);
        String ip = System.getProperty("rpc.listen.address", "127.0.0.1");
        this.address = Common.IPAddress.newBuilder().setHost(ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).getInt())
            .setPort(port).setHostname(hostname).build();
        this.store = new File(conf.getMapRInstallDir(), "mastgateway-data");
        this.log = log;
        this.jobs = Executors.newFixedThreadPool(Math.max(1, workers));
    }

    /** The gateway's service loop: listens on port, registers and heartbeats until the process stops. */
    public static void run(int port, String logFile, byte[] conf) throws Exception {
        Mastgateway.MastgatewayConf gw = Mastgateway.MastgatewayConf.parseFrom(conf);
        PrintStream log = new PrintStream(new FileOutputStream(logFile, true), true);
        String cluster = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        if (Rpc.initialize(port, gw.getNumTranslatorThreads(), cluster) < 0) {
            log.println("mastgateway cannot listen on port " + port);
        }
        GatewayLink link = new GatewayLink(cluster, port, log, gw.getNumOffloaderThreads());
        Runtime.getRuntime().addShutdownHook(new Thread(link::unregister));
        while (true) {
            try {
                if (!link.registered) {
                    link.register();
                } else {
                    link.heartbeat();
                }
            } catch (Exception e) {
                log.println("mastgateway: CLDB call failed: " + e);
            }
            Thread.sleep(1000);
        }
    }

    private byte[] call(CLDBProto.CLDBProg proc, com.google.protobuf.MessageLite req, Class<?> resp) throws Exception {
        return CldbLink.call(cluster, proc, req, resp);
    }

    void register() throws Exception {
        CLDBProto.FileServerRegisterResponse r = CLDBProto.FileServerRegisterResponse.parseFrom(call(
            CLDBProto.CLDBProg.FileServerRegisterProc, CLDBProto.FileServerRegisterRequest.newBuilder()
                .setServerType(CLDBProto.ServerType.MAST_GATEWAY).setFileServerId(id).setHostname(hostname)
                .addServerAddresses(address).setMfsUniq(uniq).setAssignedVolsVn(assignedVn).setShutdownSupported(true)
                .addAllFeaturesEnabled(features).build(), CLDBProto.FileServerRegisterResponse.class));
        if (r.getStatus() == 125) {
            features.addAll(r.getFeaturesRequiredList());   // registered with them at the next turn
        }
        registered = r.getStatus() == 0;
        log.println("mastgateway " + Long.toHexString(id) + " registration: " + r.getStatus());
    }

    void unregister() {
        try {
            call(CLDBProto.CLDBProg.FileServerUnRegisterProc, CLDBProto.FileServerUnRegisterRequest.newBuilder()
                .setFileServerId(id).setTierGateway(true).build(), CLDBProto.FileServerUnRegisterResponse.class);
        } catch (Exception e) {
            log.println("mastgateway: unregistration failed: " + e);
        }
    }

    void heartbeat() throws Exception {
        CLDBProto.FileServerHeartbeatResponse r = CLDBProto.FileServerHeartbeatResponse.parseFrom(call(
            CLDBProto.CLDBProg.FileServerHeartbeatProc, CLDBProto.FileServerHeartbeatRequest.newBuilder()
                .setServerType(CLDBProto.ServerType.MAST_GATEWAY).setFileServerId(id).setMfsUniq(uniq)
                .setRequestNum(++requestNum).setAssignedVolsVn(assignedVn).build(),
            CLDBProto.FileServerHeartbeatResponse.class));
        for (CLDBProto.FileServerCommand c : r.getFileServerCmdsList()) {
            switch (c.getWork()) {
                case SERVER_REGISTRATION:
                    registered = false;
                    break;
                case SHUTDOWN_NO_LICENSE:
                    log.println("mastgateway: the CLDB asked this gateway to stop: " + c.getErrMsg());
                    System.exit(1);
                    break;
                case GATEWAY_COMMAND:
                    gatewayCommand(c.getGwCmd());
                    break;
                default:
                    break;   // volume properties and the rest: nothing this gateway keeps
            }
        }
    }

    private void gatewayCommand(CLDBProto.GatewayCommand g) {
        for (CLDBProto.TierUpdateCommand t : g.getTierUpdateList()) {
            tiers(t, g.getWork() == CLDBProto.GatewayCommand.GatewayWork.REMOVE_TIER_PROPS);
        }
        for (CLDBProto.AssignedVolsCommand a : g.getAssignedVolsList()) {
            tiers(a.getTierUpdate(), false);
            if (a.getAssignedVolsVn() != assignedVn) {
                log.println("mastgateway: volumes assigned " + a.getVolAddsList() + ", revoked " + a.getVolRemovesList());
            }
            assignedVn = a.getAssignedVolsVn();
        }
        for (CLDBProto.TierOffloadStartCommand o : g.getOffloadStartList()) {
            jobs.execute(() -> job(o));
        }
    }

    private void tiers(CLDBProto.TierUpdateCommand t, boolean remove) {
        for (CLDBProto.TierProperties p : t.getTierPropsList()) {
            if (remove) {
                tiers.remove(p.getTierId());
            } else {
                tiers.put(p.getTierId(), p);
            }
        }
    }

    private int report(CLDBProto.TierOffloadStartCommand job, CLDBProto.OffloadTaskState state, int status) throws Exception {
        return CLDBProto.UpdateTaskStatusResponse.parseFrom(call(CLDBProto.CLDBProg.UpdateTaskStatusProc,
            CLDBProto.UpdateTaskStatusRequest.newBuilder().setOp(job.getOp()).setOTask(CLDBProto.OffloadTask.newBuilder()
                .setVolId(job.getVolumeId()).setGatewayId(id).setOp(job.getOp()).setState(state).setStatus(status)).build(),
            CLDBProto.UpdateTaskStatusResponse.class)).getStatus();
    }

    private void job(CLDBProto.TierOffloadStartCommand job) {
        try {
            int status = report(job, CLDBProto.OffloadTaskState.OFFLOAD_START, 0);
            if (status != 0) {
                log.println("mastgateway: " + job.getOp() + " of volume " + job.getVolumeId() + " not taken: " + status);
                return;
            }
            try {
                status = carryOut(job);
            } catch (Exception e) {
                log.println("mastgateway: " + job.getOp() + " of volume " + job.getVolumeId() + " failed: " + e);
                status = 5;
            }
            log.println("mastgateway: " + job.getOp() + " of volume " + job.getVolumeId() + " done: " + status
                + ", reported: " + report(job, status == 0 ? CLDBProto.OffloadTaskState.OFFLOAD_END
                    : CLDBProto.OffloadTaskState.OFFLOAD_FAIL, status));
        } catch (Exception e) {
            log.println("mastgateway: " + job.getOp() + " of volume " + job.getVolumeId() + " not reported: " + e);
        }
    }

    /** The job's work; returns its errno. */
    private int carryOut(CLDBProto.TierOffloadStartCommand job) throws Exception {
        CLDBProto.GetTierVolumePropsResponse v = CLDBProto.GetTierVolumePropsResponse.parseFrom(call(
            CLDBProto.CLDBProg.GetTierVolumePropertiesProc, CLDBProto.GetTierVolumePropsRequest.newBuilder()
                .setVolumeId(job.getVolumeId()).build(), CLDBProto.GetTierVolumePropsResponse.class));
        CLDBProto.TierProperties tier = v.getStatus() != 0 ? null : tiers.get(v.getVolProps().getTierProps().getTierId());
        if (tier == null) {
            return 2;
        }
        String[] path = URI.create(tier.getUrl()).getPath().split("/");
        File volume = new File(new File(store, path.length > 1 ? path[1] : tier.getTierName()), String.valueOf(job.getVolumeId()));
        if (job.getOp() == CLDBProto.VolumeTierOp.VOLUME_DELETE) {
            if (volume.exists()) {
                try (Stream<java.nio.file.Path> files = Files.walk(volume.toPath())) {
                    files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
            return 0;
        }
        CLDBProto.VolumeContainersMapResponse cs = CLDBProto.VolumeContainersMapResponse.parseFrom(call(
            CLDBProto.CLDBProg.VolumeContainersMapProc, CLDBProto.VolumeContainersMapRequest.newBuilder()
                .setVolumeId(job.getVolumeId()).setNumContainers(Integer.MAX_VALUE).build(),
            CLDBProto.VolumeContainersMapResponse.class));
        KvService bucket = new KvService(volume);
        for (int i = 0; cs.getStatus() == 0 && i < cs.getContainersCount(); i++) {
            int cid = cs.getContainers(i).getContainerId();
            Common.Server master = cs.getContainers(i).getMServer();
            if (master.getIpsCount() == 0) {
                return 11;   // no master now: the CLDB retries the job
            }
            boolean recall = job.getOp() == CLDBProto.VolumeTierOp.RECALL;
            if (!recall) {
                Fileserver.ContainerFetchResponse got = KvService.fetchFiles(master.getIps(0), cid);
                if (got.getStatus() != 0) {
                    return got.getStatus();
                }
                bucket.copyInKeepingRows(cid, got.getFilesList());
            } else if (!bucket.containerIds().contains(cid)) {
                continue;   // nothing of it on the tier
            }
            int status = Fileserver.KvStoreMultiopResponse.parseFrom(KvService.callServer(master.getIps(0),
                Fileserver.FSProg.KvMultiopProc, Fileserver.KvStoreMultiopRequest.newBuilder()
                    .addAllKvMutationMsg(bucket.rows(cid, recall)).build())).getStatus();
            if (status != 0) {
                return status;
            }
            if (recall) {
                bucket.removeContainer(cid);   // its data is on the file server again
            }
        }
        return cs.getStatus();
    }
}

// Stand-in for the file server's CLDB link: registers, heartbeats, reports its containers and carries out the container work the CLDB hands it.
package com.galvitor.fileserver;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.maprbuildversion.MapRBuildVersion;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.google.protobuf.MessageLite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One file server (one storage pool) as the CLDB sees it. Its id is the node's hostid, so on the
 * CLDB's host it is the CLDB's local file server. Containers it holds without a role are reported
 * stale until the CLDB makes it master of them (creating the container when it does not hold it
 * yet); each become-master is reported done in the next activity report, which also carries the
 * sizes of its master containers. Invalidated containers are stale again; deleted ones are dropped
 * with their data.
 */
public class CldbLink extends Thread implements KvService.ContainerListener {
    static final int CLDB_PROG = Common.MapRProgramId.CldbProgramId.getNumber();
    /** The file-server features this stand-in offers; the CLDB may ask for more (status 125). */
    static final List<String> FEATURES = Arrays.asList(
        "bulk.container.create.support", "mfs.feature.audit.support", "mfs.feature.bulkwrite",
        "mfs.feature.container.sharding.support", "mfs.feature.dare", "mfs.feature.db.ace.support",
        "mfs.feature.db.bulkload.support", "mfs.feature.db.json.support", "mfs.feature.db.regionmerge.support",
        "mfs.feature.db.repl.support", "mfs.feature.db.spillv2.support", "mfs.feature.db.streams.v6.support",
        "mfs.feature.db.streams.v6dot1.support", "mfs.feature.devicefile.support", "mfs.feature.disk.flush",
        "mfs.feature.enforce.min.replication", "mfs.feature.external.ip", "mfs.feature.fastacr.support",
        "mfs.feature.fastinodescan.support", "mfs.feature.fileace.support", "mfs.feature.filecipherbit.support",
        "mfs.feature.hardlinks.support", "mfs.feature.metrics.support", "mfs.feature.name.container.size.control",
        "mfs.feature.pbs", "mfs.feature.rwmirror.support", "mfs.feature.sealfile.support",
        "mfs.feature.sercmd.support", "mfs.feature.snapshot.restore.support", "mfs.feature.storage.tiering.support",
        "mfs.feature.streams.connect.support", "mfs.feature.tables", "mfs.feature.update.atime",
        "mfs.feature.volume.upgrade");

    private final KvService kv;
    private final String cluster, hostname, spId;
    private final long serverId;
    private final Common.IPAddress address;
    private final long capacityMB;
    private final File dataDir;
    private final SnapshotWork snaps;
    private final Set<String> features = new LinkedHashSet<String>(FEATURES);
    private final Set<Integer> stale = new TreeSet<Integer>();      // held, no role yet
    private final Set<Integer> masters = new TreeSet<Integer>();
    private final Set<Integer> becameMaster = new TreeSet<Integer>(); // to report in the next ACR
    private final Map<Integer, CLDBProto.ContainerResyncCompleteInfo> resynced =
        new HashMap<Integer, CLDBProto.ContainerResyncCompleteInfo>();   // to report in the next ACR
    private final Map<Integer, Integer> reportedMB = new HashMap<Integer, Integer>(); // master's size last taken
    private final Map<Integer, Integer> volumes = new HashMap<Integer, Integer>();    // each container's volume
    private final long startSec = System.currentTimeMillis() / 1000;
    private boolean registered, spAccepted;   // the storage pool goes in heartbeats until the CLDB accepts it
    private int hbIntervalMs = 1000, acrEvery = 5, requestNum;
    private long[] lastCpu = new long[2];   // /proc/stat's total and idle jiffies at the last heartbeat
    private Common.GuidMsg clusterUuid;   // stamped on the storage pool, kept in the data folder

    public CldbLink(KvService kv, String cluster, int port, File dataDir) throws IOException {
        super("cldb-link");
        setDaemon(true);
        this.kv = kv;
        this.cluster = cluster;
        String home = System.getProperty("mapr.home.dir", System.getenv("MAPR_HOME"));
        home = home == null ? "/opt/mapr" : home;
        String idFile = System.getenv("MAPR_HOSTID_FILE"), nameFile = System.getenv("MAPR_HOSTNAME_FILE");
        this.serverId = Long.parseUnsignedLong(firstLine(idFile != null ? idFile : home + "/hostid"), 16);
        this.hostname = firstLine(nameFile != null ? nameFile : home + "/hostname");
        this.spId = "SP" + Long.toHexString(serverId);
        String ip = System.getProperty("rpc.listen.address", "127.0.0.1");
        this.address = Common.IPAddress.newBuilder()
            .setHost(ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).getInt())
            .setPort(port).setHostname(hostname).build();
        dataDir.mkdirs();
        this.dataDir = dataDir;
        // The capacity is the total size of whatever file system holds the data folder, and used
        // space is that capacity minus the folder's free space. A real file server instead sizes
        // its storage pool from the disks given to it.
        this.capacityMB = dataDir.getTotalSpace() >> 20;
        File uuid = new File(dataDir, "cluster.uuid");
        if (uuid.exists()) {
            String[] ids = firstLine(uuid.getPath()).split(" ");
            clusterUuid = Common.GuidMsg.newBuilder().setId640(Long.parseLong(ids[0]))
                .setId641(Long.parseLong(ids[1])).build();
        }
        this.snaps = new SnapshotWork(kv, dataDir, serverId, this::call);
        for (int cid : kv.containerIds()) {
            if (!snaps.isSnapshot(cid)) {
                stale.add(cid);
            }
        }
        kv.setServer(serverId, this);
    }

    /**
     * A container the CLDB's container work made here: held as master when the CLDB made it with this
     * server as master, as it recorded it; a replica is reported without a role and waits for its command.
     */
    @Override
    public synchronized void created(int cid, boolean master) {
        if (master) {
            stale.remove(cid);
            masters.add(cid);
        } else if (!masters.contains(cid)) {
            stale.add(cid);
        }
    }

    @Override
    public synchronized void deleted(int cid) {
        masters.remove(cid);
        stale.remove(cid);
        becameMaster.remove(cid);
        reportedMB.remove(cid);
    }

    private static String firstLine(String path) throws IOException {
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            String l = r.readLine();
            if (l == null || l.trim().isEmpty()) {
                throw new IOException(path + " is empty");
            }
            return l.trim();
        }
    }

    private Security.CredentialsMsg creds() {
        com.sun.security.auth.module.UnixSystem u = new com.sun.security.auth.module.UnixSystem();
        return Security.CredentialsMsg.newBuilder().setUserName(u.getUsername()).setUid((int) u.getUid())
            .addGids((int) u.getGid()).build();
    }

    private Common.StoragePoolInfo sp() {
        long free = dataDir.getUsableSpace() >> 20;
        Common.StoragePoolInfo.Builder sp = Common.StoragePoolInfo.newBuilder().setSpId(spId).setCapacitySizeMB(capacityMB)
            .setUsedSizeMB(Math.max(0, capacityMB - free)).setNumDisks(1).setOnlineCount(1);
        synchronized (this) {
            if (clusterUuid != null) {
                sp.setClusterUuid(clusterUuid);
            }
        }
        return sp.build();
    }

    /** The cluster's UUID from a CLDB reply: written on the storage pool (here its data folder) once. */
    private synchronized void keepClusterUuid(boolean has, Common.GuidMsg uuid) throws IOException {
        if (!has || clusterUuid != null) {
            return;
        }
        clusterUuid = uuid;
        java.nio.file.Files.write(new File(dataDir, "cluster.uuid").toPath(),
            (uuid.getId640() + " " + uuid.getId641() + "\n").getBytes());
    }

    @Override
    public Common.StoragePoolInfo storagePool() {
        return sp();
    }

    /**
     * This machine's CPUs, their idle percent since the last call (since boot at the first) and its memory
     * in MB, from /proc/stat and /proc/meminfo.
     */
    private CLDBProto.FileServerHeartbeatStats.Builder machine() throws IOException {
        List<String> stat = java.nio.file.Files.readAllLines(new File("/proc/stat").toPath());
        String[] cpu = stat.get(0).trim().split("\\s+");   // cpu user nice system idle iowait irq softirq steal ...
        long total = 0, idle = Long.parseLong(cpu[4]) + Long.parseLong(cpu[5]);
        for (int i = 1; i <= 8 && i < cpu.length; i++) {
            total += Long.parseLong(cpu[i]);
        }
        long dTotal = total - lastCpu[0], dIdle = idle - lastCpu[1];
        lastCpu = new long[] {total, idle};
        Map<String, Long> mem = new HashMap<String, Long>();
        for (String l : java.nio.file.Files.readAllLines(new File("/proc/meminfo").toPath())) {
            String[] f = l.split(":?\\s+");
            mem.put(f[0], Long.parseLong(f[1]) >> 10);
        }
        return CLDBProto.FileServerHeartbeatStats.newBuilder()
            .setCpuCount((int) stat.stream().filter(l -> l.matches("cpu[0-9]+ .*")).count())
            .setCpuIdle(dTotal > 0 ? 100 * dIdle / dTotal : 100)
            .setMemoryTotalMB(mem.get("MemTotal")).setMemoryUsedMB(mem.get("MemTotal") - mem.get("MemAvailable"));
    }

    private CLDBProto.FileServerHeartbeatStats stats() throws IOException {
        Common.StoragePoolInfo sp = sp();
        synchronized (this) {
            return machine()
                .setServerCapacitySizeMB((int) sp.getCapacitySizeMB())
                .setServerUsedSizeMB(sp.getUsedSizeMB())
                .setServerAvailableSizeMB((int) (sp.getCapacitySizeMB() - sp.getUsedSizeMB()))
                .setNumContainers(masters.size() + stale.size())
                .setNumStaleContainers(stale.size())
                .setDiskCount(1).setMaprdiskCount(1).setFaileddisks(0)
                .addSpList(sp).build();
        }
    }

    private byte[] call(CLDBProto.CLDBProg proc, MessageLite req, Class<?> resp) throws Exception {
        return call(cluster, proc, req, resp);
    }

    /** A call to the CLDB of the cluster with the server key (the MAST gateway stand-in's calls too). */
    public static byte[] call(String cluster, CLDBProto.CLDBProg proc, MessageLite req, Class<?> resp) throws Exception {
        byte[] b = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, CLDB_PROG, proc.getNumber(), req, resp,
            Security.ServerKeyType.ServerKey);
        if (b == null) {
            throw new IOException("no CLDB of " + cluster + " answered " + proc);
        }
        return b;
    }

    void register() throws Exception {
        CLDBProto.FileServerRegisterRequest req = CLDBProto.FileServerRegisterRequest.newBuilder()
            .setFileServerId(serverId).setHostname(hostname).addServerAddresses(address)
            .setBuildVersion(String.valueOf(MapRBuildVersion.getMapRBuildVersion()))
            .setHbStats(stats()).addSpList(sp()).addAllFeaturesEnabled(features)
            .setServerUpTime(System.currentTimeMillis() / 1000 - startSec).setCreds(creds()).build();
        CLDBProto.FileServerRegisterResponse resp =
            CLDBProto.FileServerRegisterResponse.parseFrom(call(CLDBProto.CLDBProg.FileServerRegisterProc, req,
                CLDBProto.FileServerRegisterResponse.class));
        if (resp.getStatus() == 125) {
            features.addAll(resp.getFeaturesRequiredList());   // retried with them at the next turn
        }
        if (resp.getStatus() != 0) {
            System.out.println("FileServer: registration answered " + resp.getStatus() + ", retrying");
            Thread.sleep(Math.max(1, resp.getRetryAfterMins()) * (resp.getRetryAfterMins() > 0 ? 60000L : 1000L));
            return;
        }
        keepClusterUuid(resp.hasClusterUuid(), resp.getClusterUuid());
        if (resp.hasServerKey()) {
            com.galvitor.security.Security.SetKey(Security.ServerKeyType.ServerKey, resp.getServerKey());
        }
        synchronized (this) {
            registered = true;
            spAccepted = resp.getAcceptedStoragePoolsList().contains(spId);
            stale.addAll(masters);   // a new registration starts the roles afresh
            masters.clear();
        }
        System.out.println("FileServer " + Long.toHexString(serverId) + " registered, storage pools "
            + resp.getAcceptedStoragePoolsList());
        work(resp.getFileServerCmdsList());
    }

    void heartbeat() throws Exception {
        CLDBProto.FileServerHeartbeatRequest.Builder req = CLDBProto.FileServerHeartbeatRequest.newBuilder()
            .setFileServerId(serverId).setHbStats(stats()).setRequestNum(++requestNum).setCreds(creds());
        synchronized (this) {
            if (!spAccepted) {
                req.addSpList(sp());
            }
        }
        CLDBProto.FileServerHeartbeatResponse resp =
            CLDBProto.FileServerHeartbeatResponse.parseFrom(call(CLDBProto.CLDBProg.FileServerHeartbeatProc,
                req.build(), CLDBProto.FileServerHeartbeatResponse.class));
        keepClusterUuid(resp.hasClusterUuid(), resp.getClusterUuid());
        synchronized (this) {
            if (resp.getAcceptedStoragePoolsList().contains(spId)) {
                spAccepted = true;
            }
        }
        if (resp.hasHeartBeatIntervalMilliSec() && resp.getHeartBeatIntervalMilliSec() > 0) {
            hbIntervalMs = resp.getHeartBeatIntervalMilliSec();
        }
        if (resp.hasActivityReportIntervalHBMultiplier() && resp.getActivityReportIntervalHBMultiplier() > 0) {
            acrEvery = resp.getActivityReportIntervalHBMultiplier();
        }
        features.addAll(resp.getEnabledFeaturesList());
        work(resp.getFileServerCmdsList());
        work(parse(resp.getSerCmdsList()));   // the commands sent serialized (feature sercmd.support)
    }

    private static List<CLDBProto.FileServerCommand> parse(List<com.google.protobuf.ByteString> serCmds) {
        List<CLDBProto.FileServerCommand> cmds = new ArrayList<CLDBProto.FileServerCommand>();
        for (com.google.protobuf.ByteString b : serCmds) {
            try {
                cmds.add(CLDBProto.FileServerCommand.parseFrom(b));
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                System.out.println("FileServer: unreadable serialized command skipped: " + e.getMessage());
            }
        }
        return cmds;
    }

    /** The volume of container cid, asked of the CLDB once (0 while it does not know the container). */
    private int volumeOf(int cid) throws Exception {
        Integer v = volumes.get(cid);
        if (v == null) {
            CLDBProto.ContainerLookupResponse r = CLDBProto.ContainerLookupResponse.parseFrom(call(
                CLDBProto.CLDBProg.ContainerLookupProc, CLDBProto.ContainerLookupRequest.newBuilder()
                    .addContainerId(cid).setCreds(creds()).build(), CLDBProto.ContainerLookupResponse.class));
            if (r.getStatus() != 0 || r.getContainersCount() == 0) {
                return 0;
            }
            v = r.getContainers(0).getVolumeId();
            volumes.put(cid, v);
        }
        return v;
    }

    /**
     * The activity report: containers without a role, become-masters done since the last one, and
     * the sizes (the bytes kept here, in MB) of the master containers whose size changed.
     */
    void activityReport() throws Exception {
        CLDBProto.FileServerActiveContainerReportRequest.Builder req =
            CLDBProto.FileServerActiveContainerReportRequest.newBuilder().setServerId(serverId)
                .setRequestNum(++requestNum).setCreds(creds());
        List<Integer> held;
        Map<Integer, Integer> last;
        synchronized (this) {
            held = new ArrayList<Integer>(masters);
            last = new HashMap<Integer, Integer>(reportedMB);
        }
        CLDBProto.FileServerActiveContainerReportRequest.ActiveContainersOnStoragePool.Builder sizes =
            CLDBProto.FileServerActiveContainerReportRequest.ActiveContainersOnStoragePool.newBuilder().setSpId(spId);
        for (int cid : held) {
            int mb = (int) (kv.containerBytes(cid) >> 20);
            if (!Integer.valueOf(mb).equals(last.get(cid))) {
                sizes.addContainers(CLDBProto.FileServerActiveContainerReportRequest.Container.newBuilder()
                    .setContainer(Common.ContainerIdentity.newBuilder().setCid(cid)).setVolumeId(volumeOf(cid))
                    .setContainerSizeMB(mb).setContainerLogicalMB(mb));
            }
        }
        if (sizes.getContainersCount() > 0) {
            req.addSpContainers(sizes);
        }
        List<Integer> done;
        List<CLDBProto.FileserverSnapRestoreVolStatus> restored = snaps.takeRestored();
        if (!restored.isEmpty()) {
            req.setSnapRestoreStatus(CLDBProto.FSSnapRestoreVolStatusList.newBuilder().addAllSnapRestores(restored));
        }
        synchronized (this) {
            if (stale.isEmpty() && becameMaster.isEmpty() && resynced.isEmpty() && sizes.getContainersCount() == 0 && restored.isEmpty()) {
                return;
            }
            CLDBProto.FileServerStaleContainersOnStoragePool.Builder s =
                CLDBProto.FileServerStaleContainersOnStoragePool.newBuilder().setSpId(spId);
            for (int cid : stale) {
                s.addStaleContainers(CLDBProto.FileServerStaleMsg.newBuilder().setCid(cid).setClean(true));
            }
            if (!stale.isEmpty()) {
                req.setStaleList(CLDBProto.FileServerStaleList.newBuilder().addSpContainers(s));
            }
            done = new ArrayList<Integer>(becameMaster);
            becameMaster.clear();
            if (!resynced.isEmpty()) {
                req.setResynclist(CLDBProto.FileServerContainerResyncList.newBuilder().addSpContainers(
                    CLDBProto.FileServerContainerResyncCompleteOnStoragePool.newBuilder().setSpId(spId)
                        .addAllResyncContainers(resynced.values())));
                resynced.clear();
            }
        }
        if (!done.isEmpty()) {
            CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool.Builder m =
                CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool.newBuilder().setSpId(spId);
            for (int cid : done) {
                m.addBmContainers(CLDBProto.ContainerBecomeMasterInfo.newBuilder().setCid(cid).setStatus(0));
            }
            req.setMasterList(CLDBProto.FileServerBecomeMasterList.newBuilder().addSpContainers(m));
        }
        CLDBProto.FileServerActiveContainerReportResponse resp =
            CLDBProto.FileServerActiveContainerReportResponse.parseFrom(call(
                CLDBProto.CLDBProg.FileServerActiveContainerReportProc, req.build(),
                CLDBProto.FileServerActiveContainerReportResponse.class));
        synchronized (this) {
            if (resp.getStatus() != 0) {
                becameMaster.addAll(done);   // not taken: report again
            } else {
                for (CLDBProto.FileServerActiveContainerReportRequest.Container c : sizes.getContainersList()) {
                    reportedMB.put(c.getContainer().getCid(), c.getContainerSizeMB());
                }
                for (Common.ContainerIdentity c : resp.getSkippedContainers().getContainersList()) {
                    reportedMB.remove(c.getCid());   // skipped: sent again
                }
            }
            for (CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool m
                    : resp.getSkippedMasterList().getSpContainersList()) {
                for (CLDBProto.ContainerBecomeMasterInfo bm : m.getBmContainersList()) {
                    becameMaster.add(bm.getCid());
                }
            }
            for (CLDBProto.FileServerContainerResyncCompleteOnStoragePool r : resp.getSkippedResyncList().getSpContainersList()) {
                for (CLDBProto.ContainerResyncCompleteInfo i : r.getResyncContainersList()) {
                    resynced.putIfAbsent(i.getCid(), i);   // container busy at the CLDB: reported again
                }
            }
        }
        work(resp.getFileServerCmdsList());
    }

    /** Carries out the CLDB's commands. */
    void work(List<CLDBProto.FileServerCommand> cmds) throws IOException {
        for (CLDBProto.FileServerCommand c : cmds) {
            switch (c.getWork()) {
                case SERVER_REGISTRATION:
                    synchronized (this) {
                        registered = false;
                    }
                    break;
                case SERVER_MASTER_FOR_CONTAINER:
                    becomeMaster(c.getMasterForContainer().getContainer().getCid());
                    break;
                case BULK_SERVER_MASTER_FOR_CONTAINER:
                    for (CLDBProto.FSMasterForContainerInfo i : c.getMasterForContainersOnSp().getContainerInfoList()) {
                        becomeMaster(i.getCid());
                    }
                    for (CLDBProto.FileServerCommand m : parse(c.getMasterForContainersOnSp().getSerCmdsList())) {
                        becomeMaster(m.getMasterForContainer().getContainer().getCid());
                    }
                    break;
                case SERVER_RESYNC:
                    resync(c);
                    break;
                case CONTAINER_INVALID: {
                    int cid = c.getContainerInvalid().getContainer().getCid();
                    boolean held = kv.containerIds().contains(cid);
                    synchronized (this) {
                        masters.remove(cid);
                        if (held) {
                            stale.add(cid);
                        }
                    }
                    break;
                }
                case CONTAINER_DELETE:
                    for (Common.ContainerIdentity ci : c.getContainerDeleteId().getContainersList()) {
                        kv.removeContainer(ci.getCid());
                        deleted(ci.getCid());
                    }
                    break;
                case VOLUME_CREATE_SNAPSHOT:
                    try {
                        snaps.create(c.getVolsnap(), creds());
                    } catch (Exception e) {
                        System.out.println("FileServer: snapshot " + c.getVolsnap().getSnapshotName() + " failed: " + e);
                    }
                    break;
                case CONTAINER_SNAPSHOT_RESTORE:
                    snaps.restore(c.getContainerSnapRestoreId());
                    break;
                case SHUTDOWN_NO_LICENSE:
                    System.out.println("FileServer: the CLDB asked this server to stop: " + c.getErrMsg());
                    System.exit(1);
                    break;
                default:
                    break;   // volume, policy and other properties: nothing this server keeps
            }
        }
    }

    private void becomeMaster(int cid) throws IOException {
        if (!kv.containerIds().contains(cid)) {
            kv.addContainer(cid);   // a new container: created here
        }
        synchronized (this) {
            stale.remove(cid);
            masters.add(cid);
            becameMaster.add(cid);
            reportedMB.remove(cid);   // its size goes in the next report
        }
    }

    /** A replica copies the container's data from the master named, and says so in the next report. */
    private void resync(CLDBProto.FileServerCommand c) throws IOException {
        CLDBProto.FileServerContainerResync r = c.getResync();
        int cid = r.getContainer().getCid();
        Common.IPAddress ip = r.getResyncMasterServer().getIps(0);
        int status = 0;
        try {
            status = kv.fetch(ip, cid, cid);
        } catch (Exception e) {
            System.out.println("FileServer: resync of container " + cid + " failed: " + e);
            status = 5;
        }
        synchronized (this) {
            masters.remove(cid);
            if (status == 0) {
                stale.remove(cid);
            }
            resynced.put(cid, CLDBProto.ContainerResyncCompleteInfo.newBuilder().setCid(cid).setStatus(status)
                .setChainSeqNumber(c.getChainSeqNumber())
                .setMasterFileServerId(r.getResyncMasterServer().getServerId()).build());
        }
    }

    /** A client's snapshot of a volume, made as the CLDB hands one out, with the client's credentials. */
    int snapshot(com.galvitor.fs.proto.Fileserver.VolumeSnapshotCreateRequest r) throws Exception {
        return snaps.create(CLDBProto.FSVolumeCreateSnapshot.newBuilder().setVolumeId(r.getVolumeId())
            .setSnapshotName(r.getSnapshotName()).setExpirationTime(r.getExpirationTime()).build(), r.getCreds());
    }

    synchronized boolean isMaster(int cid) {
        return masters.contains(cid);
    }

    @Override
    public void run() {
        int beats = 0;
        while (true) {
            try {
                boolean reg;
                synchronized (this) {
                    reg = registered;
                }
                if (!reg) {
                    register();
                } else {
                    heartbeat();
                    boolean bm;
                    synchronized (this) {
                        bm = !becameMaster.isEmpty() || !resynced.isEmpty();
                    }
                    if (++beats % acrEvery == 0 || bm) {
                        activityReport();
                    }
                }
            } catch (Exception e) {
                System.out.println("FileServer: CLDB call failed: " + e);
                hbIntervalMs = 1000;
            }
            try {
                Thread.sleep(Math.max(100, hbIntervalMs));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

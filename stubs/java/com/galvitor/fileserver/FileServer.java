// Stand-in for the file server program: exports the Fileserver RPC program and serves its key-value store calls from a data folder.
package com.galvitor.fileserver;

import com.google.protobuf.MessageLite;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;

import java.io.File;

/**
 * The file server: holds containers (the CLDB's key-value store lives in one of them) and answers
 * the file server program's calls on them. Run as
 * {@code FileServer [port] [dataDir] [clusterName] [cids]} or with the properties
 * fileserver.port (5660), fileserver.data.dir (./fileserver-data), fileserver.cluster
 * (my.cluster.com) and fileserver.cids (comma-separated, "1"; empty for none). It registers and heartbeats with the
 * cluster's CLDB (mapr-clusters.conf under MAPR_HOME) unless fileserver.register=false. On a secure
 * cluster its calls present the owner's ticket of conf/maprserverticket, and it takes the server key
 * that opens the CLDB's calls from the CLDB's registration reply.
 */
public class FileServer implements RpcProgram {
    private final KvService kv;
    private volatile CldbLink link;

    public FileServer(KvService kv) {
        this.kv = kv;
    }

    public KvService getKvService() {
        return kv;
    }

    @Override
    public void requestArrived(RpcCallContext c, byte[] request) {
        try {
            MessageLite reply = handle(c.procedureId, request);
            if (reply == null) {
                Rpc.rejectCall(c);
            } else {
                Rpc.sendReply(c, reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Rpc.rejectCall(c);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * The reply to one call, null for a procedure this server does not serve.
     */
    MessageLite handle(int procedureId, byte[] request) throws Exception {
        Fileserver.FSProg proc = Fileserver.FSProg.forNumber(procedureId);
        if (proc == null) {
            return null;
        }
        switch (proc) {
            case PathWalkProc:
                return kv.pathWalk(Fileserver.PathWalkRequest.parseFrom(request));
            case PathWalkPlusProc:
                return kv.pathWalkPlus(Fileserver.PathWalkPlusRequest.parseFrom(request));
            case MkdirProc:
                return kv.mkdir(Fileserver.MkdirRequest.parseFrom(request));
            case CreateKvstoreProc:
                return kv.createKvstore(Fileserver.CreateKvstoreRequest.parseFrom(request));
            case RemoveProc:
                return kv.remove(Fileserver.RemoveRequest.parseFrom(request));
            case RenameProc:
                return kv.rename(Fileserver.RenameRequest.parseFrom(request));
            case GetattrProc:
                return kv.getattr(Fileserver.GetattrRequest.parseFrom(request));
            case KvstoreLookupProc:
                return kv.lookup(Fileserver.KvstoreLookupRequest.parseFrom(request));
            case KvstoreLookupNearProc:
                return kv.lookupNear(Fileserver.KvstoreLookupNearRequest.parseFrom(request));
            case KvstoreGetKeyProc:
                return kv.getKey(Fileserver.KvstoreGetKeyRequest.parseFrom(request));
            case KvstoreScanProc:
                return kv.scan(Fileserver.KvstoreScanRequest.parseFrom(request));
            case KvMultiopProc:
                return kv.multiop(Fileserver.KvStoreMultiopRequest.parseFrom(request));
            case ContainerCopyProc: {   // a mirror's copy of a source container (held here, or on srcServer) into one of its own
                Fileserver.ContainerCopyRequest r = Fileserver.ContainerCopyRequest.parseFrom(request);
                return Fileserver.ContainerCopyResponse.newBuilder().setStatus(!kv.containerIds().contains(r.getDstCid())
                    ? 19 : r.hasSrcServer() ? kv.fetch(r.getSrcServer(), r.getSrcCid(), r.getDstCid())
                    : kv.copyContainer(r.getSrcCid(), r.getDstCid())).build();
            }
            case VolumeSnapshotCreateProc: {   // a client's snapshot of a volume whose root container is mastered here
                Fileserver.VolumeSnapshotCreateRequest r = Fileserver.VolumeSnapshotCreateRequest.parseFrom(request);
                return Fileserver.VolumeSnapshotCreateResponse.newBuilder()
                    .setStatus(link == null ? 95 : link.snapshot(r)).build();
            }
            case ContainerFetchProc:
                return kv.copyOut(Fileserver.ContainerFetchRequest.parseFrom(request));
            default:
                return null;
        }
    }

    private static String arg(String[] args, int i, String prop, String dflt) {
        if (args.length > i) {
            return args[i];
        }
        return System.getProperty(prop, dflt);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(arg(args, 0, "fileserver.port", "5660"));
        File dataDir = new File(arg(args, 1, "fileserver.data.dir", "fileserver-data"));
        String cluster = arg(args, 2, "fileserver.cluster", "my.cluster.com");
        String cids = arg(args, 3, "fileserver.cids", "1");

        KvService kv = new KvService(dataDir);
        for (String cid : cids.split(",")) {
            if (!cid.trim().isEmpty()) {   // "": a server that holds no container yet
                kv.addContainer(Integer.parseInt(cid.trim()));
            }
        }
        FileServer server = new FileServer(kv);
        String tickets = com.galvitor.security.SecurityConf.getInstallDir() + "/conf/maprserverticket";
        if (com.galvitor.security.JNISecurity.IsSecurityEnabled(cluster)
            && com.galvitor.security.Security.SetTicketAndKeyFile(tickets) != 0) {
            throw new IllegalStateException("cannot read the server ticket " + tickets);
        }
        int bound = Rpc.initialize(port, 8, cluster);
        if (bound < 0) {
            throw new IllegalStateException("RPC init on port " + port + " failed: " + bound);
        }
        Rpc.exportProgram(Common.MapRProgramId.FileServerProgramId.getNumber(), server);
        System.out.println("FileServer listening on port " + bound + ", data in " + dataDir);
        if (Boolean.parseBoolean(System.getProperty("fileserver.register", "true"))) {
            server.link = new CldbLink(kv, cluster, bound, dataDir);
            server.link.start();
        }
        Thread.currentThread().join();
    }
}

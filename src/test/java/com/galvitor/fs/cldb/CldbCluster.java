package com.galvitor.fs.cldb;

import static org.junit.Assert.assertEquals;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts ZooKeeper, the file-server stand-in and the CLDB with bin/start-cldb.sh on the built tree
 * (target/classes, target/native; the libraries from this JVM's class path) and waits until the CLDB
 * says over RPC that it is read-write master; CldbJobsTest runs the job classes against it.
 */
public class CldbCluster {
    public static File run;
    public static long binding;
    public static Security.CredentialsMsg creds;   // this user's: the user that started the cluster
    public static CLDBProto.isCLDBMasterResponse master;

    static void script(String name, String... env) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", new File("bin/" + name).getAbsolutePath(), run.getPath())
            .inheritIO();
        pb.environment().put("CLDB_CLASSPATH", System.getProperty("java.class.path"));
        for (int i = 0; i + 1 < env.length; i += 2) {
            pb.environment().put(env[i], env[i + 1]);
        }
        assertEquals(name, 0, pb.start().waitFor());
    }

    public static void start() throws Exception {
        run = Files.createTempDirectory(new File("target").toPath(), "cldb-run").toFile();
        script("start-cldb.sh");
        binding = RpcNative.createBindingFor(0x7f000001, 7222, "my.cluster.com", -1);
        com.sun.security.auth.module.UnixSystem us = new com.sun.security.auth.module.UnixSystem();
        Security.CredentialsMsg.Builder cb = Security.CredentialsMsg.newBuilder().setUid((int) us.getUid());
        for (long gid : us.getGroups()) {
            cb.addGids((int) gid);
        }
        creds = cb.build();
        awaitMaster();
    }

    /**
     * Stops the cluster and starts it again secure on the same runtime folder; this process's calls
     * then present the owner's ticket that bin/secure-cldb.sh made (conf/mapruserticket).
     */
    public static void restartSecure() throws Exception {
        script("stop-cldb.sh");
        script("start-cldb.sh", "CLDB_SECURE", "true");
        assertEquals(0, com.galvitor.security.Security.SetTicketAndKeyFile(new File(run, "conf/mapruserticket").getPath()));
        awaitMaster();
    }

    static void awaitMaster() throws Exception {
        for (long end = System.currentTimeMillis() + 150_000; System.currentTimeMillis() < end; Thread.sleep(2000)) {
            try {
                master = CLDBProto.isCLDBMasterResponse.parseFrom(
                    call(CLDBProto.CLDBProg.IsCLDBMasterProc, CLDBProto.ClusterInfoRequest.getDefaultInstance()));
                if (master.getIsMaster() && lookup("mapr.cluster.root").getStatus() == 0) {   // the root volume comes just after
                    break;
                }
            } catch (java.io.IOException e) {
                // call refused while the CLDB starts
            }
        }
        // the object store's volumes, as an installer makes them; the CLDB's S3 service starts once they are mounted
        int root = lookup("mapr.cluster.root").getVolInfo().getVolumeId();
        for (String v : new String[] {"mapr.s3.server", "mapr.s3.audit"}) {
            call(CLDBProto.CLDBProg.VolumeCreateProc, CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds)
                .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName(v)).build());
            call(CLDBProto.CLDBProg.VolumeMountProc, CLDBProto.VolumeMountRequest.newBuilder().setVolumeName(v)
                .setMountDir("/" + v).setParentVolumeId(root).setCreds(creds).build());
        }
    }

    public static void stop() throws Exception {
        if (run != null) {
            script("stop-cldb.sh");
        }
    }

    public static byte[] call(CLDBProto.CLDBProg proc, com.google.protobuf.MessageLite req) throws Exception {
        return Rpc.sendRequest(binding, Common.MapRProgramId.CldbProgramId.getNumber(), proc.getNumber(), req);
    }

    /** Sets one of the CLDB's settings (CLDBConfigProc). */
    public static CLDBProto.CLDBConfigResponse setConfig(String key, String value) throws Exception {
        return CLDBProto.CLDBConfigResponse.parseFrom(call(CLDBProto.CLDBProg.CLDBConfigProc, CLDBProto.CLDBConfigRequest
            .newBuilder().setLoad(false).setCreds(creds).setParams(CLDBProto.CLDBConfigParams.newBuilder().addParams(
                CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys(key).setValues(value))).build()));
    }

    public static CLDBProto.VolumeLookupResponse lookup(String name) throws Exception {
        return CLDBProto.VolumeLookupResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeLookupProc,
            CLDBProto.VolumeLookupRequest.newBuilder().setVolumeName(name).setCreds(creds).build()));
    }
}

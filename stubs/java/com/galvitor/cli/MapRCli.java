// Stand-in for the cluster CLI's tier, schedule, volume and feature commands: each becomes the CLDB RPC that does the work; table region merge and index add on the client's table stand-in; dump files runs 017's command class (stubs/bin/maprcli hands them here).
package com.galvitor.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.fs.clicommands.MapRCliProcessing;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.db.Table;
import com.galvitor.db.impl.Constants;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.util.Fids;
import com.galvitor.fs.proto.Security;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;

/**
 * maprcli COMMAND -option value ...: tier rule create|remove, tier create|remove, schedule
 * create|list|remove, volume create|remove, cluster feature enable, dump files (017's CLICommand
 * MapRCliProcessing.filesList, run as the CLI framework runs it). The CLDB is the first cluster
 * of $MAPR_HOME/conf/mapr-clusters.conf; table region merge and table index add work on the client's table stand-in; calls carry the running user's credentials. A volume
 * created with -path is mounted there in the client's namespace (MapRFileSystem) and on the CLDB.
 * Prints "ERROR (status) - message" and exits 1 when the CLDB refuses.
 */
public class MapRCli {
    private final Map<String, String> opts = new HashMap<>();
    private final Security.CredentialsMsg creds;

    MapRCli() {
        com.sun.security.auth.module.UnixSystem us = new com.sun.security.auth.module.UnixSystem();
        Security.CredentialsMsg.Builder b = Security.CredentialsMsg.newBuilder().setUserName(us.getUsername())
            .setUid((int) us.getUid()).addGids((int) us.getGid());
        for (long gid : us.getGroups()) {
            if (gid != us.getGid()) {
                b.addGids((int) gid);
            }
        }
        creds = b.build();
    }

    public static void main(String[] args) throws Exception {
        MapRCli cli = new MapRCli();
        StringBuilder cmd = new StringBuilder();
        int i = 0;
        for (; i < args.length && !args[i].startsWith("-"); i++) {
            cmd.append(cmd.length() == 0 ? "" : " ").append(args[i]);
        }
        for (; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
            cli.opts.put(args[i].substring(1), args[i + 1]);
        }
        if (i < args.length) {
            fail(22, "option " + args[i] + " without a value");
        }
        cli.run(cmd.toString());
        System.exit(0);
    }

    void run(String cmd) throws Exception {
        switch (cmd) {
        case "tier rule create":
            check(call(CLDBProto.CLDBProg.OffloadRuleCreateProc, CLDBProto.OffloadRuleCreateRequest.newBuilder().setCreds(creds)
                .setRuleProps(CLDBProto.OffloadRuleProperties.newBuilder().setRuleName(opt("name")).setExpression(opt("expr")))
                .build(), CLDBProto.OffloadRuleCreateResponse.class));
            break;
        case "tier rule remove":
            check(call(CLDBProto.CLDBProg.OffloadRuleRemoveProc, CLDBProto.OffloadRuleRemoveRequest.newBuilder().setCreds(creds)
                .setRuleName(opt("name")).build(), CLDBProto.OffloadRuleRemoveResponse.class));
            break;
        case "tier create": {
            // the tier's meta volume NAME.meta is mounted (on the CLDB) at /NAME.meta
            String name = opt("name");
            CLDBProto.TierProperties.Builder p = CLDBProto.TierProperties.newBuilder().setTierName(name)
                .setTierType("ec".equals(opts.get("type")) ? CLDBProto.TierType.EC_TIER : CLDBProto.TierType.COLD_TIER)
                .setMetaVolumeName(name + ".meta").setMetaVolumePath("/" + name + ".meta");
            if (opts.containsKey("url")) {
                p.setUrl(opts.get("url"));
            }
            if (opts.containsKey("credential")) {
                p.setCredential(opts.get("credential"));
            }
            check(call(CLDBProto.CLDBProg.TierCreateProc, CLDBProto.TierCreateRequest.newBuilder().setCreds(creds)
                .setTierProperties(p).build(), CLDBProto.TierCreateResponse.class));
            break;
        }
        case "tier remove":
            check(call(CLDBProto.CLDBProg.TierRemoveProc, CLDBProto.TierRemoveRequest.newBuilder().setCreds(creds)
                .setTierName(opt("name")).build(), CLDBProto.TierRemoveResponse.class));
            break;
        case "schedule create":
            check(schedule(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.CREATE, policy(opt("schedule"))));
            break;
        case "schedule remove":
            check(schedule(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.REMOVE,
                CLDBProto.Policy.newBuilder().setPolicyId(Integer.parseInt(opt("id"))).build()));
            break;
        case "schedule list": {
            // columns: name, volumes using it, rules (frequency/retention), id
            CLDBProto.SchedulePolicyProcResponse r = check(schedule(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.LIST,
                CLDBProto.Policy.getDefaultInstance()));
            System.out.println("name\tinuse\trules\tid");
            for (CLDBProto.Policy p : r.getPoliciesList()) {
                StringBuilder rules = new StringBuilder();
                for (CLDBProto.PolicyRule rule : p.getPolicyRulesList()) {
                    rules.append(rules.length() == 0 ? "" : ",").append(rule.getFrequency()).append('/')
                        .append(rule.getRetainTime().getNumberOfUnits()).append(rule.getRetainTime().getTimeUnitsEnum());
                }
                System.out.println(p.getPolicyName() + "\t" + p.getVolumeIdCount() + "\t" + rules + "\t" + p.getPolicyId());
            }
            break;
        }
        case "volume create":
            volumeCreate();
            break;
        case "volume remove": {
            CLDBProto.VolumeProperties vp = lookup(opt("name")).getVolInfo().getVolProperties();
            if (vp.getMounted()) {
                check(call(CLDBProto.CLDBProg.VolumeUnMountProc, CLDBProto.VolumeUnMountRequest.newBuilder().setCreds(creds)
                    .setVolumeName(opt("name")).setMountDirFid(vp.getMountDirFid()).setParentVolumeId(vp.getParentVolumeId())
                    .build(), CLDBProto.VolumeUnMountResponse.class));
            }
            check(call(CLDBProto.CLDBProg.VolumeRemoveProc, CLDBProto.VolumeRemoveRequest.newBuilder().setCreds(creds)
                .setVolumeName(opt("name")).setForceRemove(Boolean.parseBoolean(opts.get("force"))).build(),
                CLDBProto.VolumeRemoveResponse.class));
            // the volume's files leave the client's namespace with it
            if (vp.getMounted()) {
                fs().delete(new Path(vp.getMountDir()), true);
            }
            break;
        }
        case "table region merge":
            regionMerge(opt("path"), opt("fid"));
            break;
        case "table index add":
            indexAdd(new Path(opt("path")), opt("index"), opt("indexedfields"), opts.getOrDefault("includedfields", ""),
                Boolean.parseBoolean(opts.get("hashed")) ? Integer.parseInt(opt("numhashpartitions")) : 0);
            break;
        case "dump files":
            cliCommand(MapRCliProcessing.filesList);
            break;
        case "cluster feature enable":
            check(call(CLDBProto.CLDBProg.FeatureEnableProc, CLDBProto.FeatureEnableRequest.newBuilder().setCreds(creds)
                .addFeatures(opt("name")).build(), CLDBProto.FeatureEnableResponse.class));
            break;
        default:
            // Only the commands handled above exist in this stub, while the cluster CLI has
            // further commands; any other command ends here with status 22.
            fail(22, "unknown command: " + cmd);
        }
    }

    /**
     * Runs a command of the CLI framework as the cluster CLI hosts it: the -name value pairs are
     * its input, its class is created with (input, command) and run; its output is printed, a
     * CLIProcessingException as an error.
     */
    void cliCommand(CLICommand command) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(command.getName()));
        for (Map.Entry<String, String> e : opts.entrySet()) {
            args.add("-" + e.getKey());
            args.add(e.getValue());
        }
        try {
            ProcessedInput input = new ProcessedInput(args.toArray(new String[0]));
            System.out.print(command.getCommandClass().getConstructor(ProcessedInput.class, CLICommand.class)
                .newInstance(input, command).executeRealCommand());
        } catch (CLIProcessingException e) {
            fail(22, e.getMessage());
        }
    }

    void volumeCreate() throws Exception {
        String name = opt("name");
        CLDBProto.VolumeProperties.Builder p = CLDBProto.VolumeProperties.newBuilder().setVolumeName(name);
        if (opts.containsKey("path")) {
            p.setMountDir(opts.get("path"));
        }
        if (opts.containsKey("schedule")) {
            p.setSchedulingPolicyId(Integer.parseInt(opts.get("schedule")));
        }
        if (Boolean.parseBoolean(opts.get("tieringenable"))) {
            CLDBProto.VolumeTieringProperties.Builder t = CLDBProto.VolumeTieringProperties.newBuilder();
            if (opts.containsKey("tiername")) {
                t.setTierId(check(call(CLDBProto.CLDBProg.TierLookupProc, CLDBProto.TierLookupRequest.newBuilder().setCreds(creds)
                    .setTierName(opts.get("tiername")).build(), CLDBProto.TierLookupResponse.class)).getTierProperties().getTierId());
            }
            if (opts.containsKey("tieringrule")) {
                t.setRuleId(check(call(CLDBProto.CLDBProg.OffloadRuleLookupProc, CLDBProto.OffloadRuleLookupRequest.newBuilder()
                    .setCreds(creds).setRuleName(opts.get("tieringrule")).build(), CLDBProto.OffloadRuleLookupResponse.class))
                    .getRuleProps().getRuleId());
            }
            if (opts.containsKey("offloadschedule")) {
                t.setScheduleId(Integer.parseInt(opts.get("offloadschedule")));
            }
            if (opts.containsKey("tierencryption")) {
                t.setTierEncryption(Boolean.parseBoolean(opts.get("tierencryption")));
            }
            p.setIsTierOffloadEnable(true).setTierProps(t);
        }
        check(call(CLDBProto.CLDBProg.VolumeCreateProc, CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds)
            .setVolProperties(p).build(), CLDBProto.VolumeCreateResponse.class));
        if (!opts.containsKey("path")) {
            return;
        }
        int err = ((MapRFileSystem) fs()).mountVolume(null, name, opts.get("path"), creds.getUserName());
        if (err != 0) {
            fail(err, "volume " + name + " created but not mounted at " + opts.get("path"));
        }
        String root = Common.MapRClusterDefaults.getDefaultInstance().getClusterRootName();
        check(call(CLDBProto.CLDBProg.VolumeMountProc, CLDBProto.VolumeMountRequest.newBuilder().setCreds(creds)
            .setVolumeName(name).setMountDir(opts.get("path")).setParentVolumeId(lookup(root).getVolInfo().getVolumeId())
            .build(), CLDBProto.VolumeMountResponse.class));
    }

    /**
     * Merges the tablet with the fid into the next one (the last tablet into the one before): the
     * split key between them leaves the table's splits file in the table stand-in's directory
     * (maprclient.c: 4-byte big-endian length + key each).
     */
    static void regionMerge(String table, String fid) throws Exception {
        MapRTabletScanner scanner = ((MapRFileSystem) fs()).getTabletScanner(new Path(table));
        Dbserver.TabletDesc prev = null;
        for (List<Dbserver.TabletDesc> set; (set = scanner.nextSet()) != null; ) {
            for (Dbserver.TabletDesc t : set) {
                if (!Fids.fidToString(t.getFid()).equals(fid)) {
                    prev = t;
                    continue;
                }
                byte[] split = !t.getEndKey().isEmpty() ? t.getEndKey().toByteArray()
                    : prev != null ? prev.getEndKey().toByteArray() : null;
                if (split == null) {
                    fail(22, "table " + table + " has one tablet only");
                }
                java.io.File f = tableFile(table, "splits");
                ByteBuffer in = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(f.toPath()));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while (in.remaining() >= 4) {
                    byte[] key = new byte[in.getInt()];
                    in.get(key);
                    if (!Arrays.equals(key, split)) {
                        out.write(ByteBuffer.allocate(4).putInt(key.length).array());
                        out.write(key);
                    }
                }
                java.nio.file.Files.write(f.toPath(), out.toByteArray());
                return;
            }
        }
        fail(2, "no tablet " + fid + " in table " + table);
    }

    /**
     * Adds the index NAME on the fields "a:1,b:-1" (-1 descending; "$CAST(a@INT)" indexes a's
     * value cast to INT), with the included fields "c,d", hashed over numHashPartitions when
     * given: the index is listed in the table's indexes file (a TableReplicaListResponse;
     * tablePath PRIMARY/NAME) that listtableindexes reads, and its rows (MapRDBTableImpl.indexKey,
     * indexPut) of the table's documents fill the table MapRHTable.indexTablePath names.
     */
    static void indexAdd(Path table, String name, String indexed, String included, int numHashPartitions) throws Exception {
        MapRFileSystem fs = (MapRFileSystem) fs();
        List<Dbserver.ColumnFamilyAttr> cfs = fs.listColumnFamily(table, false, true);
        Dbserver.SIndexInfo.Builder si = Dbserver.SIndexInfo.newBuilder();
        if (numHashPartitions > 0) {
            si.setHashed(true).setNumHashPartitions(numHashPartitions);
        }
        List<FieldPath> fields = new ArrayList<>();
        for (String f : indexed.split(",")) {
            String[] fo = f.split(":");
            boolean desc = fo.length > 1 && fo[1].trim().equals("-1");
            java.util.regex.Matcher cast = java.util.regex.Pattern.compile("\\$CAST\\(([^@]+)@(.*?)\\)?").matcher(fo[0].trim());
            String path = cast.matches() ? cast.group(1).trim() : fo[0].trim();
            Dbserver.SIndexInfo.FieldInfo info = fieldInfo(cfs, path, desc, fields.size());
            if (cast.matches()) {
                info = info.toBuilder().setMapInfo(Dbserver.MapInfo.newBuilder().setType(Dbserver.SIndexInfo.MappingType.CAST)
                    .setCastType(cast.group(2).trim())).build();
            }
            si.addIndexedFields(info);
            fields.add(FieldPath.parseFrom(path));
        }
        List<FieldPath> inc = new ArrayList<>();
        for (String f : included.split(",")) {
            if (!f.trim().isEmpty()) {
                FieldPath fp = FieldPath.parseFrom(f.trim());
                int fpIdx = fields.contains(fp) ? fields.indexOf(fp) : fields.size() + inc.size();
                si.addNonindexedFields(fieldInfo(cfs, f.trim(), false, fpIdx));
                inc.add(fp);
            }
        }
        java.io.File f = tableFile(table.toString(), "indexes");
        Dbserver.TableReplicaListResponse.Builder list = Dbserver.TableReplicaListResponse.newBuilder();
        if (f.exists()) {
            list.mergeFrom(java.nio.file.Files.readAllBytes(f.toPath()));
        }
        for (Dbserver.TableReplicaDesc r : list.getReplicasList()) {
            if (new Path(r.getTablePath()).getName().equals(name)) {
                fail(17, "index " + name + " of table " + table + " exists");
            }
        }
        Path idxPath = MapRHTable.indexTablePath(table, name);
        MapRDBImpl.newAdmin().createTable(idxPath.toString()).close();
        Dbserver.TabletDesc first = fs.getTabletScanner(idxPath).nextSet().get(0);
        si.setIndexFid(first.getFid()).setMissingAndNullOrdering(Dbserver.SIndexInfo.MissingAndNullOrdering.MissingAndNullLast);
        list.addReplicas(Dbserver.TableReplicaDesc.newBuilder().setTablePath(new Path(table, name).toString())
            .setIdx(list.getReplicasCount()).setSiInfo(si));
        java.nio.file.Files.write(f.toPath(), list.build().toByteArray());
        IndexDesc desc = null;
        for (IndexDesc d : MapRDBImpl.newAdmin().getTableIndexes(table, true)) {
            desc = d.getIndexName().equals(name) ? d : desc;
        }
        MapRHTable idx = new MapRHTable();
        idx.init(new Configuration(), idxPath);
        try (Table primary = MapRDBImpl.getTable(table); DocumentStream docs = primary.find()) {
            for (Document d : docs) {
                byte[] key = MapRDBTableImpl.indexKey(desc, IdCodec.encodeAsBytes(d.getId()), d);
                if (key != null) {
                    idx.put(MapRDBTableImpl.indexPut(desc, key, d));
                }
            }
        }
        idx.flushCommits();
        idx.close();
    }

    /** A file the table stand-in keeps in the table's directory under the client's local directory. */
    static java.io.File tableFile(String table, String name) {
        String dir = System.getProperty("maprfs.local.dir", System.getenv().getOrDefault("MAPRFS_LOCAL_DIR", "/tmp/maprfs"));
        return new java.io.File(dir, table + "/" + name);
    }

    /** The field's info; fpIdx numbers the index's distinct field paths. */
    static Dbserver.SIndexInfo.FieldInfo fieldInfo(List<Dbserver.ColumnFamilyAttr> cfs, String path, boolean desc, int fpIdx) {
        Dbserver.SchemaFamily fam = null;
        for (Dbserver.ColumnFamilyAttr a : cfs) {
            String base = a.getSchFamily().getJsonFamilyPath();
            if ((base.isEmpty() || path.equals(base) || path.startsWith(base + "."))
                && (fam == null || base.length() > fam.getJsonFamilyPath().length())) {
                fam = a.getSchFamily();
            }
        }
        String qual = fam.getJsonFamilyPath().isEmpty() ? path : path.substring(Math.min(path.length(), fam.getJsonFamilyPath().length() + 1));
        return Dbserver.SIndexInfo.FieldInfo.newBuilder().addFieldPathIdx(fpIdx).setSortOrder(desc
            ? Dbserver.SIndexInfo.SIndexOrder.DESC : Dbserver.SIndexInfo.SIndexOrder.ASC)
            .addFieldPathQualifier(Dbserver.SIndexInfo.FieldInfo.FieldPathQualifier.newBuilder().setFamily(fam.getId())
                .addQualifiers(com.google.protobuf.ByteString.copyFromUtf8(qual))).build();
    }

    // {"name":N,"rules":[{"frequency":F,"retain":"15mi","time":T,"date":D}]}
    static CLDBProto.Policy policy(String json) throws Exception {
        JsonNode n = new ObjectMapper().readTree(json);
        CLDBProto.Policy.Builder p = CLDBProto.Policy.newBuilder().setPolicyName(n.path("name").asText());
        for (JsonNode r : n.path("rules")) {
            CLDBProto.PolicyRule.Builder rule = CLDBProto.PolicyRule.newBuilder()
                .setFrequency(CLDBProto.PolicyFrequencyEnum.valueOf(r.path("frequency").asText()));
            String retain = r.path("retain").asText();
            if (!retain.isEmpty()) {
                String units = retain.replaceAll("^[0-9]+", "");
                rule.setRetainTime(CLDBProto.PolicyRule.RetainPeriod.newBuilder().setTimeUnitsEnum(CLDBProto.RetainTimeUnitsEnum
                    .valueOf(units)).setNumberOfUnits(Integer.parseInt(retain.substring(0, retain.length() - units.length()))));
            }
            if (r.has("time")) {
                rule.setTime(r.get("time").asInt());
            }
            if (r.has("date")) {
                rule.setDate(r.get("date").asText());
            }
            p.addPolicyRules(rule);
        }
        return p.build();
    }

    CLDBProto.SchedulePolicyProcResponse schedule(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP op, CLDBProto.Policy p)
            throws Exception {
        return call(CLDBProto.CLDBProg.SchedulePolicyProc, CLDBProto.SchedulePolicyProcRequest.newBuilder().setCreds(creds)
            .setPolicyOp(op).setPolicy(p).build(), CLDBProto.SchedulePolicyProcResponse.class);
    }

    CLDBProto.VolumeLookupResponse lookup(String name) throws Exception {
        return check(call(CLDBProto.CLDBProg.VolumeLookupProc, CLDBProto.VolumeLookupRequest.newBuilder().setCreds(creds)
            .setVolumeName(name).build(), CLDBProto.VolumeLookupResponse.class));
    }

    static FileSystem fs() throws Exception {
        Configuration conf = new Configuration();
        conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
        return FileSystem.get(URI.create("maprfs:///"), conf);
    }

    String opt(String name) {
        String v = opts.get(name);
        if (v == null) {
            fail(22, "missing option -" + name);
        }
        return v;
    }

    static <T extends Message> T call(CLDBProto.CLDBProg proc, Message req, Class<T> respClass) throws Exception {
        byte[] reply = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId_VALUE, proc.getNumber(),
            req, respClass);
        if (reply == null) {
            fail(1, "no CLDB of cluster " + CLDBRpcCommonUtils.getInstance().getCurrentClusterName() + " answered");
        }
        return respClass.cast(respClass.getMethod("parseFrom", byte[].class).invoke(null, (Object) reply));
    }

    // Exits with the reply's status and error message (the errno's text when it has none) unless the status is 0.
    static <T extends Message> T check(T reply) {
        Descriptors.Descriptor d = reply.getDescriptorForType();
        int status = (Integer) reply.getField(d.findFieldByName("status"));
        if (status != 0) {
            Descriptors.FieldDescriptor msg = d.findFieldByName("errMsg");
            String text = msg == null ? "" : (String) reply.getField(msg);
            fail(status, text.isEmpty() ? Errno.toString(status) : text);
        }
        return reply;
    }

    static void fail(int status, String msg) {
        System.err.println("ERROR (" + status + ") - " + msg);
        System.exit(1);
    }
}

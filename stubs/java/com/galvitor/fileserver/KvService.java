// Stand-in for the file server's namespace and key-value store service: directories and kvstore tables of the containers it holds, kept under a data folder.
package com.galvitor.fileserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvKeys;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * The containers this file server holds, each a tree of directories and kvstore tables rooted at
 * inode 16 (uniq 2). Every change is written to the data folder before it is answered: a
 * container's namespace to c&lt;cid&gt;/namespace, each table's rows to c&lt;cid&gt;/kv-&lt;cinum&gt;.
 * Statuses are errno values: 2 not found, 17 exists, 19 container not held here, 20 not a
 * directory, 22 invalid, 28 more scan results follow, 39 directory not empty, 116 stale fid.
 */
public class KvService {
    static final int ROOT_CINUM = 16;
    static final int ROOT_UNIQ = 2;
    static final int SCAN_PAGE = 256;

    static final class Node {
        int cinum;
        int uniq;
        int parent;
        String name;
        boolean isDir;
        int mode;
        int uid;
        int gid;
        Common.FSKeyType keyType = Common.FSKeyType.InvalidKey;
        long version;
        final Map<String, Integer> children = new TreeMap<String, Integer>();
        NavigableMap<Fileserver.KvStoreKey, ByteString> rows;
    }

    static final class Container {
        final int cid;
        final File dir;
        final Map<Integer, Node> nodes = new HashMap<Integer, Node>();
        int nextCinum = ROOT_CINUM + 1;

        Container(int cid, File dir) {
            this.cid = cid;
            this.dir = dir;
        }
    }

    private final File dataDir;
    private final Map<Integer, Container> containers = new HashMap<Integer, Container>();

    public KvService(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Holds container cid from now on, loading what the data folder has of it.
     */
    public synchronized void addContainer(int cid) throws IOException {
        Container c = new Container(cid, new File(dataDir, "c" + cid));
        if (!c.dir.isDirectory() && !c.dir.mkdirs()) {
            throw new IOException("cannot make " + c.dir);
        }
        load(c);
        if (!c.nodes.containsKey(ROOT_CINUM)) {
            Node root = new Node();
            root.cinum = ROOT_CINUM;
            root.uniq = ROOT_UNIQ;
            root.parent = ROOT_CINUM;
            root.name = "";
            root.isDir = true;
            root.mode = 0755;
            c.nodes.put(ROOT_CINUM, root);
            saveNamespace(c);
        }
        containers.put(cid, c);
    }

    /** The ids of the containers held here, with those the data folder keeps from earlier runs. */
    public synchronized Set<Integer> containerIds() throws IOException {
        File[] dirs = dataDir.listFiles();
        for (File d : dirs == null ? new File[0] : dirs) {
            if (d.isDirectory() && d.getName().matches("c[0-9]+")
                    && !containers.containsKey(Integer.parseInt(d.getName().substring(1)))) {
                addContainer(Integer.parseInt(d.getName().substring(1)));
            }
        }
        return new HashSet<Integer>(containers.keySet());
    }

    /** Stops holding container cid and deletes its data. */
    public synchronized void removeContainer(int cid) throws IOException {
        Container c = containers.remove(cid);
        File dir = c != null ? c.dir : new File(dataDir, "c" + cid);
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Files.deleteIfExists(f.toPath());
        }
        Files.deleteIfExists(dir.toPath());
    }

    /** The bytes container cid keeps in the data folder. */
    public synchronized long containerBytes(int cid) {
        File[] files = new File(dataDir, "c" + cid).listFiles();
        long n = 0;
        for (File f : files == null ? new File[0] : files) {
            n += f.length();
        }
        return n;
    }

    /**
     * Every row of container cid's tables, as sets that put them back or as deletes that take them
     * out (a tier gateway's recall and offload, sent to the container's file server as one multiop).
     */
    public synchronized List<Fileserver.KvMutationMsg> rows(int cid, boolean set) {
        List<Fileserver.KvMutationMsg> l = new ArrayList<Fileserver.KvMutationMsg>();
        for (Node n : containers.get(cid).nodes.values()) {
            if (n.isDir) {
                continue;
            }
            for (Map.Entry<Fileserver.KvStoreKey, ByteString> e : n.rows.entrySet()) {
                Fileserver.KvMutationMsg.Builder m = Fileserver.KvMutationMsg.newBuilder().setSetOp(set);
                if (set) {
                    m.setKvSetMsg(Fileserver.KvSetMsg.newBuilder().setFid(fid(cid, n)).setKey(e.getKey()).setValue(e.getValue()));
                } else {
                    m.setKvDeleteMsg(Fileserver.KvDeleteMsg.newBuilder().setFid(fid(cid, n)).setKey(e.getKey()));
                }
                l.add(m.build());
            }
        }
        return l;
    }

    /** Container cid's files, for a replica that copies it (status 2: not held here). */
    public synchronized Fileserver.ContainerFetchResponse copyOut(Fileserver.ContainerFetchRequest req) throws IOException {
        Container c = containers.get(req.getCid());
        if (c == null) {
            return Fileserver.ContainerFetchResponse.newBuilder().setStatus(2).build();
        }
        Fileserver.ContainerFetchResponse.Builder b = Fileserver.ContainerFetchResponse.newBuilder().setStatus(0);
        File[] files = c.dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            b.addFiles(Fileserver.ContainerFile.newBuilder().setName(f.getName())
                .setData(ByteString.copyFrom(Files.readAllBytes(f.toPath()))));
        }
        return b.build();
    }

    /** Container srcCid's files from the file server at ip (status 2: not held there). */
    public static Fileserver.ContainerFetchResponse fetchFiles(Common.IPAddress ip, int srcCid) throws Exception {
        return Fileserver.ContainerFetchResponse.parseFrom(callServer(ip,
            Fileserver.FSProg.ContainerFetchProc, Fileserver.ContainerFetchRequest.newBuilder().setCid(srcCid).build()));
    }

    /** Copies container srcCid of the file server at ip into container cid here; its status (2: not held there). */
    public int fetch(Common.IPAddress ip, int srcCid, int cid) throws Exception {
        Fileserver.ContainerFetchResponse copy = fetchFiles(ip, srcCid);
        if (copy.getStatus() == 0) {
            copyIn(cid, copy.getFilesList());
        }
        return copy.getStatus();
    }

    /** Holds container cid from now on with the files copied from its master, in place of what was here. */
    public synchronized void copyIn(int cid, List<Fileserver.ContainerFile> files) throws IOException {
        removeContainer(cid);
        File dir = new File(dataDir, "c" + cid);
        if (!dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        for (Fileserver.ContainerFile f : files) {
            Files.write(new File(dir, new File(f.getName()).getName()).toPath(), f.getData().toByteArray());
        }
        addContainer(cid);
    }

    /**
     * A tier's copy of container cid (a tier gateway's offload): copyIn of the file server's files,
     * keeping the rows the folder held of tables still there (same inode and uniquifier) that the
     * files lack, as those were taken to the tier before.
     */
    public synchronized void copyInKeepingRows(int cid, List<Fileserver.ContainerFile> files) throws IOException {
        containerIds();
        Container old = containers.get(cid);
        copyIn(cid, files);
        Container c = containers.get(cid);
        for (Node n : old == null ? new ArrayList<Node>() : old.nodes.values()) {
            Node kept = c.nodes.get(n.cinum);
            if (!n.isDir && kept != null && !kept.isDir && kept.uniq == n.uniq) {
                for (Map.Entry<Fileserver.KvStoreKey, ByteString> e : n.rows.entrySet()) {
                    kept.rows.putIfAbsent(e.getKey(), e.getValue());
                }
                saveRows(c, kept);
            }
        }
    }

    // ---- persistence

    private void load(Container c) throws IOException {
        File ns = new File(c.dir, "namespace");
        if (!ns.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(ns))) {
            c.nextCinum = in.readInt();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                Node node = new Node();
                node.cinum = in.readInt();
                node.uniq = in.readInt();
                node.parent = in.readInt();
                node.name = in.readUTF();
                node.isDir = in.readBoolean();
                node.mode = in.readInt();
                node.uid = in.readInt();
                node.gid = in.readInt();
                node.keyType = Common.FSKeyType.valueOf(in.readInt());
                node.version = in.readLong();
                c.nodes.put(node.cinum, node);
            }
        }
        for (Node node : c.nodes.values()) {
            if (node.cinum != ROOT_CINUM) {
                c.nodes.get(node.parent).children.put(node.name, node.cinum);
            }
            if (!node.isDir) {
                node.rows = new TreeMap<Fileserver.KvStoreKey, ByteString>(KvKeys.ORDER);
                File f = new File(c.dir, "kv-" + node.cinum);
                if (f.exists()) {
                    try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                        int n = in.readInt();
                        for (int i = 0; i < n; i++) {
                            byte[] k = new byte[in.readInt()];
                            in.readFully(k);
                            byte[] v = new byte[in.readInt()];
                            in.readFully(v);
                            node.rows.put(Fileserver.KvStoreKey.parseFrom(k), ByteString.copyFrom(v));
                        }
                    }
                }
            }
        }
    }

    private static void replace(File tmp, File f) throws IOException {
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
                   StandardCopyOption.ATOMIC_MOVE);
    }

    private void saveNamespace(Container c) throws IOException {
        File tmp = new File(c.dir, "namespace.tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(c.nextCinum);
            out.writeInt(c.nodes.size());
            for (Node node : c.nodes.values()) {
                out.writeInt(node.cinum);
                out.writeInt(node.uniq);
                out.writeInt(node.parent);
                out.writeUTF(node.name);
                out.writeBoolean(node.isDir);
                out.writeInt(node.mode);
                out.writeInt(node.uid);
                out.writeInt(node.gid);
                out.writeInt(node.keyType.getNumber());
                out.writeLong(node.version);
            }
        }
        replace(tmp, new File(c.dir, "namespace"));
    }

    private void saveRows(Container c, Node node) throws IOException {
        File tmp = new File(c.dir, "kv-" + node.cinum + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(node.rows.size());
            for (Map.Entry<Fileserver.KvStoreKey, ByteString> e : node.rows.entrySet()) {
                byte[] k = e.getKey().toByteArray();
                out.writeInt(k.length);
                out.write(k);
                out.writeInt(e.getValue().size());
                e.getValue().writeTo(out);
            }
        }
        replace(tmp, new File(c.dir, "kv-" + node.cinum));
    }

    // ---- lookups of fids

    /** Thrown with the errno a request is answered with. */
    static final class Errno extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Errno(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    private Container container(int cid) throws Errno {
        Container c = containers.get(cid);
        if (c == null) {
            throw new Errno(19);
        }
        return c;
    }

    private Node node(Common.FidMsg fid) throws Errno {
        Node n = container(fid.getCid()).nodes.get(fid.getCinum());
        if (n == null || n.uniq != fid.getUniq()) {
            throw new Errno(116);
        }
        return n;
    }

    private Node dir(Common.FidMsg fid) throws Errno {
        Node n = node(fid);
        if (!n.isDir) {
            throw new Errno(20);
        }
        return n;
    }

    private Node table(Common.FidMsg fid) throws Errno {
        Node n = node(fid);
        if (n.isDir) {
            throw new Errno(22);
        }
        return n;
    }

    private static Common.FidMsg fid(int cid, Node n) {
        return Common.FidMsg.newBuilder().setCid(cid).setCinum(n.cinum).setUniq(n.uniq).build();
    }

    private Node child(Container c, Node dir, String name) {
        Integer cinum = dir.children.get(name);
        return cinum == null ? null : c.nodes.get(cinum);
    }

    private static List<String> components(String path) {
        List<String> names = new ArrayList<String>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                names.add(s);
            }
        }
        return names;
    }

    // ---- procedures

    public synchronized Fileserver.PathWalkResponse pathWalk(Fileserver.PathWalkRequest req) {
        Fileserver.PathWalkResponse.Builder b = Fileserver.PathWalkResponse.newBuilder();
        try {
            Container c = container(req.getParent().getCid());
            Node n = dir(req.getParent());
            for (String name : components(req.getPath())) {
                Node next = n.isDir ? child(c, n, name) : null;
                if (next == null) {
                    return b.setStatus(n.isDir ? 2 : 20)
                        .setPstatus(Fileserver.PathWalkStatus.WalkAbortedOnError).build();
                }
                n = next;
            }
            b.setStatus(0).setPstatus(Fileserver.PathWalkStatus.WalkDone).setChild(fid(c.cid, n));
            if (req.getNeedRespAttrs()) {
                b.getChildAttrBuilder().setKeyType(n.keyType);
            }
            return b.build();
        } catch (Errno e) {
            return b.setStatus(e.status).setPstatus(Fileserver.PathWalkStatus.WalkAbortedOnError).build();
        }
    }

    public synchronized Fileserver.PathWalkPlusResponse pathWalkPlus(Fileserver.PathWalkPlusRequest req) {
        Fileserver.PathWalkPlusResponse.Builder b = Fileserver.PathWalkPlusResponse.newBuilder();
        try {
            Container c = container(req.getParent().getCid());
            Node n = dir(req.getParent());
            for (String name : req.getPathComponentsList()) {
                Node next = n.isDir ? child(c, n, name) : null;
                if (next == null) {
                    return b.setStatus(2).setPstatus(Fileserver.PathWalkStatus.WalkAbortedOnError).build();
                }
                n = next;
                b.addPresult(Fileserver.PathWalkComponentResult.newBuilder().setNode(fid(c.cid, n)));
            }
            return b.setStatus(0).setPstatus(Fileserver.PathWalkStatus.WalkDone).build();
        } catch (Errno e) {
            return b.setStatus(e.status).setPstatus(Fileserver.PathWalkStatus.WalkAbortedOnError).build();
        }
    }

    /** A new entry under parent, or status 17 with the existing one. */
    private Node makeEntry(Container c, Node parent, String name, boolean isDir,
                           Common.SetattrMsg sattr) throws Errno, IOException {
        if (name.isEmpty() || name.indexOf('/') >= 0) {
            throw new Errno(22);
        }
        Node n = new Node();
        n.cinum = c.nextCinum++;
        n.uniq = 2;
        n.parent = parent.cinum;
        n.name = name;
        n.isDir = isDir;
        n.mode = sattr.getMode();
        n.uid = sattr.getUid();
        n.gid = sattr.getGid();
        if (!isDir) {
            n.keyType = sattr.getKeyType();
            n.rows = new TreeMap<Fileserver.KvStoreKey, ByteString>(KvKeys.ORDER);
        }
        c.nodes.put(n.cinum, n);
        parent.children.put(name, n.cinum);
        saveNamespace(c);
        return n;
    }

    public synchronized Fileserver.MkdirResponse mkdir(Fileserver.MkdirRequest req) throws IOException {
        Fileserver.MkdirResponse.Builder b = Fileserver.MkdirResponse.newBuilder();
        try {
            Container c = container(req.getParent().getCid());
            Node parent = dir(req.getParent());
            Node existing = child(c, parent, req.getName());
            if (existing != null) {
                return b.setStatus(17).setChild(fid(c.cid, existing)).build();
            }
            Node n = makeEntry(c, parent, req.getName(), true, req.getSattr());
            return b.setStatus(0).setChild(fid(c.cid, n)).build();
        } catch (Errno e) {
            return b.setStatus(e.status).build();
        }
    }

    public synchronized Fileserver.CreateKvstoreResponse createKvstore(Fileserver.CreateKvstoreRequest req)
        throws IOException {
        Fileserver.CreateKvstoreResponse.Builder b = Fileserver.CreateKvstoreResponse.newBuilder();
        try {
            Container c = container(req.getParent().getCid());
            Node parent = dir(req.getParent());
            Node existing = child(c, parent, req.getName());
            if (existing != null) {
                return b.setStatus(17).setChild(fid(c.cid, existing)).build();
            }
            Common.FSKeyType t = req.getSattr().getKeyType();
            if (t != Common.FSKeyType.UintKey && t != Common.FSKeyType.LongKey
                && t != Common.FSKeyType.VarKey) {
                return b.setStatus(22).build();
            }
            Node n = makeEntry(c, parent, req.getName(), false, req.getSattr());
            return b.setStatus(0).setChild(fid(c.cid, n)).build();
        } catch (Errno e) {
            return b.setStatus(e.status).build();
        }
    }

    /** Removes a table or an empty directory. */
    public synchronized Fileserver.RemoveResponse remove(Fileserver.RemoveRequest req) throws IOException {
        Fileserver.RemoveResponse.Builder b = Fileserver.RemoveResponse.newBuilder();
        try {
            Container c = container(req.getParent().getCid());
            Node parent = dir(req.getParent());
            Node n = child(c, parent, req.getName());
            if (n == null) {
                return b.setStatus(2).build();
            }
            if (n.isDir && !n.children.isEmpty()) {
                return b.setStatus(39).build();
            }
            parent.children.remove(n.name);
            c.nodes.remove(n.cinum);
            saveNamespace(c);
            new File(c.dir, "kv-" + n.cinum).delete();
            return b.setStatus(0).build();
        } catch (Errno e) {
            return b.setStatus(e.status).build();
        }
    }

    /** Moves an entry to another name (and directory) of the same container; the target must not exist. */
    public synchronized Fileserver.RenameResponse rename(Fileserver.RenameRequest req) throws IOException {
        Fileserver.RenameResponse.Builder b = Fileserver.RenameResponse.newBuilder();
        try {
            Container c = container(req.getSrcParent().getCid());
            if (req.getDstParent().getCid() != c.cid) {
                return b.setStatus(18).build(); // EXDEV
            }
            Node src = dir(req.getSrcParent());
            Node dst = dir(req.getDstParent());
            Node n = child(c, src, req.getSrcName());
            if (n == null) {
                return b.setStatus(2).build();
            }
            if (child(c, dst, req.getDstName()) != null) {
                return b.setStatus(17).build();
            }
            for (Node p = dst; n.isDir; p = c.nodes.get(p.parent)) {
                if (p == n) {
                    return b.setStatus(22).build();
                }
                if (p.cinum == ROOT_CINUM) {
                    break;
                }
            }
            src.children.remove(n.name);
            n.name = req.getDstName();
            n.parent = dst.cinum;
            dst.children.put(n.name, n.cinum);
            saveNamespace(c);
            return b.setStatus(0).build();
        } catch (Errno e) {
            return b.setStatus(e.status).build();
        }
    }

    public synchronized Fileserver.GetattrResponse getattr(Fileserver.GetattrRequest req) {
        Fileserver.GetattrResponse.Builder b = Fileserver.GetattrResponse.newBuilder();
        try {
            Node n = node(req.getNode());
            long bytes = 0;
            if (n.rows != null) {
                for (Map.Entry<Fileserver.KvStoreKey, ByteString> e : n.rows.entrySet()) {
                    bytes += e.getKey().getSerializedSize() + e.getValue().size();
                }
            }
            b.setStatus(0).getAttrBuilder()
                .setKeyType(n.keyType)
                .setNblocks((bytes + 8191) / 8192)
                .setVersion(n.version);
            return b.build();
        } catch (Errno e) {
            return b.setStatus(e.status).build();
        }
    }

    private static void checkKey(Node t, Fileserver.KvStoreKey key) throws Errno {
        if (key.getType() != t.keyType) {
            throw new Errno(22);
        }
    }

    public synchronized Fileserver.KvstoreLookupResponse lookup(Fileserver.KvstoreLookupRequest req) {
        Fileserver.KvstoreLookupResponse.Builder b = Fileserver.KvstoreLookupResponse.newBuilder();
        try {
            Node t = table(req.getFid());
            checkKey(t, req.getKey());
            ByteString v = t.rows.get(req.getKey());
            if (v == null) {
                return b.setStatus(2).build();
            }
            return b.setStatus(0).setValue(v).build();
        } catch (Errno e) {
            return b.setStatus(e.status).build();
        }
    }

    private static Fileserver.KvMsg msg(Map.Entry<Fileserver.KvStoreKey, ByteString> e, boolean keysOnly) {
        Fileserver.KvMsg.Builder m = Fileserver.KvMsg.newBuilder().setKey(e.getKey());
        if (!keysOnly) {
            m.setValue(e.getValue());
        }
        return m.build();
    }

    /** Left: the row at or below the key; right: the first row above it. */
    public synchronized Fileserver.KvstoreLookupNearResponse lookupNear(Fileserver.KvstoreLookupNearRequest req) {
        Fileserver.KvstoreLookupNearResponse.Builder b = Fileserver.KvstoreLookupNearResponse.newBuilder();
        try {
            Node t = table(req.getFid());
            checkKey(t, req.getKey());
            Map.Entry<Fileserver.KvStoreKey, ByteString> left = t.rows.floorEntry(req.getKey());
            Map.Entry<Fileserver.KvStoreKey, ByteString> right = t.rows.higherEntry(req.getKey());
            b.setStatus(0).setLeftEod(left == null).setRightEod(right == null);
            if (left != null) {
                b.setLeftKV(msg(left, false));
            }
            if (right != null) {
                b.setRightKV(msg(right, false));
            }
            return b.build();
        } catch (Errno e) {
            return b.setStatus(e.status).build();
        }
    }

    public synchronized Fileserver.KvstoreGetKeyResponse getKey(Fileserver.KvstoreGetKeyRequest req) {
        Fileserver.KvstoreGetKeyResponse.Builder b = Fileserver.KvstoreGetKeyResponse.newBuilder();
        try {
            Node t = table(req.getFid());
            switch (req.getOp()) {
                case GetKeyCnt:
                    return b.setStatus(0).setKeycnt(t.rows.size()).build();
                case GetSmallestKey:
                    return t.rows.isEmpty() ? b.setStatus(2).build()
                        : b.setStatus(0).setKey(t.rows.firstKey()).build();
                case GetLargestKey:
                    return t.rows.isEmpty() ? b.setStatus(2).build()
                        : b.setStatus(0).setKey(t.rows.lastKey()).build();
                default:
                    return b.setStatus(22).build();
            }
        } catch (Errno e) {
            return b.setStatus(e.status).build();
        }
    }

    /**
     * Rows from startKey to endKey, both included, a page at a time: a full page that has more
     * rows after it is answered with status 28 and the next row's key as cookie, where the next
     * request starts.
     */
    public synchronized Fileserver.KvstoreScanResponse scan(Fileserver.KvstoreScanRequest req) {
        Fileserver.KvstoreScanResponse.Builder b = Fileserver.KvstoreScanResponse.newBuilder();
        try {
            Node t = table(req.getFid());
            checkKey(t, req.getStartKey());
            checkKey(t, req.getEndKey());
            b.setStatus(0);
            if (KvKeys.ORDER.compare(req.getStartKey(), req.getEndKey()) > 0) {
                return b.build();
            }
            int n = 0;
            for (Map.Entry<Fileserver.KvStoreKey, ByteString> e
                     : t.rows.subMap(req.getStartKey(), true, req.getEndKey(), true).entrySet()) {
                if (n == SCAN_PAGE) {
                    b.setStatus(28).setCookie(e.getKey());
                    break;
                }
                b.addKvMsg(msg(e, req.getKeysonly()));
                n++;
            }
            return b.build();
        } catch (Errno e) {
            return b.setStatus(e.status).build();
        }
    }

    /**
     * Carries out every change of the request or none: all fids must be tables with keys of their
     * type, and a set with verifyKey fails the whole request with 17 when its key exists. Container
     * work (creates, snapshot volume deletes) is done here when every server it names is this one
     * (see setServer); otherwise the request fails with 95 before any change.
     */
    public synchronized Fileserver.KvStoreMultiopResponse multiop(Fileserver.KvStoreMultiopRequest req)
        throws IOException {
        Fileserver.KvStoreMultiopResponse.Builder b = Fileserver.KvStoreMultiopResponse.newBuilder();
        try {
            int st = checkContainerWork(req);
            if (st != 0) {
                b.getContainerErrorInfoBuilder().setStatus(st);
                return b.setStatus(st).setOpFailed(Fileserver.KvStoreMultiopResponse.OpFailed.ContainerOp).build();
            }
            Map<Common.FidMsg, Node> touched = new HashMap<Common.FidMsg, Node>();
            Set<String> setInOp = new HashSet<String>();
            for (Fileserver.KvMutationMsg m : req.getKvMutationMsgList()) {
                Common.FidMsg f = m.getSetOp() ? m.getKvSetMsg().getFid() : m.getKvDeleteMsg().getFid();
                Fileserver.KvStoreKey k = m.getSetOp() ? m.getKvSetMsg().getKey() : m.getKvDeleteMsg().getKey();
                Node t = table(f);
                checkKey(t, k);
                if (m.getSetOp() && m.getVerifyKey()) {
                    String id = f.getCid() + ":" + f.getCinum() + ":"
                        + java.util.Base64.getEncoder().encodeToString(k.toByteArray());
                    if (t.rows.containsKey(k) || !setInOp.add(id)) {
                        return b.setStatus(17).setOpFailed(Fileserver.KvStoreMultiopResponse.OpFailed.KvOp).build();
                    }
                }
                touched.put(f, t);
            }
            doContainerWork(req, b);
            for (Fileserver.KvMutationMsg m : req.getKvMutationMsgList()) {
                if (m.getSetOp()) {
                    Fileserver.KvSetMsg s = m.getKvSetMsg();
                    touched.get(s.getFid()).rows.put(s.getKey(), s.getValue());
                } else {
                    Fileserver.KvDeleteMsg d = m.getKvDeleteMsg();
                    touched.get(d.getFid()).rows.remove(d.getKey());
                }
            }
            for (Map.Entry<Common.FidMsg, Node> e : touched.entrySet()) {
                e.getValue().version++;
                saveRows(containers.get(e.getKey().getCid()), e.getValue());
            }
            if (!touched.isEmpty()) {
                for (Integer cid : cidsOf(touched.keySet())) {
                    saveNamespace(containers.get(cid));
                }
            }
            return b.setStatus(0).build();
        } catch (Errno e) {
            return b.setStatus(e.status).setOpFailed(Fileserver.KvStoreMultiopResponse.OpFailed.KvOp).build();
        }
    }

    /**
     * Makes container to (held from now on) a copy of held container from: its namespace and
     * tables, in place of what to held. Returns 0, or 19 when from is not held here.
     */
    public synchronized int copyContainer(int from, int to) throws IOException {
        Container src = containers.get(from);
        if (src == null) {
            return 19;
        }
        File dir = new File(dataDir, "c" + to);
        dir.mkdirs();
        File[] old = dir.listFiles();
        for (File f : old == null ? new File[0] : old) {
            if (f.getName().equals("namespace") || f.getName().startsWith("kv-")) {
                Files.delete(f.toPath());
            }
        }
        File[] files = src.dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().equals("namespace") || f.getName().startsWith("kv-")) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
        }
        containers.remove(to);
        addContainer(to);
        return 0;
    }

    /** Told of the containers the CLDB's container work creates here and deletes. */
    public interface ContainerListener {
        void created(int cid, boolean master);

        void deleted(int cid);

        /** The storage pool new containers are put on. */
        Common.StoragePoolInfo storagePool();
    }

    private long serverId;
    private ContainerListener listener;

    /** This file server's id, and who to tell of container work; without them container work is refused. */
    public synchronized void setServer(long serverId, ContainerListener listener) {
        this.serverId = serverId;
        this.listener = listener;
    }

    private int checkContainerWork(Fileserver.KvStoreMultiopRequest req) {
        if (req.getContainerCreateCount() == 0 && req.getSnapshotVolumeDeleteCount() == 0) {
            return 0;
        }
        if (listener == null) {
            return 95;
        }
        for (Fileserver.KvSnapshotVolumeDeleteMsg d : req.getSnapshotVolumeDeleteList()) {
            if (d.getServer().getServerId() != serverId) {
                return 95;
            }
        }
        return 0;
    }

    /** Calls another file server's program at ip. */
    public static byte[] callServer(Common.IPAddress ip, Fileserver.FSProg proc, MessageLite req) throws Exception {
        long fs = RpcNative.createBindingFor(ip.getHost(), ip.getPort(), null, -1);
        try {
            return Rpc.sendRequest(fs, Common.MapRProgramId.FileServerProgramId.getNumber(), proc.getNumber(), req);
        } finally {
            RpcNative.closeBinding(fs);
        }
    }

    // Creates each container (its root directory with the attributes given) and deletes snapshot volumes;
    // a replica on another file server is created there (this create sent on with that server alone).
    // The response gets one storage pool per replica of each create, in request order.
    private void doContainerWork(Fileserver.KvStoreMultiopRequest req,
                                 Fileserver.KvStoreMultiopResponse.Builder b) throws IOException, Errno {
        for (Fileserver.KvContainerCreateMsg m : req.getContainerCreateList()) {
            boolean here = false;
            for (Common.Server s : m.getServersList()) {
                if (s.getServerId() == serverId) {
                    here = true;
                    b.addSpInfos(listener.storagePool());
                    continue;
                }
                Fileserver.KvStoreMultiopResponse r;
                try {
                    r = Fileserver.KvStoreMultiopResponse.parseFrom(callServer(s.getIps(0), Fileserver.FSProg.KvMultiopProc,
                        Fileserver.KvStoreMultiopRequest.newBuilder()
                            .addContainerCreate(m.toBuilder().clearServers().addServers(s)).build()));
                } catch (Exception e) {
                    throw new Errno(5);
                }
                if (r.getStatus() != 0) {
                    throw new Errno(r.getStatus());
                }
                b.addSpInfos(r.getSpInfos(0));
            }
            if (here && !containers.containsKey(m.getCid())) {
                addContainer(m.getCid());
                Container c = containers.get(m.getCid());
                Node root = c.nodes.get(ROOT_CINUM);
                if (m.hasRootDirAttr()) {
                    Common.SetattrMsg a = m.getRootDirAttr();
                    root.mode = a.hasMode() ? a.getMode() : root.mode;
                    root.uid = a.getUid();
                    root.gid = a.getGid();
                }
                saveNamespace(c);
            }
            if (here) {
                listener.created(m.getCid(), !m.getStale() && m.getServers(0).getServerId() == serverId);
            }
        }
        for (Fileserver.KvSnapshotVolumeDeleteMsg d : req.getSnapshotVolumeDeleteList()) {
            removeContainer(d.getSnapCid());
            listener.deleted(d.getSnapCid());
        }
    }

    private static Set<Integer> cidsOf(Set<Common.FidMsg> fids) {
        Set<Integer> cids = new HashSet<Integer>();
        for (Common.FidMsg f : fids) {
            cids.add(f.getCid());
        }
        return cids;
    }
}

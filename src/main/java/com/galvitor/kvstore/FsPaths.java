package com.galvitor.kvstore;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

/**
 * Directory calls of the file server program on absolute paths below the store container's root
 * (cid:16:2): walk, make directories, remove and rename entries. Statuses are the file server's
 * (0 ok, 2 not found, 17 exists).
 */
class FsPaths {
    private final KvClientInterface clnt;

    FsPaths(KvClientInterface clnt) {
        this.clnt = clnt;
    }

    Common.FidMsg root() {
        return Common.FidMsg.newBuilder().setCid(clnt.getTableContainer()).setCinum(16).setUniq(2)
            .build();
    }

    private Security.CredentialsMsg creds() {
        return clnt.getCredentials();
    }

    /**
     * Fid of the entry at path, or the status that stopped the walk.
     */
    Fileserver.PathWalkResponse walk(String path) throws Exception {
        Fileserver.PathWalkRequest req = Fileserver.PathWalkRequest.newBuilder()
            .setCreds(creds()).setParent(root()).setPath(path).setNeedRespAttrs(true).build();
        return Fileserver.PathWalkResponse.parseFrom(
            clnt.sendRequest(Fileserver.FSProg.PathWalkProc.getNumber(), req));
    }

    /** 0 when path exists and was walked to its end. */
    int exists(String path) throws Exception {
        Fileserver.PathWalkResponse resp = walk(path);
        if (resp.getStatus() != 0) {
            return resp.getStatus();
        }
        return resp.getPstatus() == Fileserver.PathWalkStatus.WalkDone ? 0 : 2;
    }

    /**
     * Makes every missing directory of path; 0 when it exists afterwards.
     */
    int mkdirs(String path) throws Exception {
        Common.FidMsg parent = root();
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            Fileserver.MkdirRequest req = Fileserver.MkdirRequest.newBuilder()
                .setCreds(creds()).setParent(parent).setName(name).setNeedRespAttrs(true)
                .setSattr(Common.SetattrMsg.newBuilder().setMode(0755)
                          .setUid(creds().getUid())
                          .setGid(creds().getGidsCount() > 0 ? creds().getGids(0) : 0))
                .build();
            Fileserver.MkdirResponse resp = Fileserver.MkdirResponse.parseFrom(
                clnt.sendRequest(Fileserver.FSProg.MkdirProc.getNumber(), req));
            if (resp.getStatus() != 0 && resp.getStatus() != 17) {
                return resp.getStatus();
            }
            parent = resp.getChild();
        }
        return 0;
    }

    private static String parentOf(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Fid of the directory holding path, null when it is missing. */
    private Common.FidMsg parentFid(String path) throws Exception {
        String parent = parentOf(path);
        if (parent.equals("/")) {
            return root();
        }
        Fileserver.PathWalkResponse resp = walk(parent);
        if (resp.getStatus() != 0 || resp.getPstatus() != Fileserver.PathWalkStatus.WalkDone) {
            return null;
        }
        return resp.getChild();
    }

    int remove(String path) throws Exception {
        Common.FidMsg parent = parentFid(path);
        if (parent == null) {
            return 2;
        }
        Fileserver.RemoveRequest req = Fileserver.RemoveRequest.newBuilder()
            .setCreds(creds()).setParent(parent).setName(nameOf(path)).build();
        return Fileserver.RemoveResponse.parseFrom(
            clnt.sendRequest(Fileserver.FSProg.RemoveProc.getNumber(), req)).getStatus();
    }

    int rename(String src, String dest) throws Exception {
        Common.FidMsg srcParent = parentFid(src);
        Common.FidMsg destParent = parentFid(dest);
        if (srcParent == null || destParent == null) {
            return 2;
        }
        Fileserver.RenameRequest req = Fileserver.RenameRequest.newBuilder()
            .setCreds(creds())
            .setSrcParent(srcParent).setSrcName(nameOf(src))
            .setDstParent(destParent).setDstName(nameOf(dest))
            .build();
        return Fileserver.RenameResponse.parseFrom(
            clnt.sendRequest(Fileserver.FSProg.RenameProc.getNumber(), req)).getStatus();
    }
}

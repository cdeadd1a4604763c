/*
 * Works through the server's list of pending remote snapshot deletions and sends each one to its
 * cluster as a SnapshotRemove RPC with removeNow set. Each entry holds a snapshot id, then the
 * separator, then a cluster name. Entries with no separator, a non-integer id or an invalid
 * cluster name are skipped with a warning. RPC errors, null replies and rejected statuses are
 * logged and skipped, which leaves the entry in place for a later run. An entry is removed through
 * the server only after a reply with an accepted status, so the stored list works as the retry
 * queue.
 */
package com.galvitor.fs.cldb.timer;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.TableUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteSnapshotRemoveTask implements Callable<Void> {

    private static final Logger LOG = LogManager.getLogger(RemoteSnapshotRemoveTask.class);

    /**
     * Passed unchanged as the final argument of every sendRequest call.
     */
    private static final int remotePort = 20;

    private Security.CredentialsMsg creds;

    /**
     * Only the first occurrence of this separator splits an entry. Everything before it is parsed
     * as the id, and everything after it is taken as the cluster name.
     */
    private final String Delimiter = TableUtils.VOLID_SNAPSHOTNAME_SEP;

    private CLDBServer cldbServer = null;

    /**
     * Only ever grows, so each unknown cluster name is warned about at most once for the lifetime
     * of this task object.
     */
    Set<String> unknownClusters = null; // unknown cluster names

    public RemoteSnapshotRemoveTask(Security.CredentialsMsg creds){
        this.creds = creds;
        cldbServer = CLDBServerHolder.getInstance();
        unknownClusters = new HashSet<String>();
    }

    @Override
    public Void call() {
        // A null list and an empty list both end in the debug message and a null return.
        List<String> remoteSnapshotsToRemove = cldbServer.getRemoteSnapshotsToDelete();

        if (remoteSnapshotsToRemove != null && !remoteSnapshotsToRemove.isEmpty()) {
            for (String remoteSnapshotToRemove : remoteSnapshotsToRemove) {
                // Example: if the separator sits at index 4, the id is characters 0 to 3, and the
                // cluster name starts at index 5, because index + 1 skips exactly one character.
                int index = remoteSnapshotToRemove.indexOf(Delimiter);
                if (index == -1) {
                    LOG.warn("Remote snapshot remove task : Invalid remote snapshot information " +
                            remoteSnapshotToRemove + " returned from cldb table");
                    continue;
                }

                String snapId = remoteSnapshotToRemove.substring(0, index);
                // The 0 is never sent. A failed parse leaves through continue before the request
                // is built.
                int snapshotId = 0;
                try {
                    // Non-numeric text, and numbers outside the int range, throw
                    // NumberFormatException and send the loop to the next entry.
                    snapshotId = Integer.parseInt(snapId);
                }catch (NumberFormatException e) {
                    LOG.warn("Remote snapshot remove task : Invalid remote snapshot id " + snapId +
                                " returned from cldb table");
                    continue;
                }
                String clusterName = remoteSnapshotToRemove.substring(index + 1);

                // check if the cluster name is valid; warn only once per unknown cluster
                if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(clusterName)) {
                    if (!unknownClusters.contains(clusterName)) {
                        LOG.warn("Remote snapshot remove task : Unknown cluster name " + clusterName +
                                "returned from cldb table");
                        unknownClusters.add(clusterName);
                    }
                    continue;
                }

                // use the server key for the local cluster and the cluster key for other clusters
                Security.ServerKeyType keyToUse =
                        (CLDBRpcCommonUtils.getInstance().getCurrentClusterName().equalsIgnoreCase(clusterName)) ?
                                Security.ServerKeyType.ServerKey : Security.ServerKeyType.ClusterKey;

                CLDBProto.SnapshotRemoveRequest.Builder req = CLDBProto.SnapshotRemoveRequest.newBuilder();
                CLDBProto.SnapshotRemoveResponse resp = null;
                byte[] data = null;

                // Every request carries the credentials given to the constructor, whichever
                // cluster it goes to.
                req.setSnapshotId(snapshotId);
                req.setRemoveNow(true);
                req.setCreds(creds);

                LOG.debug("Remove snapshot remove task : removing snapshot id {} in cluster {}",
                          snapshotId, clusterName);

                try {
                    // A null result is treated as a failed call rather than an exception, and is
                    // handled just below.
                    data = com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.getInstance().sendRequest(
                            clusterName,
                            Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.SnapshotRemoveProc.getNumber(),
                            req.build(),
                            CLDBProto.SnapshotRemoveResponse.class,
                            keyToUse,
                            remotePort);
                    if (data == null) {
                        LOG.info("Remote snapshot remove task : SnapshotRemove RPC to remove snapshot id " +
                                snapshotId + " in cluster " + clusterName + " failed. Will retry in next " +
                                "schedule");
                        continue;
                    }

                    // A malformed reply throws here and is caught by the same handler as a send
                    // failure.
                    resp = CLDBProto.SnapshotRemoveResponse.parseFrom(data);
                }catch (Exception e) {
                    LOG.info("Remote snapshot remove task : SnapshotRemove RPC to remove snapshot id " +
                            snapshotId + " in cluster " + clusterName + " failed. Will retry in next " +
                            "schedule");
                    continue;
                }

                // statuses 0 and 2 are accepted; any other status is retried in the next schedule
                if (resp.getStatus() != 0 && resp.getStatus() != 2) {
                    LOG.info("Remote snapshot remove task : SnapshotRemove RPC to remove snapshot id " +
                            snapshotId + " in cluster " + clusterName + " failed with status " +
                            resp.getStatus());
                    continue;
                }

                // remove the remote snapshot information from the table
                LOG.debug("Remote snapshot remove task : Successfully deleted snapshot with id {} in cluster {}",
                          snapshotId, clusterName);
                // The entry is removed only here, after an accepted status, so every failure path
                // above leaves it to be retried.
                cldbServer.removeRemoteSnapshotDeleteEntry(snapshotId, clusterName);
            }
        } else {
            LOG.debug("Remote snapshot remove task : No Remote snapshots to be deleted");
            return null;
        }
        // The method returns null on both branches because its declared result type is Void.
        return null;
    }
}

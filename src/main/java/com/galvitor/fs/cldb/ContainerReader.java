/*
 * Serves paged container dumps: it walks the container location tables in order, keeps only
 * containers that match the filter picked by the dump operation, and returns at most 700 of them
 * per call. The request cookie packs a table id in its high 32 bits and a starting cid in its low
 * 32 bits, and the response cookie uses the same layout so the next call picks up where this one
 * stopped. Each filter subclass returns true for containers to include.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContainerReader {
    private static final Logger LOG =
            LogManager.getLogger(ContainerReader.class);
    private static final long DumpContainerScanThresholdSec = 3 * 60; //3 mins
    private static final ContainerReader s_instance = new ContainerReader();

    public static ContainerReader getInstance() {
        return s_instance;
    }

    public int handleDumpContainers(CLDBProto.DumpInfoRequest req,
            CLDBProto.DumpInfoResponse.Builder resp, CLDBProto.DumpInfoRequest.DumpOp dumpOp) {
        // A request without a cookie starts at table 0, cid 0.
        long cookie = 0;
        if (req.hasCookie()) {
            cookie = req.getCookie();
        }
        int tableId = Util.getHigherIntFromLong(cookie);
        int startCid = Util.getLowerIntFromLong(cookie);
        // Cap on containers in one response; remaining is recomputed from the response count, so
        // the cap spans every table visited in this call.
        final int numContainers = 700;
        int remaining = numContainers;

        long thresholdInMillis =
                ContainerReader.DumpContainerScanThresholdSec * 1000; //3 mins
        long startTime = System.currentTimeMillis();
        ContainerFilter conFilter = getDumpOpFilter(dumpOp);

        // Returns 38 for a dump operation with no matching filter, with moreCids false so the
        // caller does not page further.
        if (conFilter == null) {
            // unknown dump command. Should not get here
            resp.setMoreCids(false);
            return 38;
        }

        // Look through all tables, returning as soon as we have spanned
        // the time threshold or have run out of containers.  If we have exhausted
        // a table, move to the next.
        for (;;) {
            int lastCid =
                    filterContainersInTable(tableId, startCid, resp, remaining,
                            conFilter);

            // Counts every container already in resp, so a table that fills the response lands
            // here with remaining 0.
            remaining = numContainers - resp.getReplicationContainersCount();
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Resumes after the last scanned cid. Example: stopping in table 3 at cid 5000 gives a
            // cookie of table 3, cid 5001. A call that hits the time limit mid-table resumes the
            // same way.
            if ((remaining == 0) || (elapsedTime >= thresholdInMillis)) {
                ++lastCid;
                cookie = Util.makeLongFromInts(tableId, lastCid);
                resp.setCookie(cookie);
                resp.setMoreCids(true);
                break;
            }
            // A table that ran out before the cap or the time limit moves the scan to the next
            // table from cid 0.
            ++tableId;
            startCid = 0;
            // Tables 0 through 15 are walked; passing the last one ends paging with moreCids false
            // and no cookie set.
            if (tableId >= 16) {
                resp.setMoreCids(false);
                break;
            }
        }
        return 0;
    }

    /**
     * A true result means the container is included in the dump.
     */
    private abstract class ContainerFilter {
        abstract boolean isContainerFiltered(CLDBProto.ContainerInfo cInfo);
    }

    private class OfflineFilter extends ContainerFilter {
        boolean isContainerFiltered(CLDBProto.ContainerInfo cInfo) {
            //noinspection SimplifiableIfStatement
            if (!cInfo.hasMServer()) {
                return true;
            }
            return false;
        }
    }

    private class ResyncFilter extends ContainerFilter {
        boolean isContainerFiltered(CLDBProto.ContainerInfo cInfo) {
            // Any active replica in RESYNC state is enough to include the container.
            for (Common.Server s : cInfo.getAServersList()) {
                if (s.getState() == Common.Server.ReplicaState.RESYNC) {
                    return true;
                }
            }
            return false;
        }
    }

    private class BecomeMasterFilter extends ContainerFilter {
        boolean isContainerFiltered(CLDBProto.ContainerInfo cInfo) {
            //noinspection SimplifiableIfStatement
            if (cInfo.getAServersCount() < 1) {
                return false;
            }
            Common.Server s = cInfo.getAServersList().get(0);
            return (s != null) && (s.getState() == Common.Server.ReplicaState.BECOME_MASTER);
        }
    }

    private class WaitingForRoleFilter extends ContainerFilter {
        boolean isContainerFiltered(CLDBProto.ContainerInfo cInfo) {
            return cInfo.getIServersCount() > 0;
        }
    }

    private class UnusedContainerFilter extends ContainerFilter {
        boolean isContainerFiltered(CLDBProto.ContainerInfo cInfo) {
           return cInfo.getUServersCount() > 0;
        }
    }

    /**
     * A dump operation without a case here logs an error and returns null, which
     * handleDumpContainers turns into error 38.
     */
    private ContainerFilter getDumpOpFilter(CLDBProto.DumpInfoRequest.DumpOp dumpOp) {
        switch (dumpOp) {
        case LIST_OFFLINE_CONTAINERS_OP:
            return new OfflineFilter();
        case LIST_RESYNCING_CONTAINERS_OP:
            return new ResyncFilter();
        case LIST_BECOME_MASTER_CONTAINERS_OP:
            return new BecomeMasterFilter();
        case LIST_WAITING_FOR_ROLE_CONTAINERS_OP:
            return new WaitingForRoleFilter();
        case LIST_UNUSED_CONTAINERS_OP:
            return new UnusedContainerFilter();
        }
        LOG.error("getDumpOpFilter received unknown dumpOp {}", dumpOp);
        return null;
    }

    /**
     * Returns the cid of the last row read from the scanner, or startCid if the table had no rows,
     * and handleDumpContainers builds the resume cookie from it.
     */
    private int filterContainersInTable(int tableId, int startCid,
            CLDBProto.DumpInfoResponse.Builder resp, int maxContainers,
            ContainerFilter conFilter) {
        Scanner scan = getRWContainerDBHandle()
                .getContainerLocationInfoScanner(tableId, startCid, Integer.MAX_VALUE, true);
        Fileserver.KvMsg msg = null;
        int containerId = startCid;
        int numAdded = 0;
        while ((msg = scan.next()) != null) {
            containerId = msg.getKey().getIntKey();
            CLDBProto.ContainerInfo cInfo =
                    getContainersMap().containerLookup(containerId);
            // A cid in the location table but missing from the active map is logged and skipped;
            // it does not count toward maxContainers.
            if (cInfo == null) {
                LOG.error("filterContainersInTable container not found for cid {}",
                        containerId);
                continue;
            }
            if (!conFilter.isContainerFiltered(cInfo)) {
                continue;
            }
            ++numAdded;
            resp.addReplicationContainers(cInfo);
            // Stops as soon as the cap is reached, so containerId is the last added cid and the
            // next page starts right after it.
            if (numAdded == maxContainers) {
                break;
            }
        }
        scan.close();
        return containerId;
    }

    private ActiveContainersMap getContainersMap() {
        return ActiveContainersMap.getInstance();
    }

    private Table getTableStore() {
        return Table.getInstance();
    }

    private RWContainerDB getRWContainerDBHandle() {
        return com.galvitor.fs.cldb.RWContainerDB.getInstance();
    }

}

/*
 * Orders a list of FileServer objects in place by one ListSortKey, through a single shared
 * instance. The caller supplies the list. sortList first refreshes each server's aggregated
 * heartbeat stats once the time window since the last aggregation has passed. It then picks one
 * comparator for the key and hands it to Collections.sort. The last aggregation time is the only
 * state shared between calls, and it is guarded by the instance lock. getFreshList only logs and
 * returns null, so the list always arrives from the caller, for example through a
 * ListCreationInterface.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each comparator below reads one attribute from both servers. Collections.sort is stable, so
 * servers with equal keys keep the order they had on entry.
 */
public class FileServerSorter extends GenericSorter<FileServer> {
    private final static Logger LOG = LogManager
            .getLogger(FileServerSorter.class);

    // do not allow instantiation from any other class
    private FileServerSorter() {
    }

    /**
     * Created when the class loads, and the private constructor keeps it the only instance, so the
     * aggregation timestamp below is shared by every caller of getInstance.
     */
    private static FileServerSorter instance = new FileServerSorter();

    public static FileServerSorter getInstance() {
        return instance;
    }

    /**
     * Method to read sortedListRefreshSeconds from CLDB config
     */
    protected int getSortedListRefreshSeconds() {
        // Read through CLDBConfigurationHolder on every call rather than cached in this class.
        return CLDBConfigurationHolder.getInstance()
                .getSortedListRefreshSeconds();
    }

    /**
     * Callback of the generic sorter to get a raw list of FileServer.
     * FileServer lists must be fetched through a relevant
     * ListCreationInterface instead, so this only logs an error.
     * 
     * Do not make this Public (*****MUST NEVER BE CALLED FROM ANY OTHER CLASS ******)
     * 
     * @return always null
     */
    protected List<FileServer> getFreshList(CLDBProto.ListSortKey sortingKey) {
        LOG.error("FileServerSorter.getFreshList() MUST never be called to create FileServer list,"
                + "instead FileServer list should be fetched through relevant ListCreationInterface");
        return null;
    }

    /**
     * Main entry point for other class to call when the list needs to be sorted
     * 
     * @param sortingKey
     *            the key on which user wants the list to be sorted
     */
    public void sortList(List<FileServer> fileServers, CLDBProto.ListSortKey sortingKey) {
        // check if time to refresh the hb stats
        checkAggregateHbStats(fileServers);

        // Each listed key maps to exactly one sort method. The aggregation check above has already
        // run for every key, including hostname, ID and rack path, which read no heartbeat stats.
        switch (sortingKey) {
            case NodeHostname:
                sortByName(fileServers);
                break;
            case NodeId:
                sortById(fileServers);
                break;
            case NodeRackPath:
                sortByRackPath(fileServers);
                break;
            case NodeDiskTotal:
                sortByDiskTotal(fileServers);
                break;
            case NodeDiskUsed:
                sortByDiskUsed(fileServers);
                break;
            case NodeDiskAvail:
                sortByDiskAvail(fileServers);
                break;
            case NodeDiskReadOps:
                sortByDiskReadOps(fileServers);
                break;
            case NodeDiskReadKbytes:
                sortByDiskReadKbytes(fileServers);
                break;
            case NodeDiskWriteOps:
                sortByDiskWriteOps(fileServers);
                break;
            case NodeDiskWriteKbytes:
                sortByDiskWriteKbytes(fileServers);
                break;
            case NodeRpc:
                sortByRpc(fileServers);
                break;
            case NodeRpcIn:
                sortByRpcIn(fileServers);
                break;
            case NodeRpcOut:
                sortByRpcOut(fileServers);
                break;
            case NodeDiskCount:
                sortByDiskCount(fileServers);
                break;
            case NodeFailedDisks:
                sortByFailedDisk(fileServers);
                break;
            case NodeCpuCount:
                sortByCpuCount(fileServers);
                break;
            case NodeCpuUtil:
                sortByCpuUtil(fileServers);
                break;
            case NodeCpuUptime:
                sortByCpuUptime(fileServers);
                break;
            case NodeMemTotal:
                sortBymemTotal(fileServers);
                break;
            case NodeMemUsed:
                sortBymemUsed(fileServers);
                break;
            case NodeBlockMovesOut:
                sortByBlocksMovesOut(fileServers);
                break;
            case NodeBlockMovesIn:
                sortByBlocksMovesIn(fileServers);
                break;
            case NodeNumInstances:
                sortByNumInstances(fileServers);
                break;
            case NodeNumReportedInstances:
                sortByNumReportedInstances(fileServers);
                break;
            case NodeNumSpsPerInstance:
                sortByNumSpsPerInstance(fileServers);
                break;
            // Keys with no case here, such as NodeNfsState, which NFSSorter handles, are only
            // logged at info level, and the list stays in the order it arrived. NodeSorter depends
            // on this, since it passes the same key to both sorters.
            default:
                LOG.info("sortList: unsuported sortKey: {}", sortingKey);
        }
    }

    /**
     * Epoch milliseconds of the last heartbeat-stats aggregation. It is written only inside
     * aggregateHbStats and read through the synchronized getValidDurationMillis. Starting at 0
     * means the first sortList call aggregates as soon as the clock is past the configured window
     * counted from the epoch.
     */
    long hbStatsAggregareTimeInMillis = 0;

    /**
     * Returns the end of the current validity window: the last aggregation time plus the
     * configured refresh seconds converted to milliseconds. For example, a last aggregation at
     * 1,000,000 ms with a 30 second setting gives 1,030,000 ms. It is synchronized so the
     * timestamp read matches the value last written under the same lock.
     */
    private synchronized long getValidDurationMillis() {
        return hbStatsAggregareTimeInMillis
                + CLDBConfigurationHolder.getInstance()
                        .getHbStatsAggregateRefreshSeconds() * 1000;
    }

    /**
     * Pre-check before locking for the whole aggregation. In the example above, a call at
     * 1,020,000 ms returns at once, and the comparators use the stats left by the previous
     * aggregation.
     */
    private void checkAggregateHbStats(List<FileServer> fileServers) {
        long now = System.currentTimeMillis();
        if (now < getValidDurationMillis()) {
            // use existing aggregated stats in the FileServer
            return;
        }

        // Several threads can pass the pre-check together. aggregateHbStats checks again under the
        // lock so that only the first of them runs the loop.
        aggregateHbStats(fileServers);
    }

    private synchronized void aggregateHbStats(List<FileServer> fileServers) {
        long now = System.currentTimeMillis();
        // Recheck under the lock: a thread that waited while another aggregated now sees the new
        // timestamp, finds the window valid and skips the loop. With a 30 second setting, a call
        // at 1,031,000 ms aggregates and moves the end of the window to roughly 1,061,000 ms.
        if (now > getValidDurationMillis()) {
            // aggregate hb stats in each fileserver
            for (FileServer fs : fileServers) {
                // Only servers in the passed list are aggregated, yet the shared timestamp below
                // is reset for all later calls whatever list they pass.
                fs.aggregateHbStats();
            }
            // Stamped after the loop with a fresh clock reading rather than the earlier now, so
            // the time spent aggregating does not shorten the next window.
            hbStatsAggregareTimeInMillis = System.currentTimeMillis();
        }
    }

    private void sortByName(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                String n1 = f1.getHostName();
                String n2 = f2.getHostName();
                return compareStringIgnoreCase(n1, n2);
            }
        });
    }

    private void sortById(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                long l1 = f1.getFileServerId();
                long l2 = f2.getFileServerId();
                return compareLong(l1, l2);
            }
        });
    }

    private void sortByRackPath(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                // Sorts by the server's parent in the topology rather than its full location.
                // Servers under the same parent compare equal, and the stable sort keeps their
                // incoming relative order.
                String p1 = Topology.getParentInTopology(f1.getLocation());
                String p2 = Topology.getParentInTopology(f2.getLocation());
                return compareStringIgnoreCase(p1, p2);
            }
        });
    }

    private void sortByDiskCount(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                int c1 = f1.getCumulativeHbStats().getDiskCount();
                int c2 = f2.getCumulativeHbStats().getDiskCount();
                // The difference is the result: 4 disks against 6 gives -2, so the 4-disk server
                // comes first and the list ends up ascending by disk count.
                return (c1 - c2);
            }
        });
    }

    private void sortByFailedDisk(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                int c1 = f1.getCumulativeHbStats().getFaileddisks();
                int c2 = f2.getCumulativeHbStats().getFaileddisks();
                // Ascending by failed disk count: a server with 0 failed disks sorts ahead of one
                // with 2, since 0 - 2 = -2.
                return (c1 - c2);
            }
        });
    }

    private void sortByCpuCount(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                int c1 = f1.getCumulativeHbStats().getCpuCount();
                int c2 = f2.getCumulativeHbStats().getCpuCount();
                // Ascending by CPU count. Equal counts give 0 and keep their incoming order.
                return (c1 - c2);
            }
        });
    }

    private void sortByCpuUtil(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                // Utilization is derived as 100 minus the idle figure: idle 70 gives 30 and idle
                // 95 gives 5. The busier server therefore compares greater, the reverse of
                // ordering by idle directly.
                long c1 = 100L - f1.getCumulativeHbStats().getCpuIdle();
                long c2 = 100L - f2.getCumulativeHbStats().getCpuIdle();
                return compareLong(c1, c2);
            }
        });
    }

    private void sortByCpuUptime(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                long c1 = f1.getCumulativeHbStats().getCpuUptime();
                long c2 = f2.getCumulativeHbStats().getCpuUptime();
                return compareLong(c1, c2);
            }
        });
    }

    private void sortBymemTotal(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                // Total and used memory are both read in MB from getCumulativeHbStats. NFSSorter
                // reads used memory from getHbStats instead.
                long c1 = f1.getCumulativeHbStats().getMemoryTotalMB();
                long c2 = f2.getCumulativeHbStats().getMemoryTotalMB();
                return compareLong(c1, c2);
            }
        });
    }

    private void sortBymemUsed(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                long c1 = f1.getCumulativeHbStats().getMemoryUsedMB();
                long c2 = f2.getCumulativeHbStats().getMemoryUsedMB();
                return compareLong(c1, c2);
            }
        });
    }

    private void sortByDiskTotal(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                // Disk total, used and available are all read from getCumulativeHbStats, the same
                // object the other stat keys read after the aggregation check in sortList.
                long v1 = f1.getCumulativeHbStats().getServerCapacitySizeMB();
                long v2 = f2.getCumulativeHbStats().getServerCapacitySizeMB();
                return compareLong(v1, v2);
            }
        });
    }

    private void sortByDiskUsed(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                long v1 = f1.getCumulativeHbStats().getServerUsedSizeMB();
                long v2 = f2.getCumulativeHbStats().getServerUsedSizeMB();
                return compareLong(v1, v2);
            }
        });
    }

    private void sortByDiskAvail(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                long v1 = f1.getCumulativeHbStats()
                        .getServerAvailableSizeMB();
                long v2 = f2.getCumulativeHbStats()
                        .getServerAvailableSizeMB();
                return compareLong(v1, v2);
            }
        });
    }

    private void sortByDiskReadOps(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                // Read ops, read KB, write ops and write KB each get their own sort. Each one
                // compares a single counter of the two servers and nothing else, so ties keep
                // their entry order.
                long v1 = f1.getCumulativeHbStats().getDiskReadOps();
                long v2 = f2.getCumulativeHbStats().getDiskReadOps();
                return compareLong(v1, v2);
            }
        });
    }

    private void sortByDiskReadKbytes(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                long v1 = f1.getCumulativeHbStats().getDiskReadKBytes();
                long v2 = f2.getCumulativeHbStats().getDiskReadKBytes();
                return compareLong(v1, v2);
            }
        });
    }

    private void sortByDiskWriteOps(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                long v1 = f1.getCumulativeHbStats().getDiskWriteOps();
                long v2 = f2.getCumulativeHbStats().getDiskWriteOps();
                return compareLong(v1, v2);
            }
        });
    }

    private void sortByDiskWriteKbytes(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                long v1 = f1.getCumulativeHbStats().getDiskWriteKBytes();
                long v2 = f2.getCumulativeHbStats().getDiskWriteKBytes();
                return compareLong(v1, v2);
            }
        });
    }

    private void sortByRpc(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                // This key sorts on the call count, while the In and Out keys below use byte
                // totals, so the three keys can order the same servers differently.
                long v1 = f1.getCumulativeHbStats().getRpcCount();
                long v2 = f2.getCumulativeHbStats().getRpcCount();
                return compareLong(v1, v2);
            }
        });
    }

    private void sortByRpcIn(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                long v1 = f1.getCumulativeHbStats().getRpcInBytes();
                long v2 = f2.getCumulativeHbStats().getRpcInBytes();
                return compareLong(v1, v2);
            }
        });
    }

    private void sortByRpcOut(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                long v1 = f1.getCumulativeHbStats().getRpcOutBytes();
                long v2 = f2.getCumulativeHbStats().getRpcOutBytes();
                return compareLong(v1, v2);
            }
        });
    }

    private void sortByBlocksMovesOut(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                // compareBoolean in GenericSorter decides whether servers that block outgoing
                // moves come before or after those that do not. The inbound sort below works the
                // same way on blocksMovesIn.
                boolean b1 = f1.blocksMovesOut();
                boolean b2 = f2.blocksMovesOut();
                return compareBoolean(b1, b2);
            }
        });
    }

    private void sortByBlocksMovesIn(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                boolean b1 = f1.blocksMovesIn();
                boolean b2 = f2.blocksMovesIn();
                return compareBoolean(b1, b2);
            }
        });
    }

    private void sortByNumInstances(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                // intValue() unboxes the instance count, so a null count throws
                // NullPointerException and aborts the sort. Otherwise the order is ascending, with
                // 1 instance before 3.
                return f1.getNumMfsInstances().intValue() - f2.getNumMfsInstances().intValue();
            }
        });
    }

    private void sortByNumReportedInstances(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                // Plain difference of reported instance counts, ascending: 2 reported against 5
                // gives -3, so the first server comes earlier.
                return f1.getNumReportedInstances()
                           - f2.getNumReportedInstances();
            }
        });
    }

    private void sortByNumSpsPerInstance(List<FileServer> fileServers) {
        Collections.sort(fileServers, new Comparator<FileServer>() {
            @Override
            public int compare(FileServer f1, FileServer f2) {
                // Held as Integer, so the subtraction unboxes both values and a null throws
                // NullPointerException. Values 4 and 2 give 2, which places the server with 2 per
                // instance first.
                Integer v1 = f1.getNumSpsPerInstance();
                Integer v2 = f2.getNumSpsPerInstance();
                return v1 - v2;
            }
        });
    }
}

/*
 * Orders a list of NFSServer objects in place by one ListSortKey, through a single shared
 * instance. The caller supplies the list. It picks one comparator per key and passes it to
 * Collections.sort. Unlike FileServerSorter it keeps no timing state and aggregates nothing, so
 * each call depends only on the values the servers hold at that moment. getFreshList only logs and
 * returns null, so the list always comes from the caller.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.NFSServer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSSorter extends GenericSorter<NFSServer> {
    private final static Logger LOG = LogManager.getLogger(NFSSorter.class);

    // do not allow instantiation from any other class
    private NFSSorter() {
    }

    /**
     * Created when the class loads. The private constructor leaves it as the only instance, which
     * NodeSorter reaches through getInstance.
     */
    private static NFSSorter instance = new NFSSorter();

    public static NFSSorter getInstance() {
        return instance;
    }

    /**
     * Method to read sortedListRefreshSeconds from CLDB config
     */
    protected int getSortedListRefreshSeconds() {
        return CLDBConfigurationHolder.getInstance()
                .getSortedListRefreshSeconds();
    }

    /**
     * Callback of the generic sorter to get a raw list of NFSServer.
     * NFSServer lists must be fetched through a relevant
     * ListCreationInterface instead, so this only logs an error.
     * 
     * Do not make this Public (*****MUST NEVER BE CALLED FROM ANY OTHER CLASS ******)
     * 
     * @return always null
     */
    protected List<NFSServer> getFreshList(CLDBProto.ListSortKey sortingKey) {
        LOG.error("NFSSorter.getFreshList() MUST never be called to create NFSServer list,"
                + "instead NFSServer list should be fetched through relevant ListCreationInterface");
        return null;
    }

    public void sortList(List<NFSServer> nfsServers, CLDBProto.ListSortKey sortingKey) {
        // No stats refresh happens before dispatch here, unlike the file server path. Keys without
        // a case, such as the disk and CPU keys, reach default, are logged at info level, and
        // leave the list as it was.
        switch (sortingKey) {
            case NodeHostname:
                sortByName(nfsServers);
                break;
            case NodeId:
                sortById(nfsServers);
                break;
            case NodeMemUsed:
                sortBymemUsed(nfsServers);
                break;
            case NodeNfsState:
                sortByState(nfsServers);
                break;
            case NodeIsPosixClient:
                sortByIsPosixClient(nfsServers);
                break;
            case NodeIsLoopBackNfs:
                sortByIsLoopBackNfs(nfsServers);
                break;
            case NodeIsLoopBackNfsRunning:
                sortByIsLoopBackNfsRunning(nfsServers);
                break;
            default:
                LOG.info("sortList: unsuported sortKey: {}", sortingKey);
        }
    }

    private void sortByName(List<NFSServer> nfsServers) {
        Collections.sort(nfsServers, new Comparator<NFSServer>() {
            @Override
            public int compare(NFSServer f1, NFSServer f2) {
                String n1 = f1.getHostname();
                String n2 = f2.getHostname();
                return compareStringIgnoreCase(n1, n2);
            }
        });
    }

    private void sortById(List<NFSServer> nfsServers) {
        Collections.sort(nfsServers, new Comparator<NFSServer>() {
            @Override
            public int compare(NFSServer f1, NFSServer f2) {
                long l1 = f1.getServerID();
                long l2 = f2.getServerID();
                return compareLong(l1, l2);
            }
        });
    }

    private void sortByState(List<NFSServer> nfsServers) {
        Collections.sort(nfsServers, new Comparator<NFSServer>() {
            @Override
            public int compare(NFSServer f1, NFSServer f2) {
                // Sorts on the numeric value of the node state enum, not its name, so the order
                // follows the numbers assigned to the states. States numbered 1 and 3 give -2, so
                // the first server comes earlier.
                int i1 = f1.getNodeState().getNumber();
                int i2 = f2.getNodeState().getNumber();
                return i1 - i2;
            }
        });
    }

    private void sortByIsPosixClient(List<NFSServer> nfsServers) {
        Collections.sort(nfsServers, new Comparator<NFSServer>() {
            @Override
            public int compare(NFSServer f1, NFSServer f2) {
                boolean b1 = f1.isPosixClient();
                boolean b2 = f2.isPosixClient();
                // compareBoolean in GenericSorter decides which value sorts first. Ties keep their
                // incoming order because the sort is stable.
                return compareBoolean(b1, b2);
            }
        });
    }

    private void sortByIsLoopBackNfs(List<NFSServer> nfsServers) {
        Collections.sort(nfsServers, new Comparator<NFSServer>() {
            @Override
            public int compare(NFSServer f1, NFSServer f2) {
                boolean b1 = f1.isLoopBackNfs();
                boolean b2 = f2.isLoopBackNfs();
                return compareBoolean(b1, b2);
            }
        });
    }

    private void sortByIsLoopBackNfsRunning(List<NFSServer> nfsServers) {
        Collections.sort(nfsServers, new Comparator<NFSServer>() {
            @Override
            public int compare(NFSServer f1, NFSServer f2) {
                // A server counts as running loopback only if it is both loopback and active. A
                // loopback server that is inactive gets false and sorts together with the
                // non-loopback servers.
                boolean b1 = (f1.isLoopBackNfs() && f1.isActive());
                boolean b2 = (f2.isLoopBackNfs() && f2.isActive());
                return compareBoolean(b1, b2);
            }
        });
    }

    private void sortBymemUsed(List<NFSServer> nfsServers) {
        Collections.sort(nfsServers, new Comparator<NFSServer>() {
            @Override
            public int compare(NFSServer f1, NFSServer f2) {
                // Used memory comes from getHbStats, with no aggregation step before it like the
                // one FileServerSorter runs.
                long l1 = f1.getHbStats().getMemoryUsedMB();
                long l2 = f2.getHbStats().getMemoryUsedMB();
                return compareLong(l1, l2);
            }
        });
    }
}

/*
 * Sorts cluster group configurations by a chosen ListSortKey. getFreshList takes the list from the
 * ClusterGroup singleton's getClusterGroupConfs and passes it to sortList, which dispatches to one
 * private method per supported key; each reorders the list in place with Collections.sort and a
 * comparator over a single string field. Cluster name and id go through compareString, while the
 * IP fields and the cross-cluster ticket go through compareStringIgnoreCase. The one instance is
 * created at class load and returned by getInstance, and the refresh interval is read from the
 * CLDB configuration holder.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.ClusterGroup;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterGroupSorter extends GenericSorter<CLDBProto.ClusterGroupConf> {
    private static final Logger LOG = LogManager.getLogger(ClusterGroupSorter.class);
    private ClusterGroup clusterGroupHandle;

    private ClusterGroupSorter() {
    }

    /**
     * Created once at class load; the private constructor keeps getInstance returning only this
     * object.
     */
    private static ClusterGroupSorter instance = new ClusterGroupSorter();

    public static ClusterGroupSorter getInstance() {
        return instance;
    }

    protected int getSortedListRefreshSeconds() {
        return CLDBConfigurationHolder.getInstance().getSortedListRefreshSeconds();
    }

    /**
     * Any key without a case, alarm keys included, is logged at error level and leaves the list as
     * it was; a null key throws NullPointerException at the switch.
     */
    public void sortList(List<CLDBProto.ClusterGroupConf> clusterList, CLDBProto.ListSortKey sortKey) {
        switch (sortKey) {
            case ClusterGroupClusterName:
                sortByClusterName(clusterList);
                break;

            case ClusterGroupClusterId:
                sortByClusterId(clusterList);
                break;

            case ClusterGroupCldbIps:
                sortByCldbIps(clusterList);
                break;

            case ClusterGroupApisIps:
                sortByApisIps(clusterList);
                break;

            case  ClusterGroupCrossClusterTicket:
                sortByCrossClusterTicket(clusterList);
                break;
            default:
                LOG.error("sortList: unsuported sortKey: {}", sortKey);
        }
    }

    /**
     * Sorts the list returned by getClusterGroupConfs itself, with no copy made here, so that list
     * must allow reordering.
     */
    protected List<CLDBProto.ClusterGroupConf> getFreshList(CLDBProto.ListSortKey sortKey) {
        List<CLDBProto.ClusterGroupConf> clusterList = ClusterGroup.getInstance().getClusterGroupConfs();
        sortList(clusterList, sortKey);
        return clusterList;
    }

    private void sortByClusterName(List<CLDBProto.ClusterGroupConf> clusterList) {
        Collections.sort(clusterList, new Comparator<CLDBProto.ClusterGroupConf>() {
            @Override
            public int compare(CLDBProto.ClusterGroupConf ccc1, CLDBProto.ClusterGroupConf ccc2) {
                // Cluster names use compareString rather than compareStringIgnoreCase, so unlike
                // the IP and ticket sorts this one does not go through the ignore-case helper.
                String s1 = ccc1.getClusterName();
                String s2 = ccc2.getClusterName();
                return compareString(s1, s2);
            }
        });
    }

    private void sortByClusterId(List<CLDBProto.ClusterGroupConf> clusterList) {
        Collections.sort(clusterList, new Comparator<CLDBProto.ClusterGroupConf>() {
            @Override
            public int compare(CLDBProto.ClusterGroupConf ccc1, CLDBProto.ClusterGroupConf ccc2) {
                // The cluster id is compared as a string, so ids are ordered by the string
                // helper's rule rather than by any numeric value they might hold.
                String s1 = ccc1.getClusterId();
                String s2 = ccc2.getClusterId();
                return compareString(s1, s2);
            }
        });
    }

    private void sortByCldbIps(List<CLDBProto.ClusterGroupConf> clusterList) {
        Collections.sort(clusterList, new Comparator<CLDBProto.ClusterGroupConf>() {
            @Override
            public int compare(CLDBProto.ClusterGroupConf ccc1, CLDBProto.ClusterGroupConf ccc2) {
                // The whole CLDB IP field is compared as one string, so ordering follows its text
                // rather than parsed addresses.
                String s1 = ccc1.getCldbIps();
                String s2 = ccc2.getCldbIps();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }

    private void sortByApisIps(List<CLDBProto.ClusterGroupConf> clusterList) {
        Collections.sort(clusterList, new Comparator<CLDBProto.ClusterGroupConf>() {
            @Override
            public int compare(CLDBProto.ClusterGroupConf ccc1, CLDBProto.ClusterGroupConf ccc2) {
                String s1 = ccc1.getApiIps();
                String s2 = ccc2.getApiIps();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }

    private void sortByCrossClusterTicket(List<CLDBProto.ClusterGroupConf> clusterList) {
        Collections.sort(clusterList, new Comparator<CLDBProto.ClusterGroupConf>() {
            @Override
            public int compare(CLDBProto.ClusterGroupConf ccc1, CLDBProto.ClusterGroupConf ccc2) {
                // Entries whose ticket strings compare equal keep their previous order because
                // Collections.sort is stable.
                String s1 = ccc1.getCcTicket();
                String s2 = ccc2.getCcTicket();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }
}

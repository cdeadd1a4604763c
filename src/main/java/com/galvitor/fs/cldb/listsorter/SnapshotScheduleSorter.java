/*
 * Sorts snapshot-type policies for listing. getFreshList reads all snapshot policies from the
 * policies table and reorders them in place by the requested key. sortList maps each supported
 * schedule key to one comparator, and the refresh interval comes from the CLDB configuration. The
 * constructor is private, so getInstance hands every caller the one shared instance.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.proto.CLDBProto.Policy;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyTypeEnum;
import com.galvitor.fs.cldb.table.PoliciesTable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * List sorter for Schedules
 *
 */
public class SnapshotScheduleSorter extends GenericSorter<Policy> {

    private static final Logger LOG = LogManager.getLogger(SnapshotScheduleSorter.class);

    /* private contructor */
    private SnapshotScheduleSorter() {
    }

    /**
     * Created when the class loads, so every caller of getInstance shares this same sorter.
     */
    private static SnapshotScheduleSorter instance = new SnapshotScheduleSorter();

    public static SnapshotScheduleSorter getInstance() {
        return instance;
    }

    /**
     * Read from the configuration holder on each call rather than kept in this class.
     */
    protected int getSortedListRefreshSeconds() {
        return CLDBConfigurationHolder.getInstance().getSortedListRefreshSeconds();
    }

    protected List<Policy> getFreshList(CLDBProto.ListSortKey sortingKey) {
        List<Policy> policyList = PoliciesTable.getInstance().getAllPolicies(PolicyTypeEnum.snapshot);
        // The list from the table is sorted in place and returned as the same object.
        sortList(policyList, sortingKey);
        return policyList;
    }

    public void sortList(List<Policy> policyList, ListSortKey sortingKey) {
        switch (sortingKey) {
        case ScheduleId:
            sortById(policyList);
            break;
        case ScheduleName:
            sortByName(policyList);
            break;
        case ScheduleInuse:
            sortByInUse(policyList);
            break;
        // Any key other than the three schedule keys is logged, and the list keeps the order the
        // table returned.
        default:
            LOG.error("sortList: unsuported sortKey: {}", sortingKey);
            break;
        }
    }

    private void sortById(List<Policy> list) {
        Collections.sort(list, new Comparator<Policy>() {

            @Override
            public int compare(Policy p1, Policy p2) {
                int i1 = p1.getPolicyId();
                int i2 = p2.getPolicyId();
                // Gives ascending order by policy id: for ids 7 and 3 this returns 4, so the
                // policy with id 3 sorts first.
                return (i1 - i2);
            }
        });
    }

    private void sortByName(List<Policy> list) {
        Collections.sort(list, new Comparator<Policy>() {

            @Override
            public int compare(Policy p1, Policy p2) {
                String s1 = p1.getPolicyName();
                String s2 = p2.getPolicyName();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }

    private void sortByInUse(List<Policy> list) {
        Collections.sort(list, new Comparator<Policy>() {

            @Override
            public int compare(Policy p1, Policy p2) {
                // Only whether a policy is attached to at least one volume counts, so all in-use
                // policies compare equal to each other. Collections.sort is stable, so they keep
                // the order they had before.
                boolean b1 = (p1.getVolumeIdCount() > 0);
                boolean b2 = (p2.getVolumeIdCount() > 0);
                return compareBoolean(b1, b2);
            }
        });
    }
}

/*
 * Sorts lists of offload rule properties that callers pass in, in place, by rule id, rule name or
 * expression, with sortList mapping each key to its comparator. Ids are compared by subtraction,
 * and names and expressions go through the compareStringIgnoreCase helper inherited from
 * GenericSorter. One shared instance is built at class load, and the refresh interval is read from
 * CLDB configuration on each call.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadRuleProperties;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sorts offload rule lists supplied by callers through sortList; this sorter does not build its
 * own list.
 */
public class TierOffloadRuleSorter extends GenericSorter<OffloadRuleProperties> {

    /**
     * Used only to report keys that are not handled and calls to getFreshList.
     */
    private static final Logger LOG = LogManager.getLogger(TierOffloadRuleSorter.class);

    private static TierOffloadRuleSorter instance = new TierOffloadRuleSorter();

    private TierOffloadRuleSorter() {
    }

    /**
     * Single shared instance created at class load; the constructor is private.
     */
    public static TierOffloadRuleSorter getInstance() {
        return instance;
    }

    /**
     * Reads the configuration holder on every call, so the interval is never cached in this
     * sorter.
     */
    protected int getSortedListRefreshSeconds() {
        return CLDBConfigurationHolder.getInstance().getSortedListRefreshSeconds();
    }

    /**
     * Sorts the list in place. Any key not listed here logs an error and leaves the order as it
     * was.
     */
    public void sortList(List<OffloadRuleProperties> ruleList, CLDBProto.ListSortKey sortingKey) {
        // A null sortingKey throws NullPointerException at this switch.
        switch (sortingKey) {
        case TierRuleId:
            sortByTierRuleId(ruleList);
            break;
        case TierRuleName:
            sortByTierRuleName(ruleList);
            break;
        case TierRuleExpression:
            sortByTierRuleExpression(ruleList);
            break;
        default:
            // Tier or schedule keys such as TierName land here, and the list keeps its incoming
            // order.
            LOG.error("sortList: unsuported sortKey: {}", sortingKey);
            break;
        }
    }

    protected List<OffloadRuleProperties> getFreshList(CLDBProto.ListSortKey sortingKey) {
        // This should never be called.
        LOG.error("This should be never called.");
        return null;
    }

    private void sortByTierRuleId(List<OffloadRuleProperties> ruleList) {
        // Collections.sort is stable, so rules with equal keys keep their relative order.
        Collections.sort(ruleList, new Comparator<OffloadRuleProperties>() {
            @Override
            public int compare(OffloadRuleProperties rule1, OffloadRuleProperties rule2) {
                // Ascending by rule id.
                int id1 = rule1.getRuleId();
                int id2 = rule2.getRuleId();
                // With rule ids 2 and 9 the result is -7, so rule 2 comes before rule 9.
                return id1 - id2;
            }
        });
    }

    private void sortByTierRuleName(List<OffloadRuleProperties> ruleList) {
        Collections.sort(ruleList, new Comparator<OffloadRuleProperties>() {
            @Override
            public int compare(OffloadRuleProperties rule1, OffloadRuleProperties rule2) {
                String str1 = rule1.getRuleName();
                String str2 = rule2.getRuleName();
                return compareStringIgnoreCase(str1, str2);
            }
        });
    }

    private void sortByTierRuleExpression(List<OffloadRuleProperties> ruleList) {
        Collections.sort(ruleList, new Comparator<OffloadRuleProperties>() {
            @Override
            public int compare(OffloadRuleProperties rule1, OffloadRuleProperties rule2) {
                String exp1 = rule1.getExpression();
                String exp2 = rule2.getExpression();
                // Expressions are compared as whole strings with the same helper as names, so two
                // rules whose expressions differ only in case compare however that helper treats
                // them.
                return compareStringIgnoreCase(exp1, exp2);
            }
        });
    }
}

/*
 * Sorts lists of tier properties that callers pass in, in place, choosing one comparator per sort
 * key in sortList. Each comparator reads one field: from the tier itself, from its credentials
 * message, or, for topology, from the meta volume's properties found in the active volume map.
 * Numeric fields are compared by subtraction, and strings and booleans go through helpers
 * inherited from GenericSorter. One instance is built at class load and shared through
 * getInstance, and the refresh interval is read from CLDB configuration on every call.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.TierProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sorts tier lists supplied by callers through sortList; this sorter does not build its own list.
 */
public class TierListSorter extends GenericSorter<TierProperties> {

    /**
     * Written to only when a sort key is not handled or when getFreshList is called.
     */
    private static final Logger LOG = LogManager.getLogger(TierListSorter.class);

    /**
     * Built once at class load. The sorter keeps no per-call state, so callers sharing this
     * instance do not affect each other's sorts.
     */
    private static TierListSorter instance = new TierListSorter();

    private TierListSorter() {
    }

    /**
     * Returns the shared instance, since the private constructor blocks any other construction.
     */
    public static TierListSorter getInstance() {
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
     * Sorts the list in place by the given key. Any key not listed here logs an error and leaves
     * the order untouched.
     */
    public void sortList(List<TierProperties> tierList, CLDBProto.ListSortKey sortingKey) {
        // Switching on a null sortingKey throws NullPointerException here, before any branch runs.
        switch (sortingKey) {
        case TierTierId:
            sortByTierId(tierList);
            break;
        case TierName:
            sortByTierName(tierList);
            break;
        case TierTierType:
            sortByTierType(tierList);
            break;
        case TierUrl:
            sortTierUrl(tierList);
            break;
        case TierThrottling:
            sortTierThrottling(tierList);
            break;
        case TierBucketName:
            sortByTierBucketName(tierList);
            break;
        case TierRegion:
            sortByTierRegion(tierList);
            break;
        case TierObjectstoreType:
            sortByTierObjectstoreType(tierList);
            break;
        case TierVolume:
            sortByTierVolume(tierList);
            break;
        case TierTopology:
            sortByTierTopology(tierList);
            break;
        case DBVolumeId:
            sortByDbVolumeID(tierList);
            break;
        // Keys that belong to other sorters end up here, for example ScheduleName. The list comes
        // back in the order it arrived.
        default:
            LOG.error("sortList: unsuported sortKey: {}", sortingKey);
            break;
        }
    }

    protected List<TierProperties> getFreshList(CLDBProto.ListSortKey sortingKey) {
        // This should never be called.
        LOG.error("This should be never called.");
        return null;
    }

    private void sortByTierId(List<TierProperties> tierList) {
        // Collections.sort is stable, so tiers that compare equal keep their incoming order. Each
        // key below relies on this for ties.
        Collections.sort(tierList, new Comparator<TierProperties>() {
            @Override
            public int compare(TierProperties rule1, TierProperties rule2) {
                int id1 = rule1.getTierId();
                int id2 = rule2.getTierId();
                // Sorts ascending by tier id. With ids 7 and 3 the result is 4, which is positive,
                // so tier 3 is placed first.
                return id1 - id2;
            }
        });
    }

    private void sortTierThrottling(List<TierProperties> tierList) {
        Collections.sort(tierList, new Comparator<TierProperties>() {
            @Override
            public int compare(TierProperties rule1, TierProperties rule2) {
                // A tier without the throttling field set sorts as if throttling were false.
                Boolean b1 = false, b2 = false;
                // The has-check is needed because an unset field cannot be told apart from false
                // by the getter alone.
                if (rule1.hasThrotteling()) {
                    b1 = rule1.getThrotteling();
                }
                if (rule2.hasThrotteling()) {
                    b2 = rule2.getThrotteling();
                }
                return compareBoolean(b1, b2);
            }
        });
    }

    private void sortByTierName(List<TierProperties> tierList) {
        Collections.sort(tierList, new Comparator<TierProperties>() {
            @Override
            public int compare(TierProperties rule1, TierProperties rule2) {
                String str1 = rule1.getTierName();
                String str2 = rule2.getTierName();
                return compareStringIgnoreCase(str1, str2);
            }
        });
    }

    private void sortByTierType(List<TierProperties> tierList) {
        Collections.sort(tierList, new Comparator<TierProperties>() {
            @Override
            public int compare(TierProperties rule1, TierProperties rule2) {
                // Orders by the enum's numeric protobuf value, not by its name.
                int id1 = rule1.getTierType().getNumber();
                int id2 = rule2.getTierType().getNumber();
                // Type numbers 2 and 0 give 2, which is positive, so the type numbered 0 sorts
                // first.
                return id1 - id2;
            }
        });
    }

    private void sortByTierVolume(List<TierProperties> tierList) {
        Collections.sort(tierList, new Comparator<TierProperties>() {
            @Override
            public int compare(TierProperties rule1, TierProperties rule2) {
                // The TierVolume key sorts by the tier's meta volume name and does not look up
                // that volume.
                String str1 = rule1.getMetaVolumeName();
                String str2 = rule2.getMetaVolumeName();
                return compareStringIgnoreCase(str1, str2);
            }
        });
    }

    private void sortByTierTopology(List<TierProperties> tierList) {
        // The map is fetched once per sort, but each comparison looks up both tiers again by meta
        // volume name, so a single tier is resolved many times in one sort.
        ActiveVolumeMap avm = ActiveVolumeMap.getInstance();
        // The comparator captures avm, so every comparison in this sort reads the same map
        // instance.
        Collections.sort(tierList, new Comparator<TierProperties>() {
            @Override
            public int compare(TierProperties rule1, TierProperties rule2) {
                // A meta volume missing from the map sorts with an empty topology, grouping it
                // with tiers whose topology string is empty.
                String topo1 = "";
                VolumeProperties vprop1 = avm.getVolumePropertiesFromName(rule1.getMetaVolumeName());
                if (vprop1 != null) {
                    // Only the restricted topology string of the volume's topology takes part in
                    // the ordering.
                    topo1 = vprop1.getTopology().getTopologyRestricted();
                }

                String topo2 = "";
                VolumeProperties vprop2 = avm.getVolumePropertiesFromName(rule2.getMetaVolumeName());
                if (vprop2 != null) {
                    topo2 = vprop2.getTopology().getTopologyRestricted();
                }
                return compareStringIgnoreCase(topo1, topo2);
            }
        });
    }

    private void sortByTierBucketName(List<TierProperties> tierList) {
        // Both the bucket name and region sorts depend on each tier's credentials message.
        Collections.sort(tierList, new Comparator<TierProperties>() {
            @Override
            public int compare(TierProperties rule1, TierProperties rule2) {
                // Bucket name and region are not stored on the tier itself; they are read from its
                // credentials message.
                String str1 = rule1.getTierCreds().getBucketName();
                String str2 = rule2.getTierCreds().getBucketName();
                return compareStringIgnoreCase(str1, str2);
            }
        });
    }

    private void sortByTierRegion(List<TierProperties> tierList) {
        Collections.sort(tierList, new Comparator<TierProperties>() {
            @Override
            public int compare(TierProperties rule1, TierProperties rule2) {
                String str1 = rule1.getTierCreds().getRegion();
                String str2 = rule2.getTierCreds().getRegion();
                return compareStringIgnoreCase(str1, str2);
            }
        });
    }

    private void sortByTierObjectstoreType(List<TierProperties> tierList) {
        Collections.sort(tierList, new Comparator<TierProperties>() {
            @Override
            public int compare(TierProperties rule1, TierProperties rule2) {
                // Orders by the object store type's numeric protobuf value, not by its name.
                int int1 = rule1.getObjectStoreType().getNumber();
                int int2 = rule2.getObjectStoreType().getNumber();
                // Object store type numbers 1 and 3 give -2, so the type numbered 1 is placed
                // first.
                return int1 - int2;
            }
        });
    }

    private void sortByDbVolumeID(List<TierProperties> tierList) {
        // Compares with the same subtraction pattern as the tier id sort, applied to the database
        // volume id.
        Collections.sort(tierList, new Comparator<TierProperties>() {
            @Override
            public int compare(TierProperties tierProps1, TierProperties tierProps2) {
                // Ascending by database volume id.
                return tierProps1.getDbVolumeId() - tierProps2.getDbVolumeId();
            }
        });
    }

    private void sortTierUrl(List<TierProperties> tierList) {
        Collections.sort(tierList, new Comparator<TierProperties>() {
            @Override
            public int compare(TierProperties rule1, TierProperties rule2) {
                // The TierUrl key compares the raw URL strings through the inherited string
                // helper. Equal URLs keep their incoming order.
                String str1 = rule1.getUrl();
                String str2 = rule2.getUrl();
                return compareStringIgnoreCase(str1, str2);
            }
        });
    }
}

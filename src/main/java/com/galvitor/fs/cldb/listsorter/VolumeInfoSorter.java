/*
 * Builds and orders lists of in-memory volume records for listing requests. getFreshList gathers
 * each volume whose id resolves to a record in the active volume map, then sortList picks one
 * comparator-based sort from the requested key. Every sort reorders the list in place with
 * Collections.sort, which is stable, so volumes with equal keys keep the order they were gathered
 * in. The single shared instance lazily caches references to the volume map and the containers map
 * the first time each is needed. The list refresh interval is read from configuration whenever the
 * base class asks for it.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sorts the volume info in memory objects based on the sort key, also handles
 * getting a fresh sorted volume list based on max sort time
 */
public class VolumeInfoSorter extends GenericSorter<VolumeInfoInMemory> {
    /**
     * Used only to report a sort key that sortList does not handle.
     */
    private static final Logger LOG = LogManager.getLogger(VolumeInfoSorter.class);

    /**
     * Null until getVolumeInfoList first runs, then reused by every later call on the shared
     * instance.
     */
    private ActiveVolumeMap volumeMap;
    /**
     * Null until getRootContainerSize first runs, so only the namespace-container-size sort ever
     * fills it.
     */
    private ActiveContainersMap activeContainersMap;
    /**
     * Created eagerly when the class loads; with the private constructor this is the one object
     * getInstance returns, so the cached map references are shared by all callers.
     */
    private static VolumeInfoSorter instance = new VolumeInfoSorter();

    private VolumeInfoSorter() {}

    public static VolumeInfoSorter getInstance() {
        return instance;
    }

    /**
     * Reads the configured value on every call instead of keeping a copy, so a changed setting
     * takes effect the next time the base class asks for the interval.
     */
    @Override
    protected int getSortedListRefreshSeconds() {
        return CLDBConfigurationHolder.getInstance().getSortedListRefreshSeconds();
    }

    /**
     * Reorders volList in place and returns nothing, so the caller keeps using the list it passed
     * in. Each case builds a new comparator for its field and calls Collections.sort, which keeps
     * ties in their incoming order.
     */
    @Override
    public void sortList(List<VolumeInfoInMemory> volList, CLDBProto.ListSortKey sortingKey) {
        switch (sortingKey) {
            case VolumeName:
                // volume name is default k-v map, so do not sort
                break;
            case VolumeId:
                sortByIds(volList);
                break;
            case VolumeMountDir:
                sortByMountPath(volList);
                break;
            case VolumeAccessTime:
                sortByATime(volList);
                break;
            case VolumeUsed:
                sortByUsedSize(volList);
                break;
            case VolumeTotalUsed:
                sortByTotalUsedSize(volList);
                break;
            case VolumeLogicalUsed:
                sortByLogicalUsedSize(volList);
                break;
            case VolumeType:
                sortByVolumeType(volList);
                break;
            case VolumeMirrorType:
                sortByMirrorType(volList);
                break;
            case VolumeQuota:
                sortByQuota(volList);
                break;
            case VolumeQuotaAdvisory:
                sortByAdvisoryQuota(volList);
                break;
            case VolumeReReplicationTimeOutSec:
                sortByReReplTimeOut(volList);
                break;
            case VolumeCriticalReReplicationTimeOutSec:
                sortByCriticalReReplTimeOut(volList);
                break;
            case VolumeNumReplicas:
                sortByNumReplicas(volList);
                break;
            case VolumeMinReplicas:
                sortByMinReplicas(volList);
                break;
            case VolumeNamespaceContainerNumReplicas:
                sortByNsNumReplicas(volList);
                break;
            case VolumeNamespaceContainerMinReplicas:
                sortByNsMinReplicas(volList);
                break;
            case VolumeSnapshotcount:
                sortBySnapshotCount(volList);
                break;
            case VolumeAeName:
                sortByAeName(volList);
                break;
            case VolumeAeType:
                sortByAeType(volList);
                break;
            case VolumeNameContainerSize:
                sortByNsContainerSize(volList);
                break;
            case VolumeContainerCount:
                sortByContainerCount(volList);
                break;
            case VolumeOwner:
                sortByOwner(volList);
                break;
            case VolumeRackPath:
                sortByRackPath(volList);
                break;
            case VolumeLocalPath:
                sortByLocalPath(volList);
                break;
            case VolumeSchedule:
                sortByScheduleId(volList);
                break;
            case VolumeMirrorPercentComplete:
                sortByMirrorComplete(volList);
                break;
            case VolumeSnapshotUsed:
                sortBySnapshotUsed(volList);
                break;
            case VolumeMirrorSchedule:
                sortByMirrorScheduleId(volList);
                break;
            case VolumeCreateTime:
                sortByVolumeCreateTime(volList);
                break;
            case VolumeDareEnabled:
                sortByVolumeDareEnabled(volList);
                break;
            // An unhandled key is only logged: the list stays in its incoming order and no
            // exception reaches the caller.
            default:
                LOG.error("sortList: unsuported sortKey: {}", sortingKey);
        }
    }

    /**
     * Each call gathers a new list and then sorts it, so the result never reflects an earlier
     * sort, but the elements are whatever the volume map lookups returned.
     */
    protected List<VolumeInfoInMemory> getFreshList(CLDBProto.ListSortKey sortingKey) {
        List<VolumeInfoInMemory> volList = getVolumeInfoList();
        sortList(volList, sortingKey);
        return volList;
    }

    /**
     * Walks the volume map's name-to-id entries and turns each id into its in-memory record,
     * fetching the map singleton on first use.
     */
    private List<VolumeInfoInMemory> getVolumeInfoList() {
        if (volumeMap == null) {
            volumeMap = ActiveVolumeMap.getInstance();
        }

        Set<Map.Entry<String, Integer>> VolNameIdEntrySet = volumeMap.getVolumeNameToIdMapEntrySet();
        // Capacity matches the number of names, but the list can end up shorter because unresolved
        // ids are skipped below.
        List<VolumeInfoInMemory> volList = new ArrayList<>(VolNameIdEntrySet.size());
        for (Map.Entry<String, Integer> entry : VolNameIdEntrySet) {
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(entry.getValue().intValue());
            // An id with no in-memory record gives null and is dropped; with three names where one
            // id has no record, the returned list holds two volumes.
            if (volInfo != null) {
                volList.add(volInfo);
            }
        }
        return volList;
    }

    /**
     * Orders volumes by ascending volume id: for ids 12 and 5 the comparator returns 7, so volume
     * 5 is placed before volume 12.
     */
    private void sortByIds(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int vol1Id = vol1.getVolumeProperties().getVolumeId();
                int vol2Id = vol2.getVolumeProperties().getVolumeId();
                return vol1Id - vol2Id;
            }
        });
    }

    /**
     * Mount directories go through the base class's case-insensitive string helper, so how null or
     * empty paths order is decided there.
     */
    private void sortByMountPath(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                String mPath1 = vol1.getVolumeProperties().getMountDir();
                String mPath2 = vol2.getVolumeProperties().getMountDir();
                return compareStringIgnoreCase(mPath1, mPath2);
            }
        });
    }

    /**
     * Access times are compared as longs through the base class helper.
     */
    private void sortByATime(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                return compareLong(vol1.getAtime(), vol2.getAtime());
            }
        });
    }

    /**
     * Uses the record's used figure, a different getter from the total-used and logical-used sorts
     * below.
     */
    private void sortByUsedSize(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                return compareLong(vol1.getUsed(), vol2.getUsed());
            }
        });
    }

    /**
     * Compares the record's total used value through the base class long helper; the values are
     * boxed before the call.
     */
    private void sortByTotalUsedSize(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                Long used1 = vol1.getTotalUsed();
                Long used2 = vol2.getTotalUsed();
                return compareLong(used1, used2);
            }
        });
    }

    /**
     * Same shape as the total-used sort but reads the logical used value.
     */
    private void sortByLogicalUsedSize(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                Long used1 = vol1.getLogicalUsed();
                Long used2 = vol2.getLogicalUsed();
                return compareLong(used1, used2);
            }
        });
    }

    /**
     * Reads the root container id from the volume properties and asks the containers map for that
     * container's size.
     */
    private int getRootContainerSize(VolumeInfoInMemory vInfo) {
        int rootCid = vInfo.getVolumeProperties().getRootContainerId();
        if (activeContainersMap == null) {
            activeContainersMap = ActiveContainersMap.getInstance();
        }
        return activeContainersMap.getContainerSize(rootCid);
    }

    /**
     * Each comparison does two container-map lookups, so a volume's root container size is looked
     * up many times during one sort and is never cached.
     */
    private void sortByNsContainerSize(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int i1 = getRootContainerSize(vol1);
                int i2 = getRootContainerSize(vol2);
                return i1 - i2;
            }
        });
    }

    /**
     * Orders by the record's count of all containers, smallest first: counts 4 and 9 give -5, so
     * the volume with 4 comes first.
     */
    private void sortByContainerCount(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int i1 = vol1.getNumAllContainers();
                int i2 = vol2.getNumAllContainers();
                return i1 - i2;
            }
        });
    }

    /**
     * Compares the protobuf number of the data-container replication type, so the order follows
     * the enum numbering, not the type names.
     */
    private void sortByReplType(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int i1 = vol1.getVolumeProperties().getReplicationPolicy().getDataContainerReplType().getNumber();
                int i2 = vol2.getVolumeProperties().getReplicationPolicy().getDataContainerReplType().getNumber();
                return i1 - i2;
            }
        });
    }

    /**
     * Only the mirror flag is compared, so volumes split into two groups by that flag and keep
     * their gathered order within each group.
     */
    private void sortByVolumeType(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                boolean b1 = vol1.getVolumeProperties().getIsMirrorVol();
                boolean b2 = vol2.getVolumeProperties().getIsMirrorVol();
                return compareBoolean(b1, b2);
            }
        });
    }

    /**
     * Starts from the mirror flag as 0 or 1, and replaces it with the volumetype number when that
     * field is set and non-zero. A mirror volume with no volumetype gives 1; any volume whose
     * volumetype number is 3 gives 3 whatever its mirror flag.
     */
    private int getMirrorType(CLDBProto.VolumeProperties props) {
        int mtype = props.getIsMirrorVol() ? 1 : 0;
        if (props.hasVolumetype() && props.getVolumetype().getNumber() != 0) {
            mtype = props.getVolumetype().getNumber();
        }
        return mtype;
    }

    /**
     * Sorts by the derived number from getMirrorType, so flag-only volumes and volumes with an
     * explicit volumetype share one numeric scale.
     */
    private void sortByMirrorType(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int i1 = getMirrorType(vol1.getVolumeProperties());
                int i2 = getMirrorType(vol2.getVolumeProperties());
                return i1 - i2;
            }
        });
    }

    /**
     * Compares the hard quota in megabytes, boxed, through the base class long helper.
     */
    private void sortByQuota(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                Long size1 = vol1.getVolumeProperties().getVolumeQuotaSizeMB();
                Long size2 = vol2.getVolumeProperties().getVolumeQuotaSizeMB();
                return compareLong(size1, size2);
            }
        });
    }

    /**
     * Same as the quota sort but for the advisory quota.
     */
    private void sortByAdvisoryQuota(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                Long size1 = vol1.getVolumeProperties().getVolumeQuotaAdvisorySizeMB();
                Long size2 = vol2.getVolumeProperties().getVolumeQuotaAdvisorySizeMB();
                return compareLong(size1, size2);
            }
        });
    }

    /**
     * Orders by the re-replication timeout in seconds, smallest first.
     */
    private void sortByReReplTimeOut(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int t1 = vol1.getVolumeProperties().getReReplicationTimeOutSec();
                int t2 = vol2.getVolumeProperties().getReReplicationTimeOutSec();
                return t1 - t2;
            }
        });
    }

    /**
     * Orders by the critical re-replication timeout in seconds, smallest first.
     */
    private void sortByCriticalReReplTimeOut(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int t1 = vol1.getVolumeProperties().getCriticalReReplicationTimeOutSec();
                int t2 = vol2.getVolumeProperties().getCriticalReReplicationTimeOutSec();
                return t1 - t2;
            }
        });
    }

    /**
     * Reads the replica count from the replication policy, not from the volume properties
     * directly.
     */
    private void sortByNumReplicas(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int n1 = vol1.getVolumeProperties().getReplicationPolicy().getNumReplicas();
                int n2 = vol2.getVolumeProperties().getReplicationPolicy().getNumReplicas();
                return n1 - n2;
            }
        });
    }

    /**
     * Reads the guaranteed minimum replica count from the replication policy.
     */
    private void sortByMinReplicas(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int n1 = vol1.getVolumeProperties().getReplicationPolicy().getGuaranteedMinReplicas();
                int n2 = vol2.getVolumeProperties().getReplicationPolicy().getGuaranteedMinReplicas();
                return n1 - n2;
            }
        });
    }

    /**
     * The namespace replica count sits directly on the volume properties, unlike the data replica
     * count, which lives in the replication policy.
     */
    private void sortByNsNumReplicas(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int n1 = vol1.getVolumeProperties().getNumNamespaceReplicas();
                int n2 = vol2.getVolumeProperties().getNumNamespaceReplicas();
                return n1 - n2;
            }
        });
    }

    /**
     * Orders by the guaranteed minimum namespace replicas stored on the volume properties.
     */
    private void sortByNsMinReplicas(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int n1 = vol1.getVolumeProperties().getGuaranteedMinNamespaceReplicas();
                int n2 = vol2.getVolumeProperties().getGuaranteedMinNamespaceReplicas();
                return n1 - n2;
            }
        });
    }

    /**
     * Uses the snapshot count stored in the volume properties, not a count taken from live
     * snapshot records.
     */
    private void sortBySnapshotCount(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int n1 = vol1.getVolumeProperties().getNumSnapshots();
                int n2 = vol2.getVolumeProperties().getNumSnapshots();
                return n1 - n2;
            }
        });
    }

    /**
     * Compares the accountable entity's name case-insensitively through the base class helper.
     */
    private void sortByAeName(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                String s1 = vol1.getVolumeProperties().getVolumeAe().getName();
                String s2 = vol2.getVolumeProperties().getVolumeAe().getName();
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }

    /**
     * The accountable entity type is a boolean here, so this sort only splits volumes into two
     * groups.
     */
    private void sortByAeType(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                boolean b1 = vol1.getVolumeProperties().getVolumeAe().getType();
                boolean b2 = vol2.getVolumeProperties().getVolumeAe().getType();
                return compareBoolean(b1, b2);
            }
        });
    }

    /**
     * Compares the numeric owner id, so the order follows ids, not user names.
     */
    private void sortByOwner(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int i1 = vol1.getVolumeProperties().getOwnerId();
                int i2 = vol2.getVolumeProperties().getOwnerId();
                return i1 - i2;
            }
        });
    }

    /**
     * Resolves the rack path shown for a volume: normally its topology restriction, but a local
     * volume with exactly one replica and a local topology uses the local topology instead. A
     * local single-replica volume with local topology "/a/b" yields "/a/b" even if its main
     * topology differs.
     */
    private String getTopology(VolumeInfoInMemory vInfo) {
        CLDBProto.VolumeProperties props = vInfo.getVolumeProperties();
        String topo = props.getTopology().getTopologyRestricted();
        if (props.getLocalVolume() && props.getReplicationPolicy().getNumReplicas() == 1
            && props.hasLocalTopology()) {
            topo = props.getLocalTopology().getTopologyRestricted();
        }
        // An empty restriction becomes "/", so volumes with no restriction compare as the root
        // path rather than as an empty string.
        topo = topo.equals("") ? "/" : topo;
        return topo;
    }

    /**
     * Rack paths are compared case-insensitively after getTopology substitutes "/" for empty ones.
     */
    private void sortByRackPath(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                String t1 = getTopology(vol1);
                String t2 = getTopology(vol2);
                return compareStringIgnoreCase(t1, t2);
            }
        });
    }

    /**
     * Uses the opposite replica test from getTopology: the local topology is shown only when the
     * replica count is not 1 and a local topology is present; every other case yields "/". A
     * three-replica volume with local topology "/x" gives "/x", while a one-replica volume gives
     * "/".
     */
    private String getLocalPath(VolumeInfoInMemory vInfo) {
        CLDBProto.VolumeProperties props = vInfo.getVolumeProperties();
        String topo = "";
        if (props.getReplicationPolicy().getNumReplicas() != 1 && props.hasLocalTopology()) {
            topo = props.getLocalTopology().getTopologyRestricted();
        }
        topo = topo.equals("") ? "/" : topo;
        return topo;
    }

    /**
     * Compares the paths produced by getLocalPath, so every volume that falls back to "/" sorts
     * together.
     */
    private void sortByLocalPath(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                String t1 = getLocalPath(vol1);
                String t2 = getLocalPath(vol2);
                return compareStringIgnoreCase(t1, t2);
            }
        });
    }

    /**
     * Orders by the numeric scheduling policy id.
     */
    private void sortByScheduleId(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int i1 = vol1.getVolumeProperties().getSchedulingPolicyId();
                int i2 = vol2.getVolumeProperties().getSchedulingPolicyId();
                return i1 - i2;
            }
        });
    }

    /**
     * Orders by the numeric mirror scheduling policy id, separate from the snapshot scheduling id
     * above.
     */
    private void sortByMirrorScheduleId(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int i1 = vol1.getVolumeProperties().getMirrorSchedulingPolicyId();
                int i2 = vol2.getVolumeProperties().getMirrorSchedulingPolicyId();
                return i1 - i2;
            }
        });
    }

    /**
     * Orders by the mirror completion percentage held in the mirror info.
     */
    private void sortByMirrorComplete(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                int i1 = vol1.getVolumeProperties().getMirrorInfo().getPercentComplete();
                int i2 = vol2.getVolumeProperties().getMirrorInfo().getPercentComplete();
                return i1 - i2;
            }
        });
    }

    /**
     * Snapshot usage is owned snapshot space minus shared space, clamped at zero. With owned 900
     * and shared 300 the result is 600; with owned 500 and shared 700 the raw -200 becomes 0.
     */
    private long getSnapSize(VolumeInfoInMemory vInfo) {
        long snapSize = vInfo.getSnapshotOwned();
        snapSize = snapSize - vInfo.getShared();
        if (snapSize < 0) {
            snapSize = 0;
        }
        return snapSize;
    }

    /**
     * Compares the clamped sizes, so every volume whose shared space meets or exceeds its owned
     * snapshot space ties at 0.
     */
    private void sortBySnapshotUsed(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                long l1 = getSnapSize(vol1);
                long l2 = getSnapSize(vol2);
                return compareLong(l1, l2);
            }
        });
    }

    /**
     * A volume without a create time is compared as if its create time were 0, so it sorts
     * together with any volume whose stored time is 0.
     */
    private void sortByVolumeCreateTime(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                long l1 = 0;
                if (vol1.getVolumeProperties().hasCreateTime()) {
                    l1 = vol1.getVolumeProperties().getCreateTime();
                }
                long l2 = 0;
                if (vol2.getVolumeProperties().hasCreateTime()) {
                    l2 = vol2.getVolumeProperties().getCreateTime();
                }
                return compareLong(l1, l2);
            }
        });
    }

    /**
     * A volume without the encryption flag is treated as having it false, so absent and explicitly
     * false values fall into the same group.
     */
    private void sortByVolumeDareEnabled(List<VolumeInfoInMemory> volList) {
        Collections.sort(volList, new Comparator<VolumeInfoInMemory>() {
            @Override
            public int compare(VolumeInfoInMemory vol1, VolumeInfoInMemory vol2) {
                boolean b1 = false;
                if (vol1.getVolumeProperties().hasDareEnabled()) {
                    b1 = vol1.getVolumeProperties().getDareEnabled();
                }
                boolean b2 = false;
                if (vol2.getVolumeProperties().hasDareEnabled()) {
                    b2 = vol2.getVolumeProperties().getDareEnabled();
                }
                return compareBoolean(b1, b2);
            }
        });
    }
}

/*
 * Produces lists of virtual IP records and puts them in the order a caller picks by sort key.
 * getFreshList asks the injected list creator for a new list, and sortList then reorders that list
 * in place, using one comparator per supported key. setFilters passes CLI filters through to the
 * creator, so they only shape lists built after the call. The refresh interval comes from the
 * shared configuration rather than from this class.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VirtualIPSorter extends GenericSorter<CLDBProto.VirtualIPInfo> {
    private static final Logger LOG = LogManager.getLogger(VirtualIPSorter.class);
    /**
     * The sorter name wrapped in parentheses, so a sorter named "nfs" logs as "(nfs) <message>".
     * Only logError adds it. The other error logs in this class print without it.
     */
    private String logId;
    /**
     * The source of unsorted lists. It is set once in the constructor and may be null, and
     * getFreshList checks for that.
     */
    private ListCreationInterface listCreator;

    private void logError(String msg) {
        LOG.error("{} {}", logId, msg);
    }

    public VirtualIPSorter(String name, ListCreationInterface listCreator) {
        logId = "(" + name + ")";
        this.listCreator = listCreator;
    }

    /**
     * Filters reach the creator only if it is one of the three known creator types, each reached
     * by a downcast. For any other creator type the filters are dropped and only an error is
     * logged.
     */
    public void setFilters(List<CLIProto.Filter> filters) {
        if (listCreator instanceof NfsVipListCreatorImpl) {
            ((NfsVipListCreatorImpl)listCreator).setFilters(filters);
        } else if (listCreator instanceof VipAdminConfigedListCreatorImpl) {
            ((VipAdminConfigedListCreatorImpl)listCreator).setFilters(filters);
        } else if (listCreator instanceof VipAssignmentListCreatorImpl) {
            ((VipAssignmentListCreatorImpl)listCreator).setFilters(filters);
        } else {
            LOG.error("setFilters failed to set filter for unknown listCreatorType: {}", listCreator.getClass().getName());
        }
    }

    @Override
    protected int getSortedListRefreshSeconds() {
        // The interval is read from the configuration singleton on every call, so a changed
        // setting applies without rebuilding the sorter.
        return CLDBConfigurationHolder.getInstance().getSortedListRefreshSeconds();
    }

    @Override
    protected List<CLDBProto.VirtualIPInfo> getFreshList(CLDBProto.ListSortKey sortingKey) {
        // Without a creator there is nothing to sort, so null is returned and the caller must
        // handle a missing list.
        if (listCreator == null) {
            logError("getFreshList: Callback to create list is not set.");
            return null;
        }

        List<CLDBProto.VirtualIPInfo> vipList = listCreator.createList();
        // A null list from the creator is passed straight back and no sort is attempted.
        if (vipList == null) {
            return null;
        }

        // The sort works on the creator's list object itself, and that same object is returned.
        sortList(vipList, sortingKey);

        return vipList;
    }

    public void sortList(List<CLDBProto.VirtualIPInfo> vipList, CLDBProto.ListSortKey sortingKey) {
        // Collections.sort is stable, so records with equal keys keep the order the creator
        // produced. The Default key skips sorting altogether.
        switch (sortingKey) {
            case Default:
                // Keep the order in which the list was created.
                break;
            case VipIP:
                sortByIP(vipList);
                break;
            case VipEndIp:
                sortByEnd(vipList);
                break;
            case VipNetmask:
                sortByNetMask(vipList);
                break;
            case VipGateway:
                sortByGateway(vipList);
                break;
            case VipNumDevices:
                sortByNumDevices(vipList);
                break;
            case VipHealth:
                sortByHealth(vipList);
                break;
            case VipAssignedDevName:
                sortByAssignedDevName(vipList);
                break;
            case VipAssignedDevIp:
                sortByAssignedDevIp(vipList);
                break;
            case VipAssignedDevMac:
                sortByAssignedMac(vipList);
                break;
            case VipPreferredHostname:
                sortByPreferredHostname(vipList);
                break;
            case VipPreferredIp:
                sortByPreferredIp(vipList);
                break;
            case VipPreferredMac:
                sortByPreferredMac(vipList);
                break;
            default:
                // Any key not matched above leaves the list in creation order and only logs the
                // key.
                LOG.error("sortList: unsuported sortKey: {}", sortingKey);
                break;
        }

    }

    private void sortByIP(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                // Records are compared by the start address of their range, using the base class's
                // long comparison.
                return compareLong(vInfo1.getVIpStart(), vInfo2.getVIpStart());
            }
        });
    }

    private void sortByEnd(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                // The same comparison as sortByIP, applied to the end address of the range.
                return compareLong(vInfo1.getVIpEnd(), vInfo2.getVIpEnd());
            }
        });
    }

    private void sortByNetMask(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                return compareLong(vInfo1.getNetmask(), vInfo2.getNetmask());
            }
        });
    }

    private void sortByGateway(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                return compareLong(vInfo1.getGateway(), vInfo2.getGateway());
            }
        });
    }

    private void sortByNumDevices(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                int num1 = vInfo1.getDevInfoCount();;
                int num2 = vInfo2.getDevInfoCount();
                // Plain subtraction is used here. Device counts are non-negative ints, so it
                // cannot overflow. For example, 2 devices against 5 gives -3, which puts the
                // record with fewer devices first.
                return (num1 - num2);
            }
        });
    }

    private void sortByDevIp(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                // This compares start addresses exactly as sortByIP does.
                return compareLong(vInfo1.getVIpStart(), vInfo2.getVIpStart());
            }
        });
    }

    /**
     * Maps a state string to a rank, ignoring case. "ACTIVE" gives 0, "DEAD" or "INACTIVE" gives
     * 4, and any other string, such as "starting", gives 5. A null state would throw here.
     */
    private int formatStatus (String s) {
        // Unknown states sort after all known ones.
        int ret = 5;

        if (s.equalsIgnoreCase("ACTIVE")) {
             ret = 0;
        } else if (s.equalsIgnoreCase("DEAD") || s.equalsIgnoreCase("INACTIVE")) {
             ret = 4;
        }
        return ret;
    }

    private void sortByHealth(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                int num1 = formatStatus(vInfo1.getState());
                int num2 = formatStatus(vInfo2.getState());
                // Ranks fall within 0 to 5, so subtracting them is safe. Active records come
                // first, then dead or inactive ones, then all other states.
                return (num1 - num2);
            }
        });
    }

    private void sortByAssignedDevName(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                // A record with no assigned device is compared as if its hostname were the empty
                // string, so it never dereferences a missing device.
                String s1 = "";
                String s2 = "";

                if (vInfo1.hasAssignedDev()) {
                    s1 = vInfo1.getAssignedDev().getHostname();
                }
                if (vInfo2.hasAssignedDev()) {
                    s2 = vInfo2.getAssignedDev().getHostname();
                }
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }

    private void sortByAssignedDevIp(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                // A record with no assigned device is compared as IP 0, so all such records group
                // together as equal under compareLong.
                Long l1 = (long)0;
                Long l2 = (long)0;

                if (vInfo1.hasAssignedDev()) {
                    l1 = vInfo1.getAssignedDev().getIp();
                }
                if (vInfo2.hasAssignedDev()) {
                    l2 = vInfo2.getAssignedDev().getIp();
                }
                return compareLong(l1, l2);
            }
        });
    }

    private void sortByAssignedMac(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                // A missing assigned device is compared as an empty MAC string, the same way the
                // hostname sort handles it.
                String s1 = "";
                String s2 = "";

                if (vInfo1.hasAssignedDev()) {
                    s1 = vInfo1.getAssignedDev().getMacaddress();
                }
                if (vInfo2.hasAssignedDev()) {
                    s2 = vInfo2.getAssignedDev().getMacaddress();
                }
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }

    private void sortByPreferredHostname(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                // Only the first preferred device counts, and any later preferred devices have no
                // effect on the order. A record with no preferred devices is compared as an empty
                // hostname.
                String s1 = "";
                String s2 = "";

                if (vInfo1.getPreferredDevInfoCount() > 0) {
                    s1 = vInfo1.getPreferredDevInfo(0).getHostname();
                }
                if (vInfo2.getPreferredDevInfoCount() > 0) {
                    s2 = vInfo2.getPreferredDevInfo(0).getHostname();
                }
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }

    private void sortByPreferredIp(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                // Uses the first preferred device's IP, or 0 when the record lists no preferred
                // device.
                Long l1 = (long)0;
                Long l2 = (long)0;

                if (vInfo1.getPreferredDevInfoCount() > 0) {
                    l1 = vInfo1.getPreferredDevInfo(0).getIp();
                }
                if (vInfo2.getPreferredDevInfoCount() > 0) {
                    l2 = vInfo2.getPreferredDevInfo(0).getIp();
                }
                return compareLong(l1, l2);
            }
        });
    }

    private void sortByPreferredMac(List<CLDBProto.VirtualIPInfo> list) {
        Collections.sort(list, new Comparator<CLDBProto.VirtualIPInfo>() {
            @Override
            public int compare(CLDBProto.VirtualIPInfo vInfo1, CLDBProto.VirtualIPInfo vInfo2) {
                // Uses the first preferred device's MAC, or an empty string when none is listed.
                // The comparison ignores case, so "AA:BB" and "aa:bb" compare as equal.
                String s1 = "";
                String s2 = "";

                if (vInfo1.getPreferredDevInfoCount() > 0) {
                    s1 = vInfo1.getPreferredDevInfo(0).getMacaddress();
                }
                if (vInfo2.getPreferredDevInfoCount() > 0) {
                    s2 = vInfo2.getPreferredDevInfo(0).getMacaddress();
                }
                return compareStringIgnoreCase(s1, s2);
            }
        });
    }
}

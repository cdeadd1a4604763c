/*
 * Holds a volume's name container and one ordered container list, split into meta and data parts
 * by a single boundary index. setSortedContainers installs all three values together. Every
 * meta/data query derives its slice from maxMetaContainerIndex, and -1 means the list holds no
 * meta containers. Returned sublists are subList views backed by the stored list, so changes
 * through them show up in the holder.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/*
 *  OrderedContainerHolder has
 *    - name container of a volume
 *    - ordered list of container ids; meta containers followed by data containers
 *    - maximum index of meta container in the list
 */
class OrderedContainerHolder {

    long nameContainer = -1;
    int maxMetaContainerIndex = -1;
    List<Long> sortedContainers = new ArrayList<Long>();

    public OrderedContainerHolder() { }

    /**
     * Stores the caller's list reference rather than a copy, so the caller must keep the list
     * ordered meta-first and consistent with maxMcIdx.
     */
    void setSortedContainers(long nc, List<Long> cntrList, int maxMcIdx) {
        this.nameContainer       = nc;
        this.sortedContainers    = cntrList;
        this.maxMetaContainerIndex     = maxMcIdx;
    }

    /**
     * An empty list fails the single-type check and yields InvalidType.
     */
    CLDBProto.ContainerType getContainerTypeIfSingle() {
        if (!hasOnlyOneTypeOfContainer()) {
            return CLDBProto.ContainerType.InvalidType;
        }
        if (maxMetaContainerIndex != -1) {
            return CLDBProto.ContainerType.MetaDataContainer;
        }
        return CLDBProto.ContainerType.DataContainer;
    }

    boolean isEmpty() {
        return sortedContainers.isEmpty();
    }

    int Size() {
        return sortedContainers.size();
    }

    long getNc() {
        return nameContainer;
    }

    /**
     * The int cast keeps only the low 32 bits of the stored long.
     */
    int getGenerationStrippedNc() {
        return (int) nameContainer;
    }

    List<Long> getSortedContainers() {
        return sortedContainers;
    }

    int getMaxMetaContainerIndex() {
        return maxMetaContainerIndex;
    }

    boolean hasContainers() {
        // The default nameContainer of -1 counts as absent, so a fresh holder reports false.
        return !sortedContainers.isEmpty() || (nameContainer > 0);
    }

    int getMetaContainerCount() {
        // An index of -1 gives a count of 0, which lets the data methods skip the meta prefix.
        return maxMetaContainerIndex + 1;
    }

    List<Long> getMetaContainerList() {
        if (maxMetaContainerIndex == -1) {
            return Collections.emptyList();
        }
        return sortedContainers.subList(0, getMetaContainerCount());
    }

    List<Long> getMetaContainerList(int idx) {
        List<Long> mcList = getMetaContainerList();
        if ((idx < 0) || idx >= mcList.size()) {
            return Collections.emptyList();
        }
        return mcList.subList(idx, mcList.size());
    }

    List<Long> getDataContainerList() {
        if (maxMetaContainerIndex == -1) {
            return sortedContainers;
        }
        return sortedContainers.subList(getMetaContainerCount(), sortedContainers.size());
    }

    int getDataContainerCount() {
        return sortedContainers.size() - getMetaContainerCount();
    }

    List<Long> getDataContainerList(int idx) {
        List<Long> dcList = getDataContainerList();
        if (idx >= dcList.size()) {
            return Collections.emptyList();
        }
        return dcList.subList(idx, dcList.size());
    }

    /**
     * With maxMetaContainerIndex 2 and five entries, indices 0 to 2 are meta, 3 and 4 are data,
     * and 5 is invalid.
     */
    CLDBProto.ContainerType getContainerType(int idx) {
        if ((idx < 0) || idx >= Size()) {
            return CLDBProto.ContainerType.InvalidType;
        }
        return ((idx <= maxMetaContainerIndex) ? CLDBProto.ContainerType.MetaDataContainer :
                                                 CLDBProto.ContainerType.DataContainer);
    }

    /*
     * True if the list is non-empty and holds only meta containers or only data containers.
     */
    boolean hasOnlyOneTypeOfContainer() {
        if (sortedContainers.isEmpty()) {
            return false;
        }
        return ((maxMetaContainerIndex == -1) || (maxMetaContainerIndex == sortedContainers.size() - 1));
    }

    List<Long> getSubList(int startIdx) {
        if (sortedContainers.isEmpty() || startIdx >= sortedContainers.size()) {
             return Collections.emptyList();
        }
        return sortedContainers.subList(startIdx, sortedContainers.size());
    }

    /**
     * Unlike getSubList, this stops at the meta/data boundary. With maxMetaContainerIndex 1 and
     * five entries, startIdx 0 returns positions 0 and 1 only. startIdx 3 maps to data index 3 - 2
     * = 1 and returns positions 3 and 4.
     */
    List<Long> getSingleTypeSubList(int startIdx) {
        if (sortedContainers.isEmpty() || startIdx >= sortedContainers.size()) {
             return Collections.emptyList();
        }
        return ((startIdx < getMetaContainerCount()) ? getMetaContainerList(startIdx) : getDataContainerList(startIdx - getMetaContainerCount()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("maxMCIdx: ");
        sb.append(maxMetaContainerIndex);
        sb.append(" nc: ");
        sb.append(nameContainer);
        sb.append(" mc: ");
        // Each part is copied into an array first so it prints as a bracketed list.
        sb.append(Arrays.toString(getMetaContainerList().toArray()));
        sb.append(" dc: ");
        sb.append(Arrays.toString(getDataContainerList().toArray()));
        return sb.toString();
    }

}

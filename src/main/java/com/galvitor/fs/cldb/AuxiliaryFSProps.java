/*
 * Holds a set of filter ids. setFilterIds replaces the whole set, the add and remove methods
 * change single ids, and addAuxObj merges in another object's ids.
 */
package com.galvitor.fs.cldb;

import java.util.HashSet;
import java.util.Set;

public class AuxiliaryFSProps {
    private Set<Integer> filterIds = new HashSet<Integer>();

    AuxiliaryFSProps() {
    }

    public void setFilterIds(Set<Integer> fileterIdsSet) {
        filterIds.clear();
        filterIds.addAll(fileterIdsSet);
    }

    public void removeFilterId(int filterId) {
        filterIds.remove(filterId);
    }

    public void addFilterId(int filterId) {
        filterIds.add(filterId);
    }

    /**
     * Returns the backing set itself, so changes made through it alter this object.
     */
    public Set<Integer> getFilterIds() {
        return filterIds;
    }

    public boolean contains(int id) {
        return filterIds.contains(id);
    }

    public void addAuxObj(AuxiliaryFSProps auxObj) {
        filterIds.addAll(auxObj.getFilterIds());
    }
};

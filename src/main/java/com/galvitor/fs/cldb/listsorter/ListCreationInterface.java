package com.galvitor.fs.cldb.listsorter;

import java.util.List;

/**
 * This interface provides type independent callback method to prepare list for
 * sorting.
 */
public interface ListCreationInterface<T> {
    /**
     * Returning null makes NodeSorter.getFreshList return null as well.
     */
    List<T> createList();
}

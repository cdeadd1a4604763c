package com.galvitor.fs.cldb.listsorter;

import com.galvitor.fs.cldb.listsorter.GenericSorter;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.NFSServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class encapsulates sorting of a list of Filterable nodes. The list is a
 * mix of FileServer and NFSServer. This sorter will use FileServerSorter and
 * NFSSorter to sort the respective sub-lists.
 * 
 * Client instantiates this sorter by providing a unique identifier(used for
 * logging purposes) and an implementation of ListCreationInterface. The list
 * creation method provided by client gets called from getFreshList to provide
 * the raw list.
 */
public class NodeSorter extends GenericSorter<Filterable> {
    private final static Logger LOG = LogManager.getLogger(NodeSorter.class);

    private String instanceIdentifier;

    private void logError(String msg) {
        LOG.error(instanceIdentifier + msg);
    }

    /**
     * Raw type: createList results are treated as Filterable without a compile-time check.
     */
    private ListCreationInterface listCreator;

    public NodeSorter(String name, ListCreationInterface cb) {
        // The prefix is joined to messages with no space. For example, the name "nodes" logs
        // "(nodes)sortList: Unknown Filterable."
        instanceIdentifier = "(" + name + ")";
        listCreator = cb;
    }

    /**
     * Method to read sortedListRefreshSeconds from CLDB config
     */
    protected int getSortedListRefreshSeconds() {
        return CLDBConfigurationHolder.getInstance()
                .getSortedListRefreshSeconds();
    }

    /**
     * Callback of the generic sorter to get a fresh list of Filterable. The
     * list is created through the ListCreationInterface given by the client.
     * 
     * Do not make this Public (*****MUST NEVER BE CALLED FROM ANY OTHER CLASS ******)
     * 
     * @return list of Filterable sorted by the input key, or null if it could
     *         not be created
     */
    protected List<Filterable> getFreshList(CLDBProto.ListSortKey sortingKey) {
        // check if callback set for list creation
        if (listCreator == null) {
            logError("getFreshList: Callback to create list is not set.");
            return null;
        }

        // get the raw list of items to sort
        List<Filterable> fsList = listCreator.createList();
        // A null raw list is passed up as null, not turned into an empty list.
        if (fsList == null) {
            return null;
        }

        // upon creation, sort it by input key
        sortList(fsList, sortingKey);
        return fsList;
    }

    /**
     * Main entry point for other class to call when the list needs to be sorted
     * 
     * @param sortingKey
     *            the key on which user wants the list to be sorted
     */
    public void sortList(List<Filterable> filterables, CLDBProto.ListSortKey sortingKey) {
        // split them out
        List<FileServer> fsList = new ArrayList<FileServer>(filterables.size());
        // Both sub-lists are sized to the full input so neither has to grow.
        List<NFSServer> nfsList = new ArrayList<NFSServer>(filterables.size());
        for (Filterable f : filterables) {
            if (f instanceof FileServer) {
                fsList.add((FileServer) f);
            } else if (f instanceof NFSServer) {
                nfsList.add((NFSServer) f);
            } else {
                // unknown object
                logError("sortList: Unknown Filterable.");
            }
        }

        // Sort each sub-list using appropriate sorter. Sorters will take care
        // of key inapplicable to their objects.
        FileServerSorter.getInstance().sortList(fsList, sortingKey);
        NFSSorter.getInstance().sortList(nfsList, sortingKey);

        // clear original list and add sorted items
        filterables.clear();
        filterables.addAll(fsList);
        filterables.addAll(nfsList);
    }

    protected void logMessage(String str) {
        // Logged at debug with the identifier and message separated by a space, unlike logError.
        LOG.debug("{} {}", instanceIdentifier, str);
    }
}

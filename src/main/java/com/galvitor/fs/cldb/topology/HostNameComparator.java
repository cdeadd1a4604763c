/*
 * Orders topology nodes by hostname ignoring case; identical or equal nodes compare as 0 before
 * hostnames are read.
 */
package com.galvitor.fs.cldb.topology;

import java.util.Comparator;

final class HostNameComparator<T> implements Comparator<Node> {

    public int compare(Node o1, Node o2) {
        if (o1 == o2 || o1.equals(o2))
            return 0;

        String hn1 = o1.getHostname();
        String hn2 = o2.getHostname();

        return hn1.compareToIgnoreCase(hn2);
    }
}

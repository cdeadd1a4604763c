package com.galvitor.fs.cldb.topology;

import java.util.Comparator;

public class NumvIpsComparator<T> implements Comparator<Node> {
  @Override
  public int compare(Node o1, Node o2) {
    if (o1 == o2 || o1.equals(o2)) {
      return 0;
    }

    // The comparison is done in the following order:
    //   Sort by group vip count
    //   Sort by total vip count
    if (o1.getGroupVipsCount() != o2.getGroupVipsCount()) {
      // Ascending, so fewer vips sort first. Distinct nodes with equal counts compare as 0.
      return o1.getGroupVipsCount() - o2.getGroupVipsCount();
    }
    return o1.getTotalVipsCount() - o2.getTotalVipsCount();
  }
}

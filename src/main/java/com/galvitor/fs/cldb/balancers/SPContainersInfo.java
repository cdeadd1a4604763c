/*
 * Gathers the containers found on one storage pool for the disk balancer, sorted into per-type
 * lists chosen by the balancer, with a running total of their sizes. Pools order by that total
 * divided by pool capacity, so sorting puts the least-filled pools first. The underweight and
 * overweight tests compare the total, plus a candidate container, against the pool's proportional
 * share of a volume's size.
 */
package com.galvitor.fs.cldb.balancers;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.List;

public class SPContainersInfo implements Comparable<SPContainersInfo> {
  private static final DiskBalancer diskBalancer = DiskBalancer.getInstance();
  private String spId;
  private long spCapacity;
  private List<List<CLDBProto.ContainerSizeInfo>> classifiedContainers;
  /**
   * Running total grown by classifyAndAddContainer and addContainerSize; nothing here ever lowers
   * it.
   */
  private int containersSize;

  public SPContainersInfo(String spId, long spCapcacity) {
    this.spId = spId;
    this.spCapacity = spCapcacity;
    // One empty list per container type id, from 0 up to but not including MAX's id, so any type
    // index the balancer returns below MAX can be used directly.
    classifiedContainers =
      new ArrayList<List<CLDBProto.ContainerSizeInfo>>(DiskBalancer.ContainerListType.MAX.id());
    for (int i = 0; i < DiskBalancer.ContainerListType.MAX.id(); i++) {
      classifiedContainers.add(new ArrayList<CLDBProto.ContainerSizeInfo>());
    }
  }

  public String getSpId() {
    return spId;
  }


  /**
   * The type is decided with the current time, so the same container may land in a different list
   * on a later call. Its actual size, not its listed size, is added to the total.
   */
  public boolean classifyAndAddContainer(CLDBProto.ContainerSizeInfo sizeInfo) {
    int containerType =
        diskBalancer.getContainerType(sizeInfo, System.currentTimeMillis());
    List<CLDBProto.ContainerSizeInfo> csList = classifiedContainers.get(containerType);
    boolean retval = csList.add(sizeInfo);
    containersSize += Util.getContainerActualSize(sizeInfo);
    return retval;
  }

  /**
   * Adds to the total without listing a container, so getClassifiedContainers and the total can
   * differ.
   */
  public void addContainerSize(int containerSize)
  {
    containersSize += containerSize;
  }

  @Override
  public int compareTo(SPContainersInfo o) {
    return Double.compare(getNormalizedUsage(), o.getNormalizedUsage());
  }

  public long getContainersSize()
  {
    return containersSize;
  }

  public List<List<CLDBProto.ContainerSizeInfo>> getClassifiedContainers() {
    return classifiedContainers;
  }

  private double getDesiredPercentage(long topologyCapacity) {
    if (topologyCapacity == 0) {
      return 0.0;
    }
    // share of the topology capacity provided by this storage pool
    return (double)spCapacity / topologyCapacity;
  }

  /**
   * For example, a pool of 100 in a topology of 1000 has a share of 0.1, so a volume of 5000 gives
   * a desired usage of 500, truncated to int.
   */
  int getDesiredUsage(long volumeSize, long topologyCapacity) {
    return (int) (getDesiredPercentage(topologyCapacity) * volumeSize);
  }

  /**
   * Underweight means at most half the desired usage; with a desired usage of 500, a total of 200
   * plus a candidate of 50 gives 250, which still qualifies.
   */
  public boolean isSpUnderweight(int containerSize, long volumeSize,
                                 long topologyCapacity) {
    return containersSize + containerSize <=
        ((0.5) * getDesiredUsage(volumeSize, topologyCapacity));
  }

  /**
   * Overweight means more than one and a half times the desired usage; with 500 desired, the sum
   * must exceed 750.
   */
  public boolean isSpOverweight(int containerSize, long volumeSize,
                                long topologyCapacity) {
    return containersSize + containerSize >
        ((1.5) * getDesiredUsage(volumeSize, topologyCapacity));
  }

  private double getNormalizedUsage() {
    return (double) containersSize / spCapacity;
  }
}

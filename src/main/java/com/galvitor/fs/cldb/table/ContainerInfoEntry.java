/*
 * Holds one container's ContainerInfo, parsed from bytes and converted through the shared Table,
 * along with the time it was filled so callers can tell when it is stale; a separately set static
 * ContainerInfo sits beside it.
 */
package com.galvitor.fs.cldb.table;

import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;

class ContainerInfoEntry {

  public static final int SLAVE_CONTAINERINFO_REFRESH_MSECS = 60000;

  private Table table;
  private int cid;
  private ContainerInfo cInfo;
  private long addedTime;
  private ContainerInfo staticContainerInfo = null;

  ContainerInfoEntry(int cid) {
    addedTime = 0;
    this.cid = cid;
    cInfo = null;
    table = Table.getInstance();
  }

  /**
   * If parsing throws, cInfo stays null, and if conversion throws, it keeps the unconverted parse;
   * either way addedTime is updated.
   */
  void fillCache(byte[] cntrData, long now) {
    cInfo = null;
    try {
      cInfo = ContainerInfo.parseFrom(cntrData);
      cInfo = table.convertContainerInfo(cInfo, cid, false);
	} catch (Exception e) {
    }
    addedTime = now;
  }

  ContainerInfo getProperties() {
    return cInfo;
  }

  /**
   * Filled at 1000, the entry is valid through now 61000 and invalid from 61001.
   */
  boolean isValid(long now) {
    if (addedTime + SLAVE_CONTAINERINFO_REFRESH_MSECS < now)
      return false;
    else
      return true;
  }

  ContainerInfo getStaticContainerInfo() {
    return staticContainerInfo;
  }

  void setStaticContainerInfo(ContainerInfo staticContainerInfo) {
    this.staticContainerInfo = staticContainerInfo;
  }

  long getAddedTime() {
    return addedTime;
  }
}

/*
 * A singleton delete check that allows a container's copies to be deleted only when the container
 * has a master and that master is still heartbeating.
 */
package com.galvitor.fs.cldb;

class MasterHeartbeatVerifier implements ContainerDeleteVerifier
{
  private static final ContainerDeleteVerifier s_instance = new MasterHeartbeatVerifier();

  public static final ContainerDeleteVerifier getInstance() {
    return s_instance;
  }
  @Override
  public boolean canDeleteContainerCopies(MutableContainerInfo mCInfo) {
    MutableServer ms = mCInfo.getMaster();
    if (ms == null) {
      return false;
    }
    return mCInfo.isServerHeartbeating(ms);
  }
}

package com.galvitor.login.common;

import java.util.List;

/**
 * The optional parts of a ticket to generate: impersonation and its scope (uids, gids), the
 * right to generate tickets, tenant/external/temporary marks, cluster capabilities (the cluster
 * ops mask) and the client ips the ticket is limited to. Unset values mean "not granted".
 */
public class TicketOptionalParams {
  private boolean canUserImpersonate;
  private boolean canUserGenerateTicket;
  private boolean isTenant;
  private boolean isExternal;
  private boolean isTempTicket;
  /** Set through setClusterCaps: the capabilities are the cluster ops mask. */
  private long clusterOpsMask;
  private List<Integer> impUids;
  private List<Integer> impGids;
  private List<Integer> ips;

  public TicketOptionalParams() {
  }

  public boolean getCanUserImpersonate() {
    return canUserImpersonate;
  }

  public void setCanUserImpersonate(boolean canUserImpersonate) {
    this.canUserImpersonate = canUserImpersonate;
  }

  public boolean getCanUserGenerateTicket() {
    return canUserGenerateTicket;
  }

  public void setCanUserGenerateTicket(boolean canUserGenerateTicket) {
    this.canUserGenerateTicket = canUserGenerateTicket;
  }

  public boolean getIsTenant() {
    return isTenant;
  }

  public void setIsTenant(boolean isTenant) {
    this.isTenant = isTenant;
  }

  public boolean getIsExternal() {
    return isExternal;
  }

  public void setIsExternal(boolean isExternal) {
    this.isExternal = isExternal;
  }

  public boolean getIsTempTicket() {
    return isTempTicket;
  }

  public void setIsTempTicket(boolean isTempTicket) {
    this.isTempTicket = isTempTicket;
  }

  public long getClusterOpsMask() {
    return clusterOpsMask;
  }

  public void setClusterCaps(Long clusterCaps) {
    this.clusterOpsMask = (clusterCaps == null) ? 0L : clusterCaps;
  }

  public List<Integer> getImpUids() {
    return impUids;
  }

  public void setImpUids(List<Integer> impUids) {
    this.impUids = impUids;
  }

  public List<Integer> getImpGids() {
    return impGids;
  }

  public void setImpGids(List<Integer> impGids) {
    this.impGids = impGids;
  }

  public List<Integer> getIps() {
    return ips;
  }

  public void setIps(List<Integer> ips) {
    this.ips = ips;
  }
}

package com.galvitor.login.client;

import com.galvitor.fs.proto.Security;

/**
 * A client of a cluster's login service.
 */
public abstract class MapRLoginClient {

  /**
   * Asks the CLDBs of remoteCluster for a temporary ticket of that cluster, given a ticket of
   * this cluster (base64 of its TicketAndKey). Null if no CLDB of it gives one.
   */
  public abstract Security.TicketAndKey genRemoteTicket(String remoteCluster, String ticketAndKeyString);
}

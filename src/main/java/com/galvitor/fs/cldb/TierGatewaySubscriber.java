package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.topology.TierGateway;

/**
 * Notified when a gateway is added to the CLDB; deleteGateway is the matching removal call.
 */
public interface TierGatewaySubscriber {
    /**
     * called when the new gateway is added in CLDB and removed from CLDB also
     * @param tierGateway: TierGateway object
     */
    int addGateway(TierGateway tierGateway);
    void deleteGateway(TierGateway tierGateway);
    void offloadTaskCompleted(int tid);
}

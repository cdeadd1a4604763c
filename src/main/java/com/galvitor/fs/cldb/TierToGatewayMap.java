/*
 * Keeps one process-wide index from tier id to the set of gateways serving that tier, and turns it
 * into TierToGateway protobuf replies. Gateways are registered through updateTierToGatewayMap,
 * both under the tier ids passed in and under every tier known to TierManager whose type the
 * gateway supports; put replaces a tier's whole set. Reads and writes go through synchronized
 * methods of the single instance, so the plain HashSet values are only touched under that lock.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.proto.Common;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TierToGatewayMap {

    private static final Logger logger = LogManager.getLogger(TierToGatewayMap.class);
    private final Table tableStore = Table.getInstance();

    private Map<Integer /* Tier Id */, Set<TierGateway>> map = new ConcurrentHashMap<>();

    private static TierToGatewayMap INSTANCE = new TierToGatewayMap();

    public static TierToGatewayMap getInstance() {
        return INSTANCE;
    }

    private TierToGatewayMap() {
    }

    /**
     * Returns null when no gateway was ever registered for the tier. Otherwise only gateways
     * reporting active are included, so a tier whose gateways are all inactive yields a reply with
     * the tier id and no gateways.
     */
    public synchronized CLDBProto.TierToGateway getTierToGatewayMap(int tierId) {
        CLDBProto.TierToGateway.Builder tgMap = CLDBProto.TierToGateway.newBuilder().setTierId(tierId);
        Set<TierGateway> gatewayList = map.get(tierId);
        if (gatewayList == null) {
            return null;
        }

        for (TierGateway gateway : gatewayList) {
            if (gateway.isActive()) {
                logger.info("getTierGatewayMap add gateway id " + gateway.getGatewayId());
                Common.GatewayInfo gInfo = Common.GatewayInfo.newBuilder()
                        .setGatewayId(gateway.getGatewayId())
                        .addAllServerAddresses(gateway.getIPAddressList())
                        .setPort(gateway.getPort())
                        .build();
                tgMap.addGateway(gInfo);
            }
        }
        return tgMap.build();
    }

    /**
     * Creates the set on a tier's first use and relies on the caller holding the instance lock;
     * registering the same gateway twice is absorbed by the set.
     */
    private void addTierToGatewayMap(int tierId, TierGateway gateway) {
        Set<TierGateway> gatewayList = map.get(tierId);
        if (gatewayList == null) {
            gatewayList = new HashSet<>();
            map.put(tierId, gatewayList);
        }
        gatewayList.add(gateway);
    }

    synchronized void updateTierToGatewayMap(TierGateway gateway, List<Integer> tierIds) {
        for(int id:tierIds) {
            addTierToGatewayMap(id, gateway);
            logger.info("updateTierToGatewayMap Add tier id " + id + " for gateway " + gateway.getGatewayId());
        }

        // Example: a gateway supporting one tier type is also added under each tier of that type
        // in the TierManager list, on top of the explicit ids.
        List<CLDBProto.TierType> supportedTiers = gateway.getSupportedTiers();
        if (supportedTiers.size() > 0) {
            List<CLDBProto.TierProperties> tierList = TierManager.getInstance().getTierList();
            for (CLDBProto.TierProperties tierProps : tierList) {
                if (supportedTiers.contains(tierProps.getTierType())) {
                    addTierToGatewayMap(tierProps.getTierId(), gateway);
                    logger.info("updateTierToGatewayMap Add tier id " + tierProps.getTierId() + " for gateway " + gateway.getGatewayId() + " of type " + tierProps.getTierType());
                }
            }
        }
    }

    /**
     * Stores the given set itself as the tier's entry, dropping any earlier set.
     */
    public synchronized void put(Integer tierId, Set<TierGateway> gateways) {
        map.put(tierId, gateways);
    }

}

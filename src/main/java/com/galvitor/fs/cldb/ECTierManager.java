/*
 * Manages the erasure-coded side of tiering. It creates the backend EC volume for a frontend
 * volume and keeps EC-capable gateways in a priority queue ordered by how many EC container groups
 * each one manages. createEcVolume builds the new volume's properties from the frontend volume,
 * the supplied EC settings and configuration defaults, checks the EC scheme through
 * populateEcProperties and initECCardinality, and then passes the request to the volume manager.
 * init subscribes to gateway updates and seeds the queue, addGateway and deleteGateway keep the
 * queue current, and selectContainerGroupManager hands out the least loaded heartbeating gateway,
 * each of them locking on the queue.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.ConfigVolumeMappingTable;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ECTierManager implements TierGatewaySubscriber {

    private static final Logger logger = LogManager.getLogger(ECTierManager.class);
    public static final String ParamNumReplicas = "ecvolume.num.replicas";
    public static final String ParamMinReplicas = "ecvolume.min.replicas";
    public static final String ParamNamespaceNumReplicas = "ecvolume.namespace.num.replicas";
    public static final String ParamNamespaceMinReplicas = "ecvolume.namespace.min.replicas";
    public static final String ParamEcVerboseLogging = "ec.verbose.logging";
    /**
     * This is only the starting size of the gateway queue; a PriorityQueue grows past it as
     * gateways are added.
     */
    private static final int INITIAL_CAPACITY = 32;
    private final ActiveVolumeMap volumeMap;
    private final VolumeManager volumeManager;
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    /**
     * The singleton constructor reassigns these static fields. tableStore also gets a value here,
     * but cldbServer and tierManager stay null until that constructor runs.
     */
    public static Table tableStore = Table.getInstance();
    public static CLDBServer cldbServer = null;
    public static TierManager tierManager = null;

    private ECTierManager() {
        volumeMap = ActiveVolumeMap.getInstance();
        volumeManager = VolumeManager.getInstance();
        tableStore = Table.getInstance();
        cldbServer = CLDBServerHolder.getInstance();
        tierManager = TierManager.getInstance();

        // Sorts ascending by EC container group count, so the queue head is the gateway with the
        // fewest groups. A PriorityQueue orders an element only when it is inserted, so a count
        // that changes while the gateway sits in the queue has no effect until the gateway is
        // removed and added again.
        final Comparator<TierGateway> gwComparator = new Comparator<TierGateway>() {
            @Override
            public int compare(TierGateway gw1, TierGateway gw2) {
                return Integer.compare(gw1.getNumEcContainerGroups(), gw2.getNumEcContainerGroups());
            }
        };

        tierGateways = new PriorityQueue<>(INITIAL_CAPACITY, gwComparator);
    }

    /**
     * This is declared after the static fields above so that their initializers run first. If it
     * came earlier, the null initializers of cldbServer and tierManager would overwrite the values
     * the constructor assigned.
     */
    private static final ECTierManager s_instance = new ECTierManager();

    public static ECTierManager getInstance() {
        return s_instance;
    }

    /**
     * Guarded by its own monitor; every iteration, add, remove and poll in this class holds that
     * lock.
     */
    final PriorityQueue<TierGateway> tierGateways;

    /**
     * Copies stripe depth, container size and rack reliability only when the frontend sets them;
     * otherwise the builder keeps what it already had. It then returns initECCardinality's status:
     * 0 when the scheme is accepted, or 22 with the reason appended to ecPropsErrBuilder.
     */
    public int populateEcProperties(CLDBProto.VolumeProperties frontendVolProps,
                                                               CLDBProto.VolumeProperties.Builder backendVolProps,
                                                               StringBuilder ecPropsErrBuilder) {
        if(frontendVolProps.hasEcStripeDepthMB()) {
            backendVolProps.setEcStripeDepthMB(frontendVolProps.getEcStripeDepthMB());
        }

        if(frontendVolProps.hasEcContainerSizeMB()) {
            backendVolProps.setEcContainerSizeMB(frontendVolProps.getEcContainerSizeMB());
        }

        if (frontendVolProps.hasHonorRackReliability()) {
            backendVolProps.setHonorRackReliability(frontendVolProps.getHonorRackReliability());
            logger.info("GEC: setting hrr for backend, hrr: {} ", frontendVolProps.getHonorRackReliability());
        } else {
            // When the field is unset, the getter returns the protobuf default, and that default
            // is what gets logged.
            logger.info("GEC: NOT setting hrr for backend, hrr: {} ", frontendVolProps.getHonorRackReliability());
        }

        return initECCardinality(frontendVolProps, backendVolProps, ecPropsErrBuilder);
    }

    public void clearEcProperties(CLDBProto.VolumeProperties.Builder frontendVolProps) {
        frontendVolProps.clearEcContainerSizeMB();
        frontendVolProps.clearEcStripeDepthMB();
        frontendVolProps.clearNumECDataColumns();
        frontendVolProps.clearNumECParityColumns();
    }

    /**
     * Copies the backend EC volume's scheme and stripe depth into the frontend volume's in-memory
     * record. It returns without changing anything when the volume has no backend EC id, or when
     * either volume is missing from the active volume map.
     */
    public void populateEcPropsToFrontEndVol(CLDBProto.VolumeProperties volProps) {
        if (volProps == null ||
                volProps.hasTierRelationships() == false ||
                volProps.getTierRelationships().hasBackendEcVolumeId() == false) {
            return;
        }

        CLDBProto.VolumeProperties backendVolProps =
                volumeMap.getVolumeProperties(volProps.getTierRelationships().getBackendEcVolumeId());
        if(backendVolProps == null) {
            return;
        }

        VolumeInfoInMemory frontendVolInfo = volumeMap.getVolumeInfoInMemory(volProps.getVolumeId());
        if (frontendVolInfo == null) {
            return;
        }

        if(backendVolProps.hasNumECParityColumns() && backendVolProps.hasNumECDataColumns()) {
            // The arguments go in the order parity, local parity, data; a backend with no local
            // parity passes 0.
            frontendVolInfo.updateEcScheme(
                    backendVolProps.getNumECParityColumns(),
                    (backendVolProps.hasNumECLocalParityColumns() ?
                            backendVolProps.getNumECLocalParityColumns() : 0),
                    backendVolProps.getNumECDataColumns());
        }

        if(backendVolProps.hasEcStripeDepthMB()) {
            frontendVolInfo.updateEcStripeDepthMB(backendVolProps.getEcStripeDepthMB());
        }
    }

    /**
     * Accepts a scheme only if the data count is no greater than the configured maximum for local
     * or non-local schemes and is at least the parity count. The parity count includes local
     * parity, so 6 data, 3 parity and 1 local parity leaves 2 global parity and is reported as
     * 6+2+1. For example, 2 data with 3 parity fails the nd < np test and returns 22 without
     * writing to the builder.
     */
    public int initECCardinality(CLDBProto.VolumeProperties volProps,
            CLDBProto.VolumeProperties.Builder retVolProps,
            StringBuilder ecPropsErrBuilder) {
        if (volProps.hasNumECDataColumns() && volProps.hasNumECParityColumns()) {
            int nd = volProps.getNumECDataColumns();
            int np = volProps.getNumECParityColumns();
            // Unset local parity reads as 0, which makes the scheme non-local and selects the
            // non-local maximum.
            int nlp = volProps.getNumECLocalParityColumns();
            int ngp = np - nlp;
            boolean isLocal = (nlp != 0 ? true : false);

            if (nd > conf.getMaxECDataCardinality(isLocal) || nd < np) {
                if(isLocal) {
                    ecPropsErrBuilder.append("Invalid ecScheme " + nd + "+" + ngp + "+" + nlp +
                            ", Number of DataFragments can not be greater than " + conf.getMaxECDataCardinality(
                            isLocal));
                } else {
                    ecPropsErrBuilder.append("Invalid ecScheme " + nd + "+" + ngp +
                            ", Number of DataFragments can not be greater than " + conf.getMaxECDataCardinality(
                            isLocal));
                }
                logger.error(ecPropsErrBuilder.toString());
                return 22;
            }

            // Local parity is written only when it is non-zero, so for a non-local scheme that
            // field keeps whatever the builder held.
            retVolProps.setNumECDataColumns(nd);
            retVolProps.setNumECParityColumns(np);

            if (nlp != 0) {
                retVolProps.setNumECLocalParityColumns(nlp);
            }
        }

        // Falls back to the configured default data and parity counts when the input had no
        // complete scheme and the builder holds no data count of its own. A data count already in
        // the builder is kept.
        if (!retVolProps.hasNumECDataColumns()) {
            retVolProps.setNumECDataColumns(conf.getDefaultECDataCardinality());
            retVolProps.setNumECParityColumns(conf.getDefaultECParityCardinality());
        }

        return 0;
    }

    /**
     * Builds and submits the backend EC volume for a frontend volume. It returns status 17 if the
     * derived name is already in use, and 22 for an unregistered ecLabel or an invalid EC scheme,
     * creating nothing in those cases. Otherwise it returns volumeManager.volumeCreate's response,
     * and any exception that call throws propagates.
     */
    CLDBProto.VolumeCreateResponse createEcVolume(CLDBProto.VolumeProperties frontendVolProps,
                                                         CLDBProto.ECVolumeProperties ecProps,
                                                         Security.CredentialsMsg creds,
                                                         boolean backendVolumeCreateInProg) throws Exception {
        String ecVolumeName = null;
        /*
         * Create the EC volume on the specified ecTopology
         *
         * If an EC volume with the same name already exists, fail
         */
        ecVolumeName = volumeManager.getEcVolumeNameFromVolProps(frontendVolProps);
        logger.info("Creating EC volume: " + ecVolumeName +
                " for parent volume: " + frontendVolProps.getVolumeName());

        if (volumeMap.getVolumePropertiesFromName(ecVolumeName) != null) {
            return CLDBProto.VolumeCreateResponse.newBuilder()
                    .setErrMsg("ecstore " + ecVolumeName + " already exists. Specify another EC volume")
                    .setStatus(17).build();
        }

        // The backend volume is mounted and owned by the CLDB's own uid, not the frontend owner.
        // Its tier relationships point back to the frontend as an EC_STORE backend.
        CLDBProto.VolumeProperties.Builder volProps = CLDBProto.VolumeProperties.newBuilder()
                .setVolumeName(ecVolumeName)
                .setMounted(true)
                .setOwnerId(cldbServer.getCldbCreds().getUid())
                .setVolumetype(Common.VolumeType.ErasureCoded)
                .setTierRelationships(volumeManager.populateBackwardTierRel(frontendVolProps,
                        CLDBProto.TierRelationships.BackendVolumeType.EC_STORE))
                .setSkipWireSecurityForTierInternalOps(frontendVolProps.getSkipWireSecurityForTierInternalOps())
                .setBackendVolumeCreateInProg(backendVolumeCreateInProg);

        // Namespace and data replication are set independently; each count comes from ecProps when
        // present and from configuration otherwise.
        setNamespaceReplicationInfo(volProps, ecProps);
        setDataReplicationInfo(volProps, ecProps);

        // Topology precedence is the explicit EC topology first, then the frontend volume's
        // topology; with neither, no topology is set.
        if (ecProps.hasEcTopology()) {
            volProps.setTopology(CLDBProto.VolumeTopology.newBuilder().setTopologyRestricted(ecProps.getEcTopology()).build());
        } else if (frontendVolProps.hasTopology()) {
            volProps.setTopology(frontendVolProps.getTopology());
        }

        if (frontendVolProps.hasMetricsEnabled()) {
            volProps.setMetricsEnabled(frontendVolProps.getMetricsEnabled());
        }

        // Labels follow the same precedence: a named ecLabel must resolve to a registered id,
        // otherwise the frontend's label id is inherited. The chosen id is used for both data and
        // name containers.
        Integer volumeLabelId = null;
        if (ecProps.hasEcLabel()) {
            volumeLabelId = StorageLabelManager.getInstance().getLabelId(ecProps.getEcLabel());
            if (volumeLabelId == null) {
                return CLDBProto.VolumeCreateResponse.newBuilder()
                        .setStatus(22)
                        .setErrMsg("ecLabel " + ecProps.getEcLabel() +
                                " has not been registered with CLDB")
                        .build();
            }
        } else if (frontendVolProps.hasLabelId()) {
            volumeLabelId = frontendVolProps.getLabelId();
        }

        if (volumeLabelId != null) {
            volProps.setLabelId(volumeLabelId);
            volProps.setNameCntrLabelId(volumeLabelId);
        }

        /*
         * Set EC schema if defined
         */
        StringBuilder ecPropsErrBuilder = new StringBuilder();
        // The EC scheme, stripe depth, container size and rack reliability all come from the
        // frontend volume's properties, not from ecProps.
        if (populateEcProperties(frontendVolProps, volProps, ecPropsErrBuilder) != 0) {
            return CLDBProto.VolumeCreateResponse.newBuilder()
                    .setErrMsg(ecPropsErrBuilder.toString())
                    .setStatus(22).build();
        }

        // With no topology set, getTopology on the builder returns the default message, so an
        // empty restriction is logged.
        logger.info("Create EC Volume {} ecScheme {} + {} topo: {} Skip WLS for Internal Ops: {}",
                volProps.getVolumeName(),
                volProps.getNumECDataColumns(),
                volProps.getNumECParityColumns(),
                volProps.getTopology().getTopologyRestricted(),
                frontendVolProps.getSkipWireSecurityForTierInternalOps());


        // The create request carries the CLDB's own credentials.
        CLDBProto.VolumeCreateRequest volCreateRequest = CLDBProto.VolumeCreateRequest.newBuilder()
                .setVolProperties(volProps)
                .setCreds(cldbServer.getCldbCreds())
                .build();

        return volumeManager.volumeCreate(null, volCreateRequest);
    }

    /**
     * Each value is overridden on its own. For example, a configured 3 replicas with minimum 2,
     * plus ecProps giving only numReplicas 4, yields a policy of 4 replicas with a guaranteed
     * minimum of 2.
     */
    private void setDataReplicationInfo(
            CLDBProto.VolumeProperties.Builder volProperties, CLDBProto.ECVolumeProperties ecProps) {
        int numReplicas = conf.getEcVolumeNumReplicas();
        if (ecProps.hasNumReplicas()) {
            numReplicas = ecProps.getNumReplicas();
        }

        int minReplicas = conf.getEcVolumeMinReplicas();
        if (ecProps.hasMinReplicas()) {
            minReplicas = ecProps.getMinReplicas();
        }

        CLDBProto.ReplicationPolicy repl =
                CLDBProto.ReplicationPolicy.newBuilder()
                        .setNumReplicas(numReplicas)
                        .setGuaranteedMinReplicas(minReplicas)
                        .build();
        volProperties.setReplicationPolicy(repl);
    }

    /**
     * Uses the same override rule as setDataReplicationInfo, but writes the results to the
     * volume's namespace replica fields instead of a ReplicationPolicy.
     */
    private void setNamespaceReplicationInfo(
            CLDBProto.VolumeProperties.Builder volProperties, CLDBProto.ECVolumeProperties ecProps) {
        int numReplicas = conf.getEcVolumeNamespaceNumReplicas();
        if (ecProps.hasNumNamespaceReplicas()) {
            numReplicas = ecProps.getNumNamespaceReplicas();
        }

        int minReplicas = conf.getEcVolumeNamespaceMinReplicas();
        if (ecProps.hasMinNamespaceReplicas()) {
            minReplicas = ecProps.getMinNamespaceReplicas();
        }
        
        volProperties.setNumNamespaceReplicas(numReplicas);
        volProperties.setGuaranteedMinNamespaceReplicas(minReplicas);
    }

    /**
     * Adds the gateway to the list of EC gateways, replacing older instances of it
     */
    @Override
    public int addGateway(TierGateway gateway) {
        // Returns -1 without touching the queue when the gateway does not list EC_TIER, 17 if the
        // queue rejects the add, and 0 once the gateway is queued.
        List<CLDBProto.TierType> supportedTiers = gateway.getSupportedTiers();
        if (!supportedTiers.contains(CLDBProto.TierType.EC_TIER)) {
            // Gateway announced support for only a different tier
            // Can't add anything
            return -1;
        }

        // Matching is by gateway id, so a re-registered gateway replaces its older entries, along
        // with their stale container group counts, instead of being queued twice.
        synchronized (tierGateways) {
            // Remove older instances of this gateway with now-outdated information.
            final Iterator<TierGateway> iter = tierGateways.iterator();

            while (iter.hasNext()) {
                if (iter.next().getGatewayId() == gateway.getGatewayId()) {
                    iter.remove();
                }
            }

            boolean retval = tierGateways.add(gateway);
            if (!retval) {
                return 17;
            }
        }

        logger.info("Notified about a new EC gateway...gatewayId: {} address: {}",
                gateway.getGatewayId(), Util.printIPAddresses(gateway.getIPAddressList()));

        return 0;
    }

    /**
     * Deletes this gateway instance from list
     */
    @Override
    public void deleteGateway(TierGateway gateway) {
        // Removes at most one element equal to the argument by equals, whereas addGateway drops
        // every entry with the same id.
        synchronized (tierGateways) {
            tierGateways.remove(gateway);
        }

        logger.info("deleting EC gateway from available list...gatewayId: {} address: {}",
                gateway.getGatewayId(), Util.printIPAddresses(gateway.getIPAddressList()));

    }

    public List<Long> getAllGatewaysById() {
        // Takes a snapshot of the queued ids under the lock. PriorityQueue iteration is not
        // sorted, so the ids are not ordered by load.
        List<Long> gatewayList = new ArrayList<>();
        synchronized (tierGateways) {
            final Iterator<TierGateway> iter = tierGateways.iterator();
            while (iter.hasNext()) {
                gatewayList.add(iter.next().getGatewayId());
            }
        }
        return gatewayList;
    }

    @Override
    public void offloadTaskCompleted(int volumeId) {
        // At present, this is meaningless for EC.
    }

    /**
     * Method returns the gateway that should be asked to manage a new container group.
     */
    public TierGateway selectContainerGroupManager() {
        synchronized (tierGateways) {
            if (tierGateways.isEmpty()) {
                logger.info("Empty list of EC gateways/managers...Unable to select a manager");
                return null;
            }

            // Polls gateways from the head, fewest groups first, until one is heartbeating,
            // keeping every polled gateway in addList so it can be put back. For example, with A
            // at 1 group and not heartbeating, B at 2 and C at 5, A and B are polled, B is chosen
            // and raised to 3, and both are re-added, leaving A, B, C. If none is heartbeating,
            // all are re-added and null is returned.
            List<TierGateway> addList = new ArrayList<>();

            // Return the first heartbeating container group manager.
            TierGateway newGw = null;
            while (!tierGateways.isEmpty() && newGw == null) {
                newGw = tierGateways.poll();  // lowest EcCgCount is in the front
                addList.add(newGw);
                if (!newGw.isHeartbeating()) {
                    newGw = null;
                }
            }

            if (newGw != null) {
                // The count is raised while the gateway is out of the queue, so re-adding it
                // places the gateway by its new count.
                newGw.incrementEcContainerGroups();
            }

            // Add back all the manager objects. This rebuilds order too.
            tierGateways.addAll(addList);
            return newGw;
        }
    }

    public void init() {
        /*
         * Look up all available gateways from the registered listeners,
         * and populate our local list
         */
        List<TierGateway> currentGateways = new ArrayList<TierGateway>();
        // The handler fills currentGateways with the gateways already registered. A non-zero
        // result leaves the queue unseeded and is only logged.
        int retval = TierGatewayHandler.getInstance().subscribeForGatewayUpdates(this, currentGateways);
        if (retval == 0) {
            // Add all current listeners to our tierGateways list
            synchronized (tierGateways) {
                for (TierGateway gateway : currentGateways) {
                    // The id check stops a gateway already present in the queue from being added a
                    // second time.
                    if (gateway.getSupportedTiers().contains(CLDBProto.TierType.EC_TIER)
                            && !isGatewayQueued(gateway.getGatewayId())) {
                        tierGateways.add(gateway);
                    }
                }
            }
            // Logs every gateway the handler returned, including any without EC support.
            printEcGatewaysInfo(currentGateways);
        } else {
            logger.warn("Unable to subscribe EC gateway registration notifications. error: {}", retval);
        }
    }

    // Caller must hold the tierGateways lock.
    private boolean isGatewayQueued(long gatewayId) {
        for (TierGateway gw : tierGateways) {
            if (gw.getGatewayId() == gatewayId) {
                return true;
            }
        }
        return false;
    }

    private void printEcGatewaysInfo(List<TierGateway> currentGateways) {
        // Observability : print available gateways at startup
        logger.info("Subscribed for EC gateway registration notifications. Current gateways...");
        for (TierGateway gateway : currentGateways) {
            logger.info("EC gatewayId: {} Addresses: {}", gateway.getGatewayId(), Util.printIPAddresses(gateway.getIPAddressList()));
        }
    }

    /*
     * check for orphaned autocreated ecTier, and delete them
     */
    public void purgeOrphanedAutoECTier() {
        // A tier is removed only when its meta volume is known, at least an hour old and not
        // mounted, its name has the auto-created EC prefix, and no volume is mapped to its id. A
        // failure to list tiers ends the whole pass, while a failure on one tier is logged and the
        // loop moves on.
        List<CLDBProto.TierProperties> tierPropsList = null;
        try {
            tierPropsList = tierManager.getTierList();
        } catch (Exception e) {
            logger.error("purgeOrphanedAutoECTier: Error in getting tierList", e);
            return;
        }

        for (CLDBProto.TierProperties tierProps : tierPropsList) {
            String tierDbVolName = tierProps.getMetaVolumeName();

            CLDBProto.VolumeProperties tierDbVolProps = volumeMap.getVolumePropertiesFromName(tierDbVolName);
            // Tiers whose meta volume is absent from the active volume map are left alone.
            if (tierDbVolProps == null) {
                continue;
            }

            // skip tiers whose meta volume was created less than an hour ago
            if (tierDbVolProps.hasCreateTime()) {
                // One hour is 3,600,000 ms; a meta volume with no create time skips this age
                // check.
                if ((System.currentTimeMillis() - tierDbVolProps.getCreateTime()) < 1 * 60 * 60 * 1000) {
                    continue;
                }
            }

            String tierName = tierProps.getTierName();
            // check if starts with expected prefix
            if (!tierName.startsWith(CLDBProto.DefaultECConstants.getDefaultInstance().getAutoEcTierPrefix())) {
                continue;
            }

            int tierId = tierProps.getTierId();
            try {
                // check if there is any volume associated with this tier
                List<Integer> associatedVolList = ConfigVolumeMappingTable.getInstance("Tier").getVolumeIDs(tierId);

                // A null and an empty mapping list both count as having no associated volumes.
                if(associatedVolList == null || associatedVolList.isEmpty()) {
                   if(tierDbVolProps.getMounted()) {
                       // a mounted meta volume has to be deleted manually
                       logger.error("purgeOrphanedAutoECTier Tier: {} has dbVolume: {} which is mounted, " +
                               "can not purge automatically.", tierName, tierDbVolName);
                   } else {
                       logger.info("purgeOrphanedAutoECTier found one orphaned autoEcTier : " + tierName);
                       // delete tier
                       CLDBProto.TierRemoveRequest tierRemoveReq = CLDBProto.TierRemoveRequest.newBuilder().setTierName(tierName)
                               .setCreds(cldbServer.getCldbCreds()).build();

                       // Removal runs with the CLDB's credentials. A null response, a non-zero
                       // status and an exception are each only logged.
                       CLDBProto.TierRemoveResponse tierRemoveResp = tierManager.tierRemove(null, tierRemoveReq);
                       if (tierRemoveResp == null) {
                           logger.info("purgeOrphanedAutoECTier tier '" + tierName + "' deletion failed.");
                       } else if (tierRemoveResp.getStatus() == 0) {
                           logger.info("purgeOrphanedAutoECTier tier '" + tierName + "' deleted successfully.");
                       } else {
                           logger.info("purgeOrphanedAutoECTier tier '" + tierName + "' deletion failed. resp : " +
                                   (tierRemoveResp.hasErrMsg() ? tierRemoveResp.getErrMsg() : ""));
                       }
                   }
                }
            } catch (Exception e) {
                logger.info("purgeOrphanedAutoECTier tier '" + tierName + "' deletion failed. Exception: " + e);
            }
        }
    }
}

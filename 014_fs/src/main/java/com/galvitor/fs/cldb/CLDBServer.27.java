package com.galvitor.fs.cldb;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * Serves CLDB RPCs such as root container lookup, container removal and client container-failure
 * reports.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
    Topology topology;
    Containers containers;
    ActiveVolumeMap volumeMap;
    ActiveContainersMap containersMap;
    ContainerCommandsQueue cntrCmdsQueue;
    CLDBConfiguration conf;
    private String zkConnectString;
    Security.CredentialsMsg cldbCreds;
    CLDBMetrics metrics;
    /**
     * Shared across RPC threads. It rotates which CLDB port is reported as primary.
     */
    AtomicInteger cntrRootLookupSeq;

    private TedServer tedServer = null;

    private static final Logger LOG;

    /**
     * The caller address for the current RPC thread, used to reorder server lists and pick the
     * client topology.
     */
    private static final ThreadLocal<Common.IPAddress> thrLocalCaller;

    private VolumeManager volumeManager;
    private Cluster cluster;
    private ErrorNotificationHandler errorNotificationHandler;

    private CLDBProto.ContainerRootLookupResponse doContainerRootLookup(CLDBProto.VolumeProperties volProps,
                                                                        String volName,
                                                                        Common.IPAddress requestFrom,
                                                                        String reqCluster,
                                                                        CLDBProto.ContainerRootLookupResponse.Builder resp) {
        // When the test event 1403 is enabled and has a configured return value for this
        // procedure, the lookup stops here with that status.
        if (tedServer != null) {
            if (tedServer.eventEnabled(1403)) {
                Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.ContainerRootLookupProc.getNumber());
                if (ret != null) {
                    return resp.setStatus(ret).build();
                }
            }
        }

        if (volProps == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Unable to lookup root container for volume " + volName + "...Missing volProps");
            }
            return resp.setStatus(2).build();
        }


        if (volProps.getDeleteInProg()) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Unable to lookup root container for volume " + volName + "...Volume deletion in progress");
            }
            return resp.setStatus(2).build();
        }

        CLDBProto.ContainerInfo cinfo = containers.containerLookup(volProps.getRootContainerId());
        if (cinfo == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Unable to lookup root container for volume " + volName + "...Missing ContainerInfo");
            }
            return resp.setStatus(2).build();
        }

        // The server list is reordered for the address stored for the current thread, not for
        // requestFrom.
        CLDBProto.ContainerInfo newCInfo = reOrderAndFilterServerList(cinfo, thrLocalCaller.get());
        // The container is set before the master check, so a status 61 response still carries the
        // filtered container info.
        resp.setContainer(newCInfo);
        resp.setIsMirror(false);

        if ( !newCInfo.hasMServer()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unable to return root container lookup for volume: " + volName +
                    " to caller: " + Util.printIPAddress(requestFrom) +
                    "...Missing master in ContainerInfo");
            }
            return resp.setStatus(61).build();
        }

        // A volume that only has mirror info gets the source cluster name from it, but isMirror
        // stays false.
        if (volProps.getIsMirrorVol() || volProps.hasMirrorInfo()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[root container lookup] Returning info for mirror volume " + volName +
                " for cluster: " + reqCluster + " to caller: " + Util.printIPAddress(requestFrom));
            }
            resp.setSrcClusterName(volProps.getMirrorInfo().getSrcClusterName());
            if (volProps.getIsMirrorVol()) {
                resp.setIsMirror(true);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[root container lookup] Returing info for volume " + volName +
                        " to caller: " + Util.printIPAddress(requestFrom));
            }
            // A plain volume reports the local cluster as its source.
            resp.setSrcClusterName(cluster.getClusterName());
        }

        return resp.setStatus(0).build();

    }

    private CLDBProto.ContainerRootLookupResponse doContainerRootLookupForMirror(List<CLDBProto.VolumeProperties> mirrorVolProps,
                                                                                 String volName,
                                                                                 Common.IPAddress requestFrom,
                                                                                 String reqCluster,
                                                                                 CLDBProto.ContainerRootLookupResponse.Builder resp) {
        // Holds the reason the most recent mirror was skipped. It becomes the status when no
        // mirror is usable.
        int savedError = 0;

        for( CLDBProto.VolumeProperties volProps : mirrorVolProps) {
            int rootContainerId = volProps.getRootContainerId();

            CLDBProto.ContainerInfo cinfo = containers.containerLookup(rootContainerId);
            if (cinfo == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("ContainerRootLookup: VOLNAME: " + volName +
                            " REQFROM: " + Util.printIPAddress(requestFrom) +
                            " RootContainer " + rootContainerId + " not found, skipping mirror");
                }
                savedError = 2;
                continue;
            }
            CLDBProto.ContainerInfo newCInfo = reOrderAndFilterServerList(cinfo, thrLocalCaller.get());
            if ( !newCInfo.hasMServer()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("ContainerRootLookup: VOLNAME: " + volName +
                            " REQFROM: " + Util.printIPAddress(requestFrom) +
                            " RootContainer does not have Master, skipping mirror");
                }
                savedError = 61;
                continue;
            }

            resp.addMirrorContainers(newCInfo);
            resp.addMirrorVolProps(volProps);

            // Send only a subset of the mirror containers in the response, at most 20
            if (resp.getMirrorContainersList().size() >= 20) {
                break;
            }
        }

        if (resp.getMirrorContainersList().size() == 0) {
            return resp.setStatus(savedError).build();
        }
        // The first usable mirror becomes the primary container of the response.
        resp.setContainer(resp.getMirrorContainers(0));
        if (LOG.isDebugEnabled()) {
            LOG.debug("ContainerRootLookup: VOLNAME: " + volName +
                    " SrcClusterName: " + reqCluster +
                    " REQFROM: " + Util.printIPAddress(requestFrom) +
                    " Return status 0");
        }
        resp.setIsMirror(true);

        // The source cluster name comes from the first mirror in the input list, even when that
        // mirror was skipped.
        resp.setSrcClusterName(mirrorVolProps.get(0).getMirrorInfo().getSrcClusterName());
        return resp.setStatus(0).build();

    }


    public CLDBProto.ContainerRootLookupResponse containerRootLookup(CLDBProto.ContainerRootLookupRequest req,
                                                                     Common.IPAddress requestFrom) {
        CLDBProto.ContainerRootLookupResponse.Builder resp = CLDBProto.ContainerRootLookupResponse.newBuilder().
                setCreds(cldbCreds);
        CLDBProto.VolumeProperties volProps;

        // Counted for every request, before any lookup can fail.
        updateRootLookupStats(req, requestFrom);

        if (req.getWantClientTopo()) {
            String topo = getClientTopology(thrLocalCaller.get());
            if (topo != null) {
                resp.setClientTopo(topo);
            }
        }
        // The ZooKeeper connect string is sent only when it is requested and known.
        if (req.hasNeedZkInfo() && zkConnectString != null) {
            resp.setZkConnectString(zkConnectString);
        }
        if (req.getWantCldbIps()) {
            List<Common.IPPort> activecldbs = new ArrayList<Common.IPPort>();
            List<Common.IPPort> inactivecldbs = new ArrayList<Common.IPPort>();
            List<Common.IPPort> externalCldbs = new ArrayList<Common.IPPort>();
            List<Common.IPPort> externalInactiveCldbs = new ArrayList<Common.IPPort>();
            getAllCLDBIps(activecldbs, inactivecldbs, externalCldbs, externalInactiveCldbs);
            // Rotation must happen before the entries are copied into the response. External CLDB
            // lists are never rotated.
            randomizePortsOfCLDB(activecldbs, inactivecldbs);
            for (Common.IPPort ipPort : activecldbs) {
                resp.addIpPorts(ipPort);
            }
            // Inactive CLDBs go into both lists, so ipPorts covers every CLDB and
            // unreachableIpPorts marks the subset that is down.
            for (Common.IPPort ipPort : inactivecldbs) {
                resp.addIpPorts(ipPort);
                resp.addUnreachableIpPorts(ipPort);
            }
            for (Common.IPPort ipPort : externalCldbs) {
                resp.addExternalIPPorts(ipPort);
            }
            for (Common.IPPort ipPort : externalInactiveCldbs) {
                resp.addExternalIPPorts(ipPort);
                resp.addUnreachableExtIPPorts(ipPort);
            }

            if (LOG.isDebugEnabled()) {
                logCLDBIps(activecldbs, inactivecldbs, externalCldbs, externalInactiveCldbs);
            }

        }
        LOG.debug("containerRootLookup wantCldbIps {} ipPortCount: {} unReachableIPPortCount: {} ExternalIpPortCount: {} ExternalUnreachableIPPortCount: {}",
                req.getWantCldbIps(), resp.getIpPortsCount(),
                resp.getUnreachableIpPortsCount(),
                resp.getExternalIPPortsCount(),
                resp.getUnreachableExtIPPortsCount());
        String volName = req.getRootPath();

        // Without a source cluster in the request, the local cluster name is assumed.
        String reqCluster = req.hasSrcClusterName() ? req.getSrcClusterName() : cluster.getClusterName();
        List<CLDBProto.VolumeProperties> mirrorVolumes = new ArrayList<>();
        List<CLDBProto.VolumeProperties> promotedVolumes = new ArrayList<>();

        // In the mirror path, mirrors win over promoted volumes. In the plain path below, promoted
        // volumes win over mirrors.
        if (req.getWantMirror()) {
            volProps = null;
            volumeManager.getVolumeMirrorPropertiesFromName(volName, reqCluster, mirrorVolumes, promotedVolumes);
            if (mirrorVolumes.size() == 0 && promotedVolumes.size() == 0) {
                // The local read-write volume is used only when the requested source cluster is
                // this cluster. Otherwise volProps stays null and the lookup answers with status
                // 2.
                if (reqCluster.equals(cluster.getClusterName())) {
                    LOG.debug("ContainerRootLookup : Could not find mirror volume for srcVolume: {} srcCluster: {} trying to retrieve rw volume on local cluster", volName, reqCluster);
                    volProps = volumeManager.getVolumePropertiesFromName(volName);
                }
                return doContainerRootLookup(volProps, volName, requestFrom, reqCluster, resp);
            } else if (mirrorVolumes != null && mirrorVolumes.size() > 0) {
                return doContainerRootLookupForMirror(mirrorVolumes, volName, requestFrom, reqCluster, resp);
            } else if (promotedVolumes != null && promotedVolumes.size() > 0) {
                //Need to pick up the volume with minimum id while looking up root cntnr. for original volume
                volProps = getVolumeWithMinId(promotedVolumes);
                return doContainerRootLookup(volProps, volName, requestFrom, reqCluster, resp);
            } else{
                return doContainerRootLookup(volProps, volName, requestFrom, reqCluster, resp);
            }
        } else {
            // A plain lookup tries the volume name directly first. Mirror and promoted volumes are
            // searched only when no such volume exists.
            volProps = volumeManager.getVolumePropertiesFromName(volName);
            if (volProps != null) {
                return doContainerRootLookup(volProps, volName, requestFrom, reqCluster, resp);
            }

            //check again if its an original volume that has changed to mirror volume
            volumeManager.getVolumeMirrorPropertiesFromName(volName, reqCluster, mirrorVolumes, promotedVolumes);
            if (promotedVolumes != null && promotedVolumes.size() > 0) {
                //Need to pick up the volume with minimum id while looking up root cntnr. for promoted volume
                LOG.debug("looking up root container for the promoted volume with minimum id...original volume: {}", volName);
                return doContainerRootLookup(getVolumeWithMinId(promotedVolumes), volName, requestFrom, reqCluster, resp);
            } else if (mirrorVolumes != null && mirrorVolumes.size() > 0) {
                LOG.debug("looking up root container for the mirror volume with minimum id...original volume: {}", volName);
                return doContainerRootLookupForMirror(mirrorVolumes, volName, requestFrom, reqCluster, resp);
            }

            // volProps is null here, so this always answers with status 2.
            return doContainerRootLookup(volProps, volName, requestFrom, reqCluster, resp);
        }
    }

    private void updateRootLookupStats(CLDBProto.ContainerRootLookupRequest req, Common.IPAddress requestFrom) {

        metrics.containerLookup.inc();
        boolean isAtimeSupported = false;

        if (LOG.isDebugEnabled()) {
            LOG.debug("updateRootLookupStats, from: " + Util.printIPAddress(requestFrom) +
                    " size: " + req.getSupportedFeaturesList().size() + " elements: " + req.getSupportedFeaturesList().toString());
        }

        // A repeated feature string increments containerRLFrom62 once per occurrence. The 6.2
        // feature set also implies atime support.
        for (String sFeature : req.getSupportedFeaturesList()) {
            if (sFeature.equals(Common.MapRClusterDefaults.getDefaultInstance().getFeatureSet62())) {
                metrics.containerRLFrom62.inc();
                isAtimeSupported = true;
            } else if ( sFeature.equals(Common.MapRClusterDefaults.getDefaultInstance().getNamedFeatureAtime())) {
                isAtimeSupported = true;
            }
        }
        // Incremented at most once per request, and only when neither feature is present.
        if (!   isAtimeSupported) {
            metrics.containerRLFromAtimeUnsupported.inc();
        }
    }

    /**
     * Rewrites each entry in the caller's list, in place. The entry's port is taken as the first
     * of numRpcThreads consecutive ports. For example, with base port P, 3 threads and index 1,
     * the entry gets port P+1 and additional ports P and P+2, in that order.
     */
    private void randomizeIPPortList(List<Common.IPPort> ipPortList, int defaultPortIdx) {

        int numRpcThreads = conf.getNumRpcThreads();
        List<Common.IPPort> newIPPortList = new ArrayList<Common.IPPort>(ipPortList.size());
        Common.IPPort.Builder newIpPort;
        List<Integer> additionalPorts = new ArrayList<Integer>(numRpcThreads - 1);

        for (Common.IPPort ipPort : ipPortList) {

            newIpPort = Common.IPPort.newBuilder(ipPort);
            newIpPort.setPort(ipPort.getPort() + defaultPortIdx);
            additionalPorts.clear();
            for (int i = 0 ; i < numRpcThreads; i++) {
                if (i != defaultPortIdx) {
                    additionalPorts.add(ipPort.getPort() + i);
                }
            }
            newIpPort.addAllAdditionalPorts(additionalPorts);
            newIPPortList.add(newIpPort.build());
        }
        // The list is refilled, not replaced, because the caller holds the same list objects and
        // adds them to the response afterwards.
        ipPortList.clear();
        ipPortList.addAll(newIPPortList);
        return;
    }

    private void randomizePortsOfCLDB(List<Common.IPPort> activecldbs,
                                      List<Common.IPPort> inactivecldbs) {
        int numRpcThreads = conf.getNumRpcThreads();
        // With a single RPC thread the lists are left as they are and no additional ports are
        // added.
        if (numRpcThreads == 1) {
            return ;
        }

        // Each root lookup advances the shared counter, so successive callers get a different
        // primary port. For example, with 4 RPC threads and the counter reaching 6, the index is 6
        // % 4 = 2.
        int defaultPortIdx = cntrRootLookupSeq.incrementAndGet() % numRpcThreads;

        randomizeIPPortList(activecldbs, defaultPortIdx);
        randomizeIPPortList(inactivecldbs, defaultPortIdx);
        return ;
    }

    void logCLDBIps(List<Common.IPPort> activecldbs,
                    List<Common.IPPort> inactivecldbs,
                    List<Common.IPPort> externalCldbs,
                    List<Common.IPPort> externalInactiveCldbs) {
        if (LOG.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            List<Integer> portsList = new ArrayList<>();
            sb.append("Active CLDBs: ");
            for (Common.IPPort ipPort : activecldbs) {
                portsList.addAll(ipPort.getAdditionalPortsList());
                // The primary port is put at the front, so each printed port list starts with it.
                // The list is cleared and reused for each entry.
                portsList.add(0, ipPort.getPort());
                sb.append(Util.printIpAddrListAndPortListInfo(Util.getIpAddrListFromIp(ipPort.getHostsList(),ipPort.getHostIpAddrsList()),portsList));
                portsList.clear();
            }
            sb.append("InActive CLDBs: ");
            for (Common.IPPort ipPort : inactivecldbs) {
                portsList.addAll(ipPort.getAdditionalPortsList());
                portsList.add(0, ipPort.getPort());
                sb.append(Util.printIpAddrListAndPortListInfo(Util.getIpAddrListFromIp(ipPort.getHostsList(),ipPort.getHostIpAddrsList()),portsList));
                portsList.clear();
            }
            sb.append("external CLDBs: ");
            for (Common.IPPort ipPort : externalCldbs) {
                portsList.addAll(ipPort.getAdditionalPortsList());
                portsList.add(0, ipPort.getPort());
                sb.append(Util.printIpAddrListAndPortListInfo(Util.getIpAddrListFromIp(ipPort.getHostsList(),ipPort.getHostIpAddrsList()),portsList));
                portsList.clear();
            }
            sb.append("external InActive CLDBs: ");
            for (Common.IPPort ipPort : externalInactiveCldbs) {
                portsList.addAll(ipPort.getAdditionalPortsList());
                portsList.add(0, ipPort.getPort());
                sb.append(Util.printIpAddrListAndPortListInfo(Util.getIpAddrListFromIp(ipPort.getHostsList(),ipPort.getHostIpAddrsList()),portsList));
                portsList.clear();
            }
            LOG.debug("ContainerRootLookup: CLDB Info being sent is " + sb.toString());
        }
    }

    /**
     * Returns null for a null or empty list. When several volumes share the smallest id, the first
     * one in the list is kept.
     */
    private CLDBProto.VolumeProperties getVolumeWithMinId(List<CLDBProto.VolumeProperties> volumeProperties ){
        if (volumeProperties==null || volumeProperties.isEmpty())
            return null;
        CLDBProto.VolumeProperties volProps=null;
        int minVolId=Integer.MAX_VALUE;
        for( CLDBProto.VolumeProperties volumeProps : volumeProperties){
            if( volumeProps.getVolumeId()< minVolId){
                volProps=volumeProps;
                minVolId=volumeProps.getVolumeId();
            }
        }
        return volProps;
    }

    private CLDBProto.ContainerRemoveResponse removeContainer(RpcCallContext c, CLDBProto.ContainerRemoveRequest req,
                                                              Common.IPAddress requestFrom) {
        int volumeId = req.getVolumeId();
        CLDBProto.ContainerRemoveResponse.Builder resp = CLDBProto.ContainerRemoveResponse.newBuilder().
                setCreds(cldbCreds);
        CLDBProto.VolumeProperties volProps;

        // Without forceRemove set to true, nothing is removed and status 0 is returned.
        if (req.hasForceRemove() && req.getForceRemove()) {
            VolumeInfoInMemory volInfo = null;
            // The volume lock covers only the reads and the permission checks. It is released
            // before the container is looked up and deleted.
            volumeMap.volumesLock.lock(volumeId);
            try{
                volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
                if (volInfo == null) {
                    return resp.setStatus(1).build();
                }
                volProps = volumeMap.getVolumeProperties(volumeId);

                // Construct client credentials
                Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds()? req.getCreds() : null);

                /* Reject if no credentials or no permission on the volume */
                if (creds == null || !volumeManager.canPerformAction(volProps, creds, SecurityCommandHelper.VOLUME_CONTAINER_CREATE_DELETE_MASK, null)) {
                    return resp.setStatus(1).build();
                }

                // Read-only volumes reject removal, except mirror volumes, which are read-only and
                // still allow it.
                if (volProps.getReadOnly() && !volProps.getIsMirrorVol()) {
                    LOG.debug("ContainerRemove volume {} Readonly Volume, unable to remove container", volProps.getVolumeName());
                    return resp.setStatus(13).build();
                }
            }finally {
                volumeMap.volumesLock.unlock(volumeId);
            }
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(req.getContainerId());
            if (cInfo == null) {
                return resp.setStatus(2).build();
            }

            /* Only containers of the volume checked above may be removed */
            if (cInfo.getVolumeId() != volumeId) {
                LOG.debug("ContainerRemove container {} does not belong to volume {}", req.getContainerId(), volumeId);
                return resp.setStatus(1).build();
            }

            /*
             * Remove the container from the assign cache of its master.
             */
            if (cInfo.hasMServer()) {
                volumeMap.removeContainerFromAssignCache(req.getVolumeId(),
                        req.getContainerId(),
                        cInfo.getMServer().getServerId(),
                        cInfo.getMServer().getSpInfo().getSpId());

            }

            // cInfo is the message read before deletion, so its server lists are still available
            // for the delete commands below.
            containers.deleteContainer(cInfo, true, false);
            List<Common.Server> servers = new ArrayList<Common.Server>();
            servers.addAll(cInfo.getAServersList());
            servers.addAll(cInfo.getIServersList());
            servers.addAll(cInfo.getUServersList());

            for (Common.Server server : servers) {
                FileServer fs = topology.getFileServerFromId(server.getServerId());
                // Servers no longer in the topology get no delete command.
                if (fs != null) {
                    CLDBProto.FileServerCommand delCmd =
                            ContainerUtils.makeFileServerCommandContainerDelete(cInfo.getContainerId(),
                                                                                server.getSpInfo().getSpId(),
                                                                                true);
                    cntrCmdsQueue.addFileServerWorkUnit(
                            server.getSpInfo().getSpId(),
                            delCmd);
                }
            }
            if (volInfo != null) {
                volInfo.decrNumContainers(cInfo.getContainerType());
            }
        }

        return resp.setStatus(0).build();
    }
    private CLDBProto.ContainerOnFileServerFailResponse processContainerErrorNotification(RpcCallContext c, CLDBProto.ContainerOnFileServerFailRequest req, Common.IPAddress requestFrom) {
        metrics.numClientContainerFailureReports.inc();
        // Construct client credentials
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

        // Credentials are checked only when security is enabled. The failure-report counter is
        // incremented before this check, so rejected reports are counted too.
        if (isSecurityEnabled() && (creds == null || !isValidClient(creds))) {
            return CLDBProto.ContainerOnFileServerFailResponse.newBuilder()
                    .setCreds(cldbCreds)
                    .setStatus(1).build();
        }
        CLDBProto.ContainerInfo cInfo = containers.containerLookup(req.getContainerId());
        if (cInfo == null) {
            return CLDBProto.ContainerOnFileServerFailResponse.newBuilder()
                    .setStatus(2).build();
        } else {
           // Known containers are handed to the error notification handler, which builds the whole
           // response.
           return errorNotificationHandler.processWriteFailureReportFromClients(req, requestFrom);
        }
    }
}

/*
 * Builds the protobuf commands the CLDB sends to file servers, plus a few related helpers. Each
 * factory fills one nested request message, such as an invalidate, delete, snapshot restore,
 * resync, reconnect or snapshot create, and wraps it in a FileServerCommand whose work type
 * matches the nested field that was set. Most per-container commands also copy the container id
 * onto the outer command, while the volume-level and server-level commands do not. The methods
 * keep no state of their own: only createInitialKvStoreContainerInfo reads the shared CLDB
 * configuration, and maxContainersPerCreate reads the default shared config limits. Some methods
 * return a built message and others return a builder, so the caller can add fields before
 * building.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.List;

public class ContainerUtils {

  /**
   * Identity with only the container id and storage pool id; the volume id is left unset.
   */
  private static Common.ContainerIdentity makeContainerIdentity(
      int containerId, String spid) {
    return Common.ContainerIdentity.newBuilder()
                                   .setCid(containerId)
                                   .setSpId(spid)
                                   .build();
  }

  /**
   * Same identity with the volume id also set; only the snapshot-restore command uses this form.
   */
  private static Common.ContainerIdentity makeContainerIdentityWithVolume(
      int containerId, int volId, String spid) {
    return Common.ContainerIdentity.newBuilder()
        .setCid(containerId)
        .setVolId(volId)
        .setSpId(spid)
        .build();
  }

  /**
   * Public form that always sends 0 for nSkipSendingInACR.
   */
  public static CLDBProto.FileServerCommand makeFileServerCommandInValidContainer(
      int containerId, String spid) {
    return ContainerUtils.makeFileServerCommandInValidContainer(containerId, spid, 0);
  }

  /**
   * The container id goes both into the nested identity and onto the outer command, and
   * nSkipSendingInACR is copied through unchanged.
   */
  static CLDBProto.FileServerCommand makeFileServerCommandInValidContainer(
      int containerId, String spId, int nSkipSendingInACR) {
    CLDBProto.FSContainerInvalid invalidContainer =
        CLDBProto.FSContainerInvalid.newBuilder()
        .setContainer(ContainerUtils.makeContainerIdentity(containerId, spId))
        .setNSkipSendingInACR(nSkipSendingInACR)
        .build();
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.CONTAINER_INVALID)
        .setContainerInvalid(invalidContainer)
        .setContainerId(containerId)
        .build();
  }

  /**
   * The delete message carries exactly one container identity, even though the field is repeated;
   * deleteSnapshotContainers is passed through unchanged.
   */
  static CLDBProto.FileServerCommand makeFileServerCommandContainerDelete(
      int containerId, String spid, boolean deleteSnapshotContainers) {
    CLDBProto.FSContainerDel delContainers =
        CLDBProto.FSContainerDel.newBuilder()
        .setDeleteSnapshotContainers(deleteSnapshotContainers)
        .addContainers(makeContainerIdentity(containerId, spid))
        .build();
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.CONTAINER_DELETE)
        .setContainerDeleteId(delContainers)
        .setContainerId(containerId)
        .build();
  }

  static CLDBProto.FileServerCommand makeFileServerCommandContainerSnapRestore(int containerId,
      int volId, String spid, int snapshotId, String snapshotName, boolean isSnapOrphanFidValid,
      long snapshotRestoreEpoch) {
    // Kept as a builder rather than built at once, so the optional snapshot name can be added
    // below.
    CLDBProto.FSContainerSnapRestore.Builder restoreContainersBuild =
        CLDBProto.FSContainerSnapRestore.newBuilder()
        .addContainers(makeContainerIdentityWithVolume(containerId, volId, spid))
        .setSnapshotId(snapshotId)
        .setIsSnapOrphanFidValid(isSnapOrphanFidValid)
        .setSnapshotRestoreEpoch(snapshotRestoreEpoch);

    // A null name leaves the field unset, because protobuf string setters throw on null.
    if (snapshotName != null) {
      restoreContainersBuild.setSnapshotName(snapshotName);
    }
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.CONTAINER_SNAPSHOT_RESTORE)
        .setContainerSnapRestoreId(restoreContainersBuild.build())
        .setContainerId(containerId)
        .build();
  }

  /**
   * The volume id is stored as the ContainerMap id, and the replicas keep their per-storage-pool
   * grouping; no outer container id is set because the command covers a whole volume.
   */
  static CLDBProto.FileServerCommand makeFileServerCommandVolumeContainersVerifyDownstream(
      int volumeId, List<Common.ContainersOnStoragePool> verifyReplicas) {
    CLDBProto.ContainerMap cidMap = CLDBProto.ContainerMap.newBuilder()
                                        .setId(volumeId)
                                        .addAllSpContainers(verifyReplicas)
                                        .build();
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.CONTAINER_VERIFY_REPLICA)
        .setVolumeMissingReplicasVerify(cidMap)
        .build();
  }

  /**
   * Uses the same ContainerMap shape as the downstream verify, but with a different work type and
   * a different command field, so the two must not be swapped.
   */
  static CLDBProto.FileServerCommand makeFileServerCommandVolumeContainersVerifyMissing(
      int volumeId,
      List<Common.ContainersOnStoragePool> containers) {
    CLDBProto.ContainerMap cidMap = CLDBProto.ContainerMap.newBuilder()
                                        .setId(volumeId)
                                        .addAllSpContainers(containers)
                                        .build();
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.VOLUME_CONTAINERS_MISSING_VERIFY)
        .setVolumeContainersMissingVerify(cidMap)
        .build();
  }

  /**
   * Returns a builder with no container set; makeBecomeMasterCommand sets the container and builds
   * it, so the two are called in that order.
   */
  static CLDBProto.FSMasterForContainer.Builder makeFSMasterForContainer(boolean epochUpdated,
      Common.ContainerReplType replType,
      boolean ifClean) {
    return CLDBProto.FSMasterForContainer.newBuilder()
        .setEpochUpdated(epochUpdated)
        .setReplType(replType)
        .setIfClean(ifClean);
  }

  static CLDBProto.FileServerCommand makeBecomeMasterCommand(int containerId, String spId,
      CLDBProto.FSMasterForContainer.Builder master) {
    // Mutates the caller's builder, so a builder reused for a second container has its container
    // identity overwritten.
    master.setContainer(ContainerUtils.makeContainerIdentity(containerId, spId));
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.SERVER_MASTER_FOR_CONTAINER)
        .setMasterForContainer(master.build())
        .setContainerId(containerId)
        .build();
  }

  /**
   * Returns a copy of the server with topology, storage-pool info and hostnames dropped, and every
   * other field kept; clearing the IPs on the new builder does not touch s, so the loop still
   * reads the original list.
   */
  static Common.Server stripServerForResync(Common.Server s) {
    Common.Server.Builder newS = Common.Server.newBuilder(s).clearTopology().clearSpInfo().clearIps();
    // IPs are re-added in their original order, each with only its hostname cleared.
    for (int i = 0; i < s.getIpsCount(); i++) {
      Common.IPAddress ipB =
          Common.IPAddress.newBuilder(s.getIpsList().get(i)).clearHostname().build();
      newS.addIps(ipB);
    }
    return newS.build();
  }

  /**
   * Returns a builder so the caller can still change the command before building it; the master
   * server is stripped first by stripServerForResync.
   */
  static CLDBProto.FileServerCommand.Builder makeFileServerCommandResyncContainer(int containerId,
      String spId, Common.Server resyncMaster, Common.ContainerReplType replType,
      boolean resyncSnapshotContainers, boolean epochMatches, int sizeMB) {
    CLDBProto.FileServerContainerResync.Builder resyncB =
        CLDBProto.FileServerContainerResync.newBuilder()
        .setContainer(makeContainerIdentity(containerId, spId))
        .setResyncMasterServer(stripServerForResync(resyncMaster))
        .setResyncSnapshotContainers(resyncSnapshotContainers)
        .setEpochMatches(epochMatches)
        .setReplType(replType);
    // A negative sizeMB leaves the size field unset; zero and above are sent.
    if(sizeMB >= 0) {
      resyncB.setSizeMB(sizeMB);
    }

    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.SERVER_RESYNC)
        .setResync(resyncB)
        .setContainerId(containerId);
  }

  /**
   * Defaults isFastReconnect to false.
   */
  static CLDBProto.FileServerCommand.Builder makeFileServerCommandReconnect(int containerId,
      String spid, Common.Server reConnectTo, Common.Server oldServer,
      Common.ContainerReplType replType) {
    return makeFileServerCommandReconnect(containerId, spid, reConnectTo, oldServer, replType, false);
  }

  public static CLDBProto.FileServerCommand.Builder makeFileServerCommandReconnect(int containerId,
      String spId, Common.Server reConnectTo, Common.Server oldServer,
      Common.ContainerReplType replType, boolean isFastReconnect) {

    // reConnectTo becomes the destination and oldServer the server being replaced; unlike resync,
    // both servers are sent unstripped.
    CLDBProto.FSReconnectToRequest reconnect =
        CLDBProto.FSReconnectToRequest.newBuilder()
        .setContainer(makeContainerIdentity(containerId, spId))
        .setDestinationServer(reConnectTo)
        .setReplaceServer(oldServer)
        .setReplType(replType)
        .setIsFastReconnect(isFastReconnect)
        .build();
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.SERVER_RECONNECT)
        .setNodeReconnectTo(reconnect)
        .setContainerId(containerId);

  }

  /**
   * Carries only the work type, with no payload and no container id.
   */
  public static CLDBProto.FileServerCommand makeFileServerRegisterRequest() {
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.SERVER_REGISTRATION)
        .build();
  }

  /**
   * Uses the SHUTDOWN_NO_LICENSE work type, and errMsg is the only payload.
   */
  public static CLDBProto.FileServerCommand makeFileServerShutdownRequest(String errMsg) {
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.SHUTDOWN_NO_LICENSE)
        .setErrMsg(errMsg)
        .build();
  }

  static CLDBProto.FileServerCommand makeFileServerVolumeProperties(Common.FSVolumeProperties volProps) {
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.VOLUME_PROPERTIES)
        .setVolProps(volProps)
        .build();
  }

  /**
   * The initial record for the kvstore container takes its container and volume ids from the
   * configuration, fixes the latest epoch at 3, and marks it as a STAR-replicated namespace
   * container.
   */
  public static CLDBProto.ContainerInfo createInitialKvStoreContainerInfo() {
    CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    return CLDBProto.ContainerInfo.newBuilder()
        .setContainerId(conf.getKvStoreCID())
        .setVolumeId(conf.getKvStoreVID())
        .setLatestEpoch(3)
        .setNameContainer(true)
        .setContainerType(CLDBProto.ContainerType.NameSpaceContainer)
        .setType(Common.ContainerReplType.STAR)
        .build();
  }

  /**
   * The root container identity is built from rootContainerId and spId; the expiry is passed
   * through as given, and no outer container id is set.
   */
  public static CLDBProto.FileServerCommand makeFileServerCommandSnapshotCreate(
      int volumeId, String snapshotName, int rootContainerId,
      String spId,
      boolean mirrorSnapshot, long expiry) {
    CLDBProto.FSVolumeCreateSnapshot snapCreate =
        CLDBProto.FSVolumeCreateSnapshot.newBuilder()
        .setSnapshotName(snapshotName)
        .setVolumeId(volumeId)
        .setRwRootContainer(makeContainerIdentity(rootContainerId, spId))
        .setIsMirrorSnapshot(mirrorSnapshot)
        .setExpirationTime(expiry).build();
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.VOLUME_CREATE_SNAPSHOT)
        .setVolsnap(snapCreate)
        .build();
  }

  static CLDBProto.FileServerCommand makeFileServerCommandNoCompressList(String noCompressList) {
    return CLDBProto.FileServerCommand.newBuilder()
        .setWork(CLDBProto.FileServerCommand.FileServerWork.NOCOMPRESS_LIST_UPDATED)
        .setNoCompressList(noCompressList)
        .build();
  }

  /**
   * Integer division of the transaction limit by replFactor + 4; for example, a limit of 100 with
   * replFactor 3 gives 100 / 7 = 14 containers.
   */
  public static int maxContainersPerCreate(int replFactor) {
    int maxUpdates = Common.MapRSharedConfigInfo.getDefaultInstance().getMaxKvStoreOpsInTransaction();
    // every container requires replFactor + 4 kvstore updates in a transaction
    int updatesPerContainer = replFactor + 4;
    return maxUpdates/updatesPerContainer;
  }
}

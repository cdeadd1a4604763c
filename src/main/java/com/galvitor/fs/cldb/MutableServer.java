/*
 * Wraps one replica's Common.Server record for a container, so its epoch, state, fileserver id and
 * flags can be changed in place and then turned into a new protobuf by build. The constructor
 * copies the fields out of the record and looks up any pending fileserver command for the storage
 * pool and container; every construction also sets the static configuration and topology used by
 * build and getServerWithIps. build merges the mutable fields back, restores the address lists
 * captured at construction if asked to, and, for the active list, stamps a role-assigned time when
 * the state differs from the original record.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;

public class MutableServer
{
  private Common.Server server;
  /**
   * The record as given to the constructor, never replaced, so addInMemoryMetaData compares states
   * against it.
   */
  private Common.Server oldServer;
  private int epoch;
  private Common.Server.ReplicaState state;
  private boolean fixedByFsck;
  private boolean deleteAfterRepl;
  private long fsid;
  private CLDBProto.FileServerCommand.FileServerWork work;
  private CLDBProto.FileServerCommand cmd;
  /**
   * Set from the record at construction and refreshed by build; getResync also reports true while
   * the state is RESYNC.
   */
  private boolean resync;
  /**
   * Address lists captured at construction and re-added by build only when keepIps is set;
   * getServerWithIps updates the held record but not these lists.
   */
  private List<Common.IPAddress> ips;
  private List<Integer> secondaryPorts;
  /**
   * Holds the external IP list followed by the external IPv6 list; build emits both together as
   * external IPs.
   */
  private List<Common.IPAddress> externalIps;
  private List<Integer> externalPorts;
  private List<Integer> rdmaPorts;
  private int containerId;
  private String spid;
  /**
   * Static and reassigned by every constructor call, so it is set before any instance method uses
   * it.
   */
  private static CLDBConfiguration conf;
  private static Topology topology;
  private int cTime;

  public boolean getResync()
  {
    if (this.state == Common.Server.ReplicaState.RESYNC) {
      return true;
    }
    return this.resync;
  }

  CLDBProto.FileServerCommand.FileServerWork getWork() {
    return this.work;
  }

  CLDBProto.FileServerCommand getCmd() {
    return this.cmd;
  }

  boolean getDeleteAfterRepl()
  {
    return this.deleteAfterRepl;
  }

  void setDeleteAfterRepl(boolean val)
  {
    this.deleteAfterRepl = val;
  }

  public long getFileServerId()
  {
    return this.fsid;
  }

  /**
   * Also writes the id into the held record, and returns early if the id is unchanged; setFsid, by
   * contrast, changes only the field.
   */
  void setFileServerId(long newFsid)
  {
    if (newFsid == this.fsid) {
      return;
    }

    this.fsid = newFsid;

    this.server = Common.Server.newBuilder(this.server).setServerId(newFsid).build();
  }

  void setFixedByFsck(boolean fixedByFsck)
  {
    this.fixedByFsck = fixedByFsck;
  }

  boolean getFixedByFsck()
  {
    return this.fixedByFsck;
  }

  void setEpoch(int epoch)
  {
    this.epoch = epoch;
  }

  int getEpoch() {
    return this.epoch;
  }

  /**
   * Pre-increments and returns the new value; for example, epoch 4 becomes 5 and 5 is returned.
   */
  int updateEpoch()
  {
    return ++this.epoch;
  }

  Common.Server.ReplicaState getState() {
    return this.state;
  }

  void setState(Common.Server.ReplicaState state) {
    this.state = state;
  }

  long getServerId() {
    return getFileServerId();
  }

  public String getSpid()
  {
    return this.spid;
  }

  List<Common.IPAddress> getIPAddresses()
  {
    return this.server.getIpsList();
  }

  @Deprecated
  Common.IPAddress getIPAddress()
  {
    return Util.getIPAddress(this.server, false);
  }

  public Common.Server getServer() {
    return this.server;
  }

  /**
   * When the held record has no IPs, it copies the IPs and port lists from the topology's
   * fileserver properties and keeps the result as the held record, so later calls and
   * getIPAddresses see them.
   */
  Common.Server getServerWithIps() {
    if (this.server.getIpsList().size() == 0) {
      CLDBProto.FileServerProperties fsProps = topology.getFileServerProperties(getServerId());
      Common.Server tmpS = Common.Server.newBuilder(this.server).clearIps().addAllIps(fsProps.getIpsList()).clearSecondaryPorts().addAllSecondaryPorts(fsProps.getSecondaryPortsList()).clearExternalIPs().addAllExternalIPs(fsProps.getExternalIpsList()).clearExternalPorts().addAllExternalPorts(fsProps.getExternalPortsList()).clearRdmaPorts().addAllRdmaPorts(fsProps.getRdmaPortsList()).build();

      this.server = tmpS;
    }

    return this.server;
  }

  /**
   * Resync is true if the state is RESYNC or the command queue holds a pending resync for this
   * pool and container; the result is also cached in the resync field.
   */
  Common.Server build(boolean keepIps, boolean inActiveList) {
    boolean inResync = this.state == Common.Server.ReplicaState.RESYNC;
    if (!inResync) {
      inResync = ContainerCmdsQueue.getInstance().hasPendingResyncCommand(this.spid, this.containerId);
    }
    this.resync = inResync;

    // Starts from the held record and clears the topology, address lists and ctime, so only what
    // is added below ends up in the result.
    Common.Server.Builder result = Common.Server.newBuilder(this.server).setEpoch(this.epoch).setServerId(this.fsid).clearTopology().clearIps().clearSecondaryPorts().clearRdmaPorts().clearExternalIPs().clearExternalPorts().clearCtime();

    if (this.fixedByFsck)
      result.setFixedByFsck(true);
    else {
      result.clearFixedByFsck();
    }
    if (inResync)
      result.setResync(true);
    else {
      result.clearResync();
    }
    // VALID is encoded as having no state, which matches addInMemoryMetaData reading a missing
    // state as VALID.
    if (this.state != Common.Server.ReplicaState.VALID)
      result.setState(this.state);
    else {
      result.clearState();
    }
    if (keepIps) {
      result.addAllIps(this.ips);
      result.addAllSecondaryPorts(this.secondaryPorts);

      result.addAllExternalIPs(this.externalIps);
      result.addAllExternalPorts(this.externalPorts);

      result.addAllRdmaPorts(this.rdmaPorts);
    }

    if (this.deleteAfterRepl) {
      result.setDeleteAfterRepl(true);
    } else {
      result.clearDeleteAfterRepl();
    }

    // Ctime is written only when container record ctime is enabled, since it was cleared above.
    if (conf.isContainerRecordCtimeEnabled()) {
      result.setCtime(this.cTime);
    }
    // In the active list, outside resync, when the held record is not VALID and the new state is
    // VALID or BECOME_MASTER, the storage pool online count is refreshed from the topology; this
    // is skipped if the pool is unknown.
    if ((inActiveList) && (!inResync) && (
      (this.server.getState() != Common.Server.ReplicaState.VALID) && ((this.state == Common.Server.ReplicaState.VALID) || (this.state == Common.Server.ReplicaState.BECOME_MASTER)))) {
      StoragePool sp = topology.getStoragePool(this.spid);
      if (sp != null) {
        Common.StoragePoolInfo.Builder spNew = Common.StoragePoolInfo.newBuilder(this.server.getSpInfo());
        spNew.setOnlineCount(sp.getOnlineCount());
        result.setSpInfo(spNew.build());
      }

    }

    if (inActiveList) {
      addInMemoryMetaData(result);
    }

    return result.build();
  }

  MutableServer(Common.Server server, int containerId) {
    this.server = server;
    this.oldServer = server;
    this.state = server.getState();
    this.epoch = server.getEpoch();
    this.fixedByFsck = server.getFixedByFsck();

    this.ips = server.getIpsList();
    this.secondaryPorts = server.getSecondaryPortsList();

    this.externalIps = new ArrayList();
    this.externalIps.addAll(server.getExternalIPsList());
    this.externalIps.addAll(server.getExternalIpv6AddrsList());
    this.externalPorts = server.getExternalPortsList();

    this.rdmaPorts = server.getRdmaPortsList();

    this.fsid = server.getServerId();
    this.spid = server.getSpInfo().getSpId();
    this.containerId = containerId;

    if (server.hasDeleteAfterRepl())
      this.deleteAfterRepl = server.getDeleteAfterRepl();
    else {
      this.deleteAfterRepl = false;
    }
    this.cTime = server.getCtime();

    // With no queued command the work is NO_WORK; otherwise it is taken from the command.
    this.cmd = ContainerCmdsQueue.getInstance().getFileServerContainerWorkUnit(this.spid, containerId);
    if (this.cmd == null)
      this.work = CLDBProto.FileServerCommand.FileServerWork.NO_WORK;
    else {
      this.work = this.cmd.getWork();
    }
    this.resync = server.getResync();

    conf = CLDBConfigurationHolder.getInstance();
    topology = Topology.getInstance();
  }

  int getContainerId() {
    return this.containerId;
  }

  List<Common.IPAddress> getIps() {
    return this.ips;
  }

  void setFsid(long fsId) {
    this.fsid = fsId;
  }

  /**
   * Compares the original state with the builder's, counting a missing state as VALID. If they are
   * equal, the builder is left as it is; if the new state is VALID, the metadata is cleared;
   * otherwise the role-assigned time is set to now. For example, VALID to RESYNC stamps the time,
   * while RESYNC to RESYNC keeps the existing metadata.
   */
  void addInMemoryMetaData(Common.Server.Builder newServerBuilder) {
    Common.Server.ReplicaState oldState = !this.oldServer.hasState() ? Common.Server.ReplicaState.VALID : this.oldServer.getState();
    Common.Server.ReplicaState newState = !newServerBuilder.hasState() ? Common.Server.ReplicaState.VALID : newServerBuilder.getState();

    if (oldState == newState) {
      return;
    }
    if (newState == Common.Server.ReplicaState.VALID) {
      newServerBuilder.clearInMemoryMetaData();
      return;
    }

    Common.Server.InMemoryMetaData.Builder inMeomoryMD = Common.Server.InMemoryMetaData.newBuilder();
    inMeomoryMD.setRoleAssignedTime(System.currentTimeMillis());
    newServerBuilder.setInMemoryMetaData(inMeomoryMD.build());
  }

  void updateCtime(int modificationSecs) {
    this.cTime = modificationSecs;
  }
}

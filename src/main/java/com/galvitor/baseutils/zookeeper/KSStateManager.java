package com.galvitor.baseutils.zookeeper;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Kill switch state of the cluster, kept in ZooKeeper so every CLDB sees the same one, and the
 * service commands that go with it. The state (a serialized KSStateInfo) lives in
 * /killswitch/state. A service command is a znode /killswitch/services/<service> whose data is
 * "start", "stop", "restart" or "note", or "stop:<host>" for one host only; the node agents act
 * on them. resetKSState() removes the commands once they are carried out.
 * Status codes are errno values: 0, 2 (no state stored), 5 (ZooKeeper failed), 22 (bad data).
 */
public class KSStateManager {
  private static final Log LOG = LogFactory.getLog(KSStateManager.class);
  static final String KS_ROOT = "/killswitch";
  static final String KS_STATE = KS_ROOT + "/state";
  static final String KS_SERVICES = KS_ROOT + "/services";

  private final ZooKeeper zk;

  public KSStateManager(ZooKeeper zk) {
    this.zk = zk;
  }

  private void ensurePath(String path) throws KeeperException, InterruptedException {
    StringBuilder p = new StringBuilder();
    for (String part : path.substring(1).split("/")) {
      p.append("/").append(part);
      try {
        zk.create(p.toString(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
      } catch (KeeperException.NodeExistsException e) {
        // already there
      }
    }
  }

  private void write(String path, byte[] data) throws KeeperException, InterruptedException {
    try {
      zk.setData(path, data, -1);
    } catch (KeeperException.NoNodeException e) {
      ensurePath(path.substring(0, path.lastIndexOf('/')));
      try {
        zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
      } catch (KeeperException.NodeExistsException e2) {
        zk.setData(path, data, -1);
      }
    }
  }

  /** Stores the default state (kill switch off, nothing in progress) unless one is stored. */
  public void setDefaultKsState() {
    try {
      if (zk.exists(KS_STATE, false) != null) {
        return;
      }
      CLDBProto.KSStateInfo def = CLDBProto.KSStateInfo.newBuilder()
          .setEnabled(false).setEnableInProgress(false).setDisableInProgress(false).build();
      ensurePath(KS_ROOT);
      zk.create(KS_STATE, def.toByteArray(), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT);
    } catch (KeeperException.NodeExistsException e) {
      // another CLDB stored it first
    } catch (KeeperException | InterruptedException e) {
      LOG.error("KS: unable to store the default kill switch state", e);
    }
  }

  public CLDBProto.KSStateResponse getKSState() {
    CLDBProto.KSStateResponse.Builder resp = CLDBProto.KSStateResponse.newBuilder();
    try {
      byte[] data = zk.getData(KS_STATE, false, null);
      return resp.setStatus(0).setStateInfo(CLDBProto.KSStateInfo.parseFrom(data)).build();
    } catch (KeeperException.NoNodeException e) {
      return resp.setStatus(2).build();
    } catch (InvalidProtocolBufferException e) {
      LOG.error("KS: corrupt kill switch state in zookeeper", e);
      return resp.setStatus(22).build();
    } catch (KeeperException | InterruptedException e) {
      LOG.error("KS: unable to read the kill switch state", e);
      return resp.setStatus(5).build();
    }
  }

  /** Replaces the stored state; the response carries the state written. */
  public CLDBProto.KSStateResponse setKSState(CLDBProto.KSStateInfo info) {
    CLDBProto.KSStateResponse.Builder resp = CLDBProto.KSStateResponse.newBuilder();
    try {
      write(KS_STATE, info.toByteArray());
      return resp.setStatus(0).setStateInfo(info).build();
    } catch (KeeperException | InterruptedException e) {
      LOG.error("KS: unable to write the kill switch state", e);
      return resp.setStatus(5).build();
    }
  }

  private void command(String service, String cmd) {
    try {
      write(KS_SERVICES + "/" + service, cmd.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      LOG.info("KS: " + cmd + " requested for " + service);
    } catch (KeeperException | InterruptedException e) {
      LOG.error("KS: unable to request " + cmd + " of " + service, e);
    }
  }

  public void startService(String service) {
    command(service, "start");
  }

  public void stopService(String service) {
    command(service, "stop");
  }

  /** Stops the service on host only. */
  public void stopService(String service, String host) {
    command(service, "stop:" + host);
  }

  public void restartService(String service) {
    command(service, "restart");
  }

  /** Records that the service is affected without asking it to change. */
  public void noteService(String service) {
    command(service, "note");
  }

  /** Removes the service commands. */
  public void resetKSState() {
    try {
      List<String> services = zk.getChildren(KS_SERVICES, false);
      for (String s : services) {
        try {
          zk.delete(KS_SERVICES + "/" + s, -1);
        } catch (KeeperException.NoNodeException e) {
          // already removed
        }
      }
    } catch (KeeperException.NoNodeException e) {
      // no commands
    } catch (KeeperException | InterruptedException e) {
      LOG.error("KS: unable to clear the service commands", e);
    }
  }
}

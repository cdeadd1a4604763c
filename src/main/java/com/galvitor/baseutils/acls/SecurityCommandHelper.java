package com.galvitor.baseutils.acls;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.google.protobuf.ProtocolMessageEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The action bits of cluster and volume ACLs (an ACL entry's allow and deny masks), and their
 * names. A full-control mask grants every action of its object.
 */
public class SecurityCommandHelper {
  private static int bit(ProtocolMessageEnum action) {
    return 1 << action.getNumber();
  }

  // cluster actions: bit n is CLDBProto.ClusterActions number n
  public static final int CLUSTER_READ_MASK = bit(CLDBProto.ClusterActions.CLUSTER_READ_ONLY); // login
  public static final int CLUSTER_START_STOP_SERVICES_MASK =
      bit(CLDBProto.ClusterActions.CLUSTER_START_STOP_SERVICES);
  public static final int CLUSTER_VOLUME_CREATE_MASK = bit(CLDBProto.ClusterActions.CLUSTER_CREATE_VOLUMES);
  public static final int CLUSTER_ADMIN_MASK = bit(CLDBProto.ClusterActions.CLUSTER_ADMIN);
  public static final int CLUSTER_FULL_CONTROL_MASK = bit(CLDBProto.ClusterActions.CLUSTER_FULL_CONTROL);
  public static final int CLUSTER_CREATE_SECURITY_POLICY_MASK =
      bit(CLDBProto.ClusterActions.CLUSTER_CREATE_SECURITY_POLICY);
  // editing the cluster ACL takes admin rights
  public static final int CLUSTER_EDIT_ACL_MASK = CLUSTER_ADMIN_MASK;

  // volume actions: bit n is Common.VolumeActions number n
  public static final int VOLUME_DUMP_MASK = bit(Common.VolumeActions.VOLUME_DUMP);
  public static final int VOLUME_RESTORE_MASK = bit(Common.VolumeActions.VOLUME_RESTORE);
  public static final int VOLUME_EDIT_CONFIGURATION_MASK = bit(Common.VolumeActions.VOLUME_EDIT_CONFIG);
  public static final int VOLUME_SNAPSHOT_CREATE_DELETE_MASK = bit(Common.VolumeActions.VOLUME_SNAPSHOT);
  public static final int VOLUME_DELETE_MASK = bit(Common.VolumeActions.VOLUME_DELETE);
  public static final int VOLUME_FULL_CONTROL_MASK = bit(Common.VolumeActions.VOLUME_FULL_CONTROL);
  public static final int VOLUME_ADMIN_MASK = bit(Common.VolumeActions.VOLUME_ADMIN);
  public static final int VOLUME_CONTAINER_CREATE_DELETE_MASK = bit(Common.VolumeActions.VOLUME_CONTAINERS);
  public static final int VOLUME_EDIT_SNAPSHOT_INTERVAL_MASK =
      bit(Common.VolumeActions.VOLUME_SNAPSHOT_INTERVAL);
  public static final int VOLUME_TIER_OP_MASK = bit(Common.VolumeActions.VOLUME_TIER_OPS);
  // editing the volume ACL takes admin rights
  public static final int VOLUME_EDIT_ACL_MASK = VOLUME_ADMIN_MASK;

  private static final Object[][] CLUSTER_NAMES = {
    {CLUSTER_READ_MASK, "login", "Login"},
    {CLUSTER_START_STOP_SERVICES_MASK, "ss", "Start/stop services"},
    {CLUSTER_VOLUME_CREATE_MASK, "cv", "Create volumes"},
    {CLUSTER_ADMIN_MASK, "a", "Admin access"},
    {CLUSTER_FULL_CONTROL_MASK, "fc", "Full control"},
    {CLUSTER_CREATE_SECURITY_POLICY_MASK, "csp", "Create security policies"},
  };

  private static final Object[][] VOLUME_NAMES = {
    {VOLUME_DUMP_MASK, "dump", "Dump/backup"},
    {VOLUME_RESTORE_MASK, "restore", "Restore"},
    {VOLUME_EDIT_CONFIGURATION_MASK, "m", "Edit configuration"},
    {VOLUME_SNAPSHOT_CREATE_DELETE_MASK, "s", "Create/delete snapshots"},
    {VOLUME_DELETE_MASK, "d", "Delete volume"},
    {VOLUME_FULL_CONTROL_MASK, "fc", "Full control"},
    {VOLUME_ADMIN_MASK, "a", "Admin access"},
    {VOLUME_CONTAINER_CREATE_DELETE_MASK, "cc", "Create/delete containers"},
    {VOLUME_EDIT_SNAPSHOT_INTERVAL_MASK, "si", "Edit snapshot interval"},
    {VOLUME_TIER_OP_MASK, "to", "Tier operations"},
  };

  /**
   * The names of the actions set in mask, in table order: the short codes ("login", "cv", "fc"...)
   * or, with longNames, the descriptions. Bits with no action are skipped; a null mask gives an
   * empty list.
   */
  public static List<String> formatActionMask(Integer mask, CLDBProto.SecureObjectType type,
                                              boolean longNames) {
    List<String> names = new ArrayList<String>();
    if (mask == null) {
      return names;
    }
    Object[][] table = (type == CLDBProto.SecureObjectType.OBJECT_TYPE_VOLUME)
        ? VOLUME_NAMES : CLUSTER_NAMES;
    for (Object[] row : table) {
      if ((mask & (Integer) row[0]) != 0) {
        names.add((String) row[longNames ? 2 : 1]);
      }
    }
    return names;
  }
}

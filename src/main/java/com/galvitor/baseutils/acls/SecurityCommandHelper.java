package com.galvitor.baseutils.acls;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.List;

/**
 * The action bits of cluster and volume ACLs (an ACL entry's allow and deny masks), and their
 * names. A full-control mask grants every action of its object.
 */
public class SecurityCommandHelper {
  // cluster actions
  public static final int CLUSTER_READ_MASK = 1 << 0;                  // login
  public static final int CLUSTER_START_STOP_SERVICES_MASK = 1 << 1;
  public static final int CLUSTER_VOLUME_CREATE_MASK = 1 << 2;
  public static final int CLUSTER_ADMIN_MASK = 1 << 3;
  public static final int CLUSTER_FULL_CONTROL_MASK = 1 << 4;
  public static final int CLUSTER_CREATE_SECURITY_POLICY_MASK = 1 << 5;
  // editing the cluster ACL takes admin rights
  public static final int CLUSTER_EDIT_ACL_MASK = CLUSTER_ADMIN_MASK;

  // volume actions
  public static final int VOLUME_DUMP_MASK = 1 << 0;
  public static final int VOLUME_RESTORE_MASK = 1 << 1;
  public static final int VOLUME_EDIT_CONFIGURATION_MASK = 1 << 2;
  public static final int VOLUME_SNAPSHOT_CREATE_DELETE_MASK = 1 << 3;
  public static final int VOLUME_DELETE_MASK = 1 << 4;
  public static final int VOLUME_FULL_CONTROL_MASK = 1 << 5;
  public static final int VOLUME_ADMIN_MASK = 1 << 6;
  public static final int VOLUME_CONTAINER_CREATE_DELETE_MASK = 1 << 7;
  public static final int VOLUME_EDIT_SNAPSHOT_INTERVAL_MASK = 1 << 8;
  public static final int VOLUME_TIER_OP_MASK = 1 << 9;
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
   * The names of the actions set in mask, in bit order: the short codes ("login", "cv", "fc"...)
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

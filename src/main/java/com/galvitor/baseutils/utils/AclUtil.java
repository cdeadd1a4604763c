package com.galvitor.baseutils.utils;

import com.galvitor.fs.cldb.security.ACL;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.AclEntry;
import com.galvitor.security.UnixUserGroupHelper;

/**
 * Edits of access control lists: merging a change into a list, dropping entries that grant and
 * deny nothing, and printing a list with user and group names.
 */
public class AclUtil {

  /** An entry is empty when it neither allows nor denies anything. */
  static boolean isEmptyEntry(AclEntry e) {
    return (!e.hasAllow() || e.getAllow() == 0) && (!e.hasDeny() || e.getDeny() == 0);
  }

  public static boolean hasEmptyAcls(AccessControlList acl) {
    if (acl == null) {
      return false;
    }
    for (AclEntry e : acl.getAclList()) {
      if (isEmptyEntry(e)) {
        return true;
      }
    }
    return false;
  }

  public static AccessControlList.Builder purgeEmptyAclEntries(AccessControlList.Builder acl) {
    AccessControlList.Builder out = acl.clone().clearAcl();
    for (AclEntry e : acl.getAclList()) {
      if (!isEmptyEntry(e)) {
        out.addAcl(e);
      }
    }
    return out;
  }

  /**
   * The old list with each principal of the change replaced by the change's entry (in place), and
   * principals new to the list appended.
   */
  public static AccessControlList.Builder mergeAcls(AccessControlList oldAcl,
                                                    AccessControlList change) {
    AccessControlList.Builder out = oldAcl.toBuilder();
    for (AclEntry e : change.getAclList()) {
      int id = e.getPrincipal().getPrincId();
      boolean replaced = false;
      for (int i = 0; i < out.getAclCount(); i++) {
        if (out.getAcl(i).getPrincipal().getPrincId() == id) {
          out.setAcl(i, e);
          replaced = true;
          break;
        }
      }
      if (!replaced) {
        out.addAcl(e);
      }
    }
    return out;
  }

  /**
   * "[user:alice allow=0x3, group:staff allow=0x1 deny=0x2, everyone allow=0x1]"; an id with no
   * name is printed as the number.
   */
  public static String buildAclString(AccessControlList acl, UnixUserGroupHelper helper) {
    StringBuilder sb = new StringBuilder("[");
    if (acl != null) {
      for (AclEntry e : acl.getAclList()) {
        if (sb.length() > 1) {
          sb.append(", ");
        }
        int id = e.getPrincipal().getPrincId();
        if (ACL.allUsers(id)) {
          sb.append("everyone");
        } else if (ACL.isUid(id)) {
          sb.append("user:").append(name(helper, id, true));
        } else {
          sb.append("group:").append(name(helper, ACL.getGid(id), false));
        }
        if (e.hasAllow()) {
          sb.append(" allow=0x").append(Integer.toHexString(e.getAllow()));
        }
        if (e.hasDeny()) {
          sb.append(" deny=0x").append(Integer.toHexString(e.getDeny()));
        }
      }
    }
    return sb.append("]").toString();
  }

  private static String name(UnixUserGroupHelper helper, int id, boolean isUser) {
    String name = null;
    if (helper != null) {
      try {
        name = isUser ? helper.getUsername(id) : helper.getGroupname(id);
      } catch (Exception e) {
        name = null;
      }
    }
    return name != null ? name : Integer.toString(id);
  }
}

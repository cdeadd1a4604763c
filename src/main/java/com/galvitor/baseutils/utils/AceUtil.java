package com.galvitor.baseutils.utils;

import com.galvitor.fs.cldb.security.ACL;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.AclEntry;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Conversions between volume ACLs (allow/deny masks per principal; bit n is the volume action
 * numbered n) and volume ACEs (one access control expression per action).
 */
public class AceUtil {

  private static String principal(int id) {
    if (ACL.allUsers(id)) {
      return "p";
    }
    return ACL.isUid(id) ? "u:" + id : "g:" + ACL.getGid(id);
  }

  /**
   * One ACE per volume action the ACL grants to anyone: the principals allowed the action, or-ed
   * together in list order, and-ed with the negation of each user denied the action.
   */
  public static Common.VolumeAces volumeAclToVolumeAces(AccessControlList acl)
      throws IOException {
    Common.VolumeAces.Builder aces = Common.VolumeAces.newBuilder();
    for (Common.VolumeActions action : Common.VolumeActions.values()) {
      int bit = action.getNumber();
      if (bit < 0 || bit > 31) {
        continue;
      }
      StringBuilder expr = new StringBuilder();
      StringBuilder deny = new StringBuilder();
      for (AclEntry e : acl.getAclList()) {
        boolean allowed = e.hasAllow() && (e.getAllow() & (1 << bit)) != 0;
        boolean denied = e.hasDeny() && (e.getDeny() & (1 << bit)) != 0;
        if (allowed && !denied) {
          if (expr.length() > 0) {
            expr.append(" | ");
          }
          expr.append(principal(e.getPrincipal().getPrincId()));
        }
        if (denied && ACL.isUid(e.getPrincipal().getPrincId())) {
          deny.append(" & !").append(principal(e.getPrincipal().getPrincId()));
        }
      }
      if (expr.length() > 0) {
        String ace = deny.length() > 0 ? "(" + expr + ")" + deny : expr.toString();
        aces.addAces(Common.VolumeAceEntry.newBuilder()
            .setAccessType(action)
            .setExpr(ByteString.copyFromUtf8(AceHelper.toPostfix(ace))));
      }
    }
    return aces.build();
  }

  /**
   * The old ACEs with those of the same actions replaced by the change's; the change's security
   * policies and flags replace the old ones where it carries them.
   */
  public static Common.VolumeAces mergeVolumeAces(Common.VolumeAces oldAces,
                                                  Common.VolumeAces change) {
    Common.VolumeAces.Builder out = Common.VolumeAces.newBuilder(oldAces);
    if (change == null) {
      return out.build();
    }
    Map<Common.VolumeActions, Common.VolumeAceEntry> byAction =
        new LinkedHashMap<Common.VolumeActions, Common.VolumeAceEntry>();
    for (Common.VolumeAceEntry e : oldAces.getAcesList()) {
      byAction.put(e.getAccessType(), e);
    }
    for (Common.VolumeAceEntry e : change.getAcesList()) {
      byAction.put(e.getAccessType(), e);
    }
    out.clearAces().addAllAces(byAction.values());
    if (change.getPolicyIdsCount() > 0) {
      out.clearPolicyIds().addAllPolicyIds(change.getPolicyIdsList());
      out.clearPolicyNames().addAllPolicyNames(change.getPolicyNamesList());
      if (change.hasCompositePolicyId()) {
        out.setCompositePolicyId(change.getCompositePolicyId());
      }
    }
    if (change.hasEnforceAces()) {
      out.setEnforceAces(change.getEnforceAces());
    }
    if (change.hasEnforcePolicies()) {
      out.setEnforcePolicies(change.getEnforcePolicies());
    }
    if (change.hasEnableAuditOnlyPolicyCheck()) {
      out.setEnableAuditOnlyPolicyCheck(change.getEnableAuditOnlyPolicyCheck());
    }
    return out.build();
  }
}

package com.galvitor.baseutils.sso.roles;

import com.galvitor.baseutils.acls.SecurityCommandHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Translates the roles an SSO token carries into a cluster operations mask (the cluster ACL
 * action bits). A role is either a cluster action code ("login", "ss", "cv", "a", "fc", "csp")
 * or one of the role names: "admin" (full control), "operator" (login, start/stop services),
 * "volumecreator" (login, create volumes), "readonly" (login). Case is ignored; unknown roles
 * grant nothing.
 */
public class SSORoleTranslator {
  private static final SSORoleTranslator instance = new SSORoleTranslator();
  private final Map<String, Long> roles = new HashMap<String, Long>();

  private SSORoleTranslator() {
    roles.put("login", (long) SecurityCommandHelper.CLUSTER_READ_MASK);
    roles.put("ss", (long) SecurityCommandHelper.CLUSTER_START_STOP_SERVICES_MASK);
    roles.put("cv", (long) SecurityCommandHelper.CLUSTER_VOLUME_CREATE_MASK);
    roles.put("a", (long) SecurityCommandHelper.CLUSTER_ADMIN_MASK);
    roles.put("fc", (long) SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK);
    roles.put("csp", (long) SecurityCommandHelper.CLUSTER_CREATE_SECURITY_POLICY_MASK);
    roles.put("admin", (long) (SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK
        | SecurityCommandHelper.CLUSTER_ADMIN_MASK | SecurityCommandHelper.CLUSTER_READ_MASK
        | SecurityCommandHelper.CLUSTER_START_STOP_SERVICES_MASK
        | SecurityCommandHelper.CLUSTER_VOLUME_CREATE_MASK
        | SecurityCommandHelper.CLUSTER_CREATE_SECURITY_POLICY_MASK));
    roles.put("operator", (long) (SecurityCommandHelper.CLUSTER_READ_MASK
        | SecurityCommandHelper.CLUSTER_START_STOP_SERVICES_MASK));
    roles.put("volumecreator", (long) (SecurityCommandHelper.CLUSTER_READ_MASK
        | SecurityCommandHelper.CLUSTER_VOLUME_CREATE_MASK));
    roles.put("readonly", (long) SecurityCommandHelper.CLUSTER_READ_MASK);
  }

  public static SSORoleTranslator getInstance() {
    return instance;
  }

  public long getClusterCapabilities(List<String> ssoRoles) {
    long mask = 0;
    if (ssoRoles == null) {
      return mask;
    }
    for (String role : ssoRoles) {
      if (role == null) {
        continue;
      }
      Long bits = roles.get(role.trim().toLowerCase(Locale.ROOT));
      if (bits != null) {
        mask |= bits;
      }
    }
    return mask;
  }
}

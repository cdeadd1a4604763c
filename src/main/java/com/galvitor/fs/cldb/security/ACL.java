package com.galvitor.fs.cldb.security;

import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.AclEntry;
import com.galvitor.fs.proto.Security.SecurityPrincipal;

public class ACL
{

  // -----------------------------------------------------------------------------------
  // Helper routines
  static int AllUsersId = -1;

  /**
   * Used when evaluating access: an all-users entry matches every principal, whether user or
   * group.
   */
  boolean aclEntryMatches(AclEntry e, int userid)
  {
    SecurityPrincipal principal = e.getPrincipal();
    int principalId = principal.getPrincId();
    if (principalId == AllUsersId)
      return true;
    return (principalId == userid);
  }

  /**
   * Used when editing: only the identical encoded id matches, so the all-users entry is never
   * touched when a specific user or group is targeted.
   */
  boolean aclEntryMatchesExactly(AclEntry e, int userid)
  {
    return e.getPrincipal().getPrincId() == userid;
  }


  static public int AllActionsMask = -1;

  /**
   * If the action has several bits, an overlap on any one of them counts.
   */
  boolean bitSet(int allMask, int bit)
  {
    return (allMask & bit) != 0;
  }

  /**
   * A missing deny field means nothing is denied; it is not read as a zero mask that matches.
   */
  boolean denyAccess(AclEntry e, int action)
  {
    if (!e.hasDeny())
      return false;

    int dmask = e.getDeny();
    return bitSet(dmask, action);
  }

  boolean allowAccess(AclEntry e, int action)
  {
    if (!e.hasAllow())
      return false;
    int dmask = e.getAllow();
    return bitSet(dmask, action);
  }

  //-----------------------------------------------------------------------------------

  Security.AccessControlList aclList;

  /**
   * Returns -1 for deny, 1 for allow, 0 for neither. The first matching entry that mentions the
   * action decides, so list order is precedence. Matching entries that are silent on the action
   * are skipped.
   */
  int allowedAccess(int id, boolean isUser, int action)
  {
    // 1. make principal id
    // 2. walk and return global allow or deny
    int userid = makePrincipalId(id, isUser);
    for (AclEntry e : aclList.getAclList()) {
      if (aclEntryMatches(e, userid)) {
        // Deny is checked before allow for each matching entry.
        if (denyAccess(e, action))
          return -1;
        if (allowAccess(e, action))
          return 1;   
      }
    }
    return 0;   // neither allowed nor denied
  }

  public boolean verifyPermissions(Security.CredentialsMsg cred, int action)
  {
    if (cred == null)
      return false;
    if (aclList == null)
      return false;
    // An explicit uid deny is remembered, so no group can grant access afterwards. A uid allow
    // returns at once, and groups are not consulted.
    boolean denyAccess = false;

    // Check if uid is there
    int checkAccess = allowedAccess(cred.getUid(), true, action);
    if (checkAccess == -1) // explicit Deny
      denyAccess = true;
    if (checkAccess == 1)
      return true;

    // check if any of the group are there
    for (int gid : cred.getGidsList()) {
      checkAccess = allowedAccess(gid, false, action);
      if (checkAccess == -1)
        denyAccess = true;
      // Groups are checked in credential order. An allow from a group is honoured only if no deny
      // has been seen yet, so a group deny listed after an allowing group has no effect.
      if ((checkAccess == 1) && !denyAccess)
        return true;
    }
    return false;
  }

  /**
   * As above; on a refusal the reason is appended to errorMsg when one is given.
   */
  public boolean verifyPermissions(Security.CredentialsMsg cred, int action,
                                   StringBuilder errorMsg)
  {
    if (verifyPermissions(cred, action))
      return true;
    if (errorMsg != null) {
      if (cred == null)
        errorMsg.append("No credentials given");
      else
        errorMsg.append("User " + cred.getUid() + " does not have permission 0x"
                        + Integer.toHexString(action));
    }
    return false;
  }


  /**
   * Set the allow and deny permissions for the given user or group. Other permissions will
   * not change.
   *
   * @return True if id found and permissions changed. False if id was not in the ACL.
   */
  public boolean setPermissionsForId(
      int id,
      boolean isUser,
      int allowMask,
      int denyMask)
  {

    // Only the first exact match is rewritten. The new entry keeps just the principal and the two
    // masks; anything else in the old entry is dropped. If there is no match, aclList stays
    // unchanged.
    AccessControlList.Builder a = AccessControlList.newBuilder(aclList);
    int userid = makePrincipalId(id, isUser);
    int i = 0;

    for (AclEntry e : aclList.getAclList()) {
      if (aclEntryMatchesExactly(e, userid)) {
        int allowAll = allowMask;
        int denyAll = denyMask;

        // create a new AclEntry builder and setup what we want.                
        AclEntry.Builder m = AclEntry.newBuilder();
        m.setPrincipal(e.getPrincipal());
        m.setAllow(allowAll);
        m.setDeny(denyAll);
        a.setAcl(i, m);
        aclList = a.build();

        return true;
      }
      i++;
    }
    return false;
  }

  /**
   * Searches for the given oldPrincipal in the Acl and if found, replaces
   * the prinicipal id with the newPrincipal.
   *
   * @return True if principal found and replaced. False if oldPrincipal not
   * found in the list.
   */
  public boolean changePrincipal(int oldPrincipal, int newPrincipal)
  {

    AccessControlList.Builder a = AccessControlList.newBuilder(aclList);
    int i = 0;

    for (AclEntry e : aclList.getAclList()) {
      // Compares raw principal ids with no group bit added, so group ids must already be encoded
      // by makePrincipalId.
      if (e.getPrincipal().getPrincId() == oldPrincipal) {
        SecurityPrincipal.Builder newPrin = SecurityPrincipal.newBuilder();
        newPrin.setPrincId(newPrincipal);

        // create an acl entry with the new
        // principal using the old access rights.
        AclEntry.Builder aclBuilder = AclEntry.newBuilder(e);
        aclBuilder.setPrincipal(newPrin);

        // replace the old acl with this one.
        a.setAcl(i, aclBuilder);
        aclList = a.build();

        return true;
      }
      i++;
    }
    return false;
  }

  /**
   * Searches for the given principal in the Acl and if found, replaces the
   * AclEntry with the new one sent in.
   *
   * @return True if the principal was found and its entry replaced.
   */
  public boolean updateAclEntry(AclEntry newEntry)
  {
    AccessControlList.Builder a = AccessControlList.newBuilder(aclList);
    int i = 0;

    for (AclEntry e : aclList.getAclList()) {
      // Matches on the raw encoded id and replaces only the first hit.
      if (e.getPrincipal().getPrincId() == newEntry.getPrincipal().getPrincId()) {
        a.setAcl(i, newEntry);
        aclList = a.build();
        return true;
      }
      i++;
    }
    return false;
  }

  /**
   * Inserts a new entry at the front of the current list of AclEntry.
   */
  public void addAclEntry(AclEntry entry)
  {
    AccessControlList.Builder a = AccessControlList.newBuilder();
    a.addAcl(entry);
    // mergeFrom appends the existing repeated entries after the one just added. The new entry
    // therefore matches first and overrides every older entry for that principal.
    a.mergeFrom(aclList);
    aclList = a.build();
  }

  /**
   * Add a new prinicpal entry to the list. The all-users entry goes to the front,
   * any other entry to the end.
   */
  public void addPermissionsForId(
      int id,
      boolean isUser,
      int allowMask,
      int denyMask)
  {

    Security.AccessControlList.Builder builder = Security.AccessControlList.newBuilder();

    AclEntry.Builder bb = AclEntry.newBuilder()
        .setAllow(allowMask)
        .setDeny(denyMask)
        .setPrincipal(makePrincipal(id, isUser));
    // Nothing checks for an existing entry, so duplicates can build up. An earlier duplicate that
    // mentions the action hides a later one.
    if (id == AllUsersId) {
      builder.addAcl(bb);
      builder.mergeFrom(aclList);
    } else {
      builder.mergeFrom(aclList);
      builder.addAcl(bb);
    }
    aclList = builder.build();

  }

  /**
   * Remove all permissions for the given principle id.
   *
   * @return True if any entry for the id was removed.
   */
  public boolean removeAllPermissionsForId(int id, boolean isUser)
  {

    // Only the remaining acl entries are copied into the fresh builder. Every exact match is
    // dropped, not just the first.
    Security.AccessControlList.Builder builder = Security.AccessControlList.newBuilder();
    int userid = makePrincipalId(id, isUser);

    boolean found = false;
    for (AclEntry e : aclList.getAclList()) {
      if (aclEntryMatchesExactly(e, userid)) {
        found = true;
      } else
        builder.addAcl(e);
    }
    aclList = builder.build();

    return found;
  }

  /**
   * Returns the ACL list.
   */
  public AccessControlList getAclList()
  {
    return aclList;
  }

  /**
   * Get ACL single entry in a Access control list.
   * Returns empty list if no single entry matches.
   */
  public AccessControlList getAclList(int id, boolean isUser)
  {
    AccessControlList.Builder builder = AccessControlList.newBuilder();
    int userid = makePrincipalId(id, isUser);

    // Stops at the first exact match, and never returns the all-users entry for a specific id.
    for (AclEntry e : aclList.getAclList()) {
      if (aclEntryMatchesExactly(e, userid)) {
        builder.addAcl(e);
        break;
      }
    }
    return builder.build();
  }

  public ACL(AccessControlList a)
  {
    // Every mutator replaces aclList with a newly built message rather than changing this one.
    aclList = a;
  }

  // ----------------- Some helper routines ----------

  public static SecurityPrincipal allUsers()
  {
    return SecurityPrincipal.newBuilder().setPrincId(AllUsersId).build();
  }

  public static boolean allUsers(int id)
  {
    return (id == AllUsersId);
  }

  public static SecurityPrincipal userUid(int uid)
  {
    return SecurityPrincipal.newBuilder().setPrincId(uid).build();
  }

  public static SecurityPrincipal groupGid(int gid)
  {
    // For example, gid 200 encodes as 0x800000C8. A negative uid would read as a group, and
    // AllUsersId (-1) satisfies isGid.
    gid |= 0x80000000;          // high bit 1 for group
    return SecurityPrincipal.newBuilder().setPrincId(gid).build();
  }

  public static int makePrincipalId(int id, boolean isUser)
  {
    if (isUser)
      return id;
    // Setting the high bit leaves -1 unchanged, so AllUsersId encodes the same way whether isUser
    // is true or false.
    return id | 0x80000000;
  }

  public static SecurityPrincipal makePrincipal(int id, boolean isUser)
  {
    int userid = makePrincipalId(id, isUser);
    return SecurityPrincipal.newBuilder().setPrincId(userid).build();
  }

  public static boolean isGid(int princId)
  {
    return (princId & 0x80000000) != 0;
  }

  public static int getGid(int princid)
  {
    return princid & ~0x80000000;
  }

  public static boolean isUid(int princid)
  {
    return (princid & 0x80000000) == 0;
  }

  /**
   * Self-test; it exits with -1 at the first failed check.
   */
  public static void main(String [] args) {
    SecurityPrincipal p1 = ACL.allUsers();
    AclEntry ae1 = AclEntry.newBuilder().setPrincipal(p1).setAllow(-1).build();
    AccessControlList l = AccessControlList.newBuilder().addAcl(ae1).build();
    ACL a = new ACL(l);

    Security.CredentialsMsg u1 = Security.CredentialsMsg.newBuilder().setUid(100).addGids(100).addGids(200).build();
    System.out.println("Starting tests");
    // allow all test
    for (int i = 0; i < 32; i++) {
        if (!a.verifyPermissions(u1, 1 << i)) {
            System.out.println("FAIL: Allow ALL test for action = " + i);
            System.exit(-1);
        }
    }
    a.setPermissionsForId(ACL.AllUsersId, true, -1, -1);
    for (int i = 0; i < 32; i++) {
        if (a.verifyPermissions(u1, 1 << i)) {
            System.out.println("FAIL: Deny ALL test for action = " + i);
            System.exit(-1);
        }
    }
    // remove ALL
    a.removeAllPermissionsForId(ACL.AllUsersId, true);
    // Group 100 allows everything except bit 0. u1 has no uid entry and belongs to gid 100, so
    // action 1 is denied and action 2 is allowed.
    a.addPermissionsForId(100, false, -1, 1);

    if (a.verifyPermissions(u1, 1)) {
        System.out.println("FAIL: Allow all except 0 failed for 0");
        System.exit(-1);
    }

    if (!a.verifyPermissions(u1, 1<<1)) {
        System.out.println("FAIL: Allow all except 0 failed for 1");
        System.exit(-1);
    }
    // -- replace this permission
    a.removeAllPermissionsForId(100, false);
    a.addPermissionsForId(100, true, 0xF, 1);
    if (a.verifyPermissions(u1, 1)) {
        System.out.println("FAIL: Allow 0xF except 0 failed for 0");
        System.exit(-1);
    }
    if (!a.verifyPermissions(u1, 1<<1)) {
        System.out.println("FAIL: Allow 0xF except 0 failed for 1");
        System.exit(-1);
    }

    // change the UID -- should be denied
    Security.CredentialsMsg u2 = Security.CredentialsMsg.newBuilder().setUid(0x100000).build();
    if (a.verifyPermissions(u2, 1)) {
        System.out.println("FAIL: Unknown user should have no permissions allowed");
        System.exit(-1);
    }
    //------------.. also test group
    a.addPermissionsForId(200, false, 0xf0, 0);
    a.addPermissionsForId(300, false, 0xF00, 0);
    if (a.verifyPermissions(u1, 1)) {
        System.out.println("FAIL: User 100 should have no permissions for action 0");
        System.exit(-1);
    }
    if (!a.verifyPermissions(u1, 1<<1)) {
        System.out.println("FAIL: User 100 should have permissions for action 1");
        System.exit(-1);
    }
    if (!a.verifyPermissions(u1, 1<<7)) {
        System.out.println("FAIL: Group 200 should have permissions for action 7");
        System.exit(-1);
    }
    if (a.verifyPermissions(u1, 1<<11)) {
        System.out.println("FAIL: Group 300 should have no permissions for action 11");
        System.exit(-1);
    }
    //------------
    a.addPermissionsForId(ACL.AllUsersId, true, -1, 0);
    if (!a.verifyPermissions(u1, 1)) {
        System.out.println("FAIL: User 100 should have permissions for action 0");
        System.exit(-1);
    }
    System.out.println("All tests passed");
  }
}

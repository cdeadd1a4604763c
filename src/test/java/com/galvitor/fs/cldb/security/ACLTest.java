/*
 * Builds AccessControlLists from allow and deny bit masks keyed by user or group principal. It
 * checks how ACL.verifyPermissions weighs those masks and how AclUtil merges and purges entries.
 * READ and WRITE are separate bits, so an entry may carry either, both, or neither.
 */
package com.galvitor.fs.cldb.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.baseutils.utils.AclUtil;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.AclEntry;

import org.junit.Test;

public class ACLTest {
  private static final int READ = 1;
  private static final int WRITE = 2;

  /**
   * A null allow or deny leaves that field unset, which differs from an explicit 0; mergeAndPurge
   * uses an allow of 0 to empty a principal's entry.
   */
  private static AclEntry entry(int id, boolean isUser, Integer allow, Integer deny) {
    AclEntry.Builder b = AclEntry.newBuilder().setPrincipal(ACL.makePrincipal(id, isUser));
    if (allow != null) b.setAllow(allow);
    if (deny != null) b.setDeny(deny);
    return b.build();
  }

  private static Security.CredentialsMsg creds(int uid, int... gids) {
    Security.CredentialsMsg.Builder b = Security.CredentialsMsg.newBuilder().setUid(uid);
    for (int g : gids) b.addGids(g);
    return b.build();
  }

  /** A uid deny outweighs a group allow; a group deny after an allowing group does not. */
  @Test
  public void denyAndAllowPrecedence() {
    AccessControlList list = AccessControlList.newBuilder()
        .addAcl(entry(100, true, null, WRITE))
        .addAcl(entry(10, false, READ | WRITE, null))
        .addAcl(entry(20, false, null, READ))
        .build();
    ACL acl = new ACL(list);
    StringBuilder err = new StringBuilder();
    // Uid 100 is denied WRITE by its own entry even though its group 10 allows it, and the error
    // text names the uid.
    assertFalse(acl.verifyPermissions(creds(100, 10), WRITE, err));
    assertTrue(err.toString(), err.toString().contains("100"));
    assertTrue(acl.verifyPermissions(creds(100, 10), READ, null));
    // The same two groups give opposite answers depending on their order in the credentials: 10
    // then 20 grants READ, while 20 then 10 refuses it.
    assertTrue(acl.verifyPermissions(creds(7, 10, 20), READ, null));
    assertFalse(acl.verifyPermissions(creds(7, 20, 10), READ, null));
    // Null credentials are refused.
    assertFalse(acl.verifyPermissions(null, READ, new StringBuilder()));
  }

  /** Merging replaces a principal's entry in place; purging drops entries granting nothing. */
  @Test
  public void mergeAndPurge() {
    AccessControlList old = AccessControlList.newBuilder()
        .addAcl(entry(1, true, READ, null))
        .addAcl(entry(2, false, WRITE, null))
        .build();
    AccessControlList change = AccessControlList.newBuilder()
        .addAcl(entry(1, true, 0, null))
        .addAcl(entry(3, true, READ, null))
        .build();
    AccessControlList merged = AclUtil.mergeAcls(old, change).build();
    // Principal 1 keeps its first position with allow 0, and principal 3 is appended, giving 2 + 1
    // = 3 entries.
    assertEquals(3, merged.getAclCount());
    assertEquals(ACL.makePrincipalId(1, true), merged.getAcl(0).getPrincipal().getPrincId());
    assertEquals(0, merged.getAcl(0).getAllow());
    assertTrue(AclUtil.hasEmptyAcls(merged));
    AccessControlList purged = AclUtil.purgeEmptyAclEntries(merged.toBuilder()).build();
    // Only principal 1's empty entry goes, leaving 2, and uid 1 then has no entry granting READ.
    assertEquals(2, purged.getAclCount());
    assertFalse(AclUtil.hasEmptyAcls(purged));
    assertFalse(new ACL(purged).verifyPermissions(creds(1), READ, null));
  }
}

/*
 * Tests AceHelper's conversion of access expressions between infix and space-separated postfix,
 * its refusal of malformed input with IOException, and AceUtil's merging of a volume ACL into one
 * expression. In postfix the operands stay in their order and each operator follows its operands,
 * so precedence shows only in where the operators sit.
 */
package com.galvitor.baseutils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvitor.fs.cldb.security.ACL;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.AclEntry;

import java.io.IOException;

import org.junit.Test;

public class AceHelperTest {

  @Test
  public void precedenceAndRoundTrip() throws Exception {
    // '!' binds tighter than '&', which binds tighter than '|'
    assertEquals("u:1 g:2 u:3 ! & |", AceHelper.toPostfix("u:1 | g:2 & !u:3"));
    // The parentheses override precedence. toInfix puts them back only where the tree needs them,
    // as the next line shows.
    assertEquals("u:1 g:2 | u:3 &", AceHelper.toPostfix("(u:1|g:2)&u:3"));
    assertEquals("p", AceHelper.toPostfix("p"));
    assertEquals("(u:1 | g:2) & u:3", AceHelper.toInfix("u:1 g:2 | u:3 &"));
    assertEquals("u:1 | g:2 & !u:3", AceHelper.toInfix(AceHelper.toPostfix("u:1 | g:2 & !u:3")));
    // After a round trip, a negated group keeps its parentheses.
    assertEquals("!(u:1 | u:2)", AceHelper.toInfix(AceHelper.toPostfix("!(u:1|u:2)")));
  }

  @Test
  public void malformedExpressionsAreRefused() {
    // The cases are empty input, a trailing or leading operator, two operands with no operator
    // between them, unbalanced parentheses, an unknown prefix x, and u: with no id.
    String[] bad = {"", "u:1 |", "u:1 g:2", "(u:1", "u:1)", "x:1", "| u:1", "u:"};
    for (String expr : bad) {
      try {
        AceHelper.toPostfix(expr);
        fail("accepted: " + expr);
      } catch (IOException expected) {
      }
    }
    try {
      AceHelper.toInfix("u:1 &");
      fail("accepted a dangling operator");
    } catch (IOException expected) {
    }
  }

  @Test
  public void aUserDenyOutweighsAGroupAllowInVolumeAces() throws Exception {
    int read = 1 << Common.VolumeActions.VOLUME_READ.getNumber();
    AccessControlList acl = AccessControlList.newBuilder()
        .addAcl(AclEntry.newBuilder().setPrincipal(ACL.groupGid(20)).setAllow(read))
        .addAcl(AclEntry.newBuilder().setPrincipal(ACL.userUid(7)).setDeny(read))
        .build();
    // The group allow and the user deny on the same action merge into one ACE, g:20 & !u:7, so
    // user 7 is refused even as a member of group 20.
    Common.VolumeAces aces = AceUtil.volumeAclToVolumeAces(acl);
    assertEquals(1, aces.getAcesCount());
    assertEquals("g:20 u:7 ! &", aces.getAces(0).getExpr().toStringUtf8());
  }
}

/*
 * Looks up the root user and group by name and by id in both directions, and checks that an
 * unknown user name or group id throws SecurityException. It relies on the host having a root
 * account with uid and gid 0.
 */
package com.galvitor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class UnixUserGroupHelperTest {
  private final UnixUserGroupHelper h = new UnixUserGroupHelper();

  @Test
  public void looksUpRootBothWays() {
    assertEquals(0, h.getUserId("root"));
    assertEquals("root", h.getUsername(0));
    assertEquals(0, h.getGroupId("root"));
    assertEquals("root", h.getGroupname(0));
    int[] gids = h.getGroups("root");
    // The first entry of the group list is expected to be the user's primary gid.
    assertEquals(0, gids[0]);
    assertTrue(Arrays.asList(h.getGroupInfo("root")).contains("root"));
  }

  @Test(expected = SecurityException.class)
  public void unknownUserThrows() {
    h.getUserId("no-such-user-h8");
  }

  @Test(expected = SecurityException.class)
  public void unknownGidThrows() {
    h.getGroupname(1987654321);
  }
}

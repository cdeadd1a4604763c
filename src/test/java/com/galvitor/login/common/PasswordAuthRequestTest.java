/*
 * Serializes a password authentication request to JSON and back and checks that its three fields
 * survive. It then swaps the class name embedded in the JSON for another request class and checks
 * that parsing the result yields no user name.
 */
package com.galvitor.login.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PasswordAuthRequestTest {
  @Test
  public void roundTripsThroughJsonAndRejectsAnotherClassTag() throws Exception {
    PasswordAuthRequest req = new PasswordAuthRequest();
    req.setUserName("alice");
    req.setPassWord("secret");
    req.setTicketDurInSecs(60L);
    String json = PasswordAuthRequest.toJSON(req);
    PasswordAuthRequest back = PasswordAuthRequest.fromJSON(json);
    assertEquals("alice", back.getUserName());
    assertEquals("secret", back.getPassWord());
    assertEquals(Long.valueOf(60), back.getTicketDurInSecs());

    // The JSON carries the class name as plain text, so a string replace is enough to retag it.
    String other = json.replace(PasswordAuthRequest.class.getName(), RenewRequest.class.getName());
    assertNull(PasswordAuthRequest.fromJSON(other).getUserName());
  }
}

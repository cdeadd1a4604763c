/*
 * Loads the native library from the native.dir folder, then checks that AceEvaluator.checkAccess
 * grants an access expression to the user it names and refuses a user who matches neither of its
 * terms.
 */
package com.galvitor.fs.cldb.jni;

import static org.junit.Assert.*;

import com.galvitor.fs.proto.Security.CredentialsMsg;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;

public class AceEvaluatorTest {
  @BeforeClass
  public static void load() {
    System.load(new File(System.getProperty("native.dir", "target/native"), "libCldbNative.so").getAbsolutePath());
  }

  @Test
  public void aceGrantsOneUserAndRefusesAnother() {
    AceEvaluator ace = new AceEvaluator();
    CredentialsMsg alice = CredentialsMsg.newBuilder().setUid(1000).setUserName("alice").addGids(50).buildPartial();
    CredentialsMsg bob = CredentialsMsg.newBuilder().setUid(1001).setUserName("bob").addGids(50).buildPartial();
    // Both users carry gid 50, not 60, so the g:60 term is false for each and only the u:alice
    // term can grant.
    assertTrue(ace.checkAccess(alice, "u:alice | (g:60 & !p)"));
    assertFalse(ace.checkAccess(bob, "u:alice | (g:60 & !p)"));
  }
}

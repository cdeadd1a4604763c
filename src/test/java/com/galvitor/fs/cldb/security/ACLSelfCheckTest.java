package com.galvitor.fs.cldb.security;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** security.ACL's main: its self-check of the ACL bits runs through and passes (it exits -1 on a failure). */
public class ACLSelfCheckTest {
  @Test
  public void selfCheckPasses() {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      ACL.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    assertTrue(out.toString(), out.toString().endsWith("All tests passed" + System.lineSeparator()));
  }
}

/*
 * Round-trips an MfsConfiguration through its wire form. It checks that fields set explicitly,
 * even to false, are reported present after parsing, while an untouched field is not.
 */
package com.galvitor.fs.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.proto.Mfsoptions.MfsConfiguration;
import org.junit.Test;

public class MfsoptionsTest {
  @Test
  public void configurationRoundTripsAndTellsSetFromUnset() throws Exception {
    MfsConfiguration conf = MfsConfiguration.newBuilder().setReadVerifyCrc(false).setDaemonize(true).build();
    MfsConfiguration back = MfsConfiguration.parseFrom(conf.toByteArray());
    assertEquals(conf, back);
    // readVerifyCrc was set to false yet hasReadVerifyCrc is true, so presence is tracked apart
    // from the value.
    assertTrue(back.hasReadVerifyCrc());
    assertFalse(back.getReadVerifyCrc());
    assertTrue(back.getDaemonize());
    assertFalse(back.hasIgnoreReaddirPattern());
  }
}

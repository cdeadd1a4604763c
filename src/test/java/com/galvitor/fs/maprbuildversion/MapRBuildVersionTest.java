/*
 * Checks that the build version string starts with the expected release prefix and that the
 * version id contains that same string.
 */
package com.galvitor.fs.maprbuildversion;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapRBuildVersionTest {
  @Test
  public void versionIdNamesTheVersion() {
    assertTrue(MapRBuildVersion.getMapRBuildVersion().startsWith("8.2.0"));
    assertTrue(MapRBuildVersion.getMapRBuildVersionId().contains(MapRBuildVersion.getMapRBuildVersion()));
  }
}

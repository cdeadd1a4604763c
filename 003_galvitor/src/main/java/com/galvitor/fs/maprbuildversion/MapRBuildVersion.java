/*
 * Holds two fixed build-version strings as public constants and returns them unchanged through
 * static getters; nothing computes or changes them at run time.
 */
package com.galvitor.fs.maprbuildversion;

public class MapRBuildVersion
{
  public static final String maprBuildVersion = "6.1.0.20180926230239.GA";
  public static final String maprBuildVersionId = "$Id: mapr-version: 6.1.0.20180926230239.GA 0419d476230cb8d8ee717d2c9996df3dbb96b09b $";

  public static String getMapRBuildVersion() {
    return maprBuildVersion;
  }

  public static String getMapRBuildVersionId() {
    return maprBuildVersionId;
  }
}

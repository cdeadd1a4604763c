/*
 * Holds the build version string and returns it through a static getter.
 */
package com.galvitor.fs.maprbuildversion;

public class MapRBuildVersion {

  /**
   * Wraps the same version text in a $Id$ marker string.
   */
  public static final String maprBuildVersionId="$Id: mapr-version: 2.1.3.19871GA $";
  public final static String maprBuildVersion = "2.1.3.19871GA";

  public static String getMapRBuildVersion() {
    return maprBuildVersion;
  }
}

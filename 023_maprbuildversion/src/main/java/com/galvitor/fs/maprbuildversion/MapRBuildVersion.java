/*
 * Exposes two constant build-identifier strings through static getters that return them unchanged.
 */
package com.galvitor.fs.maprbuildversion;

/**
 * A class to retrieve mapr build version
 */

public class MapRBuildVersion {
  public static final String maprBuildVersion = "6.2.0.0.20200910012014.GA";

  public static String getMapRBuildVersion() {
    return maprBuildVersion;
  }
  
  /**
   * The getter returns this whole string, including the dollar-sign markers and text around the
   * version portion.
   */
  public static final String maprBuildVersionId = "$Id: mapr-version: 6.2.0.0.20200910012014.GA 03bb9fb75891ef662fc19f747d6b08402e87b324 $";
  
  public static String getMapRBuildVersionId() {
    return maprBuildVersionId;
  }
}

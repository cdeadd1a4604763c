/*
 * Holds two fixed version strings as public constants, and static getters return them unchanged.
 */
package com.galvitor.fs.maprbuildversion;

public class MapRBuildVersion {
 public static final String maprBuildVersion = "8.0.0.0.20251010103726.GA";
 /**
  * Repeats the same version text inside a $Id: ... $ marker, followed by one more token.
  */
 public static final String maprBuildVersionId = 
   "$Id: mapr-version: 8.0.0.0.20251010103726.GA cadf6a512c361086bd8963b8cbff9abad62e7b04 $";

 public static String getMapRBuildVersion() {
 return maprBuildVersion;
 }

 public static String getMapRBuildVersionId() {
 return maprBuildVersionId;
 }

}

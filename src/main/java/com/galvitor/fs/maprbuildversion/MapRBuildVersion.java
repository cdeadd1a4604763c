/*
 * Holds a fixed build version string and an identifier string that embeds it, exposed as public
 * constants and static getters.
 */
package com.galvitor.fs.maprbuildversion;

public class MapRBuildVersion {
    public static final String maprBuildVersion = "8.2.0.0.20261013150824.GA";
    public static final String maprBuildVersionId = "$Id: mapr-version: 8.2.0.0.20261013150824.GA 9f054b73f36759965644ff8f54b37e53862d63d6 $";

    /**
     * Both getters return the constants unchanged.
     */
    public static String getMapRBuildVersion() { return maprBuildVersion; }
    public static String getMapRBuildVersionId() { return maprBuildVersionId; }
}

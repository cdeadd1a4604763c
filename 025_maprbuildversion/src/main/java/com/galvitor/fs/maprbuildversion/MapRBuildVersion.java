/*
 * Exposes a fixed build version and a longer identifier that embeds it, through public constants
 * and matching static getters.
 */
package com.galvitor.fs.maprbuildversion;

public class MapRBuildVersion {
    /**
     * The version text inside this identifier matches maprBuildVersion, so change both together.
     */
    public static final String maprBuildVersionId = "$Id: mapr-version: 6.0.0.20171109191718.GA e892229b271c98c75ccbb19fca93a30931496ac2 $";
    public static final String maprBuildVersion = "6.0.0.20171109191718.GA";
    public static String getMapRBuildVersionId() {return maprBuildVersionId;};
    public static String getMapRBuildVersion() {return maprBuildVersion;};
}

/*
 * Passes the classify-containers and build-all-sps flags unchanged to BalancerContext.
 */
package com.galvitor.fs.cldb.balancers;

public class VolumeBalancerContext extends BalancerContext {

    public VolumeBalancerContext(boolean classifyContainers, boolean buildAllSps) {
        super(classifyContainers, buildAllSps);
    }
}

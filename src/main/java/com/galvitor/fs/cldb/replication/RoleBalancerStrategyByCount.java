/*
 * Decides master and tail role moves for a set of containers by counting roles against a target of
 * container count divided by replication factor, with a fixed count tolerance taken from
 * configuration. The should* checks ask whether a count has left the band around the target, and
 * the can* checks gate each single move so the count stays inside it. The populate methods copy
 * current and desired counts into a protobuf builder.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;

class RoleBalancerStrategyByCount implements RoleBalancerStrategy {

    /**
     * Starts at 1, but the constructor always replaces it with the configured count tolerance.
     */
    int tolerance = 1;

    public RoleBalancerStrategyByCount() {
        tolerance = CLDBConfigurationHolder.getInstance().getRbalReplicasCountTolerance();
    }

    @Override
    public boolean shouldReduceMasters(RoleBalancer.ContainersList containers) {
        // With a desired count of 4 and tolerance 1, reduction is wanted only at 6 or more
        // masters.
        return containers.getNumMasters() > desiredNumMasters(containers) + tolerance;
    }

    @Override
    public boolean canReduceOneMaster(RoleBalancer.ContainersList containers, int cid) {
        // Same example: giving up one master is allowed while there are 5 or more masters, so a
        // run of reductions stops at 4.
        return containers.getNumMasters() - 1 > desiredNumMasters(containers) - tolerance;
    }

    @Override
    public boolean shouldIncreaseTails(RoleBalancer.ContainersList containers) {
        return containers.getNumTails() < desiredNumTails(containers) - tolerance;
    }

    @Override
    public boolean canAddOneMaster(RoleBalancer.ContainersList containers, int cid) {
        // Same example: a master can be added only while the count is 4 or less, keeping the
        // result at most 5.
        return containers.getNumMasters() + 1 <= desiredNumMasters(containers) + tolerance;
    }

    @Override
    public boolean canReduceOneTail(RoleBalancer.ContainersList containers, int cid) {
        return containers.getNumTails() - 1 >= desiredNumTails(containers) - tolerance;
    }

    private int desiredNumMasters(RoleBalancer.ContainersList containers) {
        // The quotient of count and replFactor goes through Math.ceil and is cast to int;
        // desiredNumTails uses the identical formula.
        return (int) Math.ceil(containers.numContainers() / containers.replFactor);
    }

    private int desiredNumTails(RoleBalancer.ContainersList containers) {
        return (int) Math.ceil(containers.numContainers() / containers.replFactor);
    }

    @Override
    public void populateMastersInfo(RoleBalancer.ContainersList containers, CLDBProto.RBalSpBalancingInfo.Builder spBalancingInfoBuilder) {
        spBalancingInfoBuilder.setNumMasters(containers.getNumMasters());
        spBalancingInfoBuilder.setDesiredNumMasters(desiredNumMasters(containers));
    }

    @Override
    public void populateTailsInfo(RoleBalancer.ContainersList containers, CLDBProto.RBalSpBalancingInfo.Builder spBalancingInfoBuilder) {
        spBalancingInfoBuilder.setNumTails(containers.getNumTails());
        spBalancingInfoBuilder.setDesiredNumTails(desiredNumTails(containers));
    }
}

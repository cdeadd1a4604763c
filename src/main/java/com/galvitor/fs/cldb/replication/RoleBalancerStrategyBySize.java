/*
 * Makes the same role-balancing decisions as the count strategy but measures data size instead.
 * Each target is the total size divided by the replication factor. The band around it is a
 * configured percentage of total size, or a fallback fraction when that percentage is 0. The
 * single-move checks look up the candidate container's size and refuse the move when the container
 * is absent from containerSizeMap.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;

class RoleBalancerStrategyBySize implements RoleBalancerStrategy {

    /**
     * Both percentages are read once, when the instance is created, so later configuration changes
     * do not reach an existing instance.
     */
    private int defaultTolerancePercent = CLDBConfigurationHolder.getInstance().getRbalMastersSizeTolerance();
    private int defaultTailTolerancePercent = CLDBConfigurationHolder.getInstance().getRbalTailsSizeTolerance();

    public RoleBalancerStrategyBySize() {}

    @Override
    public boolean shouldReduceMasters(RoleBalancer.ContainersList containers) {
        // Reads the size through containers.masters.getDataSize(), while the single-move checks
        // use getSizeofMasters().
        return (containers.masters.getDataSize() > desiredSizeOfMasters(containers) + tolerance(containers));
    }

    @Override
    public boolean shouldIncreaseTails(RoleBalancer.ContainersList containers) {
        return (containers.tails.getDataSize() < desiredSizeOfTails(containers) - tailTolerance(containers));
    }

    @Override
    public boolean canAddOneMaster(RoleBalancer.ContainersList containers, int cid) {
        // Returning false for an unknown size means a container without a recorded size is never
        // moved into or out of the master role here.
        Integer cidSize = containers.containerSizeMap.get(cid);

        if (cidSize == null) {
            return false;
        }

        // Strict less-than, so landing exactly on the upper edge is refused. Example with total
        // 1200, replFactor 3 and percent 0: the target is 400 and the tolerance is 133, so the new
        // master total must stay under 533.
        return containers.getSizeofMasters() + cidSize < desiredSizeOfMasters(containers) + tolerance(containers);
    }

    @Override
    public boolean canReduceOneMaster(RoleBalancer.ContainersList containers, int cid) {
        Integer cidSize = containers.containerSizeMap.get(cid);

        if (cidSize == null) {
            return false;
        }

        return containers.getSizeofMasters() - cidSize > desiredSizeOfMasters(containers) - tolerance(containers);
    }

    @Override
    public boolean canReduceOneTail(RoleBalancer.ContainersList containers, int cid) {

        Integer cidSize = containers.containerSizeMap.get(cid);

        if (cidSize == null) {
            return false;
        }

        // Unlike the master checks, this one allows landing exactly on the lower edge.
        return containers.getSizeofTails() - cidSize >= desiredSizeOfTails(containers) - tailTolerance(containers);
    }

    private long tailTolerance(RoleBalancer.ContainersList tails) {
        // With percent 0 and replFactor 3 the fallback is 1/6, wider than the masters' 1/9, so
        // tails get a looser band: for a total of 1200 that is 200 against 133.
        float tolerancePercentage = (defaultTailTolerancePercent != 0) ? defaultTailTolerancePercent / 100f : 1f / (tails.replFactor * 2f);
        // The product is computed in float, and the cast to long drops any fraction.
        return (long)(tolerancePercentage * tails.totalSize());
    }

    private long tolerance(RoleBalancer.ContainersList masters) {
        float tolerancePercentage = (defaultTolerancePercent != 0) ? defaultTolerancePercent / 100f : 1f / (masters.replFactor * 3f);
        return (long)(tolerancePercentage * masters.totalSize());
    }

    private long desiredSizeOfMasters(RoleBalancer.ContainersList containers) {
        return (long) (containers.totalSize() / containers.replFactor);
    }

    private long desiredSizeOfTails(RoleBalancer.ContainersList containers) {
        return (long) (containers.totalSize() / containers.replFactor);
    }

    @Override
    public void populateMastersInfo(RoleBalancer.ContainersList containers, CLDBProto.RBalSpBalancingInfo.Builder spBalancingInfoBuilder) {
        spBalancingInfoBuilder.setNumMasters(containers.getNumMasters());
        spBalancingInfoBuilder.setSizeofMasters(containers.getSizeofMasters());
        spBalancingInfoBuilder.setDesiredSizeofMasters(desiredSizeOfMasters(containers));
    }

    @Override
    public void populateTailsInfo(RoleBalancer.ContainersList containers, CLDBProto.RBalSpBalancingInfo.Builder spBalancingInfoBuilder) {
        spBalancingInfoBuilder.setNumTails(containers.getNumTails());
        spBalancingInfoBuilder.setSizeofTails(containers.getSizeofTails());
        spBalancingInfoBuilder.setDesiredSizeofTails(desiredSizeOfTails(containers));
    }
}

/*
 * Declares the decision hooks a role balancer applies to a RoleBalancer.ContainersList: whether
 * masters should shrink or tails grow, whether one master or tail can change for a volume, and how
 * master and tail info fills a balancing builder.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.proto.CLDBProto;

public interface RoleBalancerStrategy {
	boolean shouldReduceMasters(RoleBalancer.ContainersList list);

	boolean shouldIncreaseTails(RoleBalancer.ContainersList list);

	boolean canReduceOneMaster(RoleBalancer.ContainersList list, int volumeId);

	boolean canAddOneMaster(RoleBalancer.ContainersList list, int volumeId);

	boolean canReduceOneTail(RoleBalancer.ContainersList list, int volumeId);

	void populateMastersInfo(RoleBalancer.ContainersList list,
	                         CLDBProto.RBalSpBalancingInfo.Builder spBuilder);

	void populateTailsInfo(RoleBalancer.ContainersList list,
	                       CLDBProto.RBalSpBalancingInfo.Builder spBuilder);
}

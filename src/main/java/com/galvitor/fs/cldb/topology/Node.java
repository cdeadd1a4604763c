/*
 * Describes a node known to the CLDB by its topology location, with optional operations for
 * hostnames, server ids, volume-property commands, heartbeats and virtual IP bookkeeping. Most of
 * these are default methods that throw UnsupportedOperationException, so an implementation
 * overrides only the operations it supports, and a call on any other node type fails loudly. The
 * auxiliary volume-property hooks instead default to neutral results, so callers may invoke them
 * on every node. isVipSupported is built on another method and derives virtual IP support from the
 * client type.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes a node (client or server) to the cldb.
 */
public interface Node extends Filterable {

  /**
   * get the topology location
   *
   * @return the topology location
   */
  String getLocation();

  /**
   * Re-set the topology location.
   *
   * @param topoLocation The topology location required.
   */
  void setLocation(String topoLocation);

  // The APIs below have default implementations; node types that support them override them
  default String getHostname() {
    // Throws unless the implementation overrides it, as does every default below whose body is a
    // throw.
    throw new UnsupportedOperationException("getHostName not implemented");
  }

  default long getServerId() {
    throw new UnsupportedOperationException("getServerId not implemented");
  }

  default boolean canQueueVolPropsCommand() {
    throw new UnsupportedOperationException("canQueueVolPropsCommand not implemented");
  }

  /**
   * Commands and heartbeat responses are typed as Object here, so the interface fixes no command
   * or response type.
   */
  default Object getVolProps(Object cmd) {
    throw new UnsupportedOperationException("getVolProps not implemented");
  }

  default String printable() {
    throw new UnsupportedOperationException("printable not implemented");
  }

  default void addCommand(Object hbRespObj, Object cmd) {
    throw new UnsupportedOperationException("addCommand not implemented");
  }

  default int getComandSize(Object cmd) {
    throw new UnsupportedOperationException("getComandSize not implemented");
  }

  /**
   * These four auxiliary hooks default to doing nothing: no info to add, a null info object, no
   * command added and a size of 0. Nodes without auxiliary data therefore need not override them.
   */
  default boolean hasAuxilliaryInfoToAdd(Object vInfo, Object vData) {
    return false;
  }

  default Object getAuxilliaryVolPropsInfo(Object volLsInfo) {
    return null;
  }

  default void addAuxliaryCommand(Object hbRespObj, Object lifCmd, Object lifMethod) {
  }

  default int getAuxiliaryCmdSz(Object lifCmd) {
    return 0;
  }

  /**
   * The virtual IP bookkeeping from here down to getDevices throws by default, so calling it on a
   * node that does not override it fails rather than reporting an empty state.
   */
  default boolean isVipAssigned(Long vip) {
    throw new UnsupportedOperationException("isVipAssigned not implemented");
  }

  default void addFailedvIps(List<CLDBProto.VirtualIPInfo> fvIPs) {
    throw new UnsupportedOperationException("addFailedvIps not implemented");
  }

  default void clearFailedvIps() {
    throw new UnsupportedOperationException("clearFailedvIps not implemented");
  }

  default Set<Long> getVirtualIps() {
    throw new UnsupportedOperationException("getVirtualIps not implemented");
  }

  default Common.InterfaceInfo removeAssignedvIP(Long vIp) {
    throw new UnsupportedOperationException("removeAssignedvIP not implemented");
  }

  default void removeAllvIps() {
    throw new UnsupportedOperationException("removeAllvIps not implemented");
  }

  default void setNewAssignments() {
    throw new UnsupportedOperationException("setNewAssignments not implemented");
  }

  default ReAssignInfo isRecentlyFailedVip(CLDBProto.VirtualIPInfo vip, boolean update) {
    throw new UnsupportedOperationException("isRecentlyFailedVip not implemented");
  }

  default Common.InterfaceInfo findDevice(Long virtualIp) {
    throw new UnsupportedOperationException("findDevice not implemented");
  }

  default Common.InterfaceInfo hasThisPhysIP(long newHostIp) {
    throw new UnsupportedOperationException("hasThisPhysIP not implemented");
  }

  // Can this node host this vip
  default boolean canHostVip(CLDBProto.VirtualIPInfo vip) {
    throw new UnsupportedOperationException("canHostVip not implemented");
  }

  /**
   * NumvIpsComparator orders nodes by getGroupVipsCount and then by getTotalVipsCount, so nodes
   * sorted with it must override both counters.
   */
  default int getTotalVipsCount() {
    throw new UnsupportedOperationException("getTotalVipsCount not implemented");
  }

  default void incTotalVipCount() {
    throw new UnsupportedOperationException("incTotalVipCount not implemented");
  }

  default void setTotalVipsCount(int count) {
    throw new UnsupportedOperationException("setTotalVipsCount not implemented");
  }

  default int getGroupVipsCount() {
    throw new UnsupportedOperationException("getGroupVipsCount not implemented");
  }

  default void setGroupVipsCount(int count) {
    throw new UnsupportedOperationException("setGroupVipsCount not implemented");
  }

  default void decVipCount() {
    throw new UnsupportedOperationException("decVipCount not implemented");
  }

  default void incVipCount() {
    throw new UnsupportedOperationException("incVipCount not implemented");
  }

  default void addTotheTobeAssignedList(long vIp) {
    throw new UnsupportedOperationException("addTotheTobeAssignedList not implemented");
  }

  default List<Long> getToBeAssignedList() {
    throw new UnsupportedOperationException("getToBeAssignedList not implemented");
  }

  default void removeFromTobeAssignedList(long vIp) {
    throw new UnsupportedOperationException("removeFromTobeAssignedList not implemented");
  }

  default void resetToBeAssignedList() {
    throw new UnsupportedOperationException("resetToBeAssignedList not implemented");
  }

  default List<Common.InterfaceInfo> getDevices() {
    throw new UnsupportedOperationException("getDevices not implemented");
  }

  default long getHbIntervalMillis() {
    throw new UnsupportedOperationException("getHbIntervalMillis not implemented");
  }

  default Map<Long, Common.InterfaceInfo> resetCurrentVips() {
    throw new UnsupportedOperationException("isReRegistering not implemented");
  }

  default CLDBProto.ClientType getClientType() {
    throw new UnsupportedOperationException("getClientType not implemented");
  }

  default boolean isActive() {
    throw new UnsupportedOperationException("isActive not implemented");
  }

  default boolean isDead() {
    throw new UnsupportedOperationException("isDead not implemented");
  }

  // Only NFS and S3 clients can host virtual IPs
  default boolean isVipSupported() {
    // getClientType throws by default, so a node that does not override it throws here instead of
    // returning false.
    CLDBProto.ClientType type = getClientType();
    // Only the NFS_V3, NFS_V4 and S3 client types support virtual IPs; any other value, including
    // null, returns false.
    return (type == CLDBProto.ClientType.NFS_V3 || type == CLDBProto.ClientType.NFS_V4 || type == CLDBProto.ClientType.S3);
  }

  /**
   * These Filterable lookups both take a CLIProto.Filter and throw by default, so a node that does
   * not override them fails when asked for filter values.
   */
  default Object getValueInData(CLIProto.Filter filter) {
    throw new UnsupportedOperationException("getValueInData not implemented");
  }

  default Object getValueInFilter(CLIProto.Filter filter) {
    throw new UnsupportedOperationException("getValueInFilter not implemented");
  }
}

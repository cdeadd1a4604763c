package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

public class Volumes {
  public static final int VOLUME_ID_INVALID = -1;

  private static final String SYSTEM_VOLUME_PREFIX = "mapr.";

  /**
   * Returns true if the volume is a local volume
   *
   * @param volProps Volume Properties
   * @return true if this is a local volume
   */
  public static boolean isLocalVolume(CLDBProto.VolumeProperties volProps) {
    // False when the local-volume field is unset, not only when it is set to false.
    return volProps.hasLocalVolume() && volProps.getLocalVolume();
  }

  /**
   * Returns true if the volume is a local volume with 
   * replication one
   *
   * @param volProps Volume Properties
   * @return true if this is a local volume with replication one
   */
  public static boolean isLocalVolumeWithReplOne(
                        CLDBProto.VolumeProperties volProps) {
    // Unlike isLocalVolumeWithMultiRepl, no local topology is required, so a local volume with one
    // replica counts here even without one.
    return volProps.getLocalVolume() &&
           volProps.getReplicationPolicy().getNumReplicas() == 1;
  }

  /**
   * Returns true if the volume is a local volume with
   * replication not one
   *
   * @param volProps Volume Properties
   * @return true if this is a local volume with replication not one
   */
  public static boolean isLocalVolumeWithMultiRepl(
                        CLDBProto.VolumeProperties volProps) {
    // A local volume with more than one replica but no local topology is neither this nor the
    // replication-one case.
    return volProps.getLocalVolume() && volProps.hasLocalTopology() &&
           volProps.getReplicationPolicy().getNumReplicas() > 1;
  }

  /**
   * Returns the topology of the master container for a volume.
   *
   * @param volProps Volume Properties
   * @return string describing the topology
   */
  public static String getMasterTopology(CLDBProto.VolumeProperties volProps) {
    // volume is local volume with special duplication property, master is
    // restricted to only one node topology
    if (volProps.hasLocalTopology()) {
      // Chosen whenever a local topology is present, even if the local-volume flag is off.
      // hasLocalTopology() below requires both.
      return volProps.getLocalTopology().getTopologyRestricted();
    } else {
      return volProps.getTopology().getTopologyRestricted();
    }
  }

  /**
   * Returns the topology of the volume. Volume topology is the same as the 
   * master container topology. 
   * 
   * @param volProps Volume properties
   * @return string describing the master topology
   */
  public static String getVolumeTopology(CLDBProto.VolumeProperties volProps) {
    return getMasterTopology(volProps);
  }

  /**
   * Returns the topology restrictions for this slave container
   *
   * @param volProps Volume Properties
   * @return string describing the topology
   */
  public static String getSlavesTopology(CLDBProto.VolumeProperties volProps) {
    // local volume with one replication, there are no slaves
    if (isLocalVolumeWithReplOne(volProps)) {
      // Callers must handle null here; every other branch returns the volume topology.
      return null;
    } else {
      return volProps.getTopology().getTopologyRestricted();
    }
  }

  /**
   * Returns true if the volume has "local" topology restricting the volume to
   * a single node.
   *
   * @param volProps Volume Properties
   * @return true if this is a local volume and has a local topology
   */
  public static boolean hasLocalTopology(CLDBProto.VolumeProperties volProps) {
    return isLocalVolume(volProps) && volProps.hasLocalTopology();
  }

  public static boolean isSystemVolume(CLDBProto.VolumeProperties volProps) {
    // A null properties object or an empty name is never a system volume.
    if ((volProps == null) || (volProps.getVolumeName().isEmpty()))
      return false;

    // A name that is exactly the prefix also matches.
    return (volProps.getVolumeName().startsWith(SYSTEM_VOLUME_PREFIX));
  }
}

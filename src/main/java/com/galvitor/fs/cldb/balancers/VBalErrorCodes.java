/*
 * Outcome codes for volume balancing, from Success through aborted runs, missing volume data and
 * non-retriable errors.
 */
package com.galvitor.fs.cldb.balancers;

public enum VBalErrorCodes {
  Success,
  BalancingAborted,
  VolumePropertiesUpdateFailure,
  MissingVolumeInfoInMemory,
  MissingVolumeProperties,
  MissingVolumeTopology,
  MissingContainerSizeInfo,
  NoEligibleContainers,
  NonRetriableError;
  private String description;
}

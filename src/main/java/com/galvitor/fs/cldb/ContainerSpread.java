package com.galvitor.fs.cldb;

/*
 * This class represents container spread for a
 * particular volume
 */
class ContainerSpread {
  /*
   * Volume size in GB
   */
  long volSizeGB;

  /*
   * total number of containers for this volume
   */
  int maxContainers;

  /*
   * max number of containers in one assign
   */
  int maxContainersPerAssign;
}

/*
 * Declares three package-private enum constants for container group states, from degraded to data
 * not available.
 */
package com.galvitor.fs.cldb.ec;

enum CGStateType {
  DEGRADED,
  CRITICALLY_DEGRADED,
  DATA_NOT_AVAILABLE
}

package com.galvitor.volumemirror;

/**
 * What the mirror service needs to start: the cluster it runs in and this CLDB's host.
 */
public class VolumeMirrorInitParams {
  final String clusterName;
  final String hostName;

  public VolumeMirrorInitParams(String clusterName, String hostName) {
    this.clusterName = clusterName;
    this.hostName = hostName;
  }
}

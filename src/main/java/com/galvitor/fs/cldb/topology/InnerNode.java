package com.galvitor.fs.cldb.topology;

/**
 * A topology path that holds other nodes (a rack or any level above it) rather than a server.
 * TopoGraph keeps one for "/" and for every ancestor of a server's location.
 */
public class InnerNode implements Node {
  private String location;

  public InnerNode(String location) {
    this.location = location;
  }

  @Override
  public String getLocation() {
    return location;
  }

  @Override
  public void setLocation(String topoLocation) {
    this.location = topoLocation;
  }

  @Override
  public String toString() {
    return "InnerNode " + location;
  }
}

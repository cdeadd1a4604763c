package com.galvitor.fs.jni;

/**
 * The addresses of one server: its IPv4 addresses as ints (high byte first) and its port.
 */
public class IPPort {
  public int[] ips;
  public int port;

  public IPPort(int[] ips, int port) {
    this.ips = ips;
    this.port = port;
  }
}

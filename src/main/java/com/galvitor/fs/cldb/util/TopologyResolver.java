package com.galvitor.fs.cldb.util;

/**
 * Maps a host to a topology name. Null means the host is not mapped.
 */
public interface TopologyResolver {
	public void checkIfModified();

	/**
	 * Resolves the topology of a host from its IP address and host name.
	 * 
	 * @param hostIp
	 * @param hostName
	 * @return The topology name or null
	 */
	public String resolve(String hostIp, String hostName);
}

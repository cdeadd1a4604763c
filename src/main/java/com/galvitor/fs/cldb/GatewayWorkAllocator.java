package com.galvitor.fs.cldb;

public class GatewayWorkAllocator {
	private static ServerCommandsQueue s_instance;

	/**
	 * Create and return the instance of the object when first requested. For
	 * subsequent requests use the same instance
	 *
	 * @return instance of ServerCommandsQueue class
	 */
	public static synchronized ServerCommandsQueue getInstance() {
		// Separate static field from FsCommandsQueue and built with false, so the two queues are
		// different objects.
		if (s_instance == null) {
			s_instance = new ServerCommandsQueue(false);
		}
		return s_instance;
	}

}

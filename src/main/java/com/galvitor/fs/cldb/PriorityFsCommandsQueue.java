/*
 * Lazily creates one shared ServerCommandsQueue, constructed with true, and returns it to every
 * caller.
 */
package com.galvitor.fs.cldb;

public class PriorityFsCommandsQueue {
	
	private static ServerCommandsQueue s_instance = null;

    /**
     * Synchronized so concurrent first calls cannot each construct a separate queue.
     */
    public static synchronized ServerCommandsQueue getInstance() {
        if (s_instance == null) {
        	s_instance = new ServerCommandsQueue(true);
        }
        return s_instance;
    }
}

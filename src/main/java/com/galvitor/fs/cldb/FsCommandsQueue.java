/*
 * Lazily creates, under the class lock, one shared ServerCommandsQueue built with true, and
 * returns it.
 */
package com.galvitor.fs.cldb;

public class FsCommandsQueue {
    private static ServerCommandsQueue s_instance;

    public static synchronized ServerCommandsQueue getInstance() { 
        if (s_instance == null) {
            s_instance = new ServerCommandsQueue(true);
        }
        return s_instance;
    }
}

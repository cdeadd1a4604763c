/*
 * Lazily builds one shared ContainerCommandsQueue with serialized commands on; synchronization
 * keeps concurrent first calls from building two.
 */
package com.galvitor.fs.cldb;

public class ContainerCmdsQueue {
    private static ContainerCommandsQueue s_instance;

        public static synchronized ContainerCommandsQueue getInstance() {
            if(s_instance == null) {
                s_instance = new ContainerCommandsQueue(true);
            }
            return s_instance;
        }

}

package com.galvitor.service;

/**
 * Thrown when a component fails to init, start, update or stop.
 */
public class LifecycleException extends Exception {

    public LifecycleException(String message) {
        super(message);
    }

    public LifecycleException(String message, Throwable cause) {
        super(message, cause);
    }
}

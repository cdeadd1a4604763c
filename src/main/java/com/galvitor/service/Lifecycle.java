/*
 * Declares the state names and operations for a component that is initialized with a
 * configuration, started, optionally updated and then stopped asynchronously.
 */
package com.galvitor.service;

import com.galvitor.config.Config;

import java.util.concurrent.Future;

/**
 * Defines the methods to create maintainable Components
 */
public interface Lifecycle<T> {

    /**
     * Holds the possible states of a component.
     */
    enum State {
        Unknown, Initialized, Running, AwatingShutdown, Shutdown, Aborted
    }

    public T init(Config gConf) throws LifecycleException;

    public T start() throws LifecycleException;

    default public void update(Config conf) throws LifecycleException {
        // Default doesn't do anything.
    }

    /**
     * The returned future tracks the asynchronous completion of the shutdown.
     */
    public Future<?> stop() throws LifecycleException;

    public boolean isRunning();

}

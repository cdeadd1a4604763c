/*
 * Provides a lifecycle skeleton in which init, start, update and stop check and advance the
 * component's state and then call the matching abstract hook that a subclass implements.
 * Sub-components are registered during initialization, started and updated in registration order,
 * and stopped in reverse order, with their stop futures combined into one. The configuration
 * passed to init is stored and handed on to every sub-component.
 */
package com.galvitor.service;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.galvitor.config.Config;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

import lombok.NonNull;

public abstract class AbstractComponent implements Lifecycle<AbstractComponent> {

    protected State state = State.Unknown;
    private final String name;
    private final LinkedList<AbstractComponent> subComponentList;
    /**
     * A live reverse view of the sub-component list, so it reflects components added after
     * construction.
     */
    private final Iterable<AbstractComponent> reverseSubComponentItrbl = new Iterable<AbstractComponent>() {
        @Override
        public Iterator<AbstractComponent> iterator() {
            return subComponentList.descendingIterator();
        }
    };

    @NonNull
    protected Config conf;

    public AbstractComponent() {
        // Uses the identity hash code, so two instances of one class get distinct names in the
        // error messages.
        this.name = getClass().getSimpleName() + '@' + super.hashCode();
        this.subComponentList = new LinkedList<>();
    }

    @Override
    public boolean isRunning() {
        return this.state == State.Running;
    }

    @Override
    public AbstractComponent init(Config gConf) {
        Preconditions.checkNotNull(gConf);
        // A component can be initialized only once, from the Unknown state.
        Preconditions.checkState(this.state == State.Unknown, "%s is already initialized!", this.name);
        this.conf = gConf;
        initComponent();
        this.state = State.Initialized;
        return this;
    }

    protected abstract void initComponent();

    @Override
    public AbstractComponent start() {
        // This check only rejects the Running state, so start is accepted from any other state.
        Preconditions.checkState(!isRunning(), "%s is already running!", this.name);
        // The state becomes Running before the hook runs; if the hook throws, the state becomes
        // Aborted and the exception is rethrown.
        this.state = State.Running;
        try {
            startComponent();
            return this;
        } catch (Throwable t) {
            this.state = State.Aborted;
            throw t;
        }
    }

    protected abstract void startComponent();

    @Override
    public void update(Config gConf) {
        // Replaces the configuration without any state check, then lets the subclass react to it.
        this.conf = gConf;
        updateComponent();
    }

    protected abstract void updateComponent();

    @Override
    public ListenableFuture<?> stop() {
        Preconditions.checkState(isRunning(), "%s is not running!", this.name);
        ListenableFuture<?> future = initComponentShutdown();
        // The state changes only after the shutdown hook returns, and this class never sets the
        // Shutdown state.
        this.state = State.AwatingShutdown;
        return future;
    }

    protected abstract ListenableFuture<?> initComponentShutdown();

    /**
     * Passes this component's configuration on, so the caller must run this after init has stored
     * conf, for example from initComponent.
     */
    protected void initSubComponent(AbstractComponent subComponent) {
        subComponent.init(this.conf);
        this.subComponentList.add(subComponent);
    }

    protected void startSubComponents() {
        for (AbstractComponent component : subComponentList) {
            component.start();
        }
    }

    protected void updateSubComponents() {
        for (AbstractComponent component : subComponentList) {
            component.update(this.conf);
        }
    }

    // Sub-components are stopped in the reverse order of their initialization.
    protected Future<?> initSubComponentsShutdown() {
        List<ListenableFuture<?>> futures = new LinkedList<>();
        for (AbstractComponent component : reverseSubComponentItrbl) {
            futures.add(component.stop());
        }
        // The combined future completes when every sub-component's stop future completes, and it
        // fails if any of them fails.
        return Futures.allAsList(futures);
    }
}

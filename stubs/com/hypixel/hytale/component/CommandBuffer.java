// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;

/** Reads the store directly and queues its changes until apply(). */
public final class CommandBuffer<S> implements ComponentAccessor<S> {
    private final Store<S> store;
    private final List<Runnable> queued = new ArrayList<>();

    public CommandBuffer(Store<S> store) {
        this.store = store;
    }

    @Override
    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        return store.getComponent(ref, type);
    }

    public <T> void addComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        queued.add(() -> store.addComponent(ref, type, component));
    }

    public S getExternalData() {
        return store.getExternalData();
    }

    public void apply() {
        queued.forEach(Runnable::run);
        queued.clear();
    }
}

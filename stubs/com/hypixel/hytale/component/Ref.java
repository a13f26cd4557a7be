// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.component;

/** An entity in a store. */
public final class Ref<S> {
    private final Store<S> store;

    Ref(Store<S> store) {
        this.store = store;
    }

    public boolean isValid() {
        return store.contains(this);
    }

    public Store<S> getStore() {
        return store;
    }
}

// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entities and their components; the external data is what owns the store. */
public class Store<S> implements ComponentAccessor<S> {
    private final S externalData;
    private final Map<Ref<S>, Map<ComponentType<S, ?>, Object>> entities = new ConcurrentHashMap<>();

    public Store(S externalData) {
        this.externalData = externalData;
    }

    public Ref<S> addEntity() {
        Ref<S> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    boolean contains(Ref<S> ref) {
        return entities.containsKey(ref);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T> void addComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        entities.get(ref).put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeComponent(Ref<S> ref, ComponentType<S, T> type) {
        return (T) entities.get(ref).remove(type);
    }

    public S getExternalData() {
        return externalData;
    }
}

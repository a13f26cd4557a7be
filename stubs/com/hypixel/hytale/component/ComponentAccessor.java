// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.component;

public interface ComponentAccessor<S> {
    <T> T getComponent(Ref<S> ref, ComponentType<S, T> type);
}

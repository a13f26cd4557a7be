// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public final class EventRegistry {
    private final List<Listener<?>> listeners = new ArrayList<>();

    public synchronized <E> void register(EventPriority priority, Class<E> type, Consumer<E> handler) {
        listeners.add(new Listener<>(priority, type, handler));
    }

    /** Gives the event to each listener of its type, in priority order. */
    public synchronized void dispatch(Object event) {
        listeners.stream().sorted(Comparator.comparing(Listener::priority)).forEach(listener -> listener.accept(event));
    }

    private record Listener<E>(EventPriority priority, Class<E> type, Consumer<E> handler) {
        void accept(Object event) {
            if (type.isInstance(event)) {
                handler.accept(type.cast(event));
            }
        }
    }
}

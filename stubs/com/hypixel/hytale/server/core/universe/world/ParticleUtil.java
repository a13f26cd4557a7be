// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ParticleUtil {
    /** Each effect shown, with the names of its viewers, for the host to report. */
    public static final Queue<String> SHOWN = new ConcurrentLinkedQueue<>();

    private ParticleUtil() {
    }

    public static void spawnParticleEffect(String id, double x, double y, double z, List<Ref<EntityStore>> viewers,
            ComponentAccessor<EntityStore> accessor) {
        List<String> names = viewers.stream()
                .map(viewer -> accessor.getComponent(viewer, PlayerRef.getComponentType()).getUsername())
                .toList();
        SHOWN.add("particle " + id + " at " + x + ", " + y + ", " + z + " to " + names);
    }
}

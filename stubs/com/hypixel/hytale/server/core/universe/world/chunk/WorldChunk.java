// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class WorldChunk {
    private static final ComponentType<ChunkStore, WorldChunk> COMPONENT_TYPE = new ComponentType<>();
    private final int x;
    private final int z;
    private final Ref<ChunkStore> reference;

    public WorldChunk(int x, int z, Ref<ChunkStore> reference) {
        this.x = x;
        this.z = z;
        this.reference = reference;
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return COMPONENT_TYPE;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Ref<ChunkStore> getReference() {
        return reference;
    }
}

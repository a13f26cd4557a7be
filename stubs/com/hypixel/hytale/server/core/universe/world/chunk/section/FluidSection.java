// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** The fluid levels of a 32-tall section; 0 is no fluid. */
public final class FluidSection {
    private static final ComponentType<ChunkStore, FluidSection> COMPONENT_TYPE = new ComponentType<>();
    private final byte[] levels = new byte[32 * 32 * 32];

    public static ComponentType<ChunkStore, FluidSection> getComponentType() {
        return COMPONENT_TYPE;
    }

    public int getFluidLevel(int x, int localY, int z) {
        return levels[(localY * 32 + z) * 32 + x];
    }

    public void setFluidLevel(int x, int localY, int z, int level) {
        levels[(localY * 32 + z) * 32 + x] = (byte) level;
    }
}

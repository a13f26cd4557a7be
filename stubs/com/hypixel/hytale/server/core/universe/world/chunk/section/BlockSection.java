// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** The block ids of a 32-tall section; y may be given as the world's y. */
public final class BlockSection {
    private static final ComponentType<ChunkStore, BlockSection> COMPONENT_TYPE = new ComponentType<>();
    private final int[] blocks = new int[32 * 32 * 32];

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return COMPONENT_TYPE;
    }

    public int get(int x, int y, int z) {
        return blocks[((y & 31) * 32 + z) * 32 + x];
    }

    public void set(int x, int y, int z, int blockId) {
        blocks[((y & 31) * 32 + z) * 32 + x] = blockId;
    }
}

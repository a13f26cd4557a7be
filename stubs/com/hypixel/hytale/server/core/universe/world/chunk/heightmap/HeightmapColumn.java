// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Arrays;

/** Each column's highest non-empty block; Integer.MIN_VALUE where the column is empty. */
public final class HeightmapColumn {
    private static final ComponentType<ChunkStore, HeightmapColumn> COMPONENT_TYPE = new ComponentType<>();
    private final int[] heights = new int[32 * 32];

    public HeightmapColumn() {
        Arrays.fill(heights, Integer.MIN_VALUE);
    }

    public static ComponentType<ChunkStore, HeightmapColumn> getComponentType() {
        return COMPONENT_TYPE;
    }

    public int getHeight(int localX, int localZ) {
        return heights[localZ * 32 + localX];
    }

    public void setHeight(int localX, int localZ, int y) {
        heights[localZ * 32 + localX] = y;
    }
}

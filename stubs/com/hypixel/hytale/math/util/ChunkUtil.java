// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.math.util;

/** Chunks are 32 blocks wide and their sections 32 tall. */
public final class ChunkUtil {
    private ChunkUtil() {
    }

    public static int chunkCoordinate(int block) {
        return block >> 5;
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return indexChunk(chunkCoordinate(blockX), chunkCoordinate(blockZ));
    }
}

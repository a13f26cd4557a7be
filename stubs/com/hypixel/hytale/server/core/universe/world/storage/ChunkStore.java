// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded chunks, 32 blocks wide, each a column of 32-tall sections from y 0 up. */
public final class ChunkStore {
    private final Store<ChunkStore> store = new Store<>(this);
    private final Map<Long, Ref<ChunkStore>> chunks = new ConcurrentHashMap<>();
    private final Map<List<Integer>, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();

    public Store<ChunkStore> getStore() {
        return store;
    }

    public <T> T getChunkComponent(long chunkIndex, ComponentType<ChunkStore, T> type) {
        Ref<ChunkStore> chunk = chunks.get(chunkIndex);
        return chunk == null ? null : store.getComponent(chunk, type);
    }

    public Ref<ChunkStore> getChunkSectionReference(int chunkX, int sectionY, int chunkZ) {
        return sections.get(List.of(chunkX, sectionY, chunkZ));
    }

    /** Loads an empty chunk with sectionCount sections. */
    public void loadChunk(int chunkX, int chunkZ, int sectionCount) {
        Ref<ChunkStore> chunk = store.addEntity();
        store.addComponent(chunk, WorldChunk.getComponentType(), new WorldChunk(chunkX, chunkZ, chunk));
        store.addComponent(chunk, HeightmapColumn.getComponentType(), new HeightmapColumn());
        chunks.put(ChunkUtil.indexChunk(chunkX, chunkZ), chunk);
        for (int sectionY = 0; sectionY < sectionCount; sectionY++) {
            Ref<ChunkStore> section = store.addEntity();
            store.addComponent(section, BlockSection.getComponentType(), new BlockSection());
            store.addComponent(section, FluidSection.getComponentType(), new FluidSection());
            sections.put(List.of(chunkX, sectionY, chunkZ), section);
        }
    }

    /** Places a block in a loaded section, raising the column's height when it is not empty. */
    public void setBlock(int x, int y, int z, int blockId) {
        store.getComponent(section(x, y, z), BlockSection.getComponentType()).set(x & 31, y, z & 31, blockId);
        HeightmapColumn heightmap = getChunkComponent(ChunkUtil.indexChunkFromBlock(x, z), HeightmapColumn.getComponentType());
        if (blockId != 0 && y > heightmap.getHeight(x & 31, z & 31)) {
            heightmap.setHeight(x & 31, z & 31, y);
        }
    }

    public void setFluid(int x, int y, int z, int level) {
        store.getComponent(section(x, y, z), FluidSection.getComponentType()).setFluidLevel(x & 31, y & 31, z & 31, level);
    }

    private Ref<ChunkStore> section(int x, int y, int z) {
        return getChunkSectionReference(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(y), ChunkUtil.chunkCoordinate(z));
    }
}

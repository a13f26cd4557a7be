// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A world with a thread of its own, its chunks, its entities and its players. */
public final class World implements Executor {
    private static final List<World> WORLDS = new CopyOnWriteArrayList<>();
    private final ChunkStore chunkStore = new ChunkStore();
    private final Store<EntityStore> entityStore = new Store<>(new EntityStore(this));
    private final List<PlayerRef> playerRefs = new CopyOnWriteArrayList<>();
    private final ExecutorService thread;
    private volatile Thread worldThread;

    public World() {
        this.thread = Executors.newSingleThreadExecutor(task -> {
            worldThread = new Thread(task, "world");
            worldThread.setDaemon(true);
            return worldThread;
        });
        WORLDS.add(this);
    }

    /** The worlds of this server. */
    public static List<World> getWorlds() {
        return WORLDS;
    }

    @Override
    public void execute(Runnable task) {
        thread.execute(task);
    }

    public boolean isInThread() {
        return Thread.currentThread() == worldThread;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public Store<EntityStore> getEntityStore() {
        return entityStore;
    }

    public List<PlayerRef> getPlayerRefs() {
        return playerRefs;
    }
}

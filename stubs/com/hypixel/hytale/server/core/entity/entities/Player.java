// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Player {
    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>();
    private final GameMode gameMode;
    private final ItemContainer hotbar;

    public Player(GameMode gameMode, ItemContainer hotbar) {
        this.gameMode = gameMode;
        this.hotbar = hotbar;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return COMPONENT_TYPE;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public ItemContainer getHotbar() {
        return hotbar;
    }
}

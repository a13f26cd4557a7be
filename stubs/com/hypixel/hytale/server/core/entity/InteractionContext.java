// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** One run of an interaction chain: who runs it, with which held item, and how it stands. */
public final class InteractionContext {
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> entity;
    private final ItemContainer heldItemContainer;
    private final byte heldItemSlot;
    private final State state = new State();

    public InteractionContext(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> entity,
            ItemContainer heldItemContainer, byte heldItemSlot) {
        this.commandBuffer = commandBuffer;
        this.entity = entity;
        this.heldItemContainer = heldItemContainer;
        this.heldItemSlot = heldItemSlot;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    public State getState() {
        return state;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public ItemStack getHeldItem() {
        return heldItemContainer.getItemStack(heldItemSlot);
    }

    public ItemContainer getHeldItemContainer() {
        return heldItemContainer;
    }

    public byte getHeldItemSlot() {
        return heldItemSlot;
    }

    public static final class State {
        public InteractionState state;
    }
}

// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public final class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(int capacity) {
        this.slots = new ItemStack[capacity];
    }

    public ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    public void setItemStack(short slot, ItemStack stack) {
        slots[slot] = stack;
    }

    /** Takes quantity items from the slot's stack; the slot is empty once none are left. */
    public void removeItemStackFromSlot(short slot, int quantity) {
        ItemStack stack = slots[slot];
        if (ItemStack.isEmpty(stack) || stack.getQuantity() < quantity) {
            throw new IllegalArgumentException("Slot " + slot + " holds fewer than " + quantity + " items.");
        }
        int left = stack.getQuantity() - quantity;
        slots[slot] = left == 0 ? null : new ItemStack(stack.getItemId(), left);
    }
}

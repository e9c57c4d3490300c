// Stand-in for Minecraft's Slot: one menu slot showing one container slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;

    public Slot(Container container, int slot) {
        this.container = container;
        this.slot = slot;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        // No change notice follows, unlike Minecraft's Slot.set, which also calls setChanged.
        container.setItem(slot, stack);
    }
}

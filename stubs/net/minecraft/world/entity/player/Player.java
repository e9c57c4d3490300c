// Stand-in for Minecraft's Player: inventory, open menu, position and messages.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public abstract class Player {
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public boolean creative;

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getItem(inventory.selected);
    }

    public boolean isCreative() {
        return creative;
    }

    public abstract Component getName();

    public abstract void sendSystemMessage(Component message);

    /**
     * Position and rotation are fixed here at 0, 64, 0, facing 0 and 0, unlike Minecraft, where
     * they follow the entity.
     */
    public double getX() {
        return 0;
    }

    public double getY() {
        return 64;
    }

    public double getZ() {
        return 0;
    }

    public float getXRot() {
        return 0;
    }

    public float getYRot() {
        return 0;
    }
}

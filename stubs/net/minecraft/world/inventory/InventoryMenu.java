// Stand-in for Minecraft's InventoryMenu: slots 0-8 (crafting and armor), main 9-35, hotbar 36-44.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory playerInventory) {
        super(0);
        addSlots(new SimpleContainer(9), 0, 9);
        addPlayerSlots(playerInventory);
    }
}

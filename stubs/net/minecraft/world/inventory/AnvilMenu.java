// Stand-in for Minecraft's AnvilMenu: input, second input and result slot 2, then the player's slots.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer container = new SimpleContainer(3);

    public AnvilMenu(int containerId, Inventory playerInventory) {
        super(containerId);
        addSlots(container, 0, 3);
        addPlayerSlots(playerInventory);
    }

    public SimpleContainer getContainer() {
        return container;
    }
}

// Stand-in for Minecraft's ChestMenu: rows of nine chest slots, then the player's slots.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final int rows;
    private final SimpleContainer container;

    /**
     * Minecraft's ChestMenu also takes a menu type and can wrap an existing container.
     */
    public ChestMenu(int containerId, int rows, Inventory playerInventory) {
        super(containerId);
        this.rows = rows;
        this.container = new SimpleContainer(rows * 9);
        addSlots(container, 0, rows * 9);
        addPlayerSlots(playerInventory);
    }

    public int getRowCount() {
        return rows;
    }

    public SimpleContainer getContainer() {
        return container;
    }
}

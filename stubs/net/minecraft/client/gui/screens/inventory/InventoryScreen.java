// Stand-in for Minecraft's InventoryScreen: the survival inventory (replaced by the creative one in creative mode).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public final Player player;

    public InventoryScreen(Player player) {
        super(player.inventoryMenu, Component.literal("Crafting"));
        this.player = player;
    }
}

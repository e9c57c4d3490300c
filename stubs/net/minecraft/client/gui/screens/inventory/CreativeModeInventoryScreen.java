// Stand-in for Minecraft's CreativeModeInventoryScreen: its Inventory tab shows the player's inventory menu.
package net.minecraft.client.gui.screens.inventory;

import com.fenvavex.housingstudio.mixin.client.CreativeInventoryScreenAccessor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.CreativeModeTab;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> implements CreativeInventoryScreenAccessor {
    private CreativeModeTab selectedTab = BuiltInRegistries.CREATIVE_MODE_TAB.iterator().next();

    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, Component.literal("Creative"));
    }

    public boolean isInventoryOpen() {
        return selectedTab.getType() == CreativeModeTab.Type.INVENTORY;
    }

    /**
     * Selecting a tab here only stores it; the game's screen also refills the shown slots.
     */
    @Override
    public void housingStudio$selectTab(CreativeModeTab tab) {
        selectedTab = tab;
    }
}

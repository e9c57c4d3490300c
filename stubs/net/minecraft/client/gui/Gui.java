// Stand-in for Minecraft's Gui: the open screen and the tab list.
package net.minecraft.client.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

public class Gui {
    public final Hud hud = new Hud();
    public final List<Component> chat = new CopyOnWriteArrayList<>();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Calls the old screen's close hook, then shows the new one; in creative the inventory opens as the creative screen. */
    public void setScreen(Screen next) {
        if (next instanceof InventoryScreen inventory && inventory.player.isCreative()) {
            next = new CreativeModeInventoryScreen(inventory.player);
        }
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
    }

    /** A chat line, printed to the console. */
    public void addChatMessage(Component message) {
        chat.add(message);
        System.out.println(message.getString());
    }

    public static class Hud {
        private final PlayerTabOverlay tabList = new PlayerTabOverlay();

        public PlayerTabOverlay getTabList() {
            return tabList;
        }
    }
}

// Stand-in for Minecraft's LocalPlayer: the client's player; system messages go to the chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ClientPacketListener connection;

    public LocalPlayer(ClientPacketListener connection) {
        this.connection = connection;
    }

    @Override
    public Component getName() {
        return Component.literal("Player");
    }

    @Override
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.addChatMessage(message);
    }

    /** Tells the server, returns to the player's own inventory menu and clears the screen. */
    public void closeContainer() {
        connection.getConnection().closeContainer(containerMenu.containerId);
        containerMenu = inventoryMenu;
        Minecraft.getInstance().gui.setScreen(null);
    }
}

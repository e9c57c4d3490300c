// Stand-in for Minecraft's MultiPlayerGameMode: container clicks and creative slot packets, forwarded to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    /**
     * Player is ignored and no click is applied locally, unlike the game, which updates the open
     * menu before sending.
     */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        connection.getConnection().clickContainer(containerId, slotId, button, input);
    }

    public void handleCreativeModeItemAdd(ItemStack stack, int slotId) {
        connection.getConnection().setCreativeSlot(slotId, stack);
    }
}

// Stand-in for Minecraft's Connection: the wire to the game server; the game-server stand-in is on its other end.
package net.minecraft.network;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

public abstract class Connection {
    private DisconnectionDetails disconnectionDetails;

    public DisconnectionDetails getDisconnectionDetails() {
        return disconnectionDetails;
    }

    public void setDisconnectionDetails(DisconnectionDetails details) {
        disconnectionDetails = details;
    }

    /** Delivers what the server sent since the last tick. */
    public abstract void tick();

    public abstract void sendCommand(String command);

    public abstract void sendChat(String message);

    public abstract CommandDispatcher<ClientSuggestionProvider> getCommands();

    public abstract void clickContainer(int containerId, int slotId, int button, ContainerInput input);

    public abstract void setCreativeSlot(int slotId, ItemStack stack);

    public abstract void closeContainer(int containerId);

    public abstract void renameItem(String name);

    public abstract void signUpdate(String[] lines);
}

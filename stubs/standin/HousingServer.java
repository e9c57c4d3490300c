// Stand-in for the Housing game server: a house loaded from a JSON file, served to the client over Connection.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

public class HousingServer extends Connection {
    public final JsonObject house;
    protected final CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();
    private final Queue<Runnable> inbox = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> outbox = new ConcurrentLinkedQueue<>();

    public HousingServer(Path houseFile) throws IOException {
        house = JsonParser.parseString(Files.readString(houseFile)).getAsJsonObject();
    }

    /** On join the server sends the tab-list footer naming the house and the player's hotbar items. */
    public void onJoin() {
        toClient(() -> {
            Minecraft client = Minecraft.getInstance();
            String name = house.has("name") ? house.get("name").getAsString() : null;
            client.gui.hud.getTabList().setFooter(Component.literal(name == null ? "Hypixel Housing" : "You are in " + name));
            if (house.has("hotbar")) {
                for (int slot = 0; slot < house.getAsJsonArray("hotbar").size(); slot++) {
                    client.player.getInventory().setItem(slot, ItemStack.CODEC.decodeJson(house.getAsJsonArray("hotbar").get(slot)));
                }
            }
        });
    }

    /** Delivers what the server sent last tick, then handles what the client sent, answering on a later tick. */
    @Override
    public void tick() {
        for (Runnable delivery = outbox.poll(); delivery != null; delivery = outbox.poll()) delivery.run();
        for (Runnable request = inbox.poll(); request != null; request = inbox.poll()) request.run();
    }

    /** Queues something for the client, delivered at the start of the next tick. */
    protected void toClient(Runnable delivery) {
        outbox.add(delivery);
    }

    protected void systemMessage(String text) {
        toClient(() -> {
            Component message = Component.literal(text);
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
            Minecraft.getInstance().gui.addChatMessage(message);
        });
    }

    @Override
    public void sendCommand(String command) {
        inbox.add(() -> {
            try {
                commands.execute(command, new ClientSuggestionProvider());
            } catch (IllegalArgumentException unknown) {
                systemMessage("Unknown command. Type \"/help\" for help.");
            }
        });
    }

    @Override
    public void sendChat(String message) {
        inbox.add(() -> systemMessage("<Player> " + message));
    }

    @Override
    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return commands;
    }

    @Override
    public void clickContainer(int containerId, int slotId, int button, ContainerInput input) {
    }

    @Override
    public void setCreativeSlot(int slotId, ItemStack stack) {
    }

    @Override
    public void closeContainer(int containerId) {
    }

    @Override
    public void renameItem(String name) {
    }

    @Override
    public void signUpdate(String[] lines) {
    }
}

// Stand-in for the game and its mod loader: starts the mod's entrypoints, joins the game-server stand-in and ticks the client.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/**
 * Usage: Launcher HOUSE_FILE (with -Dhousingstudio.backend=ws://127.0.0.1:PORT). Console lines are
 * chat: /housingstudio ... runs the mod's client commands, another /... goes to the game server,
 * other text is chat. End of input leaves the server and stops the client.
 */
public class Launcher {
    public final Minecraft client = Minecraft.getInstance();
    public final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
    public final HousingServer server;
    private final FabricClientCommandSource source = new FabricClientCommandSource();

    public Launcher(Path houseFile) throws Exception {
        server = new HousingServer(houseFile);
        JsonObject mod;
        try (var in = Launcher.class.getResourceAsStream("/fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(entry)).onInitialize();
        }
        for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(entry)).onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, null);
    }

    /** Joins the game server, as the player does from the title screen. */
    public void join() {
        client.join(new ServerData("mc.hypixel.net"), new ClientPacketListener(server));
        server.onJoin();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.getConnection(), new PacketSender(), client);
    }

    static Object create(JsonElement entry) throws ReflectiveOperationException {
        return Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance();
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher(Path.of(args[0]));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) launcher.type(line);
            } catch (java.io.IOException ignored) {
                // End of input either way.
            }
        }, "console");
        console.setDaemon(true);
        // The title screen for a second, then the player joins the server.
        for (int i = 0; i < 20; i++) {
            launcher.tick();
            Thread.sleep(50);
        }
        launcher.join();
        console.start();
        while (console.isAlive()) {
            launcher.tick();
            Thread.sleep(50);
        }
        for (int i = 0; i < 5; i++) launcher.tick();
        launcher.stop();
        System.exit(0);
    }

    /** One client tick (20 a second). */
    public void tick() {
        client.tick();
        if (client.level != null) client.level.gameTime++;
    }

    /** A line typed into chat, handled on the client thread. */
    public void type(String line) {
        client.execute(() -> {
            if (line.startsWith("/housingstudio")) {
                try {
                    clientCommands.execute(line.substring(1), source);
                } catch (RuntimeException error) {
                    source.sendError(Component.literal(String.valueOf(error.getMessage())));
                }
            } else if (line.startsWith("/")) {
                client.getConnection().sendCommand(line.substring(1));
            } else if (!line.isBlank()) {
                client.getConnection().sendChat(line);
            }
        });
    }

    /** Leaves the server (DISCONNECT), then stops the client (CLIENT_STOPPING). */
    public void stop() {
        if (client.getConnection() != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
            client.leave();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
    }
}

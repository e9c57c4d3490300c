// Stand-in for Minecraft's client: the player, world, screens and connection the mod reads, a task queue and the tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Gui gui = new Gui();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread clientThread = Thread.currentThread();
    private ClientPacketListener connection;
    private ServerData currentServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Queued; runs on the client thread in the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean hasSingleplayerServer() {
        return false;
    }

    /** The host's part: joins a server, creating the player, world and game mode for it. */
    public void join(ServerData server, ClientPacketListener connection) {
        this.currentServer = server;
        this.connection = connection;
        this.level = new ClientLevel();
        this.player = new LocalPlayer(connection);
        this.gameMode = new MultiPlayerGameMode(connection);
    }

    /** The host's part: leaves the server. */
    public void leave() {
        gui.setScreen(null);
        currentServer = null;
        connection = null;
        level = null;
        player = null;
        gameMode = null;
    }

    /** One client tick: what the server sent, then the queued tasks, then END_CLIENT_TICK. */
    public void tick() {
        clientThread = Thread.currentThread();
        if (connection != null) connection.getConnection().tick();
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            try {
                task.run();
            } catch (RuntimeException error) {
                error.printStackTrace();
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}

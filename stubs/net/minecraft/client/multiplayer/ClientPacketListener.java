// Stand-in for Minecraft's ClientPacketListener: commands and chat to the server, and the server's command tree.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;
    private final ClientSuggestionProvider suggestionsProvider = new ClientSuggestionProvider();

    /**
     * Takes only the Connection, unlike Minecraft's constructor, which also takes the client and
     * more.
     */
    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Without the slash. */
    public void sendCommand(String command) {
        connection.sendCommand(command);
    }

    public void sendChat(String message) {
        connection.sendChat(message);
    }

    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return connection.getCommands();
    }

    public ClientSuggestionProvider getSuggestionsProvider() {
        return suggestionsProvider;
    }
}

// Stand-in for Fabric API's ClientReceiveMessageEvents: system messages from the game server.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

/**
 * Only GAME; Fabric API also has CHAT, ALLOW_GAME and MODIFY_GAME.
 */
public final class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = new Event<>(listeners -> (message, overlay) -> listeners.forEach(l -> l.onReceiveGameMessage(message, overlay)));

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}

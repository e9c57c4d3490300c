// Stand-in for Fabric API's ClientCommandRegistrationCallback.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) -> listeners.forEach(l -> l.register(dispatcher, registryAccess)));

    /** registryAccess stands for the game's CommandBuildContext, which the mod does not use. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}

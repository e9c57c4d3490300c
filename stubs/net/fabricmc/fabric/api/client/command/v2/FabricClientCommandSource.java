// Stand-in for Fabric API's FabricClientCommandSource: feedback and errors are printed to the console.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    public void sendFeedback(Component message) {
        System.out.println(message.getString());
    }

    public void sendError(Component message) {
        System.out.println("[error] " + message.getString());
    }
}

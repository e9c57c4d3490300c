// Stand-in for Fabric API's FabricClientCommandSource: feedback and errors go to the chat.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    public void sendFeedback(Component message) {
        Minecraft.getInstance().gui.addChatMessage(message);
    }

    public void sendError(Component message) {
        Minecraft.getInstance().gui.addChatMessage(message.copy().withStyle(ChatFormatting.RED));
    }
}

// Stand-in for Minecraft's PauseScreen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * Unlike Minecraft's constructor, this one takes no showPauseMenu flag.
     */
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }
}

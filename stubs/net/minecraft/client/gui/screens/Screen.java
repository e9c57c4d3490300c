// Stand-in for Minecraft's Screen: a titled screen with a close hook.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    private final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called when another screen replaces this one. */
    public void removed() {
    }
}

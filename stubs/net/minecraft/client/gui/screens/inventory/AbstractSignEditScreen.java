// Stand-in for Minecraft's AbstractSignEditScreen: four lines, sent to the server when the screen closes.
package net.minecraft.client.gui.screens.inventory;

import com.fenvavex.housingstudio.mixin.client.AbstractSignEditScreenAccessor;
import java.util.Arrays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AbstractSignEditScreen extends Screen implements AbstractSignEditScreenAccessor {
    private final String[] messages = new String[4];

    public AbstractSignEditScreen() {
        super(Component.literal("Edit Sign Message"));
        // Lines start empty here; the game's screen starts them from the sign's current text.
        Arrays.fill(messages, "");
    }

    @Override
    public String[] housingStudio$getMessages() {
        return messages;
    }

    @Override
    public void removed() {
        Minecraft.getInstance().getConnection().getConnection().signUpdate(messages.clone());
    }
}

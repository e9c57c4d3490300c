// Stand-in for Minecraft's PlayerTabOverlay: the tab list footer the server sets.
package net.minecraft.client.gui.components;

import com.fenvavex.housingstudio.mixin.client.PlayerListHudAccessor;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay implements PlayerListHudAccessor {
    private Component footer;

    public void setFooter(Component footer) {
        this.footer = footer;
    }

    @Override
    public Component housingStudio$getFooter() {
        return footer;
    }
}

// Stand-in for Minecraft's AnvilScreen: its name field sends each rename to the server.
package net.minecraft.client.gui.screens.inventory;

import com.fenvavex.housingstudio.mixin.client.AnvilScreenAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AnvilMenu;

public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> implements AnvilScreenAccessor {
    /**
     * Sends every edit; the game's screen sends nothing while the input slot is empty.
     */
    private final EditBox name = new EditBox(value -> Minecraft.getInstance().getConnection().getConnection().renameItem(value));

    public AnvilScreen(AnvilMenu menu, Component title) {
        super(menu, title);
    }

    @Override
    public EditBox housingStudio$getNameField() {
        return name;
    }
}

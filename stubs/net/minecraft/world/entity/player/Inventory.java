// Stand-in for Minecraft's player Inventory: hotbar 0-8 and main slots 9-35.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer {
    public int selected;

    public Inventory() {
        super(36);
    }

    public int getSelectedSlot() {
        return selected;
    }
}

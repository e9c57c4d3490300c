// Stand-in for Minecraft's CreativeModeTab.
package net.minecraft.world.item;

public class CreativeModeTab {
    private final Type type;

    public CreativeModeTab(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        /**
         * Minecraft also has HOTBAR and SEARCH.
         */
        CATEGORY, INVENTORY
    }
}

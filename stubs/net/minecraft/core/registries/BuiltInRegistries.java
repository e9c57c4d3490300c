// Stand-in for Minecraft's BuiltInRegistries: a fixed list of known items, sounds, creative tabs and component types.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>();
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>();

    static {
        for (String sound : new String[]{"entity.player.levelup", "entity.experience_orb.pickup", "block.note_block.pling",
                "block.note_block.harp", "entity.villager.yes", "entity.villager.no", "entity.enderman.teleport",
                "entity.player.burp", "ui.button.click"}) {
            SOUND_EVENT.register("minecraft:" + sound, new SoundEvent());
        }
        CREATIVE_MODE_TAB.register("minecraft:building_blocks", new CreativeModeTab(CreativeModeTab.Type.CATEGORY));
        CREATIVE_MODE_TAB.register("minecraft:inventory", new CreativeModeTab(CreativeModeTab.Type.INVENTORY));
        // Reading one field of each loads the class, which fills its registry, as the game's bootstrap does.
        Object[] bootstrap = {Items.AIR, DataComponents.CUSTOM_NAME};
    }

    private BuiltInRegistries() {
    }
}

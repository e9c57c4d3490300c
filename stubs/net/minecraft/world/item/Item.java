// Stand-in for Minecraft's Item: an item type, named after its id.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.stream.Collectors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;

public class Item {
    /** The default name: "minecraft:player_head" gives "Player Head". */
    public String getName() {
        String path = BuiltInRegistries.ITEM.getKey(this).getPath();
        return Arrays.stream(path.split("_"))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        static TooltipContext of(ClientLevel level) {
            return EMPTY;
        }
    }
}

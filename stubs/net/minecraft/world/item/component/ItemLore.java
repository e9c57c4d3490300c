// Stand-in for Minecraft's ItemLore: the lore lines, and the same lines over the default lore style.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public record ItemLore(List<Component> lines) {
    private static final Style LORE_STYLE = Style.EMPTY.withColor(ChatFormatting.DARK_PURPLE).withItalic(true);

    public List<Component> styledLines() {
        return lines.stream().<Component>map(line -> line.copy().setStyle(line.getStyle().applyTo(LORE_STYLE))).toList();
    }
}

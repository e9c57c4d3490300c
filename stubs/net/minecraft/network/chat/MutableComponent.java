// Stand-in for Minecraft's MutableComponent: literal text that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getContents() {
        return text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && text.equals(component.text)
                && style.equals(component.style) && siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, style, siblings);
    }

    /**
     * Returns the plain text here; the game's toString gives a debug form with contents, style and
     * siblings.
     */
    @Override
    public String toString() {
        return getString();
    }
}

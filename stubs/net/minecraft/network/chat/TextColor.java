// Stand-in for Minecraft's TextColor: an RGB value, named when it is a legacy color.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.color == null ? null : new TextColor(formatting.color, formatting.name().toLowerCase(Locale.ROOT));
    }

    public static TextColor fromRgb(int value) {
        return new TextColor(value & 0xFFFFFF, null);
    }

    /** A legacy color name or #RRGGBB. */
    public static TextColor parseColor(String text) {
        // A hex value above FFFFFF, such as #1000000, is masked to 0 by fromRgb here, and a bad
        // hex or unknown name throws; Minecraft's parseColor returns an error result in both
        // cases.
        if (text.startsWith("#")) return fromRgb(Integer.parseInt(text.substring(1), 16));
        return fromLegacyFormat(ChatFormatting.valueOf(text.toUpperCase(Locale.ROOT)));
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}

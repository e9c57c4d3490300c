// Stand-in for Minecraft's ComponentSerialization: text components as JSON (a string, or {text, color, formats, extra}).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public JsonElement encodeJson(Component value) {
            Style style = value.getStyle();
            if (style.equals(Style.EMPTY) && value.getSiblings().isEmpty()) return new JsonPrimitive(value.getContents());
            // Click and hover events are not written, so they are lost on a round trip; the game's
            // codec keeps them.
            JsonObject json = new JsonObject();
            json.addProperty("text", value.getContents());
            if (style.getColor() != null) json.addProperty("color", style.getColor().serialize());
            put(json, "bold", style.bold);
            put(json, "italic", style.italic);
            put(json, "underlined", style.underlined);
            put(json, "strikethrough", style.strikethrough);
            put(json, "obfuscated", style.obfuscated);
            if (!value.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                value.getSiblings().forEach(sibling -> extra.add(encodeJson(sibling)));
                json.add("extra", extra);
            }
            return json;
        }

        @Override
        public Component decodeJson(JsonElement json) {
            if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
            if (json.isJsonArray()) {
                JsonArray parts = json.getAsJsonArray();
                MutableComponent first = (MutableComponent) decodeJson(parts.get(0));
                for (int i = 1; i < parts.size(); i++) first.append(decodeJson(parts.get(i)));
                return first;
            }
            // Keys other than text, color, the five formats and extra, such as click, hover or
            // translation keys, are ignored here; the game reads them.
            JsonObject object = json.getAsJsonObject();
            Style style = Style.EMPTY;
            if (object.has("color")) style = style.withColor(TextColor.parseColor(object.get("color").getAsString()));
            if (object.has("bold")) style = style.withBold(object.get("bold").getAsBoolean());
            if (object.has("italic")) style = style.withItalic(object.get("italic").getAsBoolean());
            if (object.has("underlined")) style = style.withUnderlined(object.get("underlined").getAsBoolean());
            if (object.has("strikethrough")) style = style.withStrikethrough(object.get("strikethrough").getAsBoolean());
            if (object.has("obfuscated")) style = style.withObfuscated(object.get("obfuscated").getAsBoolean());
            MutableComponent component = Component.literal(object.has("text") ? object.get("text").getAsString() : "").setStyle(style);
            if (object.has("extra")) object.getAsJsonArray("extra").forEach(part -> component.append(decodeJson(part)));
            return component;
        }
    };

    private ComponentSerialization() {
    }

    private static void put(JsonObject json, String key, Boolean value) {
        if (value != null) json.addProperty(key, value);
    }
}

/*
 * Reads the optional dye color and armor trim fields of a JSON item definition and checks each
 * against the definition's itemType. It then builds item JSON holding the id, a count of 1 and a
 * components object with the profile, dyed color and trim. The two readers return null when a
 * field is absent or JSON null, and throw IllegalArgumentException on bad values. Their results
 * are meant to be passed into itemJson.
 */
package com.fenvavex.housingstudio.client.importing;

import com.fenvavex.housingstudio.client.skulls.SkullTextures;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.regex.Pattern;

final class ItemComponentJson {
    /**
     * Accepts IDs with or without the minecraft: prefix, such as "iron_boots" or
     * "minecraft:turtle_helmet", but no other namespace.
     */
    private static final Pattern ARMOR = Pattern.compile("^(?:minecraft:)?(?:(?:leather|chainmail|iron|golden|diamond|netherite|copper)_(?:helmet|chestplate|leggings|boots)|turtle_helmet)$");
    private static final Pattern LEATHER_ARMOR = Pattern.compile("^(?:minecraft:)?leather_(?:helmet|chestplate|leggings|boots)$");
    private static final Pattern TRIM_ID = Pattern.compile("^(?:minecraft:)?[a-z0-9_]{1,64}$");
    private static final int MAX_RGB = 0xFFFFFF;

    private ItemComponentJson() {
    }

    record Trim(String pattern, String material) {
    }

    static Integer dyeColor(JsonObject definition) {
        // An absent key and an explicit JSON null both mean the item is not dyed.
        if (!definition.has("dyeColor") || definition.get("dyeColor").isJsonNull()) return null;
        JsonElement dyeColor = definition.get("dyeColor");
        if (!dyeColor.isJsonPrimitive() || !dyeColor.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("A dye color must be a number");
        }

        double value = dyeColor.getAsDouble();
        // Math.rint rejects fractions, so 255.0 passes while 255.5 fails. The bounds keep the
        // value within 0 to 0xFFFFFF, so the int cast below is exact.
        if (value != Math.rint(value) || value < 0 || value > MAX_RGB) {
            throw new IllegalArgumentException("A dye color must be an RGB color from 0 to " + MAX_RGB);
        }
        // The item type is checked only after the number is valid, so a bad number is reported
        // ahead of a non-leather item.
        if (!LEATHER_ARMOR.matcher(itemType(definition)).matches()) {
            throw new IllegalArgumentException("Only leather armor can be dyed");
        }
        return (int) value;
    }

    static Trim trim(JsonObject definition) {
        if (!definition.has("trim") || definition.get("trim").isJsonNull()) return null;
        if (!(definition.get("trim") instanceof JsonObject trim)) {
            throw new IllegalArgumentException("A trim must have a pattern and a material");
        }

        // Both IDs are validated before the armor check, so a malformed trim is reported ahead of
        // a non-armor item.
        Trim value = new Trim(trimId(trim, "pattern"), trimId(trim, "material"));
        if (!ARMOR.matcher(itemType(definition)).matches()) {
            throw new IllegalArgumentException("Only armor can have a trim");
        }
        return value;
    }

    static JsonObject itemJson(String id, String texture, Integer dyeColor, Trim trim) {
        JsonObject components = new JsonObject();
        if (texture != null) {
            components.add("minecraft:profile", SkullTextures.profileJson(texture));
        }
        if (dyeColor != null) {
            components.addProperty("minecraft:dyed_color", dyeColor);
        }
        if (trim != null) {
            JsonObject value = new JsonObject();
            value.addProperty("pattern", namespaced(trim.pattern()));
            value.addProperty("material", namespaced(trim.material()));
            components.add("minecraft:trim", value);
        }

        JsonObject item = new JsonObject();
        item.addProperty("id", namespaced(id));
        item.addProperty("count", 1);
        item.add("components", components);
        return item;
    }

    private static String trimId(JsonObject definition, String key) {
        JsonElement value = definition.get(key);
        // A missing or non-string value yields no characters, which fails the pattern's
        // one-character minimum, so absence raises the same error as a bad ID.
        String id = value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString().trim().toLowerCase(Locale.ROOT)
                : "";
        if (!TRIM_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("A trim " + key + " must be a Minecraft ID");
        }
        return id;
    }

    private static String itemType(JsonObject definition) {
        JsonElement value = definition.get("itemType");
        // Any primitive is read as text, so a numeric itemType becomes its digits. A missing or
        // non-primitive value yields no text, which neither armor pattern matches.
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim().toLowerCase(Locale.ROOT) : "";
    }

    private static String namespaced(String id) {
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        // An ID that already contains a colon is kept as is, so "diamond" becomes
        // "minecraft:diamond" while "custom:x" is unchanged.
        return normalized.contains(":") ? normalized : "minecraft:" + normalized;
    }
}

/*
 * Turns values from import JSON into menu steps. booleanValue accepts JSON booleans or word forms,
 * and displayValue rewrites constant-style names in title case. The two MenuSequence helpers
 * append a cycling selection or a toggle only when the JSON object has the key; a toggle is added
 * only when the requested value differs from the menu default.
 */
package com.fenvavex.housingstudio.client.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public final class ImportMenuHelpers {

    private ImportMenuHelpers() {
    }

    public static boolean booleanValue(JsonElement value, String key) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean();
        }
        // Other values are read as strings, trimmed and lowercased, so "ON " gives true; a number
        // such as 1 becomes "1" and throws.
        return switch (value.getAsString().trim().toLowerCase(Locale.ROOT)) {
            case "enabled", "true", "yes", "on" -> true;
            case "disabled", "false", "no", "off" -> false;
            default -> throw new IllegalArgumentException(
                    "Property '" + key + "' must be Enabled/Disabled or true/false");
        };
    }

    public static String displayValue(String value) {
        String trimmed = value.trim();
        // Only single tokens containing an underscore are rewritten; "Red" or "Light Blue" come
        // back just trimmed.
        if (!trimmed.contains("_") || trimmed.contains(" ")) {
            return trimmed;
        }
        // Example: "LIGHT_BLUE" gives "Light Blue". The -1 limit keeps empty parts, so "A__B" or
        // "_X" hits the empty-part check and is returned unchanged.
        String[] parts = trimmed.toLowerCase(Locale.ROOT).split("_", -1);
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                return trimmed;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }

    public static MenuSequence setCyclingOption(
            MenuSequence sequence, int slot, JsonObject data, String key) {
        if (!data.has(key)) {
            return sequence;
        }
        return sequence.selectCyclingProperty(slot, key, displayValue(data.get(key).getAsString()));
    }

    public static MenuSequence toggleFromDefault(
            MenuSequence sequence,
            int slot,
            JsonObject data,
            String key,
            boolean defaultValue,
            int menuDelayTicks) {
        // A toggle flips the current state, so a click is only needed when the requested value
        // differs from the default; e.g. default false with "Enabled" adds a toggle followed by
        // the delay.
        if (!data.has(key) || booleanValue(data.get(key), key) == defaultValue) {
            return sequence;
        }
        return sequence.toggleProperty(slot, key).waitTicks(menuDelayTicks);
    }
}

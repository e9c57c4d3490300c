/*
 * Validates skull texture values. A value passes only if it is standard base64 of JSON whose
 * textures.SKIN.url is a textures.minecraft.net/texture/ URL ending in 16 to 128 hex digits, and
 * those digits, lowercased, become its hash. profileJson builds a profile with a deterministic id
 * from a validated value. fromProfileJson searches a profile for the first value that hash
 * accepts, and skinDownloadUrl turns a hash into a download address.
 */
package com.fenvavex.housingstudio.client.skulls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** HousingStudio only accepts genuine textures.minecraft.net skins, never lookalikes. */
public final class SkullTextures {
    /**
     * value is the original base64 text and hash is what hash(value) returned for it.
     */
    public record Texture(String value, String hash) {}

    public static final int MAX_VALUE_LENGTH = 8192;

    /**
     * Standard alphabet only, with no whitespace and padding only at the end; the decoder still
     * rejects bad lengths.
     */
    private static final Pattern BASE64 = Pattern.compile("^[A-Za-z0-9+/]+={0,2}$");

    /**
     * Anchored at both ends with escaped dots, so a host such as textures.minecraft.net.example or
     * a path with extra segments fails; group 1 is the hex hash.
     */
    private static final Pattern SKIN_URL = Pattern.compile(
        "^https?://textures\\.minecraft\\.net/texture/([0-9a-fA-F]{16,128})$");

    public static String hash(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("A skull texture must not be blank");
        }
        // Length is checked before the regex and decode, so oversized input is refused without
        // decoding it.
        if (value.length() > MAX_VALUE_LENGTH) {
            throw new IllegalArgumentException("A skull texture must be at most " + MAX_VALUE_LENGTH + " characters");
        }
        if (!BASE64.matcher(value).matches()) {
            throw new IllegalArgumentException("A skull texture must be base64");
        }
        final JsonElement profile;
        // The decoder and the JSON parser report bad input with runtime exceptions, rewrapped here
        // so callers handle only IllegalArgumentException.
        try {
            profile = JsonParser.parseString(
                new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("A skull texture must be base64-encoded JSON", exception);
        }
        String skinUrl = skinUrl(profile).orElseThrow(() ->
            new IllegalArgumentException("A skull texture must name a skin URL"));
        Matcher matcher = SKIN_URL.matcher(skinUrl);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("A skull texture must point at textures.minecraft.net");
        }
        // For example, a URL ending /texture/ABCDEF0123456789 yields abcdef0123456789.
        return matcher.group(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Always the https texture host, whatever scheme the value used, unless the setting
     * housingstudio.skins names another download base. Nothing here checks the hash, so pass
     * output of hash().
     */
    public static String skinDownloadUrl(String hash) {
        // The property is read on each call, and the hash is appended with no separator, so a
        // replacement base needs its own trailing slash.
        return System.getProperty("housingstudio.skins", "https://textures.minecraft.net/texture/") + hash;
    }

    public static UUID profileId(String value) {
        // A name-based (MD5, version 3) UUID of a fixed prefix plus the value, so equal values get
        // equal ids.
        return UUID.nameUUIDFromBytes(("HousingStudio skull " + value).getBytes(StandardCharsets.UTF_8));
    }

    public static JsonObject profileJson(String value) {
        // Called only to validate; an unacceptable value throws IllegalArgumentException before
        // anything is built.
        hash(value);
        UUID id = profileId(value);
        JsonArray identifier = new JsonArray();
        // Splits the 128-bit id into four 32-bit ints, most significant first; the int cast keeps
        // the low 32 bits, so high bits 0x0123456789ABCDEF give 0x01234567 then 0x89ABCDEF.
        identifier.add((int) (id.getMostSignificantBits() >> 32));
        identifier.add((int) id.getMostSignificantBits());
        identifier.add((int) (id.getLeastSignificantBits() >> 32));
        identifier.add((int) id.getLeastSignificantBits());
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", value);
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject profile = new JsonObject();
        profile.add("id", identifier);
        profile.add("properties", properties);
        return profile;
    }

    /**
     * Finds the first valid skin value in a profile whose properties are either a
     * {@code [{name, value}]} array or a {@code {textures: [...]}} object holding
     * {@code {value}} objects or bare strings. Invalid values are skipped, not fatal.
     */
    public static Optional<Texture> fromProfileJson(JsonElement profile) {
        if (profile == null || !profile.isJsonObject()) return Optional.empty();
        JsonElement properties = profile.getAsJsonObject().get("properties");
        if (properties == null) return Optional.empty();
        if (properties.isJsonArray()) {
            for (JsonElement entry : properties.getAsJsonArray()) {
                if (!entry.isJsonObject()) continue;
                // Only entries named textures count; a non-string name or value reads as null and
                // is skipped.
                if (!"textures".equals(string(entry.getAsJsonObject().get("name")))) continue;
                Optional<Texture> found = texture(string(entry.getAsJsonObject().get("value")));
                if (found.isPresent()) return found;
            }
        } else if (properties.isJsonObject()
                && properties.getAsJsonObject().get("textures") instanceof JsonArray legacy) {
            for (JsonElement entry : legacy) {
                // Legacy entries may be objects holding a value field or bare strings.
                Optional<Texture> found = texture(entry.isJsonObject()
                    ? string(entry.getAsJsonObject().get("value"))
                    : string(entry));
                if (found.isPresent()) return found;
            }
        }
        return Optional.empty();
    }

    /**
     * Turns hash's IllegalArgumentException into an empty result, so one bad property does not
     * stop the search.
     */
    private static Optional<Texture> texture(String value) {
        if (value == null) return Optional.empty();
        try {
            return Optional.of(new Texture(value, hash(value)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<String> skinUrl(JsonElement profile) {
        // Each instanceof also fails on a missing key, so partial JSON yields empty rather than an
        // exception.
        if (profile instanceof JsonObject object
                && object.get("textures") instanceof JsonObject textures
                && textures.get("SKIN") instanceof JsonObject skin) {
            return Optional.ofNullable(string(skin.get("url")));
        }
        return Optional.empty();
    }

    /**
     * Null for anything but a JSON string, including a missing element, JsonNull, numbers and
     * booleans.
     */
    private static String string(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
            ? element.getAsString() : null;
    }

    private SkullTextures() {}
}

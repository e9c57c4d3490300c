/*
 * Holds the scraped skull catalog as immutable records: a list of packs, each with an optional
 * icon hash and its skulls. It also derives from that list the values the export needs. skinHashes
 * and skullCount summarize the same pack list that toJson serializes, so a caller can size the
 * render work and report totals from one input.
 */
package com.fenvavex.housingstudio.client.skulls;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SkullCatalog {
    public static final int SCHEMA_VERSION = 1;
    /**
     * Pretty printing with HTML escaping turned off keeps characters such as <, >, & and
     * apostrophes in skull names literal in the written JSON instead of turning them into unicode
     * escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private SkullCatalog() {
    }

    public record Skull(String name, String texture, String hash) {
    }

    public record Pack(String name, String iconHash, List<Skull> skulls) {
    }

    public static Set<String> skinHashes(List<Pack> packs) {
        // A linked set keeps hashes in first-seen order and drops repeats. For example, a pack
        // with icon h1 and skulls h1, h2 yields [h1, h2].
        Set<String> hashes = new LinkedHashSet<>();
        for (Pack pack : packs) {
            if (pack.iconHash() != null) {
                hashes.add(pack.iconHash());
            }
            for (Skull skull : pack.skulls()) {
                hashes.add(skull.hash());
            }
        }
        return hashes;
    }

    public static int skullCount(List<Pack> packs) {
        // Counts every skull entry, including repeated skins, unlike skinHashes, which counts each
        // distinct skin once.
        return packs.stream().mapToInt(pack -> pack.skulls().size()).sum();
    }

    public static String toJson(List<Pack> packs, String minecraftVersion, Instant generatedAt) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("generatedAt", generatedAt.toString());
        root.addProperty("minecraftVersion", minecraftVersion);
        JsonArray packArray = new JsonArray();
        for (Pack pack : packs) {
            JsonObject packJson = new JsonObject();
            packJson.addProperty("name", pack.name());
            // A pack without an icon simply has no icon key in its JSON object.
            if (pack.iconHash() != null) {
                packJson.addProperty("icon", pack.iconHash());
            }
            JsonArray skulls = new JsonArray();
            for (Skull skull : pack.skulls()) {
                JsonObject skullJson = new JsonObject();
                // The skin hash is written under the key id, next to the name and the texture
                // value.
                skullJson.addProperty("id", skull.hash());
                skullJson.addProperty("name", skull.name());
                skullJson.addProperty("texture", skull.texture());
                skulls.add(skullJson);
            }
            packJson.add("skulls", skulls);
            packArray.add(packJson);
        }
        root.add("packs", packArray);
        // Adds a trailing newline after the pretty-printed document.
        return GSON.toJson(root) + "\n";
    }
}

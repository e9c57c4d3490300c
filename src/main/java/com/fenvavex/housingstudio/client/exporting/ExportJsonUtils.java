/*
 * Turns a house export into one JSON tree and stamps it with a content hash. Functions, commands,
 * events, NPCs, regions and menus are each walked into arrays, and every nested action or
 * condition goes through actionToJson and propertiesToJson. During that walk, any property value
 * that is an exported item is collected into one shared map keyed by id, and only a reference is
 * left in place. The map is written out as the items array once every section is done. The
 * revision is computed last, from the finished tree.
 */
package com.fenvavex.housingstudio.client.exporting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.SharedConstants;

public final class ExportJsonUtils {
    /**
     * Written to the schemaVersion key of every export.
     */
    public static final int SCHEMA_VERSION = 1;
    private static final Gson CANONICAL_GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ExportJsonUtils() {
    }

    /**
     * JsonObject keeps insertion order, so the keys come out as schemaVersion, minecraftVersion,
     * exportedAt, the six sections, items, teams, the optional layouts, and finally revision.
     */
    public static JsonObject toJsonTree(ExportingHandler.HouseExport house) {
        JsonObject root = new JsonObject();
        // Shared by every actionsToJson call below; LinkedHashMap keeps items in first-seen order,
        // which follows the walk order of functions, commands, events, NPCs, regions and then
        // menus.
        Map<String, ExportingHandler.ExportedItem> exportedItems = new LinkedHashMap<>();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("minecraftVersion", SharedConstants.getCurrentVersion().name());
        // The timestamp differs on each call, which is why revisionOf reads only the content
        // sections.
        root.addProperty("exportedAt", Instant.now().toString());

        JsonArray functions = new JsonArray();

        for (ExportingHandler.FunctionExport function : house.functions()) {
            functions.add(functionToJson(function, exportedItems));
        }

        JsonArray commands = new JsonArray();

        for (ExportingHandler.CommandExport command : house.commands()) {
            JsonObject commandJson = new JsonObject();
            commandJson.addProperty("name", command.name());
            commandJson.add("actions", actionsToJson(command.actions(), exportedItems));
            commandJson.addProperty("mode", command.mode());
            commandJson.addProperty("requiredGroupPriority", command.requiredGroupPriority());
            commandJson.addProperty("listed", command.listed());
            // Commands, events, NPCs, regions, menus and functions get an exportError key only
            // when one is set; otherwise the key is absent rather than null.
            if (command.exportError() != null) {
                commandJson.addProperty("exportError", command.exportError());
            }
            commands.add(commandJson);
        }

        JsonArray events = new JsonArray();

        for (ExportingHandler.EventExport event : house.events()) {
            JsonObject eventJson = new JsonObject();
            eventJson.addProperty("name", event.name());
            eventJson.add("actions", actionsToJson(event.actions(), exportedItems));
            if (event.exportError() != null) {
                eventJson.addProperty("exportError", event.exportError());
            }
            events.add(eventJson);
        }

        JsonArray npcs = new JsonArray();

        for (ExportingHandler.NPCExport npc : house.npcs()) {
            JsonObject npcJson = new JsonObject();
            npcJson.addProperty("name", npc.name());
            npcJson.add("leftClickActions", actionsToJson(npc.leftClickActions(), exportedItems));
            npcJson.add("rightClickActions", actionsToJson(npc.rightClickActions(), exportedItems));
            if (npc.exportError() != null) {
                npcJson.addProperty("exportError", npc.exportError());
            }
            npcs.add(npcJson);
        }

        JsonArray regions = new JsonArray();

        for (ExportingHandler.RegionExport region : house.regions()) {
            JsonObject regionJson = new JsonObject();
            regionJson.addProperty("name", region.name());
            regionJson.add("entryActions", actionsToJson(region.entryActions(), exportedItems));
            regionJson.add("exitActions", actionsToJson(region.exitActions(), exportedItems));
            if (region.exportError() != null) {
                regionJson.addProperty("exportError", region.exportError());
            }
            regions.add(regionJson);
        }

        JsonArray menus = new JsonArray();

        for (ExportingHandler.MenuExport menu : house.menus()) {
            menus.add(menuToJson(menu, exportedItems));
        }

        root.add("functions", functions);
        root.add("commands", commands);
        root.add("events", events);
        root.add("npcs", npcs);
        root.add("regions", regions);
        root.add("menus", menus);
        // This must stay after every section is built, because exportedItems only fills up while
        // the actions above are converted.
        root.add("items", exportedItemsToJson(exportedItems));

        JsonArray teams = new JsonArray();
        house.teams().forEach(teams::add);
        root.add("teams", teams);

        // When layouts is null the key is left out; revisionOf treats a missing layouts key the
        // same as an empty array.
        if (house.layouts() != null) {
            JsonArray layouts = new JsonArray();
            house.layouts().forEach(layouts::add);
            root.add("layouts", layouts);
        }

        // This needs the functions, commands, events, npcs, regions and teams keys to be present,
        // since revisionOf calls deepCopy on each without checking; toJsonTree always adds them.
        // The revision key is added after hashing and is not read by revisionOf.
        root.addProperty("revision", revisionOf(root));
        return root;
    }

    /**
     * Writes each collected item once, in the order it was first referenced.
     */
    private static JsonArray exportedItemsToJson(Map<String, ExportingHandler.ExportedItem> exportedItems) {
        JsonArray items = new JsonArray();

        for (ExportingHandler.ExportedItem item : exportedItems.values()) {
            JsonObject itemJson = new JsonObject();
            itemJson.addProperty("id", item.id());
            itemJson.addProperty("name", item.name());

            JsonArray lore = new JsonArray();
            item.lore().forEach(lore::add);
            itemJson.add("lore", lore);
            itemJson.addProperty("itemType", item.itemType());
            itemJson.addProperty("nbtFormat", item.nbtFormat());
            itemJson.addProperty("nbt", item.nbt());
            // Constant false on every item entry; no action data is written for items.
            itemJson.addProperty("actionsExported", false);
            items.add(itemJson);
        }

        return items;
    }

    // A hash of the house content only; metadata such as the export time is left out so
    // that exporting the same house twice gives the same revision.
    public static String revisionOf(JsonObject export) {
        JsonObject revisionPayload = new JsonObject();
        // Copies are taken so the payload owns its own elements and the export tree is left
        // untouched.
        revisionPayload.add("functions", export.get("functions").deepCopy());
        revisionPayload.add("commands", export.get("commands").deepCopy());
        revisionPayload.add("events", export.get("events").deepCopy());
        revisionPayload.add("npcs", export.get("npcs").deepCopy());
        revisionPayload.add("regions", export.get("regions").deepCopy());
        revisionPayload.add("teams", export.get("teams").deepCopy());
        // Menus and layouts join the payload only when non-empty, so an export with no menus
        // hashes the same as one whose menus key is missing.
        if (export.has("menus") && export.getAsJsonArray("menus").size() > 0) {
            revisionPayload.add("menus", export.get("menus").deepCopy());
        }
        if (export.has("layouts") && export.getAsJsonArray("layouts").size() > 0) {
            revisionPayload.add("layouts", export.get("layouts").deepCopy());
        }
        // The payload's key order is fixed by the adds above, so identical content always
        // serializes to the same UTF-8 bytes.
        byte[] bytes = CANONICAL_GSON.toJson(revisionPayload).getBytes(StandardCharsets.UTF_8);

        try {
            // The result is the 32-byte digest as 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is a required algorithm on every Java platform; the checked exception is
            // only wrapped.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static JsonObject functionToJson(ExportingHandler.FunctionExport function, Map<String, ExportingHandler.ExportedItem> exportedItems) {
        JsonObject json = new JsonObject();
        json.addProperty("name", function.name());
        json.add("actions", actionsToJson(function.actions(), exportedItems));

        // The icon and automaticExecutionTicks keys appear only when the function has them.
        if (function.icon() != null) {
            json.addProperty("icon", function.icon());
        }

        if (function.automaticExecutionTicks() != null) {
            json.addProperty("automaticExecutionTicks", function.automaticExecutionTicks());
        }

        if (function.exportError() != null) {
            json.addProperty("exportError", function.exportError());
        }

        return json;
    }

    private static JsonObject menuToJson(ExportingHandler.MenuExport menu, Map<String, ExportingHandler.ExportedItem> exportedItems) {
        JsonObject json = new JsonObject();
        json.addProperty("name", menu.name());
        json.addProperty("rows", menu.rows());
        JsonArray slots = new JsonArray();

        for (ExportingHandler.MenuSlotExport entry : menu.slots()) {
            JsonObject slotJson = new JsonObject();
            slotJson.addProperty("slot", entry.slot());
            // Menu slot items are written inline and are not added to the shared items map; only
            // ExportedItem property values are collected.
            slotJson.add("item", menuItemToJson(entry.item()));
            slotJson.add("actions", actionsToJson(entry.actions(), exportedItems));
            slots.add(slotJson);
        }

        json.add("slots", slots);

        if (menu.exportError() != null) {
            json.addProperty("exportError", menu.exportError());
        }

        return json;
    }

    private static JsonObject menuItemToJson(ExportingHandler.MenuItemExport item) {
        JsonObject json = new JsonObject();
        json.addProperty("itemType", item.itemType());
        json.addProperty("name", item.name());
        JsonArray lore = new JsonArray();
        item.lore().forEach(lore::add);
        json.add("lore", lore);

        // itemModel is optional and omitted when null; the other item fields are always written.
        if (item.itemModel() != null) {
            json.addProperty("itemModel", item.itemModel());
        }

        json.addProperty("amount", item.amount());
        json.addProperty("nbtFormat", item.nbtFormat());
        json.addProperty("nbt", item.nbt());
        return json;
    }

    private static JsonArray actionsToJson(Iterable<ExportingHandler.ActionExport> actions, Map<String, ExportingHandler.ExportedItem> exportedItems) {
        JsonArray json = new JsonArray();

        for (ExportingHandler.ActionExport action : actions) {
            json.add(actionToJson(action, exportedItems));
        }

        return json;
    }

    private static JsonObject actionToJson(ExportingHandler.ActionExport action, Map<String, ExportingHandler.ExportedItem> exportedItems) {
        JsonObject json = new JsonObject();
        // RandomActionExport is also labelled basic here, but it still gets a nested actions array
        // further down.
        json.addProperty("kind", action instanceof ExportingHandler.ConditionalExport ? "conditional" : "basic");
        json.addProperty("slotId", action.slotId());
        json.addProperty("name", action.name());
        json.add("properties", propertiesToJson(action.properties(), exportedItems));

        // The if, else and random branches recurse through actionsToJson with the same map, so
        // items at any nesting depth are collected.
        if (action instanceof ExportingHandler.ConditionalExport conditional) {
            JsonArray conditions = new JsonArray();

            for (ExportingHandler.ConditionExport condition : conditional.conditions()) {
                conditions.add(conditionToJson(condition, exportedItems));
            }

            json.add("conditions", conditions);
            json.add("ifActions", actionsToJson(conditional.ifActions(), exportedItems));
            json.add("elseActions", actionsToJson(conditional.elseActions(), exportedItems));
        } else if (action instanceof ExportingHandler.RandomActionExport random) {
            json.add("actions", actionsToJson(random.actions(), exportedItems));
        }

        return json;
    }

    private static JsonObject conditionToJson(ExportingHandler.ConditionExport condition, Map<String, ExportingHandler.ExportedItem> exportedItems) {
        JsonObject json = new JsonObject();
        json.addProperty("slotId", condition.slotId());
        json.addProperty("name", condition.name());
        json.addProperty("inverted", condition.inverted());
        json.add("properties", propertiesToJson(condition.properties(), exportedItems));
        return json;
    }

    private static JsonObject propertiesToJson(Map<String, Object> properties, Map<String, ExportingHandler.ExportedItem> exportedItems) {
        JsonObject json = new JsonObject();

        // Sorting by key makes property order, and with it the JSON text, the revision hash and
        // the first-seen order of items, independent of the map's own iteration order.
        properties.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    if (entry.getValue() instanceof ExportingHandler.ExportedItem item) {
                        // putIfAbsent means the first item seen for an id is the one exported; a
                        // later item with the same id but different contents is reduced to a
                        // reference to the first one.
                        exportedItems.putIfAbsent(item.id(), item);
                        JsonObject reference = new JsonObject();
                        reference.addProperty("item_id", item.id());
                        json.add(entry.getKey(), reference);
                    } else {
                        // Non-item values are stringified first (a null value becomes the text
                        // null), then typed by ExportValues using the property name.
                        json.add(entry.getKey(), ExportValues.toJson(entry.getKey(), String.valueOf(entry.getValue())));
                    }
                });

        return json;
    }
}

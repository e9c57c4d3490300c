/*
 * Builds ItemStack predicates used to pick menu slots: by item identity, by registry id, by exact
 * display name ignoring case, or by a normalized name with groups of accepted aliases. Every
 * predicate rejects empty stacks. Id-based predicates resolve the id when they are built, so a
 * malformed or unknown id throws at creation, not at test time.
 */
package com.fenvavex.housingstudio.client.util;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemPredicates {
    private ItemPredicates() {}

    public static Predicate<ItemStack> item(Item item) {
        // Registry items are single shared instances, so identity comparison is enough.
        return stack -> !stack.isEmpty() && stack.getItem() == item;
    }

    public static Predicate<ItemStack> itemId(String id) {
        // tryParse gives null for a malformed id, which is turned into an exception here.
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) {
            throw new IllegalArgumentException("Invalid item id: " + id);
        }
        return itemId(identifier);
    }

    public static Predicate<ItemStack> itemId(Identifier id) {
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty()) {
            throw new IllegalArgumentException("Unknown item id: " + id);
        }
        return item(item.get());
    }

    public static Predicate<ItemStack> namedIgnoreCase(String text) {
        // The whole name must match, not a part of it.
        return stack -> !stack.isEmpty()
                && stack.getHoverName().getString().equalsIgnoreCase(text);
    }

    /**
     * Matches an item by normalized display name, also accepting the known alternative
     * names of the same property control.
     */
    public static Predicate<ItemStack> propertyControl(String propertyName) {
        String expected = normalizedName(propertyName);
        // Names in one group accept each other; e.g. "Required Team" normalizes to requiredteam
        // and then also matches an item named "Team Name".
        Set<String> alternatives = switch (expected) {
            case "team", "teamname", "requiredteam", "teamrequired" ->
                    Set.of("team", "teamname", "requiredteam", "teamrequired");
            case "gamemode", "requiredgamemode" -> Set.of("gamemode", "requiredgamemode");
            case "preventinsideblocks", "preventteleportinsideblocks" ->
                    Set.of("preventinsideblocks", "preventteleportinsideblocks");
            case "group", "targetgroup" -> Set.of("group", "targetgroup");
            case "variable", "variablename" -> Set.of("variable", "variablename");
            case "scope", "holder" -> Set.of("scope", "holder");
            case "settings", "housesettings", "housingsettings" ->
                    Set.of("settings", "housesettings", "housingsettings");
            case "npc", "npcs", "npcsettings" -> Set.of("npc", "npcs", "npcsettings");
            default -> Set.of(expected);
        };
        return stack -> {
            if (stack.isEmpty()) {
                return false;
            }
            String actual = normalizedName(stack.getHoverName().getString());
            // A property name made only of symbols normalizes to empty and never matches.
            return !actual.isEmpty() && !expected.isEmpty() && alternatives.contains(actual);
        };
    }

    private static String normalizedName(String value) {
        // Lowercases and keeps only letters and digits, e.g. "NPC Settings!" becomes npcsettings.
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
    public static Predicate<ItemStack> and(Predicate<ItemStack> first, Predicate<ItemStack> second) {
        return first.and(second);
    }
}

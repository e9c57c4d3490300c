package com.fenvavex.housingstudio.client.importing;

import com.fenvavex.housingstudio.client.skulls.SkullTextures;
import com.fenvavex.housingstudio.client.util.ChatUtils;
import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.CreativeInventory;
import com.fenvavex.housingstudio.client.util.ItemJson;
import com.fenvavex.housingstudio.client.util.MenuUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Turns the items of an import (custom menu items, action and condition items, block and icon
 * ids) into stacks, and lends them to a menu step through a temporary inventory slot.
 */
final class ItemImporting {
    private static final int MAX_MENU_AMOUNT = 99;

    private ItemImporting() {
    }

    /** The inventory slot (0-35) that holds a temporary item while a step picks it. */
    record Materialized(int inventorySlot) {
    }

    /**
     * Checks a custom-menu slot item as MenuExporting writes it, with the optional texture,
     * dyeColor and trim of ItemComponentJson. Nothing in game is touched.
     */
    static void validateMenuItem(JsonObject item) {
        String type = string(item, "itemType");
        if (type == null || type.isBlank()) {
            throw new IllegalArgumentException("A menu item needs an item type, such as stone");
        }
        requireKnownItem(type, "menu item type");
        for (String key : new String[]{"name", "itemModel", "nbtFormat", "nbt", "texture"}) {
            if (item.has(key) && !item.get(key).isJsonNull() && string(item, key) == null) {
                throw new IllegalArgumentException("A menu item's " + key + " must be text");
            }
        }
        if (item.has("lore") && !item.get("lore").isJsonNull()) {
            if (!item.get("lore").isJsonArray()) {
                throw new IllegalArgumentException("A menu item's lore must be a list of lines");
            }
            for (JsonElement line : item.getAsJsonArray("lore")) {
                if (!line.isJsonPrimitive() || !line.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException("Every lore line of a menu item must be text");
                }
            }
        }
        String model = string(item, "itemModel");
        if (model != null && Identifier.tryParse(model.trim().toLowerCase(Locale.ROOT)) == null) {
            throw new IllegalArgumentException("A menu item's model must be a Minecraft ID, not " + model);
        }
        if (item.has("amount") && !item.get("amount").isJsonNull()) {
            JsonElement amount = item.get("amount");
            if (!amount.isJsonPrimitive() || !amount.getAsJsonPrimitive().isNumber()
                    || amount.getAsDouble() != Math.rint(amount.getAsDouble())
                    || amount.getAsDouble() < 1 || amount.getAsDouble() > MAX_MENU_AMOUNT) {
                throw new IllegalArgumentException("A menu item's amount must be a whole number from 1 to " + MAX_MENU_AMOUNT);
            }
        }
        String nbt = string(item, "nbt");
        if (nbt != null) {
            String format = string(item, "nbtFormat");
            if (format != null && !format.equalsIgnoreCase("snbt")) {
                throw new IllegalArgumentException("A menu item's nbtFormat must be snbt, not " + format);
            }
            parseSnbt(nbt);
        }
        String texture = string(item, "texture");
        if (texture != null) {
            SkullTextures.profileJson(texture);
        }
        ItemComponentJson.dyeColor(item);
        ItemComponentJson.trim(item);
    }

    /**
     * The stack for a menu item: read from its nbt when it has one, otherwise built from its type
     * and components, with its amount.
     */
    static ItemStack buildMenuItem(JsonObject item) {
        String nbt = string(item, "nbt");
        if (nbt != null && !nbt.isBlank()) {
            return fromSnbt(nbt);
        }
        ItemStack stack = ItemJson.parse(ItemComponentJson.itemJson(string(item, "itemType"), string(item, "texture"),
                ItemComponentJson.dyeColor(item), ItemComponentJson.trim(item)));
        if (item.has("amount") && !item.get("amount").isJsonNull()) {
            stack.setCount(item.get("amount").getAsInt());
        }
        return stack;
    }

    /** Sends /gamemode creative when the player is not in creative, and waits until they are. */
    static CompletableFuture<Void> ensureCreativeMode() {
        return ClientTaskScheduler.supplyOnClientThread(ItemImporting::isCreative)
                .thenCompose(creative -> creative ? CompletableFuture.completedFuture(null)
                        : ChatUtils.sendCommand("gamemode creative")
                                .thenCompose(ignored -> ClientTaskScheduler.waitUntil(
                                        ItemImporting::isCreative, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS, "creative mode")));
    }

    /** An exported item artifact (an object with nbt) or an SNBT string. */
    static <T> CompletableFuture<T> withTemporaryArtifact(
            JsonElement item, Function<Materialized, CompletableFuture<T>> fn) {
        String nbt = item != null && item.isJsonObject() ? string(item.getAsJsonObject(), "nbt")
                : item != null && item.isJsonPrimitive() ? item.getAsString() : null;
        if (nbt == null || nbt.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("The item has no SNBT data"));
        }
        return ClientTaskScheduler.supplyOnClientThread(() -> fromSnbt(nbt))
                .thenCompose(stack -> withTemporaryStack(stack, "temporary_artifact", fn));
    }

    static <T> CompletableFuture<T> withTemporaryBlockReference(
            String blockId, Function<Materialized, CompletableFuture<T>> fn) {
        return withTemporaryReference(blockId, "block", fn);
    }

    static <T> CompletableFuture<T> withTemporaryItemReference(
            String itemId, Function<Materialized, CompletableFuture<T>> fn) {
        return withTemporaryReference(itemId, "item", fn);
    }

    private static <T> CompletableFuture<T> withTemporaryReference(
            String id, String kind, Function<Materialized, CompletableFuture<T>> fn) {
        Item item;
        try {
            item = requireKnownItem(id, kind);
        } catch (IllegalArgumentException unknown) {
            return CompletableFuture.failedFuture(unknown);
        }
        return withTemporaryStack(new ItemStack(item), "temporary_" + kind, fn);
    }

    /**
     * Puts the stack into the first empty player slot the open menu shows, runs fn with that slot
     * and deletes the item again, also when fn fails.
     */
    private static <T> CompletableFuture<T> withTemporaryStack(
            ItemStack stack, String purpose, Function<Materialized, CompletableFuture<T>> fn) {
        return CreativeInventory.create(() -> MenuUtils.emptyExposedPlayerSlots().stream().findFirst()
                        .orElseThrow(() -> new IllegalStateException("No empty inventory slot is free for a temporary item")),
                        stack, purpose)
                .thenCompose(slot -> {
                    CompletableFuture<T> work = CompletableFuture.completedFuture(new Materialized(slot)).thenCompose(fn);
                    return work.handle((value, error) -> error)
                            .thenCompose(error -> CreativeInventory.delete(slot, null, purpose + "_removed")
                                    .handle((deleted, deleteError) -> {
                                        if (error != null) {
                                            if (deleteError != null && deleteError != error) error.addSuppressed(deleteError);
                                            throw error instanceof CompletionException completion
                                                    ? completion : new CompletionException(error);
                                        }
                                        if (deleteError != null) throw new CompletionException(deleteError);
                                        return work.join();
                                    }));
                });
    }

    private static ItemStack fromSnbt(String nbt) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            throw new IllegalStateException("Cannot read items without a client world");
        }
        Tag tag = parseSnbt(nbt);
        try {
            return ItemStack.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, client.level.registryAccess()), tag).getOrThrow();
        } catch (IllegalStateException exception) {
            throw new IllegalArgumentException("Minecraft could not build the item: " + exception.getMessage(), exception);
        }
    }

    private static Tag parseSnbt(String nbt) {
        try {
            return TagParser.parseCompoundFully(nbt);
        } catch (CommandSyntaxException syntax) {
            throw new IllegalArgumentException("An item's nbt is not valid SNBT: " + syntax.getMessage(), syntax);
        }
    }

    private static Item requireKnownItem(String id, String kind) {
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        Identifier identifier = Identifier.tryParse(normalized.contains(":") ? normalized : "minecraft:" + normalized);
        return Optional.ofNullable(identifier).flatMap(BuiltInRegistries.ITEM::getOptional)
                .orElseThrow(() -> new IllegalArgumentException("Unknown " + kind + " ID: " + id));
    }

    private static boolean isCreative() {
        Minecraft client = Minecraft.getInstance();
        return client.player != null && client.player.isCreative();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }
}

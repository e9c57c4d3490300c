/*
 * Converts item JSON to and from ItemStack with the vanilla codec, using registry-aware JSON ops
 * built from the current client level on every call, so both directions need a loaded world.
 */
package com.fenvavex.housingstudio.client.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

/** Converts between item JSON and vanilla item stacks using the client world's registries. */
public final class ItemJson {

    private ItemJson() {
    }

    public static ItemStack parse(JsonObject json) {
        try {
            // getOrThrow throws IllegalStateException on a codec error, which is rethrown as
            // IllegalArgumentException with Minecraft's message.
            return ItemStack.CODEC.parse(ops(), json).getOrThrow();
        } catch (IllegalStateException exception) {
            throw new IllegalArgumentException(
                    "Minecraft could not build the item: " + exception.getMessage(), exception);
        }
    }

    public static Optional<JsonElement> encode(ItemStack stack) {
        // Encoding errors give an empty Optional instead of throwing.
        return ItemStack.CODEC.encodeStart(ops(), stack).result();
    }

    private static RegistryOps<JsonElement> ops() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            throw new IllegalStateException("Cannot read items without a client world");
        }
        return RegistryOps.create(JsonOps.INSTANCE, client.level.registryAccess());
    }
}

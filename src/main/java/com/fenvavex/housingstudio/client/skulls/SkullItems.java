/*
 * Extracts the skin texture of a player head item for the skull export, returning empty for any
 * other item or for a head without a profile component. Only the profile is copied onto a fresh
 * head, so the encoded JSON is free of the original item's other components before the profile
 * JSON is handed to SkullTextures.
 */
package com.fenvavex.housingstudio.client.skulls;

import com.fenvavex.housingstudio.client.util.ItemJson;
import com.google.gson.JsonElement;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

public final class SkullItems {
    private SkullItems() {
    }

    // Encodes a bare head carrying only the profile and reads the texture from its minecraft:profile JSON.
    public static Optional<SkullTextures.Texture> texture(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.PLAYER_HEAD)) {
            return Optional.empty();
        }
        ResolvableProfile profile = stack.get(DataComponents.PROFILE);
        if (profile == null) {
            return Optional.empty();
        }
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        head.set(DataComponents.PROFILE, profile);
        // Each step yields empty if the encoded JSON lacks the expected object shape, so such
        // items are skipped rather than raising an error.
        return ItemJson.encode(head)
                .filter(JsonElement::isJsonObject)
                .map(json -> json.getAsJsonObject().get("components"))
                .filter(JsonElement::isJsonObject)
                .map(components -> components.getAsJsonObject().get("minecraft:profile"))
                .flatMap(SkullTextures::fromProfileJson);
    }
}

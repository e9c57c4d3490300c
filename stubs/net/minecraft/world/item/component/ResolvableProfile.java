// Stand-in for Minecraft's ResolvableProfile: a player head's profile (name, id, properties), kept as its JSON form.
package net.minecraft.world.item.component;

import com.google.gson.JsonObject;

public record ResolvableProfile(JsonObject json) {
}

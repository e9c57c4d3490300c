// Stand-in for Minecraft's NbtOps: the NBT format, over Tag.
package net.minecraft.nbt;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    @Override
    public Tag fromJson(JsonElement json) {
        return new Tag(json.deepCopy());
    }

    @Override
    public JsonElement toJson(Tag value) {
        return value.data.deepCopy();
    }
}

// Stand-in for Minecraft's DataComponents: the item components the mod reads and writes, with their JSON forms.
package net.minecraft.core.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
    public static final DataComponentType<ItemLore> LORE = register("lore", codec(lore -> {
        JsonArray lines = new JsonArray();
        lore.lines().forEach(line -> lines.add(ComponentSerialization.CODEC.encodeJson(line)));
        return lines;
    }, json -> {
        List<Component> lines = new ArrayList<>();
        json.getAsJsonArray().forEach(line -> lines.add(ComponentSerialization.CODEC.decodeJson(line)));
        return new ItemLore(List.copyOf(lines));
    }));
    public static final DataComponentType<Identifier> ITEM_MODEL = register("item_model",
            codec(id -> new JsonPrimitive(id.toString()), json -> Identifier.parse(json.getAsString())));
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile",
            codec(profile -> profile.json().deepCopy(), json -> new ResolvableProfile(json.getAsJsonObject().deepCopy())));
    /**
     * The game types this component as a DyedItemColor record, not a bare int.
     */
    public static final DataComponentType<Integer> DYED_COLOR = register("dyed_color",
            codec(JsonPrimitive::new, JsonElement::getAsInt));
    /**
     * The game types trim as ArmorTrim; here it is untyped JSON, deep-copied in both directions.
     */
    public static final DataComponentType<JsonElement> TRIM = register("trim",
            codec(JsonElement::deepCopy, json -> json.getAsJsonObject().deepCopy()));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String id, Codec<T> codec) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.register("minecraft:" + id, new DataComponentType<>(codec));
    }

    private static <T> Codec<T> codec(Function<T, JsonElement> encode, Function<JsonElement, T> decode) {
        return new Codec<>() {
            @Override
            public JsonElement encodeJson(T value) {
                return encode.apply(value);
            }

            @Override
            public T decodeJson(JsonElement json) {
                return decode.apply(json);
            }
        };
    }
}

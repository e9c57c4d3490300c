// Stand-in for Minecraft's RegistryOps: a format with the world's registries at hand (here the built-in ones).
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.RegistryAccess;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) {
        return new RegistryOps<>(delegate);
    }

    @Override
    public T fromJson(JsonElement json) {
        return delegate.fromJson(json);
    }

    @Override
    public JsonElement toJson(T value) {
        return delegate.toJson(value);
    }
}

// Stand-in for Minecraft's DataComponentType: an item component and its codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public record DataComponentType<T>(Codec<T> codec) {
}

// Stand-in for Minecraft's ClientLevel: the client world, its dimension, time and registries.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class ClientLevel {
    private final RegistryAccess registries = new RegistryAccess();
    public long gameTime;

    public ResourceKey dimension() {
        return new ResourceKey(Identifier.withDefaultNamespace("overworld"));
    }

    public long getGameTime() {
        return gameTime;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }
}

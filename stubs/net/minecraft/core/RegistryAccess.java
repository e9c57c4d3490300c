// Stand-in for Minecraft's RegistryAccess: the client world's registries.
package net.minecraft.core;

public class RegistryAccess {
}

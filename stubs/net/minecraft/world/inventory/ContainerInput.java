// Stand-in for Minecraft's ContainerInput: the kinds of container click.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP
}

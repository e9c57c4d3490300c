// Stand-in for Minecraft's SoundEvent: a registry entry.
package net.minecraft.sounds;

public class SoundEvent {
}

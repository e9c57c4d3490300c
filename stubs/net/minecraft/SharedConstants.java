// Stand-in for Minecraft's SharedConstants: the game version.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    public static GameVersion getCurrentVersion() {
        return () -> "1.21.11";
    }

    public interface GameVersion {
        String name();
    }
}

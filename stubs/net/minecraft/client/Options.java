// Stand-in for Minecraft's Options: the one setting the mod changes, saved to options.txt in the run directory.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Options {
    public boolean pauseOnLostFocus = true;

    public void save() {
        try {
            Files.writeString(Path.of("options.txt"), "pauseOnLostFocus:" + pauseOnLostFocus + "\n");
        } catch (IOException error) {
            throw new IllegalStateException("Could not save options", error);
        }
    }
}

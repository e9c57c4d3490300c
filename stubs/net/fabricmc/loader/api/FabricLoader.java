// Stand-in for Fabric Loader: the mod's version from fabric.mod.json on the classpath, and the run directory.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("user.dir"));
    }

    public Optional<ModContainer> getModContainer(String id) {
        // Only the one fabric.mod.json on the classpath is read, so any other mod id gives empty,
        // while Fabric Loader finds every loaded mod.
        try (InputStream in = FabricLoader.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) return Optional.empty();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!id.equals(json.get("id").getAsString())) return Optional.empty();
            String version = json.get("version").getAsString();
            return Optional.of(() -> () -> () -> version);
        } catch (java.io.IOException error) {
            return Optional.empty();
        }
    }

    public interface ModContainer {
        ModMetadata getMetadata();
    }

    public interface ModMetadata {
        Version getVersion();
    }

    public interface Version {
        String getFriendlyString();
    }
}

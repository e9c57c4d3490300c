package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** /housingstudio export_skulls through the game-server and texture-server stand-ins. */
class SkullExportTest {
    @Test
    void skullPacksBecomeACatalogAndOnePngPerSkin() throws Exception {
        TextureServer textures = new TextureServer(0, Running.EXAMPLE_HOUSE);
        textures.start();
        System.setProperty("housingstudio.skins", "http://127.0.0.1:" + textures.port() + "/texture/");
        Path folder = Path.of("housing-skulls");
        if (Files.exists(folder)) {
            try (var old = Files.walk(folder)) {
                // Reverse path order puts each file before the folder that holds it, so every
                // folder is already empty when its turn to be deleted comes.
                old.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        try (Running run = new Running(Running.EXAMPLE_HOUSE, null)) {
            run.launcher.type("/housingstudio export_skulls");
            // Typed straight after the first command, so it arrives while that export is still
            // running.
            run.typeAndExpect("/housingstudio export_skulls", "A skull export is already running");
            // The summary reads 4 skulls but 3 skins because Cat Cake in the food pack reuses the
            // cat skin from the animals pack, as checked below.
            Running.await(() -> run.chat().stream().anyMatch(line -> line.startsWith("[HousingStudio] Saved 4 skulls from 2 packs (3 skins, 3 newly rendered)")), 60);

            JsonObject catalog = JsonParser.parseString(Files.readString(folder.resolve("skulls.json"))).getAsJsonObject();
            JsonArray packs = catalog.getAsJsonArray("packs");
            assertEquals("Animals Pack", packs.get(0).getAsJsonObject().get("name").getAsString());
            assertEquals("Food Pack", packs.get(1).getAsJsonObject().get("name").getAsString());
            JsonArray food = packs.get(1).getAsJsonObject().getAsJsonArray("skulls");
            assertEquals(List.of("Cake", "Cat Cake"), food.asList().stream().map(skull -> skull.getAsJsonObject().get("name").getAsString()).toList());
            String catSkin = packs.get(0).getAsJsonObject().getAsJsonArray("skulls").get(0).getAsJsonObject().get("id").getAsString();
            assertEquals(catSkin, food.get(1).getAsJsonObject().get("id").getAsString());
            try (var renders = Files.list(folder.resolve("renders"))) {
                // There is one render per distinct skin, not one per skull.
                assertEquals(3, renders.count());
            }
            BufferedImage render = ImageIO.read(folder.resolve("renders").resolve(catSkin + ".png").toFile());
            assertEquals(64, render.getWidth());
            // Each of the 3 skins was fetched from the texture server once.
            assertEquals(3, textures.downloads.get());

            run.typeAndExpect("/housingstudio export_skulls", "Reading the skull packs");
            Running.await(() -> run.chat().stream().anyMatch(line -> line.contains("(3 skins, 0 newly rendered)")), 60);
            assertEquals(3, textures.downloads.get());

            // Queued with execute so the footer changes on the client thread.
            run.launcher.client.execute(() -> run.launcher.client.gui.hud.getTabList().setFooter(Component.literal("Hypixel Lobby")));
            run.typeAndExpect("/housingstudio export_skulls", "requires the player to be inside a Hypixel Housing house");
        } finally {
            textures.stop();
        }
    }
}

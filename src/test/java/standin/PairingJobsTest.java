/*
 * Runs seven ordered steps against one run that was started with update version 9.9.9. They cover
 * the initial code request, the code commands and clipboard copy, held-item export before and
 * after pairing, and refused item imports. They continue with disconnecting, regenerating the code
 * while the update notice appears only once, and reconnecting to a backend restarted on the same
 * port. The last step runs the data generator entrypoint. Each step builds on the pairing and
 * connection state left by the one before it.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Pairing, the /housingstudio commands, item export, update notices and data generation from the launcher's start, against the backend stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PairingJobsTest {
    private static Running run;

    @BeforeAll
    static void start() throws Exception {
        // 9.9.9 is the update version the backend announces; step 5 counts that notice in chat.
        run = new Running(Running.EXAMPLE_HOUSE, "9.9.9");
    }

    @AfterAll
    static void stop() throws Exception {
        run.close();
    }

    /**
     * Counts every message of the type the backend has received since the run started.
     */
    private static long received(String type) {
        return run.backend.received.stream().filter(message -> message.get("type").getAsString().equals(type)).count();
    }

    @Test
    @Order(1)
    void startRequestsACodeThatTheCommandsShowAndCopy() throws Exception {
        // Exactly one initial message arrived from the start that Running performed.
        assertEquals(1, received("initial"));
        // typeAndExpect checks only chat lines added after the command, so an older code line
        // cannot satisfy it.
        run.typeAndExpect("/housingstudio code", "Pairing code: " + run.backend.code);
        run.typeAndExpect("/housingstudio code copy", "copied to clipboard");
        assertEquals(run.backend.code, run.launcher.client.keyboardHandler.getClipboard());
    }

    @Test
    @Order(2)
    void heldItemExportNeedsAWebsiteThenSendsTheItem() throws Exception {
        // Before pairing, both export and disconnect are refused with their own messages.
        run.typeAndExpect("/housingstudio export_item", "Connect your project to Minecraft first");
        run.typeAndExpect("/housingstudio disconnect", "No website is connected");

        run.website("pair " + run.backend.code);
        // Exports the held item from slot 0, the diamond sword given at join; the backend records
        // it in heldItems.
        run.typeAndExpect("/housingstudio export_item", "Item exported to HousingStudio.");
        JsonObject item = run.backend.heldItems.get(0);
        assertEquals("&bSword of Tests", item.get("name").getAsString());
        assertEquals("&7Damage: 7", item.getAsJsonArray("lore").get(0).getAsString());
        assertEquals("diamond_sword", item.get("itemType").getAsString());
        assertTrue(item.get("nbt").getAsString().startsWith("{id:\"minecraft:diamond_sword\""));

        // Slot 4 is empty, so the export asks the player to hold an item. Selecting slot 0 again
        // leaves the sword held for later steps.
        run.launcher.client.player.getInventory().selected = 4;
        run.typeAndExpect("/housingstudio export_item", "Hold the item you want to export");
        run.launcher.client.player.getInventory().selected = 0;
    }

    @Test
    @Order(3)
    void itemImportRequestsAreRefused() throws Exception {
        run.backend.website("item_import");
        // The website's item_import must be answered with success false, and the item id must be
        // kept.
        Running.await(() -> received("item_import_response") == 1, 5);
        JsonObject response = run.backend.received.stream()
                .filter(message -> message.get("type").getAsString().equals("item_import_response")).findFirst().orElseThrow();
        assertFalse(response.get("success").getAsBoolean());
        assertEquals("house-item:website", response.get("item_id").getAsString());
    }

    @Test
    @Order(4)
    void disconnectDropsTheWebsite() throws Exception {
        run.typeAndExpect("/housingstudio disconnect", "Disconnected from the website");
        Running.await(() -> received("disconnect_website") == 1, 5);
        // The 500 ms pause lets the drop reach the client before the second disconnect reports
        // that no website is connected.
        Thread.sleep(500);
        run.typeAndExpect("/housingstudio disconnect", "No website is connected");
    }

    @Test
    @Order(5)
    void regenerateGetsANewCodeAndTheUpdateNoticeStaysSingle() throws Exception {
        String old = run.backend.code;
        // Waits until the backend holds a different code, then checks that the command shows the
        // new one.
        run.typeAndExpect("/housingstudio code regenerate", "The old code no longer works");
        Running.await(() -> !old.equals(run.backend.code), 5);
        Thread.sleep(500);
        run.typeAndExpect("/housingstudio code", "Pairing code: " + run.backend.code);
        // The whole chat, not just the new lines, must contain the 9.9.9 notice once, even after
        // the reconnect that regeneration causes.
        assertEquals(1, run.chat().stream().filter(line -> line.contains("Version 9.9.9 is out")).count());
    }

    @Test
    @Order(6)
    void reconnectsFiveSecondsAfterTheBackendReturns() throws Exception {
        run.backend.stop();
        // Same port and exports folder but no update version. The client must find the new backend
        // by itself within 10 s and request a code.
        Backend restarted = new Backend(run.port, null, run.exports);
        restarted.start();
        try {
            Running.await(() -> restarted.code != null, 10);
            Thread.sleep(500);
            run.typeAndExpect("/housingstudio code", "Pairing code: " + restarted.code);
            // The restarted backend also received a token from the client.
            assertNotEquals(null, restarted.token);
        } finally {
            // Stops the restarted backend even when an assertion fails; the original backend is
            // already stopped.
            restarted.stop();
        }
    }

    @Test
    @Order(7)
    void dataGenerationMakesOneEmptyPack() throws Exception {
        // Launcher.create builds the entrypoint from its class name. A single call must register
        // exactly one pack.
        FabricDataGenerator generator = new FabricDataGenerator();
        ((DataGeneratorEntrypoint) Launcher.create(new com.google.gson.JsonPrimitive(
                "com.fenvavex.housingstudio.client.MainDataGenerator"))).onInitializeDataGenerator(generator);
        assertEquals(1, generator.packs.size());
    }
}

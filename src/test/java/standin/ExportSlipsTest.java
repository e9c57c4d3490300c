/*
 * Checks three export cases end to end on one shared run started from slips-house.json and paired
 * once before any test. Each test sends an export request from the website side, waits for the
 * backend to write the export as JSON into the run's exports folder, and reads that file. The
 * tests share the client's inventory and tab-list footer, so a test that changes either sets it
 * back before it ends.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Export slips that once gave wrong results: the Stone placeholder, NPC occurrences on trimmed names, a start outside a house. */
class ExportSlipsTest {
    /**
     * Created once in start and closed once in stop, so every test runs against the same client,
     * backend and house.
     */
    private static Running run;

    @BeforeAll
    static void start() throws Exception {
        run = new Running(Running.PROJECT.resolve("src/test/resources/slips-house.json"), null);
        // Pairs the website with the code the backend already holds; Running's constructor waited
        // for that code to exist.
        run.website("pair " + run.backend.code);
    }

    @AfterAll
    static void stop() throws Exception {
        run.close();
    }

    /**
     * The request id returned for "export <scope>" is also the export file's name, so this polls
     * for "<id>.json" for up to 60 s, then parses it. A timeout ends the test with an
     * AssertionError from Running.await.
     */
    private static JsonObject export(String scope) throws Exception {
        String request = run.website("export " + scope);
        Running.await(() -> Files.exists(run.exports.resolve(request + ".json")), 60);
        return JsonParser.parseString(Files.readString(run.exports.resolve(request + ".json"))).getAsJsonObject();
    }

    @Test
    void itemThatCannotBeReceivedIsExportedAsStone() throws Exception {
        // Runs on the client thread through execute. It fills slots 1 to 35 with dirt and leaves
        // slot 0, which Running waited to be filled after join, so no inventory slot is free.
        run.launcher.client.execute(() -> {
            for (int slot = 1; slot < 36; slot++) run.launcher.client.player.getInventory().setItem(slot, new ItemStack(Items.DIRT));
        });
        JsonObject export = export("function reward");
        JsonObject item = export.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("stone", item.get("itemType").getAsString());
        JsonObject action = export.getAsJsonArray("functions").get(0).getAsJsonObject().getAsJsonArray("actions").get(0).getAsJsonObject();
        // The action's Item property must hold the same id as the placeholder entry, so the two
        // stay linked in the export.
        assertEquals(item.get("id").getAsString(), action.getAsJsonObject("properties").getAsJsonObject("Item").get("item_id").getAsString());
        // Empties the same slots so later tests on the shared client start with free space.
        run.launcher.client.execute(() -> {
            for (int slot = 1; slot < 36; slot++) run.launcher.client.player.getInventory().setItem(slot, ItemStack.EMPTY);
        });
    }

    @Test
    void secondNpcOfATrimmedNameIsFound() throws Exception {
        // The "#1" suffix selects, per the test's name, the second NPC whose name trims to guard;
        // its first left-click action must be Kill Player.
        JsonObject npc = export("npc guard #1").getAsJsonArray("npcs").get(0).getAsJsonObject();
        assertEquals("Kill Player", npc.getAsJsonArray("leftClickActions").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void requestOutsideAHouseIsAnsweredAndTheNextOneRuns() throws Exception {
        // A footer without a house name puts the client outside a house. The 200 ms sleep spans a
        // few 50 ms ticks, so the client sees the new footer before the request arrives.
        run.launcher.client.execute(() -> run.launcher.client.gui.hud.getTabList().setFooter(Component.literal("Hypixel Lobby")));
        Thread.sleep(200);
        String refused = run.website("export teams");
        JsonObject answer = run.response("export_response", refused);
        assertFalse(answer.get("success").getAsBoolean());
        assertTrue(answer.get("error").getAsString().contains("Hypixel Housing house"));
        // While outside a house, an import is answered at once with import_failed rather than left
        // waiting.
        String notImported = run.website("send {\"type\":\"import_request\",\"request_id\":\"i1\",\"changes\":[{\"change_id\":\"c1\"}]}");
        assertEquals("import_failed", run.response("import_response", notImported).get("code").getAsString());

        // Restores a house-style footer; the export that follows shows the refused requests did
        // not block the next one.
        run.launcher.client.execute(() -> run.launcher.client.gui.hud.getTabList().setFooter(Component.literal("You are in Slips House")));
        Thread.sleep(200);
        assertTrue(export("teams").has("teams"));
    }
}

package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Website exports through the game-server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExportJobsTest {
    private static Running run;

    @BeforeAll
    static void start() throws Exception {
        run = new Running(Running.EXAMPLE_HOUSE, null);
    }

    @AfterAll
    static void stop() throws Exception {
        run.close();
    }

    static JsonObject response(String type, String requestId) throws InterruptedException {
        return run.response(type, requestId);
    }

    static String error(String type, String requestId) throws InterruptedException {
        JsonObject response = response(type, requestId);
        assertFalse(response.get("success").getAsBoolean());
        return response.get("error").getAsString();
    }

    @Test
    @Order(1)
    void requestsAreRefusedOrStoppedBeforeTheyChangeAnything() throws Exception {
        String unpaired = run.backend.website("export house");
        assertTrue(error("export_response", unpaired).contains("not paired"));

        run.website("pair " + run.backend.code);
        run.backend.website("raw {\"type\":\"export_request\",\"request_id\":\"forged\",\"mac\":\"00\"}");
        assertEquals("Message authentication failed", error("export_response", "forged"));
        run.backend.website("send {\"type\":\"export_request\"}");
        assertEquals("Export request is missing request_id", error("export_response", null));
        String unknown = run.backend.website("export rooms");
        assertEquals("Unsupported export scope: rooms", error("export_response", unknown));
        String nameless = run.backend.website("export function");
        assertEquals("The function export scope requires a name", error("export_response", nameless));
        String negative = run.backend.website("export npc Guard #-1");
        assertEquals("NPC occurrence must be a non-negative integer", error("export_response", negative));

        String running = run.website("export functions");
        String second = run.backend.website("export teams");
        assertTrue(error("export_response", second).contains("already using the Minecraft menus"));
        run.backend.website("error " + running + " The website cancelled it");
        assertFalse(response("export_response", running).get("success").getAsBoolean());
        Running.await(() -> run.chat().stream().anyMatch(line -> line.contains("The website cancelled it The active operation was stopped.")), 5);

        String dropped = run.website("export house");
        run.website("unpair");
        assertFalse(response("export_response", dropped).get("success").getAsBoolean());
        Running.await(() -> run.chat().stream().anyMatch(line -> line.contains("The website connection was lost.")), 5);
        run.website("pair " + run.backend.code);

        String left = run.website("export house");
        run.launcher.client.execute(() -> ClientPlayConnectionEvents.DISCONNECT.invoker()
                .onPlayDisconnect(run.launcher.client.getConnection(), run.launcher.client));
        assertFalse(response("export_response", left).get("success").getAsBoolean());
        Running.await(() -> run.chat().stream().anyMatch(line -> line.contains("The Minecraft server connection was lost.")), 5);

        // The same stop from a stage that runs when a wait completes inside the tick.
        String inTick = run.website("export house");
        ClientTaskScheduler.waitTicks(1).thenRun(() -> ClientPlayConnectionEvents.DISCONNECT.invoker()
                .onPlayDisconnect(run.launcher.client.getConnection(), run.launcher.client));
        assertFalse(response("export_response", inTick).get("success").getAsBoolean());
        Running.await(() -> run.chat().stream().filter(line -> line.contains("The Minecraft server connection was lost.")).count() == 2, 5);
    }

    @Test
    @Order(2)
    void wholeHouseExportHoldsTheHouse() throws Exception {
        Thread.sleep(1000);
        String request = run.backend.website("export house");
        Running.await(() -> run.backend.received.stream().anyMatch(message -> message.get("type").getAsString().equals("export_complete") && message.get("request_id").getAsString().equals(request)), 240);
        Path saved = run.exports.resolve(request + ".json");
        Running.await(() -> Files.exists(saved), 5);
        JsonObject export = JsonParser.parseString(Files.readString(saved)).getAsJsonObject();
        JsonObject house = JsonParser.parseString(Files.readString(Running.EXAMPLE_HOUSE)).getAsJsonObject();

        assertEquals(export.get("revision").getAsString(), response("export_complete", request).get("revision").getAsString());
        Map<String, JsonElement> items = new java.util.HashMap<>();
        export.getAsJsonArray("items").forEach(item -> items.put(item.getAsJsonObject().get("id").getAsString(), item));
        for (String section : List.of("functions", "commands", "regions", "npcs")) {
            JsonArray expected = house.getAsJsonArray(section);
            JsonArray actual = export.getAsJsonArray(section);
            assertEquals(expected.size(), actual.size(), section);
            for (int i = 0; i < expected.size(); i++) {
                JsonObject want = expected.get(i).getAsJsonObject();
                JsonObject got = actual.get(i).getAsJsonObject();
                assertEquals(want.get("name"), got.get("name"));
                for (String thread : List.of("actions", "entryActions", "exitActions", "leftClickActions", "rightClickActions")) {
                    if (want.has(thread)) assertActions(want.getAsJsonArray(thread), got.getAsJsonArray(thread), items);
                }
                for (String setting : List.of("icon", "automaticExecutionTicks", "mode", "requiredGroupPriority", "listed")) {
                    if (want.has(setting)) assertEquals(want.get(setting).getAsString(), got.get(setting).getAsString(), setting);
                }
            }
        }
        JsonObject events = house.getAsJsonObject("events");
        assertEquals(18, export.getAsJsonArray("events").size());
        for (JsonElement event : export.getAsJsonArray("events")) {
            String name = event.getAsJsonObject().get("name").getAsString();
            assertActions(events.has(name) ? events.getAsJsonArray(name) : new JsonArray(),
                    event.getAsJsonObject().getAsJsonArray("actions"), items);
        }
        JsonObject menu = export.getAsJsonArray("menus").get(0).getAsJsonObject();
        JsonObject wantMenu = house.getAsJsonArray("menus").get(0).getAsJsonObject();
        assertEquals(wantMenu.get("rows"), menu.get("rows"));
        JsonObject slot = menu.getAsJsonArray("slots").get(0).getAsJsonObject();
        JsonObject wantSlot = wantMenu.getAsJsonArray("slots").get(0).getAsJsonObject();
        assertEquals(wantSlot.get("slot"), slot.get("slot"));
        assertEquals("&aBuy", slot.getAsJsonObject("item").get("name").getAsString());
        assertEquals(List.of("&7Costs 5"), slot.getAsJsonObject("item").getAsJsonArray("lore").asList().stream().map(JsonElement::getAsString).toList());
        assertActions(wantSlot.getAsJsonArray("actions"), slot.getAsJsonArray("actions"), items);
        assertEquals(house.get("teams"), export.get("teams"));
        assertEquals(house.get("layouts"), export.get("layouts"));

        long statuses = run.backend.received.stream().filter(message -> message.get("type").getAsString().equals("status_update")
                && message.getAsJsonObject("status").get("request_id").getAsString().equals(request)).count();
        assertTrue(statuses > 10);
    }

    /** The export's actions against the house model's: names, properties, items, nested actions and conditions. */
    private static void assertActions(JsonArray expected, JsonArray actual, Map<String, JsonElement> items) throws Exception {
        assertEquals(expected.size(), actual.size(), actual.toString());
        for (int i = 0; i < expected.size(); i++) {
            JsonObject want = expected.get(i).getAsJsonObject();
            JsonObject got = actual.get(i).getAsJsonObject();
            assertEquals(want.get("name").getAsString(), got.get("name").getAsString());
            JsonObject properties = got.getAsJsonObject("properties");
            JsonObject wantProperties = want.has("properties") ? want.getAsJsonObject("properties") : new JsonObject();
            for (Map.Entry<String, JsonElement> property : wantProperties.entrySet()) {
                assertEquals(property.getValue().getAsString(), properties.get(property.getKey()).getAsString(), property.getKey());
            }
            if (want.has("item")) {
                String id = properties.getAsJsonObject("Item").get("item_id").getAsString();
                String nbt = items.get(id).getAsJsonObject().get("nbt").getAsString();
                assertTrue(ItemStack.matches(ItemStack.CODEC.decodeJson(want.get("item")), ItemStack.CODEC.parse(
                        net.minecraft.nbt.NbtOps.INSTANCE, net.minecraft.nbt.TagParser.parseCompoundFully(nbt)).getOrThrow()));
            }
            for (String nested : List.of("actions", "ifActions", "elseActions")) {
                if (want.has(nested)) assertActions(want.getAsJsonArray(nested), got.getAsJsonArray(nested), items);
            }
            if (want.has("conditions")) {
                JsonArray conditions = got.getAsJsonArray("conditions");
                for (int c = 0; c < want.getAsJsonArray("conditions").size(); c++) {
                    JsonObject condition = want.getAsJsonArray("conditions").get(c).getAsJsonObject();
                    assertEquals(condition.get("name"), conditions.get(c).getAsJsonObject().get("name"));
                    assertEquals(condition.get("inverted"), conditions.get(c).getAsJsonObject().get("inverted"));
                    assertEquals(condition.get("properties"), conditions.get(c).getAsJsonObject().get("properties"));
                }
            }
        }
    }
}

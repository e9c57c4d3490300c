/*
 * Drives imports sent from the website side and checks two things: the import_response codes the
 * backend receives, and the house JSON that the launcher's server edits. Tests run in @Order and
 * share one run, so state carries over. The first test checks refusals before and after pairing,
 * and it is also where pairing happens. It leaves the arena region deleted, and the second test
 * depends on its pairing. The helpers read the live house by array key and name, so each assertion
 * sees the latest applied changes.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Website imports changing the game-server stand-in's house. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImportJobsTest {
    /**
     * One run for both ordered tests; the house edits and the pairing made in the first test
     * remain for the second.
     */
    private static Running run;

    @BeforeAll
    static void start() throws Exception {
        // No pairing here, so the first request in the order-1 test can be answered not_paired.
        run = new Running(Running.EXAMPLE_HOUSE, null);
    }

    @AfterAll
    static void stop() throws Exception {
        run.close();
    }

    private static JsonObject house() {
        return run.launcher.server.house;
    }

    /**
     * Scans the array under key in order and returns the first entry whose name equals name
     * exactly, case included. It returns null when none matches, which the tests use to confirm
     * deletions.
     */
    private static JsonObject named(String key, String name) {
        for (JsonElement entry : house().getAsJsonArray(key)) {
            if (entry.getAsJsonObject().get("name").getAsString().equals(name)) return entry.getAsJsonObject();
        }
        return null;
    }

    /**
     * Keeps the actions' order, so list comparisons check both the names and their sequence.
     */
    private static List<String> actionNames(JsonArray actions) {
        List<String> names = new ArrayList<>();
        actions.forEach(action -> names.add(action.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    /**
     * Reads properties[key] of the action at index as a string; both values are set by the import
     * and compared as written.
     */
    private static String property(JsonArray actions, int index, String key) {
        return actions.get(index).getAsJsonObject().getAsJsonObject("properties").get(key).getAsString();
    }

    /**
     * Waits up to 10 s for the matching import_response through Running.response; a null id
     * matches a response that has no request_id.
     */
    private static String code(String requestId) throws InterruptedException {
        return run.response("import_response", requestId).get("code").getAsString();
    }

    @Test
    @Order(1)
    void refusalsAndAPartialFailure() throws Exception {
        // One valid change, reused by every refusal check below, so each refusal comes from the
        // request and not from the change.
        String change = "{\"change_id\":\"p1\",\"operation\":\"delete_region\",\"target\":{\"type\":\"region\",\"name\":\"arena\"}}";
        assertEquals("not_paired", code(run.website("send {\"type\":\"import_request\",\"request_id\":\"n1\",\"changes\":[" + change + "]}")));
        run.website("pair " + run.backend.code);
        // The raw line carries a mac value chosen here, and the mod must reject it with
        // mac_invalid.
        run.website("raw {\"type\":\"import_request\",\"request_id\":\"forged\",\"changes\":[" + change + "],\"mac\":\"00\"}");
        assertEquals("mac_invalid", code("forged"));
        // Without request_id the answer also lacks one, so the answer is found with code(null).
        run.website("send {\"type\":\"import_request\",\"changes\":[" + change + "]}");
        assertEquals("invalid_import_request", code(null));
        // An empty changes array is invalid, as is any request with an extra items entry.
        assertEquals("invalid_import_request", code(run.website("send {\"type\":\"import_request\",\"request_id\":\"e1\",\"changes\":[]}")));
        assertEquals("invalid_import_request", code(run.website(
                "send {\"type\":\"import_request\",\"request_id\":\"e2\",\"changes\":[" + change + "],\"items\":[{}]}")));
        // A change that fails validation stops the import before anything is applied.
        JsonObject invalid = run.response("import_response", run.website(
                "send {\"type\":\"import_request\",\"request_id\":\"e3\",\"changes\":[{\"change_id\":\"x\",\"target\":{\"type\":\"npc\",\"name\":\"Guard\",\"occurrence\":-1},\"thread\":\"left_click_actions\",\"actions\":[]}]}"));
        // Occurrence -1 fails validation, and change x is reported as remaining, so nothing was
        // applied.
        assertEquals("import_failed", invalid.get("code").getAsString());
        assertEquals("x", invalid.getAsJsonArray("remaining_change_ids").get(0).getAsString());

        // p1 deletes arena, p2 renames a function that does not exist, and p3 would delete greet.
        // The import should stop at p2.
        String partial = run.website("send {\"type\":\"import_request\",\"request_id\":\"p\",\"changes\":[" + change
                + ",{\"change_id\":\"p2\",\"operation\":\"update_function\",\"target\":{\"type\":\"function\",\"name\":\"nosuch\"},\"new_name\":\"x\"}"
                + ",{\"change_id\":\"p3\",\"operation\":\"delete_function\",\"target\":{\"type\":\"function\",\"name\":\"greet\"}}]}");
        // Sent while the partial import is still running; website() waits only 500 ms, so this
        // request finds the mod busy.
        String busy = run.website("send {\"type\":\"import_request\",\"request_id\":\"b\",\"changes\":[" + change + "]}");
        assertEquals("operation_busy", code(busy));
        // Allows up to 120 s, since the partial import applies changes through the client and
        // takes longer than the 10 s wait in response().
        Running.await(() -> run.backend.received.stream().anyMatch(message -> message.get("type").getAsString().equals("import_response")
                && message.has("request_id") && message.get("request_id").getAsString().equals(partial)), 120);
        JsonObject response = run.response("import_response", partial);
        assertEquals("partial_failure", response.get("code").getAsString());
        // p1 was applied and p2 failed, so p3 was never attempted. The house confirms it: arena is
        // gone and greet still exists.
        assertEquals("p1", response.getAsJsonArray("applied_change_ids").get(0).getAsString());
        assertEquals("p2", response.get("failed_change_id").getAsString());
        assertEquals("p3", response.getAsJsonArray("remaining_change_ids").get(0).getAsString());
        assertNull(named("regions", "arena"));
        assertTrue(named("functions", "greet") != null);
    }

    @Test
    @Order(2)
    void exampleChangesAreAppliedToTheHouse() throws Exception {
        // "import <path>" sends the changes from the example file as one request and returns its
        // id.
        String request = run.website("import " + Running.PROJECT.resolve("stubs/standin/example-changes.json"));
        Running.await(() -> run.backend.received.stream().anyMatch(message -> message.get("type").getAsString().equals("import_response")
                && message.has("request_id") && message.get("request_id").getAsString().equals(request)), 400);
        JsonObject response = run.response("import_response", request);
        assertEquals("import_succeeded", response.get("code").getAsString(), response.toString());
        // All 17 changes in the example file must be applied.
        assertEquals(17, response.getAsJsonArray("applied_change_ids").size());

        JsonObject bonus = named("functions", "bonus");
        assertEquals("apple", bonus.get("icon").getAsString());
        assertEquals(40, bonus.get("automaticExecutionTicks").getAsInt());
        JsonArray actions = bonus.getAsJsonArray("actions");
        // The whole action list is compared in order, so the indexes used below follow it: Random
        // Action is at 5 and Conditional is at 6.
        assertEquals(List.of("Send a Chat Message", "Trigger Function", "Set Gamemode", "Give Item", "Full Heal", "Random Action", "Conditional"),
                actionNames(actions));
        assertEquals("&aBonus!", property(actions, 0, "Message"));
        assertEquals("greet", property(actions, 1, "Function"));
        assertEquals("Enabled", property(actions, 1, "Trigger For All Players"));
        assertEquals("Adventure", property(actions, 2, "Gamemode"));
        assertEquals("minecraft:cookie", actions.get(3).getAsJsonObject().getAsJsonObject("item").get("id").getAsString());
        // Random Action holds its own nested actions list.
        assertEquals(List.of("Kill Player", "Pause Execution"), actionNames(actions.get(5).getAsJsonObject().getAsJsonArray("actions")));
        JsonObject conditional = actions.get(6).getAsJsonObject();
        assertEquals("Enabled", conditional.getAsJsonObject("properties").get("Match Any Condition").getAsString());
        JsonObject condition = conditional.getAsJsonArray("conditions").get(0).getAsJsonObject();
        assertTrue(condition.get("inverted").getAsBoolean());
        assertEquals("Admin", condition.getAsJsonObject("properties").get("Required Group").getAsString());
        assertEquals(List.of("Exit"), actionNames(conditional.getAsJsonArray("ifActions")));

        // greet survived the order-1 test, so its absence here comes from the example changes.
        assertNull(named("functions", "greet"));
        assertEquals("&6Won", property(named("functions", "prize").getAsJsonArray("actions"), 0, "Title"));
        JsonObject lobby = named("commands", "lobby");
        assertEquals("targeted", lobby.get("mode").getAsString());
        assertEquals(3, lobby.get("requiredGroupPriority").getAsInt());
        assertEquals(false, lobby.get("listed").getAsBoolean());
        assertEquals(List.of("Kill Player"), actionNames(lobby.getAsJsonArray("actions")));
        assertEquals("Builder", property(named("commands", "home").getAsJsonArray("actions"), 0, "Target Group"));
        assertNull(named("commands", "warp"));
        assertEquals(List.of("Full Heal"), actionNames(named("regions", "lobby").getAsJsonArray("exitActions")));
        assertEquals("&bWelcome back", property(house().getAsJsonObject("events").getAsJsonArray("Player Join"), 0, "Message"));
        JsonObject blockCondition = house().getAsJsonObject("events").getAsJsonArray("Player Block Break").get(0).getAsJsonObject()
                .getAsJsonArray("conditions").get(0).getAsJsonObject();
        assertEquals("minecraft:oak_log", blockCondition.getAsJsonObject("item").get("id").getAsString());
        JsonArray guards = house().getAsJsonArray("npcs");
        // Index 1 is the second NPC, which is where the example changes set Max Health to 40.
        assertEquals("40", property(guards.get(1).getAsJsonObject().getAsJsonArray("leftClickActions"), 0, "Max Health"));
        // Safe is created with 2 rows and an action in slot 4; Shop's first slot is replaced, and
        // Old Menu is removed.
        JsonObject safe = named("menus", "Safe");
        assertEquals(2, safe.get("rows").getAsInt());
        JsonObject slot = safe.getAsJsonArray("slots").get(0).getAsJsonObject();
        assertEquals(4, slot.get("slot").getAsInt());
        assertEquals(List.of("Full Heal"), actionNames(slot.getAsJsonArray("actions")));
        assertEquals(List.of("Kill Player"), actionNames(named("menus", "Shop").getAsJsonArray("slots").get(0).getAsJsonObject().getAsJsonArray("actions")));
        assertNull(named("menus", "Old Menu"));
    }
}

/*
 * Each test imports a single change into the function reward of the slips house and checks how the
 * stored action or function looks afterwards. Property keys sent in lower case come back under
 * their display names. Group and team names are trimmed, a Not Set option is kept as it is, and
 * the icon is stored in lower case. Setup pairs the run and switches the player to creative before
 * any import.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Import slips that once gave wrong results, one import each. */
class ImportSlipsTest {
    /**
     * Shared by all tests. The tests are unordered, and each one replaces reward's actions or
     * changes its icon.
     */
    private static Running run;

    @BeforeAll
    static void start() throws Exception {
        run = new Running(Running.PROJECT.resolve("src/test/resources/slips-house.json"), null);
        run.website("pair " + run.backend.code);
        run.launcher.type("/gamemode creative");
        // Waits up to 5 s until the client reports creative, so every import starts with the
        // player in that mode.
        Running.await(() -> run.launcher.client.player.isCreative(), 5);
    }

    @AfterAll
    static void stop() throws Exception {
        run.close();
    }

    /** Imports one change into the function "reward" and returns its first action's properties. */
    private static JsonObject importIntoReward(String change) throws Exception {
        // Each request id comes from System.nanoTime, so later imports in the shared run never
        // match an earlier response.
        String request = run.website("send {\"type\":\"import_request\",\"request_id\":\"r" + System.nanoTime() + "\",\"changes\":[" + change + "]}");
        Running.await(() -> run.backend.received.stream().anyMatch(message -> message.get("type").getAsString().equals("import_response")
                && message.has("request_id") && message.get("request_id").getAsString().equals(request)), 120);
        JsonObject response = run.response("import_response", request);
        // On failure the whole response is printed as the assertion message, which shows its error
        // code.
        assertEquals("import_succeeded", response.get("code").getAsString(), response.toString());
        // Returns the first function in the house; in slips-house.json the tests treat it as
        // reward.
        return run.launcher.server.house.getAsJsonArray("functions").get(0).getAsJsonObject();
    }

    private static JsonObject firstAction(JsonObject function) {
        return function.getAsJsonArray("actions").get(0).getAsJsonObject();
    }

    /**
     * Wraps one action in a change that replaces reward's "actions" thread. The change_id "c"
     * repeats between imports, and only the request ids differ.
     */
    private static String replace(String action) {
        return "{\"change_id\":\"c\",\"target\":{\"type\":\"function\",\"name\":\"reward\"},\"thread\":\"actions\",\"actions\":[" + action + "]}";
    }

    @Test
    void changeMaxHealthTakesTheExportedMaxHealth() throws Exception {
        // The lower-case key "max health" must be stored under "Max Health", with the value 25
        // unchanged.
        JsonObject action = firstAction(importIntoReward(replace("{\"kind\":\"basic\",\"name\":\"Change Max Health\",\"properties\":{\"max health\":\"25\"}}")));
        assertEquals("25", action.getAsJsonObject("properties").get("Max Health").getAsString());
    }

    @Test
    void notSetOptionIsLeftAsItIs() throws Exception {
        // "Not Set" is kept as the Function value and not resolved to a function, while the other
        // option is still applied.
        JsonObject action = firstAction(importIntoReward(replace("{\"kind\":\"basic\",\"name\":\"Trigger Function\",\"properties\":{\"function\":\"Not Set\",\"trigger for all players\":\"Enabled\"}}")));
        assertEquals("Not Set", action.getAsJsonObject("properties").get("Function").getAsString());
        assertEquals("Enabled", action.getAsJsonObject("properties").get("Trigger For All Players").getAsString());
    }

    @Test
    void requiredGroupNameIsOnlyTrimmed() throws Exception {
        // " red_team " loses only its outer spaces, so the result is "red_team".
        JsonObject action = firstAction(importIntoReward(replace("{\"kind\":\"conditional\",\"name\":\"Conditional\",\"conditions\":[{\"name\":\"Required Group\",\"properties\":{\"required group\":\" red_team \"}}],\"ifActions\":[],\"elseActions\":[]}")));
        JsonArray conditions = action.getAsJsonArray("conditions");
        assertEquals("red_team", conditions.get(0).getAsJsonObject().getAsJsonObject("properties").get("Required Group").getAsString());
    }

    @Test
    void variableTeamNameIsOnlyTrimmed() throws Exception {
        // Holder Team takes "team name"; both names are kept exactly as sent.
        JsonObject action = firstAction(importIntoReward(replace("{\"kind\":\"basic\",\"name\":\"Change Variable\",\"properties\":"
                + "{\"holder\":\"Team\",\"team name\":\"red_team\",\"variable name\":\"kills\",\"operation\":\"Increment\",\"value\":\"1\"}}")));
        assertEquals("red_team", action.getAsJsonObject("properties").get("Team Name").getAsString());
        assertEquals("kills", action.getAsJsonObject("properties").get("Variable Name").getAsString());
    }

    @Test
    void upperCaseFunctionIconIsUsedLowerCased() throws Exception {
        // An update_function change with icon DIAMOND stores "diamond".
        JsonObject reward = importIntoReward("{\"change_id\":\"i\",\"operation\":\"update_function\",\"target\":{\"type\":\"function\",\"name\":\"reward\"},\"icon\":\"DIAMOND\"}");
        assertEquals("diamond", reward.get("icon").getAsString());
    }
}

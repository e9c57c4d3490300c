package com.fenvavex.housingstudio.client.importing;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class ActionSemanticsTest {
    private static JsonArray changes(String json) {
        return JsonParser.parseString("[" + json + "]").getAsJsonArray();
    }

    @Test
    void replaceActionsValidatesWithItsActionsAndIsRefusedWithoutThem() {
        String action = "{\"kind\":\"basic\",\"name\":\"Send a Chat Message\",\"properties\":{\"message\":\"hi\"}}";
        for (String key : new String[]{"actions", "replacement_actions", "full_replacement_actions"}) {
            assertDoesNotThrow(() -> ImportingHandler.validateChanges(changes("{\"change_id\":\"c1\",\"operation\":\"replace_actions\","
                    + "\"target\":{\"type\":\"function\",\"name\":\"greet\"},\"thread\":\"actions\",\"" + key + "\":[" + action + "]}")));
        }
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> ImportingHandler.validateChanges(
                changes("{\"change_id\":\"c1\",\"target\":{\"type\":\"function\",\"name\":\"greet\"},\"thread\":\"actions\"}")));
        assertTrue(missing.getMessage().contains("full_replacement_actions"));
    }

    @Test
    void npcOccurrenceMustBeAWholeNumberOfZeroOrMore() {
        String npc = "{\"change_id\":\"c1\",\"operation\":\"replace_actions\",\"thread\":\"left_click_actions\",\"actions\":[],"
                + "\"target\":{\"type\":\"npc\",\"name\":\"Guard\"%s}}";
        assertDoesNotThrow(() -> ImportingHandler.validateChanges(changes(String.format(npc, ""))));
        assertDoesNotThrow(() -> ImportingHandler.validateChanges(changes(String.format(npc, ",\"occurrence\":1"))));
        for (String bad : new String[]{"-1", "1.5", "\"1\""}) {
            assertThrows(IllegalArgumentException.class,
                    () -> ImportingHandler.validateChanges(changes(String.format(npc, ",\"occurrence\":" + bad))));
        }
    }
}

package com.fenvavex.housingstudio.client.exporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExportJsonUtilsTest {

    private static ExportingHandler.HouseExport house(String message) {
        ExportingHandler.ActionExport chat = new ExportingHandler.BasicActionExport(10, "Send a Chat Message",
                Map.of("Message", message));
        ExportingHandler.FunctionExport function = new ExportingHandler.FunctionExport("greet", List.of(chat));
        ExportingHandler.CommandExport command = new ExportingHandler.CommandExport("spawn", List.of());
        return new ExportingHandler.HouseExport(List.of(function), List.of(command), List.of(), List.of(), List.of());
    }

    @Test
    void houseWithFunctionAndCommandBecomesJsonWithContentRevision() {
        JsonObject json = ExportJsonUtils.toJsonTree(house("&aHello"));

        assertEquals(1, json.get("schemaVersion").getAsInt());
        JsonObject function = json.getAsJsonArray("functions").get(0).getAsJsonObject();
        assertEquals("greet", function.get("name").getAsString());
        JsonObject action = function.getAsJsonArray("actions").get(0).getAsJsonObject();
        assertEquals("Send a Chat Message", action.get("name").getAsString());
        assertEquals("&aHello", action.getAsJsonObject("properties").get("Message").getAsString());
        JsonObject command = json.getAsJsonArray("commands").get(0).getAsJsonObject();
        assertEquals("spawn", command.get("name").getAsString());
        assertEquals("self", command.get("mode").getAsString());
        assertEquals(0, command.get("requiredGroupPriority").getAsInt());
        assertEquals(true, command.get("listed").getAsBoolean());

        String revision = json.get("revision").getAsString();
        assertEquals(64, revision.length());
        assertEquals(revision, ExportJsonUtils.revisionOf(json));
        assertEquals(revision, ExportJsonUtils.toJsonTree(house("&aHello")).get("revision").getAsString());
        assertNotEquals(revision, ExportJsonUtils.toJsonTree(house("&aBye")).get("revision").getAsString());
    }
}

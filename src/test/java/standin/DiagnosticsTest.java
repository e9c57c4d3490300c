package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The diagnostics file of a run, with its secrets redacted, rotated at 32 MiB. */
class DiagnosticsTest {
    @Test
    void eventsReachTheFileRedactedAfterTheOldFileIsRotated() throws Exception {
        Path logs = Path.of("logs");
        Files.createDirectories(logs);
        Path file = logs.resolve("housingstudio-diagnostics.jsonl");
        try (RandomAccessFile big = new RandomAccessFile(file.toFile(), "rw")) {
            big.setLength(32L * 1024 * 1024);
        }

        try (Running run = new Running(Running.EXAMPLE_HOUSE, null)) {
            run.website("pair " + run.backend.code);
            run.typeAndExpect("/housingstudio code", "Pairing code: " + run.backend.code);
            Running.await(() -> {
                try {
                    return Files.readString(file).contains("local_pairing_code_command_used");
                } catch (java.io.IOException error) {
                    return false;
                }
            }, 5);

            assertEquals(32L * 1024 * 1024, Files.size(logs.resolve("housingstudio-diagnostics.previous.jsonl")));
            String content = Files.readString(file);
            List<JsonObject> events = content.lines().map(line -> JsonParser.parseString(line).getAsJsonObject()).toList();
            JsonObject first = events.get(0);
            assertEquals("diagnostics_session_started", first.get("event").getAsString());
            assertEquals("1.0.0", first.get("mod_version").getAsString());
            assertTrue(events.stream().anyMatch(event -> event.get("event").getAsString().equals("website_pairing_status_changed")));
            assertTrue(events.stream().anyMatch(event -> event.get("event").getAsString().equals("websocket_open")));
            assertFalse(content.contains(run.backend.token), "the session token is redacted");
            assertFalse(content.contains(run.backend.code), "the pairing code is redacted");
        }
    }
}

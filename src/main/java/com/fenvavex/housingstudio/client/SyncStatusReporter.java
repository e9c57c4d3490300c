/*
 * Reports the progress of one sync operation as JSON "status_update" envelopes, handed to a sender
 * predicate set through configure(). started() records the running operation (random id, type,
 * optional request id, start time). The stage, progress, log and warning calls then publish
 * running events tagged with that operation. completed() and failed() publish a terminal event
 * carrying the elapsed duration and clear the operation. Every update gets the next value of one
 * global sequence number and a timestamp. State is static, so only one operation is tracked at a
 * time, and a second started() replaces the first.
 */
package com.fenvavex.housingstudio.client;

import com.fenvavex.housingstudio.client.util.DiagnosticLog;
import com.fenvavex.housingstudio.client.util.ModLog;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Emits sync status updates through the configured sender. */
public final class SyncStatusReporter {
    private static final Logger LOGGER = LoggerFactory.getLogger("HousingStudio/Status");
    /**
     * Shared by all operations. incrementAndGet numbers the first update 1 and each later one one
     * higher, so receivers can order updates across operations.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * The default sender reports every message as unsent, so updates published before configure()
     * are only logged as skipped. The field is volatile so a sender set on one thread is seen by
     * publishers on another.
     */
    private static volatile Predicate<JsonObject> sender = message -> false;
    /**
     * Null between operations; publish then leaves out operation_id, operation, request_id and
     * duration_ms.
     */
    private static volatile Operation currentOperation;

    private SyncStatusReporter() {
    }

    /**
     * Replaces the sender for all later updates; null is rejected at once.
     */
    public static void configure(Predicate<JsonObject> messageSender) {
        sender = Objects.requireNonNull(messageSender, "messageSender");
    }

    /**
     * A blank request id is stored as null so that request_id is left out of every update for this
     * operation.
     */
    public static void started(String operation, String requestId, String message) {
        currentOperation = new Operation(
                UUID.randomUUID().toString(),
                operation,
                blankToNull(requestId),
                Instant.now()
        );
        publish("started", "running", "info", null, message, null, null);
    }

    public static void stage(String stageName) {
        publish("stage", "running", "info", stageName, stageName, null, null);
    }

    public static void progress(String stageName, int current, int total, String message) {
        // Clamps total to at least 0 and then current into [0, total]: current 7 with total 5
        // sends 5/5, and total -3 sends 0/0.
        int safeTotal = Math.max(0, total);
        int safeCurrent = Math.max(0, Math.min(current, safeTotal));
        publish("progress", "running", "info", stageName, message, safeCurrent, safeTotal);
    }

    public static void log(String message) {
        publish("log", "running", "info", null, message, null, null);
    }

    public static void warning(String message) {
        publish("log", "running", "warning", null, message, null, null);
    }

    public static void completed(String message) {
        // Published before clearing, so the terminal event still carries the operation fields and
        // duration_ms.
        publish("completed", "completed", "success", null, message, null, null);
        currentOperation = null;
    }

    public static void failed(String errorMessage) {
        publish("failed", "failed", "error", null, safeErrorMessage(errorMessage), null, null);
        currentOperation = null;
    }

    private static void publish(
            String event,
            String state,
            String level,
            String stage,
            String message,
            Integer current,
            Integer total
    ) {
        // Reads the volatile field once, so every operation field in this update, and the
        // duration, comes from the same operation even if another thread starts or ends one
        // meanwhile.
        Operation operation = currentOperation;
        JsonObject status = new JsonObject();
        status.addProperty("event", event);
        status.addProperty("state", state);
        status.addProperty("level", level);
        status.addProperty("sequence", SEQUENCE.incrementAndGet());
        status.addProperty("timestamp", Instant.now().toString());
        // A null message is sent as an empty string, so "message" is always present.
        status.addProperty("message", Objects.requireNonNullElse(message, ""));

        if (operation != null) {
            status.addProperty("operation_id", operation.id());
            status.addProperty("operation", operation.type());
            if (operation.requestId() != null) status.addProperty("request_id", operation.requestId());
            // Duration is added only to terminal events, measured from the time started() was
            // called.
            if (event.equals("completed") || event.equals("failed")) {
                status.addProperty(
                        "duration_ms",
                        Duration.between(operation.startedAt(), Instant.now()).toMillis()
                );
            }
        }
        if (stage != null && !stage.isBlank()) status.addProperty("stage", stage);
        // Only progress() passes both numbers, so only progress events get a "progress" object.
        if (current != null && total != null) {
            JsonObject progress = new JsonObject();
            progress.addProperty("current", current);
            progress.addProperty("total", total);
            status.add("progress", progress);
        }

        JsonObject envelope = new JsonObject();
        envelope.addProperty("type", "status_update");
        envelope.addProperty("role", "mod");
        envelope.add("status", status);
        // The diagnostic record gets its own deep copy of the status. Client and menu details are
        // passed as suppliers rather than computed here.
        DiagnosticLog.event(
                "sync_status_published",
                "status", status.deepCopy(),
                "client", (Supplier<Object>) DiagnosticLog::describeClient,
                "menu", (Supplier<Object>) DiagnosticLog::describeMenu
        );

        // A false return is logged as skipped with reason backend_disconnected. Anything the
        // sender throws is caught and logged, so a send failure does not reach the code reporting
        // progress.
        try {
            if (!sender.test(envelope)) {
                DiagnosticLog.event(
                        "sync_status_send_skipped",
                        "reason", "backend_disconnected",
                        "status", status.deepCopy()
                );
                ModLog.debug(LOGGER, "Status update was not sent because the backend is disconnected: {}", status);
            }
        } catch (Throwable throwable) {
            DiagnosticLog.failure("sync_status_send_failed", throwable, "status", status.deepCopy());
            ModLog.warn(LOGGER, "Failed to send status update", throwable);
        }
    }

    private static String safeErrorMessage(String message) {
        return message == null || message.isBlank()
                ? "The sync failed without an error message"
                : message;
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Identity and start time of the running operation; startedAt feeds duration_ms.
     */
    private record Operation(String id, String type, String requestId, Instant startedAt) {
    }
}

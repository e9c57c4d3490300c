/*
 * Holds the Java-WebSocket connection to the backend and adapts it to JSON. Each incoming text
 * frame is parsed, and only JSON objects are passed to the message handler given at construction.
 * The open and close callbacks are run from the library's onOpen and onClose. sendJson serializes
 * an object and returns false instead of throwing when the socket is not open, which matches the
 * Predicate<JsonObject> shape that SyncStatusReporter.configure accepts. Failures in parsing or in
 * any handler are caught and recorded to DiagnosticLog and the logger, so they do not propagate
 * into the WebSocket library.
 */
package com.fenvavex.housingstudio.client.backend;

import com.fenvavex.housingstudio.client.util.DiagnosticLog;
import com.fenvavex.housingstudio.client.util.ModLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** WebSocket connection to the HousingStudio backend. */
public final class HousingStudioWebSocketClient extends WebSocketClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("HousingStudio/Backend");
    /**
     * One Gson instance is reused for every outgoing message; Gson is thread-safe.
     */
    private static final Gson GSON = new Gson();

    private final Consumer<JsonObject> messageHandler;
    private final Runnable openHandler;
    private final Runnable closeHandler;

    public HousingStudioWebSocketClient(
            URI serverUri,
            Consumer<JsonObject> messageHandler,
            Runnable openHandler,
            Runnable closeHandler
    ) {
        // Checked inside the super call, so a null URI fails with a named exception before
        // getScheme() is reached below.
        super(Objects.requireNonNull(serverUri, "serverUri"));
        this.messageHandler = Objects.requireNonNull(messageHandler, "messageHandler");
        this.openHandler = Objects.requireNonNull(openHandler, "openHandler");
        this.closeHandler = Objects.requireNonNull(closeHandler, "closeHandler");
        // Java-WebSocket's lost-connection check, in seconds; the library pings the peer and
        // closes the connection when it stops answering.
        setConnectionLostTimeout(30);
        // Only wss URIs get the JVM's default TLS socket factory; ws URIs keep the library's plain
        // socket.
        if ("wss".equalsIgnoreCase(serverUri.getScheme())) {
            try {
                setSocketFactory(SSLContext.getDefault().getSocketFactory());
            } catch (NoSuchAlgorithmException exception) {
                // Without a default TLS context a wss connection cannot be made, so construction
                // fails instead of returning an unusable client.
                throw new IllegalStateException(
                        "No default TLS context available for a wss:// backend connection",
                        exception
                );
            }
        }
    }

    public boolean sendJson(JsonObject message) {
        Objects.requireNonNull(message, "message");
        // Checked before encoding, so nothing is serialized for a closed socket; the result is
        // false, the same as a failed send.
        if (!isOpen()) {
            DiagnosticLog.event("websocket_send_skipped", "reason", "socket_not_open", "message", (Supplier<Object>) () -> DiagnosticLog.describeBackendMessage(message));
            return false;
        }

        String encoded = GSON.toJson(message);
        DiagnosticLog.event("websocket_send", "chars", encoded.length(), "message", (Supplier<Object>) () -> DiagnosticLog.describeBackendMessage(message));
        try {
            send(encoded);
            return true;
        } catch (WebsocketNotConnectedException exception) {
            // The socket can close between isOpen() and send(); that case is reported as false
            // rather than thrown.
            return false;
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // The handshake may be null, in which case the HTTP status fields are logged as null.
        DiagnosticLog.event(
                "websocket_open",
                "uri", getURI().toString(),
                "http_status", handshake == null ? null : handshake.getHttpStatus(),
                "http_status_message", handshake == null ? null : handshake.getHttpStatusMessage()
        );
        ModLog.info(LOGGER, "Connected to HousingStudio backend at {}", getURI());
        // A failing open handler is logged, not rethrown, so the connection stays up.
        try {
            openHandler.run();
        } catch (Throwable throwable) {
            DiagnosticLog.failure("websocket_open_handler_failed", throwable);
            ModLog.error(LOGGER, "HousingStudio backend open handler failed", throwable);
        }
    }

    @Override
    public void onMessage(String rawMessage) {
        try {
            // Records only the length and a DiagnosticLog.sha256 digest of the raw text, not its
            // content; a null message counts as 0 chars.
            DiagnosticLog.event(
                    "websocket_message_received",
                    "chars", rawMessage == null ? 0 : rawMessage.length(),
                    "sha256", DiagnosticLog.sha256(rawMessage)
            );
            // Malformed JSON throws here and is caught below. JSON arrays and primitives are
            // dropped by the check that follows.
            JsonElement parsed = JsonParser.parseString(rawMessage);
            if (!parsed.isJsonObject()) {
                DiagnosticLog.event("websocket_message_rejected", "reason", "not_json_object");
                ModLog.warn(LOGGER, "Ignoring backend message because it is not a JSON object");
                return;
            }
            DiagnosticLog.event(
                    "websocket_message_parsed",
                    "message", (Supplier<Object>) () -> DiagnosticLog.describeBackendMessage(parsed.getAsJsonObject())
            );
            // Handler exceptions fall into the same catch as parse errors, so one bad message does
            // not stop later ones.
            messageHandler.accept(parsed.getAsJsonObject());
        } catch (Throwable throwable) {
            DiagnosticLog.failure(
                    "websocket_message_handling_failed",
                    throwable,
                    "chars", rawMessage == null ? 0 : rawMessage.length(),
                    "sha256", DiagnosticLog.sha256(rawMessage)
            );
            ModLog.warn(LOGGER, "Failed to parse HousingStudio backend message", throwable);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        DiagnosticLog.event(
                "websocket_close",
                "code", code,
                "reason", reason,
                "remote", remote,
                "uri", getURI().toString()
        );
        ModLog.info(LOGGER, "Disconnected from HousingStudio backend: code={}, reason={}", code, reason);
        try {
            // Runs after logging whatever closed the connection, whether the close was local or
            // remote.
            closeHandler.run();
        } catch (Throwable throwable) {
            DiagnosticLog.failure("websocket_close_handler_failed", throwable);
            ModLog.error(LOGGER, "HousingStudio backend close handler failed", throwable);
        }
    }

    @Override
    public void onError(Exception exception) {
        DiagnosticLog.failure(
                "websocket_error",
                exception,
                "uri", getURI().toString(),
                "open", isOpen(),
                "closed", isClosed()
        );
        // Falls back to the exception's class name when it has no message; the stack trace is
        // logged only at debug level.
        ModLog.warn(
                LOGGER,
                "HousingStudio backend WebSocket error: {}",
                exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()
        );
        ModLog.debug(LOGGER, "HousingStudio backend WebSocket error details", exception);
    }
}

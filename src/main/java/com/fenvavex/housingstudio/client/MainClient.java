/*
 * Connects a Fabric client mod to a backend over WebSocket and obtains a pairing code that the
 * player enters on a website, then runs that website's export and import requests through the
 * game's menus. Backend callbacks are posted to Minecraft's client thread, where acceptBackendJson
 * dispatches each message by its type. A paired request must pass a message authentication check
 * against the session token before it can take the single menu-operation slot through
 * beginMenuOperation. Each path that takes the slot releases it through finishMenuOperation once
 * its future completes. Losing a connection, losing the website pairing or getting a backend error
 * for the active request cancels the running operation. A tick handler retries lost pairing
 * requests and reconnects every five seconds, and the client commands export a held item or skull
 * packs and show, copy or regenerate the pairing code.
 */
package com.fenvavex.housingstudio.client;

import com.fenvavex.housingstudio.client.backend.HousingStudioWebSocketClient;
import com.fenvavex.housingstudio.client.exporting.ExportJsonUtils;
import com.fenvavex.housingstudio.client.exporting.ExportingHandler;
import com.fenvavex.housingstudio.client.exporting.ItemExporting;
import com.fenvavex.housingstudio.client.importing.ImportingHandler;
import com.fenvavex.housingstudio.client.skulls.SkullCatalog;
import com.fenvavex.housingstudio.client.skulls.SkullExporting;
import com.fenvavex.housingstudio.client.util.AutomationSafety;
import com.fenvavex.housingstudio.client.util.ChatUtils;
import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.DiagnosticLog;
import com.fenvavex.housingstudio.client.util.MenuOperationGuard;
import com.fenvavex.housingstudio.client.util.MenuUtils;
import com.fenvavex.housingstudio.client.util.MessageAuth;
import com.fenvavex.housingstudio.client.util.ModLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainClient implements ClientModInitializer {
    public static final boolean PRODUCTION = true;

    /**
     * Default backend address; onInitializeClient uses the housingstudio.backend system property
     * instead when it is set.
     */
    public static final String BACKEND_URI = "wss://api.pairing-backend.example";

    private static final Logger LOGGER = LoggerFactory.getLogger("HousingStudio");
    /**
     * Five seconds in nanoseconds, the shortest gap between two automatic reconnect attempts,
     * compared against System.nanoTime().
     */
    private static final long RECONNECT_DELAY_NANOS = 5_000_000_000L;

    /**
     * Shared refusal text, sent both for item import requests and for house imports that carry a
     * non-empty items array.
     */
    private static final String ITEM_CREATION_REMOVED = "Items can no longer be created from HousingStudio. "
            + "Make the item in Minecraft, hold it and run /housingstudio export_item.";
    private static final String MOD_DOWNLOAD_URL =
            "https://www.curseforge.com/minecraft/mc-mods/housingstudio";

    /**
     * Created once in onInitializeClient, so every method that reads it is reached only after
     * initialization, apart from the null checks kept in the connection helpers.
     */
    private HousingStudioWebSocketClient backendClient;
    /**
     * The one slot that all menu automation shares: website exports, website imports and local
     * skull exports each claim it with compareAndSet, so a second operation is refused instead of
     * running at the same time.
     */
    private final AtomicBoolean menuOperationBusy = new AtomicBoolean(false);
    /**
     * True from the moment an "initial" request is sent until an initial_response arrives, the
     * send fails, the connection opens or closes again, or the ten-second deadline runs out.
     */
    private final AtomicBoolean pairingCodeRequestPending = new AtomicBoolean(false);
    /**
     * Kept separate from menuOperationBusy because a skull export releases the menu slot once the
     * packs are read but keeps running while it writes the catalogue.
     */
    private final AtomicBoolean skullExportRunning = new AtomicBoolean(false);

    /**
     * Request id of the operation holding the menu slot. finishMenuOperation compares against it,
     * and a backend error for this id aborts the operation.
     */
    private volatile String activeMenuRequestId;
    /**
     * Set only for the local skull export, so that losing the backend or the website does not
     * cancel an operation the website never started.
     */
    private volatile boolean localMenuOperation;
    private volatile boolean websitePaired;
    private volatile boolean stopping;
    private volatile long nextReconnectAttemptNanos;

    /**
     * Static and volatile so the command handlers and the backend callbacks read the latest code;
     * null means no code is available and a fresh one must be requested.
     */
    private static volatile String pairingCode;
    /**
     * Key that MessageAuth.verify checks export and import requests against. It is replaced on
     * every initial_response and cleared whenever the connection opens or closes.
     */
    private static volatile String sessionToken;

    /**
     * System.nanoTime() value after which a still-pending pairing request is treated as lost and
     * sent again by the tick handler.
     */
    private long pairingRequestDeadline;

    /**
     * Holds the player's pauseOnLostFocus option while an operation has turned it off. It is
     * meaningful only while pauseOnLostFocusDisabled is true.
     */
    private boolean savedPauseOnLostFocus;
    private boolean pauseOnLostFocusDisabled;

    /**
     * Latest version reported by the backend when it marks an update as available;
     * showModUpdateNotice waits for it to be non-null.
     */
    private volatile String availableModUpdate;
    private boolean modUpdateNoticeShown;

    @Override
    public void onInitializeClient() {
        // The diagnostic log and the task scheduler are set up before anything else, because every
        // handler registered below may log events or schedule tasks.
        DiagnosticLog.initialize();
        DiagnosticLog.event("client_initializer_started", "client",
                (Supplier<Object>) DiagnosticLog::describeClient);
        ClientTaskScheduler.initialize();
        URI backendUri = URI.create(System.getProperty("housingstudio.backend", BACKEND_URI));

        // All three callbacks only post work through Minecraft.execute, so the pairing state and
        // the menu operations are changed on the client thread and not on the socket's thread.
        backendClient = new HousingStudioWebSocketClient(
                backendUri,
                message -> Minecraft.getInstance().execute(() -> acceptBackendJson(message)),
                () -> Minecraft.getInstance().execute(this::handleBackendOpen),
                () -> Minecraft.getInstance().execute(this::handleBackendClose));
        // Lets the status reporter send its started, completed and failed messages over the same
        // connection and through the same send logging.
        SyncStatusReporter.configure(this::sendBackendJson);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Retries a pairing request that got no answer. Example: a request sent at t sets the
            // deadline to t+10 s; if no initial_response has cleared the flag by the first tick at
            // or after t+10 s, the flag is reset so requestPairingCode can claim it and send
            // again.
            if (pairingCodeRequestPending.get() && System.nanoTime() >= pairingRequestDeadline) {
                pairingCodeRequestPending.set(false);
                requestPairingCode();
            }
            // Called on every tick without forcing, so the five-second throttle in
            // maintainBackendConnection decides whether a reconnect actually starts.
            maintainBackendConnection(false);
            DiagnosticLog.observeClientState();
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            DiagnosticLog.event("minecraft_server_joined", "client",
                    (Supplier<Object>) DiagnosticLog::describeClient);
            // Joining a server only forces a reconnect and a new code when none is held; an
            // existing pairing code is kept.
            if (pairingCode == null) {
                maintainBackendConnection(true);
                requestPairingCode();
            }
            // Deferred to the client thread so the player entity exists when the update notice is
            // sent.
            client.execute(this::showModUpdateNotice);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // The details may be null, so each field logged below is guarded separately.
            DisconnectionDetails disconnectionDetails = handler.getConnection().getDisconnectionDetails();
            DiagnosticLog.event("minecraft_server_disconnected",
                    "reason", disconnectionDetails == null ? null : disconnectionDetails.reason().getString(),
                    "report_present", disconnectionDetails != null && disconnectionDetails.report().isPresent(),
                    "bug_report_link_present", disconnectionDetails != null
                            && disconnectionDetails.bugReportLink().isPresent(),
                    "client", (Supplier<Object>) DiagnosticLog::describeClient,
                    "menu_busy", menuOperationBusy.get());
            // Any menu operation is stopped when the server link drops, whether the website or a
            // local command started it, because the menus it drives are gone.
            abortActiveMenuOperation("The Minecraft server connection was lost.");
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Every game message is passed to ChatUtils whether or not diagnostics are enabled;
            // only the logging below depends on the flag.
            ChatUtils.acceptGameMessage(message.getString());
            if (DiagnosticLog.enabled()) {
                DiagnosticLog.event("minecraft_game_message_received",
                        "overlay", overlay,
                        "message", message.getString(),
                        "client", (Supplier<Object>) DiagnosticLog::describeClient);
            }
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            DiagnosticLog.event("minecraft_client_stopping", "client",
                    (Supplier<Object>) DiagnosticLog::describeClient,
                    "menu_busy", menuOperationBusy.get());
            // Set before the socket is closed, so the close callback that follows does not
            // schedule a reconnect.
            stopping = true;
            // Puts the player's pause setting back if the game exits while an operation still has
            // it turned off.
            restorePauseOnLostFocus();
            backendClient.close();
            DiagnosticLog.shutdown();
        });

        registerClientCommands();
        // The first connection is opened only after the handlers and commands are registered;
        // handleBackendOpen then asks for the first pairing code.
        backendClient.connect();
    }

    /**
     * A freshly opened connection has no pairing on the backend yet, so all old session state is
     * dropped and the reconnect throttle is reset before a new code is requested.
     */
    private void handleBackendOpen() {
        DiagnosticLog.event("backend_opened");
        pairingCode = null;
        sessionToken = null;
        // Clearing the pending flag first lets the request at the end of this method claim it,
        // even if a request from the old connection was still waiting.
        pairingCodeRequestPending.set(false);
        websitePaired = false;
        nextReconnectAttemptNanos = 0;
        requestPairingCode();
    }

    /**
     * On close the code, the session token and the website pairing all become invalid. Only
     * website-started operations are aborted here, because abortWebsiteMenuOperation skips a local
     * skull export.
     */
    private void handleBackendClose() {
        DiagnosticLog.event("backend_closed",
                "stopping", stopping,
                "menu_busy", menuOperationBusy.get());
        pairingCode = null;
        sessionToken = null;
        pairingCodeRequestPending.set(false);
        websitePaired = false;
        abortWebsiteMenuOperation("The connection to HousingStudio was lost.");
        if (!stopping) {
            // Schedules the next automatic attempt five seconds from now; while stopping, no
            // reconnect is scheduled.
            nextReconnectAttemptNanos = System.nanoTime() + RECONNECT_DELAY_NANOS;
        }
    }

    /**
     * Starts a reconnect only when the socket is fully closed; an open, opening or closing socket
     * is left alone. Forced calls skip the time check but still push the next automatic attempt
     * five seconds out, so the tick handler cannot retry right away.
     */
    private void maintainBackendConnection(boolean reconnectImmediately) {
        if (stopping || backendClient == null || backendClient.isOpen()) {
            return;
        }
        if (!backendClient.isClosed()) {
            return;
        }

        long now = System.nanoTime();
        // Example: an unforced call at t+3 s, with nextReconnectAttemptNanos at t+5 s, returns
        // here; the first tick at or after t+5 s gets through.
        if (!reconnectImmediately && now < nextReconnectAttemptNanos) {
            return;
        }
        nextReconnectAttemptNanos = now + RECONNECT_DELAY_NANOS;

        try {
            ModLog.info(LOGGER, "Attempting to reconnect to the HousingStudio backend");
            DiagnosticLog.event("backend_reconnect_attempted",
                    "immediate", reconnectImmediately);
            backendClient.reconnect();
        } catch (RuntimeException exception) {
            DiagnosticLog.failure("backend_reconnect_start_failed", exception);
            ModLog.warn(LOGGER, "Could not start HousingStudio backend reconnect: {}", exception.getMessage());
        }
    }

    /**
     * Returns true only when an "initial" request actually went out. It does nothing when the
     * socket is not open, or when compareAndSet finds a request still pending, so at most one
     * request is outstanding at a time.
     */
    private boolean requestPairingCode() {
        if (backendClient == null || !backendClient.isOpen()
                || !pairingCodeRequestPending.compareAndSet(false, true)) {
            return false;
        }

        JsonObject request = new JsonObject();
        request.addProperty("type", "initial");
        request.addProperty("role", "mod");
        request.addProperty("mod_version", modVersion());
        // Ten seconds in nanoseconds; the tick handler in onInitializeClient resends the request
        // after this deadline if no initial_response has arrived.
        pairingRequestDeadline = System.nanoTime() + 10_000_000_000L;

        boolean sent = sendBackendJson(request);
        DiagnosticLog.event("pairing_code_requested", "sent", sent);
        if (!sent) {
            // A failed send releases the flag at once, so the next command, join or open event can
            // try again without waiting for the deadline.
            pairingCodeRequestPending.set(false);
        }
        return sent;
    }

    /**
     * Runs on the client thread through the socket callback, and handles one backend message
     * chosen by its "type" string. Messages without a type are logged and then ignored.
     */
    private void acceptBackendJson(JsonObject message) {
        ModLog.info(
                LOGGER,
                "Received backend JSON type={} request={}",
                optionalString(message, "type"),
                optionalString(message, "request_id"));
        DiagnosticLog.event("backend_message_dispatched",
                "message", (Supplier<Object>) () -> DiagnosticLog.describeBackendMessage(message),
                "website_paired", websitePaired,
                "menu_busy", menuOperationBusy.get());
        if (!message.has("type")) {
            return;
        }
        String type = message.get("type").getAsString();
        switch (type) {
            case "initial_response" -> {
                // The request counts as answered even when the response holds no code, which stops
                // the tick handler from retrying it.
                pairingCodeRequestPending.set(false);
                String receivedCode = optionalString(message, "pairing_code");
                if (receivedCode == null) {
                    ModLog.warn(LOGGER, "HousingStudio backend returned an initial response without a pairing code");
                    // An answer without a code leaves the previous pairingCode and sessionToken
                    // unchanged.
                    return;
                }
                pairingCode = receivedCode;
                sessionToken = optionalString(message, "session_token");
                // A new code means no website is paired with it yet, so a pairing_status message
                // must arrive before export or import requests are accepted.
                websitePaired = false;
                DiagnosticLog.event("pairing_code_received",
                        "chars", receivedCode.length());
                ModLog.info(LOGGER, "HousingStudio pairing code received");
                if (message.has("mod_update_available")
                        && message.get("mod_update_available").getAsBoolean()) {
                    availableModUpdate = optionalString(message, "latest_mod_version");
                    // Posted to the client thread; if no player exists yet, showModUpdateNotice
                    // returns, and the JOIN handler shows the notice later.
                    Minecraft.getInstance().execute(this::showModUpdateNotice);
                }
            }
            case "pairing_status" -> {
                // A missing "connected" field counts as disconnected and also aborts any
                // website-started operation.
                websitePaired = message.has("connected") && message.get("connected").getAsBoolean();
                DiagnosticLog.event("website_pairing_status_changed", "connected", websitePaired);
                ModLog.info(LOGGER, "HousingStudio website pairing status: {}",
                        websitePaired ? "connected" : "disconnected");
                if (!websitePaired) {
                    abortWebsiteMenuOperation("The website connection was lost.");
                }
            }
            case "export_request" -> {
                // The checks run in a fixed order: pairing, message authentication, request id,
                // scope, then the menu slot. A refusal at any step is answered with an
                // export_response carrying success false, and the request_id is left out when it
                // is missing.
                String requestId = optionalString(message, "request_id");
                if (!websitePaired) {
                    sendBackendJson(operationResponse("export_response", requestId, false,
                            "The website is not paired with this Minecraft client"));
                    return;
                }
                if (!MessageAuth.verify(sessionToken, message)) {
                    DiagnosticLog.event("message_mac_rejected",
                            "message_type", "export_request",
                            "request_id", requestId);
                    sendBackendJson(operationResponse("export_response", requestId, false,
                            "Message authentication failed"));
                    return;
                }
                if (requestId == null) {
                    sendBackendJson(operationResponse("export_response", null, false,
                            "Export request is missing request_id"));
                    return;
                }

                JsonObject requestedScope;
                try {
                    requestedScope = exportScopeFromRequest(message);
                } catch (IllegalArgumentException exception) {
                    sendBackendJson(operationResponse("export_response", requestId, false, exception.getMessage()));
                    return;
                }
                String scopeKind = optionalString(requestedScope, "kind");
                String scopeName = optionalString(requestedScope, "name");
                // Only npc scopes may carry an occurrence; for every other kind, and for an npc
                // without one, 0 is passed to the exporter.
                int scopeOccurrence = Optional.ofNullable(
                        optionalInteger(requestedScope, "occurrence")).orElse(0);
                boolean began;
                try {
                    began = beginMenuOperation(requestId);
                } catch (RuntimeException exception) {
                    // As in exportSkulls, a start that fails is finished and answered.
                    finishMenuOperation(requestId);
                    sendBackendJson(operationResponse("export_response", requestId, false,
                            errorMessage(exception, "Could not start the export")));
                    return;
                }
                if (!began) {
                    sendBackendJson(operationResponse(
                            "export_response",
                            requestId,
                            false,
                            "Another HousingStudio operation is already using the Minecraft menus"));
                    return;
                }
                // scopeKind is never null here, because exportScopeFromRequest rejects a null kind
                // as unsupported.
                SyncStatusReporter.started(
                        "export",
                        requestId,
                        scopeKind.equals("house")
                                ? "Exporting current house"
                                : "Exporting " + scopeKind);

                // The exporter reports partial results through the progress callback. The final
                // tree goes into export_complete, any failure from the export or from building the
                // completion lands in exceptionally as a failed export_response, and whenComplete
                // then releases the menu slot in either case.
                ExportingHandler.exportScope(
                        scopeKind,
                        scopeName,
                        scopeOccurrence,
                        progress -> sendExportProgress(requestId, progress))
                        .thenCompose(houseExport -> {
                            ModLog.info(LOGGER, "Exported house scope {}", requestedScope);
                            ModLog.debug(LOGGER, "Exported house scope {}: {}", requestedScope, houseExport);
                            // Only the metadata of this snapshot is sent on; the house contents
                            // have already gone out in the progress messages.
                            JsonObject completedSnapshot = ExportJsonUtils.toJsonTree(houseExport);
                            SyncStatusReporter.completed("House export completed");
                            sendExportCompletion(requestId, requestedScope, completedSnapshot);
                            return CompletableFuture.completedFuture(null);
                }).exceptionally(throwable -> {
                    Throwable cause = unwrap(throwable);
                    String error = errorMessage(cause, "House export failed");
                    ModLog.error(LOGGER, "Failed to export house", cause);
                    SyncStatusReporter.failed(error);
                    JsonObject failure = operationResponse(
                            "export_response", requestId, false, error);
                    // The failure reply carries a copy of the requested scope so the backend can
                    // tell which export failed.
                    failure.add("scope", requestedScope.deepCopy());
                    sendBackendJson(failure);
                    return null;
                }).whenComplete((ignored, throwable) -> finishMenuOperation(requestId));
            }
            case "import_request" -> handleHouseImportRequest(message);
            // Confirms a held item export sent by the export_item command; the chat line is posted
            // to the client thread and skipped when there is no player.
            case "held_item_exported" -> Minecraft.getInstance().execute(() -> {
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null) {
                    player.sendSystemMessage(Component.literal("Item exported to HousingStudio.")
                            .withStyle(ChatFormatting.AQUA));
                }
            });
            // Item creation requests are always refused, with the request and item identifiers
            // echoed back.
            case "item_import_request" -> refuseItemImportRequest(message);
            case "error" -> {
                String failedRequestId = optionalString(message, "request_id");
                ModLog.error(
                        LOGGER,
                        "HousingStudio backend error [{}] for request {}: {}",
                        optionalString(message, "code"),
                        failedRequestId,
                        optionalString(message, "error"));
                // Only a backend error naming the request that currently holds the menus stops it;
                // errors for other or missing request ids are just logged.
                if (failedRequestId != null && failedRequestId.equals(activeMenuRequestId)) {
                    abortActiveMenuOperation("HousingStudio stopped the active request: "
                            + Optional.ofNullable(optionalString(message, "error"))
                            .orElse("unknown backend error"));
                }
            }
            default -> ModLog.warn(LOGGER, "Unknown message type from backend: {}", type);
        }
    }

    /**
     * Builds each progress message from the partial house tree: the export's own fields are kept
     * and the envelope fields type, role and request_id are written over them. A blank scope name
     * is left out, and an occurrence is added only for npc scopes.
     */
    private void sendExportProgress(String requestId, ExportingHandler.ExportProgress progress) {
        JsonObject message = ExportJsonUtils.toJsonTree(progress.house());
        message.addProperty("type", "export_progress");
        message.addProperty("role", "mod");
        message.addProperty("request_id", requestId);
        JsonObject scope = new JsonObject();
        scope.addProperty("kind", progress.scopeKind());
        if (progress.scopeName() != null && !progress.scopeName().isBlank()) {
            scope.addProperty("name", progress.scopeName());
        }
        if (progress.scopeKind().equals("npc")) {
            scope.addProperty("occurrence", progress.scopeOccurrence());
        }
        message.add("scope", scope);
        JsonObject progressValue = new JsonObject();
        // Example: progress.completed() 3 and progress.total() 8 become {"current":3,"total":8}.
        progressValue.addProperty("current", progress.completed());
        progressValue.addProperty("total", progress.total());
        message.add("progress", progressValue);
        sendBackendJson(message);
    }

    /**
     * Copies four metadata fields from the completed snapshot. Each must be present, because get
     * on a missing key returns null and the getAs call would then throw into the export's
     * exceptionally handler.
     */
    private void sendExportCompletion(String requestId, JsonObject requestedScope,
            JsonObject completedSnapshot) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "export_complete");
        message.addProperty("role", "mod");
        message.addProperty("request_id", requestId);
        message.add("scope", requestedScope.deepCopy());
        message.addProperty("schemaVersion", completedSnapshot.get("schemaVersion").getAsInt());
        message.addProperty("minecraftVersion", completedSnapshot.get("minecraftVersion").getAsString());
        message.addProperty("exportedAt", completedSnapshot.get("exportedAt").getAsString());
        message.addProperty("revision", completedSnapshot.get("revision").getAsString());
        sendBackendJson(message);
    }

    /**
     * Replies to any item_import_request with success false. request_id, item_id and revision are
     * copied only when they appear in the request with the right types, so the backend can match
     * the refusal.
     */
    private void refuseItemImportRequest(JsonObject message) {
        JsonObject response = new JsonObject();
        response.addProperty("type", "item_import_response");
        response.addProperty("role", "mod");

        String requestId = optionalString(message, "request_id");
        if (requestId != null) {
            response.addProperty("request_id", requestId);
        }
        JsonObject item = message.has("item") && message.get("item").isJsonObject()
                ? message.getAsJsonObject("item") : null;
        String itemId = item == null ? null : optionalString(item, "id");
        Integer revision = item == null ? null : optionalInteger(item, "revision");
        if (itemId != null) {
            response.addProperty("item_id", itemId);
        }
        if (revision != null) {
            response.addProperty("revision", revision);
        }

        response.addProperty("success", false);
        response.addProperty("error", ITEM_CREATION_REMOVED);
        DiagnosticLog.event("item_import_request_refused", "request_id", requestId);
        sendBackendJson(response);
    }

    /**
     * Handles a website import. Every refusal still lists the ids of all requested changes as
     * remaining, so the backend knows that none were applied.
     */
    private void handleHouseImportRequest(JsonObject message) {
        String requestId = optionalString(message, "request_id");
        // A missing or non-array "changes" becomes null; changeIds turns null into an empty list.
        JsonArray changes = message.has("changes") && message.get("changes").isJsonArray()
                ? message.getAsJsonArray("changes") : null;

        if (!websitePaired) {
            sendBackendJson(importResponse(requestId, false, "not_paired",
                    "The website is not paired with this Minecraft client",
                    new ImportingHandler.ImportResult(List.of(), null, changeIds(changes), null)));
            return;
        }
        if (!MessageAuth.verify(sessionToken, message)) {
            DiagnosticLog.event("message_mac_rejected",
                    "message_type", "import_request",
                    "request_id", requestId);
            sendBackendJson(importResponse(requestId, false, "mac_invalid",
                    "Message authentication failed",
                    new ImportingHandler.ImportResult(List.of(), null, changeIds(changes), null)));
            return;
        }

        // Only a non-empty items array counts as asking for items; an empty array or a non-array
        // value is ignored.
        boolean asksForItems = message.has("items")
                && message.get("items").isJsonArray()
                && !message.getAsJsonArray("items").isEmpty();
        if (requestId == null || changes == null || changes.isEmpty() || asksForItems) {
            // The error is chosen in priority order. Example: a request with an id, two changes
            // and items:[{}] gets the item creation message; with no id it gets the missing
            // request_id message whatever else it holds.
            String error = requestId == null
                    ? "Import request is missing request_id"
                    : asksForItems
                            ? ITEM_CREATION_REMOVED
                            : "Import request must contain at least one change";
            sendBackendJson(importResponse(requestId, false, "invalid_import_request", error,
                    new ImportingHandler.ImportResult(List.of(), null, changeIds(changes), null)));
            return;
        }

        boolean began;
        try {
            began = beginMenuOperation(requestId);
        } catch (RuntimeException exception) {
            // beginMenuOperation has already set activeMenuRequestId to this id before the step
            // that threw, so this call matches it and releases the slot.
            finishMenuOperation(requestId);
            sendBackendJson(importResponse(requestId, false, "import_failed",
                    errorMessage(exception, "Could not start the import"),
                    new ImportingHandler.ImportResult(List.of(), null, changeIds(changes), exception)));
            return;
        }
        if (!began) {
            String error = "Another HousingStudio operation is already using the Minecraft menus";
            sendBackendJson(importResponse(requestId, false, "operation_busy", error,
                    new ImportingHandler.ImportResult(List.of(), null, changeIds(changes), null)));
            return;
        }
        SyncStatusReporter.started("import", requestId, "Applying house changes");

        // Starting from a completed future puts validateChanges inside the chain, so a validation
        // exception becomes a failed stage and reaches exceptionally instead of escaping this
        // method with the slot still taken.
        CompletableFuture.completedFuture(null)
                .thenCompose(ignored -> {
                    ImportingHandler.validateChanges(changes);
                    return ImportingHandler.importChanges(changes);
                })
                .thenAccept(result -> {
                    if (result.success()) {
                        ModLog.info(
                                LOGGER,
                                "House import completed successfully with {} applied changes",
                                result.appliedChangeIds().size());
                        SyncStatusReporter.completed("House import completed");
                        sendBackendJson(importResponse(requestId, true, "import_succeeded", null, result));
                        return;
                    }

                    Throwable cause = unwrap(result.failure());
                    String error = errorMessage(
                            cause,
                            "House import stopped before every change was applied");
                    // The failure code depends on whether anything was applied. Example: one
                    // applied change and then a failure gives partial_failure with the applied,
                    // failed and remaining ids taken from the result; none applied gives
                    // import_failed.
                    String code = result.appliedChangeIds().isEmpty()
                            ? "import_failed"
                            : "partial_failure";
                    ModLog.error(
                            LOGGER,
                            "House import failed after {} applied changes",
                            result.appliedChangeIds().size(),
                            cause);
                    SyncStatusReporter.failed(error);
                    sendBackendJson(importResponse(requestId, false, code, error, result));
                })
                .exceptionally(throwable -> {
                    // Reached by validation errors, by importChanges failing outright and by
                    // exceptions in the reporting step above. In these cases every requested
                    // change is reported as remaining.
                    Throwable cause = unwrap(throwable);
                    String error = errorMessage(cause, "House import failed");
                    ModLog.error(LOGGER, "House import failed", cause);
                    SyncStatusReporter.failed(error);
                    sendBackendJson(importResponse(
                            requestId,
                            false,
                            "import_failed",
                            error,
                            new ImportingHandler.ImportResult(List.of(), null, changeIds(changes), cause)));
                    return null;
                })
                .whenComplete((ignored, throwable) -> finishMenuOperation(requestId));
    }

    /**
     * Returns false without any side effect when another operation holds the slot. Otherwise it
     * records the request id before the remaining steps, so a caller that catches an exception
     * from them can release the slot through finishMenuOperation with the same id.
     */
    private boolean beginMenuOperation(String requestId) {
        if (!menuOperationBusy.compareAndSet(false, true)) {
            return false;
        }
        activeMenuRequestId = requestId;
        // Keep the game running while the window is unfocused during the operation.
        disablePauseOnLostFocus();
        MenuOperationGuard.begin(requestId);
        AutomationSafety.bindOperation();
        return true;
    }

    private void disablePauseOnLostFocus() {
        Minecraft client = Minecraft.getInstance();
        // The user's own setting is remembered only on the first disable, so repeated calls cannot
        // overwrite it with the false value set here. Saving writes the change to the options
        // file; CLIENT_STOPPING puts the user's setting back if the game exits mid-operation.
        if (pauseOnLostFocusDisabled) {
            return;
        }
        savedPauseOnLostFocus = client.options.pauseOnLostFocus;
        pauseOnLostFocusDisabled = true;
        client.options.pauseOnLostFocus = false;
        client.options.save();
    }

    /**
     * Releases the slot only for the operation that owns it. A call with a different id is ignored
     * while another operation is active, and a call made when no id is recorded always goes ahead.
     */
    private void finishMenuOperation(String requestId) {
        if (activeMenuRequestId != null && !Objects.equals(activeMenuRequestId, requestId)) {
            return;
        }
        MenuOperationGuard.end();
        AutomationSafety.clearOperation();
        activeMenuRequestId = null;
        // Clearing the local flag here means the next website operation can again be aborted by
        // losing the connection or the pairing.
        localMenuOperation = false;
        menuOperationBusy.set(false);
        restorePauseOnLostFocus();
    }

    /**
     * Does nothing unless disablePauseOnLostFocus changed the option, so repeated finishes and the
     * call at CLIENT_STOPPING write the saved value back at most once.
     */
    private void restorePauseOnLostFocus() {
        if (!pauseOnLostFocusDisabled) {
            return;
        }
        pauseOnLostFocusDisabled = false;
        Minecraft client = Minecraft.getInstance();
        client.options.pauseOnLostFocus = savedPauseOnLostFocus;
        client.options.save();
    }

    /**
     * Used for backend and website events only; a local skull export keeps running when either
     * goes away.
     */
    private void abortWebsiteMenuOperation(String reason) {
        if (localMenuOperation) {
            return;
        }
        abortActiveMenuOperation(reason);
    }

    /**
     * Acts only when an operation holds the slot and MenuOperationGuard agrees to cancel it. It
     * does not release the slot itself; that is left to the operation's own completion handler
     * calling finishMenuOperation.
     */
    private void abortActiveMenuOperation(String reason) {
        if (!menuOperationBusy.get() || !MenuOperationGuard.cancelCurrent(reason)) {
            return;
        }
        DiagnosticLog.event("active_menu_operation_aborted",
                "request_id", activeMenuRequestId,
                "reason", reason,
                "client", (Supplier<Object>) DiagnosticLog::describeClient,
                "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
        // Pending scheduled menu steps are cancelled before the menu is closed, so none of them
        // runs against a closed screen.
        ClientTaskScheduler.cancelPendingTasks(reason);
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            MenuUtils.closeActiveServerHandler();
            if (client.player != null) {
                client.player.sendSystemMessage(
                        Component.literal("[HousingStudio] ")
                                .withStyle(ChatFormatting.AQUA)
                                .append(Component.literal(reason + " The active operation was stopped.")
                                        .withStyle(ChatFormatting.RED)));
            }
        });
    }

    /**
     * Collects each change_id that is a non-blank string and skips entries that are not objects or
     * have no id. Example: [{"change_id":"a"}, 5, {}] gives ["a"]. The result cannot be modified.
     */
    private static List<String> changeIds(JsonArray changes) {
        if (changes == null) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        for (int index = 0; index < changes.size(); index++) {
            if (changes.get(index).isJsonObject()) {
                String id = optionalString(changes.get(index).getAsJsonObject(), "change_id");
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return List.copyOf(ids);
    }

    /**
     * Every import_response carries a code plus the applied and remaining id arrays, even when
     * they are empty; failed_change_id appears only when the result names one.
     */
    private static JsonObject importResponse(String requestId, boolean success, String code,
            String error, ImportingHandler.ImportResult result) {
        JsonObject response = operationResponse("import_response", requestId, success, error);
        response.addProperty("code", code);
        response.add("applied_change_ids", stringArray(result.appliedChangeIds()));
        if (result.failedChangeId() != null) {
            response.addProperty("failed_change_id", result.failedChangeId());
        }
        response.add("remaining_change_ids", stringArray(result.remainingChangeIds()));
        return response;
    }

    private static JsonArray stringArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /**
     * Common reply envelope: request_id is left out when null, and error when it is null or blank,
     * so a success reply carries neither error key.
     */
    private static JsonObject operationResponse(String type, String requestId, boolean success, String error) {
        JsonObject response = new JsonObject();
        response.addProperty("type", type);
        response.addProperty("role", "mod");
        response.addProperty("success", success);
        if (requestId != null) {
            response.addProperty("request_id", requestId);
        }
        if (error != null && !error.isBlank()) {
            response.addProperty("error", error);
        }
        return response;
    }

    /**
     * Falls back to the given text when the exception has no usable message. Example: a
     * NullPointerException with a null message turns into "House export failed".
     */
    private static String errorMessage(Throwable throwable, String fallback) {
        return throwable.getMessage() == null || throwable.getMessage().isBlank()
                ? fallback
                : throwable.getMessage();
    }

    /**
     * Returns the value only if it is a non-blank JSON string. Numbers, booleans, objects, arrays,
     * blank strings and missing keys all give null, so callers check for null only.
     */
    private static String optionalString(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()
                || !object.get(key).getAsJsonPrimitive().isString()) {
            return null;
        }
        String value = object.get(key).getAsString();
        return value.isBlank() ? null : value;
    }

    /** Parses and validates the export scope requested by the backend. */
    private static JsonObject exportScopeFromRequest(JsonObject message) {
        // With no scope object the whole house is exported. A scope object whose kind is missing
        // gives a null kind, which fails the list check below.
        JsonObject source = message.has("scope") && message.get("scope").isJsonObject()
                ? message.getAsJsonObject("scope") : null;
        String kind = source == null ? "house" : optionalString(source, "kind");
        if (!"house".equals(kind) && !"regions".equals(kind)
                && !"region".equals(kind) && !"teams".equals(kind)
                && !"layouts".equals(kind) && !"functions".equals(kind)
                && !"function".equals(kind) && !"commands".equals(kind)
                && !"command".equals(kind) && !"events".equals(kind)
                && !"event".equals(kind) && !"npcs".equals(kind)
                && !"npc".equals(kind) && !"menus".equals(kind)
                && !"menu".equals(kind)) {
            throw new IllegalArgumentException("Unsupported export scope: " + kind);
        }
        JsonObject scope = new JsonObject();
        scope.addProperty("kind", kind);
        // Single-item kinds need a name, while plural kinds and house take none, and a name sent
        // with them is dropped. Example: {"kind":"npc","name":"Bob","occurrence":2} is kept whole,
        // but {"kind":"npcs","name":"Bob"} becomes {"kind":"npcs"}.
        if ("function".equals(kind) || "command".equals(kind)
                || "event".equals(kind) || "npc".equals(kind)
                || "region".equals(kind) || "menu".equals(kind)) {
            String name = source == null ? null : optionalString(source, "name");
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("The " + kind + " export scope requires a name");
            }
            scope.addProperty("name", name);
            if ("npc".equals(kind)) {
                // A non-numeric occurrence reads as null and is dropped rather than rejected; only
                // negative numbers cause an error.
                Integer occurrence = optionalInteger(source, "occurrence");
                if (occurrence != null && occurrence < 0) {
                    throw new IllegalArgumentException("NPC occurrence must be a non-negative integer");
                }
                if (occurrence != null) {
                    scope.addProperty("occurrence", occurrence);
                }
            }
        }
        return scope;
    }

    /**
     * Returns null for a missing key or a non-primitive value, and also when Gson cannot convert
     * the primitive to an int, because that conversion exception is caught.
     */
    private static Integer optionalInteger(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
            return null;
        }
        try {
            return object.get(key).getAsInt();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Removes CompletionException and ExecutionException wrappers until it reaches another type or
     * a wrapper with no cause. Example: CompletionException(ExecutionException(IOException)) gives
     * the IOException.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Public because SyncStatusReporter sends through it. It returns the client's send result,
     * which callers use to decide whether a request went out, and logs it for every message.
     */
    public boolean sendBackendJson(JsonObject message) {
        boolean sent = backendClient.sendJson(message);
        DiagnosticLog.event("backend_message_send_result",
                "sent", sent,
                "message", (Supplier<Object>) () -> DiagnosticLog.describeBackendMessage(message));
        return sent;
    }

    /**
     * Registers /housingstudio with export_item, export_skulls, disconnect and code, plus code
     * regenerate and code copy. Each command returns 1 and reports its own problems in chat
     * instead of failing the command.
     */
    private void registerClientCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("housingstudio")
                        .then(ClientCommands.literal("export_item")
                                .executes(context -> {
                                    try {
                                        // Checks run in order: supported server, website paired,
                                        // menus free, an item held. The first failure is thrown
                                        // and turned into a chat error by the catch below.
                                        AutomationSafety.requireSupportedServer();
                                        if (!websitePaired) {
                                            throw new IllegalStateException("Connect your project to Minecraft first");
                                        }
                                        if (menuOperationBusy.get()) {
                                            throw new IllegalStateException("Wait for the current sync to finish");
                                        }
                                        LocalPlayer player = Minecraft.getInstance().player;
                                        if (player == null || player.getMainHandItem().isEmpty()) {
                                            throw new IllegalStateException("Hold the item you want to export");
                                        }
                                        ExportingHandler.ExportedItem exported =
                                                ItemExporting.toExportedItem(player.getMainHandItem());
                                        JsonObject payload = new JsonObject();
                                        payload.addProperty("type", "held_item_export");
                                        payload.addProperty("role", "mod");
                                        // The item is serialized with a default Gson instance; the
                                        // backend's held_item_exported reply triggers the chat
                                        // confirmation in acceptBackendJson.
                                        payload.add("item", new Gson().toJsonTree(exported));
                                        if (!sendBackendJson(payload)) {
                                            throw new IllegalStateException("Backend is disconnected");
                                        }
                                        context.getSource().sendFeedback(
                                                Component.literal("Exporting held item…")
                                                        .withStyle(ChatFormatting.GRAY));
                                    } catch (RuntimeException error) {
                                        context.getSource()
                                                .sendError(Component.literal(error.getMessage()));
                                    }
                                    return 1;
                                }))
                        .then(ClientCommands.literal("export_skulls")
                                .executes(context -> {
                                    exportSkulls(
                                            context.getSource()::sendFeedback,
                                            context.getSource()::sendError);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("disconnect")
                                .executes(context -> {
                                    DiagnosticLog.event("local_disconnect_command_used",
                                            "website_paired", websitePaired);
                                    context.getSource().sendFeedback(pairingHeader());
                                    // Without an open connection and a code there is nothing to
                                    // disconnect, so no message is sent.
                                    if (backendClient == null || !backendClient.isOpen() || pairingCode == null) {
                                        context.getSource().sendFeedback(Component.literal(
                                                "Not connected to HousingStudio right now.")
                                                .withStyle(ChatFormatting.GRAY));
                                        return 1;
                                    }
                                    if (!websitePaired) {
                                        context.getSource().sendFeedback(Component.literal(
                                                "No website is connected to this Minecraft client.")
                                                .withStyle(ChatFormatting.GRAY));
                                        return 1;
                                    }
                                    // Only the website is unpaired; the pairing code stays valid,
                                    // as the feedback below tells the player.
                                    sendBackendJson(modRequest("disconnect_website"));
                                    context.getSource().sendFeedback(Component.literal(
                                            "Disconnected from the website. Your pairing code is unchanged; "
                                                    + "use /housingstudio code regenerate for a new one.")
                                            .withStyle(ChatFormatting.GRAY));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("code")
                                .executes(context -> {
                                    // Read once into a local so the null check and the line shown
                                    // use the same value, even if a backend callback changes the
                                    // field in between.
                                    String currentCode = pairingCode;
                                    DiagnosticLog.event("local_pairing_code_command_used",
                                            "code_available", currentCode != null,
                                            "backend_open", backendClient != null && backendClient.isOpen());
                                    context.getSource().sendFeedback(pairingHeader());
                                    if (currentCode == null) {
                                        // With no code, a reconnect is forced and a new code
                                        // requested; the player is asked to run the command again.
                                        maintainBackendConnection(true);
                                        requestPairingCode();
                                        context.getSource().sendFeedback(Component.literal(
                                                "Pairing code is being prepared. Try again in a moment.")
                                                .withStyle(ChatFormatting.GRAY));
                                        return 1;
                                    }

                                    context.getSource().sendFeedback(pairingCodeLine(currentCode));
                                    context.getSource().sendFeedback(Component.literal(
                                            "Click the code to copy it, then enter it on pairing-backend.example.")
                                            .withStyle(ChatFormatting.GRAY));
                                    return 1;
                                })
                                .then(ClientCommands.literal("regenerate")
                                        .executes(context -> {
                                            DiagnosticLog.event("local_pairing_code_regenerate_command_used",
                                                    "website_paired", websitePaired);
                                            context.getSource().sendFeedback(pairingHeader());
                                            // A regeneration is sent only when connected with a
                                            // code; otherwise this falls back to preparing a first
                                            // code, like /housingstudio code.
                                            if (backendClient != null && backendClient.isOpen()
                                                    && pairingCode != null) {
                                                sendBackendJson(modRequest("regenerate_code"));
                                                context.getSource().sendFeedback(Component.literal(
                                                        "The old code no longer works and any website was "
                                                                + "disconnected. Run /housingstudio code for the "
                                                                + "new one.")
                                                        .withStyle(ChatFormatting.GRAY));
                                                return 1;
                                            }
                                            maintainBackendConnection(true);
                                            requestPairingCode();
                                            context.getSource().sendFeedback(Component.literal(
                                                    "Pairing code is being prepared. Try again in a moment.")
                                                    .withStyle(ChatFormatting.GRAY));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("copy")
                                        .executes(context -> {
                                            String currentCode = pairingCode;
                                            DiagnosticLog.event("local_pairing_code_copy_command_used",
                                                    "code_available", currentCode != null,
                                                    "backend_open", backendClient != null && backendClient.isOpen());
                                            context.getSource().sendFeedback(pairingHeader());
                                            if (currentCode == null) {
                                                maintainBackendConnection(true);
                                                requestPairingCode();
                                                context.getSource().sendFeedback(Component.literal(
                                                        "Pairing code is being prepared. Try again in a moment.")
                                                        .withStyle(ChatFormatting.GRAY));
                                                return 1;
                                            }
                                            // Copies the code straight to the system clipboard,
                                            // unlike the clickable line shown by /housingstudio
                                            // code.
                                            Minecraft.getInstance().keyboardHandler.setClipboard(currentCode);
                                            context.getSource().sendFeedback(Component.literal(
                                                    "Pairing code copied to clipboard. Paste it on pairing-backend.example.")
                                                    .withStyle(ChatFormatting.GRAY));
                                            return 1;
                                        }))))
        );
    }

    /**
     * Runs a local skull export in two stages. Reading the packs holds the menu slot; writing the
     * catalogue does not, but skullExportRunning stays set until the write ends, so a second skull
     * export is refused during that time.
     */
    private void exportSkulls(Consumer<Component> feedback, Consumer<Component> error) {
        // A random id per run, so finishMenuOperation from this run cannot match a website
        // request's id.
        String operationId = "skull-export:" + UUID.randomUUID();
        try {
            AutomationSafety.requireSupportedServer();
        } catch (RuntimeException exception) {
            error.accept(Component.literal(exception.getMessage()));
            return;
        }
        if (!skullExportRunning.compareAndSet(false, true)) {
            error.accept(Component.literal("A skull export is already running"));
            return;
        }
        // This shared guard covers every menu operation, including sync and exports.
        boolean began;
        try {
            began = beginMenuOperation(operationId);
        } catch (RuntimeException exception) {
            finishMenuOperation(operationId);
            skullExportRunning.set(false);
            // A failure while starting the operation is reported in chat.
            error.accept(Component.literal(errorMessage(exception, "Could not start the skull export")));
            return;
        }
        if (!began) {
            skullExportRunning.set(false);
            error.accept(Component.literal("Wait for the current HousingStudio operation to finish"));
            return;
        }
        // Set after the slot is taken, so backend or website loss during the read does not abort
        // this export.
        localMenuOperation = true;
        Minecraft client = Minecraft.getInstance();
        // Feedback is delivered on Minecraft's thread.
        Consumer<Component> tell = message -> client.execute(() -> feedback.accept(message));
        tell.accept(SkullExporting.message(
                "Reading the skull packs. Leave the menus alone until they are all read."));
        CompletableFuture<List<SkullCatalog.Pack>> reading = SkullExporting.readSkullPacks(tell);
        // Cleanup belongs to the reading result, not to the later catalogue write.
        reading.whenComplete((packs, failure) -> client.execute(() -> {
            if (failure != null) {
                MenuUtils.closeActiveServerHandler();
            }
            finishMenuOperation(operationId);
        }));
        // The catalogue is written once the packs have been read.
        reading.thenCompose(packs -> SkullExporting.writeCatalog(packs, tell))
                .whenComplete((result, failure) -> {
                    // Cleared for success and failure alike. A failed read also lands here,
                    // because thenCompose passes the failure on without calling writeCatalog.
                    skullExportRunning.set(false);
                    if (failure == null) {
                        tell.accept(SkullExporting.finishedMessage(result));
                        return;
                    }
                    Throwable cause = unwrap(failure);
                    ModLog.error(LOGGER, "Skull export failed", cause);
                    client.execute(() -> error.accept(Component.literal(
                            "Skull export failed: " + errorMessage(cause, "unknown error"))));
                });
    }

    /**
     * Returns the version declared by the mod's own metadata, or "unknown" if no mod with that id
     * is loaded; it is sent in the pairing request and shown in the update notice.
     */
    private static String modVersion() {
        return FabricLoader.getInstance().getModContainer("housingstudio")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    // Shown at most once per game session.
    private void showModUpdateNotice() {
        // Called both from the server join handler and from the initial_response handler; it needs
        // a version to show and a player, and otherwise returns and waits for the next call.
        Minecraft client = Minecraft.getInstance();
        String latest = availableModUpdate;
        if (modUpdateNoticeShown || latest == null || client.player == null) {
            return;
        }
        // The flag is set before the message is sent, so a second trigger later in the session
        // finds it already shown.
        modUpdateNoticeShown = true;
        Style linkStyle = Style.EMPTY.withColor(ChatFormatting.AQUA).withUnderlined(true)
                .withClickEvent(new ClickEvent.OpenUrl(URI.create(MOD_DOWNLOAD_URL)))
                .withHoverEvent(new HoverEvent.ShowText(
                        Component.literal("Open the HousingStudio page on CurseForge")));
        MutableComponent updateNotice = Component.literal("[HousingStudio] ")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal("Version " + latest + " is out (you have " + modVersion()
                        + "). Update to prevent issues when importing and exporting. ")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("[Download on CurseForge]").setStyle(linkStyle));
        client.player.sendSystemMessage(updateNotice);
        DiagnosticLog.event("mod_update_notice_shown",
                "latest", latest,
                "installed", modVersion());
    }

    /**
     * Builds a bare request holding only the type and the mod role, used by the disconnect and
     * regenerate commands.
     */
    private static JsonObject modRequest(String type) {
        JsonObject request = new JsonObject();
        request.addProperty("type", type);
        request.addProperty("role", "mod");
        return request;
    }

    private static Component pairingHeader() {
        return Component.literal("HousingStudio").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
    }

    /**
     * The code appears twice in the result: as the clickable text, which copies it to the
     * clipboard, and in the hover tooltip.
     */
    private static Component pairingCodeLine(String code) {
        Style copyStyle = Style.EMPTY
                .withColor(ChatFormatting.DARK_AQUA)
                .withBold(false)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent.CopyToClipboard(code))
                .withHoverEvent(new HoverEvent.ShowText(
                        Component.literal("Click to copy " + code).withStyle(ChatFormatting.AQUA)));
        MutableComponent clickableCode = Component.literal(code + "  [CLICK TO COPY]").setStyle(copyStyle);
        return Component.literal("Pairing code: ").withStyle(ChatFormatting.AQUA).append(clickableCode);
    }
}

package com.fenvavex.housingstudio.client.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ChatUtils {

    private static final int COMMAND_AFTER_CLOSE_TICKS = 2;
    private static final Cooldown COMMAND_COOLDOWN = new Cooldown(Cooldown.COMMAND_GAP_MILLIS);
    private static final int RECEIVED_MESSAGE_LIMIT = 64;
    private static final Deque<ReceivedGameMessage> RECEIVED_GAME_MESSAGES = new ArrayDeque<>();
    private static long receivedGameMessageSequence;
    private static final int SEND_MESSAGE_MAX_ATTEMPTS = 3;

    private ChatUtils() {
    }


    private record ReceivedGameMessage(long sequence, String text) {
    }
    public static void acceptGameMessage(String plainMessage) {
        if (plainMessage == null || plainMessage.isBlank()) {
            return;
        }

        synchronized (RECEIVED_GAME_MESSAGES) {
            RECEIVED_GAME_MESSAGES.addLast(new ReceivedGameMessage(++receivedGameMessageSequence, plainMessage));
            while (RECEIVED_GAME_MESSAGES.size() > RECEIVED_MESSAGE_LIMIT) {
                RECEIVED_GAME_MESSAGES.removeFirst();
            }
        }
    }

    public static long gameMessageCursor() {
        synchronized (RECEIVED_GAME_MESSAGES) {
            return receivedGameMessageSequence;
        }
    }

    public static CompletableFuture<String> waitForGameMessageAfter(
            long cursor,
            Predicate<String> predicate,
            int timeoutTicks,
            String description
    ) {
        Objects.requireNonNull(predicate, "predicate");
        return ClientTaskScheduler.waitForValue(() -> {
            synchronized (RECEIVED_GAME_MESSAGES) {
                return RECEIVED_GAME_MESSAGES.stream()
                        .filter(message -> message.sequence() > cursor)
                        .map(ReceivedGameMessage::text)
                        .filter(predicate)
                        .findFirst();
            }
        }, timeoutTicks, description);
    }
    /**
     * Sends chat text to the server by typing it into the chat screen. Text that
     * starts with Minecraft's slash-command prefix is refused, and a failed attempt
     * is retried a few times.
     */
    public static CompletableFuture<Void> sendMessage(String message) {
        validateOutboundText(message, "message");
        if (startsLikeCommand(message)) {
            throw new IllegalArgumentException(
                    "Refusing to type text starting with \"/\" into chat, because Minecraft would run it as a command"
            );
        }
        DiagnosticLog.event(
                "chat_message_automation_requested",
                "message",
                message,
                "chars",
                message.length(),
                "sha256",
                DiagnosticLog.sha256(message)
        );
        return ClientTaskScheduler.runOnClientThread(AutomationSafety::requireSupportedServer)
                .thenCompose(ignored -> attemptSendMessage(message, 1));
    }

    private static CompletableFuture<Void> attemptSendMessage(String message, int attempt) {
        return waitForNoScreenOpen()
                .thenCompose(ignored -> openChat(message))
                .thenCompose(ignored -> ClientTaskScheduler.waitTicks(1))
                .thenCompose(ignored -> ClientTaskScheduler.runOnClientThread(() -> {
                    Minecraft client = Minecraft.getInstance();
                    try {
                        requirePlayerHandler(client, "send a chat message");
                        if (!(client.gui.screen() instanceof ChatScreen)) {
                            throw new IllegalStateException(
                                    "Refusing to send a chat message without the chat screen open"
                            );
                        }
                        DiagnosticLog.event(
                                "minecraft_chat_message_send",
                                "message",
                                message,
                                "chars",
                                message.length(),
                                "sha256",
                                DiagnosticLog.sha256(message),
                                "client",
                                (Supplier<Object>) DiagnosticLog::describeClient
                        );
                        networkHandler().sendChat(message);
                        client.gui.setScreen(null);
                        DiagnosticLog.event(
                                "minecraft_chat_message_sent",
                                "sha256",
                                DiagnosticLog.sha256(message),
                                "client",
                                (Supplier<Object>) DiagnosticLog::describeClient
                        );
                    } catch (RuntimeException exception) {
                        if (client.gui.screen() instanceof ChatScreen) {
                            client.gui.setScreen(null);
                        }
                        throw exception;
                    }
                }))
                .handle((ignored, throwable) -> throwable)
                .thenCompose(throwable -> {
                    if (throwable == null) {
                        return CompletableFuture.completedFuture(null);
                    }
                    if (attempt >= SEND_MESSAGE_MAX_ATTEMPTS) {
                        return CompletableFuture.failedFuture(throwable);
                    }
                    DiagnosticLog.event(
                            "chat_message_send_retry",
                            "message",
                            message,
                            "attempt",
                            attempt,
                            "cause",
                            throwable.getMessage()
                    );
                    return ClientTaskScheduler.waitTicks(COMMAND_AFTER_CLOSE_TICKS)
                            .thenCompose(ignored -> attemptSendMessage(message, attempt + 1));
                });
    }

    /**
     * Sends an allow-listed slash command through the normal client network handler,
     * after any open screen has been closed and the command cooldown has passed. The
     * command is never typed into Minecraft's chat input.
     */
    public static CompletableFuture<Void> sendCommand(String command) {
        String normalized = command.startsWith("/") ? command.substring(1) : command;
        validateOutboundText(normalized, "command");
        if (!isAllowedAutomationCommand(normalized)) {
            throw new IllegalArgumentException("Command is not allowed for HousingStudio automation: /" + normalized);
        }

        DiagnosticLog.event("command_automation_requested", "command", "/" + normalized, "client",
                (Supplier<Object>) DiagnosticLog::describeClient);
        return ClientTaskScheduler.runOnClientThread(AutomationSafety::requireSupportedServer)
                .thenCompose(ignored -> ensureNoScreenOpen())
                .thenCompose(ignored -> sendWhenCooledDown(normalized));
    }

    private static CompletableFuture<Void> sendWhenCooledDown(String normalized) {
        return waitForCommandCooldown(normalized)
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(
                        () -> sendCommandIfCooledDown(normalized)
                ))
                .thenCompose(sent -> sent
                        ? CompletableFuture.completedFuture(null)
                        : sendWhenCooledDown(normalized));
    }

    private static CompletableFuture<Void> waitForCommandCooldown(String normalized) {
        long remainingMillis = COMMAND_COOLDOWN.remainingMillis(System.nanoTime());
        if (remainingMillis <= 0) {
            return CompletableFuture.completedFuture(null);
        }

        DiagnosticLog.event(
                "command_cooldown_wait",
                "command",
                "/" + normalized,
                "wait_ms",
                remainingMillis
        );
        return ClientTaskScheduler.waitUntil(
                () -> COMMAND_COOLDOWN.remainingMillis(System.nanoTime()) <= 0,
                ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS,
                "the gap between commands"
        );
    }

    private static boolean sendCommandIfCooledDown(String normalized) {
        Minecraft client = Minecraft.getInstance();
        requirePlayerHandler(client, "send a command");
        if (client.gui.screen() != null) {
            throw new IllegalStateException(
                    blockingScreenMessage("Refusing to send a command while ", client.gui.screen(), " is open")
            );
        }

        if (COMMAND_COOLDOWN.remainingMillis(System.nanoTime()) > 0) {
            return false;
        }

        DiagnosticLog.event(
                "minecraft_command_send",
                "command",
                "/" + normalized,
                "client",
                (Supplier<Object>) DiagnosticLog::describeClient
        );
        networkHandler().sendCommand(normalized);
        COMMAND_COOLDOWN.recordSent(System.nanoTime());
        DiagnosticLog.event(
                "minecraft_command_sent",
                "command",
                "/" + normalized,
                "client",
                (Supplier<Object>) DiagnosticLog::describeClient
        );
        return true;
    }

    /**
     * Opens Minecraft's chat screen with the supplied initial text in the input
     * box. The method itself does not send the text.
     */
    public static CompletableFuture<Void> openChat(String initialText) {
        if (!initialText.isEmpty()) {
            validateOutboundText(initialText, "chat input");
        }
        return ClientTaskScheduler.runOnClientThread(() -> {
            Minecraft client = Minecraft.getInstance();
            DiagnosticLog.event(
                    "chat_screen_open_attempt",
                    "initial_text",
                    initialText,
                    "client",
                    (Supplier<Object>) DiagnosticLog::describeClient
            );
            if (client.player == null || client.player.containerMenu != client.player.inventoryMenu) {
                throw new IllegalStateException("Refusing to open chat while a server-handled menu is active");
            }
            if (client.gui.screen() != null) {
                throw new IllegalStateException(
                        blockingScreenMessage("Refusing to open chat over ", client.gui.screen(), "")
                );
            }
            client.gui.setScreen(new ChatScreen(initialText, false));
            DiagnosticLog.event(
                    "chat_screen_opened",
                    "initial_text",
                    initialText,
                    "client",
                    (Supplier<Object>) DiagnosticLog::describeClient
            );
        });
    }

    public static CompletableFuture<Void> closeChatScreen() {
        return ClientTaskScheduler.runOnClientThread(() -> {
            Minecraft client = Minecraft.getInstance();
            DiagnosticLog.event("chat_screen_close_attempt", "client", (Supplier<Object>) DiagnosticLog::describeClient);
            requirePlayerHandler(client, "close chat");
            if (client.gui.screen() instanceof ChatScreen) {
                client.gui.setScreen(null);
                DiagnosticLog.event("chat_screen_closed", "client", (Supplier<Object>) DiagnosticLog::describeClient);
            } else if (client.gui.screen() != null) {
                throw new IllegalStateException("The chat screen was replaced by "
                        + client.gui.screen().getClass().getSimpleName());
            }
        });
    }

    /**
     * Closes the current screen if it is one these helpers know. A bare chat screen
     * is local and can be removed directly; a handled menu is closed through the
     * player so Minecraft sends the normal close-container packet to the server.
     */
    public static CompletableFuture<Void> closeScreen() {
        return ClientTaskScheduler.runOnClientThread(() -> {
            Minecraft client = Minecraft.getInstance();
            DiagnosticLog.event("screen_close_attempt", "client", (Supplier<Object>) DiagnosticLog::describeClient);
            if (client.gui.screen() == null) {
                DiagnosticLog.event("screen_close_noop", "reason", "no_screen");
                return;
            }
            if (client.gui.screen() instanceof ChatScreen) {
                client.gui.setScreen(null);
                DiagnosticLog.event("screen_closed", "kind", "chat", "client",
                        (Supplier<Object>) DiagnosticLog::describeClient);
                return;
            }
            if (client.gui.screen() instanceof MenuAccess<?> handledScreen) {
                if (client.player == null) {
                    throw new IllegalStateException("Cannot safely close a handled screen without a player");
                }
                if (client.player.containerMenu == client.player.inventoryMenu) {
                    client.player.closeContainer();
                    DiagnosticLog.event(
                            "screen_closed",
                            "kind",
                            "non_server_handled",
                            "client",
                            (Supplier<Object>) DiagnosticLog::describeClient
                    );
                } else if (handledScreen.getMenu() == client.player.containerMenu) {
                    client.player.closeContainer();
                    DiagnosticLog.event(
                            "handled_screen_close_packet_sent",
                            "client",
                            (Supplier<Object>) DiagnosticLog::describeClient
                    );
                } else {
                    throw new IllegalStateException(
                            "Refusing to close a stale screen whose handler is not server-active"
                    );
                }
                return;
            }
            throw new IllegalStateException(
                    blockingScreenMessage("Refusing to close unsupported screen ", client.gui.screen(), "")
            );
        });
    }

    /**
     * Guarantees a screen-free point between actions. After the screen is closed,
     * the game waits for the normal player menu handler, then waits a few more
     * ticks before commands are sent.
     */
    public static CompletableFuture<Void> ensureNoScreenOpen() {
        return closeScreen()
                .thenCompose(ignored -> waitForNoScreenOpen())
                .thenCompose(ignored -> ClientTaskScheduler.waitTicks(COMMAND_AFTER_CLOSE_TICKS));
    }

    private static CompletableFuture<Void> waitForNoScreenOpen() {
        return ClientTaskScheduler.waitUntil(
                () -> {
                    Minecraft client = Minecraft.getInstance();
                    if (client.gui.screen() instanceof ChatScreen) {
                        client.gui.setScreen(null);
                    }
                    if (client.gui.screen() == null && client.player != null
                            && client.player.containerMenu != client.player.inventoryMenu) {
                        client.player.closeContainer();
                    }
                    return client.gui.screen() == null
                            && client.player != null
                            && client.player.containerMenu == client.player.inventoryMenu;
                },
                ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS,
                "no screen and the normal player handler"
        );
    }

    private static void validateOutboundText(String value, String kind) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Cannot send a blank " + kind);
        }
        if (value.length() > 256) {
            throw new IllegalArgumentException("Refusing to send a " + kind + " longer than 256 characters");
        }
        if (value.chars().anyMatch(character -> character == '\n' || character == '\r' || character == '\u0000')) {
            throw new IllegalArgumentException("Refusing to send a " + kind + " containing control characters");
        }
    }

    public static boolean startsLikeCommand(String value) {
        int index = 0;
        while (index < value.length()) {
            char character = value.charAt(index);
            if (character <= ' ' || Character.isWhitespace(character) || Character.isSpaceChar(character)) {
                index++;
                continue;
            }
            break;
        }
        return index < value.length() && value.charAt(index) == '/';
    }

    private static String blockingScreenMessage(String prefix, Screen screen, String suffix) {
        String message = prefix + screen.getClass().getSimpleName() + suffix;
        if (screen instanceof PauseScreen) {
            message += " This is the pause menu, which opens automatically when Minecraft loses focus; press "
                    + "F3 + P to turn off \"Pause on Lost Focus\" so it stops interrupting HousingStudio.";
        }
        return message;
    }

    private static boolean isAllowedAutomationCommand(String command) {
        String lowered = command.toLowerCase(Locale.ROOT);
        return lowered.equals("item")
                || lowered.equals("gamemode creative")
                || lowered.equals("menu")
                || lowered.equals("functions")
                || lowered.equals("commands")
                || lowered.equals("eventactions")
                || lowered.equals("regions")
                || lowered.equals("teams")
                || lowered.equals("layouts")
                || hasCommandArgument(lowered, "function edit ")
                || hasCommandArgument(lowered, "function create ")
                || hasCommandArgument(lowered, "function delete ")
                || hasCommandArgument(lowered, "commands actions ")
                || hasCommandArgument(lowered, "commands create ")
                || hasCommandArgument(lowered, "commands delete ")
                || hasCommandArgument(lowered, "regions edit ")
                || hasCommandArgument(lowered, "region delete ")
                || hasCommandArgument(lowered, "custommenus edit ")
                || hasCommandArgument(lowered, "custommenus create ")
                || hasCommandArgument(lowered, "custommenus delete ");
    }

    private static boolean hasCommandArgument(String command, String prefix) {
        return command.startsWith(prefix) && !command.substring(prefix.length()).isBlank();
    }

    private static ClientPacketListener networkHandler() {
        Minecraft client = Minecraft.getInstance();
        AutomationSafety.requireSupportedServer();
        ClientPacketListener networkHandler = client.getConnection();
        if (networkHandler == null || client.player == null || client.level == null) {
            throw new IllegalStateException("Cannot send chat or commands before joining a world with a player");
        }

        return networkHandler;
    }

    private static void requirePlayerHandler(Minecraft client, String action) {
        if (client.player == null || client.player.containerMenu != client.player.inventoryMenu) {
            throw new IllegalStateException("Refusing to " + action + " while a server-handled menu is active");
        }
    }
}

/*
 * Gets the server command tree's tab-completion suggestions for a partial command by typing it
 * into the chat screen. It returns the suggestion texts with quoted arguments unquoted and
 * duplicates removed. The chain first makes sure no screen is open, opens chat with the command
 * and waits one tick. It then checks on the client thread that chat is showing over the plain
 * inventory menu, and runs Brigadier parsing and completion against the connection's dispatcher.
 * Whatever the outcome, chat is closed afterwards. A request error takes precedence over a close
 * error, which is attached to it as suppressed.
 */
package com.fenvavex.housingstudio.client.util;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;

public final class CommandSuggestionUtils {
    private CommandSuggestionUtils() {
    }

    public static CompletableFuture<List<String>> request(String partialCommand) {
        // A slash is added if absent, so "tp" and "/tp" yield the same text.
        String command = partialCommand.startsWith("/")
                ? partialCommand
                : "/" + partialCommand;

        return ChatUtils.ensureNoScreenOpen()
                .thenCompose(ignored -> ChatUtils.openChat(command))
                .thenCompose(ignored -> ClientTaskScheduler.waitTicks(1))
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(() -> {
                    Minecraft client = Minecraft.getInstance();
                    AutomationSafety.requireSupportedServer();
                    // Refuses unless chat is the current screen and the player's active menu is
                    // its own inventory menu, so no container is open behind chat.
                    if (!(client.gui.screen() instanceof ChatScreen)
                            || client.player == null
                            || client.player.containerMenu != client.player.inventoryMenu) {
                        throw new IllegalStateException(
                                "Refusing to request command suggestions without a normal chat screen open"
                        );
                    }

                    ClientPacketListener networkHandler = client.getConnection();
                    if (networkHandler == null) {
                        throw new IllegalStateException("Not connected to a server");
                    }

                    ClientSuggestionProvider source = networkHandler.getSuggestionsProvider();
                    CommandDispatcher<ClientSuggestionProvider> dispatcher =
                            networkHandler.getCommands();
                    StringReader reader = new StringReader(command);
                    // Skips the slash before parsing. The cursor passed below is command.length(),
                    // the end of the full text including the slash, because Brigadier positions
                    // refer to the whole string.
                    reader.skip();
                    ParseResults<ClientSuggestionProvider> parsed =
                            dispatcher.parse(reader, source);
                    // Returns the pending completion future, which the next stage flattens. The
                    // five-second timeout then covers the whole chain up to the server's answer,
                    // including opening chat.
                    return dispatcher.getCompletionSuggestions(parsed, command.length());
                }))
                .thenCompose(suggestionsFuture -> suggestionsFuture)
                .orTimeout(5, TimeUnit.SECONDS)
                .thenApply(suggestions -> suggestions.getList().stream()
                        .map(CommandSuggestionUtils::decodeSuggestion)
                        .distinct()
                        .toList())
                .handle(SuggestionOutcome::new)
                .thenCompose(outcome -> ChatUtils.closeChatScreen()
                        .handle((ignored, closeError) -> {
                            // A request error wins, and any close error rides along as suppressed.
                            // A close error alone fails the result, and only when both steps
                            // succeeded are the suggestions returned.
                            if (outcome.error() != null) {
                                if (closeError != null) {
                                    outcome.error().addSuppressed(closeError);
                                }
                                throw new CompletionException(outcome.error());
                            }
                            if (closeError != null) {
                                throw new CompletionException(closeError);
                            }
                            return outcome.suggestions();
                        }));
    }

    private static String decodeSuggestion(Suggestion suggestion) {
        // Trims the text. If it starts with a quote character, it is read as a Brigadier quoted
        // string, so "\"my home\"" becomes my home. If that read fails, for example on an
        // unterminated quote, the trimmed text is returned unchanged.
        String argument = suggestion.getText().trim();
        if (!argument.isEmpty() && StringReader.isQuotedStringStart(argument.charAt(0))) {
            try {
                return new StringReader(argument).readString();
            } catch (Exception ignored) {
                return argument;
            }
        }
        return argument;
    }

    private record SuggestionOutcome(
            List<String> suggestions,
            Throwable error
    ) {
    }
}

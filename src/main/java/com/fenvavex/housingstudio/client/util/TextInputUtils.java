/*
 * Puts a string into whatever text-entry screen the server has opened, after a short settle delay.
 * enterText reads the current screen on the client thread and sends the value down one of three
 * paths. For an anvil, it writes the name field, waits for the output slot to fill and clicks it.
 * For a sign, it writes the first line and closes the screen. For any other screen, it sends the
 * value as a chat message. Each path rechecks the screen on the client thread because it may
 * change between steps.
 */
package com.fenvavex.housingstudio.client.util;

import com.fenvavex.housingstudio.mixin.client.AbstractSignEditScreenAccessor;
import com.fenvavex.housingstudio.mixin.client.AnvilScreenAccessor;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;

/** Completion-based support for keyboard input through vanilla text-entry menus. */
public final class TextInputUtils {

    /**
     * A short delay before the screen is inspected, giving a prompt opened by the previous step
     * time to appear.
     */
    private static final int PROMPT_SETTLE_TICKS = 2;
    /**
     * The result slot of the vanilla anvil menu, after its two input slots.
     */
    private static final int ANVIL_OUTPUT_SLOT = 2;

    private TextInputUtils() {
    }

    /** Delivers a string to a vanilla text-entry screen, or sends it as chat otherwise. */
    public static CompletableFuture<Void> enterText(String value) {
        // The screen is read on the client thread and passed on as a value, so the choice below
        // uses a snapshot of that moment.
        return ClientTaskScheduler.waitTicks(PROMPT_SETTLE_TICKS)
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(
                        () -> Minecraft.getInstance().gui.screen()))
                .thenCompose(screen -> {
                    if (screen instanceof AnvilScreen) return enterAnvilText(value);
                    if (screen instanceof AbstractSignEditScreen) return enterSignText(value);
                    // Any other screen, including no screen at all, falls back to sending the
                    // value as chat.
                    return ChatUtils.sendMessage(value);
                });
    }

    private static CompletableFuture<Void> enterSignText(String value) {
        return ClientTaskScheduler.runOnClientThread(() -> {
            Minecraft client = Minecraft.getInstance();
            // Checked again because the screen may have changed after the snapshot was taken in
            // enterText.
            if (!(client.gui.screen() instanceof AbstractSignEditScreen signScreen))
                throw new IllegalStateException("Expected the sign screen to still be open");
            String[] lines = ((AbstractSignEditScreenAccessor) signScreen).housingStudio$getMessages();
            // Only the first line is replaced; the other lines keep their current text.
            lines[0] = value;
            // Closing writes every edited line back to the block entity.
            client.gui.setScreen(null);
        });
    }

    private static CompletableFuture<Void> enterAnvilText(String value) {
        return ClientTaskScheduler.runOnClientThread(() -> {
            Minecraft client = Minecraft.getInstance();
            if (!(client.gui.screen() instanceof AnvilScreen anvilScreen))
                throw new IllegalStateException("Expected the anvil screen to still be open");
            // The screen check alone is not enough; the open container menu must also be an anvil
            // menu before its slots are used.
            AbstractContainerMenu handler = MenuUtils.containerMenu()
                    .orElseThrow(() -> new IllegalStateException("The anvil screen has no handler"));
            if (!(handler instanceof AnvilMenu))
                throw new IllegalStateException("Expected an anvil screen handler but found "
                        + handler.getClass().getSimpleName());

            EditBox nameField = ((AnvilScreenAccessor) anvilScreen).housingStudio$getNameField();
            if (nameField == null)
                throw new IllegalStateException("The anvil screen has no initialized name field");
            nameField.setValue(value);
            // Moves the cursor to the end without extending a selection. The chain then waits for
            // a non-empty output slot, within the default timeout, and left-clicks it to take the
            // renamed result.
            nameField.moveCursorToEnd(false);
        }).thenCompose(ignored -> ClientTaskScheduler.waitUntil(() ->
                MenuUtils.stackAtSlot(ANVIL_OUTPUT_SLOT).filter(stack -> !stack.isEmpty()).isPresent(),
                ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS, "anvil text input output"))
                .thenCompose(ignored -> MenuUtils.clickHandledSlotMatching(ANVIL_OUTPUT_SLOT,
                        MenuUtils.ClickType.LEFT, stack -> !stack.isEmpty()));
    }
}

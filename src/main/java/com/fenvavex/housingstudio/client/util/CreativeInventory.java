/*
 * Places and removes items in the player's main inventory slots 0-35 in creative mode. It either
 * clicks in the creative screen's own Inventory tab or, when a chest menu showing the slot is
 * open, sets the slot locally and sends a creative slot update. Creation is throttled by one
 * static Cooldown. create waits out the gap, then re-checks it on the client thread and starts
 * over if a send was recorded in between. withInventoryOpen brackets work between openInventory
 * and closeInventory. delete uses it only when no screen other than chat is showing. Inventory
 * indices 0-8 (the hotbar) map to menu slots 36-44, and 9-35 keep their index.
 */
package com.fenvavex.housingstudio.client.util;

import com.fenvavex.housingstudio.mixin.client.CreativeInventoryScreenAccessor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** Creates and deletes player inventory items through the creative inventory. */
public final class CreativeInventory {
    /**
     * One gap shared by every creation through this class. Only createIfAllowed records a send, so
     * deletions neither wait for nor reset it.
     */
    private static final Cooldown ITEM_SPAWNS =
            new Cooldown(Cooldown.ITEM_SPAWN_GAP_MILLIS);
    /**
     * Ticks waited after switching to the Inventory tab before openInventory completes.
     */
    private static final int OPEN_SETTLE_TICKS = 10;
    /**
     * Tick limit for the creative screen to appear. It is also added as headroom to the spawn-gap
     * wait.
     */
    private static final int OPEN_TIMEOUT_TICKS = 40;

    private CreativeInventory() {
    }

    public static CompletableFuture<Void> openInventory() {
        // Fails unless the server and house checks pass, the player is present and the player is
        // in creative mode.
        return ChatUtils.ensureNoScreenOpen()
                .thenCompose(ignored -> ClientTaskScheduler.runOnClientThread(() -> {
                    Minecraft client = Minecraft.getInstance();
                    AutomationSafety.requireSupportedServer();
                    AutomationSafety.requireOperationHouse();
                    if (client.player == null) {
                        throw new IllegalStateException("Cannot open the inventory while disconnected");
                    }
                    if (!client.player.isCreative()) {
                        throw new IllegalStateException(
                                "Creative mode is required to create items"
                        );
                    }
                    DiagnosticLog.event(
                            "player_inventory_open",
                            "client",
                            (Supplier<Object>) DiagnosticLog::describeClient
                    );
                    // An InventoryScreen is requested, but the wait below looks for a
                    // CreativeModeInventoryScreen, which is the screen this code works with.
                    client.gui.setScreen(new InventoryScreen(client.player));
                }))
                .thenCompose(ignored -> ClientTaskScheduler.waitUntil(
                        () -> Minecraft.getInstance().gui.screen()
                                instanceof CreativeModeInventoryScreen,
                        OPEN_TIMEOUT_TICKS,
                        "the inventory to open"
                ))
                .thenCompose(ignored -> ClientTaskScheduler.runOnClientThread(() -> {
                    Minecraft client = Minecraft.getInstance();
                    if (!(client.gui.screen() instanceof CreativeModeInventoryScreen creative)) {
                        throw new IllegalStateException(
                                "The inventory closed before it could be used"
                        );
                    }
                    // The creative screen may open on another tab. Selecting the Inventory tab
                    // through the accessor exposes the player's slots, and playerInventoryOpen
                    // confirms that the switch took effect.
                    if (!creative.isInventoryOpen()) {
                        ((CreativeInventoryScreenAccessor) creative)
                                .housingStudio$selectTab(inventoryTab());
                    }
                    if (!playerInventoryOpen(client)) {
                        throw new IllegalStateException(
                                "The inventory did not switch to its Inventory tab"
                        );
                    }
                }))
                .thenCompose(ignored -> ClientTaskScheduler.waitTicks(OPEN_SETTLE_TICKS));
    }

    public static CompletableFuture<Void> closeInventory() {
        // If the Inventory tab is open and the cursor holds an item, the item is dropped into the
        // first empty slot before screens are closed. With no empty slot, nothing is clicked, and
        // ensureNoScreenOpen still runs afterwards.
        return ClientTaskScheduler.runOnClientThread(() -> {
            Minecraft client = Minecraft.getInstance();
            if (client.player == null || !playerInventoryOpen(client)) {
                return;
            }

            AbstractContainerMenu inventoryMenu = client.player.inventoryMenu;
            if (inventoryMenu.getCarried().isEmpty()) {
                return;
            }

            int emptySlot = firstEmptySlot(client.player.getInventory());
            if (emptySlot < 0) {
                return;
            }

            DiagnosticLog.event(
                    "creative_inventory_put_down_held_item",
                    "inventory_slot",
                    emptySlot
            );
            click(client, menuSlot(emptySlot));
        }).thenCompose(ignored -> ChatUtils.ensureNoScreenOpen());
    }

    public static <T> CompletableFuture<T> withInventoryOpen(
            Supplier<CompletableFuture<T>> work
    ) {
        // Opening is part of result, so a failure to open also reaches the close step below.
        CompletableFuture<T> result = openInventory()
                .thenCompose(ignored -> work.get());

        // Only the error is kept at first, so closeInventory runs on success and on failure alike.
        // The value is read later with join, which returns at once because result has already
        // completed.
        return result.handle((value, error) -> error)
                .thenCompose(error -> closeInventory().handle((ignored, closeError) -> {
                    if (error != null) {
                        // The identity check keeps the same throwable from being added as
                        // suppressed to itself.
                        if (closeError != null && closeError != error) {
                            error.addSuppressed(closeError);
                        }
                        // An existing CompletionException is rethrown as is rather than wrapped
                        // twice.
                        throw error instanceof CompletionException completion
                                ? completion
                                : new CompletionException(error);
                    }
                    if (closeError != null) {
                        throw new CompletionException(closeError);
                    }
                    return result.join();
                }));
    }

    public static CompletableFuture<Integer> create(
            IntSupplier chooseSlot,
            ItemStack stack,
            String purpose
    ) {
        // The stack is copied once, so later changes by the caller do not reach the created item.
        ItemStack item = stack.copy();
        return waitForItemSpawnGap(purpose)
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(
                        () -> createIfAllowed(chooseSlot, item, purpose)
                ))
                .thenCompose(slot -> slot >= 0
                        ? CompletableFuture.completedFuture(slot)
                        : create(chooseSlot, item, purpose));
    }

    public static CompletableFuture<Boolean> delete(
            int inventorySlot,
            ItemStack expected,
            String purpose
    ) {
        // Deciding whether to open the inventory needs the screen state, which is read on the
        // client thread.
        return ClientTaskScheduler.supplyOnClientThread(() -> {
                    Minecraft client = Minecraft.getInstance();
                    return client.gui.screen() == null
                            || client.gui.screen() instanceof ChatScreen;
                })
                .thenCompose(nothingOpen -> nothingOpen
                        ? withInventoryOpen(() -> deleteInOpenScreen(inventorySlot, expected, purpose))
                        : deleteInOpenScreen(inventorySlot, expected, purpose));
    }

    private static CompletableFuture<Boolean> deleteInOpenScreen(
            int inventorySlot,
            ItemStack expected,
            String purpose
    ) {
        return ClientTaskScheduler.supplyOnClientThread(() -> {
            Minecraft client = Minecraft.getInstance();
            AutomationSafety.requireSupportedServer();
            AutomationSafety.requireOperationHouse();
            if (client.player == null || client.gameMode == null) {
                throw new IllegalStateException("Cannot delete an item while disconnected");
            }
            if (!client.player.isCreative()) {
                throw new IllegalStateException("Creative mode is required to delete items");
            }

            ItemStack current = client.player.getInventory().getItem(inventorySlot);
            // Returns false without changes when the slot is empty or its item differs from
            // expected. ItemStack.matches also compares counts and components, and a null expected
            // skips the comparison.
            if (current.isEmpty() || (expected != null && !ItemStack.matches(current, expected))) {
                DiagnosticLog.event(
                        "creative_inventory_delete_skipped",
                        "purpose",
                        purpose,
                        "inventory_slot",
                        inventorySlot,
                        "expected_item",
                        expected == null ? null : DiagnosticLog.describeItem(expected),
                        "current_item",
                        DiagnosticLog.describeItem(current)
                );
                return false;
            }

            if (playerInventoryOpen(client)) {
                AbstractContainerMenu inventoryMenu = client.player.inventoryMenu;
                if (!inventoryMenu.getCarried().isEmpty()) {
                    throw new IllegalStateException(
                            "Refusing to delete an item while another one is held"
                    );
                }

                DiagnosticLog.event(
                        "creative_inventory_delete",
                        "purpose",
                        purpose,
                        "inventory_slot",
                        inventorySlot,
                        "item",
                        DiagnosticLog.describeItem(current)
                );
                // Clicking the slot with an empty cursor picks the item up, and clearing the
                // carried stack then discards it, so the slot ends empty.
                click(client, menuSlot(inventorySlot));
                inventoryMenu.setCarried(ItemStack.EMPTY);
                return true;
            }

            // In a chest menu that shows the slot, the slot is emptied locally and an empty
            // creative slot update is sent. Any other open screen is refused.
            AbstractContainerMenu menu = menuShowing(client, inventorySlot);
            if (menu == null) {
                throw new IllegalStateException(
                        "Refusing to delete an item while neither the inventory nor a menu showing inventory slot "
                                + inventorySlot
                                + " is open"
                );
            }
            sendCreativeSlot(client, inventorySlot, ItemStack.EMPTY, purpose);
            return true;
        });
    }

    private static CompletableFuture<Void> waitForItemSpawnGap(String purpose) {
        // Returns immediately if the gap has passed. The check is not held across threads, which
        // is why createIfAllowed checks again.
        long remainingMillis = ITEM_SPAWNS.remainingMillis(System.nanoTime());
        if (remainingMillis <= 0) {
            return CompletableFuture.completedFuture(null);
        }

        DiagnosticLog.event(
                "item_spawn_cooldown_wait",
                "purpose",
                purpose,
                "wait_ms",
                remainingMillis
        );
        // The tick limit counts 50 ms per tick plus OPEN_TIMEOUT_TICKS. For example, 2,500 ms
        // remaining gives 2500 / 50 + 40 = 90 ticks.
        return ClientTaskScheduler.waitUntil(
                () -> ITEM_SPAWNS.remainingMillis(System.nanoTime()) <= 0,
                (int) (remainingMillis / 50L) + OPEN_TIMEOUT_TICKS,
                "the gap between created items"
        );
    }

    private static int createIfAllowed(
            IntSupplier chooseSlot,
            ItemStack item,
            String purpose
    ) {
        Minecraft client = Minecraft.getInstance();
        AutomationSafety.requireSupportedServer();
        AutomationSafety.requireOperationHouse();
        if (client.player == null || client.gameMode == null) {
            throw new IllegalStateException("Cannot create an item while disconnected");
        }
        if (!client.player.isCreative()) {
            throw new IllegalStateException("Creative mode is required to create items");
        }
        // Re-checked on the client thread, where placement happens. A send recorded since the wait
        // ended makes this attempt return -1 instead of placing.
        if (ITEM_SPAWNS.remainingMillis(System.nanoTime()) > 0) {
            return -1;
        }

        int inventorySlot = chooseSlot.getAsInt();
        // Only the 36 main inventory indices are accepted, and chooseSlot's pick must still be
        // empty when it is placed.
        if (inventorySlot < 0 || inventorySlot > 35) {
            throw new IllegalArgumentException(
                    "Player inventory slot must be 0-35, got " + inventorySlot
            );
        }
        if (!client.player.getInventory().getItem(inventorySlot).isEmpty()) {
            throw new IllegalStateException(
                    "Inventory slot " + inventorySlot + " is no longer empty"
            );
        }

        if (playerInventoryOpen(client)) {
            AbstractContainerMenu inventoryMenu = client.player.inventoryMenu;
            if (!inventoryMenu.getCarried().isEmpty()) {
                throw new IllegalStateException(
                        "Refusing to create an item while another one is held"
                );
            }

            DiagnosticLog.event(
                    "creative_inventory_create",
                    "purpose",
                    purpose,
                    "inventory_slot",
                    inventorySlot,
                    "item",
                    DiagnosticLog.describeItem(item)
            );
            // Puts a copy on the cursor and clicks the empty slot to set it down there. If
            // anything is still carried afterwards, placement failed, so the cursor is cleared
            // before throwing and no stray item remains held.
            inventoryMenu.setCarried(item.copy());
            click(client, menuSlot(inventorySlot));
            if (!inventoryMenu.getCarried().isEmpty()) {
                inventoryMenu.setCarried(ItemStack.EMPTY);
                throw new IllegalStateException(
                        "The new item could not be put down in inventory slot " + inventorySlot
                );
            }
        } else {
            AbstractContainerMenu menu = menuShowing(client, inventorySlot);
            if (menu == null) {
                throw new IllegalStateException(
                        "Refusing to create an item while neither the inventory nor a menu showing inventory slot "
                                + inventorySlot
                                + " is open"
                );
            }
            // In a chest menu the cursor must be empty too, since the slot is written directly
            // rather than by clicking.
            if (!menu.getCarried().isEmpty()) {
                throw new IllegalStateException(
                        "Refusing to create an item while the cursor holds an item"
                );
            }
            sendCreativeSlot(client, inventorySlot, item, purpose);
        }
        // Reached only after a successful placement, because every failure above throws first.
        // This starts the next gap.
        ITEM_SPAWNS.recordSent(System.nanoTime());
        return inventorySlot;
    }

    /**
     * Left-button pickup on the player's inventory menu, followed by broadcastChanges so the
     * menu's listeners see the changed slots.
     */
    private static void click(Minecraft client, int menuSlot) {
        AbstractContainerMenu inventoryMenu = client.player.inventoryMenu;
        inventoryMenu.clicked(menuSlot, 0, ContainerInput.PICKUP, client.player);
        inventoryMenu.broadcastChanges();
    }

    private static void sendCreativeSlot(
            Minecraft client,
            int inventorySlot,
            ItemStack stack,
            String purpose
    ) {
        // The local inventory is set first, then the creative item packet goes out with the menu
        // slot number. For example, inventory index 2 is sent as slot 38.
        client.player.getInventory().setItem(inventorySlot, stack.copy());
        DiagnosticLog.event(
                "creative_inventory_packet_send",
                "purpose",
                purpose,
                "inventory_slot",
                inventorySlot,
                "packet_slot",
                menuSlot(inventorySlot),
                "item",
                DiagnosticLog.describeItem(stack),
                "menu",
                (Supplier<Object>) DiagnosticLog::describeMenu
        );
        client.gameMode.handleCreativeModeItemAdd(stack.copy(), menuSlot(inventorySlot));
        DiagnosticLog.event(
                "creative_inventory_packet_sent",
                "purpose",
                purpose,
                "inventory_slot",
                inventorySlot,
                "packet_slot",
                menuSlot(inventorySlot)
        );
    }

    /**
     * True only when the creative screen is on its Inventory tab and the player's active menu is
     * that screen's menu.
     */
    private static boolean playerInventoryOpen(Minecraft client) {
        return client.player != null
                && client.gui.screen() instanceof CreativeModeInventoryScreen creative
                && creative.isInventoryOpen()
                && client.player.containerMenu == creative.getMenu();
    }

    /**
     * Returns the open menu only if it is a ChestMenu with a slot backed by the player's inventory
     * at inventorySlot. Every other case gives null, which callers turn into a refusal.
     */
    private static AbstractContainerMenu menuShowing(
            Minecraft client,
            int inventorySlot
    ) {
        if (client.player == null) {
            return null;
        }

        AbstractContainerMenu handler = MenuUtils.containerMenu().orElse(null);
        if (!(handler instanceof ChestMenu)) {
            return null;
        }

        Inventory inventory = client.player.getInventory();
        for (Slot slot : handler.slots) {
            if (slot.container == inventory && slot.getContainerSlot() == inventorySlot) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Searches the main grid 9-35 before the hotbar 0-8 and returns -1 when all 36 slots are full.
     */
    private static int firstEmptySlot(Inventory inventory) {
        for (int index = 9; index < 36; index++) {
            if (inventory.getItem(index).isEmpty()) {
                return index;
            }
        }
        for (int index = 0; index < 9; index++) {
            if (inventory.getItem(index).isEmpty()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * For example, hotbar index 4 maps to menu slot 40, while index 20 stays 20.
     */
    private static int menuSlot(int inventorySlot) {
        return inventorySlot < 9 ? 36 + inventorySlot : inventorySlot;
    }

    /**
     * Returns the first registered creative tab of type INVENTORY and throws if there is none.
     */
    private static CreativeModeTab inventoryTab() {
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            if (tab.getType() == CreativeModeTab.Type.INVENTORY) {
                return tab;
            }
        }
        throw new IllegalStateException("Minecraft has no Inventory tab in its creative inventory");
    }
}

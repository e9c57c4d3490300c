/*
 * Exports the item held by an action's item property. It clicks the action, opens the property's
 * item picker and clicks the "Current Item" control, then finds the copy by comparing the player
 * inventory with a snapshot taken beforehand. That copy is serialized to SNBT and given an id made
 * from a hash of the SNBT text. In creative mode, a slot that was empty before is deleted again.
 * Otherwise the copy stays and the player is warned once per menu operation. A timeout or a full
 * inventory yields a Stone placeholder, and both the normal and placeholder paths finish by
 * returning to the actions menu.
 */
package com.fenvavex.housingstudio.client.exporting;

import com.fenvavex.housingstudio.client.SyncStatusReporter;
import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.CreativeInventory;
import com.fenvavex.housingstudio.client.util.DiagnosticLog;
import com.fenvavex.housingstudio.client.util.ItemTextUtils;
import com.fenvavex.housingstudio.client.util.MenuOperationGuard;
import com.fenvavex.housingstudio.client.util.MenuSequence;
import com.fenvavex.housingstudio.client.util.MenuUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public class ItemExporting {

    /**
     * The picker click at this slot is checked against the name "Current Item", so a stack with
     * any other name here is not treated as the control.
     */
    private static final int CURRENT_ITEM_SLOT = 13;
    /**
     * Waited only after a slot was actually deleted; when nothing was deleted the chain continues
     * at once.
     */
    private static final int RESTORED_SLOT_SETTLE_TICKS = 2;
    /**
     * Holds the operation token that was current when the non-creative warning was last shown. The
     * token is compared by identity to decide whether to warn again.
     */
    private static volatile MenuOperationGuard.Token warnedOperation;

    /**
     * Opens the action only if its slot still shows the expected display name, ignoring case, and
     * waits for the new menu before reading the item. Failures from any stage, including the
     * settings export, reach the handler. Only a timeout becomes a placeholder; other errors skip
     * the return to the actions menu and fail the returned future.
     */
    public static CompletableFuture<ExportingHandler.ExportedItem> exportItem(MenuUtils.MenuItemInfo containerItem,
                                                                               int itemPropertySlotId) {
        return MenuSequence.start()
                .waitForMenu()
                .clickSlotMatching(containerItem.slot().slotId(), MenuUtils.ClickType.LEFT,
                        stack -> !stack.isEmpty() && stack.getHoverName().getString()
                                .equalsIgnoreCase(containerItem.slot().displayName()))
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> exportItemFromSettings(containerItem, itemPropertySlotId))
                .handle((result, throwable) -> {
                    if (throwable == null) return result;
                    // Failures from dependent stages arrive wrapped in CompletionException, so the
                    // root cause is found before it is tested for a timeout.
                    Throwable cause = unwrap(throwable);
                    // Only a timeout goes to the placeholder path; any other failure propagates.
                    if (!(cause instanceof TimeoutException)) throw new CompletionException(cause);
                    // The timeout's message becomes the logged reason for the placeholder.
                    return placeholderItem(containerItem, itemPropertySlotId, cause.getMessage());
                })
                .thenCompose(exportedItem -> ExportingUtils.returnToActionsMenu()
                        .thenApply(ignored -> exportedItem));
    }

    private static CompletableFuture<ExportingHandler.ExportedItem> exportItemFromSettings(
            MenuUtils.MenuItemInfo containerItem, int itemPropertySlotId) {
        // The snapshot is taken before any click, so the later comparison sees only the stack the
        // server hands over.
        ExportingUtils.InventorySnapshot inventory = ExportingUtils.saveInventoryState();
        // With no free slot the server has nowhere to put the copy, so the picker is never opened
        // and the placeholder is returned at once.
        if (inventory.isFull()) {
            DiagnosticLog.event("full_inventory_item_export_placeholder_used",
                    "container", containerItem.slot().displayName(),
                    "property_slot", itemPropertySlotId,
                    "client", (Supplier<Object>) DiagnosticLog::describeClient,
                    "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
            return CompletableFuture.completedFuture(placeholderItem(
                    containerItem,
                    itemPropertySlotId,
                    "The player inventory is full"
            ));
        }
        return MenuSequence.start()
                .clickProperty(itemPropertySlotId, "item")
                .waitForMenuTitle(title -> title.equalsIgnoreCase("Select an Item"))
                .run()
                .thenCompose(ignored -> MenuUtils.clickSlotMatching(
                        CURRENT_ITEM_SLOT, MenuUtils.ClickType.LEFT,
                        stack -> !stack.isEmpty() && stack.getHoverName().getString().equalsIgnoreCase("Current Item")))
                .thenCompose(ignored -> ExportingUtils.waitForInventoryChange(inventory))
                .thenCompose(change -> {
                    // The export is built from the added stack before the slot is restored. The
                    // restore future yields no value, so thenApply passes the export on.
                    ExportingHandler.ExportedItem exportedItem = toExportedItem(change.addedStack());
                    return restoreInventorySlot(change)
                            .thenApply(ignored -> exportedItem);
                });
    }

    private static CompletableFuture<Void> restoreInventorySlot(
            ExportingUtils.InventoryChange change) {
        // Deletes the copied stack only when a player and game mode exist, the player is in
        // creative mode, and the slot was empty before the copy arrived. Deletion errors are
        // logged and turned into false, so restoring never fails the export. The settle wait runs
        // only when the delete returned true.
        return ClientTaskScheduler.supplyOnClientThread(() -> {
                    Minecraft mc = Minecraft.getInstance();
                    // Without a player or game mode the slot is left alone and no warning is
                    // shown.
                    if (mc.player == null || mc.gameMode == null) return false;
                    // Exported items are removed automatically only in creative mode; otherwise
                    // they stay in the inventory and the player is warned once.
                    if (!mc.player.isCreative()) {
                        warnItemsStayOncePerOperation();
                        return false;
                    }
                    // When the copy joined a stack the player already had, deleting the slot
                    // would also remove the player's own items, so it is left in place.
                    if (!change.previousStack().isEmpty()) {
                        DiagnosticLog.event("exported_item_slot_left_untouched",
                                "inventory_slot", change.slot(),
                                "reason", "the copy joined a stack the player already had");
                        return false;
                    }
                    return true;
                })
                .thenCompose(eligible -> eligible
                        ? CreativeInventory.delete(change.slot(), change.currentStack(),
                        "exported_item_removed")
                        : CompletableFuture.completedFuture(false))
                .handle((deleted, throwable) -> {
                    // Turning the error into false means no settle wait and no failure passed on
                    // to the caller.
                    if (throwable != null) {
                        DiagnosticLog.failure("exported_item_slot_restore_failed",
                                throwable, "inventory_slot", change.slot());
                        return false;
                    }
                    return deleted;
                })
                .thenCompose(deleted -> deleted
                        ? ClientTaskScheduler.waitTicks(RESTORED_SLOT_SETTLE_TICKS)
                        : CompletableFuture.completedFuture(null));
    }

    /**
     * Shows the warning once for each captured operation token.
     */
    private static void warnItemsStayOncePerOperation() {
        MenuOperationGuard.Token operation = MenuOperationGuard.capture();
        // When capture returns null the check never matches, so the warning is shown on every call
        // made outside an operation.
        if (operation != null && operation == warnedOperation) return;
        warnedOperation = operation;
        SyncStatusReporter.warning(
                "Exported items stay in your inventory because you are not in creative mode. "
                        + "Switch to creative mode before exporting a big house so your inventory "
                        + "does not fill up."
        );
    }

    /**
     * The placeholder goes through toExportedItem like a real item, so its id and fields have the
     * same shape. The user sees a warning, and the log records the reason.
     */
    private static ExportingHandler.ExportedItem placeholderItem(MenuUtils.MenuItemInfo containerItem,
                                                                  int itemPropertySlotId,
                                                                 String reason) {
        String actionName = containerItem.slot().displayName();
        SyncStatusReporter.warning("Could not receive the item for " + actionName
                + "; using Stone as a placeholder and continuing");
        DiagnosticLog.event("item_export_placeholder_used",
                "container", actionName,
                "property_slot", itemPropertySlotId,
                "reason", reason);
        return toExportedItem(new ItemStack(Items.STONE));
    }

    /**
     * Follows causes only through CompletionException layers. For example,
     * CompletionException(CompletionException(TimeoutException)) yields the TimeoutException. A
     * CompletionException with no cause is returned as it is.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * The id is "house-item:" followed by 24 hex characters. Equal SNBT always gives the same id,
     * so the same item exported twice shares one id. The type is the registry path only, so
     * minecraft:stone becomes "stone".
     */
    public static ExportingHandler.ExportedItem toExportedItem(ItemStack stack) {
        String payload = ExportingUtils.itemStackToNBT(stack);
        return new ExportingHandler.ExportedItem(
                "house-item:" + sha256(payload),
                ItemTextUtils.toHousingText(stack.getHoverName()),
                exportedLore(stack),
                BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath(),
                "snbt",
                payload
        );
    }

    private static List<String> exportedLore(ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        // Both a missing lore component and an empty one give an empty list.
        if (lore == null || lore.lines().isEmpty()) return List.of();
        return lore.lines().stream().map(ItemTextUtils::toHousingText).toList();
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 12 of the 32 digest bytes, which HexFormat.of() writes as 24
            // lowercase hex characters.
            return HexFormat.of().formatHex(digest, 0, 12);
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-256, so this path is only reachable
            // on a broken runtime.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}

/*
 * Supports the menu-driven export flow on the client thread. It leaves item-selection and
 * action-settings menus by clicking their Go Back arrows, and encodes item stacks as NBT text. It
 * also spots items arriving in the player's inventory: a caller takes a snapshot with
 * saveInventoryState before triggering whatever gives the item, then uses waitForInventoryChange,
 * which repeatedly checks findInventoryChange against that snapshot until a change appears or the
 * timeout passes.
 */
package com.fenvavex.housingstudio.client.exporting;

import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.DiagnosticLog;
import com.fenvavex.housingstudio.client.util.MenuUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ExportingUtils {
    /**
     * Captured once when the class initializes; itemStackToNBT reads the current level through it.
     */
    private static final Minecraft client = Minecraft.getInstance();

    /**
     * Item selection is left before action settings, since an item picker may be open on top of an
     * action's settings menu; each step checks the title first and does nothing when it does not
     * match.
     */
    public static CompletableFuture<Void> returnToActionsMenu() {
        return leaveItemSelectionIfOpen()
                .thenCompose(ignored -> leaveActionSettingsIfOpen());
    }

    private static CompletableFuture<Void> leaveItemSelectionIfOpen() {
        return ClientTaskScheduler.supplyOnClientThread(() -> MenuUtils.currentTitle().orElse(""))
                .thenCompose(title -> title.equalsIgnoreCase("Select an Item")
                        ? clickNamedBackArrow("item-selection")
                        : CompletableFuture.completedFuture(null));
    }

    private static CompletableFuture<Void> leaveActionSettingsIfOpen() {
        return ClientTaskScheduler.supplyOnClientThread(() -> MenuUtils.currentTitle().orElse(""))
                .thenCompose(title -> title.equalsIgnoreCase("Action Settings")
                        || title.equalsIgnoreCase("Settings")
                        ? clickNamedBackArrow("action settings")
                        : CompletableFuture.completedFuture(null));
    }

    /**
     * If no slot holds an arrow named Go Back, the returned future fails with the current menu's
     * description. Otherwise the slot is clicked by index, with a predicate that repeats the same
     * check, and the future completes only once a new menu has arrived.
     */
    static CompletableFuture<Void> clickNamedBackArrow(String context) {
        return ClientTaskScheduler.supplyOnClientThread(() -> MenuUtils.menuSlots().stream()
                        .filter(Slot::hasItem)
                        .filter(slot -> slot.getItem().getItem() == Items.ARROW)
                        .filter(slot -> slot.getItem().getHoverName().getString().equalsIgnoreCase("Go Back"))
                        .map(slot -> slot.index)
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException(
                                "Could not find a Go Back arrow while leaving " + context + ". " + MenuUtils.describeCurrentMenu()
                        )))
                .thenCompose(slotId -> MenuUtils.clickSlotMatching(
                        slotId,
                        MenuUtils.ClickType.LEFT,
                        stack -> stack.getItem() == Items.ARROW && stack.getHoverName().getString().equalsIgnoreCase("Go Back")
                ))
                .thenCompose(ignored -> MenuUtils.waitForNewMenu().thenApply(menu -> null));
    }

    /**
     * The level must be loaded, since its registry access is needed to encode registry-backed
     * components. getOrThrow throws if encoding fails, and a copy is encoded so the caller's stack
     * is not passed to the codec.
     */
    public static String itemStackToNBT(ItemStack stack) {
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, client.level.registryAccess());
        return ItemStack.CODEC.encodeStart(ops, stack.copy()).getOrThrow().toString();
    }

    /**
     * Copies slots 0 to 35 so that later inventory changes cannot alter the snapshot; throws if
     * there is no client player.
     */
    public static InventorySnapshot saveInventoryState() {
        Inventory inventory = playerInventory();
        List<ItemStack> stacks = new ArrayList<>(36);

        for (int slot = 0; slot < 36; slot++) {
            stacks.add(inventory.getItem(slot).copy());
        }

        InventorySnapshot snapshot = new InventorySnapshot(stacks);
        DiagnosticLog.event(
                "inventory_snapshot_captured",
                "inventory", describeInventory(stacks),
                "client", (Supplier<Object>) DiagnosticLog::describeClient
        );
        return snapshot;
    }

    /**
     * Scans slots in order and reports only the first slot that gained something. Slots that are
     * unchanged or now empty are skipped. If the same item with the same components grew from 3 to
     * 5, the added stack has a count of 2, and a count that stayed or fell is skipped. A different
     * item counts entirely as added.
     */
    public static Optional<InventoryChange> findInventoryChange(InventorySnapshot snapshot) {
        Inventory inventory = playerInventory();

        for (int slot = 0; slot < snapshot.size(); slot++) {
            ItemStack previous = snapshot.stackAt(slot);
            ItemStack current = inventory.getItem(slot);

            if (ItemStack.matches(previous, current) || current.isEmpty()) {
                continue;
            }

            ItemStack addedStack;

            if (!previous.isEmpty() && ItemStack.isSameItemSameComponents(previous, current)) {
                int addedCount = current.getCount() - previous.getCount();

                if (addedCount <= 0) {
                    continue;
                }

                addedStack = current.copyWithCount(addedCount);
            } else {
                addedStack = current.copy();
            }

            InventoryChange change = new InventoryChange(slot, previous, current, addedStack);
            DiagnosticLog.event(
                    "inventory_change_detected",
                    "slot", slot,
                    "previous_item", DiagnosticLog.describeItem(previous),
                    "current_item", DiagnosticLog.describeItem(current),
                    "added_item", DiagnosticLog.describeItem(addedStack),
                    "client", (Supplier<Object>) DiagnosticLog::describeClient,
                    "menu", (Supplier<Object>) DiagnosticLog::describeMenu
            );
            return Optional.of(change);
        }

        return Optional.empty();
    }

    public static CompletableFuture<ItemStack> waitForChangedItem(InventorySnapshot snapshot) {
        return waitForChangedItem(snapshot, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS);
    }

    public static CompletableFuture<ItemStack> waitForChangedItem(InventorySnapshot snapshot, int timeoutTicks) {
        return waitForInventoryChange(snapshot, timeoutTicks)
                .thenApply(InventoryChange::addedStack);
    }

    public static CompletableFuture<InventoryChange> waitForInventoryChange(InventorySnapshot snapshot) {
        return waitForInventoryChange(snapshot, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS);
    }

    /**
     * Polls findInventoryChange through the scheduler; what happens at the timeout is up to
     * ClientTaskScheduler.waitForValue, which receives the description string.
     */
    public static CompletableFuture<InventoryChange> waitForInventoryChange(InventorySnapshot snapshot, int timeoutTicks) {
        return ClientTaskScheduler.waitForValue(
                () -> findInventoryChange(snapshot),
                timeoutTicks,
                "the player inventory to receive an item"
        );
    }

    private static Inventory playerInventory() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            throw new IllegalStateException("Cannot inspect inventory without a client player");
        }
        return client.player.getInventory();
    }

    /**
     * Empty slots are skipped, but each entry keeps its real slot index, so the indices can have
     * gaps.
     */
    private static JsonArray describeInventory(List<ItemStack> stacks) {
        JsonArray result = new JsonArray();

        for (int slot = 0; slot < stacks.size(); slot++) {
            ItemStack stack = stacks.get(slot);
            if (stack.isEmpty()) {
                continue;
            }

            JsonObject entry = new JsonObject();
            entry.addProperty("slot", slot);
            entry.add("item", DiagnosticLog.describeItem(stack));
            result.add(entry);
        }

        return result;
    }

    /**
     * Holds an immutable copy of the 36 captured stacks; only this class's own code can create one
     * or read individual slots.
     */
    public static final class InventorySnapshot {
        private final List<ItemStack> stacks;

        private InventorySnapshot(List<ItemStack> stacks) {
            this.stacks = List.copyOf(stacks);
        }

        private int size() {
            return stacks.size();
        }

        /**
         * Checks whether any of the snapshot's slots was empty when it was taken, not the live
         * inventory.
         */
        public boolean isFull() {
            return stacks.stream().noneMatch(ItemStack::isEmpty);
        }

        private ItemStack stackAt(int slot) {
            return stacks.get(slot);
        }
    }

    /**
     * All three stacks are copied when a change is created and again on every read, so callers can
     * neither change a stored stack nor see later changes to the live ones.
     */
    public record InventoryChange(
            int slot,
            ItemStack previousStack,
            ItemStack currentStack,
            ItemStack addedStack
    ) {
        public InventoryChange {
            previousStack = previousStack.copy();
            currentStack = currentStack.copy();
            addedStack = addedStack.copy();
        }

        @Override
        public ItemStack previousStack() {
            return previousStack.copy();
        }

        @Override
        public ItemStack currentStack() {
            return currentStack.copy();
        }

        @Override
        public ItemStack addedStack() {
            return addedStack.copy();
        }
    }
}

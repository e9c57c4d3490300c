/*
 * Applies a planned Housing custom menu from JSON instructions and also deletes, renames and
 * pre-creates menus. readPlan turns the instructions into an immutable MenuPlan, throwing on the
 * first bad field, and validateMenuChange uses it to reject a change before any screen opens.
 * applyMenu then chains futures in a fixed order: creative mode, open or create the menu's
 * settings, set its rows, build the wanted stacks, open the free-form editor and check its size,
 * rewrite the slots that differ, return to settings, and write click actions in the preview. Every
 * step waits for the one before it, so no two clicks overlap. State between steps lives only in
 * per-call sets and one-element arrays that the lambdas capture.
 */
package com.fenvavex.housingstudio.client.importing;

import com.fenvavex.housingstudio.client.SyncStatusReporter;
import com.fenvavex.housingstudio.client.exporting.ExportingUtils;
import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.CreativeInventory;
import com.fenvavex.housingstudio.client.util.CustomMenus;
import com.fenvavex.housingstudio.client.util.DiagnosticLog;
import com.fenvavex.housingstudio.client.util.ItemTextUtils;
import com.fenvavex.housingstudio.client.util.MenuSequence;
import com.fenvavex.housingstudio.client.util.MenuUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Brings a Housing custom menu in line with the plan: its size, the item in
 * every slot of the free-form editor, and the click actions of the slots that
 * need them.
 */
public final class MenuImporting {

    // Ticks to wait for a created or placed stack to show up.
    private static final int ITEM_SETTLE_TICKS = 5;

    /**
     * Never instantiated; every member is static.
     */
    private MenuImporting() {
    }

    /** One desired menu slot after validation. */
    private record DesiredSlot(int position, JsonObject item, JsonArray actions) {
    }

    /** Everything one menu change needs, validated before anything runs. */
    private record MenuPlan(String name, int rows, Map<Integer, DesiredSlot> slots,
                            Set<Integer> actionSlots) {
    }

    /** Validates a menu change before any Housing screen opens. */
    static void validateMenuChange(String operation, JsonObject instructions) {
        // The type is compared ignoring case, so "Menu" passes, and the target name is checked for
        // every operation, including delete.
        JsonObject target = instructions.getAsJsonObject("target");
        if (!target.has("type") || !target.get("type").getAsString().equalsIgnoreCase("menu")) {
            throw new IllegalArgumentException(operation + " may only target a menu");
        }
        CustomMenus.validateName(requiredString(target, "name"));
        // A delete needs only the target name and a rename also needs a valid new_name; any other
        // operation falls through to a full plan read.
        if (operation.equals("delete_menu")) {
            return;
        }
        if (operation.equals("rename_menu")) {
            CustomMenus.validateName(requiredString(instructions, "new_name"));
            return;
        }
        // The plan is built only for the exceptions it throws and is then discarded; applyMenu
        // reads it again.
        readPlan(instructions);
    }

    /**
     * Positions are 0-based internally but 1-based in messages. For example, with rows 3 the valid
     * positions are 0 to 26, and position 27 fails as "Menu slot 28 is outside a 3-row menu".
     */
    private static MenuPlan readPlan(JsonObject instructions) {
        String name = CustomMenus.normalizeName(
                requiredString(instructions.getAsJsonObject("target"), "name"));
        // requiredInt rejects fractions and non-numbers; validateRows then applies the allowed
        // range before rows is used to bound slot positions.
        int rows = requiredInt(instructions, "rows");
        CustomMenus.validateRows(rows);
        if (!instructions.has("slots") || !instructions.get("slots").isJsonArray()) {
            throw new IllegalArgumentException("Menu changes must list their slots");
        }

        // The TreeMap keeps slots in position order and keys the duplicate check, so a second
        // entry for the same slot fails instead of overwriting the first.
        Map<Integer, DesiredSlot> slots = new TreeMap<>();
        for (JsonElement element : instructions.getAsJsonArray("slots")) {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("Every menu slot must be an object");
            }
            JsonObject entry = element.getAsJsonObject();
            int position = requiredInt(entry, "slot");
            if (position < 0 || position >= rows * 9) {
                throw new IllegalArgumentException("Menu slot " + (position + 1) + " is outside a "
                        + rows + "-row menu");
            }
            if (slots.containsKey(position)) {
                throw new IllegalArgumentException("Menu slot " + (position + 1) + " is listed twice");
            }
            if (!entry.has("item") || !entry.get("item").isJsonObject()) {
                throw new IllegalArgumentException("Menu slot " + (position + 1) + " has no item");
            }
            JsonObject item = entry.getAsJsonObject("item");
            ItemImporting.validateMenuItem(item);
            // A missing or non-array actions field becomes an empty array rather than an error, so
            // that slot gets no actions written unless it is listed in write_action_slots.
            JsonArray actions = entry.has("actions") && entry.get("actions").isJsonArray()
                    ? entry.getAsJsonArray("actions") : new JsonArray();
            ImportingHandler.validateReplacements(actions);
            ImportingHandler.validateMenuSlotRules(actions);
            slots.put(position, new DesiredSlot(position, item, actions));
        }

        // write_action_slots lists slots whose actions are written even if their
        // item is unchanged; positions without a planned slot are ignored.
        Set<Integer> actionSlots = new TreeSet<>();
        // Each entry must be a JSON number, but a number that names no planned slot is dropped
        // without error, so actionSlots is always a subset of the keys of slots.
        if (instructions.has("write_action_slots")) {
            if (!instructions.get("write_action_slots").isJsonArray()) {
                throw new IllegalArgumentException("write_action_slots must be an array");
            }
            for (JsonElement element : instructions.getAsJsonArray("write_action_slots")) {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("write_action_slots entries must be slot numbers");
                }
                int position = element.getAsInt();
                if (slots.containsKey(position)) {
                    actionSlots.add(position);
                }
            }
        }
        return new MenuPlan(name, rows, slots, actionSlots);
    }

    /**
     * An invalid plan comes back as a failed future rather than a thrown exception, so callers see
     * every failure the same way.
     */
    public static CompletableFuture<Void> applyMenu(JsonObject instructions) {
        MenuPlan plan;
        try {
            plan = readPlan(instructions);
        } catch (RuntimeException invalid) {
            return CompletableFuture.failedFuture(invalid);
        }
        String label = "Menu '" + plan.name() + "'";
        SyncStatusReporter.stage("opening_menu");
        SyncStatusReporter.log("Opening menu if it already exists: " + plan.name());

        // openOrCreateSettings yields whether the menu already existed, and that flag decides only
        // the log line below.
        return ItemImporting.ensureCreativeMode().thenCompose(ignored -> CustomMenus.openOrCreateSettings(plan.name()))
                .thenCompose(existed -> {
                    if (!existed) SyncStatusReporter.log("Created menu: " + plan.name());
                    SyncStatusReporter.stage("menu_size");
                    return CustomMenus.setRows(plan.rows());
                })
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(() -> buildDesiredStacks(plan)))
                // The editor is entered in every run, even one whose slot list is empty.
                .thenCompose(desired -> {
                    SyncStatusReporter.stage("menu_layout");
                    // requireRows runs after the editor has loaded and before any slot is touched,
                    // so a size mismatch fails with no item moved.
                    return CustomMenus.openFreeFormEditor()
                            .thenCompose(ignored -> MenuUtils.waitForMenuLoaded())
                            .thenCompose(ignored -> requireRows(plan.rows()))
                            .thenCompose(ignored -> rewriteLayout(plan, desired));
                })
                .thenCompose(touched -> CustomMenus.closeToSettings().thenApply(ignored -> touched))
                .thenCompose(touched -> {
                    // The slots to write are the explicitly requested ones plus each rewritten
                    // slot that has actions. For example, write_action_slots [2] and rewritten {2,
                    // 5, 7}, where 7 has no actions, gives {2, 5}; the TreeSet removes duplicates
                    // and sorts the slots in ascending order.
                    Set<Integer> actionSlots = new TreeSet<>(plan.actionSlots());
                    for (int position : touched) {
                        DesiredSlot desired = plan.slots().get(position);
                        if (desired != null && !desired.actions().isEmpty()) actionSlots.add(position);
                    }
                    // With nothing to write, the preview is never opened, but the final closeAll
                    // still runs.
                    if (actionSlots.isEmpty()) return CompletableFuture.completedFuture(null);
                    SyncStatusReporter.stage("menu_actions");
                    SyncStatusReporter.log("Writing the click actions of " + actionSlots.size()
                            + " slot" + (actionSlots.size() == 1 ? "" : "s") + " in " + label);
                    return CustomMenus.openPreview().thenCompose(ignored ->
                            writeSlotActions(plan, new ArrayList<>(actionSlots), 0, label));
                })
                .thenCompose(ignored -> CustomMenus.closeAll());
    }

    /** Checks that the editor has the requested number of rows before changing slots. */
    private static CompletableFuture<Void> requireRows(int rows) {
        // The row count is read on the client thread; a mismatch fails the chain with both numbers
        // in the message.
        return ClientTaskScheduler.runOnClientThread(() -> {
            int actual = CustomMenus.openChestRows();
            if (actual != rows) {
                throw new IllegalStateException("The menu editor has " + actual + " rows after asking Housing for " + rows);
            }
        });
    }

    /**
     * Only planned slots get an entry, so a missing key in the result means that slot should be
     * empty.
     */
    private static Map<Integer, ItemStack> buildDesiredStacks(MenuPlan plan) {
        Map<Integer, ItemStack> stacks = new TreeMap<>();
        for (DesiredSlot desired : plan.slots().values()) {
            try {
                stacks.put(desired.position(), ItemImporting.buildMenuItem(desired.item()));
            } catch (RuntimeException invalid) {
                throw new IllegalArgumentException("Menu slot " + (desired.position() + 1)
                        + ": " + invalid.getMessage(), invalid);
            }
        }
        return stacks;
    }

    /**
     * Rewrites only the slots whose item differs from the plan and returns the
     * slots that were rewritten.
     */
    private static CompletableFuture<Set<Integer>> rewriteLayout(MenuPlan plan, Map<Integer, ItemStack> desired) {
        // touched is filled by the lambdas as the chain runs and is read only in the final
        // thenApply, after every slot step has finished.
        Set<Integer> touched = new TreeSet<>();
        int size = plan.rows() * 9;
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        // Each slot step is chained onto the previous one, so the steps run strictly in order, and
        // each reads the slot's contents when it starts, not when the loop builds it.
        for (int position = 0; position < size; position++) {
            int current = position;
            chain = chain.thenCompose(ignored -> {
                ItemStack inGame = MenuUtils.stackAtSlot(current).orElse(ItemStack.EMPTY);
                ItemStack wanted = desired.get(current);
                // A matching slot is skipped without a progress report and is not added to
                // touched.
                if (sameMenuItem(inGame, wanted)) return CompletableFuture.completedFuture(null);
                touched.add(current);
                SyncStatusReporter.progress("menu_layout", current + 1,
                        size, "Setting menu slot " + (current + 1));
                // An occupied slot is emptied first. When the plan wants nothing there, that
                // removal is the whole step: stone in a slot the plan omits is removed and the
                // slot counted as touched. An empty slot that wants an item only gets a placement.
                CompletableFuture<Void> cleared = inGame.isEmpty()
                        ? CompletableFuture.completedFuture(null) : removeMenuItem(current);
                return wanted == null ? cleared
                        : cleared.thenCompose(unused -> placeMenuItem(current, wanted));
            });
        }
        return chain.thenApply(ignored -> {
            SyncStatusReporter.log(touched.isEmpty()
                    ? "Every slot of the menu already matched the website"
                    : "Rewrote " + touched.size() + " menu slot" + (touched.size() == 1 ? "" : "s"));
            return touched;
        });
    }

    /**
     * Whether the slot already holds what the plan wants: the same item, count,
     * name and lore as Housing text, and item model. A slot that should be empty
     * matches only an empty slot.
     */
    static boolean sameMenuItem(ItemStack inGame, ItemStack wanted) {
        // Only the item, count, name and lore as Housing text, and the item model are compared; a
        // difference in any other component still counts as a match.
        if (wanted == null || wanted.isEmpty()) return inGame.isEmpty();
        if (inGame.isEmpty()) return false;
        return inGame.getItem() == wanted.getItem()
                && inGame.getCount() == wanted.getCount()
                && housingName(inGame).equals(housingName(wanted))
                && housingLore(inGame).equals(housingLore(wanted))
                && Objects.equals(inGame.get(DataComponents.ITEM_MODEL), wanted.get(DataComponents.ITEM_MODEL));
    }

    private static String housingName(ItemStack stack) {
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        // An absent custom name compares as the empty string.
        return name == null ? "" : ItemTextUtils.toHousingText(name);
    }

    private static List<String> housingLore(ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        // An absent lore compares as an empty list; lines are compared in order.
        return lore == null ? List.of() : lore.lines().stream().map(ItemTextUtils::toHousingText).toList();
    }

    /**
     * Picks up a menu slot's item, parks it in an empty inventory slot and
     * deletes it from there.
     */
    private static CompletableFuture<Void> removeMenuItem(int position) {
        // The inventory slot the item was parked in.
        int[] stash = {-1};
        // The slot is clicked only if it holds something, and the step waits until the cursor
        // carries the stack. The stack is dropped into the first empty exposed inventory slot and
        // deleted there; that index is kept in stash because the lambdas need an effectively final
        // holder.
        return MenuUtils.clickSlotMatching(position, MenuUtils.ClickType.LEFT, stack -> !stack.isEmpty())
                .thenCompose(ignored -> ClientTaskScheduler.waitUntil(
                        () -> MenuUtils.containerMenu().map(handler -> !handler.getCarried().isEmpty()).orElse(false),
                        ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS, "the item from menu slot " + (position + 1) + " to be picked up"))
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(() -> firstEmptyInventorySlot("remove")))
                .thenCompose(inventorySlot -> {
                    // Set here and read by the delete step that follows.
                    stash[0] = inventorySlot;
                    return MenuUtils.placeCarriedStackInPlayerSlot(inventorySlot);
                })
                .thenCompose(ignored -> CreativeInventory.delete(stash[0], null, "menu_item_removed"))
                .thenCompose(ignored -> ClientTaskScheduler.waitTicks(2));
    }

    /**
     * The item is created in an empty inventory slot, checked after ITEM_SETTLE_TICKS, picked up,
     * placed in the menu slot, and checked again. source holds the created slot index between the
     * stages.
     */
    private static CompletableFuture<Void> placeMenuItem(int position, ItemStack wanted) {
        int[] source = {-1};
        return ClientTaskScheduler.runOnClientThread(() -> {
                    AbstractContainerMenu handler = MenuUtils.containerMenu()
                            .orElseThrow(() -> new IllegalStateException("The menu editor closed while placing items"));
                    // Creation is refused before anything is made if the cursor already holds a
                    // stack.
                    if (!handler.getCarried().isEmpty()) {
                        throw new IllegalStateException("Refusing to create a menu item while the cursor holds an item");
                    }
                })
                .thenCompose(ignored -> CreativeInventory.create(() -> firstEmptyInventorySlot("place"),
                        wanted, "menu_item_created"))
                .thenCompose(inventorySlot -> {
                    source[0] = inventorySlot;
                    return ClientTaskScheduler.waitTicks(ITEM_SETTLE_TICKS);
                })
                // Check the created stack before moving it into the menu.
                .thenCompose(ignored -> ClientTaskScheduler.runOnClientThread(() -> {
                    Minecraft client = Minecraft.getInstance();
                    if (client.player == null) {
                        throw new IllegalStateException("Player disconnected while placing menu items");
                    }
                    // Only the item type decides success here; name or lore differences go to
                    // reportChangedFormatting as warnings.
                    ItemStack created = client.player.getInventory().getItem(source[0]);
                    if (created.isEmpty() || created.getItem() != wanted.getItem()) {
                        throw new IllegalStateException("The server rejected the item for menu slot "
                                + (position + 1));
                    }
                    reportChangedFormatting("created", position, wanted, created);
                }))
                .thenCompose(ignored -> MenuUtils.clickPlayerInventorySlot(source[0], MenuUtils.ClickType.LEFT))
                .thenCompose(ignored -> ClientTaskScheduler.waitUntil(
                        () -> MenuUtils.containerMenu().map(handler -> !handler.getCarried().isEmpty()).orElse(false),
                        ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS, "the item for menu slot " + (position + 1) + " to be picked up"))
                .thenCompose(ignored -> MenuUtils.placeCarriedStackInMenuSlot(position))
                .thenCompose(ignored -> ClientTaskScheduler.waitTicks(ITEM_SETTLE_TICKS))
                .thenCompose(ignored -> ClientTaskScheduler.runOnClientThread(() -> {
                    AbstractContainerMenu handler = MenuUtils.containerMenu()
                            .orElseThrow(() -> new IllegalStateException("The menu editor closed while placing items"));
                    ItemStack placed = MenuUtils.stackAtSlot(position).orElse(ItemStack.EMPTY);
                    // The cursor must be empty and the slot must hold the wanted item type. A
                    // stack left on the cursor after the placement counts as a failure.
                    if (!handler.getCarried().isEmpty() || placed.isEmpty()
                            || placed.getItem() != wanted.getItem()) {
                        throw new IllegalStateException("Housing did not keep the item placed in menu slot "
                                + (position + 1));
                    }
                    reportChangedFormatting("placed in the menu", position, wanted, placed);
                }));
    }

    /**
     * Returns at once when name and lore match. Otherwise it warns once for the name and once for
     * each differing lore line.
     */
    private static void reportChangedFormatting(String stage, int position, ItemStack wanted, ItemStack actual) {
        String wantedName = housingName(wanted);
        String actualName = housingName(actual);
        List<String> wantedLore = housingLore(wanted);
        List<String> actualLore = housingLore(actual);
        if (wantedName.equals(actualName) && wantedLore.equals(actualLore)) return;
        String slot = "menu slot " + (position + 1);
        if (!wantedName.equals(actualName)) {
            SyncStatusReporter.warning("Hypixel changed the name of " + slot
                    + " once the item was " + stage + ": '" + wantedName
                    + "' came back as '" + actualName + "'");
        }
        for (int line = 0; line < Math.max(wantedLore.size(), actualLore.size()); line++) {
            String wantedLine = line < wantedLore.size() ? wantedLore.get(line) : "";
            String actualLine = line < actualLore.size() ? actualLore.get(line) : "";
            if (!wantedLine.equals(actualLine)) {
                SyncStatusReporter.warning("Hypixel changed lore line " + (line + 1)
                        + " of " + slot + " once the item was " + stage + ": '"
                        + wantedLine + "' came back as '" + actualLine + "'");
            }
        }
        // Both stacks are converted for the diagnostic entry, and a failure there is swallowed.
        try {
            DiagnosticLog.event("menu_item_formatting_changed", "stage", stage,
                    "slot", position + 1,
                    "wanted", ExportingUtils.itemStackToNBT(wanted),
                    "actual", ExportingUtils.itemStackToNBT(actual));
        } catch (RuntimeException ignored) {
            // The diagnostic entry is best effort; the warnings above were already reported.
        }
    }

    /**
     * The purpose word ("remove" or "place") only fills in the error message; the lowest listed
     * empty slot is used.
     */
    private static int firstEmptyInventorySlot(String purpose) {
        List<Integer> empty = MenuUtils.emptyExposedPlayerSlots();
        if (empty.isEmpty()) {
            throw new IllegalStateException("An empty inventory slot is needed to " + purpose
                    + " menu items; free one and apply again");
        }
        return empty.get(0);
    }

    /** Opens the action editor of each listed slot in turn and writes its actions. */
    private static CompletableFuture<Void> writeSlotActions(MenuPlan plan, List<Integer> positions,
                                                            int index, String label) {
        // Recursion moves through positions one at a time, and each slot starts only after the
        // previous slot's back arrow completes; an index past the end completes the chain.
        if (index >= positions.size()) return CompletableFuture.completedFuture(null);
        int position = positions.get(index);
        DesiredSlot desired = plan.slots().get(position);
        SyncStatusReporter.progress("menu_actions", index + 1,
                positions.size(), "Writing actions for menu slot " + (position + 1));
        // The wait for a new menu is created before the click, so it already exists when the click
        // opens the action editor.
        CompletableFuture<AbstractContainerMenu> actionMenu = MenuUtils.waitForNewMenu();
        return MenuUtils.clickSlotMatching(position, MenuUtils.ClickType.LEFT, stack -> !stack.isEmpty())
                .thenCompose(ignored -> actionMenu)
                .thenCompose(ignored -> ImportingHandler.replaceOpenActionThread(
                        label + " slot " + (position + 1), desired.actions()))
                .thenCompose(ignored -> MenuUtils.clickBottomCenterBackArrow("menu slot actions"))
                .thenCompose(ignored -> writeSlotActions(plan, positions, index + 1, label));
    }

    /**
     * The screen is closed and the delete command sent with the normalized title. The menu's
     * settings are then opened if the menu is present, and requireDeleted fails the future if it
     * still exists.
     */
    public static CompletableFuture<Void> deleteMenu(String name) {
        String title = CustomMenus.normalizeName(name);
        SyncStatusReporter.stage("deleting_menu");
        SyncStatusReporter.log("Deleting menu: " + title);
        return MenuSequence.start().closeScreen().waitTicks(2)
                .command("custommenus delete " + title).waitTicks(2).run()
                // Check that the menu is really gone after the command.
                .thenCompose(ignored -> CustomMenus.openSettingsIfPresent(title))
                .thenAccept(existing -> ImportingHandler.requireDeleted(existing, title));
    }

    /**
     * Names are only normalized here; validateMenuChange is where they are checked.
     */
    public static CompletableFuture<Void> renameMenu(String name, String newName) {
        String title = CustomMenus.normalizeName(name);
        String nextTitle = CustomMenus.normalizeName(newName);
        SyncStatusReporter.stage("renaming_menu");
        SyncStatusReporter.log("Renaming menu " + title + " to " + nextTitle);
        return CustomMenus.openSettings(title)
                .thenCompose(ignored -> CustomMenus.renameOpenMenu(nextTitle))
                .thenCompose(ignored -> CustomMenus.closeAll());
    }

    /**
     * Opens or creates each named menu once; names that differ only in case are
     * handled once.
     */
    static CompletableFuture<Void> ensureMenusExist(Collection<String> names) {
        // An empty collection returns before any stage is reported. The logged count includes
        // names that are later skipped as duplicates.
        if (names.isEmpty()) return CompletableFuture.completedFuture(null);
        SyncStatusReporter.stage("preparing_menus");
        SyncStatusReporter.log("Checking " + names.size() + " new menu" + (names.size() == 1 ? "" : "s"));
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        Set<String> seen = new HashSet<>();
        for (String name : names) {
            String title = CustomMenus.normalizeName(name);
            // Deduplication uses the normalized title lowercased with Locale.ROOT, and the first
            // spelling wins. For example, "Shop" followed by "shop" opens only "Shop".
            if (!seen.add(title.toLowerCase(Locale.ROOT))) continue;
            // Each menu is opened or created and then closed before the next one starts.
            chain = chain.thenCompose(ignored -> CustomMenus.openOrCreateSettings(title)
                    .thenAccept(existed -> SyncStatusReporter.log(existed
                            ? "Menu already exists: " + title : "Created menu: " + title))
                    .thenCompose(unused -> CustomMenus.closeAll()));
        }
        return chain;
    }

    /**
     * Missing, non-primitive and blank values fail. A numeric primitive passes as its text, so 5
     * is read as "5".
     */
    private static String requiredString(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()
                || object.get(key).getAsString().isBlank()) {
            throw new IllegalArgumentException("Menu change is missing '" + key + "'");
        }
        return object.get(key).getAsString();
    }

    /**
     * Only JSON numbers pass, so the string "3" fails; 3.0 is accepted as 3 and 3.5 fails.
     */
    private static int requiredInt(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()
                || !object.get(key).getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Menu change is missing the number '" + key + "'");
        }
        double value = object.get(key).getAsDouble();
        if (!Double.isFinite(value) || value != Math.rint(value)) {
            throw new IllegalArgumentException("'" + key + "' must be a whole number");
        }
        // The cast saturates at the int bounds. For example, 1e10 becomes 2147483647, which then
        // fails the range checks downstream instead of wrapping.
        return (int) value;
    }
}

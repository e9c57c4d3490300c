/*
 * Client-side helpers that find, inspect and click slots in the currently open container menu, and
 * that wait through future chains for a menu to open, settle, change page or update a tooltip.
 * Every lookup starts from containerMenu, which accepts a menu only while the open screen and the
 * player's active container are the same object. menuSlotCount splits the menu's own slots from
 * the player-inventory slots that follow them. Waits poll a supplier through ClientTaskScheduler
 * and count repeated identical content signatures to judge that a menu is stable. Clicks pause,
 * wait for an empty cursor, then re-check the expected menu, slot, item and cursor on the client
 * thread before sending one container input, logging each stage to DiagnosticLog.
 */
package com.fenvavex.housingstudio.client.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MenuUtils {
    /**
     * Number of extra identical signature polls that the stability waits require before they
     * resolve. With 2, the first poll records the signature and two more matching polls bring the
     * counter to 2, so three matching polls in a row are needed.
     */
    public static final int DEFAULT_STABLE_MENU_TICKS = 2;

    /**
     * Pause taken before every validated click, every carried-stack click and every refresh retry,
     * so that consecutive clicks are spaced apart.
     */
    private static final int MIN_CLICK_INTERVAL_TICKS = 2;
    /**
     * Longest wait for an item held on the cursor to clear before a click is validated; after it
     * the wait fails rather than clicking with a held item.
     */
    private static final int CURSOR_CLEAR_TIMEOUT_TICKS = 60;
    /**
     * How many extra attempts clickSlotMatching makes when a click fails because the open menu was
     * replaced, so one call makes at most four attempts.
     */
    private static final int MENU_REFRESH_CLICK_RETRIES = 3;

    private MenuUtils() {
    }

    /**
     * Matches on the item's displayed hover name, ignoring case but not surrounding whitespace,
     * and always uses a left click. It first waits for a matching slot to appear, then clicks the
     * first match once the menu is stable.
     */
    public static CompletableFuture<Void> clickFirstItemByName(String name) {
        return waitAndClickFirstItem(stack -> stack.getHoverName().getString().equalsIgnoreCase(name), ClickType.LEFT,
                ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS);
    }

    /**
     * Like clickFirstItemByName, but the caller supplies both the predicate and the mouse button.
     * The same predicate is checked again at click time, so a stack that stops matching causes a
     * refusal.
     */
    public static CompletableFuture<Void> clickFirstItemMatching(Predicate<ItemStack> predicate, ClickType clickType) {
        return waitAndClickFirstItem(predicate, clickType, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS);
    }

    /**
     * Maps each supported mouse button to a pickup input; the button value 0 or 1 is what is sent
     * with the container input.
     */
    public enum ClickType {
        LEFT(ContainerInput.PICKUP, 0),
        RIGHT(ContainerInput.PICKUP, 1);

        private final ContainerInput actionType;
        private final int button;

        ClickType(ContainerInput actionType, int button) {
            this.actionType = actionType;
            this.button = button;
        }
    }

    /**
     * Immutable copy of one slot: slotId is the slot's index in the menu, and inventoryIndex is
     * its index inside its own container. Empty slots are recorded with the air item id, an empty
     * display name and the stack's count, so callers need no null checks.
     */
    public record SlotSnapshot(int slotId, int inventoryIndex, Identifier itemId, int count, String displayName) {
        public static SlotSnapshot fromSlot(Slot slot) {
            ItemStack stack = slot.getItem();
            Identifier itemId = stack.isEmpty() ? Identifier.withDefaultNamespace("air") : BuiltInRegistries.ITEM.getKey(stack.getItem());
            String displayName = stack.isEmpty() ? "" : stack.getHoverName().getString();
            return new SlotSnapshot(slot.index, slot.getContainerSlot(), itemId, stack.getCount(), displayName);
        }
    }

    /**
     * Bundles a slot snapshot with the stack's tooltip and lore text, as extracted by
     * ItemTextUtils at the moment fromSlot runs.
     */
    public record MenuItemInfo(
            SlotSnapshot slot,
            List<String> tooltipLines,
            List<String> loreLines,
            Map<String, String> tooltipProperties,
            List<ItemTextUtils.ParsedProperty> styledTooltipProperties
    ) {
        /**
         * All text is read from the slot's current stack once. Later changes to the slot are not
         * reflected in the returned record.
         */
        public static MenuItemInfo fromSlot(Slot slot) {
            ItemStack stack = slot.getItem();
            return new MenuItemInfo(
                    SlotSnapshot.fromSlot(slot),
                    ItemTextUtils.tooltipLines(stack),
                    ItemTextUtils.loreLines(stack),
                    ItemTextUtils.tooltipProperties(stack),
                    ItemTextUtils.tooltipParsedProperties(stack)
            );
        }
    }

    /**
     * Returns a menu only when the open screen exposes one and that same object is the player's
     * active container menu. A screen still showing a menu the player has already left, or a
     * missing player, gives empty, so callers never act on a stale menu.
     */
    public static Optional<AbstractContainerMenu> containerMenu() {
        Minecraft client = Minecraft.getInstance();
        Screen screen = client.gui.screen();
        if (!(screen instanceof MenuAccess<?> provider)) {
            return Optional.empty();
        }
        AbstractContainerMenu handler = provider.getMenu();
        if (client.player == null || client.player.containerMenu != handler) {
            return Optional.empty();
        }
        return Optional.of(handler);
    }

    /**
     * Reads the title of any open screen, even one without a menu. It is empty only when no screen
     * is open or the screen has no title.
     */
    public static Optional<String> currentTitle() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            return Optional.empty();
        }
        Component title = screen.getTitle();
        return title == null ? Optional.empty() : Optional.of(title.getString());
    }

    /**
     * Does nothing without a player, or when the active container is the player's own inventory
     * menu, so only an opened container is closed.
     */
    public static void closeActiveServerHandler() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }

        if (client.player.containerMenu == client.player.inventoryMenu) {
            return;
        }
        client.player.closeContainer();
    }

    /**
     * Builds a one-line diagnostic string. It falls back to a short form when no screen is open or
     * the screen has no menu that passes containerMenu's checks.
     */
    public static String describeCurrentMenu() {
        Minecraft client = Minecraft.getInstance();
        Screen screen = client.gui.screen();
        if (screen == null) {
            return "Menu snapshot: no screen is open";
        }

        // Titles are flattened to one line and capped at 100 characters so the log stays readable.
        String title = compactDiagnosticText(currentTitle().orElse("<untitled>"), 100);
        Optional<AbstractContainerMenu> optionalHandler = containerMenu();
        if (optionalHandler.isEmpty()) {
            return "Menu snapshot: title=\"" + title + "\", screen=" + screen.getClass().getSimpleName()
                    + ", no handled menu";
        }

        AbstractContainerMenu handler = optionalHandler.get();
        List<Slot> slots = menuSlots(handler);
        // Only the first 24 occupied menu slots are listed, each as index="name"(item id). For
        // example, with 30 occupied slots the list ends with ", 6 more".
        List<String> visibleItems = slots.stream()
                .filter(Slot::hasItem)
                .limit(24)
                .map(slot -> {
                    ItemStack stack = slot.getItem();
                    return slot.index + "=\"" + compactDiagnosticText(stack.getHoverName().getString(), 70)
                            + "\"(" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ")";
                })
                .toList();
        // The stream is walked a second time to count every occupied slot, because the visible
        // list above is capped.
        long occupiedSlots = slots.stream().filter(Slot::hasItem).count();
        String omitted = occupiedSlots > visibleItems.size()
                ? ", " + (occupiedSlots - visibleItems.size()) + " more"
                : "";
        return "Menu snapshot: title=\"" + title + "\", screen=" + screen.getClass().getSimpleName()
                + ", handler=" + handler.getClass().getSimpleName()
                + ", containerId=" + handler.containerId
                + ", menuSlots=" + slots.size()
                + ", occupied=" + occupiedSlots
                + ", visible=[" + String.join(", ", visibleItems) + omitted + "]";
    }

    /**
     * Collapses runs of whitespace into one space and trims the result. A longer text keeps
     * maxLength - 1 characters plus an ellipsis, so a 150-character title with a limit of 100
     * becomes 99 characters followed by the ellipsis. A null value becomes an empty string.
     */
    private static String compactDiagnosticText(String value, int maxLength) {
        String compact = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        if (compact.length() <= maxLength) {
            return compact;
        }
        return compact.substring(0, Math.max(0, maxLength - 1)) + "…";
    }

    public static CompletableFuture<AbstractContainerMenu> waitForMenu() {
        return waitForMenu(ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS);
    }

    /**
     * Resolves with the first menu that containerMenu accepts, without waiting for its contents to
     * settle.
     */
    public static CompletableFuture<AbstractContainerMenu> waitForMenu(int timeoutTicks) {
        return ClientTaskScheduler.waitForValue(MenuUtils::containerMenu, timeoutTicks, "a handled menu to open");
    }

    /**
     * The title is tested only while containerMenu accepts a menu, and the predicate receives the
     * raw screen title, with no trimming or case folding.
     */
    public static CompletableFuture<AbstractContainerMenu> waitForMenuTitle(Predicate<String> titlePredicate, int timeoutTicks) {
        return ClientTaskScheduler.waitForValue(() -> {
            Optional<AbstractContainerMenu> handler = containerMenu();
            if (handler.isEmpty()) {
                return Optional.empty();
            }
            Optional<String> title = currentTitle();
            return title.isPresent() && titlePredicate.test(title.get()) ? handler : Optional.empty();
        }, timeoutTicks, "a menu title matching predicate");
    }

    /**
     * Waits for any open menu, then waits until its serialized contents are stable.
     */
    public static CompletableFuture<AbstractContainerMenu> waitForMenuLoaded() {
        // Uses the default stability count and the scheduler's default timeout.
        return waitForMenuLoaded(DEFAULT_STABLE_MENU_TICKS, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS);
    }

    /**
     * Waits for a menu instance different from the menu that was open when the wait began.
     */
    public static CompletableFuture<AbstractContainerMenu> waitForNewMenu() {
        // The previous menu is captured when this method is called, not when the returned future
        // starts polling. Callers should therefore call it before the action that opens the new
        // menu, or right after it, before the menu swaps.
        return waitForNewMenu(DEFAULT_STABLE_MENU_TICKS, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS);
    }

    /**
     * The menu open at call time is remembered both as an object and by containerId; -1 means none
     * was open, so any menu counts as new. The single-element arrays hold state that the polling
     * lambda changes between calls.
     */
    public static CompletableFuture<AbstractContainerMenu> waitForNewMenu(int stableTicks, int timeoutTicks) {
        Optional<AbstractContainerMenu> previousHandler = containerMenu();
        int previousSyncId = previousHandler.map(handler -> handler.containerId).orElse(-1);
        AbstractContainerMenu previousInstance = previousHandler.orElse(null);
        String[] lastSignature = {null};
        int[] stableFor = {0};
        return ClientTaskScheduler.waitForValue(() -> {
            Optional<AbstractContainerMenu> handler = containerMenu();
            // A closed menu resets the stability count, so a brief close between two menus does
            // not carry over an earlier signature.
            if (handler.isEmpty()) {
                lastSignature[0] = null;
                stableFor[0] = 0;
                return Optional.empty();
            }

            AbstractContainerMenu current = handler.get();
            // A menu counts as old if it is the same object or reuses the old containerId, so a
            // reopened menu with the old id is still treated as the old one.
            boolean sameInstance = previousInstance != null && current == previousInstance;
            boolean sameSyncId = previousSyncId >= 0 && current.containerId == previousSyncId;
            if (sameInstance || sameSyncId) {
                lastSignature[0] = null;
                stableFor[0] = 0;
                return Optional.empty();
            }

            // Stability is judged on the full signature, including containerId and slot count, so
            // a menu swap restarts the count even when the contents look the same.
            String signature = menuSignature(current);
            if (signature.equals(lastSignature[0])) {
                stableFor[0]++;
            } else {
                stableFor[0] = 0;
                lastSignature[0] = signature;
            }
            // A negative stableTicks is treated as zero, so the first poll of a new menu resolves
            // it.
            return stableFor[0] >= Math.max(0, stableTicks) ? Optional.of(current) : Optional.empty();
        }, timeoutTicks, "a new menu to open and stabilize");
    }

    /**
     * Same stability counting as waitForNewMenu, but any open menu qualifies, including the one
     * already open at call time.
     */
    public static CompletableFuture<AbstractContainerMenu> waitForMenuLoaded(int stableTicks, int timeoutTicks) {
        String[] lastSignature = {null};
        int[] stableFor = {0};
        return ClientTaskScheduler.waitForValue(() -> {
            Optional<AbstractContainerMenu> handler = containerMenu();
            if (handler.isEmpty()) {
                lastSignature[0] = null;
                stableFor[0] = 0;
                return Optional.empty();
            }

            String signature = menuSignature(handler.get());
            if (signature.equals(lastSignature[0])) {
                stableFor[0]++;
            } else {
                stableFor[0] = 0;
                lastSignature[0] = signature;
            }
            return stableFor[0] >= Math.max(0, stableTicks) ? handler : Optional.empty();
        }, timeoutTicks, "menu contents to stabilize");
    }

    /**
     * Returns a serialized signature of the currently visible handled-menu contents.
     * Player-inventory slots are deliberately excluded so pagination ignores inventory-only changes.
     */
    public static String currentMenuContentSignature() {
        // Returns an empty string when no menu is open, so a signature captured with no menu open
        // never equals any real signature, even a menu of all-empty slots.
        return containerMenu().map(MenuUtils::menuContentSignature).orElse("");
    }

    /**
     * Waits for pagination to change the menu's visible contents (or its title) away from
     * the pre-click signature and then stabilize.
     */
    public static CompletableFuture<AbstractContainerMenu> waitForMenuContentsChange(
            String previousSignature,
            int stableTicks,
            int timeoutTicks
    ) {
        // Only a chest-style menu can be paged. Both checks throw at once, outside the returned
        // future, so the caller sees the exception directly.
        AbstractContainerMenu initialHandler = containerMenu()
                .orElseThrow(() -> new IllegalStateException("Cannot wait for menu contents without an open menu"));
        if (!(initialHandler instanceof ChestMenu)) {
            throw new IllegalStateException("Cannot wait for pagination in non-container handler "
                    + initialHandler.getClass().getSimpleName());
        }
        int initialSyncId = initialHandler.containerId;
        String initialTitle = currentTitle().orElse("");
        // The page counter is stripped from the starting title, giving the base that every later
        // page must keep.
        String expectedTitle = paginationBaseTitle(initialTitle);
        String[] lastSignature = {null};
        int[] stableFor = {0};
        return ClientTaskScheduler.waitForValue(() -> {
            Optional<AbstractContainerMenu> handler = containerMenu();
            if (handler.isEmpty()) {
                lastSignature[0] = null;
                stableFor[0] = 0;
                return Optional.empty();
            }

            AbstractContainerMenu current = handler.get();
            if (!(current instanceof ChestMenu)) {
                throw new IllegalStateException("Pagination opened unsupported handler "
                        + current.getClass().getSimpleName());
            }
            String currentBaseTitle = paginationBaseTitle(currentTitle().orElse(""));
            // A different base title means the click left the paged menu, so polling stops with an
            // exception instead of waiting for the timeout.
            if (!paginationTitlesMatch(expectedTitle, currentBaseTitle)) {
                throw new IllegalStateException("Pagination unexpectedly changed the menu from '"
                        + expectedTitle + "' to '" + currentBaseTitle + "'");
            }
            // handlerChanged and titleChanged tell whether the page was swapped for a new menu
            // object or retitled, as opposed to still being the pre-click menu.
            boolean handlerChanged = current != initialHandler
                    || current.containerId != initialSyncId;
            boolean titleChanged = !currentTitle().orElse("").trim().equalsIgnoreCase(initialTitle.trim());
            // While the pre-click menu is still shown with an item on the cursor, the click has
            // not been processed, so the poll waits and resets its count.
            if (!handlerChanged && !titleChanged && !current.getCarried().isEmpty()) {
                lastSignature[0] = null;
                stableFor[0] = 0;
                return Optional.empty();
            }

            String signature = menuContentSignature(current);
            // Contents identical to the pre-click signature under an unchanged title mean the page
            // has not turned yet. A changed title alone is enough, even when the slot contents
            // repeat.
            if (signature.equals(previousSignature) && !titleChanged) {
                lastSignature[0] = null;
                stableFor[0] = 0;
                return Optional.empty();
            }
            // Once the page differs, it must also keep the same signature across the required
            // number of polls, because servers can fill a page over several updates.
            if (signature.equals(lastSignature[0])) {
                stableFor[0]++;
            } else {
                lastSignature[0] = signature;
                stableFor[0] = 0;
            }
            return stableFor[0] >= Math.max(0, stableTicks) ? Optional.of(current) : Optional.empty();
        }, timeoutTicks, "menu contents to change and stabilize");
    }

    /**
     * Removes one page counter of the form "(n/m)" from the start or end, spaces allowed around
     * the slash, then trims and lowercases. For example, "(2/5) Houses" and "Houses (2 / 5)" both
     * become "houses".
     */
    private static String paginationBaseTitle(String title) {
        return title == null ? "" : title
                .replaceFirst("^\\(\\d+\\s*/\\s*\\d+\\)\\s*", "")
                .replaceFirst("\\s*\\(\\d+\\s*/\\s*\\d+\\)$", "")
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Base titles match when equal, or when either one ends in a truncation marker and its
     * remaining prefix begins the other. This covers long titles that are cut off on one page but
     * not on another.
     */
    private static boolean paginationTitlesMatch(String expectedTitle, String currentTitle) {
        if (expectedTitle.equals(currentTitle)) {
            return true;
        }

        String expectedPrefix = truncatedTitlePrefix(expectedTitle);
        if (expectedPrefix != null && currentTitle.startsWith(expectedPrefix)) {
            return true;
        }

        String currentPrefix = truncatedTitlePrefix(currentTitle);
        return currentPrefix != null && expectedTitle.startsWith(currentPrefix);
    }

    /**
     * Returns the text before a trailing "..." or "…", with trailing spaces removed, only when it
     * is at least 12 characters long. For example, "my very long menu..." gives "my very long
     * menu" with 17 characters, while "houses..." gives null, so short prefixes cannot match
     * unrelated titles.
     */
    private static String truncatedTitlePrefix(String title) {
        String prefix;
        if (title.endsWith("...")) {
            prefix = title.substring(0, title.length() - 3).stripTrailing();
        } else if (title.endsWith("…")) {
            prefix = title.substring(0, title.length() - 1).stripTrailing();
        } else {
            return null;
        }
        return prefix.length() >= 12 ? prefix : null;
    }

    /**
     * Looks the item up through ItemPredicates.item and waits for a matching slot within the
     * menu's own slots.
     */
    public static CompletableFuture<SlotSnapshot> waitForSlot(Item item, int timeoutTicks) {
        return waitForSlot(ItemPredicates.item(item), timeoutTicks);
    }

    /**
     * Looks the item id up through ItemPredicates.itemId, with the same wait as the Item overload.
     */
    public static CompletableFuture<SlotSnapshot> waitForSlot(String itemId, int timeoutTicks) {
        return waitForSlot(ItemPredicates.itemId(itemId), timeoutTicks);
    }

    /**
     * Each poll rescans the menu slots and resolves with a snapshot of the first non-empty match.
     * The future does not hold a live slot.
     */
    public static CompletableFuture<SlotSnapshot> waitForSlot(Predicate<ItemStack> predicate, int timeoutTicks) {
        return ClientTaskScheduler.waitForValue(() -> firstMenuSlot(predicate).map(SlotSnapshot::fromSlot), timeoutTicks,
                "a matching menu slot");
    }

    /**
     * Covers only occupied menu slots, leaving out player-inventory slots, in handler slot order.
     */
    public static List<MenuItemInfo> menuItemInfo() {
        return menuSlots().stream()
                .filter(Slot::hasItem)
                .map(MenuItemInfo::fromSlot)
                .toList();
    }

    /**
     * The range check covers every handler slot, player-inventory slots included. An index out of
     * range or no open menu gives empty rather than an exception.
     */
    public static Optional<ItemStack> stackAtSlot(int slotId) {
        return containerMenu().flatMap(handler -> slotId >= 0 && slotId < handler.slots.size()
                ? Optional.of(handler.getSlot(slotId).getItem())
                : Optional.empty());
    }

    /**
     * Gives an empty list when the slot is missing or no menu is open, so callers can stream the
     * result without a null check.
     */
    public static List<String> slotTooltipLines(int slotId) {
        return stackAtSlot(slotId).map(ItemTextUtils::tooltipLines).orElseGet(List::of);
    }

    public static List<String> slotLoreLines(int slotId) {
        return stackAtSlot(slotId).map(ItemTextUtils::loreLines).orElseGet(List::of);
    }

    /**
     * The selected entry of a cycling button is the first tooltip line that begins with the ➠
     * marker once trimmed. For example, "  ➠ Random " yields "Random". Marker lines with no text
     * after them are skipped.
     */
    public static Optional<String> selectedCyclingOption(int slotId) {
        return slotTooltipLines(slotId).stream()
                .map(String::trim)
                .filter(line -> line.startsWith("➠"))
                .map(line -> line.substring(1).trim())
                .filter(value -> !value.isEmpty())
                .findFirst();
    }

    /**
     * Checks its arguments up front and returns failed futures rather than throwing. The recursive
     * overload then clicks until the target is selected, the options repeat or maxClicks is used
     * up.
     */
    public static CompletableFuture<Void> selectCyclingOption(int slotId, String targetOption, int maxClicks, Predicate<ItemStack> expectedItem) {
        if (targetOption == null || targetOption.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Cycling option target cannot be blank"));
        }
        if (maxClicks < 1) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Cycling option maxClicks must be at least 1"));
        }
        // The target is trimmed once here, and each recursion shares one fresh set of options
        // already seen.
        return selectCyclingOption(slotId, targetOption.trim(), maxClicks, 0, new HashSet<>(), expectedItem);
    }

    public static List<Slot> menuSlots() {
        return containerMenu().map(MenuUtils::menuSlots).orElseGet(List::of);
    }

    /**
     * Keeps slots whose menu index is below menuSlotCount, so this relies on the menu's own slots
     * being numbered before the player-inventory slots. For example, a six-row chest keeps indices
     * 0 to 53.
     */
    public static List<Slot> menuSlots(AbstractContainerMenu handler) {
        int menuSlotCount = menuSlotCount(handler);
        List<Slot> slots = new ArrayList<>();
        for (Slot slot : handler.slots) {
            if (slot.index < menuSlotCount) {
                slots.add(slot);
            }
        }
        return slots;
    }

    public static Optional<Slot> firstMenuSlot(Item item) {
        return firstMenuSlot(ItemPredicates.item(item));
    }

    public static Optional<Slot> firstMenuSlot(String itemId) {
        return firstMenuSlot(ItemPredicates.itemId(itemId));
    }

    /**
     * Checks only occupied menu slots, in handler order, so a match in the player inventory is
     * never returned.
     */
    public static Optional<Slot> firstMenuSlot(Predicate<ItemStack> predicate) {
        return menuSlots().stream()
                .filter(Slot::hasItem)
                .filter(slot -> predicate.test(slot.getItem()))
                .findFirst();
    }

    public static List<Slot> findMenuSlots(Item item) {
        return findMenuSlots(ItemPredicates.item(item));
    }

    public static List<Slot> findMenuSlots(String itemId) {
        return findMenuSlots(ItemPredicates.itemId(itemId));
    }

    /**
     * Returns every occupied menu slot that matches, in handler order, as an unmodifiable list.
     */
    public static List<Slot> findMenuSlots(Predicate<ItemStack> predicate) {
        return menuSlots().stream()
                .filter(Slot::hasItem)
                .filter(slot -> predicate.test(slot.getItem()))
                .toList();
    }

    /**
     * Waits for a stable menu, then clicks only if the slot is an occupied menu slot of a
     * chest-style menu that matches expectedItem. A click refused because the menu was replaced is
     * retried up to MENU_REFRESH_CLICK_RETRIES times.
     */
    public static CompletableFuture<Void> clickSlotMatching(int slotId, ClickType clickType, Predicate<ItemStack> expectedItem) {
        return clickSlotMatchingWithRefreshRetry(slotId, clickType, expectedItem, false, MENU_REFRESH_CLICK_RETRIES);
    }

    /**
     * Clicks a verified non-empty menu slot and then waits for the resulting menu object
     * to become stable.
     */
    public static CompletableFuture<Void> clickSlotMatchingAndWaitForNewMenu(
            int slotId,
            Predicate<ItemStack> expectedItem
    ) {
        // waitForNewMenu is created only after the click future completes, so the menu it
        // remembers as previous is whatever is open at that point. If the server already swapped
        // menus by then, it waits for yet another one.
        return clickSlotMatching(slotId, ClickType.LEFT, expectedItem)
                .thenCompose(ignored -> waitForNewMenu().thenApply(menu -> null));
    }

    /**
     * Clicks the "next page" item and waits for the menu contents to differ
     * from the previous signature.
     */
    public static CompletableFuture<Void> clickNextPageAndWaitForContentsChange(
            int slotId,
            String previousSignature
    ) {
        // The next-page button is identified by its exact hover name, compared ignoring case, so
        // the click is refused if that slot holds anything else.
        return clickNamedAndWaitForContentsChange(slotId, "Left-click for next page!", previousSignature);
    }

    public static CompletableFuture<Void> clickNamedAndWaitForContentsChange(
            int slotId,
            String itemName,
            String previousSignature
    ) {
        // The click is validated against the given name, then the wait compares the new page with
        // previousSignature. That value should come from currentMenuContentSignature taken before
        // the click.
        return clickSlotMatching(slotId, ClickType.LEFT, ItemPredicates.namedIgnoreCase(itemName))
                .thenCompose(ignored -> waitForMenuContentsChange(
                        previousSignature,
                        DEFAULT_STABLE_MENU_TICKS,
                        ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS))
                .thenApply(menu -> null);
    }

    /**
     * Waits for the menu to expose its bottom-center back arrow,
     * then clicks that element and waits for the resulting menu object.
     */
    public static CompletableFuture<Void> clickBottomCenterBackArrow(String context) {
        // A timeout while waiting for the arrow is swallowed by handle, so control always reaches
        // clickPresentBottomCenterBackArrow. That method checks again and fails with a clearer
        // message naming the context.
        return ClientTaskScheduler.waitUntil(
                        () -> bottomCenterBackArrowSlot().isPresent(),
                        ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS,
                        "the " + context + " back arrow")
                .handle((ignored, throwable) -> (Void) null)
                .thenCompose(ignored -> clickPresentBottomCenterBackArrow(context));
    }

    /**
     * The back arrow is expected in the middle column of the last row of menu slots. For 54 slots
     * the id is (53 / 9) * 9 + 4 = 49; for 27 slots it is 22. The slot must hold a plain arrow
     * item.
     */
    private static Optional<Integer> bottomCenterBackArrowSlot() {
        List<Slot> slots = menuSlots();
        if (slots.isEmpty()) {
            return Optional.empty();
        }

        int slotId = ((slots.size() - 1) / 9) * 9 + 4;
        return slots.stream()
                .filter(slot -> slot.index == slotId && slot.hasItem() && slot.getItem().getItem() == Items.ARROW)
                .map(slot -> slot.index)
                .findFirst();
    }

    private static CompletableFuture<Void> clickPresentBottomCenterBackArrow(String context) {
        // Repeats the bottom-center arrow lookup on the client thread, but throws descriptive
        // exceptions instead of returning empty, so the caller sees why leaving failed.
        return ClientTaskScheduler.supplyOnClientThread(() -> {
                    List<Slot> slots = menuSlots();
                    if (slots.isEmpty()) {
                        throw new IllegalStateException("Cannot leave " + context + " because no menu is open");
                    }

                    int slotId = ((slots.size() - 1) / 9) * 9 + 4;
                    return slots.stream()
                            .filter(slot -> slot.index == slotId
                                    && slot.hasItem()
                                    && slot.getItem().getItem() == Items.ARROW)
                            .map(slot -> slot.index)
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException(
                                    "Bottom-center slot " + slotId + " is not the " + context + " back arrow"));
                })
                .thenCompose(slotId -> clickSlotMatchingAndWaitForNewMenu(slotId, stack -> stack.getItem() == Items.ARROW));
    }

    /**
     * Unlike clickSlotMatching, this path allows player-inventory slots and menus that are not
     * chests, and it makes no retry when the menu is replaced.
     */
    public static CompletableFuture<Void> clickHandledSlotMatching(int slotId, ClickType clickType, Predicate<ItemStack> expectedItem) {
        return waitForMenuLoaded().thenCompose(expectedHandler -> clickValidatedSlot(
                expectedHandler,
                slotId,
                clickType.actionType,
                clickType.button,
                false,
                expectedItem
        ));
    }

    private static CompletableFuture<Void> clickSlotMatchingWithRefreshRetry(
            int slotId,
            ClickType clickType,
            Predicate<ItemStack> expectedItem,
            boolean allowEmpty,
            int retriesRemaining
    ) {
        // Each attempt waits for a freshly stable menu, so a retry targets the replacement menu
        // rather than the one that was refused.
        return waitForMenuLoaded().thenCompose(expectedHandler -> clickValidatedSlot(
                expectedHandler,
                slotId,
                clickType.actionType,
                clickType.button,
                true,
                expectedItem,
                allowEmpty
        )).exceptionallyCompose(throwable -> {
            // Only refusals caused by a replaced menu are retried. Empty slots, mismatched items
            // and similar refusals fail at once.
            if (retriesRemaining > 0 && causedByMenuRefresh(throwable)) {
                DiagnosticLog.event("menu_click_retry_after_refresh",
                        "slot_id", slotId,
                        "retries_remaining", retriesRemaining,
                        "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
                return ClientTaskScheduler.waitTicks(MIN_CLICK_INTERVAL_TICKS)
                        .thenCompose(ignored -> clickSlotMatchingWithRefreshRetry(
                                slotId,
                                clickType,
                                expectedItem,
                                allowEmpty,
                                retriesRemaining - 1
                        ));
            }
            return CompletableFuture.failedFuture(throwable);
        });
    }

    /**
     * Walks the whole cause chain because the refusal arrives wrapped by the future machinery. It
     * matches on the message prefix thrown by clickValidatedSlot, so changing that text stops
     * retries from happening.
     */
    private static boolean causedByMenuRefresh(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof IllegalStateException && current.getMessage() != null
                    && current.getMessage().startsWith("The open menu changed before slot ")) {
                return true;
            }
        }
        return false;
    }

    public static CompletableFuture<Void> clickSlotAndWaitForTooltipChange(int slotId, ClickType clickType, Predicate<ItemStack> expectedItem) {
        // The title and tooltip are captured after the menu is stable and before the click, and
        // they serve as the baseline for detecting the change.
        return waitForMenuLoaded().thenCompose(handler -> {
            String expectedTitle = currentTitle().orElseThrow(() ->
                    new IllegalStateException("The open menu has no title before clicking slot " + slotId));
            String previousTooltip = slotTooltipSignature(slotId);
            // An empty tooltip could not be told apart from an unloaded slot later, so the click
            // is refused before it is sent.
            if (previousTooltip.isEmpty()) {
                return CompletableFuture.failedFuture(new IllegalStateException("Slot " + slotId + " has no tooltip to verify before clicking"));
            }

            return clickValidatedSlot(handler, slotId, clickType.actionType, clickType.button, true, expectedItem)
                    .thenCompose(ignored -> waitForSlotTooltipChange(
                            slotId,
                            previousTooltip,
                            handler,
                            expectedTitle,
                            expectedItem
                    ).thenApply(value -> null));
        });
    }

    /**
     * Convenience overload that treats an empty target slot as an error.
     */
    private static CompletableFuture<Void> clickValidatedSlot(AbstractContainerMenu expectedHandler, int slotId, ContainerInput actionType, int button, boolean requireMenuSlot, Predicate<ItemStack> expectedItem) {
        return clickValidatedSlot(expectedHandler, slotId, actionType, button, requireMenuSlot, expectedItem, false);
    }

    private static CompletableFuture<Void> clickValidatedSlot(
            AbstractContainerMenu expectedHandler,
            int slotId,
            ContainerInput actionType,
            int button,
            boolean requireMenuSlot,
            Predicate<ItemStack> expectedItem,
            boolean allowEmpty
    ) {
        // Order matters: the spacing pause, then the cursor wait, then all checks in a single
        // client-thread task, so nothing can change between the checks and the send.
        return ClientTaskScheduler.waitTicks(MIN_CLICK_INTERVAL_TICKS)
                .thenCompose(ignored -> waitForCursorToClear(expectedHandler, slotId))
                .thenCompose(ignored -> ClientTaskScheduler.runOnClientThread(() -> {
            DiagnosticLog.event("menu_click_validation_started",
                    "slot_id", slotId,
                    "action_type", actionType.name(),
                    "button", button,
                    "require_menu_slot", requireMenuSlot,
                    "allow_empty", allowEmpty,
                    "expected_sync_id", expectedHandler == null ? null : expectedHandler.containerId,
                    "client", (Supplier<Object>) DiagnosticLog::describeClient,
                    "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
            try {
            Minecraft client = Minecraft.getInstance();
            // The AutomationSafety checks run before any menu state is read, so a failure there
            // stops the click even when the menu is valid.
            AutomationSafety.requireSupportedServer();
            AutomationSafety.requireOperationHouse();
            AbstractContainerMenu handler = containerMenu().orElseThrow(() ->
                    new IllegalStateException("Cannot click slot without an open handled menu"));
            if (client.gameMode == null || client.player == null) {
                throw new IllegalStateException("Cannot click slot without a player interaction manager");
            }

            // The menu must still be the exact object the caller waited for. Its message prefix is
            // what causedByMenuRefresh looks for to trigger a retry.
            if (handler != expectedHandler || client.player.containerMenu != handler) {
                throw new IllegalStateException("The open menu changed before slot " + slotId + " could be clicked");
            }
            if (requireMenuSlot && !(handler instanceof ChestMenu)) {
                throw new IllegalStateException("Refusing to automate non-container handler "
                        + handler.getClass().getSimpleName());
            }
            if (slotId < 0 || slotId >= handler.slots.size()) {
                throw new IllegalStateException("Slot " + slotId + " is outside the open handler's "
                        + handler.slots.size() + " slots");
            }
            // Slots at or above menuSlotCount belong to the player inventory, so menu-only clicks
            // refuse them.
            if (requireMenuSlot && slotId >= menuSlotCount(handler)) {
                throw new IllegalStateException("Slot " + slotId + " belongs to the player inventory, not the open menu");
            }

            Slot slot = handler.getSlot(slotId);
            // Both hasItem and isEmpty are checked. With allowEmpty the click is skipped and the
            // future still completes normally.
            if (!slot.hasItem() || slot.getItem().isEmpty()) {
                if (allowEmpty) {
                    DiagnosticLog.event("menu_click_skipped",
                            "reason", "allowed_empty_slot",
                            "slot_id", slotId,
                            "sync_id", handler.containerId,
                            "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
                    return;
                }
                throw new IllegalStateException("Refusing to click empty slot " + slotId);
            }
            if (!expectedItem.test(slot.getItem())) {
                throw new IllegalStateException("Refusing to click slot " + slotId + " because '"
                        + slot.getItem().getHoverName().getString() + "' does not match the expected item");
            }
            // A held item would be placed or swapped by the pickup input, so the click is refused;
            // waitForCursorToClear tries to prevent this beforehand.
            if (!handler.getCarried().isEmpty()) {
                throw new IllegalStateException("Refusing to click while an item is attached to the cursor");
            }

            DiagnosticLog.event("menu_click_packet_send",
                    "sync_id", handler.containerId,
                    "slot_id", slotId,
                    "button", button,
                    "action_type", actionType.name(),
                    "clicked_item", DiagnosticLog.describeItem(slot.getItem()),
                    "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
            // One pickup input is sent using the menu's containerId; the code does not wait for
            // the server's response.
            client.gameMode.handleContainerInput(handler.containerId, slotId, button, actionType, client.player);
            DiagnosticLog.event("menu_click_packet_sent",
                    "sync_id", handler.containerId,
                    "slot_id", slotId,
                    "button", button,
                    "action_type", actionType.name());
            } catch (Throwable throwable) {
                DiagnosticLog.failure("menu_click_refused_or_failed",
                        throwable,
                        "slot_id", slotId,
                        "action_type", actionType.name(),
                        "button", button,
                        "expected_sync_id", expectedHandler == null ? null : expectedHandler.containerId,
                        "client", (Supplier<Object>) DiagnosticLog::describeClient,
                        "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
                // Every failure is logged once here, then rethrown unchanged if it is unchecked.
                // Anything else is wrapped in an IllegalStateException that keeps the cause.
                if (throwable instanceof RuntimeException runtimeException) {
                    throw runtimeException;
                }
                if (throwable instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException("Unexpected checked failure while validating a menu click", throwable);
            }
        }));
    }

    /**
     * Places the item currently attached to the cursor into the requested menu slot.
     */
    public static CompletableFuture<Void> placeCarriedStackInMenuSlot(int slotId) {
        // Relies on the cursor already holding an item, for example from an earlier pickup click;
        // clickWithCarriedStack refuses when it is empty.
        return waitForMenuLoaded().thenCompose(handler -> clickWithCarriedStack(handler, slotId, true));
    }

    /**
     * Places the item currently attached to the cursor into an empty player-inventory slot.
     */
    public static CompletableFuture<Void> placeCarriedStackInPlayerSlot(int playerInventorySlot) {
        // The player-inventory index is translated to the menu's own slot index on the client
        // thread, and the slot must still be empty at that moment.
        return waitForMenuLoaded()
                .thenCompose(handler -> ClientTaskScheduler.supplyOnClientThread(() -> emptyPlayerSlotTarget(handler, playerInventorySlot))
                        .thenCompose(screenSlot -> clickWithCarriedStack(handler, screenSlot, false)));
    }

    /**
     * Lists empty player-inventory slots exposed by the open menu: main inventory
     * slots first, then hotbar slots, each in ascending order.
     */
    public static List<Integer> emptyExposedPlayerSlots() {
        // Only slots backed by the player's own inventory count. Inventory indices 9 to 35 are
        // main slots and 0 to 8 are hotbar slots; other indices are ignored. For example, empty
        // indices 3, 12 and 20 give [12, 20, 3].
        AbstractContainerMenu handler = containerMenu().orElse(null);
        Minecraft client = Minecraft.getInstance();
        if (handler == null || client.player == null) {
            return List.of();
        }
        Inventory inventory = client.player.getInventory();
        List<Integer> mainSlots = new ArrayList<>();
        List<Integer> hotbarSlots = new ArrayList<>();
        for (Slot slot : handler.slots) {
            if (slot.container != inventory || slot.hasItem()) {
                continue;
            }
            int index = slot.getContainerSlot();
            if (index >= 9 && index < 36) {
                mainSlots.add(index);
            } else if (index >= 0 && index < 9) {
                hotbarSlots.add(index);
            }
        }
        mainSlots.sort(Integer::compareTo);
        hotbarSlots.sort(Integer::compareTo);
        List<Integer> result = new ArrayList<>(mainSlots);
        result.addAll(hotbarSlots);
        return List.copyOf(result);
    }

    /**
     * The number of menu slots ahead of the player inventory in the open menu.
     */
    public static int openMenuSlotCount() {
        // Gives 0 when no menu is open.
        return containerMenu().map(MenuUtils::menuSlotCount).orElse(0);
    }

    /**
     * Finds the menu slot showing the given player-inventory index, checking that the menu is
     * still active and the slot empty. It returns the menu's own slot index, which is what a click
     * needs.
     */
    private static int emptyPlayerSlotTarget(AbstractContainerMenu handler, int playerInventorySlot) {
        if (playerInventorySlot < 0 || playerInventorySlot > 35) {
            throw new IllegalArgumentException("Player inventory slot must be 0-35, got " + playerInventorySlot);
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.player.containerMenu != handler) {
            throw new IllegalStateException("Cannot map a player slot because the open menu is no longer active");
        }
        Inventory inventory = client.player.getInventory();
        Slot screenSlot = handler.slots.stream()
                .filter(slot -> slot.container == inventory && slot.getContainerSlot() == playerInventorySlot)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Player inventory slot " + playerInventorySlot + " is not exposed by the open menu"));
        if (screenSlot.hasItem()) {
            throw new IllegalStateException("Player inventory slot " + playerInventorySlot + " is no longer empty");
        }
        return screenSlot.index;
    }

    private static CompletableFuture<Void> clickWithCarriedStack(
            AbstractContainerMenu expectedHandler,
            int slotId,
            boolean requireMenuSlot
    ) {
        // Unlike clickValidatedSlot, no cursor wait happens here, because this click needs an item
        // on the cursor.
        return ClientTaskScheduler.waitTicks(MIN_CLICK_INTERVAL_TICKS)
                .thenCompose(ignored -> ClientTaskScheduler.runOnClientThread(() -> {
                    DiagnosticLog.event("menu_carried_click_validation_started",
                            "slot_id", slotId,
                            "require_menu_slot", requireMenuSlot,
                            "expected_sync_id", expectedHandler == null ? null : expectedHandler.containerId,
                            "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
                    Minecraft client = Minecraft.getInstance();
                    AutomationSafety.requireSupportedServer();
                    AutomationSafety.requireOperationHouse();
                    AbstractContainerMenu handler = containerMenu().orElseThrow(() ->
                            new IllegalStateException("Cannot put an item down without an open handled menu"));
                    if (client.gameMode == null || client.player == null) {
                        throw new IllegalStateException("Cannot click slot without a player interaction manager");
                    }
                    if (handler != expectedHandler || client.player.containerMenu != handler) {
                        throw new IllegalStateException("The open menu changed before slot " + slotId + " could be clicked");
                    }
                    if (!(handler instanceof ChestMenu)) {
                        throw new IllegalStateException("Refusing to automate non-container handler "
                                + handler.getClass().getSimpleName());
                    }
                    if (slotId < 0 || slotId >= handler.slots.size()) {
                        throw new IllegalStateException("Slot " + slotId + " is outside the open handler's "
                                + handler.slots.size() + " slots");
                    }
                    // The target side must match exactly: menu placements reject player slots and
                    // player placements reject menu slots.
                    boolean menuSlot = slotId < menuSlotCount(handler);
                    if (requireMenuSlot != menuSlot) {
                        throw new IllegalStateException(requireMenuSlot
                                ? "Slot " + slotId + " belongs to the player inventory, not the open menu"
                                : "Slot " + slotId + " belongs to the open menu, not the player inventory");
                    }
                    Slot targetSlot = handler.getSlot(slotId);
                    // Only empty targets are allowed, so the pickup input places the stack instead
                    // of swapping it with an existing one.
                    if (targetSlot.hasItem()) {
                        throw new IllegalStateException("Refusing to put an item into occupied slot " + slotId);
                    }
                    if (handler.getCarried().isEmpty()) {
                        throw new IllegalStateException("There is no item on the cursor to put into slot " + slotId);
                    }

                    DiagnosticLog.event("menu_carried_click_packet_send",
                            "sync_id", handler.containerId,
                            "slot_id", slotId,
                            "carried_item", DiagnosticLog.describeItem(handler.getCarried()));
                    client.gameMode.handleContainerInput(
                            handler.containerId,
                            slotId,
                            0,
                            ContainerInput.PICKUP,
                            client.player
                    );
                }))
                .thenCompose(ignored -> ClientTaskScheduler.waitUntil(() -> {
                    AbstractContainerMenu handler = containerMenu().orElse(null);
                    return handler == expectedHandler
                            && handler.getCarried().isEmpty()
                            && handler.getSlot(slotId).hasItem();
                }, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS, "the carried item to land in slot " + slotId));
    }

    /**
     * Returns at once when the cursor is already clear. A closed or replaced menu also counts as
     * clear, so the later validation reports that change instead of this wait timing out.
     */
    private static CompletableFuture<Void> waitForCursorToClear(AbstractContainerMenu expectedHandler, int slotId) {
        return ClientTaskScheduler.supplyOnClientThread(() -> {
            AbstractContainerMenu handler = containerMenu().orElse(null);
            return handler == null || handler != expectedHandler || handler.getCarried().isEmpty();
        }).thenCompose(clear -> {
            if (clear) {
                return CompletableFuture.completedFuture(null);
            }
            DiagnosticLog.event("menu_click_waiting_for_cursor",
                    "slot_id", slotId,
                    "timeout_ticks", CURSOR_CLEAR_TIMEOUT_TICKS,
                    "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
            return ClientTaskScheduler.waitUntil(() -> {
                AbstractContainerMenu handler = containerMenu().orElse(null);
                return handler == null || handler != expectedHandler || handler.getCarried().isEmpty();
            }, CURSOR_CLEAR_TIMEOUT_TICKS, "the cursor item to clear before retrying slot " + slotId);
        });
    }

    /**
     * Each round reads the currently selected option and finishes once it equals the target,
     * ignoring case. Otherwise it records the option, clicks, waits for the tooltip to change and
     * recurses with one more click.
     */
    private static CompletableFuture<Void> selectCyclingOption(
            int slotId,
            String targetOption,
            int maxClicks,
            int clicks,
            Set<String> visitedOptions,
            Predicate<ItemStack> expectedItem
    ) {
        return ClientTaskScheduler.supplyOnClientThread(() -> {
                    // The slot must still hold the expected item before its option is read, so a
                    // replaced button fails instead of being cycled blindly.
                    ItemStack stack = stackAtSlot(slotId)
                            .filter(item -> !item.isEmpty())
                            .orElseThrow(() -> new IllegalStateException("Cycling-option slot " + slotId + " is empty"));
                    if (!expectedItem.test(stack)) {
                        throw new IllegalStateException("Slot " + slotId + " contains '"
                                + stack.getHoverName().getString()
                                + "', which does not match the expected item");
                    }
                    return selectedCyclingOption(slotId)
                            .orElseThrow(() -> new IllegalStateException(
                                    "Slot " + slotId + " does not contain a selected cycling option"));
                })
                .thenCompose(currentOption -> {
                    if (currentOption.equalsIgnoreCase(targetOption)) {
                        return CompletableFuture.completedFuture(null);
                    }
                    String normalizedCurrent = currentOption.toLowerCase(Locale.ROOT);
                    // Seeing an option a second time means the cycle has wrapped without reaching
                    // the target. For example, A, B, C then A again fails as unavailable rather
                    // than clicking forever.
                    if (!visitedOptions.add(normalizedCurrent)) {
                        return CompletableFuture.failedFuture(new IllegalArgumentException(
                                "Cycling option '" + targetOption + "' is not available in slot " + slotId));
                    }
                    // maxClicks caps the clicks even if the options have not repeated yet. With
                    // maxClicks 1, the target must be the current option or the next one.
                    if (clicks >= maxClicks) {
                        return CompletableFuture.failedFuture(new IllegalStateException(
                                "Could not select cycling option '" + targetOption + "' in slot "
                                        + slotId + " within " + maxClicks + " clicks"));
                    }

                    // The baseline tooltip, menu and title are taken just before the click, and
                    // waitForSlotTooltipChange compares against them.
                    String previousTooltip = slotTooltipSignature(slotId);
                    AbstractContainerMenu expectedHandler = containerMenu()
                            .orElseThrow(() -> new IllegalStateException("The menu closed before cycling slot " + slotId));
                    String expectedTitle = currentTitle().orElseThrow(() -> new IllegalStateException(
                            "The open menu has no title before cycling slot " + slotId));
                    return clickValidatedSlot(
                            expectedHandler,
                            slotId,
                            ClickType.LEFT.actionType,
                            ClickType.LEFT.button,
                            true,
                            expectedItem
                    )
                    .thenCompose(ignored -> waitForSlotTooltipChange(
                            slotId,
                            previousTooltip,
                            expectedHandler,
                            expectedTitle,
                            expectedItem
                    ))
                    .thenCompose(ignored -> selectCyclingOption(
                            slotId,
                            targetOption,
                            maxClicks,
                            clicks + 1,
                            visitedOptions,
                            expectedItem
                    ));
                });
    }

    /**
     * Waits for either an in-place tooltip update or a replacement menu.
     * If a new handler is opened, it must be a chest menu with the same title and keep the expected target item.
     */
    private static CompletableFuture<String> waitForSlotTooltipChange(
            int slotId,
            String previousTooltip,
            AbstractContainerMenu expectedHandler,
            String expectedTitle,
            Predicate<ItemStack> expectedItem
    ) {
        // Polling throws at once when the menu closes, or when a replacement menu is not a chest
        // or has a different title. It returns the new tooltip text once it differs and is not
        // empty.
        return ClientTaskScheduler.waitForValue(() -> {
                    AbstractContainerMenu currentHandler = containerMenu()
                            .orElseThrow(() -> new IllegalStateException(
                                    "The menu closed while waiting for slot " + slotId + " to update"));
                    // A replacement is detected by object identity or containerId, because some
                    // servers reopen a menu to refresh a button.
                    boolean handlerReplaced = currentHandler != expectedHandler
                            || currentHandler.containerId != expectedHandler.containerId;
                    if (handlerReplaced && !(currentHandler instanceof ChestMenu)) {
                        throw new IllegalStateException("Slot " + slotId + " opened unsupported handler "
                                + currentHandler.getClass().getSimpleName() + " while updating");
                    }
                    if (handlerReplaced) {
                        String currentTitle = currentTitle().orElse("");
                        if (!currentTitle.trim().equalsIgnoreCase(expectedTitle.trim())) {
                            throw new IllegalStateException("The menu changed from '" + expectedTitle
                                    + "' to '" + currentTitle + "' while waiting for slot " + slotId + " to update");
                        }
                    }

                    // A missing or mismatched item keeps the poll waiting, which covers a slot
                    // that is empty for a moment during a refresh.
                    ItemStack currentStack = stackAtSlot(slotId).orElse(ItemStack.EMPTY);
                    if (currentStack.isEmpty() || !expectedItem.test(currentStack)) {
                        return Optional.empty();
                    }
                    String currentTooltip = slotTooltipSignature(slotId);
                    return !currentTooltip.equals(previousTooltip) && !currentTooltip.isEmpty()
                            ? Optional.of(currentTooltip)
                            : Optional.empty();
                }, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS, "cycling option in slot " + slotId + " to change");
    }

    /**
     * Joins tooltip lines with the ASCII unit separator, so line breaks cannot make two different
     * tooltips produce the same string.
     */
    private static String slotTooltipSignature(int slotId) {
        return String.join("\u001F", slotTooltipLines(slotId));
    }

    /**
     * The slot is looked up again on the stable menu, and the click re-checks the same predicate.
     * A slot index found earlier is never reused.
     */
    private static CompletableFuture<Void> clickFirstItem(Predicate<ItemStack> predicate, ClickType clickType) {
        return waitForMenuLoaded()
                .thenCompose(handler -> ClientTaskScheduler.supplyOnClientThread(() -> menuSlots(handler).stream()
                        .filter(Slot::hasItem)
                        .filter(slot -> predicate.test(slot.getItem()))
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException("No matching menu item found"))
                        .index)
                .thenCompose(slotId -> clickValidatedSlot(handler, slotId, clickType.actionType, clickType.button, true, predicate)));
    }

    /**
     * Waiting for a matching slot first means the stability wait starts only after the item has
     * appeared.
     */
    private static CompletableFuture<Void> waitAndClickFirstItem(Predicate<ItemStack> predicate, ClickType clickType, int timeoutTicks) {
        return waitForSlot(predicate, timeoutTicks)
                .thenCompose(ignored -> clickFirstItem(predicate, clickType));
    }

    /**
     * Left-clicks the player-inventory slot using the stack-identity check of the two-argument
     * overload.
     */
    public static CompletableFuture<Void> clickPlayerInventorySlot(int playerInventorySlot) {
        return clickPlayerInventorySlot(playerInventorySlot, ClickType.LEFT);
    }

    /**
     * Clicks a player-inventory slot only if the same container element still holds the selected stack.
     */
    public static CompletableFuture<Void> clickPlayerInventorySlot(int playerInventorySlot, ClickType clickType) {
        // The stack is copied when the target is chosen, and the click goes ahead only if the slot
        // still holds the same item with the same components. A stack swapped between the lookup
        // and the click is refused.
        return waitForMenuLoaded()
                .thenCompose(handler -> ClientTaskScheduler.supplyOnClientThread(() -> playerSlotTarget(handler, playerInventorySlot))
                .thenCompose(target -> clickValidatedSlot(
                        handler,
                        target.screenSlot(),
                        clickType.actionType,
                        clickType.button,
                        false,
                        stack -> ItemStack.isSameItemSameComponents(stack, target.stack())
                )));
    }

    /**
     * The range is checked before any waiting, so a bad index fails at once without a menu being
     * needed.
     */
    public static CompletableFuture<Void> clickItemSelectionSlot(int playerInventorySlot, ClickType clickType) {
        if (playerInventorySlot < 0 || playerInventorySlot > 35) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Player inventory slot must be 0-35, got " + playerInventorySlot));
        }
        return waitForMenuLoaded().thenCompose(handler -> ClientTaskScheduler.supplyOnClientThread(() -> {
                    String title = currentTitle().orElse("");
                    // Clicks only in a menu titled exactly "Select an Item", ignoring case, so an
                    // inventory click cannot land in some other menu.
                    if (!title.equalsIgnoreCase("Select an Item")) {
                        throw new IllegalStateException(
                                "Refusing to select an item because the open menu is '" + title + "'");
                    }
                    return playerSlotTarget(handler, playerInventorySlot);
                })
                .thenCompose(target -> clickValidatedSlot(
                        handler,
                        target.screenSlot(),
                        clickType.actionType,
                        clickType.button,
                        false,
                        stack -> ItemStack.isSameItemSameComponents(stack, target.stack())
                )));
    }

    /**
     * Maps a player-inventory index from 0 to 35 onto the menu's slot index and copies the stack
     * found there. The copy is the reference for the identity check made at click time.
     */
    private static PlayerSlotTarget playerSlotTarget(AbstractContainerMenu handler, int playerInventorySlot) {
        if (playerInventorySlot < 0 || playerInventorySlot > 35) {
            throw new IllegalArgumentException("Player inventory slot must be 0-35, got " + playerInventorySlot);
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.player.containerMenu != handler) {
            throw new IllegalStateException("Cannot map a player slot because the open menu is no longer active");
        }
        Inventory inventory = client.player.getInventory();
        Slot screenSlot = handler.slots.stream()
                .filter(slot -> slot.container == inventory && slot.getContainerSlot() == playerInventorySlot)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Player inventory slot " + playerInventorySlot + " is not exposed by the open menu"));
        if (!screenSlot.hasItem() || screenSlot.getItem().isEmpty()) {
            throw new IllegalStateException("Refusing to select empty player inventory slot " + playerInventorySlot);
        }
        return new PlayerSlotTarget(screenSlot.index, screenSlot.getItem().copy());
    }

    /**
     * Pairs the menu's own slot index with a copy of the stack seen there when the target was
     * chosen.
     */
    private record PlayerSlotTarget(int screenSlot, ItemStack stack) {
    }

    /**
     * For a chest this is rows times 9, so 3 rows give 27. For other menus it is the index of the
     * first slot backed by the player's inventory. Without a player, or without such a slot, it
     * assumes the last 36 slots are the inventory, so 46 slots give 10.
     */
    private static int menuSlotCount(AbstractContainerMenu handler) {
        if (handler instanceof ChestMenu chestMenu) {
            return chestMenu.getRowCount() * 9;
        }

        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            Inventory playerInventory = client.player.getInventory();
            for (Slot slot : handler.slots) {
                if (slot.container == playerInventory) {
                    return slot.index;
                }
            }
        }

        return Math.max(0, handler.slots.size() - 36);
    }

    /**
     * Adds containerId and slot count to the content signature, so a different menu with identical
     * items still yields a different signature.
     */
    private static String menuSignature(AbstractContainerMenu handler) {
        return handler.containerId + "|" + handler.slots.size() + "|" + menuContentSignature(handler);
    }

    /**
     * Each menu slot adds "index:empty;" or "index:id@count#name#tooltip;". Player-inventory slots
     * are left out, so inventory-only changes do not disturb stability or pagination checks.
     */
    private static String menuContentSignature(AbstractContainerMenu handler) {
        StringBuilder builder = new StringBuilder();
        for (Slot slot : menuSlots(handler)) {
            ItemStack stack = slot.getItem();
            builder.append(slot.index).append(':');
            if (stack.isEmpty()) {
                builder.append("empty");
            } else {
                builder.append(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                        .append('@')
                        .append(stack.getCount())
                        .append('#')
                        .append(stack.getHoverName().getString())
                        .append('#')
                        .append(String.join("\u001F", ItemTextUtils.tooltipLines(stack)));
            }
            builder.append(';');
        }
        return builder.toString();
    }
}

/*
 * Finds a named function in a paged list menu, opens its settings, and then reads the icon and
 * automatic-execution timer from that settings menu. The search checks the open menu for an item
 * whose display name equals the name, ignoring case, and right-clicks it. Failing that, it
 * left-clicks an item that mentions "next page", waits for the contents to change and recurses. A
 * shared set of page signatures and a page counter stop the search when a page repeats or after
 * 100 pages. The opening future yields the list entry's item id, which readOpenFunctionSettings
 * takes as its fallback icon once the settings menu is open.
 */
package com.fenvavex.housingstudio.client.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * In-game settings for house functions: opens the settings menu for an existing function
 * and reads its icon and automatic-execution timer.
 * <p>An automatic-execution value of 0 ticks means the setting is {@code Disabled}
 * ({@link #readAutomaticExecutionTicks}).</p>
 */
public final class FunctionMenus {

    public static final String ICON_SETTING = "Edit Icon";

    public static final String AUTOMATIC_EXECUTION_SETTING = "Automatic Execution";
    public static final String RENAME_SETTING = "Rename Function";
    /**
     * Calls with a page count of 0 through 99 search a page, so at most 100 pages are examined
     * before the search fails.
     */
    private static final int MAX_MENU_PAGES = 100;

    /** Tick count of the {@code Current} lore value, e.g. {@code 20 Ticks}, optionally followed by a note in parentheses. */
    private static final Pattern AUTOMATIC_EXECUTION_TICKS = Pattern.compile(
            "^([0-9,]+)\\s+Ticks?(?:\\s+\\(.*\\))?$", Pattern.CASE_INSENSITIVE);

    /**
     * icon is an item path without the minecraft namespace, e.g. snow_block;
     * automaticExecutionTicks is 0 when the setting reads Disabled.
     */
    public record FunctionSettings(String icon, int automaticExecutionTicks) {}

    private FunctionMenus() {
    }

    /**
     * A null name becomes empty and surrounding spaces are trimmed; each call starts with its own
     * visited set and a page count of 0.
     */
    public static CompletableFuture<String> openFunctionSettings(String functionName) {
        String normalizedName = functionName == null ? "" : functionName.trim();
        return findAndOpenFunctionSettings(normalizedName, new HashSet<>(), 0);
    }

    private static CompletableFuture<String> findAndOpenFunctionSettings(
            String functionName, Set<String> visitedPages, int pageCount) {
        if (pageCount >= MAX_MENU_PAGES) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Could not find function '" + functionName + "' within " + MAX_MENU_PAGES + " menu pages"));
        }
        String pageSignature = MenuUtils.currentMenuContentSignature();
        // Set.add returns false for a signature already seen, so a next-page button that leads
        // back to an earlier page fails here instead of looping until the page cap.
        if (!visitedPages.add(pageSignature)) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Could not find function '" + functionName + "'; menu pages repeated"));
        }
        Predicate<ItemStack> functionPredicate = ItemPredicates.namedIgnoreCase(functionName);
        Optional<Slot> functionSlot = MenuUtils.firstMenuSlot(functionPredicate);
        if (functionSlot.isPresent()) {
            // The list icon is read before the click, and the new-menu wait is created before it
            // too; the chain yields the icon only after both the click and that wait complete.
            String listEntryIcon = itemId(functionSlot.get().getItem());
            CompletableFuture<AbstractContainerMenu> openedSettings = MenuUtils.waitForNewMenu();
            return MenuUtils.clickSlotMatching(functionSlot.get().index, MenuUtils.ClickType.RIGHT, functionPredicate)
                    .thenCompose(ignored -> openedSettings)
                    .thenApply(ignored -> listEntryIcon);
        }

        // Matches when the display name or any tooltip line contains "next page", ignoring case,
        // e.g. a line "Click to go to the next page"; empty slots never match.
        Predicate<ItemStack> nextPagePredicate = stack -> {
            if (stack.isEmpty()) {
                return false;
            }
            String itemName = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
            return itemName.contains("next page") || ItemTextUtils.tooltipLines(stack).stream()
                    .anyMatch(line -> line.toLowerCase(Locale.ROOT).contains("next page"));
        };
        Optional<Slot> nextPageSlot = MenuUtils.firstMenuSlot(nextPagePredicate);
        if (nextPageSlot.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Function '" + functionName + "' was not found and no next page is available"));
        }
        // After the click, waits until the menu contents differ from this page's signature, then
        // searches again with the same visited set and the count raised by one.
        return MenuUtils.clickSlotMatching(nextPageSlot.get().index, MenuUtils.ClickType.LEFT, nextPagePredicate)
                .thenCompose(ignored -> MenuUtils.waitForMenuContentsChange(
                        pageSignature, MenuUtils.DEFAULT_STABLE_MENU_TICKS, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS))
                .thenCompose(ignored -> findAndOpenFunctionSettings(functionName, visitedPages, pageCount + 1));
    }

    /**
     * The current values of the open function settings menu: an item id without the
     * {@code minecraft:} namespace plus the raw Automatic Execution tick count. The icon
     * falls back to the function list item the caller clicked.
     */
    public static FunctionSettings readOpenFunctionSettings(String listEntryIcon) {
        // The Edit Icon item's id is preferred and the list entry id is the fallback, e.g.
        // listEntryIcon minecraft:paper gives icon paper; a null or blank result throws.
        String icon = readOpenFunctionIcon().orElse(listEntryIcon);
        if (icon == null || icon.isBlank()) {
            throw new IllegalStateException("The function settings menu does not contain " + ICON_SETTING);
        }
        // A missing or unreadable timer throws instead of defaulting to 0, which would be
        // indistinguishable from Disabled.
        OptionalInt ticks = readOpenAutomaticExecutionTicks();
        if (ticks.isEmpty()) {
            throw new IllegalStateException("Could not read the current " + AUTOMATIC_EXECUTION_SETTING + " value from its lore");
        }
        return new FunctionSettings(itemPath(icon), ticks.getAsInt());
    }

    public static Optional<String> readOpenFunctionIcon() {
        return MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase(ICON_SETTING))
                .map(slot -> itemId(slot.getItem()))
                .filter(icon -> !icon.isBlank());
    }

    /**
     * Empty when the {@code Automatic Execution} item or its {@code Current} lore value is
     * missing or unreadable. {@code 0} means the setting reads {@code Disabled}.
     */
    public static OptionalInt readOpenAutomaticExecutionTicks() {
        Optional<Slot> settingSlot = MenuUtils.firstMenuSlot(
                ItemPredicates.namedIgnoreCase(AUTOMATIC_EXECUTION_SETTING));
        return settingSlot.isEmpty() ? OptionalInt.empty() : readAutomaticExecutionTicks(settingSlot.get().getItem());
    }

    /**
     * The Current key is matched ignoring case. For example, "1,200 Ticks (60s)" matches with
     * group 1 "1,200", which parses to 1200. "1 Tick" also matches because the s is optional. A
     * count too large for an int throws NumberFormatException and yields empty.
     */
    public static OptionalInt readAutomaticExecutionTicks(ItemStack settingItem) {
        Optional<String> currentValue = ItemTextUtils.loreProperty(settingItem, "Current");
        if (currentValue.isEmpty()) {
            return OptionalInt.empty();
        }
        String value = currentValue.get().trim();
        if (value.equalsIgnoreCase("Disabled")) {
            return OptionalInt.of(0);
        }
        Matcher matcher = AUTOMATIC_EXECUTION_TICKS.matcher(value);
        if (!matcher.matches()) {
            return OptionalInt.empty();
        }
        try {
            return OptionalInt.of(Integer.parseInt(matcher.group(1).replace(",", "")));
        } catch (NumberFormatException ignored) {
            return OptionalInt.empty();
        }
    }

    /**
     * Strips a leading {@code minecraft:} namespace from an item id, e.g.
     * {@code minecraft:snow_block} becomes {@code snow_block}.
     */
    public static String itemPath(String itemId) {
        // Null becomes empty, and only a leading minecraft: prefix is removed, so an id such as
        // foo:bar is kept whole.
        return itemId == null ? "" : itemId.trim().replaceFirst("^minecraft:", "");
    }

    /**
     * An empty stack gives an empty string, which readOpenFunctionIcon filters out and
     * readOpenFunctionSettings treats as a missing icon.
     */
    private static String itemId(ItemStack stack) {
        return stack == null || stack.isEmpty()
                ? ""
                : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }
}

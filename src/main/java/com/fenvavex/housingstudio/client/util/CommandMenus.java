/*
 * Finds a named command in a paged server menu and reads the settings shown in its settings menu.
 * openCommandSettings walks pages recursively. Each step records the page's content signature,
 * then right-clicks the command item if it is present and waits for the new menu. Otherwise it
 * clicks an item mentioning "next page", waits for the contents to change and recurses. The walk
 * fails after 100 pages, on a repeated page or when neither item is found. readOpenCommandSettings
 * expects the settings menu to be open already and reads each value from a tooltip line of the
 * form "current: value".
 */
package com.fenvavex.housingstudio.client.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CommandMenus {
    public static final String COMMAND_MODE_SETTING = "Toggle Command Mode";
    public static final String COMMAND_PRIORITY_SETTING = "Required Group Priority";
    public static final String COMMAND_LISTED_SETTING = "Listed";
    public static final String COMMAND_RENAME_SETTING = "Rename Command";

    /**
     * Pages with pageCount 0 through 99 are searched; the call that would search a
     * hundred-and-first page fails instead.
     */
    private static final int MAX_MENU_PAGES = 100;
    /**
     * Captures everything after "current" and a colon, with any spacing and in any case. find() is
     * used, so the label may sit anywhere in a line. For example, "Current: Targeted" captures
     * "Targeted".
     */
    private static final Pattern CURRENT_VALUE = Pattern.compile(
            "current\\s*:\\s*(.+)",
            Pattern.CASE_INSENSITIVE
    );

    private CommandMenus() {
    }

    public static String normalizeName(String value) {
        // Null becomes the empty string. Otherwise the value is trimmed and every leading slash is
        // stripped, so " //spawn " becomes "spawn"; inner slashes stay.
        return value == null ? "" : value.trim().replaceFirst("^/+", "");
    }

    public static Predicate<ItemStack> namedCommand(String commandName) {
        // The hover name gets the same normalization and lowercasing with the root locale, so an
        // item named "/Spawn" matches "spawn". Empty stacks never match.
        String expected = normalizeName(commandName).toLowerCase(Locale.ROOT);
        return stack -> {
            if (stack.isEmpty()) {
                return false;
            }
            String actual = normalizeName(stack.getHoverName().getString())
                    .toLowerCase(Locale.ROOT);
            return actual.equals(expected);
        };
    }

    public static CompletableFuture<Void> openCommandSettings(String commandName) {
        // The walk starts with an empty visited set and page count zero. The name is normalized so
        // the error messages print exactly one slash.
        return findAndOpenCommandSettings(normalizeName(commandName), new HashSet<>(), 0);
    }

    private static CompletableFuture<Void> findAndOpenCommandSettings(
            String commandName,
            Set<String> visitedPages,
            int pageCount
    ) {
        if (pageCount >= MAX_MENU_PAGES) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Could not find command '/" + commandName + "' within "
                            + MAX_MENU_PAGES + " menu pages"
            ));
        }
        // The signature is recorded before searching. If a next-page click lands on a page already
        // seen, the following call stops here instead of cycling.
        String pageSignature = MenuUtils.currentMenuContentSignature();
        if (!visitedPages.add(pageSignature)) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Could not find command '/" + commandName + "'; menu pages repeated"
            ));
        }

        Predicate<ItemStack> commandPredicate = namedCommand(commandName);
        Optional<Slot> commandSlot = MenuUtils.firstMenuSlot(commandPredicate);
        if (commandSlot.isPresent()) {
            // The wait is started before the click, so a menu that opens as a result of the click
            // can still be observed.
            CompletableFuture<AbstractContainerMenu> openedSettings =
                    MenuUtils.waitForNewMenu();
            // Right-clicks the matched slot, handing the predicate over with its index. The
            // awaited menu's value is dropped, so the caller only sees completion.
            return MenuUtils.clickSlotMatching(
                            commandSlot.get().index,
                            MenuUtils.ClickType.RIGHT,
                            commandPredicate
                    )
                    .thenCompose(ignored -> openedSettings)
                    .thenApply(ignored -> null);
        }

        // Matches a non-empty item whose name, or any of whose tooltip lines, contains "next page"
        // in any case.
        Predicate<ItemStack> nextPagePredicate = stack -> {
            if (stack.isEmpty()) {
                return false;
            }
            String title = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
            return title.contains("next page")
                    || ItemTextUtils.tooltipLines(stack).stream()
                    .anyMatch(line -> line.toLowerCase(Locale.ROOT).contains("next page"));
        };
        Optional<Slot> nextPageSlot = MenuUtils.firstMenuSlot(nextPagePredicate);
        if (nextPageSlot.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Command '/" + commandName + "' was not found and no next page is available"
            ));
        }

        // Left-clicks next page, waits until the contents differ from pageSignature and have
        // stayed put for the default stable ticks (within the default timeout), then searches
        // again with the same visited set and pageCount + 1.
        return MenuUtils.clickSlotMatching(
                        nextPageSlot.get().index,
                        MenuUtils.ClickType.LEFT,
                        nextPagePredicate
                )
                .thenCompose(ignored -> MenuUtils.waitForMenuContentsChange(
                        pageSignature,
                        MenuUtils.DEFAULT_STABLE_MENU_TICKS,
                        ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS
                ))
                .thenCompose(ignored -> findAndOpenCommandSettings(
                        commandName,
                        visitedPages,
                        pageCount + 1
                ));
    }

    public static CommandSettings readOpenCommandSettings() {
        // Each of the three settings must be present, or an IllegalStateException names the
        // missing one.
        String modeText = readCurrentValue(COMMAND_MODE_SETTING)
                .orElseThrow(() -> new IllegalStateException(
                        "The command settings menu does not contain "
                                + COMMAND_MODE_SETTING
                ));
        // Any text containing "targeted" in any case gives "targeted"; everything else gives
        // "self". For example, "Targeted Player" gives targeted, and "Everyone" gives self.
        String mode = modeText.toLowerCase(Locale.ROOT).contains("targeted")
                ? "targeted"
                : "self";

        // parsePriority may itself throw when the value holds no digits.
        int priority = readCurrentValue(COMMAND_PRIORITY_SETTING)
                .map(CommandMenus::parsePriority)
                .orElseThrow(() -> new IllegalStateException(
                        "The command settings menu does not contain "
                                + COMMAND_PRIORITY_SETTING
                ));
        boolean listed = readListed()
                .orElseThrow(() -> new IllegalStateException(
                        "The command settings menu does not contain "
                                + COMMAND_LISTED_SETTING
                ));
        return new CommandSettings(mode, priority, listed);
    }

    public static Optional<String> readCurrentValue(String settingName) {
        // Takes the first menu item named settingName (ignoring case), then returns the trimmed
        // capture from its first tooltip line that matches CURRENT_VALUE. The result is empty if
        // the item or such a line is missing.
        return MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase(settingName))
                .flatMap(slot -> ItemTextUtils.tooltipLines(slot.getItem()).stream()
                        .map(CURRENT_VALUE::matcher)
                        .filter(Matcher::find)
                        .map(matcher -> matcher.group(1).trim())
                        .findFirst());
    }

    public static Optional<Boolean> readListed() {
        // The result is empty only when no Listed item exists. Otherwise the tooltip value
        // decides, and the item's type is the fallback.
        return MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase(COMMAND_LISTED_SETTING))
                .map(slot -> {
                    String value = readCurrentValue(COMMAND_LISTED_SETTING).orElse(null);
                    if (value != null) {
                        String normalized = value.toLowerCase(Locale.ROOT);
                        // The true-words are checked first, so a value holding words of both kinds
                        // gives true. For example, "Enabled" gives true and "Disabled" gives
                        // false.
                        if (normalized.contains("true")
                                || normalized.contains("yes")
                                || normalized.contains("enabled")) {
                            return true;
                        }
                        if (normalized.contains("false")
                                || normalized.contains("no")
                                || normalized.contains("disabled")) {
                            return false;
                        }
                    }
                    // With no value, or a value with none of those words, the item's registry path
                    // decides: a gray dye means not listed, and any other item means listed.
                    return !BuiltInRegistries.ITEM.getKey(
                                    slot.getItem()
                                            .getItem()
                            ).getPath()
                            .toLowerCase(Locale.ROOT)
                            .contains("gray_dye");
                });
    }

    private static int parsePriority(String value) {
        // Takes the first run of digits anywhere in the text, with an optional minus sign. For
        // example, "Priority 5 (default)" gives 5 and "-3" gives -3. Text with no digits throws,
        // and a number too large for an int makes Integer.parseInt throw NumberFormatException.
        Matcher digits = Pattern.compile("-?\\d+").matcher(value);
        if (!digits.find()) {
            throw new IllegalStateException(
                    "Could not read the current required group priority from '"
                            + value
                            + "'"
            );
        }
        return Integer.parseInt(digits.group());
    }

    /**
     * Values as readOpenCommandSettings derives them: mode is always "targeted" or "self".
     */
    public record CommandSettings(
            String mode,
            int requiredGroupPriority,
            boolean listed
    ) {
    }
}

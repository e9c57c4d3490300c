/*
 * Drives Housing's custom menu settings from the client by sending /custommenus commands, clicking
 * items in the open container and chaining CompletableFutures that wait on new menus, chat
 * messages or ticks. openSettingsIfPresent races a newly opened menu against the "not found" chat
 * message, and openSettings and openOrCreateSettings build on its result. The editing methods
 * click controls on the settings menu, so that menu must already be open, and most of them end in
 * requireSettingsMenu, which fails unless a slot named Edit Menu Elements is present. Title and
 * row checks run before any command or click is sent.
 */
package com.fenvavex.housingstudio.client.util;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class CustomMenus {

       /**
        * Item names for the settings controls; every lookup matches them ignoring case.
        */
       public static final String CHANGE_TITLE_SETTING = "Change Title";
       public static final String CHANGE_SIZE_SETTING = "Change Menu Size";
       public static final String EDIT_ELEMENTS_SETTING = "Edit Menu Elements";
       /**
        * Counted in chars after trimming, so a 34-char input with a leading and a trailing space
        * still passes.
        */
       public static final int MAX_TITLE_LENGTH = 32;
       /**
        * Inclusive bounds checked by validateRows and by setRows before it clicks anything.
        */
       public static final int MIN_ROWS = 1;
       public static final int MAX_ROWS = 6;

       /**
        * Compared against chat messages that are lowercased first, so this text must stay
        * lowercase to ever match.
        */
       private static final String MENU_NOT_FOUND_MESSAGE = "could not find a custom menu with that title!";
       /**
        * Finds a digit run followed by "row" or "rows" in any case; for example "Current: 4 Rows"
        * yields group 1 = "4".
        */
       private static final Pattern ROW_COUNT = Pattern.compile("(\\d+)\\s*rows?", Pattern.CASE_INSENSITIVE);
       private static final int REOPENED_SETTINGS_TIMEOUT_TICKS = 60;
       /**
        * Ticks paused after clicking Change Title, before text is typed into the prompt.
        */
       private static final int PROMPT_SETTLE_TICKS = 5;

       private CustomMenus() {
       }

       /**
        * Null becomes the empty string and anything else is trimmed, so " Shop " becomes "Shop";
        * every command and check uses this form.
        */
       public static String normalizeName(String name) {
              return name == null ? "" : name.trim();
       }

       /**
        * Checks the trimmed title in order: blank, then length, then forbidden characters,
        * throwing IllegalArgumentException at the first failure.
        */
       public static void validateName(String name) {
              String normalized = normalizeName(name);
              if (normalized.isEmpty()) {
                     throw new IllegalArgumentException("Menu titles must not be blank");
              }
              if (normalized.length() > MAX_TITLE_LENGTH) {
                     throw new IllegalArgumentException(
                                   "Menu titles must be 32 characters or fewer");
              }
              // Carriage returns and NUL characters are rejected under the same line-break message
              // as newlines.
              if (normalized.chars().anyMatch(character -> character == '\n'
                            || character == '\r' || character == 0)) {
                     throw new IllegalArgumentException("Menu titles must not contain line breaks");
              }
       }

       /**
        * Both bounds are inclusive, so 0 and 7 throw while 1 and 6 pass.
        */
       public static void validateRows(int rows) {
              if (rows < MIN_ROWS || rows > MAX_ROWS) {
                     throw new IllegalArgumentException(
                                   "A menu must have between 1 and 6 rows");
              }
       }

       /**
        * Uses the completions offered after "/custommenus edit " as menu titles, trimmed, with
        * blanks dropped and duplicates removed in first-seen order; the returned list cannot be
        * modified.
        */
       public static CompletableFuture<List<String>> discoverMenuNames() {
              return CommandSuggestionUtils.request("/custommenus edit ")
                            .thenApply(names -> names.stream()
                                          .map(String::trim)
                                          .filter(name -> !name.isBlank())
                                          .distinct()
                                          .toList());
       }

       // Running /custommenus edit for a title yields one of two outcomes: the
       // "could not find a custom menu with that title!" chat message, or an options menu.
       // Whichever arrives first decides. Once the options menu is up, it is verified to be
       // the real settings menu (via its Edit Menu Elements button) before it is trusted.
       public static CompletableFuture<Boolean> openSettingsIfPresent(String name) {
              String title = normalizeName(name);
              // Captured before the command is sent, so only chat messages that arrive after this
              // point can count as the not-found reply.
              long messageCursor = ChatUtils.gameMessageCursor();
              // Both waits are set up before the command goes out, so a reply that arrives while
              // the command is still being sent is not missed.
              CompletableFuture<Boolean> openedMenu = MenuUtils.waitForNewMenu()
                            .thenApply(menu -> true);
              CompletableFuture<Boolean> missingMessage = ChatUtils.waitForGameMessageAfter(
                            messageCursor,
                            message -> message.toLowerCase(Locale.ROOT)
                                          .contains(MENU_NOT_FOUND_MESSAGE),
                            ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS,
                            "Housing to report that the custom menu is missing")
                            .thenApply(message -> false);
              // applyToEither takes whichever of the two futures completes first: true for a new
              // menu, false for the chat message.
              return ChatUtils.sendCommand("custommenus edit " + title)
                            .thenCompose(ignored -> openedMenu.applyToEither(missingMessage,
                                          Function.identity()))
                            .thenCompose(existing -> existing
                                          ? requireSettingsMenu()
                                                        .thenApply(ignored -> true)
                                          : CompletableFuture.completedFuture(false))
                            .whenComplete((result, throwable) -> {
                                   // Runs on success and failure alike and cancels both waits,
                                   // which ends whichever one is still pending; cancelling the one
                                   // that already completed has no effect.
                                   openedMenu.cancel(false);
                                   missingMessage.cancel(false);
                            });
       }

       /**
        * Turns a missing menu into an IllegalStateException that quotes the trimmed title, so the
        * future completes normally only when the settings menu opened.
        */
       public static CompletableFuture<Void> openSettings(String name) {
              return openSettingsIfPresent(name).thenAccept(existing -> {
                     if (!existing) {
                            throw new IllegalStateException(
                                          "Housing has no custom menu titled '"
                                                        + normalizeName(name) + "'");
                     }
              });
       }

       /**
        * Completes with true when the menu already existed and with false when it had to be
        * created; either way the settings menu is verified as open.
        */
       public static CompletableFuture<Boolean> openOrCreateSettings(String name) {
              String title = normalizeName(name);
              return openSettingsIfPresent(title).thenCompose(existing -> {
                     if (existing) {
                            return CompletableFuture.completedFuture(true);
                     }
                     // Registered before the create command is sent, as on the edit path, so the
                     // menu that the command opens is caught.
                     CompletableFuture<AbstractContainerMenu> openedMenu =
                                   MenuUtils.waitForNewMenu();
                     return ChatUtils.sendCommand("custommenus create " + title)
                                   .thenCompose(ignored -> openedMenu)
                                   .thenCompose(ignored -> requireSettingsMenu())
                                   .thenApply(ignored -> false);
              });
       }

       /**
        * Builds a new predicate on each call; it matches items named Edit Menu Elements in any
        * case.
        */
       public static Predicate<ItemStack> editElementsControl() {
              return ItemPredicates.namedIgnoreCase(EDIT_ELEMENTS_SETTING);
       }

       /**
        * Checks the current container once without waiting, so it can be false while a menu is
        * still loading.
        */
       public static boolean isSettingsMenuOpen() {
              return MenuUtils.firstMenuSlot(editElementsControl()).isPresent();
       }

       /**
        * Waits for the current menu to load before checking; the error shows the current title, or
        * an empty string if none is known.
        */
       private static CompletableFuture<Void> requireSettingsMenu() {
              return MenuUtils.waitForMenuLoaded().thenAccept(ignored -> {
                     if (!isSettingsMenuOpen()) {
                            throw new IllegalStateException(
                                          "Expected the custom menu settings (with " + EDIT_ELEMENTS_SETTING
                                                        + "), found '"
                                                        + MenuUtils.currentTitle().orElse("")
                                                        + "'");
                     }
              });
       }

       // Right-clicks Edit Menu Elements to open the free-form element editor.
       public static CompletableFuture<Void> openFreeFormEditor() {
              return clickEditElements(MenuUtils.ClickType.RIGHT);
       }

       // Left-clicks Edit Menu Elements to open the menu preview.
       public static CompletableFuture<Void> openPreview() {
              return clickEditElements(MenuUtils.ClickType.LEFT);
       }

       /**
        * Finds the control again after the menu loads rather than reusing an earlier slot, then
        * waits for the menu that the click opens before completing with null.
        */
       private static CompletableFuture<Void> clickEditElements(MenuUtils.ClickType clickType) {
              return MenuUtils.waitForMenuLoaded().thenCompose(ignored -> {
                     Optional<Slot> control = MenuUtils.firstMenuSlot(editElementsControl());
                     if (control.isEmpty()) {
                            return CompletableFuture.failedFuture(new IllegalStateException(
                                          "The custom menu settings do not contain "
                                                        + EDIT_ELEMENTS_SETTING));
                     }
                     CompletableFuture<AbstractContainerMenu> openedMenu =
                                   MenuUtils.waitForNewMenu();
                     return MenuUtils
                                   .clickSlotMatching(control.get().index, clickType,
                                                 editElementsControl())
                                   .thenCompose(unused -> openedMenu)
                                   .thenApply(unused -> null);
              });
       }

       /**
        * Reads synchronously from whatever container is open and throws if there is none or it is
        * not a ChestMenu.
        */
       public static int openChestRows() {
              return MenuUtils.containerMenu()
                            .filter(ChestMenu.class::isInstance)
                            .map(ChestMenu.class::cast)
                            .map(ChestMenu::getRowCount)
                            .orElseThrow(() -> new IllegalStateException(
                                          "The custom menu editor is not a chest menu"));
       }

       // Closes the open menu (for example the editor or preview) and waits for Housing to
       // reopen the custom menu settings.
       public static CompletableFuture<Void> closeToSettings() {
              // The reopen wait starts before the screen is closed, so Housing's immediate
              // reopening of the settings is observed.
              CompletableFuture<AbstractContainerMenu> reopened = MenuUtils.waitForNewMenu();
              return ChatUtils.closeScreen()
                            .thenCompose(ignored -> reopened)
                            .thenCompose(ignored -> requireSettingsMenu());
       }

       /**
        * Polls for up to 160 ticks until the Edit Menu Elements control appears, then runs the
        * full settings check.
        */
       private static CompletableFuture<Void> waitForSettingsToReopen(String reason) {
              return ClientTaskScheduler.waitUntil(CustomMenus::isSettingsMenuOpen,
                            160,
                            "Housing to reopen the custom menu settings after " + reason)
                            .thenCompose(ignored -> requireSettingsMenu());
       }

       // Closes the screen, waits a few ticks and confirms that no screen is open.
       public static CompletableFuture<Void> closeAll() {
              // The ten-tick pause gives the close time to take effect before checking that no
              // screen remains.
              return ChatUtils.closeScreen()
                            .thenCompose(ignored -> ClientTaskScheduler.waitTicks(10))
                            .thenCompose(ignored -> ChatUtils.ensureNoScreenOpen());
       }

       // The row count currently selected, as shown by the Change Menu Size button's tooltip.
       public static OptionalInt readSettingsRows() {
              // Returns empty if the Change Menu Size control is absent, which also happens when
              // the settings menu is not open.
              Optional<Slot> control = MenuUtils
                            .firstMenuSlot(ItemPredicates.namedIgnoreCase(CHANGE_SIZE_SETTING));
              if (control.isEmpty()) {
                     return OptionalInt.empty();
              }
              // Only tooltip lines containing "current" are parsed, and the first one with a row
              // count wins; a "current" line with no count is skipped.
              for (String line : ItemTextUtils.tooltipLines(control.get().getItem())) {
                     if (!line.toLowerCase(Locale.ROOT).contains("current")) {
                            continue;
                     }
                     Matcher matcher = ROW_COUNT.matcher(line);
                     if (matcher.find()) {
                            return OptionalInt.of(Integer.parseInt(matcher.group(1)));
                     }
              }
              return OptionalInt.empty();
       }

       public static String rowOptionName(int rows) {
              // Produces the chooser's option labels: 1 gives "1 Row" and 3 gives "3 Rows".
              return rows == 1 ? "1 Row" : rows + " Rows";
       }

       // Changes the menu size if it is not already this many rows. If picking an option does
       // not lead back to the settings menu, the chooser's back arrow is clicked.
       public static CompletableFuture<Void> setRows(int rows) {
              // Invalid input comes back as a failed future rather than a thrown exception, so
              // callers handle every error the same way.
              try {
                     validateRows(rows);
              } catch (RuntimeException exception) {
                     return CompletableFuture.failedFuture(exception);
              }
              // If the current size cannot be read, the change still goes ahead instead of being
              // skipped.
              OptionalInt current = readSettingsRows();
              if (current.isPresent() && current.getAsInt() == rows) {
                     return CompletableFuture.completedFuture(null);
              }

              Predicate<ItemStack> sizeControl = ItemPredicates.namedIgnoreCase(CHANGE_SIZE_SETTING);
              Predicate<ItemStack> rowOption = ItemPredicates.namedIgnoreCase(rowOptionName(rows));
              // The chooser wait is registered before the click that opens it.
              CompletableFuture<AbstractContainerMenu> chooser = MenuUtils.waitForNewMenu();
              return MenuUtils.clickFirstItemMatching(sizeControl, MenuUtils.ClickType.LEFT)
                            .thenCompose(ignored -> chooser)
                            .thenCompose(ignored -> {
                                   Optional<Slot> option = MenuUtils.firstMenuSlot(rowOption);
                                   if (option.isEmpty()) {
                                          return CompletableFuture.failedFuture(
                                                        new IllegalStateException("Change Menu Size has no '"
                                                                      + rowOptionName(rows) + "' option"));
                                   }
                                   // Clicking the row option also waits for the next menu to open
                                   // before the chain continues.
                                   return MenuUtils.clickSlotMatchingAndWaitForNewMenu(
                                                 option.get().index, rowOption);
                            })
                            .thenCompose(ignored -> isSettingsMenuOpen()
                                          ? CompletableFuture.completedFuture(null)
                                          : MenuUtils.clickBottomCenterBackArrow("menu size chooser"))
                            .thenCompose(ignored -> requireSettingsMenu());
       }

       // Change Title opens a text prompt; after the new title is entered, waits for Housing to
       // reopen the custom menu settings.
       public static CompletableFuture<Void> renameOpenMenu(String newName) {
              // A bad title fails the future before Change Title is ever clicked.
              try {
                     validateName(newName);
              } catch (RuntimeException exception) {
                     return CompletableFuture.failedFuture(exception);
              }
              return MenuUtils.clickFirstItemMatching(
                                   ItemPredicates.namedIgnoreCase(CHANGE_TITLE_SETTING),
                                   MenuUtils.ClickType.LEFT)
                            .thenCompose(ignored -> ClientTaskScheduler.waitTicks(PROMPT_SETTLE_TICKS))
                            .thenCompose(ignored -> TextInputUtils.enterText(normalizeName(newName)))
                            .thenCompose(ignored -> waitForSettingsToReopen("renaming the menu"));
       }
}

/*
 * Imports Housing actions by driving the in-game action menus with scripted clicks and typed text.
 * Each public method first finds the named action in the action list, paging through at most 10
 * pages, and then sets each property slot from its JSON data. A property is touched only when its
 * key is present and its value differs from the menu default, so missing keys keep the menu's own
 * default. Most methods end by clicking the bottom-centre back arrow through finish, while
 * noSettings stops after selecting the action. Option lookups page through up to 64 pages, and a
 * failed lookup backs out of the menu before the returned future fails.
 */
package com.fenvavex.housingstudio.client.importing;

import com.fenvavex.housingstudio.client.SyncStatusReporter;
import com.fenvavex.housingstudio.client.util.ImportMenuHelpers;
import com.fenvavex.housingstudio.client.util.ItemPredicates;
import com.fenvavex.housingstudio.client.util.MenuSequence;
import com.fenvavex.housingstudio.client.util.MenuUtils;
import com.fenvavex.housingstudio.client.util.ModLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.minecraft.world.inventory.Slot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers; the private constructor stops instances from being made.
 */
public final class ImportActions {
    private static final Logger LOGGER = LoggerFactory.getLogger("HousingStudio/ImportActions");

    private ImportActions() {
    }

    public static CompletableFuture<Void> changePlayersGroup(JsonObject data) {
        // The target group is picked with selectOptionOrGoBack directly, with no default
        // comparison, so the "target group" key must be present; a null from data.get would fail
        // on getAsString.
        MenuSequence sequence = selectAction("Change Player's Group").clickProperty(10, "target group").waitForNewMenu().waitTicks(MENU_DELAY_TICKS)
                .thenAsync(() -> selectOptionOrGoBack(data.get("target group").getAsString(), "target group"));
        // Demotion protection defaults to on, so only a false value in the data leads to a click.
        sequence = toggleFromDefault(sequence, 11, data, "demotion protection", true);
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> killPlayer() {
        return noSettings("Kill Player");
    }

    public static CompletableFuture<Void> fullHeal() {
        return noSettings("Full Heal");
    }

    public static CompletableFuture<Void> exitAction() {
        return noSettings("Exit");
    }

    public static CompletableFuture<Void> cancelEvent() {
        return noSettings("Cancel Event");
    }

    public static CompletableFuture<Void> closeMenu() {
        return noSettings("Close Menu");
    }

    /**
     * A missing or non-array "actions" value becomes an empty list, so the nested menu is opened
     * and then left with nothing imported.
     */
    public static CompletableFuture<Void> randomAction(JsonObject instruction) {
        JsonArray actions = instruction.has("actions") && instruction.get("actions").isJsonArray()
                ? instruction.getAsJsonArray("actions")
                : new JsonArray();
        // finish is not used here; the two back-arrow clicks after the nested imports step back
        // two menu levels instead of one.
        return selectAction("Random Action")
                .clickProperty(10, "actions")
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> importRandomActions(actions, 0))
                .thenCompose(ignored -> MenuAutomation.clickBottomCenterBackArrow())
                .thenCompose(ignored -> MenuAutomation.clickBottomCenterBackArrow());
    }

    /**
     * Imports one entry and recurses on index + 1 only after it completes, so nested actions are
     * added strictly in order.
     */
    private static CompletableFuture<Void> importRandomActions(JsonArray actions, int index) {
        if (index >= actions.size()) {
            return CompletableFuture.completedFuture(null);
        }
        // A non-object entry fails the whole chain; entries before it have already been imported
        // and entries after it are never tried.
        if (!actions.get(index).isJsonObject()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Random Action entry must be an object"));
        }
        return ImportingHandler.importReplacementAction(actions.get(index).getAsJsonObject())
                .thenCompose(ignored -> importRandomActions(actions, index + 1));
    }

    public static CompletableFuture<Void> triggerFunction(JsonObject data) {
        MenuSequence sequence = selectAction("Trigger Function");
        sequence = setOption(sequence, 10, data, "function");
        sequence = toggleFromDefault(sequence, 11, data, "trigger for all players", false);
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> pauseExecution(JsonObject data) {
        MenuSequence sequence = selectAction("Pause Execution");
        sequence = setValue(sequence, 10, data, "ticks to wait");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> setGamemode(JsonObject data) {
        MenuSequence sequence = selectAction("Set Gamemode");
        // Gamemode is set through the shared cycling-option helper rather than through an option
        // list.
        sequence = ImportMenuHelpers.setCyclingOption(sequence, 10, data, "gamemode");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> changeHealth(JsonObject data) {
        return importAmountAndModeAction("Change Health", data, "health");
    }

    public static CompletableFuture<Void> changeHungerLevel(JsonObject data) {
        return importAmountAndModeAction("Change Hunger Level", data, "level");
    }

    public static CompletableFuture<Void> changeMaxHealth(JsonObject data) {
        MenuSequence sequence = selectAction("Change Max Health");
        sequence = setValue(sequence, 10, data, "max health");
        sequence = setOption(sequence, 11, data, "mode");
        sequence = toggleFromDefault(sequence, 12, data, "heal on change", true);
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> sendToLobby(JsonObject data) {
        MenuSequence sequence = selectAction("Send to Lobby");
        sequence = setOption(sequence, 10, data, "location");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> setPlayerTeam(JsonObject data) {
        MenuSequence sequence = selectAction("Set Player Team");
        sequence = setOption(sequence, 10, data, "team");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> setPlayerWeather(JsonObject data) {
        MenuSequence sequence = selectAction("Set Player Weather");
        sequence = ImportMenuHelpers.setCyclingOption(sequence, 10, data, "weather");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> setPlayerTime(JsonObject data) {
        MenuSequence sequence = selectAction("Set Player Time");
        // "Reset to World Time" is the menu's default for this action, so that value makes no
        // click, unlike the "Not Set" default used by setOption.
        sequence = setOptionFromDefault(sequence, 10, data, "time", "Reset to World Time");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> toggleNametagDisplay(JsonObject data) {
        MenuSequence sequence = selectAction("Toggle Nametag Display");
        sequence = toggleFromDefault(sequence, 10, data, "display nametag", true);
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> resetInventory() {
        return noSettings("Reset Inventory");
    }

    public static CompletableFuture<Void> giveItem(JsonObject data) {
        // The item itself goes in slot 10 through importItemPropertyAction; this callback adds the
        // properties in slots 11 to 13.
        return importItemPropertyAction("Give Item", data, sequence -> {
            sequence = toggleFromDefault(sequence, 11, data, "allow multiple", false);
            sequence = setInventorySlot(sequence, 12, data);
            return toggleFromDefault(sequence, 13, data, "replace existing item", false);
        });
    }

    /**
     * A missing, JSON null or blank slot leaves the menu untouched; any other text goes through
     * setOption and displayValue.
     */
    private static MenuSequence setInventorySlot(MenuSequence sequence, int slot, JsonObject data) {
        String key = "inventory slot";
        return data.has(key) && !data.get(key).isJsonNull() && !data.get(key).getAsString().isBlank()
                ? setOption(sequence, slot, data, key)
                : sequence;
    }

    /**
     * Looks the key up ignoring case; a missing or null value passes, and so does blank text,
     * which matches setInventorySlot skipping it.
     */
    static void validateInventorySlot(JsonObject properties) {
        JsonElement element = property(properties, "inventory slot");
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (!element.isJsonPrimitive()) {
            throw new IllegalArgumentException("Give Item's Inventory Slot must be text");
        }
        String value = element.getAsString().trim();
        // Only non-blank text is checked, after displayValue converts it, against the slot names
        // InventorySlots accepts as menu options.
        if (!value.isEmpty() && !InventorySlots.isMenuOption(ImportMenuHelpers.displayValue(value))) {
            throw new IllegalArgumentException("Give Item's Inventory Slot '" + value
                    + "' is not a slot in Housing's menu. Use Helmet, Chestplate, Leggings, Boots, First Available Slot,"
                    + " Hand Slot, Inventory Slot 1-27 or Hotbar Slot 1-9");
        }
    }

    public static CompletableFuture<Void> removeItem(JsonObject data) {
        // Remove Item has no settings beyond the item, so the callback returns the sequence
        // unchanged.
        return importItemPropertyAction("Remove Item", data, sequence -> sequence);
    }

    public static CompletableFuture<Void> useRemoveHeldItem() {
        return noSettings("Use/Remove Held Item");
    }

    public static CompletableFuture<Void> applyInventoryLayout(JsonObject data) {
        MenuSequence sequence = selectAction("Apply Inventory Layout");
        sequence = setOption(sequence, 10, data, "layout");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> enchantHeldItem(JsonObject data) {
        MenuSequence sequence = selectAction("Enchant Held Item");
        sequence = setOption(sequence, 10, data, "enchantment");
        sequence = setValue(sequence, 11, data, "level");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> dropItem(JsonObject data) {
        return importItemPropertyAction("Drop Item", data, sequence -> {
            // Slots run 11 to 16 and then jump to 19 for the last toggle, matching where this
            // action's settings sit in the menu.
            sequence = setLocation(sequence, 11, data, "location");
            sequence = toggleFromDefault(sequence, 12, data, "drop naturally", true);
            sequence = toggleFromDefault(sequence, 13, data, "prevent item merging", false);
            sequence = setValue(sequence, 14, data, "despawn duration ticks");
            sequence = setValue(sequence, 15, data, "pickup delay ticks");
            sequence = toggleFromDefault(sequence, 16, data, "prioritize player", false);
            return toggleFromDefault(sequence, 19, data, "fallback to inventory", false);
        });
    }

    public static CompletableFuture<Void> applyPotionEffect(JsonObject data) {
        MenuSequence sequence = selectAction("Apply Potion Effect");
        // "Not Set" (any case) skips the click before setOption is reached; a missing key skips it
        // too.
        if (data.has("effect") && !data.get("effect").getAsString().equalsIgnoreCase("Not Set")) {
            sequence = setOption(sequence, 10, data, "effect");
        }
        sequence = setValue(sequence, 11, data, "duration");
        sequence = setValue(sequence, 12, data, "level");
        sequence = toggleFromDefault(sequence, 13, data, "override existing effects", false);
        sequence = toggleFromDefault(sequence, 14, data, "show potion icon", true);
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> clearAllPotionEffects() {
        return noSettings("Clear All Potion Effects");
    }

    public static CompletableFuture<Void> giveExperienceLevels(JsonObject data) {
        MenuSequence sequence = selectAction("Give Experience Levels");
        sequence = setValue(sequence, 10, data, "levels");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> teleportPlayer(JsonObject data) {
        MenuSequence sequence = selectAction("Teleport Player");
        sequence = setLocation(sequence, 10, data, "location");
        // Uses "prevent inside blocks" when that key exists and otherwise reads the alternative
        // key name; the default stays false either way.
        String preventInsideBlocksKey = data.has("prevent inside blocks")
                ? "prevent inside blocks"
                : "prevent teleport inside blocks";
        sequence = toggleFromDefault(sequence, 11, data, preventInsideBlocksKey, false);
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> setCompassTarget(JsonObject data) {
        MenuSequence sequence = selectAction("Set Compass Target");
        // Passes allowRotation false, so a custom compass target is typed as x,y,z only, even when
        // "include pitch yaw" is true.
        sequence = setLocation(sequence, 10, data, "location", false);
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> changeVelocity(JsonObject data) {
        MenuSequence sequence = selectAction("Change Velocity");
        sequence = setValue(sequence, 10, data, "x direction");
        sequence = setValue(sequence, 11, data, "y direction");
        sequence = setValue(sequence, 12, data, "z direction");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> launchToTarget(JsonObject data) {
        MenuSequence sequence = selectAction("Launch to Target");
        sequence = setLocation(sequence, 10, data, "target location");
        sequence = setValue(sequence, 11, data, "launch strength");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> parkourCheckpoint() {
        return noSettings("Parkour Checkpoint");
    }

    public static CompletableFuture<Void> failParkour(JsonObject data) {
        MenuSequence sequence = selectAction("Fail Parkour");
        sequence = setValue(sequence, 10, data, "reason");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> displayTitle(JsonObject data) {
        MenuSequence sequence = selectAction("Display Title");
        // Blank or missing title and subtitle are each swapped for a visible placeholder value, so
        // both slots get clicked and filled.
        sequence = setValue(sequence, 10, withBlankAsHidden(data, "title"), "title");
        sequence = setValue(sequence, 11, withBlankAsHidden(data, "subtitle"), "subtitle");
        sequence = setValue(sequence, 12, data, "fade in");
        sequence = setValue(sequence, 13, data, "stay");
        sequence = setValue(sequence, 14, data, "fade out");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> displayActionBar(JsonObject data) {
        return importMessageAction("Display Action Bar", data);
    }

    public static CompletableFuture<Void> sendChat(JsonObject data) {
        return importMessageAction("Send a Chat Message", data);
    }

    public static CompletableFuture<Void> playSound(JsonObject data) {
        MenuSequence sequence = selectAction("Play Sound");
        sequence = setSoundOption(sequence, 10, data, "sound");
        // Volume 0.7 and pitch 1.0 are the menu defaults, so values that parse to them are
        // skipped.
        sequence = setTextUnlessDefault(sequence, 11, data, "volume", 0.7D);
        sequence = setTextUnlessDefault(sequence, 12, data, "pitch", 1.0D);
        sequence = setLocation(sequence, 13, data, "location");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> displayMenu(JsonObject data) {
        MenuSequence sequence = selectAction("Display Menu");
        sequence = setOption(sequence, 10, data, "menu");
        return finish(sequence).run();
    }

    public static CompletableFuture<Void> changeVariable(JsonObject data) {
        MenuSequence sequence = selectAction("Change Variable");
        String holderKey = data.has("holder") ? "holder" : "scope";
        // The holder key is "holder" when present and "scope" otherwise; only a value of "Team"
        // (any case) adds the extra team slot.
        boolean teamScope = data.has(holderKey) && data.get(holderKey).getAsString().equalsIgnoreCase("Team");
        sequence = ImportMenuHelpers.setCyclingOption(sequence, 10, data, holderKey);
        // With a Team holder, team name takes slot 11 and every later slot moves up one: variable
        // name 12, operation 13, value 14, automatic unset 15; without it these are 11 to 14.
        int variableSlot = 11;
        if (teamScope) {
            sequence = setOption(sequence, variableSlot, data, "team name");
            variableSlot += 1;
        }
        sequence = setValue(sequence, variableSlot, data, "variable name");
        sequence = setOperation(sequence, variableSlot + 1, data);
        // An Unset operation has no value or automatic-unset settings, so the import finishes
        // right after the operation.
        if (data.has("operation") && data.get("operation").getAsString().equalsIgnoreCase("Unset")) {
            return finish(sequence).run();
        }
        sequence = setValue(sequence, variableSlot + 2, data, "value");
        sequence = toggleFromDefault(sequence, variableSlot + 3, data, "automatic unset", false);
        return finish(sequence).run();
    }

    private static CompletableFuture<Void> importMessageAction(String actionName, JsonObject data) {
        MenuSequence sequence = setValue(selectAction(actionName), 10, data, "message");
        return finish(sequence).run();
    }

    private static CompletableFuture<Void> importAmountAndModeAction(String actionName, JsonObject data, String amountKey) {
        MenuSequence sequence = selectAction(actionName);
        sequence = setValue(sequence, 10, data, amountKey);
        sequence = setOption(sequence, 11, data, "mode");
        return finish(sequence).run();
    }

    /**
     * Without a usable item the whole sequence, action selection included, is built and run in one
     * go.
     */
    private static CompletableFuture<Void> importItemPropertyAction(String actionName,
                                                                    JsonObject data,
                                                                    UnaryOperator<MenuSequence> configureRemainingProperties) {
        if (!hasDeployableItem(data)) {
            return finish(configureRemainingProperties.apply(selectAction(actionName))).run();
        }
        // With an item, the action is selected and run first, and only then is the item
        // materialised so its inventory slot is known before the item slot is clicked.
        return selectAction(actionName).run()
                .thenCompose(ignored -> ItemImporting.withTemporaryArtifact(data.get("item"), materialized -> {
                    // Clicks the item property, waits for the "Select an Item" screen, clicks the
                    // materialised item's slot and waits to land back on "Action Settings" before
                    // the other properties are set.
                    MenuSequence sequence = MenuSequence.start()
                            .clickProperty(10, "item")
                            .waitForMenuTitle(title -> title.equalsIgnoreCase("Select an Item"))
                            .clickItemSelectionSlot(materialized.inventorySlot())
                            .waitForMenuTitle(title -> title.equalsIgnoreCase("Action Settings"));
                    sequence = configureRemainingProperties.apply(sequence);
                    return finish(sequence).run();
                }));
    }

    /**
     * Missing or JSON null means no item, and so does a primitive value of "Not Set" (any case);
     * any other value, including a JSON object, counts as an item.
     */
    private static boolean hasDeployableItem(JsonObject data) {
        if (!data.has("item") || data.get("item").isJsonNull()) {
            return false;
        }
        return !data.get("item").isJsonPrimitive() || !data.get("item").getAsString().equalsIgnoreCase("Not Set");
    }

    /**
     * Waits MENU_DELAY_TICKS before searching, so the previous menu has time to settle.
     */
    private static MenuSequence selectAction(String actionName) {
        return MenuSequence.start()
                .waitTicks(MENU_DELAY_TICKS)
                .thenAsync(() -> findAndSelectAction(actionName, new HashSet<>(), 0));
    }

    /**
     * Searches the current page and, on a miss, clicks next page and recurses; pageCount 0 to 9
     * gives at most 10 pages searched.
     */
    private static CompletableFuture<Void> findAndSelectAction(String actionName, Set<String> visitedPages, int pageCount) {
        if (pageCount >= 10) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Could not find action '" + actionName + "' within 10 menu pages"));
        }

        // The content signature of each visited page goes into visitedPages; seeing the same
        // signature twice means the pager looped, so the search stops instead of clicking forever.
        String pageSignature = MenuUtils.currentMenuContentSignature();
        if (!visitedPages.add(pageSignature)) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Could not find action '" + actionName + "'; menu pages repeated"));
        }

        // Names are matched ignoring case, and the first matching slot wins.
        Optional<Slot> actionSlot = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase(actionName));
        if (actionSlot.isPresent()) {
            return MenuAutomation.clickMatchingSlotAndWaitForNewMenu(
                    actionSlot.get().index,
                    ItemPredicates.namedIgnoreCase(actionName));
        }

        Optional<Slot> nextPageSlot =
                MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase("Left-click for next page!"));
        if (nextPageSlot.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Action '" + actionName + "' was not found and no next page is available"));
        }

        // Waits until the contents differ from the signature captured for this page before
        // recursing, so the next pass does not read the old page.
        return MenuUtils.clickNextPageAndWaitForContentsChange(
                        nextPageSlot.get().index,
                        pageSignature)
                .thenCompose(ignored -> findAndSelectAction(actionName, visitedPages, pageCount + 1));
    }

    private static MenuSequence setValue(MenuSequence sequence, int slot, JsonObject data, String key) {
        return setValue(sequence, slot, data, key, key);
    }

    /** Skips entirely when the key is absent. */
    private static MenuSequence setValue(MenuSequence sequence, int slot, JsonObject data, String key, String propertyName) {
        if (!data.has(key)) {
            return sequence;
        }
        return sequence
                .clickProperty(slot, propertyName)
                .waitTicks(MENU_DELAY_TICKS)
                .message(data.get(key).getAsString())
                .waitForNewMenu();
    }

    private static JsonObject withBlankAsHidden(JsonObject data, String key) {
        // A present, non-null, non-blank value returns the same object; otherwise a deep copy is
        // changed, so the caller's data is never edited.
        if (data.has(key) && !data.get(key).isJsonNull() && !data.get(key).getAsString().isBlank()) {
            return data;
        }
        JsonObject copy = data.deepCopy();
        // Blank text is replaced with a bare colour code.
        copy.addProperty(key, "&0");
        return copy;
    }

    private static MenuSequence setTextUnlessDefault(MenuSequence sequence, int slot, JsonObject data, String key, double defaultValue) {
        if (data.has(key)) {
            try {
                // Values within 1e-9 of the default are skipped; for example "0.70" for volume
                // parses to 0.7 and makes no click.
                if (Math.abs(Double.parseDouble(data.get(key).getAsString().trim()) - defaultValue) < 0.000000001D) {
                    return sequence;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return setValue(sequence, slot, data, key);
    }

    /**
     * A missing operation, or one whose display value is Increment (any case), makes no click,
     * since Increment is taken as the default.
     */
    private static MenuSequence setOperation(MenuSequence sequence, int slot, JsonObject data) {
        String key = "operation";
        if (!data.has(key)) {
            return sequence;
        }
        String option = ImportMenuHelpers.displayValue(data.get(key).getAsString());
        if (option.equalsIgnoreCase("Increment")) {
            return sequence;
        }
        return sequence
                .clickProperty(slot, key)
                .waitForNewMenu()
                .waitTicks(MENU_DELAY_TICKS)
                .thenAsync(() -> selectOperation(option, key));
    }

    /**
     * Selects an operation; if it is not shown, switches to the advanced operations first when that toggle exists.
     */
    private static CompletableFuture<Void> selectOperation(String option, String propertyName) {
        // When the option is already on screen it is selected directly without touching the
        // advanced toggle.
        if (MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase(option)).isPresent()) {
            return selectOptionOrGoBack(option, propertyName);
        }

        Optional<Slot> toggle = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase(ADVANCED_OPERATIONS_TOGGLE));
        // Without the toggle, the normal paged search runs and, if the option is still missing,
        // backs out and fails.
        if (toggle.isEmpty()) {
            return selectOptionOrGoBack(option, propertyName);
        }

        // The signature is taken before the toggle click, so the wait ends only once the menu
        // contents have changed.
        return MenuUtils.clickNamedAndWaitForContentsChange(
                        toggle.get().index,
                        ADVANCED_OPERATIONS_TOGGLE,
                        MenuUtils.currentMenuContentSignature())
                .thenCompose(ignored -> selectOptionOrGoBack(option, propertyName));
    }

    private static MenuSequence setOption(MenuSequence sequence, int slot, JsonObject data, String key) {
        return setOptionFromDefault(sequence, slot, data, key, "Not Set");
    }

    /**
     * An absent or blank sound leaves the property untouched. The sound is converted with
     * SoundIds.toSoundPath before being typed.
     */
    private static MenuSequence setSoundOption(MenuSequence sequence, int slot, JsonObject data, String key) {
        // The text is trimmed, and a blank value leaves the property untouched, like a missing
        // key.
        if (!data.has(key)) {
            return sequence;
        }
        String sound = data.get(key).getAsString().trim();
        if (sound.isEmpty()) {
            return sequence;
        }
        sound = SoundIds.toSoundPath(sound);
        // Picks "Custom Sound" with a plain click that does not wait for a new menu, then pauses
        // and types the sound path as a message.
        return sequence.clickProperty(slot, key)
                .waitForNewMenu()
                .waitTicks(MENU_DELAY_TICKS)
                .thenAsync(() -> clickOptionWithoutWaiting("Custom Sound", key))
                .waitTicks(MENU_DELAY_TICKS)
                .message(sound)
                .waitForNewMenu();
    }

    private static MenuSequence setLocation(MenuSequence sequence, int slot, JsonObject data, String key) {
        return setLocation(sequence, slot, data, key, true);
    }

    private static MenuSequence setLocation(MenuSequence sequence, int slot, JsonObject data, String key, boolean allowRotation) {
        // A location whose value contains "custom" (any case) takes the coordinates path. Any
        // other value goes through setOption, where "Not Set" means no change.
        if (!isCustomLocation(data, key)) {
            // Covers both missing keys and preset locations; "Not Set" gives no click.
            return setOption(sequence, slot, data, key);
        }
        // The coordinates text is built and checked while the sequence is being built, so a bad
        // coordinate throws before any click is queued.
        String coordinates = customCoordinatesMessage(data, allowRotation);
        return sequence.clickProperty(slot, key)
                .waitForNewMenu()
                .waitTicks(MENU_DELAY_TICKS)
                .thenAsync(() -> clickOptionWithoutWaiting("Custom Coordinates", key))
                .waitTicks(MENU_DELAY_TICKS)
                .message(coordinates)
                .waitForNewMenu();
    }

    /**
     * No click happens when the key is absent or the option equals defaultOption, ignoring case.
     * The user-named keys (function, team, team name, layout, menu) keep their trimmed text as written; all
     * other keys pass through displayValue first.
     */
    private static MenuSequence setOptionFromDefault(MenuSequence sequence, int slot, JsonObject data, String key, String defaultOption) {
        if (!data.has(key)) {
            return sequence;
        }
        // The listed keys name things the user created, so only trimming is applied; for other
        // keys displayValue converts the stored value into the menu's wording.
        String option = switch (key) {
            case "function", "team", "team name", "layout", "menu" -> data.get(key).getAsString().trim();
            default -> ImportMenuHelpers.displayValue(data.get(key).getAsString());
        };
        // The comparison uses the converted text, so both a stored value and its display form can
        // match the default.
        if (option.equalsIgnoreCase(defaultOption)) {
            return sequence;
        }
        return sequence
                .clickProperty(slot, key)
                .waitForNewMenu()
                .waitTicks(MENU_DELAY_TICKS)
                .thenAsync(() -> selectOptionOrGoBack(option, key));
    }

    /**
     * Each option lookup starts with an empty visited set and page count zero, so pages seen in
     * earlier lookups never count against it.
     */
    private static CompletableFuture<Void> selectOptionOrGoBack(String option, String propertyName) {
        return findAndSelectOption(option, propertyName, new HashSet<>(), 0);
    }

    private static CompletableFuture<Void> findAndSelectOption(
            String option, String propertyName, Set<String> visitedPages, int pageCount) {
        // Allows up to 64 pages, since option lists can be much longer than the action list's
        // limit of 10.
        if (pageCount >= MAX_OPTION_MENU_PAGES) {
            return abortOptionSelection(option, propertyName, "the option menu exceeded " + MAX_OPTION_MENU_PAGES + " pages");
        }

        String pageSignature = MenuUtils.currentMenuContentSignature();
        if (!visitedPages.add(pageSignature)) {
            return abortOptionSelection(option, propertyName, "the option menu repeated a page");
        }

        Optional<Slot> optionSlot = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase(option));
        if (optionSlot.isPresent()) {
            return MenuAutomation.clickMatchingSlotAndWaitForNewMenu(
                    optionSlot.get().index,
                    ItemPredicates.namedIgnoreCase(option));
        }

        Optional<Slot> nextPageSlot = MenuUtils
                .firstMenuSlot(ItemPredicates.namedIgnoreCase("Left-click for next page!"));
        // Only the next-page control is followed; options on pages before the current one are
        // never searched.
        if (nextPageSlot.isPresent()) {
            return MenuUtils.clickNextPageAndWaitForContentsChange(
                            nextPageSlot.get().index,
                            pageSignature)
                    .thenCompose(ignored -> findAndSelectOption(option, propertyName, visitedPages, pageCount + 1));
        }

        return abortOptionSelection(option, propertyName, "no next page is available");
    }

    private static CompletableFuture<Void> abortOptionSelection(String option, String propertyName, String reason) {
        // Logs and reports the miss, clicks the back arrow, and fails with
        // IllegalArgumentException only after that click completes; if the click itself fails, its
        // error is returned instead.
        ModLog.warn(LOGGER, "Option '{}' was not found for '{}': {}; returning with the bottom-center back arrow",
                option, propertyName, reason);
        SyncStatusReporter.warning("Option '" + option + "' was not found for '" + propertyName + "' because "
                + reason + "; aborting this import");
        return MenuAutomation.clickBottomCenterBackArrow()
                .thenCompose(ignored -> CompletableFuture.<Void>failedFuture(new IllegalArgumentException(
                        "Option '" + option + "' is not available for property '" + propertyName + "'")));
    }

    /**
     * Used where the clicked option opens a text prompt; the caller pauses for MENU_DELAY_TICKS
     * and then types, instead of waiting for a new menu.
     */
    private static CompletableFuture<Void> clickOptionWithoutWaiting(String option, String propertyName) {
        Optional<Slot> optionSlot = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase(option));
        if (optionSlot.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Option '" + option + "' is not available for property '" + propertyName + "'"));
        }
        // Passes the name predicate along with the slot index, so the click is tied to the item
        // expected there.
        return MenuUtils.clickSlotMatching(
                optionSlot.get().index,
                MenuUtils.ClickType.LEFT,
                ItemPredicates.namedIgnoreCase(option));
    }

    private static MenuSequence toggleFromDefault(MenuSequence sequence, int slot, JsonObject data, String key, boolean defaultValue) {
        // Forwards to the shared helper with this class's MENU_DELAY_TICKS, so toggles use the
        // same pacing as other steps.
        return ImportMenuHelpers.toggleFromDefault(sequence, slot, data, key, defaultValue, MENU_DELAY_TICKS);
    }

    private static MenuSequence finish(MenuSequence sequence) {
        // Adds a final back-arrow click after all property steps, leaving the action's settings
        // menu.
        return sequence.thenAsync(MenuAutomation::clickBottomCenterBackArrow);
    }

    private static CompletableFuture<Void> noSettings(String actionName) {
        // Selects the action and stops; no back-arrow click follows because these actions have no
        // settings.
        return selectAction(actionName).run();
    }

    /**
     * Looks the key up ignoring case, and any value containing "custom" in any case counts, for
     * example "Custom Coordinates".
     */
    private static boolean isCustomLocation(JsonObject data, String key) {
        JsonElement location = property(data, key);
        return location != null && location.getAsString().toLowerCase(Locale.ROOT).contains("custom");
    }

    static String customCoordinatesMessage(JsonObject data) {
        return customCoordinatesMessage(data, true);
    }

    /**
     * Joins the values with commas; for example x 10, y 64, z -3 gives "10,64,-3", and with
     * rotation on and yaw 90, pitch 0 it gives "10,64,-3,90,0", yaw before pitch.
     */
    static String customCoordinatesMessage(JsonObject data, boolean allowRotation) {
        String x = coordinateProperty(data, "custom x", "X");
        String y = coordinateProperty(data, "custom y", "Y");
        String z = coordinateProperty(data, "custom z", "Z");
        JsonElement includeRotationValue = property(data, "include pitch yaw");
        // Rotation is added only when allowed by the caller and "include pitch yaw" is present and
        // its boolean value is true; yaw and pitch are read and checked only then.
        boolean includeRotation = allowRotation && includeRotationValue != null
                && ImportMenuHelpers.booleanValue(includeRotationValue, "include pitch yaw");

        if (!includeRotation) {
            return x + "," + y + "," + z;
        }

        String yaw = coordinateProperty(data, "custom yaw", "Yaw");
        String pitch = coordinateProperty(data, "custom pitch", "Pitch");
        return x + "," + y + "," + z + "," + yaw + "," + pitch;
    }

    private static String coordinateProperty(JsonObject data, String key, String label) {
        // Keys are found ignoring case, and a missing or JSON null value stops the import with an
        // error that names the coordinate's label.
        JsonElement value = property(data, key);
        if (value == null || value.isJsonNull()) {
            throw new IllegalArgumentException("Custom coordinates require a " + label + " value");
        }
        return coordinateValue(value.getAsString(), label);
    }

    /**
     * Each value is trimmed, and blank text is rejected with the same message as a missing value.
     */
    private static String coordinateValue(String value, String label) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Custom coordinates require a " + label + " value");
        }
        // Commas and line breaks are rejected because the values are joined with commas into a
        // single message; for example "1,2" for X would shift the Y and Z fields.
        if (trimmed.indexOf(',') >= 0 || trimmed.indexOf('\n') >= 0 || trimmed.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("Custom coordinate " + label
                    + " must be one value without commas or line breaks");
        }
        return trimmed;
    }

    /**
     * Unlike data.has, this matches keys ignoring case and returns the first match in keySet
     * order; it returns null when no key matches.
     */
    private static JsonElement property(JsonObject data, String key) {
        for (String candidate : data.keySet()) {
            if (candidate.equalsIgnoreCase(key)) {
                return data.get(candidate);
            }
        }
        return null;
    }

    /**
     * Tick pause between menu steps, used before searches, after property clicks and before typing
     * text.
     */
    private static final int MENU_DELAY_TICKS = 5;
    /**
     * Page limit for option searches in findAndSelectOption.
     */
    private static final int MAX_OPTION_MENU_PAGES = 64;
    /**
     * Name of the menu item that shows more operations when the one wanted is not visible.
     */
    private static final String ADVANCED_OPERATIONS_TOGGLE = "Toggle Advanced Operations";
}

/*
 * Exports a Random Action. It opens the action's editor and checks that slot 10 is the Actions
 * property. If that property's lore does not say there are no actions, it opens the nested list,
 * reads it with getActionsInGui and goes back through the named back arrow. It then returns to the
 * actions menu and builds the export from the slot id, the display name, the given properties
 * without Actions, and the nested actions.
 */
package com.fenvavex.housingstudio.client.exporting;

import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.ItemPredicates;
import com.fenvavex.housingstudio.client.util.MenuSequence;
import com.fenvavex.housingstudio.client.util.MenuUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.item.ItemStack;

final class RandomActionExporting {
    /**
     * Slot of the Actions property in the Random Action editor; both the emptiness check and the
     * click use it.
     */
    private static final int ACTIONS_SLOT = 10;

    private RandomActionExporting() {}

    static CompletableFuture<ExportingHandler.RandomActionExport> export(MenuUtils.MenuItemInfo action,
                                                                          Map<String, Object> values) {
        return MenuSequence.start()
                .clickSlotMatching(action.slot().slotId(), MenuUtils.ClickType.LEFT,
                        ItemPredicates.namedIgnoreCase("Random Action"))
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> hasNoActions()
                        .thenCompose(empty -> empty ? CompletableFuture.completedFuture(List.of()) : openActionsAndExport()))
                .thenCompose(actions -> ExportingUtils.returnToActionsMenu()
                        .thenApply(ignored -> new ExportingHandler.RandomActionExport(action.slot().slotId(),
                                action.slot().displayName(), randomProperties(values), actions)));
    }

    // The Actions property is exported as the nested action list, so it is dropped from the properties.
    private static Map<String, Object> randomProperties(Map<String, Object> values) {
        // Copied into a new map so removeIf does not depend on whether the caller's map can be
        // changed. Keys such as "actions" or "ACTIONS" are dropped as well, because the match
        // ignores case. Map.copyOf rejects null values, so a null value fails here.
        Map<String, Object> properties = new LinkedHashMap<>(values);
        properties.entrySet().removeIf(entry -> entry.getKey().equalsIgnoreCase("Actions"));
        return Map.copyOf(properties);
    }

    private static CompletableFuture<Boolean> hasNoActions() {
        // Emptiness is read from the lore of the Actions property in slot 10.
        return ClientTaskScheduler.supplyOnClientThread(() -> {
            // Exceptions thrown here fail the returned future, so a missing or wrong slot 10 stops
            // the export before anything is clicked.
            ItemStack actions = MenuUtils.stackAtSlot(ACTIONS_SLOT)
                    .orElseThrow(() -> new IllegalStateException(
                            "Random Action has no Actions property. " + MenuUtils.describeCurrentMenu()));
            if (!ItemPredicates.propertyControl("Actions").test(actions)) {
                throw new IllegalStateException("Slot " + ACTIONS_SLOT
                        + " is not Random Action's Actions property. " + MenuUtils.describeCurrentMenu());
            }
            // The match is a case-insensitive substring test, so a lore line "No Actions" counts
            // as empty.
            return MenuUtils.slotLoreLines(ACTIONS_SLOT).stream()
                    .anyMatch(line -> line.toLowerCase(Locale.ROOT).contains("no actions"));
        });
    }

    /**
     * The back arrow only leaves the nested list. The caller's returnToActionsMenu then leaves the
     * Random Action editor.
     */
    private static CompletableFuture<List<ExportingHandler.ActionExport>> openActionsAndExport() {
        return MenuSequence.start()
                .clickSlotMatching(ACTIONS_SLOT, MenuUtils.ClickType.LEFT,
                        ItemPredicates.propertyControl("Actions"))
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> ExportingHandler.getActionsInGui())
                .thenCompose(actions -> ExportingUtils.clickNamedBackArrow("Random Action actions")
                        .thenApply(ignored -> actions));
    }
}

/*
 * Exports a text action. It opens the action's editor and reads the full current value of each
 * text property from its tooltip: Title and Subtitle for Display Title, and Message for every
 * other action. These values replace any case variant of the same key in the given properties. It
 * then returns to the actions menu and wraps the result in a basic action export.
 */
package com.fenvavex.housingstudio.client.exporting;

import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.ItemPredicates;
import com.fenvavex.housingstudio.client.util.ItemTextUtils;
import com.fenvavex.housingstudio.client.util.MenuSequence;
import com.fenvavex.housingstudio.client.util.MenuUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.item.ItemStack;

final class TextActionExporting {
    private TextActionExporting() {}

    /**
     * The action is clicked only if its slot shows its own display name, ignoring case, and the
     * properties are read only after the new menu has opened.
     */
    static CompletableFuture<ExportingHandler.ActionExport> export(MenuUtils.MenuItemInfo action,
                                                                    Map<String, Object> initialProperties) {
        return MenuSequence.start()
                .clickSlotMatching(action.slot().slotId(), MenuUtils.ClickType.LEFT,
                        ItemPredicates.namedIgnoreCase(action.slot().displayName()))
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(() -> {
                    // Works on a copy so the removals and puts in readProperty never change the
                    // caller's map.
                    Map<String, Object> properties = new LinkedHashMap<>(initialProperties);
                    // Display Title has a Title and a Subtitle; other text actions have a Message.
                    if (action.slot().displayName().equalsIgnoreCase("Display Title")) {
                        readProperty(10, "Title", properties);
                        readProperty(11, "Subtitle", properties);
                    } else {
                        readProperty(10, "Message", properties);
                    }
                    return properties;
                }))
                .thenCompose(properties -> ExportingUtils.returnToActionsMenu()
                        .thenApply(ignored -> new ExportingHandler.BasicActionExport(action.slot().slotId(),
                                action.slot().displayName(), Map.copyOf(properties))));
    }

    /**
     * Runs inside the client-thread supplier and throws when the slot is empty, holds a different
     * property, or its tooltip gives no current value. The exception fails the whole export before
     * the return to the actions menu.
     */
    private static void readProperty(int slot, String propertyName, Map<String, Object> properties) {
        ItemStack item = MenuUtils.stackAtSlot(slot)
                .orElseThrow(() -> new IllegalStateException("Missing " + propertyName
                        + " property. " + MenuUtils.describeCurrentMenu()));
        if (!ItemPredicates.propertyControl(propertyName).test(item)) {
            throw new IllegalStateException("Slot " + slot + " is '" + item.getHoverName().getString()
                    + "', not " + propertyName + ". " + MenuUtils.describeCurrentMenu());
        }
        String value = ItemTextUtils.tooltipCurrentValue(item)
                .orElseThrow(() -> new IllegalStateException("Could not read the full current value for "
                        + propertyName + ". " + MenuUtils.describeCurrentMenu()));
        // Removing every case variant first leaves a single key. For example, a list-read
        // "message" entry is replaced by "Message" instead of sitting beside it.
        properties.entrySet().removeIf(entry -> entry.getKey().equalsIgnoreCase(propertyName));
        properties.put(propertyName, value);
    }
}

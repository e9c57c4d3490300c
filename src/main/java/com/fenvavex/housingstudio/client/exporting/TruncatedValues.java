/*
 * Finds string property values that end in an ellipsis and, only when at least one exists, makes
 * one extra trip into the item's editor to read those keys. Tooltip values override the list
 * values. Location and rotation labels are stripped from the merged map, but only when at least
 * one value was read.
 */
package com.fenvavex.housingstudio.client.exporting;

import com.fenvavex.housingstudio.client.SyncStatusReporter;
import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.ItemPredicates;
import com.fenvavex.housingstudio.client.util.ItemTextUtils;
import com.fenvavex.housingstudio.client.util.MenuSequence;
import com.fenvavex.housingstudio.client.util.MenuUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.inventory.Slot;

// Property values that end in "..." were cut short in the menu list; they are read
// again in full from the property's tooltip.
final class TruncatedValues {
    private static final String ELLIPSIS = "...";

    private TruncatedValues() {}

    static boolean isShortened(String value) {
        // A value of exactly "..." is not treated as shortened because it has nothing before the
        // ellipsis; "ab..." is. A null value gives false.
        return value != null && value.length() > ELLIPSIS.length() && value.endsWith(ELLIPSIS);
    }

    static List<String> shortenedKeys(Map<String, Object> properties) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            // Only String values are checked; numbers, lists and other value types are never
            // reported.
            if (entry.getValue() instanceof String value && isShortened(value)) keys.add(entry.getKey());
        }
        return keys;
    }

    // Reopens item's menu, reads each cut property's value in full from its tooltip,
    // returns to the actions menu and merges those values over properties. A value
    // that cannot be read keeps its cut form and a warning is shown.
    static CompletableFuture<Map<String, Object>> withFullValues(MenuUtils.MenuItemInfo item,
                                                                 Map<String, Object> properties) {
        List<String> keys = shortenedKeys(properties);
        // With nothing shortened, the same map instance is returned and no menu is opened.
        if (keys.isEmpty()) return CompletableFuture.completedFuture(properties);
        String displayName = item.slot().displayName();
        return MenuSequence.start()
                .waitForMenu()
                .clickSlotMatching(item.slot().slotId(), MenuUtils.ClickType.LEFT,
                        ItemPredicates.namedIgnoreCase(displayName))
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(
                        () -> readFullValues(displayName, keys)))
                .thenCompose(full -> ExportingUtils.returnToActionsMenu()
                        .thenApply(ignored -> merge(properties, full)));
    }

    private static Map<String, String> readFullValues(String displayName, List<String> keys) {
        Map<String, String> full = new LinkedHashMap<>();
        for (String key : keys) {
            // Uses the first slot holding that property's control. A tooltip value that is blank
            // after trimming counts as unreadable, so the key is left out and keeps its shortened
            // form.
            Optional<String> tooltipValue = MenuUtils.menuSlots().stream()
                    .filter(Slot::hasItem)
                    .map(Slot::getItem)
                    .filter(ItemPredicates.propertyControl(key))
                    .findFirst()
                    .flatMap(ItemTextUtils::tooltipCurrentValuePlain)
                    .map(String::trim)
                    .filter(value -> !value.isEmpty());
            if (tooltipValue.isPresent()) {
                full.put(key, tooltipValue.get());
            } else {
                SyncStatusReporter.warning("Could not read the whole " + key + " of " + displayName
                        + "; it is exported as the list shows it, cut short");
            }
        }
        return full;
    }

    static Map<String, Object> merge(Map<String, Object> properties, Map<String, String> full) {
        // When nothing was read, the original map is returned unchanged and labels are not
        // stripped. Otherwise read values overwrite their keys; for example {"Message": "Hello
        // wo..."} merged with {"Message": "Hello world"} gives "Hello world".
        if (full.isEmpty()) return properties;
        Map<String, Object> merged = new LinkedHashMap<>(properties);
        merged.putAll(full);
        ExportingHandler.stripLocationRotationLabels(merged);
        return merged;
    }

}

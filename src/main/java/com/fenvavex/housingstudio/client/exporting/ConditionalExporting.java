/*
 * Exports one conditional by clicking through its menus in a fixed order: open the conditional's
 * item, read Conditions, then If Actions, then Else Actions, then click back to the parent actions
 * menu. Each step is chained on CompletableFutures, so one click finishes before the next starts
 * on the single open menu. A section whose control lore contains its empty marker is skipped
 * without being opened. Conditions are read page by page on the client thread and exported one at
 * a time. Pagination stops at a page limit and fails on a repeated page. Properties come from
 * tooltips, with location/rotation labels and section keys removed and truncated values replaced
 * through TruncatedValues.
 */
package com.fenvavex.housingstudio.client.exporting;

import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.ItemPredicates;
import com.fenvavex.housingstudio.client.util.MenuSequence;
import com.fenvavex.housingstudio.client.util.MenuUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Reads conditional metadata and its grouped condition/action menus. */
public final class ConditionalExporting {
    /**
     * Slots 10, 12 and 13 are the section controls on the conditional's own menu. Section menus
     * return to it through slot 49, and the conditional menu returns to its parent through slot
     * 31.
     */
    private static final int CONDITIONS_SLOT = 10;
    private static final int IF_ACTIONS_SLOT = 12;
    private static final int ELSE_ACTIONS_SLOT = 13;
    private static final int SECTION_BACK_SLOT = 49;
    private static final int CONDITIONAL_BACK_SLOT = 31;
    /**
     * Caps the condition pages read, so a next-page control that never runs out fails the export
     * instead of looping.
     */
    private static final int MAX_MENU_PAGES = 20;

    private ConditionalExporting() {}

    public static CompletableFuture<ExportingHandler.ConditionalExport> exportConditional(MenuUtils.MenuItemInfo conditionalItem) {
        int slotId = conditionalItem.slot().slotId();
        String name = conditionalItem.slot().displayName();
        // Copied into a mutable map that keeps tooltip order, so keys can be removed without
        // changing the item's own properties.
        Map<String, Object> properties = new LinkedHashMap<>(conditionalItem.tooltipProperties());
        ExportingHandler.stripLocationRotationLabels(properties);
        // These three sections are exported as structured lists below, so their tooltip summaries
        // are dropped from the properties.
        properties.keySet().removeIf(key -> key.equalsIgnoreCase("Conditions")
                || key.equalsIgnoreCase("If Actions")
                || key.equalsIgnoreCase("Else Actions"));

        // The nesting keeps conditions and ifActions in scope for the record. Each section returns
        // to the conditional menu before the next one clicks slot 12 or 13.
        return openMenuSlot(slotId, ItemPredicates.namedIgnoreCase(name))
                .thenCompose(ignored -> exportConditionsSection())
                .thenCompose(conditions -> exportActionsSection(IF_ACTIONS_SLOT).thenCompose(ifActions ->
                        exportActionsSection(ELSE_ACTIONS_SLOT).thenCompose(elseActions ->
                                backToParentActions().thenApply(ignored -> new ExportingHandler.ConditionalExport(
                                        slotId,
                                        name,
                                        properties,
                                        conditions,
                                        ifActions,
                                        elseActions
                                ))
                        )
                ));
    }

    private static CompletableFuture<List<ExportingHandler.ConditionExport>> exportConditionsSection() {
        return sectionContainsEmptyMarker(CONDITIONS_SLOT, "Conditions", "no conditions").thenCompose(hasNoConditions -> {
            if (hasNoConditions) return CompletableFuture.completedFuture(List.of());
            // backOneMenu returns to the conditional menu, which the following actions section
            // needs in order to find its control slot.
            return openMenuSlot(CONDITIONS_SLOT, ItemPredicates.namedIgnoreCase("Conditions"))
                    .thenCompose(ignored -> readConditionsFromCurrentMenu())
                    .thenCompose(conditions -> backOneMenu().thenApply(ignored -> conditions));
        });
    }

    private static CompletableFuture<List<ExportingHandler.ActionExport>> exportActionsSection(int slotId) {
        // Any slot other than 12 is treated as the Else Actions section.
        String sectionName = slotId == IF_ACTIONS_SLOT ? "If Actions" : "Else Actions";
        return sectionContainsEmptyMarker(slotId, sectionName, "no actions").thenCompose(hasNoActions -> {
            if (hasNoActions) return CompletableFuture.completedFuture(List.of());
            return openMenuSlot(slotId, ItemPredicates.namedIgnoreCase(sectionName))
                    .thenCompose(ignored -> ExportingHandler.getActionsInGui())
                    .thenCompose(actions -> backOneMenu().thenApply(ignored -> actions));
        });
    }

    private static CompletableFuture<List<ExportingHandler.ConditionExport>> readConditionsFromCurrentMenu() {
        return MenuSequence.start()
                .waitForMenu()
                .waitTicks(1)
                .run()
                .thenCompose(ignored -> readConditionPages(new HashSet<>(), 0));
    }

    private static CompletableFuture<List<ExportingHandler.ConditionExport>> readConditionPages(
            Set<String> visitedPages,
            int pageCount
    ) {
        // pageCount starts at 0, so pages 0 to 19 can be read; a next-page control on the 20th
        // page leads to a call with 20, which fails.
        if (pageCount >= MAX_MENU_PAGES) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Condition menu exceeded the " + MAX_MENU_PAGES + "-page export limit"));
        }
        // Menu contents are read on the client thread; the page's conditions are exported
        // afterwards, off this supplier.
        return ClientTaskScheduler.supplyOnClientThread(() -> {
            // The Add Condition control in slot 50 confirms that the open menu is a condition list
            // before its items are read.
            ItemStack addCondition = MenuUtils.stackAtSlot(50)
                    .filter(stack -> !stack.isEmpty())
                    .orElseThrow(() -> new IllegalStateException(
                            "The open menu has no Add Condition control in slot 50"));
            if (!ItemPredicates.namedIgnoreCase("Add Condition").test(addCondition)) {
                throw new IllegalStateException("Slot 50 is '"
                        + addCondition.getHoverName().getString()
                        + "', not the Add Condition control");
            }

            String signature = MenuUtils.currentMenuContentSignature();
            // A page is identified by title plus content signature. If a next-page click shows
            // content already seen, the export fails rather than exporting the same conditions
            // twice.
            String pageIdentity = MenuUtils.currentTitle().orElse("")
                    + "|" + signature;
            if (!visitedPages.add(pageIdentity)) {
                throw new IllegalStateException("Condition menu pagination repeated a page");
            }
            // Only slots below 45 hold conditions, and the "No Conditions!" placeholder is
            // skipped.
            List<MenuUtils.MenuItemInfo> items = MenuUtils.menuItemInfo().stream()
                    .filter(item -> item.slot().slotId() < 45)
                    .filter(item -> !item.slot().displayName().equalsIgnoreCase("No Conditions!"))
                    .toList();
            // -1 marks the last page; otherwise the matching slot's index is the next-page control
            // to click.
            int nextPageSlotId = MenuUtils.firstMenuSlot(
                            ItemPredicates.namedIgnoreCase("Left-click for next page!"))
                    .map(slot -> slot.index)
                    .orElse(-1);
            return new ConditionMenuPage(signature, items, nextPageSlotId);
        }).thenCompose(page -> {
            List<ExportingHandler.ConditionExport> conditions = new ArrayList<>();
            // Conditions are exported strictly one after another because item export can open
            // further menus. The list therefore fills in menu order.
            CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
            for (MenuUtils.MenuItemInfo item : page.items()) {
                chain = chain.thenCompose(ignored -> exportCondition(item).thenAccept(conditions::add));
            }
            return chain.thenCompose(ignored -> {
                if (page.nextPageSlotId() < 0) return CompletableFuture.completedFuture(List.copyOf(conditions));
                // Waits until the menu content differs from this page's signature, then reads the
                // next page with the same visited set. Later pages are appended after this page,
                // so page 0 [A, B] and page 1 [C] give [A, B, C].
                return ExportingHandler.clickNextPageAndWaitForContentsChange(page.nextPageSlotId(), page.signature())
                        .thenCompose(unused -> readConditionPages(visitedPages, pageCount + 1))
                        .thenApply(nextConditions -> {
                            conditions.addAll(nextConditions);
                            return List.copyOf(conditions);
                        });
            });
        });
    }

    private static CompletableFuture<Boolean> sectionContainsEmptyMarker(
            int slotId,
            String sectionName,
            String marker
    ) {
        return ClientTaskScheduler.supplyOnClientThread(() -> {
            ItemStack section = MenuUtils.stackAtSlot(slotId)
                    .filter(stack -> !stack.isEmpty())
                    .orElseThrow(() -> new IllegalStateException("The conditional has no "
                            + sectionName + " control in slot " + slotId));
            if (!ItemPredicates.namedIgnoreCase(sectionName).test(section)) {
                throw new IllegalStateException("Slot " + slotId + " is '"
                        + section.getHoverName().getString()
                        + "', not the " + sectionName + " control");
            }
            // The lore is lowercased before matching, so a line reading "No Actions" matches the
            // marker "no actions".
            return MenuUtils.slotLoreLines(slotId).stream()
                    .anyMatch(line -> line.toLowerCase(Locale.ROOT).contains(marker));
        });
    }

    private record ConditionMenuPage(
            String signature,
            List<MenuUtils.MenuItemInfo> items,
            int nextPageSlotId
    ) {}

    private static CompletableFuture<ExportingHandler.ConditionExport> exportCondition(MenuUtils.MenuItemInfo item) {
        Map<String, Object> properties = new LinkedHashMap<>(item.tooltipProperties());
        ExportingHandler.stripLocationRotationLabels(properties);
        // Renames the Required Team key, matched ignoring case, to "Team Name" and keeps its
        // value; the key moves to the end of the map.
        if (item.slot().displayName().equalsIgnoreCase("Required Team")) {
            properties.keySet().stream()
                    .filter(key -> key.equalsIgnoreCase("Required Team"))
                    .findFirst()
                    .ifPresent(key -> properties.put("Team Name", properties.remove(key)));
        }
        // Block Type conditions also go through item export, but keep only the item type.
        boolean exportsBlockReference = item.slot().displayName().equalsIgnoreCase("Block Type");
        boolean exportsItem = item.slot().displayName().equalsIgnoreCase("Has Item")
                || item.slot().displayName().equalsIgnoreCase("Is Item")
                || exportsBlockReference;
        // An Item property of "Not Set" means there is no item to export, so the item step is
        // skipped.
        boolean itemNotSet = properties.entrySet().stream()
                .anyMatch(entry -> entry.getKey().equalsIgnoreCase("Item")
                        && String.valueOf(entry.getValue()).equalsIgnoreCase("Not Set"));
        if (exportsItem && !itemNotSet) {
            return ItemExporting.exportItem(item, 11).thenCompose(exportedItem -> {
                        if (exportsBlockReference) {
                            properties.keySet().removeIf(key -> key.equalsIgnoreCase("Item"));
                            // The Item entry is replaced by a Block Type entry holding only the
                            // exported item type.
                            properties.put("Block Type", exportedItem.itemType());
                        } else {
                            properties.put("Item", exportedItem);
                        }
                        return TruncatedValues.withFullValues(item, properties);
                    })
                    .thenApply(full -> new ExportingHandler.ConditionExport(
                            item.slot().slotId(),
                            item.slot().displayName(),
                            item.loreLines().contains("Inverted"),
                            Map.copyOf(full)
                    ));
        }
        // On both paths, a condition is marked inverted only when a lore line is exactly
        // "Inverted", and its properties are frozen with Map.copyOf.
        return TruncatedValues.withFullValues(item, properties)
                .thenApply(full -> new ExportingHandler.ConditionExport(
                        item.slot().slotId(),
                        item.slot().displayName(),
                        item.loreLines().contains("Inverted"),
                        Map.copyOf(full)
                ));
    }

    /**
     * Waits for a menu, left-clicks the slot with the expected item as the match predicate, then
     * waits for a different menu to open.
     */
    private static CompletableFuture<Void> openMenuSlot(int slotId, Predicate<ItemStack> expectedItem) {
        return MenuSequence.start()
                .waitForMenu()
                .clickSlotMatching(slotId, MenuUtils.ClickType.LEFT, expectedItem)
                .waitForNewMenu()
                .run();
    }

    /**
     * Returns from a section menu to the conditional menu through its arrow in slot 49.
     */
    private static CompletableFuture<Void> backOneMenu() {
        return openMenuSlot(SECTION_BACK_SLOT, stack -> stack.getItem() == Items.ARROW);
    }

    /**
     * Returns from the conditional menu to the parent actions menu through its arrow in slot 31.
     */
    private static CompletableFuture<Void> backToParentActions() {
        return openMenuSlot(CONDITIONAL_BACK_SLOT, stack -> stack.getItem() == Items.ARROW);
    }
}

/*
 * Exports a custom menu. It opens the menu's settings and free-form editor and reads the row count
 * and every non-empty slot on the client thread. It then closes back to settings. If any items
 * were found, it opens the preview and clicks each item's slot in order to read that slot's
 * actions, leaving each time through the bottom-center back arrow. The slots are handled one at a
 * time through a chain of futures, so each click waits until the previous slot's actions have been
 * read and left. All menus are closed once the export is built.
 */
package com.fenvavex.housingstudio.client.exporting;

import com.fenvavex.housingstudio.client.SyncStatusReporter;
import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.CustomMenus;
import com.fenvavex.housingstudio.client.util.ItemTextUtils;
import com.fenvavex.housingstudio.client.util.MenuUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public final class MenuExporting {

    private MenuExporting() {}

    /**
     * Holds the chest row count and the non-empty slots read from the free-form editor.
     */
    private record Layout(int rows, List<SlotItem> items) {}

    /**
     * Position is the slot index in the editor, and the same index is clicked later in the
     * preview.
     */
    private record SlotItem(int position, ExportingHandler.MenuItemExport item) {}

    public static CompletableFuture<ExportingHandler.MenuExport> exportMenu(String name) {
        // The normalized name is used for every menu call and is stored in the export.
        String menu = CustomMenus.normalizeName(name);
        return CustomMenus.openSettings(menu)
                .thenCompose(ignored -> CustomMenus.openFreeFormEditor())
                .thenCompose(ignored -> MenuUtils.waitForMenuLoaded())
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(
                        MenuExporting::readFreeFormLayout))
                .thenCompose(layout -> CustomMenus.closeToSettings()
                        .thenApply(ignored -> layout))
                .thenCompose(layout -> {
                    SyncStatusReporter.log("Menu '" + menu + "' has " + layout.rows() + " rows and "
                            + layout.items().size() + " item" + (layout.items().size() == 1 ? "" : "s"));
                    // A menu with no items skips the preview entirely and exports with an empty
                    // slot list.
                    if (layout.items().isEmpty()) {
                        return CompletableFuture.completedFuture(
                                new ExportingHandler.MenuExport(menu, layout.rows(), List.of()));
                    }
                    return CustomMenus.openPreview()
                            .thenCompose(ignored -> exportSlotActions(
                                    menu, layout.items(), 0, new ArrayList<>()))
                            .thenApply(slots -> new ExportingHandler.MenuExport(menu, layout.rows(), slots));
                })
                .thenCompose(menuExport -> CustomMenus.closeAll().thenApply(ignored -> menuExport));
    }

    /**
     * Items keep the iteration order of menuSlots, and that order sets the order in which slots
     * are clicked and exported.
     */
    private static Layout readFreeFormLayout() {
        int rows = CustomMenus.openChestRows();
        List<SlotItem> items = new ArrayList<>();
        for (Slot slot : MenuUtils.menuSlots()) {
            if (!slot.hasItem() || slot.getItem().isEmpty()) continue;
            items.add(new SlotItem(slot.index, toMenuItem(slot.getItem())));
        }
        return new Layout(rows, List.copyOf(items));
    }

    /**
     * Exports the entry at index, adds it to accumulated, and calls itself with index + 1. It
     * stops with an immutable copy once index reaches the list size; with two items, calls 0 and 1
     * export, and call 2 returns both.
     */
    private static CompletableFuture<List<ExportingHandler.MenuSlotExport>> exportSlotActions(
            String menu, List<SlotItem> items, int index,
            List<ExportingHandler.MenuSlotExport> accumulated) {
        if (index >= items.size()) return CompletableFuture.completedFuture(List.copyOf(accumulated));

        SlotItem entry = items.get(index);
        // The wait for the new menu is created before the click, so a menu that opens right after
        // the click is still seen.
        CompletableFuture<AbstractContainerMenu> actionMenu = MenuUtils.waitForNewMenu();
        return MenuUtils.clickSlotMatching(entry.position(), MenuUtils.ClickType.LEFT, stack -> !stack.isEmpty())
                .thenCompose(ignored -> actionMenu)
                .thenCompose(ignored -> ExportingHandler.getActionsInGui())
                .thenCompose(actions -> MenuUtils.clickBottomCenterBackArrow("menu slot actions")
                        .thenApply(ignored -> actions))
                .thenCompose(actions -> {
                    accumulated.add(new ExportingHandler.MenuSlotExport(entry.position(), entry.item(), actions));
                    // The log counts slots from one, so slot index 0 is reported as "slot 1".
                    SyncStatusReporter.log("Exported menu '" + menu + "' slot " + (entry.position() + 1)
                            + " (" + actions.size() + " action" + (actions.size() == 1 ? "" : "s") + ")");
                    return exportSlotActions(menu, items, index + 1, accumulated);
                });
    }

    /**
     * Records the custom name as an empty string when there is none, and the item model only when
     * it differs from the item's own id. The serializer is given a copy of the stack rather than
     * the slot's own stack.
     */
    static ExportingHandler.MenuItemExport toMenuItem(ItemStack stack) {
        Identifier type = BuiltInRegistries.ITEM.getKey(stack.getItem());
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        ItemLore lore = stack.get(DataComponents.LORE);
        Identifier modelId = stack.get(DataComponents.ITEM_MODEL);
        List<String> loreLines = lore == null ? List.of() : lore.lines().stream()
                .map(ItemTextUtils::toHousingText).toList();
        return new ExportingHandler.MenuItemExport(
                type.getPath(),
                customName == null ? "" : ItemTextUtils.toHousingText(customName),
                loreLines,
                modelId != null && !modelId.equals(type) ? modelName(modelId) : null,
                stack.getCount(),
                "snbt",
                ExportingUtils.itemStackToNBT(stack.copy())
        );
    }

    private static String modelName(Identifier modelId) {
        // Drops the vanilla namespace, so minecraft:diamond gives "diamond", while any other
        // namespace keeps the full "namespace:path" form.
        return modelId.getNamespace().equals("minecraft") ? modelId.getPath() : modelId.toString();
    }
}

/*
 * Thin wrappers that forward menu clicks to MenuUtils, each returning that helper's future for
 * waiting on the next menu.
 */
package com.fenvavex.housingstudio.client.importing;

import com.fenvavex.housingstudio.client.util.MenuUtils;

import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

final class MenuAutomation {
    private MenuAutomation() {
    }

    static CompletableFuture<Void> clickMatchingSlotAndWaitForNewMenu(int slot, Predicate<ItemStack> matches) {
        return MenuUtils.clickSlotMatchingAndWaitForNewMenu(slot, matches);
    }

    static CompletableFuture<Void> clickBottomCenterBackArrow() {
        // Passes a fixed "settings" argument to the shared back-arrow helper.
        return MenuUtils.clickBottomCenterBackArrow("settings");
    }
}

/*
 * Decides whether a text value names a slot choice offered in a menu: one of six fixed names, an
 * inventory slot from 1 to 27, or a hotbar slot from 1 to 9.
 */
package com.fenvavex.housingstudio.client.importing;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class InventorySlots {
    private static final int INVENTORY_SLOTS = 27;
    private static final int HOTBAR_SLOTS = 9;
    private static final Set<String> FIXED_OPTIONS = Set.of(
            "helmet",
            "chestplate",
            "leggings",
            "boots",
            "first available slot",
            "hand slot"
    );
    private static final Pattern NUMBERED_OPTION = Pattern.compile("(inventory|hotbar) slot (\\d{1,2})");

    private InventorySlots() {
    }

    static boolean isMenuOption(String value) {
        // Trimming, collapsing runs of whitespace and lowercasing lets "  Hotbar   Slot 3 " match
        // the same as "hotbar slot 3".
        String normalized = value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        if (FIXED_OPTIONS.contains(normalized)) return true;

        Matcher matcher = NUMBERED_OPTION.matcher(normalized);
        if (!matcher.matches()) return false;

        int slotNumber = Integer.parseInt(matcher.group(2));
        int maxSlots = matcher.group(1).equals("inventory") ? INVENTORY_SLOTS : HOTBAR_SLOTS;
        // The pattern admits one or two digits, so "hotbar slot 0" and "inventory slot 28" parse
        // but fail this range check.
        return slotNumber >= 1 && slotNumber <= maxSlots;
    }
}

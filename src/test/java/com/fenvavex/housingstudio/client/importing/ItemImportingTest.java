package com.fenvavex.housingstudio.client.importing;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavex.housingstudio.client.exporting.ExportingHandler;
import com.fenvavex.housingstudio.client.exporting.ItemExporting;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.junit.jupiter.api.Test;

class ItemImportingTest {
    private static JsonObject item(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    void menuItemRules() {
        assertDoesNotThrow(() -> ItemImporting.validateMenuItem(item(
                "{\"itemType\":\"leather_helmet\",\"name\":\"&aHat\",\"lore\":[\"&7Warm\"],\"amount\":2,\"dyeColor\":255,"
                        + "\"trim\":{\"pattern\":\"coast\",\"material\":\"gold\"},\"itemModel\":\"minecraft:diamond\"}")));
        assertDoesNotThrow(() -> ItemImporting.validateMenuItem(item(
                "{\"itemType\":\"stone\",\"nbtFormat\":\"snbt\",\"nbt\":\"{id:\\\"minecraft:stone\\\",count:1}\"}")));

        for (String bad : new String[]{
                "{}",
                "{\"itemType\":\"not_an_item\"}",
                "{\"itemType\":\"stone\",\"lore\":\"one line\"}",
                "{\"itemType\":\"stone\",\"lore\":[1]}",
                "{\"itemType\":\"stone\",\"name\":5}",
                "{\"itemType\":\"stone\",\"itemModel\":\"Bad Model!\"}",
                "{\"itemType\":\"stone\",\"amount\":0}",
                "{\"itemType\":\"stone\",\"amount\":1.5}",
                "{\"itemType\":\"stone\",\"nbtFormat\":\"json\",\"nbt\":\"{}\"}",
                "{\"itemType\":\"stone\",\"nbt\":\"{id:\"}",
                "{\"itemType\":\"stone\",\"texture\":\"not base64!\"}",
                "{\"itemType\":\"stone\",\"dyeColor\":255}",
                "{\"itemType\":\"stone\",\"trim\":{\"pattern\":\"coast\",\"material\":\"gold\"}}"}) {
            assertThrows(IllegalArgumentException.class, () -> ItemImporting.validateMenuItem(item(bad)), bad);
        }
    }

    @Test
    void exportedSnbtBuildsTheSameStack() {
        Minecraft.getInstance().level = new ClientLevel();
        ItemStack stack = new ItemStack(Items.DIAMOND_SWORD, 3);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Blade \"1\"").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        stack.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Sharp: yes").withStyle(ChatFormatting.GRAY))));
        ExportingHandler.ExportedItem exported = ItemExporting.toExportedItem(stack);

        ItemStack built = ItemImporting.buildMenuItem(item("{\"itemType\":\"diamond_sword\",\"nbtFormat\":\"snbt\"}"
                .replace("}", ",\"nbt\":" + new com.google.gson.Gson().toJson(exported.nbt()) + "}")));

        assertTrue(ItemStack.matches(stack, built));
        assertEquals(exported, ItemExporting.toExportedItem(built));
        assertEquals("&b&lBlade \"1\"", exported.name());
    }
}

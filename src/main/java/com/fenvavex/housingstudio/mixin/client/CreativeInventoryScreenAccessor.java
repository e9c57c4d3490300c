/*
 * Lets client code call the creative inventory screen's private selectTab method to switch the
 * shown tab.
 */
package com.fenvavex.housingstudio.mixin.client;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeInventoryScreenAccessor {
    /**
     * Mixin generates the body, which forwards to selectTab.
     */
    @Invoker("selectTab")
    void housingStudio$selectTab(CreativeModeTab tab);
}

/*
 * Exposes the anvil screen's private name EditBox so other client code can reach the rename text
 * field.
 */
package com.fenvavex.housingstudio.mixin.client;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AnvilScreen.class)
public interface AnvilScreenAccessor {
    @Accessor("name")
    EditBox housingStudio$getNameField();
}

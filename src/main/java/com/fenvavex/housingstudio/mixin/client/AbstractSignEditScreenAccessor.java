/*
 * Exposes the sign editing screen's private messages array to other client code.
 */
package com.fenvavex.housingstudio.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractSignEditScreen.class)
public interface AbstractSignEditScreenAccessor {
    /**
     * Returns the field's array reference, not a copy.
     */
    @Accessor("messages")
    String[] housingStudio$getMessages();
}

/*
 * Exposes the player tab overlay's private footer component so client code can read the footer
 * text.
 */
package com.fenvavex.housingstudio.mixin.client;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerTabOverlay.class)
public interface PlayerListHudAccessor {
    @Accessor("footer")
    Component housingStudio$getFooter();
}

/*
 * Decides whether automation may run and keeps a running operation tied to where it started.
 * requireSupportedServer checks the client connection, the server host and the tab-list footer.
 * bindOperation runs that check, then stores the current house line and level in static fields.
 * requireOperationHouse compares against those fields on each call until clearOperation resets
 * them; with nothing bound it does nothing.
 */
package com.fenvavex.housingstudio.client.util;

import com.fenvavex.housingstudio.mixin.client.PlayerListHudAccessor;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/**
 * Gate for Housing automation.
 *
 * <p>The client only operates on Hypixel and only while the player is inside a Housing house,
 * recognised by the {@code You are in ...} line in the tab-list footer. Running operations are
 * bound to the house and world they started in.
 */
public final class AutomationSafety {
    private AutomationSafety() {
    }

    /**
     * Null means no operation is bound; a bind that passes the server check stores the footer line
     * that check just found.
     */
    private static String activeHouse;
    /** The level the operation started in. */
    private static Object activeWorld;

    /** Binds an operation to the current world and house; throws off Hypixel. */
    public static void bindOperation() {
        requireSupportedServer();
        activeHouse = currentHouseSignature();
        activeWorld = operationWorld();
    }

    public static void clearOperation() {
        activeHouse = null;
        activeWorld = null;
    }

    /** Throws when the house or world no longer matches the bound operation. */
    public static void requireOperationHouse() {
        if (activeHouse == null) return;
        // The world is compared by identity, so a new level object counts as a change even when
        // the house line reads the same; a footer that has lost the line gives null and also
        // fails.
        if (!activeHouse.equals(currentHouseSignature()) || activeWorld != operationWorld()) {
            MenuOperationGuard.cancelCurrent("The active Housing house changed");
            throw new IllegalStateException("The active Housing house changed; automation stopped");
        }
    }

    private static Object operationWorld() {
        Minecraft client = Minecraft.getInstance();
        // Null without a player, so a bound non-null world stops matching once the player is gone.
        return client.player == null ? null : client.level;
    }

    private static String currentHouseSignature() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.gui == null) return null;
        Component footer = ((PlayerListHudAccessor) client.gui.hud.getTabList()).housingStudio$getFooter();
        String text = footer == null ? "" : footer.getString();
        // Keeps only the text from 'You are in ' to the next newline, trimmed, so other footer
        // lines may change freely; 'Hypixel\nYou are in House A\nTips' gives 'You are in House A'.
        int start = text.indexOf("You are in ");
        if (start < 0) return null;
        int end = text.indexOf('\n', start);
        return (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
    }

    public static void requireSupportedServer() {
        Minecraft client = Minecraft.getInstance();
        DiagnosticLog.event("automation_safety_check_started", "client", (Supplier<Object>) DiagnosticLog::describeClient);
        try {
            if (client.player == null || client.level == null || client.getConnection() == null) {
                throw new IllegalStateException("HousingStudio automation requires an active multiplayer world");
            }
            ServerData server = client.getCurrentServer();
            // A null entry means the client has no current server, so this is refused before any
            // host check.
            if (server == null) {
                throw new IllegalStateException("HousingStudio automation is disabled outside a supported multiplayer server");
            }

            String host = normalizedHost(server.ip);
            // The leading dot in the suffix test lets mc.hypixel.net through but not
            // nothypixel.net.
            boolean hypixel = host.equals("hypixel.net") || host.endsWith(".hypixel.net");
            if (!hypixel) {
                throw new IllegalStateException("HousingStudio automation is disabled on server '" + host + "'; only Hypixel is allowed");
            }
            requireHypixelHouse(client);
            DiagnosticLog.event("automation_safety_check_passed", "host", host, "hypixel", hypixel, "client", (Supplier<Object>) DiagnosticLog::describeClient);
        } catch (RuntimeException exception) {
            DiagnosticLog.failure("automation_safety_check_failed", exception, "client", (Supplier<Object>) DiagnosticLog::describeClient);
            throw exception;
        }
    }

    private static void requireHypixelHouse(Minecraft client) {
        Component footer = ((PlayerListHudAccessor) client.gui.hud.getTabList()).housingStudio$getFooter();
        String text = footer == null ? "" : footer.getString();
        if (!text.contains("You are in ")) {
            throw new IllegalStateException("HousingStudio automation requires the player to be inside a Hypixel Housing house; the tab-list footer does not contain 'You are in '");
        }
    }

    /**
     * Lowercases and trims, and takes the text inside brackets for bracketed IPv6. It drops a port
     * only when there is exactly one colon, so bare IPv6 stays whole, then strips trailing dots:
     * 'MC.Hypixel.NET.:25565' becomes 'mc.hypixel.net'.
     */
    private static String normalizedHost(String address) {
        String value = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("[")) {
            int closingBracket = value.indexOf(']');
            if (closingBracket > 1) return trimTrailingDot(value.substring(1, closingBracket));
        }
        int firstColon = value.indexOf(':');
        int lastColon = value.lastIndexOf(':');
        if (firstColon > 0 && firstColon == lastColon) value = value.substring(0, firstColon);
        return trimTrailingDot(value);
    }

    private static String trimTrailingDot(String value) {
        // Removes every trailing dot, so 'a..' becomes 'a' and '...' becomes empty.
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == '.') --end;
        return value.substring(0, end);
    }
}

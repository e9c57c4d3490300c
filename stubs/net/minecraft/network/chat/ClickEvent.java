// Stand-in for Minecraft's ClickEvent.
package net.minecraft.network.chat;

import java.net.URI;

/**
 * Only three click actions here; Minecraft's ClickEvent also has run-command, suggest-command and
 * change-page records.
 */
public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }

    record OpenFile(String path) implements ClickEvent {
    }

    record CopyToClipboard(String value) implements ClickEvent {
    }
}

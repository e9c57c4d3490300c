// Stand-in for Minecraft's ClientSuggestionProvider: the source for server command suggestions.
package net.minecraft.client.multiplayer;

public class ClientSuggestionProvider {
}

// Stand-in for Minecraft's DisconnectionDetails.
package net.minecraft.network;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.network.chat.Component;

/**
 * Lacks Minecraft's reason-only constructor.
 */
public record DisconnectionDetails(Component reason, Optional<Path> report, Optional<URI> bugReportLink) {
}

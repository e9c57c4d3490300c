// Stand-in for Fabric API's PacketSender: handed to JOIN listeners, which do not use it.
package net.fabricmc.fabric.api.networking.v1;

public class PacketSender {
}

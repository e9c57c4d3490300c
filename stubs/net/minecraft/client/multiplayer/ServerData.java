// Stand-in for Minecraft's ServerData: the server's address, a plain string nothing connects to.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}

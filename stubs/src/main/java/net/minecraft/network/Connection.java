// Stand-in for Minecraft's Connection: only what Servus calls.
// A netty handler so an EmbeddedChannel can hold it. Two ends paired in memory stand for the
// local client's connection: what one end sends, the other end's listener handles.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private PacketListener packetListener;
    private Connection other;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public static void pair(Connection client, Connection server) {
        client.other = server;
        server.other = client;
    }

    public void setListener(PacketListener listener) { packetListener = listener; }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        if (other != null && other.packetListener != null) ((Packet<PacketListener>) packet).handle(other.packetListener);
    }

    public void disconnect() {
        if (other != null && other.packetListener != null) other.packetListener.onDisconnect();
        other = null;
    }
}

// Stand-in for Minecraft's Connection: only what Servus calls.
// A netty handler so an EmbeddedChannel can hold it.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }
}

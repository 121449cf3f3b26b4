// Stand-in for Minecraft's PacketFlow: only what Servus calls.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}

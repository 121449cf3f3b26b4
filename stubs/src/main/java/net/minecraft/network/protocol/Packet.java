// Stand-in for Minecraft's Packet: only what Servus calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** Hands the packet to the receiving end's handler; a packet the stand-in doesn't handle is dropped. */
    default void handle(T listener) {
    }
}

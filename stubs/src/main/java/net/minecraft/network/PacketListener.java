// Stand-in for Minecraft's PacketListener: only what Servus calls.
package net.minecraft.network;

public interface PacketListener {
    default void onDisconnect() {
    }
}

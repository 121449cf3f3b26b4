// Stand-in for Minecraft's ServerboundPlayerActionPacket: only what Servus calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public final class ServerboundPlayerActionPacket implements Packet<ServerGamePacketListener> {
    public enum Action {
        START_DESTROY_BLOCK
    }
}

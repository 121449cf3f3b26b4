// Stand-in for Minecraft's ServerGamePacketListener: only what Servus calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
    void handleUseItemOn(ServerboundUseItemOnPacket packet);

    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);
}

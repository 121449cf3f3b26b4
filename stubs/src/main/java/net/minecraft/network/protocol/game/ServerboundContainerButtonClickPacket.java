// Stand-in for Minecraft's ServerboundContainerButtonClickPacket: only what Servus calls.
// A click on a button of the open menu, sent by the client's game mode.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerButtonClickPacket(int containerId, int buttonId) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleContainerButtonClick(this);
    }
}

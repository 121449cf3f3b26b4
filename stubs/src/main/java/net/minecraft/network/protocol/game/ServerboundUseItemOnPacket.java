// Stand-in for Minecraft's ServerboundUseItemOnPacket: only what Servus calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/**
 * No handle override: unlike Minecraft's packet, handle never reaches handleUseItemOn.
 */
public final class ServerboundUseItemOnPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final int sequence;

    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hitResult, int sequence) {
        this.hand = hand;
        this.hitResult = hitResult;
        this.sequence = sequence;
    }

    public InteractionHand getHand() { return hand; }
    public BlockHitResult getHitResult() { return hitResult; }
}

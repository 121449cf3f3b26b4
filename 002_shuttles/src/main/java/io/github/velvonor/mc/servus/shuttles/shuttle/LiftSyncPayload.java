/*
 * Sends one lift shaft's car state to the client as a custom payload: the shaft's bottom position,
 * its top height, the car's height, its target, its drive state and whether it carries a rider.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One shaft's car state, sent to the client. */
public record LiftSyncPayload(
        BlockPos bottom,
        int topY,
        float y,
        int target,
        ShuttleView.Drive drive,
        boolean carrying) implements CustomPacketPayload {

    public static final Type<LiftSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "lift_sync"));

    /**
     * Fields are encoded and decoded in this order, which fixes the wire layout, so the sending
     * and receiving sides must agree on it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LiftSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, LiftSyncPayload::bottom,
                    ByteBufCodecs.VAR_INT, LiftSyncPayload::topY,
                    ByteBufCodecs.FLOAT, LiftSyncPayload::y,
                    ByteBufCodecs.VAR_INT, LiftSyncPayload::target,
                    ShuttleView.Drive.STREAM_CODEC, LiftSyncPayload::drive,
                    ByteBufCodecs.BOOL, LiftSyncPayload::carrying,
                    LiftSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

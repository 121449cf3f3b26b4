/*
 * Client-bound packet with a garage block position and a list of shuttle views. STREAM_CODEC
 * writes the position, then the list using ShuttleView's codec, and rebuilds the record through
 * its constructor. TYPE names it servus_shuttles:shuttle_sync.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ShuttleSyncPayload(BlockPos garage, List<ShuttleView> shuttles)
        implements CustomPacketPayload {

    public static final Type<ShuttleSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "shuttle_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShuttleSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ShuttleSyncPayload::garage,
                    ShuttleView.STREAM_CODEC.apply(ByteBufCodecs.list()), ShuttleSyncPayload::shuttles,
                    ShuttleSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

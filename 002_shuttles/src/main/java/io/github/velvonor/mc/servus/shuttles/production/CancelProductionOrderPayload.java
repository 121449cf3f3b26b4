/*
 * Network payload that carries a CPU block position and an order id. It is routed by a fixed type
 * key, and its stream codec writes the position and then the id.
 */
package io.github.velvonor.mc.servus.shuttles.production;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Cancels a production order on a CPU. */
public record CancelProductionOrderPayload(BlockPos cpu, int id) implements CustomPacketPayload {

    /**
     * Key under which this payload is registered and dispatched. Sender and receiver both resolve
     * the payload by this namespace and path.
     */
    public static final CustomPacketPayload.Type<CancelProductionOrderPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "cancel_production_order"));

    /**
     * Encodes the position first and then the id as a VarInt, and decodes in the same order into
     * the canonical constructor. An id of 5, for example, takes one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelProductionOrderPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, CancelProductionOrderPayload::cpu,
                    ByteBufCodecs.VAR_INT, CancelProductionOrderPayload::id,
                    CancelProductionOrderPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends an open container's supply stock counts, keyed by item identifier, from server to client.
 * STREAM_CODEC writes the container id as a VarInt, then the networked flag, then the map with
 * Identifier keys and VarLong counts. It reads them back in the same order into a HashMap and
 * passes them to the record constructor.
 */
package io.github.velvonor.mc.servus.shuttles.field;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The field supply stock counts for an open container, server → client.
 */
public record FieldSupplyStockPayload(
        int containerId, boolean networked, Map<Identifier, Long> counts) implements CustomPacketPayload {
    public static final Type<FieldSupplyStockPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "field_supply_stock"));

    /**
     * The encoder/getter pairs must stay in the same order as the record's components, because
     * composite calls the constructor with the decoded values in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FieldSupplyStockPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    FieldSupplyStockPayload::containerId,
                    ByteBufCodecs.BOOL,
                    FieldSupplyStockPayload::networked,
                    ByteBufCodecs.map(HashMap::new, Identifier.STREAM_CODEC, ByteBufCodecs.VAR_LONG),
                    FieldSupplyStockPayload::counts,
                    FieldSupplyStockPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

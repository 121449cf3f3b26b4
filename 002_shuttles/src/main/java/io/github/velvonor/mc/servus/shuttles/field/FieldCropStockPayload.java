/*
 * Sends one container's crop stock as a map from item identifier to long count, plus a networked
 * flag. The codec writes the container id as a var-int and the flag as a boolean. It then writes
 * the map as its size followed by identifier and var-long pairs. Decoding fills a new HashMap and
 * calls the canonical constructor.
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
 * Crop stock counts per item for one container.
 */
public record FieldCropStockPayload(int containerId, boolean networked, Map<Identifier, Long> counts)
        implements CustomPacketPayload {

    /**
     * Payload id under the servus_shuttles namespace, which type() returns for routing.
     */
    public static final Type<FieldCropStockPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "field_crop_stock"));

    /**
     * VAR_LONG keeps small counts short on the wire while still allowing any long total.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FieldCropStockPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FieldCropStockPayload::containerId,
            ByteBufCodecs.BOOL, FieldCropStockPayload::networked,
            ByteBufCodecs.map(HashMap::new, Identifier.STREAM_CODEC, ByteBufCodecs.VAR_LONG),
            FieldCropStockPayload::counts, FieldCropStockPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries the player's field crop choice as a custom network payload, where an empty Optional
 * means no crop.
 */
package io.github.velvonor.mc.servus.shuttles.field;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The chosen field crop, or none. */
public record ChooseFieldCropPayload(Optional<Identifier> crop) implements CustomPacketPayload {

    /**
     * Payload id under the servus_shuttles namespace, returned by type() to route this payload to
     * its handler.
     */
    public static final Type<ChooseFieldCropPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "choose_field_crop"));

    /**
     * Encodes a presence flag, then the identifier if set, and decodes through the canonical
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChooseFieldCropPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.optional(Identifier.STREAM_CODEC), ChooseFieldCropPayload::crop, ChooseFieldCropPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

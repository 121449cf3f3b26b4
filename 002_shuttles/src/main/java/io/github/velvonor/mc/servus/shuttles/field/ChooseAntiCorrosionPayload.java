/*
 * Carries the player's anti-corrosion item choice as a custom network payload, where an empty
 * Optional means no item is chosen.
 */
package io.github.velvonor.mc.servus.shuttles.field;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The chosen anti-corrosion item, or none. */
public record ChooseAntiCorrosionPayload(Optional<Identifier> item) implements CustomPacketPayload {

    /**
     * Payload id under the servus_shuttles namespace, returned by type() so this payload routes to
     * its own handler.
     */
    public static final Type<ChooseAntiCorrosionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "choose_anti_corrosion"));

    /**
     * Writes a presence flag and then the identifier if present; decoding rebuilds the record
     * through its canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChooseAntiCorrosionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.optional(Identifier.STREAM_CODEC), ChooseAntiCorrosionPayload::item,
            ChooseAntiCorrosionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

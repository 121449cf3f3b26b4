/*
 * Carries the player's fertilizer choice as a custom network payload, where an empty Optional
 * clears the choice.
 */
package io.github.velvonor.mc.servus.shuttles.field;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The chosen fertilizer item, or none. */
public record ChooseFertilizerPayload(Optional<Identifier> fertilizer) implements CustomPacketPayload {

    /**
     * Payload id under the servus_shuttles namespace, which type() returns so the payload reaches
     * its registered handler.
     */
    public static final Type<ChooseFertilizerPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "choose_fertilizer"));

    /**
     * Writes a presence flag followed by the identifier when present, and decodes back through the
     * canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChooseFertilizerPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.optional(Identifier.STREAM_CODEC), ChooseFertilizerPayload::fertilizer, ChooseFertilizerPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

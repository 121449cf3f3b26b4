/*
 * Wraps a field worker's name and spreader as a custom packet payload. The codec writes and reads
 * both strings in that order, and type() returns the fixed id that tells this payload apart on the
 * network.
 */
package io.github.velvonor.mc.servus.shuttles.field;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A field worker's name and spreader, each sent as a string of at most 64 characters. */
public record FieldWorkerPayload(String name, String spreader) implements CustomPacketPayload {

    public static final Type<FieldWorkerPayload> TYPE
            = new Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "field_worker"));

    /**
     * The wire order follows the argument order here, name then spreader, and decoding rebuilds
     * the record through its constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FieldWorkerPayload> STREAM_CODEC
            = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), FieldWorkerPayload::name,
            ByteBufCodecs.stringUtf8(64), FieldWorkerPayload::spreader,
            FieldWorkerPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

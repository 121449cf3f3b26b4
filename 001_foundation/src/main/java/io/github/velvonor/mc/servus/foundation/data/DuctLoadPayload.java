/*
 * Carries each busy duct's load level from server to client, keyed by the duct's block position
 * packed into a long. On the wire this is a varint entry count, then one long position and one
 * byte level per entry. Levels must fit in a signed byte to come back unchanged.
 */
package io.github.velvonor.mc.servus.foundation.data;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server to client: the packed load level of each busy duct, keyed by the block position's
 * long form (see {@link DuctLoadSync}).
 */
public record DuctLoadPayload(Map<Long, Integer> levels) implements CustomPacketPayload {

    public static final Type<DuctLoadPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("servus_foundation", "duct_load"));

    /**
     * The writer and reader handle fields in the same order, so a change to one lambda must be
     * mirrored in the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DuctLoadPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.levels().size());
                payload.levels().forEach((pos, level) -> {
                    buf.writeLong(pos);
                    buf.writeByte(level);
                });
            },
            buf -> {
                final int size = buf.readVarInt();
                // A LinkedHashMap keeps the entries in the order they were written, so the
                // sender's ordering survives decoding.
                final Map<Long, Integer> levels = new LinkedHashMap<>();
                for (int i = 0; i < size; i++) {
                    levels.put(buf.readLong(), (int) buf.readByte());
                }
                return new DuctLoadPayload(levels);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

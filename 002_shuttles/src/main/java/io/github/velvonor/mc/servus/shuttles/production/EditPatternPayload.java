/*
 * Network payload that names a storage block position and a slot index. It is routed by a fixed
 * type key, and its stream codec writes the position and then the slot.
 */
package io.github.velvonor.mc.servus.shuttles.production;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Opens the pattern in a storage slot for editing. */
public record EditPatternPayload(BlockPos storage, int slot) implements CustomPacketPayload {

    /**
     * Key under which this payload is registered and dispatched, resolved by this namespace and
     * path on both sides.
     */
    public static final CustomPacketPayload.Type<EditPatternPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "edit_pattern"));

    /**
     * Encodes the position first and then the slot as a VarInt, and decodes in the same order into
     * the canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EditPatternPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, EditPatternPayload::storage,
                    ByteBufCodecs.VAR_INT, EditPatternPayload::slot,
                    EditPatternPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

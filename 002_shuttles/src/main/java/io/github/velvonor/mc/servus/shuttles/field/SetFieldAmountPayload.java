/*
 * Carries an edit of one numbered amount of the field at a block position as a custom packet
 * payload. The codec writes the position first, then which, then value.
 */
package io.github.velvonor.mc.servus.shuttles.field;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sets one of the amounts ({@code which}) of the field at {@code pos} to {@code value}.
 */
public record SetFieldAmountPayload(BlockPos pos, int which, long value) implements CustomPacketPayload {

    public static final Type<SetFieldAmountPayload> TYPE
            = new Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "set_field_amount"));

    /**
     * VAR_INT and VAR_LONG write small numbers in fewer bytes. Because value travels as a long,
     * amounts past the int range still fit, and decoding reads the fields back in this same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFieldAmountPayload> STREAM_CODEC
            = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SetFieldAmountPayload::pos,
            ByteBufCodecs.VAR_INT, SetFieldAmountPayload::which,
            ByteBufCodecs.VAR_LONG, SetFieldAmountPayload::value,
            SetFieldAmountPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
